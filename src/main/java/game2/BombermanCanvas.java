/*
 * Drives the game's menu screens as a state machine: screenState picks which init, update and
 * paint method runs, setScreen switches the state and runs the matching init, update reads keys
 * once per tick and paint draws the same state. The init methods fill shared fields such as title,
 * items, menuIds, the list window fields and scrollOffset, which the screen's update and paint
 * pair then read, so a screen's paint and update assume its init has run. Startup loads the saved
 * record, the language list and the texts array that every screen draws from; settings, statistics
 * and the three best results are kept in one record store entry. The Bluetooth states open a
 * BluetoothSession, exchange skin, map, time and round values as numbered commands and end in a
 * shared countdown. Static helpers resolve configured links and build a hex-coded community link
 * from the saved device seeds.
 */
package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

/**
 * Menu screens of the game: drawing, key handling, settings, records and the
 * Bluetooth match setup.
 */
public final class BombermanCanvas implements Tickable {
	/**
	 * listFont draws the long scrolling texts, the records and the marquee hint; the font below
	 * draws menus, dialogs, titles and soft keys, and its height sets the row pitch everywhere
	 * else.
	 */
	private BitmapFont listFont = null;
	private BitmapFont font = null;
	private SoundPlayer soundPlayer = null;
	public BluetoothSession bluetooth = null;
	/**
	 * Cleared only by checkBluetooth when lang.txt marks Bluetooth as absent; it selects the
	 * options list without Bluetooth and hides help entry 4 and its topic.
	 */
	private boolean hasBluetooth = true;

	/**
	 * Match identifier: the host takes the low 28 bits of the clock in updateSendSettings, and the
	 * client copies it from the start command in updateWaitSettings.
	 */
	public long sessionId = 0L;

	/**
	 * Set when a game is to start (game menu id 1, options ids 6 and 7, single player confirm,
	 * countdown end) and cleared in onGameEnd; while set, paintBackground fills a flat colour
	 * instead of tiling.
	 */
	public boolean solidBackground = false;
	/**
	 * Raised by the yes choice of the exit dialog after the music stops; startupSequence resets
	 * it.
	 */
	public boolean exitRequested = false;
	public boolean effectSource = false;
	/**
	 * Current screen; its value selects the branch in paint, update and setScreen, and 0 makes
	 * update run the startup sequence.
	 */
	private int screenState = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;

	private String appName = "BombermanV2";

	/**
	 * Seven images read in order from menu.bin: as the paint methods use them, 0 is the background
	 * tile, 1 the panel tile, 2 the corner piece, 3 the arrow sheet cut by ARROW_RECTS and 4 to 6
	 * the record icons.
	 */
	public Image[] menuImages = null;
	/**
	 * Each list screen keeps its own cursor, passed to setupList so reopening a menu restores the
	 * highlight; moveListCursor returns the new index, which the caller stores back here.
	 */
	private int menuCursor = 0;
	private int optionsCursor = 0;
	private int settingsCursor = 0;
	private int helpCursor = 0;
	private int detailCursor = 0;
	/**
	 * Ids of the entries now shown, in display order; update methods switch on menuIds[cursor], so
	 * labels and actions stay paired whichever variant array was chosen.
	 */
	private int[] menuIds = null;
	private String title = null;
	/**
	 * Lines of the current screen: menu labels, wrapped message text or device names, depending on
	 * screenState.
	 */
	private String[] items = null;
	private String[] messageLines = null;

	/**
	 * Upper and lower option labels under the paged dialog; null entries make paintPagedDialog
	 * omit the option rows and their arrows.
	 */
	private String[] footerLabels = new String[2];

	/**
	 * Marquee text on the Bluetooth wait screens; marqueeX is its left offset and moves 4 pixels
	 * left per tick.
	 */
	private String hint = null;
	private int marqueeX = 0;
	private int hintIndex = 0;
	/**
	 * Which of the two dialog options is highlighted; true marks the upper label.
	 */
	private boolean yesSelected = false;
	/**
	 * First-run choice from 0 to 2, wrapping at both ends.
	 */
	private int selection = 0;
	private boolean inSubmenu = false;
	/**
	 * First line drawn by paintScrollableList, kept in range by adjustScroll.
	 */
	private int scrollOffset = 0;
	/**
	 * Saved flag; while set, game menu id 0 opens the first-run difficulty screen instead of the
	 * options menu.
	 */
	private boolean firstRun = true;
	/**
	 * Rows that fit, written by every paintScrollableList call and read by adjustScroll; a scroll
	 * before the first paint of a screen still uses the count from the previous screen.
	 */
	private int visibleCount = 0;
	/**
	 * Ticks left before a networked match starts: 60 on the host, 58 on the client; paintCountdown
	 * shows it divided by 10.
	 */
	private int countdown = 0;
	public int skinIndex = 0;
	/**
	 * Peer's skin, or -1 until a command 10 arrives; the countdown only starts the match once this
	 * is 0 or more.
	 */
	public int remoteSkin = 0;
	/**
	 * Map choice from 0 to 5; the setup screens wrap it and the client accepts only that range
	 * from the host.
	 */
	public int mapIndex = 0;
	/**
	 * Seconds in steps of 10; the setup screens keep it between 10 and 1000, and 1000 is shown as
	 * UNLIMITED_LABEL.
	 */
	public int timeLimit = 0;
	/**
	 * Rounds from 1 to 99 on the setup screens.
	 */
	public int roundCount = 0;

	/**
	 * True while the help screen shows its topic list instead of the scrolling text.
	 */
	private boolean viewingDetails = false;

	/**
	 * Index of the first wrapped line of each help entry inside items, used to jump to a chosen
	 * topic.
	 */
	private int[] optionOffsets;

	private String[] helpTitles = null;
	/**
	 * Set by the options menu: ids 6 and 7 give 0 and 1 and start at once, id 8 gives 2 for the
	 * Bluetooth match that onGameEnd disconnects, id 9 gives 3 for the single player setup.
	 */
	public int gameMode = 0;
	private boolean paused = false;
	/**
	 * Makes the next paused tick resume without a key press; set when a Bluetooth server starts or
	 * a device is selected.
	 */
	private boolean resumeRequested = false;
	/**
	 * Animations read from menu_sprite.bin: the screens use [0] as the wait spinner, [1] as the
	 * character preview and [2] as the button at the top centre.
	 */
	public SpriteAnimation[] sprites = null;
	/**
	 * Two copies of animation 0: [0] shows the volume level and [1] the sound effect switch on the
	 * settings screens.
	 */
	public SpriteAnimation[] toggles = null;
	private Image[] spriteImages = null;

	/**
	 * Set when the search ends without devices; the screen then shows texts[12][1] until confirm.
	 */
	private boolean connectionFailed = false;

	/**
	 * Set when a session cannot start or the search fails; the screen then shows texts[12][0] and
	 * only confirm leaves it.
	 */
	private boolean searchFailed = false;

	private String[] errorLines;

	private long searchStart = 0L;

	/**
	 * One character image per entry of CHARACTER_PALETTES, indexed by skinIndex 0 to 3.
	 */
	public Image[] characterImages = null;

	public int bestScore;

	public long playTime;

	public int wins;

	/**
	 * Saved with the other results; a draws value of 1 or more also adds the statistics entries to
	 * the options menu.
	 */
	public int losses;
	public int draws;
	/**
	 * Three best results as parallel arrays, best first, ordered by addRecordScore; a date of 0
	 * marks an empty slot that initRecordsScreen leaves out.
	 */
	public long[] recordDates = new long[3];
	public int[] recordScores = new int[3];
	public int[] recordLevels = new int[3];
	public int[] recordTimes = new int[3];
	public boolean hardMode = false;

	/**
	 * The settings screens toggle it between 1 and 2; 0 only has a label.
	 */
	public int controlMode = 1;
	/**
	 * Saved and loaded as raw ints; the lengths of these arrays fix the record layout, so changing
	 * them makes existing saves read wrongly.
	 */
	public int[] achievements = new int[12];

	public int[] statCounters = new int[6];

	/**
	 * When true, title bars take no height and are not drawn; init resets it to false.
	 */
	public boolean compactLayout = false;

	/**
	 * List window for setupList, moveListCursor and paintList: selectedIndex is the highlighted
	 * entry, firstVisible the top shown entry and selectedRow its row on screen, so selectedIndex
	 * equals firstVisible plus selectedRow.
	 */
	private int firstVisible = 0;

	private int selectedRow = 0;

	private int selectedIndex = 0;

	private int listX = 0;

	private int listY = 0;

	private int listWidth = 0;

	private int listHeight = 0;

	private String[] listLines = null;

	/**
	 * Sections of the current language file, filled by loadStrings; setSoftKeys and every screen
	 * index into it.
	 */
	public static String[][] texts;

	/**
	 * One-based index into languageCodes; 0 read from the save means no language was chosen yet.
	 */
	public static int languageIndex = 0;

	public static int languageCount;

	/**
	 * May be longer than languageCount; only the first languageCount entries are valid.
	 */
	public static String[] languageCodes = null;

	public static String[] languageNames = null;

	private static boolean firstLaunch = false;

	/**
	 * True with more than one language; it adds the language row to the settings screen.
	 */
	private static boolean multiLanguage = false;

	public static boolean demoMode = false;

	/**
	 * One saved clip shared by saveClip, intersectClip and restoreClip; these calls cannot nest,
	 * since a second saveClip overwrites the first.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;

	public boolean musicOn = true;

	/**
	 * Music level from 0 to 5; the player volume is volumeLevel * 20, so 3 gives 60.
	 */
	public int volumeLevel = 3;

	public boolean sfxOn = true;

	private int pageIndex = 0;

	public int pageCount = 0;

	/**
	 * Entry count of the pak opened last, set from its first int by openPak.
	 */
	private int spriteImageCount = 0;

	public boolean showProgress = false;
	private int progress = 0;

	public static String demoUrl;

	public static boolean hasDemoMessage = false;

	public static String demoMessage;

	public static String portalUrl;

	public static ResourceTable textFile = null;

	/**
	 * Replaced by computeKey in buildCommunityUrl before encodeScore masks the score with it.
	 */
	private static int keySeed = 1086498103;

	public static String communityUrl = null;

	/**
	 * Device identity saved with the game: set once on a fresh save together with seedA and seedB,
	 * and written into buildDeviceId.
	 */
	public static long startTimestamp = 0L;

	public static int seedA = 0;

	public static int seedB = 0;

	/**
	 * State of the small generator behind computeKey; seedRandom must run before nextRandom.
	 */
	private static int rngState;

	private static int rngAdd;

	private static int rngMul;

	static {
		System.currentTimeMillis();
		rngState = 0;
		rngAdd = 0;
		rngMul = 0;
	}

	/** Draws the current screen and soft key labels. */
	public final void paint(Graphics graphics) {
		// The branches must cover the same states as update and setScreen; any other value, 0
		// during startup included, paints nothing but the soft keys, which always come last so
		// they lie on top.
		switch (screenState) {
		case 1:
			paintLanguageMenu(graphics);
			break;
		case 2:
			paintVolume(graphics);
			break;
		case 3:
			paintGameMenu(graphics);
			break;
		case 4:
			paintOptionsMenu(graphics);
			break;
		case 5:
			paintPortalScreen(graphics);
			break;
		case 6:
			paintSettingsScreen(graphics);
			break;
		case 7:
			paintHelpScreen(graphics);
			break;
		case 8:
			paintHistoryScreen(graphics);
			break;
		case 9:
			paintCommunityScreen(graphics);
			break;
		case 10:
			paintRecordsScreen(graphics);
			break;
		case 11:
			paintSinglePlayerSetup(graphics);
			break;
		case 12:
			paintMultiplayerMenu(graphics);
			break;
		case 13:
			paintExitConfirm(graphics);
			break;
		case 14:
			paintHostSetup(graphics);
			break;
		case 15:
			paintJoinSetup(graphics);
			break;
		case 16:
			paintHosting(graphics);
			break;
		case 17:
			paintSearching(graphics);
			break;
		case 18:
			paintDeviceList(graphics);
			break;
		case 19:
			paintCountdown(graphics);
			break;
		case 24:
			paintSendSettings(graphics);
			break;
		case 25:
			paintWaitSettings(graphics);
			break;
		case 26:
			paintFirstRunScreen(graphics);
			break;
		default:
			break;
		}
		paintSoftKeys(graphics);
	}

