// Stand-in for the Cloudinary Android client, which cannot be used here: see MediaManager.kt.
package com.cloudinary.android

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import com.cloudinary.android.callback.ErrorInfo
import com.cloudinary.android.callback.UploadCallback
import java.io.File
import java.util.UUID

class UploadRequest internal constructor(private val context: Context, private val uri: Uri?) {
    private var callback: UploadCallback? = null

    // The preset only names server-side settings, which a local copy has none of.
    fun unsigned(preset: String) = this

    fun callback(callback: UploadCallback) = apply { this.callback = callback }

    /** Copies the Uri's bytes to files/uploads/<id>.<ext>, then reports on the main thread. */
    fun dispatch(): String {
        val id = UUID.randomUUID().toString()
        val result = runCatching {
            val from = uri ?: error("no image was given")
            val resolver = context.contentResolver
            val ext = resolver.getType(from)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
                ?: from.lastPathSegment?.substringAfterLast('.', "")?.ifEmpty { null } ?: "bin"
            val file = File(context.filesDir, "uploads/$id.$ext").apply { parentFile!!.mkdirs() }
            val input = resolver.openInputStream(from) ?: error("cannot read $from")
            runCatching { input.use { src -> file.outputStream().use { src.copyTo(it) } } }
                .onFailure { file.delete() }.getOrThrow()
            file
        }
        Handler(Looper.getMainLooper()).post {
            val cb = callback ?: return@post
            cb.onStart(id)
            result.onSuccess { file ->
                cb.onProgress(id, file.length(), file.length())
                cb.onSuccess(id, mapOf("secure_url" to Uri.fromFile(file).toString()))
            }.onFailure { e ->
                cb.onError(id, ErrorInfo(e.message ?: e.toString()))
            }
        }
        return id
    }
}
