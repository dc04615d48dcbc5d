/*
 * Keeps the scroll state of a wrapped text list and paints it, plus two black covers closing in
 * from the top and bottom of the screen. loadItems wraps a text into lines and sets the page
 * count; drawItems and drawItemsStyled draw the visible rows from pageIndex and topIndex each
 * frame, and the scroll methods change those indices and clear GameCanvas key state so one press
 * moves once. paintCovers eases the covers towards their targets and isCoverSettled reports
 * arrival. All state is static and shared.
 */
package game4;

import javax.microedition.lcdui.Graphics;

public final class ScrollList
{
	/**
	 * A quarter of the screen height plus 2; HudPanel places slots below it.
	 */
	public static final int headerHeight = GameCanvas.screenHeight / 4 + 2;

	/**
	 * Covers are y edges: topCover is the bottom of the upper black band, bottomCover the top of
	 * the lower one; 0 and screenHeight mean fully open.
	 */
	public static int topCover;
	public static int bottomCover;
	public static int topCoverTarget;
	public static int bottomCoverTarget;

	/**
	 * First line shown; pixelOffset eases towards topIndex*10, one row being 10 pixels.
	 */
	public static int topIndex;
	private static int pixelOffset;
	private static int pageIndex;
	private static int visibleRows;
	private static int pageStep;
	private static int pageCount;
	private static int itemCount;

	private static byte[] itemKinds;
	private static short[] itemStyles;

	public static String[] lines;
	public static int textWidth;

	static
	{
		topCover = 0;
		bottomCover = GameCanvas.screenHeight;
		topCoverTarget = 0;
		bottomCoverTarget = GameCanvas.screenHeight;

		topIndex = 0;
		pixelOffset = 0;
		visibleRows = 4;
		pageIndex = 1;
		pageCount = 0;
		pageStep = 3;
		textWidth = GameCanvas.screenWidth - 12;

		itemCount = 0;
		itemStyles = new short[64];
		itemKinds = new byte[64];
	}

	/**
	 * True once both eased covers equal their targets exactly.
	 */
	public static final boolean isCoverSettled()
	{
		if (topCover == topCoverTarget && bottomCover == bottomCoverTarget)
			return true;
		else
			return false;
	}

	public static final void paintCovers(Graphics g)
	{
		topCover = GameUtil.easeFast(topCover, topCoverTarget);
		bottomCover = GameUtil.easeFast(bottomCover, bottomCoverTarget);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);

		if (topCover != 0)
			g.fillRect(0, 0, GameCanvas.screenWidth, topCover);

		if (bottomCover != GameCanvas.screenHeight)
			g.fillRect(0, bottomCover, GameCanvas.screenWidth, GameCanvas.screenHeight - bottomCover);

