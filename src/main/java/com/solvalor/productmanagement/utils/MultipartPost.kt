/*
 * Builds a multipart/form-data request body in memory and sends it in one POST. addFormField and
 * addFilePart append parts to one shared byte buffer, in the order they are called. Every part is
 * delimited by the same boundary. finish then opens the connection, writes the whole buffer
 * followed by the closing delimiter, and reads the reply as text. Nothing touches the network
 * until finish runs.
 */
package com.solvalor.productmanagement.utils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/**
 * A multipart/form-data POST: fields and files are collected first, and finish() sends them.
 */
class MultipartPost(private val url: String) {

    /**
     * Fixed once per instance; both the part delimiters and the Content-Type header sent in finish
     * must carry this same value.
     */
    private val boundary = "----Solvalor" + System.currentTimeMillis()
    private val body = ByteArrayOutputStream()

    /**
     * Each part is a delimiter line, a Content-Disposition line, an optional Content-Type line, a
     * blank line, the raw bytes, and a CRLF before the next delimiter.
     */
    private fun writePart(disposition: String, type: String?, content: ByteArray) {
        var head = "--$boundary\r\nContent-Disposition: form-data; $disposition\r\n"
        if (type != null) head += "Content-Type: $type\r\n"
        body.write((head + "\r\n").toByteArray())
        body.write(content)
        body.write("\r\n".toByteArray())
    }

    fun addFormField(name: String, value: String) {
        writePart("name=\"$name\"", null, value.toByteArray())
    }

    /**
     * The file is read whole before anything is written, so a file that can't be read throws
     * (FileNotFoundException or IOException) and leaves the form as it was.
     */
    @Throws(IOException::class)
    fun addFilePart(fieldName: String, file: File) {
        val content = file.readBytes()
        // A name whose extension maps to no known type, such as one with no extension at all,
        // falls back to the generic octet-stream type.
        val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        writePart("name=\"$fieldName\"; filename=\"${file.name}\"", type, content)
    }

    /**
     * Sends the form and returns the response body, or null when the request fails.
     */
    fun finish(): String? {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use {
                it.write(body.toByteArray())
                // The closing delimiter is the boundary with two trailing dashes; it comes after
                // all parts and marks the end of the form.
                it.write("--$boundary--\r\n".toByteArray())
            }
            // disconnect runs even when reading the reply throws. For example, an error status
            // makes inputStream raise an IOException, which the outer catch turns into a null
            // result.
            try {
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
