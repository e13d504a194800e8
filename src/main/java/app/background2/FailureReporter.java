/*
 * Runnable that reports a caught exception to a MessageSink as an error. The mode picks the error
 * code and text. Mode 0 reports a failed read of a saved file, falling back to a fixed message.
 * Any other mode reports a failed USB write and forwards the exception message as the details.
 */
package app.background2;

import app.messaging.MessageSink;

import com.evlaren.app.MainActivity;

public final class FailureReporter implements Runnable {
    public final int mode;

    public final MessageSink target;
    public final Exception error;

    public FailureReporter(MessageSink target, Exception error, int mode) {
        this.mode = mode;
        this.target = target;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // reading the field makes sure MainActivity is initialized
                int marker = MainActivity.initMarker;
                String detail = error.getMessage();
                // getMessage can return null, so the fixed text keeps a non-null message going to
                // the sink.
                if (detail == null) detail = "Could not read the saved file.";
                target.error("digest_failed", detail, null);
                return;
            default:
                target.error("WRITE_FAILED", "USB write failed", error.getMessage());
                return;
        }
    }
}
