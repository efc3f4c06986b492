/*
 * Holds an id and titulo, which are required, while deNombre and secuencia may be null.
 */
package app.tasks.domain.model

data class ReceivedUi(val id: String, val titulo: String, val deNombre: String?, val secuencia: Int?)
