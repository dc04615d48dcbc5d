/*
 * Plays one easy Sudoku through a shared Menu, with tests in name order and a_'s solved grid kept
 * in solution for the later ones. The assertions read SudokuScreen.cells as a given flag 1024, a
 * pen flag 2048 and a pencil flag 4096, plus digit bits from mask. The run covers entries, the
 * time cheat, pause and continue, a forced win, then statistics, help and the tutorial.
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

/** One easy game played through its jobs in order, then the list's other entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SudokuTest {

  static Menu m;

  static int[] solution;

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

  /**
   * Digit bit as the assertions expect it: 1 stays at bit 0 and the others shift by the digit, so
   * 2 gives 4 and 9 gives 512, leaving bit 1 unused.
   */
  static int mask(int digit) {
    return 1 == digit ? 1 : 1 << digit;
  }

  static Object screenField(String name) {
    return Menu.field(m.screen(), name);
  }

  /** Moves the cursor to the first cell of row 0 that is not given and returns its column. */
  static int toFreeCell() throws InterruptedException {
    int col = 0;
    // Assumes the cursor starts on column 0 of row 0 and that row 0 has a free cell.
    while (0 != (SudokuScreen.cells[col] & 1024)) {
      col++;
    }
    for (int i = 0; i < col; i++) {
      m.keys(Menu.RIGHT);
    }
    assertEquals(col, screenField("sheetOffsetX"));
    return col;
  }

  /** Continue when no game was saved (a fresh store) ends the screen at its next tick. */
  @Test
  public void a0_continueWithNothingSavedEndsTheScreen() throws Exception {
    SudokuScreen screen = new SudokuScreen();
    screen.initGame(240, 320, 0);
    screen.handleKey(0);
    assertEquals(5, screen.getState());
  }

  @Test
  public void a_easyStartsWithThePuzzleOfEasyBin() throws Exception {
    m.open(1);
    Menu.await(() -> null != m.screen() && 4 == m.screen().getState());
    int[] givens = Menu.puzzle("easy.bin", 1);
    for (int i = 0; i < 81; i++) {
      assertEquals(0 != givens[i], 0 != (SudokuScreen.cells[i] & 1024));
    }
    solution = givens.clone();
    assertTrue(Menu.solve(solution));
  }

  @Test
  public void b_penPencilClearAndUndo() throws Exception {
    int col = toFreeCell();
    // Key 48 + d enters digit d; in pen mode the cell holds just that digit's bit with 2048.
    m.keys(48 + solution[col]);
    assertEquals(mask(solution[col]) | 2048, SudokuScreen.cells[col]);
    int taken = 0;
    while (0 == (SudokuScreen.cells[taken] & 1024)) {
      taken++;
    }
    m.keys(48 + solution[taken]);
    assertEquals("a digit already in the row is refused", mask(solution[col]) | 2048, SudokuScreen.cells[col]);
    m.keys(Menu.SOFT_LEFT);
    assertFalse(SudokuScreen.penMode);
    // The next digit round the cycle, so 9 gives 1 and 4 gives 5; it never equals the pen digit.
    int other = solution[col] % 9 + 1;
    m.keys(48 + other);
    // In pencil mode the pen digit's bit is kept and 2048 gives way to 4096; for example 4 then 5
    // gives 16 | 32 | 4096 = 4144.
    int pencilled = mask(solution[col]) | mask(other) | 4096;
    assertEquals(pencilled, SudokuScreen.cells[col]);
    // Key 48 clears the digit bits but leaves the pencil flag; key 42 then undoes the clear.
    m.keys(48);
    assertEquals(4096, SudokuScreen.cells[col]);
    m.keys(42);
    assertEquals(pencilled, SudokuScreen.cells[col]);
    m.keys(Menu.SOFT_LEFT);
    assertTrue(SudokuScreen.penMode);
  }

  @Test
  public void c_theTimeCheatReachesTheTenMinuteMessage() throws Exception {
    // The time cheat key sequence pushes the clock to the ten-minute message, and 600000 ms below
    // is those ten minutes.
    m.keys(42, 54, 53, 42, 35);
    Menu.await(() -> (Boolean) screenField("timedOut"));
    assertEquals(GMIDlet.texts[26][0], Menu.page());
    Thread.sleep(1000);
    m.keys(Menu.FIRE);
    Menu.await(() -> !(Boolean) screenField("timedOut"));
    assertTrue(SudokuScreen.elapsedMillis >= 600000L);
  }

  @Test
  public void d_pauseSavesAndContinueRestoresTheGame() throws Exception {
    int[] cells = SudokuScreen.cells.clone();
    m.keys(Menu.BACK);
    assertTrue(GMIDlet.canvas.gamePaused);
    m.keys(Menu.FIRE);
    assertFalse(GMIDlet.canvas.gamePaused);
    m.keys(Menu.BACK, Menu.RIGHT, Menu.FIRE);
    Menu.await(() -> null == m.screen());
    assertTrue(m.menu().itemUnlocked);
    // Nulling cells means only a restore from the saved game can make the arrays equal again.
    SudokuScreen.cells = null;
    m.keys(Menu.FIRE);
    Menu.await(() -> null != m.screen() && 4 == m.screen().getState());
    assertArrayEquals(cells, SudokuScreen.cells);
  }

  @Test
  public void e_solvingThePuzzleCountsAWin() throws Exception {
    // Pen mode is needed so that the last digit goes in as a pen entry, like the cells filled in
    // below.
    if (!SudokuScreen.penMode) {
      m.keys(Menu.SOFT_LEFT);
    }
    int col = toFreeCell();
    for (int i = 0; i < 81; i++) {
      if (0 == (SudokuScreen.cells[i] & 1024)) {
        // Fills every free cell with its solution as a pen entry, except the cursor's cell, which
        // stays empty so that the key press completes the grid.
        SudokuScreen.cells[i] = i == col ? 0 : mask(solution[i]) | 2048;
      }
    }
    m.keys(48 + solution[col]);
    Menu.await(() -> (Boolean) screenField("solved"));
    assertEquals(GMIDlet.texts[23][0], Menu.page());
    m.keys(Menu.FIRE);
    Menu.await(() -> null == m.screen());
    assertEquals(100, GMIDlet.rankingPercent[1]);
    assertEquals(0, GMIDlet.savedGames[1]);
  }

  @Test
  public void f_statisticsAreResetAfterConfirming() throws Exception {
    m.open(4);
    assertTrue(m.menu().showingAbout);
    m.keys(Menu.SOFT_LEFT);
    assertTrue(m.menu().showingDialog);
    m.keys(Menu.FIRE);
    assertEquals(0, GMIDlet.rankingPercent[1]);
    m.keys(Menu.BACK);
    assertFalse(m.menu().showingAbout);
  }

  @Test
  public void g_helpPagesTurn() throws Exception {
    m.open(6);
    assertTrue(m.menu().showingHelp);
    assertTrue(GMIDlet.texts[15][0].startsWith(Menu.page()));
    m.keys(Menu.RIGHT);
    // pageIndex is static on MainMenu, so the class itself is passed rather than an instance.
    assertEquals(1, Menu.field(MainMenu.class, "pageIndex"));
    m.keys(Menu.BACK);
    assertFalse(m.menu().showingHelp);
  }

  @Test
  public void h_tutorialPlaysItsStepsAndBackLeaves() throws Exception {
    m.open(5);
    Menu.await(() -> null != m.screen() && 1 == (Integer) screenField("tutorialStep"));
    m.keys(Menu.FIRE);
    assertEquals(2, screenField("tutorialStep"));
    m.keys(Menu.FIRE);
    // The step after the second FIRE is awaited rather than asserted at once, since it is not
    // reached during the key press.
    Menu.await(() -> 3 == (Integer) screenField("tutorialStep"));
    m.keys(Menu.BACK);
    Menu.await(() -> null == m.screen());
    assertNull(m.screen());
  }
}
