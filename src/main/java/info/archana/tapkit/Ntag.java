package info.archana.tapkit;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import androidx.annotation.Nullable;

import java.nio.charset.Charset;

/**
 * Raw NfcA commands for the NTAG213/215/216:
 *   - reading the chip version (which sibling you are holding)
 *   - the counter and the signature
 *   - UID mirroring and the password, both set up in the chip's
 *     configuration pages
 *   - finding bytes in and dumping the user area
 */
public final class Ntag {

    /** NXP GET_VERSION */
    private static final byte CMD_GET_VERSION = 0x60;

    /** NXP READ */
    private static final byte CMD_READ = 0x30;

    /** NXP WRITE */
    private static final byte CMD_WRITE = (byte) 0xA2;

    /** NXP READ_CNT */
    private static final byte CMD_READ_CNT = 0x39;

    /** NXP READ_SIG */
    private static final byte CMD_READ_SIG = 0x3C;

    private Ntag() {}

    /** What GET_VERSION tells us about the chip in our hand. */
    public static class Info {
        /** "NTAG213", "NTAG215", "NTAG216", or "unknown". */
        public String name = "unknown";
        /** User-memory pages for this variant. */
        public int userPages;
        /** Page number of cfg0 for this variant. */
        public int cfg0Page;
        /** Page number of cfg1 for this variant. */
        public int cfg1Page;
        /** Whether the chip is one of the three variants above. */
        public boolean known;
    }

    /**
     * Ask the chip who it is. GET_VERSION returns an 8-byte record; byte 6
     * (0x0F / 0x11 / 0x13) tells the NTAG213, 215 and 216 apart.
     */
    public static Info version(NfcA nfca) {
        Info info = new Info();
        try {
            byte[] r = nfca.transceive(new byte[] { CMD_GET_VERSION });
            if (r == null || r.length < 8) return info;
            int storage = r[6] & 0xFF;
            if (storage == 0x0F) {
                info.name = "NTAG213"; info.userPages = 36;  info.cfg0Page = 41;  info.cfg1Page = 42;  info.known = true;
            } else if (storage == 0x11) {
                info.name = "NTAG215"; info.userPages = 126; info.cfg0Page = 131; info.cfg1Page = 132; info.known = true;
            } else if (storage == 0x13) {
                info.name = "NTAG216"; info.userPages = 222; info.cfg0Page = 227; info.cfg1Page = 228; info.known = true;
            }
        } catch (Exception ignored) {
        }
        return info;
    }

