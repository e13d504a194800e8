package app.background2;

import app.messaging.MessageSink;

/** Reports a finished background job to the sink. Mode 0 is a completed save, which has no value. */
public final class ResultTask implements Runnable {
    public final int mode;

    public final MessageSink target;

    public ResultTask(MessageSink messenger, int i) {
        this.mode = i;
        this.target = messenger;
    }

    @Override
    public final void run() {
        int proceed = this.mode;
        MessageSink messenger = target;
        switch (proceed) {
            case 0:
                messenger.success(null);
                return;
        }
    }
}
