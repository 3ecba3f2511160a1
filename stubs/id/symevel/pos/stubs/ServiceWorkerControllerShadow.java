// Stand-in for the service worker controller of the device's WebView provider, which Robolectric lacks
// (its ServiceWorkerController.getInstance() throws): Capacitor's Bridge hands it the client that serves
// the app's files to service workers. Registered for every Robolectric run in robolectric.properties.
package id.symevel.pos.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkerControllerShadow {
    /**
     * Settings are always null and the client is ignored, unlike Android, where the controller
     * returns settings and keeps the client.
     */
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    public static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
