package pl.belsaro.admin

import androidx.compose.runtime.DisposableEffectResult

// Po zejściu z ekranu: od teraz tylko monitor w tle (live) albo sprzątamy link w razie braku usługi
class ScooterScreenLinkDispose(private val link: ScooterLink) : DisposableEffectResult {
    override fun dispose() {
        ScooterHub.screenAttached = false
        // While the background service runs, the link stays alive for monitoring.
        if (!ScooterHub.liveService) {
            // The identity check leaves a newer link in ScooterHub.active untouched.
            if (ScooterHub.active === link) ScooterHub.active = null
            link.release()
        }
    }
}
