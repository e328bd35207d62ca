/*
 * Shows one camera's live picture full screen with overlay controls, after checking the launch
 * extras and the stored token. onCreate builds a black frame holding a TextureView and two control
 * bars. Once the texture's Surface exists and the activity is resumed, startStreams attaches a
 * MonitorReceiver to that Surface and, when sound is on, an AudioReceiver. Holding the talk button
 * stops the audio receiver and runs a MonitorTalkTransmitter, and releasing it brings audio back.
 * The resumed flag, set in onResume and cleared in onPause, is checked before streams, audio or
 * talking are started.
 */
package ru.meldario.babycam

import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

class FullscreenActivity : Activity() {
    /**
     * Request code matched in onRequestPermissionsResult to recognise the microphone request.
     */
    private val micPermissionRequest = 206
    /**
     * A missing extra becomes an empty string, which the id pattern and url check in onCreate
     * reject.
     */
    private val id by lazy { intent.getStringExtra("id") ?: "" }
    private val url by lazy { intent.getStringExtra("url") ?: "" }
    /**
     * Read on first use in onCreate, where a token shorter than 32 characters closes the screen.
     */
    private val token by lazy { SecureStore(this).getSecret("monitor_token") }
    private val uiHandler = Handler(Looper.getMainLooper())
    private lateinit var videoSurface: TextureView
    private lateinit var topControls: LinearLayout
    private lateinit var bottomControls: LinearLayout
    private lateinit var description: TextView
    private lateinit var audioToggle: TextView
    private lateinit var talkButton: TextView
    private var onBackCallback: OnBackInvokedCallback? = null
    private var controlsVisible = true
    /**
     * Runs later on the main looper, so it checks resumed again before hiding the controls.
     */
    private val autoHideControls = Runnable { if (resumed) showControls(false) }
    private var soundEnabled = true
    /**
     * Assumed 1280x720 for aspect fitting until the receiver reports the real frame size.
     */
    private var videoWidth = 1280
    private var videoHeight = 720
    private var resumed = false
    private var video: MonitorReceiver? = null
    private var audio: AudioReceiver? = null
    private var renderSurface: Surface? = null
    private var talker: MonitorTalkTransmitter? = null

