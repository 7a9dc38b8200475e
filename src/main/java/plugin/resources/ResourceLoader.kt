/*
 * Builds Resources for a plugin archive by making an ApplicationInfo that carries the host's
 * package name and uid, pointing its sources at the archive, and asking PackageManager for its
 * resources. Above API 27 the archive is appended to the host's shared libraries. At API 27 and
 * below it becomes the single source, and the result is wrapped with the host resources in
 * MixResources. If PackageManager rejects that info, the code parses the archive and retries with
 * the parsed info. Other functions build a byte key from platform, display, configuration and file
 * state, or create archive handles. The public Static functions only delegate.
 */
package plugin.resources

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper

import loader.factory.PluginResourcesFactory

import archive.ArchiveSource

import config.archive.ArchiveOptions

import handle.api.ArchiveHandle

import compat.MixResources

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CountDownLatch

import pmcompat.PackageInfoFlagsCompat

import core.error.exception.CodedException

import handleimpl.DefaultArchiveHandle

import legacy.resources.LegacyConfiguredResources

import posix.alias.impl.AliasFileSystem

import support.config.ConfigResourcesSupport

object ResourceLoader {

    /**
     * Mutates mutableBase in place: the base APK stays the host's and the archive is appended last
     * to shared libraries. Host list null gives [archive], an empty host array gives [archive],
     * and ["a.apk"] gives ["a.apk", archive].
     */
    private fun addSharedLibrary(mutableBase: ApplicationInfo, host: ApplicationInfo, archiveFilePath: String) {
        mutableBase.publicSourceDir = host.publicSourceDir
        mutableBase.sourceDir = host.sourceDir
        val sharedLibraryFiles = host.sharedLibraryFiles
        mutableBase.sharedLibraryFiles = if (sharedLibraryFiles == null) {
            arrayOf(archiveFilePath)
        } else {
            val ret = ArrayList<String>(2)
            if (sharedLibraryFiles.isNotEmpty()) {
                ret.ensureCapacity(ret.size + sharedLibraryFiles.size)
                Collections.addAll(ret, *sharedLibraryFiles)
            }
            ret.add(archiveFilePath)
            ret.toTypedArray()
        }
    }

    /**
     * The shared library added is resourcesFilePath, not archiveFilePath; the factory receives
     * both paths, the host info and the host resources.
     */
    private fun createPluginResources(
        archiveFilePath: String,
        resourcesFilePath: String,
        configurationContext: Context,
        config: Configuration?,
    ): Resources {
        val host = configurationContext.applicationInfo
        val mutableBase = ApplicationInfo().apply {
            this.packageName = host.packageName
            this.uid = host.uid
        }
        addSharedLibrary(mutableBase, host, resourcesFilePath)
        mutableBase.splitSourceDirs = host.splitSourceDirs
        mutableBase.splitPublicSourceDirs = host.splitPublicSourceDirs
        return PluginResourcesFactory.create(
            configurationContext.packageManager,
            mutableBase,
            config,
            archiveFilePath,
            resourcesFilePath,
            host,
            configurationContext.resources,
        )
    }

    /**
     * Builds the same base as createPluginResources but hands the already loaded archiveResource
     * to createMixed.
     */
    private fun createMixedResources(
        archiveFilePath: String,
        resourcesFilePath: String,
        configurationContext: Context,
        config: Configuration?,
        archiveResource: Resources,
    ): Resources {
        val host = configurationContext.applicationInfo
        val mutableBase = ApplicationInfo().apply {
            this.packageName = host.packageName
            this.uid = host.uid
        }
        addSharedLibrary(mutableBase, host, resourcesFilePath)
        mutableBase.splitSourceDirs = host.splitSourceDirs
        mutableBase.splitPublicSourceDirs = host.splitPublicSourceDirs
        return PluginResourcesFactory.createMixed(
            configurationContext.packageManager,
            mutableBase,
            config,
            archiveFilePath,
            resourcesFilePath,
            archiveResource,
            configurationContext.resources,
            host,
        )
    }

    /**
     * Replaces only exact string matches of fromPath across source, split and shared-library
     * paths; null arrays stay null. For example, sharedLibraryFiles ["h.apk", "/a"] with "/a" to
     * "/b" becomes ["h.apk", "/b"].
     */
    private fun ApplicationInfo.replaceSourcePath(
        fromPath: String,
        toPath: String,
    ) {
        if (fromPath == toPath) return
        if (sourceDir == fromPath) {
            sourceDir = toPath
        }
        if (publicSourceDir == fromPath) {
            publicSourceDir = toPath
        }
        splitSourceDirs = splitSourceDirs?.map { path ->
            if (path == fromPath) toPath else path
        }?.toTypedArray()
        splitPublicSourceDirs = splitPublicSourceDirs?.map { path ->
            if (path == fromPath) toPath else path
        }?.toTypedArray()
        sharedLibraryFiles = sharedLibraryFiles?.map { path ->
            if (path == fromPath) toPath else path
        }?.toTypedArray()
    }

