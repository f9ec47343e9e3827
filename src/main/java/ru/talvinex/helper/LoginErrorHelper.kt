/*
 * Shows a titled error dialog for a failed login. A RequestException's reason code selects a
 * specific message, any other code falls back to the exception's own text, and any other throwable
 * gets a generic message.
 */
package ru.talvinex.helper

import android.app.Activity
import ru.talvinex.R
import ru.talvinex.network.RequestException
import ru.talvinex.utils.LSDialog

object LoginErrorHelper {

    /**
     * Server reason codes that have their own localized text; all other codes show e.message.
     */
    private const val PASSWORD_EXPIRED = 57016
    private const val USER_NOT_FOUND = 57017
    private const val USER_BLOCKED = 57018

    @JvmStatic
    fun handleError(e: Throwable, activity: Activity, onClickHandler: (() -> Unit)? = null) {
        if (e is RequestException) {
            val builder = LSDialog.Builder(activity)
                    .title(R.string.account_error_title)
            // The builder calls return values that are ignored here, so message() must change the
            // builder in place for the text to appear.
            when (e.reason) {
                PASSWORD_EXPIRED -> builder.message(R.string.account_error_expired)
                USER_NOT_FOUND -> builder.message(R.string.account_error)
                USER_BLOCKED -> builder.message(R.string.account_error_blocked)
                else -> builder.message(e.message)
            }
            // If onClickHandler is null, the positive button runs no extra code.
            builder.positiveHandler { _, _ -> onClickHandler?.invoke() }
            builder.show()
        } else {
            // Any throwable that is not a RequestException, such as an I/O failure, gets the same
            // generic unknown-error text.
            LSDialog.Builder(activity)
                    .title(R.string.account_error_title)
                    .message(R.string.err_unknown)
                    .positiveHandler { _, _ -> onClickHandler?.invoke() }
                    .show()
        }
    }
}
