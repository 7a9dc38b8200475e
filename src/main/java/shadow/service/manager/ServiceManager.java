package shadow.service.manager;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lark.shadow.core.runtime.ShadowService;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The records of the plugin services, each keyed by the service's ComponentName.
 */
public final class ServiceManager
    {
    // The live service objects.
    public final HashMap<ComponentName, ShadowService> serviceMap = new HashMap<> ();
    // The binder each bound service returned.
    public final HashMap<ComponentName, IBinder> binderMap = new HashMap<> ();
    // The connections bound to each service.
    public final HashMap<ComponentName, HashSet<ServiceConnection>> connectionMap = new HashMap<> ();
    // The started services, with the intent that last started each.
    public final HashMap<ComponentName, Intent> startedServiceMap = new HashMap<> ();

    public static HashMap<ComponentName, ShadowService> getServiceMap (final ServiceManager owner)
        {
        return owner.serviceMap;
        }

    public static HashMap<ComponentName, IBinder> getBinderMap (final ServiceManager owner)
        {
        return owner.binderMap;
        }

    public static HashMap<ComponentName, HashSet<ServiceConnection>> getConnectionMap (final ServiceManager owner)
        {
        return owner.connectionMap;
        }

    public static HashMap<ComponentName, Intent> getStartedServiceMap (final ServiceManager owner)
        {
        return owner.startedServiceMap;
        }
    }
