package game7;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
	public boolean running = false;
	public Thread gameThread;
	public static Graphics screenGraphics;
	public static Graphics backGraphics;
	public static final int[] STEP_OFFSETS = { 0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176 };
	public static final int[] BAR_W = { 25, 31, 39, 46 };
	public static final int[] BAR_TOP = { 0, 2, 7, 0 };
	public static final int[] DOT_W = { 2, 5, 8, 5 };
	public static final int[] DELAY = { 0, 0, 3, 10 };
	public static AudioPlayer audio;
	public static int screenState;
	public static int screenWidth;
	public static int screenHeight;
	public static int focusIndex;
	public static int pageIndex;
	public static int highlightStart;
	public static int highlightEnd;
	public static int barHeight2;
	public int selectedIndex = -1;
	public static long startTime;
	public static long elapsedTime;
	public static int offsetX;
	public static int offsetY;
	public static int cursorIndex2;
	public static int animTick;
	public static int bannerTimer;
	public static int coins;
	public static int damage;
	public static int capacity;
	public static int countA;
	public static int dialogY;
	public static int dialogWidth;
	public static int autoMode;
	public static int bonusActive;
	public static int bonusTimer;
	public static int mode;
	public static int comboCount2;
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
	public static int[] bonusLevels = new int[4];
	public static int[][] cells = new int[60][15];
	public static int cursorIndex;
	public static int hasBonus;
	public long randomSeed;
	public static int beatCounter;
	public static int beatStep;
	public static int musicTempo;
	public static int noteIndex;
	public static int finishedFlag;
	public static int displayedProgress;
	public static boolean finishedFlag2;
	public static int characterIndex;
	public static boolean fadeIn;
	public static boolean canAward;
	public static int[] awards = new int[2];
	public static boolean[] flags = new boolean[2];
	public static int characterSlot;
	public static int cooldown;
	public static int currentState;
	public static Image backgroundImage;
	public static Image bossImage;
	public static Image faceSheet;
	public static Image hudSprite;
	public static Image progressImage;
	public static Image glowImage;
	public static Image buttonSheet;
	public static Image bubbleSheet;

	public final void drawRoundPanel() {
		initSlots();
		offsetY += 13;
		if (animTick == 0)
			GameController.setPending(0);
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
		drawRoundLabel(beatStep, num1, num2);
		String zhuan = textOf(32);
		TextRenderer.drawString(screenGraphics, x + 8, offsetY + 35, zhuan, 0, 3);
		// The shown progress climbs toward noteIndex by capacity/20 per frame and never passes it.
		// With capacity 200 it rises 10 per frame, so a full bar takes 20 frames.
		if (noteIndex > displayedProgress)
			displayedProgress += capacity / 20;
		if (displayedProgress >= noteIndex)
			displayedProgress = noteIndex;
		int dc = displayedProgress > capacity ? capacity : displayedProgress;
		int wp = TextRenderer.measureWidth(dc + "");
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
			int x1 = offsetX + slotX[i], y1 = offsetY + slotY[i];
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
			int x1 = offsetX + slotX[imusic], y1 = offsetY + slotY[imusic];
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
		TextRenderer.setBold(0);
		drawText(x, y, row1);
		if (row2 != null) {
			y += TextRenderer.lineHeight();
			TextRenderer.setBold(0);
			drawText(x, y, row2);
		}
		// Bold is restored to 1 for later callers.
		TextRenderer.setBold(1);
	}

	public int[] slotX, slotY;

	public final void initSlots() {
		// Built once. Five slots lie 20 px apart on alternating rows 85 and 101.
		if (slotX != null) return;
		int num = 5;
		slotX = new int[num];
		slotY = new int[num];
		for (int i = 0; i < num; i++) {
			slotX[i] = 10 + i * 20;
			slotY[i] = 85 + (i % 2) * 16;
		}
	}

	public final void drawSlot(int i, int type) {
		int x = offsetX + slotX[i], y = offsetY + slotY[i];
		if (screenState == 12297) y += 12;
		// Type 0 draws only the frame. Types 1 and 2 add a partial pip. Type 3 uses the other
		// frame and the full pip.
		int bx = type < 3 ? 0 : 21, dx = 42 + (type > 1 ? 0 : 9), dy = type == 3 ? 0 : 18;
		drawClippedImage(buttonSheet, bx, 0, 21, 30, x, y);
		if (type > 0) drawClippedImage(buttonSheet, dx, dy, 9, 18, x + 6, y + 8);
	}

	// twelve stages per chapter
	public final void drawRoundLabel(int i, int x, int y) {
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
						GameController.onDefeat();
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
						GameController.onDefeat();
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
		ShapeRenderer.drawIcon(x, screenHeight - 31 - 16, tid, LevelData.panelWidth, 14);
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
		TextRenderer.setStyle(0);
		if (screenState == 12292 && comboCount2 == 0) {
			String s = textOf(33) + " " + mode;
			int tdacp = 80, w = TextRenderer.measureText(s), h = 20;
			// The box is at least 80 px wide and grows to the text width plus 2.
			if (w + 2 > 80) tdacp = w + 2;
			fillRect((screenWidth - tdacp) / 2, offsetY + 5, tdacp, h, packRgb(0, 0, 0));
			ShapeRenderer.drawLabel((screenWidth - w) / 2, offsetY + 10, s, screenWidth, 14, true);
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
				int i7 = TextRenderer.measureText("" + (comboCount2 - 15) + "/" + i6);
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
				int i7 = TextRenderer.measureText("" + (comboCount2 - 5 - 1) + "/" + i6);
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
}
