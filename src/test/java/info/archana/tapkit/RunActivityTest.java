/*
 * Builds cards and their steps in the Db, runs them through RunActivity and checks three things.
 * These are the status and step views, the run log rows, and side effects seen through Robolectric
 * shadows such as toasts, clipboard, started intents, camera and ringer. card() saves a card with
 * its steps in order, run() launches the screen and flushes the looper once, and ran() then waits
 * until the status leaves "Running…". logged() returns the rows written since its last call and
 * then empties the log, so each assertion sees only the runs just made. This until advances the
 * looper clock, so timed steps such as wait can finish.
 */
package info.archana.tapkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiNetworkSuggestion;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RunActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Db db = new Db(ctx);
    /**
     * Counter that gives every card in a test its own uid: 04AA01, 04AA02, and so on.
     */
    private int cards;

    @Test public void runsARoutineFromTheCardListInOrder() {
        // A cloud token is stored for this test only; the outbox count below is checked with it in
        // place.
        ctx.getSharedPreferences("tapkit_cloud", 0).edit().putString("token", "t").apply();
        long id = card(true, step("note", "text", "Hello"), step("wait", "ms", "300"),
                step("text", "text", "copied words"), step("speak", "text", "Hi"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.btnRun).performClick();
        RunActivity r = Robolectric.buildActivity(RunActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The 300 ms wait step elapses because until advances the looper clock by 50 ms per round.
        until(() -> done(r));
        assertEquals("Done", status(r));
        // The text step logs "copied" as its detail, while the clipboard receives the full text.
        assertEquals("note+Hello|wait+300 ms|text+copied|speak+Hi", logged());
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals("copied words", ctx.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // Row 1 is the second step, the wait, whose outcome shows the time it waited.
        assertEquals("✓ 300 ms", outcome(r, 1));
        assertEquals(1, db.byId(id).useCount);
        // Each of the four steps is expected to leave one row in the outbox.
        assertEquals(4, db.outboxCount());
        r.findViewById(R.id.btnClose).performClick();
        assertTrue(r.isFinishing());
    }

    @Test public void eachGateStopsOrGoesOn() {
        long ask = card(true, step("confirm"), step("note", "text", "in"));
        // The same card runs twice: Yes lets the note run, No stops before it.
        for (int b : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            RunActivity r = run(ask);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Are you sure?", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
            d.getButton(b).performClick();
            until(() -> done(r));
        }
        // After No, the note step does not appear, so a refused confirm ends the run.
        assertEquals("confirm+yes|note+in|confirm-no", logged());

        long lock = card(true, step("unlock"), step("note", "text", "in"));
        // Before any screen lock exists, the unlock step passes on its own and logs that.
        ran(lock);
        shadowOf(ctx.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        for (int res : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            RunActivity r = run(lock);
            Intent i = shadowOf(r).getNextStartedActivityForResult().intent;
            assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, i.getAction());
            shadowOf(r).receiveResult(i, res, null);
            until(() -> done(r));
            // Steps are numbered from 1 in the status, so a cancelled unlock on the first step
            // stops "at step 1".
            if (res != Activity.RESULT_OK) assertEquals("Stopped at step 1: Require unlock", status(r));
        }
        assertEquals("unlock+no screen lock|note+in|unlock+unlocked|note+in|unlock-not unlocked", logged());

        // Today's three-letter name in lower case, such as "mon", matches how the days parameter
        // is written.
        String today = new SimpleDateFormat("EEE", Locale.US).format(new Date()).toLowerCase(Locale.US);
        List<String> week = new ArrayList<>(Arrays.asList("mon", "tue", "wed", "thu", "fri", "sat", "sun"));
        week.remove(today);
        // Three cards: an empty list allows any day, a list with junk plus today passes, and a
        // list of all other days fails.
        for (String days : new String[]{"", "xx, " + today, String.join(",", week)}) {
            ran(card(true, step("days", "days", days), step("note", "text", "in")));
        }
        assertEquals("days+" + today + "|note+in|days+" + today + "|note+in|days-not on " + today, logged());

        // onwifi with no ssid needs any Wi-Fi, and with an ssid it needs that network. The first
        // run has no connection and stops at step one.
        long anyThenOffice = card(true, step("onwifi"), step("onwifi", "ssid", "Office"), step("note", "text", "in"));
        ran(anyThenOffice);
        WifiInfo w = ShadowWifiInfo.newInstance();
        shadowOf(w).setSSID("Office");
        shadowOf(ctx.getSystemService(WifiManager.class)).setConnectionInfo(w);
        ran(anyThenOffice);
        // Connected to Office, a card that needs Home fails and reports the network it found.
        ran(card(true, step("onwifi", "ssid", "Home"), step("note", "text", "in")));
        assertEquals("onwifi-not on Wi-Fi|onwifi+on Office|onwifi+on Office|note+in|onwifi-on Office", logged());
    }

    @Test public void whenWindowsCrossMidnightAndSkipToTheOtherHalf() {
        Calendar c = Calendar.getInstance();
        // Minutes since midnight, 0 to 1439.
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // Both windows run across midnight: "in" holds now, "out" holds every minute but the ten around it.
        String[] in = now >= 720 ? new String[]{hm(now - 5), "06:00"} : new String[]{"18:00", hm(now + 5)};
        // The out window runs from now+5 to now−5, so it wraps midnight and excludes only the
        // minutes around now. For example, at 600 it runs from 10:05 to 09:55.
        String[] out = {hm(now + 5), hm(now - 5)};
        String yes = "when+inside " + in[0] + " and " + in[1], no = "when-outside " + out[0] + " and " + out[1];

        RunActivity r = run(card(true, step("when", "from", out[0], "to", out[1]), step("note", "text", "morning"),
                step("when", "from", in[0], "to", in[1]), step("note", "text", "evening")));
        until(() -> done(r));
        // The failing first window skips "morning" and jumps to the next when step, which passes
        // and runs "evening".
        assertEquals(no + "|" + yes + "|note+evening", logged());
        assertEquals("skipped", outcome(r, 1));

        RunActivity last = run(card(true, step("when", "from", in[0], "to", in[1]), step("note", "text", "morning"),
                step("when", "from", out[0], "to", out[1]), step("note", "text", "evening")));
        until(() -> done(last));
        assertEquals(yes + "|note+morning|" + no, logged());
        // When the later window fails with no when step after it, the run stops there instead of
        // skipping.
        assertEquals("Stopped at step 3: Only between", status(last));
    }

    @Test public void togglesAlternateAndFailedHooksAreLogged() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        // A local server on a free port records method, path, body and the X-Key header of each
        // request. /bad answers 500, and -1 sends no response body.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            got.add(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " "
                    + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " " + x.getRequestHeaders().getFirst("X-Key"));
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/bad") ? 500 : 200, -1);
            x.close();
        });
        s.start();
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        try {
            long t = card(true, step("toggle", "urlOn", base + "/on", "urlOff", base + "/off", "method", "post",
                    "bodyOn", "1", "bodyOff", "0"));
            // The toggle keeps its state between runs of the same card, so three runs go on, off,
            // on.
            for (int i = 0; i < 3; i++) ran(t);
            assertEquals("toggle+on: HTTP 200|toggle+off: HTTP 200|toggle+on: HTTP 200", logged());

            ran(card(true, step("hook", "url", base + "/ok", "method", "PUT", "body", "{}",
                    "headers", "{\"X-Key\":\"k\"}"), step("hook", "url", base + "/bad", "body", "x"),
                    step("hook", "url", "nowhere")));
            // A hook with no method is sent as GET, and its body is not sent. A URL with no scheme
            // fails before any request.
            assertEquals("hook+HTTP 200|hook-HTTP 500|hook-no protocol: nowhere", logged());
            assertEquals(Arrays.asList("POST /on 1 null", "POST /off 0 null", "POST /on 1 null",
                    "PUT /ok {} k", "GET /bad  null"), got);
        } finally {
            // Stopped in finally so a failed assertion does not leave the port open.
            s.stop(0);
        }
    }

    @Test public void stepsStartTheirApps() {
        RunActivity r = run(card(true, step("url", "url", "example.com/a"), step("dial", "number", "+91 98450 12345"),
                step("msg", "number", "+91 98450", "text", "On my way"),
                step("msg", "number", "+91 98450", "via", "WhatsApp", "text", "On my way"),
                step("email", "to", "a@b.in", "subject", "Hi", "body", "See you"), step("nav", "dest", "MG Road"),
                step("timer", "mins", "15", "label", "Tea"), step("alarm", "at", "07:30", "label", "Up"),
                step("alarm", "at", "7h")));
        // The 7h alarm cannot be parsed, so it is logged as failed and starts nothing.
        until(() -> done(r));
        assertEquals("url+example.com/a|dial++91 98450 12345|msg+SMS +91 98450 — On my way|msg+WhatsApp +91 98450 — On my way"
                + "|email+a@b.in|nav+MG Road|timer+15 min · Tea|alarm+07:30|alarm-time not readable: 7h", logged());
        // The newest start comes first.
        Intent i = shadowOf(r).getNextStartedActivity();
        // The newest start is the 07:30 alarm, since the unreadable one started nothing.
        assertEquals(AlarmClock.ACTION_SET_ALARM + " 7:30 Up", i.getAction() + " " + i.getIntExtra(AlarmClock.EXTRA_HOUR, 0)
                + ":" + i.getIntExtra(AlarmClock.EXTRA_MINUTES, 0) + " " + i.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        i = shadowOf(r).getNextStartedActivity();
        // The timer length is in seconds: 15 minutes gives 900.
        assertEquals(AlarmClock.ACTION_SET_TIMER + " 900 Tea", i.getAction() + " "
                + i.getIntExtra(AlarmClock.EXTRA_LENGTH, 0) + " " + i.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertEquals(Intent.ACTION_VIEW + " google.navigation:q=MG%20Road", next(r));
        i = shadowOf(r).getNextStartedActivity();
        // next(i) gives the action and data URI, and the address is also passed as an extra with
        // the subject and body.
        assertEquals(Intent.ACTION_SENDTO + " mailto:a@b.in a@b.in Hi See you", next(i) + " " + i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]
                + " " + i.getStringExtra(Intent.EXTRA_SUBJECT) + " " + i.getStringExtra(Intent.EXTRA_TEXT));
        // The messaging-app variant builds a wa.me link from the digits alone, dropping the plus
        // and spaces.
        assertEquals(Intent.ACTION_VIEW + " https://wa.me/9198450?text=On%20my%20way", next(r));
        i = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:+9198450 On my way", next(i) + " " + i.getStringExtra("sms_body"));
        // Spaces are removed from the dialled number.
        assertEquals(Intent.ACTION_DIAL + " tel:+919845012345", next(r));
        assertEquals(Intent.ACTION_VIEW + " https://example.com/a", next(r));
        // Nine steps ran but only eight intents were started, and all have now been read.
        assertNull(shadowOf(r).getNextStartedActivity());
    }

    @Test public void torchRingerWifiAndApps() {
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cams = ctx.getSystemService(CameraManager.class);
        // A camera with a flash unit must exist for the torch steps to find one.
        shadowOf(cams).addCamera("0", flash);
        RunActivity r = ran(card(true, step("torch", "mode", "off"), step("torch"), step("sound", "mode", "vibrate"),
                step("sound", "mode", "silent"), step("wifi", "ssid", "Office", "pass", "secret123"), step("app", "pkg", "com.none")));
        // mode "off" turns the torch off and a bare torch step turns it on, so it ends lit.
        assertTrue(shadowOf(cams).getTorchMode("0"));
        // Silent mode failed for lack of Do Not Disturb access, so the ringer stays on vibrate.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ctx.getSystemService(AudioManager.class).getRingerMode());
        assertEquals("torch+off|torch+on|sound+vibrate|sound-needs Do Not Disturb access|wifi+Office"
                + "|app-com.none is not installed", logged());
        // The newest start is the Wi-Fi suggestion. Behind it is the Do Not Disturb settings
        // screen opened by the failed silent step, and the missing app starts nothing.
        Intent i = shadowOf(r).getNextStartedActivity();
        List<WifiNetworkSuggestion> nets = i.getParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST);
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS + " Office", i.getAction() + " " + nets.get(0).getSsid());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(r).getNextStartedActivity().getAction());
    }

    @Test public void aSwitchedOffCardRunsNothing() {
        long id = card(false, step("note", "text", "x"));
        RunActivity r = run(id);
        // A switched-off card logs nothing and does not count as a use.
        assertEquals("This card is switched off, so nothing ran.", status(r));
        assertEquals("", logged());
        assertEquals(0, db.byId(id).useCount);
    }

    private long card(boolean on, Action... steps) {
        Card k = new Card();
        // The uid is unique per card within a test instance because cards only grows.
        k.uid = "04AA0" + (++cards);
        k.label = "Desk";
        k.enabled = on;
        long id = db.saveCard(k);
        for (int i = 0; i < steps.length; i++) {
            steps[i].cardId = id;
            // position follows argument order, which is the order the steps run.
            steps[i].position = i;
            db.saveAction(steps[i]);
        }
        return id;
    }

    private static Action step(String kind, String... kv) {
        Action a = new Action(kind);
        // Arguments are read as key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < kv.length; i += 2) a.put(kv[i], kv[i + 1]);
        return a;
    }

    private RunActivity run(long id) {
        RunActivity r = Robolectric.buildActivity(RunActivity.class,
                new Intent(ctx, RunActivity.class).putExtra("cardId", id)).setup().get();
        // One flush lets the run start without advancing the looper clock, so gates such as
        // dialogs can be answered first.
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    private RunActivity ran(long id) {
        RunActivity r = run(id);
        until(() -> done(r));
        return r;
    }

    /** The run log since the last call, oldest first, each row as kind, + or -, detail. */
    private String logged() {
        List<String> rows = new ArrayList<>();
        // recentLog is added at index 0 each time, so the newest-first rows come out oldest first.
        // Columns 3, 4 and 5 are kind, the "1" success flag and the detail.
        for (String[] l : db.recentLog(100)) rows.add(0, l[3] + ("1".equals(l[4]) ? "+" : "-") + l[5]);
        // Emptying the table makes the next call return only new rows.
        db.getWritableDatabase().delete("runlog", null, null);
        return String.join("|", rows);
    }

    private static String next(Activity a) {
        return next(shadowOf(a).getNextStartedActivity());
    }

    private static String next(Intent i) {
        // Action and data URI, the pair most intent checks here compare.
        return i.getAction() + " " + i.getDataString();
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.status)).getText().toString();
    }

    private static String outcome(Activity a, int row) {
        return ((TextView) ((ViewGroup) a.findViewById(R.id.steps)).getChildAt(row).findViewById(R.id.outcome)).getText().toString();
    }

    private static boolean done(Activity a) {
        // Any status other than "Running…", success or stop, counts as done.
        return !status(a).equals("Running…");
    }

    private static String hm(int m) {
        // Wraps into one day, so −3 becomes 1437, "23:57", and 1445 becomes 5, "00:05".
        m = (m % 1440 + 1440) % 1440;
        return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
    }

    private static void until(BooleanSupplier ok) {
        // Up to 300 rounds, each moving the looper clock 50 ms (15 s in all) with a 20 ms real
        // sleep for background work.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (ok.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }
}
