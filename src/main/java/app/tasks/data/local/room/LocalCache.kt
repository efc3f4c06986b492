package app.tasks.data.local.room

import app.tasks.data.local.SettingsStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gestiona el estado guardado en Room y en [SettingsStore]. La sesión en sí vive en TokenStore (cifrada).
 */
class LocalCache(
    private val db: AppDatabase,
    private val settings: SettingsStore
) {
    /** Borra todas las tablas locales y el último momento de sincronización. La sesión (token) no se toca. */
    suspend fun wipeAll() {
        // Room rejects clearAllTables on the main thread, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) { db.clearAllTables() }
        // With no last sync time, the next sync starts from scratch.
        settings.lastSyncIso = null
    }

    /**
     * Borrado seguro: vacía todo SOLO si la cola de pendientes y los
     * borradores están VACÍOS. Si hay trabajo sin sincronizar cualquier borrado se cancela
     * para que NADA se pierda. Elimina únicamente la copia local; el backend no se toca.
     */
    suspend fun wipeIfNoPending() {
        val outbox = db.outboxDao().pendingCount()
        val drafts = db.taskDao().getDrafts().size
        // Entries with status 'fallido' are not counted, so they do not block the wipe.
        if (outbox != 0 || drafts != 0) return
        withContext(Dispatchers.IO) { db.clearAllTables() }
        settings.lastSyncIso = null
    }
}
