package de.velvetec.music.lastfm

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.MediaStore
import android.util.Log
import de.velvetec.music.database.MetadataStore
import de.velvetec.music.util.ArtworkUtils
import de.velvetec.music.util.SettingsProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Collections

/**
 * Fetches an artist's image and biography from the artist-info web service (Last.fm's
 * artist.getinfo), saves them as files in the app storage directory and records them in
 * MetadataStore, then notifies the artists URI so the artist lists reload. Started with the extras
 * artist_name and artist_id by Artist.fetchMetadata and the artist list loaders; the work runs on
 * the IntentService worker thread, one intent after another.
 */
class ArtistMetadataService : IntentService("ArtistMetadataService") {

    override fun onHandleIntent(intent: Intent?) {
        val name = intent?.getStringExtra("artist_name") ?: return
        // -1 when the extra is absent.
        val id = intent.getLongExtra("artist_id", -1)
        val settings = SettingsProvider.getApp(this).prefManagement
        // Opt-in from the intro (off by default), then the network type the settings allow.
        if (settings.artistMetadata() != true || !networkAllowed(settings.allowedNetworkType())) return
        // The list loaders start the service on every reload: an artist already stored, or whose
        // lookup failed or found nothing in this process, is not requested again.
        if (MetadataStore.INSTANCE.hasMetadata(this, id, IMAGE)
                || MetadataStore.INSTANCE.hasMetadata(this, id, BIOGRAPHY) || name in failed) return
        // A null setting picks index 4, "mega". Out-of-range values are clamped, so 7 gives "mega"
        // and -1 gives "small". The name is added to failed only when fetch returned false.
        if (!fetch(name, id, SIZES[(settings.lastfmImageSize() ?: 4).coerceIn(0, SIZES.size - 1)])) failed.add(name)
    }

    // "0" (TYPE_MOBILE) allows any connected network, "1" (TYPE_WIFI) only Wi-Fi.
    private fun networkAllowed(type: Int?): Boolean {
        if (!ArtworkUtils.isNetworkConnected(this)) return false
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info the type compares unequal, so a Wi-Fi-only setting returns
        // false.
        return type != ConnectivityManager.TYPE_WIFI || manager.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
    }

    // True when an image or a biography was saved; an unknown artist answers {"error": 6, ...}.
    private fun fetch(name: String, id: Long, size: String): Boolean {
        try {
            // The lastfm.api system property replaces the base URL, and the query string is
            // appended to whatever it holds.
            val url = System.getProperty("lastfm.api", "https://ws.audioscrobbler.com/2.0/") +
                    "?method=artist.getinfo&artist=" + URLEncoder.encode(name, "UTF-8") + "&format=json"
            val artist = JSONObject(String(download(url))).optJSONObject("artist") ?: return false
            val images = artist.optJSONArray("image")
            // A missing image array gives an empty range, and no matching size gives an empty URL,
            // so no image is downloaded.
            val imageUrl = (0 until (images?.length() ?: 0)).map { images!!.getJSONObject(it) }
                    .firstOrNull { it.optString("size") == size }?.optString("#text").orEmpty()
            val image = if (imageUrl.isNotEmpty()) download(imageUrl) else null
            val biography = artist.optJSONObject("bio")?.optString("content").orEmpty()
            val dir = ArtworkUtils.getAppStorageDir(this).apply { mkdirs() }
            if (image != null) save(File(dir, "${id}_$IMAGE"), image, id, IMAGE)
            if (biography.isNotEmpty()) save(File(dir, "${id}_$BIOGRAPHY"), biography.toByteArray(), id, BIOGRAPHY)
            // Image and biography are saved independently, and either one alone counts as success.
            if (image == null && biography.isEmpty()) return false
            // Notified only after at least one save, so an artist with no data does not reload the
            // lists.
            contentResolver.notifyChange(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null)
            return true
        } catch (e: Exception) {
            // Any failure, including a JSON parse error or an HTTP error status raised by
            // inputStream, returns false, which puts the name in failed.
            Log.w(TAG, "No metadata for $name", e)
            return false
        }
    }

    private fun download(url: String): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Up to 15 s each for connecting and reading. The IntentService handles one intent at a
        // time, so later intents wait behind a slow request.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        try {
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun save(file: File, bytes: ByteArray, id: Long, type: String) {
        file.writeBytes(bytes)
        MetadataStore.INSTANCE.saveMetadata(this, id, file.path, type)
    }

    companion object {
        private const val TAG = "ArtistMetadataService"
        private const val IMAGE = "artist_image"
        private const val BIOGRAPHY = "artist_biography"
        // Indexed by the lastfm_image_size setting.
        private val SIZES = arrayOf("small", "medium", "large", "extralarge", "mega")
        /**
         * Lives in the companion, so it outlasts each service instance and is cleared only with
         * the process. It is keyed by name, not id.
         */
        private val failed: MutableSet<String> = Collections.synchronizedSet(HashSet())
    }
}
