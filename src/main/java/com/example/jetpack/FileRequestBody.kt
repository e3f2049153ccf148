/*
 * Streams a file's bytes into an OkHttp request body under the wildcard media type, reading
 * through a fixed-size buffer rather than loading the file into memory at once.
 */
package com.example.jetpack

import java.io.File

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import okio.BufferedSink

class FileRequestBody(private val file: File) : RequestBody() {
    override fun contentType(): MediaType? = "*/*".toMediaTypeOrNull()
    override fun writeTo(sink: BufferedSink) {
        file.inputStream().use { input ->
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            var len: Int
            // The read returns -1 at end of stream, and only len bytes are written because the
            // last chunk may fill the buffer partly.
            while (input.read(buf).also { len = it } != -1) {
                sink.write(buf, 0, len)
            }
        }
    }
}
