/*
 * Downloads an update APK through the system DownloadManager. When the download completes, it
 * either hands the file to the installer at once or records it for a later install prompt.
 * onStartCommand enqueues the download and keeps its id, and the receiver registered in onCreate
 * matches completion broadcasts against that id. downloadId doubles as a busy flag: it is nonzero
 * while a download is pending and resets when that download's completion arrives, so start
 * requests in between are ignored. The major-update flag read at start decides how the download
 * ends.
 */
package ru.talvinex.controller.updateapp

import android.app.DownloadManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager

import java.io.File

import ru.talvinex.LSApplication
import ru.talvinex.R

class UpdateAppService : Service() {

    private val downloadReceiver = UpdateDownloadedReceiver()
    private var majorUpdate = false
    private var downloadId: Long = 0
    private lateinit var downloadFile: File

    companion object {
        @JvmField
        val ACTION_START_INSTALL = "ru.talvinex.controller.updateservice.ACTION_START_INSTALL"

        private val PARAM_URL = "param_url"
        private val PARAM_MAJOR_UPDATE = "param_major_update"

        @JvmStatic
        fun buildIntent(context: Context, url: String, showUi: Boolean): Intent {
            val intent = Intent(context, UpdateAppService::class.java)
            intent.putExtra(PARAM_URL, url)
            intent.putExtra(PARAM_MAJOR_UPDATE, showUi)
            return intent
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (downloadId == 0L) {
            if (intent != null) {
                val url = intent.getStringExtra(PARAM_URL)!!
                // Takes the last path segment and lowercases it, so a URL ending in /App-2.apk
                // gives app-2.apk.
                val filename = url.substringAfterLast('/').toLowerCase()
                // TODO May be external storage unmount
                var destinationDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS)
                if (destinationDir == null) {
                    destinationDir = LSApplication.getInstance().cacheDir
                }
                downloadFile = File(destinationDir, filename)
                if (downloadFile.exists()) {
                    downloadFile.delete()
                }
                majorUpdate = intent.getBooleanExtra(PARAM_MAJOR_UPDATE, false)
                val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                val request = DownloadManager.Request(Uri.parse(url))
                request.setAllowedOverRoaming(false)
                request.setVisibleInDownloadsUi(true)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                request.setTitle(getString(R.string.app_name))
                request.setDescription(getString(R.string.update_title))

                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFile.name)
                downloadId = downloadManager.enqueue(request)
            } else {
                stopSelf()
            }

            // Both branches return START_STICKY, and while a download is pending further start
            // requests change nothing.
            return Service.START_STICKY
        } else {
            return Service.START_STICKY
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(downloadReceiver)
    }

    inner class UpdateDownloadedReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing intent or extra yields -1, which cannot equal a stored download id, so
            // broadcasts for other downloads are ignored.
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
            if (id != downloadId) {
                return
            }
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Stays failed if the query returns no cursor or no row for this id.
            var status = DownloadManager.STATUS_FAILED
            downloadManager.query(DownloadManager.Query().setFilterById(id))?.use {
                if (it.moveToFirst()) {
                    status = it.getInt(it.getColumnIndex(DownloadManager.COLUMN_STATUS))
                }
            }
            // Cleared before the status check, so even a failed download lets the next start
            // request enqueue again.
            downloadId = 0
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                return
            }
            if (!majorUpdate) {
                UpdateAppUtils.saveFilePath(downloadFile)
                LocalBroadcastManager.getInstance(this@UpdateAppService).sendBroadcast(Intent(ACTION_START_INSTALL))
            } else {
                UpdateAppUtils.installUpdate(downloadFile)
                stopSelf()
            }
        }
    }
}
