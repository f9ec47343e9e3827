/*
 * Sets the withdrawalData field of an AccountPresenter from a Provider of WithdrawalData. create
 * wraps the provider, and injectMembers assigns whatever the provider returns each time it is
 * called.
 */
package ru.talvinex.ui.account;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.talvinex.controller.model.withdrawal.WithdrawalData;

public final class AccountPresenter_MembersInjector implements MembersInjector<AccountPresenter> {
  private final Provider<WithdrawalData> withdrawalDataProvider;

  public AccountPresenter_MembersInjector(Provider<WithdrawalData> withdrawalDataProvider) {
    // This check runs only when JVM assertions are enabled. Otherwise a null provider is accepted
    // here and fails only at injectMembers.
    assert withdrawalDataProvider != null;
    this.withdrawalDataProvider = withdrawalDataProvider;
  }

  public static MembersInjector<AccountPresenter> create(
      Provider<WithdrawalData> withdrawalDataProvider) {
    return new AccountPresenter_MembersInjector(withdrawalDataProvider);
  }

  @Override
  public void injectMembers(AccountPresenter instance) {
    // A null target fails at once with an explicit message, before the provider is ever queried.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.withdrawalData = withdrawalDataProvider.get();
  }
}
