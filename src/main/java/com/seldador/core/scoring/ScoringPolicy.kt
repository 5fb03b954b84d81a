package com.seldador.core.scoring

import com.seldador.core.model.Category
import com.seldador.core.model.Grade
import com.seldador.core.model.Severity

/**
 * The numbers [ScoringEngine] scores with: points per severity, the diminishing-returns [decay]
 * inside a category, the per-category cap, and the grade bands.
 */
data class ScoringPolicy(
    /** Points a finding of each severity costs; INFO findings cost none. */
    val weights: Map<Severity, Double> = mapOf(
        Severity.CRITICAL to 25.0,
        Severity.HIGH to 15.0,
        Severity.MEDIUM to 8.0,
        Severity.LOW to 3.0,
        Severity.INFO to 0.0,
    ),
    /** Factor applied to each further finding in a category, heaviest first. */
    val decay: Double = 0.5,
    /** Most points one category can take off the score. */
    val categoryCap: Int = 40,
) {
    fun weightFor(severity: Severity): Double = weights[severity] ?: 0.0

    fun capFor(category: Category): Int = categoryCap

    fun gradeFor(score: Int): Grade = when {
        score >= 90 -> Grade.STRONG
        score >= 75 -> Grade.GOOD
        score >= 60 -> Grade.FAIR
        score >= 40 -> Grade.WEAK
        else -> Grade.AT_RISK
    }

    companion object {
        val DEFAULT = ScoringPolicy()
    }
}
