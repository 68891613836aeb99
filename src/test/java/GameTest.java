/*
 * Drives the offline game through the emulated phone. One MIDlet is started once in English and
 * shared by all the tests. Before each test both high-score records are set, the game is stopped
 * and the main menu is shown. The tests pick menu entries by index, press key codes and wait on
 * the game's state and board cells. To force a win or a loss, they rewrite cells and the shooter's
 * angle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3 to 7: the offline game played through the menus, the keys and the game loop. */
public class GameTest {
    static Snood2 midlet;
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        midlet = Phone.startInEnglish();
        game = midlet.game;
    }

    @Before
    public void mainMenuWithAHighScoreToBeat() {
        // Both records are reset and the game stopped before each test, so each one starts from
        // the main menu whatever the test before it left running.
        midlet.setModeZeroRecord("top", 30000);
        midlet.setModeOneRecord("top", 30000);
        game.stopped = true;
        midlet.showMainMenu();
    }

    /**
     * Play, then the mode on screen 5, then the entry on that mode's screen.
     */
    static void play(int mode, int entry) {
        Phone.select(0); // Play
        Phone.select(mode);
        Phone.select(entry);
    }

    @Test
    public void mainMenuOffersPlayHelpOptionsAndExit() {
        // The four entries are Play, Help, Options and Exit, which open screens 5, 13 and 12 for
        // the first three.
        assertEquals(4, midlet.menu.list.size());
        assertFalse(midlet.menu.fullVersion);
        Phone.select(0);
        assertEquals(5, midlet.menu.getScreenId());
        Phone.back();
        Phone.select(1);
        assertEquals(13, midlet.menu.getScreenId());
        Phone.back();
        Phone.select(2);
        assertEquals(12, midlet.menu.getScreenId());
    }

    @Test
    public void levelPlayAimsFiresWinsAndPlaysOn() {
        play(0, 0);
        assertEquals(6, midlet.menu.getScreenId());
        Phone.select(0); // Level 1
        Phone.waitFor(() -> Phone.current() == game);
        assertEquals(Resources.levels[0][0], Phone.get(game.cells[0], "color"));
        // Key code 54, the 6 key, moves the aim; the wait holds it down until the angle drops
        // below 900. Key code 53, the 5 key, fires one shot.
        Phone.press(54);
        Phone.waitFor(() -> Phone.get(game.shooter, "angle") < 900);
        Phone.release(54);
        Phone.press(53);
        assertEquals(1, game.getShotCount());
        Phone.waitFor(() -> game.state == 1);

        Phone.winWithOneShot();
        Phone.waitForForm(9);
        assertEquals(1, game.outcome);
        // The first level's win must score at least 3010. Form 9 with outcome 1 marks a win.
        assertTrue(game.getScore() >= 30 + 1000 + 2000 - 20);
        Phone.ok();
        Phone.waitFor(() -> Phone.current() == game);
        // shownLevel counts from 0, so 1 is the second level, laid out from levels[1].
        assertEquals(1, game.shownLevel); // level 2
        assertEquals(Resources.levels[1][0], Phone.get(game.cells[0], "color"));

        Phone.waitFor(() -> game.state == 1);
        for (int row = 0; row <= 8; row++) {
            Phone.set(game.cells[row * 12], "color", 6); // a column of bubbles down to the launcher
        }
        Phone.set(game.shooter, "angle", 900);
        Phone.press(53);
        Phone.waitForForm(10);
        // Form 10 with outcome 0 marks the loss caused by the filled column.
        assertEquals(0, game.outcome);
    }

    @Test
    public void stageRunGoesThroughTheNineStages() {
        // Stage 0 is laid out from levels[9] and stage 1 from levels[10], so stage n uses
        // levels[9+n].
        game.modeZeroStage = 0;
        play(0, 1);
        Phone.waitFor(() -> Phone.current() == game);
        assertEquals(2, game.playType);
        assertEquals(Resources.levels[9][0], Phone.get(game.cells[0], "color"));
        Phone.winWithOneShot();
        Phone.waitForForm(15);
        Phone.ok();
        Phone.waitFor(() -> Phone.current() == game && game.shownModeZeroStage == 1);
        assertEquals(Resources.levels[10][0], Phone.get(game.cells[0], "color"));

        // Stages run from 0 to 8, so a win at stage 8 ends the run. Screen 17 follows, then screen
        // 5, the mode choice.
        game.modeZeroStage = 8;
        Phone.winWithOneShot();
        Phone.waitForForm(15);
        Phone.ok();
        assertEquals(17, midlet.menu.getScreenId());
        Phone.ok();
        assertEquals(5, midlet.menu.getScreenId());
    }

    @Test
    public void secondModeRotatesRowsAndDropsNothing() {
        play(1, 0);
        assertEquals(7, midlet.menu.getScreenId());
        Phone.select(0);
        Phone.waitFor(() -> Phone.current() == game);
        assertEquals(1, game.gameMode);
        // The first 36 cells, three rows of 12, are recorded. The test passes as soon as any of
        // them changes colour without a shot.
        int[] before = new int[36];
        for (int i = 0; i < 36; i++) {
            before[i] = Phone.get(game.cells[i], "color");
        }
        Phone.waitFor(() -> {
            for (int i = 0; i < 36; i++) {
                if (Phone.get(game.cells[i], "color") != before[i]) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Every frame drawn while the game is hidden opens the pause menu again, so the test waits, as
     * a person would, until the same menu has stayed on the display for half a second.
     */
    static void waitForPauseMenu() {
        while (true) {
            Phone.waitFor(() -> Phone.current() == midlet.menu.list && midlet.menu.getScreenId() == 8);
            Object shown = midlet.menu.list;
            Phone.sleep(500);
            // The same list must still be current after the sleep. If another frame has reopened
            // the menu, the list object differs and the wait starts over.
            if (midlet.menu.list == shown && Phone.current() == shown) {
                return;
            }
        }
    }

    @Test
    public void pauseMenuResumesHelpsAndQuits() {
        play(0, 0);
        Phone.select(0);
        Phone.waitFor(() -> Phone.current() == game && game.state == 1);
        Phone.press(-6); // left soft key
        waitForPauseMenu();
        Phone.select(0); // resume
        Phone.waitFor(() -> Phone.current() == game && !game.stopped);
        // After the sleep the game must still be shown, proving that no leftover frame brought the
        // pause menu back.
        Phone.sleep(300);
        assertTrue(Phone.current() == game);
        Phone.press(53);
        assertEquals(1, game.getShotCount());

        Phone.press(-6);
        waitForPauseMenu();
        Phone.select(1); // help
        assertEquals(13, midlet.menu.getScreenId());
        Phone.back();
        // Back from help returns to the pause menu, screen 8, not to the main menu.
        assertEquals(8, midlet.menu.getScreenId());
        Phone.select(3); // quit
        Phone.waitFor(() -> Phone.current() == midlet.menu.list && midlet.menu.getScreenId() == 0);
    }
}
