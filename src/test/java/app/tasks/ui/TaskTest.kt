/*
 * Tests the task screens against the backend: creating a task online and as an offline draft, the
 * detail view's state actions and timeline lines, a transition the server rejects, and a
 * delegation that loses a race with another device. backend seeds users and tasks and reads the
 * server's state directly, so each test compares what the screen shows with what the server holds.
 */
package app.tasks.ui

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.tasks.AppTest
import app.tasks.data.outbox.SyncOutboxWorker
import kotlinx.serialization.json.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Test

class TaskTest : AppTest() {

    /**
     * Reads only the first page of the admin's task list. In StubServer that page holds up to 50
     * items sorted by updatedAt, which is why the draft synced later comes second.
     */
    private fun serverTitles() = (backend.call("GET", "tasks", token = backend.admin)["items"] as JsonArray).map { with(backend) { it.field("titulo") } }

    private fun openTask(title: String) {
        loginAsAdmin()
        waitText(title)
        click(title)
        waitText("Creada por Administrador")
    }

    @Test fun newTaskIsCreatedOnlineOrKeptAsADraftUntilTheOutboxSendsIt() {
        backend.worker("Ana", "ana")
        loginAsAdmin()
        rule.onNodeWithContentDescription("Nueva tarea").performClick()
        waitText("Crear tarea")
        click("Crear tarea")
        waitText("El título es obligatorio.")
        type("Título", "Reponer estantes")
        waitText("Ana"); click("Ana"); click("Alta")
        click("Crear tarea")
        waitText("👤 Ana")
        assertEquals(listOf("Reponer estantes"), serverTitles())

        network(false)
        rule.onNodeWithContentDescription("Nueva tarea").performClick()
        waitText("Crear tarea")
        type("Título", "Sin red")
        click("Crear tarea")
        waitText("📴 Sin red")
        waitText("📴 1 cambio(s) pendientes de sincronizar")

        network(true)
        runWorker<SyncOutboxWorker>()
        waitText("Sin red")
        rule.onNodeWithText("📴 Sin red").assertDoesNotExist()
        assertEquals(listOf("Reponer estantes", "Sin red"), serverTitles())
    }

    @Test fun detailOffersTheStateMachinesActionsAndAppliesThem() {
        val ana = backend.worker("Ana", "ana")
        val id = backend.task(backend.admin, "Revisar inventario", ana)
        openTask("Revisar inventario")
        // The task was created with an assignee, so it starts ASIGNADA. From there only Iniciar,
        // Delegar and Cancelar tarea are offered.
        listOf("Iniciar", "Delegar", "Cancelar tarea").forEach { waitText(it) }
        listOf("Completar", "Reabrir", "Marcar como asignada").forEach { rule.onNodeWithText(it).assertDoesNotExist() }

        press("Iniciar")
        waitText("Estado actualizado")
        waitText("Estado: Asignada → En curso")
        press("Completar")
        waitText("Completada por Administrador")
        press("Reabrir")
        type("Motivo", "faltó un pasillo")
        press("Confirmar")
        waitText("Estado: Completada → Asignada")
        waitText("por Administrador · faltó un pasillo")

        network(false)
        press("Cancelar tarea")
        press("Confirmar")
        waitText("📴 Cambio pendiente de sincronizar")
        waitText("Reabrir")
        // The local copy already shows the task as closed, since Reabrir is offered, while the
        // server keeps it ASIGNADA until the outbox runs.
        assertEquals("ASIGNADA", with(backend) { backend.get(id).field("estado") })
    }

    @Test fun aTransitionTheServerRefusesShowsItsMessage() {
        val ana = backend.worker("Ana", "ana")
        val id = backend.task(backend.admin, "Revisar inventario", ana)
        openTask("Revisar inventario")
        backend.state(backend.admin, id, "CANCELADA") // someone else closed it meanwhile
        // The task is now CANCELADA on the server, so an EN_CURSO request fails the closed-task
        // check (409 TASK_CLOSED in StubServer). The screen then shows the closed task's Reabrir
        // action.
        press("Iniciar")
        waitText("La tarea está cerrada.")
        waitText("Reabrir")
    }

    @Test fun delegationSendsTheKnownSequenceAndReportsAStaleOne() {
        val ana = backend.worker("Ana", "ana")
        backend.worker("Beto", "beto")
        val id = backend.task(backend.admin, "Revisar inventario", ana)
        openTask("Revisar inventario")
        press("Delegar")
        click("Beto")
        press("Delegar")
        waitText("Delegada a Beto")
        waitText("Delegación #1: Ana → Beto")

        backend.delegate(backend.admin, id, ana) // another device delegates it back meanwhile
        // The screen still holds sequence 1, while the server moved to 2 with the delegation back
        // to Ana. The request is therefore rejected as stale, and the reloaded chain shows entry
        // #2.
        press("Delegar")
        click("Administrador")
        press("Delegar")
        waitText("Alguien más ya delegó; cadena actualizada.")
        waitText("Delegación #2: Beto → Ana")
    }
}
