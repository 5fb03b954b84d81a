package com.seldador.core

import com.seldador.core.model.Category
import com.seldador.core.model.ScoredFinding
import com.seldador.core.model.Severity

/**
 * Per-level rollup: how many checks found something, how many were clear,
 * how many could not be checked, and what was found (with per-item severity).
 */
data class LevelSummary(
    val category: Category,
    val found: Int,
    val clear: Int,
    val unobservable: Int,
    val wrongPlatform: Int,
    val findings: List<ScoredFinding>,
) {
    init {
        // Counts are checked here so total, notCheckable and answered are never negative; found 2,
        // clear 5, unobservable 1, wrongPlatform 3 gives total 11, notCheckable 4, answered 7.
        require(found >= 0 && clear >= 0 && unobservable >= 0 && wrongPlatform >= 0) { "counts must not be negative" }
    }

    /** Every check in this level, whatever its result. */
    val total: Int get() = found + clear + unobservable + wrongPlatform

    /** Checks that could not be evaluated. */
    val notCheckable: Int get() = unobservable + wrongPlatform

    /** Checks this level actually produced an answer for. */
    val answered: Int get() = found + clear

    /** Worst severity found in this level, or null if it is clear. */
    val worst: Severity?
        get() = findings.maxByOrNull { it.finding.severity.ordinal }?.finding?.severity

    /** Number of findings at exactly [severity]. */
    fun countOf(severity: Severity): Int = findings.count { it.finding.severity == severity }
}
