/*
 * Shows the screen for editing the server's base URL. It reads an immutable state from
 * SettingsViewModel and sends each edit and button tap back through the view model's methods.
 * One-shot messages arrive on a separate events stream and appear in a snackbar, so they are not
 * replayed when the screen recomposes. The screen itself only reflects flags such as canSave and
 * busy, which the view model computes.
 */
package app.tasks.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel

/**
 * TopAppBar is an experimental Material 3 API, so the function must opt in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    vm: SettingsViewModel = koinViewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, so the form shows the latest state
    // after resuming without collecting in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    // Remembered so the same host, and any snackbar it is showing or has queued, survives
    // recomposition.
    val snackbar = remember { SnackbarHostState() }

    // The Unit key starts this collector once when the screen enters composition and cancels it
    // when the screen leaves. showSnackbar suspends until the snackbar is dismissed, so messages
    // are shown one after another.
    LaunchedEffect(Unit) {
        vm.events.collect { e ->
            when (e) {
                is SettingsEvent.Message -> snackbar.showSnackbar(e.text)
                is SettingsEvent.Saved -> Unit
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("API") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "La app añade la ruta /api/v1/. Solo esquema, host y puerto: http(s)://host[:puerto]",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(12.dp))
            // The field is controlled: each keystroke goes to the view model, and the field shows
            // only what comes back in state.urlInput.
            OutlinedTextField(
                value = state.urlInput,
                onValueChange = vm::setUrl,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("URL del servidor (sin /api/…/)") },
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))
            // The URL in use is shown apart from the edited input, so unsaved edits are visible as
            // a difference.
            Text(
                text = "Actual: ${state.currentUrl}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary
            )
            // When lastTest is null, both the result line and its spacer are left out.
            if (state.lastTest != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = state.lastTest!!,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Whether saving is allowed is decided entirely by the view model through canSave.
                Button(
                    onClick = vm::save,
                    enabled = state.canSave,
                    modifier = Modifier.padding(end = 12.dp)
                ) { Text("Guardar y usar") }
                // Disabled while a request is running, so a second test cannot start on top of the
                // first.
                OutlinedButton(
                    onClick = vm::save,
                    enabled = !state.busy
                ) { Text("Probar") }
            }
            // The spinner is shown only while busy and takes no space otherwise.
            if (state.busy) {
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator()
            }
            Spacer(Modifier.height(24.dp))
            Text(
                text = "En desarrollo (debug) la compilación permite HTTP en tu red local; en producción usa HTTPS. Si cambias de red, ajusta aquí la IP del servidor.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
