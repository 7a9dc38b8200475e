/*
 * Drives the plugin runtime's parts directly under Robolectric, the way a host would call them. It
 * covers a surface activity delegate, a page layout inflater, service removal, the app-service
 * binder stub and proxy, a host-delegating class loader and theme overlay wrapping. Small
 * recording subclasses note each call they receive, so the tests can assert both routing and
 * order. Two tests touch static state: the PackageManagerInvokeRedirect registry, and
 * RemoteServiceProxy.sDefaultImpl, which the binder test resets before and after its checks.
 */
package plugin

import android.app.ApplicationPackageManager
import android.content.ComponentName
import android.content.Context
import android.view.ContextThemeWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Binder
import android.view.InputQueue
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout

import app.ipc.IAppService
import app.ipc.AppServiceStub
import app.remote.RemoteServiceProxy

import com.CakaYuka.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lark.shadow.core.runtime.PackageManagerInvokeRedirect
import com.lark.shadow.core.runtime.ShadowService

import context.ThemedContextWrapper

import delegate.base.HostActivityDelegator

import di.DI

import material.theme.ThemeOverlayHelper

import nativeactivity.PluginSurfaceActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow

import plugin.classloading.HostDelegatingClassLoader
import plugin.marker.PluginMarker
import plugin.view.inflater.PluginLayoutInflater

import runtime.core.unit.UnitValue

import shadow.runtime.PluginMergeActivity
import shadow.service.ServiceRemovalTask
import shadow.service.manager.ServiceManager

/** The plugin runtime's parts, called as a host calls them. */
@RunWith(RobolectricTestRunner::class)
class PluginRuntimeTest {

    /**
     * The Robolectric application serves every test as the host context, and its package manager
     * as the host's.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** A class loader that notes each name it is asked for. */
    class RecordingLoader(parent: ClassLoader) : ClassLoader(parent) {
        // Holds the names in the order they were asked, duplicates included;
        // ClassLoader.loadClass(name) calls this two-argument overload, so every lookup through
        // the loader is noted before the parent search.
        val asked = ArrayList<String>()

        override fun loadClass(name: String, resolve: Boolean): Class<*> {
            asked.add(name)
            return super.loadClass(name, resolve)
        }
    }

    /**
     * Turns each surface, input-queue and layout callback into a string, so the test can compare
     * the exact sequence the delegate forwards.
     */
    class RecordingActivity : PluginMergeActivity() {
        val calls = ArrayList<String>()
        override fun surfaceCreated(holder: SurfaceHolder) { calls.add("surfaceCreated") }
        /**
         * The parameters go into the entry, so surfaceChanged(holder, 1, 2, 3) records
         * "surfaceChanged 1 2 3" and a reordered argument would show up.
         */
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { calls.add("surfaceChanged $format $width $height") }
        override fun surfaceRedrawNeeded(holder: SurfaceHolder) { calls.add("surfaceRedrawNeeded") }
        override fun surfaceDestroyed(holder: SurfaceHolder) { calls.add("surfaceDestroyed") }
        override fun onInputQueueCreated(queue: InputQueue) { calls.add("onInputQueueCreated") }
        override fun onInputQueueDestroyed(queue: InputQueue) { calls.add("onInputQueueDestroyed") }
        override fun onGlobalLayout() { calls.add("onGlobalLayout") }
    }

    /** The plugin's own package manager: it knows only the plugin's package. */
    class PluginPackages : ApplicationPackageManager(null, null) {
        /**
         * Only com.example.plugin is found; any other name throws NameNotFoundException, so the
         * host's own package must be answered from the host's manager.
         */
        override fun getPackageInfo(packageName: String, flags: Int): PackageInfo =
            if (packageName == "com.example.plugin") PackageInfo().also { it.packageName = packageName }
            else throw PackageManager.NameNotFoundException(packageName)
    }

