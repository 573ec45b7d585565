// Stand-in for the Cloudinary Android client, whose upload needs its remote media server and a
// WorkManager runtime that the app never sets up: uploads are kept in the app's files folder.
package com.cloudinary.android

import android.content.Context
import android.net.Uri

class MediaManager private constructor(private val context: Context) {
    fun upload(uri: Uri?) = UploadRequest(context, uri)

    companion object {
        private var instance: MediaManager? = null

        @JvmStatic
        fun init(context: Context, config: Map<*, *>) {
            instance = MediaManager(context.applicationContext)
        }

        @JvmStatic
        fun get() = instance ?: throw IllegalStateException("Must call init() before accessing Cloudinary.")
    }
}
