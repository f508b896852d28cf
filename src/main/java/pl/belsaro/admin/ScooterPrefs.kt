/*
 * Persists the last known scooter, display options and telemetry in the private "scooter"
 * preferences file. Every getter reads the file directly and every setter writes one key with
 * apply, so nothing is cached in the object and writes finish asynchronously.
 */
package pl.belsaro.admin

import android.content.Context
import android.content.SharedPreferences

class ScooterPrefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("scooter", Context.MODE_PRIVATE)
    var address: String?
        get() = sp.getString("addr",null)
        set(v){ sp.edit().putString("addr", v).apply() }
    var name: String?
        get() = sp.getString("name",null)
        set(v){ sp.edit().putString("name", v).apply() }
    var miles: Boolean
        get() = sp.getBoolean("miles",false)
        set(v){ sp.edit().putBoolean("miles", v).apply() }
    var light: Boolean
        get() = sp.getBoolean("light",false)
        set(v){ sp.edit().putBoolean("light", v).apply() }
    var cruise: Boolean
        get() = sp.getBoolean("cruise",false)
        set(v){ sp.edit().putBoolean("cruise", v).apply() }
    var lastStatus: String
        get() = sp.getString("status","Naciśnij przycisk") ?: ""
        set(v){ sp.edit().putString("status", v).apply() }
    var battery: Int                       // ostatnio znany stan baterii (-1 = nieznany)
        get() = sp.getInt("bat", -1)
        set(v){ sp.edit().putInt("bat", v).apply() }
    /**
     * Doubles are kept as strings so that null can be stored. Setting null passes null to
     * putString, which removes the key, and text that does not parse reads back as null.
     */
    var speed: Double?
        get() = sp.getString("speed_kmh", null)?.toDoubleOrNull()
        set(v){ sp.edit().putString("speed_kmh", v?.toString()).apply() }
    var mileage: Double?
        get() = sp.getString("mileage_km", null)?.toDoubleOrNull()
        set(v){ sp.edit().putString("mileage_km", v?.toString()).apply() }
    var range: Double?
        get() = sp.getString("range_km", null)?.toDoubleOrNull()
        set(v){ sp.edit().putString("range_km", v?.toString()).apply() }
    var updatedAt: Long
        get() = sp.getLong("telemetry_at", 0L)
        set(v){ sp.edit().putLong("telemetry_at", v).apply() }
    /**
     * Stored as comma-separated hex pairs: {0x1A to 300} becomes "1A=012C". Reading drops any
     * piece that is not exactly key=value in hex, so an absent key ("") yields an empty map.
     */
    var settingsSnapshot: Map<Int, Int>
        get() = (sp.getString("snap", "") ?: "").split(',').mapNotNull {
            val p = it.split('='); if (p.size != 2) null
            else {
                val k = p[0].toIntOrNull(16)
                val v = p[1].toIntOrNull(16)
                if (k != null && v != null) k to v else null
            }
        }.toMap()
        set(m) { sp.edit().putString("snap", m.entries.joinToString(",") { "%02X=%04X".format(it.key, it.value) }).apply() }
}
