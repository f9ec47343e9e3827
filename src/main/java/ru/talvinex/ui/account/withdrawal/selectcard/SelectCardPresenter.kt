/*
 * Contract for loading card choices and recording the picked card.
 */
package ru.talvinex.ui.account.withdrawal.selectcard

import ru.talvinex.ui.base.BasePresenter

interface SelectCardPresenter: BasePresenter {

    fun onViewCreated()

    fun onSelectCard(card:String)

}
