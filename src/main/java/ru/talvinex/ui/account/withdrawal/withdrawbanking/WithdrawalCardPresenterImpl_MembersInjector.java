/*
 * Sets the withdrawalData field of a WithdrawalCardPresenterImpl from a Provider of
 * WithdrawalData. create builds the injector, and injectMembers copies the provider's current
 * value into the instance on each call.
 */
package ru.talvinex.ui.account.withdrawal.withdrawbanking;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.talvinex.controller.model.withdrawal.WithdrawalData;

public final class WithdrawalCardPresenterImpl_MembersInjector implements MembersInjector<WithdrawalCardPresenterImpl> {
  private final Provider<WithdrawalData> withdrawalDataProvider;

  public WithdrawalCardPresenterImpl_MembersInjector(Provider<WithdrawalData> withdrawalDataProvider) {
    // This is checked only when assertions are enabled. Otherwise a null provider surfaces later
    // as a failure inside injectMembers.
    assert withdrawalDataProvider != null;
    this.withdrawalDataProvider = withdrawalDataProvider;
  }

  public static MembersInjector<WithdrawalCardPresenterImpl> create(
      Provider<WithdrawalData> withdrawalDataProvider) {
    return new WithdrawalCardPresenterImpl_MembersInjector(withdrawalDataProvider);
  }

  @Override
  public void injectMembers(WithdrawalCardPresenterImpl instance) {
    // A null instance fails here with a clear message instead of at the field assignment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.withdrawalData = withdrawalDataProvider.get();
  }
}
