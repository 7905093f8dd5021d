package cat.xoriguer.soci;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** «Hey soci»: de l'app al servei, del nom sentit a l'app, i el botó Atura. */
public class EscoltaTest extends Prova {

    @Test
    public void heySociEscoltaIObreLApp() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app(Escolta.HEY);
        tanca();
        Intent engega = app.getNextStartedService();
        assertEquals(Escolta.class.getName(), engega.getComponent().getClassName());
        ServiceController<Escolta> c = Robolectric.buildService(Escolta.class, engega).create().startCommand(0, 1);
        Escolta s = c.get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Atura", n.actions[0].title.toString());
        assertTrue(Escolta.llest());
        assertTrue(new File(ctx.getFilesDir(), "model/LLEGEIX-ME.txt").isFile());

        s.onPartialResult("{\"partial\":\"associat\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getNextStartedActivity());
        s.onPartialResult("{\"partial\":\"hey soci\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.ESCOLTA, app.getNextStartedActivity().getAction());

        s.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(Escolta.volgut(ctx));
        assertEquals(Escolta.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        c.destroy();
        assertFalse(Escolta.enMarxa());
    }
}
