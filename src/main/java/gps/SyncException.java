package gps;

/**
 * Checked, so callers must catch or declare it; final bars subclasses.
 */
public final class SyncException extends Exception {
    public SyncException() {
        super();
    }
    public SyncException(String message) {
        super(message);
    }
}
