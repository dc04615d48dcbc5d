/*
 * Plays one Mahjong game through tests that JUnit runs in name order, so each test starts from the
 * board the previous one left. The shared Menu is built once and stopped after all tests. Private
 * fields of the screen are read with Menu.field and private methods are called by reflection,
 * while the static MahjongBoard arrays are read and written directly. After the game, list entries
 * 4, 5 and 6 are checked: statistics reset, tutorial and help.
 */
package game.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One 72-tile game played through its jobs in order, then the list's other entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MahjongTest {

  static Menu m;

  @BeforeClass
  public static void start() throws Exception {
    m = new Menu();
    // Passes the language and sound prompts, then opens carousel entry 2. The later open calls
    // pick from the list it shows.
    m.toCarousel();
    m.open(2);
  }

  @AfterClass
  public static void stop() {
    m.emulator.stop();
  }

  static Object board(String name) {
    return Menu.field(m.screen(), name);
  }

  /**
   * Looks up the private method taking one int or two ints, by the number of arguments given, and
   * invokes it on the screen now shown.
   */
  static Object call(String name, int... args) throws Exception {
    Method method = MahjongBoard.class.getDeclaredMethod(name,
        args.length == 1 ? new Class<?>[] { int.class } : new Class<?>[] { int.class, int.class });
    method.setAccessible(true);
    return args.length == 1 ? method.invoke(m.screen(), args[0]) : method.invoke(m.screen(), args[0], args[1]);
  }

  /** Leaves only tiles 0 and 1 on the board, of equal or different kinds. */
  static void leaveTwoTiles(boolean equal) {
    // Clears column 4, the presence flag, of every tile from index 2 up.
    for (int i = 2; i < MahjongBoard.tileCount; i++) {
      MahjongBoard.boardTiles[i][4] = 0;
    }
    // Tile 1 gets tile 0's kind, or the next kind modulo 35, so kind 34 would wrap to 0 and stay
    // in range.
    MahjongBoard.boardTiles[1][3] = (byte) ((MahjongBoard.boardTiles[0][3] + (equal ? 0 : 1)) % 35);
    // The count is set to match the two tiles left.
    MahjongBoard.remainingTiles = 2;
  }

  /** Continue when no board was saved (a fresh store) ends the screen at its next tick. */
  @Test
  public void a0_continueWithNothingSavedEndsTheScreen() throws Exception {
    // A new board, separate from the one on screen. In a fresh memory store it finds nothing to
    // continue and reports state 5 after one key.
    MahjongBoard screen = new MahjongBoard();
    screen.initGame(240, 320, 0);
    screen.handleKey(0);
    assertEquals(5, screen.getState());
  }

  @Test
  public void a_seventyTwoTilesComeFromTheFirstLayoutOf72Mah() throws Exception {
    // List entry 3 starts a new game. State 4 is the state every later test also waits for when a
    // board is up.
    m.open(3);
    Menu.await(() -> null != m.screen() && 4 == m.screen().getState());
    DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/j/72.mah"));
    // After an int header and a short tile count, each tile has three bytes that must match
    // columns 0 to 2. Column 3 is taken from the board itself, and column 4 must be 1, so every
    // tile is present.
    assertEquals(0x4D414831, in.readInt());
    assertEquals(72, in.readShort());
    assertEquals(72, MahjongBoard.tileCount);
    for (int i = 0; i < 72; i++) {
      byte[] tile = { in.readByte(), in.readByte(), in.readByte(), MahjongBoard.boardTiles[i][3], 1 };
      assertArrayEquals(tile, MahjongBoard.boardTiles[i]);
    }
    in.close();
  }

  @Test
  public void b_thePointerMovesToAFreeTileAndPicksIt() throws Exception {
    int target = -1;
    // Scans down from the last tile for one that is not blocked and that findTileAt maps back to
    // itself at its own position. The loop stops as soon as target is set.
    for (int i = MahjongBoard.tileCount - 1; 0 > target; i--) {
      byte[] t = MahjongBoard.boardTiles[i];
      if (!(Boolean) call("isBlocked", i) && i == (Integer) call("findTileAt", t[0], t[1])) {
        target = i;
      }
    }
    byte[] tile = MahjongBoard.boardTiles[target];
    // The pointer moves one key at a time, along u and then along v, until it sits on the tile.
    // selectedTile follows the pointer.
    while ((Integer) board("cursorU") != tile[0]) {
      m.keys((Integer) board("cursorU") < tile[0] ? Menu.RIGHT : Menu.LEFT);
    }
    while ((Integer) board("cursorV") != tile[1]) {
      m.keys((Integer) board("cursorV") < tile[1] ? Menu.DOWN : Menu.UP);
    }
    assertEquals(target, MahjongBoard.selectedTile);
    m.keys(Menu.FIRE);
    assertEquals(target, board("pendingTile"));
  }

  @Test
  public void c_theHintShowsAPairThatSelectTakesAway() throws Exception {
    // The hint sets pendingTile and the pointer's selectedTile to two tiles of the same kind.
    m.keys(Menu.SOFT_LEFT);
    int first = (Integer) board("pendingTile");
    assertEquals(MahjongBoard.boardTiles[first][3], MahjongBoard.boardTiles[MahjongBoard.selectedTile][3]);
    // Taking the pair drops the count from 72 to 70 and clears the first tile's flag.
    m.keys(Menu.FIRE);
    assertEquals(70, MahjongBoard.remainingTiles);
    assertEquals(0, MahjongBoard.boardTiles[first][4]);
  }

  @Test
  public void d_starUndoesThePair() throws Exception {
    // Key code 42 undoes the last pair, bringing the count back to 72.
    m.keys(42);
    assertEquals(72, MahjongBoard.remainingTiles);
  }

  @Test
  public void e_theTimeCheatReachesTheSevenMinuteMessage() throws Exception {
    // This key sequence brings the clock to the seven-minute message, texts[25][0], and sets
    // timeUp until FIRE dismisses it.
    m.keys(42, 54, 53, 42, 35);
    Menu.await(() -> (Boolean) board("timeUp"));
    assertEquals(GMIDlet.texts[25][0], Menu.page());
    Thread.sleep(1000);
    m.keys(Menu.FIRE);
    Menu.await(() -> !(Boolean) board("timeUp"));
  }

  @Test
  public void f_pauseSavesAndContinueRestoresTheBoard() throws Exception {
    // Each row is cloned, so the copy keeps the values even if the game writes into its own rows
    // later.
    byte[][] tiles = new byte[72][];
    for (int i = 0; i < 72; i++) {
      tiles[i] = MahjongBoard.boardTiles[i].clone();
    }
    // BACK pauses, and RIGHT and FIRE pick the entry that saves the game and closes the screen.
    m.keys(Menu.BACK, Menu.RIGHT, Menu.FIRE);
    Menu.await(() -> null == m.screen());
    // Nulling the static array shows that the board compared below was restored from the store.
    MahjongBoard.boardTiles = null;
    m.keys(Menu.FIRE);
    Menu.await(() -> null != m.screen() && 4 == m.screen().getState());
    assertArrayEquals(tiles, MahjongBoard.boardTiles);
  }

  @Test
  public void g_aBoardWithoutFreePairsSaysSo() throws Exception {
    // Two tiles of different kinds leave no pair, so the screen shows texts[25][2] without any
    // key.
    leaveTwoTiles(false);
    Menu.await(() -> (Boolean) board("timeUp"));
    assertEquals(GMIDlet.texts[25][2], Menu.page());
    Thread.sleep(1000);
    m.keys(Menu.FIRE);
    Menu.await(() -> !(Boolean) board("timeUp"));
  }

  @Test
  public void h_takingTheLastPairWinsAndCounts() throws Exception {
    leaveTwoTiles(true);
    // The hint then FIRE takes the last pair, so the count reaches 0 and win text 22 shows.
    // Closing it records 100 in rankingPercent[2].
    m.keys(Menu.SOFT_LEFT, Menu.FIRE);
    assertEquals(0, MahjongBoard.remainingTiles);
    assertEquals(GMIDlet.texts[22][0], Menu.page());
    m.keys(Menu.FIRE);
    Menu.await(() -> null == m.screen());
    assertEquals(100, GMIDlet.rankingPercent[2]);
  }

  @Test
  public void i_statisticsAreResetAfterConfirming() throws Exception {
    m.open(4);
    // Entry 4 resets the statistics after a confirm, so the 100 from the won game becomes 0.
    m.keys(Menu.SOFT_LEFT, Menu.FIRE);
    assertEquals(0, GMIDlet.rankingPercent[2]);
    m.keys(Menu.BACK);
    assertFalse(m.menu().showingAbout);
  }

  @Test
  public void j_helpShowsTheMahjongText() throws Exception {
    m.open(6);
    // Only the start of the text is compared, because Menu.page joins just the lines of the page
    // on show.
    assertTrue(GMIDlet.texts[16][0].startsWith(Menu.page()));
    m.keys(Menu.BACK);
    assertFalse(m.menu().showingHelp);
  }

  @Test
  public void k_tutorialPlaysItsStepsAndBackLeaves() throws Exception {
    m.open(5);
    // The tutorial opens at step 1. FIRE moves it to step 2 at once, and the next FIRE reaches
    // step 3 after a wait. BACK then closes the screen.
    Menu.await(() -> null != m.screen() && 1 == (Integer) board("tutorialStep"));
    m.keys(Menu.FIRE);
    assertEquals(2, board("tutorialStep"));
    m.keys(Menu.FIRE);
    Menu.await(() -> 3 == (Integer) board("tutorialStep"));
    m.keys(Menu.BACK);
    Menu.await(() -> null == m.screen());
    assertNull(m.screen());
  }
}
