/*
 * Runs the match screen of a grid bomb game. init takes the canvas, the fonts and the sound
 * player, and startLevel prepares the first round; the host then calls update each tick and render
 * each frame. update runs setupStage in phase 5, then updateGame drives an action state machine
 * (intro, play, clear, results, game over) through the static actionCode, nextState, step and
 * stateTime. Play state sits in shared static grids: tileFlags for walls, blocks, bombs and
 * occupants, pelletMap for danger marks rebuilt from live bombs every frame, levelGrid for the CPU
 * search, and tileData for drawing. In linked mode (gameMode 2) the server device decides state
 * changes, and both sides swap positions, keys and states over state.bluetooth.
 */
package game2;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements SpriteRegions for the region tables it reads (indexMapB, indexMapR, tileRects,
 * iconRects, tileIndexMap) and Tickable for menuOrder, SINE_TABLE and overflowText. Almost all
 * game state is static, so a second instance would share the same grids and actor rows.
 */
public final class GameScreen2 implements SpriteRegions, Tickable {
   // 绘图引擎
   private BombermanCanvas state = null;

   // 两套文本排版器
   private BitmapFont layer = null;
   /**
    * bodyFont wraps the dialog texts to screenWidth - 40 and draws the HUD numbers; layer draws
    * the small counters, the inventory labels and the ending text.
    */
   private BitmapFont bodyFont = null;
   /**
    * hud is the sound player: setSpeed plays a one-shot cue, setPending and applyPending handle a
    * looped track, and halt and close2 stop playback when menus open or the screen is left.
    */
   private SoundPlayer hud = null;
   /**
    * sentValue and elapsed hold the key bits and the packed position last sent in a linked status
    * packet; sendStatus sends again only when one of them changes or the clock is a multiple of
    * ten.
    */
   private int sentValue;
   private int elapsed;
   /**
    * dirty turns true when the peer's ready message (20) arrives; in linked play, action 0 waits
    * at step 3 until it does before showing the map.
    */
   private boolean dirty = false;
   /**
    * dirty2 marks a lost link: update then only waits for a confirm key to leave, and render shows
    * labels2 over the frozen field.
    */
   private boolean dirty2 = false;
   /**
    * labels holds the wrapped lines shown while blocked is set; labels2 holds the lines shown
    * after the link drops.
    */
   private String[] labels;
   private String[] labels2;
   /**
    * offsets keeps each linked player's win count as taken when play starts, so runAction 4 and 5
    * can put the counts back after a round with no winner.
    */
   private int[] offsets = new int[2];
   /**
    * blocked is set when the peer opens its pause menu (message 3) and cleared by message 4; while
    * it is set, update and updateGame return early and render shows labels.
    */
   private boolean blocked = false;
   /**
    * mapVisible gates drawMap; action 0 keeps it false until the round is loaded and, in linked
    * play, until the peer is ready.
    */
   private boolean mapVisible = false;

   // 对战双方在 actors 中的下标：firstIndex 为本机玩家，secondIndex 为对手。
   private int firstIndex = 0;
   /**
    * secondIndex is the other player; setupStage swaps the two on a linked client, so each device
    * drives its own actor with the local keys.
    */
   private int secondIndex = 1;

   // 画面宽高
   private int screenWidth = 0;
   private int screenHeight = 0;
   /**
    * started is true while the pause menu is open, finished while its information pages are shown,
    * and active2 while the final save prompt waits for confirmation; active3 is the yes/no choice
    * used by those pages and by the continue prompt.
    */
   private boolean started = false;
   private boolean finished = false;
   private boolean active2 = false;
   private boolean active3 = false;
   /**
    * frameCounter2 is the selected pause-menu row, an index into Tickable.menuOrder that wraps at
    * both ends.
    */
   private int frameCounter2 = 0;

   // 物品栏是否打开
   private boolean hidden = false;

   // 说明页面的文字行
   private String[] messages;
   /**
    * cursor keeps the first actor's pixel x from the previous render, so render can scroll the map
    * window by the distance moved since then.
    */
   private int cursor = 0;
   /**
    * descriptions, alertLines and bottomLabels are the message boxes painted in action 2, in
    * action 4 in local play, and in actions 4 and 5 otherwise; resetGame wraps them once.
    */
   private String[] descriptions;
   private String[] alertLines;
   private String[] bottomLabels;
   /**
    * cellSize is the number of ticks per displayed clock unit: the HUD shows bonusTimer /
    * cellSize, so 8 ticks make one unit, and many waits are written as multiples of it.
    */
   private static int cellSize = 8;
   /**
    * clockMillis is the wall-clock time sampled at the start of each updateGame; action 0 compares
    * it with lastTime to cap the intro wait at 3.3 seconds.
    */
   private static long clockMillis;
   /**
    * originX and canvasHeight are the screen width and the height left above a 21-pixel bottom
    * strip, set by updateOrigin.
    */
   public static int originX;
   public static int canvasHeight;
   /**
    * cellWidth and cellHeight are the pixel size of the map window (tiles across times tile size),
    * which is also the size of backImage.
    */
   public static int cellWidth;
   public static int cellHeight;
   /**
    * offsetX and offsetY give the map window's place on screen; render recomputes them each frame,
    * and paintScreen zeroes them while drawing into the back buffer.
    */
   public static int offsetX;
   public static int offsetY;
   /**
    * cachedV and cachedW receive the x and y computed by alignToAnchor, which returns nothing.
    */
   private static int cachedV;
   private static int cachedW;
   /**
    * random drives the idle animations, the boss and the track choice; block layout, monster
    * spawns and CPU decisions use the posX generator, which updateGame seeds the same way on both
    * linked devices.
    */
   private Random random = new Random();
   /**
    * posX, multiplier and addend are the state of the generator in nextRandomInt; seedRandom
    * derives the last two from the seed.
    */
   private int posX = 0;
   private int addend = 0;
   private int multiplier = 0;
   /**
    * sprites holds the four images from /special.bin: index 1 is the flame strip used by
    * drawEntities, 2 the greyed inventory items, 3 the player icons, and 0 is drawn on the result
    * and ending pages.
    */
   private Image[] sprites;
   /**
    * phase selects the update step (5 sets up the stage, 6 runs the game); phaseTimer stays 0
    * until the first phase-6 update, which keeps render from painting the field before then.
    */
   private static int phase;
   private static int phaseTimer;
   /**
    * tileSize is the level's tile size in pixels; flagB is half of it and is subtracted so sprites
    * anchored at a tile centre are drawn from the tile's top-left.
    */
   private static int tileSize = 0;
   private static int flagB = 0;
   /**
    * mapCols and mapRows size the grids: one more than the level's width and height, as set by
    * setupMap.
    */
   private static int mapCols = 0;
   private static int mapRows = 0;
   /**
    * tileWidth and tileHeight both equal tileSize; pixel positions are divided by them to get tile
    * coordinates.
    */
   public static int tileWidth = 0;
   public static int tileHeight = 0;
   /**
    * bitmapBytes holds up to 32 burning soft blocks as {timer, x, y}; a timer of 0 marks a free
    * slot, and tickEffects empties the tile when the timer runs out.
    */
   private static byte[][] bitmapBytes = new byte[32][3];
   /**
    * tileFlags per tile: the low byte is the type (0 empty, 4 soft block, 5 burning block), 0x8000
    * a blocking tile from the level, 0x4000 a pickup, 0x2000 a bomb, 0x1000 a monster, and 0x100
    * << n actor n standing there.
    */
   private static short[][] tileFlags = (short[][])null;
   /**
    * tileData holds the packed draw entry per tile (high byte sprite, middle byte layer kind, low
    * byte image); baseCost keeps the level's original entry so addPathPoint can restore it when a
    * block burns.
    */
   private static int[][] tileData = (int[][])null;
   private static int[][] baseCost = (int[][])null;
   /**
    * pelletMap holds danger marks rebuilt each frame: a negative value is minus the fuse of a bomb
    * whose blast reaches the tile, a positive value a live flame, and markTile keeps the stronger
    * one.
    */
   private static byte[][] pelletMap = (byte[][])null;
   /**
    * mapWidth and mapHeight are the level size in tiles, read from the level file.
    */
   private static int mapWidth;
   private static int mapHeight;
   /**
    * cameraX and cameraY are the scroll position in map pixels; drawing subtracts them from map
    * coordinates.
    */
   private static int cameraX;
   private static int cameraY;

   // grid steps for the four facing directions
   private final int[][] directions = new int[][]{{1, 0}, {0, -1}, {-1, 0}, {0, 1}};
   /**
    * pathKeys lists tiles whose drawing must be refreshed, packed as (x << 8) + y, with dirtyCount
    * entries; drawMap redraws them and resets the count, and entries beyond 32 are dropped.
    */
   private static short[] pathKeys = new short[32];
   private static int dirtyCount;
   /**
    * currentUnit is the actor row whose flags and stats expandSearch reads during searchFrom.
    */
   private static int[] currentUnit;
   // Per tile: parent x (bits 16-23), parent y (bits 8-15), path cost (bits 0-7) plus search flags
   private static int[][] levelGrid = (int[][])null;
   /**
    * particles is the search queue of 64 entries {x, y, parentX, parentY, cost, crossedDanger};
    * frameCounter is its head and hoverX its tail, so at most 64 tiles are queued per search.
    */
   private static int[][] particles = new int[64][6];
   private static int frameCounter;
   private static int hoverX;
   /**
    * bestX/bestY/bestCost is the nearest safe tile found, altX/altY/altCost the nearest pickup
    * tile, and fallbackX/fallbackY/fallbackCost a tile next to a soft block or another actor; a
    * cost of 999 means none was found.
    */
   private static int bestX;
   private static int bestY;
   private static int bestCost;
   private static int altX;
   private static int altY;
   private static int altCost;
   private static int fallbackX;
   private static int fallbackY;
   private static int fallbackCost;
   /**
    * originTileX/Y is the tile the search starts from; moveLimit is the unit's blast range, used
    * to reject safe tiles in a straight line within that range.
    */
   private static int originTileX;
   private static int originTileY;
   private static int moveLimit;
   private static int slotCounter;
   /**
    * entities holds 16 bomb rows: [0] state (0 free, 3 thrown, 6 sliding, 7 stopping, 8 or 11
    * resting, 13 exploding), [1] kind, [2..3] pixel centre, [4..5] tile, [8] fuse, [12] slide
    * direction, [13] power, [14..17] flame length per direction, [18] owner actor, and [19] bit 1
    * set once it has exploded.
    */
   private static int[][] entities = new int[16][20];
   /**
    * gateSlots holds, per owner actor, {x, y, state, bomb slot}: state 1 is just placed, 2 armed
    * after the owner has walked elsewhere, and 0 free.
    */
   private int[][] gateSlots = new int[4][4];
   /**
    * effects holds 32 pickups as {kind, state, x, y, timer}: state 1 hidden under a block, 3 just
    * revealed, 4 visible, 9 being destroyed by fire, 0 free.
    */
   public int[][] effects = new int[32][5];
   /**
    * actors holds four player rows: [1] state (0 out, 1 alive, 2 burned, 3 touched, 4 dead, 5
    * winner), [2] wins, [3] ability flags, [4] occupancy bit, [5..6] pixel centre, [7..8] tile,
    * [9..10] last settled tile, [11..12] AI target, [13] facing, [15] speed, [16] lives, [17]
    * range, [18] bomb capacity, [19] bombs left, [20] state timer, [22] shield blink, [23]
    * invincibility, [24] kick direction, [25] skin.
    */
   private static int[][] actors;
   /**
    * actorTimers holds each actor's key bits for the current tick: the local keypad for
    * firstIndex, AI choices from moveUnit, or the peer's keys from a status packet.
    */
   private static int[] actorTimers;
   /**
    * cheatEnabled, when true, keeps the shield flag from being used up by a hit; placeActor resets
    * it.
    */
   private static boolean cheatEnabled;
   /**
    * buildings holds eight boss projectiles as {active, x, y, dx, dy, frame}, with positions in
    * map pixels.
    */
   public int[][] buildings = new int[8][6];
   /**
    * monsters holds 32 rows: [0] kind (100 for the boss), [1] state, [2] behaviour flags, [3..4]
    * pixel position, [5..6] current tile, [7..8] committed tile, [9..10] remembered player tile,
    * [11] direction, [12] animation counter, [13] speed, [14] step, [15] pause or state timer,
    * [16] hit points, [17] hit cooldown.
    */
   private static int[][] monsters;
   /**
    * itemDrops is the shuffled list of spawn cells packed as (x << 8) + y; pathIndex is its length
    * and pathLength the next unused entry.
    */
   private static int[] itemDrops;
   private static int pathIndex;
   private static int pathLength;
   /**
    * spriteData is the enemy table with 14 bytes per kind; rawData receives the moving monster's
    * row so that bytes 7 to 12 can be read as its turn chances and pause lengths.
    */
   private static byte[] spriteData;
   private static byte[] rawData;
   /**
    * mapWidthTiles and mapHeightTiles are the window size in tiles; dragX and dragY are the same
    * in pixels and are used to cull tiles outside the window.
    */
   private int mapWidthTiles = 0;
   private int mapHeightTiles = 0;
   private int dragX = 0;
   private int dragY = 0;
   /**
    * boardWidth is the single-player clock at round start (300 * cellSize ticks); boardHeight is
    * how many ticks the freeze pickup lasts.
    */
   public static final int boardWidth;
   public static final int boardHeight;
   /**
    * hitRangeX and hitRangeY are two thirds of a tile; a monster touches a player in the same row
    * or column when their centres are closer than this.
    */
   public static int hitRangeX;
   public static int hitRangeY;
   /**
    * backImage is the map buffer that drawMap updates in pieces and paintScreen copies to the
    * screen; screenGraphics draws into it.
    */
   public static Image backImage;
   public static Graphics screenGraphics;
   /**
    * score is the single-player score; cameraY2 is the number of rounds in a versus match, taken
    * from state.roundCount.
    */
   private static int score;
   private static int cameraY2;
   /**
    * gameMode is 0 for single player, 1 to continue a saved game (setupStage turns it into 0), 2
    * for linked versus and 3 for local versus against CPU players.
    */
   private static int gameMode;
   /**
    * lastCameraX and lastDrawY are the camera position drawMap last painted at; -9999 forces a
    * full repaint.
    */
   private static int lastCameraX;
   private static int lastDrawY;
   /**
    * entityCount is how many actor rows take part: 1 in single player, 2 linked, 4 in local
    * versus.
    */
   private static int entityCount;
   /**
    * bonusTimer is the round clock in ticks; the HUD shows bonusTimer / cellSize, and a clock of
    * 1000 units or more does not count down.
    */
   private static int bonusTimer;
   /**
    * frameTicks counts updateGame calls; mouseX is the level number loaded for the round.
    */
   private static int frameTicks;
   private static int mouseX;
   /**
    * bonus is the zero-based round index, the round number minus one.
    */
   private static int bonus;
   /**
    * pressX is the actor who took the freeze pickup, and actionType the ticks it still lasts;
    * while it runs only that actor moves and monsters stand still.
    */
   private static int pressX;
   private static int actionType;
   /**
    * lastX and hoverIndex record the tile where the kind 1 pickup was uncovered; in single player
    * the round clears only with every monster gone and the player on that tile, unless bonusFlag
    * is set.
    */
   private static int lastX;
   private static int hoverIndex;
   /**
    * comboMultiplier doubles with each monster killed while attackCost, a five-tick window, is
    * running; comboBonus is the points per kill from the level header.
    */
   private static int comboMultiplier;
   private static int attackCost;
   private static int comboBonus;
   /**
    * animStep is the index of the versus round winner, -1 while undecided, -2 when nobody survived
    * and -3 on time out.
    */
   private static int animStep;
   /**
    * hudRows is the per-frame draw list of {id, x, y}: rows 0..3 for actors, 4..35 for monsters
    * with id 100 + index, and id -1 for nothing; sortEntries orders it by y.
    */
   private int[][] hudRows = new int[36][3];
   // 当前执行的动作
   private static int actionCode;
   /**
    * nextState is the action to switch to on the next update, -1 for none; step counts sub-steps
    * within an action and stateTime the ticks spent in it.
    */
   private static int nextState;
   private static int step;
   private static int stateTime;
   /**
    * bonusTurn and bonusFlag are true on every tenth round (bonus + 1 divisible by 10), which
    * brings the boss instead of normal monsters.
    */
   private static boolean bonusTurn;
   private static boolean bonusFlag;
   /**
    * bonusCounter is the base animation number for the boss, three more per decade of rounds.
    */
   private int bonusCounter = 0;
   /**
    * playerDied is reset at the start of each updateGame and set when the local player is hit; it
    * triggers the death cue and the 101 result.
    */
   private static boolean playerDied;
   /**
    * lastTime is the wall-clock time at the start of action 0; header holds the level's enemy
    * kind, enemy count and points per kill divided by 100.
    */
   private static long lastTime;
   private static byte[] header;
   /**
    * autoMove, defaultSlot and countdown run the idle animation: once countdown falls from 32 to 0
    * without movement, actor 0 plays one of sequences 10 to 12 until it moves again.
    */
   private boolean autoMove = false;
   private int defaultSlot = 0;
   private int countdown = 0;
   // pickup kinds to hide on the map, in order; a value of 0 ends the list
   private byte[] buffer = new byte[32];
   /**
    * bgImages, buttonImages, iconImages and cursorImages hold the images from the background,
    * skin, sprite and item pak files.
    */
   private Image[] bgImages = null;
   private Image[] buttonImages = null;
   private Image[] iconImages = null;
   private Image[] cursorImages = null;
   /**
    * bgAnimIndex chooses the background pattern, playerSprite and hoverRow the sprite set and row
    * used to draw soft blocks and their burning frames, and baseTileSize is the tile size read
    * from the level.
    */
   private int bgAnimIndex = 0;
   private int playerSprite = 0;
   private int hoverRow = 0;
   private int baseTileSize = 0;
   /**
    * keyBuffer holds five level bytes: [0] the sprite set for footprint trails (a negative value
    * turns trails off) and [1..4] the trail animation per facing.
    */
   private byte[] keyBuffer = new byte[5];
   /**
    * lastFrames remembers which sequence each actor sprite plays; -1 forces the next draw to start
    * one.
    */
   private int[] lastFrames;
   /**
    * sprites2 is the sprite set list from /_sprite.bin; playerSprites are four copies of its
    * player set, and actorSprites sixteen copies of the bomb animation, one per bomb slot.
    */
   private SpriteAnimation[] sprites2 = null;
   private SpriteAnimation[] playerSprites = null;
   private SpriteAnimation[] actorSprites = null;
   /**
    * bgAnims describes each background pattern as {cellW, cellH, count}, followed by count triples
    * of image, dx and dy.
    */
   private byte[][] bgAnims = (byte[][])null;
   /**
    * mapBytes is the /_player.bin table: byte 0 is the player sprite set, and the bytes after it
    * give the animation number for each sequence drawSprite uses.
    */
   private byte[] mapBytes = null;
   /**
    * mapLoadIndex is the image count read by the last openPak.
    */
   private int mapLoadIndex = 0;
   /**
    * animationFrame is a shared frame counter for tile and monster animations, wrapped to 0 after
    * 16777215.
    */
   private int animationFrame = 0;
   /**
    * clipX/Y/W/H hold the clip saved by saveClip, for clipTo and restoreClip.
    */
   private static int clipX;
   private static int clipY;
   private static int clipW;
   private static int clipH;
   /**
    * animStates holds, per actor, 64 trail entries {x, y, anim + 1, frame, tick, side}; an anim
    * value of 0 marks an unused entry.
    */
   private int[][][] animStates = (int[][][])null;
   /**
    * layerIndex remembers the looped track chosen by setPending, so applyPending can restart it
    * after a pause.
    */
   private int layerIndex = 0;
   /**
    * labels3 holds the per-player result lines built by buildScoreLabels.
    */
   private String[] labels3 = new String[4];
   /**
    * menuRow is the pulse phase in degrees for the inventory cursor; menuCol is the selected
    * inventory slot (0..11, with slot 3 skipped).
    */
   private int menuRow = 0;
   private int menuCol = 0;
   // collected count per pickup kind, capped at 99
   private int[] killCounts = new int[12];
   // index of the last collected pickup kind, -1 for none

   private int lastHitIndex = -1;

   /**
    * 秘技按键序列。
    */
   private final int[] codeSeqA = new int[]{64, 64, 2048, 256, 128};
   private final int[] codeSeqB = new int[]{64, 64, 16384, 65536, 128};
   private final int[] codeSeqC = new int[]{64, 64, 64, 16384, 65536, 256, 256, 128};
   private final int[] codeSeqD = new int[]{64, 64, 64, 1024, 32768, 128};

   // 各秘技序列当前已匹配到的位置
   private int hpLeft = 0;
   private int mpLeft = 0;
   private int expGain = 0;
   private int goldGain = 0;
   /**
    * busy, set by a completed key sequence, makes the next play tick count the round as cleared.
    */
   private boolean busy = false;

   /**
    * 动画定义。
    */
   public SpriteAnimation[] animations = null;
   public SpriteAnimation[] buttons = null;

   /**
    * 全部动画帧图像。
    */
   private Image[] frames = null;
   public final void init(BombermanCanvas canvas, BitmapFont bodyFont, BitmapFont layer, SoundPlayer hud, int width, int height) {
      this.state = canvas;
      this.bodyFont = bodyFont;
      this.layer = layer;
      this.hud = hud;
      this.screenWidth = width;
      this.screenHeight = height;
   }

   private static boolean hasFlag(long value, int flag) {
      return (value & (long)flag) != 0L;
   }

   private static int nextRandomValue() {
      return GameCanvas.getKeyBits();
   }

   private static boolean isValidIndex(int index) {
      return GameCanvas.consumeKeyPress(index);
   }

   private static boolean clearUnitFlag(int unit, int flag) {
      boolean has;
      if (has = (actorTimers[unit] & flag) != 0) {
         actorTimers[unit] = 0;
      }

      return has;
   }

   private static void flushQueue() {
      GameCanvas.clearKeyState();
   }

   private void notifyBoard(int a, int b) {
      BombermanCanvas.setSoftKeys(a, b);
   }

   private void paintBoard(Graphics g) {
      this.state.paintSoftKeys(g);
   }

   public final void resetGame() {
      if(null == this.random) {
         this.random = new Random(System.currentTimeMillis());
      }
      seedRandom((long)(System.currentTimeMillis()));
      this.started = false;
      this.finished = false;
      this.active2 = false;
      this.active3 = false;
      this.frameCounter2 = 0;
      setPhase(5);
      this.descriptions = this.bodyFont.splitLines(BombermanCanvas.texts[7][18], this.screenWidth - 40, 0)[0];
      this.alertLines = this.bodyFont.splitLines(BombermanCanvas.texts[7][19], this.screenWidth - 40, 0)[0];
      this.bottomLabels = this.bodyFont.splitLines(BombermanCanvas.texts[7][20], this.screenWidth - 40, 0)[0];
   }

   public final void startLevel(int level) {
      updateOrigin();
      selectPlayer(level);
   }

   private void releaseImages() {
      this.sprites = null;
      backImage = null;
      screenGraphics = null;
      tileFlags = (short[][])null;
      tileData = (int[][])null;
      baseCost = (int[][])null;
      pelletMap = (byte[][])null;
      levelGrid = (int[][])null;
      this.bgImages = null;
      this.buttonImages = null;
      this.iconImages = null;
      this.cursorImages = null;
      this.mapBytes = null;
      this.sprites2 = null;
      this.playerSprites = null;
      this.bgAnims = (byte[][])null;
      this.animations = null;
      this.buttons = null;
      this.frames = null;
      System.gc();
      this.state.onGameEnd(false);
   }

   private void saveState() {
      this.state.addRecordScore(score, bonusTimer / cellSize, bonus + 1);
      System.arraycopy(this.killCounts, 0, this.state.achievements, 0, this.killCounts.length);
      if(this.state.hardMode) {
         actors[0][3] = 0;
      }

      this.state.statCounters[0] = actors[0][16];
      this.state.statCounters[1] = actors[0][18];
      this.state.statCounters[2] = actors[0][17];
      this.state.statCounters[3] = actors[0][15];
      this.state.statCounters[4] = actors[0][3];
      this.state.statCounters[5] = actors[0][23];
      this.state.losses = score;
      this.state.draws = bonus;
      this.state.saveGame();
   }

