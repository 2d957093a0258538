package com.norronix.app.models

/** Diagnostic d'une tâche backend. */
data class ProviderBackendJob(
    val status: String,
    val processedCount: Int,
    val insertedCount: Int,
    val failureCount: Int,
    val lastError: String?
)
