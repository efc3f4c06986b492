/*
 * Reads a tag's NDEF message through Android's Ndef technology. It turns each record into a
 * RawNdefRecord and hands the list to NdefTokenExtractor. Every outcome becomes an NfcReadResult,
 * and a successful result carries the tag UID as hex.
 */
package app.tasks.nfc

import android.nfc.Tag
import android.nfc.tech.Ndef

/** Reader NDEF Android: conecta, lee el mensaje y delega la extracción pura. */
class AndroidNdefReader : NdefReader {

    override fun read(tag: Tag): NfcReadResult {
        val uid = NfcUtil.uidToHex(tag.id)
        val ndef = Ndef.get(tag) ?: return NfcReadResult.Failure(NfcReadFailure.NO_NDEF)
        return try {
            ndef.connect()
            // Falls back to the cached message when the live read gives null.
            val message = ndef.ndefMessage ?: ndef.cachedNdefMessage
            val records = message?.records
            // This early return still runs the finally block, so the connection is closed.
            if (records.isNullOrEmpty()) return NfcReadResult.Failure(NfcReadFailure.EMPTY)

            val raw = records.map { RawNdefRecord(it.tnf, it.type, it.payload) }
            val token = NdefTokenExtractor.extract(raw)
            if (token == null) NfcReadResult.Failure(NfcReadFailure.INVALID_TOKEN)
            else NfcReadResult.Success(token, uid)
        } catch (_: Exception) {
            NfcReadResult.Failure(NfcReadFailure.IO)
        } finally {
            // Errors from close are swallowed so they cannot replace the result already chosen.
            runCatching { ndef.close() }
        }
    }
}
