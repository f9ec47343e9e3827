/*
 * Holds the code and message decoded from the JSON error header; unknown keys are ignored, so
 * extra fields don't break parsing.
 */
package ru.talvinex.network

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class RequestError(@JsonProperty("ErrorCode") val errorCode: Int,
                        @JsonProperty("Message") val message: String)
