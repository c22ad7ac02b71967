/*
 * Robolectric tests drive WifiScanner, MShareWifiManager and WifiHotspotManager against the
 * shadowed WifiManager, then check what their listeners report. Each listener appends one string
 * to the shared events list, so a test can assert the whole ordered list of callbacks at once. The
 * scanner() helper wires every scanner listener and registers its receiver before returning. The
 * tests move time forward with ShadowLooper, so delayed scans and broadcasts run only when a test
 * asks.
 */
package com.selrorel.core.wifi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private Application app;
    private ShadowWifiManager wifi;
    /**
     * Filled in callback order. JUnit makes a fresh test instance for each test method, so every
     * test starts with this list empty.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
    }

    private WifiScanner scanner() {
        WifiScanner scanner = new WifiScanner(app);
        scanner.setOnScanResultListener(new WifiScanner.OnScanResultListener() {
            @Override
            public void onScanResultUpdateChanged(List<AccessPoint> accessPoints) {
                StringBuilder sb = new StringBuilder("scan");
                for (AccessPoint ap : accessPoints) {
                    // One event per callback, listing every access point; the result set up in the
                    // first test gives "scan MShare_Ann/aa:bb".
                    sb.append(' ').append(ap.ssid).append('/').append(ap.bssid);
                }
                events.add(sb.toString());
            }

            @Override
            public void onScanErrorOccurs() {
                events.add("error");
            }
        });
        scanner.setOnNetworkStateChangedListener(new MShareWifiManager.OnNetworkStateChangedListener() {
            @Override
            public void onNetworkStateChanged(boolean connected) {
                events.add("connected " + connected);
            }
        });
        // Without the registered receiver no broadcast reaches these listeners, and the
        // network-state test depends on that delivery.
        scanner.registerReceiver();
        return scanner;
    }

    @Test
    public void scanResultsReachTheListenerEveryTenSecondsUntilPausedAndARefusedScanIsAnError() {
        wifi.setScanResults(Arrays.asList(ShadowScanResult.newInstance("MShare_Ann", "aa:bb", "", -40, 2412)));
        WifiScanner scanner = scanner();
        scanner.start();
        // Runs only what is due now, so the first scan result must arrive without any time
        // passing.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("scan MShare_Ann/aa:bb"), events);

        // Ten seconds later exactly one more scan result has arrived, giving two events.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(2, events.size());
        scanner.pause();
        // At the ten-second rate, thirty paused seconds would hold three more scans, yet the count
        // must stay at two.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(2, events.size());

        // With startScan now failing, resuming must report an error as the third event rather than
        // a scan.
        wifi.setStartScanSucceeds(false);
        scanner.resume();
        ShadowLooper.idleMainLooper();
        assertEquals("error", events.get(2));
        scanner.pause();
    }

    @Test
    public void networkStateBroadcastTellsConnectedOrNot() {
        scanner();
        for (boolean connected : new boolean[]{true, false}) {
            Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // The last argument sets isConnected, which is the value each event is expected to
            // carry.
            intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(connected
                            ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    0, 0, true, connected));
            app.sendBroadcast(intent);
        }
        // Broadcasts are delivered only when the main looper idles, so both arrive here, in the
        // order they were sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("connected true", "connected false"), events);
    }

    @Test
    public void restoreDataPreferencePutsWifiBackAsItWas() {
        WifiScanner scanner = new WifiScanner(app);
        // Both starting states are tried, so a restore that always enabled or always disabled wifi
        // fails one round.
        for (boolean before : new boolean[]{false, true}) {
            scanner.setWifiEnabled(before);
            scanner.saveDataPreference();
            scanner.setWifiEnabled(!before);
            scanner.restoreDataPreference();
            assertEquals(before, scanner.isWifiEnabled());
        }
    }

    @Test
    public void joinConfigQuotesTheSsidOnceAndCanBeAdded() {
        WifiScanner scanner = new WifiScanner(app);
        WifiConfiguration plain = MShareWifiManager.generateWifiSoftAPConfig2("MShare_Ann");
        // An SSID that already has its quotes must keep a single pair, matching the plain name
        // wrapped once.
        WifiConfiguration quoted = MShareWifiManager.generateWifiSoftAPConfig2("\"MShare_Ann\"", 1, app, "");
        assertEquals("\"MShare_Ann\"", plain.SSID);
        assertEquals("\"MShare_Ann\"", quoted.SSID);
        assertTrue(plain.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // WifiManager.addNetwork returns -1 when it fails, so any other id means the open
        // configuration was accepted.
        assertNotEquals(-1, scanner.addNetwork(plain));
    }

    @Test
    public void hotspotStateBroadcastReachesTheListenerUntilUnregistered() {
        WifiHotspotManager manager = WifiHotspotManager.getInstance(app);
        manager.setHotspotStateChangedListener(new WifiHotspotManager.OnHotspotStateChangedListener() {
            @Override
            public void onWifiApStateChanged(int state) {
                events.add("ap " + state);
            }
        });
        // The platform has no hotspot call here: asking for one fails quietly.
        manager.setSoftapEnabled(true, null);
        manager.registerReceiver();
        Intent intent = new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        manager.unregisterReceiver();
        // Sent again after unregistering; the single expected event shows that this copy never
        // reaches the listener.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ap " + MShareWifiManager.WIFI_AP_STATE_ENABLED), events);
    }
}
