/*
 * Drives the admin screens end to end against the stub server. It covers creating, searching and
 * deactivating users and revoking their cards. It also registers an NFC card through failing
 * writes and issues a timed QR read off the rendered screen, and each of these then logs the
 * worker in.
 */
package app.tasks.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.tasks.AppTest
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.serialization.json.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import stubs.NfcCard
import stubs.QrScanner

/**
 * Native graphics make view.draw produce real pixels, which scanScreen needs to decode the QR.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminTest : AppTest() {

    /**
     * The worker must already exist on the server, because the method waits for that user's row
     * before filtering by alias.
     */
    private fun openUser(alias: String) {
        loginAsAdmin()
        rule.onNodeWithContentDescription("Más opciones").performClick()
        click("Usuarios")
        waitText("@$alias · TRABAJADOR")
        type("Buscar", alias)
    }

    private fun logOutAdmin() {
        rule.onNodeWithContentDescription("Más opciones").performClick()
        click("Cerrar sesión")
        // The admin closes the shift without a card, and the card prompt confirms the login screen
        // is back.
        click("Cerrar encendido sin tarjeta")
        waitText("Acerca tu tarjeta")
    }

    @Test fun adminCreatesSearchesDeactivatesUsersAndRevokesTheirCards() {
        val ana = backend.worker("Ana", "ana")
        backend.card(ana, "04:01:01:01")
        loginAsAdmin()
        rule.onNodeWithContentDescription("Más opciones").performClick()
        click("Usuarios")
        waitText("@ana · TRABAJADOR")
        type("Nombre", "Beto"); type("Alias", "Beto")
        press("Crear")
        waitText("Usuario Beto creado")
        // The test expects the alias typed as "Beto" to be shown as "@beto", so the next attempt
        // with "beto" is rejected as taken.
        waitText("@beto · TRABAJADOR")
        type("Nombre", "Otro"); type("Alias", "beto")
        press("Crear")
        waitText("Ese alias ya está en uso.")

        type("Buscar", "ana")
        // Waits until the search hides beto so that the only toggle left, which onNode requires,
        // is ana's.
        waitFor { rule.onAllNodes(androidx.compose.ui.test.hasText("@beto · TRABAJADOR")).fetchSemanticsNodes().isEmpty() }
        rule.onNode(isToggleable()).performClick()
        waitText("Inactivo")
        // Checks on the server, not on screen, that the switch deactivated ana.
        val users = backend.call("GET", "users?q=ana&page=0&size=10", token = backend.admin)["items"] as JsonArray
        assertEquals("false", with(backend) { users.single().field("activo") })

        click("Tarjetas")
        waitText("💳 04:01:01:01 · activa")
        press("Revocar")
        waitText("💳 04:01:01:01 · revocada")
    }

    @Test fun adminRegistersACardRetryingFailedWritesAndItLogsTheWorkerIn() {
        backend.worker("Ana", "ana")
        openUser("ana")
        press("Registrar tarjeta")
        waitText("Acerca la TARJETA NUEVA del trabajador")
        // The card is set to fail writes, so the first tap ends in the retry message and the
        // second in the retry button. Only the tap after restarting links the card.
        val card = NfcCard(byteArrayOf(4, 2, 2, 2), failingWrites = 4)
        card.tapOn(rule.activity)
        waitText("Error de escritura en la tarjeta. Acércala de nuevo. Reintentando…")
        Thread.sleep(1600) // the tag bus ignores the same card within 1.5 s
        card.tapOn(rule.activity)
        waitText("Intentar de nuevo")
        click("Intentar de nuevo")
        waitText("Acerca la TARJETA NUEVA del trabajador")
        Thread.sleep(1600)
        card.tapOn(rule.activity)
        waitText("✅ Tarjeta vinculada a Ana", substring = true)
        // The token written to the card carries the TQ1 prefix that the token extractor prefers.
        assertTrue(card.token!!.startsWith("TQ1."))

        waitText("@ana · TRABAJADOR")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        logOutAdmin()
        Thread.sleep(1600)
        // On the login screen, the same card now logs Ana in with the token just written.
        card.tapOn(rule.activity)
        waitText("Ana (TRABAJADOR)")
    }

    @Test fun adminIssuesATimedQrThatLogsTheWorkerIn() {
        backend.worker("Ana", "ana")
        openUser("ana")
        press("Emitir QR")
        // Without a choice, the QR is valid for 15 minutes.
        waitText("Válido 15:00")
        click("30 min")
        press("Renovar")
        // Matched by prefix because the countdown has already started when the check runs.
        waitText("Válido 29:5", substring = true) // 30 min, counting down

        // The code is captured before leaving the screen and later fed to the QR scanner stub on
        // the login screen.
        val code = scanScreen()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        waitText("@ana · TRABAJADOR")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        logOutAdmin()
        click("Escanear QR con la cámara")
        QrScanner.answer(rule.activity, code)
        waitText("Ana (TRABAJADOR)")
    }

    /** What a phone camera would read off the screen. */
    private fun scanScreen(): String {
        rule.onNodeWithText("Renovar").assertExists()
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // getPixels fills ARGB ints row by row, the layout RGBLuminanceSource takes.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // TRY_HARDER helps because the code fills only part of a full-window capture.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))), mapOf(DecodeHintType.TRY_HARDER to true)).text
    }
}
