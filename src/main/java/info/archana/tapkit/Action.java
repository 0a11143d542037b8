/*
 * Action holds one routine step as a kind string plus a JSON object of string fields, along with
 * id, cardId and position. The methods s, i and put read and write those fields and tolerate a
 * null params object and unparsable numbers. The methods title, summary, colour and icon switch on
 * kind to produce display text and resource ids, and fall back to defaults for unrecognised kinds.
 * Card.routineSummary joins title and summary into its one-line description, and kinds gives the
 * order of the add-step menu.
 */
package info.archana.tapkit;

import org.json.JSONObject;

/**
 * One step of a routine.
 *
 * <p>An action is just a small JSON object (kind + fields).</p>
 */
public class Action {

    /**
     * These strings are the values stored in kind; a new kind needs a case in title, summary,
     * colour and icon, or it silently gets each default.
     */
    public static final String URL    = "url";     // open a link in the browser
    public static final String WIFI   = "wifi";    // join Wi-Fi
    public static final String HOOK   = "hook";    // call a URL
    public static final String TOGGLE = "toggle";  // two URLs, on and off
    public static final String APP    = "app";     // launch an installed app
    public static final String NAV    = "nav";     // navigate to a destination
    public static final String MSG    = "msg";     // SMS or WhatsApp, pre-filled, awaits send
    public static final String EMAIL  = "email";   // email, pre-filled, awaits send
    public static final String DIAL   = "dial";    // opens dialler with the number filled in
    public static final String TIMER  = "timer";   // set a countdown timer
    public static final String ALARM  = "alarm";   // set an alarm
    public static final String TORCH  = "torch";   // torch on/off/toggle
    public static final String SOUND  = "sound";   // ring / vibrate / silent
    public static final String SPEAK  = "speak";   // say it out loud
    public static final String SHARE  = "share";   // open the share sheet
    public static final String TEXT   = "text";    // copy to clipboard
    public static final String NOTE   = "note";    // just show a message
    public static final String WHEN   = "when";    // run only between two hours
    public static final String CONFIRM= "confirm"; // ask YES/NO before continuing
    public static final String UNLOCK = "unlock";  // fingerprint, face or PIN gate
    public static final String WAIT   = "wait";    // pause between steps
    /** Run only on the listed days. */
    public static final String DAYS   = "days";

    public static final String ONWIFI = "onwifi";   // only run on this network

    /**
     * A no-argument Action starts as a link step; kind must not be null, because switching on a
     * null String throws NullPointerException.
     */
    public String kind = URL;
    public long id;
    public long cardId;
    public int position;
    /**
     * Every field is written as a string through put, and s reads it back with optString, so
     * numbers are stored as text and parsed on demand by i.
     */
    public JSONObject params = new JSONObject();

    public Action() {}

    public Action(String kind) {
        this.kind = kind;
    }

    /** Field accessors; a missing params object reads as empty. */
    public String s(String key) {
        // A missing key and a null params object both read as "", so callers test isEmpty() rather
        // than null.
        return params == null ? "" : params.optString(key, "");
    }

    public int i(String key, int def) {
        try {
            // Trimming lets " 5 " parse as 5; an empty value returns def, and text such as "5.5"
            // or an out-of-range number throws inside parseInt and also returns def.
            String v = s(key).trim();
            if (v.isEmpty()) return def;
            return Integer.parseInt(v);
        } catch (Exception e) {
            return def;
        }
    }

    public void put(String key, String value) {
        try {
            if (params == null) {
                params = new JSONObject();
            }
            // A null value is stored as "" so the key still exists and reads back empty; any
            // exception is swallowed, leaving params as it was.
            params.put(key, value == null ? "" : value);
        } catch (Exception ignored) {}
    }

    /** Short readable name of the step's kind. */
    public String title() {
        // An unrecognised kind falls through to default, which shows the raw kind string.
        switch (kind) {
            case URL:    return "Open a link";
            case WIFI:   return "Join Wi-Fi";
            case HOOK:   return "Send a webhook";
            case TOGGLE: return "Toggle (on / off)";
            case APP:    return "Open an app";
            case NAV:    return "Navigate to";
            case MSG:    return "Prepare a message";
            case EMAIL:  return "Prepare an email";
            case DIAL:   return "Dial a number";
            case TIMER:    return "Set a timer";
            case ALARM:    return "Set an alarm";
            case TORCH:    return "Torch";
            case SOUND:    return "Ringer";
            case SPEAK:    return "Say it out loud";
            case SHARE:  return "Share text";
            case TEXT:   return "Copy text";
            case NOTE:   return "Show a note";
            case WHEN:   return "Only between";
            case CONFIRM:return "Ask first";
            case UNLOCK: return "Require unlock";
            case DAYS:   return "Only on these days";
            case ONWIFI: return "Only on this Wi-Fi";
            case WAIT:   return "Wait";
            default:     return kind;
        }
    }

