package app.tasks.data.outbox

import app.tasks.data.local.room.OutboxDao
import app.tasks.data.local.room.OutboxEntity
import kotlinx.coroutines.flow.Flow

/**
 * Cola persistente de mutaciones offline: enqueue + disparo del drain.
 */
class OutboxRepository(
    private val dao: OutboxDao,
    private val scheduler: SyncScheduler,
) {
    val pendingCount: Flow<Int> = dao.observePendingCount()
    val failedCount: Flow<Int> = dao.observeFailedCount()

    /**
     * The row is inserted before the kick, so the drain it starts already sees this op.
     */
    suspend fun enqueue(op: OutboxOp) {
        dao.insert(
            OutboxEntity(
                tipo = OutboxCodec.tipo(op),
                payload = OutboxCodec.encode(op),
                createdAt = System.currentTimeMillis(),
                estado = "pendiente",
            ),
        )
        scheduler.kickOutbox()
    }

    /** Ops pendientes decodificadas. Las filas no decodificables se omiten. */
    suspend fun pendingOps(): List<OutboxOp> =
        dao.pending().mapNotNull { OutboxCodec.decode(it.tipo, it.payload) }

    /** IDs de tareas (locales) con mutaciones pendientes en cola. */
    suspend fun pendingTaskIds(): Set<String> =
        pendingOps().mapNotNull { it.targetTaskId() }.toSet()

    /**
     * Each call decodes the whole pending queue. A CreateTask matches through its localId, and a
     * CheckOut never matches.
     */
    suspend fun hasPendingForTask(taskId: String): Boolean = taskId in pendingTaskIds()

    suspend fun clearFailed() {
        dao.clearFailed()
    }
}
