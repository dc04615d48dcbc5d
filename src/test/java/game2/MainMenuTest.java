package game2;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

public class MainMenuTest {

    private static Emulator emu;

    @BeforeClass
    public static void startUp() throws Exception {
        emu = G2.start();
    }

    @AfterClass
    public static void tearDown() {
        emu.stop();
    }

    @Test
    public void keysReachTheMainMenuAndItsScreens() throws Exception {
        G2.toMainMenu(emu);
        // main menu: new game, classic, community, portal, settings, help
        G2.pick(emu, "menuCursor", 4);
        G2.awaitScreen(6);
        emu.key(G2.RSOFT, 200, 300);
        G2.awaitScreen(3);
        G2.pick(emu, "menuCursor", 5);
        G2.awaitScreen(7);
        emu.key(G2.RSOFT, 200, 300);
        G2.awaitScreen(3);
        // back to the top: new game opens the difficulty choice on a first start
        G2.pick(emu, "menuCursor", 0);
        G2.awaitScreen(26);
        assertEquals(26, G2.screen());
    }
}
