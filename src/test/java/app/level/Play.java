package app.level;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import harness.Emulator;

/** Starts app.level past its sound prompt and drives it by keys. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, YES = -6, BACK = -7, PAUSE = 35, NEXT = 57, PREVIOUS = 55;

    static boolean onPage(int page) {
        return GameCore.gameState == 5 && MenuScreen.currentPage == page && MenuScreen.navState == 1;
    }

    static boolean playing(int type) {
        return GameCore.gameState == 4 && LevelController.stageType == type;
    }

    /** Starts the game and answers the sound prompt, leaving it on the main menu. */
    static Emulator start(String jad) throws Exception {
        Emulator emulator = new Emulator(jad, "--rms", "memory");
        assertTrue(Emulator.await(() -> onPage(0), 10000));
        emulator.key(FIRE, 100, 200);
        assertTrue(Emulator.await(() -> onPage(1), 5000));
        return emulator;
    }

    static void keys(Emulator emulator, int... codes) throws InterruptedException {
        for (int code : codes) {
            int ticks = GameCore.instance.ticks;
            emulator.key(code, 100, 150);
            // a busy game loop takes one pressed key a tick: the next press waits for that tick
            Emulator.await(() -> GameCore.instance.ticks > ticks, 2000);
        }
    }

    /** Presses a key that ends the MIDlet, whose display may be gone before the key is released. */
    static void lastKey(Emulator emulator, int code) throws InterruptedException {
        try {
            emulator.key(code, 100, 100);
        } catch (NullPointerException gone) {
        }
    }

    /** Picks the main menu row showing the given item. */
    static void choose(Emulator emulator, int item) throws InterruptedException {
        for (int i = 0; i < 12 && MenuScreen.currentCursor > 0; ++i) {
            keys(emulator, UP);
        }
        for (int i = 0; i < 12 && MenuScreen.itemList[MenuScreen.groupStart[MenuScreen.currentPage] + MenuScreen.currentCursor] != item; ++i) {
            keys(emulator, DOWN);
        }
        keys(emulator, FIRE);
    }

    /** Skips stages with the cheat keys (pause, next) until the given stage is played. */
    static void skipTo(Emulator emulator, int type, int index) throws InterruptedException {
        for (int i = 0; i < 60 && !(LevelController.stageType == type && LevelController.stageIndex == index); ++i) {
            emulator.key(PAUSE, 60, 0);
            assertTrue(Emulator.await(() -> LevelController.paused, 3000));
            emulator.key(NEXT, 60, 0);
            assertTrue(Emulator.await(() -> !LevelController.paused, 3000));
        }
        assertTrue(Emulator.await(() -> playing(type) && LevelController.stageIndex == index && LevelController.phase == 3, 8000));
    }

    /** Presses a key until the condition holds. */
    static void pressUntil(Emulator emulator, int code, BooleanSupplier condition, int tries) throws InterruptedException {
        for (int i = 0; i < tries && !condition.getAsBoolean(); ++i) {
            emulator.key(code, 100, 100);
            Emulator.await(condition, 1500);
        }
        assertTrue(Emulator.await(condition, 3000));
    }
}
