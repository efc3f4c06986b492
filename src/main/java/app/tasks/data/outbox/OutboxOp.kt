package app.tasks.data.outbox

/** Tarea objetivo (local) de la op; null para CheckOut. */
fun OutboxOp.targetTaskId(): String? = when (this) {
    is OutboxOp.CreateTask -> localId
    is OutboxOp.PatchTask -> taskId
    is OutboxOp.ChangeState -> taskId
    is OutboxOp.Delegate -> taskId
    is OutboxOp.CheckOut -> null
}
