/*
 * Provides AccountService, built by AccountModule from three other providers: Context, Api and
 * GlobalConfiguration. Nothing is cached here, so each get fetches fresh values from all three
 * providers before calling the module. A null service throws a NullPointerException.
 */
package ru.talvinex.di.account;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.talvinex.api.Api;
import ru.talvinex.controller.configaration.GlobalConfiguration;
import ru.talvinex.network.account.AccountService;

public final class AccountModule_ProvideAccountServiceFactory implements Factory<AccountService> {
  private final AccountModule module;

  private final Provider<Context> contextProvider;

  private final Provider<Api> apiProvider;

  private final Provider<GlobalConfiguration> configProvider;

  public AccountModule_ProvideAccountServiceFactory(
      AccountModule module,
      Provider<Context> contextProvider,
      Provider<Api> apiProvider,
      Provider<GlobalConfiguration> configProvider) {
    // These asserts run only when assertions are enabled; otherwise a null provider fails on the
    // first get.
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert apiProvider != null;
    this.apiProvider = apiProvider;
    assert configProvider != null;
    this.configProvider = configProvider;
  }

  @Override
  public AccountService get() {
    // Java evaluates arguments left to right, so the context, Api and configuration providers are
    // called in that order before the module runs.
    return Preconditions.checkNotNull(
        module.provideAccountService(contextProvider.get(), apiProvider.get(), configProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AccountService> create(
      AccountModule module,
      Provider<Context> contextProvider,
      Provider<Api> apiProvider,
      Provider<GlobalConfiguration> configProvider) {
    return new AccountModule_ProvideAccountServiceFactory(
        module, contextProvider, apiProvider, configProvider);
  }
}
