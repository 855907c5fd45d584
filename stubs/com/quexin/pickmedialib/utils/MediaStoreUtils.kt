// Stand-in for the media picker library com.quexin.pickmedialib, not served: asks Android's media scanner.
package com.quexin.pickmedialib.utils

import android.content.Context
import android.media.MediaScannerConnection
import com.quexin.pickmedialib.MediaUtils

object MediaStoreUtils {
    fun addAudio(context: Context, path: String) = MediaScannerConnection.scanFile(context, arrayOf(path), arrayOf("audio/*"), null)

    /** Deletes the file; the scan of the missing file drops its record. */
    fun deleteAudio(context: Context, path: String) {
        MediaUtils.deleteFile(path)
        addAudio(context, path)
    }
}
