package ru.talvinex.ui.account.withdrawal.selectcard

import ru.talvinex.ui.base.BaseView

interface SelectCardView : BaseView {

    /**
     * Shows the user's cards; selected is the card picked before, or null.
     */
    fun showCardLis(cards: List<String>, selected: String?)

}
