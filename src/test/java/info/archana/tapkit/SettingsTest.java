/*
 * Robolectric tests that drive SettingsActivity against a Db on the same application context. The
 * export is copied to the clipboard and then pasted back through the import dialog. The cold-tap
 * checkbox is checked against the package manager's component state and against which activities
 * resolve tag intents. The run log's rows are read after entries are written straight to the Db.
 * Each test builds a fresh screen with open(), so what it shows is whatever the Db held at that
 * moment.
 */
package info.archana.tapkit;

import static info.archana.tapkit.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings: export and import, the cold-tap switch, the run log. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application context the activity uses, so rows saved here are what the
     * screen reads, and rows the screen imports are found here.
     */
    private final Db db = new Db(ctx);

    private static SettingsActivity open() {
        // setup() takes the activity through create, start and resume, so its views are filled
        // before any click.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Import: pastes the text into the dialog and brings it in. */
    private static void paste(SettingsActivity settings, String text) {
        settings.findViewById(R.id.btnImport).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        java.util.List<EditText> box = new java.util.ArrayList<>();
        // Gathers the EditText views under the dialog's decor view into box; the import text goes
        // into the first one found.
        CloudTestBase.edits(dialog.getWindow().getDecorView(), box);
        box.get(0).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so the import's toast is showing before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportThenImportBringsTheSetupBack() {
        Card k = new Card();
        k.uid = "04A1B2"; k.label = "Desk";
        // The id saveCard returns is kept so the action below can point at this card through
        // cardId.
        k.id = db.saveCard(k);
        Action a = new Action(Action.WIFI);
        a.cardId = k.id; a.put("ssid", "Office"); a.put("pass", "secret");
        db.saveAction(a);

        SettingsActivity settings = open();
        settings.findViewById(R.id.btnExport).performClick();
        // Export's first clip item is the text that both imports below reuse.
        String copied = ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // With the card gone, the first import has to recreate it; the ssid and pass checks show
        // its Wi-Fi action comes back with it.
        db.deleteCard(k.id);

        paste(settings, copied);
        assertEquals("1 card(s) brought in", ShadowToast.getTextOfLatestToast());
        Card back = db.byUid("04A1B2");
        assertEquals("Desk", back.label);
        assertEquals("Office", back.actions.get(0).s("ssid"));
        assertEquals("secret", back.actions.get(0).s("pass"));

        // A card already here keeps its name.
        back.label = "Front door";
        db.saveCard(back);
        // Importing again while the uid already exists still counts one card, yet the label stays
        // "Front door", so an import does not rename a card that is already here.
        paste(settings, copied);
        assertEquals("1 card(s) brought in", ShadowToast.getTextOfLatestToast());
        back = db.byUid("04A1B2");
        assertEquals("Front door", back.label);
    }

    @Test
    public void coldTapSwitchEnablesTheTapEntry() {
        PackageManager pm = ctx.getPackageManager();
        ComponentName entry = new ComponentName(ctx, "info.archana.tapkit.TapEntry");
        SettingsActivity settings = open();
        CheckBox cold = settings.findViewById(R.id.chkCold);
        assertFalse(cold.isChecked());
        // Before the click, TapEntry is not among the activities that answer
        // ACTION_TAG_DISCOVERED.
        assertFalse(handlesTags(pm, entry));

        cold.performClick();
        // The click must set the component explicitly enabled, and only then does it resolve for
        // tag intents.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(entry));
        assertTrue(handlesTags(pm, entry));
        assertTrue(text(settings, R.id.coldNote).startsWith("A card now opens TapKit"));
        // A newly built screen shows the box checked, so the state carries over to a new instance
        // and is not only held in the first view.
        assertTrue(((CheckBox) open().findViewById(R.id.chkCold)).isChecked());
    }

    private static boolean handlesTags(PackageManager pm, ComponentName entry) {
        // Returns true at the first resolving activity whose class name matches the component; an
        // empty result gives false.
        for (ResolveInfo r : pm.queryIntentActivities(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED), 0))
            if (r.activityInfo.name.equals(entry.getClassName())) return true;
        return false;
    }

    @Test
    public void runLogShowsEachStepAndSaysWhenEmpty() {
        LinearLayout log = open().findViewById(R.id.log);
        // With no entries, the log holds a single text row carrying the empty message.
        assertEquals("No taps recorded yet.", ((TextView) log.getChildAt(0)).getText().toString());

        db.log("04A1B2", "Desk", Action.URL, true, "example.com");
        // Empty label and a failed step: the row header should fall back to the uid, and the
        // detail should show the error text.
        db.log("04A1B2", "", Action.HOOK, false, "HTTP 500");
        log = open().findViewById(R.id.log);
        assertEquals(2, log.getChildCount());
        // Newest first: child 0 is the HOOK entry logged second, and child 1 is the URL entry with
        // its "Desk" label.
        ViewGroup newest = (ViewGroup) log.getChildAt(0);
        assertEquals("04A1B2  ·  Send a webhook", ((TextView) newest.getChildAt(0)).getText().toString());
        TextView detail = (TextView) newest.getChildAt(1);
        assertTrue(detail.getText().toString().endsWith("  ·  HTTP 500"));
        // A failed step's detail is drawn in the stop colour.
        assertEquals(ctx.getColor(R.color.stop), detail.getCurrentTextColor());
        assertEquals("Desk  ·  Open a link", ((TextView) ((ViewGroup) log.getChildAt(1)).getChildAt(0)).getText().toString());
    }
}
