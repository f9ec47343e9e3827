/*
 * Holds app-wide settings: service endpoint URLs, the video token, support contacts, content
 * links, version lists, allowed video vendors and payment-system options. The constructor is
 * private, so instances come only from default() or fromJson, and both first run init, which fills
 * the endpoints from the build's URL set. fromJson then overwrites fields from a server JSON
 * object. Scalar string keys that are missing become empty strings. Array and object keys that are
 * missing keep the init value, or null. Parsing cashOutDocument also changes flags on the shared
 * WithdrawalPaymentSystem entries, so that effect outlasts the instance.
 */
package ru.talvinex.controller.configaration

import org.json.JSONObject
import ru.talvinex.BuildConfig
import ru.talvinex.api.ApiUrl
import ru.talvinex.api.ApiUrls
import ru.talvinex.api.model.banking.WithdrawalPaymentSystem
import ru.talvinex.controller.configaration.data.ContentUrl
import ru.talvinex.controller.configaration.data.PrioritySport

class GlobalConfiguration private constructor() {

    lateinit var streamingUrl: String
    lateinit var videoToken: String
    lateinit var liveUrl: String
    lateinit var prematchUrl: String
    lateinit var authApi: String
    lateinit var notifications: String
    lateinit var paymentApi: String
    var currentVersionApk: String? = null
    var supportEmail: String? = null
    var supportPhone: String? = null
    var contentUrl: ContentUrl?
    var ruComAuthorizationUrl: String? = null
    /**
     * These four id lists stay null until fromJson finds the matching array. isAllowedVideo and
     * isSupportFullScreenVideo treat null as allowing no vendor.
     */
    private var allowedVendorMobile: IntArray? = null
    private var allowedVendorTablet: IntArray? = null
    private var fullscreenMobile: IntArray? = null
    private var fullscreenTablet: IntArray? = null
    /**
     * fromJson keeps the empty-string fallback here by passing "" explicitly to optString.
     */
    var currentVersion: String = ""
    var allowedVersions: Array<String>
    /**
     * init sets both livescore flags to true, but fromJson replaces them with optBoolean, which
     * gives false when the key is absent.
     */
    var liveLivescore: Boolean
    var prematchLivescore: Boolean
    var cashOut: Array<WithdrawalPaymentSystem>
    var prioritySport: PrioritySport? = null
    var priorityTopic: PriorityTopic? = null
    var topicStatusPriority = false
    var ruComContentUrl: RuComContentUrl? = null
    var ruComRegisterContent: String? = null
    var useNewAuth = false

    init {
        this.allowedVersions = emptyArray()
        this.liveLivescore = true
        this.prematchLivescore = true
        this.cashOut = emptyArray()
        // The mapping is not name-for-name: videoUrl feeds streamingUrl, lineUrl feeds
        // prematchUrl, pushUrl feeds notifications and apiUrl feeds paymentApi.
        val url: ApiUrl = BuildConfig.URLS.getUrl()
        streamingUrl = url.videoUrl
        videoToken = TOKEN
        liveUrl = url.liveUrl
        prematchUrl = url.lineUrl
        authApi = url.authUrl
        notifications = url.pushUrl
        paymentApi = url.apiUrl
        supportEmail = "mobilesupport@company.example"
        supportPhone = "+7(800)000-00-00"

        // Starting with nine empty links keeps contentUrl non-null when the JSON has no contentUrl
        // object.
        contentUrl = ContentUrl(
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "")
    }

    /**
     * Only the list for the given device type is checked. For example, with isTablet true and a
     * tablet list of 3 and 7, id 7 gives true, whatever the mobile list holds.
     */
    fun isAllowedVideo(id: Int, isTablet: Boolean): Boolean {
        return if (isTablet) allowedVendorTablet?.contains(id) ?: false else allowedVendorMobile?.contains(id) ?: false
    }

    fun isSupportFullScreenVideo(id: Int, isTablet: Boolean): Boolean {
        return if (isTablet) fullscreenTablet?.contains(id) ?: false else fullscreenMobile?.contains(id) ?: false

    }

