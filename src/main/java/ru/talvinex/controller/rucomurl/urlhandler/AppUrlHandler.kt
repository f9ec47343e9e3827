/*
 * Contract for objects that try to act on an app URL, returning true when they handle it.
 */
package ru.talvinex.controller.rucomurl.urlhandler

import android.app.Activity

interface AppUrlHandler {
    fun execute(activity: Activity, url: String?): Boolean
}
