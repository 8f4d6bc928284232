package com.tellarel.app.bridge

/** A plugin's manifest as ManifestService reads it from plugin.json. */
data class PluginManifest(
    val appId: String,
    val name: String,
    val version: String,
    val origin: String,
    val requiredCapabilities: List<String>,
    val optionalCapabilities: List<String>,
)
