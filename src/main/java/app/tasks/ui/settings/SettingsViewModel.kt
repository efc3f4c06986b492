/*
 * Keeps the settings screen's URL field, a busy flag and the last connection-test text as three
 * flows combined into one UI state, and sends one-off messages through a buffered channel. save
 * normalizes the field, writes the store, then calls health and reports the result as text plus an
 * event. resetToDefault puts the store's value back into the field. Both skip their store write
 * while a save is running.
 */
package app.tasks.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.tasks.data.api.apiCall
import app.tasks.data.api.ApiService
import app.tasks.data.local.SettingsStore
import app.tasks.domain.appError
import app.tasks.domain.BaseUrl
import app.tasks.domain.userMessage

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val settings: SettingsStore,
    private val api: ApiService,
) : ViewModel() {

    private val urlInput = MutableStateFlow(settings.baseUrl)
    private val busy = MutableStateFlow(false)
    private val lastTest = MutableStateFlow<String?>(null)

    /**
     * Buffered, so messages sent while no one collects wait until the screen collects events; each
     * event reaches only one collector.
     */
    private val _events = Channel<SettingsEvent>(Channel.BUFFERED)
    val events = _events.receiveAsFlow()

    /**
     * currentUrl is read from the store only when one of the three flows emits. canSave is true
     * only when not busy and the input normalizes. The upstream keeps running for five seconds
     * after the last collector leaves.
     */
    val state: StateFlow<SettingsUiState> =
        combine(urlInput, busy, lastTest) { input, b, test ->
            SettingsUiState(
                urlInput = input,
                currentUrl = settings.baseUrl,
                busy = b,
                canSave = !b && BaseUrl.normalize(input) != null,
                lastTest = test,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SettingsUiState(
            currentUrl = settings.baseUrl,
            urlInput = settings.baseUrl,
        ))

    /** Solo cambia el campo local: el store se escribe al guardar. */
    fun setUrl(v: String) = urlInput.update { v.trim() }

    fun save() {
        val normalized = BaseUrl.normalize(urlInput.value)
        if (normalized == null) {
            // This check runs before the busy check, so an invalid field gets this message even
            // during a save.
            viewModelScope.launch { _events.send(SettingsEvent.Message("URL inválida. Usa el formato http(s)://host[:puerto].")) }
            return
        }
        if (busy.value) return
        viewModelScope.launch {
            busy.value = true
            settings.baseUrl = normalized
            // Puts the normalized form in the field, and the emission also refreshes currentUrl
            // from the store just written.
            urlInput.value = normalized
            // Prueba de conexión contra el host recién guardado.
            val test = apiCall { api.health() }
            // Cleared before the result is handled, so canSave can turn true again before the
            // outcome event is sent.
            busy.value = false
            test.fold(
                onSuccess = {
                    lastTest.value = "✅ Conexión correcta (${normalized})"
                    _events.send(SettingsEvent.Saved(normalized))
                },
                onFailure = {
                    val err = it.appError
                    lastTest.value = "❌ ${err.userMessage()}"
                    // La URL se conserva aunque la prueba falle; solo se avisa.
                    _events.send(SettingsEvent.Message("Servidor configurado, pero sin respuesta: ${err.userMessage()}"))
                },
            )
        }
    }

    fun resetToDefault() {
        if (busy.value) return
        settings.resetBaseUrl()
        // Reading back from the store gives the field whatever resetBaseUrl left there, and the
        // emission refreshes currentUrl.
        urlInput.value = settings.baseUrl
        lastTest.value = null
        viewModelScope.launch { _events.send(SettingsEvent.Message("URL restablecida al valor de la compilación.")) }
    }
}
