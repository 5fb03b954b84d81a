package com.seldador.core.model

/** An installed program. [userWritableLocation] flags entries whose install path
 *  is a user-writable location. */
data class InstalledProgram(
    val name: String,
    val version: String? = null,
    val publisher: String? = null,
    val installLocation: String? = null,
    val userWritableLocation: Boolean = false,
)
