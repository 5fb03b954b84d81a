package com.seldador.core.model

/**
 * A single security observation.
 *
 * It carries plain-language [title] / [detail] for the user and, unless its severity is
 * [Severity.INFO], a non-blank [remediation] step.
 */
data class Finding(
    /** Stable rule identifier; must not be blank. */
    val ruleId: String,
    val category: Category,
    val severity: Severity,
    /** Short headline. */
    val title: String,
    /** Explanation of the exposure in plain language. */
    val detail: String,
    /** A next step the user can take. */
    val remediation: String,
    /** Optional specific subject the finding refers to (package name, control id), else empty. */
    val subjectId: String = "",
    /** Per-finding weight multiplier; must be positive. */
    val weightMultiplier: Double = 1.0,
    /** Structured details backing the finding. */
    val evidence: Map<String, String> = emptyMap(),
) {
    /**
     * Invalid findings throw IllegalArgumentException at construction, so every instance keeps
     * these rules.
     */
    init {
        require(ruleId.isNotBlank()) { "ruleId must not be blank" }
        // Zero, negative and NaN multipliers are rejected, since NaN > 0.0 is false.
        require(weightMultiplier > 0.0) { "weightMultiplier must be positive, was $weightMultiplier" }
        // Only INFO findings may leave remediation blank; any other severity without one fails.
        require(severity == Severity.INFO || remediation.isNotBlank()) {
            "actionable finding $ruleId must carry a remediation"
        }
    }

    /** Identity made of rule plus subject. */
    val key: String get() = if (subjectId.isEmpty()) ruleId else "$ruleId#$subjectId"
}
