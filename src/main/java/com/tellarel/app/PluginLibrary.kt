/*
 * Defines a fixed, in-memory catalogue of three plugin entries, each with an id, display text,
 * URL, icon and authentication type; it reads or writes no storage.
 */
package com.tellarel.app

/** Built-in plugin library. */
object PluginLibrary {
    /**
     * The list is built once, when the object is first accessed; ids are distinct, only the first
     * entry uses authType "google", and the other two use "none".
     */
    val entries: List<PluginLibraryEntry> = listOf(
        PluginLibraryEntry(
            id = "com.tellarel.app.web",
            name = "Verdant Works",
            description = "Company dashboard: news, agents, tasks, options.",
            url = "https://dashboard.example",
            icon = "🌿",
            authType = "google"
        ),
        PluginLibraryEntry(
            id = "com.tellarel.plugin.pdf-analyser",
            name = "PDF Medical Study Analyser",
            description = "Analyse medical studies: upload, analyse, Q&A.",
            url = "https://pdf-analyser.example",
            icon = "📄",
            authType = "none"
        ),
        PluginLibraryEntry(
            id = "com.tellarel.plugin.bitcoin-bybit-analytics",
            name = "Bitcoin Bybit Analytics",
            description = "Live Bitcoin price, historical candles, volume regions and experimental projections.",
            url = "https://btc-analytics.example",
            icon = "₿",
            authType = "none"
        )
    )
}
