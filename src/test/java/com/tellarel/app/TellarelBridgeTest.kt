/*
 * Holds the helpers the app tests share, the bridge tests and the manifest cases. startApp starts
 * StandInServer once per process and builds MainActivity. onBridgeThread runs a bridge call on its
 * own thread while the test thread drives the main looper, because the bridge blocks on dialogs
 * and permission requests that only move when that looper runs. TellarelBridgeTest calls each
 * bridge method as a page would. ManifestCaseTest subclasses each serve one folder and check the
 * state and reason the page is given.
 */
package com.tellarel.app

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import com.tellarel.app.adapters.NotificationsAdapter
import com.tellarel.app.bridge.CapabilityRegistry
import com.tellarel.app.bridge.TellarelBridge
import java.io.File
import java.util.concurrent.FutureTask
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StandInServer

/**
 * Kept for the whole process, so only the folder from the first startApp call is ever served;
 * later folder arguments are ignored.
 */
private var standIn: StandInServer? = null

/** Starts MainActivity, with the stand-in serving [folder] as the plugin host for this process. */
fun startApp(folder: String = "stubs/planthost"): MainActivity {
    if (standIn == null) standIn = StandInServer(File(folder)).start()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * Returns the object onCreate registered under "Tellarel".
 */
fun MainActivity.bridge() =
    shadowOf(findViewById<WebView>(R.id.webview)).getJavascriptInterface("Tellarel") as TellarelBridge

/** Calls [call] on a thread of its own, as the WebView does, while this thread runs the main looper and [onMain]. */
fun <T> onBridgeThread(onMain: () -> Unit = {}, call: () -> T): T {
    // FutureTask holds the result, or the exception, until get is called.
    val task = FutureTask(call)
    Thread(task).start()
    while (!task.isDone) {
        // Without this idle the posted dialogs or permission requests never run, and the call
        // never returns.
        shadowOf(Looper.getMainLooper()).idle()
        // Runs on every pass, so onMain can answer a dialog as soon as it appears.
        onMain()
        Thread.sleep(5)
    }
    // If call threw, get rethrows it wrapped in an ExecutionException.
    return task.get()
}

@RunWith(RobolectricTestRunner::class)
class TellarelBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the notification service, used to read back posted notifications.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Message of each capability dialog that was answered, so a test can count how often the user
     * was asked.
     */
    private val prompts = mutableListOf<String>()

    /** Answers the capability dialog on screen, if any, with [button]. */
    private fun answer(button: Int) = {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        if (dialog != null && dialog.isShowing) {
            // answer returns this check as a lambda for onBridgeThread to run on each pass;
            // isShowing keeps a dismissed dialog from being recorded a second time.
            prompts += shadowOf(dialog).message.toString()
            dialog.getButton(button).performClick()
        }
    }

    private fun MainActivity.refuseLastPermissionRequest() {
        val request = shadowOf(this).lastRequestedPermission
        // Hands the activity a denial for its last request, just as a result from the system would
        // arrive.
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    }

    /**
     * Turns the array back into JSON text so its contents and order can be compared as one string.
     */
    private fun JSONObject.list(name: String) = getJSONArray(name).toString()

    @Test
    fun pageNotificationIsPosted() {
        // Granted in advance, so sending never asks for permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val bridge = startApp().bridge()
        // Each send takes the next id: 1000 and then 1001.
        assertEquals("""{"notificationId":1000}""", onBridgeThread { bridge.notify("Hello", "From the page") })
        assertEquals("""{"notificationId":1001}""", onBridgeThread { bridge.notify("Again", "Second") })
        val posted = notifications.getNotification(1000)
        assertEquals("tellarel.general", posted.channelId)
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("From the page", posted.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun refusedNotificationPermissionIsReported() {
        val activity = startApp()
        var asked = false
        // Refuses only the first request that appears; asked stops later passes from refusing
        // again, because lastRequestedPermission stays set.
        val refuse = {
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && !asked) {
                asked = true
                activity.refuseLastPermissionRequest()
            }
        }
        assertEquals("""{"reason":"permission-denied"}""", onBridgeThread(refuse) { activity.bridge().notify("Hi", "x") })
        assertTrue(asked)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun concurrentSendsShareOnePermissionAnswer() {
        val activity = startApp()
        // Both sends are started before any answer exists.
        val sends = List(2) { activity.async { NotificationsAdapter.send("Hi", "x") } }
        // Lets both sends run far enough to wait on the permission request.
        shadowOf(Looper.getMainLooper()).idle()
        // One refusal is given for both sends.
        activity.refuseLastPermissionRequest()
        shadowOf(Looper.getMainLooper()).idle()
        // Both finish on that single refusal, so the second send did not make a request of its
        // own.
        assertEquals(listOf(true, true), sends.map { it.isCompleted })
        assertEquals(NotificationsAdapter.SendResult.Failed("permission-denied"), runBlocking { sends[0].await() })
    }

    @Test
    fun pendingCapabilityIsPromptedAndApprovalKept() {
        val bridge = startApp().bridge()
        // With the positive button ready, camera.capture is put to the user once and then counted
        // as approved, leaving nothing pending.
        val state = JSONObject(onBridgeThread(answer(DialogInterface.BUTTON_POSITIVE)) { bridge.capabilities() })
        assertEquals(1, prompts.size)
        assertTrue(prompts[0].contains("camera.capture"))
        assertEquals("""["app.ping","websocket.connect","camera.capture"]""", state.list("approved"))
        assertEquals("[]", state.list("pending"))

        val restarted = startApp()
        val again = JSONObject(onBridgeThread(answer(DialogInterface.BUTTON_POSITIVE)) { restarted.bridge().capabilities() })
        // The count stays at 1 after the restart, so the stored approval meant no new prompt.
        assertEquals(1, prompts.size)
        assertEquals(state.toString(), again.toString())
    }

    @Test
    fun deniedCapabilitiesStayDenied() {
        val bridge = startApp().bridge()
        // Refuses the prompted camera.capture.
        onBridgeThread(answer(DialogInterface.BUTTON_NEGATIVE)) { bridge.capabilities() }
        // Denies websocket.connect directly through the registry, not through a prompt.
        CapabilityRegistry.deny("com.tellarel.plugin.flow", "https://flow.planthost.example", "websocket.connect")
        val state = JSONObject(onBridgeThread(answer(DialogInterface.BUTTON_POSITIVE)) { bridge.capabilities() })
        // Nothing was pending the second time, so no new dialog appeared even though the positive
        // button was ready.
        assertEquals(1, prompts.size)
        assertEquals("""["app.ping"]""", state.list("approved"))
        assertEquals("""["websocket.connect","camera.capture"]""", state.list("denied"))
    }

    @Test
    fun signInCodeLeavesItsSessionCookie() {
        val bridge = startApp().bridge()
        val cookies = CookieManager.getInstance()
        // StandInServer refuses an empty code, so the exchange reports false and leaves no cookie.
        assertFalse(onBridgeThread { bridge.exchangeAuthCode("") })
        assertNull(cookies.getCookie("https://portal.example"))
        assertTrue(onBridgeThread { bridge.exchangeAuthCode("first") })
        assertEquals("session=sess-first", cookies.getCookie("https://portal.example"))
        // A second code replaces the session cookie instead of adding one beside it.
        assertTrue(onBridgeThread { bridge.exchangeAuthCode("second") })
        assertEquals("session=sess-second", cookies.getCookie("https://portal.example"))
    }
}

/** ManifestService fetches once per process, so each manifest case is a class, and surefire forks one for each. */
@RunWith(RobolectricTestRunner::class)
abstract class ManifestCaseTest(private val folder: String, private val state: String, private val reason: String) {
    @Test
    fun reportedToThePage() {
        val bridge = startApp(folder).bridge()
        val status = JSONObject(onBridgeThread { bridge.capabilities() })
        assertEquals(state, status.getString("state"))
        // Only the start of the reason is checked, so it may carry detail after the prefix; on
        // failure the actual reason is printed.
        assertTrue(status.getString("reason"), status.getString("reason").startsWith(reason))
    }
}

/**
 * Each subclass pairs a served folder with the state and reason prefix the page should get.
 */
class OriginMismatchTest : ManifestCaseTest("src/test/manifests/origin-mismatch", "invalid", "origin-mismatch")

class UnknownRequiredCapabilityTest :
    ManifestCaseTest("src/test/manifests/unknown-required", "invalid", "unknown-required-capabilities: camera.capture")

class MissingManifestTest : ManifestCaseTest("src/test/manifests", "error", "fetch-failed")
