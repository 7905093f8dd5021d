package cat.xoriguer.soci;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Pantalla de resposta a un recordatori: diu la pregunta, escolta la
 * resposta de veu i ofereix botons per a fet, +10 minuts, demà o tancar.
 */
public class Respon extends Activity {

    /** Resultats de la interpretacio. */
    private static final int FET = 1;
    /**
     * These values are returned in slot 0 of interpreta's result, where 0 means nothing
     * actionable.
     */
    private static final int POSPOSA = 2;
    private static final int DEMA = 3;
    private static final int REPETEIX = 4;

    /** "fet" i tot el seu pla. */
    private static final Pattern P_FET = Pattern.compile("\\b("
            + "fet|feta|fets|ja esta|ja ho tinc"
            + "|hecho|hecha|listo|lista|ya esta"
            + "|fait|c'est fait|termine"
            + "|done|finished|completed|did it)\\b");

    /** "demà" i tot el seu pla. */
    private static final Pattern P_DEMA = Pattern.compile("\\b("
            + "dema|manana"
            + "|demain"
            + "|tomorrow)\\b");

    /** Les expressions compostes s'han de provar abans que les simples. */
    private static final Pattern P_MITJA = Pattern.compile("\\b("
            + "mitja hora"
            + "|media hora"
            + "|demi heure|demi-heure"
            + "|half an hour)\\b");

    /** Durada explicitada en minuts o hores, amb xifra o amb paraula. */
    private static final Pattern P_TEMPS = Pattern.compile("\\b("
            + "\\d+"
            + "|un|una|uno|une|a|an|one"
            + "|dos|dues|deux|two"
            + "|tres|trois|three"
            + "|quatre|cuatro|four"
            + "|cinc|cinco|cinq|five"
            + "|deu|diez|dix|ten"
            + "|quinze|quince|fifteen"
            + "|vint|veinte|vingt|twenty"
            + "|trenta|treinta|trente|thirty"
            + ")\\s+(minuts?|minutos?|minutes?|mins?"
            + "|hores?|horas?|hora|heures?|hours?)\\b");

    /** "Despres" i tot el seu pla. */
    private static final Pattern P_POSPOSA = Pattern.compile("\\b("
            + "posposa|posposar"
            + "|mes tard|despres"
            + "|luego|mas tarde|despues|pospon"
            + "|plus tard|apres"
            + "|later"
            + "|snooze|retarda)\\b");

    /** Demanar que torni a dir el que acaba de preguntar. */
    private static final Pattern P_REPETEIX = Pattern.compile("\\b("
            + "repeteix|repetir"
            + "|repite|repete"
            + "|repeat"
            + "|com dius|que has dit"
            + "|como|pardon|what)\\b");

    private JSONObject dades;
    private TextToSpeech tts;
    private boolean ttsLlest;
    private SpeechRecognizer rec;

    private String idRespon;
    private String frase;
    /**
     * Failed recognitions so far; reaching 2 stops listening.
     */
    private int intents = 0;

    private TextView estat;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Accio diferida que s'executa quan el TTS acaba de parlar. */
    private Runnable despresTts;

