package app.tasks.nfc

/** Record NDEF sin analizar. */
class RawNdefRecord(val tnf: Short, val type: ByteArray, val payload: ByteArray)
