/*
 * Drives a MIDP full-screen canvas through a fixed sequence of states from one loop thread. State
 * 0 loads the logo data, 1 plays a particle intro, 2 slides the logo in, 3 creates and loads
 * fonts, sounds and screens one step per tick, 4 runs the stage, 5 runs play on one of two
 * screens, and 6 ends the loop. run() calls updateState and then forces a synchronous repaint,
 * which renderState dispatches on the same state value, with a 120 ms frame budget. Key events
 * arrive on the UI thread, build up in keyStates and are latched into heldKeys once per tick, so
 * static key queries see a stable value during an update. Static helpers give the other game
 * classes resource reading under the /b prefix, clipped sprite drawing and vibration.
 */
package game2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Tickable {

	/**
	 * Set by the constructor; the static methods that use it fail if no canvas has been created
	 * yet.
	 */
	private static GameCanvas instance = null;
	private static GameScreen2 titleScreen = null;
	private static GameScreen gameScreen = null;
	private static BombermanCanvas stage = null;
	private static BitmapFont smallFont = null;
	private static BitmapFont largeFont = null;
	private static SoundPlayer imageBank = null;
	public static int frameCount = 0;

	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Current step of the state machine (0 to 6); read by both updateState and renderState.
	 */
	private int state = 0;
	private int initStep = 0;
	private boolean running = false;
	private Image[] logoImages = new Image[2];
	/**
	 * Index 0 collects keys pressed since the last tick, 1 keys currently down, 2 keys released
	 * since the last tick; all are written by the key callbacks.
	 */
	private static int[] keyStates = new int[3];
	private static int[] prevKeyStates = new int[3];
	/**
	 * Snapshot of keyStates[1] taken at the start of each tick; every key query reads only this.
	 */
	private static int heldKeys;
	private boolean paused = false;
	/**
	 * Gate for paint(): set before each loop repaint or by requestRepaint, cleared once a frame
	 * has been painted.
	 */
	private static boolean needsRepaint = false;
	private String leftLabel = "";
	private String rightLabel = "";
	private int slideOffset = 0;

	private int particleCount = 0;
	private int activeCount = 0;
	private int logoWidth;
	private int logoHeight;
	private int[] pixelColors;
	private int[] pixelSizes;
	private int[] pixelOrder;
	private boolean started = false;
	private long startTime = -1L;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	/**
	 * Clip saved by saveClip; clipTo intersects against it, and restoreClip puts it back.
	 */
	private static int clipHeight;

	public GameCanvas() {
		instance = this;
		setFullScreenMode(true);
	}

	public final void paint(Graphics g) {
		// System-triggered repaints that arrive between frames draw nothing, because the flag is
		// only set by the loop or by requestRepaint.
		if (!needsRepaint) return;
		try {
			if (running) {
				// screenWidth is fixed when run() starts; if the width later differs, the game
				// stays paused and only the boot screen is drawn until the width matches again.
				if (screenWidth != getWidth()) {
					paused = true;
					if (null != stage) {
						BombermanCanvas.drawBootScreen(g, getWidth(), getHeight());
					}
					return;
				}
				paused = false;
				renderState(g);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		needsRepaint = false;
	}

	public final void hideNotify() {
		if (paused) return;
		handlePause();
	}

	public final void showNotify() {
	}

	public final void run() {
		screenWidth = getWidth();
		screenHeight = getHeight();

		try {
			running = true;
			// The frame counter restarts once it reaches 0xFFFFFF.
			outer: while (true) {
				frameCount = 0;
				while (running) {
					needsRepaint = true;
					// While paused the loop only repaints each pass, so state, frameCount and keys
					// do not advance and no sleep happens.
					if (paused) {
						repaint();
						serviceRepaints();
						continue;
					}
					long currentTimeMillis = System.currentTimeMillis();
					updateState();
					repaint();
					serviceRepaints();
					// Sleeps for whatever is left of the 120 ms frame; if update and paint took
					// 150 ms the argument is -30, and sleepFor just yields.
					sleepFor(120L - (System.currentTimeMillis() - currentTimeMillis));
					frameCount++;
					if (16777215 <= frameCount) continue outer;
				}
				GMIDlet.quit();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public static void requestRepaint() {
		needsRepaint = true;
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * Called when the canvas is hidden. During play it resumes the active screen or restarts the
	 * round with true and forces state 5; on the stage (state 4) it pauses the stage.
	 */
	private void handlePause() {
		if (null == stage) {
			return;
		}
		if (stage.solidBackground) {
			if (stage.effectSource) {
				gameScreen.resume();
			} else {
				titleScreen.beginRound(true);
			}
			state = 5;
			return;
		}
		if (4 == state) {
			stage.pause();
		}
	}

	private static void sleepFor(long millis) {
		try {
			if (0L < millis) {
				Thread.sleep(millis);
				return;
			}
			Thread.yield();
		} catch (Exception unused) {
		}
	}

	/**
	 * Any load failure is swallowed and state still moves to 1, so logoImages may hold nulls;
	 * drawLogo skips drawing when the base image is null.
	 */
	private void loadLogo() {
		try {
			loadLogoPixels();
			String path = "/h00.png";
			// A leading slash gives the prefix "/b", so "/h00.png" becomes "/b/h00.png".
			String fullPath = path = new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString();
			System.out.println(path);
			logoImages[0] = Image.createImage(fullPath);
			String path2 = "/h01.png";
			String fullPath2 = path2 = new StringBuffer(path2.startsWith("/") ? "/b" : "/b/").append(path2).toString();
			System.out.println(path2);
			logoImages[1] = Image.createImage(fullPath2);
		} catch (Exception unused) {
		}
		state = 1;
	}

	private void updateState() {
		try {
			// Latching keys first means every state handler in this tick sees the same heldKeys.
			shiftKeyState();
			switch (state) {
				case 0:
					loadLogo();
					break;
				case 1:
					updateIntro();
					break;
				case 2:
					updateSlide();
					break;
				case 3:
					initGame();
					break;
				case 4:
					updateStage();
					break;
				case 5:
					updateGame();
					break;
				case 6:
					stopLoop();
					// Stopping ends the inner while in run(), which then calls GMIDlet.quit().
					return;
				default:
					return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void renderState(Graphics g) {
		try {
			switch (state) {
				case 0:
				// States 0 and 3 only load data, so nothing is drawn and the previous frame stays
				// on screen.
				case 3:
					return;
				case 1:
					renderIntro(g);
					return;
				case 2:
					renderLogo(g);
					return;
				case 4:
					renderStage(g);
					return;
				case 5:
					renderGame(g);
					break;
				default:
					return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void renderIntro(Graphics g) {
		drawParticles(g);
	}

	private void renderLogo(Graphics g) {
		drawLogo(g, logoImages[0], logoImages[1]);
	}

	private static void renderStage(Graphics g) {
		stage.paint(g);
	}

	private static void renderGame(Graphics g) {
		if (stage.effectSource) {
			gameScreen.paint(g);
			return;
		}
		titleScreen.render(g);
	}

	private void updateIntro() {
		// The 2 s hold counts from the frame on which drawParticles saw every pixel shrink to size
		// 1; the pixel arrays are then released.
		if (started && 2000L < System.currentTimeMillis() - startTime) {
			state = 2;
			clearPixels();
		}
	}

	private void updateSlide() {
		// With a width of 240 the offset grows by 8 per tick and must pass 240 + 80 = 320, which
		// takes 41 ticks, about 4.9 s at 120 ms each.
		slideOffset += screenWidth / 30;
		if (screenWidth + (screenWidth / 3) < slideOffset) {
			state = 3;
			logoImages = null;
		}
	}

	/**
	 * Does one load step per tick, so the loop keeps running between loads; objects are created in
	 * step 0, and step 5 needs every earlier load before it wires stage, fonts and sound player
	 * into both screens.
	 */
	private void initGame() {
		switch (initStep) {
			case 0:
				stage = new BombermanCanvas();
				smallFont = new BitmapFont();
				largeFont = new BitmapFont();
				imageBank = new SoundPlayer();
				gameScreen = new GameScreen();
				titleScreen = new GameScreen2();
				initStep++;
				return;
			case 1:
				smallFont.load("/sfont.png", "/sfont.xft");
				initStep++;
				return;
			case 2:
				largeFont.load("/lfont.png", "/lfont.xft");
				initStep++;
				return;
			case 3:
				imageBank.loadSources(Tickable.soundPaths);
				initStep++;
				return;
			case 4:
				stage.loadMenuImages();
				initStep++;
				return;
			case 5:
				stage.init(largeFont, smallFont, imageBank, screenWidth, screenHeight);
				gameScreen.attach(stage, imageBank, screenWidth, screenHeight);
				titleScreen.init(stage, largeFont, smallFont, imageBank, screenWidth, screenHeight);
				state = 4;
				return;
			default:
				return;
		}
	}

	private void updateStage() {
		stage.update();
		// solidBackground switches into play; effectSource picks which screen is used.
		if (stage.solidBackground) {
			if (stage.effectSource) {
				gameScreen.loadResources();
				gameScreen.layoutScreen();
			} else {
				titleScreen.startLevel(stage.gameMode);
				titleScreen.resetGame();
			}
			GameCanvas target = this;
			state = 5;
			return;
		}
		// An exit request moves to state 6, and stopLoop runs on the next tick.
		if (!stage.exitRequested) {
			return;
		}
		GameCanvas target2 = this;
		state = 6;
	}

	private void updateGame() {
		// Once solidBackground goes false, memory is collected and control returns to the stage.
		if (stage.solidBackground) {
			if (stage.effectSource) {
				gameScreen.tick();
				return;
			}
			titleScreen.update();
			return;
		}
		System.gc();
		state = 4;
	}

	private void stopLoop() {
		running = false;
	}

	/**
	 * Tests the snapshot taken at the start of the tick; a key pressed and released within one
	 * tick has already been cleared from keyStates[1], so it never shows here.
	 */
	public static boolean isKeyHeld(int keyMask) {
		return (keyMask & heldKeys) != 0;
	}

	/**
	 * A match clears all key state, so any further query in the same tick returns false, for this
	 * key or any other.
	 */
	public static boolean consumeKeyPress(int keyMask) {
		boolean pressed;
		if (pressed = (keyMask & heldKeys) != 0) {
			clearKeyState();
		}
		return pressed;
	}

	public static int getKeyBits() {
		return heldKeys;
	}

	private static void shiftKeyState() {
		for (int idx = 0; idx < 3; idx++) {
			prevKeyStates[idx] = keyStates[idx];
		}
		// Pressed and released bits are cleared after copying, but held bits in keyStates[1] carry
		// over until keyReleased removes them.
		heldKeys = prevKeyStates[1];
		keyStates[0] = 0;
		keyStates[2] = 0;
	}

	public static void clearKeyState() {
		for (int idx = 0; idx < 3; idx++) {
			prevKeyStates[idx] = 0;
			keyStates[idx] = 0;
		}
		heldKeys = 0;
	}

	public final void keyPressed(int keyCode) {
		// Keys are ignored while paused, so presses made during a width mismatch are lost.
		if (paused) return;
		int mapped = mapKey(keyCode);
		keyStates[0] |= mapped;
		keyStates[1] |= mapped;
		// Each mapped key is also fed to the cheat check of the screen that effectSource currently
		// selects.
		if (null != stage && stage.effectSource) {
			if (null != gameScreen) {
				gameScreen.checkCheatCode(mapped);
			}
		} else if (null != titleScreen) {
			titleScreen.checkCheatCode(mapped);
		}
	}

	public final void keyReleased(int keyCode) {
		if (paused) return;
		int mapped = mapKey(keyCode);
		keyStates[2] |= mapped;
		keyStates[1] &= ~mapped;
	}

	private void setSoftLabel(int keyCode, String text) {
		if (null == text) {
			text = "";
		}
		if (keyCode == -6) {
			leftLabel = text;
			return;
		}
		if (keyCode == -7) {
			rightLabel = text;
		}
	}

	public static void setSoftLabels(String leftText, String rightText) {
		instance.setSoftLabel(-6, leftText);
		instance.setSoftLabel(-7, rightText);
	}

	/**
	 * Returns null for any code other than -6 and -7.
	 */
	public static String getSoftLabel(int keyCode) {
		if (keyCode == -6) {
			return instance.leftLabel;
		}
		if (keyCode == -7) {
			return instance.rightLabel;
		}
		return null;
	}

	/**
	 * Returns one bit per key so several keys can be OR-ed into a mask. Digits, '*' and '#' (codes
	 * 48 to 57, 42, 35) get fixed bits from 256 upward, and other keys fall back to the MIDP game
	 * actions UP, LEFT, RIGHT, DOWN and FIRE; an unmapped key gives 0.
	 */
	private int mapKey(int keyCode) {
		if (keyCode == -6) {
			return 262144;
		}
		if (keyCode == -7) {
			return 524288;
		}
		switch (keyCode) {
			case 35:
				return 64;
			case 42:
				return 128;
			case 48:
				return 256;
			case 49:
				return 512;
			case 50:
				return 1024;
			case 51:
				return 2048;
			case 52:
				return 4096;
			case 53:
				return 8192;
			case 54:
				return 16384;
			case 55:
				return 32768;
			case 56:
				return 65536;
			case 57:
				return 131072;
			default:
				int action = 0;
				try {
					action = getGameAction(keyCode);
				} catch (Exception unused) {
				}
				switch (action) {
					case 1:
						return 4;
					case 2:
						return 2;
					case 5:
						return 8;
					case 6:
						return 16;
					case 8:
						return 32;
					default:
						return 0;
				}
		}
	}

	private void drawLogo(Graphics g, Image base, Image overlay) {
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (null == base) {
			return;
		}
		int x = (screenWidth - base.getWidth()) / 2;
		int y = (screenHeight - base.getHeight()) / 2;
		g.drawImage(base, x, y, 20);
		if (null != overlay) {
			// The overlay's right edge sits at x + slideOffset, so it slides in from the left of
			// the logo as the offset grows.
			g.drawImage(overlay, x - overlay.getWidth() + slideOffset, y, 20);
		}
		// These white rectangles mask everything right of the sliding edge and the margins around
		// the logo, so the base is revealed only up to x + slideOffset.
		g.fillRect(x + slideOffset, y, screenWidth + 10, base.getHeight());
		g.fillRect(0, y, x, base.getHeight());
		g.fillRect(screenWidth - x, y, x, base.getHeight());
		g.fillRect(0, y + base.getHeight(), screenWidth, screenHeight - y);
	}

	/**
	 * Adds the /b prefix and reads the whole resource into memory; a read error returns null.
	 */
	private byte[] readResource(String path) {
		Class cls = getClass();
		String fullPath = path;
		fullPath = new StringBuffer(fullPath.startsWith("/") ? "/b" : "/b/").append(fullPath).toString();
		System.out.println(fullPath);
		InputStream resourceAsStream = cls.getResourceAsStream(fullPath);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count = 0;
		try {
			int read;
			while ((read = resourceAsStream.read(buffer)) != -1) {
				stream.write(buffer, 0, read);
			}
		} catch (Exception unused) {
			return null;
		}
		try {
			resourceAsStream.close();
		} catch (Exception unused2) {
		}
		return stream.toByteArray();
	}

	// Reads width and height as big-endian ints, followed by one ARGB int per pixel.
	private void loadLogoPixels() {
		try {
			int pos = 0;
			// 8 header bytes, then 4 bytes per pixel; pos is advanced once per header byte so the
			// pixel loop starts at offset 8.
			byte[] data = readResource("lm_logo.png");
			pos++;
			logoWidth = (data[0] & 255) << 24;
			pos++;
			logoWidth |= (data[1] & 255) << 16;
			pos++;
			logoWidth |= (data[2] & 255) << 8;
			pos++;
			logoWidth |= data[3] & 255;
			pos++;
			logoHeight = (data[4] & 255) << 24;
			pos++;
			logoHeight |= (data[5] & 255) << 16;
			pos++;
			logoHeight |= (data[6] & 255) << 8;
			pos++;
			logoHeight |= data[7] & 255;
			pixelColors = new int[logoWidth * logoHeight];
			pixelSizes = new int[logoWidth * logoHeight];
			pixelOrder = new int[logoWidth * logoHeight];
			int[] indexes = new int[logoWidth * logoHeight];
			int px = 0;
			while (pos < data.length) {
				pixelColors[px] = (data[pos++] & 255) << 24;
				pixelColors[px] |= (data[pos++] & 255) << 16;
				pixelColors[px] |= (data[pos++] & 255) << 8;
				pixelColors[px] |= data[pos++] & 255;
				px++;
			}
			activeCount = 0;
			for (int p = 0; p < pixelColors.length; p++) {
				int rgb = pixelColors[p] & 16777215;
				pixelSizes[p] = -1;
				// Only pixels whose RGB is neither black nor white become particles; the rest keep
				// size -1 and, being absent from pixelOrder, are never drawn.
				if (rgb != 0 && rgb != 16777215) {
					pixelOrder[activeCount] = p;
					indexes[activeCount] = p;
					activeCount++;
				}
			}
			Random random = new Random();
			particleCount = activeCount;
			int fillIdx = 0;
			// Gives each particle a rank in shuffled order by picking an entry from indexes and
			// closing the gap. The start size is 32 plus rank/16, so ranks 0 to 15 start at 32 and
			// rank 100 starts at 38, which delays when later pixels appear.
			while (fillIdx < activeCount) {
				int remaining;
				if ((remaining = particleCount - 1) <= 0) {
					remaining = 1;
				}
				int pick = Math.abs(random.nextInt()) % remaining;
				pixelSizes[indexes[pick]] = 32 + (fillIdx >> 4);
				for (int shiftIdx = pick; shiftIdx < particleCount - 1; shiftIdx++) {
					indexes[shiftIdx] = indexes[shiftIdx + 1];
				}
				fillIdx++;
				particleCount--;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearPixels() {
		pixelColors = null;
		pixelSizes = null;
		pixelOrder = null;
	}

	private void drawParticles(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int allDone = 1;
		for (int idx = 0; idx < activeCount; idx++) {
			int p = pixelOrder[idx];
			int size;
			// Each frame shrinks a size by 4, down to 1. A start size of 32 is drawn at 28 on the
			// first frame and reaches 1 after 8 frames; allDone stays 1 only when nothing shrank
			// this frame.
			if ((size = pixelSizes[p]) > 1) {
				size -= 4;
				if (size < 1) {
					size = 1;
				}
				allDone = 0;
			}
			pixelSizes[p] = size;
			// Size 33 and up is not drawn yet, so a pixel starting at 38 first appears at 30.
			if (size < 33) {
				int originX = (screenWidth - logoWidth * size) >> 1;
				// The logo is scaled by size and centred, with the vertical centre moved down by
				// about 10 pixels.
				int originY = (screenHeight + 21 - logoHeight * size) >> 1;
				int px = originX + (p % logoWidth) * size;
				int py = originY + (p / logoWidth) * size;
				if (px > -size && py > -size && px < screenWidth && py < screenHeight) {
					g.setColor(pixelColors[p] & 16777215);
					if (1 < size) {
						g.fillArc(px, py, size * 3, size * 3, 0, 360);
					} else {
						g.fillRect(px, py, size, size);
					}
				}
			}
		}
		if (!started && allDone != 0) {
			started = true;
			startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Adds the /b prefix, then reads and discards a leading int before returning the stream; the
	 * caller reads images with readImage and must close the stream through closeStream.
	 */
	public static DataInputStream openResource(String path) throws Exception {
		Object obj = null;
		Class cls = GMIDlet.instance.getClass();
		String fullPath = path;
		fullPath = new StringBuffer(fullPath.startsWith("/") ? "/b" : "/b/").append(fullPath).toString();
		System.out.println(fullPath);
		DataInputStream stream;
		(stream = new DataInputStream(cls.getResourceAsStream(fullPath))).readInt();
		return stream;
	}

	public static Image readImage(DataInputStream stream) throws Exception {
		int length;
		// Each image is stored as an int byte count followed by that many encoded image bytes.
		byte[] data = new byte[length = stream.readInt()];
		stream.readFully(data);
		return Image.createImage(data, 0, length);
	}

	public static void closeStream(DataInputStream stream) throws Exception {
		if (null != stream) {
			stream.close();
		}
	}

	private static void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	private static void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Intersects the requested rectangle with the saved clip. It returns false only when that
	 * overlap has negative width or height, so an overlap of zero still sets an empty clip.
	 */
	private static final boolean clipTo(Graphics g, int x, int y, int w, int h) {
		int left = Math.max(x, clipX);
		int top = Math.max(y, clipY);
		int right = Math.min(x + w, clipX + clipWidth);
		int bottom = Math.min(y + h, clipY + clipHeight);
		int cw = right - left;
		int ch = bottom - top;
		if (cw < 0 || ch < 0) {
			return false;
		}
		g.setClip(left, top, cw, ch);
		return true;
	}

	private static void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor);
	}

	/**
	 * Draws the width by height region of img that starts at offsetX, offsetY at screen position
	 * x, y, by moving the image back by the offset under a clip; the caller's clip is restored
	 * afterwards.
	 */
	public static final void drawSprite(Graphics g, Image img, int x, int y, int offsetX, int offsetY, int width, int height, int anchor) {
		saveClip(g);
		if (clipTo(g, x, y, width, height)) {
			drawImageAt(g, img, x - offsetX, y - offsetY, anchor);
		}
		restoreClip(g);
	}

	/**
	 * Vibrates for 300 ms only when the stage's sfxOn flag is set; stage must already exist, so
	 * this needs the first init step to have run.
	 */
	public static void vibrate() {
		if (stage.sfxOn) {
			try {
				GMIDlet.display.vibrate(300);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
