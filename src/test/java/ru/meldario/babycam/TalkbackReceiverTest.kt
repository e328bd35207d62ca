/*
 * Checks talkback end to end: a camera service streams as den, a full-screen monitor holds the
 * talk button, and the 16 kHz microphone's PCM must reach the camera's speaker unchanged through
 * the relay.
 */
package ru.meldario.babycam

import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TalkbackReceiverTest {
    @Before fun setUp() = Phone.setUp()
    @After fun tearDown() = Phone.tearDown()

    @Test fun monitorVoiceIsHeardOnCamera() {
        Phone.startService(Phone.cameraIntent("den"))
        val monitor = Phone.fullscreen("den")
        assertEquals("Передаём голос на камеру…", Phone.holdToTalk(monitor, retryNoSpeaker = true))
        // 6400 bytes are 200 ms at two bytes a sample and 16 kHz.
        Phone.waitUntil("the voice on the camera's speaker") { Phone.heard(16_000).size >= 6400 }
        Phone.touch(Phone.view(monitor, "Говорю…"), MotionEvent.ACTION_UP)
        val heard = Phone.heard(16_000)
        val spoken = synchronized(Phone.spoken) { Phone.spoken.toByteArray() }
        // What was heard must equal the start of what was spoken, since the microphone keeps
        // recording after the last chunk played.
        assertArrayEquals(spoken.copyOf(heard.size), heard)
    }
}
