/*
 * Covers login on the launched app: admin alias and password with empty and wrong input, and
 * worker QR with a rejected and an issued code. It also covers card login online and then offline,
 * with the queued login sent by the next sync. Last, it checks the route guard sending each
 * navigation back where the user belongs.
 */
package app.tasks.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import app.tasks.AppTest
import app.tasks.data.local.TokenStore
import app.tasks.data.outbox.SyncOutboxWorker
import app.tasks.data.repo.SessionManager
import app.tasks.ui.nav.AppNav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.NfcCard
import stubs.QrScanner

class LoginTest : AppTest() {

    @Test fun adminLogsInWithAliasAndPassword() {
        click("Entrar como administrador")
        click("Entrar")
        waitText("Indica alias y contraseña.")
        type("Alias", "admin"); type("Contraseña", "wrong")
        click("Entrar")
        waitText("Alias o contraseña incorrectos.")
        rule.onNode(hasSetTextAction() and hasText("Contraseña")).performTextReplacement("admin123")
        click("Entrar")
        waitText("Administrador (ADMIN)")
    }

    @Test fun workerLogsInWithAnIssuedQr() {
        val ana = backend.worker("Ana", "ana")
        click("Escanear QR con la cámara")
        // A payload the server never issued is rejected, and the scanner can be opened again.
        QrScanner.answer(rule.activity, "not-a-code-we-issued")
        waitText("QR no reconocido.")
        click("Escanear QR con la cámara")
        QrScanner.answer(rule.activity, backend.qr(ana))
        waitText("Ana (TRABAJADOR)")
    }

    @Test fun workerLogsInWithTheirCardOnlineAndOffline() {
        val ana = backend.worker("Ana", "ana")
        val card = NfcCard(byteArrayOf(4, 1, 2, 3), backend.card(ana, "04:01:02:03"))
        card.tapOn(rule.activity)
        waitText("Ana (TRABAJADOR)")

        // Back on the login screen with that recent session, the network gone: the card still lets her in.
        rule.runOnIdle { koin<SessionManager>().onLoggedOut() }
        waitText("Acerca tu tarjeta")
        network(false)
        Thread.sleep(1600) // the tag bus ignores the same card within 1.5 s
        card.tapOn(rule.activity)
        waitText("📴 Sin conexión – trabajando offline")
        waitText("Ana (TRABAJADOR)")
        // The offline card login is kept locally as one pending login.
        assertEquals(1, koin<TokenStore>().pendingLogins().size)

        // The next sync sends that login to the server.
        network(true)
        runWorker<SyncOutboxWorker>()
        assertTrue(koin<TokenStore>().pendingLogins().isEmpty())
        // Two auth/nfc calls: the first online login and the queued one replayed by the worker.
        assertEquals(2, server.log.count { it == "POST auth/nfc" })
    }

    @Test fun routeGuardKeepsEachUserWhereTheyBelong() {
        lateinit var nav: NavHostController
        // Puts AppNav on a controller the test holds, so it can navigate directly and read the
        // current route.
        rule.activity.setContent { nav = rememberNavController(); AppNav(nav) }
        rule.runOnIdle { nav.navigate("board") }
        // Without a session, navigating to board ends on login.
        waitFor { nav.currentDestination?.route == "login" }

        val ana = backend.worker("Ana", "ana")
        click("Escanear QR con la cámara")
        QrScanner.answer(rule.activity, backend.qr(ana))
        waitFor { nav.currentDestination?.route == "board" }
        rule.runOnIdle { nav.navigate("users") }
        // A worker sent to users ends back on board, and the same holds for login once logged in.
        waitFor { nav.currentDestination?.route == "board" }
        rule.runOnIdle { nav.navigate("login") }
        waitFor { nav.currentDestination?.route == "board" }
    }
}
