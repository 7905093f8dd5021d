/*
 * Drives Receptor the way Android would: each test stores JSON entries with desa, has
 * Receptor.programa schedule alarms, then reads back the intents saved in the pending alarms and
 * replays them into a fresh Receptor's onReceive. Button presses go the same way, replaying the
 * saved intent of a notification action. The shadow alarm manager is the shared state the helpers
 * search by action and "id" extra. The checks cover notifications, spoken text and the entries as
 * stored afterwards.
 */
package cat.xoriguer.soci;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Els recordatoris a la seva hora, els botons, el resum del matí i les regles de programa i aplica. */
public class ReceptorTest extends Prova {

    /**
     * Shadow of the context's AlarmManager, the place where the alarms that programa set can be
     * listed.
     */
    private ShadowAlarmManager alarmes() {
        return shadowOf(ctx.getSystemService(AlarmManager.class));
    }

    /** L'alarma programada per a aquesta acció i entrada, o null. */
    private ShadowAlarmManager.ScheduledAlarm programada(String accio, String id) {
        // Linear scan in which the first alarm whose intent matches both the action and the "id"
        // extra wins; the summary alarm is looked up with id "", so its intent must carry an empty
        // "id" extra, since "".equals(null) is false.
        for (ShadowAlarmManager.ScheduledAlarm a : alarmes().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (accio.equals(i.getAction()) && id.equals(i.getStringExtra("id"))) return a;
        }
        // Null means nothing was scheduled, which the tests assert to prove that programa skipped
        // an entry.
        return null;
    }

    /** L'intent que aquesta alarma dona al Receptor. */
    private Intent alarma(String accio, String id) {
        // No null check: if the alarm was never scheduled this throws and fails the test.
        return shadowOf(programada(accio, id).operation).getSavedIntent();
    }

    /** Prem el botó d'una notificació, com ho fa el sistema. */
    private void prem(String id, int boto) {
        // Takes action number boto of the entry's notification and delivers its saved intent
        // straight to a new Receptor; index 1 is the "+10 min" button, as the first test asserts.
        new Receptor().onReceive(ctx, shadowOf(notificacio(id).actions[boto].actionIntent).getSavedIntent());
    }

