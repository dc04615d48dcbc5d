package game7;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: draws the result, meter, vehicle and stage panels, loads sprite and image data, and paints the game frame.
public class GameCanvas extends Canvas {

    private static final int GS_PAUSED = 12291;
    private static final int GS_CUP_MENU = 12292;
    private static final int GS_RUN = 12293;
    private static final int GS_HELP = 12294;
    private static final int GS_OUTRO = 12306;

    public boolean activityActivated = false;
    public Thread activitylooper;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static final int[] RG_DRAW_NUM_OFFY = {0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176};
    public static final int[] LANE_TEARDROP_SIZE = {8, 8, 8, 8};
    public static final int[] LANE_TEARDROP_OFF = {8, 3, 0, 10};
    public static final int[] LANE_TEARDROP_SHIFT = {0, 2, 7, 0};
    // x and y offsets of a marker, indexed by the screen quadrant it sits in
    public static final int[] LANE_TEARDROP = {-3, -3, 0, 0};
    /**
     * This is the y offset per quadrant from getQuadrant: -4 in quadrants 0 and 2, and 10 in
     * quadrants 1 and 3.
     */
    public static final int[] LANE_TEARDROP_OFF_Y = {-4, 10, -4, 10};
	public static AudioPlayer audio;
	public static int activeScreen;
	public static int screenWidth;
	public static int screenHeight;
	public static int menuIndex;
	public static int menuCount;
	public static int cursorSpeed;
	public static int rg_tuto_data;
	public static int rg_cur_frames;
	public static int cupPage;
	public static long startTime;
	public static int hudY;
	public static int bgScrollX;
	public static int bbox_l;
	public static int coins;
	public static int event_id;
	public static int countB;
	public static int cursorX2;
	public static int otherCount;
	public static int bonusTotal;
	public static int lowCount;
	public static int standFlag;
	public static int autoFastFlag;
	public static int cursorX;
	public static int drawColor;
	public static int backdropColor;
	public static int animFrame;
	public static int pressCount;
	public static int levelIndex;
	public static int mode;
	public static int animFrame2;
	public static int ammoReserve;
	public static int escapeCount;
	public static int[] slotStates = new int[4];
	public static int[][] cells = new int[60][15];
	public static int highlightedItem;
	public static int hudWidth;
	public static int activeCup;
	public static int bgScrollOffsetY;
	public static int bgScrollSpeed;
	public static int spriteSet;
	public static int savedAnimFrame;
	public static int bonusMultiplier;
	public static int exitCount;
	public static int countFrame;
	public static int cursorY;
	public static int cursor;
	public static int pressTime;
	public long frameTime;
	public static int stageId;
	public static int beatTimer;
	public static int stepCount;
	public static boolean sparState;
	public static int stCursorY;
	public static int blockMode;
	public static boolean finishedFlag2;
	public static int drainTimer;
	public static int dirtyFlag;
	public static Image backgroundImage;
	public static Image bossImage;
	public static Image quoteImage;
	public static Image trafficBoxImage;
	public static Image tutorialLightImage;
	public static Image uiImg;
	public static int panelWidth;
	public int hitSpriteId;
	public int columnIndex;
	public static short[][][] spriteFrames;
	public static short[] levelData;
	public static Image[] frameImages;

