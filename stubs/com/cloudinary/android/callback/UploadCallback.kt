// Stand-in for the Cloudinary Android client, which cannot be used here: see MediaManager.kt.
package com.cloudinary.android.callback

interface UploadCallback {
    fun onStart(requestId: String)
    fun onProgress(requestId: String, bytes: Long, totalBytes: Long)
    fun onSuccess(requestId: String, resultData: Map<*, *>)
    fun onError(requestId: String, error: ErrorInfo)
    fun onReschedule(requestId: String, error: ErrorInfo)
}
