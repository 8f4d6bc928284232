package com.tellarel.app

/** A registered web plugin with its own URL. */
data class PluginEntry(
    val id:      String,
    val name:    String,
    val url:     String,
    val icon:    String  = "",
    val enabled: Boolean = true
)
