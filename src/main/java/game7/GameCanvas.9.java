package game7;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
{
	public Thread gameThread;
	public static Graphics backGraphics;
	public static final int[] fontOffsets = {0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176};
	public static final int[] columnX = {25, 31, 39, 46};
	public static final int[] columnWidths = {8, 8, 8, 8};
	public static final int[] columnPad = {0, 2, 7, 0};
	public static final int[] columnShift = {-4, 10, -4, 10};
	public static World world;
	public static int gameState;
	public static int m_w;
	public static int m_h;
	public static int lineHeight;
	public static int menuItemCount;
	public static int menuScroll;
	public static int textScroll;
	public static int textLineCount;
	public static int wipeColor;
	public int selectedIndex = -1;
	public static long lastFrameTime;
	public static int originX;
	public static int originY;
	public static int entityCount;
	public static int frameCounter;
	public static char[] textBuffer = new char[1024];
	public static int[] lineBreaks = new int[60];
	public static int textStart;
	public static int hintLineCount;
	public static int[] creditLineWidths = new int[6];
	public static boolean creditsInit;
	public static int bonusCount;
	public static int levelGoal;
	public static int comboCount;
	public static int comboTimer;
	public static int showStepHint;
	public static int tipActive;
	public static int tipLine;
	public static int tipTimer;
	public static int itemHintActive;
	public static int itemHintTimer;
	public static int fillColor;
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;
	public static int scrollOffset;
	public static int scrollTarget;
	public static int scrollSpeed;
	public static int[][] entities = new int[60][15];
	public static int dialogState;
	public static int hintPageCount;
	public static int hintPage;
	public static boolean textDirty;
	public static int menuTimer;
	public static int menuRows = 7;
	public static int storyStep;
	public static int menuSelection;
	public static boolean mask = false;
	public long startTime;
	public static int difficulty;
	public static int optionValue;
	public static int levelNumber;
	public static int levelBadge;
	public static int starsFirst;
	public static int starsSecond;
	public static int starsThird;
	public static int choice;
	public static int selectedEntity;
	public static int stepCount;
	public static int hintIndex;
	public static int goalLevel;
	public static boolean showGoals;
	public static int[] goalProgress = new int[2];
	public static boolean[] goalReached = new boolean[2];
	public static int goalSet;
	public static int creditsScroll;
	public static int creditsPage;
	public static int[] wipeX = new int[6];
	public static int wipePhase;
	public static int redrawCount;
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

	/*
	* Stories
	*/
	public final void drawStory()
	{
		// Levels 1..14 index storyBackgrounds with levelNumber - 1, and level 15 draws the ending
		// instead. Any other value throws inside the try below, so only the black fill and
		// image_bg get drawn.
		if (levelNumber != 15)
		{
			fillColor = rgb(0, 0, 0);
			drawShape(0, 0, m_w, m_h, fillColor, 10);
			try
			{
				String name = new StringBuffer().append("/storybg_").append(storyBackgrounds[levelNumber - 1]).append(".png").toString();
				// The name already begins with "/", so the "/f" prefix is used. For level 1,
				// storyBackgrounds[0] is 2 and the path becomes "/f/storybg_2.png".
				String path = name = new StringBuffer(name.startsWith("/") ? "/f" : "/f/").append(name).toString();
				System.out.println(name);
				logo = Image.createImage(path);
				// Centres the picture in the height above a 40 px bottom strip. With m_h 208 and a
				// 128 px picture, y = (208 - 40 - 128) / 2 = 20.
				int y = (m_h - 40 - logo.getHeight()) / 2;
				drawImageTransformed(logo, (m_w - logo.getWidth()) / 2, y, -2, 0, 0, logo.getWidth(), logo.getHeight());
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
		drawStoryEnd(0);
	}

	/*
	* Dialogs
	*/
	public final void drawDialog()
	{
		fillColor = rgb(40, 100, 150);
		drawShape(0, 0, m_w, m_h, fillColor, 10);
		int x = (m_w - 150) / 2;
		int y = (m_h - 144) / 2 - 2;
		drawBox(0, x, y, 150, 144);
		fillColor = rgb(90, 110, 150);
		int panelTop = y + 70;
		drawShape(x + 10, panelTop, 130, 66, fillColor, 10);
		drawShape(x + 10 + 1, panelTop - 1, x + 150 - 10 - 2, panelTop - 1, fillColor, 11);
		drawShape(x + 10 + 1, panelTop + 66, x + 150 - 10 - 2, panelTop + 66, fillColor, 11);
		drawImage(image_bg, 0, 0);
		// Marks the dialog frame as drawn, so drawChoices takes over at state 2.
		dialogState = 2;
	}

	/*
	* Choices
	*/
	public final void drawChoices()
	{
		drawImage(image_bg, 0, 0);
		int x = (m_w - 150) / 2;
		int y = (m_h - 144) / 2 - 2 - 26;
		drawHints(y + 10);
		// blinking selection frame
		if (frameCounter % 6 < 3 || dialogState > 2)
		{
			for (int i = 0; i < 3; i++)
			{
				// choice 0..2 picks a column. Columns are 44 px apart and hold 42 px pointer tiles
				// with a 3 px border.
				fillArea(x + 7 + i + choice * 44, y + 33 - i, 46 - i * 2, 57 + i * 2, rgb(255, 105, 255));
			}
			for (int i = 0; i < 3; i++)
			{
				fillArea(x + 8 + i + choice * 44, y + 34 - i, 44 - i * 2, 55 + i * 2, rgb(140, 0, 156));
			}
		}
		int[] nStars = { starsFirst, starsSecond, starsThird };
		for (int i = 0; i < 3; i++)
		{
			// Tiles are taken bottom-up: column i uses the tile at y = (2 - i) * 42.
			drawRegion(image_pointers, 0, (2 - i) * 42, 42, 42, x + 9 + i * 44, y + 33);
		}
		y += 8;
		GameFont.setStyle(2);
		int star;
		for (star = 0; star < 3; star++)
		{
			String t = new StringBuffer().append(getText(15)).append(" ").append(nStars[star]).toString();
			// Centres the label on 15 px from the column's text start.
			int off = 15 - GameFont.getStringWidth(t) / 2;
			fillRect(x + 9 + star * 44, y + 69, 42, 12, rgb(90, 110, 150));
			drawLine(x + 9 + star * 44, y + 68, x + 9 + star * 44, y + 69, 90, 110, 150);
			drawLine(x + 42 + 8 + star * 44, y + 68, x + 42 + 8 + star * 44, y + 69, 90, 110, 150);
			drawLine(x + 10 + star * 44, y + 69 + 14 - 2, x + 10 + 42 - 3 + star * 44, y + 69 + 14 - 2, 90, 110, 150);
			drawText(x + 16 + star * 44 + off, y + 70, t);
		}
		y += 5;
		if (dialogState != 3 && dialogState != 4)
		{
			GameFont.setStyle(2);
			int textoff = GameFont.getStringWidth(getText(37 + choice));
			ShapeRenderer.drawPage((m_w - textoff) / 2, y + 86, 37 + choice);
		}
		GameFont.setStyle(0);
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
		if (dialogState == 3)
		{
			GameFont.setStyle(2);
			s = getText(43);
		}
		else if (dialogState == 4)
		{
			GameFont.setStyle(0);
			s = getText(45);
		}
		else
		{
			GameFont.setStyle(0);
			s = new StringBuffer().append(star + 1).append(" ").append(getText(40 + choice)).toString();
		}
		// The text is rewrapped only when dirty or on the first frame, except in states 3 and 4
		// where it is rewrapped every frame.
		if (textDirty || frameCounter == 1 || dialogState == 3 || dialogState == 4)
		{
			textScroll = 0;
			textLineCount = parseText(textBuffer, s, textStart, 125, lineBreaks);
			ShapeRenderer.clear();
		}
		y += 104;
		if (dialogState == 3 || dialogState == 4)
		{
			// Centres short messages: each line below two moves the text down 6 px. With one line
			// and no scroll, that is +6.
			y += (2 - textLineCount - textScroll) * 6;
		}
		drawList(x + 15, y);
		showEventMessages();
	}

	/*
	* Ending
	*/
	public final void drawEnding()
	{
		fillColor = rgb(0, 0, 0);
		drawShape(0, 0, m_w, m_h, fillColor, 10);
		try
		{
			String name = "/ending.png";
			String path = name = new StringBuffer(name.startsWith("/") ? "/f" : "/f/").append(name).toString();
			System.out.println(name);
			logo = Image.createImage(path);
		}
		catch (Exception ee) {}
		drawImageAt(logo, (m_w - logo.getWidth()) / 2, originY + 4 - 30);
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
			frameCounter = 0;
			creditsInit = false;
		}
		creditsScroll -= 2;
		originY += 0;
		if (creditsPage == 1)
		{
			fillArea(0, 0, m_w, m_h, rgb(0, 0, 0));
		}
		else if (creditsPage == 17)
		{
			fillArea(0, 0, m_w, m_h, rgb(255, 255, 255));
		}
		else
		{
			fillArea(0, originY + 70, m_w, m_h, rgb(0, 0, 0));
		}
		GameFont.setStyle(0);
		if (creditsPage == 1)
		{
			ShapeRenderer.drawPageWrapped((m_w - 154) / 2, originY + 130 + creditsScroll, 29, 154, 14);
			// originY cancels out, so this holds creditsScroll at -215 once it falls that far.
			if (originY + 240 + creditsScroll <= originY + 25)
			{
				creditsScroll = -215;
			}
			if (frameCounter >= 107)
			{
				creditsPage = 2;
				frameCounter = 0;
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
					creditLineWidths[j] = GameFont.getStringWidth(getText(LevelData.creditLines[creditsPage - 2][j]));
					ShapeRenderer.drawPageWrapped((m_w - creditLineWidths[j]) / 2, originY + lineY[j], LevelData.creditLines[creditsPage - 2][j], 176, 14);
				}
			}
			for (int j = 0; j < 6; j++)
			{
				if (wipeX[j] > 0)
				{
					// The bar covers each line from the left edge to wipeX. The text is drawn
					// first, so it shows up as the bar's right edge moves left.
					fillArea(0, originY + lineY[j] - 3, wipeX[j], 14, wipeColor);
				}
			}
			for (int j = 0; j < 6; j++)
			{
				if (LevelData.creditLines[creditsPage - 2][j] != 0)
				{
					// The sixth line reuses icon 0.
					if (j == 5)
					{
						drawCreditIcon(3, 0, wipeX[j], originY + lineY[j]);
					}
					else
					{
						drawCreditIcon(3, j, wipeX[j], originY + lineY[j]);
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
					frameCounter = 0;
				}
			}
			else if (wipePhase == 1)
			{
				// On frames 31..40, bars 1 to 10 px high grow from the top and the bottom of each
				// 13 px line until the page is covered.
				if (frameCounter > 30 && frameCounter <= 40)
				{
					for (int j = 0; j < 6; j++)
					{
						fillArea(0, originY + lineY[j] - 2, m_w, frameCounter - 30, wipeColor);
						fillArea(0, originY + lineY[j] - 2 + 13 - (frameCounter - 30), m_w, frameCounter - 30, wipeColor);
					}
				}
				if (frameCounter >= 40)
				{
					// Page 15 advances to 16 here, the closing text.
					creditsPage++;
					creditsInit = true;
				}
			}
		}
		else if (creditsPage == 16)
		{
			GameFont.setStyle(2);
			int width1 = GameFont.getStringWidth(getText(351));
			ShapeRenderer.drawPage((m_w - width1) / 2, originY + 86, 351);
			GameFont.setStyle(0);
			int width2 = GameFont.getStringWidth(getText(352));
			ShapeRenderer.drawPage((m_w - width2) / 2, originY + 98, 352);
			int width3 = GameFont.getStringWidth(getText(353));
			ShapeRenderer.drawPage((m_w - width3) / 2, originY + 110, 353);
			// Two dashed rules 44 px apart, made of 5 px dashes every 7 px across 120 px.
			for (int j = 0; j < 120; j += 7)
			{
				for (int k = 0; k < 2; k++)
				{
					fillArea(originX + j, originY + 80 + 44 * k, 5, 1, rgb(255, 255, 255));
				}
			}
			if (frameCounter >= 40)
			{
				creditsPage = 17;
				frameCounter = 0;
			}
		}
		originY -= 0;
		if (creditsPage == 17)
		{
			try
			{
				drawRegion(image_end, 0, 0, image_end.getWidth(), image_end.getHeight(), m_w / 2 - image_end.getWidth() / 2, (m_h - image_end.getHeight()) / 2);
			}
			catch (Exception ee) {}
			if (frameCounter > 30)
			{
				try
				{
					GameSound.playTrack(3);
				}
				catch (Exception ee) {}
				// gameState is set before requestState(20), and the reset runs afterwards even if
				// the request throws.
				gameState = 4099;
				try
				{
					requestState(20);
				}
				catch (Exception ee) {}
				GameSound.stopAll();
				resetGame();
				storyStep = 0;
				frameCounter = 0;
				dialogState = 0;
			}
		}
		// The header band is redrawn only on page 1, on a page's first frame, or while redrawCount
		// > 0. It is never redrawn on page 16.
		if (creditsPage != 16 && (creditsPage == 1 || frameCounter == 0 || redrawCount > 0))
		{
			drawRegion(image_bg, 0, 0, image_bg.getWidth(), originY + 70 + 0, 0, 0);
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
		for (int i = 0; i < entityCount; i++)
		{
			updateEntity(i);
		}
		// particle burst, frames 1..6
		if (frameCounter > 0 && frameCounter < 7)
		{
			// originX is shared state. This shift must stay paired with the restore before the
			// return.
			originX -= 8;
			drawRegion(image_particles, 0, 0, 21, 19, originX + offsetsX[frameCounter - 1][0], originY + offsetsY[frameCounter - 1][0]);
			drawRegion(image_particles, 21, 0, 11, 12, originX + offsetsX[frameCounter - 1][0] + offsetsX[frameCounter - 1][1], originY + offsetsY[frameCounter - 1][0] + offsetsY[frameCounter - 1][1]);
			drawRegion(image_particles, 21, 12, 11, 12, originX + offsetsX[frameCounter - 1][0] + offsetsX[frameCounter - 1][2], originY + offsetsY[frameCounter - 1][0] + offsetsY[frameCounter - 1][2]);
			drawRegion(image_particles, 21, 24, 11, 12, originX + offsetsX[frameCounter - 1][0] + offsetsX[frameCounter - 1][3], originY + offsetsY[frameCounter - 1][0] + offsetsY[frameCounter - 1][3]);
			drawRegion(image_particles, 0, 19, 11, 13, originX + offsetsX[frameCounter - 1][0] + offsetsX[frameCounter - 1][4], originY + offsetsY[frameCounter - 1][0] + offsetsY[frameCounter - 1][4]);
			drawRegion(image_particles, 0, 19, 11, 13, originX + offsetsX[frameCounter - 1][0] + offsetsX[frameCounter - 1][5], originY + offsetsY[frameCounter - 1][0] + offsetsY[frameCounter - 1][5]);
			drawRegion(image_particles, 11, 19, 7, 7, originX + offsetsX[frameCounter - 1][0] + offsetsX[frameCounter - 1][6], originY + offsetsY[frameCounter - 1][0] + offsetsY[frameCounter - 1][6]);
			drawRegion(image_particles, 11, 19, 7, 7, originX + offsetsX[frameCounter - 1][0] + offsetsX[frameCounter - 1][7], originY + offsetsY[frameCounter - 1][0] + offsetsY[frameCounter - 1][7]);
			drawRegion(image_particles, 11, 19, 7, 7, originX + offsetsX[frameCounter - 1][0] + offsetsX[frameCounter - 1][8], originY + offsetsY[frameCounter - 1][0] + offsetsY[frameCounter - 1][8]);
			// A zero in column 9 on both axes means the frame has no tenth piece.
			if (offsetsX[frameCounter - 1][9] != 0 && offsetsY[frameCounter - 1][9] != 0)
			{
				drawRegion(image_particles, 11, 19, 7, 7, originX + offsetsX[frameCounter - 1][0] + offsetsX[frameCounter - 1][9], originY + offsetsY[frameCounter - 1][0] + offsetsY[frameCounter - 1][9]);
			}
			originX += 8;
			return;
		}
		String s = new StringBuffer().append(getText(373)).append(" !").toString();
		int dx = (m_w - GameFont.getStringWidth(s)) / 2;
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
		GameFont.setAlignment(0);
		ShapeRenderer.drawString(dx, dy, s);
		GameFont.setAlignment(1);
	}

	/*
	* Options menu
	*/
	public final void drawOptionsMenu2()
	{
		int w = menuWidth(gameState);
		int h = menuHeight(gameState);
		drawWindow(0, (m_w - w) / 2, originY + 16, w, h, 0, 0, 0, 0, 0);
		drawHints(originY + 2);
		// The header and footer are drawn lineHeight - 16 lower, and the shift is undone right
		// after.
		originY += lineHeight - 16;
		drawHeaderPanel();
		drawFooterPanel();
		originY -= lineHeight - 16;
		String[] lines = new String[LevelData.itemCount];
		// The wrapped menu text must yield at least LevelData.itemCount lines.
		ShapeRenderer.wrapText(ShapeRenderer.lines, getText(0), 120);
		GameFont.setStyle(0);
		int y = originY + 13 + lineHeight;
		for (int i = 0; i < LevelData.itemCount; i++)
		{
			lines[i] = (String) ShapeRenderer.lines.elementAt(i);
			ShapeRenderer.drawString(originX + 6, y + i * lineHeight, lines[i]);
		}
		// While mask is set, no row is highlighted.
		if (!mask)
		{
			GameFont.setStyle(2);
			drawText(originX + 6, y + menuSelection * lineHeight, lines[menuSelection]);
		}
		GameFont.setStyle(menuSelection == LevelData.labelRow ? 2 : 0);
		if (mask)
		{
			GameFont.setStyle(0);
		}
		drawText(originX + 91, y + LevelData.labelRow * lineHeight, getText(7 + difficulty));
		GameFont.setStyle(menuSelection == LevelData.valueRow ? 2 : 0);
		if (mask)
		{
			GameFont.setStyle(0);
		}
		drawText(originX + 91, y + LevelData.valueRow * lineHeight, new StringBuffer().append("").append(optionValue).toString());
		showEventMessages();
	}

	public final void drawTitleCard()
	{
		// Goals appear only on every third level (3, 6, 9, ...).
		if (levelNumber % 3 != 0)
		{
			showGoals = false;
		}
		if (showGoals)
		{
			// goals of the level
			goalProgress[0] = 0;
			goalProgress[1] = 0;
			int x = (m_w - 110) / 2;
			int y = originY + 41;
			drawWindow(0, x, y, 110, 90, 0, 0, 0, 0, 0);
			drawImage(image_main, x - 14, y - 19);
			GameFont.setStyle(0);
			ShapeRenderer.drawPage(originX + 35, originY + 50 + 5, 34);
			for (int i = 0; i < 2; i++)
			{
				int itemX = originX + 38 - 7;
				int itemY = originY + 68 + 10 + i * 23;
				// goalSet picks which pair of goals is shown: entries goalSet*2 and goalSet*2 + 1.
				drawImage(LevelData.countryFlagImages[goalLevel - 1][i + goalSet * 2], itemX, itemY - 4);
				drawText(itemX + 5 + 22, itemY + 2, "x");
				String s = new StringBuffer().append("").append(LevelData.countryFlags[goalLevel - 1][i + goalSet * 2]).toString();
				drawText(itemX + 12 + 44 - GameFont.getNumberWidth(s), itemY + 2, s);
			}
			return;
		}
		String s = getText(61 + (levelNumber - 1));
		int x = (m_w - 150) / 2;
		int y = originY + 35;
		textLineCount = ShapeRenderer.wrapText(ShapeRenderer.lines, s, 136);
		drawWindow(0, x, y, 150, 42 + textLineCount * 14, 0, 0, 0, 0, 0);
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
			drawLine(originX - 16 + 13 + j * 6, originY + 2 + 60, originX - 16 + 16 + j * 6, originY + 2 + 60, 0, 0, 159);
		}
		GameFont.setStyle(0);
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
		drawRegion(image_glyphs, glyphX[index], 0, width, 20, x, y);
	}

	public final void drawGoalProgress()
	{
		int x = m_w - 76 + 10;
		drawWindow(0, x - 7, -9, 88, 55, 0, 0, 0, 0, 0);
		GameFont.setStyle(0);
		for (int i = 0; i < 2; i++)
		{
			// Progress is clamped to the target, and the goal stays marked as reached.
			if (goalProgress[i] >= LevelData.countryFlags[goalLevel - 1][i + goalSet * 2])
			{
				goalProgress[i] = LevelData.countryFlags[goalLevel - 1][i + goalSet * 2];
				goalReached[i] = true;
			}
			int y = 5 + i * 20;
			drawImage(LevelData.countryFlagImages[goalLevel - 1][i + goalSet * 2], x + 3, y - 4);
			String s;
			int width = GameFont.getNumberWidth(s = new StringBuffer().append(goalProgress[i]).append("/").append(LevelData.countryFlags[goalLevel - 1][i + goalSet * 2])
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
		levelGoal = LevelData.levelGoals[levelNumber - 1];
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
			drawRegion(image_diamond, 0, 0, 62, 30, 48, 1);
			GameFont.setStyle(3);
			String s = getText(35);
			int count = ShapeRenderer.wrapText(ShapeRenderer.lines, s, m_w);
			// If the tip text wraps into fewer lines than tipLine, nothing is drawn.
			if (tipLine < count)
			{
				String s1 = (String) ShapeRenderer.lines.elementAt(tipLine);
				ShapeRenderer.drawString(79 - GameFont.getStringWidth(s1) / 2, 10, s1);
			}
		}
		if (showStepHint == 1 && stepCount != 5 && frameCounter != 0)
		{
			drawRegion(image_diamond, 0, 0, 62, 30, 48, 1);
			GameFont.setStyle(3);
			String s = new StringBuffer().append(getText(376)).append(" / 5").toString();
			ShapeRenderer.drawString(79 - GameFont.getStringWidth(s) / 2, 10, s);
		}
		if (itemHintActive == 1 && itemHintTimer != 0 && selectedEntity != -1)
		{
			drawRegion(image_diamond, 0, 0, 62, 30, 48, 1);
			// j starts as the blink phase. Entity types 1..4 then map to item tiles 0, 1, 3 and 2,
			// and other types keep the blink value.
			int j = frameCounter % 6 < 3 ? 1 : 0;
			drawRegion(image_energy, 26 + 13 * j, 0, 13, 20, 73, 4);
			if (selectedEntity >= 0 && selectedEntity < entities.length)
			{
				if (entities[selectedEntity][0] == 1)
				{
					j = 0;
				}
				if (entities[selectedEntity][0] == 2)
				{
					j = 1;
				}
				if (entities[selectedEntity][0] == 3)
				{
					j = 3;
				}
				if (entities[selectedEntity][0] == 4)
				{
					j = 2;
				}
			}
			if (frameCounter % 4 != 0)
			{
				drawRegion(image_items, 15 * j, 0, 15, 15, 59, 6);
			}
			// Counts down once per frame and switches the hint off at zero.
			itemHintTimer--;
			if (itemHintTimer == 0)
			{
				itemHintActive = 0;
			}
		}
	}

	public final void drawHintScreen()
	{
		int i = 0;
		if (textDirty || redrawCount > 0)
		{
			hintLineCount = parseText(textBuffer, getText(9 + (hintIndex - 1)), textStart, LevelData.wrapWidth, lineBreaks);
			dialogState = 0;
			textScroll = 0;
			textLineCount = 3;
			// three lines per page
			if (hintLineCount % 3 == 0)
			{
				hintPageCount = hintLineCount / 3;
			}
			else
			{
				hintPageCount = hintLineCount / 3 + 1;
			}
			textDirty = false;
		}
		drawImage(image_bg, 0, 0);
		for (int j = 0; j < entityCount; j++)
		{
			updateEntity(j);
		}
		if (frameCounter % 4 != 0)
		{
			// selectedEntity must be 0..59 here.
			drawCursor(entities[selectedEntity][4] - 7 + 1, entities[selectedEntity][7] - 5 - 1, 23, 26);
		}
		// Subtracting -5 moves the pointer 5 px down into the bottom strip.
		drawPointer(m_w - image_hint.getWidth(), m_h - 32 - 20 - image_hint.getHeight() - -5);
		// The text strip takes the bottom 52 px.
		fillRect(0, m_h - 32 - 20, m_w, 52, rgb(0, 0, 0));
		GameFont.setStyle(0);
		drawList((m_w - LevelData.wrapWidth) / 2, m_h - 31 - 16);
		showEventMessages();
	}
}
