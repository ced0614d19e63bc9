/*
 * Provides stateless helpers for artwork and media locations: it turns drawables into bitmaps,
 * decides whether a Uri carries a usable path, checks connectivity, locates the app folder on
 * external storage and resolves a Uri to a file path. getPathFromUri branches on the kind of Uri.
 * Content-backed Uris go through queryDataColumn, which reads the media DATA column from the first
 * matching row. Every method takes the Context it needs from the caller.
 */
package de.velvetec.music.util

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.support.v4.content.ContentResolverCompat
import java.io.File

object ArtworkUtils {

    @JvmStatic
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        val bitmap: Bitmap

        // A BitmapDrawable's own bitmap is returned directly, and no new bitmap is drawn.
        if (drawable is BitmapDrawable) {
            bitmap = drawable.bitmap
        } else {
            // A colour or shape without a size of its own (-1) is drawn into a 1x1 bitmap.
            bitmap = Bitmap.createBitmap(Math.max(drawable.intrinsicWidth, 1), Math.max(drawable.intrinsicHeight, 1),
                    Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The bounds must match the canvas before drawing, or the drawable paints into
            // whatever bounds it last held.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
        }

        return bitmap
    }

    @JvmStatic
    fun isEmptyUri(uri: Uri): Boolean {
        // A path such as "/art/null", the bare root "/", or an empty or whitespace-only path all
        // count as empty, as does Uri.EMPTY itself.
        return uri == Uri.EMPTY || uri.path.endsWith("null") || uri.path == "/" || uri.path.isEmpty() || uri.path.isBlank()
    }

    @JvmStatic
    fun isValidUri(uri: Uri): Boolean {
        return !isEmptyUri(uri)
    }

    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // Gives false both when there is no active network and when the active one is not yet
        // connected.
        return networkInfo != null && networkInfo.isConnected
    }

    @JvmStatic
    fun getAppStorageDir(context: Context): File {
        // The folder is the external storage root joined with the app label; a label "Player"
        // gives root + "/Player". The directory is not created here.
        return File(Environment.getExternalStorageDirectory().path + File.separator + context.getString(context.applicationInfo.labelRes))
    }

    /**
     * Returns the DATA value of the first row, or null when the cursor is null or empty. The
     * finally block closes the cursor even on an early return or an exception.
     */
    private fun queryDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        var cursor: Cursor? = null
        val projection = arrayOf(MediaStore.MediaColumns.DATA)
        try {
            cursor = ContentResolverCompat.query(context.contentResolver, uri, projection, selection, selectionArgs, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                return cursor.getString(columnIndex)
            }
        } finally {
            cursor?.close()
        }
        return null
    }

    @JvmStatic
    fun getPathFromUri(uri: Uri, context: Context): String? {
        var filePath: String? = null
        // Document Uris are resolved by provider. An external storage id "primary:Music/a.mp3"
        // maps to root + "/Music/a.mp3". A media id "audio:42" queries the audio collection for
        // _id 42. Any other Uri falls through to the scheme checks below, and an unmatched scheme
        // returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                val documentId: String = DocumentsContract.getDocumentId(uri).toString()
                val split = documentId.split(":")
                // Only the primary volume is resolved; ids for other volumes leave filePath null.
                if ("primary".equals(split[0], ignoreCase = true)) {
                    filePath = Environment.getExternalStorageDirectory().path + File.separator + split[1]
                }
            } else if (isMediaDocument(uri)) {
                val documentId: String = DocumentsContract.getDocumentId(uri).toString()
                val split = documentId.split(":")
                var contentUri: Uri? = null

                // The prefix before ':' picks which MediaStore collection holds the row.
                when {
                    "audio" == split[0] -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    "image" == split[0] -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" == split[0] -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }

                val selectionArgs = arrayOf(split[1])
                // The number after ':' is bound to "_id=?", so the query selects that single row.
                filePath = queryDataColumn(context, contentUri!!, "_id=?", selectionArgs)
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            filePath = queryDataColumn(context, uri, null, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            filePath = uri.path
        } else if (uri.scheme?.startsWith("http") == true) {
            filePath = uri.toString()
        }
        return filePath
    }

    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }


}
