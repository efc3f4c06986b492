/*
 * Runs a suspending backend call and turns either its value or the exception it throws into a
 * Result. On failure the Result holds an AppException whose AppError depends on the exception's
 * type, so callers branch on success or failure instead of catching.
 */
package app.tasks.data.api

import app.tasks.domain.ApiErrorParser
import app.tasks.domain.AppError
import app.tasks.domain.AppException

import java.io.IOException
import java.net.UnknownServiceException
import java.util.concurrent.CancellationException

import kotlinx.serialization.SerializationException

import retrofit2.HttpException

/**
 * Ejecuta una llamada al backend y la envuelve en un [Result]. Las excepciones se traducen a
 * [AppError]; los errores HTTP pasan por [ApiErrorParser].
 */
suspend inline fun <T> apiCall(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (c: CancellationException) {
    // Rethrown so that coroutine cancellation propagates instead of turning into a failed Result.
    throw c
} catch (e: HttpException) {
    val body = try {
        e.response()?.errorBody()?.string()
    } catch (_: Exception) {
        // If the error body can't be read, the parser still gets the status code, with a null
        // body.
        null
    }
    Result.failure(AppException(ApiErrorParser.parse(e.code(), body)))
} catch (e: UnknownServiceException) {
    // This catch must come before the IOException one, because UnknownServiceException is a
    // subclass of IOException and would otherwise be reported as a generic network error.
    Result.failure(
        AppException(
            AppError.Client(
                "CLEARTEXT_BLOCKED",
                "Esta compilación solo admite HTTPS. Revisa la URL del servidor en Ajustes.",
            ),
        ),
    )
} catch (e: IOException) {
    Result.failure(AppException(AppError.Network()))
} catch (e: SerializationException) {
    Result.failure(AppException(AppError.Unknown("Respuesta inesperada del servidor")))
} catch (e: Exception) {
    // Any other exception falls back to its own message, or to a fixed text when that message is
    // null.
    Result.failure(AppException(AppError.Unknown(e.message ?: "Error inesperado")))
}
