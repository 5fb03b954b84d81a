package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Platform

/**
 * Common scaffolding for [Rule] implementations: platform gating and the "observed value may be
 * absent" contract. Subclasses implement [check]; callers use [evaluate].
 */
abstract class BaseRule(
    override val id: String,
    override val category: Category,
    override val description: String,
    override val platforms: Set<Platform> = Platforms.MOBILE,
) : Rule {

    /**
     * Final so that every rule gets the same platform gate: a snapshot from a platform outside
     * [platforms] returns NotApplicable before [check] ever runs.
     */
    final override fun evaluate(snapshot: DeviceSnapshot): RuleOutcome {
        if (snapshot.platform !in platforms) return RuleOutcome.NotApplicable
        return check(snapshot)
    }

    /**
     * Only called for snapshots whose platform is in [platforms].
     */
    protected abstract fun check(s: DeviceSnapshot): RuleOutcome

    /** Unwraps a nullable observation, or declares the rule not applicable. */
    protected inline fun <T> requireObserved(value: T?, body: (T) -> RuleOutcome): RuleOutcome =
        if (value == null) RuleOutcome.NotApplicable else body(value)
}
