/*
 * Describes one removable drive; every field except the letter can be null.
 */
package com.seldador.core.model

data class RemovableDrive(
    val letter: String,
    val label: String? = null,
    val fileSystem: String? = null,
    val sizeBytes: Long? = null,
    val encrypted: Boolean? = null,
)
