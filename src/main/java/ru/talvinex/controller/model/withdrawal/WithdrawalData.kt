package ru.talvinex.controller.model.withdrawal

import ru.talvinex.api.model.user.LSAccountDocument

class WithdrawalData {
    var documentRequested: Boolean = false
    var document: LSAccountDocument? = null
    var cards: List<String>? = null
    var selectedCard: WithdrawalCard? = null
    
    /**
     * documentRequested survives this; only cards, selected card and document reset.
     */
    fun clear() {
        cards = null
        selectedCard = null
        document = null
    }
}
