/*
 * Closed set of four timeline event kinds; every one carries its timestamp as a string, and all
 * its other fields are nullable.
 */
package app.tasks.domain

/** Línea de la línea de tiempo jerárquica. */
sealed interface TimelineEntry {
    val ts: String

    data class Created(override val ts: String, val actor: String?, val titulo: String?) : TimelineEntry
    /**
     * seq numbers the delegation; the mapper uses 0 when it is missing.
     */
    data class Delegation(
        val seq: Int, override val ts: String,
        val de: String?, val a: String?, val nota: String?,
    ) : TimelineEntry
    data class StateChange(
        override val ts: String,
        val de: String?, val a: String?, val actor: String?, val motivo: String?,
    ) : TimelineEntry
    data class Completed(override val ts: String, val por: String?) : TimelineEntry
}
