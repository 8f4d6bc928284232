package com.tellarel.app.bridge

/** The outcome of the manifest fetch: state "valid", "invalid" or "error", with its reason. */
data class ManifestStatus(
    val state: String,
    val reason: String?,
    val manifest: PluginManifest?,
)
