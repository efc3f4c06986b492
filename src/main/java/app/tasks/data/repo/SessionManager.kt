package app.tasks.data.repo

import app.tasks.data.local.TokenStore
import app.tasks.domain.model.UserSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Estado de sesión reactivo.
 * Arranca con el usuario activo almacenado en [TokenStore].
 */
class SessionManager(tokens: TokenStore) {

    /**
     * Read once at construction; later store changes are not reflected here.
     */
    private val _session = MutableStateFlow<UserSession?>(tokens.activeUser())
    val session: StateFlow<UserSession?> = _session.asStateFlow()

    private val _offline = MutableStateFlow(false)
    val offlineMode: StateFlow<Boolean> = _offline.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /**
     * Mode is written first so session observers already see the matching flag.
     */
    fun onLoggedIn(user: UserSession, offline: Boolean) {
        _offline.value = offline
        _session.value = user
    }

    fun onLoggedOut() {
        _offline.value = false
        _session.value = null
    }

    /** Sesión caducada: se publica el aviso y se cierra la sesión local. */
    fun onExpired(message: String) {
        // The notice survives logout; only clearNotice resets it.
        _notice.value = message
        onLoggedOut()
    }

    fun clearNotice() {
        _notice.value = null
    }
}
