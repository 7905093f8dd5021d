/*
 * Creates the app's notification channels and posts reminder and morning-summary notifications.
 * Before each post, canals is called so the channels exist. mostra builds the title and body from
 * a reminder JSON object. Unless the notification is a preview, it adds Done and +10 min buttons,
 * built by accio as broadcasts to Receptor, plus a voice-reply action from Respon. Each reminder
 * id is turned into a notification id by idNot, and treu later cancels that id. The summary uses
 * its own channel and a fixed id.
 */
package cat.xoriguer.soci;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

/**
 * Avisos locals: canals de notificació i notificacions amb botons (Fet,
 * +10 min, Respon amb la veu).
 */
final class Avisos {

    static final String CANAL = "recordatoris";
    static final String CANAL_RESUM = "resum";
    /**
     * Action strings set on the broadcast intents built by accio. FET goes on the Done button and
     * POSPOSA on the +10 min button.
     */
    static final String FET = "cat.xoriguer.soci.FET";
    static final String POSPOSA = "cat.xoriguer.soci.POSPOSA";
    static final String DEMA = "cat.xoriguer.soci.DEMA";

    private Avisos() {
    }

    static void canals(Context ctx, JSONObject ajustos) {
        // Channels only exist from API 26. Below that, nothing is created and the channel id
        // passed to the builder has no effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel canal = new NotificationChannel(CANAL,
                Magatzem.t(ajustos, "canal", "Recordatoris"),
                NotificationManager.IMPORTANCE_HIGH);
        canal.enableVibration(true);
        // Creating a channel whose id already exists is allowed, so repeating this on every post
        // keeps the labels in step with the current ajustos.
        nm.createNotificationChannel(canal);
        nm.createNotificationChannel(new NotificationChannel(CANAL_RESUM,
                Magatzem.t(ajustos, "canalResum", "Resum del matí"),
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    static int idNot(String id) {
        // Clearing the sign bit makes the hash a non-negative id. For example, a hash of -5
        // becomes 2147483643.
        return id.hashCode() & 0x7fffffff;
    }

    private static PendingIntent accio(Context ctx, String action, String id, int minuts) {
        Intent i = new Intent(ctx, Receptor.class).setAction(action)
                // URI única perquè els extres no es barregen amb altres accions.
                .setData(Uri.parse("soci://" + action + "/" + id + "/" + minuts));
        i.putExtra("id", id);
        i.putExtra("minuts", minuts);
        // The request code mixes action, id and minutes, so each button of each reminder gets its
        // own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the same triple is
        // built again.
        return PendingIntent.getBroadcast(ctx, (action + id + minuts).hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent obreApp(Context ctx) {
        // The fixed request code 7 means every caller shares one PendingIntent for opening
        // MainActivity. SINGLE_TOP reuses an activity that is already on top.
        return PendingIntent.getActivity(ctx, 7,
                new Intent(ctx, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void mostra(Context ctx, JSONObject ajustos, JSONObject rec, boolean previa) {
        mostra(ctx, ajustos, rec, previa, null, false);
    }

    static void mostra(Context ctx, JSONObject ajustos, JSONObject rec, boolean previa, String cos) {
        mostra(ctx, ajustos, rec, previa, cos, false);
    }

    /** @param cos text concret; null = frase habitual. */
    static void mostra(Context ctx, JSONObject ajustos, JSONObject rec, boolean previa,
                       String cos, boolean conPantallaCompleta) {
        // The channel must exist before notify on API 26 and later, so it is ensured on every
        // call.
        canals(ctx, ajustos);
        String id = rec.optString("id");
        String titol = rec.optString("text", "");
        // The title falls back from "text" to "lloc" to "Soci". For example, {"lloc":"Farmàcia"}
        // with no text gives the title "Farmàcia".
        if (titol.isEmpty()) titol = rec.optString("lloc", "Soci");
        if (cos == null) {
            // A preview prefers "frasePrevia" and falls back to "frase". A normal reminder uses
            // "frase", and both end at an empty string.
            cos = previa ? rec.optString("frasePrevia", rec.optString("frase", ""))
                    : rec.optString("frase", "");
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, CANAL)
                .setSmallIcon(R.drawable.ic_stat_soci)
                .setColor(0xFFF2650F)
                .setContentTitle(titol)
                .setContentText(cos)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(cos))
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(obreApp(ctx))
                .setAutoCancel(true);
        // Previews get no buttons and no full-screen intent. Only the real reminder can be acted
        // on.
        if (!previa) {
            // Done sends 0 minutes and +10 min sends 10. These reach the receiver as the "minuts"
            // extra.
            nb.addAction(0, Magatzem.t(ajustos, "fet", "Fet"), accio(ctx, FET, id, 0))
                    .addAction(0, Magatzem.t(ajustos, "m10", "+10 min"),
                            accio(ctx, POSPOSA, id, 10))
                    .addAction(R.drawable.ic_stat_soci,
                            "\uD83C\uDFA4 " + Magatzem.t(ajustos, "respon", "Respon"),
                            Respon.pi(ctx, id, cos, false));
            if (conPantallaCompleta) {
                nb.setFullScreenIntent(Respon.pi(ctx, id, cos, true), true);
            }
        }
        try {
            // A preview is posted at idNot(id)+1, so it does not replace the main reminder. treu
            // cancels only the main id, so the preview is not removed by it.
            NotificationManagerCompat.from(ctx).notify(
                    previa ? idNot(id) + 1 : idNot(id), nb.build());
        } catch (SecurityException ignorat) {
            // Sense permís de notificacions.
        }
    }

    static void resum(Context ctx, JSONObject ajustos, String text) {
        canals(ctx, ajustos);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, CANAL_RESUM)
                .setSmallIcon(R.drawable.ic_stat_soci)
                .setColor(0xFFF2650F)
                .setContentTitle(Magatzem.t(ajustos, "canalResum", "Resum del matí"))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(obreApp(ctx))
                .setAutoCancel(true);
        try {
            // The fixed id 1 makes each new summary replace the previous one instead of stacking.
            NotificationManagerCompat.from(ctx).notify(1, nb.build());
        } catch (SecurityException ignorat) {
        }
    }

    static void treu(Context ctx, String id) {
        // Only the main reminder id is cancelled. The preview posted at id+1 is left in place.
        NotificationManagerCompat.from(ctx).cancel(idNot(id));
    }
}
