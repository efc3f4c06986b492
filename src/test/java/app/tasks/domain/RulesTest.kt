/*
 * Tests the pure rules with plain JUnit. It covers the actions the task state machine offers each
 * actor and base-URL normalization. It also covers choosing a card token from NDEF text records,
 * outbox op storage with task-id remapping, server error parsing, and board filtering.
 */
package app.tasks.domain

import app.tasks.data.local.room.TaskEntity
import app.tasks.data.outbox.OutboxCodec
import app.tasks.data.outbox.OutboxOp
import app.tasks.nfc.NdefTokenExtractor
import app.tasks.nfc.RawNdefRecord
import app.tasks.ui.board.BoardFilter
import app.tasks.ui.board.BoardLogic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules under the jobs, without Android. */
class RulesTest {
    /**
     * The admin's id "a" is also the creator in some snapshots, so admin rights and creator rights
     * are checked on the same tasks.
     */
    private val admin = TaskActor("a", isAdmin = true)
    private val ana = TaskActor("ana", isAdmin = false)
    private val beto = TaskActor("beto", isAdmin = false)

    @Test fun stateMachineOffersEachActorOnlyWhatTheyMayDo() {
        val assigned = TaskSnapshot(TaskState.ASIGNADA, creadoPor = "a", asignadaA = "ana")
        // assertEquals on lists also fixes the order in which the actions are offered.
        assertEquals(listOf(TaskAction.START, TaskAction.DELEGATE, TaskAction.CANCEL), TaskStateMachine.availableActions(assigned, ana))
        // beto neither created nor holds this task, so nothing is offered to him.
        assertEquals(emptyList<TaskAction>(), TaskStateMachine.availableActions(assigned, beto))
        val created = TaskSnapshot(TaskState.CREADA, creadoPor = "beto", asignadaA = null)
        // Without an assignee, a creator may not mark it assigned, only delegate or cancel.
        assertEquals(listOf(TaskAction.DELEGATE, TaskAction.CANCEL), TaskStateMachine.availableActions(created, beto))
        val done = TaskSnapshot(TaskState.COMPLETADA, creadoPor = "a", asignadaA = "ana")
        // Once COMPLETADA, the assignee has no actions left and only the admin may reopen.
        assertEquals(emptyList<TaskAction>(), TaskStateMachine.availableActions(done, ana))
        assertEquals(listOf(TaskAction.REOPEN), TaskStateMachine.availableActions(done, admin))
    }

    @Test fun baseUrlKeepsSchemeHostAndPortOnly() {
        // Path, trailing slash and surrounding spaces are cut off, and the upper-case scheme in
        // the next case comes back in lower case.
        assertEquals("http://10.0.2.2:8080", BaseUrl.normalize(" http://10.0.2.2:8080/api/v1/ "))
        assertEquals("https://tareas.example", BaseUrl.normalize("HTTPS://tareas.example"))
        // assertNull(message, value) is used with the input as the failure message. The test
        // expects null for a non-http scheme, blank input, a missing host and a missing scheme.
        listOf("ftp://x", "", "   ", "http://", "tareas.example").forEach { assertNull(it, BaseUrl.normalize(it)) }
    }

    @Test fun cardTokenIsTakenFromTextRecordsPreferringTq1() {
        // Builds an NFC Forum text record: TNF 1 (well-known), type "T", a status byte giving the
        // language-code length 2, then "es", then the text.
        fun text(s: String) = RawNdefRecord(1, byteArrayOf('T'.code.toByte()), byteArrayOf(2, 'e'.code.toByte(), 's'.code.toByte()) + s.toByteArray())
        val plain = "A".repeat(32)
        val tq1 = "TQ1." + "b".repeat(40)
        // The TQ1 token wins over a plain 32-character one even when it comes second, and trailing
        // NUL characters are stripped.
        assertEquals(tq1, NdefTokenExtractor.extract(listOf(text(plain), text("$tq1\u0000\u0000"))))
        // A text that does not qualify is skipped and the next record is used.
        assertEquals(plain, NdefTokenExtractor.extract(listOf(text("too short"), text(plain))))
        // Text with spaces is rejected, and a TNF 4 record is not read as text even when its
        // payload would qualify, so the result is null.
        assertNull(NdefTokenExtractor.extract(listOf(text("x y z"), RawNdefRecord(4, byteArrayOf(), plain.toByteArray()))))
    }

