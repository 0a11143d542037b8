/*
 * Runs a set of NFC card tools on one screen, where a radio group picks which tool acts on the
 * next card held to the phone. Tags arrive through the reader callback or a new intent, pass a
 * per-card debounce, and are dispatched by the checked mode to one handler. Copy mode keeps the
 * first card's message in memory until the mode changes. Each handler opens and closes its own
 * connection and reports through say(), which posts text to the main thread because the reader
 * callback does not run there.
 */
package info.archana.tapkit;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class ToolsActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback {

    private RadioGroup mode;
    private TextView out;
    private EditText mirrorUrl, pwdText, rawCmd;
    private android.view.View boxMirror, boxPwd, boxRaw;
    private RadioGroup pwdOp;
    private CheckBox pwdReads;
    /**
     * Every view update goes through this main-looper handler, since tag handlers run on whatever
     * thread delivered the tag.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // copy mode state
    private NdefMessage clipboard;
    /**
     * Uid of the card the clipboard was read from, compared in copy() to refuse writing back onto
     * the source; empty while no copy is held.
     */
    private String clipboardFrom = "";

    /**
     * lastUid and lastAt drop repeat deliveries of one card: a tap at 1000 ms and a repeat at 2200
     * ms differ by 1200, under 1500, so the repeat is ignored, while one at 2600 ms is handled.
     */
    private String lastUid = "";
    private long lastAt = 0;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_tools);
        mode = findViewById(R.id.mode);
        out = findViewById(R.id.out);
        mirrorUrl = findViewById(R.id.mirrorUrl);
        boxMirror = findViewById(R.id.boxMirror);
        boxPwd = findViewById(R.id.boxPwd);
        boxRaw = findViewById(R.id.boxRaw);
        pwdText = findViewById(R.id.pwdText);
        rawCmd = findViewById(R.id.rawCmd);
        pwdOp = findViewById(R.id.pwdOp);
        pwdReads = findViewById(R.id.pwdReads);
        Edge.top(findViewById(R.id.bar));
         Edge.fit(findViewById(R.id.root));

        // A mode change discards any copied message, so a later return to copy mode starts again
        // at the read step; each option box is visible only in its own mode.
        mode.setOnCheckedChangeListener((g, id) -> {
            clipboard = null;
            clipboardFrom = "";
            boxMirror.setVisibility(id == R.id.mMirror ? android.view.View.VISIBLE : android.view.View.GONE);
            boxPwd.setVisibility(id == R.id.mPwd ? android.view.View.VISIBLE : android.view.View.GONE);
            boxRaw.setVisibility(id == R.id.mRaw ? android.view.View.VISIBLE : android.view.View.GONE);
            say(hintFor(id));
        });
        // Shows the hint for whichever button the layout already checks, since the listener fires
        // only on later changes.
        say(hintFor(mode.getCheckedRadioButtonId()));
    }

    @Override protected void onResume() {
        super.onResume();
        // Reading is switched on only while the activity is in the foreground and off again in
        // onPause.
        Nfc.enableForWriting(this, this);
    }

    @Override protected void onPause() { super.onPause(); Nfc.disable(this); }

    /**
     * Tags delivered by intent take the same path as the reader callback, so the debounce applies
     * to them too.
     */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        Tag tag = Nfc.tagFrom(i);
        if (tag != null) onTagDiscovered(tag);
    }

    /**
     * Any id not matched here falls through to the sealing text, matching the final else in
     * onTagDiscovered.
     */
    private String hintFor(int id) {
        if (id == R.id.mInspect) return "Hold any card to the phone.\n\nIt will tell you what the chip is, how much it holds, whether it can still be written, and what is on it now.";
        if (id == R.id.mCopy) return "Hold the card you want to COPY FROM.\n\nThen hold a blank one, and the same contents are written onto it. Good for making a dozen guest Wi-Fi cards from one you have already got right.";
        if (id == R.id.mErase) return "Hold a card to wipe what is written on it.\n\nThe chip id is untouched — a card TapKit recognises by its id keeps working.";
        if (id == R.id.mCounter) return "Hold a card to read its counter.\n\nNTAG chips count their own reads in hardware. The number cannot be reset or wound back, which makes it the one figure on a cheap card you can trust.";
        if (id == R.id.mGenuine) return "Hold a card to check it is real silicon.\n\nGenuine NXP chips carry a factory signature a cloner cannot reproduce.";
        if (id == R.id.mDump) return "Hold a card to read every byte on it.\n\nFor when you need to see exactly what is there rather than what it claims.";
        if (id == R.id.mFormat) return "For a tag straight out of the packet that nothing will write to.\n\nMost tags arrive ready to use and do not need this. A few ship raw, with no filesystem on them at all — those read as “not writable” everywhere until somebody lays one down.\n\nThis writes an empty one. Harmless on a blank; on a tag that already holds something it will not run at all.";
        if (id == R.id.mPwd) return "A password on the card, in the chip's own silicon.\n\nBE CLEAR ABOUT WHAT THIS IS. The password travels in the clear over the air, so anyone with a reader and patience can capture it. It stops a visitor idly rewriting your reception card. It is not a lock on anything that matters.\n\nAnd it can lock YOU out: forget it and the card is finished.";
        if (id == R.id.mRaw) return "Send a command straight to the chip and see what comes back.\n\nUseful ones:\n  60        what chip is this\n  30 04     read 16 bytes from page 4\n  3A 04 07  read pages 4 to 7\n  39 02     the read counter\n\nReads are safe. WRITES (A2) change the card and some pages cannot be changed back — a wrong byte in a config page can ruin it for good.";
        if (id == R.id.mMirror) return "Put your address above, then hold an NTAG213/215/216 card.\n\nThe card will be written so that IT fills in its own id and read count every time somebody taps it:\n\n  yourserver.com/visit?m=04D5296A6A1190x00001A\n\nNo app needed on the phone that taps it. The count rises every read, so the same address is never served twice.";
        return "Hold a card to seal it permanently.\n\nRead-only, for ever. Nobody can overwrite your reception card to point somewhere else. There is no way back from this.";
    }

    @Override public void onTagDiscovered(Tag tag) {
        String uid = Nfc.uid(tag);
        long now = System.currentTimeMillis();
        // lastAt is updated only when a tap is handled, so a card left on the reader is handled
        // again every time 1500 ms have passed since it was last handled.
        if (uid.equals(lastUid) && now - lastAt < 1500) return;
        lastUid = uid; lastAt = now;

        // The mode is read when the card arrives, not when it was chosen; every id not listed
        // reaches the seal prompt.
        int m = mode.getCheckedRadioButtonId();
        if (m == R.id.mInspect) inspect(tag);
        else if (m == R.id.mCopy) copy(tag);
        else if (m == R.id.mErase) erase(tag);
        else if (m == R.id.mCounter) counter(tag);
        else if (m == R.id.mGenuine) genuine(tag);
        else if (m == R.id.mDump) dump(tag);
        else if (m == R.id.mMirror) mirror(tag);
        else if (m == R.id.mFormat) format(tag);
        else if (m == R.id.mPwd) password(tag);
        else if (m == R.id.mRaw) raw(tag);
        else askThenLock(tag);
    }

    // ---- Inspect ---------------------------------------------------------

    private void inspect(Tag tag) {
        // The report is assembled in one builder and shown once, so a partial failure still
        // reports what was gathered.
        StringBuilder sb = new StringBuilder();
        sb.append("Chip id\n").append(Nfc.uid(tag)).append("\n\n");
        sb.append("Technologies\n").append(Nfc.describe(tag)).append("\n\n");

        // What the chip is at the radio level.
        try {
            // Radio-level details sit in their own try so that an exception there skips only this
            // block and the NDEF section still runs.
            NfcA a = NfcA.get(tag);
            if (a != null) {
                // SAK is masked to 0..255 so a negative byte prints as two hex digits, for example
                // byte -120 becomes 0x88 and prints "88".
                sb.append("ATQA ").append(Nfc.hex(a.getAtqa()))
                  .append("   SAK ").append(String.format("%02X", a.getSak() & 0xFF)).append("\n");
            }
            byte[] id = tag.getId();
            if (id != null) sb.append(id.length).append("-byte id\n");
            MifareUltralight ul = MifareUltralight.get(tag);
            if (ul != null) {
                String t = ul.getType() == MifareUltralight.TYPE_ULTRALIGHT_C
                        ? "Ultralight C" : "Ultralight / NTAG";
                sb.append("Type: ").append(t).append("\n");
            }
            MifareClassic cl = MifareClassic.get(tag);
            if (cl != null) sb.append("MIFARE Classic, ").append(cl.getSize()).append(" bytes\n");
        } catch (Exception ignored) {}

        // Without Ndef support the report ends here with the id and technologies only.
        android.nfc.tech.Ndef ndef = android.nfc.tech.Ndef.get(tag);
        if (ndef == null) {
            sb.append("\nThis chip holds no message and cannot be given one. ")
              .append("Set it up on the card list instead, where TapKit knows it by its id.");
            say(sb.toString());
            return;
        }

        // Size and writability come from the tag's cached NDEF info, so they are read before
        // connecting.
        sb.append("\nHolds ").append(ndef.getMaxSize()).append(" bytes");
        sb.append(ndef.isWritable() ? " · writable\n" : " · LOCKED, read only\n");

        try {
            ndef.connect();
            NdefMessage m = ndef.getNdefMessage();
            // A null message means the tag is formatted but holds nothing.
            if (m == null) {
                sb.append("\nNothing written on it yet.");
            } else {
                sb.append("\nOn the card now (").append(m.toByteArray().length).append(" bytes):\n");
                for (NdefRecord r : m.getRecords()) {
                    sb.append("  ").append(describe(r)).append("\n");
                }
            }
        } catch (Exception e) {
            sb.append("\nCould not read the contents — hold the card still.");
        } finally {
            try { ndef.close(); } catch (Exception ignored) {}
        }
        say(sb.toString());
    }

    /**
     * Turns a record into a one-line label: MIME types by substring, external types as an app
     * link, well-known types as a URI or else as text.
     */
    private static String describe(NdefRecord r) {
        try {
            String type = new String(r.getType(), java.nio.charset.Charset.forName("US-ASCII"));
            if (r.getTnf() == NdefRecord.TNF_MIME_MEDIA) {
                if (type.contains("wfa.wsc")) return "Wi-Fi credentials";
                if (type.contains("vcard")) return "Contact card";
                return type;
            }
            if (r.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE) return "App link (" + type + ")";
            if (r.getTnf() == NdefRecord.TNF_WELL_KNOWN) {
                Uri u = r.toUri();
                if (u != null) return u.toString();
                byte[] p = r.getPayload();
                // Skips three payload bytes, which in a text record with a two-letter language
                // code such as "en" are the status byte and the code; a payload of three bytes or
                // fewer falls back to the type name.
                if (p != null && p.length > 3)
                    return new String(p, 3, p.length - 3, java.nio.charset.Charset.forName("UTF-8"));
            }
            return type;
        } catch (Exception e) { return "(unreadable record)"; }
    }

    // ---- Copy ------------------------------------------------------------

    private void copy(Tag tag) {
        // Copy works in two phases: with no clipboard the tap is read as the source, and every
        // later tap is written as a target.
        if (clipboard == null) {
            android.nfc.tech.Ndef ndef = android.nfc.tech.Ndef.get(tag);
            if (ndef == null) { say("Nothing to copy from that chip."); return; }
            try {
                ndef.connect();
                NdefMessage m = ndef.getNdefMessage();
                // Returning inside the try still runs the finally block, so the connection is
                // closed on every path.
                if (m == null) { say("That card is empty — nothing to copy."); return; }
                clipboard = m;
                clipboardFrom = Nfc.uid(tag);
                say("Copied from " + clipboardFrom + "\n\n"
                        + m.toByteArray().length + " bytes held.\n\n"
                        + "Now hold a blank card to write it onto. Keep going for as many as you need — "
                        + "the copy stays until you leave this screen.");
            } catch (Exception e) {
                say("Could not read that card — hold it still.");
            } finally {
                try { ndef.close(); } catch (Exception ignored) {}
            }
            return;
        }

        // The source card is refused by uid so it is not rewritten with its own contents.
        if (Nfc.uid(tag).equals(clipboardFrom)) {
            say("That is the card you copied FROM. Hold a different one.");
            return;
        }

        // writeTo returns null on success and otherwise the message to show, which is displayed
        // unchanged.
        String err = WriteActivity.writeTo(tag, clipboard);
        say(err == null
                ? "Written onto " + Nfc.uid(tag) + "\n\nHold the next blank card."
                : err);
    }

    // ---- Erase -----------------------------------------------------------

    private void erase(Tag tag) {
        // Ndef here is the app's own helper class, since the Android Ndef is always written fully
        // qualified; erasing writes a message holding one empty text record, leaving the chip id
        // alone.
        String err = WriteActivity.writeTo(tag, Ndef.text(""));
        say(err == null
                ? "Wiped " + Nfc.uid(tag) + "\n\nThe chip id is unchanged, so anything "
                  + "set up on the card list still works."
                : err);
    }

    // ---- Lock ------------------------------------------------------------

    private void askThenLock(Tag tag) {
        // The dialog is posted to the main thread because this runs on the tag thread; sealing
        // starts on a fresh thread only after confirmation, and the card must still be in the
        // field then or connect fails into the catch.
        ui.post(() -> new AlertDialog.Builder(this)
                .setTitle("Seal this card for ever?")
                .setMessage("Card " + Nfc.uid(tag) + " becomes read-only permanently. "
                        + "It can never be rewritten or wiped by anyone, including you.\n\n"
                        + "Do this to cards that go out in public, so nobody can point them somewhere else.")
                .setPositiveButton("Seal it", (d, w) -> new Thread(() -> doLock(tag)).start())
                .setNegativeButton("Cancel", null)
                .show());
    }

    private void doLock(Tag tag) {
        android.nfc.tech.Ndef ndef = android.nfc.tech.Ndef.get(tag);
        if (ndef == null) { say("This chip cannot be sealed."); return; }
        try {
            ndef.connect();
            // Checks run in order: already read-only, then whether sealing is supported, then the
            // irreversible makeReadOnly call.
            if (!ndef.isWritable()) { say("That card is already read-only."); return; }
            if (!ndef.canMakeReadOnly()) {
                say("This chip does not support sealing.");
                return;
            }
            boolean ok = ndef.makeReadOnly();
            say(ok ? "Sealed. " + Nfc.uid(tag) + " is read-only for ever."
                   : "The chip refused to seal.");
        } catch (Exception e) {
            say("Sealing failed — hold the card still against the phone.");
        } finally {
            try { ndef.close(); } catch (Exception ignored) {}
        }
    }

    // ---- Counter ---------------------------------------------------------

    private void counter(Tag tag) {
        // Ntag.open yields null when the chip cannot be driven over NfcA; otherwise the finally
        // block closes it on every path.
        NfcA a = Ntag.open(tag);
        if (a == null) { say("This chip does not answer that."); return; }
        try {
            Ntag.Info info = Ntag.version(a);
            int c = Ntag.counter(a);
            // A negative count is how Ntag.counter reports that no counter could be read.
            if (c < 0) {
                say(info.name + "\n\n"
                        + "No read counter, or it has not been switched on.\n\n"
                        + "The counter is enabled as part of making a self-identifying card.");
            } else {
                say(info.name + "\n\n"
                        + "Read " + c + (c == 1 ? " time" : " times") + "\n\n"
                        + "Counted by the chip itself. It cannot be reset, so this is a "
                        + "true count of how often the card has been presented.");
            }
        } finally {
            Ntag.close(a);
        }
    }

    // ---- Genuine ---------------------------------------------------------

    private void genuine(Tag tag) {
        NfcA a = Ntag.open(tag);
        if (a == null) { say("This chip does not answer that."); return; }
        try {
            Ntag.Info info = Ntag.version(a);
            byte[] sig = Ntag.signature(a);
            // A null signature is reported as a hint only, with the chip name still shown.
            if (sig == null) {
                say(info.name + "\n\n"
                        + "No signature returned.\n\n"
                        + "Either this is not an NXP NTAG, or it is a clone. Plenty of perfectly "
                        + "good tags are not NXP, so this is a hint rather than a verdict.");
                return;
            }
            say(info.name + "\n\n"
                    + "Signature present (" + sig.length + " bytes)\n"
                    + Nfc.hex(sig).replaceAll("(.{32})", "$1\n") + "\n\n"
                    + "The chip returned a factory signature over its own id. A cheap clone "
                    + "cannot produce one. Proving it fully means checking it against NXP's "
                    + "public key, which is beyond a card app — but this already rules out the obvious fakes.");
        } finally {
            Ntag.close(a);
        }
    }

    // ---- Dump ------------------------------------------------------------

    private void dump(Tag tag) {
        NfcA a = Ntag.open(tag);
        if (a == null) { say("This chip does not answer that."); return; }
        try {
            Ntag.Info info = Ntag.version(a);
            // Recognised chips are dumped up to their user page count; anything else falls back to
            // 36 pages.
            int pages = info.known ? info.userPages : 36;
            say(info.name + "\n\n" + Ntag.dump(a, pages));
        } finally {
            Ntag.close(a);
        }
    }

    // ---- Counting and mirroring ----------------------------------------

    private void mirror(Tag tag) {
        // The base address is trimmed and must be non-empty before anything is written to the
        // card.
        String base = mirrorUrl.getText().toString().trim();
        if (base.isEmpty()) { say("Put your address in the box first."); return; }

        // Write the URL with a placeholder that the chip later overwrites
        // with its own id and read counter.
        String url = base + (base.contains("?") ? "&" : "?")
                + "m=000000000000000000000";

        // The URL is written through the NDEF path first; only after it succeeds is the chip
        // opened over NfcA to configure mirroring.
        String err = WriteActivity.writeTo(tag, Ndef.url(url));
        if (err != null) { say(err); return; }

        NfcA a = Ntag.open(tag);
        if (a == null) { say("Written, but this chip cannot mirror its id."); return; }
        try {
            Ntag.Info info = Ntag.version(a);
            if (!info.known) {
                say("Written.\n\n"
                        + "But this is not an NTAG213/215/216, and only those can fill in their own id. "
                        + "The address is on the card with the placeholder still in it.");
                return;
            }
            // Searches only the user pages for the placeholder bytes; the result is handed to the
            // mirror setup as two values, and null means it was not found, which stops the mirror
            // being enabled. A mirror left on by an earlier run reads back as the id in place of the
            // stored bytes, so it is switched off first.
            Ntag.disableMirror(a, info);
            // The search bytes must stay identical to the placeholder appended above, or find
            // returns null and mirroring is never enabled.
            int[] where = Ntag.find(a, info.userPages,
                    "000000000000000000000".getBytes(java.nio.charset.Charset.forName("US-ASCII")));
            if (where == null) {
                say("Written, but the placeholder could not be located on the chip, "
                        + "so mirroring was not switched on.");
                return;
            }
            // A non-null return is an error message, shown after "Written" because the URL itself
            // is already on the card.
            String on = Ntag.enableUidCounterMirror(a, info, where[0], where[1]);
            if (on != null) { say("Written, but: " + on); return; }

            say("Done — " + info.name + "\n\n"
                    + "The card now serves:\n"
                    + base + (base.contains("?") ? "&" : "?") + "m=<its id>x<its count>\n\n"
                    + "Tap it with ANY phone and the chip fills both in itself. The count "
                    + "rises every read.\n\n"
                    + "Point your server at that address and you have visitor logging with "
                    + "nothing installed on anybody's phone.");
        } finally {
            Ntag.close(a);
        }
    }

    // ---- Format ----------------------------------------------------------

    private void format(Tag tag) {
        // Only tags exposing NdefFormatable can be formatted; others are reported as already
        // prepared or unable to hold NDEF.
        android.nfc.tech.NdefFormatable f = android.nfc.tech.NdefFormatable.get(tag);
        if (f == null) {
            // Not formatable: either already prepared or unable to carry NDEF at all.
            android.nfc.tech.Ndef n = android.nfc.tech.Ndef.get(tag);
            if (n != null) {
                say("This tag is already prepared — nothing to do.\n\n"
                        + "It holds " + n.getMaxSize() + " bytes and "
                        + (n.isWritable() ? "can be written." : "is locked.")
                        + "\n\nUse Write a card to put something on it.");
            } else {
                say("This chip cannot carry an NDEF filesystem.\n\n"
                        + Nfc.describe(tag) + "\n\n"
                        + "Cards like this still work in TapKit by their chip id — "
                        + "set one up from the card list.");
            }
            return;
        }
        try {
            f.connect();
            // The empty message comes from the app's Ndef helper, not the Android class.
            f.format(Ndef.empty());
            say("Prepared.\n\n" + Nfc.uid(tag) + " is now ready to be written.");
        } catch (Exception e) {
            // Falls back to the exception's own text when it carries no message.
            say("Could not prepare it: "
                    + (e.getMessage() == null ? e.toString() : e.getMessage())
                    + "\n\nHold the card still against the phone and try once more.");
        } finally {
            try { f.close(); } catch (Exception ignored) {}
        }
    }

    // ---- Password --------------------------------------------------------

    private void password(Tag tag) {
        // Passwords are handled only on chips Ntag.version recognises; the operation is read from
        // the radio group at tap time.
        NfcA a = Ntag.open(tag);
        if (a == null) { say("This chip does not answer that."); return; }
        try {
            Ntag.Info info = Ntag.version(a);
            if (!info.known) {
                say("Passwords are an NTAG213/215/216 feature, and this is a " + info.name + ".");
                return;
            }
            int op = pwdOp.getCheckedRadioButtonId();
            String pw = pwdText.getText().toString();
            if (op == R.id.opCheck) {
                say(info.name + "\n\n" + Ntag.passwordState(a, info));
                return;
            }
            if (op == R.id.opSet) {
                // Blank input is rejected, but the untrimmed text is what is set, so surrounding
                // spaces become part of the password.
                if (pw.trim().isEmpty()) { say("Type a password first."); return; }
                // The checkbox decides whether reads are protected as well as writes, and the same
                // box chooses the success text.
                String err = Ntag.setPassword(a, info, pw, pwdReads.isChecked());
                say(err == null
                        ? "Password set on " + Nfc.uid(tag) + "\n\n"
                          + (pwdReads.isChecked() ? "Reading and writing now need it."
                                                  : "Writing now needs it; anyone may still read the card.")
                          + "\n\nWrite it down somewhere. There is no way to recover it from the card."
                        : err);
                return;
            }
            // Remove
            if (pw.trim().isEmpty()) {
                say("Type the current password first.");
                return;
            }
            // Removal authenticates with the typed password first, so a wrong one stops before any
            // change to the chip.
            if (!Ntag.authenticate(a, pw)) {
                say("The chip would not accept that password.");
                return;
            }
            String err = Ntag.removePassword(a, info);
            say(err == null ? "Password removed from " + Nfc.uid(tag) : err);
        } finally {
            Ntag.close(a);
        }
    }

    // ---- Raw -------------------------------------------------------------

    private void raw(Tag tag) {
        // Every non-hex character is stripped, so "30 04" and "30:04" both become "3004"; "30 4"
        // becomes "304", an odd length, and is rejected.
        String hex = rawCmd.getText().toString().replaceAll("[^0-9A-Fa-f]", "");
        if (hex.length() < 2 || hex.length() % 2 != 0) {
            say("Give an even number of hex digits, for example 30 04");
            return;
        }
        // Each pair of digits becomes one byte: "3A0407" gives 0x3A, 0x04, 0x07.
        byte[] cmd = new byte[hex.length() / 2];
        for (int i = 0; i < cmd.length; i++)
            cmd[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);

        NfcA a = Ntag.open(tag);
        if (a == null) { say("This chip does not accept raw commands."); return; }
        try {
            // Only the transceive call is timed, so the figure excludes opening and closing the
            // connection.
            long t0 = System.currentTimeMillis();
            byte[] resp = a.transceive(cmd);
            long ms = System.currentTimeMillis() - t0;

            if (resp == null) {
                say("Sent " + Nfc.hex(cmd) + "\n\nNothing came back.");
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Sent     ").append(Nfc.hex(cmd)).append("\n");
            sb.append("Back     ").append(Nfc.hex(resp)).append("\n");
            sb.append("Length   ").append(resp.length).append(" bytes in ").append(ms).append(" ms\n\n");

            StringBuilder ascii = new StringBuilder();
            // Bytes 0x20 to 0x7E are shown as characters and every other byte as a dot, keeping
            // one column per byte.
            for (byte b : resp) {
                int c = b & 0xFF;
                ascii.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
            }
            sb.append("As text  ").append(ascii);
            say(sb.toString());
        } catch (Exception e) {
            say("Sent " + Nfc.hex(cmd) + "\n\n"
                    + "The chip refused it: "
                    + (e.getMessage() == null ? e.toString() : e.getMessage())
                    + "\n\nAfter a refusal the chip usually drops the connection — "
                    + "lift the card and tap again.");
        } finally {
            Ntag.close(a);
        }
    }

    /**
     * Can be called from any thread; the text is set later on the main looper, and the last post
     * wins.
     */
    private void say(String s) { ui.post(() -> out.setText(s)); }
}
