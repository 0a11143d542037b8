/*
 * Base for tests that need the workspace server. Before each test a WorkspaceServer loads
 * stubs/workspace.json on a free port, and its URL is stored as the "server" preference that Cloud
 * reads. After each test the server is stopped. Subclasses also get helpers to join and sync, pump
 * the main looper until a condition holds, build tags from hex ids, read the next started activity
 * and gather the EditTexts inside a view.
 */
package info.archana.tapkit;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import info.archana.tapkit.stubs.WorkspaceServer;

import java.io.File;
import java.math.BigInteger;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in workspace server for each test and points Cloud at it. */
abstract class CloudTestBase {
    static final String CODE = "NGT-4821", STAFF = "04C71A2B3C4D80", PRIYA = "04A1B2C3D4E501", STRANGER = "04E0E0E0E0E0E0";

    final Context app = RuntimeEnvironment.getApplication();
    WorkspaceServer server;

    @Before public void startServer() throws Exception {
        server = new WorkspaceServer(new File("stubs/workspace.json")).start(0);
        // commit() writes synchronously, so the URL is in place before the test's first Cloud
        // call.
        app.getSharedPreferences("tapkit_cloud", 0).edit().putString("server", server.url()).commit();
    }

    @After public void stopServer() { server.stop(); }

    void joinNow() {
        assertNull(Cloud.join(app, CODE, "Front desk"));
        assertNull(Cloud.sync(app, new Db(app)));
    }

    /** Runs the main looper until ok holds, for up to 10 s. */
    static void until(BooleanSupplier ok) throws InterruptedException {
        // At most 500 rounds of a looper flush plus 20 ms real sleep, about 10 s. The looper clock
        // is not advanced, so background threads get time to post their results.
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(ok.getAsBoolean());
    }

    static Tag tag(String uid) {
        // The leading 1 keeps a leading zero nibble from being dropped. For example, "04A1B2"
        // becomes 0x104A1B2, bytes 01 04 A1 B2, and copyOfRange strips the 01 to give 04 A1 B2.
        byte[] b = new BigInteger("1" + uid, 16).toByteArray();
        return Tag.createMockTag(java.util.Arrays.copyOfRange(b, 1, b.length), new int[0], new Bundle[0], 0L);
    }

    static String next(Activity a) {
        android.content.Intent i = shadowOf(a).getNextStartedActivity();
        // Returns an empty string when nothing was started, so callers can compare with equals.
        return i == null ? "" : i.getComponent().getClassName();
    }

    static void edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        // Recurses depth first, so the fields come out in layout order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
    }
}
