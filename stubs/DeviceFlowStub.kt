/*
 * Stand-in for GitHub's OAuth device-flow endpoints, a sign-in service that can't be had here:
 * a loopback HTTP server that hands out random device and user codes, lets a person approve or
 * deny a user code as they would in the browser, and answers token polls from those states.
 * Tests point DevicePoller.baseUrl at it; `main` starts one and prints its URL.
 */
package unnamed.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * The endpoints, with [expiresIn] and [interval] in seconds for every code it hands out.
 */
class DeviceFlowStub(private val expiresIn: Long, private val interval: Long) {
    private class Code(val userCode: String, val expiresAt: Long) {
        @Volatile
        var answer: String? = null
    }

    private val random: SecureRandom = SecureRandom()
    private val codes: MutableMap<String, Code> = ConcurrentHashMap()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/login/device/code") { exchange -> requestCode(exchange) }
        server.createContext("/login/oauth/access_token") { exchange -> checkToken(exchange) }
        server.createContext("/login/device") { exchange -> answerCode(exchange) }
        server.start()
    }

    fun stop() {
        server.stop(0)
    }

    private fun requestCode(exchange: HttpExchange) {
        val deviceCode: String = randomText("0123456789abcdef", 40)
        val letters = "BCDFGHJKLMNPQRSTVWXZ0123456789"
        val userCode: String = randomText(letters, 4) + "-" + randomText(letters, 4)
        codes[deviceCode] = Code(userCode, System.currentTimeMillis() + expiresIn * 1000L)
        reply(
            exchange, 200,
            """{"device_code":"$deviceCode","user_code":"$userCode","verification_uri":"$url/login/device",""" +
                """"expires_in":$expiresIn,"interval":$interval}"""
        )
    }

    private fun checkToken(exchange: HttpExchange) {
        val code: Code? = codes[form(exchange)["device_code"]]
        when {
            code == null -> error(exchange, "incorrect_device_code", "The device_code provided is not valid.")
            System.currentTimeMillis() > code.expiresAt -> error(exchange, "expired_token", "The device_code has expired.")
            code.answer == null -> error(exchange, "authorization_pending", "The authorization request is still pending.")
            code.answer == "deny" -> error(exchange, "access_denied", "The authorization request was denied.")
            else -> reply(exchange, 200, """{"access_token":"${code.answer}","token_type":"bearer","scope":"repo"}""")
        }
    }

    /**
     * The person's answer for a user code: a token for it, or a refusal with `deny`.
     */
    private fun answerCode(exchange: HttpExchange) {
        val fields: Map<String, String> = form(exchange)
        val code: Code? = codes.values.firstOrNull { it.userCode == fields["user_code"] }
        if (code == null) {
            reply(exchange, 404, """{"error":"not_found"}""")
            return
        }
        code.answer = if (fields.containsKey("deny")) "deny" else "gho_" + randomText("0123456789abcdef", 36)
        reply(exchange, 200, "{}")
    }

    private fun error(exchange: HttpExchange, error: String, description: String) {
        reply(exchange, 200, """{"error":"$error","error_description":"$description"}""")
    }

    private fun form(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.readBytes().decodeToString().split("&").filter { it.isNotEmpty() }.associate {
            val pair: List<String> = it.split("=", limit = 2)
            URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }

    private fun reply(exchange: HttpExchange, status: Int, json: String) {
        val body: ByteArray = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun randomText(alphabet: String, length: Int): String =
        (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
}

fun main() {
    val stub = DeviceFlowStub(900, 5)
    println("GitHub device-flow stand-in at ${stub.url}")
}
