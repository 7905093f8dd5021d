/*
 * Keeps all app data as one JSON text, stored under the key "dades" in the private shared
 * preferences named "soci", and provides the date arithmetic for entries. llegeix returns an
 * object with "entrades" and "ajustos" added when they are missing, and an empty structure when
 * the stored text cannot be parsed; desa writes the whole text back. Each single read or write
 * holds PANY, but a caller's read, change and save spans separate lock holds. Dates are kept as
 * local "yyyy-MM-dd'T'HH:mm" text; seguent, nthDia and avancaRepeticio move repeating entries
 * forward. t and llengua read custom texts and the language from ajustos.
 */
package cat.xoriguer.soci;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * El magatzem de dades (les entrades i els ajustos), desat com a text JSON a les
 * preferències compartides.
 *
 * Llegir i desar van amb exclusió mútua sobre PANY.
 */
final class Magatzem {

    /**
     * Package-visible, so code outside this class can also hold the same lock.
     */
    static final Object PANY = new Object();

    private Magatzem() { }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("soci", Context.MODE_PRIVATE);
    }

    static String llegeixText(Context c) {
        // Null when nothing has been saved yet.
        return prefs(c).getString("dades", null);
    }

    static JSONObject llegeix(Context c) {
        synchronized (PANY) {
            try {
                String raw = llegeixText(c);
                JSONObject d = raw == null ? new JSONObject() : new JSONObject(raw);
                // The keys are added only when absent; an existing key of another type is left
                // unchanged.
                if (!d.has("entrades")) d.put("entrades", new JSONArray());
                if (!d.has("ajustos")) d.put("ajustos", new JSONObject());
                return d;
            } catch (Exception e) {
                // Any parse error gives a fresh empty structure; the stored text stays as it is
                // until the next desa replaces it.
                return buit();
            }
        }
    }

    private static JSONObject buit() {
        JSONObject d = new JSONObject();
        try {
            d.put("entrades", new JSONArray());
            d.put("ajustos", new JSONObject());
        } catch (Exception ignored) { }
        return d;
    }

    /** Desa el text tal qual. */
    static void desa(Context c, String text) {
        synchronized (PANY) {
            // apply updates the preferences in memory at once and writes to disk in the
            // background; the lock covers only this edit.
            prefs(c).edit().putString("dades", text).apply();
        }
    }

    static void desa(Context c, JSONObject dades) {
        // Serialises the whole object, so changes made in place to an entry from llegeix reach
        // storage only through this call.
        desa(c, dades.toString());
    }

    /**
     * Returns the first entry whose "id" matches, or null if there is no entries array, the id is
     * null or nothing matches.
     */
    static JSONObject busca(JSONObject dades, String id) {
        JSONArray es = dades.optJSONArray("entrades");
        if (es == null || id == null) return null;
        for (int i = 0; i < es.length(); i++) {
            JSONObject e = es.optJSONObject(i);
            if (e != null && id.equals(e.optString("id"))) return e;
        }
        return null;
    }

    // Format ISO sense segons.
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");

    /** Llegeix una data ISO (els segons, si n'hi ha, s'ignoren) com a data local. */
    static LocalDateTime data(String s) {
        // Needs the 16 characters of "yyyy-MM-ddTHH:mm"; the literal text "null" is treated as no
        // date.
        if (s == null || s.length() < 16 || "null".equals(s)) return null;
        try {
            // Anything after the minutes, such as seconds or a zone offset, is cut off, so the
            // value is always read as local time.
            return LocalDateTime.parse(s.substring(0, 16), ISO);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The reverse of data; seconds are lost.
     */
    static String text(LocalDateTime d) {
        return d.format(ISO);
    }

    static long ms(LocalDateTime d) {
        // Interprets the local time in the device's default zone.
        return d.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static LocalDateTime deMs(long ms) {
        return LocalDateTime.ofInstant(
                Instant.ofEpochMilli(ms), ZoneId.systemDefault());
    }

    /** "09:30" → LocalTime, amb retrocés. */
    static LocalTime hora(String s, int horaDef, int minDef) {
        try {
            // A null s, text without a colon such as "9", or an out-of-range value such as "25:00"
            // throws, and the default time is used instead.
            String[] p = s.split(":");
            return LocalTime.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
        } catch (Exception e) {
            return LocalTime.of(horaDef, minDef);
        }
    }

    /**
     * Avança un moment segons el tipus de repetició: "dia", "setmana",
     * "mes" (ordinal opcional) i "any".
     */
    static LocalDateTime seguent(JSONObject r, LocalDateTime d) {
        // A missing rule or date gives null, and so does an unknown type (default branch).
        if (r == null || d == null) return null;
        String t = r.optString("t");
        // A missing n, or an n below 1, is treated as 1.
        int n = Math.max(1, r.optInt("n", 1));
        switch (t) {
            case "dia":
                return d.plusDays(n);
            case "any":
                return d.plusYears(n);
            case "setmana": {
                // When n is greater than 1, the "dies" list is ignored.
                if (n > 1) return d.plusWeeks(n);
                JSONArray dies = r.optJSONArray("dies");
                if (dies == null || dies.length() == 0) return d.plusWeeks(1);
                // Days use ISO numbers, 1 = Monday to 7 = Sunday, and the search starts tomorrow.
                // Example: from Friday (5) with dies [1,3], k = 1 is Saturday (6), k = 2 is Sunday
                // (7) and k = 3 is Monday (1), which is returned.
                for (int k = 1; k <= 7; k++) {
                    LocalDateTime c = d.plusDays(k);
                    int dia = c.getDayOfWeek().getValue();
                    for (int i = 0; i < dies.length(); i++) {
                        if (dies.optInt(i) == dia) return c;
                    }
                }
                // Reached only when no value in "dies" is a weekday from 1 to 7.
                return d.plusWeeks(1);
            }
            case "mes": {
                // The nth-weekday form moves one month at a time and ignores n.
                int nth = r.optInt("nth", 0);
                if (nth != 0) {
                    int dsem = r.optInt("dsem", 1);
                    // Starting from day 1 keeps plusMonths from clamping the day.
                    LocalDate ref = d.toLocalDate().withDayOfMonth(1);
                    // Searches up to 24 months for a month where the nth weekday exists (for
                    // example, a fifth Friday) and returns null if none is found.
                    for (int i = 0; i < 24; i++) {
                        ref = ref.plusMonths(1);
                        LocalDate c = nthDia(ref, nth, dsem);
                        if (c != null) return LocalDateTime.of(c, d.toLocalTime());
                    }
                    return null;
                }
                // Without a stored "dia", the current day is used and then clamped to the month's
                // length. Example: the 31st with n = 1 from January gives 28 or 29 February, and
                // later steps carry that clamped day forward.
                int dia = r.optInt("dia", d.getDayOfMonth());
                LocalDate ref = d.toLocalDate().withDayOfMonth(1).plusMonths(n);
                int last = ref.lengthOfMonth();
                return LocalDateTime.of(ref.withDayOfMonth(Math.min(dia, last)), d.toLocalTime());
            }
            default:
                return null;
        }
    }

    /** N-èsim dia de la setmana dsem (1..7 dilluns..diumenge), o l'últim si n <= 0, dins del mes de d. */
    static LocalDate nthDia(LocalDate d, int n, int dsem) {
        LocalDate p = d.withDayOfMonth(1);
        if (n > 0) {
            int dow = p.getDayOfWeek().getValue();
            // Days from the 1st to the first dsem, plus whole weeks. Example: a month starting on
            // Wednesday (3) with dsem Monday (1) gives (1−3+7)%7+1 = 6, so the first Monday is the
            // 6th and n = 2 gives the 13th. Past the end of the month the result is null.
            int offset = (dsem - dow + 7) % 7 + 1 + (n - 1) * 7;
            if (offset > p.lengthOfMonth()) return null;
            return p.withDayOfMonth(offset);
        }
        LocalDate ult = p.withDayOfMonth(p.lengthOfMonth());
        int dow = ult.getDayOfWeek().getValue();
        // Steps back from the last day. Example: if the last day is a Thursday (4) and dsem is
        // Monday (1), (4−1+7)%7 = 3 days back.
        return ult.minusDays((dow - dsem + 7) % 7);
    }

    /** Passa la fitxa al pròxim esdeveniment futur segons la seva repetició. */
    static boolean avancaRepeticio(JSONObject e, LocalDateTime ara) {
        JSONObject r = e.optJSONObject("rep");
        LocalDateTime d = data(e.optString("quan", null));
        // Only entries with a rule and a valid date that is not after ara are moved; otherwise
        // this returns false and the entry is unchanged.
        if (r == null || d == null || d.isAfter(ara)) return false;
        // Steps until the date is strictly after ara, for example from yesterday 09:00 on a daily
        // rule to today or tomorrow 09:00. After 2000 steps the date reached is saved even if it
        // is not yet after ara.
        for (int guard = 0; guard < 2000 && !d.isAfter(ara); guard++) {
            d = seguent(r, d);
            // If a step gives null, the entry keeps its old date and the result is false.
            if (d == null) return false;
        }
        // Stored without seconds; a failed put is ignored and true is still returned.
        try { e.put("quan", text(d)); } catch (Exception ignored) { }
        return true;
    }

    // --- Textos personalitzables i llengua, dels ajustos ---

    /** Un text dels ajustos si n'hi ha, o per defecte. Buit = "per defecte". */
    static String t(JSONObject d, String clau, String def) {
        // Looks in ajustos.textos; a missing ajustos or textos gives the default.
        JSONObject ajustos = d.optJSONObject("ajustos");
        JSONObject txt = ajustos == null ? null : ajustos.optJSONObject("textos");
        String s = txt == null ? null : txt.optString(clau, null);
        // An empty custom text counts as not set.
        return (s == null || s.isEmpty()) ? def : s;
    }

    /** La llengua de veu i de les frases: ca|es|fr|en → ca-ES|es-ES|fr-FR|en-GB. */
    static String llengua(JSONObject d) {
        JSONObject ajustos = d.optJSONObject("ajustos");
        // A missing ajustos object or llengua key means "ca".
        String l = ajustos == null ? "ca" : ajustos.optString("llengua", "ca");
        switch (l) {
            case "es": return "es-ES";
            case "fr": return "fr-FR";
            case "en": return "en-GB";
            // Any unknown code also maps to Catalan; Giny turns the returned tag into a Locale.
            default:   return "ca-ES";
        }
    }
}
