/*
 * Robolectric tests of workspace jobs that run against the server object from CloudTestBase:
 * joining, syncing and leaving through SettingsActivity, a tap on the home screen while joined,
 * and the splash screen refreshing the site name. Results that arrive later are awaited by polling
 * a condition with until(...), usually the latest toast or a Db count. Leaving is settled by
 * idling the main looper instead. Toasts are reset before each job, so a wait ends on that job's
 * own message.
 */
package info.archana.tapkit;

import static info.archana.tapkit.HomeTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings' workspace jobs, the home-screen tap and the splash's ping, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest extends CloudTestBase {

    /**
     * The most recently shown dialog, which is the one the preceding click opened.
     */
    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static void press(AlertDialog d) { d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); }

    /**
     * The first box takes the join code and the second takes a name. Toasts are cleared just
     * before confirming, so the wait stops only at this join's result.
     */
    private void joinThroughSettings(SettingsActivity s, String code) throws Exception {
        s.findViewById(R.id.btnWs).performClick();
        List<EditText> e = new ArrayList<>();
        edits(dialog().getWindow().getDecorView(), e);
        e.get(0).setText(code);
        e.get(1).setText("Front desk");
        ShadowToast.reset();
        press(dialog());
        until(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test public void joinFromSettings() throws Exception {
        Db db = new Db(app);
        Card mine = new Card();
        mine.uid = STAFF;
        mine.label = "My door card";
        db.saveCard(mine);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Before any join, the reception button only asks the user to join first.
        assertEquals("Join a workspace first", text(s, R.id.btnDesk));

        // An unknown code gives an error toast, leaves Cloud.joined false and keeps the solo state
        // text.
        joinThroughSettings(s, "NGT-0000");
        assertEquals("No workspace has the code NGT-0000. Check it with whoever runs the workspace.", ShadowToast.getTextOfLatestToast());
        assertFalse(Cloud.joined(app));
        assertEquals("Not in a workspace. TapKit is working on its own.", text(s, R.id.wsState));

        joinThroughSettings(s, CODE);
        assertEquals("Joined", ShadowToast.getTextOfLatestToast());
        // After joining, the state text reads site, role, count of workspace cards, then the last
        // sync line.
        assertTrue(text(s, R.id.wsState).startsWith("Northgate Studio\nRole: Reception\n2 cards from the workspace\nLast synced"));
        assertEquals("Leave", text(s, R.id.btnWs));
        assertEquals("Start reception mode", text(s, R.id.btnDesk));
        assertTrue(s.findViewById(R.id.btnDesk).isEnabled());
        // The phone's own card with a workspace uid stays its own; the others come with their routines.
        assertEquals("My door card", db.byUid(STAFF).label);
        // A workspace card the phone lacked arrives disabled, carrying its two actions, the second
        // of kind "speak".
        Card lost = db.byUid("04C71A2B3C4D81");
        assertEquals("Staff card 15", lost.label);
        assertFalse(lost.enabled);
        assertEquals(2, lost.actions.size());
        assertEquals("speak", lost.actions.get(1).kind);
    }

    @Test public void syncNow() throws Exception {
        joinNow();
        // The third card is dropped on the server before the screen opens, so the screen still
        // shows three until Sync runs. Afterwards it shows two, and uid 04C71A2B3C4D82 is gone
        // locally.
        server.data.getJSONArray("cards").remove(2);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(text(s, R.id.wsState).contains("\n3 cards from the workspace"));
        ShadowToast.reset();
        s.findViewById(R.id.btnWsSync).performClick();
        until(() -> "Up to date".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(text(s, R.id.wsState).contains("\n2 cards from the workspace"));
        assertNull(new Db(app).byUid("04C71A2B3C4D82"));

        // With the server down, the wait runs until a second toast appears; the latest must be the
        // no-answer message, and the two workspace cards stay in the Db.
        server.stop();
        ShadowToast.reset();
        s.findViewById(R.id.btnWsSync).performClick();
        until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("The workspace did not answer. Check the connection and try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, new Db(app).cloudCardCount());
        server.start();
    }

    @Test public void leave() throws Exception {
        Db db = new Db(app);
        Card mine = new Card();
        mine.uid = "04AA";
        db.saveCard(mine);
        joinNow();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btnWs).performClick();
        // Confirms the leave dialog, and a single looper idle is enough for its toast.
        press(dialog());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Left the workspace", ShadowToast.getTextOfLatestToast());
        assertFalse(Cloud.joined(app));
        assertEquals("", Cloud.siteName(app));
        // Workspace cards are cleared, while the phone's own card 04AA is kept, which leaves one
        // card in total.
        assertEquals(0, db.cloudCardCount());
        assertEquals(1, db.cards().size());
        assertEquals("Join", text(s, R.id.btnWs));
        assertFalse(s.findViewById(R.id.btnWsSync).isEnabled());
        assertFalse(s.findViewById(R.id.btnDesk).isEnabled());
    }

    @Test public void tapOnHomeScreenInWorkspace() throws Exception {
        joinNow();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Db db = new Db(app);
        m.onTagDiscovered(tag(STAFF));
        m.onTagDiscovered(tag(STAFF));   // the same card again at once: ignored
        // The wait needs both the label toast and an empty outbox, so the tap's report has gone to
        // the server before the next tap.
        until(() -> "Staff card 14".equals(ShadowToast.getTextOfLatestToast()) && db.outboxCount() == 0);
        m.onTagDiscovered(tag(STRANGER));
        until(() -> "Card not registered yet".equals(ShadowToast.getTextOfLatestToast()) && db.outboxCount() == 0);
        // Two log entries for three taps confirm the repeated tap sent nothing; the outcomes are
        // "card" for the staff uid and "unknown" for the stranger's.
        assertEquals(2, server.log.size());
        assertEquals("card", server.log.get(0).getString("outcome"));
        assertEquals("unknown", server.log.get(1).getString("outcome"));
        assertEquals(2, ShadowToast.shownToastCount());
        // No activity was started by any of these taps.
        assertEquals("", next(m));
    }

    @Test public void splashPingsTheWorkspace() throws Exception {
        joinNow();
        // The site is renamed on the server after the join. The splash first shows the stored
        // name, then the name Cloud holds changes once the ping is answered.
        server.data.put("site", "Northgate Studio East");
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Northgate Studio", text(s, R.id.splashSite));
        until(() -> Cloud.siteName(app).equals("Northgate Studio East"));
        // After 1500 ms more, the splash has moved on to MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(MainActivity.class.getName(), next(s));
    }
}
