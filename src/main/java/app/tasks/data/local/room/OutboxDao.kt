/*
 * Queries the outbox queue. Entries with status pendiente or procesando count as pending and are
 * served oldest createdAt first. fallido entries are only counted or deleted in bulk.
 */
package app.tasks.data.local.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {
    /**
     * Returns the generated row id.
     */
    @Insert
    suspend fun insert(entry: OutboxEntity): Long

    @Update
    suspend fun update(entry: OutboxEntity)

    @Query("SELECT * FROM outbox WHERE status = 'pendiente' OR status = 'procesando' ORDER BY createdAt ASC")
    suspend fun pending(): List<OutboxEntity>

    /**
     * Uses the same filter and order as pending, so this is the head of the queue. It is null when
     * nothing is pending.
     */
    @Query("SELECT * FROM outbox WHERE status = 'pendiente' OR status = 'procesando' ORDER BY createdAt ASC LIMIT 1")
    suspend fun nextPending(): OutboxEntity?

    @Query("SELECT COUNT(*) FROM outbox WHERE status = 'pendiente' OR status = 'procesando'")
    suspend fun pendingCount(): Int

    /**
     * Re-emits whenever the outbox table changes, using the same filter as pendingCount.
     */
    @Query("SELECT COUNT(*) FROM outbox WHERE status = 'pendiente' OR status = 'procesando'")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM outbox WHERE status = 'fallido'")
    fun observeFailedCount(): Flow<Int>

    @Query("DELETE FROM outbox WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM outbox WHERE status = 'fallido'")
    suspend fun clearFailed()

    @Query("DELETE FROM outbox")
    suspend fun clear()
}
