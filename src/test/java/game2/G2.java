package game2;

import java.lang.reflect.Field;

import harness.Emulator;

/** Starts game2 in the in-process emulator at 240x320 and reads private state of its classes. */
final class G2 {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

    /** Each test class starts as a first start: an empty home keeps the file record stores apart. */
    static Emulator start() throws Exception {
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("game2").toString());
        return new Emulator("jad/game2.jad", "--resizableDevice", "240", "320");
    }

    static Object get(Object target, String name) {
        try {
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static BombermanCanvas stage() {
        return (BombermanCanvas) get(GameCanvas.class, "stage");
    }

    static int screen() {
        BombermanCanvas s = stage();
        return s == null ? -1 : (Integer) get(s, "screenState");
    }

    /** Waits for the menu screen (BombermanCanvas.screenState) to become the given one. */
    static void awaitScreen(int screen) throws InterruptedException {
        if (!Emulator.await(() -> screen() == screen, 20000)) {
            throw new AssertionError("screen " + screen + " not reached, at " + screen());
        }
        // a few frames on the new screen before the next key
        Thread.sleep(400);
    }

    /** From a fresh start: language picker (first start), music prompt, then the main menu. */
    static void toMainMenu(Emulator emu) throws InterruptedException {
        awaitScreen(1);
        emu.key(FIRE, 200, 300);
        awaitScreen(2);
        emu.key(FIRE, 200, 300);
        awaitScreen(3);
        // the main menu starts the music: the first frames are slow
        Thread.sleep(1000);
    }

    /** A static field of GameScreen2 (the play screen). */
    static Object play(String name) {
        return get(GameScreen2.class, name);
    }

    static int playInt(String name) {
        return (Integer) play(name);
    }

    static void setPlay(String name, Object value) {
        set(GameScreen2.class, name, value);
    }

    static void set(Object target, String name, Object value) {
        try {
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target instanceof Class ? null : target, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int[] actor(int i) {
        return ((int[][]) play("actors"))[i];
    }

    /** Waits for the round's state machine (actionCode) to reach the given state and run a few frames. */
    static void awaitAction(int action) throws InterruptedException {
        if (!Emulator.await(() -> playInt("actionCode") == action && playInt("stateTime") > 6, 20000)) {
            throw new AssertionError("action " + action + " not reached, at " + playInt("actionCode"));
        }
    }

    static boolean isServer() {
        return stage().bluetooth.isServerMode();
    }

    /** Types a key sequence (such as a cheat), one key per frame. */
    static void type(Emulator emu, int... keys) throws InterruptedException {
        for (int k : keys) {
            emu.key(k, 150, 150);
        }
    }

    /** Moves the list cursor (the stage field named) down to the entry with the given menu id and selects it. */
    static void pick(Emulator emu, String cursor, int id) throws InterruptedException {
        for (int i = 0; i < 12 && ((int[]) get(stage(), "menuIds"))[(Integer) get(stage(), cursor)] != id; i++) {
            emu.key(DOWN, 300, 200);
        }
        emu.key(FIRE, 400, 300);
    }

    /** Moves the list cursor down n rows, one key per frame. */
    static void down(Emulator emu, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            emu.key(DOWN, 200, 200);
        }
    }
}
