/*
 * Filters board tasks in memory, keeping only those that pass every active filter criterion.
 */
package app.tasks.ui.board

import app.tasks.data.local.room.TaskEntity

/** Lógica pura del filtrado client-side del tablero (testeable sin Android). */
object BoardLogic {
    fun filter(tasks: List<TaskEntity>, f: BoardFilter, meId: String?): List<TaskEntity> {
        val q = f.query.trim()
        // A null meId with onlyMine set drops every task; a whitespace-only query matches all, and
        // states compare by wire value.
        return tasks.filter { t ->
            (!f.onlyMine || (meId != null && (t.asignadaA == meId || t.creadoPor == meId))) &&
                (f.estado == null || t.estado == f.estado.wire) &&
                (q.isEmpty() ||
                    t.titulo.contains(q, ignoreCase = true) ||
                    (t.descripcion?.contains(q, ignoreCase = true) == true))
        }
    }
}
