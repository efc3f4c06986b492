package app.tasks.data.local.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Copia local de una tarea. [borradorOffline] marca una creada sin red (id "local-…");
 * [delegadoA] guarda el destino de una delegación aún sin sincronizar.
 */
@Entity(tableName = "tasks")
data class TaskEntity(
    @PrimaryKey val id: String,
    val titulo: String,
    val descripcion: String?,
    val contexto: String?,
    val estado: String,
    val creadoPor: String,
    val asignadaA: String?,
    val completadaPor: String?,
    val prioridad: Int,
    val fechaTarea: String,
    val completedAt: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val ultimoDelegadoA: String?,
    val borradorOffline: Boolean,
    val delegadoA: String? = null,
)