    /**
     * Field order is fixed, and any reordering changes every key. A null config writes -1 for each
     * of the eight configuration ints, so it cannot collide with a config whose values are all 0.
     */
    private fun computeAliasKey(
        context: Context,
        config: Configuration?,
        archivePath: String,
    ): ByteArray {
        return ConfigResourcesSupport.runCatchingWithCode("SHADOW_CONFIG_RESOURCES_ALIAS_KEY_FAILED") {
            // key built from platform, display and configuration state plus the archive's file stamp
            val output = ByteArrayOutputStream()
            val data = DataOutputStream(output)
            data.writeInt(Build.VERSION.SDK_INT)
            data.writeFloat(context.resources.displayMetrics.density)
            data.writeInt(config?.orientation ?: -1)
            data.writeInt(config?.mcc ?: -1)
            data.writeInt(config?.mnc ?: -1)
            data.writeInt(config?.densityDpi ?: -1)
            data.writeInt(config?.screenWidthDp ?: -1)
            data.writeInt(config?.screenHeightDp ?: -1)
            data.writeInt(config?.smallestScreenWidthDp ?: -1)
            data.writeInt(config?.screenLayout ?: -1)
            // The archive stamp comes last, so replacing or touching the file changes the key even
            // when the display and configuration are the same.
            writeFileStamp(data, archivePath)
            data.flush()
            output.toByteArray()
        }
    }

    /**
     * A length of -1 marks null, which keeps null distinct from an empty string (length 0).
     */
    private fun writeNullableString(data: DataOutputStream, value: String?) {
        if (value == null) {
            data.writeInt(-1)
            return
        }
        // Encoded as UTF-8. The length written is the byte count, not the char count.
        val bytes = value.toByteArray(Charsets.UTF_8)
        data.writeInt(bytes.size)
        data.write(bytes)
    }

    /**
     * For a non-null path it writes the path, the canonical path, the length and the modification
     * time. canonicalPath can throw IOException, and java.io.File reports 0 for the length and
     * time of a missing file.
     */
    private fun writeFileStamp(data: DataOutputStream, path: String?) {
        writeNullableString(data, path)
        if (path == null) return
        val file = File(path)
        writeNullableString(data, file.canonicalPath)
        data.writeLong(file.length())
        data.writeLong(file.lastModified())
    }

    /**
     * Picks one route. A null config uses the plain lookup, and API 31 and above use the overload
     * that takes a config. Below that, a configuration on an API that needs provenance throws;
     * otherwise LegacyConfiguredResources builds the result. For example, API 29 with a config and
     * requiresProvenance true throws CodedException.
     */
    private fun resolveResources(
        packageManager: PackageManager,
        applicationInfo: ApplicationInfo,
        config: Configuration?,
        classLoader: ClassLoader,
        requiresProvenance: Boolean,
    ): Resources {
        if (config == null) {
            return packageManager.getResourcesForApplication(applicationInfo)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return packageManager.getResourcesForApplication(applicationInfo, config)
        }
        if (requiresProvenance) {
            throw CodedException(
                "SHADOW_CONFIG_RESOURCES_PROVENANCE_FAILED",
                IOException("API 28-30 configured resources require provenance inputs")
            )
        }
        return LegacyConfiguredResources.create(applicationInfo, config, classLoader)
    }

    /**
     * The host's shared libraries are kept as they are; the archive is not added to them.
     */
    private fun ApplicationInfo.setLegacySingleSource(host: ApplicationInfo, path: String) {
        // single source path instead of a shared library list
        publicSourceDir = path
        sourceDir = path
        sharedLibraryFiles = host.sharedLibraryFiles
    }

