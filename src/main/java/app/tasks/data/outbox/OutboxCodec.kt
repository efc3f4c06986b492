/*
 * Converts each outbox operation to a pair of stored values (a type tag and a JSON payload) and
 * back, and rewrites the task id an operation points to. On write, tipo and encode run on the same
 * op. On read, decode uses the stored tag to pick the serializer, so the tag alone says which
 * variant the payload holds.
 */
package app.tasks.data.outbox

import app.tasks.data.api.AppJson
import kotlinx.serialization.SerializationException

/** Codec de ops ↔ columnas Room. */
object OutboxCodec {
    /**
     * These tags are persisted in rows, so renaming one makes existing rows with the old tag
     * decode to null.
     */
    const val CREATE_TASK = "CREATE_TASK"
    const val PATCH_TASK = "PATCH_TASK"
    const val CHANGE_STATE = "CHANGE_STATE"
    const val DELEGATE = "DELEGATE"
    const val CHECK_OUT = "CHECK_OUT"

    fun tipo(op: OutboxOp): String = when (op) {
        is OutboxOp.CreateTask -> CREATE_TASK
        is OutboxOp.PatchTask -> PATCH_TASK
        is OutboxOp.ChangeState -> CHANGE_STATE
        is OutboxOp.Delegate -> DELEGATE
        is OutboxOp.CheckOut -> CHECK_OUT
    }

    /**
     * The concrete serializer of each variant writes only that variant's fields, with no type
     * discriminator in the JSON.
     */
    fun encode(op: OutboxOp): String = when (op) {
        is OutboxOp.CreateTask -> AppJson.encodeToString(OutboxOp.CreateTask.serializer(), op)
        is OutboxOp.PatchTask -> AppJson.encodeToString(OutboxOp.PatchTask.serializer(), op)
        is OutboxOp.ChangeState -> AppJson.encodeToString(OutboxOp.ChangeState.serializer(), op)
        is OutboxOp.Delegate -> AppJson.encodeToString(OutboxOp.Delegate.serializer(), op)
        is OutboxOp.CheckOut -> AppJson.encodeToString(OutboxOp.CheckOut.serializer(), op)
    }

    /** Decoder tolerante: tipo desconocido o payload corrupto → null. */
    fun decode(tipo: String, payload: String): OutboxOp? = try {
        // An unknown tag falls through to else and returns null without parsing the payload.
        when (tipo) {
            CREATE_TASK -> AppJson.decodeFromString(OutboxOp.CreateTask.serializer(), payload)
            PATCH_TASK -> AppJson.decodeFromString(OutboxOp.PatchTask.serializer(), payload)
            CHANGE_STATE -> AppJson.decodeFromString(OutboxOp.ChangeState.serializer(), payload)
            DELEGATE -> AppJson.decodeFromString(OutboxOp.Delegate.serializer(), payload)
            CHECK_OUT -> AppJson.decodeFromString(OutboxOp.CheckOut.serializer(), payload)
            else -> null
        }
    } catch (_: SerializationException) {
        // Malformed JSON or a payload that does not match the tag's variant ends up here as null
        // instead of failing the caller.
        null
    } catch (_: IllegalArgumentException) {
        // Any other IllegalArgumentException raised while decoding is also turned into null.
        null
    }

    /** Reescribe a `to` el taskId de las ops que apuntaban a `from`. */
    fun remapTaskId(op: OutboxOp, from: String, to: String): OutboxOp = when (op) {
        is OutboxOp.PatchTask -> if (op.taskId == from) op.copy(taskId = to) else op
        is OutboxOp.ChangeState -> if (op.taskId == from) op.copy(taskId = to) else op
        is OutboxOp.Delegate -> if (op.taskId == from) op.copy(taskId = to) else op
        is OutboxOp.CreateTask, is OutboxOp.CheckOut -> op
    }
}
