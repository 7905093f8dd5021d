package cat.xoriguer.soci;

import android.Manifest;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * El pont entre la web i les parts natives: el magatzem, l'escolta «hey soci», la posició,
 * el calendari i les còpies. Els permisos van per checkPermissions i requestPermissions.
 */
@CapacitorPlugin(name = "Soci", permissions = {
        @Permission(alias = "lloc", strings = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}),
        @Permission(alias = "llocSempre", strings = {Manifest.permission.ACCESS_BACKGROUND_LOCATION}),
        @Permission(alias = "calendari", strings = {Manifest.permission.READ_CALENDAR}),
        @Permission(alias = "micro", strings = {Manifest.permission.RECORD_AUDIO}),
        @Permission(alias = "avisos", strings = {Manifest.permission.POST_NOTIFICATIONS}),
})
public class SociPlugin extends Plugin {

    /** La instància carregada, o null si l'app no és oberta. */
    private static volatile SociPlugin actual;
    private static volatile boolean primerPla;

    @Override
    public void load() {
        actual = this;
        // L'elecció desada torna: si l'escolta era volguda, es torna a engegar.
        if (Escolta.volgut(getContext()) && !Escolta.enMarxa()) Escolta.engega(getContext());
    }

    @Override
    protected void handleOnResume() {
        primerPla = true;
    }

    @Override
    protected void handleOnPause() {
        primerPla = false;
    }

    @Override
    protected void handleOnDestroy() {
        if (actual == this) actual = null;
    }

    /** L'app és oberta i al davant? */
    static boolean enPrimerPla() {
        return actual != null && primerPla;
    }

    /** Demana a la web que escolti; es guarda fins que la web l'escolta (l'app pot estar obrint-se). */
    static void demanaEscolta() {
        avisa("escolta", new JSObject(), true);
    }

    static void demanaText(String text) {
        avisa("text", new JSObject().put("text", text), true);
    }

    /** Les dades han canviat des del costat natiu. */
    static void avisaCanvi() {
        avisa("canvi", new JSObject(), false);
    }

    private static void avisa(String esdeveniment, JSObject dades, boolean guarda) {
        SociPlugin p = actual;
        if (p != null) p.notifyListeners(esdeveniment, dades, guarda);
    }

    @PluginMethod
    public void llegeix(PluginCall call) {
        call.resolve(new JSObject().put("dades", Magatzem.llegeixText(getContext())));
    }

    /** Desa el text de la web i hi posa al dia les alarmes, les zones i la capsa. */
    @PluginMethod
    public void desa(PluginCall call) {
        String dades = call.getString("dades");
        if (dades == null) {
            call.reject("Falten les dades");
            return;
        }
        Magatzem.desa(getContext(), dades);
        Receptor.programa(getContext());
        Llocs.reprograma(getContext());
        Giny.actualitza(getContext());
        call.resolve();
    }

    /** {actiu} engega o para l'escolta; sense, només en diu l'estat. */
    @PluginMethod
    public void heySoci(PluginCall call) {
        Boolean actiu = call.getBoolean("actiu");
        if (Boolean.TRUE.equals(actiu)) Escolta.engega(getContext());
        else if (Boolean.FALSE.equals(actiu)) Escolta.para(getContext());
        call.resolve(new JSObject()
                .put("volgut", Escolta.volgut(getContext()))
                .put("enMarxa", Escolta.enMarxa())
                .put("llest", Escolta.llest()));
    }

    @PluginMethod
    public void posicio(PluginCall call) {
        Llocs.posicio(getContext(), p -> {
            if (p == null) {
                call.reject("Sense posició");
                return;
            }
            call.resolve(new JSObject()
                    .put("lat", p.getLatitude())
                    .put("lon", p.getLongitude())
                    .put("precisio", p.getAccuracy()));
        });
    }

    /** Els esdeveniments del calendari entre ini i fi (en ms). */
    @PluginMethod
    public void calendari(PluginCall call) {
        JSArray llista = new JSArray();
        for (Calendari.Esdeveniment e : Calendari.entre(getContext(),
                call.getData().optLong("ini"), call.getData().optLong("fi"))) {
            llista.put(new JSObject().put("titol", e.titol).put("inici", e.inici).put("totDia", e.totDia));
        }
        call.resolve(new JSObject().put("esdeveniments", llista));
    }

    @PluginMethod
    public void copia(PluginCall call) {
        try {
            String cami = Copies.escriu(getContext(), call.getString("nom"), call.getString("contingut"));
            call.resolve(new JSObject().put("cami", cami));
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }
}
