package app.tasks.nfc

import android.nfc.Tag

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Entrega los tags NFC detectados.
 * Dos modos:
 *  - suscripción continua (SharedFlow) para el flujo normal;
 *  - tag PENDIENTE: si aún no hay pantalla suscrita, el tag se guarda
 *    para recogerlo después con takePending().
 */
class NfcTagBus {
    /**
     * With no replay and a buffer of four, tryEmit never suspends. Tags are dropped when the
     * buffer is full or nobody is subscribed.
     */
    private val _tags = MutableSharedFlow<Tag>(extraBufferCapacity = 4)
    val tags = _tags.asSharedFlow()

    @Volatile private var pending: Tag? = null
    private var lastId: String? = null
    private var lastAt = 0L

    /** Ignora el mismo tag si se repite dentro de DEBOUNCE_MS. */
    @Synchronized
    fun emit(tag: Tag) {
        val id = NfcUtil.uidToHex(tag.id)
        val now = System.currentTimeMillis()
        // Tags without a UID are never debounced.
        if (id != null && id == lastId && now - lastAt < DEBOUNCE_MS) return
        lastId = id
        lastAt = now
        _tags.tryEmit(tag)
    }

    /** Guarda un tag para entregarlo a quien lo recoja después. */
    @Synchronized
    fun setPending(tag: Tag) { pending = tag }
    /**
     * Hands the tag over at most once by clearing it after reading.
     */
    @Synchronized
    fun takePending(): Tag? = pending.also { pending = null }

    private companion object { const val DEBOUNCE_MS = 1500L }
}
