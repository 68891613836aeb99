/*
 * Callbacks for challenge offers, withdrawals and answers, connection failures, and typed incoming
 * messages.
 */
package gps;

import java.util.Hashtable;

public interface SyncListener {
    public void challengeReceived(String from, String message);
    
    public void challengeWithdrawn(String from);
    public void challengeAnswered(long time, String from, boolean accepted, String message);
    public void connectionFailed(long retryDelay, int code);
    /**
     * The raw Hashtable means implementations must cast its keys and values themselves.
     */
    public void messageReceived(String type, Hashtable fields);
        
}
