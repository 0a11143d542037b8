package info.archana.tapkit;

import static org.junit.Assert.*;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void opens() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("This phone has no NFC — you can still write cards elsewhere", ((TextView) a.findViewById(R.id.sub)).getText().toString());
        for (Class<?> c : new Class<?>[]{SplashActivity.class, CardActivity.class, WriteActivity.class, ToolsActivity.class, SettingsActivity.class, ReceptionActivity.class}) {
            android.content.Intent i = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), c).putExtra("uid", "04AA");
            Robolectric.buildActivity((Class) c, i).setup();
        }
    }
}