    private fun loadPluginResources(
        archiveFilePath: String,
        hostAppContext: Context,
        config: Configuration?,
        resourcesFilePath: String,
    ): Resources {
        val pm = hostAppContext.packageManager
        val host = hostAppContext.applicationInfo
        val mutableBase = ApplicationInfo().apply {
            this.packageName = host.packageName
            this.uid = host.uid
        }
        // This boundary must match the MixResources check below.
        if (Build.VERSION.SDK_INT > MAX_API_FOR_MIX_RESOURCES) {
            addSharedLibrary(mutableBase, host, resourcesFilePath)
        } else {
            mutableBase.setLegacySingleSource(host, resourcesFilePath)
        }

        return try {
            val ret = resolveResources(
                pm,
                mutableBase,
                config,
                hostAppContext.classLoader,
                ConfigResourcesSupport.requiresProvenance(Build.VERSION.SDK_INT),
            )

            if (Build.VERSION.SDK_INT > MAX_API_FOR_MIX_RESOURCES) {
                ret
            } else {
                // At API 27 and below the archive resources are combined with the host resources.
                MixResources(ret, hostAppContext.resources)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            if (ConfigResourcesSupport.requiresProvenance(Build.VERSION.SDK_INT)) {
                throw CodedException("SHADOW_CONFIG_RESOURCES_LOAD_FAILED", e)
            }

            // API 33 and above need the flags object overload; both branches request activities
            // only. A failed parse rethrows the original exception wrapped in RuntimeException.
            val packageArchiveInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageArchiveInfo(archiveFilePath, PackageInfoFlagsCompat.activities())
            } else {
                pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES)
            } ?: throw RuntimeException(e)
            // Copies the parsed info so the path replacement below edits its own instance.
            val archiveAppInfo = ApplicationInfo(packageArchiveInfo.applicationInfo)

            // The parse read archiveFilePath, but resources must come from resourcesFilePath.
            archiveAppInfo.replaceSourcePath(archiveFilePath, resourcesFilePath)
            // This result is never wrapped in MixResources, even at API 27 and below.
            resolveResources(
                pm,
                archiveAppInfo,
                config,
                hostAppContext.classLoader,
                ConfigResourcesSupport.requiresProvenance(Build.VERSION.SDK_INT),
            )
        }
    }

    /**
     * Uses the archive path for both inputs, which makes the fallback's replaceSourcePath a no-op.
     */
    private fun loadArchiveResources(
        archiveFilePath: String,
        context: Context,
        config: Configuration?,
    ): Resources {
        return loadPluginResources(
            archiveFilePath,
            context,
            config,
            archiveFilePath
        )
    }

    /**
     * Posts a task that touches packageManager and resources on the main looper and blocks until
     * it has run. countDown sits in finally so a throwing task still releases the caller. It must
     * not be called on the main thread, because that thread would wait on a task it can never run.
     */
    private fun Context.awaitMainThread() {
        val latch = CountDownLatch(1)
        Handler(Looper.getMainLooper()).post {
            try {
                packageManager
                resources
            } finally {
                latch.countDown()
            }
        }
        latch.await()
    }

    /**
     * Shared boundary for both version checks in loadPluginResources.
     */
    const val MAX_API_FOR_MIX_RESOURCES = 27

    /**
     * Loads with a null config, so resolveResources always takes the plain lookup here.
     */
    fun loadArchive(archiveFilePath: String, hostAppContext: Context): Resources {
        hostAppContext.awaitMainThread()
        return loadArchiveResources(archiveFilePath, hostAppContext, null)
    }

    fun createArchiveHandle(archiveFilePath: String): ArchiveHandle {
        return createArchiveHandleWith(archiveFilePath, null)
    }

    /**
     * options may be null; createArchiveHandle passes null.
     */
    fun createArchiveHandleWith(archiveFilePath: String, options: ArchiveOptions?): ArchiveHandle {
        val archiveSource = ArchiveSource(File(archiveFilePath), AliasFileSystem.INSTANCE)
        return DefaultArchiveHandle(options, archiveFilePath, archiveSource)
    }

    /**
     * Public entry points from here down forward their arguments unchanged to the private
     * functions above.
     */
    fun computeAliasKeyStatic(hostAppContext: Context, config: Configuration?, archiveFilePath: String): ByteArray {
        return computeAliasKey(hostAppContext, config, archiveFilePath)
    }

    fun writeNullableStringStatic(data: DataOutputStream, value: String?) {
        writeNullableString(data, value)
    }

    fun writeFileStampStatic(data: DataOutputStream, path: String?) {
        writeFileStamp(data, path)
    }

    fun createPluginResourcesStatic(
        archiveFilePath: String,
        resourcesFilePath: String,
        hostAppContext: Context,
        config: Configuration?,
    ): Resources {
        return createPluginResources(archiveFilePath, resourcesFilePath, hostAppContext, config)
    }

    fun createMixedResourcesStatic(
        archiveFilePath: String,
        resourcesFilePath: String,
        hostAppContext: Context,
        config: Configuration?,
        archiveResource: Resources,
    ): Resources {
        return createMixedResources(
            archiveFilePath,
            resourcesFilePath,
            hostAppContext,
            config,
            archiveResource,
        )
    }

    fun loadPluginResourcesStatic(
        archiveFilePath: String,
        context: Context,
        config: Configuration?,
        resourcesFilePath: String,
    ): Resources {
        return loadPluginResources(
            archiveFilePath,
            context,
            config,
            resourcesFilePath,
        )
    }

    fun loadArchiveResourcesStatic(
        archiveFilePath: String,
        context: Context,
        config: Configuration?,
    ): Resources {
        return loadArchiveResources(archiveFilePath, context, config)
    }
}
