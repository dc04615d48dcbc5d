package game5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The codes the game defines take a new campaign to its last level, the ending and "game finished". */
public class EndingTest {

    @Test
    public void theLastLevelLeadsToTheEndingAndGameFinished() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        assertTrue(game.newCampaign());
        assertTrue(game.win());
        assertTrue(game.start(1));
        assertTrue(game.win());
        assertTrue(game.await(() -> GameScreen.screenState == 1 && game.canvas().state2 == 3));
        game.key(Driver.FIRE);
        assertTrue(game.start(2));
        game.cheat("363*"); // jumps to the last level (13) and ends the stage
        assertTrue(game.await(() -> GameLoop.finished));
        assertEquals(13, MainCanvas.maxLines);
        game.key(Driver.FIRE);
        assertTrue(game.await(() -> GameScreen.screenState == 4));
        assertEquals(-1, GameScreen.savedLevel); // no level follows the last one
        game.key(Driver.FIRE);
        assertTrue(game.await(() -> game.shows("The stones are back.")));
        for (int i = 0; i < 4; i++) {
            game.key(Driver.FIRE);
        }
        assertTrue(game.await(() -> game.shows("The game is finished.")));
        game.key(Driver.FIRE);
        assertTrue(game.await(() -> game.menu() == game.canvas().menuMain));
        game.emulator.stop();
    }
}
