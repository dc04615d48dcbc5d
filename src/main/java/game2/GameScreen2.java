package game2;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements GameCore, Tickable {
   private BombermanCanvas state = null;
   private TextRenderer layer = null;
   private TextRenderer bodyFont = null;
   private Camera hud = null;
   private int sentValue;
   private int elapsed;
   private boolean dirty = false;
   private boolean dirty2 = false;
   private String[] labels;
   private String[] labels2;
   private int[] offsets = new int[2];
   private boolean blocked = false;
   private boolean active = false;
   private int firstIndex = 0;
   private int secondIndex = 1;
   private int screenWidth = 0;
   private int screenHeight = 0;
   private boolean started = false;
   private boolean finished = false;
   private boolean active2 = false;
   private boolean active3 = false;
   private int frameCounter2 = 0;
   private boolean hidden = false;
   private String[] messages;
   private int cursor = 0;
   private String[] descriptions;
   private String[] alertLines;
   private String[] bottomLabels;
   private static int cellSize = 8;
   private static long clockMillis;
   public static int originX;
   public static int canvasHeight;
   public static int cellWidth;
   public static int cellHeight;
   public static int offsetX;
   public static int offsetY;
   private static int cachedV;
   private static int cachedW;
   private Random random = new Random();
   private int posX = 0;
   private int addend = 0;
   private int multiplier = 0;
   private Image[] sprites;
   private static int phase;
   private static int phaseTimer;
   private static int tileSize = 0;
   private static int flagB = 0;
   private static int mapCols = 0;
   private static int mapRows = 0;
   public static int tileWidth = 0;
   public static int tileHeight = 0;
   private static byte[][] bitmapBytes = new byte[32][3];
   private static short[][] tileFlags = (short[][])null;
   private static int[][] tileData = (int[][])null;
   private static int[][] baseCost = (int[][])null;
   private static byte[][] pelletMap = (byte[][])null;
   private static int mapWidth;
   private static int mapHeight;
   private static int cameraX;
   private static int cameraY;
   private final int[][] directions = new int[][]{{1, 0}, {0, -1}, {-1, 0}, {0, 1}};
   private static short[] pathKeys = new short[32];
   private static int dirtyCount;
   private static int[] currentUnit;
   // Per tile: parent x (bits 16-23), parent y (bits 8-15), path cost (bits 0-7) plus search flags
   private static int[][] levelGrid = (int[][])null;
   private static int[][] particles = new int[64][6];
   private static int frameCounter;
   private static int hoverX;
   private static int bestX;
   private static int bestY;
   private static int bestCost;
   private static int altX;
   private static int altY;
   private static int altCost;
   private static int fallbackX;
   private static int fallbackY;
   private static int fallbackCost;
   private static int originTileX;
   private static int originTileY;
   private static int moveLimit;
   private static int slotCounter;
   private static int[][] entities = new int[16][20];
   private int[][] gateSlots = new int[4][4];
   public int[][] effects = new int[32][5];
   private static int[][] actors;
   private static int[] actorTimers;
   private static boolean cheatEnabled;
   public int[][] buildings = new int[8][6];
   private static int[][] monsters;
   private static int[] itemDrops;
   private static int pathIndex;
   private static int pathLength;
   private static byte[] spriteData;
   private static byte[] rawData;
   private int mapWidthTiles = 0;
   private int mapHeightTiles = 0;
   private int dragX = 0;
   private int dragY = 0;
   public static final int boardWidth;
   public static final int boardHeight;
   public static int hitRangeX;
   public static int hitRangeY;
   public static Image backImage;
   public static Graphics screenGraphics;
   private static int score;
   private static int cameraY2;
   private static int gameMode;
   private static int lastDrawX;
   private static int lastDrawY;
   private static int entityCount;
   private static int bonusTimer;
   private static int frameTicks;
   private static int mouseX;
   private static int bonus;
   private static int pressX;
   private static int actionType;
   private static int lastX;
   private static int hoverIndex;
   private static int comboMultiplier;
   private static int attackCost;
   private static int comboBonus;
   private static int animStep;
   private int[][] hudRows = new int[36][3];
   private static int actionCode;
   private static int nextState;
   private static int levelTimer;
   private static int stateTime;
   private static boolean bonusTurn;
   private static boolean bonusFlag;
   private int bonusCounter = 0;
   private static boolean eventPending;
   private static long lastTime;
   private static byte[] header;
   private boolean autoMove = false;
   private int defaultSlot = 0;
   private int countdown = 0;
   private byte[] buffer = new byte[32];
   private Image[] bgImages = null;
   private Image[] buttonImages = null;
   private Image[] iconImages = null;
   private Image[] cursorImages = null;
   private int bgAnimIndex = 0;
   private int playerSprite = 0;
   private int hoverRow = 0;
   private int baseTileSize = 0;
   private byte[] keyBuffer = new byte[5];
   private int[] lastFrames;
   private Sprite[] sprites2 = null;
   private Sprite[] playerSprites = null;
   private Sprite[] actorSprites = null;
   private byte[][] bgAnims = (byte[][])null;
   private byte[] mapBytes = null;
   private int mapLoadIndex = 0;
   private int animationFrame = 0;
   private static int clipX;
   private static int clipY;
   private static int clipW;
   private static int clipH;
   private int[][][] animStates = (int[][][])null;
   private int layerIndex = 0;
   private String[] labels3 = new String[4];
   private int menuRow = 0;
   private int menuCol = 0;
   private int[] killCounts = new int[12];
   private int lastHitIndex = -1;
   private final int[] codeSeqA = new int[]{64, 64, 2048, 256, 128};
   private final int[] codeSeqB = new int[]{64, 64, 16384, 65536, 128};
   private final int[] codeSeqC = new int[]{64, 64, 64, 16384, 65536, 256, 256, 128};
   private final int[] codeSeqD = new int[]{64, 64, 64, 1024, 32768, 128};
   private int hpLeft = 0;
   private int mpLeft = 0;
   private int expGain = 0;
   private int goldGain = 0;
   private boolean busy = false;
   public Sprite[] animations = null;
   public Sprite[] buttons = null;
   private Image[] frames = null;

   public final void init(BombermanCanvas canvas, TextRenderer bodyFont, TextRenderer layer, Camera hud, int width, int height) {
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
      // The whole timer is cleared, not only the tested bit.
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
      // References are dropped first so the collector can reclaim them before onGameEnd runs.
      System.gc();
      this.state.onGameEnd(false);
   }

   private void saveState() {
      this.state.recordScore(score, bonusTimer / cellSize, bonus + 1);
      System.arraycopy(this.killCounts, 0, this.state.achievements, 0, this.killCounts.length);
      // Hard mode zeroes actors[0][3] before it is saved as statCounters[4].
      if(this.state.hardMode) {
         actors[0][3] = 0;
      }

      // This mapping mirrors restoreState, so the two must change together.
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
      // Bit 1 centres horizontally and bit 4 right-aligns using x as the right margin; bits 2 and
      // 8 do the same vertically. For example, cellWidth 100, width 20, anchor 1 and x 0 give 40
      // before offsetX is added.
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
      // The state is kept non-zero.
      if(0 == this.posX) {
         this.posX = 19760418;
      }

      this.multiplier = this.posX * this.posX * 3 + this.posX;
      this.addend = this.posX * this.posX * 7 + this.posX;
   }

   private int nextRandomInt() {
      // Overflow wraps silently. After the shift, the remainder keeps the value within ±268435454,
      // and it can be negative, hence Math.abs in nextRandomBelow.
      ++this.posX;
      this.posX *= this.multiplier;
      this.posX += this.addend;
      this.posX >>= 1;
      this.posX %= 268435455;
      return this.posX;
   }

   private int nextRandomBelow(int bound) {
      // A non-positive bound acts as 1, so the result is 0.
      if(bound <= 0) {
         bound = 1;
      }

      return Math.abs(this.nextRandomInt() % bound);
   }

   private void loadSpecialImages() {
      if(null == this.sprites) {
         DataInputStream stream = null;

         try {
            // The array is assigned before reading. After a failed read the remaining entries stay
            // null, and no reload is tried.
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

   /**
    * Directions index the directions table: 0 is +x, 1 is -y, 2 is -x, 3 is +y. nextDir and
    * turnRight add one, prevDir and turnLeft subtract one, and flipDir equals oppositeDir for 0-3.
    */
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
      // The high flag byte is kept. type must be 0-255, or its upper bits merge into the flags.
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
      // An existing mark is replaced only by a larger value, while an empty tile takes any value.
      // The byte cast wraps values above 127 to negatives.
      if((current = pelletMap[tileX][tileY]) != 0 && markVal <= current) {
         ;
      } else {
         pelletMap[tileX][tileY] = (byte)markVal;
      }
   }

   private static boolean isInside(int x, int y) {
      // The outer ring counts as outside, so x±1 and y±1 of an inside tile stay within
      // 0..mapWidth-1 and 0..mapHeight-1.
      return x > 0 && x < mapWidth - 1?y > 0 && y < mapHeight - 1:false;
   }

   private boolean isWalkable(int tx, int ty, int moveMode) {
      if (!isInside(tx, ty)) {
         return false;
      } else {
         short tdat;
         // Bits 13 and 15 (0xA000) block any tile. spawnUnit sets bit 13 under units, so occupied
         // tiles block.
         if (((tdat = tileFlags[tx][ty]) & '\ua000') != 0) {
            return false;
         } else {
            switch (tdat & 255) {
               case 0:
                  return true;
               case 4:
                  // Type 4 passes only with bit 1 of moveMode. Otherwise it falls through to
                  // false.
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
      // A slot is free while its first byte is 0. When all 32 slots are taken, the point is
      // dropped.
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
            // x goes in the high byte and y in the low one, e.g. (3,5) gives 773. The list stops
            // growing at 32 keys.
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
         // This assignment replaces the whole entry, so it also clears bits 25 and 26 left by any
         // earlier visit. Costs stay below 64 because the queue holds 64 entries, so the 8-bit
         // cost field never wraps.
         levelGrid[x][y] = (fromX & 255) << 16 | (fromY & 255) << 8 | mleft & 255;
         byte court = pelletMap[x][y];
         // Units with bit 256 in [3] treat marks below -5 as unmarked, and moveUnit applies the
         // same rule.
         if ((currentUnit[3] & 256) != 0 && court < -5) {
            court = 0;
         }

         int c;
         if (court == 0) {
            // Ties at the lowest cost are taken with a 30 in 100 chance, so targets that are
            // equally near can vary between searches.
            if (mleft < bestCost || mleft == bestCost && this.nextRandomBelow(100) < 30) {
               // Unless the origin tile carries bit 26, a candidate must not lie within moveLimit
               // of the origin on the same row or the same column. Its path must also not have
               // crossed a marked tile.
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
            // Once a path crosses a marked tile, every tile queued from it inherits up = 1 and
            // gets bit 26.
            up = 1;
         }

         if (up != 0) {
            levelGrid[x][y] |= 67108864;
         }

         for(c = 0; c < 4; ++c) {
            // The queue is a fixed 64-row array that is never reused. Once it is full, no more
            // neighbours are queued, but entries already queued are still taken off and scored.
            if(hoverX >= 64) {
               return;
            }

            int nx = x + this.directions[c][0];
            int ny = y + this.directions[c][1];
            if (nx != fromX || ny != fromY) {
               boolean opened = false;
               boolean walkable;
               if (!(walkable = this.isWalkable(nx, ny, moveMode))) {
                  // A blocked neighbour counts as opened only if it is type 4, unmarked, and this
                  // path has not crossed a mark.
                  if (pelletMap[nx][ny] == 0 && (levelGrid[x][y] & 67108864) == 0 && (tileFlags[nx][ny] & 255) == 4) {
                     opened = true;
                  }
               } else if ((tileFlags[nx][ny] & (3840 ^ currentUnit[4])) != 0) {
                  opened = true;
               }

               int ncur;
               if (opened) {
                  // Bit 25 flags this tile as next to an opened tile. moveUnit checks it before
                  // the unit holds position.
                  levelGrid[x][y] |= 33554432;
                  if (mleft < altCost) {
                     fallbackX = x;
                     fallbackY = y;
                     fallbackCost = mleft;
                  }
               }

               // A neighbour is queued only if it is walkable and not positively marked, though
               // marks are ignored once the unit's [23] reaches 5. It must also not already be
               // recorded at a cost of mleft or less.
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
      // 999 means no candidate was found. bestX and bestY default to the origin, so a fruitless
      // search targets the unit's own tile.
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
      // 35 of the 71 possible values fall below 35, so each choice is close to even.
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

      // The reverse of the facing is always tried last.
      opt[order++] = flipDir(face);

      for (int i = 0; i < 4; ++i) {
         int dir = opt[i];
         int nx = u[7] + this.directions[dir][0];
         int ny = u[8] + this.directions[dir][1];
         // Only a neighbour that the last search reached (non-zero cost) and that has no mark is
         // taken. If there is none, the unit targets its own tile.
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

      // expandSearch reads currentUnit and moveLimit, so both must be set before searchFrom runs.
      currentUnit = u;
      moveLimit = u[17];
      this.searchFrom(fx, fy);
      int last = actorTimers[idx];
      actorTimers[idx] = 0;
      // && binds tighter than ||. The unit retargets to the best tile if it stands on a mark
      // without bit 128, if its target is marked, or if it lacks bit 128 and stands on a bit-13
      // tile.
      if ((u[3] & 128) == 0 && curMark != 0 || tarMark != 0 || (u[3] & 128) == 0 && (tileFlags[fx][fy] & 8192) != 0) {
         mx = u[11] = bestX;
         my = u[12] = bestY;
         u[3] |= 128;
      } else {
         if (curMark == 0 && u[19] < u[18]) {
            actorTimers[idx] = 262144;
         }

         int cell = levelGrid[mx][my];
         // If the target is unreached and the unit is not yet at [9],[10], it keeps last turn's
         // direction and its current target.
         if (last != 0 && lowByte(cell) == 0 && (fx != u[9] || fy != u[10])) {
            actorTimers[idx] = last;
            return;
         }

         // With a near target (cost under 10), this tile beside an opening, and neither bit 13 nor
         // bit 14 set here, the unit holds still and stores code 32.
         if (bestCost < 10 && (levelGrid[fx][fy] & 33554432) != 0 && (tileFlags[fx][fy] & 24576) == 0) {
            actorTimers[idx] = 32;
            u[11] = fx;
            u[12] = fy;
            return;
         }

         // For an unreached target, the nearest bit-14 tile is preferred, then the nearest tile
         // beside an opening, each only if its cost is under 20. Otherwise chooseStep picks a
         // neighbour.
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
      // The walk stops on the cost-1 tile next to the unit. For example, a target at cost 3 steps
      // to its cost-2 parent and then to the cost-1 tile. A target that was never reached has cost
      // 0 and is used as it stands.
      while (lowByte(localRunState = levelGrid[mx][my]) >= 2) {
         mx = localRunState >> 16 & 255;
         my = localRunState >> 8 & 255;
      }

      // The direction codes are 2 left, 8 right, 4 up, 16 down, and 0 when the step is the unit's
      // own tile. A vertical difference overrides a horizontal one.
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

      // Returns -1 when all 16 slots are in use or the tile already has an effect.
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
         // This is the pixel centre of the tile, e.g. tileWidth 16 and tx 3 give 56.
         u[2] = tx * tileWidth + tileWidth / 2;
         u[3] = ty * tileHeight + tileHeight / 2;
         u[13] = power;
         u[8] = type == 2 ? 128 : 30;
         u[14] = 0;
         u[15] = 0;
         u[16] = 0;
         u[17] = 0;
         if (type == 3) {
            // The first type-3 spawn for each flag claims the gate slot, and later ones become
            // type 0. flag indexes gateSlots, so it must be 0-3.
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
            // Bit 13 makes the tile unwalkable for the path search.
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

   static {
      int[] dirs = new int[]{0, 1, 0, 2};
      actors = new int[4][26];
      actorTimers = new int[4];
      cheatEnabled = false;
      monsters = new int[32][19];
      rawData = new byte[14];
      // cellSize is declared above this block, so it is already 8 here, giving 2400 and 128.
      boardWidth = 300 * cellSize;
      boardHeight = 16 * cellSize;
      hitRangeX = 0;
      hitRangeY = 0;
      header = new byte[3];
   }

}
