/*
 * Ranks severities in declaration order, so ordinals rise from INFO to CRITICAL.
 */
package com.seldador.core.model

enum class Severity {
    INFO, LOW, MEDIUM, HIGH, CRITICAL;

    val isActionable: Boolean get() = this != INFO
}
