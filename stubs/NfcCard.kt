/*
 * STAND-IN for an NFC card held to the phone (a device). Under Robolectric there is no NFC
 * hardware: this builds a real android.nfc.Tag whose tag service keeps an NDEF message in memory,
 * so the app's own AndroidNdefReader reads it and AndroidNdefWriter writes it through Ndef.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.nfc.INfcTag
import android.nfc.NfcAdapter
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import androidx.test.platform.app.InstrumentationRegistry

/**
 * A writable NDEF card with [uid]. [failingWrites] makes that many writes fail with an I/O error.
 */
class NfcCard(val uid: ByteArray, var message: NdefMessage? = null, var failingWrites: Int = 0) {
    /** A card carrying [token] as an NFC Forum text record, as the app writes it. */
    constructor(uid: ByteArray, token: String) : this(uid, NdefMessage(arrayOf(NdefRecord.createTextRecord("es", token))))

    /** The token of the card's first text record, or null when it holds none. */
    val token: String? get() = message?.records?.firstOrNull()?.payload?.let { p -> String(p, 1 + (p[0].toInt() and 0x3F), p.size - 1 - (p[0].toInt() and 0x3F)) }

    /** The tag the system hands to the app when this card is tapped. */
    fun tag(): Tag {
        val extras = Bundle().apply {
            putParcelable(Ndef.EXTRA_NDEF_MSG, message)
            putInt(Ndef.EXTRA_NDEF_MAXLENGTH, MAX_SIZE)
            putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE)
            putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
        }
        return Tag(uid, intArrayOf(TagTechnology.NFC_A, TagTechnology.NDEF), arrayOf(Bundle(), extras), 1, 0L, service)
            // Robolectric's shadow of connect() does not record the connection on the tag, as the real one does.
            .also { it.setConnectedTechnology(TagTechnology.NDEF) }
    }

    /** Holds the card to the phone: the system hands its tag to [activity] as a new intent. */
    fun tapOn(activity: Activity) = InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
        activity, Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag()),
    )

    private val service = object : INfcTag.Stub() {
        override fun connect(handle: Int, tech: Int) = 0
        override fun reconnect(handle: Int) = 0
        override fun getTechList(handle: Int) = intArrayOf(TagTechnology.NFC_A, TagTechnology.NDEF)
        override fun isNdef(handle: Int) = true
        override fun isPresent(handle: Int) = true
        override fun transceive(handle: Int, data: ByteArray?, raw: Boolean): TransceiveResult? = null
        override fun ndefRead(handle: Int) = message
        override fun ndefWrite(handle: Int, msg: NdefMessage?): Int {
            if (failingWrites > 0) {
                failingWrites--
                return ERROR_IO
            }
            message = msg
            return 0
        }
        override fun ndefMakeReadOnly(handle: Int) = ERROR_IO
        override fun ndefIsWritable(handle: Int) = true
        override fun formatNdef(handle: Int, key: ByteArray?) = ERROR_IO
        override fun rediscover(handle: Int): Tag? = null
        override fun setTimeout(tech: Int, timeout: Int) = 0
        override fun getTimeout(tech: Int) = 0
        override fun resetTimeouts() {}
        override fun canMakeReadOnly(type: Int) = false
        override fun getMaxTransceiveLength(tech: Int) = 253
        override fun getExtendedLengthApdusSupported() = false
        override fun isTagUpToDate(cookie: Long) = true
    }

    private companion object {
        const val MAX_SIZE = 888
        const val ERROR_IO = -1
    }
}
