/*
 * Contract that account presenters drive: progress toggling, the menu list of (title, type,
 * payload) triples together with the calendar count, and account info, which may be null.
 */
package ru.talvinex.ui.account

import ru.talvinex.api.model.user.LSAccount
import ru.talvinex.ui.base.BaseView
import ru.talvinex.utils.Triplet

interface AccountView : BaseView {

    fun showProgress()

    fun hideProgress()

    fun showAccountContent(isLogged: Boolean, content: List<Triplet<String, Int, *>>, calendarCount: Int)

    fun showAccountInfo(accountInfo: LSAccount?)
}
