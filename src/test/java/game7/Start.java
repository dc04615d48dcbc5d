package game7;

import static org.junit.Assert.assertTrue;

import harness.Emulator;

/** Test helper: starts game7 through the wrapper and takes it to the main menu by keys. */
final class Start {

    static Emulator toMenu() throws Exception {
        Emulator emu = new Emulator("jad/game7.jad");
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4129, 10000));
        emu.key(-5, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4098, 5000));
        emu.key(-7, 300);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 4099, 15000));
        return emu;
    }

    /** Presses key until the condition holds, at most tries times. */
    static boolean pressUntil(Emulator emu, int key, java.util.function.BooleanSupplier done, int tries) throws Exception {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            emu.key(key, 250);
        }
        return Emulator.await(done, 2000);
    }
}
