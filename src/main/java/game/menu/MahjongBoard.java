/*
 * Runs one screen of a mahjong solitaire game: it loads a tile layout (a resource file, a built-in
 * tutorial table, or a stored board when level is 0), reveals it layer by layer, then lets a
 * cursor pick pairs of free tiles of equal type to remove them while a clock runs against time
 * tiers. handleKey drives a small state number (1 loading, 3 revealing, 4 playing, 5 finished) and
 * paint draws according to the same number. boardTiles rows are shared statically, and
 * saveState/restoreState keep a one-step undo copy of them and of the cursor. Redraw areas are
 * recorded by markDirty/markFullDirty and read back through isDirty and the dirty getters.
 */
package game.menu;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MahjongBoard implements GameScreen {
	/**
	 * Index into boardTiles of the tile under the cursor, or -1 when the cursor is over empty
	 * space.
	 */
	public static int selectedTile = 0;
	public int dirtyX, dirtyY, dirtyWidth, dirtyHeight;
	/**
	 * Incremented by highlightPair each time it points at a pair that differs from the current
	 * pending/selected pair.
	 */
	public static int hintCount = 0;
	private int idleTicks = 0;
	/**
	 * Time tier: limits are 420000 ms for tier 0 and 900000 ms for tier 1; it also picks the
	 * result text in showResultMessage before being incremented.
	 */
	private int tier = 0;
	/**
	 * During state 3 this counts tiles revealed so far; during play it counts tiles still on the
	 * board, dropping by 2 per match.
	 */
	public static int remainingTiles = 0;
	private boolean paused = false;
	private boolean tutorialMode = false;
	private boolean skipWait = false;
	public static int level = 0;
	private boolean hintPending = false;
	/**
	 * Undo snapshot with the same shape as boardTiles; allocated in initGame once boardTiles
	 * exists, because saveState copies into it.
	 */
	private byte[][] savedTiles = null;
	/**
	 * One row per tile: column, row, layer, type, and 1 when the tile is shown and still in play,
	 * 0 when hidden or removed.
	 */
	public static byte[][] boardTiles = null;
	private int viewWidth;
	private int savedRemaining = 0;
	/**
	 * 0 idle, 1 loading, 3 revealing on each key, 4 playing, 5 finished; isInputEnabled and paint
	 * both branch on it.
	 */
	private int state = 0;
	/**
	 * Cursor column in the same half-tile units as boardTiles[i][0]; cursorV is the row, cursorW
	 * the layer of the tile under it, used only for the drawing offset.
	 */
	private int cursorU = 0;
	/**
	 * First tile chosen for a pair, or -1; hintPending tells handleAction that the next select
	 * should try a match with it.
	 */
	private int pendingTile = -1;
	private int tutorialStep = 0;
	private int cursorW = 0;
	private int savedSelected = 0;
	private int viewHeight;
	private boolean savedPending = false;
	public boolean dirty = false;
	private Sprite[] sparkSprites = new Sprite[2];
	private int savedCursorU;
	private int savedCursorV;
	private int savedCursorW;
	private Image magnifier;
	private Sprite[] endingSprites = new Sprite[3];
	// key sequence "*56*#": clears the board at once
	private int[] expectedSeq1 = new int[]{42, 53, 54, 42, 35};
	/**
	 * Keys entered so far for the first sequence; matchIndex is how many of them have matched in
	 * order.
	 */
	private int[] inputSeq1 = new int[expectedSeq1.length];
	private int lastKey2 = 0;
	private int matchIndex = 0;
	/**
	 * Per-level counters (levels 1, 2, 3) of layouts loaded; loadLevel wraps each back to 0 after
	 * 6, so layouts cycle 0..5.
	 */
	public static int[] levelLoads = new int[3];
	private int cursorV = 0;
	private int lastKey = 0;
	private boolean timeUp = false;
	/**
	 * Set by initGame from the mode (1 gives 2, 2 gives 1, 3 gives 0); notifyResult treats 0 as
	 * the winning case when reporting.
	 */
	public static int resultKind = 0;
	private boolean tutorialWaiting = false;
	private int savedPendingTile;
	private boolean noMovesLeft = false;
	// key sequence "*65*#": sets the elapsed time to the current limit
	private int[] expectedSeq2 = new int[]{42, 54, 53, 42, 35};
	private int[] inputSeq2 = new int[expectedSeq2.length];
	private int idleCount = 0;
	private int matchIndex2 = 0;
	public static int tileCount = 0;
	/**
	 * Play time in ms; static so a stored board keeps it, and startTime is rebased from it by
	 * resetClock after any pause.
	 */
	public static long elapsedMillis = 0;
	private long startTime = 0;
	private Sprite pieceSprite = null;

	public final void updateDisplay() {
		MainMenu.updateMenu(MainMenu.modeThree);
	}

	public final void resetScreen() {
		MainMenu.pauseMenu();
	}

	public final int getState() {
		return state;
	}

	/**
	 * mode 0 resumes a stored board straight into play; modes 1 to 3 load a random layout and
	 * start in the reveal state; mode 5 loads the tutorial. Modes 1 to 3 first report the previous
	 * game's result when notifyResult says one was stored, then save record 1.
	 */
	public final void initGame(int w, int h, int mode) {
		state = 0;
		MainMenu.setSoftkeys(-1, -1);
		state = 1;
		MainMenu.repaint();
		viewWidth = w;
		viewHeight = h;
		switch (mode) {
		case 0:
			tutorialMode = false;
			break;
		case 1:
			tutorialMode = false;
			if (notifyResult()) {
				GMIDlet.saveRecord(1);
			}
			resultKind = 2;
			break;
		case 2:
			tutorialMode = false;
			if (notifyResult()) {
				GMIDlet.saveRecord(1);
			}
			resultKind = 1;
			break;
		case 3:
			tutorialMode = false;
			if (notifyResult()) {
				GMIDlet.saveRecord(1);
			}
			resultKind = 0;
			break;
		case 5:
			tutorialMode = true;
			tutorialStep = 0;
			break;
		default:
			break;
		}
		level = mode;
		MainMenu.repaint();
		paused = false;
		timeUp = false;
		idleCount = 0;
		skipWait = false;
		hintPending = false;
		noMovesLeft = false;
		// A failed load of record 4 ends the screen at once with state 5, before any sprites are
		// loaded.
		if (0 == level) {
			state = 1;
			if (!GMIDlet.loadRecord(4)) {
				state = 5;
				return;
			}
			loadSprites();
			updateDisplay();
			state = 3;
			markFullDirty();
			resetClock();
			// Raises tier once per threshold the restored time has passed; e.g. 1,000,000 ms
			// passes 420000 and 900000, adding 2.
			if (420000L < elapsedMillis) {
				tier++;
			}
			if (900000L < elapsedMillis) {
				tier++;
			}
			if (2700000L < elapsedMillis) {
				tier++;
			}
			// A resumed board skips the reveal phase, so the tiles keep the shown flags they were
			// stored with.
			state = 4;
			markFullDirty();
		} else {
			state = 1;
			if (tutorialMode) {
				loadTutorial();
			} else {
				loadLevel();
			}
			loadSprites();
			// Reset so revealFreeTiles can use it as the count of tiles revealed so far.
			remainingTiles = 0;
			updateDisplay();
			state = 3;
			markFullDirty();
		}
		// Snapshot taken here so an undo before the first match returns to the starting board.
		savedTiles = new byte[boardTiles.length][5];
		saveState();
		if (false == tutorialMode) {
			MainMenu.setSoftkeys(9, 4);
		}
	}

	/**
	 * Called once per key in state 3; shows the run of consecutive rows that share the layer of
	 * the first unrevealed row, at most 200 per call. Once every row is shown it switches to play,
	 * snapshots for undo, selects a tile via moveCursor and starts the clock. With the tutorial's
	 * 36, 18, 13 and 5 tiles on layers 0 to 3, the fourth key finishes the reveal.
	 */
	private void revealFreeTiles() {
		byte z = 0;
		if (remainingTiles < tileCount) {
			z = boardTiles[remainingTiles][2];
		}
		for (int i = 0; i < 200; ++i) {
			if (tileCount <= remainingTiles) {
				state = 4;
				saveState();
				remainingTiles = tileCount;
				moveCursor(1);
				startTime = System.currentTimeMillis();
				return;
			}
			if (z != boardTiles[remainingTiles][2]) {
				break;
			}
			boardTiles[remainingTiles][4] = 1;
			++remainingTiles;
		}
	}

	public final boolean isInputEnabled() {
		if (!timeUp && !noMovesLeft && state != 3 && state != 0) {
			return true;
		}
		return false;
	}

	/**
	 * keyCode 0 stands for no key and is still passed through, so counters such as the tutorial's
	 * idleTicks and handleEnd's idleCount advance on idle calls too.
	 */
	public final void handleKey(int keyCode) {
		if (paused) {
			markFullDirty();
			return;
		}
		switch (state) {
		case 0:
			markFullDirty();
			return;
		case 1:
			markFullDirty();
			return;
		case 2:
			return;
		case 3:
			revealFreeTiles();
			markFullDirty();
			return;
		case 4:
			if (tutorialMode) {
				tutorialStep(keyCode);
				if (!sparkSprites[0].finished) {
					sparkSprites[0].update();
				}
				if (!sparkSprites[1].finished) {
					sparkSprites[1].update();
				}
				markFullDirty();
				return;
			}
			if (timeUp == true) {
				handleEnd(keyCode);
				if (!sparkSprites[0].finished) {
					sparkSprites[0].update();
				}
				if (!sparkSprites[1].finished) {
					sparkSprites[1].update();
				}
				markFullDirty();
				return;
			}
			if (noMovesLeft == true) {
				pollInput(keyCode);
				if (!sparkSprites[0].finished) {
					sparkSprites[0].update();
				}
				if (!sparkSprites[1].finished) {
					sparkSprites[1].update();
				}
				// Confirming on the win panel ends the screen, reports the result, clears the
				// stored-game flag and saves record 1.
				if (Keys.select == keyCode || 8 == keyCode
						|| 53 == keyCode) {
					state = 5;
					notifyResult();
					GMIDlet.savedGames[2] = 0;
					GMIDlet.saveRecord(1);
					return;
				}
				break;
			}
			// The clock is updated before the key is handled, so its small dirty rectangle is set
			// on every play tick and is widened to the full screen only below.
			updateClock();
			handleAction(keyCode);
			if (Keys.select == keyCode) {
				highlightPair();
			}
			// An empty board counts as a win and shows the win text.
			if (remainingTiles <= 0) {
				noMovesLeft = true;
				showMessage();
				MainMenu.setSoftkeys(0, -1);
			}
			updateTimer(keyCode);

			// Full redraws happen only on a key or while a spark animation runs; otherwise only
			// the clock box set by updateClock is repainted.
			if ((0 != keyCode || !sparkSprites[0].finished || !sparkSprites[1].finished)) {
				markFullDirty();
				if (!sparkSprites[0].finished) {
					sparkSprites[0].update();
				}
				if (!sparkSprites[1].finished) {
					sparkSprites[1].update();
				}
			}

			// A held or repeated key is counted once, and 0 never advances the sequence.
			if (lastKey == keyCode || 0 == keyCode) {
				break;
			}
			lastKey = keyCode;
			inputSeq1[matchIndex] = keyCode;
			if (inputSeq1[matchIndex] == expectedSeq1[matchIndex]) {
				++matchIndex;
				if (matchIndex >= expectedSeq1.length) {
					matchIndex = 0;
					remainingTiles = 0;
					noMovesLeft = true;
					showMessage();
					MainMenu.setSoftkeys(0, -1);
					return;
				}
			} else {
				matchIndex = 0;
				return;
			}
			break;
		case 5:
			releaseSprites();
			markFullDirty();
			break;
		default:
			break;
		}
	}

	/**
	 * In state 4 the background is cleared only for a full-screen dirty area, so a clock-only
	 * redraw leaves the tiles underneath untouched.
	 */
	public final void paint(Graphics g) {
		if (paused) {
			MainMenu.drawBackground(g);
			return;
		}
		if (4 != state) {
			MainMenu.drawBackground(g);
		}
		switch (state) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			return;
		case 3:
			drawTiles(g);
			return;
		case 4:
			if (dirtyWidth == viewWidth && dirtyHeight == viewHeight) {
				MainMenu.drawBackground(g);
			}
			if (noMovesLeft == true) {
				drawInfo(g);
				drawWinPanel(g);
			} else if (true == timeUp) {
				drawInfo(g);
				drawTiles(g);
				drawLosePanel(g);
			} else {
				drawInfo(g);
				if (dirtyWidth == viewWidth && dirtyHeight == viewHeight) {
					drawTiles(g);
				}
			}
			if (tutorialMode) {
				drawTutorialPanel(g);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Tutorial games are never saved; any other game saves records 1 and 4 before its sprites are
	 * freed.
	 */
	public final void onHide() {
		resetScreen();
		if (false == tutorialMode) {
			GMIDlet.saveRecord(1);
			GMIDlet.saveRecord(4);
		}
		releaseSprites();
	}

	public final void pause() {
		resetScreen();
		paused = true;
	}

	/**
	 * resetClock rebases the start so time spent paused is not counted; the softkeys are then
	 * chosen for the end panels, the tutorial or normal play.
	 */
	public final void resume() {
		markFullDirty();
		updateDisplay();
		resetClock();
		paused = false;
		if (noMovesLeft == true || true == timeUp) {
			MainMenu.setSoftkeys(0, -1);
		} else if (tutorialMode) {
			MainMenu.setSoftkeys(0, 1);
		} else {
			MainMenu.setSoftkeys(9, 4);
		}
	}

	/**
	 * A tile covers its own coordinate and the one before it on each axis, so column tx-1..tx and
	 * row ty-1..ty. Among shown tiles under the point the highest layer wins, ties going to the
	 * later row. E.g. cursor (3,-7) in the tutorial lies on both {4,-6,0} and {4,-6,2}; the
	 * layer-2 tile is returned.
	 */
	private int findTileAt(int x, int y) {
		int found = -1;
		for (int i = 0; i < tileCount; ++i) {
			if (boardTiles[i][0] - 1 <= x && x <= boardTiles[i][0]
					&& boardTiles[i][1] - 1 <= y && y <= boardTiles[i][1]
					&& boardTiles[i][4] == 1) {
				found = (found == -1) ? i
						: (boardTiles[i][2] < boardTiles[found][2]) ? found : i;
			}
		}
		return found;
	}

	/**
	 * direction 0 left, 1 right, 2 up, 3 down; other values only re-pick the tile. With a 10 x 13
	 * pixel pitch and a 240-pixel width, halfWidth is 12 and cursorU stays in -13..10: stepping
	 * right from 10 gives 11, which wraps to -13.
	 */
	private void moveCursor(int direction) {
		int pos = 0;
		int halfWidth = viewWidth / 10 / 2;
		int halfHeight = viewHeight / 13 / 2;
		pos = 0 == direction ? --cursorU : (1 == direction ? ++cursorU
				: (2 == direction ? --cursorV : (3 == direction ? ++cursorV
						: 0)));
		if (halfWidth < cursorU + 2) {
			cursorU = -halfWidth - 1;
		}
		if (halfHeight < cursorV + 2) {
			cursorV = -halfHeight - 1;
		}
		if (cursorU + 1 < -halfWidth) {
			cursorU = halfWidth - 2;
		}
		if (cursorV + 1 < -halfHeight) {
			cursorV = halfHeight - 2;
		}
		cursorW = 0;
		selectedTile = -1;
		// The value computed by the direction ternary above is discarded here.
		pos = findTileAt(cursorU, cursorV);
		if (0 <= pos) {
			selectedTile = pos;
			cursorW = boardTiles[selectedTile][2];
		}
	}

	/**
	 * Returns 3 if any shown tile on a higher layer lies within 1 on both axes; 4 if same-layer
	 * neighbours lie on both sides; 1 if one lies 2 to 3 columns to higher x only; 0 if one lies 2
	 * to 3 columns to lower x only (this sets rightBlocked); 2 if none. Side neighbours must be
	 * within 1 row. The tile itself never counts, having the same layer and column distance 0. The
	 * result also picks the spark animation in tryMatch.
	 */
	private int tileBlockState(int index) {
		byte tx = boardTiles[index][0];
		byte ty = boardTiles[index][1];
		byte tz = boardTiles[index][2];
		int leftBlocked = 0;
		int rightBlocked = 0;
		int bottomOpen = 0;
		int topOpen = 0;
		for (int i = 0; i < tileCount; ++i) {
			if (boardTiles[i][4] == 1) {
				if (Math.max(boardTiles[i][0], tx)
						- Math.min(boardTiles[i][0], tx) < 2
						&& Math.max(boardTiles[i][1], ty)
								- Math.min(boardTiles[i][1], ty) < 2
						&& tz < boardTiles[i][2]) {
					return 3;
				}
				if (tz == boardTiles[i][2] && boardTiles[i][1] - 1 <= ty
						&& ty <= boardTiles[i][1] + 1 && boardTiles[i][0] + 2 <= tx
						&& tx <= boardTiles[i][0] + 3) {
					rightBlocked = 1;
				}
				if (tz == boardTiles[i][2] && boardTiles[i][1] - 1 <= ty
						&& ty <= boardTiles[i][1] + 1 && boardTiles[i][0] - 3 <= tx
						&& tx <= boardTiles[i][0] - 2) {
					leftBlocked = 1;
				}
				// Stops scanning as soon as both sides are found, so a covering tile later in the
				// array is not reported as 3.
				if (0 != leftBlocked && 0 != rightBlocked) {
					return 4;
				}
			}
		}
		if (0 != leftBlocked) {
			return 1;
		}
		if (0 != rightBlocked) {
			return 0;
		}
		return 2;
	}

	/**
	 * 0, 1 or 2 mean the tile is free: nothing on top and at least one side open.
	 */
	private boolean isBlocked(int index) {
		int blockState = tileBlockState(index);
		if (4 == blockState || 3 == blockState) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing unless both indices are valid and both tiles are free; then equal types at
	 * distinct indices are removed with sparks placed by the drawTiles formula. E.g. tile (4,-6,2)
	 * on 240 x 320 gets x = 40+120+6 = 166, y = -78+160-6 = 76. pendingTile is cleared even when
	 * the types differ.
	 */
	private void tryMatch(int first, int second) {
		if (0 <= first && 0 <= second && false == isBlocked(first)
				&& false == isBlocked(second)) {
			if (first != second
					&& boardTiles[first][3] == boardTiles[second][3]) {
				int firstState = 0;
				int secondState = 0;
				firstState = tileBlockState(first);
				sparkSprites[0].setAnimation(firstState, false);
				int firstX = boardTiles[first][0] * 10 + viewWidth / 2
						+ boardTiles[first][2] * 3;
				int firstY = boardTiles[first][1] * 13 + viewHeight / 2
						- boardTiles[first][2] * 3;
				sparkSprites[0].setPosition(firstX - 0, firstY - 0);
				secondState = tileBlockState(second);
				sparkSprites[1].setAnimation(secondState, false);
				int secondX = boardTiles[second][0] * 10 + viewWidth / 2
						+ boardTiles[second][2] * 3;
				int secondY = boardTiles[second][1] * 13 + viewHeight / 2
						- boardTiles[second][2] * 3;
				sparkSprites[1].setPosition(secondX - 0, secondY - 0);
				boardTiles[first][4] = 0;
				boardTiles[second][4] = 0;
				remainingTiles -= 2;
				moveCursor(1);
				GMIDlet.vibrate(true);
			}
			pendingTile = -1;
		}
	}

	/**
	 * Codes 1, 2, 5, 6 and the digits 2, 4, 6, 8 step the cursor; the digits 1, 3, 7, 9 step
	 * diagonally by two moveCursor calls. A 0 from the tutorial replay only stops vibration.
	 */
	private void handleAction(int action) {
		GMIDlet.vibrate(false);
		switch (action) {
		case 1:
		case 50:
			moveCursor(2);
			return;
		case 2:
		case 52:
			moveCursor(0);
			return;
		case 5:
		case 54:
			moveCursor(1);
			return;
		case 6:
		case 56:
			moveCursor(3);
			return;
		case 49:
			moveCursor(0);
			moveCursor(2);
			return;
		case 51:
			moveCursor(1);
			moveCursor(2);
			return;
		case 55:
			moveCursor(0);
			moveCursor(3);
			return;
		case 57:
			moveCursor(1);
			moveCursor(3);
			return;
		case 8:
		case 53:
			if (0 <= selectedTile) {
				// Second select: the board is snapshotted before the attempt, so * afterwards
				// undoes exactly this pair.
				if (hintPending == true) {
					hintPending = false;
					saveState();
					tryMatch(pendingTile, selectedTile);
					return;
				}
				if (!isBlocked(selectedTile)) {
					hintPending = true;
					pendingTile = selectedTile;
					return;
				}
			}
			break;
		// restoreState reverts to the last snapshot only; pressing it twice gives the same board.
		case 42:
			restoreState();
			break;
		default:
			break;
		}
	}

	/**
	 * The second string passed to each box is a template with the widest text, so the box size
	 * does not change as the numbers change.
	 */
	private void drawInfo(Graphics g) {
		if (!tutorialMode) {
			String first = GMIDlet.texts[11][0] + " " + formatTime();
			MainMenu.drawTextBox(g, first, 4, 4, GMIDlet.texts[11][0]
					+ " 0:00:00", false);
			String second = GMIDlet.texts[11][1] + " " + remainingTiles + "/"
					+ tileCount;
			MainMenu.drawTextBox(g, second, viewWidth / 2, viewHeight - 28,
					GMIDlet.texts[11][1] + " 000/000", true);
		}
	}

	/**
	 * Rows are drawn in index order, so later rows paint over earlier ones; the selected and
	 * pending tiles are redrawn with frame 36 on top. The preview of the selected type moves to
	 * the top right when the cursor is in the lower right (cursorV > 3 and cursorU > 4).
	 */
	private void drawTiles(Graphics g) {
		int x = 0;
		int y = 0;
		for (int i = 0; i < tileCount; ++i) {
			if (boardTiles[i][4] == 1) {
				x = boardTiles[i][0] * 10 + viewWidth / 2 + boardTiles[i][2]
						* 3;
				y = boardTiles[i][1] * 13 + viewHeight / 2 - boardTiles[i][2]
						* 3;
				pieceSprite.drawFrame(g, boardTiles[i][3], x - 0, y - 0);
				if ((selectedTile == i || pendingTile == i) && 4 == state) {
					pieceSprite.drawFrame(g, boardTiles[i][3], (x - 0),
							(y - 0));
					pieceSprite.drawFrame(g, 36, (x - 0), (y - 0));
				}
			}
		}
		if (4 == state) {
			x = cursorU * 10 + viewWidth / 2 + cursorW * 3 + 15;
			y = cursorV * 13 + viewHeight / 2 - cursorW * 3 + 18;
			// Past column 5 the cursor uses frame 38 drawn 17 pixels further left.
			if (5 < cursorU) {
				pieceSprite.drawFrame(g, 38, (x - 0) - 17, (y - 0));
			} else {
				pieceSprite.drawFrame(g, 37, (x - 0), (y - 0));
			}
			if (0 <= selectedTile) {
				if (3 < cursorV && 4 < cursorU) {
					pieceSprite.drawFrame(g, boardTiles[selectedTile][3],
							(viewWidth - 41), (8));
					g.setClip(0, 0, viewWidth, viewHeight);
					g.drawImage(magnifier, (viewWidth - 58), (6),
							(Graphics.TOP | Graphics.LEFT));
				} else {
					pieceSprite.drawFrame(g, boardTiles[selectedTile][3],
							(viewWidth - 41), (viewHeight - 74));
					g.setClip(0, 0, viewWidth, viewHeight);
					g.drawImage(magnifier, (viewWidth - 58), (viewHeight - 76),
							(Graphics.TOP | Graphics.LEFT));
				}
			}
			if (!sparkSprites[0].finished) {
				sparkSprites[0].draw(g);
			}
			if (!sparkSprites[1].finished) {
				sparkSprites[1].draw(g);
			}
		}
	}

	/**
	 * Levels 1, 2, 3 use the 144-, 108- and 72-tile files; levelLoads picks the layout inside the
	 * file and variant picks its type assignment. Any exception leaves boardTiles as it was.
	 */
	private void loadLevel() {
		try {
			Random rnd = new Random();
			int variant = Math.abs(rnd.nextInt()) % 20;
			if (1 == level) {
				if (6 <= levelLoads[0]) {
					levelLoads[0] = 0;
				}
				boardTiles = readLevel("/144.mah", levelLoads[0], variant);
				levelLoads[0]++;
			} else if (2 == level) {
				if (6 <= levelLoads[1]) {
					levelLoads[1] = 0;
				}
				boardTiles = readLevel("/108.mah", levelLoads[1], variant);
				levelLoads[1]++;
			} else if (3 == level) {
				if (6 <= levelLoads[2]) {
					levelLoads[2] = 0;
				}
				boardTiles = readLevel("/72.mah", levelLoads[2], variant);
				levelLoads[2]++;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Every field is nulled after release, so repeated calls, as from state 5 and onHide, skip
	 * what is already freed.
	 */
	private void releaseSprites() {
		if (null != magnifier) {
			magnifier = null;
		}
		if (null != pieceSprite) {
			pieceSprite.release();
		}
		pieceSprite = null;
		if (null != sparkSprites[0]) {
			sparkSprites[0].release();
		}
		sparkSprites[0] = null;
		if (null != sparkSprites[1]) {
			sparkSprites[1].release();
		}
		sparkSprites[1] = null;
		if (null != endingSprites[0]) {
			endingSprites[0].release();
		}
		endingSprites[0] = null;
		if (null != endingSprites[1]) {
			endingSprites[1].release();
		}
		endingSprites[1] = null;
		if (null != endingSprites[2]) {
			endingSprites[2].release();
		}
		endingSprites[2] = null;
	}

	/**
	 * The repaint calls between loads keep the loading screen refreshed during the slow resource
	 * reads.
	 */
	private void loadSprites() {
		try {
			System.gc();
			Thread.yield();
			magnifier = Sprite.loadImage("/magnifying_glass.png");
			MainMenu.repaint();
			pieceSprite = new Sprite("/pieces.fgm");
			sparkSprites[0] = new Sprite("/sparks.spr");
			sparkSprites[1] = new Sprite("/sparks.spr");
			MainMenu.repaint();
			endingSprites = new Sprite[3];
			endingSprites[0] = new Sprite("/mahjong_minnie_win.spr");
			endingSprites[0].setAnimation(0, true);
			MainMenu.repaint();
			endingSprites[1] = new Sprite("/mahjong_minnie_lost.spr");
			endingSprites[1].setAnimation(0, true);
			MainMenu.repaint();
			endingSprites[2] = new Sprite("/mahjong_minnie_tut.spr");
			endingSprites[2].setAnimation(0, true);
			MainMenu.repaint();
			System.gc();
			Thread.yield();
		} catch (Exception e) {
		}
	}

	/**
	 * Layout layout: an int header, a short tile count, then per layout 3 position bytes per tile
	 * followed by 20 type variants of count bytes each, i.e. 23 * count bytes. For 144 tiles one
	 * layout takes 3312 bytes, so offset 2 skips 6624. The same shift is added to every type
	 * before % 35, so equal types stay equal and pairs remain pairs.
	 */
	private byte[][] readLevel(String resourcePath, int offset, int variant) {
		DataInputStream inputStream = null;
		byte[][] tiles = null;
		try {
			Random rnd = new Random();
			int colorShift = Math.abs(rnd.nextInt());
			if (tutorialMode) {
				colorShift = 0;
			}
			if (resourcePath.startsWith("/")) {
				resourcePath = "/j" + resourcePath;
			} else {
				resourcePath = "/j/" + resourcePath;
			}
			System.out.println(resourcePath);
			inputStream = new DataInputStream(getClass().getResourceAsStream(
					resourcePath));
			int magic = inputStream.readInt();
			// file header "MAH1"
			if (magic == 0x4D414831) {
				short count = inputStream.readShort();
				inputStream.skip(offset * (3 * count + 20 * count));
				tileCount = count;
				remainingTiles = count;
				tiles = new byte[tileCount][5];
				for (int i = 0; i < tileCount; ++i) {
					tiles[i][0] = inputStream.readByte();
					tiles[i][1] = inputStream.readByte();
					tiles[i][2] = inputStream.readByte();
					// Every tile starts hidden; revealFreeTiles shows them.
					tiles[i][4] = 0;
				}
				inputStream.skip(variant * tileCount);
				for (int i = 0; i < tileCount; ++i) {
					byte tileType = inputStream.readByte();
					tiles[i][3] = (byte) ((tileType + colorShift) % 35);
				}
			}
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tiles;
	}

	/**
	 * Finds the first free pair of equal type (i from the end, j from the start), makes it the
	 * pending and selected tiles with hintPending set, and moves the cursor onto the selected
	 * tile, so the next select attempts that match.
	 */
	private void highlightPair() {
		for (int i = tileCount - 1; 0 <= i; --i) {
			if (boardTiles[i][4] == 0) {
				continue;
			}
			for (int j = 0; j < tileCount; ++j) {
				if (boardTiles[j][4] == 0 || i == j) {
					continue;
				}
				if (boardTiles[i][3] == boardTiles[j][3]
						&& boardTiles[i][4] == 1 && boardTiles[j][4] == 1
						&& !isBlocked(i) && !isBlocked(j)) {
					if (pendingTile != i && selectedTile != j) {
						++hintCount;
					}
					pendingTile = i;
					selectedTile = j;
					hintPending = true;
					cursorU = boardTiles[selectedTile][0];
					cursorV = boardTiles[selectedTile][1];
					cursorW = boardTiles[selectedTile][2];
					return;
				}
			}
		}
	}

	/**
	 * Returns false once the board is won, so the stuck check in updateTimer never fires after a
	 * win. The search is the one in highlightPair, with an isBlocked scan per candidate, and it
	 * runs on every play tick.
	 */
	private boolean noPairsLeft() {
		boolean result = true;
		if (noMovesLeft == true) {
			return false;
		}
		for (int i = tileCount - 1; 0 <= i; --i) {
			if (boardTiles[i][4] == 0) {
				continue;
			}
			for (int j = 0; j < tileCount; ++j) {
				if (boardTiles[j][4] == 0 || i == j) {
					continue;
				}
				if (boardTiles[i][3] == boardTiles[j][3]
						&& boardTiles[i][4] == 1 && boardTiles[j][4] == 1
						&& !isBlocked(i) && !isBlocked(j)) {
					return false;
				}
			}
		}
		return result;
	}

	/**
	 * E.g. 3,725,000 ms gives h = 1, m = 125000 / 60000 = 2, s = 5000 / 1000 = 5, i.e. "1:02:05";
	 * hours are not padded.
	 */
	private String formatTime() {
		long h = elapsedMillis / 3600000L;
		long m = (elapsedMillis - h * 3600000L) / 60000L;
		long s = (elapsedMillis - (h * 3600000L + m * 60000L)) / 1000L;
		String minStr = 10L <= m ? String.valueOf(m) : "0" + m;
		String secStr = 10L <= s ? String.valueOf(s) : "0" + s;
		return h + ":" + minStr + ":" + secStr;
	}

	/**
	 * Only the clock box is marked dirty, sized from a padded template so the whole time string is
	 * covered.
	 */
	private void updateClock() {
		elapsedMillis = System.currentTimeMillis() - startTime;
		String testString = GMIDlet.texts[11][0] + "X 0:00:00" + " X";
		MainMenu.smallFont.stringWidth(testString);
		int width = MainMenu.smallFont.stringWidth(testString);
		int height = 0;
		height = MainMenu.smallFont.height;
		markDirty(4, 4, width, height);
	}

	/**
	 * Keeps elapsedMillis continuous: with 5000 ms elapsed, startTime becomes now minus 5000 and
	 * updateClock resumes from 5000.
	 */
	private void resetClock() {
		startTime = System.currentTimeMillis() - elapsedMillis;
	}

	/**
	 * Fixed 72-tile layout ordered by layer; every type is already below 35, so the % 35 pass
	 * leaves them unchanged.
	 */
	private void loadTutorial() {
		tutorialStep = 0;
		MainMenu.setTextPages(GMIDlet.texts[27][tutorialStep], true);
		tileCount = 72;
		boardTiles = new byte[][] {
				// 0=U 1=V 2=W 3=type 4=available
				{ 8, -7, 0, 26, 0 }, { 6, -8, 0, 21, 0 }, { 8, -5, 0, 13, 0 },
				{ 4, -8, 0, 12, 0 }, { 6, -6, 0, 10, 0 }, { 4, -6, 0, 11, 0 },
				{ 6, -4, 0, 4, 0 }, { 2, -7, 0, 10, 0 }, { 4, -4, 0, 23, 0 },
				{ 0, -7, 0, 10, 0 }, { 2, -5, 0, 6, 0 }, { -2, -7, 0, 6, 0 },
				{ 0, -5, 0, 11, 0 }, { -4, -7, 0, 15, 0 },
				{ -2, -5, 0, 15, 0 }, { -6, -8, 0, 27, 0 },
				{ -4, -5, 0, 14, 0 }, { -8, -8, 0, 28, 0 },
				{ -6, -6, 0, 23, 0 }, { -8, -6, 0, 27, 0 },
				{ -6, -4, 0, 28, 0 }, { -10, -7, 0, 12, 0 },
				{ -8, -4, 0, 14, 0 }, { -6, -2, 0, 13, 0 },
				{ -10, -5, 0, 20, 0 }, { -8, -2, 0, 34, 0 },
				{ -6, 0, 0, 19, 0 }, { -5, 2, 0, 0, 0 }, { -8, 0, 0, 33, 0 },
				{ -7, 2, 0, 4, 0 }, { -5, 4, 0, 7, 0 }, { -9, 2, 0, 29, 0 },
				{ -7, 4, 0, 9, 0 }, { -6, 6, 0, 21, 0 }, { -9, 4, 0, 10, 0 },
				{ -8, 6, 0, 28, 0 }, { 7, -6, 1, 17, 0 }, { 5, -7, 1, 2, 0 },
				{ 5, -5, 1, 10, 0 }, { 3, -6, 1, 14, 0 }, { 1, -6, 1, 33, 0 },
				{ -1, -6, 1, 14, 0 }, { -3, -6, 1, 28, 0 },
				{ -5, -6, 1, 19, 0 }, { -7, -7, 1, 34, 0 },
				{ -9, -7, 1, 13, 0 }, { -7, -5, 1, 0, 0 }, { -9, -5, 1, 2, 0 },
				{ -7, -3, 1, 29, 0 }, { -7, -1, 1, 9, 0 }, { -7, 1, 1, 26, 0 },
				{ -6, 3, 1, 33, 0 }, { -8, 3, 1, 7, 0 }, { -7, 5, 1, 20, 0 },
				{ 6, -6, 2, 24, 0 }, { 4, -6, 2, 2, 0 }, { 2, -6, 2, 0, 0 },
				{ 0, -6, 2, 2, 0 }, { -2, -6, 2, 10, 0 },
				{ -4, -6, 2, 33, 0 }, { -6, -6, 2, 0, 0 },
				{ -8, -6, 2, 13, 0 }, { -7, -4, 2, 2, 0 }, { -7, -2, 2, 25, 0 },
				{ -7, 0, 2, 25, 0 }, { -7, 2, 2, 16, 0 }, { -7, 4, 2, 2, 0 },
				{ -3, -6, 3, 25, 0 }, { -5, -6, 3, 17, 0 },
				{ -7, -5, 3, 16, 0 }, { -7, -3, 3, 25, 0 },
				{ -7, -1, 3, 24, 0 } };
		for (int i = 0; i < boardTiles.length; ++i) {
			boardTiles[i][3] %= 35;
		}
		tutorialStep = 0;
	}

	/**
	 * The page shown is the new step minus one, so reaching step 1 shows page 0; past the end of
	 * the pages the text is left as it was.
	 */
	private void advanceTutorial() {
		++tutorialStep;
		int idx = tutorialStep - 1;
		if (idx < GMIDlet.texts[27].length) {
			MainMenu.setTextPages(GMIDlet.texts[27][idx], true);
		}
		MainMenu.setSoftkeys(0, 1);
		tutorialWaiting = false;
		idleTicks = 0;
	}

	/**
	 * Step 0 advances after 7 calls; step 1 waits for a confirm; steps 2 to 7 replay the hint keys
	 * after a confirm; step 8 ends the screen on confirm. Step 6 also points out a free pair on
	 * every call.
	 */
	private void tutorialStep(int keyCode) {
		MainMenu.moveTextPage(keyCode);
		// indices into the key table of tutorialInput, replayed per step
		byte[][] hintSeqs = new byte[][] { new byte[] {}, new byte[] {},
				new byte[] { 4, 4, 4, 4, 4, 4, 4, 4, 2, 5, 2, 2 },
				new byte[] { 2, 2, 2, 2, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
						5 }, new byte[] { 4, 4, 4, 5 }, new byte[] { 5 },
				new byte[] {}, new byte[] { 5 }, new byte[] {} };
		int idx = 0;
		int delay = 0;
		switch (tutorialStep) {
		case 0:
			++idleTicks;
			if (6 < idleTicks) {
				advanceTutorial();
				return;
			}
			break;
		case 1:
			tutorialInput(keyCode, 3, 16, hintSeqs[tutorialStep], 0);
			return;
		case 2:
			tutorialInput(keyCode, 3, 26, hintSeqs[tutorialStep], 1);
			return;
		case 3:
			tutorialInput(keyCode, 3, 16, hintSeqs[tutorialStep], 1);
			return;
		case 4:
			tutorialInput(keyCode, 3, 16, hintSeqs[tutorialStep], 1);
			return;
		case 5:
			tutorialInput(keyCode, 3, 16, hintSeqs[tutorialStep], 1);
			return;
		case 6:
			tutorialInput(keyCode, 3, 16, hintSeqs[tutorialStep], 1);
			highlightPair();
			return;
		case 7:
			tutorialInput(keyCode, 3, 16, hintSeqs[tutorialStep], 1);
			return;
		case 8:
			tutorialInput(keyCode, 3, 16, hintSeqs[tutorialStep], 2);
			return;
		default:
			break;
		}
	}

	private void endGame() {
		state = 5;
	}

	/**
	 * pressable maps hint indices to key codes: 4 gives 52 (left), 2 gives 50 (up), 6 gives 54
	 * (right), 5 gives 53 (select). In mode 1 one key is pressed every speed ticks, and the step
	 * advances after delay more ticks. E.g. {4,4,4,5} with speed 3 and delay 16: keys at ticks 3,
	 * 6, 9, 12, then advance at tick 29.
	 */
	private void tutorialInput(int keyCode, int speed, int delay, byte[] hints,
			int mode) {
		int[] pressable = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
				42, 35, 2, 5, 1, 6 };
		switch (mode) {
		case 0:
		case 2:
			if (keyCode == Keys.select || 8 == keyCode
					|| 53 == keyCode) {
				if (2 == mode) {
					state = 5;
				} else {
					advanceTutorial();
				}
			}
			if (keyCode == Keys.back) {
				endGame();
				return;
			}
			break;
		case 1:
			if ((keyCode == Keys.select || 8 == keyCode
					|| 53 == keyCode) && !tutorialWaiting) {
				tutorialWaiting = true;
				MainMenu.setSoftkeys(-1, -1);
			}
			if (keyCode == Keys.back && false == tutorialWaiting) {
				endGame();
			}
			if (tutorialWaiting) {
				++idleTicks;
				int key = 0;
				int hintIdx = 0;
				// Ticks below speed give hintIdx 0, but then idleTicks % speed is nonzero, so
				// hints[-1] is never read.
				if ((hintIdx = idleTicks / speed) <= hints.length) {
					if (0 == idleTicks % speed) {
						key = pressable[hints[hintIdx - 1]];
					}
				} else if (delay + hints.length * speed < idleTicks) {
					advanceTutorial();
				}
				handleAction(key);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The text frame is hidden while a replay runs and before step 0 is left; the guide sprite
	 * animates on every paint.
	 */
	private void drawTutorialPanel(Graphics g) {
		if (false == tutorialWaiting && 0 < tutorialStep) {
			MainMenu.drawPageFrame(g, 103, viewHeight - 85);
		}
		endingSprites[2].paint(g, 22, viewHeight - 20);
		endingSprites[2].update();
	}

	private void showMessage() {
		MainMenu.setSoftkeys(0, -1);
		MainMenu.setTextPages(GMIDlet.texts[22][0], true);
	}

	private void pollInput(int keyCode) {
		MainMenu.moveTextPage(keyCode);
	}

	private void drawWinPanel(Graphics g) {
		MainMenu.drawPageFrame(g, 90, viewHeight - 78);
		endingSprites[0].paint(g, 22, viewHeight - 20);
		endingSprites[0].update();
	}

	/**
	 * The text depends on the tier just reached; updateTimer increments tier after this call.
	 */
	private void showResultMessage() {
		MainMenu.setSoftkeys(0, -1);
		MainMenu.setTextPages(GMIDlet.texts[25][tier], true);
	}

	/**
	 * Also checks the second key sequence, which sets elapsedMillis exactly to the tier's limit;
	 * since the tests are strict, the limit trips on the next tick. Tier 2 has no time limit here.
	 * When no free pair remains, tier is forced to 2, the text for tier 2 is shown and tier
	 * becomes 3, so confirming it sets skipWait and stops all these checks.
	 */
	private void updateTimer(int keyCode) {
		if (skipWait) {
			return;
		}
		if (lastKey2 != keyCode && 0 != keyCode) {
			lastKey2 = keyCode;
			inputSeq2[matchIndex2] = keyCode;
			if (inputSeq2[matchIndex2] == expectedSeq2[matchIndex2]) {
				++matchIndex2;
				if (matchIndex2 >= expectedSeq2.length) {
					matchIndex2 = 0;
					if (0 == tier) {
						elapsedMillis = 420000;
					}
					if (1 == tier) {
						elapsedMillis = 900000;
					}
					if (2 == tier) {
						elapsedMillis = 2700000;
					}
					resetClock();
				}
			} else {
				matchIndex2 = 0;
			}
		}
		if (0 == tier && 420000L < elapsedMillis) {
			timeUp = true;
		}
		if (1 == tier && 900000L < elapsedMillis) {
			timeUp = true;
		}
		if (noPairsLeft()) {
			timeUp = true;
			tier = 2;
		}
		if (true == timeUp) {
			GMIDlet.vibrate(true);
			showResultMessage();
			++tier;
		}
	}

	/**
	 * The first five calls are ignored so a key still held does not dismiss the panel. Time spent
	 * on the panel is dropped because resetClock rebases from the value frozen when it appeared.
	 */
	private void handleEnd(int keyCode) {
		++idleCount;
		if (idleCount < 6) {
			return;
		}
		MainMenu.moveTextPage(keyCode);
		if (keyCode == Keys.select || 8 == keyCode
				|| 53 == keyCode) {
			timeUp = false;
			if (3 <= tier) {
				skipWait = true;
			}
			MainMenu.setSoftkeys(9, 4);
			idleCount = 0;
			resetClock();
		}
	}

	private void drawLosePanel(Graphics g) {
		if (true == timeUp) {
			MainMenu.drawPageFrame(g, 92, viewHeight - 85);
			endingSprites[1].paint(g, 22, viewHeight - 20);
			endingSprites[1].update();
		}
	}

	/**
	 * Copies byte by byte into the separate savedTiles rows, so later moves do not change the
	 * snapshot; elapsed time is not part of it.
	 */
	private void saveState() {
		savedRemaining = remainingTiles;
		savedSelected = selectedTile;
		savedPendingTile = pendingTile;
		savedPending = hintPending;
		savedCursorU = cursorU;
		savedCursorV = cursorV;
		savedCursorW = cursorW;
		for (int i = 0; i < boardTiles.length; ++i) {
			for (int j = 0; j < boardTiles[i].length; ++j) {
				savedTiles[i][j] = boardTiles[i][j];
			}
		}
	}

	private void restoreState() {
		remainingTiles = savedRemaining;
		selectedTile = savedSelected;
		pendingTile = savedPendingTile;
		hintPending = savedPending;
		cursorU = savedCursorU;
		cursorV = savedCursorV;
		cursorW = savedCursorW;
		for (int i = 0; i < boardTiles.length; ++i) {
			for (int j = 0; j < boardTiles[i].length; ++j) {
				boardTiles[i][j] = savedTiles[i][j];
			}
		}
	}

	/**
	 * Returns false and reports nothing when no game is stored (savedGames[2] is 0). Otherwise it
	 * reports a win only for resultKind 0 and passes the time only when the board was cleared,
	 * else -1.
	 */
	private boolean notifyResult() {
		if (GMIDlet.savedGames[2] == 0) {
			return false;
		}
		switch (resultKind) {
		case 0:
			GMIDlet.recordResult(2, true,
					true == noMovesLeft ? elapsedMillis : -1L);
			break;
		case 1:
			GMIDlet.recordResult(2, false,
					true == noMovesLeft ? elapsedMillis : -1L);
			break;
		case 2:
			GMIDlet.recordResult(2, false,
					true == noMovesLeft ? elapsedMillis : -1L);
			break;
		default:
			break;
		}
		return true;
	}

	public final boolean isDirty() {
		return (dirty);
	}

	/**
	 * paint compares the width and height with the view size to tell a full redraw from a
	 * clock-only one.
	 */
	public final void markFullDirty() {
		dirtyX = 0;
		dirtyY = 0;
		dirtyWidth = viewWidth;
		dirtyHeight = viewHeight;
		dirty = true;
	}

	/**
	 * Replaces, rather than enlarges, any rectangle recorded earlier.
	 */
	public final void markDirty(int posX, int posY, int dirtyW, int dirtyH) {
		dirtyX = posX;
		dirtyY = posY;
		dirtyWidth = dirtyW;
		dirtyHeight = dirtyH;
		dirty = true;
	}

	public final void clearDirty() {
		dirty = false;
	}

	public final int getDirtyX() {
		return (dirtyX);
	}

	public final int getDirtyY() {
		return (dirtyY);
	}

	public final int getDirtyWidth() {
		return (dirtyWidth);
	}

	public final int getDirtyHeight() {
		return (dirtyHeight);
	}
}
