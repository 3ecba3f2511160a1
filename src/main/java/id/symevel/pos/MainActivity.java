/*
 * Hosts a Capacitor web app in a WebView and gives the page a JavaScript object named
 * AndroidNative. Through it the page can read device details, share or save files, open system
 * screens and send raw print data to thermal printers over USB, LAN sockets, Bluetooth RFCOMM or
 * Bluetooth LE. Bridge methods run off the UI thread, so anything that touches views is posted to
 * it. Print jobs pass through one single-thread executor and run one after another. Asynchronous
 * results return to the page through emitJsEvent, which calls a window function by name if the
 * page has defined it. The first draw waits until the page calls notifyAppReady or 1.8 seconds
 * pass, and the light system-bar styling is applied again on resume, on focus gain and on every
 * insets change.
 */
package id.symevel.pos;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the WebView bridge, the Bluetooth permission round trip and the print transports. The print
 * helpers block on sleeps and latch waits, so they are run from printExecutor and not from the UI
 * thread.
 */
public class MainActivity extends BridgeActivity {
    
    /**
     * Written by notifyAppReady on the bridge thread and read by the pre-draw listener on the UI
     * thread, which is why it is volatile.
     */
    private volatile boolean isWebAppReady = false;
    /**
     * Wall-clock start of onCreate, used by the pre-draw listener to apply the 1.8 second cap.
     */
    private long launchStartMs = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Force light mode
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
        // Start launch timer
        launchStartMs = System.currentTimeMillis();

        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_NoActionBar);

        // Lock small screens to portrait; larger screens may rotate freely
        if (getResources().getConfiguration().smallestScreenWidthDp < 520) {
            // Small screen devices (phones/small tablets): lock to portrait
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // Large screen devices (large tablets/desktops): allow any orientation
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Delay content draw until WebView signals ready (max 1.8s)
        final View rootContent = findViewById(android.R.id.content);
        // If the content view is missing, no listener is added and drawing is not held back.
        if (rootContent != null) {
            rootContent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Returning false cancels this draw, so the window stays blank until the check
                    // passes. For example, at 900 ms with the page not ready the draw is skipped,
                    // and at 1801 ms it goes ahead anyway. The listener removes itself on the
                    // first pass that succeeds, so later frames are not checked.
                    long elapsed = System.currentTimeMillis() - launchStartMs;
                    if (isWebAppReady || elapsed > 1800) {
                        rootContent.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                    return false;
                }
            });
        }

        Window window = getWindow();
        if (window != null) {
            // Set light system bars status and navigation
            applySeamlessLightSystemBars();
            // Uses the same colour as the status bar set in applySeamlessLightSystemBars, so any
            // area the WebView does not cover shows the same tone.
            window.getDecorView().setBackgroundColor(Color.parseColor("#F5F6FC"));
            
            // Lindungi view root content agar tidak tertutup navbar/statusbar pada Android 15+ (exact pixels)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                View contentView = findViewById(android.R.id.content);
                if (contentView != null) {
                    ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
                        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                        // Example: with a 24 px gesture bar and the keyboard hidden, ime.bottom is
                        // 0 and the bottom padding is 24. With a 780 px keyboard shown, the
                        // padding becomes 780, so the content shrinks above the keyboard instead
                        // of being covered by it.
                        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                        
                        // Dapatkan nilai dinamis (kecil saat gestur, besar saat keyboard muncul)
                        int bottomPadding = Math.max(bars.bottom, ime.bottom);
                        
                        // Ganti padding kontainer agar tetap lembut, mulus, dan pas!
                        v.setPadding(bars.left, bars.top, bars.right, bottomPadding);
                        
                        // Pastikan tombol navigasi gestur/3-tombol tetap terang (appearance-light)
                        applySeamlessLightSystemBars();
                        
                        // CONSUMED keeps these insets from reaching child views, so the WebView
                        // does not add its own padding on top of this one.
                        return WindowInsetsCompat.CONSUMED;
                    });
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs here, in onCreate, on focus gain and on insets changes, so the bar colours and icon
        // style are set again whenever the activity returns to the foreground.
        applySeamlessLightSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus reapplies the styling; losing focus changes nothing.
        if (hasFocus) applySeamlessLightSystemBars();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // shutdownNow interrupts a running job, so a job blocked in Thread.sleep or a latch
            // wait ends through its finally or try-with-resources cleanup. Queued jobs that have
            // not started are never run, so they send no done event.
            printExecutor.shutdownNow();
        } catch (Exception ignored) {}
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only the dialog opened by ensureBluetoothReady; any other request code is passed
        // to the superclass.
        if (requestCode == REQ_BT_PERMS) {
            // The result is read again through hasBluetoothConnectPerm instead of from
            // grantResults. Only BLUETOOTH_CONNECT decides "granted", even though BLUETOOTH_SCAN
            // was requested too.
            boolean perm = hasBluetoothConnectPerm();
            // The pending id is used once and cleared. A result with no pending id reports reqId
            // as an empty string.
            String req = pendingBtPermReqId; pendingBtPermReqId = null;
            BluetoothAdapter ad = resolveBluetoothAdapter();
            // Order of precedence is DENIED, then UNSUPPORTED, then the adapter state. For
            // example, permission granted with the adapter present but off gives BT_OFF and also
            // opens the system prompt to turn Bluetooth on.
            String st = !perm ? "DENIED" : (ad == null ? "UNSUPPORTED" : (ad.isEnabled() ? "READY" : "BT_OFF"));
            if (perm && ad != null && !ad.isEnabled()) promptEnableBluetoothSafe();
            // Same event name and fields that ensureBluetoothReady sends, so one page handler
            // receives both the immediate answer and the answer after the dialog.
            try { JSONObject ev = new JSONObject(); ev.put("reqId", req == null ? "" : req); ev.put("granted", perm); ev.put("status", st); emitJsEvent("__onThermalBtPermResult", ev); } catch (Exception ignored) {}
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // ================= NATIVE BRIDGES FOR WEB VIEW =================
    public class WarungNativeBridge {
        /**
         * Ends the launch hold. The root view is invalidated on the UI thread to force a new draw
         * pass, so the pre-draw listener sees the flag without waiting for some other redraw.
         */
        @JavascriptInterface
        public void notifyAppReady() {
            isWebAppReady = true;
            // Trigger re-check of preDraw listener
            runOnUiThread(() -> {
                View rootContent = findViewById(android.R.id.content);
                if (rootContent != null) rootContent.invalidate();
            });
        }

        /**
         * Returns "AND-" plus the trimmed, upper-cased Settings.Secure.ANDROID_ID, e.g. "abcdef12"
         * becomes "AND-ABCDEF12". A null id, one shorter than six characters after trimming, or a
         * failed lookup gives an empty string, which means no id.
         */
        @JavascriptInterface
        public String getDeviceHardwareId() {
            try {
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId != null && androidId.trim().length() >= 6) {
                    return "AND-" + androidId.trim().toUpperCase();
                }
            } catch (Exception ignored) {}
            return "";
        }

        /**
         * Leaves out the manufacturer when the model already starts with it, ignoring case.
         * Manufacturer "Acme" with model "ACME X1" returns "ACME X1"; with model "X1" it returns
         * "Acme X1". An empty manufacturer matches every model, so the bare model is returned.
         */
        @JavascriptInterface
        public String getDeviceModelName() {
            try {
                String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.trim() : "";
                String model = Build.MODEL != null ? Build.MODEL.trim() : "";
                if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                    return model;
                }
                return (manufacturer + " " + model).trim();
            } catch (Exception ignored) {
                return "Android";
            }
        }

        /**
         * Passes the string to whichever app handles ACTION_VIEW for it. False only means that
         * parsing or startActivity threw, for example because no app handles the URI.
         */
        @JavascriptInterface
        public boolean openExternalUri(String uriStr) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Opens the system Bluetooth settings screen; returns false only if the launch throws.
         */
        @JavascriptInterface
        public boolean openBluetoothSettings() {
            try {
                Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Answers through the __onThermalBtPermResult event rather than a return value. With no
         * adapter it reports UNSUPPORTED at once. On S and later without BLUETOOTH_CONNECT it
         * stores reqId and shows the permission dialog; the event is then sent by
         * onRequestPermissionsResult. Otherwise it reports READY, or BT_OFF and opens the prompt
         * to turn Bluetooth on.
         */
        @JavascriptInterface
        public void ensureBluetoothReady(String reqId) {
            BluetoothAdapter ad = resolveBluetoothAdapter();
            if (ad == null) {
                try {
                    JSONObject ev = new JSONObject();
                    ev.put("reqId", reqId == null ? "" : reqId);
                    ev.put("granted", false);
                    ev.put("status", "UNSUPPORTED");
                    emitJsEvent("__onThermalBtPermResult", ev);
                } catch (Exception ignored) {}
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBluetoothConnectPerm()) {
                // Only one pending id is kept. A second call before the dialog closes replaces it,
                // and the single event carries the later id.
                pendingBtPermReqId = reqId;
                // The permission request is posted to the UI thread because bridge methods run off
                // it.
                runOnUiThread(() -> ActivityCompat.requestPermissions(
                    MainActivity.this,
                    new String[]{ Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN },
                    REQ_BT_PERMS
                ));
                return;
            }

            boolean enabled = ad.isEnabled();
            if (!enabled) promptEnableBluetoothSafe();
            try {
                JSONObject ev = new JSONObject();
                ev.put("reqId", reqId == null ? "" : reqId);
                ev.put("granted", true);
                ev.put("status", enabled ? "READY" : "BT_OFF");
                emitJsEvent("__onThermalBtPermResult", ev);
            } catch (Exception ignored) {}
        }

        /**
         * Builds one JSON snapshot: {btSupported, btPermGranted, btEnabled, printers:[{id,
         * transport, name, address, isLikelyPrinter}]}. USB rows come first, then bonded Bluetooth
         * rows. If anything throws, an error field is added and printers holds the rows collected
         * before the failure.
         */
        @JavascriptInterface
        public String listThermalPrintersJson() {
            JSONObject root = new JSONObject();
            JSONArray printers = new JSONArray();
            try {
                BluetoothAdapter ad = resolveBluetoothAdapter();
                boolean btSupported = ad != null;
                boolean btPerm = hasBluetoothConnectPerm();
                // Bonded devices are listed only when Bluetooth is supported, permitted and
                // switched on; otherwise only USB rows appear.
                boolean btEnabled = btSupported && btPerm && ad.isEnabled();
                root.put("btSupported", btSupported);
                root.put("btPermGranted", btPerm);
                root.put("btEnabled", btEnabled);

                UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
                    if (devices != null) {
                        for (UsbDevice dev : devices.values()) {
                            // USB devices with no usable bulk-out interface are skipped. Every USB
                            // row that is kept is marked isLikelyPrinter true.
                            UsbInterface printIf = findUsbPrinterInterface(dev);
                            if (printIf == null) continue;

                            // Vendor and product ids are decimal ints joined by a colon, e.g. 1234
                            // and 5678 give address "1234:5678" and id "usb:1234:5678".
                            // printViaUsbOtg matches this same form, and two units of the same
                            // model share one id.
                            String vidPid = dev.getVendorId() + ":" + dev.getProductId();
                            String displayName = dev.getProductName();
                            if (displayName == null || displayName.trim().isEmpty()) {
                                displayName = "Printer USB (" + vidPid + ")";
                            } else {
                                displayName = displayName.trim();
                            }

                            JSONObject row = new JSONObject();
                            row.put("id", "usb:" + vidPid);
                            row.put("transport", "USB");
                            row.put("name", displayName);
                            row.put("address", vidPid);
                            row.put("isLikelyPrinter", true);
                            printers.put(row);
                        }
                    }
                }

                if (btEnabled) {
                    Set<BluetoothDevice> bonded = ad.getBondedDevices();
                    if (bonded != null) {
                        for (BluetoothDevice dev : bonded) {
                            String mac = dev.getAddress();
                            if (mac == null || mac.trim().isEmpty()) continue;
                            String name = dev.getName();
                            if (name == null || name.trim().isEmpty()) {
                                name = "Bluetooth " + mac;
                            } else {
                                name = name.trim();
                            }
                            // Only DEVICE_TYPE_LE is tagged BT_BLE; classic and dual-mode devices
                            // get BT_SPP.
                            String transport = dev.getType() == BluetoothDevice.DEVICE_TYPE_LE ? "BT_BLE" : "BT_SPP";
                            JSONObject row = new JSONObject();
                            // The MAC is upper-cased with Locale.ROOT, so ids do not change with
                            // the device locale.
                            row.put("id", "bt:" + mac.toUpperCase(Locale.ROOT));
                            row.put("transport", transport);
                            row.put("name", name);
                            row.put("address", mac.toUpperCase(Locale.ROOT));
                            row.put("isLikelyPrinter", looksLikeBluetoothPrinter(name, dev.getBluetoothClass()));
                            printers.put(row);
                        }
                    }
                }

                root.put("printers", printers);
            } catch (Exception ex) {
                try { root.put("error", ex.getMessage()); root.put("printers", printers); } catch (Exception ignored) {}
            }
            return root.toString();
        }

        /**
         * Returns at once and queues the job on printExecutor, so jobs print in the order they
         * were submitted and a slow printer delays later jobs. The outcome goes to
         * __onThermalJobDone with jobId and ok, plus error on failure.
         */
        @JavascriptInterface
        public void printThermalPayloadAsync(String jobId, String transport, String address, String base64Payload) {
            printExecutor.execute(() -> {
                JSONObject ev = new JSONObject();
                try {
                    ev.put("jobId", jobId == null ? "" : jobId);
                    // Malformed or null Base64 throws, and an empty result is rejected; the catch
                    // turns both into an ok:false event. If the exception has no message, a fixed
                    // fallback message is sent.
                    byte[] bytes = Base64.decode(base64Payload, Base64.DEFAULT);
                    if (bytes == null || bytes.length == 0) throw new IOException("Data cetak kosong.");
                    // "USB", "LAN" and "BT_BLE" (trimmed, any case) select their transports. Null
                    // or any other value, "BT_SPP" included, takes the RFCOMM path, which can
                    // itself fall back to BLE.
                    String mode = transport == null ? "BT_SPP" : transport.trim().toUpperCase(Locale.ROOT);
                    if ("USB".equals(mode)) printViaUsbOtg(address, bytes);
                    else if ("LAN".equals(mode)) printViaLanSocket(address, bytes);
                    else if ("BT_BLE".equals(mode)) printViaBluetoothBleGatt(address, bytes);
                    else printViaBluetoothSppWithBleFallback(address, bytes);
                    ev.put("ok", true);
                } catch (Exception ex) {
                    try { ev.put("ok", false); ev.put("error", ex.getMessage() != null ? ex.getMessage() : "Gagal mengirim data ke printer thermal."); } catch (Exception ignored) {}
                }
                emitJsEvent("__onThermalJobDone", ev);
            });
        }

        /**
         * Writes the decoded PNG to the cache directory and opens a share chooser with a content
         * URI from the packageName + ".fileprovider" authority. Returns false on any failure,
         * including bad Base64.
         */
        @JavascriptInterface
        public boolean shareReceiptImagePng(String fileName, String base64Png, String shareText) {
            try {
                // A null name, or one not ending in .png, is replaced by the default name. Then
                // each character other than letters, digits, dot, underscore and hyphen becomes an
                // underscore, e.g. "struk 01/a.png" becomes "struk_01_a.png", so the file is
                // written directly in the cache directory.
                String safeName = (fileName == null ? "Struk_symeVel.png" : fileName.trim());
                if (!safeName.toLowerCase(Locale.ROOT).endsWith(".png")) safeName = "Struk_symeVel.png";
                safeName = safeName.replaceAll("[^a-zA-Z0-9._-]", "_");
                byte[] bytes = Base64.decode(base64Png, Base64.DEFAULT);
                File outFile = new File(getCacheDir(), safeName);
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    fos.write(bytes);
                    fos.flush();
                }
                Uri uri = FileProvider.getUriForFile(
                        MainActivity.this,
                        getPackageName() + ".fileprovider",
                        outFile
                );
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/png");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                if (shareText != null && !shareText.trim().isEmpty()) {
                    share.putExtra(Intent.EXTRA_TEXT, shareText.trim());
                }
                // Lets the receiving app read the cached file through the content URI.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(share, "Kirim Gambar Struk");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Sends the current WebView content to the system print dialog, on the UI thread. Nothing
         * is returned or reported: a missing WebView or print manager, or any exception, simply
         * results in no dialog. A null or empty job name uses a fixed default.
         */
        @JavascriptInterface
        public void printCurrentPage(String jobName) {
            runOnUiThread(() -> {
                try {
                    WebView webView = getBridge().getWebView();
                    android.print.PrintManager printManager = (android.print.PrintManager) getSystemService(Context.PRINT_SERVICE);
                    if (webView != null && printManager != null) {
                        String name = (jobName == null || jobName.isEmpty()) ? "Struk_symeVel" : jobName;
                        android.print.PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(name);
                        android.print.PrintAttributes attrs = new android.print.PrintAttributes.Builder().build();
                        printManager.print(name, printAdapter, attrs);
                    }
                } catch (Exception ignored) {}
            });
        }

        /**
         * On Q and later, writes JSON through MediaStore to a fixed subfolder of Downloads, with
         * no dialog. It returns "SAVED_AUTO" on success. It returns "SKIPPED" below Q or when
         * MediaStore gives no URI or stream. On an exception it returns "ERROR:" plus the message,
         * so null content gives "ERROR:null".
         */
        @JavascriptInterface
        public String saveAutoBackupSilent(String fileName, String content) {
            try {
                byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    android.content.ContentResolver resolver = getContentResolver();
                    String folderPath = android.os.Environment.DIRECTORY_DOWNLOADS + "/symeVel";
                    
                    // Remove an existing download with the same display name
                    try {
                        // Deletes entries with the same display name first, so repeated saves
                        // replace the earlier one instead of adding another. The match is on name
                        // only, across Downloads. A failed delete is ignored and the insert still
                        // runs.
                        resolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI, MediaStore.Downloads.DISPLAY_NAME + " = ?", new String[]{fileName});
                    } catch (Exception ignored) {}
                    
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Downloads.MIME_TYPE, "application/json");
                    values.put(MediaStore.Downloads.RELATIVE_PATH, folderPath);
                    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        try (OutputStream out = resolver.openOutputStream(uri)) {
                            if (out != null) {
                                out.write(bytes);
                                out.flush();
                                return "SAVED_AUTO";
                            }
                        }
                    }
                }
                return "SKIPPED";
            } catch (Exception e) {
                return "ERROR:" + e.getMessage();
            }
        }

        /**
         * The MIME type is text/csv when the name ends in .csv (any case), otherwise
         * application/json. On Q and later the file goes into Downloads and "SAVED_DOWNLOADS" is
         * returned. Below Q, or when MediaStore gives no URI or stream, it falls back to
         * shareBackupFile and returns "SHARED" or an error string. Unlike the silent save, an
         * existing file with the same name is not deleted first.
         */
        @JavascriptInterface
        public String saveBackupToDownloads(String fileName, String content) {
            try {
                byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
                String mime = (fileName != null && fileName.toLowerCase().endsWith(".csv")) ? "text/csv" : "application/json";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Downloads.MIME_TYPE, mime);
                    values.put(MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
                    android.content.ContentResolver resolver = getContentResolver();
                    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        try (OutputStream out = resolver.openOutputStream(uri)) {
                            if (out != null) {
                                out.write(bytes);
                                out.flush();
                                return "SAVED_DOWNLOADS";
                            }
                        }
                    }
                }
                
                // Fallback for older devices or if insertion fails, direct to intent share
                return shareBackupFile(fileName, content) ? "SHARED" : "ERROR:Gagal membagikan file backup.";
            } catch (Exception e) {
                return "ERROR:" + e.getMessage();
            }
        }

        /**
         * Called from JavaScript and as the pre-Q fallback of saveBackupToDownloads. Writes the
         * content to the cache directory, then opens a chooser with its FileProvider URI and a
         * fixed subject line.
         */
        @JavascriptInterface
        public boolean shareBackupFile(String fileName, String content) {
            try {
                String mime = (fileName != null && fileName.toLowerCase().endsWith(".csv")) ? "text/csv" : "application/json";
                File tempDir = getCacheDir();
                File outFile = new File(tempDir, fileName);
                String basePath = tempDir.getCanonicalPath() + File.separator;
                // The canonical path must stay under the cache directory. A name such as
                // "../x.json" resolves outside it and returns false before anything is written. A
                // null name makes the File constructor throw, which also ends in false.
                if (!outFile.getCanonicalPath().startsWith(basePath)) return false;
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    fos.write(content.getBytes(StandardCharsets.UTF_8));
                    fos.flush();
                }
                
                Uri uri = FileProvider.getUriForFile(
                        MainActivity.this,
                        getPackageName() + ".fileprovider",
                        outFile
                );
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType(mime);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(Intent.EXTRA_SUBJECT, "Backup Data symeVel");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(share, "Simpan / Kirim Backup symeVel");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    protected void load() {
        // Registers the bridge as window.AndroidNative before super.load() starts the web app, so
        // the page has the object from its first load.
        WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
        if (webView != null) {
            // Give WebView a matching solid background to prevent any bad-onboarding white screens
            webView.setBackgroundColor(Color.parseColor("#F5F6FC"));
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER); // Hilangkan efek glow visual yang membuat efek "lompat"
            webView.addJavascriptInterface(new WarungNativeBridge(), "AndroidNative");
        }
        super.load();
    }
    /**
     * Request code that onRequestPermissionsResult matches to recognise the dialog opened by
     * ensureBluetoothReady.
     */
    private static final int REQ_BT_PERMS = 9412;
    /**
     * Service UUID passed to the RFCOMM socket factories in the classic Bluetooth print path.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Services that pickWritableBleCharacteristic tries first, in this order, before it scans
     * every discovered service.
     */
    private static final String[] KNOWN_BLE_SERVICE_UUIDS = {
        "000018f0-0000-1000-8000-00805f9b34fb",
        "e7810a71-73ae-499d-8c15-faa9aef0c3f2",
        "49535343-fe7d-4ae5-8fa9-9fafd205e455",
        "0000ff00-0000-1000-8000-00805f9b34fb"
    };

    /**
     * The reqId waiting on the permission dialog. It is written on the bridge thread and read on
     * the UI thread, hence volatile.
     */
    private volatile String pendingBtPermReqId = null;
    /**
     * A single worker thread, so print jobs never overlap or compete for one printer connection.
     * It is shut down in onDestroy.
     */
    private final ExecutorService printExecutor = Executors.newSingleThreadExecutor();

    /**
     * Converts the payload to a string on the calling thread, then on the UI thread calls
     * window.<eventName>(payload) only if the page defines that function. Events sent before the
     * page sets a handler are lost. The JSON text is inserted as an object literal, and errors are
     * swallowed.
     */
    private void emitJsEvent(String eventName, JSONObject payload) {
        String payloadJson = payload.toString();
        runOnUiThread(() -> {
            try {
                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                if (webView != null) {
                    String script = "if(window." + eventName + "){window." + eventName + "(" + payloadJson + ");}";
                    webView.evaluateJavascript(script, null);
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Prefers the adapter from BluetoothManager and falls back to the static default adapter. Null
     * means the device has no Bluetooth.
     */
    private BluetoothAdapter resolveBluetoothAdapter() {
        try {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null && manager.getAdapter() != null) return manager.getAdapter();
        } catch (Exception ignored) {}
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Below S this is always true. From S on, only BLUETOOTH_CONNECT is checked.
     */
    private boolean hasBluetoothConnectPerm() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the system dialog to turn Bluetooth on. It does nothing without permission and ignores
     * launch failures, so callers report BT_OFF themselves.
     */
    private void promptEnableBluetoothSafe() {
        try {
            if (!hasBluetoothConnectPerm()) return;
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        } catch (Exception ignored) {}
    }

    /**
     * Decides isLikelyPrinter. Name substrings are checked first and win outright, so any name
     * containing "pos", "58", "80" or "spp", such as "Speaker 80", counts as a printer whatever
     * its class. Otherwise the major class decides: imaging or uncategorized gives true, and
     * audio/video, phone, wearable, health, any other class or a null class give false.
     */
    private boolean looksLikeBluetoothPrinter(String name, BluetoothClass bc) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (n.contains("printer")
            || n.contains("innerprinter") || n.contains("sunmi") || n.contains("imin")
            || n.contains("kassen") || n.contains("rpp") || n.contains("mtp") || n.contains("mpt")
            || n.contains("eppos") || n.contains("vsc") || n.contains("panda") || n.contains("blueprint")
            || n.contains("codeshop") || n.contains("iware") || n.contains("zjiang")
            || n.contains("goojprt") || n.contains("xprinter") || n.contains("rongta") || n.contains("gprinter")
            || n.contains("pos") || n.contains("58") || n.contains("80") || n.contains("spp") || n.contains("thermal")) return true;
        if (bc != null) {
            int major = bc.getMajorDeviceClass();
            if (major == BluetoothClass.Device.Major.IMAGING) return true;
            if (major == BluetoothClass.Device.Major.AUDIO_VIDEO || major == BluetoothClass.Device.Major.PHONE
                || major == BluetoothClass.Device.Major.WEARABLE || major == BluetoothClass.Device.Major.HEALTH) return false;
            if (major == BluetoothClass.Device.Major.UNCATEGORIZED) return true;
        }
        return false;
    }

    /**
     * Returns the first bulk endpoint that sends from host to device, the kind bulkTransfer writes
     * to. A null interface, or no such endpoint, gives null.
     */
    private UsbEndpoint findUsbBulkOutEndpoint(UsbInterface iface) {
        if (iface == null) return null;
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint ep = iface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                return ep;
            }
        }
        return null;
    }

    /**
     * First pass: an interface of the USB printer class that has a bulk-out endpoint. Second pass:
     * any interface with a bulk-out endpoint, skipping mass-storage, HID and hub classes. If
     * neither finds one, null is returned, and the device is neither listed nor chosen for
     * printing.
     */
    private UsbInterface findUsbPrinterInterface(UsbDevice dev) {
        if (dev == null) return null;
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface iface = dev.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && findUsbBulkOutEndpoint(iface) != null) {
                return iface;
            }
        }
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface iface = dev.getInterface(i);
            int cls = iface.getInterfaceClass();
            if (cls == UsbConstants.USB_CLASS_MASS_STORAGE || cls == UsbConstants.USB_CLASS_HID || cls == UsbConstants.USB_CLASS_HUB) continue;
            if (findUsbBulkOutEndpoint(iface) != null) return iface;
        }
        return null;
    }

    /**
     * Classic Bluetooth path, also used for unknown transports. Permission, adapter and power are
     * checked first, each with its own message. Devices reporting the LE type go straight to GATT.
     * Otherwise RFCOMM is tried three ways, and if none connects, BLE is tried before the method
     * gives up.
     */
    private void printViaBluetoothSppWithBleFallback(String mac, byte[] payload) throws Exception {
        if (!hasBluetoothConnectPerm()) throw new IOException("Izin Bluetooth belum diberikan. Ketuk Izinkan Bluetooth terlebih dahulu.");
        BluetoothAdapter adapter = resolveBluetoothAdapter();
        if (adapter == null) throw new IOException("Perangkat ini tidak mendukung Bluetooth.");
        if (!adapter.isEnabled()) {
            promptEnableBluetoothSafe();
            throw new IOException("Bluetooth HP sedang mati. Nyalakan Bluetooth lalu ketuk Cetak lagi.");
        }

        String address = mac == null ? "" : mac.trim().toUpperCase(Locale.ROOT);
        BluetoothDevice device;
        // getRemoteDevice throws for a malformed address, so a null or empty address ends here,
        // with the address shown in the message.
        try { device = adapter.getRemoteDevice(address); } catch (Exception e) { throw new IOException("Alamat Bluetooth printer tidak valid (" + address + ")."); }
        // Stops any discovery in progress before the connection attempts.
        try { adapter.cancelDiscovery(); } catch (Exception ignored) {}

        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            printViaBluetoothBleGatt(address, payload);
            return;
        }

        BluetoothSocket socket = null;
        try {
            // Tried in order: a secure RFCOMM socket by UUID, an insecure one by UUID, then
            // createRfcommSocket(int) reached by reflection on channel 1. In the first two, only
            // an IOException moves on to the next attempt; other exceptions propagate. Each failed
            // socket is closed before the next try.
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
        } catch (IOException e) {
            closeSocketQuietly(socket); socket = null;
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            } catch (IOException e2) {
                closeSocketQuietly(socket); socket = null;
                try {
                    Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                    socket = (BluetoothSocket) m.invoke(device, 1);
                    if (socket != null) socket.connect();
                } catch (Exception e3) {
                    closeSocketQuietly(socket); socket = null;
                }
            }
        }

        if (socket != null && socket.isConnected()) {
            try {
                OutputStream os = socket.getOutputStream();
                // Sends 1024-byte slices with 16 ms pauses between them, then waits 260 ms before
                // closing. For example, 2500 bytes go as 1024, 1024 and 452. The socket is closed
                // in finally, and write errors propagate without trying BLE.
                int chunk = 1024;
                for (int offset = 0; offset < payload.length; offset += chunk) {
                    int len = Math.min(chunk, payload.length - offset);
                    os.write(payload, offset, len);
                    os.flush();
                    if (offset + len < payload.length) Thread.sleep(16);
                }
                Thread.sleep(260);
            } finally { closeSocketQuietly(socket); }
            return;
        }

        // Reached only when no RFCOMM socket connected. Any BLE error is replaced by one general
        // connection message.
        try { printViaBluetoothBleGatt(address, payload); return; } catch (Exception eBle) {
            throw new IOException("Gagal terhubung ke printer Bluetooth (" + (device.getName() != null ? device.getName() : address) + "). Pastikan printer menyala, kertas terpasang, dan tidak sedang terhubung ke HP lain.");
        }
    }

    /**
     * Close errors are ignored so cleanup never hides the original failure.
     */
    private void closeSocketQuietly(BluetoothSocket s) { try { if (s != null) s.close(); } catch (Exception ignored) {} }

    /**
     * Connects over GATT and sends the payload in chunks sized from the negotiated MTU, waiting
     * for each write callback. Callbacks run on another thread. State is shared through latches,
     * atomics and one-element arrays, which the anonymous callback can change even though it
     * captures only effectively final locals.
     */
    @android.annotation.SuppressLint("MissingPermission")
    private void printViaBluetoothBleGatt(String address, byte[] payload) throws Exception {
        if (!hasBluetoothConnectPerm()) throw new IOException("Izin Bluetooth belum diberikan.");
        BluetoothAdapter adapter = resolveBluetoothAdapter();
        if (adapter == null || !adapter.isEnabled()) throw new IOException("Bluetooth sedang mati.");
        BluetoothDevice device = adapter.getRemoteDevice(address.trim().toUpperCase(Locale.ROOT));
        CountDownLatch ready = new CountDownLatch(1);
        AtomicBoolean okConn = new AtomicBoolean(false);
        // Value used when no MTU exchange succeeds, which gives a chunk size of 103 - 3 = 100
        // bytes.
        AtomicInteger mtu = new AtomicInteger(103);
        BluetoothGattCharacteristic[] writableRef = new BluetoothGattCharacteristic[1];
        CountDownLatch[] writeStep = new CountDownLatch[1];
        AtomicBoolean writeOk = new AtomicBoolean(false);

        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // After connecting, an MTU of 512 is requested, and service discovery follows in
                // onMtuChanged. If the request cannot be queued, discovery starts at once. A
                // disconnect releases both the setup latch and any pending write latch, so waiting
                // code fails right away instead of running to its timeout.
                if (newState == BluetoothGatt.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!gatt.requestMtu(512)) gatt.discoverServices();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    ready.countDown(); if (writeStep[0] != null) writeStep[0].countDown();
                }
            }
            // Discovery starts whether or not the MTU change succeeded. A value of 23 or less
            // keeps the default.
            @Override public void onMtuChanged(BluetoothGatt gatt, int m, int status) { if (status == BluetoothGatt.GATT_SUCCESS && m > 23) mtu.set(m); gatt.discoverServices(); }
            @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // okConn becomes true only when a writable characteristic is found. ready is
                    // released either way, so a failed discovery ends as the "not responding"
                    // error.
                    BluetoothGattCharacteristic found = pickWritableBleCharacteristic(gatt);
                    if (found != null) { writableRef[0] = found; okConn.set(true); }
                }
                ready.countDown();
            }
            @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic chr, int status) { writeOk.set(status == BluetoothGatt.GATT_SUCCESS); if (writeStep[0] != null) writeStep[0].countDown(); }
        };

        BluetoothGatt gatt = null;
        try {
            gatt = device.connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) throw new IOException("Gagal membuka sesi BLE ke printer.");
            // Setup gets 8 seconds. A timeout, a disconnect or no writable characteristic all
            // raise the same error.
            if (!ready.await(8, TimeUnit.SECONDS) || !okConn.get() || writableRef[0] == null) throw new IOException("Printer BLE tidak merespons atau tidak mendukung cetak ESC/POS.");
            BluetoothGattCharacteristic target = writableRef[0];
            // Write-without-response is used whenever the characteristic supports it, even if
            // acknowledged writes are also supported.
            boolean noRsp = (target.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
            int type = noRsp ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            // MTU minus the 3-byte ATT header, clamped to 20..180. MTU 512 gives 509, capped at
            // 180, and the default 103 gives 100. Stored MTUs are always above 23, so the result
            // is at least 21 and the floor of 20 is never reached.
            int chunkSize = Math.max(20, Math.min(180, mtu.get() - 3));
            for (int offset = 0; offset < payload.length; offset += chunkSize) {
                byte[] chunk = Arrays.copyOfRange(payload, offset, Math.min(payload.length, offset + chunkSize));
                // Each chunk gets a new latch. The callback counts down whichever latch is
                // current, so each chunk waits only for its own acknowledgement.
                writeStep[0] = new CountDownLatch(1); writeOk.set(false);
                boolean queued;
                // From TIRAMISU the value-passing writeCharacteristic returns a status code.
                // Earlier releases need the value and write type set on the characteristic and
                // return a boolean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    queued = gatt.writeCharacteristic(target, chunk, type) == BluetoothGatt.GATT_SUCCESS;
                } else {
                    target.setWriteType(type);
                    target.setValue(chunk);
                    queued = gatt.writeCharacteristic(target);
                }
                if (!queued) throw new IOException("Gagal mengirim paket data BLE ke printer.");
                // Each chunk waits up to 4 seconds for a successful onCharacteristicWrite. A
                // disconnect releases the latch with writeOk false and gives the same error.
                if (!writeStep[0].await(4, TimeUnit.SECONDS) || !writeOk.get()) throw new IOException("Koneksi BLE terputus di tengah pencetakan.");
                // Adds a 10 ms gap between chunks written without response.
                if (noRsp) Thread.sleep(10);
            }
            // Waits 250 ms after the last chunk; the finally block then disconnects and closes the
            // GATT client, even after a failure.
            Thread.sleep(250);
        } finally { if (gatt != null) { try { gatt.disconnect(); } catch (Exception ignored) {} try { gatt.close(); } catch (Exception ignored) {} } }
    }

    /**
     * Returns the first characteristic that allows either write type. Services from
     * KNOWN_BLE_SERVICE_UUIDS are tried in array order. If none gives one, every discovered
     * service is scanned except those whose UUID starts with 00001800- or 00001801-. Returns null
     * when nothing is writable.
     */
    private BluetoothGattCharacteristic pickWritableBleCharacteristic(BluetoothGatt gatt) {
        for (String serviceUuid : KNOWN_BLE_SERVICE_UUIDS) {
            try {
                BluetoothGattService svc = gatt.getService(UUID.fromString(serviceUuid));
                if (svc == null) continue;
                for (BluetoothGattCharacteristic c : svc.getCharacteristics()) {
                    int p = c.getProperties();
                    if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 || (p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) return c;
                }
            } catch (Exception ignored) {}
        }
        for (BluetoothGattService svc : gatt.getServices()) {
            String uuid = svc.getUuid().toString().toLowerCase(Locale.ROOT);
            if (uuid.startsWith("00001800-") || uuid.startsWith("00001801-")) continue;
            for (BluetoothGattCharacteristic c : svc.getCharacteristics()) {
                int p = c.getProperties();
                if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 || (p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) return c;
            }
        }
        return null;
    }

    /**
     * Broadcast action for the USB permission reply. setPackage limits the PendingIntent to this
     * app.
     */
    private static final String ACTION_USB_PERMISSION = "id.symevel.pos.USB_PERMISSION";

    /**
     * Picks a device whose "vendor:product" string, as produced by the listing, or whose USB
     * device name equals the given address, provided it has a usable printer interface. If none
     * matches, the first attached device with such an interface is used, so an old id still prints
     * to whichever printer is plugged in. It then obtains permission, claims the interface and
     * sends the payload in bulk.
     */
    private void printViaUsbOtg(String vidPid, byte[] payload) throws Exception {
        UsbManager um = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (um == null) throw new IOException("Perangkat ini tidak mendukung USB Host / OTG.");
        HashMap<String, UsbDevice> devices = um.getDeviceList();
        if (devices == null || devices.isEmpty()) throw new IOException("Tidak ada printer USB / OTG yang tercolok ke HP/Tablet.");
        UsbDevice target = null; String desired = vidPid == null ? "" : vidPid.trim();
        for (UsbDevice dev : devices.values()) {
            String id = dev.getVendorId() + ":" + dev.getProductId();
            if (id.equals(desired) || dev.getDeviceName().equals(desired)) { if (findUsbPrinterInterface(dev) != null) { target = dev; break; } }
        }
        if (target == null) { for (UsbDevice dev : devices.values()) { if (findUsbPrinterInterface(dev) != null) { target = dev; break; } } }
        if (target == null) throw new IOException("Printer USB tidak terdeteksi. Pastikan kabel OTG & daya printer menyala.");

        // Without permission, a receiver is registered, the system dialog is requested, and this
        // thread blocks for up to 20 seconds. The receiver is unregistered in finally. A timeout
        // is not an error by itself, because permission is checked again afterwards.
        if (!um.hasPermission(target)) {
            CountDownLatch permLatch = new CountDownLatch(1);
            AtomicBoolean grant = new AtomicBoolean(false);
            UsbDevice dev = target;
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent i) {
                    if (ACTION_USB_PERMISSION.equals(i.getAction())) {
                        grant.set(i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) || um.hasPermission(dev));
                        permLatch.countDown();
                    }
                }
            };
            ContextCompat.registerReceiver(this, receiver, new IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_EXPORTED);
            try {
                Intent permissionIntent = new Intent(ACTION_USB_PERMISSION); permissionIntent.setPackage(getPackageName());
                // FLAG_MUTABLE on S and later lets the system add EXTRA_PERMISSION_GRANTED to the
                // broadcast that onReceive reads.
                um.requestPermission(target, PendingIntent.getBroadcast(this, 0, permissionIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
                permLatch.await(20, TimeUnit.SECONDS);
            } finally { try { unregisterReceiver(receiver); } catch (Exception ignored) {} }
            if (!grant.get() && !um.hasPermission(target)) throw new IOException("Izin akses USB printer belum disetujui.");
        }

        UsbInterface iface = findUsbPrinterInterface(target); UsbEndpoint ep = findUsbBulkOutEndpoint(iface);
        if (iface == null || ep == null) throw new IOException("Endpoint cetak USB tidak ditemukan pada printer ini.");
        UsbDeviceConnection conn = um.openDevice(target); if (conn == null) throw new IOException("Gagal membuka koneksi USB ke printer.");
        try {
            // force=true detaches any kernel driver bound to the interface before claiming it.
            if (!conn.claimInterface(iface, true)) throw new IOException("Interface USB printer sedang dipakai aplikasi lain.");
            // Sends 4096-byte slices with a 5-second timeout each; only a negative return counts
            // as failure. For example, 10000 bytes go as 4096, 4096 and 1808. The interface is
            // released and the connection closed in finally.
            int chunk = 4096;
            for (int offset = 0; offset < payload.length; offset += chunk) {
                int len = Math.min(chunk, payload.length - offset);
                byte[] slice = Arrays.copyOfRange(payload, offset, offset + len);
                int transferred = conn.bulkTransfer(ep, slice, slice.length, 5000);
                if (transferred < 0) throw new IOException("Gagal mengirim data melalui kabel USB (kode " + transferred + ").");
            }
        } finally { try { conn.releaseInterface(iface); } catch (Exception ignored) {} try { conn.close(); } catch (Exception ignored) {} }
    }

    private void printViaLanSocket(String target, byte[] payload) throws Exception {
        // The port defaults to 9100 when none is given.
        String host = target == null ? "" : target.trim(); if (host.isEmpty()) throw new IOException("Alamat IP printer Wi-Fi/LAN belum diisi."); int port = 9100;
        if (host.contains(":")) { int idx = host.lastIndexOf(':'); String h = host.substring(0, idx).trim(); try { port = Integer.parseInt(host.substring(idx + 1).trim()); } catch (NumberFormatException ignored) {} host = h; }
        if (host.isEmpty() || port <= 0 || port > 65535) throw new IOException("Format IP:Port printer tidak valid (contoh: 192.168.1.200:9100).");
        try (Socket socket = new Socket()) {
            // Connect timeout is 4.5 seconds and read timeout 6 seconds. Data goes out in
            // 2048-byte writes, then a 150 ms pause before the socket closes. Any IOException, on
            // connect or on write, is replaced by one message naming the host and port.
            socket.connect(new InetSocketAddress(host, port), 4500); socket.setSoTimeout(6000);
            OutputStream os = socket.getOutputStream(); int chunk = 2048;
            for (int offset = 0; offset < payload.length; offset += chunk) { os.write(payload, offset, Math.min(chunk, payload.length - offset)); os.flush(); }
            Thread.sleep(150);
        } catch (IOException e) { throw new IOException("Tidak dapat terhubung ke printer jaringan " + host + ":" + port + ". Pastikan HP & printer berada di jaringan Wi-Fi yang sama."); }
    }

    /**
     * Warna system bar menyatu dengan latar web-app (Light Mode):
     * status bar #F5F6FC, navigation bar putih, ikon system bar gelap.
     */
    private void applySeamlessLightSystemBars() {
        // Called from onCreate, the insets listener, onResume and focus gain; each call sets the
        // same fixed values.
        Window window = getWindow(); if (window == null) return;
        View decor = window.getDecorView();

        // STATUS BAR: warna sama dengan latar aplikasi (#F5F6FC)
        window.setStatusBarColor(Color.parseColor("#F5F6FC"));

        // NAVIGATION BAR: putih
        window.setNavigationBarColor(Color.parseColor("#FFFFFF"));

        // The contrast-enforcement setters exist only from Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Matikan scrim kontras bawaan sistem pada status bar & navigation bar
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decor);
        // Without an insets controller, the colours stay set but the icon appearance is not
        // changed.
        if (controller == null) return;

        // Buat ikon system bar menjadi gelap karena warnanya terang
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
    }
}
