/*
 * Builds and writes one NDEF message to NFC tags, for the content kind the user picks from TYPES.
 * Picking a kind rebuilds a form from that kind's field spec. The parallel spec and inputs arrays
 * let val() read each field by key. When a tag arrives, through the reader callback or a new
 * intent, build() turns the form into a message, and the static writeTo() stores it through the
 * tag's Ndef or NdefFormatable technology. Outcomes reach the status and tally views by posting to
 * the main looper, so a tag handled off the main thread never touches views directly. For Wi-Fi,
 * the network-name box is filled from a picker that needs the location permission and location
 * services.
 */
package info.archana.tapkit;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Writes a new card.
 *
 * Choose what the card should do, fill in the details, then hold a writable card
 * to the phone. With "keep writing" on, the details stay in place so a stack of
 * cards can be written one after another.
 */
public class WriteActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback {

    // what a card can be written as
    private static final String T_URL = "url";
    private static final String T_WIFI = "wifi";
    private static final String T_CARD = "vcard";
    private static final String T_TEL = "tel";
    private static final String T_MAIL = "mail";
    private static final String T_SMS = "sms";
    private static final String T_BT = "bt";
    private static final String T_GEO = "geo";
    private static final String T_SPOT = "spot";
    private static final String T_ADDR = "addr";
    private static final String T_NAV = "nav";
    private static final String T_NEAR = "near";
    private static final String T_STREET = "street";
    private static final String T_SEARCH = "search";
    private static final String T_SOCIAL = "social";
    private static final String T_VIDEO = "video";
    private static final String T_APP = "app";
    private static final String T_FILE = "file";
    private static final String T_UPI = "upi";
    private static final String T_BTC = "btc";
    private static final String T_ICE = "ice";
    private static final String T_CUSTOM = "custom";
    private static final String T_DATA = "data";
    private static final String T_TEXT = "text";

    /**
     * The order here is the order of the kind picker, and chooseType maps the dialog's clicked
     * index straight back into this array.
     */
    private static final String[] TYPES = {
            T_URL, T_WIFI, T_CARD, T_TEL, T_MAIL, T_SMS, T_BT, T_GEO, T_SPOT, T_ADDR,
            T_NAV, T_NEAR, T_STREET, T_SEARCH, T_SOCIAL, T_VIDEO, T_APP, T_FILE,
            T_UPI, T_BTC, T_ICE, T_CUSTOM, T_DATA, T_TEXT,
    };

    private LinearLayout fields;
    private CheckBox keepWriting;
    private TextView status;
    private TextView tally;
    private TextView typeLabel;

    /**
     * Posts view updates to the main thread, because NfcAdapter.ReaderCallback.onTagDiscovered is
     * called off the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Starts as T_URL, which matches the label and fields onCreate builds before any choice is
     * made.
     */
    private String type = T_URL;

    /**
     * inputs[i] is the box for spec[i]. Both are replaced together in buildFields, and val()
     * depends on their indexes lining up.
     */
    private EditText[] inputs = new EditText[0];
    private String[][] spec = new String[0][];
    /**
     * Counts successful writes for the tally. Nothing shown here resets it, so it keeps counting
     * across kind changes and keep-writing toggles.
     */
    private int written = 0;

    // the same tag will sit on the phone for a while; write it once, not ten times
    private String lastUid = "";
    /**
     * Time in milliseconds of the last tag that got past the repeat check in onTagDiscovered.
     */
    private long lastAt = 0;

    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        setContentView(R.layout.activity_write);

        typeLabel = findViewById(R.id.typeLabel);
        fields = findViewById(R.id.fields);
        status = findViewById(R.id.status);
        tally = findViewById(R.id.tally);
        keepWriting = findViewById(R.id.keepWriting);
        Edge.top(findViewById(R.id.bar));
        Edge.fit(findViewById(R.id.root));

        findViewById(R.id.typeRow).setOnClickListener(v -> chooseType());
        // Toggling keep writing only shows or hides the tally. Nothing else changes.
        keepWriting.setOnCheckedChangeListener((b, checked) -> refreshTally());

