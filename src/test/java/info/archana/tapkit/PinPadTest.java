package info.archana.tapkit;

import static info.archana.tapkit.HomeTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The PIN pad before the desk, with the PIN the stand-in workspace sets (2468). */
@RunWith(RobolectricTestRunner.class)
public class PinPadTest extends CloudTestBase {

    /**
     * Joining makes the workspace PIN known, and reception is switched on so the splash heads for
     * the pad.
     */
    @Before public void deskWithPin() {
        joinNow();
        ReceptionActivity.setOn(app, true);
    }

    /** Where the splash leads once its timers have run. */
    private String splash() {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 3000 ms is well past the splash's minimum of 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        return next(s);
    }

    /** Presses keys on the pad: digits, 'x' for delete, 'v' for the check key. */
    private static void keys(PinActivity p, String ks) {
        // Pad children 0–8 are keys 1–9, 9 is delete, 10 is zero and 11 is the check key.
        ViewGroup pad = p.findViewById(R.id.pinPad);
        for (char k : ks.toCharArray())
            pad.getChildAt(k == 'x' ? 9 : k == 'v' ? 11 : k == '0' ? 10 : k - '1').performClick();
    }

    private static String msg(PinActivity p) { return text(p, R.id.pinMsg); }

    @Test public void rightPinOpensTheDesk() {
        assertEquals(PinActivity.class.getName(), splash());
        PinActivity p = Robolectric.buildActivity(PinActivity.class).setup().get();
        assertEquals("Northgate Studio", text(p, R.id.pinSite));
        keys(p, "246");
        assertEquals("", next(p));
        keys(p, "8");   // matches as soon as typed
        assertEquals(ReceptionActivity.class.getName(), next(p));
        assertTrue(p.isFinishing());
    }

    @Test public void checkKeyOpensWithAShortPin() throws Exception {
        // The workspace changes its PIN to 135 (salt|pin hashed); the next sync brings it.
        server.data.put("pin", new JSONObject().put("salt", "q7Lm2x")
                .put("hash", "0a2179a0e1a4672e58fa51c33889c5857d886efb70be3f9e2ac6e36cfb2ba286"));
        // The new PIN only reaches the device through this sync.
        assertNull(Cloud.sync(app, new Db(app)));
        PinActivity p = Robolectric.buildActivity(PinActivity.class).setup().get();
        keys(p, "135");
        assertEquals("", next(p));
        keys(p, "v");
        assertEquals(ReceptionActivity.class.getName(), next(p));
    }

    @Test public void wrongPinsCountDownAndLock() {
        PinActivity p = Robolectric.buildActivity(PinActivity.class).setup().get();
        keys(p, "1357x");   // four checked digits taken back: a wrong try
        // The pad starts with 5 tries (see the end of wrongPinsCountDownAndLock). One wrong try
        // leaves 4.
        assertEquals(4, Pin.triesLeft(app));
        keys(p, "x");       // fewer than four: just a delete
        assertEquals(4, Pin.triesLeft(app));
        keys(p, "v");       // "13"
        // With three tries left the message gives no count. Counts appear from two down.
        assertEquals("That PIN is not right.", msg(p));
        keys(p, "1111v");
        assertEquals("That PIN is not right. 2 tries before the pad locks.", msg(p));
        keys(p, "1111v");
        assertEquals("That PIN is not right. 1 before the pad locks.", msg(p));
        keys(p, "1111v");
        // The lock lasts 30 s. The margin allows for the time that has passed since the lock
        // began.
        assertTrue(Pin.lockedForMs(app) > 29_000);
        // Either 30 or 29, depending on how much time passed before the message was drawn.
        assertTrue(msg(p), msg(p).matches("Too many tries. Try again in (30|29)"));

        keys(p, "2468v");   // locked: even the right PIN is refused
        assertEquals("", next(p));
        assertTrue(msg(p).startsWith("Too many tries."));

        // Thirty seconds on, the pad wakes up.
        app.getSharedPreferences("tapkit_pin", 0).edit().putLong("until", System.currentTimeMillis() - 1).commit();
        // The right four digits open the desk without the check key and reset the tries to 5.
        keys(p, "2468");
        assertEquals(ReceptionActivity.class.getName(), next(p));
        assertEquals(5, Pin.triesLeft(app));
    }

    @Test public void noPinNoPad() throws Exception {
        // A JSON null PIN means no pad at all.
        server.data.put("pin", JSONObject.NULL);
        assertNull(Cloud.sync(app, new Db(app)));
        assertEquals(ReceptionActivity.class.getName(), splash());

        // Any PIN object turns the pad on, even one no entry can match.
        server.data.put("pin", new JSONObject("{\"salt\":\"a\",\"hash\":\"b\"}"));
        assertNull(Cloud.sync(app, new Db(app)));
        assertEquals(PinActivity.class.getName(), splash());
        // Leaving the workspace drops the PIN. A pad opened after that passes straight through to
        // the desk.
        Cloud.leave(app);
        assertEquals(ReceptionActivity.class.getName(), splash());
        PinActivity p = Robolectric.buildActivity(PinActivity.class).setup().get();
        assertEquals(ReceptionActivity.class.getName(), next(p));
    }
}
