/*
 * Provides test helpers for the tracker's network path. TestReceiver runs an HTTP server on a free
 * loopback port, parses each form body, queues it with its headers on requests, and replies with
 * the code and body that answer returns. Tests point the tracker at url and poll requests.
 * eventually polls a condition every 20 ms for up to 10 s. online adds the internet capability to
 * Robolectric's active network.
 */
package org.pelsavan.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Stands for the receiver in tests: keeps each request and answers it with [answer]'s code and body. */
class TestReceiver(private val answer: (Request) -> Pair<Int, String>) : AutoCloseable {
    class Request(val headers: Headers, val form: Map<String, String>)

    val requests = LinkedBlockingQueue<Request>()
    /**
     * Port 0 makes the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val form = exchange.requestBody.readBytes().decodeToString().split('&').filter { it.isNotEmpty() }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val request = Request(exchange.requestHeaders, form)
            // Queued before answer runs, so the test sees every request that reached the server.
            requests.add(request)
            val (code, body) = answer(request)
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer that the reply has no body.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * The context "/" matches every path, so this path only shapes the URL.
     */
    val url = "http://127.0.0.1:${server.address.port}/gps/token"

    /**
     * Stops at once without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}

/** Waits for work that the tracker does on its own thread. */
fun eventually(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        Thread.sleep(20)
    }
}

/** Robolectric's default network lacks the internet capability that the app asks for. */
fun online(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}
