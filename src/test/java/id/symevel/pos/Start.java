/*
 * Launches MainActivity the way the launcher does and prints what came up: component, loaded URL,
 * bridge registration and orientation. main runs this class through JUnit so that Robolectric's
 * runner supplies the Android environment, prints failure traces and exits 1 on any failure.
 * MainActivityTest reuses startFromLauncher for its own launches.
 */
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
        // Running through JUnitCore is what gets RobolectricTestRunner to set up Android. A plain
        // call from main would have no application or activity support.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** MainActivity from the MAIN/LAUNCHER intent, created and resumed as the launcher does it. */
    static MainActivity startFromLauncher() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("id.symevel.pos");
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // returning it.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launch() {
        MainActivity activity = startFromLauncher();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("Launched " + activity.getComponentName().flattenToShortString());
        System.out.println("Capacitor loaded " + shadowOf(webView).getLastLoadedUrl());
        // True only if an object was registered under the name the page calls.
        System.out.println("window.AndroidNative registered: " + (shadowOf(webView).getJavascriptInterface("AndroidNative") != null));
        System.out.println("Requested orientation: "
            + (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : "unspecified"));
    }
}
