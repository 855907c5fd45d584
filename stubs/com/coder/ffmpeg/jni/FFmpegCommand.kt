// Stand-in for com.coder.ffmpeg, an Android-only native FFmpeg library that is not served: runs the ffmpeg program.
package com.coder.ffmpeg.jni

import com.coder.ffmpeg.call.CommonCallBack

object FFmpegCommand {
    /**
     * Unlike the library, this stub never reports progress or cancellation.
     */
    fun runCmd(cmd: Array<String>, callBack: CommonCallBack) {
        callBack.onStart()
        val process = ProcessBuilder(*cmd).start()
        val error = process.errorStream.bufferedReader().readText()
        val code = process.waitFor()
        if (code == 0) callBack.onComplete() else callBack.onError(code, error)
    }
}
