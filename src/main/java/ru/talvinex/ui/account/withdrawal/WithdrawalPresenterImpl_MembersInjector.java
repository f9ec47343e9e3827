/*
 * Sets the withdrawalData field of a WithdrawalPresenterImpl, for any view type extending
 * BaseView, from a Provider of WithdrawalData. injectMembers does the assignment and asks the
 * provider for a value on each call.
 */
package ru.talvinex.ui.account.withdrawal;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.talvinex.controller.model.withdrawal.WithdrawalData;
import ru.talvinex.ui.base.BaseView;

public final class WithdrawalPresenterImpl_MembersInjector<ViewType extends BaseView> implements MembersInjector<WithdrawalPresenterImpl<ViewType>> {
  private final Provider<WithdrawalData> withdrawalDataProvider;

  public WithdrawalPresenterImpl_MembersInjector(Provider<WithdrawalData> withdrawalDataProvider) {
    // This is enforced only with assertions enabled, so a null provider can otherwise slip through
    // until injection.
    assert withdrawalDataProvider != null;
    this.withdrawalDataProvider = withdrawalDataProvider;
  }

  /**
   * ViewType is inferred at the call site, so one static factory serves every view
   * parameterisation of the presenter.
   */
  public static <ViewType extends BaseView> MembersInjector<WithdrawalPresenterImpl<ViewType>> create(Provider<WithdrawalData> withdrawalDataProvider) {
    return new WithdrawalPresenterImpl_MembersInjector<ViewType>(withdrawalDataProvider);
  }

  @Override
  public void injectMembers(WithdrawalPresenterImpl<ViewType> instance) {
    // Null targets are rejected before the provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.withdrawalData = withdrawalDataProvider.get();
  }
}
