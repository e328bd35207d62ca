/*
 * Streams live AAC audio for one camera over HTTPS and plays it on a dedicated background thread
 * that reconnects after failures. start launches the worker loop, and stop clears the running flag
 * and disconnects the shared connection so that a blocked read fails and the loop exits. On each
 * connection, a config packet builds a MediaCodec decoder and a streaming AudioTrack, and audio
 * packets are decoded and written to the track as 16-bit PCM. Status messages reach onStatus from
 * the worker thread.
 */
package ru.meldario.babycam

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.net.URL
import java.nio.ByteBuffer
import javax.net.ssl.HttpsURLConnection

class AudioReceiver(
    private val url: String,
    private val cameraId: String,
    private val token: String,
    private val onStatus: (String) -> Unit
) {
    /**
     * These fields are volatile because stop runs on the caller's thread while loop reads and
     * writes them on the worker thread.
     */
    @Volatile private var running = false
    @Volatile private var connection: HttpsURLConnection? = null
    @Volatile private var player: AudioTrack? = null
    private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "babycam-audio-$cameraId").also { it.start() }
    }

    /**
     * Disconnecting makes a read blocked inside the worker throw, so the loop reaches its finally
     * block and then sees running is false.
     */
    fun stop() {
        running = false
        connection?.disconnect()
        thread?.interrupt()
        try { player?.pause(); player?.flush() } catch (_: Exception) {}
    }

    /**
     * Each pass opens one connection and reads packets until an error or stop, then releases
     * everything and waits 2 s before the next pass while running stays true.
     */
    private fun loop() {
        while (running) {
            var conn: HttpsURLConnection? = null
            var decoder: MediaCodec? = null
            var audio: AudioTrack? = null
            try {
                val endpoint = URL("${url.trimEnd('/')}/v1/cameras/$cameraId/listen")
                // A non-HTTPS URL throws here, and the catch treats that like any other failure,
                // so it is retried every 2 s.
                require(endpoint.protocol == "https")
                conn = endpoint.openConnection() as HttpsURLConnection
                connection = conn
                conn.connectTimeout = 12000
                conn.readTimeout = 30000
                conn.useCaches = false
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Accept", "application/x-babycam-aac")
                val code = conn.responseCode
                // A 401 response reports the status and returns from loop, which ends the worker
                // with no further retries.
                if (code == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    onStatus("Нет доступа к звуку")
                    return
                }
                if (code != HttpsURLConnection.HTTP_OK) throw IllegalStateException("Аудиоканал недоступен: $code")
                val input = DataInputStream(BufferedInputStream(conn.inputStream, 16384))
                while (running) {
                    val packet = VideoPacket.read(input)
                    // kind 4 carries the AAC decoder config (csd-0), kind 5 an encoded audio frame
                    if (packet.kind == 4) {
                        // Any earlier decoder and track are torn down first, so a new config
                        // packet in the middle of a stream restarts playback from scratch.
                        try { decoder?.stop() } catch (_: Exception) {}
                        decoder?.release()
                        decoder = null
                        try { audio?.pause(); audio?.flush() } catch (_: Exception) {}
                        audio?.release()
                        audio = null
                        player = null
                        // Rate and channel count are fixed at 44100 Hz mono, whatever the config
                        // bytes describe.
                        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(packet.bytes))
                        decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                            configure(format, null, null, 0)
                            start()
                        }
                        // Uses four times the platform minimum with a floor of 16384 bytes. For
                        // example, a minimum of 3528 gives 14112, which is raised to 16384.
                        val buffer = maxOf(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4, 16384)
                        audio = AudioTrack.Builder().setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(44100).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(buffer).build()
                        // Published so that stop can pause and flush the track from another
                        // thread.
                        player = audio
                        audio.play()
                        onStatus("Звук включён только для этой камеры")
                    } else if (packet.kind == 5 && decoder != null) {
                        val dec = decoder!!
                        // Waits up to 100 ms for a free input buffer. If none is free, this frame
                        // is dropped, but finished output is still drained below.
                        val inputIndex = dec.dequeueInputBuffer(100000)
                        if (inputIndex >= 0) {
                            val inputBuffer = dec.getInputBuffer(inputIndex) ?: continue
                            // A frame larger than the input buffer is skipped instead of
                            // overflowing it.
                            if (packet.bytes.size > inputBuffer.capacity()) continue
                            inputBuffer.clear()
                            inputBuffer.put(packet.bytes)
                            dec.queueInputBuffer(inputIndex, 0, packet.bytes.size, packet.ptsUs, 0)
                        }
                        val info = MediaCodec.BufferInfo()
                        // A zero timeout drains only output that is already ready. Any negative
                        // code, such as try-again or format-changed, ends the drain.
                        var output = dec.dequeueOutputBuffer(info, 0)
                        while (output >= 0) {
                            if (info.size > 0) {
                                val raw = dec.getOutputBuffer(output)
                                if (raw != null) {
                                    // Narrows the buffer to this output's slice so that get copies
                                    // exactly info.size bytes.
                                    raw.position(info.offset)
                                    raw.limit(info.offset + info.size)
                                    val pcm = ByteArray(info.size)
                                    raw.get(pcm)
                                    // A blocking write paces the reading loop to the playback
                                    // rate.
                                    audio?.write(pcm, 0, pcm.size, AudioTrack.WRITE_BLOCKING)
                                }
                            }
                            // Each output buffer must be returned to the codec, or the decoder
                            // runs out of buffers.
                            dec.releaseOutputBuffer(output, false)
                            output = dec.dequeueOutputBuffer(info, 0)
                        }
                    }
                }
            } catch (_: Exception) {
                if (running) onStatus("Нет звука. Переподключение…")
            } finally {
                // player is cleared before the track is released so that a concurrent stop does
                // not act on a released track.
                player = null
                try { audio?.pause(); audio?.flush() } catch (_: Exception) {}
                audio?.release()
                try { decoder?.stop() } catch (_: Exception) {}
                decoder?.release()
                conn?.disconnect()
                connection = null
            }
            if (running) SystemClock.sleep(2_000)
        }
    }
}
