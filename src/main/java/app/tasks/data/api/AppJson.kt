package app.tasks.data.api

import kotlinx.serialization.json.Json

/**
 * Json configurado para el backend: ignora campos desconocidos y al serializar omite los nulos
 * y los valores por defecto.
 */
val AppJson = Json {
    ignoreUnknownKeys = true
    // Null properties are left out of request bodies, not sent as null.
    explicitNulls = false
    encodeDefaults = false
}
