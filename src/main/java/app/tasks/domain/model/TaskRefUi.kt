/*
 * Smallest task reference, only id and titulo, used for DayReportUi's creadas list.
 */
package app.tasks.domain.model

data class TaskRefUi(val id: String, val titulo: String)
