package info.archana.tapkit;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * The kiosk PIN. Its salt and hash come from the cloud metadata; too many
 * wrong tries lock the pad for a while.
 */
final class Pin {

    private static final int MAX_TRIES = 5;
    private static final long LOCK_MS  = 30_000L;

    private static final String PREFS = "tapkit_pin";

    private Pin() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // --- cloud state ----------------------------------------------------

    /** Adopt the "pin" entry of the cloud metadata; a null entry clears it. */
    static void store(Context c, @Nullable JSONObject meta) {
        if (meta == null || !meta.has("pin")) return;
        JSONObject pin = meta.optJSONObject("pin");
        if (pin == null) {
            sp(c).edit().remove("salt").remove("hash").apply();
        } else {
            sp(c).edit()
                    .putString("salt", pin.optString("salt", ""))
                    .putString("hash", pin.optString("hash", ""))
                    .apply();
        }
    }

    /** Forget everything stored here. */
    static void clear(Context c) {
        sp(c).edit().clear().apply();
    }

    // --- the gate -------------------------------------------------------

    /** The pad is only asked for when joined to the cloud and a hash is stored. */
    static boolean required(Context c) {
        return Cloud.joined(c) && !sp(c).getString("hash", "").isEmpty();
    }

    /** Does this number match the stored hash? Does not lock anything. */
    static boolean matches(Context c, String pin) {
        String salt = sp(c).getString("salt", "");
        String hash = sp(c).getString("hash", "");
        if (hash.isEmpty() || pin == null || pin.isEmpty()) return false;
        return hash.equalsIgnoreCase(sha256(salt + "|" + pin));
    }

    /** Try a number, counting failures; MAX_TRIES of them lock the pad for LOCK_MS. */
    static boolean attempt(Context c, String pin) {
        if (lockedForMs(c) > 0) return false;
        if (matches(c, pin)) {
            unlocked(c);
            return true;
        }
        int fails = sp(c).getInt("fails", 0) + 1;
        SharedPreferences.Editor ed = sp(c).edit().putInt("fails", fails);
        if (fails >= MAX_TRIES) {
            ed.putInt("fails", 0).putLong("until", System.currentTimeMillis() + LOCK_MS);
        }
        ed.apply();
        return false;
    }

    /** Reset the failure count and the lock. */
    static void unlocked(Context c) {
        sp(c).edit().putInt("fails", 0).putLong("until", 0).apply();
    }

    static int triesLeft(Context c) {
        return MAX_TRIES - sp(c).getInt("fails", 0);
    }

    /** How long until the pad wakes up, in milliseconds. 0 when it is awake. */
    static long lockedForMs(Context c) {
        long until = sp(c).getLong("until", 0);
        return Math.max(0, until - System.currentTimeMillis());
    }

    private static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(64);
            for (byte x : b) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
