/*
 * Runs MainActivity under Robolectric, started from the launch intent, and drives the object the
 * app registers on its WebView as "AndroidNative" the way the page would. Each test calls bridge
 * methods and then checks what came back: return values, started intents, scripts evaluated into
 * the WebView, and bytes that reached fake printers (a loopback socket, a shadowed USB connection,
 * an RFCOMM sink, a GATT characteristic). Asynchronous answers come back as window.__onThermal…
 * scripts. event() parses the JSON argument out of the last such script. jobDone() and await()
 * poll while idling the main looper, so a print test must wait through jobDone before it asserts
 * anything. Bluetooth permission and adapter state start unset in each test and are switched on
 * through bluetooth().
 */
package id.symevel.pos;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The one address used for the bonded SPP row, the SPP and BLE remote device, and the
     * Bluetooth error cases.
     */
    private static final String PRINTER_MAC = "AA:BB:CC:DD:EE:01";
    /**
     * The order matters: it is compared against the app's permission request, and the denial below
     * answers the two entries in this order.
     */
    private static final String[] BT_PERMISSIONS = {"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};

    private MainActivity activity;
    private WebView webView;
    private MainActivity.WarungNativeBridge bridge;

    @Before
    public void launch() {
        // Every test gets a newly launched activity and reads the bridge back from the WebView by
        // its registered name, so a null bridge means the app registered it under another name.
        activity = Start.startFromLauncher();
        webView = activity.getBridge().getWebView();
        bridge = bridgeOf(activity);
    }

    private static MainActivity.WarungNativeBridge bridgeOf(MainActivity activity) {
        // The cast holds only if the object registered as "AndroidNative" is a
        // MainActivity.WarungNativeBridge. It takes an activity argument so that the splash test
        // can reach the bridge of its own second activity.
        return (MainActivity.WarungNativeBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AndroidNative");
    }

    @Test
    public void launchesInLightPortraitWithBarsPaddedAndTheBridgeRegistered() {
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Window window = activity.getWindow();
        assertEquals(Color.parseColor("#F5F6FC"), ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());

        View content = activity.findViewById(android.R.id.content);
        // System bars are 5/40/6/20 for left/top/right/bottom. The bottom padding follows the
        // keyboard only when it is taller than the bar: an ime of 0 keeps 20, and an ime of 300
        // gives 300.
        ViewCompat.dispatchApplyWindowInsets(content, insets(0));
        assertEquals("5 40 6 20", padding(content));
        ViewCompat.dispatchApplyWindowInsets(content, insets(300));
        assertEquals("5 40 6 300", padding(content));

        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);
    }

    /**
     * Fixed system bar insets with an ime inset whose bottom is the keyboard height, so only the
     * keyboard changes between the two dispatches.
     */
    private static WindowInsetsCompat insets(int keyboard) {
        return new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(5, 40, 6, 20))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, keyboard))
            .build();
    }

    private static String padding(View v) {
        // Formats the padding as "left top right bottom" so that one string compare checks all
        // four sides.
        return v.getPaddingLeft() + " " + v.getPaddingTop() + " " + v.getPaddingRight() + " " + v.getPaddingBottom();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void largeScreensMayRotate() {
        // With the sw600dp qualifier the app leaves orientation unspecified, while the default
        // configuration locks portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void splashHoldsFramesUntilTheWebAppIsReady() {
        MainActivity fresh = Start.startFromLauncher();
        ViewTreeObserver frames = fresh.findViewById(android.R.id.content).getViewTreeObserver();
        // dispatchOnPreDraw returns true when a pre-draw listener cancels the frame, so true here
        // means the splash is still holding drawing.
        assertTrue("frame held", frames.dispatchOnPreDraw());
        bridgeOf(fresh).notifyAppReady();
        // Runs whatever notifyAppReady posted to the main looper before the next frame is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("frame drawn", frames.dispatchOnPreDraw());
    }

    @Test
    public void splashGivesWayAfter1800Ms() throws Exception {
        ViewTreeObserver frames = Start.startFromLauncher().findViewById(android.R.id.content).getViewTreeObserver();
        assertTrue("frame held", frames.dispatchOnPreDraw());
        // Waits real time, 50 ms past the 1800 ms limit, and idles no looper before checking the
        // frame again.
        Thread.sleep(1850);
        assertFalse("frame drawn", frames.dispatchOnPreDraw());
    }

    @Test
    public void hardwareIdIsTheUpperCasedAndroidIdWhenLongEnough() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, " abc123def ");
        // The id is trimmed, upper-cased and prefixed with "AND-". " abc123def " has 9 characters
        // after trimming and passes, while "abc12" has 5 and yields an empty string.
        assertEquals("AND-ABC123DEF", bridge.getDeviceHardwareId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc12");
        assertEquals("", bridge.getDeviceHardwareId());
    }

    @Test
    public void modelNameNamesTheManufacturerOnce() {
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("Redmi Note 8");
        assertEquals("Xiaomi Redmi Note 8", bridge.getDeviceModelName());
        // The manufacturer is left off when the model already starts with it, ignoring case:
        // "xiaomi 13T" stays as is, while "Redmi Note 8" gets "Xiaomi " in front.
        ShadowBuild.setModel("xiaomi 13T");
        assertEquals("xiaomi 13T", bridge.getDeviceModelName());
    }

    @Test
    public void opensUrisAndBluetoothSettingsInANewTask() {
        assertTrue(bridge.openExternalUri("https://example.com/help"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(bridge.openBluetoothSettings());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void ensureBluetoothReadyAsksForPermissionThenReportsTheState() throws Exception {
        // Without Bluetooth permissions the call only requests them. The page's answer arrives
        // after onRequestPermissionsResult, with the reqId echoed back.
        bridge.ensureBluetoothReady("r1");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(BT_PERMISSIONS, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Both permissions denied gives granted false and status DENIED.
        assertEquals("{\"reqId\":\"r1\",\"granted\":false,\"status\":\"DENIED\"}", event("__onThermalBtPermResult").toString());

        bluetooth();
        bridge.ensureBluetoothReady("r2");
        // Once the permissions are granted and the adapter is on, no request is made and the
        // status is READY.
        assertEquals("{\"reqId\":\"r2\",\"granted\":true,\"status\":\"READY\"}", event("__onThermalBtPermResult").toString());

        // bluetooth() re-grants the permissions and enables the adapter, and switching it off
        // afterwards leads to BT_OFF plus an ACTION_REQUEST_ENABLE intent.
        shadowOf(bluetooth()).setEnabled(false);
        bridge.ensureBluetoothReady("r3");
        assertEquals("{\"reqId\":\"r3\",\"granted\":true,\"status\":\"BT_OFF\"}", event("__onThermalBtPermResult").toString());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void listsUsbPrintersThenBondedBluetoothDevicesWhenPermitted() throws Exception {
        UsbManager usb = activity.getSystemService(UsbManager.class);
        // The two USB devices need different vendor ids because usbDevice() builds the device path
        // from them. Only the printer-class device is listed, with its name trimmed.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice(1208, 514, UsbConstants.USB_CLASS_PRINTER, " TM-T20 "), false);
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice(2385, 5734, UsbConstants.USB_CLASS_MASS_STORAGE, "Flash"), false);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Expected mapping: LE becomes BT_BLE, while classic and dual become BT_SPP. The
        // phone-class RPP02N still counts as a likely printer, so the flag does not follow from
        // the device class alone.
        shadowOf(adapter).setBondedDevices(Set.of(
            bonded(PRINTER_MAC, "RPP02N", BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothClass.Device.Major.PHONE),
            bonded("AA:BB:CC:DD:EE:02", "Tag", BluetoothDevice.DEVICE_TYPE_LE, BluetoothClass.Device.Major.IMAGING),
            bonded("AA:BB:CC:DD:EE:03", "Buds", BluetoothDevice.DEVICE_TYPE_DUAL, BluetoothClass.Device.Major.AUDIO_VIDEO)));

        JSONObject withoutPermission = new JSONObject(bridge.listThermalPrintersJson());
        assertFalse(withoutPermission.getBoolean("btPermGranted"));
        // Before permission is granted the list holds only the USB printer and btPermGranted is
        // false.
        assertEquals(1, withoutPermission.getJSONArray("printers").length());

        bluetooth();
        JSONArray printers = new JSONObject(bridge.listThermalPrintersJson()).getJSONArray("printers");
        // A USB row has the id "usb:vendor:product" and the address "vendor:product".
        assertEquals("{\"id\":\"usb:1208:514\",\"transport\":\"USB\",\"name\":\"TM-T20\",\"address\":\"1208:514\",\"isLikelyPrinter\":true}",
            printers.getJSONObject(0).toString());
        Map<String, String> bluetoothRows = new HashMap<>();
        // Row 0 is the USB printer. The Bluetooth rows follow in no fixed order, because bonded
        // devices come from a Set, so they are compared as a map keyed by id.
        for (int i = 1; i < printers.length(); i++) {
            JSONObject row = printers.getJSONObject(i);
            bluetoothRows.put(row.getString("id"), row.getString("transport") + " " + row.getString("address") + " " + row.getBoolean("isLikelyPrinter"));
        }
        assertEquals(Map.of(
            "bt:AA:BB:CC:DD:EE:01", "BT_SPP AA:BB:CC:DD:EE:01 true",
            "bt:AA:BB:CC:DD:EE:02", "BT_BLE AA:BB:CC:DD:EE:02 true",
            "bt:AA:BB:CC:DD:EE:03", "BT_SPP AA:BB:CC:DD:EE:03 false"), bluetoothRows);
    }

    @Test
    public void printsOverLanToHostAndPort() throws Exception {
        byte[] receipt = receipt(5000);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 gives a free port for the explicit host:port job. The second socket takes 9100 on
        // loopback to catch the job that names no port, so this test fails if 9100 is already
        // bound on the host.
        try (ServerSocket printer = new ServerSocket(0, 1, loopback); ServerSocket defaultPort = new ServerSocket(9100, 1, loopback)) {
            bridge.printThermalPayloadAsync("lan", "LAN", "127.0.0.1:" + printer.getLocalPort(), base64(receipt));
            assertArrayEquals(receipt, received(printer));
            assertEquals("{\"jobId\":\"lan\",\"ok\":true}", jobDone("lan").toString());

            // The lower-case transport and the address padded with spaces and lacking a port still
            // print, on port 9100.
            bridge.printThermalPayloadAsync("lan-default-port", "lan", " 127.0.0.1 ", base64(receipt));
            assertArrayEquals(receipt, received(defaultPort));
            assertTrue(jobDone("lan-default-port").getBoolean("ok"));
        }
    }

    private static byte[] received(ServerSocket printer) throws Exception {
        // Accept gives up after 10 s. readAllBytes returns only at end of stream, so the app has
        // to close the connection once the receipt is written.
        printer.setSoTimeout(10000);
        try (Socket connection = printer.accept()) {
            return connection.getInputStream().readAllBytes();
        }
    }

    @Test
    @Config(shadows = UsbPrinterConnection.class)
    public void printsOverUsbAfterAskingForPermission() throws Exception {
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbDevice(1208, 514, UsbConstants.USB_CLASS_PRINTER, null), false);
        // received is static and outlives earlier tests, so it is cleared before this job.
        UsbPrinterConnection.received.reset();
        byte[] receipt = receipt(5000);
        bridge.printThermalPayloadAsync("usb", "USB", "1208:514", base64(receipt));

        Intent answer = new Intent("id.symevel.pos.USB_PERMISSION").setPackage(activity.getPackageName());
        // The answer is broadcast only after the app has registered a receiver for the permission
        // action; a broadcast sent earlier would find no receiver.
        await("the USB permission request", () -> shadowOf(activity.getApplication()).hasReceiverForIntent(answer));
        activity.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(jobDone("usb").getBoolean("ok"));
        assertArrayEquals(receipt, UsbPrinterConnection.received.toByteArray());
    }

    /** The printer's end of Robolectric's USB connection: keeps what the app sends to its bulk OUT endpoint. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPrinterConnection extends ShadowUsbDeviceConnection {
        /**
         * Static so the test can read it directly. It holds every bulk OUT write from every
         * shadowed connection.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Only bulk OUT transfers are recorded, and anything else fails with -1. The endpoint
            // built in usbDevice() has address 0x01, whose 0x80 direction bit is clear, so it
            // counts as OUT.
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK || endpoint.getDirection() != UsbConstants.USB_DIR_OUT) return -1;
            received.write(buffer, 0, length);
            // Reports the whole buffer as sent, so the app never sees a short write.
            return length;
        }
    }

    @Test
    public void printsOverBluetoothSpp() throws Exception {
        BluetoothAdapter adapter = bluetooth();
        // The sink yields what the app writes to the device's RFCOMM socket for the serial port
        // profile UUID. The address is passed in lower case to the app, which also accepts that
        // form.
        InputStream printer = shadowOf(adapter.getRemoteDevice(PRINTER_MAC).createRfcommSocketToServiceRecord(
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        byte[] receipt = receipt(1000);
        bridge.printThermalPayloadAsync("spp", "BT_SPP", PRINTER_MAC.toLowerCase(), base64(receipt));
        assertTrue(jobDone("spp").getBoolean("ok"));
        byte[] printed = new byte[receipt.length];
        // readFully blocks until all 1000 bytes have arrived.
        new DataInputStream(printer).readFully(printed);
        assertArrayEquals(receipt, printed);
    }

    @Test
    public void printsOverBleInConfirmedChunks() throws Exception {
        BluetoothDevice device = bluetooth().getRemoteDevice(PRINTER_MAC);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        List<Integer> chunks = new CopyOnWriteArrayList<>();
        // Records each chunk's length and bytes as the app sets the value, before the normal
        // setValue.
        BluetoothGattCharacteristic input = new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] chunk) {
                chunks.add(chunk.length);
                printed.writeBytes(chunk);
                return super.setValue(chunk);
            }
        };
        // The writable characteristic is offered inside this primary service.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"),
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(input);

        byte[] receipt = receipt(500);
        bridge.printThermalPayloadAsync("ble", "BT_BLE", PRINTER_MAC, base64(receipt));
        // The service can only be added after the app has opened a GATT connection. The test then
        // reports the connection as established, which lets the app discover services and write.
        await("a GATT connection", () -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(jobDone("ble").getBoolean("ok"));
        assertArrayEquals(receipt, printed.toByteArray());
        // The 500 bytes arrive as 180 + 180 + 140, so the chunk size is 180 and the last chunk
        // carries the remainder.
        assertEquals(List.of(180, 180, 140), chunks);
    }

    @Test
    public void printErrorsReachThePage() throws Exception {
        // Failures come back as the job's "error" string. An empty payload is rejected before any
        // transport is tried.
        bridge.printThermalPayloadAsync("empty", "LAN", "127.0.0.1:9100", "");
        assertEquals("Data cetak kosong.", jobDone("empty").getString("error"));
        String receipt = base64(receipt(10));
        bridge.printThermalPayloadAsync("no-address", "LAN", " ", receipt);
        assertEquals("Alamat IP printer Wi-Fi/LAN belum diisi.", jobDone("no-address").getString("error"));
        // No USB device is attached in this test, so the USB lookup fails.
        bridge.printThermalPayloadAsync("no-usb", "USB", "1208:514", receipt);
        assertEquals("Tidak ada printer USB / OTG yang tercolok ke HP/Tablet.", jobDone("no-usb").getString("error"));

        shadowOf(bluetooth()).setEnabled(false);
        bridge.printThermalPayloadAsync("bt-off", "BT_SPP", PRINTER_MAC, receipt);
        assertEquals("Bluetooth HP sedang mati. Nyalakan Bluetooth lalu ketuk Cetak lagi.", jobDone("bt-off").getString("error"));
        bluetooth();
        // A null transport still takes the Bluetooth path, and the message shows the rejected
        // address upper-cased.
        bridge.printThermalPayloadAsync("bad-address", null, "printer-1", receipt);
        assertEquals("Alamat Bluetooth printer tidak valid (PRINTER-1).", jobDone("bad-address").getString("error"));
    }

    @Test
    public void sharesReceiptImagesAndBackupsThroughTheFileProvider() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // "../struk 7.png" is stored as ".._struk_7.png", with the slash and the space replaced by
        // underscores, so the file stays in the cache directory. The caption is trimmed.
        assertTrue(bridge.shareReceiptImagePng("../struk 7.png", base64(png), " Terima kasih "));
        assertArrayEquals(png, Files.readAllBytes(new File(activity.getCacheDir(), ".._struk_7.png").toPath()));
        Intent share = sharedIntent();
        assertEquals("image/png", share.getType());
        assertEquals(Uri.parse("content://id.symevel.pos.fileprovider/cache/.._struk_7.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Terima kasih", share.getStringExtra(Intent.EXTRA_TEXT));
        // A name that does not end in .png falls back to Struk_symeVel.png, and a null caption is
        // accepted.
        assertTrue(bridge.shareReceiptImagePng("struk.jpg", base64(png), null));
        assertEquals(Uri.parse("content://id.symevel.pos.fileprovider/cache/Struk_symeVel.png"), sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM));

        assertTrue(bridge.shareBackupFile("laporan.csv", "a,b"));
        assertEquals("a,b", Files.readString(new File(activity.getCacheDir(), "laporan.csv").toPath()));
        share = sharedIntent();
        assertEquals("text/csv", share.getType());
        assertEquals("Backup Data symeVel", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // A backup name containing "../" is refused outright, unlike image names, which are
        // rewritten.
        assertFalse(bridge.shareBackupFile("../backup.json", "{}"));
    }

    private Intent sharedIntent() {
        // Each call consumes the next started activity, so shared intents must be checked in the
        // order they were sent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return share;
    }

    @Test
    @Config(shadows = PrintQueue.class)
    public void printsTheCurrentPageAsANamedJob() {
        bridge.printCurrentPage("Struk 42");
        assertEquals("Struk 42", PrintQueue.lastJob);
        bridge.printCurrentPage("");
        // An empty job name falls back to "Struk_symeVel".
        assertEquals("Struk_symeVel", PrintQueue.lastJob);
    }

    /** Sees the jobs handed to the system's print service, which Robolectric's PrintManager drops. */
    @Implements(PrintManager.class)
    public static class PrintQueue {
        /**
         * Static, so the test reads what the app passed. It keeps the last name until it is
         * overwritten.
         */
        static String lastJob;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            lastJob = name;
            // Only records the job name; no print job is created or returned.
            return null;
        }
    }

    @Test
    public void savesBackupsToDownloads() {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream auto = new ByteArrayOutputStream();
        ByteArrayOutputStream manual = new ByteArrayOutputStream();
        // Inserts receive these Downloads URIs in order, so the auto backup writes to "1" and the
        // manual save to "2".
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), auto);
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "2"), manual);

        assertEquals("SAVED_AUTO", bridge.saveAutoBackupSilent("auto.json", "{\"a\":1}"));
        assertEquals("SAVED_DOWNLOADS", bridge.saveBackupToDownloads("laporan.csv", "a,b"));

        // The auto backup first deletes any existing file with the same display name, then inserts
        // into Download/symeVel. The manual save goes straight to Download.
        ShadowContentResolver.DeleteStatement removed = (ShadowContentResolver.DeleteStatement) resolver.getStatements().get(0);
        assertEquals("_display_name = ?", removed.getWhere());
        assertArrayEquals(new String[] {"auto.json"}, removed.getSelectionArgs());
        assertEquals("auto.json application/json Download/symeVel", download(resolver.getInsertStatements().get(0).getContentValues()));
        assertEquals("laporan.csv text/csv Download", download(resolver.getInsertStatements().get(1).getContentValues()));
        assertEquals("{\"a\":1}", auto.toString(UTF_8));
        assertEquals("a,b", manual.toString(UTF_8));

        // Before Android 10 the backup goes to the share sheet, whose failure is reported.
        int sdk = Build.VERSION.SDK_INT;
        // Forces Android 9 so that the pre-Android 10 path runs. The finally block restores the
        // real level for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // A failure on this path is returned as "ERROR:" followed by the message.
            assertEquals("ERROR:Gagal membagikan file backup.", bridge.saveBackupToDownloads("../lama.json", "{}"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static String download(ContentValues values) {
        // Joins display name, MIME type and relative path so that one string compare checks an
        // insert.
        return values.getAsString(MediaStore.Downloads.DISPLAY_NAME) + " " + values.getAsString(MediaStore.Downloads.MIME_TYPE)
            + " " + values.getAsString(MediaStore.Downloads.RELATIVE_PATH);
    }

    private BluetoothAdapter bluetooth() {
        // Grants both permissions to the whole application and turns the adapter on. Tests call it
        // again to undo an earlier disable.
        shadowOf(activity.getApplication()).grantPermissions(BT_PERMISSIONS);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private static BluetoothDevice bonded(String mac, String name, int type, int deviceClass) {
        // Builds a device with the given name, type and major class, to be handed to the adapter
        // as bonded.
        BluetoothDevice device = org.robolectric.shadows.ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    private static UsbDevice usbDevice(int vendorId, int productId, int interfaceClass, String product) {
        UsbInterface printing = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        // One interface of the given class with a single bulk endpoint at address 0x01 and 64-byte
        // packets.
        printing.setEndpoints(new Parcelable[] {new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {printing});
        return new UsbDevice.Builder("/dev/bus/usb/001/" + vendorId, vendorId, productId, 0, 0, 0, null, product, "1.0",
            new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private static byte[] receipt(int length) {
        byte[] bytes = new byte[length];
        // Each byte is i * 31 truncated, so i = 9 gives 279, stored as 23. Since 31 is odd, any
        // 256 consecutive bytes are all distinct, which makes dropped or reordered bytes show up
        // in the comparison.
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 31);
        return bytes;
    }

    private static String base64(byte[] bytes) {
        // Standard Base64 with padding.
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** The payload of the last script that the app evaluated for the page's handler. */
    private JSONObject event(String handler) throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String call = "window." + handler + "(";
        // Takes the text between the last "window.<handler>(" and the last ");}". It reads only
        // the last evaluated script, so it must run right after the event it expects.
        return new JSONObject(script.substring(script.lastIndexOf(call) + call.length(), script.lastIndexOf(");}")));
    }

    /** Waits for the print thread's __onThermalJobDone of this job, which reaches the page through the main looper. */
    private JSONObject jobDone(String jobId) throws Exception {
        // String.valueOf turns "no script yet" into the text "null", so the check simply fails
        // until a script for this job arrives.
        await("__onThermalJobDone for " + jobId, () -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("\"jobId\":\"" + jobId + "\""));
        return event("__onThermalJobDone");
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 15 s. Each round idles the main looper so that work posted
        // from other threads reaches the WebView, and running out of time fails with the name of
        // what never arrived.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
