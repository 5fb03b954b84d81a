package com.seldador.core

import com.seldador.core.model.Category

/** One rule's outcome, kept in the report so the checklist is fully accounted for. */
data class RuleReport(
    val ruleId: String,
    val description: String,
    val outcome: Outcome,
    val eligibleOnPlatform: Boolean = true,
    val category: Category = Category.DEVICE_INTEGRITY,
    // Why the rule did not apply, when the rule gave a reason.
    val notApplicableReason: String? = null,
) {
    /**
     * For NOT_APPLICABLE, exactly one of skippedAsWrongPlatform and skippedAsUnobservable holds;
     * since eligibleOnPlatform defaults to true, a report built without it counts as unobservable.
     */
    enum class Outcome { PASSED, FAILED, NOT_APPLICABLE }

    /**
     * Skipped because it does not fit the detected platform.
     */
    val skippedAsWrongPlatform: Boolean get() = outcome == Outcome.NOT_APPLICABLE && !eligibleOnPlatform

    /**
     * Skipped although it would apply to this platform — it could not be
     * evaluated.
     */
    val skippedAsUnobservable: Boolean get() = outcome == Outcome.NOT_APPLICABLE && eligibleOnPlatform
}
