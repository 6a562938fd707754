package app.offers;

/**
 * Callback base with empty handlers for start, stop and error; override the ones needed.
 */
public class MessageSink {
    public void handleStart(String value) {
    }

    public void handleStop(String value) {
    }

    public void handleError(String value) {
    }
}
