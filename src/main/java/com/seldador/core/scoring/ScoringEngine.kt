package com.seldador.core.scoring

import com.seldador.core.model.Category
import com.seldador.core.model.CategoryScore
import com.seldador.core.model.Finding
import com.seldador.core.model.Platform
import com.seldador.core.model.ScanResult
import com.seldador.core.model.ScoredFinding
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * The pure, deterministic scoring function.
 *
 * Pipeline: dedup by [Finding.key] -> per-category deterministic order -> apply
 * diminishing returns and the per-category cap -> overall raw ->
 * round once -> apportion to integer deductions -> fold into an integer score ->
 * categories in fixed order -> findings sorted by the global sort -> map to a grade.
 *
 * Every step orders its inputs explicitly; no step depends on input order beyond
 * the explicit comparators. [ScanResult.scannedAt] is supplied by the caller.
 */
class ScoringEngine(
    private val policy: ScoringPolicy = ScoringPolicy.DEFAULT,
) {
    /**
     * Scores a set of findings into a [ScanResult].
     *
     * @param findings the raw findings from every check that ran.
     * @param platform the platform that was scanned.
     * @param checksRun how many checks ran.
     * @param checksSkipped how many checks were skipped.
     * @param scannedAt scan timestamp, supplied by the caller.
     * @param intelBundleDate bundle date, if Intel was used.
     * @param intelStalenessDays staleness in days, if Intel was used.
     */
    fun score(
        findings: List<Finding>,
        platform: Platform,
        checksRun: Int,
        checksSkipped: Int,
        scannedAt: Long,
        intelBundleDate: String? = null,
        intelStalenessDays: Int? = null,
    ): ScanResult {
        // 1. Dedup by derived key.
        val distinct = findings.distinctBy { it.key }

        // 2-3. Per-category diminishing returns + cap.
        // perKey holds each finding's effective (post-decay, post-cap) contribution.
        val perKey = HashMap<String, Double>(distinct.size)
        for ((category, inCategory) in distinct.groupBy { it.category }) {
            val ordered = inCategory.sortedWith(orderWithinCategory)
            // Index k is the position in the heaviest-first order, so the heaviest finding keeps
            // its full weight and lighter ones take the decay.
            val decayed = ordered.mapIndexed { k, finding -> baseWeight(finding) * policy.decay.pow(k) }
            val rawCategory = decayed.sum()
            val cap = policy.capFor(category).toDouble()
            val capped = min(rawCategory, cap)
            // Scaling every decayed value by the same factor keeps their ratios and makes the
            // category total equal the cap. For example, with weights 10 and 10 and a decay of
            // 0.5, the decayed values are 10 and 5, for a raw total of 15. A cap of 12 gives a
            // scale of 0.8, so the contributions become 8 and 4. A zero raw total would divide by
            // zero, so the scale falls back to 0 there.
            val scale = if (rawCategory > 0.0) capped / rawCategory else 0.0
            ordered.forEachIndexed { k, finding -> perKey[finding.key] = decayed[k] * scale }
        }

        // 4. Fix the global finding order once; every later step reuses it.
        val sortedFindings = distinct.sortedWith(globalOrder)
        // Every distinct key was written in the loop above, so getValue never throws here.
        val effectiveWeights = sortedFindings.map { perKey.getValue(it.key) }

        // 5. Round the total once.
        val overallDeduction = effectiveWeights.sum().roundToInt()

        // 6-7. Derive the score from the rounded total, then apportion exactly.
        val score = (100 - overallDeduction).coerceIn(0, 100)
        // This apportions 100 - score rather than overallDeduction, so the clamp to 0 is
        // respected. The integer deductions then sum exactly to the points lost. Index i lines up
        // with sortedFindings.
        val deductions = Apportionment.largestRemainder(effectiveWeights, 100 - score)
        val scored = sortedFindings.mapIndexed { i, finding ->
            ScoredFinding(finding, deductions[i], effectiveWeights[i])
        }

        // 8. Category breakdown, in fixed enum order, omitting categories with no findings.
        val categories = Category.entries.mapNotNull { category ->
            val inCategory = scored.filter { it.finding.category == category }
            if (inCategory.isEmpty()) {
                null
            } else {
                // This sums the apportioned integers, so rounding can leave it a point off the
                // cap. That is why cappedAt tests >= rather than ==.
                val deduction = inCategory.sumOf { it.deduction }
                val cap = policy.capFor(category)
                CategoryScore(
                    category = category,
                    deduction = deduction,
                    cappedAt = if (deduction >= cap) cap else null,
                    findingCount = inCategory.count { it.finding.severity.isActionable },
                )
            }
        }

        // 9. Summary counts.
        val issuesFound = scored.count { it.finding.severity.isActionable }
        // issuesFound counts findings, not checks, so it can exceed checksRun.
        val checksPassed = (checksRun - issuesFound).coerceAtLeast(0)

        // 10. Map the score to a grade.
        return ScanResult(
            score = score,
            grade = policy.gradeFor(score),
            findings = scored,
            categories = categories,
            checksRun = checksRun,
            checksPassed = checksPassed,
            checksSkipped = checksSkipped,
            platform = platform,
            intelBundleDate = intelBundleDate,
            intelStalenessDays = intelStalenessDays,
            scannedAt = scannedAt,
        )
    }

    /** Effective base weight of a finding, including its weight multiplier. */
    private fun baseWeight(finding: Finding): Double =
        policy.weightFor(finding.severity) * finding.weightMultiplier

    /** Deterministic order used for the per-category diminishing-returns ladder. */
    private val orderWithinCategory: Comparator<Finding> =
        compareByDescending<Finding> { baseWeight(it) }.thenBy { it.ruleId }.thenBy { it.subjectId }

    /** Total, deterministic order for the whole result: severity, weight, category, rule, subject. */
    private val globalOrder: Comparator<Finding> =
        compareByDescending<Finding> { it.severity.ordinal }
            .thenByDescending { baseWeight(it) }
            .thenBy { it.category.ordinal }
            .thenBy { it.ruleId }
            .thenBy { it.subjectId }
}
