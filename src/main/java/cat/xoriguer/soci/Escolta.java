/*
 * Runs offline wake-word listening as a foreground microphone service. Vosk's SpeechService turns
 * audio into JSON hypotheses, and mira checks their words against the noms set. A hit leads to
 * cridat. cridat pauses listening and vibrates, then either hands over to SociPlugin when the app
 * is in front or opens MainActivity with the ESCOLTA action. When no overlay bubble is showing, it
 * also posts a full-screen notification. The static volatile fields actual, carregat and bombolla
 * let other classes query the running instance. The static helpers engega, para, pausa and repren
 * control it by posting work to a main-looper handler. A pause stops the recognizer and schedules
 * a resume through the single represa runnable.
 */
package cat.xoriguer.soci;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;
import org.vosk.android.StorageService;

/**
 * Servei en primer pla que escolta «hey soci» amb un model de veu local:
 * res no surt del mòbil. Quan sent el nom, obre l'app; si té permís, mostra
 * una bombolla damunt la pantalla. Es pot aturar des de la mateixa notificació.
 */
public class Escolta extends Service implements RecognitionListener {

    /**
     * The Stop button on the ongoing notification sends this action back to onStartCommand.
     */
    static final String ATURA = "cat.xoriguer.soci.ATURA_ESCOLTA";
    static final String HEY = "cat.xoriguer.soci.HEY";
    static final String CANAL = "escolta";
    /**
     * These are fixed ids for the ongoing listening notification and the "did you call me" alert,
     * so each replaces its own previous copy.
     */
    private static final int NOTIF = 4242;
    private static final int NOTIF_CRIDA = 4243;

    /**
     * This holds the running instance. It is set in onCreate and cleared in onDestroy only if it
     * still points at that instance. The static helpers read it, and the model callback uses it to
     * spot a destroyed service.
     */
    private static volatile Escolta actual;
    private static volatile boolean carregat;
    private static volatile boolean bombolla;

    private Model model;
    private Recognizer reconeixedor;
    private SpeechService speechService;
    private Set<String> noms = new HashSet<>();
    /**
     * While this is true, comenca starts nothing, mira ignores hypotheses and cridat returns
     * early.
     */
    private boolean pausat;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View vistaBombolla;
    /**
     * A single Runnable instance lets removeCallbacks cancel a pending resume before a new one is
     * scheduled.
     */
    private final Runnable represa = this::reprenAra;

    /** Si l'usuari ha activat l'escolta (es guarda a les preferències). */
    static boolean volgut(Context ctx) {
        return Magatzem.prefs(ctx).getBoolean("heySoci", false);
    }

    static boolean enMarxa() {
        return actual != null;
    }

    /** Servei en marxa i model carregat. */
    static boolean llest() {
        return actual != null && carregat;
    }

    static boolean bombollaVisible() {
        return actual != null && bombolla;
    }

    /** Activa l'escolta i engega el servei. */
    static boolean engega(Context ctx) {
        // The wish is stored before starting, so it stays on even when startForegroundService
        // throws and false is returned.
        Magatzem.prefs(ctx).edit().putBoolean("heySoci", true).apply();
        try {
            ContextCompat.startForegroundService(ctx, new Intent(ctx, Escolta.class));
            return true;
        } catch (Exception ignorat) {
            return false;
        }
    }

    static void para(Context ctx) {
        Magatzem.prefs(ctx).edit().putBoolean("heySoci", false).apply();
        ctx.stopService(new Intent(ctx, Escolta.class));
    }

    /** Atura l'escolta un temps; es repren sola als 45 s si ningú no la repren. */
    static void pausa(Context ctx) {
        Escolta s = actual;
        // The pause runs on the main-looper handler, like the other state changes. When no service
        // is running, nothing happens.
        if (s != null) s.handler.post(() -> s.posaPausa(true));
    }

