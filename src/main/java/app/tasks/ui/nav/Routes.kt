package app.tasks.ui.nav

import android.net.Uri

/**
 * Rutas de navegación. Como hay parámetros (id de tarea, id de usuario),
 * las rutas de detalle llevan un template con argumentos `{x}` y un helper
 * que arma la ruta real con `Uri.encode` (los nombres de usuario pueden
 * traer espacios o acentos).
 */
object Routes {
    const val LOGIN = "login"
    const val BOARD = "board"
    const val TASK_DETAIL = "task/{taskId}"
    const val NEW_TASK = "new-task"
    const val DAY_HISTORY = "day-history"
    const val SETTINGS = "settings"
    const val ADMIN_LOGIN = "admin-login"
    const val USERS = "users"
    /**
     * Placeholder names and order must match registerCard and issueQr, which fill userId first,
     * then nombre.
     */
    const val REGISTER_CARD = "register-card/{userId}/{nombre}"
    const val ISSUE_QR = "issue-qr/{userId}/{nombre}"

    /**
     * Uri.encode also escapes "/", so an id containing one stays a single path segment.
     */
    fun taskDetail(taskId: String) = "task/${Uri.encode(taskId)}"

    fun registerCard(userId: String, nombre: String) =
        "register-card/${Uri.encode(userId)}/${Uri.encode(nombre)}"

    fun issueQr(userId: String, nombre: String) =
        "issue-qr/${Uri.encode(userId)}/${Uri.encode(nombre)}"
}
