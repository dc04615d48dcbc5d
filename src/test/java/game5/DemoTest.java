/*
 * Runs a game5 demo build by setting the demo flag once the main menu is up. The demo screen opens
 * and closes, level 1 is won stage by stage and nothing is marked cleared. After the level panel,
 * LEFT_SOFT on the demo text opens the buy link and sets state2 to -1.
 */
package game5;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A demo build (the "demo" key of /i/lang) shows the demo screen after level 1; it links to the full game. */
public class DemoTest {

    @Test
    public void theDemoEndsAfterLevelOneWithItsScreen() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        // The flag is set directly rather than through the demo key of /i/lang, after the start-up
        // menus have passed.
        MainCanvas.demo_loc_bo = true;
        game.select(14);
        game.key(Driver.FIRE);
        assertTrue(game.shows("DEMO"));
        game.key(Driver.RIGHT_SOFT);
        assertTrue(game.newCampaign());
        assertTrue(game.win());
        assertTrue(game.start(1));
        assertTrue(game.win());
        assertTrue(game.await(() -> GameScreen.screenState == 1 && game.canvas().state2 == 3));
        game.key(Driver.FIRE);
        assertTrue(game.start(2));
        assertTrue(game.win());
        assertFalse(GameScreen.cleared[0][0]); // a demo keeps no progress
        assertTrue(game.await(() -> GameScreen.screenState == 4));
        game.key(Driver.FIRE);
        game.key(Driver.FIRE);
        game.key(Driver.FIRE);
        assertTrue(game.await(() -> game.shows("This is the demo.")));
        game.key(Driver.LEFT_SOFT);
        assertTrue(game.await(() -> game.emulator.platformRequests.contains("http://localhost/buy")));
        assertTrue(game.await(() -> game.canvas().state2 == -1));
        game.emulator.stop();
    }
}
