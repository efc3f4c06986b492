/*
 * Exercises the offline outbox and token renewal. Changes made through TasksRepository while the
 * network is off are queued, and SyncOutboxWorker retries while offline. Once online, it sends
 * them in the order they were made. RefreshBoardWorker renews an expired access token once and,
 * when the refresh itself is refused, sends the user back to the login screen.
 */
package app.tasks.ui

import androidx.work.ListenableWorker
import app.tasks.AppTest
import app.tasks.data.local.room.TaskDao
import app.tasks.data.outbox.RefreshBoardWorker
import app.tasks.data.outbox.SyncOutboxWorker
import app.tasks.data.repo.NewTaskInput
import app.tasks.data.repo.TasksRepository
import app.tasks.domain.TaskState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SyncTest : AppTest() {

    @Test fun offlineChangesAreSentInOrderAndRefusedOnesCountAsFailed() {
        val ana = backend.worker("Ana", "ana")
        val first = backend.task(backend.admin, "Revisar inventario", ana)
        val second = backend.task(backend.admin, "Limpiar almacén", ana)
        loginAsAdmin()
        waitText("Limpiar almacén")

        network(false)
        val repo = koin<TasksRepository>()
        val dao = koin<TaskDao>()
        // With first already EN_CURSO, the last change asks for EN_CURSO → ASIGNADA.
        // StubServer.changeState does not list that step, so it answers 409
        // INVALID_STATE_TRANSITION.
        runBlocking {
            repo.createTask(NewTaskInput("Sin red", null, null, 2))
            repo.changeState(dao.get(first)!!, TaskState.EN_CURSO, null)
            repo.delegate(dao.get(second)!!, "u1", "cubre tú", null)
            repo.changeState(dao.get(first)!!, TaskState.ASIGNADA, null) // the server will refuse this one
        }
        waitText("📴 4 cambio(s) pendientes de sincronizar")
        assertEquals(ListenableWorker.Result.retry(), runWorker<SyncOutboxWorker>()) // still no network: all kept
        waitText("📴 4 cambio(s) pendientes de sincronizar")

        network(true)
        val seen = server.log.size
        assertEquals(ListenableWorker.Result.success(), runWorker<SyncOutboxWorker>())
        // Only task writes are compared, so GET reads and "POST auth/..." lines are dropped. The
        // two PATCH entries for the same task show that its first and last changes are sent
        // separately, in their original order.
        assertEquals(
            listOf("POST tasks", "PATCH tasks/$first/estado", "POST tasks/$second/delegar", "PATCH tasks/$first/estado"),
            server.log.drop(seen).filter { it.startsWith("POST tasks") || it.startsWith("PATCH") },
        )
        with(backend) {
            assertEquals("EN_CURSO", get(first).field("estado"))
            assertEquals("u1", get(second).field("asignadaA"))
        }
        waitText("⚠️ 1 cambio(s) no se pudieron sincronizar")
        waitText("Sin red")
    }

    @Test fun expiredTokenIsRefreshedAndARefusedRefreshEndsTheSession() {
        loginAsAdmin()
        backend.task(backend.admin, "Después de caducar")
        server.expireAccessTokens()
        assertEquals(ListenableWorker.Result.success(), runWorker<RefreshBoardWorker>())
        waitText("Después de caducar")
        assertEquals(1, server.log.count { it == "POST auth/refresh" })

        server.expireAccessTokens()
        server.revokeRefreshTokens()
        // Its result is not asserted; the test only checks the return to the login screen and the
        // session message.
        runWorker<RefreshBoardWorker>()
        waitText("Acerca tu tarjeta")
        waitText("Tu sesión expiró. Vuelve a entrar.")
    }
}
