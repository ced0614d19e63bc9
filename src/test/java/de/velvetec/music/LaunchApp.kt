package de.velvetec.music

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import de.velvetec.music.ui.activity.MainActivity
import mediastore.MediaStoreProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import radiodirectory.RadioDirectoryServer
import java.io.File
import java.io.FileOutputStream

/**
 * The start command: the app under Robolectric, its MediaStore filled from the songs file given as the
 * argument and the radio directory stand-in running; MainActivity is built through StyleMusic, the
 * visible view tree printed and a screenshot written. Run with
 * `mvn -B test-compile exec:java -Dexec.args="songs.txt screenshot.png"`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {

    @Test
    fun launch() {
        // Port 0 lets the system choose a free port; the returned base address is passed on as
        // system properties.
        val radio = RadioDirectoryServer.start(0)
        System.setProperty("darfm.api", radio)
        System.setProperty("darfm.stream", "$radio/stream")
        // Registered under the "media" authority before any song is inserted.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val app = RuntimeEnvironment.getApplication() as StyleMusic
        // Each remaining line is title|artist|album|track. Fewer than four fields or a non-numeric
        // track throws and stops the launch.
        File(songsFile).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
            val (title, artist, album, track) = line.split("|").map { it.trim() }
            app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("title", title); put("artist", artist); put("album", album); put("track", track.toInt())
                // Every song lasts three minutes, at a path built from artist, album and title.
                put("duration", 180000L); put("_data", "/music/$artist/$album/$title.mp3")
            })
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the main-thread work the activity's start posted, so the tree printed below is
        // complete.
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.javaClass.name} in ${app.javaClass.name}")
        val windows = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }
                .sortedBy { it !== activity.window.decorView }
        windows.forEach { dump(it, 0) }

        val root = activity.window.decorView
        // The picture has the activity window's size: at w360dp-h640dp-xhdpi, 720x1280.
        val screenshot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screenshot)
        windows.forEach { window ->
            // a dialog's window sits in the middle of the screen
            canvas.save()
            // A 600x400 dialog on a 720x1280 window is moved by 60 and 440.
            canvas.translate((root.width - window.width) / 2f, (root.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        // PNG is lossless, so the quality value is ignored.
        FileOutputStream(screenshotFile).use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${root.width}x${root.height} -> $screenshotFile")
    }

    private fun dump(view: View, depth: Int) {
        // A view that is not VISIBLE is left out together with all its children.
        if (view.visibility != View.VISIBLE) return
        // Only ids with a package byte are resource ids; generated ids have none and no entry name
        // to look up.
        val id = if (view.id != View.NO_ID && view.id ushr 24 != 0) " #" + view.resources.getResourceEntryName(view.id) else ""
        val text = if (view is TextView && view.text.isNotEmpty()) " \"${view.text}\"" else ""
        println("  ".repeat(depth) + view.javaClass.simpleName + id + text + " [${view.width}x${view.height}]")
        if (view is ViewGroup) (0 until view.childCount).forEach { dump(view.getChildAt(it), depth + 1) }
    }

    companion object {
        // Robolectric runs the test in a class loader of its own, where this class starts anew: the two
        // paths cross over as system properties.
        private val songsFile get() = System.getProperty("launch.songs", "src/test/resources/launch/songs.txt")
        private val screenshotFile get() = System.getProperty("launch.screenshot", "target/launch.png")

        @JvmStatic
        fun main(args: Array<String>) {
            // Stored as absolute paths, so the test run resolves them the same way whatever its
            // working directory.
            args.getOrNull(0)?.let { System.setProperty("launch.songs", File(it).absolutePath) }
            args.getOrNull(1)?.let { System.setProperty("launch.screenshot", File(it).absolutePath) }
            // Runs under the class's own @RunWith, so Robolectric builds the app.
            val result = JUnitCore.runClasses(LaunchApp::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            println("LaunchApp: " + if (result.wasSuccessful()) "OK" else "FAILED")
            // Robolectric leaves its main thread running: exit, or exec:java waits for it.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
