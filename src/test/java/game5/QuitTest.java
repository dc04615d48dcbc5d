package game5;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {

    @Test
    public void quitConfirmedEndsTheGame() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        game.select(4);
        game.key(Driver.FIRE);
        assertTrue(game.shows("Quit the game?"));
        game.key(Driver.LEFT_SOFT);
        assertTrue(game.await(() -> game.canvas().state2 == -1));
        game.emulator.stop();
    }
}
