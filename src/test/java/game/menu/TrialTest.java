package game.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A medium Sudoku solved by its cheat, then the trial's limit and buy link, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {

  static Menu m;

  @BeforeClass
  public static void start() throws Exception {
    m = new Menu();
    m.toCarousel();
    m.open(1);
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
}
