/*
 * Streams queued packets to a server over one long chunked HTTPS POST, while a second thread polls
 * a report endpoint for server-side frame counts. start launches both threads, and they run while
 * running is true; stop clears that flag, disconnects the active push connection and interrupts
 * both threads. Producers call setConfig, setAudioConfig and offer. Each upload session checks
 * authorization, waits for a codec config, sends the config packets ahead of queued ones, and
 * reconnects with growing backoff after any failure. Progress reaches the caller only through
 * onStatus and onReconnect.
 */
package ru.meldario.babycam

import android.os.SystemClock
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class CameraUploader(
    private val baseUrl: String,
    private val cameraId: String,
    private val token: String,
    private val onReconnect: () -> Unit,
    private val onStatus: (String) -> Unit,
) {
    /**
     * Shared between offer on producer threads and loop on the upload thread; holds at most 96
     * packets.
     */
    private val queue = ArrayBlockingQueue<VideoPacket>(96)
    @Volatile private var running = false
    /**
     * Stays empty until setConfig is called, and loop sends nothing on a new connection until it
     * is set.
     */
    @Volatile private var codecConfig = ByteArray(0)
    /**
     * Kept so stop, on another thread, can disconnect the push connection that loop is writing to.
     */
    @Volatile private var connection: HttpsURLConnection? = null
    private var worker: Thread? = null
    private var reporter: Thread? = null
    @Volatile private var audioConfig = ByteArray(0)

    /**
     * The clone keeps later changes to the caller's array out of what every reconnect resends.
     */
    fun setConfig(bytes: ByteArray) { codecConfig = bytes.clone() }
    fun setAudioConfig(bytes: ByteArray) {
        audioConfig = bytes.clone()
        // Also queued so a connection that is already streaming receives it; new connections write
        // audioConfig directly instead.
        offer(VideoPacket(4, 0, 0, bytes.clone()))
    }
    fun offer(frame: VideoPacket) {
        if (!running) return
        // When the queue is full, drop the oldest packet to make room
        if (!queue.offer(frame)) { queue.poll(); queue.offer(frame) }
    }

    fun start() {
        if (running) return
        // Threads of an earlier start end before new ones begin, so they never see running again.
        worker?.join(); reporter?.join()
        running = true
        worker = Thread(::loop, "camera-upload").also { it.start() }
        reporter = Thread(::reportLoop, "camera-confirm").also { it.start() }
    }

    fun stop() {
        running = false
        // Disconnecting lets a write blocked in loop fail rather than wait, so loop can reach its
        // running check.
        connection?.disconnect()
        worker?.interrupt()
        reporter?.interrupt()
        // Cleared so packets from this session are not sent after a later start.
        queue.clear()
    }

    private fun loop() {
        var backoff = 1_000L
        while (running) {
            var conn: HttpsURLConnection? = null
            try {
                val check = URL("${baseUrl.trimEnd('/')}/v1/cameras/$cameraId/check")
                    .openConnection() as HttpsURLConnection
                // Has its own try so the check connection is closed on failure; the outer finally
                // only disconnects conn.
                val code = try {
                    check.connectTimeout = 8_000
                    check.readTimeout = 8_000
                    check.setRequestProperty("Authorization", "Bearer $token")
                    check.responseCode
                } catch (e: Throwable) {
                    check.disconnect()
                    throw e
                }
                // Only 204 counts as authorized; any other code reports status, waits 5 s and
                // retries without touching backoff.
                if (code != HttpsURLConnection.HTTP_NO_CONTENT) {
                    try {
                        if (code == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                            onStatus("Ошибка авторизации камеры: токен не принят")
                        } else onStatus("Проверка сервера: HTTP $code")
                        SystemClock.sleep(5_000)
                    } finally { check.disconnect() }
                    continue
                }
                check.disconnect()
                onStatus("Камера авторизована. Подготовка H.264…")
                val pushUrl = URL("${baseUrl.trimEnd('/')}/v1/cameras/$cameraId/push")
                // A failed require throws here, and the handler below treats it like any other
                // transfer error.
                require(pushUrl.protocol == "https")
                conn = (pushUrl.openConnection() as HttpsURLConnection).also { connection = it }
                conn.requestMethod = "POST"
                conn.connectTimeout = 12_000
                // Zero disables the read timeout, so the open-ended stream is never cut off for
                // being slow.
                conn.readTimeout = 0
                conn.doOutput = true
                conn.useCaches = false
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/x-babycam-h264")
                // Chunked mode sends the body as it is written, without a known total length.
                conn.setChunkedStreamingMode(16 * 1024)

                DataOutputStream(BufferedOutputStream(conn.outputStream, 16 * 1024)).use { out ->
                    while (running && codecConfig.isEmpty()) SystemClock.sleep(150)
                    if (running) {
                        // Drops packets queued before this connection, so each stream starts with
                        // the config packet, then audio config if set.
                        queue.clear()
                        VideoPacket(1, 0, 0, codecConfig).write(out)
                        if (audioConfig.isNotEmpty()) VideoPacket(4, 0, 0, audioConfig).write(out)
                        out.flush()
                        onReconnect()
                        onStatus("Передача начата. Ожидание подтверждения кадров сервером…")
                        // Reset only after a full handshake; repeated failures wait 1, 2, 4, 8,
                        // then 10 s each time.
                        backoff = 1_000L
                    }
                    while (running) {
                        // The 2 s timeout makes the loop recheck running at least that often while
                        // idle.
                        val frame = queue.poll(2, TimeUnit.SECONDS) ?: continue
                        frame.write(out)
                        out.flush()
                    }
                }
            } catch (exception: Exception) {
                // After stop, the exception caused by disconnect is expected and not reported.
                if (running) onStatus("Ошибка передачи (${exception.javaClass.simpleName}). Переподключение…")
            } finally {
                conn?.disconnect()
                connection = null
            }
            if (running) {
                SystemClock.sleep(backoff)
                backoff = (backoff * 2).coerceAtMost(10_000)
            }
        }
    }



    private fun reportLoop() {
        // -1 means no frame count has been seen since the camera was last reported offline.
        var last = -1L
        var stalled = 0
        while (running) {
            var connection: HttpsURLConnection? = null
            try {
                val url = URL("${baseUrl.trimEnd('/')}/v1/cameras/$cameraId/report")
                connection = url.openConnection() as HttpsURLConnection
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                connection.useCaches = false
                connection.setRequestProperty("Authorization", "Bearer $token")
                if (connection.responseCode == HttpsURLConnection.HTTP_OK) {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val report = JSONObject(body)
                    val frames = report.optLong("frames", 0L)
                    val online = report.optBoolean("online")
                    if (online && frames > last) {
                        last = frames
                        stalled = 0
                        onStatus("Сервер получает видео · $frames кадров")
                    } else if (online && last >= 0L) {
                        stalled++
                        onStatus(if (stalled >= 2) "Нет новых кадров на сервере · проверяем соединение" else "Ожидаем следующий видеокадр")
                    } else {
                        // An offline report resets tracking, so the next online count is taken as
                        // progress.
                        last = -1L
                        stalled = 0
                        onStatus("Ожидаем подключения камеры к серверу")
                    }
                }
            } catch (_: Exception) {
            } finally { connection?.disconnect() }
            // SystemClock.sleep ignores interrupts, so the 6 s wait is split into 1 s steps that
            // end soon after stop.
            repeat(6) { if (running) SystemClock.sleep(1_000) }
        }
    }
}
