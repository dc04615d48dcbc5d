package game4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/** The main menu and the pages it opens, in the order a player would visit them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPagesTest {

    static Emulator emulator;

    @BeforeClass
    public static void start() throws Exception {
        emulator = Menus.toMainMenu();
    }

    @Test
    public void a_mainMenuIsDrawnAndTheCursorMoves() throws Exception {
        assertTrue(emulator.colours() > 3);
        int first = MenuController.currentItem;
        emulator.key(-2, 300);
        assertNotEquals(first, MenuController.currentItem);
    }

    @Test
    public void b_helpShowsTheChosenTopic() throws Exception {
        Menus.choose(emulator, 12);
        assertTrue(Menus.await(MenuController.detailNode));
        Menus.choose(emulator, 70);
        assertTrue(Menus.await(MenuController.actionSlot1));
        assertEquals(78, MenuController.messageId);
        assertEquals(SpriteCache.texts[78], String.join(" ", ScrollList.lines));
        emulator.key(-7, 300);
        assertTrue(Menus.await(MenuController.detailNode));
        emulator.key(-7, 300);
        assertTrue(Menus.await(MenuController.mainNode));
    }

    @Test
    public void c_aboutShowsTheVersion() throws Exception {
        Menus.choose(emulator, 15);
        assertTrue(Menus.await(MenuController.hintNode));
        assertTrue(String.join(" ", ScrollList.lines).endsWith("1.0.0"));
        emulator.key(-7, 300);
        assertTrue(Menus.await(MenuController.mainNode));
    }

    @Test
    public void d_textPageShowsText63() throws Exception {
        Menus.choose(emulator, 14);
        assertTrue(Menus.await(MenuController.resumeNode));
        assertEquals(SpriteCache.texts[63], String.join(" ", ScrollList.lines));
        emulator.key(-7, 300);
        assertTrue(Menus.await(MenuController.mainNode));
    }

    @Test
    public void e_soundIsSwitchedOnAndOff() throws Exception {
        assertFalse(GameUtil.active);
        Menus.choose(emulator, 5);
        assertTrue(GameUtil.active);
        Menus.choose(emulator, 6);
        assertFalse(GameUtil.active);
    }

    @Test
    public void f_languageIsSwitched() throws Exception {
        Menus.choose(emulator, 309);
        assertTrue(Menus.await(MenuController.startNode));
        Menus.choose(emulator, -2);
        assertTrue(Menus.await(MenuController.mainNode));
        assertEquals(1, SpriteCache.languageIndex);
        assertTrue(SpriteCache.texts[7].endsWith(" de"));
    }

    @Test
    public void g_exitAsksForConfirmation() throws Exception {
        Menus.choose(emulator, 16);
        assertTrue(Menus.await(MenuController.backNode));
        Menus.choose(emulator, 18);
        assertTrue(Menus.await(MenuController.mainNode));
        assertFalse(GameLoop.finished);
        Menus.choose(emulator, 16);
        assertTrue(Menus.await(MenuController.backNode));
        Menus.choose(emulator, 19);
        assertTrue(Emulator.await(() -> GameLoop.finished, 3000));
    }
}
