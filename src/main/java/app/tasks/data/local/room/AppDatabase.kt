/*
 * Declares the Room database over the task, outbox and coworker tables and hands out one DAO per
 * table. create opens it on the users_tasks_cache.db file.
 */
package app.tasks.data.local.room

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [TaskEntity::class, OutboxEntity::class, CoworkerEntity::class],
    version = 5,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun taskDao(): TaskDao
    abstract fun outboxDao(): OutboxDao
    abstract fun coworkerDao(): CoworkerDao

    companion object {
        /**
         * Each call builds a new instance. With the destructive fallback and no migrations, a
         * version change drops every cached row, including unsent outbox entries.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "users_tasks_cache.db")
                // Al cambiar el esquema, la base se recrea desde cero.
                .fallbackToDestructiveMigration()
                .build()
    }
}
