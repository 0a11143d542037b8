/*
 * Shows the saved cards as a list of rows and answers NFC taps while in front. Each onResume
 * rebuilds the list from the database and starts tap listening, and onPause stops it. A tap
 * reaches onTagDiscovered through reader mode, or through onNewIntent when Nfc falls back to
 * foreground dispatch. Repeat reports of one card are dropped, and the rest are either queued for
 * Cloud sync or opened in the card screen. The UI work for a tap is posted to the main thread.
 */
package info.archana.tapkit;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * The home screen. Shows every saved card and lets you write new ones.
 *
 * <p>While this screen is in front it listens for taps: holding a card to the
 * phone either records the tap with Cloud or opens the card.
 */
public class MainActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback {

    private Db db;

    private LinearLayout list;
    private View empty;
    private View scroll;
    private TextView sub;
    private TextView foot;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The UID and time of the last tap that was accepted, which onTagDiscovered uses to drop
     * repeat reports.
     */
    private String lastUid = "";
    private long lastAt = 0;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // In reception mode the reception screen replaces this one.
        if (ReceptionActivity.isOn(this)) {
            ReceptionActivity.open(this);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        db = new Db(this);

        list  = findViewById(R.id.list);
        empty = findViewById(R.id.empty);
        scroll = findViewById(R.id.scroll);
        sub   = findViewById(R.id.sub);
        foot  = findViewById(R.id.footText);

        Edge.top(findViewById(R.id.bar));
        Edge.bottom(findViewById(R.id.foot));

        findViewById(R.id.btnWrite).setOnClickListener(v ->
                startActivity(new Intent(this, WriteActivity.class)));
        findViewById(R.id.btnTools).setOnClickListener(v ->
                startActivity(new Intent(this, ToolsActivity.class)));
        findViewById(R.id.btnSettings).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so cards changed on other screens show up when the user comes
        // back.
        render();
        // Listen for taps in reading mode while this screen is in front.
        Nfc.enable(this, this);

        NfcAdapter a = Nfc.adapter(this);
        // Nfc.enable returns early in the same two cases, so these messages mark the states where
        // no tap can arrive.
        if (a == null) sub.setText("This phone has no NFC — you can still write cards elsewhere");
        else if (!a.isEnabled()) sub.setText("NFC is switched off in Android settings");
        else sub.setText("Hold a card to the phone");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Nfc.disable(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Tags from the foreground-dispatch fallback arrive here.
        Tag t = Nfc.tagFrom(intent);
        if (t != null) onTagDiscovered(t);
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        String uid = Nfc.uid(tag);
        // Nfc.uid gives an empty string for a null tag or a tag with no ID.
        if (uid.isEmpty()) return;

        long now = System.currentTimeMillis();
        // Readers report a card over and over while it sits there. One tap should
        // run one routine, not fifty.
        if (uid.equals(lastUid) && now - lastAt < 2500) return;
        lastUid = uid;
        lastAt = now;

        String chip = Nfc.describe(tag);

        // With a Cloud account the tap is queued and synced in the background;
        // the reader only sees the card's name.
        if (Cloud.joined(this)) {
            // Reader mode calls this off the main thread, so the sync runs on its own thread and
            // the toast is posted to ui.
            db.queue(uid, "seen", true, chip);
            new Thread(() -> Cloud.push(this, db)).start();
            Card known = db.byUid(uid);
            ui.post(() -> Toast.makeText(this,
                    known != null ? known.display() : "Card not registered yet",
                    Toast.LENGTH_SHORT).show());
            return;
        }

        // Without an account, open the card screen.
        ui.post(() -> {
            Intent i = new Intent(this, CardActivity.class);
            i.putExtra("uid", uid);
            i.putExtra("chip", chip);
            startActivity(i);
        });
    }

    private void render() {
        List<Card> cards = db.cards();
        // Clears the old rows first, or each resume would add the cards again.
        list.removeAllViews();

        empty.setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
        scroll.setVisibility(cards.isEmpty() ? View.GONE : View.VISIBLE);

        LayoutInflater li = LayoutInflater.from(this);
        for (Card c : cards) {
            View row = li.inflate(R.layout.item_card, list, false);
            ((TextView) row.findViewById(R.id.name)).setText(c.display());
            ((TextView) row.findViewById(R.id.routine)).setText(c.routineSummary());

            // For UID 04A1B2 with useCount 1, the line reads "04A1B2 · used 1 time", then the
            // relative time if the card has been used, then "switched off" if it is disabled.
            StringBuilder meta = new StringBuilder(c.uid);
            if (c.useCount > 0) meta.append("  ·  used ").append(c.useCount)
                    .append(c.useCount == 1 ? " time" : " times");
            if (c.lastUsedAt > 0) meta.append("  ·  ")
                    .append(DateUtils.getRelativeTimeSpanString(
                            c.lastUsedAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
            if (!c.enabled) meta.append("  ·  switched off");
            ((TextView) row.findViewById(R.id.meta)).setText(meta.toString());

            row.setOnClickListener(v -> {
                Intent i = new Intent(this, CardActivity.class);
                i.putExtra("cardId", c.id);
                startActivity(i);
            });
            row.findViewById(R.id.btnRun).setOnClickListener(v -> {
                if (c.actions.isEmpty()) {
                    Toast.makeText(this, "Nothing set up on this card yet", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent i = new Intent(this, RunActivity.class);
                i.putExtra("cardId", c.id);
                startActivity(i);
            });

            list.addView(row);
        }

        int n = cards.size();
        int actions = 0;
        for (Card c : cards) actions += c.actions.size();
        // For three cards with 1, 0 and 4 actions, this reads "3 cards · 5 actions". With no cards
        // it is blank, since the empty view is showing.
        foot.setText(cards.isEmpty() ? "" :
                (n + (n == 1 ? " card" : " cards") + "  ·  " + actions +
                        (actions == 1 ? " action" : " actions")));
    }
}
