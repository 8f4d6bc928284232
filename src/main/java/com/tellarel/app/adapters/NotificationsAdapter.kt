/*
 * Posts notifications on a single app-wide channel and asks for the runtime notification
 * permission when needed. init must run first: it keeps the application context, registers the
 * permission-result callback and creates the channel if it is missing. send then checks permission
 * on API 33 and above, suspending on a deferred that the callback completes, checks that
 * notifications are enabled, and posts with an id from a shared counter. The outcome comes back as
 * a SendResult.
 */
package com.tellarel.app.adapters

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.tellarel.app.R
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NotificationsAdapter {
    sealed class SendResult {
        data class Sent(val notificationId: Int) : SendResult()
        data class Failed(val reason: String) : SendResult()
    }

    private const val CHANNEL_ID = "tellarel.general"
    private const val CHANNEL_NAME = "Tellarel"
    private const val CHANNEL_DESCRIPTION = "General notifications from the Tellarel shell"

    /**
     * Ids start at 1000 and rise by one per post, so the first two sends get 1000 and 1001.
     * getAndIncrement keeps them distinct across concurrent sends.
     */
    private val idGen = AtomicInteger(1000)

    private var appContext: Context? = null
    private var activityRef: WeakReference<ComponentActivity>? = null
    private var permissionLauncher: ActivityResultLauncher<String>? = null
    // Completed by the permission result callback registered in init()
    @Volatile private var permissionCont: CompletableDeferred<Boolean>? = null

    fun init(activity: ComponentActivity) {
        appContext = activity.applicationContext
        activityRef = WeakReference(activity)
        // The androidx result API requires this registration before the activity is started, so
        // init belongs in early setup such as onCreate.
        permissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            permissionCont?.complete(granted)
            // Clearing the field lets the next denied check start a fresh request instead of
            // reusing an answered deferred.
            permissionCont = null
        }
        ensureChannel(activity.applicationContext)
    }

    suspend fun send(title: String, message: String): SendResult {
        val ctx = appContext ?: return SendResult.Failed("not-initialized")
        // Below API 33 posting needs no runtime grant, so the request step is skipped.
        if (Build.VERSION.SDK_INT >= 33) {
            val granted = ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                val ok = requestPermission()
                if (!ok) return SendResult.Failed("permission-denied")
            }
        }

        // This is checked even after a grant, because the user can still switch the app's
        // notifications off in settings.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
            return SendResult.Failed("notifications-disabled")
        }

        // The id is taken before notify, so a failed post still uses up a number.
        val id = idGen.getAndIncrement()
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()

        return try {
            NotificationManagerCompat.from(ctx).notify(id, notification)
            SendResult.Sent(id)
        } catch (e: SecurityException) {
            SendResult.Failed("security-exception")
        }
    }

    private suspend fun requestPermission(): Boolean {
        val launcher = permissionLauncher ?: return false
        val deferred = CompletableDeferred<Boolean>()
        // Stored before launching, so the result callback always finds the deferred for this
        // request; a send made while a request is pending waits for that one's answer instead.
        val pending = synchronized(this) { permissionCont.also { if (it == null) permissionCont = deferred } }
        if (pending != null) return pending.await()
        // The launch is moved to the main thread, while the await below resumes on the caller's
        // dispatcher.
        withContext(Dispatchers.Main) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        return deferred.await()
    }

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left unchanged, so later edits to the name, importance or
        // description do not reach installed apps.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = CHANNEL_DESCRIPTION }
        nm.createNotificationChannel(channel)
    }
}
