/*
 * Checks the game rules by calling GameCanvas's methods, and its inner classes' private members
 * through Phone's reflection helpers, on the one MIDlet that start launches for the whole class.
 * Before each test emptyBoard calls initCells and resetGame and sets mode 0, play type 1, score 0
 * and level 0, and a test that calls it midway starts its second part from that same board. All
 * tests share this MIDlet, so a value one test changes, such as languageIndex, is set back by that
 * test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the offline and online games rest on, on a board that no game loop runs. */
public class RulesTest {
    static Snood2 midlet;
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        midlet = Phone.start();
        midlet.lobby.session = new gps.LicenseChecker(midlet, false); // not logged in: codes go nowhere
        game = midlet.game;
    }

    @Before
    public void emptyBoard() {
        game.initCells();
        game.resetGame();
        game.gameMode = 0;
        game.playType = 1;
        game.score = 0;
        game.levelIndex = 0;
    }

    /**
     * Writes the private color field of the cell at (col, row), found through cellIndex; -1 is an
     * empty cell, as the asserts read it.
     */
    static void put(int col, int row, int color) {
        Phone.set(game.cells[game.cellIndex(col, row)], "color", color);
    }

    static int color(int col, int row) {
        return Phone.get(game.cells[game.cellIndex(col, row)], "color");
    }

    /** Flies a shot from the launcher at the given angle until it lands. */
    static void fly(int angle) {
        // prepare with argument 1 arms the shot at the angle just set; landBullet is asked before
        // each moveBounce step, so a shot that lands at once takes no step.
        Phone.set(game.shooter, "angle", angle);
        Phone.call(game.shooter, "prepare", 1);
        while (!(Boolean) Phone.call(game.shooter, "landBullet")) {
            Phone.call(game.shooter, "moveBounce");
        }
    }

    @Test
    public void groupsPopAndDetachedBubblesDrop() {
        put(4, 0, 1);
        put(5, 0, 2);
        put(5, 1, 2); // odd row: touches (5,0) and (6,0)
        put(5, 2, 3); // even row: hangs from (4,1) and (5,1)
        // popConnected counts the group that a shot of this colour would make in an empty cell,
        // the cell itself included: (6,0) touches (5,0) and (5,1), so 2 + 1 = 3.
        assertEquals(0, game.popConnected(5, 0, 2, 0)); // occupied
        assertEquals(3, game.popConnected(6, 0, 2, 0));
        game.burstGroup();
        assertEquals(-1, color(5, 1));
        assertEquals(1, game.dropFloatingBlocks()); // (5,2) has lost its hold; (4,0) stays
        assertEquals(-1, color(5, 2));
        assertEquals(1, color(4, 0));

        put(3, 0, 4);
        put(5, 0, 4);
        put(6, 0, 4);
        assertEquals(4, game.chooseColor(4, 1)); // colour 4 makes the biggest group
        assertEquals(-1, color(4, 1)); // the trial leaves the cell empty

        // explodeBlocks empties the cells around (4,0) but, as the asserts show, keeps (4,0)
        // itself with its colour 1.
        game.explodeBlocks(4, 0);
        assertEquals(-1, color(3, 0));
        assertEquals(-1, color(5, 0));
        assertEquals(1, color(4, 0));
        put(3, 0, 4);
        put(4, 1, 4);
        // clearCell empties the cell and its neighbours whatever their colour, here (3,0) and
        // (4,1); (6,0) is not next to (4,0) and keeps its 4.
        game.clearCell(4, 0);
        assertEquals(-1, color(4, 0));
        assertEquals(-1, color(3, 0));
        assertEquals(-1, color(4, 1));
        assertEquals(4, color(6, 0));
    }

    @Test
    public void roundsEndOnAClearedTopRowOrAtTheLauncher() {
        put(0, 0, 1);
        put(0, 7, 1);
        // A bubble is left in the top row and none has reached row 8, so the round goes on.
        assertFalse(game.checkRoundEnd());
        // A bubble in row 8 ends the round as a loss, outcome 0, and the bubbles left on the board
        // are recoloured 10, as (0,0) shows.
        put(3, 8, 2);
        assertTrue(game.checkRoundEnd());
        assertEquals(0, game.outcome);
        assertEquals(10, color(0, 0));

        emptyBoard();
        // An empty top row with a bubble below it counts as cleared: outcome 1, and levelIndex
        // moves from 0 to 1.
        put(0, 1, 1);
        assertTrue(game.checkRoundEnd());
        assertEquals(1, game.outcome);
        assertEquals(1, game.levelIndex);
        // With play type 2, the same cleared row moves modeZeroStage on by one, from 4 to 5.
        game.playType = 2;
        game.modeZeroStage = 4;
        assertTrue(game.checkRoundEnd());
        assertEquals(5, game.modeZeroStage);

        game.shotCount = 40;
        game.score = 100;
        game.endRound();
        assertEquals(100 + 1000 + 2000 - 400, game.getScore());
        // endRound picks the next screen from outcome, gameMode and playType: the win gives 15, a
        // loss in mode 1 gives 19, and that loss with play type 1 gives 10.
        assertEquals(15, midlet.menu.getScreenId());
        game.outcome = 0;
        game.gameMode = 1;
        game.endRound();
        assertEquals(19, midlet.menu.getScreenId());
        game.playType = 1;
        game.initCells();
        game.endRound();
        assertEquals(10, midlet.menu.getScreenId());
    }

    @Test
    public void shotsBounceOffTheWallsAndStickAtTheTop() {
        Phone.set(game.shooter, "angle", 300); // 30 degrees: to the right wall
        Phone.call(game.shooter, "prepare", 1);
        // Steps until the shot's angle first changes, at its bounce: 300 turns into 1800 - 300 =
        // 1500 and bulletX stays at 110.
        while (Phone.get(game.shooter, "shotAngle") == 300) {
            Phone.call(game.shooter, "moveBounce");
        }
        assertEquals(1500, Phone.get(game.shooter, "shotAngle"));
        assertEquals(110, Phone.get(game.shooter, "bulletX"));

        // Straight up, 900, on an empty board, the shot sticks in row 0, column 6.
        fly(900);
        assertEquals(0, Phone.get(game.shooter, "cellRow"));
        assertEquals(6, Phone.get(game.shooter, "cellCol"));

        // With (5,0) and (6,0) filled, the same shot stops under them at (5,1), the odd-row cell
        // that touches both.
        put(6, 0, 2);
        put(5, 0, 2);
        fly(900);
        assertEquals(1, Phone.get(game.shooter, "cellRow"));
        assertEquals(5, Phone.get(game.shooter, "cellCol"));
    }

    @Test
    public void theRecordKeepsNamesScoresAndLanguage() throws Exception {
        midlet.setModeZeroRecord("Bo", 5);
        midlet.setModeOneRecord("Ann", 300);
        midlet.languageIndex = 2;
        // saveRecord writes record 1 of the store Snood2Record, and the assert fixes its exact
        // bytes, so a change to the layout must change this array too.
        midlet.saveRecord();
        RecordStore store = RecordStore.openRecordStore("Snood2Record", false);
        assertArrayEquals(new byte[] {3, 2, 'A', 'n', 'n', 'B', 'o', 1, 44, 0, 5, 2, 1}, store.getRecord(1));

        midlet.setModeOneRecord("", 0);
        // firstLaunch is set first so the next asserts show that loading a saved record clears it.
        midlet.firstLaunch = true;
        midlet.loadRecord();
        assertEquals("Ann", midlet.getModeOneName());
        assertEquals(300, midlet.getModeOneScore());
        assertEquals("Bo", midlet.getModeZeroName());
        assertEquals(5, midlet.getModeZeroScore());
        assertFalse(midlet.firstLaunch);
        midlet.setModeOneRecord("Zo\u00eb", 300); // two bytes for the last letter
        midlet.saveRecord();
        midlet.loadRecord();
        assertEquals("Zo\u00eb", midlet.getModeOneName());
        assertEquals(300, midlet.getModeOneScore());
        assertEquals(2, midlet.languageIndex);

        store = RecordStore.openRecordStore("Snood2Record", false);
        // A record of these bytes makes loadRecord take the start as a first launch, with language
        // index 1.
        store.setRecord(1, new byte[] {0, 0, 0, 0, 0, 0, 1, 0}, 0, 8);
        midlet.loadRecord();
        assertTrue(midlet.firstLaunch);
        assertEquals(1, midlet.languageIndex);
        // Put back because the other tests use the same MIDlet.
        midlet.languageIndex = 0;
    }

    @Test
    public void matchCodesEndOrHoldTheRound() {
        game.idleSince = System.currentTimeMillis(); // as startGame does: no keep-alive due yet
        game.gameMode = 2;
        game.outcome = -1;
        // Code 3 sets both pendingDrops and attackCount to 3 while the round goes on.
        game.handleCommand(3);
        assertEquals(3, game.pendingDrops);
        assertEquals(3, game.attackCount);

        // 1002 ends the round as a loss, outcome 0, and 1003 as a win, outcome 1.
        game.handleCommand(1002);
        assertEquals(0, game.outcome);
        game.initCells(); // the loss screen released them
        game.handleCommand(1003);
        assertEquals(1, game.outcome);

        // 1004 is answered by queuing 1005 on the lobby, and a received 1005 arms the timer.
        game.handleCommand(1004);
        assertEquals(1005, midlet.lobby.pendingMessage);
        game.timerArmed = false;
        game.handleCommand(1005);
        assertTrue(game.timerArmed);

        game.outcome = -1;
        // 1007 pauses the game from the other side and shows screen 20; 1009 lifts the pause and
        // unhides the game.
        game.handleCommand(1007);
        assertTrue(game.remotePaused);
        assertEquals(20, midlet.menu.getScreenId());
        game.handleCommand(1009);
        assertFalse(game.remotePaused);
        assertFalse(game.hidden);

        // Both sides finished: the codes carry the other side's time.
        game.outcome = 1;
        game.elapsed = 5000;
        // The code is the other side's time times ten plus the base code: 3000 against this side's
        // elapsed 5000 makes this side lose and send 1003, while 7000 keeps the win and sends
        // 1002.
        game.handleCommand(3000 * 10 + 1001); // the other side won faster
        assertEquals(0, game.outcome);
        assertEquals(1003, midlet.lobby.pendingMessage);
        game.initCells();
        game.outcome = 1;
        game.handleCommand(7000 * 10 + 1001);
        assertEquals(1, game.outcome);
        assertEquals(1002, midlet.lobby.pendingMessage);
        game.outcome = -1;
        game.handleCommand(7000 * 10 + 1000); // the other side lost while this one played on
        assertEquals(1, game.outcome);
        assertEquals(1002, midlet.lobby.pendingMessage);
    }
}
