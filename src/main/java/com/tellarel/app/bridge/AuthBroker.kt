package com.tellarel.app.bridge

import android.util.Log
import android.webkit.CookieManager
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// POSTs an auth code to the exchange endpoint, reads Set-Cookie from the
// raw response and pushes each value into the shared WebView CookieManager
// so later navigations to the cookie target carry the session.
object AuthBroker {

    private const val TAG = "AuthBroker"
    private const val EXCHANGE_URL = "https://portal.example/api/auth/mobile/exchange"
    private const val COOKIE_TARGET = "https://portal.example"

    /**
     * POST `{ code }` to the exchange endpoint and store the resulting
     * Set-Cookie value in the WebView CookieManager. Returns true on
     * success, false on network failure, a non-200 status or a missing
     * Set-Cookie header. Suspends on Dispatchers.IO — call from a coroutine scope.
     */
    suspend fun exchangeAndStore(code: String): Boolean = withContext(Dispatchers.IO) {
        // The body holds only the code, JSON-encoded so quotes or backslashes in it cannot break
        // the object.
        val payload = JSONObject().put("code", code).toString()
        val url = URL(EXCHANGE_URL)
        val connection = (url.openConnection() as HttpsURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            doOutput = true
            // Connect and read each wait at most 8 seconds, so a stalled server ends in an
            // IOException and false.
            connectTimeout = 8_000
            readTimeout = 8_000
        }

        try {
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and blocks on the reply. An IOException here
            // also yields false.
            val status = connection.responseCode
            if (status != 200) {
                Log.w(TAG, "exchange failed: HTTP $status")
                return@withContext false
            }

            // HttpsURLConnection exposes the response's Set-Cookie headers
            // through headerFields. Take every value (a server may send
            // multiple Set-Cookie lines) and hand them to the WebView.
            val setCookies = connection.headerFields
                .filterKeys { it != null && it.equals("Set-Cookie", ignoreCase = true) }
                .values
                .flatten()

            if (setCookies.isEmpty()) {
                Log.w(TAG, "exchange ok but no Set-Cookie header")
                return@withContext false
            }

            val manager = CookieManager.getInstance()
            manager.setAcceptCookie(true)
            for (cookie in setCookies) {
                // Every cookie is stored against COOKIE_TARGET, whatever Domain or Path attribute
                // it carries.
                manager.setCookie(COOKIE_TARGET, cookie)
            }
            // Writes the cookies to storage before returning true, so a process exit right after
            // still keeps the session.
            manager.flush()
            true
        } catch (error: IOException) {
            Log.w(TAG, "exchange IO error", error)
            false
        } finally {
            // Runs on every path, early returns included. Errors here are swallowed so they cannot
            // replace the result.
            try { connection.disconnect() } catch (_: Exception) {}
        }
    }
}
