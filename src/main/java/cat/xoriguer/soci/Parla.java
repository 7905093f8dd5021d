package cat.xoriguer.soci;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

import org.json.JSONObject;

/** La veu del Soci, en la llengua i a la velocitat dels ajustos. */
final class Parla {

    private Parla() { }

    /** L'usuari vol que el Soci parli? Sí, si no ha dit el contrari. */
    static boolean pot(Context ctx, JSONObject dades) {
        JSONObject a = dades.optJSONObject("ajustos");
        return a == null || a.optBoolean("parla", true);
    }

    /** Posa al motor la llengua, la velocitat i l'ús d'àudio dels ajustos. */
    static void prepara(TextToSpeech tts, JSONObject dades) {
        Locale loc = Locale.forLanguageTag(
                Magatzem.llengua(dades));
        // Negative values mean the language is missing or unsupported; in that case the
        // engine's default language is kept.
        if (tts.isLanguageAvailable(loc) >= TextToSpeech.LANG_AVAILABLE) tts.setLanguage(loc);
        JSONObject a = dades.optJSONObject("ajustos");
        tts.setSpeechRate((float) (a != null
                ? a.optDouble("velocitat", 1.0) : 1.0));
        tts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
    }

    /**
     * Diu el text; després tanca el motor i acaba la recepció pendent (que pot ser null),
     * també si el motor falla.
     */
    static void diu(Context ctx, JSONObject dades, String text, BroadcastReceiver.PendingResult pendent) {
        TextToSpeech[] tts = new TextToSpeech[1];
        Runnable acaba = () -> {
            // Sense cap motor, l'error arriba dins del constructor, abans que tts[0] existeixi.
            if (tts[0] != null) tts[0].shutdown();
            if (pendent != null) pendent.finish();
        };
        tts[0] = new TextToSpeech(ctx.getApplicationContext(), estat -> {
            if (estat != TextToSpeech.SUCCESS) {
                acaba.run();
                return;
            }
            prepara(tts[0], dades);
            tts[0].setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { }
                @Override public void onDone(String id) { acaba.run(); }
                @Override public void onError(String id) { acaba.run(); }
            });
            if (tts[0].speak(text, TextToSpeech.QUEUE_FLUSH, null, "parla") != TextToSpeech.SUCCESS) {
                acaba.run();
            }
        });
    }
}
