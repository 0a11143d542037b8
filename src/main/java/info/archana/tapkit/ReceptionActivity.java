/*
 * Runs a kiosk screen that shows a live board of on-site and expected visitors and a full-screen
 * pass each time an NFC chip is read. Every tap is queued in Db first. A pass is then painted
 * right away, either from the cached desk payload or as a neutral "checking" card. A background
 * push then replaces it with the server's answer when that answer still concerns the chip on
 * screen. A single-thread pool runs all network work, and the main-thread Handler drives the
 * clock, the board poll, the pass countdown and the return to idle. The fields showingUid,
 * checking, holdMs and shownAt are shared state that ties these asynchronous paths together.
 */
package info.archana.tapkit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reception mode: a front-desk board of who is on site and who is expected, and a
 * pass shown for each chip tapped on the reader.
 *
 * Offline, taps are queued and the pass is guessed from the cached desk data until
 * the next push answers.
 */
public class ReceptionActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback {

    /**
     * Shared-preferences file and key for the reception-mode flag read by isOn and written by
     * setOn.
     */
    private static final String PREFS = "tapkit";
    private static final String KEY_ON = "reception_mode";

    /**
     * Interval between board refreshes while the activity is resumed. The poll Runnable
     * reschedules itself with this delay.
     */
    private static final long POLL_MS   = 30_000;
    private static final long HOLD_MS   = 9_000;   // how long a pass stays on screen
    private static final long HOLD_LONG_MS = 12_000; // problems: give them time to read it
    private static final long SETTLE_MS = 90_000;  // a repeat tap this soon after arriving is not a sign-out
    /**
     * Minimum gap between Cloud.sync calls inside refresh. With a 30 s poll, roughly every tenth
     * refresh attempts a sync.
     */
    private static final long SYNC_MS   = 5 * 60_000;

