/*
 * Holds the login screen's state: whether work is in progress and the NFC availability, which
 * starts as READY.
 */
package app.tasks.ui.login

import app.tasks.nfc.NfcAvailability

data class LoginUiState(
    val busy: Boolean = false,
    val nfc: NfcAvailability = NfcAvailability.READY,
)
