/*
 * Wraps the ApiService card and QR endpoints for a user, running each request inside apiCall so
 * that every method returns a Result. The methods are independent and share no state beyond the
 * injected api.
 */
package app.tasks.data.repo

import app.tasks.data.api.ApiService
import app.tasks.data.api.CardDto
import app.tasks.data.api.ConfirmRequest
import app.tasks.data.api.QrIssueRequest
import app.tasks.data.api.QrIssueResponse
import app.tasks.data.api.RegisterInitRequest
import app.tasks.data.api.RegisterInitResponse
import app.tasks.data.api.apiCall

class CardsRepository(private val api: ApiService) {

    /** Inicia registro de tarjeta. */
    suspend fun registerInit(usuarioId: String, etiqueta: String? = null): Result<RegisterInitResponse> =
        apiCall {
            // etiqueta vacía o en blanco se envía como null
            val safe = etiqueta?.trim()?.takeIf { it.isNotEmpty() }
            // For example, an etiqueta of "  " is sent as null, and " Casa " is sent as "Casa".
            api.registerInit(RegisterInitRequest(usuarioId, safe))
        }

    /**
     * The map { } drops the response payload, so callers only learn success or failure; revoke and
     * revokeQr do the same.
     */
    suspend fun confirm(cardId: String, cardUid: String?): Result<Unit> =
        apiCall { api.confirmCard(cardId, ConfirmRequest(cardUid)) }.map { }

    suspend fun revoke(cardId: String): Result<Unit> =
        apiCall { api.revokeCard(cardId) }.map { }

    suspend fun cards(usuarioId: String): Result<List<CardDto>> =
        apiCall { api.cards(usuarioId) }

    // ---------------- QR ----------------

    suspend fun issueQr(usuarioId: String, validezMinutos: Int): Result<QrIssueResponse> =
        apiCall { api.issueQr(QrIssueRequest(usuarioId, validezMinutos)) }

    suspend fun revokeQr(qrId: String): Result<Unit> =
        apiCall { api.revokeQr(qrId) }.map { }
}
