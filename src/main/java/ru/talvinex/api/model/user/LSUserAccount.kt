/*
 * Account profile that Jackson deserializes from PascalCase JSON, with unknown fields ignored;
 * isFilled combines three confirmation fields into one flag. BirthDate must match the pattern,
 * with no zone or fraction, e.g. 1990-05-17T00:00:00.
 */
package ru.talvinex.api.model.user

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
data class LSUserAccount(@JsonProperty("Number")
                         val accountNumber: String,

                         @JsonProperty("FirstName")
                         val firstName: String?,

                         @JsonProperty("MiddleName")
                         val middleName: String?,

                         @JsonProperty("LastName")
                         val lastName: String?,

                         @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
                         @JsonProperty("BirthDate")
                         val birthDate: Date?,

                         @JsonProperty("EmailConfirmed")
                         val emailConfirmed: Boolean,

                         @JsonProperty("MobileConfirmed")
                         val mobileConfirmed: Boolean,

                         @JsonProperty("ConfirmStatus")
                         val confirmStatus: Int) {

    /**
     * True only when confirmStatus is exactly 1 and both email and mobile are confirmed; status 1
     * with mobileConfirmed false yields false.
     */
    fun isFilled(): Boolean {
        return confirmStatus == 1 && emailConfirmed && mobileConfirmed
    }
}
