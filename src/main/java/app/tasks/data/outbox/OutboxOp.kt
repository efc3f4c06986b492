package app.tasks.data.outbox

import kotlinx.serialization.Serializable

/**
 * Operación de mutación pendiente de sincronizar con el backend.
 * Cada variante es un `@Serializable` data class independiente.
 */
sealed interface OutboxOp {
    /**
     * Fields with a default may be missing when decoded and then take that default, so a field
     * added later without one makes earlier encoded ops fail to decode.
     */
    @Serializable
    data class CreateTask(
        val localId: String,
        val titulo: String,
        val descripcion: String? = null,
        val asignadaA: String? = null,
        val prioridad: Int = 2,
        val fechaTarea: String? = null,
    ) : OutboxOp

    /**
     * Only taskId is required here; every other field may be absent and then decodes as null.
     */
    @Serializable
    data class PatchTask(
        val taskId: String,
        val titulo: String? = null,
        val descripcion: String? = null,
        val prioridad: Int? = null,
        val asignadaA: String? = null,
    ) : OutboxOp

    @Serializable
    data class ChangeState(
        val taskId: String,
        val estado: String,
        val motivo: String? = null,
    ) : OutboxOp

    @Serializable
    data class Delegate(
        val taskId: String,
        val aUsuarioId: String,
        val nota: String? = null,
        val secuenciaEsperada: Int? = null,
    ) : OutboxOp

    /** Marca de checkout del usuario con la hora local y su desfase horario en minutos. */
    @Serializable
    data class CheckOut(
        val userId: String,
        val tsLocal: Long,
        val tzOffsetMinutes: Int,
    ) : OutboxOp
}

/** Tarea objetivo (local) de la op; null para CheckOut. */
fun OutboxOp.targetTaskId(): String? = when (this) {
    is OutboxOp.CreateTask -> localId
    is OutboxOp.PatchTask -> taskId
    is OutboxOp.ChangeState -> taskId
    is OutboxOp.Delegate -> taskId
    is OutboxOp.CheckOut -> null
}
