package info.archana.tapkit;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Looper;

import info.archana.tapkit.stubs.Chip;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

/** Holding stand-in chips to the phone in tests. */
final class Taps {
    /**
     * Only static helpers; never instantiated.
     */
    private Taps() {}

    /** The shadows start with no NFC at all; this gives the phone NFC, switched on. */
    static void nfcOn() {
        // The hardware flag and the feature are set before adapter() is asked for, and the adapter
        // is then turned on.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(adapter()).setEnabled(true);
    }

    /** One tap: the screen in front gets the chip, answers, and the card is lifted for 3 s, so
     *  the next tap of the same card is not taken for the same one. */
    static void tap(Chip c) {
        shadowOf(adapter()).dispatchTagDiscovered(c.tag());
        // The 3 s idle runs the screen's answer and any delayed work the tap posted, including the
        // lift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** What a fresh tap finds written on the chip. */
    static NdefMessage onChip(Chip c) {
        // c.tag() is built anew here, so this shows what is on the chip now.
        return android.nfc.tech.Ndef.get(c.tag()).getCachedNdefMessage();
    }

    private static NfcAdapter adapter() {
        return NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
    }
}