        typeLabel.setText(titleOf(type));
        // Builds the default kind's form before the first tally refresh, so val() has fields to
        // read as soon as a tag arrives.
        buildFields();
        refreshTally();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes this activity, which implements ReaderCallback, so discovered tags come back into
        // onTagDiscovered. onPause undoes this with Nfc.disable.
        Nfc.enableForWriting(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Nfc.disable(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = Nfc.tagFrom(intent);
        // A tag delivered by intent goes down the same path as the reader callback, but here it
        // runs on the main thread.
        if (tag != null) onTagDiscovered(tag);
    }

    // ---- what kind of card this is ----

    private void chooseType() {
        String[] titles = new String[TYPES.length];
        // titles[i] belongs to TYPES[i], so the dialog's which index picks the matching kind.
        for (int i = 0; i < TYPES.length; i++) titles[i] = titleOf(TYPES[i]);
        new AlertDialog.Builder(this)
                .setTitle("What to put on the card")
                .setItems(titles, (d, which) -> {
                    type = TYPES[which];
                    typeLabel.setText(titleOf(type));
                    // The old form is thrown away, so anything typed for the previous kind is
                    // lost.
                    buildFields();
                    say(helpOf(type));
                })
                .show();
    }

    /** The name a kind of card goes by in the list. */
    private static String titleOf(String t) {
        switch (t) {
            case T_URL: return "Web address";
            case T_WIFI: return "Wi-Fi network";
            case T_CARD: return "Contact card";
            case T_TEL: return "Phone number";
            case T_MAIL: return "Email";
            case T_SMS: return "SMS";
            case T_BT: return "Bluetooth pairing";
            case T_GEO: return "Location";
            case T_SPOT: return "Location with a name";
            case T_ADDR: return "Postal address";
            case T_NAV: return "Directions to";
            case T_NEAR: return "Places nearby";
            case T_STREET: return "Street View";
            case T_SEARCH: return "Web search";
            case T_SOCIAL: return "Social profile";
            case T_VIDEO: return "Video link";
            case T_APP: return "Application";
            case T_FILE: return "Link to a file";
            case T_UPI: return "UPI payment";
            case T_BTC: return "Bitcoin address";
            case T_ICE: return "Emergency information";
            case T_CUSTOM: return "Custom address";
            case T_DATA: return "Custom data";
            // Covers T_TEXT and any string not listed above.
            default: return "Plain text";
        }
    }

    /** What each card asks for: a key, the label shown above the box, and a hint. */
    private static String[][] specOf(String t) {
        // Each row is {key, label, hint}. Keys are what build() asks for through val(), and
        // buildFields also checks some keys to choose how the box behaves.
        switch (t) {
            case T_WIFI: return new String[][]{
                    {"ssid", "Network name", "Tap to choose a network"},
                    {"pass", "Password", "leave empty for an open network"}};
            case T_CARD: return new String[][]{
                    {"name", "Name", "Asha Verma"},
                    {"company", "Company", "Example Traders Pvt. Ltd."},
                    {"title", "Role", "Director"},
                    {"phone", "Phone", "+91…"},
                    {"email", "Email", "name@example.com"},
                    {"web", "Website", "example-traders.example"}};
            case T_TEL: return new String[][]{{"number", "Number", "+91…"}};
            case T_MAIL: return new String[][]{
                    {"to", "To", "name@example.com"}, {"subject", "Subject", "Enquiry"}};
            case T_SMS: return new String[][]{
                    {"number", "Number", "+91…"}, {"body", "Message", "I have arrived"}};
            case T_BT: return new String[][]{
                    {"mac", "Device address", "AA:BB:CC:DD:EE:FF"},
                    {"name", "Device name", "Boardroom speaker"},
                    {"kind", "Kind of device", "speaker, headphones, headset, car, phone, printer, keyboard"}};
            // Location and directions share one field, so both read "where".
            case T_GEO: case T_NAV: return new String[][]{{"where", "Address or coordinates", "17.3944, 78.5005"}};
            case T_SPOT: return new String[][]{
                    {"where", "Coordinates", "17.3944,78.5005"}, {"label", "Call it", "Main gate"}};
            case T_NEAR: return new String[][]{
                    {"what", "Look for", "pharmacy, cash machine, petrol"}, {"where", "Near (optional)", "17.3944,78.5005"}};
            case T_STREET: return new String[][]{{"where", "Coordinates", "17.3944,78.5005"}};
            case T_SEARCH: return new String[][]{{"q", "Search for", ""}};
            case T_SOCIAL: return new String[][]{
                    {"network", "Network", "instagram, linkedin, x, youtube, whatsapp"},
                    {"handle", "Handle or number", ""}};
            case T_VIDEO: return new String[][]{{"url", "Video address", "youtube.com/watch?v="}};
            case T_APP: return new String[][]{{"pkg", "App package", "com.whatsapp"}};
            case T_FILE: return new String[][]{{"url", "Where the file is", "drive.google.com/file/d/..."}};
            case T_UPI: return new String[][]{
                    {"vpa", "UPI id", "name@bank"}, {"name", "Payee name", "Example Traders"},
                    {"amount", "Amount (optional)", "leave empty to let them type it"}};
            case T_BTC: return new String[][]{{"address", "Address", ""}, {"amount", "Amount (optional)", ""}};
            case T_ICE: return new String[][]{
                    {"name", "Name", ""}, {"blood", "Blood group", "O+"},
                    {"allergies", "Allergies", ""}, {"contact", "Emergency contact", "+91…"},
                    {"notes", "Anything else", ""}};
            case T_CUSTOM: return new String[][]{{"uri", "Address", "myapp://open/thing"}};
            case T_DATA: return new String[][]{
                    {"mime", "Type", "application/vnd.mycompany.thing"}, {"payload", "Payload", ""}};
            case T_ADDR: return new String[][]{{"postal", "Address", "Plot 12, Sample Colony, Example City 000000"}};
            case T_TEXT: return new String[][]{{"text", "Text", ""}};
            // The default covers T_URL. T_VIDEO and T_FILE have their own rows under the same
            // "url" key.
            default: return new String[][]{{"url", "Address", "example.com/page"}};
        }
    }

    /** A line of plain language about what a card does, shown once the kind is chosen. */
    private static String helpOf(String t) {
        switch (t) {
            case T_WIFI: return "Android and iPhone both offer to join by themselves. This is the best single use of a written card.";
            case T_CARD: return "A business card that cannot be thrown away: they tap it and your details are in their address book. No app, nothing typed.";
            case T_UPI: return "Tap to pay. The payment app opens with your details already in it.";
            case T_ICE: return "Written as plain text on purpose — a responder holding the phone may have no signal, so everything has to be on the card itself.";
            case T_DATA: return "The escape hatch: your own type and your own payload, for a reader of your own.";
            case T_TEXT: return "Plain text. Writing an empty one is also how you blank a card, and how some brand new tags get their first NDEF message.";
            case T_APP: return "Opens the app if it is installed, and the Play listing if it is not.";
            case T_SOCIAL: return "Written as a normal web address, so it opens in the app when that is installed and the browser when it is not.";
            // The default covers every kind without its own line above, including web address.
            default: return "Fill the details in, then hold a writable card to the phone.";
        }
    }

    /**
     * Replaces every view in the fields container with a label and a box for each spec row, then
     * stores the boxes in inputs in spec order.
     */
    private void buildFields() {
        spec = specOf(type);
        inputs = new EditText[spec.length];
        fields.removeAllViews();
        for (int i = 0; i < spec.length; i++) {
            TextView label = new TextView(this);
            label.setText(spec[i][1]);
            label.setTextSize(11.5f);
            label.setAllCaps(true);
            label.setTextColor(ContextCompat.getColor(this, R.color.ink2));
            // Pixel padding is the dp value times the screen density, truncated by the int cast.
            // For example, at density 2.75, 14 dp gives 38.5, which becomes 38 px.
            label.setPadding(0, (int) (density() * 14), 0, (int) (density() * 5));
            fields.addView(label);

            EditText box = new EditText(this);
            box.setHint(spec[i][2]);
            box.setBackgroundResource(R.drawable.bg_card);
            int pad = (int) (density() * 14);
            box.setPadding(pad, pad, pad, pad);
            box.setTextSize(16f);
            box.setTextColor(ContextCompat.getColor(this, R.color.ink));
            String key = spec[i][0];
            // Only payload, text and notes boxes allow several lines. Every other key gets a
            // single-line box.
            box.setSingleLine(!("payload".equals(key) || "text".equals(key) || "notes".equals(key)));
            if ("pass".equals(key)) {
                // The visible-password variation keeps the Wi-Fi password readable while it is
                // typed.
                box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            fields.addView(box);
            inputs[i] = box;
        }

        // the network name is picked from the nearby networks rather than typed
        if (T_WIFI.equals(type) && inputs.length > 0) {
            EditText ssid = inputs[0];
            ssid.setFocusable(false);
            ssid.setFocusableInTouchMode(false);
            ssid.setCursorVisible(false);
            ssid.setOnClickListener(v -> pickNetwork(ssid));
        }
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the text of the box whose spec key matches, or "" when the current kind has no such
     * key. For example, "pass" reads "" unless the Wi-Fi form is shown.
     */
    private String val(String key) {
        for (int i = 0; i < spec.length; i++) {
            if (spec[i][0].equals(key)) return inputs[i].getText().toString();
        }
        return "";
    }

    // ---- taking the card ----

    @Override
    public void onTagDiscovered(Tag tag) {
        String uid = Nfc.uid(tag);
        long now = System.currentTimeMillis();
        // Skips the same tag seen again within 2.5 s. For example, a tag handled at t=1000 and
        // seen again at t=3000 is ignored because 2000 < 2500, but at t=3600 it is handled again.
        if (uid.equals(lastUid) && now - lastAt < 2500) return;
        lastUid = uid;
        // The time is recorded before building. A tag refused for empty fields is therefore also
        // ignored for the next 2.5 s.
        lastAt = now;

        NdefMessage message = build();
        if (message == null) return; // build() already said why

        // The write runs on the calling thread. Only the view updates below are posted to the main
        // looper.
        String problem = writeTo(tag, message);
        boolean done = problem == null;
        if (done) written++;

        ui.post(() -> {
            if (done) {
                // With keep writing on, the message names the tag's uid and asks for the next
                // card.
                status.setText(keepWriting.isChecked()
                        ? "Written to " + uid + ". Hold the next card."
                        : "Written. Try it with another phone.");
            } else {
                status.setText(problem);
            }
            // The colour follows the outcome: R.color.ok for a success, R.color.stop for a
            // failure.
            status.setTextColor(ContextCompat.getColor(this, done ? R.color.ok : R.color.stop));
            refreshTally();
        });
    }

    private void refreshTally() {
        // The tally is visible only while keep writing is on.
        if (!keepWriting.isChecked()) {
            tally.setVisibility(View.GONE);
            return;
        }
        tally.setVisibility(View.VISIBLE);
        // With nothing written yet, this explains the mode. After that it counts, for example "1
        // card written this run" or "3 cards written this run".
        tally.setText(written == 0
                ? "The details stay put, so you can work through a stack."
                : written + (written == 1 ? " card written" : " cards written") + " this run");
    }

    /**
     * Returns the message for the current kind, or null after telling the user why through say().
     * An exception from an Ndef helper is caught and its message shown instead of a write.
     */
    private NdefMessage build() {
        try {
            switch (type) {
                case T_WIFI: {
                    // The name is trimmed to check it is present, but the password goes through
                    // untrimmed.
                    String ssid = val("ssid").trim();
                    if (ssid.isEmpty()) {
                        say("Choose a network first.");
                        return null;
                    }
                    return Ndef.wifi(ssid, val("pass"));
                }
                case T_CARD: {
                    String name = val("name").trim();
                    if (name.isEmpty()) {
                        say("A contact needs at least a name.");
                        return null;
                    }
                    return Ndef.contact(name, val("phone"), val("email"), val("company"), val("title"), val("web"));
                }
                case T_TEL: return need("number") ? Ndef.phone(val("number")) : null;
                case T_MAIL: return need("to") ? Ndef.email(val("to"), val("subject")) : null;
                case T_SMS: return need("number") ? Ndef.sms(val("number"), val("body")) : null;
                case T_GEO: return need("where") ? Ndef.place(val("where")) : null;
                case T_NAV: return need("where") ? Ndef.navigate(val("where")) : null;
                case T_STREET: return need("where") ? Ndef.streetView(val("where")) : null;
                case T_SEARCH: return need("q") ? Ndef.search(val("q")) : null;
                case T_SOCIAL: return need("handle") ? Ndef.social(val("network"), val("handle")) : null;
                case T_VIDEO: return need("url") ? Ndef.url(val("url")) : null;
                case T_APP: return need("pkg") ? Ndef.app(val("pkg")) : null;
                case T_UPI: return need("vpa") ? Ndef.upi(val("vpa"), val("name"), val("amount")) : null;
                case T_BTC: return need("address") ? Ndef.bitcoin(val("address"), val("amount")) : null;
                // None of the emergency fields is required, so an all-empty form still yields a
                // message.
                case T_ICE: return Ndef.emergency(val("name"), val("blood"), val("allergies"), val("contact"), val("notes"));
                case T_BT: {
                    if (!need("mac")) return null;
                    // The kind text is turned into a device class before pairing. A null return
                    // from Ndef.bluetooth is reported as a malformed device address.
                    NdefMessage pairing = Ndef.bluetooth(val("mac"), val("name"), Ndef.deviceClass(val("kind")));
                    if (pairing == null) {
                        say("That does not look like a device address. Six pairs of hex, as in AA:BB:CC:DD:EE:FF.");
                        return null;
                    }
                    return pairing;
                }
                case T_FILE: return need("url") ? Ndef.file(val("url")) : null;
                case T_ADDR: return need("postal") ? Ndef.address(val("postal")) : null;
                case T_SPOT: return need("where") ? Ndef.spot(val("where"), val("label")) : null;
                case T_NEAR: return need("what") ? Ndef.nearby(val("what"), val("where")) : null;
                case T_CUSTOM: return need("uri") ? Ndef.custom(val("uri")) : null;
                case T_DATA: return need("mime") ? Ndef.data(val("mime"), val("payload")) : null;
                // No check here, so an empty text is still written. helpOf describes this as the
                // way to blank a card.
                case T_TEXT: return Ndef.text(val("text"));
                // The default covers T_URL.
                default: return need("url") ? Ndef.url(val("url")) : null;
            }
        } catch (Exception e) {
            say("Could not prepare that: " + e.getMessage());
            return null;
        }
    }

    /**
     * Trims before testing, so a box holding only spaces counts as empty. The same generic message
     * is used for every required key.
     */
    private boolean need(String key) {
        if (val(key).trim().isEmpty()) {
            say("Fill in the details first.");
            return false;
        }
        return true;
    }

    // ---- writing itself ----

    /** Returns null on success, otherwise a sentence that says why not. */
    static String writeTo(Tag tag, NdefMessage message) {
        // Ndef technology is tried first. Each path inside that block returns, so NdefFormatable
        // is reached only when the tag has no Ndef technology.
        android.nfc.tech.Ndef ndef = android.nfc.tech.Ndef.get(tag);

        if (ndef != null) {
            try {
                ndef.connect();
                if (!ndef.isWritable()) return "This card is locked and cannot be written.";
                // Compares against the full serialised size. For example, a card with getMaxSize()
                // of 137 refused a 200-byte message with "holds 137 bytes and that needs 200."
                if (ndef.getMaxSize() < message.toByteArray().length) {
                    return "Too big for this card — it holds " + ndef.getMaxSize()
                            + " bytes and that needs " + message.toByteArray().length + ".";
                }
                ndef.writeNdefMessage(message);
                return null;
            } catch (FormatException e) {
                return "The card refused the format.";
            } catch (Exception e) {
                return "Writing failed — hold the card still against the phone.";
            } finally {
                // The finally block runs on every return above, so the connection is closed
                // whether the write succeeded, was refused or threw. An error from close itself is
                // swallowed.
                try { ndef.close(); } catch (Exception ignored) {}
            }
        }

        // a blank chip ships unformatted
        NdefFormatable fmt = NdefFormatable.get(tag);
        if (fmt != null) {
            try {
                fmt.connect();
                // Formatting writes the message in the same step, so a blank tag ends up holding
                // it with no separate write.
                fmt.format(message);
                return null;
            } catch (Exception e) {
                return "Could not prepare this blank card.";
            } finally {
                try { fmt.close(); } catch (Exception ignored) {}
            }
        }

        // Reached only when the tag offers neither Ndef nor NdefFormatable.
        return "This chip cannot store a message. Set it up on the card list instead.";
    }

    // ---- the nearby networks ----

    private void pickNetwork(EditText box) {
        // Without the permission, this asks for it and stops. onRequestPermissionsResult resumes
        // the flow.
        if (!WifiPick.hasPermission(this)) { WifiPick.ask(this); return; }
        showNetworks(box);
    }

    private void showNetworks(EditText box) {
        // Even with permission, the list is not used while location services are off. The dialog
        // offers settings or typing by hand instead.
        if (!WifiPick.locationServicesOn(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Location is switched off")
                    .setMessage("Android will not list Wi-Fi networks while location is off, even with permission given.")
                    .setPositiveButton("Open settings", (d, w) -> WifiPick.openLocationSettings(this))
                    .setNegativeButton("Type it instead", (d, w) -> letThemType(box))
                    .show();
            return;
        }

        List<String> networks = WifiPick.networks(this);
        if (networks.isEmpty()) {
            // An empty list is treated as a scan still running. Nothing is picked, and the user is
            // told to tap again.
            Toast.makeText(this, "Scanning — tap it once more in a moment", Toast.LENGTH_LONG).show();
            return;
        }

        // the last choice lets the name be typed by hand
        String[] choices = new String[networks.size() + 1];
        for (int i = 0; i < networks.size(); i++) choices[i] = networks.get(i);
        choices[choices.length - 1] = "Type a name instead…";

        new AlertDialog.Builder(this)
                .setTitle("Pick a network")
                .setItems(choices, (d, which) -> {
                    if (which == choices.length - 1) { letThemType(box); return; }
                    box.setText(choices[which]);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Reverses the locks buildFields puts on the network-name box and clears it, so a name can be
     * typed into the same box val("ssid") reads.
     */
    private void letThemType(EditText box) {
        box.setFocusable(true);
        box.setFocusableInTouchMode(true);
        box.setCursorVisible(true);
        box.setText("");
        box.requestFocus();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Only WifiPick's location request is handled here. Anything else is left to the
        // superclass.
        if (code != WifiPick.REQ_LOCATION) return;
        // inputs[0] is the network-name box while the Wi-Fi form is shown, since its spec lists
        // ssid first. A grant goes straight on to the network list.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && inputs.length > 0) {
            showNetworks(inputs[0]);
            return;
        }
        // On denial or an empty result, the box is unlocked for typing so a Wi-Fi card can still
        // be written.
        if (inputs.length > 0) letThemType(inputs[0]);
        Toast.makeText(this, "No problem — type the network name in by hand", Toast.LENGTH_LONG).show();
    }

    /**
     * Can be called from build() on the tag callback's thread, so the view update is posted. The
     * ink2 colour sets these notices apart from the ok and stop results.
     */
    private void say(String text) {
        ui.post(() -> {
            status.setText(text);
            status.setTextColor(ContextCompat.getColor(this, R.color.ink2));
        });
    }
}
