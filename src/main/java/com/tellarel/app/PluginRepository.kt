/*
 * Keeps the plugin list as one JSON array string and the active plugin id as a separate string in
 * a private SharedPreferences file; getActive reads both and falls back to the first plugin.
 */
package com.tellarel.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Persists the plugin list and active plugin to SharedPreferences. */
object PluginRepository {

    private const val PREFS      = "pf_plugins"
    private const val KEY_LIST   = "list"
    private const val KEY_ACTIVE = "active_id"

    fun loadPlugins(ctx: Context): List<PluginEntry> {
        // A missing key reads as "[]", so the first run parses to an empty list.
        val raw = prefs(ctx).getString(KEY_LIST, "[]") ?: "[]"
        // Any parse failure, such as an element missing id, name or url, drops the whole list, not
        // just the bad element.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                PluginEntry(
                    id      = o.getString("id"),
                    name    = o.getString("name"),
                    url     = o.getString("url"),
                    icon    = o.optString("icon", ""),
                    enabled = o.optBoolean("enabled", true)
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    fun savePlugins(ctx: Context, plugins: List<PluginEntry>) {
        val arr = JSONArray()
        plugins.forEach { p ->
            arr.put(JSONObject().apply {
                put("id", p.id); put("name", p.name); put("url", p.url)
                put("icon", p.icon); put("enabled", p.enabled)
            })
        }
        // Each call replaces the whole stored list; apply() writes asynchronously.
        prefs(ctx).edit().putString(KEY_LIST, arr.toString()).apply()
    }

    fun getActiveId(ctx: Context): String? = prefs(ctx).getString(KEY_ACTIVE, null)
    /**
     * A null id removes the key, so getActiveId then returns null.
     */
    fun setActiveId(ctx: Context, id: String?) = prefs(ctx).edit().putString(KEY_ACTIVE, id).apply()

    fun getActive(ctx: Context): PluginEntry? {
        val plugins = loadPlugins(ctx)
        val id = getActiveId(ctx)
        // Example: stored ids [a, b] with active id c or null give a; no stored plugins give null.
        return plugins.find { it.id == id } ?: plugins.firstOrNull()
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
