package com.seldador.core.rules

import com.seldador.core.model.Finding

/** The result of evaluating one rule against one snapshot. */
sealed interface RuleOutcome {
    /** The rule ran and the protection is in place. */
    data object Pass : RuleOutcome

    /** The rule ran and found a problem (or several). */
    data class Fail(
        val findings: List<Finding>,
    ) : RuleOutcome {
        init {
            // An empty list would signal failure with nothing to show, so construction throws
            // IllegalArgumentException instead.
            require(findings.isNotEmpty()) { "Fail must carry at least one finding" }
        }

        /**
         * A single finding also passes through the non-empty check.
         */
        constructor(finding: Finding) : this(listOf(finding))
    }

    /**
     * The rule did not run because a prerequisite was absent from the snapshot. This is *not* a
     * failure.
     */
    data object NotApplicable : RuleOutcome

    /**
     * The question has no meaningful answer here *by design*. Carries a human-readable reason.
     */
    data class DoesNotApply(
        val reason: String,
    ) : RuleOutcome {
        init {
            // A blank reason throws, so every DoesNotApply carries visible text.
            require(reason.isNotBlank()) { "DoesNotApply must say why" }
        }
    }
}
