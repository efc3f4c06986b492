/*
 * Runs board scenarios against the stub server: listing, filtering and refreshing seeded tasks,
 * and showing the offline banner when the platform reports the network lost. It also closes a
 * worker's shift with their card. Last, an admin closes the shift without a card while offline,
 * and the outbox worker sends that check-out later.
 */
package app.tasks.ui

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.tasks.AppTest
import app.tasks.data.local.TokenStore
import app.tasks.data.outbox.SyncOutboxWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.NfcCard

class BoardTest : AppTest() {

    /**
     * Chips are matched by their Checkbox role, so the chip is clicked rather than a task row with
     * the same text.
     */
    private fun chip(label: String) = rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))
    /**
     * Waits until each of the three known titles is present exactly when it is listed, so absence
     * is checked as well as presence.
     */
    private fun shows(vararg titles: String) = listOf("Revisar inventario", "Limpiar almacén", "Pedido proveedor").forEach {
        waitFor { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() == (it in titles) }
    }

    @Test fun boardShowsFiltersAndRefreshesTheServersTasks() {
        val ana = backend.worker("Ana", "ana")
        val anaToken = backend.login(ana)
        backend.task(anaToken, "Revisar inventario", ana)
        backend.task(anaToken, "Limpiar almacén")
        // "Mis tareas" later shows only this task, so "u1" is the admin's id on the stub server.
        val mine = backend.task(backend.admin, "Pedido proveedor", "u1")
        backend.state(backend.admin, mine, "EN_CURSO")
        loginAsAdmin()
        shows("Revisar inventario", "Limpiar almacén", "Pedido proveedor")
        waitText("👤 Ana")
        rule.onNodeWithText("👤 Sin asignar").assertExists()

        chip("Mis tareas").performClick(); shows("Pedido proveedor")
        // Only "Limpiar almacén" is still CREADA; the other two were assigned or started.
        chip("Todas").performClick(); chip("Creada").performClick(); shows("Limpiar almacén")
        chip("Todas").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("inventario"); shows("Revisar inventario")
        // Clearing the search restores the full list before the next steps.
        rule.onNode(hasSetTextAction()).performTextReplacement("")

        backend.task(backend.admin, "Nueva del servidor")
        rule.onNodeWithContentDescription("Más opciones").performClick()
        // The manual sync brings in a task the server got after login.
        click("Sincronizar ahora")
        waitText("Nueva del servidor")

        // The device loses its network: the offline banner shows.
        val cm = rule.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val lost = cm.activeNetwork!!
        // With no active network info, ConnectivityMonitor reads the state as offline when each
        // callback's onLost re-checks it.
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(lost) }
        waitText("📴 Sin conexión – trabajando offline")
    }

    @Test fun workerClosesTheShiftWithTheirCard() {
        val ana = backend.worker("Ana", "ana")
        val card = NfcCard(byteArrayOf(4, 9, 9, 9), backend.card(ana, "04:09:09:09"))
        card.tapOn(rule.activity)
        waitText("Ana (TRABAJADOR)")
        rule.onNodeWithContentDescription("Más opciones").performClick()
        click("Cerrar sesión")
        waitText("Cerrar jornada")
        // A worker is offered no cardless close; only their card ends the shift.
        rule.onNodeWithText("Cerrar encendido sin tarjeta").assertDoesNotExist()
        Thread.sleep(1600) // the tag bus ignores the same card within 1.5 s
        card.tapOn(rule.activity)
        waitText("Acerca tu tarjeta")
        // Exactly one check-out reached the server.
        assertEquals(1, server.log.count { it == "POST attendance/check-out" })
    }

    @Test fun adminClosesWithoutCardOfflineAndTheCheckOutIsSentLater() {
        loginAsAdmin()
        // Only the server address becomes unreachable; the platform network stays up.
        network(false)
        rule.onNodeWithContentDescription("Más opciones").performClick()
        click("Cerrar sesión")
        click("Cerrar encendido sin tarjeta")
        waitText("Acerca tu tarjeta")
        waitText("Jornada cerrada sin conexión; se enviará al recuperar la red.")
        // Nothing is sent while unreachable, so the check-out stays queued.
        assertEquals(0, server.log.count { it == "POST attendance/check-out" })

        network(true)
        // Waits for any sync in flight, then runs the outbox worker once.
        runWorker<SyncOutboxWorker>()
        assertEquals(1, server.log.count { it == "POST attendance/check-out" })
        // After the queued check-out is sent, no access token is left stored.
        assertNull(koin<TokenStore>().accessToken)
    }
}
