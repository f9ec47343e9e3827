/*
 * Posts the user's email to the payment API's change-password endpoint and discards the response
 * body.
 */
package ru.talvinex.network.request

import com.github.salomonbrys.kotson.jsonObject
import org.json.JSONObject
import ru.talvinex.controller.configaration.GlobalConfiguration
import ru.talvinex.network.BaseRequest
import ru.talvinex.network.Url

class ChangePasswordRequest(private val conf: GlobalConfiguration, private val email: String) :
    BaseRequest<JSONObject, Unit, String>() {

    override val url: String
        get() = conf.paymentApi + Url.CHANGE_PASSWORD

    override fun parseResponse(data: String) {

    }

    override fun buildBody(): JSONObject {
        // The body is built as a kotson tree, then serialised and reparsed into an org.json object
        // shaped {"userAccount":{"EMail":email}}.
        return JSONObject(jsonObject(
            REQ_ACCOUNT to jsonObject(
                REQ_EMAIL to email
            )
        ).toString())
    }

    companion object {
        val REQ_ACCOUNT = "userAccount"
        val REQ_EMAIL = "EMail"
    }
}
