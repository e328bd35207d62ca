/*
 * Pulls a camera's live H.264 stream over HTTPS on one background thread and feeds it to a decoder
 * that draws onto the given surface, reconnecting after failures. start launches the worker and
 * stop clears the running flag, disconnects the current request and interrupts the worker so a
 * blocking read ends. Each loop pass builds a fresh decoder and connection, reads packets until an
 * error, then tears both down before trying again.
 */
package ru.meldario.babycam

import android.os.SystemClock
import android.view.Surface
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class MonitorReceiver(
  private val url: String,
  private val cameraId: String,
  private val token: String,
  private val surface: Surface,
  private val onStatus: (String) -> Unit,
  private val onVideoSize: ((Int, Int) -> Unit)? = null,
) {
  private var thread: Thread? = null
  /**
   * Written by stop on the caller's thread and read by the worker, hence volatile.
   */
  @Volatile private var running = false
  /**
   * Published so stop can disconnect the in-flight request, unblocking responseCode or a stream
   * read.
   */
  @Volatile private var connection: HttpsURLConnection? = null

  fun start() {
    if (running) return
    running = true
    thread = Thread({ runLoop() }, "monitor-$cameraId").also { it.start() }
  }

  fun stop() {
    running = false
    connection?.disconnect()
    thread?.interrupt()
  }

  private fun runLoop() {
    while (running) {
      var client: HttpsURLConnection? = null
      // Each callback checks running so nothing is reported after stop; the second one sends an
      // empty status.
      val decoder = LocalPreviewDecoder(
        { message -> if (running) onStatus(message) },
        { if (running) onStatus("") },
        { width, height -> if (running) onVideoSize?.invoke(width, height) },
      )
      decoder.setSurface(surface)
      try {
        val endpoint = URL(url.trimEnd('/') + "/v1/cameras/$cameraId/watch")
        // A non-HTTPS base URL throws IllegalArgumentException, which the catch below reports
        // before the loop retries.
        require(endpoint.protocol == "https")
        client = (endpoint.openConnection() as HttpsURLConnection).also {
          connection = it
          it.connectTimeout = 12_000
          it.readTimeout = 15_000
          it.useCaches = false
          it.setRequestProperty("Authorization", "Bearer $token")
          it.setRequestProperty("Accept", "application/x-babycam-h264")
        }
        // responseCode sends the request. A 401 ends the loop for good, a 503 waits and retries,
        // and any other non-200 code becomes an IOException handled like a dropped stream.
        val status = client.responseCode
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
          onStatus("Доступ к камере отклонён")
          return
        }
        if (status == HttpURLConnection.HTTP_UNAVAILABLE) {
          onStatus("Камера не в сети")
          SystemClock.sleep(2_500)
          // continue runs the finally block and skips the 1.5 s pause below, so a 503 waits 2.5 s
          // in total.
          continue
        }
        if (status != HttpURLConnection.HTTP_OK) {
          throw IOException("HTTP $status")
        }
        onStatus("Подключено · ожидаем ключевой кадр")
        val input = DataInputStream(BufferedInputStream(client.inputStream, 32 * 1024))
        // Runs until stopped or a read throws; with the 15 s readTimeout, a silent stream fails
        // and reconnects.
        while (running) {
          val packet = VideoPacket.read(input)
          // 1: codec configuration (SPS/PPS), 2: encoded frame
          when (packet.kind) {
            1 -> {
              // Configuration reaches the decoder only when AnnexB.spsPps accepts it; packets of
              // other kinds are ignored.
              if (AnnexB.spsPps(packet.bytes) != null) decoder.setConfig(packet.bytes)
              else onStatus("Некорректные параметры H.264")
            }
            2 -> if (packet.bytes.isNotEmpty()) {
              decoder.offer(packet)
            }
          }
        }
      } catch (error: Exception) {
        // After stop, the forced disconnect usually lands here, and the running check keeps it
        // quiet. Only the exception's simple class name is shown.
        if (running) {
          val reason = error.javaClass.simpleName
          onStatus("Видеосвязь прервана: $reason. Повторяем…")
        }
      } finally {
        decoder.stop()
        try {
          client?.disconnect()
        } catch (_: Exception) {
        }
        // Cleared after disconnecting so a later stop never touches a finished client.
        connection = null
      }
      if (running) {
        SystemClock.sleep(1_500)
      }
    }
  }
}
