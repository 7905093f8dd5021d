/*
 * Tests for place reminders. Each test builds the intent Play services would send for zone z1 by
 * hand, with the geofence written into a Parcel, and hands it to LlocReceptor. One test checks
 * which notifications appear on arriving, the time stamp kept to avoid repeats, and the spoken
 * phrases. Another checks leaving. A third checks which transition types Llocs.vigila asks to
 * watch for a place key.
 */
package cat.xoriguer.soci;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Els recordatoris de lloc: què es vigila, què avisa i com es diu. */
public class LlocsTest extends Prova {

    /**
     * One zone with key fleca and five entries on it: pa on arriving, clau on leaving, llista as
     * an open list with no trigger, muda on arriving with no phrase, and vell on arriving with an
     * avisatLloc time filled in by String.format.
     */
    private static final String DADES = "{llocs:[{id:'z1', clau:'fleca', lat:41.4, lon:2.2}],"
            + " entrades:[{id:'pa', llocClau:'fleca', on:{t:'arribar'}, fraseLloc:'Compra pa'},"
            + " {id:'clau', llocClau:'fleca', on:{t:'sortir'}, fraseLloc:'Agafa les claus'},"
            + " {id:'llista', llocClau:'fleca', llistaOberta:true, fraseLloc:'Mira la llista'},"
            + " {id:'muda', llocClau:'fleca', on:{t:'arribar'}},"
            + " {id:'vell', llocClau:'fleca', on:{t:'arribar'}, fraseLloc:'Ja avisat', avisatLloc:%d}]}";

    /** L'intent amb què Play services avisa d'una transició a la zona z1. */
    private Intent transicio(int tipus) {
        // The geofence is written into a Parcel and its bytes go into the geofence-list extra,
        // next to the transition-type extra, so the receiver can decode it back into a Geofence
        // with request id z1.
        Parcel p = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId("z1").setCircularRegion(41.4, 2.2, 150)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(tipus).build()).writeToParcel(p, 0);
        ArrayList<byte[]> zones = new ArrayList<>();
        zones.add(p.marshall());
        // marshall() has already copied the bytes into the array, so the Parcel can go back to the
        // pool.
        p.recycle();
        return new Intent(Llocs.ACCIO).putExtra("com.google.android.location.intent.extra.transition", tipus)
                .putExtra("com.google.android.location.intent.extra.geofence_list", zones);
    }

    @Test
    public void enArribarAvisaIDiuLesEntradesDelLloc() throws Exception {
        // vell was alerted one minute ago, so it counts as recent and must stay silent on this
        // arrival.
        desa(String.format(DADES, System.currentTimeMillis() - 60_000));
        LlocReceptor r = new LlocReceptor();
        // A receiver made with new has no pending result, so one is built through Robolectric's
        // shadow by reflection; goAsync can then hand it out, and the test can see when it
        // finishes.
        BroadcastReceiver.PendingResult pendent = ReflectionHelpers.callStaticMethod(
                Class.forName("org.robolectric.shadows.ShadowBroadcastPendingResult"), "create",
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null),
                ClassParameter.from(android.os.Bundle.class, null), ClassParameter.from(boolean.class, false));
        r.setPendingResult(pendent);
        r.onReceive(ctx, transicio(Geofence.GEOFENCE_TRANSITION_ENTER));

        // On arrival pa and llista give notifications; clau waits for leaving, muda has no phrase
        // and vell was just alerted.
        assertEquals("Compra pa", notificacio("pa").extras.getString("android.text"));
        assertNotNull(notificacio("llista"));
        assertNull(notificacio("clau"));
        assertNull(notificacio("muda"));
        assertNull(notificacio("vell"));
        // Only an entry that was actually announced gets a fresh avisatLloc time.
        assertTrue(entrada("pa").getLong("avisatLloc") > 0);
        assertFalse(entrada("muda").has("avisatLloc"));

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine does nothing until its init callback reports SUCCESS; the test fires that
        // callback by hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        // The phrases announced on arrival are spoken in entry order, joined with a single space.
        assertEquals("Compra pa Mira la llista", shadowOf(tts).getLastSpokenText());
        // The pending result is finished once speaking ends, which releases the broadcast.
        assertTrue(shadowOf(pendent).getFuture().isDone());
    }

    @Test
    public void enSortirNomesAvisenLesDeSortir() throws Exception {
        // With avisatLloc 0, vell's old alert does not matter on this path.
        desa(String.format(DADES, 0));
        new LlocReceptor().onReceive(ctx, transicio(Geofence.GEOFENCE_TRANSITION_EXIT));
        assertNotNull(notificacio("clau"));
        assertNull(notificacio("pa"));
        assertNull(notificacio("llista"));
    }

    @Test
    public void vigilaLesTransicionsQueCalen() throws Exception {
        JSONObject d = new JSONObject(String.format(DADES, 0));
        // Play services' ENTER is 1 and EXIT is 2, so 3 asks for both; a key with no entries needs
        // neither.
        assertEquals(3, Llocs.vigila(d, "fleca"));
        assertEquals(0, Llocs.vigila(d, "forn"));
        d.put("ajustos", new JSONObject("{avisLlocs:false}"));
        d.getJSONArray("entrades").getJSONObject(1).put("fet", true);
        // With place alerts off and clau done, only the arriving entries remain, so 1; llista then
        // adds nothing.
        assertEquals(1, Llocs.vigila(d, "fleca"));
        d.getJSONArray("entrades").getJSONObject(0).put("fet", true);
        d.getJSONArray("entrades").getJSONObject(3).put("fet", true);
        d.getJSONArray("entrades").getJSONObject(4).put("fet", true);
        // Once every arriving entry is done as well, nothing is left to watch.
        assertEquals(0, Llocs.vigila(d, "fleca"));
    }
}
