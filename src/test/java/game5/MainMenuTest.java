/*
 * Drives one shared game through a Driver from start-up to the main menu and then out through the
 * quit confirmation. The tests run in name order because the second relies on the first having
 * left the game on the main menu. Both share the emulator started once before them and stopped
 * after them.
 */
package game5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    private static Driver game;

    @BeforeClass
    public static void start() throws Exception {
        game = new Driver();
    }

    @AfterClass
    public static void stop() {
        game.emulator.stop();
    }

    @Test
    public void a_startReachesTheMainMenuByKeys() throws Exception {
        game.toMainMenu();
        assertSame(game.canvas().menuMain, game.menu());
        assertEquals(7, game.menu().items.size());
        assertTrue(game.emulator.colours() > 5);
        // the keys move the selection through the menu
        game.key(Driver.DOWN);
        assertEquals(1, game.menu().selectedIndex);
    }

    @Test
    public void b_quitConfirmedEndsTheGame() throws Exception {
        game.select(4);
        game.key(Driver.FIRE);
        assertTrue(game.shows("Quit the game?"));
        game.key(Driver.LEFT_SOFT);
        // The confirmed quit sets state2 to -1, which may happen after the key call returns, so
        // the test polls for it.
        assertTrue(game.await(() -> game.canvas().state2 == -1));
    }
}
