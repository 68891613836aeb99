/*
 * Wins one level against a record of 10, enters a name on the form that follows, restarts the
 * MIDlet and checks that the name and score were stored and appear on the high-score screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: a beaten high score is saved with the name given, and shown after a restart. */
public class HighScoreTest {
    @Test
    public void beatingTheHighScoreSavesNameAndScore() {
        Snood2 midlet = Phone.startInEnglish();
        GameCanvas game = midlet.game;
        // Any win beats a record of 10, so the name form comes up instead of the next level.
        midlet.setModeZeroRecord("top", 10);
        Phone.select(0); // Play, Classic, Level, Level 1
        Phone.select(0);
        Phone.select(0);
        Phone.select(0);
        Phone.winWithOneShot();
        Phone.waitForForm(9);
        int score = game.getScore();
        Phone.ok();
        Phone.waitFor(() -> Phone.current() == midlet.lobby.sendForm);
        midlet.lobby.nameField.setString("ann");
        Phone.lobbyCommand(midlet.lobby.submitCommand);
        Phone.waitFor(() -> Phone.current() == game);
        game.stopped = true;

        Snood2 restarted = Phone.restart();
        assertEquals("ann", restarted.getModeZeroName());
        assertEquals(score, restarted.getModeZeroScore());
        Phone.select(0);
        Phone.select(2);
        assertEquals(21, restarted.menu.getScreenId());
        // The score appears on the line after the name and its colon.
        assertTrue(Phone.text(restarted.menu.form).contains("ann:\n" + score));
    }
}
