package game5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void startReachesTheMainMenuByKeys() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        assertSame(game.canvas().menuMain, game.menu());
        assertEquals(7, game.menu().items.size());
        assertTrue(game.emulator.colours() > 5);
        // the keys move the selection through the menu
        game.key(Driver.DOWN);
        assertEquals(1, game.menu().selectedIndex);
        game.emulator.stop();
    }
}
