package app.tasks.nfc

import android.nfc.Tag

/** Escribe (o pre-formatea y escribe) un token NDEF en una tarjeta. */
interface NdefWriter {
    /**
     * Failures are returned as NfcWriteResult rather than thrown.
     */
    fun write(tag: Tag, token: String): NfcWriteResult
}
