/*
 * Keeps custom block and allow domains in two files in the app's files directory, one domain per
 * line. Every change is mirrored into NativeFilter, which does the matching and the counting. load
 * has to run first, on the IO dispatcher. It hands both files to NativeFilter, refills the sets
 * shown in the UI, marks the filter ready, then adds the fixed allow rules and the cloud block
 * rules. Until then, isBlocked answers false for every domain.
 */
package com.brarolix.xin.filter

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DnsFilter(private val context: Context) {

    private val customBlack = HashSet<String>()
    private val customWhite = HashSet<String>()
    /**
     * Set only by load and never reset.
     */
    private var isLoaded = false
    /**
     * Counts the cloud rules accepted in the latest loadBuiltinRules run.
     */
    var builtInCount = 0
        private set

    /**
     * The domain is lowercased and trimmed, so " Ads.Example " and "ads.example" are one entry. A
     * duplicate still reaches NativeFilter and rewrites the file.
     */
    fun addCustomRule(domain: String) {
        val d = domain.lowercase().trim()
        customBlack.add(d)
        NativeFilter.addRule(d, false)
        save("custom_rules.txt", customBlack)
    }

    /**
     * Removing an absent domain still calls NativeFilter and rewrites the file.
     */
    fun removeCustomRule(domain: String) {
        val d = domain.lowercase().trim()
        customBlack.remove(d)
        NativeFilter.removeRule(d, false)
        save("custom_rules.txt", customBlack)
    }

    fun addWhitelistRule(domain: String) {
        val d = domain.lowercase().trim()
        customWhite.add(d)
        NativeFilter.addRule(d, true)
        save("custom_rules_white.txt", customWhite)
    }

    fun isBlocked(domain: String): Boolean {
        if (!isLoaded) return false
        // The domain goes to NativeFilter unnormalised.
        return NativeFilter.isBlocked(domain)
    }
    /**
     * These counts come from NativeFilter, so they include built-in and cloud rules, while
     * customRules lists only user entries.
     */
    val blockedCount: Int get() = NativeFilter.getRuleCount()
    val customRules: List<String> get() = customBlack.toList().sorted()
    val whitelistRules: List<String> get() = customWhite.toList().sorted()
    val whitelistCount: Int get() = NativeFilter.getWhitelistCount()

    /**
     * Overwrites the file with the whole set; a failed write is ignored, leaving the file behind
     * the in-memory set.
     */
    private fun save(fileName: String, set: HashSet<String>) {
        try {
            context.filesDir.resolve(fileName).writeText(set.joinToString("\n"))
        } catch (_: Exception) {}
    }

    private fun loadFile(fileName: String): String {
        return try {
            val file = context.filesDir.resolve(fileName)
            // A missing or unreadable file yields "", so a first run loads no custom rules.
            if (!file.exists()) return ""
            file.inputStream().reader().use { it.readText() }
        } catch (_: Exception) { "" }
    }

    suspend fun load(): Int = withContext(Dispatchers.IO) {
        // 1. 全部用 NativeFilter 加载（一次性传入）
        val blackText = loadFile("custom_rules.txt")
        val whiteText = loadFile("custom_rules_white.txt")
        // NativeFilter receives the raw text. The sets below get trimmed lines, which are not
        // lowercased.
        NativeFilter.loadCustomRules(blackText, whiteText)

        // 2. 同步到 DnsFilter 内部集合（供 UI 显示）
        customBlack.clear()
        // Blank lines are dropped, so "a.example\n\n b.example" gives two entries.
        whiteText.lines().filter { it.isNotBlank() }.forEach { customWhite.add(it.trim()) }
        blackText.lines().filter { it.isNotBlank() }.forEach { customBlack.add(it.trim()) }

        // 3. 标记就绪
        isLoaded = true

        // 4. 加载内置白名单 + 云端拦截规则
        loadBuiltinRules()

        Log.d(TAG, "DnsFilter ready: ${NativeFilter.getRuleCount()} rules in SO")
    }

    // 加载内置白名单与云端拦截规则
    fun loadBuiltinRules() {
        // 1. 本地白名单
        builtInCount = 0
        // These two allow rules are added again on every call.
        NativeFilter.addRule("vendor.example", true)
        NativeFilter.addRule("www.vendor.example", true)

        // 2. 云端动态规则（加入拦截）
        val text = CloudRules.fetchRules() ?: return
        // A null fetch returns early, leaving builtInCount at 0. Each line goes through parseLine,
        // and null or empty results are skipped, so three lines with one rejected give
        // builtInCount 2.
        text.split("\n").forEach { body ->
            val domain = DnsBlocklistUpdater.parseLine(body)
            if (domain != null && domain.isNotEmpty()) {
                NativeFilter.addRule(domain, false)
                builtInCount++
            }
        }
    }

    companion object {
        private const val TAG = "MissXin"
    }
}
