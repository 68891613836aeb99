import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The 18 layouts load through fillRows as boards that are neither lost nor won. */
public class LevelsTest {
    @Test
    public void everyLayoutLoadsAsAPlayableBoard() {
        GameCanvas game = Phone.start().game;
        assertEquals(18, Resources.levels.length);
        for (int i = 0; i < 18; i++) {
            game.initCells();
            game.resetGame();
            game.gameMode = 0;
            game.fillRows(i < 9 ? 1 : 2, i % 9);
            assertFalse("layout " + i, game.checkRoundEnd());
        }
    }
}
