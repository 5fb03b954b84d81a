package com.seldador.core.model

/**
 * On-device AI facts of a desktop. Every field defaults to null when not supplied, which stays
 * distinct from false, zero or an empty list.
 */
data class AiFacts(
    val mcpServers: List<McpServer>? = null,
    val configsWithCredentials: List<CredentialBearingFile>? = null,
    val recallStorePresent: Boolean? = null,
    val recallDisabled: Boolean? = null,
    val recallArtifactCount: Int? = null,
)
