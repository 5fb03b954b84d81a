package com.seldador.core.model

/**
 * A file found to contain credentials. Only the location and the COUNT of
 * credential-shaped values are kept, never the values themselves.
 */
data class CredentialBearingFile(
    val path: String,
    val matches: Int,
)
