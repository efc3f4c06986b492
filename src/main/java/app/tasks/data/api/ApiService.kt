/*
 * Declares the backend's Retrofit endpoints as suspending functions, grouped into authentication,
 * tasks, users, QR codes, cards, attendance and reports, plus a health check. Each function
 * returns a decoded DTO or raw JSON and throws on HTTP or I/O failure, so callers wrap it in
 * apiCall to get a Result. The admin login and the QR, NFC and refresh calls all return the same
 * SessionDto. Retrofit drops a nullable @Query parameter from the URL when its value is null, so
 * the task and user filters are optional, while page and size are always sent.
 */
package app.tasks.data.api

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Contrato del backend: rutas y cuerpos de las llamadas Retrofit.
 */
interface ApiService {

    // --- auth ---
    @POST("auth/login-admin")
    suspend fun loginAdmin(@Body body: AdminLoginRequest): SessionDto

    @POST("auth/qr")
    suspend fun loginQr(@Body body: QrLoginRequest): SessionDto

    @POST("auth/nfc")
    suspend fun loginNfc(@Body body: NfcLoginRequest): SessionDto

    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): SessionDto

    // --- tareas ---
    @GET("tasks")
    suspend fun tasks(
        @Query("estado") estado: String?,
        @Query("fecha") fecha: String?,
        @Query("asignadaA") asignadaA: String?,
        @Query("creadoPor") creadoPor: String?,
        @Query("q") q: String?,
        @Query("since") since: String?,
        @Query("page") page: Int,
        @Query("size") size: Int,
    ): PageDto<TaskDto>

    @GET("tasks/{id}")
    suspend fun task(@Path("id") id: String): TaskDto

    @POST("tasks")
    suspend fun createTask(@Body body: CreateTaskRequest): TaskDto

    /**
     * A partial update goes through patchTask, while a state change has its own estado route and
     * request body.
     */
    @PATCH("tasks/{id}")
    suspend fun patchTask(@Path("id") id: String, @Body body: PatchTaskRequest): TaskDto

    @PATCH("tasks/{id}/estado")
    suspend fun changeState(@Path("id") id: String, @Body body: EstadoRequest): TaskDto

    @POST("tasks/{id}/delegar")
    suspend fun delegate(@Path("id") id: String, @Body body: DelegarRequest): TaskDto

    /**
     * The timeline comes back as an untyped JsonArray, so the caller decodes its entries.
     */
    @GET("tasks/{id}/timeline")
    suspend fun timeline(@Path("id") id: String): JsonArray

    // --- usuarios ---
    @GET("users")
    suspend fun users(
        @Query("q") q: String?,
        @Query("activo") activo: Boolean?,
        @Query("page") page: Int,
        @Query("size") size: Int,
    ): PageDto<UserDto>

    /**
     * Unlike users, coworkers takes no query parameters and returns a plain list with no paging.
     */
    @GET("coworkers")
    suspend fun coworkers(): List<UserDto>

    @POST("users")
    suspend fun createUser(@Body body: CreateUserRequest): UserDto

    @PATCH("users/{id}")
    suspend fun patchUser(@Path("id") id: String, @Body body: PatchUserRequest): UserDto

    // --- QR ---
    @POST("qr/issue")
    suspend fun issueQr(@Body body: QrIssueRequest): QrIssueResponse

    /**
     * Revocations answer with an OkDto rather than with the revoked object.
     */
    @DELETE("qr/{id}")
    suspend fun revokeQr(@Path("id") id: String): OkDto

    // --- tarjetas ---
    @POST("cards/register-init")
    suspend fun registerInit(@Body body: RegisterInitRequest): RegisterInitResponse

    @POST("cards/{id}/confirm")
    suspend fun confirmCard(@Path("id") id: String, @Body body: ConfirmRequest): OkDto

    @GET("cards")
    suspend fun cards(@Query("usuarioId") usuarioId: String): List<CardDto>

    @DELETE("cards/{id}")
    suspend fun revokeCard(@Path("id") id: String): OkDto

    // --- asistencia y reportes ---
    @POST("attendance/check-out")
    suspend fun checkOut(@Body body: JsonObject): AttendanceDto

    /**
     * The userId goes into the path, and fecha is a required query parameter, unlike the nullable
     * task filters.
     */
    @GET("reports/day/{userId}")
    suspend fun dayReport(
        @Path("userId") userId: String,
        @Query("fecha") fecha: String,
    ): DayReportDto

    /**
     * The health check returns raw JSON with no DTO, so its fields are read by the caller.
     */
    @GET("health")
    suspend fun health(): JsonObject
}
