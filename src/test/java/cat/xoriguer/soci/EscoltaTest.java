/*
 * Tests for the "hey soci" listening service, run under Robolectric. The first test follows the
 * whole path: an opened MainActivity starts Escolta, partial recognition results either open the
 * app or not, and the notification's Atura action stops everything. The second replaces the Vosk
 * Recognizer with a counting shadow so it can check that pausing, resuming, errors and destruction
 * leave no recognizer open.
 */
package cat.xoriguer.soci;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.vosk.Model;
import org.vosk.Recognizer;

/** «Hey soci»: de l'app al servei, del nom sentit a l'app, i el botó Atura. */
public class EscoltaTest extends Prova {

    /**
     * Opening the app with Escolta.HEY must start the Escolta service, which then shows a
     * foreground notification, reports itself ready and has the model folder in place under the
     * app's files directory.
     */
    @Test
    public void heySociEscoltaIObreLApp() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app(Escolta.HEY);
        // tanca() closes the activity at once; the shadow application still keeps the intent of
        // the service it started.
        tanca();
        Intent engega = app.getNextStartedService();
        assertEquals(Escolta.class.getName(), engega.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1; the Atura replay further down uses
        // start id 2.
        ServiceController<Escolta> c = Robolectric.buildService(Escolta.class, engega).create().startCommand(0, 1);
        Escolta s = c.get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Atura", n.actions[0].title.toString());
        assertTrue(Escolta.llest());
        assertTrue(new File(ctx.getFilesDir(), "model/LLEGEIX-ME.txt").isFile());

        // "associat" holds the letters of "soci" inside a longer word, yet no activity starts, so
        // a bare substring does not wake the app; idling the main looper runs anything the service
        // posted there first.
        s.onPartialResult("{\"partial\":\"associat\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getNextStartedActivity());
        s.onPartialResult("{\"partial\":\"hey soci\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.ESCOLTA, app.getNextStartedActivity().getAction());

        // The Atura button's PendingIntent is replayed straight into onStartCommand; it must clear
        // the saved wish to listen and stop the service.
        s.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(Escolta.volgut(ctx));
        assertEquals(Escolta.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        c.destroy();
        assertFalse(Escolta.enMarxa());
    }

    /** Compta els reconeixedors creats i encara no tancats. */
    @Implements(Recognizer.class)
    public static class ShadowRecognizer {
        /**
         * Static, so it lives across tests; the test that uses it resets it to zero first.
         */
        static int oberts;

        /**
         * Replacing the constructor means no Vosk model has to load; each new recognizer adds one.
         */
        @Implementation
        protected void __constructor__(Model model, float sampleRate) { oberts++; }

        @Implementation
        protected void close() { oberts--; }
    }

    /**
     * After a pause, a resume and an error, exactly one recognizer may be open, and destroying the
     * service must close it.
     */
    @Test
    @Config(shadows = ShadowRecognizer.class)
    public void elReconeixedorEsTancaEnReprendreIEnAturar() {
        ShadowRecognizer.oberts = 0;
        ServiceController<Escolta> c = Robolectric.buildService(Escolta.class).create();
        Escolta.pausa(ctx);
        shadowOf(Looper.getMainLooper()).idle();
        Escolta.repren(ctx);
        // The one-second idle lets the delayed work behind repren run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        c.get().onError(new Exception());
        // The four seconds cover whatever restart the service schedules after an error; a count of
        // 1 means each earlier recognizer was closed before its replacement opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, ShadowRecognizer.oberts);
        c.destroy();
        assertEquals(0, ShadowRecognizer.oberts);

        // Aturat abans que el model arribi: en arribar, ja no s'escolta.
        Escolta d = Robolectric.buildService(Escolta.class).get();
        // onCreate and onDestroy are called by hand, with no controller, so destruction comes
        // before the model has loaded; the later idle lets that load finish, and it must not open
        // a recognizer.
        d.onCreate();
        d.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowRecognizer.oberts);
        assertFalse(Escolta.llest());
    }
}
