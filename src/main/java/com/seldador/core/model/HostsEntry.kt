package com.seldador.core.model

/** A single `hosts` file entry mapping [name] to [ip]. */
data class HostsEntry(
    val ip: String,
    val name: String,
)
