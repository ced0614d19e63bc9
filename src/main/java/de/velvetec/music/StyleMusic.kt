/*
 * Application class that, in the app's main process only, sets up crash reporting and records
 * whether the app was installed by one of two accepted installer packages. It also hooks itself
 * into the playback queue, applies the stored night mode, creates a notification channel, installs
 * theme-dependent default colors and builds the shared library, home and radio view models.
 * Screens reach these through the public lateinit fields, which stay unset in any other process.
 * PrefManagement reads settings from the default shared preferences lazily and caches each one.
 * When the change listener reports a key, it drops that cached value, so the next read picks up
 * the new value.
 */
package de.velvetec.music

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.arch.lifecycle.ViewModelStore
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.preference.PreferenceManager
import android.support.multidex.MultiDexApplication
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatDelegate
import com.crashlytics.android.Crashlytics
import color.palette.core.ColorPackage
import color.palette.core.ColorGenerator
import de.velvetec.music.model.item.MediaEntity
import de.velvetec.music.media.Song
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.playback.PlaybackQueue
import de.velvetec.music.ui.model.HomeViewModel
import de.velvetec.music.ui.model.LibraryViewModel
import de.velvetec.music.ui.model.RadioViewModel
import de.velvetec.music.util.PlayCountUpdater
import de.velvetec.music.util.SettingsProvider
import de.velvetec.music.util.ThemeUtils
import io.fabric.sdk.android.Fabric

/**
 * Registered as a queue listener in onCreate so that every track change can feed the play-count
 * update.
 */
class StyleMusic : MultiDexApplication(), PlaybackQueue.QueueListener {
    lateinit var libraryModel: LibraryViewModel
    lateinit var homeModel: HomeViewModel
    lateinit var radioModel: RadioViewModel
    lateinit var prefManagement: PrefManagement

    private lateinit var viewModelStore: ViewModelStore

    /**
     * Set to true early in the main-process branch of onCreate, before the view models are
     * assigned. It stays false in other processes, where reading the lateinit fields would throw
     * UninitializedPropertyAccessException.
     */
    var initialized = false
        private set

    /**
     * True only when the installer check in onCreate found Play as the installer.
     */
    private var licenseValid = false

    fun isLicenseValid(): Boolean = licenseValid

    private lateinit var lightModeColorPackage: ColorPackage
    private lateinit var darkModeColorPackage: ColorPackage

    /**
     * Compares the current process name with the package name; if no running process matches this
     * pid, the name is null and this returns false.
     */
    private fun isMainProcess(): Boolean = currentProcessName() == packageName

    private fun currentProcessName(): String? {
        val pid = android.os.Process.myPid()
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Scans the running processes of the app for the one whose pid equals the current process
        // id.
        for (appProcess in activityManager.runningAppProcesses) {
            if (appProcess.pid == pid) return appProcess.processName
        }
        return null
    }

