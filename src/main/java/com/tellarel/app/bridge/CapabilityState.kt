/*
 * Snapshot built by CapabilityRegistry.statusFor. In that output every requested capability
 * appears in exactly one of approved, denied or pending. toJson writes all six fields, and each
 * list keeps its order.
 */
package com.tellarel.app.bridge

import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-plugin, per-capability consent state derived from the manifest
 * + stored approvals.
 */
data class CapabilityState(
    val appId: String,
    val origin: String,
    val requested: List<String>,
    val approved: List<String>,
    val denied: List<String>,
    val pending: List<String>,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("appId", appId)
        .put("origin", origin)
        .put("requested", JSONArray(requested))
        .put("approved", JSONArray(approved))
        .put("denied", JSONArray(denied))
        .put("pending", JSONArray(pending))
}
