package app.tasks.data.repo

import app.tasks.data.api.ApiService
import app.tasks.data.api.CreateUserRequest
import app.tasks.data.api.PageDto
import app.tasks.data.api.PatchUserRequest
import app.tasks.data.api.UserDto
import app.tasks.data.api.apiCall

/**
 * Gestión de usuarios (admin):
 * - `users`      → `PageDto<UserDto>`
 * - `createUser` → `UserDto`
 * - `patchUser`  → `UserDto`
 */
class UsersRepository(private val api: ApiService) {

    /**
     * Pagina internamente hasta traer todas las páginas que el servidor tenga
     * disponibles, con un tope de `MAX_PAGES` páginas de `PAGE_SIZE` elementos.
     */
    suspend fun list(query: String?): Result<List<UserDto>> {
        val accumulated = mutableListOf<UserDto>()
        var page = 0
        while (page < MAX_PAGES) {
            // A blank or whitespace-only query is sent as null.
            val res = apiCall { api.users(query?.trim()?.ifEmpty { null }, null, page, PAGE_SIZE) }
            // Any failing page fails the whole call, and items already fetched are dropped.
            val pagina = res.getOrElse { return Result.failure(it) }
            accumulated += pagina.items
            page += 1
            // An empty page ends the loop even if total reports more.
            if (pagina.items.isEmpty()) break
            // Stops once fetched pages cover total: with total 250, after page index 2 it checks 3
            // * 100 = 300 >= 250.
            if (page.toLong() * PAGE_SIZE >= pagina.total) break
            if (page >= MAX_PAGES) break
        }
        return Result.success(accumulated)
    }

    private companion object {
        const val PAGE_SIZE = 100
        /**
         * Caps the result at 20 * 100 = 2000 users, with no error when more exist.
         */
        const val MAX_PAGES = 20
    }

    /** Crea un usuario con rol elegido por el admin. */
    suspend fun create(nombre: String, alias: String, rol: String, password: String?): Result<UserDto> =
        apiCall {
            api.createUser(
                CreateUserRequest(
                    nombre = nombre.trim(),
                    aliasUnico = alias.trim().lowercase(),
                    rol = rol,
                    password = password?.ifEmpty { null },
                )
            )
        }

    /** Activa o desactiva un usuario (via patch). */
    suspend fun setActive(id: String, activo: Boolean): Result<UserDto> =
        apiCall { api.patchUser(id, PatchUserRequest(activo = activo)) }
}
