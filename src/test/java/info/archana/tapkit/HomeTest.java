/*
 * Covers the splash and the card list under Robolectric. splashOpens times the splash against the
 * looper clock and returns the class of the screen it hands over to. The list tests fill a Db,
 * build MainActivity, then check row text, visibility, toasts and which activity each button
 * starts. text() reads a TextView from either an activity or a view and is reused by other test
 * classes.
 */
package info.archana.tapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start (the splash) and the card list. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private String splashOpens() {
        // The start time is taken before the splash is built, so the wait below is measured from
        // creation.
        long t0 = android.os.SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash's own animations move the looper's clock, so time is counted from its start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t0 + 1400 - android.os.SystemClock.uptimeMillis()));
        // At 1400 ms from t0 nothing may have started yet.
        assertNull("the splash stays at least 1.5 s", shadowOf(splash).peekNextStartedActivity());
        // 200 ms later, at 1600 ms, the splash must have finished and started its next screen, so
        // the handover falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashLeadsHomeOrToTheDesk() {
        assertEquals(MainActivity.class.getName(), splashOpens());
        // With reception mode on, the same splash goes to the desk instead of the home list.
        ReceptionActivity.setOn(ctx, true);
        assertEquals(ReceptionActivity.class.getName(), splashOpens());
    }

    @Test
    public void listShowsEachCardWithItsRoutineAndUse() {
        // The card gets one action and two uses, which give the "1 action" footer and "used 2
        // times" text. The spare card has no label and no actions and is switched off.
        Db db = new Db(ctx);
        Card desk = new Card();
        desk.uid = "04A1B2"; desk.label = "Desk";
        desk.id = db.saveCard(desk);
        Action link = new Action(Action.URL);
        link.cardId = desk.id; link.put("url", "example.com");
        db.saveAction(link);
        db.touch(desk.id);
        db.touch(desk.id);
        Card spare = new Card();
        spare.uid = "04FFEE"; spare.enabled = false;
        spare.id = db.saveCard(spare);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.empty).getVisibility());
        // The footer counts cards and actions across the whole list: two cards, one action.
        assertEquals("2 cards  ·  1 action", text(home, R.id.footText));
        LinearLayout list = home.findViewById(R.id.list);
        View first = list.getChildAt(0), second = list.getChildAt(1);
        // Sorted by label: the unlabelled spare card comes first.
        assertEquals("Card 04FFEE", text(first, R.id.name));
        assertEquals("No actions yet — tap to set one up", text(first, R.id.routine));
        // A switched-off card shows that in place of its use count.
        assertEquals("04FFEE  ·  switched off", text(first, R.id.meta));
        assertEquals("Desk", text(second, R.id.name));
        assertEquals("Open a link · example.com", text(second, R.id.routine));
        // Only the start is checked; the text after the use count is not fixed by this test.
        assertTrue(text(second, R.id.meta).startsWith("04A1B2  ·  used 2 times  ·  "));

        // Run refuses an empty routine and opens the run screen for the other.
        first.findViewById(R.id.btnRun).performClick();
        // An empty routine is refused with a toast and starts nothing, as the next line confirms.
        assertEquals("Nothing set up on this card yet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        second.findViewById(R.id.btnRun).performClick();
        Intent run = shadowOf(home).getNextStartedActivity();
        assertEquals(RunActivity.class.getName(), run.getComponent().getClassName());
        // The run screen receives the card's database id in the cardId extra.
        assertEquals(desk.id, run.getLongExtra("cardId", 0));
        // Clicking the row itself, rather than its Run button, opens the card's editor screen.
        second.performClick();
        assertEquals(CardActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyListSaysSoAndTheButtonsOpenTheirScreens() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no cards, the empty message shows, the list's scroll view is hidden and the footer
        // is blank.
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.scroll).getVisibility());
        assertEquals("", text(home, R.id.footText));
        // The two arrays are parallel: button i must open screens[i].
        int[] buttons = {R.id.btnWrite, R.id.btnTools, R.id.btnSettings};
        Class<?>[] screens = {WriteActivity.class, ToolsActivity.class, SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each round sees only its
            // own button's start.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    static String text(Object from, int id) {
        // Any argument that is not a View is cast to Activity, so other types throw
        // ClassCastException.
        View v = from instanceof View ? ((View) from).findViewById(id) : ((android.app.Activity) from).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
