package bridanex;

import android.content.pm.PackageManager;
import android.view.InputQueue;
import android.view.SurfaceHolder;

import host.bridge.api.HostBridge;

/**
 * Host-side callbacks for surface and input-queue events.
 */
public interface SurfaceInputHost
    extends
        HostBridge
    {
    void notifyStopped();
    PackageManager getPackageManager();

    // Surface events, each taking the SurfaceHolder concerned.
    void surfaceCreated2(SurfaceHolder holder);
    /**
     * Unlike its siblings this method has no 2 suffix; implementations must match these exact
     * names.
     */
    void surfaceDestroyed(SurfaceHolder holder);
    void surfaceChanged2(SurfaceHolder holder, int format, int width, int height);
    void surfaceRedrawNeeded2(SurfaceHolder holder);

    // Input queue events.
    void onInputQueueCreated2(InputQueue inputQueue);
    void onInputQueueDestroyed(InputQueue inputQueue);
    }
