package com.brarolix.xin.filter

import java.net.URL

/**
 * The cloud rule list (云端动态规则). The app hands it the address from the string resource
 * cloud_rules_url before DnsFilter.load(); an empty address means no download.
 */
object CloudRules {

    @Volatile
    var url: String = ""

    /**
     * The downloaded text, or null when no address is set or the download fails. It reads the
     * network, so it is called off the main thread.
     */
    fun fetchRules(): String? {
        val address = url
        if (address.isBlank()) return null
        return try {
            val connection = URL(address).openConnection()
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.getInputStream().bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        }
    }
}
