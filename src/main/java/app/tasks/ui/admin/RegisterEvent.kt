/*
 * One-shot registration outcomes: a completion message, or a notice that may be fatal.
 */
package app.tasks.ui.admin

sealed interface RegisterEvent {
    data class Done(val message: String) : RegisterEvent

    data class Notice(val text: String, val fatal: Boolean = false) : RegisterEvent
}
