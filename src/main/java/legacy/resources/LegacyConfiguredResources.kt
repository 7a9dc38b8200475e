package legacy.resources

import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources

/**
 * Configured Resources for API 30 and below, where PackageManager has no config overload: the
 * ApplicationInfo's source dir and shared library files are added to a new AssetManager.
 */
object LegacyConfiguredResources {

    @Suppress("DEPRECATION")
    fun create(applicationInfo: ApplicationInfo, config: Configuration, classLoader: ClassLoader): Resources {
        val assets = AssetManager()
        assets.addAssetPath(applicationInfo.sourceDir)
        applicationInfo.sharedLibraryFiles?.forEach { assets.addAssetPath(it) }
        return Resources(assets, Resources.getSystem().displayMetrics, config)
    }
}
