/*
 * The relay server's stand-in. The real server behind https://monitor.example can't be had here,
 * so this small working one takes its place: an HTTPS server on 127.0.0.1:443 (JDK
 * com.sun.net.httpserver) with a self-signed certificate for monitor.example. It checks the
 * tokens of relay.properties, relays each camera's pushed packets to its watchers (kinds 1, 2) and
 * listeners (kinds 4, 5), keeps the last configs for late joiners, counts frames for the report,
 * and relays the monitor's talk to the camera's speaker stream. The JVMs that run the app resolve
 * monitor.example to 127.0.0.1 (stubs/hosts) and trust its certificate (stubs/truststore.p12).
 */
package relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Properties
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class RelayServer(settingsFile: File = File("stubs/relay.properties")) {
    private val settings = Properties().apply { settingsFile.reader().use(::load) }
    val monitorToken: String = settings.getProperty("monitor.token")
    val cameraTokens: Map<String, String> = settings.stringPropertyNames()
        .filter { it.startsWith("camera.") }.associate { it.removePrefix("camera.") to settings.getProperty(it) }
    private val cameras = ConcurrentHashMap<String, Camera>()
    private var server: HttpsServer? = null

    /** One packet as it travels: its kind and its encoded bytes. */
    private class Packet(val kind: Int, val encoded: ByteArray)

    /** A stream to one client; an empty packet ends it. */
    private class Subscriber { val queue = ArrayBlockingQueue<Packet>(512) }

    private class Camera {
        @Volatile var pushes = 0
        @Volatile var frames = 0L
        @Volatile var videoConfig: Packet? = null
        @Volatile var audioConfig: Packet? = null
        @Volatile var talking = false
        val watchers = CopyOnWriteArrayList<Subscriber>()
        val listeners = CopyOnWriteArrayList<Subscriber>()
        val speakers = CopyOnWriteArrayList<Subscriber>()
    }

    private val end = Packet(-1, ByteArray(0))

    fun start(port: Int = 443): RelayServer {
        val keys = KeyStore.getInstance("PKCS12").apply {
            File("stubs/relay-keystore.p12").inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 64).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { Thread(it, "relay").apply { isDaemon = true } }
            createContext("/v1/cameras/") { exchange ->
                try { handle(exchange) } catch (_: Exception) {} finally { exchange.close() }
            }
            start()
        }
        return this
    }

    fun stop() { server?.stop(0) }

    private fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.removePrefix("/v1/cameras/").split('/')
        val id = parts.getOrNull(0).orEmpty()
        val call = parts.getOrNull(1).orEmpty()
        val given = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val monitorCall = call in setOf("watch", "listen", "talk-check", "talk")
        val expected = if (monitorCall) monitorToken else cameraTokens[id]
        if (expected == null || given != expected) return exchange.sendResponseHeaders(401, -1)
        val camera = cameras.getOrPut(id, ::Camera)
        when ("${exchange.requestMethod} $call") {
            "GET check" -> exchange.sendResponseHeaders(204, -1)
            "POST push" -> push(exchange, camera)
            "GET report" -> {
                val body = """{"online": ${camera.pushes > 0}, "frames": ${camera.frames}}""".toByteArray()
                exchange.responseHeaders.set("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            "GET watch" -> if (camera.pushes == 0) exchange.sendResponseHeaders(503, -1)
                else stream(exchange, camera.watchers, listOfNotNull(camera.videoConfig), null)
            "GET listen" -> if (camera.pushes == 0) exchange.sendResponseHeaders(503, -1)
                else stream(exchange, camera.listeners, listOfNotNull(camera.audioConfig), null)
            "GET speaker" -> stream(exchange, camera.speakers, emptyList(), encode(5, 0, 0, ByteArray(0)))
            "GET talk-check" -> exchange.sendResponseHeaders(
                if (camera.talking) 409 else if (camera.speakers.isEmpty()) 503 else 204, -1)
            "POST talk" -> talk(exchange, camera)
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun push(exchange: HttpExchange, camera: Camera) {
        synchronized(camera) { camera.pushes++ }
        try {
            val input = DataInputStream(BufferedInputStream(exchange.requestBody))
            while (true) {
                val packet = readPacket(input) ?: break
                when (packet.kind) {
                    1 -> { camera.videoConfig = packet; relay(camera.watchers, packet) }
                    2 -> { camera.frames++; relay(camera.watchers, packet) }
                    4 -> { camera.audioConfig = packet; relay(camera.listeners, packet) }
                    5 -> relay(camera.listeners, packet)
                }
            }
            exchange.sendResponseHeaders(204, -1)
        } finally {
            synchronized(camera) {
                // The camera is offline once its last push ends: its watchers and listeners end too.
                if (--camera.pushes == 0) (camera.watchers + camera.listeners).forEach { it.queue.offer(end) }
            }
        }
    }

    private fun talk(exchange: HttpExchange, camera: Camera) {
        synchronized(camera) {
            if (camera.talking) return exchange.sendResponseHeaders(409, -1)
            camera.talking = true
        }
        try {
            val input = DataInputStream(BufferedInputStream(exchange.requestBody))
            while (true) {
                val packet = readPacket(input) ?: break
                if (packet.kind == 5) relay(camera.speakers, packet)
            }
            exchange.sendResponseHeaders(204, -1)
        } finally { camera.talking = false }
    }

    /**
     * Streams the kept packets, then live ones, until the stream ends or the client leaves. An idle
     * stream sends its keep-alive each second, so that a client that has left is noticed.
     */
    private fun stream(exchange: HttpExchange, to: MutableList<Subscriber>, kept: List<Packet>, keepAlive: ByteArray?) {
        val subscriber = Subscriber()
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        kept.forEach { out.write(it.encoded) }
        out.flush()
        to.add(subscriber)
        try {
            while (true) {
                val packet = subscriber.queue.poll(1, TimeUnit.SECONDS)
                if (packet === end) break
                out.write(packet?.encoded ?: keepAlive ?: continue)
                out.flush()
            }
        } finally { to.remove(subscriber) }
    }

    private fun relay(to: List<Subscriber>, packet: Packet) { to.forEach { it.queue.offer(packet) } }

    private fun readPacket(input: DataInputStream): Packet? = try {
        val kind = input.readUnsignedByte()
        val flags = input.readInt()
        val pts = input.readLong()
        val bytes = ByteArray(input.readInt()).also(input::readFully)
        Packet(kind, encode(kind, flags, pts, bytes))
    } catch (_: EOFException) { null }

    private fun encode(kind: Int, flags: Int, pts: Long, bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { buffer ->
            DataOutputStream(buffer).apply { writeByte(kind); writeInt(flags); writeLong(pts); writeInt(bytes.size); write(bytes) }
        }.toByteArray()

    companion object {
        /** Starts the stand-in once per JVM; a port already held by it is left as it is. */
        fun startOnce(): RelayServer = RelayServer().also { try { it.start() } catch (_: BindException) {} }
    }
}

/** Runs the stand-in alone: `mvn -q test-compile exec:exec@relay` (an optional settings file path). */
fun main(args: Array<String>) {
    val relay = RelayServer(File(args.getOrElse(0) { "stubs/relay.properties" })).start()
    println("relay stand-in on https://monitor.example (127.0.0.1:443), cameras: ${relay.cameraTokens.keys}")
}
