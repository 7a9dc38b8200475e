/*
 * Tests the static rule code that DnsFilter builds on. DnsBlocklistUpdater.parseLine turns one
 * blocklist line into a domain, or into null or empty. NativeFilter matches a name against its
 * loaded rules. NativeFilter's state is global, and each loadCustomRules call replaces it.
 */
package com.brarolix.xin.filter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {

    @Test
    fun parseLineReadsEachBlocklistFormat() {
        assertEquals("ads.example", DnsBlocklistUpdater.parseLine("0.0.0.0 ads.example"))
        // Tabs, case and trailing comments are handled, and so are the adblock ^ end and options
        // after it.
        assertEquals("ads.example", DnsBlocklistUpdater.parseLine("127.0.0.1\tAds.Example  # tracker"))
        assertEquals("ads.example", DnsBlocklistUpdater.parseLine("||ads.example^"))
        assertEquals("ads.example", DnsBlocklistUpdater.parseLine("||ads.example^\$third-party"))
        assertEquals("ads.example", DnsBlocklistUpdater.parseLine("  ADS.example \r"))
        // Blank lines, comments, localhost, a bare address and "@@" allow rules all give no
        // domain.
        for (noDomain in listOf("", "   ", "# comment", "! comment", "127.0.0.1 localhost", "0.0.0.0", "@@||ads.example^")) {
            assertTrue(noDomain, DnsBlocklistUpdater.parseLine(noDomain).isNullOrEmpty())
        }
    }

    @Test
    fun blockRuleCoversSubdomainsAndWhitelistWins() {
        // Lines are trimmed, case is folded and blank lines are skipped, so the count is 2.
        NativeFilter.loadCustomRules("Ads.Example\n\n  tracker.example  \n", "ok.ads.example\n")
        assertEquals(2, NativeFilter.getRuleCount())
        assertEquals(1, NativeFilter.getWhitelistCount())
        assertTrue(NativeFilter.isBlocked("ads.example"))
        // Case and a trailing dot are ignored, and a rule covers its subdomains.
        assertTrue(NativeFilter.isBlocked("X.Ads.Example."))
        assertTrue(NativeFilter.isBlocked("tracker.example"))
        // Matching stops at label edges: "badads.example" does not match the rule "ads.example".
        assertFalse(NativeFilter.isBlocked("badads.example"))
        assertFalse(NativeFilter.isBlocked("example"))
        assertFalse(NativeFilter.isBlocked("ok.ads.example"))
        assertFalse(NativeFilter.isBlocked("deep.ok.ads.example"))

        // true puts the rule on the whitelist, which then beats the block rule; removing it with
        // true restores blocking.
        NativeFilter.addRule("ads.example", true)
        assertFalse(NativeFilter.isBlocked("x.ads.example"))
        NativeFilter.removeRule("ads.example", true)
        assertTrue(NativeFilter.isBlocked("x.ads.example"))

        // Empty texts clear both lists.
        NativeFilter.loadCustomRules("", "")
        assertNull(listOf("ads.example", "tracker.example").firstOrNull { NativeFilter.isBlocked(it) })
    }
}
