// Stand-in for the Vosk Android library's StorageService (not served by any registry here):
// unpack really copies an asset folder into the app's files and hands a Model of it on, later, on
// the main thread, as the library's callbacks arrive.
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.vosk.Model;

public class StorageService {

    public interface Callback<R> {
        void onComplete(R resultat);
    }

    public static void unpack(Context context, String sourcePath, String targetPath,
                              Callback<Model> completeCallback, Callback<IOException> errorCallback) {
        Handler principal = new Handler(Looper.getMainLooper());
        try {
            File desti = new File(context.getFilesDir(), targetPath);
            copia(context.getAssets(), sourcePath, desti);
            Model model = new Model(desti.getAbsolutePath());
            principal.post(() -> completeCallback.onComplete(model));
        } catch (IOException error) {
            principal.post(() -> errorCallback.onComplete(error));
        }
    }

    /** Copia un fitxer o, amb els seus fills, una carpeta dels assets. */
    private static void copia(AssetManager assets, String font, File desti) throws IOException {
        String[] fills = assets.list(font);
        if (fills == null || fills.length == 0) {
            desti.getParentFile().mkdirs();
            try (InputStream in = assets.open(font); OutputStream out = new FileOutputStream(desti)) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            }
            return;
        }
        desti.mkdirs();
        for (String fill : fills) copia(assets, font + "/" + fill, new File(desti, fill));
    }
}
