/*
 * Plays the first career stage from the demo JAD. It opens the pause menu, resumes, and checks
 * that pendingExit is still false, then runs the goal meter out. After the results page, phase
 * must be 11, pendingExit must be set, and page 13 must show the label at GameCore.stringBase. A
 * last FIRE must leave a platform request in the emulator.
 */
package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** In demo mode the career stops after its first stage with the upsell page, which opens the full game's URL. */
public class DemoTest {

    @Test
    public void demoUpsellFollowsTheFirstStage() throws Exception {
        Emulator emulator = Play.start("src/test/resources/app.level-demo.jad");
        Play.choose(emulator, 7);
        Play.pressUntil(emulator, Play.FIRE, () -> Play.playing(20) && LevelController.phase == 3, 12);
        // Resume in stage 1's pause menu resumes it
        Play.keys(emulator, Play.BACK);
        assertTrue(Emulator.await(() -> Play.onPage(3), 3000));
        Play.keys(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.playing(20) && LevelController.phase == 3, 3000));
        // pendingExit must be false here, so the later check shows that it was set after the stage
        // ended and not by resuming.
        assertFalse(GameCore.pendingExit);
        Play.keys(emulator, Play.PAUSE, Play.UP, Play.PAUSE);
        assertTrue(Emulator.await(() -> Play.onPage(11), 20000));
        Play.keys(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.onPage(13) && GameCore.pendingExit && LevelController.phase == 11, 5000));
        // The label shown is compared to GameCore.stringBase itself, not to a fixed number like
        // the other tests use.
        assertEquals(GameCore.stringBase, MenuScreen.itemLabels[78]);
        Play.lastKey(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> !emulator.platformRequests.isEmpty(), 3000));
        // The emulator records each platformRequest call in order; the first entry must be the
        // full game's address from the JAD.
        assertEquals("http://localhost/full-game", emulator.platformRequests.get(0));
        emulator.stop();
    }
}
