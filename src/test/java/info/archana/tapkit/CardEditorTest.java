/*
 * Robolectric tests drive CardActivity as a user would. open builds the screen from a card id or a
 * tag uid, chooseKind presses Add and picks a kind from the list dialog, and fill types into the
 * step form's boxes and presses Save. After each dialog action the main looper is idled, so posted
 * work finishes before the asserts read the views or the database through db. The cases cover step
 * order and summaries as stored, switching off, starting a test run, saving a note, forgetting,
 * the Wi-Fi name box when location is refused or off, and refusing to test an empty routine.
 */
package info.archana.tapkit;

import static info.archana.tapkit.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The card editor: steps added, edited, moved and deleted; save, switch off, forget, test. */
@RunWith(RobolectricTestRunner.class)
public class CardEditorTest {

    /**
     * Built on the same application context as the activity, so it sees what the editor writes.
     */
    private final Db db = new Db(RuntimeEnvironment.getApplication());

    private static CardActivity open(String extra, Object value) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CardActivity.class);
        // A Long value is sent as a card id, a String as a tag uid.
        if (value instanceof Long) i.putExtra(extra, (Long) value); else i.putExtra(extra, (String) value);
        return Robolectric.buildActivity(CardActivity.class, i).setup().get();
    }

    /** Fills the open step form, field by field, and presses its Save. */
    private static void fill(String... values) {
        // The form is the latest dialog shown. Its boxes are collected from its view tree and
        // filled in that order, so values must follow the form's field order; boxes beyond the
        // values are left as they are.
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> boxes = new ArrayList<>();
        CloudTestBase.edits(form.getWindow().getDecorView(), boxes);
        for (int i = 0; i < values.length; i++) boxes.get(i).setText(values[i]);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving posts work; idling runs it so the stored steps and the rows are updated before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a step of that kind, which opens its form. */
    private static void chooseKind(CardActivity editor, String kind) {
        editor.findViewById(R.id.btnAdd).performClick();
        AlertDialog kinds = (AlertDialog) ShadowDialog.getLatestDialog();
        // Relies on the kind dialog listing kinds in Action.kinds() order, so the index found is
        // the row to click.
        int which = Arrays.asList(Action.kinds()).indexOf(kind);
        shadowOf(kinds.getListView()).performItemClick(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addStep(CardActivity editor, String kind, String... values) {
        chooseKind(editor, kind);
        fill(values);
    }

    private List<String> kindsStored(long cardId) {
        List<String> out = new ArrayList<>();
        // Each step reads as "kind:summary", e.g. "url:example.com", so order and content are
        // checked in one list.
        for (Action a : db.actions(cardId)) out.add(a.kind + ":" + a.summary());
        return out;
    }

    @Test
    public void stepsAreAddedEditedMovedAndDeleted() {
        CardActivity editor = open(CardActivity.EXTRA_UID, "04A1B2");
        // A screen opened by uid alone edits a new card, titled "New card".
        assertEquals("New card", text(editor, R.id.barTitle));
        ((EditText) editor.findViewById(R.id.name)).setText("  Desk ");
        // Adding the first step stores the card under its uid, with the name trimmed from "  Desk
        // " to "Desk", as the asserts below show.
        addStep(editor, Action.URL, "example.com");
        addStep(editor, Action.DIAL, "+91 1234");
        Card saved = db.byUid("04A1B2");
        assertEquals("Desk", saved.label);
        assertEquals(Arrays.asList("url:example.com", "dial:+91 1234"), kindsStored(saved.id));

        LinearLayout rows = editor.findViewById(R.id.actions);
        // The first row's up button is hidden but keeps its space: INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.btnUp).getVisibility());
        // Clicking a row reopens its form for editing.
        rows.getChildAt(1).performClick();
        fill("+91 5555");
        assertEquals("+91 5555", text(rows.getChildAt(1), R.id.summary));

        // Moving the second step up swaps both the stored order and the rows.
        rows.getChildAt(1).findViewById(R.id.btnUp).performClick();
        assertEquals(Arrays.asList("dial:+91 5555", "url:example.com"), kindsStored(saved.id));
        assertEquals("Dial a number", text(rows.getChildAt(0), R.id.title));

        // Delete needs no confirmation: the row and the stored action go at once.
        rows.getChildAt(0).findViewById(R.id.btnDel).performClick();
        assertEquals(Arrays.asList("url:example.com"), kindsStored(saved.id));
        assertEquals(1, rows.getChildCount());
    }

    @Test
    public void saveSwitchOffTestAndForget() {
        Card k = new Card();
        k.uid = "04C0DE";
        // The card is stored with no label, so the editor titles it "Card".
        k.id = db.saveCard(k);
        Action a = new Action(Action.NOTE);
        a.cardId = k.id; a.put("text", "hello");
        db.saveAction(a);

        CardActivity editor = open(CardActivity.EXTRA_CARD_ID, k.id);
        assertEquals("Card", text(editor, R.id.barTitle));
        // Switching off flips the button to "Switch on" and stores enabled as false right away.
        editor.findViewById(R.id.btnDisable).performClick();
        assertEquals("Switch on", text(editor, R.id.btnDisable));
        assertFalse(db.byId(k.id).enabled);

        // Testing a switched-off card still starts RunActivity with its id.
        editor.findViewById(R.id.btnTest).performClick();
        Intent run = shadowOf(editor).getNextStartedActivity();
        assertEquals(RunActivity.class.getName(), run.getComponent().getClassName());
        assertEquals(k.id, run.getLongExtra(CardActivity.EXTRA_CARD_ID, 0));

        ((EditText) editor.findViewById(R.id.note)).setText("by the door");
        // Save stores the note and closes the editor.
        editor.findViewById(R.id.btnSave).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("by the door", db.byId(k.id).note);

        CardActivity again = open(CardActivity.EXTRA_CARD_ID, k.id);
        // Forgetting asks first; the positive button deletes the card with its steps and closes
        // the screen.
        again.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(db.byId(k.id));
        assertTrue(db.actions(k.id).isEmpty());
        assertTrue(again.isFinishing());
    }

    @Test
    public void aWifiNameCanBeTypedWhenLocationIsRefusedOrOff() {
        CardActivity editor = open(CardActivity.EXTRA_UID, "04AB");
        chooseKind(editor, Action.WIFI);
        List<EditText> boxes = new ArrayList<>();
        CloudTestBase.edits(ShadowDialog.getLatestDialog().getWindow().getDecorView(), boxes);
        EditText ssid = boxes.get(0);
        // Tapping the SSID box asks for location permission; refusing it makes the box typeable.
        ssid.performClick();
        editor.onRequestPermissionsResult(WifiPick.REQ_LOCATION, shadowOf(editor).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ssid.isFocusableInTouchMode());

        // Permission given, location off: "Type it instead" opens the box too.
        ssid.setFocusableInTouchMode(false);
        // Permission granted but location off: the prompt's negative button ("Type it instead")
        // also makes the box typeable.
        shadowOf(editor).grantPermissions(shadowOf(editor).getLastRequestedPermission().requestedPermissions);
        shadowOf((LocationManager) editor.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        ssid.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ssid.isFocusableInTouchMode());
    }

    @Test
    public void testingAnEmptyRoutineIsRefused() {
        CardActivity editor = open(CardActivity.EXTRA_UID, "04BEEF");
        editor.findViewById(R.id.btnTest).performClick();
        // With no steps, testing shows a toast and starts nothing.
        assertEquals("Add an action first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }
}
