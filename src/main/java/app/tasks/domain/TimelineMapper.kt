/*
 * Turns a JSON array of timeline events into typed entries, then renders those entries as display
 * text. map keeps only object elements and hands each to mapEvent, which chooses the entry kind
 * from the evento field. title, detail and stateLabel format one entry for display.
 */
package app.tasks.domain

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Mapea la línea de tiempo jerárquica a filas. */
object TimelineMapper {

    fun map(array: JsonArray): List<TimelineEntry> =
        array.mapNotNull { (it as? JsonObject)?.let { o -> mapEvent(o) } }

    /**
     * An event with no string ts is dropped, as is any unknown evento; for example {evento:
     * ESTADO} without ts yields null and map skips it.
     */
    private fun mapEvent(o: JsonObject): TimelineEntry? {
        val ts = o.str("ts") ?: return null
        return when (o.str("evento")) {
            "CREACION" -> TimelineEntry.Created(ts, o.userName("actor"), o["detalle"].let { d ->
                (d as? JsonObject)?.str("titulo")
            })
            "DELEGACION" -> TimelineEntry.Delegation(
                seq = (o["seq"] as? JsonPrimitive)?.intOrNull ?: 0,
                ts = ts, de = o.userName("de"), a = o.userName("a"), nota = o.str("nota"),
            )
            "ESTADO" -> TimelineEntry.StateChange(
                ts = ts, de = o.str("de"), a = o.str("a"),
                actor = o.userName("actor"), motivo = o.str("motivo"),
            )
            "COMPLETADA" -> TimelineEntry.Completed(ts, o.userName("por"))
            else -> null
        }
    }

    /** Número de delegaciones: el seq más alto, o 0 si no hay ninguna. */
    fun delegationCount(entries: List<TimelineEntry>): Int =
        entries.filterIsInstance<TimelineEntry.Delegation>().maxOfOrNull { it.seq } ?: 0

    fun title(e: TimelineEntry): String = when (e) {
        is TimelineEntry.Created -> "Creada por ${e.actor ?: "?"}"
        is TimelineEntry.Delegation -> "Delegación #${e.seq}: ${e.de ?: "?"} → ${e.a ?: "?"}"
        is TimelineEntry.StateChange -> "Estado: ${stateLabel(e.de)} → ${stateLabel(e.a)}"
        is TimelineEntry.Completed -> "Completada por ${e.por ?: "?"}"
    }

    /**
     * For StateChange, the actor and reason are joined with a middle dot, giving null instead of
     * an empty string when both are missing; actor X with no motivo gives "por X".
     */
    fun detail(e: TimelineEntry): String? = when (e) {
        is TimelineEntry.Delegation -> e.nota
        is TimelineEntry.Created -> e.titulo
        is TimelineEntry.StateChange -> listOfNotNull(
            e.actor?.let { "por $it" }, e.motivo,
        ).joinToString(" · ").ifEmpty { null }
        is TimelineEntry.Completed -> null
    }

    /**
     * Known state codes get readable labels; unknown codes pass through unchanged and null becomes
     * "?".
     */
    fun stateLabel(s: String?): String = when (s) {
        "CREADA" -> "Creada"; "ASIGNADA" -> "Asignada"; "EN_CURSO" -> "En curso"
        "COMPLETADA" -> "Completada"; "CANCELADA" -> "Cancelada"; null -> "?"; else -> s
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    /**
     * User fields are objects whose nombre is read; a bare string under that key gives null.
     */
    private fun JsonObject.userName(key: String): String? =
        (this[key] as? JsonObject)?.str("nombre")
}
