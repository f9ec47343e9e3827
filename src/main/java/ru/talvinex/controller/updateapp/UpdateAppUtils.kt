/*
 * Decides at app start whether an update is needed, shows the matching dialog and installs update
 * APKs. The installed versionName is compared with the configured current version. If they are
 * equal, any stored download is cleared; a version in the allowed list gets an optional prompt;
 * any other version gets a prompt whose cancel button closes the activity. A downloaded update is
 * remembered only by its file name in preferences, which filePath resolves against the public
 * Downloads folder. saveFilePath, isUpdateDownloaded and removeUpdateFileIfNeed all work through
 * that one key.
 */
package ru.talvinex.controller.updateapp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.support.v4.content.ContextCompat

import java.io.File

import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.utils.LSDialog

object UpdateAppUtils {
    private val KEY_INSTALL_FILE = "key_install_file"
    private val MIME_TYPE = "application/vnd.android.package-archive"

    @JvmStatic
    fun checkVersion(activity: Activity, update: ((String, Boolean) -> Unit)): Boolean {
        var result = false
        val appContext = LSApplication.getInstance()
        val conf = appContext.configuration
        val currentVersionApk = conf.currentVersionApk
        if (currentVersionApk != null) {
            result = true
            val appVersion = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
            // When a file is already downloaded, the positive button installs it and closes the
            // activity instead of calling update.
            val updateFilePath = isUpdateDownloaded()
            if (appVersion == conf.currentVersion) {
                removeUpdateFileIfNeed()
            } else if (conf.allowedVersions.contains(appVersion)) {
                LSDialog.Builder(activity).cancelable(false)
                        .message(if (updateFilePath) R.string.update_downloaded else R.string.update_minor_warning)
                        .buttons(if (updateFilePath) R.string.install else R.string.update, R.string.cancel)
                        .positiveHandler(DialogInterface.OnClickListener { dialog, which ->
                                if (updateFilePath) {
                                    installUpdate(filePath)
                                    activity.finish()
                                } else {
                                    update(currentVersionApk, false)
                                }
                            })
                        .show()
            } else {
                LSDialog.Builder(activity).cancelable(false)
                        .message(if (updateFilePath) R.string.update_downloaded else R.string.update_major_warning)
                        .buttons(if (updateFilePath) R.string.install else R.string.update, R.string.cancel)
                        .positiveHandler(DialogInterface.OnClickListener { dialog, which ->
                            if (updateFilePath) {
                                installUpdate(filePath)
                                activity.finish()
                            } else {
                                update(currentVersionApk, true)
                            }
                        }).negativeHandler(DialogInterface.OnClickListener { dialog, which -> activity.finish() }).show()
            }
        }

        return result
    }

    @JvmStatic
    fun installUpdate(file: File) {
        val promptInstall = Intent(Intent.ACTION_VIEW)
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        promptInstall.setDataAndType(Uri.fromFile(file), MIME_TYPE)
        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Started from the application context rather than an activity, which is why
        // FLAG_ACTIVITY_NEW_TASK is set.
        ContextCompat.startActivity(LSApplication.getInstance(), promptInstall, null)
    }

    /**
     * Only the name is kept, so the file must sit directly in the public Downloads directory for
     * filePath to find it again.
     */
    fun saveFilePath(file: File) {
        LSApplication.getInstance().preferences.edit().putString(KEY_INSTALL_FILE, file.name).apply()
    }

    /**
     * Runs when the app is already current, deleting the leftover APK and its key so that
     * isUpdateDownloaded reports false afterwards.
     */
    private fun removeUpdateFileIfNeed() {
        val preferences = LSApplication.getInstance().preferences
        if (preferences.contains(KEY_INSTALL_FILE)) {
            val file = filePath
            if (file.exists())
                file.delete()
            preferences.edit().remove(KEY_INSTALL_FILE).apply()
        }
    }

    private fun isUpdateDownloaded(): Boolean {
        // True only when a name is stored and the file it resolves to still exists.
        return if (LSApplication.getInstance().preferences.contains(KEY_INSTALL_FILE))
            filePath.exists()
        else
            false
    }

    private val filePath: File
        get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                LSApplication.getInstance().preferences.getString(KEY_INSTALL_FILE, ""))
}
