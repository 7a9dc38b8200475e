/*
 * Drives the app under Robolectric as a host would. launch opens MainActivity and returns its
 * settings fragment. Robolectric only records startService calls, so runNext takes the next
 * recorded intent, checks its class and action, builds that service from it and keeps the
 * controller so destroyServices can destroy it. The two shadows stand in for the device's VPN side
 * and read or write the companion object: the tunnel file and the list of allowed packages. Each
 * test sets preferences, rules and the tunnel file before launch. query builds raw IPv4/UDP DNS
 * packets and checksum checks reply headers.
 */
package com.brarolix.xin

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.CakaYuka.R
import com.brarolix.xin.filter.DnsFilter
import com.brarolix.xin.service.DnsVpnService
import com.brarolix.xin.service.FloatService
import com.brarolix.xin.ui.SettingsFragmentNew
import com.brarolix.xin.util.BlockLog
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWindowManagerImpl

import java.io.File
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The app's jobs from MainActivity, with the host's part done here: each service the app starts
 * is built from its recorded intent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AppTest.ShadowTunnelVpn::class, AppTest.ShadowTunnelBuilder::class])
class AppTest {

    /** The device's part of the VPN: a file stands in for the tunnel, protect has no sockets to mark. */
    @Implements(VpnService::class)
    class ShadowTunnelVpn : ShadowVpnService() {
        /**
         * Always reports success without touching the socket, so any code that protects a
         * DatagramSocket goes on as if it were exempt from the tunnel.
         */
        @Implementation
        fun protect(socket: DatagramSocket): Boolean = true
    }

    /**
     * Robolectric creates this shadow for each VpnService.Builder, so it cannot take test data
     * through a constructor; it reads and writes the companion object instead.
     */
    @Implements(VpnService.Builder::class)
    class ShadowTunnelBuilder {
        /**
         * The real builder that this shadow stands behind; addAllowedApplication returns it so the
         * app's chained builder calls keep working.
         */
        @RealObject
        lateinit var builder: VpnService.Builder

        /**
         * Every call appends, duplicates included, so a test can compare the exact packages passed
         * in call order.
         */
        @Implementation
        fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { allowed.add(packageName) }

