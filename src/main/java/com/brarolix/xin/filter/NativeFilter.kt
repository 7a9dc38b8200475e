package com.brarolix.xin.filter

/**
 * The rule store the VPN asks. A block rule blocks the domain and every subdomain of it; a
 * whitelist rule for the domain or a parent domain wins over any block rule. The VPN's thread
 * reads it while the UI changes it, so every member is synchronized.
 */
object NativeFilter {

    private val black = HashSet<String>()
    private val white = HashSet<String>()

    private fun normalize(domain: String) = domain.trim().lowercase().trimEnd('.')

    @Synchronized
    fun addRule(domain: String, white: Boolean) {
        (if (white) this.white else black).add(normalize(domain))
    }

    @Synchronized
    fun removeRule(domain: String, white: Boolean) {
        (if (white) this.white else black).remove(normalize(domain))
    }

    /**
     * "x.ads.example" is checked as "x.ads.example", "ads.example" and "example".
     */
    @Synchronized
    fun isBlocked(domain: String): Boolean {
        var d = normalize(domain)
        var blocked = false
        while (d.isNotEmpty()) {
            if (d in white) return false
            if (d in black) blocked = true
            d = d.substringAfter('.', "")
        }
        return blocked
    }

    @Synchronized
    fun getRuleCount(): Int = black.size

    @Synchronized
    fun getWhitelistCount(): Int = white.size

    /**
     * Makes the saved files' text the rule set, one domain per line, replacing what was loaded.
     */
    @Synchronized
    fun loadCustomRules(blackText: String, whiteText: String) {
        black.clear()
        white.clear()
        blackText.lines().map { normalize(it) }.filterTo(black) { it.isNotEmpty() }
        whiteText.lines().map { normalize(it) }.filterTo(white) { it.isNotEmpty() }
    }
}
