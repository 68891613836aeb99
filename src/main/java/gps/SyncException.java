/*
 * Checked exception that cannot be subclassed, created with or without a message.
 */
package gps;

public final class SyncException extends Exception {
    public SyncException() {
        super();
    }
    public SyncException(String message) {
        super(message);
    }
}
