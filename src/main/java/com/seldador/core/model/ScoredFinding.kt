/*
 * Pairs a finding with its integer deduction and a Double raw deduction.
 */
package com.seldador.core.model

data class ScoredFinding(
    val finding: Finding,
    val deduction: Int,
    val rawDeduction: Double,
)
