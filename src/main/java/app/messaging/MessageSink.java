/*
 * The reply to one Dart call: either a result, an error with a code and a message, or not
 * implemented.
 */
package app.messaging;

/**
 * The reply to one call from the Dart side: exactly one of these is called, once.
 */
public interface MessageSink {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
