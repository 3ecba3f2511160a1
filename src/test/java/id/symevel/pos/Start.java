package id.symevel.pos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher does, under Robolectric with the stand-ins from stubs/, and prints
 * what came up. Not a test: README's start command runs it through main.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("id.symevel.pos");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("Launched " + launcher.getComponent().flattenToShortString());
        System.out.println("Capacitor loaded " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("window.AndroidNative registered: " + (shadowOf(webView).getJavascriptInterface("AndroidNative") != null));
        System.out.println("Requested orientation: "
            + (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : "unspecified"));
    }
}