    companion object {

        /**
         * The getter runs on each access and returns the production token only when
         * BuildConfig.URLS equals ApiUrls.RuProd.
         */
        private val TOKEN: String
            get() = if (BuildConfig.URLS == ApiUrls.RuProd)
                "VIDEO_TOKEN_PROD_PLACEHOLDER"
            else
                "VIDEO_TOKEN_TEST_PLACEHOLDER"

        fun default(): GlobalConfiguration {
            return GlobalConfiguration()
        }

        /**
         * optString returns "" for a missing key, so fields such as ruComAuthorizationUrl,
         * supportEmail and supportPhone end up as empty strings rather than keeping null or their
         * init values.
         */
        fun fromJson(json: JSONObject): GlobalConfiguration {
            val c = GlobalConfiguration()
            c.streamingUrl = json.optString("streamingUrl")
            c.videoToken = json.optString("videoToken")
            c.liveUrl = json.optString("liveUrl")
            c.prematchUrl = json.optString("prematchUrl")
            c.paymentApi = json.optString("paymentApi")
            c.authApi = json.optString("authApi")
            c.notifications = json.optString("notifications")
            c.ruComAuthorizationUrl = json.optString("WebViewAuthorization")

            json.optJSONObject("contentUrl")?.apply {
                c.contentUrl = ContentUrl(
                        termsAndConditions = optString("termsAndConditions"),
                        bettingRules = optString("bettingRules"),
                        underAgeGambling = optString("underAgeGambling"),
                        bankingCards = optString("bankingCards"),
                        beeline = optString("beeline"),
                        mts = optString("mts"),
                        megafon = optString("megafon"),
                        qiwi = optString("qiwi"),
                        license = optString("license"))
            }

            c.currentVersionApk = json.optString("currentVersionAPK")
            c.currentVersion = json.optString("currentVersion", "")
            // The list is replaced only when the array is present, otherwise it stays the empty
            // array from init.
            json.optJSONArray("allowedVersions")?.apply {
                c.allowedVersions = toStringArray()
            }
            c.supportEmail = json.optString("supportEmail")
            c.supportPhone = json.optString("supportPhone")

            json.optJSONArray("allowedVendorMobile")?.apply {
                c.allowedVendorMobile = toIntArray()
            }

            json.optJSONArray("allowedVendorTablet")?.apply {
                c.allowedVendorTablet = toIntArray()
            }

            json.optJSONArray("fullscreenMobile")?.apply {
                c.fullscreenMobile = toIntArray()
            }

            json.optJSONArray("fullscreenTablet")?.apply {
                c.fullscreenTablet = toIntArray()
            }

            c.liveLivescore = json.optBoolean("liveLivescore")
            c.prematchLivescore = json.optBoolean("prematchLivescore")

            // Each name goes through fromName, and any result of UNDEFINED is dropped. For
            // example, three names of which one is unrecognised give a two-element cashOut array.
            json.optJSONArray("cashOutStatus")?.apply {
                c.cashOut = toStringArray().asSequence()
                        .map { WithdrawalPaymentSystem.fromName(it) }
                        .filter({ it != WithdrawalPaymentSystem.UNDEFINED })
                        .toList()
                        .toTypedArray()
            }
            // Marks the listed payment systems, and only those, as requiring documents for withdrawal
            json.optJSONArray("cashOutDocument")?.apply {
                // Clearing every flag first makes the new list replace, not add to, the flags left
                // by an earlier parse.
                WithdrawalPaymentSystem.values().forEach { it.isNeedDocument = false }
                toStringArray().asSequence()
                        .map { WithdrawalPaymentSystem.fromName(it) }
                        .filter({ it != WithdrawalPaymentSystem.UNDEFINED })
                        .forEach({
                            // This changes the object returned by fromName rather than this
                            // configuration, so the flag holds until the next list is parsed.
                            it.isNeedDocument = true
                        })
            }
            c.topicStatusPriority = json.optBoolean("topicStatusPriority")

            // prioritySport and priorityTopic are set only when their nested objects exist. The
            // inner live and line values come from opt calls and may be null when those keys are
            // absent.
            json.optJSONObject("priority")?.apply {
                optJSONObject("sport")?.apply {
                    c.prioritySport = PrioritySport(
                            optJSONArray("live").toSparseIntArray(),
                            optJSONArray("line").toSparseIntArray()
                    )
                }
                optJSONObject("topic")?.apply {
                    c.priorityTopic = PriorityTopic(
                            optJSONObject("live").toMap(),
                            optJSONObject("line").toMap()
                    )
                }
            }

            // RuComContentUrl is always built, even when all four keys are missing, in which case
            // every link is "".
            val ruComFederalLawUrl = json.optString("FederalLaw", "")
            val ruComRulesUrl = json.optString("Rules", "")
            val ruComLicenseUrl = json.optString("License", "")
            val ruComAboutUrl = json.optString("AboutCompany", "")
            c.ruComContentUrl = RuComContentUrl(ruComFederalLawUrl, ruComRulesUrl, ruComLicenseUrl, ruComAboutUrl)

            c.ruComRegisterContent = json.optString("Registrationtext")
            // The explicit false default keeps the old authentication flow unless the server opts
            // in.
            c.useNewAuth = json.optBoolean("switchToNewAuthService", false)
            return c
        }
    }
}
