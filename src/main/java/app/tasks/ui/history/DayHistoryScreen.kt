/*
 * Renders the day-by-day history screen: it collects a state object and a one-off event stream
 * from `DayHistoryViewModel` and turns them into a date switcher, an optional offline banner, a
 * progress bar, a report summary card and a tappable list of the day's tasks. The arrow buttons
 * only forward to `vm.prevDay`/`vm.nextDay`, so choosing the day and reloading data stay in the view
 * model, and this file only redraws from `state`. Events become snackbars, and tapping a task row
 * hands its id to `onOpenTask`.
 */
package app.tasks.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.tasks.data.local.room.TaskEntity
import app.tasks.domain.model.DayReportUi
import app.tasks.ui.common.Banner
import app.tasks.ui.common.StateChip
import app.tasks.util.Format
import org.koin.androidx.compose.koinViewModel

/**
 * Vista de histórico: navegador día a día con el resumen del reporte y las tareas del día.
 *
 *  - Switcher ◀ fecha ▶ permite saltar días.
 *  - Banner si el reporte vino de la caché (sin conexión).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DayHistoryScreen(
    onBack: () -> Unit,
    onOpenTask: (String) -> Unit,
    vm: DayHistoryViewModel = koinViewModel()
) {
    // Collection is lifecycle-aware, so state updates stop while the screen is not at least
    // started; every field read below comes from this single snapshot.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on `Unit`, the collector starts once when the screen enters composition and lives
    // until it leaves. `showSnackbar` suspends until the snackbar is dismissed, so events are
    // shown one after another rather than replacing each other.
    LaunchedEffect(Unit) { vm.events.collect { event -> snackbar.showSnackbar(event.message) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Historial") },
                navigationIcon = { IconButton(onClick = onBack) { Text("Cerrar") } }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The switcher receives the date as an already formatted string; which day comes
            // before or after is decided entirely by the view model.
            DateSwitcher(state.fecha, onPrev = vm::prevDay, onNext = vm::nextDay)

            // The banner needs both a report and `fromCache == true`; with no report yet, nothing
            // is shown here.
            state.report?.let { r ->
                if (r.fromCache) {
                    Banner(
                        "📴 Reporte reconstruido de la caché (sin conexión)",
                        color = MaterialTheme.colorScheme.errorContainer
                    )
                }
            }

            // The bar sits above the list without replacing it, so the card and rows from the
            // current state stay visible while loading.
            if (state.loadingReport) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            LazyColumn(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(12.dp)
            ) {
                // Tarjeta resumen (creadas/recibidas/completadas + jornada). Si no hay reporte
                // todavía, se omite.
                state.report?.let { r -> item { ReportCard(r) } }

                item { Text("Tareas del día", style = MaterialTheme.typography.titleSmall) }

                // This message depends only on `tasks` being empty, so it also appears while
                // `loadingReport` is still true.
                if (state.tasks.isEmpty()) {
                    item { Text("Sin tareas el ${state.fecha}", style = MaterialTheme.typography.bodySmall) }
                } else {
                    // Keying by `id` keeps each row's identity when the list changes. Ids must be
                    // unique within `tasks`, because `LazyColumn` rejects duplicate keys.
                    items(state.tasks, key = { it.id }) { t ->
                        DayTaskRow(t, onClick = { onOpenTask(t.id) })
                    }
                }
            }
        }
    }
}

/**
 * The date text takes `weight(1f)`, which pushes the ◀ and ▶ buttons to the two ends of the row.
 */
@Composable
private fun DateSwitcher(fecha: String, onPrev: () -> Unit, onNext: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onPrev) { Text("◀") }
        Text(fecha, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        IconButton(onClick = onNext) { Text("▶") }
    }
}

@Composable
private fun ReportCard(report: DayReportUi) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Resumen de ${report.userName}", style = MaterialTheme.typography.titleSmall)
            // With no `jornada`, the line is omitted. With no `salida`, it reads "en curso", and
            // the minutes come from `Format.duration` rather than being recomputed from the two
            // times.
            report.jornada?.let { j ->
                val entrada = Format.time(j.entrada)
                val salida = j.salida?.let { Format.time(it) } ?: "en curso"
                Text(
                    "Jornada: $entrada → $salida · ${Format.duration(j.minutos)}",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The counts are the sizes of the same lists iterated below, so each count always
            // equals the number of bullets in its group.
            Text(
                "Creadas: ${report.creadas.size} · Recibidas: ${report.recibidas.size} · " +
                    "Completadas: ${report.completadas.size}",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(4.dp))
            report.creadas.forEach { t -> Bullet("✏️ creada", t.titulo) }
            report.recibidas.forEach { t ->
                val prefix = if (t.secuencia != null) {
                    val de = t.deNombre ?: "?"
                    " (delegación #${t.secuencia} de $de)"
                } else ""
                Bullet("📥 recibida$prefix", t.titulo)
            }
            report.completadas.forEach { t ->
                val fecha = t.completedAt?.let { Format.dateTime(it) } ?: ""
                Bullet("✅ completada $fecha", t.titulo)
            }
        }
    }
}

@Composable
private fun Bullet(prefix: String, title: String) {
    // The prefix and the " · " separator share the secondary colour. Top alignment keeps a wrapped
    // title level with the first line of the prefix.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(
            "$prefix · ",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall
        )
        Text(title, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun DayTaskRow(task: TaskEntity, onClick: () -> Unit) {
    // The whole card is the click target; the screen wires it to `onOpenTask(task.id)`.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title takes the remaining width, so `StateChip` always sits at the right end,
            // even when long titles wrap.
            Text(task.titulo, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            StateChip(task.estado)
        }
    }
}
