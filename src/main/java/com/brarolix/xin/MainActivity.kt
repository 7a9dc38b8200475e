/*
 * Builds the main screen. On creation it asks for the overlay and notification permissions and
 * starts FloatService, and it preloads the app list on a background thread. It then colours the
 * system bars, inflates the layout, asks once for VPN consent and connects the bottom navigation
 * to the nav host. If the overlay permission is missing, checkFloat opens the system settings page
 * and finishes the activity, but the rest of onCreate still runs. Exceptions from the permission
 * steps and from log setup are swallowed, so they cannot stop the screen from being built.
 */
package com.brarolix.xin

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController

import com.CakaYuka.R
import com.CakaYuka.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the bottom navigation is wired, and reading it earlier throws.
     */
    private lateinit var binding: ActivityMainBinding

    private fun checkFloat() {
        // Below API 23 this does nothing: no overlay check is made and the service is not started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!android.provider.Settings.canDrawOverlays(this)) {
                startActivity(
                    android.content.Intent(
                        android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        android.net.Uri.parse("package:$packageName")
                    )
                )
                // Returning here keeps FloatService from being started while the overlay
                // permission is still missing.
                finish(); return
            }
            val intent = android.content.Intent(this, com.brarolix.xin.service.FloatService::class.java)
            // If FloatService reports it is already running, the intent goes to it through
            // startService. Otherwise it is started as a foreground service.
            if (com.brarolix.xin.service.FloatService.isRunning()) {
                startService(intent)
            } else {
                startForegroundService(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both calls share one try, so if checkFloat throws, reqNotify is skipped too.
        try { checkFloat(); reqNotify(this) } catch (_: Throwable) { }
        // 预加载应用列表（后台）
        Thread {
            com.brarolix.xin.ui.SettingsFragmentNew.loadAppsStatic(this)
        }.start()

        window.statusBarColor = 0xFFFFF0F5.toInt()
        window.navigationBarColor = 0xFFFFF0F5.toInt()
        // The light-appearance flags ask for dark bar icons, to go with the bar colour set just
        // above.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true

        // Inflation has to come before setContentView and before bottomNav is used below.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 初始化日志系统（异常安全）
        try { com.brarolix.xin.util.BlockLog.init(applicationContext) } catch (_: Throwable) {}

        // The VPN needs the user's consent once; prepare gives the consent screen until then.
        android.net.VpnService.prepare(this)?.let { activityLauncher.launch(it) }

        // 设置 Navigation
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host) as NavHostFragment
        // nav_host exists only after setContentView, and the cast throws if that fragment is not a
        // NavHostFragment.
        val navController = navHostFragment.navController
        binding.bottomNav.setupWithNavController(navController)

        // 应用列表已存在时重新加载
        if (com.brarolix.xin.ui.SettingsFragmentNew.sApps != null) {
            // This load runs on the main thread and can overlap the background load started above.
            com.brarolix.xin.ui.SettingsFragmentNew.loadAppsStatic(this)
        }
    }

    /**
     * This is registered as a property initializer, before the activity starts, as the Activity
     * Result API requires. onCreate launches it for the VPN consent screen. Its result is ignored.
     */
    private val activityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ -> }

    companion object {
        /**
         * Only on API 33 and up. Request code 10001 is passed, and this class overrides no
         * permission-result callback.
         */
        private fun reqNotify(activity: Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val permission = android.Manifest.permission.POST_NOTIFICATIONS
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(arrayOf(permission), 10001)
                }
            }
        }
    }
}
