package ru.meldario.babycam

import android.Manifest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CameraServiceTest {
    @Before fun setUp() = Phone.setUp()
    @After fun tearDown() = Phone.tearDown()

    private fun refusal(intent: android.content.Intent): String {
        Phone.statuses.clear()
        val service = Phone.startService(intent)
        Phone.idle()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(CameraService.isActive)
        return Phone.statuses.single()
    }

    @Test fun refusesBadStarts() {
        val request = "Укажите HTTPS, ID и токен; разрешите камеру"
        assertEquals(request, refusal(Phone.cameraIntent("Study", "token")))
        assertEquals(request, refusal(Phone.cameraIntent("study").putExtra(CameraService.EXTRA_URL, "http://monitor.example")))
        assertEquals("Недопустимый профиль видеопотока", refusal(Phone.cameraIntent("study", fps = 25)))
        assertEquals("Недопустимый профиль видеопотока", refusal(Phone.cameraIntent("study", bitrate = 5_000_001)))
        shadowOf(Phone.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(request, refusal(Phone.cameraIntent("study")))
    }

    @Test fun sixtyFpsFallsBackToThirty() {
        Phone.startService(Phone.cameraIntent("study", fps = 60))
        Phone.waitUntil("the capture session") { "Камера работает · ожидаем подтверждение сервера" in Phone.statuses }
        assertTrue("720p60 не поддерживается: камера будет работать при 30 FPS" in Phone.statuses)
        assertTrue("H.264: 1280×720 · 30 FPS (вместо 60) · 900 Кбит/с (запрошено)" in Phone.statuses)
    }

    @Test fun ignoresASecondStartBeforeTheCameraIsSetUp() {
        val earlier = ShadowLooper.getAllLoopers().toSet()
        val service = Robolectric.buildService(CameraService::class.java, Phone.cameraIntent("study")).create()
        // The camera thread holds the posted setup until both starts have run.
        val camera = shadowOf((ShadowLooper.getAllLoopers() - earlier).single { it.thread.name == "camera-encode" })
        camera.pause()
        service.startCommand(0, 1).startCommand(0, 2)
        camera.unPause()
        service.destroy()
        Phone.waitUntil("the helpers' threads to end") {
            Phone.threads("camera-upload", "camera-confirm", "babycam-aac-encoder", "babycam-talkback-study").isEmpty()
        }
    }
}
