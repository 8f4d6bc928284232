// Stand-in for the two hosts that the app names and that can't be had here, on 127.0.0.1:443 over
// HTTPS (stubs/hosts points their names here; stubs/truststore.p12 trusts stubs/keystore.p12):
// - the plugin host flow.planthost.example: serves the files of a folder by path, 404 otherwise;
// - the sign-in portal portal.example, a sign-in stand-in: POST /api/auth/mobile/exchange turns a
//   non-empty JSON "code" into a session cookie, and refuses an empty or missing one with 400.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class StandInServer(private val folder: File) {

    /** Binds port 443 (root) and serves until the process ends. Create it inside the Robolectric run. */
    fun start(): StandInServer {
        val password = "tellarel".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/keystore.p12").inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keyManagers.keyManagers, null, null)

        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/api/auth/mobile/exchange", ::exchangeCode)
        server.createContext("/", ::serveFile)
        server.start()
        return this
    }

    private fun serveFile(exchange: HttpExchange) {
        val file = File(folder, exchange.requestURI.path)
        if (file.isFile) reply(exchange, 200, file.readBytes()) else reply(exchange, 404, ByteArray(0))
    }

    private fun exchangeCode(exchange: HttpExchange) {
        val body = exchange.requestBody.bufferedReader().readText()
        val code = runCatching { JSONObject(body).optString("code") }.getOrDefault("")
        if (exchange.requestMethod != "POST" || code.isEmpty()) {
            return reply(exchange, 400, "{}".toByteArray())
        }
        exchange.responseHeaders.add("Set-Cookie", "session=sess-$code; Path=/; Secure; HttpOnly")
        reply(exchange, 200, "{}".toByteArray())
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
