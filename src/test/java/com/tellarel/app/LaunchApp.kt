package com.tellarel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.tellarel.app.bridge.ManifestService
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, Robolectric, beside the stand-in server; not a test, it asserts
 * nothing. Run: mvn -B test -Dtest=LaunchApp [-Dplanthost=folder]. Prints what the screen shows
 * and draws it into target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        val activity = startApp(System.getProperty("planthost", "stubs/planthost"))
        val webView = activity.findViewById<WebView>(R.id.webview)!!
        println("title: ${activity.title}")
        if (webView.visibility == View.VISIBLE) println("showing: ${shadowOf(webView).lastLoadedUrl}")
        else println("empty state: ${activity.findViewById<TextView>(R.id.empty_state)!!.text}")
        println("manifest: ${runBlocking { ManifestService.await() }}")

        val decor = activity.window.decorView
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(screen))
        FileOutputStream("target/screen.png").use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
