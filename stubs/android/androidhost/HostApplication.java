// Stand-in for Android's activity manager, the host's part that Robolectric lacks: a started service is
// built with Robolectric once (again after it stopped itself), each start intent reaches its
// onStartCommand, and bindService hands on its binder.
package androidhost;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;

public class HostApplication extends Application {
    private final Map<ComponentName, Service> services = new HashMap<>();
    private int lastStartId;

    @Override
    public ComponentName startService(Intent intent) {
        ComponentName component = intent.getComponent();
        Service service = services.get(component);
        if (service == null || Shadows.shadowOf(service).isStoppedBySelf()) {
            try {
                Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(serviceClass, intent).create().get();
            } catch (ClassNotFoundException e) {
                return null;
            }
            services.put(component, service);
            Shadows.shadowOf(this).setComponentNameAndServiceForBindService(component, service.onBind(intent));
        }
        service.onStartCommand(intent, 0, ++lastStartId);
        return component;
    }

    /** Robolectric ends the app after each test: its running services end with it. */
    @Override
    public void onTerminate() {
        for (Service service : services.values()) {
            if (!Shadows.shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
            }
        }
        super.onTerminate();
    }
}
