/*
 * Fetches the plugin manifest once per process over HTTPS on the IO dispatcher, parses it into a
 * PluginManifest and checks it against a fixed origin and set of known capabilities. Every
 * outcome, including a thrown exception, becomes a ManifestStatus that completes a shared
 * deferred. Callers of await suspend until start has been called and the fetch has finished. Only
 * required capabilities are checked against the known set, so unknown optional ones pass.
 */
package com.tellarel.app.bridge

import java.io.IOException
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

object ManifestService {
    private const val MANIFEST_URL = "https://flow.planthost.example/plugin.json"
    private const val EXPECTED_ORIGIN = "https://flow.planthost.example"
    private val KNOWN_CAPABILITIES = setOf("app.ping", "websocket.connect")

    // Guards against repeated starts — only one fetch per process.
    private val started = AtomicBoolean(false)

    // Completed once with the result of the single fetch.
    internal val statusDeferred = CompletableDeferred<ManifestStatus>()

    /** Starts the manifest fetch; later calls do nothing. */
    fun start(scope: CoroutineScope) {
        // compareAndSet lets only one caller win, even when calls happen at the same time, so a
        // single fetch is launched.
        if (!started.compareAndSet(false, true)) return
        scope.launch(Dispatchers.IO) {
            statusDeferred.complete(doFetchAndValidate())
        }
    }

    /** Suspends until the manifest status is available. */
    suspend fun await(): ManifestStatus = statusDeferred.await()

    // ── Internals ───────────────────────────────────────────────

    private fun doFetchAndValidate(): ManifestStatus = try {
        // Any failure from here on becomes an error status: network errors, non-200 codes,
        // malformed JSON or missing keys.
        val body = httpGetText(MANIFEST_URL)
        val json = JSONObject(body)
        val manifest = parseManifest(json)
        validate(manifest)
    } catch (e: Exception) {
        // A 404 response, for example, gives the reason "fetch-failed: IOException: HTTP 404".
        ManifestStatus(
            state = "error",
            reason = "fetch-failed: ${e.javaClass.simpleName}: ${e.message ?: ""}",
            manifest = null,
        )
    }

    private fun httpGetText(url: String): String {
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "GET"
            // Connect and read each time out after 5000 ms and then throw, which leads to the
            // error status.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("Accept", "application/json")
            val code = connection.responseCode
            // Every status other than 200 throws, including success codes such as 204, so only a
            // 200 body is parsed.
            if (code != HttpsURLConnection.HTTP_OK) {
                throw IOException("HTTP $code")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on every path, including after the successful return and after a thrown
            // exception.
            connection.disconnect()
        }
    }

    /**
     * getString and getJSONArray throw when required keys are absent. A missing
     * optionalCapabilities falls back to an empty list.
     */
    private fun parseManifest(json: JSONObject) = PluginManifest(
        appId = json.getString("appId"),
        name = json.getString("name"),
        version = json.getString("version"),
        origin = json.getString("origin"),
        requiredCapabilities = json.getJSONArray("requiredCapabilities").asStringList(),
        optionalCapabilities = (json.optJSONArray("optionalCapabilities") ?: JSONArray()).asStringList(),
    )

    private fun validate(m: PluginManifest): ManifestStatus {
        // This is an exact string comparison, so a trailing slash or different case gives a
        // mismatch. It is checked first, so a manifest that also has blank fields reports
        // origin-mismatch.
        if (m.origin != EXPECTED_ORIGIN) {
            return ManifestStatus(state = "invalid", reason = "origin-mismatch", manifest = m)
        }
        if (m.appId.isBlank() || m.name.isBlank() || m.version.isBlank()) {
            return ManifestStatus(state = "invalid", reason = "missing-fields", manifest = m)
        }
        // For example, required [app.ping, camera] gives the reason
        // "unknown-required-capabilities: camera".
        val unknown = m.requiredCapabilities.filterNot { it in KNOWN_CAPABILITIES }
        if (unknown.isNotEmpty()) {
            return ManifestStatus(
                state = "invalid",
                reason = "unknown-required-capabilities: ${unknown.joinToString()}",
                manifest = m,
            )
        }
        return ManifestStatus(state = "valid", reason = null, manifest = m)
    }

    /**
     * Keeps array order and any duplicates. CapabilityRegistry removes the duplicates later.
     */
    private fun JSONArray.asStringList(): List<String> =
        (0 until length()).map { getString(it) }
}
