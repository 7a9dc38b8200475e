/*
 * Deferred action that unregisters one service from its ServiceManager: invoking it removes the
 * component's entries from the service, binder, connection and started-service maps, then calls
 * onDestroy on the removed service and returns UnitValue.INSTANCE as an empty result.
 */
package shadow.service;

import android.content.ComponentName;

import com.lark.shadow.core.runtime.ShadowService;

import checks.Checks;

import runtime.core.unit.UnitValue;

import runtime.function.Action;

import runtime.lambda.AbstractLambda;

import shadow.service.manager.ServiceManager;

public final class ServiceRemovalTask
    extends AbstractLambda
    implements Action
    {
    public final ComponentName serviceName;
    public final ServiceManager owner;

    public ServiceRemovalTask(
            final ServiceManager owner, final ComponentName serviceName)
            {
            super(0);
            this.owner = owner;
            this.serviceName = serviceName;
            }

    @Override
    public Object invoke ()
        {
        removeService ();
        return UnitValue.INSTANCE;
        }

    // Drops every record of the service and destroys it.
    public final void removeService ()
        {
        // Only this removal's value is kept, since it is the service to destroy.
        final ShadowService service = ServiceManager.getServiceMap (this.owner).remove (this.serviceName);
        ServiceManager.getBinderMap (this.owner).remove (this.serviceName);
        ServiceManager.getConnectionMap (this.owner).remove (this.serviceName);
        ServiceManager.getStartedServiceMap (this.owner).remove (this.serviceName);

        // The null check comes after all four removals, so an unknown name still has its other
        // entries cleared before this fails.
        Checks.checkNotNull (service);
        service.onDestroy ();
        }
    }
