/*
 * Issues a temporary QR for one user through CardsRepository and exposes the result as a
 * StateFlow, while errors go out once through a buffered event channel. Construction immediately
 * issues with the default validity and starts a one-second ticker that, once a QR is issued,
 * recomputes the remaining seconds from the expiry timestamp. setValidity only changes the minutes
 * used by the next issue() call.
 */
package app.tasks.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.tasks.data.repo.CardsRepository
import app.tasks.domain.appError
import app.tasks.domain.userMessage
import app.tasks.util.Iso
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel de emisión de QR temporal a otro usuario.
 *
 * El temporizador cuenta sobre el tiempo real restante (expires_at - now).
 */
class IssueQrViewModel(
    val userId: String,
    val nombre: String,
    private val cardsRepo: CardsRepository,
) : ViewModel() {

    /**
     * Every change goes through update, so the ticker and the issue coroutine each replace only
     * their own fields.
     */
    private val _state = MutableStateFlow(IssueQrUiState(userId = userId, nombre = nombre))
    val state: StateFlow<IssueQrUiState> = _state.asStateFlow()

    /**
     * Buffered, so a failure message sent while nothing collects is held until collected.
     */
    private val _events = Channel<IssueQrEvent>(Channel.BUFFERED)
    val events: Flow<IssueQrEvent> = _events.receiveAsFlow()

    init {
        // Emitir automáticamente con la vigencia por defecto.
        issue(_state.value.validityMinutes)

        // Cuenta regresiva basada en el tiempo restante real hasta expires_at.
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled; ticks do nothing until a QR has been issued.
            while (isActive) {
                delay(1000)
                val exp = _state.value.expiresAtIso
                if (exp != null && _state.value.issued) {
                    // If the expiry cannot be parsed, expMs is 0 and the remaining time clamps to
                    // 0.
                    val expMs = Iso.parseMillis(exp) ?: 0L
                    // Example: an expiry 90500 ms after now gives 90, because integer division
                    // truncates; a past expiry gives 0.
                    val remaining = ((expMs - System.currentTimeMillis()) / 1000).coerceAtLeast(0L)
                    _state.update { it.copy(remainingSeconds = remaining) }
                }
            }
        }
    }

    fun setValidity(minutos: Int) {
        // Ignored while a request is in flight; out-of-range values are clamped, so 300 becomes
        // 240 and 0 becomes 1.
        if (_state.value.busy) return
        _state.update { it.copy(validityMinutes = minutos.coerceIn(1, 240)) }
    }

    fun issue() = issue(_state.value.validityMinutes)

    private fun issue(minutos: Int) {
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            val result = cardsRepo.issueQr(userId, minutos)
            // busy is cleared before the result is examined, so it resets on both success and
            // failure.
            _state.update { it.copy(busy = false) }

            // On failure the previous QR fields stay as they were and only a message event is
            // sent.
            result.fold(
                onSuccess = { qr ->
                    _state.update {
                        // remainingSeconds starts at the full validity, so 15 minutes gives 900,
                        // until the next tick recomputes it from expiresAtIso.
                        it.copy(
                            qrPayload = qr.qrPayload,
                            expiresAtIso = qr.expiraEn,
                            issued = true,
                            remainingSeconds = 60L * minutos,
                        )
                    }
                },
                onFailure = { e ->
                    val err = e.appError
                    _events.send(IssueQrEvent.Message(err.userMessage()))
                },
            )
        }
    }
}
