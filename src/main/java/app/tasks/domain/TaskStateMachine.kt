package app.tasks.domain

/**
 * Máquina de estados de una tarea, con guards de actor por encima:
 *  - reapertura (closed → ASIGNADA): solo admin;
 *  - el responsable actual o el admin pueden producir cualquier transición válida;
 *    el creador puede cancelar, o asignar una tarea aún `CREADA`.
 */
object TaskStateMachine {

    /** Transiciones válidas a nivel de estado (sin considerar el actor). */
    fun canTransition(from: TaskState, to: TaskState): Boolean = when {
        from == TaskState.CREADA && to == TaskState.ASIGNADA -> true
        from == TaskState.ASIGNADA && to == TaskState.EN_CURSO -> true
        from == TaskState.EN_CURSO && to == TaskState.COMPLETADA -> true
        // Any active state may be cancelled.
        from.isActive && to == TaskState.CANCELADA -> true
        from.isClosed && to == TaskState.ASIGNADA -> true
        else -> false
    }

    /**
     * ¿Puede [actor] producir la transición [to] sobre [task]? Valida el estado y
     * los guards de actor.
     */
    fun canActorTransition(task: TaskSnapshot, actor: TaskActor, to: TaskState): Boolean {
        if (!canTransition(task.estado, to)) return false

        // Reopening a closed task is the only closed→ASIGNADA move, and it is refused for
        // non-admins here, so a responsable or creator cannot reopen.
        val isReopen = task.estado.isClosed && to == TaskState.ASIGNADA
        if (isReopen && !actor.isAdmin) return false

        val isResponsable = actor.id == task.asignadaA
        val isCreator = actor.id == task.creadoPor

        val actorAllowed = actor.isAdmin ||
            isResponsable ||
            // El creador puede cancelar, o asignar una tarea aún CREADA.
            (isCreator && (to == TaskState.CANCELADA ||
                (task.estado == TaskState.CREADA && to == TaskState.ASIGNADA)))
        if (!actorAllowed) return false

        // Even when the actor passes, moving to ASIGNADA needs an assignee already set on the
        // snapshot.
        if (to == TaskState.ASIGNADA && task.asignadaA == null) return false
        return true
    }

    /** ¿Puede [actor] reasignar (delegar) [task]? admin, responsable o creador, y activa. */
    fun canDelegate(task: TaskSnapshot, actor: TaskActor): Boolean =
        task.estado.isActive && (actor.isAdmin || actor.id == task.asignadaA || actor.id == task.creadoPor)

    /** Acciones disponibles para [actor] sobre [task]. */
    fun availableActions(task: TaskSnapshot, actor: TaskActor): List<TaskAction> = buildList {
        if (canActorTransition(task, actor, TaskState.EN_CURSO)) add(TaskAction.START)
        if (canActorTransition(task, actor, TaskState.COMPLETADA)) add(TaskAction.COMPLETE)
        // ASSIGN is offered only from CREADA, because closed→ASIGNADA is shown as REOPEN instead.
        if (task.estado == TaskState.CREADA && canActorTransition(task, actor, TaskState.ASIGNADA)) add(TaskAction.ASSIGN)
        // Delegation changes no state, so it bypasses canTransition and only needs an active task.
        if (canDelegate(task, actor)) add(TaskAction.DELEGATE)
        if (canActorTransition(task, actor, TaskState.CANCELADA)) add(TaskAction.CANCEL)
        if (task.estado.isClosed && canActorTransition(task, actor, TaskState.ASIGNADA)) add(TaskAction.REOPEN)
    }
}
