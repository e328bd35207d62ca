package ru.meldario.babycam

import android.media.MediaCodec
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * One packet of the relay's wire format: kind as a byte, flags as an int, ptsUs as a long, then the
 * payload's length as an int and the payload. Kinds: 1 H.264 config, 2 H.264 frame, 4 AAC config,
 * 5 AAC frame (or, in the talk and speaker streams, 16 kHz mono PCM16).
 */
class VideoPacket(val kind: Int, val flags: Int, val ptsUs: Long, val bytes: ByteArray) {
    constructor(kind: Int, keyFrame: Boolean, ptsUs: Long, bytes: ByteArray) :
        this(kind, if (keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0, ptsUs, bytes)

    fun write(out: DataOutputStream) {
        out.writeByte(kind)
        out.writeInt(flags)
        out.writeLong(ptsUs)
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    companion object {
        /** Reads one packet; the end of the stream throws EOFException. */
        fun read(input: DataInputStream): VideoPacket {
            val kind = input.readUnsignedByte()
            val flags = input.readInt()
            val ptsUs = input.readLong()
            val bytes = ByteArray(input.readInt())
            input.readFully(bytes)
            return VideoPacket(kind, flags, ptsUs, bytes)
        }
    }
}
