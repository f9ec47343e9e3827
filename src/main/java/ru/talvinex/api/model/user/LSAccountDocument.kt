/*
 * Reads an account document's ID and LocalizedName from a JSONObject once, at construction;
 * optString avoids exceptions when a key is absent.
 */
package ru.talvinex.api.model.user

import org.json.JSONObject

class LSAccountDocument(jsonObject: JSONObject) {
    companion object {
        private val KEY_ID = "ID"
        private val KEY_LOC_NAME = "LocalizedName"
    }

    val id: String = jsonObject.optString(KEY_ID)
    val localizedName: String = jsonObject.optString(KEY_LOC_NAME)
}
