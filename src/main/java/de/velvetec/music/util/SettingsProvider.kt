/*
 * Gathers app-wide helpers. It casts a context's application to StyleMusic, builds a
 * ViewModelProvider from that app and a store, and starts a thread that places a .nomedia file in
 * the storage folder from ArtworkUtils.
 */
package de.velvetec.music.util

import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelStore
import android.content.Context
import de.velvetec.music.StyleMusic
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

object SettingsProvider {

    @JvmStatic
    fun getApp(context: Context): StyleMusic {
        // Throws ClassCastException if the application object is not a StyleMusic.
        return context.applicationContext as StyleMusic
    }

    // Builds a provider with the library's default Android view-model factory
    @JvmStatic
    fun createProvider(app: StyleMusic, store: ViewModelStore): ViewModelProvider {
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))
    }

    // Creates a .nomedia file in the app storage directory on a background thread
    @JvmStatic
    fun createNoMediaThread(app: StyleMusic): Thread {
        // A local class that implements a function type, so an instance can be passed as the
        // thread's block.
        class NoMediaTask : () -> Unit {
            override fun invoke() {
                createNoMediaFile()
            }

            fun createNoMediaFile() {
                val file = File(ArtworkUtils.getAppStorageDir(app).path + File.separator + ".nomedia")
                // The file is created only when it is missing. mkdirs builds the storage folder
                // first, and an IOException is printed while the thread simply ends.
                if (!file.exists()) {
                    file.parentFile.mkdirs()
                    try {
                        file.createNewFile()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // thread() starts the thread at once, so the returned Thread is already running and the
        // caller may join it.
        return thread(block = NoMediaTask())
    }

}