    @Test fun outboxOpsSurviveStorageAndFollowTheirTaskToItsServerId() {
        val ops = listOf(
            OutboxOp.CreateTask("local-1", "t"), OutboxOp.PatchTask("local-1", titulo = "u"),
            OutboxOp.ChangeState("local-1", "EN_CURSO"), OutboxOp.Delegate("t9", "u2", secuenciaEsperada = 3),
            OutboxOp.CheckOut("u1", 5L, 60),
        )
        // Round trip: each op, encoded and tagged with its tipo, decodes to an equal value.
        ops.forEach { assertEquals(it, OutboxCodec.decode(OutboxCodec.tipo(it), OutboxCodec.encode(it))) }
        // An unknown tag or malformed JSON yields null rather than an exception.
        assertNull(OutboxCodec.decode("UNKNOWN", "{}"))
        assertNull(OutboxCodec.decode(OutboxCodec.CHANGE_STATE, "{broken"))
        // Ops on the local id of a created task are rewritten to the server id, and ops on other
        // ids come back unchanged.
        assertEquals(OutboxOp.ChangeState("t1", "EN_CURSO"), OutboxCodec.remapTaskId(ops[2], "local-1", "t1"))
        assertEquals(ops[3], OutboxCodec.remapTaskId(ops[3], "local-1", "t1"))
    }

    @Test fun serverErrorsBecomeTypedErrorsWithTheirMessages() {
        val e = ApiErrorParser.parse(409, """{"error":{"code":"STALE_SEQUENCE","message":"x","httpStatus":409}}""")
        assertEquals(AppError.Api(409, "STALE_SEQUENCE", "x"), e)
        // STALE_SEQUENCE maps to a fixed Spanish message rather than the server's own text.
        assertEquals("Alguien más ya delegó; cadena actualizada.", e.userMessage())
        // A body that is not JSON falls back to code HTTP_<status> and a generic message.
        assertEquals(AppError.Api(502, "HTTP_502", "Error del servidor (502)"), ApiErrorParser.parse(502, "<html>"))
        // With a null body, status 401 still maps to the session message.
        assertEquals("Sesión no válida. Vuelve a entrar.", ApiErrorParser.parse(401, null).userMessage())
    }

    @Test fun boardFilterCombinesMineStateAndSearch() {
        // Only id, title, description, estado, creator and assignee vary between the built tasks.
        fun task(id: String, estado: String, creador: String, asignada: String?) =
            TaskEntity(id, "Tarea $id", "desc $id", null, estado, creador, asignada, null, 2, "2026-12-16", null, null, null, null, false)
        val tasks = listOf(task("1", "CREADA", "ana", null), task("2", "EN_CURSO", "a", "ana"), task("3", "EN_CURSO", "a", "beto"))
        // onlyMine keeps task 1, which ana created, and task 2, which she holds, but not task 3.
        assertEquals(listOf("1", "2"), BoardLogic.filter(tasks, BoardFilter(onlyMine = true), "ana").map { it.id })
        assertEquals(listOf("2"), BoardLogic.filter(tasks, BoardFilter(onlyMine = true, estado = TaskState.EN_CURSO), "ana").map { it.id })
        // The query is trimmed and matched case-insensitively, here against the description "desc
        // 3".
        assertEquals(listOf("3"), BoardLogic.filter(tasks, BoardFilter(query = "  DESC 3 "), null).map { it.id })
        // With no current user id, onlyMine matches nothing.
        assertEquals(emptyList<String>(), BoardLogic.filter(tasks, BoardFilter(onlyMine = true), null).map { it.id })
    }
}
