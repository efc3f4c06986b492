package app.tasks.domain

/** Excepción de app con AppError tipado. */
class AppException(val error: AppError) : RuntimeException(error.message)
