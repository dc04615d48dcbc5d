/*
 * Solitaire keeps its whole game in the static piles, sizes, drawCount and elapsedMillis, so
 * GMIDlet can write and read record 2 through save and load without an instance. initGame either
 * restores that record (mode 0) or deals a new game, then sets state 4 so handleKey starts taking
 * keys. In play, handleKey moves the cursor and depth; select marks a source pile, and a second
 * select hands it to move, which checks the rules and sets won. paint redraws the whole table only
 * when the dirty rectangle covers the screen, else just the timer. onHide saves records 1 and 2
 * unless the tutorial ran.
 */
package game.menu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Solitaire, laid out like SudokuScreen: piles 0 stock, 1 waste, 2-5 the foundations (one per
 * suit: spades, hearts, diamonds, clubs) and 6-12 the tableau. A card is suit * 13 + rank, plus 64
 * when it lies face up. The cursor steps over the piles; up and down pick how many face-up cards of
 * a tableau pile to take. Select marks the cards, a second select puts them on the cursor's pile
 * when the rules allow. The left soft key (and select on the stock) turns one or three cards.
 */
public final class SolitaireScreen implements GameScreen {

  /**
   * Each pile lists its cards bottom to top in indexes 0 to sizes[p] - 1; 52 slots fit any pile.
   */
  public static int[][] piles = new int[13][52];

  public static int[] sizes = new int[13];

  /**
   * Also picks the left soft key label in setSoftkeys: 8 for draw-one, 7 for draw-three.
   */
  public static int drawCount = 1;

  public static long elapsedMillis = 0L;

  private static final String[] ranks = { "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" };

  private static final String suits = "♠♥♦♣";

  private int width, height;

  private int state = 0;

  private boolean paused = false;

  private boolean won = false;

  private boolean tutorialMode = false;

  private int tutorialPage = 0;

  /**
   * Starts on pile 6, the first tableau pile.
   */
  private int cursor = 6;

  /**
   * How many face-up cards, counted from the top, the cursor covers; only tableau piles go above
   * 1.
   */
  private int depth = 1;

  /**
   * -1 while nothing is marked; count then holds how many cards were marked.
   */
  private int source = -1;

  private int count = 0;

  private long startTime = 0L;

  private Sprite cards;

  public int dirtyX, dirtyY, dirtyWidth, dirtyHeight;

  public boolean dirty = false;

  public static void save(DataOutputStream out) throws IOException {
    out.writeInt(drawCount);
    out.writeLong(elapsedMillis);
    for (int i = 0; i < 13; i++) {
      // Sizes and cards go out as single bytes: the largest card, 51 | 64 = 115, still reads back
      // unchanged as a signed byte.
      out.writeByte(sizes[i]);
      for (int j = 0; j < sizes[i]; j++) {
        out.writeByte(piles[i][j]);
      }
    }
  }

  /**
   * Reads fields in exactly the order save writes them.
   */
  public static void load(DataInputStream in) throws IOException {
    drawCount = in.readInt();
    elapsedMillis = in.readLong();
    for (int i = 0; i < 13; i++) {
      sizes[i] = in.readByte();
      for (int j = 0; j < sizes[i]; j++) {
        piles[i][j] = in.readByte();
      }
    }
  }

  /** mode 0 continues the saved game, 1 deals a draw-one game, 2 a draw-three game, 4 the tutorial. */
  public final void initGame(int screenWidth, int screenHeight, int mode) {
    state = 1;
    MainMenu.setSoftkeys(-1, -1);
    width = screenWidth;
    height = screenHeight;
    tutorialMode = 4 == mode;
    if (0 == mode) {
      // With no saved game the screen goes straight to state 5 and never plays.
      if (!GMIDlet.loadRecord(2)) {
        state = 5;
        return;
      }
    } else {
      // A game still in progress counts as lost before the new deal replaces it.
      if (!tutorialMode && showResult()) {
        GMIDlet.saveRecord(1);
      }
      drawCount = 2 == mode ? 3 : 1;
      // The fixed seed makes the tutorial deal the same cards every time.
      deal(tutorialMode ? new Random(1L) : new Random());
      elapsedMillis = 0L;
      if (tutorialMode) {
        MainMenu.setTextPages(GMIDlet.texts[21][0], true);
      }
    }
    try {
      cards = new Sprite("/cards.fgm");
    } catch (IOException e) {
      e.printStackTrace();
    }
    refreshDisplay();
    // Counting from now minus elapsedMillis lets a loaded game's timer carry on.
    startTime = System.currentTimeMillis() - elapsedMillis;
    state = 4;
    setSoftkeys();
    markFullDirty();
  }

