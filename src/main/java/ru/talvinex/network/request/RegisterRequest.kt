/*
 * Wraps caller-supplied account JSON under "userAccount", sends it for registration and ignores
 * the response body.
 */
package ru.talvinex.network.request

import org.json.JSONObject
import ru.talvinex.controller.configaration.GlobalConfiguration
import ru.talvinex.network.BaseRequest
import ru.talvinex.network.Url

class RegisterRequest(private val conf: GlobalConfiguration, private val jsonBody: JSONObject) :
    BaseRequest<JSONObject, Unit, String>() {

    /**
     * With new auth, registration goes to the auth API. Otherwise it goes to the payment API's
     * older path.
     */
    override val url: String
        get() = if (conf.useNewAuth) conf.authApi + Url.REGISTER else conf.paymentApi + Url.REGISTER_OLD

    override fun parseResponse(data: String) {

    }

    override fun buildBody(): JSONObject {
        return JSONObject().put(REQ_USER_ACCOUNT, jsonBody)
    }

    companion object {
        val REQ_USER_ACCOUNT = "userAccount"
    }
}
