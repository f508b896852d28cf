// Stand-in for Android Compose UI's LocalContext (androidx.compose.ui:ui-android is not served here;
// the desktop jars lack it). setContent in this folder provides the activity under it.
@file:JvmName("LocalContextStandIn")

package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
