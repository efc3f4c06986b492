package app.tasks.data.outbox

import app.tasks.data.api.ApiService
import app.tasks.data.api.CreateTaskRequest
import app.tasks.data.api.DelegarRequest
import app.tasks.data.api.EstadoRequest
import app.tasks.data.api.PatchTaskRequest
import app.tasks.data.api.TaskDto
import app.tasks.data.api.apiCall
import app.tasks.data.local.TokenStore
import app.tasks.data.local.room.LocalCache
import app.tasks.data.local.room.OutboxDao
import app.tasks.data.local.room.TaskDao
import app.tasks.data.repo.toEntity
import app.tasks.domain.AppError
import app.tasks.domain.appError
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

/**
 * Sincronizador de la cola saliente.
 *
 * Drena la outbox en orden, una entrada cada vez, bajo un único cerrojo.
 *
 * Clasificación de resultados:
 *  - 2xx → commit, siguiente entrada.
 *  - Otros 4xx (salvo 401 y 429) / error de cliente → fallido, NO se reintenta.
 *  - Red / 5xx / 429 → reintento diferido, se detiene el drenado ordenado.
 *  - Sesión inválida (401) → AUTH_REQUIRED, el drenado se interrumpe.
 */
class OutboxProcessor(
    private val api: ApiService,
    private val outboxDao: OutboxDao,
    private val taskDao: TaskDao,
    private val tokens: TokenStore,
    private val cache: LocalCache,
) {
    private val lock = Mutex()

    /**
     * Concurrent drain calls run one after another, and a later one only sees entries that are
     * still pending.
     */
    suspend fun drain(): DrainResult = lock.withLock {
        if (tokens.accessToken == null && tokens.refreshToken == null) return DrainResult.AUTH_REQUIRED
        while (true) {
            val entry = outboxDao.nextPending() ?: return DrainResult.DONE
            val op = OutboxCodec.decode(entry.tipo, entry.payload)
            if (op == null) {
                // Decoding the same payload again would give null again, so the entry is marked
                // failed instead of being retried.
                outboxDao.update(entry.copy(estado = "fallido"))
                continue
            }
            // Written before the network call so the attempt and the procesando state are stored even
            // if the call never returns.
            outboxDao.update(entry.copy(intentos = entry.intentos + 1, ultimoIntento = System.currentTimeMillis(), estado = "procesando"))
            when (val step = execute(op)) {
                Step.Ok -> outboxDao.delete(entry.id)
                is Step.Permanent -> outboxDao.update(entry.copy(
                    intentos = entry.intentos + 1, ultimoIntento = System.currentTimeMillis(),
                    estado = "fallido"))
                Step.Retry -> {
                    outboxDao.update(entry.copy(intentos = entry.intentos + 1, ultimoIntento = System.currentTimeMillis(), estado = "pendiente"))
                    return DrainResult.RETRY_LATER // el resto se reintenta en el siguiente ciclo, en orden
                }
                Step.Auth -> {
                    // Built from the original entry, so an auth failure leaves intentos as it was
                    // before the procesando write and is not counted as an attempt.
                    outboxDao.update(entry.copy(estado = "pendiente"))
                    return DrainResult.AUTH_REQUIRED
                }
            }
        }
        @Suppress("UNREACHABLE_CODE")
        DrainResult.DONE // the loop only leaves by returning; this types the locked block
    }

    private sealed interface Step {
        data object Ok : Step
        data class Permanent(val reason: String) : Step
        data object Retry : Step
        data object Auth : Step
    }

    private suspend fun execute(op: OutboxOp): Step = when (op) {
        is OutboxOp.CreateTask -> runCreate(op)
        is OutboxOp.PatchTask -> finishTask(
            apiCall { api.patchTask(op.taskId, PatchTaskRequest(op.titulo, op.descripcion, op.prioridad, op.asignadaA)) },
            op.taskId,
        )
        is OutboxOp.ChangeState -> finishTask(
            apiCall { api.changeState(op.taskId, EstadoRequest(op.estado, op.motivo)) },
            op.taskId,
        )
        is OutboxOp.Delegate -> finishTask(
            apiCall { api.delegate(op.taskId, DelegarRequest(op.aUsuarioId, op.nota, op.secuenciaEsperada)) },
            op.taskId,
        )
        is OutboxOp.CheckOut -> runCheckOut(op)
    }

    private suspend fun runCreate(op: OutboxOp.CreateTask): Step {
        val result = apiCall {
            api.createTask(
                CreateTaskRequest(
                    titulo = op.titulo,
                    descripcion = op.descripcion,
                    asignadaA = op.asignadaA,
                    prioridad = op.prioridad,
                    fechaTarea = op.fechaTarea,
                )
            )
        }
        val dto = result.getOrNull()
        if (dto == null) {
            // TaskDto is non-null, so getOrNull is null only on failure and the exception is
            // always present here.
            val step = classify(result.exceptionOrNull()!!, taskId = null)
            // Si el servidor rechaza la creación de verdad, retirar el placeholder.
            if (step is Step.Permanent) taskDao.delete(op.localId)
            return step
        }
        // Sustituir la tarea provisional por la real (id permanente del servidor).
        taskDao.delete(op.localId)
        taskDao.upsert(dto.toEntity())
        // Re-apuntar las entradas encoladas que referenciaban el id provisional.
        remapPending(op.localId, dto.id)
        return Step.Ok
    }

    private suspend fun finishTask(result: Result<TaskDto>, taskId: String): Step {
        val dto = result.getOrNull()
        if (dto != null) {
            taskDao.upsert(dto.toEntity())
            return Step.Ok
        }
        return classify(result.exceptionOrNull()!!, taskId)
    }

    // El checkout se ejecuta SOLO si la sesión autenticada sigue siendo del
    // MISMO usuario (se lee el userId en el momento de ejecución).
    private suspend fun runCheckOut(op: OutboxOp.CheckOut): Step {
        // A checkout queued by one user is never sent under another user's session.
        if (tokens.userId != op.userId) return Step.Permanent("OTHER_USER")
        val result = apiCall { api.checkOut(JsonObject(emptyMap())) }
        val err = result.exceptionOrNull()?.appError
        // NO_OPEN_SESSION means the server has no session left to close, so it counts as a
        // successful checkout.
        val ok = result.isSuccess || (err is AppError.Api && err.code == "NO_OPEN_SESSION")
        if (!ok) return classify(result.exceptionOrNull()!!, taskId = null)
        // Checkout confirmado en ESTE ciclo: si el logout quedó pendiente, ahora es seguro cerrar sesión.
        if (tokens.loggedOut) {
            tokens.clearSession()
            cache.wipeIfNoPending()
        }
        return Step.Ok
    }

    /** Decide reintento vs. permanente. Ante un rechazo permanente de la API sobre una tarea, refresca esa tarea. */
    private suspend fun classify(e: Throwable, taskId: String?): Step = when (val err = e.appError) {
        is AppError.Network -> Step.Retry
        is AppError.Api -> when {
            err.status == 401 -> Step.Auth
            // 429 and 5xx are treated as transient, and the entry stays queued for the next cycle.
            err.status == 429 || err.status >= 500 -> Step.Retry
            else -> {
                // On a permanent rejection, the server's current copy replaces the local edit when
                // the fetch succeeds; a failed fetch is ignored.
                if (taskId != null) refreshTaskQuiet(taskId)
                Step.Permanent(err.code)
            }
        }
        is AppError.Client -> Step.Permanent(err.code)
        is AppError.Unknown -> Step.Permanent("UNKNOWN")
    }

    private suspend fun refreshTaskQuiet(taskId: String) {
        // Ids with this prefix exist only on the device, so asking the server for them is skipped.
        if (taskId.startsWith(LOCAL_PREFIX)) return
        apiCall { api.task(taskId) }.getOrNull()?.let { taskDao.upsert(it.toEntity()) }
    }

    /** Cuando una creación offline obtiene su id real, actualiza ids provisionales encolados. */
    private suspend fun remapPending(from: String, to: String) {
        for (e in outboxDao.pending()) {
            val op = OutboxCodec.decode(e.tipo, e.payload) ?: continue
            val remapped = OutboxCodec.remapTaskId(op, from, to)
            // Only entries that actually referenced the old id are rewritten.
            if (remapped != op) outboxDao.update(e.copy(payload = OutboxCodec.encode(remapped)))
        }
    }

    companion object { const val LOCAL_PREFIX = "local-" }
}
