package game5;

import harness.Emulator;

/**
 * Starts game5 through the wrapper in the in-process emulator (240x320, memory RecordStore) and
 * drives it to its main menu.
 */
final class Driver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final Emulator emulator;

    Driver() throws Exception {
        emulator = new Emulator("jad/game5.jad", "--resizableDevice", "240", "320", "--rms", "memory");
    }

    MainCanvas canvas() {
        return MainCanvas.instance;
    }

    Menu menu() {
        return canvas() == null ? null : canvas().currentMenu;
    }

    boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return Emulator.await(condition, 15000);
    }

    /** One key, then time for the 70 ms menu loop to take it (only the last unhandled key counts). */
    void key(int code) throws InterruptedException {
        emulator.key(code, 200, 500);
    }

    /** Moves down until the current menu's selected item has the given action. */
    void select(int action) throws InterruptedException {
        for (int i = 0; i < 12 && menu().selected.action != action; i++) {
            key(DOWN);
        }
    }

    /** Whether the rows of the current menu, joined by spaces, show text. */
    boolean shows(String text) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < menu().items.size(); i++) {
            rows.append(((MenuItem) menu().items.elementAt(i)).data).append(' ');
        }
        return rows.toString().contains(text);
    }

    /** Language picker (first language), the sound question (yes), then the main menu. */
    void toMainMenu() throws InterruptedException {
        await(() -> menu() != null && (menu().flags & 65536) != 0);
        key(FIRE);
        await(() -> menu() != null && menu().items.size() == 1 && ((MenuItem) menu().items.elementAt(0)).textIndex == 47);
        key(FIRE);
        await(() -> menu() == canvas().menuMain);
    }
}
