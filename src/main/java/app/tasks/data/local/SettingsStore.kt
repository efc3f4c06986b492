package app.tasks.data.local

import android.content.Context
import app.tasks.BuildConfig

/** Ajustes no sensibles: URL del servidor y cursor de la última sincronización. */
class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** scheme://host[:puerto] sin /api/v1/; por defecto el de la compilación. */
    var baseUrl: String
        get() = prefs.getString(K_BASE_URL, null) ?: BuildConfig.API_BASE_URL
        set(v) = prefs.edit().putString(K_BASE_URL, v).apply()

    fun resetBaseUrl() = prefs.edit().remove(K_BASE_URL).apply()

    /** updatedAt más reciente recibido; null = la próxima sincronización es completa. */
    var lastSyncIso: String?
        get() = prefs.getString(K_LAST_SYNC, null)
        set(v) = prefs.edit().putString(K_LAST_SYNC, v).apply()

    private companion object {
        const val K_BASE_URL = "base_url"
        const val K_LAST_SYNC = "last_sync_iso"
    }
}
