package app.tasks.domain

import java.net.URI
import java.util.Locale

/**
 * Normaliza la base URL: scheme://host[:port] sin path.
 */
object BaseUrl {
    /** Devuelve scheme://host[:port] (sin barra final) o null si es inválida. */
    fun normalize(input: String?): String? {
        val raw = input?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val uri = try {
            URI(raw)
        } catch (e: Exception) {
            return null
        }
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "http" && scheme != "https") return null
        val host = uri.host ?: return null
        if (host.isBlank()) return null
        // Port -1 means none was given; no default is added.
        val port = uri.port
        return buildString {
            append(scheme).append("://").append(host)
            if (port != -1) append(':').append(port)
        }
    }
}
