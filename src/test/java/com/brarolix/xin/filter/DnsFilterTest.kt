/*
 * Tests DnsFilter: how it takes, saves and reloads custom and whitelist rules, and how it loads
 * built-in rules from the address in CloudRules.url. Rules end up in NativeFilter, and
 * NativeFilter and CloudRules.url are shared by every test, so the URL is cleared after each test.
 * A filter blocks nothing until load has run.
 */
package com.brarolix.xin.filter

import com.sun.net.httpserver.HttpServer

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class DnsFilterTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun noCloud() {
        // An empty URL means load fetches no cloud rules.
        CloudRules.url = ""
    }

    @Test
    fun customRulesBlockSubdomainsAndLoadBack() {
        val filter = DnsFilter(app)
        NativeFilter.addRule("ads.example", false)
        // Even with a rule already in NativeFilter, the filter blocks nothing before load.
        assertFalse(filter.isBlocked("x.ads.example"))
        runBlocking { filter.load() }

        // Trimmed and lower-cased: it is stored as "ads.example".
        filter.addCustomRule(" Ads.Example ")
        filter.addWhitelistRule("ok.ads.example")
        filter.addCustomRule("vendor.example")
        assertTrue(filter.isBlocked("x.ads.example"))
        // The whitelist entry beats the block rule for that subdomain.
        assertFalse(filter.isBlocked("ok.ads.example"))
        assertFalse(filter.isBlocked("vendor.example"))
        assertEquals(listOf("ads.example", "vendor.example"), filter.customRules)
        assertEquals(listOf("ok.ads.example"), filter.whitelistRules)
        assertEquals(2, filter.blockedCount)
        assertEquals(3, filter.whitelistCount)

        // A fresh filter that loads the saved lists shows that the rules were saved.
        val reloaded = DnsFilter(app)
        runBlocking { reloaded.load() }
        assertEquals(listOf("ads.example", "vendor.example"), reloaded.customRules)
        assertEquals(listOf("ok.ads.example"), reloaded.whitelistRules)
        assertTrue(reloaded.isBlocked("x.ads.example"))
        assertFalse(reloaded.isBlocked("www.vendor.example"))
        // Removing a rule takes effect without another load.
        reloaded.removeCustomRule("ads.example")
        assertFalse(reloaded.isBlocked("x.ads.example"))
    }

    @Test
    fun cloudRulesAreLoadedFromTheSetAddress() {
        // Port 0 lets the system choose a free port, which is then read back for the URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/rules.txt") { exchange ->
            val body = "# hosts\n0.0.0.0 one.example\n||two.example^\n! adblock comment\n\nthree.example\n".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            CloudRules.url = "http://127.0.0.1:${server.address.port}/rules.txt"
            val filter = DnsFilter(app)
            runBlocking { filter.load() }
            assertEquals(3, filter.builtInCount)
            // The adblock rule blocks subdomains too.
            assertTrue(filter.isBlocked("one.example") && filter.isBlocked("a.two.example") && filter.isBlocked("three.example"))

            CloudRules.url = "http://127.0.0.1:${server.address.port}/missing"
            // The server answers 404 for the unregistered path, and fetchRules returns null.
            assertNull(CloudRules.fetchRules())
        } finally {
            server.stop(0)
        }
        CloudRules.url = ""
        val offline = DnsFilter(app)
        runBlocking { offline.load() }
        // With no URL, load leaves no built-in rules, so the earlier fetch does not carry over.
        assertEquals(0, offline.builtInCount)
        assertFalse(offline.isBlocked("one.example"))
    }
}
