/*
 * Opens the tutorials list, page 7, through item 34. Its first row shows how-to-play page 13 with
 * modeId 1. The third row starts stage type 15 at index 1 as a demo: demoSkipFlag is set, a key
 * shows as held and the player gets a heldFly. Repeated FIRE then hands play over, with
 * demoSkipFlag and scriptRunning both false. BACK opens page 3, and item 34 there leads back to
 * the list.
 */
package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** The tutorials list: its how-to-play pages, a scripted stage played as a demo, then by the player, and back to the list. */
public class TutorialsTest {

    @Test
    public void tutorialStagePlaysItsDemoThenLetsThePlayerTry() throws Exception {
        Emulator emulator = Play.start("jad/app.level.jad");
        Play.choose(emulator, 34);
        assertTrue(Emulator.await(() -> Play.onPage(7), 3000));
        Play.keys(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.onPage(13) && MenuScreen.modeId == 1, 3000));
        Play.keys(emulator, Play.BACK);
        assertTrue(Emulator.await(() -> Play.onPage(7), 3000));
        Play.keys(emulator, Play.DOWN, Play.DOWN, Play.FIRE);
        assertTrue(Emulator.await(() -> LevelController.stageType == 15 && Play.onPage(13), 5000));
        assertEquals(1, LevelController.stageIndex);
        assertTrue(GameCore.demoSkipFlag);
        Play.keys(emulator, Play.FIRE);
        // Once the demo plays, lastKeyHeld is non-zero even though the test holds no key.
        assertTrue(Emulator.await(() -> Play.playing(15) && GameCore.lastKeyHeld != 0, 3000));
        assertTrue(Emulator.await(() -> LevelController.player.heldFly != null, 3000));
        // FIRE is pressed up to 10 times until the stage is still running but demoSkipFlag has
        // cleared.
        Play.pressUntil(emulator, Play.FIRE, () -> Play.playing(15) && !GameCore.demoSkipFlag, 10);
        assertFalse(GameCore.scriptRunning);
        Play.keys(emulator, Play.BACK);
        assertTrue(Emulator.await(() -> Play.onPage(3), 3000));
        Play.choose(emulator, 34);
        assertTrue(Emulator.await(() -> Play.onPage(7), 3000));
        emulator.stop();
    }
}
