/*
 * Implements the account operations on top of BaseNetworkService, taking the new-auth flag from
 * the shared configuration. Register, login, password change and withdrawal let a request object
 * supply the URL, body and response parser, then pass these to a base request helper. The other
 * three calls build their URL from conf.paymentApi plus a companion path and parse the JSON
 * inline. Each of them reads the access token from the LSUser singleton at call time.
 */
package ru.talvinex.network.account

import android.content.Context
import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONObject
import ru.talvinex.api.Api
import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.api.model.banking.visitor.CashOutPaymentVisitor
import ru.talvinex.api.model.user.LSAccountDocument
import ru.talvinex.api.model.user.LSRefreshInfo
import ru.talvinex.api.model.user.LSUser
import ru.talvinex.api.model.user.LSUserInfo
import ru.talvinex.controller.configaration.GlobalConfiguration
import ru.talvinex.network.BaseNetworkService
import ru.talvinex.network.request.ChangePasswordRequest
import ru.talvinex.network.request.LoginRequest
import ru.talvinex.network.request.RegisterRequest
import ru.talvinex.network.request.WithdrawalRequest
import rx.Observable

class AccountServiceImpl(context: Context, api: Api, private val conf: GlobalConfiguration) :
    BaseNetworkService(context, api, conf.useNewAuth), AccountService {

    override fun register(jsonBody: JSONObject): Observable<Unit> {
        return RegisterRequest(conf, jsonBody).let { request ->
            requestEmpty(request.url, request.getBody(), request::parseResponse)
        }
    }

    override fun login(name: String, password: String): Observable<Pair<LSUserInfo, LSRefreshInfo>> {
        return LoginRequest(conf, mapper, name, password).let { request ->
            requestStringObject(request.url, request.getBody(), request::parseResponse)
        }
    }

    override fun changePassword(email: String): Observable<Unit> {
        return ChangePasswordRequest(conf, email).let { request ->
            requestEmpty(request.url, request.getBody(), request::parseResponse)
        }
    }

    override fun getClientExternalAccounts(): Observable<List<String>> {
        val url = conf.paymentApi + GET_CLIENT_EXTERNAL_ACCOUNT
        // The token map from authorizedBody is merged with a nested paymentMethod object, giving a
        // body like {"token": <access token>, "paymentMethod": {"Name": "BANKINGCARD"}}.
        val body = JSONObject(authorizedBody() + ("paymentMethod" to mapOf("Name" to "BANKINGCARD")))

        return requestJsonObject(url, body) { json: JSONObject ->
            json.getJSONArray("Accounts").iterator().asSequence()
                .map { account -> account.getString("Number") }
                .toList()
        }
    }

    override fun getPaymentSystems(): Observable<List<WithdrawalPaymentInfo>> {
        val url = conf.paymentApi + GET_PAYMENT_SYSTEMS
        val body = JSONObject(authorizedBody() +
                ("account" to mapOf("Number" to LSUser.getInstance().bookmakerAccount?.accountNumber))
                )
        // One visitor instance is shared by every parsed entry in this response.
        val visitor = CashOutPaymentVisitor()

        return requestJsonArray(url, body) { jsonArray: JSONArray ->
            jsonArray.iterator().asSequence()
                .map(::WithdrawalPaymentInfo)
                .map { info ->
                    info.accept(visitor)
                    return@map info
                }
                .filter { it.isEnabled }
                .toList()
        }
    }

    override fun getUserDocument(): Observable<List<LSAccountDocument>> {
        // The access token goes into the URL path rather than a body. For example, a token abc
        // yields paymentApi + /PersonalFolder/Documents.json/Get/abc, and no body is passed.
        val url = conf.paymentApi + String.format(GET_USER_DOCUMENT, LSUser.getInstance().accessToken)

        return requestJsonArray(url) { jsonArray: JSONArray ->
            jsonArray.iterator().asSequence()
                .map(::LSAccountDocument)
                .toList()
        }
    }

    override fun sendWithdrawal(
        amount: String,
        payment: WithdrawalPaymentInfo,
        doc: LSAccountDocument?,
        expiration: DateTime?
    ): Observable<String> {
        return WithdrawalRequest(conf, amount, payment, doc, expiration, LSUser.getInstance()).let { request ->
            requestJsonObject(request.url, request.getBody(), request::parseResponse)
        }
    }

    /**
     * Returns a new mutable map on each call, so no map is shared between requests.
     */
    private fun authorizedBody() = mutableMapOf(TOKEN to LSUser.getInstance().accessToken)

    companion object {

        val GET_CLIENT_EXTERNAL_ACCOUNT = "/PersonalFolder/AccountManagement.json/GetClientExternalAccounts"
        val GET_PAYMENT_SYSTEMS = "/PersonalFolder/AccountManagement.json/GetSupportedPaymentMethodsForFundsWithdrawal"
        val GET_USER_DOCUMENT = "/PersonalFolder/Documents.json/Get/%s"
        val TOKEN = "token"
    }
}