    @Test
    fun surfaceActivityForwardsHostCallbacksAndMergesPackageManagers() {
        val plugin = RecordingActivity()
        val delegate = PluginSurfaceActivity(DI())
        delegate.pluginActivity = plugin
        // The host delegator hands back the Robolectric application's package manager as the
        // host's.
        delegate.hostDelegator = HostActivityDelegator { app.packageManager }
        val holder = SurfaceView(app).holder
        // InputQueue has no public constructor, so Robolectric's Shadow.newInstanceOf builds one.
        val queue = Shadow.newInstanceOf(InputQueue::class.java)

        delegate.surfaceCreated2(holder)
        delegate.surfaceChanged2(holder, 1, 2, 3)
        delegate.surfaceRedrawNeeded2(holder)
        delegate.surfaceDestroyed(holder)
        delegate.onInputQueueCreated2(queue)
        delegate.onInputQueueDestroyed(queue)
        queue.dispose()
        // None of these calls names onGlobalLayout, yet the expected list ends with it, so one of
        // the delegate calls above must forward it.
        delegate.notifyStopped()
        assertEquals(listOf("surfaceCreated", "surfaceChanged 1 2 3", "surfaceRedrawNeeded", "surfaceDestroyed",
            "onInputQueueCreated", "onInputQueueDestroyed", "onGlobalLayout"), plugin.calls)

        // Registered under the plugin activity's class loader, which is the key the delegate's
        // merged package manager has to find.
        PackageManagerInvokeRedirect.register(plugin.getClassLoader(), PluginPackages())
        val packages = delegate.getPackageManager()
        assertEquals("com.example.plugin", packages.getPackageInfo("com.example.plugin", 0).packageName)
        assertEquals(app.packageName, packages.getPackageInfo(app.packageName, 0).packageName)
        // A name that neither manager knows must still surface as NameNotFoundException, not as
        // null.
        try {
            packages.getPackageInfo("com.example.nobody", 0)
            fail()
        } catch (expected: PackageManager.NameNotFoundException) {
        }
    }

    @Test
    fun layoutInflaterLoadsPluginViewsThroughPageClassLoader() {
        // Wraps the test's own loader so the test can see which view classes are requested through
        // the page.
        val loader = RecordingLoader(javaClass.classLoader!!)
        val page = object : ContextThemeWrapper(app, R.style.AppTheme) {
            // The page context hands out the recording loader, which is where the inflater should
            // look for view classes.
            override fun getClassLoader() = loader
        }
        val inflater = PluginLayoutInflater(LayoutInflater.from(app), page, "main", PluginMarker())
        // A FrameLayout holding a TextInputLayout and its TextInputEditText.
        for (pageInflater in listOf(inflater, inflater.cloneInContext(page))) {
            val root = pageInflater.inflate(R.layout.mtrl_picker_text_input_date, null) as FrameLayout
            assertEquals(FrameLayout::class.java, root.javaClass)
            assertTrue(root.getChildAt(0) is TextInputLayout)
        }
        // The Material widgets appear in the layout under fully qualified names, and these checks
        // prove they were requested from the page's loader.
        assertTrue(TextInputLayout::class.java.name in loader.asked)
        assertTrue(TextInputEditText::class.java.name in loader.asked)
    }

    class CountingService : ShadowService() {
        var destroyed = 0
        override fun onDestroy() { destroyed++ }
    }

    @Test
    fun serviceRemovalClearsRecordsAndDestroysOnce() {
        val owner = ServiceManager()
        val name = ComponentName("com.example.plugin", "com.example.plugin.Sync")
        val service = CountingService()
        // All four records are filled for one name, so the removal must clear each of them.
        owner.serviceMap[name] = service
        owner.binderMap[name] = Binder()
        owner.connectionMap[name] = HashSet()
        owner.startedServiceMap[name] = Intent()

        // The task returns UnitValue.INSTANCE, calls onDestroy exactly once and leaves all four
        // maps empty.
        assertSame(UnitValue.INSTANCE, ServiceRemovalTask(owner, name).invoke())
        assertEquals(1, service.destroyed)
        assertTrue(owner.serviceMap.isEmpty() && owner.binderMap.isEmpty() && owner.connectionMap.isEmpty() && owner.startedServiceMap.isEmpty())

        // Only a binder record is left; the removal then throws NullPointerException, but the
        // binder entry is still cleared and onDestroy is not called again.
        owner.binderMap[name] = Binder()
        try {
            ServiceRemovalTask(owner, name).invoke()
            fail()
        } catch (expected: NullPointerException) {
        }
        assertTrue(owner.binderMap.isEmpty())
        assertEquals(1, service.destroyed)
    }

