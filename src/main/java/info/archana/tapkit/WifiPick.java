/*
 * Reads the SSID of the connected wifi network and the SSIDs found by a scan, and helps with the
 * location permission and location services that reading them depends on. current tries the active
 * network's capabilities first, then WifiManager's connection info, and both paths go through
 * clean. networks puts that SSID first, then adds scan results from strongest to weakest signal,
 * using an insertion-ordered set to drop duplicates. Failures give "" or a shorter list instead of
 * an exception.
 */
package info.archana.tapkit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TransportInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Reads wifi SSIDs. This never connects to or joins a network — it only reads info.
 */
public final class WifiPick {
    /**
     * Request code that ask passes to requestPermissions, so the activity's permission result
     * callback can match on it.
     */
    public static final int REQ_LOCATION = 41;

    private WifiPick() {
    }

    private static String[] permissionsNeeded() {
        // From API 33 NEARBY_WIFI_DEVICES is needed as well as fine location; below that only fine
        // location is requested.
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public static boolean hasPermission(Context c) {
        // Returns false at the first permission that is not granted, so every listed permission
        // must be granted.
        for (String p : permissionsNeeded()) {
            if (ContextCompat.checkSelfPermission(c, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void ask(Activity a) {
        ActivityCompat.requestPermissions(a, permissionsNeeded(), REQ_LOCATION);
    }

    public static boolean locationServicesOn(Context c) {
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return false;
            // Location counts as on when either the GPS or the network provider is enabled; any
            // exception reads as off.
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    public static void openLocationSettings(Activity a) {
        try {
            // If no activity handles the settings intent, the exception is swallowed and nothing
            // opens.
            a.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception ignored) {
        }
    }

    /** The wifi SSID you're connected to, or "" if unknown. */
    public static String current(Context c) {
        // Falls back to WifiManager only when the capabilities path gives "".
        String s = currentViaCapabilities(c);
        if (!s.isEmpty()) return s;
        try {
            WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return "";
            WifiInfo info = wm.getConnectionInfo();
            // A null WifiInfo becomes a null SSID, which clean turns into "".
            return clean(info == null ? null : info.getSSID());
        } catch (Exception e) {
            return "";
        }
    }

    private static String currentViaCapabilities(Context c) {
        // Below API 29 this path always returns "", so current uses WifiManager instead.
        if (Build.VERSION.SDK_INT < 29) return "";
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "";
            Network network = cm.getActiveNetwork();
            if (network == null) return "";
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "";
            TransportInfo t = caps.getTransportInfo();
            // Only a WifiInfo transport carries an SSID; any other transport info falls through to
            // "".
            if (t instanceof WifiInfo) {
                return clean(((WifiInfo) t).getSSID());
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private static String clean(String s) {
        if (s == null) return "";
        // For example, a quoted "Home" becomes Home. After trimming, "<unknown ssid>" in any
        // letter case and "0x" both become "".
        s = s.replace("\"", "").trim();
        if (s.isEmpty() || "<unknown ssid>".equalsIgnoreCase(s) || "0x".equals(s)) {
            return "";
        }
        return s;
    }

    /** Current SSID first, then nearby networks, with duplicates removed. */
    public static List<String> networks(Context c) {
        // Insertion order is kept and duplicates are dropped, so the connected SSID stays first
        // even when the scan also finds it.
        LinkedHashSet<String> nets = new LinkedHashSet<>();
        String live = current(c);
        if (!live.isEmpty()) nets.add(live);
        try {
            WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return new ArrayList<>(nets);
            try {
                // A failed or refused scan is ignored, and getScanResults still returns whatever
                // results are already stored.
                wm.startScan();
            } catch (Exception ignored) {
            }
            List<ScanResult> rows = wm.getScanResults();
            if (rows != null) {
                // Sorts the returned list in place by descending level, so -40 comes before -70.
                Collections.sort(rows, (a, b) -> Integer.compare(b.level, a.level));
                for (ScanResult r : rows) {
                    if (r != null && r.SSID != null) {
                        // Scan SSIDs are only trimmed, not passed through clean; blank names are
                        // skipped.
                        String s = r.SSID.trim();
                        if (!s.isEmpty()) nets.add(s);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // If anything fails after the set has been filled, the entries collected so far are still
        // returned.
        return new ArrayList<>(nets);
    }
}
