/*
 * Tests MainActivity under Robolectric: at startup the active plugin is shown, with no plugin the
 * empty state is shown, and a pick from the library menu is stored, made active and loaded. Each
 * test starts the activity with startApp. It reads the loaded url from the WebView's shadow and
 * reads stored plugins back through PluginRepository on the application context.
 */
package com.tellarel.app

import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webview)!!
    /**
     * Null until some url has been loaded into the WebView.
     */
    private fun MainActivity.loadedUrl() = shadowOf(webView()).lastLoadedUrl

    @Test
    fun startShowsTheActivePlugin() {
        // Two plugins are saved with the second one active, so a passing test proves that the
        // active id decides what loads, not list order.
        PluginRepository.savePlugins(app, listOf(
            PluginEntry("a", "A", "https://a.example"), PluginEntry("b", "B", "https://b.example")))
        PluginRepository.setActiveId(app, "b")
        val activity = startApp()
        assertEquals("https://b.example", activity.loadedUrl())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_state)!!.visibility)
    }

    @Test
    fun startWithNoPluginShowsTheEmptyState() {
        val activity = startApp()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_state)!!.visibility)
        assertEquals(View.GONE, activity.webView().visibility)
        assertNull(activity.loadedUrl())
    }

    @Test
    fun libraryChoiceIsStoredMadeActiveAndShown() {
        val activity = startApp()
        // Needs the library to hold at least two entries.
        val (first, second) = PluginLibrary.entries
        // Each pick opens the settings menu and then clicks the row at that index in the newest
        // dialog.
        val choose = { index: Int ->
            shadowOf(activity).clickMenuItem(R.id.action_settings)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        }
        choose(0)
        choose(1)
        // Ids are stored in the order they were picked, because choose appends.
        assertEquals(listOf(first.id, second.id), PluginRepository.loadPlugins(app).map { it.id })
        assertEquals(second.id, PluginRepository.getActiveId(app))
        assertEquals(second.url, activity.loadedUrl())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_state)!!.visibility)

        choose(0)
        // Picking an entry that is already stored adds nothing, but it still becomes active and is
        // loaded.
        assertEquals(listOf(first.id, second.id), PluginRepository.loadPlugins(app).map { it.id })
        assertEquals(first.url, activity.loadedUrl())
        // A freshly started activity opens the same plugin, so the active id was stored and not
        // just held in memory.
        assertEquals(first.url, startApp().loadedUrl())
    }
}
