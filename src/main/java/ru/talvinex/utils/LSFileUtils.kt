/*
 * Reads and writes whole files as UTF-8 text, either from the app's assets or from its private
 * internal storage. It also reports modification times for arbitrary file paths. Read and write
 * errors are caught, and reads then return null. The exception is opening an asset, which can
 * throw to the caller.
 */
package ru.talvinex.utils

import android.content.Context
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset

object LSFileUtils {

    @Throws(IOException::class)
    fun readAssetsFile(name: String, context: Context): String? {
        var content: String? = null
        // A missing asset makes open throw an IOException, which reaches the caller as declared.
        // Failures while reading are caught and leave content null.
        val st: InputStream = context.assets.open(name) ?: return null
        try {
            // The buffer is sized from available(), and a single read call fills it.
            val size = st.available()
            val buffer = ByteArray(size)
            st.read(buffer)
            val encoding = "UTF-8"
            content = String(buffer, Charset.forName(encoding))
        } catch (e: JSONException) {
        } catch (e: IOException) {
        } finally {
            st.close()
        }
        return content
    }

    fun readFile(name: String, context: Context): String? {
        var content: String? = null
        var st: InputStream? = null
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so the method
            // returns null.
            st = context.openFileInput(name)
            val size = st!!.available()
            val buffer = ByteArray(size)
            st.read(buffer)
            val encoding = "UTF-8"
            content = String(buffer, Charset.forName(encoding))
        } catch (e: IOException) {
        } finally {
            st?.close()
        }
        return content
    }

    fun writeFile(content: String, name: String, context: Context) {
        var st: OutputStream? = null
        try {
            // MODE_PRIVATE replaces any existing file with the same name. Any IOException during
            // the write is caught and dropped.
            st = context.openFileOutput(name, Context.MODE_PRIVATE)
            val encoding = "UTF-8"
            st!!.write(content.toByteArray(charset(encoding)))
        } catch (e: IOException) {
        } finally {
            st?.close()
        }
    }

    fun lastModified(name: String): Long {
        // File.lastModified returns 0 when the path does not exist or cannot be read, so a missing
        // file gives 0L.
        return File(name).lastModified()
    }

}
