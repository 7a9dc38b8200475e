package com.brarolix.xin.util

import android.content.Context
import java.io.File

/**
 * The block log: the domains DnsVpnService blocked, kept in memory and appended one per line to
 * block_log.txt in filesDir. The listener (the dash overlay) hears of each one, on the VPN's thread.
 */
object BlockLog {

    private var file: File? = null
    private val domains = ArrayList<String>()

    @Volatile
    var listener: (() -> Unit)? = null

    val count: Int
        @Synchronized get() = domains.size

    val last: String?
        @Synchronized get() = domains.lastOrNull()

    /**
     * Reads back the saved log, so the count goes on from the last run.
     */
    @Synchronized
    fun init(context: Context) {
        val f = File(context.filesDir, "block_log.txt")
        file = f
        domains.clear()
        if (f.exists()) f.readLines().filterTo(domains) { it.isNotBlank() }
    }

    fun add(domain: String) {
        synchronized(this) {
            domains.add(domain)
            try { file?.appendText(domain + "\n") } catch (_: Exception) {}
        }
        listener?.invoke()
    }
}
