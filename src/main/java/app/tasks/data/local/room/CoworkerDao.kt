/*
 * Reads and writes the cached coworker list. Observers get it sorted by name, and replaceAll swaps
 * the whole set at once.
 */
package app.tasks.data.local.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import kotlinx.coroutines.flow.Flow

@Dao
interface CoworkerDao {
    /**
     * Emits a fresh sorted list whenever the coworkers table changes.
     */
    @Query("SELECT * FROM coworkers ORDER BY nombre")
    fun observeAll(): Flow<List<CoworkerEntity>>

    @Query("SELECT * FROM coworkers")
    suspend fun getAll(): List<CoworkerEntity>

    /**
     * An existing id is overwritten, so duplicate ids in one list keep the last row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(list: List<CoworkerEntity>)

    @Query("DELETE FROM coworkers")
    suspend fun clear()

    /** Sustituye el conjunto de compañeros guardados: limpiar y volver a insertar. */
    @Transaction
    suspend fun replaceAll(list: List<CoworkerEntity>) {
        // Clearing first drops coworkers missing from the new list. The transaction rolls back the
        // clear if the insert fails.
        clear(); upsertAll(list)
    }
}
