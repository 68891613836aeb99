import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gps.LicenseChecker;
import gps.LicenseCheckerTest;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 12 and 13 through LobbyScreen and the real client against the server's stand-in, begun
 * behind the licence check at startOnline. The other player is a second client of the test's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static Snood2 midlet;
    static LicenseCheckerTest.Recorder zoeHears = new LicenseCheckerTest.Recorder();
    static LicenseChecker zoe;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.startInEnglish();
        Phone.startServer();
        zoe = LicenseCheckerTest.client("zoe", zoeHears);
    }

    @Test
    public void a_emptyPasswordKeepsTheLoginForm() {
        midlet.startOnline();
        Phone.waitFor(() -> Phone.current() == midlet.lobby.loginForm);
        midlet.lobby.usernameField.setString("max");
        midlet.lobby.passwordField.setString("");
        Phone.lobbyCommand(midlet.lobby.submitCommand);
        Phone.waitFor(() -> Snood2.fieldsRequiredText.equals(midlet.lobby.messageItem.getText()));
        Phone.onEventThread(() -> { }); // a screen shown by then is current after this
        assertTrue(Phone.current() == midlet.lobby.loginForm);
    }

    @Test
    public void b_lobbyConnectsRegistersAndListsPlayers() {
        Phone.waitFor(() -> Phone.current() == midlet.lobby.loginForm);
        midlet.lobby.usernameField.setString("max");
        midlet.lobby.passwordField.setString("pw");
        Phone.lobbyCommand(midlet.lobby.submitCommand);
        Phone.waitFor(() -> Phone.current() == midlet.lobby.playerList);
        assertEquals(1, midlet.lobby.playerList.size());
        assertEquals("zoe", midlet.lobby.playerList.getString(0));
    }

    @Test
    public void c_acceptedChallengeStartsTheMatch() throws Exception {
        zoe.sendChallenge("max", 30000, new Hashtable());
        Phone.waitFor(() -> Phone.current() == midlet.lobby.currentForm && "zoe".equals(midlet.lobby.opponent));
        Phone.lobbyCommand(midlet.lobby.acceptCommand);
        zoeHears.waitFor("answer max true");
        Phone.waitFor(() -> Phone.current() == midlet.game);
        assertEquals(2, midlet.game.gameMode);
    }

    /** 1009 also reaches the side that was never paused: its running game stays as it is. */
    @Test
    public void d_resumeCodeLeavesTheRunningGameAsItIs() throws Exception {
        send("1009");
        send("1004");
        zoeHears.waitFor("gamemsg 1005");
        Phone.onEventThread(() -> { }); // a show posted by then has run,
        Phone.onEventThread(() -> { }); // and the hide that it posts too
        assertTrue(Phone.current() == midlet.game);
        assertFalse(midlet.game.isHidden() || midlet.game.stopped);
    }

    @Test
    public void e_codesCrossBetweenTheTwoSides() throws Exception {
        midlet.sendCode(3);
        midlet.sendCode(2);
        zoeHears.waitFor("gamemsg 3");
        zoeHears.waitFor("gamemsg 2");

        send("1003");
        Phone.waitForForm(9);
        assertEquals(1, midlet.game.outcome);
        assertTrue(midlet.game.getScore() >= 1000);
    }

    @Test
    public void f_afterTheMatchAChallengeReachesThePlayerAgain() throws Exception {
        Phone.ok();
        Phone.waitFor(() -> Phone.current() == midlet.lobby.playerList);
        zoe.sendChallenge("max", 30000, new Hashtable());
        Phone.waitFor(() -> Phone.current() == midlet.lobby.currentForm
                && midlet.lobby.currentForm.getTitle() == Snood2.challengeTitle);
    }

    @Test
    public void g_acceptThatFailsShowsAnErrorAndStartsNoMatch() throws Exception {
        server("logout"); // the server has lost max's session
        Phone.lobbyCommand(midlet.lobby.acceptCommand);
        Phone.waitFor(() -> midlet.lobby.state == 14 && Phone.current() == midlet.lobby.currentForm);
        assertFalse(midlet.lobby.inGame);
        server("login");
        Phone.lobbyCommand(midlet.lobby.backCommand);
        Phone.waitFor(() -> Phone.current() == midlet.lobby.playerList);
    }

    /** Bubbles from the other side that fill the board to the launcher lose, told once. */
    @Test
    public void h_bubblesThatReachTheLauncherSendOneLossCode() throws Exception {
        zoe.sendChallenge("max", 30000, new Hashtable());
        Phone.waitFor(() -> Phone.current() == midlet.lobby.currentForm
                && midlet.lobby.currentForm.getTitle() == Snood2.challengeTitle);
        Phone.lobbyCommand(midlet.lobby.acceptCommand);
        Phone.waitFor(() -> Phone.current() == midlet.game && midlet.game.state == 1);
        Phone.onEventThread(() -> {
            for (int i = 0; i < 8 * 12; i++) { // rows 0-7 full: the next bubble takes row 8
                Phone.set(midlet.game.cells[i], "color", 1);
            }
        });
        send("1");
        Phone.waitFor(() -> lossCodes() > 0);
        Phone.sleep(1500);
        assertEquals(1, lossCodes());
    }

    /** The other side's answer ends the match even when the lobby can't be rejoined. */
    @Test
    public void i_aRejoinThatFailsStillEndsTheMatch() throws Exception {
        server("logout");
        midlet.sendEvent(1002); // as the poll hands it on
        Phone.waitFor(() -> !midlet.lobby.inGame);
        server("login");
    }

    /** The codes, 1000 plus ten times the time played, that tell the other side of a loss. */
    static int lossCodes() {
        int n = 0;
        for (int i = 0; i < zoeHears.events.size(); i++) {
            String event = (String) zoeHears.events.elementAt(i);
            int code = event.startsWith("gamemsg ") ? Integer.parseInt(event.substring(8)) : 0;
            if (code >= 1010 && code % 10 == 0) {
                n++;
            }
        }
        return n;
    }

    /** Logs max out or in at the server itself, as a lost session or another login would. */
    static void server(String cmd) throws Exception {
        Hashtable params = new Hashtable();
        params.put("cmd", cmd);
        params.put("un", "max");
        params.put("pw", "pw");
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:" + System.getProperty("http.proxyPort") + "/mtm/lobby").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(LicenseChecker.encode(params).getBytes("UTF-8"));
        connection.getInputStream().close();
    }

    static void send(String code) throws Exception {
        Hashtable message = new Hashtable();
        message.put("to", "max");
        message.put("msg", code);
        zoe.sendMessage("gamemsg", message);
    }
}
