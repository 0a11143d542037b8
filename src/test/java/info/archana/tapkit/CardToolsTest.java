/*
 * Drives the tools screen under Robolectric. Each test clicks a mode button, taps an emulated chip
 * and checks the text the screen puts in its output view; some also read the chip back afterwards.
 * Before every test NFC is switched on, the activity is built and the NTAG215 chip is given a URL
 * message. Every test therefore starts from a written chip whose id is UID. Chip.Connect is
 * installed as a shadow so the app's NFC connections reach these emulated chips.
 */
package info.archana.tapkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.nfc.tech.NfcA;
import android.os.Looper;
import android.widget.EditText;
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

/**
 * Instrumenting the app package lets the Chip.Connect shadow stand in for connections the app code
 * opens, not just ones opened from the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "info.archana.tapkit", shadows = Chip.Connect.class)
public class CardToolsTest {
    /**
     * Chip id the tests expect for Chip.ntag215(1); the blank and plain chips built with 2 are
     * expected to report the same id ending in 02.
     */
    private static final String UID = "04A1B2C3D4E501";
    private ToolsActivity a;
    private final Chip c = Chip.ntag215(1);

    @Before public void open() {
        Taps.nfcOn();
        a = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        WriteActivity.writeTo(c.tag(), Ndef.url("example.com"));
    }

    /**
     * The button click must come first because it picks what the next tap does. The output is read
     * right after Taps.tap returns, so only modes that finish inside the tap can be checked this
     * way; seal waits on a dialog instead.
     */
    private String tap(int mode, Chip chip) {
        a.findViewById(mode).performClick();
        Taps.tap(chip);
        return ((TextView) a.findViewById(R.id.out)).getText().toString();
    }

    /**
     * Tests click a mode once before typing into its fields, then tap clicks the same mode again;
     * the typed text is expected to survive that second click.
     */
    private void type(int box, String s) { ((EditText) a.findViewById(box)).setText(s); }

    /** Four pages from {@code page} as hex, read by a fresh tap. */
    private String pages(int page) throws Exception {
        // Opens a separate NfcA connection from the one the screen uses, and the finally block
        // releases it even when the read throws.
        NfcA n = Ntag.open(c.tag());
        // One read returns four pages, so pages(131) gives 16 bytes as 32 hex characters.
        try { return Nfc.hex(Ntag.read(n, page)); } finally { Ntag.close(n); }
    }

    /**
     * 492 is the capacity the screen reports for the NTAG215, and 16 bytes is the size of the
     * message written in open().
     */
    @Test public void inspectsTheChipAndItsMessage() {
        assertEquals("Chip id\n" + UID + "\n\nTechnologies\nNfcA, MifareUltralight, Ndef\n\n"
                + "ATQA 4400   SAK 00\n7-byte id\nType: Ultralight / NTAG\n\nHolds 492 bytes · writable\n\n"
                + "On the card now (16 bytes):\n  https://example.com\n",
                tap(R.id.mInspect, c));
    }

    @Test public void copiesOntoASecondChipOnly() {
        Chip blank = Chip.blank(2);
        // Copy takes two taps: the first records the source chip and its message size.
        assertTrue(tap(R.id.mCopy, c).startsWith("Copied from " + UID + "\n\n16 bytes held."));
        // A second tap on the same chip is refused by comparing ids, so nothing is written back
        // onto the source.
        assertEquals("That is the card you copied FROM. Hold a different one.", tap(R.id.mCopy, c));
        assertTrue(tap(R.id.mCopy, blank).startsWith("Written onto 04A1B2C3D4E502"));
        // The copy counts as right only when both chips return the same NDEF message.
        assertEquals(Taps.onChip(c), Taps.onChip(blank));
    }

    @Test public void erasesCountsAndChecksTheSignature() {
        // Erasing leaves an empty text record rather than no message at all, as the next line
        // checks.
        assertTrue(tap(R.id.mErase, c).startsWith("Wiped " + UID));
        assertEquals(Ndef.text(""), Taps.onChip(c));
        // Every Tag the chip gives is one NDEF read: for the setup, the erase, Taps.onChip and this tap.
        assertTrue(tap(R.id.mCounter, c).startsWith("NTAG215\n\nRead 4 times"));
        // Signature length 32 is the value the emulated chip returns; only the first lines of the
        // report are checked.
        assertTrue(tap(R.id.mGenuine, c).startsWith("NTAG215\n\nSignature present (32 bytes)\n"));
    }

    @Test public void dumpsEveryPageInHex() {
        String out = tap(R.id.mDump, c);
        // Each row is the page number padded to three characters, four hex bytes, then the same
        // bytes as text with a dot for anything unprintable. For example, 3E prints as '>' on page
        // 3.
        assertTrue(out.startsWith("NTAG215\n\n  0  04 A1 B2 9F   ....\n  1  C3 D4 E5 01   ....\n"));
        assertTrue(out.contains("\n  3  E1 10 3E 00   ..>.\n  4  03 10 D1 01   ....\n"));
        // Page 131 is the last row, so the dump covers 132 pages and stops only at the end of the
        // chip.
        assertTrue(out.endsWith("\n131  04 00 00 FF   ....\n"));
    }

    @Test public void mirrorsIdAndCountIntoTheAddress() throws Exception {
        a.findViewById(R.id.mMirror).performClick();
        type(R.id.mirrorUrl, "example.com/visit");
        assertTrue(tap(R.id.mMirror, c).startsWith("Done — NTAG215"));
        // The m= value is 21 zeros, the room the NTAG21x mirror overwrites with a 14-character id,
        // a separator and a 6-character counter; only the stored placeholder is checked here.
        assertEquals("https://example.com/visit?m=000000000000000000000", Taps.onChip(c).getRecords()[0].toUri().toString());
        // The placeholder starts at byte 3 of page 10: cfg0 holds both, and cfg1 turns the counter on.
        assertEquals("F4000AFF10050000", pages(131).substring(0, 16));
    }

    @Test public void formatsABlankChipOnce() {
        Chip blank = Chip.blank(2);
        // Formatting a blank chip leaves an empty NDEF message, checked on the next line.
        assertEquals("Prepared.\n\n04A1B2C3D4E502 is now ready to be written.", tap(R.id.mFormat, blank));
        assertEquals(Ndef.empty(), Taps.onChip(blank));
        // A second format on the same chip changes nothing and reports its capacity instead.
        assertTrue(tap(R.id.mFormat, blank).startsWith("This tag is already prepared — nothing to do.\n\nIt holds 492 bytes and can be written."));
    }

    @Test public void setsChecksAndRemovesThePassword() {
        a.findViewById(R.id.mPwd).performClick();
        a.findViewById(R.id.opSet).performClick();
        type(R.id.pwdText, "ab12");
        assertTrue(tap(R.id.mPwd, c).startsWith("Password set on " + UID + "\n\nWriting now needs it"));
        // writeTo returns a message on failure and null on success. With the password set, a write
        // that does not give it fails.
        assertEquals("Writing failed — hold the card still against the phone.", WriteActivity.writeTo(c.tag(), Ndef.text("x")));
        a.findViewById(R.id.opCheck).performClick();
        // The check mode reports where protection starts and that it covers writing only, because
        // pwdReads was left unticked.
        assertEquals("NTAG215\n\npassword set, from page 4, writing only", tap(R.id.mPwd, c));

        a.findViewById(R.id.opRemove).performClick();
        type(R.id.pwdText, "abcd");
        // A wrong password is refused and the chip keeps its protection, so the right password
        // still works on the next tap.
        assertEquals("The chip would not accept that password.", tap(R.id.mPwd, c));
        type(R.id.pwdText, "ab12");
        assertEquals("Password removed from " + UID, tap(R.id.mPwd, c));
        a.findViewById(R.id.opCheck).performClick();
        assertEquals("NTAG215\n\nno password", tap(R.id.mPwd, c));
        // Once the password is gone, writing without one succeeds again.
        assertNull(WriteActivity.writeTo(c.tag(), Ndef.text("x")));
    }

    @Test public void guardsReadingTooWhenAsked() {
        a.findViewById(R.id.mPwd).performClick();
        a.findViewById(R.id.opSet).performClick();
        // pwdReads extends the protection to reading, so after the tap the message can no longer
        // be read (null on the next check).
        a.findViewById(R.id.pwdReads).performClick();
        type(R.id.pwdText, "ab12");
        tap(R.id.mPwd, c);
        assertNull(Taps.onChip(c));
        a.findViewById(R.id.opCheck).performClick();
        // With reading protected, the check mode cannot read the chip's settings and says so.
        assertEquals("NTAG215\n\ncannot tell", tap(R.id.mPwd, c));
        a.findViewById(R.id.opRemove).performClick();
        assertEquals("Password removed from " + UID, tap(R.id.mPwd, c));
        // After removal the original URL written in open() reads back unchanged.
        assertEquals("https://example.com", Taps.onChip(c).getRecords()[0].toUri().toString());
    }

    @Test public void sendsARawCommand() {
        a.findViewById(R.id.mRaw).performClick();
        type(R.id.rawCmd, "30 03");
        // 30 is the Type 2 tag READ command, so 30 03 returns 16 bytes from page 3 onward. The
        // first eight bytes match pages 3 and 4 in the dump test, and the echoed command loses its
        // space.
        assertTrue(tap(R.id.mRaw, c).startsWith("Sent     3003\nBack     E1103E000310D1010C55046578616D70\n"));
    }

    @Test public void sealsAfterItsDialog() throws Exception {
        // Tapping in seal mode only opens a confirmation dialog; nothing is written until its
        // positive button is pressed.
        tap(R.id.mSeal, c);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The seal finishes off the tap, so the looper is pumped until the output changes.
        CloudTestBase.until(() -> ((TextView) a.findViewById(R.id.out)).getText().toString().startsWith("Sealed"));
        assertEquals("Sealed. " + UID + " is read-only for ever.", ((TextView) a.findViewById(R.id.out)).getText().toString());
        // Sealed means the platform Ndef view of the chip reports it as no longer writable.
        assertFalse(android.nfc.tech.Ndef.get(c.tag()).isWritable());
    }

    @Test public void aPlainNfcAChipTakesTheErrorPaths() {
        // A plain NfcA chip has no NDEF and an unknown type, so every mode below is expected to
        // take its failure branch.
        Chip p = Chip.plain(2);
        assertTrue(tap(R.id.mInspect, p).endsWith("This chip holds no message and cannot be given one. Set it up on the card list instead, where TapKit knows it by its id."));
        assertTrue(tap(R.id.mCounter, p).startsWith("unknown\n\nNo read counter"));
        assertTrue(tap(R.id.mGenuine, p).startsWith("unknown\n\nNo signature returned."));
        assertEquals("unknown\n\n\n(stopped — hold the card still)", tap(R.id.mDump, p));
        assertEquals("Passwords are an NTAG213/215/216 feature, and this is a unknown.", tap(R.id.mPwd, p));
        type(R.id.rawCmd, "60");
        // A command the chip rejects surfaces the transceive error text instead of a reply.
        assertTrue(tap(R.id.mRaw, p).startsWith("Sent 60\n\nThe chip refused it: Transceive failed"));
    }
}
