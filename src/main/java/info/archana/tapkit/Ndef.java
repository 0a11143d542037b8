package info.archana.tapkit;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Builds the NDEF messages written to cards.
 *
 * <p>NDEF is the common format for tags, so most of these open on a phone
 * without this app installed.
 */
public final class Ndef {
    private Ndef() {}

    /** A plain web address; https is assumed when no scheme is given. */
    public static NdefMessage url(String u) {
        String clean = u.trim();
        if (!clean.contains("://")) clean = "https://" + clean;
        return new NdefMessage(new NdefRecord[] {
                NdefRecord.createUri(clean),
        });
    }

    /** A contact as a vCard 3.0 record. */
    public static NdefMessage contact(String name, String phone, String email,
                                      String org, String title, String url) {
        // vCard lines end in CRLF. N and FN are both written from the same name, since vCard 3.0
        // requires both.
        StringBuilder v = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        v.append("N:").append(esc(name)).append("\r\nFN:").append(esc(name)).append("\r\n");
        if (!org.trim().isEmpty())   v.append("ORG:").append(esc(org)).append("\r\n");
        if (!title.trim().isEmpty()) v.append("TITLE:").append(esc(title)).append("\r\n");
        if (!phone.trim().isEmpty()) v.append("TEL;TYPE=CELL:").append(esc(phone)).append("\r\n");
        if (!email.trim().isEmpty()) v.append("EMAIL:").append(esc(email)).append("\r\n");
        if (!url.trim().isEmpty())   v.append("URL:").append(esc(url)).append("\r\n");
        v.append("END:VCARD\r\n");

        // The record ID is empty; only the MIME type and the payload carry meaning.
        NdefRecord rec = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                "text/vcard".getBytes(Charset.forName("US-ASCII")), new byte[0],
                v.toString().getBytes(Charset.forName("UTF-8")));
        return new NdefMessage(rec);
    }

    /** vCard values carry ; , and newlines as separators, so they have to escape. */
    private static String esc(String s) {
        // Null becomes "". The backslash is doubled first so the escapes added afterwards are not
        // escaped again. Example: "a;b,c" becomes "a\;b\,c".
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\n", " ").replace("\r", " ").trim();
    }

    /** A phone call - opens the dialler pre-filled, never dials by itself. */
    public static NdefMessage phone(String number) {
        return new NdefMessage(new NdefRecord[] {
                NdefRecord.createUri("tel:" + number.replaceAll("[^0-9+]", "")),
        });
    }

    /** An email - opens the mail app pre-addressed, with an optional subject. */
    public static NdefMessage email(String to, String subject) {
        // Only the subject is URI-encoded; the address is written as typed.
        StringBuilder sb = new StringBuilder("mailto:").append(to.trim());
        if (!subject.trim().isEmpty()) sb.append("?subject=").append(Uri.encode(subject.trim()));
        return new NdefMessage(new NdefRecord[] {NdefRecord.createUri(sb.toString())});
    }

    /** A place as a geo: URI: bare coordinates, or else a map search. */
    public static NdefMessage place(String q) {
        String clean = q.trim();
        // Bare coordinates get the geo: treatment; anything else is a search.
        String uri;
        // Example: "12.5, 77.6" becomes "geo:12.5,77.6". Anything else, such as a street name,
        // becomes a geo:0,0 query.
        if (clean.matches("^-?[0-9.]+ *, *-?[0-9.]+$")) {
            uri = "geo:" + clean.replaceAll(" ", "");
        } else {
            uri = "geo:0,0?q=" + Uri.encode(clean);
        }
        return new NdefMessage(new NdefRecord[] {NdefRecord.createUri(uri)});
    }

    /** A text message - opens the messaging app pre-filled, never sends by itself. */
    public static NdefMessage sms(String number, String body) {
        StringBuilder sb = new StringBuilder("smsto:")
                .append(number.replaceAll("[^0-9+]", ""));
        // The emptiness check uses the trimmed body, but the untrimmed body is what gets encoded.
        if (!body.trim().isEmpty()) sb.append("?body=").append(Uri.encode(body));
        return uri(sb.toString());
    }

    /** Turn-by-turn navigation to a destination, as a google.navigation: URI. */
    public static NdefMessage navigate(String q) {
        return uri("google.navigation:q=" + Uri.encode(q.trim()));
    }

    /** Street View at a point given as "lat,lng". */
    public static NdefMessage streetView(String cbll) {
        // All whitespace is removed: "12.9, 77.6" becomes "cbll=12.9,77.6".
        return uri("google.streetview:cbll=" + cbll.replaceAll("\\s", ""));
    }

    /** A web search, opened in the browser. */
    public static NdefMessage search(String q) {
        return uri("https://www.google.com/search?q=" + Uri.encode(q.trim()));
    }

    /**
     * A social profile, by network and handle.
     *
     * <p>Writes the https profile link for the network; unknown networks take the
     * handle as a link.
     */
    public static NdefMessage social(String network, String handleOrUrl) {
        // Every '@' is removed, not just a leading one; the YouTube branch adds one back in front
        // of the handle.
        String h = handleOrUrl.trim().replace("@", "");
        String net = network.trim().toLowerCase(Locale.US);
        String url;
        // Networks are matched by prefix in this order, so "linkedin", "link" and "LinkedIn " all
        // reach the same branch.
        if (net.startsWith("insta"))             url = "https://instagram.com/" + h;
        else if (net.startsWith("face") || net.equals("fb"))
                                                 url = "https://facebook.com/" + h;
        else if (net.startsWith("link"))         url = "https://linkedin.com/in/" + h;
        else if (net.equals("x") || net.startsWith("twit"))
                                                 url = "https://x.com/" + h;
        else if (net.startsWith("you"))          url = "https://youtube.com/@" + h;
        else if (net.startsWith("what"))         url = "https://wa.me/" + h.replaceAll("[^0-9]", "");
        else if (net.startsWith("tele"))         url = "https://t.me/" + h;
        else                                     url = h.contains("://") ? h : "https://" + h;
        return uri(url);
    }

    /** An app card: a Play Store link plus an application record for the package. */
    public static NdefMessage app(String pkg) {
        // The Play Store link comes first so phones without the package still get something to
        // open; the application record names the package to open.
        return new NdefMessage(new NdefRecord[] {
                NdefRecord.createUri("https://play.google.com/store/apps/details?id=" + pkg.trim()),
                NdefRecord.createApplicationRecord(pkg.trim()),
        });
    }

    /**
     * A UPI payment request.
     *
     * <p>Opens the payment app with the details filled in; the payer still
     * confirms there.
     *
     * @param vpa    the payee's UPI ID
     * @param name   who it's for, shown to the person paying
     * @param amount blank to let them enter it themselves
     */
    public static NdefMessage upi(String vpa, String name, String amount) {
        StringBuilder sb = new StringBuilder("upi://pay?pa=").append(vpa.trim());
        if (!name.trim().isEmpty())   sb.append("&pn=").append(Uri.encode(name.trim()));
        // The amount is appended unencoded, and the currency is always INR whether or not an
        // amount is given.
        if (!amount.trim().isEmpty()) sb.append("&am=").append(amount.trim());
        sb.append("&cu=INR");
        return uri(sb.toString());
    }

    /** A bitcoin payment request. The card stores an address, never a key. */
    public static NdefMessage bitcoin(String address, String btc) {
        StringBuilder sb = new StringBuilder("bitcoin:").append(address.trim());
        // A blank amount leaves the whole query out, so the payer enters the amount.
        if (!btc.trim().isEmpty()) sb.append("?amount=").append(btc.trim());
        return uri(sb.toString());
    }

    /**
     * Emergency information - name, blood group, allergies, who to call and notes.
     *
     * <p>Written as a plain text record, so it reads on any phone.
     */
    public static NdefMessage emergency(String name, String blood, String allergies, String contact, String notes) {
        StringBuilder sb = new StringBuilder("IN CASE OF EMERGENCY\n");
        if (!name.trim().isEmpty())     sb.append("Name: ").append(name.trim()).append("\n");
        if (!blood.trim().isEmpty())    sb.append("Blood group: ").append(blood.trim()).append("\n");
        if (!allergies.trim().isEmpty()) sb.append("Allergies: ").append(allergies.trim()).append("\n");
        if (!contact.trim().isEmpty())  sb.append("Contact: ").append(contact.trim()).append("\n");
        // Notes go in with no label, as a last line of their own.
        if (!notes.trim().isEmpty())    sb.append(notes.trim()).append("\n");
        return text(sb.toString());
    }

    /** Any URI at all, written as typed. */
    public static NdefMessage custom(String uri) {
        return uri(uri.trim());
    }

    /** An arbitrary MIME record with a UTF-8 payload. */
    public static NdefMessage data(String mime, String payload) {
        NdefRecord rec = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                mime.trim().getBytes(Charset.forName("US-ASCII")),
                new byte[0],
                payload.getBytes(Charset.forName("UTF-8")));
        return new NdefMessage(rec);
    }

    /** An empty text record, used to blank a card. */
    public static NdefMessage empty() {
        // An NDEF message needs at least one record, so blanking writes one empty text record
        // instead of none.
        return text("");
    }

    private static NdefMessage uri(String u) {
        return new NdefMessage(new NdefRecord[] {NdefRecord.createUri(u)});
    }

    /** Plain text - the format that reads as text on every phone, app needed or not. */
    public static NdefMessage text(String t) {
        // The language code is always "en", whatever the text is.
        return new NdefMessage(new NdefRecord[] {NdefRecord.createTextRecord("en", t)});
    }

    /** Wi-Fi join credentials in the WSC format (application/vnd.wfa.wsc). */
    public static NdefMessage wifi(String ssid, String password) {
        byte[] ssidBytes = ssid.getBytes(Charset.forName("UTF-8"));
        byte[] keyBytes  = (password == null ? "" : password).getBytes(Charset.forName("UTF-8"));
        // An empty or null password switches both the auth and the encryption fields to their open
        // values.
        boolean open = keyBytes.length == 0;

        // WPS data block of the Wi-Fi Simple Config spec.
        ByteArrayOutputStream wsc = new ByteArrayOutputStream();
        // The TLVs are written in this fixed order into one block that is then wrapped as a whole.
        tlv(wsc, (short) 0x1026, new byte[] {0x01});                       // network index
        tlv(wsc, (short) 0x1045, ssidBytes);                               // network name
        tlv(wsc, (short) 0x1003, be(open ? (short) 0x0001 : (short) 0x0020)); // auth: open / wpa2-psk
        tlv(wsc, (short) 0x100F, be(open ? (short) 0x0001 : (short) 0x0008)); // encryption: none / aes
        tlv(wsc, (short) 0x1027, keyBytes);                                // network key
        tlv(wsc, (short) 0x1020, new byte[] {0, 0, 0, 0, 0, 0});           // mac address (any)

        // The spec nests a Credential TLV (0x100E) around that block.
        ByteArrayOutputStream cred = new ByteArrayOutputStream();
        tlv(cred, (short) 0x100E, wsc.toByteArray());

        NdefRecord rec = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                "application/vnd.wfa.wsc".getBytes(Charset.forName("US-ASCII")),
                new byte[0], cred.toByteArray());
        return new NdefMessage(rec);
    }

    /**
     * Type and length are each two bytes, big-endian. Example: a 4-byte SSID under 0x1045 starts
     * 10 45 00 04.
     */
    private static void tlv(ByteArrayOutputStream out, short type, byte[] value) {
        out.write((type >> 8) & 0xff);
        out.write(type & 0xff);
        out.write((value.length >> 8) & 0xff);
        out.write(value.length & 0xff);
        out.write(value, 0, value.length);
    }

    private static byte[] be(short v) {
        // Example: 0x0020 becomes {0x00, 0x20}.
        return new byte[] {(byte) ((v >> 8) & 0xff), (byte) (v & 0xff)};
    }

    // -----------------------------------------------------------------------------------
    // Files and places.
    // -----------------------------------------------------------------------------------

    /** A file, as a link to it; https is assumed when no scheme is given. */
    public static NdefMessage file(String url) {
        // Same scheme rule as url().
        return uri(url.trim().contains("://") ? url.trim() : "https://" + url.trim());
    }

    /** An address, left for the map app to resolve. */
    public static NdefMessage address(String address) {
        return uri("geo:0,0?q=" + Uri.encode(address.trim()));
    }

    /**
     * A precise pin at "lat,lng", with an optional label. Use {@link #address}
     * for buildings.
     */
    public static NdefMessage spot(String coords, String label) {
        String ll = coords.replaceAll("\\s", "");
        String name = label == null ? "" : label.trim();
        // The coordinates are repeated in the query so the map drops a pin there. Example: "12.97,
        // 77.59" with label "Office" becomes "geo:12.97,77.59?q=12.97,77.59(Office)".
        if (name.isEmpty()) return uri("geo:" + ll + "?q=" + ll);
        return uri("geo:" + ll + "?q=" + ll + "(" + Uri.encode(name) + ")");
    }

    /**
     * A search near somewhere. The map app resolves the query; the card only
     * carries the question and, optionally, a "lat,lng" centre.
     */
    public static NdefMessage nearby(String query, String near) {
        String centre = "";
        // A null or blank centre falls back to geo:0,0, which leaves the search area to the map
        // app.
        if (near != null)
            centre = near.replaceAll("\\s", "");
        String base = centre.isEmpty() ? "geo:0,0" : "geo:" + centre;
        return uri(base + "?q=" + Uri.encode(query.trim()));
    }

    // -----------------------------------------------------------------------------------
    // Bluetooth.
    // -----------------------------------------------------------------------------------

    // MIME type of the Bluetooth out-of-band pairing record.
    private static final String BT_MIME = "application/vnd.bluetooth.ep.oob";

    /** A Bluetooth device with no device class. */
    public static NdefMessage bluetooth(String mac, String name) {
        return bluetooth(mac, name, 0);
    }

    /**
     * A Bluetooth device, by its MAC address, as an out-of-band pairing record.
     *
     * @param mac  xx:xx:xx:xx:xx:xx (or with dashes / no separators)
     * @param name the local name to include; blank leaves it out
     * @param dev  a device-class value (see {@link #deviceClass}), or 0 for none
     * @return null when the address is not 6 hex bytes
     */
    public static NdefMessage bluetooth(String mac, String name, int dev) {
        byte[] addr = macBytes(mac);
        if (addr == null) return null;

        // A null name and a blank name both leave the name field out.
        byte[] nm = (name == null) ? new byte[0] : name.trim().getBytes(Charset.forName("UTF-8"));

        // Length(2 LE) + MAC(6) + optional name AD + optional class-of-device AD.
        int len = 2 + 6
                + (nm.length > 0 ? 2 + nm.length : 0)
                + (dev != 0 ? 5 : 0);
        byte[] data = new byte[len];
        int i = 0;
        // The length field counts the whole block, its own two bytes included, and is
        // little-endian.
        data[i++] = (byte) (len & 0xff);
        data[i++] = (byte) ((len >> 8) & 0xff);
        // The MAC goes in little-endian order.
        for (int b = addr.length - 1; b >= 0; b--) data[i++] = addr[b];

        if (nm.length > 0) {
            // The field's length byte counts the type byte plus the name, hence +1.
            data[i++] = (byte) (nm.length + 1);
            data[i++] = 0x09; // Complete Local Name
            System.arraycopy(nm, 0, data, i, nm.length);
            i += nm.length;
        }
        if (dev != 0) {
            // Only the low 24 bits of dev are written; higher bits are dropped.
            data[i++] = 0x04; // length 4
            data[i++] = 0x0D; // Class of Device
            data[i++] = (byte) (dev & 0xff);
            data[i++] = (byte) ((dev >> 8) & 0xff);
            data[i++] = (byte) ((dev >> 16) & 0xff);
        }

        NdefRecord rec = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                BT_MIME.getBytes(Charset.forName("US-ASCII")), new byte[0], data);
        return new NdefMessage(rec);
    }

    /**
     * The Bluetooth Class of Device for a kind of device named in words, or 0 when
     * the kind is blank or not recognised.
     */
    public static int deviceClass(String type) {
        String t = type == null ? "" : type.trim().toLowerCase(Locale.US);
        if (t.isEmpty()) return 0;
        // Major class Audio/Video with the specific minor.
        if (t.startsWith("speak") || t.startsWith("loud")) return 0x240414; // loudspeaker
        if (t.startsWith("headph") || t.startsWith("earph") || t.startsWith("bud")) return 0x240418; // headphones
        // This check must stay below the headphones check, because "headphones" also starts with
        // "head".
        if (t.startsWith("head") || t.startsWith("hands")) return 0x240404; // wearable headset
        if (t.startsWith("car"))                           return 0x240420; // car audio
        // Major class Phone, minor smartphone.
        if (t.startsWith("phone") || t.startsWith("mobile")) return 0x5A020C;
        // Major class Imaging, minor printer.
        if (t.startsWith("print"))                          return 0x0680;
        // Major class Peripheral, minor keyboard / pointing device.
        if (t.startsWith("key"))                            return 0x0540;
        if (t.startsWith("mouse") || t.startsWith("point")) return 0x0580;
        // Major class Wearable, minor wristwatch.
        if (t.startsWith("watch") || t.startsWith("wear"))  return 0x280704;
        // Major class Computer, minor laptop.
        if (t.startsWith("comp") || t.startsWith("lap") || t.startsWith("pc")) return 0x010C;
        return 0;
    }

    /** Parses AA:BB:CC:DD:EE:FF (or with any separators) into 6 bytes. */
    private static byte[] macBytes(String mac) {
        if (mac == null) return null;
        // Every non-hex character is dropped, so colons, dashes or no separators all give the same
        // 12 digits; any other count returns null.
        String clean = mac.replaceAll("[^0-9A-Fa-f]", "");
        if (clean.length() != 12) return null;
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++)
            out[i] = (byte) Integer.parseInt(clean.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
