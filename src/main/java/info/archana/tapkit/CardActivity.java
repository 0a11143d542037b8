/*
 * Lets the user view and edit one saved or new card: its label, note, on/off state and an ordered
 * list of actions. onCreate loads the card from Db by id, or by tag uid, creating an unsaved Card
 * when the uid is unknown, then wires the buttons and draws the action rows. Adding or editing an
 * action goes chooseKind, then editAction, whose Save button calls save() so the card has a
 * database id before the action is stored, then persistOrder and renderActions. Picking a Wi-Fi
 * name goes pickNetwork, then the location permission request, then onRequestPermissionsResult,
 * then showNetworks, with pendingSsid holding the field across the request. NFC reader mode is on
 * only between onResume and onPause, and a tapped tag only produces a toast.
 */
package info.archana.tapkit;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.List;

public class CardActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback {

    /**
     * Intent extra keys: the card's database id, the tag uid and a chip description shown only in
     * the bar. Other screens read EXTRA_CARD_ID, since the Test button starts RunActivity with it.
     */
    public static final String EXTRA_CARD_ID = "cardId";
    public static final String EXTRA_UID = "uid";
    public static final String EXTRA_CHIP = "chip";

    private Db db;
    /**
     * Set once in onCreate; if no card can be found or made, the activity finishes before any
     * handler that uses it is attached.
     */
    private Card card;

    private EditText name, note;
    private LinearLayout actionList;
    private TextView barTitle, barUid;

