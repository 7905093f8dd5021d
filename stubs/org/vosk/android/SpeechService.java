// Stand-in for the Vosk Android library's SpeechService (not served by any registry here): the
// microphone and the recogniser are not rebuilt; it keeps the listener it is given until stopped.
package org.vosk.android;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {

    private RecognitionListener listener;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException { }

    public boolean startListening(RecognitionListener listener) {
        if (this.listener != null) return false;
        this.listener = listener;
        return true;
    }

    public boolean stop() {
        boolean escoltava = listener != null;
        listener = null;
        return escoltava;
    }

    public void shutdown() {
        listener = null;
    }
}
