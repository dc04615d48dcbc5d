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

    /**
     * One key, then time for the game to take it: the menu loop keeps only the last key and drops
     * keys that arrive while it handles one, so the next key waits until this one is handled.
     */
    void key(int code) throws InterruptedException {
        emulator.key(code, 200, 0);
        await(() -> canvas().lastEvent == 0 || canvas().state2 == 5);
        Thread.sleep(150);
    }

    /** Moves down until the current menu's selected item has the given action. */
    void select(int action) throws InterruptedException {
        for (int i = 0; i < 12 && menu().selected.action != action; i++) {
            key(DOWN);
        }
    }

    /** Types a cheat code: '#', the characters (digits and the closing '*'). */
    void code(String keys) throws InterruptedException {
        key('#');
        for (char c : keys.toCharArray()) {
            key(c);
        }
    }

    /** Types a code the game defines, switching codes on first ("000*" toggles them). */
    void cheat(String keys) throws InterruptedException {
        if (!MainCanvas.inputLocked) {
            code("000*");
        }
        code(keys);
    }

    /** Waits until a stage of the given type is being played (its tips closed). */
    boolean playing(int levelType) throws InterruptedException {
        boolean started = await(() -> canvas().state == 1 && MainCanvas.gameState != null && GameLoop.levelType == levelType
                && MainCanvas.gameState.started && GameLoop.state > 2);
        for (int i = 0; i < 10 && started && MainCanvas.gameState.menuItems != null; i++) {
            key(FIRE);
        }
        started = started && await(() -> MainCanvas.gameState.menuItems == null);
        Thread.sleep(500);
        return started;
    }

    /** Presses FIRE on the loading screen until the stage starts. */
    boolean start(int levelType) throws InterruptedException {
        await(() -> MainCanvas.gameState != null && GameLoop.transitionPending);
        key(FIRE);
        return playing(levelType);
    }

    /** From the main menu: Play, the intro rows of a new campaign, then level 1's first stage. */
    boolean newCampaign() throws InterruptedException {
        select(12);
        key(FIRE);
        await(() -> menu() != canvas().menuMain);
        for (int i = 0; i < 10 && menu().flags != 5; i++) {
            key(FIRE);
        }
        return start(0);
    }

    /** Ends the stage being played with the code "56*" (codes on first), then goes on with FIRE. */
    boolean win() throws InterruptedException {
        cheat("56*");
        boolean finished = await(() -> GameLoop.finished);
        key(FIRE);
        return finished;
    }

    String status() {
        return "state " + canvas().state + "/" + canvas().state2 + " type " + GameLoop.levelType + " game " + MainCanvas.gameState
                + " pending " + GameLoop.transitionPending + " finished " + GameLoop.finished + " tips " + (MainCanvas.gameState == null ? null : MainCanvas.gameState.menuItems);
    }

    /** Whether the rows of the current menu, joined by spaces, show text. */
    boolean shows(String text) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < menu().items.size(); i++) {
            rows.append(((MenuItem) menu().items.elementAt(i)).data).append(' ');
        }
        return rows.toString().contains(text);
    }

    /** Language picker (first language), the sound question (no: this machine has no sound card), then the main menu. */
    void toMainMenu() throws InterruptedException {
        await(() -> menu() != null && (menu().flags & 65536) != 0);
        key(FIRE);
        await(() -> menu() != null && menu().items.size() == 1 && ((MenuItem) menu().items.elementAt(0)).textIndex == 47);
        key(RIGHT_SOFT);
        await(() -> menu() == canvas().menuMain);
    }
}
