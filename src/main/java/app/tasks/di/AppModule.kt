/*
 * Builds the app's object graph in Koin, from Android-backed stores up to screen ViewModels. The
 * token, settings and connectivity singletons feed NetworkFactory, which supplies ApiService. One
 * AppDatabase supplies the DAOs, and those feed LocalCache and the outbox classes. The
 * repositories and SyncManager combine these, and ViewModels pull them in. Each positional get()
 * resolves by the constructor parameter's type, so declaration order within the module does not
 * matter.
 */
package app.tasks.di

import android.os.Build
import app.tasks.data.api.ApiService
import app.tasks.data.api.NetworkFactory
import app.tasks.data.local.SettingsStore
import app.tasks.data.local.TokenStore
import app.tasks.data.local.room.AppDatabase
import app.tasks.data.local.room.CoworkerDao
import app.tasks.data.local.room.LocalCache
import app.tasks.data.local.room.OutboxDao
import app.tasks.data.local.room.TaskDao
import app.tasks.data.outbox.OutboxProcessor
import app.tasks.data.outbox.OutboxRepository
import app.tasks.data.outbox.SyncManager
import app.tasks.data.outbox.SyncScheduler
import app.tasks.data.repo.AuthRepository
import app.tasks.data.repo.CardsRepository
import app.tasks.data.repo.SessionManager
import app.tasks.data.repo.TasksRepository
import app.tasks.data.repo.UsersRepository
import app.tasks.nfc.AndroidNdefReader
import app.tasks.nfc.AndroidNdefWriter
import app.tasks.nfc.NdefReader
import app.tasks.nfc.NdefWriter
import app.tasks.nfc.NfcSupport
import app.tasks.nfc.NfcTagBus
import app.tasks.ui.admin.IssueQrViewModel
import app.tasks.ui.admin.RegisterCardViewModel
import app.tasks.ui.admin.UsersViewModel
import app.tasks.ui.board.BoardViewModel
import app.tasks.ui.history.DayHistoryViewModel
import app.tasks.ui.login.LoginViewModel
import app.tasks.ui.newtask.NewTaskViewModel
import app.tasks.ui.settings.SettingsViewModel
import app.tasks.ui.taskdetail.TaskDetailViewModel
import app.tasks.util.ConnectivityMonitor
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Koin module for the app: infrastructure and repositories are singletons,
 * ViewModels are created per request, some of them with parameters.
 */
val appModule: Module = module {

    // Application-wide scope.
    single { AppScope() }

    // — persistence
    single { SettingsStore(androidContext()) }
    single { TokenStore(androidContext()) }
    single { SessionManager(get()) }
    single { ConnectivityMonitor(androidContext()) }

    // — api
    single { NetworkFactory(get(), get(), get()) }
    // ApiService is not constructed here but read from the NetworkFactory singleton, so every
    // consumer shares the instance that factory built.
    single<ApiService> { get<NetworkFactory>().api }

    // — room
    single { AppDatabase.create(androidContext()) }
    // All three DAOs come from the same AppDatabase singleton, so they work on one database.
    single<TaskDao> { get<AppDatabase>().taskDao() }
    single<OutboxDao> { get<AppDatabase>().outboxDao() }
    single<CoworkerDao> { get<AppDatabase>().coworkerDao() }

    single { LocalCache(get(), get()) }

    // — offline sync
    single { SyncScheduler(androidContext()) }
    single { OutboxRepository(get(), get()) }
    // The number of get() calls must match the constructor's parameters, so a new dependency there
    // needs another get() here.
    single { OutboxProcessor(get(), get(), get(), get(), get()) }

    // — repositories
    single {
        // The final argument is a device description built once, when the singleton is first
        // created, from the device model and the Android release.
        AuthRepository(
            get(),
            get(),
            get(),
            get(),
            get(),
            "${Build.MODEL} / Android ${Build.VERSION.RELEASE}",
        )
    }
    single { TasksRepository(get(), get(), get(), get(), get(), get()) }
    single { UsersRepository(get()) }
    single { CardsRepository(get()) }

    single { SyncManager(get(), get(), get(), get()) }

    // — nfc
    single { NfcTagBus() }
    single { NfcSupport(androidContext()) }
    // Consumers depend on the NdefReader and NdefWriter interfaces, and these lines bind them to
    // the Android implementations.
    single<NdefReader> { AndroidNdefReader() }
    single<NdefWriter> { AndroidNdefWriter() }

    // — viewmodels
    viewModel { LoginViewModel(get(), get(), get(), get(), get()) }
    viewModel { BoardViewModel(get(), get(), get(), get(), get(), get(), get(), get()) }
    viewModel { NewTaskViewModel(get(), get()) }
    // The caller must supply taskId through Koin parameters when requesting this ViewModel.
    viewModel { (taskId: String) -> TaskDetailViewModel(taskId, get(), get()) }
    viewModel { UsersViewModel(get(), get()) }
    // Both parameters are Strings bound by position, so callers must pass userId before nombre or
    // the two values swap silently.
    viewModel { (userId: String, nombre: String) -> RegisterCardViewModel(userId, nombre, get(), get(), get()) }
    viewModel { (userId: String, nombre: String) -> IssueQrViewModel(userId, nombre, get()) }
    viewModel { DayHistoryViewModel(get(), get()) }
    viewModel { SettingsViewModel(get(), get()) }
}
