package com.seldador.core

import com.seldador.core.model.Category
import com.seldador.core.model.ScoredFinding
import com.seldador.core.model.Severity

/**
 * Per-category totals and findings of a scan, with the headline numbers summed
 * over all categories.
 *
 * @param [incomplete] true when the summary does not cover a finished scan.
 */
data class ThreatSummary(
    val levels: List<LevelSummary>,
    val incomplete: Boolean,
) {
    /** All findings, worst first, then by rule id. */
    val allFindings: List<ScoredFinding>
        get() = levels.flatMap { it.findings }.sortedWith(FINDING_ORDER)

    val totalDeduction: Int get() = allFindings.sumOf { it.deduction }

    val totalFound: Int get() = levels.sumOf { it.found }

    val totalClear: Int get() = levels.sumOf { it.clear }

    /** Rules that could not be checked. */
    val totalNotCheckable: Int get() = levels.sumOf { it.notCheckable }

    val totalRules: Int get() = levels.sumOf { it.total }

    /** The levels in which no rule gave an answer. */
    val unmonitoredLevels: List<LevelSummary>
        get() = levels.filter { it.answered == 0 }

    fun countOf(severity: Severity): Int = levels.sumOf { it.countOf(severity) }

    companion object {
        /** Highest severity first, then by rule id. */
        private val FINDING_ORDER: Comparator<ScoredFinding> =
            compareByDescending<ScoredFinding> { it.finding.severity.ordinal }
                .thenBy { it.finding.ruleId }

        /**
         * A plain call yields a summary marked complete.
         */
        fun from(report: ScanReport, incomplete: Boolean = false): ThreatSummary {
            // Findings and rule reports are grouped separately by category; a category absent from
            // either map falls back to an empty list.
            val byCategory = report.result.findings.groupBy { it.finding.category }
            val reportsByCategory = report.rules.groupBy { it.category }

            // Maps every Category entry, so a category with no rules or findings still gets a
            // level, with zero counts and an empty findings list.
            val levels = Category.entries.map { category ->
                val rules = reportsByCategory[category].orEmpty()
                LevelSummary(
                    category = category,
                    found = rules.count { it.outcome == RuleReport.Outcome.FAILED },
                    clear = rules.count { it.outcome == RuleReport.Outcome.PASSED },
                    unobservable = rules.count { it.skippedAsUnobservable },
                    wrongPlatform = rules.count { it.skippedAsWrongPlatform },
                    findings = byCategory[category].orEmpty()
                        .sortedWith(FINDING_ORDER),
                )
            }
            return ThreatSummary(levels, incomplete)
        }
    }
}
