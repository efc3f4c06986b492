package app.tasks.nfc

/** Utilidades NFC independientes del sistema. */
object NfcUtil {
    /** UID en hex uppercase separado por ':' ("04:A1:B2:C3"). Null si no hay id. */
    fun uidToHex(id: ByteArray?): String? =
        id?.takeIf { it.isNotEmpty() }
            ?.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
}
