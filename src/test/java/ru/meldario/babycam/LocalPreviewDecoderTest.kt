package ru.meldario.babycam

import android.graphics.SurfaceTexture
import android.view.Surface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalPreviewDecoderTest {
    @Before fun setUp() = Phone.setUp()
    @After fun tearDown() = Phone.tearDown()

    @Test fun waitsForAKeyFrame() {
        val decoder = LocalPreviewDecoder({})
        try {
            decoder.setSurface(Surface(SurfaceTexture(false)))
            decoder.setConfig(SurfaceEncoder.CONFIG)
            Phone.waitUntil("the decode thread's codec") { Phone.videoDecoders > 0 }
            // The key frame is told by its IDR unit alone, without the flag.
            val frames = listOf(0x41, 0x65, 0x41).mapIndexed { n, type -> byteArrayOf(0, 0, 0, 1, type.toByte(), n.toByte()) }
            frames.forEach { decoder.offer(VideoPacket(2, 0, 0, it)) }
            Phone.waitUntil("two frames decoded") { Phone.decoded.size >= 2 }
            Thread.sleep(300)
            assertEquals(frames.drop(1).map { String(it, Charsets.ISO_8859_1) }, Phone.decoded)
        } finally { decoder.stop() }
    }
}
