/*
 * Runs NFC card registration for one user: it gets a card id and a plain token from the
 * repository, waits for a tag from the shared bus, writes the token to the tag on the IO
 * dispatcher, and then confirms the card with the tag's uid. The phase in the state flow controls
 * every step. startOrRenew returns early during INIT, WRITING or CONFIRMING, and tags are dropped
 * unless the phase is WAITING_TAG. Messages for the user go out as one-shot events through a
 * channel.
 */
package app.tasks.ui.admin

import android.nfc.Tag
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.tasks.data.repo.CardsRepository
import app.tasks.domain.AppError
import app.tasks.domain.appError
import app.tasks.domain.userMessage
import app.tasks.nfc.NdefWriter
import app.tasks.nfc.NfcTagBus
import app.tasks.nfc.NfcWriteFailure
import app.tasks.nfc.NfcWriteResult
import app.tasks.nfc.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class RegisterCardViewModel(
    val userId: String,
    val nombre: String,
    private val cards: CardsRepository,
    private val writer: NdefWriter,
    private val tagBus: NfcTagBus
) : ViewModel() {

    // Starts as needing an INIT, so the startOrRenew() below is not refused as busy.
    private val _state = MutableStateFlow(RegisterCardUiState(userId, nombre, phase = RegisterPhase.NEEDS_NEW_INIT))
    val state: StateFlow<RegisterCardUiState> = _state.asStateFlow()

    /**
     * receiveAsFlow gives each event to only one collector. The buffer holds events sent while no
     * UI is collecting, up to its capacity.
     */
    private val _events = Channel<RegisterEvent>(Channel.BUFFERED)
    val events: Flow<RegisterEvent> = _events.receiveAsFlow()

    // El token vive SOLO en memoria mientras se espera la escritura.
    private var tokenPlano: String? = null
    private var cardId: String? = null
    /**
     * Kept so that a renewal does not start a second bus collector, and so that onCleared can
     * cancel it.
     */
    private var tagCollector: Job? = null

    init {
        startOrRenew()
    }

    /** INIT (o renovación). Arranca/reanuda la escucha de tags una sola vez. */
    fun startOrRenew() {
        // A second call while registerInit is still running sees INIT and does nothing. From
        // WAITING_TAG, a renewal replaces the card id and token.
        if (busyPhases()) return
        viewModelScope.launch {
            // Resetting writeAttempts gives each new session a fresh retry budget.
            _state.update { it.copy(phase = RegisterPhase.INIT, tagInfo = null, writeAttempts = 0) }
            cards.registerInit(userId).fold(
                onSuccess = { dto ->
                    cardId = dto.cardId
                    tokenPlano = dto.tokenPlano
                    subscribeTagsOnce()
                    _state.update { it.copy(phase = RegisterPhase.WAITING_TAG) }
                },
                onFailure = { e ->
                    _state.update { it.copy(phase = RegisterPhase.NEEDS_NEW_INIT) }
                    _events.send(RegisterEvent.Notice(e.appError.userMessage(), fatal = true))
                }
            )
        }
    }

    private fun subscribeTagsOnce() {
        if (tagCollector?.isActive == true) return
        tagCollector = viewModelScope.launch {
            tagBus.tags.collect { tag -> maybeHandleTag(tag) }
        }
    }

    private fun busyPhases(): Boolean = _state.value.phase in setOf(
        RegisterPhase.INIT, RegisterPhase.WRITING, RegisterPhase.CONFIRMING
    )

    private suspend fun maybeHandleTag(tag: Tag) {
        // collect handles one tag at a time, so the next tag is checked only after this call
        // returns. Tags that arrive in any other phase are ignored.
        if (_state.value.phase != RegisterPhase.WAITING_TAG) return
        // No token means no INIT has succeeded yet.
        val token = tokenPlano ?: return

        _state.update { it.copy(phase = RegisterPhase.WRITING) }
        when (val result = withContext(Dispatchers.IO) { writer.write(tag, token) }) {
            is NfcWriteResult.Success -> {
                _state.update { it.copy(phase = RegisterPhase.CONFIRMING, tagInfo = result.tagInfo) }
                confirm(result.uid)
            }
            is NfcWriteResult.Failure -> {
                // Example: a first TAG_LOST gives attempts = 1, which is less than 2, so the phase
                // goes back to WAITING_TAG for another tap. A second failure gives 2 and ends the
                // session. Any other failure reason ends the session on the first failure.
                val attempts = _state.value.writeAttempts + 1
                _state.update { it.copy(writeAttempts = attempts) }
                val retryable = result.reason == NfcWriteFailure.TAG_LOST ||
                    result.reason == NfcWriteFailure.IO
                if (attempts < 2 && retryable) {
                    _events.send(RegisterEvent.Notice(result.reason.userMessage() + " Reintentando…"))
                    _state.update { it.copy(phase = RegisterPhase.WAITING_TAG) }
                } else {
                    _state.update { it.copy(phase = RegisterPhase.NEEDS_NEW_INIT) }
                    _events.send(RegisterEvent.Notice(result.reason.userMessage(), fatal = true))
                }
            }
        }
    }

    private fun confirm(cardUid: String?) {
        val id = cardId ?: return
        // Confirmation runs in its own coroutine, so tag collection resumes. New tags are still
        // dropped because the phase stays CONFIRMING until the result arrives.
        viewModelScope.launch {
            cards.confirm(id, cardUid).fold(
                onSuccess = {
                    _state.update { it.copy(phase = RegisterPhase.DONE) }
                    _events.send(RegisterEvent.Done(
                        "✅ Tarjeta vinculada a $nombre (${_state.value.tagInfo ?: "tag escrito"})"
                    ))
                },
                onFailure = { e ->
                    val appErr = e.appError
                    if (appErr is AppError.Network) {
                        // Error de red: se reintenta con la misma sesión; si no, hace falta un nuevo INIT.
                        _state.update { it.copy(phase = RegisterPhase.WAITING_TAG) }
                    } else {
                        _state.update { it.copy(phase = RegisterPhase.NEEDS_NEW_INIT) }
                    }
                    _events.send(RegisterEvent.Notice(appErr.userMessage()))
                }
            )
        }
    }

    override fun onCleared() {
        tagCollector?.cancel()
        super.onCleared()
    }
}
