/*
 * Loads the client's external accounts into the shared WithdrawalData, builds a spaced hint for
 * each card and passes the hints to the view with the previously selected card. onViewCreated must
 * run before onSelectCard, because it performs the injection that sets withdrawalData.
 * onSelectCard strips spaces from the chosen hint, regroups it and stores a WithdrawalCard built
 * from it.
 */
package ru.talvinex.ui.account.withdrawal.selectcard

import javax.inject.Inject
import javax.inject.Named

import ru.talvinex.LSApplication
import ru.talvinex.controller.model.withdrawal.WithdrawalCard
import ru.talvinex.controller.model.withdrawal.WithdrawalData
import ru.talvinex.ui.account.BaseAccountPresenterImpl

class SelectCardPresenterImpl: BaseAccountPresenterImpl<SelectCardView>(), SelectCardPresenter {

    companion object {
        /**
         * Only strings of digits and X at least sixteen long match; for 1234XXXXXXXX5678 the
         * groups are 1234, XXXX, XXXX, 5678 and an empty fifth.
         */
        val REGEX = Regex("([0-9X]{4})([0-9X]{4})([0-9X]{4})([0-9X]{4})([0-9X]*)")
        /**
         * Under matches, a string fits only with exactly one X, and the digit runs around it form
         * groups 1 and 3.
         */
        val REGEX_XXX = Regex("([0-9]*)([X])([0-9]*)")
    }

    private var selectedCard: String? = null
    @Named("withdrawal_data")
    @Inject lateinit var withdrawalData: WithdrawalData

    override fun onViewCreated() {
        val app = LSApplication.getInstance()
        app.getAccountComponent().inject(this);
        accountService.getClientExternalAccounts()
                .subscribe({ cards ->
                    withdrawalData.cards = cards
                    // A card that does not fit REGEX gets an empty hint and is not dropped.
                    withdrawalData.cards?.asSequence()?.map { createHint(splitCardNumber(it)) }?.toList()?.let { list ->
                        view?.showCardLis(list, withdrawalData.selectedCard?.card)
                    }
                }) {}
    }

    override fun onSelectCard(card: String) {
        //saved card number
        selectedCard = card
        selectedCard?.let {
            //creating data for request
            val cardNumber = it.replace(" ", "")        //remove spaces
            val cardGroups = splitCardNumber(cardNumber)     //split into digit groups
            val shortHint = createShortHint(cardGroups)     //last groups, masked symbols shown as *
            val hint = createHint(cardGroups)   //all groups joined with spaces
            val rawCardGroups = splitRawGroups(cardNumber)

            withdrawalData.selectedCard = WithdrawalCard(it, hint, shortHint, cardGroups, rawCardGroups)
        }
    }

    private fun createShortHint(groups: List<String>): String {
        var result = ""
        // splitCardNumber returns five entries or none, so only the first branch applies here, and
        // an empty list gives an empty hint.
        if (groups.size == 5) {
            result = groups[2] + " " + groups[3] + " " + groups[4]
        } else if (groups.size == 4) {
            result = groups[2] + " " + groups[3]
        } else if (groups.size == 3) {
            result = groups[1] + " " + groups[2]
        }
        return result.replace(WithdrawalCard.CARD_SYMBOL.toString(), "*");
    }

    /**
     * trim drops the space left before an empty fifth group, so the groups above give 1234 XXXX
     * XXXX 5678.
     */
    internal fun createHint(groups: List<String>): String{
        return groups.joinToString(" ").trim()
    }

    private fun splitRawGroups(card: String): List<String> {
        if (REGEX_XXX.matches(card)) {
            REGEX_XXX.find(card)?.let {
                // Group 0 is kept here, so 12X34 gives 12X34, 12, X, 34.
                return it.groups.asSequence().filter { it != null }.map { it!!.value }.toList()
            }
        }
        return listOf()
    }

    internal fun splitCardNumber(card: String): List<String> {
        if (REGEX.matches(card)) {
            REGEX.find(card)?.let {
                // Group 0, the whole number, is left out, and group 5 always takes part, possibly
                // empty, so a match gives five entries and no match gives an empty list.
                return it.groups.asSequence().drop(1).filter { it != null }.map { it!!.value }.toList()
            }
        }
        return listOf()
    }
}
