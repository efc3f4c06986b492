/*
 * Draws the login screen from LoginViewModel's state and sends every user action back to it or to
 * the caller. State comes in through a lifecycle-aware collector. NFC availability picks the main
 * message and decides whether a settings shortcut appears. The busy flag shows a spinner and
 * disables the QR and admin buttons. Two one-shot effects feed a one-time notice and then the
 * event stream into a shared snackbar, where the action on retryable events calls vm.retry.
 */
package app.tasks.ui.login

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.tasks.nfc.NfcAvailability
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.koin.androidx.compose.koinViewModel

/**
 * Pantalla de entrada. SIN teclado: el flujo principal es acercar la
 * tarjeta NFC al teléfono. Si el equipo no tiene NFC o está apagado
 * se muestra un mensaje claro, más el QR como camino SECUNDARIO y el
 * acceso de administrador como ÚLTIMO recurso.
 */
@Composable
fun LoginScreen(
    onAdminLogin: () -> Unit,
    onSettings: () -> Unit,
    vm: LoginViewModel = koinViewModel(),
) {
    // Collection pauses while the screen is below STARTED and resumes on return, so every new
    // state value recomposes the whole column.
    val state by vm.state.collectAsStateWithLifecycle()
    // Kept across recompositions. Both effects below show messages through it, and showSnackbar
    // suspends until the message is gone, so notices and events queue instead of overlapping.
    val snackbar = remember { SnackbarHostState() }
    val context = LocalContext.current

    // Escáner de cámara secundario (ZXing embebido).
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let(vm::onQrScanned)
    }

    // Al volver a primer plano se revisa el estado del NFC.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshNfc() }

    // Aviso pendiente del ViewModel, si lo hay.
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition, because the key is Unit. A null result
        // shows nothing.
        vm.consumeNotice()?.let {
            snackbar.showSnackbar(it, duration = SnackbarDuration.Long)
        }
    }

    // Eventos del ViewModel en el Snackbar; la acción "Reintentar" vuelve a intentar.
    LaunchedEffect(Unit) {
        // The loop runs for as long as the screen stays composed. It waits on each snackbar, so
        // the next event is read only after the previous message is dismissed or times out.
        vm.events.collect { event ->
            val result = snackbar.showSnackbar(
                message = event.message,
                actionLabel = if (event.retryable) "Reintentar" else null,
                duration = SnackbarDuration.Long,
            )
            // Only a tap on the action label yields ActionPerformed. A timeout or swipe gives
            // Dismissed and nothing is retried. Non-retryable events carry no action label, so
            // they never reach retry.
            if (result == SnackbarResult.ActionPerformed) vm.retry()
        }
    }

    // The Scaffold padding is applied first and then the 24dp margin. verticalScroll comes after
    // both, so the scrolling area sits inside them and taller content can still be reached.
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(text = "📱", fontSize = 72.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Acerca tu tarjeta",
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // The when is exhaustive with no else branch, so adding a NfcAvailability value stops
            // compilation until it gets its own message here.
            Text(
                text = when (state.nfc) {
                    NfcAvailability.READY ->
                        "Apoya tu tarjeta NFC en la parte trasera del teléfono para entrar."
                    NfcAvailability.DISABLED ->
                        "El NFC está desactivado en este teléfono."
                    NfcAvailability.UNSUPPORTED ->
                        "Este teléfono no tiene NFC. Entra con QR."
                },
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // Shown only for DISABLED, since UNSUPPORTED has no setting to switch on.
            if (state.nfc == NfcAvailability.DISABLED) {
                // The intent is built by the ViewModel and started from the composable's current
                // context.
                TextButton(onClick = { context.startActivity(vm.nfcSettingsIntent()) }) {
                    Text("Activar NFC")
                }
            }

            Spacer(Modifier.height(24.dp))
            // The extra spacer keeps a 24dp gap between the spinner and the buttons below.
            if (state.busy) {
                CircularProgressIndicator()
                Spacer(Modifier.height(24.dp))
            }

            // Camino secundario: QR escaneado con la cámara.
            Button(
                onClick = {
                    scanLauncher.launch(
                        ScanOptions().apply {
                            // Limits the scanner to QR codes, with the beep off and rotation
                            // allowed. The result reaches the launcher callback above, which
                            // ignores null contents, such as a cancelled scan.
                            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            setPrompt("Escanea el QR de acceso")
                            setBeepEnabled(false)
                            setOrientationLocked(false)
                        },
                    )
                },
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Escanear QR con la cámara") }

            Spacer(Modifier.height(8.dp))
            // Último recurso: acceso de administrador.
            OutlinedButton(
                onClick = onAdminLogin,
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Entrar como administrador") }

            // Unlike the buttons above, this link does not depend on state.busy, so settings stay
            // reachable while a login is pending.
            TextButton(onClick = onSettings) { Text("configuración") }
        }
    }
}
