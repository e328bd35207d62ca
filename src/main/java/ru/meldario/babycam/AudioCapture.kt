/*
 * Records 44.1 kHz mono 16-bit PCM from the microphone on a worker thread, encodes it to AAC-LC at
 * 48 kbit/s with MediaCodec, and passes each encoded frame to the uploader as a VideoPacket of
 * type 5 with the codec's timestamp. The csd-0 config from the output format goes to
 * setAudioConfig instead. start launches the worker; stop clears running, stops the recorder to
 * end the blocking read and interrupts the thread. The worker owns the AudioRecord and codec and
 * releases both on exit.
 */
package ru.meldario.babycam

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import kotlin.math.max

class AudioCapture(private val uploader: CameraUploader, private val status: (String) -> Unit) {
    @Volatile private var running = false
    /**
     * Volatile because stop() runs on another thread and calls stop on this recorder to break a
     * blocking read.
     */
    @Volatile private var recorder: AudioRecord? = null
    private var worker: Thread? = null

    fun start() {
        if (running) return
        // The worker of an earlier start ends first, so it never sees running again.
        worker?.join()
        running = true
        worker = Thread(::encodeLoop, "babycam-aac-encoder").also { it.start() }
    }

    fun stop() {
        // Cleared before stopping the recorder, so an exception this causes in the worker is not
        // reported through status.
        running = false
        try { recorder?.stop() } catch (_: Exception) {}
        worker?.interrupt()
    }

    private fun encodeLoop() {
        val sampleRate = 44100
        val channels = 1
        var record: AudioRecord? = null
        var codec: MediaCodec? = null
        try {
            val min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (min <= 0) throw IllegalStateException("Микрофон не поддерживает PCM")
            // Twice the platform minimum, but never below 8192 bytes.
            record = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(min * 2, 8192))
            recorder = record
            if (record.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("Микрофон не инициализирован")
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 48_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192)
            }
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw IllegalStateException("Не удалось включить микрофон")

            val pcm = ByteArray(4096)
            val info = MediaCodec.BufferInfo()
            var pcmBytes = 0L
            while (running) {
                val read = record.read(pcm, 0, pcm.size, AudioRecord.READ_BLOCKING)
                // On a failed or empty read the loop checks running again.
                if (read <= 0) continue
                // Waits up to 100 ms for an input buffer. If none is free, this PCM chunk is
                // dropped and pcmBytes does not advance, so later timestamps close the gap.
                val input = codec.dequeueInputBuffer(100_000)
                if (input >= 0) {
                    val buffer = codec.getInputBuffer(input) ?: continue
                    buffer.clear()
                    buffer.put(pcm, 0, read)
                    // 16-bit mono PCM: two bytes per sample
                    val pts = pcmBytes / 2 * 1_000_000L / sampleRate
                    codec.queueInputBuffer(input, 0, read, pts, 0)
                    pcmBytes += read
                }
                var output = codec.dequeueOutputBuffer(info, 0)
                // Drains every ready output without waiting; a format change is handled inside the
                // same loop.
                while (output >= 0 || output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val csd0 = codec.outputFormat.getByteBuffer("csd-0")
                        if (csd0 != null) {
                            val bytes = ByteArray(csd0.remaining())
                            csd0.get(bytes)
                            if (bytes.isNotEmpty()) uploader.setAudioConfig(bytes)
                        }
                    } else {
                        try {
                            // Buffers flagged as codec config are skipped because the config is
                            // taken from csd-0 on format change.
                            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                                val buffer = codec.getOutputBuffer(output)
                                if (buffer != null) {
                                    buffer.position(info.offset)
                                    buffer.limit(info.offset + info.size)
                                    val bytes = ByteArray(info.size)
                                    buffer.get(bytes)
                                    uploader.offer(VideoPacket(5, 0, info.presentationTimeUs, bytes))
                                }
                            }
                        } finally {
                            // Runs even if offer throws, so the codec keeps its output buffers.
                            codec.releaseOutputBuffer(output, false)
                        }
                    }
                    output = codec.dequeueOutputBuffer(info, 0)
                }
            }
        } catch (error: Exception) {
            if (running) status("Ошибка микрофона или AAC-кодека")
        } finally {
            // Cleared first, so a later stop() call does not reach this recorder.
            recorder = null
            try { record?.stop() } catch (_: Exception) {}
            record?.release()
            try { codec?.stop() } catch (_: Exception) {}
            codec?.release()
        }
    }
}