    @Override
    protected void onResume() {
        super.onResume();
        // Passes this activity as the ReaderCallback, so tags seen while the screen is in front
        // arrive in onTagDiscovered. It is paired with Nfc.disable in onPause.
        Nfc.enable(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Nfc.disable(this);
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // The reader callback can run off the main thread, so the uid is read here and only the
        // toast is posted with runOnUiThread. An empty uid means nothing usable was read and is
        // ignored.
        String uid = Nfc.uid(tag);
        if (uid.isEmpty()) return;
        runOnUiThread(() -> {
            if (card != null && uid.equals(card.uid)) {
                Toast.makeText(this, "That is this card", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this,
                        "Save this card first, then tap the other one",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_card);
        db = new Db(this);

        name = findViewById(R.id.name);
        note = findViewById(R.id.note);
        actionList = findViewById(R.id.actions);
        barTitle = findViewById(R.id.barTitle);
        barUid = findViewById(R.id.barUid);

        Edge.top(findViewById(R.id.bar));
        Edge.bottom(findViewById(R.id.foot));

        // An id of 0 means the extra is absent, and a positive id takes priority over the uid.
        // Example: id 0 with a uid that Db does not know gives a fresh Card holding only that uid,
        // which the bar then titles "New card".
        long id = getIntent().getLongExtra(EXTRA_CARD_ID, 0);
        String uid = getIntent().getStringExtra(EXTRA_UID);

        if (id > 0) {
            card = db.byId(id);
        } else if (uid != null && !uid.isEmpty()) {
            card = db.byUid(uid);
            if (card == null) {
                card = new Card();
                card.uid = uid;
            }
        }
        // Neither extra led to a card, such as an id for a deleted row or no extras at all, so the
        // screen closes instead of editing nothing.
        if (card == null) { finish(); return; }

        name.setText(card.label);
        note.setText(card.note);
        barUid.setText(card.uid);

        // The chip text only decorates the bar label and is never copied into the card, so save()
        // does not store it.
        String chip = getIntent().getStringExtra(EXTRA_CHIP);
        if (chip != null && !chip.isEmpty()) {
            barUid.setText(card.uid + "   ·   " + chip);
        }
        barTitle.setText(card.id > 0 ? "Card" : "New card");

        findViewById(R.id.btnAdd).setOnClickListener(v -> chooseKind());
        findViewById(R.id.btnSave).setOnClickListener(v -> { save(); finish(); });
        // Saving first gives a new card its id and stores pending actions, so RunActivity can load
        // them by EXTRA_CARD_ID. An empty action list stops here with a toast.
        findViewById(R.id.btnTest).setOnClickListener(v -> {
            save();
            if (card.actions.isEmpty()) {
                Toast.makeText(this, "Add an action first", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent i = new Intent(this, RunActivity.class);
            i.putExtra(EXTRA_CARD_ID, card.id);
            startActivity(i);
        });

        TextView btnDisable = findViewById(R.id.btnDisable);
        btnDisable.setText(card.enabled ? "Switch off" : "Switch on");
        // The state is saved at once, so switching a card off sticks even if the user later leaves
        // without pressing Save.
        btnDisable.setOnClickListener(v -> {
            card.enabled = !card.enabled;
            btnDisable.setText(card.enabled ? "Switch off" : "Switch on");
            save();
        });

        findViewById(R.id.btnDelete).setOnClickListener(v -> confirmDelete());

        renderActions();
    }

    /**
     * Copies the trimmed text fields into the card and writes it. Only a positive returned id
     * replaces card.id. Any action whose cardId is not positive, added before the card had an id,
     * is then linked and saved. Actions already linked are not rewritten here.
     */
    private void save() {
        card.label = name.getText().toString().trim();
        card.note = note.getText().toString().trim();
        long id = db.saveCard(card);
        if (id > 0) card.id = id;
        for (Action a : card.actions) {
            if (a.cardId <= 0) {
                a.cardId = card.id;
                db.saveAction(a);
            }
        }
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle("Forget this card?")
                .setMessage("The card itself is untouched. TapKit will stop recognising it until it is set up again.")
                .setPositiveButton("Forget", (d, i) -> {
                    // A card that was never saved has no row to delete, so it just closes.
                    if (card.id > 0) db.deleteCard(card.id);
                    finish();
                })
                .setNegativeButton("Keep", null)
                .show();
    }

    private void renderActions() {
        // The whole list is rebuilt on every change, so each row's captured idx always matches the
        // current list position.
        actionList.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        for (int i = 0; i < card.actions.size(); i++) {
            Action a = card.actions.get(i);
            View row = inf.inflate(R.layout.item_action, actionList, false);
            ImageView icon = row.findViewById(R.id.icon);
            icon.setImageResource(a.icon());
            icon.setColorFilter(ContextCompat.getColor(this, a.colour()));
            ((TextView) row.findViewById(R.id.title)).setText(a.title());
            ((TextView) row.findViewById(R.id.summary)).setText(a.summary());

            row.setOnClickListener(v -> editAction(a));

            View up = row.findViewById(R.id.btnUp);
            // INVISIBLE rather than GONE keeps the first row's layout the same width as the
            // others.
            up.setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
            final int idx = i;
            // Swaps the row with the one above. Example: [A, B, C] with up pressed on C (idx 2):
            // remove(2) returns C, and add(1, C) gives [A, C, B].
            up.setOnClickListener(v -> {
                Action moved = card.actions.remove(idx);
                card.actions.add(idx - 1, moved);
                persistOrder();
                renderActions();
            });

            // A saved action is deleted from Db. An unsaved one exists only in the list. Either
            // way it is removed by index and the remaining positions are renumbered.
            row.findViewById(R.id.btnDel).setOnClickListener(v -> {
                if (a.id > 0) db.deleteAction(a.id);
                card.actions.remove(idx);
                persistOrder();
                renderActions();
            });
            actionList.addView(row);
        }
    }

    private void persistOrder() {
        // Positions are rewritten to match list order. Example: after B is deleted from [A, B, C],
        // A gets 0 and C gets 1.
        for (int i = 0; i < card.actions.size(); i++) card.actions.get(i).position = i;
        boolean allSaved = true;
        for (Action a : card.actions) if (a.id <= 0) { allSaved = false; break; }
        // The order is written to Db only when every action already has a positive id. Otherwise
        // the new positions stay in memory until the actions are saved individually.
        if (allSaved) db.reorder(card.actions);
    }

    // ---- choosing and editing an action --------------------------------------

    private void chooseKind() {
        String[] kinds = Action.kinds();
        String[] labels = new String[kinds.length];
        // Each label comes from a throwaway Action of that kind, so the list shows the same titles
        // as the action rows, and which indexes kinds directly.
        for (int i = 0; i < kinds.length; i++) labels[i] = new Action(kinds[i]).title();
        new AlertDialog.Builder(this)
                .setTitle("Add an action")
                .setItems(labels, (d, which) -> {
                    Action a = new Action(kinds[which]);
                    a.cardId = card.id;
                    // The new action goes to the end of the list, but it is added to card.actions
                    // only when its dialog is saved, so Cancel leaves no trace.
                    a.position = card.actions.size();
                    editAction(a);
                })
                .show();
    }

    private void editAction(Action a) {
        // Each field row is {key, label, hint}. views[i] holds the input for fields[i], and the
        // Save handler relies on that pairing to write each value under its key.
        String[][] fields = fieldsFor(a.kind);
        EditText[] views = new EditText[fields.length];

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // 20 density-independent pixels in pixels. Example: at density 2.0 pad is 40 px, with 20
        // px at the top.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad / 2, pad, 0);

        for (int i = 0; i < fields.length; i++) {
            TextView l = new TextView(this);
            l.setText(fields[i][1]);
            l.setTextSize(12);
            l.setTextColor(ContextCompat.getColor(this, R.color.ink2));
            form.addView(l);

            EditText e = new EditText(this);
            e.setHint(fields[i][2]);
            e.setText(a.s(fields[i][0]));
            // Password values are typed and displayed as plain text rather than masked.
            e.setInputType("pass".equals(fields[i][0])
                    ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : android.text.InputType.TYPE_CLASS_TEXT);
            // Only the body and text fields take more than one line. This comes after the input
            // type, which would otherwise make every field single-line again.
            e.setSingleLine(!("body".equals(fields[i][0]) || "text".equals(fields[i][0])));
            form.addView(e);
            views[i] = e;
        }

        // Network choice. Android will not let an app join a Wi-Fi network
        // by itself, so TapKit asks the system to, and the field is filled
        // from the networks actually in range.
        if (("wifi".equals(a.kind) || "onwifi".equals(a.kind)) && fields.length > 0) {
            EditText ssid = views[0];
            ssid.setFocusable(false);
            ssid.setFocusableInTouchMode(false);
            ssid.setCursorVisible(false);
            if (ssid.getText().toString().trim().isEmpty()) ssid.setHint("Tap to choose a network");
            ssid.setOnClickListener(v -> pickNetwork(ssid));
        }

        String help = helpFor(a.kind);
        // Kinds without help text get an empty string from helpFor, and no help view is added.
        if (!help.isEmpty()) {
            TextView h = new TextView(this);
            h.setText(help);
            h.setTextSize(12);
            h.setTextColor(ContextCompat.getColor(this, R.color.ink2));
            h.setPadding(0, pad / 2, 0, 0);
            form.addView(h);
        }

        ScrollView sv = new ScrollView(this);
        sv.addView(form);

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(a.title())
                .setView(sv)
                .setPositiveButton("Save", (d, w) -> {
                    for (int i = 0; i < fields.length; i++) {
                        a.put(fields[i][0], views[i].getText().toString().trim());
                    }
                    save();
                    a.cardId = card.id;
                    db.saveAction(a);
                    if (!card.actions.contains(a)) card.actions.add(a);
                    persistOrder();
                    renderActions();
                })
                .setNegativeButton("Cancel", null)
                .create();
        // The window can be null before the dialog is shown. ADJUST_RESIZE lets the keyboard
        // shrink the dialog so the ScrollView can still reach the lower fields.
        if (dlg.getWindow() != null) {
            dlg.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                  | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dlg.show();
    }

    /**
     * Holds the network field while the permission dialog is open, so onRequestPermissionsResult
     * knows which field to fill. It is cleared there.
     */
    private EditText pendingSsid;

    private void pickNetwork(EditText ssid) {
        // Without permission the list is not shown now. The request result resumes the flow.
        if (!WifiPick.hasPermission(this)) {
            pendingSsid = ssid;
            WifiPick.ask(this);
            return;
        }
        showNetworks(ssid);
    }

    private void showNetworks(EditText ssid) {
        // Even with permission granted, the network list needs location services switched on, so
        // the user can open settings or type the name instead.
        if (!WifiPick.locationServicesOn(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Location is switched off")
                    .setMessage("Android will not list Wi-Fi networks while location is off, even with "
                            + "permission given. Turn it on, then try again.")
                    .setPositiveButton("Open settings", (d, w) -> WifiPick.openLocationSettings(this))
                    .setNegativeButton("Type it instead", (d, w) -> letThemType(ssid))
                    .show();
            return;
        }
        List<String> nets = WifiPick.networks(this);
        // An empty list is taken to mean a scan has not finished yet, so the user is asked to tap
        // again rather than shown an empty picker.
        if (nets.isEmpty()) {
            Toast.makeText(this, "Scanning — press it once more in a moment", Toast.LENGTH_LONG).show();
            return;
        }
        // One extra slot holds the manual-entry item at the end. Example: 3 networks give 4 items,
        // and which == 3 switches to typing.
        String[] items = new String[nets.size() + 1];
        for (int i = 0; i < nets.size(); i++) items[i] = nets.get(i);
        items[items.length - 1] = "Type a name instead…";
        new AlertDialog.Builder(this)
                .setTitle("Pick a network")
                .setItems(items, (d, which) -> {
                    if (which == items.length - 1) {
                        letThemType(ssid);
                    } else {
                        ssid.setText(items[which]);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // Manual entry undoes the unfocusable setup, so the field can be typed in.
    private void letThemType(EditText ssid) {
        ssid.setFocusable(true);
        ssid.setFocusableInTouchMode(true);
        ssid.setCursorVisible(true);
        ssid.setHint("Network name");
        // The field is cleared so the new hint shows and a name chosen earlier is not kept by
        // mistake.
        ssid.setText("");
        ssid.requestFocus();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        // Results for other request codes are ignored. The pending field is taken and cleared
        // before use, so a later result cannot fill a stale field.
        if (req != WifiPick.REQ_LOCATION) return;
        EditText ssid = pendingSsid;
        pendingSsid = null;
        if (ssid == null) return;
        // Only the first result is checked. A refusal or an empty result falls back to manual
        // entry instead of failing.
        if (res.length > 0 && res[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            showNetworks(ssid);
        } else {
            letThemType(ssid);
            Toast.makeText(this, "No problem — type the network name in by hand", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the help paragraph shown under an action's form. Kinds not listed here return an
     * empty string, which editAction treats as no help.
     */
    private static String helpFor(String kind) {
        switch (kind) {
            case "wifi":  return "Android will not let any app join a network silently. TapKit hands the "
                    + "network to the system, which asks once — one tap.\n\n"
                    + "Tap the network name to choose from the ones in range, or pick "
                    + "“type a name instead” for a hidden network.\n\n"
                    + "That list needs location permission: Android treats the set of "
                    + "networks around you as location data. It is asked for there and "
                    + "nowhere else.";
            case "onwifi":return "The routine carries on only when the phone is on this network. This is what "
                    + "makes an office card safe to carry — at home it simply does nothing.";
            case "when":  return "The routine carries on only between these two times. Two guarded halves "
                    + "let ONE card do mornings and evenings differently.";
            case "days":  return "Comma separated: mon,tue,wed,thu,fri. The routine stops here on any other day.";
            case "hook":  return "This is the automation hook. Alexa, Home Assistant, SmartThings, IFTTT and "
                    + "most relay boards all accept a web address like this.";
            case "toggle":return "One card, two states: on, then off, then on. TapKit remembers which way it went "
                    + "last, so it cannot ask a relay that has no way of being asked.";
            case "confirm": return "Put this ABOVE anything with a consequence. The routine stops here unless "
                    + "somebody says yes.";
            case "unlock":  return "Fingerprint, face or PIN — whatever this phone already uses. TapKit never sees it.";
            case "alarm":   return "A time of day, unlike the timer which counts down from now.";
            case "timer":   return "Starts a timer in the phone's own clock app.";
            case "sound":   return "Going fully silent needs Do Not Disturb access. TapKit will open that "
                    + "settings screen the first time rather than failing quietly.";
            case "torch":   return "The phone's light. Needs no permission and no network, so it works when "
                    + "nothing else does.";
            case "dial":    return "The number goes into the dialler. You still press call.";
            case "msg":     return "The message is typed out and left waiting. You press send — a card in a "
                    + "pocket must never be able to send it by itself.";
            case "app":     return "The package name is the id in the Play Store address, after ?id=";
            case "wait":    return "A pause before the next step, for things that need a moment.";
            case "speak":   return "The phone says it out loud. No Echo and no internet needed.";
        }
        return "";
    }

    /**
     * Each row is {key, label, hint}. The key is read with a.s() and written back with a.put(),
     * and the "body" and "text" keys get multi-line inputs in editAction. Kinds not listed here
     * get a single "text" field.
     */
    private static String[][] fieldsFor(String kind) {
        switch (kind) {
            case "url":    return new String[][]{{"url",     "Address",      "example.com/page"}};
            case "hook": return new String[][]{
                    {"url",     "Webhook address","https://…"},
                    {"method",  "Method",       "GET or POST"},
                    {"body",    "Body (optional)","{\"state\":\"on\"}"},
                    {"headers", "Headers (optional JSON)","{\"Authorization\":\"Bearer …\"}"}};
            case "toggle": return new String[][]{
                    {"urlOn",   "Address for ON","https://…"},
                    {"urlOff",  "Address for OFF","https://…"},
                    {"method",  "Method",       "GET or POST"},
                    {"bodyOn",  "Body for ON (optional)",""},
                    {"bodyOff", "Body for OFF (optional)",""}};
            case "dial":   return new String[][]{{"number",  "Number",       "+91…"}};
            case "msg":    return new String[][]{{"number",  "Number",       "+91…"},
                                                 {"via",     "Send with",    "sms or whatsapp"},
                                                 {"text",    "Message",      "On my way"}};
            case "app":    return new String[][]{{"pkg",     "App package",  "com.spotify.music"},
                                                 {"label",   "Shown as",     "Spotify"}};
            case "wifi":   return new String[][]{{"ssid",    "Network name", "Office-Guest"},
                                                 {"pass",    "Password",     "leave empty for an open network"}};
            case "onwifi": return new String[][]{{"ssid",    "Network",      "tap to choose"}};
            case "nav":    return new String[][]{{"dest",    "Destination",  "an address, or a place name"}};
            case "timer":  return new String[][]{{"mins",    "Minutes",      "30"},
                                                 {"label",   "Called",       "Homework"}};
            case "alarm":  return new String[][]{{"at",      "Time",         "07:30"},
                                                 {"label",   "Called",       "Wake up"}};
            case "sound":  return new String[][]{{"mode",    "Ringer",       "silent, vibrate or normal"}};
            case "torch":  return new String[][]{{"mode",    "Mode",         "toggle, on or off"}};
            case "email":  return new String[][]{{"to",      "To",           "name@example.com"},
                                                 {"subject", "Subject",      ""},
                                                 {"body",    "Message",      ""}};
            case "share":  return new String[][]{{"text",    "Text",         ""}};
            case "wait":   return new String[][]{{"ms",      "Milliseconds", "1000"}};
            case "when":   return new String[][]{{"from",    "From",         "06:00"},
                                                 {"to",      "To",           "12:00"}};
            case "days":   return new String[][]{{"days",    "Days",         "mon,tue,wed,thu,fri"}};
            case "confirm":return new String[][]{{"text",    "Question",     "Open the front door?"}};
            case "unlock": return new String[][]{{"text",    "Prompt",       "Unlock to continue"}};
        }
        return new String[][]{{"text", "Text", ""}};
    }
}
