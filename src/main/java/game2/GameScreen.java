/*
 * Runs a grid-based bomb-laying maze game on a MIDP canvas: tick advances a mode state machine
 * (main menu, level setup, play, a timed round, level clear, death, game over, all clear), and
 * paint draws the screen that matches the same mode value. The playfield is a 30-by-13 array of
 * cells, each holding a kind, a countdown, a sub-kind and flag bits. Static terrain is drawn once
 * into two 240-pixel page images and patched cell by cell as blocks break or blasts fade; enemies,
 * bombs and blast overlays are drawn on top every frame. Positions are fixed point with eight
 * fractional bits, so a value goes through toTile to get pixels and is then divided by 16 to get a
 * cell. Most game state lives in static fields shared by all methods, and attach and loadResources
 * must run before layoutScreen, which seeds the random source and loads the first level.
 */
package game2;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements ImageRegions, Tickable {
  /**
   * Three key sequences for the matchers in checkCheatCode; each call compares the key passed in
   * against one position of each sequence.
   */
  private final int[] codeSeqA = new int[]{64, 64, 2048, 256, 128};
  private final int[] codeSeqB = new int[]{64, 64, 16384, 65536, 128};
  private final int[] codeSeqC = new int[]{64, 64, 64, 16384, 65536, 256, 256, 128};
  /**
   * Next expected position in each sequence; reset to 0 on a mismatch or once the sequence
   * completes.
   */
  private int codeIndexA = 0;
  private int codeIndexB = 0;
  private int codeIndexC = 0;
  /**
   * Set by the first sequence; while true, blasts cannot kill the player in updatePlayer and mode
   * 20 skips checkEnemyCollision.
   */
  private boolean cheatOn = false;
  private BombermanCanvas gameState = null;
  private SoundPlayer screen = null;
  private Image[] sprites = null;
  private BitmapFont largeFont = null;
  private BitmapFont smallFont = null;
  private String[] menuText = null;
  private String[] softKeyText = null;
  private String[] allClearText = null;
  private int width = 0;
  private int height = 0;

  /**
   * Snapshot written by saveProgress and read back by loadLevel and setMode(10); pendingLevel
   * holds the timed-round enemy type plus one, and 0 means start at a normal level.
   */
  private int savedLevel; private int savedMaxHealth; private int savedMaxEnergy; private int savedFlags; private int pendingLevel; private int savedScore; private int savedStage;
  /**
   * When true, the level-clear and time-out steps in tick copy progress into the saved fields and
   * ask the game state to persist it.
   */
  private boolean saveRequested;
  private boolean menuOpen = false;
  private int menuCursor = 0;

  /**
   * Screen y of the playfield top; layoutScreen recomputes it, and every world sprite adds it to
   * its grid y.
   */
  public int offsetY = 32;

  private static Random rng;
  /**
   * Current state of the screen machine; it is assigned only inside setMode, so each mode's entry
   * work always runs.
   */
  private static int mode;
  /**
   * Ticks spent in the current mode by modes that wait a fixed time; setMode clears it on entry
   * where needed.
   */
  private static int modeTimer;
  private static int frameCounter;
  private static int animFrame;
  /**
   * Playfield as [row][column][field]: field 0 is the kind (0 empty, 1 wall, 2 block, 3 bomb, 4
   * blast, 5 item, 6 exit, 7 collectible), field 1 a countdown, field 2 a sub-kind (blast
   * direction, or 1 for a block that is breaking) and field 3 flag bits (bit 0 delays one tick,
   * 0x10 hides the exit, 0x20 hides the item).
   */
  private static byte[][][] cells;
  /**
   * Two 240x208 off-screen pages holding the terrain of columns 0-14 and 15-29; levelGraphics
   * draws into them.
   */
  private static Image[] levelImages;
  private static Graphics[] levelGraphics;
  /**
   * Free-cell list: each entry packs a cell as row * 30 + column, with -1 after the last valid
   * entry. Example: 95 decodes to column 95 % 30 = 5 and row (95 - 5) / 30 = 3.
   */
  private static short[] cellIndex;
  /**
   * Indirection into cellIndex; a pick takes a random index below freeCellCount and removes it by
   * shifting the tail left, so cellIndex itself never moves.
   */
  private static short[] shuffledCells;
  private static int freeCellCount;
  /**
   * Zero-based level number used to index levelData; drawLevelIntro shows it plus one.
   */
  private static int levelIndex;

  /**
   * Per enemy type, as read by the getters below: column 0 is a base index into pointValues, 1 the
   * fixed-point speed per tick, 2 a flag letting the type pass through blocks, 3 a random turn
   * chance out of 128, 4 the chase distance in cells, and 5 a threshold that a 0-127 roll must
   * reach before chasing.
   */
  public final short[][] entityTable = {
    {0, 576, 0, 70, 1, 64}, {1, 800, 0, 60, 2, 64}, {2, 896, 0, 10, 2, 32}, {3, 896, 0, 32, 3, 32}, {4, 384, 1, 64, 4, 16}, {5, 512, 1, 64, 5, 16}, {6, 1024, 0, 10, 8, 8}, {7, 1152, 1, 0, 9, 8}};

  /**
   * Enemy type used in the timed round; set from pendingLevel in loadLevel or by the level-clear
   * switch in tick.
   */
  private static int enemyBudget;

  /** Packed per-level enemy counts, item kind and goal, three bits per slot. */
  private final int[] levelData = {
    150994950, 268435483, 469762194, 570426505, 671088864, 1232, 151003344, 67111048,
    218138696, 318870088, 402691720, 537006664, 738264768, 84176896, 151356992, 50726400, 134545728, 352845851,
    403181769, 604574280, 755642368, 67405568, 134554752, 67510848, 218440272, 386212425, 419860489, 537167560,
    738807808, 100967616, 184624272, 394824, 201954432, 386500224, 487166592, 638420096, 739086976, 17663104,
    185672256, 118588480, 202478144, 320180736, 488182272, 605622784, 790175744, 51978240, 219488256, 70848512,
    238592000, 391421952};

  /**
   * Score awards indexed by an enemy's enemy[10]; addScore adds these units, and the screens show
   * them multiplied by 100.
   */
  private final short[] pointValues = {
    1, 2, 4, 8, 10, 20, 40, 80, 100, 200, 400, 800, 1000, 2000, 4000, 8000, 10000, 10000, 10000, 10000};

  /**
   * Player position in fixed point; toTile gives pixels, and (pixels + 8) / 16 gives the cell
   * under the sprite centre.
   */
  public static int playerX;
  public static int playerY;
  /**
   * Movement requested this tick; updatePlayer resets it to zero at its start.
   */
  public static int deltaX;
  public static int deltaY;
  /**
   * Cell under the player, refreshed each tick while alive; checkCell lets the player stand on a
   * bomb placed at this cell.
   */
  public static int cursorCol;
  public static int cursorRow;
  /**
   * Walk animation step 0-3 while alive; during the death animation (playerState 10) it counts up
   * to 12.
   */
  public static int walkPhase;
  /**
   * Bombs currently ticking; markCell refuses to place more once this reaches maxEnergy.
   */
  public static int activeBombs;
  /**
   * Bomb limit, clamped to 1..10 by applyLimits and by item pickups.
   */
  public static int maxEnergy;
  /**
   * Ten values unpacked from levelData: entries 0-7 are counts of each enemy type, entry 8 is the
   * item kind hidden in a block, and entry 9 is the level's bonus goal, which is copied to
   * weaponType.
   */
  public static int[] levelSlots;
  /**
   * Blast reach in cells used by explodeCell, clamped to 1..16.
   */
  public static int maxHealth;
  /**
   * Eleven enemy slots of eleven ints: 0 state (0 free, 10 walking, 20 hit, 30 dying, 40 showing
   * points, 50 emerging), 1 type, 2 and 3 fixed-point x and y, 4 and 5 previous x and y, 6
   * direction (0 up, 1 down, 2 left, 3 right), 7 animation counter, 8 facing, 9 timer, 10
   * pointValues index.
   */
  public static int[][] enemies;
  /**
   * Number of occupied enemy slots, recounted by every updateEnemies pass, dying enemies included.
   */
  public static int enemyCount;
  /**
   * Counts ticks in the timed round; a spawn near the player is tried every seventh tick.
   */
  public static int tickDivider;
  public static int startedFlag;
  /**
   * Set by damageCell when a blast reaches the exit or item cell; tickLevel then releases eight
   * enemies at hitCell.
   */
  public static int hitFlag;
  public static int[] hitCell;
  /**
   * Limits to restore after a death: applyLimits(true) copies them back, and every applyLimits
   * call refreshes them from the clamped values.
   */
  public static int savedMaxHealthCopy;
  public static int savedMaxEnergyCopy;
  /**
   * Score in units of 100, capped by addScore at 99999999.
   */
  public static int score;
  /**
   * Counter shown in the HUD: each level clear raises it, up to 99, each death lowers it, and
   * going below zero ends the game.
   */
  public static int stageNumber;
  /**
   * Round timer in ticks; the HUD shows it divided by 10.
   */
  public static int timeLeft;
  /**
   * 0 while the player can move, 10 during the death animation.
   */
  public static byte playerState;
  /**
   * Player facing for drawPlayer: 0 left, 1 right, 2 up, 3 down, which is a different order from
   * enemy[6].
   */
  public static byte moveDir;
  /**
   * Signed counts of consecutive cell changes along each axis; a reversal restarts the count, and
   * checkWinLose reads them for the edge-run goal.
   */
  public static int scrollX;
  public static int scrollY;
  /**
   * Ticks left on the pickup that makes blasts and enemies harmless; decremented once per
   * updatePlayer and never below 0.
   */
  public static int invincibleTimer;
  /**
   * Sixteen bomb positions (column, row) in placement order; a column of 0 marks an empty slot,
   * which cannot clash with a real bomb because column 0 is wall.
   */
  public static byte[][] marks;
  /**
   * Power-up bit mask, tested by hasFlag with a mask and set by addFlag with a bit number;
   * applyLimits(true) clears it after a death.
   */
  private static int flags = 120;
  /**
   * Number of fractional bits in every fixed-point position.
   */
  private static int shiftBits = 8;
  /**
   * Enemies hit in the current chain; it is added to each hit enemy's base points index and reset
   * when any hit enemy starts dying.
   */
  private static int comboCount;
  /**
   * Per-tick draw list of bombs: entry 0 marks the slot in use, 1 is the column, 2 the row and 3
   * the animation frame. It is cleared at the start of every play tick and refilled by
   * updateCells.
   */
  private static byte[][] playerShots;
  /**
   * Blast overlays: entry 0 marks the slot in use, 1 is the column, 2 the row and 3 the remaining
   * ticks, which tickEnemyShotTimers counts down.
   */
  private static byte[][] enemyShots;
  /**
   * Bonus goal of the current level (0-5), taken from levelSlots[9]; it selects the checkWinLose
   * rule, the collectible sprite and the collectible's rewardTable value.
   */
  public static int weaponType;
  /**
   * Progress through the goal in checkWinLose; -1 means the goal is settled for this level.
   */
  public static int stage;

  /**
   * Points for picking up the collectible, indexed by weaponType.
   */
  private final int[] rewardTable = {
    100, 200, 100000, 5000, 300, 200000};

  /**
   * Left edge, in pixels, of the visible part of the playfield.
   */
  private static int cameraX = 0;
  private static int tickCounter;
  private static int phase;
  /**
   * Set to 1 when any enemy is hit this level; it fails goals 0 and 5.
   */
  public static int alertFlag;
  /**
   * Blocks broken this level; each block is counted once.
   */
  public static int clearedCount;
  /**
   * Blocks placed by placeStartCells; goal 5 needs clearedCount to reach this number.
   */
  public static int targetCount;
  /**
   * Set when the player touches the exit while enemies remain.
   */
  public static int exitReady;
  /**
   * Explosions this level, capped at 256.
   */
  public static int killCount;
  /**
   * Blasts that reached the exit cell, capped at 8.
   */
  public static int comboHits;
  /**
   * Key mask and hold counter used by goal 4.
   */
  public static int keyMask;
  public static int keyHold;

  /**
   * Playfield size in cells; cells are addressed as [row][column], with the row below MAX_ROWS and
   * the column below MAX_COLS.
   */
  private static final int MAX_COLS = 30;
  private static final int MAX_ROWS = 13;

  /**
   * Advance the cheat-code input. Each key feeds three parallel sequence
   * matchers; when one of them completes it triggers its cheat, a
   * mismatch resets that matcher.
   */
  public final void checkCheatCode(int key) {
    // A zero key means no input and leaves all three matchers unchanged.
    if (0 == key) {
      return;
    }
    // A mismatch resets to 0 without testing the key against the first entry, so a wrong key that
    // also begins a sequence does not count as its first step.
    if (this.codeSeqA[this.codeIndexA] == key) {
      this.codeIndexA++;
      if (this.codeSeqA.length <= this.codeIndexA) {
        // Completing this sequence raises the bomb limit and the blast reach to their caps.
        this.cheatOn = true;
        this.maxHealth = 16;
        this.maxEnergy = 10;
        this.codeIndexA = 0;
      }
    } else {
      this.codeIndexA = 0;
    }
    if (this.codeSeqB[this.codeIndexB] == key) {
      this.codeIndexB++;
      if (this.codeSeqB.length <= this.codeIndexB) {
        this.codeIndexB = 0;
        // Jumps straight to the level-clear mode.
        this.setMode(40);
      }
    } else {
      this.codeIndexB = 0;
    }
    if (this.codeSeqC[this.codeIndexC] == key) {
      this.codeIndexC++;
      // Not yet complete: return early, skipping the reset below.
      if (this.codeSeqC.length > this.codeIndexC) {
        return;
      }
      this.codeIndexC = 0;
      // With levelIndex 49, the level-clear step in tick raises it to 50 and shows the all-clear
      // screen.
      this.levelIndex = 49;
      this.setMode(40);
    } else {
      this.codeIndexC = 0;
    }
  }

  /**
   * Pick the top HUD strip height based on screen size, then load
   * the first level once the surface is known.
   */
  public final void layoutScreen() {
    // Seeded only once; randomBelow depends on it, so this must run before any level setup.
    if (null == rng) {
      rng = new Random(System.currentTimeMillis());
    }
    // Example: height 320 gives offsetY 48 and spare (320 - 69 - 208) / 2 = 21, so the playfield
    // starts at y 69; a negative spare leaves offsetY unchanged.
    this.offsetY = 268 < this.height ? 48 : 44;
    int spare = (this.height - (this.offsetY + 21)) - 208;
    spare = spare / 2;
    System.out.println(new StringBuffer().append(" offset ").append(this.offsetY).append(", ").append(spare).toString());
    if (0 < spare) {
      this.offsetY += spare;
    }
    this.loadLevel();
  }

  /** Load the sprite sheet plus text fonts and string tables the first
   *  time the screen is opened. */
  public final void loadResources() {
    DataInputStream stream = null;
    try {
      // Each block is skipped when its field is already set, so a second call does no reloading.
      if (null == this.sprites) {
        this.sprites = new Image[4];
        // The four sheets are read in order from one stream; the drawing code uses index 0 for the
        // player and bombs, 1 for enemies, 2 for terrain and blasts, and 3 for items.
        stream = GameCanvas.openResource("/classic.bin");
        for (int index = 0; index < this.sprites.length; index++) {
          this.sprites[index] = GameCanvas.readImage(stream);
        }
      }
      if (null == this.smallFont) {
        this.smallFont = new BitmapFont();
        this.smallFont.load("/cl_sfont.png", "/cl_sfont.xft");
      }
      if (null == this.largeFont) {
        this.largeFont = new BitmapFont();
        this.largeFont.load("/cl_lfont.png", "/cl_lfont.xft");
      }
      if (null == this.menuText) {
        ResourceTable table = new ResourceTable("/classic.txt");
        this.menuText = table.getValues("menu");
        this.softKeyText = table.getValues("softkey");
        this.allClearText = table.getValues("allclear");
        table.release();
      }
    } catch (Exception exception) {
      // A failure is only printed; the finally block still closes the stream.
      exception.printStackTrace();
    } finally {
      try {
        GameCanvas.closeStream(stream);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Stores the game-state object, the sound player and the screen size; layoutScreen, setMode and
   * paint all read these, so this must run first.
   */
  public final void attach(BombermanCanvas gameState, SoundPlayer screen, int width, int height)
  {
    this.gameState = gameState;
    this.screen = screen;
    this.width = width;
    this.height = height;
  }

  /** @return true while `key` is held down */
  private static boolean isKeyHeld(int key) {
    return GameCanvas.isKeyHeld(key);
  }
  /** @return true if `key` was pressed (edge) this frame */
  private static boolean wasKeyPressed(int key) {
    return GameCanvas.consumeKeyPress(key);
  }

  private static void drawSprite(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
    GameCanvas.drawSprite(g, img, x, y, sx, sy, w, h, 20);
  }

  /** Set the soft-key labels for this screen. Pass -1 to blank that side. */
  private void setSoftKeys(int left, int right) {
    // Indexes softKeyText, so loadResources must have run first; -1 passes null for that side.
    GameCanvas.setSoftLabels(  left  < 0 ? null : this.softKeyText[left],
                               right < 0 ? null : this.softKeyText[right]);
  }

  /** Draw the soft-key bar at the bottom of the screen, with the current
   *  soft-key labels on the left and right corners. */
  private void drawHud(Graphics g) {
    // Bar height is the font height plus three pixels above and one below; the labels are read
    // back from GameCanvas, so they show whatever setSoftKeys last set.
    int hudHeight = 3 + this.largeFont.getHeight() + 1;
    g.setColor(0);
    g.fillRect(0, this.height - hudHeight, this.width, hudHeight);
    this.largeFont.drawString(g,
      GameCanvas.getSoftLabel(-6),  3,          this.height - 3, 36);
    this.largeFont.drawString(g,
      GameCanvas.getSoftLabel(-7), this.width - 3, this.height - 3, 40);
  }

  /**
   * Draws three menu lines at one fifth, two fifths and three fifths of the height, each pushed
   * down 77 pixels; the middle line shows the best score times 100, padded to ten digits.
   */
  private void drawMainMenu(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.width, this.height);
    this.gameState.drawOkButton(g);
    int y1 = 13 + 64 + this.height / 5;
    int y2 = 13 + 64 + this.height / 5 * 2;
    int y3 = 13 + 64 + this.height / 5 * 3;

    this.largeFont.drawString(g,
      this.menuText[MENU_LAYOUT[10][0]],
      this.width / 2 + MENU_LAYOUT[10][1],
      y1,
      MENU_LAYOUT[10][3]);
    this.largeFont.drawString(g,
      new StringBuffer().append(this.menuText[MENU_LAYOUT[3][0]])
        .append(" ").append(BitmapFont.padNumber(this.gameState.bestScore * 100, 10)).toString(),
      this.width / 2 + MENU_LAYOUT[3][1],
      y2,
      MENU_LAYOUT[3][3]);
    this.largeFont.drawString(g,
      this.menuText[MENU_LAYOUT[0][0]],
      this.width / 2 + MENU_LAYOUT[0][1],
      y3,
      MENU_LAYOUT[0][3]);
  }

  private void drawScoreScreen(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.width, this.height);
    // Starting two line-steps above the middle puts the three text lines and the score line
    // roughly centred on the screen.
    int y = this.height / 2 - (this.largeFont.getHeight() + 10) * 2;
    for (int row = 0; row < 3; row++) {
      this.largeFont.drawString(g,
        this.allClearText[row],
        this.width / 2,
        y,
        17);
      y += this.largeFont.getHeight() + 10;
    }
    this.largeFont.drawString(g,
      BitmapFont.padNumber(this.score * 100, 10),
      this.width / 2,
      y, 17);
  }

  /**
   * Shows the level label with levelIndex + 1, so index 0 reads as level 1.
   */
  private void drawLevelIntro(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.width, this.height);
    this.largeFont.drawString(g,
      new StringBuffer().append(this.menuText[MENU_LAYOUT[12][0]])
        .append(" ").append(this.levelIndex + 1).toString(),
      this.width / 2 + MENU_LAYOUT[12][1],
      this.height / 2 + MENU_LAYOUT[12][2],
      MENU_LAYOUT[12][3]);
  }

  /**
   * Title card shown in mode 31, before the timed round.
   */
  private void drawTitle(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.width, this.height);
    this.largeFont.drawString(g,
      this.menuText[MENU_LAYOUT[13][0]],
      this.width / 2 + MENU_LAYOUT[13][1],
      this.height / 2 + MENU_LAYOUT[13][2],
      MENU_LAYOUT[13][3]);
  }

  /**
   * Fills a black band between top and bottom, then draws three horizontal lines of falling
   * brightness at each edge.
   */
  private void drawBand(Graphics g, int top, int bottom)
  {
    g.setColor(0);
    g.fillRect(0, top, this.width, bottom - top);
    g.setColor(16777215);
    g.drawLine(0, top, this.width, top);
    g.drawLine(0, bottom, this.width, bottom);
    g.setColor(12632256);
    g.drawLine(0, top + 1, this.width, top + 1);
    g.drawLine(0, bottom + 1, this.width, bottom + 1);
    g.setColor(8421504);
    g.drawLine(0, top + 2, this.width, top + 2);
    g.drawLine(0, bottom + 2, this.width, bottom + 2);
  }

  /** Opens the pause menu when interrupted during play, stops the sound
   *  and restores the menu soft keys. */
  public final void resume() {
    // Only an interruption during normal play (mode 20) opens the pause menu; in every mode the
    // sound stops and the soft keys switch to the menu pair.
    if (!this.menuOpen && 20 == this.mode) {
      this.menuOpen = true;
    }
    this.screen.halt();
    this.setSoftKeys(0, 1);
  }

  /**
   * Runs in modes 20 and 30 before the game update; a true return makes tick skip the whole frame,
   * so play stays frozen while the menu is open.
   */
  private boolean updateMenu()
  {
    // This key toggles the menu. Closing it restores the play soft keys and, in control mode 1,
    // restarts looped music: sound 23 while more than 100 seconds remain, sound 24 otherwise.
    if (wasKeyPressed(524288)) {
      this.menuOpen = !this.menuOpen;
      if (this.menuOpen)
        this.resume();
      else {
        this.setSoftKeys(hasFlag(16) ? 3 : -1, 2);
        if (this.gameState.controlMode == 1) {
          this.screen.playLooped(100 < this.timeLeft / 10 ? 23 : 24);
        }
      }
    }

    if (this.menuOpen) {
      if (wasKeyPressed(270368)) {
        // Cursor 0 resumes play; cursor 1 ends the session through endGame.
        switch (this.menuCursor) {
          case 0:
            this.menuOpen = false;
            this.setSoftKeys(hasFlag(16) ? 3 : -1, 2);
            if (this.gameState.controlMode == 1) {
              this.screen.playLooped(100 < this.timeLeft / 10 ? 23 : 24);
            }break;
          case 1:
            this.menuOpen = false;
            this.setMode(100);
            this.endGame();
            break;
        }
      }
      else if (wasKeyPressed(1028))
        this.menuCursor -= 1;
      else if (wasKeyPressed(65552)) {
        this.menuCursor += 1;
      }
      // Two entries, so the cursor wraps: moving down from 1 gives 0, and moving up from 0 gives
      // 1.
      if (1 < this.menuCursor) {
        this.menuCursor = 0;
      }
      if (this.menuCursor < 0) {
        this.menuCursor = 1;
      }

      return this.menuOpen;
    }

    return this.menuOpen;
  }

  /**
   * Pause overlay in the middle half of the screen. Both options are left-aligned at the x that
   * centres the first option, and the cursor marker sits the width of the marker plus two spaces
   * to the left of the selected line.
   */
  private void drawMenuOverlay(Graphics g) {
    int top = this.height / 4;
    int bottom = top + this.height / 2;
    int midLine = top + this.height / 2 / 2;
    drawBand(g, top, bottom);

    this.largeFont.drawString(g,
      this.menuText[MENU_LAYOUT[7][0]],
      MENU_LAYOUT[7][1] + this.width / 2,
      MENU_LAYOUT[7][2] + top,
      MENU_LAYOUT[7][3]);
    int centerX = this.width / 2 - this.largeFont.getStringWidth(this.menuText[MENU_LAYOUT[8][0]]) / 2;
    this.largeFont.drawString(g,
      this.menuText[MENU_LAYOUT[8][0]],
      MENU_LAYOUT[8][1] + centerX,
      MENU_LAYOUT[8][2] + midLine,
      MENU_LAYOUT[8][3]);
    this.largeFont.drawString(g,
      this.menuText[MENU_LAYOUT[9][0]],
      MENU_LAYOUT[9][1] + centerX,
      MENU_LAYOUT[9][2] + midLine,
      MENU_LAYOUT[9][3]);
    int cursorX = centerX - this.largeFont.getStringWidth("@  ");
    int cursorY = 0;
    switch (this.menuCursor) {
      case 0:
        cursorY = MENU_LAYOUT[8][2] + midLine;
        break;
      case 1:
        cursorY = MENU_LAYOUT[9][2] + midLine;
        break;
    }

    this.largeFont.drawString(g, "@", cursorX, cursorY, 20);
  }

  /**
   * Game-over overlay drawn over the playfield: a heading, the score times 100, and an extra line
   * when the score beats the stored best.
   */
  private void drawStatsOverlay(Graphics g) {
    int top = this.height / 4;
    int bottom = top + this.height / 2;
    int midLine = top + this.height / 2 / 2;
    drawBand(g, top, bottom);

    this.largeFont.drawString(g,
      this.menuText[MENU_LAYOUT[6][0]],
      MENU_LAYOUT[6][1] + this.width / 2,
      MENU_LAYOUT[6][2] + midLine,
      MENU_LAYOUT[6][3]);
    this.largeFont.drawString(g,
      new StringBuffer().append(this.menuText[MENU_LAYOUT[11][0]])
        .append(" ").append(BitmapFont.padNumber(this.score * 100, 10)).toString(),
      MENU_LAYOUT[11][1] + this.width / 2,
      MENU_LAYOUT[11][2] + midLine,
      MENU_LAYOUT[11][3]);
    if (this.gameState.bestScore < this.score) {
      this.largeFont.drawString(g,
        this.menuText[MENU_LAYOUT[2][0]],
        MENU_LAYOUT[2][1] + this.width / 2,
        MENU_LAYOUT[2][2] + midLine,
        MENU_LAYOUT[2][3]);
    }
  }

  /**
   * Adds half a cell so that dividing by 16 rounds a pixel position to the nearest cell: pixel 7
   * gives cell 0, and pixel 8 gives cell 1.
   */
  private static int withMargin(int n)
  {
    return n + 8;
  }

  /**
   * Returns 0 to limit - 1; Math.abs is applied after the remainder, so negative nextInt values
   * still land in range. limit must be nonzero or the remainder throws ArithmeticException, so
   * callers must not draw from an empty free list.
   */
  private static int randomBelow(int limit) {
    return Math.abs(rng.nextInt() % limit);
  }

  private final int getEntityType(int type) {
    return this.entityTable[type][0];
  }

  private final int getEntityWidth(int type) {
    return this.entityTable[type][1];
  }

  /**
   * Used as a flag: 1 lets the type walk through blocks, as checkEntityMove shows.
   */
  private final int getEntityCost(int type) {
    return this.entityTable[type][2];
  }

  private final int getEntityRange(int type) {
    return this.entityTable[type][3];
  }

  private final int getEntityDelay(int type) {
    return this.entityTable[type][4];
  }

  private final int getEntityChance(int type) {
    return this.entityTable[type][5];
  }

  /**
   * Takes a bit number, not a mask: addFlag(4) sets the bit that hasFlag(16) tests.
   */
  private static void addFlag(int mask)
  {
    flags |= 1 << mask;
  }

  /**
   * Takes a mask. Effects seen in this code: 4 faster walking, 8 walking through blocks, 16 bombs
   * that wait for remote detonation, 32 walking through bombs, 64 immunity to blasts.
   */
  private static boolean hasFlag(int bit)
  {
    return (flags & bit) != 0;
  }

  private static int toTile(int pixel)
  {
    // Drops the fractional bits: fixed-point 4096 becomes pixel 16.
    return pixel >> shiftBits;
  }

  private static int toPixel(int tile)
  {
    // Inverse of toTile with no fraction: pixel 32 becomes 8192.
    return tile << shiftBits;
  }

  private static int bitAnd(int a, int b)
  {
    return a & b;
  }

  private int centerPixel()
  {
    // Fixed-point position of pixel 16, the top-left of cell (1, 1), where the player starts.
    return toPixel(16);
  }

  private void resetState()
  {
    // Puts the player back at the start cell facing right, stopped and not invincible; also clears
    // the edge-run counters.
    playerY = centerPixel();
    this.playerX = centerPixel();
    deltaY = 0;
    deltaX = 0;
    this.playerState = 0;
    moveDir = 1;
    this.walkPhase = 0;
    this.scrollY = 0;
    this.scrollX = 0;
    this.invincibleTimer = 0;
  }

  private static void applyLimits(boolean clearFlags)
  {
    // clearFlags is used after a death: power-ups are lost and the limits return to the copies
    // saved by the previous call. In every case both limits are clamped, and the clamped values
    // become the new copies, so a loaded maxHealth of 0 becomes 1.
    if (clearFlags) {
      flags = 0;
      maxHealth = savedMaxHealthCopy;
      maxEnergy = savedMaxEnergyCopy;
    }

    if (maxHealth < 1) {
      maxHealth = 1;
    }
    if (maxEnergy < 1) {
      maxEnergy = 1;
    }
    if (maxHealth > 16) {
      maxHealth = 16;
    }
    if (maxEnergy > 10) {
      maxEnergy = 10;
    }
    savedMaxHealthCopy = maxHealth;
    savedMaxEnergyCopy = maxEnergy;
  }

  /**
   * Classifies a cell for the player: 0 passable, 1 blocked, 2 deadly, 3 exit with no enemies
   * left. Items of kind 5 are collected only when ignoreInvincible is true, as in the check at the
   * player's own cell; the collectible (kind 7) is taken on any check. Collecting redraws the cell
   * background and adds score.
   */
  private int checkCell(int x, int y, boolean ignoreInvincible)
  {
    // Columns past the right edge count as blocked; resetGrid gives that side no wall column.
    if (MAX_COLS <= x) {
      return 1;
    }
    switch (cells[y][x][0]) {
      case 1:
        return 1;
      case 6:
        // Reaching the exit with enemies left only records exitReady for the bonus goals and lets
        // the player walk over it.
        if (0 == this.enemyCount)
          return 3;
        this.exitReady = 1;
        return 0;
      case 7:
        cells[y][x][0] = 0;
        cells[y][x][3] = 0;
        this.drawCellBackground(x, y);
        addScore(this.rewardTable[this.weaponType]);
        return 0;
      case 5:
        if (!ignoreInvincible) {
          return 0;
        }
        // levelSlots[8] selects the item effect: 0 adds a bomb, 1 adds a cell of reach, 7 gives
        // 385 ticks of invincibility, and any other value sets power-up bit 1 << value. Value 4,
        // the remote-detonation bit 16, also shows the detonate soft key the first time it is
        // collected.
        switch (this.levelSlots[8]) {
          case 0:
            this.maxEnergy += 1;
            if (this.maxEnergy > 10)
              this.maxEnergy = 10;
            cells[y][x][0] = 0;
            cells[y][x][3] = 0;
            this.drawCellBackground(x, y);
            break;
          case 1:
            this.maxHealth += 1;
            if (this.maxHealth > 16)
              this.maxHealth = 16;
            cells[y][x][0] = 0;
            cells[y][x][3] = 0;
            this.drawCellBackground(x, y);
            break;
          case 7:
            cells[y][x][0] = 0;
            cells[y][x][3] = 0;
            this.drawCellBackground(x, y);
            this.invincibleTimer = 385;
            break;
          default:
            if ((this.levelSlots[8] == 4) && (!hasFlag(16))) {
              this.setSoftKeys(3, 2);
            }
            addFlag(this.levelSlots[8]);
            cells[y][x][0] = 0;
            cells[y][x][3] = 0;
            this.drawCellBackground(x, y);
        }
        addScore(10);
        return 0;
      case 4:
        // A blast kills only during normal play, and only without invincibility or the
        // blast-immunity bit.
        if (this.invincibleTimer > 0)
          return 0;
        if (this.mode != 20)
          return 0;
        if (hasFlag(64))
          return 0;
        return 2;
      case 3:
        // The player may stand on the bomb just placed at its own cell but is blocked by any other
        // bomb unless bit 32 is set.
        if ((x == this.cursorCol) && (y == this.cursorRow))
          return 0;
        if (hasFlag(32))
          return 0;
        return 1;
      case 2:
        // A breaking block (sub-kind 1) is deadly at the player's own cell; any other block stops
        // movement unless bit 8 is set.
        if ((ignoreInvincible) && (cells[y][x][2] == 1)) {
          if (this.invincibleTimer > 0)
            return 0;
          if (hasFlag(64))
            return 0;
          return 2;
        }
        if (hasFlag(8)) {
          return 0;
        }
        return 1;
    }
    return 0;
  }

  private static void addScore(int score) {
    // The parameter shadows the static field, so the static is qualified with the class name.
    GameScreen.score += score;
    if (GameScreen.score > 99999999) {
      GameScreen.score = 99999999;
    }
  }

  /**
   * Tests the cell ahead of the enemy along its direction. A wall, or a block when the type cannot
   * pass blocks, snaps the enemy one cell back on that axis and returns 1; a bomb snaps it back
   * and returns 4; anything else returns 0. maxCol and maxRow hold the step sign used to move
   * back.
   */
  private int checkEntityMove(int slot, boolean hardBlock)
  {
    int[] enemy = enemies[slot];
    boolean needClamp = false;
    int maxCol = 0;
    int maxRow = 0;
    int col;
    int row;
    switch (enemy[6]) {
      case 0:
        // Leading edge: going up tests the top pixel row, going down the row 16 pixels lower that
        // the sprite's bottom enters; the other axis is rounded to the nearest cell.
        col = (toTile(enemy[2]) + 8) / 16;
        row = toTile(enemy[3]) / 16;
        maxRow = -1;
        break;
      case 1:
        col = (toTile(enemy[2]) + 8) / 16;
        row = (toTile(enemy[3]) + 16) / 16;
        maxRow = 1;
        break;
      case 2:
        col = toTile(enemy[2]) / 16;
        row = (toTile(enemy[3]) + 8) / 16;
        maxCol = -1;
        break;
      case 3:
        col = (toTile(enemy[2]) + 16) / 16;
        row = (toTile(enemy[3]) + 8) / 16;
        maxCol = 1;
        break;
      default:
        col = 0; row = 0;
    }

    // Past the grid edge, the enemy is pulled back by one cell and treated as blocked.
    if (MAX_COLS <= col) {
      enemy[2] = toPixel((col - maxCol) * 16);
      needClamp = true;
    }
    if (MAX_ROWS <= row) {
      enemy[3] = toPixel((row - maxRow) * 16);
      needClamp = true;
    }
    if (needClamp) {
      return 1;
    }
    switch (cells[row][col][0]) {
      case 1:
        // A wall clears hardBlock and falls into the block case, so walls always stop an enemy,
        // while blocks stop only types whose pass flag is 0.
        hardBlock = false;
      case 2:
        if (hardBlock)
          break;
        enemy[2] = toPixel((col - maxCol) * 16);
        enemy[3] = toPixel(row - maxRow << 4);
        return 1;
      case 3:
        enemy[2] = toPixel((col - maxCol) * 16);
        enemy[3] = toPixel(row - maxRow << 4);
        return 4;
    }
    return 0;
  }

  /**
   * One player tick. Returns 1 when the exit is reached with no enemies left, 2 when the death
   * animation finishes, and 0 otherwise. While alive it may place a bomb, moves x and then y with
   * corner sliding, and checks the cell under the sprite centre. In both states it then updates
   * the camera and the edge-run counters.
   */
  private int updatePlayer()
  {
    boolean blockedX = false;
    boolean blockedY = false;
    deltaY = 0;
    deltaX = 0;

    int px = toTile(this.playerX);
    int py = toTile(this.playerY);
    // Cell before moving; it is compared with the cell after moving to update scrollX and scrollY.
    int cellX = withMargin(px) / 16;
    int cellY = withMargin(py) / 16;

    // Fixed-point step per tick: 1408 is 5.5 pixels, and 1792 (with power-up bit 4) is 7 pixels.
    int speed = hasFlag(4) ? 1792 : 1408;

    this.invincibleTimer -= 1;
    if (this.invincibleTimer < 0) {
      this.invincibleTimer = 0;
    }

    switch (this.playerState) {
      case 0:
        if (isKeyHeld(8224)) {
          // Bomb with a 30-tick fuse at the cell under the sprite centre; markCell acts only on an
          // empty or blast cell and only below the bomb limit.
          markCell(cellX, cellY, 30);
        }
        this.cursorCol = (withMargin(toTile(this.playerX)) / 16);
        this.cursorRow = (withMargin(toTile(this.playerY)) / 16);

        if (isKeyHeld(4098))
          deltaX -= speed;
        if (isKeyHeld(16392))
          deltaX += speed;
        if (isKeyHeld(1028))
          deltaY -= speed;
        if (isKeyHeld(65552)) {
          deltaY += speed;
        }
        // Horizontal move first: the leading column is tested at the row under the sprite centre,
        // and a blocked move is pushed flush. Example: moving left from pixel 20 to 14.5 tests
        // column 0, a wall, so x is set back to pixel 16.
        if (0 != deltaX) {
          this.playerX += deltaX;
          int edge;
          int rowRef = withMargin(toTile(this.playerY)) / 16;
          if (deltaX < 0) {
            moveDir = 0;
            edge = toTile(this.playerX) / 16;
            if (1 == checkCell(edge, rowRef, false)) {
              blockedX = true;
              this.playerX = toPixel((edge + 1) * 16);
            }
          } else {
            moveDir = 1;
            edge = (toTile(this.playerX) + 16) / 16;
            if (1 == checkCell(edge, rowRef, false)) {
              blockedX = true;
              this.playerX = toPixel((edge - 1) * 16);
            }
          }

          // slide around corners when only partly blocked
          if (!blockedX) {
            // Two passes of 1.3125-pixel nudges (336 in fixed point) push the player off a pillar
            // corner clipped by its top or bottom edge, so a lane can be entered without
            // pixel-exact alignment.
            for (int i = 0; i < 2; i++) {
              if (1 == checkCell(edge, toTile(this.playerY) / 16, false))
                this.playerY += 336;
              if (1 == checkCell(edge, (toTile(this.playerY) + 16) / 16, false))
                this.playerY -= 336;
            }
          }
        }
        // The vertical move mirrors the horizontal one with the axes swapped, and it uses the x
        // already adjusted above.
        if (0 != deltaY) {
          this.playerY += deltaY;
          int colRef = withMargin(toTile(this.playerX)) / 16;
          int edge;
          if (deltaY < 0) {
            moveDir = 2;
            edge = toTile(this.playerY) / 16;
            if (1 == checkCell(colRef, edge, false)) {
              blockedY = true;
              this.playerY = toPixel((edge + 1) * 16);
            }
          } else {
            moveDir = 3;
            edge = (toTile(this.playerY) + 16) / 16;
            if (1 == checkCell(colRef, edge, false)) {
              blockedY = true;
              this.playerY = toPixel((edge - 1) * 16);
            }
          }

          if (!blockedY) {
            for (int i = 0; i < 2; i++) {
              if (1 == checkCell(toTile(this.playerX) / 16, edge, false))
                this.playerX += 336;
              if (1 == checkCell((toTile(this.playerX) + 16) / 16, edge, false))
                this.playerX -= 336;
            }
          }
        }
        int x = toTile(this.playerX);
        int y = toTile(this.playerY);
        // Final test at the centre cell with ignoreInvincible true, which also collects items
        // there.
        int result = checkCell(withMargin(x) / 16, withMargin(y) / 16, true);
        // Death starts only in normal play and never while the first cheat is active; the
        // animation runs in state 10.
        if ((2 == result) && (20 == this.mode) && (!this.cheatOn)) {
          this.playerState = 10;
          GameCanvas.requestRepaint();
          this.screen.playOnce(18);
          this.setSoftKeys(-1, -1);
          this.walkPhase = 0;
          break;
        }
        // Exit with no enemies left: tick switches to the level-clear mode.
        if (3 == result) {
          return 1;
        }
        if ((0 == deltaY) && (0 == deltaX)) break;
        // The walk frame advances only while moving, cycling 0-3.
        this.walkPhase = (this.walkPhase + 1 & 0x3); break;
      case 10:
        // Death animation: after 13 ticks this returns 2, and tick switches to mode 70.
        this.walkPhase += 1;
        if (12 < this.walkPhase) {
          this.walkPhase = 0;
          return 2;
        }
        break;
    }

    // The camera centres the player, clamped to [0, 496 - width]; with width 240 it ranges from 0
    // to 256.
    this.cameraX = toTile(this.playerX) - this.width / 2;
    if (this.cameraX < 0) {
      this.cameraX = 0;
    }
    if (this.cameraX > 496 - this.width) {
      this.cameraX = (496 - this.width);
    }
    int px2 = withMargin(toTile(this.playerX)) / 16;
    int py2 = withMargin(toTile(this.playerY)) / 16;
    // A change in the same direction extends the run; a change the other way first zeroes a count
    // of the opposite sign. Example: three moves right give scrollX 3, then one move left gives
    // -1.
    if (cellX < px2) {
      if (this.scrollX < 0) {
        this.scrollX = 0;
      }
      this.scrollX += 1;
    } else if (cellX > px2) {
      if (this.scrollX > 0) {
        this.scrollX = 0;
      }
      this.scrollX -= 1;
    }
    if (cellY < py2) {
      if (this.scrollY < 0) {
        this.scrollY = 0;
      }
      this.scrollY += 1;
    } else if (cellY > py2) {
      if (this.scrollY > 0) {
        this.scrollY = 0;
      }
      this.scrollY -= 1;
    }
    // While stage is below 2, any cell away from the border (columns 2-28, rows 2-10) restarts
    // both counters, so a run counts only along the outer lanes.
    if ((this.stage < 2) && (1 < px2) && (px2 < 29) && (1 < py2) && (py2 < 11))
    {
      this.scrollX = 0;
      this.scrollY = 0;
    }

    return 0;
  }

  /**
   * Not drawn in modes 60 and 70. Otherwise the frame is a facing base (right 0, left 3, down 6,
   * up 9) plus the walk cycle 0, 1, 2, 1, or 12 + walkPhase / 2 while dying; the sprite is drawn 3
   * pixels left of and 7 pixels above the position.
   */
  private void drawPlayer(Graphics g) {
    int frame = 0;
    switch (this.mode) {
      case 70:
      case 60:
        return;
    }

    int walkFrames[] = {
      0, 1, 2, 1
    };

    int x = toTile(this.playerX) - 3;
    int y = toTile(this.playerY) - 7;
    switch (this.playerState) {
      case 10:
        frame = 12 + this.walkPhase / 2;
        break;
      case 0:
        switch (moveDir) {
          case 0:
            frame = 3;
            break;
          case 1:
            frame = 0;
            break;
          case 2:
            frame = 9;
            break;
          case 3:
            frame = 6;
            break;
        }

        frame += walkFrames[this.walkPhase];
    }

    drawSprite(g, this.sprites[0], x - this.cameraX, y + this.offsetY, PLAYER_FRAMES[frame][0], PLAYER_FRAMES[frame][1], PLAYER_FRAMES[frame][2], PLAYER_FRAMES[frame][3]);
  }

  /**
   * Drops both arrays before the collection call so the old ones can be reclaimed before the new
   * ones are allocated.
   */
  private static void resetPlayerShots()
  {
    playerShots = (byte[][])null;
    enemyShots = (byte[][])null;
    System.gc();
    playerShots = new byte[16][4];
    enemyShots = new byte[16][4];
  }

  /**
   * Frees each overlay once its count reaches 0; a start value of 8 makes it last eight ticks.
   */
  private static void tickEnemyShotTimers() {
    for (int i = 0; i < 16; i++) {
      byte[] shot = enemyShots[i];
      if (0 == shot[0]) continue;
      shot[3] = (byte)(shot[3] - 1);
      if (0 < shot[3]) continue;
      shot[0] = 0;
    }
  }

  private static void clearPlayerShots() {
    for (int i = 0; i < 16; i++) {
      playerShots[i][0] = 0;
    }
  }

  /**
   * Fills the first free slot; when all 16 are used it returns false and the entry is dropped.
   * Values are stored as bytes, which hold cell coordinates below 30.
   */
  private static boolean addPlayerShot(int x, int y, int power)
  {
    int slot = -1;
    for (int i = 0; i < 16; i++) {
      if (playerShots[i][0] != 0) continue;
      slot = i;
      break;
    }

    if (slot == -1) {
      return false;
    }
    byte[] shot = playerShots[slot];
    shot[0] = 1;
    shot[1] = (byte)x;
    shot[2] = (byte)y;
    shot[3] = (byte)power;

    return true;
  }

  /**
   * Same first-free-slot scheme as addPlayerShot, for the blast-overlay list.
   */
  private static boolean addEnemyShot(int x, int y, int power)
  {
    int slot = -1;
    for (int i = 0; i < 16; i++) {
      if (0 != enemyShots[i][0]) continue;
      slot = i;
      break;
    }

    if (slot == -1) {
      return false;
    }
    byte[] shot = enemyShots[slot];
    shot[0] = 1;
    shot[1] = (byte)x;
    shot[2] = (byte)y;
    shot[3] = (byte)power;

    return true;
  }

  private void drawPlayerShots(Graphics g) {
    int frame = 0;
    for (int i = 0; i < 16; i++) {
      byte[] shot = playerShots[i];
      if (0 == shot[0]) {
        continue;
      }
      // Bomb sprites use PLAYER_FRAMES 19 + frame, at the cell's pixel position shifted by the
      // camera and the playfield offset.
      int x = shot[1] * 16;
      int y = shot[2] * 16;
      frame = 19 + shot[3];
      drawSprite(g,
        this.sprites[0],
        x - this.cameraX,
        y + this.offsetY,
        PLAYER_FRAMES[frame][0],
        PLAYER_FRAMES[frame][1],
        PLAYER_FRAMES[frame][2],
        PLAYER_FRAMES[frame][3]
      );
    }
  }

  private void drawEnemyShots(Graphics g) {
    int frame = 0;
    for (int i = 0; i < 16; i++) {
      byte[] shot = enemyShots[i];
      if (0 == shot[0]) {
        continue;
      }
      int x = shot[1];
      int y = shot[2];

      byte[] cell = cells[y][x];
      // No overlay is drawn while the cell is still a blast centre (kind 4, sub-kind 0), whose
      // look comes from the page image; otherwise the frame is 7 + remaining ticks.
      if ((cell[0] == 4) && (cell[2] == 0)) continue;
      x *= 16;
      y *= 16;
      frame = 7 + shot[3];
      drawSprite(g,
        this.sprites[2],
        x - this.cameraX,
        y + this.offsetY,
        TILE_FRAMES[frame][0],
        TILE_FRAMES[frame][1],
        TILE_FRAMES[frame][2],
        TILE_FRAMES[frame][3]
      );
    }
  }

  private static void resetEnemies()
  {
    // Reallocates all eleven enemy slots as zeros (state 0 is free) and the two-int hitCell.
    enemies = (int[][])null;
    hitCell = null;
    System.gc();
    enemies = new int[11][11];

    hitCell = new int[2];
  }

  /**
   * Places ten walking enemies of one type on random free cells, removing each cell from the list;
   * freeCellCount must stay at least 1 for every draw.
   */
  private void spawnFromPool(int type) {
    for (int i = 0; i < 10; i++) {
      int idx = randomBelow(freeCellCount);
      short c = shuffledCells[idx];
      int x = cellIndex[c] % MAX_COLS;
      int y = (cellIndex[c] - x) / MAX_COLS;
      spawnEnemy(x, y, type, 10);
      // Removal shifts later indices left by one, so the picked index disappears and the first
      // freeCellCount entries stay distinct. Example: [0, 1, 2, 3] with index 1 picked becomes [0,
      // 2, 3, 3], with a count of 3.
      for (int j = idx; j < 255; j++) {
        shuffledCells[j] = shuffledCells[(j + 1)];
      }
      freeCellCount -= 1;
    }
  }

  /**
   * Timed-round spawn on one random free cell. It is skipped, and the cell stays in the list, when
   * either the cell's column or its row is within one of the player's.
   */
  private void spawnNearPlayer()
  {
    int px = (toTile(this.playerX) + 8) / 16;
    int py = (toTile(this.playerY) + 8) / 16;

    if (freeCellCount <= 0) {
      return;
    }

    int idx = randomBelow(freeCellCount);
    short c = shuffledCells[idx];
    int x = cellIndex[c] % MAX_COLS;
    int y = (cellIndex[c] - x) / MAX_COLS;

    int dx = Math.abs(px - x);
    int dy = Math.abs(py - y);
    if ((dx < 2) || (dy < 2)) {
      return;
    }

    spawnEnemy(x, y, enemyBudget, 10);

    for (int j = idx; j < 255; j++) {
      shuffledCells[j] = shuffledCells[(j + 1)];
    }
    freeCellCount -= 1;
  }

  private void spawnInitialEnemies()
  {
    // Places levelSlots[type] enemies for each of the eight types. Each chosen cell is marked as
    // wall so the next buildFreeList leaves it out, which keeps placeStartCells from putting
    // blocks on enemies; resetGrid later clears those marks.
    for (int type = 0; type < 8; type++) {
      for (int i = 0; i < levelSlots[type]; i++) {
        int idx = randomBelow(freeCellCount);
        short c = shuffledCells[idx];
        int x = cellIndex[c] % MAX_COLS;
        int y = (cellIndex[c] - x) / MAX_COLS;

        spawnEnemy(x, y, type, 10);
        cells[y][x][0] = 1;

        for (int j = idx; j < 255; j++) {
          shuffledCells[j] = shuffledCells[(j + 1)];
        }
        freeCellCount -= 1;
      }
    }
  }

  /**
   * Takes the first free slot of eleven and returns false when all are used. The direction is
   * random; facing (enemy[8]) follows horizontal directions (left 1, right 0) and is random for
   * vertical ones. A timer of 0 lets state 50 count up to 11.
   */
  private boolean spawnEnemy(int x, int y, int type, int state)
  {
    int slot = -1;
    for (int i = 0; i < 11; i++) {
      if (enemies[i][0] != 0) continue;
      slot = i;
      break;
    }

    if (slot == -1)
      return false;
    int[] enemy = enemies[slot];
    enemy[0] = state;
    enemy[1] = type;
    enemy[2] = (enemy[4] = toPixel(x * 16));
    enemy[3] = (enemy[4] = toPixel(y * 16));
    enemy[9] = 0;
    enemy[7] = randomBelow(6);
    enemy[6] = randomBelow(4);
    enemy[8] = (enemy[6] == 2 ? 1 : enemy[6] == 3 ? 0 : randomBelow(2));

    return true;
  }

  /**
   * Advances each used slot one tick through its state and recounts enemyCount. Walking enemies
   * move, bounce off walls and bombs, may pick a new path at free intersections, and switch to the
   * hit state on entering a blast or a breaking block.
   */
  private void updateEnemies() {
    int px = (toTile(this.playerX) + 8) / 16;
    int py = (toTile(this.playerY) + 8) / 16;
    this.enemyCount = 0;
    for (int slot = 0; slot < 11; slot++) {
      int[] enemy = enemies[slot];
      if (0 == enemy[0]) {
        continue;
      }
      this.enemyCount += 1;

      int dx = 0;
      int dy = 0;

      // sub-tile offsets after and before the step; a wrap means a tile boundary was crossed
      int maxCrossA = 0;
      int maxCrossB = 0;

      int type = enemy[1];
      int speed = getEntityWidth(type);
      switch (enemy[0]) {
        case 10:
          // The animation counter cycles 0-7; drawEnemies halves it to get four walk frames.
          enemy[7] = (enemy[7] + 1 & 0x7);
          switch (enemy[6]) {
            case 0:
              dy = -speed;
              break;
            case 1:
              dy = speed;
              break;
            case 2:
              dx = -speed;
              break;
            case 3:
              dx = speed;
              break;
          }

          enemy[4] = enemy[2];
          enemy[5] = enemy[3];
          enemy[2] += dx;
          enemy[3] += dy;

          int hit = checkEntityMove(slot, getEntityCost(type) == 1);
          // Blocked: pick any new direction at random.
          if (hit == 1) {
            enemy[6] = randomBelow(4);
            enemy[8] = (enemy[6] == 2 ? 1 : enemy[6] == 3 ? 0 : randomBelow(2));
          }
          else if (hit == 4) {
            if (enemy[6] < 2) {
              enemy[6] = (enemy[6] + 1 & 1);
              enemy[8] = randomBelow(2);
            }
            else {
              enemy[6] = (2 + (enemy[6] + 1 & 1));
              enemy[8] = (enemy[6] == 2 ? 1 : enemy[6] == 3 ? 0 : randomBelow(2));
            }

          }
          else
          {
            // skipTurn records that a chase or random choice has already turned the enemy at this
            // intersection.
            boolean skipTurn = false;
            switch (enemy[6]) {
              case 0:
                // The & 0xF values are the sub-cell pixel offsets, ordered so that A > B exactly
                // when the step crossed a multiple of 16. Example moving down: before 30 (offset
                // 14), after 32 (offset 0); 14 > 0, so the enemy has just aligned with a new cell.
                maxCrossA = toTile(enemy[3]) + 16 & 0xF;
                maxCrossB = toTile(enemy[5]) + 16 & 0xF;
                break;
              case 1:
                maxCrossA = toTile(enemy[5]) & 0xF;
                maxCrossB = toTile(enemy[3]) & 0xF;
                break;
              case 2:
                maxCrossA = toTile(enemy[2]) + 16 & 0xF;
                maxCrossB = toTile(enemy[4]) + 16 & 0xF;
                break;
              case 3:
                maxCrossA = toTile(enemy[4]) & 0xF;
                maxCrossB = toTile(enemy[2]) & 0xF;
            }

            if (maxCrossA > maxCrossB) {
              int col = (withMargin(toTile(enemy[2])) / 16);
              int row = (withMargin(toTile(enemy[3])) / 16);
              // only free intersections allow a turn
              if ((0 != (col & 0x1)) && (0 != (row & 0x1))) {
                // Offset to the player's cell. A chase is allowed only when both distances are
                // within the type's chase range and a 0-127 roll reaches its chase threshold.
                int dpx = px - col;
                int dpy = py - row;
                int adx = Math.abs(dpx);
                int ady = Math.abs(dpy);

                if ((adx <= getEntityDelay(type)) && (ady <= getEntityDelay(type)) && (getEntityChance(type) <= randomBelow(128)))
                {
                  // Even when chasing, a roll above 128 - range / 2 turns at random instead.
                  // Example: with range 64, rolls 97-127 do so, 31 chances in 128.
                  if (randomBelow(128) > 128 - (getEntityRange(type) >> 1)) {
                    enemy[6] = randomBelow(4);
                    enemy[8] = (enemy[6] == 2 ? 1 : enemy[6] == 3 ? 0 : randomBelow(2));

                    skipTurn = true;
                  }
                  else if ((adx <= ady) && (0 != dpy))
                  {
                    // A vertical chase needs the player farther away vertically, or in the same
                    // column; with equal nonzero distances no chase turn is made.
                    if ((adx < ady) || (0 == dpx))
                    {
                      if (dpy < 0) {
                        enemy[6] = 0;
                        enemy[8] = randomBelow(2);
                        skipTurn = true;
                      } else if (dpy > 0) {
                        enemy[6] = 1;
                        enemy[8] = randomBelow(2);
                        skipTurn = true;
                      }
                    }
                  }
                  else
                  {
                    // A horizontal chase sets the facing to match: left 1, right 0.
                    if (dpx < 0) {
                      enemy[6] = 2;
                      enemy[8] = 1;
                      skipTurn = true;
                    } else if (dpx > 0) {
                      enemy[6] = 3;
                      enemy[8] = 0;
                      skipTurn = true;
                    }
                  }

                }

                if (skipTurn)
                {
                  // Turning snaps the enemy onto the intersection cell so the new direction starts
                  // aligned; toPixel(col) * 16 equals toPixel(col * 16).
                  enemy[2] = (toPixel(col) * 16);
                  enemy[3] = (toPixel(row) * 16);
                }
                else if (randomBelow(128) > 128 - getEntityRange(type))
                {
                  // Without a chase turn, a roll above 128 - range gives a random turn at this
                  // intersection.
                  enemy[2] = (toPixel(col) * 16);
                  enemy[3] = (toPixel(row) * 16);

                  enemy[6] = randomBelow(4);
                  enemy[8] = (enemy[6] == 2 ? 1 : enemy[6] == 3 ? 0 : randomBelow(2));
                }
              }
            }

          }

          // Hit test at the sprite centre: only a blast or a breaking block hits; anything else
          // keeps the enemy walking.
          int safeX = toTile(enemy[2]) + 8;
          int safeY = toTile(enemy[3]) + 8;
          byte[] cell = cells[(safeY / 16)][(safeX / 16)];
          if ((cell[0] != 4) && ((cell[0] != 2) || (cell[2] != 1))) {
            continue;
          }

          this.alertFlag = 1;

          // Hit: pause 15 ticks, with the points index set to the type's base plus the chain
          // length so far; the chain is capped at 18.
          enemy[0] = 20;
          enemy[9] = 15;
          enemy[10] = (getEntityType(type) + this.comboCount);
          this.comboCount += 1;

          if (this.comboCount <= 18) {
            continue;
          }
          this.comboCount = 18;
          break;
        case 20:
          enemy[9] = (enemy[9] - 1);
          if (0 < enemy[9]) {
            continue;
          }
          // The end of the pause starts an eight-tick dying animation and ends the chain for later
          // hits.
          enemy[0] = 30;
          enemy[7] = 0;
          this.comboCount = 0;
          break;
        case 30:
          enemy[7] += 1;
          if (8 > enemy[7]) {
            continue;
          }
          enemy[0] = 40;
          enemy[7] = 0;
          enemy[9] = 15;
          // Points are added when the dying animation ends, and the value stays on screen for 15
          // ticks before the slot is freed.
          addScore(this.pointValues[enemy[10]]);
          break;
        case 40:
          enemy[9] = (enemy[9] - 1);
          if (0 < enemy[9])
            continue;
          enemy[0] = 0;
          enemy[7] = 0;
          break;
        case 50:
          // Emerging enemies wait 11 ticks (from timer 0) without being drawn, then start walking.
          enemy[9] += 1;
          if (11 > enemy[9]) {
            continue;
          }
          enemy[0] = 10;
        }

      }
  }

  /**
   * Kills the player when a walking enemy's 8x8 box, inset 2 pixels, overlaps the player's 8x8
   * box, inset 4 pixels. Enemies in other states are harmless, and no check is made during
   * invincibility or the death animation.
   */
  private void checkEnemyCollision()
  {
    if (0 < this.invincibleTimer)
      return;
    int px = toTile(this.playerX);
    int py = toTile(this.playerY);
    if (0 != this.playerState) {
      return;
    }
    for (int i = 0; i < 11; i++) {
      int[] enemy = enemies[i];
      if (10 != enemy[0]) {
        continue;
      }
      if (!overlaps(px + 4, py + 4, 8, 8, toTile(enemy[2]) + 2, toTile(enemy[3]) + 2, 8, 8))
      {
        continue;
      }
      this.playerState = 10;
      GameCanvas.requestRepaint();
      this.screen.playOnce(18);
      this.setSoftKeys(-1, -1);
      this.walkPhase = 0;
      return;
    }
  }

  private void drawEnemies(Graphics g)
  {
    // Frame per state: walking uses the walk cycle and hit uses frame 4, both offset by type * 5;
    // dying uses the shared frames 40-43; the points state draws the award times 100 as text;
    // emerging enemies are not drawn.
    int frame = 0;
    for (int i = 0; i < 11; i++) {
      int[] enemy = enemies[i];
      if (0 == enemy[0]) {
        continue;
      }
      int x = toTile(enemy[2]);
      int y = toTile(enemy[3]);
      switch (enemy[0]) {
        case 10:
          frame = enemy[7] >> 1;
          break;
        case 50:
          continue;
        case 20:
          frame = 4;
          break;
        case 30:
          frame = 40 + (enemy[7] >> 1);
          break;
        case 40:
          this.smallFont.drawString(g, String.valueOf(this.pointValues[enemy[10]] * 100), x - this.cameraX, y + this.offsetY, 20);

          continue;
      }

      if (30 != enemy[0]) {
        frame += enemy[1] * 5;
      }
      drawSprite(g,
        this.sprites[1],
        x - this.cameraX,
        y + this.offsetY,
        ENEMY_FRAMES[frame][0],
        ENEMY_FRAMES[frame][1],
        ENEMY_FRAMES[frame][2],
        ENEMY_FRAMES[frame][3]
      );
    }
  }

  /**
   * Processes every interior cell with a nonzero countdown. A cell whose bit 0 was set by
   * damageCell skips one decrement and only clears the bit. Otherwise the count drops by one and
   * the cell's animation is drawn; at zero, breaking blocks and blasts become empty floor, and
   * bombs explode.
   */
  private void updateCells()
  {
    for (int y = 1; y < 12; y++) {
      for (int x = 1; x < 30; x++) {
        byte[] cell = cells[y][x];
        if (0 == cell[1])
          continue;
        if (0 != bitAnd(cell[3], 1))
        {
          switch (cell[0]) {
            case 3:
              // Bombs still join the per-tick draw list during the skipped tick, so they stay
              // visible.
              addPlayerShot(x, y, cell[1] >> 1 & 0x3);
          }
          cell[3] = (byte)(cell[3] & 0xFFFFFFFE);
        } else {
          cell[1] = (byte)(cell[1] - 1);

          switch (cell[0]) {
            case 2:
              if (cell[2] != 1) break;
              drawCellTurret(x, y, cell[1]); break;
            case 3:
              // With bit 16, a bomb's count never falls below 16 except through clearMark.
              // Example: 30 counts down to 15, is lifted to 31, and repeats, so the bomb waits for
              // remote detonation.
              if ((hasFlag(16)) && (cell[1] >= 2) && (cell[1] < 16))
                cell[1] = (byte)(cell[1] + 16);
              // The last ticks before exploding use bomb frame 2; otherwise the frame is (count >>
              // 1) & 3, a four-frame pulse.
              if (cell[1] < 4) {
                addPlayerShot(x, y, 2);
              } else
                addPlayerShot(x, y, cell[1] >> 1 & 0x3);
              break;
            case 4:
              drawCellEffect(x, y, cell[2], cell[1]);
              break;
          }

          if (cell[1] <= 0) {
            switch (cell[0]) {
              // A block falls through to the clear case only once it is breaking (sub-kind 1).
              case 2:
                if (cell[2] != 1) break;
              case 4:
                cell[0] = 0;
                cell[1] = 0;
                this.drawCellBackground(x, y);
                break;
              case 3:
                explodeCell(x, y, false);
                // Exploding frees the bomb's place in the bomb count, which is kept at zero or
                // above.
                activeBombs -= 1;
                if (activeBombs >= 0) break;
                activeBombs = 0;
            }
          }
        }
      }
    }
  }

  /**
   * Acts only below the bomb limit. On an empty cell it places a bomb with the given fuse and
   * queues it in marks for remote-detonation order; on a blast cell it starts an explosion there
   * at once without adding to the bomb count.
   */
  private void markCell(int x, int y, int timer) {
    if (activeBombs >= this.maxEnergy) {
      return;
    }

    byte[] cell = cells[y][x];
    switch (cell[0]) {
      case 0:
        cell[0] = 3;
        cell[1] = (byte)timer;
        addMark(x, y);

        activeBombs += 1;
        break;
      case 4:
        explodeCell(x, y, true);
    }
  }

  /** The level is drawn into two 240-pixel-wide pages of 15 columns each. */
  private void drawCellBackground(int x, int y)
  {
    // Example: column 17 is on page 1, at x 17 * 16 - 240 = 32.
    int page = x / 15;
    int pageX = page * 240;
    fillCell(this.levelGraphics[page], x * 16 - pageX, y * 16);
  }

  private static void fillCell(Graphics g, int x, int y) {
    // Paints one 16-pixel cell with the floor colour used by resetGrid, erasing what was there.
    g.setColor(5283840);
    g.fillRect(x, y, 16, 16);
  }

  /**
   * Draws into the page image so the item persists: kind 5 uses the level's item frame, 6 the exit
   * frame 14, and 7 the collectible frame 8 + weaponType; other kinds draw nothing.
   */
  private void drawCellItem(int x, int y, int kind)
  {
    int frame;
    int page = x / 15;
    int pageX = page * 240;
    switch (kind) {
      case 5:
        frame = 0 + this.levelSlots[8];
        break;
      case 6:
        frame = 14;
        break;
      case 7:
        frame = 8 + this.weaponType;
        break;
      default:
        return;
    }
    drawCellBackground(x, y);

    drawSprite(this.levelGraphics[page],
      this.sprites[3],
      x * 16 - pageX,
      y * 16,
      ITEM_FRAMES[frame][0],
      ITEM_FRAMES[frame][1],
      ITEM_FRAMES[frame][2],
      ITEM_FRAMES[frame][3]
    );
  }

  /**
   * Breaking-block animation drawn into the page: nothing for counts above 7, frame 2 for counts
   * 4-7, then frames 3-6 as the count falls to 0.
   */
  private void drawCellTurret(int x, int y, int phase)
  {
    int frame = 0;
    if (phase > 7) {
      return;
    }
    frame = 4 - (phase > 4 ? 4 : phase);
    frame = 2 + frame;
    int page = x / 15;
    int pageX = page * 240;

    fillCell(this.levelGraphics[page], x * 16 - pageX, y * 16);

    drawSprite(this.levelGraphics[page],
      this.sprites[2],
      x * 16 - pageX,
      y * 16,
      TILE_FRAMES[frame][0],
      TILE_FRAMES[frame][1],
      TILE_FRAMES[frame][2],
      TILE_FRAMES[frame][3]
    );
  }

  /**
   * Blast sprite chosen by sub-kind: 0 centre (base 7), 1 or 2 horizontal arm (49), 4 or 8
   * vertical arm (42); with end bit 16 added, 17 left end (28), 18 right end (35), 20 up end (14),
   * 24 down end (21). The remaining count 0-6 is added as the frame, and 7 or more draws nothing.
   */
  private void drawCellEffect(int x, int y, int kind, int frame)
  {
    int page = x / 15;
    int pageX = page * 240;
    int base = 0;
    if (7 <= frame) {
      return;
    }
    switch (kind)
    {
      case 0:
        base = 7;
        break;
      case 24:
        base = 21;
        break;
      case 20:
        base = 14;
        break;
      case 4:
      case 8:
        base = 42;
        break;
      case 18:
        base = 35;
        break;
      case 17:
        base = 28;
        break;
      case 1:
      case 2:
        base = 49;
    }

    int index = base + frame;
    fillCell(this.levelGraphics[page], x * 16 - pageX, y * 16);

    drawSprite(this.levelGraphics[page],
      this.sprites[2],
      x * 16 - pageX,
      y * 16,
      TILE_FRAMES[index][0],
      TILE_FRAMES[index][1],
      TILE_FRAMES[index][2],
      TILE_FRAMES[index][3]
    );
  }

  /**
   * Applies one blast step to cell (x, y); true stops the arm there, false lets it continue. Walls
   * stop it; a block starts breaking or reveals what it hides; a bomb explodes next tick; a hit on
   * the exit or the item sets hitFlag; an empty or blast cell becomes a blast piece, given the end
   * bit when stop is set. The enemy flag sets bit 0 for a one-tick delay.
   */
  private boolean damageCell(int x, int y, int kind, boolean stop, boolean enemy, boolean drawEffect) {
    byte[] cell = cells[y][x];
    if ((cell[0] != 0) && (cell[0] != 4)) {
      if (cell[0] == 2) {
        // A hidden exit or item replaces the block at once and counts as a cleared block, without
        // the breaking animation.
        if ((cell[3] & 0x10) != 0) {
          cell[3] = 0;
          cell[0] = 6;
          cell[1] = 0;
          this.clearedCount += 1;
          drawCellItem(x, y, 6);
        } else if ((cell[3] & 0x20) != 0) {
          cell[3] = 0;
          cell[0] = 5;
          cell[1] = 0;
          this.clearedCount += 1;
          drawCellItem(x, y, 5);
        } else if (cell[2] != 1) {
          cell[2] = 1;
          this.clearedCount += 1;
          cell[1] = 7;
        }

        if (enemy) {
          cell[3] |= 1;
        }
        return true;
      }if (cell[0] == 3) {
        cell[1] = 1;
        if (enemy) {
          cell[3] |= 1;
        }
        return true;
      }if (cell[0] == 6) {
        this.hitFlag = 1;
        this.hitCell[0] = x;
        this.hitCell[1] = y;

        // Blasts reaching the exit are counted for goal 5, capped at 8.
        this.comboHits += 1;
        if (this.comboHits >= 8) {
          this.comboHits = 8;
        }
        return true;
      }if (cell[0] == 5) {
        this.hitFlag = 1;
        this.hitCell[0] = x;
        this.hitCell[1] = y;

        // A blast destroys a revealed item, and the cell returns to floor.
        cells[y][x][0] = 0;
        this.drawCellBackground(x, y);
        return true;
      }
      return true;
    }

    if (cell[0] == 4) {
      cell[0] = 4;
      // An existing blast arm takes the new direction; a blast centre (sub-kind 0) keeps its look
      // and stops the arm unless drawEffect is set.
      if (cell[2] != 0) {
        cell[2] = (byte)kind;
        cell[1] = 7;
      } else {
        if (!drawEffect) {
          return true;
        }
        cell[2] = (byte)kind;
        cell[1] = 7;
      }
    } else {
      cell[0] = 4;
      cell[1] = 7;
      cell[2] = (byte)kind;
    }

    if (enemy) {
      cell[3] |= 1;
    }

    if (stop) {
      cell[2] |= 16;
      this.drawCellEffect(x, y, cell[2], cell[1]);

      return true;
    }

    this.drawCellEffect(x, y, cell[2], cell[1]);

    return false;
  }

  /**
   * Turns the bomb cell into a blast centre, counts the explosion and adds an eight-tick overlay,
   * then runs an arm in each direction for up to maxHealth cells. An arm stops at the border, at
   * any cell damageCell reports as stopping, or at its last cell, which gets the end piece.
   * Example: with reach 2 at (3, 1), the up arm stops at once because row 0 is the border.
   */
  private void explodeCell(int x, int y, boolean drawEffect)
  {
    byte[] cell = cells[y][x];
    int power = this.maxHealth;

    cell[0] = 4;
    cell[1] = 7;
    cell[2] = 0;

    this.killCount += 1;
    if (this.killCount > 256) {
      this.killCount = 256;
    }
    drawCellEffect(x, y, 0, cell[1]);
    addEnemyShot(x, y, 8);

    if (this.gameState.controlMode == 2) {
      this.screen.playOnce(11);
    }

    for (int i = 1; i <= power; i++) {
      if ((x - i < 1) || (damageCell(x - i, y, 1, i == power, drawEffect, drawEffect))) break;
    }
    for (int i = 1; i <= power; i++) {
      if ((y - i < 1) || (damageCell(x, y - i, 4, i == power, drawEffect, drawEffect))) break;
    }
    for (int i = 1; i <= power; i++) {
      if ((x + i >= 30) || (damageCell(x + i, y, 2, i == power, true, drawEffect))) break;
    }
    for (int i = 1; i <= power; i++) {
      if (y + i >= 13) break;
      if (damageCell(x, y + i, 8, i == power, true, drawEffect))
        break;
    }
  }

  private static void resetMarks()
  {
    // A fresh queue of 16 empty entries (column 0).
    marks = (byte[][])null;
    System.gc();
    marks = new byte[16][2];
  }

  private static void addMark(int x, int y) {
    for (int i = 0; i < 16; i++) {
      if (0 == marks[i][0]) {
        marks[i][0] = (byte)x;
        marks[i][1] = (byte)y;
        return;
      }
    }
  }

  /**
   * Remote detonation: the first queued entry that is still a bomb gets count 1 and explodes on
   * the next updateCells pass. Earlier entries that are no longer bombs are passed over and left
   * for compactMarks.
   */
  private static void clearMark() {
    for (int i = 0; i < 16; i++) {
      if (0 == marks[i][0])
        continue;
      byte[] cell = cells[marks[i][1]][marks[i][0]];
      if (cell[0] == 3) {
        cell[1] = 1;
        marks[i][0] = 0;
        return;
      }
    }
  }

  /**
   * Called every play tick. An empty slot, or an entry whose cell is no longer a bomb, is replaced
   * by the following entry, so live bombs drift toward the front in placement order.
   */
  private static void compactMarks()
  {
    for (int i = 0; i < 15; i++) {
      if (0 == marks[i][0]) {
        marks[i][0] = marks[(i + 1)][0];
        marks[i][1] = marks[(i + 1)][1];
        marks[(i + 1)][0] = 0;
        continue;
      }

      byte[] cell = cells[marks[i][1]][marks[i][0]];
      if (cell[0] == 3) continue;
      marks[i][0] = marks[(i + 1)][0];
      marks[i][1] = marks[(i + 1)][1];
      marks[(i + 1)][1] = 0;
      marks[(i + 1)][0] = 0;
    }
  }

  /**
   * Starts a session from the snapshot after clearing it: the limits become 1 through applyLimits
   * and stageNumber becomes 2. It then opens the timed round when pendingLevel is set, and the
   * main menu otherwise.
   */
  private void loadLevel() {
    System.gc();
    if (null == this.levelSlots) {
      this.levelSlots = new int[10];
    }
    for (int i = 0; i < this.levelSlots.length; i++) {
      this.levelSlots[i] = 0;
    }
    createLevelImages();

    this.resetSavedProgress();

    this.maxHealth = this.savedMaxHealth;
    this.maxEnergy = this.savedMaxEnergy;
    flags = this.savedFlags;
    score = this.savedScore;
    this.levelIndex = this.savedLevel;
    this.stageNumber = this.savedStage;

    applyLimits(false);

    this.menuOpen = false;
    this.menuCursor = 0;

    if (0 < this.pendingLevel) {
      enemyBudget = this.pendingLevel - 1;
      this.setMode(31);
    } else {
      this.setMode(10);
    }

    this.setSoftKeys(5, 4);
    System.gc();
  }

  /**
   * Rebuilds the list from every empty cell in rows 1-12 and columns 1-29, leaving out the corner
   * where both x < minX and y < minY. Example: (3, 3) leaves out cells (1..2, 1..2), keeping the
   * start area free. shuffledCells is reset to the identity 0..255.
   */
  private static void buildFreeList(int minX, int minY) {
    System.gc();
    if (null == cellIndex) {
      cellIndex = new short[256];
    }
    if (null == shuffledCells) {
      shuffledCells = new short[256];
    }
    int count = 0;
    for (int y = 1; y < 13; y++) {
      for (int x = 1; x < 30; x++) {
        byte[] cell = cells[y][x];
        if (cell[0] != 0)
          continue;
        if ((x < minX) && (y < minY)) {
          continue;
        }
        cellIndex[count] = ((short)(y * MAX_COLS + x));
        count++;
      }
    }

    freeCellCount = count;
    for (int j = count; j < 256; j++) {
      // Entries past count are -1; picks never reach them while the chosen index stays below
      // freeCellCount.
      cellIndex[j] = -1;
    }
    for (int j = 0; j < 256; j++) {
      shuffledCells[j] = ((short)j);
    }
  }

  /**
   * Places 52 + 2 * levelIndex blocks, then one hiding the exit (flag 0x10) and one hiding the
   * item (0x20). targetCount is the total, for example 54 at level 0, and the free list must hold
   * at least that many cells.
   */
  private void placeStartCells() {
    int max = 52 + (this.levelIndex << 1);
    this.targetCount = (max + 2);

    for (int i = 0; i < max; i++) {
      int idx = randomBelow(freeCellCount);
      short c = shuffledCells[idx];
      int x = cellIndex[c] % MAX_COLS;
      int y = (cellIndex[c] - x) / MAX_COLS;
      cells[y][x][0] = 2;
      cells[y][x][2] = 0;
      cells[y][x][3] = 0;

      for (int j = idx; j < 255; j++) {
        shuffledCells[j] = shuffledCells[(j + 1)];
      }
      freeCellCount -= 1;
    }

    int idx = randomBelow(freeCellCount);
    short c = shuffledCells[idx];
    int x = cellIndex[c] % MAX_COLS;
    int y = (cellIndex[c] - x) / MAX_COLS;
    cells[y][x][0] = 2;
    cells[y][x][2] = 0;
    cells[y][x][3] = 16;

    for (int j = idx; j < 255; j++) {
      shuffledCells[j] = shuffledCells[(j + 1)];
    }
    freeCellCount -= 1;

    idx = randomBelow(freeCellCount);
    c = shuffledCells[idx];
    x = cellIndex[c] % MAX_COLS;
    y = (cellIndex[c] - x) / MAX_COLS;
    cells[y][x][0] = 2;
    cells[y][x][2] = 0;
    cells[y][x][3] = 32;

    for (int j = idx; j < 255; j++) {
      shuffledCells[j] = shuffledCells[(j + 1)];
    }
    freeCellCount -= 1;
  }

  /**
   * Creates the two page images and their graphics on first use; later calls keep the existing
   * ones.
   */
  private static void createLevelImages() {
    if (null == levelImages) {
      levelImages = new Image[2];
    }
    if (null == levelGraphics) {
      levelGraphics = new Graphics[2];
    }
    for (int i = 0; i < 2; i++) {
      if (null == levelImages[i]) {
        levelImages[i] = Image.createImage(240, 208);
      }
      if (null == levelGraphics[i])
        levelGraphics[i] = levelImages[i].getGraphics();
    }
  }

  /**
   * Clears both pages to the floor colour and every cell to 0, then sets walls on column 0 and
   * rows 0 and 12, and adds the pillars.
   */
  private static void resetGrid()
  {
    for (int i = 0; i < 2; i++) {
      GameScreen.levelGraphics[i].setColor(5283840);
      GameScreen.levelGraphics[i].fillRect(0, 0, GameScreen.levelImages[i].getWidth(), GameScreen.levelImages[i].getHeight());
    }

    System.gc();
    if (null == cells) {
      cells = new byte[13][30][4];
    }
    else {
      for (int i = 0; i < cells.length; i++) {
        for (int j = 0; j < cells[i].length; j++) {
          for (int k = 0; k < cells[i][j].length; k++) {
            cells[i][j][k] = 0;
          }
        }
      }
    }

    for (int i = 0; i < 13; i++) {
      cells[i][0][0] = 1;
    }
    for (int i = 0; i < 30; i++) {
      cells[0][i][0] = 1;
      cells[12][i][0] = 1;
    }
    // fixed pillars on every even row and column
    for (int i = 1; i < 12; i++) {
      for (int j = 1; j < 30; j++) {
        if ((1 == (i & 0x1)) || (1 == (j & 0x1))) {
          continue;
        }
        cells[i][j][0] = 1;
      }
    }
  }

  /**
   * Draws each nonempty cell into its page with TILE_FRAMES[kind - 1]; empty cells keep the floor
   * colour.
   */
  private void drawGrid() {
    for (int x = 0; x < 30; x++) {
      int page = x / 15;
      int pageX = page * 240;

      for (int y = 0; y < 13; y++) {
        if (0 == cells[y][x][0])
          continue;
        int cellKind = cells[y][x][0] - 1;

        drawSprite(this.levelGraphics[page],
          this.sprites[2],
          x * 16 - pageX,
          y * 16,
          TILE_FRAMES[cellKind][0],
          TILE_FRAMES[cellKind][1],
          TILE_FRAMES[cellKind][2],
          TILE_FRAMES[cellKind][3]
        );
      }
    }
  }

  /**
   * Unpacks the current levelData word three bits per slot, lowest bits first. Example: a word of
   * 29 (3 * 8 + 5) gives slot 0 = 5, slot 1 = 3 and zeros after. The per-level goal counters are
   * also cleared.
   */
  private void loadLevelData()
  {
    int raw = this.levelData[this.levelIndex];

    for (int i = 0; i < 10; i++) {
      this.levelSlots[i] = (raw & 0x7);
      raw /= 8;
    }

    this.weaponType = this.levelSlots[9];

    this.comboHits = 0;
    this.killCount = 0;
    this.clearedCount = 0;
    this.exitReady = 0;
    this.alertFlag = 0;
    this.stage = 0;
  }

  /**
   * Places the goal reward on a random empty interior cell and draws it into the page; checkCell
   * pays rewardTable[weaponType] when the player steps on it.
   */
  private void spawnCollectible() {
    buildFreeList(0, 0);

    int idx = randomBelow(freeCellCount);
    short c = shuffledCells[idx];
    int x = cellIndex[c] % MAX_COLS;
    int y = (cellIndex[c] - x) / MAX_COLS;

    byte[] cell = cells[y][x];
    cell[3] = 0;
    cell[0] = 7;
    cell[1] = 0;
    drawCellItem(x, y, 7);

    for (int j = idx; j < 255; j++) {
      shuffledCells[j] = shuffledCells[(j + 1)];
    }
    freeCellCount -= 1;
  }

  /**
   * Evaluates the level's goal once per play tick and returns true only on the tick the goal is
   * met; stage -1 settles it either way. By weaponType: 0 reach the exit before hitting any enemy;
   * 1 after clearing enemies, run 28 cells, 10 cells, then 28 (or 10, 28, 10) along the edges; 2
   * clear enemies without breaking a block; 3 cause 128 explosions after clearing enemies; 4 hold
   * keys at the exit; 5 break every block without hitting an enemy, then blast the exit three
   * times.
   */
  private boolean checkWinLose()
  {
    if (this.stage == -1) {
      return false;
    }
    switch (this.weaponType) {
      case 0:
        switch (this.stage) {
          case 0:
            if (this.alertFlag == 1) {
              this.stage = -1;
              return false;
            }

            if (this.exitReady == 1) {
              this.stage = -1;
              return true;
            }
        }

        break;
      case 1:
        // Any movement on the other axis during a leg drops back to stage 1, so the run starts
        // over.
        int dx = Math.abs(this.scrollX);
        int dy = Math.abs(this.scrollY);
        switch (this.stage) {
          case 0:
            if (0 == this.enemyCount)
              this.stage = 1;
            break;
          case 1:
            if (dx >= 28) {
              this.stage = 2;
              this.scrollX = 0;
              this.scrollY = 0;
            } else if (dy >= 10) {
              this.stage = 12;
              this.scrollX = 0;
              this.scrollY = 0;
            }

            break;
          case 2:
            if (0 != dx) {
              this.stage = 1;
            } else if (dy >= 10) {
              this.stage = 3;
              this.scrollX = 0;
              this.scrollY = 0;
            }

            break;
          case 3:
            if (0 != dy) {
              this.stage = 1;
            } else if (dx >= 28) {
              this.stage = -1;
              return true;
            }
            break;
          case 12:
            if (0 != dy) {
              this.stage = 1;
            } else if (dx >= 28) {
              this.stage = 13;
              this.scrollX = 0;
              this.scrollY = 0;
            }
            break;
          case 13:
            if (0 != dx) {
              this.stage = 1;
            } else if (dy >= 10) {
              this.stage = -1;
              return true;
            }
            break;
        }
        break;
      case 2:
        switch (this.stage) {
          case 0:
            if (this.clearedCount > 0) {
              this.stage = -1;
              return false;
            }

            if (0 == this.enemyCount) {
              this.stage = -1;
              return true;
            }
        }
        break;
      case 3:
        switch (this.stage) {
          case 0:
            if (0 == this.enemyCount) {
              this.stage = 1;
              this.killCount = 0;
            }
            break;
          case 1:
            if (this.killCount >= 128) {
              this.stage = -1;
              return true;
            }
        }
        break;
      case 4:
        switch (this.stage) {
          case 0:
            if (0 == this.enemyCount) {
              this.stage = -1;
              return false;
            }

            if (this.exitReady == 1) {
              // Goal 4 then needs the keys in this mask held for more than ten consecutive ticks;
              // releasing them fails the goal.
              this.keyMask = 87070;

              this.keyHold = 0;
              this.stage = 1;
              return false;
            }
            break;
          case 1:
            if (isKeyHeld(this.keyMask)) {
              if (this.keyHold++ > 10) {
                this.stage = -1;
                return true;
              }
            } else {
              this.stage = -1;
              return false;
            }
            break;
        }
        break;
      case 5:
        switch (this.stage) {
          case 0:
            if (this.alertFlag == 1) {
              this.stage = -1;
              return false;
            }

            if (this.clearedCount >= this.targetCount) {
              this.stage = 1;
            }
            break;
          case 1:
            if (this.alertFlag == 1) {
              this.stage = -1;
              return false;
            }

            if (this.comboHits >= 3) {
              this.stage = -1;
              return true;
            }
        }
        break;
    }

    return false;
  }

  /**
   * Copies the visible 240-pixel window from the two pages. Example: with cameraX 100, page 0 is
   * drawn from x 100, 140 wide, at screen x 0, and page 1 from x 0, 100 wide, at screen x 140.
   * Past 240, page 0 is drawn again to the right of page 1.
   */
  private void drawBackground(Graphics g) {
    if (this.cameraX < 240) {
      drawSprite(g,
        this.levelImages[0],
        0,
        this.offsetY,
        this.cameraX,
        0,
        240 - this.cameraX,
        208);
    }
    if (0 < this.cameraX) {
      int copyWidth = this.cameraX > 240 ? 240 : this.cameraX;
      int offset = -this.cameraX + 240;
      drawSprite(g,
        this.levelImages[1],
        offset,
        this.offsetY,
        0,
        0,
        copyWidth,
        208);
    }
    if (240 < this.cameraX)
      drawSprite(g,
        this.levelImages[0],
        -this.cameraX + 240 + 240,
        this.offsetY,
        0,
        0,
        this.cameraX - 240,
        208);
  }

  /**
   * Top strip of 48 rows: score times 100, seconds left (timeLeft / 10), and stageNumber near the
   * right edge.
   */
  private void drawHudText(Graphics g) {
    int seconds = this.timeLeft / 10;
    g.setColor(0);
    g.fillRect(0, 0, this.width, 48);
    this.largeFont.drawString(g,
      new StringBuffer().append(this.menuText[MENU_LAYOUT[4][0]]).append(" ").append(BitmapFont.padNumber(score * 100, 10)).toString(),
      MENU_LAYOUT[4][1],
      MENU_LAYOUT[4][2],
      MENU_LAYOUT[4][3]);
    this.largeFont.drawString(g,
      new StringBuffer().append(this.menuText[MENU_LAYOUT[5][0]]).append(" ").append(seconds).toString(),
      MENU_LAYOUT[5][1],
      MENU_LAYOUT[5][2],
      MENU_LAYOUT[5][3]);
    this.largeFont.drawString(g,
      new StringBuffer().append(this.menuText[MENU_LAYOUT[1][0]]).append(this.stageNumber).toString(),
      this.width - MENU_LAYOUT[1][1],
      MENU_LAYOUT[1][2],
      MENU_LAYOUT[1][3]);
  }

  /**
   * Sets mode and runs its entry work. 10 main menu: reload the cleared snapshot. 11 level setup:
   * load level data, place enemies and blocks, draw the pages. 20 and 30: soft keys and music. 31
   * timed-round title: reset actors and a 600-tick timer. 40 and 45: pause before the next level.
   * 50 all clear and 60 game over: store the score and save. 70 death: restart its timer.
   */
  private void setMode(int nextMode) {
    mode = nextMode;
    switch (mode) {
      case 10:
        this.menuOpen = false;
        this.menuCursor = 0;
        this.resetSavedProgress();
        this.maxHealth = this.savedMaxHealth;
        this.maxEnergy = this.savedMaxEnergy;
        flags = this.savedFlags;
        score = this.savedScore;
        this.levelIndex = this.savedLevel;
        this.stageNumber = this.savedStage;
        applyLimits(false);
        this.menuOpen = false;
        this.menuCursor = 0;
        this.setSoftKeys(0, 1);
        break;
      case 31:
        this.resetState();
        resetEnemies();
        resetPlayerShots();
        resetMarks();
        this.activeBombs = 0;
        this.hitFlag = 0;
        this.setSoftKeys(-1, -1);
        this.modeTimer = 0;
        this.timeLeft = 600;
        this.screen.playOnce(19);
        break;
      case 30:
        if (hasFlag(16))
          this.setSoftKeys(3, 2);
        else {
          this.setSoftKeys(-1, 2);
        }if (this.gameState.controlMode == 1) {
          this.screen.playLooped(23);
        }
        break;
      case 20:
        if (hasFlag(16))
          this.setSoftKeys(3, 2);
        else {
          this.setSoftKeys(-1, 2);
        }if (this.gameState.controlMode == 1) {
          this.screen.playLooped(23);
        }
        break;
      case 11:
        this.modeTimer = 0;
        // Normal levels last 3000 ticks, shown as 300 seconds.
        this.timeLeft = 3000;
        this.startedFlag = 0;

        this.resetState();
        resetEnemies();
        resetPlayerShots();
        resetMarks();
        this.activeBombs = 0;
        this.hitFlag = 0;

        loadLevelData();

        // The grid is built twice. The first pass places enemies away from the 10-by-8 start
        // corner and marks their cells as walls. The next free list then holds block cells outside
        // the 3-by-3 corner, and the second resetGrid removes the enemy marks before the blocks
        // are placed.
        resetGrid();
        buildFreeList(10, 8);
        spawnInitialEnemies();
        buildFreeList(3, 3);

        resetGrid();
        placeStartCells();

        drawGrid();

        this.cameraX = 0;

        this.phase = 0;
        this.tickCounter = 0;

        this.setSoftKeys(-1, -1);
        this.screen.playOnce(19);
        break;
      case 40:
      case 45:
        this.setSoftKeys(-1, -1);
        this.modeTimer = 0;
        this.screen.playOnce(20);
        break;
      case 50:
        this.savedScore = score;
        syncState();

        this.walkPhase = 0;
        this.playerState = 0;
        this.playerX = toPixel(-8);

        this.modeTimer = 0;
        this.setSoftKeys(-1, 4);
        this.screen.playOnce(22);
        break;
      case 60:
        this.savedScore = score;
        syncState();

        this.modeTimer = 0;
        this.setSoftKeys(0, -1);
        this.screen.playOnce(21);
        break;
      case 70:
        this.modeTimer = 0;
    }
  }

  /**
   * Axis-aligned overlap, edges inclusive. On each axis the wider box becomes A, and the test
   * checks whether either edge of the narrower box lies within A, which is enough because a
   * narrower box that overlaps must have an edge inside the wider one.
   */
  private static boolean overlaps(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1)
  {
    int leftA;
    int rightA;
    int leftB;
    int widthB;
    if (w0 >= w1) {
      leftA = x0; rightA = x0 + w0;
      leftB = x1; widthB = x1 + w1;
    } else {
      leftA = x1; rightA = leftA + w1;
      leftB = x0; widthB = leftB + w0;
    }

    int topA;
    int bottomA;
    int topB;
    int heightB;
    if (h0 >= h1) {
      topA = y0; bottomA = y0 + h0;
      topB = y1; heightB = y1 + h1;
    } else {
      topA = y1; bottomA = topA + h1;
      topB = y0; heightB = topB + h0;
    }

    if (((leftB >= leftA) && (leftB <= rightA)) || ((widthB >= leftA) && (widthB <= rightA)))
    {
      return ((topB >= topA) && (topB <= bottomA)) || ((heightB >= topA) && (heightB <= bottomA));
    }

    return false;
  }

  /**
   * Per-tick level bookkeeping after the player moves: releases the eight enemies queued by a
   * blast on the exit or item, then checks the goal and places its reward once the goal is met.
   */
  private void tickLevel() {
    if (this.hitFlag == 1) {
      for (int rep = 0; rep < 8; rep++) {
        spawnEnemy(this.hitCell[0], this.hitCell[1], this.levelSlots[8], 50);
      }
      // Forces a nonzero count for the rest of this tick, so checkWinLose does not see an empty
      // field before updateEnemies recounts on the next tick.
      this.enemyCount = 1;
      this.hitFlag = 0;
    }

    if ((0 == this.startedFlag) && (this.enemyCount == 0)) {
      this.startedFlag = 1;
    }

    if (checkWinLose())
      spawnCollectible();
  }

  public final void paint(Graphics g)
  {
    // Nothing is drawn unless the game state reports solidBackground.
    if (!this.gameState.solidBackground) {
      return;
    }
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 240, 240);
    switch (mode) {
      case 10:
        drawMainMenu(g);
        break;
      case 11:
        drawLevelIntro(g);
        break;
      case 31:
        drawTitle(g);
        break;
      case 60:
        drawBackground(g);
        drawStatsOverlay(g);
        break;
      case 50:
        drawScoreScreen(g);
        break;
      case 70:
      case 30:
      case 20:
      case 40:
      case 45:
        // Draw order sets the layering: page background, blast overlays, bombs, enemies, the
        // player, then the top HUD; the pause overlay and the soft-key bar follow below.
        drawBackground(g);
        drawEnemyShots(g);
        drawPlayerShots(g);
        drawEnemies(g);
        drawPlayer(g);
        drawHudText(g);
    }

    if (this.menuOpen) {
      drawMenuOverlay(g);
    }
    drawHud(g);
  }

  /**
   * One frame of logic, dispatched on mode; while the pause menu is open in modes 20 and 30,
   * nothing else runs.
   */
  public final void tick() {
    frameCounter = (frameCounter + 1 & 0xF);

    if ((20 == mode) || (30 == mode))
    {
      if (updateMenu())
      {
        return;
      }
    }

    switch (mode) {
      case 10:
        // Main menu: one key starts level setup (mode 11), and the other ends the game.
        if (wasKeyPressed(270368)) {
          this.setMode(11); break;
        }
        if (wasKeyPressed(524288)) {
          this.endGame();
        }

        break;
      case 11:
        // scroll the level in from the right before play starts
        cameraX -= 8;
        tickCounter += 1;
        switch (phase) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
            if (++tickCounter > 2) {
              tickCounter = 0;
              phase += 1;
            }
        }
        if (cameraX < 0) {
          cameraX = 0;
        }
        // The intro ends after 35 ticks or at a key press; play then starts with freshly clamped
        // limits.
        this.modeTimer += 1;
        if ((this.modeTimer <= 35) && (!wasKeyPressed(8224))) break;
        this.setMode(20);
        applyLimits(false);
        return;
      case 70:
        this.modeTimer += 1;
        // Death: after 35 ticks stageNumber drops by one. Below zero this leads to game over (mode
        // 60); otherwise the limits are reset, power-ups are lost, and the same level is set up
        // again.
        if (this.modeTimer > 35) {
          GameScreen.stageNumber -= 1;
          if (GameScreen.stageNumber < 0)
          {
            GameScreen.stageNumber = 0;
            this.setMode(60);
          } else {
            applyLimits(true);

            this.setMode(11);
          }

          return;
        }break;
      case 45:
        this.modeTimer += 1;
        // Timed round over: after 42 ticks, clear the actors and set up the next normal level;
        // levelIndex was already raised by the level clear that led here.
        if (this.modeTimer > 42) {
          resetEnemies();
          resetPlayerShots();
          resetMarks();
          if (this.saveRequested) {
            saveProgress(0);
            syncState();
          }
          this.setMode(11);

          return;
        }break;
      case 40:
        this.modeTimer += 1;
        if (this.modeTimer > 42) {
          this.levelIndex += 1;
          GameScreen.stageNumber += 1;
          if (GameScreen.stageNumber > 99) {
            GameScreen.stageNumber = 99;
          }

          resetEnemies();
          resetPlayerShots();
          resetMarks();

          // The cases fall through, so each later stop subtracts one fewer: level 5 gives type 0,
          // level 10 type 1, and so on up to level 35 with type 6, while levels 39, 44 and 49 keep
          // type 7. These levels go through a timed round first. Example: levelIndex 20 takes four
          // decrements and gives type 3.
          this.enemyBudget = 7;

          switch (this.levelIndex) {
            case 5:
              this.enemyBudget -= 1;
            case 10:
              this.enemyBudget -= 1;
            case 15:
              this.enemyBudget -= 1;
            case 20:
              this.enemyBudget -= 1;
            case 25:
              this.enemyBudget -= 1;
            case 30:
              this.enemyBudget -= 1;
            case 35:
              this.enemyBudget -= 1;
            case 39:
            case 44:
            case 49:
              if (this.saveRequested) {
                saveProgress(this.enemyBudget + 1);
                syncState();
              }

              this.setMode(31);
              break;
            // After the last level, show the all-clear screen.
            case 50:
              this.setMode(50);
              break;
            default:
              if (this.saveRequested) {
                saveProgress(0);
                syncState();
              }

              this.setMode(11);
              break;
          }
          return;
        }break;
      case 20:
        // The bomb draw list is rebuilt each tick by updateCells.
        clearPlayerShots();
        if (this.timeLeft > 0) {
          this.timeLeft -= 1;
          // Time out: every enemy is removed, and ten of type 7 appear away from the start corner.
          if (this.timeLeft <= 0) {
            this.timeLeft = 0;
            resetEnemies();

            buildFreeList(10, 8);
            spawnFromPool(7);
            this.screen.playOnce(18);
          }

        }

        // The music switches once, as the timer passes 1000 ticks (100 seconds).
        if ((this.gameState.controlMode == 1) && (1000 == this.timeLeft)) {
          this.screen.playLooped(24);
        }
        // Cells update first, so this tick's blasts exist before enemies and the player are tested
        // against them.
        updateCells();
        tickEnemyShotTimers();
        updateEnemies();

        switch (updatePlayer()) {
          case 1:
            this.setMode(40);
            return;
          case 2:
            this.setMode(70);
            return;
          default:
            if (!this.cheatOn) {
              checkEnemyCollision();
            }
            compactMarks();
            if ((this.playerState == 0) && (hasFlag(16)) && (isKeyHeld(262144)))
            {
              clearMark();
            }
            tickLevel();
            animFrame = (animFrame + 1 & 0x7);
            return;
        }
      case 30:
        // Timed round: same per-tick work, but the timer running out ends the round (mode 45),
        // enemies keep spawning, the result of updatePlayer is ignored, and no enemy contact is
        // checked.
        clearPlayerShots();
        if (this.timeLeft > 0) {
          this.timeLeft -= 1;
          if (this.timeLeft <= 0) {
            this.timeLeft = 0;
            this.setMode(45);
          }
        }
        updateCells();
        tickEnemyShotTimers();
        updateEnemies();
        // Post-increment: the branch runs when the divider was 6, so once every seven ticks.
        if (this.tickDivider++ > 5) {
          this.tickDivider = 0;
          if (this.enemyCount < 10) {
            spawnNearPlayer();
          }
        }
        updatePlayer();
        compactMarks();
        if ((hasFlag(16)) && (isKeyHeld(262144))) {
          clearMark();
        }
        break;
      case 31:
        this.modeTimer += 1;
        // After 35 ticks, builds the timed-round field: walls and pillars only, plus ten enemies
        // of type enemyBudget outside the 4-by-4 start corner.
        if (this.modeTimer > 35) {
          resetState();
          resetGrid();
          buildFreeList(5, 5);
          spawnFromPool(this.enemyBudget);
          drawGrid();
          this.tickDivider = 0;

          this.setMode(30);

          return;
        }break;
      case 50:
        if (wasKeyPressed(532512)) {
          this.endGame();
        }
        break;
      case 60:
        this.modeTimer += 1;
        // Game over waits 80 ticks or a key press, stores a new best score, and returns to the
        // main menu.
        if ((this.modeTimer <= 80) && (!wasKeyPressed(262144))) break;
        if (this.gameState.updateMaxScore(score)) {
          syncState();
        }
        this.setMode(10);

        return;
    }

    animFrame = (animFrame + 1 & 0x7);
  }

  /**
   * Snapshot of the current run; pendingLevel 0 resumes at a normal level, and n > 0 resumes at a
   * timed round with enemy type n - 1.
   */
  private void saveProgress(int pendingLevel)
  {
    this.savedScore = score;
    this.savedLevel = this.levelIndex;
    this.savedMaxHealth = this.maxHealth;
    this.savedMaxEnergy = this.maxEnergy;
    this.savedFlags = flags;
    this.savedStage = this.stageNumber;
    this.pendingLevel = pendingLevel;
  }

  /**
   * Clears the snapshot for a new game (level 0, score 0, stageNumber 2); savedFlags and
   * pendingLevel are left unchanged.
   */
  private void resetSavedProgress() {
    this.savedMaxEnergy = 0;
    this.savedMaxHealth = 0;
    this.savedLevel = 0;
    this.savedScore = 0;
    this.savedStage = 2;
  }

  private void syncState()
  {
    this.gameState.saveGame();
  }

  /**
   * Stores the best score, drops sprites, fonts, text tables, the grid, the pages and the free
   * lists, then tells the game state the game ended. loadResources and layoutScreen must run again
   * before the screen is used.
   */
  private void endGame() {
    if (this.gameState.updateMaxScore(score)) {
      syncState();
    }
    this.sprites = null;
    if (null != this.largeFont) {
      this.largeFont.unload();
    }
    this.largeFont = null;
    if (null != this.smallFont) {
      this.smallFont = null;
    }
    this.menuText = null;
    this.softKeyText = null;
    this.allClearText = null;

    cells = (byte[][][])null;

    levelImages = null;
    levelGraphics = null;
    cellIndex = null;
    shuffledCells = null;

    System.gc();

    this.gameState.onGameEnd(true);
  }
}
