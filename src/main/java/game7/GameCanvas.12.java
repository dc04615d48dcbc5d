package game7;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
{
	public Thread gameThread;

	public static Graphics screenGraphics;
	public static Graphics backGraphics;

	public static Image cursorImage;
	/**
	 * Frame number; each frame is a 21 px column in the tile image.
	 */
	public static int animFrame2;
	public static Image doorImage;

	public static final int[] dotOffsetsX = { 8, 3, 0, 10 };
	public static final int[] barTops = { 0, 2, 7, 0 };

	/**
	 * Selects the row of every LevelData table, so it must be a valid level index before any draw
	 * method runs.
	 */
	public static int levelIndex;
	public static int screenWidth;
	public static int screenHeight;
	public static int barHeight2;
	public static int drawColor;

	public static int cursorY;
	public static int cursorSpeed;
	public static int pressTime;
	
	public static AudioPlayer audio;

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
}
