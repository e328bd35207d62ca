package ru.meldario.babycam

import java.io.ByteArrayOutputStream

/** Приводит буферы MediaCodec с длинами NAL-блоков к формату Annex B со стартовыми кодами. */
object AnnexB {
    private val prefix = byteArrayOf(0, 0, 0, 1)

    fun standardize(data: ByteArray): ByteArray {
        if (data.isEmpty()) return data
        var pos = 0
        val result = ByteArrayOutputStream()
        while (pos + 4 <= data.size) {
            // Reads a 4-byte big-endian NAL length. For example, bytes 00 00 01 2C give 300.
            val len = (data[pos].toInt() and 0xff shl 24) or
                (data[pos + 1].toInt() and 0xff shl 16) or
                (data[pos + 2].toInt() and 0xff shl 8) or
                (data[pos + 3].toInt() and 0xff)
            // A zero length, or one running past the end of the buffer, ends the scan.
            if (len <= 0 || len > data.size - pos - 4) break
            result.write(prefix)
            result.write(data, pos + 4, len)
            pos += 4 + len
        }
        // Only a buffer made up exactly of length-prefixed units is converted, even where a length
        // such as 00 00 01 2C reads like a start code. Otherwise a buffer that already starts with
        // a 3- or 4-byte start code is returned unchanged, and any other gets one prepended.
        if (pos == data.size && result.size() > 0) return result.toByteArray()
        return if (hasStartCode(data)) data else prefix + data
    }

    private fun hasStartCode(b: ByteArray): Boolean =
        b.size >= 4 && b[0].toInt() == 0 && b[1].toInt() == 0 && (b[2].toInt() == 1 || (b[2].toInt() == 0 && b[3].toInt() == 1))

    fun codecConfig(first: ByteArray?, second: ByteArray?): ByteArray {
        val out = ByteArrayOutputStream()
        arrayOf(first, second).filter { it != null && it.isNotEmpty() }.forEach { out.write(standardize(it!!)) }
        return out.toByteArray()
    }

    fun spsPps(config: ByteArray): Pair<ByteArray, ByteArray>? {
        val found = linkedMapOf<Int, ByteArray>()
        var i = 0
        while (i < config.size) {
            val n = startCodeLength(config, i)
            if (n == 0) { i++; continue }
            val a = i + n
            var b = a
            while (b < config.size && startCodeLength(config, b) == 0) b++
            if (a < b) when (config[a].toInt() and 0x1f) {
                7 -> found[7] = prefix + config.copyOfRange(a, b)
                8 -> found[8] = prefix + config.copyOfRange(a, b)
            }
            i = b
        }
        // Null unless both SPS and PPS were found.
        return found[7]?.let { sps -> found[8]?.let { pps -> sps to pps } }
    }

    private fun startCodeLength(config: ByteArray, i: Int): Int = when {
        i + 3 < config.size && config[i].toInt() == 0 && config[i + 1].toInt() == 0 && config[i + 2].toInt() == 0 && config[i + 3].toInt() == 1 -> 4
        i + 2 < config.size && config[i].toInt() == 0 && config[i + 1].toInt() == 0 && config[i + 2].toInt() == 1 -> 3
        else -> 0
    }
}
