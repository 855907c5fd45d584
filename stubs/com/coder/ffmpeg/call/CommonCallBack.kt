// Stand-in for com.coder.ffmpeg, an Android-only native FFmpeg library that is not served.
package com.coder.ffmpeg.call

interface CommonCallBack {
    fun onStart()
    fun onProgress(progress: Int, pts: Long)
    fun onCancel()
    fun onComplete()
    fun onError(errorCode: Int, errorMsg: String?)
}
