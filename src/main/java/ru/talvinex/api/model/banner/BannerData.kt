/*
 * Holds one banner as Jackson parses it from JSON. A banner has background and logo images,
 * before, now and after title/subtitle pairs, a link, and time bounds for both the banner and its
 * event.
 */
package ru.talvinex.api.model.banner

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

/**
 * Unknown JSON fields are skipped, and id is the only field declared non-null. The dates use the
 * pattern yyyy-MM-dd'T'HH:mm:ss. Only eventStart also requires a zone offset, such as +0300, after
 * the seconds, through the Z pattern letter.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class BannerData(
        @JsonProperty("id") val id: String,
        @JsonProperty("backgroundImage") val background: String?,
        @JsonProperty("logoImage") val image: String?,
        @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss") @JsonProperty("start") val startTime: Date?,
        @JsonProperty("beforeTitle") val beforeTitle: String?,
        @JsonProperty("beforeSubtitle") val beforeSubtitle: String?,
        @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss") @JsonProperty("end") val expireTime: Date?,
        @JsonProperty("afterTitle") val afterTitle: String?,
        @JsonProperty("afterSubtitle") val afterSubtitle: String?,
        @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ") @JsonProperty("eventStart") val eventStartTime: Date?,
        @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss") @JsonProperty("eventEnd") val eventStopTime: Date?,
        @JsonProperty("nowTitle") val nowTitle: String?,
        @JsonProperty("nowSubtitle") val nowSubtitle: String?,
        @JsonProperty("url") val url: String?)
