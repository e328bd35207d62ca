package ru.meldario.babycam

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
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
            uploader.setConfig(SurfaceEncoder.CONFIG)
            Phone.waitUntil("the push") { statuses.any { it.startsWith("Передача начата") } }
            repeat(3) { uploader.offer(VideoPacket(2, it == 0, it * 66_666L, byteArrayOf(0, 0, 0, 1, 0x41, it.toByte()))) }
            Phone.waitUntil("the frames counted, then two reports with no new frame") {
                statuses.dropWhile { it != "Сервер получает видео · 3 кадров" }.drop(1).take(2) ==
                    listOf("Ожидаем следующий видеокадр", "Нет новых кадров на сервере · проверяем соединение")
            }
        } finally { uploader.stop() }
    }

    @Test fun aRestartWaitsForTheOldThreads() {
        val statuses = CopyOnWriteArrayList<String>()
        val names = arrayOf("camera-upload", "camera-confirm", "babycam-aac-encoder")
        val others = Phone.threads(*names)
        val uploader = CameraUploader(Phone.SERVER, "yard", Phone.relay.cameraTokens.getValue("yard"), {}, statuses::add)
        val microphone = AudioCapture(uploader, statuses::add)
        uploader.start(); microphone.start()
        try {
            val first = Phone.threads(*names) - others.toSet()
            uploader.setConfig(SurfaceEncoder.CONFIG)
            Phone.waitUntil("the push and a report") { statuses.any { it.startsWith("Сервер получает видео") || it == "Ожидаем подключения камеры к серверу" } }
            microphone.stop(); microphone.start()
            uploader.stop(); uploader.start()
            assertEquals(3, first.size)
            assertEquals(emptyList<String>(), first.filter { it.isAlive }.map { it.name })
        } finally { microphone.stop(); uploader.stop() }
    }
}