    private fun dp(value: Int) = UI.dp(this, value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a valid camera id on the known server with a stored token may be opened
        if (!id.matches(Regex("[a-z0-9-]{1,32}")) || url != "https://monitor.example" || token.length < 32) { finish(); return }
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // A non-opaque texture lets the black root background show around the fitted video.
        videoSurface = TextureView(this).apply { isOpaque = false }
        root.addView(videoSurface, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        topControls = UI.h(this).apply {
            setPadding(dp(15), dp(16), dp(14), dp(16))
            setBackgroundColor(0xB9000000.toInt())
            addView(UI.button(context, "‹", 0x46000000, Color.WHITE) { finish() }, LinearLayout.LayoutParams(dp(48), dp(47)))
            addView(UI.v(context).apply {
                // Falls back to the camera id when no display name was passed.
                addView(UI.text(context, intent.getStringExtra("name") ?: this@FullscreenActivity.id, 18f, Color.WHITE, true))
                // Shared status line, later written by the receiver, the transmitter and the
                // permission result.
                description = UI.text(context, "●  Подключение изображения…", 12f, 0xFFB9D1EE.toInt()); addView(description)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(10) })
        }
        root.addView(topControls, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        bottomControls = UI.h(this).apply {
            setPadding(dp(16), dp(18), dp(16), dp(22))
            setBackgroundColor(0xB9000000.toInt())
            audioToggle = UI.button(context, "Звук: вкл.", 0xFF263B54.toInt(), Color.WHITE) {
                soundEnabled = !soundEnabled
                audioToggle.text = if (soundEnabled) "Звук: вкл." else "Звук: выкл."
                // Turning sound off drops the receiver at once. Turning it on starts audio only
                // while resumed, and otherwise leaves it to startStreams.
                if (!soundEnabled) { audio?.stop(); audio = null } else if (resumed) startAudio()
            }
            addView(audioToggle, LinearLayout.LayoutParams(0, dp(52), 1f))
            // A plain click only shows a hint, because talking is driven by the touch listener
            // below.
            talkButton = UI.button(context, "Говорить", 0xFF145CAA.toInt(), Color.WHITE) { description.text = "Удерживайте «Говорить», чтобы передать голос" }
            talkButton.textSize = 13f
            // Returning true consumes every event, so the click hint appears only through
            // performClick on release. ACTION_CANCEL stops talking without it.
            talkButton.setOnTouchListener { v, event -> when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> startTalking(); MotionEvent.ACTION_UP -> { stopTalking(); v.performClick() }; MotionEvent.ACTION_CANCEL -> stopTalking()
            }; true }
            addView(talkButton, LinearLayout.LayoutParams(0, dp(52), 1f).apply { leftMargin = dp(9) })
            addView(UI.button(context, "Повернуть", 0xFF263B54.toInt(), Color.WHITE) {
                // Any orientation other than portrait, square included, switches to portrait.
                requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }, LinearLayout.LayoutParams(0, dp(52), 1f).apply { leftMargin = dp(9) })
        }
        root.addView(bottomControls, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
        // Tapping the video toggles the overlay bars.
        videoSurface.setOnClickListener { showControls(!controlsVisible) }
        if (Build.VERSION.SDK_INT >= 33) {
            // Back first stops talking, then reveals hidden controls, and only then closes. This
            // matches onBackPressed on older systems.
            onBackCallback = OnBackInvokedCallback {
                when {
                    talker != null -> stopTalking()
                    !controlsVisible -> showControls(true)
                    else -> finish()
                }
            }.also {
                onBackInvokedDispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, it
                )
            }
        }
        videoSurface.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // The buffer is fixed at 1280x720 whatever the view size, and VideoAspect handles
                // the on-screen shape.
                surface.setDefaultBufferSize(1280, 720)
                VideoAspect.fit(videoSurface, videoWidth, videoHeight)
                // This Surface is owned here and released in onSurfaceTextureDestroyed.
                renderSurface = Surface(surface)
                // If the activity is not yet resumed, onResume starts the streams instead.
                if (resumed) startStreams()
            }
            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                VideoAspect.fit(videoSurface, videoWidth, videoHeight)
            }
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                // Streams are stopped before the Surface is released, so the receiver no longer
                // holds it. Returning true lets the TextureView free the texture.
                stopStreams(); renderSurface?.release(); renderSurface = null; return true
            }
            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) = Unit
        }
    }

    /**
     * Starts streams only if the texture already exists; otherwise the surface callback starts
     * them.
     */
    override fun onResume() { super.onResume(); resumed = true; showControls(true); if (renderSurface?.isValid == true) startStreams() }
    /**
     * resumed is cleared first, so stopTalking neither restarts audio nor schedules an auto-hide.
     */
    override fun onPause() { resumed = false; stopTalking(); showControls(true); stopStreams(); super.onPause() }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= 33) {
            // Removes the callback registered in onCreate.
            onBackCallback?.let(onBackInvokedDispatcher::unregisterOnBackInvokedCallback)
            onBackCallback = null
        }
        uiHandler.removeCallbacks(autoHideControls)
        stopTalking()
        stopStreams()
        super.onDestroy()
    }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when {
            talker != null -> stopTalking()
            !controlsVisible -> showControls(true)
            else -> super.onBackPressed()
        }
    }

    private fun showControls(visible: Boolean) {
        // Hiding is refused while talking, so the talk controls stay on screen.
        if (!visible && talker != null) return
        controlsVisible = visible
        topControls.visibility = if (visible) View.VISIBLE else View.GONE
        bottomControls.visibility = if (visible) View.VISIBLE else View.GONE
        // Clearing any pending hide keeps at most one timer queued.
        uiHandler.removeCallbacks(autoHideControls)
        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.apply {
                // A swipe shows the bars only briefly while they are hidden.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                if (visible) show(WindowInsets.Type.systemBars()) else hide(WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (visible) 0 else View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        // For example, controls shown at time zero hide at five seconds unless shown again, which
        // restarts the count, or unless talking begins.
        if (visible && resumed && talker == null) uiHandler.postDelayed(autoHideControls, 5_000)
    }

    private fun startTalking() {
        // Repeated presses while a transmitter runs are ignored.
        if (!resumed || talker != null) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            description.text = "Для разговора разрешите доступ к микрофону"
            // After a grant the user must press again, since the result handler only updates the
            // status text.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), micPermissionRequest)
            return
        }
        // Audio playback is stopped while sending; stopTalking restarts it.
        audio?.stop(); audio = null
        // Declared before assignment so the callback can compare itself with the current talker.
        lateinit var transmitter: MonitorTalkTransmitter
        transmitter = MonitorTalkTransmitter(url, id, token) { active, message ->
            runOnUiThread {
                // Ignore updates from a transmitter that has already been replaced or stopped
                if (talker !== transmitter) return@runOnUiThread
                // On an inactive update the message is set after stopTalking, so it stays visible.
                if (active) description.text = message else { stopTalking(); description.text = message }
            }
        }
        talker = transmitter
        talkButton.text = "Говорю…"; talkButton.background = UI.rounded(this, 0xFFB42340.toInt(), 13)
        // No auto-hide while talking.
        uiHandler.removeCallbacks(autoHideControls)
        transmitter.start()
    }

    private fun stopTalking() {
        val current = talker ?: return
        // talker is cleared before stop(), so late callbacks from this transmitter fail the
        // identity check and are ignored.
        talker = null
        current.stop()
        talkButton.text = "Говорить"; talkButton.background = UI.rounded(this, 0xFF145CAA.toInt(), 13)
        if (resumed && soundEnabled) startAudio()
        if (resumed) showControls(true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as from a cancelled request, counts as denied.
        if (requestCode == micPermissionRequest) description.text = if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) "Микрофон разрешён. Удерживайте «Говорить»" else "Микрофон не разрешён"
    }

    private fun startStreams() {
        // Without a render surface there is nothing to draw on, so nothing starts.
        val surface = renderSurface ?: return
        // Creates a receiver only when none exists, so calls from both onResume and the surface
        // callback do not duplicate it.
        if (video == null) video = MonitorReceiver(
            url, id, token, surface,
            { message -> runOnUiThread { if (resumed) description.text = message } },
            { width, height ->
                runOnUiThread {
                    // The size is stored for later fits, and the fit is applied now only if the
                    // texture exists.
                    videoWidth = width; videoHeight = height
                    if (videoSurface.isAvailable) VideoAspect.fit(videoSurface, width, height)
                }
            }
        ).also(MonitorReceiver::start)
        if (soundEnabled) startAudio()
    }
    /**
     * Does nothing if a receiver is already running, and passes an empty callback.
     */
    private fun startAudio() { if (audio == null) audio = AudioReceiver(url, id, token) {}.also(AudioReceiver::start) }
    /**
     * Fields are nulled so the next start builds fresh receivers.
     */
    private fun stopStreams() { audio?.stop(); audio = null; video?.stop(); video = null }
}