	/**
	 * Called once per tick: while paused only the resume check runs, otherwise the current state's
	 * update method reads keys and may call setScreen.
	 */
	public final void update() {
		if (paused) {
			// Key -1 or a pending resumeRequested ends the pause; the flag is cleared so it works
			// only once.
			if (isKeyHit(-1) || resumeRequested) {
				resumeRequested = false;
				paused = false;
				// Unless the sound player reports state 400, it waits 100 ms before resuming
				// playback.
				if (400 != soundPlayer.getState()) {
					try {
						Thread.sleep(100L);
					} catch (Exception e) {
					}
					soundPlayer.resume();
				}
			}
			return;
		}

		switch (screenState) {
		case 0:
			startupSequence();
			return;
		case 1:
			updateLanguageMenu();
			return;
		case 2:
			updateVolume();
			return;
		case 3:
			updateGameMenu();
			return;
		case 4:
			updateOptionsMenu();
			return;
		case 5:
			updatePortalScreen();
			return;
		case 6:
			updateSettingsScreen();
			return;
		case 7:
			updateHelpScreen();
			return;
		case 8:
			updateHistoryScreen();
			return;
		case 9:
			updateCommunityScreen();
			return;
		case 10:
			updateRecordsScreen();
			return;
		case 11:
			updateSinglePlayerSetup();
			return;
		case 12:
			updateMultiplayerMenu();
			return;
		case 13:
			updateExitConfirm();
			return;
		case 14:
			updateHostSetup();
			return;
		case 15:
			updateJoinSetup();
			return;
		case 16:
			updateHosting();
			return;
		case 17:
			updateSearching();
			return;
		case 18:
			updateDeviceList();
			return;
		case 19:
			updateCountdown();
			return;
		case 24:
			updateSendSettings();
			return;
		case 25:
			updateWaitSettings();
			return;
		case 26:
			updateFirstRunScreen();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads seven images in order from menu.bin; a failure leaves the later slots null and is only
	 * printed, and loadAssets runs regardless because it reads other files.
	 */
	public final void loadMenuImages() {
		DataInputStream in = null;

		try {
			menuImages = new Image[7];
			in = GameCanvas.openResource("/menu.bin");
			for (int i = 0; i < menuImages.length; i++) {
				menuImages[i] = GameCanvas.readImage(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				GameCanvas.closeStream(in);
			} catch (Exception ignored) {
			}
		}
		loadAssets();
	}

	public final void init(BitmapFont font, BitmapFont listFont, SoundPlayer sound, int screenWidth,
			int screenHeight) {
		this.font = font;
		this.listFont = listFont;
		this.soundPlayer = sound;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		compactLayout = false;
	}

	private static boolean isKeyDown(int key) {
		return GameCanvas.isKeyHeld(key);
	}

	private static boolean isKeyHit(int key) {
		return GameCanvas.consumeKeyPress(key);
	}

	private static void releaseKeys() {
		GameCanvas.clearKeyState();
	}

	/**
	 * Runs once from state 0. checkDemo comes first because it appends _demo to appName, which
	 * names the record store loadGame opens; loadGame comes before initLanguages because the saved
	 * languageIndex decides whether the language menu is needed.
	 */
	private void startupSequence() {
		checkDemo();
		checkBluetooth();
		exitRequested = false;
		firstLaunch = false;
		multiLanguage = false;
		loadGame();
		// initLanguages returns false only when several languages exist and none was saved; that
		// first launch shows the language menu (state 1), any other start goes to the music dialog
		// (state 2).
		if (!initLanguages()) {
			firstLaunch = true;
			if (0 == languageIndex) {
				languageIndex = 1;
			}
			loadStrings();
		} else {
			loadStrings();
		}
		if (1 < languageCount) {
			multiLanguage = true;
		}
		if (1 < languageCount && firstLaunch) {
			setScreen(1);
		} else {
			setScreen(2);
		}
	}

	/**
	 * Each button draw also advances sprites[2], so one call per paint keeps the animation at
	 * frame rate; the three buttons differ only in animation 2, 0 or 1.
	 */
	public final void drawOkButton(Graphics graphics) {
		sprites[2].paintAnimation(graphics, 2, screenWidth / 2 - 5, 8);
		sprites[2].update();
	}

	public final void paintBackground(Graphics graphics) {
		if (solidBackground) {
			graphics.setColor(15, 30, 102);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}

		// Tiles menuImages[0] from the top left corner over the whole screen; the last column and
		// row may run past the edges.
		int bgWidth = menuImages[0].getWidth();
		int bgHeight = menuImages[0].getHeight();
		for (int x = 0; x < screenWidth; x += bgWidth) {
			for (int y = 0; y < screenHeight; y += bgHeight) {
				graphics.drawImage(menuImages[0], x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	private void drawBackButton(Graphics graphics) {
		sprites[2].paintAnimation(graphics, 0, screenWidth / 2 - 5, 8);
		sprites[2].update();
	}

	private void buildLanguageMenu() {
		items = new String[languageNames.length];
		for (int i = 0; i < languageNames.length; i++) {
			items[i] = languageNames[i];
		}
		// The value is the list height: it starts at y 85 and stops 21 pixels above the bottom,
		// the band left for soft keys, so a 320 pixel screen gives 320 - 85 - 21 = 214.
		int y = (screenHeight - 85) - 21;
		setupList(items, menuCursor, 0, 85, screenWidth, y);
	}

	private void paintLanguageMenu(Graphics graphics) {
		paintBackground(graphics);
		drawBackButton(graphics);
		paintScrollList(graphics);
	}

	private void updateLanguageMenu() {
		if (isKeyHit(270368)) {
			// languageIndex is one-based, hence menuCursor + 1; texts are reloaded in the new
			// language and saved before the music dialog opens.
			languageIndex = 1 + menuCursor;
			loadStrings();
			menuCursor = 0;
			saveGame();
			setScreen(2);
			return;
		}

		if (isKeyHit(1028)) {
			menuCursor = moveListCursor(false);
		} else if (isKeyHit(65552)) {
			menuCursor = moveListCursor(true);
		}
	}

	private void initVolume() {
		title = texts[4][0];
		items = font.splitLines(texts[7][0], screenWidth - 20, 0)[0];
		// Always opens with the upper label highlighted, whatever musicOn was loaded as.
		musicOn = true;
	}

	private void paintVolume(Graphics graphics) {
		paintBackground(graphics);
		drawBackButton(graphics);
		// The title bar is drawn only if the dialog still ends above the soft key band; otherwise
		// the dialog moves up to y 77 and the title is left out.
		int y = 77 + getHeaderHeight() + 8;
		if (y + getDialogHeight(items) < screenHeight - 21) {
			drawTextRowAt(graphics, title, 0, 77);
		} else {
			y = 77;
		}
		paintDialog(graphics, items, texts[3][23], texts[3][24], musicOn, 0, y, screenWidth);
	}

	private void updateVolume() {
		// Confirm applies the choice: music on restores level 3 if the level was 0, music off
		// forces level 0, then the player volume becomes level * 20 and looped track 0 starts.
		if (isKeyHit(270368)) {
			setScreen(3);
			soundPlayer.setEnabled(musicOn);
			if (musicOn) {
				if (volumeLevel <= 0) {
					volumeLevel = 3;
				}
			} else {
				volumeLevel = 0;
			}
			soundPlayer.setVolume(volumeLevel * 20);
			soundPlayer.playLooped(0);
			return;
		}

		// Key 66580 flips the highlighted option.
		if (isKeyHit(66580)) {
			musicOn = !musicOn;
		}
	}

	private void initGameMenu() {
		title = texts[4][0];
		// The entry set depends on which links lang.txt supplied, so a link that is absent never
		// gets a menu row; each id indexes both texts[1] and the switch in updateGameMenu.
		if (demoMode) {
			menuIds = MENU_DEMO;
		} else if (null == portalUrl && null == communityUrl) {
			menuIds = MENU_BASIC;
		} else if (null == portalUrl) {
			menuIds = MENU_COMMUNITY;
		} else if (null == communityUrl) {
			menuIds = MENU_PORTAL;
		} else {
			menuIds = MENU_FULL;
		}

		items = new String[menuIds.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = texts[1][menuIds[i]];
		}

		// The list starts 8 pixels under the title bar at y 77 and stops 21 pixels above the
		// bottom; e.g. font height 14 on a 320 pixel screen gives 77 + 24 + 8 = 109 and a height
		// of 320 - 109 - 21 = 190.
		int listY = 77 + getHeaderHeight() + 8;
		int listHeight = (screenHeight - listY) - 21;
		setupList(items, menuCursor, 0, listY, screenWidth, listHeight);
	}

	private void paintGameMenu(Graphics graphics) {
		paintBackground(graphics);
		drawTextRowAt(graphics, title, 0, 77);
		drawBackButton(graphics);
		paintScrollList(graphics);
	}

	private void updateGameMenu() {
		if (isKeyHit(270368)) {
			// Id 0 opens the first-run screen until firstRun is cleared and the options menu after
			// that; id 1 only raises effectSource and solidBackground and leaves screenState at 3.
			switch (menuIds[menuCursor]) {
			case 0:
				if (firstRun) {
					setScreen(26);
				} else {
					setScreen(4);
				}
				break;
			case 1:
				effectSource = true;
				solidBackground = true;
				break;
			case 2:
				setScreen(9);
				break;
			case 3:
				setScreen(5);
				break;
			case 4:
				setScreen(6);
				break;
			case 5:
				setScreen(7);
				break;
			default:
				break;
			}
			return;
		}
		// Key 524288 acts as back on the screens; from the main menu it asks for exit
		// confirmation.
		if (isKeyHit(524288)) {
			setScreen(13);
			return;
		}

		if (isKeyHit(1028)) {
			menuCursor = moveListCursor(false);
		} else if (isKeyHit(65552)) {
			menuCursor = moveListCursor(true);
		}
	}

	private int getHeaderHeight() {
		if (compactLayout) {
			return 0;
		}
		// The bar is ten pixels taller than a text row; compact layout gives it no height.
		return 10 + font.getHeight();
	}

	public final int drawTextRowAt(Graphics graphics, String text, int x, int y) {
		return drawTextRowAt(graphics, text, x, y, compactLayout);
	}

	/**
	 * Returns the bar height so callers can stack content under it; 0 when suppressed, so the same
	 * arithmetic then leaves no gap.
	 */
	public final int drawTextRowAt(Graphics graphics, String text, int x, int y, boolean suppress) {
		if (suppress) {
			return 0;
		}

		int height = 10 + font.getHeight();
		drawPanel(graphics, x, y, screenWidth, height);
		font.drawString(graphics, text, screenWidth / 2, y + font.getHeight() / 2 + 6, 3);
		return height;
	}

	private void paintScrollList(Graphics graphics) {
		paintList(graphics, true);
	}

	/**
	 * Resets the list window so the entry at selected is highlighted. Each line is truncated in
	 * place to width 148, which changes the caller's array as well.
	 */
	private void setupList(String[] lines, int selected, int x, int y, int width, int height) {
		this.listLines = lines;
		this.firstVisible = 0;
		this.selectedRow = selected;
		this.selectedIndex = selected;
		this.listX = x;
		this.listY = y;
		this.listWidth = width;
		this.listHeight = height;

		for (int i = 0; i < lines.length; i++) {
			lines[i] = font.truncate(lines[i], 148);
		}

		int itemCount = lines.length;
		int fontHeight = font.getHeight();
		// Rows shown are the height minus 10 divided by the font height, capped at the item count;
		// e.g. height 120, font 14 and 10 items give 110 / 14 = 7 rows, and selected 8 scrolls to
		// firstVisible 2 with selectedRow 6.
		int shown = Math.min((height - 10) / fontHeight, itemCount);
		if ((height - 10) / fontHeight < itemCount) {
			if (itemCount < shown) {
				selectedRow = selected - firstVisible;
			} else {
				// A selection that lies within the first page needs no scrolling.
				if (firstVisible + (shown - 1) > selectedRow) {
					return;
				}
				// scroll so that the selected entry is the last visible row
				firstVisible = selectedRow - (shown - 1);
				selectedRow = shown - 1;
			}
		}
	}

	/**
	 * Moves selectedIndex one step, keeps firstVisible and selectedRow consistent with it and
	 * returns the new index; stepping past either end wraps around and realigns the window.
	 */
	private int moveListCursor(boolean down) {
		String[] lines = listLines;
		int height = listHeight;
		int itemCount = lines.length;
		int fontHeight = font.getHeight();
		int shown = Math.min((height - 10) / fontHeight, itemCount);

		if (down) {
			if ((height - 10) / fontHeight < itemCount) {
				// Down on the last visible row of an overflowing list scrolls the window by one
				// entry instead of moving the row.
				if (firstVisible + (shown - 1) <= selectedIndex) {
					firstVisible++;
					selectedRow = shown - 1;
				} else {
					selectedRow++;
				}
			} else {
				selectedRow++;
			}
			selectedIndex++;
			// Wrapping past the end shows the top of the list again.
			if (lines.length <= selectedIndex) {
				selectedIndex = 0;
				selectedRow = 0;
				firstVisible = 0;
			}
		} else {
			if ((height - 10) / fontHeight < itemCount) {
				// Up on the top row of an overflowing list scrolls back by one entry.
				if (selectedRow <= 0) {
					firstVisible--;
					selectedRow = 0;
				} else {
					selectedRow--;
				}
			} else {
				selectedRow--;
			}
			selectedIndex--;
			// Wrapping from the top shows the last page: with 10 items and 7 rows, firstVisible
			// becomes 3 and the highlight sits on row 6.
			if (selectedIndex < 0) {
				selectedIndex = lines.length - 1;
				firstVisible = itemCount - shown;
				selectedRow = shown - 1;
			}
		}

		return selectedIndex;
	}

	/**
	 * Draws the shown window of listLines with a cursor arrow at selectedRow; both scroll arrows
	 * appear together whenever the list overflows, not per direction.
	 */
	private void paintList(Graphics graphics, boolean topCorners) {
		String[] lines = listLines;
		int x = listX;
		int y = listY;
		int width = listWidth;
		int height = listHeight;
		int itemCount = lines.length;
		int fontHeight = font.getHeight();
		int textY = y + 2;
		int shown = Math.min((height - 10) / fontHeight, itemCount);
		int first = this.firstVisible;
		int row = this.selectedRow;
		boolean showScroll = (height - 10) / fontHeight < itemCount;

		if (topCorners) {
			// The frame height fits the shown rows exactly, so a short list gets a short panel
			// even when listHeight is larger.
			drawFramedPanel(graphics, x, y, width, fontHeight * shown + 10, 0);
		} else {
			drawFramedPanel(graphics, x, y, width, fontHeight * shown + 10, 1);
		}

		for (int i = first; i < first + shown; i++) {
			font.drawString(graphics, lines[i], x + 36, textY, 20);
			textY += fontHeight;
		}

		drawSprite(graphics, menuImages[3], 14, y + 7 + row * fontHeight, ARROW_RECTS[1][0], ARROW_RECTS[1][1],
				ARROW_RECTS[1][2], ARROW_RECTS[1][3]);
		paintScrollArrows(graphics, showScroll, showScroll);
	}

	/**
	 * Height estimate used only to decide whether a title fits above a paintDialog panel; e.g.
	 * font 14 and 3 lines give 42 + 35 + 10 - 5 = 82.
	 */
	private int getDialogHeight(String[] contentLines) {
		int listLength = contentLines.length;
		int fontHeight = font.getHeight();
		return (fontHeight * listLength) + ((fontHeight * 5) / 2) + 10 - 5;
	}

	/**
	 * Centres the message lines and the two option labels, then places one arrow on each side of
	 * the selected label with a gap of its width plus 20.
	 */
	private void paintDialog(Graphics graphics, String[] lines, String positiveLabel, String negativeLabel,
			boolean selected, int x, int y, int width) {
		int rowCount = lines.length;
		int rowHeight = font.getHeight();
		int textY = y + 2;

		// Draw message window panel
		drawPanel(graphics, x, y, width, (rowHeight * rowCount) + ((rowHeight * 5) / 2) + 10);

		// Draw message text
		for (int i = 0; i < rowCount; i++) {
			font.drawString(graphics, lines[i], x + (width / 2), textY, 17);
			textY += rowHeight;
		}

		// Draw Yes option label
		int optionY = textY + (rowHeight / 2);
		font.drawString(graphics, positiveLabel, x + (width / 2), optionY, 17);

		// Draw No option label
		font.drawString(graphics, negativeLabel, x + (width / 2), optionY + rowHeight, 17);

		// Draw selection triangles around currently selected option
		int labelWidth = 20 + font.getStringWidth(selected ? positiveLabel : negativeLabel);

		// selection triangle whose Y offset depends on which option is selected
		int arrowY = y + 7 + (selected ? rowCount : rowCount + 1) * rowHeight + (rowHeight / 2);

		// The upper label sits half a row below the text and the lower one a row further; e.g. 3
		// rows of 14 with selected false put the arrows at y + 7 + 4 * 14 + 7 = y + 70.
		drawSprite(graphics, menuImages[3], x + (width / 2) - (labelWidth / 2) - ARROW_RECTS[1][2], arrowY,
				ARROW_RECTS[1][0], ARROW_RECTS[1][1], ARROW_RECTS[1][2], ARROW_RECTS[1][3]);
		drawSprite(graphics, menuImages[3], x + (width / 2) + (labelWidth / 2), arrowY, ARROW_RECTS[0][0],
				ARROW_RECTS[0][1], ARROW_RECTS[0][2], ARROW_RECTS[0][3]);
	}

	/**
	 * Indices point into texts[0]; a negative index passes null so that side gets no label.
	 */
	public static void setSoftKeys(int leftIndex, int rightIndex) {
		String leftLabel = null;
		String rightLabel = null;

		if (leftIndex >= 0) {
			leftLabel = texts[0][leftIndex];
		}
		if (rightIndex >= 0) {
			rightLabel = texts[0][rightIndex];
		}

		GameCanvas.setSoftLabels(leftLabel, rightLabel);
	}

	/**
	 * Both buttons take the width of the wider label so they match. An empty label skips its
	 * button; the left panel starts 6 pixels left of the screen edge, the right one runs past the
	 * right edge, and the texts end at the screen bottom.
	 */
	public final void paintSoftKeys(Graphics g) {
		int w = Math.max(font.getStringWidth(GameCanvas.getSoftLabel(-6)),
				font.getStringWidth(GameCanvas.getSoftLabel(-7)));

		if (0 < GameCanvas.getSoftLabel(-6).length()) {
			drawPanel(g, -6, screenHeight - font.getHeight() + 0, w + 12 + 3, font.getHeight() + 6);

			font.drawString(g, GameCanvas.getSoftLabel(-6), (w + 12 + 3) / 2 - 5, screenHeight + 0, 33);
		}
		if (0 < GameCanvas.getSoftLabel(-7).length()) {
			drawPanel(g, screenWidth - w - 7 - 3, screenHeight - font.getHeight() + 0, w + 13 + 3,
					font.getHeight() + 6);

			font.drawString(g, GameCanvas.getSoftLabel(-7), screenWidth - w - 7 - 3 + (w + 13 + 3) / 2,
					screenHeight + 0, 33);
		}
	}

	private void initOptionsMenu() {
		title = texts[4][1];

		// Picks OPTIONS_DEMO in demo mode, otherwise one of four lists from whether at least one
		// draw was recorded and whether Bluetooth is offered.
		if (demoMode) {
			menuIds = OPTIONS_DEMO;
		} else if (1 <= draws) {
			if (hasBluetooth) {
				menuIds = OPTIONS_BT_STATS;
			} else {
				menuIds = OPTIONS_STATS;
			}
		} else if (hasBluetooth) {
			menuIds = OPTIONS_BT;
		} else {
			menuIds = OPTIONS_PLAIN;
		}

		items = new String[menuIds.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = texts[1][menuIds[i]];
		}

		int listY = 77 + getHeaderHeight() + 8;
		int listHeight = (screenHeight - listY) - 21;
		setupList(items, optionsCursor, 0, listY, screenWidth, listHeight);
	}

	/**
	 * Draws the "Cancel" softkey button sprite at center-top of the screen.
	 */
	public final void drawCancelButton(Graphics graphics) {
		sprites[2].paintAnimation(graphics, 1, screenWidth / 2 - 5, 8);
		sprites[2].update();
	}

	private void paintOptionsMenu(Graphics graphics) {
		paintBackground(graphics);
		drawTextRowAt(graphics, title, 0, 77);
		drawCancelButton(graphics);
		paintScrollList(graphics);
	}

	private void updateOptionsMenu() {
		if (isKeyHit(270368)) {
			// Ids 6 and 7 start a game at once by setting gameMode and solidBackground; 8 opens
			// the host or join question, 9 the single player setup, 10 the history and 11 the
			// records.
			switch (menuIds[optionsCursor]) {
			case 6:
				gameMode = 0;
				solidBackground = true;
				return;
			case 7:
				gameMode = 1;
				solidBackground = true;
				return;
			case 8:
				gameMode = 2;
				setScreen(12);
				return;
			case 9:
				gameMode = 3;
				setScreen(11);
				return;
			case 10:
				setScreen(8);
				return;
			case 11:
				setScreen(10);
				return;
			default:
				return;
			}
		}
		if (isKeyHit(524288)) {
			setScreen(3);
			return;
		}

		if (isKeyHit(1028)) {
			optionsCursor = moveListCursor(false);
		} else if (isKeyHit(65552)) {
			optionsCursor = moveListCursor(true);
		}
	}

	/**
	 * Loads string resources for the currently selected language into the global
	 * {@link #texts} array.
	 */
	private static void loadStrings() {
		try {
			// languageIndex is one-based, hence the - 1.
			String lang = languageCodes[languageIndex - 1];
			try {
				// Thirteen sections are read from text__<code>.txt and slot 5 from
				// portal__<code>.txt; an exception stops the filling and leaves the later slots
				// null, and readSpecialFeatures still runs for the same language.
				texts = new String[13][];
				ResourceTable table = new ResourceTable(
						new StringBuffer().append("/text__").append(lang).append(".txt").toString());
				texts[0] = table.getValues("softkeys");
				texts[1] = table.getValues("menu");
				texts[4] = table.getValues("titles");
				texts[7] = table.getValues("messages");
				texts[2] = table.getValues("options");
				texts[6] = table.getValues("helpabout");
				texts[3] = table.getValues("labels");
				texts[8] = table.getValues("helptitle");
				texts[9] = table.getValues("history");
				texts[10] = table.getValues("items");
				texts[11] = table.getValues("bthints");
				texts[12] = table.getValues("bterrors");
				ResourceTable portalTable = new ResourceTable(
						new StringBuffer().append("/portal__").append(lang).append(".txt").toString());
				texts[5] = portalTable.getValues("portal");
			} catch (Exception ex) {
				new StringBuffer().append("loadStrings ").append(ex).toString();
			}
			readSpecialFeatures(languageIndex - 1);
		} catch (Exception ex) {
			new StringBuffer().append("loadStrings ").append(ex).toString();
		}
	}

	private boolean initLanguages() {
		// With one language or none the choice is fixed to 1 and counts as made; otherwise a
		// languageIndex of 0 is replaced by the locale guess and false reports that the player
		// should still choose.
		loadLanguages();
		if (languageCount <= 1) {
			languageIndex = 1;
			return true;
		}
		if (languageIndex == 0) {
			detectLocale();
			return false;
		}
		return true;
	}

	private void checkDemo() {
		demoMode = false;
		try {
			ResourceTable table = new ResourceTable("lang.txt");
			// A demo key in lang.txt turns on demoMode and renames the record store through
			// appName, so demo and full builds keep separate saves.
			if (table.containsKey("demo")) {
				demoMode = true;
				appName = new StringBuffer().append(appName).append("_demo").toString();
			}
			table.release();
		} catch (Exception ex) {
			new StringBuffer().append("checkDemo ").append(ex).toString();
		}
		new StringBuffer().append("DEMO ").append(demoMode).toString();
	}

	private void checkBluetooth() {
		try {
			// Bluetooth stays on unless a urls entry starting with bluetooth= carries the marker
			// value compared below; later entries override earlier ones, and an unreadable
			// lang.txt also leaves it on.
			hasBluetooth = true;
			ResourceTable table = new ResourceTable("lang.txt");
			String[] urls = table.getValues("urls");
			if (null != urls) {
				for (int i = 0; i < urls.length; i++) {
					if (urls[i].indexOf("bluetooth=") == 0) {
						String str = urls[i];
						int pos = str.indexOf("=");
						String value = str.substring(pos + 1, str.length());
						if (0 == value.compareTo("http://no-bluetooth")) {
							hasBluetooth = false;
						} else {
							hasBluetooth = true;
						}
					}
				}
			}
			table.release();
		} catch (Exception ex) {
			hasBluetooth = true;
			new StringBuffer().append("checkBluetooth ").append(ex).toString();
		}
	}

	private static void loadLanguages() {
		ResourceTable table = null;
		try {
			try {
				table = new ResourceTable("lang.txt");
			} catch (Exception e) {
			}
			// Each lang entry has the form code,name; only entries whose text file can be opened
			// are kept, packed to the front of languageCodes, while languageNames is rebuilt with
			// exactly languageCount entries.
			String[] entries = table.getValues("lang");
			languageCodes = new String[entries.length];
			languageNames = new String[entries.length];
			int count = 0;
			Vector validLanguages = new Vector();
			for (int index = 0; index < entries.length; index++) {
				int commaPos = entries[index].indexOf(",");
				languageCodes[count] = entries[index].substring(0, commaPos);
				languageNames[count] = entries[index].substring(commaPos + 1, entries[index].length());
				try {
					// only languages whose text file is present are offered
					Class cls = GMIDlet.instance.getClass();
					String path = new StringBuffer().append("/text__").append(languageCodes[count]).append(".txt")
							.toString();
					// A leading slash yields /b plus the name, so resources are looked up under
					// /b.
					path = new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString();
					System.out.println(path);
					// getResourceAsStream returns null for a missing file, so closing the wrapper
					// throws; the catch then skips the entry without advancing count, and the next
					// valid entry overwrites this slot.
					DataInputStream stream = new DataInputStream(cls.getResourceAsStream(path));
					stream.close();
				} catch (Exception e) {
					new StringBuffer().append("/text__").append(languageCodes[count])
							.append(".txt NOT FOUND").toString();
					continue;
				}
				new StringBuffer().append("/text__").append(languageCodes[count])
						.append(".txt FOUND").toString();
				validLanguages.addElement(languageNames[count]);
				count++;
			}
			languageCount = count;
			languageNames = new String[languageCount];
			int index = 0;
			Enumeration enumeration = validLanguages.elements();
			while (enumeration.hasMoreElements()) {
				languageNames[index] = (String) enumeration.nextElement();
				index++;
			}
		} catch (Exception e) {
		}
	}

	private static void detectLocale() {
		// Picks the first language whose code starts microedition.locale, so a locale such as
		// de-DE matches code de; no match or no property falls back to language 1.
		String arg = System.getProperty("microedition.locale");
		if (arg != null) {
			languageIndex = 1;
			while (languageIndex <= languageCount) {
				if (arg.startsWith(languageCodes[languageIndex - 1])) {
					break;
				}
				languageIndex++;
			}
			if (languageIndex >= languageCount + 1) {
				languageIndex = 1;
			}
		} else {
			languageIndex = 1;
		}
	}

	private static void saveClip(Graphics graphics) {
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
	}

	private static void restoreClip(Graphics graphics) {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static boolean intersectClip(Graphics graphics, int x, int y, int width, int height) {
		// Sets the clip to the overlap of the rectangle with the clip saved by saveClip, so
		// saveClip must come first; without overlap the clip stays as it was and false is
		// returned.
		int newX = Math.max(x, clipX);
		int newY = Math.max(y, clipY);
		int newRight = Math.min(x + width, clipX + clipWidth);
		int newBottom = Math.min(y + height, clipY + clipHeight);
		int newWidth = newRight - newX;
		int newHeight = newBottom - newY;

		if (newWidth < 0 || newHeight < 0) {
			return false;
		}
		graphics.setClip(newX, newY, newWidth, newHeight);
		return true;
	}

	private void setScreen(int state) {
		// Every screen change goes through here: it stores the state, sets the soft key labels
		// from texts[0] and rebuilds the screen's data, so the next update and paint find them
		// ready; states without a branch change only screenState.
		screenState = state;
		switch (state) {
		case 1:
			buildLanguageMenu();
			setSoftKeys(0, -1);
			break;
		case 2:
			initVolume();
			setSoftKeys(0, -1);
			break;
		case 3:
			setSoftKeys(0, 2);
			initGameMenu();
			break;
		case 4:
			setSoftKeys(0, 1);
			effectSource = false;
			initOptionsMenu();
			break;
		case 5:
			setSoftKeys(0, 1);
			initPortalScreen();
			break;
		case 6:
			setSoftKeys(7, 1);
			initSettingsScreen();
			break;
		case 7:
			setSoftKeys(8, 1);
			initHelpScreen();
			break;
		case 8:
			setSoftKeys(-1, 1);
			initHistoryScreen();
			break;
		case 9:
			setSoftKeys(0, 1);
			initCommunityScreen();
			break;
		case 10:
			setSoftKeys(-1, 1);
			initRecordsScreen();
			break;
		case 11:
			setSoftKeys(0, 1);
			initSinglePlayerSetup();
			break;
		case 12:
			setSoftKeys(0, 1);
			initMultiplayerMenu();
			break;
		case 13:
			setSoftKeys(0, 1);
			initExitConfirm();
			break;
		case 14:
			setSoftKeys(0, 1);
			initHostSetup();
			break;
		case 15:
			setSoftKeys(0, 1);
			initJoinSetup();
			break;
		case 16:
			setSoftKeys(-1, 10);
			initHosting();
			break;
		case 17:
			setSoftKeys(-1, 10);
			initSearching();
			break;
		case 18:
			setSoftKeys(0, 10);
			initDeviceList();
			break;
		case 19:
			setSoftKeys(-1, 10);
			initCountdown();
			break;
		case 24:
			setSoftKeys(0, 10);
			initSendSettings();
			break;
		case 25:
			setSoftKeys(-1, 10);
			initWaitSettings();
			break;
		case 26:
			initFirstRunScreen();
			setSoftKeys(0, 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Writes settings, statistics, achievements and the three records as record 1 of the store
	 * named b_ plus appName; the field order must match loadGame exactly.
	 */
	public final void saveGame() {
		try {
			RecordStore recordStore = RecordStore
					.openRecordStore(new StringBuffer("b_").append(appName).toString(), true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			byte[] savedGame = null;
			try {
				out.writeInt(languageIndex);
				out.writeLong(startTimestamp);
				out.writeInt(seedA);
				out.writeInt(seedB);
				out.writeBoolean(musicOn);
				out.writeBoolean(sfxOn);
				out.writeInt(volumeLevel);
				out.writeInt(controlMode);
				out.writeBoolean(hardMode);
				out.writeBoolean(firstRun);
				out.writeInt(bestScore);
				out.writeLong(playTime);
				out.writeInt(wins);
				out.writeInt(losses);
				out.writeInt(draws);
				for (int i = 0; i < achievements.length; i++) {
					out.writeInt(achievements[i]);
				}
				for (int i = 0; i < statCounters.length; i++) {
					out.writeInt(statCounters[i]);
				}
				for (int i = 0; i < 3; i++) {
					out.writeLong(recordDates[i]);
					out.writeInt(recordScores[i]);
					out.writeInt(recordLevels[i]);
					out.writeInt(recordTimes[i]);
				}
				out.flush();
				// The bytes exist before setRecord, so when record 1 is absent and setRecord
				// throws InvalidRecordIDException the catch can add the same bytes as a new
				// record.
				savedGame = baos.toByteArray();
				recordStore.setRecord(1, savedGame, 0, savedGame.length);
			} catch (InvalidRecordIDException e) {
				recordStore.addRecord(savedGame, 0, savedGame.length);
			} finally {
				// The store is closed whether writing succeeded or not.
				recordStore.closeRecordStore();
			}
			out.close();
			baos.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadGame() {
		byte[] savedGame = null;
		boolean valid = true;
		try {
			try {
				RecordStore recordStore = RecordStore
						.openRecordStore(new StringBuffer("b_").append(appName).toString(), true);
				try {
					savedGame = recordStore.getRecord(1);
					// A missing or empty record is replaced by a zero-filled buffer, so
					// languageIndex reads 0 and the defaults branch runs.
					if (null == savedGame || 0 == savedGame.length) {
						throw new IllegalStateException();
					}
				} catch (Exception e) {
					savedGame = new byte[1024];
					valid = false;
				}
				recordStore.closeRecordStore();
				System.gc();
			} catch (Exception e) {
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedGame));
			languageIndex = in.readInt();
			if (valid) {
				startTimestamp = in.readLong();
				seedA = in.readInt();
				seedB = in.readInt();
				musicOn = in.readBoolean();
				sfxOn = in.readBoolean();
				volumeLevel = in.readInt();
				controlMode = in.readInt();
				hardMode = in.readBoolean();
				firstRun = in.readBoolean();
				bestScore = in.readInt();
				playTime = in.readLong();
				wins = in.readInt();
				losses = in.readInt();
				draws = in.readInt();
				for (int i = 0; i < achievements.length; i++) {
					achievements[i] = in.readInt();
				}
				for (int i = 0; i < statCounters.length; i++) {
					statCounters[i] = in.readInt();
				}
				for (int i = 0; i < 3; i++) {
					recordDates[i] = in.readLong();
					recordScores[i] = in.readInt();
					recordLevels[i] = in.readInt();
					recordTimes[i] = in.readInt();
				}
			} else {
				musicOn = true;
				sfxOn = true;
				volumeLevel = 3;
				hardMode = false;
				controlMode = 1;
				firstRun = true;
				// Fills the records table with three default results; addRecordScore orders them
				// by level, here 2500, 1000 and 600.
				addRecordScore(2500, 1900, 11);
				addRecordScore(1000, 950, 6);
				addRecordScore(600, 570, 3);
				// The device seeds are made only when none exist; saveGame then stores
				// startTimestamp, so a later load keeps the same identity.
				if (startTimestamp == 0L) {
					startTimestamp = System.currentTimeMillis();
					Random seedGen = new Random(System.currentTimeMillis());
					seedB = seedGen.nextInt();
					// seedA mixes the clock's low 32 bits with a random offset below 10000.
					seedA = (int) System.currentTimeMillis() + Math.abs(seedGen.nextInt() % 10000) + 12345;
				}
			}
			in.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void onGameEnd(boolean toMainMenu) {
		// With toMainMenu only the soft keys change; otherwise the options menu is rebuilt and a
		// Bluetooth match (gameMode 2) is disconnected. Both paths restart the menu music and
		// clear solidBackground.
		if (toMainMenu) {
			setSoftKeys(0, 2);
		} else {
			setSoftKeys(0, 1);
			setScreen(4);

			if (2 == gameMode) {
				try {
					if (null != bluetooth) {
						bluetooth.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		soundPlayer.playLooped(0);
		solidBackground = false;
	}

	public final void drawCorner(Graphics graphics, int x, int y) {
		graphics.setColor(16760324);
		// drawRect with size 5 covers six pixels, so the corner image inside it starts one pixel
		// in.
		graphics.drawRect(x, y, 5, 5);
		graphics.drawImage(menuImages[2], x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * @see #drawFramedPanel(Graphics, int, int, int, int, int)
	 */
	public final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		drawFramedPanel(graphics, x, y, width, height, 0);
	}

	/**
	 * Draws a tiled panel background with a 1px orange border and optional corner
	 * decorations.
	 *
	 * @param graphics
	 *            graphics context
	 * @param x
	 *            left position
	 * @param y
	 *            top position
	 * @param width
	 *            panel width
	 * @param height
	 *            panel height
	 * @param skipCorners
	 *            0 = all four, 1 = skip top corners, 2 = skip bottom corners, 3 =
	 *            skip all
	 */
	public final void drawFramedPanel(Graphics graphics, int x, int y, int width, int height, int skipCorners) {
		try {
			saveClip(graphics);
			// The clip keeps the last partial tile inside the panel.
			intersectClip(graphics, x, y, width, height);

			int frameW = menuImages[1].getWidth();
			int frameH = menuImages[1].getHeight();
			for (int ix = 0; ix < width; ix += frameW) {
				for (int iy = 0; iy < height; iy += frameH) {
					graphics.drawImage(menuImages[1], x + ix, y + iy, Graphics.LEFT | Graphics.TOP);
				}
			}

			// drawRect covers width + 1 by height + 1 pixels, so the size is reduced by one to
			// keep the border on the panel's last row and column; the corner positions use the
			// reduced size too.
			height--;
			width--;
			graphics.setColor(16760324);
			graphics.drawRect(x, y, width, height);

			if (3 != skipCorners) {
				if (1 != skipCorners) {
					drawCorner(graphics, x, y);
					drawCorner(graphics, x + width - 5, y);
				}
				if (2 != skipCorners) {
					drawCorner(graphics, x, y + height - 5);
					drawCorner(graphics, x + width - 5, y + height - 5);
				}
			}
			restoreClip(graphics);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Draws a region of a sprite sheet image at the given position.
	 */
	public static void drawSprite(Graphics graphics, Image image, int destX, int destY, int srcX, int srcY,
			int width, int height) {
		GameCanvas.drawSprite(graphics, image, destX, destY, srcX, srcY, width, height, Graphics.LEFT | Graphics.TOP);
	}

	private void initExitConfirm() {
		title = texts[4][13];
		messageLines = font.splitLines(texts[7][1], screenWidth - 20, 0)[0];
		// yesSelected false highlights the lower label when the dialog opens.
		yesSelected = false;
	}

	private void paintExitConfirm(Graphics graphics) {
		paintBackground(graphics);
		drawBackButton(graphics);
		int listY = 77 + getHeaderHeight() + 8;

		if (listY + getDialogHeight(messageLines) < screenHeight - 21) {
			drawTextRowAt(graphics, title, 0, 77);
		} else {
			listY = 77;
		}
		paintDialog(graphics, messageLines, texts[3][23], texts[3][24], yesSelected, 0, listY, screenWidth);
	}

	private void updateExitConfirm() {
		// Only confirm on the upper label stops the music and sets exitRequested; confirm on the
		// lower label and back both return to the main menu.
		if (isKeyHit(270368)) {
			if (yesSelected) {
				soundPlayer.stop();
				exitRequested = true;
				return;
			}
			setScreen(3);
			return;
		}
		if (isKeyHit(524288)) {
			setScreen(3);
			return;
		}
		if (isKeyHit(66580)) {
			yesSelected = !yesSelected;
		}
	}

	private void adjustScroll(boolean up, boolean down) {
		// Moves scrollOffset one line and clamps it to 0 .. items.length - visibleCount; e.g. 30
		// lines with 8 visible allow offsets 0 to 22. It relies on visibleCount from the latest
		// paintScrollableList.
		if (up) {
			scrollOffset--;
		} else if (down) {
			scrollOffset++;
		}

		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
		if (items.length - scrollOffset < visibleCount) {
			scrollOffset = items.length - visibleCount;
		}
	}

	/**
	 * Draws a scrollable list with panel background and scroll arrows.
	 *
	 * @param graphics
	 *            graphics context
	 * @param lines
	 *            array of strings to display
	 * @param offset
	 *            scroll offset
	 * @param x
	 *            panel left position
	 * @param y
	 *            panel top position
	 * @param width
	 *            panel width
	 * @param height
	 *            panel height
	 */
	private void paintScrollableList(Graphics graphics, String[] lines, int offset, int x, int y, int width,
			int height) {
		int itemCount = lines.length;
		int fontHeight = listFont.getHeight();
		int textY = y + 2;
		// 20 pixels are kept for the frame and scroll arrows; the row count goes to visibleCount
		// for adjustScroll.
		int shown = Math.min((height - 20) / fontHeight, itemCount);
		this.visibleCount = shown;

		drawPanel(graphics, x, y, width, (fontHeight * shown) + 20);

		for (int i = offset; i < offset + shown && itemCount > i; i++) {
			listFont.drawString(graphics, lines[i], x + 10, textY, 20);
			textY += fontHeight;
		}

		// Up shows while lines are hidden above, down while itemCount - shown exceeds offset, that
		// is while lines remain below.
		paintScrollArrows(graphics, offset > 0, itemCount - shown > offset);
	}

	/**
	 * Draws the scroll indicator arrows at the bottom of a list.
	 *
	 * @param graphics
	 *            graphics context
	 * @param showUp
	 *            whether to show the up arrow
	 * @param showDown
	 *            whether to show the down arrow
	 */
	private void paintScrollArrows(Graphics graphics, boolean showUp, boolean showDown) {
		// The arrow frame is centred 10 pixels above the bottom, wide enough for both arrows plus
		// 5 pixels padding per side, and is drawn only when at least one arrow shows.
		int centerX = (screenWidth / 2) - ARROW_RECTS[2][2] - 5;
		int centerY = screenHeight - ARROW_RECTS[2][3] - 10;
		int panelW = ARROW_RECTS[2][2] + ARROW_RECTS[3][2] + 10;
		int panelH = ARROW_RECTS[2][3] + 10;

		if (showUp || showDown) {
			paintFrame(graphics, centerX, centerY, panelW, panelH);
		}

		if (showUp) {
			drawSprite(graphics, menuImages[3], centerX + 5, centerY + 5, ARROW_RECTS[2][0], ARROW_RECTS[2][1],
					ARROW_RECTS[2][2], ARROW_RECTS[2][3]);
		}
		if (showDown) {
			drawSprite(graphics, menuImages[3], centerX + ARROW_RECTS[3][2] + 5, centerY + 5, ARROW_RECTS[3][0],
					ARROW_RECTS[3][1], ARROW_RECTS[3][2], ARROW_RECTS[3][3]);
		}
	}

	/**
	 * Draws a tiled background with a 1px border whose corners are left open.
	 *
	 * @param graphics
	 *            graphics context
	 * @param x
	 *            panel left position
	 * @param y
	 *            panel top position
	 * @param width
	 *            panel width
	 * @param height
	 *            panel height
	 */
	private void paintFrame(Graphics graphics, int x, int y, int width, int height) {
		try {
			saveClip(graphics);
			intersectClip(graphics, x, y, width, height);

			int frameW = menuImages[1].getWidth();
			int frameH = menuImages[1].getHeight();
			for (int ix = 0; ix < width; ix += frameW) {
				for (int iy = 0; iy < height; iy += frameH) {
					graphics.drawImage(menuImages[1], x + ix, y + iy, Graphics.LEFT | Graphics.TOP);
				}
			}

			graphics.setColor(16760324);
			// Each line stops one pixel short of the corners.
			graphics.drawLine(x + 1, y, (x + width) - 2, y);
			graphics.drawLine(x + 1, (y + height) - 1, (x + width) - 2, (y + height) - 1);
			graphics.drawLine(x, y + 1, x, (y + height) - 2);
			graphics.drawLine(x + width - 1, y + 1, x + width - 1, (y + height) - 2);

			restoreClip(graphics);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initPortalScreen() {
		title = texts[4][4];
		items = listFont.splitLines(texts[5][0], screenWidth - 20, 0)[0];
		scrollOffset = 0;
	}

	private void updatePortalScreen() {
		// Key 262144 opens the portal link and stays on the screen; up and down are read as held
		// keys, so the text keeps scrolling while a key is down.
		if (isKeyHit(262144)) {
			openUrl(portalUrl);
		}
		if (isKeyHit(524288)) {
			setScreen(3);
			return;
		}

		if (isKeyDown(1028)) {
			adjustScroll(true, false);
		} else if (isKeyDown(65552)) {
			adjustScroll(false, true);
		}
	}

	private void paintPortalScreen(Graphics graphics) {
		paintBackground(graphics);
		int titleH = drawTextRowAt(graphics, title, 0, 77);
		drawBackButton(graphics);
		int y = 77 + titleH + 8;
		paintScrollableList(graphics, items, scrollOffset, 0, y, screenWidth, (screenHeight - y) - 21);
	}

	private void initCommunityScreen() {
		title = texts[4][3];
		items = listFont.splitLines(texts[7][15], screenWidth - 20, 0)[0];
		scrollOffset = 0;
	}

	private void updateCommunityScreen() {
		if (isKeyHit(262144)) {
			// The link carries the top record's level, encoded by buildCommunityUrl.
			openUrl(buildCommunityUrl(recordLevels[0]));
			return;
		}
		if (isKeyHit(524288)) {
			setScreen(3);
			return;
		}

		if (isKeyDown(1028)) {
			adjustScroll(true, false);
		} else if (isKeyDown(65552)) {
			adjustScroll(false, true);
		}
	}

	private void paintCommunityScreen(Graphics graphics) {
		paintBackground(graphics);
		int titleH = drawTextRowAt(graphics, title, 0, 77);
		drawBackButton(graphics);
		int y = 77 + titleH + 8;
		paintScrollableList(graphics, items, scrollOffset, 0, y, screenWidth, (screenHeight - y) - 21);
	}

	private void initHelpScreen() {
		// Joins all help entries with || into one text wrapped for the scroll view, and records in
		// optionOffsets the line where each entry starts so the topic list can jump there.
		title = texts[4][6];
		StringBuffer sb = new StringBuffer();

		int totalOptions = texts[6].length;
		optionOffsets = new int[hasBluetooth ? totalOptions : totalOptions - 1];
		optionOffsets[0] = 0;

		// The MIDlet-Version property is put into each entry through insertAtPercent.
		String version = WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version");
		int itemIndex = 0;
		// Entry 4 is kept only with Bluetooth, which is why optionOffsets is one shorter without
		// it.
		for (int i = 0; i < totalOptions; i++) {
			// entry 4 describes Bluetooth play
			if (false != hasBluetooth || 4 != i) {
				String desc = BitmapFont.insertAtPercent(version, texts[6][i]);
				// Entry 8 gets a Demo prefix when it mentions Bomberman and a demo message exists.
				if (8 == i && desc.indexOf("Bomberman") != -1 && hasDemoMessage) {
					desc = new StringBuffer().append("Demo ").append(desc).toString();
				}
				String[] wrapped = listFont.splitLines(desc, screenWidth - 20, 0)[0];
				if (i + 1 < totalOptions) {
					optionOffsets[itemIndex + 1] = optionOffsets[itemIndex] + wrapped.length + 1;
				}
				sb.append(desc);
				sb.append("||");
				itemIndex++;
			}
		}

		items = listFont.splitLines(sb.toString(), screenWidth - 20, 0)[0];
		scrollOffset = 0;
		viewingDetails = false;
		initHelpTopics();
	}

	private void updateHelpScreen() {
		// While the topic list is open, its own handler takes the keys.
		if (viewingDetails) {
			updateHelpTopics();
			return;
		}

		if (isKeyHit(524288)) {
			setScreen(3);
			return;
		}

		// Key 262144 opens the topic list and swaps the soft keys.
		if (isKeyHit(262144)) {
			viewingDetails = true;
			setSoftKeys(0, -1);
			return;
		}

		if (isKeyDown(1028)) {
			adjustScroll(true, false);
		} else if (isKeyDown(65552)) {
			adjustScroll(false, true);
		}
	}

	private void paintHelpScreen(Graphics graphics) {
		paintBackground(graphics);
		int titleH = drawTextRowAt(graphics, title, 0, 77);
		drawBackButton(graphics);
		int y = 77 + titleH + 8;
		int height = (screenHeight - y) - 21;
		if (viewingDetails) {
			paintHelpTopics(graphics);
			return;
		}
		paintScrollableList(graphics, items, scrollOffset, 0, y, screenWidth, height);
	}

	private void initHelpTopics() {
		// Drops topic 4 without Bluetooth, matching the entry left out in initHelpScreen, so
		// helpCursor indexes optionOffsets consistently.
		if (hasBluetooth) {
			helpTitles = texts[8];
		} else {
			helpTitles = new String[texts[8].length - 1];
			int count = 0;
			for (int i = 0; i < texts[8].length; i++) {
				if (4 != i) {
					helpTitles[count] = texts[8][i];
					count++;
				}
			}
		}
		int listY = 77 + getHeaderHeight() + 8;
		int listHeight = (screenHeight - listY) - 21;
		setupList(helpTitles, helpCursor, 0, listY, screenWidth, listHeight);
	}

	private void updateHelpTopics() {
		// Confirm closes the list and scrolls the text to the chosen entry's first line.
		if (isKeyHit(270368)) {
			viewingDetails = false;
			scrollOffset = optionOffsets[helpCursor];
			setSoftKeys(8, 1);
			return;
		}

		if (isKeyHit(1028)) {
			helpCursor = moveListCursor(false);
		} else if (isKeyHit(65552)) {
			helpCursor = moveListCursor(true);
		}
	}

	private void paintHelpTopics(Graphics graphics) {
		paintScrollList(graphics);
	}

	private void initHistoryScreen() {
		title = texts[4][11];
		items = listFont.splitLines(texts[9][0], screenWidth - 20, 0)[0];
		scrollOffset = 0;
	}

	private void updateHistoryScreen() {
		// Back returns to the options menu, where history is opened.
		if (isKeyHit(524288)) {
			setScreen(4);
			return;
		}

		if (isKeyDown(1028)) {
			adjustScroll(true, false);
		} else if (isKeyDown(65552)) {
			adjustScroll(false, true);
		}
	}

	private void paintHistoryScreen(Graphics graphics) {
		paintBackground(graphics);
		int titleH = drawTextRowAt(graphics, title, 0, 77);
		drawBackButton(graphics);
		int y = 77 + titleH + 8;
		paintScrollableList(graphics, items, scrollOffset, 0, y, screenWidth, (screenHeight - y) - 21);
	}

	/**
	 * Reloads the texts and rebuilds the settings entries after a language change.
	 */
	private void reloadSettings() {
		// Reloads texts so the settings show the new language at once; unlike initSettingsScreen
		// it leaves the toggle animations as they are.
		loadStrings();
		title = texts[4][5];

		if (multiLanguage) {
			menuIds = SETTINGS_MULTI_LANG;
		} else {
			menuIds = SETTINGS_SINGLE_LANG;
		}

		items = new String[menuIds.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = texts[2][menuIds[i]];
		}

		setSoftKeys(7, 1);
	}

	private void initSettingsScreen() {
		title = texts[4][5];

		if (multiLanguage) {
			menuIds = SETTINGS_MULTI_LANG;
		} else {
			menuIds = SETTINGS_SINGLE_LANG;
		}

		items = new String[menuIds.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = texts[2][menuIds[i]];
		}

		// Toggle frame for the current volume: e.g. player volume 60 gives 60 / 20 * 2 + 3 = 9;
		// play followed by stop shows that frame without animating.
		int volIdx = soundPlayer.volume / 20 * 2 + 3;
		toggles[0].play(volIdx, false);
		toggles[0].stop();

		toggles[1].play(sfxOn ? 1 : 0, false);
		toggles[1].stop();
	}

	private void updateSettingsScreen() {
		// Back saves the settings before returning to the main menu. Key 4098 steps the
		// highlighted setting down and 16392 steps it up; 270368 steps volume and language up, and
		// the two-state settings flip on any of the three keys.
		if (isKeyHit(524288)) {
			saveGame();
			setScreen(3);
		} else if (isKeyHit(1028)) {
			settingsCursor--;
		} else if (isKeyHit(65552)) {
			settingsCursor++;
		} else if (isKeyHit(4098)) {
			switch (menuIds[settingsCursor]) {
			case 0:
				hardMode = !hardMode;
				break;
			case 1:
				toggles[1].play(sfxOn ? 1 : 0, false);
				sfxOn = !sfxOn;
				GameCanvas.vibrate();
				break;
			case 2:
				if (0 < volumeLevel) {
					// Plays the step-down frame, e.g. from level 3 frame 5 - 3 + 14 = 16.
					toggles[0].play(5 - volumeLevel + 14, false);
				}
				volumeLevel = Math.max(0, volumeLevel - 1);
				soundPlayer.setVolume(volumeLevel * 20);
				// Reaching level 0 also switches music off.
				if (volumeLevel <= 0) {
					musicOn = false;
					soundPlayer.setEnabled(musicOn);
				}
				break;
			case 3:
				controlMode = 1 == controlMode ? 2 : 1;
				break;
			case 4:
				// languageIndex is one-based, so stepping below 1 wraps to the last language.
				languageIndex--;
				if (languageIndex <= 0) {
					languageIndex = languageCount;
				}
				reloadSettings();
				break;
			default:
				break;
			}
		} else if (isKeyHit(16392)) {
			switch (menuIds[settingsCursor]) {
			case 0:
				hardMode = !hardMode;
				break;
			case 1:
				toggles[1].play(sfxOn ? 1 : 0, false);
				sfxOn = !sfxOn;
				GameCanvas.vibrate();
				break;
			case 2:
				if (volumeLevel < 5) {
					// From level 3 frame 3 * 2 + 4 = 10 plays before the level becomes 4; raising
					// the volume also turns music on and resumes playback.
					toggles[0].play(volumeLevel * 2 + 4, false);
				}
				volumeLevel = Math.min(5, volumeLevel + 1);
				soundPlayer.setVolume(volumeLevel * 20);
				musicOn = true;
				soundPlayer.setEnabled(musicOn);
				soundPlayer.resume();
				break;
			case 3:
				controlMode = 1 == controlMode ? 2 : 1;
				break;
			case 4:
				languageIndex++;
				if (languageCount < languageIndex) {
					languageIndex = 1;
				}
				reloadSettings();
				break;
			default:
				break;
			}
		} else if (isKeyHit(270368)) {
			switch (menuIds[settingsCursor]) {
			case 0:
				hardMode = !hardMode;
				break;
			case 1:
				toggles[1].play(sfxOn ? 1 : 0, false);
				sfxOn = !sfxOn;
				GameCanvas.vibrate();
				break;
			case 2:
				// select cycles the volume and wraps from the maximum to off
				if (5 <= volumeLevel) {
					if (0 < volumeLevel) {
						// Going from level 5 back to 0 plays frame 20 and then switches music off
						// below.
						toggles[0].play(20, false);
					}
					volumeLevel = 0;
				} else {
					if (volumeLevel < 5) {
						toggles[0].play(volumeLevel * 2 + 4, false);
					}
					volumeLevel = Math.min(5, volumeLevel + 1);
				}
				soundPlayer.setVolume(volumeLevel * 20);
				if (volumeLevel <= 0) {
					musicOn = false;
					soundPlayer.setEnabled(musicOn);
					break;
				}
				musicOn = true;
				soundPlayer.setEnabled(musicOn);
				soundPlayer.resume();
				break;
			case 3:
				controlMode = 1 == controlMode ? 2 : 1;
				break;
			case 4:
				languageIndex++;
				if (languageCount < languageIndex) {
					languageIndex = 1;
				}
				reloadSettings();
				break;
			default:
				break;
			}
		}

		// The cursor wraps at both ends after the key is handled; a language change keeps the same
		// menuIds, so the cursor stays valid.
		if (settingsCursor < 0) {
			settingsCursor = menuIds.length - 1;
		}
		if (menuIds.length <= settingsCursor) {
			settingsCursor = 0;
		}
	}

	private void paintSettingsScreen(Graphics graphics) {
		paintBackground(graphics);
		int titleH = drawTextRowAt(graphics, title, 0, 77);
		drawBackButton(graphics);

		int listY = 77 + titleH + 8;
		int width = screenWidth;
		int count = items.length;
		int fontH = font.getHeight();

		// When the list would reach into the soft key band, it moves up so its bottom ends 21
		// pixels above the screen edge.
		if (screenHeight <= fontH * count + 10 + listY + 21) {
			listY = screenHeight - (fontH * count + 10 + 21);
		}
		int textY = listY + 2;

		drawPanel(graphics, 0, listY, width, fontH * count + 10);

		for (int i = 0; i < count; i++) {
			font.drawString(graphics, items[i], 30, textY, 20);
			textY += fontH;
		}

		// Each value widget sits at x 144 on its row, lifted a few pixels to line up with the
		// label text.
		int rowY = listY + 7;
		for (int i = 0; i < count; i++) {
			switch (menuIds[i]) {
			case 0:
				font.drawString(graphics,
						font.truncate(hardMode ? texts[3][3] : texts[3][2], screenWidth - 144 - 10), 144, rowY - 5,
						20);
				break;
			case 1:
				toggles[1].paint(graphics, 144, rowY - 1);
				toggles[1].update();
				break;
			case 2:
				toggles[0].paint(graphics, 144, rowY - 3);
				toggles[0].update();
				break;
			case 3: {
				String ctrlText = "";
				switch (controlMode) {
				case 0:
					ctrlText = texts[3][27];
					break;
				case 1:
					ctrlText = texts[3][25];
					break;
				case 2:
					ctrlText = texts[3][26];
					break;
				default:
					break;
				}
				font.drawString(graphics, ctrlText, 144, rowY - 5, 20);
				break;
			}
			case 4:
				font.drawString(graphics, font.truncate(languageNames[languageIndex - 1], screenWidth - 144 - 10),
						144, rowY - 5, 20);
				break;
			default:
				break;
			}
			rowY += fontH;
		}

		// The cursor arrow uses settingsCursor directly, since this list never scrolls.
		drawSprite(graphics, menuImages[3], 8, listY + 7 + settingsCursor * fontH, ARROW_RECTS[1][0],
				ARROW_RECTS[1][1], ARROW_RECTS[1][2], ARROW_RECTS[1][3]);
	}

	private void initRecordsScreen() {
		// Each filled slot gives two lines, level and time then date and clock, joined by |; a |
		// also separates the slots, and an empty slot (date 0) adds only that separator.
		title = texts[4][12];
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 3; i++) {
			if (recordDates[i] > 0L) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(recordDates[i]));
				sb.append(texts[3][29]).append(" ").append(recordLevels[i]).append(" - ");
				sb.append(texts[3][30]).append(" ").append(recordTimes[i]).append("|");
				sb.append(texts[3][28]).append(" ").append(cal.get(Calendar.DAY_OF_MONTH)).append(".");
				// Calendar.MONTH counts from 0, hence the + 1; hours and minutes are padded to two
				// digits.
				sb.append(cal.get(Calendar.MONTH) + 1).append(".").append(cal.get(Calendar.YEAR));
				sb.append(" - ").append(BitmapFont.padNumber(cal.get(Calendar.HOUR_OF_DAY), 2));
				sb.append(":").append(BitmapFont.padNumber(cal.get(Calendar.MINUTE), 2));
			}
			if (i != 2) {
				sb.append("|");
			}
		}
		items = listFont.splitLines(sb.toString(), screenWidth - 20, 0)[0];
	}

	private void updateRecordsScreen() {
		if (isKeyHit(524288)) {
			setScreen(4);
		}
	}

	/**
	 * Paints the records list; every record takes two lines, the first one with
	 * an icon.
	 */
	private void paintRecordsScreen(Graphics graphics) {
		paintBackground(graphics);

		int itemCount = items.length;
		int fontHeight = listFont.getHeight();
		int headerH = getHeaderHeight();
		int listY = 77 + headerH + 8;
		// The title is drawn only if the panel fits under it; otherwise the panel moves up to end
		// 21 pixels above the bottom.
		if (listY + (fontHeight * itemCount + 20) < screenHeight - 21) {
			drawTextRowAt(graphics, title, 0, 77);
		} else {
			listY = screenHeight - (fontHeight * itemCount + 20 + 21);
		}

		int textY = 5 + listY + 2;
		drawFramedPanel(graphics, 0, listY + 1, screenWidth, fontHeight * itemCount + 20, 0);

		for (int i = 0; i < itemCount; i++) {
			if (0 == i % 2) {
				// Even lines begin a record and get its icon: line i uses menuImages[4 + i / 2],
				// so records 0 to 2 use images 4 to 6.
				graphics.drawImage(menuImages[4 + (i / 2)], 10, textY + 2, Graphics.LEFT | Graphics.TOP);
				listFont.drawString(graphics, items[i], 36, textY, Graphics.LEFT | Graphics.TOP);
			} else {
				listFont.drawString(graphics, items[i], 10, textY, Graphics.LEFT | Graphics.TOP);
			}
			textY += fontHeight;
		}
		// Screens under 128 pixels high get no top button.
		if (128 <= screenHeight) {
			if (compactLayout) {
				drawBackButton(graphics);
				return;
			}
			drawCancelButton(graphics);
		}
	}

	private void initSinglePlayerSetup() {
		// Resets the match to skin 0, map 0, 120 seconds and 4 rounds and starts the preview
		// animation.
		title = texts[4][19];
		skinIndex = 0;
		mapIndex = 0;
		timeLimit = 120;
		roundCount = 4;
		detailCursor = 0;
		sprites[1].setFrameImage(0, characterImages[skinIndex]);
		sprites[1].play(5, true);
	}

	private void updateSinglePlayerSetup() {
		boolean moved = false;
		if (isKeyHit(524288)) {
			setScreen(4);
		} else if (isKeyHit(270368)) {
			solidBackground = true;
		} else if (isKeyHit(1028)) {
			detailCursor--;
			moved = true;
		} else if (isKeyHit(65552)) {
			detailCursor++;
			moved = true;
		} else if (isKeyDown(4098)) {
			switch (detailCursor) {
			case 0:
				releaseKeys();
				skinIndex--;
				if (skinIndex < 0) {
					skinIndex = 3;
				}
				sprites[1].setFrameImage(0, characterImages[skinIndex]);
				break;
			case 1:
				releaseKeys();
				mapIndex--;
				break;
			case 2:
				// Time stays between 10 and 1000 here, moving 10 per tick.
				if (10 < timeLimit) {
					timeLimit -= 10;
				}
				break;
			case 3:
				if (1 < roundCount) {
					roundCount--;
				}
				break;
			default:
				break;
			}
		} else if (isKeyDown(16392)) {
			switch (detailCursor) {
			case 0:
				releaseKeys();
				skinIndex++;
				if (4 <= skinIndex) {
					skinIndex = 0;
				}
				sprites[1].setFrameImage(0, characterImages[skinIndex]);
				break;
			case 1:
				releaseKeys();
				mapIndex++;
				break;
			case 2:
				if (timeLimit < 1000) {
					timeLimit += 10;
				}
				break;
			case 3:
				if (roundCount < 99) {
					roundCount++;
				}
				break;
			default:
				break;
			}
		}
		// The map wraps over 0 to 5 after either step.
		if (mapIndex < 0) {
			mapIndex = 5;
		}
		if (5 < mapIndex) {
			mapIndex = 0;
		}
		// The cursor covers four rows: skin, map, time and rounds.
		if (detailCursor < 0) {
			detailCursor = 3;
		}
		if (3 < detailCursor) {
			detailCursor = 0;
		}
		// The preview animates only while the skin row is selected.
		if (moved) {
			if (0 == detailCursor) {
				sprites[1].play(5, true);
				return;
			}
			sprites[1].stop();
		}
	}

	private void paintSinglePlayerSetup(Graphics graphics) {
		paintBackground(graphics);
		int panelY = 77 + drawTextRowAt(graphics, title, 0, 77) + 8;
		// The 132 pixel panel sits under the title unless it would reach the soft key band; then
		// it is pinned at screenHeight - 153 (132 + 21) and the top button is skipped.
		if (panelY + 132 + 21 < screenHeight) {
			drawCancelButton(graphics);
		} else {
			panelY = screenHeight - 153;
		}
		drawPanel(graphics, 0, panelY, screenWidth, 132);
		int textY = panelY + 16;
		int lineHeight = font.getHeight();
		font.drawString(graphics, texts[2][7], 12, textY, 20);
		sprites[1].paint(graphics, 188, 5 + panelY);
		sprites[1].update();
		if (0 == detailCursor) {
			drawSelectionArrows(graphics, 200, textY + 5 - 2, 32);
		}
		font.drawString(graphics, texts[2][8], 12, textY + lineHeight, 20);
		// MAP_LABELS maps mapIndex to its label in texts[3].
		font.drawString(graphics, texts[3][MAP_LABELS[mapIndex]], 128, textY + lineHeight * 2, 17);
		if (1 == detailCursor) {
			drawSelectionArrows(graphics, 128, textY + lineHeight * 2 + 5 - 2,
					20 + font.getStringWidth(texts[3][MAP_LABELS[mapIndex]]));
		}
		font.drawString(graphics, texts[2][9], 12, textY + lineHeight * 3, 20);
		// A limit of 1000 or more shows UNLIMITED_LABEL instead of the number.
		if (1000 <= timeLimit) {
			font.drawString(graphics, UNLIMITED_LABEL, 200, textY + lineHeight * 3, 17);
			if (2 == detailCursor) {
				drawSelectionArrows(graphics, 200, textY + lineHeight * 3 + 5 - 2,
						20 + font.getStringWidth(UNLIMITED_LABEL));
			}
		} else {
			font.drawString(graphics, String.valueOf(timeLimit), 200, textY + lineHeight * 3, 17);
			if (2 == detailCursor) {
				drawSelectionArrows(graphics, 200, textY + lineHeight * 3 + 5 - 2,
						20 + font.getStringWidth(String.valueOf(timeLimit)));
			}
		}
		font.drawString(graphics, texts[2][10], 12, textY + lineHeight * 4, 20);
		font.drawString(graphics, String.valueOf(roundCount), 200, textY + lineHeight * 4, 17);
		if (3 == detailCursor) {
			drawSelectionArrows(graphics, 200, textY + lineHeight * 4 + 5 - 2,
					20 + font.getStringWidth(String.valueOf(roundCount)));
		}
	}

	private void initMultiplayerMenu() {
		// Resets the shared match values and marks the peer's skin unknown with -1; yesSelected
		// true highlights the upper label, which leads to hosting.
		skinIndex = 0;
		mapIndex = 0;
		timeLimit = 120;
		roundCount = 4;
		detailCursor = 0;
		title = texts[4][20];
		items = font.splitLines(texts[7][5], screenWidth - 20, 0)[0];
		yesSelected = true;
		sprites[0].play(2, true);
		remoteSkin = -1;
		sprites[1].setFrameImage(0, characterImages[skinIndex]);
		sprites[1].play(5, true);
	}

	private void updateMultiplayerMenu() {
		if (isKeyHit(524288)) {
			setScreen(4);
			return;
		}
		// The upper choice opens host setup (14), the lower one join setup (15).
		if (isKeyHit(270368)) {
			if (yesSelected) {
				setScreen(14);
				return;
			}
			setScreen(15);
			return;
		}
		if (isKeyHit(66580)) {
			yesSelected = !yesSelected;
		}
	}

	private void paintMultiplayerMenu(Graphics graphics) {
		paintBackground(graphics);
		int y = 77 + getHeaderHeight() + 8;
		if (y + getDialogHeight(items) < screenHeight - 21) {
			drawTextRowAt(graphics, title, 0, 77);
		} else {
			y = 77;
		}
		paintDialog(graphics, items, texts[3][0], texts[3][1], yesSelected, 0, y, screenWidth);
		drawCancelButton(graphics);
	}

	private void initHostSetup() {
		title = texts[4][19];
		skinIndex = 0;
		mapIndex = 0;
		timeLimit = 120;
		roundCount = 4;
		detailCursor = 0;
		sprites[1].setFrameImage(0, characterImages[skinIndex]);
		sprites[1].play(5, true);
	}

	/**
	 * Same rows and limits as the single player setup, but back returns to the host or join
	 * question and confirm starts hosting (state 16).
	 */
	private void updateHostSetup() {
		boolean moved = false;
		if (isKeyHit(524288)) {
			setScreen(12);
		} else if (isKeyHit(270368)) {
			setScreen(16);
		} else if (isKeyHit(1028)) {
			detailCursor--;
			moved = true;
		} else if (isKeyHit(65552)) {
			detailCursor++;
			moved = true;
		} else if (isKeyDown(4098)) {
			switch (detailCursor) {
			case 0:
				releaseKeys();
				skinIndex--;
				if (skinIndex < 0) {
					skinIndex = 3;
				}
				sprites[1].setFrameImage(0, characterImages[skinIndex]);
				break;
			case 1:
				releaseKeys();
				mapIndex--;
				break;
			case 2:
				if (10 < timeLimit) {
					timeLimit -= 10;
				}
				break;
			case 3:
				if (1 < roundCount) {
					roundCount--;
				}
				break;
			default:
				break;
			}
		} else if (isKeyDown(16392)) {
			switch (detailCursor) {
			case 0:
				releaseKeys();
				skinIndex++;
				if (4 <= skinIndex) {
					skinIndex = 0;
				}
				sprites[1].setFrameImage(0, characterImages[skinIndex]);
				break;
			case 1:
				releaseKeys();
				mapIndex++;
				break;
			case 2:
				if (timeLimit < 1000) {
					timeLimit += 10;
				}
				break;
			case 3:
				if (roundCount < 99) {
					roundCount++;
				}
				break;
			default:
				break;
			}
		}
		if (mapIndex < 0) {
			mapIndex = 5;
		}
		if (5 < mapIndex) {
			mapIndex = 0;
		}
		if (detailCursor < 0) {
			detailCursor = 3;
		}
		if (3 < detailCursor) {
			detailCursor = 0;
		}
		if (moved) {
			if (0 == detailCursor) {
				sprites[1].play(5, true);
				return;
			}
			sprites[1].stop();
		}
	}

	private void paintHostSetup(Graphics graphics) {
		paintBackground(graphics);
		// Same layout as the single player setup panel.
		int panelY = 77 + drawTextRowAt(graphics, title, 0, 77) + 8;
		if (panelY + 132 + 21 < screenHeight) {
			drawCancelButton(graphics);
		} else {
			panelY = screenHeight - 153;
		}
		drawPanel(graphics, 0, panelY, screenWidth, 132);
		int textY = panelY + 16;
		int lineHeight = font.getHeight();
		font.drawString(graphics, texts[2][7], 12, textY, 20);
		sprites[1].paint(graphics, 188, 5 + panelY);
		sprites[1].update();
		if (0 == detailCursor) {
			drawSelectionArrows(graphics, 200, textY + 5 - 2, 32);
		}
		font.drawString(graphics, texts[2][8], 12, textY + lineHeight, 20);
		font.drawString(graphics, texts[3][MAP_LABELS[mapIndex]], 128, textY + lineHeight * 2, 17);
		if (1 == detailCursor) {
			drawSelectionArrows(graphics, 128, textY + lineHeight * 2 + 5 - 2,
					20 + font.getStringWidth(texts[3][MAP_LABELS[mapIndex]]));
		}
		font.drawString(graphics, texts[2][9], 12, textY + lineHeight * 3, 20);
		if (1000 <= timeLimit) {
			font.drawString(graphics, UNLIMITED_LABEL, 200, textY + lineHeight * 3, 17);
			if (2 == detailCursor) {
				drawSelectionArrows(graphics, 200, textY + lineHeight * 3 + 5 - 2,
						20 + font.getStringWidth(UNLIMITED_LABEL));
			}
		} else {
			font.drawString(graphics, String.valueOf(timeLimit), 200, textY + lineHeight * 3, 17);
			if (2 == detailCursor) {
				drawSelectionArrows(graphics, 200, textY + lineHeight * 3 + 5 - 2,
						20 + font.getStringWidth(String.valueOf(timeLimit)));
			}
		}
		font.drawString(graphics, texts[2][10], 12, textY + lineHeight * 4, 20);
		font.drawString(graphics, String.valueOf(roundCount), 200, textY + lineHeight * 4, 17);
		if (3 == detailCursor) {
			drawSelectionArrows(graphics, 200, textY + lineHeight * 4 + 5 - 2,
					20 + font.getStringWidth(String.valueOf(roundCount)));
		}
	}

	private void drawSelectionArrows(Graphics graphics, int centerX, int y, int width) {
		drawArrowPair(graphics, false, centerX, y, width);
	}

	/**
	 * Draws arrows on both sides of a label; when {@code swapped} only the
	 * arrow on the left side is drawn.
	 */
	public final void drawArrowPair(Graphics graphics, boolean swapped, int centerX, int y, int width) {
		// The arrows sit just outside a box of the given width centred on centerX; e.g. centerX
		// 200 and width 40 place the left arrow ending at 180 and the right one starting at 220.
		int leftX = centerX - (width / 2 + ARROW_RECTS[0][2]);
		int rightX = centerX + width / 2;
		if (swapped) {
			int tmp = leftX;
			leftX = rightX;
			rightX = tmp;
		}
		if (!swapped) {
			drawSprite(graphics, menuImages[3], leftX, y, ARROW_RECTS[0][0], ARROW_RECTS[0][1], ARROW_RECTS[0][2],
					ARROW_RECTS[0][3]);
		}
		drawSprite(graphics, menuImages[3], rightX, y, ARROW_RECTS[1][0], ARROW_RECTS[1][1], ARROW_RECTS[1][2],
				ARROW_RECTS[1][3]);
	}

	private void initJoinSetup() {
		// When joining only the skin is chosen; map, time and rounds arrive from the host in
		// updateWaitSettings.
		title = texts[4][19];
		detailCursor = 0;
		skinIndex = 0;
		sprites[1].play(5, true);
	}

	private void updateJoinSetup() {
		// Confirm starts the device search (state 17). Each skin step calls releaseKeys, and the
		// preview image changes only after a skin step, because any other tick returns early.
		if (isKeyHit(524288)) {
			setScreen(12);
			return;
		}
		if (isKeyHit(270368)) {
			setScreen(17);
			return;
		}
		if (isKeyDown(4098)) {
			releaseKeys();
			skinIndex--;
			if (skinIndex < 0) {
				skinIndex = 3;
			}
		} else {
			if (!isKeyDown(16392)) {
				return;
			}
			releaseKeys();
			skinIndex++;
			if (4 <= skinIndex) {
				skinIndex = 0;
			}
		}
		sprites[1].setFrameImage(0, characterImages[skinIndex]);
	}

	private void paintJoinSetup(Graphics graphics) {
		paintBackground(graphics);
		int panelY = 77 + drawTextRowAt(graphics, title, 0, 77) + 8;
		if (panelY + 132 + 21 < screenHeight) {
			drawCancelButton(graphics);
		} else {
			panelY = screenHeight - 153;
		}
		drawPanel(graphics, 0, panelY, screenWidth, 132);
		int textY = panelY + 16;
		font.drawString(graphics, texts[2][7], 12, textY, 20);
		sprites[1].paint(graphics, 188, 5 + panelY);
		sprites[1].update();
		if (0 == detailCursor) {
			drawSelectionArrows(graphics, 200, textY + 5 - 2, 32);
		}
	}

	/**
	 * Initializes the Bluetooth host/server screen.
	 */
	private void initHosting() {
		// Any previous session is disconnected before a new server starts; if that throws, the
		// error text replaces the screen and only confirm is offered.
		title = texts[4][21];
		items = font.splitLines(texts[7][6], screenWidth - 20, 0)[0];

		try {
			searchFailed = false;
			connectionFailed = false;
			if (null != bluetooth) {
				bluetooth.disconnect();
			}

			bluetooth = new BluetoothSession();
			bluetooth.startServer();

			// A pause that follows will end on its next tick without a key press.
			resumeRequested = true;

			hint = texts[11][0];
			hintIndex = 0;
			// The first hint starts at the right edge.
			marqueeX = screenWidth;
		} catch (Exception e) {
			searchFailed = true;
			setSoftKeys(0, -1);
			errorLines = font.splitLines(texts[12][0], screenWidth - 20, 0)[0];
			e.printStackTrace();
		}
	}

	/**
	 * Updates the hosting screen: waits for a client and scrolls the hint text.
	 */
	private void updateHosting() {
		if (searchFailed) {
			if (isKeyHit(270368)) {
				setScreen(14);
			}
			return;
		}
		// Back returns to host setup and a connected client opens the settings screen (24); the
		// marquee below still advances on that tick.
		if (isKeyHit(524288)) {
			setScreen(14);
		} else if (bluetooth.isConnected()) {
			setScreen(24);
		}
		marqueeX -= 4;
		// Once the hint has scrolled fully past the left edge, the marquee restarts at the right
		// with a random hint from texts[11][1] to texts[11][5]; hint 3 gets the local device name
		// inserted.
		if (listFont.getStringWidth(hint) + marqueeX < 0) {
			marqueeX = screenWidth;
			hintIndex++;

			if (0 < hintIndex) {
				// nextInt may be negative, hence Math.abs before the modulo, giving 1 plus 0 to 4.
				int index = 1 + Math.abs(new Random().nextInt()) % 5;
				hint = texts[11][index];
				if (3 == index) {
					hint = BitmapFont.insertAtPercent(BluetoothSession.getLocalName(), texts[11][index]);
				}
			}
		}
	}

	/**
	 * Paints the hosting screen with marquee hint text.
	 */
	private void paintHosting(Graphics graphics) {
		paintBackground(graphics);
		int titleH = drawTextRowAt(graphics, title, 0, 77);
		drawCancelButton(graphics);
		// After a failure only the error box is drawn under the title.
		if (!searchFailed && !connectionFailed) {
			int msgTop = 77 + titleH + 8;
			int bodyHeight = (screenHeight - msgTop) - 21;
			int itemCount = items.length;
			int lineHeight = font.getHeight();
			int textY = msgTop + 2;

			drawPanel(graphics, 0, msgTop, screenWidth, bodyHeight);

			for (int i = 0; i < itemCount; i++) {
				font.drawString(graphics, items[i], 10, textY, 20);
				textY += lineHeight;
			}
			textY += 6;

			// Progress spinner animation
			sprites[0].paint(graphics, (screenWidth / 2) - 10, textY);
			sprites[0].update();

			// Bottom divider line
			int dividerY = msgTop + 2 + bodyHeight - 30;
			// A divider 30 pixels above the panel bottom separates the message from the marquee
			// strip, with corner pieces at both ends.
			graphics.setColor(16760324);
			graphics.drawLine(0, dividerY, screenWidth, dividerY);
			drawCorner(graphics, 0, dividerY - 2);
			drawCorner(graphics, screenWidth - 5, dividerY - 2);

			// Scrolling marquee hint text
			saveClip(graphics);
			// Clipping to the strip under the divider keeps the marquee out of the rest of the
			// panel; saveClip comes first because intersectClip combines with it.
			intersectClip(graphics, 4, dividerY + 1, screenWidth - 8, 30);
			listFont.drawString(graphics, hint, 10 + marqueeX, dividerY + 3, 20);
			restoreClip(graphics);
			return;
		}
		paintMessageBox(graphics, errorLines);
	}

	/**
	 * Initializes the Bluetooth device search screen and starts inquiry.
	 */
	private void initSearching() {
		title = texts[4][22];
		items = font.splitLines(texts[7][7], screenWidth - 20, 0)[0];

		try {
			searchFailed = false;
			connectionFailed = false;
			// The start time feeds the 2000 ms rule for an empty result in updateSearching.
			searchStart = System.currentTimeMillis();

			if (null != bluetooth) {
				bluetooth.disconnect();
			}
			bluetooth = new BluetoothSession();
			bluetooth.startClient();

			hint = texts[11][0];
			hintIndex = 0;
			marqueeX = screenWidth;
		} catch (Exception e) {
			searchFailed = true;
			setSoftKeys(0, -1);
			errorLines = font.splitLines(texts[12][0], screenWidth - 20, 0)[0];
			e.printStackTrace();
		}
	}

	/**
	 * Polls the Bluetooth device search and scrolls the hint text.
	 */
	private void updateSearching() {
		// Either failure flag freezes the screen until confirm returns to join setup.
		if (searchFailed) {
			if (isKeyHit(270368)) {
				setScreen(15);
			}
			return;
		}
		if (connectionFailed) {
			if (isKeyHit(270368)) {
				setScreen(15);
			}
			return;
		}
		if (isKeyHit(524288)) {
			setScreen(15);
		} else if (bluetooth.deviceNames != null) {
			if (0 < bluetooth.deviceNames.length) {
				if (0 == bluetooth.getInquiryStatus()) {
					setScreen(18);
				} else {
					searchFailed = true;
					setSoftKeys(0, -1);
					errorLines = font.splitLines(texts[12][0], screenWidth - 20, 0)[0];
				}
			} else if (0 == bluetooth.getInquiryStatus() && System.currentTimeMillis() - searchStart > 2000L) {
				connectionFailed = true;
				setSoftKeys(0, -1);
				errorLines = font.splitLines(texts[12][1], screenWidth - 20, 0)[0];
			} else {
				searchFailed = true;
				setSoftKeys(0, -1);
				errorLines = font.splitLines(texts[12][0], screenWidth - 20, 0)[0];
			}
		}

		marqueeX -= 4;
		if (listFont.getStringWidth(hint) + marqueeX < 0) {
			marqueeX = screenWidth;
			hintIndex++;
			if (0 < hintIndex) {
				int index = 1 + Math.abs(new Random().nextInt()) % 5;
				hint = texts[11][index];
				if (3 == index) {
					hint = BitmapFont.insertAtPercent(BluetoothSession.getLocalName(), texts[11][index]);
				}
			}
		}
	}

	/**
	 * Paints the device search screen with marquee hint text.
	 */
	private void paintSearching(Graphics graphics) {
		paintBackground(graphics);
		int titleH = drawTextRowAt(graphics, title, 0, 77);
		drawCancelButton(graphics);
		if (!searchFailed && !connectionFailed) {
			int msgTop = 77 + titleH + 8;
			int bodyHeight = (screenHeight - msgTop) - 21;

			// Background panel
			drawPanel(graphics, 0, msgTop, screenWidth, bodyHeight);

			int itemCount = items.length;
			int lineHeight = font.getHeight();
			int textY = msgTop + 2;

			for (int i = 0; i < itemCount; i++) {
				font.drawString(graphics, items[i], 10, textY, 20);
				textY += lineHeight;
			}
			textY += 6;

			// Progress spinner animation
			sprites[0].paint(graphics, (screenWidth / 2) - 10, textY);
			sprites[0].update();

			// Bottom divider line
			int dividerY = msgTop + 2 + bodyHeight - 30;
			graphics.setColor(16760324);
			graphics.drawLine(0, dividerY, screenWidth, dividerY);
			drawCorner(graphics, 0, dividerY - 2);
			drawCorner(graphics, screenWidth - 5, dividerY - 2);

			// Scrolling marquee hint text
			saveClip(graphics);
			intersectClip(graphics, 4, dividerY + 1, screenWidth - 8, 30);
			listFont.drawString(graphics, hint, 10 + marqueeX, dividerY + 3, 20);
			restoreClip(graphics);
			return;
		}
		paintMessageBox(graphics, errorLines);
	}

	private void initDeviceList() {
		title = texts[4][19];
		// The device names become the list; setupList truncates them in place, which also changes
		// bluetooth.deviceNames because it is the same array.
		items = bluetooth.deviceNames;
		detailCursor = 0;
		int listY = 77 + getHeaderHeight() + 8;
		int listHeight = (screenHeight - listY) - 21;
		setupList(items, detailCursor, 0, listY, screenWidth, listHeight);
	}

	private void updateDeviceList() {
		if (isKeyHit(524288)) {
			setScreen(15);
			return;
		}
		if (isKeyHit(270368)) {
			// On a successful selectDevice the client sends its skin as command 10 with the
			// current frame count and waits for the host's settings (25); a failed selection stays
			// on the list.
			if (bluetooth.selectDevice(detailCursor)) {
				resumeRequested = true;
				bluetooth.sendCommand((byte) 10, GameCanvas.frameCount, skinIndex);
				setScreen(25);
				return;
			}
		} else if (isKeyHit(1028)) {
			detailCursor = moveListCursor(false);
		} else if (isKeyHit(65552)) {
			detailCursor = moveListCursor(true);
		}
	}

	private void paintDeviceList(Graphics graphics) {
		paintBackground(graphics);
		drawTextRowAt(graphics, title, 0, 77);
		drawCancelButton(graphics);
		paintScrollList(graphics);
	}

	private void initSendSettings() {
		title = texts[4][21];
		// Shows the peer's name in the message and sets the host's countdown to 60 ticks.
		String text = BitmapFont.insertAtPercent(bluetooth.getPeerName(), texts[7][8]);
		items = font.splitLines(text, screenWidth - 20, 0)[0];
		countdown = 60;
	}

	/**
	 * Sends the match settings to the connected client once the host confirms.
	 */
	private void updateSendSettings() {
		// Back disconnects and returns to host setup. Confirm is read only while connected; it
		// sends skin (10), map (11), time (13) and rounds (12), then the start command 0 with a
		// new sessionId, and enters the countdown.
		if (isKeyHit(524288)) {
			bluetooth.disconnect();
			setScreen(14);
			return;
		}
		if (!bluetooth.isConnected() || !isKeyHit(270368)) {
			return;
		}
		bluetooth.sendCommand((byte) 10, GameCanvas.frameCount, skinIndex);
		bluetooth.sendCommand((byte) 11, GameCanvas.frameCount, mapIndex);
		bluetooth.sendCommand((byte) 13, GameCanvas.frameCount, timeLimit);
		bluetooth.sendCommand((byte) 12, GameCanvas.frameCount, roundCount);
		// The mask keeps the low 28 bits of the clock, so the id is never negative and fits the
		// int payload.
		sessionId = (int) (0xfffffffL & System.currentTimeMillis());
		bluetooth.sendCommand((byte) 0, GameCanvas.frameCount, (int) sessionId);
		setScreen(19);
	}

	/**
	 * Paints the send/start settings confirmation screen.
	 */
	private void paintSendSettings(Graphics graphics) {
		paintBackground(graphics);
		int titleH = drawTextRowAt(graphics, title, 0, 77);
		drawCancelButton(graphics);

		int y = 77 + titleH + 8;
		int bodyHeight = (screenHeight - y) - 21;
		drawPanel(graphics, 0, y, screenWidth, bodyHeight);

		int itemCount = items.length;
		int lineHeight = font.getHeight();
		int textY = y + 2;
		for (int i = 0; i < itemCount; i++) {
			font.drawString(graphics, items[i], screenWidth / 2, textY, 17);
			textY += lineHeight;
		}
		int labelY = textY + lineHeight;
		// A swapped arrow pair marks the single confirm label.
		drawArrowPair(graphics, true, screenWidth / 2, labelY + 5, 10 + font.getStringWidth(texts[3][20]));
		font.drawString(graphics, texts[3][20], screenWidth / 2, labelY, 17);
	}

	private void initWaitSettings() {
		title = texts[4][22];
		String text = BitmapFont.insertAtPercent(bluetooth.getPeerName(), texts[7][10]);
		items = font.splitLines(text, screenWidth - 20, 0)[0];
		// The client's countdown starts at 58 ticks.
		countdown = 58;
	}

	/**
	 * Receives the match settings from the host.
	 */
	private void updateWaitSettings() {
		if (isKeyHit(524288)) {
			bluetooth.disconnect();
			setScreen(15);
			return;
		}

		// At most one message is handled per tick: byte 0 is the command, the int at offset 1 a
		// frame count and the int at offset 5 the value.
		if (bluetooth.isConnected()) {
			byte[] msg = bluetooth.pollMessage();
			if (null != msg) {
				switch (msg[0]) {
				case 0:
					// Command 0 adopts the host's frame count and session id and starts the
					// countdown.
					GameCanvas.frameCount = BluetoothSession.readInt(msg, 1);
					sessionId = BluetoothSession.readInt(msg, 5);
					setScreen(19);
					return;
				case 10:
					remoteSkin = BluetoothSession.readInt(msg, 5);
					return;
				case 11: {
					int receivedMap = BluetoothSession.readInt(msg, 5);
					// Only the map is range checked; rounds and time are taken as sent.
					if (0 <= receivedMap && receivedMap <= 5) {
						mapIndex = receivedMap;
					}
					return;
				}
				case 12:
					roundCount = BluetoothSession.readInt(msg, 5);
					return;
				case 13:
					timeLimit = BluetoothSession.readInt(msg, 5);
					break;
				default:
					break;
				}
			}
		}
	}

	private void paintWaitSettings(Graphics graphics) {
		paintBackground(graphics);
		int titleH = drawTextRowAt(graphics, title, 0, 77);
		drawCancelButton(graphics);

		int y = 77 + titleH + 8;
		int bodyHeight = (screenHeight - y) - 21;
		drawPanel(graphics, 0, y, screenWidth, bodyHeight);

		int itemCount = items.length;
		int lineHeight = font.getHeight();
		int textY = y + 2;
		for (int i = 0; i < itemCount; i++) {
			font.drawString(graphics, items[i], (screenWidth / 2), textY, 17);
			textY += lineHeight;
		}
	}

	private void initCountdown() {
		items = font.splitLines(texts[7][11], screenWidth - 20, 0)[0];
		// The host also sends its countdown as command 1.
		if (bluetooth.isServerMode()) {
			bluetooth.sendCommand((byte) 1, GameCanvas.frameCount, countdown);
		}
	}

	private void updateCountdown() {
		// Back disconnects and returns to the options menu. The count drops by one per tick and
		// the match starts at 0 only once the peer's skin is known.
		if (isKeyHit(524288)) {
			bluetooth.disconnect();
			setScreen(4);
			return;
		}

		if (0 < countdown) {
			countdown--;
		}
		if (countdown <= 0 && 0 <= remoteSkin) {
			solidBackground = true;
		}

		// A sound plays whenever countdown % 10 is 1, e.g. at 51, 41 and so on down to 1.
		if (1 == countdown % 10) {
			soundPlayer.playOnce(2);
		}

		// The host keeps polling until the client's skin command arrives; any other message read
		// here is dropped.
		if (remoteSkin < 0 && bluetooth.isServerMode()) {
			byte[] msg = bluetooth.pollMessage();
			if (null != msg) {
				switch (msg[0]) {
				case 10:
					remoteSkin = BluetoothSession.readInt(msg, 5);
					break;
				default:
					break;
				}
			}
		}
	}

	private void paintCountdown(Graphics graphics) {
		paintBackground(graphics);
		int titleH = drawTextRowAt(graphics, title, 0, 77);
		drawCancelButton(graphics);

		int y = 77 + titleH + 8;
		int bodyHeight = (screenHeight - y) - 21;
		drawPanel(graphics, 0, y, screenWidth, bodyHeight);

		int itemCount = items.length;
		int lineHeight = font.getHeight();
		int textY = y + 2;
		for (int i = 0; i < itemCount; i++) {
			font.drawString(graphics, items[i], (screenWidth / 2), textY, 17);
			textY += lineHeight;
		}

		// Seconds remaining, centered
		font.drawString(graphics, String.valueOf(countdown / 10), screenWidth / 2, textY, 17);
	}

	/**
	 * Draws alternating horizontal scanlines over a rectangular region.
	 *
	 * @param graphics
	 *            graphics context
	 * @param x
	 *            region left position
	 * @param y
	 *            region top position
	 * @param width
	 *            region width
	 * @param height
	 *            region height
	 */
	public static void drawScanlines(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(0);
		// Rows are darkened from y + 1 on, one every two pixels.
		for (int i = y + 1; i < y + height; i += 2) {
			graphics.drawLine(x, i, (x + width) - 1, i);
		}
	}

	private void paintPagedDialog(Graphics graphics, String header, String[] lines, String positiveLabel,
			String negativeLabel, boolean selected, int x, int y, int width) {
		// Draws a title bar and a body panel that overlap by one pixel without inner corners, then
		// corner pieces at the seam. With both footer labels the body grows by 2.5 rows for the
		// options and arrows mark the selected one; with either null only the text is drawn.
		int lineCount = 0;
		if (null != lines) {
			lineCount = lines.length;
		}
		int lineHeight = font.getHeight();
		int headerHeight = 10 + font.getHeight();
		int textY = y + headerHeight + 1;
		drawFramedPanel(graphics, x, y, width, headerHeight, 2);
		if (null != positiveLabel && null != negativeLabel) {
			drawFramedPanel(graphics, x, y + headerHeight - 1, width,
					lineHeight * lineCount + 10 + lineHeight * 2 + lineHeight / 2, 1);
		} else {
			drawFramedPanel(graphics, x, y + headerHeight - 1, width, lineHeight * lineCount + 10, 1);
		}
		graphics.setColor(16760324);
		drawCorner(graphics, x, y + headerHeight - 4);
		drawCorner(graphics, x + width - 6, y + headerHeight - 4);
		font.drawString(graphics, header, screenWidth / 2, y + font.getHeight() / 2 + 6, 3);
		for (int i = 0; i < lineCount; i++) {
			font.drawString(graphics, lines[i], x + width / 2, textY, 17);
			textY += lineHeight;
		}
		if (null != positiveLabel && null != negativeLabel) {
			int optionY = textY + lineHeight / 2;
			font.drawString(graphics, positiveLabel, x + width / 2, optionY, 17);
			font.drawString(graphics, negativeLabel, x + width / 2, optionY + lineHeight, 17);
			int labelWidth = 20 + font.getStringWidth(selected ? positiveLabel : negativeLabel);
			int arrowY = y + headerHeight - 1 + 7 + (selected ? lineCount : lineCount + 1) * lineHeight
					+ lineHeight / 2;
			drawSprite(graphics, menuImages[3], x + width / 2 - labelWidth / 2 - ARROW_RECTS[1][2], arrowY,
					ARROW_RECTS[1][0], ARROW_RECTS[1][1], ARROW_RECTS[1][2], ARROW_RECTS[1][3]);
			drawSprite(graphics, menuImages[3], x + width / 2 + labelWidth / 2, arrowY, ARROW_RECTS[0][0],
					ARROW_RECTS[0][1], ARROW_RECTS[0][2], ARROW_RECTS[0][3]);
		}
		// Up shows after the first page, down until the last page.
		paintScrollArrows(graphics, pageIndex > 0, pageCount - 1 != pageIndex);
	}

	public final void setPanelState(int dialogId) {
		// Prepares title, messageLines and footer labels of an in-game dialog by id; unknown ids
		// change nothing.
		switch (dialogId) {
		case 6: {
			title = texts[2][6];
			boolean singlePage = false;
			// The page height leaves room for a title, two rows and the soft key band: a 320 pixel
			// screen with font 14 gives 320 - (15 + 28 + 21) = 256.
			int pageHeight = screenHeight - (15 + font.getHeight() * 2 + 21);
			// Splitting with three extra separators shows whether the option rows need a page of
			// their own; pageCount comes from this padded split, while the text shown comes from
			// the plain one.
			String[][] padded = font.splitLines(new StringBuffer().append(texts[7][2]).append("|||").toString(),
					screenWidth - 30, pageHeight);
			if (padded.length <= 1) {
				singlePage = true;
			}
			pageCount = padded.length;
			System.out.println(
					new StringBuffer().append("height ").append(pageHeight).append(", ").append(5).toString());
			String[][] pages = font.splitLines(texts[7][2], screenWidth - 30, pageHeight);
			pageIndex = 0;
			messageLines = pages[0];
			// Only a one-page dialog shows the options at once; longer ones get them on the last
			// page through scrollPage.
			if (singlePage) {
				footerLabels[0] = texts[3][23];
				footerLabels[1] = texts[3][24];
				break;
			}
			footerLabels[0] = null;
			footerLabels[1] = null;
			break;
		}
		case 15:
			title = texts[4][15];
			messageLines = font.splitLines(texts[7][3], screenWidth - 30, 0)[0];
			footerLabels[0] = null;
			footerLabels[1] = null;
			break;
		case 17:
			title = texts[4][17];
			messageLines = font.splitLines(texts[7][17], screenWidth - 30, 0)[0];
			// Dialog 17 uses a menu label and a label from texts[3] as its two options.
			footerLabels[0] = texts[1][7];
			footerLabels[1] = texts[3][22];
			break;
		default:
			return;
		}
	}

	/**
	 * Turns the pages of the paged dialog.
	 *
	 * @return false when the last page is shown
	 */
	public final boolean scrollPage(int dialogId, boolean up, boolean down) {
		// Moves one page if possible and rebuilds dialog 6's text and labels only when the page
		// changed.
		boolean changed = false;
		if (up && 0 < pageIndex) {
			pageIndex--;
			changed = true;
		}
		if (down && pageIndex < pageCount - 1) {
			pageIndex++;
			changed = true;
		}
		if (changed) {
			switch (dialogId) {
			case 6: {
				int pageHeight = screenHeight - (15 + font.getHeight() * 2 + 21);
				boolean lastPageShort = false;
				String[][] padded = font.splitLines(
						new StringBuffer().append(texts[7][2]).append("|||").toString(), screenWidth - 30,
						pageHeight);
				// When the last page of the padded split holds three lines or fewer it carries no
				// message text, so on that final page messageLines becomes null and only the
				// option labels show.
				if (padded[padded.length - 1].length <= 3) {
					lastPageShort = true;
				}
				String[][] pages = font.splitLines(texts[7][2], screenWidth - 30, pageHeight);
				if (lastPageShort && pageIndex == pageCount - 1) {
					messageLines = null;
				} else {
					messageLines = pages[pageIndex];
				}
				if (pageIndex == pageCount - 1) {
					footerLabels[0] = texts[3][23];
					footerLabels[1] = texts[3][24];
				} else {
					footerLabels[0] = null;
					footerLabels[1] = null;
				}
				break;
			}
			default:
				break;
			}
		}
		if (pageIndex == pageCount - 1) {
			return false;
		}
		return true;
	}

	public final void drawInfoDialog(Graphics graphics, boolean selected, int x, int y, int width, int height) {
		paintPagedDialog(graphics, title, messageLines, footerLabels[0], footerLabels[1], selected, x, y, width);
	}

	public final int getPanelHeight() {
		// Title, text and three more rows; e.g. 5 lines at font 14 give (1 + 5 + 3) * 14 = 126,
		// and a page without text counts as 4 rows.
		if (null == messageLines) {
			return 4 * font.getHeight();
		}
		return (1 + messageLines.length + 3) * font.getHeight();
	}

	private void paintOptionsPanel(Graphics graphics, String header, String[] lines, int cursor, int x, int y,
			int width, int height) {
		int count = lines.length;
		int lineHeight = font.getHeight();
		int headerH = getHeaderHeight();
		int shown = Math.min((height - 20) / lineHeight, count);
		int textY = y + headerH + 1;
		// In compact layout the header is left out and only the body panel is drawn; the values
		// sit at x 124 here.
		if (compactLayout) {
			drawPanel(graphics, x, y + headerH - 1, width, lineHeight * shown + 20 + 10);
		} else {
			drawFramedPanel(graphics, x, y, width, headerH, 2);
			drawFramedPanel(graphics, x, y + headerH - 1, width, lineHeight * shown + 20 + 10, 1);
			drawCorner(graphics, x, y + headerH - 4);
			drawCorner(graphics, x + width - 6, y + headerH - 4);
			font.drawString(graphics, header, screenWidth / 2, y + font.getHeight() / 2 + 6, 3);
		}
		for (int i = 0; i < count; i++) {
			// the last entry is set apart from the others
			if (count - 1 == i) {
				textY += 10;
			}
			font.drawString(graphics, items[i], 30, textY, 20);
			textY += lineHeight;
		}
		int rowY = y + headerH + 6;
		for (int i = 0; i < count; i++) {
			switch (menuIds[i]) {
			case 1:
				toggles[1].paint(graphics, 124, rowY - 1);
				toggles[1].update();
				break;
			case 2:
				toggles[0].paint(graphics, 124, rowY - 3);
				toggles[0].update();
				break;
			case 3: {
				String ctrlText = "";
				switch (controlMode) {
				case 0:
					ctrlText = texts[3][27];
					break;
				case 1:
					ctrlText = texts[3][25];
					break;
				case 2:
					ctrlText = texts[3][26];
					break;
				default:
					break;
				}
				font.drawString(graphics, ctrlText, 124, rowY - 5, 20);
				break;
			}
			default:
				break;
			}
			rowY += lineHeight;
		}
		// The cursor adds the same 10 pixel gap on the last entry, so the arrow stays beside its
		// text.
		int cursorY = y + headerH + 8 + cursor * lineHeight;
		if (count - 1 == cursor) {
			cursorY += 10;
		}
		drawSprite(graphics, menuImages[3], 8, cursorY, ARROW_RECTS[1][0], ARROW_RECTS[1][1], ARROW_RECTS[1][2],
				ARROW_RECTS[1][3]);
	}

	public final void initSettingsPanel() {
		// Same toggle setup as initSettingsScreen, for the INGAME_OPTIONS entries.
		title = texts[4][14];
		menuIds = INGAME_OPTIONS;
		items = new String[menuIds.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = texts[2][menuIds[i]];
		}
		int volIdx = soundPlayer.volume / 20 * 2 + 3;
		toggles[0].play(volIdx, false);
		toggles[0].stop();
		toggles[1].play(sfxOn ? 1 : 0, false);
		toggles[1].stop();
	}

	public final void paintGroupPanel(Graphics graphics, int cursor, int x, int y, int width, int height) {
		paintOptionsPanel(graphics, title, items, cursor, x, y, width, height);
	}

	public final int getItemsHeight() {
		// Two rows more than the entries, for title and spacing.
		return (2 + items.length) * font.getHeight();
	}

	public final void pause() {
		// Does nothing when already paused or in states 0 to 2; otherwise stops the sound and
		// clears keys, and update then waits for a resume.
		if (paused) {
			return;
		}
		if (screenState != 0 && screenState != 1 && screenState != 2) {
			soundPlayer.halt();
			GameCanvas.clearKeyState();
			paused = true;
		}
	}

	private void loadAssets() {
		// Order matters: loadSprites builds the animations, loadSpriteImages reads the pak and
		// sets spriteImageCount, and assignSpriteImages hands those images to the animations'
		// regions.
		loadSprites();
		loadSpriteImages();
		assignSpriteImages();
	}

	private void loadSprites() {
		DataInputStream stream = null;
		try {
			Class cls = getClass();
			String path = "/menu_sprite.bin";
			path = new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString();
			System.out.println(path);
			stream = new DataInputStream(cls.getResourceAsStream(path));
			// The file begins with the animation count, and four bytes before each animation are
			// skipped.
			int count = stream.readInt();
			if (count > 0) {
				sprites = new SpriteAnimation[count];
				for (int i = 0; i < count; i++) {
					stream.skip(4L);
					sprites[i] = new SpriteAnimation(stream);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != stream) {
					stream.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	private void loadSpriteImages() {
		DataInputStream stream = null;
		try {
			stream = openPak("/menu_sprite.pak");
			int count = spriteImageCount;
			if (0 < count) {
				spriteImages = new Image[count];
				for (int i = 0; i < count; i++) {
					spriteImages[i] = readImage(stream);
				}
			}
			closeStream(stream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				closeStream(stream);
			} catch (Exception ignored) {
			}
		}
	}

	private void assignSpriteImages() {
		// Images are taken in order across all regions of all animations, so the pak order must
		// match the sprite file.
		int imageIndex = 0;
		if (null == sprites) {
			return;
		}
		for (int i = 0; i < sprites.length; i++) {
			Image[] frames = new Image[sprites[i].getRegionCount()];
			for (int j = 0; j < sprites[i].getRegionCount(); j++) {
				// image 1 is the character, built in one colour variant per palette
				if (1 == imageIndex) {
					// Image 1 is rebuilt from the pak in every palette, and variant 0 takes its
					// place in the shared sequence.
					characterImages = loadPaletteVariants(CHARACTER_PALETTES, imageIndex);
					spriteImages[imageIndex] = null;
					spriteImages[imageIndex] = characterImages[0];
				}
				frames[j] = spriteImages[imageIndex++];
			}
			sprites[i].images = frames;
			// The toggles are copied from animation 0 after its images are set, so both copies
			// carry them.
			if (0 == i) {
				toggles = new SpriteAnimation[2];
				toggles[0] = sprites[i].copy();
				toggles[1] = sprites[i].copy();
			}
		}
	}

	/**
	 * Creates a PNG image whose palette, found after the "PLTE" chunk tag, is
	 * replaced by the given bytes.
	 */
	private static Image createPalettedImage(byte[] png, byte[] palette) {
		int paletteOffset = 0;
		try {
			// The scan starts at index 16 so i - 3 is never negative; the palette bytes overwrite
			// the data right after the tag.
			for (int i = 16; i < png.length; i++) {
				if (png[i - 3] == 80 && png[i - 2] == 76 && png[i - 1] == 84 && png[i - 0] == 69) {
					paletteOffset = i + 1;
					break;
				}
			}
			byte[] data = new byte[png.length];
			System.arraycopy(png, 0, data, 0, png.length);
			System.arraycopy(palette, 0, data, paletteOffset, palette.length);
			// The PLTE chunk's CRC, over its tag and the new palette, follows the palette.
			int crc = ~BitmapFont.crc32(data, paletteOffset - 4, palette.length + 4);
			// The CRC goes big-endian into the four bytes after the palette, as the PNG chunk
			// layout requires.
			data[paletteOffset + palette.length] = (byte) (crc >> 24);
			data[paletteOffset + palette.length + 1] = (byte) (crc >> 16);
			data[paletteOffset + palette.length + 2] = (byte) (crc >> 8);
			data[paletteOffset + palette.length + 3] = (byte) crc;
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			// Any failure decodes the unmodified image instead.
			return Image.createImage(png, 0, png.length);
		}
	}

	private Image[] loadPaletteVariants(byte[][] palettes, int imageIndex) {
		// Reopens the pak and walks its size-prefixed entries, skipping each until imageIndex,
		// then builds one image per palette from that entry's bytes; an entry of size 0 occupies
		// no bytes.
		DataInputStream stream = null;
		Image[] images = null;
		try {
			images = new Image[palettes.length];
			stream = openPak("/menu_sprite.pak");
			int count = spriteImageCount;
			if (0 < count) {
				for (int i = 0; i < count; i++) {
					int size = stream.readInt();
					if (0 < size) {
						if (imageIndex == i) {
							byte[] data = new byte[size];
							stream.readFully(data);
							for (int j = 0; j < palettes.length; j++) {
								images[j] = createPalettedImage(data, palettes[j]);
							}
							break;
						}
						stream.skip(size);
					}
				}
			}
			closeStream(stream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				closeStream(stream);
			} catch (Exception ignored) {
			}
		}
		return images;
	}

	private DataInputStream openPak(String name) throws Exception {
		// Resets spriteImageCount first, so a failed open leaves it 0; the first int of the file
		// is the entry count.
		spriteImageCount = 0;
		Class cls = getClass();
		String path = new StringBuffer(name.startsWith("/") ? "/b" : "/b/").append(name).toString();
		System.out.println(path);
		DataInputStream stream = new DataInputStream(cls.getResourceAsStream(path));
		spriteImageCount = stream.readInt();
		return stream;
	}

	private static Image readImage(DataInputStream stream) throws Exception {
		Image image = null;
		int size = stream.readInt();
		// A size of 0 yields null without reading more.
		if (0 < size) {
			byte[] data = new byte[size];
			stream.readFully(data);
			image = Image.createImage(data, 0, size);
		}
		return image;
	}

	private static void closeStream(DataInputStream stream) throws Exception {
		if (null != stream) {
			stream.close();
		}
	}

	/**
	 * Inserts a result into the top three records.
	 *
	 * @return true if the result made it into the records
	 */
	public final boolean addRecordScore(int level, int score, int time) {
		boolean inserted = false;
		int i = 0;
		while (i < 3) {
			// Passes over slots that rank at least as high: a higher level, or the same level with
			// a time at least as large; a tie therefore goes below the existing entry.
			if (recordLevels[i] >= level && (recordLevels[i] != level || recordTimes[i] >= time)) {
				i++;
				continue;
			}
			inserted = true;
			// Moves the lower slots down one place, dropping the third.
			for (int j = 2; i < j; j--) {
				recordDates[j] = recordDates[j - 1];
				recordScores[j] = recordScores[j - 1];
				recordLevels[j] = recordLevels[j - 1];
				recordTimes[j] = recordTimes[j - 1];
			}
			recordDates[i] = Calendar.getInstance().getTime().getTime();
			recordScores[i] = score;
			recordLevels[i] = level;
			recordTimes[i] = time;
			break;
		}
		return inserted;
	}

	public final boolean updateMaxScore(int score) {
		// Equal scores do not replace the best.
		if (bestScore < score) {
			bestScore = score;
			return true;
		}
		return false;
	}

	public final void resetStats() {
		// Clears play time and results and saves at once; achievements and records are kept.
		playTime = 0L;
		wins = 0;
		losses = 0;
		draws = 0;
		saveGame();
	}

	public final void paintMessageBox(Graphics graphics, String[] lines) {
		int count = lines.length;
		int lineHeight = font.getHeight();
		// Centres the box vertically; e.g. 3 lines at 14 on a 320 pixel screen give top (320 - 42)
		// / 2 = 139 and height 52.
		int top = (screenHeight - count * lineHeight) / 2;
		int width = screenWidth - 10;
		int height = count * lineHeight + 10;
		int textY = top + 6;
		drawFramedPanel(graphics, 5, top, width, height, 0);
		for (int i = 0; i < count; i++) {
			font.drawString(graphics, lines[i], 5 + width / 2, textY, 17);
			textY += lineHeight;
		}
	}

	private void initFirstRunScreen() {
		title = texts[4][1];
		messageLines = font.splitLines(texts[7][4], screenWidth - 20, 0)[0];
		selection = 0;
		inSubmenu = false;
		// items holds help entry 3, shown when the third choice is picked.
		items = listFont.splitLines(texts[6][3], screenWidth - 20, 0)[0];
		scrollOffset = 0;
	}

	private void updateFirstRunScreen() {
		if (inSubmenu) {
			// In the help text, confirm is swallowed and back returns to the choices.
			if (isKeyHit(270368)) {
				return;
			}
			if (isKeyHit(524288)) {
				inSubmenu = false;
				setSoftKeys(0, 1);
				return;
			}
			if (isKeyDown(1028)) {
				adjustScroll(true, false);
				return;
			}
			if (isKeyDown(65552)) {
				adjustScroll(false, true);
				return;
			}
		} else {
			if (isKeyHit(524288)) {
				setScreen(3);
			} else if (isKeyHit(270368)) {
				// Choices 0 and 1 set the difficulty, clear firstRun and save so this screen is
				// skipped from then on, then open the options menu; choice 2 shows the help text.
				switch (selection) {
				case 0:
					hardMode = false;
					firstRun = false;
					saveGame();
					setScreen(4);
					break;
				case 1:
					hardMode = true;
					firstRun = false;
					saveGame();
					setScreen(4);
					break;
				case 2:
					setSoftKeys(-1, 1);
					scrollOffset = 0;
					inSubmenu = true;
					break;
				default:
					break;
				}
			} else if (isKeyHit(1028)) {
				selection--;
			} else if (isKeyHit(65552)) {
				selection++;
			}
			if (selection < 0) {
				selection = 2;
			}
			if (2 < selection) {
				selection = 0;
			}
		}
	}

	private void paintFirstRunScreen(Graphics graphics) {
		paintBackground(graphics);
		int y = 77 + getHeaderHeight() + 8;
		if (y + getChoiceHeight(messageLines) < screenHeight - 21) {
			drawTextRowAt(graphics, title, 0, 77);
		} else {
			y = 77;
		}
		int height = screenHeight - y - 21;
		if (inSubmenu) {
			paintScrollableList(graphics, items, scrollOffset, 0, y, screenWidth, height);
		} else {
			paintChoiceDialog(graphics, messageLines, texts[3][2], texts[3][3], texts[3][4], selection, 0, y,
					screenWidth);
		}
		drawCancelButton(graphics);
	}

	private int getChoiceHeight(String[] lines) {
		int count = lines.length;
		int lineHeight = font.getHeight();
		// Matches the panel of paintChoiceDialog: 3.5 rows for the three choices plus 10; e.g. 2
		// lines at 14 give 28 + 49 + 10 = 87.
		return lineHeight * count + lineHeight * 7 / 2 + 10;
	}

	private void paintChoiceDialog(Graphics graphics, String[] lines, String first, String second, String third,
			int selected, int x, int y, int width) {
		int count = lines.length;
		int lineHeight = font.getHeight();
		int textY = y + 2;
		drawPanel(graphics, x, y, width, lineHeight * count + lineHeight * 7 / 2 + 10);
		for (int i = 0; i < count; i++) {
			font.drawString(graphics, lines[i], x + width / 2, textY, 17);
			textY += lineHeight;
		}
		int optionY = textY + lineHeight / 2;
		font.drawString(graphics, first, x + width / 2, optionY, 17);
		optionY += lineHeight;
		font.drawString(graphics, second, x + width / 2, optionY, 17);
		font.drawString(graphics, third, x + width / 2, optionY + lineHeight, 17);
		int labelWidth = 0;
		switch (selected) {
		case 0:
			labelWidth = 20 + font.getStringWidth(first);
			break;
		case 1:
			labelWidth = 20 + font.getStringWidth(second);
			break;
		case 2:
			labelWidth = 20 + font.getStringWidth(third);
			break;
		default:
			break;
		}
		// Choice 0 sits half a row under the text and each later choice one row lower.
		int arrowY = y + 7 + (count + selected) * lineHeight + lineHeight / 2;
		drawSprite(graphics, menuImages[3], x + width / 2 - labelWidth / 2 - ARROW_RECTS[1][2], arrowY,
				ARROW_RECTS[1][0], ARROW_RECTS[1][1], ARROW_RECTS[1][2], ARROW_RECTS[1][3]);
		drawSprite(graphics, menuImages[3], x + width / 2 + labelWidth / 2, arrowY, ARROW_RECTS[0][0],
				ARROW_RECTS[0][1], ARROW_RECTS[0][2], ARROW_RECTS[0][3]);
	}

	/**
	 * Sets the loading progress (0..1000); a negative value hides the bar.
	 */
	public final void setLoadingProgress(int value) {
		showProgress = 0 <= value;
		progress = value;
		// Values above 1000 are clamped; each call runs a collection and waits 20 ms before asking
		// for a repaint.
		if (1000 < value) {
			progress = 1000;
		}
		try {
			System.gc();
			Thread.sleep(20L);
		} catch (Exception e) {
		}
		GameCanvas.requestRepaint();
	}

	public final void paintLoadingBar(Graphics graphics) {
		if (!showProgress) {
			return;
		}
		paintBackground(graphics);
		drawCancelButton(graphics);
		int lineHeight = font.getHeight();
		int top = (screenHeight - lineHeight) / 2;
		drawPanel(graphics, 0, top, screenWidth, lineHeight * 3);
		int textY = top + 5;
		font.drawString(graphics, texts[3][31], screenWidth / 2, textY, 17);
		int barY = textY + (lineHeight + 10);
		// e.g. a 240 pixel screen at progress 500 fills (240 - 32) * 500 / 1000 = 104 pixels.
		int filled = (screenWidth - 32) * progress / 1000;
		graphics.setColor(10822);
		graphics.fillRect(16, barY, screenWidth - 32, 6);
		graphics.setColor(16566300);
		graphics.fillRect(16, barY, filled, 6);
		graphics.setColor(16760324);
		graphics.drawRect(16, barY, screenWidth - 32, 6);
	}

	public final void initCreditsScreen() {
		title = texts[4][26];
		items = listFont.splitLines(texts[7][14], screenWidth - 20, 0)[0];
		scrollOffset = 0;
	}

	public final void updateDemoOverScreen() {
		// Key 262144 opens the demo link; unlike the other text screens, scrolling here needs a
		// new key press per line.
		if (isKeyHit(262144)) {
			openUrl(demoUrl);
			return;
		}
		if (isKeyHit(1028)) {
			adjustScroll(true, false);
		} else if (isKeyHit(65552)) {
			adjustScroll(false, true);
		}
	}

	public final void paintDemoOverScreen(Graphics graphics) {
		paintBackground(graphics);
		int titleH = drawTextRowAt(graphics, title, 0, 77);
		drawBackButton(graphics);
		int y = 77 + titleH + 8;
		paintScrollableList(graphics, items, scrollOffset, 0, y, screenWidth, (screenHeight - y) - 21);
	}

	private void openUrl(String url) {
		// Pauses first so the sound stops before the platform request; a null url only pauses.
		pause();
		try {
			if (null != url) {
				Thread.sleep(100L);
				WrapperMIDlet.getInstance().handlePlatformRequest(url);
			}
		} catch (Exception e) {
		}
	}

	private static void readSpecialFeatures(int index) {
		// Reads demo and link settings from lang.txt for the language at index: entries containing
		// msg__<code> or url__<code> give the demo message and link, and the urls section gives
		// the portal and community links.
		System.out.println(" readSpecialFeatures ");
		try {
			textFile = new ResourceTable("lang.txt");
		} catch (Exception e) {
			return;
		}
		demoUrl = null;
		try {
			String[] entries = textFile.getValues("demo");
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].indexOf(new StringBuffer().append("msg__").append(languageCodes[index]).toString()) != -1) {
					demoMessage = valueAfterEquals(entries[i]);
					if (demoMessage.length() > 0) {
						hasDemoMessage = true;
					}
				}
				if (entries[i].indexOf(new StringBuffer().append("url__").append(languageCodes[index]).toString()) != -1) {
					demoUrl = resolveJadUrl(valueAfterEquals(entries[i]));
					System.out.println(new StringBuffer().append(" demoURL ").append(demoUrl).toString());
				}
			}
		} catch (Exception e) {
			// A failure while reading the demo section leaves a default demo message if none was
			// set.
			if (demoMessage == null) {
				demoMessage = "Demo is over";
			}
		}
		portalUrl = null;
		communityUrl = null;
		try {
			String[] urls = textFile.getValues("urls");
			if (urls != null) {
				for (int i = 0; i < urls.length; i++) {
					if (urls[i].indexOf("portal=") == 0) {
						portalUrl = resolveJadUrl(valueAfterEquals(urls[i]));
					}
					// The community link is left unset when a demo message exists.
					if (urls[i].indexOf("community=") == 0 && !hasDemoMessage) {
						communityUrl = resolveJadUrl(valueAfterEquals(urls[i]));
					}
				}
			}
		} catch (Exception e) {
		}
		releaseTextFile();
		String lang = languageCodes[index];
		try {
			textFile = new ResourceTable(new StringBuffer().append("portal__").append(lang).append(".txt").toString());
			textFile.getValues("portal");
			textFile.getValues("portal");
			textFile.getValues("portal");
		} catch (Exception e) {
			return;
		}
		releaseTextFile();
	}

	private static void releaseTextFile() {
		// Clears the table's sections before dropping it and requesting a collection.
		if (textFile != null) {
			textFile.sections.clear();
			textFile = null;
			System.gc();
		}
	}

	/**
	 * Resolves URLs of the form "jad:KEY|url": the value of the application
	 * property KEY is appended to the url.
	 */
	private static String resolveJadUrl(String url) {
		// Text not starting with jad: is returned as is. For jad:KEY|page?x=1 with property KEY
		// set to v the result is page?x=1&url=v; an absent property returns only the part after |,
		// and a result over 128 characters returns only the property value.
		int prefixPos = url.indexOf("jad:");
		if (prefixPos != 0) {
			return url;
		}
		int separatorPos = url.indexOf(124);
		String key = url.substring(prefixPos + "jad:".length(), separatorPos);
		url = url.substring(separatorPos + 1);
		String value = WrapperMIDlet.getInstance().handleGetAppProperty(key);
		if (value == null) {
			return url;
		}
		url = new StringBuffer().append(url).append("&url=").append(value).toString();
		if (url.length() > 128) {
			return value;
		}
		return url;
	}

	private static String valueAfterEquals(String entry) {
		return entry.substring(entry.indexOf("=") + 1, entry.length());
	}

	private static String buildCommunityUrl(int score) {
		// The key depends on the device id and the GID number in the community link, so both are
		// in place before encodeScore; the link gets = plus the device id, l= the language code
		// and s= the encoded value.
		String deviceId = buildDeviceId();
		keySeed = computeKey(deviceId, parseGameId(communityUrl));
		String code = encodeScore(score);
		return new StringBuffer().append(communityUrl).append("=").append(deviceId).append("&l=")
				.append(languageCodes[languageIndex - 1]).append("&s=").append(code).toString();
	}

	/**
	 * Encodes the score as a two digit checksum followed by the masked value, both
	 * in hex.
	 */
	private static String encodeScore(int value) {
		// e.g. a masked value with bytes 01, 02, 03 and 04 sums to 10, giving 256 - 10 = 246,
		// written f6; a checksum of 0 is written 00, and the value itself is written in unpadded
		// hex.
		value ^= keySeed;
		// The checksum makes the four bytes of the masked value plus the checksum add up to a
		// multiple of 256.
		int checksum = 256 - ((value & 0xff) + (value >> 8 & 0xff) + (value >> 16 & 0xff) + (value >> 24 & 0xff)
				& 0xff) & 0xff;
		StringBuffer buffer = new StringBuffer();
		String hex = Integer.toHexString(checksum);
		if (hex.length() != 2) {
			buffer.append('0');
		}
		buffer.append(hex);
		buffer.append(Integer.toHexString(value));
		return buffer.toString();
	}

	private static String buildDeviceId() {
		// 32 hex digits: 16 from startTimestamp, then 8 each from seedA and seedB.
		char[] chars = new char[32];
		writeHex(chars, 0, 16, startTimestamp);
		writeHex(chars, 16, 8, seedA);
		writeHex(chars, 24, 8, seedB);
		return new String(chars);
	}

	private static void writeHex(char[] target, int offset, int digits, long value) {
		// Writes the most significant digit first; e.g. 8 digits of 0x1234 give 00001234, and an
		// int argument keeps only its low 8 digits.
		for (int i = digits - 1; i >= 0; i--) {
			target[offset++] = "0123456789abcdef".charAt((int) (value >>> 4 * i) & 0xf);
		}
	}

	private static long parseHex(String text) {
		long result = 0L;
		// Reads at most 16 characters; a character outside 0-9 and a-f gives -1 from indexOf,
		// which the mask turns into 15.
		for (int i = 0; i < text.length() && i < 16; i++) {
			result = (result | 0xf & "0123456789abcdef".indexOf(text.charAt(i))) << 4;
		}
		return result;
	}

	private static int computeKey(String deviceId, int rounds) {
		// Seeds from the device id, advances rounds - 1 times and returns the next value, so
		// rounds of 0 or 1 both return the first output.
		long seed = parseHex(deviceId);
		seedRandom(seed);
		for (int i = 0; i < rounds - 1; i++) {
			nextRandom();
		}
		return nextRandom();
	}

	private static void seedRandom(long seed) {
		// Only the low 32 bits of the seed are used, and a zero state is replaced; multiplier and
		// increment are derived from the state with int overflow.
		rngState = (int) seed + 19760418;
		if (0 == rngState) {
			rngState = 19760418;
		}
		rngMul = rngState * rngState * 3 + rngState;
		rngAdd = rngState * rngState * 7 + rngState;
	}

	private static int nextRandom() {
		// Multiply, add, then an arithmetic shift right by 4 that keeps the sign of the state.
		rngState *= rngMul;
		rngState += rngAdd;
		rngState >>= 4;
		return rngState;
	}

	private static int parseGameId(String url) {
		// Reads the decimal number after GID= up to the next & or the end; without GID= the result
		// is 0.
		int start = url.indexOf("GID=");
		if (start < 0) {
			return 0;
		}
		start += 4;
		int end = url.indexOf("&", start);
		if (end < 0) {
			end = url.length();
		}
		return Integer.parseInt(url.substring(start, end));
	}

	public static void drawBootScreen(Graphics g, int screenWidth, int screenHeight) {
		// Draws texts[7][21] one character at a time in the default system font, starting a new
		// line at x 20 after a character passes the screen width; texts must be loaded first.
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(16776960);
		String text = texts[7][21];
		int length = text.length();
		int x = 20;
		int y = 20;
		Font font = Font.getDefaultFont();
		for (int i = 0; i < length; i++) {
			g.drawString(String.valueOf(text.charAt(i)), x, y, 20);
			x += font.stringWidth(String.valueOf(text.charAt(i)));
			if (screenWidth < x) {
				x = 20;
				y += font.getHeight();
			}
		}
	}
}
