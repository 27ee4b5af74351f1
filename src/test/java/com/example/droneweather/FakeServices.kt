/*
 * Starts one HTTP server on a free loopback port at construction and points both service URL
 * properties at it. Code under test reaches it unchanged, and each request answers with whatever
 * status and body the matching field holds at that moment.
 */
package com.example.droneweather

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A KP feed and a forecast service on loopback for the tests; kp.url and weather.url point at it until stop. */
class FakeServices {
    var kp = 200 to "[]"
    var forecast = 200 to "{}"
    /**
     * This is written on the server's handler thread and read by the test thread, hence volatile.
     */
    @Volatile var forecastQuery: String? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/kp") { reply(it, kp) }
        server.createContext("/forecast") { forecastQuery = it.requestURI.query; reply(it, forecast) }
        server.start()
        System.setProperty("kp.url", "http://127.0.0.1:${server.address.port}/kp")
        System.setProperty("weather.url", "http://127.0.0.1:${server.address.port}/forecast")
    }

    private fun reply(exchange: HttpExchange, answer: Pair<Int, String>) {
        val body = answer.second.toByteArray()
        // The length is the UTF-8 byte count, which differs from the character count for non-ASCII
        // text.
        exchange.sendResponseHeaders(answer.first, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    fun stop() {
        server.stop(0)
        System.clearProperty("kp.url")
        System.clearProperty("weather.url")
    }
}
