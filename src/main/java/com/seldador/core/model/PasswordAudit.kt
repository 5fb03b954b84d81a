package com.seldador.core.model

/** Counts-only summary of a password audit. */
data class PasswordAudit(
    val credentialsChecked: Int,
    val breachedCount: Int,
    val reusedCount: Int,
    val weakCount: Int,
)
