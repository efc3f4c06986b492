/*
 * Backs an admin screen of users and their cards. Six private flows (user list, loading flag,
 * search query, expanded user, cards per user and create flag) are merged into one UsersUiState.
 * Each repository call runs in viewModelScope: a success updates the flows, and a failure is sent
 * as a Message event on a buffered channel. Creating a user reloads the list, and revoking a card
 * reloads that owner's cards.
 */
package app.tasks.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.tasks.data.api.CardDto
import app.tasks.data.api.UserDto
import app.tasks.data.repo.CardsRepository
import app.tasks.data.repo.UsersRepository
import app.tasks.domain.appError
import app.tasks.domain.userMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class UsersViewModel(
    private val usersRepo: UsersRepository,
    private val cardsRepo: CardsRepository,
) : ViewModel() {

    private val users = MutableStateFlow<List<UserDto>>(emptyList())
    private val loading = MutableStateFlow(true)
    private val query = MutableStateFlow("")
    private val expanded = MutableStateFlow<String?>(null)
    private val cards = MutableStateFlow<Map<String, List<CardDto>>>(emptyMap())
    private val creating = MutableStateFlow(false)

    /**
     * Buffered, so send does not suspend while the buffer has room. With receiveAsFlow, each event
     * reaches only one collector.
     */
    private val _events = Channel<UsersEvent>(Channel.BUFFERED)
    val events: Flow<UsersEvent> = _events.receiveAsFlow()

    private data class ListState(val data: List<UserDto>, val loading: Boolean, val query: String)

    private data class Extras(
        val expanded: String?,
        val cards: Map<String, List<CardDto>>,
        val creating: Boolean,
    )

    /**
     * The six flows are grouped into two triples because the typed combine overloads accept at
     * most five flows. WhileSubscribed(5_000) keeps the upstream alive for five seconds after the
     * last collector leaves.
     */
    val state: StateFlow<UsersUiState> = combine(
        combine(users, loading, query) { u, l, q -> ListState(u, l, q) },
        combine(expanded, cards, creating) { e, c, cr -> Extras(e, c, cr) },
    ) { l, e ->
        val q = l.query.trim()
        // The trimmed query filters case-insensitively on either name field. For example, " ana "
        // matches nombre "Mariana", and a blank query keeps every user.
        UsersUiState(
            users = l.data.filter { q.isEmpty() || it.nombre.contains(q, true) || it.aliasUnico.contains(q, true) },
            query = l.query,
            loading = l.loading,
            expandedUserId = e.expanded,
            cards = e.cards,
            creating = e.creating,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UsersUiState())

    init { reload() }

    fun reload() {
        viewModelScope.launch {
            loading.value = true
            val result = usersRepo.list(query.value)
            // Cleared before the result is handled, so the spinner stops on both success and
            // failure. A failure leaves the previous list in place.
            loading.value = false
            result
                .onSuccess { users.value = it }
                .onFailure { _events.send(UsersEvent.Message(it.appError.userMessage())) }
        }
    }

    fun setQuery(q: String) { query.value = q }

    fun create(nombre: String, alias: String, password: String?) {
        // Returns while a create is still flagged as in progress.
        if (creating.value) return
        viewModelScope.launch {
            creating.value = true
            // Las altas desde aquí siempre son TRABAJADOR.
            val result = usersRepo.create(nombre, alias, "TRABAJADOR", password)
            creating.value = false
            result
                .onSuccess {
                    _events.send(UsersEvent.Created(it.nombre))
                    // Refetches with the current query so the new user appears in the list.
                    reload()
                }
                .onFailure { _events.send(UsersEvent.Message(it.appError.userMessage())) }
        }
    }

    fun setActive(user: UserDto, activo: Boolean) {
        viewModelScope.launch {
            // Swaps only the entry whose id matches the returned user, without refetching the
            // whole list.
            usersRepo.setActive(user.id, activo)
                .onSuccess { updated -> users.value = users.value.map { if (it.id == updated.id) updated else it } }
                .onFailure { _events.send(UsersEvent.Message(it.appError.userMessage())) }
        }
    }

    fun toggleCards(userId: String) {
        // Tapping the expanded user collapses it; tapping another switches to that user, so only
        // one is expanded. Every expansion refetches that user's cards.
        expanded.value = if (expanded.value == userId) null else userId
        if (expanded.value != null) loadCards(userId)
    }

    fun loadCards(userId: String) {
        viewModelScope.launch {
            // Adding the pair replaces this user's entry and keeps the other users' cached cards.
            cardsRepo.cards(userId)
                .onSuccess { list -> cards.value = cards.value + (userId to list) }
                .onFailure { _events.send(UsersEvent.Message(it.appError.userMessage())) }
        }
    }

    fun revokeCard(card: CardDto) {
        viewModelScope.launch {
            // Refetches the owner's cards so the revoked card's new state is shown.
            cardsRepo.revoke(card.id)
                .onSuccess { loadCards(card.usuarioId) }
                .onFailure { _events.send(UsersEvent.Message(it.appError.userMessage())) }
        }
    }
}
