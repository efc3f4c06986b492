/*
 * Login result that carries the user session and records whether it was obtained online or
 * offline.
 */
package app.tasks.data.repo

import app.tasks.domain.model.UserSession

sealed interface LoginOutcome {
    val user: UserSession
    data class Online(override val user: UserSession) : LoginOutcome
    data class Offline(override val user: UserSession) : LoginOutcome
}
