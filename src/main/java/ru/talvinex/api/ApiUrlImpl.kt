/*
 * Supplies the endpoint addresses as constant getter values. The config and banner addresses point
 * at JSON documents on the assets host, and the image-video-token address is a video API endpoint.
 * Each read returns the same literal.
 */
package ru.talvinex.api

class ApiUrlImpl : ApiUrl {
    override val configUrl: String
        get() = "https://assets.example/wp-content/uploads/android-prod.json"
    override val liveUrl: String
        get() = ""
    override val lineUrl: String
        get() = ""
    override val fvlUrl: String
        get() = ""
    override val apiUrl: String
        get() = ""
    override val authUrl: String
        get() = ""
    override val pushUrl: String
        get() = ""
    override val bannerUrl: String
        get() = "http://assets.example/wp-content/uploads/BannerMobile.json"
    override val videoUrl: String
        get() = ""
    override val imgVideoTokenUrl: String
        get() = "https://video-api.example/external/imgVideoProvider/getToken"
}
