/*
 * Token refresh response that Jackson maps from snake_case JSON fields into the access token,
 * refresh token and expires_in.
 */
package ru.talvinex.api.model.user

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown JSON fields are ignored, so extra fields in the response don't make deserialization
 * fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class LSRefreshInfo(@JsonProperty("access_token")
                         val accessToken: String,
                         @JsonProperty("refresh_token")
                         val refreshToken: String,
                         @JsonProperty("expires_in")
                         val expireIn: Long)