    /** The 24-bit counter, least significant byte first. -1 if unreadable. */
    public static int counter(NfcA nfca) {
        try {
            byte[] r = nfca.transceive(new byte[] { CMD_READ_CNT, 0x02 });
            if (r == null || r.length < 3) return -1;
            return (r[0] & 0xFF) | ((r[1] & 0xFF) << 8) | ((r[2] & 0xFF) << 16);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** The chip's signature, at least 32 bytes. null if the chip will not
     *  give it up. */
    @Nullable
    public static byte[] signature(NfcA nfca) {
        try {
            byte[] r = nfca.transceive(new byte[] { CMD_READ_SIG, 0x00 });
            if (r == null || r.length < 32) return null;
            return r;
        } catch (Exception ignored) {
            return null;
        }
    }

    // ---------------- raw pages ----------------

    /** Read four pages starting at {@code page}. */
    public static byte[] read(NfcA nfca, int page) throws Exception {
        return nfca.transceive(new byte[] { CMD_READ, (byte) page });
    }

    /** Write one 4-byte page. */
    public static void write(NfcA nfca, int page, byte[] four) throws Exception {
        byte[] cmd = new byte[6];
        cmd[0] = CMD_WRITE;
        cmd[1] = (byte) page;
        System.arraycopy(four, 0, cmd, 2, 4);
        nfca.transceive(cmd);
    }

    // ---------------- counter mirror ----------------

    /**
     * Turn on mirroring: sets the top two bits of cfg0 byte 0, puts the low
     * two bits of {@code mirrorByte} into bits 4 and 5, writes {@code mirrorPage}
     * into cfg0 byte 2, and sets bit 0x10 of cfg1.
     *
     * @param mirrorPage the page the chip mirrors into.
     * @param mirrorByte the byte within that page where the mirror starts; its low two bits
     *                   go into bits 4 and 5 of cfg0 byte 0.
     * @return null on success, otherwise a sentence for the user.
     */
    @Nullable
    public static String enableUidCounterMirror(NfcA nfca, Info info, int mirrorPage, int mirrorByte) {
        if (!info.known) return "This is not an NTAG213, 215 or 216 \u2014 mirroring is theirs alone.";
        try {
            /* cfg0: top two bits set, bits 4-5 from mirrorByte, low nibble kept;
             * byte 2 becomes the mirror page. */
            byte[] c0 = read(nfca, info.cfg0Page);
            if (c0 == null || c0.length < 4) return "Could not read the chip's settings.";

            int b0 = (c0[0] & 0x0F) | 0xC0;
            b0 |= (mirrorByte & 0x03) << 4;
            byte[] newCfg0 = { (byte) b0, c0[1], (byte) mirrorPage, c0[3] };

            /* cfg1: set 0x10, keep the rest. */
            byte[] c1 = read(nfca, info.cfg1Page);
            if (c1 == null || c1.length < 4) return "Could not read the chip's settings.";
            byte[] newCfg1 = { (byte) (c1[0] | 0x10), c1[1], c1[2], c1[3] };

            /* cfg1 is written before cfg0. */
            write(nfca, info.cfg1Page, newCfg1);
            write(nfca, info.cfg0Page, newCfg0);
            return null;
        } catch (Exception e) {
            return "The chip refused the settings \u2014 hold the card still and try again.";
        }
    }

    /** Turn the mirror off again by clearing the top nibble of cfg0 byte 0. */
    @Nullable
    public static String disableMirror(NfcA nfca, Info info) {
        if (!info.known) return "";
        try {
            byte[] c0 = read(nfca, info.cfg0Page);
            if (c0 == null || c0.length < 4) return "Could not read the chip's settings.";
            byte[] newCfg0 = { (byte) (c0[0] & 0x0F), c0[1], c0[2], c0[3] };
            write(nfca, info.cfg0Page, newCfg0);
            return null;
        } catch (Exception e) {
            return "The chip refused the change.";
        }
    }

    /**
     * Find a byte pattern in the user area, starting at page 4.
     * Returns { page, offsetWithinPage } or null.
     */
    @Nullable
    public static int[] find(NfcA nfca, int userPages, byte[] needle) {
        try {
            /* Pull the whole user area first; each read returns four pages. */
            byte[] all = new byte[userPages * 4];
            int have = 0;
            for (int page = 4; page < 4 + userPages && have < all.length; page += 4) {
                byte[] p = read(nfca, page);
                if (p == null) break;
                int n = Math.min(p.length, all.length - have);
                System.arraycopy(p, 0, all, have, n);
                have += n;
            }

            for (int i = 0; i + needle.length <= have; i++) {
                boolean match = true;
                for (int j = 0; j < needle.length; j++) {
                    if (all[i + j] != needle[j]) { match = false; break; }
                }
                if (match) return new int[] { 4 + i / 4, i % 4 };
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // ── The password ────────────────────────────────────────────────────

    /** Write PWD and PACK, require the password from page 4 on, and with
     *  {@code protect} also for reads, not only for writes.
     *
     *  @return null on success, otherwise a sentence for the user. */
    @Nullable
    public static String setPassword(NfcA nfca, Info info, @Nullable String password, boolean protect) {
        if (!info.known) return "Passwords are an NTAG213/215/216 feature.";

        byte[] pwd = fourBytes(password);
        if (pwd == null) return "The password must be 1 to 4 characters.";

        try {
            int pwPage = info.cfg1Page + 1;
            int packPage = info.cfg1Page + 2;

            /* PWD is the four characters, PACK the first two again and two
             * zero bytes. Both are written before the configuration pages. */
            write(nfca, pwPage, pwd);
            write(nfca, packPage, new byte[] { pwd[0], pwd[1], 0, 0 });

            byte[] c0 = read(nfca, info.cfg0Page);
            if (c0 == null || c0.length < 4) return "Could not read the chip's settings.";
            /* AUTH0 = 0x04: password required from page 4 on. */
            byte[] newCfg0 = { c0[0], c0[1], c0[2], (byte) 0x04 };

            byte[] c1 = read(nfca, info.cfg1Page);
            if (c1 == null || c1.length < 4) return "Could not read the chip's settings.";
            /* Bit 0x80 of cfg1: set to guard reads as well as writes. */
            byte access = protect ? (byte) (c1[0] | 0x80) : (byte) (c1[0] & 0x7F);
            byte[] newCfg1 = { access, c1[1], c1[2], c1[3] };

            write(nfca, info.cfg1Page, newCfg1);
            write(nfca, info.cfg0Page, newCfg0);
            return null;
        } catch (Exception e) {
            return "The chip refused \u2014 hold the card still and try again.";
        }
    }

    /** Open the card for reading and writing. true if the chip agreed. */
    public static boolean authenticate(NfcA nfca, String password) {
        byte[] pwd = fourBytes(password);
        if (pwd == null) return false;
        try {
            /* A refused password surfaces as an exception, which counts
             * as a plain no. */
            byte[] ack = nfca.transceive(new byte[] { 0x1B, pwd[0], pwd[1], pwd[2], pwd[3] });
            return ack != null && ack.length >= 2;
        } catch (Exception e) {
            return false;
        }
    }

    /** Take the protection off again by setting AUTH0 to 0xFF. */
    @Nullable
    public static String removePassword(NfcA nfca, Info info) {
        if (!info.known) return "";
        try {
            byte[] c0 = read(nfca, info.cfg0Page);
            if (c0 == null || c0.length < 4) return "Could not read the chip's settings.";
            /* Only AUTH0 changes. */
            write(nfca, info.cfg0Page, new byte[] { c0[0], c0[1], c0[2], (byte) 0xFF });
            return null;
        } catch (Exception e) {
            return "The chip refused. Was the password entered correctly?";
        }
    }

    /** Describe the card's password settings as read from cfg0 and cfg1. */
    public static String passwordState(NfcA nfca, Info info) {
        if (!info.known) return "unknown chip";
        try {
            byte[] c0 = read(nfca, info.cfg0Page);
            byte[] c1 = read(nfca, info.cfg1Page);
            if (c0 == null || c1 == null || c0.length < 4 || c1.length < 4) return "cannot tell";
            int auth0 = c0[3] & 0xFF;
            if (auth0 > 0xEF) return "no password";
            boolean reads = (c1[0] & 0x80) != 0;
            return "password set, from page " + auth0
                    + (reads ? ", reading and writing" : ", writing only");
        } catch (Exception e) {
            return "cannot tell";
        }
    }

    /** 1 to 4 ASCII characters become a four-byte PWD, zero-padded.
     *  null for anything else. */
    @Nullable
    private static byte[] fourBytes(@Nullable String pass) {
        if (pass == null) return null;
        byte[] raw = pass.getBytes(Charset.forName("US-ASCII"));
        if (raw.length == 0 || raw.length > 4) return null;
        byte[] out = new byte[4];
        System.arraycopy(raw, 0, out, 0, raw.length);
        return out;
    }

    /** A hex dump of the pages from 0 to the end of the user area. */
    public static String dump(NfcA nfca, int userPages) {
        StringBuilder sb = new StringBuilder();
        for (int page = 0; page < 4 + userPages; page += 4) {
            try {
                byte[] r = read(nfca, page);
                if (r == null) break;
                for (int i = 0; i < 4 && (i * 4) + 3 < r.length; i++) {
                    int pn = page + i;
                    sb.append(String.format("%3d  ", pn));
                    for (int j = 0; j < 4; j++) sb.append(String.format("%02X ", r[i * 4 + j] & 0xFF));
                    sb.append("  ");
                    for (int j = 0; j < 4; j++) {
                        int b = r[i * 4 + j] & 0xFF;
                        sb.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                    }
                    sb.append("\n");
                }
            } catch (Exception e) {
                sb.append("\n(stopped \u2014 hold the card still)");
                break;
            }
        }
        return sb.toString();
    }

    /** Connect an NfcA on the tag with an 800 ms timeout; null if that fails.
     *
     *  Caller is responsible for closing it. */
    @Nullable
    public static NfcA open(Tag tag) {
        try {
            NfcA nfca = NfcA.get(tag);
            if (nfca == null) return null;
            nfca.connect();
            nfca.setTimeout(800);
            return nfca;
        } catch (Exception e) {
            return null;
        }
    }

    /** Quiet close. */
    public static void close(@Nullable NfcA nfca) {
        if (nfca != null) {
            try { nfca.close(); } catch (Exception ignored) {}
        }
    }
}
