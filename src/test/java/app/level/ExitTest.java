/*
 * Uses the plain JAD without cheats and compares the MIDlet that MIDletBridge reports before and
 * after exit. Item 15 must open page 12; BACK must return to page 1. Choosing 15 again and
 * pressing YES must replace the current MIDlet.
 */
package app.level;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;
import org.microemu.MIDletBridge;

/** Exit asks first; back keeps the game, yes ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitConfirmsThenEndsTheMidlet() throws Exception {
        Emulator emulator = Play.start("jad/app.level.jad");
        // The reference is kept so that the final wait can tell when the emulator no longer runs
        // this MIDlet.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Play.choose(emulator, 15);
        assertTrue(Emulator.await(() -> Play.onPage(12), 10000));
        Play.keys(emulator, Play.BACK);
        assertTrue(Emulator.await(() -> Play.onPage(1), 10000));
        Play.choose(emulator, 15);
        assertTrue(Emulator.await(() -> Play.onPage(12), 10000));
        // lastKey is used for YES, as in DemoTest's final key.
        Play.lastKey(emulator, Play.YES);
        assertTrue(Emulator.await(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000));
        emulator.stop();
    }
}
