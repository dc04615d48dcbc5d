package game2;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 implements SpriteRegions, Tickable {

	private BombermanCanvas state = null;

	private BitmapFont bodyFont = null;

	private SoundPlayer hud = null;

	private boolean dirty = false;

	private boolean dirty2 = false;

	private String[] labels2;

	private int[] offsets = new int[2];

	private boolean blocked = false;

	private boolean active = false;

	private int activeSlot = 0, otherSlot = 1;

	private int screenWidth = 0;

	private int screenHeight = 0;

	private boolean started = false;

	private boolean finished = false;

	private boolean active2 = false;

	private boolean active3 = false;

	private int frameCounter2 = 0;

	private boolean hidden = false;

	private static int stepFrames = 8;

	public static int canvasHeight;

	public static int offsetX;

	public static int offsetY;

	private static int cachedV;

	private static int cachedW;

	private Random random = new Random();

	private int posX = 0;

	private int multiplier = 0;

	private static int mapRows = 0;

	public static int tileWidth = 0;

	public static int tileHeight = 0;

	private static byte[][] bitmapBytes = new byte[32][3];

	private static short[][] tileFlags = null;

	private static int mapWidth;

	private static int mapHeight;

	private final int[][] directions = {
		{ 1, 0 },
		{ 0, -1 },
		{ -1, 0 },
		{ 0, 1 } };

	private static int[][] levelGrid = null;

	private static int[][] actors;

	private static int[] actorTimers;

	public int[][] buildings = new int[8][6];

	private static int[][] monsters;

	public static int hitRangeX;

	private static int gameMode;

	private static int bonus;

	private static int comboBonus;

	private static int animStep;

	private static int actionCode;

	private static int levelTimer;

	private int bonusCounter = 0;

	private static byte[] header;

	private boolean overrideFrame = false;

	private int defaultSlot = 0;

	private byte[] buffer = new byte[32];

	private int baseTileSize = 0;

	private int[] lastFrames;

	private Sprite[] sprites2 = null;

	private Sprite[] playerSprites = null;

	private byte[][] bgAnims = null;

	private byte[] mapBytes = null;

	private int layerIndex = 0;

	private String[] labels3 = new String[4];

	public Sprite[] buttons = null;

	private void updateUnit2(int slot) {
		int[] prob = { 12, 12, 10, 8, 5 };
		int[][] boostChance = {
			{ 100, 0, 0 },
			{ 70, 30, 0 },
			{ 50, 30, 20 },
			{ 20, 20, 60 },
			{ 10, 20, 70 } };
		int r;

		int[] m = monsters[slot];
		int x = m[3], y = m[4];
		int dir = m[11];
		int speed = m[13];
		// lvl indexes the five rows of prob and boostChance, so bonus must stay between 0 and 49.
		// For example, bonus 23 gives row 2.
		int lvl = bonus / 10;

		switch(m[1]) {
		case 1:
			// Entering a walk resets the step countdown and picks a random direction index into
			// directions. Math.abs(Integer.MIN_VALUE) stays negative, but that value is a multiple
			// of 4, so the index is always 0 to 3.
			m[15] = stepFrames;
			m[11] = Math.abs(random.nextInt()) % 4;
			m[1] = 2;
			buttons[0].play(bonusCounter + 0, true);
			break;

		case 2:
			if(0 < m[15]) {
				boolean ok = true;
				switch(dir) {

				// Each case keeps the unit 48 pixels inside the map edge for its direction. If the
				// next step would cross that margin, the walk is dropped and a new direction is
				// rolled instead.
				case 0: {
					if(x > mapWidth * tileWidth - 48) ok = false;
				}
				break;

				case 1: {
					if(y < 48) ok = false;
				}
				break;

				case 2: {
					if(x < 48) ok = false;
				}
				break;

				case 3: {
					if(y > mapHeight * tileHeight - 48) ok = false;
				}
				break;
				}

				if( !ok) {
					m[15] = stepFrames;
					m[11] = Math.abs(random.nextInt()) % 4;
					m[1] = 2;
					break;
				}

				m[15]--;
				m[3] += directions[dir][0] * speed;
				m[4] += directions[dir][1] * speed;
				m[12]++;

				break;
			}

			// Once the steps run out, a zero from nextRandomBelow sends the unit to state 9. A
			// smaller prob entry at higher levels makes this happen more often.
			if(0 == nextRandomBelow(prob[lvl])) {
				m[1] = 9;
				m[12] = 0;
				m[14] = 0;
				break;
			}

			m[15] = stepFrames;
			m[11] = Math.abs(random.nextInt()) % 4;
			m[1] = 2;
			break;

		case 3:
			m[15] = stepFrames;
			m[11] = Math.abs(random.nextInt()) % 4;
			m[1] = 2;
			break;

		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
			// The thresholds are cumulative. At lvl 2, r up to 50 gives a mode 1 burst, r up to 80
			// gives a mode 0 burst, and anything higher spawns a unit. At lvl 0, only r above 100
			// reaches spawnUnit.
			if((r = nextRandomBelow(100)) <= boostChance[lvl][0]) spawnBurst(x, y, 1);
			else if(r <= boostChance[lvl][0] + boostChance[lvl][1]) spawnBurst(x, y, 0);
			else spawnUnit(x, y);

			m[15] = stepFrames;
			m[11] = Math.abs(random.nextInt()) % 4;
			m[1] = 2;
			break;

		case 8:
			if(m[15] > 0) {
				m[15]--;
				break;
			}

			// m[16] counts down once per finished wait. At zero, the unit plays its exit for 20
			// frames and then goes back to state 0, which frees its slot for spawnUnit.
			if(--m[16] <= 0) {
				m[1] = 13;
				m[15] = 20;
				m[12] = 0;
				buttons[0].play(bonusCounter + 2, false);
				break;
			}

			m[1] = 3;
			m[15] = 5;
			m[12] = 0;
			// This sets a blink period of 40 frames when stepFrames is 8. drawUnit skips painting
			// on odd values of m[17].
			m[17] = 5 * stepFrames;

			buttons[0].play(bonusCounter + 1, false);
			buttons[0].queueSequence(bonusCounter + 0, true);
			break;

		case 13:
			if(m[15] > 0) {
				m[15]--;
				break;
			}
			m[1] = 0;
			break;
		}
	}

	private void spawnUnit(int x, int y) {

		for(int i = 0; i < 4; i++) {
			// The low bit and the half of i walk the 2x2 tiles around the unit: (0,0), (1,0),
			// (0,1), (1,1). tileFlags is indexed column first.
			int tx = (x / baseTileSize) + (i & 1);
			int ty = (y / baseTileSize) + (i / 2);

			if(tx < tileFlags.length && ty < tileFlags[tx].length) {

				// Only a tile whose flag is zero can take a spawn. At most one unit spawns, in the
				// first free slot of the 32.
				if(0 != tileFlags[tx][ty]) continue;

				for(int j = 0; j < 32; j++) {
					if(monsters[j][1] != 0) continue;

					int type = getTerrain(0);
					int idx = getTerrain(2);
					// Masking keeps comboBonus between 0 and 25500.
					comboBonus = (idx & 0xff) * 100;

					initMoverFromSprite(j, type, tx, ty);
					return;
				}
			}
		}
	}

	private void spawnBurst(int x, int y, int mode) {

		for(int i = 0; i < 4; i++) {
			int[] se = findFreeEffect();
			// The burst stops early when there are no free effect slots, so it can hold fewer than
			// four pieces.
			if(se == null) return;

			se[0] = 1;
			se[5] = 0;
			// Mode 1 fires along the four axes at speed 8. Mode 0 pairs x from directions 0,2,0,2
			// with y from directions 1,1,3,3, which gives the diagonals (8,-8), (-8,-8), (8,8),
			// (-8,8).
			se[3] = (mode == 0) ? directions[(i * 2) & 3][0] * 8 : directions[i][0] * 8;
			se[4] = (mode == 0) ? directions[((i & 2)
						+ 1)][1] * 8 : directions[i][1] * 8;
			se[1] = x;
			se[2] = y;
		}
	}

	private void drawUnit(Graphics g, int[] ms) {

		// Effects are drawn first so the unit paints over them.
		for(int i = 0; i < 8; i++) drawEffect(g, i);

		int drawX = offsetX + ms[3];
		int drawY = offsetY + ms[4];

		if(0 == ms[17] % 2) {
			buttons[0].paint(g, drawX, drawY);
		}
		// The animation advances even on frames where blinking hides the unit.
		buttons[0].update();

	}

	private void drawSprite(Graphics g, int idx, int charIdx, int mode, int face, int px, int py) {

		try {
			if(null == mapBytes) return;
			if(null == sprites2) return;
			int seq = 6;

			switch(mode) {
			case 1:
				switch(face) {
				case 0:
					seq = 2;
					break;

				case 1:
					seq = 3;
					break;

				case 2:
					seq = 1;
					break;

				case 3:
					seq = 4;
					break;

				default:
					break;
				}
				break;

			case 2:
				seq = 6;
				break;

			case 3:
				seq = 5;
				break;

			case 5:
				seq = 8;
				break;

			case 6:
				seq = 9;
				break;

			default:
				return;
			}

			if(overrideFrame && 0 == idx) {
				seq = defaultSlot;
			}
			// lastFrames keeps a sequence from restarting on every frame. Sequences 5 and 6 play
			// once and stop on their last frame.
			if(lastFrames[idx] != seq) {
				lastFrames[idx] = seq;
				boolean loop = true;
				if(6 == seq || 5 == seq) loop = false;

				byte bytesForFrame = mapBytes[seq];
				playerSprites[idx].play(bytesForFrame, loop);
			}

			playerSprites[idx].setImage(0, state.characterImages[charIdx]);
			int drawX = px - 1;
			int drawY = py - 19;
			playerSprites[idx].paint(g, drawX, drawY);

			// Other sequences keep their current frame unless one of these conditions lets them
			// advance.
			if( (overrideFrame && 0 == idx) || hasFlag((long)actorTimers[idx], 87070) || 6 == seq ||
					5 == seq || 8 == seq || 9 == seq) {
				playerSprites[idx].update();
			}
		} catch(Exception ex) {
		}
	}

	public final void beginRound(boolean g) {
		// A round that has already started ignores repeated requests. While progress is shown, or
		// for action codes 6, 7 and 10, only the audio is stopped.
		if(started) return;

		if(state.showProgress || 6 == actionCode || 7 == actionCode || 10 == actionCode) {
			hud.halt();
			hud.close2();
			return;
		}

		if(2 == gameMode) {
			if(dirty2 || blocked) return;

			// Starting during action 1 lifts levelTimer to at least 10.
			if(1 == actionCode && levelTimer <= 9) levelTimer = 10;

			// g decides whether the peer is sent command 3. Input always passes true.
			if(g) state.bluetooth.sendCommand((byte)3, GameCanvas.frameCount, 0);
		}

		hidden = false;
		started = true;
		frameCounter2 = 0;
		state.initSettingsPanel();
		hud.halt();
		hud.close2();
		notifyBoard(0, 1);
	}

	private boolean handleInput() {

		// false is returned only while the round has not started.
		if( !started) {

			if(isValidIndex(524288)) beginRound(true);

			return false;
		}

		if(finished) {

			if(active2) {

				if(isValidIndex(270368)) {
					active2 = false;
					finished = false;

					saveState();
					releaseImages();
				}

			} else if(isValidIndex(524288)) finished = false;
 else if(isValidIndex(270368)) {
				if( !state.scrollPage(6, false, false)) {

					if(active3) {
						notifyBoard(0, -1);
						state.setPanelState(15);
						active2 = true;
					} else {
						releaseImages();
						finished = false;
					}
				}

			} else if(isValidIndex(1028)) {

				if( !state.scrollPage(6, false, false)) {

					if(active3) {
						state.scrollPage(6, true, false);
					} else active3 = true;
				} else {
					state.scrollPage(6, true, false);
					active3 = true;
				}

				if(state.scrollPage(6, false, false)) notifyBoard(-1, 1);
 else notifyBoard(0, 1);
			} else if(isValidIndex(65552)) {
				active3 = true;

				if( !state.scrollPage(6, false, false)) {

					if(active3) active3 = false;
				} else state.scrollPage(6, false, true);

				if(state.scrollPage(6, false, false)) notifyBoard(-1, 1);
 else notifyBoard(0, 1);
			}

			return true;
		}

		if(isValidIndex(524288)) {
			int step = isChasing() ? 11 : -1;

			if(isSinglePlayer()) {
				step = state.hardMode ? 4 : (isChasing() ? 11 : -1);
			}

			notifyBoard(step, 3);

			started = false;
			applyPending();

			if(2 == gameMode) {
				state.bluetooth.sendCommand((byte)4, GameCanvas.frameCount, 0);
			}

		} else if(isValidIndex(270368)) {

			switch(Tickable.menuOrder[frameCounter2]) {
			case 1:
				state.toggles[1].play(state.sfxOn ? 1 : 0, false);
				state.sfxOn = !state.sfxOn;
				break;

			case 2:
				int slot;
				// On select, volume steps up to 5 and then wraps to 0. The music flag follows
				// whether the level is above zero.
				if(5 <= state.volumeLevel) {

					if(0 < state.volumeLevel) {
						slot = 0;
						state.toggles[0].play(20, false);
					}
					state.volumeLevel = 0;
				} else {

					if(state.volumeLevel < 5) {
						slot = state.volumeLevel * 2 + 4;
						state.toggles[0].play(slot, false);
					}
					state.volumeLevel = Math.min(5, state.volumeLevel + 1);
				}

				// Levels 0 to 5 map to player volume 0 to 100 in steps of 20.
				hud.setVolume(state.volumeLevel * 20);

				if(state.volumeLevel <= 0) {
					state.musicOn = false;
					hud.setEnabled(state.musicOn);
				} else {
					state.musicOn = true;
					hud.setEnabled(state.musicOn);
				}
				break;

			case 3:
				state.controlMode = (1 == state.controlMode) ? 2 : 1;
				break;

			case 5:
				int step = isChasing() ? 11 : -1;
				if(isSinglePlayer()) {
					step = state.hardMode ? 4 : (isChasing() ? 11 : -1);
				}

				notifyBoard(step, 3);

				started = false;
				applyPending();

				if(2 == gameMode) {
					state.bluetooth.sendCommand((byte)4, GameCanvas.frameCount, 0);
				}
				break;

			case 6:

				// In mode 0 with bonus at least 1, the results panel is shown before leaving.
				// Otherwise the images are released at once.
				if(0 == gameMode && 1 <= bonus) {
					finished = true;
					active3 = false;
					state.setPanelState(6);
					if(state.scrollPage(6, false, false)) notifyBoard( -1, 1);
 else notifyBoard(0, 1);

				} else releaseImages();
				break;
			}

		} else if(isValidIndex(1028)) {
			// frameCounter2 is the cursor into Tickable.menuOrder and wraps at both ends.
			frameCounter2--;
			if(frameCounter2 < 0) frameCounter2 = Tickable.menuOrder.length - 1;

			switch(Tickable.menuOrder[frameCounter2]) {
			case 1:
				notifyBoard(7, 1);
				break;

			case 2:
				notifyBoard(7, 1);
				break;

			case 3:
				notifyBoard(7, 1);
				break;

			case 5:
				notifyBoard(0, 1);
				break;

			case 6:
				notifyBoard(0, 1);
				break;
			}

		} else if(isValidIndex(65552)) {
			frameCounter2++;
			if(Tickable.menuOrder.length <= frameCounter2) frameCounter2 = 0;

			switch(Tickable.menuOrder[frameCounter2]) {
			case 1:
				notifyBoard(7, 1);
				break;

			case 2:
				notifyBoard(7, 1);
				break;

			case 3:
				notifyBoard(7, 1);
				break;

			case 5:
				notifyBoard(0, 1);
				break;

			case 6:
				notifyBoard(0, 1);
				break;
			}

		} else if(isValidIndex(4096 | 2)) {

			switch(Tickable.menuOrder[frameCounter2]) {
			case 1:
				state.toggles[1].play(state.sfxOn ? 1 : 0, false);
				state.sfxOn = !state.sfxOn;
				break;

			case 2:
				if(0 < state.volumeLevel) {
					int step = 5 - state.volumeLevel + 14;
					state.toggles[0].play(step, false);
				}
				state.volumeLevel = Math.max(0, state.volumeLevel - 1);
				hud.setVolume(state.volumeLevel * 20);

				// Music is switched off only once the player volume reaches zero. Raising the
				// volume switches it back on.
				if(hud.volume <= 0) {
					state.musicOn = false;
					hud.setEnabled(state.musicOn);
				}
				break;

			case 3:
				state.controlMode = (1 == state.controlMode) ? 2 : 1;
				break;

			case 5:
				break;
			}

		} else if(isValidIndex(16384 | 8)) {

			switch(Tickable.menuOrder[frameCounter2]) {
			case 1:
				state.toggles[1].play(state.sfxOn ? 1 : 0, false);
				state.sfxOn = !state.sfxOn;
				break;

			case 2:
				if(state.volumeLevel < 5) {
					int step = state.volumeLevel * 2 + 4;
					state.toggles[0].play(step, false);
				}
				state.volumeLevel = Math.min(5, state.volumeLevel + 1);
				hud.setVolume(state.volumeLevel * 20);
				state.musicOn = true;
				hud.setEnabled(state.musicOn);
				break;

			case 3:
				state.controlMode = (1 == state.controlMode) ? 2 : 1;
				break;

			case 5:
				break;
			}
		}

		return true;
	}

	private void drawTitle(Graphics g) {
		int y = (screenHeight - state.getItemsHeight()) / 2;
		int width = (screenHeight - 40);
		int x = screenWidth;

		state.paintGroupPanel(g, frameCounter2, 0, y, x, width);
	}

	private void drawPanel(Graphics g) {
		int y = (screenHeight - state.getPanelHeight()) / 2;
		if(1 < state.pageCount) y = 10;

		int width = (screenHeight - 40);
		int x = screenWidth - 16;

		state.drawFramedPanel(g, active3, 8, y, x, width);
	}

	private void setSpeed(int r) {
		hud.playOnce(r);
	}

	private void setPending(int r) {
		if(state.controlMode == 1) hud.playLooped(r);

		// The track is remembered even when it is not played, so applyPending can start it later
		// if controlMode is 1.
		layerIndex = r;
	}

	private void applyPending() {
		if(state.controlMode == 1) hud.playLooped(layerIndex);
	}

	private void buildScoreLabels() {
		if(3 == gameMode) {

			for(int i = 0; i < 4; i++) labels3[i] = new StringBuffer().append(actors[i][2]).append(" ")
					.append(bodyFont.formatTemplate(BombermanCanvas.texts[3][10], new String[] {
					String.valueOf(actors[i][2]) })).toString();
		} else if(2 == gameMode) {

			labels3[0] = new StringBuffer().append(actors[activeSlot][2]).append(" ")
					.append(bodyFont.formatTemplate(BombermanCanvas.texts[3][10], new String[] {
					String.valueOf(actors[activeSlot][2]) })).toString();
			labels3[1] = new StringBuffer().append(actors[otherSlot][2]).append(" ")
					.append(bodyFont.formatTemplate(BombermanCanvas.texts[3][10], new String[] {
					String.valueOf(actors[otherSlot][2]) })).toString();
		}
	}

	private void drawMenu(Graphics g) {
		state.drawBackground(g);
		int headingHeight = state.drawTextRow(g, BombermanCanvas.texts[4][24], 0, 77);
		state.drawHeaderDecor(g);
		int contentY = 77 + headingHeight + 8;

		// This keeps the 142-pixel panel plus a 21-pixel margin on screen. For example, with
		// height 240 and a 20-pixel heading, contentY 105 leaves only 114, so it moves up to 77.
		if(screenHeight - contentY - 21 < 142) contentY = screenHeight - 163;

		state.drawPanel(g, 0, contentY, screenWidth, 142);
		int rowY = contentY + 5;

		int rowHeight = bodyFont.getHeight();

		if(3 == gameMode) {
			int[] labelIdx = { 5, 6, 7, 8 };

			for(int row = 0; row < 4; row++) {
				// Rows are 28 pixels apart, so four rows fit in 112 pixels and the prompt sits
				// below them.
				bodyFont.drawString(g, BombermanCanvas.texts[3][labelIdx[row]], 20, rowY + 28 * row, 20);
				bodyFont.drawString(g, labels3[row], 100, rowY + 28 * row, 20);
			}

			drawSprite(g, 0, actors[0][25], 0 == animStep ? 5 : 6, 0, 200, rowY + 8);
			drawSprite(g, 1, actors[1][25], 1 == animStep ? 5 : 6, 0, 200, rowY + 28 + 8);
			drawSprite(g, 2, actors[2][25], 2 == animStep ? 5 : 6, 0, 200, rowY + 56 + 8);
			drawSprite(g, 3, actors[3][25], 3 == animStep ? 5 : 6, 0, 200, rowY + 84 + 8);

			bodyFont.drawString(g, BombermanCanvas.texts[3][21], screenWidth / 2, rowY + 112, 17);
			state.drawArrowPair(g, true, screenWidth / 2, rowY + 112 + 5, 8 + bodyFont.getStringWidth(BombermanCanvas.texts[3][21]));
		} else if(2 == gameMode) {

			String localName = bodyFont.truncate(BluetoothSession.getLocalName(), 180);
			if(null == localName || localName.length() <= 0) localName = BombermanCanvas.texts[3][5];

			bodyFont.drawString(g, localName, 20, rowY, 20);
			bodyFont.drawString(g, labels3[0], screenWidth / 2, rowY + 1 * rowHeight, 17);
			drawSprite(g, activeSlot, actors[activeSlot][25], activeSlot == animStep ? 5 : 6, 0, 200, rowY + 8);

			// 玩家1与玩家2之间的间隔
			rowY += 6;

			String peerName = bodyFont.truncate(this.state.bluetooth.getPeerName(), 180);
			if(null == peerName || peerName.length() <= 0) peerName = BombermanCanvas.texts[3][9];

			bodyFont.drawString(g, peerName, 20, rowY + 2 * rowHeight, 20);
			bodyFont.drawString(g, labels3[1], screenWidth / 2, rowY + 3 * rowHeight, 17);
			drawSprite(g, otherSlot, actors[otherSlot][25], otherSlot == animStep ? 5 : 6, 0, 200, rowY + 2 * rowHeight + 8);

			// 非服务端模式时不显示提示
			if( ! this.state.bluetooth.isServerMode()) { return; }

			rowY += 6;

			bodyFont.drawString(g, BombermanCanvas.texts[3][21], screenWidth / 2, rowY + 4 * rowHeight, 17);
			state.drawArrowPair(g, true, screenWidth / 2, rowY + 4 * rowHeight + 5, 8 + bodyFont.getStringWidth(BombermanCanvas.texts[3][21]));
		}
	}

	private void buildScoreLabels2() {
		if(3 == gameMode) {

			for(int i = 0; i < 4; i++) labels3[i] = new StringBuffer().append(actors[i][2]).append(" ")
					.append(bodyFont.formatTemplate(BombermanCanvas.texts[3][10], new String[] {
					String.valueOf(actors[i][2]) })).toString();
		} else if(2 == gameMode) {

			labels3[0] = new StringBuffer().append(actors[activeSlot][2]).append(" ")
					.append(bodyFont.formatTemplate(BombermanCanvas.texts[3][10], new String[] {
					String.valueOf(actors[activeSlot][2]) })).toString();
			labels3[1] = new StringBuffer().append(actors[otherSlot][2]).append(" ")
					.append(bodyFont.formatTemplate(BombermanCanvas.texts[3][10], new String[] {
					String.valueOf(actors[otherSlot][2]) })).toString();
		}
	}

}
