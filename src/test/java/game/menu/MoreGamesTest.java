/*
 * Starts on carousel item 2's game list and shares one Menu across both tests in name order. A
 * game won by its clearing cheat must record a full ranking first; then the more-games entry opens
 * its link, which ends the canvas loop.
 */
package game.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A 144-tile Mahjong cleared by its cheat, then the more-games link, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {

  static Menu m;

  @BeforeClass
  public static void start() throws Exception {
    m = new Menu();
    m.toCarousel();
    m.open(2);
  }

  @AfterClass
  public static void stop() {
    m.emulator.stop();
  }

  @Test
  public void a_theClearCheatWinsA144TileGame() throws Exception {
    m.open(1);
    Menu.await(() -> null != m.screen() && 4 == m.screen().getState());
    // This key sequence is the clearing cheat; it empties the whole board at once and shows the
    // win text.
    m.keys(42, 53, 54, 42, 35);
    assertEquals(0, MahjongBoard.remainingTiles);
    assertEquals(GMIDlet.texts[22][0], Menu.page());
    m.keys(Menu.FIRE);
    Menu.await(() -> null == m.screen());
    assertEquals(100, GMIDlet.rankingPercent[2]);
  }

  @Test
  public void b_moreGamesOpensItsLinkAndQuits() throws Exception {
    // BACK first leaves the game list that the first test returned to.
    m.keys(Menu.BACK);
    m.open(5);
    assertTrue(m.menu().showingLink);
    assertEquals(GMIDlet.texts[6][0], Menu.page());
    m.keys(Menu.FIRE);
    assertEquals("http://localhost/games", m.emulator.platformRequests.get(0));
    assertFalse((Boolean) Menu.field(GMIDlet.canvas, "running"));
  }
}
