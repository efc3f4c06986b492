package app.tasks.domain

/** Extrae el AppError tipado de una excepción. */
val Throwable.appError: AppError
    get() = when (this) {
        is AppException -> error
        else -> AppError.Unknown(this.message ?: "Error inesperado")
    }

/** Mensaje final que verá el usuario, según el código de error. */
fun AppError.userMessage(): String = when (this) {
    is AppError.Network -> "Sin conexi\u00f3n con el servidor. Revisa tu red e int\u00e9ntalo de nuevo."
    is AppError.Client -> message
    is AppError.Api -> when (code) {
        "BAD_CREDENTIALS" -> "Alias o contrase\u00f1a incorrectos."
        "USER_INACTIVE" -> "Usuario deshabilitado. Contacta al admin."
        "NOT_ADMIN" -> "Este acceso es solo para administradores."

        "QR_UNKNOWN" -> "QR no reconocido."
        "QR_EXPIRED" -> "El QR expir\u00f3. Pide uno nuevo al admin."
        "QR_USED" -> "Ese QR ya fue utilizado."
        "QR_REVOKED" -> "Ese QR fue revocado."
        "UID_TAKEN" -> "Ese UID ya est\u00e1 asociado a otra tarjeta."
        "CARD_UNKNOWN" -> "Tarjeta no reconocida. Contacta al admin."
        "CARD_REVOKED" -> "Tarjeta dada de baja."
        "CARD_INIT_EXPIRED" -> "El registro de la tarjeta expir\u00f3; inicia uno nuevo."
        "UID_MISMATCH" -> "Tarjeta clonada o corrupta."
        "ALIAS_TAKEN" -> "Ese alias ya est\u00e1 en uso."
        "LAST_ADMIN" -> "Debe quedar al menos un administrador activo."
        "HAS_OPEN_WORK" -> "El usuario tiene tareas en curso."
        "RATE_LIMITED" -> "Demasiados intentos. Espera un minuto."
        "REFRESH_INVALID", "REFRESH_REUSED" -> "Tu sesi\u00f3n expir\u00f3. Vuelve a entrar."

        "INVALID_STATE_TRANSITION" -> "Ese cambio de estado no est\u00e1 permitido."
        "TASK_CLOSED" -> "La tarea est\u00e1 cerrada."
        "DELEGATE_TO_SELF" -> "La tarea ya est\u00e1 con esa persona."
        "NO_ASSIGNEE" -> "La tarea no tiene asignatario."
        "STALE_SEQUENCE" -> "Alguien m\u00e1s ya deleg\u00f3; cadena actualizada."
        "TASK_NOT_FOUND" -> "La tarea no existe o no tienes acceso."
        "FORBIDDEN" -> "No tienes permisos para esa acci\u00f3n."

        "NO_OPEN_SESSION" -> "No hay jornada abierta."

        else -> if (status == 401) "Sesi\u00f3n no v\u00e1lida. Vuelve a entrar." else message
    }
    is AppError.Unknown -> message
}
