/*
 * Base for every Robolectric test. Before each test it points the WebView shadow at a package. It
 * opens activities through controllers and closes them afterwards. It gives short helpers for
 * saving data, finding entries and notifications, and serving a phone calendar. The last helpers
 * reach the Capacitor bridge the way the page does: envia posts a message to the JavaScript
 * interface, crida runs the main looper one task at a time until the matching reply comes back as
 * a fromNative call, and resposta picks out that reply's data or error.
 */
package cat.xoriguer.soci;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.getcapacitor.MessageHandler;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Base de les proves: el WebView que Robolectric no té, les activitats com les obre Android
 * i el pont com el crida la web.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Prova {

    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Every controller opened by obre, kept so that tanca can close it.
     */
    private final List<ActivityController<?>> obertes = new ArrayList<>();
    /**
     * A counter that gives each bridge call its own callback id: c1, c2, and so on.
     */
    private int crides;

    @Before
    public void webView() {
        // Runs ahead of each test, so the bridge in MainActivity finds a current WebView package.
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.webview";
        p.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(p);
    }

    @After
    public void tanca() {
        // Pause, stop and destroy run in the same order Android uses; clearing the list makes a
        // second tanca, such as the @After one after a direct call, do nothing.
        for (ActivityController<?> c : obertes) c.pause().stop().destroy();
        obertes.clear();
    }

    <T extends Activity> T obre(Class<T> classe, Intent intent) {
        // setup() takes the activity through create, start and resume, so it is in the foreground
        // when returned.
        ActivityController<T> c = Robolectric.buildActivity(classe, intent).setup();
        obertes.add(c);
        return c.get();
    }

    MainActivity app(String accio) {
        return obre(MainActivity.class, new Intent(ctx, MainActivity.class).setAction(accio));
    }

    /** Una data ISO a tants minuts d'ara. */
    static String en(long minuts) {
        // en(-5) is five minutes ago and en(30) half an hour from now, in the store's text format.
        return Magatzem.text(LocalDateTime.now().plusMinutes(minuts));
    }

    void desa(String dades) {
        Magatzem.desa(ctx, dades);
    }

    JSONObject entrada(String id) {
        return Magatzem.busca(Magatzem.llegeix(ctx), id);
    }

    Notification notificacio(String id) {
        // Gives null when no notification was posted under the id that Avisos derives from the
        // entry id.
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(Avisos.idNot(id));
    }

    /** El calendari del telèfon: avui, la Festa tot el dia, el Metge a les 10 i un sopar rebutjat. */
    void calendari() {
        // Without this permission the calendar query may not run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Local midnight today in ms, so the Metge row starts at 10:00 and the Sopar row at 21:00,
        // local time.
        long migdia = Magatzem.ms(LocalDate.now().atStartOfDay());
        // All-day calendar events start at UTC midnight, so the Festa row is dated that way rather
        // than in local time.
        long utc = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            // The selection is ignored, so every query gets all three rows; the values fill the
            // asked-for columns in order.
            @Override public Cursor query(Uri u, String[] camps, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(camps);
                c.addRow(new Object[]{"Festa", utc, 1, 0});
                c.addRow(new Object[]{"Metge", migdia + 10 * 3600_000L, 0, 1});
                c.addRow(new Object[]{"Sopar", migdia + 21 * 3600_000L, 0, 2});
                return c;
            }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /** Envia una crida al plugin com ho fa la web; en torna l'identificador. */
    String envia(MainActivity a, String metode, String opcions) {
        String id = "c" + ++crides;
        ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage("{type:'message', callbackId:'" + id + "', pluginId:'Soci', methodName:'"
                        + metode + "', options:" + opcions + "}");
        return id;
    }

    /** Crida un mètode del plugin i torna tot el que rep la web fins a la seva resposta, que va última. */
    List<JSONObject> crida(MainActivity a, String metode, String opcions) throws Exception {
        String id = envia(a, metode, opcions);
        ShadowWebView w = shadowOf(a.getBridge().getWebView());
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        List<JSONObject> rebut = new ArrayList<>();
        // At most 1000 rounds; idle rounds sleep 5 ms so work on other threads can post back,
        // which bounds the idle wait at about five seconds.
        for (int i = 0; i < 1000; i++) {
            if (principal.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            // Evaluating an empty script resets the last evaluated JavaScript, so a task that
            // sends nothing leaves "" and an earlier reply is not read twice.
            a.getBridge().getWebView().evaluateJavascript("", null);
            principal.runOneTask();
            String js = w.getLastEvaluatedJavascript();
            if (!js.startsWith("window.Capacitor.fromNative(")) continue;
            // "window.Capacitor.fromNative(" is 28 characters; dropping it and the closing
            // parenthesis leaves the JSON message.
            JSONObject r = new JSONObject(js.substring(28, js.length() - 1));
            rebut.add(r);
            // Events pushed to listeners arrive before the reply, and the list stops at the
            // message whose callbackId matches.
            if (id.equals(r.getString("callbackId"))) return rebut;
        }
        // fail throws, so the return after it is never reached.
        fail("Cap resposta a " + metode);
        return null;
    }

    /** La resposta d'una crida: les dades, o l'error. */
    JSONObject resposta(MainActivity a, String metode, String opcions) throws Exception {
        List<JSONObject> r = crida(a, metode, opcions);
        JSONObject darrera = r.get(r.size() - 1);
        // A successful reply gives its data object, and a failed one its error object.
        return darrera.optBoolean("success") ? darrera.optJSONObject("data") : darrera.getJSONObject("error");
    }
}
