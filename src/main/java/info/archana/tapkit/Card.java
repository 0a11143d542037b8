package info.archana.tapkit;

import java.util.ArrayList;
import java.util.List;

/**
 * One physical NFC tag, and the routine that runs when it is tapped.
 */
public class Card {

    public long id;
    public String uid = "";       // serial number of the tag
    public String label = "";     // what the user calls it: "desk", "night stand"
    public String note = "";      // free text
    public boolean enabled = true;
    public long createdAt;
    public long lastUsedAt;
    public int  useCount;

    public final List<Action> actions = new ArrayList<>();

    /** The name to show everywhere. UID is the fallback so an unlabelled card is
     *  never blank. */
    public String display() {
        // A label of only spaces counts as no label; otherwise the label is shown trimmed.
        return (label == null || label.trim().isEmpty())
                ? "Card " + uid
                : label.trim();
    }

    /** One-line description of the whole routine, for the card list. */
    public String routineSummary() {
        // An empty routine shows a prompt instead of an empty line.
        if (actions.isEmpty()) return "No actions yet — tap to set one up";
        // A single step shows its detail too; longer routines list titles only, joined by arrows,
        // for example "Join Wi-Fi  →  Wait  →  Say it out loud".
        if (actions.size() == 1) return actions.get(0).title() + " · " + actions.get(0).summary();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < actions.size(); i++) {
            if (i > 0) sb.append("  →  ");
            sb.append(actions.get(i).title());
        }
        return sb.toString();
    }
}