   private void restoreState() {
      System.arraycopy(this.state.achievements, 0, this.killCounts, 0, this.killCounts.length);
      actors[0][16] = this.state.statCounters[0];
      actors[0][18] = this.state.statCounters[1];
      actors[0][17] = this.state.statCounters[2];
      actors[0][15] = this.state.statCounters[3];
      actors[0][3] = this.state.statCounters[4];
      actors[0][23] = this.state.statCounters[5];
      score = this.state.losses;
      bonus = this.state.draws;
   }

   private void updateOrigin() {
      originX = this.screenWidth;
      canvasHeight = this.screenHeight - 21;
   }

   private static void alignToAnchor(int x, int y, int width, int height, int anchor) {
      if((anchor & 1) != 0) {
         x += (cellWidth - width) / 2;
      } else if((anchor & 4) != 0) {
         x = cellWidth - width - x;
      }

      if((anchor & 2) != 0) {
         y += (cellHeight - height) / 2;
      } else if((anchor & 8) != 0) {
         y = cellHeight - height - y;
      }

      x += offsetX;
      y += offsetY;
      cachedV = x;
      cachedW = y;
   }

   private void seedRandom(long seed) {
      this.posX = (int)seed + 19760418;
      if(0 == this.posX) {
         this.posX = 19760418;
      }

      this.multiplier = this.posX * this.posX * 3 + this.posX;
      this.addend = this.posX * this.posX * 7 + this.posX;
   }

   private int nextRandomInt() {
      ++this.posX;
      this.posX *= this.multiplier;
      this.posX += this.addend;
      this.posX >>= 1;
      this.posX %= 268435455;
      return this.posX;
   }

   private int nextRandomBelow(int bound) {
      if(bound <= 0) {
         bound = 1;
      }

      return Math.abs(this.nextRandomInt() % bound);
   }