        /**
         * With tunnel null this returns null, so the service gets no descriptor. Otherwise reads
         * and writes share one read-write file, and the VPN test finds the reply in the bytes
         * after the request it placed there.
         */
        @Implementation
        fun establish(): ParcelFileDescriptor? =
            tunnel?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_WRITE) }
    }

    /**
     * Shared by every test in the JVM, so destroyServices resets it after each one.
     */
    companion object {
        /**
         * The file the next establish opens as the tunnel; it must be set before the VPN service
         * is built.
         */
        var tunnel: File? = null
        val allowed = ArrayList<String>()
    }

    /**
     * The application whose shadow queues the intents of started activities and services, which
     * nextStarted and the drains read.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every controller runNext built; they are destroyed after each test so no service outlives
     * it.
     */
    private val services = ArrayList<ServiceController<out Service>>()

    @After
    fun destroyServices() {
        services.forEach { it.destroy() }
        // Clearing both companion fields keeps one test's tunnel file and allowed list from
        // reaching the next test's shadows.
        tunnel = null
        allowed.clear()
    }

    /**
     * Runs the tasks posted to the main looper, so UI updates posted by services or callbacks
     * happen before the assertions that follow.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): SettingsFragmentNew {
        // Without this, MainActivity asks for the permission and finishes, as the first test
        // checks.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the navigation host add its fragments before they are looked up.
        idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host)!!
        // The nav host's first child fragment is the page on show; the cast fails if the start
        // page is not the settings page.
        return host.childFragmentManager.fragments[0] as SettingsFragmentNew
    }

    /**
     * Removes the next recorded startService intent. An action of null means the intent must carry
     * no action; an empty queue makes the component lookup throw.
     */
    private fun nextStarted(type: Class<out Service>, action: String? = null): Intent {
        val intent = shadowOf(app).nextStartedService
        assertEquals(type.name, intent.component!!.className)
        assertEquals(action, intent.action)
        return intent
    }

    /** Builds the next service the app started, as the host does. */
    private fun <T : Service> runNext(type: Class<T>, action: String? = null): ServiceController<T> =
        Robolectric.buildService(type, nextStarted(type, action)).create().startCommand(0, 1).also { services.add(it) }

    /**
     * The TextViews added through the window manager, in the order they were added; other view
     * types are dropped.
     */
    private fun overlays(): List<TextView> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.filterIsInstance<TextView>()

    @Test
    fun withoutOverlayPermissionAsksForItAndFinishes() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains every started activity until the queue returns null, so the check does not depend
        // on the order.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()
        assertTrue(Settings.ACTION_MANAGE_OVERLAY_PERMISSION in started)
        assertTrue(activity.isFinishing)
        // No service is started when the activity gives up, not even the overlay service.
        assertNull(shadowOf(app).nextStartedService)
    }

    /** The README's start: the settings screen with its three cards and the bottom bar, saved to target/screenshot.png. */
    @Test
    fun startShowsSettingsScreen() {
        val fragment = launch()
        // launch starts the overlay service; building it here also checks that it is the first
        // service started.
        runNext(FloatService::class.java)
        val activity = fragment.requireActivity()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)!!
        assertEquals("设置", nav.menu.findItem(R.id.settings).title)
        assertTrue(nav.menu.findItem(R.id.settings).isChecked)
        // The fragment's root holds one vertical list: a heading at index 0, then the apps, dash
        // and control cards at 1 to 3.
        val list = (fragment.requireView() as ViewGroup).getChildAt(0) as LinearLayout
        assertEquals("设置", (list.getChildAt(0) as TextView).text)
        assertEquals(listOf(fragment.appsCard, fragment.dashCard, fragment.controlCard), (1..3).map { list.getChildAt(it) })
        // The status text for the default state, with no apps chosen.
        assertEquals("未指定 · 拦截所有应用", fragment.statusText.text)

        val root = activity.window.decorView
        // Sized from the decor view that setup laid out; createBitmap rejects a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Drawing real pixels needs the NATIVE graphics mode set on the class; the output path
        // comes from the screenshot system property if it is set.
        FileOutputStream(System.getProperty("screenshot", "target/screenshot.png")).use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    @Test
    fun cardsSaveChoiceAndToggleOverlays() {
        val fragment = launch()
        runNext(FloatService::class.java)
        val prefs = app.getSharedPreferences("caka_prefs", Context.MODE_PRIVATE)

        fragment.dashCard.performClick()
        // The default false means a true result can only come from a stored value.
        assertTrue(prefs.getBoolean("dash_enabled", false))
        assertTrue(fragment.dashCheck.isChecked)
        // Enabling the dash card adds exactly one overlay.
        assertEquals(1, overlays().size)
        fragment.dashCard.performClick()
        // Default true here, so false proves the value was written false rather than removed.
        assertFalse(prefs.getBoolean("dash_enabled", true))
        assertFalse(fragment.dashCheck.isChecked)
        assertEquals(0, overlays().size)

        fragment.controlCard.performClick()
        assertTrue(prefs.getBoolean("control_enabled", false))
        assertTrue(fragment.controlCheck.isChecked)
        // The dash overlay is off again, so the only overlay left is the control one.
        val control = overlays().single()
        assertEquals("已停止", control.text)
        control.performClick()
        // Clicking the control overlay only records a start intent for the VPN service; it is
        // checked but never built.
        nextStarted(DnsVpnService::class.java, DnsVpnService.ACTION_START)
    }

    private fun install(packageName: String, label: String) {
        val info = PackageInfo()
        info.packageName = packageName
        // The label is set as nonLocalizedLabel, so loading it needs no resources.
        info.applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
        }
        shadowOf(app.packageManager).installPackage(info)
    }

    /**
     * Takes every child of the app list as a row; the cast fails on any child that is not a
     * LinearLayout.
     */
    private fun rows(fragment: SettingsFragmentNew) =
        (0 until fragment.appListContainer.childCount).map { fragment.appListContainer.getChildAt(it) as LinearLayout }

    /**
     * Each row's tag is its ApplicationInfo; single throws if no row or more than one row has the
     * package.
     */
    private fun row(fragment: SettingsFragmentNew, packageName: String) =
        rows(fragment).single { (it.tag as ApplicationInfo).packageName == packageName }

    @Test
    fun appPickerSavesChosenAppsAndRestartsVpn() {
        // Installed before launch so that the picker lists both apps.
        install("com.example.one", "Alpha Reader")
        install("com.example.two", "Beta Tool")
        val fragment = launch()
        runNext(FloatService::class.java)

        fragment.appsCard.performClick()
        // The picker is the first child of the latest dialog's content, and its child at index 1
        // is the search field.
        val picker = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        val search = picker.getChildAt(1) as EditText
        // "beta" matches the label "Beta Tool" and "EXAMPLE.ONE" matches a package name, so the
        // search checks labels and package names and ignores case.
        search.setText("beta")
        // Filtered rows are hidden with GONE, not removed, so row() still finds them.
        assertEquals(View.GONE, row(fragment, "com.example.one").visibility)
        assertEquals(View.VISIBLE, row(fragment, "com.example.two").visibility)
        search.setText("EXAMPLE.ONE")
        assertEquals(View.VISIBLE, row(fragment, "com.example.one").visibility)
        assertEquals(View.GONE, row(fragment, "com.example.two").visibility)

        row(fragment, "com.example.two").performClick()
        assertTrue((row(fragment, "com.example.two").getChildAt(1) as CheckBox).isChecked)
        fragment.doneButton.performClick()

        // The choice is saved twice: as a string set in the preferences and as a file with one
        // package name per line, each ending in a newline.
        assertEquals(setOf("com.example.two"),
            app.getSharedPreferences("missxin_app_filter", Context.MODE_PRIVATE).getStringSet("blocked_apps", null))
        assertEquals("com.example.two\n", File(app.filesDir, "app_filter.txt").readText())
        // Saving a new choice restarts the VPN as a stop intent followed by a start intent; both
        // are only recorded.
        assertEquals(listOf(DnsVpnService.ACTION_STOP, DnsVpnService.ACTION_START),
            generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList())
        assertEquals("已指定 1 个应用", fragment.statusText.text)

        fragment.appsCard.performClick()
        // When the picker opens again, the chosen app comes first and stays checked.
        val first = rows(fragment).first()
        assertEquals("com.example.two", (first.tag as ApplicationInfo).packageName)
        assertTrue((first.getChildAt(1) as CheckBox).isChecked)
    }

    /** An IPv4/UDP packet from 10.111.222.1:40000 to the fake DNS server, asking qtype for name. */
    private fun query(name: String, qtype: Int): ByteArray {
        // A 12-byte DNS header: id 0x1234, flags 0x0100 (recursion desired), one question, no
        // other records. The name follows as length-prefixed labels, so "x.ads.example" becomes 1
        // x 3 ads 7 example. Then come a 0 that ends the name, a two-byte type of 0 and qtype, and
        // class 0 1. qtype must be below 256.
        val dns = byteArrayOf(0x12, 0x34, 0x01, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
            name.split(".").flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + listOf<Byte>(0, 0, qtype.toByte(), 0, 1)
        // Room for the 20-byte IPv4 header and the 8-byte UDP header, both zero until set.
        val packet = ByteArray(28) + dns
        // IP version 4 with a header length of 5 32-bit words, that is 20 bytes.
        packet[0] = 0x45
        // Only the low byte of the total length is set and byte 2 stays zero, so the packet must
        // be under 256 bytes.
        packet[3] = packet.size.toByte()
        // Protocol 17 is UDP.
        packet[9] = 17
        byteArrayOf(10, 111, 222.toByte(), 1, 10, 111, 222.toByte(), 2).copyInto(packet, 12)
        // Source port 0x9C40, which is 40000, and destination port 53.
        byteArrayOf(0x9C.toByte(), 0x40, 0, 53).copyInto(packet, 20)
        // UDP length is 8 header bytes plus the DNS bytes, low byte only; the UDP checksum stays
        // zero.
        packet[25] = (8 + dns.size).toByte()
        return packet
    }

    @Test
    fun vpnBlocksListedNamesForwardsOthersAndStops() {
        // The rule is saved through DnsFilter, so the filter the VPN service loads sees it.
        DnsFilter(app).addCustomRule("ads.example")
        val request = query("x.ads.example", 1)
        // The tunnel starts with just the request, so the service reads it first and its reply
        // follows it.
        tunnel = File(app.filesDir, "tunnel").apply { writeBytes(request) }
        // Both overlays are enabled and one app is chosen before launch, so the app reads them at
        // start.
        app.getSharedPreferences("caka_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("dash_enabled", true).putBoolean("control_enabled", true).commit()
        app.getSharedPreferences("missxin_app_filter", Context.MODE_PRIVATE).edit()
            .putStringSet("blocked_apps", setOf("com.example.two")).commit()
        launch()
        runNext(FloatService::class.java)
        // The destructuring relies on the dash overlay having been added before the control
        // overlay.
        val (dash, control) = overlays()
        control.performClick()
        val vpnController = runNext(DnsVpnService::class.java, DnsVpnService.ACTION_START)
        val vpn = vpnController.get()

        // The tunnel loop reads the query from the tunnel and writes the reply after it.
        val deadline = System.currentTimeMillis() + 20_000
        // Polls until the file grows past the request or 20 seconds pass; after a timeout the
        // reply is empty and the checks below fail.
        while (tunnel!!.length() <= request.size && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val reply = tunnel!!.readBytes().copyOfRange(request.size, tunnel!!.length().toInt())
        // The reply's source address is the request's destination, and the next check shows its
        // destination is the request's source.
        assertArrayEquals(request.copyOfRange(16, 20), reply.copyOfRange(12, 16))
        assertArrayEquals(request.copyOfRange(12, 16), reply.copyOfRange(16, 20))
        // Ports swapped: from 53 back to 40000.
        assertArrayEquals(byteArrayOf(0, 53, 0x9C.toByte(), 0x40), reply.copyOfRange(20, 24))
        // 0 means the reply's IPv4 header checksum is correct.
        assertEquals(0, checksum(reply))
        assertEquals(1, reply[28 + 7].toInt()) // one answer
        assertArrayEquals(byteArrayOf(0, 0, 0, 0), reply.copyOfRange(reply.size - 4, reply.size))
        // The chosen app from the preferences went to the builder as the only allowed package.
        assertEquals(listOf("com.example.two"), allowed)
        assertEquals(1, BlockLog.count)
        // The overlay texts are updated through the main looper, so it must run before they are
        // read.
        idle()
        assertEquals("已拦截 1 · x.ads.example", dash.text)
        assertEquals("拦截中", control.text)
        assertTrue(DnsVpnService.running)

        // Any other name goes to the upstream server; here a responder on this machine.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { responder ->
            Thread {
                // The responder takes one datagram of up to 512 bytes and sends back its payload
                // with 7, 7 appended, so a forwarded answer can be told from a blocked one.
                val incoming = DatagramPacket(ByteArray(512), 512)
                responder.receive(incoming)
                val answer = incoming.data.copyOf(incoming.length) + byteArrayOf(7, 7)
                responder.send(DatagramPacket(answer, answer.size, incoming.socketAddress))
            }.start()
            // Set after the service has started, so it replaces whatever upstream the service
            // chose.
            vpn.upstream = listOf(InetSocketAddress(InetAddress.getLoopbackAddress(), responder.localPort))
            val okQuery = query("ok.example", 1)
            // Called directly and synchronously; it returns the whole reply packet, and non-null
            // is asserted.
            val forwarded = vpn.handlePacket(okQuery)!!
            // Past the 28 header bytes, the reply is the query's DNS bytes plus 7, 7, so the
            // service forwarded the payload unchanged and wrapped the answer.
            assertArrayEquals(okQuery.copyOfRange(28, okQuery.size) + byteArrayOf(7, 7), forwarded.copyOfRange(28, forwarded.size))
        }
        // A forwarded name does not add to the block count.
        assertEquals(1, BlockLog.count)

        control.performClick()
        // The stop intent goes straight to the running instance with start id 2 instead of
        // building a new service.
        vpn.onStartCommand(nextStarted(DnsVpnService::class.java, DnsVpnService.ACTION_STOP), 0, 2)
        idle()
        assertFalse(DnsVpnService.running)
        assertEquals("已停止", control.text)
        assertTrue(shadowOf(vpn).isStoppedBySelf)
    }

    /**
     * One's-complement sum of the ten 16-bit words of the 20-byte IPv4 header. For a header with a
     * correct checksum field the result is 0.
     */
    private fun checksum(packet: ByteArray): Int {
        var sum = 0
        // Kotlin's named infix operators have equal precedence and group from the left, so this is
        // (byte and 0xFF) shl 8, then or the next byte.
        for (i in 0 until 20 step 2) sum += (packet[i].toInt() and 0xFF shl 8) or (packet[i + 1].toInt() and 0xFF)
        // Folds carries back in: 0x1A0F3 becomes 0xA0F3 + 1 = 0xA0F4.
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum.inv() and 0xFFFF
    }
}
