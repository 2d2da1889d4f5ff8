/*
 * Drives the About screen in MainActivity with key events and checks which tab fragment fills
 * ContentView and which view has focus. A further test runs NetworkStateObserver on its own
 * against Robolectric's connectivity shadows. startWithMediaAppUpdate publishes an APK and its
 * version files and marks an older media app as installed, then waits until the updater has a
 * current version, so that About opens on the Updating tab. ethernet() makes an Ethernet network
 * active and broadcast() announces the change. key() and broadcast() both idle the main looper
 * afterwards, so every assertion sees the settled UI.
 */
package tv.sybedor.mediaapp_launcher.about;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;
import tv.mitevik.hophop_launcher.R;
import tv.sybedor.mediaapp_launcher.Device;
import tv.sybedor.mediaapp_launcher.DeviceApp;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.StandIn;
import tv.sybedor.mediaapp_launcher.about.ui.About;
import tv.sybedor.mediaapp_launcher.about.ui.AboutServiceFragment;
import tv.sybedor.mediaapp_launcher.about.ui.DiagnosticFragment;
import tv.sybedor.mediaapp_launcher.about.ui.UpdatingFragment;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.network.ConnectionType;
import tv.sybedor.mediaapp_launcher.network.IpAddressType;
import tv.sybedor.mediaapp_launcher.network.NetworkParameters;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.sybedor.mediaapp_launcher.title.Title;

