package com.tellarel.app.bridge

import android.app.Activity
import android.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

// The prompt UI is an AlertDialog. It does NOT perform any native
// action for the requested capability — approval is a placeholder.
object CapabilityApprovalPrompt {

    /**
     * Show an approval dialog for each of [pending] in sequence. Writes
     * the user's decision to [CapabilityRegistry] for [manifest].appId
     * and manifest.origin. Suspends until the user has
     * answered every capability.
     */
    suspend fun show(
        activity: Activity,
        manifest: PluginManifest,
        pending: List<String>
    ) {
        // Questions are asked one at a time in list order, and an empty list shows nothing. Each
        // answer is recorded before the next dialog, so a cancellation partway through keeps the
        // earlier decisions.
        for (capability in pending) {
            // The dialog must be built and shown on the main thread. Registry writes stay on the
            // caller's dispatcher.
            val granted = withContext(Dispatchers.Main) {
                askOne(activity, manifest, capability)
            }
            if (granted) {
                CapabilityRegistry.approve(manifest.appId, manifest.origin, capability)
            } else {
                CapabilityRegistry.deny(manifest.appId, manifest.origin, capability)
            }
        }
    }

    private suspend fun askOne(
        activity: Activity,
        manifest: PluginManifest,
        capability: String
    ): Boolean = suspendCancellableCoroutine { cont ->
        if (activity.isFinishing || activity.isDestroyed) {
            // A finishing or destroyed activity cannot host a dialog, so this counts as a denial
            // and is recorded.
            cont.resume(false)
            return@suspendCancellableCoroutine
        }

        val message = buildString {
            append(manifest.name)
            append(" (")
            append(manifest.appId)
            append(") wants to use:\n\n")
            append(capability)
            append("\n\nThis is a placeholder approval — no real action will be performed yet.")
        }

        // Not cancelable, so back or an outside tap cannot close it without resuming. The isActive
        // checks stop a late click from resuming twice.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Allow capability?")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Approve") { _, _ ->
                if (cont.isActive) cont.resume(true)
            }
            .setNegativeButton("Deny") { _, _ ->
                if (cont.isActive) cont.resume(false)
            }
            .create()

        // Cancelling the waiting coroutine dismisses the dialog, so no orphaned prompt stays on
        // screen.
        cont.invokeOnCancellation { dialog.dismiss() }
        dialog.show()
    }
}
