/*
 * Plays one career from the main menu by sending key codes and awaiting screenState values: intro,
 * story, briefing, a level, its summary and the next level's briefing. pressUntil presses a key
 * until its condition holds. The test reads GameCanvas statics to check play, and sets bannerTimer
 * to damage so the level ends at once without waiting.
 */
package game7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** A career from the main menu: intro, story, briefing, a level played, its summary and the next level. */
public class CareerTest {

    static Emulator emu;

    @BeforeClass
    public static void start() throws Exception {
        emu = Start.toMenu();
    }

    @AfterClass
    public static void stop() {
        emu.stop();
    }

    @Test
    public void aLevelIsPlayedAndLeadsToTheNext() throws Exception {
        emu.key(-5, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4100, 3000));
        emu.key(-5, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12289, 3000));
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.screenState == 12305, 5));
        emu.key(-6, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12293, 3000));
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.dirtyFlag == 1, 10));
        assertTrue("cars arrive", Emulator.await(() -> GameCanvas.cells[0][0] != 0, 5000));
        // dirty holds the current light as a 1-based number that indexes laneTotals. That light's
        // lane starts with two cars, and key -5 drops the count to 1.
        int light = GameCanvas.dirty;
        assertEquals(2, GameCanvas.laneTotals[light - 1]);
        emu.key(-5, 300);
        assertEquals(1, GameCanvas.laneTotals[light - 1]);
        // Key -4 must switch to another light, and key -7 pauses into state 12296. Key -5 from
        // there must resume play with dirtyFlag 1 instead of reopening the briefing.
        emu.key(-4, 300);
        assertTrue(GameCanvas.dirty != light);
        emu.key(-7, 300);
        assertEquals(12296, GameCanvas.screenState);
        emu.key(-5, 300);
        assertTrue("resumed play, not the briefing", GameCanvas.screenState == 12293 && GameCanvas.dirtyFlag == 1);

        GameCanvas.bannerTimer = GameCanvas.damage;
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12307, 3000));
        emu.key(-6, 500);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12304, 3000));
        emu.key(-6, 500);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 12306, 3000));
        assertTrue(Start.pressUntil(emu, -6, () -> GameCanvas.screenState == 12305, 10));
        // The summary leads to the next level's briefing with beatCounter at 2.
        assertEquals(2, GameCanvas.beatCounter);
    }
}
