/*
 * Maps every read and write failure reason to the Spanish text shown to the user. Both when
 * expressions are exhaustive, so a new enum constant stops compilation until it gets a message
 * here.
 */
package app.tasks.nfc

fun NfcReadFailure.userMessage(): String = when (this) {
    NfcReadFailure.NO_NDEF -> "La tarjeta no contiene datos NDEF. ¿Está registrada?"
    NfcReadFailure.EMPTY -> "La tarjeta está vacía."
    NfcReadFailure.INVALID_TOKEN -> "El contenido de la tarjeta no es un token válido."
    NfcReadFailure.IO -> "No se pudo leer la tarjeta. Mantenla pegada al teléfono e inténtalo de nuevo."
}

fun NfcWriteFailure.userMessage(): String = when (this) {
    // Only this message keeps the enum-style code as a prefix.
    NfcWriteFailure.NOT_NDEF_COMPATIBLE -> "TAG_NOT_NDEF_COMPATIBLE: la tarjeta no admite NDEF."
    NfcWriteFailure.TOO_SMALL -> "La tarjeta no tiene espacio suficiente para el token."
    NfcWriteFailure.READ_ONLY -> "La tarjeta es de solo lectura (bloqueada)."
    NfcWriteFailure.TAG_LOST -> "Retiraste la tarjeta durante la escritura. Acércala de nuevo."
    NfcWriteFailure.IO -> "Error de escritura en la tarjeta. Acércala de nuevo."
}
