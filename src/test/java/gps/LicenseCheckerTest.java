/*
 * Drives LicenseChecker clients against the GameServer that runs in this JVM. start reaches Phone
 * only by reflection, because Phone is in the default package, which Java code in package gps
 * cannot import; it then points the emulator's HTTP at the server. client browses the lobby list,
 * logs in or first registers, and joins. Recorder keeps each listener call as a line that waitFor
 * and count poll. Each test uses its own user names, because accounts last for the whole run.
 */
package gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The online client against the server's stand-in, reached as the emulator's HTTP proxy. */
public class LicenseCheckerTest {
    /**
     * The host part is never looked up: requests go to the proxy, which answers url0 with the Host
     * it was sent.
     */
    static final String BROWSER = "http://lobby-a.example:8080/mtm/lobbybrowser?group=snoodgroup&gameid=snood_40&carrierid=1";
    static MIDlet midlet;

    /** Records what a client's listener is told, one line per call. */
    public static final class Recorder implements SyncListener {
        public final Vector events = new Vector();
        public void challengeReceived(String from, String message) { events.addElement("challenge " + from); }
        public void challengeWithdrawn(String from) { events.addElement("withdrawn " + from); }
        public void challengeAnswered(long time, String from, boolean accepted, String message) { events.addElement("answer " + from + " " + accepted); }
        public void connectionFailed(long retryDelay, int code) { events.addElement("error"); }
        /**
         * A game message is kept as its type and its msg field, for example "gamemsg 1004".
         */
        public void messageReceived(String type, Hashtable fields) { events.addElement(type + " " + fields.get("msg")); }

        public void waitFor(String event) {
            waitFor(event, 1);
        }

        /**
         * Polls every 20 ms until the event has been recorded at least times times, failing after
         * 20 seconds with the events seen so far.
         */
        void waitFor(String event, int times) {
            long end = System.currentTimeMillis() + 20000;
            while (count(this, event) < times) {
                assertTrue("waiting for " + event + " in " + events, System.currentTimeMillis() < end);
                pause(20);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Class phone = Class.forName("Phone");
        midlet = (MIDlet) phone.getMethod("start").invoke(null);
        phone.getMethod("startServer").invoke(null);
    }

    /**
     * Login is tried first, and a SyncException there is taken as an unknown name: the account is
     * registered with password pw and login tried again, so a name made earlier in the run is
     * reused.
     */
    public static LicenseChecker client(String name, Recorder recorder) throws SyncException {
        LicenseChecker client = new LicenseChecker(midlet, false);
        client.setListener(recorder);
        String lobby = (String) client.browseLobbies(BROWSER).get("url0");
        try {
            client.login(lobby, name, "pw");
        } catch (SyncException notRegistered) {
            client.register(lobby, name, "pw", "test");
            client.login(lobby, name, "pw");
        }
        client.joinLobby();
        return client;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void licenceIsRefusedByTheServerAndWithoutOne() throws Exception {
        // A client must report invalid both when the server says no and when no one listens on the
        // proxy port; a just-closed ServerSocket gives a free port, and finally restores the real
        // port for the later tests.
        assertFalse(new LicenseChecker(midlet, false).isValid());
        String port = System.getProperty("http.proxyPort");
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        closed.close();
        try {
            assertFalse(new LicenseChecker(midlet, false).isValid());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void failedLoginsCarryTheWordsLobbyScreenReads() throws Exception {
        // Logging ann in once makes sure her account exists before the wrong password is tried.
        client("ann", new Recorder()).logout();
        LicenseChecker client = new LicenseChecker(midlet, false);
        String lobby = (String) client.browseLobbies(BROWSER).get("url0");
        // Only a prefix is compared, because the server appends the user name to its errors; port
        // 1 on the loopback is expected to refuse the connection and give the NETWORK error.
        assertEquals("INVALID PASSWORD", failure(client, lobby, "ann", "wrong").substring(0, 16));
        assertEquals("NOT REGISTERED", failure(client, lobby, "nobody", "pw").substring(0, 14));
        assertEquals("NETWORK ", failure(client, "http://127.0.0.1:1/mtm/lobby", "ann", "pw").substring(0, 8));
    }

    static String failure(LicenseChecker client, String lobby, String name, String password) {
        try {
            client.login(lobby, name, password);
        } catch (SyncException e) {
            return e.getMessage();
        }
        throw new AssertionError("login passed");
    }

    @Test
    public void challengesReachTheOtherPlayerAndTimeOutWhenUnanswered() throws Exception {
        Recorder bobHears = new Recorder();
        Recorder carlHears = new Recorder();
        LicenseChecker bob = client("bob", bobHears);
        LicenseChecker carl = client("carl", carlHears);

        // Nobody answers this challenge, so bob hears a refusal and carl a withdrawal once its
        // time runs out.
        bob.sendChallenge("carl", 300, new Hashtable());
        carlHears.waitFor("challenge bob");
        bobHears.waitFor("answer carl false");
        carlHears.waitFor("withdrawn bob");

        // An accepted challenge must not also lapse: after 900 ms, more than the 600 given, the
        // one refusal is still the one from the first challenge.
        bob.sendChallenge("carl", 600, new Hashtable());
        carl.respondToChallenge("bob", true);
        bobHears.waitFor("answer carl true");
        pause(900);
        assertEquals(1, count(bobHears, "answer carl false"));

        // Cancelling by the id that sendChallenge returned withdraws it, so carl hears a second
        // withdrawal.
        long id = bob.sendChallenge("carl", 5000, new Hashtable());
        bob.cancelChallenge(id);
        carlHears.waitFor("withdrawn bob", 2);
        bob.logout();
        carl.logout();
    }

    static int count(Recorder recorder, String event) {
        int n = 0;
        for (int i = 0; i < recorder.events.size(); i++) {
            n += event.equals(recorder.events.elementAt(i)) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void gameMessagesReachTheOtherPlayer() throws Exception {
        Recorder eveHears = new Recorder();
        LicenseChecker dan = client("dan", new Recorder());
        LicenseChecker eve = client("eve", eveHears);
        Hashtable message = new Hashtable();
        // to names the recipient: the server queues the msg for eve, and she gets it on her next
        // poll.
        message.put("to", "eve");
        message.put("msg", "1004");
        dan.sendMessage("gamemsg", message);
        eveHears.waitFor("gamemsg 1004");
        dan.logout();
        eve.logout();
    }
}
