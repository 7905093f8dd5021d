// Stand-in for the Vosk speech library's Model (not served by any registry here): it only checks
// that the model's folder exists. The real recogniser is not rebuilt.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {

    public Model(String cami) throws IOException {
        if (!new File(cami).isDirectory()) throw new IOException("No hi ha cap model a " + cami);
    }

    @Override
    public void close() { }
}
