/*
 * Holds one video entry read from JSON: unknown fields are ignored on reading, and null fields are
 * left out on writing. extUrl is set after construction, so data class equals, hashCode and copy
 * ignore it.
 */
package ru.talvinex.video

import android.text.TextUtils
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class VideoInfo(
    @JsonProperty("id") var id: Int,
    @JsonProperty("positionId") val posId: Int?,
    @JsonProperty("hlsUrl") val hlsUrl:String?,
    @JsonProperty("rtmpUrl") val rtmpUrl: String?,
    @JsonProperty("externalId") val extId: String?,
    @JsonProperty("contentType") val contentType: String?,
    @JsonProperty("type") val vendorType: VideoVender?

) {
    var extUrl: String? = null
    fun hasExtUrl(): Boolean {
        return !TextUtils.isEmpty(extUrl)
    }
    /**
     * True only when contentType contains "video" as a substring; a null contentType gives false.
     */
    fun hasVideo() = contentType?.contains("video") ?: false
}
