package com.tellarel.app.bridge

import android.app.Activity
import android.webkit.JavascriptInterface
import com.tellarel.app.adapters.NotificationsAdapter
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * What a plugin page calls, registered on the WebView as "Tellarel". The WebView calls these on
 * its own bridge thread, not the main thread, so each blocks on the call it hands on to.
 */
class TellarelBridge(private val activity: Activity) {

    /** `{"notificationId":…}` when posted, `{"reason":…}` when not. */
    @JavascriptInterface
    fun notify(title: String, message: String): String = runBlocking {
        when (val result = NotificationsAdapter.send(title, message)) {
            is NotificationsAdapter.SendResult.Sent -> JSONObject().put("notificationId", result.notificationId)
            is NotificationsAdapter.SendResult.Failed -> JSONObject().put("reason", result.reason)
        }.toString()
    }

    /** Puts the pending capabilities to the user, then returns the plugin's capability state. */
    @JavascriptInterface
    fun capabilities(): String = runBlocking {
        val status = ManifestService.await()
        val manifest = status.manifest
        if (status.state != "valid" || manifest == null) {
            return@runBlocking JSONObject().put("state", status.state).put("reason", status.reason).toString()
        }
        CapabilityApprovalPrompt.show(activity, manifest, CapabilityRegistry.statusFor(manifest).pending)
        CapabilityRegistry.statusFor(manifest).toJson().toString()
    }

    @JavascriptInterface
    fun exchangeAuthCode(code: String): Boolean = runBlocking { AuthBroker.exchangeAndStore(code) }
}
