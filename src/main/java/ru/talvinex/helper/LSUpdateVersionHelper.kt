/*
 * Compares the installed versionName against the global configuration and, when they differ, shows
 * a non-cancelable dialog that opens the download URI. Versions listed in allowedVersions get a
 * warning that can be dismissed. Any other version gets a dialog where both buttons finish the
 * activity.
 */
package ru.talvinex.helper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.utils.LSDialog

class LSUpdateVersionHelper {

    companion object {

        @JvmStatic
        fun checkVersion(activity: Activity): Boolean {
            val ctx = LSApplication.getInstance()
            val conf = LSApplication.getInstance().configuration

            // The method returns false only when no download URI is configured, and in that case
            // no version check is done.
            conf.currentVersionApk?.let { currentVersionApk ->
                val appVersion = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
                // Only an exact string match counts, so "2.0" and "2.0.0" are treated as different
                // versions.
                if (appVersion == conf.currentVersion) {
                    return true
                }

                // For example, if the current version is "2.0", the app is "1.9" and "1.9" is
                // allowed, the minor dialog opens; this branch sets no negative handler, so cancel
                // never finishes the activity.
                if (conf.allowedVersions.contains(appVersion)) {
                    LSDialog.Builder(activity)
                            .cancelable(false)
                            .message(R.string.update_minor_warning)
                            .buttons(R.string.update, R.string.cancel)
                            .positiveHandler { _, _ -> activity.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(currentVersionApk))) }
                            .show()
                } else {
                    LSDialog.Builder(activity)
                            .cancelable(false)
                            .message(R.string.update_major_warning)
                            .buttons(R.string.update, R.string.cancel)
                            .positiveHandler { _, _ ->
                                activity.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(currentVersionApk)))
                                // The activity is finished after the VIEW intent starts, so the
                                // user cannot keep using the outdated build.
                                activity.finish()
                            }
                            .negativeHandler { dialog, _ ->
                                activity.finish()
                                dialog.dismiss()
                            }
                            .show()
                }

                // The method also returns true while a dialog is showing, so callers cannot tell a
                // match from a prompted update.
                return true
            }

            return false
        }
    }
}
