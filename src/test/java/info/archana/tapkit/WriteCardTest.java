package info.archana.tapkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NdefRecord;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import info.archana.tapkit.stubs.Chip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "info.archana.tapkit", shadows = Chip.Connect.class)
public class WriteCardTest {
    private WriteActivity a;

    @Before public void open() {
        Taps.nfcOn();
        a = Robolectric.buildActivity(WriteActivity.class).setup().get();
    }

    /** Picks the kind at that place in the list and fills its boxes in order. */
    private void kind(int which, String... values) {
        a.findViewById(R.id.typeRow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        LinearLayout f = a.findViewById(R.id.fields);
        for (int i = 0; i < values.length; i++) ((EditText) f.getChildAt(2 * i + 1)).setText(values[i]);
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static String payload(NdefRecord r) { return new String(r.getPayload(), StandardCharsets.ISO_8859_1); }

    @Test public void writesEachKindAndReadsItBack() {
        Chip c = Chip.ntag215(1);
        kind(0, "example.com/menu");
        Taps.tap(c);
        assertEquals("Written. Try it with another phone.", text(R.id.status));
        NdefRecord[] r = Taps.onChip(c).getRecords();
        assertEquals("https://example.com/menu", r[0].toUri().toString());
        // Only the address: a record naming this app would send a phone without it to the store.
        assertEquals(1, r.length);

        kind(1, "Office", "secret12");
        Taps.tap(c);
        r = Taps.onChip(c).getRecords();
        assertEquals("application/vnd.wfa.wsc", r[0].toMimeType());
        assertTrue(payload(r[0]).contains("Office") && payload(r[0]).contains("secret12"));

        kind(2, "Asha Verma", "", "", "+91 98");
        Taps.tap(c);
        r = Taps.onChip(c).getRecords();
        assertEquals("text/vcard", r[0].toMimeType());
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Asha Verma\r\nFN:Asha Verma\r\nTEL;TYPE=CELL:+91 98\r\nEND:VCARD\r\n", payload(r[0]));

        kind(6, "AA:BB:CC:DD:EE:FF", "Desk speaker");
        Taps.tap(c);
        r = Taps.onChip(c).getRecords();
        assertEquals("application/vnd.bluetooth.ep.oob", r[0].toMimeType());
        assertEquals("\u0016\u0000\u00FF\u00EE\u00DD\u00CC\u00BB\u00AA\r\tDesk speaker", payload(r[0]));
    }

    @Test public void refusesMissingDetailsLockedAndTooSmallCards() throws Exception {
        Chip c = Chip.ntag215(1);
        Taps.tap(c);
        assertEquals("Fill in the details first.", text(R.id.status));
        kind(1);
        Taps.tap(c);
        assertEquals("Choose a network first.", text(R.id.status));
        kind(2);
        Taps.tap(c);
        assertEquals("A contact needs at least a name.", text(R.id.status));
        kind(6, "AA:BB:CC");
        Taps.tap(c);
        assertEquals("That does not look like a device address. Six pairs of hex, as in AA:BB:CC:DD:EE:FF.", text(R.id.status));

        char[] path = new char[500];
        Arrays.fill(path, 'p');
        kind(0, "example.com/" + new String(path));
        Taps.tap(c);
        assertEquals("Too big for this card — it holds 492 bytes and that needs 520.", text(R.id.status));

        android.nfc.tech.Ndef n = android.nfc.tech.Ndef.get(c.tag());
        n.connect();
        n.makeReadOnly();
        n.close();
        kind(0, "example.com");
        Taps.tap(c);
        assertEquals("This card is locked and cannot be written.", text(R.id.status));
        assertNull(Taps.onChip(c));
    }

    @Test public void aRefusedLocationLetsTheNetworkNameBeTyped() {
        kind(1);
        EditText ssid = (EditText) ((LinearLayout) a.findViewById(R.id.fields)).getChildAt(1);
        assertFalse(ssid.isFocusableInTouchMode());
        ssid.performClick();
        assertEquals(WifiPick.REQ_LOCATION, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(WifiPick.REQ_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ssid.isFocusableInTouchMode());
    }

    @Test public void keepWritingFormatsBlankChipsAndCountsThem() {
        a.findViewById(R.id.keepWriting).performClick();
        assertEquals("The details stay put, so you can work through a stack.", text(R.id.tally));
        kind(0, "example.com");
        Chip one = Chip.blank(1), two = Chip.blank(2);
        Taps.tap(one);
        assertEquals("Written to 04A1B2C3D4E501. Hold the next card.", text(R.id.status));
        assertEquals("1 card written this run", text(R.id.tally));
        Taps.tap(two);
        assertEquals("2 cards written this run", text(R.id.tally));
        assertEquals("https://example.com", Taps.onChip(two).getRecords()[0].toUri().toString());
    }
}
