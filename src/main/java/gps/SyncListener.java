package gps;

import java.util.Hashtable;

public interface SyncListener {
    public void setProperty(String key, String value);
    
    public void clearKey(String key);
    public void logEvent(long time, String source, boolean logResolved, String entry);
    public void setInterval(long period, int method);
    /**
     * Raw Hashtable: key and value types are not checked at compile time.
     */
    public void updateSettings(String type, Hashtable settings);
        
}