    static void repren(Context ctx) {
        Escolta s = actual;
        if (s != null) {
            // Any pending resume, including the 45 s safety one, is replaced with one 800 ms
            // later, so repeated calls collapse into a single resume.
            s.handler.removeCallbacks(s.represa);
            s.handler.postDelayed(s.represa, 800);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // actual is set first, so the static queries report the service while it is still
        // starting.
        actual = this;
        // The microphone foreground type exists from API 30. Earlier versions pass 0.
        int tipus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
        try {
            ServiceCompat.startForeground(this, NOTIF, notificacio(), tipus);
        } catch (Exception error) {
            // Si no pot passar a primer pla, el servei s'atura.
            stopSelf();
            // The early return skips names, model and bubble. After stopSelf, onDestroy still
            // clears actual.
            return;
        }
        llegeixNoms();
        // Unpacks the bundled model-ca into the model folder and starts listening from the
        // callback. If unpacking fails the service stops. The bubble is shown meanwhile, without
        // waiting for the model. A model that arrives after onDestroy is closed and starts nothing.
        StorageService.unpack(this, "model-ca", "model",
                m -> {
                    if (actual != this) { m.close(); return; }
                    model = m;
                    carregat = true;
                    // Recognition starts only if the service has not been paused while the model
                    // was unpacking.
                    comenca();
                }, error -> stopSelf());
        mostraBombolla();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ATURA.equals(intent.getAction())) {
            // para clears the preference and stops the service. NOT_STICKY keeps the system from
            // recreating it.
            para(this);
            return START_NOT_STICKY;
        }
        // Torna a llegir els noms, per si han canviat als ajustos.
        llegeixNoms();
        // STICKY lets the system recreate the service. The intent can then be null, which falls
        // through to reading the names again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending comenca retries and resumes are dropped, so nothing restarts listening after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        aturaReconeixement();
        treuBombolla();
        if (model != null) {
            try { model.close(); } catch (Exception ignorat) {}
        }
        carregat = false;
        // The check keeps a newer instance, already stored in actual, from being cleared by an
        // older one being destroyed.
        if (actual == this) actual = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void llegeixNoms() {
        Set<String> n = new HashSet<>();
        // The built-in names are always in the set, whatever the settings say.
        n.add("soci");
        n.add("socio");
        n.add("socia");
        JSONObject aj = Magatzem.llegeix(this).optJSONObject("ajustos");
        if (aj != null) {
            // The configured name is flattened and split on whitespace. Parts shorter than 3
            // letters are skipped. For example, "Pep Marí" adds "pep" and "mari".
            String nom = pla(aj.optString("nom", "soci"));
            for (String part : nom.split("\\s+")) {
                if (part.length() >= 3) n.add(part);
            }
        }
        // The set is replaced as a whole rather than edited in place.
        noms = n;
    }

    /** Minúscules i sense accents, per comparar paraules. */
    private static String pla(String text) {
        // NFD splits accented letters into a base letter plus combining marks, and \p{M} removes
        // the marks. For example, "Sòcia" becomes "socia".
        return Normalizer.normalize(text.toLowerCase(Locale.ROOT),
                        Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .trim();
    }

    private void comenca() {
        // Without a model, or while paused, nothing starts. reprenAra or the model callback call
        // this again later.
        if (model == null || pausat) return;
        // Any previous recognizer is closed first, so only one SpeechService records at a time.
        aturaReconeixement();
        // If creation throws, comenca reschedules itself. The retries end on success, on a pause,
        // or when onDestroy clears the handler.
        try {
            // The recognizer and the service use the same 16 kHz sample rate.
            reconeixedor = new Recognizer(model, 16000.0f);
            speechService = new SpeechService(reconeixedor, 16000.0f);
            speechService.startListening(this);
        } catch (Exception error) {
            // Es torna a provar d'aquí a 5 s.
            handler.postDelayed(this::comenca, 5000);
        }
    }

    private void aturaReconeixement() {
        if (speechService != null) {
            try {
                // Exceptions are ignored, so the field is still cleared and the recognizer still
                // closed.
                speechService.stop();
                speechService.shutdown();
            } catch (Exception ignorat) {}
            speechService = null;
        }
        // The recognizer holds native memory, so it is closed too, once nothing listens with it.
        if (reconeixedor != null) {
            try { reconeixedor.close(); } catch (Exception ignorat) {}
            reconeixedor = null;
        }
    }

    private void posaPausa(boolean pausa) {
        // Called with false, this only clears the flag and starts nothing. Restarting is left to
        // reprenAra.
        pausat = pausa;
        if (pausa) {
            aturaReconeixement();
            // Xarxa de seguretat: si algú s'oblida de reprendre, tornem-hi sols.
            handler.removeCallbacks(represa);
            // A safety resume runs after 45 000 ms in case no repren call ever comes.
            handler.postDelayed(represa, 45000);
        }
    }

    private void reprenAra() {
        pausat = false;
        // A new recognizer starts only when none is running. After a pause the field is null, so
        // this normally restarts listening.
        if (speechService == null) comenca();
    }

    @Override
    public void onPartialResult(String hypothesis) {
        // Vosk puts partial hypotheses under the JSON key "partial" and full results under "text".
        mira(hypothesis, "partial");
    }

    @Override
    public void onResult(String hypothesis) {
        mira(hypothesis, "text");
    }

    @Override
    public void onFinalResult(String hypothesis) {
        mira(hypothesis, "text");
    }

    @Override
    public void onError(Exception error) {
        aturaReconeixement();
        // After an error the recognizer is torn down and a new start is tried 3 s later.
        handler.postDelayed(this::comenca, 3000);
    }

    @Override
    public void onTimeout() {
        comenca();
    }

    private void mira(String hypothesis, String clau) {
        if (pausat || hypothesis == null) return;
        String text;
        try {
            // Text that does not parse as JSON is ignored.
            text = new JSONObject(hypothesis).optString(clau, "");
        } catch (Exception error) {
            return;
        }
        if (text.isEmpty()) return;
        // Only exact whole words match after flattening. "hey soci" hits on "soci", while "socis"
        // does not.
        for (String paraula : pla(text).split("\\s+")) {
            if (noms.contains(paraula)) {
                // The first hit ends the scan, so each hypothesis triggers at most one cridat.
                handler.post(this::cridat);
                return;
            }
        }
    }

    private void cridat() {
        // Partial and final results can carry the same word. The first cridat pauses, so the later
        // ones stop here.
        if (pausat) return;
        // The pause also starts the 45 s automatic resume.
        posaPausa(true);
        Vibrator vib = getSystemService(Vibrator.class);
        if (vib != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // This is a single 60 ms vibration, given only on API 26 and later.
                vib.vibrate(VibrationEffect.createOneShot(60,
                        VibrationEffect.DEFAULT_AMPLITUDE));
            } catch (Exception ignorat) {}
        }
        // Si l'app ja és al davant, s'escolta allà mateix; si no, s'obre.
        if (SociPlugin.enPrimerPla()) {
            SociPlugin.demanaEscolta();
            return;
        }
        Intent a = new Intent(this, MainActivity.class)
                .setAction(MainActivity.ESCOLTA)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            startActivity(a);
        } catch (Exception ignorat) {
            // Alguns Android no deixen obrir activitats des d'un servei.
        }
        // Without a bubble, the notification is posted as well, even if startActivity succeeded.
        if (!bombolla) avisCrida(a);
    }

