/*
 * The phone around the app, for the tests and AppStart: the relay stand-in (stubs/), and
 * Robolectric's shadows standing in for the back camera, the H.264 and AAC codecs, the microphone
 * and the speaker. A camera thread films frames into the video encoder while a test runs.
 */
package ru.meldario.babycam

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.util.Range
import android.view.Surface
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import relay.RelayServer

/**
 * One object is shared by every test in the JVM: its lists are reset in setUp rather than
 * recreated, and the relay starts only once.
 */
object Phone {
    const val SERVER = "https://monitor.example"
    /**
     * The relay starts on first use; startOnce ignores a BindException, so a relay already on port
     * 443 is reused.
     */
    val relay: RelayServer by lazy { RelayServer.startOnce() }
    val app get() = RuntimeEnvironment.getApplication()
    /** Frames the camera filmed, and what reached the H.264 decoders, as ISO-8859-1 text. */
    val filmed = CopyOnWriteArrayList<String>()
    val decoded = CopyOnWriteArrayList<String>()
    /**
     * Counted in the decoder's onConfigured; Volatile so that the test thread sees counts made on
     * codec threads.
     */
    @Volatile var videoDecoders = 0
    /** PCM that 16 kHz microphones recorded, and PCM written to speakers, by sample rate. */
    val spoken = ByteArrayOutputStream()
    /**
     * Guarded by synchronized(heard), since speaker writes arrive from audio threads while tests
     * read through heard().
     */
    val heard = HashMap<Int, ByteArrayOutputStream>()
    /** The statuses CameraService broadcast. */
    val statuses = CopyOnWriteArrayList<String>()
    /**
     * Registered in setUp and unregistered in tearDown; each ACTION_STATUS broadcast appends its
     * text in arrival order.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { statuses += intent.getStringExtra(CameraService.EXTRA_STATUS) }
    }
    /**
     * Every controller started is kept so that tearDown can destroy it even when a test fails
     * midway.
     */
    private val services = mutableListOf<ServiceController<CameraService>>()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    /**
     * Volatile: the camera thread polls it and leaves its loop once tearDown clears it.
     */
    @Volatile private var filming = false
    private var camera: Thread? = null
    /**
     * Collects PCM per sample rate, so that a test can check the 16 kHz talkback apart from other
     * playback.
     */
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, format ->
        synchronized(heard) { heard.getOrPut(format.sampleRate, ::ByteArrayOutputStream).write(bytes) }
    }

    fun setUp() {
        // Reading the lazy property starts the relay before any screen or service connects.
        relay
        filmed.clear(); decoded.clear(); videoDecoders = 0; statuses.clear(); spoken.reset(); synchronized(heard) { heard.clear() }
        app.registerReceiver(statusReceiver, IntentFilter(CameraService.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED)
        // Granted up front so that the app's permission checks pass without any dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        // 15 to 30 fps is the only range the camera offers; the 15 fps default of cameraIntent
        // falls inside it.
        shadowOf(back).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        // The H.264 encoder first: codecInfo answers with the first codec listed.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)).setIsEncoder(true)
                .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel52 }))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface)).build()).build())
        // Copies input to output unchanged; the H.264 encoder uses it, so its output is exactly
        // the bytes film() queued, which lets decoded be compared with filmed by equality.
        val copy = ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }
        // 65536-byte buffers easily hold a test frame or the 16-byte CONFIG.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(65536, 65536, copy))
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(65536, 65536, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                // ISO-8859-1 maps each byte to one char, so a decoded buffer equals the filmed
                // string built from the same bytes.
                val bytes = ByteArray(input.remaining()).also { input.get(it) }
                decoded += String(bytes, Charsets.ISO_8859_1); output.put(bytes)
            }
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) { videoDecoders++ }
        }))
        // The AAC encoder copies PCM straight through, so the speaker output can be compared byte
        // for byte with what the microphone recorded.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
            // An AAC encoder's output format carries its AudioSpecificConfig (LC, 44.1 kHz, mono).
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0x12, 0x08)))
            }
        }))
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192, copy))
        // Each AudioRecord the app opens reads from a new microphone source with its own counter.
        ShadowAudioRecord.setSourceProvider(::microphone)
        ShadowAudioTrack.addAudioDataListener(speaker)
        // Set before the thread starts so that film() does not leave its loop at once.
        filming = true
        // Daemon, so a test that never reaches tearDown does not keep the JVM alive.
        camera = thread(isDaemon = true, name = "test-camera") { film() }
    }

    /**
     * The screens close while the cameras still film: on the JDK, unlike on a phone, a disconnect
     * waits for the stream's blocked read to return.
     */
    fun tearDown() {
        // runCatching lets the other screens, and then the services, still close when one of them
        // throws.
        activities.forEach { runCatching { it.pause().stop().destroy() } }; activities.clear()
        services.forEach { runCatching { it.destroy() } }; services.clear()
        filming = false
        // Joining waits out film()'s current round, at most one 66 ms sleep plus 100 feed retries
        // of 2 ms, so no frame is queued into the next test's encoder.
        camera?.join()
        // Runs what the closing screens and services posted before the receiver goes away.
        idle()
        app.unregisterReceiver(statusReceiver)
        ShadowAudioRecord.clearSource()
        ShadowAudioTrack.removeAudioDataListener(speaker)
        // Cleared so that film() in the next test waits for a new encoder instead of feeding this
        // one.
        SurfaceEncoder.current = null
    }

    /** A microphone that records a steady pattern in real time. */
    private fun microphone(record: AudioRecord) = object : ShadowAudioRecord.AudioRecordSource {
        // Kept across reads, so the pattern runs on instead of restarting with each buffer.
        var sample = 0
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            // Paces reads like live audio at two bytes a sample: 3200 bytes at 16 kHz sleep 3200 ×
            // 500 / 16000 = 100 ms. An interrupt returns 0 bytes at once.
            try { Thread.sleep(size * 500L / record.sampleRate) } catch (_: InterruptedException) { return 0 }
            // Counting modulo 251 means a lost or repeated chunk of a power-of-two size shifts the
            // pattern and shows in a byte comparison.
            for (i in offset until offset + size) data[i] = (sample++ % 251).toByte()
            // Only 16 kHz recordings count as spoken, the rate at which the talkback test
            // compares.
            if (record.sampleRate == 16_000) synchronized(spoken) { spoken.write(data, offset, size) }
            return size
        }
    }

    /** 15 frames a second into the running encoder, a key frame every tenth. */
    private fun film() {
        var n = 0
        while (filming) {
            val encoder = SurfaceEncoder.current
            if (encoder != null) {
                // n advances only when a frame was taken, so accepted frames 0, 10, 20 and so on
                // are key frames.
                val key = n % 10 == 0
                // A four-byte start code, a header byte that differs for key frames, then the
                // frame number as text, so that every frame is unique.
                val frame = byteArrayOf(0, 0, 0, 1, if (key) 0x65 else 0x41) + "frame $n".toByteArray()
                // The timestamps are 66,666 µs apart, fifteen a second; frame 3 is at 199,998 µs.
                if (feed(encoder, frame, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0, n * 66_666L)) {
                    filmed += String(frame, Charsets.ISO_8859_1); n++
                }
            }
            // Also sleeps while there is no encoder, so it checks for one about fifteen times a
            // second.
            Thread.sleep(66)
        }
    }

    /**
     * Tries up to 100 times, 2 ms apart, to queue the frame into input buffer 0, and returns false
     * if the codec never takes it.
     */
    private fun feed(encoder: MediaCodec, frame: ByteArray, flags: Int, ptsUs: Long): Boolean {
        repeat(100) {
            try {
                // A null buffer or an IllegalStateException counts as a failed try and is retried
                // after the sleep.
                encoder.getInputBuffer(0)?.let { input ->
                    input.clear(); input.put(frame)
                    encoder.queueInputBuffer(0, 0, frame.size, ptsUs, flags)
                    return true
                }
            } catch (_: IllegalStateException) {}
            Thread.sleep(2)
        }
        return false
    }

    /**
     * Builds the start intent as the screen would, with the camera's token from the relay's
     * settings by default and a fixed 1280x720 size.
     */
    fun cameraIntent(id: String, token: String = relay.cameraTokens.getValue(id), fps: Int = 15, bitrate: Int = 900_000): Intent =
        Intent(app, CameraService::class.java).setAction(CameraService.ACTION_START)
            .putExtra(CameraService.EXTRA_URL, SERVER).putExtra(CameraService.EXTRA_ID, id).putExtra(CameraService.EXTRA_TOKEN, token)
            .putExtra(CameraService.EXTRA_WIDTH, 1280).putExtra(CameraService.EXTRA_HEIGHT, 720)
            .putExtra(CameraService.EXTRA_FPS, fps).putExtra(CameraService.EXTRA_BITRATE, bitrate)

    /** Runs a start the way the system runs it: the service is created, then given the intent. */
    fun startService(intent: Intent): ServiceController<CameraService> =
        Robolectric.buildService(CameraService::class.java, intent).create().startCommand(0, 1).also { services += it }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity's views
     * are attached and clickable.
     */
    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { activities += it }.setup().get()

    /** The system's part when a TextureView's surface is ready. */
    fun surfaceReady(view: TextureView) { view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 640, 360) }

    /**
     * Runs the main-looper tasks that are due at the current clock time; delayed tasks wait until
     * the clock moves.
     */
    fun idle() { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Polls in real time: each round idles the main looper so that posted UI updates land, checks
     * the condition and sleeps 20 ms, and fails with the description once the timeout has passed.
     */
    fun waitUntil(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The live threads with these names. */
    fun threads(vararg names: String) = Thread.getAllStackTraces().keys.filter { it.name in names && it.isAlive }

    /**
     * Depth first with each parent before its children, so views come in layout order; the monitor
     * test relies on this to find the preview first.
     */
    fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * An empty text falls back to the hint, so empty input fields are listed by their labels.
     */
    fun texts(activity: Activity) = views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.ifEmpty { it.hint ?: "" }.toString() }

    /**
     * Edit fields match on their hint and other TextViews on their text; first() throws when none
     * matches.
     */
    fun view(activity: Activity, text: String): TextView =
        views(activity.window.decorView).filterIsInstance<TextView>().first { (if (it is EditText) it.hint else it.text)?.toString() == text }

    /**
     * Saves the token in SecureStore under monitor_token, then opens the full screen straight to
     * one camera, without going through the monitor settings form.
     */
    fun fullscreen(id: String, token: String = relay.monitorToken): FullscreenActivity {
        SecureStore(app).putSecret("monitor_token", token)
        return open(FullscreenActivity::class.java, Intent(app, FullscreenActivity::class.java)
            .putExtra("id", id).putExtra("url", SERVER).putExtra("name", "Камера $id"))
    }

    /** The full screen's status line, under the camera's name. */
    fun description(screen: FullscreenActivity): TextView = views(screen.window.decorView).filterIsInstance<TextView>()
        .let { texts -> texts[texts.indexOfFirst { it.text.startsWith("Камера ") } + 1] }

    /**
     * Sends a single event at 0,0 with the given action; only the action differs between calls.
     */
    fun touch(view: View, action: Int) { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0)) }

    /** Holds "Говорить" until the talk runs or is refused; a refusal only for want of a speaker is tried again. */
    fun holdToTalk(screen: FullscreenActivity, retryNoSpeaker: Boolean = false): String {
        // Found by its idle label and kept, since the same view changes its text while a talk
        // runs.
        val button = view(screen, "Говорить")
        // Up to 50 presses, 100 ms apart, give the camera's speaker stream time to reach the
        // relay.
        repeat(50) {
            touch(button, MotionEvent.ACTION_DOWN)
            // The wait ends when the button shows its idle label again, after a refusal, or when
            // the status shows that the talk is running.
            waitUntil("the talk's start") { button.text == "Говорить" || description(screen).text == "Передаём голос на камеру…" }
            val status = description(screen).text.toString()
            // Without retryNoSpeaker the first outcome is returned; with it, only the no-speaker
            // refusal leads to another press.
            if (!retryNoSpeaker || status != "Камера не подключила динамик") return status
            Thread.sleep(100)
        }
        // Reached only after 50 no-speaker refusals in a row.
        error("the camera's speaker never connected")
    }

    /**
     * Copies the bytes under the lock; the result is empty if nothing was played at that rate.
     */
    fun heard(sampleRate: Int): ByteArray = synchronized(heard) { heard[sampleRate]?.toByteArray() ?: ByteArray(0) }
}

