/*
 * Sets the withdrawalData field of a WithdrawalMoneyPresenterImpl from a Provider of
 * WithdrawalData. create builds the injector, and injectMembers writes the provider's current
 * value into the instance on each call.
 */
package ru.talvinex.ui.account.withdrawal.withdrawmoney;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.talvinex.controller.model.withdrawal.WithdrawalData;

public final class WithdrawalMoneyPresenterImpl_MembersInjector implements MembersInjector<WithdrawalMoneyPresenterImpl> {
  private final Provider<WithdrawalData> withdrawalDataProvider;

  public WithdrawalMoneyPresenterImpl_MembersInjector(Provider<WithdrawalData> withdrawalDataProvider) {
    // This assert is active only with assertions enabled, so a null provider otherwise fails later
    // during injection.
    assert withdrawalDataProvider != null;
    this.withdrawalDataProvider = withdrawalDataProvider;
  }

  public static MembersInjector<WithdrawalMoneyPresenterImpl> create(
      Provider<WithdrawalData> withdrawalDataProvider) {
    return new WithdrawalMoneyPresenterImpl_MembersInjector(withdrawalDataProvider);
  }

  @Override
  public void injectMembers(WithdrawalMoneyPresenterImpl instance) {
    // A null instance is rejected before the provider is queried.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.withdrawalData = withdrawalDataProvider.get();
  }
}
