/*
 * Writes a token as one text record with language "es", making up to MAX_ATTEMPTS attempts. A tag
 * that exposes Ndef is checked for writability and capacity before the write. A tag without Ndef
 * is formatted with the message when NdefFormatable is available. Each attempt turns its
 * exceptions into an NfcWriteFailure, and only TAG_LOST or IO leads to another attempt.
 */
package app.tasks.nfc

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable

import java.io.IOException

/** Writer NDEF Android con reintento ante tarjeta retirada o error de E/S. */
class AndroidNdefWriter : NdefWriter {

    override fun write(tag: Tag, token: String): NfcWriteResult {
        val uid = NfcUtil.uidToHex(tag.id)
        val message = NdefMessage(arrayOf(NdefRecord.createTextRecord("es", token)))

        // This initial value is returned only if repeat runs zero times; with MAX_ATTEMPTS at 2 it
        // is overwritten by every failed attempt.
        var last: NfcWriteResult = NfcWriteResult.Failure(NfcWriteFailure.IO)
        repeat(MAX_ATTEMPTS) { attempt ->
            val r = writeOnce(tag, message, uid)
            if (r is NfcWriteResult.Success) return r
            last = r
            // READ_ONLY, TOO_SMALL and NOT_NDEF_COMPATIBLE cannot change on a retry, so they
            // return at once; a second TAG_LOST or IO falls through to return last.
            val retryable = r is NfcWriteResult.Failure &&
                (r.reason == NfcWriteFailure.TAG_LOST || r.reason == NfcWriteFailure.IO)
            if (!retryable) return r
        }
        return last
    }

    private fun writeOnce(tag: Tag, message: NdefMessage, uid: String?): NfcWriteResult {
        val ndef = Ndef.get(tag)
        var formatable: NdefFormatable? = null
        return try {
            if (ndef != null) {
                ndef.connect()
                when {
                    !ndef.isWritable -> NfcWriteResult.Failure(NfcWriteFailure.READ_ONLY)
                    // Compares the serialized message length with the tag capacity; for example,
                    // 60 bytes needed on a tag offering 46 yields TOO_SMALL with both numbers in
                    // the detail.
                    ndef.maxSize < message.toByteArray().size ->
                        NfcWriteResult.Failure(
                            NfcWriteFailure.TOO_SMALL,
                            "Necesita ${message.toByteArray().size} bytes, " +
                                "la tarjeta ofrece ${ndef.maxSize}",
                        )
                    else -> {
                        ndef.writeNdefMessage(message)
                        NfcWriteResult.Success(uid, describe(tag, ndef.maxSize))
                    }
                }
            } else {
                // Assigned to the outer variable so the finally block can close it.
                formatable = NdefFormatable.get(tag)
                if (formatable == null) {
                    NfcWriteResult.Failure(NfcWriteFailure.NOT_NDEF_COMPATIBLE)
                } else {
                    formatable.connect()
                    formatable.format(message)
                    NfcWriteResult.Success(uid, describe(tag, null))
                }
            }
        } catch (_: TagLostException) {
            NfcWriteResult.Failure(NfcWriteFailure.TAG_LOST)
        } catch (_: IOException) {
            NfcWriteResult.Failure(NfcWriteFailure.IO)
        } catch (e: Exception) {
            // Any other exception is reported as IO but keeps its message as detail; because IO is
            // retryable, it also gets a second attempt.
            NfcWriteResult.Failure(NfcWriteFailure.IO, e.message)
        } finally {
            runCatching { ndef?.close() }
            runCatching { formatable?.close() }
        }
    }

    /**
     * Joins the short class names of the tag's technologies, so NfcA and Ndef with 46 bytes give
     * "NfcA, Ndef · 46 bytes libres".
     */
    private fun describe(tag: Tag, maxSize: Int?): String {
        val techs = tag.techList.joinToString(", ") { it.substringAfterLast('.') }
        return if (maxSize != null) "$techs · $maxSize bytes libres"
        else "$techs · tarjeta virgen formateada"
    }

    private companion object {
        const val MAX_ATTEMPTS = 2
    }
}
