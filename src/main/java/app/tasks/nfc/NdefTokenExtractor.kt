package app.tasks.nfc

import app.tasks.domain.TokenValidator

import kotlin.text.Charsets

/**
 * Extracción PURA del token leído de una tarjeta NDEF, sin dependencias
 * Android.
 *
 * Acepta estos registros, descartando los vacíos o no válidos:
 *  - Text Record (TNF 1, RTD "T") — el formato que escribe la app.
 *  - MIME/URI record (TNF 2/3).
 * El resto de registros se ignora.
 */
object NdefTokenExtractor {

    const val TNF_WELL_KNOWN: Short = 0x01
    const val TNF_MIME_MEDIA: Short = 0x02
    const val TNF_ABSOLUTE_URI: Short = 0x03

    /** Decodifica el payload de un Text Record (NFC Forum) a String. */
    fun decodeText(payload: ByteArray): String? {
        if (payload.isEmpty()) return null
        // Bit 7 selects UTF-16, and bits 0–5 give the language code length.
        val status = payload[0].toInt() and 0xFF
        val isUtf16 = (status and 0x80) != 0
        val langLen = status and 0x3F
        // For example, status 0x02 followed by "es" puts the text at index 3.
        val textStart = 1 + langLen
        // A length byte pointing past the payload yields null. Equal to size gives an empty
        // string, which is later rejected.
        if (textStart > payload.size) return null
        val charset = if (isUtf16) Charsets.UTF_16 else Charsets.UTF_8
        return String(payload, textStart, payload.size - textStart, charset)
    }

    /** Extrae el token de una lista de registros, o null si no hay ninguno válido. */
    fun extract(records: List<RawNdefRecord>): String? {
        // Trailing whitespace and NUL padding are stripped before validation, so padded tags still
        // match.
        val candidates = records.mapNotNull { rec ->
            when {
                rec.tnf == TNF_WELL_KNOWN &&
                    rec.type.contentEquals(byteArrayOf('T'.code.toByte())) ->
                    decodeText(rec.payload)
                rec.tnf == TNF_MIME_MEDIA || rec.tnf == TNF_ABSOLUTE_URI ->
                    String(rec.payload, Charsets.UTF_8)
                else -> null
            }?.trim { it.isWhitespace() || it == '\u0000' }
        }.filter { TokenValidator.isValid(it) }

        // Preferimos tokens TQ1.* si conviven con otros registros.
        return candidates.firstOrNull { it.startsWith("TQ1.") } ?: candidates.firstOrNull()
    }
}
