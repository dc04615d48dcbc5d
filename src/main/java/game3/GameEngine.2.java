package game3;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

	public static Graphics graphics;

	private PetScreen canvas;

	private boolean paused;

	public static int frame, bonus, lives, screenWidth, screenHeight;

	public boolean active;

	private boolean finished = false;

	public String[] labels;

	public boolean blinking;

	public int selectedIndex = -1;

	public static int flags;

	public static boolean firstRun = true;

	public static int focusIndex = -1;

	public static short[] anchorPoints;

	public int cursorX2;

	public static short[] stats;

	private byte[] slotValues;

	private byte direction;

	public Sprite auxSprite, rightSprite;

	public static int displayValue, phase, mode = 0, depth, frames = 0, horizonLimit = 585;

	public Sprite backdrop, hero, enemy, base;

	public TileMap camera;

	public static short[] collected2;

	private Sprite buttons[], backgroundSprites[], bubbles[];

	private int activeMenu;

	public static Sprite activeSprite;

	private int cameraX, cameraY;

	public static int bonusTimer;

	public static int lastBonus = -1;

	public Sprite arrowSprite;

	public short focusRow;

	public static int cellFlags[];

	public int coordBuffer[] = null;

	public short pathLength;

	public short hitDelay;

	public short chargeLevel;

	public Sprite choiceSprites[];

	public Sprite alertSprite;

	public Sprite hudSprite;

	private Sprite hudSprite2;

	public static final int[] colorTable = { 0xEABD82, 0xEABD82, 0xFD8F4D, 0xDA5302, 0xFEBDD8, 0xFEBDD8, 0xEC001B,
			0x780000, 0xFFFFFF, 0xFFFFFF, 0xD2D2D2, 0x828282 };

	private Sprite overlaySprites[];

	private boolean gameOver;

	private int fadeStep;

	/**
	 * Draws the background sprites, hero, enemy, optional sprites, the HUD and one bar.
	 *
	 * @param screenX
	 *            horizontal scroll offset for the scene
	 * @param screenY
	 *            vertical scroll offset for the scene
	 */
	private final void paintModeNine(int screenX, int screenY) {
		Sprite.drawAll(backgroundSprites, screenX, screenY);
		this.hero.draw(screenX, screenY);
		this.enemy.draw(screenX, screenY);
		if (slotValues[2] > 0)
			hudSprite.draw(screenX, screenY);
		if (slotValues[3] > 0)
			rightSprite.draw(screenX, screenY);

		drawHud();

		// stats[3] is scaled the same way. A value of 100 fills all 53 pixels.
		drawBar((GameEngine.screenWidth >> 1) - 38, 6, 12, 53, (53 * stats[3]) / 100, 0, 3, 0);

		if (labels != null)
			drawMessageBox(5, 10, false);
	}

	/**
	 * Draws the background sprites, hero, enemy and HUD, with a charge bar in modes 2 and 4.
	 *
	 * @param screenX
	 *            horizontal scroll offset for the scene
	 * @param screenY
	 *            vertical scroll offset for the scene
	 */
	private final void paintModeEight(int screenX, int screenY) {
		Sprite.drawAll(backgroundSprites, screenX, screenY);
		hero.draw(screenX, screenY);
		if (enemy != null)
			enemy.draw(screenX, screenY);
		if (rightSprite != null)
			rightSprite.draw(screenX, screenY);
		if (mode == 3 && base != null)
			base.draw(screenX, screenY);

		hudSprite.draw(screenX + hero.posX, screenY);

		drawHud();

		auxSprite.draw(0, 0);

		if (mode == 2 || mode == 4) {
			int y_mode = 6;

			y_mode += 8;
			graphics.setColor(0x000000);

			graphics.fillRect(108, 13, 56, 6);

			// chargeLevel is a percentage scaled to the 53-pixel bar. 50 gives 26 pixels, drawn as
			// four rows in colours 8 to 11.
			int x_i = 53 * chargeLevel / 100;

			for (int i = 0; i < 4; i++, y_mode++) {
				graphics.setColor(colorTable[8 + i]);
				graphics.drawLine(109, y_mode, 109 + x_i, y_mode);
			}
		}

		if (labels != null)
			drawMessageBox(5, 10, false);
	}

	/**
	 * Draws the scene sorted around the hero and enemy, the item slots and the bottom panel.
	 *
	 * @param screenX
	 *            horizontal scroll offset for the scene
	 * @param screenY
	 *            vertical scroll offset for the scene
	 */
	private final void paintModeSeven(int screenX, int screenY) {
		Sprite.drawAll(backgroundSprites, screenX, screenY);

		if (enemy != null)
			drawNearbySprites(enemy, screenX, screenY);
		else
			drawNearbySprites(hero, screenX, screenY);

		if (hero.flags == 1 && hudSprite.visible) {
			int y = screenY + (hero.posY - 60);
			// The HUD sprite sits 60 pixels above the hero, or 60 below when above would put it
			// higher than y 26.
			if (y < 26) {
				y = screenY + (hero.posY + 60);
			}
			hudSprite.draw(screenX + hero.posX, y);
		}

		drawHud();

		if (hudSprite2 != null) {
			int x2 = (screenWidth >> 1) - 27, y2 = 16;
			// show at most the last three slots
			for (int slot = direction - 3 > 0 ? direction - 3 : 0; slot < direction; slot++) {
				if (slotValues[slot] == 20)
					graphics.drawImage(GMIDlet.images[8], x2, y2, 3);
				else {
					hudSprite2.variant = slotValues[slot];
					hudSprite2.draw(x2, y2);
				}
				x2 += 27;
			}
		}

		int x = 0, y = MainCanvas.screenHeight - 35 - 1;
		graphics.setColor(0x1C4E7A);
		graphics.fillRect(x, y, screenWidth, 2);
		y += 2;
		graphics.setColor(0x89C6);
		graphics.fillRect(x, y, screenWidth, 2);
		y += 2;
		graphics.setColor(0x3FC5FF);
		graphics.fillRect(x, y, screenWidth, 15);
		y += 15;
		graphics.setColor(0x89C6);
		graphics.fillRect(x, y, screenWidth, 15);
		y += 15;
		graphics.setColor(0x1C4E7A);
		graphics.fillRect(x, y, screenWidth, 4);
		auxSprite.draw(screenWidth >> 1, MainCanvas.screenHeight - 35);
		GMIDlet.drawImageRegion(22, 2, MainCanvas.screenHeight - 16, 0, 0, 15, 16, 0);

		if (labels != null)
			drawMessageBox(5, 10, false);
	}

	/**
	 * Draws the visible buttons before or after the hero and the given sprite, depending on their
	 * vertical position.
	 */
	private void drawNearbySprites(Sprite anchor, int x, int y) {
		// Sprites are layered by y. Buttons above the upper actor are drawn first. The rest get
		// flags 1 and are drawn after the upper actor or the lower actor, whichever they are not
		// above.
		Sprite upper = hero, lower = anchor;
		if (hero.posY > anchor.posY) {
			upper = anchor;
			lower = hero;
		}

		int upperX = upper.posX, upperY = upper.posY;
		for (int i = buttons.length - 1; i >= 0; i--) {
			Sprite spr;
			if ((spr = buttons[i]).posX > cameraX - GameEngine.screenWidth
					&& spr.posX < cameraX + GameEngine.screenWidth
					&& spr.posY > cameraY - GameEngine.screenHeight
					&& spr.posY < cameraY + GameEngine.screenHeight) {
				if (spr.posY < upperY) {
					spr.draw(x, y);
					spr.flags = 0;
				} else {
					spr.flags = 1;
					// Variant 1 is set on a button that covers the actor's point. The variant is
					// only touched while the button has no current animation.
					if (spr.currentAnimation == null && spr.containsPoint(upperX, upperY))
						spr.variant = 1;
				}
			}
		}

		upper.draw(x, y);
		if (upper != lower) {
			int lowerX = lower.posX, lowerY = lower.posY;
			for (int i = buttons.length - 1; i >= 0; i--) {
				Sprite spr;
				if ((spr = buttons[i]).flags == 1) {
					if (spr.posY < lowerY) {
						spr.draw(x, y);
						spr.flags = 0;
						if (spr.currentAnimation == null)
							spr.variant = 0;
					} else if (spr.currentAnimation == null
							&& spr.containsPoint(lowerX, lowerY))
						spr.variant = 1;
				}
			}
			lower.draw(x, y);
		}

		for (int i = buttons.length - 1; i >= 0; i--) {
			Sprite spr;
			if ((spr = buttons[i]).flags == 1) {
				spr.draw(x, y);
				if (spr.currentAnimation == null)
					spr.variant = 0;
			}
		}
	}

	/**
	 * Draws the entries of the coordinate buffer that lie in view before and after the enemy and
	 * the hero, then the HUD.
	 *
	 * @param screenX
	 *            horizontal scroll offset for the scene
	 * @param screenY
	 *            vertical scroll offset for the scene
	 */
	private final void paintModeSix(int screenX, int screenY) {
		int spriteX = 0, x_draw, advanceStart = 1;
		Sprite.drawAll(backgroundSprites, screenX, screenY);

		// Entries count as in view from one screen width left of the view to half a screen width
		// past its right edge. With screenWidth 240 and screenX -100 that is x from -140 to 460.
		int x_limit_max = -screenX + GameEngine.screenWidth * 3 / 2;
		int x_limit_min = -screenX - GameEngine.screenWidth;

		spriteX = 0;
		if (enemy != null) {
			// hitDelay is reused here as the walk index. It is overwritten before each pass.
			hitDelay = chargeLevel;
			short firstIndex = chargeLevel;
			advanceStart = 1;
			// The walk stops at the first entry whose x reaches the right limit, so any later
			// entries are not visited this frame.
			while (spriteX < x_limit_max && hitDelay < pathLength) {
				// Each coordBuffer entry is packed: bits 0-13 hold the x position (0 to 16383),
				// bits 21-25 pick one of up to 32 choice sprites, and in mode 2 bit 26 marks the
				// entry as the enemy. For example, (3 << 21) | 500 draws choiceSprites[3] at x
				// 500.
				if ((spriteX = (x_draw = coordBuffer[hitDelay]) & 16383/* ((1<<14)-1) */) < x_limit_max
						&& spriteX > x_limit_min) {
					if (mode == 2 && ((x_draw >> 26) & 0x1) == 1) {
						enemy.posX = spriteX;
						enemy.draw(screenX, screenY);
					} else {
						Sprite sprite = choiceSprites[(x_draw >> 21 & (1 << 5) - 1)];
						sprite.posX = spriteX;
						sprite.posY = hero.posY;
						sprite.variant = 0;
						sprite.draw(screenX - 5, screenY - 30);
					}
				} else {
					// Only the first entry found left of the view moves the start index, so the
					// start advances by at most one entry per frame.
					if (advanceStart != 0 && spriteX < x_limit_min) {
						advanceStart = 0;
						firstIndex++;
					}
				}
				hitDelay++;

			}
			enemy.draw(screenX, screenY);
			spriteX = 0;
			hitDelay = firstIndex;
			while (spriteX < x_limit_max && hitDelay < pathLength) {
				if (((spriteX = (x_draw = coordBuffer[hitDelay]) & 16383/* ((1<<14)-1) */) < x_limit_max)
						&& (spriteX > x_limit_min) && (mode != 2 || ((x_draw >> 26) & 0x1) != 1)) {
					Sprite sprite = choiceSprites[(x_draw >> 21 & (1 << 5) - 1)];
					sprite.posX = spriteX;
					sprite.posY = hero.posY;
					sprite.variant = 1;
					sprite.draw(screenX - 5, screenY - 30);
				}
				hitDelay++;

			}
		}
		spriteX = 0;
		hitDelay = chargeLevel;
		advanceStart = 1;
		while (spriteX < x_limit_max && hitDelay < pathLength) {
			if ((spriteX = (x_draw = coordBuffer[hitDelay]) & 16383/* ((1<<14)-1) */) < x_limit_max
					&& spriteX > x_limit_min) {
				Sprite sprite = choiceSprites[(x_draw >> 21 & (1 << 5) - 1)];
				sprite.posX = spriteX;
				sprite.posY = hero.posY;
				sprite.variant = 0;
				sprite.draw(screenX, screenY);
			} else {
				if (advanceStart != 0 && spriteX < x_limit_min) {
					advanceStart = 0;
					// Unlike firstIndex, chargeLevel is a field, so this advance carries over to
					// later frames and to the enemy pass above.
					chargeLevel++;
				}
			}
			hitDelay++;

		}

		// Entries are drawn twice, with variant 0 before the hero and variant 1 after it, so each
		// entry has a part behind the hero and a part in front.
		hero.draw(screenX, screenY);
		spriteX = 0;
		hitDelay = chargeLevel;
		while (spriteX < x_limit_max && hitDelay < pathLength) {

			if (((spriteX = (x_draw = coordBuffer[hitDelay]) & 16383/* ((1<<14)-1) */) < x_limit_max)
					&& (spriteX > x_limit_min)) {
				Sprite sprite = choiceSprites[(x_draw >> 21 & (1 << 5) - 1)];
				sprite.posX = spriteX;
				sprite.posY = hero.posY;
				sprite.variant = 1;
				sprite.draw(screenX, screenY);
			}
			hitDelay++;
		}

		if (alertSprite.visible) {
			alertSprite.draw(screenX, screenY);
		}

		drawHud();

		if (mode == 0) {
			Image point = GMIDlet.images[8];
			int width = GMIDlet.imageWidth(8) + 4;
			int x_step = 125 - width - (width >> 1);
			Image cell = GMIDlet.images[9];

			for (int index = 0; index < 3; index++) {
				graphics.drawImage(cell, x_step + index * width, 0, 20);
			}

			for (int i = 0; i < slotValues[direction]; i++) {
				graphics.drawImage(point, x_step + (i * width), 0, 20);
			}
		}

		if (labels != null)
			drawMessageBox(5, 10, false);
	}

	/**
	 * Renders the current game mode and overlay elements.
	 */
	public final void paintScreen() {
		if (PetScreen.loading) {
			GMIDlet.graphics.setColor(0xD1E0FF);
			GMIDlet.graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 33 + canvas.scrollY, 240, 175);
			graphics.fillRect(55, 0 + canvas.scrollY, 185, 250);

			PetScreen.drawRegions(graphics, GMIDlet.images[14], 0, 100 + canvas.scrollY,
					canvas.layoutData, 0, 30);
			PetScreen.drawRegions(graphics, GMIDlet.images[14], 0, 100 + canvas.scrollY,
					canvas.layoutData, 30, 6);

			int tx = GameEngine.screenWidth >> 1, ty = GameEngine.screenHeight + 33 + 22 - 33;
			// draw the message
			ResourceUtil.drawText(3, MainCanvas.texts[31], tx, ty, 33);

			// Draw the progress bar
			PetScreen.drawProgressBar(tx, ty);

		}
		// if pause
		if (paused)
			return;

		int centerX = GameEngine.screenWidth >> 1;
		int screenY;
		// The scene offset is the negated camera position less half the screen. cameraX 300 with
		// width 240 gives screenX -180.
		int screenX = (screenX = cameraX - (GameEngine.screenWidth >> 1)) != 0 ? -screenX : 0;
		screenY = (screenY = cameraY - (GameEngine.screenHeight >> 1)) != 0 ? -screenY : 0;

		if (phase != 10) {
			// The tile map is drawn shifted down by lives. The shift is undone so the later
			// drawing adds lives to screenY itself.
			graphics.translate(0, lives);
			camera.wrap(-screenX, (-screenY));
			graphics.translate(0, -lives);
		}
		screenY += lives;
		graphics.setClip(bonus, lives, GameEngine.screenWidth, GameEngine.screenHeight);
		switch (phase) {
			case 6:
				paintModeSix(screenX, screenY);
				return;
			case 7:
				paintModeSeven(screenX, screenY);
				return;
			case 8:
				paintModeEight(screenX, screenY);
				return;
			case 9:
				paintModeNine(screenX, screenY);
				return;
			case 10:
				drawMenu(screenX, screenY);
				return;
			case 11:
				drawResults(screenX, screenY);
				return;
			case 12:
				drawTurnScene(screenX, screenY);
				return;
			case 13:
				drawScene(screenX, screenY);
				return;
		}

		// Phases other than 6 to 13 fall through to the default scene below.
		Sprite.drawAll(backgroundSprites, screenX, screenY);
		if (gameOver) {
			Sprite.drawAll(overlaySprites, screenX, screenY);
			Sprite.drawAll(buttons, screenX, screenY);
			// The black bars grow by 3 pixels a frame and stop at 15, so they close in over five
			// frames.
			if (fadeStep < 15)
				fadeStep += 3;
			graphics.setColor(0x000000);
			graphics.setClip(0, 0, GameEngine.screenWidth, MainCanvas.screenHeight);
			graphics.fillRect(0, 0, GameEngine.screenWidth, lives + fadeStep);
			graphics.fillRect(0, MainCanvas.screenHeight - fadeStep - lives, GameEngine.screenWidth, lives + fadeStep);
			GMIDlet.drawImageRegion(22, 2, ((Displayable) canvas).getHeight() - 16, 0, 0, 15, 16, 0);
			GMIDlet.drawImageRegion(22, GameEngine.screenWidth - 2 - 21, ((Displayable) canvas).getHeight() - 16,
					15, 0, 21, 16, 0);

			if (labels != null) {
				if (activeMenu > -1 && activeMenu < bubbles.length) {
					Sprite bubble = bubbles[activeMenu];
					bubble.draw(centerX, GameEngine.screenHeight + lives);
				}
				drawMessageBox(lives, 9, false);

				int submenuX = GameEngine.screenWidth >> 1, submenuY = ((Displayable) canvas).getHeight() - 11;

				graphics.drawImage(GMIDlet.images[16], submenuX, submenuY, 3);
			}
		} else {
			drawNearbySprites(this.backdrop, screenX, screenY);

			if (this.hero.flags == 9)
				this.rightSprite.draw(screenX, screenY);

			if (focusRow >= 0) {
				// point the arrow at a target outside the view
				int n = cellFlags[focusRow], x = backgroundSprites[n & 0x7FF].posX, y = backgroundSprites[n & 0x7FF].posY, t = (1), p = (-1), f = (0);

				// p stays -1 and f stays 0 while the target is in view, so no arrow is drawn. Left
				// and right both use animation 2, and orientation 3 flips it for the left side. A
				// target both off to one side and above or below takes animation 1 or 3.
				if (x < -screenX - 4) {
					x = -screenX + 16;
					t = (3);
					p = (2);
					f = (1);
				} else if (x > -screenX + GameEngine.screenWidth - -4) {
					x = -screenX + GameEngine.screenWidth - 16;
					p = (2);
					f = (1);
				}
				if (y < -screenY - 4 + 33) {
					y = -screenY + 16 + 33;
					if (p == -1)
						p = (0);
					else
						p = (1);
					f = (1);
				} else if (y > -screenY + GameEngine.screenHeight - 4 + 33) {
					y = -screenY + GameEngine.screenHeight - 16 + 33;
					if (p == -1)
						p = (4);
					else
						p = (3);
					f = (1);
				}
				// The arrow is never shown while the hero's flags are 9.
				f &= this.hero.flags != 9 ? 1 : 0;
				if (f != 0) {
					// The animation is only reset when the direction changes, so an unchanged
					// arrow keeps its frame running.
					if (this.arrowSprite.animId != p) {
						this.arrowSprite.setAnimation(p);
						this.arrowSprite.update();
					}
					this.arrowSprite.forcedOrientation = t;
					this.arrowSprite.draw(x + screenX, y + screenY);
				}
			}

			drawOverlay();

			int x = 0, y = 33 + 5;

			// The four bars sit in two columns. Bar 2 restarts at the top-left of the second
			// column at y 139.
			for (int i = 0; i < 4; i++) {
				if (i == 2) {
					x = 0;
					y = 139;
				}
				int x_i = (i - 0) << 2;
				int x_ii = 0;
				if ((lastBonus == i) && (bonusTimer >= 0)) {
					// The bonus part of a bar is the gain over the earlier value kept five entries
					// on. Stats of 80 against 60 give 53 * 20 / 100 = 10 pixels.
					x_ii = 53 * (stats[i] - stats[i + 5]) / 100;
					bonusTimer--;
					if (bonusTimer < 0)
						lastBonus = -1;
				}

				int x_iii;
				// Any non-zero stat shows at least 2 pixels. A stat of 1 scales to 0 and is raised
				// to 2.
				if (((x_iii = 53 * stats[i] / 100) < 2) && (stats[i] != 0))
					x_iii = 2;

				drawBar(y, x, (x_i), 53, x_iii, x_ii, i, 1);

				y += 20;
				x += 13;
			}
			graphics.setClip(0, 0, 512, 512);
			auxSprite.maskIndex = 0;
			// displayValue is shown as two base-12 digits. 29 draws variant 5 with mask 0 and
			// variant 2 with mask 1.
			auxSprite.variant = displayValue % 12;
			auxSprite.draw(0, 0);
			auxSprite.maskIndex = 1;
			auxSprite.variant = displayValue / 12;
			auxSprite.draw(0, 0);

			if (labels != null) {
				int submenuX = GameEngine.screenWidth >> 1, submenuY = ((Displayable) canvas).getHeight() - 11;

				graphics.drawImage(GMIDlet.images[16], submenuX, submenuY, 3);
			} else {
				int y_str = ((Displayable) canvas).getHeight() - 20;

				int x_str_cap;
				// The full 53-pixel bar is shown only at 100 or more. A value of 99 scales to 52
				// and is held at 51.
				if ((x_str_cap = 53 * stats[4] / 100) >= 53)
					x_str_cap = stats[4] < 100 ? 51 : 53;

				drawBar(43, y_str, 16, 53, x_str_cap, 0, 4, 0);

				GMIDlet.drawNumber(GMIDlet.images[25], cursorX2, (6),
						GameEngine.screenWidth - 2 - 21 - 20, MainCanvas.screenHeight - 20
								+ 1, 0, (11), true);
			}


			if (labels != null) {
				int menuY = GameEngine.screenHeight + lives - 5;
				if (activeMenu > -1 && activeMenu < bubbles.length) {
					Sprite bubble = bubbles[activeMenu];
					bubble.draw(GameEngine.screenWidth - (bubble.getRight()), GameEngine.screenHeight
							+ lives);
					menuY += bubble.getTop();
				}

				drawMessageBox(menuY, 9, true);
				if (PetScreen.lastCheat >= 0)
					return;
			} else
				base.draw(screenX, screenY);
		}
	}

	public static final Sprite loadSprite(int index, boolean visible, int animation) {
		return loadSprite(index, visible, animation, true);
	}

	/**
	 * Returns a copy of the sprite template, or the template itself when copy is false.
	 */
	public static final Sprite loadSprite(int index, boolean visible, int animation, boolean copy) {
		Sprite sprite;
		if (copy) {
			// With copy set, every call returns a new sprite. Without it the shared template
			// itself is reset and returned, so all of its users see the change.
			sprite = new Sprite(Sprite.templates[index]);
		} else if ((sprite = Sprite.templates[index]).useCount < 1) {
			sprite.useCount = 1;
		}
		sprite.reset();
		sprite.visible = visible;
		if (animation >= 0) {
			sprite.setAnimation(animation);
		}
		Sprite.markUsed(index);
		return sprite;
	}
}
