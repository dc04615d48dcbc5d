/*
 * Runs the game's main loop, screen painting, menus, language texts and saved state on one canvas.
 * The run() method is a state machine driven by the action field. Action 1 starts a background
 * thread that re-enters run(). That thread then initializes, runs the menu loop (3), and loads and
 * ticks the game scene (4 and 5). Keys go either straight to the game scene or into a one-slot
 * buffer that the loop hands to the active menu. Menus are built by numeric type in createMenu,
 * and their chosen items come back through handleAction. Flags, language, profiles and a
 * five-entry score table are kept in record 1 of the "d_op" record store. Much of this state is
 * static and shared with the engine and menu classes. createMenu(4) must run before the menu types
 * that read rootMenu.width.
 */
package game3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

public class MainCanvas extends Canvas implements Runnable {
	/**
	 * Language menu items carry action 25 + language index, so handleAction maps actions 25 to 45
	 * back to an index into languageNames.
	 */
	private static final int LANG_OFFSET = 25;
	/**
	 * Set by the constructor; loadLanguageText is static and uses it for resource loading and for
	 * the readExtraStrings hook.
	 */
	public static MainCanvas instance = null;
	/**
	 * Long.MAX_VALUE means no sound is scheduled. The loop plays sound 0 once the clock passes
	 * this time and then resets it.
	 */
	public long   nextSoundTime = Long.MAX_VALUE;
	public static GMIDlet midlet;
	public static Graphics g;
	public static GameScene gameScreen;
	public final Display display;
	public Image splashImg;

	public int    backgroundColor;
	/**
	 * Selects the splash resource, so index 0 loads /d/br0. updateSplash advances it every 1500
	 * ms.
	 */
	public byte splashIndex;
	public static int screenWidth;
	public static int screenHeight;
	/** The current room; the engine and the save block read it. */
	public static int pendingCount;

	/**
	 * Screen state read by paint and the key handlers: -3 (0xFFFFFFFD) shows the splash, -1 is the
	 * state after the splash with no root menu yet, 1 is the running game and 2 shows menus.
	 */
	public int     mode = 0xFFFFFFFD;
	/**
	 * Loop state for run(): 1 start thread, 2 init, 3 menu loop, 4 load game, 5 game loop; -1 ends
	 * run() and destroys the MIDlet.
	 */
	public int     action = 1;

	/**
	 * One-slot key buffer filled by keyPressed outside the game and cleared by the loop; a second
	 * key before the next tick overwrites the first.
	 */
	public int nextKey;
	public static Thread loopThread;
	public long startTime, endTime;
	public int offsetY;

	/** The currently rendered menu. */
	public Menu menu;
	/** Main menu. */
	public Menu rootMenu;
	/**
	 * Used by action 21 as the sound level to store, with 0 mapped to 2.
	 */
	public static int menuRow;
	/** Bit flags of the application. */
	public static byte flags = (byte) 23;
	/**
	 * A two-bit mask, not a single bit: setFlag stores the given level (0 to 3) in these bits
	 * instead of turning them all on.
	 */
	public static final byte FEATURE_SOUND = (byte) 3;

	private static final byte FEATURE_HIRES = (byte) 4;

	/** Versionsabhängige Texte. */
	public static String[] texts;

	public static byte numLanguages;
	/**
	 * -1 means no language has been chosen yet; loadLanguages replaces a negative value with 0 and
	 * then offers the language menu.
	 */
	public static byte savedLanguage;
	public static String[] languageNames;
	/**
	 * Taken from the "portalURL" entry of /d/lang; when present, the root menu gets an extra entry
	 * whose action 18 leads to the link screen.
	 */
	public static String portalURL;

	/**
	 * Parallel to scores: the entry at each rank holds its type and level, and insertScore moves
	 * all three arrays together.
	 */
	public static byte[] scoreTypes;
	public static byte[] scoreLevels;

	/**
	 * One data block per profile. A one-byte array holding -1 is what writeProfiles writes for
	 * null and what action 62 stores on deletion.
	 */
	public byte[][] profileData = new byte[3][];
	public String[] profNames = new String[3];
	public int selectedProfile = 0;
	/**
	 * Index of the profile the profile menus act on, set from actions 66 onward.
	 */
	public int nameProf = 0;

	private static long startTime2;
	private static int random;
	/**
	 * 0 means not yet set; the first handleAction call stores the truncated current time here and
	 * draws random. Both values are saved.
	 */
	private static int ttf;
	public static String demoText;
	public static boolean demoMode;
	public static String demoURL;

	/**
	 * Paint gate: repaintScreen clears it and paint sets it again, so only repaints requested by
	 * repaintScreen draw anything. Starting true keeps system repaints from drawing before the
	 * first requested one.
	 */
	private static boolean dfg = true;

	/**
	 * Records the start time that saveGame persists, and registers this canvas as the singleton
	 * and as the menus' controller.
	 */
	public MainCanvas(GMIDlet midlet) {
		startTime2 = System.currentTimeMillis();
		MainCanvas.midlet = midlet;
		display = Display.getDisplay(WrapperMIDlet.getInstance());
		instance = this;
		Menu.controller = this;
		savedLanguage = -1;
	}

	/**
	 * Runs run() on the caller's thread. With action 1 that only shows the canvas and spawns the
	 * loop thread, so it returns at once.
	 */
	final public void startLoop() {
		run();
	}

	public final void paint(final Graphics gr) {
		if (dfg) {
			return;
		}
		dfg = true;
		g = gr;
		GMIDlet.graphics = g;
		TextRenderer.g = g;
		GameScene.graphics = g;

		// The mode chooses the screen. A menu is drawn in any other mode and only when one is set;
		// otherwise nothing is drawn.
		if (mode == 1) {
			gameScreen.paintScreen();
		} else if (mode == 0xFFFFFFFD) {
			drawSplash();
		} else if (mode == 0xFFFFFFFF) {
			onLoadFailed();
		} else if (menu != null) {
			drawBackground();
			// Menus flagged 0x2000, such as the options menu with a language selector, paint while
			// holding paintSync.
			if ((menu.flags & 0x2000) != 0) {
				synchronized (paintSync) {
					menu.paint(GMIDlet.graphics);
				}
			} else {
				menu.paint(g);
			}
			afterPaint();
		}
	}

