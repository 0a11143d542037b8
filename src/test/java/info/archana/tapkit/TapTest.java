/*
 * Robolectric tests with the app package instrumented and Chip.Connect as a shadow, where each
 * Taps.tap hands a chip to whichever screen is in front. One test checks that the home screen
 * opens the card editor for every tap, as a new card for an unknown uid and with the saved label
 * for a known one. The other checks that an editor opened for a given uid can tell that chip from
 * a different one.
 */
package info.archana.tapkit;

import static info.archana.tapkit.HomeTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import info.archana.tapkit.stubs.Chip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "info.archana.tapkit", shadows = Chip.Connect.class)
public class TapTest {
    /**
     * Runs before each test, since the shadows start without NFC.
     */
    @Before public void nfc() { Taps.nfcOn(); }

    @Test public void homeTapOpensTheCardEditorForNewAndKnownChips() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Card known = new Card();
        // The second tap's chip should carry this uid, because its editor comes up titled "Card"
        // and showing "Desk".
        known.uid = "04A1B2C3D4E502";
        known.label = "Desk";
        new Db(m).saveCard(known);

        Taps.tap(Chip.ntag215(1));
        // Each tap starts one activity, so the next-started intent is read straight after it.
        // Taps.tap idles for 3 s, so the second chip is not treated as the first one tapped again.
        Intent fresh = shadowOf(m).getNextStartedActivity();
        Taps.tap(Chip.ntag215(2));
        Intent again = shadowOf(m).getNextStartedActivity();

        assertEquals(CardActivity.class.getName(), fresh.getComponent().getClassName());
        CardActivity a = Robolectric.buildActivity(CardActivity.class, fresh).setup().get();
        assertEquals("New card", text(a, R.id.barTitle));
        // The bar shows the uid followed by the tag's tech list.
        assertEquals("04A1B2C3D4E501   ·   NfcA, MifareUltralight, Ndef", text(a, R.id.barUid));
        a = Robolectric.buildActivity(CardActivity.class, again).setup().get();
        assertEquals("Card", text(a, R.id.barTitle));
        assertEquals("Desk", text(a, R.id.name));
    }

    @Test public void cardEditorTellsThisCardFromAnother() {
        // EXTRA_UID fixes which card the editor belongs to; chip 1 carries this uid, and chip 2
        // does not.
        Intent i = new Intent().putExtra(CardActivity.EXTRA_UID, "04A1B2C3D4E501");
        Robolectric.buildActivity(CardActivity.class, i).setup();
        Taps.tap(Chip.ntag215(1));
        assertEquals("That is this card", ShadowToast.getTextOfLatestToast());
        Taps.tap(Chip.ntag215(2));
        assertEquals("Save this card first, then tap the other one", ShadowToast.getTextOfLatestToast());
    }
}
