// Stand-in for the media picker library com.quexin.pickmedialib, not served.
package com.quexin.pickmedialib

import java.io.File
import java.util.UUID

object MediaUtils {
    fun createFileName() = UUID.randomUUID().toString()

    fun getExtension(name: String) = name.lastIndexOf('.').let { if (it < 0) "" else name.substring(it) }

    fun deleteFile(path: String) = File(path).delete()
}
