/*
 * Starts a new campaign, opens the pause menu with the right soft key and walks its entries in
 * turn: options, help, resume and quit to the main menu. After options and after help, the right
 * soft key must return to the pause menu. Resume is checked by canvas state 1 with state2 5.
 * Quitting is confirmed with the left soft key and must leave gameState null.
 */
package game5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseOffersResumeOptionsHelpAndQuitToTheMenu() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        assertTrue(game.newCampaign());
        MainCanvas canvas = game.canvas();
        game.key(Driver.RIGHT_SOFT);
        // Pausing sets both the pause menu and state2 3; both are awaited together because the
        // switch may not be done when the key call returns.
        assertTrue(game.await(() -> game.menu() == canvas.menuPause && canvas.state2 == 3));

        game.select(7);
        game.key(Driver.FIRE);
        assertSame(canvas.mitm_types, game.menu().selected);
        assertEquals(1, game.menu().items.size()); // no language item during a game
        game.key(Driver.RIGHT_SOFT);
        assertSame(canvas.menuPause, game.menu());

        game.select(13);
        game.key(Driver.FIRE);
        assertTrue(game.shows("Hop across the platforms"));
        game.key(Driver.RIGHT_SOFT);
        assertSame(canvas.menuPause, game.menu());

        game.select(16);
        game.key(Driver.FIRE);
        assertTrue(game.await(() -> canvas.state == 1 && canvas.state2 == 5));

        game.key(Driver.RIGHT_SOFT);
        assertTrue(game.await(() -> game.menu() == canvas.menuPause));
        game.select(5);
        game.key(Driver.FIRE);
        assertTrue(game.shows("Quit to the main menu?"));
        game.key(Driver.LEFT_SOFT);
        assertTrue(game.await(() -> game.menu() == canvas.menuMain));
        assertNull(MainCanvas.gameState);
        game.emulator.stop();
    }
}
