package info.archana.tapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Rings expanding from a central disc and fading out, with an optional
 * gold pulse fired by {@link #pulse()}.
 */
public class TapRingsView extends View {

    private static final int RINGS = 3;
    private static final long PERIOD_MS = 3200;     // one full ripple

    private final Paint ring  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint core  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow  = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Fixed at construction, so ring phase depends only on elapsed time, not on how often frames
     * arrive.
     */
    private final long start = SystemClock.uptimeMillis();

    // Time of the last pulse; 0 means none yet.
    private long pulseAt = 0;

    private boolean running = true;

    public TapRingsView(Context c) { this(c, null); }

    public TapRingsView(Context c, AttributeSet a) {
        super(c, a);
        float dp = getResources().getDisplayMetrics().density;

        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(2.5f * dp);
        ring.setColor(ContextCompat.getColor(c, R.color.rx_teal));

        core.setStyle(Paint.Style.FILL);
        core.setColor(ContextCompat.getColor(c, R.color.rx_glass));

        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeWidth(5f * dp);
        glow.setColor(ContextCompat.getColor(c, R.color.rx_gold));
    }

    /** Fire a gold ring out from the core. */
    public void pulse() {
        pulseAt = SystemClock.uptimeMillis();
        invalidate();
    }

    public void setRunning(boolean on) {
        running = on;
        if (on) invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The outer radius is half the shorter side, and the core is 36% of it. A 200×300 view
        // gives max 100 and coreR 36.
        float max = Math.min(cx, cy);
        float coreR = max * 0.36f;

        long now = SystemClock.uptimeMillis();
        // Phase runs from 0 to just under 1. After 4000ms it is 800/3200 = 0.25.
        float t = ((now - start) % PERIOD_MS) / (float) PERIOD_MS;

        // Rings are offset by a third of a period each, so the ripple reads
        // as continuous.
        for (int i = 0; i < RINGS; i++) {
            // With t = 0.25 the three rings sit at 0.25, 0.583 and 0.917 of their travel.
            float p = (t + i / (float) RINGS) % 1f;     // 0 contracted -> 1 gone
            float r = coreR + p * (max - coreR);
            // Alpha falls from 170 at the core edge to 0 at the outer radius.
            ring.setAlpha((int) (170 * (1f - p)));
            canvas.drawCircle(cx, cy, r, ring);
        }

        // The core is drawn after the rings, so it covers their inner start.
        canvas.drawCircle(cx, cy, coreR, core);

        // The gold ring expands and fades over 700ms after a pulse.
        long since = now - pulseAt;
        // A pulseAt of 0 means no pulse has been fired, even if the view has been up for under
        // 700ms.
        boolean pulsing = pulseAt > 0 && since < 700;
        if (pulsing) {
            float p = since / 700f;
            glow.setAlpha((int) (255 * (1f - p)));
            canvas.drawCircle(cx, cy, coreR + p * (max - coreR), glow);
        }

        // This keeps redrawing every frame. When stopped, an active pulse still runs to its end,
        // then drawing stops.
        if (running || pulsing) postInvalidateOnAnimation();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The loop stays off after re-attachment until setRunning(true) is called.
        running = false;
    }
}
