package app.tasks.di

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Scope de aplicación con SupervisorJob sobre Dispatchers.Default.
 */
class AppScope {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
