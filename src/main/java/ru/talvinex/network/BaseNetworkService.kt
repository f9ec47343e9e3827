/*
 * Wraps blocking calls on the injected Api into RxJava Observables and turns every failure into a
 * RequestException with a message for the user. Each request method waits until subscription, runs
 * the call and the caller's parse function on the io scheduler, and delivers the result or error
 * on the Android main thread. Failures from the call and from parse both go through extractError.
 * That method reads a URL-encoded description header from Volley responses and, when useNewAuth is
 * set, tries to read the header as a JSON RequestError.
 */
package ru.talvinex.network

import android.content.Context

import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.concurrent.ExecutionException

import org.json.JSONArray
import org.json.JSONObject

import ru.talvinex.R
import ru.talvinex.api.Api

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

abstract class BaseNetworkService(private val context: Context,
                                  val api: Api,
                                  val useNewAuth: Boolean = false) {
    /**
     * Jackson mapper with the Kotlin module, used by extractError to read RequestError JSON from
     * the error header.
     */
    protected val mapper = jacksonObjectMapper()

    /**
     * Emits a single Unit once parse has taken the raw string response, so subscribers see only
     * success or failure.
     */
    protected fun requestEmpty(url: String,
                               body: JSONObject? = null, parse: (String) -> Unit)
            = Observable.defer {
        // Because of defer, nothing is sent until subscription, and each new subscriber sends the
        // request again.
        try {
            Observable.just(parse(api.getEmptyResponse(url, body)))
        } catch (e: Throwable) {
            // Catching Throwable turns exceptions from parse, not only from the network call, into
            // onError.
            Observable.error(extractError(e))
        }
    }.subscribeOn(Schedulers.io())!!.observeOn(AndroidSchedulers.mainThread())!!

    /**
     * Same flow as requestEmpty, but the Api yields a JSONObject and parse may map it to any T.
     */
    protected fun <T> requestJsonObject(url: String,
                                        body: JSONObject? = null,
                                        parse: (JSONObject) -> T)
            = Observable.defer {
        try {
            Observable.just(parse(api.getJsonResponse(url, body)))
        } catch (e: Throwable) {
            Observable.error(extractError(e))
        }
    }!!.subscribeOn(Schedulers.io())!!.observeOn(AndroidSchedulers.mainThread())!!

    /**
     * The body here is a string map rather than JSON, and the response reaches parse as a raw
     * string.
     */
    protected fun <T> requestStringObject(url: String,
                                          body: Map<String, String>? = null,
                                          parse: (String) -> T)
            = Observable.defer {
        try {
            Observable.just(parse(api.getStringResponse(url, body)))
        } catch (e: Throwable) {
            Observable.error(extractError(e))
        }
    }!!.subscribeOn(Schedulers.io())!!.observeOn(AndroidSchedulers.mainThread())!!


    /**
     * Maps the array response through parse, with the same threading and error handling as the
     * other request methods.
     */
    protected fun <T> requestJsonArray(url: String,
                                       body: JSONObject? = null,
                                       parse: (JSONArray) -> T
    ) = Observable.defer {
        try {
            Observable.just(parse(api.getJsonArray(url, body)))
        } catch (e: Throwable) {
            Observable.error(extractError(e))
        }
    }!!.subscribeOn(Schedulers.io())!!.observeOn(AndroidSchedulers.mainThread())


    /**
     * Example: if the StatusDescription header holds the URL-encoded text
     * {"ErrorCode":7,"Message":"Bad token"}, the result is RequestException("Bad token", 7) when
     * useNewAuth is true, or an exception whose message is the whole decoded JSON text otherwise.
     */
    private fun extractError(e: Throwable): RequestException {
        return when {
            // NoConnectionError is itself a VolleyError, so it has to be checked first
            e is NoConnectionError ->
                RequestException(context.getString(R.string.err_no_internet))
            e is VolleyError -> {
                // the server sends a URL-encoded error description in a response header
                if (e.networkResponse?.headers?.containsKey(ERROR_DESCRIPTION) ?: false) {
                    try {
                        val decoded = URLDecoder.decode(e.networkResponse.headers!![ERROR_DESCRIPTION],
                                "UTF-8")
                        if (useNewAuth) {
                            try {
                                val requestError = mapper.readValue<RequestError>(decoded)
                                RequestException(requestError.message, requestError.errorCode)
                            } catch (e: Exception) {
                                // Header text that is not valid RequestError JSON is kept as the
                                // plain message.
                                RequestException(decoded)
                            }
                        } else
                            RequestException(decoded)
                    } catch (e: UnsupportedEncodingException) {
                        RequestException(context.getString(R.string.err_unknown))
                    }
                } else if (e.networkResponse != null && listOf(500, 400).contains(e.networkResponse.statusCode)) {
                    // Only status 500 or 400 without the header gets the generic unavailable text.
                    RequestException(context.getString(R.string.err_service_unavailable))
                } else {
                    // Wraps the original Volley error, e.g. a 404, or a timeout that has no
                    // response.
                    RequestException(e)
                }
            }
            e is ExecutionException -> {
                // unwrap the Volley error behind a failed future
                val cause = e.cause
                if (cause is VolleyError) {
                    // The cause is a VolleyError, so this recursion ends in the branch above after
                    // one step.
                    return extractError(cause)
                }
                RequestException(context.getString(R.string.err_unknown))
            }
            else ->
                RequestException(context.getString(R.string.err_unknown))
        }
    }

    companion object {
        /**
         * Response header name that extractError looks for on failed Volley responses.
         */
        val ERROR_DESCRIPTION: String = "StatusDescription"
    }
}
