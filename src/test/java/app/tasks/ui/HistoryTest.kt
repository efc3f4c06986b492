/*
 * Checks the day history of a worker logged in by card: report counts, an entry received by
 * delegation, and stepping between days. When the server is unreachable, it expects a report
 * rebuilt from the local cache whose tasks still open.
 */
package app.tasks.ui

import androidx.compose.ui.test.onNodeWithText
import app.tasks.AppTest
import java.time.LocalDate
import org.junit.Test
import stubs.NfcCard

class HistoryTest : AppTest() {

    @Test fun dayHistoryShowsTheReportAndDaysAndFallsBackToTheCache() {
        val ana = backend.worker("Ana", "ana")
        val beto = backend.worker("Beto", "beto")
        val anaToken = backend.login(ana)
        val own = backend.task(anaToken, "Etiquetar cajas", ana)
        // Ana creates, starts and completes her own task, which gives one created and one
        // completed.
        backend.state(anaToken, own, "EN_CURSO"); backend.state(anaToken, own, "COMPLETADA")
        val received = backend.task(backend.login(beto), "Revisar pedido", beto)
        // The admin delegates beto's task to ana, which counts as one received.
        backend.delegate(backend.admin, received, ana)

        NfcCard(byteArrayOf(4, 7, 7, 7), backend.card(ana, "04:07:07:07")).tapOn(rule.activity)
        waitText("Ana (TRABAJADOR)")
        click("Historial")
        waitText("Creadas: 1 · Recibidas: 1 · Completadas: 1")
        waitText("Jornada:", substring = true)
        waitText("📥 recibida (delegación #1 de Beto) · ")
        waitText("Revisar pedido")

        val today = LocalDate.now()
        click("◀")
        // The previous day has no tasks, and its date is shown in LocalDate's ISO form.
        waitText("Sin tareas el ${today.minusDays(1)}")
        waitText("Creadas: 0 · Recibidas: 0 · Completadas: 0")
        click("▶")
        waitText("Creadas: 1 · Recibidas: 1 · Completadas: 1")

        network(false)
        click("◀")
        waitText("📴 Reporte reconstruido de la caché (sin conexión)")
        click("▶")
        waitText("Creadas: 1", substring = true)
        waitText("📴 Reporte reconstruido de la caché (sin conexión)")
        press("Etiquetar cajas")
        waitText("Tarea")
        rule.onNodeWithText("Línea de tiempo").assertExists()
    }
}
