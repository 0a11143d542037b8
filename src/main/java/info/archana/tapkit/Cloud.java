package info.archana.tapkit;

import android.content.Context;

import org.json.JSONObject;

/**
 * SKELETON - to be written (issue 4). State lives in SharedPreferences "tapkit_cloud":
 * "server" (base address, default constant here), "token" (joined when non-empty), "site",
 * "role", "device", "lastSync", "desk" (the cached board as JSON text).
 */
final class Cloud {
    private Cloud() {}
    static boolean joined(Context c) { return !c.getSharedPreferences("tapkit_cloud", 0).getString("token", "").isEmpty(); }
    static String siteName(Context c) { return ""; }
    static String role(Context c) { return ""; }
    static long lastSync(Context c) { return 0; }
    static boolean online(Context c) { return false; }
    static String join(Context c, String code, String who) { return "no"; }
    static String sync(Context c, Db db) { return "no"; }
    static void push(Context c, Db db) { }
    static JSONObject pushFull(Context c, Db db) { return null; }
    static JSONObject desk(Context c) { return null; }
    static JSONObject deskCached(Context c) { return null; }
    static void ping(Context c) { }
    static boolean verify(Context c, String u, String p) { return false; }
    static void leave(Context c) { }
}
