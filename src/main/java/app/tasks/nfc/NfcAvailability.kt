package app.tasks.nfc

/** Estado real del soporte para mostrarlo claro en la UI. */
enum class NfcAvailability { UNSUPPORTED, DISABLED, READY }