import static android.os.Looper.getMainLooper;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * DeviceApp is the application for every test here except the network one, which overrides it with
 * a plain Application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AboutTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    /**
     * Set by startWithMediaAppUpdate or by the test itself; key(), content() and view() act on it.
     */
    private MainActivity activity;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aboutOpensFromAllApplicationsWithItsThreeTabs() throws Exception {
        // The update must already be downloaded when About opens, or About opens on the Service
        // tab, as in the next test.
        startWithMediaAppUpdate();
        // Supplies the values that the Diagnostic tab shows further down.
        ethernet(activity, "192.168.1.10");
        key(KEYCODE_MENU); // all applications; About is its only item here
        key(KEYCODE_DPAD_CENTER);

        // An update waits: About opens on Updating, focus on the media app's Update action.
        assertTrue(activity.isViewInTop(About.class));
        assertTrue(content() instanceof UpdatingFragment);
        // The expected text is formatted from the installed version and the version name in the
        // published version file.
        assertEquals(activity.getString(R.string.updating_versions, "v100", "2.0.0"), text(R.id.UpdatingMediaAppVersions));
        assertTrue(view(R.id.UpdatingMediaAppAction).isFocused());
        key(KEYCODE_DPAD_DOWN); // no shown action below it
        assertTrue(view(R.id.UpdatingMediaAppAction).isFocused());
        key(KEYCODE_DPAD_UP); // hands focus back to the tabs
        assertTrue(view(R.id.UpdatingTitle).isFocused());
        assertFalse(view(R.id.UpdatingMediaAppAction).isFocusable());

        // The tab order works out as Service, Updating, Diagnostic: LEFT goes from Updating to
        // Service, and LEFT again wraps round to Diagnostic.
        key(KEYCODE_DPAD_LEFT);
        assertTrue(content() instanceof AboutServiceFragment);
        assertTrue(view(R.id.AboutServiceTitle).isFocused());
        // The year is taken at run time, so the test does not depend on when it runs.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(text(R.id.AboutCopyright).contains(year));

        key(KEYCODE_DPAD_LEFT); // wraps round
        assertTrue(content() instanceof DiagnosticFragment);
        assertEquals(Build.MODEL, value(R.id.DiagnosticStbModel));
        assertEquals(Build.VERSION.RELEASE, value(R.id.DiagnosticAndroidVersion));
        // The IPv4 address, the default route's gateway and the first DNS server, all set by
        // ethernet().
        assertEquals("192.168.1.10", value(R.id.DiagnosticIpAddress));
        assertEquals("192.168.1.1", value(R.id.DiagnosticGatewayAddress));
        assertEquals("8.8.8.8", value(R.id.DiagnosticDns1Address));
        assertEquals("ETHERNET", value(R.id.DiagnosticConnectionType));
        assertEquals("v100", value(R.id.DiagnosticMediaAppVersion));
        // Only the HH:MM:SS shape is checked, since the clock keeps moving.
        assertTrue(value(R.id.DiagnosticCurrentTime).matches("\\d\\d:\\d\\d:\\d\\d"));

        key(KEYCODE_BACK);
        // Gives the Back navigation time to finish before the top view is checked.
        Device.run(1000);
        assertTrue(activity.isViewInTop(Title.class));

        // Opened again, OK on the Update action sends UPDATE_MEDIAAPP: the install starts.
        key(KEYCODE_MENU);
        key(KEYCODE_DPAD_CENTER);
        assertTrue(view(R.id.UpdatingMediaAppAction).isFocused());
        key(KEYCODE_DPAD_CENTER);
        // That the install has started is seen from an InstallView log line naming the APK file.
        assertTrue(ShadowLog.getLogsForTag("InstallView").stream()
                .anyMatch(log -> log.msg.contains("HOPHOP_stb.apk")));
    }

    @Test
    public void tabsWrapAndDownStaysOnUpdatingWithNoUpdate() {
        // With no installed packages there is no media app update, so About opens on Service and
        // the Updating tab shows no action.
        Device.PACKAGES.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LauncherApp app = (LauncherApp) activity.getApplication();
        // ALL_APPLICATIONS is sent before ABOUT, the same order the keys produce, and the looper
        // is then idled so that both commands take effect.
        app.getRouter().putCommand(Command.ALL_APPLICATIONS);
        app.getRouter().putCommand(Command.ABOUT);
        shadowOf(getMainLooper()).idle();
        assertTrue(content() instanceof AboutServiceFragment);

        // Service has no row to move DOWN to, so focus stays on its tab title.
        key(KEYCODE_DPAD_DOWN); // Service has no row for DOWN
        assertTrue(view(R.id.AboutServiceTitle).isFocused());
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_DPAD_RIGHT);
        assertTrue(content() instanceof DiagnosticFragment);
        // RIGHT from Diagnostic, the last tab, wraps round to Service.
        key(KEYCODE_DPAD_RIGHT); // wraps round
        assertTrue(view(R.id.AboutServiceTitle).isFocused());
        key(KEYCODE_DPAD_RIGHT);
        assertTrue(content() instanceof UpdatingFragment);
        // No Update action is shown, so the tab keeps the focus and LEFT still moves it.
        key(KEYCODE_DPAD_DOWN);
        assertTrue(view(R.id.UpdatingTitle).isFocused());
        key(KEYCODE_DPAD_LEFT);
        assertTrue(content() instanceof AboutServiceFragment);
    }

    @Test
    @Config(application = Application.class)
    public void networkParametersFollowTheConnectivityBroadcasts() throws Exception {
        // A bare Activity under a plain Application, so the observer is tested without the
        // launcher.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkStateObserver observer = new NetworkStateObserver(activity);
        List<NetworkParameters> seen = new ArrayList<>();
        List<Boolean> connected = new ArrayList<>();
        // Subscribed before register, so the first emission is not missed.
        observer.getNetworkParameters().subscribe(seen::add);
        observer.getConnectionStatus().subscribe(connected::add);
        observer.register(activity);

        // IPv6 listed first: the IPv4 address and gateway win; only default routes give a gateway.
        ethernet(activity, "fe80::10", "192.168.1.10");
        // The latest emission reflects the most recent broadcast.
        NetworkParameters p = seen.get(seen.size() - 1);
        assertTrue(p.isConnected());
        assertEquals("192.168.1.10", p.getIp());
        // Of the three routes that ethernet() adds, the first is not a default route and the
        // second is IPv6, so the gateway comes from the third.
        assertEquals("192.168.1.1", p.getGateway());
        assertEquals("8.8.8.8", p.getDns1());
        assertEquals("1.1.1.1", p.getDns2());
        assertEquals(ConnectionType.ETHERNET, p.getConnectionType());
        assertEquals(IpAddressType.IPV4, p.getIpAddressType());

        ethernet(activity, "2001:db8::10");
        p = seen.get(seen.size() - 1);
        // Compared with the formatted InetAddress, since the observer may write the IPv6 address
        // in a different text form from the input.
        assertEquals(InetAddress.getByName("2001:db8::10").getHostAddress(), p.getIp());
        assertEquals(IpAddressType.IPV6, p.getIpAddressType());

        // With no active network, the observer reports disconnected, type NONE and "-" as the IP.
        shadowOf(connectivity(activity)).setActiveNetworkInfo(null);
        broadcast(activity);
        p = seen.get(seen.size() - 1);
        assertFalse(p.isConnected());
        assertEquals(ConnectionType.NONE, p.getConnectionType());
        assertEquals("-", p.getIp());
        assertFalse(connected.get(connected.size() - 1));

        // After unregister a broadcast must not add an emission, so the count stays the same.
        int count = seen.size();
        observer.unregister(activity);
        broadcast(activity);
        assertEquals(count, seen.size());
    }

    /**
     * Publishes the APK, a version file naming version 200 with the APK's md5, and a minimum
     * supported version code of 1. It then starts the server, marks the media app as installed at
     * 100 and waits, up to 60 seconds of real time, for the updater to hold the new version.
     */
    private void startWithMediaAppUpdate() throws Exception {
        Path root = folder.getRoot().toPath();
        byte[] apk = "not really an apk".getBytes(StandardCharsets.UTF_8);
        String base = "http://app-updates.example/stb-app/";
        StandIn.publish(root, base + "HOPHOP_stb.apk", apk);
        StandIn.publish(root, base + "HOPHOP_stb.apk.version",
                ("200\nHOPHOP_stb.apk\n2.0.0\n" + md5(apk) + "\n").getBytes(StandardCharsets.UTF_8));
        StandIn.publish(root, base + "HOPHOP_stb_min_supported_version_code.txt", "1".getBytes(StandardCharsets.UTF_8));
        server = StandIn.start(root, 0);
        Device.PACKAGES.clear();
        Device.PACKAGES.put("tv.hophop_stb", 100);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LauncherApp app = (LauncherApp) activity.getApplication();
        long end = System.currentTimeMillis() + 60_000;
        while (!app.getMediaappUpdater().hasCurrentVersion() && System.currentTimeMillis() < end) {
            Device.run(200);
        }
    }

    /**
     * BigInteger's signum of 1 keeps the value non-negative, and %032x pads it to 32 hex digits,
     * so a digest whose first byte is 0x0a keeps its leading "0a".
     */
    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(data)));
    }

    /** Makes an Ethernet network with these addresses the active one and tells the observers. */
    private static void ethernet(Activity activity, String... addresses) throws Exception {
        // The network and its info are both Ethernet and connected, so the connection type reads
        // ETHERNET.
        Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        LinkProperties properties = new LinkProperties();
        for (String address : addresses) {
            // Every address gets a prefix length of 24.
            properties.addLinkAddress(new LinkAddress(InetAddress.getByName(address), 24));
        }
        // The three routes are a non-default one with a gateway, an IPv6 default and an IPv4
        // default; this is what lets the tests check which route gives the gateway.
        properties.addRoute(new RouteInfo(new android.net.IpPrefix("10.0.0.0/8"), InetAddress.getByName("10.0.0.1")));
        properties.addRoute(new RouteInfo(InetAddress.getByName("fe80::1")));
        properties.addRoute(new RouteInfo(InetAddress.getByName("192.168.1.1")));
        // DNS servers are added in order, so the first becomes dns1 and the second dns2.
        properties.addDnsServer(InetAddress.getByName("8.8.8.8"));
        properties.addDnsServer(InetAddress.getByName("1.1.1.1"));
        ShadowConnectivityManager connectivity = shadowOf(connectivity(activity));
        // The network is added, made active and given its link properties before the broadcast, so
        // the observer can read all of them when it receives it.
        connectivity.addNetwork(network, info);
        connectivity.setActiveNetworkInfo(info);
        connectivity.setLinkProperties(network, properties);
        broadcast(activity);
    }

    private static ConnectivityManager connectivity(Activity activity) {
        return (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
    }

    private static void broadcast(Activity activity) {
        // Idling the main looper delivers the broadcast to the receiver before the caller asserts.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    private void key(int keyCode) {
        // Only ACTION_UP is sent; the screens here react to the key's release.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(getMainLooper()).idle();
    }

    private Fragment content() {
        // ContentView holds the fragment of the selected tab.
        return activity.getFragmentManager().findFragmentById(R.id.ContentView);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String value(int id) {
        // Each Diagnostic row is a view group; its value sits in the child DiagnosticItemValue.
        return ((TextView) view(id).findViewById(R.id.DiagnosticItemValue)).getText().toString();
    }
}
