package app.tasks

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import app.tasks.data.local.SettingsStore
import app.tasks.data.outbox.SyncManager
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.FakeAndroidKeyStore
import stubs.StubServer

/** The app as its user starts it (TareasApp → MainActivity → AppNav), talking to a fresh stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
abstract class AppTest {
    init { FakeAndroidKeyStore.install() }

    val server = StubServer().start()
    val backend = Backend(server)

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** What the user does in Settings before the first login; the settings test does it on screen. */
    @Before fun pointAppAtServer() { koin<SettingsStore>().baseUrl = server.url }

    @After fun tearDown() { server.stop(); stopKoin() }

    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /** Makes the server unreachable for the app (as when the network drops), or reachable again. */
    fun network(up: Boolean) { koin<SettingsStore>().baseUrl = if (up) server.url else "http://127.0.0.1:9" }

    /** Lets the app run (main looper, animations, network, database) until [done] holds. */
    fun waitFor(timeout: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            rule.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; server saw ${server.log}" }
            rule.mainClock.advanceTimeBy(100) // lets snackbars time out, as they would on screen
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // and delays on the main thread
            Thread.sleep(20)
        }
    }

    fun waitText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
        waitFor(timeout) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Runs a background worker as WorkManager would, once the app's own sync in flight is done. */
    inline fun <reified W : ListenableWorker> runWorker(): ListenableWorker.Result {
        waitFor { !koin<SyncManager>().syncing.value }
        return TestListenableWorkerBuilder<W>(rule.activity).build().startWork().get()
    }

    fun click(text: String) { rule.onNodeWithText(text).performClick() }

    /** Clicks the last clickable node showing [label] (a button behind which the same text shows). */
    fun press(label: String) = rule.onAllNodes(hasText(label) and hasClickAction()).onLast().performClick()

    fun type(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)

    fun loginAsAdmin() {
        click("Entrar como administrador")
        type("Alias", "admin"); type("Contraseña", "admin123")
        click("Entrar")
        waitText("Administrador (ADMIN)")
        waitFor { !koin<SyncManager>().syncing.value } // the board's first sync
    }
}

/** Seeds the stub server over HTTP, as other people's devices would. */
class Backend(private val server: StubServer) {
    val admin: String by lazy { call("POST", "auth/login-admin", """{"alias_unico":"admin","password":"admin123"}""").str("accessToken") }

    fun call(method: String, path: String, body: String? = null, token: String? = null): JsonObject {
        val request = Request.Builder().url("${server.url}/api/v1/$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        val json = OkHttpClient().newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()) }
        return json as? JsonObject ?: JsonObject(mapOf("items" to json))
    }

    fun worker(nombre: String, alias: String): String =
        call("POST", "users", """{"nombre":"$nombre","alias_unico":"$alias","rol":"TRABAJADOR"}""", admin).str("id")

    fun qr(userId: String): String = call("POST", "qr/issue", """{"usuarioId":"$userId","validezMinutos":15}""", admin).str("qrPayload")

    /** A worker's session, opened with a QR the admin issued. */
    fun login(userId: String): String = call("POST", "auth/qr", """{"code":"${qr(userId)}"}""").str("accessToken")

    /** A confirmed card for [userId]; returns its token. */
    fun card(userId: String, uid: String): String {
        val init = call("POST", "cards/register-init", """{"usuarioId":"$userId"}""", admin)
        call("POST", "cards/${init.str("cardId")}/confirm", """{"cardUid":"$uid"}""", admin)
        return init.str("tokenPlano")
    }

    fun task(token: String, titulo: String, asignadaA: String? = null): String =
        call("POST", "tasks", """{"titulo":"$titulo"${asignadaA?.let { ",\"asignadaA\":\"$it\"" } ?: ""}}""", token).str("id")

    fun state(token: String, id: String, estado: String) = call("PATCH", "tasks/$id/estado", """{"estado":"$estado"}""", token)
    fun delegate(token: String, id: String, to: String) = call("POST", "tasks/$id/delegar", """{"aUsuarioId":"$to"}""", token)
    fun get(id: String): JsonObject = call("GET", "tasks/$id", token = admin)

    fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content
    fun JsonElement.field(key: String) = jsonObject[key]?.jsonPrimitive?.content
}
