package com.seldador.core

import com.seldador.core.model.ScanResult

/** What [SeldadorScanner.scan] returns: the scored result, and every rule's own outcome. */
data class ScanReport(
    val result: ScanResult,
    val rules: List<RuleReport>,
)
