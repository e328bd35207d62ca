/*
 * Runs a foreground service that captures a camera through Camera2, encodes it to H.264 with a
 * surface-input MediaCodec, and passes each encoded frame to a CameraUploader and a
 * LocalPreviewDecoder, while AudioCapture and TalkbackReceiver run beside it. onStartCommand
 * checks the extras, starts the network helpers and posts startCamera to a dedicated handler
 * thread, where every camera, codec and image callback also runs. startCamera sets up the encoder
 * and a small YUV probe reader, then opens the first candidate camera; configureCaptureSession
 * feeds both surfaces, and the probe's brightness check can move on to the next candidate camera.
 * A volatile stopped flag, set in onDestroy, makes each posted step and callback bail out, and
 * camera and codec teardown is posted to the same thread before it quits.
 */
package ru.meldario.babycam

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.Surface
import java.util.Locale

class CameraService : Service() {
    private lateinit var cameraThread: HandlerThread
    private lateinit var handler: Handler
    private var cameraManagerRef: CameraManager? = null
    private var camera: CameraDevice? = null
    private var capture: CameraCaptureSession? = null
    private var sensorProbe: ImageReader? = null
    /**
     * Counts images delivered by the probe reader; only every 90th is sampled, and it restarts at
     * zero when switching cameras.
     */
    private var sensorProbeFrames = 0
    /**
     * Position in cameraCandidates of the camera currently being opened or used.
     */
    private var cameraIndex = 0
    /**
     * Dark samples counted in a row; it only drives camera switching while imageVerified is still
     * false.
     */
    private var consecutiveBlackSamples = 0
    /**
     * Latches true after the first bright sample, after which dark samples never trigger a switch
     * or a warning.
     */
    private var imageVerified = false
    private var encoder: MediaCodec? = null
    private var inputSurface: Surface? = null
    private lateinit var localPreview: LocalPreviewDecoder
    private var speaker: TalkbackReceiver? = null
    private var microphone: AudioCapture? = null
    private var uploader: CameraUploader? = null
    /**
     * Frame-rate logging window; measuredFrom of 0 means the window has not started yet.
     */
    private var measuredFrames = 0
    private var measuredFrom = 0L
    /**
     * Back-facing camera IDs, or every camera ID when the device reports no back-facing one.
     */
    private var cameraCandidates: List<String> = emptyList()

