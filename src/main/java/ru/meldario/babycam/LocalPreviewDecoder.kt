/*
 * Decodes H.264 video packets onto a Surface on a background daemon thread. Other threads call
 * setSurface, setConfig, offer and stop, which share state with decodeLoop through volatile fields
 * and a bounded queue. Any change that needs a new decoder increments revision and clears the
 * queue. The loop compares revision with its own copy, tears down and rebuilds the MediaCodec when
 * they differ, and then submits nothing until a key frame arrives. Rendered frames and the output
 * size are reported through callbacks, and the codec is released when the loop exits.
 */
package ru.meldario.babycam

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * All three callbacks are invoked from the decoder thread, not from the caller's thread.
 */
class LocalPreviewDecoder(
    private val onError: (String) -> Unit,
    private val onFrame: ((Long) -> Unit)? = null,
    private val onVideoSize: ((Int, Int) -> Unit)? = null
) {
    /**
     * Holds at most 24 packets, and offer discards the oldest one when it is full, so the backlog
     * never grows past that.
     */
    private val queue = ArrayBlockingQueue<VideoPacket>(24)
    @Volatile private var running = true
    @Volatile private var surface: Surface? = null
    @Volatile private var config: ByteArray = ByteArray(0)
    @Volatile private var lastFrameAt: Long = 0L
    /**
     * Read by decodeLoop on each iteration; a value different from the loop's own copy triggers a
     * codec rebuild.
     */
    @Volatile private var revision: Long = 0

    /**
     * The thread starts in the constructor, so decodeLoop is already running before any setter is
     * called, and as a daemon it does not keep the process alive.
     */
    private val thread = Thread(::decodeLoop, "babycam-preview-decoder").apply {
        isDaemon = true
        start()
    }

    fun setSurface(newSurface: Surface?) {
        if (surface === newSurface) return
        // An invalid surface is stored as null, so the loop releases the old codec and creates
        // none until a valid surface arrives.
        surface = newSurface?.takeIf { it.isValid }
        revision++
        queue.clear()
        Log.i("BabyCamPreview", "surface changed: valid=${surface?.isValid == true}")
    }

    fun setConfig(bytes: ByteArray) {
        // Empty or byte-identical config is ignored, so a repeated config does not force a decoder
        // restart.
        if (bytes.isEmpty() || config.contentEquals(bytes)) return
        // Copied so that later changes to the caller's array cannot alter the stored config.
        config = bytes.copyOf()
        revision++
        queue.clear()
        Log.i("BabyCamPreview", "codec config received: ${bytes.size} bytes")
    }

    fun offer(packet: VideoPacket) {
        // Packets are dropped while stopped or without a valid surface, since no codec could
        // consume them.
        if (!running || surface?.isValid != true) return
        // Drop the oldest packet when the queue is full.
        if (!queue.offer(packet)) {
            queue.poll()
            queue.offer(packet)
        }
    }

    fun stop() {
        running = false
        revision++
        queue.clear()
        // Interrupting the thread wakes it from the 250 ms poll, so the loop sees running as false
        // promptly.
        thread.interrupt()
    }

    // Scans Annex B start codes for an IDR slice (NAL unit type 5).
    private fun hasIdr(bytes: ByteArray): Boolean {
        // For example, 00 00 00 01 65 00 matches the 4-byte start code at i=0, and 0x65 and 0x1f
        // gives 5, so the method returns true.
        var i = 0
        while (i + 4 < bytes.size) {
            if (bytes[i] == 0.toByte() && bytes[i + 1] == 0.toByte()) {
                var size = 0
                if (bytes[i + 2] == 1.toByte()) {
                    size = 3
                } else if (i + 3 < bytes.size && bytes[i + 2] == 0.toByte() && bytes[i + 3] == 1.toByte()) {
                    size = 4
                }
                if (size > 0 && i + size < bytes.size && (bytes[i + size].toInt() and 0x1f) == 5) return true
            }
            i++
        }
        return false
    }

    private fun decodeLoop() {
        var codec: MediaCodec? = null
        // revision starts at 0 and only grows, so -1 forces a codec build on the first pass.
        var decoderRevision = -1L
        val info = MediaCodec.BufferInfo()
        var waitingForKeyFrame = true
        var packetsSubmitted = 0
        var framesRendered = 0
        try {
            while (running) {
                val targetSurface = surface
                val currentRevision = revision
                if (decoderRevision != currentRevision) {
                    codec?.let {
                        try { it.stop() } catch (_: Exception) {}
                        try { it.release() } catch (_: Exception) {}
                    }
                    codec = null
                    decoderRevision = currentRevision
                    // A fresh decoder cannot use frames that depend on earlier ones, so input
                    // waits for the next key frame.
                    waitingForKeyFrame = true
                    val csd = AnnexB.spsPps(config)
                    // Without a valid surface or a non-null csd from the config, codec stays null
                    // and polled packets are discarded.
                    if (targetSurface != null && targetSurface.isValid && csd != null) {
                        try {
                            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720).apply {
                                setByteBuffer("csd-0", ByteBuffer.wrap(csd.first))
                                setByteBuffer("csd-1", ByteBuffer.wrap(csd.second))
                            }
                            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                            codec.configure(format, targetSurface, null, 0)
                            codec.start()
                            Log.i("BabyCamPreview", "decoder started")
                        } catch (error: Exception) {
                            Log.e("BabyCamPreview", "configure failed", error)
                            onError("Не удалось создать предпросмотр: ${error.javaClass.simpleName}")
                            // decoderRevision was already updated, so no retry happens until the
                            // revision changes again.
                            codec?.let { try { it.release() } catch (_: Exception) {} }
                            codec = null
                        }
                    }
                }
                var packet: VideoPacket? = null
                // An interrupt only leaves packet null; the while condition then re-checks
                // running.
                try { packet = queue.poll(250, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) {}
                val active = codec ?: continue
                val nextPacket = packet ?: continue
                // A revision change during the poll means this packet belongs to an outdated
                // decoder setup, so it is skipped.
                if (revision != decoderRevision || surface?.isValid != true || nextPacket.kind != 2) continue
                val isKey = nextPacket.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0 || hasIdr(nextPacket.bytes)
                if (waitingForKeyFrame && !isKey) continue
                if (isKey) waitingForKeyFrame = false
                try {
                    // Waits up to 10 ms for an input buffer; if none is free, this packet is
                    // dropped.
                    val inputIndex = active.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val input = active.getInputBuffer(inputIndex)
                        if (input != null && nextPacket.bytes.isNotEmpty() && nextPacket.bytes.size <= input.capacity()) {
                            input.clear()
                            input.put(nextPacket.bytes)
                            active.queueInputBuffer(inputIndex, 0, nextPacket.bytes.size, nextPacket.ptsUs, 0)
                            packetsSubmitted++
                            if (packetsSubmitted % 150 == 0) Log.i("BabyCamPreview", "submitted=$packetsSubmitted rendered=$framesRendered")
                        } else {
                            // An empty or oversized packet still returns the buffer to the codec
                            // as a zero-length input.
                            active.queueInputBuffer(inputIndex, 0, 0, nextPacket.ptsUs, 0)
                        }
                    }
                    var outputIndex = active.dequeueOutputBuffer(info, 0)
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val format = active.outputFormat
                        val w = format.getInteger(MediaFormat.KEY_WIDTH)
                        val h = format.getInteger(MediaFormat.KEY_HEIGHT)
                        if (w > 0 && h > 0) onVideoSize?.invoke(w, h)
                    }
                    var drained = 0
                    // At most 8 outputs are drained per packet, so the loop returns to feeding
                    // input.
                    while (outputIndex >= 0 && drained++ < 8) {
                        val render = info.size > 0
                        active.releaseOutputBuffer(outputIndex, render)
                        if (render) {
                            lastFrameAt = SystemClock.elapsedRealtime()
                            // onFrame fires on the first rendered frame and then when the counter
                            // is a multiple of 150.
                            if (framesRendered == 0 || framesRendered % 150 == 0) onFrame?.invoke(lastFrameAt)
                        }
                        framesRendered++
                        if (framesRendered % 150 == 0) Log.i("BabyCamPreview", "submitted=$packetsSubmitted rendered=$framesRendered")
                        outputIndex = active.dequeueOutputBuffer(info, 0)
                    }
                } catch (error: Exception) {
                    Log.e("BabyCamPreview", "decode failed", error)
                    onError("Ошибка декодирования предпросмотра: ${error.javaClass.simpleName}")
                    // Incrementing revision makes the next iteration release this codec and build
                    // a new one.
                    revision++
                }
            }
        } finally {
            codec?.let {
                try { it.stop() } catch (_: Exception) {}
                try { it.release() } catch (_: Exception) {}
            }
        }
    }
}
