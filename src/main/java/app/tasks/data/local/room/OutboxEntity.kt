package app.tasks.data.local.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Op encolada: [estado] es 'pendiente', 'procesando' o 'fallido' (columna status). */
@Entity(tableName = "outbox")
data class OutboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tipo: String,
    val payload: String,
    val createdAt: Long,
    @ColumnInfo(name = "status") val estado: String,
    val intentos: Int = 0,
    val ultimoIntento: Long? = null,
)
