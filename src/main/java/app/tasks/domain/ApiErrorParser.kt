/*
 * Builds an AppError.Api from an HTTP status and an optional body. It starts with a generic code
 * and message made from the status. It then replaces each with the body's error.code or
 * error.message when that field is a JSON primitive with content.
 */
package app.tasks.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Convierte un cuerpo de error JSON ({"error":{code,message,httpStatus}}) en AppError.Api. */
object ApiErrorParser {

    private val json = Json { ignoreUnknownKeys = true }

    fun parse(status: Int, body: String?): AppError.Api {
        var code = "HTTP_$status"
        var message = "Error del servidor ($status)"
        if (!body.isNullOrBlank()) {
            try {
                // A root that is not an object, a missing or non-object error field, or invalid
                // JSON keeps the defaults; for example, status 503 with body "oops" gives code
                // HTTP_503.
                val err = (json.parseToJsonElement(body) as? JsonObject)?.get("error") as? JsonObject
                if (err != null) {
                    code = (err["code"] as? JsonPrimitive)?.contentOrNull ?: code
                    message = (err["message"] as? JsonPrimitive)?.contentOrNull ?: message
                }
            } catch (_: Exception) {
                // cuerpo no JSON → conserva el mensaje genérico
            }
        }
        return AppError.Api(status = status, code = code, message = message)
    }
}
