/*
 * Pins the text-safety helpers, the app-cluster pack and the end-of-life catalog with direct
 * calls. DisplaySafe and Confusables take strings. ClusterRulePack and AppHygieneRules take
 * InstalledApp values from the local app helper. EolCatalog takes a product name and an optional
 * version.
 */
package com.seldador.core

import com.seldador.core.analysis.Confusables
import com.seldador.core.analysis.DisplaySafe
import com.seldador.core.intel.ClusterRulePack
import com.seldador.core.intel.EolCatalog
import com.seldador.core.model.InstalledApp
import com.seldador.core.model.Severity
import com.seldador.core.rules.AppHygieneRules
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LabelsAndCatalogsTest {

    @Test
    fun `display-safe labels drop hidden characters and say so`() {
        // inspect returns the cleaned text with a flag, while label returns the cleaned text with
        // a note appended when anything was removed.
        assertEquals(DisplaySafe.Result("Paypal", true), DisplaySafe.inspect("Pay\u200Bpal\uFEFF"))
        assertEquals("Invoicefdp.exe (name contains hidden characters)", DisplaySafe.label("Invoice\u202Efdp.exe"))
        // A surrogate pair is visible text and must come through whole.
        assertEquals("Plain \uD83D\uDE00", DisplaySafe.label("Plain \uD83D\uDE00"))
        assertFalse(DisplaySafe.inspect("Plain").hadHiddenCharacters)
    }

    @Test
    fun `look-alike skeletons and script mixes`() {
        // As the three expected outputs show, the skeleton folds look-alike letters, full-width
        // forms, case and accents down to plain lowercase.
        assertEquals("paypal", Confusables.skeleton("\u0440\u0430ypal"))
        assertEquals("pay", Confusables.skeleton("\uFF30\uFF21\uFF39"))
        assertEquals("paypal", Confusables.skeleton("P\u00C1YP\u00C1L"))
        // A Latin word with look-alike letters is flagged, and so is a pair of letters from two
        // non-Latin scripts.
        assertTrue(Confusables.hasSuspiciousScriptMix("\u0440\u0430ypal"))
        assertTrue(Confusables.hasSuspiciousScriptMix("\u03B1\u0431"))
        assertFalse(Confusables.hasSuspiciousScriptMix("\u043F\u0440\u0438\u043C\u0435\u0440"))
        assertFalse(Confusables.hasSuspiciousScriptMix("iTunes\u4E2D\u56FD"))
        // Hyphens, underscores and digits do not count as a second script.
        assertFalse(Confusables.hasSuspiciousScriptMix("pay-pal_2"))
    }

    /**
     * overlayAndA11y sets both the overlay and the accessibility flags at once.
     */
    private fun app(pkg: String, vararg perms: String, overlayAndA11y: Boolean = false, system: Boolean = false) =
        InstalledApp(pkg, pkg, grantedPermissions = perms.toSet(), canDrawOverlays = overlayAndA11y, holdsAccessibilityService = overlayAndA11y, isSystemApp = system)

    @Test
    fun `single-app risk takes the most severe cluster, minding exemptions and system apps`() {
        val banker = app("x.banker", "android.permission.RECEIVE_SMS", overlayAndA11y = true)
        assertEquals(ClusterRulePack.BANKING_TROJAN, ClusterRulePack.mostSevereMatch(banker))
        // A banking-trojan match scores critical, while overlay plus accessibility alone scores
        // high.
        assertEquals(Severity.CRITICAL, AppHygieneRules.riskScoreForApp(banker))
        assertEquals(Severity.HIGH, AppHygieneRules.riskScoreForApp(app("x.overlay", overlayAndA11y = true)))
        val sms = arrayOf("android.permission.READ_SMS", "android.permission.RECEIVE_SMS", "android.permission.SEND_SMS")
        assertEquals(ClusterRulePack.SMS_INTERCEPTOR, ClusterRulePack.mostSevereMatch(app("x.sms", *sms)))
        // These two package names are exempt: the same SMS trio, or the banker mix, gives them no
        // match.
        assertNull(ClusterRulePack.mostSevereMatch(app("com.whatsapp", *sms)))
        assertNull(ClusterRulePack.mostSevereMatch(app("com.lastpass.lpandroid", "android.permission.RECEIVE_SMS", overlayAndA11y = true)))
        // A system app gets no score, even with every risky grant.
        assertNull(AppHygieneRules.riskScoreForApp(app("x.sys", *sms, overlayAndA11y = true, system = true)))
        assertNull(AppHygieneRules.riskScoreForApp(app("x.calc")))
    }

    @Test
    fun `end-of-life catalog bounds versions`() {
        // The version is trimmed and compared with the bound: 16.20.2 falls in the 16-or-earlier
        // entry, 18.1.0 does not, and a null or "v"-prefixed version gives no match.
        assertEquals("Node.js 16 or earlier", EolCatalog.match("Node.js", " 16.20.2")?.product)
        assertNull(EolCatalog.match("Node.js", "18.1.0"))
        assertNull(EolCatalog.match("Node.js", null))
        assertNull(EolCatalog.match("Node.js", "v16"))
        // Some entries match on the name alone with a null version, and names compare without
        // regard to case.
        assertEquals("Python 2", EolCatalog.match("Python 2.7.18", null)?.product)
        assertEquals(2020, EolCatalog.match("ADOBE FLASH Player", "32")?.endedYear)
        assertNull(EolCatalog.match("Notepad++", "8.6"))
        // 1.7.0_80 lands in the 7-or-earlier entry, while 1.8.0_401 and a similarly named updater
        // give no match.
        assertEquals("Java 7 or earlier", EolCatalog.match("Java 7 Update 80", "1.7.0_80")?.product)
        assertNull(EolCatalog.match("Java 8 Update 401", "1.8.0_401"))
        assertNull(EolCatalog.match("Java Auto Updater", "2.8.401.10"))
    }
}
