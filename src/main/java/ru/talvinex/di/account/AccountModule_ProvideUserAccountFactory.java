/*
 * Supplies an LSUser for dependency injection by passing each get call to
 * AccountModule.provideUserAccount, and throws an exception with the given message if that method
 * returns null.
 */
package ru.talvinex.di.account;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.talvinex.api.model.user.LSUser;

public final class AccountModule_ProvideUserAccountFactory implements Factory<LSUser> {
  private final AccountModule module;

  public AccountModule_ProvideUserAccountFactory(AccountModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public LSUser get() {
    return Preconditions.checkNotNull(
        module.provideUserAccount(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LSUser> create(AccountModule module) {
    return new AccountModule_ProvideUserAccountFactory(module);
  }
}
