/*
 * Builds a withdrawal order for the user's bookmaker account and reads back the payment id.
 * buildBody assembles the inner request step by step with kotson. It adds the document, card
 * expiry, shop profile or external account only when their conditions hold, then merges the result
 * with the base class's authorized body. The JSON response is reduced to its PaymentID string.
 */
package ru.talvinex.network.request

import com.github.salomonbrys.kotson.jsonObject
import com.github.salomonbrys.kotson.plus
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.json.JSONObject
import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.api.model.banking.WithdrawalPaymentSystem
import ru.talvinex.api.model.user.LSAccountDocument
import ru.talvinex.api.model.user.LSUser
import ru.talvinex.controller.configaration.GlobalConfiguration
import ru.talvinex.network.BaseRequest
import ru.talvinex.network.Url

class WithdrawalRequest(
    private val conf: GlobalConfiguration,
    private val amount: String,
    private val payment: WithdrawalPaymentInfo,
    private val doc: LSAccountDocument?,
    private val expiration: DateTime?,
    private val user: LSUser
) : BaseRequest<JSONObject, String, JSONObject>(user) {

    /**
     * Milliseconds are always printed as the literal 000 and the zone as the literal Z, whatever
     * the DateTime holds.
     */
    val formatter: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.000'Z'")

    override val url: String
        get() = conf.paymentApi + Url.POST_WITHDRAWAL

    override fun parseResponse(data: JSONObject): String {
        // optString gives an empty string when PaymentID is absent.
        return data.optString(RESP_PAYMENT_ID)
    }

    override fun buildBody(): JSONObject {
        val account = user.bookmakerAccount
        // Without a bookmaker account, the body is just an empty JSON object.
        if (account != null) {
            var request = jsonObject(REQ_ACCOUNT to jsonObject(REQ_ACCOUNT_NUMBER to account.accountNumber))
            // The document is attached only when the payment system requires one and a document
            // was given; otherwise it is left out without error.
            if (payment.paymentSystem.isNeedDocument && doc != null) {
                request += REQ_DOCUMENT to jsonObject(REQ_ID to doc.id)
            }
            if (expiration != null) {
                request += REQ_EXPIRE to formatter.print(expiration)
            }
            // Internal payments send the shop profile id, others the external account number
            if (payment.paymentSystem == WithdrawalPaymentSystem.INTERNAL) {
                request += REQ_SHOP_PROFILE to jsonObject(REQ_ID to payment.additionalInfo)
            } else if (payment.additionalInfo != null) {
                // Non-internal payments with no additional info send no ExternalAccountNumber.
                request += REQ_EXT_ACCOUNT_NUMBER to payment.additionalInfo
            }
            request += REQ_PAYMENT_SYSTEM to payment.paymentSystem.name
            // amount must be a plain integer string: "150" becomes 150, while "150.5" throws
            // NumberFormatException.
            request += REQ_AMOUNT to amount.toInt()
            // The inner request sits under "request" beside whatever authorizedBody supplies, and
            // the kotson tree is serialised and reparsed into org.json.
            return JSONObject((authorizedBody() + (REQ_REQUEST to request)).toString())
        } else {
            return JSONObject()
        }
    }

    companion object {
        val REQ_REQUEST = "request"
        val REQ_ACCOUNT = "Account"
        val REQ_ACCOUNT_NUMBER = "Number"
        val REQ_EXT_ACCOUNT_NUMBER = "ExternalAccountNumber"
        val REQ_DOCUMENT = "Document"
        val REQ_ID = "ID"
        val REQ_SHOP_PROFILE = "ShopProfile"

        val REQ_PAYMENT_SYSTEM = "PaymentSystem"
        val REQ_AMOUNT = "Amount"
        val REQ_EXPIRE = "BankingCardValidThru"

        val RESP_PAYMENT_ID = "PaymentID"
    }
}
