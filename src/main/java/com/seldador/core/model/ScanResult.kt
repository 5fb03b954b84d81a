/*
 * Bundles one scan's score, grade, scored findings, per-category scores, check counts, platform
 * and intel bundle details, with derived views over the findings. For example, deductions of 10
 * and 5 reconcile only with a score of 85.
 */
package com.seldador.core.model

data class ScanResult(
    val score: Int,
    val grade: Grade,
    val findings: List<ScoredFinding>,
    val categories: List<CategoryScore>,
    val checksRun: Int,
    val checksPassed: Int,
    val checksSkipped: Int,
    val platform: Platform,
    val intelBundleDate: String?,
    val intelStalenessDays: Int?,
    val scannedAt: Long,
) {
    /**
     * Drops INFO findings, because isActionable is false only for INFO, and keeps the original
     * order.
     */
    val actionableFindings: List<ScoredFinding>
        get() = findings.filter { it.finding.severity.isActionable }

    // True when the score equals 100 minus the sum of all finding deductions.
    val deductionsReconcile: Boolean
        get() = 100 - findings.sumOf { it.deduction } == score
}