	public void drawSplash() {
		final int w = getWidth();
		final int h = getHeight();
		g.setColor(backgroundColor);
		g.fillRect(0, 0, w, h);
		final int x = w / 2;
		final int y = h / 2;

		if (splashImg != null) {
			g.drawImage(splashImg, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public void drawBackground() {
		GMIDlet.graphics.setColor(0xd1e0ff);
		GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void afterPaint() {
	}

	public void onStart() {
	}

	/**
	 * Draws a filled and outlined highlight only for menus flagged 0x10000, like the language
	 * menu. With a horizontally centered alignment the box moves left by half the screen: at width
	 * 240 it starts at x -116, is 232 wide, and starts 2 pixels above the item.
	 */
	public void drawSelection(final Graphics g, final int align, final Menu menu, final MenuItem p, final boolean enabled) {
		boolean select = (menu.flags & 0x10000) != 0 && enabled;
		if (select) {
			int oldx = 0;

			final int oldC = g.getColor();
			final int w = screenWidth - 8;
			final int h = p.height() + 2;

			if ((align & 1) != 0) {
				oldx = 0 - (screenWidth >> 1);
			}
			g.setColor(0x27543b);
			g.fillRect((4 + oldx), p.y - 2, w, h);
			g.setColor(0x4d996d);
			g.drawRect((4 + oldx), p.y - 2, w, h);
			g.setColor(oldC);
		}
	}

	public void onLoadFailed() {
	}

	/**
	 * Loads the current splash image from /d/br<index>. Any failure is ignored and leaves
	 * splashImg as it was.
	 */
	public final void loadSplash() {
		try {
			String path = "/br" + splashIndex;
			path = path.startsWith("/") ? "/d" + path : "/d/" + path;
			System.out.println(path);
			final DataInputStream din = new DataInputStream(getClass().getResourceAsStream(path));
			try {
				splashImg = GMIDlet.readImage(din, -1);
			} finally {
				din.close();
			}
		} catch (final Exception localException) {
		}
	}

	/**
	 * Each splash lasts until (index + 1) * 1500 ms after startTime. With index 0, after 1500 ms
	 * the index reaches 1, which ends the splash. Mode then becomes 2 if the root menu exists,
	 * otherwise -1. Returns true only from mode -1, where it moves to mode 2 once rootMenu is
	 * built.
	 */
	public final boolean updateSplash(final long startTime) {
		final long time = System.currentTimeMillis() - startTime;
		final long rel = (splashIndex + 1) * 1500;
		if (mode == 0xFFFFFFFD && time > rel) {
			splashIndex++;
			if (splashIndex >= 1) {
				if (rootMenu != null) {
					mode = 2;
				} else {
					mode = 0xFFFFFFFF;
				}
				splashImg = null;
			} else {
				loadSplash();
			}
			repaintScreen();
			return false;
		} else if (mode == 0xFFFFFFFF) {
			if (rootMenu != null) {
				mode = 2;
			} else {
				repaintScreen();
			}
			return true;
		}
		return false;
	}

	public void onInit() {
	}

	public final void showNotify() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * A positive endTime and a zero startTime make waitForTick block on the loop thread until
	 * showNotify sets startTime again. Sound and game input stop at once.
	 */
	public final void hideNotify() {
		endTime = System.currentTimeMillis();
		startTime = 0;
		nextSoundTime = Long.MAX_VALUE;
		SoundPlayer.stop();
		if (gameScreen != null) {
			gameScreen.disableInput();
		}
	}

	public final void run() {
		long currentTime = 0;
		screenWidth = getWidth();
		screenHeight = getHeight();
		while (action != -1) {
			switch (action) {
			// Runs on the caller's thread and returns after starting the loop thread, which
			// re-enters run() in action 2.
			case 1:
				if (display.getCurrent() != this) {
					display.setCurrent(this);
				}
				action = 2;
				loopThread = new Thread(this);
				loopThread.start();
				return;
			case 2:

				// Clears the sound bits at startup; sound is turned on later by the yes/no sound
				// question through setFlag.
				setFlag(FEATURE_SOUND, 0);

				onInit();
				// No break: initialization falls through into the menu loop.
				action = 3;
			case 3:
				while (action == 3) {
					waitForTick();
					// currentTime first holds the frame start; the loop reuses it for elapsed time
					// below.
					currentTime = System.currentTimeMillis();
					if (currentTime > nextSoundTime) {
						nextSoundTime = Long.MAX_VALUE;
						SoundPlayer.play(0);
					}
					final int currentKey = nextKey;

					nextKey = 0;
					if (currentKey != 0) {
						handleKey(currentKey);
					}
					repaintScreen();
					currentTime = System.currentTimeMillis() - currentTime;
					Thread.yield();
					// Paces menu frames to about 70 ms. A frame that took 20 ms waits 50 ms on
					// waitSync.
					if (currentTime < 70L) {
						synchronized (waitSync) {
							try {
								waitSync.wait(70L - currentTime);
							} catch (final InterruptedException e) {
							}
						}
					}
				}
				// Leaves the switch so the outer while dispatches on whatever action was set
				// during the loop.
				break;
			case 4:
				onPrepareGame();
				// Loads the scene before enabling input, then falls through into the game loop.
				gameScreen.load();
				gameScreen.enableInput();
				repaintScreen();
				action = 5;
			case 5:
				while (action == 5) {
					final boolean pauseTime = waitForTick();
					// A resume from hiding (waitForTick true) or the -6 key pauses the game into
					// the settings menu. Sound is stopped here only for the key, because
					// hideNotify already stopped it otherwise.
					if (pauseTime || nextKey == -6) {
						nextKey = 0;
						action = 3;
						gameScreen.disableInput();
						settingsMenu.layout();
						showMenu(settingsMenu);
						if (!pauseTime) {
							SoundPlayer.stop();
						}
						break;
					}
					// A true tick means the game ended: the hook runs, state is saved and the
					// scene is dropped before returning to the menu loop.
					if (gameScreen.tick()) {
						onLeaveGame();
						saveGame();

						gameScreen.dispose();
						gameScreen = null;
						action = 3;
						break;

					}
				}
				break;

			}
		}
		SoundPlayer.stop();
		WrapperMIDlet.getInstance().handleNotifyDestroyed();
	}

	public void handleKey(final int currentKey) {
		if (menu != null) {
			menu.handleKey(currentKey);
		}
	}

	public void onCodeEntered(String code) {
	}

	/**
	 * A '#' (35) arms code entry, and the next three key codes are collected. Any code except
	 * "57*" goes to onCodeEntered. In game mode every key but -6 goes straight to the scene;
	 * otherwise it waits in nextKey for the loop.
	 */
	@Override
	public final void keyPressed(final int code) {
		if (inCode) {
			sb.append((char) code);
			if (sb.length() == 3) {
				final String code2 = sb.toString();
				if (!code2.equals("57*")) {
					onCodeEntered(code2);
				}
				sb.setLength(0);
				inCode = false;
			}
		} else if (code == 35) {
			inCode = true;
		}
		if (mode == 1 && code != -6) {
			gameScreen.pressKey(code);
		} else {
			nextKey = code;
		}
	}

	@Override
	public final void keyReleased(final int code) {
		if (mode == 1) {
			gameScreen.releaseKey(code);
		}
	}

	/**
	 * Overridable hook called after the main string table is read. This version ignores the stream
	 * and needs texts to have at least 45 entries.
	 */
	public void readExtraStrings(DataInputStream din) {
		texts[42] = "II";
		texts[43] = "IIII";
		texts[44] = "IIIIII";
	}

	/**
	 * Record layout: flags, language, startTime2, ttf, random, profiles, then five (score int,
	 * type byte, level byte) entries written by writeRecord. readRecord must read the same order.
	 * Failures are silently dropped.
	 */
	public final void saveGame() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream(150);
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeByte(flags);
			dout.writeByte(savedLanguage);
			dout.writeLong(startTime2);
			dout.writeInt(ttf);
			dout.writeInt(random);
			writeProfiles(dout);
			writeRecord(dout, bout, true);
		} catch (final Exception localException) {
		}
	}

	/**
	 * Returns 1 if any bit of the mask is set, so hasFlag(FEATURE_SOUND) is 1 for sound levels 1
	 * to 3.
	 */
	public static final int hasFlag(final int mask) {
		return (mask & flags) > 0 ? 1 : 0;
	}

	public static final void setFlag(final int flag, final int enable) {
		final boolean nosound = (flags & 0x3) == 0;
		// For other flags any nonzero enable sets every masked bit; for sound the level itself is
		// kept. With flags 23, setFlag(3, 2) gives 20 | 2 = 22, and setFlag(4, 0) gives 19.
		final int value = flag != FEATURE_SOUND && enable != 0 ? 0xFFFFFFFF : enable;
		flags = (byte) (flags & ~flag | value & flag);
		if (flag == FEATURE_SOUND) {
			if (enable == 0) {
				SoundPlayer.stop();
			} else {
				// Starts menu music only when no game scene exists and sound was off before, so an
				// already playing track is not restarted.
				if (gameScreen == null && nosound) {
					SoundPlayer.play(0);
				}
			}
		}
	}

	/**
	 * Shows the language menu or, after loading the text resources, the start menu.
	 *
	 * @param b
	 *            TRUE to show the language menu
	 */
	public final void startFirstMenu(final boolean demo, final boolean b) {
		System.out.println("Controller.startFirstMenu " + demo + " " + b);
		if (b) {
			final Menu menu = createMenu(7, null);
			showMenu(menu);

		} else {
			TextRenderer.init(getClass());
			onStart();
			showStartMenu(demo);
		}
	}

	/**
	 * With sub set, the player is first asked for a profile name. The cursor carries action 63 and
	 * the sound question menu, and the back item is removed. Otherwise the sound question (type
	 * 10) is shown directly.
	 */
	private void showStartMenu(final boolean sub) {
		if (sub) {
			final Menu m = createMenu(16, null);
			final Menu nextMenu = createMenu(10, rootMenu);
			m.cursor = new MenuItem(3, 6, nextMenu);
			m.cursor.action = 63;
			m.cursor.softkeyLabel = 16;
			m.backItem = null;
			showMenu(m);
		} else {
			showMenu(createMenu(10, rootMenu));
		}
	}

	/**
	 * Builds a menu by type and returns it, or null for unknown types. Types 4 and 6 also store
	 * their menu in rootMenu or settingsMenu. Types 6, 7, 8 and 16 read rootMenu.width, so type 4
	 * must be built first.
	 */
	public Menu createMenu(final int type, final Menu parent) {
		Menu menu = null;
		switch (type) {
		// Both types show one text with a confirm item. Type 19 confirms with action 4 (exit) and
		// goes back to the root menu; type 2 confirms with action 6 (end the game) and goes back
		// to the settings menu.
		case 19: // info texts
		case 2:
			menu = new Menu(getWidth() - 10, getHeight(), 0, -1);
			menu.alignment = 17;
			menu.originX = menu.width / 2;
			final MenuItem c = new MenuItem(0, 23, rootMenu);
			if (type == 19) {
				menu.addText(2, texts[63]);
				c.action = 4;
				menu.backItem = new MenuItem(3, 24, rootMenu);
			} else {
				menu.addText(2, texts[40]);
				c.action = 6;
				menu.backItem = new MenuItem(3, 24, settingsMenu);
			}
			menu.cursor = c;
			menu.listener = this;
			menu.layout();
			break;
		case 1: // Info text
			menu = new Menu(getWidth() - 10, getHeight(), 0, -1);
			menu.alignment = 5;
			menu.originX = menu.width / 2;
			menu.addItem(2, 30, null);
			menu.cursor = new MenuItem(0, 23);
			menu.backItem = new MenuItem(3, 24, parent);
			menu.listener = this;
			menu.layout();
			break;
		case 3: // options
			menu = new Menu(getWidth() - 10, getHeight(), 0, -1);
			menu.top = offsetY + 6;
			menu.originX = (menu.width >> 1) + 5;
			MenuItem cb;
			cb = new MenuItem(0, new int[] { 22, 21 }, null);
			cb.textIndex = 18;
			cb.action = 8;
			// The toggle starts at the current sound state as 0 or 1, and action 8 writes it back
			// through setFlag.
			cb.toggle = hasFlag(FEATURE_SOUND);
			menu.addEntry(cb, cb.action);

			if (gameScreen == null) {
				// The language choice is offered only outside a game. Its toggle holds the current
				// language index, which action 10 applies.
				if (numLanguages > 1) { // option offered only if more then one language
					final int[] idx = new int[numLanguages];
					for (int i = 0; i < numLanguages; i++) {
						idx[i] = 12;
					}
					cb = new MenuItem(0, idx, null);
					cb.textIndex = 11;
					cb.action = 10;
					cb.toggle = savedLanguage;
					cb.y = 5;
					menu.addEntry(cb, cb.action);
					menu.flags |= 0x2000;
				}
			}
			final MenuItem c2 = new MenuItem(3, 14, parent);
			// Leaving options through back runs action 11, which saves.
			c2.action = 11;
			menu.backItem = c2;
			menu.listener = this;
			menu.layout();
			break;
		case 4: // root menu
			// Entry actions: 57 profiles, 3 high scores, 18 portal link if a URL is known, 7
			// options, 13 and 14 info texts, 79 exit confirmation.
			rootMenu = new Menu(getWidth() - 10, getHeight(), 0, -1);
			rootMenu.flags |= 1;
			rootMenu.alignment = 17;
			rootMenu.originX = (rootMenu.width >> 1) + 5;
			MenuItem item = new MenuItem(0, 4);
			rootMenu.addEntry(item, 12);
			item = new MenuItem(0, 47);
			rootMenu.addEntry(item, 57);
			item = new MenuItem(0, 28);
			rootMenu.addEntry(item, 3);

			if (portalURL != null) {
				item = new MenuItem(0, 45);
				rootMenu.addEntry(item, 18);
			}
			item = new MenuItem(0, 3);
			rootMenu.addEntry(item, 7);

			item = new MenuItem(0, 7);
			rootMenu.addEntry(item, 13);

			item = new MenuItem(0, 8);
			rootMenu.addEntry(item, 14);

			item = new MenuItem(0, 1);
			rootMenu.addEntry(item, 79);

			rootMenu.layout();
			rootMenu.listener = this;
			// The settings menu is built together with the root menu because the game loop shows
			// it when pausing.
			settingsMenu = createMenu(6, null); // option menu
			menu = rootMenu;
			break;
		case 6: // settings
			// The pause menu: 16 resumes the game, 7 options, 13 info, 5 asks before ending the
			// game.
			settingsMenu = new Menu(getWidth() - 10, getHeight(), 0, -1);
			settingsMenu.flags |= 1;
			settingsMenu.alignment = 17;
			settingsMenu.originX = (rootMenu.width >> 1) + 5;
			MenuItem item2 = new MenuItem(0, 17);
			settingsMenu.addEntry(item2, 16);

			item2 = new MenuItem(0, 3);
			settingsMenu.addEntry(item2, 7);

			item2 = new MenuItem(0, 7);
			settingsMenu.addEntry(item2, 13);

			item2 = new MenuItem(0, 13);
			settingsMenu.addEntry(item2, 5);

			settingsMenu.layout();
			settingsMenu.listener = this;
			menu = settingsMenu;
			break;
		case 7: // language menu
			menu = new Menu(getWidth() - 10, getHeight(), 0, -1);
			menu.alignment = 17;

			menu.originX = (rootMenu.width >> 1) + 5;
			menu.flags |= 0x10000;
			menu.footerY = menu.height - menu.top - GMIDlet.margin(3);
			MenuItem entry = null;
			// Each language image comes from /d/lp__<name> as a 16-bit length followed by image
			// bytes. A failing language is skipped, but the action still uses its index i.
			for (int i = 0; i < numLanguages; i++) {
				try {
					String path = "/lp__".concat(languageNames[i]);
					path = path.startsWith("/") ? "/d" + path : "/d/" + path;
					System.out.println(path);
					final DataInputStream din = new DataInputStream(getClass().getResourceAsStream(path));
					final short imageLen;
					final byte[] imageBuffer;
					try {
						imageLen = din.readShort();
						imageBuffer = new byte[imageLen];

						din.readFully(imageBuffer);
					} finally {
						din.close();
					}
					entry = menu.addImage(0, Image.createImage(imageBuffer, 0, imageLen));
					entry.action = 25 + i;
					entry.y = 13;
				} catch (final Exception localException) {
				}
			}

			// The /d/lpok image becomes the confirm cursor. If it fails, the cursor stays the last
			// language entry added, or null if none was.
			try {
				String path = "/lpok";
				path = path.startsWith("/") ? "/d" + path : "/d/" + path;
				System.out.println(path);
				final DataInputStream din = new DataInputStream(getClass().getResourceAsStream(path));
				final byte[] imageBuffer;
				try {
					final short imageLen = din.readShort();
					imageBuffer = new byte[imageLen];
					din.readFully(imageBuffer);
				} finally {
					din.close();
				}
				final Image img = Image.createImage(imageBuffer, 0, imageBuffer.length);
				entry = new MenuItem(4, null, img);
				entry.textIndex = 0;
			} catch (final Exception localException) {
				System.out.println("language picture read error: lpok");
			}

			menu.cursor = entry;
			menu.layout();
			menu.listener = this;
			break;
		case 8: // portal link info
			menu = new Menu(getWidth() - 10, getHeight(), 0, -1);
			menu.alignment = 17;
			menu.originX = (rootMenu.width >> 1) + 5;
			menu.addText(2, texts[46]);
			menu.cursor = new MenuItem(0, 23, rootMenu);
			menu.cursor.action = 19;
			menu.backItem = new MenuItem(3, 24, rootMenu);
			menu.layout();
			menu.listener = this;
			break;
		case 9: // score table
			menu = new Menu(getWidth() - 10, getHeight(), 0, 28);
			menu.backItem = new MenuItem(3, 14, rootMenu);
			// A first score of 0 means an empty table and shows text 33; otherwise ranks are
			// listed until the first zero score.
			if (scores[0] == 0) {
				menu.addItem(1, 33, null);
			} else {
				for (int i = 0; i < 5; i++) {
					if (scores[i] == 0) {
						break;
					}
					addScoreLine(menu, i);
				}
			}
			menu.layout();
			menu.listener = this;
			break;
		// Used as the sound question: yes (action 21) sets a sound level from menuRow, and no
		// (action 20) turns sound off.
		case 10: // yes / no question
			menu = new Menu(getWidth() - 10, getHeight(), 0, -1);
			menu.alignment = 17;
			menu.originX = menu.width / 2;
			menu.addItem(2, 41, null);
			MenuItem sub;
			sub = new MenuItem(3, 23, parent);
			sub.action = 21;
			menu.cursor = sub;
			menu.backItem = new MenuItem(3, 24, parent);
			menu.backItem.action = 20;
			menu.listener = this;
			menu.layout();
			break;
		case 13: // additional info
			menu = new Menu(getWidth() - 20, getHeight(), 0, -1);
			// Filled, laid out and shown by addInfoText, which is why no layout or listener is set
			// here.
			menu.flags = 1280;
			menu.alignment = 20;
			menu.originX = 10;
			menu.backItem = new MenuItem(3, 14, parent);
			break;

		case 14: // choose from profiles
			menu = new Menu(getWidth() - 10, getHeight(), 0, -1);
			menu.flags |= 0x40000;
			menu.top = offsetY + 6;
			menu.originX = (menu.width >> 1) + 5;

			MenuItem cam2;
			// One entry per stored profile with actions 66 to 68; the back item's action 64 saves.
			for (int i = 0; i < 3; i++) {
				cam2 = new MenuItem(0, -1, getProfileName(i));
				menu.addEntry(cam2, 66 + i);
			}
			final MenuItem lvlCamera_ = new MenuItem(3, 14, rootMenu);
			lvlCamera_.action = 64;
			menu.backItem = lvlCamera_;
			menu.layout();
			menu.listener = this;
			break;
		case 15: // Are you sure? Delete as in profile removal
			menu = new Menu(getWidth() - 10, getHeight(), 0, -1);
			menu.top = offsetY + 6;
			menu.originX = (menu.width >> 1) + 5;
			menu.addItem(1, 52, null);
			sub = new MenuItem(3, 23, parent);
			sub.action = 62;
			menu.cursor = sub;
			menu.backItem = new MenuItem(3, 24, parent);
			menu.layout();
			menu.listener = this;
			break;
		case 16: // insert name into (edit) mode
			menu = new Menu(getWidth() - 10, getHeight(), 0, -1);
			menu.flags |= 0x20001;
			menu.alignment = 17;
			menu.originX = (rootMenu.width >> 1) + 5;
			menu.addItem(1, 49, null).height = 3;
			menu.addText(2, texts[53]);
			menu.cursor = new MenuItem(0, 0, parent);
			menu.cursor.action = 60;
			menu.backItem = new MenuItem(3, 14, parent);
			String name;
			// A profile that still has the "PROF<n>" placeholder name starts editing with "A".
			if ((name = getProfileName(nameProf)).equals("PROF" + nameProf)) {
				name = "A";
			}
			// The unary minus applies before the shift: with a 'W' width of 10 this gives -70 >> 1
			// = -35, half of seven character widths to the left.
			CodeEntry.setup(null, -(TextRenderer.measure(3, 'W') * 7) >> 1, 20, name);
			menu.layout();
			menu.listener = this;
			break;
		case 17: // pick action for a profile
			menu = new Menu(getWidth() - 10, getHeight(), 0, -1);
			// Actions for profile nameProf: 58 selects it, 59 renames it, 61 asks before deleting;
			// back (65) returns to the profile list.
			menu.flags |= 0x80000;
			menu.top = offsetY + 6;
			menu.originX = (menu.width >> 1) + 5;
			MenuItem lvlCamera2;
			lvlCamera2 = menu.addItem(0, 15, rootMenu);
			lvlCamera2.action = 58;
			lvlCamera2 = menu.addItem(0, 50, null);
			lvlCamera2.action = 59;
			lvlCamera2 = menu.addItem(0, 51, null);
			lvlCamera2.action = 61;
			menu.backItem = new MenuItem(0, 14, null);
			menu.backItem.action = 65;
			menu.layout();
			menu.listener = this;
			break;
		default:
			break;
		}
		return menu;
	}

	public void addScoreLine(final Menu menu, final int rank) {
		menu.addText(1, Integer.toString(scores[rank]));
	}

	public void handleAction(final MenuItem entry, final Menu listener) {
		// The first action of a session seeds ttf and random. Both are saved and restored with the
		// record.
		if (ttf == 0) {
			ttf = (int) System.currentTimeMillis();
			random = GMIDlet.nextInt(32);
		}
		if (entry == null) {
			return;
		}
		switch (entry.action) {
		case 3: // Highscoretabelle
			showMenu(createMenu(9, listener));
			break;
		case 4: // Beenden
			midlet.exit();
			break;
		case 5:
			showMenu(createMenu(2, listener));
			break;
		case 6: // back to the main menu, end the game
			showMenu(rootMenu);
			gameScreen.dispose();
			gameScreen = null;
			break;
		case 7: // Optionen
			showMenu(createMenu(3, listener));
			break;
		case 8: // Soundeffekte
			setFlag(FEATURE_SOUND, entry.toggle);
			break;
		case 9:
			setFlag(FEATURE_HIRES, entry.toggle);
			break;
		case 10: // language select
			// Applies the language from the options toggle, reloads texts and fonts, and refreshes
			// the open menu so its labels change.
			if (numLanguages > 1) {
				savedLanguage = (byte) entry.toggle;
				loadLanguageText();
				TextRenderer.init(getClass());
				menu.refresh();
				onReload();
				onStart();
			}
			break;
		case 11: // options to save
			saveGame();
			break;
		case 13:
			addInfoText(2, listener);
			break;
		case 14: // Infos
			addInfoText(3, listener);
			break;
		case 16: // zurück ins Game

			// Passing null switches to game mode, and action 5 lets the loop resume ticking. Track
			// 1 plays when GameScene.phase is 0, otherwise track 0.
			showMenu((Menu) null);
			action = 5;
			SoundPlayer.play(GameScene.phase == 0 ? 1 : 0);
			break;
		case 18:
			showMenu(createMenu(8, listener));
			break;
		case 19:
			launchUrl(portalURL);
			break; // Homepage
		case 20:
			setFlag(FEATURE_SOUND, 0);
			break;
		case 21:
			// A menuRow of 0 stores sound level 2; other rows store their row number.
			setFlag(FEATURE_SOUND, menuRow == 0 ? 2 : menuRow);
			break;
		case 24:
			try {
				WrapperMIDlet.getInstance().handlePlatformRequest(demoURL);
			} catch (final Exception e) {
			}
			midlet.destroyApp(true);
			break;
		case 65:
		case 57:
			showMenu(createMenu(14, listener));
			break;
		case 58:
			selectedProfile = nameProf;
			showMenu((Menu) entry.listener);
			saveGame();
			break;
		case 59:
			showMenu(createMenu(16, listener));
			break;
		// No break: after saving the edited name, this falls through to action 60, which stores it
		// again and shows the profile list.
		case 63:
			profNames[nameProf] = CodeEntry.toText();
			saveGame();
		case 60:
			profNames[nameProf] = CodeEntry.toText();
			showMenu(createMenu(14, listener));
			break;
		case 61:
			showMenu(createMenu(15, listener));
			break;
		case 62:
			// Marks the profile empty in memory only; it reaches storage on the next save, such as
			// action 64 when leaving the profile list.
			profileData[nameProf] = new byte[1];
			profileData[nameProf][0] = -1;
			break;
		case 64:
			saveGame();
			break;
		case 79:
			showMenu(createMenu(19, listener));
			break;
		default:
			// Language choices from the language menu: 27 selects index 2. The choice is saved and
			// the name entry shown next.
			if (entry.action >= LANG_OFFSET && entry.action <= LANG_OFFSET + 20) {
				if (numLanguages > 1) {
					savedLanguage = (byte) (entry.action - LANG_OFFSET);
					loadLanguageText();
					TextRenderer.init(getClass());
					onReload();
					onStart();
					saveGame();
					showStartMenu(true);
				}
			} else if (entry.action >= 66 && entry.action <= 76) {
				nameProf = entry.action - 66;
				showMenu(createMenu(17, listener));
			}
			break;
		}
	}

	public void onReload() {
	}

	private void launchUrl(final String url) {
		SoundPlayer.stop();
		try {
			WrapperMIDlet.getInstance().handlePlatformRequest(url);
		} catch (final Exception e) {
		}
		midlet.destroyApp(true);
	}

	/**
	 * The argument is ignored; activation only switches to menu mode.
	 */
	public final void activate(final boolean first) {
		mode = 2;
	}

	public final void showMenu(final Menu menu_) {
		if (menu_ != null) {
			menu = menu_;
			// Menu mode is entered from game mode, or from mode -1 only when the root menu is
			// shown. Other modes, like the splash, are kept.
			if (mode == 0xFFFFFFFF && menu_ == rootMenu
					|| mode == 1) {
				mode = 2;
			}
			menu.refresh();
			if (menu_ == rootMenu) {
				SoundPlayer.play(0);
			}
		} else {
			// Null returns to the game, so gameScreen must exist here.
			Menu.activeMenu = null;
			mode = 1;
			gameScreen.enableInput();
		}
	}

	/**
	 * Places a positive score that beats rank 5 or fills an empty rank 5. If a positive entry with
	 * the same type and level exists, it is overwritten and its index returned. Otherwise the
	 * score pushes lower entries down. {150,100,0,0,0} plus 120 gives {150,120,100,0,0} and
	 * returns 1. Returns -1 when nothing changed.
	 */
	public final int insertScore(int score, byte type, byte levs) {
		int lastPos3 = 2147483647;
		if (score > 0 && (score > scores[4] || scores[4] == 0)) {
			for (int i2 = 0; i2 < 5; i2++) {
				if (scores[i2] <= 0 || scoreTypes[i2] != type || scoreLevels[i2] != levs) {
					continue;
				}
				scores[i2] = score;

				return i2;
			}

			// Each replaced entry is carried on in score, type and levs, so it moves one rank
			// down.
			for (int i2 = 0; i2 < 5; i2++) {
				if (score > scores[i2]) {
					final int _score = scores[i2];
					byte _type = scoreTypes[i2];
					byte _levs = scoreLevels[i2];
					scores[i2] = score;
					score = _score;
					scoreTypes[i2] = type;
					type = _type;
					scoreLevels[i2] = levs;
					levs = _levs;
					lastPos3 = Math.min(i2, lastPos3);
				}
			}
		}
		if (lastPos3 == 2147483647) {
			return -1;
		}
		return lastPos3;
	}

	/**
	 * Returns true once after the canvas was hidden, after blocking in 100 ms waits until
	 * showNotify sets startTime. In menus with no game scene it schedules a sound one second after
	 * the resume.
	 */
	public final boolean waitForTick() {
		if (endTime > 0) {
			endTime = 0;
			while (startTime <= 0) {
				synchronized (waitSync) {
					try {
						waitSync.wait(100L);
					} catch (final InterruptedException localInterruptedException) {
					}
				}
			}
			if (mode == 2 && gameScreen == null) {
				nextSoundTime = startTime + 1000L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Reads a 16-bit count followed by that many UTF strings.
	 */
	public static final String[] readStringArray(final DataInputStream din) throws IOException {
		final String[] result = new String[din.readShort()];
		for (int i = 0; i < result.length; i++) {
			result[i] = din.readUTF();
		}
		return result;
	}

	/**
	 * Reads /d/text__<name>.txt for the saved language. On any failure it retries once with
	 * language 0. If that also fails early, texts can stay null.
	 */
	public static final synchronized void loadLanguageText() {
		try {
			String path = "/text__" + languageNames[savedLanguage] + ".txt";
			path = path.startsWith("/") ? "/d" + path : "/d/" + path;
			System.out.println(path);
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(path));
			texts = null;
			texts = readStringArray(dis);
			instance.readExtraStrings(dis);
			dis.close();
		} catch (Exception e) {
			if (savedLanguage != 0) {
				savedLanguage = 0;
				loadLanguageText();
			}
		}
	}

	/**
	 * Reads language names from /d/lang, then key/value pairs until the stream ends. Because that
	 * loop only stops by throwing, the catch is the normal exit. Returns true only when no
	 * language was saved yet and more than one is available, which starts with the language menu.
	 */
	public final boolean loadLanguages() {
		String path = "/lang";
		path = path.startsWith("/") ? "/d" + path : "/d/" + path;
		System.out.println(path);
		final DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			languageNames = GMIDlet.readStrings(dis);
			numLanguages = 0;
			DataInputStream dis2 = null;
			// drop languages whose text resource is missing
			for (int i = 0; i < languageNames.length; i++) {
				try {
					String textPath = "/text__" + languageNames[i] + ".txt";
					textPath = textPath.startsWith("/") ? "/d" + textPath : "/d/" + textPath;
					System.out.println(textPath);
					// Closing the wrapper over a missing resource throws, which drops that
					// language in the catch.
					dis2 = new DataInputStream(getClass().getResourceAsStream(textPath));
					dis2.close();
					System.gc();
				} catch (final Exception e) {
					languageNames[i] = null;
					continue;
				}
				// Moves kept names to the front: {de, en, fr} with en missing ends as {de, fr,
				// null} and numLanguages 2.
				languageNames[numLanguages++] = languageNames[i];
			}
			while (true) {
				final String key = dis.readUTF();
				final String val = dis.readUTF();
				if ("portalURL".equals(key)) {
					portalURL = val;
				} else if ("communityURL".equals(key)) {

				} else if ("demo".equals(key)) {
					demoMode = true;
				}
			}
		} catch (final Exception e) {
			if (savedLanguage < 0) {
				savedLanguage = 0;
				return numLanguages > 1 ? true : false;
			}
		} finally {
			try {
				dis.close();
			} catch (final Exception e) {
			}
		}
		return false;
	}

	/**
	 * The language text file holds string sections, each a 16-bit count of length-prefixed UTF
	 * strings. The first type sections are skipped, and the next one fills a type-13 menu: type 2
	 * reads the third section, type 3 the fourth.
	 */
	private final void addInfoText(final int type, final Menu parent) {
		try {
			String path = "/text__" + languageNames[savedLanguage] + ".txt";
			path = path.startsWith("/") ? "/d" + path : "/d/" + path;
			System.out.println(path);
			final DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
			final Menu menu = createMenu(13, parent);
			for (int i = 0; i < type; i++) {
				final short elements = dis.readShort();
				for (int j = 0; j < elements; j++) {
					dis.skipBytes(dis.readShort());
				}
			}
			final short length = dis.readShort();
			if (demoMode) {
				if (type == 3) {
					menu.addText(2, "DEMO");
				}
			}
			for (int i = 0; i < length; i++) {
				menu.addText(2, dis.readUTF());
			}
			// print version
			if (type == 3) {
				// The info page ends with the MIDlet-Version property from the application
				// descriptor.
				menu.addText(1, texts[25] + ": " + WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version"));
			}
			dis.close();
			menu.layout();
			showMenu(menu);
		} catch (final Exception localException) {
		}
	}

	/**
	 * Default table used for a fresh start or an unreadable record: two preset entries, then three
	 * zero ranks that the score table treats as empty.
	 */
	public static final void resetScores() {
		scores = new int[5];
		scoreTypes = new byte[5];
		scoreLevels = new byte[5];
		scoreTypes[0] = 3;
		scoreLevels[0] = 0;
		scores[0] = 150;
		// second entry
		scoreTypes[1] = 4;
		scoreLevels[1] = 1;
		scores[1] = 100;
	}

	/**
	 * Appends the score table to bout and stores the whole buffer as record 1 of "d_op", adding it
	 * when the store is empty. Storage errors are swallowed.
	 */
	public static final void writeRecord(final DataOutputStream dout, ByteArrayOutputStream bout,
			final boolean close) throws Exception {
		for (int i = 0; i < 5; i++) {
			dout.writeInt(scores[i]);
			dout.writeByte(scoreTypes[i]);
			dout.writeByte(scoreLevels[i]);
		}
		if (close) {
			bout.close();
			dout.close();
		}
		final byte[] saveData = bout.toByteArray();
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("d_op", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(saveData, 0, saveData.length);
			} else {
				recordStore.setRecord(1, saveData, 0, saveData.length);
			}
		} catch (final Exception e) {
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (final RecordStoreException e) {
			}
		}
	}

	/**
	 * Returns true when no saved record could be read, and then deletes the store. Fields are read
	 * in saveGame's order. With no record, din is null and the first read throws, so the scores
	 * are reset. A record that breaks partway keeps the fields read before the break.
	 */
	public final boolean readRecord() {
		boolean clear = true;
		DataInputStream din = null;
		RecordStore recordStore = null;
		boolean deletePossible = false;
		try {
			recordStore = RecordStore.openRecordStore("d_op", false);
			din = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			deletePossible = clear = false;
		} catch (final Exception exception) {
			deletePossible = true;
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (final RecordStoreException localRecordStoreException1) {
			}
			if (deletePossible) {
				try {
					RecordStore.deleteRecordStore("d_op");
				} catch (final RecordStoreException localRecordStoreException2) {
				}
			}
		}
		resetScores();
		try {
			byte param = din.readByte();
			flags = param;
			savedLanguage = din.readByte();
			startTime2 = din.readLong();
			ttf = din.readInt();
			random = din.readInt();
			readProfiles(din);
			for (int i = 0; i < 5; i++) {
				scores[i] = din.readInt();
				scoreTypes[i] = din.readByte();
				scoreLevels[i] = din.readByte();
			}
		} catch (final Exception localException2) {
			resetScores();
		} finally {
			if (din != null) {
				try {
					din.close();
				} catch (final IOException localIOException3) {
				}
			}
		}
		return clear;
	}

	public final void showDemoScreen() {
		// Shows the demo message. With a demo URL, confirming (action 24) opens it and ends the
		// application.
		final Menu inputText = new Menu(screenWidth - 10, screenHeight, -1, -1);
		inputText.flags = 256;
		inputText.alignment = 17;
		inputText.originX = screenWidth >> 1;
		loadDemoText();
		inputText.addText(2, demoText);
		if (demoURL != null) {
			MenuItem entry = new MenuItem(0, 23);
			entry.action = 24;
			inputText.cursor = entry;
			inputText.backItem = new MenuItem(3, 24, rootMenu);
		} else {
			inputText.backItem = new MenuItem(3, 14, rootMenu);
		}
		inputText.listener = this;
		inputText.layout();
		showMenu(inputText);
	}

	/**
	 * Skips the language list in /d/lang and reads entries keyed by demoMsg__ or demoURL__ plus
	 * the lowercase language name until the stream ends.
	 */
	private void loadDemoText() {
		String path = "/lang";
		path = path.startsWith("/") ? "/d" + path : "/d/" + path;
		System.out.println(path);
		final InputStream mb = getClass().getResourceAsStream(path);
		try {
			final DataInputStream dis = new DataInputStream(mb);
			GMIDlet.readStrings(dis);
			String prefix1 = "demoMsg__" + languageNames[savedLanguage].toLowerCase();
			String prefix2 = "demoURL__" + languageNames[savedLanguage].toLowerCase();
			demoText = null;
			demoURL = null;
			while (true) {
				final String key = dis.readUTF();
				if (prefix1.equals(key)) {
					demoText = dis.readUTF();
				}
				if (prefix2.equals(key)) {
					demoURL = dis.readUTF();
				}
			}
		} catch (final Exception e) {
		} finally {
			try {
				if (mb != null) {
					mb.close();
				}
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Reads the selected index, three names and three blocks, each with a 16-bit length; a size of
	 * 0 gives an empty array.
	 */
	private void readProfiles(final DataInputStream dis) throws IOException {
		selectedProfile = dis.readByte();
		for (int i = 0; i < 3; i++) {
			profNames[i] = dis.readUTF();
		}
		for (int i = 0; i < 3; i++) {
			final int size = dis.readShort();
			byte[] createData = new byte[size];
			if (size > 0) {
				dis.readFully(createData);
			}
			profileData[i] = createData;
		}
	}

	/**
	 * Writes null or empty names as "" and null data as the one-byte -1 block, so readProfiles
	 * always finds three of each.
	 */
	private void writeProfiles(final DataOutputStream dos) throws IOException {
		dos.writeByte((byte) selectedProfile);
		for (int i = 0; i < 3; i++) {
			String s = profNames[i];
			if (s != null && s.length() > 0) {
				dos.writeUTF(s);
			} else {
				dos.writeUTF("");
			}
		}
		for (int i = 0; i < 3; i++) {
			byte[] data = profileData[i];
			if (data == null) {
				data = new byte[1];
				data[0] = -1;
			}
			dos.writeShort(data.length);
			dos.write(data);
		}
	}

	/**
	 * Indices from 3 upward return fixed names. An empty slot gets the placeholder "PROF<i>",
	 * stored back so later calls return the same name.
	 */
	public final String getProfileName(int i) {
		if (i >= 3) {
			if (i == 3)
				return "Mickey";
			else
				return "Minnie";
		}
		String name = profNames[i];
		if (name == null || name.length() == 0) {
			name = "PROF" + i;
			profNames[i] = name;
		}
		return name;
	}

	public void onPrepareGame() {
	}

	public void onLeaveGame() {
	}

	private final Object paintSync = new Object();
	private final Object waitSync = new Object();
	public Menu settingsMenu;
	public static int prev;
	public static int[] scores;
	/**
	 * Collects the three key codes typed after '#'.
	 */
	private StringBuffer sb = new StringBuffer(3);
	private boolean inCode;

	/**
	 * Opens the paint gate, then blocks in serviceRepaints until the requested paint has run.
	 */
	public final void repaintScreen() {
		dfg = false;
		super.repaint();
		super.serviceRepaints();
	}

}
