/*
 * STAND-IN for the app's backend REST server (/api/v1/), which can't be had here.
 * A small working replacement, written from the app's callers (ApiService and its DTOs, the error
 * codes in AppErrors.kt, TimelineMapper, TaskStateMachine): in memory, on loopback, real logic.
 * Run alone: stubs/run-server.sh [port]   (admin alias "admin", password "admin123")
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class StubServer(port: Int = 0, private val accessTtl: Duration = Duration.ofMinutes(15)) {

    class ApiError(val status: Int, val code: String, override val message: String) : Exception(message)

    class User(val id: String, var nombre: String, val alias: String, var rol: String, var activo: Boolean, var password: String?)
    class Workday(val userId: String, val entrada: Instant, var salida: Instant?, val metodo: String)
    class Task(
        val id: String, var titulo: String, var descripcion: String?, val contexto: JsonElement?, var estado: String,
        val creadoPor: String, var asignadaA: String?, var prioridad: Int, val fechaTarea: String, val createdAt: Instant,
    ) {
        var completadaPor: String? = null
        var completedAt: Instant? = null
        var updatedAt: Instant = createdAt
        var ultimoDelegadoA: String? = null
        var secuencia = 0
        val events = mutableListOf<JsonObject>()
    }
    class Qr(val id: String, val userId: String, val code: String, val expiresAt: Instant) { var used = false; var revoked = false }
    class Card(val id: String, val usuarioId: String, val etiqueta: String?, val token: String, val initExpires: Instant, val createdAt: Instant) {
        var cardUid: String? = null; var confirmada = false; var revocadaEn: Instant? = null; var ultimoUso: Instant? = null
    }
    private class Refresh(val userId: String) { var used = false; var revoked = false }

    private val users = mutableListOf<User>()
    private val tasks = mutableListOf<Task>()
    private val workdays = mutableListOf<Workday>()
    private val qrs = mutableListOf<Qr>()
    private val cards = mutableListOf<Card>()
    private val access = mutableMapOf<String, Pair<String, Instant>>()
    private val refreshes = mutableMapOf<String, Refresh>()
    private var seq = 0
    private val random = SecureRandom()
    private val zone = ZoneId.systemDefault()

    /** Requests seen, as "METHOD path", for whoever wants to know what reached the server. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/api/v1/") { ex -> synchronized(this@StubServer) { handle(ex) } }
    }
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        users += User(nextId("u"), "Administrador", "admin", "ADMIN", true, "admin123")
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    /** Every access token issued so far stops working, as if its lifetime ran out. */
    @Synchronized fun expireAccessTokens() = access.replaceAll { _, v -> v.first to Instant.EPOCH }

    /** Every refresh token is revoked, as after a sign-out everywhere. */
    @Synchronized fun revokeRefreshTokens() = refreshes.values.forEach { it.revoked = true }

    private fun nextId(prefix: String) = "$prefix${++seq}"
    private fun secret(len: Int): String {
        val abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..len).map { abc[random.nextInt(abc.length)] }.joinToString("")
    }

    // ── HTTP plumbing ──────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.removePrefix("/api/v1/").trimEnd('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        log += "${ex.requestMethod} ${path.joinToString("/")}"
        val (status, body) = try {
            val text = ex.requestBody.readBytes().decodeToString()
            val json = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            200 to route(ex.requestMethod, path, query, json, ex.requestHeaders.getFirst("Authorization"))
        } catch (e: ApiError) {
            e.status to buildJsonObject {
                put("error", buildJsonObject { put("code", e.code); put("message", e.message); put("httpStatus", e.status) })
            }
        }
        val bytes = body.toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, p: List<String>, q: Map<String, String>, b: JsonObject, auth: String?): JsonElement {
        val r = "$method ${p[0]}"
        when {
            r == "GET health" -> return buildJsonObject { put("status", "ok") }
            r == "POST auth" && p.getOrNull(1) == "login-admin" -> return loginAdmin(b)
            r == "POST auth" && p.getOrNull(1) == "qr" -> return loginQr(b)
            r == "POST auth" && p.getOrNull(1) == "nfc" -> return loginNfc(b)
            r == "POST auth" && p.getOrNull(1) == "refresh" -> return refresh(b)
        }
        val me = authenticate(auth)
        val id = p.getOrNull(1)
        return when {
            r == "GET tasks" && id == null -> listTasks(q)
            r == "GET tasks" && p.size == 2 -> task(id!!).json()
            r == "GET tasks" && p.getOrNull(2) == "timeline" -> JsonArray(task(id!!).events)
            r == "POST tasks" && id == null -> createTask(me, b).json()
            r == "PATCH tasks" && p.size == 2 -> patchTask(me, task(id!!), b).json()
            r == "PATCH tasks" && p.getOrNull(2) == "estado" -> changeState(me, task(id!!), b).json()
            r == "POST tasks" && p.getOrNull(2) == "delegar" -> delegate(me, task(id!!), b).json()
            r == "GET coworkers" -> JsonArray(users.filter { it.activo }.map { it.json() })
            r == "GET users" -> admin(me).let { listUsers(q) }
            r == "POST users" -> admin(me).let { createUser(b).json() }
            r == "PATCH users" && id != null -> admin(me).let { patchUser(user(id), b).json() }
            r == "POST qr" && id == "issue" -> admin(me).let { issueQr(b) }
            r == "DELETE qr" && id != null -> admin(me).let { qrs.find { it.id == id }?.revoked = true; ok() }
            r == "POST cards" && id == "register-init" -> admin(me).let { registerInit(b) }
            r == "POST cards" && p.getOrNull(2) == "confirm" -> admin(me).let { confirmCard(id!!, b) }
            r == "GET cards" -> admin(me).let { JsonArray(cards.filter { it.usuarioId == q["usuarioId"] }.map { it.json() }) }
            r == "DELETE cards" && id != null -> admin(me).let { card(id).revocadaEn = Instant.now(); ok() }
            r == "POST attendance" && id == "check-out" -> checkOut(me)
            r == "GET reports" && id == "day" -> dayReport(me, user(p[2]), q["fecha"] ?: today())
            else -> throw ApiError(404, "NOT_FOUND", "Ruta desconocida")
        }
    }

    private fun ok() = buildJsonObject { put("ok", true) }
    private fun today() = LocalDate.now(zone).toString()
    private fun localDate(i: Instant) = i.atZone(zone).toLocalDate().toString()
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull

    // ── Sessions ───────────────────────────────────────────────────────────

    private fun authenticate(header: String?): User {
        val (userId, expires) = access[header?.removePrefix("Bearer ")]
            ?: throw ApiError(401, "UNAUTHORIZED", "Falta un token válido")
        if (Instant.now().isAfter(expires)) throw ApiError(401, "TOKEN_EXPIRED", "Token caducado")
        return user(userId).also { if (!it.activo) throw ApiError(403, "USER_INACTIVE", "Usuario deshabilitado") }
    }

    private fun admin(me: User) { if (me.rol != "ADMIN") throw ApiError(403, "FORBIDDEN", "Solo administradores") }

    private fun session(u: User, metodo: String?): JsonObject {
        if (!u.activo) throw ApiError(403, "USER_INACTIVE", "Usuario deshabilitado")
        // A login opens the user's workday unless one is already open.
        if (metodo != null && workdays.none { it.userId == u.id && it.salida == null }) {
            workdays += Workday(u.id, Instant.now(), null, metodo)
        }
        val a = secret(40); val r = secret(48)
        access[a] = u.id to Instant.now().plus(accessTtl)
        refreshes[r] = Refresh(u.id)
        return buildJsonObject { put("accessToken", a); put("refreshToken", r); put("usuario", u.json()) }
    }

    private fun loginAdmin(b: JsonObject): JsonObject {
        val u = users.find { it.alias == b.str("alias_unico")?.trim()?.lowercase() }
        if (u?.password == null || u.password != b.str("password")) throw ApiError(401, "BAD_CREDENTIALS", "Credenciales incorrectas")
        if (!u.activo) throw ApiError(403, "USER_INACTIVE", "Usuario deshabilitado")
        if (u.rol != "ADMIN") throw ApiError(403, "NOT_ADMIN", "Solo administradores")
        return session(u, "ADMIN")
    }

    private fun loginQr(b: JsonObject): JsonObject {
        val qr = qrs.find { it.code == b.str("code") } ?: throw ApiError(404, "QR_UNKNOWN", "QR desconocido")
        when {
            qr.revoked -> throw ApiError(410, "QR_REVOKED", "QR revocado")
            qr.used -> throw ApiError(409, "QR_USED", "QR ya usado")
            Instant.now().isAfter(qr.expiresAt) -> throw ApiError(410, "QR_EXPIRED", "QR expirado")
        }
        return session(user(qr.userId), "QR").also { qr.used = true }
    }

    private fun loginNfc(b: JsonObject): JsonObject {
        val card = cards.find { it.token == b.str("token") && it.confirmada } ?: throw ApiError(401, "CARD_UNKNOWN", "Tarjeta desconocida")
        if (card.revocadaEn != null) throw ApiError(403, "CARD_REVOKED", "Tarjeta revocada")
        val uid = b.str("cardUid")
        if (uid != null && card.cardUid != null && uid != card.cardUid) throw ApiError(403, "UID_MISMATCH", "UID distinto")
        card.ultimoUso = Instant.now()
        return session(user(card.usuarioId), "NFC")
    }

    private fun refresh(b: JsonObject): JsonObject {
        val r = refreshes[b.str("refreshToken")]
        if (r == null || r.revoked) throw ApiError(401, "REFRESH_INVALID", "Refresh inválido")
        if (r.used) {
            // A reused refresh token revokes every refresh token of that user.
            refreshes.values.filter { it.userId == r.userId }.forEach { it.revoked = true }
            throw ApiError(401, "REFRESH_REUSED", "Refresh reutilizado")
        }
        r.used = true
        return session(user(r.userId), null)
    }

    // ── Users ──────────────────────────────────────────────────────────────

    private fun user(id: String) = users.find { it.id == id } ?: throw ApiError(404, "USER_NOT_FOUND", "Usuario desconocido")

    private fun User.json() = buildJsonObject {
        put("id", id); put("nombre", nombre); put("alias_unico", alias); put("rol", rol); put("activo", activo)
    }

    private fun listUsers(q: Map<String, String>): JsonObject {
        val text = q["q"]?.lowercase()
        val found = users.filter { u ->
            (text == null || text in u.nombre.lowercase() || text in u.alias) &&
                (q["activo"] == null || u.activo == q["activo"].toBoolean())
        }
        return page(found.map { it.json() }, q)
    }

    private fun createUser(b: JsonObject): User {
        val nombre = b.str("nombre")?.trim().orEmpty()
        val alias = b.str("alias_unico")?.trim()?.lowercase().orEmpty()
        if (nombre.isEmpty() || alias.isEmpty()) throw ApiError(400, "VALIDATION", "Nombre y alias son obligatorios")
        if (users.any { it.alias == alias }) throw ApiError(409, "ALIAS_TAKEN", "Alias en uso")
        val rol = b.str("rol") ?: "TRABAJADOR"
        return User(nextId("u"), nombre, alias, rol, true, b.str("password")).also { users += it }
    }

    private fun patchUser(u: User, b: JsonObject): User {
        val activo = b.bool("activo") ?: u.activo
        val rol = b.str("rol") ?: u.rol
        val stillAdmin = activo && rol == "ADMIN"
        if (u.rol == "ADMIN" && u.activo && !stillAdmin && users.count { it.rol == "ADMIN" && it.activo } == 1) {
            throw ApiError(409, "LAST_ADMIN", "Debe quedar un administrador")
        }
        u.activo = activo; u.rol = rol
        b.str("nombre")?.let { u.nombre = it }
        b.str("nuevoPassword")?.let { u.password = it }
        return u
    }

    private fun page(items: List<JsonElement>, q: Map<String, String>): JsonObject {
        val page = q["page"]?.toIntOrNull() ?: 0
        val size = q["size"]?.toIntOrNull()?.coerceIn(1, 500) ?: 50
        return buildJsonObject {
            put("items", JsonArray(items.drop(page * size).take(size)))
            put("page", page); put("size", size); put("total", items.size)
        }
    }

    // ── Tasks ──────────────────────────────────────────────────────────────

    private fun task(id: String) = tasks.find { it.id == id } ?: throw ApiError(404, "TASK_NOT_FOUND", "Tarea desconocida")

    private fun Task.json() = buildJsonObject {
        put("id", id); put("titulo", titulo); put("descripcion", descripcion); put("contexto", contexto ?: JsonNull)
        put("estado", estado); put("creadoPor", creadoPor); put("asignadaA", asignadaA); put("completadaPor", completadaPor)
        put("prioridad", prioridad); put("fechaTarea", fechaTarea); put("completedAt", completedAt?.toString())
        put("createdAt", createdAt.toString()); put("updatedAt", updatedAt.toString())
        put("ultimoDelegadoA", ultimoDelegadoA); put("secuencia", secuencia)
    }

    private fun ref(u: User) = buildJsonObject { put("id", u.id); put("nombre", u.nombre) }

    private fun Task.event(evento: String, fill: MutableMap<String, JsonElement>.() -> Unit) {
        updatedAt = Instant.now()
        events += JsonObject(mutableMapOf<String, JsonElement>("ts" to JsonPrimitive(updatedAt.toString()), "evento" to JsonPrimitive(evento)).apply(fill))
    }

    private fun listTasks(q: Map<String, String>): JsonObject {
        val since = q["since"]?.let { runCatching { Instant.parse(it) }.getOrNull() }
        val text = q["q"]?.lowercase()
        val found = tasks.filter { t ->
            (q["estado"] == null || t.estado == q["estado"]) && (q["fecha"] == null || t.fechaTarea == q["fecha"]) &&
                (q["asignadaA"] == null || t.asignadaA == q["asignadaA"]) && (q["creadoPor"] == null || t.creadoPor == q["creadoPor"]) &&
                (text == null || text in t.titulo.lowercase() || text in t.descripcion.orEmpty().lowercase()) &&
                (since == null || !t.updatedAt.isBefore(since))
        }.sortedBy { it.updatedAt }
        return page(found.map { it.json() }, q)
    }

    private fun createTask(me: User, b: JsonObject): Task {
        val titulo = b.str("titulo")?.trim().orEmpty()
        if (titulo.isEmpty()) throw ApiError(400, "VALIDATION", "El título es obligatorio")
        val asignada = b.str("asignadaA")?.also { user(it) }
        val t = Task(
            nextId("t"), titulo, b.str("descripcion"), b["contexto"]?.takeIf { it != JsonNull },
            if (asignada != null) "ASIGNADA" else "CREADA", me.id, asignada, b.int("prioridad") ?: 2,
            b.str("fechaTarea") ?: today(), Instant.now(),
        )
        t.event("CREACION") { put("actor", ref(me)); put("detalle", buildJsonObject { put("titulo", titulo) }) }
        tasks += t
        return t
    }

    private fun patchTask(me: User, t: Task, b: JsonObject): Task {
        if (t.estado == "COMPLETADA" || t.estado == "CANCELADA") throw ApiError(409, "TASK_CLOSED", "Tarea cerrada")
        if (me.rol != "ADMIN" && me.id != t.creadoPor && me.id != t.asignadaA) throw ApiError(403, "FORBIDDEN", "Sin permiso")
        b.str("titulo")?.let { t.titulo = it }
        b.str("descripcion")?.let { t.descripcion = it }
        b.int("prioridad")?.let { t.prioridad = it }
        b.str("asignadaA")?.let { t.asignadaA = user(it).id; if (t.estado == "CREADA") t.estado = "ASIGNADA" }
        t.updatedAt = Instant.now()
        return t
    }

    private val active = setOf("CREADA", "ASIGNADA", "EN_CURSO")

    private fun changeState(me: User, t: Task, b: JsonObject): Task {
        val to = b.str("estado") ?: throw ApiError(400, "VALIDATION", "Falta el estado")
        val from = t.estado
        val closed = from !in active
        if (closed && to != "ASIGNADA") throw ApiError(409, "TASK_CLOSED", "Tarea cerrada")
        val valid = (from == "CREADA" && to == "ASIGNADA") || (from == "ASIGNADA" && to == "EN_CURSO") ||
            (from == "EN_CURSO" && to == "COMPLETADA") || (!closed && to == "CANCELADA") || (closed && to == "ASIGNADA")
        if (!valid) throw ApiError(409, "INVALID_STATE_TRANSITION", "Transición no permitida")
        val isAdmin = me.rol == "ADMIN"
        val allowed = if (closed) isAdmin else isAdmin || me.id == t.asignadaA ||
            (me.id == t.creadoPor && (to == "CANCELADA" || (from == "CREADA" && to == "ASIGNADA")))
        if (!allowed) throw ApiError(403, "FORBIDDEN", "Sin permiso")
        if (to == "ASIGNADA" && t.asignadaA == null) throw ApiError(409, "NO_ASSIGNEE", "Sin asignatario")
        t.estado = to
        t.completadaPor = if (to == "COMPLETADA") me.id else null
        t.completedAt = if (to == "COMPLETADA") Instant.now() else null
        t.event("ESTADO") {
            put("de", JsonPrimitive(from)); put("a", JsonPrimitive(to)); put("actor", ref(me))
            b.str("motivo")?.let { put("motivo", JsonPrimitive(it)) }
        }
        if (to == "COMPLETADA") t.event("COMPLETADA") { put("por", ref(me)) }
        return t
    }

    private fun delegate(me: User, t: Task, b: JsonObject): Task {
        if (t.estado !in active) throw ApiError(409, "TASK_CLOSED", "Tarea cerrada")
        if (me.rol != "ADMIN" && me.id != t.asignadaA && me.id != t.creadoPor) throw ApiError(403, "FORBIDDEN", "Sin permiso")
        val to = user(b.str("aUsuarioId") ?: throw ApiError(400, "VALIDATION", "Falta el destino"))
        if (!to.activo) throw ApiError(400, "VALIDATION", "Usuario inactivo")
        if (to.id == t.asignadaA) throw ApiError(409, "DELEGATE_TO_SELF", "Ya la tiene")
        val expected = b.int("secuenciaEsperada")
        if (expected != null && expected != t.secuencia) throw ApiError(409, "STALE_SEQUENCE", "Secuencia desactualizada")
        val from = t.asignadaA?.let { user(it) } ?: me
        t.secuencia++
        t.asignadaA = to.id; t.ultimoDelegadoA = to.id; t.estado = "ASIGNADA"
        t.event("DELEGACION") {
            put("seq", JsonPrimitive(t.secuencia)); put("de", ref(from)); put("a", ref(to)); put("por", ref(me))
            b.str("nota")?.let { put("nota", JsonPrimitive(it)) }
        }
        return t
    }

    // ── QR, cards, attendance, reports ─────────────────────────────────────

    private fun issueQr(b: JsonObject): JsonObject {
        val u = user(b.str("usuarioId") ?: "")
        val minutes = (b.int("validezMinutos") ?: 15).coerceIn(1, 240)
        val qr = Qr(nextId("q"), u.id, "QR1." + secret(40), Instant.now().plus(Duration.ofMinutes(minutes.toLong())))
        qrs += qr
        return buildJsonObject { put("id", qr.id); put("qrPayload", qr.code); put("expiraEn", qr.expiresAt.toString()) }
    }

    private fun card(id: String) = cards.find { it.id == id } ?: throw ApiError(404, "CARD_UNKNOWN", "Tarjeta desconocida")

    private fun Card.json() = buildJsonObject {
        put("id", id); put("usuarioId", usuarioId); put("etiqueta", etiqueta); put("cardUid", cardUid)
        put("confirmada", confirmada); put("revocada", revocadaEn != null); put("revocadaEn", revocadaEn?.toString())
        put("ultimoUso", ultimoUso?.toString()); put("createdAt", createdAt.toString())
    }

    private fun registerInit(b: JsonObject): JsonObject {
        val u = user(b.str("usuarioId") ?: "")
        val c = Card(nextId("c"), u.id, b.str("etiqueta"), "TQ1." + secret(40), Instant.now().plus(Duration.ofMinutes(10)), Instant.now())
        cards += c
        return buildJsonObject { put("cardId", c.id); put("tokenPlano", c.token); put("expiresInit", c.initExpires.toString()) }
    }

    private fun confirmCard(id: String, b: JsonObject): JsonObject {
        val c = card(id)
        if (!c.confirmada && Instant.now().isAfter(c.initExpires)) throw ApiError(410, "CARD_INIT_EXPIRED", "Registro expirado")
        val uid = b.str("cardUid")
        if (uid != null && cards.any { it !== c && it.cardUid == uid && it.revocadaEn == null }) throw ApiError(409, "UID_TAKEN", "UID en uso")
        c.cardUid = uid; c.confirmada = true
        return ok()
    }

    private fun checkOut(me: User): JsonObject {
        val w = workdays.lastOrNull { it.userId == me.id && it.salida == null } ?: throw ApiError(409, "NO_OPEN_SESSION", "Sin jornada abierta")
        w.salida = Instant.now()
        return buildJsonObject { put("entrada", w.entrada.toString()); put("salida", w.salida.toString()) }
    }

    private fun dayReport(me: User, u: User, fecha: String): JsonObject {
        if (me.rol != "ADMIN" && me.id != u.id) throw ApiError(403, "FORBIDDEN", "Sin permiso")
        val day = workdays.filter { it.userId == u.id && localDate(it.entrada) == fecha }
        val creadas = tasks.filter { it.creadoPor == u.id && it.fechaTarea == fecha }
        val recibidas = tasks.mapNotNull { t ->
            val d = t.events.lastOrNull { e ->
                e.str("evento") == "DELEGACION" && (e["a"] as? JsonObject)?.str("id") == u.id && localDate(Instant.parse(e.str("ts"))) == fecha
            }
            when {
                d != null -> buildJsonObject {
                    put("id", t.id); put("titulo", t.titulo)
                    put("viaDelegacionDe", buildJsonObject {
                        put("id", (d["de"] as JsonObject).str("id")); put("nombre", (d["de"] as JsonObject).str("nombre")); put("secuencia", d.int("seq"))
                    })
                }
                t.creadoPor != u.id && t.asignadaA == u.id && t.fechaTarea == fecha -> buildJsonObject { put("id", t.id); put("titulo", t.titulo) }
                else -> null
            }
        }
        val completadas = tasks.filter { it.completadaPor == u.id && it.completedAt?.let(::localDate) == fecha }
        return buildJsonObject {
            put("fecha", fecha); put("usuario", ref(u))
            day.firstOrNull()?.let { w ->
                val end = w.salida ?: Instant.now()
                put("jornada", buildJsonObject {
                    put("entrada", w.entrada.toString()); put("salida", w.salida?.toString())
                    put("minutosTrabajados", Duration.between(w.entrada, end).toMinutes()); put("metodo", w.metodo)
                })
            }
            put("tareasCreadas", JsonArray(creadas.map { buildJsonObject { put("id", it.id); put("titulo", it.titulo) } }))
            put("tareasRecibidas", JsonArray(recibidas))
            put("tareasCompletadas", JsonArray(completadas.map {
                buildJsonObject { put("id", it.id); put("titulo", it.titulo); put("completedAt", it.completedAt.toString()) }
            }))
            put("cuenta", buildJsonObject { put("creadas", creadas.size); put("recibidas", recibidas.size); put("completadas", completadas.size) })
        }
    }
}

/** Runs the stub server by itself: `stubs/run-server.sh [port]`. */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stub server on http://localhost:${server.port}/api/v1/ (admin / admin123). Ctrl+C stops it.")
}
