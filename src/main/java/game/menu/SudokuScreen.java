/*
 * Runs an interactive 9x9 Sudoku board on a small screen: it loads a puzzle, takes digit and
 * cursor keys, checks placements against rows, columns and boxes, times the game against stepped
 * limits and draws the board with bitmap fonts and sprites. initGame moves state from 0 through 1
 * and 3 to 4 (playing), and handleKey and paint branch on that state and on the paused, solved,
 * timedOut and tutorialMode flags. Edits go through enterDigit or clearCell, each of which saves a
 * one-step undo snapshot first. The static cells array and elapsedMillis are the data shared with
 * the record store calls in GMIDlet. Redraws are requested through the dirty rectangle fields that
 * the hosting canvas reads.
 */
package game.menu;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SudokuScreen
        implements GameScreen {
  // Each cell holds digit bits from digitMasks plus 1024 (given), 2048 (pen entry) or 4096 (pencil marks).
  public static int[] cells = null;
  /**
   * Play time in milliseconds; while playing it is recomputed from startTime, and syncStartTime
   * moves startTime back so the count resumes from this value.
   */
  public static long elapsedMillis = 0L;

  public final int getState() {
    return state;
  }

  public final void refreshDisplay() {
    MainMenu.updateMenu(MainMenu.modeTwo);
  }

  public final void clearDisplay() {
    MainMenu.pauseMenu();
  }

  /**
   * Mode 0 continues a saved game, modes 1 to 3 start a new puzzle at difficulty 0 to 2 after
   * reporting any pending result, and mode 5 starts the scripted tutorial. Other values set no
   * difficulty but still load a level.
   */
  public final void initGame(int screenWidth, int screenHeight, int mode) {
    state = 0;
    MainMenu.setSoftkeys(-1, -1);
    state = 1;
    MainMenu.repaint();
    width = screenWidth;
    height = screenHeight;
    switch (mode) {
      case 0:
        tutorialMode = false;
        break;
      case 1:
        tutorialMode = false;
        if (showResult()) {
          GMIDlet.saveRecord(1);
        }
        difficulty = 0;
        break;
      case 2:
        tutorialMode = false;
        if (showResult()) {
          GMIDlet.saveRecord(1);
        }
        difficulty = 1;
        break;
      case 3:
        tutorialMode = false;
        if (showResult()) {
          GMIDlet.saveRecord(1);
        }
        difficulty = 2;
        break;
      case 5:
        difficulty = 0;
        tutorialMode = true;
        tutorialStep = 0;
        break;
      default:
    }
    command = mode;
    MainMenu.repaint();
    paused = false;
    timedOut = false;
    wrongCount = 0;
    if (0 == command) {
      state = 1;
      GMIDlet.saveRecord(1);
      if (!GMIDlet.loadRecord(3)) {
        state = 5;
        return;
      }
      loadAssets();
      refreshDisplay();
      state = 3;
      syncStartTime();
      // Each limit already passed raises timeLevel, so a resumed game at, say, 25 minutes starts
      // at level 2 and only the 30 minute limit can still fire.
      if (600000L < elapsedMillis) {
        ++timeLevel;
      }
      if (1200000L < elapsedMillis) {
        ++timeLevel;
      }
      if (1800000L < elapsedMillis) {
        ++timeLevel;
      }
      state = 4;
      markFullDirty();
    } else {
      state = 1;
      if (tutorialMode) {
        loadDemoBoard();
      } else {
        loadLevel();
      }
      loadAssets();
      refreshDisplay();
      state = 3;
      startTime = System.currentTimeMillis();
      state = 4;
      markFullDirty();
    }
    // The snapshot array can only be sized once cells exists, and saveState needs it before the
    // first edit so that undo has a valid board.
    snapshot = new int[cells.length];
    saveState();
    if (false == tutorialMode) {
      if (!penMode) {
        MainMenu.setSoftkeys(6, 4);
        return;
      }
      MainMenu.setSoftkeys(5, 4);
    }
  }

  /**
   * Input is refused while the clock limit has fired, after solving, and in states 0 and 3.
   */
  public final boolean isInputEnabled() {
    if (!timedOut && !solved && state != 3 && state != 0) {
      return true;
    }
    return false;
  }

  /**
   * Key handling while playing runs in a fixed order: timer update, cursor move, digit entry, pen
   * toggle, time limit check, then the secret sequence. State 5 frees the images and sprites.
   */
  public final void handleKey(int key) {
    if (paused) {
      markFullDirty();
      return;
    }
    switch (state) {
      case 0:
        markFullDirty();
        return;
      case 1:
        markFullDirty();
        return;
      case 2:
        return;
      case 3:
        markFullDirty();
        return;
      case 4:
        if (this.tutorialMode) {
          updateTutorial(key);
          markFullDirty();
          return;
        }
        if (timedOut) {
          updateLocked(key);
          markFullDirty();
          return;
        }
        if (solved) {
          notifyKey(key);
          // On the solved screen the left softkey, key 8 or key 53 ends the game, records the
          // result and clears the saved game slot.
          if (GameCanvas.softKeyLeft == key || 8 == key || 53 == key) {
            state = 5;
            showResult();
            GMIDlet.savedGames[1] = 0;
            GMIDlet.saveRecord(1);
          }
          markFullDirty();
          return;
        }
        updateTimer();
        moveCursor(key);
        handleInput(key);
        if (GameCanvas.softKeyLeft == key) {
          idleTicks = 0;
          if (penMode) {
            penMode = false;
            MainMenu.setSoftkeys(6, 4);
          } else {
            penMode = true;
            MainMenu.setSoftkeys(5, 4);
          }
        }
        updateCheat(key);
        // blinkCount counts down one per handled key, or per call while the selector animation
        // runs, which is what drives the red flash in drawCell; it may go below zero, and readers
        // only test it with 0 < blinkCount.
        if (0 != key || 0 < blinkCount || !selectorSprite.finished) {
          --blinkCount;
          markFullDirty();
        }
        // Entering the secret key sequence marks the puzzle as solved.
        if (lastKey != key && 0 != key) {
          lastKey = key;
          secretInput[secretIndex] = key;
          if (secretInput[secretIndex] == secretCode[secretIndex]) {
            if (++secretIndex >= secretCode.length) {
              secretIndex = 0;
              solved = true;
              onSolved();
              MainMenu.setSoftkeys(0, -1);
              return;
            }
            break;
          }
          secretIndex = 0;
          return;
        }
      default:
        break;
      case 5:
        releaseAssets();
        markFullDirty();
    }
  }

  /**
   * In state 4, a dirty rectangle equal to the whole screen repaints the background and board; a
   * smaller one, as set by updateTimer, repaints only the timer box. Solved and timed out screens
   * always draw the board.
   */
  public final void paint(Graphics graphics) {
    if (paused) {
      MainMenu.drawBackground(graphics);
      return;
    }
    if (state != 4) {
      MainMenu.drawBackground(graphics);
    }
    if (paused) {
      return;
    }
    switch (state) {
      case 0:
        return;
      case 1:
        return;
      case 2:
        return;
      case 3:
        return;
      case 4:
        if (dirtyWidth == width && dirtyHeight == height) {
          MainMenu.drawBackground(graphics);
        }
        if (solved) {
          drawTimer(graphics);
          drawBoard(graphics);
          drawSolvedBanner(graphics);
          return;
        }
        if (timedOut) {
          drawTimer(graphics);
          drawBoard(graphics);
          drawLocked(graphics);
          return;
        }
        drawTimer(graphics);
        if (dirtyWidth == width && dirtyHeight == height) {
          drawBoard(graphics);
        }
        if (tutorialMode) {
          drawTutorial(graphics);
          return;
        }
      default:
    }
  }

  public final void onHide() {
    clearDisplay();
    if (false == tutorialMode) {
      GMIDlet.saveRecord(1);
      GMIDlet.saveRecord(3);
    }
    releaseAssets();
  }

  public final void pause() {
    clearDisplay();
    paused = true;
  }

  /**
   * Calling syncStartTime before clearing paused keeps the time spent paused out of elapsedMillis.
   */
  public final void resume() {
    markFullDirty();
    refreshDisplay();
    syncStartTime();
    paused = false;
    if (!solved && !timedOut) {
      if (tutorialMode) {
        MainMenu.setSoftkeys(0, 1);
        return;
      }
      if (!penMode) {
        MainMenu.setSoftkeys(6, 4);
        return;
      }
      MainMenu.setSoftkeys(5, 4);
      return;
    }
    MainMenu.setSoftkeys(0, -1);
  }

  /**
   * loadCounts holds the next level index per difficulty, and easy skips index 0 on its first
   * load. If the index runs past the file, readLevel returns null and the counter wraps to 0; for
   * example, with 5 levels and a counter of 5, level 0 is read and the counter becomes 1. An
   * unreadable file yields an empty board.
   */
  private void loadLevel() {
    if (0 == difficulty && 0 == loadCounts[difficulty]) {
      ++loadCounts[difficulty];
    }
    byte[] data = readLevel(levelFiles[difficulty],
                            loadCounts[difficulty]);
    if (null == data) {
      loadCounts[difficulty] = 0;
      data = readLevel(levelFiles[difficulty],
                       loadCounts[difficulty]);
      if (null == data) {
        data = new byte[81];
      }
    }
    ++loadCounts[difficulty];
    cells = new int[data.length];
    for (int index = 0; index < 81; ++index) {
      setCellValue(index, data[index]);
    }
  }

  /**
   * Images and sprites load in sequence with repaints in between; any exception ends loading, so
   * the fields not yet reached stay null.
   */
  private void loadAssets() {
    try {
      System.gc();
      Thread.yield();
      MainMenu.repaint();
      penFont = new BitmapFont(new byte[][] {
        {-1, -1, -1, 0, 0, 0, 85, -62, -45, 126}, {-1, -1, -1, 0, -103, 0, -11, 65, -30, 45},
        {-1, -1, -1, 0, 0, -1, 120, -64, 60, -13}, {-1, -1, -1, -1, 0, 0, -21, 90, -25, -109}
      });
      penFont.load("/pen-font.png", "/pen-font.txt");
      pencilFont = new BitmapFont();
      pencilFont.load("/pencil-font.png",
                      "/pencil-font.txt");
      MainMenu.repaint();
      whiteField = Sprite.loadImage("/field_white_8bit.png");
      blueField = Sprite.loadImage("/field_blue_8bit.png");
      MainMenu.repaint();
      selectorSprite = new Sprite("/selector-idle.spr");
      selectorSprite.reset();
      reactionSprites = new Sprite[3];
      MainMenu.repaint();
      reactionSprites[0] = new Sprite("/sudoku_mickey_win.spr");
      reactionSprites[0].setAnimation(0, true);
      MainMenu.repaint();
      reactionSprites[1] = new Sprite("/sudoku_mickey_lost.spr");
      reactionSprites[1].setAnimation(0, true);
      MainMenu.repaint();
      reactionSprites[2] = new Sprite("/sudoku_mickey_tut.spr");
      reactionSprites[2].setAnimation(0, true);
      MainMenu.repaint();
      System.gc();
      Thread.yield();
    } catch (Exception exception) {
      return;
    }
  }

  private void releaseAssets() {
    penFont = null;
    pencilFont = null;
    if (null != whiteField) {
      whiteField = null;
    }
    whiteField = null;
    if (null != blueField) {
      blueField = null;
    }
    blueField = null;
    if (null != selectorSprite) {
      selectorSprite.release();
    }
    selectorSprite = null;
    if (null != reactionSprites[0]) {
      reactionSprites[0].release();
    }
    reactionSprites[0] = null;
    if (null != reactionSprites[1]) {
      reactionSprites[1].release();
    }
    reactionSprites[1] = null;
    if (null != reactionSprites[2]) {
      reactionSprites[2].release();
    }
    reactionSprites[2] = null;
  }

  /**
   * A zero digit leaves the cell untouched, which is 0 in a freshly allocated array; nonzero
   * digits become given cells that editing never changes.
   */
  private void setCellValue(int index, int digit) {
    if (0 != digit) {
      cells[index] = digitMasks[digit] | 1024;
    }
  }

  /**
   * Sets the cell to the pencil flag with no digit bits, which draws as empty and counts as
   * unfilled in isFullyFilled.
   */
  private boolean clearCell(int index) {
    if ((cells[index] & 1024) != 0) {
      return false;
    }
    saveState();
    cells[index] = 4096;
    return true;
  }

  /**
   * In pen mode, a digit that clashes with a given or pen digit in the same row, column or box is
   * refused with a flash and vibration; entering the same pen digit again clears the cell. In
   * pencil mode the digit bit is toggled and the cell becomes a pencil cell, dropping any pen
   * flag. Every accepted edit checks whether the board is complete and correct.
   */
  private boolean enterDigit(int index, int digit) {
    if (penMode) {
      if ((cells[index] & 1024) != 0) {
        return false;
      }
      if (!isValidPlacement(index % 9,
                            index / 9, digit)) {
        blinkCount = 4;
        GMIDlet.vibrate(true);
        return false;
      }
      saveState();
      if (0 != (cells[index] & digitMasks[digit]) && 0 !=
          (cells[index] & 2048)) {
        cells[index] = 4096;
      } else {
        cells[index] = digitMasks[digit] | 2048;
      }
    } else {
      if ((cells[index] & 1024) != 0) {
        blinkCount = 4;
        GMIDlet.vibrate(true);
        return false;
      }
      saveState();
      if (0 != (cells[index] & digitMasks[digit])) {
        cells[index] &= ~digitMasks[digit];
        cells[index] &= ~2048;
        cells[index] |= 4096;
      } else {
        cells[index] |= digitMasks[digit];
        cells[index] &= ~2048;
        cells[index] |= 4096;
      }
    }
    if (isFullyFilled()) {
      solved = true;
      onSolved();
      MainMenu.setSoftkeys(0, -1);
    }
    return true;
  }

  /**
   * Cells are 24 pixels square. During a flash the cursor cell alternates a red rounded box on odd
   * counts and blue on even ones; otherwise cells in the cursor's row, column or box are blue and
   * all others white.
   */
  private void drawCell(Graphics graphics, int x, int y, int col, int row) {
    graphics.setClip(x, y, 24, 24);
    if (0 < blinkCount && sheetOffsetX == col && sheetOffsetY == row) {
      if (blinkCount % 2 == 1) {
        graphics.setColor(16711680);
        graphics.fillRoundRect(x, y, 24, 24, 3, 3);
        return;
      }
      graphics.drawImage(blueField, x, y, 20);
      return;
    }
    if (sheetOffsetX != col && sheetOffsetY != row) {
      if (sheetOffsetX / 3 == col / 3 && sheetOffsetY /
          3 == row / 3) {
        graphics.drawImage(blueField, x, y, 20);
        return;
      }
      graphics.drawImage(whiteField, x, y, 20);
      return;
    }
    graphics.drawImage(blueField, x, y, 20);
  }

  /**
   * Given digits use palette 2 and pen digits palette 0, or palette 1 under the cursor; a cell
   * recorded in conflictCells uses palette 3 on odd flash counts. Pencil digits sit in a 3x3 grid
   * inside the cell: digit 5 lands at x + 12, y + 12 and digit 9 at x + 20, y + 19.
   */
  private void drawCandidates(Graphics graphics, int index, int x, int y, int col, int row) {
    if (cells[index] != 0) {
      for (int digit = 1; digit <= 9; ++digit) {
        if ((cells[index] & ~(1024 | 2048 | 4096) & digitMasks[digit]) != 0) {
          if ((cells[index] & 1024) != 0) {
            if (0 < blinkCount && blinkCount % 2 == 1) {
              if (conflictCells[0] != index && conflictCells[1] != index && conflictCells[2] != index) {
                penFont.setPalette(2);
              } else {
                penFont.setPalette(3);
              }
            } else {
              penFont.setPalette(2);
            }
            penFont.drawString(graphics, String.valueOf(digit), x + 12 + 0, y + 12 + 0, 3);
          } else if ((cells[index] & 2048) != 0) {
            if (0 < blinkCount && blinkCount % 2 == 1) {
              if (conflictCells[0] != index && conflictCells[1] != index && conflictCells[2] != index) {
                penFont.setPalette(0);
              } else {
                penFont.setPalette(3);
              }
            } else if (sheetOffsetX == col && sheetOffsetY == row) {
              penFont.setPalette(1);
            } else {
              penFont.setPalette(0);
            }
            penFont.drawString(graphics, String.valueOf(digit), x + 12 + 0, y + 12 + 0, 3);
          } else if ((cells[index] & 4096) != 0) {
            pencilFont.drawString(graphics, String.valueOf(digit), x + 4 + (digit - 1) % 3 * 24 / 3 + 0, y + 4 +
                                  (digit - 1) / 3 * 7 + 1, 3);
          }
        }
      }
    }
  }

  /**
   * Each cell advances 25 pixels, 24 plus a one pixel gap, with one extra pixel after every third
   * row or column. The selector position repeats that arithmetic: column 4 gives 4 * 24 + 1 + 4 +
   * 6 = 107, matching the loop's x of 6, 31, 56, 82, 107.
   */
  private void drawBoard(Graphics graphics) {
    int x = 6;
    int y = 8;
    for (int row = 0; row < 9; ++row) {
      for (int col = 0; col < 9; ++col) {
        drawCell(graphics, x, y, col, row);
        drawCandidates(graphics, row * 9 + col, x, y, col, row);
        x += 25;
        if ((col + 1) % 3 == 0) {
          ++x;
        }
      }
      x = 6;
      y += 25;
      if ((row + 1) % 3 == 0) {
        ++y;
      }
    }
    GMIDlet.vibrate(false);
    int cx = (sheetOffsetX * 24 + (sheetOffsetX / 3 * 1 + sheetOffsetX * 1)) + 6;
    int cy = (sheetOffsetY * 24 + (sheetOffsetY / 3 * 1 + sheetOffsetY * 1)) + 8;
    selectorSprite.paint(graphics, cx - 1, cy - 1);
    selectorSprite.update();
  }

  private void drawTimer(Graphics graphics) {
    if (!tutorialMode) {
      MainMenu.drawTextBox(graphics,
                           formatTime(),
                           width / 2,
                           height - 28,
                           " 0:00:00",
                           true);
    }
  }

  /**
   * Level files start with a count byte and then 41 bytes per level; a level index not below that
   * count is rejected by throwing, so the caller receives null.
   */
  private byte[] readLevel(String fileName, int level) {
    InputStream stream = null;
    DataInputStream stream1 = null;
    byte[] bytes = null;
    try {
      bytes = new byte[81];
      Class cls = getClass();
      String path = new StringBuffer(fileName.startsWith("/") ? "/j" : "/j/").append(fileName).toString();
      System.out.println(path);
      byte readByte;
      // The first byte holds the number of levels in the file.
      if ((readByte = (stream1 = new DataInputStream(stream = cls.getResourceAsStream(
          path))).readByte()) <= level) {
        throw new Exception("too much index");
      }
      // Skipping level * 41 bytes after the count byte reaches the level start; level 2 starts 82
      // bytes in.
      stream1.skip(level * 41);
      // Each level stores 81 digits packed two per byte.
      for (int i = 0; i < 41; ++i) {
        byte packed = stream1.readByte();
        bytes[i * 2] = (byte) (packed >> 4 & 15);
        // 41 bytes give 82 nibbles, so the low nibble of the last byte is dropped to keep 81
        // cells.
        if (i * 2 + 1 < 81) {
          bytes[i * 2 + 1] = (byte) (packed & 15);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      bytes = null;
    } finally {
      try {
        if (stream != null) {
          stream.close();
        }
        if (stream1 != null) {
          stream1.close();
        }
      } catch (Exception exception) {
        ;
      }
    }
    return bytes;
  }

  /**
   * Requires every cell to hold a given or pen digit (1024 | 2048 = 3072) before running the full
   * rule check; pencil marks never count as filled.
   */
  private boolean isFullyFilled() {
    for (int i = 0; i < cells.length; ++i) {
      if (0 == (3072 & cells[i])) {
        return false;
      }
    }
    return isSolved();
  }

  /**
   * With skipIndex -1 it counts digits in digitCounts and fails on any duplicate. Otherwise it
   * looks for a different cell holding digit and stores that cell in conflictCells[0] for the
   * flash. checkColumn and checkBox use slots 1 and 2 the same way.
   */
  private boolean checkRow(int[] grid, int row, int skipIndex, int digit) {
    conflictCells[0] = -1;
    if (skipIndex == -1) {
      for (int i = 0; i < 9; ++i) {
        digitCounts[i] = 0;
      }
    }
    for (int i = 0; i < 9; ++i) {
      int index = row * 9 + i;
      if (grid[index] > 0 && 10 > grid[index]) {
        if (skipIndex == -1) {
          ++digitCounts[grid[index] - 1];
          if (2 <= digitCounts[grid[index] - 1]) {
            return false;
          }
        } else if (skipIndex != index && digit == grid[index]) {
          conflictCells[0] = index;
          return false;
        }
      }
    }
    return true;
  }

  private boolean checkColumn(int[] grid, int col, int skipIndex, int digit) {
    conflictCells[1] = -1;
    if (skipIndex == -1) {
      for (int i = 0; i < 9; ++i) {
        digitCounts[i] = 0;
      }
    }
    for (int i = 0; i < 9; ++i) {
      int index = i * 9 + col;
      if (grid[index] > 0 && 10 > grid[index]) {
        if (skipIndex == -1) {
          ++digitCounts[grid[index] - 1];
          if (2 <= digitCounts[grid[index] - 1]) {
            return false;
          }
        } else if (skipIndex != index && digit == grid[index]) {
          conflictCells[1] = index;
          return false;
        }
      }
    }
    return true;
  }

  private boolean checkBox(int[] grid, int boxCol, int boxRow, int skipIndex, int digit) {
    int count = 0;
    conflictCells[2] = -1;
    if (skipIndex == -1) {
      for (int i = 0; i < 9; ++i) {
        digitCounts[i] = 0;
      }
    }
    for (int r = 0; r < 3; ++r) {
      for (int c = 0; c < 3; ++c) {
        // Box cells start at boxRow * 27 + boxCol * 3; box (1, 2), for example, covers indices 57
        // to 59, 66 to 68 and 75 to 77.
        int index = boxRow * 3 * 9 + r * 9 + (boxCol * 3 + c);
        if (grid[index] > 0 && 10 > grid[index]) {
          if (skipIndex == -1) {
            ++digitCounts[grid[index] - 1];
            if (2 <= digitCounts[grid[index] - 1]) {
              return false;
            }
          } else if (skipIndex != index && digit == grid[index]) {
            conflictCells[2] = index;
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Writes into the shared solvedGrid array, so each call overwrites the previous result. A given
   * or pen cell maps to its lowest set digit, and every other cell maps to 0.
   */
  private int[] buildGrid() {
    for (int i = 0; i < 81; ++i) {
      if ((cells[i] & 3072) != 0) {
        for (int digit = 1; digit <= 9; ++digit) {
          if ((cells[i] & ~(1024 | 2048 | 4096) & digitMasks[digit]) != 0) {
            solvedGrid[i] = digit;
            break;
          }
        }
      } else {
        solvedGrid[i] = 0;
      }
    }
    return solvedGrid;
  }

  /**
   * The candidate digit is written at index and index is then skipped, so the cell's current
   * contents never count as a clash; all three checks run so that every conflict slot is
   * refreshed.
   */
  private boolean isValidPlacement(int col, int row, int digit) {
    int[] grid = buildGrid();
    int index = row * 9 + col;
    grid[index] = digit;
    boolean valid = true;
    if (!checkBox(grid, col / 3, row / 3, index,
                  digit)) {
      valid = false;
    }
    if (!checkColumn(grid, col, index, digit)) {
      valid = false;
    }
    if (!checkRow(grid, row, index, digit)) {
      valid = false;
    }
    return valid;
  }

  /**
   * Every box, column and row is checked once per cell, which repeats work but returns false on
   * the first duplicate found.
   */
  private boolean isSolved() {
    int[] grid = buildGrid();
    for (int row = 0; row < 9; ++row) {
      for (int col = 0; col < 9; ++col) {
        if (!checkBox(grid, col / 3, row / 3, -1, -1)) {
          return false;
        }
        if (!checkColumn(grid, col, -1, -1)) {
          return false;
        }
        if (!checkRow(grid, row, -1, -1)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Keys 1, 2, 5 and 6 move the cursor up, left, right and down, wrapping across the nine
   * positions. Any movement or key 8 resets idleTicks; after 40 calls without such keys the
   * selector switches to its looping idle animation.
   */
  private void moveCursor(int key) {
    ++idleTicks;
    switch (key) {
      case 1:
        idleTicks = 0;
        --sheetOffsetY;
        if (sheetOffsetY < 0) {
          sheetOffsetY = 8;
        }
        break;
      case 2:
        idleTicks = 0;
        --sheetOffsetX;
        if (sheetOffsetX < 0) {
          sheetOffsetX = 8;
        }
        break;
      case 5:
        idleTicks = 0;
        ++sheetOffsetX;
        if (9 <= sheetOffsetX) {
          sheetOffsetX = 0;
        }
        break;
      case 6:
        idleTicks = 0;
        ++sheetOffsetY;
        if (9 <= sheetOffsetY) {
          sheetOffsetY = 0;
        }
        break;
      case 8:
        idleTicks = 0;
        break;
    }
    if (idleTicks == 0) {
      selectorSprite.setAnimation(0, false);
    }
    if (idleTicks == 40) {
      selectorSprite.setAnimation(1, true);
    }
  }

  /**
   * Key 42 restores the last snapshot, key 48 clears the cursor cell and keys 49 to 57 enter
   * digits 1 to 9.
   */
  private void handleInput(int key) {
    int cell = sheetOffsetY * 9 + sheetOffsetX;
    switch (key) {
      case 42:
        idleTicks = 0;
        restoreState();
        break;
      case 48:
        idleTicks = 0;
        clearCell(cell);
        return;
      case 49:
        idleTicks = 0;
        enterDigit(cell, 1);
        return;
      case 50:
        idleTicks = 0;
        enterDigit(cell, 2);
        return;
      case 51:
        idleTicks = 0;
        enterDigit(cell, 3);
        return;
      case 52:
        idleTicks = 0;
        enterDigit(cell, 4);
        return;
      case 53:
        idleTicks = 0;
        enterDigit(cell, 5);
        return;
      case 54:
        idleTicks = 0;
        enterDigit(cell, 6);
        return;
      case 55:
        idleTicks = 0;
        enterDigit(cell, 7);
        return;
      case 56:
        idleTicks = 0;
        enterDigit(cell, 8);
        return;
      case 57:
        idleTicks = 0;
        enterDigit(cell, 9);
        return;
      default:
    }
  }

  /**
   * Hours are not padded but minutes and seconds are: 3723500 ms gives 1 hour, 2 minutes and 3
   * seconds, shown as "1:02:03".
   */
  private String formatTime() {
    long hours = elapsedMillis / 3600000L;
    long minutes = (elapsedMillis - hours * 3600000L) / 60000L;
    long seconds = (elapsedMillis - (hours * 3600000L + minutes * 60000L)) / 1000L;
    return new StringBuffer().append(hours).append(":").append(10L <= minutes ? String.valueOf(minutes) :
        new StringBuffer().append("0").append(minutes).toString()).append(":").append(10L <= seconds ?
        String.valueOf(seconds) : new StringBuffer().append("0").append(seconds).toString()).toString();
  }

  /**
   * Only the timer box is marked dirty, so paint redraws just the clock unless a full repaint was
   * requested.
   */
  private void updateTimer() {
    elapsedMillis = System.currentTimeMillis() - startTime;
    markDirty(width / 2 - MainMenu.smallFont.stringWidth(
        "X 0:00:00 X") / 2, height - 28 + MainMenu.smallFont.height / 2, MainMenu.smallFont.stringWidth(
        "X 0:00:00 X"), MainMenu.smallFont.height);
  }

  private void syncStartTime() {
    startTime = System.currentTimeMillis() - elapsedMillis;
  }

  /**
   * Pen mode is forced on here, and updateTutorial switches it off again at step 6.
   */
  private void loadDemoBoard() {
    tutorialStep = 0;
    MainMenu.setTextPages(GMIDlet.texts[28][tutorialStep], true);
    byte[] data = new byte[] {
        0, 0, 1, 0, 0, 0, 2, 3, 0, 0, 2, 0, 4, 0, 0, 5, 0, 6, 0, 3,
        7, 0, 2, 8, 0, 4, 0, 0, 8, 4, 9, 0, 7, 3, 0, 2, 6, 0, 2, 0,
        0, 0, 1, 0, 4, 3, 0, 9, 2, 0, 4, 8, 6, 0, 0, 9, 0, 1, 5, 0,
        4, 8, 0, 8, 0, 5, 0, 0, 3, 0, 2, 0, 0, 4, 3, 0, 0, 0, 7, 0, 0
    };
    cells = new int[data.length];
    for (int index = 0; index < 81; ++index) {
      setCellValue(index, data[index]);
    }
    tutorialStep = 0;
    penMode = true;
  }

  /**
   * After the increment the text shown is at index tutorialStep - 1, so moving to step 1 shows
   * page 0 again.
   */
  private void advanceTutorial() {
    ++tutorialStep;
    int index;
    if ((index = tutorialStep - 1) < GMIDlet.texts[28].length) {
      MainMenu.setTextPages(GMIDlet.texts[28][index], true);
    }
    MainMenu.setSoftkeys(0, 1);
    tutorialWaiting = false;
    tutorialTimer = 0;
  }

  /**
   * Step 0 advances by itself after 7 calls. Step 1 waits for confirmation, steps 2 to 7 replay a
   * key sequence, and step 8 ends the tutorial on confirmation.
   */
  private void updateTutorial(int key) {
    MainMenu.moveTextPage(key);
    // Scripted key sequences per tutorial step, as indices into the key code table.
    byte[][] steps = new byte[][] {
        new byte[0], new byte[0], {13, 13, 13, 13}, {15, 15, 15, 15}, {13, 13, 12, 12},
        {14, 14, 14, 14, 7, 15, 3, 15, 15, 6, 15, 8, 15, 1, 15, 15, 4, 15, 9}, {14, 14, 14, 14, 13, 0,
        1, 2, 3, 4, 5, 6, 7, 8, 9}, {
        0}, new byte[0]
    };
    int first = 0;
    int second = 0;
    switch (tutorialStep) {
      case 0:
        ++tutorialTimer;
        if (6 < tutorialTimer) {
          advanceTutorial();
          return;
        }
        break;
      case 1:
        playTutorialStep(key, 4, 16, steps[tutorialStep], 0);
        return;
      case 2:
        playTutorialStep(key, 4, 16, steps[tutorialStep], 1);
        return;
      case 3:
        playTutorialStep(key, 4, 16, steps[tutorialStep], 1);
        return;
      case 4:
        playTutorialStep(key, 4, 16, steps[tutorialStep], 1);
        return;
      case 5:
        playTutorialStep(key, 4, 16, steps[tutorialStep], 1);
        return;
      case 6:
        penMode = false;
        playTutorialStep(key, 4, 16, steps[tutorialStep], 1);
        return;
      case 7:
        playTutorialStep(key, 4, 16, steps[tutorialStep], 1);
        return;
      case 8:
        playTutorialStep(key, 4, 16, steps[tutorialStep], 2);
        break;
    }
  }

  private void notifyKey(int key) {
    MainMenu.moveTextPage(key);
  }

  private void onSolved() {
    MainMenu.setSoftkeys(0, -1);
    MainMenu.setTextPages(GMIDlet.texts[23][0], true);
  }

  private void exitToMenu() {
    state = 5;
  }

  /**
   * In mode 1, confirming starts playback: every interval calls the next sequence entry is passed
   * through keyCodes to the normal cursor and input handlers. A 4 entry sequence with interval 4
   * sends keys at timer 4, 8, 12 and 16, then advances once the timer passes 16 + 16, at 33.
   */
  private void playTutorialStep(int key, int interval, int startDelay, byte[] sequence, int mode) {
    int[] keyCodes = new int[] {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42,
        35, 2, 5, 1, 6
    };
    switch (mode) {
      case 0:
      case 2:
        if (key == GameCanvas.softKeyLeft || 8 == key || 53 == key) {
          if (2 == mode) {
            state = 5;
          } else {
            advanceTutorial();
          }
        }
        if (key == GameCanvas.softKeyRight) {
          exitToMenu();
          return;
        }
        break;
      case 1:
        if ((key == GameCanvas.softKeyLeft || 8 == key || 53 == key) && !tutorialWaiting) {
          tutorialWaiting = true;
          MainMenu.setSoftkeys(-1, -1);
        }
        if (key == GameCanvas.softKeyRight && false == tutorialWaiting) {
          exitToMenu();
        }
        if (tutorialWaiting) {
          ++tutorialTimer;
          int code = 0;
          int idx;
          if ((idx = tutorialTimer / interval) <= sequence.length) {
            // Between scheduled keys code stays 0, which still ticks the idle counter in
            // moveCursor.
            if (0 == tutorialTimer % interval) {
              code = keyCodes[sequence[idx - 1]];
            }
          } else if (startDelay + sequence.length *
                     interval < tutorialTimer) {
            advanceTutorial();
          }
          moveCursor(code);
          handleInput(code);
        }
        break;
      default:
    }
  }

  private void drawTutorial(Graphics graphics) {
    if (false == tutorialWaiting && 0 < tutorialStep) {
      MainMenu.drawPageFrame(graphics,
                             99,
                             height - 91);
    }
    reactionSprites[2].paint(graphics,
                            22,
                            height - 20);
    reactionSprites[2].update();
  }

  private void drawSolvedBanner(Graphics graphics) {
    MainMenu.drawPageFrame(graphics,
                           133,
                           height - 89);
    reactionSprites[0].paint(graphics,
                            22,
                            height - 20);
    reactionSprites[0].update();
  }

  private void onTimeLimit() {
    MainMenu.setSoftkeys(0, -1);
    MainMenu.setTextPages(GMIDlet.texts[26][timeLevel], true);
  }

  /**
   * Entering the sequence sets elapsedMillis exactly to the current limit, and the strict
   * comparisons below fire only once time moves past it. When a limit fires, timeLevel is raised
   * so the next limit is the following one; level 3 and above never fire.
   */
  private void updateCheat(int key) {
    // Entering the cheat key sequence jumps the clock to the current time limit.
    if (lastCheatKey != key && 0 != key) {
      lastCheatKey = key;
      cheatInput[cheatIndex] = key;
      if (cheatInput[cheatIndex] == cheatCode[cheatIndex]) {
        if (++cheatIndex >= cheatCode.length) {
          cheatIndex = 0;
          if (0 == timeLevel) {
            elapsedMillis = 600000L;
          }
          if (1 == timeLevel) {
            elapsedMillis = 1200000L;
          }
          if (2 == timeLevel) {
            elapsedMillis = 1800000L;
          }
          syncStartTime();
        }
      } else {
        cheatIndex = 0;
      }
    }
    if (0 == timeLevel && 600000L < elapsedMillis) {
      timedOut = true;
    }
    if (1 == timeLevel && 1200000L < elapsedMillis) {
      timedOut = true;
    }
    if (2 == timeLevel && 1800000L < elapsedMillis) {
      timedOut = true;
    }
    if (timedOut) {
      GMIDlet.vibrate(true);
      onTimeLimit();
      ++timeLevel;
    }
  }

  /**
   * The first five calls after a timeout are ignored, so a key still held does not dismiss the
   * message. Confirming afterwards resumes play, and syncStartTime keeps the time elapsed during
   * the message off the clock.
   */
  private void updateLocked(int key) {
    ++wrongCount;
    if (wrongCount < 6) {
      return;
    }
    MainMenu.moveTextPage(key);
    if (key == GameCanvas.softKeyLeft || 8 == key || 53 == key) {
      timedOut = false;
      wrongCount = 0;
      if (!penMode) {
        MainMenu.setSoftkeys(6, 4);
      } else {
        MainMenu.setSoftkeys(5, 4);
      }
      syncStartTime();
    }
  }

  private void drawLocked(Graphics graphics) {
    if (timedOut) {
      MainMenu.drawPageFrame(graphics,
                             106,
                             height - 101);
      reactionSprites[1].paint(graphics,
                              22,
                              height - 20);
      reactionSprites[1].update();
    }
  }

  /**
   * One level of undo only: a second restore without a new edit reapplies the same snapshot.
   */
  private void saveState() {
    snapshotPenMode = penMode;
    snapshotCol = sheetOffsetX;
    snapshotRow = sheetOffsetY;
    for (int i = 0; i < cells.length; ++i) {
      snapshot[i] = cells[i];
    }
  }

  private void restoreState() {
    penMode = snapshotPenMode;
    sheetOffsetX = snapshotCol;
    sheetOffsetY = snapshotRow;
    for (int i = 0; i < cells.length; ++i) {
      cells[i] = snapshot[i];
    }
  }

  /**
   * Returns false without recording when saved game slot 1 is empty. Otherwise it reports
   * elapsedMillis for a solved game or -1 for an unsolved one, with the boolean argument true for
   * difficulties 0 and 1 and false for 2.
   */
  private boolean showResult() {
    if (GMIDlet.savedGames[1] == 0) {
      return false;
    }
    switch (difficulty) {
      case 0:
        GMIDlet.recordResult(1,
                             true,
                             solved ? elapsedMillis : -1L);
        break;
      case 1:
        GMIDlet.recordResult(1,
                             true,
                             solved ? elapsedMillis : -1L);
        break;
      case 2:
        GMIDlet.recordResult(1,
                             false,
                             solved ? elapsedMillis : -1L);
        break;
    }
    return true;
  }

  public final boolean isDirty() {
    return dirty;
  }

  public final void markFullDirty() {
    dirtyX = 0;
    dirtyY = 0;
    dirtyWidth = width;
    dirtyHeight = height;
    dirty = true;
  }

  public final void markDirty(int x, int y, int w, int h) {
    dirtyX = x;
    dirtyY = y;
    dirtyWidth = w;
    dirtyHeight = h;
    dirty = true;
  }

  public final void clearDirty() {
    dirty = false;
  }

  public final int getDirtyX() {
    return dirtyX;
  }

  public final int getDirtyY() {
    return dirtyY;
  }

  public final int getDirtyWidth() {
    return dirtyWidth;
  }

  public final int getDirtyHeight() {
    return dirtyHeight;
  }

  /**
   * True when digit keys place single pen digits, false when they toggle pencil marks; it is
   * static, so it carries over between games.
   */
  public static boolean penMode = true;
  public static int difficulty = 0;
  public static int command = 0;
  /**
   * Next level index to load from each difficulty's level file.
   */
  public static int[] loadCounts = new int[3];
  private int[] snapshot = null;
  private boolean snapshotPenMode = true;
  private int snapshotCol = 0;
  private int snapshotRow = 0;
  private int width;
  private int height;
  /**
   * 0 initial, 1 loading, 3 syncing the clock, 4 playing, 5 finished and releasing assets.
   */
  private int state = 0;
  public int dirtyX;
  public int dirtyY;
  public int dirtyWidth;
  public int dirtyHeight;
  public boolean dirty = false;
  private final String[] levelFiles = {"/easy.bin", "/medium.bin", "/difficult.bin"};
  /**
   * Cursor column and row, each 0 to 8.
   */
  private int sheetOffsetX = 0;
  private int sheetOffsetY = 0;
  private int blinkCount = 0;
  /**
   * Cells found clashing with the last checked placement in the row, column and box, or -1 when
   * there is no clash.
   */
  private int[] conflictCells = new int[3];
  /**
   * Bit mask per digit; index 0 is unused and the value 2 is skipped, so digits occupy bits 0 and
   * 2 to 9, below the 1024, 2048 and 4096 flags.
   */
  private final int[] digitMasks = {0, 1, 4, 8, 16, 32, 64, 128, 256, 512};
  private boolean paused = false;
  private boolean tutorialMode = false;
  private boolean solved = false;
  private boolean timedOut = false;
  private boolean tutorialWaiting = false;
  private BitmapFont penFont;
  private BitmapFont pencilFont;
  private Image whiteField = null;
  private Image blueField;
  private long startTime = 0L;
  private int tutorialStep = 0;
  /**
   * Index of the next time limit to check, from 0 for the 10 minute limit to 2 for the 30 minute
   * limit, and also the index of the timeout text.
   */
  private int timeLevel = 0;
  private int tutorialTimer = 0;
  private int wrongCount = 0;
  private Sprite selectorSprite;
  private Sprite[] reactionSprites = new Sprite[3];
  private int secretIndex = 0;
  private int[] secretCode = {42, 53, 54, 42, 35};
  private int[] secretInput = new int[secretCode.length];
  private int lastKey = 0;
  private int cheatIndex = 0;
  private int[] cheatCode = {42, 54, 53, 42, 35};
  private int[] cheatInput = new int[cheatCode.length];
  private int lastCheatKey = 0;
  private int idleTicks = 0;
  /**
   * Scratch counts per digit for duplicate checks, reset at the start of each counting pass.
   */
  private int[] digitCounts = new int[9];
  private int[] solvedGrid = new int[81];

}
