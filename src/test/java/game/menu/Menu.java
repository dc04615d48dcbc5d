package game.menu;

import java.lang.reflect.Field;

import harness.Emulator;

/** Starts game.menu through the wrapper on a 240x320 screen with a fresh record store. */
final class Menu {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, BACK = -7;

  final Emulator emulator;

  Menu() throws Exception {
    emulator = new Emulator("jad/game.menu.jad", "--resizableDevice", "240", "320", "--rms", "memory");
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

  /** Presses the keys one after another, each held for a frame, with a short pause after it. */
  void keys(int... codes) throws InterruptedException {
    for (int code : codes) {
      emulator.key(code, 150);
    }
  }

  /** Picks the first language and sound on, then waits for the main carousel. */
  void toCarousel() throws InterruptedException {
    keys(FIRE, FIRE);
    await(() -> !menu().mainScreenShown && !menu().transitioning);
  }

  static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
    if (!Emulator.await(condition, 15000)) {
      throw new AssertionError("timed out");
    }
  }

  /** Reads a private field of the menu or a screen. */
  static Object field(Object owner, String name) {
    try {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
