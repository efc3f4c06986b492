/*
 * Immutable value holding a task id and titulo, with completedAt nullable when no timestamp text
 * is present.
 */
package app.tasks.domain.model

data class CompletedUi(val id: String, val titulo: String, val completedAt: String?)
