/*
 * Builds the application-wide Dagger graph. Builder requires an AppModule and creates a default
 * NetworkModule if none is set, and the constructor wires every provider and injector once in
 * initialize. The statistics, configuration, context and network providers are each wrapped in
 * DoubleCheck, so each yields one lazily created instance for the component's lifetime. The inject
 * methods fill fields of presenters built elsewhere. plus creates an AccountComponentImpl that
 * reuses the parent's context, network and configuration providers alongside its own
 * account-scoped ones.
 */
package ru.talvinex.di;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.talvinex.api.Api;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.controller.configaration.GlobalConfiguration;
import ru.talvinex.controller.model.withdrawal.WithdrawalData;
import ru.talvinex.di.account.AccountComponent;
import ru.talvinex.di.account.AccountModule;
import ru.talvinex.di.account.AccountModule_ProvideAccountServiceFactory;
import ru.talvinex.di.account.AccountModule_ProvideUserAccountFactory;
import ru.talvinex.di.account.AccountModule_ProvideWithdrawalDataFactory;
import ru.talvinex.network.account.AccountService;
import ru.talvinex.srstatistic.LSSRStatistics;
import ru.talvinex.ui.account.AccountPresenter;
import ru.talvinex.ui.account.AccountPresenter_MembersInjector;
import ru.talvinex.ui.account.withdrawal.selectcard.SelectCardPresenterImpl;
import ru.talvinex.ui.account.withdrawal.selectcard.SelectCardPresenterImpl_MembersInjector;
import ru.talvinex.ui.account.withdrawal.withdrawbanking.WithdrawalCardPresenterImpl;
import ru.talvinex.ui.account.withdrawal.withdrawbanking.WithdrawalCardPresenterImpl_MembersInjector;
import ru.talvinex.ui.account.withdrawal.withdrawmoney.WithdrawalMoneyPresenterImpl;
import ru.talvinex.ui.account.withdrawal.withdrawmoney.WithdrawalMoneyPresenterImpl_MembersInjector;
import ru.talvinex.ui.event.EventPresenterImpl;
import ru.talvinex.ui.event.EventPresenterImpl_MembersInjector;
import ru.talvinex.ui.player.PlayerPresenter;
import ru.talvinex.ui.player.PlayerPresenter_MembersInjector;

public final class DaggerAppComponent implements AppComponent {
  private Provider<LSSRStatistics> provideStatisticsProvider;

  private Provider<GlobalConfiguration> provideConfigurationProvider;

  private Provider<Context> provideApplicationContextProvider;

  private Provider<Api> provideNetworkProvider;

  private MembersInjector<EventPresenterImpl> eventPresenterImplMembersInjector;

  private MembersInjector<PlayerPresenter> playerPresenterMembersInjector;

  private DaggerAppComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * initialize runs once from the constructor, so every field is set before any inject, getter or
   * plus call can use it.
   */
  private void initialize(final Builder builder) {

    // Statistics and configuration providers must be assigned before the presenter injectors
    // below, because those injectors capture the provider references; building an injector first
    // would capture null.
    this.provideStatisticsProvider = DoubleCheck.provider(AppModule_ProvideStatisticsFactory.create(builder.appModule));

    this.provideConfigurationProvider = DoubleCheck.provider(AppModule_ProvideConfigurationFactory.create(builder.appModule));

    this.eventPresenterImplMembersInjector = EventPresenterImpl_MembersInjector.create(provideStatisticsProvider, provideConfigurationProvider);

    this.playerPresenterMembersInjector = PlayerPresenter_MembersInjector.create(provideStatisticsProvider);

    // The context and network providers feed no injector here, only getContext and
    // AccountComponentImpl. Both are used only after construction, so assigning them last does no
    // harm.
    this.provideApplicationContextProvider = DoubleCheck.provider(AppModule_ProvideApplicationContextFactory.create(builder.appModule));

    this.provideNetworkProvider = DoubleCheck.provider(NetworkModule_ProvideNetworkFactory.create(builder.networkModule));
  }

  @Override
  public void inject(EventPresenterImpl presenter) {
    // Only fields are injected; the caller creates the presenter, and each call sets the same
    // statistics and configuration instances.
    eventPresenterImplMembersInjector.injectMembers(presenter);
  }

  @Override
  public void inject(PlayerPresenter playerPresenter) {
    playerPresenterMembersInjector.injectMembers(playerPresenter);
  }

