/*
 * Fills the withdrawalData field of a SelectCardPresenterImpl with a value taken from the
 * WithdrawalData provider, which is passed in through create or the constructor.
 */
package ru.talvinex.ui.account.withdrawal.selectcard;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.talvinex.controller.model.withdrawal.WithdrawalData;

public final class SelectCardPresenterImpl_MembersInjector implements MembersInjector<SelectCardPresenterImpl> {
  private final Provider<WithdrawalData> withdrawalDataProvider;

  public SelectCardPresenterImpl_MembersInjector(Provider<WithdrawalData> withdrawalDataProvider) {
    // Java runs assert only when assertions are enabled, so a null provider may pass here and fail
    // later in injectMembers.
    assert withdrawalDataProvider != null;
    this.withdrawalDataProvider = withdrawalDataProvider;
  }

  public static MembersInjector<SelectCardPresenterImpl> create(
      Provider<WithdrawalData> withdrawalDataProvider) {
    return new SelectCardPresenterImpl_MembersInjector(withdrawalDataProvider);
  }

  @Override
  public void injectMembers(SelectCardPresenterImpl instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked again on every injection.
    instance.withdrawalData = withdrawalDataProvider.get();
  }
}
