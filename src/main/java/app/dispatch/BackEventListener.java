package app.dispatch;

/** A back event listener kept in a host registry. */
public class BackEventListener { }
