/*
 * Declares builders for account pages: those returning RuComLoginData carry POST data for a login
 * endpoint, and the rest return a plain URL with headers.
 */
package ru.talvinex.controller.rucomurl.urlfactory

interface RuComAccountUrlsFactory {
    fun createPersonalUrl(): RuComLoginData
    fun createAccountsUrl(): RuComLoginData
    fun createShopsUrl(): RuComLoginData
    fun createExtractBetsUrl(): RuComLoginData
    fun createDepositUrl(): RuComLoginData
    fun createWithdrawalUrl(): RuComLoginData

    fun createListClubs(): RuComData
    fun createEmailConfirm(token: String): RuComData
}
