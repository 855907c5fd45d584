/*
 * Robolectric tests for the volume screen. Each test launches it through VolumeActivity.launch
 * with a shadow media player registered as 65 s long. The tests drive it by clicks, slider changes
 * and main-looper idling. They then check labels, player state, toasts and the files left in the
 * app's audio folder. Saving runs the ffmpeg program, so save() polls for the expected toast while
 * draining the looper, and sine() needs ffmpeg on the PATH.
 */
package tai.mengzhu.circle.activty

import android.app.ProgressDialog
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.listen.one.qx.R
import com.quexin.pickmedialib.model.MediaModel
import kotlinx.android.synthetic.main.activity_volume.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import tai.mengzhu.circle.App
import java.io.File
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class VolumeActivityTest {
    /**
     * Set by the create listener in open() when the activity builds its player.
     */
    private lateinit var player: MediaPlayer

    /** Opens the screen as a caller does, on [file] registered as 65 s long. */
    private fun open(file: File = sine()) = run {
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        // MediaInfo(65000, 0) is a 65 s duration with no preparation delay, and it must be
        // registered before the activity sets this data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(65000, 0))
        VolumeActivity.launch(App.getContext(), MediaModel(file.path, file.name))
        // launch only records the intent, so nextStartedActivity hands its real extras to the
        // built activity; setup runs create, start and resume.
        Robolectric.buildActivity(VolumeActivity::class.java, shadowOf(App.getContext()).nextStartedActivity).setup().also { idle() }
    }

    private fun sine() = File.createTempFile("source", ".wav").apply {
        // Makes a 1 s sine tone as WAV through ffmpeg's lavfi input.
        ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=d=1", path).start().waitFor()
    }

    /**
     * Drops the first 100 bytes to pass the header and reads little-endian signed 16-bit samples:
     * bytes 0x10 and 0xFF give -256 or 16 = -240, then abs gives 240.
     */
    private fun peak(file: File) = file.readBytes().drop(100).chunked(2).maxOf { abs(it[1].toInt() shl 8 or (it[0].toInt() and 255)) }

    /**
     * Advances the main looper clock by ms and runs what falls due, which moves the shadow
     * player's playback; 0 runs only tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun VolumeActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    /**
     * The resource id the play button's current drawable was loaded from.
     */
    private fun VolumeActivity.icon() = shadowOf(btn_play.drawable).createdFromResId

    private fun VolumeActivity.save(toast: String) {
        click(R.id.topbar_right_btn)
        // Up to 200 tries 50 ms apart, about 10 s, before failing with the expected text.
        repeat(200) { if (ShadowToast.getTextOfLatestToast() == toast) return; Thread.sleep(50); idle() }
        fail(toast)
    }

    @Test
    fun opens() = with(open().get()) {
        // The title is the top bar's first child.
        assertEquals("音量调整", (topBar.getChildAt(0) as TextView).text)
        assertEquals("保存", findViewById<TextView>(R.id.topbar_right_btn)!!.text)
        // 65000 ms formats as 01:05.
        assertEquals("01:05", tv_end_time.text)
        assertEquals(65000, seek_bar_audio.max)
        assertEquals("1.0x", tv_volume_level.text)
        assertEquals("AD", (view_ad.getChildAt(0) as TextView).text)
        // A null context starts nothing.
        VolumeActivity.launch(null, MediaModel("", ""))
        assertNull(shadowOf(App.getContext()).nextStartedActivity)
    }

    @Test
    fun withoutModelFinishes() = with(Robolectric.buildActivity(VolumeActivity::class.java).create().get()) {
        assertEquals("音频文件有误！", ShadowToast.getTextOfLatestToast())
        assertTrue(isFinishing)
    }

    @Test
    fun backFinishes() = with(open().get()) {
        click(R.id.qmui_topbar_item_left_back)
        assertTrue(isFinishing)
    }

    @Test
    fun playPausesAndEnds() = with(open().get()) {
        btn_play.performClick()
        // Two seconds of looper time should move the progress bar to 2000.
        idle(2000)
        assertTrue(player.isPlaying)
        assertEquals(R.mipmap.ic_pause, icon())
        assertEquals(2000, seek_bar_audio.progress)
        assertEquals("00:02", tv_start_time.text)
        btn_play.performClick()
        assertFalse(player.isPlaying)
        assertEquals(R.mipmap.ic_play, icon())
        btn_play.performClick()
        // 70 s passes the 65 s end, so completion rewinds to 0 and restores the play icon.
        idle(70000)
        assertEquals(R.mipmap.ic_play, icon())
        assertEquals(0, seek_bar_audio.progress)
        assertEquals(0, player.currentPosition)
    }

    @Test
    fun seeksOnRelease() = with(open().get()) {
        val drag = shadowOf(seek_bar_audio).onSeekBarChangeListener
        drag.onStartTrackingTouch(seek_bar_audio)
        // While the thumb is held, only the label follows; the player seeks on release.
        seek_bar_audio.progress = 30000
        assertEquals("00:30", tv_start_time.text)
        assertEquals(0, player.currentPosition)
        drag.onStopTrackingTouch(seek_bar_audio)
        idle()
        assertEquals(30000, player.currentPosition)
    }

    @Test
    fun gainSliderSetsVolume() = with(open().get()) {
        // Slider step 6 maps to 2.0x and sets the player's volume to 2.
        sb_volume.progress = 6
        assertEquals("2.0x", tv_volume_level.text)
        assertEquals(2f, shadowOf(player).leftVolume)
    }

    @Test
    fun savesLouderCopy() {
        val source = sine()
        with(open(source).get()) {
            sb_volume.progress = 6
            save("音量放大完成")
        }
        val copy = File(App.getContext().audioPath).listFiles()!!.single()
        assertTrue(copy.name, copy.name.matches(Regex("audio_volume_.+\\.wav")))
        // Requires the copy's peak to be close to double, with slack below the 2.0 ratio.
        assertTrue(peak(copy) > peak(source) * 1.8)
        // Exactly the new copy was passed to the media scanner.
        assertEquals(setOf(copy.path), ShadowMediaScannerConnection.getSavedPaths())
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals("修改中", shadowOf(dialog).message)
        // The loading dialog showed the saving message and was dismissed afterwards.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun failedSaveLeavesNoCopy() {
        // A text file named .mp3 makes ffmpeg fail.
        open(File.createTempFile("broken", ".mp3").apply { writeText("no audio") }).get().save("修改失败")
        assertEquals(0, File(App.getContext().audioPath).list()!!.size)
        // The failed output was removed and its path scanned so that its record drops.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().single().contains("audio_volume_"))
    }

    @Test
    fun pauseKeepsPosition() {
        val controller = open()
        with(controller.get()) {
            btn_play.performClick()
            idle(3000)
            controller.pause()
            assertFalse(player.isPlaying)
            assertEquals(R.mipmap.ic_play, icon())
            controller.resume()
            idle()
            // Resume leaves playback paused but keeps the 3 s position.
            assertEquals(3000, player.currentPosition)
            controller.pause().stop().destroy()
            // Destroying the activity released the player.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        }
    }

    @Test
    fun appGivesAudioFolder() {
        // The manifest's application class is App, so getContext returns Robolectric's
        // application.
        assertSame(RuntimeEnvironment.getApplication(), App.getContext())
        assertTrue(File(App.getContext().audioPath).isDirectory)
    }
}
