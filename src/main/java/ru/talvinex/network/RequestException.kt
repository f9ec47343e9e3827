package ru.talvinex.network

/**
 * A failed request, with the text to show and the server's reason code (0 when it gave none).
 */
class RequestException : Exception {
    val reason: Int

    constructor(message: String?, reason: Int = 0) : super(message) {
        this.reason = reason
    }

    constructor(cause: Throwable) : super(cause.message ?: cause.toString(), cause) {
        reason = 0
    }
}
