/*
 * Saves bytes to a file through MainActivity.saveFile on whatever thread runs this task, then
 * posts the outcome back through runOnUiThread. On success it posts a ResultTask with code 0. On
 * any exception it posts an ErrorTask carrying the exception and code 7. The reply sink is handed
 * to whichever task is posted.
 */
package app.background2;

import app.background.ErrorTask;
import app.messaging.MessageSink;

import com.evlaren.app.MainActivity;

public final class SaveFileTask implements Runnable {
    public final MainActivity activity;
    public final String folder;
    public final String name;
    public final String mimeType;
    public final byte[] bytes;
    public final String sourcePath;
    public final MessageSink reply;

    public SaveFileTask(
            MainActivity activity, String folder, String name, String mimeType, byte[] bytes,
            String sourcePath, MessageSink reply) {
        this.activity = activity;
        this.folder = folder;
        this.name = name;
        this.mimeType = mimeType;
        this.bytes = bytes;
        this.sourcePath = sourcePath;
        this.reply = reply;
    }

    @Override
    public final void run() {
        // reading the field makes sure MainActivity is initialized
        int marker = MainActivity.initMarker;
        try {
            activity.saveFile(folder, name, mimeType, bytes, sourcePath);
            // The result is posted with runOnUiThread rather than delivered directly, so the reply
            // runs on the UI thread.
            activity.runOnUiThread(new ResultTask(reply, 0));
        } catch (Exception exc) {
            // An exception from saveFile skips the success post, and the error is reported
            // instead.
            activity.runOnUiThread(new ErrorTask(reply, activity, exc, 7));
        }
    }
}
