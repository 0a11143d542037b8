/*
 * Runs a stored card's steps in order on the main-thread handler. onCreate lists one row per step
 * and posts step, which runs the action at pos through run. Each branch of run reports through
 * after, either directly, via open or gate, after a delay, from a dialog, from onActivityResult,
 * or from a worker thread posting back. after marks the row, logs the outcome, picks the next
 * index and posts step again. A negative next stops the routine, and end clears running and, when
 * joined to a workspace, pushes queued outcomes on a background thread.
 */
package info.archana.tapkit;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Runs one card's routine, a step at a time, and shows how each step went. Steps go on from this
 * screen's handler, so a step that opens another app does not stop the ones after it.
 */
public class RunActivity extends AppCompatActivity {

    /**
     * Request code that ties the credential screen's result in onActivityResult back to an UNLOCK
     * step.
     */
    private static final int REQ_UNLOCK = 7;
    // Android has no getter for the torch, so toggle goes from the last setting made here.
    private static boolean torchOn;

    /**
     * Step progression, WAIT delays and worker-thread results all go through this main-looper
     * handler, so step and after run on the UI thread and can touch views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Db db;
    private Card card;
    private LinearLayout steps;
    private TextView status;
    /**
     * Index into card.actions of the step now running. Only after changes it, so a late report
     * from a dialog, thread or delayed post still refers to its own step.
     */
    private int pos;
    /**
     * True from the first posted step until end or onDestroy; step and the unlock result check it
     * so nothing runs on a finished routine.
     */
    private boolean running;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_run);
        db = new Db(this);
        // A missing extra reads as id 0; when no card is found the screen closes at once.
        card = db.byId(getIntent().getLongExtra(CardActivity.EXTRA_CARD_ID, 0));
        if (card == null) { finish(); return; }

        steps = findViewById(R.id.steps);
        status = findViewById(R.id.status);
        ((TextView) findViewById(R.id.barTitle)).setText(card.display());
        Edge.top(findViewById(R.id.bar));
        Edge.bottom(findViewById(R.id.foot));
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        LayoutInflater inf = LayoutInflater.from(this);
        // One row per action in the order of card.actions, so child i of steps is step i, which
        // mark relies on.
        for (Action a : card.actions) {
            View row = inf.inflate(R.layout.item_action, steps, false);
            ImageView icon = row.findViewById(R.id.icon);
            icon.setImageResource(a.icon());
            icon.setColorFilter(ContextCompat.getColor(this, a.colour()));
            ((TextView) row.findViewById(R.id.title)).setText(a.title());
            ((TextView) row.findViewById(R.id.summary)).setText(a.summary());
            // The row layout's up and delete buttons belong to the editor and are hidden here.
            row.findViewById(R.id.btnUp).setVisibility(View.GONE);
            row.findViewById(R.id.btnDel).setVisibility(View.GONE);
            steps.addView(row);
        }

        // A switched-off card still lists its steps, but nothing runs and running stays false.
        if (!card.enabled) { status.setText("This card is switched off, so nothing ran."); return; }
        // A screen rebuilt after turning must not repeat steps that already reached the world.
        if (b != null) { status.setText("Not run again. Start it from the card."); return; }
        // Only a run that really starts reaches touch. The first step is posted rather than
        // called, so onCreate finishes building the screen first.
        db.touch(card.id);
        running = true;
        status.setText("Running…");
        ui.post(this::step);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        running = false;
        // Drops pending steps and WAIT delays so none fire after the screen is gone.
        ui.removeCallbacksAndMessages(null);
    }

    private void step() {
        if (!running) return;
        // Running past the last step is the only way to finish with "Done"; a stop from a gate
        // goes through after instead.
        if (pos >= card.actions.size()) { end("Done"); return; }
        // The row shows "…" until after replaces it with the outcome.
        mark(pos, "…", R.color.ink2);
        try {
            run(card.actions.get(pos));
        } catch (Exception e) {
            // Every path in run() reports last, so a throw means the step has not reported yet.
            after(false, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(), pos + 1);
        }
    }

    private void run(Action a) throws Exception {
        // The default continuation: branches that fail without stopping still pass it, so the
        // routine goes on.
        int next = pos + 1;
        switch (a.kind) {
            case Action.URL: {
                String u = a.s("url").trim();
                open(new Intent(Intent.ACTION_VIEW, Uri.parse(u.contains("://") ? u : "https://" + u)), u);
                return;
            }
            case Action.WIFI: {
                Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // From API 30 the network is offered through the add-networks screen with its SSID
                // and, when given, a WPA2 passphrase; older phones only get the Wi-Fi settings
                // screen.
                if (Build.VERSION.SDK_INT >= 30) {
                    WifiNetworkSuggestion.Builder w = new WifiNetworkSuggestion.Builder().setSsid(a.s("ssid"));
                    if (!a.s("pass").isEmpty()) w.setWpa2Passphrase(a.s("pass"));
                    i = new Intent(Settings.ACTION_WIFI_ADD_NETWORKS).putParcelableArrayListExtra(
                            Settings.EXTRA_WIFI_NETWORK_LIST, new ArrayList<>(Arrays.asList(w.build())));
                }
                open(i, a.summary());
                return;
            }
            // Both report later from a worker thread through http.
            case Action.HOOK: case Action.TOGGLE: http(a); return;
            case Action.APP: {
                Intent i = getPackageManager().getLaunchIntentForPackage(a.s("pkg"));
                // A missing package fails this step but still goes on to the next.
                if (i == null) after(false, a.s("pkg") + " is not installed", next);
                else open(i, a.summary());
                return;
            }
            case Action.NAV:
                open(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(a.s("dest")))), a.s("dest"));
                return;
            case Action.MSG: {
                // Keeps only digits and plus: "+91 98-76" becomes "+919876". The WhatsApp link
                // drops the plus too, giving wa.me/919876, while SMS keeps it.
                String n = a.s("number").replaceAll("[^0-9+]", "");
                open("whatsapp".equalsIgnoreCase(a.s("via"))
                        ? new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + n.replace("+", "")
                                + "?text=" + Uri.encode(a.s("text"))))
                        : new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + n)).putExtra("sms_body", a.s("text")),
                        a.summary());
                return;
            }
            case Action.EMAIL:
                open(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + a.s("to")))
                        .putExtra(Intent.EXTRA_EMAIL, new String[]{a.s("to")})
                        .putExtra(Intent.EXTRA_SUBJECT, a.s("subject"))
                        .putExtra(Intent.EXTRA_TEXT, a.s("body")), a.s("to"));
                return;
            case Action.DIAL:
                open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + a.s("number").replaceAll("[^0-9+]", ""))), a.s("number"));
                return;
            case Action.TIMER:
                // A zero, negative or missing minute count fails before any app opens.
                // EXTRA_LENGTH is in seconds, so 5 minutes sends 300.
                if (a.i("mins", 0) <= 0) { after(false, "no minutes given", next); return; }
                open(new Intent(AlarmClock.ACTION_SET_TIMER).putExtra(AlarmClock.EXTRA_LENGTH, a.i("mins", 0) * 60)
                        .putExtra(AlarmClock.EXTRA_MESSAGE, a.s("label"))
                        .putExtra(AlarmClock.EXTRA_SKIP_UI, true), a.summary());
                return;
            case Action.ALARM: {
                // "07:45" becomes 465, giving hour 465 / 60 = 7 and minute 465 % 60 = 45.
                int at = minutes(a.s("at"));
                if (at < 0) { after(false, "time not readable: " + a.s("at"), next); return; }
                open(new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, at / 60)
                        .putExtra(AlarmClock.EXTRA_MINUTES, at % 60)
                        .putExtra(AlarmClock.EXTRA_MESSAGE, a.s("label"))
                        .putExtra(AlarmClock.EXTRA_SKIP_UI, true), a.s("at"));
                return;
            }
            case Action.TORCH: {
                String mode = a.s("mode").toLowerCase(Locale.US);
                // "on" and "off" force the state; any other mode flips torchOn, so two toggles in
                // a fresh process give on, then off.
                boolean on = "on".equals(mode) || (!"off".equals(mode) && !torchOn);
                CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
                // The first camera that reports a flash is used, and torchOn changes only once
                // setTorchMode has returned.
                for (String id : cm.getCameraIdList()) {
                    if (Boolean.TRUE.equals(cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                        cm.setTorchMode(id, on);
                        torchOn = on;
                        after(true, on ? "on" : "off", next);
                        return;
                    }
                }
                after(false, "this phone has no torch", next);
                return;
            }
            case Action.SOUND: {
                String mode = a.s("mode").toLowerCase(Locale.US);
                // The list is in the order of RINGER_MODE_SILENT (0), VIBRATE (1) and NORMAL (2).
                int m = Arrays.asList("silent", "vibrate", "normal").indexOf(mode);
                if (m < 0) { after(false, "ringer not readable: " + mode, next); return; }
                // Silencing the ringer needs Do Not Disturb access; without it the settings screen
                // opens and the step fails, but the routine continues.
                if (m == AudioManager.RINGER_MODE_SILENT
                        && !getSystemService(NotificationManager.class).isNotificationPolicyAccessGranted()) {
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                    after(false, "needs Do Not Disturb access", next);
                    return;
                }
                ((AudioManager) getSystemService(AUDIO_SERVICE)).setRingerMode(m);
                after(true, mode, next);
                return;
            }
            case Action.SPEAK: Announce.say(this, a.s("text")); after(true, a.s("text"), next); return;
            case Action.SHARE:
                open(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, a.s("text")), null), a.s("text"));
                return;
            case Action.TEXT:
                getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("TapKit", a.s("text")));
                after(true, "copied", next);
                return;
            case Action.NOTE:
                Toast.makeText(this, a.s("text"), Toast.LENGTH_LONG).show();
                after(true, a.s("text"), next);
                return;
            case Action.WAIT: {
                // Defaults to 1000 ms. The report is delayed on ui, so onDestroy's
                // removeCallbacksAndMessages cancels it.
                int ms = a.i("ms", 1000);
                ui.postDelayed(() -> after(true, ms + " ms", next), ms);
                return;
            }
            case Action.CONFIRM:
                // Pressing No or dismissing the dialog stops the routine through gate.
                new AlertDialog.Builder(this)
                        .setTitle(card.display())
                        .setMessage(a.summary())
                        .setPositiveButton("Yes", (d, w) -> gate(true, "yes"))
                        .setNegativeButton("No", (d, w) -> gate(false, "no"))
                        .setOnCancelListener(d -> gate(false, "no"))
                        .show();
                return;
            case Action.UNLOCK: {
                // The intent is null when the phone has no screen lock, and then there is nothing
                // to ask.
                Intent i = getSystemService(KeyguardManager.class).createConfirmDeviceCredentialIntent(
                        card.display(), a.s("text").isEmpty() ? null : a.s("text"));
                // With no screen lock the gate passes at once; otherwise the answer arrives in
                // onActivityResult.
                if (i == null) gate(true, "no screen lock");
                else startActivityForResult(i, REQ_UNLOCK);
                return;
            }
            case Action.DAYS: {
                // Today's three-letter English name in lower case, e.g. "tue". A listed day passes
                // when it starts with it, so "Tue" and "tuesday" both match; an empty list passes
                // every day.
                String today = new SimpleDateFormat("EEE", Locale.US).format(new Date()).toLowerCase(Locale.US);
                boolean go = a.s("days").trim().isEmpty();
                for (String d : a.s("days").toLowerCase(Locale.US).split(",")) go |= d.trim().startsWith(today);
                gate(go, go ? today : "not on " + today);
                return;
            }
            case Action.ONWIFI: {
                String now = WifiPick.current(this);
                // An empty SSID passes on any Wi-Fi; otherwise the current name must match
                // exactly. An empty current name counts as not on Wi-Fi.
                boolean go = a.s("ssid").isEmpty() ? !now.isEmpty() : a.s("ssid").equals(now);
                gate(go, now.isEmpty() ? "not on Wi-Fi" : "on " + now);
                return;
            }
            case Action.WHEN: {
                int from = minutes(a.s("from")), to = minutes(a.s("to"));
                Calendar c = Calendar.getInstance();
                // now is in minutes after midnight. For 22:00 (1320) to 06:00 (360) at 23:30
                // (1410), from > to and now >= from, so it is inside; at 12:00 (720) it is
                // outside. An unreadable time is always outside.
                int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
                // A window that ends before it starts runs across midnight.
                boolean in = from >= 0 && to >= 0
                        && (from <= to ? now >= from && now < to : now >= from || now < to);
                if (in) { after(true, "inside " + a.summary(), next); return; }
                // Outside, the routine goes on at the next guarded half, or ends.
                int half = -1;
                // Finds the next WHEN after this one; with none, half stays -1 and after ends the
                // routine. At pos 1 with the next WHEN at 4, steps 2 and 3 are marked skipped.
                for (int i = next; i < card.actions.size() && half < 0; i++)
                    if (Action.WHEN.equals(card.actions.get(i).kind)) half = i;
                after(false, "outside " + a.summary(), half);
                return;
            }
            // Unknown kinds fail but do not stop the routine.
            default: after(false, "unknown step", next);
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Counts only while running, so a credential result arriving after the routine has ended
        // is ignored.
        if (req == REQ_UNLOCK && running) gate(res == RESULT_OK, res == RESULT_OK ? "unlocked" : "not unlocked");
    }

    /** Starts another app's screen; a phone with nothing to open it fails the step. */
    private void open(Intent i, String detail) {
        // startActivity returns once the other app has been asked to open, so the step reports at
        // once and the next step is posted without waiting for the user.
        boolean ok = true;
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            ok = false;
            detail = "no app on this phone opens it";
        }
        after(ok, detail, pos + 1);
    }

    /** Hooks and toggles call out on their own thread; a 2xx answer is success. */
    private void http(Action a) {
        // Toggle state is kept per action id in its own prefs file. A missing entry reads as off,
        // so the first run sends the "on" URL and body.
        boolean t = Action.TOGGLE.equals(a.kind);
        SharedPreferences last = getSharedPreferences("tapkit_toggle", MODE_PRIVATE);
        String key = String.valueOf(a.id);
        boolean on = !last.getBoolean(key, false);
        String url = t ? a.s(on ? "urlOn" : "urlOff") : a.s("url");
        String body = t ? a.s(on ? "bodyOn" : "bodyOff") : a.s("body");
        // The network call runs off the main thread; its outcome comes back through ui.post.
        new Thread(() -> {
            boolean ok = false;
            String detail;
            try {
                int code = call(url, a.s("method"), body, a.s("headers"));
                // Integer division sorts the code: 204 gives 2 and succeeds, while 302 gives 3 and
                // 404 gives 4, and both fail. A bad URL, bad headers or a timeout throws and fails
                // with its message.
                ok = code / 100 == 2;
                detail = "HTTP " + code;
            } catch (Exception e) {
                detail = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            // Only a call that got through turns the toggle, so a failed one is tried again.
            if (t && ok) last.edit().putBoolean(key, on).apply();
            boolean done = ok;
            String said = (t ? (on ? "on: " : "off: ") : "") + detail;
            // pos still holds this step's index when the posted after runs, because nothing else
            // advances it while the call is out.
            ui.post(() -> after(done, said, pos + 1));
        }).start();
    }

    private static int call(String url, String method, String body, String headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            // An empty method means GET; others are upper-cased, so "post" becomes "POST".
            c.setRequestMethod(method.isEmpty() ? "GET" : method.toUpperCase(Locale.US));
            // Headers are a JSON object of names to values, e.g. {"X-Key":"abc"}; empty text means
            // none.
            JSONObject h = new JSONObject(headers.isEmpty() ? "{}" : headers);
            for (Iterator<String> k = h.keys(); k.hasNext(); ) {
                String n = k.next();
                c.setRequestProperty(n, h.getString(n));
            }
            // HttpURLConnection turns a GET with a body into a POST, so GET sends none.
            if (!body.isEmpty() && !"GET".equals(c.getRequestMethod())) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            // Only the status code is used; the response body is not read.
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /** A gate goes on to the next step or ends the routine. */
    private void gate(boolean go, String detail) {
        // A passing gate moves to pos + 1; a failing one passes -1, which after treats as a stop.
        after(go, detail, go ? pos + 1 : -1);
    }

    /** Shows and logs the current step's outcome, then goes on at step next (none when below 0). */
    private void after(boolean ok, String detail, int next) {
        // Read before pos moves, so logging and the stop message name the step that reported.
        Action a = card.actions.get(pos);
        mark(pos, (ok ? "✓ " : "✗ ") + detail, ok ? R.color.ok : R.color.stop);
        db.log(card.uid, card.label, a.kind, ok, detail);
        // Outcomes are queued for the workspace only while joined; the local log gets them either
        // way.
        if (Cloud.joined(this)) db.queue(card.uid, a.kind, ok, detail);
        // The message counts steps from 1, so a gate at index 2 reports "step 3".
        if (next < 0) { end("Stopped at step " + (pos + 1) + ": " + a.title()); return; }
        // Steps jumped over between the current and the next index are marked skipped; with next =
        // pos + 1 the loop does nothing.
        for (int i = pos + 1; i < next; i++) mark(i, "skipped", R.color.ink2);
        pos = next;
        // Posted rather than called, so a step that reports synchronously returns before the next
        // one starts, and long routines do not nest calls.
        ui.post(this::step);
    }

    private void end(String text) {
        running = false;
        status.setText(text);
        // The results queued above go out now, off the main thread.
        if (Cloud.joined(this)) new Thread(() -> Cloud.push(this, db)).start();
    }

    private void mark(int i, String text, int colour) {
        // Child i of steps is step i because onCreate added the rows in action order.
        TextView t = steps.getChildAt(i).findViewById(R.id.outcome);
        t.setText(text);
        t.setTextColor(ContextCompat.getColor(this, colour));
        t.setVisibility(View.VISIBLE);
    }

    /** "HH:mm" as minutes after midnight, or -1 when it does not read as a time. */
    private static int minutes(String hm) {
        // "9:05" gives 545, while "24:00", "9", "9:5:1" and plain text give -1. p[1] is read
        // before the length check, so a missing part throws and is caught as -1.
        String[] p = hm.trim().split(":");
        try {
            int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
            return p.length == 2 && h >= 0 && h < 24 && m >= 0 && m < 60 ? h * 60 + m : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