		public final void showResultScreen()
        {
            if (bgScrollX == 0)
            {
                for (int i = 0; i < 4; i++)
                {
                    slotStates[i] = 2;
                }
            }
            if (blockMode == 3)
            {
                if (bgScrollX == 0)
                {
                    // pressTime must be set before the first-frame text is built, because the text
                    // reads textOf(52 + pressTime). Stage 5 overrides the random pick on every
                    // frame, so it always shows textOf(52).
                    pressTime = randomRange(0, 7);
                }
                if (stageId == 5)
                {
                    pressTime = 0;
                }
            }
            // the message text is built and wrapped only on the first frame
            if (bgScrollX == 0)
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
                rg_cur_frames = Camera.wrapText(Camera.screenGraphics, s, 142);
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
            TextRenderer.setAlign(0);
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
	                if (bgScrollX % 2 == 0)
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
		    if (activeScreen == GS_HELP)
		    {
		        // event_id must not be 0. The bar fills from the bottom: with bbox_l 10 and
		        // event_id 40, i1 = 42 - 420 / 40 = 32, so the lower 10 of 42 rows are copied from
		        // the filled strip over the empty strip at source y 42.
		        int i1 = 42 - (bbox_l * 42) / event_id;
		        drawClippedImage(uiImg, 63, 42, 8, 42, 2, 1);
		        drawClippedImage(uiImg, 63, 0 + i1, 8, 42 - i1, 2, 1 + i1);
		        fillRect(1, 1 + i1 - 1, 10, 2, packRgb(0, 0, 0));
		        // The bar is full once bbox_l reaches event_id, e.g. 40 * 40 / 40 = 40. Zeroing
		        // bgScrollX makes code that tests bgScrollX == 0, such as showResultScreen, run
		        // its first-frame setup again.
		        if (bbox_l * 40 / event_id >= 40)
		        {
		            sparState = true;
		            bgScrollX = 0;
		        }
		        String s1 = (new StringBuffer()).append("").append(' ').append('x').append(' ').append(escapeCount).toString();
		        int i2 = TextRenderer.textWidth(s1) + 4;
		        drawWindow(0, screenWidth - 18 - i2 - 18 + 12, -12, 18 + i2 + 18 - 12 + 12, 50, 0, 0, 0, 0, 0);
		        int i3 = 0;
		        drawIcon(2, 0, screenWidth - (i2 + 1 - 2) - 18, 3);
		        int i4 = screenWidth - (TextRenderer.textWidth(s1) + 1 + 2);
		        TextRenderer.drawString(screenGraphics, i4, 4, s1, 2, 3);
		        String s2 = (new StringBuffer()).append(textOf(15)).append(" ").append(ammoReserve).toString();
		        int i5 = screenWidth - (TextRenderer.textWidth(s2) + 1 + 2);
		        TextRenderer.drawString(screenGraphics, i5, 21, s2, 2, 3);
				return;
		    }
		    int i = 42 - (bbox_l * 42) / event_id;
		    drawClippedImage(uiImg, 63, 42, 8, 42, 2, 1);
		    drawClippedImage(uiImg, 63, 0 + i, 8, 42 - i, 2, 1 + i);
		    fillRect(1, 1 + i - 1, 10, 2, packRgb(0, 0, 0));
		    // The right meter shows coins. It is skipped on stage 1, once finishedFlag2 is set and
		    // in the cup menu, and the drain below only advances while it is shown.
		    if (stageId != 1 && !finishedFlag2 && activeScreen != GS_CUP_MENU)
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
		        i = 42 - (coins * 42) / event_id;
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
			cursorX = randomRange(1, lowCount + standFlag + autoFastFlag);
			if(cursorX == 1 && drainTimer == 0 && (coins > (bbox_l + event_id / 3)))
			{
				drainTimer = 1;
			} else
			if(cursorX > 1 && cursorX < lowCount || coins > 90 && coins > bbox_l && cursorX > 1 && cursorX < lowCount * 3)
			{
				coins--;
				if(coins < 0)
				{
					coins = 0;
				}
			}
			cursorX = randomRange(1, lowCount + standFlag + autoFastFlag);
			if(cursorX == 1)
			{
				bonusTotal++;
			}
			// The second draw falls into consecutive bands. 1 to lowCount gives two coins, the
			// next standFlag values give one, and the autoFastFlag values above that only count in
			// otherCount. A draw of 1 also counts toward bonusTotal.
			if(cursorX <= lowCount)
			{
				coins++;
				coins++;
				countB++;
			} else
			if(cursorX > lowCount && cursorX <= lowCount + standFlag)
			{
				coins++;
				cursorX2++;
			} else
			{
				otherCount++;
			}
		}

