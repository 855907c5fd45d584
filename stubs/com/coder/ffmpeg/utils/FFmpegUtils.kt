// Stand-in for com.coder.ffmpeg, an Android-only native FFmpeg library that is not served.
package com.coder.ffmpeg.utils

object FFmpegUtils {
    fun changeVolume(srcFile: String, ratio: Float, targetFile: String) =
        arrayOf("ffmpeg", "-v", "error", "-y", "-i", srcFile, "-af", "volume=$ratio", targetFile)
}
