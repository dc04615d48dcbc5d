package game7;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	public boolean running = false;
	public Thread gameThread;
	public static Graphics screenGraphics;
	public static Graphics backGraphics;
	public static boolean active = true;

	public static final int[] frameOffsets = new int[] { 0, 12, 24, 41, 58, 73, 88, 103, 118, 131, 144, 157, 170, 186, 202, 218, 235 };
	public static final int[] stepOffsets = { 0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176 };

	public static final int[] barWidths = { 25, 31, 39, 46 };
	public static final int[] animOffsets = { 0, 6, 14, 21 };
	public static final int[] markerWidths = { 8, 8, 8, 8 };
	public static final int[] barHeights = { 8, 8, 8, 8 };
	public static final int[] dotOffsetsX = { 8, 3, 0, 10 };
	public static final int[] barTops = { 0, 2, 7, 0 };
	public static final int[] dotWidths = { 2, 5, 8, 5 };

	public static final int[] delayTable = { 0, 0, 3, 10 };
	public static final int[] labelOffsetX = { -3, -3, 0, 0 };
	public static final int[] barShifts = { -4, 10, -4, 10 };

	public static AudioPlayer audio;

	public static int level;
	public static boolean musicEnabled;
	public static boolean isBusy;
	public static boolean gameOver;
	public static int screenState;
	public static int screenWidth;
	public static int screenHeight;
	public static int cameraX;
	public static int cameraY;
	public static int lineHeightBig;
	public static int lineHeight;
	public static int frameCounter;
	public static int comboCount3;
	public static int cursor;
	public static int focusIndex;
	public static int pageIndex;
	public static int highlightStart;
	public static int highlightEnd;
	public static int barHeight2;
	public int selectedIndex = -1;
	public static long elapsedTime;
	public static long lastTime;
	public static int offsetX;
	public static int offsetY;
	public static int cursorIndex2;
	public static int animTick;
	public static int hits;
	public static char[] textBuffer = new char[1024];
	public static int[] enemyStats = new int[60];
	public static int bonus2;
	public static int bestScore;
	public static int[] choiceWidths = new int[6];
	public static boolean dirty2;
	public static int bannerTimer;
	public static int coins;
	public static int damage;
	public static final int[] colorStart = { 255, 0, 0 };
	public static final int[] colorMid = { 255, 255, 0 };
	public static final int[] colorEnd = { 0, 255, 0 };
	public static int ammo;
	public static int capacity;
	public static int countA;
	public static int dialogY;
	public static int dialogWidth;
	public static int countB;
	public static int cursorX;
	public static int cursorX2;
	public static int bonusTotal;
	public static int lowCount;
	public static int bossPhase;
	public static int bossHealth;
	public static int lastRoll;
	public static int rollTotal;
	public static int comboCount;
	public static int autoMode;
	public static int boardLeft;
	public static int boardTop;
	public static int bonusActive;
	public static int bonusTimer;
	public static int drawColor;
	public static int backdropColor;
	public static int animFrame;
	public static int pressCount;
	public static int levelIndex;
	public static int mode;
	public static int comboCount2;
	public static boolean levelLoaded;
	public static int rowCount;
	public static int colCount;
	public static int chapterIndex;
	public static int selectedCol;
	public static int fireDelay;
	public static int animFrame2;
	public static int ammoReserve;
	public static int escapeCount;
	public static int faceIndex;
	public static int choiceCount;
	public static int cursorColumn;
	public static int cursorRow;
	public static int frameIndex;
	public static int animFrame3;
	// Last actor entered per lane slot, -500 when the slot is empty
	public static int[] cellHeads = new int[16];
	public static int[] laneTotals = new int[4];
	public static int bonusAdjust;
	/**
	 * One row per actor. Column 0 is the direction 1..4, or 0 when the row is free. Column 1 is
	 * the sub-lane, 3 the speed, 4 x, 5 the actor ahead or -500, 6 the state, 7 y, and 9 the
	 * follower or -1.
	 */
	public static int[][] cells = new int[60][15];
	public static int menuState;
	public static int pageCount;
	public static int cursorIndex;
	public static boolean menuVisible;
	public static int lastLineIndex;
	public static int itemHeight = 7;
	public static int hasBonus;
	public static int lockTimer;
	public static int flashTimer;
	public static int gravity;
	public static int hintIndex;
	public static int hudY;
	public static int highlightedItem;
	public static int hudWidth;
	public static int fallFlag;
	public static int menuIndex;
	public static int menuCount;
	public static int animStep;
	public static int cupPage;
	public static int cupPageCount;
	public static int cursorY;
	public static int cursorSpeed;
	public static boolean confirmed;
	public static boolean isRetryHeld;
	public static int pressTime;
	public static boolean hideSelection = false;
	public static int dragStartY;
	public static int dragEndY;
	public static boolean pressed = false;
	public static int dragX;
	public static int boxMinW;
	public static int boxW;
	public static int boxH;
	public static int boxAltId;
	public static int cachedRowTop;
	public static int cachedRowIndex;
	public int lastKeyCode = -1;
	public long randomSeed;
	public static int[] layoutTable = new int[44];
	public static int defaultSpeed = LevelData.baseSpeed;
	public static int bonusTimer2;
	public static int bonusStep;
	public static int bonusCount;
	public static int bestScore2;
	public static int beatCounter;
	public static int beatTimer;
	public static int beatStep;
	public static int musicTempo;
	public static int noteIndex;
	public static int noteCount;
	public static int multiplier;
	public static int bonusCount2;
	public static int bonus;
	public static int rhythmOffset;
	public static int finishedFlag;
	public static int bestScore3;
	public static int rhythmTimer;
	public static int spriteSet;
	public static int trackCount;
	public static int combo;
	public static int selectedRow;
	public static int trackLength;
	public static int trackStep;
	public static int trackTimer;
	public static int displayedProgress;
	public static boolean finishedFlag2;
	public static int dirty;
	public static int blockedEntity;
	public static int blockMode;
	public static int hitFrame;
	public static int hitsTaken;
	public static int flashTimer2;
	public static int exitTimer;
	public static int pauseCounter;
	public static int[] scoreTable = new int[4];
	public static int[] slotValues = new int[4];
	public static int timeLeft;
	public static int[] pickedSlots = new int[6];
	public static int animFrame4;
	public static int fillLevel;
	public static int animTimer;
	public static int barX;
	public static int barY;
	public static int barWidth;
	public static int barHeight;
	public static int barSpeed;
	public static int barTimer;
	public static int barCount;
	public static int[] bonusTable = new int[3];
	public static boolean hasRewind;
	public static int inputDelay;
	public static int characterIndex;
	public static boolean fadeIn;
	public static boolean canAward;
	public static int[] awards = new int[2];
	public static boolean[] flags = new boolean[2];
	public static int characterSlot;
	public static int cooldown;
	public static int blinkPhase;
	public static int dirtyFlag;
	public static int pulseCount;
	public static int pulseTimer;
	public static boolean done;
	public static int keyHold;
	public static int[] colorTable = new int[6];
	public static int cursorDelay;
	public static int awardedFlag;
	public static int currentState;
	public static long frameTime;
	public static int lastSelected = -1;
	public static int lastHover = -1;
	public static int hoverTimer;
	public static Image splashImage;
	public static Image titleImage;
	public static Image backgroundImage;
	public static Image[] softKeyImages = new Image[2];
	public static Image roadImage;
	public static Image carImage;
	public static Image lightImage;
	public static Image hudImage;
	public static Image fontImage;
	public static Image smallFontImage;
	public static Image iconImage;
	public static Image arrowImage;
	public static Image frameImage;
	public static Image cursorImage;
	public static Image starImage;
	public static Image lockImage;
	public static Image popupImage;
	public static Image barImage;
	public static Image meterImage;
	public static Image heartImage;
	public static Image coinImage;
	public static Image bonusImage;
	public static Image characterImage;
	public static Image faceImage;
	public static Image effectImage;
	public static Image smokeImage;
	public static Image explosionImage;
	public static Image buttonImage;
	public static Image panelImage;
	public static Image menuImage;
	public static Image trophyImage;
	public static Image badgeImage;
	public static Image numberImage;
	public static Image digitImage;
	public static Image markerImage;
	public static Image overlayImage;
	public static final int[] iconOffsets = { 0, 15, 30, 45, 60 };
	public static final int[] iconWidths = { 15, 15, 15, 15, 15 };
	public static final String[] characterNames = { "Nemo", "Lightning", "Jack", "Aladdin", "Cinderella", "Kermit", "Miss Piggy",
			"Fozzie Bear", "Gonzo", "Big Bird" };
	public static byte[] firstGroup = { 0, 1, 2, 3, 4 };
	public static byte[] secondGroup = { 5, 6, 7, 8, 9 };
	public static int[] chanceThresholds = { 14, 22, 29, 43, 85 };
	public static int[] chanceWeights = { 50, 32, 18, 12, 2 };
	public int[] rowValues;
	public int[] columnValues;
	public static final int[] goalTable = { 2, 10, 3, 5, 4, 6, 9, 5, 3, 8, 5, 8, 4, 4, 8 };
	public static int scrollX;
	public static int scrollY;
	public static final int[] glyphOffsets = { 0, 13, 23, 35, 47, 59, 71, 84, 103, 124, 143, 153, 162, 170 };
	public int touchX;
	public int touchY;
	public static short[][][] mapData;
	public static short[] mapRow;
	public static Image[] tileImages;
	public static final boolean[] letterFlags = { false, false, false, false, false, false, true, false, false, false, false,
			false, false, false, false, false, false, false, false, true, false, false, false, false, false, false };
	public static final int[] scoreSteps = { 40, 60, 70, 80, 100 };
	public static int[] zd = laneTotals;
	public static int[][] stm = cells;
    public static final int[] FRAME_OFFSETS = new int[]{0, 12, 24, 41, 58, 73, 88, 103, 118, 131, 144, 157, 170, 186, 202, 218, 235};
    private static final int STEP_HEIGHT = 17;
    private static final int CELL_EMPTY = -1;
    private static final int CELL_NULL = -500;
    private static final int DASHBOARD_Y = 35;
    private static final int FLAG_BLINK = 0;
    private static final int BOX_MOVE = 1;
    private static final int ARROW_TURN = 5;
    private static final int MENU = 12292;
    private static final int LEVELS_LIVES = 12294;
    private static final int PAUSE = 4120;
    private static final int SUCCESSFUL = 4121;
    public static Image boxSprite;
    public static Image arrowSprite;
    public static Image tileSheet;
	public static Image hudSprite;
	public static int[] bonusLevels = laneTotals;
    public static int consecutiveHits;
    public static Image backgroundImage2;
    public static Image[] buttonImages = new Image[2];
    public static Image enemyImage;
    public static Image bulletImage;
	public static Image bossImage;
    public static Image iconSheet;
    public static int cupCount;
    public static int animating;
    public static Image arrowImage2;
   public static Image gridImage;
    public static final int[] itemSrcX = new int[]{0, 15, 30, 45, 60};
    public static final int[] itemSrcW = new int[]{15, 15, 15, 15, 15};
    public static byte[] characterIds = new byte[]{0, 1, 2, 3, 4};
    public static byte[] cupIds = new byte[]{5, 6, 7, 8, 9};
    public static int[] hitThresholds = new int[]{14, 22, 29, 43, 85};
    public static int[] hitDamage = new int[]{50, 32, 18, 12, 2};
	public static Image faceSheet;
	public static short[][][] spriteFrames;
	public static Image progressImage;
    public static Image spriteSheet;
    public static Image labelImage;
    public static Image iconLeftImage;
    public static Image arrowRightImage;
    public static Image arrowDownImage;
	public static Image[] frameImages;
    public static int contentBottom;
	public static int[] slotLevels = awards;
    public static int eventTimer;
	public static Image glowImage;
	public static Image buttonSheet;
	public static Image bubbleSheet;
	public static int m_w;
	public static int m_h;
	public static int wipeColor;
	public static int originX;
	public static int originY;
	public static int[] lineBreaks = enemyStats;
	public static int hintLineCount;
	public static int[] creditLineWidths = new int[6];
	public static boolean creditsInit;
	public static int levelGoal;
	public static int showStepHint;
	public static int tipActive;
	public static int tipLine;
	public static int tipTimer;
	public static int fillColor;
	public static int[][] entities = cells;
	public static int hintPageCount;
	public static int storyStep;
	public static int levelBadge;
	public static int starsFirst;
	public static int starsSecond;
	public static int starsThird;
	public static int choice;
	public static int stepCount;
	public static int[] goalProgress = awards;
	public static boolean[] goalReached = flags;
	public static int creditsScroll;
	public static int creditsPage;
	public static int[] wipeX = new int[6];
	public static int wipePhase;
	public static Image logo;
	public static Image image_bg;
	public static Image image_end;
	public static Image image_main;
	public static Image image_energy;
	public static Image image_items;
	public static Image image_pointers;
	public static Image image_hint;
	public static Image image_particles;
	public static Image image_diamond;
	public static Image image_glyphs;
	public static final int[] storyBackgrounds = {2, 10, 3, 5, 4, 6, 9, 5, 3, 8, 5, 8, 4, 4, 8};
	public static int storyBottom;
	public static int storyWidth;
	public static final int[] glyphX = {0, 13, 23, 35, 47, 59, 71, 84, 103, 124, 143, 153, 162, 170};
   public static int points;
    private static final int GS_PAUSED = 12291;
    private static final int GS_CUP_MENU = 12292;
    private static final int GS_RUN = 12293;
    private static final int GS_HELP = 12294;
    private static final int GS_OUTRO = 12306;
    public static final int[] LANE_TEARDROP = {-3, -3, 0, 0};
    public static final int[] LANE_TEARDROP_OFF_Y = {-4, 10, -4, 10};
	public static int rg_tuto_data;
	public static int rg_cur_frames;
	public static int[] slotStates = laneTotals;
	public static int drainTimer;
	public static Image quoteImage;
	public static Image trafficBoxImage;
	public static Image tutorialLightImage;
	public static Image uiImg;
	public int hitSpriteId;
	public int columnIndex;
	public static short[] levelData;
	public static Image doorImage;
    public static long startTime;
    public static final boolean[] solidTiles = {false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false};
    public static final int[] speedLevels = {40, 60, 70, 80, 100};
	public void paint(Graphics g) {
		g.drawImage(screenImage, 0, 0, 20);
	}

	/**
	 * Returns the largest column 8 among the first laneCap actors that share column 0 with actor
	 * lane. Returns 0 when none is above 0.
	 */
	public final int findLastInLane(int lane, int laneCap) {
		int maxPos = 0;
		for (int i = 0; i < laneCap; i++) {
			if (cells[lane][0] == cells[i][0] && maxPos < cells[i][8])
				maxPos = cells[i][8];
		}
		return maxPos;
	}

	/**
	 * Advances the first laneCap actors, which must not exceed the 60 rows of cells. A row whose
	 * column 0 is 0 is free and gets a new actor at once.
	 */
	public final void updateActors(int laneCap) {
		int e;
		for (e = 0; e < laneCap; e++)
		{

			if (cells[e][0] == 0)
			{
				spawnActor(e);
				// Links to the actor ahead, which is the last one entered in the same slot, or
				// -500 when the slot is empty. The slot is (direction - 1) * 4 + sub-lane, e.g.
				// direction 3 with sub-lane 1 gives 9.
				cells[e][5] = cellHeads[((cells[e][0] - 1) * 4) + cells[e][1]];
				// The actor ahead records e as its follower, so the pair can be unlinked from
				// either end when one leaves.
				if (cells[e][5] != -500)
					cells[cells[e][5]][9] = e;
				else
					cells[e][8] = findLastInLane(e, laneCap);
				// This must come after reading the old head, so that e becomes the newest actor in
				// the slot.
				cellHeads[((cells[e][0] - 1) * 4) + cells[e][1]] = e;
				updateState(e);
			} else {
				// A blocked actor still in state 0 or 2 is put in state 1 before its update.
				if (blockedEntity == e && (cells[e][6] == 0 || cells[e][6] == 2))
					cells[e][6] = 1;

				updateEntity(e);
				// Screens 4120 and 4121 skip all movement. Only 4120 also skips updateEntity3.
				if (screenState != 4120 && screenState != 4121) {
					// A state 4 actor past the far bound for its direction leaves its queue. It
					// stops being a head, its follower is cut loose, and it switches to state 6.
					if (cells[e][6] == 4
							&& ((cells[e][0] == 1 && cells[e][7] > LevelData.laneBounds[levelIndex][9] + 5)
									|| (cells[e][0] == 2 && cells[e][4] + 17 < LevelData.laneBounds[levelIndex][12] - 5)
									|| (cells[e][0] == 3 && cells[e][7] + 17 < LevelData.laneBounds[levelIndex][1] - 5)
									|| (cells[e][0] == 4 && cells[e][4] > LevelData.laneBounds[levelIndex][4] + 5)))
					{

						if (cellHeads[((cells[e][0] - 1) * 4) + cells[e][1]] == e)
							cellHeads[((cells[e][0] - 1) * 4) + cells[e][1]] = -500;
						if (cells[e][9] != -1)
							cells[cells[e][9]][5] = -500;

						cells[e][12] = 0;
						cells[e][6] = 6;
						cells[e][13] = 0;
						// e keeps its link to the actor ahead. Only the link behind it is cut.
						if (cells[e][5] != -500)
							cells[cells[e][5]][9] = e;
						cells[e][9] = -1;
					}

					// Movement runs only when column 12 is 0 or 10.
					if (cells[e][12] == 0 || cells[e][12] == 10) {
						// Speed rises by 1 per tick while following in state 6, or in state 4
						// behind an actor not in state 3. The cap 3 + bestScore2 equals the spawn
						// speed, so this only wins back speed lost elsewhere.
						if (cells[e][5] >= 0 && (cells[e][6] == 6
								|| (cells[e][6] == 4 && cells[cells[e][5]][6] != 3 )))
						{
							cells[e][3]++;
							if (cells[e][3] > 3 + bestScore2)
								cells[e][3] = 3 + bestScore2;
						}

						// Modes 5 and 6 move the blocked actor here. The plain steps below test
						// the same condition, so it is not moved twice in one tick.
						if (blockedEntity == e && blockMode == 5)
						{
							if (cells[e][6] == 6) {
								if (cells[e][0] == 1)
									cells[e][7] += cells[e][3];
								else if (cells[e][0] == 2)
									cells[e][4] -= cells[e][3];
								else if (cells[e][0] == 3)
									cells[e][7] -= cells[e][3];
								else if (cells[e][0] == 4)
									cells[e][4] += cells[e][3];
							} else {
								// Outside state 6 the blocked actor in mode 5 moves a fixed 3 per
								// tick, whatever its speed.
								if (cells[e][0] == 1)
									cells[e][7] += 3;
								else if (cells[e][0] == 2)
									cells[e][4] -= 3;
								else if (cells[e][0] == 3)
									cells[e][7] -= 3;
								else if (cells[e][0] == 4)
									cells[e][4] += 3;
							}
						} else if (blockedEntity == e && blockMode == 6)
						{
							if (cells[e][0] == 1)
								cells[e][7] += cells[e][3] + 2;
							else if (cells[e][0] == 2)
								cells[e][4] -= cells[e][3] + 2;
							else if (cells[e][0] == 3)
								cells[e][7] -= cells[e][3] + 2;
							else if (cells[e][0] == 4)
								cells[e][4] += cells[e][3] + 2;
						}

						if (cells[e][5] == -500)
						{
							// Axis and sign by direction: 1 adds to y, 2 subtracts from x, 3
							// subtracts from y, 4 adds to x.
							if (cells[e][0] == 1) {
								if (blockedEntity != e || (blockMode != 5 && blockMode != 6))
									cells[e][7] += cells[e][3];
								// In state 1 a lead actor is held 21 units (17 + 4) short of the
								// head of slot 11 minus its sub-lane.
								if (cells[e][6] == 1 && cellHeads[11 - cells[e][1]] != e
										&& cellHeads[11 - cells[e][1]] != -500
										&& cells[e][7] > cells[cellHeads[11 - cells[e][1]]][7] - 17 - 4)
									cells[e][7] = cells[cellHeads[11 - cells[e][1]]][7] - 17 - 4;
							} else if (cells[e][0] == 2) {
								if (blockedEntity != e || (blockMode != 5 && blockMode != 6))
									cells[e][4] -= cells[e][3];
								if (cells[e][6] == 1 && cellHeads[11 - cells[e][1]] != e
										&& cellHeads[15 - cells[e][1]] != -500
										&& cells[e][4] <= cells[cellHeads[15 - cells[e][1]]][4] + 20)
									cells[e][4] = cells[cellHeads[15 - cells[e][1]]][4] + 17 + 4;
							} else if (cells[e][0] == 3) {
								if (blockedEntity != e || (blockMode != 5 && blockMode != 6))
									cells[e][7] -= cells[e][3];

								if (cells[e][6] == 1 && cellHeads[11 - cells[e][1]] != e
										&& cellHeads[3 - cells[e][1]] != -500
										&& cells[e][7] <= cells[cellHeads[3 - cells[e][1]]][7] + 20)
									cells[e][7] = cells[cellHeads[3 - cells[e][1]]][7] + 17 + 4;
							} else if (cells[e][0] == 4) {
								if (blockedEntity != e || (blockMode != 5 && blockMode != 6))
									cells[e][4] += cells[e][3];

								if (cells[e][6] == 1 && cellHeads[11 - cells[e][1]] != e
										&& cellHeads[7 - cells[e][1]] != -500
										&& cells[e][4] >= cells[cellHeads[7 - cells[e][1]]][4] - 17 - 4)
									cells[e][4] = cells[cellHeads[7 - cells[e][1]]][4] - 17 - 4;
							}
						} else
						{
							if (cells[e][0] == 1) {
								if (blockedEntity != e || (blockMode != 5 && blockMode != 6))
									cells[e][7] += cells[e][3];
								// A follower never gets closer than 21 units to the actor ahead.
								// It is snapped back to exactly that gap.
								if (cells[e][7] > cells[cells[e][5]][7] - 17 - 4) {
									cells[e][7] = cells[cells[e][5]][7] - 17 - 4;
									// This only applies while the actor pushes against the one
									// ahead in mode 6. Every 20th tick takes 2 * damage / 100 from
									// bannerTimer in integer division, e.g. damage 150 takes 3 and
									// damage 49 takes 0.
									if (blockMode == 6 && blockedEntity == e && animTick % 20 == 0
											&& cells[e][7] > 0) {
										bannerTimer -= 2 * damage / 100;
										hitsTaken++;
										// The value is clamped at 0, then state 24 is requested
										// and the screen switches to 12297.
										if (bannerTimer <= 0) {
											bannerTimer = 0;

											requestState(24);
											screenState = 12297;
											animTick = 0;
											Achievements.onDefeat();
										}
									}
								}
							} else if (cells[e][0] == 2) {
								if (blockedEntity != e || (blockMode != 5 && blockMode != 6))
									cells[e][4] -= cells[e][3];
								if (cells[e][4] < cells[cells[e][5]][4] + 17 + 4) {
									cells[e][4] = cells[cells[e][5]][4] + 17 + 4;
									if (blockMode == 6 && blockedEntity == e && animTick % 20 == 0
											&& cells[e][4] < screenWidth - 17)
									{
										bannerTimer -= 2 * damage / 100;
										hitsTaken++;
										if (bannerTimer <= 0) {
											bannerTimer = 0;

											requestState(24);
											screenState = 12297;
											animTick = 0;
											Achievements.onDefeat();
										}
									}
								}
							} else if (cells[e][0] == 3) {
								if (blockedEntity != e || (blockMode != 5 && blockMode != 6))
									cells[e][7] -= cells[e][3];
								if (cells[e][7] < cells[cells[e][5]][7] + 17 + 4) {
									cells[e][7] = cells[cells[e][5]][7] + 17 + 4;
									if (blockMode == 6 && blockedEntity == e && animTick % 20 == 0
											&& cells[e][7] < screenHeight - 17) {
										bannerTimer -= 2 * damage / 100;
										hitsTaken++;
										if (bannerTimer <= 0) {
											bannerTimer = 0;

											requestState(24);
											screenState = 12297;
											animTick = 0;
											Achievements.onDefeat();
										}
									}
								}
							} else if (cells[e][0] == 4) {
								if (blockedEntity != e || (blockMode != 5 && blockMode != 6))
									cells[e][4] += cells[e][3];
								if (cells[e][4] > cells[cells[e][5]][4] - 17 - 4) {
									cells[e][4] = cells[cells[e][5]][4] - 17 - 4;
									if (blockMode == 6 && blockedEntity == e && animTick % 20 == 0
											&& cells[e][4] > 0) {
										bannerTimer -= 2 * damage / 100;
										hitsTaken++;
										if (bannerTimer <= 0) {
											bannerTimer = 0;

											requestState(24);
											screenState = 12297;
											animTick = 0;
											Achievements.onDefeat();
										}
									}
								}
							}
						}
						if (cells[e][0] == 1)
						{
							tryMoveEntity(e,
									LevelData.laneBounds[levelIndex][1] - 17 - 2, 14, 6, 11);
						} else if (cells[e][0] == 2) {
							tryMoveEntity(e, LevelData.laneBounds[levelIndex][4] + 1, 2, 10, 15);
						} else if (cells[e][0] == 3)
						{
							tryMoveEntity(e, LevelData.laneBounds[levelIndex][9] + 1, 6, 14, 3);
						} else if (cells[e][0] == 4)
						{
							tryMoveEntity(e, LevelData.laneBounds[levelIndex][12] - 17 - 2, 10, 2, 7);
						}
					}

				}

				if (screenState != 4120)
					updateEntity3(e);

			}

			// Only state 6 actors are recycled, and only once past the edge: 47 beyond the left or
			// top, or 30 beyond the right or bottom.
			if (((cells[e][4] < -47 || cells[e][4] > screenWidth + 30 || cells[e][7] < -47
					|| cells[e][7] > screenHeight + 30)) && cells[e][6] == 6) {
				if (screenState == 12294)
					escapeCount++;

				if (blockedEntity == e) {
					// Awards count only on ticks where beatCounter is a multiple of 3 and canAward
					// is set.
					if (beatCounter % 3 == 0 && canAward) {
						if (characterIndex == 3 && characterSlot == 0 && blockMode == 5) {
							awards[0]++;
							cooldown = 20;
						}
						if (characterIndex == 4 && characterSlot == 0 && blockMode == 6) {
							awards[0]++;
							cooldown = 20;
						}
						if (characterIndex == 5 && characterSlot == 0) {
							if (blockMode == 6) {
								awards[0]++;
								cooldown = 20;
							}
							if (blockMode == 5) {
								awards[1]++;
								cooldown = 20;
							}
						}
					}
					if (blockMode == 6) {

						// The hundreds hold the direction and the ones a 10-tick count, e.g.
						// direction 3 gives 310. A running popup is not restarted.
						if (flashTimer2 == 0)
							flashTimer2 = cells[e][0] * 100 + 10;
					}
					blockedEntity = -1;
					// Only modes 1, 5 and 6 end the block. Other modes keep blockMode and
					// currentState.
					if (blockMode == 1 || blockMode == 5 || blockMode == 6) {
						currentState = 0;
						blockMode = 0;
					}

					comboCount = 0;
					bonusActive = 0;
					bonusTimer = 0;
				} else {
					if (beatCounter % 3 == 0 && canAward) {
						switch (characterIndex){
						case 1:
							if (cells[e][14] == 1) {
								awards[0]++;
								cooldown = 20;
							}
							break;
						case 3:
							if (characterSlot == 1) {
								if (cells[e][14] == 2) {
									awards[0]++;
									cooldown = 20;
								}
								if (cells[e][14] == 1) {
									awards[1]++;
									cooldown = 20;
								}
							}
							break;
						case 4:
							if (characterSlot == 0 && cells[e][14] == 0 && cells[e][2] == 1) {
								awards[1]++;
								cooldown = 20;
							}
							if (characterSlot == 1 && cells[e][14] == 1 && cells[e][2] == 2) {
								awards[0]++;
								cooldown = 20;
							}
							break;
						case 5:
							if (characterSlot == 2) {
								if (cells[e][14] == 1 && cells[e][2] == 3) {
									awards[0]++;
									cooldown = 20;
								}
								if (cells[e][14] == 0 && cells[e][2] == 4) {
									awards[1]++;
									cooldown = 20;
								}
							}
							break;
						}
					}
					// In screen 12292, escapes advance comboCount2, which spawnActor reads to pick
					// directions. In mode 1 this happens at 6 or from 14 on; in mode 2 from 6 on.
					if (screenState == 12292) {
						if (mode == 1 && (comboCount2 == 6 || comboCount2 >= 14)) {
							comboCount2++;
							animTick = 0;
						}
						if (mode == 2 && comboCount2 >= 6) {
							comboCount2++;
							animTick = 0;
						}

					}
				}

				// The follower loses its link, so from the next tick it moves as a lead actor.
				if (cells[e][9] != -1)
					cells[cells[e][9]][5] = -500;
				// Clears columns 0..14, since a row has 15, and removes e from every head slot.
				// Column 0 back at 0 makes this row spawn again on the next call.
				for (int p = 0; p < 16; p++) {
					if (p < 15)
						cells[e][p] = 0;
					if (cellHeads[p] == e)
						cellHeads[p] = -500;

				}
				// The clearing loop set column 9 to 0, which would name actor 0 as the follower.
				// -1 restores "no follower".
				cells[e][9] = -1;
				rollOutcome();
			}
		}

		if (flashTimer2 > 0) {
			drawPointsPopup();
			flashTimer2--;
			// Counts down to the next multiple of 100, e.g. 310 reaches 300 after 10 ticks. It
			// then ends and hitsTaken resets.
			if (flashTimer2 % 100 == 0) {
				flashTimer2 = 0;
				hitsTaken = 0;
			}
		}

	}

	public final void spawnActor(int pos) {
		// When called with column 0 at 0, a levelIndex outside 0..8 leaves it at 0 unless screen
		// 12292 forces a direction. The slot index in updateActors then goes negative.
		switch (levelIndex)
		{
		// Directions from this switch: levels 0 and 2 turn a draw of 2 into 4, level 1 turns 3
		// into 4, level 3 keeps 1..3, and levels 4..8 use all four.
		case 0:
			cells[pos][0] = randomRange(1, 3);
			if (cells[pos][0] == 2)
				cells[pos][0] = 4;
			break;
		case 1:
			cells[pos][0] = randomRange(1, 3);
			if (cells[pos][0] == 3)
				cells[pos][0] = 4;
			break;
		case 2:
			cells[pos][0] = randomRange(1, 3);
			if (cells[pos][0] == 2)
				cells[pos][0] = 4;
			break;
		case 3:
			cells[pos][0] = randomRange(1, 3);
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			cells[pos][0] = randomRange(1, 4);
			break;
		}

		// Screen 12292 overrides the level draw. Mode 1 always gives direction 1, and mode 2 gives
		// direction 2 until comboCount2 reaches 6.
		if (screenState == 12292) {
			if (mode == 1) {
				cells[pos][0] = 1;
			} else if (mode == 2 && comboCount2 < 6) {
				cells[pos][0] = 2;
			}
		}

		// The sub-lane stays 0 unless the level and direction below allow two. Level 8 always
		// draws one.
		cells[pos][1] = 0;

		if (levelIndex == 1 && cells[pos][0] == 4)
			cells[pos][1] = randomRange(0, 1);
		else if (levelIndex == 2 && cells[pos][0] == 3)
			cells[pos][1] = randomRange(0, 1);
		else if (levelIndex == 3 && cells[pos][0] == 1)
			cells[pos][1] = randomRange(0, 1);

		if (levelIndex == 5
				&& (cells[pos][0] == 2 || cells[pos][0] == 4))
			cells[pos][1] = randomRange(0, 1);
		else if (levelIndex == 6
				&& (cells[pos][0] == 1 || cells[pos][0] == 3))
			cells[pos][1] = randomRange(0, 1);
		else if (levelIndex == 7
				&& (cells[pos][0] == 1 || cells[pos][0] == 3))
			cells[pos][1] = randomRange(0, 1);
		else if (levelIndex == 8)
			cells[pos][1] = randomRange(0, 1);

		cells[pos][2] = randomRange(1, 5);
		// The start speed equals the cap that updateActors applies while accelerating.
		cells[pos][3] = 3 + bestScore2;
		cells[pos][10] = randomRange(5, 10);

		updatePosition(pos, 1);
	}

/**
 * Entity data lives in static fields, so every instance of this canvas shares the same 60 rows.
 */

    //映射表
    //屏幕状态标识
    //屏幕右边界、下边界，以及X方向的基准坐标
    //随机选取可击打实体时的随机上限
    //当前选择的等级索引
    //存实体的所有数据，每行一个实体
    //0：块种类（1到4）
    //1：存贮轨道，4：坐标X
    //5：前一个实体的索引，6：出现的块
    //7：坐标Y
    //10：尺寸调节变量
    //14：保存第6项的值

    /**
     * 当前小节，决定实体的出现方式
     */
    /**倒计时状态下设置的标志位*/
    /**被随机选中的实体索引，-1表示还没有选中*/

	/**
	 * 按当前小节决定单个实体要出现的块
	 * @param index 实体索引
	 */
    public final void updateState(int index) {

        // Sections outside 1 to 15 change nothing. A type or track that a case does not test keeps
        // its old column 6, and the tests on column 1 only match tracks 0 and 1.
        switch (beatCounter) {
            case 1:
                if (stm[index][0] == 1)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 3)
                    stm[index][6] = 1;
                if (stm[index][0] == 4)
                    stm[index][6] = 0;
                break;
            case 2:
                if (stm[index][0] == 1)
                    stm[index][6] =0;
                if (stm[index][0] == 2)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 4)
                    stm[index][6] =1;
                break;
            case 3:
                if (stm[index][0] == 1)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 3 &&stm[index][1] == 0)
                    stm[index][6] =1;
                if (stm[index][0] == 3&&stm[index][1] == 1)
                    stm[index][6] =0;
                if (stm[index][0] == 4)
                    stm[index][6] =0;
                break;

            case 4:
                if (stm[index][0] == 1 &&stm[index][1] == 0)
                    stm[index][6] =1;
                if (stm[index][0] == 1&&stm[index][1] == 1)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 2)
                    stm[index][6] =0;
                if (stm[index][0] == 3)
                    stm[index][6] =randomRange(1,2);
                break;

            case 5:
                if (stm[index][0] == 1 || stm[index][0] == 2||stm[index][0] == 4)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 3)
                    stm[index][6] =randomRange(0,1);
                break;
            case 6:
                if (stm[index][0] == 1 || stm[index][0] == 3)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 2 || stm[index][0] == 4)
                    stm[index][6] =randomRange(0,1);
                break;
            case 7:
                if (stm[index][0] == 1 || stm[index][0] == 3)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 2 || stm[index][0] == 4)
                    if (stm[index][1] == 0)
                        stm[index][6] =randomRange(1,2);
                    else
                        stm[index][6] =0;
                break;
            case 8:
                if (stm[index][0] == 1)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 2 ||stm[index][0] == 4)
                    if (stm[index][1] == 0)
                        stm[index][6] =randomRange(1,2);
                    else
                        stm[index][6] =0;
                if (stm[index][0] == 3)
                    stm[index][6] =1;
                break;
            case 9:
                if (stm[index][0] == 1||stm[index][0] == 3)
                    if (stm[index][1] == 0)
                        stm[index][6] =randomRange(1,2);
                    else
                        stm[index][6] =0;
                if (stm[index][0] == 2)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 4)
                    stm[index][6] =randomRange(1,2);

                break;
            case 10:
                if (stm[index][0] == 1||stm[index][0] == 3)
                    if (stm[index][1] == 0)
                        stm[index][6] =randomRange(1,2);
                    else
                        stm[index][6] =0;
                if (stm[index][0] == 2)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 4)
                    stm[index][6] =randomRange(0,1);
                break;
            case 11:
                if (stm[index][0] == 1||stm[index][0] == 3)
                    if (stm[index][1] == 0)
                        stm[index][6] =randomRange(1,2);
                    else
                        stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 2||stm[index][0] == 4)
                    stm[index][6] =randomRange(1,2);

                break;
            case 12:
                if (stm[index][0] == 1&&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 1&&stm[index][1] == 1)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 2)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 3 &&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 3&&stm[index][1] == 1)
                    stm[index][6] =1;
                if (stm[index][0] == 4)
                    stm[index][6] =0;
                break;
            case 13:
                if (stm[index][0] == 1&&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 1&&stm[index][1] == 1)
                    stm[index][6] =1;
                if (stm[index][0] == 2 &&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 2&&stm[index][1]==1)
                    stm[index][6] =0;
                if (stm[index][0] == 3&&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 3&&stm[index][1]==1)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 4 &&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 4&&stm[index][1]==1)
                    stm[index][6] =0;
                break;
            case 14:
                if (stm[index][0] == 1&&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 1&&stm[index][1] == 1)
                    stm[index][6] =0;
                if (stm[index][0] == 2 &&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 2&&stm[index][1]==1)
                    stm[index][6] =0;
                if (stm[index][0] == 3&&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 3&&stm[index][1]==1)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 4 &&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 4&&stm[index][1]==1)
                    stm[index][6] =0;
                break;
            case 15:
                if (stm[index][0] == 1&&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 1&&stm[index][1] == 1)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 2 &&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 2&&stm[index][1]==1)
                    stm[index][6] =0;
                if (stm[index][0] == 3&&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 3&&stm[index][1]==1)
                    stm[index][6] =randomRange(0,1);
                if (stm[index][0] == 4 &&stm[index][1] == 0)
                    stm[index][6] =randomRange(1,2);
                if (stm[index][0] == 4&&stm[index][1]==1)
                    stm[index][6] =0;
                break;
        }

        //设置倒计时数据
        if (screenState == 12292) {

            // This runs after the switch, so while zt is 12292 it overrides the section's choice.
            // Every entity gets block 1, and footgo 0 or 10 also sets zd[0] to 2.
            if (mode == 1) {
                dirty = 1;
                if (comboCount2 == 0) {
                    stm[index][6] = 1;
                    zd[0] = 2;
                } else if (comboCount2 == 10) {
                    stm[index][6] = 1;
                    zd[0] = 2;
                }else
                    stm[index][6] = 1;
            }

            // Rewrites the row as a type 1 entity on track 0 at x = xscreen + 40, y = 0, replacing
            // the type that the switch above read.
            if (mode == 4) {
                dirty = 1;
                if (comboCount2 >= 0 && comboCount2 <= 4) {
                    stm[index][6] = 1;
                    stm[index][0] = 1;
                    stm[index][1] = 0;
                    stm[index][2] = 1;
                    stm[index][4] = offsetX + 40;
                    stm[index][7] = 0;
                    if (comboCount2 == 0)
                        zd[0] = 2;
                }

            }

        }

        // This runs after the overrides, so a 2 from any branch may still become 1 here. When
        // randomRange(1, 2) returns anything but 1, it stays 2.
        if (stm[index][6] == 2) {
            if ( randomRange( 1, 2) == 1) {
                stm[index][6] = 1;
            }
        }
        // Only sections that are multiples of 3 (3, 6, 9, 12 and 15 above, and also 0) keep a copy
        // in column 14, taken after the 2-to-1 step.
        if (beatCounter %  3 == 0) {
            stm[index][14] = stm[index][6];
        }

        //还没有选中实体时，随机选中一个出现块为1的实体
        if (screenState == 12293 && beatCounter >= 3 || screenState == 12294) {
            if (stm[index][6] == 1) {
                // Only the first pick sticks: this method never sets sky back to -1, so later
                // candidates are passed over until sky is reset.
                if (blockedEntity == -1) {
                    // The larger fireSee is, the less likely a pick is on any one call.
                    if ( randomRange(1,bossHealth) == 1) {
                        blockedEntity = index;
                    }
                }
            }
        }

    }

	/**
	 * 更新实体的位置
	 * @param index 实体索引
	 * @param key 为1时同时按前一个实体的位置更新另一个坐标
	 */
    public final void updatePosition(int index, int key) {
        if (stm[index][0] == 1) {

            if (LevelData.positions[levelIndex][0] != -1) {
                // Track 0 sits 3 past the lane start and each further track adds 18. With a lane
                // start of 100, track 2 gives 100 + 3 + 36 = 139. When the level table holds -1 in
                // the first column, column 20 is used instead.
                stm[index][4] = LevelData.positions[levelIndex][0] + 3 + stm[index][1] * 18;
            } else {
                stm[index][4] = LevelData.positions[levelIndex][20] + 3 + stm[index][1] * 18;
            }
            if (key == 1) {
                // Column 5 must hold a valid row of stm (0 to 59) whenever key is 1. The new
                // entity goes 17 + column 10 above the previous one, but never lower than y = -17,
                // so it starts at or above the top edge. Example: with column 10 = 3, a previous y
                // of -20 gives -40, and a previous y of 50 gives 30, which is replaced by -17.
                if (stm[stm[index][5]][7] -( 17 + stm[index][10]) < -17) {
                    stm[index][7] = stm[stm[index][5]][7] - (17 + stm[index][10]);
                } else {
                    stm[index][7] = -17;
                }
            }
        } else if (stm[index][0] == 2) {
            if (LevelData.positions[levelIndex][8] != -1) {
                stm[index][7] = LevelData.positions[levelIndex][9] + 3 + stm[index][1] * 18;
            } else {
                stm[index][7] = LevelData.positions[levelIndex][29] + 3 + stm[index][1] * 18;
            }
            if (key == 1) {
                // Same rule along X: the entity trails the previous one to the right and never
                // starts left of screenWidth.
                if (stm[stm[index][5]][4] + (17 + stm[index][10]) > screenWidth) {
                    stm[index][4] = stm[stm[index][5]][4] + (17 + stm[index][10]);
                } else {
                    stm[index][4] = screenWidth;
                }
            }
        } else if (stm[index][0] == 3) {
            // Types 3 and 4 count tracks the other way: the start minus 15 (17 for type 4) minus
            // 18 per track.
            if (LevelData.positions[levelIndex][16] != -1) {
                stm[index][4] = LevelData.positions[levelIndex][16] - 15 - stm[index][1] * 18;
            } else {
                stm[index][4] = LevelData.positions[levelIndex][4] - 15 - stm[index][1] * 18;
            }
            if (key == 1) {
                // Placed below the previous entity, and never above screenHeight.
                if (stm[stm[index][5]][7]+ (17 + stm[index][10]) > screenHeight) {
                    stm[index][7] = stm[stm[index][5]][7] + (17 + stm[index][10]);
                } else {
                    stm[index][7] = screenHeight;
                }
            }
        } else if (stm[index][0] == 4) {
            if (LevelData.positions[levelIndex][24] != -1) {
                stm[index][7] = LevelData.positions[levelIndex][25] - 17 - stm[index][1] * 18;
            }else{
                stm[index][7] = LevelData.positions[levelIndex][13] - 17 - stm[index][1] * 18;
            }
            if (key == 1) {
                // Placed left of the previous entity, and never right of x = -17.
                if (stm[stm[index][5]][4] - (17 + stm[index][10]) < -17){
                    stm[index][4] = stm[stm[index][5]][4] - (17 + stm[index][10]);
                }  else {
                    stm[index][4] = -17;
                }
            }
        }

    }

/**
 * Canvas that keeps game state in static fields and draws entities from the shared cells table.
 * Each lane is a doubly linked list threaded through cells by [5] and [9].
 */
    /**
     * Start x of each frame in tileSheet; 17 bounds give 16 frames.
     */

    // Head entity of each lane, CELL_NULL when the lane is empty
    // Entity table: [0] direction 1..4, [1] lane, [4] x, [5] next in lane, [6] state, [7] y, [9] previous in lane

    /**
     * Advances one entity per call. States 3 and 5 run their turn step and relink the entity into
     * a new lane list once done. Other states choose the blocked entity's action and draw. States
     * 3..5 then check collisions against every other entity.
     */
    public final void updateEntity(int index) {
		if (cells[index][6] == 3) {
			updateEntity2(index);
			if (cells[index][12] > 5) {
				cells[index][12] = 0;
				// Unlinking uses the old direction and lane to find the list, so it must run
				// before those fields change below. Run afterwards, it would edit the wrong list.
				if (cellHeads[(cells[index][0] - 1) * 4 + cells[index][1]] == index) {
					if (cells[index][5] != CELL_NULL) {
						cellHeads[(cells[index][0] - 1) * 4 + cells[index][1]] = cells[index][5];
						cells[cells[index][5]][9] = CELL_EMPTY;
					} else {
						cellHeads[(cells[index][0] - 1) * 4 + cells[index][1]] = CELL_NULL;
					}
				} else if (cells[index][5] == CELL_NULL) {
					cells[(cells[index][9])][5] = CELL_NULL;
				} else {
					cells[(cells[index][5])][9] = cells[index][9];
					cells[(cells[index][9])][5] = cells[index][5];
				}
				// State 3 steps the direction down by one with wraparound: 1→4, 2→1, 3→2, 4→3.
				if (cells[index][0] == 1) {
					cells[index][0] = 4;
				} else if (cells[index][0] == 2) {
					cells[index][0] = 1;
				} else if (cells[index][0] == 3) {
					cells[index][0] = 2;
				} else if (cells[index][0] == 4) {
					cells[index][0] = 3;
				}
				// Some levels force the new lane to 0 or 1 for certain new directions. Every other
				// level and direction pair keeps the old lane, which the list index below then
				// mirrors.
				if (levelIndex == 1 && cells[index][0] == 4) {
					cells[index][1] = 1;
				} else if (levelIndex == 1 && cells[index][0] == 3) {
					cells[index][1] = 0;
				} else if (levelIndex == 2 && cells[index][0] == 2) {
					cells[index][1] = 0;
				} else if (levelIndex == 2 && cells[index][0] == 1) {
					cells[index][1] = 1;
				} else if (levelIndex == 3 && cells[index][0] == 4) {
					cells[index][1] = 0;
				} else if (levelIndex == 3 && cells[index][0] == 1) {
					cells[index][1] = 1;
				} else if (levelIndex == 5 && cells[index][0] == 1) {
					cells[index][1] = 0;
				} else if (levelIndex == 5 && cells[index][0] == 3) {
					cells[index][1] = 0;
				} else if (levelIndex == 6 && cells[index][0] == 2) {
					cells[index][1] = 0;
				} else if (levelIndex == 6 && cells[index][0] == 4) {
					cells[index][1] = 0;
				} else if (levelIndex == 7 && cells[index][0] == 2) {
					cells[index][1] = 0;
				} else if (levelIndex == 7 && cells[index][0] == 4) {
					cells[index][1] = 0;
				} else if (levelIndex == 8 && cells[index][0] == 2) {
					cells[index][1] = 0;
				} else if (levelIndex == 8 && cells[index][0] == 4) {
					cells[index][1] = 0;
				}
				// State 6 leaves the 3..5 range, so the collision pass at the end of this method
				// skips the entity. Clearing [13] lets it take part in the combo check again.
				cells[index][6] = 6;
				cells[index][13] = 0;
				if (cells[index][0] == 1 || cells[index][0] == 3) {
					// After the turn, the entity is pushed onto the head of list 11 - (dir-1)*4 -
					// lane for directions 1 and 3, or 19 - (dir-1)*4 - lane for 2 and 4. That is
					// the opposite direction's list with the lane mirrored: direction 1 lane 0
					// gives 11, which is direction 3 lane 3.
					cells[index][5] = cellHeads[11 - (cells[index][0] - 1) * 4 - cells[index][1]];
					cellHeads[11 - (cells[index][0] - 1) * 4 - cells[index][1]] = index;
				} else if (cells[index][0] == 2 || cells[index][0] == 4) {
					cells[index][5] = cellHeads[19 - (cells[index][0] - 1) * 4 - cells[index][1]];
					cellHeads[19 - (cells[index][0] - 1) * 4 - cells[index][1]] = index;
				}
				if (cells[index][5] != CELL_NULL) {
					cells[(cells[index][5])][9] = index;
				}
				// Two sentinels are kept apart: CELL_NULL ends the next chain, and CELL_EMPTY
				// marks that a head has no previous entry.
				cells[index][9] = CELL_EMPTY;
			}
		} else if (cells[index][6] == 5) {
			animateEntity(index);
			// This turn completes once [12] passes 2, against 5 for state 3.
			if (cells[index][12] > 2) {
				cells[index][12] = 0;
				if (cellHeads[(cells[index][0] - 1) * 4 + cells[index][1]] == index) {
					if (cells[index][5] != CELL_NULL) {
						cellHeads[(cells[index][0] - 1) * 4 + cells[index][1]] = cells[index][5];
						cells[cells[index][5]][9] = CELL_EMPTY;
					} else {
						cellHeads[(cells[index][0] - 1) * 4 + cells[index][1]] = CELL_NULL;
					}
				} else if (cells[index][5] == CELL_NULL) {
					cells[(cells[index][9])][5] = CELL_NULL;
				} else {
					cells[(cells[index][5])][9] = cells[index][9];
					cells[(cells[index][9])][5] = cells[index][5];
				}
				// State 5 steps the direction the other way: 1→2, 2→3, 3→4, 4→1.
				if (cells[index][0] == 1) {
					cells[index][0] = 2;
				} else if (cells[index][0] == 2) {
					cells[index][0] = 3;
				} else if (cells[index][0] == 3) {
					cells[index][0] = 4;
				} else if (cells[index][0] == 4) {
					cells[index][0] = 1;
				}
				cells[index][6] = 6;
				cells[index][13] = 0;
				if (cells[index][0] == 1 || cells[index][0] == 3) {
					cells[index][5] = cellHeads[11 - (cells[index][0] - 1) * 4 - cells[index][1]];
					cellHeads[11 - (cells[index][0] - 1) * 4 - cells[index][1]] = index;
				} else if (cells[index][0] == 2 || cells[index][0] == 4) {
					cells[index][5] = cellHeads[19 - (cells[index][0] - 1) * 4 - cells[index][1]];
					cellHeads[19 - (cells[index][0] - 1) * 4 - cells[index][1]] = index;
				}
				if (cells[index][5] != CELL_NULL) {
					cells[(cells[index][5])][9] = index;
				}
				cells[index][9] = CELL_EMPTY;
			}
		} else {
            // An action is chosen only while blockMode is still FLAG_BLINK. Beats with no branch,
            // and canAward beats 9..15 outside the character cases, leave it at FLAG_BLINK, so the
            // choice is tried again on a later call.
            if (blockedEntity == index && blockMode == FLAG_BLINK) {
                if (screenState == LEVELS_LIVES) {
                    blockMode = BOX_MOVE;
                } else if (beatCounter == 3 || beatCounter == 4 || beatCounter == 5) {
                    blockMode = BOX_MOVE;
                } else if (beatCounter == 6) {
                    if (canAward) {
                        blockMode = randomRange(2, 5);
                        // Results below 5 are folded into BOX_MOVE, so every low draw becomes the
                        // same action.
                        if (blockMode < 5) {
                            blockMode = BOX_MOVE;
                        }
                    } else {
                        blockMode = ARROW_TURN;
                    }
                } else if (beatCounter == 7) {
                    blockMode = randomRange(1, 2);
                    // A result of 1 is already BOX_MOVE; 2 is remapped to 6.
                    if (blockMode == 2) {
                        blockMode = 6;
                    }
                } else if (beatCounter == 8) {
                    blockMode = randomRange(4, 6);
                    if (blockMode < 5) {
                        blockMode = BOX_MOVE;
                    }
                } else if (beatCounter == 9 || beatCounter == 10 || beatCounter == 11) {
                    if (!canAward) {
                        blockMode = randomRange(2, 6);
                        if (blockMode < 5) {
                            blockMode = BOX_MOVE;
                        }
                    }
                    if (canAward && beatCounter == 9 && characterIndex == 3) {
                        if (characterSlot == 0) {
                            blockMode = randomRange(2, 6);
                            if (blockMode < 5) {
                                blockMode = BOX_MOVE;
                            }
                        }
                        if (characterSlot == 1) {
                            blockMode = randomRange(5, 6);
                        }
                    }
                } else if (beatCounter == 12 || beatCounter == 13 || beatCounter == 14 || beatCounter == 15) {
                    if (!canAward) {
                        blockMode = randomRange(3, 6);
                        if (blockMode < 5) {
                            blockMode = BOX_MOVE;
                        }
                    }
                    if (canAward) {
                        if (beatCounter == 12 && characterIndex == 4) {
                            if (characterSlot == 0) {
                                blockMode = randomRange(5, 6);
                            }
                            if (characterSlot == 1) {
                                blockMode = randomRange(2, 6);
                                if (blockMode < 5) {
                                    blockMode = BOX_MOVE;
                                }
                            }
                        }
                        if (beatCounter == 15 && characterIndex == 5) {
                            if (characterSlot == 0) {
                                blockMode = randomRange(5, 6);
                            }
                            if (characterSlot == 1) {
                                blockMode = randomRange(2, 6);
                                if (blockMode < 5) {
                                    blockMode = BOX_MOVE;
                                }
                            }
                            if (characterSlot == 2) {
                                blockMode = randomRange(5, 6);
                            }
                        }
                    }
                }
            }
            // This test is not limited to the blocked entity. While blockMode is 6, any entity
            // within 15 px of the edge it is heading toward triggers it, and it repeats on every
            // call while that holds.
            if (blockMode == 6 && (
                    (cells[index][0] == 1 && cells[index][7] < 15) || (cells[index][0] == 2 && cells[index][4] > (screenWidth - 15))
                            || (cells[index][0] == 3 && cells[index][7] > (screenHeight - 15)) || (cells[index][0] == 4 && cells[index][4] < 15))
                    && screenState != PAUSE) {
                requestState(13);
                bonusActive = 1;
                bonusTimer = 15;
            }
            if (cells[index][0] == 1 || cells[index][0] == 3) {
                if (screenState != MENU) {
                    // -17 is one sprite height, so an entity partly above the top edge is still
                    // drawn.
                    if (((cells[index][7]) >= -17) && ((cells[index][7]) <= screenHeight)) {
                        drawEntity(index);
                    }
                } else if (mode == 1 && comboCount2 >= 0 && comboCount2 != 20) {
                    // In MENU for these mode and comboCount2 values, the lower bound keeps sprites
                    // above the dashboard. With screenHeight 320, y must be at most 320 - 35 - 20
                    // - 17 = 248.
                    if (((cells[index][7]) >= -17) && ((cells[index][7])
                            <= (screenHeight - DASHBOARD_Y - 20 - 17))) {
                        drawEntity(index);
                    }
                } else if (mode == 2 && comboCount2 >= 0 && comboCount2 <= 5 || comboCount2 == 100
                        || comboCount2 == 101 || comboCount2 >= 50 && comboCount2 <= 60) {
                    if (((cells[index][7]) >= -17) && ((cells[index][7]) <= (screenHeight - DASHBOARD_Y
                            - 20 - 17))) {
                        drawEntity(index);
                    }
                } else if (mode == 3 && comboCount2 >= 0 && comboCount2 <= 7 || comboCount2 == 32) {
                    if (((cells[index][7]) >= -17) && ((cells[index][7]) <= (screenHeight - DASHBOARD_Y
                            - 20 - 17))) {
                        drawEntity(index);
                    }
                } else {
                    if (((cells[index][7]) >= -17) && ((cells[index][7]) <= screenHeight)) {
                        drawEntity(index);
                    }
                }
            } else {
                // Horizontal movers are culled by x only and get no dashboard bound in MENU.
                if (((cells[index][4]) >= -17) && ((cells[index][4]) <= screenWidth)) {
                    drawEntity(index);
                }
            }
            // The bubble is drawn for entities that are not blocked, are in a state above 2, and
            // have passed the lane limit for their direction. Mode 5 with comboCount2 31 is
            // excluded.
            if (blockedEntity != index && cells[index][6] > 2 && ((cells[index][0] == 1
                    && cells[index][7] >= LevelData.laneLimits[levelIndex][9])
                    || (cells[index][0] == 2
                    && (cells[index][4] + 17) <= LevelData.laneLimits[levelIndex][12])
                    || (cells[index][0] == 3
                    && (cells[index][7] + 17) <= LevelData.laneLimits[levelIndex][1])
                    || (cells[index][0] == 4
                    && cells[index][4] >= LevelData.laneLimits[levelIndex][4]))) {
                if (mode != 5 || comboCount2 != 31) {
                    drawEntityBubble(index);
                }
            }
        }
        // Collision and combo handling runs only for states 3..5, and only against other entities
        // in states 3..5 among the first cursorIndex2 slots.
        if (cells[index][6] > 2 && cells[index][6] < 6) {
            for (int i = 0; i < cursorIndex2; i++) {
                if (screenState != PAUSE && screenState != SUCCESSFUL
                        && cells[i][6] > 2 && cells[i][6] < 6 && i != index) {
                    checkCollision(index, i);
                    // updateCombo runs only while both entities have [13] at 0. Once a pair sets
                    // it, later pairs in this loop skip the combo call for this entity.
                    if (cells[index][13] == 0 && ((cells[index][0] == 1
                            && cells[index][7] <= LevelData.laneLimits[levelIndex][1] - 14 + 17)
                            || (cells[index][0] == 2
                            && cells[index][4] >= LevelData.laneLimits[levelIndex][4] + 1 - 17)
                            || (cells[index][0] == 3
                            && cells[index][7] >= LevelData.laneLimits[levelIndex][9] + 1 - 17)
                            || (cells[index][0] == 4
                            && cells[index][4] <= LevelData.laneLimits[levelIndex][12] - 14
                            + 17)) && cells[i][13] == 0
                            && screenState != MENU) {
                        updateCombo(index, i);
                        if (cells[index][13] > 0) {
                            requestState(14);
                        }
                    }
                }
            }
            if (cells[index][13] > 0 && screenState != PAUSE) {
                // autoMode moves from 0 to 1; any other value is kept.
                if (autoMode == 0) {
                    autoMode = 1;
                }
                drawCell(index);
            }
            // [8] is reset to CELL_EMPTY on every pass through this block.
            cells[index][8] = CELL_EMPTY;
        }
    }

    public final void drawFrame(int frame, int row, int x, int y) {
        // Frame n is FRAME_OFFSETS[n+1] - FRAME_OFFSETS[n] wide, so n may be at most 15. Frame 2
        // starts at x 24 and is 41 - 24 = 17 px wide. Rows are STEP_HEIGHT apart, so row r starts
        // at y 17*r.
        int width = FRAME_OFFSETS[frame + 1] - FRAME_OFFSETS[frame];
        drawClippedImage(tileSheet, FRAME_OFFSETS[frame], row * STEP_HEIGHT, width, STEP_HEIGHT, x, y);
    }

    public final void drawEntity(int index) {
        if (blockedEntity == index && blockMode == BOX_MOVE) {
            // Switches between two 15x22 frames every 5 ticks.
            if (animTick % 10 < 5) {
                drawClippedImage(digitImage, 15, 0, 15, 22, cells[index][4] - 2 + 0, cells[index][7] - 3);
            } else {
                drawClippedImage(digitImage, 0, 0, 15, 22, cells[index][4] - 3 + 0, cells[index][7] - 1 - 3);
            }
            // comboCount works as a latch: requestState(3) fires on the first tick the entity is
            // within the margins, and not again while comboCount stays 1.
            if (comboCount == 0 && screenState != PAUSE && (cells[index][0] == 1
                    && cells[index][7] > -10 || cells[index][0] == 2 && cells[index][4] < screenWidth - 3
                    || cells[index][0] == 3 && cells[index][7] < screenHeight - 3 || cells[index][0] == 4
                    && cells[index][4] > -10)) {
                requestState(3);
                comboCount = 1;
            }
        } else if (blockedEntity == index && blockMode == ARROW_TURN) {
            if (cells[index][0] == 1 || cells[index][0] == 3) {
                // animTick % 4 / 2 is 0 for ticks 0 and 1 and 1 for ticks 2 and 3, so the frame
                // flips every two ticks. dir / 3 * 24 gives column 0 for direction 1 and 24 for
                // direction 3.
                if (animTick % 4 / 2 == 0) {
                    drawClippedImage(arrowSprite, 0 + cells[index][0] / 3 * 12 * 2, 0, 12, 18,
                            cells[index][4] - 1, cells[index][7]);
                } else {
                    drawClippedImage(arrowSprite, 12 + cells[index][0] / 3 * 12 * 2, 0, 12, 18,
                            cells[index][4] - 1, cells[index][7]);
                }
            } else {
                if (animTick % 4 / 2 == 0) {
                    // dir / 4 * 36 gives column 0 for direction 2 and 36 for direction 4.
                    drawClippedImage(arrowSprite, 0 + cells[index][0] / 4 * 18 * 2, 18, 18, 12,
                            cells[index][4], cells[index][7] - 1);
                } else {
                    drawClippedImage(arrowSprite, 18 + cells[index][0] / 4 * 18 * 2, 18, 18, 12,
                            cells[index][4], cells[index][7] - 1);
                }
            }
            if (comboCount == 0 && screenState != PAUSE && (cells[index][0] == 1
                    && cells[index][7] > -10 || cells[index][0] == 2 && cells[index][4] < screenWidth - 3
                    || cells[index][0] == 3 && cells[index][7] < screenHeight - 3 || cells[index][0] == 4
                    && cells[index][4] > -10)) {
                requestState(26);
                comboCount = 1;
            }
        } else if (blockedEntity == index && blockMode == 6) {
            if (cells[index][0] == 1 || cells[index][0] == 3) {
                if (animTick % 2 == 0) {
                    drawClippedImage(boxSprite, 0 + cells[index][0] / 3 * 13 * 2, 0, 13, 15,
                            cells[index][4] - 1, cells[index][7] - 1);
                } else {
                    drawClippedImage(boxSprite, 13 + cells[index][0] / 3 * 13 * 2, 0, 13, 15,
                            cells[index][4] - 1, cells[index][7] - 1);
                }
            } else {
                if (animTick % 2 == 0) {
                    // dir / 3 * 15 gives column 0 for direction 2 and 15 for direction 4. The two
                    // frames differ only by source row, 20 or 33.
                    drawClippedImage(boxSprite, 0 + cells[index][0] / 3 * 15, 20, 20, 13,
                            cells[index][4] - 1, cells[index][7] - 1);
                } else {
                    drawClippedImage(boxSprite, 0 + cells[index][0] / 3 * 15, 33, 20, 13,
                            cells[index][4] - 1, cells[index][7] - 1);
                }
            }
        } else if (blockedEntity == index && animTick < 4) {
            if (cells[index][0] == 1 || cells[index][0] == 3) {
                if (animTick == 1) {
                    drawClippedImage(hudSprite, 30, 67, 20, 21, cells[index][4]
                            - 3, cells[index][7] - 1);
                } else if (animTick == 2) {
                    drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 5 - 8, cells[index][7]
                            + 7 - 6);
                    drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 5 - 1, cells[index][7]
                            + 7 - 6);
                    drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 5 - 8, cells[index][7]
                            + 7);
                    drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 5 - 1, cells[index][7]
                            + 7);
                } else {
                    drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 1, cells[index][7] + 3);
                }
            } else if (animTick == 1) {
                drawClippedImage(hudSprite, 30, 67, 20, 21, cells[index][4] - 1,
                        cells[index][7] - 3);
            } else if (animTick == 2) {
                drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 7 - 8, cells[index][7] + 5 - 6);
                drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 7 - 1, cells[index][7] + 5 - 6);
                drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 7 - 8, cells[index][7] + 5);
                drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 7 - 1, cells[index][7] + 5);
            } else {
                drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 3, cells[index][7] + 1);
            }
        } else if (cells[index][0] == 1) {
            // Frame per direction: 1→0, 3→1, 4→2, 2→3. The row is [2]-1, so [2] must be at least
            // 1.
            drawFrame(0, cells[index][2] - 1, cells[index][4], cells[index][7]);
            // In states 0 and 2, a yellow dot pulses on a 3-tick cycle: 2x2 on tick 0, 4x4 on tick
            // 1, nothing on tick 2.
            if (animTick % 3 == 0 && cells[index][6] == 0) {
                fillRect(cells[index][4] + 6, cells[index][7] + 10, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 0) {
                fillRect(cells[index][4] + 6, cells[index][7] + 10, 4, 4, packRgb(255, 255, 0));
            }
            if (animTick % 3 == 0 && cells[index][6] == 2) {
                fillRect(cells[index][4] + 1, cells[index][7] + 10, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 2) {
                fillRect(cells[index][4] - 1, cells[index][7] + 10, 4, 4, packRgb(255, 255, 0));
            }
        } else if (cells[index][0] == 2) {
            drawFrame(3, cells[index][2] - 1, cells[index][4], cells[index][7]);
            if (animTick % 3 == 0 && cells[index][6] == 0) {
                fillRect(cells[index][4] + 1, cells[index][7] + 6, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 0) {
                fillRect(cells[index][4] - 1, cells[index][7] + 6, 4, 4, packRgb(255, 255, 0));
            }
            if (animTick % 3 == 0 && cells[index][6] == 2) {
                fillRect(cells[index][4] + 1, cells[index][7] + 1, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 2) {
                fillRect(cells[index][4] - 1, cells[index][7] - 1, 4, 4, packRgb(255, 255, 0));
            }
        } else if (cells[index][0] == 3) {
            drawFrame(1, cells[index][2] - 1, cells[index][4], cells[index][7]);
            if (animTick % 3 == 0 && cells[index][6] == 0) {
                fillRect(cells[index][4] + 1, cells[index][7] + 1, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 0) {
                fillRect(cells[index][4] - 1, cells[index][7] - 1, 4, 4, packRgb(255, 255, 0));
            }
            if (animTick % 3 == 0 && cells[index][6] == 2) {
                fillRect(cells[index][4] + 6, cells[index][7] + 1, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 2) {
                fillRect(cells[index][4] + 6, cells[index][7] - 1, 4, 4, packRgb(255, 255, 0));
            }
        } else if (cells[index][0] == 4) {
            drawFrame(2, cells[index][2] - 1, cells[index][4], cells[index][7]);
            if (animTick % 3 == 0 && cells[index][6] == 0) {
                fillRect(cells[index][4] + 10, cells[index][7] + 1, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 0) {
                fillRect(cells[index][4] + 10, cells[index][7] - 1, 4, 4, packRgb(255, 255, 0));
            }
            if (animTick % 3 == 0 && cells[index][6] == 2) {
                fillRect(cells[index][4] + 10, cells[index][7] + 6, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 2) {
                fillRect(cells[index][4] + 10, cells[index][7] + 6, 4, 4, packRgb(255, 255, 0));
            }
        }
    }

/**
 * All game state is static and shared by every instance. Each row of cells is one entity. Column 0
 * is its direction, 1 to 4, and column 1 is a 0/1 flag that picks a cellHeads slot. Column 2 is
 * passed to drawFrame less one, and columns 4 and 7 are its two coordinates. Column 5 is the index
 * of the entity ahead, or -500. Column 6 is its state, column 8 a counter and column 12 its
 * animation step.
 */

    /**
     * States 4120 and 4121 freeze queued movement. In state 12292 the pass counter holds while
     * comboCount2 is below 8.
     */
    /**
     * There are four slots per direction, starting at index (direction - 1) * 4. A value of -500
     * marks an empty slot, as in column 5 of cells.
     */
    /**
     * Indexed by direction minus one.
     */
    /**
     * Mode 6 stops blockedEntity from passing in tryMoveEntity, except in the state-0 case.
     */

    // Moves an entity toward its lane's stop line, then plays its turning frames.
    public final void animateEntity(int entity)
    {
        if(cells[entity][0] == 1)
        {
            // Each direction reads its own column of the level's stopLines row: 29, 4, 13 and 20.
            // With the stop at 100, column 7 moves from 80 to 86, and the next call snaps it to
            // 89, which is stop minus 11.
            if(cells[entity][7] + 17 < LevelData.stopLines[levelIndex][29] && cells[entity][12] == 0)
            {
                cells[entity][7] += 6;
                drawFrame(0, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][7] + 17 >= LevelData.stopLines[levelIndex][29] && cells[entity][12] == 0)
            {
                cells[entity][12] = 1;
                cells[entity][4]--;
                cells[entity][7] = LevelData.stopLines[levelIndex][29] - 11;
                drawFrame(11, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            // Steps 1 and 2 each draw one turning frame. At step 3 no branch matches, so later
            // calls neither move nor draw.
            if(cells[entity][12] == 1)
            {
                cells[entity][12] = 2;
                cells[entity][4] -= 4;
                cells[entity][7] += 7;
                drawFrame(6, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                cells[entity][12] = 3;
                cells[entity][4] -= 7;
                cells[entity][7] += 6;
                drawFrame(13, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                // This runs after drawing, so the stored position is one past the last drawn
                // frame.
                cells[entity][7]++;
                return;
            }
        } else
        if(cells[entity][0] == 2)
        {
            if(cells[entity][4] > LevelData.stopLines[levelIndex][4] && cells[entity][12] == 0)
            {
                cells[entity][4] -= 6;
                drawFrame(3, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][4] <= LevelData.stopLines[levelIndex][4] && cells[entity][12] == 0)
            {
                cells[entity][12] = 1;
                cells[entity][4] = LevelData.stopLines[levelIndex][4] - 9;
                cells[entity][7]--;
                drawFrame(14, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 1)
            {
                cells[entity][12] = 2;
                cells[entity][4] -= 4;
                cells[entity][7] -= 6;
                drawFrame(5, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                cells[entity][12] = 3;
                cells[entity][4]--;
                cells[entity][7] -= 7;
                drawFrame(9, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                // As with direction 1, the stored position moves on after the frame is drawn.
                cells[entity][4]--;
                return;
            }
        } else
        if(cells[entity][0] == 3)
        {
            if(cells[entity][7] > LevelData.stopLines[levelIndex][13] && cells[entity][12] == 0)
            {
                cells[entity][7] -= 6;
                drawFrame(1, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][7] <= LevelData.stopLines[levelIndex][13] && cells[entity][12] == 0)
            {
                cells[entity][12] = 1;
                cells[entity][4]++;
                cells[entity][7] -= 6;
                drawFrame(8, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 1)
            {
                cells[entity][12] = 2;
                cells[entity][4]++;
                cells[entity][7] -= 6;
                drawFrame(7, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                cells[entity][12] = 3;
                cells[entity][4] += 4;
                cells[entity][7] -= 3;
                drawFrame(15, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                cells[entity][7] = cells[entity][7];
                return;
            }
        } else
        if(cells[entity][0] == 4)
        {
            if(cells[entity][4] + 17 < LevelData.stopLines[levelIndex][20] && cells[entity][12] == 0)
            {
                cells[entity][4] += 4;
                drawFrame(2, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][4] + 17 >= LevelData.stopLines[levelIndex][20] && cells[entity][12] == 0)
            {
                cells[entity][12] = 1;
                cells[entity][4] = LevelData.stopLines[levelIndex][20] - 9;
                drawFrame(12, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 1)
            {
                cells[entity][12] = 2;
                cells[entity][4] += 7;
                cells[entity][7] += 3;
                drawFrame(4, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                cells[entity][12] = 3;
                cells[entity][4] += 4;
                cells[entity][7] += 6;
                drawFrame(10, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                cells[entity][4]++;
            }
        }
    }

    // Advances a queued entity; screen states 4120 and 4121 freeze movement but frames are still drawn.
    // An entity never moves closer than 19 pixels to the entity it follows (index in column 5, -500 if none).
    public final void updateEntity2(int entity)
    {
        if(cells[entity][0] == 1)
        {
            // The approach continues while column 7 is more than 24 short of the queue line. With
            // the line at 100, it approaches until column 7 reaches 76.
            if(cells[entity][7] + 30 < LevelData.queueLines[levelIndex][5] + 6)
            {
                // In states 4120 and 4121 the frame is still drawn, but column 12 and both
                // coordinates stay unchanged. The entity repeats the same frame until the state
                // changes.
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 1;
                    cells[entity][7] += 7;
                    // Spacing works like this: with the entity ahead at 100 in column 7 and this
                    // one moved to 85, 85 is above 80, so it is pulled back to 81. Whenever column
                    // 5 is not -500, it must hold a valid row index of cells.
                    if(cells[entity][5] != -500 && cells[entity][7] > cells[cells[entity][5]][7] - 20)
                        cells[entity][7] = cells[cells[entity][5]][7] - 17 - 2;
                }
                drawFrame(0, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 0 || cells[entity][12] == 1)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 2;
                    cells[entity][7] += 7;
                    if(cells[entity][5] != -500 && cells[entity][7] > cells[cells[entity][5]][7] - 20)
                        cells[entity][7] = cells[cells[entity][5]][7] - 17 - 2;
                }
                drawFrame(10, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 3;
                    cells[entity][4]++;
                    cells[entity][7] += 7;
                    if(cells[entity][5] != -500 && cells[entity][7] > cells[cells[entity][5]][7] - 20)
                        cells[entity][7] = cells[cells[entity][5]][7] - 17 - 2;
                }
                drawFrame(4, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            // Steps 3, 4 and 6 all end up here. After the step-6 move, column 7 is already past
            // the mark, so the next call sets step 5 again. Unless spacing holds it back, steps 5
            // and 6 keep alternating, adding 9 and then 10 to column 4.
            if(cells[entity][12] != 5)
            {
                if(cells[entity][7] >= LevelData.queueLines[levelIndex][5] - 3)
                {
                    if(screenState != 4120 && screenState != 4121)
                    {
                        cells[entity][12] = 5;
                        cells[entity][4] += 9;
                        // This snaps the entity to 3 past the queue line. The spacing check can
                        // then pull it back and take back 7 of the 9 just added to column 4.
                        cells[entity][7] = LevelData.queueLines[levelIndex][5] + 3;
                        if(cells[entity][5] != -500 && cells[entity][7] > cells[cells[entity][5]][7] - 20)
                        {
                            cells[entity][4] -= 7;
                            cells[entity][7] = cells[cells[entity][5]][7] - 17 - 2;
                        }
                    }
                    drawFrame(12, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                    return;
                }
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 4;
                    cells[entity][4] += 4;
                    cells[entity][7] += 6;
                    if(cells[entity][5] != -500 && cells[entity][7] > cells[cells[entity][5]][7] - 20)
                    {
                        cells[entity][4]--;
                        cells[entity][7] = cells[cells[entity][5]][7] - 17 - 2;
                    }
                }
                drawFrame(4, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(screenState != 4120 && screenState != 4121)
            {
                cells[entity][12] = 6;
                cells[entity][4] += 10;
                cells[entity][7] += 3;
                if(cells[entity][5] != -500 && cells[entity][7] > cells[cells[entity][5]][7] - 20)
                {
                    cells[entity][4] -= 9;
                    cells[entity][7] = cells[cells[entity][5]][7] - 17 - 2;
                }
            }
            drawFrame(2, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
            // This extra step comes after drawing, so the stored position is one ahead of the
            // drawn frame. While frozen it is skipped and control falls out of the method.
            if(screenState != 4120 && screenState != 4121)
            {
                cells[entity][7]++;
                return;
            }
        } else
        if(cells[entity][0] == 2)
        {
            // The approach continues while column 4 is more than 15 past the queue line. With the
            // line at 100, it stops approaching at 115.
            if(cells[entity][4] - 30 > LevelData.queueLines[levelIndex][8] - 15)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 1;
                    cells[entity][4] -= 7;
                    if(cells[entity][5] != -500 && cells[entity][4] <= cells[cells[entity][5]][4] + 20)
                        cells[entity][4] = cells[cells[entity][5]][4] + 19;
                }
                drawFrame(3, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 0 || cells[entity][12] == 1)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 2;
                    cells[entity][4] -= 11;
                    cells[entity][7]++;
                    if(cells[entity][5] != -500 && cells[entity][4] <= cells[cells[entity][5]][4] + 20)
                        cells[entity][4] = cells[cells[entity][5]][4] + 19;
                }
                drawFrame(13, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 3;
                    cells[entity][4] -= 9;
                    cells[entity][7] += 6;
                    if(cells[entity][5] != -500 && cells[entity][4] <= cells[cells[entity][5]][4] + 20)
                    {
                        cells[entity][4] = cells[cells[entity][5]][4] + 19;
                        cells[entity][7] -= 4;
                    }
                }
                drawFrame(6, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] != 5)
            {
                if(cells[entity][4] <= LevelData.queueLines[levelIndex][8] - 9)
                {
                    if(screenState != 4120 && screenState != 4121)
                    {
                        cells[entity][12] = 5;
                        cells[entity][4] = LevelData.queueLines[levelIndex][8] - 14;
                        cells[entity][7] += 6;
                        if(cells[entity][5] != -500 && cells[entity][4] <= cells[cells[entity][5]][4] + 20)
                        {
                            cells[entity][4] = cells[cells[entity][5]][4] + 19;
                            cells[entity][7] -= 4;
                        }
                    }
                    drawFrame(11, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                    return;
                }
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 4;
                    cells[entity][4] -= 6;
                    cells[entity][7] += 4;
                    if(cells[entity][5] != -500 && cells[entity][4] <= cells[cells[entity][5]][4] + 20)
                    {
                        cells[entity][4] = cells[cells[entity][5]][4] + 19;
                        cells[entity][7]--;
                    }
                }
                drawFrame(6, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(screenState != 4120 && screenState != 4121)
            {
                cells[entity][12] = 6;
                cells[entity][7] += 6;
            }
            drawFrame(0, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
            if(screenState != 4120 && screenState != 4121)
            {
                cells[entity][4]--;
                return;
            }
        } else
        if(cells[entity][0] == 3)
        {
            // The approach continues while column 7 is more than 15 past the queue line. With the
            // line at 100, it stops approaching at 115.
            if(cells[entity][7] - 30 > LevelData.queueLines[levelIndex][13] - 15)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 1;
                    cells[entity][7] -= 7;
                    if(cells[entity][5] != -500 && cells[entity][7] <= cells[cells[entity][5]][7] + 20)
                        cells[entity][7] = cells[cells[entity][5]][7] + 19;
                }
                drawFrame(1, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 0 || cells[entity][12] == 1)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 2;
                    cells[entity][4]--;
                    cells[entity][7] -= 7;
                    if(cells[entity][5] != -500 && cells[entity][7] <= cells[cells[entity][5]][7] + 20)
                        cells[entity][7] = cells[cells[entity][5]][7] + 19;
                }
                drawFrame(9, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 3;
                    cells[entity][4] -= 3;
                    cells[entity][7] -= 6;
                    if(cells[entity][5] != -500 && cells[entity][7] <= cells[cells[entity][5]][7] + 20)
                    {
                        cells[entity][4]++;
                        cells[entity][7] = cells[cells[entity][5]][7] + 19;
                    }
                }
                drawFrame(5, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] != 5)
            {
                if(cells[entity][7] <= LevelData.queueLines[levelIndex][13] - 6)
                {
                    if(screenState != 4120 && screenState != 4121)
                    {
                        cells[entity][12] = 5;
                        cells[entity][4] -= 11;
                        cells[entity][7] = LevelData.queueLines[levelIndex][13] - 14;
                        if(cells[entity][5] != -500 && cells[entity][7] <= cells[cells[entity][5]][7] + 20)
                        {
                            cells[entity][4] += 10;
                            cells[entity][7] = cells[cells[entity][5]][7] + 19;
                        }
                    }
                    drawFrame(14, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                    return;
                }
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 4;
                    cells[entity][4] -= 4;
                    cells[entity][7] -= 6;
                    if(cells[entity][5] != -500 && cells[entity][7] <= cells[cells[entity][5]][7] + 20)
                    {
                        cells[entity][4]++;
                        cells[entity][7] = cells[cells[entity][5]][7] + 19;
                    }
                }
                drawFrame(5, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(screenState != 4120 && screenState != 4121)
            {
                cells[entity][12] = 6;
                cells[entity][4] -= 10;
                cells[entity][7]--;
                if(cells[entity][5] != -500 && cells[entity][7] <= cells[cells[entity][5]][7] + 20)
                {
                    cells[entity][4] += 6;
                    cells[entity][7] = cells[cells[entity][5]][7] + 19;
                }
            }
            drawFrame(3, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
            if(screenState != 4120 && screenState != 4121)
            {
                cells[entity][7]--;
                return;
            }
        } else
        if(cells[entity][0] == 4)
        {
            // Direction 4 reads the queue line from column 0. It triggers the follow check at 21
            // rather than 20, but still places the entity 19 behind the one ahead.
            if(cells[entity][4] + 30 < LevelData.queueLines[levelIndex][0] + 2 + 2)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 1;
                    cells[entity][4] += 7;
                    if(cells[entity][5] != -500 && cells[entity][4] >= cells[cells[entity][5]][4] - 17 - 4)
                        cells[entity][4] = cells[cells[entity][5]][4] - 17 - 2;
                }
                drawFrame(2, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 0 || cells[entity][12] == 1)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 2;
                    cells[entity][4] += 7;
                    cells[entity][7] -= 3;
                    if(cells[entity][5] != -500 && cells[entity][4] >= cells[cells[entity][5]][4] - 17 - 4)
                    {
                        cells[entity][4] = cells[cells[entity][5]][4] - 17 - 2;
                        cells[entity][7]++;
                    }
                }
                drawFrame(15, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 3;
                    cells[entity][4] += 11;
                    cells[entity][7] -= 9;
                    if(cells[entity][5] != -500 && cells[entity][4] >= cells[cells[entity][5]][4] - 17 - 4)
                    {
                        cells[entity][4] = cells[cells[entity][5]][4] - 17 - 2;
                        cells[entity][7] += 5;
                    }
                }
                drawFrame(7, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            // Only direction 4 tests step 5 first. Steps 3, 4 and 6 all fall through to the else
            // branch and check the queue line again.
            if(cells[entity][12] == 5)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 6;
                    cells[entity][7] -= 6;
                }
                drawFrame(1, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][4]++;
                    return;
                }
            } else
            {
                if(cells[entity][4] >= LevelData.queueLines[levelIndex][0] - 4)
                {
                    if(screenState != 4120 && screenState != 4121)
                    {
                        cells[entity][12] = 5;
                        cells[entity][4] = LevelData.queueLines[levelIndex][0] + 2 + 2;
                        cells[entity][7] -= 7;
                        if(cells[entity][5] != -500 && cells[entity][4] >= cells[cells[entity][5]][4] - 17 - 4)
                        {
                            cells[entity][4] = cells[cells[entity][5]][4] - 17 - 2;
                            cells[entity][7] += 6;
                        }
                    }
                    drawFrame(8, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                    return;
                }
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 4;
                    cells[entity][4] += 6;
                    cells[entity][7] -= 4;
                    if(cells[entity][5] != -500 && cells[entity][4] >= cells[cells[entity][5]][4] - 17 - 4)
                    {
                        cells[entity][4] = cells[cells[entity][5]][4] - 17 - 2;
                        cells[entity][7]++;
                    }
                }
                drawFrame(7, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
            }
        }
    }

    // Once an entity reaches the target coordinate it either passes (snapped to the target, counter in
    // column 8 advanced) or is scored and switched to its finished state.
    public final void tryMoveEntity(int entity, int target, int unused1, int unused2, int unused3)
    {
        // Each reached test follows that direction's motion. Direction 1 uses >= on column 7, 2
        // uses <= on column 4, 3 uses <= on column 7 and 4 uses >= on column 4. An entity short of
        // the target is left unchanged.
        if(cells[entity][0] == 1 && cells[entity][7] >= target || cells[entity][0] == 2 && cells[entity][4] <= target
                || cells[entity][0] == 3 && cells[entity][7] <= target || cells[entity][0] == 4 && cells[entity][4] >= target)
        {
            // Because && binds tighter than ||, an entity passes in one of three cases. First, it
            // is in state 0 and this direction's bonus level is not a multiple of 3. Second, it is
            // in state 1 or 2, the level is not odd, and it is not held by blockMode 6. Third, the
            // entity ahead has the same state, that state is not 1, 4 or 6, and this entity is not
            // held. In the first case an entity passes even while held.
            if(cells[entity][6] == 0 && bonusLevels[cells[entity][0] - 1] % 3 != 0 || (cells[entity][6] == 1 || cells[entity][6] == 2)
                    && bonusLevels[cells[entity][0] - 1] % 2 != 1 && (blockMode != 6 || blockedEntity != entity) || cells[entity][5] != -500
                    && cells[cells[entity][5]][6] == cells[entity][6] && cells[entity][6] % 3 != 1 && cells[cells[entity][5]][6] != 6
                    && (blockMode != 6 || blockedEntity != entity))
            {
                // Directions 1 and 3 move along column 7, and 2 and 4 along column 4, so only that
                // coordinate snaps to the target.
                if(cells[entity][0] != 1 && cells[entity][0] != 3)
                    cells[entity][4] = target;
                else
                    cells[entity][7] = target;
                // In screen state 12292 the counter does not advance until comboCount2 reaches 8.
                if(screenState != 12292 || comboCount2 >= 8)
                    cells[entity][8] = cells[entity][8] + 1;
                // The counter drops to nine tenths by integer division, so 15 becomes 13. This
                // happens when the other slot of this direction's pair in cellHeads is filled and
                // the bonus level and state are 0 and 1, or 1 and 0.
                if((cells[entity][1] == 0 && cellHeads[(cells[entity][0] - 1) * 4 + 1] != -500
                        || cells[entity][1] == 1 && cellHeads[(cells[entity][0] - 1) * 4] != -500) && (bonusLevels[cells[entity][0] - 1] == 0
                        && cells[entity][6] == 1 || bonusLevels[cells[entity][0] - 1] == 1 && cells[entity][6] == 0))
                    cells[entity][8] = cells[entity][8] * 9 / 10;
                // This test runs after the scaling. Only a counter that equals exactly 200 at this
                // point goes back to 100, and any value that skips 200 is kept.
                if(cells[entity][8] == 200)
                {
                    cells[entity][8] = 100;
                    return;
                }
            } else
            {
                // States 0, 1 and 2 become 3, 4 and 5. scoreEntity runs before the change, so it
                // still sees the old state. Any other state that reaches here stays as it is.
                if(cells[entity][6] == 0)
                {
                    scoreEntity(entity);
                    cells[entity][6] = 3;
                    return;
                }
                if(cells[entity][6] == 1)
                {
                    scoreEntity(entity);
                    cells[entity][6] = 4;
                    return;
                }
                if(cells[entity][6] == 2)
                {
                    scoreEntity(entity);
                    cells[entity][6] = 5;
                }
            }
        }
    }

/**
 * 游戏主画布。
 * Main game canvas.
 */

    // checkCollision 使用的碰撞框尺寸
    // Hit box sizes used by checkCollision

    /**
     * 计算两个格子的碰撞框，若相交则切换到碰撞状态。
     * Computes the hit boxes of two cells and switches to the collision state if they overlap.
     */
    public final void checkCollision(int i, int j) {
        // The box size of cell i depends on its group in [0] (1/3 or 2/4) and on the pair
        // [6]/[12]. Combinations not listed leave hitWidthA/hitHeightA unchanged, so the size from
        // an earlier call carries over.
        if ((cells[i][0] == 1) || (cells[i][0] == 3)) {
            if ((cells[i][6] == 3 && (cells[i][12] == 1 || cells[i][12] == 2)) ||
                    (cells[i][6] == 4) ||
                    (cells[i][6] == 5 && (cells[i][12] == 0 || cells[i][12] == 1))) {
                cursorColumn = 9;
                cursorRow = 13;
            } else if ((cells[i][6] == 3 && (cells[i][12] == 3 || cells[i][12] == 4)) ||
                    (cells[i][6] == 5 && cells[i][12] == 2)) {
                cursorColumn = 11;
                cursorRow = 12;
            } else if ((cells[i][6] == 3 && cells[i][12] == 5) ||
                    (cells[i][6] == 5 && cells[i][12] == 3)) {
                cursorColumn = 13;
                cursorRow = 10;
            } else if ((cells[i][6] == 3 && cells[i][12] == 6)) {
                cursorColumn = 13;
                cursorRow = 9;
            }
        } else if ((cells[i][0] == 2) || (cells[i][0] == 4)) {
            if ((cells[i][6] == 3 && (cells[i][12] == 5 || cells[i][12] == 6)) ||
                    (cells[i][6] == 5 && cells[i][12] == 3)) {
                cursorColumn = 9;
                cursorRow = 13;
            } else if ((cells[i][6] == 3 && (cells[i][12] == 3 || cells[i][12] == 4)) ||
                    (cells[i][6] == 5 && cells[i][12] == 2)) {
                cursorColumn = 11;
                cursorRow = 12;
            } else if ((cells[i][6] == 3 && cells[i][12] == 2) ||
                    (cells[i][6] == 5 && cells[i][12] == 1)) {
                cursorColumn = 13;
                cursorRow = 10;
            } else if (cells[i][6] == 3 && cells[i][12] == 1 ||
                    (cells[i][6] == 4) ||
                    (cells[i][6] == 5 && cells[i][12] == 0)) {
                cursorColumn = 13;
                cursorRow = 9;
            }
        }

        // This is the same table as for cell i, written into the B fields. The 2/4 group uses the
        // [12] values in mirrored order, so [12] 5 or 6 gives the 9×13 box there, while [12] 1 or
        // 2 gives it for group 1/3.
        if ((cells[j][0] == 1) || (cells[j][0] == 3)) {
            if ((cells[j][6] == 3 && (cells[j][12] == 1 || cells[j][12] == 2)) ||
                    (cells[j][6] == 4) ||
                    (cells[j][6] == 5 && (cells[j][12] == 0 || cells[j][12] == 1))) {
                frameIndex = 9;
                animFrame3 = 13;
            } else if ((cells[j][6] == 3 && (cells[j][12] == 3 || cells[j][12] == 4)) ||
                    (cells[j][6] == 5 && cells[j][12] == 2)) {
                frameIndex = 11;
                animFrame3 = 12;
            } else if ((cells[j][6] == 3 && cells[j][12] == 5) ||
                    (cells[j][6] == 5 && cells[j][12] == 3)) {
                frameIndex = 13;
                animFrame3 = 10;
            } else if ((cells[j][6] == 3 && cells[j][12] == 6)) {
                frameIndex = 13;
                animFrame3 = 9;
            }
        } else if ((cells[j][0] == 2) || (cells[j][0] == 4)) {
            if ((cells[j][6] == 3 && (cells[j][12] == 5 || cells[j][12] == 6)) ||
                    (cells[j][6] == 5 && cells[j][12] == 3)) {
                frameIndex = 9;
                animFrame3 = 13;
            } else if ((cells[j][6] == 3 && (cells[j][12] == 3 || cells[j][12] == 4)) ||
                    (cells[j][6] == 5 && cells[j][12] == 2)) {
                frameIndex = 11;
                animFrame3 = 12;
            } else if ((cells[j][6] == 3 && cells[j][12] == 2) ||
                    (cells[j][6] == 5 && cells[j][12] == 1)) {
                frameIndex = 13;
                animFrame3 = 10;
            } else if (cells[j][6] == 3 && cells[j][12] == 1 ||
                    (cells[j][6] == 4) ||
                    (cells[j][6] == 5 && cells[j][12] == 0)) {
                frameIndex = 13;
                animFrame3 = 9;
            }
        }

        // Box A is shrunk by one pixel on each side, so boxes that only touch or overlap by one
        // pixel do not collide. Example: cell i at x=10 with width 9 and cell j at x=0 with width
        // 11 gives 11 > 11, which is false, so there is no hit; with cell j at x=1 it is 12 > 11
        // and 1 < 18, so they collide.
        if (((cells[j][4] + frameIndex) > (cells[i][4] + 1)) &&
                (cells[j][4] < (cells[i][4] + cursorColumn) - 1) &&
                ((cells[j][7] + animFrame3) > (cells[i][7] + 1)) &&
                (cells[j][7] < (cells[i][7] + cursorRow) - 1) &&
                (screenState != 4120) &&
                (screenState != 4121) &&
                !(((beatCounter == 7) || (beatCounter == 8) || (beatCounter == 13) || (beatCounter == 14) || (beatCounter == 15) || (screenState == 12294)) &&
                        ((cells[i][6] == 3 && cells[j][6] == 3) && (((cells[i][0] == 2) || (cells[i][0] == 4)) &&
                                ((cells[j][0] == 2) || (cells[j][0] == 4))))) &&
                !(((beatCounter == 9) || (beatCounter == 10)) &&
                        cells[i][6] == 3 && cells[j][6] == 3 &&
                        screenState == 12293 &&
                        ((cells[i][0] == 1) || (cells[i][0] == 3)) &&
                        ((cells[j][0] == 1) || (cells[j][0] == 3)))) {
            requestState(4);

            // State 12292 leads to 4121 without vibration; every other state leads to 4120 with
            // vibration.
            if (screenState == 12292) {
                screenState = 4121;
            } else {
                screenState = 4120;
                vibrate();
            }

            animTick = 0;
            consecutiveHits = 0;
            barHeight2 = 0;
            // After a hit these fields are reused: B takes A's box size and A takes cell i's
            // position. Anything reading hitWidthA/hitHeightA after a collision gets coordinates,
            // not sizes.
            frameIndex = cursorColumn;
            animFrame3 = cursorRow;
            cursorColumn = cells[i][4];
            cursorRow = cells[i][7];
        }
    }

    /**
     * 根据两个格子的类型累加连击值并计入分数。
     * Accumulates the combo value of a cell against another one and adds it to the score.
     */
    public final void updateCombo(int cell, int other) {
        // Equal parity of [0] means both cells are in the same group (1/3 or 2/4).
        if (cells[cell][0] % 2 == cells[other][0] % 2) {
            if (cells[cell][6] == 3 && cells[other][6] != 3 ||
                    (cells[cell][6] != 3) && cells[other][6] == 3) {
            cells[cell][13] += 1;
            }
        } else if (cells[cell][0] == 1 && cells[other][0] == 2 ||
                cells[cell][0] == 2 && cells[other][0] == 3 ||
                cells[cell][0] == 3 && cells[other][0] == 4 ||
                cells[cell][0] == 4 && cells[other][0] == 1) {
            if (cells[other][6] != 5 && (cells[cell][6] != 5 ||
                    cells[other][6] != 3)) {
            cells[cell][13] += 1;
        }
        } else if (cells[cell][0] == 1 && cells[other][0] == 4 ||
                cells[cell][0] == 2 && cells[other][0] == 1 ||
                cells[cell][0] == 3 && cells[other][0] == 2 ||
                cells[cell][0] == 4 && cells[other][0] == 3) {
            if (cells[cell][6] != 5 && (cells[cell][6] != 3 ||
                    cells[other][6] != 5)) {
                cells[cell][13] += 1;
            }
        }

        // A raw count of 1, 2, 3 or 4+ becomes 1, 2, 4 or 8, and 0 stays 0. The mapped value is
        // stored back into [13], so the next increment starts from it. For example, 4 becomes 5,
        // which maps to 8.
        switch (cells[cell][13]) {
            case 1:
                cells[cell][13] = 1;
                break;
            case 2:
                cells[cell][13] = 2;
                break;
            case 3:
                cells[cell][13] = 4;
                break;
            default:
                if (cells[cell][13] >= 4) {
                    cells[cell][13] = 8;
                    break;
                }
        }

        // In state 12294 the value goes to freeCombo without comboBonus; in every other state
        // comboBonus is added to negativeScore as well. scoreBoard always drops by the value
        // alone.
        if (cells[cell][13] > 0) {
            if (screenState == 12294) {
                bannerTimer += cells[cell][13];
            } else {
                noteIndex = noteIndex + cells[cell][13] + musicTempo;
            }

            coins -= cells[cell][13];
        }
    }

    /**
     * 在格子上方绘制它的得分。
     * Draws the score of a cell above it.
     */
    public final void drawCell(int cell) {
        // This follows the same comboBonus rule as updateCombo, so the popup shows the amount that
        // was added.
        if (screenState == 12294) {
            points = cells[cell][13];
            } else {
            points = cells[cell][13] + musicTempo;
        }

        // Only types 1 to 4 are drawn, and type 1 is drawn 4 px lower.
        if (cells[cell][0] >= 1 && cells[cell][0] <= 4) {
            drawScore(cells[cell][4] + 8, cells[cell][7] + (cells[cell][0] == 1 ? 4 : 0), 0);
        }

        // Cleared so a later drawScore that does not set scorePopup shows 0 rather than this
        // cell's value.
        points = 0;
    }

    /**
     * 绘制分数图标和 scorePopup 的值。
     * Draws the score icon followed by the value of scorePopup.
     */
    public final void drawScore(int x, int y, int state) {

        // In this state combination the shown value is forced to 1, and it stays in scorePopup
        // after the call.
        if (screenState == 12292 && mode == 4 && (comboCount2 == 7 || comboCount2 == 8)) {
            points = 1;
        }

        // The score icon is the 9×9 tile at (54,0) of iconSheet, and the text starts right after
        // it.
        drawClippedImage(iconSheet, 54, 0, 9, 9, x, y + 1);

        TextRenderer.drawString(screenGraphics, x + 9, y, points + "", 1, 0);
    }

    // Draw banner score
    public final void drawPanel(int score, int combo) {
        int y = (screenHeight / 2) + 2;

        if (screenState == 12292) y -= 10;
        if (score <= 0) combo = 0;

        // The combo part is shown only when the score is positive and ammoReserve is 0.
        boolean bool = combo != 0 && ammoReserve == 0;
        String str = textOf(6);
        int strWidth = TextRenderer.stringWidth(str);
        // The total width is label + 1 + icon 9 + 1 + score digits, plus 1 + 9 + combo digits when
        // the combo is shown. Example: a 30 px label and "120" at 15 px give n=56; on a 176 px
        // screen the panel starts at x=60.
        int n = 0 + strWidth;
        n++;
        n += 9;
        n++;
        n += TextRenderer.stringWidth(score + "");

        if (bool) {
            n++;
            n += 9;
            n += TextRenderer.stringWidth(combo + "");
        }

        int x = screenWidth / 2 - n / 2;

        // Draw score
        TextRenderer.drawString(screenGraphics, x, y, str, 1, 3);

        x += strWidth + 1;
        drawClippedImage(iconSheet, 54, 0, 9, 9, x, y);
        x += 10;
        TextRenderer.drawString(screenGraphics, x + 1, y, score + "", 1, 0);
        x += TextRenderer.stringWidth(score + "") + 1;

        if (bool) {
            // animTick % 2 shifts the combo by one pixel on odd ticks, which makes it jitter.
            drawClippedImage(iconSheet, 54, 0, 9, 9, x + animTick % 2, y);
            x += 10;
            TextRenderer.drawString(screenGraphics, x + animTick % 2, y, combo + "", 1, 2);
        }
    }

    // 加载进度条
    // Loading progress bar
    public final void drawProgressBar() {
        int y = screenHeight * 75 / 100;
        int h = screenHeight * 6 / 100;

        // The white fill, image and bar frame are drawn only on tick 1. Later ticks only extend
        // the orange fill over what is already on screen.
        if (animTick == 1) {
            // Fill background color as White
            fillRect(0, 0, screenWidth, screenHeight, 0x00ffffff);

            // Draw background image
            screenGraphics.drawImage(buttonImages[0], screenWidth / 2, screenHeight / 2 - h, Graphics.HCENTER | Graphics.VCENTER);

            // Frame for progress bar
            fillRect((screenWidth - 120) / 2, y, 120, 8, packRgb(115, 115, 151));
        }

        // Draw progress bar
        fillRect((screenWidth - 120) / 2, y, 4 * animTick, 8, packRgb(255, 153, 1));
    }

    // Draw Splash
    public final void drawSplash() {
        // Fill background color as White
        fillRect(0, 0, screenWidth, screenHeight, packRgb(255, 255, 255));

        drawClippedImage(iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), (screenWidth / 2) - iconImage.getWidth() / 2, (screenHeight - iconImage.getHeight()) / 2);

    }

    /**
     * 绘制列表菜单，选中项以高亮样式绘制。
     * Draws the list menu, with the selected item in the highlighted style.
     */
    public final void drawListMenu() {
        int y = 0, xx = 0, index = 0, yy = 0;
        y = offsetY + 23;
        xx = offsetX + 39;
        // yy starts focusIndex higher and gets it back at the selected row, so rows above the
        // selection move up by focusIndex. Rows after the selection move down by pageIndex.
        yy = y - focusIndex;

        for (int i = 0; i < Cursor.itemCount; i++) {
            if (i == Cursor.selected) {
                yy += focusIndex;
            }

            if (i == Cursor.selected + 1) {
                yy += pageIndex;
            }

            index = i;

            if (index == Cursor.selected) {
                // High-light
                TextRenderer.setStyle(2);
                ShapeRenderer.drawPage(xx, yy + i * lineHeightBig, Cursor.textIds[i]);
            } else {
                // Normal
                TextRenderer.setStyle(0);
                ShapeRenderer.drawPage(xx, yy + i * lineHeightBig, Cursor.textIds[i]);
            }
        }

        showEventMessages();
    }

    /**
     * 绘制主菜单。
     * Draws the main menu.
     */
    public final void drawMainMenu() {
        drawOptionsMenu();
        showEventMessages();
    }

    public final boolean hasSaveData() {
        // Save data counts as present exactly when beatStep is nonzero.
        if (beatStep == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 绘制主菜单的选项条目；没有存档时第 2 项以禁用样式绘制。
     * Draws the main menu items; without save data the second item is drawn in the disabled style.
     */
    public final void drawOptionsMenu() {
        int x = 0, y = 0, index = 0, yy = 0;
        y = offsetY + 23;
        x = offsetX + 43;
        yy = y - focusIndex;

        for (int i = 0; i < FontUtil.menuCount; i++) {
            int strIndex = menuItemId(i);

            if (i == hasBonus) {
                yy += focusIndex;
            }

            if (i == hasBonus + 1) {
                yy += pageIndex;
            }

            index = i;

            // Without save data, item 1 is always drawn in the disabled style, even when it is the
            // selected index.
            if (i == 1 && !hasSaveData()) {
                TextRenderer.setStyle(1);
                ShapeRenderer.drawPageWrapped(x, yy + i * lineHeightBig, 361, 120, 15);
            } else if (index == hasBonus && !hideSelection) {
                int currentIndex = menuItemId(hasBonus);

                TextRenderer.setStyle(2);

                ShapeRenderer.drawPageWrapped(x, yy + hasBonus * lineHeightBig, currentIndex, 120, 15);

            } else {
                // Normal Item
                TextRenderer.setStyle(0);

                ShapeRenderer.drawPageWrapped(x, yy + index * lineHeightBig, strIndex, 120, 15);
            }
        }
    }

    // 加载并绘制标题和菜单框
    // Loads and draws the title and the menu box
    public final void drawTitle() {
        try {
            if (enemyImage == null) {
                String path = "/title_back.png";
                // All resources are under "/f", so "/title_back.png" becomes "/f/title_back.png".
                path = path.startsWith("/") ? "/f".concat(path) : "/f/".concat(path);
                System.out.println(path);
                enemyImage = Image.createImage(path);
            }

            // Each image is loaded only while its field is null. The title image therefore follows
            // Cursor.selected only at the time it is first loaded.
            if (screenState != 4129 && bulletImage == null) {
                String path = "/title__" + Cursor.titleNames[Cursor.selected] + ".png";
                path = path.startsWith("/") ? "/f".concat(path) : "/f/".concat(path);
                System.out.println(path);
                bulletImage = Image.createImage(path);
            }

            if (bossImage == null) {
                String path = "/c_menubox.png";
                path = path.startsWith("/") ? "/f".concat(path) : "/f/".concat(path);
                System.out.println(path);
                bossImage = Image.createImage(path);
            }

            if (backgroundImage2 == null) {
                String path = "/c_menuobject.png";
                path = path.startsWith("/") ? "/f".concat(path) : "/f/".concat(path);
                System.out.println(path);
                backgroundImage2 = Image.createImage(path);
            }

        } catch (Exception e) {
        }

        int xx = screenWidth / 2 - enemyImage.getWidth() / 2;

        drawImage2(enemyImage, xx, 0);

        if (screenState != 4129) {
            drawImage2(bulletImage, xx + 55, (active ? 2 : 0));
        }

        // offsetY is shared static state. This temporary shift is undone at the end of the method,
        // and the two must stay paired.
        offsetY = offsetY + (active ? 24 : 12);

        if (screenState != 4098) {
            int mw = menuWidthFor(screenState);
            int mh = menuHeight(screenState);

            if (pressed) {
                mw = boxW;
                mh = boxH;
            }

            if (screenState == 4129) {
                offsetY = offsetY + menuOffset();
            }

            // The box starts 10 px below the shifted offsetY and is 3 px shorter than mh.
            drawBox(1, (screenWidth - mw) / 2, offsetY + 7 + 3, mw, mh - 3);

            if (screenState == 4129) {
                offsetY = offsetY - menuOffset();
            }
        }

        offsetY = offsetY - (active ? 24 : 12);
    }

    // 各菜单状态下菜单框的高度
    // Menu box height for each menu state
    public static final int menuHeight(int state) {
        // Unlisted states get 134. Plain lists use 20 + rows and lists with a header use 54 +
        // rows. Example: state 4101 with a row height of 15 gives 20 + 60 = 80.
        int mh = 134;
        int rowH = getRowHeight(state);

        if (state == 4099) {
            mh = 20 + rowH * FontUtil.menuCount;
        } else if (state == 4129) {
            mh = 20 + rowH * Cursor.itemCount;
        } else if (state == 4100) {
            mh = 20 + rowH * 2;
        } else if (state == 4101) {
            mh = 20 + rowH * 4;
        } else if (state == 4105) {
            mh = 54 + rowH * 7;
        } else if (state == 4104) {
            mh = 54 + rowH * itemHeight;
        } else if (state == 12296) {
            mh = 20 + rowH * FontUtil.optionCount;
        } else if (state == 8193) {
            mh = 54 + rowH * itemHeight;
        } else if (state == 8194) {
            mh = 54 + rowH * itemHeight;
        } else if (state == 4112) {
            // The speed list uses defaultSpeed − 1 normal rows plus one row of lineHeightBig.
            int tempRowCount = defaultSpeed - 1;
            mh = 20 + rowH * tempRowCount + lineHeightBig;
        } else if (state == 4113) {
            mh = 158;
        } else if (state == 4117) {
            mh = 54 + rowH * itemHeight;
        }

        return mh;
    }

    // 有选中项的菜单较窄
    // Menus with a selected item are narrower
    public static final int menuWidthFor(int state) {
        int mw;

        // Menus that have a selection index are 158 px wide; all others are 174.
        if (getSelectedIndex(state) >= 0) {
            mw = 148 + 10;
        } else {
            mw = 174;
        }

        return mw;
    }

    /**
     * 填充窗口背景。
     * Fills the window background.
     */
    public static final void drawCellBackground(Graphics g, int window_type, int x, int y, int width, int height) {
        if (window_type == 1) {
            g.setColor(90, 110, 150);
        } else {
            g.setColor(40, 40, 120);
        }

        // The fill is inset 4 px to stay inside the frame and ends 2 px above the bottom edge.
        g.fillRect(x + 4, y + 4, width - 8, height - 6);
    }

    /**
     * 用 14×14 的图块绘制窗口边框（九宫格）。
     * Draws the window border from 14×14 tiles (nine-slice).
     */
    public static final void drawNineSlice(Graphics g, int window_type, int x, int y, int width, int height) {
        // The frame is drawn 2 px taller than the height passed in.
        height = height + 2;

        final int imgSize = 14;

        // Draw four corners
        drawImageTransformed(g, frameImage, 0, 0, imgSize, imgSize, x, y);
        // frameImage is a 3×3 grid of 14 px tiles: columns 0, 14 and 28 hold the left, middle and
        // right pieces, and the rows hold the top, middle and bottom pieces.
        drawImageTransformed(g, frameImage, 0 + imgSize * 2, 0, imgSize, imgSize, x + width - imgSize, y);
        drawImageTransformed(g, frameImage, 0, 0 + imgSize * 2, imgSize, imgSize, x, y + height - imgSize);
        drawImageTransformed(g, frameImage, 0 + imgSize * 2, 0 + imgSize * 2, imgSize, imgSize, x + width - imgSize, y + height - imgSize);

        // lastX and lastY pull the last edge tile back so it ends flush against the corner.
        // Example: width 158 gives 158 % 14 = 4 and lastX = 10. The last top tile is drawn at
        // x+140−10 = x+130 and ends at x+144, which is exactly where the right corner starts.
        int lastX = imgSize - width % imgSize;
        int lastY = imgSize - height % imgSize;

        // Top and bottom edges
        for (int i = 0; i < width / imgSize - 1; i++) {
            if (i + 1 < width / imgSize - 1) {
                drawImageTransformed(g, frameImage, imgSize, 0, imgSize, imgSize, x + (i + 1) * imgSize, y);
                drawImageTransformed(g, frameImage, imgSize, 0 + imgSize * 2, imgSize, imgSize, x + (i + 1) * imgSize, y + height - imgSize);
            } else {
                drawImageTransformed(g, frameImage, imgSize, 0, imgSize, imgSize, x + (i + 1) * imgSize - lastX, y);
                drawImageTransformed(g, frameImage, imgSize, 0 + imgSize * 2, imgSize, imgSize, x + (i + 1) * imgSize - lastX, y + height - imgSize);
            }
        }

        // The clip is saved here because clipRect can only narrow it; it is restored after the
        // side edges are drawn.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();

        // Keep the side edges between the corners
        g.clipRect(x, y + imgSize, width, height - imgSize - imgSize);

        // Left and right edges
        for (int j = 0; j < height / imgSize - 1; j++) {
            if (j + 1 < height / imgSize - 1) {
                drawImageTransformed(g, frameImage, 0, imgSize, imgSize, imgSize, x, y + (j + 1) * imgSize);
                drawImageTransformed(g, frameImage, 0 + imgSize * 2, imgSize, imgSize, imgSize, x + width - imgSize, y + (j + 1) * imgSize);
            } else {
                drawImageTransformed(g, frameImage, 0, imgSize, imgSize, imgSize, x, y + (j + 1) * imgSize - lastY);
                drawImageTransformed(g, frameImage, 0 + imgSize * 2, imgSize, imgSize, imgSize, x + width - imgSize, y + (j + 1) * imgSize - lastY);
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * 在后备缓冲上绘制窗口背景和边框。
     * Draws the window background and border on the back buffer.
     */
    public final void drawBox(int window_type, int x, int y, int width, int height) {
        drawCellBackground(backGraphics, window_type, x, y, width, height);

        drawNineSlice(backGraphics, window_type, x, y, width, height);
    }

    /**
     * 列表菜单的纵向偏移，使超过 5 项的列表居中。
     * Vertical offset of the list menu that centres lists longer than five items.
     */
    public final int menuOffset() {
        int os = 0;
        // Example: 7 items at lineHeightBig 16 give −16. Fewer than five items give a positive
        // offset, which moves the list down. The division truncates toward zero.
        int u = -(Cursor.itemCount - 5) * lineHeightBig / 2;
        os = u;
        return os;
    }

    /**
     * 绘制当前状态的菜单。
     * Draws the menu of the current state.
     */
    public final void drawMenu() {
        if (screenState == 4099 && confirmed) {
            showLevelSelect();
            return;
        }

        if (screenState == 4129) {
            offsetY = offsetY + menuOffset();
        }

        int os = offsetY;

        os = os + (active ? 24 : 12) - 4;

        if (pressed) {
            drawTitle();

            // While the box height exceeds boxMinW, the content of boxAltId is drawn instead of
            // the current state.
            if (boxH > boxMinW) {
                drawScreen(boxAltId);
            } else {
                drawScreen(screenState);
            }

            drawMessage(os);
            return;
        }

        // Draw menu content
        drawScreen(screenState);

        drawMessage(os);

        if (screenState == 4129) {
            offsetY = offsetY - menuOffset();
        }
    }

    /**
     * 按状态绘制菜单内容。
     * Draws the menu content for the given state.
     */
    public final void drawScreen(int state) {
        drawImage(backgroundImage, 0, 0);

        if (pressed) {
            // During the box animation, drawing is clipped to the box height plus 26 px. The
            // full-screen clip is set back at the end of the method.
            screenGraphics.setClip(0, offsetY, screenWidth, boxH + 26);
        }

        offsetY += active ? 24 : 12;

        int selectedIdx = getSelectedIndex(state);

        if (selectedIdx >= 0) {
            offsetX -= 28;
            drawHeaderPanel();
        }

        if (state == 4099) {
            drawMainMenu();
        } else if (state == 4129) {
            drawListMenu();
        } else if (state == 4098) {
            showNameEntry();
        } else if (state == 4100 && bonus2 != 1) {
            refreshMenu();
        } else if (state == 4101) {
            redrawOptions();
        } else if (state == 4104) {
            drawLoadGame();
        } else if (state == 4105) {
            drawSettingsPanel();
        } else if (state == 4117) {
            drawVersionPage();
        } else if (state == 8193) {
            drawTrackList();
        } else if (state == 8194) {
            drawCupList();
        } else if (state == 4112) {
            drawStatusRows();
        } else if (state == 4113) {
            drawSettingsPanelTwo();
        }

        if (selectedIdx >= 0) {
            drawFooterPanel();
            offsetX -= -28;
        }

        offsetY -= active ? 24 : 12;

        // Restore the full-screen clip
        if (pressed) {
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // 绘制菜单框上方的提示窗口
    // Draws the hint window above the menu box
    public final void drawMessage(int y) {
        // The hint window appears only in the active layout and only when the state has an icon.
        if (!active) return;

        if (getStateIcon() == 0) return;

        y += 7;

        drawWindow(2, offsetX + 12, y - 22, 122, 22, 0, 0, 0, 0, 0);

        drawImage(bossImage, offsetX + 12 - 26 - 7, y - 14 - 14);
    }

    /**
     * 取选择索引 - 根据状态返回各菜单的选中项索引，没有则返回 -1。
     * Get selected index - Returns the selected item index of the menu for the given state, or -1.
     */
    public static final int getSelectedIndex(int state) {
        if (state == 4129) {
            return Cursor.selected;
        } else if (state == 4099) {
            return hasBonus;
        } else if (state == 4100) {
            return lockTimer;
        } else if (state == 4101) {
            return flashTimer;
        } else if (state == 4112) {
            return highlightedItem;
        } else if (state == 12296) {
            return cursorY;
        }

        return -1;
    }

    /**
     * 获取菜单条目 ID - 将选中项索引映射到实际的菜单条目 ID。
     * 若不显示第 3 项则索引+1。
     *
     * Gets menu option ID - Maps the selected item index to the actual menu option ID.
     * If the 3rd item is not shown, the index is incremented by 1 to skip it.
     */
    public static final int menuItemId(int selectedIndex) {
        if (selectedIndex == 0) {
            return 360;
        } else if (selectedIndex == 1) {
            return 361;
        } else if (selectedIndex == 2) {
            return 362;
        } else {
            // Without the extra item, indices from 3 up are shifted by one, so id 2 is skipped and
            // index 3 yields 363.
            if (!Cursor.hasExtraItem) {
                if (selectedIndex >= 3) {
                    selectedIndex++;
                }
            }
        }

        if (selectedIndex == 3) {
            return 2;
        } else if (selectedIndex == 4) {
            return 363;
        } else if (selectedIndex == 5) {
            return 364;
        } else if (selectedIndex == 6) {
            return 366;
        }

        // Negative or out-of-range indices return 0.
        return 0;
    }

/**
 * Canvas whose static fields hold the shared menu and screen state. The draw methods lay out each
 * menu page relative to offsetX and offsetY.
 */

    public static final int getStateIcon() {
        if (screenState == 4099) {
            return 372;
        }
        if (screenState == 4100) {
            return 360;
        }
        if (screenState == 4101) {
            return 364;
        }
        if (screenState == 4105) {
            return 371;
        }
        if (screenState == 4104) {
            return 370;
        }
        if (screenState == 8193) {
            return 2;
        }
        if (screenState == 4112) {
            return 363;
        }
        if (screenState == 4113) {
            return 362;
        }
        if (screenState == 4117) {
            return 365;
        }
        if (screenState == 12307) {
            return 373;
        }
        if (screenState == 12296) {
            return 372;
        }
        // 0 for any state not listed.
        return 0;
    }

    public final void drawTitleBanner() {
        // Both banner images load on the first call only. bulletImage is loaded only in the same
        // pass as enemyImage, and load exceptions are ignored.
        if (enemyImage == null) {
            try {
                String path = "/title_back.png";
                // The path gains the "/f" prefix, so "/title_back.png" becomes
                // "/f/title_back.png".
                path = (path.startsWith("/") ? "/f" : "/f/") + path;

                System.out.println(path);
                enemyImage = Image.createImage(path);
                if (bulletImage == null) {
                    path = "/title__" + Cursor.titleNames[Cursor.selected] + ".png";
                    path = (path.startsWith("/") ? "/f" : "/f/") + path;

                    System.out.println(path);
                    bulletImage = Image.createImage(path);
                }
            } catch (Exception e) {
            }
        }

        int left = screenWidth / 2 - enemyImage.getWidth() / 2;
        this.drawImage(enemyImage, left, 0);
        // The overlay sits 2px lower while active is true.
        this.drawImage(bulletImage, left + 55, active ? 2 : 0);
    }

    public final void showNameEntry() {
        this.drawPanel2(0x2c, -52);
        this.showEventMessages();
    }

    public final void showLevelSelect() {
        this.drawTitleBanner();
        this.drawPanel2(0x1, -10);
        this.showEventMessages();
    }

    public final void showDifficulty() {
        this.drawPanel2(0xc, -10);
        this.showEventMessages();
    }

    public final void showCarSelect() {
        this.drawTitleBanner();
        this.drawPanel2(0x87, -10);
        this.showEventMessages();
    }

    public final void showTrackSelect() {
        this.drawTitleBanner();
        this.drawPanel2(0x88, -10);
        this.showEventMessages();
    }

    public final void drawPanel2(int textId, int yShift) {
        // highlightEnd receives the wrapped line count, which also sizes the window.
        highlightEnd = ShapeRenderer.wrapText(ShapeRenderer.lines, textOf(textId), 0x84);

        // 14px per line plus 22px of padding, so three lines give a 64px high window.
        int height = highlightEnd * 0x0e + 0x16;
        int top = (screenHeight - height) / 2;
        // The window is 150px wide (0x96) and centered; text wraps at 132px (0x84).
        int left = (screenWidth - 0x96) / 2;
        drawWindow(1, left, top, 0x96, height, 0, 0, 0, 0, 0);
        TextRenderer.setStyle(0);
        ShapeRenderer.drawWrapped(left + 14, top + 14, textOf(textId), 0x84, 14, false);
    }

    public final void drawMessageDialog() {
        this.drawTitleBanner();

        int top = (screenHeight - 38) / 2;
        String message = textOf(4);
        int messageWidth = TextRenderer.stringWidth(message);
        int boxWidth = messageWidth + 20;

        // The box is at least 152px wide; a 140px message gives a 160px box.
        if (boxWidth < 152) {
            boxWidth = 152;
        }

        drawCellBackground(screenGraphics, 1, (screenWidth - boxWidth) / 2, (screenHeight - 38) / 2, boxWidth, 38);
        drawNineSlice(screenGraphics, 1, (screenWidth - boxWidth) / 2, (screenHeight - 38) / 2, boxWidth, 38);
        TextRenderer.setStyle(0);
        this.drawText((screenWidth - messageWidth) / 2, top + 14, message);
    }

    public static final int getRowHeight(int state) {
        // 14px unless the state is one of those below; any other state keeps 14.
        int rowHeight = 0x0e;

        if (state == 0x1021) {
            rowHeight = lineHeightBig;
        }

        if (state == 0x1003) {
            rowHeight = lineHeightBig;
        }

        if (state == 0x1010) {
            rowHeight = cursor;
        }

        if (state == 0x1011) {
            rowHeight = comboCount3;
        }

        if (state == 0x3008) {
            rowHeight = frameCounter;
        }

        if (state == 0x1004) {
            rowHeight = lineHeight;
        }

        if (state == 0x1005) {
            rowHeight = lineHeight;
        }

        return rowHeight;
    }

    public final int getRowTop(int state) {
        int selected = getSelectedIndex(state);

        // Selected row 3 at the default 14px height gives 42.
        int rowTop = selected * getRowHeight(state);

        // Rows in state 0x3008 start 6px lower.
        if (state == 0x3008) {
            rowTop += 6;
        }

        // While pressed, the row top is only refreshed when the selection changes
        if (pressed) {
            if (cachedRowIndex != selected) {
                cachedRowIndex = selected;
                cachedRowTop = rowTop;
            }

            // While pressed, the returned top changes only when cachedRowIndex differs from the
            // selection, so a change in row height alone does not move it.
            return cachedRowTop;
        } else {
            return rowTop;
        }
    }

    public final void drawHeaderPanel() {
        int top = offsetY + 17 + this.getRowTop(screenState);

        if (hideSelection) {
            // While hideSelection is set, the bar follows the drag distance dragEndY - dragStartY,
            // which may be negative.
            top += dragEndY - dragStartY;
        }

        if (pressed) {
            // While pressed, the top is clamped to keep the bar inside the box: with offsetY 0 and
            // boxH 200, top never exceeds 180.
            int maxTop = offsetY + 17 + boxH - 37;

            if (top > maxTop) {
                top = maxTop;
            }
        }

        drawCellBackground(screenGraphics, 3, (screenWidth - 190) / 2, top, 190, 22);
    }

    public final void drawFooterPanel() {
        int top = offsetY + 17 + this.getRowTop(screenState);

        if (hideSelection) {
            top += dragEndY - dragStartY;
        }

        if (pressed) {
            int maxTop = offsetY + 17 + boxH - 37;

            if (top > maxTop) {
                top = maxTop;
            }
        }

        drawNineSlice(screenGraphics, 3, (screenWidth - 190) / 2, top, 190, 22);
        this.drawImage(arrowImage, (screenWidth - 190) / 2 + 13, top + 4);
        // The right arrow mirrors the left one's 13px margin, allowing 15px for the arrow's width.
        this.drawImage(arrowImage, (screenWidth + 190) / 2 - 15 - 13, top + 4);
    }

    public final void refreshMenu() {
        this.showEventMessages();
        this.drawSlotOptions();
    }

    public final void drawSlotOptions() {
        int row = 0;
        TextRenderer.setStyle(0);
        int top = offsetY + 23;
        int slotX = offsetX + 35;
        int difficultyX = offsetX + 41;

        if (screenState == 4100) {
            for (row = 0; row < 2; row++) {
                ShapeRenderer.drawPageWrapped(slotX, top + row * lineHeight, 367 + row, 0x9e, 15);
            }

            if (!hideSelection) {
                TextRenderer.setStyle(2);
                // lockTimer picks which of the two rows is redrawn highlighted, so it must be 0 or
                // 1.
                ShapeRenderer.drawPageWrapped(slotX, top + lockTimer * lineHeight, 367 + lockTimer, 0x9e, 15);
                return;
            }
        } else if (screenState == 4101) {
            for (row = 0; row < 4; row++) {
                ShapeRenderer.drawPageWrapped(difficultyX, top + row * lineHeight, this.getDifficultyIcon(row), 0x9e, 15);
            }

            if (!hideSelection) {
                TextRenderer.setStyle(2);
                // flashTimer must be in 0..3; other values give text id 0.
                ShapeRenderer.drawPageWrapped(difficultyX, top + flashTimer * lineHeight, this.getDifficultyIcon(flashTimer), 0x9e, 15);
            }
        }
    }

    public final int getDifficultyIcon(int index) {
        if (index == 0) {
            return 369;
        }

        if (index == 1) {
            return 370;
        }

        if (index == 2) {
            return 371;
        }

        if (index == 3) {
            return 365;
        }

        // 0 for any index outside 0..3.
        return 0;
    }

    public final void redrawOptions() {
        this.drawSlotOptions();
        this.showEventMessages();
    }

    public static final void drawPageNumber(int page, int pageTotal) {
        TextRenderer.setStyle(2);
        String label = new StringBuffer().append(page + 1).append("/").append(pageTotal).toString();
        // Pages are shown 1-based, so page 0 of 3 reads "1/3". The label is right-aligned to the
        // right edge of a 154px panel.
        drawText((screenWidth + 154) / 2 - TextRenderer.stringWidth(label) - 0, offsetY + 20, label);
    }

    public final void drawNavArrows(int state) {
        int y = offsetY + menuHeight(state) - 8 - 4;
        int leftX = (screenWidth - 154) / 2 - 1;
        // "- -1 - 15" puts the right arrow 1px outside the 154px panel edge, less its 15px width,
        // mirroring leftX.
        int rightX = (screenWidth + 154) / 2 - -1 - 15;

        // The arrows blink, visible for 4 ticks out of every 8.
        if (animTick % 8 < 4) {
            drawClippedImage(gridImage, 30, 0, 15, 15, leftX, y - 7 + 4);
            drawClippedImage(gridImage, 15, 0, 15, 15, rightX, y - 7 + 4);
        }

        TextRenderer.setStyle(0);
        String leftLabel = textOf(385);
        String rightLabel = textOf(378);

        this.drawText(leftX + 15 + 4, y, leftLabel);
        this.drawText(rightX - TextRenderer.stringWidth(rightLabel) - 4, y, rightLabel);
    }

    public final void drawLoadGame() {
        // invincible works as a one-shot layout flag. The text is measured and paging reset only
        // on the first draw after it is set, and then it is cleared.
        if (menuVisible) {
            menuState = 0;
            pageCount = 0;
            damage = measureText(textBuffer, textOf(0x1e), bonus2, 154, enemyStats);

            // Ceiling division of measured lines into pages of itemHeight rows: 15 lines at 7 per
            // page give 3 pages, 14 give 2.
            if (damage % itemHeight == 0) {
                hintIndex = damage / itemHeight;
            } else {
                hintIndex = damage / itemHeight + 1;
            }

            highlightStart = 0;
            highlightEnd = itemHeight;
            menuVisible = false;
        }

        TextRenderer.setStyle(0);
        drawList(offsetX + 4 - 17, offsetY + 0x20);
        drawPageNumber(gravity, hintIndex);
        this.drawNavArrows(0x1008);
        this.showEventMessages();
    }

    public final void drawSettingsPanel() {
        // The panel is drawn 14px left and 6px up from the usual origin. The matching "-= -14" and
        // "-= -6" near the end undo this, so an early return added in between would leave offsetX
        // and offsetY shifted for later frames.
        offsetX -= 14;
        offsetY -= 6;

        if (animating == 1) {
            // To draw behind this overlay, the previously selected screen is painted by briefly
            // setting screenState to lastSelected. screenState is set back to 0x1009 before the
            // window is sized.
            screenState = lastSelected;
            this.paintGame();
            screenState = 0x1009;
            int height = menuHeight(0x1009);
            drawWindow(0, (screenWidth - 174) / 2, offsetY + 17, 174, height, 0, 0, 0, 0, 0);
        }

        // Indexed by hudY, which must stay in 0..3. The -1 for page 0 means that page gets no
        // dashed line.
        int[] lineOffsets = new int[]{-1, 0x51, 0x52, 0x5a};

        // 22 dashes of 4px on a 6px step span 130px, from offsetX+10 to offsetX+140.
        for (int dash = 0; dash < 22; dash++) {
            if (lineOffsets[hudY] > 0) {
                drawLineRgb(offsetX + 10 + dash * 6, offsetY + lineOffsets[hudY], offsetX + 14 + dash * 6, offsetY + lineOffsets[hudY], 0, 216, 255);
            }
        }

        TextRenderer.setStyle(0);

        if (hudY == 0) {
            offsetY += 2;
            this.drawText(offsetX + 19, offsetY + 44, textOf(13));
            offsetY += 6;
            drawClippedImage(heartImage, 0, 3, 32, 14, offsetX + 16 + 36, offsetY + 63);
            drawClippedImage(heartImage, 0, 3, 32, 14, offsetX + 24, offsetY + 82 + 0);
            drawClippedImage(heartImage, 0, 3, 32, 14, offsetX + 32 + 48, offsetY + 82 + 0);
            drawClippedImage(heartImage, 0, 3, 32, 14, offsetX + 16 + 36, offsetY + 100 + 0);
            drawClippedImage(heartImage, 16, 17, 8, 10, offsetX + 16 + 39 + 16 + 1, offsetY + 65 + 0);
            drawClippedImage(heartImage, 24, 17, 8, 10, offsetX + 27 + 16 + 1, offsetY + 84 + 0 + 0);
            drawClippedImage(heartImage, 40, 17, 8, 10, offsetX + 32 + 51 + 16 + 1, offsetY + 84 + 0 + 0);
            drawClippedImage(heartImage, 48, 17, 8, 10, offsetX + 16 + 39 + 16 + 1, offsetY + 102 + 0 + 0);
            drawClippedImage(heartImage, 48, 0, 8, 8, offsetX + 16 + 39 + 1, offsetY + 66 + 0);
            drawClippedImage(heartImage, 48, 8, 8, 8, offsetX + 27 + 1, offsetY + 85 + 0 + 0);
            drawClippedImage(heartImage, 56, 8, 8, 8, offsetX + 32 + 51 + 1, offsetY + 0 + 85 + 0);
            drawClippedImage(heartImage, 56, 0, 8, 8, offsetX + 16 + 39 + 1, offsetY + 103 + 0 + 0);
            offsetY -= 8;
        }

        if (hudY == 1) {
            // Each page block shifts the offsets for its own layout and restores them before the
            // next block tests hudY, so no page sees another page's shift.
            offsetX -= 6;
            boolean firstFrame = animTick % 10 < 5;

            if (firstFrame) {
                drawClippedImage(digitImage, 15, 0, 15, 22, offsetX + 18 - 2, offsetY + 50);
            } else {
                drawClippedImage(digitImage, 0, 0, 15, 22, offsetX + 18 - 3, offsetY + 50 - 1);
            }

            String label = textOf(38);
            this.drawText(offsetX + 15 + 18, offsetY + 22 + 35, label);
            int labelWidth = TextRenderer.stringWidth(label);

            int extra = 0;

            // Icons after the label move right by however much the label exceeds 60px; a 75px
            // label pushes them 15px.
            if (labelWidth > 60) {
                extra = labelWidth - 60;
            }

            drawClippedImage(heartImage, 16, 3, 16, 14, offsetX + 15 + 79 + 4 + extra, offsetY + 14 + 39);
            drawClippedImage(heartImage, 32, 17, 8, 10, offsetX + 15 + 82 + 4 + extra + 1, offsetY + 14 + 41 + 0);
            offsetY += 6;

            for (int key = 0; key < 4; key++) {
                drawClippedImage(heartImage, 16, 3, 16, 14, offsetX + 45 + key * 19, offsetY + 103);
            }

            drawClippedImage(heartImage, 32, 0, 8, 7, offsetX + 48 + 1, offsetY + 106 + 0);
            drawClippedImage(heartImage, 40, 0, 8, 7, offsetX + 16 + 51 + 1, offsetY + 106 + 0);
            drawClippedImage(heartImage, 32, 7, 7, 8, offsetX + 32 + 55 + 1, offsetY + 106 + 0);
            drawClippedImage(heartImage, 39, 7, 7, 8, offsetX + 48 + 58 + 1, offsetY + 106 + 0);

            drawRectRgb(offsetX + 15, offsetY + 92, 20, 20, 255, 255, 0);
            // animTick % 8 / 2 steps through 4 frames, each held for 2 ticks.
            drawClippedImage(gridImage, 0 + animTick % 8 / 2 * 15, 0, 15, 15, offsetX + 18, offsetY + 95);

            this.drawText(offsetX + 15 + 26, offsetY + 90, textOf(20));
            offsetY -= 6;
            offsetX += 6;
        }

        if (hudY == 2) {
            drawClippedImage(fontImage, 0, 0 + animTick % 2 * 21, 31, 21, offsetX + 23, offsetY + 39);
            drawClippedImage(fontImage, 0, 42, 31, 21, offsetX + 24, offsetY + 40);
            drawClippedImage(heartImage, 16, 3, 16, 14, offsetX + 58 + 31 - 24, offsetY + 41);
            drawClippedImage(heartImage, 32, 17, 8, 10, offsetX + 61 + 31 - 24 + 1, offsetY + 43 + 0);

            // The text is wrapped to screenWidth minus twice (offsetX+14), then rejoined with
            // single spaces. It is drawn as one centered line, so only the wrap's line breaks are
            // dropped.
            int lineCount = ShapeRenderer.wrapText(ShapeRenderer.lines, textOf(21), screenWidth - (offsetX + 14) * 2);
            String joined = (String) ShapeRenderer.lines.elementAt(0);

            for (int lineIndex = 1; lineIndex < lineCount; lineIndex++) {
                joined = new StringBuffer().append(joined).append(" ").append(ShapeRenderer.lines.elementAt(lineIndex)).toString();
            }

            int width = TextRenderer.stringWidth(joined);
            ShapeRenderer.drawString((screenWidth - width) / 2, offsetY + 67, joined);
            // The -4/+6 here and the +4/-6 below cancel, so offsetY leaves this block as it
            // entered.
            offsetY -= 4;
            offsetY += 6;
            drawClippedImage(heartImage, 16, 3, 16, 14, offsetX + 58, offsetY + 92);
            drawClippedImage(heartImage, 16, 3, 16, 14, offsetX + 16 + 71, offsetY + 92);
            this.drawText(offsetX + 16 + 62, offsetY + 96 - 2, "-");
            drawClippedImage(heartImage, 8, 17, 8, 10, offsetX + 61 + 1, offsetY + 94 + 0);
            drawClippedImage(heartImage, 40, 17, 8, 10, offsetX + 16 + 74 + 1, offsetY + 94 + 0);
            drawClippedImage(carImage, 0 + animTick % 4 / 2 * 33, 22, 33, 31, offsetX + 23, offsetY + 83);
            this.drawText(offsetX + 23, offsetY + 31 + 86, textOf(22));

            offsetY += 4;
            offsetY -= 6;
        }

        if (hudY == 3) {
            offsetX -= 6;
            drawClippedImage(boxSprite, 0 + animTick % 4 / 2 * 13, 0, 13, 20, offsetX + 20, offsetY + 50);
            ShapeRenderer.drawPageWrapped(offsetX + 40, offsetY + 46, 23, 120, 14);
            offsetY += 10;
            drawClippedImage(arrowSprite, 0 + animTick % 4 / 2 * 12, 0, 12, 18, offsetX + 19, offsetY + 92);
            ShapeRenderer.drawPageWrapped(offsetX + 40, offsetY + 90, 24, 120, 14);
            offsetY -= 10;
            offsetX += 6;
        }

        offsetX -= -14;
        offsetY -= -6;
        drawPageNumber(hudY, 4);
        this.drawNavArrows(0x1009);
        this.showEventMessages();
    }

    public final void drawStatusRows() {
        int textX = offsetX + 72;
        int barX = textX + 14;
        int textY = offsetY + 5;
        int barY = offsetY + 4;
        int width = 0;

        this.drawRoundLabel(19, 0, FontUtil.topToggle);

        TextRenderer.setStyle(1);
        // The full "A/B" pair is drawn first in font 1, then the active half is redrawn over it in
        // the highlight or normal font. A nonzero bonusTimer2 selects the second half, drawn after
        // the width of the first half plus "/".
        this.drawText(textX, textY + 19, new StringBuffer().append(textOf(7)).append("/").append(textOf(8)).toString());

        if (highlightedItem == FontUtil.topToggle && !hideSelection) {
            TextRenderer.setStyle(2);
        } else {
            TextRenderer.setStyle(0);
        }

        if (bonusTimer2 == 0) {
            this.drawText(textX, textY + 19, textOf(7));
        } else {
            width = TextRenderer.stringWidth(new StringBuffer().append(textOf(7)).append("/").toString());
            this.drawText(textX + width, textY + 19, textOf(8));
        }

        // Each following row sits cursor pixels below the previous one.
        int row = 19 + cursor;
        this.drawRoundLabel(row, 2, FontUtil.topSlider);
        this.drawSliderValue(barX, barY + row, FontUtil.topSlider, bonusStep);

        row += cursor;
        this.drawRoundLabel(row, 1, FontUtil.lowerToggle);

        TextRenderer.setStyle(1);
        this.drawText(textX, textY + row, new StringBuffer().append(textOf(7)).append("/").append(textOf(8)).toString());

        if (highlightedItem == FontUtil.lowerToggle && !hideSelection) {
            TextRenderer.setStyle(2);
        } else {
            TextRenderer.setStyle(0);
        }

        if (bonusCount == 0) {
            this.drawText(textX, textY + row, textOf(7));
        } else {
            width = TextRenderer.stringWidth(new StringBuffer().append(textOf(7)).append("/").toString());
            this.drawText(textX + width, textY + row, textOf(8));
        }

        row += cursor;
        this.drawRoundLabel(row, 3, FontUtil.lowerSlider);
        this.drawSliderValue(barX, barY + row, FontUtil.lowerSlider, bestScore2);

        if (Cursor.itemCount > 1) {
            row += cursor;
            this.drawRoundLabel(row, 4, FontUtil.choiceItem);

            if (highlightedItem == FontUtil.choiceItem && !hideSelection) {
                TextRenderer.setStyle(2);
            } else {
                TextRenderer.setStyle(0);
            }

            String name = Cursor.variantNames[Cursor.selected];
            int space = name.indexOf(' ');

            // Names with a space in the middle are split over two lines
            if (space > 0 && space < name.length() - 2) {
                // A split requires the space not to be first and to leave at least two characters
                // after it: "ab cd" splits, "abc d" stays on one line. The second half goes one
                // row lower.
                this.drawText(textX, textY + row, name.substring(0, space));
                this.drawText(textX, textY + (row + cursor), name.substring(space + 1));
            } else {
                this.drawText(textX, textY + row, name);
            }
        }

        this.showEventMessages();
    }

    public final void drawRoundLabel(int rowOffset, int icon, int itemId) {
        int x = offsetX + 40;
        int y = offsetY + 2 + rowOffset;
        // Row 15 of the sprite is the highlighted frame. It is used only for the highlighted item,
        // and only while selection is shown.
        int srcY = itemId != highlightedItem || hideSelection ? 0 : 15;

        drawClippedImage(arrowImage2, itemSrcX[icon], srcY, itemSrcW[icon], 15, x, y);
    }

    public final void drawSliderValue(int x, int y, int itemId, int level) {
        // A highlighted slider is still drawn as unselected while hideSelection is set.
        int selected = itemId == highlightedItem ? 1 : 0;

        if (hideSelection) {
            selected = 0;
        }

        for (int segment = 0; segment < 5; segment++) {
            int color = 0;

            // Segments at or above level are drawn as empty, so level 3 fills segments 0 to 2.
            // Each segment is 3px wide on a 6px step, so all five span 27px.
            if (segment >= level) {
                color = packRgb(100, 190, 230);
                fillRect(x + segment * 3 * 2, y, 3, 10, color);
            } else if (selected != 0) {
                color = packRgb(255, 255, 0);
                fillRect(x + segment * 3 * 2, y, 3, 10, color);
            } else {
                color = packRgb(255, 255, 255);
                fillRect(x + segment * 3 * 2, y, 3, 10, color);
            }
        }

        int frameOffset = 0;

        // 15 selects the highlighted row of arrow frames in arrowImage2.
        if (selected != 0) {
            frameOffset = 15;
        }

        drawClippedImage(arrowImage2, 75, 0 + frameOffset, 15, 7, x + 29, y + 1);
        drawClippedImage(arrowImage2, 75, 8 + frameOffset, 15, 7, x - 17, y + 1);
    }

    public static final String getTitleLeft() {
        String text = textOf(5);
        int separator = text.indexOf('|');
        // Text 5 must contain '|'. Otherwise indexOf returns -1 and substring throws.
        String left = text.substring(0, separator);

        return left;
    }

    // The returned suffix starts with the '|' separator
    public static final String getTitleSuffix() {
        String text = textOf(5);
        // Same rule as getTitleLeft: without '|' in text 5 this substring throws.
        int separator = text.indexOf('|');
        String suffix = text.substring(separator, text.length());

        return suffix;
    }

    public final void drawSettingsPanelTwo() {
        int row = 0;
        int leftX = offsetX + 5 - 17;
        int rightX = offsetX + 119 + 17;
        int titleY = offsetY + 29;
        int listY = offsetY + 48;

        TextRenderer.setStyle(2);

        if (hudWidth == 0) {
            this.drawText(leftX, titleY, textOf(0x16f));
            TextRenderer.setStyle(0);

            for (row = 0; row < characterIds.length; row++) {
                String value = "";
                value = new StringBuffer().append(value).append(hitThresholds[row]).toString();

                // Values above 999 are shown as "999".
                if (hitThresholds[row] > 999) {
                    value = "999";
                }

                String valueLabel = new StringBuffer().append(value).append(" ").append(getTitleSuffix()).toString();
                int valueWidth = TextRenderer.stringWidth(valueLabel);
                String name;

                // An id past the end of characterNames falls back to text 0x1f.
                if (characterIds[row] < characterNames.length) {
                    name = characterNames[characterIds[row]];
                } else {
                    name = textOf(0x1f);
                }

                this.drawText(leftX, listY + row * comboCount3, name);
                // Values are right-aligned at rightX.
                this.drawText(rightX - valueWidth, listY + row * comboCount3, valueLabel);
            }
        }

        if (hudWidth == 1) {
            this.drawText(leftX, titleY, textOf(0x170));
            TextRenderer.setStyle(0);

            for (row = 0; row < cupIds.length; row++) {
                String valueLabel = new StringBuffer().append(textOf(0xf)).append(" ").append(hitDamage[row]).toString();
                int valueWidth = TextRenderer.stringWidth(valueLabel);
                String name;

                if (cupIds[row] < characterNames.length) {
                    name = characterNames[cupIds[row]];
                } else {
                    name = textOf(0x1f);
                }

                this.drawText(leftX, listY + row * comboCount3, name);
                this.drawText(rightX - valueWidth - 1, listY + row * comboCount3, valueLabel);
            }
        }

        TextRenderer.setStyle(0);
        drawPageNumber(hudWidth, 2);
        this.drawNavArrows(0x1011);
        this.showEventMessages();
    }

    public final void drawTrackList() {
        if (menuVisible) {
            menuState = 0;
            pageCount = 0;
            damage = measureText(textBuffer, textOf(18), bonus2, 154, enemyStats);
            menuIndex = damage / itemHeight;

            if (damage % itemHeight != 0) {
                menuIndex++;
            }

            highlightStart = 0;
            highlightEnd = itemHeight;
            menuVisible = false;

            String version = new StringBuffer().append("v").append(GMIDlet.getVersion()).toString();

            if (Cursor.demo) {
                version = new StringBuffer().append(version).append(" Demo").toString();
            }

            // A bare "v" is not written. Otherwise the text replaces the third wrapped line, so
            // Camera.lines must already hold at least three entries or setElementAt throws.
            if (version.length() > 1) {
                ShapeRenderer.lines.setElementAt(version, 2);
            }
        }

        TextRenderer.setStyle(0);
        drawList(offsetX + 5 - 17, offsetY + 0x20);

        // The page number and arrows appear only when the text spans more than one page.
        if (menuIndex > 1) {
            drawPageNumber(fallFlag, menuIndex);
            this.drawNavArrows(0x1015);
        }

        this.showEventMessages();
    }

    public final void drawCupList() {
        if (menuVisible) {
            menuState = 0;
            pageCount = 0;
            damage = measureText(textBuffer, Cursor.infoText, bonus2, 154, enemyStats);

            if (damage % itemHeight == 0) {
                cupCount = damage / itemHeight;
            } else {
                cupCount = damage / itemHeight + 1;
            }

            highlightStart = 0;
            highlightEnd = itemHeight;
            menuVisible = false;
        }

        TextRenderer.setStyle(0);
        drawList(offsetX + 5 - 17, offsetY + 0x20);

        if (cupCount > 1) {
            drawPageNumber(menuCount, cupCount);
            this.drawNavArrows(0x2001);
        }

        this.showEventMessages();
    }

    public final void drawVersionPage() {
        if (menuVisible) {
            menuState = 0;
            pageCount = 0;
            damage = measureText(textBuffer, Cursor.noticeText, bonus2, 154, enemyStats);

            if (damage % itemHeight == 0) {
                cupPageCount = damage / itemHeight;
            } else {
                cupPageCount = damage / itemHeight + 1;
            }

            highlightStart = 0;
            highlightEnd = itemHeight;
            menuVisible = false;
        }

        TextRenderer.setStyle(0);
        drawList(offsetX + 5 - 17, offsetY + 0x20);

        if (cupPageCount > 1) {
            drawPageNumber(cupPage, cupPageCount);
            this.drawNavArrows(0x2002);
        }

        this.showEventMessages();
    }

    public final void maybeRedraw() {
        // drawIntro runs on ticks 1 through 6 and for as long as hoverTimer stays positive.
        if (animTick >= 1 && animTick <= 6 || hoverTimer > 0) {
            this.drawIntro();
        }

        this.showEventMessages();
    }

    public final void drawIntro() {
        int offset = LevelData.panelWidth;
        int xPos = (screenWidth - LevelData.panelWidth) / 2;
        int yPos = (offsetY + 32) + 14;

        int colorInfo = (screenState == 12289) ? 25:14;

        // Re-layout the text only when it changed
        if (menuVisible || eventTimer > 0) {
            bestScore = measureText(textBuffer, textOf(colorInfo), bonus2, offset, enemyStats);
            // Rounds up to whole pages of seven lines, e.g. 15 lines give 3 pages and 14 give 2.
            pageCount = (bestScore % 7 == 0) ? bestScore / 7 : bestScore / 7 + 1;
            menuVisible = false;
        }

        fillRect(0, 0, screenWidth, screenHeight, packRgb(0, 0, 0));

        drawImage(labelImage, xPos, yPos - labelImage.getHeight());
        drawImage(iconLeftImage, xPos, yPos - iconLeftImage.getHeight());
        highlightStart = 7 * menuState;
        highlightEnd   = 7 * (menuState + 1);

        TextRenderer.setStyle(0);
        drawList(xPos, yPos + 14);
    }

    public final void drawGameplay() {

        // Nothing is drawn until both sprite tables are loaded.
        if (spriteFrames == null || frameImages == null) return;

        // Integer division, so comboCount2 values 3, 4 and 5 all give index 1.
        characterIndex = beatCounter / 3;

        if (menuVisible || eventTimer > 0) {
            menuState = 0;
            pageCount = 0;
            if (canAward) {
                // Needs characterIndex of at least 1, so comboCount2 must be 3 or more whenever
                // canAward is set.
                bestScore = measureText(textBuffer,
                        textOf(LevelData.slotRewards[characterIndex - 1][characterSlot] + cursorIndex),
                        bonus2, LevelData.panelWidth, enemyStats);
            } else {
                // Needs comboCount2 of at least 1.
                bestScore = measureText(textBuffer,
                        textOf(LevelData.chapterRewards[beatCounter - 1] + cursorIndex),
                        bonus2, LevelData.panelWidth, enemyStats);
            }

            // Pages here hold three lines, rounded up, e.g. 7 lines give 3 pages.
            pageCount = (bestScore % 3 == 0) ? bestScore / 3 : bestScore / 3 + 1;

            highlightStart = 0;
            highlightEnd   = 3;
            menuVisible = false;
        }
        // textDirty was just cleared above, so after a re-layout the scene repaints only during
        // the first four ticks or while eventTimer runs.
        if (menuVisible || eventTimer > 0 || animTick < 5) {
            paintGame();
            drawStatusBar();
        }

        int rowType;
        if (canAward) {
            rowType = 4;
        } else {
            // Any comboCount2 outside 3 to 7 falls through to the eighth table.
            rowType = (beatCounter == 3)  ? LevelData.typeRowAlt3[cursorIndex]
                     : (beatCounter == 4) ? LevelData.typeRowAlt4[cursorIndex]
                     : (beatCounter == 5) ? LevelData.typeRowAlt5[cursorIndex]
                     : (beatCounter == 6) ? LevelData.typeRowAlt6[cursorIndex]
                     : (beatCounter == 7) ? LevelData.typeRowAlt7[cursorIndex]
                     : LevelData.typeRowAlt8[cursorIndex];
        }

        // Row types other than 0, 1, 2 and 4 draw no arrow.
        switch (rowType) {
            case 1:
                trafficBoxIcon(0, screenHeight - 40 - 20 - arrowRightImage.getHeight());
                break;
            case 2:
            case 4:
                quoteMode(screenWidth - arrowDownImage.getWidth(),
                              (screenHeight - 40 - 20) - arrowDownImage.getHeight());
                break;
            case 0:
                drawTutorialLight(0, screenHeight - 40 - 20 - iconLeftImage.getHeight());
                break;
            default:
                break;
        }

        showEventMessages();
    }

    public final void drawStatusBar() {
        // The background stops 52 pixels above the bottom edge, leaving room for the text strip.
        drawClippedImage(backgroundImage, 0, 0, screenWidth, screenHeight - 32 - 20, 0, 0);
        // The strip starts 13 pixels above the background edge and is 65 tall, so it reaches the
        // bottom edge exactly: (H - 52 - 13) + 65 = H.
        fillRect(0, (screenHeight - 32 - 20) - 13, screenWidth, 65, packRgb(0, 0, 0));
        // Awarding is only kept when comboCount2 is a multiple of 3, matching the whole-number
        // characterIndex above.
        if (beatCounter % 3 != 0) {
            canAward = false;
        }
        TextRenderer.setStyle(0);
        int xPos = (screenWidth - LevelData.panelWidth) / 2;
        int yPos = screenHeight - 31 - 16 - 13;
        drawList(xPos, yPos);
    }

    public final void drawResultScreen() {
        if (menuState == 100) {
            // highlightEnd is reused here as the row count of text 46 wrapped at 138 pixels; each
            // row adds 14 pixels to the window height.
            highlightEnd = ShapeRenderer.wrapText(
                    ShapeRenderer.lines, textOf(46), 138);
            fillBlock(0, 0, screenWidth, screenHeight, packRgb(40, 100, 150));
            int xPos = (screenWidth - 158) / 2;
            int yPos = 30 + offsetY - 16;
            drawWindow(0, xPos, yPos, 158, 32 + highlightEnd * 14, 0, 0, 0, 0, 0);
            drawImage(faceSheet, xPos - 14, yPos - 19);
            TextRenderer.setStyle(0);
            ShapeRenderer.drawPageWrapped(xPos + 12, offsetY - 16 + 34 + 7, 0x2E, 0x66, 0xE);
            showEventMessages();
        } else {
            // Stays 0 when comboCount2 is outside 1 to 15, so the left icon is drawn.
            int rowType = 0;
            if (menuVisible) {
                menuState = 0;
                pageCount = 0;
                bestScore = measureText(textBuffer,
                        textOf(LevelData.chapterOffsets[beatCounter - 1] + cursorIndex),
                        bonus2, LevelData.panelWidth, enemyStats);
                pageCount = (bestScore % 3 == 0) ? bestScore / 3 : bestScore / 3 + 1;
                highlightStart = 0;
                highlightEnd = 3;
                menuVisible = false;
            }

            drawMenuBackdrop();

            switch (beatCounter) {
                case 1:
                    rowType = LevelData.typeRow1[cursorIndex];
                    break;
                case 2:
                    rowType = LevelData.typeRow2[cursorIndex];
                    break;
                case 3:
                    rowType = LevelData.typeRow3[cursorIndex];
                    break;
                case 4:
                    rowType = LevelData.typeRow4[cursorIndex];
                    break;
                case 5:
                    rowType = LevelData.typeRow5[cursorIndex];
                    break;
                case 6:
                    rowType = LevelData.typeRow6[cursorIndex];
                    break;
                case 7:
                    rowType = LevelData.typeRow7[cursorIndex];
                    break;
                case 8:
                    rowType = LevelData.typeRow8[cursorIndex];
                    break;
                case 9:
                    rowType = LevelData.typeRow9[cursorIndex];
                    break;
                case 10:
                    rowType = LevelData.typeRow10[cursorIndex];
                    break;
                case 0xb:
                    rowType = LevelData.typeRow11[cursorIndex];
                    break;
                case 0xc:
                    rowType = LevelData.typeRow12[cursorIndex];
                    break;
                case 0xd:
                    rowType = LevelData.typeRow13[cursorIndex];
                    break;
                case 0xe:
                    rowType = LevelData.typeRow14[cursorIndex];
                    break;
                case 0xf:
                    rowType = LevelData.typeRow15[cursorIndex];
                    break;
            }

            switch (rowType) {
                case 0:
                    drawTutorialLight(0, contentBottom - iconLeftImage.getHeight());
                    break;
                case 1:
                    trafficBoxIcon(screenWidth - arrowRightImage.getWidth(),
                                   contentBottom - arrowRightImage.getHeight());
                    break;
                case 2:
                    quoteMode(screenWidth - arrowDownImage.getWidth(),
                                  contentBottom - arrowDownImage.getHeight());
                    break;
            }
        }

        showEventMessages();
    }

    public final void drawMenuBackdrop() {
        drawClippedImage(backgroundImage, 0, 0, screenWidth, screenHeight - 32 - 20, 0, 0);
        fillRect(0, (screenHeight - 32 - 20) - 13, screenWidth, 65, packRgb(0, 0, 0));
        TextRenderer.setStyle(0);
        drawList((screenWidth - LevelData.panelWidth) / 2, screenHeight - 31 - 16 - 13);
    }

    public final void drawProgressPanel() {

        // Slot state is reset before anything is drawn when an award is pending.
        initSlots();

        int pulseSize = 0;

        int panelX, panelY;

        int fillWidth;
        if (canAward) {
            slotLevels[0] = 0;
            slotLevels[1] = 0;
            flags[0] = false;
            flags[1] = false;
            characterSlot = 0;
            cursorIndex = 0;
        }

        // Slide-in offset for the first animation ticks
        pulseSize += animTick == 1 ? 60 : (
                (animTick == 2) ? 30 : (
                        (animTick == 3) ? 15 : (
                                (animTick == 4) ? 7 : 0
        )));

        pulseSize -= 20;
        // offsetX and offsetY are shared with other panels, so every shift made here is undone at
        // the end of the method; keep the pairs balanced when adding steps.
        offsetX -= 5;
        offsetY += pulseSize;

        drawClippedImage(progressImage, 0, 108, 32, 36, offsetX + 100, (offsetY + 10) -36+32-2);
        panelX = (screenWidth - 154)/2;
        panelY = offsetY + 32+6;
        drawWindow(0, panelX, panelY, 154, 130, 0, 0,0,0,0);
        drawImage(faceSheet, panelX - 14, panelY - 19);
        drawTwoLineText(textOf(375), panelX + 13, panelY - 38);

        offsetY += 3;
        TextRenderer.setStyle(0);
        String stateString = textOf(32);
        panelX = (screenWidth - 154)/2 + 8;
        panelY = offsetY + 32+6+11;
        TextRenderer.drawString(screenGraphics, panelX, panelY, stateString, 0, 3);
        fillWidth = TextRenderer.stringWidth(String.valueOf(new StringBuffer().append(noteIndex).toString()));
        // Subtracting -5 adds 5, so the split point is offsetX + 88: the count ends there and
        // "/capacity" starts there.
        panelX = offsetX + 78 - -5;
        panelX += 5;
        TextRenderer.setStyle(0);
        drawText(panelX - fillWidth, offsetY + 32+6 + 11, String.valueOf(new StringBuffer().append(noteIndex).toString()));
        TextRenderer.setStyle(1);
        drawText(panelX, offsetY + 32+6 + 11, String.valueOf(new StringBuffer().append('/').append(capacity).toString()));

        offsetY += 3;

        panelY = offsetY + 32+6+25;
        // The bar is clamped at its full 124 pixels once noteIndex reaches capacity; otherwise it
        // multiplies before dividing so small counts do not truncate to 0, e.g. 3 of 8 gives 46.
        // capacity must not be 0.
        fillWidth = noteIndex / capacity >= 1? 124 : 124 * noteIndex / capacity;
        drawGradientBar(panelY, fillWidth);
        // The marker follows the bar's right end, at offsetX - 8 + fillWidth.
        panelX = offsetX + 5 + 3 -16+ fillWidth;
        drawClippedImage(spriteSheet, 0, 12, 12, 12, panelX-1, (offsetY + 32+6+25+2) -16+10);

        offsetY += 3;

        drawLevelBanner(musicTempo, offsetY + 32+6+25+3+6);

        for (int i = 0; i < 5; i++)
            drawSlot(i, 0);

        // Each completed group of three fills one slot with state 3, e.g. musicTempo 8 fills slots
        // 0 and 1.
        for (int i = 0; i < (musicTempo - 1) / 3; i++)
            drawSlot(i, 3);

        // The next slot gets the remainder as its state, e.g. musicTempo 8 draws slot 2 with state
        // 1; a remainder of 0 draws nothing.
        for (int i = (musicTempo - 1) / 3, j = 0; j < (musicTempo - 1) % 3; j++)
            drawSlot(i, (musicTempo - 1) % 3);

        if (combo < 1) {
            drawMessageBox(381, screenHeight);
            drawMessageBox(383, screenHeight);
        }
        // Undoes the three 3-pixel steps above.
        offsetY -= 9;

        offsetX -= -5;
        offsetY += -pulseSize;

    }

    public final void drawGradientBar(int y, int filled) {
        int xPos = (screenWidth - 124) / 2;

        // Dark outline one pixel larger than the bar on every side.
        fillRect(xPos - 1, y - 1, 124+2, 5+1, packRgb(0, 0, 0x9F));

        // Red to yellow over the first half, yellow to green over the second
        for (int x = 0; x < filled; x++) {
            if (x < filled / 2)
                drawLineRgb(xPos + x, y, xPos + x, y + 6 - 3,
                        colorStart[0] + (colorMid[0] - colorStart[0]) * x * 2 / filled,
                        colorStart[1] + (colorMid[1] - colorStart[1]) * x * 2 / filled,
                        colorStart[2] + (colorMid[2] - colorStart[2]) * x * 2 / filled);
            else
                drawLineRgb(xPos + x, y, xPos + x, y + 6 - 3,
                        colorMid[0] + (colorEnd[0] - colorMid[0]) * (x - filled / 2) * 2 / filled,
                        colorMid[1] + (colorEnd[1] - colorMid[1]) * (x - filled / 2) * 2 / filled,
                        colorMid[2] + (colorEnd[2] - colorMid[2]) * (x - filled / 2) * 2 / filled);
        }

        // Twenty single-pixel tick marks, one every 6 pixels: (124 - 4) / 6 = 20.
        for (int i = 0; i < (124-4)/6; i++) {
            drawLineRgb(4+xPos + 6 * i + 2, y + 6 - 3, 4+xPos + 6 * i + 2, y + 6 - 3, 0, 0, 0x9F);
        }
    }

    public final void drawLevelBanner(int level, int y) {
        int xPos = (screenWidth - 126) / 2;
        // Two overlapping rectangles form a 126 by 16 box with each corner pixel left out.
        fillRect(xPos + 1, y, 126 - 2, 16, packRgb(0, 0, 0x9F));
        fillRect(xPos, y + 1, 126, 16 - 2, packRgb(0, 0, 0x9F));
        TextRenderer.setStyle(0);
        // Every three levels share one text, e.g. levels 1 to 3 use text 77 and 4 to 6 use 78.
        String text = textOf(77 + ((level - 1) / 3));
        int x = (screenWidth - TextRenderer.stringWidth(text)) / 2;
        ShapeRenderer.drawString(x + 1, y + 3, text);
    }

    public final void drawStatsPanel() {

        int panelWidth = 154;
        int panelHeight = 90;
        int spacer = 31;

        int pulseSize = animTick == 1 ? 60 : (
                (animTick == 2) ? 30 : (
                        (animTick == 3) ? 15 : (
                                (animTick == 4) ? 7 : 0
        )));
        offsetY += pulseSize;

        drawClippedImage(progressImage, 0, 108, 32, 36, offsetX + 100, (offsetY + 10) -36+32-2);
        int x = (screenWidth - panelWidth)/2;
        int y = offsetY + 32+6+1;
        drawWindow(0, x, y, panelWidth, panelHeight,0, offsetX+3+6 -8-9, offsetY+52+28+2,panelWidth-8-8, spacer);
        drawImage(faceSheet, x - 14, y - 19);
        drawTwoLineText(textOf(375), x + 13, y - 38);
        offsetY += 2;

        TextRenderer.setStyle(0);

        ShapeRenderer.drawPageWrapped(offsetX + 2, offsetY + 52, 16, 74, 14);

        ShapeRenderer.drawPageWrapped(offsetX + 2, offsetY + 52 + 28 + 5, 17, 74, 14);

        String nameString = String.valueOf(new StringBuffer().append(textOf(15)).append(' ').append(ammoReserve).toString());
        // Right-aligns the label so that it ends at x 176.
        x = 176 - TextRenderer.stringWidth(nameString);
        y = offsetY + 52;
        ShapeRenderer.drawString(x, y, nameString);

        // bestScore3 only ever rises to the current ammoReserve.
        if (ammoReserve > bestScore3)
            bestScore3 = ammoReserve;

        TextRenderer.setStyle(0);
        nameString = String.valueOf(new StringBuffer().append(textOf(15)).append(' ').append(bestScore3).toString());
        x = 176 - TextRenderer.stringWidth(nameString);
        y = offsetY + 52 + 28 + 5;
        ShapeRenderer.drawString(x, y, nameString);

        if (combo < 1) {
            drawMessageBox(381, screenHeight);
            drawMessageBox(383, screenHeight);
        }

        offsetY -= 2;
        offsetY -= pulseSize;

        if (animTick == 1) {
            if (bestScore3<ammoReserve)
                bestScore3 = ammoReserve;
            // Runs on every frame that has animTick 1.
            Achievements.unlock(1 );
        }
    }

    public final void drawWindow(int style, int x, int y, int width, int height, int stripeY, int innerX, int innerY, int innerWidth, int innerHeight) {
        // Styles 0 and 1 are swapped; any other style passes through unchanged.
        if (style == 0 || style == 1) {
            style = 1 - style;
        }

        drawCellBackground(screenGraphics, style, x, y, width, height);
        drawNineSlice(screenGraphics, style, x, y, width, height);

        // A stripeY of 0 means no stripe. Twenty 3-pixel dashes every 6 pixels; starting at -2
        // places the first at offsetX + 1.
        if (stripeY != 0) {
            for (int i = -2; i < 18; i++) {
                drawLineRgb(offsetX + 13 + i * 6, stripeY, offsetX + 16 + i * 6, stripeY, 0, 0, 0x9F);
            }
        }

        // A zero inner width or height skips the inner box entirely.
        if (innerWidth == 0 || innerHeight == 0) {
            // skip inner area drawing if dimensions are zero
        } else if ((screenState == 12295) && ((screenState != 12295) || (blockMode != 1))) {
            // The fill and side lines leave the four corner pixels open, rounding the box.
            fillRect(innerX + 1, innerY, innerWidth - 2, innerHeight, packRgb(0, 0, 0));
            drawLineRgb(innerX, innerY + 1, innerX, innerY + innerHeight - 2, 0, 0, 0);
            drawLineRgb(innerX + innerWidth - 1, innerY + 1, innerX + innerWidth - 1, innerY + innerHeight - 2, 0, 0, 0);
        } else {
            fillRect(innerX + 1, innerY, innerWidth - 2, innerHeight, packRgb(60, 60, 120));
            drawLineRgb(innerX, innerY + 1, innerX, innerY + innerHeight - 2, 60, 60, 120);
            drawLineRgb(innerX + innerWidth - 1, innerY + 1, innerX + innerWidth - 1, innerY + innerHeight - 2, 60, 60, 120);
        }

        if (style == 2) {
            TextRenderer.setStyle(2);
            int stringWidth = 126-4-TextRenderer.stringWidth(textOf(getStateIcon()));
            // When the title leaves less than 28 of the 122 pixels free, it is moved left by half
            // of the shortfall.
            if (stringWidth < 28) {
                x -= ((28 - stringWidth) / 2);
            }
            drawText(x + 17, y + 7, textOf(getStateIcon()));
        }
    }

    public final void drawSummaryPanel() {

        int pulseSize = 0;
        int labelWidth = 0;

        // Slide in while the panel opens, slide out while it closes
        if (menuState == 0) {
            pulseSize += animTick == 1 ? 60 : (
                    (animTick == 2) ? 30 : (
                            (animTick == 3) ? 15 : (
                                    (animTick == 4) ? 7 : 0
            )));
        } else if (menuState == 1) {
            // The closing slide moves up faster each tick, reaching -240 at tick 7.
            pulseSize += animTick == 1 ? -5 : (
                    (animTick == 2) ? -10 : (
                            (animTick == 3) ? -20 : (
                                    (animTick == 4) ? -40 : (
                                            (animTick == 5) ? -60 : (
                                                    (animTick == 6) ? -120 : (
                                                            (animTick == 7) ? -240 : 0
            ))))));
        }

        offsetY += pulseSize;
        offsetY += -17;

        // Animation frames advance once every three ticks.
        int tickDivOffset = animTick / 3;
        int contentWidth = 150;
        int panelX = (screenWidth - contentWidth)/2;
        int panelY = offsetY + 32+6;

        int panelHeight = 36 + (50) + (18+16);

        int contentOffset = offsetX + 10;
        drawWindow(0, panelX, panelY, 150, panelHeight,offsetY + 109+15+4, contentOffset, offsetY + 113+6+14, 100, 17);
        drawImage(faceSheet, panelX - 14, panelY - 19);
        drawTwoLineText(textOf(374), panelX + 13, panelY - 38);
        panelX = offsetX+55;

        drawClippedImage(spriteSheet, 0, 12, 12, 12, panelX+1, offsetY + 32+6+11);
        // Phase 3 of the four draws only the base sprite.
        if (tickDivOffset % 4 == 0)
            drawClippedImage(spriteSheet, 14, 11, 8, 9, panelX+1,offsetY + 32+6+11);
        else if (tickDivOffset % 4 == 1)
            drawClippedImage(spriteSheet, 22, 11, 10, 10, panelX+1+1,offsetY + 32+6+11);
        else if (tickDivOffset % 4 == 2)
            drawClippedImage(spriteSheet, 34, 11, 7, 8, panelX+1+6,offsetY + 32+6+11+3);

        // Alternates the two digit images every 5 ticks.
        if ((animTick % 10) < 5)
            drawClippedImage(digitImage, 15, 0, 15, 22, panelX+1,offsetY + 61 + 5);
        else
            drawClippedImage(digitImage, 0, 0, 15, 22, panelX+1,offsetY + 61 + 5);

        panelY = offsetY + 80 + 10;

        drawClippedImage(spriteSheet, 59, 7, 18, 18, panelX, panelY);

        // Only steps 0 to 3 of the seven-step cycle draw sprites; every indexed table must hold at
        // least four entries.
        int spriteFrame = tickDivOffset % 7;
        if (spriteFrame <= 3) {
            drawClippedImage(spriteSheet, 12 + barWidths[spriteFrame], 0, markerWidths[spriteFrame], 7, panelX + dotOffsetsX[spriteFrame], panelY + dotWidths[spriteFrame]);
            drawClippedImage(spriteSheet, 12 + animOffsets[spriteFrame], 0, barHeights[spriteFrame], 7, panelX + barTops[spriteFrame], panelY + delayTable[spriteFrame]);
        }

        // Bobs the icons one pixel on every other frame.
        int throbberOffset = ((tickDivOffset% 2) == 0) ? 1 : 0;

        drawClippedImage(iconSheet, 0, 0, 14, 9, panelX, offsetY + 99 - throbberOffset + 15);
        drawClippedImage(iconSheet, 42, 1, 12, 9, panelX + 1, offsetY + 100 - throbberOffset + 15);
        for (int i = 0; i < 5; i++) {
            // Drops the fifth row 3 pixels below the 21-pixel spacing.
            if (i == 4)
                labelWidth = 3;

            TextRenderer.setStyle(0);
            ShapeRenderer.drawString(offsetX + 38, offsetY + 51 + i * 21 + labelWidth, "P");
            if (beatCounter > 1) {
                TextRenderer.setStyle(1);
                ShapeRenderer.drawString(offsetX + 101, offsetY + 51 + (i * 21) + labelWidth, "P");
            }
        }

        drawValueLabel(30, 51, bannerTimer, 0);
        if (beatCounter > 1) drawValueLabel(93, 51, coins, 1);
        // Tens are dropped before multiplying, e.g. countA 47 with multiplier 2 gives 8.
        barSpeed = (countA / 10) * multiplier;
        drawValueLabel(30, 114, barSpeed, 0);
        if (beatCounter > 1) {
            bonusTable[0] = (countB / 10) * multiplier;
            drawValueLabel(93, 114, bonusTable[0], 1);
        }
        drawValueLabel(30, 72, barTimer, 0);
        if (beatCounter > 1) drawValueLabel(93, 72, bonusTable[1], 1);
        drawValueLabel(30, 93, barCount, 0);
        if (beatCounter > 1) drawValueLabel(93, 93, bonusTable[2], 1);
        // Totals count up while the panel opens
        if ((animTick <= 4) && (menuState == 0)) {
            drawValueLabel(30, 138, 0, 0);
        } else if ((((animTick - 4) * 5) < (bannerTimer + barSpeed + barTimer + barCount)) && (menuState == 0))
            drawValueLabel(30, 138, (animTick - 4) * 5, 0);
        else {
            drawValueLabel(30, 138, bannerTimer + barSpeed + barTimer + barCount, 0);
        }
        if (beatCounter > 1) {
            if ((animTick <= 4) && (menuState == 0)) {
                drawValueLabel(93, 138, 0, 1);
            } else if ((((animTick - 4) * 5) < (coins + bonusTable[0] + bonusTable[1] + bonusTable[2])) && (menuState == 0)) {
                drawValueLabel(93, 138, (animTick - 4) * 5, 1);
            } else {
                drawValueLabel(93, 138, coins + bonusTable[0] + bonusTable[1] + bonusTable[2], 1);
            }
        }
        TextRenderer.setStyle(2);
        // Restores offsetY from the slide and the -17 shift.
        offsetY -= pulseSize;

        offsetY += 17;
    }

    public final void drawValueLabel(int x, int y, int value, int index) {
        // Even indexes use style 0 and odd ones style 1.
        int colorIndex = index % 2;
        TextRenderer.setStyle((colorIndex == 0) ? 0 : 1);
        int width = TextRenderer.stringWidth(String.valueOf(new StringBuffer().append(value).toString()));
        // Right-aligns the value so that it ends 6 pixels right of offsetX + x.
        drawText((offsetX + x) - width+6, offsetY + y, String.valueOf(new StringBuffer().append(value).toString()));
        // Indexes 2 and up add a "+" sign 8 pixels left of the value.
        if (index >= 2) {
            TextRenderer.setStyle(0);
            width = TextRenderer.stringWidth(String.valueOf(new StringBuffer().append(value).toString()));
            drawText((offsetX + x) - width - 8, offsetY + y, "+");
        }
    }

    public final void redrawAll()
    {
        paintGame();
        drawRoundPanel();
    }

	public final void drawRoundPanel() {
		initSlots();
		offsetY += 13;
		if (animTick == 0)
			Achievements.setPending(0);
		drawImage(backgroundImage, 0, 0);
		int w = 154, h = 140;
		int x = (screenWidth - w) / 2, y = offsetY + 3;
		drawWindow(0, x, y, w, h, offsetY + 30, 0, 0, 0, 0);
		if (finishedFlag2)
			drawTwoLineText(textOf(373) + " !", x + 13, y - 38);
		drawImage(bossImage, x - 14, y - 19);
		offsetX += 0;
		offsetY += 3;
		int num1 = offsetX, num2 = offsetY + 13;
		num1 += 5;
		drawLevelBadge(beatStep, num1, num2);
		String zhuan = textOf(32);
		TextRenderer.drawString(screenGraphics, x + 8, offsetY + 35, zhuan, 0, 3);
		// The shown progress climbs toward noteIndex by capacity/20 per frame and never passes it.
		// With capacity 200 it rises 10 per frame, so a full bar takes 20 frames.
		if (noteIndex > displayedProgress)
			displayedProgress += capacity / 20;
		if (displayedProgress >= noteIndex)
			displayedProgress = noteIndex;
		int dc = displayedProgress > capacity ? capacity : displayedProgress;
		int wp = TextRenderer.stringWidth(dc + "");
		int numR = offsetX + 78, numY = offsetY + 35;
		numR += 5;
		TextRenderer.setStyle(0);
		drawText(numR - wp, numY, dc + "");
		TextRenderer.setStyle(1);
		drawText(numR, numY, "/" + capacity);
		if (displayedProgress >= capacity)
			displayedProgress = capacity;
		offsetY += 3;
		// Division by capacity, so capacity must be non-zero here. displayedProgress is already
		// clamped to capacity, so the bar is at most 124 px. For example, progress 50 of capacity
		// 200 gives 31 px.
		int hpWidth = 124 * displayedProgress / capacity;
		drawGradientBar(offsetY + 48, hpWidth);
		int maxval = displayedProgress / capacity >= 1 ? 124 : 124 * displayedProgress / capacity;
		int hudX = offsetX + 8 - 16, curX = hudX + maxval - 1;
		int spitY = 12, spitX = 12;
		drawClippedImage(progressImage, 0, spitY, spitX, spitX, curX, offsetY + 44);
		// A remainder of 0 means the last step finished a group of three. The banner keeps showing
		// musicTempo - 3 until animTick 32, and sparkles play between ticks 16 and 48.
		if (finishedFlag2 && (musicTempo - 1) % 3 == 0) {
			if (animTick < 32)
				drawLevelBanner(musicTempo - 3, offsetY + 59);
			else
				drawLevelBanner(musicTempo, offsetY + 59);
			if (animTick == 24) requestState(2);
			if (animTick > 16 && animTick < 48) {
				// source rectangles of the star sparkles
				int[][] spits = new int[][] { { 0, 0, 21, 19 }, { 0, 19, 11, 13 }, { 11, 19, 7, 7 } };
				for (int i = 0; i < spits.length; i++) {
					// Only the large sparkle (index 0) can be skipped, when nextRandom() % 4 is 2
					// or 3; the two small ones are always drawn.
					if (nextRandom() % 4 > 1)
						if (i == 0) continue;
					int spitDX = offsetX + 12 + randomRange(0, 82);
					int spitDY = offsetY + 58 + randomRange(0, 10) - 4;
					// Loaded on first use. A failed load leaves the image null and is retried next
					// frame. The prefix turns "/levelupstar.png" into "/f/levelupstar.png".
					if (glowImage == null)
						try {
							String path = "/levelupstar.png";
							String fullPath = path = (path.startsWith("/") ? "/f" : "/f/") + path;
							System.out.println(path);
							glowImage = Image.createImage(fullPath);
						} catch (Exception e) {
						}
					drawClippedImage(glowImage, spits[i][0], spits[i][1], spits[i][2], spits[i][3], spitDX, spitDY);
				}
			}
		} else drawLevelBanner(musicTempo, offsetY + 59);
		for (int i = 0; i < 5; i++)
			drawSlot(i, 0);
		for (int i = 0; i < (musicTempo - 1) / 3; i++) {
			int x1 = offsetX + rowValues[i], y1 = offsetY + columnValues[i];
			int handx = 4, handy = 4;
			x1 += handx;
			y1 += handy;
			// The newest full slot flashes on animTick 1 and 2 right after a group of three
			// completes.
			if (finishedFlag2 && (musicTempo - 1) % 3 == 0 && i == (musicTempo - 1) / 3 - 1 && animTick == 1) {
				drawClippedImage(hudSprite, 30, 88, 9, 9, x1 + 2, y1 + 4);
			} else if (finishedFlag2 && (musicTempo - 1) % 3 == 0 && i == (musicTempo - 1) / 3 - 1 && animTick == 2) {
				drawClippedImage(hudSprite, 30, 67, 20, 21, x1 - 2, y1 - 1);
			} else {
				drawSlot(i, 3);
			}
		}
		// Partial group: (musicTempo - 1) % 3 pips go into slot (musicTempo - 1) / 3. For example,
		// musicTempo 8 gives two full slots and one pip in slot 2. slotX has five entries, so this
		// index must stay below 5.
		int imusic = (musicTempo - 1) / 3;
		for (int i = 0; i < (musicTempo - 1) % 3; i++) {
			int x1 = offsetX + rowValues[imusic], y1 = offsetY + columnValues[imusic];
			int handx = 4, handy = 4;
			x1 += handx;
			y1 += handy;
			if (finishedFlag2 && (musicTempo - 1) % 3 != 0 && i == (musicTempo - 1) % 3 - 1 && animTick == 1) {
				drawClippedImage(hudSprite, 30, 88, 9, 9, x1 + i * 7, y1 + 2);
			} else if (finishedFlag2 && (musicTempo - 1) % 3 != 0 && i == (musicTempo - 1) % 3 - 1 && animTick == 2) {
				drawClippedImage(hudSprite, 30, 67, 20, 21, x1 + -4 + i * 7, y1 - 4);
			} else {
				drawSlot(imusic, (musicTempo - 1) % 3);
			}
		}
		// Runs once the animated bar is full, or when the round-finished latch is set. Each frame
		// takes exactly one of the next two branches.
		if ((capacity <= displayedProgress && noteIndex >= capacity) || finishedFlag2) {
			// When beatCounter is a multiple of 3, the award screen is opened and its state is
			// reset every frame until fadeIn turns true.
			if (beatCounter % 3 == 0 && fadeIn == false) {
				canAward = true;
				characterIndex = beatCounter / 3;
				characterSlot = 0;
				cursorIndex = 0;
				awards[0] = 0;
				awards[1] = 0;
				flags[0] = false;
				flags[1] = false;
			}
			// Without an award, or once fadeIn is true, the next tempo step is taken.
			// finishedFlag2 latches so musicTempo is raised only once per round.
			if (beatCounter % 3 != 0 || fadeIn == true) {
				if (!finishedFlag2) {
					currentState = 0;
					requestState(14);
					musicTempo++;
					// A seventh tempo step marks the whole run finished.
					if (musicTempo >= 7) finishedFlag = 1;
					animTick = 0;
				}
				finishedFlag2 = true;
				canAward = false;
				fadeIn = false;
			}
			if (finishedFlag2) {
				canAward = false;
				fadeIn = false;
			}
		}
		// This and the next three lines undo the +13, +3 and +3 added to offsetY above. offsetY is
		// a shared static, so any new shift needs a matching undo, and the method must not return
		// early.
		offsetY -= 3;
		offsetY -= 3;
		offsetX -= 0;
		offsetY -= 13;
		showEventMessages();
	}

	// splits the text at the first space (or '|') into two lines
	public final void drawTwoLineText(String str, int x, int y) {
		// Character 32 is a space. A space takes priority, and '|' is used only when the text has
		// no space.
		int i = str.indexOf(32), i2 = str.indexOf('|');
		if (i == -1 && i2 != -1) i = i2;
		String row1 = i != -1 ? str.substring(0, i) : str;
		String row2 = null;
		if (i > -1) row2 = " " + str.substring(i + 1);
		y += 36 - TextRenderer.font.spacing * 2;
		// Single-line text is shifted right 3 and down one line so it sits in the second line's
		// place.
		if (row2 == null) {
			x += 3;
			y += TextRenderer.lineHeight();
		}
		TextRenderer.setStyle(0);
		drawText(x, y, row1);
		if (row2 != null) {
			y += TextRenderer.lineHeight();
			TextRenderer.setStyle(0);
			drawText(x, y, row2);
		}
		// Bold is restored to 1 for later callers.
		TextRenderer.setStyle(1);
	}

	public final void initSlots() {
		// Built once. Five slots lie 20 px apart on alternating rows 85 and 101.
		if (rowValues != null) return;
		int num = 5;
		rowValues = new int[num];
		columnValues = new int[num];
		for (int i = 0; i < num; i++) {
			rowValues[i] = 10 + i * 20;
			columnValues[i] = 85 + (i % 2) * 16;
		}
	}

	public final void drawSlot(int i, int type) {
		int x = offsetX + rowValues[i], y = offsetY + columnValues[i];
		if (screenState == 12297) y += 12;
		// Type 0 draws only the frame. Types 1 and 2 add a partial pip. Type 3 uses the other
		// frame and the full pip.
		int bx = type < 3 ? 0 : 21, dx = 42 + (type > 1 ? 0 : 9), dy = type == 3 ? 0 : 18;
		drawClippedImage(buttonSheet, bx, 0, 21, 30, x, y);
		if (type > 0) drawClippedImage(buttonSheet, dx, dy, 9, 18, x + 6, y + 8);
	}

	// twelve stages per chapter
	public final void drawLevelBadge(int i, int x, int y) {
		// Worked values: 12 gives "1. … 12.", 13 gives "2. … 1.", and 0 gives "0. … 12.".
		if (i > 9999) i = 9999;
		int chapter = i / 12;
		int stage = i % 12 == 0 ? 12 : i % 12;
		chapter++;
		if (stage == 12) chapter--;
		TextRenderer.setStyle(2);
		drawText(x, y, chapter + ". " + getTitleLeft() + "  " + stage + ". " + getTitleSuffix());
	}

	public final void scoreEntity(int i) {
		// Grade by remaining value: up to 37 gives grade 2 and +2 bannerTimer, 38 to 74 gives
		// grade 1 and +1, and anything above gives grade 0.
		if (cells[i][8] * 16 / 100 <= 5) {
			countA++;
			bannerTimer += 2;
			cells[i][11] = 2;
		} else if (cells[i][8] * 16 / 100 <= 11) {
			dialogY++;
			bannerTimer++;
			cells[i][11] = 1;
		} else {
			dialogWidth++;
			cells[i][11] = 0;
		}
		// Column 9 links to another entity, -1 meaning none. The linked entity inherits 2/3 of the
		// value up to beat 6, 3/4 after. For example, 60 passes on 40 or 45.
		if (cells[i][9] != -1) {
			if (beatCounter <= 6) cells[cells[i][9]][8] = cells[i][8] * 2 / 3;
			else cells[cells[i][9]][8] = cells[i][8] * 3 / 4;
		}
		cells[i][8] = 0;
	}

	public final void drawEntityBubble(int i) {
		if (screenState != 12292 || (screenState == 12292 && (mode == 3 || mode == 4))) {
			// Column 0 selects the bubble shape (1 to 4), columns 4 and 7 give x and y, and column
			// 11 is the grade, which must be 0 to 2.
			if (cells[i][0] == 1) {
				drawClippedImage(bubbleSheet, 14 + (2 - cells[i][11]) * 16, 33, 16, 21, cells[i][4] - 1 - 1, cells[i][7] - 1 - 1);
				drawClippedImage(bubbleSheet, 46, 54, 17, 14, cells[i][4] - 4, cells[i][7] - 6);
				drawClippedImage(bubbleSheet, 22 - cells[i][11] * 11, 84, 11, 7, cells[i][4] - 4 + 2 + 1, cells[i][7] - 6 + 3 - 1);
			} else if (cells[i][0] == 2) {
				drawClippedImage(bubbleSheet, 0 + (2 - cells[i][11]) * 21, 68, 21, 16, cells[i][4] - 1 - 1, cells[i][7] - 1 - 1);
				drawClippedImage(bubbleSheet, 46, 54, 17, 14, cells[i][4] - 6, cells[i][7] - 6);
				drawClippedImage(bubbleSheet, 22 - cells[i][11] * 11, 84, 11, 7, cells[i][4] - 6 + 2 + 1, cells[i][7] - 6 + 3 - 1);
			} else if (cells[i][0] == 3) {
				drawClippedImage(bubbleSheet, 14 + (2 - cells[i][11]) * 16, 33, 16, 21, cells[i][4] - 1 - 1, cells[i][7] - 1 - 1);
				drawClippedImage(bubbleSheet, 46, 54, 17, 14, cells[i][4] - 4, cells[i][7] - 8);
				drawClippedImage(bubbleSheet, 22 - cells[i][11] * 11, 84, 11, 7, cells[i][4] - 4 + 2 + 1, cells[i][7] - 8 + 3 - 1);
			} else if (cells[i][0] == 4) {
				drawClippedImage(bubbleSheet, 0 + (2 - cells[i][11]) * 21, 68, 21, 16, cells[i][4] - 1 - 1, cells[i][7] - 1 - 1);
				drawClippedImage(bubbleSheet, 46, 54, 17, 14, cells[i][4] + 8, cells[i][7] - 6);
				drawClippedImage(bubbleSheet, 22 - cells[i][11] * 11, 84, 11, 7, cells[i][4] + 8 + 2 + 1, cells[i][7] - 6 + 3 - 1);
			}
		}
	}

	public final void updateEntity3(int i) {
		if (screenState != 12292 && screenState != 4121 || (screenState == 12292 && mode == 3 && comboCount2 != 32)) {
			if (cells[i][8] > 0) {
				if (cells[i][8] > 100) drawVehicleHealth(i, 100, 0);
				else drawVehicleHealth(i, cells[i][8], 0);
			}
			// Only exact multiples of 15 from 105 upward cost bannerTimer, so the value must step
			// through them to trigger.
			if (cells[i][8] >= 100 && cells[i][8] % 15 == 0) {
				requestState(5);
				if (screenState == 12293 && beatCounter > 9) {
					bannerTimer--;
				} else bannerTimer -= 2;
				// Reaching zero means defeat, except in state 12292 where the timer is only
				// clamped.
				if (bannerTimer <= 0) {
					bannerTimer = 0;
					if (screenState != 12292) {
						requestState(24);
						screenState = 12297;
						animTick = 0;
						Achievements.onDefeat();
					}
				}
			}
		}
	}

	public final void drawStatusScene() {
		// screen shake offsets
		int[][] pos = { { -1, -1 }, { 1, 1 }, { 1, -1 }, { -1, 1 }, { 1, 1 }, { -1, -1 }, { 1, -1 }, { -1, 1 } };
		if (animTick < 5) {
			fillRect(0, 0, screenWidth, screenHeight, packRgb(0, 0, 0));
			if (animTick < 3) {
				drawClippedImage(hudSprite, 0, 67, 30, 30, cursorColumn + (frameIndex - 23) / 2, cursorRow + (animFrame3 - 13) / 2 - 7);
				drawClippedImage(hudSprite, 0, 0, 59, 17, cursorColumn + (frameIndex - 45) / 2, cursorRow + (animFrame3 - 13) / 2);
			} else {
				drawClippedImage(hudSprite, 0, 67, 30, 30, cursorColumn + (frameIndex - 45) / 2 + 5, cursorRow - 24 + 14);
				drawClippedImage(hudSprite, 0, 67, 30, 30, cursorColumn + (frameIndex - 45) / 2 + 27, cursorRow + animFrame3 - 14);
				drawClippedImage(hudSprite, 0, 0, 59, 17, cursorColumn + (frameIndex - 45) / 2 + 6, cursorRow + (animFrame3 - 13) / 2);
			}
		} else {
			if (animTick == 10) {
				currentState = 0;
				requestState(5);
			}
			// Shake offset cycles through the eight entries by animTick.
			drawClippedImage(backgroundImage, 0, 0, screenWidth, screenHeight, pos[animTick % 8][0], pos[animTick % 8][1]);
			updateActors(cursorIndex2);
			// The scene ends once state 5 is current after tick 13, or after tick 30 regardless.
			if (currentState == 5 && animTick > 13 || animTick > 30) {
				if (screenState == 4120) {
					initLevel(beatCounter);

					if(ammoReserve ==0)
						screenState = 12293;
					else
						screenState = 12294;
					// Damage costs a third of its value from the timer. For example, damage 30
					// takes 10.
					bannerTimer -= damage / 3;
					if (bannerTimer <= 0) {
						bannerTimer = 0;
						requestState(24);
						screenState = 12297;
						animTick = 0;
						Achievements.onDefeat();
					} else {
						if (animFrame2 == 0) requestState(6);
						else if (animFrame2 == 1) requestState(9);
						else if (animFrame2 == 2) requestState(18);
						else if (animFrame2 == 3) requestState(8);
					}
					bonusActive = 0;
					bonusTimer = 0;
				} else {
					initLevel(beatCounter);
					screenState = 12292;
					comboCount2 = 100;
					animTick = 0;
				}
			} else {
				if (animTick % 3 == 2) {
					drawClippedImage(hudSprite, 0, 17, 51, 50, cursorColumn + (frameIndex - 39) / 2, cursorRow + (animFrame3 - 38) / 2);
				} else if (animTick % 3 == 0) {
					drawClippedImage(hudSprite, 30, 67, 20, 21, cursorColumn + frameIndex / 2 - 15, cursorRow + animFrame3 / 2 - 16);
					drawClippedImage(hudSprite, 30, 67, 20, 21, cursorColumn + frameIndex / 2 + 0, cursorRow + animFrame3 / 2 - 16);
					drawClippedImage(hudSprite, 30, 67, 20, 21, cursorColumn + frameIndex / 2 - 15, cursorRow + animFrame3 / 2 + 0);
					drawClippedImage(hudSprite, 30, 67, 20, 21, cursorColumn + frameIndex / 2 + 0, cursorRow + animFrame3 / 2 + 0);
				} else if (animTick % 3 == 1) {
					drawClippedImage(hudSprite, 30, 67, 20, 21, cursorColumn + frameIndex / 2 - 20, cursorRow + animFrame3 / 2 - 21);
					drawClippedImage(hudSprite, 30, 67, 20, 21, cursorColumn + frameIndex / 2 + 5, cursorRow + animFrame3 / 2 - 21);
					drawClippedImage(hudSprite, 30, 67, 20, 21, cursorColumn + frameIndex / 2 - 20, cursorRow + animFrame3 / 2 + 5);
					drawClippedImage(hudSprite, 30, 67, 20, 21, cursorColumn + frameIndex / 2 + 5, cursorRow + animFrame3 / 2 + 5);
				}
			}
		}
	}

	public final void drawMenuTitle() {
		TextRenderer.setStyle(0);
		if (mode == 1) {
			if (comboCount2 >= 0 && comboCount2 <= 4) drawTitleBanner(138 + comboCount2);
			if (comboCount2 == 15) drawTitleBanner(142);
		} else if (mode == 2) {
			if (comboCount2 >= 0 && comboCount2 <= 5) drawTitleBanner(154 + comboCount2);
			else if (comboCount2 == 3) ;
			else if (comboCount2 == 100) drawTitleBanner(160);
			else if (comboCount2 == 101) drawTitleBanner(161);
		} else if (mode == 3) {
			if (comboCount2 >= 0 && comboCount2 <= 7) drawTitleBanner(163 + comboCount2);
			else if (comboCount2 == 100) comboCount2 = 8;
		} else if (mode == 4) {
			if (comboCount2 >= 0 && comboCount2 <= 8) drawTitleBanner(172 + comboCount2);
		}
		if (mode == 1) {
			if (comboCount2 == 16) drawTitleBanner(182);
			else if (comboCount2 == 17) drawTitleBanner(183);
			else if (comboCount2 == 18) drawTitleBanner(184);
			else if (comboCount2 == 19) {
				drawTitleBanner(186);
				comboCount2 = 15;
			}
		}
		if (mode == 1 && comboCount2 == 20) drawTitleBanner(188);
		else if (mode == 2 && comboCount2 >= 50 && comboCount2 <= 60) drawTitleBanner(188);
		else if (mode == 3 && comboCount2 == 32) {
			drawTitleBanner(188);
			bonusLevels[0] = 2;
			bonusLevels[1] = 2;
			bonusLevels[2] = 2;
			bonusLevels[3] = 2;
		} else if (mode == 4 && comboCount2 == 32) drawTitleBanner(190);
	}

	public final void drawTitleBanner(int tid) {
		int x = (screenWidth - LevelData.panelWidth) / 2;
		fillRect(0, screenHeight - 35 - 20, screenWidth, 55, packRgb(0, 0, 0));
		ShapeRenderer.drawPageWrapped(x, screenHeight - 31 - 16, tid, LevelData.panelWidth, 14);
	}

	public final void drawHud() {
		if (canAward) {
			if (cooldown != 0) {
				faceIndex = 1;
				cooldown--;
				if (cooldown < 0) cooldown = 0;
			} else if (autoMode == 1) {
				faceIndex = 1;
			} else if (bannerTimer <= 10) {
				faceIndex = 3;
			} else {
				faceIndex = 0;
			}
		} else if (beatCounter == 1) {
			if (bannerTimer >= 90) {
				faceIndex = 1;
			} else if (autoMode == 1) {
				faceIndex = 1;
			} else if (bannerTimer <= 10) {
				faceIndex = 3;
			} else if (bannerTimer <= 20) {
				faceIndex = 2;
			} else {
				faceIndex = 0;
			}
		} else if (bannerTimer < coins - 5 && autoMode != 1) {
			if (bannerTimer <= 10 && bannerTimer <= coins || bannerTimer <= coins - 20) {
				if (faceIndex != 3) faceIndex = 3;
			} else {
				if (faceIndex != 2) faceIndex = 2;
			}
		} else if (bannerTimer >= 90 && bannerTimer >= coins || bannerTimer >= coins + 20 || autoMode == 1) {
			if (faceIndex != 1) faceIndex = 1;
		} else {
			if (faceIndex != 0) faceIndex = 0;
		}
		// In state 12294 the face follows fixed thresholds instead of the comparison with coins.
		if (screenState == 12294) {
			if (bannerTimer >= 90) {
				faceIndex = 1;
			} else if (bannerTimer >= 70) {
				faceIndex = 0;
			} else if (bannerTimer >= 25) {
				faceIndex = 2;
			} else {
				faceIndex = 3;
			}
		}
		// animTick is reset only when the opponent's face changes, so its animation restarts on
		// each change.
		if (coins >= bannerTimer) {
			if (coins >= 90 && coins >= bannerTimer || coins >= bannerTimer + 20) {
				if (choiceCount != 1) {
					choiceCount = 1;
					animTick = 0;
				}
			} else {
				if (choiceCount != 0) {
					choiceCount = 0;
					animTick = 0;
				}
			}
		} else {
			if (coins <= 10 && coins <= bannerTimer || coins <= bannerTimer - 20) {
				if (choiceCount != 3) {
					choiceCount = 3;
					animTick = 0;
				}
			} else {
				if (choiceCount != 2) {
					choiceCount = 2;
					animTick = 0;
				}
			}
		}
		if (screenState == 12292 && mode == 4) faceIndex = 1;
		boolean flag = screenState == 12297 || screenState == 12304;
		drawCellBackground(screenGraphics, 1, -12, -12, 61, 57);
		drawNineSlice(screenGraphics, 1, -12, -12, 61, 57);
		if (faceIndex == 0) {
			drawClippedImage(faceSheet, 0, 0, 32, 36, 10, 7);
		} else if (faceIndex == 1) {
			drawClippedImage(faceSheet, 0, 36, 32, 36, 9, 7);
		} else {
			// Faces 2 and 3 are the rows below face 1, 36 px apart.
			drawClippedImage(faceSheet, 0, 36 + 36 * (faceIndex - 1), 32, 36, 10, 7);
		}
		// The opponent panel is hidden in states 12292 and 12294, during an award, and on beat 1.
		if (screenState != 12292 && screenState != 12294 && !canAward && beatCounter != 1) {
			drawCellBackground(screenGraphics, 1, screenWidth - 61 + 12, -12, 61, 57);
			drawNineSlice(screenGraphics, 1, screenWidth - 61 + 12, -12, 61, 57);
			int hud_w = 32, px = screenWidth - hud_w, py = 7;
			if (choiceCount == 0) drawClippedImage(faceSheet, 32, 0, 32, 36, px - 10, py);
			else if (choiceCount == 1) drawClippedImage(faceSheet, 32, 36, 32, 36, px - 9, py);
			else drawClippedImage(faceSheet, 32, 36 + 36 * (choiceCount - 1), 32, 36, px - (flag ? 0 : 10), py);
		}
	}

	public final void drawAttemptLabel() {
		TextRenderer.setStyle(1);
		if (screenState == 12292 && comboCount2 == 0) {
			String s = textOf(33) + " " + mode;
			int tdacp = 80, w = TextRenderer.stringWidth(s), h = 20;
			// The box is at least 80 px wide and grows to the text width plus 2.
			if (w + 2 > 80) tdacp = w + 2;
			fillRect((screenWidth - tdacp) / 2, offsetY + 5, tdacp, h, packRgb(0, 0, 0));
			ShapeRenderer.drawWrapped((screenWidth - w) / 2, offsetY + 10, s, screenWidth, 14, true);
		}
	}

	public final void drawCounterBadge() {
		TextRenderer.setStyle(0);
		if (mode == 1) {
			if (comboCount2 > 15 && comboCount2 < 19) {
				int i6 = 3;
				int i5 = 6;
				// Steps 16 to 18 show "1/3" to "3/3". The window starts above the screen so its
				// top border is hidden.
				int i7 = TextRenderer.stringWidth("" + (comboCount2 - 15) + "/" + i6);
				int i1 = screenWidth - i7 - i5 * 3;
				int i2 = -12;
				int i3 = i7 + i5 * 3 + 12;
				int i4 = 36;
				drawWindow(0, i1, i2, i3, i4, 0, 0, 0, 0, 0);
				TextRenderer.setStyle(0);
				drawText(screenWidth - i5 - i7, i5 + 1, "" + (comboCount2 - 15) + "/" + i6);
			}
		} else if (mode == 2) {
			if (comboCount2 > 5 && comboCount2 < 50) {
				int i6 = 20;
				int i5 = 6;
				// Step 6 shows "0/20".
				int i7 = TextRenderer.stringWidth("" + (comboCount2 - 5 - 1) + "/" + i6);
				int i1 = screenWidth - i7 - i5 * 3;
				int i2 = -12;
				int i3 = i7 + i5 * 3 + 12;
				int i4 = 36;
				drawWindow(0, i1, i2, i3, i4, 0, 0, 0, 0, 0);
				TextRenderer.setStyle(0);
				drawText(screenWidth - i5 - i7, i5 + 1, "" + (comboCount2 - 5 - 1) + "/" + i6);
			}
		}
	}

	/*
	* Stories
	*/
	public final void drawStory()
	{
		// Levels 1..14 index storyBackgrounds with levelNumber - 1, and level 15 draws the ending
		// instead. Any other value throws inside the try below, so only the black fill and
		// image_bg get drawn.
		if (beatCounter != 15)
		{
			fillColor = packRgb(0, 0, 0);
			drawShape(0, 0, m_w, m_h, fillColor, 10);
			try
			{
				String name = new StringBuffer().append("/storybg_").append(storyBackgrounds[beatCounter - 1]).append(".png").toString();
				// The name already begins with "/", so the "/f" prefix is used. For level 1,
				// storyBackgrounds[0] is 2 and the path becomes "/f/storybg_2.png".
				String path = name = new StringBuffer(name.startsWith("/") ? "/f" : "/f/").append(name).toString();
				System.out.println(name);
				logo = Image.createImage(path);
				// Centres the picture in the height above a 40 px bottom strip. With m_h 208 and a
				// 128 px picture, y = (208 - 40 - 128) / 2 = 20.
				int y = (m_h - 40 - logo.getHeight()) / 2;
				drawImageInRect(logo, (m_w - logo.getWidth()) / 2, y, -2, 0, 0, logo.getWidth(), logo.getHeight());
				storyBottom = y + logo.getHeight();
				storyWidth = logo.getWidth();
				// Drops the only reference and collects before the next large picture is loaded.
				logo = null;
				System.gc();
			}
			catch (Exception ee) {}
			drawImage(image_bg, 0, 0);
			return;
		}
		// Same 52 px bottom strip (32 + 20) as the hint screen, plus 13 px.
		storyBottom = m_h - 32 - 20 - 13;
		storyWidth = m_w;
		drawEnding();
	}

	/*
	* Dialogs
	*/
	public final void drawDialog()
	{
		fillColor = packRgb(40, 100, 150);
		drawShape(0, 0, m_w, m_h, fillColor, 10);
		int x = (m_w - 150) / 2;
		int y = (m_h - 144) / 2 - 2;
		drawBox(0, x, y, 150, 144);
		fillColor = packRgb(90, 110, 150);
		int panelTop = y + 70;
		drawShape(x + 10, panelTop, 130, 66, fillColor, 10);
		drawShape(x + 10 + 1, panelTop - 1, x + 150 - 10 - 2, panelTop - 1, fillColor, 11);
		drawShape(x + 10 + 1, panelTop + 66, x + 150 - 10 - 2, panelTop + 66, fillColor, 11);
		drawImage(image_bg, 0, 0);
		// Marks the dialog frame as drawn, so drawChoices takes over at state 2.
		menuState = 2;
	}

	/*
	* Choices
	*/
	public final void drawChoices()
	{
		drawImage(image_bg, 0, 0);
		int x = (m_w - 150) / 2;
		int y = (m_h - 144) / 2 - 2 - 26;
		drawMessage(y + 10);
		// blinking selection frame
		if (animTick % 6 < 3 || menuState > 2)
		{
			for (int i = 0; i < 3; i++)
			{
				// choice 0..2 picks a column. Columns are 44 px apart and hold 42 px pointer tiles
				// with a 3 px border.
				fillRect(x + 7 + i + choice * 44, y + 33 - i, 46 - i * 2, 57 + i * 2, packRgb(255, 105, 255));
			}
			for (int i = 0; i < 3; i++)
			{
				fillRect(x + 8 + i + choice * 44, y + 34 - i, 44 - i * 2, 55 + i * 2, packRgb(140, 0, 156));
			}
		}
		int[] nStars = { starsFirst, starsSecond, starsThird };
		for (int i = 0; i < 3; i++)
		{
			// Tiles are taken bottom-up: column i uses the tile at y = (2 - i) * 42.
			drawClippedImage(image_pointers, 0, (2 - i) * 42, 42, 42, x + 9 + i * 44, y + 33);
		}
		y += 8;
		TextRenderer.setStyle(2);
		int star;
		for (star = 0; star < 3; star++)
		{
			String t = new StringBuffer().append(textOf(15)).append(" ").append(nStars[star]).toString();
			// Centres the label on 15 px from the column's text start.
			int off = 15 - TextRenderer.stringWidth(t) / 2;
			fillRect(x + 9 + star * 44, y + 69, 42, 12, packRgb(90, 110, 150));
			drawLineRgb(x + 9 + star * 44, y + 68, x + 9 + star * 44, y + 69, 90, 110, 150);
			drawLineRgb(x + 42 + 8 + star * 44, y + 68, x + 42 + 8 + star * 44, y + 69, 90, 110, 150);
			drawLineRgb(x + 10 + star * 44, y + 69 + 14 - 2, x + 10 + 42 - 3 + star * 44, y + 69 + 14 - 2, 90, 110, 150);
			drawText(x + 16 + star * 44 + off, y + 70, t);
		}
		y += 5;
		if (menuState != 3 && menuState != 4)
		{
			TextRenderer.setStyle(2);
			int textoff = TextRenderer.stringWidth(textOf(37 + choice));
			ShapeRenderer.drawPage((m_w - textoff) / 2, y + 86, 37 + choice);
		}
		TextRenderer.setStyle(0);
		if (choice == 0)
		{
			star = starsFirst;
		}
		else if (choice == 1)
		{
			star = starsSecond;
		}
		else if (choice == 2)
		{
			// The third choice shows one more than its count. Every shown number is star + 1, so
			// the labels read starsFirst + 1, starsSecond + 1 and starsThird + 2.
			star = starsThird + 1;
		}
		String s;
		if (menuState == 3)
		{
			TextRenderer.setStyle(2);
			s = textOf(43);
		}
		else if (menuState == 4)
		{
			TextRenderer.setStyle(0);
			s = textOf(45);
		}
		else
		{
			TextRenderer.setStyle(0);
			s = new StringBuffer().append(star + 1).append(" ").append(textOf(40 + choice)).toString();
		}
		// The text is rewrapped only when dirty or on the first frame, except in states 3 and 4
		// where it is rewrapped every frame.
		if (menuVisible || animTick == 1 || menuState == 3 || menuState == 4)
		{
			highlightStart = 0;
			highlightEnd = measureText(textBuffer, s, bonus2, 125, lineBreaks);
			ShapeRenderer.clear();
		}
		y += 104;
		if (menuState == 3 || menuState == 4)
		{
			// Centres short messages: each line below two moves the text down 6 px. With one line
			// and no scroll, that is +6.
			y += (2 - highlightEnd - highlightStart) * 6;
		}
		drawList(x + 15, y);
		showEventMessages();
	}

	/*
	* Ending
	*/
	public final void drawEnding()
	{
		fillColor = packRgb(0, 0, 0);
		drawShape(0, 0, m_w, m_h, fillColor, 10);
		try
		{
			String name = "/ending.png";
			String path = name = new StringBuffer(name.startsWith("/") ? "/f" : "/f/").append(name).toString();
			System.out.println(name);
			logo = Image.createImage(path);
		}
		catch (Exception ee) {}
		drawImage2(logo, (m_w - logo.getWidth()) / 2, originY + 4 - 30);
		logo = null;
		System.gc();
		drawImage(image_bg, 0, 0);
	}

	/*
	* Credits: page 1 scrolls, pages 2..15 slide in line by line, page 16 is the closing text, page 17 the final picture
	*/
	public final void drawCredits()
	{
		int i = 0;
		int[] lineY = { 75, 80, 85, 100, 111, 122 };
		if (creditsInit)
		{
			for (int j = 1; j < 6; j++)
			{
				wipeX[j] = m_w + 10 * j;
			}
			wipePhase = 0;
			animTick = 0;
			creditsInit = false;
		}
		creditsScroll -= 2;
		originY += 0;
		if (creditsPage == 1)
		{
			fillRect(0, 0, m_w, m_h, packRgb(0, 0, 0));
		}
		else if (creditsPage == 17)
		{
			fillRect(0, 0, m_w, m_h, packRgb(255, 255, 255));
		}
		else
		{
			fillRect(0, originY + 70, m_w, m_h, packRgb(0, 0, 0));
		}
		TextRenderer.setStyle(0);
		if (creditsPage == 1)
		{
			ShapeRenderer.drawPageWrapped((m_w - 154) / 2, originY + 130 + creditsScroll, 29, 154, 14);
			// originY cancels out, so this holds creditsScroll at -215 once it falls that far.
			if (originY + 240 + creditsScroll <= originY + 25)
			{
				creditsScroll = -215;
			}
			if (animTick >= 107)
			{
				creditsPage = 2;
				animTick = 0;
				creditsInit = true;
			}
		}
		else if (creditsPage > 1 && creditsPage < 16)
		{
			for (int j = 0; j < 6; j++)
			{
				// A zero text id marks an empty line slot. Row creditsPage - 2 covers pages 2..15.
				if (LevelData.creditLines[creditsPage - 2][j] != 0)
				{
					creditLineWidths[j] = TextRenderer.stringWidth(textOf(LevelData.creditLines[creditsPage - 2][j]));
					ShapeRenderer.drawPageWrapped((m_w - creditLineWidths[j]) / 2, originY + lineY[j], LevelData.creditLines[creditsPage - 2][j], 176, 14);
				}
			}
			for (int j = 0; j < 6; j++)
			{
				if (wipeX[j] > 0)
				{
					// The bar covers each line from the left edge to wipeX. The text is drawn
					// first, so it shows up as the bar's right edge moves left.
					fillRect(0, originY + lineY[j] - 3, wipeX[j], 14, wipeColor);
				}
			}
			for (int j = 0; j < 6; j++)
			{
				if (LevelData.creditLines[creditsPage - 2][j] != 0)
				{
					// The sixth line reuses icon 0.
					if (j == 5)
					{
						drawIcon(3, 0, wipeX[j], originY + lineY[j]);
					}
					else
					{
						drawIcon(3, j, wipeX[j], originY + lineY[j]);
					}
				}
				wipeX[j] -= 5;
			}
			if (wipePhase == 0)
			{
				// The reveal phase ends once the bottom line's edge passes -30 or the third line's
				// edge passes -20.
				if (wipeX[5] < -30 || wipeX[2] < -20)
				{
					wipePhase = 1;
					animTick = 0;
				}
			}
			else if (wipePhase == 1)
			{
				// On frames 31..40, bars 1 to 10 px high grow from the top and the bottom of each
				// 13 px line until the page is covered.
				if (animTick > 30 && animTick <= 40)
				{
					for (int j = 0; j < 6; j++)
					{
						fillRect(0, originY + lineY[j] - 2, m_w, animTick - 30, wipeColor);
						fillRect(0, originY + lineY[j] - 2 + 13 - (animTick - 30), m_w, animTick - 30, wipeColor);
					}
				}
				if (animTick >= 40)
				{
					// Page 15 advances to 16 here, the closing text.
					creditsPage++;
					creditsInit = true;
				}
			}
		}
		else if (creditsPage == 16)
		{
			TextRenderer.setStyle(2);
			int width1 = TextRenderer.stringWidth(textOf(351));
			ShapeRenderer.drawPage((m_w - width1) / 2, originY + 86, 351);
			TextRenderer.setStyle(0);
			int width2 = TextRenderer.stringWidth(textOf(352));
			ShapeRenderer.drawPage((m_w - width2) / 2, originY + 98, 352);
			int width3 = TextRenderer.stringWidth(textOf(353));
			ShapeRenderer.drawPage((m_w - width3) / 2, originY + 110, 353);
			// Two dashed rules 44 px apart, made of 5 px dashes every 7 px across 120 px.
			for (int j = 0; j < 120; j += 7)
			{
				for (int k = 0; k < 2; k++)
				{
					fillRect(originX + j, originY + 80 + 44 * k, 5, 1, packRgb(255, 255, 255));
				}
			}
			if (animTick >= 40)
			{
				creditsPage = 17;
				animTick = 0;
			}
		}
		originY -= 0;
		if (creditsPage == 17)
		{
			try
			{
				drawClippedImage(image_end, 0, 0, image_end.getWidth(), image_end.getHeight(), m_w / 2 - image_end.getWidth() / 2, (m_h - image_end.getHeight()) / 2);
			}
			catch (Exception ee) {}
			if (animTick > 30)
			{
				try
				{
					audio.play(3);
				}
				catch (Exception ee) {}
				// gameState is set before requestState(20), and the reset runs afterwards even if
				// the request throws.
				screenState = 4099;
				try
				{
					requestState(20);
				}
				catch (Exception ee) {}
				audio.stop();
				resetGame();
				storyStep = 0;
				animTick = 0;
				menuState = 0;
			}
		}
		// The header band is redrawn only on page 1, on a page's first frame, or while redrawCount
		// > 0. It is never redrawn on page 16.
		if (creditsPage != 16 && (creditsPage == 1 || animTick == 0 || eventTimer > 0))
		{
			drawClippedImage(image_bg, 0, 0, image_bg.getWidth(), originY + 70 + 0, 0, 0);
		}
		if (creditsPage != 17)
		{
			showEventMessages();
		}
	}

	public final void drawMessage()
	{
		// One row per burst frame 1..6. Column 0 is the anchor offset and columns 1..9 place each
		// piece relative to it. Rows 5 and 6 repeat the X values of rows 1 and 2.
		int[][] offsetsX = { { 67, 9, 2, -7, 16, 10, 19, 5, 1, -6 }, { 39, 15, 24, 33, 10, 18, 8, 26, 31, 0 },
				{ 53, -8, -8, -34, 0, -14, 7, -4, -12, -7 }, { 73, -8, -17, -26, -9, -16, -2, -16, -23, -28 },
				{ 67, 9, 2, -7, 16, 10, 19, 5, 1, -6 }, { 39, 15, 24, 33, 10, 18, 8, 26, 31, 0 } };
		int[][] offsetsY = { { 60, 15, 23, 25, 12, 26, 4, 14, 20, 20 }, { 62, -9, -3, -1, 24, -1, -9, -7, -7, 0 },
				{ 84, 1, -7, -4, -3, -3, -4, 10, 7, -25 }, { 79, 9, 5, 2, -1, 14, 17, -1, 9, -7 },
				{ 60, 15, 23, 25, 12, 26, 4, 14, 20, 20 }, { 62, -9, -3, -1, -4, -1, -9, -7, -7, 0 } };
		drawImage(image_bg, 0, 0);
		for (int i = 0; i < cursorIndex2; i++)
		{
			updateEntity(i);
		}
		// particle burst, frames 1..6
		if (animTick > 0 && animTick < 7)
		{
			// originX is shared state. This shift must stay paired with the restore before the
			// return.
			originX -= 8;
			drawClippedImage(image_particles, 0, 0, 21, 19, originX + offsetsX[animTick - 1][0], originY + offsetsY[animTick - 1][0]);
			drawClippedImage(image_particles, 21, 0, 11, 12, originX + offsetsX[animTick - 1][0] + offsetsX[animTick - 1][1], originY + offsetsY[animTick - 1][0] + offsetsY[animTick - 1][1]);
			drawClippedImage(image_particles, 21, 12, 11, 12, originX + offsetsX[animTick - 1][0] + offsetsX[animTick - 1][2], originY + offsetsY[animTick - 1][0] + offsetsY[animTick - 1][2]);
			drawClippedImage(image_particles, 21, 24, 11, 12, originX + offsetsX[animTick - 1][0] + offsetsX[animTick - 1][3], originY + offsetsY[animTick - 1][0] + offsetsY[animTick - 1][3]);
			drawClippedImage(image_particles, 0, 19, 11, 13, originX + offsetsX[animTick - 1][0] + offsetsX[animTick - 1][4], originY + offsetsY[animTick - 1][0] + offsetsY[animTick - 1][4]);
			drawClippedImage(image_particles, 0, 19, 11, 13, originX + offsetsX[animTick - 1][0] + offsetsX[animTick - 1][5], originY + offsetsY[animTick - 1][0] + offsetsY[animTick - 1][5]);
			drawClippedImage(image_particles, 11, 19, 7, 7, originX + offsetsX[animTick - 1][0] + offsetsX[animTick - 1][6], originY + offsetsY[animTick - 1][0] + offsetsY[animTick - 1][6]);
			drawClippedImage(image_particles, 11, 19, 7, 7, originX + offsetsX[animTick - 1][0] + offsetsX[animTick - 1][7], originY + offsetsY[animTick - 1][0] + offsetsY[animTick - 1][7]);
			drawClippedImage(image_particles, 11, 19, 7, 7, originX + offsetsX[animTick - 1][0] + offsetsX[animTick - 1][8], originY + offsetsY[animTick - 1][0] + offsetsY[animTick - 1][8]);
			// A zero in column 9 on both axes means the frame has no tenth piece.
			if (offsetsX[animTick - 1][9] != 0 && offsetsY[animTick - 1][9] != 0)
			{
				drawClippedImage(image_particles, 11, 19, 7, 7, originX + offsetsX[animTick - 1][0] + offsetsX[animTick - 1][9], originY + offsetsY[animTick - 1][0] + offsetsY[animTick - 1][9]);
			}
			originX += 8;
			return;
		}
		String s = new StringBuffer().append(textOf(373)).append(" !").toString();
		int dx = (m_w - TextRenderer.stringWidth(s)) / 2;
		int dy = originY + 65;
		int space;
		// getText(373) always gets " !" appended, so a space is always found and this branch
		// always runs.
		if ((space = s.indexOf(' ')) > -1)
		{
			s = new StringBuffer().append(s.substring(0, space)).append("| ").append(s.substring(space + 1))
					.toString();
			dx += 8;
			dy -= 5;
		}
		// Alignment 0 is used only for this string. It is set back to 1 afterwards because the
		// other drawing here is done with 1.
		TextRenderer.setStyle(0);
		ShapeRenderer.drawString(dx, dy, s);
		TextRenderer.setStyle(1);
	}

	/*
	* Options menu
	*/
	public final void drawOptionsMenu2()
	{
		int w = menuWidthFor(screenState);
		int h = menuHeight(screenState);
		drawWindow(0, (m_w - w) / 2, originY + 16, w, h, 0, 0, 0, 0, 0);
		drawMessage(originY + 2);
		// The header and footer are drawn lineHeight - 16 lower, and the shift is undone right
		// after.
		originY += lineHeight - 16;
		drawHeaderPanel();
		drawFooterPanel();
		originY -= lineHeight - 16;
		String[] lines = new String[LevelData.itemCount];
		// The wrapped menu text must yield at least LevelData.itemCount lines.
		ShapeRenderer.wrapText(ShapeRenderer.lines, textOf(0), 120);
		TextRenderer.setStyle(0);
		int y = originY + 13 + lineHeight;
		for (int i = 0; i < LevelData.itemCount; i++)
		{
			lines[i] = (String) ShapeRenderer.lines.elementAt(i);
			ShapeRenderer.drawString(originX + 6, y + i * lineHeight, lines[i]);
		}
		// While mask is set, no row is highlighted.
		if (!hideSelection)
		{
			TextRenderer.setStyle(2);
			drawText(originX + 6, y + cursorY * lineHeight, lines[cursorY]);
		}
		TextRenderer.setStyle(cursorY == LevelData.labelRow ? 2 : 0);
		if (hideSelection)
		{
			TextRenderer.setStyle(0);
		}
		drawText(originX + 91, y + LevelData.labelRow * lineHeight, textOf(7 + bonusTimer2));
		TextRenderer.setStyle(cursorY == LevelData.valueRow ? 2 : 0);
		if (hideSelection)
		{
			TextRenderer.setStyle(0);
		}
		drawText(originX + 91, y + LevelData.valueRow * lineHeight, new StringBuffer().append("").append(bonusStep).toString());
		showEventMessages();
	}

	public final void drawTitleCard()
	{
		// Goals appear only on every third level (3, 6, 9, ...).
		if (beatCounter % 3 != 0)
		{
			canAward = false;
		}
		if (canAward)
		{
			// goals of the level
			goalProgress[0] = 0;
			goalProgress[1] = 0;
			int x = (m_w - 110) / 2;
			int y = originY + 41;
			drawWindow(0, x, y, 110, 90, 0, 0, 0, 0, 0);
			drawImage(image_main, x - 14, y - 19);
			TextRenderer.setStyle(0);
			ShapeRenderer.drawPage(originX + 35, originY + 50 + 5, 34);
			for (int i = 0; i < 2; i++)
			{
				int itemX = originX + 38 - 7;
				int itemY = originY + 68 + 10 + i * 23;
				// goalSet picks which pair of goals is shown: entries goalSet*2 and goalSet*2 + 1.
				drawImage(LevelData.countryFlagImages[characterIndex - 1][i + characterSlot * 2], itemX, itemY - 4);
				drawText(itemX + 5 + 22, itemY + 2, "x");
				String s = new StringBuffer().append("").append(LevelData.countryFlags[characterIndex - 1][i + characterSlot * 2]).toString();
				drawText(itemX + 12 + 44 - TextRenderer.stringWidth(s), itemY + 2, s);
			}
			return;
		}
		String s = textOf(61 + (beatCounter - 1));
		int x = (m_w - 150) / 2;
		int y = originY + 35;
		highlightEnd = ShapeRenderer.wrapText(ShapeRenderer.lines, s, 136);
		drawWindow(0, x, y, 150, 42 + highlightEnd * 14, 0, 0, 0, 0, 0);
		drawImage(image_main, x - 14, y - 19);
		int delta = 0;
		// Badges above 108 are drawn 7 px further left.
		if (levelBadge > 108)
		{
			delta = 7;
		}
		drawLevelBadge(levelBadge, originX - 16 + 14 - delta, originY + 47);
		// 21 dashes 3 px long every 6 px, ending 136 px from the start, the same as the wrap width
		// below.
		for (int j = 0; j < 21; j++)
		{
			drawLineRgb(originX - 16 + 13 + j * 6, originY + 2 + 60, originX - 16 + 16 + j * 6, originY + 2 + 60, 0, 0, 159);
		}
		TextRenderer.setStyle(0);
		ShapeRenderer.drawWrapped(originX - 16 + 14, originY + 4 + 68, s, 136, 14, false);
	}

	// draws a label put together from pieces of the glyph strip
	public final void drawLabel(byte type, int x, int y)
	{
		switch (type)
		{
			case 1:
				drawGlyph(9, x, y);
				return;
			case 2:
				drawGlyph(8, x, y);
				return;
			case 3:
				drawGlyph(7, x, y);
				return;
			case 4:
				drawGlyph(1, x + 2, y);
				return;
			case 5:
				drawGlyph(0, x + 3, y);
				return;
			case 6:
				drawGlyph(6, x + 1, y);
				return;
			case 7:
				drawGlyph(12, x + 5, y);
				return;
			case 8:
				drawGlyph(11, x + 4, y);
				return;
			case 9:
				drawGlyph(12, x - 6, y);
				drawGlyph(3, x + 3, y);
				return;
			case 10:
				drawGlyph(10, x - 7, y);
				drawGlyph(2, x + 3, y);
				return;
			case 11:
				drawGlyph(12, x - 6, y);
				drawGlyph(4, x + 3, y);
				return;
			case 12:
				drawGlyph(10, x - 7, y);
				drawGlyph(5, x + 3, y);
				break;
			default:
				break;
		}
	}

	public final void drawGlyph(int index, int x, int y)
	{
		// glyphX holds the start of each glyph, so index runs 0..12 and width is the gap to the
		// next start. For index 8, that is 124 - 103 = 21.
		int width = glyphX[index + 1] - glyphX[index];
		drawClippedImage(image_glyphs, glyphX[index], 0, width, 20, x, y);
	}

	public final void drawGoalProgress()
	{
		int x = m_w - 76 + 10;
		drawWindow(0, x - 7, -9, 88, 55, 0, 0, 0, 0, 0);
		TextRenderer.setStyle(0);
		for (int i = 0; i < 2; i++)
		{
			// Progress is clamped to the target, and the goal stays marked as reached.
			if (goalProgress[i] >= LevelData.countryFlags[characterIndex - 1][i + characterSlot * 2])
			{
				goalProgress[i] = LevelData.countryFlags[characterIndex - 1][i + characterSlot * 2];
				goalReached[i] = true;
			}
			int y = 5 + i * 20;
			drawImage(LevelData.countryFlagImages[characterIndex - 1][i + characterSlot * 2], x + 3, y - 4);
			String s;
			int width = TextRenderer.stringWidth(s = new StringBuffer().append(goalProgress[i]).append("/").append(LevelData.countryFlags[characterIndex - 1][i + characterSlot * 2])
					.toString());
			// When the text would run off the screen, it is right-aligned to the screen edge.
			if (x + 20 + 9 + width > m_w)
			{
				drawText(m_w - width, y + 2, s);
			}
			else
			{
				drawText(x + 20 + 9, y + 2, s);
			}
		}
	}

	public final void loadLevelGoal()
	{
		levelGoal = LevelData.levelGoals[beatCounter - 1];
	}

	public final void drawEffects()
	{
		if (tipActive == 1)
		{
			if (tipTimer == 0)
			{
				// The tip line is picked once, when the tip starts.
				tipLine = randomRange(0, 7);
			}
			tipTimer++;
			// The tip stays up for 11 calls and is still drawn on the last one.
			if (tipTimer > 10)
			{
				tipActive = 0;
				tipTimer = 0;
			}
			drawClippedImage(image_diamond, 0, 0, 62, 30, 48, 1);
			TextRenderer.setStyle(3);
			String s = textOf(35);
			int count = ShapeRenderer.wrapText(ShapeRenderer.lines, s, m_w);
			// If the tip text wraps into fewer lines than tipLine, nothing is drawn.
			if (tipLine < count)
			{
				String s1 = (String) ShapeRenderer.lines.elementAt(tipLine);
				ShapeRenderer.drawString(79 - TextRenderer.stringWidth(s1) / 2, 10, s1);
			}
		}
		if (showStepHint == 1 && stepCount != 5 && animTick != 0)
		{
			drawClippedImage(image_diamond, 0, 0, 62, 30, 48, 1);
			TextRenderer.setStyle(3);
			String s = new StringBuffer().append(textOf(376)).append(" / 5").toString();
			ShapeRenderer.drawString(79 - TextRenderer.stringWidth(s) / 2, 10, s);
		}
		if (bonusActive == 1 && bonusTimer != 0 && blockedEntity != -1)
		{
			drawClippedImage(image_diamond, 0, 0, 62, 30, 48, 1);
			// j starts as the blink phase. Entity types 1..4 then map to item tiles 0, 1, 3 and 2,
			// and other types keep the blink value.
			int j = animTick % 6 < 3 ? 1 : 0;
			drawClippedImage(image_energy, 26 + 13 * j, 0, 13, 20, 73, 4);
			if (blockedEntity >= 0 && blockedEntity < entities.length)
			{
				if (entities[blockedEntity][0] == 1)
				{
					j = 0;
				}
				if (entities[blockedEntity][0] == 2)
				{
					j = 1;
				}
				if (entities[blockedEntity][0] == 3)
				{
					j = 3;
				}
				if (entities[blockedEntity][0] == 4)
				{
					j = 2;
				}
			}
			if (animTick % 4 != 0)
			{
				drawClippedImage(image_items, 15 * j, 0, 15, 15, 59, 6);
			}
			// Counts down once per frame and switches the hint off at zero.
			bonusTimer--;
			if (bonusTimer == 0)
			{
				bonusActive = 0;
			}
		}
	}

	public final void drawHintScreen()
	{
		int i = 0;
		if (menuVisible || eventTimer > 0)
		{
			hintLineCount = measureText(textBuffer, textOf(9 + (hintNumber - 1)), bonus2, LevelData.wrapWidth, lineBreaks);
			menuState = 0;
			highlightStart = 0;
			highlightEnd = 3;
			// three lines per page
			if (hintLineCount % 3 == 0)
			{
				hintPageCount = hintLineCount / 3;
			}
			else
			{
				hintPageCount = hintLineCount / 3 + 1;
			}
			menuVisible = false;
		}
		drawImage(image_bg, 0, 0);
		for (int j = 0; j < cursorIndex2; j++)
		{
			updateEntity(j);
		}
		if (animTick % 4 != 0)
		{
			// selectedEntity must be 0..59 here.
			drawHighlight(entities[blockedEntity][4] - 7 + 1, entities[blockedEntity][7] - 5 - 1, 23, 26);
		}
		// Subtracting -5 moves the pointer 5 px down into the bottom strip.
		quoteMode(m_w - image_hint.getWidth(), m_h - 32 - 20 - image_hint.getHeight() - -5);
		// The text strip takes the bottom 52 px.
		fillRect(0, m_h - 32 - 20, m_w, 52, packRgb(0, 0, 0));
		TextRenderer.setStyle(0);
		drawList((m_w - LevelData.wrapWidth) / 2, m_h - 31 - 16);
		showEventMessages();
	}

// Main game canvas. This part draws the highlight frame, the message boxes, the timing,
// speed and score panels and the points popup.

   /**
    * Graphics.drawRect covers width+1 by height+1 pixels. The orange lines sit one pixel outside
    * each side to make a two-pixel border, and its outer corner pixels are left undrawn.
    */
   public final void drawHighlight(int x, int y, int width, int height) {
      screenGraphics.setColor(255, 255, 0);
      screenGraphics.drawRect(x, y, width, height);
      screenGraphics.setColor(255, 130, 0);
      screenGraphics.drawLine(x - 1, y, x - 1, y + height);
      screenGraphics.drawLine(x + width + 1, y, x + width + 1, y + height);
      screenGraphics.drawLine(x, y - 1, x + width, y - 1);
      screenGraphics.drawLine(x, y + height + 1, x + width, y + height + 1);
   }

   public final void showEventMessages() {
      // States 4098, 4099 once confirmed, 12296 while isRetryHeld, and 4100 with combo above 0 and
      // lockTimer 0 skip every branch below and draw only the 386/387 pair.
      if (screenState != 4098 && (screenState != 4099 || !confirmed) && (screenState != 12296 || !isRetryHeld) && (screenState != 4100 || combo <= 0 || lockTimer != 0)) {
         if (screenState == 4129) {
            drawMessageBox(-201, screenHeight);
         } else if (screenState == 4101 || screenState == 4100) {
            drawMessageBox(376, screenHeight);
            drawMessageBox(377, screenHeight);
         } else if (screenState == 8193) {
            drawMessageBox(384, screenHeight);
            drawMessageBox(377, screenHeight);
         } else if (screenState == 8194) {
            if (Cursor.selection != null) {
               drawMessageBox(384, screenHeight);
            }

            drawMessageBox(377, screenHeight);
         } else if (screenState == 4117 || screenState == 4105 || screenState == 4104 || screenState == 4113) {
            drawMessageBox(377, screenHeight);
         } else if (screenState == 4112) {
            drawMessageBox(380, screenHeight);
            drawMessageBox(377, screenHeight);
         } else if (screenState == 4099 && !confirmed) {
            drawMessageBox(376, screenHeight);
         } else if (screenState != 4100 && screenState != 4101 && screenState != 4112 && screenState != 12297) {
            // States 12289..12291, and 12306 with menuState below 100, draw 379 and 378. 12306
            // with menuState above 100 draws nothing.
            if (screenState != 12291 && screenState != 12289 && screenState != 12290 && (screenState != 12306 || menuState >= 100)) {
               if (screenState == 12307) {
                  if (menuState == 3) {
                     drawMessageBox(387, screenHeight);
                     drawMessageBox(386, screenHeight);
                  } else {
                     drawMessageBox(376, screenHeight);
                  }
               } else if (screenState == 12305) {
                  drawMessageBox(378, screenHeight);
               } else if (screenState == 12293) {
                  if (dirtyFlag == 0) {
                     drawMessageBox(376, screenHeight);
                  } else {
                     drawMessageBox(381, screenHeight);
                  }
               } else if (screenState == 12306 && menuState == 100) {
                  drawMessageBox(376, screenHeight);
               } else if (screenState == 12294) {
                  drawMessageBox(381, screenHeight);
               } else if (screenState == 12295) {
                  if (exitTimer == 0) {
                     drawMessageBox(376, screenHeight);
                  }
               } else if (screenState == 12304) {
                  drawMessageBox(376, screenHeight);
               } else if (screenState == 12292) {
                  switch(mode) {
                  case 1:
                     // In state 12292 the left box is raised 55 pixels (35+20) only in the
                     // comboCount2 ranges listed for each mode. Mode 4 always shows it.
                     if (comboCount2 >= 0 && comboCount2 <= 5 || comboCount2 == 20) {
                        drawMessageBox(378, screenHeight - 35 - 20);
                     }
                     break;
                  case 2:
                     if (comboCount2 >= 0 && comboCount2 <= 5 || comboCount2 >= 50) {
                        drawMessageBox(378, screenHeight - 35 - 20);
                     }
                     break;
                  case 3:
                     if (comboCount2 >= 0 && comboCount2 <= 7 || comboCount2 >= 32) {
                        drawMessageBox(378, screenHeight - 35 - 20);
                     }
                     break;
                  case 4:
                     drawMessageBox(378, screenHeight - 35 - 20);
                  }

                  // The right-hand box is raised whenever the left-hand one is shown above.
                  if (mode != 2 || comboCount2 < 0 || comboCount2 > 5) {
                     if (mode != 2 || comboCount2 < 50) {
                        // Modes 1 and 4 raise the right box for any comboCount2. Modes 2 and 3
                        // raise it only in the same ranges that draw 378. cursorSpeed 1 picks 377,
                        // any other value picks 379.
                        if (mode != 1 && mode != 4) {
                           if (mode == 3 && (comboCount2 >= 0 && comboCount2 <= 7 || comboCount2 >= 32)) {
                              if (cursorSpeed == 1) {
                                 drawMessageBox(377, screenHeight - 35 - 20);
                              } else {
                                 drawMessageBox(379, screenHeight - 35 - 20);
                              }

                              return;
                           }

                           if (cursorSpeed == 1) {
                              drawMessageBox(377, screenHeight);
                           } else {
                              drawMessageBox(379, screenHeight);
                           }

                           return;
                        }

                        if (cursorSpeed == 1) {
                           drawMessageBox(377, screenHeight - 35 - 20);
                        } else {
                           drawMessageBox(379, screenHeight - 35 - 20);
                        }

                        return;
                     }
                  }

                  if (cursorSpeed == 1) {
                     drawMessageBox(377, screenHeight - 35 - 20);
                  } else {
                     drawMessageBox(379, screenHeight - 35 - 20);
                  }
               } else if (screenState == 12296) {
                  // With hasRewind set, only 378 is drawn, raised 52 pixels. A confirmed state
                  // draws nothing.
                  if (hasRewind) {
                     drawMessageBox(378, screenHeight - 32 - 20);
                     return;
                  } else if (confirmed || isRetryHeld) {
                     return;
                  }

                  drawMessageBox(376, screenHeight);
               } else if (screenState == 12310) {
                  if (keyHold == 1) {
                     // keyHold 1 fills the full-width 14-pixel strip at the bottom before the box
                     // is drawn over it.
                     fillBlock(0, screenHeight - 14, screenWidth, 14, barHeight2);
                  }

                  drawMessageBox(379, screenHeight);
               }
            } else {
               drawMessageBox(379, screenHeight);
               drawMessageBox(378, screenHeight);
            }
         } else {
            if (screenState != 12297) {
               return;
            }

            drawMessageBox(376, screenHeight);
         }
      } else {
         drawMessageBox(386, screenHeight);
         drawMessageBox(387, screenHeight);
      }

   }

   public final void drawMessageBox(int messageId, int bottom) {
      String text;
      // -201 shows the literal text and never goes through textOf.
      if (messageId == -201) {
         text = "OK";
      } else {
         text = textOf(messageId);
      }

      int unused = 0;
      TextRenderer.setStyle(0);
      // Adds 12 pixels to the text width. For example, text 40 wide gives boxWidth 52.
      int boxWidth = TextRenderer.stringWidth(text) + 8 + 4;
      // Only raised boxes are clipped, to the rows above bottom. The clip is still set on return,
      // so later drawing on screenGraphics stays limited to it until it is reset.
      if (bottom < screenHeight) {
         screenGraphics.setClip(0, 0, screenWidth, bottom);
      }

      if (isBoxedMessage(messageId)) {
         // The box top is bottom-18 and its height is 32, so 14 rows hang below bottom, off-screen
         // when bottom is screenHeight. The left box starts at x -14 with width boxWidth+17,
         // leaving boxWidth+3 visible. Text 40 wide gives visible x 0..54.
         drawCellBackground(screenGraphics, 0, -14, bottom - 14 - 4 - 0, boxWidth + 14 + 3, 32);
         drawNineSlice(screenGraphics, 0, -14, bottom - 14 - 4 - 0, boxWidth + 14 + 3, 32);
         drawText(4, bottom - TextRenderer.font.height + 5 - 0, text);
      } else {
         // The right box starts boxWidth+3 from the right edge and runs 14 pixels past it.
         drawCellBackground(screenGraphics, 0, screenWidth - boxWidth - 3, bottom - 14 - 4 - 0, boxWidth + 14 + 3, 32);
         drawNineSlice(screenGraphics, 0, screenWidth - boxWidth - 3, bottom - 14 - 4 - 0, boxWidth + 14 + 3, 32);
         // The text is right-aligned 4 pixels in from the screen edge, using alignWidth rather
         // than textWidth.
         drawText(screenWidth - 4 - TextRenderer.stringWidth(text), bottom - TextRenderer.font.height + 5 - 0, text);
      }

   }

   // True for the messages drawn in the box at the left edge; the others go to the right edge.
   public static final boolean isBoxedMessage(int messageId) {
      return messageId == 378 || messageId == 380 || messageId == 383 || messageId == 384 || messageId == 376 || messageId == 386 || messageId == -201;
   }

   public final void drawTimingPanel() {
      int awarded = 0;
      if (screenState == 12292) {
         // The panel is raised 10 pixels in state 12292. offsetY is restored at the end, so it is
         // unchanged after the call.
         offsetY -= 10;
      }

      offsetX -= 15;
      drawWindow(0, offsetX, offsetY + 28, 150, 108, 0, offsetX + 15, offsetY + 56, 120, 10);
      int barTop = offsetY + 47;
      int barRight = offsetX + 103 + 30;
      drawLineRgb(offsetX + 16, barTop, barRight, barTop, 0, 0, 159);
      fillRect(offsetX + 15, barTop + 1, 120, 4, packRgb(0, 0, 159));
      drawLineRgb(offsetX + 16, barTop + 5, barRight, barTop + 5, 0, 0, 159);
      drawLineRgb(offsetX + 16, barTop + 10, barRight, barTop + 10, 0, 210, 255);
      int trackTop = offsetY + 89 + 10;
      drawClippedImage(panelImage, 0, 0, 120, 40, offsetX + 15, offsetY + 57);
      fillRect(offsetX + 15, trackTop - 5, 120, 26, packRgb(0, 32, 80));
      fillRect(offsetX + 15, trackTop - 5, 120, 26, packRgb(0, 32, 80));
      drawLineRgb(offsetX + 16, trackTop - 5 + 26, barRight, trackTop - 5 + 26, 0, 32, 80);
      // The target marker moves 4 pixels per step of barY. For example, barY 5 puts it at
      // offsetX+84.
      drawClippedImage(fontImage, 0, 0, 31, 21, offsetX + 84 + 21 - barY * 4 - 1, trackTop - 1);
      // The moving marker stops at animTick 23, at x = offsetX+105-92 = offsetX+13.
      drawClippedImage(fontImage, 0, 42, 31, 21, offsetX + 84 + 21 - (animTick < 23 ? animTick : 23) * 4, trackTop);
      // hitFrame 24 starts the result phase once animTick passes 35. A hitFrame that is already
      // nonzero is left as it is.
      if (animTick > 35 && hitFrame == 0) {
         hitFrame = 24;
      }

      if (hitFrame != 0) {
         ++exitTimer;
         // Every result frame redraws the 41x12 strip at bottom centre from the background and
         // covers whatever was drawn there. exitTimer counts these frames.
         drawClippedImage(backgroundImage, screenWidth / 2 - 20, screenHeight - 12, 41, 12, screenWidth / 2 - 20, screenHeight - 12);
         // This sprite is drawn only while hitFrame is below 24. The value this method assigns is
         // 24.
         if (hitFrame < 24) {
            drawClippedImage(fontImage, 0, 21, 31, 21, offsetX + 83 + 21 - hitFrame * 4, trackTop - 1);
         }

         // An exact match scores 10. The window hitFrame-3..hitFrame+2 scores 3 and is one step
         // wider before the target than after it. drawPanel receives the base and the bonus
         // separately, and points then holds their sum.
         if (barY == hitFrame) {
            points = 10;
            if (bonusCount2 != 0 && ammoReserve <= 0) {
               drawPanel(points, bonusCount2);
               points = 10 + bonusCount2;
            } else {
               drawPanel(points, bonusCount2);
            }

            // awardedFlag keeps the state request to one per result. The local awarded marks only
            // the call that made the request, so the award counters below rise at most once per
            // result.
            if (awardedFlag == 0) {
               requestState(25);
               awardedFlag = 1;
               awarded = 1;
            }
         } else if (barY >= hitFrame - 3 && barY <= hitFrame + 2) {
            points = 3;
            if (bonusCount2 != 0 && ammoReserve <= 0) {
               drawPanel(points, bonusCount2);
               points = 3 + bonusCount2;
            } else {
               drawPanel(points, bonusCount2);
            }

            if (awardedFlag == 0) {
               requestState(2);
               awardedFlag = 1;
               awarded = 1;
            }
         } else {
            points = 0;
            drawPanel(points, 0);
            if (awardedFlag == 0) {
               requestState(17);
               awardedFlag = 1;
            }
         }

         // Awards also need beatCounter to be a multiple of 3 and canAward to be set. Each award
         // sets cooldown to 20.
         if (barY >= hitFrame - 3 && barY <= hitFrame + 2 && beatCounter % 3 == 0 && canAward && awarded != 0) {
            if (characterIndex == 2) {
               awards[0]++;
            }

            if (characterIndex == 3 && characterSlot == 0) {
               awards[1]++;
            }

            if (characterIndex == 4 && characterSlot == 1) {
               awards[1]++;
            }

            if (characterIndex == 5 && characterSlot == 1) {
               awards[1]++;
            }

            cooldown = 20;
         }
      }

      offsetX += 15;
      if (screenState == 12292) {
         offsetY += 10;
      }

   }

   public final void drawSpeedPanel() {
      int awarded = 0;
      int spare = 0;
      int pad = 0;
      int filler = 0;
      drawWindow(0, offsetX, offsetY + 28, 120, 92, 0, offsetX + 15, offsetY + 56, 90, 47);
      if (timeLeft < 100) {
         drawLineRgb(offsetX + 16, offsetY + 47, offsetX + 103, offsetY + 47, 0, 0, 159);
         fillRect(offsetX + 15, offsetY + 48, 90, 4, packRgb(0, 0, 159));
         drawLineRgb(offsetX + 16, offsetY + 52, offsetX + 103, offsetY + 52, 0, 0, 159);
         if (animTick < 40) {
            fillRect(offsetX + 16, offsetY + 48, 29, 4, packRgb(255, 0, 0));
            drawLineRgb(offsetX + 16, offsetY + 49, offsetX + 44, offsetY + 49, 255, 143, 0);
            fillRect(offsetX + 45, offsetY + 48, 29, 4, packRgb(255, 153, 0));
            drawLineRgb(offsetX + 45, offsetY + 49, offsetX + 73, offsetY + 49, 255, 183, 0);
            fillRect(offsetX + 74, offsetY + 48, 30, 4, packRgb(255, 224, 0));
            drawLineRgb(offsetX + 74, offsetY + 49, offsetX + 103, offsetY + 49, 255, 255, 80);
         } else {
            int remaining;
            int filled;
            // Same scaling, but remaining counts down from barWidth only after tick 40. With
            // barWidth 66 the divisor is 750, and animTick 73 leaves 33, so filled is 44.
            if ((remaining = barWidth - (animTick - 40)) > 0 && (filled = remaining * 1000 / (barWidth * 1000 / 88)) > 0) {
               fillRect(offsetX + 16, offsetY + 48, 88, 4, packRgb(255, 0, 0));
               drawLineRgb(offsetX + 16, offsetY + 49, offsetX + 44 + 59, offsetY + 49, 255, 143, 0);
               fillRect(offsetX + 45, offsetY + 48, 59, 4, packRgb(255, 153, 0));
               drawLineRgb(offsetX + 45, offsetY + 49, offsetX + 73 + 30, offsetY + 49, 255, 183, 0);
               fillRect(offsetX + 74, offsetY + 48, 30, 4, packRgb(255, 224, 0));
               drawLineRgb(offsetX + 74, offsetY + 49, offsetX + 103, offsetY + 49, 255, 255, 80);
               fillRect(offsetX + 15 + 89 - (88 - filled), offsetY + 48, 88 - filled, 4, packRgb(0, 0, 159));
            }
         }

         for(int tick = 0; tick < 29; tick++) {
            drawLineRgb(offsetX + 19 + tick * 3, offsetY + 51, offsetX + 19 + tick * 3, offsetY + 51, 0, 0, 159);
         }
      }

      // Running past 40 + barWidth ticks forces timeLeft to 100. The result code scores that as 0
      // points, because only 103 and 104 score.
      if (animTick > 40 + barWidth) {
         timeLeft = 100;
      }

      // During the first 40 ticks of input, the slots alternate grey and yellow each tick and show
      // scoreTable icons. gridImage cells are 15 pixels wide, so value n is cut from x n*15. The
      // return skips all result drawing.
      if (animTick < 40 && timeLeft < 100) {
         for(int slot = 0; slot < 4; slot++) {
            if (animTick % 2 == 0) {
               drawRectRgb(offsetX + 18 + slot * 22, offsetY + 69, 18, 19, 64, 72, 80);
            } else {
               drawRectRgb(offsetX + 18 + slot * 22, offsetY + 69, 18, 19, 255, 255, 0);
            }

            drawClippedImage(gridImage, 0 + scoreTable[slot] * 15, 0, 15, 15, offsetX + 21 - 1 + slot * 22, offsetY + 72 + 0);
         }

         return;
      }

      if (animTick >= 40 || timeLeft >= 100) {
         if (animTick > 3 && timeLeft >= 100) {
            ++exitTimer;
            drawClippedImage(backgroundImage, screenWidth / 2 - 20, screenHeight - 12, 41, 12, screenWidth / 2 - 20, screenHeight - 12);
            // Only 104 and 103 score. The 103 base is clamped at 0 because bonusAdjust can push it
            // negative. The bonus is added only to a positive base.
            if (timeLeft == 104) {
               points = 10 + bonusAdjust;
               if (bonusCount2 != 0 && ammoReserve <= 0) {
                  drawPanel(points, bonusCount2);
                  if (points > 0) {
                     points += bonusCount2;
                  }
               } else {
                  drawPanel(points, bonusCount2);
               }

               // A state request needs animTick above 5 and a positive score. A zero score
               // requests state 17 on every call, whatever awardedFlag holds.
               if (awardedFlag == 0 && animTick > 5 && points > 0) {
                  requestState(25);
                  awardedFlag = 1;
                  awarded = 1;
               } else if (points == 0) {
                  requestState(17);
                  awardedFlag = 1;
               }
            } else if (timeLeft == 103) {
               points = 3 + bonusAdjust;
               if (points < 0) {
                  points = 0;
               }

               if (bonusCount2 != 0 && ammoReserve <= 0) {
                  drawPanel(points, bonusCount2);
                  if (points > 0) {
                     points += bonusCount2;
                  }
               } else {
                  drawPanel(points, bonusCount2);
               }

               if (awardedFlag == 0 && animTick > 5 && points > 0) {
                  requestState(2);
                  awardedFlag = 1;
                  awarded = 1;
               } else if (points == 0) {
                  requestState(17);
                  awardedFlag = 1;
               }
            } else if (timeLeft >= 100) {
               points = 0;
               drawPanel(points, 0);
               if (awardedFlag == 0 && animTick > 5) {
                  requestState(17);
                  awardedFlag = 1;
               }
            }

            if ((timeLeft == 103 || timeLeft == 104) && points > 0 && beatCounter % 3 == 0 && canAward && awarded != 0) {
               if (characterIndex == 2) {
                  awards[1]++;
               }

               if (characterIndex == 3 && characterSlot == 0) {
                  awards[1]++;
               }

               if (characterIndex == 4 && characterSlot == 1) {
                  awards[1]++;
               }

               if (characterIndex == 5 && characterSlot == 1) {
                  awards[0]++;
               }

               cooldown = 20;
               return;
            }
         } else {
            // Reached when animTick is at least 40 with timeLeft below 100, or in a result with
            // animTick 3 or less. A slot value of -1 means empty and draws only its frame.
            for(int slot = 0; slot < 4; slot++) {
               drawRectRgb(offsetX + 18 + slot * 22, offsetY + 69, 18, 19, 64, 72, 80);
               if (slotValues[slot] != -1) {
                  drawClippedImage(gridImage, 0 + slotValues[slot] * 15, 0, 15, 15, offsetX + 21 - 1 + slot * 22, offsetY + 72 + 0);
               }
            }

            // Highlight the first empty slot.
            if (slotValues[0] == -1) {
               drawRectRgb(offsetX + 18 + 0, offsetY + 69, 18, 19, 255, 255, 0);
            } else if (slotValues[1] == -1) {
               drawRectRgb(offsetX + 18 + 22, offsetY + 69, 18, 19, 255, 255, 0);
            } else if (slotValues[2] == -1) {
               drawRectRgb(offsetX + 18 + 44, offsetY + 69, 18, 19, 255, 255, 0);
            } else if (slotValues[3] == -1) {
               // When all four slots are filled, no slot is highlighted.
               drawRectRgb(offsetX + 18 + 66, offsetY + 69, 18, 19, 255, 255, 0);
            }
         }
      }

   }

   public final void drawScorePanel() {
      int awarded = 0;
      int scratch = 0;
      int spare = 0;
      int pad = 0;
      int filler = 0;
      int slack = 0;
      offsetY += 0;
      // Centres the 140-pixel panel. A 176-pixel screen gives x 18.
      int panelX = (screenWidth - 140) / 2;
      drawWindow(0, panelX, offsetY + 28, 140, 110, 0, panelX + 15 + 0, offsetY + 56, 110, 56);
      int left = panelX + 0;
      if (pickedSlots[0] + pickedSlots[1] + pickedSlots[2] + pickedSlots[3] + pickedSlots[4] + pickedSlots[5] != 0) {
         // The bar is drawn 10 pixels further right, and the shift is undone before the grid.
         left += 10;
         drawLineRgb(left + 16, offsetY + 47, left + 103, offsetY + 47, 0, 0, 159);
         fillRect(left + 15, offsetY + 48, 90, 4, packRgb(0, 0, 159));
         drawLineRgb(left + 16, offsetY + 52, left + 103, offsetY + 52, 0, 0, 159);
         int remaining;
         int filled;
         // filled scales the time left onto the 88-pixel bar. With barHeight 44 the divisor is
         // 44000/88 = 500, so 22 remaining gives filled 44. The blue cover then starts at
         // left+16+filled and hides the right 44 pixels.
         if ((remaining = barHeight - animTick) > 0 && (filled = remaining * 1000 / (barHeight * 1000 / 88)) > 0) {
            fillRect(left + 16, offsetY + 48, 88, 4, packRgb(255, 0, 0));
            drawLineRgb(left + 16, offsetY + 49, left + 44 + 59, offsetY + 49, 255, 143, 0);
            fillRect(left + 45, offsetY + 48, 59, 4, packRgb(255, 153, 0));
            drawLineRgb(left + 45, offsetY + 49, left + 73 + 30, offsetY + 49, 255, 183, 0);
            fillRect(left + 74, offsetY + 48, 30, 4, packRgb(255, 224, 0));
            drawLineRgb(left + 74, offsetY + 49, left + 103, offsetY + 49, 255, 255, 80);
            fillRect(left + 15 + 89 - (88 - filled), offsetY + 48, 88 - filled, 4, packRgb(0, 0, 159));
         }

         for(int tick = 0; tick < 29; tick++) {
            drawLineRgb(left + 19 + tick * 3, offsetY + 51, left + 19 + tick * 3, offsetY + 51, 0, 0, 159);
         }

         left -= 10;

         for(int slot = 0; slot < 6; slot++) {
            // The slots form a 3x2 grid: column slot%3 at 34-pixel steps and row slot/3 at
            // 25-pixel steps. For example, slot 4 sits at +34, +25.
            fillRect(left + 18 + slot % 3 * 34, offsetY + 60 + slot / 3 * 25, 9, 9, packRgb(0, 216, 255));
            drawLineRgb(left + 19 + slot % 3 * 34, offsetY + 59 + slot / 3 * 25, left + 23 + slot % 3 * 34 + 2, offsetY + 59 + slot / 3 * 25, 0, 216, 255);
            drawLineRgb(left + 19 + slot % 3 * 34, offsetY + 67 + slot / 3 * 25 + 2, left + 23 + slot % 3 * 34 + 2, offsetY + 67 + slot / 3 * 25 + 2, 0, 216, 255);
            TextRenderer.setStyle(3);
            drawText(left + 19 + slot % 3 * 34 + 0, offsetY + 60 + slot / 3 * 25 + 0, "" + (slot + 1));
            if (pickedSlots[slot] != 0) {
               // The source x is 66 - value*22, so value 1 takes x 44 and value 3 takes x 0. A
               // zero value draws only the numbered box.
               drawClippedImage(carImage, 66 - pickedSlots[slot] * 22, 0, 22, 22, left + 25 + 4 + slot % 3 * 34 + 0, offsetY + 61 + slot / 3 * 25 + 0);
            }
         }

         if (animTimer > 0) {
            // fillLevel is a 1-based slot number. The parity of animFrame4 alternates two 33-pixel
            // frames. animTimer drops by one per call.
            drawClippedImage(carImage, 0 + animFrame4 % 2 * 33, 22, 33, 28, left + 21 + 4 + (fillLevel - 1) % 3 * 34 + 0, offsetY + 57 + (fillLevel - 1) / 3 * 25 + 0);
            --animTimer;
         }
      } else {
         ++exitTimer;
         drawClippedImage(backgroundImage, screenWidth / 2 - 20, screenHeight - 12, 41, 12, screenWidth / 2 - 20, screenHeight - 12);
         left += 10;
         drawLineRgb(left + 16, offsetY + 47, left + 103, offsetY + 47, 0, 0, 159);
         fillRect(left + 15, offsetY + 48, 90, 4, packRgb(0, 0, 159));
         drawLineRgb(left + 16, offsetY + 52, left + 103, offsetY + 52, 0, 0, 159);
         // barX follows animTick only while points is 0. Once a call scores 10 or 3, barX stops
         // and the bar and score freeze there. points is a shared static, so a nonzero value left
         // by another panel also freezes barX here.
         if (points == 0) {
            barX = animTick;
         }

         int remaining;
         int filled;
         if ((remaining = barHeight - barX) > 0 && (filled = remaining * 1000 / (barHeight * 1000 / 88)) > 0) {
            fillRect(left + 16, offsetY + 48, 88, 4, packRgb(255, 0, 0));
            drawLineRgb(left + 16, offsetY + 49, left + 44 + 59, offsetY + 49, 255, 143, 0);
            fillRect(left + 45, offsetY + 48, 59, 4, packRgb(255, 153, 0));
            drawLineRgb(left + 45, offsetY + 49, left + 73 + 30, offsetY + 49, 255, 183, 0);
            fillRect(left + 74, offsetY + 48, 30, 4, packRgb(255, 224, 0));
            drawLineRgb(left + 74, offsetY + 49, left + 103, offsetY + 49, 255, 255, 80);
            fillRect(left + 15 + 89 - (88 - filled), offsetY + 48, 88 - filled, 4, packRgb(0, 0, 159));
         }

         for(int tick = 0; tick < 29; tick++) {
            drawLineRgb(left + 19 + tick * 3, offsetY + 51, left + 19 + tick * 3, offsetY + 51, 0, 0, 159);
         }

         // The cut-offs divide before multiplying. With barHeight 100 they are 33 and 66, so barX
         // 0..32 scores 10, 33..65 scores 3 and the rest 0.
         if (barX < barHeight / 3) {
            points = 10;
            drawPanel(points, bonusCount2);
            if (awardedFlag == 0) {
               requestState(25);
               awardedFlag = 1;
               awarded = 1;
            }
         } else if (barX < barHeight / 3 * 2) {
            points = 3;
            drawPanel(points, bonusCount2);
            if (awardedFlag == 0) {
               requestState(2);
               awardedFlag = 1;
               awarded = 1;
            }
         } else {
            points = 0;
            drawPanel(points, bonusCount2);
            if (awardedFlag == 0) {
               requestState(17);
               awardedFlag = 1;
            }
         }

         if (barX < barHeight / 3 * 2 && beatCounter % 3 == 0 && canAward && awarded != 0) {
            if (characterIndex == 1) {
               awards[1]++;
            }

            if (characterIndex == 3 && characterSlot == 0) {
               awards[1]++;
            }

            if (characterIndex == 4 && characterSlot == 1) {
               awards[1]++;
            }

            cooldown = 20;
         }
      }

      // Clearing every picked slot makes the sum test above zero on the next call, so once
      // animTick passes barHeight the panel switches from the picking view to the result view.
      if (animTick > barHeight) {
         for(int slot = 0; slot < 6; slot++) {
            pickedSlots[slot] = 0;
         }
      }

      offsetX -= 0;
      offsetY -= 0;
   }

   public final void drawPointsPopup() {
      int popupX = 0;
      int popupY = 0;
      // The hundreds digit of flashTimer2 picks the popup position: 1 is bottom centre, 2 the left
      // edge at LevelData entry 13, 3 top centre, 4 the right edge at entry 5. Other digits leave
      // 0,0. For example, 210 selects position 2.
      if (flashTimer2 / 100 == 1) {
         popupX = screenWidth / 2 - 25 + 8;
         popupY = screenHeight - 11;
      } else if (flashTimer2 / 100 == 2) {
         popupX = 10;
         popupY = LevelData.positions[levelIndex][13] - 11;
      } else if (flashTimer2 / 100 == 3) {
         popupX = screenWidth / 2 - 25 + 8;
         popupY = 7;
      } else if (flashTimer2 / 100 == 4) {
         popupX = screenWidth - 42;
         popupY = LevelData.positions[levelIndex][5] + 4;
      }

      // hitsTaken 0 scores 10, any value up to 5 (negatives included) scores 3, and anything
      // higher scores 0.
      if (hitsTaken == 0) {
         points = 10;
         pauseCounter = 10;
         drawScore(popupX + 13, popupY, 0);
         // Only when the last two digits are 10 is pauseCounter credited to barTimer, and then it
         // is zeroed. For example, flashTimer2 310 adds the popup's points once.
         if (flashTimer2 % 100 == 10) {
            barTimer += pauseCounter;
            pauseCounter = 0;
         }
      } else if (hitsTaken <= 5) {
         points = 3;
         pauseCounter = 3;
         drawScore(popupX + 13, popupY, 0);
         if (flashTimer2 % 100 == 10) {
            barTimer += pauseCounter;
            pauseCounter = 0;
         }
      } else {
         points = 0;
         pauseCounter = 0;
         drawScore(popupX + 13, popupY, 0);
         if (flashTimer2 % 100 == 10) {
            barTimer += pauseCounter;
            pauseCounter = 0;
         }
      }

   }

// Game canvas: draws the result, meter, vehicle and stage panels, loads sprite and image data, and paints the game frame.

    // x and y offsets of a marker, indexed by the screen quadrant it sits in
    /**
     * This is the y offset per quadrant from getQuadrant: -4 in quadrants 0 and 2, and 10 in
     * quadrants 1 and 3.
     */

		public final void showResultScreen()
        {
            if (animTick == 0)
            {
                for (int i = 0; i < 4; i++)
                {
                    slotStates[i] = 2;
                }
            }
            if (blockMode == 3)
            {
                if (animTick == 0)
                {
                    // pressTime must be set before the first-frame text is built, because the text
                    // reads textOf(52 + pressTime). Stage 5 overrides the random pick on every
                    // frame, so it always shows textOf(52).
                    pressTime = randomRange(0, 7);
                }
                if (beatCounter == 5)
                {
                    pressTime = 0;
                }
            }
            // the message text is built and wrapped only on the first frame
            if (animTick == 0)
            {
                String s = "";
                // Any blockMode other than 2, 3 or 4 wraps an empty message.
                if (blockMode == 2)
                {
                    s = (new StringBuffer()).append(textOf(47)).append(" ").append(textOf(48)).toString();
                }
                else
                if (blockMode == 3)
                {
                    s = (new StringBuffer()).append(textOf(50)).append(" ").append(textOf(52 + pressTime)).append(". |").append(textOf(51)).toString();
                }
                else
                if (blockMode == 4)
                {
                    s = textOf(49);
                }
                rg_tuto_data = 0;
                // The value returned by wrapText is used as the line count for the window height
                // below.
                rg_cur_frames = ShapeRenderer.wrapText(ShapeRenderer.lines, s, 142);
            }
            // The window grows 14 rows per wrapped line. With 3 lines the height is 20 + 42 + 9 =
            // 71, and with screenHeight 320 the top is (320 - 71 - 6) / 2 = 121.
            int i = 20 + rg_cur_frames * 14 + 9;
            int j = (screenHeight - i - 6) / 2;
            int k = (screenWidth - 156) / 2;
            drawWindow(0, k, j, 156, i, 0, 0, 0, 0, 0);
            String s1;
            if (blockMode == 2)
                s1 = textOf(21);
            else
            if (blockMode == 3)
                s1 = textOf(20);
            else
                s1 = textOf(22);
            drawTwoLineText(s1.toUpperCase(), k + 13, j - 38);
            drawImage(bossImage, k - 14, j - 19);
            TextRenderer.setStyle(0);
            int l = (screenWidth - 156) / 2;
            int i1 = l + 6 + 2;
            int j1 = j + 12 + 6;
            drawList(i1, j1);
            showEventMessages();
            return;
        }
		
		 public final void drawVehicleHealth(int i, int j, int k)
	        {
	            int l = 0;
	            int i1 = 0;
	            // && binds tighter than ||. A nonzero k picks the slot directly, and k == 0 takes
	            // the slot from cells[i][0]. If neither gives 1 to 4, both offsets stay 0.
	            if (cells[i][0] == 1 && k == 0 || k == 1)
	            {
	                if (levelIndex == 3)
	                {
	                    l = LevelData.positions[levelIndex][20] - 2 - 18 - 1 - 2;
	                    i1 = LevelData.positions[levelIndex][7] - 8 + 9 + 1;
	                } else
	                {
	                    l = LevelData.positions[levelIndex][0] - 2 - 18 - 1 - 2;
	                    i1 = LevelData.positions[levelIndex][3] - 8 + 9 + 1;
	                }
	            } else
	            if (cells[i][0] == 2 && k == 0 || k == 2)
	            {
	                l = LevelData.positions[levelIndex][4] + 3 + 1 - 2;
	                i1 = LevelData.positions[levelIndex][9] - 2 - 8 + 9 + 1;
	            } else
	            if (cells[i][0] == 3 && k == 0 || k == 3)
	            {
	                if (levelIndex == 0 || levelIndex == 2)
	                {
	                    l = LevelData.positions[levelIndex][4] + 3 + 1 - 2;
	                    i1 = LevelData.positions[levelIndex][25] + 6;
	                } else
	                {
	                    l = LevelData.positions[levelIndex][16] + 3 + 1 - 2;
	                    i1 = LevelData.positions[levelIndex][13] + 6;
	                }
	            } else
	            if (cells[i][0] == 4 && k == 0 || k == 4)
	            {
	                if (levelIndex == 1)
	                {
	                    l = LevelData.positions[levelIndex][0] - 2 - 18 - 1 - 2;
	                    i1 = LevelData.positions[levelIndex][13] + 6;
	                } else
	                {
	                    l = LevelData.positions[levelIndex][20] - 2 - 18 - 1 - 2;
	                    i1 = LevelData.positions[levelIndex][25] + 6;
	                }
	            }
	            // The y offset's quadrant is taken from the already shifted x (j1), so the order
	            // of these two lines matters near the middle of the screen.
	            int j1 = l + (LANE_TEARDROP[getQuadrant(l, i1)] + 18 + 2);
	            int k1 = i1 + (LANE_TEARDROP_OFF_Y[getQuadrant(j1, i1)] - 7 - 3);
	            if (j1 < screenWidth / 2)
	                j1 -= 16 + 11;
	            if (k1 < screenHeight / 2)
	                k1 -= 17;
	            // j is a percentage. Below 5 (where j * 20 / 100 is 0) no fill is drawn. For j =
	            // 50, l1 = 31 - 15 = 16, so 15 rows of fill are drawn starting 16 rows down, and
	            // the fill grows upward.
	            if (j == 100)
	            {
	                // a full bar blinks between red and yellow
	                if (animTick % 2 == 0)
	                    fillRect(j1 + 2, k1 - 3, 6, 31, packRgb(255, 0, 0));
	                else
	                    fillRect(j1 + 2, k1 - 3, 6, 31, packRgb(255, 255, 0));
	            } else
	            if (j * 20 / 100 > 0)
	            {
	                int l1 = 31 - (j * 31) / 100;
	                drawClippedImage(uiImg, 8, 34 + l1, 6, 31 - l1, j1 + 2, (k1 - 3) + l1);
	            }
	            // The frame is drawn last so it sits over the fill.
	            drawClippedImage(uiImg, 0, 33, 8, 33, j1 + 1, k1 - 4);
	        }

	public final void drawMeters()
		{
		    if (screenState == GS_HELP)
		    {
		        // event_id must not be 0. The bar fills from the bottom: with bbox_l 10 and
		        // event_id 40, i1 = 42 - 420 / 40 = 32, so the lower 10 of 42 rows are copied from
		        // the filled strip over the empty strip at source y 42.
		        int i1 = 42 - (bannerTimer * 42) / damage;
		        drawClippedImage(uiImg, 63, 42, 8, 42, 2, 1);
		        drawClippedImage(uiImg, 63, 0 + i1, 8, 42 - i1, 2, 1 + i1);
		        fillRect(1, 1 + i1 - 1, 10, 2, packRgb(0, 0, 0));
		        // The bar is full once bbox_l reaches event_id, e.g. 40 * 40 / 40 = 40. Zeroing
		        // bgScrollX makes code that tests bgScrollX == 0, such as showResultScreen, run
		        // its first-frame setup again.
		        if (bannerTimer * 40 / damage >= 40)
		        {
		            finishedFlag2 = true;
		            animTick = 0;
		        }
		        String s1 = (new StringBuffer()).append("").append(' ').append('x').append(' ').append(escapeCount).toString();
		        int i2 = TextRenderer.stringWidth(s1) + 4;
		        drawWindow(0, screenWidth - 18 - i2 - 18 + 12, -12, 18 + i2 + 18 - 12 + 12, 50, 0, 0, 0, 0, 0);
		        int i3 = 0;
		        drawIcon(2, 0, screenWidth - (i2 + 1 - 2) - 18, 3);
		        int i4 = screenWidth - (TextRenderer.stringWidth(s1) + 1 + 2);
		        TextRenderer.drawString(screenGraphics, i4, 4, s1, 2, 3);
		        String s2 = (new StringBuffer()).append(textOf(15)).append(" ").append(ammoReserve).toString();
		        int i5 = screenWidth - (TextRenderer.stringWidth(s2) + 1 + 2);
		        TextRenderer.drawString(screenGraphics, i5, 21, s2, 2, 3);
				return;
		    }
		    int i = 42 - (bannerTimer * 42) / damage;
		    drawClippedImage(uiImg, 63, 42, 8, 42, 2, 1);
		    drawClippedImage(uiImg, 63, 0 + i, 8, 42 - i, 2, 1 + i);
		    fillRect(1, 1 + i - 1, 10, 2, packRgb(0, 0, 0));
		    // The right meter shows coins. It is skipped on stage 1, once finishedFlag2 is set and
		    // in the cup menu, and the drain below only advances while it is shown.
		    if (beatCounter != 1 && !canAward && screenState != GS_CUP_MENU)
		    {
		        // Drawing the meters also drains coins. Each call while drainTimer runs removes 3
		        // coins and adds 3 to the timer. A drain started at 1 by rollOutcome lasts 10
		        // calls (1, 4, ..., 28, then 31 resets it to 0), so it takes at most 30 coins,
		        // clamped at 0.
		        if (drainTimer > 0)
		        {
		            coins -= 3;
		            if (coins < 0)
		                coins = 0;
		            drainTimer += 3;
		            if (drainTimer > 30)
		                drainTimer = 0;
		        }
		        i = 42 - (coins * 42) / damage;
		        drawClippedImage(uiImg, 63, 42, 8, 42, screenWidth - 2 - 8, 1);
		        drawClippedImage(uiImg, 63, 0 + i, 8, 42 - i, screenWidth - 2 - 8, 1 + i);
		        fillRect((screenWidth - 8 - 1) - 2, 1 + i - 1, 10, 2, packRgb(0, 0, 0));
		    }
		}

	public final void rollOutcome()
		{
			// This first draw only decides between starting a drain and losing a single coin;
			// cursorX is drawn again below. A drain starts only when none is running and coins
			// exceed bbox_l plus a third of event_id, e.g. 20 + 60 / 3 = 40.
			lastRoll = randomRange(1, lowCount + bossPhase + bossHealth);
			if(lastRoll == 1 && drainTimer == 0 && (coins > (bannerTimer + damage / 3)))
			{
				drainTimer = 1;
			} else
			if(lastRoll > 1 && lastRoll < lowCount || coins > 90 && coins > bannerTimer && lastRoll > 1 && lastRoll < lowCount * 3)
			{
				coins--;
				if(coins < 0)
				{
					coins = 0;
				}
			}
			lastRoll = randomRange(1, lowCount + bossPhase + bossHealth);
			if(lastRoll == 1)
			{
				bonusTotal++;
			}
			// The second draw falls into consecutive bands. 1 to lowCount gives two coins, the
			// next standFlag values give one, and the autoFastFlag values above that only count in
			// otherCount. A draw of 1 also counts toward bonusTotal.
			if(lastRoll <= lowCount)
			{
				coins++;
				coins++;
				countB++;
			} else
			if(lastRoll > lowCount && lastRoll <= lowCount + bossPhase)
			{
				coins++;
				cursorX++;
			} else
			{
				cursorX2++;
			}
		}

	public final void drawTutorialLight(int i, int j)
	{
		if(screenState == GS_OUTRO)
		{
			// In GS_OUTRO, x is shifted right by half the spare width, e.g. (240 - 176) / 2 = 32.
			// Otherwise the image is drawn 5 px higher.
			i += ((screenWidth - LevelData.panelWidth) / 2);
			drawImage(tutorialLightImage, i, j);
			return;
		} else
		{
			drawImage(tutorialLightImage, i, j - 5);
			return;
		}
	}

	public final void trafficBoxIcon(int i, int j)
	{
		if(screenState == GS_OUTRO)
		{
			// In GS_OUTRO, x is shifted left by half the spare width. Otherwise the image is drawn
			// 5 px higher.
			i -= ((screenWidth - LevelData.panelWidth) / 2);
			drawImage(trafficBoxImage, i, j);
			return;
		} else
		{
			drawImage(trafficBoxImage, i, j - 5);
			return;
		}
	}

	public final void quoteMode(int i, int j)
	{
		if(screenState == GS_OUTRO)
		{
			// In GS_OUTRO, x is shifted left by half the spare width. Otherwise the image is drawn
			// 5 px higher.
			i -= ((screenWidth - LevelData.panelWidth) / 2);
			drawImage(quoteImage, i, j);
			return;
		} else
		{
			drawImage(quoteImage, i, j - 5);
			return;
		}
	}
	
	/**
	 * Slot 0 is always drawn. Slot 1 is skipped on levels 0 and 2, slot 2 on level 1, and slot 3
	 * on level 3. stCursorY 1 to 4 picks the slot drawn as the larger marker with a pointer image;
	 * any other value highlights none.
	 */
	public final void drawVehicleMarkers()
	{
		int i = 0;
		int j = 0;
		if(levelIndex == 3)
		{
			i = LevelData.positions[levelIndex][20] - 2 - 18;
			j = LevelData.positions[levelIndex][7] - 8 - 4;
		} else
		{
			i = LevelData.positions[levelIndex][0] - 2 - 18;
			j = LevelData.positions[levelIndex][3] - 8 - 4;
		}
		if(dirty == 1)
		{
			drawClippedImage(uiImg, 14, 57, 8, 9, ((LevelData.anchors[levelIndex][0] + LevelData.anchors[levelIndex][2]) / 2) - 3, LevelData.anchors[levelIndex][1] + 4);
			drawSlotMarker(0, i, j);
		} else
		{
			drawSlotBadge(0, i, j);
		}
		if(levelIndex != 0 && levelIndex != 2)
		{
			i = LevelData.positions[levelIndex][4] + 3;
			j = LevelData.positions[levelIndex][9] - 2 - 8 - 4;
			if(dirty == 2)
			{
				drawClippedImage(uiImg, 30, 57, 8, 9, LevelData.anchors[levelIndex][4] - 8 - 3, ((LevelData.anchors[levelIndex][5] + LevelData.anchors[levelIndex][7]) / 2) - 4);
				drawSlotMarker(1, i, j);
			} else
			{
				drawSlotBadge(1, i, j);
			}
		}
		if(levelIndex != 1)
		{
			if(levelIndex == 0 || levelIndex == 2)
			{
				i = LevelData.positions[levelIndex][4] + 3;
				j = LevelData.positions[levelIndex][25] + 6 + 4;
			} else
			{
				i = LevelData.positions[levelIndex][16] + 3;
				j = LevelData.positions[levelIndex][13] + 6 + 4;
			}
			if(dirty == 3)
			{
				drawClippedImage(uiImg, 38, 57, 8, 9, ((LevelData.anchors[levelIndex][8] + LevelData.anchors[levelIndex][10]) / 2) - 1, LevelData.anchors[levelIndex][9] - 9 - 3);
				drawSlotMarker(2, i, j);
			} else
			{
				drawSlotBadge(2, i, j);
			}
		}
		if(levelIndex != 3)
		{
			if(levelIndex == 1)
			{
				i = LevelData.positions[levelIndex][0] - 2 - 18;
				j = LevelData.positions[levelIndex][13] + 6 + 4;
			} else
			{
				i = LevelData.positions[levelIndex][20] - 2 - 18;
				j = LevelData.positions[levelIndex][25] + 6 + 4;
			}
			if(dirty == 4)
			{
				drawClippedImage(uiImg, 22, 57, 8, 9, LevelData.anchors[levelIndex][12] + 4, ((LevelData.anchors[levelIndex][13] + LevelData.anchors[levelIndex][15]) / 2) - 1);
				drawSlotMarker(3, i, j);
			} else
			{
				drawSlotBadge(3, i, j);
			}
		}
		// The health bars follow the same slot rules. They are passed 0, so only the empty frame
		// is drawn.
		if(screenState == GS_RUN)
		{
			drawVehicleHealth(0, 0, 1);
			if(levelIndex != 0 && levelIndex != 2)
			{
				drawVehicleHealth(0, 0, 2);
			}
			if(levelIndex != 1)
			{
				drawVehicleHealth(0, 0, 3);
			}
			if(levelIndex != 3)
			{
				drawVehicleHealth(0, 0, 4);
			}
		}
	}

	// 0 top left, 1 bottom left, 2 top right, 3 otherwise
	public static final int getQuadrant(int i, int j)
	{
		if(i < screenWidth / 2 && j < screenHeight / 2)
			return 0;
		if(i < screenWidth / 2 && j > screenHeight / 2)
			return 1;
		// A point exactly on either midline never gets 0, 1 or 2; it falls into 3.
		return i <= screenWidth / 2 || j >= screenHeight / 2 ? 3 : 2;
	}

	public static final void drawSlotMarker(int i, int j, int k)
	{
		// The y quadrant uses the x already shifted on the line above, so these two lines cannot
		// be swapped.
		j += 10 + LANE_TEARDROP[getQuadrant(j, k)];
		k += -14 + LANE_TEARDROP_OFF_Y[getQuadrant(j, k)];
		drawClippedImage(uiImg, 0, 0, 19, 33, j - 10, k - 3);
		// State 2 puts the icon at the top of the marker; any other state draws a lower icon 14
		// rows down, state 0's from the next column of the sheet.
		if(slotStates[i] == 2)
		{
			drawClippedImage(uiImg, 37, 3, 13, 13, j - 7, k + 0);
			return;
		} else
		{
			drawClippedImage(uiImg, slotStates[i] == 0 ? 50 : 37, 17, 13, 13, j - 7, k + 14);
			return;
		}
	}

	public static final void drawSlotBadge(int i, int j, int k)
	{
		j += 9 + LANE_TEARDROP[getQuadrant(j, k)];
		k += -15 + LANE_TEARDROP_OFF_Y[getQuadrant(j, k)];
		drawClippedImage(uiImg, 19, 1, 17, 31, j - 8, k - 1);
		if(slotStates[i] == 2)
		{
			drawClippedImage(uiImg, 37, 3, 13, 13, j - 6, k + 1);
			return;
		} else
		{
			drawClippedImage(uiImg, slotStates[i] == 0 ? 50 : 37, 17, 13, 13, j - 6, k + 15);
			return;
		}
	}

	public final void drawSprite(int j)
	{
		if (spriteFrames == null || frameImages == null)
		{
			return;
		}
		hitSpriteId = -1;
		// j is zero-based, so callers pass stageId - 1. hitSpriteId resets to -1 on each call; it
		// then keeps the x of the last part drawn with image 70, and columnIndex keeps that part's
		// y.
		for (int i = 0; i < levelData[j]; i++)
		{
			Image image = frameImages[spriteFrames[j][i][0]];
			short l = spriteFrames[j][i][1];
			short l1 = spriteFrames[j][i][2];
			if (spriteFrames[j][i][0] == 70)
			{
				hitSpriteId = l;
				columnIndex = l1;
			}
			drawImage2(image, l, l1);
		}
	}

	public final void drawStageSprites()
	{
			int stageSprite = beatCounter;
			if (screenState == GS_CUP_MENU)
			{
				if ((mode == 1 || mode == 2))
				{
					stageSprite = 6;
				}
				else if ((mode == 3 || mode == 4))
				{
					stageSprite = 20;
				}
				else
				{
					stageSprite = 4;
				}
			}
			else if (screenState == GS_HELP)
			{
				// For a non-negative ammoReserve, this picks one of the four consecutive sprite
				// numbers 15 to 18.
				stageSprite = 2 + 13 + ammoReserve % 4;
			}

			drawSprite(stageSprite - 1);
	}
    
	public final void drawStageObjects()
	{
		// Cup menu mode 1 makes a single call, and mode 2 draws all four with the same arguments.
		// Elsewhere the calls depend on stageId, and a stageId outside 1 to 15 draws nothing.
		if(screenState != GS_CUP_MENU || mode != 1)
		{
			if(screenState == GS_CUP_MENU && mode == 2)
			{
				drawDigitStrokes(1, 3, 0);
				drawDigitStrokes(2, 3, 0);
				drawDigitStrokes(3, 3, 0);
				drawDigitStrokes(4, 3, 0);
				return;
			}
			if(beatCounter == 1)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(4, 2, 0);
				return;
			}
			if(beatCounter == 2)
			{
				drawDigitStrokes(1, 2, 0);
				drawDigitStrokes(2, 1, 0);
				drawDigitStrokes(4, 1, 0);
				drawDigitStrokes(4, 1, 1);
				return;
			}
			if(beatCounter == 3)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(3, 2, 1);
				drawDigitStrokes(4, 2, 0);
				return;
			}
			if(beatCounter == 4)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(1, 3, 1);
				drawDigitStrokes(2, 2, 0);
				drawDigitStrokes(3, 1, 0);
				return;
			}
			if(beatCounter == 5)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(2, 1, 0);
				drawDigitStrokes(3, 3, 0);
				drawDigitStrokes(4, 1, 0);
				return;
			}
			if(beatCounter == 6)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(2, 3, 0);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(4, 3, 0);
				return;
			}
			if(beatCounter == 7 || beatCounter == 8)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(2, 1, 0);
				drawDigitStrokes(2, 2, 1);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(4, 1, 0);
				drawDigitStrokes(4, 2, 1);
				return;
			}
			if(beatCounter == 9)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(1, 2, 1);
				drawDigitStrokes(2, 3, 0);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(3, 2, 1);
				drawDigitStrokes(4, 1, 0);
				return;
			}
			if(beatCounter == 10)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(1, 2, 1);
				drawDigitStrokes(2, 1, 0);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(3, 2, 1);
				drawDigitStrokes(4, 3, 0);
				return;
			}
			if(beatCounter == 11)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(1, 3, 1);
				drawDigitStrokes(2, 1, 0);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(3, 3, 1);
				drawDigitStrokes(4, 1, 0);
				return;
			}
			if(beatCounter == 12)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(1, 3, 1);
				drawDigitStrokes(2, 3, 0);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(3, 1, 1);
				drawDigitStrokes(4, 2, 0);
				return;
			}
			if(beatCounter == 13)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(1, 1, 1);
				drawDigitStrokes(2, 1, 0);
				drawDigitStrokes(2, 2, 1);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(3, 3, 1);
				drawDigitStrokes(4, 1, 0);
				drawDigitStrokes(4, 2, 1);
				return;
			}
			if(beatCounter == 14)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(1, 2, 1);
				drawDigitStrokes(2, 1, 0);
				drawDigitStrokes(2, 2, 1);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(3, 3, 1);
				drawDigitStrokes(4, 1, 0);
				drawDigitStrokes(4, 2, 1);
				return;
			}
			if(beatCounter == 15)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(1, 3, 1);
				drawDigitStrokes(2, 1, 0);
				drawDigitStrokes(2, 2, 1);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(3, 3, 1);
				drawDigitStrokes(4, 1, 0);
				drawDigitStrokes(4, 2, 1);
				return;
			}
		} else
		{
			drawDigitStrokes(1, 3, 0);
			return;
		}
	}

	// Reads the frame tables: a frame count, each frame's part count, then (image index, x, y) per part.
	public static final void loadSprites(String s)
	{
		// Loading happens only once. spriteFrames is set before its contents are read, so a read
		// that fails part way leaves a partly filled table that later calls never retry.
		if (spriteFrames != null)
		{
			return;
		}
		DataInputStream datainputstream = null;
		try
		{
			Class class1 = GMIDlet.getInstance().getClass();
			// Both "a.bin" and "/a.bin" resolve to "/f/a.bin".
			String path = (new StringBuffer(s.startsWith("/") ? "/f" : "/f/")).append(s).toString();
			System.out.println(path);
			datainputstream = new DataInputStream(class1.getResourceAsStream(path));
			// The frame count is a signed byte, so the file can hold at most 127 frames. A larger
			// count turns negative, and the allocation throws inside the swallowing catch below.
			byte byte0 = datainputstream.readByte();
			spriteFrames = new short[byte0][][];
			levelData = new short[byte0];
			for (int i = 0; i < byte0; i++)
			{
				levelData[i] = datainputstream.readShort();
				spriteFrames[i] = new short[levelData[i]][3];
			}

			for (int i = 0; i < byte0; i++)
			{
				for (int j = 0; j < levelData[i]; j++)
				{
					spriteFrames[i][j][0] = datainputstream.readShort();
					spriteFrames[i][j][1] = datainputstream.readShort();
					spriteFrames[i][j][2] = datainputstream.readShort();
					spriteFrames[i][j][1] += 0;
					spriteFrames[i][j][2] += 0;
				}
			}
		}
		catch (Exception exception)
		{
		}
		// close runs outside the read try, so it is reached after a read error too. If the stream
		// was never created, the resulting NullPointerException is swallowed here.
		try
		{
			datainputstream.close();
			return;
		}
		catch (Exception exception1)
		{
			return;
		}
	}
	
	// Reads an image count, then each image as a length-prefixed encoded byte block.
	 public static final void loadImages(String s)
     {
         // As in loadSprites, a non-null frameImages, even a partly filled one, stops any reload.
         if (frameImages != null)
         {
             return;
         }
         DataInputStream datainputstream = null;
         try
         {
             Class class1 = GMIDlet.getInstance().getClass();
             String path = (new StringBuffer(s.startsWith("/") ? "/f" : "/f/")).append(s).toString();
             System.out.println(path);
             datainputstream = new DataInputStream(class1.getResourceAsStream(path));
             int i = datainputstream.readInt();
             frameImages = new Image[i];
             for (int j = 0; j < i; j++)
             {
                 // Each image has its own catch, so an image that fails to decode leaves a null
                 // slot and the loop goes on to the next.
                 try
                 {
                     byte abyte0[] = new byte[datainputstream.readInt()];
                     datainputstream.readFully(abyte0);
                     frameImages[j] = Image.createImage(abyte0, 0, abyte0.length);
                 }
                 catch (Exception exception1) { }
             }

         }
         catch (Exception exception)
         {
         }
         try
         {
             datainputstream.close();
             return;
         }
         catch (Exception exception2) { }
     }
	
	public final void paintGame()
    {
        try
        {
            // This return leaves the method outright. Until both tables are loaded the overlay is
            // not drawn, no state is requested and dirtyFlag is not cleared.
            if (spriteFrames == null || frameImages == null)
            {
                return;
            }
            updateVehicleState();
            drawBackdrop();
            drawNumberMarkers();
            drawDashedBorders();
            drawEdgeTiles();
            drawStageObjects();
            drawStageSprites();
        }
        catch (Exception exception)
        {
        }
        // Each stage has its own try, so a failure in the scene does not stop the overlay or the
        // state request. backgroundImage is drawn after the scene, on top of it.
        try
        {
            drawImage(backgroundImage, 0, 0);
        }
        catch (Exception exception2)
        {
        }
        try
        {
            // No state is requested while paused, in the outro, or when cursorY is 1. Each
            // animFrame2 value from 0 to 3 maps to one state.
            if (screenState != GS_PAUSED && screenState != GS_OUTRO && cursorY != 1)
            {
                if (animFrame2 == 0)
                {
                    requestState(6);
                }
                else
                if (animFrame2 == 1)
                {
                    requestState(9);
                }
                else
                if (animFrame2 == 2)
                {
                    requestState(18);
                }
                else
                if (animFrame2 == 3)
                {
                    requestState(8);
                }
            }
        }
        catch (Exception exception1)
        {
        }
		// This is cleared whether or not any stage above threw.
		dirtyFlag = 0;
	}
	
	public final void updateVehicleState()
    {
        // A stageId outside 1 to 15 leaves levelIndex as it was.
        if (beatCounter == 1)
        {
            levelIndex = 0;
        }
        else
        if (beatCounter == 2)
        {
            levelIndex = 1;
        }
        else
        if (beatCounter == 3)
        {
            levelIndex = 2;
        }
        else
        if (beatCounter == 4)
        {
            levelIndex = 3;
        }
        else
        if (beatCounter == 5 || beatCounter == 6)
        {
            levelIndex = 4;
        }
        else
        if (beatCounter == 7 || beatCounter == 8)
        {
            levelIndex = 5;
        }
        else
        if (beatCounter == 9 || beatCounter == 10)
        {
            levelIndex = 6;
        }
        else
        if (beatCounter == 11 || beatCounter == 12)
        {
            levelIndex = 7;
        }
        else
        if (beatCounter == 13 || beatCounter == 14 || beatCounter == 15)
        {
            levelIndex = 8;
        }
        if (beatCounter == 1 || beatCounter >= 5 && beatCounter <= 7)
        {
            animFrame2 = 0;
        }
        else
        if (beatCounter == 2 || beatCounter == 8)
        {
            animFrame2 = 1;
        }
        else
        if (beatCounter >= 12 && beatCounter <= 15)
        {
            animFrame2 = 2;
        }
        else
        {
            animFrame2 = 3;
        }
        // With mode below 3, stageId is kept in beatTimer before level 4 is forced.
        if (screenState == GS_CUP_MENU && mode < 3)
        {
            beatTimer = beatCounter;
            levelIndex = 4;
            animFrame2 = 0;
        }
        else
        if (screenState == GS_CUP_MENU && mode >= 3)
        {
            // Here stageId itself is overwritten with 4, not only the values derived from it.
            beatCounter = 4;
            levelIndex = 3;
            animFrame2 = 0;
        }
        // This runs last, so a positive ammoReserve overrides both the stage choice and the
        // cup-menu choice of animFrame2. A remainder of 1 gives 0, 2 gives 1, 0 gives 2 and 3
        // gives 3.
        if (ammoReserve > 0)
        {
            if (ammoReserve % 4 == 1)
            {
                animFrame2 = 0;
            }
            else
            if (ammoReserve % 4 == 2)
            {
                animFrame2 = 1;
            }
            else
            if (ammoReserve % 4 == 0)
            {
                animFrame2 = 2;
            }
            else
            {
                animFrame2 = 3;
            }
        }
    }
    
    public final void drawBackdrop()
    {
        if (animFrame2 == 3)
        {
            drawColor = packRgb(255, 255, 255);
        }
        else
        {
            drawColor = packRgb(255, 183, 80);
        }
        backdropColor = packRgb(63, 63, 63);
        drawShape(0, 0, screenWidth, screenHeight, backdropColor, 10);
        // animFrame and pressCount are reused here as the x and y offsets for the doubled edge, so
        // their values are overwritten on every call.
        for (int j = 0; j < 4; j++)
        {
            animFrame = 0;
            pressCount = 0;
            // even edges are doubled horizontally, odd edges vertically
            if (j % 2 == 0)
            {
                animFrame = 2;
            }
            else
            {
                pressCount = 2;
            }
            // A rectangle whose four values sum to 0 or less is skipped.
            if (LevelData.rects[levelIndex][0 + j * 4] + LevelData.rects[levelIndex][1 + j * 4] + LevelData.rects[levelIndex][2 + j * 4] + LevelData.rects[levelIndex][3 + j * 4] > 0)
            {
                drawShape(LevelData.rects[levelIndex][0 + j * 4], LevelData.rects[levelIndex][1 + j * 4], LevelData.rects[levelIndex][2 + j * 4], LevelData.rects[levelIndex][3 + j * 4], drawColor, 11);
                drawShape(LevelData.rects[levelIndex][0 + j * 4] + animFrame, LevelData.rects[levelIndex][1 + j * 4] + pressCount, LevelData.rects[levelIndex][2 + j * 4] + animFrame, LevelData.rects[levelIndex][3 + j * 4] + pressCount, drawColor, 11);
            }
        }

    }

	/**
	 * Frame number; each frame is a 21 px column in the tile image.
	 */

	/**
	 * Selects the row of every LevelData table, so it must be a valid level index before any draw
	 * method runs.
	 */

	public final void drawNumberMarkers()
	{
		try
		{
			String path = "/c_mapnumber.png";
			// The prefix puts the name under /f. Because the path starts with "/", the result is
			// "/f/c_mapnumber.png"; a name without a leading slash would get "/f/". Both locals
			// hold the same string.
			String resourcePath = path = new StringBuffer(path.startsWith("/") ? "/f" : "/f/").append(path).toString();
			System.out.println(path);
			doorImage = Image.createImage(resourcePath);
		}
		catch(Exception e)
		{
			// a missing image is ignored
		}
		int i;
		// Each level stores four lines as x1, y1, x2, y2 at offsets i * 4. A line whose first x is
		// negative is not drawn.
		for(i = 0; i < 4; ++i)
		{
			if(LevelData.borderLines[levelIndex][0 + i * 4] > -1)
			{
				this.drawShape(LevelData.borderLines[levelIndex][0 + i * 4], LevelData.borderLines[levelIndex][1 + i * 4], LevelData.borderLines[levelIndex][2 + i * 4], LevelData.borderLines[levelIndex][3 + i * 4], drawColor, 11);
			}
		}
		
		//label below the first line
		this.drawImageInRect(this.doorImage, (LevelData.borderLines[levelIndex][0] + LevelData.borderLines[levelIndex][2]) / 2 - 3, LevelData.borderLines[levelIndex][1] + 4, -2, 0, 0, 8, 9);
		
		//label left of the second line
		if(levelIndex != 0 && levelIndex != 2)
		{
			// The label strip holds 8×9 cells. This one uses the cell at source x 16 and sits 8 px
			// wide plus a 3 px gap left of the line's x. Levels 0 and 2 get no label here.
			this.drawImageInRect(this.doorImage, LevelData.borderLines[levelIndex][4] - 8 - 3, (LevelData.borderLines[levelIndex][5] + LevelData.borderLines[levelIndex][7]) / 2 - 4, -2, 16, 0, 8, 9);		
		}
		
		//label above the third line
		if(levelIndex != 1)
		{
			// Uses the cell at source x 24, placed 9 px tall plus a 3 px gap above the line. Level
			// 1 gets no label here.
			this.drawImageInRect(this.doorImage, (LevelData.borderLines[levelIndex][8] + LevelData.borderLines[levelIndex][10]) / 2 - 1, LevelData.borderLines[levelIndex][9] - 9 - 3, -2, 24, 0, 8, 9);
		}
		
		//label right of the fourth line
		if(levelIndex != 3){this.drawImageInRect(this.doorImage, LevelData.borderLines[levelIndex][12] + 4, (LevelData.borderLines[levelIndex][13] + LevelData.borderLines[levelIndex][15]) / 2 - 1, -2, 8, 0, 8, 9);
		}
		// Clearing the shared static frees the label strip between calls, so every call loads it
		// again.
		this.doorImage = null;
	}

	public final void drawDashedBorders()
	{
		//dash color
		drawColor = packRgb(159, 159, 191);

		int i;

		for(i = 0; i < 6; ++i)
		{
			int j;
			// Each level holds six entries of three ints: kind, x, y. Kind 1 runs up, 2 runs
			// right, 3 runs down and 4 runs left. Any other kind draws nothing for that entry.
			if(LevelData.dashLines[levelIndex][i * 3] == 1)
			{
				// Dashes are 6 px long and start every 10 px, going up from the start y. With a
				// start y of 30, dashes run 30→24, 20→14 and 10→4. At j = 3 the end would be -6,
				// which is not above -5, so the loop stops.
				for(j = 0; LevelData.dashLines[levelIndex][i * 3 + 2] - j * 10 - 6 > -5; ++j)
				{
					this.drawShape(LevelData.dashLines[levelIndex][i * 3 + 1], LevelData.dashLines[levelIndex][i * 3 + 2] - j * 10, LevelData.dashLines[levelIndex][i * 3 + 1], LevelData.dashLines[levelIndex][i * 3 + 2] - j * 10 - 6, drawColor, 11);
				}
			}
			else if(LevelData.dashLines[levelIndex][i * 3] == 2)
			{
				// Dashes may start up to 4 px past the right edge, so the last dash reaches the
				// border.
				for(j = 0; LevelData.dashLines[levelIndex][i * 3 + 1] + j * 10 < screenWidth + 5; ++j)
				{
					this.drawShape(LevelData.dashLines[levelIndex][i * 3 + 1] + j * 10, LevelData.dashLines[levelIndex][i * 3 + 2], LevelData.dashLines[levelIndex][i * 3 + 1] + j * 10 + 6, LevelData.dashLines[levelIndex][i * 3 + 2], drawColor, 11);
				}
			}
			else if(LevelData.dashLines[levelIndex][i * 3] == 3)
			{
				for(j = 0; LevelData.dashLines[levelIndex][i * 3 + 2] + j * 10 + 6 < screenHeight + 5; ++j)
				{
					this.drawShape(LevelData.dashLines[levelIndex][i * 3 + 1], LevelData.dashLines[levelIndex][i * 3 + 2] + j * 10, LevelData.dashLines[levelIndex][i * 3 + 1], LevelData.dashLines[levelIndex][i * 3 + 2] + j * 10 + 6, drawColor, 11);
				}
			}
			else if(LevelData.dashLines[levelIndex][i * 3] == 4)
			{
				// Mirrors kind 2, going left until a dash would start at -5 or lower.
				for(j = 0; LevelData.dashLines[levelIndex][i * 3 + 1] - j * 10 > -5; ++j)
				{
					this.drawShape(LevelData.dashLines[levelIndex][i * 3 + 1] - j * 10, LevelData.dashLines[levelIndex][i * 3 + 2], LevelData.dashLines[levelIndex][i * 3 + 1] - j * 10 - 6, LevelData.dashLines[levelIndex][i * 3 + 2], drawColor, 11);
				}
			}
		}
	}

	public final void drawEdgeTiles()
	{
		try
		{
			if(cursorImage == null)
			{
				String path = "/c_tile.png";
				String resourcePath = path = new StringBuffer(path.startsWith("/") ? "/f" : "/f/").append(path).toString();
				System.out.println(path);
				cursorImage = Image.createImage(resourcePath);
			}
		}
		catch(Exception e)
		{
			// a missing image is ignored
		}

		// The four tile areas use offsets 28, 12, 4 and 20 in tileAreas, and -1 at that offset
		// disables the area. Tiles are 21×21, and animFrame2 * 21 picks the frame column in the
		// source image.
		if(LevelData.tileAreas[levelIndex][28] != -1)
		{
			// Columns run leftward from x tileAreas[..][30] and rows run upward from y
			// tileAreas[..][31] - 2. Both stop once a tile would lie wholly left of or above 0.
			// Only the horizontal overhang is trimmed; the top row may start above the screen at
			// full height.
			for(int i = 0; LevelData.tileAreas[levelIndex][30] - i * 21 + 1 > 0; ++i)
			{
				for(int j = 0; LevelData.tileAreas[levelIndex][31] - 2 - j * 21 + 1 > 0; ++j)
				{
					if(LevelData.tileAreas[levelIndex][30] - (i + 1) * 21 < 0)
					{
						// When this column would start left of x 0, it is drawn at x 0 and the
						// source window skips the overhang. With tileAreas[..][30] = 50, i = 2
						// gives 50 - 63 = -13, so the tile is drawn at x 0 from source offset 12
						// with width 21 - 13 + 1 = 9. It covers x 0..8, and the column for i = 1
						// starts at x 9.
						this.drawImageInRect(this.cursorImage, 0, LevelData.tileAreas[levelIndex][31] - 2 - (j + 1) * 21 + 1, -2, -(LevelData.tileAreas[levelIndex][30] - (i + 1) * 21 + 1) + this.animFrame2 * 21, 0, 21 + LevelData.tileAreas[levelIndex][30] - (i + 1) * 21 + 1, 21);
					}
					else
					{
						this.drawImageInRect(this.cursorImage, LevelData.tileAreas[levelIndex][30] - (i + 1) * 21 + 1, LevelData.tileAreas[levelIndex][31] - 2 - (j + 1) * 21 + 1, -2, 0 + this.animFrame2 * 21, 0, 21, 21);
					}
				}
			}
		}

		if(LevelData.tileAreas[levelIndex][4] != -1)
		{
			// Columns run rightward from x tileAreas[..][4] + 2, and rows run upward from y
			// tileAreas[..][7].
			for(int i = 0; LevelData.tileAreas[levelIndex][4] + 3 + i * 21 - 1 < screenWidth; ++i)
			{
				for(int j = 0; LevelData.tileAreas[levelIndex][7] - j * 21 + 1 > 0; ++j)
				{
					if(LevelData.tileAreas[levelIndex][4] + 3 + (i + 1) * 21 < screenWidth)
					{
						this.drawImageInRect(this.cursorImage, LevelData.tileAreas[levelIndex][4] + 3 + i * 21 - 1, LevelData.tileAreas[levelIndex][7] - (j + 1) * 21 + 1, -2, 0 + this.animFrame2 * 21, 0, 21, 21);
					}
					else
					{
						// For the last column the width is cut to the pixels left before
						// screenWidth, so nothing is drawn past the right edge.
						this.drawImageInRect(this.cursorImage, LevelData.tileAreas[levelIndex][4] + 3 + i * 21 - 1, LevelData.tileAreas[levelIndex][7] - (j + 1) * 21 + 1, -2, 0 + this.animFrame2 * 21, 0, screenWidth - (LevelData.tileAreas[levelIndex][4] + 3 + i * 21 - 1), 21);
					}
				}
			}
		}

		if(LevelData.tileAreas[levelIndex][12] != -1)
		{
			// Columns run rightward from x tileAreas[..][12], and rows run downward from y
			// tileAreas[..][13] + 2 until screenHeight.
			for(int i = 0; LevelData.tileAreas[levelIndex][12] + 1 + i * 21 - 1 < screenWidth; ++i)
			{
				for(int j = 0; LevelData.tileAreas[levelIndex][13] + 3 + j * 21 - 1 < screenHeight; ++j)
				{
					if(LevelData.tileAreas[levelIndex][12] + 1 + (i + 1) * 21 < screenWidth)
					{
						this.drawImageInRect(this.cursorImage, LevelData.tileAreas[levelIndex][12] + 1 + i * 21 - 1, LevelData.tileAreas[levelIndex][13] + 3 + j * 21 - 1, -2, 0 + this.animFrame2 * 21, 0, 21, 21);
					}
					else
					{
						this.drawImageInRect(this.cursorImage, LevelData.tileAreas[levelIndex][12] + 1 + i * 21 - 1, LevelData.tileAreas[levelIndex][13] + 3 + j * 21 - 1, -2, 0 + this.animFrame2 * 21, 0, screenWidth - (LevelData.tileAreas[levelIndex][12] + 1 + i * 21 - 1), 21);
					}
				}
			}
		}

		if(LevelData.tileAreas[levelIndex][20] != -1)
		{
			// Columns run leftward from x tileAreas[..][20] - 2, and rows run downward from y
			// tileAreas[..][21].
			for(int i = 0; LevelData.tileAreas[levelIndex][20] - 2 - i * 21 + 1 > 0; ++i)
			{
				for(int j = 0; LevelData.tileAreas[levelIndex][21] + 1 + j * 21 - 1 < screenHeight; ++j)
				{
					if(LevelData.tileAreas[levelIndex][20] - 2 - (i + 1) * 21 > 0)
					{
						this.drawImageInRect(this.cursorImage, LevelData.tileAreas[levelIndex][20] - 2 - (i + 1) * 21 + 1, LevelData.tileAreas[levelIndex][21] + 1 + j * 21 - 1, -2, 0 + this.animFrame2 * 21, 0, 21, 21);
					}
					else
					{
						// The leftmost column is clamped to x 0 the same way as the area at offset
						// 28.
						this.drawImageInRect(this.cursorImage, 0, LevelData.tileAreas[levelIndex][21] + 1 + j * 21 - 1, -2, -(LevelData.tileAreas[levelIndex][20] - 2 - (i + 1) * 21 + 1) + this.animFrame2 * 21, 0, 21 + LevelData.tileAreas[levelIndex][20] - 2 - (i + 1) * 21 + 1, 21);
					}
				}
			}
		}

		// This clears the shared static field, not a per-instance copy.
		this.cursorImage = null;
	}

	/**
	 * Draws one marker beside border line `side`, which runs 1..4. Any other value draws nothing.
	 * Each `digitOffset` moves the marker 18 px along that line: forward for sides 1 and 2,
	 * backward for sides 3 and 4. The bars move 2 px for every two steps of positionIndex, and the
	 * arrow moves once per three steps. With positionIndex 5, 5 / 2 * 2 = 4 and 5 / 3 = 1.
	 */
	public final void drawDigitStrokes(final int side, final int positionIndex, final int digitOffset)
	{
		int baseColor = packRgb(159, 159, 191);
		// drawColor is static, so this overwrites the colour for every later caller.
		this.drawColor = baseColor;
		
		if (side == 1)
		{
			// wedge drawn on odd steps
			if (positionIndex % 2 == 1)
			{
				this.drawShape(
					LevelData.borderLines[this.levelIndex][0] + 6 - positionIndex / 2 * 2 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 3,
					LevelData.borderLines[this.levelIndex][0] + 7 - positionIndex / 2 * 2 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 3,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][0] + 5 - positionIndex / 2 * 2 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 4,
					LevelData.borderLines[this.levelIndex][0] + 8 - positionIndex / 2 * 2 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 4,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][0] + 4 - positionIndex / 2 * 2 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 5,
					LevelData.borderLines[this.levelIndex][0] + 9 - positionIndex / 2 * 2 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 5,
					this.drawColor,
					11
				);
			}
			
			// arrow drawn from the second step on
			if (positionIndex > 1)
			{
				this.drawShape(
					LevelData.borderLines[this.levelIndex][0] + 8 + positionIndex / 3 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 3 - positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][0] + 8 + positionIndex / 3 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 9 - positionIndex / 3 * 3,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][0] + 9 + positionIndex / 3 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 4 - positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][0] + 9 + positionIndex / 3 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 8 - positionIndex / 3 * 3,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][0] + 10 + positionIndex / 3 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 5 - positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][0] + 10 + positionIndex / 3 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 7 - positionIndex / 3 * 3,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][0] + 5 + positionIndex / 3 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 5 - positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][0] + 7 + positionIndex / 3 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 5 - positionIndex / 3 * 3,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][0] + 5 + positionIndex / 3 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 6 - positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][0] + 7 + positionIndex / 3 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][1] - 6 - positionIndex / 3 * 3,
					this.drawColor,
					11
				);
			}
			
			// vertical lines
			this.drawShape(
				LevelData.borderLines[this.levelIndex][0] + 6 - positionIndex / 2 * 2 + digitOffset * 18,
				LevelData.borderLines[this.levelIndex][1] - 6,
				LevelData.borderLines[this.levelIndex][0] + 6 - positionIndex / 2 * 2 + digitOffset * 18,
				LevelData.borderLines[this.levelIndex][1] - 13,
				this.drawColor,
				11
			);
			this.drawShape(
				LevelData.borderLines[this.levelIndex][0] + 7 - positionIndex / 2 * 2 + digitOffset * 18,
				LevelData.borderLines[this.levelIndex][1] - 6,
				LevelData.borderLines[this.levelIndex][0] + 7 - positionIndex / 2 * 2 + digitOffset * 18,
				LevelData.borderLines[this.levelIndex][1] - 13,
				this.drawColor,
				11
			);
		}
		else if (side == 2)
		{
			// wedge drawn on odd steps
			if (positionIndex % 2 == 1)
			{
				// Side 2 is anchored at the start point (x[4], y[5]) of the second line, and the
				// marker extends to its right.
				this.drawShape(
					LevelData.borderLines[this.levelIndex][4] + 3,
					LevelData.borderLines[this.levelIndex][5] + 6 - positionIndex / 2 * 2 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][4] + 3,
					LevelData.borderLines[this.levelIndex][5] + 7 - positionIndex / 2 * 2 + digitOffset * 18,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][4] + 4,
					LevelData.borderLines[this.levelIndex][5] + 5 - positionIndex / 2 * 2 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][4] + 4,
					LevelData.borderLines[this.levelIndex][5] + 8 - positionIndex / 2 * 2 + digitOffset * 18,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][4] + 5,
					LevelData.borderLines[this.levelIndex][5] + 4 - positionIndex / 2 * 2 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][4] + 5,
					LevelData.borderLines[this.levelIndex][5] + 9 - positionIndex / 2 * 2 + digitOffset * 18,
					this.drawColor,
					11
				);
			}
			
			// arrow drawn from the second step on
			if (positionIndex > 1)
			{
				this.drawShape(
					LevelData.borderLines[this.levelIndex][4] + 3 + positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][5] + 8 + positionIndex / 3 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][4] + 8 + positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][5] + 8 + positionIndex / 3 + digitOffset * 18,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][4] + 4 + positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][5] + 9 + positionIndex / 3 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][4] + 7 + positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][5] + 9 + positionIndex / 3 + digitOffset * 18,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][4] + 5 + positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][5] + 10 + positionIndex / 3 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][4] + 6 + positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][5] + 10 + positionIndex / 3 + digitOffset * 18,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][4] + 5 + positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][5] + 5 + positionIndex / 3 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][4] + 5 + positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][5] + 7 + positionIndex / 3 + digitOffset * 18,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][4] + 6 + positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][5] + 5 + positionIndex / 3 + digitOffset * 18,
					LevelData.borderLines[this.levelIndex][4] + 6 + positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][5] + 7 + positionIndex / 3 + digitOffset * 18,
					this.drawColor,
					11
				);
			}
			
			// horizontal lines
			this.drawShape(
				LevelData.borderLines[this.levelIndex][4] + 6,
				LevelData.borderLines[this.levelIndex][5] + 6 - positionIndex / 2 * 2 + digitOffset * 18,
				LevelData.borderLines[this.levelIndex][4] + 12,
				LevelData.borderLines[this.levelIndex][5] + 6 - positionIndex / 2 * 2 + digitOffset * 18,
				this.drawColor,
				11
			);
			this.drawShape(
				LevelData.borderLines[this.levelIndex][4] + 6,
				LevelData.borderLines[this.levelIndex][5] + 7 - positionIndex / 2 * 2 + digitOffset * 18,
				LevelData.borderLines[this.levelIndex][4] + 12,
				LevelData.borderLines[this.levelIndex][5] + 7 - positionIndex / 2 * 2 + digitOffset * 18,
				this.drawColor,
				11
			);
		}
		else if (side == 3)
		{
			// wedge drawn on odd steps
			if (positionIndex % 2 == 1)
			{
				// Side 3 is anchored at the end x [10] and start y [9] of the third line, and the
				// marker extends below it.
				this.drawShape(
					LevelData.borderLines[this.levelIndex][10] - 6 + positionIndex / 2 * 2 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 3,
					LevelData.borderLines[this.levelIndex][10] - 8 + positionIndex / 2 * 2 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 3,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][10] - 5 + positionIndex / 2 * 2 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 4,
					LevelData.borderLines[this.levelIndex][10] - 9 + positionIndex / 2 * 2 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 4,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][10] - 4 + positionIndex / 2 * 2 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 5,
					LevelData.borderLines[this.levelIndex][10] - 10 + positionIndex / 2 * 2 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 5,
					this.drawColor,
					11
				);
			}
			
			// arrow drawn from the second step on
			if (positionIndex > 1)
			{
				this.drawShape(
					LevelData.borderLines[this.levelIndex][10] - 8 - positionIndex / 3 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 3 + positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][10] - 8 - positionIndex / 3 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 8 + positionIndex / 3 * 3,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][10] - 9 - positionIndex / 3 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 4 + positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][10] - 9 - positionIndex / 3 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 7 + positionIndex / 3 * 3,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][10] - 10 - positionIndex / 3 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 5 + positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][10] - 10 - positionIndex / 3 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 6 + positionIndex / 3 * 3,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][10] - 5 - positionIndex / 3 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 5 + positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][10] - 8 - positionIndex / 3 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 5 + positionIndex / 3 * 3,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][10] - 5 - positionIndex / 3 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 6 + positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][10] - 8 - positionIndex / 3 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][9] + 6 + positionIndex / 3 * 3,
					this.drawColor,
					11
				);
			}
			
			// vertical lines
			this.drawShape(
				LevelData.borderLines[this.levelIndex][10] - 6 + positionIndex / 2 * 2 - digitOffset * 18,
				LevelData.borderLines[this.levelIndex][9] + 6,
				LevelData.borderLines[this.levelIndex][10] - 6 + positionIndex / 2 * 2 - digitOffset * 18,
				LevelData.borderLines[this.levelIndex][9] + 12,
				this.drawColor,
				11
			);
			this.drawShape(
				LevelData.borderLines[this.levelIndex][10] - 7 + positionIndex / 2 * 2 - digitOffset * 18,
				LevelData.borderLines[this.levelIndex][9] + 6,
				LevelData.borderLines[this.levelIndex][10] - 7 + positionIndex / 2 * 2 - digitOffset * 18,
				LevelData.borderLines[this.levelIndex][9] + 12,
				this.drawColor,
				11
			);
		}
		else if (side == 4)
		{
			// wedge drawn on odd steps
			if (positionIndex % 2 == 1)
			{
				// Side 4 is anchored at x [12] and the end y [15] of the fourth line, and the
				// marker extends to its left.
				this.drawShape(
					LevelData.borderLines[this.levelIndex][12] - 3,
					LevelData.borderLines[this.levelIndex][15] - 6 + positionIndex / 2 * 2 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][12] - 3,
					LevelData.borderLines[this.levelIndex][15] - 8 + positionIndex / 2 * 2 - digitOffset * 18,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][12] - 4,
					LevelData.borderLines[this.levelIndex][15] - 5 + positionIndex / 2 * 2 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][12] - 4,
					LevelData.borderLines[this.levelIndex][15] - 9 + positionIndex / 2 * 2 - digitOffset * 18,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][12] - 5,
					LevelData.borderLines[this.levelIndex][15] - 4 + positionIndex / 2 * 2 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][12] - 5,
					LevelData.borderLines[this.levelIndex][15] - 10 + positionIndex / 2 * 2 - digitOffset * 18,
					this.drawColor,
					11
				);
			}
			
			// arrow drawn from the second step on
			if (positionIndex > 1)
			{
				this.drawShape(
					LevelData.borderLines[this.levelIndex][12] - 3 - positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][15] - 8 - positionIndex / 3 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][12] - 9 - positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][15] - 8 - positionIndex / 3 - digitOffset * 18,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][12] - 4 - positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][15] - 9 - positionIndex / 3 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][12] - 8 - positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][15] - 9 - positionIndex / 3 - digitOffset * 18,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][12] - 5 - positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][15] - 10 - positionIndex / 3 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][12] - 7 - positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][15] - 10 - positionIndex / 3 - digitOffset * 18,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][12] - 5 - positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][15] - 5 - positionIndex / 3 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][12] - 5 - positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][15] - 8 - positionIndex / 3 - digitOffset * 18,
					this.drawColor,
					11
				);
				this.drawShape(
					LevelData.borderLines[this.levelIndex][12] - 6 - positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][15] - 5 - positionIndex / 3 - digitOffset * 18,
					LevelData.borderLines[this.levelIndex][12] - 6 - positionIndex / 3 * 3,
					LevelData.borderLines[this.levelIndex][15] - 8 - positionIndex / 3 - digitOffset * 18,
					this.drawColor,
					11
				);
			}
			
			// horizontal lines
			this.drawShape(
				LevelData.borderLines[this.levelIndex][12] - 6,
				LevelData.borderLines[this.levelIndex][15] - 6 + positionIndex / 2 * 2 - digitOffset * 18,
				LevelData.borderLines[this.levelIndex][12] - 13,
				LevelData.borderLines[this.levelIndex][15] - 6 + positionIndex / 2 * 2 - digitOffset * 18,
				this.drawColor,
				11
			);
			this.drawShape(
				LevelData.borderLines[this.levelIndex][12] - 6,
				LevelData.borderLines[this.levelIndex][15] - 7 + positionIndex / 2 * 2 - digitOffset * 18,
				LevelData.borderLines[this.levelIndex][12] - 13,
				LevelData.borderLines[this.levelIndex][15] - 7 + positionIndex / 2 * 2 - digitOffset * 18,
				this.drawColor,
				11
			);
		}
	}

	/**
	 * Both helpers receive the same source rectangle and destination, but in a different argument
	 * order. A target other than backGraphics always goes through drawClippedImage.
	 */
	public static final void drawImageTransformed(final Graphics graphics, final Image spriteImage, final int sourceX, final int sourceY, final int width, final int height, final int destX, final int destY)
	{
		if (graphics == backGraphics)
		{
			drawImageInRect(spriteImage, destX, destY, -2, sourceX, sourceY, width, height);
		}
		else
		{
			drawClippedImage(spriteImage, sourceX, sourceY, width, height, destX, destY);
		}
	}
	
	public static final void drawImage(final Image image, final int x, final int y)
	{
		// A null image is skipped silently, so a failed load does not stop the frame.
		if (image == null)
		{
			return;
		}
		
		// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4), so (x, y) is the top-left corner.
		// screenGraphics must be set before this is called.
		screenGraphics.drawImage(image, x, y, 20);
	}

    public static final void drawClippedImage(Image image, int originX, int originY, int width, int height, int x, int y) {
        if (image == null) {
            return;
        }
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        screenGraphics.clipRect(x, y, width, height);
        // Anchor 20 is TOP | LEFT. The image is shifted so that its pixel (originX, originY) lands
        // at (x, y), and the clip shows only width x height of it. The caller's clip is restored
        // afterwards.
        screenGraphics.drawImage(image, x - originX, y - originY, 20);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawImageInRect(Image image, int x, int y, int r, int originX, int originY, int width, int height) {
        if (image == null) {
            return;
        }
        backGraphics.setClip(x, y, width, height);
        backGraphics.drawImage(image, x - originX, y - originY, 20);
        // This resets the clip to the full screen, not to whatever clip was set before.
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void drawImage2(Image image, int x, int y) {
        if (image == null) {
            return;
        }
        backGraphics.drawImage(image, x, y, 20);
    }

    // mode 10 fills a rectangle, mode 11 draws a line between two points
    public static final void drawShape(int x, int y, int x2, int y2, int color, int r) {
        Graphics graphics;
        (graphics = backGraphics).setColor(color);
        // In mode 10, x2 and y2 are the width and height.
        if (r == 10) {
            graphics.setClip(x, y, x2, y2);
            graphics.fillRect(x, y, x2, y2);
        } else if (r == 11) {
            // Ordering the coordinates keeps the clip size non-negative. The +1 is needed because
            // drawLine includes both endpoints. Other modes only set the colour and reset the
            // clip.
            if (x > x2) {
                int tmp = x;
                x = x2;
                x2 = tmp;
            }
            if (y > y2) {
                int tmp = y;
                y = y2;
                y2 = tmp;
            }
            graphics.setClip(x, y, x2 - x + 1, y2 - y + 1);
            graphics.drawLine(x, y, x2, y2);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void drawLineRgb(int x, int y, int x2, int y2, int r, int g, int b) {
        screenGraphics.setColor(r, g, b);
        screenGraphics.drawLine(x, y, x2, y2);
    }

    public static final void fillRect(int x, int y, int width, int height, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, width, height);
    }

    public static final void fillBlock(int x, int y, int width, int height, int color) {
        fillRect(x, y, width, height, color);
    }

    public static final void drawRectRgb(int x, int y, int width, int height, int r, int g, int b) {
        screenGraphics.setColor(r, g, b);
        screenGraphics.drawRect(x, y, width, height);
    }

    public static final int packRgb(int r, int g, int b) {
        int packed;
        // Components are expected to be in 0..255, since larger values spill into the neighbouring
        // byte. Example: packRgb(255, 128, 0) = 0xFF8000.
        return packed = r << 16 | g << 8 | b;
    }

    public static final int measureText(char[] chars, String text, int start, int limit, int[] widths) {
        // Wraps text into Texts.lines at the given limit. drawList reads those lines.
        return ShapeRenderer.wrapText(ShapeRenderer.lines, text, limit);
    }

    public static final void drawList(int x, int y) {
        int first = highlightStart;
        int end = highlightEnd;
        for (int i = first; i < end && ShapeRenderer.lines != null && ShapeRenderer.lines.size() > i; i++) {
            drawText(x, y + (i - first) * 14, new StringBuffer().append("").append(ShapeRenderer.lines.elementAt(i)).toString());
        }
    }

    public static final void drawText(int x, int y, String text) {
        TextRenderer.drawString(screenGraphics, x, y, text);
    }

    /**
     * beatCounter must be 1..15, because every table is indexed with beatCounter - 1.
     */
    public final void initLevel(int index) {
        cursorIndex2 = new int[]{5, 5, 5, 10, 10, 10, 15, 15, 15, 20, 20, 20, 25, 25, 25}[beatCounter - 1];
        lowCount = new int[]{10, 10, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22}[beatCounter - 1];
        bossPhase = new int[]{10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10}[beatCounter - 1];
        bossHealth = new int[]{15, 14, 13, 12, 11, 10, 5, 5, 5, 4, 3, 2, 1, 1, 1}[beatCounter - 1];
        if (screenState == 12294) {
            // Example: with ammoReserve 3, damage = 120, so bannerTimer and coins become 40. In
            // state 12293 with beatCounter 7, damage = 6 / 3 * 50 + 100 = 200.
            damage = ammoReserve * 10 + 90;
        } else if (screenState == 12292) {
            damage = 50;
        } else if (screenState == 12293) {
            damage = (beatCounter - 1) / 3 * 50 + 100;
            if (!canAward) {
                beatStep += 1;
            }
        }
        if (screenState != 4121 && screenState != 12292) {
            if (ammoReserve > 0) {
                // Example: ammoReserve 4 gives 17 rows. The cap of 50 keeps the clearing loop
                // below inside the 60 rows of cells.
                cursorIndex2 = 5 + ammoReserve * 3;
                if (cursorIndex2 > 50) {
                    cursorIndex2 = 50;
                }
            }
        } else {
            cursorIndex2 = 5;
        }
        // In state 4120 these counters keep their previous values.
        if (screenState != 4120) {
            bannerTimer = damage / 3;
            coins = damage / 3;
            countA = 0;
            dialogY = 0;
            dialogWidth = 0;
            countB = 0;
            cursorX = 0;
            cursorX2 = 0;
            bonusTotal = 0;
            lastRoll = 0;
            barSpeed = 0;
            barTimer = 0;
            barCount = 0;
        }
        exitTimer = 0;
        finishedFlag2 = false;
        hasBonus = hasSaveData() ? 1 : 0;
        lockTimer = 0;
        flashTimer = 0;
        hudY = 0;
        highlightedItem = 0;
        fallFlag = 0;
        menuCount = 0;
        faceIndex = 0;
        choiceCount = 0;
        blockedEntity = -1;
        blockMode = 0;
        comboCount = 0;
        currentState = 0;
        for (int i = 0; i < 16; i++) {
            cellHeads[i] = -500;
        }
        bonusLevels[0] = 2;
        bonusLevels[1] = 2;
        bonusLevels[2] = 2;
        bonusLevels[3] = 2;
        if (screenState != 12292) {
            dirty = 1;
        }
        for (int i = 0; i < cursorIndex2; i++) {
            for (int j = 0; j < 14; j++) {
                cells[i][j] = 0;
            }
            // Column 9 is set after the clearing loop so it is not overwritten with 0. Column 14
            // is left untouched.
            cells[i][9] = -1;
        }
        // States 4120 and 4121 skip the immediate repaint.
        if (screenState != 4120 && screenState != 4121) {
            paintGame();
        }
    }

    public final void resetTimer() {
        // Reseeds the generator from the clock, so each run produces a different sequence.
        startTime = System.currentTimeMillis();
        elapsedTime = startTime;
    }

    // linear congruential generator, yields values in 0..32767
    public final int nextRandom() {
        elapsedTime = elapsedTime * 1103515245L + 12345L;
        // The remainder keeps the sign of elapsedTime, which can turn negative once the multiply
        // wraps, so callers may receive values below zero.
        return (int) (elapsedTime / 65536L % 32768L);
    }

    public final int randomRange(int low, int high) {
        int value;
        // Negative outputs from nextRandom are folded back to non-negative here. Example:
        // randomRange(1, 6) computes value % 6 + 1, giving 1..6.
        if ((value = nextRandom()) < 0) {
            value = -value;
        }
        return value % (high - low + 1) + low;
    }

    public static final String textOf(int code) {
        return ShapeRenderer.get(code);
    }

    // Starts a sound unless a higher-priority one is still playing; expired sounds are cleared first.
    public final void requestState(int state) {
        // Each listed sound has a fixed duration in milliseconds. Once that time has passed,
        // currentState is cleared so any request can take over. Sounds 19, 20 and 24 have no
        // duration entry.
        if (bonusTimer2 > 0) {
            if (currentState == 4 && frameTime + 800L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 3 && frameTime + 4100L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 26 && frameTime + 7300L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 12 && frameTime + 900L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 13 && frameTime + 2000L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 5 && frameTime + 1300L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 10 && frameTime + 500L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 11 && frameTime + 400L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 15 && frameTime + 400L < System.currentTimeMillis()) {
                currentState = 0;
            }
            // Sounds 20, 4, 19 and 24 always start, whatever is playing.
            if (state == 20) {
                setPendingSound(state);
                currentState = state;
                frameTime = System.currentTimeMillis();
                return;
            }
            if (state == 4 || state == 19 || state == 24) {
                setPendingSound(state);
                currentState = state;
                frameTime = System.currentTimeMillis();
                return;
            }
            // Sounds 3, 26 and 12 start unless 4, 19 or 24 is playing. Sound 13 also yields to
            // itself, 15 only to itself, and 14 and 5 yield to the longer list below.
            if (state != 3 && state != 26 && state != 12) {
                if (state == 13) {
                    if (currentState != 4 && currentState != 19 && currentState != 24 && currentState != 13) {
                        setPendingSound(state);
                        currentState = state;
                        frameTime = System.currentTimeMillis();
                        return;
                    }
                } else if (state == 15) {
                    if (currentState != 15) {
                        setPendingSound(state);
                        currentState = state;
                        frameTime = System.currentTimeMillis();
                        return;
                    }
                } else if (state != 14 && state != 5) {
                    if (currentState != 4 && currentState != 19 && currentState != 24 && currentState != 3 && currentState != 26 && currentState != 12 && currentState != 13 && currentState != 5 && currentState != 10 && currentState != 11) {
                        setPendingSound(state);
                        currentState = state;
                        frameTime = System.currentTimeMillis();
                    }
                } else if (currentState != 4 && currentState != 19 && currentState != 24 && currentState != 3 && currentState != 26 && currentState != 12 && currentState != 13 && currentState != 5) {
                    setPendingSound(state);
                    currentState = state;
                    frameTime = System.currentTimeMillis();
                    return;
                }
            } else if (currentState != 4 && currentState != 19 && currentState != 24) {
                setPendingSound(state);
                currentState = state;
                frameTime = System.currentTimeMillis();
                return;
            }
        }
    }

    /**
     * Only records the sound. playPendingSound starts it later and plays each request once.
     */
    public final void setPendingSound(int sound) {
        if (bonusTimer2 > 0) {
            level = sound;
        }
    }

    public final void playPendingSound() {
        if (level <= 0) {
            return;
        }
        // Sound 10 is cleared without playing. solidTiles has 26 entries, so valid sounds are
        // 1..26, and flagged ones loop.
        if (level != 10) {
            if (solidTiles[level - 1]) {
                audio.playLooped(level - 1);
            } else {
                audio.play(level - 1);
            }
        }
        level = 0;
    }

    public final void stopSound() {
        try {
            audio.stop();
        } catch (Exception e) {
        }
    }

    public final void silence() {
        stopSound();
    }

    public final void vibrate() {
        // A bonusCount of 0 turns vibration off. Otherwise the device vibrates for 400 ms, and any
        // failure is ignored.
        if (bonusCount == 0) {
            return;
        }
        try {
            GMIDlet.display.vibrate(400);
        } catch (Exception e) {
        }
    }

    public final void resetState() {
        requestState(1);
    }

    public final void setVolume(int level) {
        // Levels 1..5 map to volumes 40, 60, 70, 80 and 100. Out-of-range values are ignored.
        if (audio == null || level < 1 || level > speedLevels.length) {
            return;
        }
        audio.setVolume(speedLevels[level - 1]);
    }

	/** The frame the loop draws into; paint shows it. */
	public static Image screenImage;
	/** The hint the hint screen shows, 1 for text 9. */
	public static int hintNumber;

	public GameCanvas() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		m_w = screenWidth;
		m_h = screenHeight;
		offsetX = (screenWidth - 142) / 2;
		offsetY = (screenHeight - 220) / 2 + 18;
		originX = offsetX;
		originY = offsetY;
		lineHeightBig = 16;
		lineHeight = 16;
		cursor = 16;
		comboCount3 = 16;
		frameCounter = 16;
		backgroundImage = Image.createImage(screenWidth, screenHeight);
		backGraphics = backgroundImage.getGraphics();
		screenImage = Image.createImage(screenWidth, screenHeight);
		screenGraphics = screenImage.getGraphics();
		audio = new AudioPlayer();
		resetTimer();
		loadPictures();
		Cursor.select(0);
		bonusStep = 5;
		musicTempo = 1;
		beatCounter = 1;
		bestScore2 = 2;
		bonusCount = 1;
		hasBonus = 0;
		running = true;
		setScreen(4129);
	}

	/** Loads the pictures the screens draw: /f/<field name>.png for each. */
	static void loadPictures() {
		Image[] p = new Image[36];
		String[] n = { "iconImage", "arrowImage", "frameImage", "heartImage", "digitImage", "gridImage", "fontImage",
				"iconSheet", "hudSprite", "spriteSheet", "bubbleSheet", "faceSheet", "progressImage", "labelImage",
				"iconLeftImage", "arrowRightImage", "arrowDownImage", "image_bg", "image_end", "image_hint",
				"image_pointers", "image_particles", "image_diamond", "image_energy", "image_items", "panelImage",
				"uiImg", "quoteImage", "trafficBoxImage", "image_main", "arrowImage2", "buttonSheet", "boxSprite", "arrowSprite", "tileSheet", "carImage" };
		for (int i = 0; i < n.length; i++) {
			try {
				p[i] = Image.createImage("/f/" + n[i] + ".png");
			} catch (Exception e) {
			}
		}
		iconImage = p[0]; arrowImage = p[1]; frameImage = p[2]; heartImage = p[3]; digitImage = p[4];
		gridImage = p[5]; fontImage = p[6]; iconSheet = p[7]; hudSprite = p[8]; spriteSheet = p[9];
		bubbleSheet = p[10]; faceSheet = p[11]; progressImage = p[12]; labelImage = p[13];
		iconLeftImage = p[14]; tutorialLightImage = p[14]; arrowRightImage = p[15]; arrowDownImage = p[16];
		image_bg = p[17]; image_end = p[18]; image_hint = p[19]; image_pointers = p[20]; image_particles = p[21];
		image_diamond = p[22]; image_energy = p[23]; image_items = p[24]; panelImage = p[25]; uiImg = p[26];
		quoteImage = p[27]; trafficBoxImage = p[28]; image_main = p[29]; arrowImage2 = p[30]; buttonSheet = p[31];
		boxSprite = p[32]; arrowSprite = p[33]; tileSheet = p[34]; carImage = p[35];
		buttonImages[0] = iconImage;
	}

	/** Enters screen state, restarting its tick count; a menu also gets its title and box drawn. */
	public final void setScreen(int state) {
		screenState = state;
		animTick = 0;
		menuVisible = true;
		if (state >= 4098 && state < 12288) {
			drawTitle();
		}
	}

	/** Keys pressed on the UI thread, in order; the game thread handles one a frame. */
	private static final Vector keys = new Vector();

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			try {
				if (!keys.isEmpty()) {
					int k = ((Integer) keys.elementAt(0)).intValue();
					keys.removeElementAt(0);
					if (k != 0) {
						handleKey(k);
					}
				}
				animTick++;
				tick();
				playPendingSound();
			} catch (Exception e) {
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			long rest = 80 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 10 ? rest : 10);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void keyPressed(int k) {
		keys.addElement(new Integer((byte) k));
	}

	/** Draws one frame of the current screen and moves it on. */
	public final void tick() {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		if (screenState == 4096) {
			drawSplash();
			if (animTick > 15) {
				setScreen(4097);
			}
		} else if (screenState == 4097) {
			drawProgressBar();
			if (animTick == 2) {
				loadSprites("sprites.bin");
				loadImages("images.bin");
			}
			if (animTick >= 30) {
				setScreen(4099);
			}
		} else if (screenState < 12288 && screenState != 4120 && screenState != 4121) {
			drawMenu();
		} else {
			tickGame();
		}
	}

	/** Row count of the list menus, -1 for the other screens. */
	static int rowCount(int state) {
		if (state == 4129) {
			return Cursor.itemCount;
		} else if (state == 4099) {
			return FontUtil.menuCount;
		} else if (state == 4100) {
			return 2;
		} else if (state == 4101) {
			return 4;
		} else if (state == 4112) {
			return Cursor.itemCount > 1 ? 5 : 4;
		}
		return -1;
	}

	static void setSelectedIndex(int state, int i) {
		if (state == 4129) {
			Cursor.selected = i;
		} else if (state == 4099) {
			hasBonus = i;
		} else if (state == 4100) {
			lockTimer = i;
		} else if (state == 4101) {
			flashTimer = i;
		} else if (state == 4112) {
			highlightedItem = i;
		}
	}

	/** The page shown and the page count of the paged screens, as their draw methods read them. */
	final void turnPage(int step) {
		int s = screenState;
		int page = s == 4104 ? gravity : s == 8193 ? fallFlag : s == 8194 ? menuCount : s == 4117 ? cupPage : s == 4113 ? hudWidth : hudY;
		int count = s == 4104 ? hintIndex : s == 8193 ? menuIndex : s == 8194 ? cupCount : s == 4117 ? cupPageCount : s == 4113 ? 2 : 4;
		page = (page + step + count) % count;
		if (s == 4104) gravity = page; else if (s == 8193) fallFlag = page; else if (s == 8194) menuCount = page;
		else if (s == 4117) cupPage = page; else if (s == 4113) hudWidth = page; else hudY = page;
		highlightStart = page * itemHeight;
		highlightEnd = highlightStart + itemHeight;
	}

	public final void handleKey(int k) {
		int s = screenState;
		boolean up = k == -1 || k == 50, down = k == -2 || k == 56, left = k == -3 || k == 52, right = k == -4 || k == 54;
		boolean ok = k == -5 || k == 53 || k == -6, back = k == -7;
		if (s == 12296) {
			pauseKey(up, down, ok, back);
			return;
		}
		if (s >= 12292 && s <= 12294 && (s != 12293 || dirtyFlag != 0 || back)) {
			gameKey(k, up, down, left, right, ok, back);
			return;
		}
		if ((s == 12289 || s == 12290) && ok && menuState + 1 < pageCount) {
			menuState++;
			animTick = 0;
			return;
		}
		if (s >= 12288 && ok) {
			nextScreen();
			return;
		}
		if (s == 12295 && back) {
			gameKey(k, up, down, left, right, ok, back);
			return;
		}
		if ((s == 12289 || s == 12290 || s == 12306 || s == 12310) && back) {
			if (s == 12310) {
				resetGame();
			}
			setScreen(4099);
			return;
		}
		if (s == 4105 && back && animating == 1) {
			animating = 0;
			screenState = 12296;
			return;
		}
		if (s == 4098) {
			if (ok || back) {
				bonusTimer2 = ok ? 1 : 0;
				setScreen(4096);
			}
			return;
		}
		if (s == 4099 && confirmed) {
			confirmed = false;
			if (ok) {
				GMIDlet.quit();
			}
			drawTitle();
			return;
		}
		int rows = rowCount(s);
		if (rows > 0 && (up || down)) {
			int i = getSelectedIndex(s);
			do {
				i = (i + (up ? rows - 1 : 1)) % rows;
			} while (s == 4099 && i == 1 && !hasSaveData());
			setSelectedIndex(s, i);
			if (s == 4129) {
				drawTitle();
			}
			return;
		}
		if (rows < 0 && s < 12288 && (left || right)) {
			turnPage(left ? -1 : 1);
			return;
		}
		if (back) {
			if (s == 4100 || s == 4101 || s == 4112 || s == 4113 || s == 8193) {
				setScreen(4099);
			} else if (s == 4104 || s == 4105 || s == 4117) {
				setScreen(4101);
			} else if (s == 8194) {
				setScreen(8193);
			}
			return;
		}
		if (!ok && !(s == 4112 && (left || right))) {
			return;
		}
		if (s == 4129) {
			Cursor.select(Cursor.selected);
			bulletImage = null;
			setScreen(4098);
		} else if (s == 4099) {
			int id = menuItemId(hasBonus);
			if (id == 360) {
				setScreen(4100);
			} else if (id == 361) {
				ammoReserve = 0;
				beatCounter = beatTimer;
				screenState = 12305;
				animTick = 0;
			} else if (id == 362) {
				hudWidth = 0;
				setScreen(4113);
			} else if (id == 2) {
				fallFlag = 0;
				setScreen(8193);
			} else if (id == 363) {
				highlightedItem = 0;
				setScreen(4112);
			} else if (id == 364) {
				setScreen(4101);
			} else if (id == 366) {
				confirmed = true;
			}
		} else if (s == 4100) {
			ammoReserve = lockTimer == 1 ? 1 : 0;
			if (ammoReserve == 1) {
				beatCounter = 5;
				escapeCount = 0;
			} else {
				beatCounter = 1;
				beatStep = 0;
				musicTempo = 1;
				noteIndex = 0;
				canAward = false;
				fadeIn = false;
			}
			screenState = ammoReserve == 1 ? 12290 : 12289;
			menuState = 0;
			menuVisible = true;
			animTick = 0;
		} else if (s == 4101) {
			if (flashTimer == 0) {
				mode = 1;
				ammoReserve = 0;
				startRound(12292);
			} else if (flashTimer == 1) {
				gravity = 0;
				setScreen(4104);
			} else if (flashTimer == 2) {
				hudY = 0;
				animating = 0;
				setScreen(4105);
			} else if (flashTimer == 3) {
				cupPage = 0;
				setScreen(4117);
			}
		} else if (s == 8193) {
			menuCount = 0;
			setScreen(8194);
		} else if (s == 4112) {
			changeOption(left ? -1 : 1);
		}
	}

	/** Changes the highlighted option: sound, volume, vibration, speed or language. */
	final void changeOption(int step) {
		if (highlightedItem == FontUtil.topToggle) {
			bonusTimer2 = bonusTimer2 == 0 ? 1 : 0;
			if (bonusTimer2 == 0) {
				stopSound();
			}
		} else if (highlightedItem == FontUtil.topSlider) {
			bonusStep = (bonusStep + step + 6) % 6;
			setVolume(bonusStep);
			if (bonusStep == 0) {
				audio.setVolume(0);
			}
		} else if (highlightedItem == FontUtil.lowerToggle) {
			bonusCount = bonusCount == 0 ? 1 : 0;
			vibrate();
		} else if (highlightedItem == FontUtil.lowerSlider) {
			bestScore2 = (bestScore2 + step + 6) % 6;
		} else if (highlightedItem == FontUtil.choiceItem) {
			Cursor.select((Cursor.selected + 1) % Cursor.itemCount);
			bulletImage = null;
			enemyImage = null;
			drawTitle();
		}
	}

	/** Draws cell idx, 15 px square, of icon sheet 0..3 with its top left at (x, y). */
	public final void drawIcon(int sheet, int idx, int x, int y) {
		Image[] sheets = { iconSheet, image_items, spriteSheet, image_diamond };
		drawClippedImage(sheets[sheet], idx * 15, 0, 15, 15, x, y);
	}

	/** Enters the finished career in the high scores and clears it, so the next game starts at level 1. */
	public final void resetGame() {
		enterScore(0, beatStep);
		beatCounter = 1;
		beatStep = 0;
		noteIndex = 0;
		musicTempo = 1;
		finishedFlag = 0;
		hasBonus = 0;
		menuVisible = true;
		drawTitle();
	}

	/** Starts a round of state (12292 tutorial, 12293 career, 12294 endless) at level beatCounter. */
	public final void startRound(int state) {
		screenState = state;
		initLevel(beatCounter);
		animTick = 0;
		menuVisible = true;
		cursorIndex = 0;
		escapeCount = state == 12294 && ammoReserve > 1 ? escapeCount : 0;
		dirtyFlag = state == 12293 ? 0 : 1;
		comboCount2 = 0;
		capacity = 40 * musicTempo;
		multiplier = 5;
		if (state == 12293) {
			beatTimer = beatCounter;
		}
	}

	/** Plays one frame of a running round: the map, the cars, the lights, the meters and faces. */
	final void playFrame() {
		drawImage(backgroundImage, 0, 0);
		updateActors(cursorIndex2);
		if (screenState >= 12292 && screenState <= 12294) {
			drawVehicleMarkers();
			drawMeters();
			if (screenState == 12292) {
				drawMenuTitle();
				drawAttemptLabel();
				drawCounterBadge();
			} else {
				drawHud();
				if (canAward) {
					drawGoalProgress();
				}
			}
			drawEffects();
			showEventMessages();
		}
	}

	/** Moves a running or finished round on by one frame. */
	final void tickGame() {
		int s = screenState;
		if (s == 12289 || s == 12290) {
			maybeRedraw();
		} else if (s == 12305) {
			if (animTick == 1) {
				levelBadge = beatStep + 1;
				drawStory();
				drawImage(backgroundImage, 0, 0);
				drawTitleCard();
				showEventMessages();
			}
		} else if (s == 12293 && dirtyFlag == 0) {
			drawGameplay();
		} else if (s >= 12292 && s <= 12294) {
			playFrame();
			if (s == 12294 && finishedFlag2) {
				screenState = 12295;
				animTick = 0;
			} else if (s == 12293 && (bannerTimer >= damage || coins >= damage)) {
				screenState = 12307;
				menuState = 0;
				animTick = 0;
			} else if (s == 12292 && mode == 1 && comboCount2 >= 18 && comboCount2 < 100) {
				// The third of three cars ends lesson 1; its light goes red, as lesson 3's lights do at
				// its end, and cars still leaving keep it ended.
				comboCount2 = 20;
				laneTotals[0] = 2;
			} else if (s == 12292 && mode == 2 && comboCount2 - 6 >= 20 && comboCount2 < 100) {
				comboCount2 = 50;
			}
		} else if (s == 4120 || s == 4121) {
			drawStatusScene();
			if (screenState == 12293 || screenState == 12294) {
				dirtyFlag = 1;
			}
		} else if (s == 12295) {
			drawImage(backgroundImage, 0, 0);
			drawStatsPanel();
		} else if (s == 12297) {
			if (animTick == 1) {
				drawImage(backgroundImage, 0, 0);
				drawHud();
				drawTitleBanner(46);
				showEventMessages();
			}
		} else if (s == 12307) {
			drawImage(backgroundImage, 0, 0);
			drawSummaryPanel();
			showEventMessages();
		} else if (s == 12304) {
			redrawAll();
			showEventMessages();
		} else if (s == 12306) {
			drawResultScreen();
		} else if (s == 12310) {
			if (creditsPage == 0) {
				drawStory();
				drawImage(backgroundImage, 0, 0);
				showEventMessages();
			} else {
				drawCredits();
			}
		} else if (s == 12296) {
			drawImage(backgroundImage, 0, 0);
			drawOptionsMenu2();
		}
	}

	/** True once the lesson in mode has shown its closing banner. */
	final boolean lessonDone() {
		return mode == 1 && comboCount2 == 20 || mode == 2 && comboCount2 >= 50 && comboCount2 < 100 || (mode == 3 || mode == 4) && comboCount2 == 32;
	}

	/** Ends the running round after the player's select key, by state. */
	final void nextScreen() {
		int s = screenState;
		if (s == 12289) {
			screenState = 12305;
			animTick = 0;
		} else if (s == 12290) {
			startRound(12294);
		} else if (s == 12305) {
			startRound(12293);
		} else if (s == 12293) {
			// The briefing pages: three lines a page, then the next text, then play.
			if (highlightEnd < bestScore) {
				highlightStart += 3;
				highlightEnd += 3;
			} else if (cursorIndex + 1 < LevelData.typeRowAlt8.length && textOf(LevelData.chapterRewards[beatCounter - 1] + cursorIndex + 1).length() > 0) {
				cursorIndex++;
				menuVisible = true;
			} else {
				dirtyFlag = 1;
				paintGame();
				dirtyFlag = 1;
			}
		} else if (s == 12295) {
			ammoReserve++;
			finishedFlag2 = false;
			beatCounter = ammoReserve + 4 > 15 ? 15 : ammoReserve + 4;
			startRound(12294);
		} else if (s == 12297) {
			silence();
			if (ammoReserve > 0) {
				enterScore(1, ammoReserve);
				hudWidth = 1;
				ammoReserve = 0;
				setScreen(4113);
			} else {
				setScreen(4099);
			}
		} else if (s == 12307) {
			if (canAward) {
				fadeIn = true;
				if (flags[0] && flags[1]) {
					Achievements.unlock(characterIndex);
				}
			}
			if (bannerTimer + barSpeed + barTimer + barCount >= coins + bonusTable[0] + bonusTable[1] + bonusTable[2] || beatCounter == 1) {
				displayedProgress = 0;
				finishedFlag2 = false;
				screenState = 12304;
			} else {
				screenState = 12297;
			}
			animTick = 0;
		} else if (s == 12304) {
			if (finishedFlag2) {
				noteIndex -= capacity;
			}
			if (canAward) {
				startRound(12293);
				return;
			}
			cursorIndex = 0;
			menuVisible = true;
			menuState = 0;
			screenState = 12306;
			animTick = 0;
		} else if (s == 12306) {
			if (menuState == 100) {
				setScreen(4099);
			} else if (highlightEnd < bestScore) {
				highlightStart += 3;
				highlightEnd += 3;
			} else if (cursorIndex + 1 < LevelData.typeRow1.length && textOf(LevelData.chapterOffsets[beatCounter - 1] + cursorIndex + 1).length() > 0) {
				cursorIndex++;
				menuVisible = true;
			} else if (beatCounter == 15) {
				beatCounter = 15;
				creditsPage = 0;
				screenState = 12310;
				animTick = 0;
			} else {
				beatCounter++;
				fadeIn = false;
				screenState = 12305;
				animTick = 0;
			}
		} else if (s == 12310 && creditsPage == 0) {
			creditsPage = 1;
			creditsInit = true;
			creditsScroll = 0;
			wipeColor = packRgb(0, 0, 0);
			animTick = 0;
		}
	}

	/**
	 * Enters the player, shown as text 31, in a high-score page: page 0 lists finished careers by
	 * the days they took, fewest first, page 1 endless runs by the wave reached.
	 */
	static void enterScore(int page, int value) {
		int[] values = page == 0 ? hitThresholds : hitDamage;
		byte[] names = page == 0 ? characterIds : cupIds;
		for (int i = 0; i < values.length; i++) {
			if (page == 0 ? value < values[i] : value > values[i]) {
				for (int j = values.length - 1; j > i; j--) {
					values[j] = values[j - 1];
					names[j] = names[j - 1];
				}
				values[i] = value;
				names[i] = (byte) characterNames.length;
				return;
			}
		}
	}

	/** The lights present on the current layout, as the markers are drawn. */
	static boolean hasLight(int light) {
		return !(light == 2 && (levelIndex == 0 || levelIndex == 2) || light == 3 && levelIndex == 1 || light == 4 && levelIndex == 3);
	}

	/** Keys of a running round: arrows and 1, 3, 7, 9 pick a light, FIRE switches it, the right soft key pauses. */
	final void gameKey(int k, boolean up, boolean down, boolean left, boolean right, boolean ok, boolean back) {
		if (back) {
			lastSelected = screenState;
			cursorY = 0;
			hideSelection = false;
			isRetryHeld = false;
			screenState = 12296;
			silence();
			return;
		}
		if (screenState == 12292 && k == -6) {
			if (lessonDone()) {
				if (mode == 4) {
					setScreen(4101);
				} else {
					mode++;
					startRound(12292);
				}
			} else if (comboCount2 < 6 || mode == 3 && comboCount2 < 8 || mode == 4 && comboCount2 < 9) {
				comboCount2++;
			} else if (comboCount2 >= 100) {
				comboCount2 = 6;
			}
			return;
		}
		int light = k == 49 ? 1 : k == 51 ? 2 : k == 57 ? 3 : k == 55 ? 4 : 0;
		if (light > 0 && hasLight(light)) {
			dirty = light;
		} else if (up || down || left || right) {
			do {
				dirty = (dirty + (left || up ? 2 : 0)) % 4 + 1;
			} while (!hasLight(dirty));
		} else if (ok && dirty >= 1 && dirty <= 4) {
			laneTotals[dirty - 1] = (laneTotals[dirty - 1] + 2) % 3;
			resetState();
			if (screenState == 12292 && (mode == 1 && comboCount2 >= 6 && comboCount2 < 14 || mode == 3 && comboCount2 >= 8 && comboCount2 < 32 || mode == 4 && comboCount2 >= 9 && comboCount2 < 32)) {
				comboCount2++;
			}
		}
	}

	/** Keys of the pause menu: resume, sound, volume, how to play, back to the main menu. */
	final void pauseKey(boolean up, boolean down, boolean ok, boolean back) {
		if (isRetryHeld) {
			isRetryHeld = false;
			if (ok) {
				ammoReserve = 0;
				setScreen(4099);
			}
			return;
		}
		if (up || down) {
			cursorY = (cursorY + (up ? FontUtil.optionCount - 1 : 1)) % FontUtil.optionCount;
		} else if (back || ok && cursorY == 0) {
			screenState = lastSelected;
			paintGame();
			dirtyFlag = 1;
		} else if (ok && cursorY == 1) {
			bonusTimer2 = bonusTimer2 == 0 ? 1 : 0;
		} else if (ok && cursorY == 2) {
			bonusStep = bonusStep % 5 + 1;
			setVolume(bonusStep);
		} else if (ok && cursorY == 3) {
			hudY = 0;
			animating = 1;
			screenState = 4105;
			animTick = 0;
		} else if (ok) {
			isRetryHeld = true;
		}
	}
}
