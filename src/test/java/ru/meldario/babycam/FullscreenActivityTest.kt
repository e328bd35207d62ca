package ru.meldario.babycam

import android.content.pm.ActivityInfo
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FullscreenActivityTest {
    @Before fun setUp() = Phone.setUp()
    @After fun tearDown() = Phone.tearDown()

    private fun video(screen: FullscreenActivity) = Phone.views(screen.window.decorView).filterIsInstance<TextureView>().single()

    @Test fun showsCameraVideo() {
        Phone.startService(Phone.cameraIntent("attic"))
        val screen = Phone.fullscreen("attic")
        assertEquals("●  Подключение изображения…", Phone.description(screen).text)
        Phone.surfaceReady(video(screen))
        Phone.waitUntil("the camera's video in the monitor's decoder, and a new status") {
            Phone.decoded.any { it in Phone.filmed } && Phone.description(screen).text != "●  Подключение изображения…"
        }
    }

    @Test fun soundPlaysAndToggles() {
        Phone.startService(Phone.cameraIntent("balcony"))
        val screen = Phone.fullscreen("balcony")
        Phone.surfaceReady(video(screen))
        Phone.waitUntil("the camera's sound on the monitor's speaker") { Phone.heard(44_100).size >= 8192 }
        // What plays is the microphone's PCM, through the AAC encoder and decoder.
        val played = Phone.heard(44_100).map { it.toInt() and 0xff }
        assertTrue(played.take(4096).zipWithNext().all { (a, b) -> b == (a + 1) % 251 })
        Phone.view(screen, "Звук: вкл.").performClick()
        Thread.sleep(500)
        val silentFrom = Phone.heard(44_100).size
        Thread.sleep(600)
        assertEquals(silentFrom, Phone.heard(44_100).size)
        Phone.view(screen, "Звук: выкл.").performClick()
        Phone.waitUntil("the sound again") { Phone.heard(44_100).size > silentFrom + 8192 }
    }

    @Test fun talkRefusals() {
        assertEquals("Камера не подключила динамик", Phone.holdToTalk(Phone.fullscreen("porch")))
        assertEquals("Нет доступа к голосовой связи", Phone.holdToTalk(Phone.fullscreen("porch", "wrong-monitor-token-0123456789abcdef")))
        // Another parent talks to a streaming camera.
        Phone.startService(Phone.cameraIntent("cellar"))
        var other: MonitorTalkTransmitter? = null
        Phone.waitUntil("another parent's talk") {
            val talking = AtomicBoolean()
            other?.stop()
            other = MonitorTalkTransmitter(Phone.SERVER, "cellar", Phone.relay.monitorToken) { active, _ -> if (active) talking.set(true) }.also { it.start() }
            Thread.sleep(300)
            talking.get()
        }
        assertEquals("С этой камерой уже разговаривают", Phone.holdToTalk(Phone.fullscreen("cellar")))
        other?.stop()
    }

    @Suppress("DEPRECATION")
    @Test fun controls() {
        val screen = Phone.fullscreen("porch")
        val rotate = Phone.view(screen, "Повернуть")
        rotate.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+land")
        rotate.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.requestedOrientation)

        val bars = Phone.view(screen, "Повернуть").parent as View
        video(screen).performClick()
        assertEquals(View.GONE, bars.visibility)
        video(screen).performClick()
        assertEquals(View.VISIBLE, bars.visibility)

        // Back stops a talk first, shows hidden bars next, and only then leaves.
        Phone.touch(Phone.view(screen, "Говорить"), MotionEvent.ACTION_DOWN)
        assertEquals("Говорю…", Phone.view(screen, "Говорю…").text)
        screen.onBackPressed()
        assertEquals("Говорить", Phone.view(screen, "Говорить").text)
        video(screen).performClick()
        screen.onBackPressed()
        assertEquals(View.VISIBLE, bars.visibility)
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }
}
