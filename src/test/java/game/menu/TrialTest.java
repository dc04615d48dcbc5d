package game.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/**
 * A medium Sudoku solved by its cheat, then the trial's limit and buy link, then a trial game left
 * by closing the app, in order. The record store is kept in files so that it outlives a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {

  static Menu m;

  @BeforeClass
  public static void start() throws Exception {
    Emulator.deleteSavedFiles();
    m = new Menu("file");
    m.toCarousel();
    m.open(1);
  }

  /**
   * Closes the app as the emulator window does (the JVM ends, no destroyApp) and starts it anew, as
   * a new JVM would, then answers the sound question.
   */
  static void restart() throws Exception {
    java.lang.reflect.Field running = GameCanvas.class.getDeclaredField("running");
    running.setAccessible(true);
    running.set(GMIDlet.canvas, false);
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (java.util.Arrays.toString(thread.getStackTrace()).contains("GameCanvas.run")) {
        thread.interrupt();
        thread.join(1000);
      }
    }
    GMIDlet.instance = null;
    GMIDlet.canvas = null;
    GMIDlet.trialPlayed = new boolean[3];
    m = new Menu("file");
    m.keys(Menu.LEFT, Menu.FIRE);
    Menu.await(() -> !m.menu().mainScreenShown && !m.menu().transitioning);
  }

  @AfterClass
  public static void stop() {
    m.emulator.stop();
  }

  @Test
  public void a_theSolveCheatWinsAMediumGame() throws Exception {
    m.open(2);
    Menu.await(() -> null != m.screen() && 4 == m.screen().getState());
    m.keys(42, 53, 54, 42, 35);
    assertTrue((Boolean) Menu.field(m.screen(), "solved"));
    assertEquals(GMIDlet.texts[23][0], Menu.page());
    m.keys(Menu.FIRE);
    Menu.await(() -> null == m.screen());
    assertEquals(100, GMIDlet.rankingPercent[1]);
  }

  @Test
  public void b_aSecondNewGameShowsTheTrialTextAndItsBuyLink() throws Exception {
    m.open(3);
    assertTrue((Boolean) Menu.field(m.menu(), "showingPlatformPrompt"));
    assertEquals(GMIDlet.trialText, Menu.page());
    m.keys(Menu.BACK);
    assertFalse((Boolean) Menu.field(m.menu(), "showingPlatformPrompt"));
    m.keys(Menu.FIRE);
    assertTrue((Boolean) Menu.field(m.menu(), "showingPlatformPrompt"));
    m.keys(Menu.FIRE);
    assertEquals("http://localhost/buy", m.emulator.platformRequests.get(0));
    assertFalse((Boolean) Menu.field(GMIDlet.canvas, "running"));
  }

  @Test
  public void c_aTrialGameLeftByClosingTheAppStaysCounted() throws Exception {
    restart();
    m.open(2);
    m.open(3);
    Menu.await(() -> null != m.screen() && 4 == m.screen().getState());
    restart();
    m.open(2);
    m.open(3);
    assertTrue((Boolean) Menu.field(m.menu(), "showingPlatformPrompt"));
    assertEquals(GMIDlet.trialText, Menu.page());
  }
}
