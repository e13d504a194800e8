package app.background2;

import app.messaging.MessageSink;

import com.evlaren.app.MainActivity;

/**
 * Reports a failed background job to the sink. Mode 0 is a read failure, and any other mode is a
 * USB write failure.
 */
public final class FailureReporter implements Runnable {
    public final int mode;

    public final MessageSink target;
    public final Exception error;

    public FailureReporter(MessageSink messenger, Exception exception, int i) {
        this.mode = i;
        this.target = messenger;
        this.error = exception;
    }

    @Override
    public final void run() {
        int proceed = this.mode;
        Throwable exception = error;
        MessageSink messenger = target;
        switch (proceed) {
            case 0:
                // reading the field makes sure MainActivity is initialized
                int marker = MainActivity.initMarker;
                String detail = exception.getMessage();
                // getMessage may be null, so this branch always sends a non-null detail. The write
                // branch passes the message through as it is.
                if (detail == null) detail = "Could not read the saved file.";
                messenger.error("digest_failed", detail, null);
                return;
            default:
                messenger.error("WRITE_FAILED", "USB write failed", exception.getMessage());
                return;
        }
    }
}
