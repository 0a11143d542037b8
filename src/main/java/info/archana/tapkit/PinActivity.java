/*
 * Gates entry to ReceptionActivity behind the PIN that Pin stores. If Pin says no PIN is needed,
 * onCreate forwards at once; otherwise it builds the key grid, draws the dots and shows any
 * running lock. Each key goes to press, which collects digits in typed. After four or more digits
 * it checks them with Pin.matches, which counts no failure. The check key, and delete pressed with
 * four or more digits, go through Pin.attempt, which counts failures and can lock the pad. The
 * lock countdown redraws itself each second through the ui handler, and onDestroy drops those
 * callbacks.
 */
package info.archana.tapkit;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * The PIN pad.
 *
 * On success this replaces itself with {@link ReceptionActivity}.
 */
public class PinActivity extends AppCompatActivity {

    /**
     * Longest PIN the pad takes; further digit presses are ignored once eight are typed.
     */
    private static final int MAX_LEN = 8;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Digits entered so far; emptied on a wrong try and when a lock starts.
     */
    private final StringBuilder typed = new StringBuilder();

    private LinearLayout dots;
    private TextView msg;

    @Override
    protected void onCreate(@Nullable Bundle state) {
        super.onCreate(state);

        // Nothing to ask for? Then never have been here.
        if (!Pin.required(this)) { go(); return; }

        // From here on the PIN is required, so the views below are always set before press or
        // showLock can use them.
        setContentView(R.layout.activity_pin);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Edge.fit(findViewById(R.id.root));
        Edge.immersive(this);

        String name = Cloud.siteName(this);
        if (!name.isEmpty()) ((TextView) findViewById(R.id.pinSite)).setText(name);

        dots = findViewById(R.id.pinDots);
        msg  = findViewById(R.id.pinMsg);

        buildPad(findViewById(R.id.pinPad));
        drawDots();
        showLock();
    }

    // --- the pad --------------------------------------------------------

    private void buildPad(GridLayout g) {
        // Screen width in dp; for example 1280 px at density 1.5 is about 853 dp, so the larger 92
        // dp keys are used.
        float w = getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density;
        boolean phablet = w > 700;
        final int size = phablet ? 92 : 76;

        // The grid is filled in this order; "del" becomes the delete icon and the empty string the
        // check key, both drawn as images.
        String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "del", "0", "" };
        for (String k : keys) {
            View key;
            if (k.equals("del") || k.equals("")) {
                ImageView iv = new ImageView(this);
                iv.setImageResource(k.equals("") ? R.drawable.ic_check : R.drawable.ic_close);
                iv.setColorFilter(ContextCompat.getColor(this,
                        k.equals("") ? R.color.rx_teal : R.color.rx_muted));
                // Integer division: 76 / 3 gives 25 dp of padding, 92 / 3 gives 30 dp.
                int p = dp(size / 3);
                iv.setPadding(p, p, p, p);
                key = iv;
            } else {
                TextView tv = new TextView(this);
                tv.setText(k);
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(ContextCompat.getColor(this, R.color.rx_text));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, phablet ? 32 : 28);
                key = tv;
            }
            key.setBackgroundResource(R.drawable.rx_key);
            key.setClickable(true);
            key.setFocusable(true);
            key.setContentDescription(k.equals("del") ? "Delete" : k.equals("") ? "" : k);
            // Each listener captures its own key string, so press receives a digit, "del" or "".
            key.setOnClickListener(v -> press(k));

            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width  = dp(size);
            lp.height = dp(size);
            int m = dp(phablet ? 12 : 9);
            lp.setMargins(m, m, m, m);
            g.addView(key, lp);
        }
    }

    private void press(String k) {
        // While locked, every key only refreshes the countdown text.
        if (Pin.lockedForMs(this) > 0) { showLock(); return; }

        if (k.equals("del")) {
            if (typed.length() >= 4) {
                // Digits the pad has already checked count as a wrong try once taken back.
                if (Pin.attempt(this, typed.toString())) { go(); return; }
                // If that counted try set off the lock, all digits are dropped rather than just
                // the last one.
                if (Pin.lockedForMs(this) > 0) {
                    typed.setLength(0);
                    drawDots();
                    showLock();
                    return;
                }
            }
            if (typed.length() > 0) typed.setLength(typed.length() - 1);
            msg.setText("");
        } else if (k.equals("")) {
            // The check key with nothing typed is ignored and costs no try.
            if (typed.length() == 0) return;
            if (Pin.attempt(this, typed.toString())) { go(); return; }
            wrong();
            return;
        } else if (typed.length() < MAX_LEN) {
            typed.append(k);
            msg.setText("");
            // A matching PIN of four or more digits lets in without the check key.
            if (typed.length() >= 4 && Pin.matches(this, typed.toString())) {
                // matches does not reset the failure count, so it is reset here before leaving.
                Pin.unlocked(this);
                drawDots();
                go();
                return;
            }
        }
        drawDots();
    }

    private void wrong() {
        // Shake the dots and let the count speak for itself.
        typed.setLength(0);
        drawDots();
        // Shakes the row 14 dp through three cycles in 420 ms, then sets it back to zero so it
        // ends centred.
        dots.animate().translationX(dp(14))
                .setInterpolator(new CycleInterpolator(3))
                .setDuration(420)
                .withEndAction(() -> dots.setTranslationX(0))
                .start();

        if (Pin.lockedForMs(this) > 0) {
            showLock();
        } else {
            // With five tries in all, the warning names the count only from two left; after three
            // failures it says 2 tries.
            int left = Pin.triesLeft(this);
            msg.setText(left <= 2
                    ? "That PIN is not right. " + left + (left == 1 ? "" : " tries") + " before the pad locks."
                    : "That PIN is not right.");
        }
    }

    private void showLock() {
        long ms = Pin.lockedForMs(this);
        if (ms <= 0) { msg.setText(""); return; }
        // Rounds up to whole seconds, so 29,001 ms shows 30; it re-posts itself each second until
        // the lock ends, then clears the text.
        msg.setText("Too many tries. Try again in " + ((ms + 999) / 1000) + "");
        ui.postDelayed(this::showLock, 1000);
    }

    private void drawDots() {
        dots.removeAllViews();
        // At least four dots, one more for each digit typed past four.
        int n = Math.max(4, typed.length());
        for (int i = 0; i < n; i++) {
            View d = new View(this);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            // Typed positions are filled teal; the rest are outlined rings.
            if (i < typed.length()) {
                gd.setColor(ContextCompat.getColor(this, R.color.rx_teal));
            } else {
                gd.setColor(Color.TRANSPARENT);
                gd.setStroke(dp(2), ContextCompat.getColor(this, R.color.rx_faint));
            }
            d.setBackground(gd);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(14), dp(14));
            lp.setMargins(dp(7), 0, dp(7), 0);
            dots.addView(d, lp);
        }
    }

    /**
     * finish removes the pad, so Back from the next screen does not return to it.
     */
    private void go() {
        startActivity(new Intent(this, ReceptionActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private int dp(int v) {
        // Converts dp to pixels, rounded; 14 dp at density 2.0 is 28 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops pending showLock callbacks so none runs after the activity is gone.
        ui.removeCallbacksAndMessages(null);
    }

    @Override public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        // Immersive mode is applied again each time the window regains focus.
        if (has) Edge.immersive(this);
    }

    /** Back does nothing here. */
    @Override public void onBackPressed() {}
}
