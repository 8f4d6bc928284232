package com.tellarel.app

/** A plugin that can appear in the built-in library. */
data class PluginLibraryEntry(
    val id: String,
    val name: String,
    val description: String,
    val url: String,
    val icon: String,
    val authType: String
)
