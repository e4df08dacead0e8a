/*
 * Turns a picked or captured image uri into a path that java.io.File can open. A file: uri already
 * names such a path, but a content: uri only gives a stream, so its bytes are copied into the
 * cache directory first.
 */
package com.solvalor.productmanagement.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

object FileUtils {

    /**
     * The file-system path of a picked or captured image: a file: uri gives its own path, and a
     * content: uri is copied into the app's cache, whose copy's path is returned.
     */
    @Throws(IOException::class)
    fun getPathFromUri(context: Context, uri: Uri?): String {
        if (uri == null) throw IOException("No image uri")
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path ?: throw IOException("No path in $uri")
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
        // The name ends in the current millisecond count, so each call writes a new cache file
        // instead of replacing an earlier copy.
        val file = File(context.cacheDir, "bill_" + System.currentTimeMillis() + ".jpg")
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file.path
    }
}
