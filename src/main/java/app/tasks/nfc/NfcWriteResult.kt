/*
 * Outcome of an NFC write: a success with tag details, or a failure reason.
 */
package app.tasks.nfc

sealed interface NfcWriteResult {
    data class Success(val uid: String?, val tagInfo: String) : NfcWriteResult
    data class Failure(val reason: NfcWriteFailure, val detail: String? = null) : NfcWriteResult
}
