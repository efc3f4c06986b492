package app.tasks.data.local.room

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {
    @Query("SELECT * FROM tasks ORDER BY fechaTarea DESC, createdAt DESC")
    fun observeAll(): Flow<List<TaskEntity>>

    @Query("SELECT * FROM tasks WHERE id = :id")
    fun observe(id: String): Flow<TaskEntity?>

    @Query("SELECT * FROM tasks WHERE id = :id")
    suspend fun get(id: String): TaskEntity?

    @Query("SELECT * FROM tasks")
    suspend fun getAll(): List<TaskEntity>

    @Upsert
    suspend fun upsert(task: TaskEntity)

    @Query("DELETE FROM tasks WHERE id = :id")
    suspend fun delete(id: String)

    /** Borra las tareas anteriores a [date] (YYYY-MM-DD), salvo los borradores locales. */
    @Query("DELETE FROM tasks WHERE fechaTarea < :date AND borradorOffline = 0")
    suspend fun pruneOld(date: String)

    @Query("SELECT * FROM tasks WHERE borradorOffline = 1")
    suspend fun getDrafts(): List<TaskEntity>
}
