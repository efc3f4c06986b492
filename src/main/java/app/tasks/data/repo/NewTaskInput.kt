/*
 * Holds the fields a caller supplies to create a new task.
 */
package app.tasks.data.repo

data class NewTaskInput(
    val titulo: String,
    val descripcion: String?,
    val asignadaA: String?,
    val prioridad: Int
)
