/*
 * Three device-currency rules, each an anonymous BaseRule whose check reads prepared fields of a
 * DeviceSnapshot and never collects device state itself. Each check returns NotApplicable as soon
 * as an input it needs is null, then either Pass or a Fail carrying one Finding. The patch and
 * version rules both depend on the same referencePatchDates table, keyed by major version; only
 * the patch rule uses BANDS. ALL gathers the three rules for callers.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity
import com.seldador.core.util.IsoDate

/**
 * Operating-system currency rules.
 *
 * - **OS-PATCH-001** compares the device's patch date against [DeviceSnapshot.referencePatchDates],
 *   the reference table bundled with the app.
 * - **OS-EOL-001** checks the major version against the newest version the bundle knows about.
 * - **OS-INTEL-001** reports how old the bundle itself is, so the user can see for themselves.
 */
object OsCurrencyRules {
    /**
     * Staleness bands, longest first. The first band whose day count the lag exceeds decides the
     * severity; a lag within the shortest band is not reported.
     */
    private val BANDS =
        listOf(
            365 to Severity.CRITICAL,
            240 to Severity.HIGH,
            120 to Severity.MEDIUM,
            60 to Severity.LOW,
        )

    /**
     * Restricted to Android, so its check only sees snapshots from that platform if the caller
     * honours platforms.
     */
    val patchLag: BaseRule =
        object : BaseRule(
            id = "OS-PATCH-001",
            category = Category.OS_CURRENCY,
            description = "Security patch level is current",
            platforms = Platforms.ANDROID_ONLY,
        ) {
            override fun check(s: DeviceSnapshot): RuleOutcome {
                val devicePatch = s.securityPatchDate ?: return RuleOutcome.NotApplicable
                val major = s.osMajor ?: return RuleOutcome.NotApplicable
                // A major version missing from the table yields NotApplicable here; the version
                // rule is what reports such versions.
                val reference = s.referencePatchDates?.get(major) ?: return RuleOutcome.NotApplicable

                // When no day count can be computed, the rule steps aside rather than guessing.
                val lag = IsoDate.daysBetween(devicePatch, reference) ?: return RuleOutcome.NotApplicable
                // A zero or negative lag means the device is at or past the reference date.
                if (lag <= 0) return RuleOutcome.Pass

                // Bands are scanned longest first with a strict comparison. For example, a lag of
                // 200 exceeds neither 365 nor 240 but does exceed 120, giving MEDIUM. A lag from 1
                // to 60 days matches no band and passes.
                val severity = BANDS.firstOrNull { (days, _) -> lag > days }?.second ?: return RuleOutcome.Pass

                // The title uses integer division, so a lag of 200 days reads as 6 months.
                return RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = severity,
                        title = "Security updates are about ${lag / 30} months behind",
                        detail =
                            "This device reports security patch level $devicePatch. The newest level known " +
                                "to this app for Android $major is $reference. Vulnerabilities fixed in between " +
                                "are public and are actively exploited.",
                        remediation =
                            "Open Settings and install any pending system update. If none is offered, this " +
                                "device may no longer receive security updates from its maker.",
                        evidence =
                            mapOf(
                                "devicePatch" to devicePatch,
                                "referencePatch" to reference,
                                "lagDays" to lag.toString(),
                                "intelBundleDate" to (s.intelBundleDate ?: "unknown"),
                            ),
                    ),
                )
            }
        }

    /**
     * No platforms argument is given, so this rule takes whatever default BaseRule supplies.
     */
    val unsupportedOs: BaseRule =
        object : BaseRule(
            id = "OS-EOL-001",
            category = Category.OS_CURRENCY,
            description = "Operating system version still receives updates",
        ) {
            override fun check(s: DeviceSnapshot): RuleOutcome {
                val major = s.osMajor ?: return RuleOutcome.NotApplicable
                val table = s.referencePatchDates ?: return RuleOutcome.NotApplicable
                // This guard also keeps max() on the next keys call from failing on an empty set.
                if (table.isEmpty()) return RuleOutcome.NotApplicable

                // A major version that has reference data counts as supported.
                if (major in table) return RuleOutcome.Pass

                // The version is absent from a non-empty table. With keys {13, 14}, version 12
                // falls below the newest key and fails, while version 15 passes below.
                val newest = table.keys.max()
                // A version newer than anything in the table is treated as too recent for the
                // bundle to know about, not as unsupported.
                if (major >= newest) return RuleOutcome.Pass

                return RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.HIGH,
                        title = "This version of the OS is no longer supported",
                        detail =
                            "Version $major is older than every version this app has update data for. " +
                                "Devices in this position usually receive no further security fixes, and " +
                                "known vulnerabilities in them stay unpatched permanently.",
                        remediation =
                            "Upgrade the operating system if an upgrade is offered. If not, plan to " +
                                "replace the device, and in the meantime avoid using it for banking or email.",
                        evidence =
                            mapOf(
                                "osMajor" to major.toString(),
                                "newestKnown" to newest.toString(),
                            ),
                    ),
                )
            }
        }

    val intelStale: BaseRule =
        object : BaseRule(
            id = "OS-INTEL-001",
            category = Category.OS_CURRENCY,
            description = "Threat data is reasonably fresh",
            platforms = Platforms.EVERYWHERE,
        ) {
            /** Age in days beyond which the bundled threat data is reported as stale. */
            private val STALE_AFTER_DAYS = 90

            // Looks only at the bundle's age, not at the device, so it gives a result whenever the
            // snapshot has a staleness figure.
            override fun check(s: DeviceSnapshot): RuleOutcome {
                val days = s.intelStalenessDays ?: return RuleOutcome.NotApplicable
                // The threshold is inclusive: 90 days passes and 91 days fails.
                if (days <= STALE_AFTER_DAYS) return RuleOutcome.Pass

                // Reported at INFO severity because old data weakens the other checks rather than
                // exposing the device directly.
                return RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.INFO,
                        title = "Threat data is $days days old",
                        detail =
                            "Seldador works entirely offline, so its blocklists and update reference data " +
                                "ship inside the app and refresh when the app updates. " +
                                "This copy was built on ${s.intelBundleDate ?: "an unknown date"}.",
                        remediation = "Update Seldador from the store to refresh its threat data.",
                    ),
                )
            }
        }

    /**
     * Patch, version and threat-data rules, in that order.
     */
    val ALL: List<Rule> = listOf(patchLag, unsupportedOs, intelStale)
}
