// Stand-in for androidx.activity.compose.setContent (androidx.activity is not served here): composes
// the content for real in one ImageComposeScene per activity, sized as the activity's display, on
// Dispatchers.Main (Android's main looper), with LocalContext provided as the activity and the
// splash screen, while it is kept, drawn over the content. As Android gives a window frames, the
// scene is rendered every 16 ms on the main looper, at the looper's clock, while it has
// invalidations, until the activity is destroyed; readers render it at the same clock. The UI work
// that Compose's desktop runtime posts to AWT's event thread (its delayed layout-rect callbacks) runs
// on Android's main looper instead, so that, as on Android, one thread touches the scene.
@file:JvmName("ComponentActivitySetContent")

package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import androidx.core.splashscreen.SplashScreen
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.event.InvocationEvent
import kotlinx.coroutines.Dispatchers

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    MainLooperEventQueue
    val metrics = resources.displayMetrics
    scene?.close()
    val scene = ImageComposeScene(
        metrics.widthPixels, metrics.heightPixels, Density(metrics.density, resources.configuration.fontScale),
        coroutineContext = Dispatchers.Main,
    ) {
        CompositionLocalProvider(LocalContext provides this) {
            Box {
                content()
                SplashScreen.Cover(this@setContent)
            }
        }
    }
    this.scene = scene
    val handler = Handler(Looper.getMainLooper())
    handler.post(object : Runnable {
        override fun run() {
            if (this@setContent.scene !== scene) return
            if (scene.hasInvalidations()) scene.render(frameNanos())
            handler.postDelayed(this, FRAME_MS)
        }
    })
}

private const val FRAME_MS = 16L

/** The time of a frame: Android's main looper clock, in nanoseconds. */
fun frameNanos(): Long = SystemClock.uptimeMillis() * 1_000_000

/** Hands the invocations that reach AWT's event thread to Android's main looper. */
private object MainLooperEventQueue : EventQueue() {
    init { Toolkit.getDefaultToolkit().systemEventQueue.push(this) }

    override fun dispatchEvent(event: AWTEvent) {
        if (event is InvocationEvent) Handler(Looper.getMainLooper()).post(event::dispatch) else super.dispatchEvent(event)
    }
}
