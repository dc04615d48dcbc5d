package game4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import harness.Emulator;

public class MainMenuTest {

    @Test
    public void startsThroughTheWrapperAndReachesTheMainMenuByKeys() throws Exception {
        new File(System.getProperty("user.home"), ".microemulator/suite-null/h_potciii.rs").delete();
        Emulator emulator = new Emulator("jad/game4.jad");
        assertTrue(Emulator.await(() -> GameLoop.gameState == 1 && MenuController.menuState == 0, 20000));
        assertEquals(MenuController.startNode, MenuController.currentNode);
        emulator.key(-5, 500);
        assertTrue(Emulator.await(() -> MenuController.currentNode == MenuController.selectNode && MenuController.menuState == 0, 5000));
        emulator.key(-5, 500);
        assertTrue(Emulator.await(() -> MenuController.currentNode == MenuController.mainNode && MenuController.menuState == 0, 5000));
        assertTrue(emulator.colours() > 3);
        int first = MenuController.currentItem;
        emulator.key(-2, 300);
        assertNotEquals(first, MenuController.currentItem);
        emulator.stop();
    }
}
