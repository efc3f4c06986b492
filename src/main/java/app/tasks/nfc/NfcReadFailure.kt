/*
 * Reasons a tag read can fail, each given text by userMessage.
 */
package app.tasks.nfc

enum class NfcReadFailure { NO_NDEF, EMPTY, INVALID_TOKEN, IO }