    class PermissionService : AppServiceStub() {
        val intents = ArrayList<Intent?>()
        override fun hasPackagePermission(packageName: String?) = packageName == "com.example.granted"
        override fun dispatchIntent(intent: Intent?): Boolean {
            intents.add(intent)
            return intent != null
        }
    }

    @Test
    fun appServiceCallsCrossTheBinder() {
        val service = PermissionService()
        // On the service's own binder, asInterface returns the stub itself, so calls in the same
        // process skip any transaction.
        assertSame(service, AppServiceStub.asInterface(service))

        // The proxy sends each call across the stub's binder, so these results have travelled
        // through a transaction.
        val proxy = RemoteServiceProxy(service)
        assertTrue(proxy.hasPackagePermission("com.example.granted"))
        assertFalse(proxy.hasPackagePermission("com.example.other"))
        assertTrue(proxy.dispatchIntent(Intent("com.example.GO")))
        assertFalse(proxy.dispatchIntent(null))
        // A null intent reaches the service as null, and the proxy returns false for it.
        assertEquals(listOf("com.example.GO", null), service.intents.map { it?.action })

        // The default is static, so it is cleared before the checks and again in finally, keeping
        // other tests unaffected.
        RemoteServiceProxy.sDefaultImpl = null
        try {
            // Passing null is refused with false, the first real implementation is accepted, and a
            // second one throws IllegalStateException.
            assertFalse(AppServiceStub.setDefaultImpl(null))
            assertTrue(AppServiceStub.setDefaultImpl(service))
            try {
                AppServiceStub.setDefaultImpl(service)
                fail()
            } catch (expected: IllegalStateException) {
            }
            // A binder that handles no call hands it to the default.
            val unhandled: IAppService = AppServiceStub.asInterface(Binder())
            assertTrue(unhandled.hasPackagePermission("com.example.granted"))
        } finally {
            RemoteServiceProxy.sDefaultImpl = null
        }
    }

    /**
     * Only names in the list go to the host loader; all other names go to the plugin loader, and
     * each recorder sees exactly its one name.
     */
    @Test
    fun hostDelegatingLoaderSplitsByListedNames() {
        val plugin = RecordingLoader(javaClass.classLoader!!)
        val host = RecordingLoader(javaClass.classLoader!!)
        val loader = HostDelegatingClassLoader(plugin, host, listOf("java.lang.String"))
        assertSame(String::class.java, loader.loadClass("java.lang.String"))
        assertSame(ArrayList::class.java, loader.loadClass("java.util.ArrayList"))
        assertEquals(listOf("java.lang.String"), host.asked)
        assertEquals(listOf("java.util.ArrayList"), plugin.asked)
        // A null name is rejected with NullPointerException rather than being passed on to either
        // loader.
        try {
            loader.loadClass(null)
            fail()
        } catch (expected: NullPointerException) {
        }
    }

    @Test
    fun themeOverlayWrapsOnce() {
        val overlay = R.style.ThemeOverlay_MaterialComponents_Dark
        // The attribute set names the overlay through materialThemeOverlay, which is the attribute
        // wrapWithOverlay reads.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark").build()
        val wrapped = ThemeOverlayHelper.wrapWithOverlay(app, attrs, 0, 0)
        assertEquals(overlay, (wrapped as ThemedContextWrapper).themeResource)
        // A context that is already wrapped comes back unchanged, so repeated inflation does not
        // stack overlays.
        assertSame(wrapped, ThemeOverlayHelper.wrapWithOverlay(wrapped, attrs, 0, 0))
        // Without the overlay attribute, the original context is returned as is.
        assertSame(app, ThemeOverlayHelper.wrapWithOverlay(app, Robolectric.buildAttributeSet().build(), 0, 0))
    }
}
