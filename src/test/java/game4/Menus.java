package game4;

import static org.junit.Assert.assertTrue;

import java.io.File;

import harness.Emulator;

/** Starts game4 on a fresh record store and brings it to the main menu by keys. */
final class Menus {

    static Emulator toMainMenu() throws Exception {
        new File(System.getProperty("user.home"), ".microemulator/suite-null/h_potciii.rs").delete();
        Emulator emulator = new Emulator("jad/game4.jad");
        assertTrue(Emulator.await(() -> GameLoop.gameState == 1 && MenuController.menuState == 0, 60000));
        emulator.key(-5, 300);
        assertTrue(await(MenuController.selectNode));
        // the first answer of the sound prompt keeps the sound off
        emulator.key(-5, 300);
        assertTrue(await(MenuController.mainNode));
        return emulator;
    }

    /** Waits until the menu shows node, open and still. */
    static boolean await(int node) throws InterruptedException {
        return await(node, 1);
    }

    /** Waits until the menu of the given game state shows node, open and still. */
    static boolean await(int node, int state) throws InterruptedException {
        return Emulator.await(() -> GameLoop.gameState == state && MenuController.currentNode == node && MenuController.menuState == 0, 15000);
    }

    /** Moves the cursor of the shown node to the item with the given text id and selects it. */
    static void choose(Emulator emulator, int textId) throws Exception {
        for (int i = 0; i < 30 && shown() != textId; i++)
            emulator.key(-2, 150);
        emulator.key(-5, 300);
    }

    /** The text id of the item under the cursor. */
    static int shown() {
        int node = MenuController.currentNode;
        return MenuController.itemValue[MenuController.itemOrder[MenuController.nodeStart[node] + MenuController.currentItem]];
    }

    /** Types a cheat code: '#', the characters, then the code's own closing '*'. */
    static void code(Emulator emulator, String code) throws Exception {
        emulator.key(35, 100);
        for (char c : code.toCharArray())
            emulator.key(c, 100);
    }

    /** Chooses the item and plays on, past a title card if there is one, into the level. */
    static void play(Emulator emulator, int textId) throws Exception {
        choose(emulator, textId);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 14 || GameLoop.isOverlayState(), 30000));
        if (GameLoop.gameState == 14)
            emulator.key(-5, 300);
        assertTrue(Emulator.await(() -> GameLoop.isOverlayState(), 15000));
    }

    /** Pause menu, quit, confirm: back to the main menu. */
    static void quitToMenu(Emulator emulator) throws Exception {
        if (GameLoop.gameState == 14) {
            emulator.key(-5, 300);
            assertTrue(Emulator.await(() -> GameLoop.isOverlayState(), 15000));
        }
        emulator.key(-7, 300);
        assertTrue(await(MenuController.exitNode, 5));
        choose(emulator, 123);
        assertTrue(await(MenuController.quitNode, 5));
        choose(emulator, 29);
        assertTrue(await(MenuController.mainNode));
    }
}
