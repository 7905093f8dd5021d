package cat.xoriguer.soci;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rep les transicions d'una zona i, si toca, avisa de les entrades lligades al lloc.
 *
 * Una entrada avisa si el seu gest concorda amb la transició (arribar o "sortir"),
 * o, sense gest, en arribar si té la llista oberta i els avisos de llocs actius.
 * Es guarda l'hora de l'avís per no repetir-lo abans de REPOS.
 */
public class LlocReceptor extends BroadcastReceiver {

    private static final long REPOS = 30 * 60 * 1000L; // 30 min entre avisos per la mateixa entrada

    @Override
    public void onReceive(Context ctx, Intent intent) {
        GeofencingEvent ev = GeofencingEvent.fromIntent(intent);
        // Failed events, or events with no geofences, are dropped without touching the store.
        if (ev == null || ev.hasError() || ev.getTriggeringGeofences() == null) return;
        int tr = ev.getGeofenceTransition();
        // Dwell counts as arriving; any other transition, i.e. exit, counts as leaving.
        boolean arribada = (tr == Geofence.GEOFENCE_TRANSITION_ENTER
                         || tr == Geofence.GEOFENCE_TRANSITION_DWELL);

        JSONObject d = Magatzem.llegeix(ctx);
        JSONArray llocs = d.optJSONArray("llocs");
        JSONArray entrades = d.optJSONArray("entrades");
        JSONObject ajustos = d.optJSONObject("ajustos");
        // Place reminders without a gesture default to on when the settings or the key are
        // missing.
        boolean avisLlocs = ajustos == null || ajustos.optBoolean("avisLlocs", true);
        if (llocs == null || entrades == null) return;

        long ara = System.currentTimeMillis();
        boolean canvi = false;
        List<String> frases = new ArrayList<>();
        String idAvis = null;

        for (Geofence g : ev.getTriggeringGeofences()) {
            String clau = null;
            for (int i = 0; i < llocs.length(); i++) {
                JSONObject z = llocs.optJSONObject(i);
                if (z != null && g.getRequestId().equals(z.optString("id"))) {
                    clau = z.optString("clau");
                    break;
                }
            }
            // A geofence whose request id matches no stored place is ignored.
            if (clau == null) continue;

            for (int i = 0; i < entrades.length(); i++) {
                JSONObject e = entrades.optJSONObject(i);
                if (e == null || e.optBoolean("fet")) continue;
                if (!clau.equals(e.optString("llocClau"))) continue;

                // Amb gest: avisa en arribar, o en marxar si és "sortir".
                // Sense gest: només en arribar, si la llista és oberta.
                JSONObject on = e.optJSONObject("on");
                boolean toca;
                // Fires when "is sortir" differs from "arrived": a sortir gesture fires on
                // leaving, any other gesture on arriving.
                if (on != null) toca = "sortir".equals(on.optString("t")) != arribada;
                else toca = arribada && avisLlocs && e.optBoolean("llistaOberta");
                if (!toca) continue;

                // Per entry, a transition within 30 minutes of the last notice stays silent, e.g.
                // leaving and coming back at once.
                if (ara - e.optLong("avisatLloc", 0) < REPOS) continue;

                String fr = e.optString("fraseLloc", "");
                // Entries without a phrase are neither notified nor stamped.
                if (fr.isEmpty()) continue;
                try { e.put("avisatLloc", ara); } catch (Exception ignored) { }
                canvi = true;
                Avisos.mostra(ctx, d, e, false, fr);
                frases.add(fr);
                idAvis = e.optString("id");
            }
        }

        if (!canvi) return;
        // Saved once, and only if at least one entry was stamped.
        Magatzem.desa(ctx, d);
        SociPlugin.avisaCanvi();
        String tot = String.join(" ", frases);
        // Amb un sol avís, obre la resposta per veu; si no, només el diu.
        if (Parla.pot(ctx, d)) {
            if (frases.size() == 1 && Respon.potEscoltar(ctx, d)) {
                Respon.obre(ctx, idAvis, tot, true);
            } else {
                // goAsync keeps the receiver alive while the phrases are spoken.
                Parla.diu(ctx, d, tot, goAsync());
            }
        }
    }
}
