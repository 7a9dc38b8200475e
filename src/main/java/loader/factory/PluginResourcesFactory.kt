package loader.factory

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build

import compat.MixResources

import legacy.resources.LegacyConfiguredResources

object PluginResourcesFactory {

    /**
     * The plugin's Resources for the merged ApplicationInfo, which already lists the archive among
     * its shared libraries. A config is applied the way ResourceLoader.resolveResources applies it.
     */
    fun create(
        pm: PackageManager,
        applicationInfo: ApplicationInfo,
        config: Configuration?,
        archiveFilePath: String,
        resourcesFilePath: String,
        hostApplicationInfo: ApplicationInfo,
        hostResources: Resources,
    ): Resources {
        if (config == null) {
            return pm.getResourcesForApplication(applicationInfo)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return pm.getResourcesForApplication(applicationInfo, config)
        }
        return LegacyConfiguredResources.create(applicationInfo, config, javaClass.classLoader!!)
    }

    /**
     * Answers from the archive's Resources first and from the host's for what the archive lacks.
     */
    fun createMixed(
        pm: PackageManager,
        applicationInfo: ApplicationInfo,
        config: Configuration?,
        archiveFilePath: String,
        resourcesFilePath: String,
        archiveResources: Resources,
        hostResources: Resources,
        hostApplicationInfo: ApplicationInfo,
    ): Resources {
        return MixResources(archiveResources, hostResources)
    }
}
