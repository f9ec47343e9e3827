/*
 * Lets for loops walk a JSONArray, casting every element to JSONObject.
 */
package ru.talvinex.network.account

import org.json.JSONArray
import org.json.JSONObject

operator fun JSONArray.iterator(): Iterator<JSONObject> =
        (0 until length()).asSequence().map { this[it] as JSONObject }.iterator()
