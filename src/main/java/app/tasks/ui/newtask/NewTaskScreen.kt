package app.tasks.ui.newtask

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.tasks.ui.common.priorityLabel
import org.koin.androidx.compose.koinViewModel

/** Alta de tarea: título, descripción, asignatario y prioridad. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewTaskScreen(
    onBack: () -> Unit,
    vm: NewTaskViewModel = koinViewModel(),
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val coworkers by vm.coworkers.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }

    // A created (or queued) task goes back to the board, which shows it.
    LaunchedEffect(Unit) {
        vm.events.collect { e ->
            when (e) {
                is NewTaskEvent.Created -> onBack()
                is NewTaskEvent.Failed -> snackbar.showSnackbar(e.message)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Nueva tarea") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            OutlinedTextField(state.titulo, vm::setTitulo, label = { Text("Título") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(state.descripcion, vm::setDescripcion, label = { Text("Descripción") }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            Text("Asignar a", style = MaterialTheme.typography.titleSmall)
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                FilterChip(state.asignadaA == null, { vm.setAsignadaA(null) }, label = { Text("Sin asignar") }, modifier = Modifier.padding(end = 8.dp))
                coworkers.forEach { c ->
                    FilterChip(state.asignadaA == c.id, { vm.setAsignadaA(c.id) }, label = { Text(c.nombre) }, modifier = Modifier.padding(end = 8.dp))
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("Prioridad", style = MaterialTheme.typography.titleSmall)
            Row {
                (1..3).forEach { p ->
                    FilterChip(state.prioridad == p, { vm.setPrioridad(p) }, label = { Text(priorityLabel(p)) }, modifier = Modifier.padding(end = 8.dp))
                }
            }
            Spacer(Modifier.height(16.dp))
            // Enabled with an empty title too, so the view model can say why it is refused.
            Button(onClick = vm::save, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("Crear tarea") }
            if (state.busy) CircularProgressIndicator(Modifier.padding(top = 16.dp))
        }
    }
}
