/*
 * Renders the task board from BoardViewModel state and routes every user action back to the view
 * model or to the navigation callbacks passed in. BoardScreen reads vm.state on each recomposition
 * and shows snackbars for one-off vm.messages. It draws connection and sync banners, a search
 * field, filter chips and a pull-to-refresh list of TaskCard items, then overlays CloseShiftDialog
 * while the state asks for it. TaskCard and CloseShiftDialog keep no state of their own; they get
 * plain values and lambdas from BoardScreen. The only local UI state is whether the overflow menu
 * is open.
 */
package app.tasks.ui.board

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import org.koin.androidx.compose.koinViewModel
import app.tasks.data.local.room.TaskEntity
import app.tasks.domain.TaskState
import app.tasks.domain.TimelineMapper
import app.tasks.ui.common.Banner
import app.tasks.ui.common.StateChip
import app.tasks.ui.common.priorityLabel

/**
 * Top-level board composable. The five lambdas are navigation hooks that the screen only invokes.
 * vm defaults to the Koin-provided BoardViewModel, so a caller can pass another instance instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoardScreen(
    onOpenTask: (String) -> Unit,
    onNewTask: () -> Unit,
    onHistory: () -> Unit,
    onUsers: () -> Unit,
    onSettings: () -> Unit,
    vm: BoardViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED by
    // default, so the board stops observing the view model while it is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    var menuOpen by remember { mutableStateOf(false) }

    // Keyed on Unit, so collection starts once when the screen enters composition and is cancelled
    // when it leaves. showSnackbar suspends until the snackbar is dismissed, so the next message
    // is collected only after the current one is gone.
    LaunchedEffect(Unit) {
        vm.messages.collect { msg -> snackbar.showSnackbar(msg) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Shows the name and role of the current user, and falls back to the fixed
                        // title "Tasks" while state.me is null.
                        Text(state.me?.let { "${it.nombre} (${it.rol})" } ?: "Tasks")
                    }
                },
                actions = {
                    TextButton(onClick = onHistory) { Text("Historial") }
                    Box {
                        // Each menu item below sets menuOpen back to false before it runs its
                        // action, so the menu never stays open over a navigation or a sync.
                        TextButton(onClick = { menuOpen = true }) {
                            Icon(imageVector = Icons.Rounded.MoreVert, contentDescription = "Más opciones")
                        }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // Hidden when me is null or not an admin.
                            if (state.me?.isAdmin == true) {
                                DropdownMenuItem(text = { Text("Usuarios") }, onClick = {
                                    menuOpen = false; onUsers()
                                })
                            }
                            // Calls the same vm.refresh() as pulling the list down.
                            DropdownMenuItem(text = { Text("Sincronizar ahora") }, onClick = {
                                menuOpen = false; vm.refresh()
                            })
                            DropdownMenuItem(text = { Text("Ajustes") }, onClick = {
                                menuOpen = false; onSettings()
                            })
                            // Does not navigate. It calls requestCloseShift, and the dialog at the
                            // end of this screen is drawn only while state.closeShiftDialog is
                            // true.
                            DropdownMenuItem(text = { Text("Cerrar sesión") }, onClick = {
                                menuOpen = false; vm.requestCloseShift()
                            })
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            FloatingActionButton(onClick = onNewTask) {
                Icon(Icons.Rounded.Add, contentDescription = "Nueva tarea")
            }
        },
    ) { inner ->
        Column(modifier = Modifier.fillMaxSize().padding(inner)) {
            // Status banners.
            if (!state.online || state.offlineMode) {
                // Appears when either flag says offline. For example, online=true with
                // offlineMode=true still shows it.
                Banner(
                    "📴 Sin conexión – trabajando offline",
                    MaterialTheme.colorScheme.errorContainer,
                )
            }
            if (state.pending > 0) {
                // The count is inserted as is. For example, pending=3 gives "3 cambio(s)
                // pendientes de sincronizar".
                Banner("📴 ${state.pending} cambio(s) pendientes de sincronizar")
            }
            // Changes whose sync failed, with an action to retry them.
            if (state.failed > 0) {
                Banner(
                    text = "⚠️ ${state.failed} cambio(s) no se pudieron sincronizar",
                    color = MaterialTheme.colorScheme.errorContainer,
                    action = { TextButton(onClick = vm::discardFailed) { Text("Reintentar") } },
                )
            }

            // A controlled field: it shows state.filter.query, and each keystroke only calls
            // setQuery. The text changes only once the view model emits the new query.
            OutlinedTextField(
                value = state.filter.query,
                onValueChange = vm::setQuery,
                label = { Text("Buscar usuario o descripción") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            )

            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    // Selected only when there is no state filter and onlyMine is off. The search
                    // query does not affect this chip.
                    FilterChip(
                        selected = state.filter.estado == null && !state.filter.onlyMine,
                        onClick = { vm.setOnlyMine(false); vm.setEstado(null) },
                        label = { Text("Todas") },
                    )
                }
                // Only turns onlyMine on and leaves estado unchanged, so it combines with a state
                // chip and both can appear selected. Clicking it again does not turn it off;
                // "Todas" does.
                item {
                    FilterChip(
                        selected = state.filter.onlyMine,
                        onClick = { vm.setOnlyMine(true) },
                        label = { Text("Mis tareas") },
                    )
                }
                // One chip per TaskState entry, in declaration order. Each chip is labelled by the
                // wire value through TimelineMapper.stateLabel. Selecting one replaces any earlier
                // state filter.
                items(TaskState.entries.toList()) { st ->
                    FilterChip(
                        selected = state.filter.estado == st,
                        onClick = { vm.setEstado(st) },
                        label = { Text(TimelineMapper.stateLabel(st.wire)) },
                    )
                }
            }

            // The refresh indicator follows state.syncing, so it also spins for syncs started from
            // the menu, not just for a pull.
            PullToRefreshBox(
                isRefreshing = state.syncing,
                onRefresh = { vm.refresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                // This screen applies no filtering itself. The list shows state.tasks exactly as
                // the view model supplies it.
                val visible = state.tasks
                // The same empty message shows whether there are no tasks at all or the current
                // filters hide every task.
                if (visible.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("No hay tareas para esta vista.")
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keys must be unique, and a repeated id makes the lazy list throw.
                        // Keying by id keeps each item's state attached to its task when the
                        // list is reordered or filtered.
                        items(visible, key = { it.id }) { task ->
                            TaskCard(task, state.names) { onOpenTask(task.id) }
                        }
                    }
                }
            }
        }
    }

    // Shift close: asks the user to scan their card; admins may also close without it.
    if (state.closeShiftDialog) {
        // The without-card button is offered only when the current user is an admin. Both dialog
        // buttons are disabled while state.closing is true.
        CloseShiftDialog(
            closing = state.closing,
            allowWithoutCard = state.me?.isAdmin == true,
            onWithoutCard = vm::closeWithoutCard,
            onDismiss = vm::dismissCloseShift,
        )
    }
}

/**
 * One tappable card per task. It shows the title with an offline marker, the state chip, then a
 * row with assignee, priority label and task date.
 */
