package com.brarolix.xin.service

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor

import com.CakaYuka.R
import com.brarolix.xin.filter.CloudRules
import com.brarolix.xin.filter.DnsFilter
import com.brarolix.xin.util.BlockLog

import kotlinx.coroutines.runBlocking

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * The DNS-blocking VPN. Apps are handed one fake DNS server, the only address routed into the
 * tunnel; a query for a blocked name is answered 0.0.0.0 (no answer for other types) and logged
 * in BlockLog, any other is sent to the network's own DNS server and its reply handed back.
 */
class DnsVpnService : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null
    private var worker: Thread? = null
    private val forwarders = Executors.newFixedThreadPool(4)

    @Volatile
    var filter: DnsFilter? = null

    /** The DNS servers of the network in use, taken before the VPN comes up. */
    @Volatile
    var upstream: List<InetSocketAddress> = emptyList()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start()
            ACTION_STOP -> stop()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stop()
        forwarders.shutdownNow()
        super.onDestroy()
    }

    @Synchronized
    private fun start() {
        // Started by startForegroundService, so it must go to the foreground at once.
        startForeground(2, FloatService.notification(this, "DNS 拦截运行中"))
        if (worker == null) worker = Thread({ run() }, "dns-vpn").apply { start() }
    }

    @Synchronized
    private fun stop() {
        worker = null
        try { tunnel?.close() } catch (_: IOException) {}
        tunnel = null
        running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun run() {
        CloudRules.url = getString(R.string.cloud_rules_url)
        val dnsFilter = DnsFilter(this)
        runBlocking { dnsFilter.load() }
        filter = dnsFilter
        val connectivity = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        upstream = connectivity.getLinkProperties(connectivity.activeNetwork)?.dnsServers.orEmpty()
            .map { InetSocketAddress(it, 53) }

        val tunnelAddress = InetAddress.getByName(TUNNEL_ADDRESS)
        val fakeDns = InetAddress.getByName(FAKE_DNS)
        val builder = Builder()
            .setSession("CakaYuka")
            .addAddress(tunnelAddress, 32)
            .addDnsServer(fakeDns)
            .addRoute(fakeDns, 32)
            .setBlocking(true)
        // The apps chosen in the picker; with none, every app goes through (未指定 · 拦截所有应用).
        getSharedPreferences("missxin_app_filter", MODE_PRIVATE).getStringSet("blocked_apps", null)?.forEach {
            try { builder.addAllowedApplication(it) } catch (_: PackageManager.NameNotFoundException) {}
        }
        // Null means the user has not consented to the VPN.
        val fd = builder.establish() ?: return stop()
        synchronized(this) {
            if (worker !== Thread.currentThread()) return fd.close()
            tunnel = fd
            running = true
        }
        loop(fd)
    }

    private fun loop(fd: ParcelFileDescriptor) {
        val input = FileInputStream(fd.fileDescriptor)
        val output = FileOutputStream(fd.fileDescriptor)
        val buffer = ByteArray(32767)
        try {
            while (true) {
                val length = input.read(buffer)
                if (length < 0) break
                val packet = buffer.copyOf(length)
                forwarders.execute {
                    val reply = try { handlePacket(packet) } catch (_: Exception) { null }
                    if (reply != null) synchronized(output) { try { output.write(reply) } catch (_: IOException) {} }
                }
            }
        } catch (_: IOException) {
            // The tunnel was closed by stop().
        }
    }

    /**
     * The reply to one IPv4 packet from the tunnel, or null when it is no DNS query over UDP or
     * the upstream server gives no answer.
     */
    fun handlePacket(packet: ByteArray): ByteArray? {
        if (packet.size < 28 || packet[0].toInt() shr 4 != 4 || packet[9].toInt() != 17) return null
        val ihl = (packet[0].toInt() and 0x0F) * 4
        val end = minOf(packet.size, u16(packet, 2))
        if (end < ihl + 8 + 12 || u16(packet, ihl + 2) != 53) return null
        val query = packet.copyOfRange(ihl + 8, end)

        // The question name, label by label from offset 12; typeAt is where QTYPE follows it.
        val labels = ArrayList<String>()
        var typeAt = 12
        while (true) {
            if (typeAt >= query.size) return null
            val length = query[typeAt].toInt() and 0xFF
            if (length == 0) break
            if (length > 63 || typeAt + 1 + length > query.size) return null
            labels.add(String(query, typeAt + 1, length, Charsets.US_ASCII))
            typeAt += 1 + length
        }
        typeAt++
        if (typeAt + 4 > query.size) return null
        val name = labels.joinToString(".")

        val answer = if (filter?.isBlocked(name) == true) {
            BlockLog.add(name)
            blockedAnswer(query, typeAt)
        } else {
            forward(query) ?: return null
        }
        return udpReply(packet, ihl, answer)
    }

    /**
     * The query's header and question, turned into a reply: an A question gets one 0.0.0.0
     * answer, any other none.
     */
    private fun blockedAnswer(query: ByteArray, typeAt: Int): ByteArray {
        val isA = u16(query, typeAt) == 1
        val questionEnd = typeAt + 4
        val reply = query.copyOf(questionEnd + if (isA) 16 else 0)
        reply[2] = (0x80 or (query[2].toInt() and 0x79)).toByte() // QR, with the query's opcode and RD
        reply[3] = 0x80.toByte() // RA, no error
        put16(reply, 4, 1)
        put16(reply, 6, if (isA) 1 else 0)
        put16(reply, 8, 0)
        put16(reply, 10, 0)
        if (isA) {
            // Name pointer to offset 12, type A, class IN, TTL 60, 4 bytes of 0.0.0.0.
            byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 0, 0, 0, 0)
                .copyInto(reply, questionEnd)
        }
        return reply
    }

    private fun forward(query: ByteArray): ByteArray? {
        for (server in upstream) {
            try {
                DatagramSocket().use { socket ->
                    // Keeps the query out of the tunnel.
                    protect(socket)
                    socket.soTimeout = 5000
                    socket.send(DatagramPacket(query, query.size, server))
                    val reply = DatagramPacket(ByteArray(4096), 4096)
                    socket.receive(reply)
                    return reply.data.copyOf(reply.length)
                }
            } catch (_: IOException) {
                // Try the next server.
            }
        }
        return null
    }

    /**
     * An IPv4/UDP packet back to the sender of request: addresses and ports swapped.
     */
    private fun udpReply(request: ByteArray, ihl: Int, payload: ByteArray): ByteArray {
        val reply = ByteArray(28 + payload.size)
        reply[0] = 0x45
        put16(reply, 2, reply.size)
        reply[8] = 64
        reply[9] = 17
        request.copyInto(reply, 12, 16, 20)
        request.copyInto(reply, 16, 12, 16)
        put16(reply, 10, checksum(reply, 20))
        request.copyInto(reply, 20, ihl + 2, ihl + 4)
        request.copyInto(reply, 22, ihl, ihl + 2)
        put16(reply, 24, 8 + payload.size)
        // A UDP checksum of 0 means none, which IPv4 allows.
        payload.copyInto(reply, 28)
        return reply
    }

    companion object {
        const val ACTION_START = "com.brarolix.xin.START"
        const val ACTION_STOP = "com.brarolix.xin.STOP"
        private const val TUNNEL_ADDRESS = "10.111.222.1"
        private const val FAKE_DNS = "10.111.222.2"

        /** Whether the tunnel is up; the control overlay shows it. */
        @Volatile
        var running = false
            private set(value) {
                field = value
                FloatService.vpnStateChanged()
            }

        private fun u16(data: ByteArray, at: Int) = (data[at].toInt() and 0xFF shl 8) or (data[at + 1].toInt() and 0xFF)

        private fun put16(data: ByteArray, at: Int, value: Int) {
            data[at] = (value shr 8).toByte()
            data[at + 1] = value.toByte()
        }

        /** The Internet checksum of the first length bytes. */
        private fun checksum(data: ByteArray, length: Int): Int {
            var sum = 0
            for (i in 0 until length step 2) sum += u16(data, i)
            while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
            return sum.inv() and 0xFFFF
        }
    }
}
