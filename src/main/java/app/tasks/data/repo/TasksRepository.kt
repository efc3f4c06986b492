/*
 * Keeps task data in step between the remote API, the local Room tables and an outbox queue.
 * Screens read tasks and coworkers from Room flows, while refresh pulls changed tasks page by page
 * since a stored cursor and merges them without overwriting offline drafts or tasks with queued
 * operations. Each mutation calls the API directly unless the task already has queued work; on a
 * network error, or when ordering demands it, the change is written to Room and an outbox op is
 * queued, and the result is flagged as queued. Daily reports fall back to one built from cached
 * rows when the network fails.
 */
package app.tasks.data.repo

import app.tasks.data.api.ApiService
import app.tasks.data.api.CreateTaskRequest
import app.tasks.data.api.DayReportDto
import app.tasks.data.api.TaskDto
import app.tasks.data.api.apiCall
import app.tasks.data.local.SettingsStore
import app.tasks.data.local.room.CoworkerDao
import app.tasks.data.local.room.CoworkerEntity
import app.tasks.data.local.room.TaskDao
import app.tasks.data.local.room.TaskEntity
import app.tasks.data.outbox.OutboxOp
import app.tasks.data.outbox.OutboxRepository
import app.tasks.domain.AppError
import app.tasks.domain.AppException
import app.tasks.domain.TaskState
import app.tasks.domain.TimelineEntry
import app.tasks.domain.TimelineMapper
import app.tasks.domain.appError
import app.tasks.domain.model.CompletedUi
import app.tasks.domain.model.DayReportUi
import app.tasks.domain.model.JornadaUi
import app.tasks.domain.model.ReceivedUi
import app.tasks.domain.model.TaskRefUi
import app.tasks.util.Iso
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/** Repositorio central de tareas: API remota, Room como fuente local y outbox para operaciones sin red. */
class TasksRepository(
    internal val api: ApiService,
    private val taskDao: TaskDao,
    private val coworkerDao: CoworkerDao,
    private val outbox: OutboxRepository,
    private val session: SessionManager,
    private val settings: SettingsStore,
) {

    /**
     * Limits for the pull loop in refresh and for the local retention window.
     */
    internal companion object {
        /**
         * Used only to decide whether more pages remain: with total 250, the loop stops after page
         * index 2, since 3 * 100 is not below 250.
         */
        const val PAGE_SIZE = 100
        /**
         * At most 50 requests per refresh, even if the server keeps reporting a larger total.
         */
        const val MAX_PAGES = 50          // corte de cordura
        const val RETENTION_DAYS = 90L    // ventana local
    }

    /**
     * Read fresh on every access, so it is null whenever the session has no user; the offline
     * create and state-change paths refuse to queue without it.
     */
    private val me: String? get() = session.session.value?.userId

    // ── Observación (fuente de verdad local) ──────────────────────────────
    fun observeTasks(): Flow<List<TaskEntity>> = taskDao.observeAll()
    fun observeTask(id: String): Flow<TaskEntity?> = taskDao.observe(id)
    fun observeCoworkers(): Flow<List<CoworkerEntity>> = coworkerDao.observeAll()

    // ── Refresco incremental (PULL) ───────────────────────────────────────
    suspend fun refresh(full: Boolean): Result<Int> {
        // A null cursor asks for everything; otherwise only tasks changed since the last stored
        // cursor.
        val since = if (full) null else settings.lastSyncIso
        // Snapshot taken once before paging; the merge below uses it to skip tasks that still have
        // queued operations.
        val pendingIds = outbox.pendingTaskIds()
        // The loop ends on an empty page, when the pages seen cover the reported total, or at
        // MAX_PAGES. Any failed page aborts the whole refresh before anything is merged or the
        // cursor moves.
        var page = 0
        var totalFetched = 0
        var fetched: List<TaskDto>
        var total: Long
        val collected = mutableListOf<TaskDto>()
        do {
            val res = apiCall { refreshCall(since, page) }
                .getOrElse { return Result.failure(it) }
            fetched = res.items
            total = res.total
            collected.addAll(fetched)
            totalFetched += fetched.size
            page++
        } while (fetched.isNotEmpty() && page * PAGE_SIZE < total && page < MAX_PAGES)

        // Merge con protección de updated_at: no retroceder sobre offline/outbox.
        collected.forEach { dto ->
            val local = taskDao.get(dto.id)
            // Drafts and tasks with pending outbox ops are never overwritten, so local edits
            // survive until the outbox sends them.
            val protect = local != null && (local.borradorOffline || pendingIds.contains(dto.id))
            // Because && binds tighter than ||, a missing local row always takes the remote copy.
            // Otherwise the remote copy wins unless Iso.isAfter reports the local updatedAt as
            // later, so equal timestamps also overwrite.
            val remoteNewer = local == null || !protect &&
                !Iso.isAfter(local.updatedAt, dto.updatedAt)
            if (!protect && remoteNewer) taskDao.upsert(dto.toEntity())
        }
        // Avanzar el cursor al updated_at más reciente recibido.
        val newest = collected.mapNotNull { it.updatedAt }.maxWithOrNull(
            Comparator { a, b ->
                when {
                    // Orders timestamps through Iso.isAfter rather than plain string comparison.
                    Iso.isAfter(a, b) -> 1
                    Iso.isAfter(b, a) -> -1
                    else -> 0
                }
            },
        )
        // The cursor uses the newest timestamp among all received rows, including protected ones
        // that were not written. An incremental pull with no results keeps the old cursor, while a
        // full pull with no results clears it.
        if (newest != null) settings.lastSyncIso = newest else if (full) settings.lastSyncIso = null
        // Poda de ventana de retención local.
        taskDao.pruneOld(Iso.minusDaysLocal(RETENTION_DAYS))
        // Counts every item received, not only the rows actually written to Room.
        return Result.success(totalFetched)
    }

    /** Detalle fresco de una tarea desde la API; se guarda en Room. */
    suspend fun refreshOne(id: String): Result<TaskEntity> {
        // Ids with this prefix come from queueCreate and exist only locally, so asking the server
        // for them is pointless.
        if (id.startsWith("local-")) {
            return Result.failure(AppException(AppError.Client("LOCAL_DRAFT", "La tarea aún no se ha sincronizado.")))
        }
        val dto = apiCall { api.task(id) }.getOrElse { return Result.failure(it) }
        val e = dto.toEntity()
        // Unlike refresh, this write does not check for drafts or pending outbox ops.
        taskDao.upsert(e)
        return Result.success(e)
    }

    // ── Coworkers ─────────────────────────────────────────────────────────
    suspend fun refreshCoworkers(): Result<Unit> {
        val items = apiCall { refreshCoworkersCall() }.getOrElse { return Result.failure(it) }
        // The whole coworker table is swapped for the server list.
        coworkerDao.replaceAll(items.map { it.toCoworker() })
        return Result.success(Unit)
    }

    // ── Mutaciones: online → API; sin red → Room + outbox ─────────────────

    suspend fun createTask(input: NewTaskInput): Result<MutationOutcome> {
        // Title is trimmed, and a blank description becomes null.
        val req = CreateTaskRequest(
            titulo = input.titulo.trim(),
            descripcion = input.descripcion?.trim()?.ifEmpty { null },
            asignadaA = input.asignadaA,
            prioridad = input.prioridad,
        )
        val r = apiCall { createTaskCall(req) }
        val dto = r.getOrNull()
        if (dto == null) {
            val failure = r.exceptionOrNull()!!
            // Only network failures are queued; validation or server errors go back to the caller
            // with nothing stored.
            return if (failure.appError is AppError.Network) queueCreate(req)
            else Result.failure(failure) // error real del backend → mostrar
        }
        val e = dto.toEntity(); taskDao.upsert(e); return Result.success(MutationOutcome(e, false))
    }

    private suspend fun queueCreate(req: CreateTaskRequest): Result<MutationOutcome> {
        // Without a session user nothing is stored or queued.
        val uid = me ?: return Result.failure(noSession())
        // The prefix marks the row as a draft for refreshOne and timeline.
        val localId = "local-${UUID.randomUUID()}"
        val nowIso = Iso.nowIso()
        // Missing priority defaults to 2, and the same value goes into the outbox op so the local
        // row and the queued request agree.
        val prioridad = req.prioridad ?: 2
        // Arguments are positional, so their order must match the TaskEntity constructor. The
        // initial state is ASIGNADA when an assignee is given and CREADA otherwise, and the date
        // from Iso.todayLocal() is reused in the queued op.
        val entity = TaskEntity(
            localId,
            req.titulo,
            req.descripcion,
            null,
            if (req.asignadaA != null) TaskState.ASIGNADA.wire else TaskState.CREADA.wire,
            uid,
            req.asignadaA,
            null,
            prioridad,
            Iso.todayLocal(),
            null,
            nowIso,
            nowIso,
            null,
            true,
        )
        // The row is written before the op is queued, so the draft appears in observeTasks
        // straight away.
        taskDao.upsert(entity)
        outbox.enqueue(OutboxOp.CreateTask(localId, req.titulo, req.descripcion, req.asignadaA, prioridad, entity.fechaTarea))
        return Result.success(MutationOutcome(entity, true))
    }

    suspend fun patchTask(task: TaskEntity, titulo: String?, descripcion: String?, prioridad: Int?): Result<MutationOutcome> {
        // Once a task has queued work, later edits must queue behind it so the outbox replays them
        // in order instead of letting a direct call overtake them.
        if (mustQueue(task)) return queuePatch(task, titulo, descripcion, prioridad)
        val r = apiCall { patchTaskCall(task, titulo, descripcion, prioridad) }
        val dto = r.getOrNull()
        if (dto == null) {
            val failure = r.exceptionOrNull()!!
            return if (failure.appError is AppError.Network) queuePatch(task, titulo, descripcion, prioridad)
            else Result.failure(failure)
        }
        val e = dto.toEntity(); taskDao.upsert(e); return Result.success(MutationOutcome(e, false))
    }

    private suspend fun queuePatch(task: TaskEntity, titulo: String?, descripcion: String?, prioridad: Int?): Result<MutationOutcome> {
        val updated = task.copy(
            titulo = titulo ?: task.titulo,
            descripcion = descripcion ?: task.descripcion,
            prioridad = prioridad ?: task.prioridad,
        )
        taskDao.upsert(updated)
        // Null fields are left unchanged in the local copy and in the queued patch.
        outbox.enqueue(OutboxOp.PatchTask(task.id, titulo, descripcion, prioridad, null))
        return Result.success(MutationOutcome(updated, true))
    }

    /**
     * Same online-first, queue-on-network-error flow as patchTask.
     */
    suspend fun changeState(task: TaskEntity, to: TaskState, motivo: String?): Result<MutationOutcome> {
        if (mustQueue(task)) return queueState(task, to, motivo)
        val r = apiCall { changeStateCall(task, to, motivo) }
        val dto = r.getOrNull()
        if (dto == null) {
            val failure = r.exceptionOrNull()!!
            return if (failure.appError is AppError.Network) queueState(task, to, motivo)
            else Result.failure(failure)
        }
        val e = dto.toEntity(); taskDao.upsert(e); return Result.success(MutationOutcome(e, false))
    }

    private suspend fun queueState(task: TaskEntity, to: TaskState, motivo: String?): Result<MutationOutcome> {
        val uid = me ?: return Result.failure(noSession())
        // Completion fields are set only when moving to COMPLETADA and cleared for any other
        // target, so reopening a completed task blanks completadaPor and completedAt.
        val updated = task.copy(
            estado = to.wire,
            completadaPor = if (to == TaskState.COMPLETADA) uid else null,
            completedAt = if (to == TaskState.COMPLETADA) Iso.nowIso() else null,
        )
        taskDao.upsert(updated)
        // The reason is trimmed and a blank one is sent as null.
        outbox.enqueue(OutboxOp.ChangeState(task.id, to.wire, motivo?.trim()?.ifEmpty { null }))
        return Result.success(MutationOutcome(updated, true))
    }

    suspend fun delegate(task: TaskEntity, toUserId: String, nota: String?, expectedSeq: Int?): Result<MutationOutcome> {
        if (mustQueue(task)) return queueDelegate(task, toUserId, nota, expectedSeq)
        val r = apiCall { delegateCall(task, toUserId, nota?.trim()?.ifEmpty { null }, expectedSeq) }
        val dto = r.getOrNull()
        if (dto == null) {
            val failure = r.exceptionOrNull()!!
            val err = failure.appError
            if (err is AppError.Network) return queueDelegate(task, toUserId, nota, expectedSeq)
            // On a sequence conflict the task is re-fetched so the caller sees the current row;
            // the refetch result is ignored and the original failure is still returned.
            if (err is AppError.Api && err.code == "STALE_SEQUENCE") refreshOne(task.id)
            return Result.failure(failure)
        }
        val e = dto.toEntity(); taskDao.upsert(e); return Result.success(MutationOutcome(e, false))
    }

    private suspend fun queueDelegate(task: TaskEntity, toUserId: String, nota: String?, expectedSeq: Int?): Result<MutationOutcome> {
        // Offline delegation sets the state to ASIGNADA and points all three assignee fields at
        // the target. expectedSeq is passed unchanged into the queued op.
        val updated = task.copy(
            estado = TaskState.ASIGNADA.wire,
            asignadaA = toUserId,
            ultimoDelegadoA = toUserId,
            delegadoA = toUserId,
        )
        taskDao.upsert(updated)
        outbox.enqueue(OutboxOp.Delegate(task.id, toUserId, nota?.trim()?.ifEmpty { null }, expectedSeq))
        return Result.success(MutationOutcome(updated, true))
    }

    /** Borrador local u operaciones pendientes → la siguiente op DEBE encolarse (orden). */
    private suspend fun mustQueue(task: TaskEntity): Boolean =
        task.borradorOffline || outbox.hasPendingForTask(task.id)

    // ── Timeline (detalle) ────────────────────────────────────────────────

    /** Timeline desde la API. Borrador local → aviso sin red ni historia. */
    suspend fun timeline(taskId: String): Result<List<TimelineEntry>> {
        // Local drafts have no server history yet.
        if (taskId.startsWith("local-")) {
            return Result.failure(
                AppException(AppError.Client("LOCAL_DRAFT", "La línea de tiempo estará disponible tras sincronizar.")),
            )
        }
        return apiCall { api.timeline(taskId) }.map { TimelineMapper.map(it) }
    }

    // ── Reporte diario ────────────────────────────────────────────────────

    suspend fun dayReport(userId: String, userName: String, fecha: String): Result<DayReportUi> {
        // Only network failures fall back to the cached report; any other error is returned.
        val r = apiCall { dayReportCall(userId, fecha) }
        val dto = r.getOrNull()
        if (dto != null) return Result.success(dto.toUi())
        val failure = r.exceptionOrNull()!!
        if (failure.appError !is AppError.Network) return Result.failure(failure)
        // Reporte local degradado: sin jornada.
        return Result.success(buildLocalReport(userId, userName, fecha))
    }

    /**
     * Built entirely from Room, so it covers only tasks held locally, and it never has jornada
     * data.
     */
    private suspend fun buildLocalReport(userId: String, userName: String, fecha: String): DayReportUi {
        val all = taskDao.getAll()
        // Maps coworker ids to names so received tasks can show who sent them.
        val nameOf = coworkerDao.getAll().associate { it.id to it.nombre }
        // Received tasks are assigned to the user but created by someone else. The sender is the
        // last delegator, or the creator when no delegator is set, and the name is null if that
        // coworker is not cached. The delegation sequence is never known offline.
        return DayReportUi(
            fecha = fecha,
            userName = userName,
            jornada = null,
            creadas = all.filter { it.creadoPor == userId && it.fechaTarea == fecha }
                .map { TaskRefUi(it.id, it.titulo) },
            recibidas = all.filter { it.asignadaA == userId && it.creadoPor != userId && it.fechaTarea == fecha }
                .map { ReceivedUi(it.id, it.titulo, nameOf[it.ultimoDelegadoA ?: it.creadoPor], null) },
            completadas = all.filter {
                // Completions are matched by the local date of completedAt, like fecha. Created and
                // received tasks are matched by fechaTarea instead.
                it.completadaPor == userId && Iso.parseMillis(it.completedAt)
                    ?.let { m -> Instant.ofEpochMilli(m).atZone(ZoneId.systemDefault()).toLocalDate().toString() } == fecha
            }.map { CompletedUi(it.id, it.titulo, it.completedAt) },
            fromCache = true,
        )
    }

    /**
     * Shared by queueCreate and queueState when no user is signed in.
     */
    private fun noSession() =
        AppException(AppError.Client("NO_SESSION", "Sesión no válida. Vuelve a entrar."))

    /**
     * Maps the server report as-is; delegator name and sequence stay null when a task was not
     * received through delegation.
     */
    private fun DayReportDto.toUi(): DayReportUi = DayReportUi(
        fecha = fecha,
        userName = usuario.nombre,
        jornada = jornada?.let { JornadaUi(it.entrada, it.salida, it.minutosTrabajados, it.metodo) },
        creadas = tareasCreadas.map { TaskRefUi(it.id, it.titulo) },
        recibidas = tareasRecibidas.map {
            // Both values come from viaDelegacionDe, so both are null when it is absent.
            ReceivedUi(it.id, it.titulo, it.viaDelegacionDe?.nombre, it.viaDelegacionDe?.secuencia)
        },
        completadas = tareasCompletadas.map { CompletedUi(it.id, it.titulo, it.completedAt) },
        fromCache = false,
    )
}
