/*
 * Turns ISO-8601 timestamps and minute counts into short display strings. Each timestamp method
 * parses through Iso.parseMillis, returns a dash when parsing fails, and formats in the device's
 * default time zone.
 */
package app.tasks.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.max

object Format {
    private val dateTimeFmt = DateTimeFormatter.ofPattern("dd/MM HH:mm")
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm")

    fun dateTime(iso: String?): String {
        val ms = Iso.parseMillis(iso) ?: return "—"
        return dateTimeFmt.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
    }

    fun time(iso: String?): String {
        val ms = Iso.parseMillis(iso) ?: return "—"
        return timeFmt.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
    }

    /** "8 h 30 min" a partir de minutos. */
    fun duration(minutes: Long): String {
        // Negative input is clamped to zero, so -5 gives "0 h 0 min", while 510 gives "8 h 30
        // min".
        val m = max(minutes, 0L)
        return "${m / 60} h ${m % 60} min"
    }

    /** Edad humana corta: "ahora", "hace 12 min", "hace 3 h", o fecha/hora. */
    fun relative(nowMs: Long, iso: String?): String {
        val ms = Iso.parseMillis(iso) ?: return "—"
        // Integer division truncates, so a 119-minute difference reads "hace 1 h". Future
        // timestamps give negative values and fall into "ahora".
        val diffMin = (nowMs - ms) / 60000
        return when {
            diffMin < 1 -> "ahora"
            diffMin < 60 -> "hace $diffMin min"
            diffMin < 24 * 60 -> "hace ${diffMin / 60} h"
            else -> dateTime(iso)
        }
    }
}
