/*
 * Forwards the host's surface and input-queue callbacks to the plugin activity. Each
 * SurfaceInputHost method casts the inherited pluginActivity to PluginMergeActivity and passes its
 * arguments through unchanged. Package-manager lookups get a wrapper that pairs the plugin's
 * package manager, found through the plugin activity's class loader, with the host's own package
 * manager.
 */
package nativeactivity

import android.content.pm.PackageManager
import android.view.InputQueue
import android.view.SurfaceHolder

import runtime.pm.PluginPackageManagerWrapper

import com.lark.shadow.core.runtime.PackageManagerInvokeRedirect

import di.DI

import delegate.base.PluginActivityDelegate

import bridanex.SurfaceInputHost

import shadow.runtime.PluginMergeActivity

class PluginSurfaceActivity(mDI: DI) : PluginActivityDelegate(mDI), SurfaceInputHost {
    /**
     * The cast is unchecked, so every forwarding call throws ClassCastException if pluginActivity
     * is not a PluginMergeActivity.
     */
    private fun getShadowActivity(): PluginMergeActivity {
        return pluginActivity as PluginMergeActivity
    }

    override fun surfaceCreated2(holder: SurfaceHolder) {
        getShadowActivity().surfaceCreated(holder)
    }

    override fun notifyStopped() {
        getShadowActivity().onGlobalLayout()
    }

    override fun surfaceRedrawNeeded2(holder: SurfaceHolder) {
        getShadowActivity().surfaceRedrawNeeded(holder)
    }

    /**
     * A new wrapper is built on every call; nothing is cached between calls.
     */
    override fun getPackageManager(): PackageManager {
        return PluginPackageManagerWrapper(
            PackageManagerInvokeRedirect.getPluginPackageManager(getShadowActivity().getClassLoader()),
            getHostDelegator().superGetPackageManager()
        )
    }

    override fun surfaceChanged2(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        getShadowActivity().surfaceChanged(holder, format, w, h)
    }

    override fun onInputQueueCreated2(queue: InputQueue) {
        getShadowActivity().onInputQueueCreated(queue)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        getShadowActivity().surfaceDestroyed(holder)
    }

    override fun onInputQueueDestroyed(queue: InputQueue) {
        getShadowActivity().onInputQueueDestroyed(queue)
    }
}
