package info.archana.tapkit;

import static info.archana.tapkit.HomeTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reception mode against the stand-in server: board, passes, offline taps, leaving. */
@RunWith(RobolectricTestRunner.class)
public class ReceptionDeskTest extends CloudTestBase {

    private static final String OFFLINE = "Offline \u2013 taps are saved and will be sent";

    private static String stat(ReceptionActivity r, int id) {
        // Each stat tile is a layout with its own statNum child, so the tile is found first and
        // its number read inside it.
        return text(r.findViewById(id), R.id.statNum);
    }

    /** Taps a chip and waits for the server's answer on the pass. */
    private static void tapConfirmed(ReceptionActivity r, String uid, String title) throws Exception {
        // Tags are delivered straight to the NFC callback as the reader would, without a real
        // adapter.
        r.onTagDiscovered(tag(uid));
        // A pass first shows the local read, so the wait holds until the chip, a "Confirmed" time
        // and the expected title all appear together.
        until(() -> text(r, R.id.passChip).equals("Chip " + uid) && text(r, R.id.passTime).startsWith("Confirmed ")
                && text(r, R.id.passTitle).equals(title));
    }

    private static void signOut(ReceptionActivity r, String user, String pass) {
        // A long press on the site box opens the sign-out dialog.
        r.findViewById(R.id.siteBox).performLongClick();
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> e = new ArrayList<>();
        edits(shadowOf(d).getView(), e);
        // The first two EditTexts in the dialog, in layout order, are taken as the user name and
        // password.
        e.get(0).setText(user);
        e.get(1).setText(pass);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test public void deskFromSettings() throws Exception {
        joinNow();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btnDesk).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Flushes the looper so the positive button's work runs before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ReceptionActivity.isOn(app));
        assertEquals(ReceptionActivity.class.getName(), next(s));
        assertTrue(s.isFinishing());

        ReceptionActivity r = Robolectric.buildActivity(ReceptionActivity.class).setup().get();
        // The device name comes from the "Front desk" join and shows in capitals once the board
        // loads.
        until(() -> text(r, R.id.deviceName).equals("FRONT DESK"));
        assertEquals("Northgate Studio", text(r, R.id.siteName));
        // Three expected visitors come from the stub workspace data.
        assertEquals("3", stat(r, R.id.statExpected));
        assertEquals("ON SITE", text(r, R.id.onsiteHead));
        assertNotNull(Cloud.deskCached(app));

        tapConfirmed(r, PRIYA, "Welcome");
        assertEquals("Priya Raman", text(r, R.id.passName));
        assertEquals("VISITOR PASS", text(r, R.id.passKind));
        // An arrival adds one to the on-site count and to today's total.
        until(() -> text(r, R.id.onsiteHead).equals("ON SITE  \u00b7  1") && stat(r, R.id.statToday).equals("1"));

        tapConfirmed(r, STRANGER, "Card not recognised");
        assertEquals("UNKNOWN CARD", text(r, R.id.passKind));

        // skew moves the server's clock five minutes ahead; with it, the same chip's next tap is
        // expected back as "Goodbye".
        server.skew = 5 * 60_000;   // five minutes later
        tapConfirmed(r, PRIYA, "Goodbye");
        assertEquals("You are signed out. Thank you for visiting", text(r, R.id.passSub));
        until(() -> text(r, R.id.onsiteHead).equals("ON SITE"));
        // server.log keeps each tap the server received, in order, so this also shows the unknown
        // card was sent.
        assertEquals(List.of("arrived", "unknown", "left"), outcomes());

        signOut(r, "maya", "wrong");
        // A wrong password only shows a toast; the desk stays on and the activity stays open.
        until(() -> "That did not match.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ReceptionActivity.isOn(app));
        assertFalse(r.isFinishing());

        signOut(r, "maya", "frontdesk-7");
        // A correct sign-out finishes the desk, turns reception mode off and returns to the home
        // list.
        until(r::isFinishing);
        assertFalse(ReceptionActivity.isOn(app));
        assertEquals(MainActivity.class.getName(), next(r));
    }

    /**
     * Collects the outcome field of each tap the server logged, oldest first.
     */
    private List<String> outcomes() throws Exception {
        List<String> out = new ArrayList<>();
        for (org.json.JSONObject t : server.log) out.add(t.getString("outcome"));
        return out;
    }

    @Test public void offlineTapsAreKeptAndSentLater() throws Exception {
        joinNow();
        ReceptionActivity.setOn(app, true);
        // Fetches the desk once while online so a cached copy exists before the server goes away.
        assertNotNull(Cloud.desk(app));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        server.stop();
        // Clearing the active network makes Cloud.online report false, not just the server being
        // unreachable.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Cloud.online(app));

        // The board comes from the cache while the server is away.
        ReceptionActivity r = Robolectric.buildActivity(ReceptionActivity.class).setup().get();
        // Checked without waiting: the cached board is filled in during setup.
        assertEquals("FRONT DESK", text(r, R.id.deviceName));
        assertEquals("3", stat(r, R.id.statExpected));
        until(() -> text(r, R.id.offline).equals(OFFLINE));

        r.onTagDiscovered(tag(PRIYA));
        until(() -> text(r, R.id.passTitle).equals("Welcome"));
        // Offline, the pass shows "Read" rather than "Confirmed" because no server answer came.
        assertTrue(text(r, R.id.passTime).startsWith("Read "));
        Db db = new Db(app);
        // The offline tap is held in the outbox for later.
        assertEquals(1, db.outboxCount());
        assertEquals(OFFLINE, text(r, R.id.offline));

        // Restores the server and network; the next tap should send the queued one too.
        server.start();
        shadowOf(cm).setActiveNetworkInfo(net);
        tapConfirmed(r, STAFF, "Card recognised");
        assertEquals("Recorded for Ravi Menon", text(r, R.id.passSub));
        // The server receives the queued arrival before the new staff tap, and the outbox ends
        // empty.
        assertEquals(List.of("arrived", "card"), outcomes());
        assertEquals(0, db.outboxCount());
        until(() -> text(r, R.id.offline).isEmpty() && text(r, R.id.onsiteHead).equals("ON SITE  \u00b7  1"));
    }
}
