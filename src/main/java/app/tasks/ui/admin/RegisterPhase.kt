package app.tasks.ui.admin

// Fases de UI del alta de tarjeta.
enum class RegisterPhase { INIT, WAITING_TAG, WRITING, CONFIRMING, DONE, NEEDS_NEW_INIT }
