/*
 * Plays one audio file passed in by intent, lets the user preview a volume multiplier on playback,
 * and saves a new copy with that multiplier applied through FFmpeg. initView reads the MediaModel
 * and then prepares the MediaPlayer. Play/pause, the position seek bar and the lifecycle callbacks
 * all read and write savedPosition to know where playback resumes. A main-looper handler polls the
 * player every 50 ms while it plays to move the seek bar. Saving runs FFmpeg on a background
 * coroutine, and its callback switches to the UI thread to report the result and register or
 * delete the output file.
 */
package tai.mengzhu.circle.activty

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.SeekBar
import android.widget.Toast
import com.coder.ffmpeg.call.CommonCallBack
import com.coder.ffmpeg.jni.FFmpegCommand
import com.coder.ffmpeg.utils.FFmpegUtils
import com.listen.one.qx.R
import com.quexin.pickmedialib.MediaUtils
import com.quexin.pickmedialib.model.MediaModel
import com.quexin.pickmedialib.utils.MediaStoreUtils
import kotlinx.android.synthetic.main.activity_volume.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity
import tai.mengzhu.circle.App
import tai.mengzhu.circle.util.TimeFormatter
import tai.mengzhu.circle.util.ToastUtil
import tai.mengzhu.circle.ad.AdActivity

class VolumeActivity : AdActivity() {

    private lateinit var mediaModel: MediaModel
    /**
     * Playback position in milliseconds. Pause, ticks, seek-bar release, completion and onPause
     * write it; pressing play and onResume seek to it.
     */
    private var savedPosition = 0
    private val player = MediaPlayer()
    private var maxVolume = 50
    private var audioManager: AudioManager? = null
    /**
     * True while the user's finger is on the position bar, so progress ticks do not pull the thumb
     * away mid-drag.
     */
    private var seeking: Boolean = false
    private val progressHandler = ProgressHandler()

    init {
        // evaluated only for its side effects; the result is not kept
        MediaUtils.createFileName()
    }

    /**
     * Multiplier shared by the live preview (player.setVolume) and the saved file
     * (FFmpegUtils.changeVolume); 1 means unchanged.
     */
    private var volumeRatio = 1f

    init {
        // evaluated only for its side effects; the result is not kept
        App.getContext().audioPath
    }

    override fun getLayoutId() = R.layout.activity_volume

