/*
 * Tests UrlAnalyzer.analyze on raw link text, checking which signals it raises and in what order,
 * the risk score and verdict, and the host, registrable domain, display domain and impersonated
 * brand it extracts. A single analyzer without lists serves most cases, while the allowlist and
 * blocklist cases build SortedHashSet64 sets of registrable domains. Cases span brand look-alikes,
 * numeric hosts and ports, executable schemes, malformed text and links pasted without a scheme.
 */
package com.seldador.core

import com.seldador.core.analysis.UrlAnalysis
import com.seldador.core.analysis.UrlAnalyzer
import com.seldador.core.filters.SortedHashSet64
import com.seldador.core.model.LinkVerdict
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class UrlAnalyzerTest {

    private val analyzer = UrlAnalyzer()

    /**
     * Signal ids in the order the analysis lists them, so each assertion checks order as well as
     * content.
     */
    private fun UrlAnalysis.ids() = signals.map { it.id }

    @Test
    fun `the issue's link is a dangerous combosquat on an odd port`() {
        // A brand name joined by hyphens to other words, under a TLD the analyzer counts as risky,
        // on a non-standard port over plain http.
        val a = analyzer.analyze("http://paypal-secure-login.tk:8081/verify")
        assertEquals(LinkVerdict.DANGEROUS, a.verdict)
        assertEquals(100, a.riskScore)
        assertEquals(listOf("URL-COMBOSQUAT", "URL-ODD-PORT", "URL-RISKY-TLD", "URL-NO-TLS"), a.ids())
        assertEquals("paypal.com", a.impersonatedBrand)
        // The registrable domain keeps the whole hyphenated label with its suffix.
        assertEquals("paypal-secure-login.tk", a.registrableDomain)
    }

    @Test
    fun `a clean known site is unknown, or safe when allowlisted`() {
        // With no signals the verdict is UNKNOWN rather than SAFE; SAFE comes here from the
        // allowlist.
        val a = analyzer.analyze("https://www.google.com/search?q=kotlin")
        assertEquals(LinkVerdict.UNKNOWN, a.verdict)
        assertEquals(0, a.riskScore)
        assertEquals("google.com", a.registrableDomain)
        val allow = SortedHashSet64.build(listOf("google.com"))
        // The allowlist holds the registrable domain, and a subdomain of it matches.
        assertEquals(LinkVerdict.SAFE, UrlAnalyzer(allowlist = allow).analyze("https://mail.google.com").verdict)
    }

    @Test
    fun `a brand in the subdomain of another site`() {
        // The brand's domain sits in the leading labels, while the registrable domain is the last
        // two.
        val a = analyzer.analyze("https://paypal.com.account-verify.net/login")
        assertEquals(listOf("URL-BRAND-SUBDOMAIN"), a.ids())
        assertEquals(LinkVerdict.DANGEROUS, a.verdict)
        assertEquals("account-verify.net", a.registrableDomain)
        assertEquals("paypal.com", a.impersonatedBrand)
        // The same under a suffix that the public-suffix list does not hold.
        val unlisted = analyzer.analyze("https://mail.google.com.secure-account.example/")
        assertEquals(listOf("URL-BRAND-SUBDOMAIN"), unlisted.ids())
        assertEquals(LinkVerdict.DANGEROUS, unlisted.verdict)
        assertEquals("google.com", unlisted.impersonatedBrand)
        // Five labels above the registrable domain raise the deep-subdomain signal.
        assertEquals(listOf("URL-DEEP-SUBDOMAIN"), analyzer.analyze("https://a.b.c.d.e.example/").ids())
        // A deep chain of subdomains on a suffix of several labels.
        val deep = analyzer.analyze("https://a.b.c.d.barclays.co.uk")
        // The two-label suffix counts as one, so the registrable domain takes three labels and
        // four remain above it.
        assertEquals("barclays.co.uk", deep.registrableDomain)
        assertEquals(listOf("URL-DEEP-SUBDOMAIN"), deep.ids())
    }

    @Test
    fun `typosquats and combosquats`() {
        // Two transposed letters of a brand domain.
        val typo = analyzer.analyze("https://goolge.com")
        assertEquals(listOf("URL-TYPOSQUAT"), typo.ids())
        assertEquals("google.com", typo.impersonatedBrand)
        assertEquals(LinkVerdict.DANGEROUS, typo.verdict)

        val exact = analyzer.analyze("https://paypal-account-hold.com")
        // A brand word spelled exactly weighs 55 and leaves the link SUSPICIOUS rather than
        // DANGEROUS.
        assertEquals(listOf("URL-COMBOSQUAT" to 55), exact.signals.map { it.id to it.weight })
        assertEquals(LinkVerdict.SUSPICIOUS, exact.verdict)
        // A brand word spelled with look-alike digits weighs as a typo.
        assertEquals(listOf("URL-COMBOSQUAT" to 70), analyzer.analyze("https://g00gle-login.com").signals.map { it.id to it.weight })
    }

    @Test
    fun `a Cyrillic homoglyph of a brand, in Unicode and in xn-- form`() {
        // The same host once with a Cyrillic letter and once in its xn-- form; both must give
        // identical results.
        for (link in listOf("https://\u0430pple.com/id", "https://xn--pple-43d.com/id")) {
            val a = analyzer.analyze(link)
            assertEquals(listOf("URL-HOMOGLYPH", "URL-MIXED-SCRIPT"), a.ids(), link)
            // In both forms, host is the ASCII xn-- form and displayDomain the Unicode one.
            assertEquals("xn--pple-43d.com", a.host)
            assertEquals("\u0430pple.com", a.displayDomain)
            assertEquals("apple.com", a.impersonatedBrand)
            assertEquals(LinkVerdict.DANGEROUS, a.verdict)
        }
        // An xn-- label that does not decode.
        assertEquals(listOf("URL-PUNYCODE-BAD"), analyzer.analyze("https://xn--a.com").ids())
    }

    @Test
    fun `user info, numeric hosts and ports`() {
        // Everything before the @ is user info, so the real host is the part after it.
        val userInfo = analyzer.analyze("https://accounts.google.com@evil.example.net/login")
        assertEquals(listOf("URL-USERINFO"), userInfo.ids())
        assertEquals("evil.example.net", userInfo.host)
        assertEquals(LinkVerdict.SUSPICIOUS, userInfo.verdict)

        val ip = analyzer.analyze("http://192.168.4.20:8081/login")
        assertEquals(listOf("URL-IP-HOST", "URL-ODD-PORT", "URL-NO-TLS"), ip.ids())
        assertEquals(LinkVerdict.DANGEROUS, ip.verdict)
        // For an IP host the registrable domain is the whole address, and a leading zero is kept
        // as written.
        assertEquals("192.168.4.20", ip.registrableDomain)
        assertEquals("01.2.3.4", analyzer.analyze("http://01.2.3.4/").registrableDomain)
        // A bracketed IPv6 host on port 8080.
        assertEquals(listOf("URL-IP-HOST", "URL-ODD-PORT"), analyzer.analyze("https://[2001:db8::1]:8080/").ids())
        // With no scheme the port still counts as odd, and no missing-TLS signal is raised.
        assertEquals(listOf("URL-ODD-PORT"), analyzer.analyze("example.com:8080/x").ids())
        // Port 8443 over https raises nothing.
        assertEquals(emptyList<String>(), analyzer.analyze("https://example.com:8443/x").ids())
    }

    @Test
    fun `blocklisted host through a hash set, and the allowlist overriding it`() {
        val block = SortedHashSet64.build(listOf("evil-tracker.net"))
        // The blocklist holds a registrable domain and catches its subdomain.
        val a = UrlAnalyzer(blocklist = block).analyze("https://cdn.evil-tracker.net/x")
        assertEquals(listOf("URL-BLOCKLIST"), a.ids())
        assertEquals(LinkVerdict.DANGEROUS, a.verdict)
        // The same set given as the allowlist wins over the blocklist, clearing the signal and
        // giving SAFE.
        val allowed = UrlAnalyzer(blocklist = block, allowlist = block).analyze("https://cdn.evil-tracker.net/x")
        assertEquals(emptyList<String>(), allowed.ids())
        assertEquals(LinkVerdict.SAFE, allowed.verdict)
    }

    @Test
    fun `executable schemes and unparseable text`() {
        // Scheme matching ignores case, and each such link scores 95 with no host.
        for (link in listOf("javascript:alert(1)", "JavaScript:alert(1)", "data:text/html,<b>x</b>", "file:///etc/passwd")) {
            val a = analyzer.analyze(link)
            assertEquals(listOf("URL-SCHEME-EXEC"), a.ids(), link)
            assertEquals(95, a.riskScore)
            assertEquals(LinkVerdict.DANGEROUS, a.verdict)
            assertNull(a.host)
        }
        // Empty text, plain words, a scheme with no host, a space in the host, an empty label, a
        // port out of range or with a letter, a percent escape in the host, an unclosed IPv6
        // bracket and a non-web scheme.
        val bad = listOf(
            "", "not a url at all", "https://", "https://exa mple.com", "https://a..b.com",
            "https://example.com:99999", "https://example.com:80a", "https://exa%6dple.com", "https://[::1", "mailto:me@example.com",
        )
        for (text in bad) {
            val a = analyzer.analyze(text)
            assertEquals(listOf("URL-MALFORMED"), a.ids(), text)
            assertEquals(45, a.riskScore)
            assertEquals(LinkVerdict.SUSPICIOUS, a.verdict)
        }
    }

    @Test
    fun `links as they arrive in messages parse without a scheme, in upper case or with a trailing dot`() {
        // Without a scheme the host still parses, and no missing-TLS signal is raised.
        val bare = analyzer.analyze("paypal-login.example/verify")
        assertEquals("paypal-login.example", bare.host)
        assertEquals(listOf("URL-COMBOSQUAT"), bare.ids())
        // The host is lower-cased and its trailing dot dropped, while plain http still raises the
        // missing-TLS signal.
        val upper = analyzer.analyze("HTTP://WWW.Google.COM./")
        assertEquals("www.google.com", upper.host)
        assertEquals(listOf("URL-NO-TLS"), upper.ids())
        // A link on a shortening service is flagged by that alone.
        assertEquals(listOf("URL-SHORTENER"), analyzer.analyze("https://bit.ly/3xYz").ids())
    }
}
