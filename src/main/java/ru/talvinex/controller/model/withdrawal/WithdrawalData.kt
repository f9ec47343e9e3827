package ru.talvinex.controller.model.withdrawal

import ru.talvinex.api.model.user.LSAccountDocument

class WithdrawalData {
    var documentRequested: Boolean = false
    var document: LSAccountDocument? = null
    var cards: List<String>? = null
    var selectedCard: WithdrawalCard? = null
    
    /**
     * The document goes with its request, so the next withdrawal asks for one again.
     */
    fun clear() {
        documentRequested = false
        cards = null
        selectedCard = null
        document = null
    }
}
