package app.tasks.data.api

import app.tasks.data.local.TokenStore
import app.tasks.data.repo.SessionManager
import app.tasks.domain.AppError
import app.tasks.domain.appError
import app.tasks.domain.userMessage
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Ante un 401 renueva los tokens con auth/refresh (cliente sin autenticación) y repite la
 * petición una vez. Si el servidor rechaza la renovación, la sesión caduca con su aviso.
 */
class TokenAuthenticator(
    private val tokens: TokenStore,
    private val session: SessionManager,
    private val plainApi: () -> ApiService,
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // Las rutas de login responden 401 por credenciales, no por token caducado.
        if (response.request.url.encodedPath.contains("/auth/") || response.priorResponse != null) return null
        val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
        synchronized(this) {
            val current = tokens.accessToken
            // Otra petición ya renovó el token mientras esta esperaba.
            if (current != null && current != sent) return withToken(response.request, current)
            val refresh = tokens.refreshToken ?: return null
            val result = runBlocking { apiCall { plainApi().refresh(RefreshRequest(refresh)) } }
            result.onSuccess {
                tokens.saveTokens(it.accessToken, it.refreshToken)
                return withToken(response.request, it.accessToken)
            }
            val err = result.exceptionOrNull()!!.appError
            if (err is AppError.Api) {
                tokens.clearSession()
                session.onExpired(err.userMessage())
            }
            return null
        }
    }

    private fun withToken(request: Request, access: String): Request =
        request.newBuilder().header("Authorization", "Bearer $access").build()
}
