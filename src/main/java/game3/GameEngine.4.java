package game3;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {

	public static Graphics graphics;

	private PetScreen canvas;

	private boolean paused;

	private boolean dirty;

	public static int frame;

	public static int bonus;

	public static int screenWidth;

	public static int screenHeight;

	public static GameEngine instance;

	private int inputFlags;

	public boolean active;

	private boolean finished = false;

	public String[] labels;

	private static int lastSelection = 0;
	private static int scoreBase;

	private int firstLine;

	private int boxHeight = -1;

	private boolean inputLocked = false;

	public boolean backRequested;

	public boolean blinking;

	public int selectedIndex = -1;

	public static int flags;

	public static int focusIndex = -1;

	public Sprite selected;

	public static int frameIndex;

	public static int[] frameOffsets;

	public static byte[] tileData;

	public static short[] anchorPoints;

	public static short[] boundsMax;

	public static short[] stats;

	public static int frameCounter = 0;

	public Sprite auxSprite;

	public Sprite rightSprite;

	public static int displayValue;

	private static int lastBgIndex = -1;

	public static int phase;

	public static int mode = 0;

	public static int horizonLimit = 585;
	public static int delay2 = 0;

	public static int state = -1;

	public static int mode2;

	public Sprite backdrop;

	public Sprite hero;

	public Sprite enemy;

	public Sprite base;

	public TileMap camera;

	private int[] collisionBlocks;

	private Sprite[] buttons;

	private Sprite[] backgroundSprites;

	private Sprite[] bubbles;

	private int activeMenu;

	public static Sprite activeSprite;

	private int centerX;

	private int centerY;

	private int cameraX;

	private int cameraY;

	private int cameraMinX;

	private int cameraMinY;

	private int cameraMaxX;

	private int bottomEdge;

	private int x0;

	private int y0;

	private int bounceX;

	private int bounceY;

	private int heroTargetX;

	private int heroTargetY;

	private int dragFactor;

	private int slideSpeed;

	private int aimY;

	private int heroAnchorX;

	private int heroAnchorY;

	private int companionPixelX;

	private int companionPixelY;

	private int leaderAnchorX;

	private int leaderAnchorY;

	private int deltaX;

	private int deltaY;

	private int bossSpeed;

	private int baseY;

	private int animTicks;

	private int animLimit;

	private int lastStep;

	private byte bossDir;

	private byte catDir;

	public boolean alerted;

	public boolean animating;

	public SpatialItem hudLeft;

	public SpatialItem heroPath;

	public SpatialItem carried;

	public SpatialItem hudBottom;

	public SpatialItem dropTarget;

	public static int lastBonus =-1;

	public short difficulty;
	
	public Sprite arrowSprite;
	
	public short auxZoneIndex;
	
	public short exitLimit;
	
	public static int[] cellFlags;
	
	public boolean endedScript;
	
	public boolean bonusActive;

	public Sprite[] choiceSprites;

	public Sprite alertSprite;

	public Sprite hudSprite;

	private Sprite hudSprite2;

	private Sprite[] overlaySprites;

	private boolean gameOver;

	private boolean hasMoved;

	public final void placeUnit(short index, short x, short y) {
		PetScreen.loading = true;
		PetScreen.resetLoadProgress();
		paused = true;
		endedScript = true;

		// Paints the loading screen before the release and load below, which can take a while.
		if (PetScreen.loading) ((MainCanvas) canvas).repaintScreen();
		slideSpeed = 0;
		aimY = 0;
		setIdleFrame(hero);
		if (phase == 0) {
			bossSpeed = 0;
			baseY = 0;
			setIdleFrame(backdrop);
		}

		difficulty = (short) MainCanvas.pendingCount;
		// The current positions are stored under the outgoing index before pendingCount is
		// overwritten below. Swapping these steps would save them under the new index.
		if (phase == 0) {
			anchorPoints[difficulty * 2] = (short) hero.posX;
			anchorPoints[difficulty * 2 + 1] = (short) hero.posY;
			boundsMax[difficulty * 2] = (short) backdrop.posX;
			boundsMax[difficulty * 2 + 1] = (short) backdrop.posY;
		}

		anchorPoints[index * 2] = x;
		anchorPoints[index * 2 + 1] = y;

		MainCanvas.pendingCount = index;
		releaseAll();
		load();

		frame = -1;

		// Clamps the stored centre into the camera range, then scrolls so that point sits
		// mid-screen.
		if (cameraX < cameraMinX) cameraX = cameraMinX;
		else if (cameraX > cameraMaxX) cameraX = cameraMaxX;
		if (cameraY < cameraMinY) cameraY = cameraMinY;
		else if (cameraY > bottomEdge) cameraY = bottomEdge;
		camera.scroll(cameraX - (screenWidth >> 1), cameraY - (screenHeight >> 1));

		paused = false;
	}

	/**
	 * Returns 0 for up (negative dy), then clockwise to 7, or -1 for no movement. A component
	 * under half the other is dropped. For example, dx=10, dy=-3 gives 3 < 5, so it returns 2, not
	 * 1.
	 */
	public static final int directionOf(int dx, int dy) {
		if (dx == 0 && dy == 0) return -1;
		final int ax = Math.abs(dx);
		final int ay = Math.abs(dy);
		if (ax < (ay >> 1)) dx = 0;
		if (ay < (ax >> 1)) dy = 0;
		if (dx == 0) return dy < 0 ? 0 : 4;
		if (dx > 0) {
			if (dy < 0) return 1;
			if (dy == 0) return 2;
			return 3;
		}

		if (dy > 0) return 5;
		if (dy == 0) return 6;
		return 7;
	}

	private void setSpriteFrame(Sprite sprite, int dx, int dy, int baseFrame) {
		int orient = 1;
		int direction = directionOf(dx, dy);
		int anim;
		if (direction == -1) anim = baseFrame;
		else if (direction < 5) {
			anim = baseFrame + direction;
		} else {
			// left-facing directions reuse the right-facing frames, mirrored
			anim = baseFrame + (8 - direction);
			orient = 3;
		}


		// Skipping an unchanged frame keeps the running animation from restarting every tick.
		if (sprite.forcedOrientation == orient && sprite.animId == anim) return;

		sprite.forcedOrientation = orient;
		sprite.setAnimation(anim);
		sprite.update();
	}

	private void setUnitFrame(Sprite sprite) {
		boolean alertedNow = alerted;
		int s = sprite.animId;
		int v;
		int frame;
		if (s >= 10) {
			// Animation ids come in groups of five, one per facing, so s % 5 keeps the facing.
			v = s % 5;
			if (s >= 40) frame = 7;
			else frame = v + (frameIndex > 0 ? 5 : 25);
			alertedNow = true;
		} else {
			v = s % 5;
			frame = v + (alertedNow ? 5 : 0);
		}

		catDir = 1;
		animTicks = 0;
		animLimit = 10;
		if (alertedNow) {
			sprite.setAnimation(frame);
			sprite.update();
			return;
		}


		// With bit 256 set, a random idle variant is chosen. Otherwise the variant at frameIndex
		// is used. For frame 2 only, the variants below frameIndex are picked instead.
		int rand = nextRandom(31);

		int index;
		if ((rand & 256) != 0) {
			if (frame == 2 && frameIndex > 0) {
				index = rand % frameIndex;
				frame = 0;
			} else {
				index = rand % (frameOffsets.length - frameIndex) + frameIndex;
			}
		} else {
			index = frameIndex;
		}


		catDir = tileData[index];
		sprite.setAnimation(frameOffsets[index] + frame);
		sprite.update();

		// For a non-negative rand, the idle lasts 22 to 28 ticks before the next pick.
		animLimit = 22 + ((rand >> 8) % 7);
	}

	/**
	 * Always returns null so callers can release and clear a field in one assignment.
	 */
	private Sprite releaseSprite(Sprite sprite) {
		if (sprite != null) Sprite.release(sprite.spriteIndex);
		return null;
	}

	private Sprite[] releaseSprites(Sprite[] sprites) {
		if (sprites == null) return null;
		for (int i = sprites.length - 1; i >= 0; i--) {
			if (sprites[i] != null) Sprite.release(sprites[i].spriteIndex);
		}
		return null;
	}

	public final void dispose() {
		releaseAll();
		TileMap.tileset = null;
		GMIDlet.resources[4] = null;
		lastBgIndex = -1;
		Sprite.refreshImages();
		instance = null;
	}

	private void releaseAll() {
		hero = releaseSprite(hero);
		enemy = releaseSprite(enemy);
		backdrop = releaseSprite(backdrop);
		rightSprite = releaseSprite(rightSprite);
		base = releaseSprite(base);
		activeSprite = releaseSprite(activeSprite);
		hudSprite = releaseSprite(hudSprite);
		hudSprite2 = releaseSprite(hudSprite2);
		auxSprite = releaseSprite(auxSprite);
		arrowSprite = releaseSprite(arrowSprite);
		buttons = releaseSprites(buttons);
		backgroundSprites = releaseSprites(backgroundSprites);
		bubbles = releaseSprites(bubbles);
		choiceSprites = releaseSprites(choiceSprites);
		overlaySprites = releaseSprites(overlaySprites);
		alertSprite = releaseSprite(alertSprite);
	}

	private void scanCollisions(Sprite sprite, int px, int py, boolean strict) {
		int cellX = sprite.posX / 20;
		int cellY = sprite.posY / 20;
		int pCol = (px >> 8) / 20;
		int pRow = (py >> 8) / 20;
		// Runs only when the sprite enters a new 20-pixel cell. Standing inside a block therefore
		// fires it once, not every tick.
		if (cellX == bounceX && cellY == bounceY) return;
		bounceX = cellX;
		bounceY = cellY;

		final int[] blocks = collisionBlocks;
		final int length = blocks.length;
		int idx = 0;

		final boolean hp = stats[0] < 1;
		final boolean armor = stats[1] < 1;
		final boolean boss = stats[3] < 1;

		// each block is two packed ints: position and target, then size and flag bits
		while (idx < length) {
			int packed = blocks[idx++];
			if (packed == -1) {
				idx++;
				continue;
			}


			int second = blocks[idx++];
			int blockCol = packed & 4095;
			int blockRow = (packed & 16773120) >> 12;
			int typeId = (packed >> 24) & 255;
			int blockH = second & 63;
			int blockW = (second & 4032) >> 6;
			int bits = second >> 15;

			if ((bits & 32) == 0) continue;

			if (strict) {
				if ((bits & 64) == 0) continue;

			}

			if ((bits & 1) != 0) {
				if (!hasMoved) continue;
				// px and py are fixed-point, so they are shifted down before the cell division.
				// This pointer test includes the far edge, while the sprite test below excludes
				// it.
				if (pCol < blockCol || pCol > blockCol + blockW) continue;
				if (pRow < blockRow || pRow > blockRow + blockH) continue;
			}

			if ((bits & 2) == 0) {
				// While any of stats 0, 1 or 3 is depleted, a block without bit 2 fires only if it
				// carries bit 4, 8 or 16.
				if (hp || armor || boss) {

					if ((bits & 4) == 0 && (bits & 8) == 0 && (bits & 16) == 0) continue;

				}

			}

			if (typeId < 0) continue;
			if (cellX < blockCol || cellY < blockRow || cellX >= blockCol + blockW || cellY >= blockRow + blockH) continue;

			if ((bits & 4) != 0) {
				// A bit-4 block met while not animating ends the whole scan, not just this entry.
				if (!animating) return;
				focusIndex = 15;
			}

			hasMoved = false;
			// The scan goes on over the local array after the switch, and bounceX/bounceY keep the
			// cell recorded before it.
			placeUnit((short) typeId, (short) blockCol, (short) blockRow);
		}
	}

	private void updateMenu() {
		if (labels == null) return;

		if (activeMenu > -1 && activeMenu < bubbles.length) bubbles[activeMenu].update();
		if (inputLocked) {
			inputFlags = 0;
			return;
		}

		int prevLine = firstLine;
		boolean close = false;
		if (inputFlags != 0) {
			if ((inputFlags & 32) != 0) {
				firstLine -= 4;
				if (firstLine < 0) firstLine = 0;
			} else if ((inputFlags & 64) != 0) {
				// Labels are shown four at a time. With 10 labels, firstLine 8 cannot advance, so
				// 128 closes the box instead.
				if (firstLine + 4 < labels.length) firstLine += 4;
			} else if ((inputFlags & 128) != 0) {
				if (firstLine + 4 < labels.length) firstLine += 4;
				else close = true;
			} else if ((inputFlags & 256) != 0) {
				close = true;
				backRequested = true;
			}
			inputFlags = 0;
			boxHeight = -1;
			if (prevLine != firstLine && lastSelection != scoreBase) lastSelection = scoreBase;
		}

		if (close) {
			labels = null;
			firstLine = 0;
			boxHeight = -1;
			activeMenu = -1;
			if (phase == 0 && !gameOver) {
				hero.setAnimation(hero.scale);
				hero.update();
				backdrop.setAnimation(backdrop.scale);
				backdrop.update();
			}

			if (PetScreen.lastCheat >= 0) advanceSequence();
		}
	}

	private void moveHeroTo(int targetX, int targetY, boolean resetTarget, int baseFrame) {
		heroAnchorX = targetX << 8;
		heroAnchorY = targetY << 8;
		if (resetTarget) {
			heroTargetX = heroAnchorX;
			heroTargetY = heroAnchorY;
		}

		slideSpeed = heroAnchorX - x0;
		aimY = heroAnchorY - y0;

		int dx = slideSpeed >> 8;
		int dy = aimY >> 8;
		// Positions are 8.8 fixed point. Steps is the pixel distance over the per-tick speed. For
		// dx=30, dy=40 and dragFactor=1280, isqrt(2500)=50 and 50/5 gives 10 steps, so
		// slideSpeed=7680/10=768, three pixels per tick.
		int steps = isqrt(dx * dx + dy * dy) / (dragFactor >> 8);
		// A target closer than one step yields zero velocity rather than a division by zero.
		if (steps == 0) {
			aimY = 0;
			slideSpeed = 0;
		} else {
			slideSpeed /= steps;
			aimY /= steps;
		}

		setSpriteFrame(hero, slideSpeed, aimY, baseFrame);
		catDir = 1;
	}

	private int moveLeaderTo(int targetX, int targetY, boolean resetTarget, int baseFrame) {
		leaderAnchorX = targetX << 8;
		leaderAnchorY = targetY << 8;
		if (resetTarget) {
			deltaX = leaderAnchorX;
			deltaY = leaderAnchorY;
		}

		bossSpeed = leaderAnchorX - companionPixelX;
		baseY = leaderAnchorY - companionPixelY;

		int dx = bossSpeed >> 8;
		int dy = baseY >> 8;
		int steps = isqrt(dx * dx + dy * dy) / (dragFactor >> 8);
		if (steps == 0) {
			baseY = 0;
			bossSpeed = 0;
			companionPixelX = leaderAnchorX;
			companionPixelY = leaderAnchorY;
		} else {
			// These modes make the leader walk slower. Mode 1 makes it faster but still takes at
			// least two steps.
			if (mode == 2 || mode == 5 || mode == 6 || mode == 8) steps += 3;

			if (mode == 1) {
				steps -= 4;
				if (steps < 2) steps = 2;
			}


			bossSpeed /= steps;
			baseY /= steps;
		}

		setSpriteFrame(enemy, bossSpeed, baseY, baseFrame);
		bossDir = 1;
		return steps;
	}

	private void setIdleFrame(Sprite sprite) {
		// flags 1 marks the sprite idle. The check avoids resetting an idle animation each call.
		if (sprite.flags == 1) return;

		sprite.setAnimation(sprite.animId % 5);
		sprite.flags = 1;
	}

	private void updateLeader(boolean checkArrival) {
		boolean flagged = (backdrop.flags & 1) != 0;
		companionPixelX += bossSpeed * bossDir;
		companionPixelY += baseY * bossDir;

		if (companionPixelX > leaderAnchorX - 400 && companionPixelX < leaderAnchorX + 400 && companionPixelY > leaderAnchorY - 400 && companionPixelY < leaderAnchorY + 400) {
			bossSpeed >>= 3;
			baseY >>= 3;
			companionPixelX = leaderAnchorX;
			companionPixelY = leaderAnchorY;

			if (!flagged) {
				animTicks = 0;

				if (companionPixelX == deltaX && companionPixelY == deltaY) {
					setIdleFrame(backdrop);
					dropTarget = null;
				} else if (dropTarget != null) {
					int targetX = deltaX >> 8;
					int targetY = deltaY >> 8;

					SpatialItem next;if ((next = dropTarget.nearestTo(targetX, targetY)) == null) {
						enemy = backdrop;
						moveLeaderTo(targetX, targetY, true, 5);
						enemy = null;
						backdrop.flags = 2;
					} else {
						enemy = backdrop;
						moveLeaderTo(next.posX, next.posY, false, 5);
						enemy = null;
						dropTarget = next;
						backdrop.flags = 6;
					}
				}
			}
		}

		backdrop.posX = companionPixelX >> 8;
		backdrop.posY = companionPixelY >> 8;

		if (backdrop.flags == 2) {
			int stepX = bossSpeed >> 6;
			int stepY = baseY >> 6;
			int nx = backdrop.posX + stepX;
			int ny = backdrop.posY + stepY;
			int tileFlags;if (((tileFlags = camera.sampleFlags(nx, ny)) & 1) != 0) {
				int tx = deltaX >> 8;
				int ty = deltaY >> 8;

				if (Math.abs(tx - backdrop.posX) + Math.abs(ty - backdrop.posY) > Math.abs(stepX) + Math.abs(stepY)) {
					dropTarget = SpatialItem.findNearestActive(backdrop.posX, backdrop.posY, tx, ty, nx, ny, dropTarget);

					if (dropTarget != null) {
						enemy = backdrop;
						moveLeaderTo(dropTarget.posX, dropTarget.posY, false, 5);
						enemy = null;
					}

					backdrop.flags = 6;
				} else {
					deltaX = backdrop.posX << 8;
					deltaY = backdrop.posY << 8;
					bossSpeed = 0;
					baseY = 0;
					setIdleFrame(backdrop);
				}
			}
			return;
		}

		// Roughly every 31 ticks, or at once when alerted, an idle companion that has left the
		// view rectangle (top inset by 12) walks back toward the nearest waypoint.
		if (checkArrival && backdrop.flags == 1) {
			lastStep++;
			if (lastStep > 30 || alerted) {
				lastStep = 0;
				int left = cameraX - centerX;
				int top = cameraY - centerY + 12;
				int right = cameraX + centerX;
				int bottom = cameraY + centerY;
				int localX = backdrop.posX;
				int localY = backdrop.posY;
				if (localX < left || localX > right || localY < top || localY > bottom) {
					int baseX = base.posX;
					int baseY = base.posY;
					hudBottom.posX = (short) baseX;
					hudBottom.posY = (short) baseY;
					dropTarget = SpatialItem.findNearestInRect(baseX, baseY, left, top, right, bottom);

					if (dropTarget != null) {
						enemy = backdrop;
						moveLeaderTo(dropTarget.posX, dropTarget.posY, true, 5);
						enemy = null;
						backdrop.flags = 2;
					}
				} else {
					setSpriteFrame(backdrop, x0 - companionPixelX, y0 - companionPixelY, 0);
				}
			}
		}
	}

	private void updateHeroPath() {
		// Shifting by 6 instead of 8 looks four ticks ahead. For example, slideSpeed=768 gives
		// stepX=12 pixels.
		int stepX = slideSpeed >> 6;
		int stepY = aimY >> 6;
		int nx = hero.posX + stepX;
		int ny = hero.posY + stepY;
		int tileFlags;if (((tileFlags = camera.sampleFlags(nx, ny)) & 1) != 0) {
			int tx = heroTargetX >> 8;
			int ty = heroTargetY >> 8;
			int dist = Math.abs(tx - hero.posX) + Math.abs(ty - hero.posY);
			int stepDist = Math.abs(stepX) + Math.abs(stepY);
			// undo the step into the blocked tile
			x0 -= slideSpeed * catDir;
			y0 -= aimY * catDir;

			// When the target is more than one look-ahead away, the hero detours through the
			// nearest active waypoint. Otherwise it stops where it stands.
			if (dist > stepDist) {
				carried = SpatialItem.findNearestActive(hero.posX, hero.posY, tx, ty, nx, ny, carried);

				if (carried != null) moveHeroTo(carried.posX, carried.posY, false, 5);

				hero.flags = 6;
			} else {
				heroTargetX = hero.posX << 8;
				heroTargetY = hero.posY << 8;
				slideSpeed = 0;
				aimY = 0;
				setIdleFrame(hero);
			}
		}
	}

	private void updateGame() {
		boolean stopped = (hero.flags & 1) != 0;
		x0 += slideSpeed * catDir;
		y0 += aimY * catDir;

		// 400 in 8.8 fixed point is about 1.5 pixels. Within that box the hero snaps exactly onto
		// the anchor, so the equality tests below can match.
		if (x0 > heroAnchorX - 400 && x0 < heroAnchorX + 400 && y0 > heroAnchorY - 400 && y0 < heroAnchorY + 400) {
			slideSpeed >>= 3;
			aimY >>= 3;
			x0 = heroAnchorX;
			y0 = heroAnchorY;

			bonusActive = false;
			if (focusIndex > -1) {
				if ((focusIndex == 15 & selected != null) && selected.collidesWith(hero)) {
					selected = null;
					focusIndex = 0;
					hero.flags = 9;
					hero.setAnimation(51);
					rightSprite.visible = true;
					rightSprite.posX = (x0 >> 8) + 20;
					rightSprite.posY = (y0 >> 8) - 30;
					rightSprite.setAnimation(0);
					rightSprite.update();

					frameCounter = 0;
					animTicks = 0;
					animLimit = 120;
				}

				if (focusIndex == 0) {
					stopped = true;
					carried = null;
					heroPath = null;
				}
			}


			if (!stopped) {
				animTicks = 0;

				if (x0 == heroTargetX && y0 == heroTargetY) {
					setIdleFrame(hero);
					carried = null;
					heroPath = null;
				} else if (carried != null) {
					int targetX = heroTargetX >> 8;
					int targetY = heroTargetY >> 8;

					SpatialItem next;if ((next = carried.nearestTo(targetX, targetY)) == null) {
						moveHeroTo(targetX, targetY, true, 5);
						hero.flags = 2;
						carried = null;
					} else {
						moveHeroTo(next.posX, next.posY, false, 5);
						carried = next;
						hero.flags = 6;
					}
				}
			} else if (carried != null) {
				SpatialItem next;if ((next = carried.findNearestInside(cameraX - centerX, cameraY - centerY, cameraX + centerX, cameraY + centerY, heroPath)) == null) {
					SpatialItem fallback;if ((fallback = SpatialItem.findNearestInRect(base.posX, base.posY, cameraX - centerX, cameraY - centerY, cameraX + centerX, cameraY + centerY)) != null) moveHeroTo(fallback.posX, fallback.posY, true, 5);
					else moveHeroTo(base.posX, base.posY, true, 5);

					bonusActive = true;
					hero.flags = 2;
				} else {
					heroPath = carried;
					carried = next;
					moveHeroTo(carried.posX, carried.posY, true, 5);
					setUnitFrame(hero);
				}
			}
		}

		if ((hero.flags & 2) != 0 && slideSpeed == 0 && aimY == 0) {
			boolean arrived = false;
			if (x0 > heroTargetX - 400 && x0 < heroTargetX + 400 && y0 > heroTargetY - 400 && y0 < heroTargetY + 400) {
				arrived = true;
			} else {
				bonusActive = true;
				hero.flags = 2;
				moveHeroTo(heroTargetX >> 8, heroTargetY >> 8, true, 5);

				if (slideSpeed == 0 && aimY == 0) {
					SpatialItem next;if ((next = SpatialItem.findNearestInRect(base.posX, base.posY, cameraX - centerX, cameraY - centerY, cameraX + centerX, cameraY + centerY)) != null) {
						moveHeroTo(next.posX, next.posY, true, 5);
					} else {
						moveHeroTo(base.posX, base.posY, true, 5);
					}
					bonusActive = true;
					hero.flags = 2;
				}
			}

			if (arrived) {
				bonusActive = false;
				setIdleFrame(hero);
				carried = null;
				heroPath = null;
				hero.flags = 1;
				animTicks = 30;
			}
		}

		if (hero.flags == 2) updateHeroPath();
		else if (hero.flags == 1) {
			animTicks++;
			if (animTicks > 30) {
				animTicks = 0;
				int px = x0 >> 8;
				int py = y0 >> 8;
				hudLeft.posX = (short) px;
				hudLeft.posY = (short) py;

				heroPath = hudLeft;
				carried = SpatialItem.findNearestInRect(px, py, cameraX - centerX, cameraY - centerY + 12, cameraX + centerX, cameraY + centerY);

				if (carried != null) {
					moveHeroTo(carried.posX, carried.posY, true, 5);
					hero.flags = 3;
				}
			}
		}

		else if (hero.flags == 3) {
			animTicks++;
			if (animTicks > animLimit) setUnitFrame(hero);
			else updateHeroPath();
		}

		else if (hero.flags == 9) {
			// Refills stat 0 by 5 every eighth tick, capped at 100. Reaching 100 ends the refill
			// early.
			if (frameCounter++ > 6) {
				frameCounter = 0;
				stats[0] = stats[0] + 5 > 100 ? 100 : (short) (stats[0] + 5);

				if (stats[0] > 99) {
					focusIndex = -1;
					animating = false;
					animTicks = animLimit;
					hero.flags = 1;
				}
			}

			if (animTicks++ > animLimit) {
				hero.flags = 1;
				displayValue++;

				animating = false;
			}
		}


		// bits 22..25 of a zone's cell flags hold the zone type
		short otherZoneIndex = -1;
		if (auxZoneIndex>=0){
			if(stats[0] < 1){
				if((cellFlags[auxZoneIndex] >> 22 & 15) != 15) otherZoneIndex = findZoneOfType(15);
				else otherZoneIndex = -2;
			}else if(stats[1] < 1){
				if((cellFlags[auxZoneIndex] >> 22 & 15) != 10) otherZoneIndex = findZoneOfType(10);
				else otherZoneIndex = -2;
			}else if(stats[3] < 1){
				if((cellFlags[auxZoneIndex] >> 22 & 15) != 9) otherZoneIndex = findZoneOfType(9);
				else otherZoneIndex = -2;
			}
		}
		if(otherZoneIndex > -1 ){
			if( otherZoneIndex != auxZoneIndex){
				if(exitLimit == -1000){
					exitLimit = auxZoneIndex;
				}
				auxZoneIndex = otherZoneIndex;
				refreshMode();
			}
		} else if (otherZoneIndex == -1 && exitLimit != -1000){
			auxZoneIndex = exitLimit;
			exitLimit = -1000;
			refreshMode();
		}


		// The sprite position is written only after all fixed-point updates, so it always reflects
		// the final x0/y0.
		hero.posX = x0 >> 8;
		hero.posY = y0 >> 8;
	}
}
