/*
 * Runs the settings screen, keeping NFC reader mode on while it is in front so card taps land in
 * the empty onTagDiscovered. It copies the setup out as JSON, reads it back from a pasted dialog,
 * switches the TapEntry component on or off, and shows the recent tap log. Joining, syncing and
 * pushing run on the single-thread pool, and their results come back through the main-thread
 * handler to redraw the screen. The db and log fields are set in onCreate before any render call,
 * and every redraw reads from db.
 */
package info.archana.tapkit;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.List;

public class SettingsActivity extends AppCompatActivity
        implements android.nfc.NfcAdapter.ReaderCallback {

    /**
     * One worker thread means a join and a sync started in a row run one after the other, in the
     * order clicked, never at the same time.
     */
    private final java.util.concurrent.ExecutorService pool =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Work on the pool never touches views directly; toasts and redraws are posted through this
     * handler so they run on the UI thread.
     */
    private final android.os.Handler ui =
            new android.os.Handler(android.os.Looper.getMainLooper());

    private Db db;
    private LinearLayout log;

    // Reader mode is held so that taps on this screen are swallowed.
    @Override public void onTagDiscovered(android.nfc.Tag t) {
    }

    @Override protected void onResume() {
        super.onResume();
        Nfc.enable(this, this);
    }

    @Override protected void onPause() {
        super.onPause();
        // Reader mode is switched on in onResume and off here, so it is active only while this
        // screen is in front.
        Nfc.disable(this);
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_settings);
        db = new Db(this);
        log = findViewById(R.id.log);
        Edge.top(findViewById(R.id.bar));
        Edge.fit(findViewById(R.id.root));

        // Export copies the whole setup as JSON to the clipboard.
        findViewById(R.id.btnExport).setOnClickListener(v -> {
            String json = db.exportJson();
            android.content.ClipboardManager cb = (android.content.ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            // When no clipboard service comes back, nothing is copied, but the toast below is
            // still shown.
            if (cb != null)
                cb.setPrimaryClip(android.content.ClipData.newPlainText(
                        "TapKit setup", json));
            Toast.makeText(this, "Setup copied — paste it somewhere safe",
                    Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.btnImport).setOnClickListener(v -> askImport());

        wireColdTap();

        ((TextView) findViewById(R.id.about)).setText(
                "TapKit 1.1\n" +
                "Example Labs\n\n" +
                "Cards, routines and this log stay on this phone. " +
                "The only thing that leaves it is a webhook you set up yourself.");
        wireWorkspace();
        renderLog();
    }

    // ── Cold tap ──────────────────────────────────────────────────────────
    // Enabling the TapEntry component lets a card open the app while it is
    // closed; disabling it keeps the app out of Android's chooser.
    private void wireColdTap() {
        android.widget.CheckBox chk = findViewById(R.id.chkCold);
        TextView note = findViewById(R.id.coldNote);
        android.content.ComponentName comp = new android.content.ComponentName(
                this, "info.archana.tapkit.TapEntry");

        // The box is ticked before the listener is attached at 83, so setting the starting state
        // does not itself call setComponentEnabledSetting.
        chk.setChecked(coldTapOn(comp));
        describeColdTap(note, chk.isChecked());

        chk.setOnCheckedChangeListener((b, on) -> {
            // DONT_KILL_APP asks the package manager not to kill the app's process when the
            // component state changes, so this screen stays open after the toggle.
            getPackageManager().setComponentEnabledSetting(comp,
                    on ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                       : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    android.content.pm.PackageManager.DONT_KILL_APP);
            describeColdTap(note, on);
        });
    }

    private boolean coldTapOn(android.content.ComponentName comp) {
        // A component that was never changed reports COMPONENT_ENABLED_STATE_DEFAULT, which this
        // treats as off just like DISABLED; the box is ticked only after an explicit enable.
        int s = getPackageManager().getComponentEnabledSetting(comp);
        return s == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private void describeColdTap(TextView note, boolean on) {
        note.setText(on
                ? "A card now opens TapKit even when it is closed. Android "
                + "will ask which app should handle the card the first time "
                + "— choose TapKit and Always, and it will stop asking."
                : "Off: TapKit stays out of Android’s “Choose an action” "
                + "list. Cards still work whenever the app is open on screen.");
    }

    // ── Reception ─────────────────────────────────────────────────────────
    // Only available once the phone is in a workspace, and confirmed first. Wired each time the
    // workspace state is drawn, so joining or leaving here updates it.
    private void wireDesk() {
        android.widget.Button b = findViewById(R.id.btnDesk);
        // renderWorkspace calls this on every redraw, so the button follows the joined state as
        // soon as it changes.
        if (!Cloud.joined(this)) {
            b.setEnabled(false);
            b.setText("Join a workspace first");
            return;
        }
        b.setEnabled(true);
        b.setText("Start reception mode");
        // setOnClickListener replaces any earlier listener, so repeated redraws do not stack up
        // dialogs.
        b.setOnClickListener(v -> new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Start reception mode?")
                .setMessage("This device becomes a desk screen. The card "
                        + "list, the writer and the card tools are all put "
                        + "away, and it stays that way until somebody signs "
                        + "in with a console password.")
                .setPositiveButton("Start", (d, i) -> {
                    // The reception flag is saved before the activity starts, and finish takes
                    // settings off the back stack, so Back does not return here.
                    ReceptionActivity.setOn(this, true);
                    startActivity(new android.content.Intent(this,
                            ReceptionActivity.class));
                    finish();
                })
                .setNegativeButton("Cancel", null)
                .show());
    }

    // ── Workspace ─────────────────────────────────────────────────────────
    // One button joins or leaves depending on state; the other syncs.
    private void wireWorkspace() {
        android.widget.Button act = findViewById(R.id.btnWs);
        android.widget.Button sync = findViewById(R.id.btnWsSync);

        act.setOnClickListener(v -> {
            // The joined state is read at click time, so the same listener picks join or leave
            // correctly after every change.
            if (Cloud.joined(this)) confirmLeave();
            else askJoin();
        });
        sync.setOnClickListener(v -> doSync());
        renderWorkspace();
    }

    private void renderWorkspace() {
        TextView state = findViewById(R.id.wsState);
        android.widget.Button act = findViewById(R.id.btnWs);
        android.widget.Button sync = findViewById(R.id.btnWsSync);
        // The desk button is refreshed first, so it also updates on the early return at 158 when
        // the phone is not joined.
        wireDesk();

        if (!Cloud.joined(this)) {
            state.setText("Not in a workspace. TapKit is working on its own.");
            act.setText("Join");
            sync.setEnabled(false);
            return;
        }

        // Builds text such as "Site\nRole: admin\n12 cards from the workspace\n3 events waiting to
        // send\nLast synced 5 minutes ago". The outbox line appears only when queued > 0.
        StringBuilder s = new StringBuilder(Cloud.siteName(this));
        s.append("\nRole: ").append(Cloud.role(this));
        s.append("\n").append(db.cloudCardCount()).append(" cards from the workspace");

        int queued = db.outboxCount();
        if (queued > 0) {
            s.append("\n").append(queued).append(" events waiting to send");
        }

        long last = Cloud.lastSync(this);
        // A value of 0 is taken to mean no sync has happened yet, so the line is left out.
        if (last > 0) {
            s.append("\nLast synced ").append(android.text.format.DateUtils
                    .getRelativeTimeSpanString(last,
                            System.currentTimeMillis(),
                            android.text.format.DateUtils.MINUTE_IN_MILLIS));
        }
        state.setText(s.toString());
        act.setText("Leave");
        sync.setEnabled(true);
    }

    private void askJoin() {
        android.widget.EditText code = new android.widget.EditText(this);
        code.setHint("Workspace code");
        code.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        android.widget.EditText who = new android.widget.EditText(this);
        who.setHint("What this phone is called");
        who.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // 20dp in pixels; at density 2.0 pad is 40px, with 40px sides and 20px top.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad / 2, pad, 0);
        col.addView(code);
        col.addView(who);

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Join a workspace")
                .setMessage("This phone will follow a shared card registry. "
                        + "Nothing you already set up here is touched.")
                .setView(col)
                .setPositiveButton("Join", (d, i) -> {
                    String c = code.getText().toString().trim();
                    String w = who.getText().toString().trim();
                    // With an empty code the dialog just closes and nothing is sent; an empty
                    // phone name is still passed on.
                    if (c.isEmpty()) return;
                    pool.execute(() -> {
                        String err = Cloud.join(this, c, w);
                        // Sync runs only when join returned null. result is then sync's error or
                        // null, so a single message covers whichever step failed.
                        String result = (err == null) ? Cloud.sync(this, db) : err;
                        ui.post(() -> {
                            Toast.makeText(this,
                                    result == null ? "Joined" : result,
                                    Toast.LENGTH_LONG).show();
                            // The redraw runs even on failure, so the screen always shows the
                            // state Cloud reports afterwards.
                            renderWorkspace();
                        });
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void confirmLeave() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Leave the workspace?")
                .setMessage("The cards that came from it are removed from this "
                        + "phone. Anything you set up yourself stays exactly "
                        + "as it is.")
                .setPositiveButton("Leave", (d, i) -> {
                    // Unlike joining, leaving runs on the main thread and does not go through the
                    // pool.
                    Cloud.leave(this);
                    // Cloud rows only; local cards are untouched.
                    db.replaceCloudCards(new org.json.JSONArray(),
                            new org.json.JSONArray());
                    // Redrawing now shows "Join" and turns sync off, since Cloud.joined has
                    // changed.
                    renderWorkspace();
                    Toast.makeText(this, "Left the workspace",
                            Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Stay", null)
                .show();
    }

    private void doSync() {
        Toast.makeText(this, "Syncing…", Toast.LENGTH_SHORT).show();
        pool.execute(() -> {
            // Push runs before sync so queued outbox events go out before the pull; push's own
            // result is ignored, and only sync's error is shown.
            Cloud.push(this, db);
            String err = Cloud.sync(this, db);
            ui.post(() -> {
                Toast.makeText(this,
                        err == null ? "Up to date" : err, Toast.LENGTH_LONG).show();
                renderWorkspace();
                // The log is redrawn as well as the workspace state after the sync.
                renderLog();
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow drops any queued join or sync and interrupts the one that is running.
        pool.shutdownNow();
    }

    // Import takes the text produced by export, pasted into a dialog.
    private void askImport() {
        android.widget.EditText box = new android.widget.EditText(this);
        box.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        box.setMinLines(5);
        box.setHint("Paste the copied setup here");

        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout col = new LinearLayout(this);
        col.setPadding(pad, pad / 2, pad, 0);
        col.addView(box);

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Paste setup")
                .setMessage("Cards already here with the same chip keep their "
                        + "name and get the pasted routine.")
                .setView(col)
                .setPositiveButton("Bring it in", (d, w) -> {
                    // importJson returns the number of cards brought in; any input that yields
                    // none, including empty text, shows the "Nothing readable" message.
                    int n = db.importJson(box.getText().toString());
                    Toast.makeText(this, n == 0
                            ? "Nothing readable in that"
                            : n + " card(s) brought in", Toast.LENGTH_LONG).show();
                    renderLog();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void renderLog() {
        log.removeAllViews();
        // Each row is read by position: 0 time in millis, 1 card name, 2 fallback label, 3 action
        // text, 4 success flag, 5 optional detail.
        List<String[]> rows = db.recentLog(30);
        if (rows.isEmpty()) {
            log.addView(line("No taps recorded yet.", R.color.ink2, 13));
            return;
        }
        for (String[] r : rows) {
            // The time column must be a decimal number; anything else makes parseLong throw and
            // stops the redraw.
            long when = Long.parseLong(r[0]);
            // A null or empty name falls back to column 2, so each row still has a label.
            String name = (r[1] != null && !r[1].isEmpty()) ? r[1] : r[2];
            // Only the exact string "1" counts as success; null or any other value colours the
            // detail line with stop.
            boolean ok = "1".equals(r[4]);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            // 7dp above and below each entry, turned into pixels the same way as pad in the
            // dialogs.
            int v = (int) (7 * getResources().getDisplayMetrics().density);
            row.setPadding(0, v, 0, v);

            row.addView(line(name + "  ·  " + new Action(r[3]).title(),
                    R.color.ink, 13.5f));

            // Gives text such as "3 minutes ago  ·  timeout"; the separator and detail are added
            // only when column 5 has text.
            String detail = android.text.format.DateUtils.getRelativeTimeSpanString(
                    when, System.currentTimeMillis(),
                    android.text.format.DateUtils.MINUTE_IN_MILLIS).toString()
                    + ((r[5] == null || r[5].isEmpty()) ? "" : "  ·  " + r[5]);
            row.addView(line(detail, ok ? R.color.ink2 : R.color.stop, 11.5f));
            log.addView(row);
        }
    }

    /**
     * color is a resource id, resolved through ContextCompat; sp is passed to setTextSize, which
     * takes scaled pixels.
     */
    private TextView line(String text, int color, float sp) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(ContextCompat.getColor(this, color));
        return t;
    }
}
