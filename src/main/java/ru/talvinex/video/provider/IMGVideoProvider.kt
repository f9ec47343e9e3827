/*
 * Builds a playable stream URL for an external event id in two network calls run on an IO thread:
 * a token fetched for the current timestamp, then a stream lookup that uses that token. The link
 * is handed to the listener on the Android main thread. The timestamp travels with the token as a
 * pair, so both requests send the same value.
 */
package ru.talvinex.video.provider

import ru.talvinex.BuildConfig
import ru.talvinex.api.Api
import ru.talvinex.api.ApiUrls
import ru.talvinex.video.LSVideoProvider
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class IMGVideoProvider : LSVideoProvider {
    override fun buildUrl(aExtId: String?, aCallBack: LSVideoProvider.OnBuildUrlListener?) {
        val timeStamp = System.currentTimeMillis().toString()
        Observable.just(timeStamp)
                .subscribeOn(Schedulers.io())
                .flatMap { requestToken(it) }
                .map { (timeStamp, token) -> requestUrl(timeStamp, token, aExtId) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ url -> aCallBack?.onBuildUrl(url) }, { })
    }

    // Requests an auth token for the given timestamp and pairs it with that timestamp
    private fun requestToken(timeStamp: String): Observable<Pair<String, String>> {
        return Observable.defer {
            val token: String
            try {
                // A failed request or missing field becomes an error emission, which ends the
                // chain before the stream lookup runs, so the listener is not called.
                token = Api.getInstance().getJsonResponse(BuildConfig.URLS.url.imgVideoTokenUrl + "?ts=" + timeStamp, null).getString("token")
            } catch (e: Exception) {
                return@defer Observable.error<Pair<String, String>>(e)
            }

            Observable.just<Pair<String, String>>(Pair<String, String>(timeStamp, token))
        }
    }

    // Prefers the HLS stream link and falls back to RTMP
    private fun requestUrl(timeStamp: String?, token: String?, extId: String?): String? {
        try {
            // The three placeholders in URL are filled in order: event id, then token, then
            // timestamp.
            val url = String.format(IMGVideoProvider.URL, extId, token, timeStamp)
            val `object` = Api.getInstance().getJsonResponse(url, null)
            var link: String? = `object`?.getString("hlsUrl")
            if (link == null) {
                link = `object`?.getString("rtmpUrl")
            }
            return link
        } catch (e: Exception) {
            // Any failure gives null, which the map step passes on, so the listener can receive
            // null instead of a link.
            return null
        }

    }

    companion object {
        /**
         * The vendor's stream service, or the one of the server that the talvinex.server setting
         * names (ApiUrls.server), under /video/img.
         */
        val URL: String
            get() = (ApiUrls.server()?.let { "$it/video/img" } ?: "https://dge.imggaming.com") +
                    "/api/v2/streaming/events/%s/stream?operatorId=71&auth=%s&timestamp=%s&format=json"
    }
}
