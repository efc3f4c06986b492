package app.tasks.data.local

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import app.tasks.data.api.AppJson
import app.tasks.data.api.SessionDto
import app.tasks.domain.model.UserSession

import kotlinx.serialization.builtins.ListSerializer

/**
 * Sesión persistente con cifrado en reposo.
 */
class TokenStore(private val context: Context) {

    /**
     * Opened once per instance. If the encrypted file cannot be opened, createPrefs wipes and
     * rebuilds it.
     */
    private val prefs: SharedPreferences = createPrefs()

    private fun createPrefs(): SharedPreferences =
        try {
            build()
        } catch (e: Exception) {
            // Si las preferencias cifradas no se pueden abrir, se borran y se vuelven a crear.
            context.deleteSharedPreferences(FILE)
            // Recreating the file loses tokens, user data, pending logins and the cache owner. If
            // this second attempt also throws, the exception escapes the constructor.
            build()
        }

    private fun build(): SharedPreferences {
        // Built on every call to build(), including the retry, with the AES256_GCM scheme.
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            context,
            FILE,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    val accessToken: String? get() = prefs.getString(K_ACCESS, null)
    val refreshToken: String? get() = prefs.getString(K_REFRESH, null)
    val userId: String? get() = prefs.getString(K_USER_ID, null)

    /** ID del usuario al que pertenece la caché local. */
    var cacheOwnerId: String?
        get() = prefs.getString(K_CACHE_OWNER, null)
        set(v) = prefs.edit().putString(K_CACHE_OWNER, v).apply()

    /** Un logout voluntario NO borra los tokens, pero bloquea el acceso local / la detección de sesión reciente. */
    var loggedOut: Boolean
        get() = prefs.getBoolean(K_LOGGED_OUT, false)
        set(v) = prefs.edit().putBoolean(K_LOGGED_OUT, v).apply()
    /**
     * Reads 0 when never saved, so hasRecentSession is false for any real clock time.
     */
    private val savedAt: Long get() = prefs.getLong(K_SAVED_AT, 0L)

    /** Usuario con el inicio de sesión más reciente (incluso si se cerró sesión). */
    fun lastUser(): UserSession? {
        // Still works after logout. Missing name and alias read as "", and a missing role reads as
        // "TRABAJADOR".
        val id = userId ?: return null
        return UserSession(
            id,
            prefs.getString(K_NOMBRE, "") ?: "",
            prefs.getString(K_ALIAS, "") ?: "",
            prefs.getString(K_ROL, "TRABAJADOR") ?: "TRABAJADOR"
        )
    }

    /** Sesión actualmente activa solo si hay una sesión viva y no se ha cerrado sesión. */
    fun activeUser(): UserSession? =
        if (accessToken != null && !loggedOut) lastUser() else null

    fun saveSession(dto: SessionDto, now: Long = System.currentTimeMillis()) {
        // Resets loggedOut to false, so a fresh login makes activeUser and hasRecentSession usable
        // again.
        prefs.edit()
            .putString(K_ACCESS, dto.accessToken)
            .putString(K_REFRESH, dto.refreshToken)
            .putString(K_USER_ID, dto.usuario.id)
            .putString(K_NOMBRE, dto.usuario.nombre)
            .putString(K_ALIAS, dto.usuario.aliasUnico)
            .putString(K_ROL, dto.usuario.rol)
            .putLong(K_SAVED_AT, now)
            .putBoolean(K_LOGGED_OUT, false)
            .apply()
    }

    /**
     * Leaves user fields and loggedOut unchanged, but restarts the seven-day window through
     * savedAt.
     */
    fun saveTokens(access: String, refresh: String, now: Long = System.currentTimeMillis()) {
        prefs.edit().putString(K_ACCESS, access).putString(K_REFRESH, refresh)
            .putLong(K_SAVED_AT, now).apply()
    }

    /** Sesión con token de actualización, no cerrada y guardada hace menos de siete días. */
    fun hasRecentSession(now: Long = System.currentTimeMillis()): Boolean =
        refreshToken != null && userId != null &&
            !loggedOut &&
            now - savedAt < SEVEN_DAYS_MS

    /** Inicios de sesión sin conexión pendientes, ordenados más antiguos primero (FIFO); el más reciente al final. */
    fun pendingLogins(): List<PendingLogin> {
        val raw = prefs.getString(K_PENDING, null) ?: return emptyList()
        return try {
            AppJson.decodeFromString(ListSerializer(PendingLogin.serializer()), raw)
        } catch (e: Exception) {
            // Unreadable JSON counts as no pending logins, and the next addPendingLogin overwrites
            // it.
            emptyList()
        }
    }

    fun addPendingLogin(p: PendingLogin) {
        // Keeps only the newest MAX_PENDING entries. With 5 stored, adding one drops the oldest.
        val list = (pendingLogins() + p).takeLast(MAX_PENDING)
        prefs.edit()
            .putString(K_PENDING, AppJson.encodeToString(ListSerializer(PendingLogin.serializer()), list))
            .apply()
    }

    fun clearPendingLogins() = prefs.edit().remove(K_PENDING).apply()

    /**
     * Does not remove cacheOwnerId, so the local cache can still be matched against the next user.
     */
    fun clearSession() {
        prefs.edit().remove(K_ACCESS).remove(K_REFRESH).remove(K_USER_ID)
            .remove(K_NOMBRE).remove(K_ALIAS).remove(K_ROL)
            .remove(K_SAVED_AT).remove(K_LOGGED_OUT).remove(K_PENDING).apply()
    }

    private companion object {
        const val FILE = "secure_session"
        const val K_ACCESS = "access"
        const val K_REFRESH = "refresh"
        const val K_USER_ID = "user_id"
        const val K_NOMBRE = "user_nombre"
        const val K_ALIAS = "user_alias"
        const val K_ROL = "user_rol"
        const val K_SAVED_AT = "saved_at"
        const val K_LOGGED_OUT = "logged_out"
        const val K_PENDING = "pending_logins"
        const val K_CACHE_OWNER = "cache_owner"
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        const val SEVEN_DAYS_MS = 7L * 24 * 60 * 60 * 1000
        const val MAX_PENDING = 5
    }
}
