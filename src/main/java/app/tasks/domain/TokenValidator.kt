package app.tasks.domain

/**
 * Valida el formato del token de pareo en cliente, para indicar error antes
 * de enviarlo.
 */
object TokenValidator {
    /**
     * 32 to 256 characters: letters, digits, underscore, dot or hyphen.
     */
    private val REGEX = Regex("^[A-Za-z0-9_.\\-]{32,256}$")

    /** `true` si el texto cumple el formato esperado. */
    fun isValid(token: String?): Boolean =
        token != null && REGEX.matches(token)
}
