/*
 * Drives the first launch and the server settings screen. A launch should show the login view and
 * enqueue exactly one unique "board-refresh" job. A working address is then saved, tested twice
 * and used for a login. Malformed addresses keep the save button disabled, and an address that
 * gets no answer is saved but reported.
 */
package app.tasks.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.tasks.AppTest
import app.tasks.data.local.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.GlobalContext

class StartAndSettingsTest : AppTest() {

    @Test fun appStartsOnTheLoginScreenWithTheBoardRefreshScheduled() {
        waitText("Acerca tu tarjeta")
        rule.onNodeWithText("Escanear QR con la cámara").assertExists()
        // single() fails the test if the unique work has no entry or more than one.
        val work = WorkManager.getInstance(rule.activity).getWorkInfosForUniqueWork("board-refresh").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        GlobalContext.get() // Koin is up
    }

    @Test fun serverUrlIsSavedAndTestedInSettings() {
        koin<SettingsStore>().resetBaseUrl()
        click("configuración")
        waitText("Guardar y usar")
        setUrl(server.url + "/")
        click("Guardar y usar")
        waitText("✅ Conexión correcta (${server.url})")
        assertEquals(server.url, koin<SettingsStore>().baseUrl)
        click("Probar")
        // Two health requests are expected: the check run by the save and the one from the Probar
        // press.
        waitFor { server.log.count { it == "GET health" } == 2 }

        // A login afterwards reaches that server.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        loginAsAdmin()
    }

    @Test fun badUrlsCannotBeSavedAndADeadServerIsReported() {
        click("configuración")
        waitText("Guardar y usar")
        setUrl("ftp://x")
        rule.onNodeWithText("Guardar y usar").assertIsNotEnabled()
        setUrl("")
        rule.onNodeWithText("Guardar y usar").assertIsNotEnabled()
        setUrl("http://127.0.0.1:9")
        click("Guardar y usar")
        waitText("Servidor configurado, pero sin respuesta:", substring = true)
    }

    private fun setUrl(url: String) = rule.onNode(hasSetTextAction()).performTextReplacement(url)
}
