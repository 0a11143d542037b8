/*
 * Stores trigger cards in SQLite, keyed by a unique UID, along with each card's ordered action
 * steps, a run log capped at 300 rows and an outbox of results waiting to be uploaded. The cards,
 * byUid and byId methods share read() for the card columns and then attach that card's steps
 * through actions(). replaceCloudCards rebuilds only the rows whose source is 'cloud', in one
 * transaction, and skips any UID a local card already holds. exportJson and importJson round-trip
 * cards and steps as one JSON document, and importJson writes through saveCard and saveAction.
 * Outbox rows are added by queue, read oldest first by outbox and removed one at a time by
 * dropOutbox.
 */
package info.archana.tapkit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Card = a trigger UID. Action = one step in its routine. */
public final class Db extends SQLiteOpenHelper {
    private static final String NAME = "tapkit.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs; onUpgrade ignores
     * oldV and newV and reapplies every step, so each step has to tolerate running again.
     */
    private static final int VERSION = 2;

    public Db(Context c) { super(c, NAME, null, VERSION); }

    @Override public void onCreate(SQLiteDatabase d) {
        // The UNIQUE uid constraint is what makes saveCard's ignored insert fall back to the
        // existing card, and the 'local' default means only rows written by replaceCloudCards
        // carry source 'cloud'.
        d.execSQL("CREATE TABLE card (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uid TEXT UNIQUE, label TEXT, note TEXT,"
                + "enabled INTEGER DEFAULT 1, createdAt INTEGER,"
                + "lastUsedAt INTEGER DEFAULT 0, useCount INTEGER DEFAULT 0,"
                + "source TEXT DEFAULT 'local', ownerRef TEXT, ownerName TEXT)");
        // There is no foreign key or cascade to card, so deleteCard and replaceCloudCards delete a
        // card's action rows themselves.
        d.execSQL("CREATE TABLE action (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "cardId INTEGER, kind TEXT, position INTEGER, params TEXT)");
        // Matches the cardId filter and position ordering used by actions() and nextPosition.
        d.execSQL("CREATE INDEX ix_action_card ON action(cardId, position)");
        // Keeps uid and label as text rather than a card id, so log entries still read correctly
        // after their card is deleted or renamed.
        d.execSQL("CREATE TABLE runlog (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "at INTEGER, uid TEXT, label TEXT, kind TEXT, ok INTEGER, detail TEXT)");
        // Fresh installs go through onCreate only, never onUpgrade, so they need the outbox
        // created here as well.
        createOutbox(d);
    }

    private static void createOutbox(SQLiteDatabase d) {
        // IF NOT EXISTS lets onUpgrade call this on every upgrade; 'at' holds a formatted text
        // time, while 'created' holds epoch millis and is what outbox() sorts on.
        d.execSQL("CREATE TABLE IF NOT EXISTS outbox (guid TEXT PRIMARY KEY,"
                + " uid TEXT, at TEXT, kind TEXT,"
                + "result TEXT, detail TEXT, created INTEGER)");
    }

    /** Adds the cloud card columns and the offline outbox. Safe to rerun, existing columns are kept. */
    @Override public void onUpgrade(SQLiteDatabase d, int oldV, int newV) {
        addColumn(d, "card", "source TEXT DEFAULT 'local'");
        addColumn(d, "card", "ownerRef TEXT");
        addColumn(d, "card", "ownerName TEXT");
        createOutbox(d);
    }

    private static void addColumn(SQLiteDatabase d, String table, String col) {
        // Table and column definitions are pasted straight into the SQL, and every call site
        // passes a fixed literal.
        try { d.execSQL("ALTER TABLE " + table + " ADD COLUMN " + col); }
        catch (Exception ignored) { /* column already present */ }
    }

