/*
 * Drives the options page by keys on the emulator and checks the static fields each row writes:
 * Images.getMode for volume, GameCore.musicOn for the toggle, langIndex and strings[58] for the
 * language, and highScores for delete data. The cursor position carries from one step to the next,
 * so the key order matters. Each DOWN moves to the next row. The test ends by choosing main menu
 * item 7, which must then play stage type 20.
 */
package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** Options: volume, the tutorial-stage toggle (the career then skips them), language, delete data. */
public class OptionsTest {

    @Test
    public void optionsChangeVolumeToggleLanguageAndDeleteData() throws Exception {
        Emulator emulator = Play.start("jad/app.level.jad");
        Play.choose(emulator, 12);
        assertTrue(Emulator.await(() -> Play.onPage(2), 3000));
        Play.keys(emulator, Play.LEFT);
        // LEFT on the first row leaves the volume mode at 1.
        assertEquals(1, Images.getMode());
        Play.keys(emulator, Play.DOWN, Play.FIRE);
        assertFalse(GameCore.musicOn);
        // left on the toggle flips it back; the volume then still steps forward
        Play.keys(emulator, Play.LEFT, Play.UP, Play.RIGHT);
        assertEquals(2, Images.getMode());
        // DOWN goes back to the toggle row, and LEFT flips musicOn a second time, to false again.
        Play.keys(emulator, Play.DOWN, Play.LEFT);
        assertFalse(GameCore.musicOn);
        assertEquals("Career", GameCore.strings[58]);
        Play.keys(emulator, Play.DOWN, Play.FIRE);
        // FIRE on the language row steps langIndex to 1, and entry 58 of the string table changes
        // its text with it.
        assertEquals(1, GameCore.langIndex);
        assertEquals("Karriere", GameCore.strings[58]);
        // The first score is raised above its default so that the reset can be seen. After delete
        // data and the YES on confirm page 12, entry 0 is back at 1300000, the value
        // initHighScores gives it.
        LevelController.highScores[0] = 9999999;
        Play.keys(emulator, Play.DOWN, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.onPage(12), 3000));
        Play.keys(emulator, Play.YES);
        assertTrue(Emulator.await(() -> Play.onPage(2), 3000));
        assertEquals(1300000, LevelController.highScores[0]);
        Play.keys(emulator, Play.BACK);
        assertTrue(Emulator.await(() -> Play.onPage(1), 3000));
        Play.choose(emulator, 7);
        assertTrue(Emulator.await(() -> Play.playing(20), 3000));
        emulator.stop();
    }
}
