/*
 * Loads banner data on an io thread. If the cached file is older than three hours, it downloads a
 * JSON array; otherwise it reads the cached copy. It then maps the array's first element into
 * BannerData with Jackson and hands the result to the listener on the main thread. Downloaded
 * arrays are written back to the same file, and that file's modification time drives the next
 * freshness check. Errors and null results end the chain without calling the listener.
 */
package ru.talvinex.controller.banner

import android.content.Context
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.json.JSONArray
import org.json.JSONException
import ru.talvinex.BuildConfig
import ru.talvinex.api.Api
import ru.talvinex.api.model.banner.BannerData
import ru.talvinex.utils.LSFileUtils
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File
import java.util.TimeZone

class BannerContentFactoryImpl : BannerContentFactory {

    override fun requestBannerContent(context: Context, listener: BannerContentFactoryResponse?) {

        // The empty error handler means any thrown failure stops the chain silently, and the let
        // skips the listener when parsing yields null.
        Observable.just(FILE_NAME)
                .subscribeOn(Schedulers.io())
                .flatMap { fileName -> requestContent(fileName, context) }
                .map { bannerContent -> parseContent(bannerContent) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bannerData -> bannerData?.let { listener?.onResponse(bannerData) } }, { })
    }

    private fun requestContent(fileName: String, context: Context): Observable<String?> {
        return Observable.defer {

            var jsonArray: JSONArray? = null
            var fromCache = false
            val filePath = context.filesDir.absolutePath + File.separator + fileName

            // A failed download leaves jsonArray null here, so the chain emits null instead of
            // falling back to the older cached file.
            if (isNeedUpdate(filePath)) {
                try {
                    jsonArray = Api.getInstance().getJsonArray(BuildConfig.URLS.url.bannerUrl, "UTF-8")
                } catch (ignored: Exception) {
                }

            } else {
                try {
                    val fileContent = LSFileUtils.readFile(fileName, context)

                    fileContent?.let {
                        jsonArray = JSONArray(it)
                        fromCache = true
                    }

                } catch (e: JSONException) {
                    // Only unparsable cached text reaches this network fallback. A null file read
                    // leaves jsonArray null.
                    try {
                        jsonArray = Api.getInstance().getJsonArray(BuildConfig.URLS.url.bannerUrl, "UTF-8")

                    } catch (ignored: Exception) {
                    }

                }
            }

            // The array is written to the file only when it came from the network.
            // Only its first element is passed on.
            jsonArray?.let {
                if (!fromCache) LSFileUtils.writeFile(it.toString(), fileName, context)
                // An empty array makes getJSONObject(0) throw, which ends in the silent error
                // handler after a downloaded array has already been saved.
                return@defer Observable.just(it.getJSONObject(0).toString())
            }

            Observable.just<String>(null)
        }
    }

    private fun isNeedUpdate(filePath: String): Boolean {
        // Example: a file written 2 hours ago gives 7,200,000 ms, which is not above 10,800,000,
        // so the cache is read.
        return System.currentTimeMillis() - LSFileUtils.lastModified(filePath) > UPDATE_INTERVAL
    }

    private fun parseContent(content: String?): BannerData? {

        if (content != null) {
            val mapper = jacksonObjectMapper()
            // Jackson parses dates in UTC by default. This makes date fields use the device zone
            // instead.
            mapper.setTimeZone(TimeZone.getDefault())
            return mapper
                    .readValue(content,BannerData::class.java)

        }
        return null
    }

    companion object {
        /**
         * Measured in milliseconds, matching System.currentTimeMillis differences.
         */
        val UPDATE_INTERVAL = 60 * 60 * 3 * 1000 // 3 часа
        val FILE_NAME = "banner"
    }
}
