// Stand-in for androidx.core.splashscreen (androidx.core is not served here): the keep-on-screen
// condition is polled, and while it holds a plain splash (a dark screen with one round mark) covers
// the activity's content.
package androidx.core.splashscreen

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.WeakHashMap
import kotlinx.coroutines.delay

/**
 * Cover, which setContent draws over the content, polls the condition every 50 ms. androidx
 * instead rechecks it before each frame is drawn and takes the splash's icon and background from
 * the activity's theme.
 */
class SplashScreen private constructor() {
    fun interface KeepOnScreenCondition {
        fun shouldKeepOnScreen(): Boolean
    }

    private var condition = KeepOnScreenCondition { false }

    fun setKeepOnScreenCondition(condition: KeepOnScreenCondition) {
        this.condition = condition
    }

    companion object {
        private const val POLL_MS = 50L
        private val installed = WeakHashMap<Activity, SplashScreen>()

        fun Activity.installSplashScreen(): SplashScreen = SplashScreen().also { installed[this] = it }

        /** Draws the splash over the content of [activity] while its condition holds. */
        @Composable
        fun Cover(activity: Activity) {
            val splash = installed[activity] ?: return
            var keep by remember { mutableStateOf(splash.condition.shouldKeepOnScreen()) }
            if (!keep) return
            LaunchedEffect(splash) {
                while (splash.condition.shouldKeepOnScreen()) delay(POLL_MS)
                keep = false
            }
            Box(
                Modifier.fillMaxSize().background(Color(0xFF0A0F0D)).semantics { contentDescription = "Splash" },
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.size(96.dp).background(Color(0xFFC6FF3D), CircleShape))
            }
        }
    }
}
