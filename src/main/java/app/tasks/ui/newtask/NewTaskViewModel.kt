/*
 * Holds the new-task form draft and turns it into one UI state together with a saving flag and the
 * current session. Setters cap or clamp each edit into the draft. save() reads the draft, sets the
 * busy flag around the repository call, then sends Created or Failed once on the events channel.
 * The coworker list is refreshed once when the model is built and exposed as state.
 */
package app.tasks.ui.newtask

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.tasks.data.local.room.CoworkerEntity
import app.tasks.data.repo.NewTaskInput
import app.tasks.data.repo.SessionManager
import app.tasks.data.repo.TasksRepository
import app.tasks.domain.appError
import app.tasks.domain.userMessage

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

class NewTaskViewModel(
    private val tasksRepo: TasksRepository,
    private val session: SessionManager,
) : ViewModel() {

    /**
     * Priority starts at 2, and setPrioridad keeps it within 1 to 3.
     */
    private data class Draft(
        val titulo: String = "",
        val descripcion: String = "",
        val asignadaA: String? = null,
        val prioridad: Int = 2,
    )

    private val draft = MutableStateFlow(Draft())
    private val busy = MutableStateFlow(false)

    /**
     * The buffered channel holds events sent while the screen is not collecting, and receiveAsFlow
     * hands each event to a single collector.
     */
    private val _events = Channel<NewTaskEvent>(Channel.BUFFERED)
    val events: Flow<NewTaskEvent> = _events.receiveAsFlow()

    /**
     * WhileSubscribed(5_000) keeps the upstream running for 5 seconds after the last collector
     * leaves, so a quick resubscribe reuses it.
     */
    val coworkers = tasksRepo.observeCoworkers()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList<CoworkerEntity>())

    /**
     * canSubmit is false while saving or when the title is blank, including whitespace only.
     */
    val state: StateFlow<NewTaskUiState> = combine(draft, busy, session.session) { d, b, sess ->
        NewTaskUiState(
            titulo = d.titulo,
            descripcion = d.descripcion,
            asignadaA = d.asignadaA,
            prioridad = d.prioridad,
            busy = b,
            canSubmit = !b && d.titulo.isNotBlank(),
            me = sess,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), NewTaskUiState())

    init {
        // Refresca la lista de coworkers al abrir.
        viewModelScope.launch { tasksRepo.refreshCoworkers() }
    }

    /**
     * take keeps the leading characters, so a pasted 150-character title keeps only its first 140.
     */
    fun setTitulo(v: String) = draft.update { it.copy(titulo = v.take(MAX_TITULO)) }
    fun setDescripcion(v: String) = draft.update { it.copy(descripcion = v.take(MAX_DESC)) }
    fun setAsignadaA(id: String?) = draft.update { it.copy(asignadaA = id) }
    /**
     * Out-of-range values are clamped: 0 becomes 1 and 5 becomes 3.
     */
    fun setPrioridad(p: Int) = draft.update { it.copy(prioridad = p.coerceIn(1, 3)) }

    fun save() {
        // The draft is read before the coroutine starts, so edits made during saving do not change
        // what is sent.
        val d = draft.value
        if (busy.value) return
        if (d.titulo.isBlank()) {
            viewModelScope.launch { _events.send(NewTaskEvent.Failed("El título es obligatorio.")) }
            return
        }
        viewModelScope.launch {
            busy.value = true
            val r = tasksRepo.createTask(
                NewTaskInput(
                    titulo = d.titulo,
                    descripcion = d.descripcion.ifBlank { null },
                    asignadaA = d.asignadaA,
                    prioridad = d.prioridad,
                )
            )
            busy.value = false
            // On success the event reports whether the task was queued, and on failure the error
            // is turned into a user message.
            r.fold(
                onSuccess = { _events.send(NewTaskEvent.Created(queued = it.queued)) },
                onFailure = { _events.send(NewTaskEvent.Failed(it.appError.userMessage())) },
            )
        }
    }

    private companion object {
        const val MAX_TITULO = 140
        const val MAX_DESC = 4000
    }
}
