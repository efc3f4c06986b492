package app.tasks.util

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeParseException

object Iso {
    /** Epoch millis; tolera offsets ("+02:00", "Z"). Null si no parsea. */
    fun parseMillis(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        return try {
            // This parse needs an explicit offset, so a string without "Z" or "+hh:mm" fails both
            // attempts and returns null.
            OffsetDateTime.parse(s).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            try { Instant.parse(s).toEpochMilli() } catch (e2: DateTimeParseException) { null }
        }
    }

    /** a > b comparando por instante. Si a no parsea devuelve false; si solo b no parsea, true. */
    fun isAfter(a: String?, b: String?): Boolean {
        // The null handling is asymmetric: a parseable a always beats an unparseable b.
        val ma = parseMillis(a) ?: return false
        val mb = parseMillis(b) ?: return true
        return ma > mb
    }

    /** Ahora, ISO-8601 en UTC. */
    fun nowIso(): String = Instant.now().toString()

    /** Fecha local de hoy, YYYY-MM-DD. */
    fun todayLocal(): String = LocalDate.now().toString()

    /** Fecha local hace [days] días, YYYY-MM-DD. */
    fun minusDaysLocal(days: Long): String = LocalDate.now().minusDays(days).toString()

    /** Fecha UTC (YYYY-MM-DD) de un ISO. */
    fun utcDate(s: String?): String? =
        parseMillis(s)?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }
}