@Composable
private fun TaskCard(task: TaskEntity, names: Map<String, String>, onClick: () -> Unit) {
    // A task counts as pending when it is an offline draft or when delegadoA holds any value, even
    // if borradorOffline is false.
    val pending = task.borradorOffline || task.delegadoA != null
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // weight(1f) lets the title take the width left in the row, so StateChip stays at
                // the right edge.
                Text(
                    text = (if (pending) "📴 " else "") + task.titulo,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                StateChip(task.estado)
            }
            // Three outcomes. asignadaA null gives "Sin asignar". An id missing from names gives
            // "…". A known id gives its name, so asignadaA="u1" with names={"u1" to "Operario"}
            // shows "Operario".
            val assignee = task.asignadaA?.let { names[it] ?: "…" } ?: "Sin asignar"
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.padding(top = 6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text("👤 $assignee", style = MaterialTheme.typography.bodySmall)
                Text("Prioridad: ${priorityLabel(task.prioridad)}", style = MaterialTheme.typography.bodySmall)
                // fechaTarea is shown as stored, with no date formatting here.
                Text(task.fechaTarea, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Modal prompt shown while a shift is being closed. The dialog itself has no card action; it only
 * displays the prompt and, for admins, a button to close without a card.
 */
@Composable
private fun CloseShiftDialog(
    closing: Boolean,
    allowWithoutCard: Boolean,
    onWithoutCard: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (allowWithoutCard) {
                TextButton(onClick = onWithoutCard, enabled = !closing) {
                    Text("Cerrar encendido sin tarjeta")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !closing) {
                Text("Cancelar")
            }
        },
        title = { Text("Cerrar jornada") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("📱 Acerca tu tarjeta para cerrar la jornada.")
                // The spinner appears only while closing is true, which is also when both buttons
                // are disabled.
                if (closing) {
                    Box(modifier = Modifier.padding(top = 16.dp)) {
                        CircularProgressIndicator()
                    }
                }
            }
        },
    )
}
