/*
 * Checks Respon, the screen that answers a reminder by voice: it is opened from the pending intent
 * built by Respon.pi, shows the question, a help line and four buttons, speaks the question, then
 * applies what the speech recogniser returns to the stored entry. The second test is a table of
 * phrases against what Respon.interpreta returns.
 */
package cat.xoriguer.soci;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** La resposta per veu a un recordatori, i com s'entén el que es diu. */
public class ResponTest extends Prova {

    @Test
    public void responPreguntaEscoltaIAplica() throws Exception {
        // Grants the microphone and registers a service answering
        // RecognitionService.SERVICE_INTERFACE, so a speech recogniser resolves on the test
        // device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComponentName reconeixedor = new ComponentName("cat.veu", "cat.veu.Reconeix");
        shadowOf(ctx.getPackageManager()).addServiceIfNotPresent(reconeixedor);
        shadowOf(ctx.getPackageManager()).addIntentFilterForService(reconeixedor,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        desa("{entrades:[{id:'a', text:'Pa', frase:'Has comprat pa?', quan:'" + en(-1) + "'}]}");

        // Opens the activity with the intent saved inside the pending intent that Respon.pi builds
        // for entry "a".
        Respon r = obre(Respon.class, shadowOf(Respon.pi(ctx, "a", "Has comprat pa?", true)).getSavedIntent());
        assertEquals("Has comprat pa?", ((TextView) r.findViewById(R.id.respon_frase)).getText().toString());
        assertEquals("Digues «fet», «d'aquí 10 minuts» o «demà».",
                ((TextView) r.findViewById(R.id.respon_ajuda)).getText().toString());
        int[] botons = {R.id.respon_fet, R.id.respon_10, R.id.respon_dema, R.id.respon_tanca};
        String[] textos = {"Fet", "+10 min", "Demà", "Tanca"};
        for (int i = 0; i < 4; i++) {
            assertEquals(textos[i], ((Button) r.findViewById(botons[i])).getText().toString());
        }

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Has comprat pa?", shadowOf(tts).getLastSpokenText());
        Bundle b = new Bundle();
        // Two candidates are given; the test expects the second, 20 minutes, to be applied, since
        // "no sé" holds no answer the table below recognises.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("no sé", "d'aquí vint minuts")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
        // The entry moves to 20 minutes from now, and the status line confirms it.
        assertEquals(en(20), entrada("a").getString("quan"));
        assertEquals("D'acord, d'aquí 20 minuts.", ((TextView) r.findViewById(R.id.respon_estat)).getText().toString());
    }

    /** {tipus, minuts}: 1 fet, 2 posposa, 3 demà, 4 repeteix, 0 res. */
    @Test
    public void interpretaLesRespostes() {
        // Phrases in several languages; "48 hores" is capped at 1440 minutes, "0 minuts" is raised
        // to 1, "més tard" defaults to 10, and "done in ten minutes" postpones rather than marking
        // done.
        Object[][] casos = {
                {"Fet!", 1, 0}, {"Mañana", 3, 0}, {"what, tomorrow?", 3, 0},
                {"half an hour", 2, 30}, {"d'aquí mitja hora", 2, 30}, {"an hour", 2, 60},
                {"3 hores", 2, 180}, {"48 hores", 2, 1440}, {"0 minuts", 2, 1},
                {"done in ten minutes", 2, 10}, {"més tard", 2, 10}, {"c’est fait", 1, 0},
                {"com dius?", 4, 0}, {"associat", 0, 0},
        };
        for (Object[] c : casos) {
            // The phrase is the assertion message, so a failure names the case.
            assertArrayEquals((String) c[0], new int[]{(int) c[1], (int) c[2]}, Respon.interpreta((String) c[0]));
        }
    }
}
