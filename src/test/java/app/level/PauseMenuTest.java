/*
 * Starts the career and waits for stage type 20 to reach phase 3. BACK then opens pause page 3,
 * and the test walks its rows in order: volume, toggle, restart, resume, and finally quit. Restart
 * and quit both go through confirm page 12 and need YES. Restart keeps the stage type at 20, so a
 * new LevelController.player object is what shows it happened.
 */
package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** The pause menu of a stage: volume, toggle, restart with confirm, resume, back and quit. */
public class PauseMenuTest {

    @Test
    public void pauseMenuChangesSettingsRestartsResumesAndQuits() throws Exception {
        Emulator emulator = Play.start("jad/app.level.jad");
        Play.choose(emulator, 7);
        // FIRE is pressed up to 12 times, once per try, until stage 20 reaches phase 3.
        Play.pressUntil(emulator, Play.FIRE, () -> Play.playing(20) && LevelController.phase == 3, 12);
        Play.keys(emulator, Play.BACK);
        assertTrue(Emulator.await(() -> Play.onPage(3), 3000));
        int mode = Images.getMode();
        Play.keys(emulator, Play.DOWN, Play.RIGHT);
        // RIGHT steps the mode forward modulo 4, so mode 3 would wrap to 0. The start mode is
        // read, not assumed.
        assertEquals((mode + 1) % 4, Images.getMode());
        boolean toggle = GameCore.musicOn;
        Play.keys(emulator, Play.DOWN, Play.FIRE);
        assertNotEquals(toggle, GameCore.musicOn);
        Play.keys(emulator, Play.DOWN, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.onPage(12), 3000));
        // The old player is kept so the wait below can tell a restart, which builds a new player,
        // from a plain resume.
        Player2 before = LevelController.player;
        Play.keys(emulator, Play.YES);
        assertTrue(Emulator.await(() -> Play.playing(20) && LevelController.player != before && LevelController.phase == 3, 5000));
        Play.keys(emulator, Play.BACK);
        assertTrue(Emulator.await(() -> Play.onPage(3), 3000));
        Play.keys(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.playing(20), 3000));
        Play.keys(emulator, Play.BACK);
        assertTrue(Emulator.await(() -> Play.onPage(3), 3000));
        // the right soft key, held over several frames, closes the pause menu once
        emulator.key(Play.BACK, 400, 300);
        assertTrue(Play.playing(20));
        Play.keys(emulator, Play.BACK);
        assertTrue(Emulator.await(() -> Play.onPage(3), 3000));
        // After the five UPs, FIRE on the top row would resume, as the earlier FIRE shows. The
        // four DOWNs pass volume, toggle and restart to reach the row that asks to quit.
        Play.keys(emulator, Play.UP, Play.UP, Play.UP, Play.UP, Play.UP, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.onPage(12), 3000));
        Play.keys(emulator, Play.YES);
        // YES on the quit confirm lands on main menu page 1, with stageType then at 14.
        assertTrue(Emulator.await(() -> Play.onPage(1) && LevelController.stageType == 14, 3000));
        emulator.stop();
    }
}