    /**
     * False until setOn(c, true) has been stored, because the preference defaults to false.
     */
    static boolean isOn(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_ON, false);
    }

    /**
     * Uses apply(), so the write is asynchronous. A read that follows at once through the same
     * preferences object still sees the new value.
     */
    static void setOn(Context c, boolean on) {
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_ON, on).apply();
    }

    /**
     * Starts PinActivity instead of this board when Pin.required is true. NEW_TASK lets a
     * non-activity context start it. CLEAR_TASK drops whatever was in the task so the started
     * screen becomes its only activity.
     */
    static void open(Context c) {
        Intent i = new Intent(c, Pin.required(c) ? PinActivity.class : ReceptionActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        c.startActivity(i);
    }

    /**
     * Every view change is posted here, because tap callbacks and pool work run off the main
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so pushes, syncs and desk reads run strictly in submission order and
     * never overlap.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private Db db;

    private TextView clock, date, siteName, deviceName, offline;
    private TextView onsiteHead, expectedHead;
    private LinearLayout onsiteList, expectedList;
    private TapRingsView rings;
    private View passLayer;
    private ProgressBar passTimer;

    /**
     * Last chip read and when it was read, used to drop repeat reads of a chip still resting on
     * the reader. Both start empty or zero, so the first tap always passes.
     */
    private String lastUid = "";
    private long lastAt = 0;
    /**
     * Uid of the chip whose pass is on screen, or "" when idle. Delayed and async results compare
     * against it so they never overwrite the pass of a different chip tapped since.
     */
    private String showingUid = "";
    /**
     * Hold length of the current pass, set by showPass from Look.longHold. shownAt is set by
     * startCountdown. Together they give the countdown its remaining time.
     */
    private long holdMs = HOLD_MS;
    private long shownAt = 0;
    private int demoStep = 0;

    private final Runnable countdown = new Runnable() {
        @Override public void run() {
            // Progress is kept in thousandths of the hold. For example, with holdMs 9000 and 2250
            // ms elapsed, left is 6750 and progress is 1000 * 6750 / 9000 = 750. It is clamped at
            // 0 once time runs out.
            long left = holdMs - (System.currentTimeMillis() - shownAt);
            passTimer.setProgress((int) Math.max(0, 1000 * left / holdMs));
            // Re-posts every 50 ms only while time remains and the pass layer is visible, so a
            // dismissed pass stops the loop.
            if (left > 0 && passLayer.getVisibility() == View.VISIBLE) ui.postDelayed(this, 50);
        }
    };

    private final Runnable backToIdle = new Runnable() {
        @Override public void run() {
            // Removing itself cancels the scheduled run when a dismiss tap calls this early, so it
            // does not fire a second time later.
            ui.removeCallbacks(this);
            ui.removeCallbacks(countdown);
            // Clearing showingUid here makes pending async results for this chip ignored, because
            // their showingUid checks now fail.
            showingUid = "";
            passLayer.animate().alpha(0f).setDuration(220).withEndAction(() -> {
                passLayer.setVisibility(View.GONE);
                // Alpha is restored after the fade so the layer is not left transparent. showPass
                // sets it to 0 again before its own fade-in.
                passLayer.setAlpha(1f);
            }).start();
            rings.setRunning(true);
        }
    };

    private final Runnable poll = new Runnable() {
        // Refreshes first and then reschedules. onResume starts this chain and onPause removes it.
        @Override public void run() { refresh(); ui.postDelayed(this, POLL_MS); }
    };

    /**
     * Time of the last successful-path sync. It is written on the pool thread and starts at 0, so
     * the first refresh always attempts a sync.
     */
    private long lastSync = 0;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_reception);
        // A reception screen is left alone for long stretches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Db is needed before any tap can arrive, because onTagDiscovered queues into it at once.
        db = new Db(this);

        siteName = findViewById(R.id.siteName);
        deviceName = findViewById(R.id.deviceName);
        clock = findViewById(R.id.clock);
        date = findViewById(R.id.date);
        offline = findViewById(R.id.offline);
        onsiteHead = findViewById(R.id.onsiteHead);
        expectedHead = findViewById(R.id.expectedHead);
        onsiteList = findViewById(R.id.onsiteList);
        expectedList = findViewById(R.id.expectedList);
        rings = findViewById(R.id.rings);
        passLayer = findViewById(R.id.passLayer);
        passTimer = findViewById(R.id.passTimer);

        // Layout and immersive setup are handled by Edge. onWindowFocusChanged calls immersive
        // again whenever focus returns.
        Edge.fit(findViewById(R.id.root));
        Edge.immersive(this);

        String site = Cloud.siteName(this);
        if (!site.isEmpty()) siteName.setText(site);

        // Long-press the site name to leave reception mode: needs a console sign-in.
        findViewById(R.id.siteBox).setOnLongClickListener(v -> { askOut(); return true; });

        // Any tap dismisses the pass early.
        View.OnClickListener dismiss = v -> backToIdle.run();
        // All three layers get the same listener, so a tap anywhere on the backdrop, wrapper or
        // card dismisses the pass. A tap on the card does not fall through to the wrapper, so it
        // needs its own listener.
        passLayer.setOnClickListener(dismiss);
        findViewById(R.id.passWrap).setOnClickListener(dismiss);
        findViewById(R.id.passCard).setOnClickListener(dismiss);

        // On wide screens keep the pass card-sized.
        float sw = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
        // The width in dp is pixels divided by density. For example, 1600 px at density 2.0 is 800
        // dp, which is over 700, so the card is pinned to 620 dp instead of filling the screen.
        if (sw > 700) {
            View card = findViewById(R.id.passCard);
            ViewGroup.LayoutParams lp = card.getLayoutParams();
            lp.width = dp(620);
            card.setLayoutParams(lp);
        }

        // Each stat tile shares a layout with statLabel and statNum children. These calls set the
        // labels once, and number() fills the values on each draw.
        label(R.id.statOnsite, "On site now");
        label(R.id.statExpected, "Expected today");
        label(R.id.statToday, "Visited today");

        // Starts the self-rescheduling clock. Nothing removes it until onDestroy clears every
        // callback.
        tick();

        // Sample the pass outcomes without a chip in hand.
        if (DebugDemo.active(this)) {
            // Each long-press shows the next demo outcome in turn. demoStep wraps through the
            // modulo, so with five outcomes the sixth press shows the first again.
            clock.setOnLongClickListener(v -> {
                JSONObject p = DebugDemo.pass(DebugDemo.OUTCOMES[demoStep++ % DebugDemo.OUTCOMES.length]);
                showPass(p, true);
                return true;
            });
        }

        // Paint from cache instantly so the board is never blank, then reconcile.
        JSONObject cached = Cloud.deskCached(this);
        // The cached draw passes fromCache=true, so any offline notice is kept until a live answer
        // arrives.
        if (cached != null) draw(cached, true);
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the reader callback, so tags arrive at onTagDiscovered only
        // while resumed.
        Nfc.enable(this, this);
        rings.setRunning(true);
        // The first scheduled poll comes one interval after resume. onCreate has already asked for
        // an immediate refresh.
        ui.postDelayed(poll, POLL_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops reading chips and polling while hidden. The clock tick keeps running.
        Nfc.disable(this);
        ui.removeCallbacks(poll);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts any running network task. Clearing every message also stops tick, countdown
        // and any delayed fallback.
        pool.shutdownNow();
        ui.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back only dismisses a visible pass and never closes the board.
        if (passLayer.getVisibility() == View.VISIBLE) { backToIdle.run(); return; }
        // the board itself is the home screen; leaving reception mode is the long-press
        // on the site name
    }

    // -----------------------------------------------------------------
    //  Tap handling
    // -----------------------------------------------------------------

    @Override
    public void onTagDiscovered(Tag tag) {
        // Chips with no readable uid are ignored outright.
        final String uid = Nfc.uid(tag);
        if (uid.isEmpty()) return;
        final long now = System.currentTimeMillis();
        // A second read of the same chip within 3 s is dropped. For example, reads at 0 s and 2.5
        // s become one tap, while a read at 3.1 s counts as new.
        if (uid.equals(lastUid) && now - lastAt < 3_000) return;
        lastUid = uid;
        lastAt = now;
        final String ident = Nfc.describe(tag);

        // Store the tap first so it is sent even if the network is down.
        db.queue(uid, "seen", true, ident);

        // Paint something instantly: the last thing the server told us, or a neutral
        // "checking" card while the push-read returns.
        final JSONObject optimistic = provisional(uid);
        // The local guess is trusted when the cached desk knows this chip as a visitor, or when
        // the device is offline and no server answer can come. Otherwise a "checking" card is
        // shown first.
        final boolean haveLocal = optimistic.has("visitor") || !Cloud.online(this);
        ui.post(() -> {
            buzz();
            rings.pulse();
            if (haveLocal) showPass(optimistic, false);
            else showChecking(uid);
        });
        // Only needed when the checking card is up. After 3.5 s, if the same chip is still shown
        // and still checking, the local guess replaces it.
        if (!haveLocal) {
            // If the server is slow to answer, fall back to the local guess.
            ui.postDelayed(() -> { if (uid.equals(showingUid) && checking) showPass(optimistic, false); }, 3_500);
        }

        // The push waits on the pool behind any refresh already queued, and its result is posted
        // back to the main thread.
        pool.execute(() -> {
            // Flush queued taps and read back the server's view of this chip.
            JSONObject full = Cloud.pushFull(this, db);
            // passFor returns null when the push failed or when the server's answer has no entry
            // for this chip.
            JSONObject pass = passFor(full, uid);
            ui.post(() -> {
                // The server's pass is shown as confirmed only if this chip is still on screen,
                // including after the 3.5 s fallback has shown the guess. With no server pass, the
                // guess replaces a checking card and an existing guess stays.
                if (pass != null && uid.equals(showingUid)) showPass(pass, true);
                else if (pass == null && uid.equals(showingUid) && checking) showPass(optimistic, false);
                // The offline notice is cleared unless the push failed and Cloud.online also
                // reports offline.
                offline.setText(full == null && !Cloud.online(this)
                        ? "Offline \u2013 taps are saved and will be sent" : "");
            });
            // Called on the pool thread, so the board reload is queued after this task finishes.
            refresh();
        });
    }

    /**
     * The uid match ignores case, so a reader uid and a server uid that differ only in hex letter
     * case still pair up. The first matching entry wins.
     */
    private static JSONObject passFor(JSONObject resp, String uid) {
        if (resp == null) return null;
        JSONArray passes = resp.optJSONArray("passes");
        if (passes == null) return null;
        for (int i = 0; i < passes.length(); i++) {
            JSONObject p = passes.optJSONObject(i);
            if (p != null && uid.equalsIgnoreCase(p.optString("uid"))) return p;
        }
        return null;
    }

    /**
     * Build a best-guess pass locally using the last cached desk payload. Not used as
     * truth - the server's answer overrides it - but it lets a pass appear a moment
     * after the chip touches the reader.
     */
    private JSONObject provisional(String uid) {
        JSONObject pass = new JSONObject();
        // Any failure below is swallowed. The pass returned then carries at least the uid and
        // whatever had been set before the failure, and showPass treats a missing outcome as
        // "unknown".
        try {
            pass.put("uid", uid);
            pass.put("at", new SimpleDateFormat("HH:mm", Locale.UK).format(new Date()));
            JSONObject desk = Cloud.deskCached(this);
            JSONArray passes = desk == null ? null : desk.optJSONArray("passes");
            JSONObject local = null;
            if (passes != null) for (int i = 0; i < passes.length(); i++) {
                JSONObject p = passes.optJSONObject(i);
                if (p == null || !uid.equalsIgnoreCase(p.optString("uid"))) continue;
                // Prefer the onsite record when the chip matches more than one pass.
                if (local == null || "onsite".equals(p.optString("status"))) local = p;
            }
            // A card registered in Db marks the pass as a known card even when no visitor is
            // booked on it.
            Card regCard = db.byUid(uid);
            if (regCard != null) {
                JSONObject card = new JSONObject();
                card.put("label", regCard.label == null ? "" : regCard.label);
                // Owner and reference come from the server's answer.
                card.put("owner", "");
                card.put("ref", "");
                card.put("status", "active");
                pass.put("card", card);
            }
            if (local != null) {
                pass.put("visitor", local);
                // Judge the outcome locally so the receptionist is not stuck on
                // "Checking this card" with a slow signal.
                String status = local.optString("status");
                long now = System.currentTimeMillis();
                long until = when(local.optString("validUntil"));
                long since = when(local.optString("validFrom"));
                // The checks run in order, so an expired pass is reported before a not-yet-valid
                // one. An unreadable validUntil yields 0 and skips the expiry test. An unreadable
                // validFrom yields 0, which is never in the future.
                if (until > 0 && until < now) pass.put("outcome", "expired");
                else if (since > now) pass.put("outcome", "early");
                else if ("onsite".equals(status)) {
                    long arrived = when(local.optString("arrivedAt"));
                    // Seen again shortly after arriving: not a sign-out.
                    pass.put("outcome", arrived > 0 && now - arrived < SETTLE_MS ? "again" : "left");
                } else pass.put("outcome", "arrived");
            } else {
                // With no visitor match, a Db-registered chip gives "card" and anything else gives
                // "unknown".
                pass.put("outcome", regCard != null ? "card" : "unknown");
            }
        } catch (Exception ignored) {}
        return pass;
    }

    /** Reads the first 16 characters as "yyyy-MM-dd HH:mm" -> ms since epoch (0 if it will not read). */
    private static long when(String iso) {
        // Text after the minute, such as seconds or a zone suffix, is cut off before parsing. The
        // result is read in the device's default time zone.
        if (iso == null || iso.length() < 16) return 0;
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).parse(iso.substring(0, 16));
            return d == null ? 0 : d.getTime();
        } catch (Exception e) { return 0; }
    }

    // -----------------------------------------------------------------
    //  The pass
    // -----------------------------------------------------------------

    private boolean checking = false;

    /**
     * Render a pass onto the ticket. {@code pass} is the raw desk/push payload shape.
     */
    private void showPass(JSONObject pass, boolean confirmed) {
        // checking is cleared for every real render. showChecking sets it back to true only after
        // its own showPass call returns.
        if (pass == null) return;
        checking = false;
        String uid = pass.optString("uid");
        String outcome = pass.optString("outcome", "unknown");
        JSONObject v = pass.optJSONObject("visitor");
        JSONObject c = pass.optJSONObject("card");

        // Look.of maps the outcome to its banner colour, icon, headline and hold length. Any
        // unlisted outcome falls to the "Card not recognised" style.
        Look look = Look.of(outcome);
        int accent = ContextCompat.getColor(this, look.color);

        // Banner
        GradientDrawable banner = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { accent, shade(accent, 0.78f) });
        float r = dp(24);
        // The first four radii round the top-left and top-right corners. The body below rounds
        // only its bottom corners, so banner and body read as one card.
        banner.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
        findViewById(R.id.passBanner).setBackground(banner);

        // Body
        GradientDrawable body = new GradientDrawable();
        body.setColor(ContextCompat.getColor(this, R.color.rx_ticket));
        body.setCornerRadii(new float[] { 0, 0, 0, 0, r, r, r, r });
        findViewById(R.id.passBody).setBackground(body);

        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(0x33FFFFFF);
        findViewById(R.id.passIconDisc).setBackground(disc);
        ((ImageView) findViewById(R.id.passIcon)).setImageResource(look.icon);

        // People
        String who   = v != null ? v.optString("name") : "";
        String owner = c != null ? c.optString("owner") : "";
        String label = v != null ? v.optString("cardLabel") : "";
        if (TextUtils.isEmpty(label) && c != null) label = c.optString("label");

        text(R.id.passTitle, look.title);
        text(R.id.passSub, subline(outcome, v, owner, label));

        String site = Cloud.siteName(this);
        text(R.id.passSite, site.toUpperCase(Locale.UK));

        // Kind pill
        TextView pill = findViewById(R.id.passKind);
        // Precedence is visitor, then registered card. Only when neither is present does the
        // checking state show READING.
        pill.setText(v != null ? "VISITOR PASS" : c != null ? "REGISTERED CARD"
                : "checking".equals(outcome) ? "READING" : "UNKNOWN CARD");
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setCornerRadius(dp(12));
        pillBg.setColor(accent);
        pill.setBackground(pillBg);

        // The big name falls back from visitor name to card owner to card label. It ends on a
        // reading or unknown message, so it is never blank.
        String display = !TextUtils.isEmpty(who) ? who
                : !TextUtils.isEmpty(owner) ? owner
                : !TextUtils.isEmpty(label) ? label
                : "checking".equals(outcome) ? "Reading your card" : "Unknown card";
        text(R.id.passName, display);

        // The second line is the visitor's company, or the card's reference when no visitor is
        // attached. It hides itself when empty.
        String company = v != null ? v.optString("company")
                : c != null ? c.optString("ref") : "";
        TextView passCompany = findViewById(R.id.passCompany);
        passCompany.setText(company);
        passCompany.setVisibility(TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE);

        TextView av = findViewById(R.id.passAvatar);
        av.setText(initials(display));
        GradientDrawable avB = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { accent, shade(accent, 0.7f) });
        avB.setShape(GradientDrawable.OVAL);
        av.setBackground(avB);

        // The facts, in plain words
        GridLayout grid = findViewById(R.id.passGrid);
        // The grid is rebuilt on each render. field() skips empty values, so only known facts
        // appear.
        grid.removeAllViews();
        if (v != null) {
            field(grid, "Here to see", v.optString("host"));
            field(grid, "Purpose", v.optString("purpose"));
            field(grid, "Arrived", clockOf(v.optString("arrivedAt")));
            field(grid, "Valid until", dayAndTime(v.optString("validUntil")));
            if ("left".equals(outcome) || "done".equals(outcome)) {
                // A fresh sign-out shows the tap time. A visit already done shows the recorded
                // leftAt clock.
                field(grid, "Signed out", "left".equals(outcome)
                        ? pass.optString("at") : clockOf(v.optString("leftAt")));
            }
            field(grid, "Time on site", duration(v));
            field(grid, "Pass", label);
        } else if (c != null) {
            field(grid, "Card", label);
            field(grid, "Holder", owner);
            field(grid, "Reference", c.optString("ref"));
            field(grid, "Recorded at", pass.optString("at"));
        } else if (!"checking".equals(outcome)) {
            field(grid, "What to do", "Please speak to the receptionist");
            field(grid, "Recorded at", pass.optString("at"));
        }

        text(R.id.passChip, "Chip " + uid);
        // The footer word tells a server-confirmed pass from a local read.
        text(R.id.passTime, (confirmed ? "Confirmed " : "Read ") + pass.optString("at"));

        // Reveal: the card drops in and settles with a little overshoot, the avatar
        // follows a beat behind it.
        boolean wasShowing = passLayer.getVisibility() == View.VISIBLE && uid.equals(showingUid);
        showingUid = uid;
        // Set before startCountdown, which reads it for the backToIdle delay.
        holdMs = look.longHold ? HOLD_LONG_MS : HOLD_MS;
        if (!wasShowing) {
            View card = findViewById(R.id.passCard);
            passLayer.setAlpha(0f);
            passLayer.setVisibility(View.VISIBLE);
            passLayer.animate().alpha(1f).setDuration(180).start();
            card.setScaleX(0.92f); card.setScaleY(0.92f); card.setTranslationY(dp(24));
            card.animate().scaleX(1f).scaleY(1f).translationY(0f).setDuration(320)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(1.1f)).start();
            av.setScaleX(0.4f); av.setScaleY(0.4f);
            av.animate().scaleX(1f).scaleY(1f).setStartDelay(140).setDuration(320)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(2f)).start();
        }
        rings.setRunning(false);
        // Every render restarts the countdown, so a confirmed pass gets a full hold from the
        // moment it arrives.
        startCountdown();
    }

    private void showChecking(String uid) {
        // A neutral card while the server is asked about this chip.
        try {
            JSONObject p = new JSONObject();
            p.put("uid", uid);
            p.put("outcome", "checking");
            p.put("at", new SimpleDateFormat("HH:mm", Locale.UK).format(new Date()));
            showPass(p, false);
            // Set after showPass, which had just cleared it. The 3.5 s fallback and the push
            // result rely on it to tell a checking card from a shown pass.
            checking = true;
        } catch (Exception ignored) {}
    }

    private String subline(String outcome, JSONObject v, String owner, String label) {
        String host = v != null ? v.optString("host") : "";
        // "unknown" and any outcome not listed here take the default line.
        switch (outcome) {
            case "arrived": return TextUtils.isEmpty(host) ? "You are signed in" : host + " has been told you are here";
            case "again":   return TextUtils.isEmpty(host) ? "You are already signed in" : "We have told " + host + " again";
            case "left":    return "You are signed out. Thank you for visiting";
            case "done": return "This visit is complete. Please return the card";
            case "expired": return "This pass has run out. Please see the receptionist";
            case "early":   return "This pass is not valid yet";
            case "lost":    return "This card was reported lost. Please see the receptionist";
            case "retired": return "This card is no longer in use";
            case "checking": return "Checking this card";
            case "card":    return TextUtils.isEmpty(owner) ? "Card recorded" : "Recorded for " + owner;
            default:        return "This card is not registered here";
        }
    }

    private void field(GridLayout grid, String label, String value) {
        // Empty or null values add nothing, which keeps blank rows out of the grid.
        if (TextUtils.isEmpty(value)) return;
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, dp(10), dp(12), 0);

        TextView l = new TextView(this);
        l.setText(label.toUpperCase(Locale.UK));
        l.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        l.setLetterSpacing(0.08f);
        l.setTextColor(ContextCompat.getColor(this, R.color.rx_ticket_muted));
        l.setTypeface(l.getTypeface(), android.graphics.Typeface.BOLD);

        TextView val = new TextView(this);
        val.setText(value);
        val.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f);
        val.setTextColor(ContextCompat.getColor(this, R.color.rx_ticket_ink));
        val.setTypeface(val.getTypeface(), android.graphics.Typeface.BOLD);
        val.setPadding(0, dp(2), 0, 0);

        col.addView(l); col.addView(val);
        // Undefined positions let GridLayout place cells in order. A zero width with column weight
        // 1 shares each row's width equally among its columns.
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
        lp.width = 0;
        col.setLayoutParams(lp);
        grid.addView(col);
    }

    private void startCountdown() {
        shownAt = System.currentTimeMillis();
        // Both pending callbacks are cancelled first, so a pass shown mid-hold gets a fresh full
        // hold instead of closing on the earlier schedule.
        ui.removeCallbacks(countdown);
        ui.removeCallbacks(backToIdle);
        ui.post(countdown);
        ui.postDelayed(backToIdle, holdMs);
    }

    // -----------------------------------------------------------------
    //  The board
    // -----------------------------------------------------------------

    private void refresh() {
        // In demo mode no network reload happens, so seeded passes are not replaced.
        if (DebugDemo.active(this)) return; // sampling: leave the seeded board alone
        pool.execute(() -> {
            // Keep the offline store squared with central on a gentle cadence.
            if (System.currentTimeMillis() - lastSync > SYNC_MS) {
                // lastSync advances only when Cloud.sync returns null. Any other return leaves it
                // unchanged, so the next refresh tries again.
                if (Cloud.sync(this, db) == null) lastSync = System.currentTimeMillis();
            }
            JSONObject desk = Cloud.desk(this);
            ui.post(() -> {
                // A failed desk read keeps the current board and only sets the offline notice when
                // Cloud.online reports offline.
                if (desk != null) draw(desk, false);
                else if (!Cloud.online(this)) offline.setText("Offline \u2013 taps are saved and will be sent");
            });
        });
    }

    private void draw(JSONObject d, boolean fromCache) {
        try {
            String site = d.optString("site", "");
            if (!site.isEmpty()) siteName.setText(site);
            String dev = d.optString("device", "");
            deviceName.setText(dev.isEmpty() ? "VISITOR DESK" : dev.toUpperCase(Locale.UK));
            // Only live data clears the offline notice. A cached draw leaves it as it was.
            if (!fromCache) offline.setText("");

            JSONObject today = d.optJSONObject("today");
            JSONArray onsite = d.optJSONArray("onsite");
            JSONArray expected = d.optJSONArray("expected");

            int nOnsite = onsite == null ? 0 : onsite.length();
            int nExpected = expected == null ? 0 : expected.length();
            // Server totals in today take precedence. When a total is absent, the list length is
            // used, so the tiles can differ from the headings, which always use list lengths.
            number(R.id.statOnsite, today != null ? today.optInt("onsite", nOnsite) : nOnsite);
            number(R.id.statExpected, today != null ? today.optInt("expected", nExpected) : nExpected);
            number(R.id.statToday, today != null ? today.optInt("arrived", 0) : 0);

            onsiteHead.setText(nOnsite == 0 ? "ON SITE" : "ON SITE  ·  " + nOnsite);
            expectedHead.setText(nExpected == 0 ? "EXPECTED TODAY" : "EXPECTED TODAY  ·  " + nExpected);

            // The onsite flag picks the avatar colour and whether the since time is shown.
            people(onsiteList, onsite, true, "Nobody is signed in");
            people(expectedList, expected, false, "Nobody else is booked for today");
        } catch (Exception ignored) {}
    }

    private void people(LinearLayout list, JSONArray arr, boolean onsite, String empty) {
        list.removeAllViews();
        // About 12 rows fit on screens wider than 700 dp and 3 on narrower ones.
        int max = getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density > 700 ? 12 : 3;
        if (arr == null || arr.length() == 0) {
            TextView t = new TextView(this);
            t.setText(empty);
            t.setTextColor(ContextCompat.getColor(this, R.color.rx_faint));
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            t.setPadding(0, dp(8), 0, dp(2));
            list.addView(t);
            return;
        }
        // Null entries within the first n are skipped but still use up a slot, so fewer rows may
        // be drawn.
        int n = Math.min(arr.length(), max);
        for (int i = 0; i < n; i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(8), 0, 0);

            TextView av = new TextView(this);
            String nm = o.optString("name", "");
            av.setText(initials(nm));
            av.setGravity(Gravity.CENTER);
            av.setTextColor(0xFFFFFFFF);
            av.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            av.setTypeface(av.getTypeface(), android.graphics.Typeface.BOLD);
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(ContextCompat.getColor(this, onsite ? R.color.rx_ok : R.color.rx_gold));
            av.setBackground(d);
            row.addView(av, new LinearLayout.LayoutParams(dp(32), dp(32)));

            LinearLayout txt = new LinearLayout(this);
            txt.setOrientation(LinearLayout.VERTICAL);
            txt.setPadding(dp(10), 0, 0, 0);
            TextView name = new TextView(this);
            name.setText(nm);
            name.setTextColor(ContextCompat.getColor(this, R.color.rx_text));
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
            name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            txt.addView(name);
            String host = o.optString("host", "");
            String company = o.optString("company", "");
            // The host takes priority over the company. With neither, the second line is left out.
            String line = !host.isEmpty() ? "to see " + host : company;
            if (!line.isEmpty()) {
                TextView t = new TextView(this);
                t.setText(line);
                t.setTextColor(ContextCompat.getColor(this, R.color.rx_muted));
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                t.setMaxLines(1);
                t.setEllipsize(TextUtils.TruncateAt.END);
                txt.addView(t);
            }
            row.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            String since = o.optString("since", "");
            if (onsite && !since.isEmpty()) {
                TextView t = new TextView(this);
                t.setText(since);
                t.setTextColor(ContextCompat.getColor(this, R.color.rx_teal));
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                row.addView(t);
            }
            list.addView(row);
        }
        // For example, 15 entries on a narrow screen draw 3 rows followed by "and 12 more".
        if (arr.length() > n) {
            TextView more = new TextView(this);
            more.setText("and " + (arr.length() - n) + " more");
            more.setTextColor(ContextCompat.getColor(this, R.color.rx_muted));
            more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // The 42 dp indent equals the 32 dp avatar plus the 10 dp text padding, so the note
            // lines up under the names.
            more.setPadding(dp(42), dp(6), 0, 0);
            list.addView(more);
        }
    }

    private void tick() {
        Date now = new Date();
        clock.setText(new SimpleDateFormat("HH:mm", Locale.UK).format(now));
        date.setText(new SimpleDateFormat("EEEE, d MMMM", Locale.UK).format(now));
        // Because of the 15 s period, the displayed minute can lag a real minute change by up to
        // 15 s.
        ui.postDelayed(this::tick, 15_000);
    }

    // -----------------------------------------------------------------
    //  Little helpers
    // -----------------------------------------------------------------

    private void label(int statId, String s) { ((TextView) findViewById(statId).findViewById(R.id.statLabel)).setText(s); }
    private void number(int statId, int n) { ((TextView) findViewById(statId).findViewById(R.id.statNum)).setText(String.valueOf(n)); }
    private void text(int viewId, String s) { ((TextView) findViewById(viewId)).setText(s == null ? "" : s); }

    private static String initials(String name) {
        if (name == null) return "?";
        // Words are runs separated by whitespace. A word counts only if its first character is a
        // letter or digit, and at most two initials are taken.
        String[] parts = name.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!p.isEmpty() && Character.isLetterOrDigit(p.charAt(0))) {
                sb.append(Character.toUpperCase(p.charAt(0)));
                if (sb.length() == 2) break;
            }
        }
        // For example, " ann-marie (guest) o'neil" gives "AO", because "(guest)" starts with
        // punctuation. A blank or null name gives "?".
        return sb.length() == 0 ? "?" : sb.toString();
    }

    private static String clockOf(String iso) {
        // "yyyy-MM-dd HH:mm" -> "HH:mm"
        return iso == null || iso.length() < 16 ? "" : iso.substring(11, 16);
    }

    private static String dayAndTime(String iso) {
        // "'Today' HH:mm" for today, otherwise "d MMM, HH:mm"
        long t = when(iso);
        if (t == 0) return "";
        SimpleDateFormat sameDay = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        String day = sameDay.format(new Date(t));
        // The comparison is by calendar day in the device's time zone, not by a 24-hour window.
        boolean today = day.equals(sameDay.format(new Date()));
        String fmt = today ? "'Today' HH:mm" : "d MMM, HH:mm";
        return new SimpleDateFormat(fmt, Locale.UK).format(new Date(t));
    }

    private static String duration(JSONObject visitor) {
        // A missing or explicit null minutes gives "", and so does a negative value.
        if (visitor == null || visitor.isNull("minutes")) return "";
        int m = visitor.optInt("minutes", -1);
        if (m < 0) return "";
        if (m < 1) return "Just now";
        if (m < 60) return m + " min";
        // For example, 135 gives "2 h 15 min", and 60 gives "1 h 0 min".
        return (m / 60) + " h " + (m % 60) + " min";
    }

    private int dp(int d) {
        // Rounds to the nearest pixel. At density 1.5, dp(24) is 36 and dp(25) is 37.5, which
        // rounds to 38.
        return Math.round(d * getResources().getDisplayMetrics().density);
    }

    private void buzz() {
        try {
            android.os.Vibrator v = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null) return;
            // From API 26 a 40 ms one-shot at amplitude 120 on the 1 to 255 scale is used. Earlier
            // versions take a duration only. Any failure is ignored so a tap is never interrupted.
            if (Build.VERSION.SDK_INT >= 26)
                v.vibrate(android.os.VibrationEffect.createOneShot(40, 120));
            else v.vibrate(40);
        } catch (Exception ignored) {}
    }

    private void askOut() {
        EditText user = new EditText(this); user.setHint("Username"); user.setInputType(InputType.TYPE_CLASS_TEXT);
        EditText pass = new EditText(this); pass.setHint("Password"); pass.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        int pad = dp(20);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad / 2, pad, 0);
        col.addView(user); col.addView(pass);
        new AlertDialog.Builder(this)
                .setTitle("Leave reception mode")
                .setMessage("Sign in with a console account for this workspace.")
                .setView(col)
                .setPositiveButton("Unlock", (d, w) -> {
                    // The username is trimmed but the password is used as typed. An empty field
                    // closes the dialog without a check.
                    String u = user.getText().toString().trim();
                    String p = pass.getText().toString();
                    if (u.isEmpty() || p.isEmpty()) return;
                    pool.execute(() -> {
                        // Verification runs on the pool, behind any queued push or refresh, and
                        // its result is posted back to the main thread.
                        boolean ok = Cloud.verify(this, u, p);
                        ui.post(() -> {
                            if (!ok) { Toast.makeText(this, "That did not match.", Toast.LENGTH_SHORT).show(); return; }
                            // Reception mode is switched off before MainActivity is started, and
                            // this board is then finished.
                            setOn(this, false);
                            startActivity(new Intent(this, MainActivity.class));
                            finish();
                        });
                    });
                })
                .setNegativeButton("Stay", null)
                .show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is restored whenever focus returns, such as after the sign-out dialog
        // closes.
        if (hasFocus) Edge.immersive(this);
    }

    private static int shade(int color, float f) {
        // Alpha is kept and each colour channel is scaled by f. For example, 0xFF204060 with f 0.5
        // gives 0xFF102030.
        int a = (color & 0xFF000000);
        int r = (int) (((color >> 16) & 0xFF) * f);
        int g = (int) (((color >> 8) & 0xFF) * f);
        int b = (int) ((color & 0xFF) * f);
        return a | (r << 16) | (g << 8) | b;
    }

    /** Maps an outcome to its banner colour, icon and headline. */
    private static final class Look {
        /**
         * longHold picks HOLD_LONG_MS over HOLD_MS, giving 12 s instead of 9 s on screen.
         */
        final int color, icon; final String title; final boolean longHold;
        Look(int color, int icon, String title, boolean longHold) {
            this.color = color; this.icon = icon; this.title = title; this.longHold = longHold;
        }
        static Look of(String outcome) {
            switch (outcome) {
                case "arrived": return new Look(R.color.rx_ok, R.drawable.ic_check, "Welcome", false);
                case "again":   return new Look(R.color.rx_info, R.drawable.ic_speak, "Welcome", false);
                case "left":    return new Look(R.color.rx_teal, R.drawable.ic_check, "Goodbye", false);
                case "done": return new Look(R.color.rx_slate, R.drawable.ic_check, "Visit complete", true);
                case "expired": return new Look(R.color.rx_warn, R.drawable.ic_timer, "Pass expired", true);
                case "early":   return new Look(R.color.rx_warn, R.drawable.ic_wait, "Not yet valid", true);
                case "lost":    return new Look(R.color.rx_stop, R.drawable.ic_lock, "Card blocked", true);
                case "retired": return new Look(R.color.rx_stop, R.drawable.ic_lock, "Card withdrawn", true);
                case "card":    return new Look(R.color.rx_info, R.drawable.ic_card, "Card recognised", false);
                case "checking":return new Look(R.color.rx_slate, R.drawable.ic_wait, "One moment", false);
                default:        return new Look(R.color.rx_stop, R.drawable.ic_close, "Card not recognised", true);
            }
        }
    }
}
