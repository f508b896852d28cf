package pl.belsaro.admin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Usługa pierwszoplanowa widżetu: przyciski Odblokuj / Zablokuj / odśwież działają na połączonej
 * hulajnodze albo łączą się z zapamiętaną; A_LIVE trzyma odczyty w tle, A_STOP je kończy.
 */
class ScooterWidgetService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** Połączenie otwarte przez samą usługę (null, gdy korzysta z połączenia ekranu). */
    private var own: ScooterLink? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        foreground(action == ScooterWidget.A_LIVE || ScooterHub.liveService)
        when (action) {
            ScooterWidget.A_STOP -> stopLive()
            ScooterWidget.A_LIVE -> startLive()
            ScooterWidget.A_UNLOCK, ScooterWidget.A_LOCK, ScooterWidget.A_REFRESH -> scope.launch { button(action) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (ScooterHub.liveService) stopLive()
        release()
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun button(action: String) {
        ScooterWidget.updateAll(this, "Łączę z hulajnogą…")
        val link = ScooterHub.active?.takeIf { it.ready.value } ?: connectSaved()
        val status = when {
            link == null -> own?.diagnosis?.value?.title ?: "Połącz raz w aplikacji"
            action == ScooterWidget.A_UNLOCK -> "Odblokuj: " + link.command(NinebotFrame.REG_UNLOCK, 1).label
            action == ScooterWidget.A_LOCK -> "Zablokuj: " + link.command(NinebotFrame.REG_LOCK, 1).label
            link.refresh() -> "Odświeżono"
            else -> "Brak odczytu"
        }
        ScooterWidget.updateAll(this, status)
        if (!ScooterHub.liveService) {
            release()
            stopSelf()
        }
    }

    /** Łączy zapamiętaną hulajnogę bez skanu; null, gdy jej nie ma albo nie odpowiedziała na czas. */
    private suspend fun connectSaved(): ScooterLink? {
        val link = own ?: ScooterLink(this).also { it.pollingEnabled = false; own = it }
        // Widżet pokazuje wynik polecenia tylko przy połączeniu, które widzi w ScooterHub.
        if (ScooterHub.active == null) ScooterHub.active = link
        if (!link.ready.value && !link.connectSaved()) return null
        return withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
            while (!link.ready.value) delay(200)
            link
        }
    }

    private fun startLive() {
        ScooterHub.liveService = true
        if (ScooterHub.active == null) {
            val link = ScooterLink(this)
            own = link
            ScooterHub.active = link
            link.connectSaved()
        }
    }

    private fun stopLive() {
        ScooterHub.liveService = false
        if (!ScooterHub.screenAttached) {
            ScooterHub.active?.release()
            ScooterHub.active = null
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Zwalnia własne połączenie usługi, jeśli nie trzyma go ani ekran, ani monitorowanie. */
    private fun release() {
        val link = own ?: return
        if (ScooterHub.liveService || (ScooterHub.screenAttached && ScooterHub.active === link)) return
        if (ScooterHub.active === link) ScooterHub.active = null
        link.release()
        own = null
    }

    private fun foreground(live: Boolean) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CH, "Hulajnoga w tle", NotificationManager.IMPORTANCE_LOW))
        val stop = PendingIntent.getService(this, 0, Intent(this, ScooterWidgetService::class.java)
            .setAction(ScooterWidget.A_STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(this, CH)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(if (live) "Odczyt hulajnogi w tle" else "Hulajnoga")
            .setContentText(if (live) "Bateria i przejazd są odczytywane także po zamknięciu aplikacji." else "Wykonuję polecenie z widżetu…")
            .setOngoing(live)
            .apply { if (live) addAction(Notification.Action.Builder(null, "Zatrzymaj", stop).build()) }
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(ID, n)
        }
    }

    private companion object {
        const val CH = "scooter_live"
        const val ID = 81
        const val CONNECT_TIMEOUT_MS = 60_000L
    }
}
