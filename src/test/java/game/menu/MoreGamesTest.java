package game.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;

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
  public void a_144TilesComeFrom144MahAndTheCheatClearsThem() throws Exception {
    m.open(1);
    Menu.await(() -> null != m.screen() && 4 == m.screen().getState());
    DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/j/144.mah"));
    in.readInt();
    assertEquals(144, in.readShort());
    for (int i = 0; i < 144; i++) {
      byte[] place = { in.readByte(), in.readByte(), in.readByte() };
      assertArrayEquals(place, java.util.Arrays.copyOf(MahjongBoard.boardTiles[i], 3));
    }
    in.close();
    m.keys(42, 53, 54, 42, 35);
    assertEquals(0, MahjongBoard.remainingTiles);
    assertEquals(GMIDlet.texts[22][0], Menu.page());
    m.keys(Menu.FIRE);
    Menu.await(() -> null == m.screen());
    assertEquals(100, GMIDlet.rankingPercent[2]);
  }

  @Test
  public void b_moreGamesOpensItsLinkAndQuits() throws Exception {
    m.keys(Menu.BACK);
    m.open(5);
    assertTrue(m.menu().showingLink);
    assertEquals(GMIDlet.texts[6][0], Menu.page());
    m.keys(Menu.FIRE);
    assertEquals("http://localhost/games", m.emulator.platformRequests.get(0));
    assertFalse((Boolean) Menu.field(GMIDlet.canvas, "running"));
  }
}
