package app.tasks.data.outbox

/** Resultado de enviar la cola (outbox). */
enum class DrainResult { DONE, RETRY_LATER, AUTH_REQUIRED }
