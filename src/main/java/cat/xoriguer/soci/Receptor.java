package cat.xoriguer.soci;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rep les alarmes (recordatori, avís previ i resum del matí), els botons de les notificacions
 * (Fet, +10 min, Demà) i l'engegada del mòbil, que torna a programar-ho tot.
 */
public class Receptor extends BroadcastReceiver {

    static final String AVIS = "cat.xoriguer.soci.AVIS";
    static final String PREVIA = "cat.xoriguer.soci.PREVIA";
    static final String RESUM = "cat.xoriguer.soci.RESUM";

    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm");

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String a = intent.getAction();
        if (a == null) return;
        String id = intent.getStringExtra("id");
        switch (a) {
            case Avisos.FET:
            case Avisos.POSPOSA:
            case Avisos.DEMA:
                aplica(ctx, a, id, intent.getIntExtra("minuts", 0));
                break;
            case AVIS:
            case PREVIA: {
                JSONObject d = Magatzem.llegeix(ctx);
                JSONObject e = Magatzem.busca(d, id);
                // Una entrada esborrada o feta ja no avisa.
                if (e == null || e.optBoolean("fet")) return;
                if (PREVIA.equals(a)) {
                    Avisos.mostra(ctx, d, e, true);
                    return;
                }
                int mode = Respon.mode(ctx, d);
                String frase = e.optString("frase", "");
                Avisos.mostra(ctx, d, e, false, null, mode == 2);
                if (mode == 1) Respon.obre(ctx, id, frase, true);
                else if (mode == 0 && Parla.pot(ctx, d)) Parla.diu(ctx, d, frase, goAsync());
                break;
            }
            case RESUM:
                resum(ctx);
                Copies.diaria(ctx);
                programa(ctx);
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                programa(ctx);
                Llocs.reprograma(ctx);
                break;
        }
    }

    /** Aplica una resposta (Avisos.FET, POSPOSA o DEMA) a l'entrada id. */
    static void aplica(Context ctx, String accio, String id, int minuts) {
        JSONObject d = Magatzem.llegeix(ctx);
        JSONObject e = Magatzem.busca(d, id);
        Avisos.treu(ctx, id);
        // Una entrada que ja no hi és només perd la notificació.
        if (e == null) return;
        LocalDateTime ara = LocalDateTime.now();
        try {
            if (Avisos.FET.equals(accio)) {
                // Una entrada que es repeteix passa a la pròxima vegada; les altres queden fetes.
                if (!Magatzem.avancaRepeticio(e, ara)) e.put("fet", true);
            } else if (Avisos.POSPOSA.equals(accio)) {
                e.put("quan", Magatzem.text(ara.plusMinutes(minuts)));
            } else if (Avisos.DEMA.equals(accio)) {
                // Demà a la mateixa hora de l'entrada, o a l'hora d'ara si no en té.
                LocalDateTime q = Magatzem.data(e.optString("quan", null));
                e.put("quan", Magatzem.text(ara.toLocalDate().plusDays(1)
                        .atTime((q != null ? q : ara).toLocalTime())));
            }
        } catch (Exception ignorat) { }
        Magatzem.desa(ctx, d);
        programa(ctx);
        Llocs.reprograma(ctx);
        Giny.actualitza(ctx);
        SociPlugin.avisaCanvi();
    }

    /** Una alarma per a cada recordatori i avís previ pendents, i una per al pròxim resum. */
    static void programa(Context ctx) {
        JSONObject d = Magatzem.llegeix(ctx);
        long ara = System.currentTimeMillis();
        JSONArray es = d.optJSONArray("entrades");
        for (int i = 0; es != null && i < es.length(); i++) {
            JSONObject e = es.optJSONObject(i);
            if (e == null || e.optBoolean("fet")) continue;
            String id = e.optString("id");
            alarma(ctx, AVIS, id, Magatzem.data(e.optString("quan", null)), ara);
            alarma(ctx, PREVIA, id, Magatzem.data(e.optString("previa", null)), ara);
        }
        JSONObject aj = d.optJSONObject("ajustos");
        LocalDateTime resum = LocalDate.now().atTime(
                Magatzem.hora(aj == null ? null : aj.optString("resum", null), 8, 0));
        if (Magatzem.ms(resum) <= ara) resum = resum.plusDays(1);
        alarma(ctx, RESUM, "", resum, ara);
    }

    private static void alarma(Context ctx, String accio, String id, LocalDateTime quan, long ara) {
        long t = quan == null ? 0 : Magatzem.ms(quan);
        if (t <= ara) return;
        // Com a Avisos.accio, la URI separa els PendingIntent de cada entrada i acció.
        Intent i = new Intent(ctx, Receptor.class).setAction(accio)
                .setData(Uri.parse("soci://" + accio + "/" + id))
                .putExtra("id", id);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, (accio + id).hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
        } catch (SecurityException senseExactes) {
            // Sense permís d'alarmes exactes, una d'aproximada.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
        }
    }

    /** El resum del matí: les entrades pendents d'avui i els esdeveniments, per ordre d'hora. */
    private static void resum(Context ctx) {
        JSONObject d = Magatzem.llegeix(ctx);
        LocalDate avui = LocalDate.now();
        List<Map.Entry<Long, String>> linies = new ArrayList<>();
        JSONArray es = d.optJSONArray("entrades");
        for (int i = 0; es != null && i < es.length(); i++) {
            JSONObject e = es.optJSONObject(i);
            if (e == null || e.optBoolean("fet")) continue;
            LocalDateTime q = Magatzem.data(e.optString("quan", null));
            if (q == null || !q.toLocalDate().equals(avui)) continue;
            linies.add(new AbstractMap.SimpleEntry<>(Magatzem.ms(q),
                    q.format(HORA) + " " + e.optString("text", "")));
        }
        for (Calendari.Esdeveniment ev : Calendari.entre(ctx, Magatzem.ms(avui.atStartOfDay()),
                Magatzem.ms(avui.plusDays(1).atStartOfDay()))) {
            linies.add(new AbstractMap.SimpleEntry<>(ev.inici, ev.totDia ? ev.titol
                    : Magatzem.deMs(ev.inici).format(HORA) + " " + ev.titol));
        }
        if (linies.isEmpty()) return;
        linies.sort(Map.Entry.comparingByKey());
        List<String> text = new ArrayList<>();
        for (Map.Entry<Long, String> l : linies) text.add(l.getValue());
        Avisos.resum(ctx, d, String.join("\n", text));
    }
}
