package app.tasks.data.repo

import app.tasks.data.api.AdminLoginRequest
import app.tasks.data.api.ApiService
import app.tasks.data.api.NfcLoginRequest
import app.tasks.data.api.QrLoginRequest
import app.tasks.data.api.SessionDto
import app.tasks.data.api.apiCall
import app.tasks.data.local.PendingLogin
import app.tasks.data.local.TokenStore
import app.tasks.data.local.room.LocalCache
import app.tasks.data.outbox.OutboxOp
import app.tasks.data.outbox.OutboxRepository
import app.tasks.domain.AppError
import app.tasks.domain.AppException
import app.tasks.domain.TokenValidator
import app.tasks.domain.appError
import app.tasks.domain.model.UserSession
import app.tasks.domain.userMessage
import kotlinx.serialization.json.JsonObject
import java.util.TimeZone

private const val MAX_TOKEN_LEN = 256

/**
 * Autenticación. NFC sin internet se anota como [PendingLogin] y se materializa al recuperar
 * conexión. La salida funciona sin internet encolando el check-out.
 */
class AuthRepository(
    private val api: ApiService,
    private val tokens: TokenStore,
    private val session: SessionManager,
    private val cache: LocalCache,
    private val outbox: OutboxRepository,
    private val deviceInfo: String,
) {
    /** NFC: valida el contenido de la tarjeta; sin conexión y con sesión reciente entra offline y anota el login. */
    suspend fun loginNfc(token: String, cardUid: String?): Result<LoginOutcome> {
        if (!TokenValidator.isValid(token)) {
            return Result.failure(AppException(AppError.Client("TOKEN_INVALID", "El contenido de la tarjeta no es válido.")))
        }
        val res = apiCall { api.loginNfc(NfcLoginRequest(token, cardUid, deviceInfo)) }
        return res.fold(
            onSuccess = { s -> Result.success(LoginOutcome.Online(adopt(s))) },
            onFailure = { err ->
                if (err.appError is AppError.Network && tokens.hasRecentSession()) {
                    val last = tokens.lastUser()
                    if (last != null) {
                        tokens.addPendingLogin(PendingLogin(token, cardUid, System.currentTimeMillis()))
                        session.onLoggedIn(last, offline = true)
                        return Result.success(LoginOutcome.Offline(last))
                    }
                }
                Result.failure(err)
            },
        )
    }

    /** QR: el código recortado no puede estar vacío ni pasar de la longitud máxima. */
    suspend fun loginQr(code: String): Result<LoginOutcome> {
        val clean = code.trim()
        if (clean.isEmpty() || clean.length > MAX_TOKEN_LEN) {
            return Result.failure(AppException(AppError.Client("QR_INVALID", "QR no reconocido.")))
        }
        return apiCall { api.loginQr(QrLoginRequest(clean, deviceInfo)) }
            .map { s -> LoginOutcome.Online(adopt(s)) }
    }

    /** Alias + contraseña (ambos obligatorios). */
    suspend fun loginAdmin(alias: String, password: String): Result<LoginOutcome> {
        if (alias.isBlank() || password.isEmpty()) {
            return Result.failure(AppException(AppError.Client("VALIDATION", "Indica alias y contraseña.")))
        }
        return apiCall { api.loginAdmin(AdminLoginRequest(alias.trim(), password)) }
            .map { s -> LoginOutcome.Online(adopt(s)) }
    }

    /** Adopta la sesión del backend. Borra el caché si cambia el dueño. */
    private suspend fun adopt(s: SessionDto): UserSession {
        val user = s.usuario.toSession()
        val owner = tokens.cacheOwnerId
        if (owner != null && owner != user.userId) cache.wipeAll()
        tokens.cacheOwnerId = user.userId
        tokens.saveSession(s)
        tokens.clearPendingLogins()
        session.onLoggedIn(user, offline = false)
        return user
    }

    /**
     * Materializa los logins pendientes con el primero anotado. Sin conexión → se conservan para
     * reintentar. Rechazado → cierre de sesión con aviso.
     */
    suspend fun flushPendingLogins() {
        val pending = tokens.pendingLogins()
        if (pending.isEmpty()) return
        val first = pending.first()
        val res = apiCall { api.loginNfc(NfcLoginRequest(first.token, first.cardUid, deviceInfo)) }
        res.fold(
            onSuccess = { adopt(it) },
            onFailure = { err ->
                val a = err.appError
                if (a is AppError.Network) return // seguirá sin conexión: reintentar después
                tokens.clearPendingLogins()
                tokens.clearSession()
                session.onExpired("La tarjeta usada sin conexión fue rechazada: ${a.userMessage()}")
            },
        )
    }

    /** Check-out al salir: funciona sin internet encolando. */
    suspend fun checkOutAndLogout(): Result<LogoutOutcome> {
        val res = apiCall { api.checkOut(JsonObject(emptyMap())) }
        if (res.isSuccess) {
            finishLogout()
            return Result.success(LogoutOutcome(queued = false))
        }
        val err = res.exceptionOrNull()!!
        // No había entrada abierta → salir limpio, no encolar.
        if ((err.appError as? AppError.Api)?.code == "NO_OPEN_SESSION") {
            finishLogout()
            return Result.success(LogoutOutcome(queued = false))
        }
        if (err.appError is AppError.Network) {
            val userId = tokens.userId
            if (userId != null) {
                val tzOffsetMinutes = TimeZone.getDefault().rawOffset / 60000
                outbox.enqueue(OutboxOp.CheckOut(userId, System.currentTimeMillis(), tzOffsetMinutes))
                tokens.loggedOut = true
                session.onLoggedOut()
                return Result.success(LogoutOutcome(queued = true))
            }
        }
        return Result.failure(err)
    }

    private suspend fun finishLogout() {
        tokens.clearSession()
        session.onLoggedOut()
        cache.wipeIfNoPending() // sin pendientes: limpiar; con pendientes se conserva
    }

    /** Cierra sesión local sin check-out. */
    fun localSignOut() {
        tokens.clearSession()
        session.onLoggedOut()
    }
}
