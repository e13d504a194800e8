/*
 * A Runnable posted to report a background job's outcome through a MessageSink. The mode chosen at
 * construction selects the reply, and any other mode leaves run doing nothing.
 */
package app.background2;

import app.messaging.MessageSink;

/** Reports a finished background job to the sink. Mode 0 is a completed save, which has no value. */
public final class ResultTask implements Runnable {
    public final int mode;

    public final MessageSink target;

    public ResultTask(MessageSink target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                target.success(null);
                return;
        }
    }
}
