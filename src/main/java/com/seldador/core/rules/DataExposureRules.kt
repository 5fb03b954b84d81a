package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity
import com.seldador.core.rules.RuleOutcome.DoesNotApply
import com.seldador.core.rules.RuleOutcome.Fail
import com.seldador.core.rules.RuleOutcome.NotApplicable
import com.seldador.core.rules.RuleOutcome.Pass

/**
 * Things that reveal more than you intended, to more places than you intended.
 */
object DataExposureRules {

    /**
     * A photo can carry the GPS coordinates of where it was taken, accurate to a few metres.
     *
     * We count what we checked. If most of the checked photos are location-tagged, the severity
     * is raised.
     */
    val PhotoLocation = object : BaseRule(
        id = "DATA-EXIF-001",
        category = Category.DATA_EXPOSURE,
        description = "Photos do not carry your exact location",
        platforms = Platforms.EVERYWHERE,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            // Either count missing means the scan did not run, so the rule is not judged.
            val scanned = s.photosScanned ?: return NotApplicable
            val tagged = s.photosWithPreciseLocation ?: return NotApplicable

            // This must come before the share is computed, since the division below needs a
            // non-zero count.
            if (scanned == 0) {
                return DoesNotApply("No photos were found in the folders that were checked, so none can leak a location.")
            }
            if (tagged == 0) return Pass

            // For example, 3 tagged of 6 scanned gives 0.5, which is MEDIUM. 2 of 6 gives about
            // 0.33, which is LOW.
            val share = tagged.toDouble() / scanned
            // Half or more of the checked photos tagged is rated higher than a few strays.
            val severity = if (share >= 0.5) Severity.MEDIUM else Severity.LOW
            return Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = severity,
                    title = "$tagged of your last $scanned photos contain your exact location",
                    detail =
                        "Each of these records the GPS coordinates where it was taken, to within a " +
                        "few metres. Most messaging apps strip this, but email attachments, cloud " +
                        "links and many social platforms do not — which can publish your home " +
                        "address.",
                    remediation =
                        "Seldador can remove the location from copies of these photos without " +
                        "touching the originals. You can also turn off location for the camera app.",
                    evidence = mapOf(
                        "scanned" to scanned.toString(),
                        "tagged" to tagged.toString(),
                    ),
                ),
            )
        }
    }

    /**
     * If the lock screen shows message content, anyone who picks up the locked device can read
     * it — including the one-time codes those messages often carry.
     */
    val LockscreenPreviews = object : BaseRule(
        id = "DATA-LOCK-001",
        category = Category.DATA_EXPOSURE,
        description = "Notification content is hidden on the lock screen",
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            // Null means the setting could not be read, which is different from false, and false
            // passes.
            val shows = s.lockscreenShowsNotificationContent ?: return NotApplicable
            return if (!shows) Pass else Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "Messages are readable without unlocking",
                    detail =
                        "Anyone who picks up your device can read message previews and, more " +
                        "importantly, the one-time codes sent for password resets — without " +
                        "knowing your PIN.",
                    remediation = "Set notifications to hide sensitive content on the lock screen.",
                ),
            )
        }
    }

    val ALL: List<Rule> = listOf(PhotoLocation, LockscreenPreviews)
}