    /** PendingIntent que obre aquesta pantalla per a una pregunta concreta. */
    static PendingIntent pi(Context ctx, String id, String frase, boolean parla) {
        Intent i = new Intent(ctx, Respon.class)
                // Data unica: sense aixo PendingIntent.getActivity reutilitzaria
                // el PendingIntent de la pregunta anterior.
                .setData(Uri.parse("soci://respon/" + id + "/" + parla))
                .putExtra("id", id)
                .putExtra("frase", frase)
                .putExtra("parla", parla)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The request code depends on both id and parla, so the spoken and silent variants of one
        // question keep separate PendingIntents.
        return PendingIntent.getActivity(ctx, ("respon" + id + parla).hashCode(),
                i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** L'usuari te el micro activat i el dispositiu el pot utilitzar? */
    static boolean potEscoltar(Context ctx, JSONObject dades) {
        JSONObject a = dades.optJSONObject("ajustos");
        if (a != null && !a.optBoolean("responVeu", true)) return false;
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
                && SpeechRecognizer.isRecognitionAvailable(ctx);
    }

    /** La pantalla es apagada o hi ha el bloqueig de pantalla activat? */
    static boolean pantallaApagada(Context ctx) {
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        KeyguardManager km = ctx.getSystemService(KeyguardManager.class);
        return (pm != null && !pm.isInteractive())
                || (km != null && km.isKeyguardLocked());
    }

    /** Pot aquesta app encendre la pantalla damunt del bloqueig? */
    static boolean potPantallaCompleta(Context ctx) {
        // Before API 34 full-screen intents need no runtime grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        return nm != null && nm.canUseFullScreenIntent();
    }

    /**
     * Com s'ha de fer la pregunta: 1 amb la bombolla visible, 2 amb pantalla
     * completa sobre la pantalla apagada o bloquejada, 0 en qualsevol altre cas.
     */
    static int mode(Context ctx, JSONObject dades) {
        // Without permission, recognition or the user setting, no voice mode is possible at all.
        if (!potEscoltar(ctx, dades)) return 0;
        if (Escolta.bombollaVisible()) return 1;
        if (pantallaApagada(ctx) && potPantallaCompleta(ctx))
            return 2;
        return 0;
    }

    /** Obre aquesta pantalla. */
    static void obre(Context ctx, String id, String frase, boolean parla) {
        // A cancelled PendingIntent or other send failure is ignored and the screen simply does
        // not open.
        try {
            pi(ctx, id, frase, parla).send();
        } catch (Exception ignorat) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions use the window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.respon);

        dades = Magatzem.llegeix(this);
        idRespon = getIntent().getStringExtra("id");
        frase = getIntent().getStringExtra("frase");
        if (frase == null) frase = "";

        ((TextView) findViewById(R.id.respon_frase)).setText(frase);
        estat = findViewById(R.id.respon_estat);
        ((TextView) findViewById(R.id.respon_ajuda)).setText(
                Magatzem.t(dades, "responAjuda",
                        "Digues «fet», «d'aquí 10 minuts» o «demà»."));

        boto(R.id.respon_fet, "fet", "Fet", () -> aplica(FET, 0));
        boto(R.id.respon_10, "m10", "+10 min", () -> aplica(POSPOSA, 10));
        boto(R.id.respon_dema, "dema", "Demà", () -> aplica(DEMA, 0));
        boto(R.id.respon_tanca, "tanca", "Tanca", this::finish);

        // Durant la resposta s'atura l'escolta de paraules clau perque no es
        // barregin amb el micro del reconeixedor.
        Escolta.pausa(this);

        tts = new TextToSpeech(this, estatTts -> {
            // The init callback continues even on failure: diu then skips speaking and goes
            // straight to listening.
            ttsLlest = estatTts == TextToSpeech.SUCCESS;
            if (ttsLlest) {
                Parla.prepara(tts, dades);
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) { }
                    @Override public void onDone(String id) { finDeTts(); }
                    @Override public void onError(String id) { finDeTts(); }
                });
            }
            // Amb «parla» primer es diu la pregunta i despres s'escolta;
            // si no, s'escolta directament.
            if (getIntent().getBooleanExtra("parla", false)) {
                diu(frase, this::escolta);
            } else {
                escolta();
            }
        });

        // Si ningu contesta la pantalla es tanca sola al cap d'un minut.
        handler.postDelayed(this::finish, 60_000);
    }

    private void finDeTts() {
        // Utterance callbacks do not arrive on the main thread, so the pending action is moved
        // onto the main looper.
        handler.post(() -> {
            Runnable r = despresTts;
            // Cleared before running so the action fires once per utterance, and so a diu call
            // made inside it can set a new action without that action being erased.
            despresTts = null;
            if (r != null) r.run();
        });
    }

    private void boto(int id, String clau, String defecte, Runnable accio) {
        Button b = findViewById(id);
        b.setText(Magatzem.t(dades, clau, defecte));
        // The recognizer is destroyed before the action so its results or errors cannot trigger a
        // second action after a tap.
        b.setOnClickListener(v -> { aturaRec(); accio.run(); });
    }

    /** Parla i desprès fa la accio indicada (o la mateixa accio, si no hi ha TTS). */
    private void diu(String text, Runnable despres) {
        // Without a ready TTS the follow-up runs at once, so the escolta and finish flows still go
        // ahead after a TTS init failure.
        if (!ttsLlest || text == null || text.isEmpty()) {
            if (despres != null) despres.run();
            return;
        }
        // Replaces any action still waiting, so with QUEUE_FLUSH only the latest utterance's
        // follow-up ever runs.
        despresTts = despres;
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), "respon");
    }

    /** Escolta la resposta de veu fins que la reconeix o s'acaba el temps. */
    private void escolta() {
        // escolta can arrive through a TTS callback after finish has been called; nothing is
        // started then.
        if (isFinishing()) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
                || !SpeechRecognizer.isRecognitionAvailable(this)) {
            // Sense reconeixement de veu queden els botons.
            estat.setText("");
            return;
        }
        // Only one recognizer exists at a time; a previous one is destroyed before a new one is
        // created.
        aturaRec();
        estat.setText(Magatzem.t(dades, "escoltant", "T'escolto…"));

        String llengua = Magatzem.llengua(dades);
        Intent reco = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, llengua)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        JSONObject a = dades.optJSONObject("ajustos");
        if (a != null && a.optBoolean("senseXarxa")) {
            reco.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }

        rec = SpeechRecognizer.createSpeechRecognizer(this);
        rec.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle p) { }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onRmsChanged(float v) { }
            @Override public void onBufferReceived(byte[] b) { }
            @Override public void onEndOfSpeech() { estat.setText("…"); }
            @Override public void onError(int e) { noEntes(); }
            @Override public void onEvent(int t, Bundle p) { }
            @Override public void onPartialResults(Bundle p) { }

            @Override
            public void onResults(Bundle resultats) {
                ArrayList<String> hip = resultats.getStringArrayList(
                        SpeechRecognizer.RESULTS_RECOGNITION);
                if (hip == null) { noEntes(); return; }
                // Up to 3 hypotheses arrive in the recognizer's order; the first one that yields
                // an action is used.
                for (String h : hip) {
                    int[] acc = interpreta(h);
                    // A repeat request does not count as a failed attempt; only noEntes increments
                    // intents.
                    if (acc[0] == REPETEIX) {
                        // Ho ha demanat: es torna a dir la pregunta i es
                        // torna a escoltar (els intents compten a noEntes).
                        diu(frase, Respon.this::escolta);
                        return;
                    }
                    if (acc[0] != 0) { aplica(acc[0], acc[1]); return; }
                }
                noEntes();
            }
        });
        rec.startListening(reco);
    }

    private void noEntes() {
        aturaRec();
        intents++;
        // The first failure asks again, and the second stops listening and leaves only the
        // buttons.
        if (intents >= 2) {
            // Dos intents fallits: es deixa d'escoltar i queden els botons.
            estat.setText("");
            return;
        }
        diu(Magatzem.t(dades, "noEntesResp",
                "No t'he entès. Digues «fet», «d'aquí 10 minuts» o «demà»."),
                this::escolta);
    }

    private void aturaRec() {
        if (rec != null) {
            try { rec.destroy(); } catch (Exception ignorat) { }
            rec = null;
        }
    }

    /** Executa l'accio elegida a traves del Receptor. */
    private void aplica(int tipus, int minuts) {
        // Without a question id there is nothing for Receptor to act on, so the screen just
        // closes.
        if (idRespon == null) { finish(); return; }
        String dit;
        switch (tipus) {
            case FET:
                Receptor.aplica(this, Avisos.FET, idRespon, 0);
                dit = Magatzem.t(dades, "respFet", "Fet!");
                break;
            case DEMA:
                Receptor.aplica(this, Avisos.DEMA, idRespon, 0);
                dit = Magatzem.t(dades, "respDema", "D'acord, t'ho recordo demà.");
                break;
            // Covers POSPOSA, both from the +10 button and from voice with the parsed minutes;
            // "{n}" in the translated text becomes that number.
            default:
                Receptor.aplica(this, Avisos.POSPOSA, idRespon, minuts);
                dit = Magatzem.t(dades, "respPosposa",
                        "D'acord, d'aquí {n} minuts.").replace("{n}", String.valueOf(minuts));
                break;
        }
        estat.setText(dit);
        // Finishes once the confirmation has been spoken, or immediately if there is no TTS.
        diu(dit, this::finish);
        // Xarxa de seguretat si el TTS no acaba de respondre.
        handler.postDelayed(this::finish, 6000);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending 60-second and 6-second finish calls and any queued TTS follow-up.
        handler.removeCallbacksAndMessages(null);
        aturaRec();
        if (tts != null) tts.shutdown();
        // Pairs with Escolta.pausa in onCreate, so keyword listening resumes however the screen
        // closes.
        Escolta.repren(this);
        super.onDestroy();
    }

    /**
     * Interpreta una resposta parlada en catala, castella, frances o angles.
     * Devolucio: {tipus, minuts} on tipus es FET/POSPOSA/DEMA/REPETEIX o 0
     * si no s'ha pogut entendre res d'accionable.
     */
    static int[] interpreta(String hipotesi) {
        // Lowercasing, then NFD and dropping combining marks, turns "demà" into "dema" and
        // "mañana" into "manana", as the patterns expect; the curly apostrophe becomes a straight
        // one so "c’est fait" matches.
        String h = Normalizer.normalize(hipotesi.toLowerCase(Locale.ROOT),
                        Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replace('’', '\'');

        // Tomorrow wins over everything, so "what, tomorrow?" is read as DEMA rather than
        // REPETEIX.
        if (P_DEMA.matcher(h).find()) return new int[]{DEMA, 0};

        // "Half an hour" must be tried before P_TEMPS, which would otherwise read its "an hour" as
        // 60 minutes.
        if (P_MITJA.matcher(h).find()) return new int[]{POSPOSA, 30};

        // A stated duration outranks the done and later words, so "done in ten minutes" snoozes
        // for 10 minutes.
        Matcher mt = P_TEMPS.matcher(h);
        if (mt.find()) {
            int n = numero(mt.group(1));
            // Hour units are the only ones starting with "h"; "3 hores" gives 180 minutes and "20
            // minuts" gives 20.
            int min = n * (mt.group(2).startsWith("h") ? 60 : 1);
            // Clamped to 1..1440 minutes: "0 minuts" gives 1 and "48 hores" gives 1440 instead of
            // 2880.
            return new int[]{POSPOSA, Math.max(1, Math.min(min, 24 * 60))};
        }

        if (P_FET.matcher(h).find()) return new int[]{FET, 0};

        if (P_POSPOSA.matcher(h).find()) return new int[]{POSPOSA, 10};

        // Repeat words are tried last because short ones like "what" and "como" also turn up
        // inside other answers.
        if (P_REPETEIX.matcher(h).find()) return new int[]{REPETEIX, 0};

        return new int[]{0, 0};
    }

    /**
     * Maps the number word captured by P_TEMPS to its value; digits are parsed directly.
     */
    private static int numero(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            switch (s) {
                case "dos": case "dues": case "two": case "deux": return 2;
                case "tres": case "three": case "trois": return 3;
                case "quatre": case "cuatro": case "four": return 4;
                case "cinc": case "cinco": case "cinq": case "five": return 5;
                case "deu": case "diez": case "dix": case "ten": return 10;
                case "quinze": case "quince": case "fifteen": return 15;
                case "vint": case "veinte": case "vingt": case "twenty": return 20;
                case "trenta": case "treinta": case "trente": case "thirty": return 30;
                // "un", "una", "a", "an", "one" and any other unlisted word count as 1, so "an
                // hour" is 60 minutes.
                default: return 1;
            }
        }
    }
}
