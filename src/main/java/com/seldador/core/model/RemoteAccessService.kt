/*
 * Describes one remote access service, with port and hardened defaulting to null.
 */
package com.seldador.core.model

data class RemoteAccessService(
    val name: String,
    val enabled: Boolean,
    val port: Int? = null,
    val hardened: Boolean? = null,
)
