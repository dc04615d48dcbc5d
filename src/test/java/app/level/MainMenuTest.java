/*
 * Builds the Emulator directly with the memory record store and checks pages with its own onPage
 * rather than Play's. It waits for page 0, sends key -5 to reach page 1, and then moves with key
 * codes -2 and -1. It opens items with -5 and returns with -7, checking after each step that pages
 * 2, 7, 13 and finally 10 appear.
 */
package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** Starts app.level through the wrapper and walks its main menu by keys. */
public class MainMenuTest {

    /**
     * All three fields must match, so a correct page number while gameState is not 5 or navState
     * is not 1 does not count.
     */
    static boolean onPage(int page) {
        return GameCore.gameState == 5 && MenuScreen.currentPage == page && MenuScreen.navState == 1;
    }

    @Test
    public void soundPromptLeadsToTheMainMenuAndItsPages() throws Exception {
        Emulator emulator = new Emulator("jad/app.level.jad", "--rms", "memory");
        assertTrue(Emulator.await(() -> onPage(0), 10000));
        // The screen must hold more than four colours before the first key is sent.
        assertTrue(emulator.colours() > 4);
        emulator.key(-5, 100, 300);
        assertTrue(Emulator.await(() -> onPage(1), 5000));
        // Leaving the sound prompt must also set stageType to 14 and Images mode 2.
        assertEquals(14, LevelController.stageType);
        assertEquals(2, Images.getMode());
        // Career, High scores, More games, Options, Tutorials, Help, Exit
        emulator.key(-2, 100, 200);
        emulator.key(-2, 100, 200);
        emulator.key(-2, 100, 200);
        emulator.key(-5, 100, 300);
        assertTrue(Emulator.await(() -> onPage(2), 5000));
        emulator.key(-7, 100, 300);
        assertTrue(Emulator.await(() -> onPage(1), 5000));
        emulator.key(-2, 100, 200);
        emulator.key(-5, 100, 300);
        assertTrue(Emulator.await(() -> onPage(7), 5000));
        emulator.key(-7, 100, 300);
        assertTrue(Emulator.await(() -> onPage(1), 5000));
        emulator.key(-2, 100, 200);
        emulator.key(-5, 100, 300);
        // Page 13 also needs a pageCount above 0, so it passes only once that count is set.
        assertTrue(Emulator.await(() -> onPage(13) && MenuScreen.pageCount > 0, 5000));
        emulator.key(-7, 100, 300);
        assertTrue(Emulator.await(() -> onPage(1), 5000));
        // Key -1 is sent four times before selecting, and the selection must open page 10.
        emulator.key(-1, 100, 200);
        emulator.key(-1, 100, 200);
        emulator.key(-1, 100, 200);
        emulator.key(-1, 100, 200);
        emulator.key(-5, 100, 300);
        assertTrue(Emulator.await(() -> onPage(10), 5000));
        emulator.stop();
    }
}
