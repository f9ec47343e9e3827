/*
 * Plain login and password pair, with no parsing or validation.
 */
package ru.talvinex.api.model.user

data class LSUserInfo(val login: String, val password: String)
