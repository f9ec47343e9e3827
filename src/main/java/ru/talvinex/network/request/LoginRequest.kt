/*
 * Builds a password-grant login for the auth API. The body is a flat map of the grant type, fixed
 * client id and client secret, and the user's name and password. The endpoint path is chosen by
 * the useNewAuth flag each time url is read. A response is turned into the user's credentials
 * paired with the decoded refresh info.
 */
package ru.talvinex.network.request

import com.fasterxml.jackson.databind.ObjectMapper
import ru.talvinex.api.model.user.LSRefreshInfo
import ru.talvinex.api.model.user.LSUserInfo
import ru.talvinex.controller.configaration.GlobalConfiguration
import ru.talvinex.network.BaseRequest
import ru.talvinex.network.Url

class LoginRequest(
    private val conf: GlobalConfiguration,
    private val mapper: ObjectMapper,
    private val name: String,
    private val password: String
) : BaseRequest<Map<String, String>, Pair<LSUserInfo, LSRefreshInfo>, String>() {

    override val url: String
        get() = conf.authApi + when {
            conf.useNewAuth -> Url.LOGIN
            else -> Url.LOGIN_OLD
        }

    override fun parseResponse(data: String): Pair<LSUserInfo, LSRefreshInfo> {
        // Name and password come from the constructor rather than the response. Jackson reads only
        // the refresh info from the body, so a body that does not map to LSRefreshInfo fails here.
        return LSUserInfo(name, password) to mapper.readValue(data, LSRefreshInfo::class.java)
    }

    override fun buildBody(): Map<String, String> {
        return mapOf(
            REQ_GRANT_TYPE to REQ_GRANT_TYPE_VALUE,
            REQ_CLIENT_ID to REQ_CLIENT_ID_VALUE,
            REQ_CLIENT_SECRET to REQ_CLIENT_SECRET_VALUE,
            REQ_USER_NAME to name,
            REQ_PASSWORD to password
        )
    }

    companion object {
        val REQ_GRANT_TYPE = "grant_type"
        val REQ_GRANT_TYPE_VALUE = "password"
        val REQ_CLIENT_ID = "client_id"
        val REQ_CLIENT_ID_VALUE = "CLIENT_ID_PLACEHOLDER"
        val REQ_CLIENT_SECRET = "client_secret"
        val REQ_CLIENT_SECRET_VALUE = "CLIENT_SECRET_PLACEHOLDER"
        val REQ_USER_NAME = "username"
        val REQ_PASSWORD = "password"
    }
}
