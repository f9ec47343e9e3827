/*
 * Decides from a fragment's argument bundle which of four display calls the attached view
 * receives. It also builds a user-agent string from the OS release, the app version and, when one
 * is available, the device location.
 */
package ru.talvinex.ui.webview

import android.os.Build
import android.os.Bundle
import ru.talvinex.LSAppHelper
import ru.talvinex.LSApplication
import ru.talvinex.ui.base.BasePresenterImpl
import ru.talvinex.ui.webview.WebViewFragment.Companion.ARG_CONTENT
import ru.talvinex.ui.webview.WebViewFragment.Companion.ARG_POST
import ru.talvinex.ui.webview.WebViewFragment.Companion.ARG_TITLE
import ru.talvinex.ui.webview.WebViewFragment.Companion.ARG_URL
import ru.talvinex.utils.Pair

class WebViewPresenter : BasePresenterImpl<WebViewView>() {

    /**
     * Checks run in a fixed order: inline content wins over POST data, and POST data wins over the
     * URL. With no view attached, nothing is shown.
     */
    fun prepareUrl(data: Bundle) {

        val title = data.getString(ARG_TITLE, null)
        val url = data.getString(ARG_URL)

        if (data.containsKey(ARG_CONTENT)) {
            val content = data.getString(ARG_CONTENT)
            view?.showData(title, content)
        } else
            if (data.containsKey(ARG_POST)) {
                // The POST body is sent as the UTF-8 bytes of the stored string.
                data.getString(ARG_POST).toByteArray(charset("UTF-8")).let { postData ->
                    view?.showPostUrl(title, url, postData)
                }
            } else
                if (url.endsWith("pdf", true))
                    view?.showPdf(title, url)
                else
                    view?.showUrl(title, url)
    }

    fun buildUserAgent(): String? {
        return "Android v${Build.VERSION.RELEASE} LS ${LSApplication.getApplicationVersion()}${locationToString()}"
    }

    /**
     * Yields "|Long=...|Lat=..." with the pair's second value labelled Long and its first labelled
     * Lat, or an empty suffix when no location is known.
     */
    private fun locationToString(): String {
        LSAppHelper.getLocation()?.let { location ->
            return "|Long=${location.second}|Lat=${location.first}"
        }
        return ""
    }

}
