package app.tasks.ui.board

import android.nfc.Tag
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.tasks.data.local.room.CoworkerEntity
import app.tasks.data.local.room.TaskEntity
import app.tasks.data.outbox.OutboxRepository
import app.tasks.data.outbox.SyncManager
import app.tasks.data.repo.AuthRepository
import app.tasks.data.repo.SessionManager
import app.tasks.data.repo.TasksRepository
import app.tasks.domain.TaskState
import app.tasks.domain.appError
import app.tasks.domain.userMessage
import app.tasks.nfc.NdefReader
import app.tasks.nfc.NfcReadResult
import app.tasks.nfc.NfcTagBus
import app.tasks.nfc.userMessage
import app.tasks.util.ConnectivityMonitor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BoardViewModel(
    private val tasksRepo: TasksRepository,
    private val sync: SyncManager,
    private val outbox: OutboxRepository,
    private val auth: AuthRepository,
    private val session: SessionManager,
    connectivity: ConnectivityMonitor,
    private val reader: NdefReader,
    private val tagBus: NfcTagBus,
) : ViewModel() {

    private val filter = MutableStateFlow(BoardFilter())

    // Estado del flujo "cerrar turno con tarjeta" (re-fichaje de salida).
    private val closeDialog = MutableStateFlow(false)
    private val closing = MutableStateFlow(false)

    // Mensajes de un solo uso para la UI.
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    // Flows intermedios tipados que alimentan el `combine` final.
    private val data = combine(
        tasksRepo.observeTasks(),
        tasksRepo.observeCoworkers(),
        filter,
    ) { tasks, coworkers, f -> Data(tasks, coworkers, f) }

    /**
     * Grouping into small typed holders keeps the final combine at four typed flows instead of one
     * untyped array.
     */
    private val net = combine(sync.syncing, connectivity.online, session.offlineMode) { s, o, off ->
        Net(s, o, off)
    }

    // Estado de la cola local/dialog (pending/failed + flujo de cierre) en un solo flow.
    private val queue = combine(outbox.pendingCount, outbox.failedCount, closeDialog, closing) { p, f, cd, cl ->
        Queue(p, f, cd, cl)
    }

    /**
     * Keeps upstream flows alive for 5 s after the last collector leaves, so a quick re-subscribe
     * reuses them instead of restarting them.
     */
    val state: StateFlow<BoardUiState> = combine(
        data,
        net,
        queue,
        session.session,
    ) { d, n, q, me ->
        val names = d.coworkers.associate { it.id to it.nombre }.toMutableMap()
        // The session user's own name wins over the coworker entry with the same id.
        me?.let { names[it.userId] = it.nombre }
        BoardUiState(
            tasks = BoardLogic.filter(d.tasks, d.filter, me?.userId),
            totalTasks = d.tasks.size,
            names = names,
            filter = d.filter,
            syncing = n.syncing,
            online = n.online,
            offlineMode = n.offlineMode,
            pending = q.pending,
            failed = q.failed,
            me = me,
            closeShiftDialog = q.closeDialog,
            closing = q.closing,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), BoardUiState())

    init {
        // Cada tarjeta leída en el Board puede ser el re-fichaje de salida,
        // pero solo mientras el dialogo "cerrar turno" esta abierto y no esta en curso.
        viewModelScope.launch {
            tagBus.tags.collect { tag ->
                if (closeDialog.value && !closing.value) onTagForClose(tag)
            }
        }
        // Refresco completo al entrar.
        refresh(full = true)
    }

    fun refresh(full: Boolean = true) {
        viewModelScope.launch {
            val report = sync.syncNow(full)
            // Only the refresh error is surfaced; the rest of the report is not used.
            report.refreshError?.let { _messages.send(it.userMessage()) }
        }
    }

    fun setQuery(q: String) = filter.update { it.copy(query = q) }
    fun setOnlyMine(v: Boolean) = filter.update { it.copy(onlyMine = v) }
    fun setEstado(e: TaskState?) = filter.update { it.copy(estado = e) }

    /** Descarta las mutaciones fallidas de la cola. */
    fun discardFailed() {
        viewModelScope.launch { outbox.clearFailed() }
    }

    // ---- Cerrar turno con tarjeta (re-fichaje de salida) ----

    /** Abre el dialogo "cerrar turno". */
    fun requestCloseShift() { closeDialog.value = true }

    fun dismissCloseShift() { if (!closing.value) closeDialog.value = false }

    /**
     * Una tarjeta leida mientras el dialogo de cierre esta abierto:
     * la leemos y, si la lectura tiene exito, cerramos el turno.
     */
    private fun onTagForClose(tag: Tag) {
        viewModelScope.launch {
            // Set before the read so later tags are ignored and the dialog can't be dismissed
            // while this attempt runs.
            closing.value = true
            val r = withContext(Dispatchers.IO) { reader.read(tag) }
            // Any successful read closes the shift; the content read from the tag is not used.
            when (r) {
                is NfcReadResult.Failure -> {
                    // A failed read reopens the dialog for another tap; it stays open and only
                    // `closing` is reset.
                    closing.value = false
                    _messages.send(r.reason.userMessage())
                }
                is NfcReadResult.Success -> doCheckOut()
            }
        }
    }

    /** Cierre SIN re-fichaje: opcion explicita de degradacion. */
    fun closeWithoutCard() {
        // Ignores repeated taps while a close is already running.
        if (closing.value) return
        viewModelScope.launch {
            closing.value = true
            doCheckOut()
        }
    }

    private suspend fun doCheckOut() {
        auth.checkOutAndLogout()
            .onSuccess { out ->
                closing.value = false
                // The dialog closes on success and on failure alike; a failed check-out is
                // reported, not retried here.
                closeDialog.value = false
                // A message is shown only when the check-out was queued; an immediate success
                // closes silently. The board is already left, so the login screen shows it.
                if (out.queued) session.onExpired("Jornada cerrada sin conexión; se enviará al recuperar la red.")
            }
            .onFailure { e ->
                closing.value = false
                closeDialog.value = false
                _messages.send(e.appError.userMessage())
            }
    }

    private data class Data(
        val tasks: List<TaskEntity>,
        val coworkers: List<CoworkerEntity>,
        val filter: BoardFilter,
    )

    private data class Net(val syncing: Boolean, val online: Boolean, val offlineMode: Boolean)

    private data class Queue(val pending: Int, val failed: Int, val closeDialog: Boolean, val closing: Boolean)
}
