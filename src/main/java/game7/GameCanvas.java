package game7;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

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
	public static byte pendingKey;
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

	public void paint(Graphics g) {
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
											&& cells[e][7] < screenWidth - 17) {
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

}
