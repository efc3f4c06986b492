/*
 * Reports whether the device has an NFC adapter and whether it is enabled, and builds the intent
 * that opens the NFC settings screen.
 */
package app.tasks.nfc

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.provider.Settings

/** Disponibilidad NFC del dispositivo. */
class NfcSupport(private val context: Context) {

    /**
     * Resolved on first access and then reused; null means the device has no NFC adapter.
     */
    val adapter: NfcAdapter? by lazy { NfcAdapter.getDefaultAdapter(context) }

    fun availability(): NfcAvailability {
        val a = adapter ?: return NfcAvailability.UNSUPPORTED
        return if (a.isEnabled) NfcAvailability.READY else NfcAvailability.DISABLED
    }

    /** Intent para llevar al usuario a activar NFC. */
    fun settingsIntent(): Intent =
        Intent(Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
