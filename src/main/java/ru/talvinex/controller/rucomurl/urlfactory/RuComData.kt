/*
 * A direct URL with optional request headers.
 */
package ru.talvinex.controller.rucomurl.urlfactory

data class RuComData(
    val url: String,
    val headers: HashMap<String, String>?
)
