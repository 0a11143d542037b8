package info.archana.tapkit;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Keeps the screens clear of the status and navigation bars, and hides them on the desk.
 */
final class Edge {

    private Edge() {}

    /** A bar at the top: padded down by the status bar. */
    static void top(View v) {
        pad(v, true, false, false);
    }

    /** A footer: padded up by the navigation bar. */
    static void bottom(View v) {
        pad(v, false, true, false);
    }

    /** A screen's root: padded by the system bars on every side; its children get none. */
    static void fit(View v) {
        pad(v, true, true, true);
    }

    /**
     * A null view is ignored, so a layout without that bar still works.
     */
    private static void pad(View v, boolean top, boolean bottom, boolean sides) {
        if (v == null) return;
        // The padding from the layout is kept and the insets are added to it, so a second
        // dispatch never adds them twice.
        final int l = v.getPaddingLeft(), t = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
        // This replaces any insets listener set on the view before.
        v.setOnApplyWindowInsetsListener((view, in) -> {
            view.setPadding(l + (sides ? in.getSystemWindowInsetLeft() : 0),
                    t + (top ? in.getSystemWindowInsetTop() : 0),
                    r + (sides ? in.getSystemWindowInsetRight() : 0),
                    b + (bottom ? in.getSystemWindowInsetBottom() : 0));
            // The root consumes the insets so its children do not pad themselves again. Top and
            // bottom bars pass them on.
            return sides ? in.consumeSystemWindowInsets() : in;
        });
        // The listener only runs on a dispatch, so one is asked for now.
        v.requestApplyInsets();
    }

    /** Hides the status and navigation bars; a swipe shows them for a moment. */
    @SuppressWarnings("deprecation")
    static void immersive(Activity a) {
        // From API 30 the insets controller does this; earlier versions use the decor view flags.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = a.getWindow().getInsetsController();
            // Nothing is hidden when the window has no controller.
            if (c == null) return;
            c.hide(WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }
}
