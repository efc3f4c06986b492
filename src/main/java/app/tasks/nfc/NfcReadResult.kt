package app.tasks.nfc

/**
 * Resultados del lector NDEF. [uid] es null si la tarjeta no expone
 * identificador.
 */
sealed interface NfcReadResult {
    /**
     * AndroidNdefReader builds this only from a token that passed TokenValidator in
     * NdefTokenExtractor.
     */
    data class Success(val token: String, val uid: String?) : NfcReadResult
    data class Failure(val reason: NfcReadFailure) : NfcReadResult
}