   private void loadSpecialImages() {
      if(null == this.sprites) {
         DataInputStream stream = null;

         try {
            this.sprites = new Image[4];
            stream = GameCanvas.openResource("/special.bin");

            for(int i = 0; i < this.sprites.length; ++i) {
               this.sprites[i] = GameCanvas.readImage(stream);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            try {
               GameCanvas.closeStream(stream);
            } catch (Exception ignored) {
               ;
            }

         }

      }
   }

   private static void setPhase(int p) {
      phase = p;
      phaseTimer = 0;
      System.gc();
   }

   private static boolean isEven(int v) {
      return (v & 1) == 0;
   }

   private static int prevDir(int d) {
      return d + 4 - 1 & 3;
   }

   private static int nextDir(int d) {
      return d + 1 & 3;
   }

   private static int oppositeDir(int d) {
      return d + 2 & 3;
   }

   private static int turnRight(int d) {
      return d + 1 & 3;
   }

   private static int turnLeft(int d) {
      return d + 3 & 3;
   }

   private static int flipDir(int d) {
      return d ^ 2;
   }

   private static void setTileType(int x, int y, int type) {
      tileFlags[x][y] = (short)((tileFlags[x][y] & '\uff00' | type) & '\uffff');
   }

   private static void clearMarks() {
      for (int row = 0; row < mapRows; ++row) {
         for (int col = 0; col < mapCols; ++col) {
            pelletMap[col][row] = 0;
         }
      }

   }

   private static void markTile(int tileX, int tileY, int markVal) {
      byte current;
      if((current = pelletMap[tileX][tileY]) != 0 && markVal <= current) {
         ;
      } else {
         pelletMap[tileX][tileY] = (byte)markVal;
      }
   }

   private static boolean isInside(int x, int y) {
      return x > 0 && x < mapWidth - 1?y > 0 && y < mapHeight - 1:false;
   }

   private boolean isWalkable(int tx, int ty, int moveMode) {
      if (!isInside(tx, ty)) {
         return false;
      } else {
         short tdat;
         if (((tdat = tileFlags[tx][ty]) & '\ua000') != 0) {
            return false;
         } else {
            switch (tdat & 255) {
               case 0:
                  return true;
               case 4:
                  if ((moveMode & 1) != 0) {
                     return true;
                  }
               default:
                  return false;
            }
         }
      }
   }

   private void addPathPoint(int x, int y) {
      int i;
      for (i = 0; i < 32 && bitmapBytes[i][0] != 0; ++i) {
         ;
      }

      if (i < 32) {
         bitmapBytes[i][0] = (byte)this.getPlayerFrameCount();
         bitmapBytes[i][1] = (byte)x;
         bitmapBytes[i][2] = (byte)y;
         setTileType(x, y, 5);
         tileData[x][y] = baseCost[x][y];
         if (dirtyCount < 32) {
            pathKeys[dirtyCount++] = (short)((x << 8) + y);
         }

      }
   }

   private static int lowByte(int x) {
      return x & 255;
   }

   // One breadth-first step: takes the next queued tile, records its parent and cost,
   // updates the best targets and queues its walkable neighbours.
   private void expandSearch(int moveMode) {
         int[] np = particles[frameCounter++];
         int x = np[0];
         int y = np[1];
         int fromX = np[2];
         int fromY = np[3];
         int mleft = np[4];
         int up = np[5];
         levelGrid[x][y] = (fromX & 255) << 16 | (fromY & 255) << 8 | mleft & 255;
         byte court = pelletMap[x][y];
         if ((currentUnit[3] & 256) != 0 && court < -5) {
            court = 0;
         }

         int c;
         if (court == 0) {
            if (mleft < bestCost || mleft == bestCost && this.nextRandomBelow(100) < 30) {
               if ((levelGrid[originTileX][originTileY] & 67108864) != 0 || (x != originTileX || Math.abs(y - originTileY) > moveLimit) && (y != originTileY || Math.abs(x - originTileX) > moveLimit)) {
                  if ((levelGrid[originTileX][originTileY] & 67108864) != 0 || up == 0) {
                     bestX = x;
                     bestY = y;
                     bestCost = mleft;
                  }
               }
            }

            if ((tileFlags[x][y] & 16384) != 0 && mleft < altCost && up == 0) {
               altX = x;
               altY = y;
               altCost = mleft;
            }
         } else {
            up = 1;
         }

         if (up != 0) {
            levelGrid[x][y] |= 67108864;
         }

         for(c = 0; c < 4; ++c) {
            if(hoverX >= 64) {
               return;
            }

            int nx = x + this.directions[c][0];
            int ny = y + this.directions[c][1];
            if (nx != fromX || ny != fromY) {
               boolean opened = false;
               boolean walkable;
               if (!(walkable = this.isWalkable(nx, ny, moveMode))) {
                  if (pelletMap[nx][ny] == 0 && (levelGrid[x][y] & 67108864) == 0 && (tileFlags[nx][ny] & 255) == 4) {
                     opened = true;
                  }
               } else if ((tileFlags[nx][ny] & (3840 ^ currentUnit[4])) != 0) {
                  opened = true;
               }

               int ncur;
               if (opened) {
                  levelGrid[x][y] |= 33554432;
                  if (mleft < altCost) {
                     fallbackX = x;
                     fallbackY = y;
                     fallbackCost = mleft;
                  }
               }

               if (walkable && (pelletMap[nx][ny] <= 0 || currentUnit[23] >= 5) && ((ncur = lowByte(levelGrid[nx][ny])) <= 0 || ncur > mleft)) {
                  int[] next = particles[hoverX++];
                  next[0] = nx;
                  next[1] = ny;
                  next[2] = x;
                  next[3] = y;
                  next[4] = mleft + 1;
                  next[5] = up;
               }
            }
         }
   }

   private void searchFrom(int ox, int oy) {
      int r;
      int c;
      for (r = 0; r < mapRows; ++r) {
         for (c = 0; c < mapCols; ++c) {
            levelGrid[c][r] = 0;
         }
      }

      for (r = 0; r < 64; ++r) {
         for (c = 0; c < 6; ++c) {
            particles[r][c] = 0;
         }
      }

      bestX = ox;
      originTileX = ox;
      bestY = oy;
      originTileY = oy;
      fallbackCost = 999;
      altCost = 999;
      bestCost = 999;
      int mode = (currentUnit[3] & 1) != 0 ? 1 : 0;
      frameCounter = 0;
      hoverX = 0;
      particles[hoverX][0] = ox;
      particles[hoverX][1] = oy;
      particles[hoverX][2] = 0;
      particles[hoverX][3] = 0;
      particles[hoverX][4] = 0;
      particles[hoverX][5] = 0;
      ++hoverX;

      while (frameCounter < hoverX) {
         this.expandSearch(mode);
      }

   }

   private void chooseStep(int idx) {
      int[] u = actors[idx];
      int[] opt = new int[4];
      int face = u[13];
      int right = turnRight(face);
      if (this.nextRandomBelow(71) < 35) {
         right = turnLeft(face);
      }

      int left = flipDir(right);
      byte order = 0;
      if (this.nextRandomBelow(71) < 35) {
         opt[order++] = face;
         opt[order++] = right;
         opt[order++] = left;
      } else {
         opt[order++] = right;
         opt[order++] = left;
         opt[order++] = face;
      }

      opt[order++] = flipDir(face);

      for (int i = 0; i < 4; ++i) {
         int dir = opt[i];
         int nx = u[7] + this.directions[dir][0];
         int ny = u[8] + this.directions[dir][1];
         if (lowByte(levelGrid[nx][ny]) != 0 && pelletMap[nx][ny] == 0) {
            u[11] = nx;
            u[12] = ny;
            return;
         }
      }

      u[11] = u[7];
      u[12] = u[8];
   }

   private void moveUnit(int idx) {
      int[] u = actors[idx];
      int mx = u[11];
      int my = u[12];
      int fx = u[7];
      int fy = u[8];
      byte curMark = pelletMap[fx][fy];
      byte tarMark = pelletMap[mx][my];
      if ((u[3] & 256) != 0) {
         if (curMark < -5) {
            curMark = 0;
         }

         if (tarMark < -5) {
            tarMark = 0;
         }
      }

      currentUnit = u;
      moveLimit = u[17];
      this.searchFrom(fx, fy);
      int last = actorTimers[idx];
      actorTimers[idx] = 0;
      if ((u[3] & 128) == 0 && curMark != 0 || tarMark != 0 || (u[3] & 128) == 0 && (tileFlags[fx][fy] & 8192) != 0) {
         mx = u[11] = bestX;
         my = u[12] = bestY;
         u[3] |= 128;
      } else {
         if (curMark == 0 && u[19] < u[18]) {
            actorTimers[idx] = 262144;
         }

         int cell = levelGrid[mx][my];
         if (last != 0 && lowByte(cell) == 0 && (fx != u[9] || fy != u[10])) {
            actorTimers[idx] = last;
            return;
         }

         if (bestCost < 10 && (levelGrid[fx][fy] & 33554432) != 0 && (tileFlags[fx][fy] & 24576) == 0) {
            actorTimers[idx] = 32;
            u[11] = fx;
            u[12] = fy;
            return;
         }

         if (lowByte(cell) == 0) {
            if (altCost < 20) {
               u[11] = altX;
               u[12] = altY;
            } else if (fallbackCost < 20) {
               u[11] = fallbackX;
               u[12] = fallbackY;
            } else {
               this.chooseStep(idx);
            }

            mx = u[11];
            my = u[12];
            u[3] &= -129;
         }
      }

      // Walk back along the recorded parents to the first step from the unit's tile
      int localRunState;
      while (lowByte(localRunState = levelGrid[mx][my]) >= 2) {
         mx = localRunState >> 16 & 255;
         my = localRunState >> 8 & 255;
      }

      int dir = 0;
      if (mx < fx) {
         dir = 2;
      }

      if (mx > fx) {
         dir = 8;
      }

      if (my < fy) {
         dir = 4;
      }

      if (my > fy) {
         dir = 16;
      }

      actorTimers[idx] = dir;
   }

   private static void clearSlots() {
      for (int i = 0; i < 16; ++i) {
         for (int j = 0; j < 20; ++j) {
            entities[i][j] = 0;
         }
      }

      slotCounter = 0;
   }

   private int spawnUnit(int flag, int type, int tx, int ty, int power) {
      int slot;
      for (slot = 0; slot < 16 && entities[slot][0] != 0; ++slot) {
         ;
      }

      if (slot >= 16) {
         return -1;
      } else if (this.hasEffect(tx, ty)) {
         return -1;
      } else {
         int[] u;
         (u = entities[slot])[0] = 11;
         u[18] = flag;
         u[8] = slotCounter++;
         u[9] = 0;
         u[1] = type;
         u[4] = tx;
         u[5] = ty;
         u[2] = tx * tileWidth + tileWidth / 2;
         u[3] = ty * tileHeight + tileHeight / 2;
         u[13] = power;
         u[8] = type == 2 ? 128 : 30;
         u[14] = 0;
         u[15] = 0;
         u[16] = 0;
         u[17] = 0;
         if (type == 3) {
            if (this.gateSlots[flag][2] == 0) {
               this.gateSlots[flag][0] = tx;
               this.gateSlots[flag][1] = ty;
               this.gateSlots[flag][2] = 1;
               this.gateSlots[flag][3] = slot;
               u[8] = 128;
            } else {
               u[1] = 0;
               u[8] = 30;
               tileFlags[tx][ty] |= 8192;
            }
         } else {
            tileFlags[tx][ty] |= 8192;
         }

         byte anim = 0;
         switch (u[1]) {
            case 0:
               anim = 2;
               break;
            case 1:
               anim = 3;
               break;
            case 2:
               anim = 1;
               break;
            case 3:
               anim = 0;
         }

         this.actorSprites[slot].play(anim, true);
         return slot;
      }
   }
// Entity, gate slot, pickup and actor logic of the game screen.


    private void clearEffects() {
        for (int i = 0; i < this.gateSlots.length; i++) {
            for (int j = 0; j < this.gateSlots[i].length; j++) {
                this.gateSlots[i][j] = 0;
            }
        } 
    }

    private boolean hasEffect(int x, int y) {
        boolean result = false;
        for (int i = 0; i < this.gateSlots.length; i++) {
            if (this.gateSlots[i][0] == x && this.gateSlots[i][1] == y) {
                if (this.gateSlots[i][2] != 0) {
                    result = true;
                }
            }
        } 
        return result;
    }

    private boolean removeEffect(int x, int y) {
        return consumeEffect(-1, x, y);
    }

    private boolean consumeEffect(int keepIndex, int x, int y) {
        boolean consumed = false;
        for (int i = 0; i < this.gateSlots.length; i++) {
            if (this.gateSlots[i][0] != x || this.gateSlots[i][1] != y) {
                if (this.gateSlots[i][2] == 1 && i == keepIndex) {
                    this.gateSlots[i][2] = 2;
                }
                continue;
            }
            if (this.gateSlots[i][2] == 1) {
                continue;
            }
            if (this.gateSlots[i][2] == 2) {
                entities[this.gateSlots[i][3]][8] = 0;
                for (int j2 = 0; j2 < this.gateSlots[i].length; j2++) {
                    this.gateSlots[i][j2] = 0;
                }
                consumed = true;
            }
        } 
        return consumed;
    }

    private boolean updateEntities() {
        boolean result = false;
        for (int k = 0; k < 16; k++) {
            int[] entity = entities[k];
            int t = entity[0];
            if (t == 0) {
                continue;
            }
            if (t == 11) {
                t = 8;
            }
            tick: {
                switch (t) {
                    case 3: {
                        int n = --entity[8];
                        if (n >= 0) {
                            int total = entity[10];
                            int elapsed = total - n;
                            // height of the throw arc
                            int height = total * elapsed - elapsed * elapsed;
                            int x = entity[4] * tileWidth + tileWidth / 2;
                            int y = entity[5] * tileHeight + tileHeight / 2;
                            int x2 = x + (entity[6] - x) * n / total;
                            int y2 = y + (entity[7] - y) * n / total;
                            entity[2] = x2;
                            entity[3] = y2 - height * 4;
                            break tick;
                        }
                        entity[8] = entity[11];
                        t = 8;
                        break tick;
                    }
                    case 6:
                    case 7: {
                        int dir = entity[12];
                        int x = entity[4];
                        int y = entity[5];
                        int x2 = entity[2];
                        int y2 = entity[3];
                        int x3;
                        int stopX = x3 = x2 + 18 * this.directions[dir][0];
                        int y3;
                        int stopY = y3 = y2 + 18 * this.directions[dir][1];
                        int n = x * tileWidth + tileWidth / 2;
                        int n2 = y * tileHeight + tileHeight / 2;
                        if ((tileFlags[x][y] & 0xFFFFDFFF) != 0 || tileFlags[x + this.directions[dir][0]][y + this.directions[dir][1]] != 0) {
                            t = 7;
                        }
                        if (t == 7) {
                            if (isEven(dir)) {
                                if (x2 == n || (x2 - n) * (x3 - n) < 0) {
                                    stopX = n;
                                }
                            } else if (y2 == n2 || (y2 - n2) * (y3 - n2) < 0) {
                                stopY = n2;
                            }
                            if (stopX == n && stopY == n2) {
                                x3 = stopX;
                                y3 = stopY;
                                t = 8;
                            }
                        }
                        entity[2] = x3;
                        entity[3] = y3;
                        entity[4] = x3 / tileWidth;
                        entity[5] = y3 / tileHeight;
                        if (x == entity[4] && y == entity[5]) {
                            break;
                        }
                        tileFlags[x][y] ^= 0x2000;
                        tileFlags[entity[4]][entity[5]] |= 0x2000;
                        break;
                    }
                    case 8:
                        break;
                    case 13:
                        if (--entity[8] <= 0) {
                            t = 0;
                            result = true;
                            break tick;
                        }
                        propagateFrom(k, entity[8]);
                        break tick;
                    default:
                        break tick;
                }
                // fuse countdown; 128 means the fuse does not burn
                if (entity[8] != 128) {
                    entity[8]--;
                }
                entity[9]++;
                if (entity[8] <= 0) {
                    exploreFrom(k, 0);
                    t = 13;
                    propagateFrom(k, entity[8]);
                } else {
                    propagateFrom(k, -entity[8]);
                }
            }
            entity[0] = t;
        }
        return result;
    }

    private static int findEntityAt(int x, int y) {
        for (int i = 0; i < 16; i++) {
            int[] entity = entities[i];
            if (entity[0] == 0) {
                continue;
            }
            if (x == entity[4] && y == entity[5]) {
                return i;
            }
        }
        return -1;
    }

    private void exploreFrom(int entityIndex, int timer) {
        boolean remote;
        if (entityIndex < 0) {
            return;
        }
        int[] entity = entities[entityIndex];
        if (entity[0] == 0) {
            return;
        }
        if (entity[0] == 13) {
            return;
        }

        if (entity[1] == 1) {
            remote = true;
        } else {
            remote = false;
        }
        entity[8] = timer;
        if (timer != 0) {
            return;
        }
        boolean speedup = false;

        tileFlags[entity[4]][entity[5]] = (short)(tileFlags[entity[4]][entity[5]] & 0xFFFFDFFF);

        for (int dir = 0; dir < 4; dir++) {
            int x = entity[4];
            int y = entity[5];

            int n = 1; for (; n <= entity[13]; n++) {

                x += this.directions[dir][0];
                y += this.directions[dir][1];
                if (x < 0 || y < 0 || tileFlags.length <= x || (tileFlags[x]).length <= y)
                    continue;
                short flag = tileFlags[x][y];

                removeEffect(x, y);

                if ((flag & 0x2000) != 0) {
                    exploreFrom(findEntityAt(x, y), 2);
                }

                int type = flag & 0xFF;
                if (type == 0) {
                    if ((flag & 0x4000) != 0 && startBlink(findPickupAt(x, y))) {
                        speedup = true;
                        if (!remote) {
                            break;
                        }
                    }
                } else {
                    if (type != 5) {
                        if (type != 4) {
                            break;
                        }
                        addPathPoint(x, y);
                        speedup = true;
                    }
                    if (!remote) {
                        break;
                    }
                }
            }
            entity[14 + dir] = n - 1;
        }

        entity[0] = 13;
        entity[8] = 4;
        entity[19] = entity[19] | 1;

        if (this.state.controlMode == 2) {
            setSpeed(speedup ? 17 : 16);
        }
    }

    private void propagateFrom(int entityIndex, int time) {
        if (entityIndex < 0) {
            return;
        }
        int[] entity = entities[entityIndex];
        if (entity[0] == 0) {
            return;
        }
        boolean remote = (entity[1] == 1);

        markTile(entity[4], entity[5], time);
        for (int dir = 0; dir < 4; dir++) {
            int x = entity[4];
            int y = entity[5];
            int range = (time < 0) ? entity[13] : entity[14 + dir];
            for (int n = 1; n <= range; n++) {
                x += this.directions[dir][0];
                y += this.directions[dir][1];
                if (x < 0 || y < 0 || tileFlags.length <= x || (tileFlags[x]).length <= y)
                    continue;
                short flag = tileFlags[x][y];
                int type = flag & 0xFF;
                if (type == 0) {
                    if ((flag & 0x4000) != 0 && !remote) {
                        break;
                    }
                } else if (type != 4 && type != 5 || !remote) {
                    break;
                }
                markTile(x, y, time);
            }
        }
    }

    private void drawEntities(Graphics g) {
        for (int q = 0; q < 16; q++) {
            int[] entity = entities[q];
            int t = entity[0];
            if (t == 0) {
                continue;
            }
            int x = entity[2] - cameraX;
            int y = entity[3] - cameraY;
            switch (t) {
                case 3:
                case 6:
                case 7:
                case 8:
                case 11:
                    actorSprites[q].paint(g, x + offsetX - flagB, y + offsetY - flagB);
                    actorSprites[q].update();
                    break;
                case 13:

                    drawTileRegion(g, this.sprites[1], 3, x + offsetX - flagB, y + offsetY - flagB, tileSize, tileSize);

                    for (int dir = 0; dir < 4; dir++) {

                        int num2 = entity[14 + dir];
                        for (int k = 1; k <= num2; k++) {

                            int l = 4 + dir * 2;
                            if (k != num2) {
                                l++;
                            }

                            if (l == 9 || l == 11) {
                                l -= 4;
                            }

                            drawTileRegion(g, this.sprites[1], l, x + k * tileWidth * this.directions[dir][0] + offsetX - flagB, y + k * tileHeight * this.directions[dir][1] + offsetY - flagB, tileSize, tileSize);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void clearPickups() {
        for (int i = 0; i < 32; i++) {
            for (int k = 0; k < 5; k++) {
                effects[i][k] = 0;
            }
        }
    }

    private int findPickupAt(int x, int y) {
        for (int i = 0; i < 32; i++) {
            int[] effect = effects[i];
            if (effect[1] == 0) {
                continue;
            }
            if (x == effect[2] && y == effect[3]) {
                return i;
            }
        }
        return -1;
    }

    private void updatePickups() {
        for (int i = 0; i < 32; i++) {
            int[] effect = effects[i];
            int t = effect[1];
            if (t == 0 || t == 1) {
                continue;
            }
            switch (t) {

                case 3:
                    t = 4;
                    break;

                case 9:
                    effect[4] = effect[4] + 1;
                    if (effect[4] >= 6) {
                        t = 0;
                    }
                    break;
            }
            effect[1] = t;
        }
    }

    private void drawPickups(Graphics g) {
        for (int i = 0; i < 32; i++) {
            int[] effect = effects[i];
            int com = -1;
            switch (effect[1]) {

                case 3:
                case 4:
                    com = effect[0] - 1;
                    break;
                case 9:
                    com = effect[4] / 2;
                    if (com > 2) {
                        com = 2;
                    }
                    com += 12;
                    break;
            }

            if (com >= 0 && null != this.cursorImages) {
                drawTileFrame(g, this.cursorImages, com, effect[2] * tileWidth - cameraX + offsetX, effect[3] * tileHeight - cameraY + offsetY);
            }
        }
    }

    private void startPickupFade(int effectIndex) {
        int[] effect = effects[effectIndex];
        if (effect[1] != 1) {
            return;
        }
        effect[1] = 3;
    }

    private boolean startBlink(int effectIndex) {
        int[] pickup = effects[effectIndex];
        if (pickup[0] == 1) {
            return false;
        }
        pickup[1] = 9;
        pickup[4] = 0;
        tileFlags[pickup[2]][pickup[3]] = (short)(tileFlags[pickup[2]][pickup[3]] & 0xFFFFBFFF);
        return true;
    }

    private static void setActorKeys(int actor, int keys) {
        actorTimers[actor] = keys;
    }

    private void initActor(int actor) {
        int[] data = actors[actor];
        data[16] = 3;
        data[18] = 1;
        data[17] = 1;
        data[15] = 1;
        resetActor(actor, true);
    }

    private void resetActor(int actor, boolean clearFlags) {
        int[] data = actors[actor];
        data[0] = actor;
        data[2] = 0;
        if (clearFlags) {
            data[3] = 0;
        }
        data[4] = 256 << actor;
        placeActor(actor);
    }

    private void placeActor(int actor) {
        int[] data = actors[actor];
        // start corners; the first actor's start comes from the level
        int[][] corners = new int[][] { {1, 1}, {mapWidth - 2, mapHeight - 2}, {mapWidth - 2, 1}, {1, mapHeight - 2} };
        corners[0] = getLevelLayout(bonus);
        data[1] = 1;
        data[13] = 3;
        data[14] = 0;
        int x = corners[actor][0];
        data[11] = x;
        data[9] = x;
        data[7] = x;
        int y = corners[actor][1];
        data[12] = y;
        data[10] = y;
        data[8] = y;
        data[5] = data[7] * tileWidth + tileWidth / 2;
        data[6] = data[8] * tileHeight + tileHeight / 2;
        data[19] = data[18];
        data[23] = 0;
        data[22] = 0;
        data[21] = 0;
        data[20] = 0;
        data[3] &= ~0x1e0;
        actorTimers[actor] = 0;
        cheatEnabled = false;
        this.autoMove = false;
        this.countdown = 32;
    }

    private static boolean isActive(int[] data) {
        switch (data[1]) {
            case 0:
            case 2:
            case 3:
            case 4:
                return false;
            default:
                return true;
        }
    }

    private void moveActor(int actor) {
        int[] data = actors[actor];
        long keys = actorTimers[actor];
        if (data[20] > 0) {
            data[20]--;
        }
        if (!this.autoMove && 2 != gameMode) {
            this.countdown--;
            if (this.countdown == 0) {
                this.autoMove = true;
                switch (Math.abs(this.random.nextInt() % 3)) {
                    case 0:
                        this.defaultSlot = 10;
                        break;
                    case 1:
                        this.defaultSlot = 11;
                        break;
                    case 2:
                        this.defaultSlot = 12;
                        break;
                    default:
                        break;
                }
            }
        }
        if (isActive(data) && data[1] != 5) {
            int dir = data[13];
            int step = data[14];
            int speed = Math.min(5, data[15]) + (tileSize >> 2);
            int px = data[5];
            int py = data[6];
            int tx = data[7];
            int ty = data[8];
            int cx = tx * tileWidth + tileWidth / 2;
            int cy = ty * tileHeight + tileHeight / 2;
            boolean centeredX = cx == px;
            boolean centeredY = cy == py;
            int passFlag = (data[3] & 1) != 0 ? 1 : 0;
            int moveDir = -1;
            boolean vertical = false;
            boolean horizontal = false;
            if (hasFlag(keys, 20490)) {
                horizontal = true;
                if (hasFlag(keys, 4098) && hasFlag(keys, 16392)) {
                    keys &= ~8L;
                }
            }
            if (hasFlag(keys, 66580)) {
                vertical = true;
                if (hasFlag(keys, 1028) && hasFlag(keys, 65552)) {
                    keys &= ~0x10L;
                }
            }
            if (centeredX || centeredY) {
                boolean blocked = false;
                if (centeredX && vertical && !isWalkable(tx, ty + (hasFlag(keys, 1028) ? -1 : 1), passFlag)) {
                    if (horizontal) {
                        keys &= ~0x14L;
                        vertical = false;
                    } else if (centeredY) {
                        blocked = true;
                    }
                }
                if (!blocked && centeredY && horizontal && !isWalkable(tx + (hasFlag(keys, 4098) ? -1 : 1), ty, passFlag)) {
                    if (vertical) {
                        keys &= ~0xaL;
                        horizontal = false;
                    } else if (centeredX) {
                        blocked = true;
                    }
                }
                boolean consumed = false;
                tx = data[7];
                ty = data[8];
                if (consumeEffect(actor, tx, ty)) {
                    consumed = true;
                }
                if (blocked) {
                    data[14] = (step + 1) % 4;
                    if (!horizontal || !vertical) {
                        dir = hasFlag(keys, 16392) ? 0 : hasFlag(keys, 4098) ? 2 : hasFlag(keys, 65552) ? 3 : 1;
                        data[13] = dir;
                    }
                    if ((data[3] & 0x10) != 0 && !consumed) {
                        int nx = tx + this.directions[dir][0];
                        int ny = ty + this.directions[dir][1];
                        if (isInside(nx, ny) && (tileFlags[nx][ny] & 0x2000) != 0) {
                            data[24] = dir;
                        }
                    }
                    data[9] = data[7];
                    data[10] = data[8];
                    if (2 == gameMode) {
                        actorTimers[actor] = 0;
                        if (this.firstIndex == actor) {
                            flushQueue();
                        }
                    }
                    return;
                }
            }
            if (horizontal && vertical) {
                if (dir != 0 && dir != 2) {
                    if (data[10] == ty) {
                        horizontal = false;
                    } else {
                        vertical = false;
                    }
                } else if (data[9] != tx) {
                    horizontal = false;
                } else {
                    vertical = false;
                }
            }
            int wantDir = -1;
            if (horizontal) {
                wantDir = hasFlag(keys, 16392) ? 0 : 2;
            } else if (vertical) {
                wantDir = hasFlag(keys, 65552) ? 3 : 1;
            }
            boolean snap;
            if (horizontal && !centeredY || vertical && !centeredX) {
                snap = true;
                moveDir = dir;
                if (isWalkable(tx + this.directions[wantDir][0], ty + this.directions[wantDir][1], passFlag)) {
                    if (horizontal) {
                        py = cy;
                    } else {
                        px = cx;
                    }
                    moveDir = wantDir;
                }
            } else {
                snap = 2 != gameMode;
                if (wantDir >= 0) {
                    moveDir = wantDir;
                    this.autoMove = false;
                    this.countdown = 32;
                } else {
                    step = 0;
                }
            }
            if (moveDir >= 0) {
                px += this.directions[moveDir][0] * speed;
                py += this.directions[moveDir][1] * speed;
                dir = moveDir;
                step++;
                // crossing the tile center horizontally
                if ((data[5] - cx) * (px - cx) < 0) {
                    if (snap) {
                        px = cx;
                        if (2 == gameMode) {
                            actorTimers[actor] = 0;
                            if (this.firstIndex == actor) {
                                flushQueue();
                            }
                        }
                    } else if (!isWalkable(tx + (px < cx ? -1 : 1), ty, passFlag)) {
                        px = cx;
                        if (2 == gameMode) {
                            actorTimers[actor] = 0;
                            if (this.firstIndex == actor) {
                                flushQueue();
                            }
                        }
                    }
                }
                // crossing the tile center vertically
                if ((data[6] - cy) * (py - cy) < 0) {
                    if (snap) {
                        if (2 == gameMode) {
                            actorTimers[actor] = 0;
                            if (this.firstIndex == actor) {
                                flushQueue();
                            }
                        }
                        py = cy;
                    } else if (!isWalkable(tx, ty + (py < cy ? -1 : 1), passFlag)) {
                        py = cy;
                        if (2 == gameMode) {
                            actorTimers[actor] = 0;
                            if (this.firstIndex == actor) {
                                flushQueue();
                            }
                        }
                    }
                }
            }
            data[5] = px;
            data[6] = py;
            data[14] = step % 4;
            data[13] = dir;
            tileFlags[data[7]][data[8]] &= ~data[4];
            data[7] = px / tileWidth;
            data[8] = py / tileHeight;
            if (isActive(data)) {
                tileFlags[data[7]][data[8]] |= data[4];
            }
            int prevX = data[9] * tileWidth + tileWidth / 2;
            int prevY = data[10] * tileHeight + tileHeight / 2;
            if (Math.abs(px - prevX) >= tileWidth - 2 || Math.abs(py - prevY) >= tileHeight - 2) {
                data[9] = data[7];
                data[10] = data[8];
            }
            return;
        }
        this.autoMove = false;
        this.countdown = 32;
    }

    private boolean checkFireDamage(int actor) {
        int[] data = actors[actor];
        boolean hit = false;
        if (data[1] == 5) {
            return false;
        }
        if (data[23] > 0) {
            data[23]--;
        } else if (pelletMap[data[7]][data[8]] > 0 && (hit = trySetState(actor, data, 2)) && (gameMode == 2 ? this.firstIndex == actor : 0 == actor)) {
            GameCanvas.vibrate();
        }
        if (data[22] > 0) {
            data[22]--;
        }
        return hit;
    }

    private boolean ownsPlacedBomb() {
        boolean result = false;
        for (int i = 0; i < 16; i++) {
            if (entities[i][0] != 0 && entities[i][18] == this.firstIndex && (entities[i][1] == 2 || entities[i][1] == 3)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static boolean isLocalMode() {
        if (0 == gameMode) {
            return true;
        }
        return false;
    }

	private void updateCharacter(int nId) {
		final int[] nSpr = (actors[nId]);
		if (!isActive(nSpr) || 5 == nSpr[1]) {
			return;
		}
		int nX = nSpr[7];
		int nY = nSpr[8];
		short nStat = tileFlags[nX][nY];
		if (clearUnitFlag(nId, 0x2020) && 0 == (nStat & 0x3000) && 0 == (nStat & 0xff) && nSpr[19] > 0) {
			int nType = nSpr[3];
			int nCode = 0;
			if (0 != (nType & 0x08)) {
				nCode = 1;
			} else if (0 != (nType & 0x04)) {
				nCode = 2;
			} else if (0 != (nType & 0x200)) {
				nCode = 3;
			}
			if (0 <= spawnUnit(nId, nCode, nSpr[7], nSpr[8], nSpr[17])) {
				nSpr[19] = nSpr[19] - 1;
				int nPtn = (ownsPlacedBomb()) ? 11 : -1;
				if (isLocalMode()) {
					nPtn = (state.hardMode) ? 4 : ((ownsPlacedBomb()) ? 11 : -1);
				}
				notifyBoard(nPtn, 3);
			}
			return;
		}
		if (clearUnitFlag(nId, 0x400C0)) {
			nSpr[3] |= 0x40;
			nSpr[3] |= 0x20;
			if (isLocalMode() && 0 == nId) {
				flushQueue();
			}
		}
	}

	private boolean trySetState(int nId, int[] nSpr, int nStat) {
		if (3 == nSpr[1] || 2 == nSpr[1]) {
			return false;
		}
		if (0 < nSpr[23]) {
			return false;
		}
		if (nSpr[22] > 0) {
			return false;
		}
		if (0 != (nSpr[3] & 0x02)) {
			if (!cheatEnabled) {
				nSpr[3] = nSpr[3] & (~0x02); // フラグを消す
			}
			nSpr[22] = 5 * 2;
			return false;
		}
		if (2 == gameMode) {
			if (secondIndex == nId) {
				return false;
			}
			if (firstIndex == nId) {
				state.bluetooth.sendCommand((byte) 19, nStat);
			}
		}
		nSpr[1] = nStat;
		nSpr[20] = 30;
		nSpr[23] = 0;
		nSpr[22] = 0;
		tileFlags[nSpr[7]][nSpr[8]] &= (~nSpr[4]);
		autoMove = false;
		countdown = 16 * 2;
		return true;
	}

	private void applyState(int[] nSpr, int nStat) {
		if (3 == nSpr[1] || 2 == nSpr[1]) {
			return;
		}
		if (nSpr[22] > 0) {
			return;
		}
		if (0 != (nSpr[3] & 0x02)) {
			if (!cheatEnabled) {
				nSpr[3] = nSpr[3] & (~0x02); // フラグを消す
			}
			nSpr[22] = 5 * 2;
			return;
		}
		nSpr[1] = nStat;
		nSpr[20] = 30;
		nSpr[23] = 0;
		nSpr[22] = 0;
		tileFlags[nSpr[7]][nSpr[8]] &= (~nSpr[4]);
		autoMove = false;
		countdown = 16 * 2;
	}

	private void updateScreenPos(int nId) {
		final int[] nSpr = (actors[nId]);
		if (nSpr[23] > 0) {
			if (0 != (nSpr[23] & 0x01)) {
				return;
			}
		}
		if (nSpr[22] > 0) {
			if (nSpr[23] <= 0) {
				if (0 != (nSpr[22] & 0x01)) {
					return;
				}
			}
		}
		hudRows[nId][0] = nId;
		hudRows[nId][1] = nSpr[5] - cameraX + offsetX - flagB;
		hudRows[nId][2] = nSpr[6] - cameraY - 6 + offsetY - (-3);
	}

	private void drawEntity(final Graphics g, int nId) {
		try {
			final int[] nSpr = (actors[nId]);
			if (nSpr[23] > 0) {
				if (0 != (nSpr[23] & 0x01)) {
					return;
				}
			}
			if (nSpr[22] > 0) {
				if (nSpr[23] <= 0) {
					if (0 != (nSpr[22] & 0x01)) {
						return;
					}
				}
			}
			drawSprite(g, nId, nSpr[25], nSpr[1], nSpr[13], nSpr[5] - cameraX + offsetX - flagB, nSpr[6] - cameraY - 6 + offsetY - (-3));
		} catch(Exception e) {
			return;
		}
	}

	private void drawEntityInfo(final Graphics g, int nId) {
		final int[] nSpr = (actors[nId]);
		drawAnimations(g, nSpr[5] - cameraX - flagB, nSpr[6] - cameraY - 15 + offsetY - (-3), nSpr[13], nId);
	}

	private void clearEffects2() {
		for (int i = 0; i < 8; i++) {
			buildings[i][0] = 0;
		}
	}

	private int[] findFreeEffect() {
		for (int i = 0; i < 8; i++) {
			if (0 == buildings[i][0]) {
				return buildings[i];
			}
		}
		return (int[]) null;
	}

	private void moveEffect(int nId) {
		final int[] nItem = (buildings[nId]);
		if (0 == nItem[0]) {
			return;
		}
		int nX = nItem[1] + nItem[3];
		int nY = nItem[2] + nItem[4];
		if (nX < -tileWidth || nX > (mapWidth + 2) * tileWidth
				||nY < -tileHeight || nY > (mapHeight + 2) * tileHeight) {
			nItem[0] = 0; // 画面外
			return;
		}
		nItem[1] = nX;
		nItem[2] = nY;
		nItem[5]++;
	}

	private void drawEffect(final Graphics g, int nId) {
		final int[] nBuild = (buildings[nId]);
		if (0 == nBuild[0]) {
			return;
		}
		int nAnim = 15;
		int nCnt = nBuild[5];
		if (0 == nBuild[3] && nBuild[4] < 0) {
			nAnim = 15;
		} else if (nBuild[3] > 0 && nBuild[4] < 0) {
			nAnim = 16;
		} else if (nBuild[3] > 0 && 0 == nBuild[4]) {
			nAnim = 17;
		} else if (nBuild[3] > 0 && nBuild[4] > 0) {
			nAnim = 18;
		} else if (0 == nBuild[3] && nBuild[4] > 0) {
			nAnim = 19;
		} else if (nBuild[3] < 0 && nBuild[4] > 0) {
			nAnim = 20;
		} else if (nBuild[3] < 0 && 0 == nBuild[4]) {
			nAnim = 21;
		} else if (nBuild[3] < 0 && nBuild[4] < 0) {
			nAnim = 22;
		} else {
			buttons[nId + 1].paintFrame(g, 15, nCnt, offsetX + nBuild[1], offsetY + nBuild[2]);
			return;
		}
		buttons[nId + 1].paintFrame(g, nAnim, nCnt, offsetX + nBuild[1], offsetY + nBuild[2]);
	}

	private void shuffleTiles() {
		itemDrops = new int[(mapWidth - 5) * (mapHeight - 5)];
		int i = 0, j = 0;
		short nShr;
		for (int y = 4; y < mapHeight - 1; y++) {
			for (int x = 4; x < mapWidth - 1; x++) {
				if (0 != (nShr = tileFlags[x][y]) && 0x04 != nShr) {
					continue;
				}
				itemDrops[i++] = (x << 8) + y;
			}
		}
		// 候補セルを混ぜる
		for (j = 0; j < i * i / 2; j++) {
			int m, n, t;
			m = nextRandomBelow(i);
			n = nextRandomBelow(i);
			t = itemDrops[m];
			itemDrops[m] = itemDrops[n];
			itemDrops[n] = t;
		}
		pathIndex = i;
		pathLength = 0;
	}

	private void initMover(int nId) {
		final int[] nTypes = {3, 3, 3, 3, 3};
		final int[] nLives = {3, 3, 3, 3, 3};
		int nX, nY;
		final int[] nSpr = (monsters[0]);
		nSpr[0] = 100;
		nSpr[1] = 1;
		nSpr[13] = nTypes[nId];
		nSpr[16] = nLives[nId];
		nSpr[2] = 0;
		nSpr[17] = 0;
		nSpr[12] = 0;
		nSpr[14] = 0;
		nX = mapWidth / 2 - 2;
		nY = mapHeight / 2 - 2;
		pathLength++;
		nSpr[5] = nX;
		nSpr[7] = nX;
		nSpr[6] = nY;
		nSpr[8] = nY;
		nSpr[3] = nX * tileWidth;
		nSpr[4] = nY * tileHeight;
		buttons[0].play(bonusCounter, (true));
	}

	private static void initMoverFromSprite(int nId, int nSpr, int nX, int nY) {
		final int[] nMonster = (monsters[nId]);
		nMonster[0] = nSpr;
		nMonster[1] = 1;
		nMonster[13] = spriteData[nSpr * 14 + 5];
		nMonster[16] = spriteData[nSpr * 14 + 6];
		nMonster[2] = (0xff & spriteData[nSpr * 14 + 13]);
		nMonster[17] = 0;
		nMonster[12] = 0;
		nMonster[14] = 0;
		pathLength++;
		nMonster[5] = nX;
		nMonster[7] = nX;
		nMonster[6] = nY;
		nMonster[8] = nY;
		nMonster[3] = nX * tileWidth + tileWidth / 2;
		nMonster[4] = nY * tileHeight + tileHeight / 2;
	}

	private static void findNextTarget(int nId, int nSpr) {
		int nX = 0, nY = 0, r;
		final int[] nMonster = (monsters[nId]);
		nMonster[0] = nSpr;
		nMonster[1] = 1;
		nMonster[13] = spriteData[nSpr * 14 + 5];
		nMonster[16] = spriteData[nSpr * 14 + 6];
		nMonster[2] = (0xff & spriteData[nSpr * 14 + 13]);
		nMonster[17] = 0;
		nMonster[12] = 0;
		nMonster[14] = 0;
		// 他のモンスターと隣接しないセルを探す
		for (r = pathLength; r < pathIndex; r++) {
			nX = (itemDrops[r] >> 8) & 0xff;
			nY = (itemDrops[r]) & 0xff;
			int a;
			for (a = 0; a < nId; a++) {
				if (Math.abs(monsters[a][5] - nX) + Math.abs(monsters[a][6] - nY) > 1) {
					continue;
				}
				break;
			}
			if (a >= nId) {
				break;
			}
		}
		pathLength = r + 1;
		if (r >= pathIndex) {
			nMonster[1] = 0;
			return;
		}
		if (0x04 == tileFlags[nX][nY]) {
			setTileType(nX, nY, 0x1000);
			tileData[nX][nY] = baseCost[nX][nY];
		}
		nMonster[5] = nX;
		nMonster[7] = nX;
		nMonster[6] = nY;
		nMonster[8] = nY;
		nMonster[3] = nX * tileWidth + tileWidth / 2;
		nMonster[4] = nY * tileHeight + tileHeight / 2;
	}

	private void chooseDirection(int[] nSpr) {
		final int[] nChr = (actors[0]);
		int nChX = nChr[7], nChY = nChr[8];
		int nX = nSpr[5], nY = nSpr[6];
		int nStat = nSpr[1];
		int nCnt = nSpr[11];
		int a = directions[nCnt][0], b = directions[nCnt][1];
		int m, n, nLen;
		int fP = 0, fT = 0;
		if (0 != ((m = nSpr[2]) & 0x08)) {
			fP = 1;
		} else if (7 != nStat && 0 != (m & 0x10)) {
			m = nX; n = nY;
			// 3つ先までを確認
			for (nLen = 3; nLen > 0; nLen--) {
				m += a;
				n += b;
				if (0 == (tileFlags[m][n] & 0xff)) {
					continue;
				}
				break;
			}
			fT = (0 == nLen) ? 1 : 0;
		}
		if (0 != fP || 0 != fT) {
			m = nChX - nX;
			n = nChY - nY;
			nLen = 0;
			if (nChX == nX && n * b > 0) {
				nLen = Math.abs(n);
			} else if (nChY == nY && a * m > 0) {
				nLen = Math.abs(m);
			}
			if (0 != nLen) {
				// プレイヤーまでの間に障害物があるか
				m = nX; n = nY;
				for (; nLen > 0; nLen--) {
					m += a;
					n += b;
					if (0 == (tileFlags[m][n] & 0xff)) {
						continue;
					}
					break;
				}
				if (0 < nLen) {
					fT = 0;
					fP = 0;
				}
			} else {
				fT = 0;
				fP = 0;
			}
			if (0x06 == nStat) {
				if (0 == fP && nSpr[7] == nSpr[9] && nSpr[8] == nSpr[10]) {
					nSpr[2] = nSpr[2] & (~0x1000);
					nSpr[1] = 0x04;
					nSpr[15] = cellSize;
				}
			} else if (0 != fP) {
				nSpr[2] = nSpr[2] | 0x1000;
				nSpr[1] = 0x06;
			} else if (0 != fT) {
				nSpr[2] = nSpr[2] | 0x1000;
				nSpr[1] = 0x07;
				nSpr[11] = nCnt;
			}
			// プレイヤー位置の記憶
			if (0 != fP) {
				nSpr[9] = nChX;
				nSpr[10] = nChY;
			}
		}
	}

	private void moveMover(int nId, int nSts) {
		final int[] nChr = (actors[0]);
		final int[] nSpr = (monsters[nId]);
		int nX2 = nSpr[5], nY2 = nSpr[6];
		int nPX = nSpr[3], nPY = nSpr[4];
		int nSpd = nSpr[13];
		int nStat = nSpr[1];
		int nFlag = nSpr[2];
		int nPass = (0 != (nFlag & 0x01)) ? 1 : 0;
		if (0 == nStat) {
			return;
		}
		if (removeEffect(nX2, nY2)) {
			return;
		}
		if (nSts > 0) {
			if (isInside(nX2, nY2)) {
				tileFlags[nX2][nY2] |= 0x1000;
			}
			return;
		}
		if (bonusTurn && 100 == nSpr[0]) {
			updateUnit2(nId);
		} else {
			if (8 == nStat) {
				if (--nSpr[15] <= 0) {
					nSpr[1] = 0;
				}
				nSpr[12]++;
				return;
			}
			if (1 == nStat) {
				// 初期化
				nSpr[11] = (byte) nextRandomBelow(4);
				nSpr[15] = 0;
				nSpr[1] = 2;
			} else if (3 == nStat) {
				return;
			}
			int nCnt = nSpr[11];
			if (0 != (nFlag & 0x1000)) {
				nSpd = 5;
			}
			System.arraycopy(spriteData, nSpr[0] * 14, rawData, 0, 14);
			chooseDirection(nSpr);
			int nX = nX2 * tileWidth + tileWidth / 2;
			int nY = nY2 * tileHeight + tileHeight / 2;
			int nStep = nSpr[14] + 1;
			int fBlock = 0;
			int fCross = 0;
			int fCenter = 0;
			// 移動の開始
			nStat = nSpr[1];
			if (4 == nStat || 5 == nStat) {
				if (nSpr[15]-- <= 0) {
					if (5 == nStat && 0 != (nSpr[2] & 0x40)) {
						nSpr[16]++;
					}
					nSpr[1] = 2;
					nStat = 2;
				} else {
					nSpd = 0;
				}
			}
			int p = directions[nCnt][0];
			int q = directions[nCnt][1];
			// タイルの中央に存在するか
			if (nPX == nX && nPY == nY) {
				fCenter = 1;
			}
			int b = nPX + p * nSpd;
			int c = nPY + q * nSpd;
			// タイルの中央を通過するか
			if ((nPX - nX) * (b - nX) < 0 || 0 != p && b == nX) {
				fCross = 1;
			}
			if ((nPY - nY) * (c - nY) < 0 || 0 != q && c == nY) {
				fCross = 1;
			}
			if (0 < nSpd && 0 == fCenter && 0 == fCross) {
				int m = b / tileWidth, n = c / tileHeight;
				if ((m != nX2 || n != nY2) && !isWalkable(m, n, nPass)) {
					b = nX; c = nY;
					nSpr[11] = oppositeDir(nCnt);
				}
			}
			if ((0 != fCenter || 0 != fCross) && !isWalkable(nX2 + p, nY2 + q, nPass)) {
				b = nX; c = nY;
				fBlock = 1;
				if (7 == nStat) {
					nSpr[2] &= (~0x1000);
					nSpr[1] = 2;
				}
			}
			if (0 < nSpd && (0 != fBlock || 6 != nStat && 0 != fCross)) {
				int fChase = 0;
				int nBack = oppositeDir(nCnt);
				int nPrev = prevDir(nCnt);
				int nNext = nextDir(nCnt);
				boolean bPrev = isWalkable(nX2 + directions[nPrev][0], nY2 + directions[nPrev][1], nPass);
				boolean bNext = isWalkable(nX2 + directions[nNext][0], nY2 + directions[nNext][1], nPass);
				if (0 != (nSpr[2] & 0x06)) {
					int nDX = nChr[7] - nX2;
					int nDY = nChr[8] - nY2;
					int nDist = Math.abs(nDX) + Math.abs(nDY);
					if (0 != nDist && (0 != (nSpr[2] & 0x04) || nDist <= 3 * 2)) {
						// 追跡対象・追尾可能
						int nDir;
						if (Math.abs(nDX) >= Math.abs(nDY)) {
							nDir = (0 > nDX) ? 2 : 0;
						} else {
							nDir = (0 > nDY) ? 1 : 3;
						}
						int nStepX = directions[nDir][0];
						int nStepY = directions[nDir][1];
						if (isWalkable(nX2 + nStepX, nY2 + nStepY, nPass)
							&& (nDist <= 2 || isWalkable(nX2 + nStepX + nStepX, nY2 + nStepY + nStepY, nPass))) {
							// 追跡の成立
							nCnt = nDir;
							fChase = 1;
							fBlock = 0;
						}
					}
				}
				// 次の方向決定
				int nRnd = (nextRandomBelow(100) + 50) % 100;
				if (0 != fBlock) {
					if (!bNext && !bPrev || nRnd < rawData[7]) {
						// 反対方向へ切替
						nCnt = nBack;
						nSpr[15] = rawData[11];
					} else {
						if (bNext && bPrev) {
							nCnt = (0 != (nRnd & 0x1)) ? nPrev : nNext;
						} else {
							nCnt = bNext ? nNext : nPrev;
						}
						nSpr[15] = rawData[10];
					}
				} else if (0 == fChase) {
					if (nRnd < rawData[9]) {
						nCnt = nBack;
						nSpr[15] = rawData[12];
					} else {
						int nRest = nRnd - rawData[9];
						if ((bNext || bPrev) && nRest < rawData[8]) {
							if (bPrev && bNext) {
								nCnt = (0 != (nRest & 0x1)) ? nPrev : nNext;
							} else {
								nCnt = bNext ? nNext : nPrev;
							}
							nSpr[15] = rawData[12];
						}
					}
				}
				if ((0 <= nCnt) && nSpr[11] != nCnt) {
					b = nX; c = nY;
					nSpr[11] = nCnt;
					if (nSpr[15] > 0) {
						nSpr[1] = 4;
					}
				}
				nStep = 0;
			}
			if (4 != nStat && 5 != nStat) {
				nSpr[12] = nSpr[12] + 1;
			} else {
				nSpr[12] = 0;
			}
			nSpr[14] = nStep;
			nSpr[3] = b;
			nSpr[4] = c;
		}
		// 座標の更新
		nPX = nSpr[3]; nPY = nSpr[4];
		int m = nPX / tileWidth, n = nPY / tileHeight;
		nSpr[5] = m;
		nSpr[6] = n;
		int nX = nSpr[7] * tileWidth + tileWidth / 2;
		int nY = nSpr[8] * tileHeight + tileHeight / 2;
		if ((Math.abs(nPX - nX) >= tileWidth) || (Math.abs(nPY - nY) >= tileHeight)) {
			// 違うタイルに設定
			nSpr[7] = m;
			nSpr[8] = n;
		}
		if (isInside(m, n)) {
			tileFlags[m][n] |= 0x1000;
		}
	}

	private boolean tryAttackPlayer(int nId) {
		final int nFrame = cellSize / 2;
		int nX, nY, a, b, n;
		final int[] nSpr = (monsters[nId]);
		switch (nSpr[1]) {
		case 0:
		case 8:
			return false;
		case 13:
			return false;
		}
		if (nSpr[17] > 0) {
			nSpr[17] = nSpr[17] - 1;
			return false;
		}
		nX = nSpr[5];
		nY = nSpr[6];
		if (!isInside(nX, nY)) {
			return false;
		}
		if (nSpr[0] >= 100) {
			a = 0; n = 17;
			for (b = 0; 1 >= b; b++) {
				for (a = -1; 1 >= a; a++) {
					if (pelletMap[nX + a][nY + b] <= 0) {
						continue;
					}
					nSpr[1] = 0x08;
					nSpr[15] = nFrame;
					if ((nSpr[16] <= 1)) {
						if (2 == state.controlMode) {
							setSpeed(n);
						}
						return true;
					}
				}
			}
			return false;
		}
		if (pelletMap[nX][nY] > 0 || (tileFlags[nX][nY] & 0xff) == 0x05) {
			n = 17;
			if (--nSpr[16] <= 0) {
				nSpr[1] = 0x08;
				nSpr[15] = 5;
				nSpr[12] = 0;
				if (2 == state.controlMode) {
					setSpeed(n);
				}
				return true;
			}
			if (0 != (nSpr[2] & 0x0040)) {
				nSpr[1] = 5;
				nSpr[15] = 6 * cellSize;
			} else if (0 != (nSpr[2] & 0x0080)) {
				nSpr[2] = nSpr[2] | 0x1000;
				nSpr[1] = 5;
				nSpr[15] = 5;
			}
			nSpr[17] = 5;
		}
		return false;
	}
/** In-game runtime, map rendering, entities, camera, HUD, events and input. */


    // records the on-screen position of a monster for the HUD layer
    private void buildHudRow(int i2) {
        int[] m=monsters[i2];
        if(m[1]==0) return;
        int ex,ey,h;
        if(bonusTurn && m[0]==100){
            ex=offsetX+m[3]; ey=offsetY; h=m[4];
        } else {
            ex=m[3]-cameraX+(offsetX-flagB);
            ey=m[4]-cameraY;
            h=offsetY-flagB;
        }
        ey+=h;
        hudRows[4+i2][0]=100+i2;
        hudRows[4+i2][1]=ex;
        hudRows[4+i2][2]=ey;
    }


    private void paintUnit(Graphics g,int i2) {
        int[] m=monsters[i2];
        if(m[1]==0) return;
        if(bonusTurn && m[0]==100){
            drawUnit(g,m);
        } else {
            int mx=m[3]-cameraX;
            int my=m[4]-cameraY;
            int ff=m[1]==8?2:(m[1]==5?1:((m[2]&32)!=0&&(((tileFlags[m[5]][m[6]])&0xFF)==4)?3:0));
            mx+=(offsetX-flagB);
            my+=(offsetY-flagB);
            if(0==m[17]%2){drawPlayerFrame(g,ff,mx,my);}
        }
    }

    private static int getTerrain(int index) {
        return header[index];
    }

    private void startBattle(int i2) {

        state.setLoadingProgress(0);

        loadEnemies();
        gameMode=i2;
        mouseX=-1;
        initTurnState();
        state.setLoadingProgress(100);
    }

    private void initTurnState() {
        if(!state.showProgress)state.setLoadingProgress(0);

        score=0;bonus=0;

        initActor(0);
        initActor(1);
        initActor(2);
        initActor(3);

        resetSlots();
        setupStage();
    }

    private void setupStage(){
        if(!state.showProgress)state.setLoadingProgress(0);
        runAction(0);
        actors[1][1]=0;
        actors[2][1]=0;
        actors[3][1]=0;

        for(int i2=0;i2<entityCount;i2++) resetActor(i2,false);
        firstIndex=0;
        secondIndex=1;
        switch(gameMode){
            case 0:
                entityCount=1;
                actors[0][25]=0;
                break;
            case 1:
                gameMode=0;
                restoreState();
                entityCount=1;
                actors[0][25]=0;
                break;
            case 2:
                entityCount=2;
                if(state.bluetooth.isServerMode()){
                    firstIndex=0;
                    secondIndex=1;
                } else {
                    firstIndex=1;
                    secondIndex=0;
                }
                actors[firstIndex][25]=state.skinIndex;
                if(0<=state.remoteSkin) actors[secondIndex][25]=state.remoteSkin;
                // split the prompt texts to the screen width
                dirty2    = false;
                blocked  = false;
                String[][] w = bodyFont.splitLines(BombermanCanvas.texts[7][13], screenWidth - 40, 0);
                labels = w[0];
                bodyFont.splitLines(BombermanCanvas.texts[7][12], screenWidth - 40, 0);
                labels2 = bodyFont.splitLines(BombermanCanvas.texts[12][2],    screenWidth - 40, 0)[0];

                cameraY2 = state.roundCount;
                bonusTimer = state.timeLimit * cellSize;
                break;
            case 3:
                entityCount=4;
                cameraY2 = state.roundCount;
                bonusTimer = state.timeLimit * cellSize;
                for(int i2=0;i2<4;i2++) actors[i2][25]=i2;
                actors[state.skinIndex][25]=actors[0][25];
                actors[0][25]=state.skinIndex;
                break;
        }

    }

    private void resetScroll(int i2){
        loadAllPaks();
    }

    private void beginBattle(){
        if(!state.showProgress)state.setLoadingProgress(0);
        notifyBoard(-1,-1);
        bonusTimer=(gameMode==0?boardWidth:state.timeLimit*cellSize);
        cursor=0;
        lastHitIndex=-1;
        clearEffects();
        frameTicks=0;
        pressX=-1;
        actionType=0;
        hoverIndex=0;
        lastX=0;
        comboMultiplier=1;

        attackCost = 0;

        animStep=-1;
        int i2;
        if(gameMode==0){
            mouseX=bonus;i2=mouseX;
        } else {
            i2=state.mapIndex+50+1;
            mouseX=i2;
            System.out.println("Btl_stage : "+mouseX+" : "+state.mapIndex);
        }
        resetScroll(i2);

        clearPickups();

        clearSlots();

        state.setLoadingProgress(300);
        loadLevel(mouseX);

        clearMarks();

        bonusFlag = (0 == (bonus + 1) % 10);
        bonusTurn=(0==(bonus+1)%10);
        if(bonusTurn) bonusCounter=(bonus/10)*3;
        int trg;
        for(int j=0;j<entityCount;j++){
            int[] bomber=actors[j];
            if(gameMode==3||gameMode==2){
                bomber[3]=0;
                bomber[18]=1;
                bomber[17]=1;
                bomber[15]=1;
            } else
            if(state.hardMode)bomber[3]=0;
            placeActor(j);
            tileFlags[bomber[7]][bomber[8]]=(short)bomber[4];
        }
        placeMarks();
        for(i2=0;i2<32;i2++) monsters[i2][1]=0;
        state.setLoadingProgress(1000);
        if(gameMode==0){
            shuffleTiles();
            if(bonusTurn){
                initMover((bonus+1)%10);
            } else {
                trg=getTerrain(0);
                comboBonus=(getTerrain(2)&255)*100;

                for(int j=0;j<getTerrain(1);j++) findNextTarget(j,trg);
            }
            itemDrops=null;

        }
        clearEffects2();
        lastDrawY=lastCameraX=-9999;
        cameraY=cameraX=0;
    }

    // clears soft blocks on a cell and its four neighbours, returns how many were removed
    private static int consumeAdjacentTargets(int sx,int sy){
        int av=0;
        int[][] dd={{sx,sy},{sx+1,sy},{sx-1,sy},{sx,sy+1},{sx,sy-1}};
        for(int i2=0;i2<dd.length;i2++){
            if((tileFlags[dd[i2][0]][dd[i2][1]]&255)==4){
                tileFlags[dd[i2][0]][dd[i2][1]]=0;
                av++;
            }
        }
        return av;
    }

    private static int[] getLevelLayout(int v){
        int[] l=null;
        switch(v){
            case 10:l=new int[]{0,2};break;
            case 22:l=new int[]{1,4};break;
            case 24:l=new int[]{1,2};break;
            case 28:l=new int[]{2,2};break;
            case 31:l=new int[]{2,2};break;
            default:l=new int[]{1,1};break;
        }
        return l;
    }

    // fills free cells with soft blocks, keeps the start cells clear, thins them out and hides pickups under some
    private void placeMarks(){

        try{
            int x=0;
            for(int y=0;y<mapHeight;y++){
                for(int h=0;h<mapWidth;h++){
                    if((tileFlags[h][y]&0x80FF)==0){
                        setTileType(h,y,4);
                        x++;}
                }
            }
            int[] layout=getLevelLayout(bonus);
            x-=consumeAdjacentTargets(layout[0],layout[1]);
            if(gameMode==3||gameMode==2){
                x-=consumeAdjacentTargets(1,mapHeight-2);
                x-=consumeAdjacentTargets(mapWidth-2,1);
                x-=consumeAdjacentTargets(mapWidth-2,mapHeight-2);
            }

            int[] traT=new int[x];
            int xb=0;
            for(int j=0;j<mapHeight;j++){
                for(int i2=0;i2<mapWidth;i2++){
                    if(((tileFlags[i2][j])&255)==4){
                        traT[xb]=(i2<<8)+j;
                        xb++;
                    }
                }
            }
            for(int k=0;k<3;k++)shuffle(traT);
            int off=Math.max(0,x-Math.max(x/2,mapWidth*(mapHeight/4)));

            for(int j=0;j<off;j++){

                xb=traT[j];
                tileFlags[(xb>>8)&255][(xb&255)]=(short)((tileFlags[(xb>>8)&255][(xb&255)]&32768)|0);
            }

            xb=off;
            int ai2=-1;
            for(int j=0;j<x;j++){
                if(buffer[j]<=0) break;
                int cell=traT[xb++];

                int ngx=(cell>>8)&255;
                int ngy=cell&255;
                effects[j][0]=buffer[j];
                if(ai2==-1&&(ngx>(mapWidth*2/3)||ngy>(mapHeight*2/3)))
                    ai2=j;
                else
                if(buffer[j]==1){
                    if(ai2>=0){
                        effects[j][0]=effects[ai2][0];

                        effects[ai2][0]=1;
                    }else
                    if(ngx<=(mapWidth*2/3)&&ngy<=(mapHeight*2/3)&&xb<x){j-=1;continue;}
                }

                effects[j][2]=ngx;
                effects[j][3]=ngy;
                effects[j][1]=1;
                tileFlags[ngx][ngy]|=16384;
            }
            for(int j=0;j<mapHeight;j++){
                for(int i2=0;i2<mapWidth;i2++){
                    if(((tileFlags[i2][j])&255)==4){
                        tileData[i2][j]=packTile(2,0);
                    }

                }} } catch (Exception e){e.printStackTrace();}
    }

    private void shuffle(int[] a){
        for(int t7=a.length-1;t7>=0;t7--){
            int j=nextRandomBelow(a.length);
            int e=a[t7];
            a[t7]=a[j];
            a[j]=e;
        }

    }

    private void tickEffects(){
        byte[] a2;
        int tpm;
        for(int j=0;j<32;j++){
            a2=bitmapBytes[j];
            if(a2[0]>0){
                a2[0]--;
                // when the timer runs out the tile is cleared and a hidden pickup is revealed
                if(a2[0]<=0){
                    byte xb=a2[1],yb_=a2[2];
                    setTileType(xb,yb_,0);
                    if(((tileFlags[xb][yb_])&16384)!=0){
                        tpm=findPickupAt(xb,yb_);
                        startPickupFade(tpm);
                        if(effects[tpm][0]==1){ tileFlags[xb][yb_]&=~16384;lastX=xb;hoverIndex=yb_;}
                    }
                }
            }

        }
    }

    private void handleUnitCell(int idx){
        int[] bomber=actors[idx];
        int xb,yb_,ei;
        xb=bomber[7];yb_=bomber[8];
        int mt=(tileFlags[xb][yb_]);
        if((mt&16384)==0) return;
        if((mt&255)==4) return;
        ei=findPickupAt(xb,yb_);
        int mt2=effects[ei][0];
        if((state.controlMode)==2) setSpeed(12);
        tileFlags[xb][yb_]&=~16384;
        effects[ei][1]=0;
        if(!state.hardMode||!isLocalMode()||17==mt2)applyAction(idx,mt2);
        else {
            for(int i2=0;i2<indexMapB.length;i2++){
                if(mt2==indexMapB[i2]){
                    if(killCounts[i2]<99) killCounts[i2]++;
                    lastHitIndex=i2;
                    break;
                }
            }
        }


    }

    private boolean applyAction(int idx,int mt2){
        int[] bomber=actors[idx];
        boolean b=true;
        switch(mt2){
            case 2: {if(0!=(bomber[3]&4)) b=false;else{
                bomber[3]|=4;
                bomber[3]&=~8;
                bomber[3]&=~0x200;}}
                break;
            case 3:{if(bomber[15]<5) bomber[15]++;else b=false;} break;
            case 4: {if(0!=(bomber[3]&1))b=false;else{bomber[3]|=1;}}break;
            case 5:{if(bomber[17]<9) bomber[17]++;else b=false;}break;
            case 6:{if(bomber[18]<9){ bomber[18]++; bomber[19]++;}else b=false;}break;
            case 7:{if(0!=(bomber[3]&2))b=false;else{bomber[23]=0;bomber[3]|=2;}}break;
            case 8:{if(0!=(bomber[3]&8)) b=false;else{
                bomber[3]|=8;bomber[3]&=~4;bomber[3]&=~0x200;
            }}break;
            case 9:if(actionType==boardHeight) b=false; else{ pressX=idx;actionType=boardHeight;} break;
                                              case 10:{if(0!=(bomber[3]&16)) b=false;else{bomber[3]|=16;}}break;
                                              case 11:if(100==bomber[23]){b=false;}else{bomber[3]&=~2;bomber[23]=100;} break;

                                                      case 16:{if(0!=(bomber[3]&512)) b=false;else{bomber[3]|=512;bomber[3]&=~8;bomber[3]&=~4;}}break;
                                                      case 17:bomber[16]++;break;
        }
        if(!this.hidden){int mx2=ownsPlacedBomb()?11:-1;
            if(isLocalMode())mx2=(state.hardMode?4:(ownsPlacedBomb()?11:-1));
            notifyBoard(mx2,3);}
        return b;
    }

    private void updateUnit(int idx){
        int[] bomber=actors[idx];
        switch(bomber[1]){
            case 1: case 5: {
                if(actionType==0||idx==pressX){
                    if(animStep!=-1){actorTimers[idx]=0;bomber[23]=0;bomber[22]=0;}
                    else
                    if(idx!=0&&2!=gameMode){
                        moveUnit(idx);
                    }
                    moveActor(idx);
                }

                if(checkFireDamage(idx) && gameMode==0 && idx==0) playerDied=true;
                handleUnitCell(idx);
                updateCharacter(idx);
                if((bomber[3]&0x40)!=0){
                    int eg=-1;int el=-1;
                    for(int j=0;j<16;j++){
                        int[] ent=entities[j];
                        if(ent[18]==idx &&ent[0]==6&& (el<0||ent[8]<el)){el=ent[8];eg=j;}
                    }
                    if(eg>=0){
                        entities[eg][0]=8;
                        entities[eg][2]=entities[eg][4]*tileWidth+tileWidth/2;
                        entities[eg][3]=entities[eg][5]*tileHeight+tileHeight/2;
                        bomber[3]&=~32;
                    }
                    bomber[3]&=~64;
                }
                if((bomber[3]&0x20)!=0){
                    int eg=-1;int el=-1;
                    outer:
                        for(int j=0;j<16;j++){
                            int[] ent=entities[j];
                            if(ent[1]==3){
                                for(int i2=0;i2<gateSlots.length;i2++){
                                    if(gateSlots[i2][2]!=0){
                                        eg=gateSlots[i2][3];
                                        for(int k=0;k<gateSlots[i2].length;k++) gateSlots[i2][k]=0;
                                        break outer;
                                    }
                                }
                            } else if(ent[1]!=2||ent[18]!=idx||ent[0]!=8){
                                continue;
                            }
                            if(el<0||ent[8]<el){el=ent[8];eg=j;}
                        }
                    if(eg>=0){ entities[eg][8]=0; }
                    bomber[3]&=~32;
                }
                int dir=bomber[24];
                if(dir>=0){
                    int nx=bomber[7]+directions[dir][0];
                    int ny=bomber[8]+directions[dir][1];
                    int ei=findEntityAt(nx,ny);
                    if(ei>=0&&entities[ei][0]==8){
                        int cx2=nx+directions[dir][0];
                        int cy2=ny+directions[dir][1];
                        if(tileFlags[cx2][cy2]==0){
                            entities[ei][0]=6;
                            entities[ei][12]=dir;
                        }
                    }
                    bomber[24]=-1;
                }
                break;
            }
            case 2: case 3: {
                if(--bomber[20]<=0){
                    bomber[1]=4;
                    bomber[16]--;
                    if(gameMode==0){
                        if(state.hardMode){ bomber[3]=0; bomber[18]=1; bomber[17]=1; bomber[15]=1; }
                        else{bomber[3]=0;}
                    }
                }
                break;
            }
        }
    }
/**
 * Gameplay screen: state machine for a round and drawing of the scrolling tile map.
 */


    private int updateGame() {
        playerDied = false;
        frameTicks++;
        clockMillis = System.currentTimeMillis();
        if (actionCode != 0 && actionCode != 2 && actionCode < 7) {
            if (!hidden && handleInput()) {
                return 0;
            }
            if (!started && handleInput2()) {
                return 0;
            }
            if (blocked) {
                return 0;
            }
        }
        sendStatus();
        if (nextState >= 0) {
            if (BombermanCanvas.demoMode && 3 == nextState) {
                nextState = 12;
            }
            if (gameMode == 2) {
                if (!state.bluetooth.isServerMode()) {
                    return 0;
                }
                runAction(nextState);
            } else {
                runAction(nextState);
            }
        } else {
            stateTime++;
        }
        if (actionCode == 11) {
            return 1;
        }
        int[] player = actors[0];
        switch (actionCode) {
            case 0:
                switch (step) {
                    case 0:
                        lastTime = clockMillis;
                        step++;
                        mapVisible = false;
                        dirty = false;
                        break;
                    case 1:
                        {
                            GameScreen2 screen;
                            long seed;
                            // both devices of a linked game derive the same seed
                            if (gameMode == 2) {
                                screen = this;
                                seed = (state.sessionId + 19760419L) * (bonus + 7);
                            } else {
                                screen = this;
                                seed = System.currentTimeMillis();
                            }
                            screen.seedRandom(seed);
                            state.setLoadingProgress(200);
                            beginBattle();
                            step++;
                            break;
                        }
                    case 2:
                        if (gameMode == 2) {
                            state.bluetooth.sendCommand((byte) 20, 0);
                            step = 3;
                            break;
                        }
                        step = 4;
                        break;
                    case 3:
                        if (dirty) {
                            step = 5;
                            mapVisible = true;
                        }
                        break;
                    case 4:
                        mapVisible = true;
                        step++;
                        break;
                    case 5:
                        state.setLoadingProgress(-1);
                        setSpeed(6);
                        step++;
                        break;
                    case 6:
                        if (stateTime < 33 * cellSize / 10 && clockMillis - lastTime < 3300L) {
                            break;
                        }
                        nextState = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                {
                    if (step == 0) {
                        if (state.showProgress) {
                            state.setLoadingProgress(-1);
                        }
                        if (bonusTurn) {
                            moveMover(0, 0);
                        }
                        if (2 == gameMode) {
                            offsets[0] = actors[firstIndex][2];
                            offsets[1] = actors[secondIndex][2];
                        }
                        step++;
                    }
                    if (2 == gameMode && step <= 10) {
                        step++;
                    }
                    if (stateTime < 5) {
                        break;
                    }
                    updatePickups();
                    actorTimers[firstIndex] = GameCanvas.getKeyBits();
                    updateUnit(0);
                    updateUnit(1);
                    updateUnit(2);
                    updateUnit(3);
                    // the danger marks are rebuilt from the live bombs and flames every frame
                    clearMarks();
                    updateEntities();
                    if (menuRequested()) {
                        int leftKey = ownsPlacedBomb() ? 11 : -1;
                        if (isLocalMode()) {
                            leftKey = state.hardMode ? 4 : ownsPlacedBomb() ? 11 : -1;
                        }
                        notifyBoard(leftKey, 3);
                    }
                    // a spent bomb gives its owner one bomb back
                    for (int index = 0; index < 16; index++) {
                        int[] bomb;
                        if (((bomb = entities[index])[19] & 1) != 0) {
                            actors[bomb[18]][19]++;
                            bomb[19] ^= 1;
                        }
                    }
                    tickEffects();
                    if (entityCount == 1) {
                        for (int index = 0; index < 32; index++) {
                            int col = monsters[index][5];
                            int row = monsters[index][6];
                            if (isInside(col, row)) {
                                tileFlags[col][row] &= ~0x1000;
                            }
                        }
                        int playerCol = player[7];
                        int playerRow = player[8];
                        if (attackCost > 0 && --attackCost <= 0) {
                            comboMultiplier = 1;
                        }
                        for (int index = 0; index < 32; index++) {
                            int[] enemy = monsters[index];
                            moveMover(index, actionType);
                            if (tryAttackPlayer(index) && isActive(player)) {
                                score += comboBonus * comboMultiplier;
                                comboMultiplier *= 2;
                                attackCost = 5;
                            }
                            if (isActive(player)) {
                                switch (enemy[1]) {
                                    case 0:
                                    case 8:
                                    case 13:
                                        break;
                                    default:
                                        {
                                            int touching = 0;
                                            if (playerCol == enemy[5] ? Math.abs(player[6] - enemy[4]) < hitRangeY
                                                    : playerRow == enemy[6] && Math.abs(player[5] - enemy[3]) < hitRangeX) {
                                                touching = 1;
                                            }
                                            // type 100 enemies span two tiles
                                            if (enemy[0] == 100 && (playerCol != enemy[5] - 1 && playerCol != enemy[5]
                                                    ? (playerRow == enemy[6] - 1 || playerRow == enemy[6])
                                                    && Math.abs(player[5] - enemy[3]) < hitRangeX : Math.abs(player[6] - enemy[4]) < hitRangeY)) {
                                                touching = 1;
                                            }
                                            if (touching != 0 && trySetState(0, player, 3)) {
                                                enemy[1] = 3;
                                                GameCanvas.clearKeyState();
                                                playerDied = true;
                                            }
                                            break;
                                        }
                                }
                            }
                        }
                        if (bonusTurn) {
                            for (int index = 0; index < 8; index++) {
                                if (buildings[index][0] != 0) {
                                    moveEffect(index);
                                    if (Math.abs(buildings[index][1] - player[5]) < 10 && Math.abs(buildings[index][2] - player[6]) < 10
                                            && trySetState(0, player, 2)) {
                                        GameCanvas.clearKeyState();
                                        playerDied = true;
                                    }
                                }
                            }
                        }
                    }
                    // keep the player between one and two thirds of the view
                    int offset;
                    int delta;
                    int max;
                    if ((delta = (offset = player[5] - cameraX) - mapWidthTiles * tileWidth / 3) < 0) {
                        max = Math.max(0, cameraX + delta);
                        cameraX = max;
                    } else if ((delta = offset - mapWidthTiles * tileWidth * 2 / 3) > 0) {
                        max = Math.min((mapWidth - mapWidthTiles) * tileWidth, cameraX + delta);
                        cameraX = max;
                    }
                    if (actionType > 0) {
                        actionType--;
                    }
                    if (actionCode == 4) {
                        if (stateTime > 2 * cellSize) {
                            if (gameMode != 3 && gameMode != 2) {
                                if (--player[16] > 0) {
                                    nextState = 0;
                                    if (!state.showProgress) {
                                        state.setLoadingProgress(0);
                                    }
                                    break;
                                }
                                nextState = 10;
                                break;
                            }
                            nextState = 5;
                        }
                        break;
                    }
                    if (actionCode == 5) {
                        if (stateTime > 3 * cellSize) {
                            hud.stop();
                            nextState = 3;
                        }
                        break;
                    }
                    if (gameMode != 3 && gameMode != 2) {
                        int next;
                        if (player[1] == 4) {
                            if (player[16] > 0) {
                                nextState = 0;
                                if (!state.showProgress) {
                                    state.setLoadingProgress(0);
                                }
                            } else {
                                next = 10;
                                nextState = next;
                            }
                        } else if (player[1] != 2 && player[1] != 3) {
                            int cleared = 0;
                            if (bonusTurn) {
                                if (monsters[0][1] == 0) {
                                    cleared = 1;
                                }
                            } else {
                                int index;
                                int status;
                                for (index = 0; index < 32 && (status = monsters[index][1]) == 0; index++) {}
                                if (index >= 32 && (bonusFlag || player[7] == lastX && player[8] == hoverIndex)) {
                                    cleared = 1;
                                }
                            }
                            if (busy) {
                                cleared = 1;
                                busy = false;
                            }
                            if (cleared != 0) {
                                player[23] = 0;
                                player[22] = 0;
                                score += (bonusTimer + cellSize - 1) / cellSize * 10;
                                next = 2;
                                nextState = next;
                            }
                        }
                        if (bonusTimer > 0) {
                            // The clock only runs below 1000 seconds; the unlimited time of 1000
                            // seconds stays where it is.
                            if (bonusTimer / cellSize < 1000) {
                                bonusTimer--;
                            }
                            if (isLocalMode() && bonusTimer == 1000) {
                                setSpeed(13);
                            }
                            if (isLocalMode() && bonusTimer == 960) {
                                onHurry();
                            }
                            break;
                        }
                        if (nextState < 0) {
                            if (gameMode == 0) {
                                player[1] = 3;
                                player[20] = 30;
                                playerDied = true;
                            }
                            nextState = 4;
                        }
                        break;
                    }
                    int dying = 0;
                    int alive = 0;
                    for (int index = 0; index < entityCount; index++) {
                        if (isActive(actors[index])) {
                            delta = index;
                            alive++;
                        } else {
                            switch (actors[index][1]) {
                                case 2:
                                case 3:
                                    dying++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (alive == 1) {
                        if (animStep == -1) {
                            actors[delta][1] = 5;
                            actors[delta][20] = 1000;
                            if (gameMode == 2 && state.bluetooth.isServerMode()) {}
                            animStep = delta;
                            actors[delta][2]++;
                            hud.stop();
                            setSpeed(7);
                        }
                        if (dying > 0) {
                            break;
                        }
                        nextState = cameraY2 <= bonus + 1 ? 7 : 6;
                        if (actionCode == 4) {
                            nextState = 5;
                        }
                        break;
                    }
                    if (alive == 0) {
                        animStep = -2;
                        nextState = 5;
                        break;
                    }
                    if (bonusTimer > 0) {
                        if (alive == 2) {
                            actors[1][3] |= 0x100;
                            actors[2][3] |= 0x100;
                            actors[3][3] |= 0x100;
                        }
                        if (bonusTimer / cellSize < 1000) {
                            bonusTimer--;
                        }
                        break;
                    }
                    animStep = -3;
                    nextState = 4;
                    break;
                }
            case 2:
                if (step == 0) {
                    notifyBoard(-1, -1);
                    hud.stop();
                    setSpeed(7);
                    step++;
                    return 102;
                }
                if (stateTime > 3 * cellSize) {
                    nextState = 3;
                }
                break;
            case 3:
                bonus++;
                if (gameMode != 3 && gameMode != 2) {
                    if (bonus >= 50) {
                        bonus = 0;
                        notifyBoard(0, -1);
                        nextState = 8;
                        messages = layer.splitLines(BitmapFont.insertAtPercent(String.valueOf(score), BombermanCanvas.texts[7][16]), screenWidth - 40, 0)[0];
                        hud.stop();
                        return 100;
                    }
                } else if (cameraY2 <= bonus) {
                    nextState = 7;
                    break;
                }
                if (nextState < 0) {
                    if (!state.showProgress) {
                        state.setLoadingProgress(0);
                    }
                    nextState = 0;
                }
                break;
            case 4:
                if (20 < step) {
                    if (player[16] > 0) {
                        nextState = 0;
                        if (!state.showProgress) {
                            state.setLoadingProgress(0);
                        }
                    } else {
                        nextState = 10;
                    }
                }
                step++;
                break;
            case 5:
                if (20 < step) {
                    nextState = 0;
                    if (!state.showProgress) {
                        state.setLoadingProgress(0);
                    }
                }
                step++;
                break;
            case 6:
                if (step == 0) {
                    setSpeed(7);
                    step++;
                    break;
                }
                if (isValidIndex(270368)) {
                    if (2 == gameMode) {
                        if (state.bluetooth.isServerMode()) {
                            nextState = 3;
                            if (cameraY2 <= bonus + 1) {
                                nextState = 7;
                            }
                        }
                        break;
                    }
                    nextState = 3;
                    if (gameMode != 3 && gameMode != 2 || cameraY2 > bonus + 1) {
                        break;
                    }
                    nextState = 7;
                }
                break;
            case 7:
                if (step == 0) {
                    setSpeed(9);
                    step++;
                    break;
                }
                if (isValidIndex(270368)) {
                    if (2 == gameMode) {
                        if (state.bluetooth.isServerMode()) {
                            nextState = 11;
                        }
                        break;
                    }
                    nextState = 11;
                }
                break;
            case 8:
                if (step == 0) {
                    setSpeed(9);
                    step++;
                }
                if (isValidIndex(270368)) {
                    releaseImages();
                }
                break;
            case 10:
                if (step == 0) {
                    if (gameMode == 0) {
                        state.setPanelState(17);
                        // Only game mode 0 records a score, using timeLeft / cellSize and the 1-based
                        // round. Records are saved only when recordScore accepts the entry.
                        if (state.addRecordScore(score, bonusTimer / cellSize, bonus + 1)) {
                            state.saveGame();
                        }
                    }
                    notifyBoard(0, -1);
                    setSpeed(8);
                    step++;
                }
                if (isValidIndex(270368)) {
                    clearStage(0);
                    if (active3) {
                        nextState = 0;
                        break;
                    }
                    nextState = 11;
                    break;
                }
                if (isValidIndex(66580)) {
                    active3 = !active3;
                }
                break;
            case 12:
                if (null != BombermanCanvas.demoUrl) {
                    state.updateDemoOverScreen();
                    if (isValidIndex(524288)) {
                        releaseImages();
                    }
                    break;
                }
                if (isValidIndex(524288)) {
                    releaseImages();
                }
                break;
            default:
                break;
        }
        if (playerDied) {
            hud.stop();
            setSpeed(10);
            if (gameMode == 0) {
                return 101;
            }
        }
        return 0;
    }

    private void drawMap(Graphics g) {
        if (!mapVisible) {
            return;
        }
        if (dirtyCount == 0 && lastCameraX == cameraX && lastDrawY == cameraY) {
            return;
        }
        int startCol = cameraX / tileWidth;
        int startRow = cameraY / tileHeight;
        int offsetX = cameraX % tileWidth;
        int offsetY = cameraY % tileHeight;
        if (lastCameraX != cameraX && lastDrawY != cameraY) {
            // camera moved on both axes: redraw the whole view
            for (int row = 0; row < mapHeightTiles; row++) {
                for (int col = 0; col <= mapWidthTiles; col++) {
                    int x = col * tileWidth - offsetX;
                    int y = row * tileHeight - offsetY;
                    if (x >= -tileWidth && x < dragX && y >= -tileHeight && y < dragY) {
                        int mapCol = col + startCol;
                        int mapRow = row + startRow;
                        int imageIndex;
                        if (mapCol >= 0 && mapCol < mapCols && mapRow >= 0 && mapRow < mapRows && (imageIndex = getLowByte(tileData[mapCol][mapRow])) != -1) {
                            int layer = getMidByte(tileData[mapCol][mapRow]);
                            if (2 == layer) {
                                drawBackground(g, GameScreen2.offsetX + x, GameScreen2.offsetY + y);
                                drawPlayer(g, 0, GameScreen2.offsetX + x, GameScreen2.offsetY + y);
                            } else if (0 == layer) {
                                drawBackground(g, GameScreen2.offsetX + x, GameScreen2.offsetY + y);
                                drawTileFrame(g, buttonImages, imageIndex, GameScreen2.offsetX + x, GameScreen2.offsetY + y);
                            } else if (1 == layer || 3 == layer) {
                                drawBackground(g, GameScreen2.offsetX + x, GameScreen2.offsetY + y);
                            }
                        }
                    }
                }
            }
        } else {
            if (lastCameraX != cameraX) {
                // horizontal scroll: redraw the two columns at the uncovered edge
                int shift;
                int startX;
                if ((shift = lastCameraX - cameraX) > 0) {
                    startX = -(cameraX % tileWidth);
                } else {
                    int remainder;
                    if ((remainder = cameraX % tileWidth) == 0) {
                        remainder = tileWidth;
                    }
                    startX = dragX - remainder;
                }
                int x = startX;
                int mapCol = (startX + cameraX) / tileWidth;
                for (int pass = 0; pass < 2; pass++) {
                    for (int row = 0; row < mapHeightTiles; row++) {
                        int y = row * tileHeight;
                        int imageIndex;
                        if (mapCol >= 0 && mapCol < mapCols && (imageIndex = getLowByte(tileData[mapCol][row])) != -1) {
                            int layer = getMidByte(tileData[mapCol][row]);
                            if (2 == layer) {
                                drawBackground(g, GameScreen2.offsetX + x, GameScreen2.offsetY + y);
                                drawPlayer(g, 0, GameScreen2.offsetX + x, GameScreen2.offsetY + y);
                            } else if (0 == layer) {
                                drawBackground(g, GameScreen2.offsetX + x, GameScreen2.offsetY + y);
                                drawTileFrame(g, buttonImages, imageIndex, GameScreen2.offsetX + x, GameScreen2.offsetY + y);
                            } else if (1 == layer || 3 == layer) {
                                drawBackground(g, GameScreen2.offsetX + x, GameScreen2.offsetY + y);
                            }
                        }
                    }
                    if (pass == 0) {
                        int nextX;
                        if (shift < 0) {
                            mapCol--;
                            nextX = x - tileWidth;
                        } else {
                            mapCol++;
                            nextX = x + tileWidth;
                        }
                        x = nextX;
                    }
                }
            }
            if (dirtyCount > 0) {
                // dirty entries pack the column in the high byte and the row in the low byte
                for (int index = 0; index < dirtyCount; index++) {
                    short packed;
                    int col = (packed = pathKeys[index]) >> 8 & 0xff;
                    int row = packed & 0xff;
                    int imageIndex;
                    if ((imageIndex = getLowByte(tileData[col][row])) != -1) {
                        int x = col * tileWidth - cameraX;
                        int y = row * tileHeight - cameraY;
                        if (x >= -tileWidth && x < dragX && y >= -tileHeight && y < dragY) {
                            int layer = getMidByte(tileData[col][row]);
                            if (2 == layer) {
                                drawBackground(g, GameScreen2.offsetX + x, GameScreen2.offsetY + y);
                                drawPlayer(g, 0, GameScreen2.offsetX + x, GameScreen2.offsetY + y);
                            } else if (0 == layer) {
                                drawBackground(g, GameScreen2.offsetX + x, GameScreen2.offsetY + y);
                                drawTileFrame(g, buttonImages, imageIndex, GameScreen2.offsetX + x, GameScreen2.offsetY + y);
                            } else if (1 == layer || 3 == layer) {
                                drawBackground(g, GameScreen2.offsetX + x, GameScreen2.offsetY + y);
                            }
                        }
                    }
                }
            }
        }
        dirtyCount = 0;
        lastCameraX = cameraX;
        lastDrawY = cameraY;
    }

    private void drawEffects(Graphics g) {
        for (int index = 0; index < 32; index++) {
            byte[] effect;
            byte timer;
            if ((timer = (effect = bitmapBytes[index])[0]) > 0) {
                int x = effect[1] * tileWidth - cameraX;
                int y = effect[2] * tileHeight - cameraY;
                if (x >= -tileWidth && x < mapWidthTiles * tileWidth && y >= -tileHeight && y < dragY) {
                    int frame = getPlayerFrameCount() - timer;
                    alignToAnchor(x, y, baseTileSize, baseTileSize, 0);
                    drawPlayer(g, frame, cachedV, cachedW);
                }
            }
        }
    }

    private void paintScreen(Graphics g) throws Exception {
        switch (actionCode) {
            case 3:
                return;
            case 6:
                drawMenu(g);
                return;
            case 7:
                drawResultPanel(g);
                return;
            case 8:
                drawTextList(g);
                return;
            case 12:
                this.state.paintDemoOverScreen(g);
                return;
            default:
                {
                    int savedX = GameScreen2.offsetX;
                    int savedY = GameScreen2.offsetY;
                    // the map is rendered into the back buffer at the origin
                    GameScreen2.offsetX = 0;
                    GameScreen2.offsetY = 0;
                    drawMap(screenGraphics);
                    GameScreen2.offsetX += savedX;
                    GameScreen2.offsetY += savedY;
                    savedY += 0;
                    GameScreen2.offsetY += 0;
                    drawImageAt(g, backImage, savedX, savedY, 20);
                    if (null != animStates && 0 <= keyBuffer[0]) {
                        for (int index = 0; index < entityCount; index++) {
                            drawEntityInfo(g, index);
                        }
                        drawMap2(g);
                    }
                    drawTiles2(g);
                    drawEffects(g);
                    drawEntities(g);
                    drawPickups(g);
                    sortEntries();
                    drawEntries(g);
                    if (16777215 < animationFrame++) {
                        animationFrame = 0;
                    }
                    savedY += 0;
                    GameScreen2.offsetX = savedX;
                    GameScreen2.offsetY = savedY;
                    switch (actionCode) {
                        case 0:
                            {
                                BombermanCanvas.drawScanlines(g, GameScreen2.offsetX, GameScreen2.offsetY + 0, cellWidth, cellHeight);
                                this.state.drawTextRowAt(g,
                                        new StringBuffer().append(BombermanCanvas.texts[3][30]).append(" ").append(bonus + 1)
                                        .append(": ").append(BombermanCanvas.texts[3][20]).toString(), 0, screenHeight / 2, false);
                                return;
                            }
                        case 2:
                            BombermanCanvas.drawScanlines(g, GameScreen2.offsetX, GameScreen2.offsetY + 0, cellWidth, cellHeight);
                            this.state.paintMessageBox(g, descriptions);
                            return;
                        case 4:
                            if (isLocalMode()) {
                                BombermanCanvas.drawScanlines(g, GameScreen2.offsetX, GameScreen2.offsetY + 0, cellWidth, cellHeight);
                                this.state.paintMessageBox(g, alertLines);
                                return;
                            }
                            BombermanCanvas.drawScanlines(g, GameScreen2.offsetX, GameScreen2.offsetY + 0, cellWidth, cellHeight);
                            this.state.paintMessageBox(g, bottomLabels);
                            return;
                        case 5:
                            BombermanCanvas.drawScanlines(g, GameScreen2.offsetX, GameScreen2.offsetY + 0, cellWidth, cellHeight);
                            this.state.paintMessageBox(g, bottomLabels);
                            return;
                        case 10:
                            BombermanCanvas.drawScanlines(g, GameScreen2.offsetX, GameScreen2.offsetY + 0, cellWidth, cellHeight);
                            drawPanel(g);
                            return;
                        default:
                            return;
                    }
                }
        }
    }


    private void sortEntries()
    {
        for (int i = 0; i < hudRows.length; i++)
        {
            hudRows[i][0] = -1;
        }

        if (0 == gameMode)
        {
            for (int i = 0; i < 32; i++)
            {
                buildHudRow(i);
            }
        }

        for (int i = 0; i < entityCount; i++)
        {
            updateScreenPos(i);
        }

        // shell sort of the rows by their depth column
        int stride = 1;

        while (stride < hudRows.length)
        {
            stride = stride * 2 + 1;
        }

        while (stride > 1)
        {
            stride /= 2;

            for (int i = stride; i < hudRows.length; i++)
            {
                int temp[] = null;
                int temp1 = hudRows[i][2];
                temp = hudRows[i];
                int j = i - stride;

                while (temp1 < hudRows[j][2])
                {
                    hudRows[j + stride] = hudRows[j];
                    j -= stride;

                    if (j < 0)
                    {
                        break;
                    }
                }

                hudRows[j + stride] = temp;
            }
        }
    }

    private void drawEntries(Graphics g)
    {
        for (int i = 0; i < hudRows.length; i++)
        {
            if (hudRows[i][0] != -1)
            {
                if (hudRows[i][0] < 100)
                {
                    drawEntity(g, hudRows[i][0]);
                }
                else if (0 == gameMode)
                {
                    paintUnit(g, hudRows[i][0] - 100);
                }
            }
        }
    }

    private void selectPlayer(int player)
    {
        startBattle(player);
    }

    private void sendStatus()
    {
        if (2 == gameMode && 5 != phase && !dirty2 && !blocked)
        {
            int pos = 0;

            // both coordinates packed into 12 bits each
            pos = (actors[firstIndex][5] * 2 << 12) & 0xfff000;
            pos = pos | (actors[firstIndex][6] * 2) & 0xfff;

            if (sentValue != nextRandomValue() || elapsed != pos || 0 == (bonusTimer % 10))
            {
                if (6 == phase && 1 == actionCode)
                {
                    sentValue = nextRandomValue();
                    elapsed = pos;
                    state.bluetooth.sendCommand( (byte)14, bonusTimer, sentValue, elapsed);
                }
            }
        }
    }

    public final void update()
    {
        try
        {
            if (2 == gameMode)
            {
                if (dirty2 && isValidIndex(270368))
                {
                    releaseImages();
                    flushQueue();
                    return;
                }
                else if (blocked && isValidIndex(524288))
                {
                    releaseImages();
                    flushQueue();
                    return;
                }
                else if (1 == actionCode && step <= 9)
                {
                    flushQueue();
                }
            }

            if (2 == gameMode && 5 != phase)
            {
                if ((6 == actionCode || 7 == actionCode) && isValidIndex(524288))
                {
                    releaseImages();
                    flushQueue();
                    return;
                }

                byte message[] = state.bluetooth.pollMessage();

                if (null != message)
                {
                    switch (message[0])
                    {
                    case 3:

                        if (!started)
                        {
                            blocked = true;
                            notifyBoard(-1, 10);
                            flushQueue();
                            hud.halt();
                            hud.close2();
                        }

                        break;

                    case 4:

                        blocked = false;
                        notifyBoard(ownsPlacedBomb() ? 11 : -1, 3);
                        flushQueue();
                        applyPending();

                        break;

                    case 9:

                        if ( !state.bluetooth.isServerMode())
                        {
                            bonusTimer = BluetoothSession.readInt(message, 1);
                        }

                        state.bluetooth.sendCommand( (byte)9, bonusTimer, 0);

                        break;

                    case 14:
                    {
                        if ( !state.bluetooth.isServerMode())
                        {
                            bonusTimer = BluetoothSession.readInt(message, 1);
                        }

                        int x = BluetoothSession.readInt(message, 9);
                        x = x >> 12;
                        x = x & 0xfff;

                        int y = BluetoothSession.readInt(message, 9);
                        y = y & 0xfff;

                        actors[secondIndex][5] = x / 2;
                        actors[secondIndex][6] = y / 2;
                        setActorKeys(secondIndex, BluetoothSession.readInt(message, 5));
                        break;
                    }

                    case 16:

                        if ( !state.bluetooth.isServerMode())
                        {
                            bonusTimer = BluetoothSession.readInt(message, 1);
                        }

                        actionCode = BluetoothSession.readInt(message, 5);
                        step = BluetoothSession.readInt(message, 9);
                        runAction(actionCode);

                        break;

                    case 17:

                        actors[secondIndex][2] = BluetoothSession.readInt(message, 5);
                        actors[firstIndex][2] = BluetoothSession.readInt(message, 9);
                        break;

                    case 19:

                        applyState(actors[secondIndex], BluetoothSession.readInt(message, 1));
                        break;

                    case 20:

                        dirty = true;
                        break;

                    default:
                        break;
                    }
                }

                if ( !state.bluetooth.isConnected() && !dirty2)
                {
                    notifyBoard(0, -1);
                    dirty2 = true;
                    return;
                }
            }

            if (2 == gameMode && (dirty2 || blocked))
            {
                return;
            }

            int nRet = 0;

            switch (phase)
            {
            case 5:
                notifyBoard(-1, -1);
                hud.halt();

                if (bonus < 0)
                {
                    initTurnState();
                }

                setupStage();
                setPhase(6);
                break;

            case 6:

                if (0 == phaseTimer)
                {
                    phaseTimer++;
                }

                if ((nRet = updateGame()) == 100
                        || nRet == 101
                        || nRet == 102)
                {
                }
                else if (0 != nRet)
                {
                    hud.halt();
                    hud.close2();
                    releaseImages();
                    return;
                }

                break;
            }

            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void render(Graphics g)
    {
        if ( !state.solidBackground || state.showProgress)
        {
            state.paintLoadingBar(g);
            return;
        }

        int pos = actors[0][5];
        int x = pos + offsetX;
        int moveDistance = cursor - pos;

        // scroll horizontally to keep the first player in view
        if (dragX < screenWidth + tileWidth * 2)
        {
            offsetX = (originX - cellWidth) / 2;
        }
        else
        {
            if (screenWidth / 3 * 2 <= x && moveDistance < 0 && -offsetX < (dragX - screenWidth))
            {
                offsetX += moveDistance;

                if ( (dragX - screenWidth) < -offsetX)
                {
                    offsetX = -(dragX - screenWidth);
                }
            }

            if (x <= (screenWidth / 3) && 0 < moveDistance && 0 < -offsetX)
            {
                offsetX += moveDistance;

                if ( -offsetX < 0)
                {
                    offsetX = 0;
                }
            }
        }

        cursor = pos;
        offsetY = canvasHeight - cellHeight;

        if (offsetY < 40)
        {
            offsetY = 40;
        }

        g.setColor(15, 30, 102);

        if (0 < offsetX)
        {
            g.fillRect(0, 0, offsetX, screenHeight);
            g.fillRect(offsetX + cellWidth, 0, offsetX, screenHeight);
        }

        if (bodyFont.getHeight() * 2 < offsetY)
        {
            g.fillRect(0, bodyFont.getHeight() * 2, screenWidth, offsetY - (bodyFont.getHeight() * 2));
        }

        g.fillRect(0, offsetY + cellHeight, screenWidth, screenHeight - (offsetY + cellHeight));

        if (0 == phaseTimer)
        {
            return;
        }

        switch (phase)
        {
        case 6:

            try
            {
                paintScreen(g);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            break;
        }

        if (8 != actionCode && 6 != actionCode && 7 != actionCode && 12 != actionCode)
        {
            if (isLocalMode())
            {
                drawStatusBar(g);
            }
            else
            {
                drawPlayerBar(g);
            }
        }

        if (2 == gameMode)
        {
            if (dirty2)
            {
                BombermanCanvas.drawScanlines(g, offsetX, offsetY, cellWidth, cellHeight);
                state.paintMessageBox(g, labels2);
                paintBoard(g);
                return;
            }
            else if (blocked)
            {
                BombermanCanvas.drawScanlines(g, offsetX, offsetY, cellWidth, cellHeight);
                state.paintMessageBox(g, labels);
                paintBoard(g);
                return;
            }
        }

        if (started)
        {
            BombermanCanvas.drawScanlines(g, offsetX, offsetY, cellWidth, cellHeight);

            if (finished)
            {
                drawPanel(g);
            }
            else
            {
                drawTitle(g);
            }
        }
        else if (hidden)
        {
            BombermanCanvas.drawScanlines(g, offsetX, offsetY, cellWidth, cellHeight);
            drawInventory(g);
        }

        paintBoard(g);
    }

    private static void drawBox(Graphics g, int x, int y)
    {
        int sz = tileSize - 1;
        int sz1 = tileSize - 1;
        g.setColor(135, 109, 48);
        g.drawRect(x, y, sz, sz1);
        g.setColor(1, 6, 89);
        g.fillRect(x + 1, y + 1, sz - 1, sz1 - 1);
    }

    private void drawStatusBar(Graphics g)
    {
        if (null == cursorImages)
        {
            return;
        }

        int idx = 5;

        if (0 != (actors[0][3] & 8))
        {
            idx = 7;
        }
        else if (0 != (actors[0][3] & 4))
        {
            idx = 1;
        }
        else if (0 != (actors[0][3] & 0x200))
        {
            idx = 15;
        }

        state.drawPanel(g, 0, 0, screenWidth, bodyFont.getHeight() * 2 + 2);
        state.sprites[0].paintAnimation(g, 21, 178, 3);

        if ( !started && !hidden && 1 == actionCode)
        {
            state.sprites[0].update();
        }

        bodyFont.drawString(g, BitmapFont.padNumber(bonusTimer / cellSize, 3), screenWidth - 8, 0, Graphics.TOP | Graphics.RIGHT);
        bodyFont.drawString(g, BitmapFont.padNumber(score, 8), screenWidth - 8, bodyFont.getHeight(), Graphics.TOP | Graphics.RIGHT);

        int x = 14;
        int y = 5;

        drawTileFrame(g, cursorImages, idx, x, y);
        layer.drawString(g, "x" + actors[0][18], x + 19, y, Graphics.TOP | Graphics.LEFT);
        x += 36;
        drawTileFrame(g, cursorImages, 4, x, y);
        layer.drawString(g, "x" + actors[0][17], x + 19, y, Graphics.TOP | Graphics.LEFT);
        x += 36;
        drawTileFrame(g, cursorImages, 2, x, y);
        layer.drawString(g, "x" + actors[0][15], x + 19, y, Graphics.TOP | Graphics.LEFT);
        x += 36;
        drawTileFrame(g, cursorImages, 16, x, y);
        layer.drawString(g, "x" + actors[0][16], x + 19, y, Graphics.TOP | Graphics.LEFT);

        x = 14;
        y = 24;

        if (0 != (actors[0][3] & 0x10))
        {
            drawTileFrame(g, cursorImages, 9, x, y);
        }
        else
        {
            drawBox(g, x, y);
        }

        x += 36;

        if (0 != (actors[0][3] & 1))
        {
            drawTileFrame(g, cursorImages, 3, x, y);
        }
        else
        {
            drawBox(g, x, y);
        }

        x += 36;

        if (0 != (actors[0][3] & 2))
        {
            drawTileFrame(g, cursorImages, 6, x, y);
        }
        else if (0 < actors[0][23])
        {
            drawTileFrame(g, cursorImages, 10, x, y);
        }
        else
        {
            drawBox(g, x, y);
        }

        if (isLocalMode() &&
                state.hardMode &&
                0 <= lastHitIndex)
        {
            int width = tileSize + 12;
            int height = tileSize + 9;
            int paneX = (screenWidth - width) / 2;
            int paneY = screenHeight - height + 5;

            state.drawPanel(g, paneX, paneY, width, height);
            drawTileFrame(g, cursorImages, SpriteRegions.indexMapR[lastHitIndex], paneX + 6, paneY + 3);
        }
    }

    private void drawPlayerBar(Graphics g)
    {
        if (null == cursorImages)
        {
            return;
        }

        int slotX = 8;
        int playerIndex = firstIndex;
        int idx = 5;

        if (0 != (actors[playerIndex][3] & 8))
        {
            idx = 7;
        }
        else if (0 != (actors[playerIndex][3] & 4))
        {
            idx = 1;
        }
        else if (0 != (actors[playerIndex][3] & 0x200))
        {
            idx = 15;
        }

        int y = bodyFont.getHeight() + 2;
        state.drawFramedPanel(g, 0, 0, screenWidth, bodyFont.getHeight() + 1, 2);
        state.sprites[0].paintAnimation(g, 21, 178, 3);

        if ( !started && !hidden && 1 == actionCode)
        {
            state.sprites[0].update();
        }

        String s = 1000 <= bonusTimer / cellSize ? Tickable.overflowText : BitmapFont.padNumber(bonusTimer / cellSize, 3);
        bodyFont.drawString(g, s, screenWidth - 8, 0, Graphics.TOP | Graphics.RIGHT);

        if (2 == gameMode)
        {
            // two linked players: own score first, then the opponent's
            int iconIndex = actors[firstIndex][25];
            BombermanCanvas.drawSprite(g, sprites[3], slotX, 2, SpriteRegions.iconRects[iconIndex][0], SpriteRegions.iconRects[iconIndex][1], SpriteRegions.iconRects[iconIndex][2], SpriteRegions.iconRects[iconIndex][3]);
            slotX += (SpriteRegions.iconRects[iconIndex][2] + 1);
            s = String.valueOf(actors[firstIndex][2]);
            layer.drawString(g, s, slotX, 2, Graphics.TOP | Graphics.LEFT);
            slotX += (layer.getStringWidth("00") + 2);

            iconIndex = actors[secondIndex][25];
            BombermanCanvas.drawSprite(g, sprites[3], slotX, 2, SpriteRegions.iconRects[iconIndex][0], SpriteRegions.iconRects[iconIndex][1], SpriteRegions.iconRects[iconIndex][2], SpriteRegions.iconRects[iconIndex][3]);
            slotX += (SpriteRegions.iconRects[iconIndex][2] + 1);
            s = String.valueOf(actors[secondIndex][2]);
            layer.drawString(g, s, slotX, 2, Graphics.TOP | Graphics.LEFT);
            slotX += (layer.getStringWidth("00"));
        }
        else
        {
            // one icon and score per player
            for (int playerNum = 0; playerNum < 4; playerNum++)
            {
                int iconIndex = actors[playerNum][25];
                BombermanCanvas.drawSprite(g, sprites[3], slotX, 2, SpriteRegions.iconRects[iconIndex][0], SpriteRegions.iconRects[iconIndex][1], SpriteRegions.iconRects[iconIndex][2], SpriteRegions.iconRects[iconIndex][3]);
                slotX += (SpriteRegions.iconRects[iconIndex][2] + 1);
                s = String.valueOf(actors[playerNum][2]);
                layer.drawString(g, s, slotX, 2, Graphics.TOP | Graphics.LEFT);
                slotX += (layer.getStringWidth("00") + 2);
            }
        }

        if (2 == gameMode)
        {
            playerIndex = firstIndex;
        }

        int yOffset = y;
        state.drawFramedPanel(g, 0, yOffset - 2, screenWidth, tileSize + 4, 1);
        int x = 14;
        drawTileFrame(g, cursorImages, idx, x, yOffset);
        layer.drawString(g, "x" + actors[playerIndex][18], x + 19, yOffset, Graphics.TOP | Graphics.LEFT);
        x += 36;
        drawTileFrame(g, cursorImages, 4, x, yOffset);
        layer.drawString(g, "x" + actors[playerIndex][17], x + 19, yOffset, Graphics.TOP | Graphics.LEFT);
        x += 36;
        drawTileFrame(g, cursorImages, 2, x, yOffset);
        layer.drawString(g, "x" + actors[playerIndex][15], x + 19, yOffset, Graphics.TOP | Graphics.LEFT);
        x = 129;

        if (0 != (actors[playerIndex][3] & 0x10))
        {
            drawTileFrame(g, cursorImages, 9, x, yOffset);
        }
        else
        {
            drawBox(g, x, yOffset);
        }

        x += 24;

        if (0 != (actors[playerIndex][3] & 1))
        {
            drawTileFrame(g, cursorImages, 3, x, yOffset);
        }
        else
        {
            drawBox(g, x, yOffset);
        }

        x += 24;

        if (0 != (actors[playerIndex][3] & 2))
        {
            drawTileFrame(g, cursorImages, 6, x, yOffset);
        }
        else if (100 == actors[playerIndex][23])
        {
            drawTileFrame(g, cursorImages, 10, x, yOffset);
        }
        else
        {
            drawBox(g, x, yOffset);
        }

        y = bodyFont.getHeight() - 2;
        state.drawCorner(g, 0, y);
        state.drawCorner(g, screenWidth - 6, y);
    }

    private void drawTileRegion(Graphics g, Image srcImage, int tileID, int x, int y, int width, int height)
    {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        int pixelPosition = width * tileID;
        int srcX, srcY;

        srcX = pixelPosition % srcImage.getWidth();
        srcY = (pixelPosition / srcImage.getWidth()) * height;

        g.setClip(x, y, width, height);
        drawImageAt(g, srcImage, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawTileFrame(Graphics g, Image images[], int tileId, int x, int y)
    {
        int w = tileSize;
        int h = tileSize;
        // 128 tiles per image, 16 per row
        int fileId = tileId / 128;
        tileId -= (fileId * 128);

        int srcX = tileId % 16 * w;
        int srcY = tileId / 16 * h;

        GameCanvas.drawSprite(g, images[fileId], x, y, srcX, srcY, w, h, Graphics.LEFT | Graphics.TOP);
    }

    private void setupMap(int width, int height, int tileSize)
    {
        mapWidthTiles = width;
        mapHeightTiles = height;
        dragX = mapWidthTiles * tileWidth;
        dragY = mapHeightTiles * tileHeight;
        cellWidth = width * tileSize;
        cellHeight = height * tileSize;
        offsetX = 0;
        offsetY = (canvasHeight - cellHeight) / 2;

        // outer bounds
        mapCols = width + 1;
        mapRows = height + 1;

        if (null != tileFlags &&
                (tileFlags.length == mapCols && tileFlags[0].length == mapRows))
        {
            // let's clear buffer and reuse it
            System.out.println(" just initiailze buffer ");

            for (int x = 0; x < mapCols; x++)
            {
                for (int y = 0; y < mapRows; y++)
                {
                    tileFlags[x][y] = 0;
                    tileData[x][y] = 0;
                    baseCost[x][y] = 0;
                    pelletMap[x][y] = 0;
                    levelGrid[x][y] = 0;
                }
            }

            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, backImage.getWidth(), backImage.getHeight());

            return;
        }

        backImage = null;
        screenGraphics = null;
        tileFlags = (short[][]) null;
        tileData = (int[][])null;
        baseCost = (int[][])null;
        pelletMap = (byte[][])null;
        levelGrid = (int[][])null;

        System.gc();

        backImage = Image.createImage(cellWidth, cellHeight);
        screenGraphics = backImage.getGraphics();
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, backImage.getWidth(), backImage.getHeight());

        tileFlags = new short[mapCols][mapRows];
        tileData = new int[mapCols][mapRows];
        baseCost = new int[mapCols][mapRows];
        pelletMap = new byte[mapCols][mapRows];
        levelGrid = new int[mapCols][mapRows];
    }

    private void loadLevel(int worldID)
    {
        DataInputStream dis = null;

        try
        {
            Class c = getClass();
            String name = "/m" + worldID + ".bin";
            String path = name = new StringBuffer(name.startsWith("/") ? "/b" : "/b/").append(name).toString();
            System.out.println(name);
            dis = new DataInputStream(c.getResourceAsStream(path));
            // skip the file header
            dis.skip(4L);
            state.setLoadingProgress(400);
            readLevel(dis);
            state.setLoadingProgress(700);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        finally
        {
            try
            {
                if (null != dis)
                {
                    dis.close();
                }
            }

            catch (Exception e)
            {
            }
        }

        loadSprites();

        state.setLoadingProgress(800);
        loadSpritePak();
        state.setLoadingProgress(850);
        assignSpriteImages();
        state.setLoadingProgress(900);
        loadBackgrounds();
        loadAssets();
        initEffects();
        state.setLoadingProgress(950);
        loadPlayer();
        initAnimStates();
        loadSpecialImages();
    }


    private void readLevel(final DataInputStream dataInputStream) throws Exception {
        this.mapWidth = dataInputStream.readByte();
        this.mapHeight = dataInputStream.readByte();
        this.baseTileSize = dataInputStream.readByte();
        this.bgAnimIndex = dataInputStream.readByte();
        final short short1 = dataInputStream.readShort();
        final short short2 = dataInputStream.readShort();
        final byte byte1 = dataInputStream.readByte();
        this.playerSprite = dataInputStream.readByte();
        this.hoverRow = dataInputStream.readByte();
        GameScreen2.header[0] = dataInputStream.readByte();
        GameScreen2.header[1] = dataInputStream.readByte();
        GameScreen2.header[2] = dataInputStream.readByte();
        this.keyBuffer[0] = dataInputStream.readByte();
        this.keyBuffer[3] = dataInputStream.readByte();
        this.keyBuffer[1] = dataInputStream.readByte();
        this.keyBuffer[2] = dataInputStream.readByte();
        this.keyBuffer[4] = dataInputStream.readByte();
        this.state.setLoadingProgress(450);
        GameScreen2.tileSize = this.baseTileSize;
        GameScreen2.flagB = GameScreen2.tileSize >> 1;
        GameScreen2.tileWidth = GameScreen2.tileSize;
        GameScreen2.tileHeight = GameScreen2.tileSize;
        GameScreen2.hitRangeX = GameScreen2.tileWidth * 2 / 3;
        GameScreen2.hitRangeY = GameScreen2.tileHeight * 2 / 3;
        this.setupMap(this.mapWidth, this.mapHeight, this.baseTileSize);
        for (int i = 0; i < this.mapHeight; ++i) {
            for (int j = 0; j < this.mapWidth; ++j) {
                final short[] array = GameScreen2.tileFlags[j];
                final int n = i;
                final short[] array2 = array;
                final int n2 = n;
                final short n3 = 0;
                array2[n2] = n3;
                final int packEntry = packTile(3, 0);
                final int[] array3 = GameScreen2.tileData[j];
                final int n4 = i;
                GameScreen2.baseCost[j][i] = packEntry;
                array3[n4] = packEntry;
            }
        }
        for (int k = 0; k < 32; ++k) {
            GameScreen2.pathKeys[k] = 0;
        }
        GameScreen2.dirtyCount = 0;
        for (int l = 0; l < 32; ++l) {
            GameScreen2.bitmapBytes[l][0] = 0;
        }
        this.clearPickups();
        this.state.setLoadingProgress(500);
        for (int n5 = 0; n5 < (int)short1; ++n5) {
            final byte byte2 = dataInputStream.readByte();
            final byte byte3 = dataInputStream.readByte();
            final byte byte4 = dataInputStream.readByte();
            if (0 <= byte3 && 0 <= byte4) {
                final short[] array4 = GameScreen2.tileFlags[byte3];
                final int n6 = byte4;
                final short[] array5 = array4;
                final int n7 = n6;
                final short n8;
                if (byte2 == 3) {
                    n8 = -32768;
                }
                else {
                    n8 = (short)byte2;
                }
                array5[n7] = (short)n8;
            }
        }
        this.state.setLoadingProgress(550);
        for (int n9 = 0; n9 < (int)short2; ++n9) {
            final int read = dataInputStream.read();
            final int read2 = dataInputStream.read();
            final int read3 = dataInputStream.read();
            final byte byte5 = dataInputStream.readByte();
            final byte byte6 = dataInputStream.readByte();
            if (0 <= byte5 && 0 <= byte6) {
                final int packEntry2 = packEntry(read, read3, read2);
                final int[] array6 = GameScreen2.tileData[byte5];
                final int n10 = byte6;
                GameScreen2.baseCost[byte5][byte6] = packEntry2;
                array6[n10] = packEntry2;
            }
        }
        this.state.setLoadingProgress(600);
        for (int n11 = 0; n11 < byte1; ++n11) {
            this.buffer[n11] = dataInputStream.readByte();
        }
        this.buffer[byte1] = 0;
    }

    // n goes to bits 8-15, n2 to bits 0-7
    private static int packTile(final int n, final int n2) {
        return (n << 8 & 0xFF00) | (n2 & 0xFF);
    }

    // n3 goes to bits 16-23, n to bits 8-15, n2 to bits 0-7
    private static int packEntry(final int n, final int n2, final int n3) {
        return (n3 << 16 & 0xFF0000) | (n << 8 & 0xFF00) | (n2 & 0xFF);
    }

    private static int getLowByte(final int n) {
        return n & 0xFF;
    }

    private static int getMidByte(final int n) {
        return n >> 8 & 0xFF;
    }

    private static int getHighByte(final int n) {
        return n >> 16 & 0xFF;
    }

    private void loadPlayer() {
        if (null != this.mapBytes) {
            return;
        }
        try {
            this.mapBytes = this.readResource("/_player.bin");
            final byte n = this.mapBytes[0];
            this.playerSprites = new SpriteAnimation[4];
            this.playerSprites[0] = this.sprites2[n].copy();
            this.playerSprites[1] = this.sprites2[n].copy();
            this.playerSprites[2] = this.sprites2[n].copy();
            this.playerSprites[3] = this.sprites2[n].copy();
            this.lastFrames = new int[4];
            for (int i = 0; i < 4; ++i) {
                this.lastFrames[i] = -1;
            }
        }
        catch (Exception ex) {}
    }

    private void loadSprites() {
        if (null != this.sprites2) {
            return;
        }
        DataInputStream resourceAsStream = null;
        try {
            String path = "/_sprite.bin";
            path = new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString();
            System.out.println(path);
            final int n = (resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream(path))).readInt();
            if (0 < n) {
                this.sprites2 = new SpriteAnimation[n];
                for (int i = 0; i < n; ++i) {
                    resourceAsStream.skip(4L);
                    this.sprites2[i] = new SpriteAnimation(resourceAsStream);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (null != resourceAsStream) {
                    resourceAsStream.close();
                }
            }
            catch (Exception ex2) {}
        }
    }

    private void assignSpriteImages() {
        int i = 0;
        if (null == this.sprites2) {
            return;
        }
        for (int j = 0; j < this.sprites2.length; ++j) {
            final Image[] images = new Image[this.sprites2[j].getRegionCount()];
            for (int k = 0; k < this.sprites2[j].getRegionCount(); ++k) {
                images[k] = this.iconImages[i++];
            }
            this.sprites2[j].images = images;
        }
    }

    private void initEffects() {
        if (null != this.actorSprites) {
            return;
        }
        this.actorSprites = new SpriteAnimation[16];
        for (int i = 0; i < this.actorSprites.length; ++i) {
            this.actorSprites[i] = this.animations[0].copy();
        }
    }

    private void loadBackgrounds() {
        if (null != this.bgAnims) {
            return;
        }
        DataInputStream resourceAsStream = null;
        try {
            String path = "/_bg.bin";
            path = new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString();
            System.out.println(path);
            (resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream(path))).readInt();
            final byte byte1 = resourceAsStream.readByte();
            resourceAsStream.skip(byte1 * 4);
            if (this.bgAnims == null) {
                this.bgAnims = new byte[byte1][];
                for (int i = 0; i < byte1; ++i) {
                    final byte byte2 = resourceAsStream.readByte();
                    final byte byte3 = resourceAsStream.readByte();
                    final byte byte4 = resourceAsStream.readByte();
                    this.bgAnims[i] = new byte[3 + 3 * byte4];
                    this.bgAnims[i][0] = byte2;
                    this.bgAnims[i][1] = byte3;
                    this.bgAnims[i][2] = byte4;
                    for (int j = 0; j < byte4 * 3; j += 3) {
                        this.bgAnims[i][3 + j] = resourceAsStream.readByte();
                        this.bgAnims[i][4 + j] = resourceAsStream.readByte();
                        this.bgAnims[i][5 + j] = resourceAsStream.readByte();
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (null != resourceAsStream) {
                    resourceAsStream.close();
                }
            }
            catch (Exception ex2) {}
        }
    }

    private void loadEnemies() {
        if (null != GameScreen2.spriteData) {
            return;
        }
        try {
            GameScreen2.spriteData = this.readResource("/_enemy.bin");
        }
        catch (Exception ex) {}
    }

    private void loadSpritePak() {
        if (null != this.iconImages) {
            return;
        }
        DataInputStream openPak = null;
        try {
            openPak = this.openPak("/_sprite.pak");
            final int mapLoadIndex = this.mapLoadIndex;
            if (0 < mapLoadIndex) {
                this.iconImages = new Image[mapLoadIndex];
                for (int i = 0; i < mapLoadIndex; ++i) {
                    this.iconImages[i] = readImage(openPak);
                }
            }
            closeQuietly(openPak);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                closeQuietly(openPak);
            }
            catch (Exception ex2) {}
        }
    }

    private void loadAllPaks() {
        if (null != this.buttonImages) {
            return;
        }
        DataInputStream openPak = null;
        try {
            openPak = this.openPak("/_skin.pak");
            final int mapLoadIndex = this.mapLoadIndex;
            if (0 < mapLoadIndex) {
                this.buttonImages = new Image[mapLoadIndex];
                for (int i = 0; i < mapLoadIndex; ++i) {
                    this.buttonImages[i] = readImage(openPak);
                }
            }
            closeQuietly(openPak);
            openPak = this.openPak("/_sprite.pak");
            final int mapLoadIndex2 = this.mapLoadIndex;
            if (0 < mapLoadIndex2) {
                this.iconImages = new Image[mapLoadIndex2];
                for (int j = 0; j < mapLoadIndex2; ++j) {
                    this.iconImages[j] = readImage(openPak);
                }
            }
            closeQuietly(openPak);
            openPak = this.openPak("/_item.pak");
            final int mapLoadIndex3 = this.mapLoadIndex;
            if (0 < mapLoadIndex3) {
                this.cursorImages = new Image[mapLoadIndex3];
                for (int k = 0; k < mapLoadIndex3; ++k) {
                    this.cursorImages[k] = readImage(openPak);
                }
            }
            closeQuietly(openPak);
            openPak = this.openPak("/_bg.pak");
            final int mapLoadIndex4 = this.mapLoadIndex;
            if (0 < mapLoadIndex4) {
                this.bgImages = new Image[mapLoadIndex4];
                for (int l = 0; l < mapLoadIndex4; ++l) {
                    this.bgImages[l] = readImage(openPak);
                }
            }
            closeQuietly(openPak);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                closeQuietly(openPak);
            }
            catch (Exception ex2) {}
        }
    }

    private DataInputStream openPak(final String s) throws Exception {
        this.mapLoadIndex = 0;
        final String path = new StringBuffer(s.startsWith("/") ? "/b" : "/b/").append(s).toString();
        System.out.println(path);
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
        this.mapLoadIndex = dataInputStream.readInt();
        return dataInputStream;
    }

    private static Image readImage(final DataInputStream dataInputStream) throws Exception {
        Image createImage = null;
        final int int1;
        if (0 < (int1 = dataInputStream.readInt())) {
            final byte[] b = new byte[int1];
            dataInputStream.readFully(b);
            createImage = Image.createImage(b, 0, int1);
        }
        return createImage;
    }

    private static void closeQuietly(final DataInputStream dataInputStream) throws Exception {
        if (null != dataInputStream) {
            dataInputStream.close();
        }
    }

    private void drawBackground(final Graphics graphics, int n, int n2) {
        try {
            if (this.bgAnims.length <= this.bgAnimIndex) {
                graphics.setColor(16777215);
                graphics.fillRect(n, n2, this.baseTileSize - 1, this.baseTileSize - 1);
                return;
            }
            final byte cellW = this.bgAnims[this.bgAnimIndex][0];
            final byte cellH = this.bgAnims[this.bgAnimIndex][1];
            final byte count = this.bgAnims[this.bgAnimIndex][2];
            final int n3 = (n + cameraX) / cellW * cellW - cameraX;
            final int n4 = (n2 + cameraY) / cellH * cellH - cameraY;
            saveClip(graphics);
            for (int i = 0; i < count * 3; i += 3) {
                final byte imageIndex = this.bgAnims[this.bgAnimIndex][i + 3];
                final int n5 = n3 + this.bgAnims[this.bgAnimIndex][i + 4];
                final int n6 = n4 + this.bgAnims[this.bgAnimIndex][i + 5];
                if (clipTo(graphics, n, n2, tileSize, tileSize)) {
                    drawTileFrame(graphics, this.bgImages, imageIndex, n5, n6);
                }
            }
            restoreClip(graphics);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void drawImageAt(final Graphics graphics, final Image image, final int n, final int n2, final int n3) {
        if (null != image) {
            graphics.drawImage(image, n, n2, n3);
        }
    }

    private void drawTiles2(final Graphics graphics) {
        try {
            if (null == GameScreen2.tileData) {
                return;
            }
            for (int i = 0; i < this.mapHeightTiles; ++i) {
                for (int j = 0; j <= this.mapWidthTiles; ++j) {
                    final int tileKind = getMidByte(GameScreen2.tileData[j][i]);
                    final int spriteIndex = getHighByte(GameScreen2.tileData[j][i]);
                    final int animIndex = getLowByte(GameScreen2.tileData[j][i]);
                    if (1 == tileKind && animIndex != 255) {
                        this.drawSprite(graphics, j * GameScreen2.tileSize - cameraX + GameScreen2.offsetX, i * GameScreen2.tileSize - cameraY + GameScreen2.offsetY, spriteIndex, animIndex);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawSprite(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (null == this.sprites2) {
            return;
        }
        final int frameAtTime = this.sprites2[n3].frameAtTime(n4, this.animationFrame);
        this.sprites2[n3].paintFrame(graphics, n4, frameAtTime, n, n2);
    }

    private static void saveClip(final Graphics graphics) {
        GameScreen2.clipX = graphics.getClipX();
        GameScreen2.clipY = graphics.getClipY();
        GameScreen2.clipW = graphics.getClipWidth();
        GameScreen2.clipH = graphics.getClipHeight();
    }

    private static void restoreClip(final Graphics graphics) {
        graphics.setClip(GameScreen2.clipX, GameScreen2.clipY, GameScreen2.clipW, GameScreen2.clipH);
    }

    private static boolean clipTo(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int max = Math.max(n, GameScreen2.clipX);
        final int max2 = Math.max(n2, GameScreen2.clipY);
        final int n5 = Math.min(n + n3, GameScreen2.clipX + GameScreen2.clipW) - max;
        final int n6 = Math.min(n2 + n4, GameScreen2.clipY + GameScreen2.clipH) - max2;
        if (n5 < 0 || n6 < 0) {
            return false;
        }
        graphics.setClip(max, max2, n5, n6);
        return true;
    }

    private int getPlayerFrameCount() {
        if (null == this.sprites2) {
            return 1;
        }
        return this.sprites2[this.playerSprite].getFrameCount(this.hoverRow);
    }

    private void drawPlayer(final Graphics graphics, final int n, final int n2, final int n3) {
        try {
            if (null == this.sprites2) {
                return;
            }
            this.sprites2[this.playerSprite].paintFrame(graphics, this.hoverRow, n, n2, n3);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private byte[] readResource(final String s) {
        DataInputStream resourceAsStream = null;
        byte[] array = null;
        try {
            final String path = new StringBuffer(s.startsWith("/") ? "/b" : "/b/").append(s).toString();
            System.out.println(path);
            array = new byte[(resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream(path))).readInt()];
            resourceAsStream.readFully(array);
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            try {
                resourceAsStream.close();
            }
            catch (Exception ex2) {}
        }
        return array;
    }

    private void initAnimStates() {
        if (null == this.animStates && null != this.keyBuffer && null != this.sprites2 && 0 <= this.keyBuffer[0]) {
            this.animStates = new int[4][64][6];
        }
    }

    private void drawMap2(final Graphics graphics) {
        final int n = GameScreen2.cameraX / GameScreen2.tileWidth;
        final int n2 = GameScreen2.cameraY / GameScreen2.tileHeight;
        final int n3 = GameScreen2.cameraX % GameScreen2.tileWidth;
        final int n4 = GameScreen2.cameraY % GameScreen2.tileHeight;
        for (int i = 0; i < this.mapHeightTiles; ++i) {
            for (int j = 0; j <= this.mapWidthTiles; ++j) {
                final int n5 = j * GameScreen2.tileWidth - n3;
                final int n6 = i * GameScreen2.tileHeight - n4;
                if (n5 >= -GameScreen2.tileWidth && n5 < this.dragX && n6 >= -GameScreen2.tileHeight && n6 < this.dragY) {
                    final int n7 = j + n;
                    final int n8 = i + n2;
                    if (n7 >= 0 && n7 < GameScreen2.mapCols && n8 >= 0 && n8 < GameScreen2.mapRows && -1 != getLowByte(GameScreen2.tileData[n7][n8]) && 2 == getMidByte(GameScreen2.tileData[n7][n8])) {
                        this.drawPlayer(graphics, 0, n5 + GameScreen2.offsetX, n6 + GameScreen2.offsetY);
                    }
                }
            }
        }
    }

    private void drawAnimations(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int[][] array;
        if ((array = this.animStates[n4])[0][0] != n || array[0][1] != n2) {
            for (int i = array.length - 1; 0 < i; --i) {
                System.arraycopy(array[i - 1], 0, array[i], 0, array[i].length);
            }
            array[0][0] = n;
            array[0][1] = n2;
            array[0][2] = 1 + n3;
            array[0][3] = 0;
            array[0][4] = 0;
            array[0][5] = ((0 == array[0][5]) ? 1 : 0);
        }
        for (int j = array.length - 1; 0 <= j; --j) {
            if (array[j][2] != 0) {
                int n5 = array[j][0];
                int n6 = array[j][1];
                switch (array[j][2] - 1) {
                    case 0: {}
                    case 2: {
                        n6 += 13 + array[j][5] * 4;
                        break;
                    }
                    case 1: {}
                    case 3: {
                        n5 += 4 + array[j][5] * 6;
                        n6 += 13;
                        break;
                    }
                }
                try {
                    this.sprites2[this.keyBuffer[0]].paintFrame(graphics, this.keyBuffer[array[j][2]], array[j][3], n5 + GameScreen2.offsetX, n6);
                    final int tick;
                    if ((tick = this.sprites2[this.keyBuffer[0]].getFrameDuration(this.keyBuffer[array[j][2]], array[j][3])) <= array[j][4]) {
                        array[j][4] = 0;
                        final int[] array2 = array[j];
                        final int n7 = 3;
                        ++array2[n7];
                        final int frameCount;
                        if ((frameCount = this.sprites2[this.keyBuffer[0]].getFrameCount(this.keyBuffer[array[j][2]])) <= array[j][3]) {
                            array[j][3] = 0;
                            array[j][2] = 0;
                            array[j][0] = n;
                            array[j][1] = n2;
                        }
                    }
                    else {
                        final int[] array3 = array[j];
                        final int n8 = 4;
                        ++array3[n8];
                    }
                }
                catch (Exception ex) {}
            }
        }
    }

    private void drawPlayerFrame(final Graphics graphics, final int n, final int n2, final int n3) {
        if (null == this.sprites2) {
            return;
        }
        final byte spriteIndex = GameScreen2.spriteData[14 * GameScreen2.header[0] + 0];
        byte animIndex = 0;
        switch (n) {
            case 0: {
                animIndex = GameScreen2.spriteData[14 * GameScreen2.header[0] + 1];
                break;
            }
            case 1: {
                animIndex = GameScreen2.spriteData[14 * GameScreen2.header[0] + 2];
                break;
            }
            case 2: {
                animIndex = GameScreen2.spriteData[14 * GameScreen2.header[0] + 3];
                break;
            }
            case 3: {
                animIndex = GameScreen2.spriteData[14 * GameScreen2.header[0] + 4];
                break;
            }
        }
        if (null != this.sprites2[spriteIndex]) {
            this.sprites2[spriteIndex].paintFrame(graphics, animIndex, this.animationFrame, n2, n3 - 3);
        }
    }

	private void updateUnit2(int slot) {
		int[] prob = { 12, 12, 10, 8, 5 };
		int[][] boostChance = {
			{ 100, 0, 0 },
			{ 70, 30, 0 },
			{ 50, 30, 20 },
			{ 20, 20, 60 },
			{ 10, 20, 70 } };
		int r;

		int[] m = monsters[slot];
		int x = m[3], y = m[4];
		int dir = m[11];
		int speed = m[13];
		int lvl = bonus / 10;

		switch(m[1]) {
		case 1:
			m[15] = cellSize;
			m[11] = Math.abs(random.nextInt()) % 4;
			m[1] = 2;
			buttons[0].play(bonusCounter + 0, true);
			break;

		case 2:
			if(0 < m[15]) {
				boolean ok = true;
				switch(dir) {

				case 0: {
					if(x > mapWidth * tileWidth - 48) ok = false;
				}
				break;

				case 1: {
					if(y < 48) ok = false;
				}
				break;

				case 2: {
					if(x < 48) ok = false;
				}
				break;

				case 3: {
					if(y > mapHeight * tileHeight - 48) ok = false;
				}
				break;
				}

				if( !ok) {
					m[15] = cellSize;
					m[11] = Math.abs(random.nextInt()) % 4;
					m[1] = 2;
					break;
				}

				m[15]--;
				m[3] += directions[dir][0] * speed;
				m[4] += directions[dir][1] * speed;
				m[12]++;

				break;
			}

			if(0 == nextRandomBelow(prob[lvl])) {
				m[1] = 9;
				m[12] = 0;
				m[14] = 0;
				break;
			}

			m[15] = cellSize;
			m[11] = Math.abs(random.nextInt()) % 4;
			m[1] = 2;
			break;

		case 3:
			m[15] = cellSize;
			m[11] = Math.abs(random.nextInt()) % 4;
			m[1] = 2;
			break;

		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
			if((r = nextRandomBelow(100)) <= boostChance[lvl][0]) spawnBurst(x, y, 1);
			else if(r <= boostChance[lvl][0] + boostChance[lvl][1]) spawnBurst(x, y, 0);
			else spawnUnit(x, y);

			m[15] = cellSize;
			m[11] = Math.abs(random.nextInt()) % 4;
			m[1] = 2;
			break;

		case 8:
			if(m[15] > 0) {
				m[15]--;
				break;
			}

			if(--m[16] <= 0) {
				m[1] = 13;
				m[15] = 20;
				m[12] = 0;
				buttons[0].play(bonusCounter + 2, false);
				break;
			}

			m[1] = 3;
			m[15] = 5;
			m[12] = 0;
			m[17] = 5 * cellSize;

			buttons[0].play(bonusCounter + 1, false);
			buttons[0].queueSequence(bonusCounter + 0, true);
			break;

		case 13:
			if(m[15] > 0) {
				m[15]--;
				break;
			}
			m[1] = 0;
			break;
		}
	}

	private void spawnUnit(int x, int y) {

		for(int i = 0; i < 4; i++) {
			int tx = (x / baseTileSize) + (i & 1);
			int ty = (y / baseTileSize) + (i / 2);

			if(tx < tileFlags.length && ty < tileFlags[tx].length) {

				if(0 != tileFlags[tx][ty]) continue;

				for(int j = 0; j < 32; j++) {
					if(monsters[j][1] != 0) continue;

					int type = getTerrain(0);
					int idx = getTerrain(2);
					comboBonus = (idx & 0xff) * 100;

					initMoverFromSprite(j, type, tx, ty);
					return;
				}
			}
		}
	}

	private void spawnBurst(int x, int y, int mode) {

		for(int i = 0; i < 4; i++) {
			int[] se = findFreeEffect();
			if(se == null) return;

			se[0] = 1;
			se[5] = 0;
			se[3] = (mode == 0) ? directions[(i * 2) & 3][0] * 8 : directions[i][0] * 8;
			se[4] = (mode == 0) ? directions[((i & 2)
						+ 1)][1] * 8 : directions[i][1] * 8;
			se[1] = x;
			se[2] = y;
		}
	}

	private void drawUnit(Graphics g, int[] ms) {

		for(int i = 0; i < 8; i++) drawEffect(g, i);

		int drawX = offsetX + ms[3];
		int drawY = offsetY + ms[4];

		if(0 == ms[17] % 2) {
			buttons[0].paint(g, drawX, drawY);
		}
		buttons[0].update();

	}

	private void drawSprite(Graphics g, int idx, int charIdx, int mode, int face, int px, int py) {

		try {
			if(null == mapBytes) return;
			if(null == sprites2) return;
			int seq = 6;

			switch(mode) {
			case 1:
				switch(face) {
				case 0:
					seq = 2;
					break;

				case 1:
					seq = 3;
					break;

				case 2:
					seq = 1;
					break;

				case 3:
					seq = 4;
					break;

				default:
					break;
				}
				break;

			case 2:
				seq = 6;
				break;

			case 3:
				seq = 5;
				break;

			case 5:
				seq = 8;
				break;

			case 6:
				seq = 9;
				break;

			default:
				return;
			}

			if(autoMove && 0 == idx) {
				seq = defaultSlot;
			}
			if(lastFrames[idx] != seq) {
				lastFrames[idx] = seq;
				boolean loop = true;
				if(6 == seq || 5 == seq) loop = false;

				byte bytesForFrame = mapBytes[seq];
				playerSprites[idx].play(bytesForFrame, loop);
			}

			playerSprites[idx].setFrameImage(0, state.characterImages[charIdx]);
			int drawX = px - 1;
			int drawY = py - 19;
			playerSprites[idx].paint(g, drawX, drawY);

			if( (autoMove && 0 == idx) || hasFlag((long)actorTimers[idx], 87070) || 6 == seq ||
					5 == seq || 8 == seq || 9 == seq) {
				playerSprites[idx].update();
			}
		} catch(Exception ex) {
		}
	}

	public final void beginRound(boolean g) {
		if(started) return;

		if(state.showProgress || 6 == actionCode || 7 == actionCode || 10 == actionCode) {
			hud.halt();
			hud.close2();
			return;
		}

		if(2 == gameMode) {
			if(dirty2 || blocked) return;

			if(1 == actionCode && step <= 9) step = 10;

			if(g) state.bluetooth.sendCommand((byte)3, GameCanvas.frameCount, 0);
		}

		hidden = false;
		started = true;
		frameCounter2 = 0;
		state.initSettingsPanel();
		hud.halt();
		hud.close2();
		notifyBoard(0, 1);
	}

	private boolean handleInput() {

		if( !started) {

			if(isValidIndex(524288)) beginRound(true);

			return false;
		}

		if(finished) {

			if(active2) {

				if(isValidIndex(270368)) {
					active2 = false;
					finished = false;

					saveState();
					releaseImages();
				}

			} else if(isValidIndex(524288)) finished = false;
 else if(isValidIndex(270368)) {
				if( !state.scrollPage(6, false, false)) {

					if(active3) {
						notifyBoard(0, -1);
						state.setPanelState(15);
						active2 = true;
					} else {
						releaseImages();
						finished = false;
					}
				}

			} else if(isValidIndex(1028)) {

				if( !state.scrollPage(6, false, false)) {

					if(active3) {
						state.scrollPage(6, true, false);
					} else active3 = true;
				} else {
					state.scrollPage(6, true, false);
					active3 = true;
				}

				if(state.scrollPage(6, false, false)) notifyBoard(-1, 1);
 else notifyBoard(0, 1);
			} else if(isValidIndex(65552)) {
				active3 = true;

				if( !state.scrollPage(6, false, false)) {

					if(active3) active3 = false;
				} else state.scrollPage(6, false, true);

				if(state.scrollPage(6, false, false)) notifyBoard(-1, 1);
 else notifyBoard(0, 1);
			}

			return true;
		}

		if(isValidIndex(524288)) {
			int step = ownsPlacedBomb() ? 11 : -1;

			if(isLocalMode()) {
				step = state.hardMode ? 4 : (ownsPlacedBomb() ? 11 : -1);
			}

			notifyBoard(step, 3);

			started = false;
			applyPending();

			if(2 == gameMode) {
				state.bluetooth.sendCommand((byte)4, GameCanvas.frameCount, 0);
			}

		} else if(isValidIndex(270368)) {

			switch(Tickable.menuOrder[frameCounter2]) {
			case 1:
				state.toggles[1].play(state.sfxOn ? 1 : 0, false);
				state.sfxOn = !state.sfxOn;
				break;

			case 2:
				int slot;
				if(5 <= state.volumeLevel) {

					if(0 < state.volumeLevel) {
						slot = 0;
						state.toggles[0].play(20, false);
					}
					state.volumeLevel = 0;
				} else {

					if(state.volumeLevel < 5) {
						slot = state.volumeLevel * 2 + 4;
						state.toggles[0].play(slot, false);
					}
					state.volumeLevel = Math.min(5, state.volumeLevel + 1);
				}

				hud.setVolume(state.volumeLevel * 20);

				if(state.volumeLevel <= 0) {
					state.musicOn = false;
					hud.setEnabled(state.musicOn);
				} else {
					state.musicOn = true;
					hud.setEnabled(state.musicOn);
				}
				break;

			case 3:
				state.controlMode = (1 == state.controlMode) ? 2 : 1;
				break;

			case 5:
				int step = ownsPlacedBomb() ? 11 : -1;
				if(isLocalMode()) {
					step = state.hardMode ? 4 : (ownsPlacedBomb() ? 11 : -1);
				}

				notifyBoard(step, 3);

				started = false;
				applyPending();

				if(2 == gameMode) {
					state.bluetooth.sendCommand((byte)4, GameCanvas.frameCount, 0);
				}
				break;

			case 6:

				if(0 == gameMode && 1 <= bonus) {
					finished = true;
					active3 = false;
					state.setPanelState(6);
					if(state.scrollPage(6, false, false)) notifyBoard( -1, 1);
 else notifyBoard(0, 1);

				} else releaseImages();
				break;
			}

		} else if(isValidIndex(1028)) {
			frameCounter2--;
			if(frameCounter2 < 0) frameCounter2 = Tickable.menuOrder.length - 1;

			switch(Tickable.menuOrder[frameCounter2]) {
			case 1:
				notifyBoard(7, 1);
				break;

			case 2:
				notifyBoard(7, 1);
				break;

			case 3:
				notifyBoard(7, 1);
				break;

			case 5:
				notifyBoard(0, 1);
				break;

			case 6:
				notifyBoard(0, 1);
				break;
			}

		} else if(isValidIndex(65552)) {
			frameCounter2++;
			if(Tickable.menuOrder.length <= frameCounter2) frameCounter2 = 0;

			switch(Tickable.menuOrder[frameCounter2]) {
			case 1:
				notifyBoard(7, 1);
				break;

			case 2:
				notifyBoard(7, 1);
				break;

			case 3:
				notifyBoard(7, 1);
				break;

			case 5:
				notifyBoard(0, 1);
				break;

			case 6:
				notifyBoard(0, 1);
				break;
			}

		} else if(isValidIndex(4096 | 2)) {

			switch(Tickable.menuOrder[frameCounter2]) {
			case 1:
				state.toggles[1].play(state.sfxOn ? 1 : 0, false);
				state.sfxOn = !state.sfxOn;
				break;

			case 2:
				if(0 < state.volumeLevel) {
					int step = 5 - state.volumeLevel + 14;
					state.toggles[0].play(step, false);
				}
				state.volumeLevel = Math.max(0, state.volumeLevel - 1);
				hud.setVolume(state.volumeLevel * 20);

				if(hud.volume <= 0) {
					state.musicOn = false;
					hud.setEnabled(state.musicOn);
				}
				break;

			case 3:
				state.controlMode = (1 == state.controlMode) ? 2 : 1;
				break;

			case 5:
				break;
			}

		} else if(isValidIndex(16384 | 8)) {

			switch(Tickable.menuOrder[frameCounter2]) {
			case 1:
				state.toggles[1].play(state.sfxOn ? 1 : 0, false);
				state.sfxOn = !state.sfxOn;
				break;

			case 2:
				if(state.volumeLevel < 5) {
					int step = state.volumeLevel * 2 + 4;
					state.toggles[0].play(step, false);
				}
				state.volumeLevel = Math.min(5, state.volumeLevel + 1);
				hud.setVolume(state.volumeLevel * 20);
				state.musicOn = true;
				hud.setEnabled(state.musicOn);
				break;

			case 3:
				state.controlMode = (1 == state.controlMode) ? 2 : 1;
				break;

			case 5:
				break;
			}
		}

		return true;
	}

	private void drawTitle(Graphics g) {
		int y = (screenHeight - state.getItemsHeight()) / 2;
		int width = (screenHeight - 40);
		int x = screenWidth;

		state.paintGroupPanel(g, frameCounter2, 0, y, x, width);
	}

	private void drawPanel(Graphics g) {
		int y = (screenHeight - state.getPanelHeight()) / 2;
		if(1 < state.pageCount) y = 10;

		int width = (screenHeight - 40);
		int x = screenWidth - 16;

		state.drawInfoDialog(g, active3, 8, y, x, width);
	}

	private void setSpeed(int r) {
		hud.playOnce(r);
	}

	private void setPending(int r) {
		if(state.controlMode == 1) hud.playLooped(r);

		layerIndex = r;
	}

	private void applyPending() {
		if(state.controlMode == 1) hud.playLooped(layerIndex);
	}

	private void buildScoreLabels() {
		if(3 == gameMode) {

			for(int i = 0; i < 4; i++) labels3[i] = new StringBuffer().append(actors[i][2]).append(" ")
					.append(bodyFont.formatTemplate(BombermanCanvas.texts[3][10], new String[] {
					String.valueOf(actors[i][2]) })).toString();
		} else if(2 == gameMode) {

			labels3[0] = new StringBuffer().append(actors[firstIndex][2]).append(" ")
					.append(bodyFont.formatTemplate(BombermanCanvas.texts[3][10], new String[] {
					String.valueOf(actors[firstIndex][2]) })).toString();
			labels3[1] = new StringBuffer().append(actors[secondIndex][2]).append(" ")
					.append(bodyFont.formatTemplate(BombermanCanvas.texts[3][10], new String[] {
					String.valueOf(actors[secondIndex][2]) })).toString();
		}
	}

	private void drawMenu(Graphics g) {
		state.paintBackground(g);
		int headingHeight = state.drawTextRowAt(g, BombermanCanvas.texts[4][24], 0, 77);
		state.drawCancelButton(g);
		int contentY = 77 + headingHeight + 8;

		if(screenHeight - contentY - 21 < 142) contentY = screenHeight - 163;

		state.drawPanel(g, 0, contentY, screenWidth, 142);
		int rowY = contentY + 5;

		int rowHeight = bodyFont.getHeight();

		if(3 == gameMode) {
			int[] labelIdx = { 5, 6, 7, 8 };

			for(int row = 0; row < 4; row++) {
				bodyFont.drawString(g, BombermanCanvas.texts[3][labelIdx[row]], 20, rowY + 28 * row, 20);
				bodyFont.drawString(g, labels3[row], 100, rowY + 28 * row, 20);
			}

			drawSprite(g, 0, actors[0][25], 0 == animStep ? 5 : 6, 0, 200, rowY + 8);
			drawSprite(g, 1, actors[1][25], 1 == animStep ? 5 : 6, 0, 200, rowY + 28 + 8);
			drawSprite(g, 2, actors[2][25], 2 == animStep ? 5 : 6, 0, 200, rowY + 56 + 8);
			drawSprite(g, 3, actors[3][25], 3 == animStep ? 5 : 6, 0, 200, rowY + 84 + 8);

			bodyFont.drawString(g, BombermanCanvas.texts[3][21], screenWidth / 2, rowY + 112, 17);
			state.drawArrowPair(g, true, screenWidth / 2, rowY + 112 + 5, 8 + bodyFont.getStringWidth(BombermanCanvas.texts[3][21]));
		} else if(2 == gameMode) {

			String localName = bodyFont.truncate(BluetoothSession.getLocalName(), 180);
			if(null == localName || localName.length() <= 0) localName = BombermanCanvas.texts[3][5];

			bodyFont.drawString(g, localName, 20, rowY, 20);
			bodyFont.drawString(g, labels3[0], screenWidth / 2, rowY + 1 * rowHeight, 17);
			drawSprite(g, firstIndex, actors[firstIndex][25], firstIndex == animStep ? 5 : 6, 0, 200, rowY + 8);

			// 玩家1与玩家2之间的间隔
			rowY += 6;

			String peerName = bodyFont.truncate(this.state.bluetooth.getPeerName(), 180);
			if(null == peerName || peerName.length() <= 0) peerName = BombermanCanvas.texts[3][9];

			bodyFont.drawString(g, peerName, 20, rowY + 2 * rowHeight, 20);
			bodyFont.drawString(g, labels3[1], screenWidth / 2, rowY + 3 * rowHeight, 17);
			drawSprite(g, secondIndex, actors[secondIndex][25], secondIndex == animStep ? 5 : 6, 0, 200, rowY + 2 * rowHeight + 8);

			// 非服务端模式时不显示提示
			if( ! this.state.bluetooth.isServerMode()) { return; }

			rowY += 6;

			bodyFont.drawString(g, BombermanCanvas.texts[3][21], screenWidth / 2, rowY + 4 * rowHeight, 17);
			state.drawArrowPair(g, true, screenWidth / 2, rowY + 4 * rowHeight + 5, 8 + bodyFont.getStringWidth(BombermanCanvas.texts[3][21]));
		}
	}

	private void buildScoreLabels2() {
		if(3 == gameMode) {

			for(int i = 0; i < 4; i++) labels3[i] = new StringBuffer().append(actors[i][2]).append(" ")
					.append(bodyFont.formatTemplate(BombermanCanvas.texts[3][10], new String[] {
					String.valueOf(actors[i][2]) })).toString();
		} else if(2 == gameMode) {

			labels3[0] = new StringBuffer().append(actors[firstIndex][2]).append(" ")
					.append(bodyFont.formatTemplate(BombermanCanvas.texts[3][10], new String[] {
					String.valueOf(actors[firstIndex][2]) })).toString();
			labels3[1] = new StringBuffer().append(actors[secondIndex][2]).append(" ")
					.append(bodyFont.formatTemplate(BombermanCanvas.texts[3][10], new String[] {
					String.valueOf(actors[secondIndex][2]) })).toString();
		}
	}
/**
 * 游戏画面类，控制对战流程和资源加载。
 */

    
    /**
     * 绘制结算面板。
     * @param g Graphics
     */
    private void drawResultPanel(Graphics g)
    {
        state.paintBackground(g);
        
        int y = 77;
        y += state.drawTextRowAt(g, BombermanCanvas.texts[4][24], 0, y);
        state.drawCancelButton(g);
        
        int textY = y + 8;
        
        // 面板放不下时整体上移
        if (screenHeight - textY - 21 < 142)
        {
            textY = screenHeight - 163;
        }
        
        int x = 0;
        int w = screenWidth;
        int h = 142;
        
        state.drawPanel(g, x, textY, w, h);
        
        textY += 5;
        
        int fontHeight = bodyFont.getHeight();
        int deltaY = 28;
        
        drawImageAt(g, sprites[0], 200, textY, Graphics.TOP | Graphics.LEFT);
        
        if (3 == gameMode)
        {
            int[] siegeTypes = {5, 6, 7, 8};
            
            // 四名玩家的名称与成绩
            for (int i = 0; i <= 3; ++i)
            {
                bodyFont.drawString(g, BombermanCanvas.texts[3][siegeTypes[i]], 20, textY + deltaY * i, Graphics.TOP | Graphics.LEFT);
                bodyFont.drawString(g, labels3[i], 100, textY + deltaY * i, Graphics.TOP | Graphics.LEFT);
            }
            
            int max = Math.max(Math.max(actors[0][2], actors[1][2]), Math.max(actors[2][2], actors[3][2]));
            
            drawSprite(g, 0, actors[0][25], max <= actors[0][2] ? 5 : 6, 0, 170, textY + 8);
            
            drawSprite(g, 1, actors[1][25], max <= actors[1][2] ? 5 : 6, 0, 170, textY + deltaY + 8);
            
            drawSprite(g, 2, actors[2][25], max <= actors[2][2] ? 5 : 6, 0, 170, textY + deltaY * 2 + 8);
            
            drawSprite(g, 3, actors[3][25], max <= actors[3][2] ? 5 : 6, 0, 170, textY + deltaY * 3 + 8);
            
            bodyFont.drawString(g, BombermanCanvas.texts[3][22], screenWidth / 2, textY + deltaY * 4, Graphics.TOP | Graphics.HCENTER);
            
            state.drawArrowPair(g, true, screenWidth / 2, textY + deltaY * 4 + 5, 8 + bodyFont.getStringWidth(BombermanCanvas.texts[3][22]));
        }
        else if (2 == gameMode)
        {
            int deltaX = fontHeight;
            boolean flag = actors[secondIndex][2] <= actors[firstIndex][2];
            
            // 本机玩家
            String myName = bodyFont.truncate(BluetoothSession.getLocalName(), 150);
            
            if ((null == myName) || (myName.length() <= 0))
            {
                myName = BombermanCanvas.texts[3][5];
            }
            
            bodyFont.drawString(g, myName, 20, textY, Graphics.TOP | Graphics.LEFT);
            bodyFont.drawString(g, labels3[0], screenWidth / 2, textY + deltaX * 1, Graphics.TOP | Graphics.HCENTER);
            
            drawSprite(g, firstIndex, actors[firstIndex][25], flag ? 5 : 6, 0, 170, textY + 8);
            
            textY += 6;
            flag = (actors[firstIndex][2] <= actors[secondIndex][2]);
            // 对方
            String peerName = bodyFont.truncate(state.bluetooth.getPeerName(), 150);
            
            if ((null == peerName) || (peerName.length() <= 0))
            {
                peerName = BombermanCanvas.texts[3][9];
            }
            
            bodyFont.drawString(g, peerName, 20, textY + deltaX * 2, Graphics.TOP | Graphics.LEFT);
            bodyFont.drawString(g, labels3[1], screenWidth / 2, textY + deltaX * 3, Graphics.TOP | Graphics.HCENTER);
            drawSprite(g, secondIndex, actors[secondIndex][25], flag ? 5 : 6, 0, 170, textY + deltaX * 2 + 8);
            
            if (!state.bluetooth.isServerMode())
            {
                return;
            }
            
            textY += 6;
            bodyFont.drawString(g, BombermanCanvas.texts[3][22], screenWidth / 2, textY + deltaX * 4, Graphics.TOP | Graphics.HCENTER);
            
            state.drawArrowPair(g, true, screenWidth / 2, textY + deltaX * 4 + 5, 8 + bodyFont.getStringWidth(BombermanCanvas.texts[3][22]));
        }
    }
    
    /**
     * 重置物品栏的选择与数量。
     */
    private void resetSlots()
    {
        menuRow = 0;
        menuCol = 0;
        
        for (int i = 0; i < killCounts.length; i++)
        {
            killCounts[i] = 0;
        }
    }
    
    /**
     * 绘制物品栏。
     * @param g Graphics
     */
    private void drawInventory(Graphics g)
    {
        int w = screenWidth - 10 * 2;
        int[] types = {2, 3, 3, 1};
        int[] heights = {10 + bodyFont.getHeight(), 31, 64, 21};
        int space = (screenHeight - (10 + heights[0] + heights[1] + heights[2] + heights[3])) / 2;
        int[] tops = {space, space + heights[0] - 1, space + heights[0] + heights[1] - 2, space + heights[0] + heights[1] + heights[2] - 3};
        
        // 绘制方框
        for (int i = 0; i < heights.length; ++i)
        {
            state.drawFramedPanel(g, 10, tops[i], w, heights[i], types[i]);
        }
        
        // 绘制方框两侧的标记
        g.setColor(16760324);
        
        for (int i = 1; i < heights.length; ++i)
        {
            state.drawCorner(g, 10, tops[i] - 2);
            state.drawCorner(g, 10 + w - 6, tops[i] - 2);
        }
        
        String title = BombermanCanvas.texts[4][18];
        bodyFont.drawString(g, title, screenWidth / 2, tops[0] + bodyFont.getHeight() / 2 + 6, Graphics.VCENTER | Graphics.HCENTER);
        
        // 物品格坐标，每行 4 格
        int[] wx = {26, 73, 120, 167};
        int[] wy = {tops[1] + 8, tops[2] + 8, tops[2] + 8 + 28};
        int t = menuCol;
        
        // 绘制物品图及数量
        for (int i = 0; i < SpriteRegions.tileIndexMap.length; ++i)
        {
            if (-1 == SpriteRegions.tileIndexMap[i])
            {
                continue;
            }
            
            if (killCounts[i] == 0)
            {
                BombermanCanvas.drawSprite(g, sprites[2], wx[i % 4], wy[i / 4], SpriteRegions.tileRects[SpriteRegions.tileIndexMap[i]][0], SpriteRegions.tileRects[SpriteRegions.tileIndexMap[i]][1], SpriteRegions.tileRects[SpriteRegions.tileIndexMap[i]][2], SpriteRegions.tileRects[SpriteRegions.tileIndexMap[i]][3]);
            }
            else
            {
                drawTileFrame(g, cursorImages, SpriteRegions.indexMapR[i], wx[i % 4], wy[i / 4]);
            }
            
            layer.drawString(g, new StringBuffer().append("x").append(killCounts[i]).toString(), wx[i % 4] + SpriteRegions.tileRects[SpriteRegions.tileIndexMap[i]][2] + 1, wy[i / 4] + SpriteRegions.tileRects[SpriteRegions.tileIndexMap[i]][3] + 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        
        // 选中框的红色随 menuRow 明暗变化
        g.setColor(((192 * (Tickable.SINE_TABLE[menuRow] + 1000)) / 2000 + 63) << 16);
        g.drawRect(wx[t % 4] - 1, wy[t / 4] - 1, SpriteRegions.tileRects[SpriteRegions.tileIndexMap[t]][2] + 1, SpriteRegions.tileRects[SpriteRegions.tileIndexMap[t]][3] + 1);
        
        menuRow = (menuRow + 30) % 360;
        
        // 当前选择项的说明
        layer.drawString(g, BombermanCanvas.texts[10][t], screenWidth / 2, tops[3], Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * 处理物品栏的按键。
     * @return 物品栏是否处于打开状态
     */
    private boolean handleInput2()
    {
        boolean isChange = false;
        
        if ((isLocalMode()) && (state.hardMode))
        {
            if ((0 <= lastHitIndex) && isValidIndex(256) && applyAction(firstIndex, SpriteRegions.indexMapB[lastHitIndex]))
            {
                --killCounts[lastHitIndex];
                lastHitIndex = -1;
            }
            
            if (hidden)
            {
                if (isValidIndex(524288))
                {
                    // 关闭物品栏
                    hidden = false;
                    int actionCode = ownsPlacedBomb() ? 11 : -1;
                    
                    if (isLocalMode())
                    {
                        actionCode = state.hardMode ? 4 : ownsPlacedBomb() ? 11 : -1;
                    }
                    
                    notifyBoard(actionCode, 3);
                }
                else if (isValidIndex(16392))
                {
                    // 右
                    menuCol = (3 == (menuCol % 4)) ? menuCol / 4 * 4 : menuCol + 1;
                    menuRow = 0;
                    
                    if (3 == menuCol)
                    {
                        menuCol = 0;
                    }
                    
                    updateSelection();
                }
                else if (isValidIndex(4098))
                {
                    // 左
                    menuCol = (0 == (menuCol % 4)) ? menuCol / 4 * 4 + 3 : menuCol - 1;
                    menuRow = 0;
                    
                    if (3 == menuCol)
                    {
                        menuCol = 2;
                    }
                    
                    updateSelection();
                }
                else if (isValidIndex(1028))
                {
                    // 上
                    menuCol = (0 == (menuCol / 4)) ? 8 + menuCol % 4 : menuCol - 4;
                    menuRow = 0;
                    
                    if (3 == menuCol)
                    {
                        menuCol = 11;
                    }
                    
                    updateSelection();
                }
                else if (isValidIndex(65552))
                {
                    // 下
                    menuCol = (2 == (menuCol / 4)) ? menuCol % 4 : menuCol + 4;
                    menuRow = 0;
                    
                    if (3 == menuCol)
                    {
                        menuCol = 7;
                    }
                    
                    updateSelection();
                }
                else if (isValidIndex(270368) && 0 < killCounts[menuCol])
                {
                    // 使用选中的物品
                    if (applyAction(firstIndex, SpriteRegions.indexMapB[menuCol]))
                    {
                        --killCounts[menuCol];
                    }
                    
                    updateSelection();
                }
            }
            else
            {
                // 打开物品栏
                if (isValidIndex(262144))
                {
                    hidden = true;
                    lastHitIndex = -1;
                    
                    updateSelection();
                }
            }
            
            isChange = hidden;
        }
        else
        {
            hidden = false;
        }
        
        return isChange;
    }
    
    /**
     * 根据当前选中物品是否还有剩余更新状态。
     */
    private void updateSelection()
    {
        int actionCode = (0 < killCounts[menuCol]) ? 0 : -1;
        
        notifyBoard(actionCode, 1);
    }
    
    /**
     * 按游戏模式选择待执行的动作。
     */
    private void chooseAction()
    {
        int actionCode = 1;
        
        if (gameMode == 0)
        {
            int value = ((Math.abs(random.nextInt())) % 3);
            
            switch (value)
            {
                case 0:
                    actionCode = 1;
                    break;
                        
                case 1:
                    actionCode = 14;
                    break;
                
                case 2:
                    actionCode = 15;
                    break;
            }
        }
        else if (gameMode == 3)
        {
            actionCode = 5;
        }
        else if (gameMode == 2)
        {
            actionCode = 4;
        }
        else if (bonusTurn)
        {
            actionCode = 3;
        }
        
        setPending(actionCode);
    }
    
    /**
     * 执行指定动作。
     * @param actionCode 动作编号
     */
    private void runAction(int actionCode)
    {
        GameScreen2.actionCode = actionCode;
        nextState = -1;
        step = 0;
        stateTime = 0;
        
        // 双人联机且本机为主机时，把动作同步给对方
        if ((gameMode == 2) && (state.bluetooth.isServerMode()))
        {
            state.bluetooth.sendCommand((byte) 16, bonusTimer, actionCode, 0);
            
            // 同时同步双方成绩
            if ((6 == actionCode) || (7 == actionCode))
            {
                state.bluetooth.sendCommand((byte) 17, animStep, actors[firstIndex][2], actors[secondIndex][2]);
            }
        }
        
        switch (actionCode)
        {
            case 1:
            {
                chooseAction();
                mapVisible = true;
                
                int deepState = ownsPlacedBomb() ? 11 : -1;
                
                if (isLocalMode())
                {
                    deepState = state.hardMode ? 4 : ownsPlacedBomb() ? 11 : -1;
                }
                
                notifyBoard(deepState, 3);
                
                break;
            }
                
            case 4:
            {
                if (2 == gameMode)
                {
                    actors[firstIndex][2] = offsets[0];
                    actors[secondIndex][2] = offsets[1];
                }
                
                break;
            }
            
            case 5:
            {
                if (2 == gameMode)
                {
                    actors[firstIndex][2] = offsets[0];
                    actors[secondIndex][2] = offsets[1];
                }
                
                break;
            }
            
            case 6:
            {
                if (2 == gameMode)
                {
                    notifyBoard(state.bluetooth.isServerMode() ? 0 : -1, 10);
                }
                else
                {
                    notifyBoard(0, -1);
                }
                
                buildScoreLabels();
                break;
            }
            
            case 7:
            {
                if (2 == gameMode)
                {
                    notifyBoard(state.bluetooth.isServerMode() ? 0 : -1, 10);
                }
                else
                {
                    notifyBoard(0, -1);
                }
                
                buildScoreLabels2();
                break;
            }
            
            case 8:
            {
                state.addRecordScore(score, bonusTimer / GameScreen2.cellSize, 50);
                state.resetStats();
                notifyBoard(0, -1);
                break;
            }
                
            case 10:
            {
                notifyBoard(0, -1);
                break;
            }
            
            case 12:
                
                if (null != BombermanCanvas.demoUrl)
                {
                    notifyBoard(9, 1);
                }
                else
                {
                    notifyBoard(-1, 1);
                }
                
                state.initCreditsScreen();
                
                break;
                
            default:
                break;
        }
    }
    
    /**
     * 秘技按键处理。
     * @param keyCode 按键码
     */
    public final void checkCheatCode(int keyCode)
    {
        if (BombermanCanvas.demoMode)
            return;
        
        if (0 == keyCode)
        {
            return;
        }
        
        // 序列一：所有物品数量设为 90，并多次触发效果
        if (codeSeqA[hpLeft] == keyCode)
        {
            ++hpLeft;
            
            if (codeSeqA.length <= hpLeft)
            {
                hpLeft = 0;
                
                for (int i = 0; i < killCounts.length; ++i)
                {
                    killCounts[i] = 99 - 9;
                }
                
                for (int i = 0; i < 9; ++i)
                {
                    applyAction(0, 6);
                    applyAction(0, 5);
                    applyAction(0, 3);
                }
                
                applyAction(0, 7);
                applyAction(0, isLocalMode() ? 8 : 16);
                
                applyAction(0, 10);
                applyAction(0, 4);
            }
        }
        else
        {
            hpLeft = 0;
        }
        
        // 序列二
        if (codeSeqB[mpLeft] == keyCode)
        {
            ++mpLeft;
            
            if (codeSeqB.length <= mpLeft)
            {
                mpLeft = 0;
                
                busy = true;
            }
        }
        else
        {
            mpLeft = 0;
        }
        
        // 序列三
        if (codeSeqC[expGain] == keyCode)
        {
            ++expGain;
            
            if (codeSeqC.length <= expGain)
            {
                expGain = 0;
                
                busy = true;
                bonus = 7 * 7;
            }
        }
        else
        {
            expGain = 0;
        }
        
        // 序列四
        if (codeSeqD[goldGain] == keyCode)
        {
            ++goldGain;
            
            if (codeSeqD.length <= goldGain)
            {
                goldGain = 0;
                
                busy = true;
                bonus = ((bonus + 1) / 10) * 10 + 8;
            }
        }
        else
        {
            goldGain = 0;
        }
    }
    
    /**
     * 绘制说明文字页面。
     * @param g Graphics
     */
    private void drawTextList(Graphics g)
    {
        state.paintBackground(g);
        
        int y = 77;
        y += state.drawTextRowAt(g, BombermanCanvas.texts[4][16], 0, y);
        state.drawCancelButton(g);
        y += 8;
        
        int h = screenHeight - y - 21;
        
        state.drawPanel(g, 0, y, screenWidth, h);
        
        y += 5;
        
        drawImageAt(g, sprites[0], 180, y + 85, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < messages.length; i++)
        {
            layer.drawString(g, messages[i], 10, y, Graphics.TOP | Graphics.LEFT);
            y += layer.getHeight();
        }
    }
    
    /**
     * 加载动画定义与帧图像。
     */
    private void loadAssets()
    {
        loadAnimations();
        loadImages();
        linkAnimationFrames();
    }
    
    /**
     * 读取动画定义。
     */
    private void loadAnimations()
    {
        DataInputStream is = null;
        
        try
        {
            String path = "/game_sprite.bin";
            path = new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString();
            System.out.println(path);
            is = new DataInputStream(getClass().getResourceAsStream(path));
            
            int numAnims = is.readInt();
            
            if (0 >= numAnims)
            {
                return;
            }
            
            animations = new SpriteAnimation[numAnims];
            
            for (int i = 0; i < numAnims; i++)
            {
                is.skip(4);
                animations[i] = new SpriteAnimation(is);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (null != is)
                {
                    is.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * 读取全部帧图像。
     */
    private void loadImages()
    {
        DataInputStream dis = null;
        
        try
        {
            dis = openPak(("/game_sprite.pak"));
            
            int size = mapLoadIndex - 0;
            
            if (0 < size)
            {
                frames = new Image[size];
                
                for (int i = 0; i < size; ++i)
                {
                    frames[i] = readImage(dis);
                }
            }
            
            closeQuietly(dis);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        finally
        {
            try
            {
                closeQuietly(dis);
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * 按顺序把帧图像分配给各动画，并复制出按钮动画。
     */
    private void linkAnimationFrames()
    {
        int pos = 0;
        
        if (null == animations)
        {
            return;
        }
        
        for (int i = 0; i < animations.length; i++)
        {
            Image[] images = new Image[animations[i].getRegionCount()];
            
            for (int j = 0; j < animations[i].getRegionCount(); j++)
            {
                images[j] = frames[pos++];
            }
            
            animations[i].images = images;
            
            if (1 == i)
            {
                buttons = new SpriteAnimation[65];
                
                for (int j = 0; j < buttons.length; j++)
                {
                    buttons[j] = animations[1].copy();
                }
            }
        }
    }
    // Play shows its own soft keys only while neither the pause menu nor the inventory is up.
    private boolean menuRequested() {
        return !started && !hidden;
    }

    // Forty frames after the hurry jingle, the hurry music takes over.
    private void onHurry() {
        setSpeed(14);
    }

    // A continue starts again with the given score and the local player's starting lives.
    private void clearStage(int newScore) {
        score = newScore;
        initActor(0);
    }


   static {
      int[] dirs = new int[]{0, 1, 0, 2};
      actors = new int[4][26];
      actorTimers = new int[4];
      cheatEnabled = false;
      monsters = new int[32][19];
      rawData = new byte[14];
      boardWidth = 300 * cellSize;
      boardHeight = 16 * cellSize;
      hitRangeX = 0;
      hitRangeY = 0;
      header = new byte[3];
   }}
