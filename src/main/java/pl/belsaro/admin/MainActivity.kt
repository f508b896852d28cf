/*
 * Keeps the splash screen up for a fixed time counted from activity creation, asks for
 * notification permission on Android 13 and later, then shows ScooterScreen and AppUpdateChecker
 * inside a dark Material 3 theme.
 */
package pl.belsaro.admin

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The start time is taken before the splash is installed, so the delay counts from the
        // start of onCreate; uptimeMillis is monotonic, so clock changes cannot shorten it.
        val start = SystemClock.uptimeMillis()
        // The splash library requires this call before super.onCreate.
        val splashScreen = installSplashScreen()
        // The condition is polled while the splash is shown. At 4,200 ms elapsed it returns true
        // and the splash stays; from 5,000 ms it returns false and the splash is dismissed.
        splashScreen.setKeepOnScreenCondition {
            SystemClock.uptimeMillis() - start < SPLASH_MS
        }
        super.onCreate(savedInstanceState)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The result is not awaited, and the content is set whether or not the permission is
            // granted.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFFC6FF3D),
                    onPrimary = Color(0xFF0A0F0D),
                    primaryContainer = Color(0xFF2A3A12),
                    onPrimaryContainer = Color(0xFFE4FFB0),
                    secondary = Color(0xFF5CE1C6),
                    onSecondary = Color(0xFF00201A),
                    background = Color(0xFF0A0F0D),
                    onBackground = Color(0xFFEAF2EE),
                    surface = Color(0xFF0A0F0D),
                    onSurface = Color(0xFFEAF2EE),
                    surfaceVariant = Color(0xFF1B2420),
                    onSurfaceVariant = Color(0xFF9FB3A8),
                    surfaceContainerHighest = Color(0xFF141C18),
                    surfaceContainerHigh = Color(0xFF141C18),
                    surfaceContainer = Color(0xFF141C18),
                    outline = Color(0xFF3A4842),
                    error = Color(0xFFFF6B5E),
                ),
                shapes = Shapes(
                    small = RoundedCornerShape(14.dp),
                    medium = RoundedCornerShape(22.dp),
                    large = RoundedCornerShape(28.dp),
                ),
            ) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // onExit finishes the activity, closing the app's screen.
                    ScooterScreen(onExit = { finish() })
                    // It is composed after ScooterScreen in the same Surface, so any UI it shows
                    // draws on top.
                    AppUpdateChecker()
                }
            }
        }
    }

    /**
     * This is the minimum splash duration, in milliseconds.
     */
    companion object { const val SPLASH_MS = 5_000L }
}