/**
 * The video encoder's surface input: Robolectric's codec gives no input surface, and a real
 * encoder's first output is its config (SPS and PPS), which this one then emits too.
 */
@Implements(MediaCodec::class)
class SurfaceEncoder : ShadowMediaCodec() {
    /**
     * The codec this shadow stands behind, published as current once it has started.
     */
    @RealObject private lateinit var codec: MediaCodec
    /**
     * Only createInputSurface sets it, so codecs without a surface input skip the config step in
     * native_start.
     */
    private var surfaceInput = false

    /**
     * Gives the app a surface to draw into, but nothing reads it: the frames come from film().
     */
    @Implementation
    protected fun createInputSurface(): Surface { surfaceInput = true; return Surface(SurfaceTexture(false)) }

    @Implementation
    override fun native_start() {
        super.native_start()
        if (!surfaceInput) return
        // Puts CONFIG into input buffer 0 and queues it flagged as codec config, so the first
        // output is the config, before any frame.
        getBuffer(true, 0).apply { clear(); put(CONFIG) }
        native_queueInputBuffer(0, 0, CONFIG.size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        // Published only after the config is queued, so film() can never queue a frame ahead of
        // it.
        current = codec
    }

    companion object {
        val CONFIG = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, 0xce.toByte(), 0x3c, 0x80.toByte())
        /**
         * Volatile: set in native_start, read by the camera thread in film() and cleared by
         * tearDown.
         */
        @Volatile var current: MediaCodec? = null
    }
}
