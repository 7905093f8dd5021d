package cat.xoriguer.soci;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Lectura del calendari del telèfon, només en lectura: el Soci mira quins
 * esdeveniments cauen en un interval.
 */
final class Calendari {

    /** Un esdeveniment del calendari. */
    static final class Esdeveniment {
        final String titol;
        final long inici;
        final boolean totDia;

        Esdeveniment(String titol, long inici, boolean totDia) {
            this.titol = titol;
            this.inici = inici;
            this.totDia = totDia;
        }
    }

    private Calendari() {
    }

    static boolean permis(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Esdeveniments visibles entre ini i fi, per ordre d'inici; com a molt 50.
     */
    static List<Esdeveniment> entre(Context ctx, long ini, long fi) {
        // An empty list is returned when permission is missing or the provider gives no cursor.
        // Rows read before an exception are kept.
        List<Esdeveniment> sortida = new ArrayList<>();
        if (!permis(ctx)) return sortida;
        Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // Instances takes the window as two path segments, start then end, in epoch milliseconds.
        ContentUris.appendId(uri, ini);
        ContentUris.appendId(uri, fi);
        // Columns are read by position below: 0 title, 1 begin, 2 all day, 3 own attendance
        // status.
        String[] camps = {
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.SELF_ATTENDEE_STATUS,
        };
        String seleccio = CalendarContract.Instances.VISIBLE + "=1";
        try (Cursor c = ctx.getContentResolver().query(
                uri.build(), camps, seleccio, null,
                CalendarContract.Instances.BEGIN + " ASC")) {
            if (c == null) return sortida;
            // Els de tot el dia comencen a mitjanit UTC: es resta el desplaçament
            // del fus per tenir la mitjanit local.
            int biaix = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            // Skipped rows (declined or blank titles) do not count toward the cap. The loop stops
            // once 50 are kept.
            while (c.moveToNext() && sortida.size() < 50) {
                // Els rebutjats no compten.
                if (c.getInt(3) == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) continue;
                String titol = c.getString(0);
                if (titol == null || titol.trim().isEmpty()) continue;
                boolean totDia = c.getInt(2) == 1;
                long inici = c.getLong(1);
                // Example: at UTC+2 the offset is 7,200,000 ms, so an all-day event at 00:00 UTC
                // becomes 22:00 UTC the day before, which is local midnight.
                if (totDia) inici -= biaix;
                sortida.add(new Esdeveniment(titol.trim(), inici, totDia));
            }
        } catch (Exception error) {
            // Sense calendari, el Soci segueix el seu camí.
        }
        return sortida;
    }
}