  private void deal(Random random) {
    int[] deck = new int[52];
    for (int i = 0; i < 52; i++) {
      deck[i] = i;
    }
    // Swaps each card from the end with a random one at or below it.
    for (int i = 51; 0 < i; i--) {
      int j = Math.abs(random.nextInt()) % (i + 1);
      int card = deck[i];
      deck[i] = deck[j];
      deck[j] = card;
    }
    int next = 0;
    for (int pile = 0; pile < 13; pile++) {
      sizes[pile] = 0;
    }
    // Column c gets c + 1 cards with only its last face up, 28 in all; the other 24 go face down
    // to the stock.
    for (int column = 0; column < 7; column++) {
      for (int i = 0; i <= column; i++) {
        piles[6 + column][i] = deck[next++] | (i == column ? 64 : 0);
      }
      sizes[6 + column] = column + 1;
    }
    while (next < 52) {
      piles[0][sizes[0]++] = deck[next++];
    }
  }

  private void refreshDisplay() {
    MainMenu.updateMenu(MainMenu.modeOne);
  }

  private void setSoftkeys() {
    if (won) {
      MainMenu.setSoftkeys(0, -1);
    } else if (tutorialMode) {
      MainMenu.setSoftkeys(0, 1);
    } else {
      MainMenu.setSoftkeys(1 == drawCount ? 8 : 7, 4);
    }
  }

  public final int getState() {
    return state;
  }

  public final void handleKey(int key) {
    if (paused || 4 != state) {
      markFullDirty();
      return;
    }
    if (tutorialMode || won) {
      MainMenu.moveTextPage(key);
      if (GameCanvas.softKeyLeft == key || 8 == key || 53 == key) {
        if (won || ++tutorialPage >= GMIDlet.texts[21].length) {
          endGame();
        } else {
          MainMenu.setTextPages(GMIDlet.texts[21][tutorialPage], true);
        }
      }
      if (tutorialMode && GameCanvas.softKeyRight == key) {
        state = 5;
      }
      markFullDirty();
      return;
    }
    // Each tick only the 30 px timer strip is marked; any key marks the full screen below.
    elapsedMillis = System.currentTimeMillis() - startTime;
    markDirty(0, height - 30, width, 30);
    switch (key) {
      case 2:
      case 52:
        // Adding 12 modulo 13 steps left with wrap-around, e.g. pile 0 goes to pile 12.
        cursor = (cursor + 12) % 13;
        depth = 1;
        break;
      case 5:
      case 54:
        cursor = (cursor + 1) % 13;
        depth = 1;
        break;
      case 1:
      case 50:
        if (6 <= cursor && depth < faceUp(cursor)) {
          depth++;
        }
        break;
      case 6:
      case 56:
        if (1 < depth) {
          depth--;
        }
        break;
      case 8:
      case 53:
        select();
        break;
      default:
        if (GameCanvas.softKeyLeft == key) {
          turnStock();
        }
    }
    if (0 != key) {
      markFullDirty();
    }
  }

  /** Ends a won game: the result is recorded and the game in progress cleared. */
  private void endGame() {
    state = 5;
    if (won) {
      showResult();
      GMIDlet.savedGames[0] = 0;
      GMIDlet.saveRecord(1);
    }
  }

  private int faceUp(int pile) {
    int n = 0;
    // Counts down from the top and stops at the first face-down card.
    while (n < sizes[pile] && 0 != (piles[pile][sizes[pile] - 1 - n] & 64)) {
      n++;
    }
    return n;
  }

  private void turnStock() {
    source = -1;
    if (0 == sizes[0]) {
      // Popping the waste's top first puts it at the stock's bottom, so the stock regains its
      // earlier order, face down again.
      while (0 < sizes[1]) {
        piles[0][sizes[0]++] = piles[1][--sizes[1]] & 63;
      }
      return;
    }
    // Turns up to drawCount cards, fewer when the stock runs out.
    for (int i = 0; i < drawCount && 0 < sizes[0]; i++) {
      piles[1][sizes[1]++] = piles[0][--sizes[0]] | 64;
    }
  }

  private void select() {
    if (0 == cursor) {
      turnStock();
    } else if (source < 0) {
      if (0 < sizes[cursor]) {
        source = cursor;
        count = 6 <= cursor ? depth : 1;
      }
    } else {
      // The mark is cleared even when move refuses the cards.
      move(source, count, cursor);
      source = -1;
      depth = 1;
    }
  }

  /** Moves the top n cards of pile from onto pile to when the rules allow it. */
  private void move(int from, int n, int to) {
    // The lowest moved card, the one that must fit on the target.
    int card = piles[from][sizes[from] - n] & 63;
    boolean allowed;
    if (2 <= to && to <= 5) {
      // A foundation takes one card of its suit whose rank equals its size: the ace (rank 0) on an
      // empty one, rank 3 once it holds three.
      allowed = 1 == n && card / 13 == to - 2 && card % 13 == sizes[to];
    } else if (6 <= to && 0 == sizes[to]) {
      // An empty tableau pile takes only a king, rank 12.
      allowed = 12 == card % 13;
    } else if (6 <= to) {
      int top = piles[to][sizes[to] - 1];
      // The target's top must be face up, one rank higher and the other colour, e.g. a red rank 6
      // takes a black rank 5.
      allowed = 0 != (top & 64) && (top & 63) % 13 == card % 13 + 1 && isRed(top & 63) != isRed(card);
    } else {
      allowed = false;
    }
    if (!allowed || from == to) {
      return;
    }
    for (int i = sizes[from] - n; i < sizes[from]; i++) {
      piles[to][sizes[to]++] = piles[from][i];
    }
    sizes[from] -= n;
    // The card left on top of a tableau pile is turned face up.
    if (6 <= from && 0 < sizes[from]) {
      piles[from][sizes[from] - 1] |= 64;
    }
    // All 52 cards on the foundations wins the game.
    if (52 == sizes[2] + sizes[3] + sizes[4] + sizes[5]) {
      won = true;
      MainMenu.setTextPages(GMIDlet.texts[14][0], true);
      setSoftkeys();
    }
  }

