package ru.meldario.babycam

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraUploaderTest {
    @Before fun setUp() = Phone.setUp()
    @After fun tearDown() = Phone.tearDown()

    @Test fun readsTheServersReport() {
        val statuses = CopyOnWriteArrayList<String>()
        val uploader = CameraUploader(Phone.SERVER, "yard", Phone.relay.cameraTokens.getValue("yard"), {}, statuses::add)
        uploader.start()
        try {
            Phone.waitUntil("the camera offline") { "Ожидаем подключения камеры к серверу" in statuses }
            uploader.setConfig(SurfaceEncoder.CONFIG)
            Phone.waitUntil("the push") { statuses.any { it.startsWith("Передача начата") } }
            repeat(3) { uploader.offer(VideoPacket(2, it == 0, it * 66_666L, byteArrayOf(0, 0, 0, 1, 0x41, it.toByte()))) }
            Phone.waitUntil("the frames counted") { "Сервер получает видео · 3 кадров" in statuses }
            Phone.waitUntil("a report with no new frame") { "Ожидаем следующий видеокадр" in statuses }
            Phone.waitUntil("a second one") { "Нет новых кадров на сервере · проверяем соединение" in statuses }
        } finally { uploader.stop() }
    }
}
