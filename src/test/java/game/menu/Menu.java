package game.menu;

import java.lang.reflect.Field;

import harness.Emulator;

/** Starts game.menu through the wrapper on a 240x320 screen with a fresh record store. */
final class Menu {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, BACK = -7;

  final Emulator emulator;

  Menu() throws Exception {
    this("memory");
  }

  /** rms: "memory" for a fresh store, "file" for one that outlives a restart. */
  Menu(String rms) throws Exception {
    emulator = new Emulator("jad/game.menu.jad", "--resizableDevice", "240", "320", "--rms", rms);
    if (!Emulator.await(() -> null != GMIDlet.canvas && null != menu() && menu().active, 20000)) {
      throw new AssertionError("the menu did not start");
    }
  }

  MainMenu menu() {
    return GMIDlet.canvas.menu;
  }

  GameScreen screen() {
    return GMIDlet.canvas.screen;
  }

  /** Presses the keys one after another, each held for a frame, and waits until the loop took it. */
  void keys(int... codes) throws InterruptedException {
    for (int code : codes) {
      emulator.key(code, 50);
      await(() -> ((java.util.Vector<?>) field(GMIDlet.canvas, "keys")).isEmpty()
          && (idle() || !(Boolean) field(GMIDlet.canvas, "running")));
    }
  }

  /** Whether the canvas loop sleeps between ticks, its last key handled. */
  static boolean idle() {
    boolean found = false;
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (int i = 1; i < stack.length; i++) {
        if (stack[i].getClassName().equals(GameCanvas.class.getName()) && stack[i].getMethodName().equals("run")) {
          if (stack[i - 1].getMethodName().equals("sleep")) {
            return true;
          }
          found = true; // a loop that a restart left stuck (TrialTest) is passed over
        }
      }
    }
    return !found;
  }

  /** Picks the first language and sound off, then waits for the main carousel. */
  void toCarousel() throws InterruptedException {
    keys(FIRE, LEFT, FIRE);
    await(() -> !menu().mainScreenShown && !menu().transitioning);
  }

  /** Turns the carousel (menuIndex) or an open list (subIndex) right to index, then selects it. */
  void open(int index) throws InterruptedException {
    String cursor = menu().submenuOpen ? "subIndex" : "menuIndex";
    for (int i = 0; i < 10 && index != (Integer) field(menu(), cursor); i++) {
      keys(RIGHT);
    }
    keys(FIRE);
  }

  /** The lines of the text page the menu shows. */
  static String page() {
    String[][] pages = (String[][]) field(MainMenu.class, "textPages");
    return null == pages ? null : String.join(" ", pages[(Integer) field(MainMenu.class, "pageIndex")]);
  }

  static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
    if (!Emulator.await(condition, 15000)) {
      throw new AssertionError("timed out");
    }
  }

  /** Reads a private field of the menu or a screen. */
  static Object field(Object owner, String name) {
    try {
      Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Puzzle number of a shipped Sudoku file, 0 for an empty cell. */
  static int[] puzzle(String file, int number) throws java.io.IOException {
    byte[] data = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/j/" + file));
    int[] digits = new int[81];
    for (int i = 0; i < 81; i++) {
      int packed = data[1 + number * 41 + i / 2] & 0xff;
      digits[i] = i % 2 == 0 ? packed >> 4 : packed & 15;
    }
    return digits;
  }

  /** Fills the empty cells of grid by backtracking; false when there is no solution. */
  static boolean solve(int[] grid) {
    for (int i = 0; i < 81; i++) {
      if (0 == grid[i]) {
        for (int d = 1; d <= 9; d++) {
          boolean free = true;
          for (int k = 0; k < 9 && free; k++) {
            int box = (i / 27 * 3 + k / 3) * 9 + i % 9 / 3 * 3 + k % 3;
            free = grid[i / 9 * 9 + k] != d && grid[k * 9 + i % 9] != d && grid[box] != d;
          }
          if (free) {
            grid[i] = d;
            if (solve(grid)) {
              return true;
            }
          }
        }
        grid[i] = 0;
        return false;
      }
    }
    return true;
  }
}
