/*
 * Binds the account-level objects for AccountComponent; each provider is scoped, so one component
 * instance builds each object only once and shares it with every presenter it injects.
 */
package ru.talvinex.di.account

import android.content.Context
import dagger.Module
import dagger.Provides
import javax.inject.Named
import ru.talvinex.api.Api
import ru.talvinex.api.model.user.LSUser
import ru.talvinex.controller.configaration.GlobalConfiguration
import ru.talvinex.controller.model.withdrawal.WithdrawalData
import ru.talvinex.network.account.AccountService
import ru.talvinex.network.account.AccountServiceImpl

@Module
class AccountModule {

    @AccountScope(AccountComponent::class)
    @Provides
    fun provideAccountService(context: Context, api: Api, config: GlobalConfiguration): AccountService {
        return AccountServiceImpl(context, api, config)
    }

    @AccountScope(AccountComponent::class)
    @Named(value = "withdrawal_data")
    @Provides
    fun provideWithdrawalData(): WithdrawalData {
        return WithdrawalData()
    }

    @AccountScope(AccountComponent::class)
    @Provides
    fun provideUserAccount(): LSUser {
        return LSUser.getInstance()
    }
}
