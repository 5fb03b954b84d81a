/*
 * Exercises ScoringEngine on hand-built findings, the grade bands of the default policy and
 * Apportionment.largestRemainder. finding builds a finding with placeholder text, NETWORK as its
 * default category and an empty subject, and score runs a desktop scoring pass that counts one
 * check per finding. The cases trace dedup by key, decay inside a category, the per-category cap,
 * the floor at zero, and whole-number deductions that still add up to the points lost.
 */
package com.seldador.core

import com.seldador.core.model.Category
import com.seldador.core.model.Finding
import com.seldador.core.model.Grade
import com.seldador.core.model.Platform
import com.seldador.core.model.Severity
import com.seldador.core.scoring.Apportionment
import com.seldador.core.scoring.ScoringEngine
import com.seldador.core.scoring.ScoringPolicy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ScoringTest {

    /**
     * A finding's key is its rule id, followed by # and the subject when the subject is not empty.
     */
    private fun finding(rule: String, severity: Severity, category: Category = Category.NETWORK, subject: String = "") =
        Finding(rule, category, severity, "t", "d", "fix", subject)

    /**
     * Hands in the findings' count as checks run and zero as checks skipped.
     */
    private fun score(findings: List<Finding>, policy: ScoringPolicy = ScoringPolicy.DEFAULT) =
        ScoringEngine(policy).score(findings, Platform.DESKTOP, findings.size, 0, NOW)

    @Test
    fun `dedup by key, decay, category cap and reconciled deductions`() {
        // The two A findings with subject x share a key and count once.
        val r = score(
            listOf(
                finding("A", Severity.HIGH, subject = "x"),
                finding("A", Severity.HIGH, subject = "x"),
                finding("A", Severity.HIGH, subject = "y"),
                finding("B", Severity.MEDIUM, Category.APP_HYGIENE),
                finding("C", Severity.INFO, Category.APP_HYGIENE),
            ),
        )
        // A#x and A#y: 15 + 7.5; B: 8; INFO costs nothing. 30.5 rounds to 31.
        assertEquals(listOf("A#x", "A#y", "B", "C"), r.findings.map { it.finding.key })
        assertEquals(69, r.score)
        // Shares of 31 over the raw 15, 7.5, 8 and 0 are 15.25, 7.62, 8.13 and 0; the floors give
        // 30, and the leftover point goes to the biggest remainder, 0.62, lifting A#y from 7 to 8.
        assertEquals(listOf(15, 8, 8, 0), r.findings.map { it.deduction })
        assertTrue(r.deductionsReconcile)
        assertEquals(listOf(Category.NETWORK to 23, Category.APP_HYGIENE to 8), r.categories.map { it.category to it.deduction })
        // The INFO finding is not counted, so the app-hygiene category shows one finding.
        assertEquals(listOf(2, 1), r.categories.map { it.findingCount })
        assertEquals(listOf<Int?>(null, null), r.categories.map { it.cappedAt })
        // Five findings were handed in as five checks; three of the scored ones are actionable.
        assertEquals(2, r.checksPassed)

        // Five CRITICALs in one category: 25 + 12.5 + 6.25 + ... = 48.4, capped at 40.
        val capped = score((1..5).map { finding("K$it", Severity.CRITICAL) })
        // The 40-point cap leaves a score of 60.
        assertEquals(60, capped.score)
        assertEquals(40, capped.categories.single().cappedAt)
        assertTrue(capped.deductionsReconcile)
        // A custom policy with a cap of 10 stops the same category at 10 points.
        assertEquals(10, score((1..5).map { finding("K$it", Severity.CRITICAL) }, ScoringPolicy(categoryCap = 10)).categories.single().deduction)

        // Every category at its cap loses 240 points; the score stops at 0 and the deductions sum to 100.
        val floor = score(Category.entries.flatMap { c -> (1..4).map { finding("${c.name}$it", Severity.CRITICAL, c) } })
        assertEquals(0, floor.score)
        assertEquals(Grade.AT_RISK, floor.grade)
        assertEquals(100, floor.findings.sumOf { it.deduction })
    }

    @Test
    fun `grade bands`() {
        // Each band is checked at its top and bottom score: STRONG 90 to 100, GOOD 75 to 89, FAIR
        // 60 to 74, WEAK 40 to 59 and AT_RISK 0 to 39.
        val policy = ScoringPolicy.DEFAULT
        val bands = mapOf(
            100 to Grade.STRONG, 90 to Grade.STRONG, 89 to Grade.GOOD, 75 to Grade.GOOD, 74 to Grade.FAIR,
            60 to Grade.FAIR, 59 to Grade.WEAK, 40 to Grade.WEAK, 39 to Grade.AT_RISK, 0 to Grade.AT_RISK,
        )
        for ((s, grade) in bands) assertEquals(grade, policy.gradeFor(s), "score $s")
    }

    @Test
    fun `largest remainder keeps its documented guarantees`() {
        // Each weight deserves 3.33 of 10; the floors give 9, and the tie over the last point goes
        // to index 0.
        assertEquals(listOf(4, 3, 3), Apportionment.largestRemainder(listOf(1.0, 1.0, 1.0), 10))
        // Exact shares get exactly their share.
        assertEquals(listOf(2, 6), Apportionment.largestRemainder(listOf(1.0, 3.0), 8))
        // Equal remainders go to the lower index.
        assertEquals(listOf(1, 1, 0, 0), Apportionment.largestRemainder(listOf(1.0, 1.0, 1.0, 1.0), 2))
        // Zero weights can share a total of zero, but not a positive one.
        assertEquals(listOf(0, 0), Apportionment.largestRemainder(listOf(0.0, 0.0), 0))
        assertEquals(emptyList<Int>(), Apportionment.largestRemainder(emptyList(), 0))
        assertThrows<IllegalArgumentException> { Apportionment.largestRemainder(listOf(0.0, 0.0), 3) }
        // Also rejected: a positive total with nothing to share it over, a negative total, and any
        // weight that is infinite, NaN or negative.
        assertThrows<IllegalArgumentException> { Apportionment.largestRemainder(emptyList(), 1) }
        assertThrows<IllegalArgumentException> { Apportionment.largestRemainder(listOf(1.0), -1) }
        assertThrows<IllegalArgumentException> { Apportionment.largestRemainder(listOf(1.0, Double.POSITIVE_INFINITY), 1) }
        assertThrows<IllegalArgumentException> { Apportionment.largestRemainder(listOf(1.0, Double.NaN), 1) }
        assertThrows<IllegalArgumentException> { Apportionment.largestRemainder(listOf(-1.0, 2.0), 1) }
    }
}
