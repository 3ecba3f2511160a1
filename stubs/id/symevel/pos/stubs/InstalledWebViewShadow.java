// Stand-in for the device's installed WebView provider, which Robolectric lacks: Capacitor's Bridge reads
// the provider's package and version through WebView.getCurrentWebViewPackage() before it loads the page.
// Registered for every Robolectric run in src/test/resources/robolectric.properties.
package id.symevel.pos.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class InstalledWebViewShadow extends ShadowWebView {
    /**
     * Returns a fixed package and version, unlike Android, which reports the installed WebView
     * provider.
     */
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.6099.230";
        return info;
    }
}