	public final void drawTutorialLight(int i, int j)
	{
		if(activeScreen == GS_OUTRO)
		{
			// In GS_OUTRO, x is shifted right by half the spare width, e.g. (240 - 176) / 2 = 32.
			// Otherwise the image is drawn 5 px higher.
			i += ((screenWidth - panelWidth) / 2);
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
		if(activeScreen == GS_OUTRO)
		{
			// In GS_OUTRO, x is shifted left by half the spare width. Otherwise the image is drawn
			// 5 px higher.
			i -= ((screenWidth - panelWidth) / 2);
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
		if(activeScreen == GS_OUTRO)
		{
			// In GS_OUTRO, x is shifted left by half the spare width. Otherwise the image is drawn
			// 5 px higher.
			i -= ((screenWidth - panelWidth) / 2);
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
		if(stCursorY == 1)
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
			if(stCursorY == 2)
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
			if(stCursorY == 3)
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
			if(stCursorY == 4)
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
		if(activeScreen == GS_RUN)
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
		// State 2 puts the icon at the top of the marker; any other state draws the lower source
		// icon 14 rows down.
		if(slotStates[i] == 2)
		{
			drawClippedImage(uiImg, 37, 3, 13, 13, j - 7, k + 0);
			return;
		} else
		{
			drawClippedImage(uiImg, 37, 17, 13, 13, j - 7, k + 14);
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
			drawClippedImage(uiImg, 37, 17, 13, 13, j - 6, k + 15);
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
			int stageSprite = stageId;
			if (activeScreen == GS_CUP_MENU)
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
			else if (activeScreen == GS_HELP)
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
		if(activeScreen != GS_CUP_MENU || mode != 1)
		{
			if(activeScreen == GS_CUP_MENU && mode == 2)
			{
				drawDigitStrokes(1, 3, 0);
				drawDigitStrokes(2, 3, 0);
				drawDigitStrokes(3, 3, 0);
				drawDigitStrokes(4, 3, 0);
				return;
			}
			if(stageId == 1)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(4, 2, 0);
				return;
			}
			if(stageId == 2)
			{
				drawDigitStrokes(1, 2, 0);
				drawDigitStrokes(2, 1, 0);
				drawDigitStrokes(4, 1, 0);
				drawDigitStrokes(4, 1, 1);
				return;
			}
			if(stageId == 3)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(3, 2, 1);
				drawDigitStrokes(4, 2, 0);
				return;
			}
			if(stageId == 4)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(1, 3, 1);
				drawDigitStrokes(2, 2, 0);
				drawDigitStrokes(3, 1, 0);
				return;
			}
			if(stageId == 5)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(2, 1, 0);
				drawDigitStrokes(3, 3, 0);
				drawDigitStrokes(4, 1, 0);
				return;
			}
			if(stageId == 6)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(2, 3, 0);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(4, 3, 0);
				return;
			}
			if(stageId == 7 || stageId == 8)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(2, 1, 0);
				drawDigitStrokes(2, 2, 1);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(4, 1, 0);
				drawDigitStrokes(4, 2, 1);
				return;
			}
			if(stageId == 9)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(1, 2, 1);
				drawDigitStrokes(2, 3, 0);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(3, 2, 1);
				drawDigitStrokes(4, 1, 0);
				return;
			}
			if(stageId == 10)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(1, 2, 1);
				drawDigitStrokes(2, 1, 0);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(3, 2, 1);
				drawDigitStrokes(4, 3, 0);
				return;
			}
			if(stageId == 11)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(1, 3, 1);
				drawDigitStrokes(2, 1, 0);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(3, 3, 1);
				drawDigitStrokes(4, 1, 0);
				return;
			}
			if(stageId == 12)
			{
				drawDigitStrokes(1, 1, 0);
				drawDigitStrokes(1, 3, 1);
				drawDigitStrokes(2, 3, 0);
				drawDigitStrokes(3, 1, 0);
				drawDigitStrokes(3, 1, 1);
				drawDigitStrokes(4, 2, 0);
				return;
			}
			if(stageId == 13)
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
			if(stageId == 14)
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
			if(stageId == 15)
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
			Class class1 = TrafficMayhem.getInstance().getClass();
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
             Class class1 = TrafficMayhem.getInstance().getClass();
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
            if (activeScreen != GS_PAUSED && activeScreen != GS_OUTRO && cursorY != 1)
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
        if (stageId == 1)
        {
            levelIndex = 0;
        }
        else
        if (stageId == 2)
        {
            levelIndex = 1;
        }
        else
        if (stageId == 3)
        {
            levelIndex = 2;
        }
        else
        if (stageId == 4)
        {
            levelIndex = 3;
        }
        else
        if (stageId == 5 || stageId == 6)
        {
            levelIndex = 4;
        }
        else
        if (stageId == 7 || stageId == 8)
        {
            levelIndex = 5;
        }
        else
        if (stageId == 9 || stageId == 10)
        {
            levelIndex = 6;
        }
        else
        if (stageId == 11 || stageId == 12)
        {
            levelIndex = 7;
        }
        else
        if (stageId == 13 || stageId == 14 || stageId == 15)
        {
            levelIndex = 8;
        }
        if (stageId == 1 || stageId >= 5 && stageId <= 7)
        {
            animFrame2 = 0;
        }
        else
        if (stageId == 2 || stageId == 8)
        {
            animFrame2 = 1;
        }
        else
        if (stageId >= 12 && stageId <= 15)
        {
            animFrame2 = 2;
        }
        else
        {
            animFrame2 = 3;
        }
        // With mode below 3, stageId is kept in beatTimer before level 4 is forced.
        if (activeScreen == GS_CUP_MENU && mode < 3)
        {
            beatTimer = stageId;
            levelIndex = 4;
            animFrame2 = 0;
        }
        else
        if (activeScreen == GS_CUP_MENU && mode >= 3)
        {
            // Here stageId itself is overwritten with 4, not only the values derived from it.
            stageId = 4;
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
}
