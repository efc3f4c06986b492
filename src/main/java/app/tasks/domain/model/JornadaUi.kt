/*
 * Holds entrada, salida and metodo as nullable strings, while minutos is a non-null Long.
 */
package app.tasks.domain.model

data class JornadaUi(val entrada: String?, val salida: String?, val minutos: Long, val metodo: String?)
