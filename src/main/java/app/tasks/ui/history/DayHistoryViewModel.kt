package app.tasks.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.tasks.data.local.room.TaskEntity
import app.tasks.data.repo.SessionManager
import app.tasks.data.repo.TasksRepository
import app.tasks.domain.appError
import app.tasks.domain.model.DayReportUi
import app.tasks.domain.model.UserSession
import app.tasks.domain.userMessage
import app.tasks.util.Iso
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * View-model del historial por día.
 *
 * Filtra la caché de tareas (`observeTasks`) por `fechaTarea` del día seleccionado y carga el
 * parte de ese día con [loadReport].
 */
class DayHistoryViewModel(
    private val tasksRepo: TasksRepository,
    private val session: SessionManager,
) : ViewModel() {

    /**
     * Kept as an ISO string. Tasks match by exact string equality with fechaTarea.
     */
    private val fecha = MutableStateFlow(Iso.todayLocal())
    private val report = MutableStateFlow<DayReportUi?>(null)
    private val loadingReport = MutableStateFlow(false)

    /**
     * Buffered, so events sent while nothing collects wait for the UI. Each event reaches only one
     * collector.
     */
    private val _events = Channel<HistoryEvent>(Channel.BUFFERED)
    val events: Flow<HistoryEvent> = _events.receiveAsFlow()

    private val core: Flow<Core> = combine(tasksRepo.observeTasks(), session.session, ::Core)

    /**
     * The upstream stays active for 5 s after the last subscriber leaves, so brief gaps don't
     * restart the flows.
     */
    val state: StateFlow<DayHistoryUiState> = combine(
        core,
        fecha,
        report,
        loadingReport,
    ) { c, f, rep, loading ->
        DayHistoryUiState(
            fecha = f,
            // Solo las tareas del día seleccionado.
            tasks = c.tasks.filter { t -> t.fechaTarea == f },
            names = c.me?.let { mapOf(it.userId to it.nombre) }.orEmpty(),
            // Solo el reporte del día visible: uno que llegó tarde de otro día no se muestra.
            report = rep?.takeIf { it.fecha == f },
            loadingReport = loading,
            me = c.me,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        DayHistoryUiState(),
    )

    init {
        // El parte del día recién abierto no espera a que el usuario cambie de día.
        viewModelScope.launch { loadReport() }
    }

    /** El día calendario anterior. */
    fun prevDay() = shift(-1)

    /** El día calendario siguiente. */
    fun nextDay() = shift(+1)

    /** Selecciona [day] (formato ISO `YYYY-MM-DD`) y carga su parte. */
    fun setDay(day: String) {
        // Reselecting the same day keeps the current report and starts no load.
        if (day == fecha.value) return
        fecha.value = day
        viewModelScope.launch { loadReport() }
    }

    /** Mueve la fecha [days] días; si la fecha actual no se puede leer, queda igual. */
    private fun shift(days: Int) {
        // LocalDate handles month and year ends. If fecha.value does not parse, it stays unchanged
        // and setDay returns early, so nothing reloads.
        val d = runCatching { LocalDate.parse(fecha.value).plusDays(days.toLong()).toString() }
            .getOrDefault(fecha.value)
        setDay(d)
    }

    /**
     * Carga el parte del día visible. Sin sesión no hace nada; si falla, emite el mensaje de
     * error como evento.
     */
    private suspend fun loadReport() {
        // Without a session, loadingReport is not touched.
        val me = session.session.value ?: return
        loadingReport.value = true
        // Overlapping loads may finish out of order. State only shows a report whose fecha matches
        // the selected day, so a late result for another day stays hidden.
        val result = DayHistoryLoader.load(tasksRepo, me, fecha.value)
        loadingReport.value = false
        result.onSuccess { report.value = it }.onFailure {
            _events.send(HistoryEvent.Message(it.appError.userMessage()))
        }
    }

    /** Recarga el parte del día visible. */
    fun reload() {
        viewModelScope.launch { loadReport() }
    }

    private data class Core(
        val tasks: List<TaskEntity>,
        val me: UserSession?,
    )
}
