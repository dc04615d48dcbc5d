/*
 * Starts game4 with no save, takes the first menu's item with text id -3 instead of its default,
 * answers the sound prompt and plays level 1 to the results state. Two presses past the results
 * reach the nameSlot menu, and confirming there must produce exactly one platform request, for the
 * full-game link.
 */
package game4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import harness.Emulator;

public class DemoTest {

    @Test
    public void theDemoLanguageEndsLevelOneWithTheUpsellLink() throws Exception {
        new File(System.getProperty("user.home"), ".microemulator/suite-null/h_potciii.rs").delete();
        Emulator emulator = new Emulator("jad/game4.jad");
        assertTrue(Emulator.await(() -> GameLoop.gameState == 1 && MenuController.menuState == 0, 60000));
        Menus.choose(emulator, -3);
        assertTrue(Menus.await(MenuController.selectNode));
        emulator.key(-5, 300);
        assertTrue(Menus.await(MenuController.mainNode));
        assertTrue(GameLoop.introSeen);
        Menus.play(emulator, 7);
        // Holds -4 at most 40 times and stops as soon as the level leaves state 2, so a level that
        // never ends cannot loop forever.
        for (int i = 0; i < 40 && GameLoop.gameState == 2; i++)
            emulator.key(-4, 400, 0);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 7, 15000));
        emulator.key(-5, 1500);
        emulator.key(-5, 300);
        assertTrue(Menus.await(MenuController.nameSlot));
        emulator.key(-5, 500);
        assertTrue(Emulator.await(() -> emulator.platformRequests.size() == 1, 10000));
        assertEquals("http://localhost/full", emulator.platformRequests.get(0));
    }
}
