/*
 * A row of the coworkers table, keyed by id, with name and alias.
 */
package app.tasks.data.local.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "coworkers")
data class CoworkerEntity(
    @PrimaryKey val id: String,
    val nombre: String,
    val alias: String
)
