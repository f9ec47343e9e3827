/*
 * Builds login requests for the account web pages: each one posts the user's URL-encoded access
 * token and an encoded redirect path to the configured authorization URL. Redirect paths come from
 * RuComUrls, with the bookmaker account number appended or put into a %s slot. The club list and
 * email confirmation give direct URLs instead. Every result gets a fresh AppDevice header built
 * from the OS release, the app version and, if available, the location.
 */
package ru.talvinex.controller.rucomurl.urlfactory

import android.os.Build
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import ru.talvinex.LSAppHelper
import ru.talvinex.LSApplication
import ru.talvinex.api.model.user.LSUser
import ru.talvinex.controller.configaration.GlobalConfiguration

class RuComAccountUrlsFactoryImpl(
        val configuration: GlobalConfiguration,
        val user: LSUser
) : RuComAccountUrlsFactory {

    val mBaseUrl: String =
            if (configuration.ruComAuthorizationUrl?.endsWith('/') == true)
                configuration.ruComAuthorizationUrl!!.substring(0, configuration.ruComAuthorizationUrl!!.length - 1)
            else configuration.ruComAuthorizationUrl ?: ""

    override fun createPersonalUrl(): RuComLoginData =
            encodeUtf8(RuComUrls.RU_COM_PERSONAL).createData()

    override fun createAccountsUrl(): RuComLoginData =
            encodeUtf8(RuComUrls.RU_COM_ACCOUNTS).createData()

    override fun createShopsUrl(): RuComLoginData =
            encodeUtf8(RuComUrls.RU_COM_SHOPS).createData()

    /**
     * The account number is appended after the path's trailing slash, then the whole path is
     * encoded.
     */
    override fun createExtractBetsUrl(): RuComLoginData =
            getRedirectUrl(RuComUrls.RU_COM_STATEMENT).createData()

    override fun createDepositUrl(): RuComLoginData =
            getRedirectFormattedUrl(RuComUrls.RU_COM_DEPOSIT).createData()

    override fun createWithdrawalUrl(): RuComLoginData =
            getRedirectFormattedUrl(RuComUrls.RU_COM_WITHDRAWAL).createData()

    override fun createListClubs() =
            RuComData(RuComUrls.RU_COM_SHOPS_FULL,
                    hashMapOf("AppDevice" to buildUserAgent()))

    override fun createEmailConfirm(token: String) =
            RuComData(String.format(RuComUrls.RU_COM_EMAIL_CONFIRM, token),
                    hashMapOf("AppDevice" to buildUserAgent()))

    /**
     * The receiver must already be encoded; both values are joined as form fields, for example
     * token=abc&redirectUrl=%2FShops.
     */
    private fun String.createData(): RuComLoginData =
            RuComLoginData(url = mBaseUrl,
                    postData = "token=${getToken()}&redirectUrl=${this}",
                    headers = hashMapOf("AppDevice" to buildUserAgent()))

    private fun getToken(): String =
            encodeUtf8(user.accessToken)

    /**
     * With no bookmaker account, this returns "", so the posted redirectUrl is empty.
     */
    private fun getRedirectUrl(url: String): String =
            user.bookmakerAccount?.let {
                encodeUtf8(url + it.accountNumber)
            } ?: ""

    /**
     * For account 123, the deposit path becomes "/PersonalFolder/Accounts/Deposit/123/1" and is
     * then encoded to "%2FPersonalFolder%2FAccounts%2FDeposit%2F123%2F1".
     */
    private fun getRedirectFormattedUrl(url: String): String =
            user.bookmakerAccount?.let {
                encodeUtf8(String.format(url, it.accountNumber))
            } ?: ""

    /**
     * If the charset is rejected, the exception is swallowed and "" is returned.
     */
    private fun encodeUtf8(s: String): String {
        var result = ""
        try {
            result = URLEncoder.encode(s, "UTF-8")
        } catch (_: UnsupportedEncodingException) {
        }
        return result
    }

    /**
     * Gives "Android v<release> LS <app version>", followed by the location suffix when one is
     * known.
     */
    private fun buildUserAgent(): String = "Android v${Build.VERSION.RELEASE}" +
            " LS ${LSApplication.getApplicationVersion()}${locationToString()}"

    /**
     * The pair's second element is written as Long and its first as Lat.
     */
    private fun locationToString(): String {
        var result = ""
        LSAppHelper.getLocation()?.let {
            result = "|Long=${it.second}|Lat=${it.first}"
        }
        return result
    }
}
