/*
 * Dagger subcomponent, created through AppComponent.plus, that serves the account and withdrawal
 * screens; bindings marked with AccountScope live as long as one instance of this component.
 */
package ru.talvinex.di.account

import dagger.Subcomponent
import ru.talvinex.api.model.user.LSUser
import ru.talvinex.network.account.AccountService
import ru.talvinex.ui.account.AccountPresenter
import ru.talvinex.ui.account.withdrawal.selectcard.SelectCardPresenterImpl
import ru.talvinex.ui.account.withdrawal.withdrawbanking.WithdrawalCardPresenterImpl
import ru.talvinex.ui.account.withdrawal.withdrawmoney.WithdrawalMoneyPresenterImpl

@AccountScope(AccountComponent::class)
@Subcomponent(modules = [(AccountModule::class)])
interface AccountComponent {
    /**
     * Within one component instance these return the same scoped objects that the injected
     * presenters receive.
     */
    val userAccount: LSUser
    val accountService: AccountService

    fun inject(presenter: AccountPresenter)
    fun inject(presenter: WithdrawalMoneyPresenterImpl)
    fun inject(presenter: WithdrawalCardPresenterImpl)
    fun inject(presenter: SelectCardPresenterImpl)
}
