/*
 * Builds canned JSON answers for a visitor desk and for single pass lookups, filled with fixed
 * sample people and cards and stamped with the current local time. desk() returns a fixed day
 * summary; pass() varies the card and visitor fields according to the outcome string it is given,
 * using names from OUTCOMES among others. sha256 turns a string into lowercase hex, and the active
 * and apply hooks take a context and, for apply, an intent.
 */
package info.archana.tapkit;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Canned desk and pass answers for demo recordings. */
final class DebugDemo {

    // Outcome names that pass() can simulate
    static final String[] OUTCOMES = {"arrived", "again", "left", "expired", "early", "done", "card", "lost", "unknown"};

    private DebugDemo() {}

    private static JSONObject desk() {
        try {
            // Locale.UK with this pattern yields "yyyy-MM-dd HH:mm", so the first ten characters
            // are the date.
            String day = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.UK)
                    .format(new java.util.Date());
            String today = day.substring(0, 10);
            JSONObject o = new JSONObject();
            o.put("ok", true); o.put("site", "Demo Store"); o.put("device", "Front Desk");
            JSONArray onsite = new JSONArray();
            onsite.put(person("Demo Visitor", "Demo Store", "Facilities Manager", "09:12"));
            onsite.put(person("Sample Account", "Demo Clinic", "Head of Operations", "10:40"));
            // Company is left empty here.
            onsite.put(person("Demo User", "", "Reception", "11:05"));
            o.put("onsite", onsite);
            JSONArray expected = new JSONArray();
            // Expected people have not arrived, so since is empty.
            expected.put(person("Demo Contractor", "Demo Works", "Maintenance", ""));
            expected.put(person("Demo Guest", "Demo Hotel", "Managing Director", ""));
            o.put("expected", expected);
            JSONObject t = new JSONObject();
            // These totals are fixed numbers and are not computed from the arrays; onsite 3 and
            // expected 2 just match their entry counts.
            t.put("onsite", 3); t.put("expected", 2); t.put("arrived", 7); t.put("left", 4);
            o.put("today", t);
            o.put("passes", new JSONArray());
            // serverTime is always noon of the current day.
            o.put("serverTime", today + " 12:00:00");
            return o;
        } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Builds one person entry with name, company, host and since; the throws clause covers
     * JSONObject.put.
     */
    private static JSONObject person(String n, String c, String host, String since) throws Exception {
        JSONObject p = new JSONObject();
        p.put("name", n); p.put("company", c); p.put("host", host); p.put("since", since);
        return p;
    }

    /** A canned pass answer for the given outcome, or null if it could not be built. */
    static JSONObject pass(String outcome) {
        try {
            // Characters 11 onward are the HH:mm part, used as the pass time.
            String at = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.UK)
                    .format(new java.util.Date());
            String date = at.substring(0, 10);
            JSONObject o = new JSONObject();
            o.put("uid", "04D5296A6A1190");
            o.put("outcome", outcome);
            o.put("at", at.substring(11));
            o.put("said", "");
            // "unknown" gets no card object at all; every other outcome string does.
            if (!"unknown".equals(outcome)) {
                JSONObject card = new JSONObject();
                // Only "card" gives the staff card with an owner and ref; all other outcomes get
                // the visitor pass with empty owner and ref.
                card.put("label", "card".equals(outcome) ? "Staff card 14" : "Visitor pass 2");
                card.put("owner", "card".equals(outcome) ? "Demo User" : "");
                card.put("ref", "card".equals(outcome) ? "EMP-0014" : "");
                card.put("status", "lost".equals(outcome) ? "lost" : "active");
                o.put("card", card);
            }
            // These three outcomes carry a JSON null visitor; any other string, including ones not
            // in OUTCOMES, gets the onsite visitor built below.
            if ("card".equals(outcome) || "lost".equals(outcome) || "unknown".equals(outcome)) {
                o.put("visitor", JSONObject.NULL);
            } else {
                JSONObject v = new JSONObject();
                v.put("name", "Demo Visitor");
                v.put("company", "Demo Store");
                v.put("host", "Facilities Manager");
                v.put("purpose", "Quarterly maintenance review");
                // "left" and "done" mark the visitor as gone; every other outcome marks them
                // onsite.
                v.put("status", ("left".equals(outcome) || "done".equals(outcome)) ? "left" : "onsite");
                v.put("validFrom", date + " 09:00");
                // For "expired" the pass ends at 08:00, before its 09:00 start on the same day.
                v.put("validUntil", "expired".equals(outcome) ? date + " 08:00" : date + " 18:00");
                // "early" has no arrival time and a null minutes value.
                v.put("arrivedAt", "early".equals(outcome) ? "" : date + " 09:12");
                v.put("leftAt", "done".equals(outcome) ? date + " 11:30" : "");
                // 138 is the span from the 09:12 arrival to the 11:30 departure used for "done".
                v.put("minutes", "early".equals(outcome) ? JSONObject.NULL : 138);
                v.put("cardLabel", "Visitor pass 2");
                o.put("visitor", v);
            }
            return o;
        } catch (Exception e) { return null; }
    }

    /**
     * Returns 64 lowercase hex characters, or "" if the digest cannot be created.
     */
    private static String sha256(String s) {
        try {
            byte[] b = java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder h = new StringBuilder();
            // Masking with 0xff turns the signed byte into 0..255, so each byte prints as exactly
            // two hex digits.
            for (byte x : b) h.append(String.format("%02x", x & 0xff));
            return h.toString();
        } catch (Exception e) { return ""; }
    }

    static boolean active(Context ctx) {
        return false;
    }

    static boolean apply(Context ctx, Intent in) {
        return false;
    }
}
