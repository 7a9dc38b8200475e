/*
 * Shows up to two overlay windows from a foreground service: onCreate restores their saved states,
 * the companion setters switch them while the service lives, and onDestroy removes both. The
 * static instance links companion calls to the live service, and those calls do nothing while it
 * is null. The dash repaints on main-thread posts from BlockLog's listener. The control repaints
 * on VPN state changes, so its label changes only after DnsVpnService updates running, not on the
 * click itself.
 */
package com.brarolix.xin.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.brarolix.xin.util.BlockLog

/**
 * Keeps the floating overlays: the dash (灵动岛), a pill at the top centre with the block count
 * and the last blocked domain, and the control (悬浮窗控制拦截), a button that starts or stops
 * DnsVpnService. Which of them show is saved in "caka_prefs" by the settings screen.
 */
class FloatService : Service() {

    private lateinit var windowManager: WindowManager
    private var dashView: TextView? = null
    private var controlView: TextView? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Started by startForegroundService, so it must go to the foreground at once.
        startForeground(1, notification(this, "悬浮窗运行中"))
        // Published here so companion calls and VPN state changes reach this service; onDestroy
        // clears it again.
        instance = this
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val prefs = getSharedPreferences("caka_prefs", MODE_PRIVATE)
        showDash(prefs.getBoolean("dash_enabled", false))
        showControl(prefs.getBoolean("control_enabled", false))
    }

    override fun onDestroy() {
        // Hiding the dash also clears BlockLog's listener, so later blocks stop posting repaints
        // to this service.
        showDash(false)
        showControl(false)
        instance = null
        super.onDestroy()
    }

    private fun pill(color: Int): TextView {
        val density = resources.displayMetrics.density
        return TextView(this).apply {
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 13f
            // Sizes are given in dp and scaled by density; on a 3.0 screen the 16 and 6 dp padding
            // becomes 48 and 18 px, and the corners 60 px.
            setPadding((16 * density).toInt(), (6 * density).toInt(), (16 * density).toInt(), (6 * density).toInt())
            background = GradientDrawable().apply {
                cornerRadius = 20 * density
                setColor(color)
            }
        }
    }

    private fun addOverlay(view: View, gravity: Int) {
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = gravity
        // y moves the dash 8 dp down from the top edge, and moves the vertically centred control 8
        // dp off centre.
        params.y = (8 * resources.displayMetrics.density).toInt()
        windowManager.addView(view, params)
    }

    private fun showDash(show: Boolean) {
        // Returns early when the overlay is already in the asked state, so repeated calls neither
        // add a second window nor remove a missing one.
        if (show == (dashView != null)) return
        if (show) {
            dashView = pill(0xFF1C1C1E.toInt()).also { addOverlay(it, Gravity.TOP or Gravity.CENTER_HORIZONTAL) }
            // The listener runs on the thread that logged the block, so the repaint is posted to
            // the main looper.
            BlockLog.listener = { main.post { refreshDash() } }
            refreshDash()
        } else {
            BlockLog.listener = null
            windowManager.removeView(dashView)
            dashView = null
        }
    }

    private fun refreshDash() {
        val last = BlockLog.last
        // With 12 blocks, the last being ads.example, this reads "已拦截 12 · ads.example"; with
        // none, just "已拦截 0".
        dashView?.text = "已拦截 ${BlockLog.count}" + if (last != null) " · $last" else ""
    }

    private fun showControl(show: Boolean) {
        if (show == (controlView != null)) return
        if (show) {
            controlView = pill(0xFF8E8E93.toInt()).also {
                it.setOnClickListener { toggleInterception() }
                addOverlay(it, Gravity.CENTER_VERTICAL or Gravity.END)
            }
            refreshControl()
        } else {
            windowManager.removeView(controlView)
            controlView = null
        }
    }

    private fun refreshControl() {
        val on = DnsVpnService.running
        controlView?.text = if (on) "拦截中" else "已停止"
        (controlView?.background as? GradientDrawable)?.setColor(if (on) 0xFF34C759.toInt() else 0xFF8E8E93.toInt())
    }

    /**
     * Sends DnsVpnService the same intents as the settings screen's applyBlockList.
     */
    private fun toggleInterception() {
        val intent = Intent(this, DnsVpnService::class.java)
        // Stopping uses plain startService; starting needs startForegroundService because
        // DnsVpnService calls startForeground at once.
        if (DnsVpnService.running) {
            startService(intent.setAction(DnsVpnService.ACTION_STOP))
        } else {
            startForegroundService(intent.setAction(DnsVpnService.ACTION_START))
        }
    }

    companion object {
        private const val CHANNEL = "caka"
        /**
         * A getter, so each use builds a new Handler, but every one of them posts to the main
         * thread.
         */
        private val main get() = Handler(Looper.getMainLooper())
        private var instance: FloatService? = null

        @JvmStatic
        fun isRunning(): Boolean = instance != null

        @JvmStatic
        fun isDashShowing(): Boolean = instance?.dashView != null

        @JvmStatic
        fun isControlShowing(): Boolean = instance?.controlView != null

        @JvmStatic
        fun setDashEnabled(show: Boolean) {
            instance?.showDash(show)
        }

        @JvmStatic
        fun setControlEnabled(show: Boolean) {
            instance?.showControl(show)
        }

        /** Called by DnsVpnService whenever interception starts or stops. */
        fun vpnStateChanged() {
            // Posted because running is set on whichever thread starts or stops the VPN, while
            // views must be touched on the main thread.
            main.post { instance?.refreshControl() }
        }

        /** The foreground notification both services show. */
        fun notification(context: Context, text: String): Notification {
            val manager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "CakaYuka", NotificationManager.IMPORTANCE_LOW))
            return Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(text)
                .build()
        }
    }
}