  private static boolean isRed(int card) {
    // Suits 1 and 2, hearts and diamonds, are red.
    return 1 == card / 13 || 2 == card / 13;
  }

  /** Returns false when no game is in progress; a game not won counts as lost. */
  private boolean showResult() {
    if (0 == GMIDlet.savedGames[0]) {
      return false;
    }
    GMIDlet.recordResult(0, 1 == drawCount, won ? elapsedMillis : -1L);
    return true;
  }

  private int pileX(int pile) {
    // Stock and waste use columns 0 and 1, foundations columns 3 to 6, leaving column 2 empty;
    // pile 5 sits at 4 + 33 * 6 = 202.
    return 4 + 33 * (6 <= pile ? pile - 6 : 2 <= pile ? pile + 1 : pile);
  }

  /** The y of card index of pile: face-down tableau cards step 4 px, face-up ones 12 px. */
  private int cardY(int pile, int index) {
    if (6 > pile) {
      return 4;
    }
    // Two face-down cards under a face-up one put it at 50 + 4 + 4 = 58.
    int y = 50;
    for (int i = 0; i < index; i++) {
      y += 0 != (piles[pile][i] & 64) ? 12 : 4;
    }
    return y;
  }

  private void drawCard(Graphics g, int card, int x, int y) {
    if (0 == (card & 64)) {
      // Frame 2 is a card back; faces use frame 0 or 1 by colour, with rank and suit drawn at
      // anchor 20, TOP | LEFT.
      cards.drawFrame(g, 2, x, y);
      return;
    }
    card &= 63;
    cards.drawFrame(g, isRed(card) ? 1 : 0, x, y);
    MainMenu.smallFont.drawString(g, ranks[card % 13] + suits.charAt(card / 13), x + 2, y + 1, 20);
  }

  public final void paint(Graphics g) {
    if (paused || 4 != state) {
      MainMenu.drawBackground(g);
      return;
    }
    // A partial dirty rectangle skips the table and repaints only the timer over what is already
    // there.
    if (dirtyWidth == width && dirtyHeight == height) {
      MainMenu.drawBackground(g);
      for (int pile = 0; pile < 13; pile++) {
        int x = pileX(pile);
        cards.drawFrame(g, 3, x, cardY(pile, 0));
        // Outside the tableau only the top card shows.
        int first = 6 <= pile ? 0 : Math.max(0, sizes[pile] - 1);
        for (int i = first; i < sizes[pile]; i++) {
          drawCard(g, piles[pile][i], x, cardY(pile, i));
        }
      }
      if (0 <= source) {
        cards.drawFrame(g, 5, pileX(source), cardY(source, Math.max(0, sizes[source] - count)));
      }
      // Frame 4 marks the cursor at the lowest card it covers; frame 5 above marks the source.
      cards.drawFrame(g, 4, pileX(cursor), cardY(cursor, Math.max(0, sizes[cursor] - depth)));
    }
    if (!tutorialMode) {
      MainMenu.drawTextBox(g, formatTime(), width / 2, height - 28, " 0:00:00", true);
    }
    if (won || tutorialMode) {
      MainMenu.drawPageFrame(g, 120, height - 60);
    }
  }

  private String formatTime() {
    long seconds = elapsedMillis / 1000L;
    // Builds H:MM:SS digit by digit; 3725 s gives 1:02:05.
    return seconds / 3600L + ":" + (seconds / 600L % 6L) + (seconds / 60L % 10L) + ":"
        + (seconds % 60L / 10L) + (seconds % 10L);
  }

  public final void pause() {
    MainMenu.pauseMenu();
    paused = true;
  }

  public final void resume() {
    markFullDirty();
    refreshDisplay();
    // Restarting the clock from elapsedMillis leaves paused time out.
    startTime = System.currentTimeMillis() - elapsedMillis;
    paused = false;
    setSoftkeys();
  }

  public final void onHide() {
    MainMenu.pauseMenu();
    // The tutorial saves nothing, so record 2 keeps the last real game.
    if (!tutorialMode) {
      GMIDlet.saveRecord(1);
      GMIDlet.saveRecord(2);
    }
    if (null != cards) {
      cards.release();
    }
  }

  public final boolean isDirty() {
    return dirty;
  }

  public final void markFullDirty() {
    markDirty(0, 0, width, height);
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
}
