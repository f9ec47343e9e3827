/*
 * Maps one fixed app URL to a web page. On a match, it asks the account URL factory for the page
 * address and headers and opens them in WebViewActivity.
 */
package ru.talvinex.controller.rucomurl.urlhandler

import android.app.Activity

import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.api.model.user.LSUser
import ru.talvinex.controller.rucomurl.urlfactory.RuComAccountUrlsFactoryImpl
import ru.talvinex.ui.webview.WebViewActivity

class RuAppUrlHandler : AppUrlHandler {

    /**
     * Built once per handler from the application's configuration and user singletons, so both
     * must exist before the handler is constructed.
     */
    val mUrlFactory = RuComAccountUrlsFactoryImpl(
        LSApplication.getInstance().configuration,
        LSUser.getInstance())

    override fun execute(activity: Activity, url: String?): Boolean {
        var result = true
        // Any other value, null included, sets result to false so the caller knows the URL was not
        // consumed.
        when (url) {
            "ligastavokru:///listOfClubs" -> {
                val urlRequest = mUrlFactory.createListClubs()
                activity.startActivity(WebViewActivity.getIntent(activity, urlRequest.url,
                    title = activity.getString(R.string.ru_com_reg_clubs),
                    headers = urlRequest.headers))
            }
            else -> result = false
        }
        return result
    }
}
