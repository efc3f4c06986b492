package app.tasks

import android.app.Application
import androidx.work.Configuration
import app.tasks.data.outbox.SyncScheduler
import app.tasks.di.appModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

/** Arranca Koin y programa el refresco periódico del tablero. WorkManager se inicia bajo demanda. */
class TareasApp : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        if (GlobalContext.getOrNull() == null) {
            startKoin {
                androidContext(this@TareasApp)
                modules(appModule)
            }
        }
        GlobalContext.get().get<SyncScheduler>().schedulePeriodicRefresh()
    }
}
