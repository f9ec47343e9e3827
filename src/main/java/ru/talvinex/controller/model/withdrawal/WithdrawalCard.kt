/*
 * Holds a withdrawal card string with its two hints and two group lists, plus shared placeholder
 * and space characters.
 */
package ru.talvinex.controller.model.withdrawal

data class WithdrawalCard(
        val card: String,
        val hint: String,
        val shortHint: String,
        val cardGroups: List<String>,
        val rawGroups: List<String>
) {
    companion object {
        val CARD_SYMBOL = 'X'
        val CARD_SPACE = ' '
    }
}