    @Test
    public void elRecordatoriArribaALaSevaHoraIEsDiu() throws Exception {
        // The main reminder is due 30 minutes ahead and its prior warning 10 minutes ahead, so the
        // two alarms have different times.
        desa("{entrades:[{id:'a', text:'Pastilla', frase:'Prens la pastilla?', quan:'" + en(30)
                + "', previa:'" + en(10) + "'}]}");
        Receptor.programa(ctx);
        // Both alarms are compared in epoch milliseconds obtained through Magatzem.ms, and they
        // are kept apart by their actions AVIS and PREVIA under the same id.
        assertEquals(Magatzem.ms(Magatzem.data(en(30))), programada(Receptor.AVIS, "a").triggerAtTime);
        assertEquals(Magatzem.ms(Magatzem.data(en(10))), programada(Receptor.PREVIA, "a").triggerAtTime);

        new Receptor().onReceive(ctx, alarma(Receptor.AVIS, "a"));
        Notification n = notificacio("a");
        assertEquals("Prens la pastilla?", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("+10 min", n.actions[1].title.toString());
        assertEquals(3, n.actions.length);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Text-to-speech starts asynchronously, so the test reports a successful init and idles
        // the main looper to let the queued speech run; the engine must then be shut down.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Prens la pastilla?", shadowOf(tts).getLastSpokenText());
        assertTrue(shadowOf(tts).isShutdown());

        // The prior warning is posted under idNot("a") + 1, so it does not replace the main
        // notification, and it carries no buttons.
        new Receptor().onReceive(ctx, alarma(Receptor.PREVIA, "a"));
        Notification previa = shadowOf(ctx.getSystemService(NotificationManager.class))
                .getNotification(Avisos.idNot("a") + 1);
        assertNull(previa.actions);
    }

    @Test
    public void elsBotonsMarquenFetIMouenLEntrada() throws Exception {
        // ISO weekday of tomorrow (1 Monday to 7 Sunday), so the weekly entry's next occurrence
        // falls tomorrow.
        int dema = LocalDate.now().plusDays(1).getDayOfWeek().getValue();
        desa("{entrades:[{id:'a', text:'Pa', quan:'" + en(-5) + "'}, {id:'s', text:'Gimnàs', quan:'"
                + en(-60) + "', rep:{t:'setmana', dies:[" + dema + "]}}, {id:'p', text:'Llet', quan:'"
                + en(-1) + "'}, {id:'d', text:'Metge', quan:'2020-01-01T09:30'}]}");
        for (String id : new String[]{"a", "s", "p"}) {
            Avisos.mostra(ctx, Magatzem.llegeix(ctx), entrada(id), false);
        }
        prem("a", 0);
        assertTrue(entrada("a").getBoolean("fet"));
        assertNull(notificacio("a"));
        // On a repeating entry, button 0 does not set fet but moves quan to the next occurrence:
        // en(-60) plus one day gives en(24*60 - 60).
        prem("s", 0);
        assertFalse(entrada("s").optBoolean("fet"));
        assertEquals(en(24 * 60 - 60), entrada("s").getString("quan"));
        // Postponing counts 10 minutes from now, not from the old time en(-1), and the AVIS alarm
        // is rescheduled to match.
        prem("p", 1);
        assertEquals(en(10), entrada("p").getString("quan"));
        assertEquals(Magatzem.ms(Magatzem.data(en(10))), programada(Receptor.AVIS, "p").triggerAtTime);

        // DEMA on a past date keeps the time of day: 2020-01-01T09:30 becomes tomorrow at 09:30.
        Receptor.aplica(ctx, Avisos.DEMA, "d", 0);
        assertEquals(Magatzem.text(LocalDate.now().plusDays(1).atTime(9, 30)), entrada("d").getString("quan"));
    }

    @Test
    public void aplicaIProgramaSeguixenLesSevesRegles() throws Exception {
        desa("{entrades:[{id:'n', text:'Sense data'}, {id:'f', quan:'" + en(60) + "', fet:true},"
                + " {id:'v', quan:'" + en(-60) + "', previa:'" + en(-90) + "'}], ajustos:{resum:'nou'}}");
        // An entry with no quan gets now plus 24 hours.
        Receptor.aplica(ctx, Avisos.DEMA, "n", 0);
        assertEquals(en(24 * 60), entrada("n").getString("quan"));
        // FET on an id that does not exist must leave the stored text unchanged.
        String abans = Magatzem.llegeixText(ctx);
        Receptor.aplica(ctx, Avisos.FET, "cap", 0);
        assertEquals(abans, Magatzem.llegeixText(ctx));

        // Done entries and past times get no AVIS alarm, and a past previa gets no PREVIA alarm.
        Receptor.programa(ctx);
        assertNull(programada(Receptor.AVIS, "f"));
        assertNull(programada(Receptor.AVIS, "v"));
        assertNull(programada(Receptor.PREVIA, "v"));
        // With this resum setting the summary is expected at the next 08:00: today if that time is
        // still ahead, otherwise tomorrow.
        LocalDateTime vuit = LocalDate.now().atTime(8, 0);
        if (!vuit.isAfter(LocalDateTime.now())) vuit = vuit.plusDays(1);
        assertEquals(Magatzem.ms(vuit), programada(Receptor.RESUM, "").triggerAtTime);
    }

    @Test
    public void elResumDelMatiPortaElDiaIFaLaCopia() throws Exception {
        // The calendar events set up here supply the "Festa" and "10:00 Metge" lines of the
        // summary.
        calendari();
        String avui = LocalDate.now().toString();
        // Only "Pa" should be listed: "Llet" is done and "Ous" is tomorrow; resum at 23:59 keeps
        // the alarm later today.
        desa("{entrades:[{id:'a', text:'Pa', quan:'" + avui + "T12:00'}, {id:'b', text:'Llet', quan:'"
                + avui + "T07:00', fet:true}, {id:'c', text:'Ous', quan:'" + LocalDate.now().plusDays(1)
                + "T08:00'}], ajustos:{resum:'23:59'}}");
        Receptor.programa(ctx);
        new Receptor().onReceive(ctx, alarma(Receptor.RESUM, ""));
        Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(1);
        // The all-day event comes first without a time, then the timed lines, calendar and entries
        // together.
        assertEquals("Festa\n10:00 Metge\n12:00 Pa", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The summary also records today's date as darreraCopia.
        assertEquals(avui, Magatzem.prefs(ctx).getString("darreraCopia", null));
    }
}
