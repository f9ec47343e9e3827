/*
 * Describes one API call as a URL, a body of type B, and a parser from the raw response U to the
 * result T. The optional user's access token can be placed in the body.
 */
package ru.talvinex.network

import com.github.salomonbrys.kotson.jsonObject
import com.google.gson.JsonObject

import ru.talvinex.api.model.user.LSUser

abstract class BaseRequest<out B : Any, T : Any, in U : Any>(private val user: LSUser? = null) {
    abstract val url: String

    fun getBody(): B {
        return buildBody()
    }

    abstract fun buildBody(): B

    abstract fun parseResponse(data: U): T

    protected fun authorizedBody(): JsonObject {
        // With no user, the body is an empty object.
        return user?.let { jsonObject(TOKEN to it.accessToken) } ?: jsonObject()
    }

    companion object {
        val TOKEN: String = "token"
    }
}