    /** The detail half of the line. */
    public String summary() {
        switch (kind) {
            case URL:    return s("url");
            // For example, ssid "Home" with an empty pass gives "Home  (open network)".
            case WIFI:   return s("ssid") + (s("pass").isEmpty() ? "  (open network)" : "");
            // An empty method shows as GET, so a hook without a method reads as "GET  " followed
            // by the url.
            case HOOK:   return (s("method").isEmpty() ? "GET" : s("method")) + "  " + s("url");
            case TOGGLE: return "on: " + s("urlOn") + "   off: " + s("urlOff");
            // The human label wins over the package name; when both are empty the result is "".
            case APP:    return s("label").isEmpty() ? s("pkg") : s("label");
            case NAV:    return s("dest");
            case MSG:
                // via is compared case-insensitively, and any other value, including empty, is
                // shown as SMS.
                boolean wa = "whatsapp".equalsIgnoreCase(s("via"));
                return (wa ? "WhatsApp " : "SMS ") + s("number") + " — " + s("text");
            case DIAL:   return s("number");
            // For example, mins "10" and label "Tea" give "10 min · Tea"; missing or bad mins
            // shows 0.
            case TIMER:    return i("mins", 0) + " min" + (s("label").isEmpty() ? "" : " · " + s("label"));
            case TORCH:    return s("mode").isEmpty() ? "toggle" : s("mode");
            case SPEAK:    return s("text");
            case TEXT:   return s("text");
            case NOTE:   return s("text");
            case WHEN:   return s("from") + " and " + s("to");
            case CONFIRM:return s("text").isEmpty() ? "Are you sure?" : s("text");
            case UNLOCK: return "fingerprint, face or PIN";
            case DAYS:  return s("days").isEmpty() ? "any day" : s("days");
            case ONWIFI:return s("ssid").isEmpty() ? "any network" : s("ssid");
            // Missing or unparsable ms shows the 1000 default, the same fallback i applies for any
            // caller using that default.
            case WAIT:   return i("ms", 1000) + " ms";
            // EMAIL, ALARM, SOUND and SHARE have no case here, so their summary is "", and a
            // single-step card shows its title followed by an empty detail.
            default:     return "";
        }
    }

    public int colour() {
        switch (kind) {
            // Gate kinds that can stop a routine (confirm, when, unlock, onwifi, days) share the
            // warn colour; kinds not listed, such as TIMER or TEXT, fall to a_text.
            case MSG: case NAV: case DIAL: case EMAIL: case SHARE: return R.color.a_dial;
            case HOOK: case TOGGLE:        return R.color.a_hook;
            case WIFI:                     return R.color.a_wifi;
            case APP:                      return R.color.a_app;
            case URL:                      return R.color.a_url;
            case CONFIRM: case WHEN:
            case UNLOCK: case ONWIFI: case DAYS:                   return R.color.warn;
            default:                       return R.color.a_text;
        }
    }

    /**
     * Several kinds share drawables: EMAIL uses ic_msg, WHEN and WAIT use ic_wait, ONWIFI uses
     * ic_wifi, and TEXT, NOTE and unknown kinds use ic_note.
     */
    public int icon() {
        switch (kind) {
            case URL:    return R.drawable.ic_link;
            case WIFI:   return R.drawable.ic_wifi;
            case HOOK:   return R.drawable.ic_hook;
            case TOGGLE: return R.drawable.ic_toggle;
            case APP:    return R.drawable.ic_app;
            case NAV:    return R.drawable.ic_nav;
            case MSG:    return R.drawable.ic_msg;
            case EMAIL:  return R.drawable.ic_msg;
            case DIAL:   return R.drawable.ic_dial;
            case TIMER:    return R.drawable.ic_timer;
            case ALARM:    return R.drawable.ic_alarm;
            case TORCH:    return R.drawable.ic_torch;
            case SOUND:    return R.drawable.ic_sound;
            case SPEAK:    return R.drawable.ic_speak;
            case SHARE:  return R.drawable.ic_share;
            case TEXT: case NOTE: return R.drawable.ic_note;
            case WHEN:   return R.drawable.ic_wait;
            case CONFIRM:return R.drawable.ic_confirm;
            case UNLOCK: return R.drawable.ic_lock;
            case ONWIFI: return R.drawable.ic_wifi;
            case WAIT:   return R.drawable.ic_wait;
            case DAYS:  return R.drawable.ic_days;
            default: return R.drawable.ic_note;
        }
    }

    /** Every kind offered in the add-step menu. */
    public static String[] kinds() {
        // A fresh array is built on each call, so callers may reorder it freely; it lists all 23
        // kind constants, with the gate kinds grouped at the end of the menu.
        return new String[] {
                URL, WIFI, HOOK, TOGGLE,
                APP, NAV, MSG, EMAIL, DIAL,
                TIMER, ALARM, TORCH, SOUND,
                SPEAK, SHARE, TEXT, NOTE,
                CONFIRM, UNLOCK, WAIT, WHEN, DAYS, ONWIFI
        };
    }
}
