package ru.meldario.babycam

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class AnnexBTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test fun standardizeConvertsOnlyWholeLengthPrefixedBuffers() {
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2),
            AnnexB.standardize(bytes(0, 0, 0, 2, 0x67, 1, 0, 0, 0, 2, 0x68, 2)))
        val annexB = bytes(0, 0, 1, 0x65, 9)
        assertSame(annexB, AnnexB.standardize(annexB))
        // A first unit of 300 bytes: its length, 00 00 01 2C, is no start code.
        val slice = ByteArray(300) { 0x65 }
        assertArrayEquals(bytes(0, 0, 0, 1) + slice, AnnexB.standardize(bytes(0, 0, 1, 0x2c) + slice))
        // A length running past the end: one start code before the whole buffer.
        assertArrayEquals(bytes(0, 0, 0, 1, 0, 0, 0, 9, 0x65), AnnexB.standardize(bytes(0, 0, 0, 9, 0x65)))
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x68), AnnexB.codecConfig(bytes(0, 0, 0, 1, 0x67), bytes(0, 0, 0, 1, 0x68)))
    }

    @Test fun spsPpsNeedsBoth() {
        val (sps, pps) = AnnexB.spsPps(bytes(0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3))!!
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 1, 2), sps)
        assertArrayEquals(bytes(0, 0, 0, 1, 0x68, 3), pps)
        assertNull(AnnexB.spsPps(bytes(0, 0, 0, 1, 0x67, 1, 2, 0, 0, 1, 0x65, 4)))
    }
}
