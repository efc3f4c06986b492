/*
 * Shows the card-registration screen as a function of the view model's state and reacts to its
 * one-off events. The state flow supplies the name shown as a header, the current phase and
 * optional tag details. Each phase maps to its own block of text, progress spinner or button. A
 * separate event stream feeds snackbars and, on completion, hands control back through onFinished,
 * which the back arrow and the final button also call.
 */
package app.tasks.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterCardScreen(
    onFinished: () -> Unit,
    vm: RegisterCardViewModel = koinViewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen picks up the latest
    // state again when it returns to the foreground.
    val state by vm.state.collectAsStateWithLifecycle()
    // remember keeps the same host across recompositions, so snackbars already queued are not
    // dropped when the state changes.
    val snackbar = remember { SnackbarHostState() }

    // Keyed on Unit, the collector starts once when the screen enters composition and is cancelled
    // when it leaves; recomposition caused by state changes does not restart it.
    LaunchedEffect(Unit) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so events are
        // handled one at a time in arrival order and a later event waits for the earlier message.
        vm.events.collect { e ->
            when (e) {
                is RegisterEvent.Notice -> snackbar.showSnackbar(e.text)
                is RegisterEvent.Done -> {
                    snackbar.showSnackbar(e.message, duration = SnackbarDuration.Short)
                    // This runs only after the short snackbar has finished, so the completion
                    // message is visible before the screen is left.
                    onFinished()
                }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Registrar tarjeta") },
                navigationIcon = {
                    IconButton(onClick = onFinished) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = state.nombre,
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))

            // Each phase gets its own block, while the name header above stays visible in all of
            // them.
            when (state.phase) {
                RegisterPhase.INIT -> {
                    Text("Preparando token…")
                    Spacer(Modifier.height(16.dp))
                    CircularProgressIndicator()
                }
                // This phase has no button. The screen only waits, and the move to the next phase
                // comes from the view model's state.
                RegisterPhase.WAITING_TAG -> {
                    Text("📲", fontSize = 72.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Acerca la TARJETA NUEVA del trabajador",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Se escribirá el token en la tarjeta (NDEF). Si tenía datos previos serán sobrescritos.",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(16.dp))
                    CircularProgressIndicator()
                }
                RegisterPhase.WRITING -> {
                    Text("✍️", fontSize = 72.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("Escribiendo en la tarjeta… mantenla pegada.", textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    CircularProgressIndicator()
                }
                RegisterPhase.CONFIRMING -> {
                    Text("Confirmando en el servidor…")
                    Spacer(Modifier.height(16.dp))
                    CircularProgressIndicator()
                }
                RegisterPhase.DONE -> {
                    Text("✅", fontSize = 72.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("Tarjeta lista", style = MaterialTheme.typography.titleMedium)
                    // tagInfo is optional; when it is null, no extra line is drawn, here or in the
                    // failure block.
                    state.tagInfo?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onFinished) { Text("Listo") }
                }
                RegisterPhase.NEEDS_NEW_INIT -> {
                    Text("⚠️", fontSize = 72.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "No se pudo completar el registro.",
                        style = MaterialTheme.typography.titleMedium
                    )
                    state.tagInfo?.let {
                        Text("Tag: $it", style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(16.dp))
                    // Retrying hands control back to the view model's startOrRenew. The screen
                    // keeps no phase of its own and simply redraws when the state flow emits a new
                    // phase.
                    Button(onClick = vm::startOrRenew) { Text("Intentar de nuevo") }
                }
            }
        }
    }
}
