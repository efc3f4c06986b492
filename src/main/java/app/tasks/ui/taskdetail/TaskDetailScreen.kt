package app.tasks.ui.taskdetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.tasks.data.local.room.CoworkerEntity
import app.tasks.domain.TaskAction
import app.tasks.domain.TimelineMapper
import app.tasks.ui.common.Banner
import app.tasks.ui.common.StateChip
import app.tasks.ui.common.priorityLabel
import app.tasks.util.Format

/** Detalle de tarea: datos, acciones que permite la máquina de estados y línea de tiempo. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun TaskDetailScreen(
    onBack: () -> Unit,
    vm: TaskDetailViewModel,
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }

    LaunchedEffect(Unit) {
        vm.events.collect { e ->
            when (e) {
                is DetailEvent.Message -> snackbar.showSnackbar(e.text)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Tarea") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val task = state.task
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (state.isDraft) Banner("📴 Borrador sin sincronizar")
            if (state.busy || state.timelineLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (task == null) {
                Text("Cargando…", Modifier.padding(16.dp))
                return@Column
            }
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(task.titulo, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                        StateChip(task.estado)
                    }
                    task.descripcion?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    val assignee = task.asignadaA?.let { state.names[it] ?: "…" } ?: "Sin asignar"
                    Text(
                        "👤 $assignee · Prioridad: ${priorityLabel(task.prioridad)} · ${task.fechaTarea}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                item {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        state.actions.forEach { a ->
                            Button(onClick = { vm.onAction(a) }, enabled = !state.busy) { Text(a.label) }
                        }
                    }
                }
                if (state.delegateDialog) {
                    item {
                        val excluded = vm.excludedForDelegate()
                        DelegatePanel(state.coworkers.filter { it.id !in excluded }, onConfirm = vm::delegate, onDismiss = vm::dismissDelegate)
                    }
                }
                state.reasonAction?.let { action ->
                    item { ReasonPanel(action, onConfirm = vm::onReasonConfirmed, onDismiss = vm::dismissReason) }
                }
                item { Text("Línea de tiempo", style = MaterialTheme.typography.titleSmall) }
                items(state.timeline.orEmpty()) { e ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text(TimelineMapper.title(e), style = MaterialTheme.typography.bodyMedium)
                            TimelineMapper.detail(e)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                            Text(Format.dateTime(e.ts), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DelegatePanel(
    coworkers: List<CoworkerEntity>,
    onConfirm: (String, String?) -> Unit,
    onDismiss: () -> Unit,
) {
    var selected by remember { mutableStateOf<String?>(null) }
    var nota by remember { mutableStateOf("") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("Delegar a", style = MaterialTheme.typography.titleSmall)
            coworkers.forEach { c ->
                Row(Modifier.fillMaxWidth().clickable { selected = c.id }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected == c.id, onClick = { selected = c.id })
                    Text(c.nombre)
                }
            }
            OutlinedTextField(nota, { nota = it }, label = { Text("Nota (opcional)") }, modifier = Modifier.fillMaxWidth())
            Row {
                TextButton(onClick = onDismiss) { Text("Cancelar") }
                TextButton(onClick = { selected?.let { onConfirm(it, nota) } }, enabled = selected != null) { Text("Delegar") }
            }
        }
    }
}

@Composable
private fun ReasonPanel(action: TaskAction, onConfirm: (String?) -> Unit, onDismiss: () -> Unit) {
    var motivo by remember { mutableStateOf("") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(action.label, style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(motivo, { motivo = it }, label = { Text("Motivo") }, modifier = Modifier.fillMaxWidth())
            Row {
                TextButton(onClick = onDismiss) { Text("Cancelar") }
                TextButton(onClick = { onConfirm(motivo) }) { Text("Confirmar") }
            }
        }
    }
}
