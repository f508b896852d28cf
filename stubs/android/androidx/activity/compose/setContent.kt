// Stand-in for androidx.activity.compose.setContent (androidx.activity is not served here): composes
// the content for real in one ImageComposeScene per activity, sized as the activity's display, on
// Dispatchers.Main (Android's main looper), with LocalContext provided as the activity and the
// splash screen, while it is kept, drawn over the content.
@file:JvmName("ComponentActivitySetContent")

package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import androidx.core.splashscreen.SplashScreen
import kotlinx.coroutines.Dispatchers

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val metrics = resources.displayMetrics
    scene?.close()
    scene = ImageComposeScene(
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
}
