/*
 * Shows an admin screen that issues a time-limited access QR code from the state exposed by
 * IssueQrViewModel. The screen shows one of three things, checked in this order: a spinner while
 * busy, the QR image with a countdown once a payload exists, or an empty prompt otherwise.
 * Validity chips call setValidity, and both action buttons call issue(). One-off message events
 * from the view model appear as snackbars.
 */
package app.tasks.ui.admin

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.tasks.util.QrRenderer
import org.koin.androidx.compose.koinViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IssueQrScreen(
    onBack: () -> Unit,
    vm: IssueQrViewModel = koinViewModel()
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // updates pause while the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }

    // Keying on Unit starts the collector once when the screen enters composition, and
    // recomposition does not restart it. showSnackbar suspends until its snackbar is dismissed, so
    // queued messages appear one at a time, in order.
    LaunchedEffect(Unit) {
        vm.events.collect { e ->
            if (e is IssueQrEvent.Message) snackbar.showSnackbar(e.message)
        }
    }

    Scaffold(
        topBar = { TopAppBar(
            title = { Text("Emitir QR") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }
        ) },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(state.nombre, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))

            Row(Modifier.horizontalScroll(rememberScrollState())) {
                // A chip shows as selected only when it equals state.validityMinutes, so a value
                // other than 15, 30 or 60 leaves every chip unselected.
                listOf(15,30,60).forEach { m ->
                    FilterChip(selected = state.validityMinutes == m, onClick = { vm.setValidity(m) },
                        label = { Text("$m min") }, modifier = Modifier.padding(end = 8.dp))
                }
            }

            Spacer(Modifier.height(16.dp))

            when {
                // Busy is checked first, so an existing QR is hidden while a renewal is running.
                state.busy -> CircularProgressIndicator()

                state.qrPayload != null -> {
                    // Render QR
                    val bitmap = remember(state.qrPayload) {
                        // The remember is keyed on the payload, so the bitmap is rebuilt only when
                        // the payload changes, not on every countdown tick.
                        QrRenderer.render(state.qrPayload!!, 768)
                    }
                    Image(bitmap.asImageBitmap(), contentDescription = "QR de acceso", modifier = Modifier.fillMaxWidth().aspectRatio(1f))
                    Spacer(Modifier.height(8.dp))
                    // Worked example: 125 seconds gives mm "2" and ss "05", so the text reads
                    // "Válido 2:05". Minutes are not zero-padded, and a value of zero or less
                    // shows the expired text.
                    val mm = (state.remainingSeconds / 60).toString()
                    val ss = String.format("%02d", state.remainingSeconds % 60)
                    Text(if (state.remainingSeconds > 0) "Válido $mm:$ss" else "⏰ Expirado", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(12.dp))
                    // Renovar calls the same issue() as Generar.
                    Button(onClick = { vm.issue() }) { Text("Renovar") }
                }

                else -> {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text("No se generó ningún QR.")
                    }
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { vm.issue() }) { Text("Generar") }
                }
            }
        }
    }
}
