/*
 * Fetches the global configuration from the network and saves the raw JSON to a private file on a
 * background thread. Later reads rebuild the configuration from that file and fall back to a
 * default when the file is missing or unparsable. Listeners hear only of successes.
 */
package ru.talvinex.controller.configaration

import com.android.volley.VolleyError
import org.json.JSONObject
import ru.talvinex.BuildConfig
import ru.talvinex.LSApplication
import ru.talvinex.api.Api
import ru.talvinex.api.callback.BaseCallback
import ru.talvinex.utils.LSFileUtils

object GlobalConfigurationUtil {

    @JvmStatic
    fun requestConfig(listener: GlobalConfRequestListener?) {
        Api.getInstance().requestJson(BuildConfig.URLS.url.configUrl,
                null, object : BaseCallback() {

            // Network errors are dropped, and the listener is not called.
            override fun onError(error: VolleyError?) {
                //nothing
            }

            override fun onComplete(jsonObject: JSONObject?) {
                jsonObject?.let {
                    val conf = GlobalConfiguration.fromJson(jsonObject)
                    // Runs after fromJson, so if parsing throws, the response is neither saved nor
                    // passed on.
                    saveConfig(jsonObject.toString())
                    listener?.onSuccess(conf)
                }
            }
        })
    }

    @JvmStatic
    fun readConfig(): GlobalConfiguration? {

        val instance = LSApplication.getInstance()
        val config = LSFileUtils.readFile(FILE_NAME, instance)

        if (config != null) {
            try {
                val jsonObject = JSONObject(config)
                return GlobalConfiguration.fromJson(jsonObject)
            } catch (ignored: Exception) {
            }
        }

        // Reached when the file is absent or when reading or parsing it threw.
        return GlobalConfiguration.default()
    }

    @JvmStatic
    fun saveConfig(configuration: String) {
        // Each save starts a new plain thread, so a readConfig right afterwards may still see the
        // previous file.
        Thread(Runnable {
            val instance = LSApplication.getInstance()
            LSFileUtils.writeFile(configuration, FILE_NAME, instance)
        }).start()
    }

    interface GlobalConfRequestListener {
        fun onSuccess(conf: GlobalConfiguration)
    }

    private val FILE_NAME = "global_configuration"
}
