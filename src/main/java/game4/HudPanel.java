/*
 * Draws the in-game heads-up display as twelve slots, each with an active flag, a target position
 * and an eased current position held in parallel static arrays. layoutForScreen picks targets and
 * flags for the current GameLoop.gameState, and paintSprites, called per frame, moves every slot a
 * step towards its target and draws the active ones through drawSprite. Gauge and counter fields
 * such as energy, shield, goalValue and bonusTarget are written from outside and drawn through
 * eased copies that reset zeroes. drawTrack draws a timed line-and-marker sweep keyed to ticks
 * since the state was entered.
 */
package game4;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudPanel
{
	/**
	 * Gauge inputs on a 0..256 scale; drawSprite clamps them into that range in place before
	 * drawing.
	 */
	public static int energy;
	public static int shield;
	/**
	 * Drawn as a number below 100; at 100 or more slot 1 shows the '@' glyph instead.
	 */
	public static int ammoCount = 100;
	/**
	 * Counter target for slot 3; the shown value counts towards it in steps and never ends above
	 * it.
	 */
	public static int goalValue = 100;
	/**
	 * Fill level for slot 4's bar, where 256 gives the full 44-pixel width.
	 */
	public static int bonusTarget;
	public static int stage;

	/**
	 * Eased copies of the public values that the bars and counters actually draw, so changes
	 * animate over several frames.
	 */
	private static int energyShown;
	private static int shieldShown;
	private static int goalShown;
	private static int bonusShown;
	private static int tickCount;
	private static int comboShown;

	/**
	 * Per-slot state indexed by slot id 0..11: whether the slot is drawn, where it should end up,
	 * and where it is now.
	 */
	private static boolean[] active;
	private static int[] targetY;
	private static int[] targetX;
	private static int[] posY;
	private static int[] posX;

	static
	{
		active = new boolean[12];
		targetY = new int[12];
		targetX = new int[12];
		posY = new int[12];
		posX = new int[12];
	}

	/**
	 * Sets visibility and target positions per slot for the game state; slots slide to new targets
	 * over later frames because paintSprites eases positions. States other than 2, 4, 6 and 11
	 * leave the layout untouched, and state 11 only turns slot 8 on when TileMap.collisionDirty is
	 * false.
	 */
	public static final void layoutForScreen()
	{
		switch (GameLoop.gameState)
		{
			case 2:
				setSprite(0, true, -4, 0);

				// Mode 4 hides the two counter slots under the energy bar.
				if (GameLoop.modeType == 4)
				{
					setSprite(1, false, 0, 0);
					setSprite(2, false, 0, 0);
				}
				else
				{
					setSprite(1, true, 0, 21);
					setSprite(2, true, 35, 21);
				}

				// Slot 4 is parked at the right screen edge so it slides in from there when state
				// 6 targets it.
				setSprite(3, true, GameCanvas.screenWidth - 1, 1);
				setSprite(4, false, GameCanvas.screenWidth, 0);
				setSprite(6, true, 2, GameCanvas.screenHeight - 25);
				setSprite(7, false, 0, 0);
				setSprite(8, false, 0, 0);
				setSprite(9, false, 0, 0);
				setSprite(10, false, 0, 0);
				setSprite(11, true, 0, 0);
			break;

			case 4:
				setSprite(0, true, -4, 0);
				setSprite(1, false, 0, 21);
				setSprite(2, false, 35, 21);
				setSprite(3, true, GameCanvas.screenWidth - 1, 1);
				setSprite(4, false, GameCanvas.screenWidth, 0);
				setSprite(6, false, 2, GameCanvas.screenHeight - 25);
				setSprite(7, true, 10, GameCanvas.screenHeight - 8);
				setSprite(8, false, 0, 0);
				setSprite(9, false, 0, 0);
				setSprite(10, true, 0, 0);
				setSprite(11, false, 0, 0);
			break;

			case 6:
				setSprite(0, true, -4, ScrollList.headerHeight + 1);
				// Off-screen targets make slots 1 and 3 slide out rather than vanish; slot 2 takes
				// slot 1's new target plus 35, so it heads to -93.
				setSprite(1, false, -128, targetY[0] + 21);
				setSprite(2, false, targetX[1] + 35, targetY[0] + 21);
				setSprite(3, false, GameCanvas.screenWidth + 128, 1);
				setSprite(4, true, GameCanvas.screenWidth - 48, ScrollList.headerHeight + 1);
				setSprite(6, false, 2, GameCanvas.screenHeight - 25);
				setSprite(7, false, 0, 0);
				setSprite(8, false, 0, 0);
				setSprite(10, false, 0, 0);
				setSprite(9, true, 0, 0);
				setSprite(11, false, 0, 0);
			break;

			case 11:
				if (!TileMap.collisionDirty)
					setSprite(8, true, 0, 0);
			break;
		}
	}

	/**
	 * Zeroes the eased display copies and bonusTarget so gauges refill from empty; positions and
	 * layout are left as they are.
	 */
	public static final void reset()
	{
		energyShown = 0;
		bonusShown = 0;
		shieldShown = 0;
		goalShown = 0;
		bonusTarget = 0;
		tickCount = 0;
		comboShown = 0;
	}

	/**
	 * Positions ease for every slot, including inactive ones, so a slot hidden mid-slide keeps
	 * moving and reappears from where it stopped.
	 */
	public static final void paintSprites(Graphics g)
	{
		for (int i = 0; i < 12; i++)
		{
			// slide each element towards its target position
			posX[i] = GameUtil.easeSlow(posX[i], targetX[i]);
			posY[i] = GameUtil.easeSlow(posY[i], targetY[i]);

			if (active[i])
				drawSprite(i, g);
		}
	}

	private static final void setSprite(int id, boolean isActive, int x, int y)
	{
		targetX[id] = x;
		targetY[id] = y;
		active[id] = isActive;
	}

	/**
	 * Draws one slot at its eased position. Most slots cut a region from SpriteCache.images[4] by
	 * setting a clip rectangle and offsetting the whole image so the wanted region lands inside
	 * it.
	 */
	private static final void drawSprite(int id, Graphics g)
	{
		int x = posX[id];
		int y = posY[id];
		Image img = SpriteCache.images[4];
		int trackMode = 0;
		int trackStart = 0;

		switch (id)
		{
			case 0:
			{
				// Clamping writes back to the public fields, so out-of-range values are corrected
				// the first time the bar is drawn.
				energy = GameUtil.clamp(energy, 0, 256);
				shield = GameUtil.clamp(shield, 0, 256);
				energyShown = GameUtil.easeSlow(energyShown, energy);
				shieldShown = GameUtil.easeSlow(shieldShown, shield);

				// Scales 0..256 to pixel widths: energy 128 gives 63*128>>8 = 31 pixels, shield
				// 256 gives the full 44.
				int w = 63 * energyShown >> 8;
				int h = 44 * shieldShown >> 8;

				g.setClip(x, y, 71, 20);
				g.drawImage(img, x - 0, y - 0, 0);

				x += 4;
				y += 2;
				g.setClip(x, y, w, 8);
				g.drawImage(img, x - 0, y - 20, 0);

				y += 9;
				g.setClip(x, y, h, 4);
				g.drawImage(img, x - 0, y - 29, 0);

				// A full shield adds three small highlight clips whose x cycles with GameLoop.tick
				// in 3-pixel steps from -4 to 38, in screen coordinates rather than relative to x.
				if (shield >= 256)
				{
					for (int i = 2; i >= 0; i--)
					{
						int flashX = (GameLoop.tick + i) % 15 * 3 - 4;
						g.setClip(flashX, y, 6, 4);
						g.drawImage(img, flashX - 90, y - 38, 0);
					}
				}
			}
			break;

			case 1:
				g.setClip(x, y, 11, 12);
				g.drawImage(img, x - 118, y - 26, 0);
				x += 12;
				GameUtil.resetText();

				if (ammoCount < 100)
					GameUtil.appendInt(ammoCount);
				else
					GameUtil.appendChar('@');

				GameUtil.appendChar('%');
				GameUtil.drawText(x, y, 3, 5, 0, g);
			break;

			case 2:
				g.setClip(x, y, 13, 12);
				g.drawImage(img, x - 118, y - 14, 0);
				x += 14;
				// Draws kitCount, a slash, then bounceCount, each shifted right and slightly down
				// from the one before.
				GameUtil.drawTextAt(GameLevel.kitCount, x, y, 3, 5, 0, g);
				x += 5;
				y++;
				GameUtil.resetText();
				GameUtil.appendChar('/');
				GameUtil.drawText(x, y, 3, 5, 0, g);
				x += 4;
				y += 2;
				GameUtil.drawTextAt(GameLevel.bounceCount, x, y, 3, 5, 0, g);
			break;

			case 3:
			{
				// The step grows with the gap so large jumps catch up quickly: a gap of 300 moves
				// 20 per frame, a gap of 30 moves 5.
				int diff = goalValue - goalShown;
				int step;

				if (diff >= 250)
					step = 20;
				else if (diff >= 100)
					step = 15;
				else if (diff >= 50)
					step = 10;
				else
					step = 5;

				if (goalValue > goalShown)
					goalShown += step;

				if (goalValue < goalShown)
					goalShown -= step;

				// Clamping absorbs overshoot: shown 98 towards 100 steps to 103 and is cut to 100.
				// A goal lowered by at least the step drops the shown value straight to it.
				goalShown = GameUtil.clamp(goalShown, 0, goalValue);
				GameUtil.drawTextAt(goalShown, x, y, 2, 5, 2, g);
			}
			break;

			case 4:
			{
				bonusShown = GameUtil.easeSlow(bonusShown, bonusTarget);
				g.setClip(x, y, 48, 11);
				g.drawImage(img, x - 0, y - 0, 0);
				x += 4;
				y += 2;

				// bar fills from the right edge
				int w = 44 * bonusShown >> 8;
				g.setClip(x + 44 - w, y, w, 6);
				g.drawImage(img, x - 0, y - 20, 0);
			}
			break;

			case 6:
				// Only drawn while in state 2 and level phase 6; otherwise the slot draws nothing
				// even when active.
				if (GameLoop.gameState != 2 || GameLevel.levelPhase != 6)
					break;

				g.setClip(x, y, 46, 23);
				g.drawImage(SpriteCache.images[4], x - 71, y - 0, 0);

				switch (GameLoop.modeType)
				{
					// Mode 0 shows comboShown, stepped towards waveEnemyTotal, over the spawned
					// total; mode 4 shows spawnCounter alone.
					case 0:
						tickCount = GameLevel.waveSpawnedTotal;
						comboShown = GameUtil.stepTowards(comboShown, GameLevel.waveEnemyTotal, 1);
						GameUtil.resetText();
						GameUtil.appendChar('/');
						GameUtil.drawText(x + 20, y + 6, 4, 5, trackMode, g);
						GameUtil.drawTextAt(comboShown, x + 8, y + 6, 3, 5, trackMode, g);
						GameUtil.drawTextAt(tickCount, x + 25, y + 10, 3, 5, trackMode, g);
					break;

					case 4:
						GameUtil.drawTextAt(GameLevel.spawnCounter, x + 8, y + 10, 3, 5, trackMode, g);
					break;
				}
			break;

			case 7:
			{
				y += CannonBattle.cameraDrift >> 8;

				Entity exitSprite = CannonBattle.exitSprite;
				int alarmTicks;

				// With no burst left only animation 0 is drawn; otherwise burstCount 3 uses
				// animation 4, burstCount 2 draws three copies in a triangle 4 pixels apart, and
				// the remaining count is printed above.
				if ((alarmTicks = CannonBattle.burstLeft) <= 0)
				{
					Entity.setAnimation(exitSprite, 0);
					Entity.renderFlipped(g, x, y, exitSprite, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
				else
				{
					int spreadX = CannonBattle.burstCount;
					int spreadY = 4;

					if (spreadX == 3)
					{
						Entity.setAnimation(exitSprite, 4);
						Entity.renderFlipped(g, x, y, exitSprite, GameCanvas.screenWidth, GameCanvas.screenHeight);
					}
					else if (spreadX == 2)
					{
						Entity.setAnimation(exitSprite, 0);
						Entity.renderFlipped(g, x, y - spreadY, exitSprite, GameCanvas.screenWidth, GameCanvas.screenHeight);
						Entity.renderFlipped(g, x - spreadY, y + spreadY, exitSprite, GameCanvas.screenWidth, GameCanvas.screenHeight);
						Entity.renderFlipped(g, x + spreadY, y + spreadY, exitSprite, GameCanvas.screenWidth, GameCanvas.screenHeight);
					}

					GameUtil.drawTextAt(alarmTicks, x + 3, y - 5 - 1, 2, 5, 2, g);
				}
			}
			break;

			case 8:
				drawTrack(g, 2);
			break;

			case 9:
				// Slots 9, 10 and 11 only sweep within the first 30 or 40 ticks after entering
				// states 6, 4 or 2, and not when the previous state was 5.
				if (GameLoop.tick - GameLoop.stateEnterTick < 30 && GameLoop.gameState == 6 && GameLoop.prevState != 5)
					drawTrack(g, 0);
			break;

			case 10:
				if (GameLoop.tick - GameLoop.stateEnterTick < 40 && GameLoop.gameState == 4 && GameLoop.prevState != 5)
					drawTrack(g, 1);
			break;

			case 11:
				if (GameLoop.tick - GameLoop.stateEnterTick < 40 && GameLoop.gameState == 2 && GameLoop.prevState != 5)
				{
					// Phase 0 draws nothing; phase 6 uses track type 4, any other phase type 3.
					if (GameLevel.levelPhase == 0)
						break;
					else if (GameLevel.levelPhase == 6)
						drawTrack(g, 4);
					else
						drawTrack(g, 3);
				}
			break;
		}
	}

	/**
	 * Animates two white lines flying in from opposite sides for 8 ticks, creeping for len ticks
	 * over a stripe band, then flying apart and breaking into shorter segments; trackType picks
	 * the markers that ride on mark1 and mark2. All timing comes from ticks since
	 * GameLoop.stateEnterTick, so it restarts on each state change.
	 */
	public static final void drawTrack(Graphics g, int trackType)
	{
		int y1;
		int y2;
		int len;

		// Type 0 uses a 35-pixel band and a 12-tick hold; other types 25 pixels and 16 ticks.
		if (trackType == 0)
		{
			len = 12;
			y1 = GameCanvas.centerY - 20;
			y2 = y1 + 20 + 15;
		}
		else
		{
			len = 16;
			y1 = GameCanvas.centerY - 15;
			y2 = y1 + 15 + 10;
		}

		int scrollLocal = 0;
		int speedStart = GameCanvas.screenWidth / 8;
		int speedSlow = 1;
		// Line length: a 240-wide screen gives speedStart 30, so with len 16 the lines are 240 +
		// 60 + 16 = 316 pixels long.
		int speedDecel = 8 * speedStart + 8 * speedStart / 4 + speedSlow * len;
		int elapsed = GameLoop.tick - GameLoop.stateEnterTick;
		// lines fly in fast for 8 ticks, then drift slowly
		int pos1 = (elapsed < 8) ? (GameCanvas.screenWidth - elapsed * speedStart) : (0 - elapsed * speedSlow);
		int pos2 = (elapsed < 8) ? (0 + elapsed * speedStart) : (GameCanvas.screenWidth + elapsed * speedSlow);
		// Markers travel with the lines during the fly-in, then stay at centerX until the fly-out.
		int mark1 = (elapsed < 8) ? (pos1 + GameCanvas.centerX) : GameCanvas.centerX;
		int mark2 = (elapsed < 8) ? (pos2 - GameCanvas.centerX) : GameCanvas.centerX;

		// After the hold, lines and markers leave at speedStart per tick in opposite directions.
		if (elapsed >= 8 + len)
		{
			int dec = elapsed - 8 - len;

			pos1 -= dec * speedStart;
			pos2 += dec * speedStart;
			mark1 -= dec * speedStart;
			mark2 += dec * speedStart;
		}

		if (elapsed >= 8 && elapsed < 8 + len)
		{
			g.setColor(0);
			GameUtil.drawStripes(g, 0, y1, GameCanvas.screenWidth, y2 - y1, 1);
		}

		if (elapsed < 8 + len)
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(16777215);
			g.drawLine(pos1, y1, pos1 + speedDecel, y1);
			g.drawLine(pos2 - speedDecel, y2, pos2, y2);
		}

		int driftX = Camera.camX - GameCanvas.worldCenterX;
		int driftY = Camera.camY - GameCanvas.worldCenterY;

		if (elapsed >= 8 + len)
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(16777215);
			// spread is 9 on the first tick after the hold and falls by one per tick, so segments
			// stop after 9 ticks.
			int spread = -(elapsed - (8 + len + 8 + 1));

			if (spread > 0)
			{
				for (int i = 0; i < 5; i++)
				{
					int lx = GameCanvas.screenWidth / 5 * i + spread / 2;
					// spread is rescaled per segment, so starting from 9 the five lengths become
					// 22, 44, 66, 66 and 33.
					spread = spread * (5 - i) / 2;

					g.drawLine(lx, y1, lx + spread, y1);
					g.drawLine(GameCanvas.screenWidth - lx, y2, GameCanvas.screenWidth - lx - spread, y2);
				}
			}
		}

		// Each marker is drawn first one pixel offset with argument 8, then in place with argument
		// 9.
		if (trackType == 0)
		{
			GameUtil.drawMarker(152, mark1 - 1, y1 + 6 + 1, 1, 8, 1, g);
			GameUtil.drawMarker(152, mark1, y1 + 6, 1, 9, 1, g);
		}
		else if (trackType == 1)
		{
			GameUtil.drawMarker(153, mark1 - 1, y1 + 6 + 1, 1, 8, 1, g);
			GameUtil.drawMarker(154, mark2 - 1, y2 - 10 + 1, 1, 8, 1, g);
			GameUtil.drawMarker(153, mark1, y1 + 6, 1, 9, 1, g);
			GameUtil.drawMarker(154, mark2, y2 - 10, 1, 9, 1, g);
		}
		else if (trackType == 2)
		{
			GameUtil.drawMarker(150, mark1 - 1, y1 + 6 + 1, 1, 8, 1, g);
			GameUtil.drawMarker(151, mark2 - 1, y2 - 10 + 1, 1, 8, 1, g);
			GameUtil.drawMarker(150, mark1, y1 + 6, 1, 9, 1, g);
			GameUtil.drawMarker(151, mark2, y2 - 10, 1, 9, 1, g);
		}
		else if (trackType == 3)
		{
			GameUtil.drawMarker(155, mark1 - 1, y1 + 9 + 1, 1, 8, 1, g);
			GameUtil.drawMarker(155, mark1, y1 + 9, 1, 9, 1, g);
		}
		else if (trackType == 4)
		{
			GameUtil.drawMarker(156, mark1 - 1, y1 + 9 + 1, 1, 8, 1, g);
			GameUtil.drawMarker(156, mark1, y1 + 9, 1, 9, 1, g);
		}
		else if (trackType == 5)
		{
			GameUtil.drawMarker(157, mark1 - 1, y1 + 9 + 1, 1, 8, 1, g);
			GameUtil.drawMarker(157, mark1, y1 + 9, 1, 9, 1, g);
		}

		// Only type 0 adds the two image tiles with slanted lines beside the markers and the
		// particle burst.
		if (trackType != 0)
			return;

		int iW = 10;
		int iH = 9;

		// Calls SpriteCache.getImage when entry 18 is still null, before drawing from it.
		if (SpriteCache.images[18] == null)
			SpriteCache.getImage(18);

		int iY = y2 - 10;
		int iX1 = mark1 + 10 - 5;

		g.setClip(iX1, iY, iW, iH);
		g.drawImage(SpriteCache.images[18], iX1 - 172, iY - 60, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.drawLine(iX1 + 1, iY, iX1 + 1 - 10, iY - 10);
		g.setColor(16777215);
		g.drawLine(iX1, iY, iX1 - 10, iY - 10);

		int iX2 = mark2 - iW - 5;

		g.setClip(iX2, iY, iW, iH);
		g.drawImage(SpriteCache.images[18], iX2 - 99, iY - 40, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.drawLine(iX2 + iW - 2, iY, iX2 + iW - 2 + 10, iY - 10);
		g.setColor(16777215);
		g.drawLine(iX2 + iW - 1, iY, iX2 + iW - 1 + 10, iY - 10);

		// Spawns only on the tick the fly-in ends; the screen position is shifted left 8 bits and
		// offset by the camera's distance from the world centre.
		if (elapsed == 8)
			Particles.spawn(30, 6, driftX + (GameCanvas.centerX << 8), driftY + ((iY - 5) << 8), 0, 0, 0, 0);
	}

	public static final void pause()
	{
		Thread.yield();
	}
}
