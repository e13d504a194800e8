package app.background2;

import app.background.ErrorTask;
import app.messaging.MessageSink;

import com.evlaren.app.MainActivity;

/**
 * Runs saveFile on whatever thread executes it, then posts the outcome to the UI thread. Success
 * posts ResultTask mode 0, and any Exception posts ErrorTask mode 7.
 */
public final class SaveFileTask implements Runnable {
    public final MainActivity activity;
    public final String name;
    public final String mimeType;
    public final String path;
    public final byte[] data;
    public final String tag;
    public final MessageSink callback;

    public SaveFileTask(
            MainActivity activityImpl, String fileName, String sourceMimeType, String typeHint, byte[] payload,
            String digest, MessageSink messenger) {
        this.activity = activityImpl;
        this.name = fileName;
        this.mimeType = sourceMimeType;
        this.path = typeHint;
        this.data = payload;
        this.tag = digest;
        this.callback = messenger;
    }

    @Override
    public final void run() {
        MainActivity parent = this.activity;
        String fileName = name;
        String mimeType = this.mimeType;
        String typeHint = path;
        byte[] payload = data;
        String digest = tag;
        MessageSink messenger = callback;
        // reading the field makes sure MainActivity is initialized
        int marker = MainActivity.initMarker;
        // No exception leaves run, so callers learn of a failure only through the sink.
        try {
            parent.saveFile(fileName, mimeType, typeHint, payload, digest);
            // Posted only after saveFile returns normally. An exception thrown there skips this
            // line and goes to the catch.
            parent.runOnUiThread(new ResultTask(messenger, 0));
        } catch (Exception exc) {
            parent.runOnUiThread(new ErrorTask(messenger, parent, exc, 7));
        }
    }
}
