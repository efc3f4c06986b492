package app.tasks.nfc

import android.nfc.Tag

/** Lee una tarjeta NDEF y extrae el token. */
interface NdefReader {
    /**
     * Every outcome, including I/O errors, is returned as an NfcReadResult.
     */
    fun read(tag: Tag): NfcReadResult
}
