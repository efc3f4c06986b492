/*
 * Holds the userId, nombre, alias and rol strings that describe the current user.
 */
package app.tasks.domain.model

data class UserSession(
    val userId: String,
    val nombre: String,
    val alias: String,
    val rol: String
) {
    /**
     * Exact, case-sensitive comparison recomputed on each read, so rol "admin" or " ADMIN" gives
     * false.
     */
    val isAdmin: Boolean get() = rol == "ADMIN"
}
