package info.archana.tapkit;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.os.Bundle;

/**
 * Thin wrapper around Android's NFC so the activities stay readable.
 */
public final class Nfc {
    private Nfc() {}

    /** Null when the phone has no NFC controller at all. */
    public static NfcAdapter adapter(Activity a) {
        // Any exception here is treated the same as a phone without NFC.
        try { return NfcAdapter.getDefaultAdapter(a); } catch (Exception e) { return null; }
    }

    /** Listen for taps while the activity is in front, for reading. */
    public static void enable(Activity a, NfcAdapter.ReaderCallback cb) {
        enable(a, cb, true);
    }

    /**
     * Listen for taps for writing: Android's NDEF check is left on so the tag
     * arrives with its NDEF state known.
     */
    public static void enableForWriting(Activity a, NfcAdapter.ReaderCallback cb) {
        enable(a, cb, false);
    }

    private static void enable(Activity a, NfcAdapter.ReaderCallback cb, boolean skipNdefCheck) {
        NfcAdapter ad = adapter(a);
        // When NFC is off nothing is registered; switching it on takes effect at the next enable
        // call, such as the next onResume.
        if (ad == null || !ad.isEnabled()) return;

        // Reader mode first; foreground dispatch if that fails.
        try {
            int flags = NfcAdapter.FLAG_READER_NFC_A
                    | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F
                    | NfcAdapter.FLAG_READER_NFC_V
                    | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
                    // When only reading, skip Android's NDEF check.
                    | (skipNdefCheck ? NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK : 0);
            Bundle extras = new Bundle();
            // Tag presence is checked every 400 ms; this controls how soon a removed card is
            // noticed.
            extras.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 400);
            ad.enableReaderMode(a, cb, flags, extras);
            // Reader mode worked, so foreground dispatch is skipped. Only one of the two is active
            // at a time.
            return;
        } catch (Exception ignored) {
            // fall through to foreground dispatch
        }

        // Fallback: foreground dispatch for all the common tag technologies.
        try {
            Intent i = new Intent(a, a.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // From API 31 a PendingIntent must state whether it is mutable. It is mutable here so
            // the system can add the tag extras.
            int pf = Build.VERSION.SDK_INT >= 31
                    ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pi = PendingIntent.getActivity(a, 0, i, pf);
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            // Each inner array is a separate alternative with one tech, so a tag offering any of
            // them matches.
            ad.enableForegroundDispatch(a, pi, new IntentFilter[] {tech},
                    new String[][] {
                            {NfcA.class.getName()}, {NfcB.class.getName()}, {NfcF.class.getName()},
                            {android.nfc.tech.NfcV.class.getName()}, {IsoDep.class.getName()},
                            {MifareClassic.class.getName()}, {MifareUltralight.class.getName()},
                            {android.nfc.tech.Ndef.class.getName()}, {NdefFormatable.class.getName()},
                    });
        } catch (Exception ignored) {
        }
    }

    public static void disable(Activity a) {
        NfcAdapter ad = adapter(a);
        if (ad == null) return;
        // Each call has its own try, so a failure in one (for example, the mode never enabled)
        // still lets the other run.
        try { ad.disableReaderMode(a); } catch (Exception ignored) {}
        try { ad.disableForegroundDispatch(a); } catch (Exception ignored) {}
    }

    public static Tag tagFrom(Intent i) {
        if (i == null) return null;
        try { return i.getParcelableExtra(NfcAdapter.EXTRA_TAG); } catch (Exception e) { return null; }
    }

    /** Hex UID, uppercase, no separators. */
    public static String uid(Tag t) {
        // A null tag gives "", which callers treat as no UID.
        if (t == null) return "";
        return hex(t.getId());
    }

    public static String hex(byte[] b) {
        if (b == null) return "";
        StringBuilder sb = new StringBuilder();
        // %02X on a byte prints its unsigned value, so (byte) 0xA1 is "A1" and {0x04, 0xA1} is
        // "04A1".
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    /** Short human description of what kind of tag this is. */
    public static String describe(Tag t) {
        if (t == null) return "";
        StringBuilder sb = new StringBuilder();
        String[] techs = t.getTechList();
        if (techs != null) {
            for (String x : techs) {
                int dot = x.lastIndexOf('.');
                if (sb.length() > 0) sb.append(", ");
                // Only the simple class name is kept: "android.nfc.tech.NfcA" becomes "NfcA".
                sb.append(dot >= 0 ? x.substring(dot + 1) : x);
            }
        }
        return sb.toString();
    }
}
