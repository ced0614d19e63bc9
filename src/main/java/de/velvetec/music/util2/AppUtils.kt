/*
 * Stateless Android helpers: finding a media-store row id for a file path, turning milliseconds
 * into clock text, reading the Wi-Fi IPv4 address as text, checking whether a service class is
 * running, and testing a string as an http(s) URL. Each function stands alone, with no shared
 * state or required call order.
 */
package de.velvetec.music.util2

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.MediaStore
import android.support.v4.content.ContentResolverCompat
import android.webkit.URLUtil
import java.math.BigInteger
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteOrder

object AppUtils {

    /**
     * Returns the _ID of the first row whose DATA column equals path, or 0 when no row matches or
     * the query yields null; use closes the cursor.
     */
    fun getMediaIdByPath(providerUri: Uri, context: Context, path: String): Long {
        val projection = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA)
        return ContentResolverCompat.query(context.contentResolver, providerUri, projection,
                MediaStore.Audio.Media.DATA + "= ?", arrayOf(path), null, null)
                ?.use {
                    if (it.moveToFirst()) {
                        val idIndex = it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                        it.getLong(idIndex)
                    } else 0
                } ?: 0
    }

    @SuppressLint("DefaultLocale")
    fun formatDuration(duration: Long, showEmpty: Boolean = false): String {
        return if (showEmpty && duration == 0L) {
            "--:--"
        } else {
            // Milliseconds become whole seconds, then split, e.g. 3,725,000 gives 3725 s, shown as
            // 1:02:05, while 65,000 gives 01:05.
            val totalSeconds = duration.toInt() / 1000
            val seconds = totalSeconds % 60
            val minutes = totalSeconds / 60 % 60
            val hours = totalSeconds / 3600
            if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, seconds)
            else String.format("%02d:%02d", minutes, seconds)
        }
    }

    @Suppress("DEPRECATION")
    fun getLocalIpAddress(context: Context): String? {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val numericIp = wifiManager.connectionInfo.ipAddress
        var localIpAddress: String? = null

        // On little-endian devices the int's bytes are reversed, so toByteArray's big-endian
        // output lists the octets in address order.
        val ipBytes = BigInteger.valueOf(
                if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
                    Integer.reverseBytes(numericIp).toLong()
                else numericIp.toLong()
        ).toByteArray()

        try {
            // If the bytes are rejected, the trace is printed and null is returned.
            localIpAddress = InetAddress.getByAddress(ipBytes).hostAddress
        } catch (e: UnknownHostException) {
            e.printStackTrace()
        }

        return localIpAddress
    }

    @Suppress("DEPRECATION")
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for every running service; matching uses fully qualified class
        // names.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Requires a valid URL that also starts with "http", which https URLs do too.
     */
    fun isHttpUrl(url: String)
            = URLUtil.isValidUrl(url) && url.startsWith("http")

}
