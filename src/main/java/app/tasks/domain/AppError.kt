package app.tasks.domain

/**
 * Errores normalizados de la app.
 */
sealed interface AppError {
    /**
     * Every case has a message, shown to the user for Client, Unknown and most unmapped Api codes.
     */
    val message: String

    /** Error devuelto por la API con su `code`. */
    data class Api(val status: Int, val code: String, override val message: String) : AppError

    /** Sin conexión / no se pudo alcanzar el servidor. */
    data class Network(override val message: String = "Sin conexi\u00f3n con el servidor") : AppError

    /** Error originado en el cliente. */
    data class Client(val code: String, override val message: String) : AppError

    /** Cualquier otro fallo inesperado. */
    data class Unknown(override val message: String) : AppError
}
