/*
 * Starts MainActivity from the intents Android would send and calls the "Soci" plugin on its
 * bridge the way the web page does, through the helpers envia, crida and resposta. The tests check
 * the manifest's routing and the events held for web listeners. They also cover storage with its
 * alarm and widget side effects, starting and stopping the Escolta service, location, calendar and
 * backup path.
 */
package cat.xoriguer.soci;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** L'app com l'obre Android, i el plugin com el crida la web. */
public class SociPluginTest extends Prova {

    @Test
    public void obreLAppAmbElPluginCarregat() throws Exception {
        // The app's own launch intent must open MainActivity with the plugin registered.
        MainActivity a = obre(MainActivity.class,
                ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
        String url = shadowOf(a.getBridge().getWebView()).getLastLoadedUrl();
        System.out.println("MainActivity «" + a.getTitle() + "» mostra " + url + " amb el plugin "
                + a.getBridge().getPlugin("Soci").getId());
        assertEquals("https://localhost", url);
        assertNotNull(a.getBridge().getPlugin("Soci"));
    }

    @Test
    public void elManifestPortaCadaPeticioAMainActivity() {
        // The five requests include the app's own actions ESCOLTA and Escolta.HEY; setPackage
        // limits resolution to this app, and each must resolve to MainActivity.
        for (Intent i : new Intent[]{new Intent(MainActivity.ESCOLTA), new Intent(Escolta.HEY),
                new Intent(Intent.ACTION_ASSIST), new Intent(Intent.ACTION_VOICE_COMMAND),
                new Intent(Intent.ACTION_SEND).setType("text/plain")}) {
            i.setPackage(ctx.getPackageName());
            assertEquals(MainActivity.class.getName(),
                    ctx.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        }
    }

    @Test
    public void laPeticioDEscoltarEsperaQueLaWebEscolti() throws Exception {
        MainActivity a = app(Intent.ACTION_ASSIST);
        envia(a, "addListener", "{eventName:'escolta'}");
        // A blank share in the next test yields one message, so the second one here is the escolta
        // event, delivered once the web has added its listener.
        assertEquals(2, crida(a, "llegeix", "{}").size());
    }

    @Test
    public void elTextCompartitArribaALaWeb() throws Exception {
        // Subject and text reach the web joined as "Compra. llet".
        MainActivity a = obre(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Compra").putExtra(Intent.EXTRA_TEXT, "llet"));
        envia(a, "addListener", "{eventName:'text'}");
        assertEquals("Compra. llet", crida(a, "llegeix", "{}").get(0).getJSONObject("data").getString("text"));
        tanca();
        // A share whose text is blank and that has no type sends no text event, leaving only the
        // reply to llegeix.
        MainActivity buit = obre(MainActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " "));
        envia(buit, "addListener", "{eventName:'text'}");
        assertEquals(1, crida(buit, "llegeix", "{}").size());
    }

    @Test
    public void laWebDesaILlegeixElMagatzem() throws Exception {
        MainActivity a = app(Intent.ACTION_MAIN);
        // The widget is created before saving, so that desa has a widget to refresh.
        int giny = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(Giny.class, R.layout.giny);
        String dades = "{\"entrades\":[{\"id\":\"a\",\"text\":\"Pa\",\"quan\":\"" + en(60) + "\"}]}";
        // The data travels as a JSON string, hence the quoting, and llegeix must return it
        // unchanged.
        resposta(a, "desa", "{dades:" + JSONObject.quote(dades) + "}");
        assertEquals(dades, resposta(a, "llegeix", "{}").getString("dades"));
        // Saving also schedules the entry's alarm at its time and writes its text into the widget.
        assertEquals(Magatzem.ms(Magatzem.data(en(60))),
                shadowOf(ctx.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime);
        TextView text = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(giny).findViewById(R.id.giny_text);
        assertEquals("Pa", text.getText().toString());
        // desa without dades is rejected with this message.
        assertEquals("Falten les dades", resposta(a, "desa", "{}").getString("message"));
    }

    @Test
    public void heySociEsEngegaIEsPara() throws Exception {
        MainActivity a = app(Intent.ACTION_MAIN);
        // heySoci with actiu true starts the Escolta service, and with false stops it; volgut
        // echoes the requested state.
        assertTrue(resposta(a, "heySoci", "{actiu:true}").getBoolean("volgut"));
        assertEquals(Escolta.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertFalse(resposta(a, "heySoci", "{actiu:false}").getBoolean("volgut"));
        assertEquals(Escolta.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void laPosicioEsLaDarreraConegudaOUnRefus() throws Exception {
        MainActivity a = app(Intent.ACTION_MAIN);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission alone is not enough: with no last known location the call is rejected, and
        // once a GPS fix exists its accuracy comes back as precisio.
        assertEquals("Sense posició", resposta(a, "posicio", "{}").getString("message"));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(41.39);
        l.setLongitude(2.17);
        l.setAccuracy(12);
        shadowOf(ctx.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        JSONObject p = resposta(a, "posicio", "{}");
        assertEquals(41.39, p.getDouble("lat"), 1e-9);
        assertEquals(2.17, p.getDouble("lon"), 1e-9);
        assertEquals(12, p.getDouble("precisio"), 1e-9);
    }

    @Test
    public void elCalendariDonaElsEsdevenimentsNoRebutjats() throws Exception {
        MainActivity a = app(Intent.ACTION_MAIN);
        calendari();
        // A range from 0 to Long.MAX_VALUE covers every event; two are expected, the all-day one
        // first.
        JSONArray es = resposta(a, "calendari", "{ini:0, fi:" + Long.MAX_VALUE + "}").getJSONArray("esdeveniments");
        assertEquals(2, es.length());
        assertTrue(es.getJSONObject(0).getBoolean("totDia"));
        assertEquals("Metge", es.getJSONObject(1).getString("titol"));
    }

    @Test
    public void laCopiaTornaElSeuCami() throws Exception {
        MainActivity a = app(Intent.ACTION_MAIN);
        // The reply gives the path under Documents/Soci built from nom.
        assertEquals("Documents/Soci/soci.json",
                resposta(a, "copia", "{nom:'soci.json', contingut:'{}'}").getString("cami"));
    }
}
