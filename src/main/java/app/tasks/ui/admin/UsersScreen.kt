package app.tasks.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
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
import app.tasks.data.api.CardDto
import app.tasks.data.api.UserDto
import org.koin.androidx.compose.koinViewModel

/** Gestión de usuarios (admin): búsqueda, alta de trabajadores, activación y tarjetas. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UsersScreen(
    onBack: () -> Unit,
    onRegisterCardClick: (String, String) -> Unit,
    onIssueQrClick: (String, String) -> Unit,
    vm: UsersViewModel = koinViewModel(),
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    var nombre by remember { mutableStateOf("") }
    var alias by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        vm.events.collect { e ->
            when (e) {
                is UsersEvent.Created -> {
                    nombre = ""; alias = ""; password = ""
                    snackbar.showSnackbar("Usuario ${e.nombre} creado")
                }
                is UsersEvent.Message -> snackbar.showSnackbar(e.text)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Usuarios") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                OutlinedTextField(state.query, vm::setQuery, label = { Text("Buscar") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Nuevo trabajador", style = MaterialTheme.typography.titleSmall)
                        OutlinedTextField(nombre, { nombre = it }, label = { Text("Nombre") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(alias, { alias = it }, label = { Text("Alias") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(password, { password = it }, label = { Text("Contraseña (opcional)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        Button(
                            onClick = { vm.create(nombre, alias, password) },
                            enabled = !state.creating && nombre.isNotBlank() && alias.isNotBlank(),
                            modifier = Modifier.padding(top = 8.dp),
                        ) { Text("Crear") }
                    }
                }
            }
            items(state.users, key = { it.id }) { u ->
                UserCard(
                    user = u,
                    expanded = state.expandedUserId == u.id,
                    cards = state.cards[u.id].orEmpty(),
                    vm = vm,
                    onRegisterCard = { onRegisterCardClick(u.id, u.nombre) },
                    onIssueQr = { onIssueQrClick(u.id, u.nombre) },
                )
            }
        }
    }
}

@Composable
private fun UserCard(
    user: UserDto,
    expanded: Boolean,
    cards: List<CardDto>,
    vm: UsersViewModel,
    onRegisterCard: () -> Unit,
    onIssueQr: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(user.nombre, style = MaterialTheme.typography.titleMedium)
                    Text("@${user.aliasUnico} · ${user.rol}", style = MaterialTheme.typography.bodySmall)
                }
                Text(if (user.activo) "Activo" else "Inactivo", style = MaterialTheme.typography.labelSmall)
                Switch(user.activo, onCheckedChange = { vm.setActive(user, it) })
            }
            Row {
                TextButton(onClick = { vm.toggleCards(user.id) }) { Text("Tarjetas") }
                TextButton(onClick = onRegisterCard) { Text("Registrar tarjeta") }
                TextButton(onClick = onIssueQr) { Text("Emitir QR") }
            }
            if (expanded) {
                if (cards.isEmpty()) Text("Sin tarjetas", style = MaterialTheme.typography.bodySmall)
                cards.forEach { c ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val estado = when {
                            c.revocada -> "revocada"
                            c.confirmada -> "activa"
                            else -> "sin confirmar"
                        }
                        Text("💳 ${c.etiqueta ?: c.cardUid ?: c.id} · $estado", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        if (!c.revocada) TextButton(onClick = { vm.revokeCard(c) }) { Text("Revocar") }
                    }
                }
            }
        }
    }
}