    override fun initView() {
        topBar.apply {
            setTitle("音量调整")
            addLeftImageButton(R.mipmap.icon_back_white, R.id.qmui_topbar_item_left_back).setOnClickListener {
                finish()
            }
            addRightTextButton("保存", R.id.topbar_right_btn).setOnClickListener {
                changeVolume()
            }
        }
        // Without the extra the activity toasts, finishes and returns, so setupPlayer never
        // touches the uninitialized lateinit mediaModel.
        mediaModel = intent.getParcelableExtra("mediaModel") ?: run {
            Toast.makeText(this, "音频文件有误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        setupPlayer()
        loadAd(view_ad, view_splash)
    }

    @SuppressLint("SetTextI18n")
    private fun setupPlayer() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        maxVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)!!
        player.setDataSource(mediaModel.path)
        player.isLooping = false
        // prepare() is synchronous and blocks until the file is ready to play.
        player.prepare()
        player.setOnPreparedListener {
            tv_end_time.text = TimeFormatter.formatTime(player.duration)
            seek_bar_audio.max = player.duration
        }
        // Resets to the start so the next press of play begins from zero.
        player.setOnCompletionListener {
            btn_play.setImageResource(R.mipmap.ic_play)
            savedPosition = 0
            seek_bar_audio.progress = savedPosition
            player.seekTo(savedPosition)
        }

        // Pausing stores the current position. Starting seeks to the stored position and restarts
        // the tick loop, which stops on its own once playback stops.
        btn_play.setOnClickListener {
            if (player.isPlaying) {
                savedPosition = player.currentPosition
                btn_play.setImageResource(R.mipmap.ic_play)
                player.pause()
            } else {
                player.seekTo(savedPosition)
                btn_play.setImageResource(R.mipmap.ic_pause)
                player.start()
                progressHandler.sendTick()
            }
        }
        sb_volume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Turns the 0..10 bar step into volumeRatio. For example, step 6 gives 2f and the
                // label reads "2.0x".
                setVolumeFromProgress(progress)
                player.setVolume(volumeRatio, volumeRatio)
                tv_volume_level.text = volumeRatio.toString() + "x"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })
        seek_bar_audio.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tv_start_time.text = TimeFormatter.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seeking = true
            }

            // The dragged position is applied only on release, not on every progress change.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seeking = false
                savedPosition = seek_bar_audio.progress
                player.seekTo(savedPosition)
            }

        })
    }

    override fun onPause() {
        // Stores the position before pausing so onResume can seek back to it. The icon is set to
        // play even when nothing was playing.
        savedPosition = player.currentPosition
        btn_play.setImageResource(R.mipmap.ic_play)
        if (player.isPlaying) {
            player.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player.seekTo(savedPosition)
    }

    override fun onDestroy() {
        // Pending ticks are removed before release, so handleMessage cannot query a released
        // player.
        progressHandler.removeCallbacksAndMessages(null)
        player.release()
        super.onDestroy()
    }

    fun changeVolume() {
        // The file goes to the app audio folder as audio_volume_ plus a generated name, and keeps
        // the source file's extension.
        val outputPath = "${App.getContext().audioPath}/audio_volume_${MediaUtils.createFileName()}${MediaUtils.getExtension(mediaModel.name)}"
        // GlobalScope keeps FFmpeg off the main thread. The job is not tied to this activity's
        // lifecycle.
        GlobalScope.launch {
            FFmpegCommand.runCmd(FFmpegUtils.changeVolume(mediaModel.path, volumeRatio, outputPath), createFfmpegCallback("音频音量修改", outputPath))
        }
    }

    /**
     * Every UI step in these callbacks is wrapped in runOnUiThread because the command runs on a
     * background coroutine.
     */
    private fun createFfmpegCallback(title: String, outputPath: String) = object : CommonCallBack {
        override fun onCancel() {
            runOnUiThread {
                hideLoading()
                ToastUtil.show("用户取消")
                MediaUtils.deleteFile(outputPath)
            }
        }

        override fun onProgress(progress: Int, pts: Long) {

        }

        override fun onStart() {
            runOnUiThread {
                showLoading("修改中")
            }
        }

        override fun onComplete() {
            runOnUiThread {
                hideLoading()
                ToastUtil.show("音量放大完成")
                MediaStoreUtils.addAudio(activity, outputPath)
            }
        }

        // The message is logged before the UI hop, and the partial output is then removed through
        // MediaStoreUtils.
        override fun onError(errorCode: Int, errorMsg: String?) {
            if (errorMsg != null) {
                Log.d("FFmpegCmd", errorMsg)
            }
            runOnUiThread {
                hideLoading()
                MediaStoreUtils.deleteAudio(activity, outputPath)
                ToastUtil.show("修改失败")
            }
        }
    }

    fun setVolumeFromProgress(progress: Int) {
        // Steps outside 0..10 match no branch and leave volumeRatio unchanged.
        when (progress) {
            0 -> volumeRatio = 0.1f
            1 -> volumeRatio = 0.2f
            2 -> volumeRatio = 0.5f
            3 -> volumeRatio = 0.75f
            4 -> volumeRatio = 1.0f
            5 -> volumeRatio = 1.5f
            6 -> volumeRatio = 2f
            7 -> volumeRatio = 2.5f
            8 -> volumeRatio = 3f
            9 -> volumeRatio = 3.5f
            10 -> volumeRatio = 4f
        }

    }

    /**
     * Each message records the position and, while the player is playing, reposts tickRunnable
     * after 50 ms. Once playback pauses or completes, the loop ends until sendTick is called
     * again.
     */
    inner class ProgressHandler : Handler(Looper.getMainLooper()) {
        private val tickRunnable = Runnable {
            sendTick()
        }

        fun sendTick() {
            sendEmptyMessage(0)
        }

        override fun handleMessage(msg: Message) {
            if (player.isPlaying) {
                savedPosition = player.currentPosition
                if (!seeking) {
                    seek_bar_audio.progress = savedPosition
                }
                postDelayed(tickRunnable, 50)
            }
        }
    }

    companion object {
        @JvmStatic
        fun launch(context: Context?, model: MediaModel) {
            // A null context does nothing. The key must match the "mediaModel" extra read in
            // initView.
            context?.startActivity<VolumeActivity>("mediaModel" to model)
        }
    }
}
