// Stand-in for the Cloudinary Android client, which cannot be used here: see MediaManager.kt.
package com.cloudinary.android.callback

class ErrorInfo(val description: String)
