/*
 * Starts the notification adapter, capability registry and manifest service with this activity,
 * then sets up the WebView with JavaScript and the bridge object, and shows whichever plugin
 * PluginRepository reports as active. The settings menu opens a dialog built from
 * PluginLibrary.entries, and a pick goes through choose, which stores the entry if its id is new,
 * makes it active and calls show again. The activity is its own coroutine scope on the main
 * thread, and onDestroy cancels it.
 */
package com.tellarel.app

import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.tellarel.app.adapters.NotificationsAdapter
import com.tellarel.app.bridge.CapabilityRegistry
import com.tellarel.app.bridge.ManifestService
import com.tellarel.app.bridge.TellarelBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/** Shows the active plugin in the WebView, or the empty state when none is stored. */
class MainActivity : ComponentActivity(), CoroutineScope by MainScope() {

    /**
     * Both views are assigned in onCreate before the first call to show, which reads them.
     */
    private lateinit var webView: WebView
    private lateinit var emptyState: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // These run before any page is loaded into the WebView.
        NotificationsAdapter.init(this)
        CapabilityRegistry.init(this)
        ManifestService.start(this)

        webView = findViewById<WebView>(R.id.webview)!!
        emptyState = findViewById<TextView>(R.id.empty_state)!!
        webView.settings.javaScriptEnabled = true
        // Plugin pages stay in the WebView instead of opening a browser.
        webView.webViewClient = WebViewClient()
        // A page reaches the bridge under the name "Tellarel", and tests look it up under that
        // same name.
        webView.addJavascriptInterface(TellarelBridge(this), "Tellarel")
        show(PluginRepository.getActive(this))
    }

    /**
     * A null plugin shows the empty state, hides the WebView and loads nothing; otherwise the two
     * swap and the plugin's url is loaded.
     */
    private fun show(plugin: PluginEntry?) {
        emptyState.visibility = if (plugin == null) View.VISIBLE else View.GONE
        webView.visibility = if (plugin == null) View.GONE else View.VISIBLE
        plugin?.let { webView.loadUrl(it.url) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_settings) return super.onOptionsItemSelected(item)
        // The list is read once, so the index the dialog hands back points into the same list its
        // rows were built from.
        val entries = PluginLibrary.entries
        AlertDialog.Builder(this)
            .setTitle("Plugin library")
            .setItems(entries.map { "${it.icon} ${it.name}\n${it.description}" }.toTypedArray()) { _, which ->
                choose(entries[which])
            }
            .show()
        return true
    }

    /** Stores the library entry once, makes it active and shows it. */
    private fun choose(entry: PluginLibraryEntry) {
        // A match is on id only, so an entry already stored under that id is kept as it is rather
        // than replaced with the library's values.
        val plugins = PluginRepository.loadPlugins(this)
        if (plugins.none { it.id == entry.id }) {
            PluginRepository.savePlugins(this, plugins + PluginEntry(entry.id, entry.name, entry.url, entry.icon))
        }
        // This runs even when the entry was already stored, so picking it again still switches
        // back to it.
        PluginRepository.setActiveId(this, entry.id)
        show(PluginRepository.getActive(this))
    }

    override fun onDestroy() {
        // This stops coroutines started on this activity's scope, such as the sends the tests
        // start with activity.async.
        cancel()
        super.onDestroy()
    }
}
