package info.archana.tapkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The workspace server. State lives in SharedPreferences "tapkit_cloud": "server" (base address,
 * DEFAULT_SERVER until set), "token" (joined when non-empty), "site", "role", "device",
 * "lastSync", "desk" (the cached board as JSON text). Every call blocks: callers use threads.
 */
final class Cloud {

    /**
     * Used as the base until "server" is set. call() adds the slash when a stored base has none.
     */
    static final String DEFAULT_SERVER = "https://workspace.example/api/";

    private static final String PREFS = "tapkit_cloud";
    private static final String NO_ANSWER = "The workspace did not answer. Check the connection and try again.";

    private Cloud() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // --- state ----------------------------------------------------------

    static boolean joined(Context c) { return !sp(c).getString("token", "").isEmpty(); }
    static String siteName(Context c) { return sp(c).getString("site", ""); }
    static String role(Context c) { return sp(c).getString("role", ""); }
    static long lastSync(Context c) { return sp(c).getLong("lastSync", 0); }

    static boolean online(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo n = cm == null ? null : cm.getActiveNetworkInfo();
        return n != null && n.isConnected();
    }

    // --- calls ----------------------------------------------------------

    /** Null once joined; otherwise a sentence for the user. */
    static String join(Context c, String code, String who) {
        JSONObject r = call(c, "join", body("code", code, "device", who));
        if (r == null) return NO_ANSWER;
        if (!r.optBoolean("ok")) return r.optString("error", "The workspace said no.");
        // A device name missing from the answer falls back to the one that was sent.
        sp(c).edit()
                .putString("token", r.optString("token"))
                .putString("site", r.optString("site"))
                .putString("role", r.optString("role"))
                .putString("device", r.optString("device", who))
                .apply();
        return null;
    }

    /** Brings in the workspace's cards, routines and PIN. Null when done, else a sentence. */
    static String sync(Context c, Db db) {
        JSONObject r = call(c, "sync", null);
        if (r == null) return NO_ANSWER;
        if (!r.optBoolean("ok")) return r.optString("error", "The workspace said no.");
        // -1: the list could not be read and the cards on the phone were kept.
        if (db.replaceCloudCards(r.optJSONArray("cards"), r.optJSONArray("routines")) < 0)
            return "The workspace sent a card list this phone could not read.";
        // Reached only after the cards were taken in, so an unreadable list leaves the PIN, site,
        // role and lastSync as they were.
        Pin.store(c, r.optJSONObject("meta"));
        // A site or role missing from the answer keeps the stored one.
        sp(c).edit()
                .putString("site", r.optString("site", siteName(c)))
                .putString("role", r.optString("role", role(c)))
                .putLong("lastSync", System.currentTimeMillis())
                .apply();
        return null;
    }

    static void push(Context c, Db db) {
        pushFull(c, db);
    }

    /** Sends the outbox; rows the server acknowledged are dropped. Null when nothing went. */
    @Nullable static JSONObject pushFull(Context c, Db db) {
        // At most 100 rows go per call; the rest wait for a later push. Each row is read as guid,
        // uid, at, kind, result, detail, in that order.
        List<String[]> rows = db.outbox(100);
        if (rows.isEmpty()) return null;
        JSONArray events = new JSONArray();
        try {
            for (String[] row : rows) {
                events.put(new JSONObject().put("guid", row[0]).put("uid", row[1]).put("at", row[2])
                        .put("kind", row[3]).put("result", row[4]).put("detail", row[5]));
            }
            JSONObject r = call(c, "push", new JSONObject().put("events", events));
            // No answer or a refusal drops nothing, so every row is sent again next time.
            if (r == null || !r.optBoolean("ok")) return null;
            JSONArray acked = r.optJSONArray("acked");
            // Only guids listed in "acked" are dropped; rows the server did not name stay queued.
            for (int i = 0; acked != null && i < acked.length(); i++) db.dropOutbox(acked.optString(i));
            return r;
        } catch (Exception e) {
            return null;
        }
    }

    /** The reception board, also kept for deskCached. Null when it could not be had. */
    @Nullable static JSONObject desk(Context c) {
        JSONObject r = call(c, "desk", null);
        if (r == null || !r.optBoolean("ok")) return null;
        // Only an accepted board replaces the cache, so a failed call leaves the last one for
        // deskCached.
        sp(c).edit().putString("desk", r.toString()).apply();
        return r;
    }

    @Nullable static JSONObject deskCached(Context c) {
        try {
            String s = sp(c).getString("desk", "");
            // Empty means never fetched or removed by leave. Text that no longer parses also gives
            // null.
            return s.isEmpty() ? null : new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    static void ping(Context c) {
        JSONObject r = call(c, "ping", null);
        if (r != null && r.optBoolean("ok")) sp(c).edit().putString("site", r.optString("site", siteName(c))).apply();
    }

    /** A console sign-in; true only when the server accepts it. */
    static boolean verify(Context c, String u, String p) {
        JSONObject r = call(c, "verify", body("user", u, "pass", p));
        return r != null && r.optBoolean("ok");
    }

    /** Forgets the workspace, its board and its PIN. The server address stays. */
    static void leave(Context c) {
        // Without "token", joined() is false and call() refuses everything but join. "server" is
        // kept, so joining again goes to the same address.
        sp(c).edit().remove("token").remove("site").remove("role").remove("device")
                .remove("lastSync").remove("desk").apply();
        Pin.clear(c);
    }

    // --- HTTP -------------------------------------------------------------

    private static JSONObject body(String k1, String v1, String k2, String v2) {
        // If put fails, an empty object is sent instead of none, so the call still goes as a POST.
        try {
            return new JSONObject().put(k1, v1).put(k2, v2);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** POSTs body (GET without one) to server + path; the answer, error answers too, or null. */
    @Nullable private static JSONObject call(Context c, String path, @Nullable JSONObject body) {
        String token = sp(c).getString("token", "");
        // Only join goes out before joining: nothing else has a workspace to talk to.
        if (token.isEmpty() && !path.equals("join")) return null;
        HttpURLConnection h = null;
        try {
            String base = sp(c).getString("server", DEFAULT_SERVER);
            // Example: base ".../api" and path "sync" give ".../api/sync".
            h = (HttpURLConnection) new URL(base + (base.endsWith("/") ? "" : "/") + path).openConnection();
            // Connecting gives up after 10 s and a read after 15 s. Either one lands in the catch
            // and gives null.
            h.setConnectTimeout(10_000);
            h.setReadTimeout(15_000);
            h.setRequestProperty("Accept", "application/json");
            if (!token.isEmpty()) h.setRequestProperty("Authorization", "Bearer " + token);
            // Calls with a body are POSTs. sync, desk and ping pass null and go as GET.
            if (body != null) {
                h.setDoOutput(true);
                h.setRequestMethod("POST");
                h.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream o = h.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            // Refusals come with a JSON body too: it carries the sentence for the user.
            InputStream in = h.getResponseCode() < 400 ? h.getInputStream() : h.getErrorStream();
            // An error answer may have no body at all, and that counts as no answer.
            if (in == null) return null;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream i = in) {
                byte[] b = new byte[8192];
                for (int n; (n = i.read(b)) > 0; ) buf.write(b, 0, n);
            }
            // A reply that is not a JSON object, such as an HTML error page, gives null, which
            // callers show as NO_ANSWER.
            return new JSONObject(buf.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (h != null) h.disconnect();
        }
    }
}
