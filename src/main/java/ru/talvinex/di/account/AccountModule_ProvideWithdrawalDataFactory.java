/*
 * Provides WithdrawalData from AccountModule. Nothing is cached here, so whether the account
 * screens share one instance depends on the scope the component gives this binding. A null result
 * throws a NullPointerException.
 */
package ru.talvinex.di.account;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.talvinex.controller.model.withdrawal.WithdrawalData;

public final class AccountModule_ProvideWithdrawalDataFactory implements Factory<WithdrawalData> {
  private final AccountModule module;

  public AccountModule_ProvideWithdrawalDataFactory(AccountModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public WithdrawalData get() {
    return Preconditions.checkNotNull(
        module.provideWithdrawalData(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<WithdrawalData> create(AccountModule module) {
    return new AccountModule_ProvideWithdrawalDataFactory(module);
  }
}
