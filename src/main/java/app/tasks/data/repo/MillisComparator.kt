package app.tasks.data.repo

import app.tasks.util.Iso

/**
 * Compara timestamps ISO por sus milisegundos; los que no se pueden
 * parsear cuentan como 0.
 */
internal class MillisComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Unparseable strings count as epoch 0, so they sort before later timestamps.
        val ma = Iso.parseMillis(a) ?: 0L
        val mb = Iso.parseMillis(b) ?: 0L
        return compareValues(ma, mb)
    }
}
