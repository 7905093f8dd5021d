package cat.xoriguer.soci;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * La capsa (widget) de la pantalla d'inici.
 *
 * Mostra una sola entrada: la pendent datada que toca més aviat.
 * Només llegeix la memòria local. Toca el micro per escoltar o el text per obrir l'app.
 */
public class Giny extends AppWidgetProvider {

    /**
     * The system calls this on each update period and when a widget is added; it only redraws the
     * given ids.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        pinta(context, mgr, ids);
    }

    /** Torna a pintar la capsa, si n'hi ha alguna penjada. */
    static void actualitza(Context c) {
        // Does nothing when no widget is placed, so it can be called after any change to the
        // store.
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, Giny.class));
        if (ids != null && ids.length > 0) pinta(c, mgr, ids);
    }

    /** Obre l'app i demana escoltar (la mateixa lògica que l'assistent). */
    static PendingIntent escolta(Context c) {
        Intent i = new Intent(c, MainActivity.class)
                .setAction(MainActivity.ESCOLTA)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 11 with FLAG_UPDATE_CURRENT means every call returns the same
        // PendingIntent, refreshed, not a new one per widget.
        return PendingIntent.getActivity(c, 11, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void pinta(Context c, AppWidgetManager mgr, int[] ids) {
        // The store is read once, and the same two lines go to every placed widget.
        String[] txt = proper(Magatzem.llegeix(c));
        for (int id : ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.giny);
            v.setTextViewText(R.id.giny_titol, txt[0]);
            v.setTextViewText(R.id.giny_text, txt[1]);
            v.setOnClickPendingIntent(R.id.giny_mic, escolta(c));       // micro: escoltar
            v.setOnClickPendingIntent(R.id.giny_cos, Avisos.obreApp(c)); // text: app
            mgr.updateAppWidget(id, v);
        }
    }

    /** Dues línies: el dia i l'hora de la pròxima entrada, i el seu text (amb el lloc). */
    private static String[] proper(JSONObject d) {
        JSONArray es = d.optJSONArray("entrades");
        // One minute of grace, so an entry due in the current minute is still shown rather than
        // vanishing at its start.
        LocalDateTime ara = LocalDateTime.now().minusMinutes(1);
        JSONObject millor = null;
        LocalDateTime quan = null;
        if (es != null) {
            for (int i = 0; i < es.length(); i++) {
                JSONObject e = es.optJSONObject(i);
                if (e == null || e.optBoolean("fet")) continue;
                LocalDateTime q = Magatzem.data(e.optString("quan", null));
                // Undated, unparsable or past entries are skipped. On equal times the earlier
                // entry in the list is kept.
                if (q == null || q.isBefore(ara)) continue;
                if (quan == null || q.isBefore(quan)) { quan = q; millor = e; }
            }
        }
        String titol = Magatzem.t(d, "apunta", "Apunta");
        if (millor == null) {
            return new String[]{titol, Magatzem.t(d, "res", "Res pendent")};
        }
        Locale loc = Locale.forLanguageTag(Magatzem.llengua(d));
        LocalDate dia = quan.toLocalDate();
        LocalDate avui = LocalDate.now();
        String part;
        // Today shows only the time, e.g. "09:30"; tomorrow shows "Demà 09:30"; 2 to 6 days ahead,
        // the short weekday; from 7 days on, the day and short month.
        if (dia.equals(avui)) part = "";
        else if (dia.equals(avui.plusDays(1))) {
            part = Magatzem.t(d, "dema", "Demà") + " ";
        } else if (dia.isBefore(avui.plusDays(7))) {
            part = dia.getDayOfWeek().getDisplayName(TextStyle.SHORT, loc) + " ";
        } else {
            DateTimeFormatter f = DateTimeFormatter.ofPattern("d MMM", loc);
            part = dia.format(f) + " ";
        }
        part += String.format(loc, "%02d:%02d", quan.getHour(), quan.getMinute());
        String text = millor.optString("text", "");
        String lloc = millor.optString("lloc", "");
        // The place is appended only if the text does not already name it, ignoring case: text "Pa
        // a la fleca" with place "Fleca" stays as it is.
        String linia2 = (lloc.isEmpty() || text.toLowerCase(loc).contains(lloc.toLowerCase(loc)))
                ? text : text + " · " + lloc;
        return new String[]{part, linia2};
    }
}