		// White edge lines appear only while both covers are partly closed and the top one is
		// above screen centre.
		if (topCover < GameCanvas.centerY && topCover != 0 && bottomCover != GameCanvas.screenHeight)
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(16777215);
			g.fillRect(0, topCover, GameCanvas.screenWidth, 1);
			g.fillRect(0, bottomCover, GameCanvas.screenWidth, 1);
		}
	}

	public static final void paintMenu(Graphics g)
	{
		drawItems(g, 2, 13, GameCanvas.screenWidth, pageStep, 9);
	}

	/**
	 * With itemCount 10 and pageStep 3 this turns true once topIndex reaches 7.
	 */
	public static final boolean isLastPage()
	{
		if (topIndex >= itemCount - pageStep)
			return true;
		else
			return false;
	}

	public static final void pageForward()
	{
		topIndex += pageStep;
		pixelOffset = topIndex * 10;
	}

	/**
	 * Moves one page when the text has several pages and state is not 16, else advances topIndex
	 * by pageStep if rows remain below; key state is cleared only when something moved.
	 */
	public static final void scrollForward()
	{
		if (pageCount > 1 && pageIndex < pageCount && GameLoop.gameState != 16)
		{
			pageIndex++;
			GameCanvas.prevKeyState = GameCanvas.keyState;
			GameCanvas.keyState = 0;
			GameCanvas.keyFrames = 0;
		}
		else if (topIndex + visibleRows < itemCount)
		{
			topIndex += pageStep;
			pixelOffset = topIndex * 10;
			GameCanvas.prevKeyState = GameCanvas.keyState;
			GameCanvas.keyState = 0;
			GameCanvas.keyFrames = 0;
		}
	}

	public static final void drawItems(Graphics g, int x, int y, int width, int rows, int mode)
	{
		drawItemsStyled(g, x, y, width, rows, mode, 0);
	}

	public static final void drawItemsStyled(Graphics g, int x, int y, int width, int rows, int mode, int style)
	{
		if (lines == null)
			return;

		// Stored so the scroll methods bound topIndex by the rows last drawn.
		visibleRows = rows;
		int px = x;
		int curY = y - 5;
		pixelOffset = GameUtil.easeSlow(pixelOffset, topIndex * 10);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int rowH = 0;

		switch (style)
		{
			case 0:
				rowH = 20;
			break;

			case 1:
				rowH = 17;
			break;

			case 2:
				rowH = 24;
			break;
		}

		int fontType = 0;

		if (mode == 9)
			fontType = 1;

		int idx = MenuController.columnStep * (pageIndex - 1) + topIndex;

		for (int i = idx; i < idx + rows; i++)
		{
			// Rows past the end are skipped, so a short last page draws fewer lines.
			if (i >= lines.length)
				continue;

			BitmapFont.drawString(fontType, lines[i], px, curY, rowH);
			curY += 10;
		}

		// A single-page list shows a soft key while more items lie below; otherwise arrows mark
		// pages before and after.
		if (pageCount <= 1 && rows <= pageStep)
		{
			if (topIndex + pageStep < itemCount)
				GameLoop.drawSoftKeys(g, 1);
		}
		else
		{
			// page arrows above and below the list
			if (pageIndex > 1)
			{
				int bX = GameCanvas.centerX - 6;
				int bY = y - 20;

				g.setClip(bX, bY, 12, 5);
				g.drawImage(SpriteCache.images[3], bX, bY - 72, 0);
			}

			if (pageIndex < pageCount)
			{
				int bX = GameCanvas.centerX - 6;
				int bY = y + rows * 10;

				g.setClip(bX, bY, 12, 5);
				g.drawImage(SpriteCache.images[3], bX - 12, bY - 72, 0);
			}
		}
	}

	public static final void loadItems(int textId)
	{
		loadItemsFor(textId, textWidth);
	}

	public static final void loadItemsFor(int textId, int width)
	{
		// Ids -16 and 65 are special: GameLoop.authToken, and text 64 followed by the app version.
		if (textId == -16)
			lines = GMIDlet.wrapText(GameLoop.authToken, width + 8, 0);
		else if (textId == 65)
			lines = GMIDlet.wrapText(SpriteCache.texts[64] + " " + GMIDlet.appVersion, width + 8, 0);
		else
			lines = GMIDlet.wrapText(SpriteCache.texts[textId], width + 8, 0);

		// Ceiling division: 13 lines with columnStep 6 gives 12/6 + 1 = 3 pages; zero lines still
		// gives 1.
		pageCount = (lines.length - 1) / MenuController.columnStep + 1;

		// itemCount changes only when the text is longer than one step but shorter than
		// columnStep.
		if (lines.length > pageStep && lines.length < MenuController.columnStep)
			itemCount = lines.length;
	}

	public static final void reset()
	{
		itemCount = 0;
		topIndex = 0;
		pixelOffset = 0;
		pageIndex = 1;
		lines = null;

		for (int i = 0; i < itemStyles.length; i++)
		{
			itemStyles[i] = 0;
			itemKinds[i] = 0;
		}
	}

	/**
	 * Unlike scrollDown, clears key state even when nothing moves.
	 */
	public static final void scrollUp()
	{
		if (pageCount > 1 && pageIndex > 1 && GameLoop.gameState != 16)
			pageIndex--;
		else if (topIndex > 0)
			topIndex--;

		GameCanvas.prevKeyState = GameCanvas.keyState;
		GameCanvas.keyState = 0;
		GameCanvas.keyFrames = 0;
	}

	/**
	 * Same choice as scrollForward, but advances topIndex by one row.
	 */
	public static final void scrollDown()
	{
		if (pageCount > 1 && pageIndex < pageCount && GameLoop.gameState != 16)
		{
			pageIndex++;
			GameCanvas.prevKeyState = GameCanvas.keyState;
			GameCanvas.keyState = 0;
			GameCanvas.keyFrames = 0;
		}
		else if (topIndex + visibleRows < itemCount)
		{
			topIndex++;
			GameCanvas.prevKeyState = GameCanvas.keyState;
			GameCanvas.keyState = 0;
			GameCanvas.keyFrames = 0;
		}
	}

	public static final void pause()
	{
		Thread.yield();
	}
}
