/*
 * Robolectric tests drive MainActivity through views found by their labels, and check the camera
 * service and monitor tiles the screen starts against the relay reached through Phone. Each test
 * opens a screen with Phone.open, fills fields found by their hints and clicks buttons. It then
 * runs the service intent the click queued through Phone.startService, or polls with
 * Phone.waitUntil, which idles the main looper between checks. Phone.setUp before and
 * Phone.tearDown after each test reset the shared frame, decoder and status lists, so a test's
 * assertions see only its own frames.
 */
package ru.meldario.babycam

import android.content.Intent
import android.view.TextureView
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() = Phone.setUp()
    @After fun tearDown() = Phone.tearDown()

    /**
     * Fills the ID and token fields, found by their hints, so that a later start click reads them;
     * the screen stays open until Phone.tearDown closes it.
     */
    private fun cameraScreen(id: String, token: String): MainActivity = Phone.open(MainActivity::class.java).also {
        (Phone.view(it, "ID камеры") as EditText).setText(id)
        (Phone.view(it, "Токен камеры") as EditText).setText(token)
    }

    /** Start pressed on the screen: the service it asks for runs as the system would run it. */
    private fun start(screen: MainActivity) = Phone.view(screen, "Начать трансляцию").performClick().let {
        // The click only queues the intent on the shadow. Running it through Phone.startService
        // creates the service and delivers onStartCommand, and the returned controller gives the
        // test the service itself.
        Phone.startService(shadowOf(screen).nextStartedService)
    }

    @Test fun startFromScreenReachesServer() {
        val screen = cameraScreen("nursery", Phone.relay.cameraTokens.getValue("nursery"))
        val service = start(screen)
        Phone.waitUntil("the server's confirmation") { Phone.texts(screen).any { it.startsWith("Сервер получает видео · ") } }
        assertEquals("Остановить трансляцию", Phone.view(screen, "Остановить трансляцию").text)
        // The notification opens the main screen.
        shadowOf(service.get()).lastForegroundNotification.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(Phone.app).nextStartedActivity.component!!.className)
    }

    @Test fun refusedStartShowsServiceRefusal() {
        // An empty token must be refused: the test expects the refusal text on the screen, the
        // service stopped by itself and CameraService.isActive false.
        val screen = cameraScreen("nursery", "")
        val service = start(screen)
        Phone.idle()
        assertTrue(Phone.texts(screen).contains("Укажите HTTPS, ID и токен; разрешите камеру"))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(CameraService.isActive)
    }

    @Test fun stopEndsStreaming() {
        val screen = cameraScreen("hall", Phone.relay.cameraTokens.getValue("hall"))
        val service = start(screen)
        // More than three filmed frames show that the encoder is running, since Phone's camera
        // thread records a frame only once the encoder has taken it.
        Phone.waitUntil("the camera at work") { Phone.filmed.size > 3 }
        Phone.view(screen, "Остановить трансляцию").performClick()
        // The stop click is another start request, carrying ACTION_STOP; the test delivers it by
        // hand below, as start id 2, after a late status has been queued.
        val stop = shadowOf(screen).nextStartedService
        assertEquals(CameraService.ACTION_STOP, stop.action)
        // A status the service sent before it handled the stop still arrives.
        Phone.app.sendBroadcast(Intent(CameraService.ACTION_STATUS).setPackage(Phone.app.packageName)
            .putExtra(CameraService.EXTRA_STATUS, "Сервер получает видео · 4 кадров"))
        Phone.idle()
        // The stop is delivered after the late streaming status has been handled, so the screen
        // must still end in the stopped state rather than show that status.
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertFalse(CameraService.isActive)
        Phone.idle()
        assertTrue(Phone.texts(screen).containsAll(listOf("Начать трансляцию", "Трансляция остановлена")))
        // A second click must queue a fresh ACTION_START, showing that the button went back to
        // starting.
        Phone.view(screen, "Начать трансляцию").performClick()
        assertEquals(CameraService.ACTION_START, shadowOf(screen).nextStartedService.action)
    }

    @Test fun previewShowsWhatCameraSends() {
        val screen = Phone.open(MainActivity::class.java)
        // The preview's single TextureView gets its surface by hand, as the system would provide
        // it once the view is shown.
        Phone.surfaceReady(Phone.views(screen.window.decorView).filterIsInstance<TextureView>().single())
        Phone.startService(Phone.cameraIntent("kitchen"))
        // Both shadow video codecs copy bytes through unchanged, so a decoded buffer equal to a
        // filmed frame shows that the frame reached the preview's decoder.
        Phone.waitUntil("a filmed frame in the preview's decoder") { Phone.decoded.any { it in Phone.filmed } }
    }

    private fun monitorScreen(cameras: String): MainActivity = Phone.open(MainActivity::class.java).also {
        (Phone.view(it, "Токен монитора") as EditText).setText(Phone.relay.monitorToken)
        (Phone.view(it, "ID камер через запятую") as EditText).setText(cameras)
        // Saving applies the monitor token and the camera list, which gives one tile per listed
        // ID.
        Phone.view(it, "Сохранить").performClick()
    }

    @Test fun tileShowsStreamingCamera() {
        Phone.startService(Phone.cameraIntent("garden"))
        val screen = monitorScreen("garden, porch")
        val textures = Phone.views(screen.window.decorView).filterIsInstance<TextureView>()
        assertEquals(3, textures.size) // the camera's own preview, then a tile per camera
        // Only the tiles get surfaces; the first TextureView is the camera's own preview.
        textures.drop(1).forEach(Phone::surfaceReady)
        assertEquals(setOf("garden", "porch"), screen.tileReceivers.keys)
        Phone.waitUntil("the tile's video in its decoder") { Phone.decoded.any { it in Phone.filmed } }
        // Nothing streams as porch, so its tile must settle on the offline status.
        Phone.waitUntil("the offline camera's status") { Phone.texts(screen).contains("Камера не в сети") }
    }

    @Test fun tapOnTileOpensFullscreen() {
        val screen = monitorScreen("porch")
        (Phone.view(screen, "porch").parent as android.view.View).performClick()
        val open: Intent = shadowOf(screen).nextStartedActivity
        assertEquals(FullscreenActivity::class.java.name, open.component!!.className)
        // The extras are the camera ID, the server URL and a display name, which here is the ID as
        // it was typed.
        assertEquals(listOf("porch", Phone.SERVER, "porch"), listOf("id", "url", "name").map(open::getStringExtra))
    }
}
