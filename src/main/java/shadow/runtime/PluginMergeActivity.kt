package shadow.runtime

import android.view.InputQueue
import android.view.SurfaceHolder

/**
 * Base of a plugin's native-style activity. Each hook does nothing unless the plugin overrides it.
 */
open class PluginMergeActivity {
    open fun surfaceCreated(holder: SurfaceHolder) {}

    open fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    open fun surfaceRedrawNeeded(holder: SurfaceHolder) {}

    open fun surfaceDestroyed(holder: SurfaceHolder) {}

    open fun onInputQueueCreated(queue: InputQueue) {}

    open fun onInputQueueDestroyed(queue: InputQueue) {}

    open fun onGlobalLayout() {}

    /**
     * The class loader that loaded the plugin activity's class.
     */
    open fun getClassLoader(): ClassLoader = javaClass.classLoader!!
}