  @Override
  public Context getContext() {
    // DoubleCheck means every call returns the same Context obtained once from AppModule.
    return provideApplicationContextProvider.get();
  }

  @Override
  public LSSRStatistics getStatistics() {
    return provideStatisticsProvider.get();
  }

  @Override
  public AccountComponent plus(AccountModule module) {
    // Each call builds a new subcomponent with its own account-scoped singletons, so instances
    // from two plus calls are not shared.
    return new AccountComponentImpl(module);
  }

  public static final class Builder {
    private AppModule appModule;

    private NetworkModule networkModule;

    private Builder() {
    }

    /**
     * Building without appModule throws IllegalStateException naming the module class; a missing
     * networkModule is replaced by new NetworkModule().
     */
    public AppComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      return new DaggerAppComponent(this);
    }

    public Builder networkModule(NetworkModule networkModule) {
      // A null module is rejected here with a NullPointerException rather than at build time.
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }

    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }

  /**
   * A non-static inner class, so its providers can read the parent component's provider fields
   * directly.
   */
  private final class AccountComponentImpl implements AccountComponent {
    private final AccountModule accountModule;

    private Provider<AccountService> provideAccountServiceProvider;

    private Provider<WithdrawalData> provideWithdrawalDataProvider;

    private Provider<LSUser> provideUserAccountProvider;

    private MembersInjector<AccountPresenter> accountPresenterMembersInjector;

    private MembersInjector<WithdrawalCardPresenterImpl> withdrawalCardPresenterImplMembersInjector;

    private MembersInjector<WithdrawalMoneyPresenterImpl> withdrawalMoneyPresenterImplMembersInjector;

    private MembersInjector<SelectCardPresenterImpl> selectCardPresenterImplMembersInjector;

    private AccountComponentImpl(AccountModule accountModule) {
      this.accountModule = Preconditions.checkNotNull(accountModule);
      initialize();
    }

    private void initialize() {
      // One DoubleCheck instance per subcomponent is shared by all four presenter injectors, so
      // presenters injected from the same AccountComponent see the same WithdrawalData.
      this.provideWithdrawalDataProvider = DoubleCheck.provider(AccountModule_ProvideWithdrawalDataFactory.create(accountModule));

      this.accountPresenterMembersInjector = AccountPresenter_MembersInjector.create(provideWithdrawalDataProvider);

      this.withdrawalCardPresenterImplMembersInjector = WithdrawalCardPresenterImpl_MembersInjector.create(provideWithdrawalDataProvider);

      this.withdrawalMoneyPresenterImplMembersInjector = WithdrawalMoneyPresenterImpl_MembersInjector.create(provideWithdrawalDataProvider);

      this.selectCardPresenterImplMembersInjector = SelectCardPresenterImpl_MembersInjector.create(provideWithdrawalDataProvider);

      // Combines the account module with the parent's context, network and configuration
      // providers; the service is created on the first getAccountService call and reused
      // afterwards.
      this.provideAccountServiceProvider = DoubleCheck.provider(AccountModule_ProvideAccountServiceFactory.create(accountModule, provideApplicationContextProvider, provideNetworkProvider, provideConfigurationProvider));

      // The user account comes from the account module alone and is cached per subcomponent like
      // the other account providers.
      this.provideUserAccountProvider = DoubleCheck.provider(AccountModule_ProvideUserAccountFactory.create(accountModule));
    }

    @Override
    public void inject(AccountPresenter presenter) {
      accountPresenterMembersInjector.injectMembers(presenter);
    }

    @Override
    public void inject(WithdrawalCardPresenterImpl presenterImpl) {
      withdrawalCardPresenterImplMembersInjector.injectMembers(presenterImpl);
    }

    @Override
    public void inject(WithdrawalMoneyPresenterImpl presenterImpl) {
      withdrawalMoneyPresenterImplMembersInjector.injectMembers(presenterImpl);
    }

    @Override
    public void inject(SelectCardPresenterImpl presenterImpl) {
      selectCardPresenterImplMembersInjector.injectMembers(presenterImpl);
    }

    @Override
    public AccountService getAccountService() {
      return provideAccountServiceProvider.get();
    }

    @Override
    public LSUser getUserAccount() {
      return provideUserAccountProvider.get();
    }
  }
}
