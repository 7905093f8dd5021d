package cat.xoriguer.soci;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Punt d'entrada. Registra el plugin i obre l'app.
 * També rep les peticions d'escoltar (ESCOLTA, ASSIST, VOICE_COMMAND) i el text compartit.
 */
public class MainActivity extends BridgeActivity {

    static final String ESCOLTA = "cat.xoriguer.soci.ESCOLTA";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(SociPlugin.class);
        super.onCreate(savedInstanceState);
        XoriguerObliga.comprova(this, "soci");
        mira(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With SINGLE_TOP, a running activity gets later requests here rather than in onCreate.
        mira(intent);
    }

    private void mira(Intent intent) {
        if (intent == null) return;
        String a = intent.getAction();
        if (a == null) return;
        if (ESCOLTA.equals(a)
                || Intent.ACTION_ASSIST.equals(a)
                || Intent.ACTION_VOICE_COMMAND.equals(a)) {
            // Demana a la web que comenci a escoltar
            intent.setAction(Intent.ACTION_MAIN);
            SociPlugin.demanaEscolta();
        } else if (Escolta.HEY.equals(a)) {
            // Each branch resets the action to MAIN, so a later pass over the same intent, e.g. on
            // recreation, does nothing.
            intent.setAction(Intent.ACTION_MAIN);
            Escolta.engega(this);
        } else if (Intent.ACTION_SEND.equals(a)) {
            // Text compartit des d'una altra app: es passa a la web
            CharSequence cs = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            // The subject is prefixed only when the body lacks it: subject "Compra" with body
            // "llet" gives "Compra. llet".
            String text = cs == null ? "" : cs.toString().trim();
            // Algunes apps posen el títol a l'assumpte i el text al cos
            if (subject != null && !subject.trim().isEmpty() && !text.contains(subject.trim()))
                text = subject.trim() + ". " + text;
            intent.setAction(Intent.ACTION_MAIN);
            // Empty shared text is dropped.
            if (!text.isEmpty()) SociPlugin.demanaText(text);
        }
    }
}
