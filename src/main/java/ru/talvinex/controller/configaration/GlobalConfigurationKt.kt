/*
 * Converts org.json arrays and objects into primitive arrays and Android sparse maps used for
 * configuration parsing. The JvmName annotation fixes the Java class name for these top-level
 * functions.
 */
@file:JvmName("GlobalConfigurationKt")

package ru.talvinex.controller.configaration

import android.support.v4.util.LongSparseArray
import android.util.SparseIntArray
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lets for loops walk an array of objects. Any non-object element fails the cast.
 */
private operator fun JSONArray.iterator(): Iterator<JSONObject> =
        (0 until length()).asSequence().map { get(it) as JSONObject }.iterator()

internal fun JSONArray.toIntArray(): IntArray {
    val items = IntArray(length())
    for (i in 0 until length()) {
        items[i] = getInt(i)
    }
    return items
}

internal fun JSONArray.toStringArray(): Array<String> {
    val items = Array(length(), { "" })
    for (i in 0 until length()) {
        items[i] = getString(i)
    }
    return items
}

internal fun JSONArray.toSparseIntArray(): SparseIntArray {
    val items = SparseIntArray(length())
    for (i in 0 until length()) {
        // Stores each value against its position, so list order becomes a rank. A repeated value
        // keeps its last index. Example: [7,3] gives 7→0 and 3→1.
        items.put(getInt(i), i)
    }
    return items
}

internal fun JSONObject.toMap(): LongSparseArray<SparseIntArray> {
    val map = LongSparseArray<SparseIntArray>()
    for (key in keys()) {
        // Every key must parse as a Long and hold an array. Otherwise toLong throws, or the null
        // array fails.
        map.put(key.toLong(), optJSONArray(key).toSparseIntArray())
    }
    return map
}
