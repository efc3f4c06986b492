package app.tasks.ui.taskdetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.tasks.data.local.room.CoworkerEntity
import app.tasks.data.local.room.TaskEntity
import app.tasks.data.repo.SessionManager
import app.tasks.data.repo.TasksRepository
import app.tasks.domain.AppError
import app.tasks.domain.TaskAction
import app.tasks.domain.TaskActor
import app.tasks.domain.TaskSnapshot
import app.tasks.domain.TaskState
import app.tasks.domain.TaskStateMachine
import app.tasks.domain.TimelineEntry
import app.tasks.domain.TimelineMapper
import app.tasks.domain.appError
import app.tasks.domain.model.UserSession
import app.tasks.domain.userMessage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Mutaciones de ciclo de vida. Los botones se derivan de la máquina de
 * estados local (vía [actionsFor]); tras cada cambio en línea se relee la
 * fila y el timeline del servidor.
 */
class TaskDetailViewModel(
  private val taskId: String,
  private val tasksRepo: TasksRepository,
  private val session: SessionManager,
) : ViewModel() {

  /**
   * null means not loaded, which is distinct from an empty timeline.
   */
  private val timeline = MutableStateFlow<List<TimelineEntry>?>(null)
  private val timelineLoading = MutableStateFlow(false)
  private val busy = MutableStateFlow(false)
  private val delegateDialog = MutableStateFlow(false) // diálogo delegar
  private val reason = MutableStateFlow<TaskAction?>(null) // cancelar/reabrir
  /**
   * Buffered sends do not suspend until the buffer fills; receiveAsFlow hands each event to a
   * single collector.
   */
  private val _events = Channel<DetailEvent>(Channel.BUFFERED)
  val events: Flow<DetailEvent> = _events.receiveAsFlow()

  /**
   * Agrupaciones para combine (máx. 5 flujos por llamada); se aplanan en un
   * único UiState.
   */
  private data class Core(
    val task: TaskEntity?,
    val coworkers: List<CoworkerEntity>,
    val me: UserSession?,
  )

  private data class Sync(
    val timeline: List<TimelineEntry>?,
    val timelineLoading: Boolean,
    val busy: Boolean,
  )

  private data class Dialogs(val delegate: Boolean, val reason: TaskAction?)

  // core = BD local + coworkers + sesión.
  private val core: Flow<Core> =
      combine(tasksRepo.observeTask(taskId), tasksRepo.observeCoworkers(), session.session) {
          task, coworkers, me ->
        Core(task, coworkers, me)
      }

  // syncFlows = progreso de red del timeline + operación en curso.
  private val syncFlows: Flow<Sync> =
      combine(timeline, timelineLoading, busy) { tl, load, busyNow ->
        Sync(tl, load, busyNow)
      }

  private val dialogs: Flow<Dialogs> =
      combine(delegateDialog, reason) { d, r -> Dialogs(d, r) }

  val state: StateFlow<TaskDetailUiState> =
      combine(core, syncFlows, dialogs) { c, s, d ->
            val task = c.task
            val me = c.me
            val names =
              (c.coworkers.associate { it.id to it.nombre }.toMutableMap()).also {
                // The session user's own name overrides any coworker entry with the same id and is
                // resolvable even when missing from the coworker list.
                if (me != null) it[me.userId] = me.nombre
              }
            TaskDetailUiState(
              task = task,
              names = names,
              timeline = s.timeline,
              timelineLoading = s.timelineLoading,
              actions = if (task != null && me != null) actionsFor(task, me) else emptyList(),
              coworkers = c.coworkers,
              me = me,
              busy = s.busy,
              delegateDialog = d.delegate,
              reasonAction = d.reason,
            )
          }
          .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TaskDetailUiState())

  init {
    viewModelScope.launch {
      tasksRepo.refreshCoworkers() // panel de delegación + nombres
      loadRemote()
    }
  }

  private suspend fun loadRemote() {
    // Ids with the local- prefix have no server row yet, so no remote refresh or timeline is
    // requested.
    if (taskId.startsWith("local-")) return // aún no creada en servidor
    tasksRepo.refreshOne(taskId) // la fila remota en Room
    // The flag covers only the timeline request, not refreshOne.
    timelineLoading.value = true
    val result = tasksRepo.timeline(taskId)
    timelineLoading.value = false
    result
        .onSuccess { timeline.value = it }
        .onFailure { _events.send(DetailEvent.Message(it.appError.userMessage())) }
  }

  /**
   * Recarga remota (fila + timeline) bajo demanda. Best-effort; el estado
   * reactivo (task/acciones) ya viene de Room vía combine.
   */
  fun reload() {
    if (busy.value) return
    viewModelScope.launch { loadRemote() }
  }

  /** Secuencia conocida del timeline (derivada, para expectedSequence al delegar). */
  fun currentSequence(): Int = TimelineMapper.delegationCount(timeline.value.orEmpty())

  /** Botonera = máquina de estados (estado local, actor). */
  fun actionsFor(task: TaskEntity, me: UserSession): List<TaskAction> {
    // An unrecognised wire state yields no buttons.
    val state = TaskState.fromWire(task.estado) ?: return emptyList()
    val snapshot =
        TaskSnapshot(estado = state, creadoPor = task.creadoPor, asignadaA = task.asignadaA)
    return TaskStateMachine.availableActions(snapshot, TaskActor(me.userId, me.isAdmin))
  }

  /** Delegar y cancelar/reabrir abren su diálogo; el resto aplica el estado destino. */
  fun onAction(action: TaskAction) {
    when (action) {
      TaskAction.DELEGATE -> delegateDialog.value = true
      TaskAction.CANCEL, TaskAction.REOPEN -> reason.value = action
      // Iniciar/Completar/Asignar: transición directa, sin motivo inicial.
      else -> applyState(action.target!!, null)
    }
  }

  /** Confirmado con motivo: aplica el estado destino de la acción pendiente. */
  fun onReasonConfirmed(motivo: String?) {
    val action = reason.value ?: return
    // Cleared first so the reason dialog closes even if applyState returns early.
    reason.value = null
    applyState(action.target!!, motivo = motivo)
  }

  fun dismissReason() {
    reason.value = null
  }

  /** Aplica la transición; en línea, el resultado se toma del reread. */
  private fun applyState(to: TaskState, motivo: String?) {
    // state only updates while collected; with no subscriber it may still hold the initial
    // UiState, whose task is null, and the action is silently dropped.
    val task = state.value.task ?: return
    if (busy.value) return
    viewModelScope.launch {
      busy.value = true
      val res = tasksRepo.changeState(task, to, motivo)
      // Cleared before the result is inspected, so the failure and queued early returns never
      // leave busy stuck at true.
      busy.value = false
      val outcome = res.getOrElse {
        announce(it)
        return@launch
      }
      if (outcome.queued) {
        _events.send(DetailEvent.Message("📴 Cambio pendiente de sincronizar"))
        return@launch
      }
      // Online: actualiza la vista con el reread.
      _events.send(DetailEvent.Message("Estado actualizado"))
      awaitLatest()
    }
  }

  /** Cierra el panel de delegación. */
  fun dismissDelegate() {
    delegateDialog.value = false
  }

  /** Excluidos del selector = asignado actual (lista negra = solo eso). */
  fun excludedForDelegate(): Set<String> = setOfNotNull(state.value.task?.asignadaA)

  /** Delegar (envía expectedSequence si lo conoce). */
  fun delegate(coworkerId: String, nota: String?) {
    val task = state.value.task ?: return
    if (busy.value) return
    delegateDialog.value = false
    viewModelScope.launch {
      busy.value = true
      val expected = currentSequence()
      // Zero means no delegations are known yet, either because the timeline is not loaded or
      // because it has none, so no expected sequence is sent.
      val res = tasksRepo.delegate(task, coworkerId, nota, if (expected > 0) expected else null)
      busy.value = false
      val outcome = res.getOrElse {
        announce(it)
        return@launch
      }
      if (outcome.queued) {
        _events.send(DetailEvent.Message("📴 Delegación pendiente de sincronizar"))
        return@launch
      }
      // Falls back to the raw id when the name map has no entry for it.
      _events.send(DetailEvent.Message("Delegada a ${names[coworkerId] ?: coworkerId}"))
      awaitLatest()
    }
  }

  /** Muestra el error; si es de la API, antes relee la verdad del servidor. */
  private suspend fun announce(e: Throwable) {
    val err = e.appError
    // Rereads the server row and timeline before showing an API error, so the message appears over
    // the server's current state rather than the optimistic local one.
    if (err is AppError.Api) awaitLatest()
    _events.send(DetailEvent.Message(err.userMessage()))
  }

  private suspend fun awaitLatest() {
    if (taskId.startsWith("local-")) return
    tasksRepo.refreshOne(taskId)
    tasksRepo.timeline(taskId).onSuccess { timeline.value = it }
  }

  private val names: Map<String, String> get() = state.value.names
}