    /**
     * Sense bombolla, avisa amb una notificació que obre l'app per parlar.
     */
    private void avisCrida(Intent a) {
        JSONObject aj = Magatzem.llegeix(this);
        // This also creates Avisos.CANAL, the channel this alert uses.
        canal(this, aj);
        // The fixed request code 77 means each call refreshes the same PendingIntent.
        PendingIntent obre = PendingIntent.getActivity(this, 77, a,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, Avisos.CANAL)
                .setSmallIcon(R.drawable.ic_stat_soci)
                .setColor(0xFFF2650F)
                .setContentTitle(Magatzem.t(aj, "crida",
                        "M'has cridat? Toca per parlar"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(obre)
                .setAutoCancel(true)
                .setTimeoutAfter(20000);
        // The same intent serves as full-screen intent, so it can open the app over the lock
        // screen.
        nb.setFullScreenIntent(obre, true);
        try {
            NotificationManagerCompat.from(this).notify(NOTIF_CRIDA, nb.build());
        } catch (SecurityException ignorat) {
        }
    }

    static void canal(Context ctx, JSONObject aj) {
        // Avisos.canals runs first so the reminder channel exists too. The listening channel is
        // low importance with no badge.
        Avisos.canals(ctx, aj);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel c = new NotificationChannel(CANAL,
                Magatzem.t(aj, "canalEscolta", "Escolta «hey soci»"),
                NotificationManager.IMPORTANCE_LOW);
        c.setShowBadge(false);
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(c);
    }

    private Notification notificacio() {
        JSONObject aj = Magatzem.llegeix(this);
        canal(this, aj);
        Intent atura = new Intent(this, Escolta.class).setAction(ATURA);
        // getService delivers ATURA to onStartCommand of this service.
        PendingIntent pAtura = PendingIntent.getService(this, 1, atura,
                PendingIntent.FLAG_IMMUTABLE);
        // The notification is ongoing, so it cannot be swiped away while listening runs.
        return new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_stat_soci)
                .setColor(0xFFF2650F)
                .setContentTitle(Magatzem.t(aj, "escoltaNot",
                        "Soci t'escolta: digues «hey soci»"))
                .setContentText(Magatzem.t(aj, "escoltaNot2",
                        "Sense connexió: res no surt del mòbil."))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(Avisos.obreApp(this))
                .addAction(0, Magatzem.t(aj, "atura", "Atura"), pAtura)
                .build();
    }

    /** Bombolleta damunt de la pantalla: es toca per parlar i s'arrossega amunt i avall. */
    private void mostraBombolla() {
        // Without overlay permission, no bubble is shown and bombolla stays false, so cridat falls
        // back to the notification.
        if (!Settings.canDrawOverlays(this)) return;
        try {
            WindowManager wm = getSystemService(WindowManager.class);
            float dens = getResources().getDisplayMetrics().density;
            // Cercle amb la icona del micro al mig.
            int mida = (int) (44 * dens);
            int marge = (int) (10 * dens);
            FrameLayout v = new FrameLayout(this);
            v.setBackgroundResource(R.drawable.giny_cercle);
            v.setAlpha(0.85f);
            ImageView micro = new ImageView(this);
            micro.setImageResource(R.drawable.giny_mic_icona);
            FrameLayout.LayoutParams pm = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            pm.setMargins(marge, marge, marge, marge);
            v.addView(micro, pm);
            int tipusFinestra = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    mida, mida, tipusFinestra,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            // With TOP|END gravity, x is measured from the right edge and y from the top. y comes
            // from the saved position, 220 dp by default.
            lp.gravity = Gravity.TOP | Gravity.END;
            lp.x = (int) (4 * dens);
            lp.y = Magatzem.prefs(this).getInt("bombollaY", (int) (220 * dens));
            // One-element arrays let the lambda keep state between touch events.
            float[] arrossegament = new float[2]; // y del dit i y de la bombolla en tocar
            boolean[] mogut = {false};
            v.setOnTouchListener((view, ev) -> {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        arrossegament[0] = ev.getRawY();
                        arrossegament[1] = lp.y;
                        mogut[0] = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dy = ev.getRawY() - arrossegament[0];
                        // Movement counts as a drag only beyond 10 dp, which is 30 px at density
                        // 3. Once passed, it stays a drag until the finger lifts.
                        if (Math.abs(dy) > 10 * dens) mogut[0] = true;
                        if (mogut[0]) {
                            // y is clamped at the top edge only. No lower bound is applied here.
                            lp.y = (int) Math.max(0, arrossegament[1] + dy);
                            wm.updateViewLayout(v, lp);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (mogut[0]) {
                            // The position is saved on release, so the next mostraBombolla places
                            // the bubble there.
                            Magatzem.prefs(this).edit().putInt("bombollaY", lp.y).apply();
                        } else {
                            // Sense arrossegar, era un toc: parla, que t'escolte.
                            posaPausa(true);
                            startActivity(new Intent(this, MainActivity.class)
                                    .setAction(MainActivity.ESCOLTA)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        return true;
                    default:
                        // Other actions are not handled. mogut is reset on the next ACTION_DOWN.
                        return false;
                }
            });
            wm.addView(v, lp);
            vistaBombolla = v;
            // The flag is set only after addView succeeds. Any exception clears it below.
            bombolla = true;
        } catch (Exception ignorat) {
            bombolla = false;
        }
    }

    private void treuBombolla() {
        if (vistaBombolla != null) {
            try {
                getSystemService(WindowManager.class).removeView(vistaBombolla);
            } catch (Exception ignorat) {
            }
            vistaBombolla = null;
        }
        // The flag is cleared even when no view was ever added.
        bombolla = false;
    }
}
