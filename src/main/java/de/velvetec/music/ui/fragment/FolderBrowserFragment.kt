/*
 * Sets up a folder browser over the public music directory that lists only files with the given
 * audio extensions, and connects its callbacks to the app's library and playback. Tapping a file
 * icon reads the file's embedded cover art off the main thread and shows it with Glide. The more
 * button and directory selection both look up the path's media store id, then wait once for the
 * library's song list, to show the item menu or to start playback. The view setup gives the list a
 * bottom padding.
 */
package de.velvetec.music.ui.fragment

import android.arch.lifecycle.Observer
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import de.velvetec.music.R
import de.velvetec.music.media.Song
import de.velvetec.music.folderbrowser.FolderBrowserFragment as BaseFolderBrowserFragment
import de.velvetec.music.folderbrowser.FolderBrowserSettings
import de.velvetec.music.playback.PlaybackController
import de.velvetec.music.ui.activity.AudioActivity
import de.velvetec.music.ui.activity.MainActivity
import de.velvetec.music.util.SettingsProvider
import de.velvetec.music.util.ToolbarSetup
import de.velvetec.music.util.awaitWithContext
import de.velvetec.music.util.DimensionUtilsKt.dpToPx
import de.velvetec.music.util.launchOnMain
import de.velvetec.music.util2.AppUtils
import de.velvetec.music.util2.ItemMenuHelper
import java.io.File

class FolderBrowserFragment : BaseFolderBrowserFragment() {
    override fun createConfiguration(): FolderBrowserSettings {
        return FolderBrowserSettings.Builder()
                .withTitleRes(R.string.folders)
                .withMode(R.string.empty_folder)
                .withStartDirectoryPath("/")
                .withSelectDirectories(true)
                .withRootDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC))
                .withExtensions(
                        "mp3",
                        "ogg",
                        "m4a",
                        "wav",
                        "flac",
                        "alac",
                        "aac",
                        "3gp",
                        "mp4",
                        "ts",
                        "mkv",
                        "wma"
                )
                .build()
    }

    /**
     * Glide.clear cancels any earlier load on this view first, so a late result for another file
     * cannot replace this image.
     */
    override fun onFileImageClick(imageView: ImageView, file: File): Boolean {
        launchOnMain {
            Glide.clear(imageView)
            val requestManager = Glide.with(activity)

            // Read the embedded cover art off the main thread
            val coverArt: ByteArray? = awaitWithContext {
                // Each tap builds its own retriever. It is released in the finally block, so it is
                // freed whether reading succeeds, returns nothing or throws.
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(file.path)
                    // embeddedPicture is null when the file has no picture, and that null is
                    // passed to the load below.
                    retriever.embeddedPicture
                } catch (e: RuntimeException) {
                    // A file the retriever cannot read shows the file icon too.
                    null
                } finally {
                    retriever.release()
                }
            }
            // With a null byte array no picture arrives, so the file-icon placeholder is what
            // remains in the view.
            requestManager.load(coverArt)
                    .asBitmap()
                    .placeholder(R.drawable.mfb_ic_file_24dp)
                    .into(imageView)
        }

        return false
    }

    override fun onFileMoreClick(file: File, anchor: View): Boolean {
        launchOnMain {
            // The media store lookup runs off the main thread. The resulting id is then compared
            // with each song's id.
            val musicId = awaitWithContext {
                AppUtils.getMediaIdByPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, activity, file.path)
            }

            // Wait for the track list once, then show the menu for the matching track
            val trackLoader = SettingsProvider.getApp(activity).libraryModel.songs
            // The observer is tied to the activity's lifecycle, so LiveData drops it when the
            // activity is destroyed, even if no list ever arrived.
            trackLoader.observe(activity as AudioActivity, object : Observer<List<Song>?> {
                override fun onChanged(value: List<Song>?) {
                    value?.let {
                        // The observer removes itself on the first non-null list, so one click
                        // shows the menu at most once. A null emission is ignored and the observer
                        // keeps waiting. If no song has a matching id, nothing is shown.
                        trackLoader.removeObserver(this)

                        val track = value.find { it.id == musicId }
                        track?.let {
                            ItemMenuHelper.show(anchor, it, activity as AudioActivity, true)
                        }
                    }
                }
            })
        }

        // Returns true here, while onFileImageClick returns false.
        return true
    }

    override fun onDirectorySelected(file: File) {
        launchOnMain {
            val musicId = awaitWithContext {
                AppUtils.getMediaIdByPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, activity, file.path)
            }

            // Wait for the track list once, then play the matching track
            val trackLoader = SettingsProvider.getApp(activity).libraryModel.songs
            // Same single-shot wait as the more button, but a matching song is handed to
            // PlaybackController.play instead of the menu.
            trackLoader.observe(activity as AudioActivity, object : Observer<List<Song>?> {
                override fun onChanged(value: List<Song>?) {
                    value?.let {
                        trackLoader.removeObserver(this)

                        val track = value.find { it.id == musicId }
                        track?.let {
                            PlaybackController.play(it)
                        }
                    }
                }
            })
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ToolbarSetup.setupToolbar(toolbar, activity as MainActivity, R.string.folders)
        with(recyclerView) {
            // With clipToPadding off, rows scroll through the 56 dp bottom padding instead of
            // being cut at its edge, and the last row can still scroll above it.
            clipToPadding = false
            setPadding(0, 0, 0, dpToPx(this, 56))
        }
    }

    /**
     * Back handling: goes up one directory and returns true (finish) only when there is no parent left.
     */
    fun shouldFinish(): Boolean = !navigateUp()
}
