// Stand-in for the Vosk Android library's RecognitionListener (not served by any registry here):
// the callbacks a SpeechService sends its listener.
package org.vosk.android;

public interface RecognitionListener {

    void onPartialResult(String hypothesis);

    void onResult(String hypothesis);

    void onFinalResult(String hypothesis);

    void onError(Exception exception);

    void onTimeout();
}
