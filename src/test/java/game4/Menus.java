package game4;

import static org.junit.Assert.assertTrue;

import java.io.File;

import harness.Emulator;

/** Starts game4 on a fresh record store and brings it to the main menu by keys. */
final class Menus {

    static Emulator toMainMenu() throws Exception {
        new File(System.getProperty("user.home"), ".microemulator/suite-null/h_potciii.rs").delete();
        Emulator emulator = new Emulator("jad/game4.jad");
        assertTrue(Emulator.await(() -> GameLoop.gameState == 1 && MenuController.menuState == 0, 25000));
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
        return Emulator.await(() -> GameLoop.gameState == state && MenuController.currentNode == node && MenuController.menuState == 0, 5000);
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
}