    private var requestedWidth = 1280
    private var requestedHeight = 720
    private var requestedFps = 15
    /**
     * Rate actually used by encoder and session; it drops from 60 to 30 when 60 is unsupported or
     * the session is rejected.
     */
    private var effectiveFps = 15
    private var requestedBitrate = 900_000
    /**
     * Volatile because onDestroy writes it on the main thread while the camera thread reads it.
     */
    @Volatile private var stopped = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // All camera, codec and probe callbacks are given this thread's handler, so the camera
        // fields are mutated here.
        cameraThread = HandlerThread("camera-encode").also { it.start() }
        handler = Handler(cameraThread.looper)
        // Applies whatever preview surface the companion stored before this instance existed.
        localPreview = LocalPreviewDecoder(::showStatus)
        localPreview.setSurface(preview)
        // Registers the running instance so updatePreview can reach it.
        current = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) { stopSelf(); return START_NOT_STICKY }
        // Besides unknown actions, a start is ignored once a valid start has set up the uploader.
        if (intent?.action != ACTION_START || uploader != null) return START_NOT_STICKY
        // Called before validation, so the service goes foreground even when the request is then
        // rejected.
        createNotification()
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val cameraId = intent.getStringExtra(EXTRA_ID).orEmpty()
        val cameraToken = intent.getStringExtra(EXTRA_TOKEN).orEmpty()
        if (!url.startsWith("https://") || !cameraId.matches(Regex("[a-z0-9-]{1,32}")) || cameraToken.isEmpty() ||
            checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            showStatus("Укажите HTTPS, ID и токен; разрешите камеру")
            stopSelf()
            return START_NOT_STICKY
        }
        requestedWidth = intent.getIntExtra(EXTRA_WIDTH, 1280)
        requestedHeight = intent.getIntExtra(EXTRA_HEIGHT, 720)
        requestedFps = intent.getIntExtra(EXTRA_FPS, 15)
        requestedBitrate = intent.getIntExtra(EXTRA_BITRATE, 900_000)
        // Only three sizes, six rates and a bitrate of 400000 to 5000000 inclusive are accepted;
        // 1280×720 at 60 with 900000 passes here, and whether 60 is really usable is decided later
        // in startCamera.
        val validProfile = requestedWidth to requestedHeight in setOf(854 to 480, 1280 to 720, 1920 to 1080) &&
            requestedFps in setOf(5, 10, 15, 24, 30, 60) && requestedBitrate in 400_000..5_000_000
        if (!validProfile) {
            showStatus("Недопустимый профиль видеопотока")
            stopSelf()
            return START_NOT_STICKY
        }
        stopped = false
        isActive = true
        // Given to the uploader so it can ask for a sync frame; it does nothing while encoder is
        // still null, and errors are swallowed.
        val keyframe: () -> Unit = {
            try {
                val params = Bundle()
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                encoder?.setParameters(params)
            } catch (_: Exception) {}
        }
        // Started before the camera, so setConfig and offer from the encoder callback already have
        // a target.
        val activeUploader = CameraUploader(url, cameraId, cameraToken, keyframe, ::showStatus)
        activeUploader.start()
        uploader = activeUploader
        // Camera and encoder setup runs on the camera thread, not in this call.
        handler.post(::startCamera)
        microphone = AudioCapture(activeUploader, ::showStatus).also { it.start() }
        speaker = TalkbackReceiver(url, cameraId, cameraToken, ::showStatus).also { it.start() }
        // Every path returns START_NOT_STICKY, so the system does not restart the service on its
        // own after killing it.
        return START_NOT_STICKY
    }

    private fun createNotification() {
        val manager = getSystemService(NotificationManager::class.java)
        // Recreating a channel with an existing ID updates it rather than adding a second one, so
        // calling this on every start is harmless.
        manager.createNotificationChannel(NotificationChannel(
            "camera_active", "Трансляция MefCam", NotificationManager.IMPORTANCE_LOW
        ))
        // Tapping the notification opens MainActivity; the intent is immutable.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(this, "camera_active")
            .setContentTitle("MefCam — камера активна")
            .setContentText("Видео и микрофон передаются через HTTPS")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setOngoing(true).setContentIntent(open).build()
        // From Android Q on, the foreground start declares both camera and microphone types,
        // matching the two streams this service captures.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Restricted to this app's package; it is passed as the status callback to every helper, so it
     * may be called from any of their threads.
     */
    private fun showStatus(message: String) {
        sendBroadcast(Intent(ACTION_STATUS).setPackage(packageName).putExtra(EXTRA_STATUS, message))
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun startCamera() {
        // The posted start may run after onDestroy has already set stopped.
        if (stopped) return
        try {
            val manager = getSystemService(CameraManager::class.java)
            cameraManagerRef = manager
            cameraCandidates = manager.cameraIdList
                .filter { id ->
                    manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.LENS_FACING) ==
                        CameraCharacteristics.LENS_FACING_BACK
                }
                .ifEmpty { manager.cameraIdList.toList() }
            // Opening always begins with the first candidate; later ones are only tried by
            // switchToNextCamera.
            val cameraId = cameraCandidates.firstOrNull()
                ?: error("Камера не найдена")
            // Resets the probe state so a new start judges the first camera from scratch.
            cameraIndex = 0
            consecutiveBlackSamples = 0
            imageVerified = false

            val (width, height) = requestedWidth to requestedHeight
            val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            val capabilities = encoder.codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
            val videoCapabilities = capabilities.videoCapabilities
            // For example, 1280×720 at 60 where the encoder agrees but no AE range reaches 60
            // becomes 30 with a status message; 1920×1080 at 60 always becomes 30 because
            // supportsRegular720p60 rejects any other size.
            effectiveFps = if (requestedFps == 60) {
                // 60 FPS needs both encoder support and a regular Camera2 720p60 mode.
                val supported = videoCapabilities.areSizeAndRateSupported(width, height, 60.0) &&
                    supportsRegular720p60(manager, cameraId, width, height)
                if (!supported) {
                    Log.w("MefCamCamera", "720p60 unsupported by regular Camera2 session or H.264 encoder; falling back to 30 FPS")
                    showStatus("720p60 не поддерживается: камера будет работать при 30 FPS")
                }
                if (supported) requestedFps else 30
            } else requestedFps
            // Rechecked with the final rate, so a 30 FPS fallback the encoder cannot do also stops
            // the service.
            if (!videoCapabilities.areSizeAndRateSupported(width, height, effectiveFps.toDouble())) {
                encoder.release()
                showStatus("Кодер не поддерживает выбранные разрешение и FPS")
                stopSelf(); return
            }

            // Stored only after the support check, so the keyframe lambda sees just an encoder that
            // is being configured.
            this.encoder = encoder
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                // Surface color format because frames arrive through the input surface created
                // below, not through input buffers.
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, requestedBitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, effectiveFps)
                // A key frame interval of 2 seconds, on top of sync frames requested by the
                // uploader or by updatePreview.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            }
            encoder.setCallback(object : MediaCodec.Callback() {
                // With surface input, input buffers are never filled by hand.
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) = Unit
                override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                    try {
                        // The codec buffer goes back to the codec in finally, so its bytes are
                        // copied out first; the early returns still reach finally.
                        val source = codec.getOutputBuffer(index) ?: return
                        if (info.size <= 0) return
                        source.position(info.offset); source.limit(info.offset + info.size)
                        val copy = ByteArray(info.size)
                        source.get(copy)
                        // Both config and frame data pass through AnnexB.standardize before anyone
                        // sees them.
                        val annexB = AnnexB.standardize(copy)
                        // Codec-config output is kept as stream configuration for uploader and
                        // preview, not sent as a frame packet.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                            uploader?.setConfig(annexB)
                            localPreview.setConfig(annexB)
                        } else {
                            // The key-frame flag comes from the codec's buffer flags and the
                            // timestamp is the codec's presentation time in microseconds.
                            val packet = VideoPacket(
                                2, info.flags and
                                    MediaCodec.BUFFER_FLAG_KEY_FRAME != 0,
                                info.presentationTimeUs, annexB
                            )
                            uploader?.offer(packet)
                            localPreview.offer(packet)
                            // Logs the actual encoder output rate every five seconds.
                            if (info.size > 0) {
                                measuredFrames++
                                val now = SystemClock.elapsedRealtime()
                                if (measuredFrom == 0L) measuredFrom = now
                                val elapsed = now - measuredFrom
                                if (elapsed >= 5_000L) {
                                    // For example, 75 frames over a window of 5000 ms logs 15.0
                                    // FPS; the window then restarts from the current time.
                                    val actualFps = measuredFrames * 1000f / elapsed
                                    Log.i(
                                        "MefCamCamera",
                                        "Measured encoder rate: %.1f FPS (requested %d, effective %d)"
                                            .format(Locale.US, actualFps, requestedFps, effectiveFps)
                                    )
                                    measuredFrom = now
                                    measuredFrames = 0
                                }
                            }
                        }
                    } catch (_: Exception) {
                        // Any failure while copying or handing off a buffer only produces a
                        // status; the buffer is still released below.
                        showStatus("Ошибка кодирования видео")
                    } finally {
                        try {
                            codec.releaseOutputBuffer(index, false)
                        } catch (_: Exception) {
                        }
                    }
                }
                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    // csd-0 and csd-1 are copied out of the format buffers; if AnnexB.codecConfig
                    // yields nothing, existing config is left unchanged.
                    val sps = format.getByteBuffer("csd-0")?.let { buffer -> ByteArray(buffer.remaining()).also { buffer.get(it) } }
                    val pps = format.getByteBuffer("csd-1")?.let { buffer -> ByteArray(buffer.remaining()).also { buffer.get(it) } }
                    AnnexB.codecConfig(sps, pps).takeIf { it.isNotEmpty() }?.let {
                        uploader?.setConfig(it)
                        localPreview.setConfig(it)
                    }
                }
                override fun onError(codec: MediaCodec, error: MediaCodec.CodecException) {
                    // Codec errors are reported but the encoder is not restarted here.
                    showStatus("Сбой видеокодека: ${error.diagnosticInfo}")
                }
            }, handler)
            // The input surface must be created after configure and before start, as MediaCodec
            // requires.
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            inputSurface = encoder.createInputSurface()
            encoder.start()

            // A 320×240 YUV reader that sits in the capture session only to measure brightness;
            // acquireLatestImage drops older queued images.
            sensorProbe = ImageReader.newInstance(320, 240, ImageFormat.YUV_420_888, 3).apply {
                setOnImageAvailableListener({ reader ->
                    try {
                        val image = reader.acquireLatestImage() ?: return@setOnImageAvailableListener
                        image.use {
                            sensorProbeFrames++
                            if (sensorProbeFrames % 90 != 0) return@use
                            val y = image.planes[0]
                            val buffer = y.buffer
                            var sum = 0L
                            var samples = 0
                            // Samples a grid of every 24th row and 32nd column of the luma plane;
                            // at 320×240 that is 10 by 10, so 100 samples, skipping any offset
                            // beyond the buffer limit.
                            for (py in 0 until image.height step 24) {
                                for (px in 0 until image.width step 32) {
                                    val o = py * y.rowStride + px * y.pixelStride
                                    if (o < buffer.limit()) { sum += (buffer.get(o).toInt() and 0xff); samples++ }
                                }
                            }
                            if (samples > 0) {
                                val average = sum / samples
                                Log.i("MefCamCamera", "sensor ID=${cameraCandidates.getOrNull(cameraIndex)} avg luma=$average (n=$samples)")
                                // An average above 22 verifies the image for good; two dark
                                // samples in a row before that switch to the next candidate, and
                                // on the last candidate the counter reaching exactly 2 warns once,
                                // since it keeps growing afterwards.
                                if (average > 22) { imageVerified = true; consecutiveBlackSamples = 0 }
                                else if (!imageVerified) {
                                    if (++consecutiveBlackSamples >= 2 && cameraIndex + 1 < cameraCandidates.size) {
                                        consecutiveBlackSamples = 0; switchToNextCamera()
                                    } else if (consecutiveBlackSamples == 2) {
                                        Log.w("MefCamCamera", "all back sensors produced black YUV")
                                        showStatus("Камеры возвращают чёрные кадры · нужна другая технология захвата")
                                    }
                                }
                            }
                        }
                    } catch (error: Exception) {
                        Log.w("MefCamCamera", "YUV capture", error)
                    }
                }, handler)
            }
            // Permission is checked again because it can be revoked between the start command and
            // this posted step.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                stopSelf(); return
            }
            openCameraId(manager, cameraId)
        } catch (error: Exception) {
            showStatus("Камера не запустилась: ${error.javaClass.simpleName}")
            stopSelf()
        }
    }

    /** Checks whether a regular (non-high-speed) Camera2 session can deliver
     *  1280×720 at 60 FPS to the encoder: an AE range containing 60 FPS and a
     *  MediaCodec output size whose minimum frame duration does not exceed 1/60 s.
     */
    private fun supportsRegular720p60(
        manager: CameraManager, cameraId: String, width: Int, height: Int
    ): Boolean {
        // Any size other than 1280×720, such as 1920×1080, is rejected without querying the
        // camera.
        if (width != 1280 || height != 720) return false
        return try {
            val characteristics = manager.getCameraCharacteristics(cameraId)
            val fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES) ?: return false
            // A range such as [30, 60] passes, while [15, 30] does not.
            if (fpsRanges.none { it.upper >= 60 && it.lower <= 60 }) return false
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return false
            val supportedSize = map.getOutputSizes(MediaCodec::class.java)
                ?.any { it.width == width && it.height == height } == true
            // 16666667 ns is one sixtieth of a second; a minimum frame duration of 33333333 ns,
            // which is 30 FPS, fails.
            supportedSize &&
                map.getOutputMinFrameDuration(MediaCodec::class.java, Size(width, height)) <= 16_666_667L
        } catch (error: Exception) {
            Log.w("MefCamCamera", "Camera2 normal 720p60 capability check failed", error)
            false
        }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun openCameraId(manager: CameraManager, cameraId: String) {
        // Returns silently, with no status, when stopped or when camera permission is missing.
        if (stopped || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        Log.i("MefCamCamera", "opening camera ID=$cameraId")
        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                // If the service stopped while the open was pending, the device is closed at once
                // instead of being kept.
                if (stopped) { device.close(); return }
                camera = device
                configureCaptureSession()
            }
            // Disconnect and error close the device and only report; no other camera is tried from
            // here.
            override fun onDisconnected(device: CameraDevice) { device.close(); if (!stopped) showStatus("Камера отключена") }
            override fun onError(device: CameraDevice, error: Int) { device.close(); if (!stopped) showStatus("Ошибка камеры: $error") }
        }, handler)
    }

    /**
     * Called from the probe listener on the camera thread; the encoder and probe reader stay, so
     * the next camera's session reuses the same surfaces through onOpened.
     */
    private fun switchToNextCamera() {
        if (stopped || cameraIndex + 1 >= cameraCandidates.size) return
        cameraIndex++
        sensorProbeFrames = 0
        val nextId = cameraCandidates[cameraIndex]
        showStatus("Проверяем задний модуль камеры $nextId…")
        Log.i("MefCamCamera", "switching to next back camera ID=$nextId")
        try { capture?.close() } catch (_: Exception) {}
        capture = null
        try { camera?.close() } catch (_: Exception) {}
        camera = null
        // The reopen runs 450 ms later on the same thread and checks stopped again before opening.
        handler.postDelayed({ if (!stopped) cameraManagerRef?.let { openCameraId(it, nextId) } }, 450)
    }

    @Suppress("DEPRECATION")
    private fun configureCaptureSession(withProbe: Boolean = true) {
        if (stopped) return
        val device = camera ?: return
        val encoderSurface = inputSurface ?: return
        // The probe is left out of 60 FPS sessions and of any retry that asks for no probe.
        val probeSurface = if (withProbe && effectiveFps < 60) sensorProbe?.surface else null
        // Only one session per device is kept; the previous one is closed before a new one is
        // requested.
        try { capture?.close() } catch (_: Exception) {}
        capture = null
        try {
            val surfaces = if (probeSurface == null) listOf(encoderSurface) else listOf(encoderSurface, probeSurface)
            device.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    if (stopped) { session.close(); return }
                    capture = session
                    try {
                        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                            addTarget(encoderSurface); probeSurface?.let(::addTarget)
                            set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                            set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                            // Pick the narrowest supported AE range that contains the effective FPS.
                            cameraManagerRef?.let { manager ->
                                val ranges = manager.getCameraCharacteristics(device.id).get(
                                    CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES
                                )
                                // Picks the narrowest range containing the rate, and on equal
                                // width the one with the higher lower bound; at 25 FPS, [20, 30]
                                // scores 10040 and [25, 35] scores 10035, so [25, 35] wins.
                                ranges?.filter { it.lower <= effectiveFps && effectiveFps <= it.upper }
                                    ?.minByOrNull { (it.upper - it.lower) * 1_000 + (60 - it.lower) }
                                    ?.let { set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
                            }
                        }.build()
                        // Repeating request results go to the camera thread's handler with no
                        // capture callback.
                        session.setRepeatingRequest(request, null, handler)
                        // The first status describes the stream profile; the second, sent right
                        // after, replaces it as the current state.
                        showStatus("H.264: $requestedWidth×$requestedHeight · $effectiveFps FPS${if (requestedFps != effectiveFps) " (вместо 60)" else ""} · ${requestedBitrate / 1000} Кбит/с (запрошено)")
                        Log.i("MefCamCamera", "capture session started; YUV probe=${probeSurface != null}")
                        showStatus("Камера работает · ожидаем подтверждение сервера")
                    } catch (error: Exception) {
                        Log.e("MefCamCamera", "capture request failed", error)
                        showStatus("Ошибка видеозахвата: ${error.javaClass.simpleName}")
                    }
                }
                // Fallbacks run in order: a rejected 60 FPS session retries at 30 without the
                // probe, otherwise a session with the probe retries without it, and only a
                // probe-less session that fails ends in an error status.
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    try { session.close() } catch (_: Exception) {}
                    if (effectiveFps == 60) {
                        effectiveFps = 30
                        showStatus("720p60 отклонён камерой: повторяем при 30 FPS")
                        configureCaptureSession(withProbe = false)
                    } else if (probeSurface != null) {
                        configureCaptureSession(withProbe = false)
                    } else showStatus("Ошибка настройки Camera2")
                }
            }, handler)
        } catch (error: Exception) {
            // A synchronous failure from createCaptureSession gets one retry without the probe
            // before giving up.
            if (probeSurface != null) configureCaptureSession(withProbe = false)
            else showStatus("Не удалось подключить камеру: ${error.javaClass.simpleName}")
        }
    }

    /**
     * Flags are cleared first so pending posts and callbacks bail out; network and audio helpers
     * stop on the calling thread, while camera and codec teardown is posted so it runs after any
     * camera-thread work already queued.
     */
    override fun onDestroy() {
        stopped = true; isActive = false; if (current === this) current = null
        speaker?.stop(); speaker = null; microphone?.stop(); microphone = null
        uploader?.stop(); uploader = null
        localPreview.stop()
        handler.post {
            // Each close is wrapped on its own so one failure does not skip the rest; capture
            // stops before the camera closes, and the encoder is released before its input
            // surface.
            runCatching { capture?.stopRepeating() }
            runCatching { capture?.close() }; capture = null
            runCatching { sensorProbe?.close() }; sensorProbe = null
            runCatching { camera?.close() }; camera = null
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }; encoder = null
            inputSurface?.release(); inputSurface = null
            // quitSafely lets messages already due finish before the thread ends.
            cameraThread.quitSafely()
        }
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "ru.meldario.babycam.START"
        const val ACTION_STOP = "ru.meldario.babycam.STOP"
        const val ACTION_STATUS = "ru.meldario.babycam.STATUS"
        const val EXTRA_URL: String = "url"
        const val EXTRA_ID: String = "camera_id"
        const val EXTRA_TOKEN: String = "camera_token"
        const val EXTRA_STATUS: String = "status"
        const val EXTRA_WIDTH = "video_width"; const val EXTRA_HEIGHT = "video_height"
        const val EXTRA_FPS = "video_fps"; const val EXTRA_BITRATE = "video_bitrate"
        const val NOTIFICATION_ID = 104
        /**
         * Readable from anywhere; true from a valid start until onDestroy.
         */
        @Volatile var isActive = false; private set
        @Volatile private var current: CameraService? = null
        @Volatile private var preview: Surface? = null
        /**
         * Stores the surface for a future instance and forwards it to the running one; with a
         * valid surface it also asks the encoder on the camera thread for a sync frame so the next
         * output is a key frame.
         */
        fun updatePreview(surface: Surface?) {
            preview = surface; current?.apply {
                localPreview.setSurface(surface)
                handler.post { if (!stopped && surface?.isValid == true) runCatching { encoder?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }) } }
            }
        }
    }
}
