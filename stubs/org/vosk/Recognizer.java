// Stand-in for the Vosk speech library's Recognizer (not served by any registry here): the
// recogniser itself is not rebuilt.
package org.vosk;

import java.io.IOException;

public class Recognizer implements AutoCloseable {

    public Recognizer(Model model, float sampleRate) throws IOException { }

    @Override
    public void close() { }
}
