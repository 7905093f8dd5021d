/*
 * Links entries to places: it checks location permissions and whether Google Play Services is
 * present, works out which transitions each stored place needs, registers those places as
 * geofences and gets a one-off position. reprograma reads the store through Magatzem.llegeix and
 * asks vigila for a bitmask for each place. It then builds the geofences, removes the ones already
 * registered under the broadcast PendingIntent from pi, and only after that removal completes adds
 * the new set. Transitions reach LlocReceptor through the intent action ACCIO. posicio hands its
 * result to a callback rather than returning it.
 */
package cat.xoriguer.soci;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Els lligams amb el lloc: permisos, posició i zones vigilades. */
final class Llocs {

    /**
     * The action set on the broadcast intent that pi builds for LlocReceptor.
     */
    static final String ACCIO = "cat.xoriguer.soci.LLOC";

    private Llocs() { }

    /**
     * Only fine location is checked; posicio needs nothing more.
     */
    static boolean permis(Context c) {
        return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below Android 10 (Q) there is no separate background permission, so fine location is enough
     * there; from Q on, geofencing also needs background access.
     */
    static boolean permisSempre(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return permis(c);
        return permis(c) && ContextCompat.checkSelfPermission(c,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Hi ha Google Play Services al dispositiu? */
    static boolean google(Context c) {
        // Catching Throwable means any error, including one thrown while loading the Play Services
        // classes, reports "not available" instead of propagating.
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c)
                    == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A fixed request code (31) and a fixed action give the same PendingIntent on every call, so
     * removeGeofences in reprograma matches what addGeofences registered earlier. From Android 12
     * (S) the intent is made mutable so the location service can add the transition data that
     * GeofencingEvent.fromIntent reads.
     */
    private static PendingIntent pi(Context c) {
        int f = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) f |= PendingIntent.FLAG_MUTABLE;
        return PendingIntent.getBroadcast(c, 31,
                new Intent(c, LlocReceptor.class).setAction(ACCIO), f);
    }

    /** Quins esdeveniments cal vigilar per a un lloc: 1 = arribar, 2 = sortir. */
    static int vigila(JSONObject d, String clau) {
        JSONArray es = d.optJSONArray("entrades");
        JSONObject ajustos = d.optJSONObject("ajustos");
        // If there is no ajustos object, or it has no avisLlocs key, place alerts count as on.
        boolean avisLlocs = ajustos == null || ajustos.optBoolean("avisLlocs", true);
        int m = 0;
        if (es == null) return 0;
        for (int i = 0; i < es.length(); i++) {
            JSONObject e = es.optJSONObject(i);
            // Null entries, entries marked done and entries tied to another place key add nothing
            // to the mask.
            if (e == null || e.optBoolean("fet") || !clau.equals(e.optString("llocClau"))) continue;
            JSONObject on = e.optJSONObject("on");
            // An entry whose gesture is "sortir" adds 2 and any other gesture adds 1, so one entry
            // of each kind on the same place gives 3. An entry without a gesture adds 1 only when
            // place alerts are on and its list is open, which is the same test LlocReceptor
            // applies.
            if (on != null) m |= ("sortir".equals(on.optString("t")) ? 2 : 1);
            else if (avisLlocs && e.optBoolean("llistaOberta")) m |= 1;
        }
        // The result is 0 (not watched), 1 (arrival), 2 (leaving) or 3 (both).
        return m;
    }

    /** Torna a registrar totes les zones vigilades (com a molt 90). */
    @SuppressLint("MissingPermission")
    static void reprograma(Context c) {
        // Without background permission or Play Services this returns before touching anything, so
        // zones registered earlier stay as they are.
        if (!permisSempre(c) || !google(c)) return;
        GeofencingClient gc = LocationServices.getGeofencingClient(c);
        JSONObject d = Magatzem.llegeix(c);
        JSONArray llocs = d.optJSONArray("llocs");
        List<Geofence> zones = new ArrayList<>();
        if (llocs != null) {
            // Collects at most 90 zones; places after the 90th are not registered.
            for (int i = 0; i < llocs.length() && zones.size() < 90; i++) {
                JSONObject z = llocs.optJSONObject(i);
                // Places without a "lat" key have no coordinates and are skipped.
                if (z == null || !z.has("lat")) continue;
                int m = vigila(d, z.optString("clau"));
                if (m == 0) continue;
                // Maps the mask from vigila to transition types: for example, m = 3 gives EXIT |
                // ENTER and m = 1 gives ENTER only.
                int t = (m & 2) != 0 ? Geofence.GEOFENCE_TRANSITION_EXIT : 0;
                if ((m & 1) != 0) t |= Geofence.GEOFENCE_TRANSITION_ENTER;
                // The request id is the place's "id", or "l" plus its index if it has none. The
                // radius is at least 100 m and defaults to 150 m, so a stored radi of 50 becomes
                // 100.
                zones.add(new Geofence.Builder()
                        .setRequestId(z.optString("id", "l" + i))
                        .setCircularRegion(z.optDouble("lat"), z.optDouble("lon"),
                                (float) Math.max(100, z.optDouble("radi", 150)))
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(t)
                        .setLoiteringDelay(60000)
                        .build());
            }
        }
        PendingIntent pi = pi(c);
        // The adding runs in the completion listener whether or not the removal succeeded.
        // Removing first clears zones for places that no longer need watching.
        gc.removeGeofences(pi).addOnCompleteListener(task -> {
            // With nothing to watch, the only effect is that every zone is removed.
            if (zones.isEmpty()) return;
            // Sense avís inicial: només les transicions que arribin després
            GeofencingRequest req = new GeofencingRequest.Builder()
                    .setInitialTrigger(0)
                    .addGeofences(zones).build();
            // Exceptions thrown by addGeofences are dropped, which leaves no zones registered.
            try { gc.addGeofences(req, pi); } catch (Exception ignored) { }
        });
    }

    /** Una posició puntual; si no n'hi ha, la darrera coneguda. */
    @SuppressLint("MissingPermission")
    static void posicio(Context c, Consumer<Location> cb) {
        // Without fine permission the callback receives null straight away.
        if (!permis(c)) { cb.accept(null); return; }
        if (google(c)) {
            // A cached fix up to 60 s old is accepted; otherwise the request waits up to 20 s for
            // a fresh, high-accuracy one.
            CurrentLocationRequest req = new CurrentLocationRequest.Builder()
                    .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                    .setMaxUpdateAgeMillis(60_000)
                    .setDurationMillis(20_000)
                    .build();
            // A null result or a failed request both fall back to darrera, so the callback may
            // still receive null.
            LocationServices.getFusedLocationProviderClient(c)
                    .getCurrentLocation(req, null)
                    .addOnSuccessListener(p -> cb.accept(p != null ? p : darrera(c)))
                    .addOnFailureListener(e -> cb.accept(darrera(c)));
        } else {
            // Without Play Services only the last known fixes from LocationManager are used.
            cb.accept(darrera(c));
        }
    }

    /**
     * Returns the most recent fix, by getTime, among the enabled providers, or null if none has
     * one.
     */
    private static Location darrera(Context c) {
        LocationManager lm = c.getSystemService(LocationManager.class);
        if (lm == null) return null;
        Location millor = null;
        for (String p : lm.getProviders(true)) {
            // Errors from one provider are ignored so that the others are still checked.
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (millor == null || l.getTime() > millor.getTime())) millor = l;
            } catch (Exception ignored) { }
        }
        return millor;
    }
}
