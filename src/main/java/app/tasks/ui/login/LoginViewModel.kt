package app.tasks.ui.login

import android.content.Intent
import android.nfc.Tag
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.tasks.data.repo.AuthRepository
import app.tasks.data.repo.LoginOutcome
import app.tasks.data.repo.SessionManager
import app.tasks.domain.AppError
import app.tasks.domain.appError
import app.tasks.domain.userMessage
import app.tasks.nfc.NdefReader
import app.tasks.nfc.NfcReadResult
import app.tasks.nfc.NfcSupport
import app.tasks.nfc.NfcTagBus
import app.tasks.nfc.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

/** Estado de "reintentar": la última operación de login para reejecutar. */
private typealias Retryable = suspend () -> Result<LoginOutcome>

/**
 * Orquesta el inicio de sesión (NFC, QR, alias/contraseña admin) sobre [AuthRepository].
 *
 * El NFC no se lee aquí arriba: la Activity entrega el [Tag] crudo al [NfcTagBus].
 * Este VM escucha el bus y lo lee con [NdefReader].
 */
class LoginViewModel(
    private val auth: AuthRepository,
    private val reader: NdefReader,
    private val tagBus: NfcTagBus,
    private val nfcSupport: NfcSupport,
    private val session: SessionManager,
) : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState(nfc = nfcSupport.availability()))
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    // With a buffered channel, events sent while the UI is not collecting are kept and delivered
    // later. Each event goes to only one collector.
    private val _events = Channel<LoginEvent>(Channel.BUFFERED)
    val events: Flow<LoginEvent> = _events.receiveAsFlow()

    /** Aviso de sesión (p.ej. "Tu sesión expiró"). */
    val notice: StateFlow<String?> = session.notice

    // This holds the closure for the last login until it succeeds, including any alias and
    // password it captured.
    private var lastAttempt: Retryable? = null

    init {
        // Tags crudos que la Activity despacha al bus.
        viewModelScope.launch { tagBus.tags.collect { handleTag(it) } }
        // Tag pendiente que llegó antes de que hubiera colector.
        tagBus.takePending()?.let { viewModelScope.launch { handleTag(it) } }
    }

    /** Re-lee la disponibilidad de NFC (llamar en onResume para reflejarlo sin reiniciar). */
    fun refreshNfc() = _state.update { it.copy(nfc = nfcSupport.availability()) }

    /** Intent para ir a Ajustes cuando el NFC está desactivado (la UI lo dispara). */
    fun nfcSettingsIntent(): Intent = nfcSupport.settingsIntent()

    /**
     * Lee y limpia el aviso de sesión (p.ej. "Tu sesión expiró"), para que se muestre una sola vez.
     */
    fun consumeNotice(): String? = session.notice.value?.also { session.clearNotice() }

    /** Lee el tag y, si trae credenciales, inicia sesión con ellas. */
    private suspend fun handleTag(tag: Tag) {
        // A tag that arrives while another login is running is dropped, not queued.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        // The tag is read on the IO dispatcher, off the main thread. A failed read clears busy
        // itself, because runLogin, which normally clears it, is never reached.
        val op: Retryable? = when (val read = withContext(Dispatchers.IO) { reader.read(tag) }) {
            is NfcReadResult.Success -> ({ auth.loginNfc(read.token, read.uid) })
            is NfcReadResult.Failure -> { _state.update { it.copy(busy = false) }; _events.send(LoginEvent(read.reason.userMessage())); null }
        }
        if (op != null) runLogin(op)
    }

    fun onQrScanned(code: String) {
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            runLogin { auth.loginQr(code) }
        }
    }

    fun loginAdmin(alias: String, password: String) {
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            runLogin { auth.loginAdmin(alias, password) }
        }
    }

    fun retry() {
        val attempt = lastAttempt ?: return
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            runLogin(attempt)
        }
    }

    private suspend fun runLogin(block: Retryable) {
        // The block is stored before it runs, so a failed attempt can be repeated through retry().
        // A success clears it, so retry() then does nothing.
        lastAttempt = block
        val result = block()
        // Busy is cleared before any event is sent. A retry started from that event's message is
        // then not rejected by the busy check.
        _state.update { it.copy(busy = false) }
        result.onSuccess { outcome ->
            lastAttempt = null
            // Offline no es un error: solo un aviso.
            if (outcome is LoginOutcome.Offline) _events.send(LoginEvent("Sin conexión – trabajando offline"))
        }.onFailure { e ->
            val appError = e.appError
            // Only network errors offer a retry. Every other failure is reported without one.
            _events.send(LoginEvent(appError.userMessage(), retryable = appError is AppError.Network))
        }
    }

}
