/*
 * Hosts a WebViewFragment under a toolbar. getIntent packs the page parameters into one nested
 * bundle, using the fragment's argument keys. onCreate normally passes that bundle on unchanged.
 * When the launching URI has a type query parameter equal to the registration value, it instead
 * builds arguments holding only a title and the configured content. It then installs the fragment.
 */
package ru.talvinex.ui.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import ru.talvinex.LSApplication
import ru.talvinex.R

class WebViewActivity : AppCompatActivity() {

    companion object {
        private val QUERY_RUCOM_REG = "rucom_registration"
        private val ARG_BUNDLE = "arg_bundle"
        private val PARAM_TYPE = "type"

        /**
         * Null title, postData and headers are left out of the bundle rather than stored as null,
         * so the fragment can test for them with containsKey. Navigation defaults to true here,
         * unlike the fragment's own factory, where it defaults to false.
         */
        @JvmStatic fun getIntent(
            context: Context,
            url: String,
            postData: String? = null,
            title: String? = null,
            navigatable: Boolean = true,
            headers: HashMap<String, String>? = null): Intent {
            val intent = Intent(context, WebViewActivity::class.java)

            val bundle = Bundle().apply {
                title?.let { putString(WebViewFragment.ARG_TITLE, it) }
                postData?.let { putString(WebViewFragment.ARG_POST, it) }
                headers?.let { putSerializable(WebViewFragment.ARG_HEADERS, it) }
                putBoolean(WebViewFragment.ARG_NAVIGATION, navigatable)
                putString(WebViewFragment.ARG_URL, url)
            }

            return intent.putExtra(ARG_BUNDLE, bundle)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        var args: Bundle
        // The safe calls send a missing intent, a missing data URI or an absent type parameter to
        // the else branch, because comparing the constant with null is false.
        if (QUERY_RUCOM_REG == intent?.data?.getQueryParameter(PARAM_TYPE)) {
            // Opened from a link to the RuCom registration agreement

            args = Bundle()
            args.putString(WebViewFragment.ARG_TITLE, getString(R.string.ru_com_reg_agreement))
            // If the configuration or its content is null, no content key is written and the
            // fragment gets only a title; this bundle never carries a URL.
            LSApplication.getInstance().configuration?.ruComRegisterContent?.let {
                args.putString(WebViewFragment.ARG_CONTENT, it)
            }

        } else {
            args = intent.getBundleExtra(ARG_BUNDLE)
        }

        // Using replace instead of add means a recreated activity swaps in a fresh fragment rather
        // than stacking a second one in the same container.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.content, WebViewFragment.newInstance(args))
            .commitAllowingStateLoss()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when(item?.itemId) {
        // The up arrow simply finishes the activity.
        android.R.id.home -> { finish(); true }
        else -> super.onOptionsItemSelected(item)
    }
}
