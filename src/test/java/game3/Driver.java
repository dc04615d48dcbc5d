package game3;

import static org.junit.Assert.assertTrue;

import harness.Emulator;

/** Starts game3 in the in-process emulator and drives its menus by keys. */
final class Driver {

    Emulator emulator;

    Driver() throws Exception {
        this("memory");
    }

    /** rms: "memory" for a fresh store, "file" for one that outlives a restart. */
    Driver(String rms) throws Exception {
        emulator = new Emulator("jad/game3.jad", "--rms", rms, "--resizableDevice", "240", "320");
        assertTrue(Emulator.await(() -> menu() != null && (menu().flags & 0x10000) != 0, 15000));
        key(-5);
        key(-5);
        key(-5);
        assertTrue(Emulator.await(() -> menu() == canvas().rootMenu, 3000));
    }

    /** Ends the emulator; the host's teardown may race with the game thread, which is harmless. */
    void stop() {
        try {
            emulator.stop();
        } catch (java.util.ConcurrentModificationException e) {
        }
    }

    static PetScreen canvas() {
        return (PetScreen) MainCanvas.instance;
    }

    static Menu menu() {
        return MainCanvas.instance == null ? null : MainCanvas.instance.menu;
    }

    void key(int code) throws InterruptedException {
        emulator.key(code, 400);
    }

    /** A key that ends the app: the harness's release may find the display already gone. */
    void lastKey(int code) throws InterruptedException {
        try {
            key(code);
        } catch (NullPointerException e) {
        }
    }

    /** Moves the focus down to the row with this action and selects it. */
    void choose(int action) throws InterruptedException {
        for (int i = 0; i < 12 && menu().focusItem.action != action; i++) {
            key(-2);
        }
        assertTrue("no row " + action, menu().focusItem.action == action);
        key(-5);
    }

    /** The text of every row of the current menu. */
    String text() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < menu().items.size(); i++) {
            b.append(((MenuItem) menu().items.elementAt(i)).label()).append('\n');
        }
        return b.toString();
    }
}
