/*
 * Plays one draw-one game through a shared Menu, with tests in name order so each starts from the
 * last one's state. Moves are set up by writing the static piles directly. The assertions use pile
 * 0 as stock, 1 as waste, 2 to 5 as homes and 6 to 12 as the seven tableau columns. After pause,
 * continue and a forced win, the list's statistics, help and tutorial entries follow.
 */
package game.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One draw-one game played through its jobs in order, then the list's other entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SolitaireTest {

  /**
   * Flag ORed onto a card code to lay it face up; a code without it, as 30 in pile 9, lies face
   * down.
   */
  static final int UP = 64;

  static Menu m;

  @BeforeClass
  public static void start() throws Exception {
    m = new Menu();
    m.toCarousel();
    m.open(0);
  }

  @AfterClass
  public static void stop() {
    m.emulator.stop();
  }

  /** Puts the given cards (bottom first) on pile. */
  static void lay(int pile, int... cards) {
    // Overwrites only the first cards.length slots; older codes above them stay in the array but
    // lie past the new size.
    System.arraycopy(cards, 0, SolitaireScreen.piles[pile], 0, cards.length);
    SolitaireScreen.sizes[pile] = cards.length;
  }

  static void cursorTo(int pile) throws InterruptedException {
    // Steps LEFT until the screen's private cursor reads pile, so it relies on LEFT cycling
    // through every pile index.
    while (pile != (Integer) Menu.field(m.screen(), "cursor")) {
      m.keys(Menu.LEFT);
    }
  }

  @Test
  public void a_drawOneDealsTheTableauAndTurnsOneCard() throws Exception {
    m.open(1);
    Menu.await(() -> null != m.screen() && 4 == m.screen().getState());
    for (int column = 0; column < 7; column++) {
      // Tableau column c (pile 6 + c) gets c + 1 cards, 28 in all, which leaves 52 - 28 = 24 in
      // the stock.
      assertEquals(column + 1, SolitaireScreen.sizes[6 + column]);
    }
    assertEquals(24, SolitaireScreen.sizes[0]);
    m.keys(Menu.SOFT_LEFT);
    assertEquals(1, SolitaireScreen.sizes[1]);
    assertEquals(23, SolitaireScreen.sizes[0]);
  }

  @Test
  public void b_cardsMoveOnlyByTheRules() throws Exception {
    // Codes run 13 to a suit, as the messages name them: 12 is the king of spades, 24 the queen of
    // hearts and 0 the ace of spades.
    lay(6, 12 | UP);
    lay(7, 24 | UP);
    lay(8, 4 | UP);
    lay(9, 30, 0 | UP);
    cursorTo(7);
    m.keys(Menu.FIRE);
    cursorTo(6);
    m.keys(Menu.FIRE);
    assertEquals("the queen of hearts goes on the king of spades", 2, SolitaireScreen.sizes[6]);
    assertEquals(0, SolitaireScreen.sizes[7]);
    cursorTo(8);
    m.keys(Menu.FIRE);
    cursorTo(6);
    m.keys(Menu.FIRE);
    assertEquals("a five does not go on a queen", 1, SolitaireScreen.sizes[8]);
    cursorTo(9);
    m.keys(Menu.FIRE);
    cursorTo(2);
    m.keys(Menu.FIRE);
    assertEquals("the ace of spades goes home", 1, SolitaireScreen.sizes[2]);
    // The face-down 30 left on pile 9 is turned up once the ace above it goes home.
    assertEquals(30 | UP, SolitaireScreen.piles[9][0]);
  }

  @Test
  public void c_pauseSavesAndContinueRestoresTheCards() throws Exception {
    int[][] piles = new int[13][];
    for (int i = 0; i < 13; i++) {
      piles[i] = java.util.Arrays.copyOf(SolitaireScreen.piles[i], SolitaireScreen.sizes[i]);
    }
    m.keys(Menu.BACK, Menu.RIGHT, Menu.FIRE);
    Menu.await(() -> null == m.screen());
    assertTrue(m.menu().itemUnlocked);
    // Emptying the sizes makes the comparison below fail unless continue loads the saved piles
    // back.
    SolitaireScreen.sizes = new int[13];
    m.keys(Menu.FIRE);
    Menu.await(() -> null != m.screen() && 4 == m.screen().getState());
    for (int i = 0; i < 13; i++) {
      assertArrayEquals(piles[i], java.util.Arrays.copyOf(SolitaireScreen.piles[i], SolitaireScreen.sizes[i]));
    }
  }

  @Test
  public void d_theLastCardHomeWinsAndCounts() throws Exception {
    for (int pile = 0; pile < 13; pile++) {
      SolitaireScreen.sizes[pile] = 0;
    }
    for (int card = 0; card < 51; card++) {
      // Fills homes 2 to 5 suit by suit with 13 codes each, except that pile 5 stops at 50; card
      // 51 laid on column 6 then completes it.
      SolitaireScreen.piles[2 + card / 13][SolitaireScreen.sizes[2 + card / 13]++] = card | UP;
    }
    lay(6, 51 | UP);
    cursorTo(6);
    m.keys(Menu.FIRE);
    cursorTo(5);
    m.keys(Menu.FIRE);
    assertTrue((Boolean) Menu.field(m.screen(), "won"));
    assertEquals(GMIDlet.texts[14][0], Menu.page());
    m.keys(Menu.FIRE);
    Menu.await(() -> null == m.screen());
    assertEquals(100, GMIDlet.rankingPercent[0]);
    assertEquals(0, GMIDlet.savedGames[0]);
  }

  @Test
  public void e_statisticsAreResetAfterConfirming() throws Exception {
    m.open(3);
    // SOFT_LEFT asks to reset and FIRE confirms, which zeroes the 100 percent that the win above
    // recorded.
    m.keys(Menu.SOFT_LEFT, Menu.FIRE);
    assertEquals(0, GMIDlet.rankingPercent[0]);
    m.keys(Menu.BACK);
    assertFalse(m.menu().showingAbout);
  }

  @Test
  public void f_helpShowsTheSolitaireText() throws Exception {
    m.open(5);
    assertTrue(GMIDlet.texts[8][0].startsWith(Menu.page()));
    m.keys(Menu.BACK);
    assertFalse(m.menu().showingHelp);
  }

  @Test
  public void g_tutorialPagesLeadBackToTheMenu() throws Exception {
    m.open(4);
    Menu.await(() -> null != m.screen() && 4 == m.screen().getState());
    assertEquals(GMIDlet.texts[21][0], Menu.page());
    m.keys(Menu.FIRE);
    assertEquals(GMIDlet.texts[21][1], Menu.page());
    m.keys(Menu.FIRE, Menu.FIRE);
    Menu.await(() -> null == m.screen());
    assertNull(m.screen());
  }
}
