/*
 * An endpoint URL, form-encoded POST body and optional headers.
 */
package ru.talvinex.controller.rucomurl.urlfactory

data class RuComLoginData(
    val url: String,
    val postData: String,
    val headers: HashMap<String, String>?
)
