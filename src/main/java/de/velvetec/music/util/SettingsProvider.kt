package de.velvetec.music.util

import android.app.Application
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelStore
import android.arch.lifecycle.r
import android.content.Context
import de.velvetec.music.StyleMusic
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

object SettingsProvider {

    @JvmStatic
    fun getApp(context: Context): StyleMusic {
        return context.applicationContext as StyleMusic
    }

    // Initializes the library's default factory through reflection and builds a provider with it
    @JvmStatic
    fun createProvider(receiver: StyleMusic, store: ViewModelStore): ViewModelProvider {
        val field = r::class.java.getDeclaredField("a")
        val apply = r::class.java.getDeclaredMethod("a", Application::class.java)
        with(field) { if (!isAccessible) isAccessible = true }
        with(apply) { if (!isAccessible) isAccessible = true }
        apply.invoke(null, receiver)
        val factory = field.get(null) as ViewModelProvider.Factory
        return ViewModelProvider(store, factory)
    }

    // Creates a .nomedia file in the app storage directory on a background thread
    @JvmStatic
    fun createNoMediaThread(receiver: StyleMusic): Thread {
        class NoMediaTask : () -> Unit {
            override fun invoke() {
                createNoMediaFile()
            }

            fun createNoMediaFile() {
                val file = File(ArtworkUtils.getAppStorageDir(receiver).path + File.separator + ".nomedia")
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

        return thread(block = NoMediaTask())
    }

}
