package ru.meldario.babycam

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Plays the parents' voice on the camera phone: reads the speaker stream of kind 5 packets, each
 * a chunk of 16 kHz mono PCM16, and writes them to an AudioTrack.
 */
class TalkbackReceiver(
    private val url: String,
    private val cameraId: String,
    private val token: String,
    private val onStatus: (String) -> Unit
) {
    @Volatile private var running = false
    @Volatile private var connection: HttpsURLConnection? = null
    @Volatile private var player: AudioTrack? = null
    private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "babycam-talkback-$cameraId").also { it.start() }
    }

    fun stop() {
        running = false
        // Disconnecting unblocks the worker's pending read.
        connection?.disconnect()
        thread?.interrupt()
        try { player?.pause(); player?.flush() } catch (_: Exception) {}
    }

    private fun loop() {
        val sampleRate = 16_000
        while (running) {
            var conn: HttpsURLConnection? = null
            var audio: AudioTrack? = null
            try {
                val endpoint = URL("${url.trimEnd('/')}/v1/cameras/$cameraId/speaker")
                require(endpoint.protocol == "https")
                conn = endpoint.openConnection() as HttpsURLConnection
                connection = conn
                conn.connectTimeout = 12000
                conn.readTimeout = 0
                conn.useCaches = false
                conn.setRequestProperty("Authorization", "Bearer $token")
                val code = conn.responseCode
                if (code == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    onStatus("Динамик камеры: токен не принят")
                    return
                }
                if (code != HttpsURLConnection.HTTP_OK) throw IllegalStateException("Канал динамика недоступен: $code")
                val buffer = maxOf(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4, 8192)
                audio = AudioTrack.Builder().setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(buffer).build()
                player = audio
                audio.play()
                val input = DataInputStream(BufferedInputStream(conn.inputStream, 8192))
                while (running) {
                    val packet = VideoPacket.read(input)
                    // kind 5 carries raw PCM16 voice from the monitor
                    if (packet.kind == 5) audio.write(packet.bytes, 0, packet.bytes.size, AudioTrack.WRITE_BLOCKING)
                }
            } catch (_: Exception) {
                if (running) onStatus("Динамик камеры: нет связи. Переподключение…")
            } finally {
                player = null
                try { audio?.pause(); audio?.flush() } catch (_: Exception) {}
                audio?.release()
                conn?.disconnect()
                connection = null
            }
            if (running) SystemClock.sleep(2_000)
        }
    }
}
