/*
 * Writes a JSON backup of the app's stored data into Documents/Soci. diaria compares today's date
 * with the "darreraCopia" preference and writes at most once a day. It names the file after the
 * weekday number, so the same seven files are overwritten week after week. escriu does the
 * writing. From Android 10 it goes through MediaStore, reusing an existing entry with the same
 * folder and name. On earlier versions it writes into the app's own external documents folder.
 */
package cat.xoriguer.soci;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

/**
 * Còpies de seguretat en JSON a Documents/Soci.
 */
final class Copies {

    static final String CARPETA = "Documents/Soci";

    private Copies() {}

    /** Una còpia al dia com a molt; el nom porta el dia de la setmana, i així se'n guarden set. */
    static void diaria(Context ctx) {
        // LocalDate.toString gives the ISO form yyyy-MM-dd, and this is what gets stored and
        // compared.
        String avui = LocalDate.now().toString();
        if (avui.equals(Magatzem.prefs(ctx).getString("darreraCopia", ""))) return;
        String contingut = Magatzem.llegeixText(ctx);
        // With nothing to back up, the date is not recorded, so a later call tries again.
        if (contingut == null) return;
        try {
            // getValue runs from 1 for Monday to 7 for Sunday, giving soci-copia-1.json to
            // soci-copia-7.json. The same name comes back seven days later and replaces the old
            // copy.
            String nom = "soci-copia-" + LocalDate.now().getDayOfWeek().getValue() + ".json";
            escriu(ctx, nom, contingut);
            // The date is saved only after escriu returns. A failed write therefore leaves the day
            // open for another attempt.
            Magatzem.prefs(ctx).edit().putString("darreraCopia", avui).apply();
        } catch (Exception ignorat) {
            // Cap problema de disc no ha de menjar-se ni una funció del Soci.
        }
    }

    /** Escriu a Documents/Soci; retorna el camí on ha quedat. */
    static String escriu(Context ctx, String nom, String contingut) throws Exception {
        byte[] dades = contingut.getBytes(StandardCharsets.UTF_8);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr = ctx.getContentResolver();
            Uri col = MediaStore.Files.getContentUri("external");
            Uri existent = null;
            // The stored RELATIVE_PATH ends with a slash, so the query adds one to match the
            // folder written at insert time.
            try (Cursor c = cr.query(col, new String[]{MediaStore.Files.FileColumns._ID},
                    MediaStore.Files.FileColumns.RELATIVE_PATH + "=? AND "
                            + MediaStore.Files.FileColumns.DISPLAY_NAME + "=?",
                    new String[]{CARPETA + "/", nom}, null)) {
                if (c != null && c.moveToFirst()) {
                    existent = Uri.withAppendedPath(col, String.valueOf(c.getLong(0)));
                }
            }
            Uri destí = existent;
            if (destí == null) {
                ContentValues valors = new ContentValues();
                valors.put(MediaStore.Files.FileColumns.DISPLAY_NAME, nom);
                valors.put(MediaStore.Files.FileColumns.MIME_TYPE, "application/json");
                valors.put(MediaStore.Files.FileColumns.RELATIVE_PATH, CARPETA);
                destí = cr.insert(col, valors);
            }
            // A failed insert reaches the caller as an exception. diaria swallows it without
            // marking the day done.
            if (destí == null) throw new Exception("MediaStore");
            // Mode "wt" truncates, so a shorter new copy leaves no tail of the old file behind.
            try (OutputStream os = cr.openOutputStream(destí, "wt")) {
                if (os == null) throw new Exception("MediaStore");
                os.write(dades);
            }
            return CARPETA + "/" + nom;
        }
        // Abans d'Android 10: carpeta d'emmagatzematge extern, sense permisos.
        File carpeta = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                "Soci");
        // The mkdirs result is not checked. If the folder is missing, the FileOutputStream below
        // throws instead.
        carpeta.mkdirs();
        File fitxer = new File(carpeta, nom);
        try (FileOutputStream os = new FileOutputStream(fitxer)) {
            os.write(dades);
        }
        // Before Android 10 the full file path is returned, while the MediaStore branch returns
        // only the relative path.
        return fitxer.getAbsolutePath();
    }
}
