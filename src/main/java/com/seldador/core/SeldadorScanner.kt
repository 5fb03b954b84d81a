/*
 * Evaluates each rule against a device snapshot in list order, records one RuleReport per rule and
 * gathers the findings of failing rules, then passes those findings with run and skip counts to a
 * ScoringEngine built once from the policy. The constructor rejects duplicate rule ids before any
 * scan can run.
 */
package com.seldador.core

import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Platform
import com.seldador.core.rules.Rule
import com.seldador.core.rules.RuleOutcome
import com.seldador.core.scoring.ScoringEngine
import com.seldador.core.scoring.ScoringPolicy

/**
 * The single entry point of the scanning core.
 *
 * Give it a [DeviceSnapshot]; it applies the rule set, scores the findings,
 * and returns a [ScanReport].
 */
class SeldadorScanner(
    private val rules: List<Rule> = DefaultRules.ALL,
    policy: ScoringPolicy = ScoringPolicy.DEFAULT,
) {
    private val engine = ScoringEngine(policy)

    init {
        // Ids [a, b, a] give duplicates {a}, and require then throws IllegalArgumentException.
        val duplicates = rules.groupBy { it.id }.filterValues { it.size > 1 }.keys
        require(duplicates.isEmpty()) { "duplicate rule ids: $duplicates" }
    }

    fun scan(snapshot: DeviceSnapshot): ScanReport {
        val findings = ArrayList<Finding>()
        val reports = ArrayList<RuleReport>()
        // Pass and Fail count as run, and both skip kinds count as skipped, so run + skipped
        // always equals rules.size.
        var run = 0
        var skipped = 0

        for (rule in rules) {
            // Eligibility comes from the platform list, not from evaluate. An eligible
            // NotApplicable is reported as unobservable, and an ineligible one as a wrong-platform
            // skip.
            val eligible = snapshot.platform in rule.platforms
            when (val outcome = rule.evaluate(snapshot)) {
                is RuleOutcome.NotApplicable -> {
                    skipped++
                    reports += RuleReport(rule.id, rule.description, RuleReport.Outcome.NOT_APPLICABLE, eligible, rule.category)
                }
                // DoesNotApply carries a reason and is always reported as a skip
                // that is not eligible on this platform.
                is RuleOutcome.DoesNotApply -> {
                    skipped++
                    reports += RuleReport(rule.id, rule.description, RuleReport.Outcome.NOT_APPLICABLE, false, rule.category, outcome.reason)
                }
                is RuleOutcome.Pass -> {
                    run++
                    reports += RuleReport(rule.id, rule.description, RuleReport.Outcome.PASSED, eligible, rule.category)
                }
                is RuleOutcome.Fail -> {
                    run++
                    findings += outcome.findings
                    val actionable = outcome.findings.any { it.severity.isActionable }
                    // A Fail whose findings are all non-actionable is reported as PASSED. Its
                    // findings still reach the score.
                    reports += RuleReport(
                        rule.id, rule.description,
                        if (actionable) RuleReport.Outcome.FAILED else RuleReport.Outcome.PASSED,
                        eligible, rule.category,
                    )
                }
            }
        }

        val result = engine.score(
            findings,
            snapshot.platform,
            run,
            skipped,
            snapshot.collectedAt,
            snapshot.intelBundleDate,
            snapshot.intelStalenessDays,
        )
        // Reports keep rule order, one per rule.
        return ScanReport(result, reports)
    }

    /** Rules eligible for [platform] — lets callers show an applicable checklist. */
    fun applicableRules(platform: Platform): List<Rule> = rules.filter { platform in it.platforms }
}
