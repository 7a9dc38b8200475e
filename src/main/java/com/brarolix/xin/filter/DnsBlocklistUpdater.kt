package com.brarolix.xin.filter

/**
 * Reads blocklists in hosts-file, Adblock ("||domain^") and plain-domain formats.
 */
object DnsBlocklistUpdater {

    private val DOMAIN = Regex("^(?=.*[a-z])[a-z0-9_-]+(\\.[a-z0-9_-]+)+$")

    /**
     * The line's domain, trimmed and lowercased, or null for comments, blank lines and lines that
     * name no domain.
     */
    fun parseLine(line: String): String? {
        val text = line.substringBefore('#').trim().lowercase()
        if (text.isEmpty() || text.startsWith("!")) return null
        val domain = if (text.startsWith("||")) {
            text.substring(2).substringBefore('^')
        } else {
            // "0.0.0.0 ads.example" and "ads.example" both end with the domain.
            text.split(Regex("\\s+")).last()
        }
        return domain.takeIf { DOMAIN.matches(it) }
    }
}
