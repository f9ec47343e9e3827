/*
 * Lists video vendors with numeric ids, and Jackson builds one from a string through fromValue.
 */
package ru.talvinex.video

import com.fasterxml.jackson.annotation.JsonCreator

enum class VideoVender(val id: Int) {
    Undef(-1),
    TorrentTv(0),
    Sportsman(1),
    Betradar(2),
    SatFeed(3),
    Sputnik(4),
    Perform(5),
    IMG(6),;

    fun getValue(): String {
        return id.toString()
    }

    companion object {
        @JsonCreator
        @JvmStatic
        fun fromValue(value: String): VideoVender {
            // The string is matched against each id's decimal text, so "5" gives Perform and no
            // match falls back to Undef.
            return values().firstOrNull { it.id.toString().equals(value, true)} ?: Undef
        }
    }
}
