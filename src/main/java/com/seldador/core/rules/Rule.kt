package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Platform

/**
 * A single evaluation rule.
 *
 * Rules take a [DeviceSnapshot] and return a [RuleOutcome]; they do not collect device state
 * themselves.
 */
interface Rule {
    /** Stable identifier, e.g. "OS-PATCH-001". */
    val id: String

    /** The category of protection this rule evaluates. */
    val category: Category

    /** Platforms on which the rule is meaningful. */
    val platforms: Set<Platform>

    /** One-line description of the rule. */
    val description: String

    /** Evaluates the snapshot. */
    fun evaluate(snapshot: DeviceSnapshot): RuleOutcome
}
