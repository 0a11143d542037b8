package info.archana.tapkit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    // The splash stays at least MIN_MS and at most MAX_MS.
    private static final long MIN_MS = 1500;
    private static final long MAX_MS = 3000;

    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Uptime clock, so wall-clock changes cannot shorten or stretch the splash.
     */
    private long started;

    /**
     * volatile because the ping thread writes it and the main thread reads it.
     */
    private volatile boolean pinged = false;
    /**
     * Guards against a second launch, since both the MIN_MS and MAX_MS timers, and the ping
     * thread, can reach go().
     */
    private boolean gone = false;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_splash);
        started = SystemClock.uptimeMillis();
        DebugDemo.apply(this, getIntent());

        Edge.fit(findViewById(R.id.root));

        // Show which workspace this phone serves.
        String site = Cloud.siteName(this);
        TextView where = findViewById(R.id.splashSite);
        if (Cloud.joined(this) && !site.isEmpty()) {
            where.setText(site);
            where.setVisibility(View.VISIBLE);
        }

        View center = findViewById(R.id.splashCenter);
        center.setAlpha(0f);
        center.setTranslationY(40f);
        center.animate().alpha(1f).translationY(0f)
                .setDuration(600).start();

        View mark = findViewById(R.id.splashMark);
        mark.setScaleX(0.5f);
        mark.setScaleY(0.5f);
        mark.animate().scaleX(1f).scaleY(1f).setStartDelay(150)
                .setDuration(500)
                .setInterpolator(new OvershootInterpolator(2.2f)).start();

        findViewById(R.id.splashFoot).setAlpha(0f);
        findViewById(R.id.splashFoot).animate().alpha(1f)
                .setStartDelay(500).setDuration(600).start();

        // Ping the workspace in the background while the splash plays.
        if (Cloud.joined(this) && Cloud.online(this)
                && !DebugDemo.active(this)) {
            // The ping outcome is not checked. pinged turns true whether or not it succeeded.
            new Thread(() -> {
                Cloud.ping(this);
                pinged = true;
                ui.post(this::maybeGo);
            }).start();
        } else {
            // With no ping to wait for, only MIN_MS holds the splash.
            pinged = true;
        }

        // This catches a ping that finished before MIN_MS; a later ping calls maybeGo itself.
        ui.postDelayed(this::maybeGo, MIN_MS);
        // Without the cap a dead workspace is a dead phone.
        ui.postDelayed(this::go, MAX_MS);
    }

    /** Wait for both the ping and the minimum time, whichever is slower. */
    private void maybeGo() {
        // If the ping ends at 900ms, the 1500ms timer leaves. If it ends at 2200ms, the app leaves
        // at 2200ms. If it never ends, it leaves at 3000ms.
        if (pinged && SystemClock.uptimeMillis() - started >= MIN_MS) go();
    }

    private void go() {
        if (gone || isFinishing()) return;
        gone = true;
        Intent next;
        if (ReceptionActivity.isOn(this)) {
            // The PIN is checked before the reception console is shown.
            next = new Intent(this,
                    Pin.required(this)
                            ? PinActivity.class
                            : ReceptionActivity.class);
        } else {
            next = new Intent(this, MainActivity.class);
        }
        startActivity(next);
        overridePendingTransition(
                android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops any pending timer or ping callback still queued, so go() does not run after
        // destroy.
        ui.removeCallbacksAndMessages(null);
    }

    // Back is ignored while the splash is showing.
    @Override public void onBackPressed() { }
}
