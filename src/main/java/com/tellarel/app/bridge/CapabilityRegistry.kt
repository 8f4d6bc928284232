/*
 * Keeps each app's capability consent in SharedPreferences as a JSON record of approved and denied
 * sets, and turns a manifest into the requested, approved, denied and pending split. statusFor
 * merges both manifest lists, sorts each capability into one bucket, and saves any auto-approvals
 * it grants. approve and deny change one capability in the stored record. Records are keyed by
 * appId and origin together, so the same appId served from a different origin starts with no
 * decisions.
 */
package com.tellarel.app.bridge

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * SharedPreferences-backed capability consent store. Two manifest channels,
 * one state: `requiredCapabilities` + `optionalCapabilities` in the
 * manifest are merged into a single "requested" set; the user's approved set
 * determines which are actually enabled.
 */
object CapabilityRegistry {
    private const val PREFS_NAME = "tellarel.capabilities"

    /**
     * Application context. Until [init] is called, statusFor reports every
     * capability as pending and decisions are not stored.
     */
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        // Only the application context is kept, so this singleton does not hold a shorter-lived
        // context such as an Activity alive.
        appContext = context.applicationContext
    }

    /** Capabilities approved automatically unless the user has denied them. */
    private val AUTO_APPROVE = setOf("app.ping", "websocket.connect")

    fun statusFor(manifest: PluginManifest): CapabilityState {
        // distinct keeps the first occurrence in order: required [a, b] plus optional [b, c] gives
        // [a, b, c]. Because of this, each capability lands in exactly one bucket below.
        val requested = (manifest.requiredCapabilities + manifest.optionalCapabilities).distinct()
        val ctx = appContext ?: return CapabilityState(
            appId = manifest.appId,
            origin = manifest.origin,
            requested = requested,
            approved = emptyList(),
            denied = emptyList(),
            pending = requested,
        )

        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = storageKey(manifest.appId, manifest.origin)
        val stored = read(prefs, key)

        val approved = mutableListOf<String>()
        val denied = mutableListOf<String>()
        val pending = mutableListOf<String>()
        var autoMutated = false

        // Branch order sets precedence. A stored denial wins over a stored approval and over
        // auto-approval, so a user who denies app.ping stays denied. A stored approval wins over
        // pending.
        for (cap in requested) {
            when {
                stored.denied.contains(cap) -> denied += cap
                stored.approved.contains(cap) -> approved += cap
                AUTO_APPROVE.contains(cap) -> {
                    approved += cap
                    // Only capabilities missing from both stored sets reach this branch, so any
                    // auto-approval here is new and needs saving.
                    autoMutated = true
                }
                else -> pending += cap
            }
        }

        if (autoMutated) {
            // The union keeps approvals for capabilities this manifest no longer requests. For
            // example, stored approved {x} and a newly auto-approved app.ping are written as
            // {app.ping, x}. The stored denials are written back unchanged.
            write(prefs, key, approved.toSet().union(stored.approved), stored.denied)
        }

        return CapabilityState(
            appId = manifest.appId,
            origin = manifest.origin,
            requested = requested,
            approved = approved,
            denied = denied,
            pending = pending,
        )
    }

    fun approve(appId: String, origin: String, capability: String) {
        recordDecision(appId, origin, capability, approveDecision = true)
    }

    fun deny(appId: String, origin: String, capability: String) {
        recordDecision(appId, origin, capability, approveDecision = false)
    }

    private fun recordDecision(appId: String, origin: String, capability: String, approveDecision: Boolean) {
        // Without init the decision is dropped silently, and nothing is returned to show it was
        // not saved.
        val ctx = appContext ?: return
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = storageKey(appId, origin)
        val stored = read(prefs, key)

        // Approving also removes the capability from denied, and denying also removes it from
        // approved, so after a decision it sits in only one set. For example, denied {c} followed
        // by approve c gives approved {c} and denied {}.
        val nextApproved = if (approveDecision) stored.approved + capability
                           else stored.approved - capability
        val nextDenied = if (approveDecision) stored.denied - capability
                         else stored.denied + capability

        write(prefs, key, nextApproved, nextDenied)
    }

    // ── Helpers ───────────────────────────────────────────────────

    private fun storageKey(appId: String, origin: String) = "$appId@$origin"

    /**
     * Sets are used because membership is all that matters here. The JSON arrays give no
     * meaningful order.
     */
    private data class Stored(val approved: Set<String>, val denied: Set<String>)

    private fun read(prefs: SharedPreferences, key: String): Stored {
        /**
         * A key never written means no decisions yet, so both sets are empty.
         */
        val raw = prefs.getString(key, null) ?: return Stored(emptySet(), emptySet())
        return try {
            val obj = JSONObject(raw)
            Stored(
                approved = obj.optJSONArray("approved").asStringSet(),
                denied = obj.optJSONArray("denied").asStringSet(),
            )
        } catch (_: Exception) {
            // Unparseable stored JSON is treated as no decisions. The next write then replaces the
            // record with a fresh one.
            Stored(emptySet(), emptySet())
        }
    }

    private fun write(prefs: SharedPreferences, key: String, approved: Set<String>, denied: Set<String>) {
        val obj = JSONObject()
            .put("approved", JSONArray(approved.toList()))
            .put("denied", JSONArray(denied.toList()))
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read that follows in the same process sees the new value.
        prefs.edit().putString(key, obj.toString()).apply()
    }

    private fun JSONArray?.asStringSet(): Set<String> = when (this) {
        // The record may lack either array, and a missing array reads as an empty set.
        null -> emptySet()
        else -> (0 until length()).map { getString(it) }.toSet()
    }
}
