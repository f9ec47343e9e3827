/*
 * Shows a page in a WebView driven by fragment arguments. onViewCreated sets zoom, JavaScript and
 * a user agent built by the presenter. It installs a client that applies the navigation and header
 * rules from the same arguments, then hands the arguments to the presenter. The WebViewView
 * methods load a plain URL, a POST body, a PDF through an embedded external viewer, or inline
 * HTML. Each of them first sets the action bar title when one is given.
 */
package ru.talvinex.ui.webview

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.controller.rucomurl.urlhandler.RuAppUrlHandler
import ru.talvinex.ui.base.BaseFragment

@SuppressLint("SetJavaScriptEnabled")
class WebViewFragment : BaseFragment<WebViewPresenter>(), WebViewView {

    companion object {

        /**
         * These keys are shared with WebViewActivity, which writes the same keys into the bundle
         * it forwards here.
         */
        internal val ARG_TITLE        = "ls_web_view_title"
        internal val ARG_URL          = "ls_web_view_url"
        internal val ARG_CONTENT      = "ls_web_view_content"
        internal val ARG_NAVIGATION   = "ls_web_navigation_enabled"
        internal val ARG_POST         = "ls_web_post"
        internal val ARG_HEADERS      = "ls_headers"


        /**
         * The bundle is used as given, so the caller must supply the keys defined above.
         */
        @JvmStatic fun newInstance(args: Bundle): WebViewFragment {
            val fragment = WebViewFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * navigatable defaults to false here, so a fragment built without it blocks link clicks
         * and key events inside the WebView.
         */
        @JvmStatic fun newInstance(
            url: String,
            postData: String? = null,
            title: String? = null,
            navigatable: Boolean = false,
            headers: HashMap<String, String>? = null
        ): WebViewFragment {
            val fragment = WebViewFragment()

            val args = Bundle().apply {
                title?.let { putString(ARG_TITLE, it) }
                postData?.let { putString(ARG_POST, it) }
                headers?.let { putSerializable(ARG_HEADERS, it) }

                putBoolean(ARG_NAVIGATION, navigatable)
                putString(ARG_URL, url)
            }

            fragment.arguments = args
            return fragment
        }
    }

    /**
     * This is lazy, so the app-type check runs on the first link click. The value is null outside
     * that app type, and then the safe call below falls through to the argument-based rules.
     */
    private val mAppUrlHandler: RuAppUrlHandler? by lazy {
        if (LSApplication.getInstance().isRuComApp()) {
            RuAppUrlHandler()
        } else {
            null
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.layout_web_view, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The up button is shown only when not on a tablet
        if (!(presenter?.isTablet ?: false)) {
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        this.view.findViewById<WebView>(R.id.webView).settings.apply {
            builtInZoomControls = true
            displayZoomControls = true
            javaScriptEnabled = true
            userAgentString = presenter?.buildUserAgent()
        }.also {
            val extras = arguments
            // Without arguments no WebViewClient is installed and prepareUrl is never called, so
            // nothing is loaded.
            if (null != extras) {
                this.view.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {

                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        // The URL handler gets first pick, and true from it means the load is
                        // cancelled. If headers were supplied, the fragment reloads the URL itself
                        // with those headers and returns true so the WebView does not also load
                        // it. Otherwise the result is the inverse of the navigation flag. For
                        // example, with navigatable=false and no headers the flag reads false, the
                        // method returns true, and the click is ignored.
                        return if (mAppUrlHandler?.execute(activity!!, url) != true) {
                            if (extras.containsKey(ARG_HEADERS)) {
                                // The safe cast gives null if the stored value is not a HashMap.
                                val headers = extras.getSerializable(ARG_HEADERS) as? HashMap<String, String>
                                view?.loadUrl(url, headers)
                                true
                            } else {
                                !extras.getBoolean(ARG_NAVIGATION, false)
                            }
                        } else {
                            true
                        }
                    }

                    override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
                        // Returning true keeps key events out of the WebView when navigation is
                        // disabled, so key-driven navigation is blocked along with link clicks.
                        return !extras.getBoolean(ARG_NAVIGATION, false)
                    }
                }

                this.view.findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
                }

                presenter?.prepareUrl(extras)
            }
        }
    }

    override fun showUrl(title: String?, url: String) {
        title?.let { showTitle(title) }
        view.findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    /**
     * The extra settings are applied before postUrl, so they are in effect for the posted page;
     * postData is sent as the request body.
     */
    override fun showPostUrl(title: String?, url: String, postData: ByteArray) {
        title?.let { showTitle(title) }
        view.findViewById<WebView>(R.id.webView).apply {
            settings.apply {
                this.useWideViewPort = true
                this.loadWithOverviewMode = true;
                this.allowContentAccess = true;
                this.allowFileAccess = true;
                this.domStorageEnabled = true;
                this.setSupportZoom(true)
            }

            postUrl(url, postData)
        }
    }

    /**
     * The settings match those in showPostUrl; the PDF itself is rendered by the external viewer
     * page.
     */
    override fun showPdf(title: String?, urlPdf: String) {
        title?.let { showTitle(title) }

        view.findViewById<WebView>(R.id.webView).apply {
            settings.apply {
                // Settings for work PDF file loading
                this.useWideViewPort = true
                this.loadWithOverviewMode = true;
                this.allowContentAccess = true;
                this.allowFileAccess = true;
                this.domStorageEnabled = true;
                this.setSupportZoom(true)
            }

            // Uri.encode escapes the PDF address so that its own ? and & characters do not break
            // the outer query string.
            loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=${Uri.encode(urlPdf)}")
        }
    }

    override fun showData(title: String?, data: String) {
        title?.let { showTitle(title) }
        // The charset is carried in the MIME type string.
        view.findViewById<WebView>(R.id.webView).loadData(data, "text/html; charset=UTF-8", null)
    }

    override fun createPresenter(): WebViewPresenter {
        return WebViewPresenter()
    }

    /**
     * The title is set on the host activity's support action bar, and nothing happens if that bar
     * is null.
     */
    private fun showTitle(title: String) {
        (activity as AppCompatActivity).supportActionBar?.title = title
    }
}
