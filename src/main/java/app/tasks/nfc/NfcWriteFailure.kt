/*
 * Lists the failure kinds an NFC write can report.
 */
package app.tasks.nfc

enum class NfcWriteFailure { NOT_NDEF_COMPATIBLE, TOO_SMALL, READ_ONLY, TAG_LOST, IO }