    // --------- Cards ---------
    public List<Card> cards() {
        List<Card> out = new ArrayList<>();
        // source, ownerRef and ownerName are not selected, so cards built by read() leave those
        // fields unset; SQLite sorts a null label before any text.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,uid,label,note,enabled,createdAt,lastUsedAt,useCount FROM card ORDER BY label, uid", null);
        try { while (c.moveToNext()) out.add(read(c)); } finally { c.close(); }
        // Steps are loaded after the card cursor is closed, costing one extra query per card.
        for (Card k : out) k.actions.addAll(actions(k.id));
        return out;
    }

    public Card byUid(String uid) {
        // A null or empty uid returns null without a query, which saveCard's fallback relies on
        // when the insert fails.
        if (uid == null || uid.isEmpty()) return null;
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,uid,label,note,enabled,createdAt,lastUsedAt,useCount FROM card WHERE uid=?",
                new String[]{uid});
        try {
            if (!c.moveToFirst()) return null;
            Card k = read(c);
            k.actions.addAll(actions(k.id));
            return k;
        } finally { c.close(); }
    }

    public Card byId(long id) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,uid,label,note,enabled,createdAt,lastUsedAt,useCount FROM card WHERE id=?",
                new String[]{String.valueOf(id)});
        try {
            if (!c.moveToFirst()) return null;
            Card k = read(c);
            k.actions.addAll(actions(k.id));
            return k;
        } finally { c.close(); }
    }

    /**
     * The column indexes depend on the SELECT order that cards, byUid and byId all share.
     */
    private static Card read(Cursor c) {
        Card k = new Card();
        k.id = c.getLong(0); k.uid = c.getString(1);
        // A null label or note becomes "" so callers never see null in these fields.
        k.label = c.getString(2) == null ? "" : c.getString(2);
        k.note = c.getString(3) == null ? "" : c.getString(3);
        k.enabled = c.getInt(4) != 0;
        k.createdAt = c.getLong(5); k.lastUsedAt = c.getLong(6); k.useCount = c.getInt(7);
        return k;
    }

    /**
     * Returns the card's row id: k.id when updating, the new id when inserting, or the id of a
     * card that already holds the UID. Example: saving a new card with UID X while card 7 holds X
     * makes the ignored insert return -1, byUid finds 7, and 7 is returned with its label and note
     * unchanged.
     */
    public long saveCard(Card k) {
        ContentValues v = new ContentValues();
        v.put("uid", k.uid); v.put("label", k.label); v.put("note", k.note);
        v.put("enabled", k.enabled ? 1 : 0);
        SQLiteDatabase d = getWritableDatabase();
        // The update writes only uid, label, note and enabled, so createdAt, the usage counters
        // and source are kept; the number of rows changed is not checked.
        if (k.id > 0) { d.update("card", v, "id=?", new String[]{String.valueOf(k.id)}); return k.id; }
        v.put("createdAt", System.currentTimeMillis());
        // An existing UID makes the insert a no-op; fall back to that card's id
        long id = d.insertWithOnConflict("card", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        if (id <= 0) { Card ex = byUid(k.uid); id = ex != null ? ex.id : -1; }
        return id; // -1 when nothing was inserted and no card has this UID
    }

    public void deleteCard(long id) {
        SQLiteDatabase d = getWritableDatabase();
        // Steps go first because the schema will not remove them when the card row is deleted.
        d.delete("action", "cardId=?", new String[]{String.valueOf(id)});
        d.delete("card", "id=?", new String[]{String.valueOf(id)});
    }

    public void touch(long id) {
        // An id with no matching row updates nothing; lastUsedAt gets the current epoch millis.
        getWritableDatabase().execSQL("UPDATE card SET lastUsedAt=?, useCount=useCount+1 WHERE id=?",
                new Object[]{System.currentTimeMillis(), id});
    }

    // --------- Actions (routine steps) ---------
    public List<Action> actions(long cardId) {
        // Steps sort by position and then by id, so steps sharing a position keep insertion order.
        List<Action> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,cardId,kind,position,params FROM action WHERE cardId=? ORDER BY position, id",
                new String[]{String.valueOf(cardId)});
        try {
            while (c.moveToNext()) {
                Action a = new Action();
                a.id = c.getLong(0); a.cardId = c.getLong(1); a.kind = c.getString(2); a.position = c.getInt(3);
                // Null params are read as "{}", and stored text that fails to parse becomes an
                // empty object instead of failing the whole load.
                try { a.params = new JSONObject(c.getString(4) == null ? "{}" : c.getString(4)); }
                catch (Exception e) { a.params = new JSONObject(); }
                out.add(a);
            }
        } finally { c.close(); }
        return out;
    }

    public void saveAction(Action a) {
        ContentValues v = new ContentValues();
        v.put("cardId", a.cardId); v.put("kind", a.kind); v.put("position", a.position);
        v.put("params", a.params == null ? "{}" : a.params.toString());
        // An id of zero or less means a new row; insert's result, which is -1 if the insert fails,
        // is written back into a.id.
        if (a.id > 0) getWritableDatabase().update("action", v, "id=?", new String[]{String.valueOf(a.id)});
        else a.id = getWritableDatabase().insert("action", null, v);
    }

    public void deleteAction(long id) {
        getWritableDatabase().delete("action", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Renumbers positions to 0..n-1 in list order inside one transaction, so a failure partway
     * through commits none of the new positions. Only the ids in the list are touched, and their
     * cardId is not checked.
     */
    public void reorder(List<Action> ordered) {
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            for (int i = 0; i < ordered.size(); i++)
                d.execSQL("UPDATE action SET position=? WHERE id=?", new Object[]{i, ordered.get(i).id});
            d.setTransactionSuccessful();
        } finally { d.endTransaction(); }
    }

    public int nextPosition(long cardId) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT IFNULL(MAX(position),-1)+1 FROM action WHERE cardId=?", new String[]{String.valueOf(cardId)});
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    // --------- Run log ---------
    public void log(String uid, String label, String kind, boolean ok, String detail) {
        ContentValues v = new ContentValues();
        v.put("at", System.currentTimeMillis()); v.put("uid", uid); v.put("label", label);
        v.put("kind", kind); v.put("ok", ok ? 1 : 0); v.put("detail", detail);
        getWritableDatabase().insert("runlog", null, v);
        // Runs after each insert and keeps only the 300 highest ids, so the 301st entry pushes out
        // the oldest.
        getWritableDatabase().execSQL("DELETE FROM runlog WHERE id NOT IN (SELECT id FROM runlog ORDER BY id DESC LIMIT 300)");
    }

    public List<String[]> recentLog(int limit) {
        List<String[]> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT at,label,uid,kind,ok,detail FROM runlog ORDER BY id DESC LIMIT " + limit, null);
        try { while (c.moveToNext())
            out.add(new String[]{String.valueOf(c.getLong(0)), c.getString(1), c.getString(2),
                    c.getString(3), String.valueOf(c.getInt(4)), c.getString(5)}); }
        finally { c.close(); }
        return out;
    }

    // --------- Cloud sync: server is the source of truth for cloud cards ---------
    /** Replace local cloud-sourced cards with the server's list.
     * Returns the count, or -1 if the payload was bad and the local list was left alone. */
    public int replaceCloudCards(JSONArray cards, JSONArray routines) {
        if (cards == null) return -1; // a missing payload must not wipe the local list
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            // Maps a routine's id, as a string, to its actions array. A routine without an id is
            // keyed "0", as is a card without a routine, so the two pair up; with duplicate ids
            // the later routine wins.
            java.util.Map<String, JSONArray> steps = new java.util.HashMap<>();
            for (int i = 0; routines != null && i < routines.length(); i++) {
                JSONObject r = routines.optJSONObject(i);
                if (r != null) steps.put(String.valueOf(r.optInt("id", 0)), r.optJSONArray("actions"));
            }
            // Steps of the cloud cards are removed before the cards themselves because nothing
            // cascades.
            Cursor c = d.rawQuery("SELECT id FROM card WHERE source='cloud'", null);
            try {
                while (c.moveToNext()) d.delete("action", "cardId=?", new String[]{String.valueOf(c.getLong(0))});
            } finally { c.close(); }
            d.delete("card", "source=?", new String[]{"cloud"});

            int added = 0;
            for (int i = 0; i < cards.length(); i++) {
                JSONObject card = cards.optJSONObject(i);
                if (card == null) continue;
                // Uppercased the same way importJson does, so the same UID from either path
                // compares equal.
                String uid = card.optString("uid", "").toUpperCase();
                if (uid.isEmpty()) continue;
                // An existing local (non-cloud) card for this uid wins, never turn it into a cloud card
                Cursor taken = d.rawQuery("SELECT id FROM card WHERE uid=? AND source<>'cloud'", new String[]{uid});
                boolean inUse;
                try { inUse = taken.moveToFirst(); } finally { taken.close(); }
                if (inUse) continue;

                ContentValues cv = new ContentValues();
                cv.put("uid", uid);
                cv.put("label", card.optString("label", ""));
                cv.put("ownerRef", card.optString("ref", ""));
                cv.put("ownerName", card.optString("name", ""));
                // Enabled only when status equals "active" ignoring case; a missing status counts
                // as active, and any other value disables the card.
                cv.put("enabled", "active".equalsIgnoreCase(card.optString("status", "active")) ? 1 : 0);
                cv.put("source", "cloud");
                cv.put("createdAt", System.currentTimeMillis());
                // A UID repeated later in the same payload breaks the UNIQUE constraint; insert
                // returns -1, so that card gets no steps and is not counted.
                long id = d.insert("card", null, cv);
                if (id > 0) {
                    JSONArray acts = steps.get(String.valueOf(card.optInt("routine", 0)));
                    for (int j = 0; acts != null && j < acts.length(); j++) {
                        JSONObject a = acts.optJSONObject(j);
                        if (a == null) continue;
                        ContentValues av = new ContentValues();
                        // Position is the array index, so skipped null entries leave gaps; a
                        // missing kind becomes "note".
                        av.put("cardId", id); av.put("kind", a.optString("kind", "note")); av.put("position", j);
                        JSONObject p = a.optJSONObject("params");
                        av.put("params", p == null ? "{}" : p.toString());
                        d.insert("action", null, av);
                    }
                    added++;
                }
            }
            d.setTransactionSuccessful();
            // setTransactionSuccessful has already run, so the endTransaction in finally commits
            // these changes before the count reaches the caller.
            return added;
        } catch (Exception e) {
            return -1; // a malformed payload must never wipe the local offline list
        } finally {
            d.endTransaction(); // rolls back the delete if anything above threw
        }
    }

    public int cloudCardCount() {
        // Counts only rows tagged 'cloud'; local and imported cards are excluded.
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM card WHERE source='cloud'", null);
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    // --------- Offline outbox ---------
    public void queue(String uid, String kind, boolean ok, String detail) {
        ContentValues v = new ContentValues();
        // A random UUID without dashes is the primary key; with CONFLICT_IGNORE a clashing guid
        // would drop the row without an error.
        v.put("guid", java.util.UUID.randomUUID().toString().replace("-", ""));
        v.put("uid", uid);
        // Formatted in the device's default time zone; Locale.US keeps the digits ASCII.
        v.put("at", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                .format(new java.util.Date()));
        v.put("kind", kind);
        v.put("result", ok ? "ok" : "failed");
        v.put("detail", detail);
        v.put("created", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("outbox", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Rows to upload, each {guid, uid, at, kind, result, detail}, oldest first. */
    public List<String[]> outbox(int limit) {
        List<String[]> out = new ArrayList<>();
        // Oldest first by epoch millis; rows created in the same millisecond have no fixed order
        // between them, and limit is pasted into the SQL.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT guid,uid,at,kind,result,detail FROM outbox ORDER BY created LIMIT " + limit, null);
        try {
            while (c.moveToNext())
                out.add(new String[]{c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getString(5)});
        } finally { c.close(); }
        return out;
    }

    /** Removes one outbox row by its guid. */
    public void dropOutbox(String guid) {
        // A guid that is not present deletes nothing.
        getWritableDatabase().delete("outbox", "guid=?", new String[]{guid});
    }

    public int outboxCount() {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM outbox", null);
        // Counts every queued row, whatever its result.
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    // --------- Export / import (the whole setup as one JSON file) ---------
    public String exportJson() {
        // Writes only uid, label, note, enabled and steps, with no ids, counters, source or owner
        // fields, so cloud cards exported here come back through importJson as local cards. Any
        // JSON failure returns a minimal document with an empty cards array.
        try {
            JSONArray arr = new JSONArray();
            for (Card k : cards()) {
                JSONObject card = new JSONObject();
                card.put("uid", k.uid); card.put("label", k.label); card.put("note", k.note);
                card.put("enabled", k.enabled);
                JSONArray acts = new JSONArray();
                for (Action a : k.actions) {
                    JSONObject ao = new JSONObject();
                    ao.put("kind", a.kind); ao.put("position", a.position); ao.put("params", a.params);
                    acts.put(ao);
                }
                card.put("actions", acts);
                arr.put(card);
            }
            JSONObject root = new JSONObject();
            // A format marker; importJson does not read it.
            root.put("tapkit", 1);
            root.put("exportedAt", System.currentTimeMillis());
            root.put("cards", arr);
            // Pretty-printed with a two-space indent.
            return root.toString(2);
        } catch (Exception e) { return "{\"tapkit\":1,\"cards\":[]}"; }
    }

    /** Import a previously exported file. Existing cards with the same UID are updated in place. */
    public int importJson(String json) {
        // Counts cards saved. There is no transaction, so an exception partway through keeps the
        // cards already imported and returns the count reached so far.
        int n = 0;
        try {
            JSONArray arr = new JSONObject(json).optJSONArray("cards");
            if (arr == null) return 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Card k = new Card();
                k.uid = o.optString("uid", "").toUpperCase();
                if (k.uid.isEmpty()) continue;
                k.label = o.optString("label", "");
                k.note = o.optString("note", "");
                k.enabled = o.optBoolean("enabled", true);
                // Reusing the existing id turns saveCard into an update instead of an insert; the
                // card keeps the name it has here.
                Card existing = byUid(k.uid);
                // Example: a local card "Front door" with UID X and a file entry for X labelled
                // "Door" keep "Front door", but note, enabled and all steps come from the file.
                if (existing != null) { k.id = existing.id; k.label = existing.label; }
                long cardId = saveCard(k);
                // Skips an entry when saveCard found neither an existing card nor a new row.
                if (cardId <= 0) continue;
                // The file's steps replace the card's steps entirely; they are not merged.
                getWritableDatabase().delete("action", "cardId=?", new String[]{String.valueOf(cardId)});
                JSONArray acts = o.optJSONArray("actions");
                for (int j = 0; acts != null && j < acts.length(); j++) {
                    JSONObject ao = acts.optJSONObject(j);
                    if (ao == null) continue;
                    Action a = new Action();
                    a.cardId = cardId; a.kind = ao.optString("kind", "note");
                    // Uses the file's position when present, otherwise the array index.
                    a.position = ao.optInt("position", j);
                    a.params = ao.optJSONObject("params");
                    if (a.params == null) a.params = new JSONObject();
                    saveAction(a);
                }
                n++;
            }
        } catch (Exception ignored) { }
        return n;
    }
}
