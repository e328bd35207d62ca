/*
 * Streams the monitor's microphone to a camera as a chunked HTTPS POST of PCM16 packets on one
 * background thread. The worker first asks a talk-check endpoint whether talking is allowed. It
 * then opens a 16 kHz mono recorder and the POST, and sends each read as a kind-5 packet with a
 * microsecond timestamp until stopped. stop halts the recorder and disconnects the requests that
 * the worker publishes in volatile fields. The worker always ends with a single onStatus(false,
 * message), while onStatus(true, …) fires only once recording has started.
 */
package ru.meldario.babycam

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.math.max

/**
 * Captures microphone audio and streams it to the camera as PCM16 packets.
 */
class MonitorTalkTransmitter(
  private val baseUrl: String,
  private val cameraId: String,
  private val token: String,
  private val onStatus: (Boolean, String) -> Unit,
) {
  private var worker: Thread? = null
  /**
   * Also cleared by the worker's finally, so after a failed attempt a new start can launch a fresh
   * worker.
   */
  @Volatile private var running = false
  /**
   * Published copies of the worker's locals so stop can reach them from another thread.
   */
  @Volatile private var microphone: AudioRecord? = null
  @Volatile private var talkConnection: HttpsURLConnection? = null
  @Volatile private var checkConnection: HttpsURLConnection? = null

  fun start() {
    if (running) return
    running = true
    worker = Thread(::transmitLoop, "mefcam-talk-$cameraId").also { it.start() }
  }

  fun stop() {
    running = false
    try {
      microphone?.stop()
    } catch (_: Exception) {
    }
    checkConnection?.disconnect()
    talkConnection?.disconnect()
    worker?.interrupt()
  }

  private fun transmitLoop() {
    // Default final message, replaced on rejection or failure and always delivered by the finally
    // block.
    var status = "Передача голоса завершена"
    val sampleRate = 16_000
    var preflight: HttpsURLConnection? = null
    var microphone: AudioRecord? = null
    var connection: HttpsURLConnection? = null
    try {
      val checkUrl = URL(baseUrl.trimEnd('/') + "/v1/cameras/$cameraId/talk-check")
      require(checkUrl.protocol == "https")
      preflight = checkUrl.openConnection() as HttpsURLConnection
      checkConnection = preflight
      preflight.apply {
        connectTimeout = 6_500
        readTimeout = 6_500
        useCaches = false
        setRequestProperty("Authorization", "Bearer $token")
      }
      // Only 204 lets talking proceed; 409, 503 and 401 get specific messages, and any other code
      // is shown in the text.
      val readiness = preflight.responseCode
      preflight.disconnect()
      checkConnection = null
      preflight = null
      // These running checks end setup early after stop; the finally block still reports the
      // current message.
      if (!running) return
      if (readiness != HttpURLConnection.HTTP_NO_CONTENT) {
        status = when (readiness) {
          HttpURLConnection.HTTP_CONFLICT -> "С этой камерой уже разговаривают"
          HttpURLConnection.HTTP_UNAVAILABLE -> "Камера не подключила динамик"
          HttpURLConnection.HTTP_UNAUTHORIZED -> "Нет доступа к голосовой связи"
          else -> "Голосовая связь недоступна ($readiness)"
        }
        return
      }
      val minimum = AudioRecord.getMinBufferSize(
        sampleRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
      )
      require(minimum > 0) { "No microphone PCM16" }
      // Doubles the platform minimum but never goes below 4096 bytes, e.g. 1280 gives 4096 and
      // 3000 gives 6000.
      val bufferSize = max(minimum * 2, 4096)
      microphone = AudioRecord(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        sampleRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        bufferSize,
      )
      // Published before the state check so stop can reach it even if the check throws; finally
      // releases the local.
      this.microphone = microphone
      check(microphone.state == AudioRecord.STATE_INITIALIZED) { "Microphone not initialized" }
      if (!running) return
      val url = URL(baseUrl.trimEnd('/') + "/v1/cameras/$cameraId/talk")
      connection = url.openConnection() as HttpsURLConnection
      talkConnection = connection
      connection.apply {
        requestMethod = "POST"
        doOutput = true
        useCaches = false
        connectTimeout = 8_000
        readTimeout = 10_000
        // Chunked mode lets the body stream with no known length.
        setChunkedStreamingMode(4096)
        setRequestProperty("Authorization", "Bearer $token")
        setRequestProperty("Content-Type", "application/x-mefcam-pcm16")
      }
      val output = DataOutputStream(connection.outputStream.buffered(2048))
      if (!running) return
      microphone.startRecording()
      check(microphone.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
        "Microphone failed to start"
      }
      onStatus(true, "Передаём голос на камеру…")
      // 640 bytes is 320 samples, which is 20 ms at 16 kHz.
      val buffer = ByteArray(640)
      var offset = 0L
      while (running) {
        val read = microphone.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
        if (read <= 0) continue
        // PCM16 samples are two bytes, so only whole samples are sent
        val usable = read and 1.inv()
        // Reads under 160 bytes (80 samples, 5 ms) are dropped without advancing offset.
        if (usable < 160) continue
        // Full reads send the buffer itself, while partial reads are copied to their exact length.
        val frame = if (usable == buffer.size) buffer else buffer.copyOf(usable)
        // kind 5 carries raw PCM16 voice
        VideoPacket(5, 0, offset / 2 * 1_000_000L / sampleRate, frame).write(output)
        output.flush()
        offset += usable
      }
      try {
        output.flush()
        output.close()
      } catch (_: Exception) {
      }
      // After the body is closed, the server must answer 204 or an error is reported, but only if
      // not stopped.
      if (connection.responseCode != HttpURLConnection.HTTP_NO_CONTENT && running) {
        status = "Ошибка завершения голосовой передачи"
      }
    } catch (_: Exception) {
      // Exceptions after stop come from the forced disconnects and keep the default message.
      if (running) status = "Не удалось передать голос на камеру"
    } finally {
      this.running = false
      this.microphone = null
      try {
        microphone?.stop()
      } catch (_: Exception) {
      }
      microphone?.release()
      try {
        connection?.disconnect()
      } catch (_: Exception) {
      }
      try {
        preflight?.disconnect()
      } catch (_: Exception) {
      }
      checkConnection = null
      talkConnection = null
      onStatus(false, status)
    }
  }
}