    fun setNightMode(@AppCompatDelegate.NightMode nightMode: Int) {
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    /**
     * Only Song tracks trigger a play-count update; any other MediaEntity passed in is ignored.
     */
    override fun onTrackChanged(track: MediaEntity) {
        if (track is Song) {
            PlayCountUpdater.updatePlayCountAsync(track, this)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Everything below runs only in the process named after the package. A secondary process
        // started for the same app skips crash reporting, listeners and view model setup.
        if (isMainProcess()) {
            // Crash reporting
            Fabric.with(this, Crashlytics())

            SettingsProvider.createNoMediaThread(this)
            val installer = packageManager.getInstallerPackageName(packageName)

            // licenseValid stays false for any other installer, including a null result when no
            // installer was recorded for the package.
            if (installer == "com.android.vending" || installer == "com.google.android.feedback") {
                licenseValid = true
            }

            initialized = true
            // Must be created before setNightMode below, which reads the stored theme through it;
            // constructing it also registers its preference change listener.
            prefManagement = PrefManagement()

            PlaybackQueue.INSTANCE.addListener(this)
            PlaybackController.attach(this)

            // The fallback applies only if generalTheme returns null. With no stored value, the
            // getter already parses its own default string "1" instead.
            setNightMode(prefManagement.generalTheme() ?: AppCompatDelegate.MODE_NIGHT_NO)

            // NotificationChannel exists only from API 26, so older devices skip this. The channel
            // id is the package name, its importance is low and badges are turned off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(packageName, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
                notificationChannel.setShowBadge(false)

                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(notificationChannel)
            }

            lightModeColorPackage = ColorPackage(ContextCompat.getColor(this, R.color.accent), Color.WHITE)
            darkModeColorPackage = ColorPackage(Color.WHITE, Color.WHITE)

            // The lambda is evaluated each time the generator asks for its default, so it follows
            // the current night mode rather than the mode at startup.
            ColorGenerator.defaultPackage = { if (ThemeUtils.isNightMode(this@StyleMusic)) darkModeColorPackage else lightModeColorPackage }

            // All three view models are fetched through providers built over this one store, which
            // the application object keeps in a field.
            viewModelStore = ViewModelStore()

            homeModel = SettingsProvider.createProvider(this, viewModelStore).get(HomeViewModel::class.java)
            libraryModel = SettingsProvider.createProvider(this, viewModelStore).get(LibraryViewModel::class.java)
            radioModel = SettingsProvider.createProvider(this, viewModelStore).get(RadioViewModel::class.java)
        }
    }

    override fun onTerminate() {
        super.onTerminate()

        try {
            // Any exception while removing the listener is swallowed so that termination
            // continues.
            PlaybackQueue.INSTANCE.removeListener(this)
        } catch (e: Exception) {
        }

    }

    // Preference values are cached and reset whenever the underlying preference changes
    inner class PrefManagement : SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * A null cache means the value has not been read yet. The first call parses the stored
         * string, e.g. "2" becomes 2, and keeps it until the listener clears it. A stored value
         * that is not an integer string makes toInt throw NumberFormatException.
         */
        private var cachedStartPage: Int? = null
        fun startPage(): Int? {
            if (cachedStartPage == null) {
                cachedStartPage = preferences(this@StyleMusic).getString("start_page", "0").toInt()
            }
            return cachedStartPage
        }

        private var cachedEmbeddedArtwork: Boolean? = null
        fun embeddedArtwork(): Boolean? {
            if (cachedEmbeddedArtwork == null)
                cachedEmbeddedArtwork = preferences(this@StyleMusic).getBoolean("embedded_artwork", false)
            return cachedEmbeddedArtwork
        }

        private var cachedAmoled: Boolean? = null
        fun amoled(): Boolean? {
            if (cachedAmoled == null)
                cachedAmoled = preferences(this@StyleMusic).getBoolean("amoled", false)
            return cachedAmoled
        }

        private var cachedGenres: Boolean? = null
        fun genres(): Boolean? {
            if (cachedGenres == null)
                cachedGenres = preferences(this@StyleMusic).getBoolean("genres", false)
            return cachedGenres
        }

        private var cachedGeneralTheme: Int? = null
        fun generalTheme(): Int? {
            if (cachedGeneralTheme == null)
                cachedGeneralTheme = preferences(this@StyleMusic).getString("general_theme", "1").toInt()
            return cachedGeneralTheme
        }

        private var cachedSmallScreenMode: Boolean? = null
        fun smallScreenMode() : Boolean? {
            if (cachedSmallScreenMode == null) {
                cachedSmallScreenMode = preferences(this@StyleMusic).getBoolean("small_screen_mode", false)
            }

            return cachedSmallScreenMode
        }

        /**
         * Unlike the other boolean settings here, this one defaults to true when the key has never
         * been written.
         */
        private var cachedLockscreenAlbumArt: Boolean? = null
        fun lockscreenAlbumArt(): Boolean? {
            if (cachedLockscreenAlbumArt == null) {
                cachedLockscreenAlbumArt = preferences(this@StyleMusic).getBoolean("lockscreen_album_art", true)
            }

            return cachedLockscreenAlbumArt
        }

        private var cachedLockscreenAlbumArtBlur: Boolean? = null
        fun lockscreenAlbumArtBlur(): Boolean? {
            if (cachedLockscreenAlbumArtBlur == null) {
                cachedLockscreenAlbumArtBlur = preferences(this@StyleMusic).getBoolean("lockscreen_album_art_blur", false)
            }

            return cachedLockscreenAlbumArtBlur
        }

        private var cachedLastfmImageSize: Int? = null
        fun lastfmImageSize(): Int? {
            if (cachedLastfmImageSize == null) {
                cachedLastfmImageSize = preferences(this@StyleMusic).getString("lastfm_image_size", "4").toInt()
            }
            return cachedLastfmImageSize
        }

        private var cachedArtistMetadata: Boolean? = null
        fun artistMetadata(): Boolean? {
            if (cachedArtistMetadata == null)
                cachedArtistMetadata = preferences(this@StyleMusic).getBoolean("artist_metadata", false)
            return cachedArtistMetadata
        }

        private var cachedAllowedNetworkType: Int? = null
        fun allowedNetworkType(): Int? {
            if (cachedAllowedNetworkType == null)
                cachedAllowedNetworkType = preferences(this@StyleMusic).getString("allowed_network_type", "0").toInt()
            return cachedAllowedNetworkType
        }

        /**
         * Every getter passes the application here, so all reads go to the same default preference
         * file.
         */
        fun preferences(context: Context): SharedPreferences {
            return PreferenceManager.getDefaultSharedPreferences(context)
        }

        init {
            // Runs after the cache fields above are initialized to null. The preferences framework
            // holds listeners weakly, so the registration lasts only while the app keeps this
            // instance in prefManagement.
            preferences(this@StyleMusic).registerOnSharedPreferenceChangeListener(this)
        }

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            // Only the cache for the changed key is cleared, and the value is reread on the next
            // getter call rather than here. Keys not listed, or a null key, leave every cache
            // untouched.
            when (key) {
                "allowed_network_type" -> cachedAllowedNetworkType = null
                "lastfm_image_size" -> cachedLastfmImageSize = null
                "lockscreen_album_art_blur" -> cachedLockscreenAlbumArtBlur = null
                "artist_metadata" -> cachedArtistMetadata = null
                "lockscreen_album_art" -> cachedLockscreenAlbumArt = null
                "small_screen_mode" -> cachedSmallScreenMode = null
                "general_theme" -> cachedGeneralTheme = null
                "genres" -> cachedGenres = null
                "amoled" -> cachedAmoled = null
                "embedded_artwork" -> cachedEmbeddedArtwork = null
                "start_page" -> cachedStartPage = null
            }
        }
    }
}
