/*
 * Base class for account presenters. Each getter re-reads the application's current account
 * component on every access. The service and user therefore always come from whatever component is
 * installed at call time, never from one captured at construction.
 */
package ru.talvinex.ui.account

import ru.talvinex.LSApplication
import ru.talvinex.api.model.user.LSUser
import ru.talvinex.di.account.AccountComponent
import ru.talvinex.network.account.AccountService
import ru.talvinex.ui.base.BasePresenterImpl
import ru.talvinex.ui.base.BaseView

abstract class BaseAccountPresenterImpl<ViewType : BaseView> : BasePresenterImpl<ViewType>() {

    protected val accountComponent: AccountComponent get() {
        return LSApplication.getInstance().accountComponent
    }

    protected val accountService: AccountService get() = accountComponent.accountService
    protected val userAccount: LSUser get() = accountComponent.userAccount
}
