package info.archana.tapkit.stubs;

import android.nfc.ErrorCodes;
import android.nfc.FormatException;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A stand-in for an NFC chip, for tests and runs by hand: an NTAG215 held in memory (its 135 pages,
 * the NTAG commands, the NDEF message as a TLV from page 4), or a plain NfcA chip that answers no
 * NTAG command. tag() is what a phone hands over at each tap.
 */
public final class Chip implements INfcTag {
    private static final int CFG0 = 131, CFG1 = 132, PWD = 133, PACK = 134, PAGES = 135;
    // The NDEF area the capability container gives (0x3E * 8 bytes), less the TLV's type and
    // three-byte length.
    private static final int MAX = 0x3E * 8 - 4;

    private final byte[] uid;
    private final byte[] mem; // null for the plain NfcA chip
    private boolean authed;
    private int reads;

    private Chip(int n, boolean ntag) {
        uid = new byte[] {4, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) n};
        mem = ntag ? new byte[PAGES * 4] : null;
        if (!ntag) return;
        // UID with its two check bytes, then the internal byte and the open lock bytes.
        put(0, 4, 0xA1, 0xB2, 0x88 ^ 4 ^ 0xA1 ^ 0xB2, 0xC3, 0xD4, 0xE5, n & 0xFF,
                (0xC3 ^ 0xD4 ^ 0xE5 ^ n) & 0xFF, 0x48);
        // cfg0 with AUTH0 0xFF (no password), cfg1, and the factory password FF FF FF FF.
        put(CFG0, 4, 0, 0, 0xFF, 0, 5, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF);
    }

    /** An NTAG215 straight from the packet, with no capability container yet. */
    public static Chip blank(int n) { return new Chip(n, true); }

    /** An NTAG215 as most are sold: formatted, holding an empty NDEF message. */
    public static Chip ntag215(int n) {
        Chip c = new Chip(n, true);
        c.formatNdef(0, null);
        return c;
    }

    /** A plain NfcA chip, with the same kind of id. */
    public static Chip plain(int n) { return new Chip(n, false); }

    /** A fresh Tag from the chip as it is now, as a new tap gives one. */
    public Tag tag() {
        int[] techs = techs();
        Bundle[] extras = {new Bundle(), new Bundle(), new Bundle()};
        extras[0].putShort(NfcA.EXTRA_SAK, (short) 0);
        extras[0].putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0});
        if (isNdef(0)) {
            // The phone's own NDEF check at the tap.
            extras[2].putParcelable(Ndef.EXTRA_NDEF_MSG, ndefRead(0));
            extras[2].putInt(Ndef.EXTRA_NDEF_MAXLENGTH, MAX);
            extras[2].putInt(Ndef.EXTRA_NDEF_CARDSTATE,
                    ndefIsWritable(0) ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
            extras[2].putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        }
        return new Tag(uid, techs, Arrays.copyOf(extras, techs.length), 1, 1, this);
    }

    private int[] techs() {
        if (mem == null) return new int[] {TagTechnology.NFC_A};
        return new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT,
                isNdef(0) ? TagTechnology.NDEF : TagTechnology.NDEF_FORMATABLE};
    }

    private void put(int page, int... b) {
        for (int i = 0; i < b.length; i++) mem[page * 4 + i] = (byte) b[i];
    }

    private boolean sealed() { return mem[15] != 0; }

    // AUTH0 guards its page and all above: writes always, reads too when cfg1's PROT bit is set.
    private boolean guarded(int page, boolean write) {
        return !authed && page >= (mem[CFG0 * 4 + 3] & 0xFF) && (write || mem[CFG1 * 4] < 0);
    }

    /** Four pages from {@code page} on, wrapping at the end; PWD and PACK read as zeros. */
    private byte[] read(int page) {
        if (page >= PAGES) return null;
        byte[] r = new byte[16];
        for (int i = 0; i < 4; i++) {
            int p = (page + i) % PAGES;
            if (guarded(p, false)) return null;
            if (p < PWD) System.arraycopy(mem, p * 4, r, i * 4, 4);
        }
        return r;
    }

    private boolean write(int page, byte[] four, int at) {
        // The UID pages never change; a sealed card keeps its NDEF pages.
        if (page < 2 || page >= PAGES || guarded(page, true) || sealed() && page >= 3 && page < CFG0) return false;
        System.arraycopy(four, at, mem, page * 4, 4);
        return true;
    }

    /** The chip's answer to an NTAG command, or null where a real one would not answer. */
    private byte[] answer(byte[] c) throws Exception {
        switch (c[0]) {
            case 0x60: return new byte[] {0, 4, 4, 2, 1, 0, 0x11, 3}; // GET_VERSION: NXP NTAG215
            case 0x30: return read(c[1] & 0xFF);
            case (byte) 0xA2: return c.length == 6 && write(c[1] & 0xFF, c, 2) ? new byte[] {0x0A} : null;
            // Answers whatever cfg1's ACCESS byte says, where a real NTAG215 refuses READ_CNT
            // unless its counter is enabled there.
            case 0x39: return c[1] == 2 ? new byte[] {(byte) reads, (byte) (reads >> 8), (byte) (reads >> 16)} : null;
            // Stands in for NXP's signature over the UID: 32 bytes from the UID alone.
            case 0x3C: return c[1] == 0 ? MessageDigest.getInstance("SHA-256").digest(uid) : null;
            case 0x1B:
                if (!Arrays.equals(Arrays.copyOfRange(c, 1, 5), Arrays.copyOfRange(mem, PWD * 4, PWD * 4 + 4))) return null;
                authed = true;
                return Arrays.copyOfRange(mem, PACK * 4, PACK * 4 + 2);
            default: return null;
        }
    }

    @Override public TransceiveResult transceive(int h, byte[] data, boolean raw) {
        byte[] r = null;
        // A command cut short gets no answer, as from the real chip.
        try { r = mem == null ? null : answer(data); } catch (Exception ignored) {}
        return new TransceiveResult(r == null ? TransceiveResult.RESULT_FAILURE : TransceiveResult.RESULT_SUCCESS, r);
    }

    @Override public boolean isNdef(int h) { return mem != null && mem[12] == (byte) 0xE1; }

    @Override public NdefMessage ndefRead(int h) {
        // The counter counts NFC reads of the NDEF message: the phone's at each tap, and these.
        reads++;
        byte[] area = new byte[MAX + 4];
        for (int p = 4; p < 4 + area.length / 4; p += 4) {
            byte[] r = read(p);
            if (r == null) return null;
            System.arraycopy(r, 0, area, (p - 4) * 4, 16);
        }
        int i = 0;
        while (area[i] == 0 && i < area.length - 4) i++;
        if (area[i] != 3) return null;
        int len = area[i + 1] & 0xFF, at = i + 2;
        if (len == 0xFF) { len = (area[i + 2] & 0xFF) << 8 | area[i + 3] & 0xFF; at += 2; }
        try {
            return len == 0 ? null : new NdefMessage(Arrays.copyOfRange(area, at, at + len));
        } catch (FormatException e) {
            return null;
        }
    }

    @Override public int ndefWrite(int h, NdefMessage m) {
        byte[] b = m.toByteArray();
        if (sealed() || b.length > MAX) return ErrorCodes.ERROR_IO;
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(3);
        if (b.length < 0xFF) t.write(b.length); else { t.write(0xFF); t.write(b.length >> 8); t.write(b.length); }
        t.write(b, 0, b.length);
        t.write(0xFE);
        byte[] tlv = Arrays.copyOf(t.toByteArray(), (t.size() + 3) / 4 * 4);
        for (int i = 0; i < tlv.length; i += 4) if (!write(4 + i / 4, tlv, i)) return ErrorCodes.ERROR_IO;
        return ErrorCodes.SUCCESS;
    }

    @Override public boolean ndefIsWritable(int h) { return !sealed(); }

    @Override public int formatNdef(int h, byte[] key) {
        // The NTAG215's capability container (496 bytes of NDEF, free to write), then an empty message.
        byte[] cc = {(byte) 0xE1, 0x10, 0x3E, 0, 3, 0, (byte) 0xFE, 0};
        return write(3, cc, 0) && write(4, cc, 4) ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_IO;
    }

    @Override public int ndefMakeReadOnly(int h) {
        // The capability container says read-only, and every static and dynamic lock bit is set.
        mem[15] = 0x0F;
        mem[10] = mem[11] = (byte) 0xFF;
        put(130, 0xFF, 0xFF, 0xFF);
        return ErrorCodes.SUCCESS;
    }

    @Override public boolean canMakeReadOnly(int ndefType) { return true; }

    @Override public int connect(int h, int tech) {
        // Each connection starts unauthenticated, as after a new activation of the chip.
        authed = false;
        return mem != null || tech == TagTechnology.NFC_A ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_NOT_SUPPORTED;
    }

    @Override public int reconnect(int h) { return ErrorCodes.SUCCESS; }
    @Override public int[] getTechList(int h) { return techs(); }
    /**
     * Always true here, even with no tap under way; a real tag reports false once it leaves the
     * field.
     */
    @Override public boolean isPresent(int h) { return true; }
    @Override public Tag rediscover(int h) { return tag(); }
    /**
     * The timeout is ignored and getTimeout gives 0, where the NFC service keeps the value set for
     * each technology.
     */
    @Override public int setTimeout(int tech, int timeout) { return ErrorCodes.SUCCESS; }
    @Override public int getTimeout(int tech) { return 0; }
    @Override public void resetTimeouts() {}
    @Override public int getMaxTransceiveLength(int tech) { return 253; }
    @Override public boolean getExtendedLengthApdusSupported() { return false; }
    @Override public boolean isTagUpToDate(long cookie) { return true; }
    @Override public IBinder asBinder() { return null; }

    /** Robolectric's shadow of the tag technologies fakes connect() and close(); naming this
     *  empty one in a test's @Config(shadows) puts the framework's own back, so taps reach the chip. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
    public static final class Connect {}
}
