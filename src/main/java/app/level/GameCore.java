/*
 * Runs the game on a full-screen canvas. The constructor reads the screen size and application
 * properties, sets layout constants in LevelController, Player2, Unit and MenuScreen, loads the
 * binary tables, restores saved progress and the language's strings and font, then starts scene 14
 * under menu 0. Key events only store mapped codes; each update consumes them for the game (state
 * 4) or the menu (state 5), advances the shake grid and tutorial script, then repaints
 * synchronously. Text helpers share one StringBuffer and fontId, and progress is kept as one
 * record written and read in the same field order.
 */
package app.level;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

/**
 * The engine: the canvas, its key mapping, the tick and paint that drive MenuScreen and
 * LevelController, the resource loader, text, frame and panel drawing, the shake grid, the
 * tutorial scripts and the saved progress.
 */
public final class GameCore extends Canvas {
    /**
     * Set first in the constructor; getGridCell reads instance.ticks, so a GameCore must exist
     * before any shake offset is asked for.
     */
    public static GameCore instance;
    public GMIDlet midlet;
    public int stateTicks;
    /**
     * Its parity picks the sign of every shake offset in getGridCell.
     */
    public int ticks;
    /**
     * Only 4 (game) and 5 (menu over the game) run logic in update; the initial 3 only counts
     * ticks and repaints until something sets another state.
     */
    public static int gameState = 3;
    /**
     * Set in update just before LevelController.handleInput or MenuScreen.processInput runs.
     */
    public static int keyCode;
    /**
     * The key a tutorial step plays: set by a key step in runScript and cleared by text steps,
     * prepareStage and nextScript.
     */
    public static int lastKeyHeld;
    public static int fontId = 1;
    public static int langIndex;
    public static int levelCount;
    /**
     * Saved with the progress; Images.setMode stores any nonzero volume mode here.
     */
    public static int optionValue = 2;
    /**
     * Holds the track number given to scheduleAction until pollDelayedAction plays it.
     */
    public static int actionDelay;
    /**
     * Index of the current script step; step i starts at script[i * 3].
     */
    public static int scriptPos;
    public static int stringBase;
    public static int tutorialCount;
    public static int tutorialStart;
    public static int overlayMode;
    public static int barHeight;
    public static int barPad;
    public static short centerX;
    public static short centerY;
    public static short screenWidth;
    public static short screenHeight;
    public static boolean cheatsEnabled;
    public static boolean debugMode;
    public static boolean demoMode;
    /**
     * True while a tutorial script plays; update then judges key repeats on lastKeyHeld instead of
     * the player's key.
     */
    public static boolean demoSkipFlag;
    public static boolean musicOn = true;
    public static boolean pendingExit;
    public static boolean scriptRunning;
    public static String[] strings;
    public static String[] langCodes;
    /**
     * Every language gets the same Demo-URL property in loadWorld.
     */
    public static String[] demoUrls;
    public static String portalUrl;
    /**
     * Shared by the text helpers: clear it, append parts, then measure or draw the result.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    /**
     * Sprite sheets indexed by frameTable column 0, loaded on first use by drawFrame.
     */
    public static Image[] sprites = new Image[16];
    public static Image titleImage;
    /** Per frame: sheet, x, width, height, y. */
    public static short[][] frameTable;
    public static short[][] animSequences;
    /** Per tutorial stage: steps of three shorts, op (0 text, 1 key, 2 end) and two arguments. */
    public static short[][] tutorials;
    public static final String STORE = "app.level";
    private static final Random random = new Random();
    /**
     * Pixel height of one text line, used for line spacing and for how many lines fit a page.
     */
    private static final int LINE = 14;
    /** Shake grid rows: mode (0 x, 1 y, 2 both), amplitude, ticks left and whether it loops. */
    private static final int[][] grid = new int[5][3];
    /**
     * A looping row keeps its amplitude each tick; other rows count their ticks down in update.
     */
    private static final boolean[] gridLoop = new boolean[5];
    private static boolean actionPending;
    /**
     * Ticks left before the next script step; a key step sets it.
     */
    private static int scriptTimer;
    /**
     * Latched by keyPressed and kept until the next update, so a press released between ticks is
     * still seen once.
     */
    private int pressedKey;
    /**
     * Cleared on any key release, so it describes a key still down.
     */
    private int heldKey;
    /**
     * The key seen on the previous game tick, for repeat detection.
     */
    private int lastKey;

    public GameCore(final GMIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        // Full-screen mode is set before measuring, because the reported size depends on it.
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        centerX = (short) (screenWidth / 2);
        centerY = (short) (screenHeight / 2);
        // Only the exact value "true" enables the flag; a missing property gives false.
        cheatsEnabled = "true".equals(WrapperMIDlet.getInstance().handleGetAppProperty("Cheats"));
        demoMode = "true".equals(WrapperMIDlet.getInstance().handleGetAppProperty("Demo"));
        portalUrl = WrapperMIDlet.getInstance().handleGetAppProperty("Portal-URL");
        // Must follow the size fields, since several layout values are derived from them.
        setLayout();
        // One try covers all resources in order: a failure stops the later loads, leaves their
        // tables null and is only printed, so startup carries on.
        try {
            DataInputStream in = open("/lang");
            langCodes = GMIDlet.readStringArray(in);
            // levelCount is set to the number of language codes.
            levelCount = langCodes.length;
            in = open("/frames");
            frameTable = readTable(in);
            in = open("/anims");
            animSequences = readTable(in);
            in = open("/scripts");
            // /scripts starts with a page count, then one readTable block per page.
            LevelController.spriteScripts = new short[in.readShort()][][];
            for (int page = 0; page < LevelController.spriteScripts.length; ++page) {
                LevelController.spriteScripts[page] = readTable(in);
            }
            tutorials = readTable(open("/tutorials"));
            in = open("/levels");
            // readFully fills each array to its existing length, so /levels must hold at least the
            // four lengths in sequence or an EOFException ends the load.
            in.readFully(LevelController.levelDataA);
            in.readFully(LevelController.levelDataB);
            in.readFully(LevelController.levelDataC);
            in.readFully(LevelController.levelDataD);
            titleImage = Image.createImage("/title.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Defaults are set before the restore, so a missing record leaves them in place.
        LevelController.initHighScores();
        // The same value deleteAllRecords uses for a new game; a saved record overwrites it.
        LevelController.levelType = 127;
        // Must precede loadWorld, since the restored langIndex picks the strings file.
        restoreSaveState();
        loadWorld();
        resetWorld();
        MenuScreen.loadMenuTable();
        // The same scene showTitleScreen starts, shown behind the first menu.
        LevelController.startLevel(14, 0, 0);
        MenuScreen.pushMenu(0);
    }

    /** The layout for the screen, and the tuning values nothing in the package sets. */
    private static void setLayout() {
        LevelController.boardColumns = 6;
        LevelController.boardRows = 10;
        LevelController.cellWidth = 24;
        LevelController.cellHeight = 20;
        LevelController.startOriginX = 4;
        LevelController.panelX = (short) (screenWidth - 16);
        LevelController.panelY = 30;
        LevelController.panelWidth = 10;
        LevelController.defaultHeight = 120;
        LevelController.stepHeight = 4;
        LevelController.segmentHeight = 12;
        LevelController.hudX = 20;
        LevelController.hudY = 4;
        LevelController.hudBaseY = 2;
        LevelController.rowSpawnY = (short) (screenHeight - 14);
        LevelController.rowWaveMin = 20;
        LevelController.rowWaveMax = 40;
        LevelController.scrollStep = 1;
        LevelController.flashRange = 3;
        LevelController.moveStep = 2;
        // Allocated here, so paint's null check on rowPhase passes once setLayout has run.
        LevelController.rowPhase = new int[2][LevelController.boardColumns];
        barHeight = LevelController.startOriginX;
        // Width left to the right of the board; on a 240-pixel screen it is 240 - 4 - 6 * 24 = 92.
        barPad = screenWidth - LevelController.startOriginX - LevelController.boardColumns * LevelController.cellWidth;
        Player2.restY = (short) (screenHeight - 20);
        Player2.idleSpeed = 8;
        Player2.hopSpeed = 10;
        Player2.baseSpeed = 6;
        Player2.tongueSpeed = 12;
        Player2.mouthOffsetX = -2;
        Player2.mouthOffsetY = -12;
        Player2.tongueWidth = 5;
        Player2.jumpY = (short) (screenHeight / 2);
        Player2.grabHeight = 0;
        Player2.boundsOffsets = new byte[] {-12, -12, 24, 24};
        Unit.offsets = new byte[] {-10, -10, 20, 20};
        Unit.baseSpeed = 12;
        Unit.speedLimit = 16;
        Unit.rowSpeedMin = 3;
        Unit.rowSpeedMax = 6;
        Unit.dropSpeed = 8;
        Unit.fallSpd = 6;
        Unit.spd = 2;
        Unit.maxDelay = 10;
        Unit.counter = 256;
        MenuScreen.pause = centerY;
        MenuScreen.centerY = centerY + 10;
        MenuScreen.cellHeight = screenWidth - 20;
        MenuScreen.iconWidth = screenWidth - 50;
        MenuScreen.checkWidth = screenWidth - 50;
        MenuScreen.areaWidthA = screenWidth - 30;
        // Six lines of text: 6 * 14 = 84 pixels.
        MenuScreen.areaHeightA = 6 * LINE;
        MenuScreen.widthB = screenWidth - 16;
        MenuScreen.heightB = screenHeight - 4 * LINE;
        MenuScreen.widthC = screenWidth - 30;
        MenuScreen.heightC = 8 * LINE;
    }

    /**
     * A missing resource yields a null stream, which surfaces as an exception at the first read,
     * inside the callers' try blocks.
     */
    private static DataInputStream open(final String name) {
        return new DataInputStream(GameCore.class.getResourceAsStream(name));
    }

    /** A short count, then per row a short length and that many shorts. */
    private static short[][] readTable(final DataInputStream in) throws java.io.IOException {
        // Shorts are big-endian; the bytes 0002 0001 0005 0000 read as two rows, [5] and an empty
        // row.
        final short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = new short[in.readShort()];
            for (int j = 0; j < table[i].length; ++j) {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    public static final void yieldThread() {
        Thread.yield();
    }

    public static final void collectGarbage() {
        System.gc();
    }

    /**
     * Sheet 3 is "/s3.png"; null on failure lets drawFrame skip the frame and try again on the
     * next paint.
     */
    public static final Image loadImage(final int index) {
        try {
            return Image.createImage("/s" + index + ".png");
        } catch (Exception ex) {
            return null;
        }
    }

    // ---- tick, paint and keys

    public final void update(final long now) {
        ++ticks;
        ++stateTicks;
        ++ParticleSystem.tick;
        // A non-looping row with ticks 3 is cleared on the third update; one set with ticks 0
        // never counts down and keeps its amplitude.
        for (int row = 0; row < 5; ++row) {
            if (!gridLoop[row] && grid[row][2] > 0 && --grid[row][2] == 0) {
                clearGridRow(row);
            }
        }
        // A held key wins; pressedKey covers a press already released before this tick.
        final int code = heldKey != 0 ? heldKey : pressedKey;
        if (gameState == 4) {
            // Scripts step only on stage type 15, once per tick before input is handled.
            if (scriptRunning && LevelController.stageType == 15) {
                runScript();
            }
            keyCode = code;
            // A tutorial demo plays its own keys, so a repeat is judged on those.
            final int seen = demoSkipFlag && LevelController.stageType == 15 ? lastKeyHeld : code;
            // Holding key 3: the first tick has pressedKey 3, so no repeat; the next has
            // pressedKey 0 and lastKey 3, so it counts as a repeat.
            final boolean repeat = seen != 0 && seen == lastKey && pressedKey == 0;
            lastKey = seen;
            // Cleared, so a press counts as new for one tick only.
            pressedKey = 0;
            LevelController.handleInput(repeat);
            // Handling input can leave the game state, for example by opening a menu, so the state
            // is checked again before the game advances.
            if (gameState == 4) {
                LevelController.updateGame();
            }
        } else if (gameState == 5) {
            // The menu sees only fresh presses; held keys are ignored.
            keyCode = pressedKey;
            // A press acts once: a key still held when the menu closes is not handed to the game.
            pressedKey = heldKey = lastKey = 0;
            MenuScreen.processInput(true);
            MenuScreen.updateTransitions();
            // The bonus scene behind the results page goes on, so the player can leave it.
            if (gameState == 5 && LevelController.phase == 8) {
                LevelController.updateGame();
            }
        }
        // serviceRepaints makes the paint finish inside this tick, before the next update.
        repaint();
        serviceRepaints();
    }

    protected final void paint(final Graphics g) {
        GlyphFont.graphics = g;
        // Clears to black under the level, which is drawn first so the menu overlays it.
        clipToScreen(g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // spriteScripts stays null when resource loading failed before /scripts, so the level is
        // not drawn.
        if (LevelController.spriteScripts != null && LevelController.rowPhase != null) {
            LevelController.paint(g);
        }
        if (gameState == 5) {
            // The clip is reset again because the level's painting may leave a narrower clip.
            clipToScreen(g);
            MenuScreen.drawMenu(g);
        }
    }

    /** Maps device keys to the package's codes: 1 fire, 2 up, 4 down, 5 left, 3 right, 13 and 14 soft keys; cheats 6, 7, 10, 11. */
    public final int mapKey(final int key) {
        // Number and soft keys are checked first; anything else falls back to the device's game
        // action, and 0 means no key.
        switch (key) {
            case -6: return 13;
            case -7: return 14;
            case KEY_NUM5: return 1;
            case KEY_NUM2: return 2;
            case KEY_NUM8: return 4;
            case KEY_NUM4: return 5;
            case KEY_NUM6: return 3;
            case KEY_NUM7: return 6;
            case KEY_NUM9: return 7;
            case KEY_STAR: return 10;
            case KEY_POUND: return 11;
            default: break;
        }
        switch (getGameAction(key)) {
            case FIRE: return 1;
            case UP: return 2;
            case DOWN: return 4;
            case LEFT: return 5;
            case RIGHT: return 3;
            default: return 0;
        }
    }

    protected final void keyPressed(final int key) {
        // Both are set; pressedKey outlives the release until update reads it.
        pressedKey = heldKey = mapKey(key);
    }

    protected final void keyReleased(final int key) {
        // Any release clears heldKey, even while another key is still down.
        heldKey = 0;
    }

    protected final void showNotify() {
        midlet.paused = false;
    }

    // ---- music through Images

    public static final void scheduleAction(final int music) {
        // Several calls before the next poll keep only the last track.
        actionDelay = music;
        actionPending = true;
    }

    public final void pollDelayedAction() {
        if (actionPending) {
            actionPending = false;
            // Images.play stops the current track before starting this one.
            Images.play(actionDelay);
        }
    }

    // ---- flow

    public static final void showTitleScreen() {
        // Stops any running tutorial script before the title scene starts.
        scriptRunning = demoSkipFlag = false;
        LevelController.modeId = 14;
        LevelController.startLevel(14, 0, 0);
        MenuScreen.pushMenu(1);
    }

    public static final void resetDemoFlag() {
        pendingExit = false;
    }

    public static final void releaseLangImages() {
        // Drops sheets 1 to 13; drawFrame loads any of them again when next drawn.
        for (int i = 1; i < 14; ++i) {
            sprites[i] = null;
        }
    }

    public final void clearWorld() {
        writeSaveState();
    }

    /** Loads the strings of the current language: menus, then tutorial and help pages, then the demo text. */
    public final void loadWorld() {
        try {
            // On failure the previous strings array stays in use.
            strings = GMIDlet.readStringArray(open("/strings_" + langCodes[langIndex]));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        tutorialCount = 3;
        tutorialStart = 3;
        stringBase = 149;
        demoUrls = new String[langCodes.length];
        for (int i = 0; i < demoUrls.length; ++i) {
            demoUrls[i] = WrapperMIDlet.getInstance().handleGetAppProperty("Demo-URL");
        }
    }

    /** Loads the font of the current language when it changed. */
    public final void resetWorld() {
        try {
            // The font file is read only when GlyphFont reports a language change.
            if (GlyphFont.changeLanguage()) {
                GlyphFont.loadFont(open(GlyphFont.currentFontPath));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void refreshWorld() {
        MenuScreen.refreshItemList();
        writeSaveState();
    }

    // ---- tutorial scripts

    public final void prepareStage(final int stage) {
        scriptPos = 0;
        scriptTimer = 0;
        lastKeyHeld = 0;
        // A script runs only when the index has a tutorial; runScript then reads the script of
        // LevelController.stageIndex, not this argument.
        scriptRunning = demoSkipFlag = stage < tutorials.length;
        MenuScreen.pendingItem = -1;
    }

    /** Runs one step: a text page, a key held for some ticks, or the end of the script. */
    private void runScript() {
        // While a key step's timer runs, the script waits and lastKeyHeld keeps its key.
        if (scriptTimer > 0) {
            --scriptTimer;
            return;
        }
        final short[] script = tutorials[LevelController.stageIndex];
        // Running past the end of the script is treated as the end step.
        final int op = scriptPos * 3 < script.length ? script[scriptPos * 3] : 2;
        if (op == 0) {
            lastKeyHeld = 0;
            // Steps [0,a][0,b][1,…] at position 0 open page a, then pollNextItem queues b and
            // moves scriptPos to 2; with no text step following, scriptPos moves on by one.
            MenuScreen.openPage(script[scriptPos * 3 + 1], 0);
            MenuScreen.pendingItem = pollNextItem();
            if (MenuScreen.pendingItem == -1) {
                ++scriptPos;
            }
        } else if (op == 1) {
            // Step [1,3,20] sets key 3 and waits 20 ticks before the next step.
            lastKeyHeld = script[scriptPos * 3 + 1];
            scriptTimer = script[scriptPos * 3 + 2];
            ++scriptPos;
        } else {
            nextScript();
        }
    }

    /** The text of the step after scriptPos, moving scriptPos past it, or -1 when that step is no text. */
    public final int pollNextItem() {
        final short[] script = tutorials[LevelController.stageIndex];
        // Only a directly following text step is taken; the bounds check lets the last step end
        // the search.
        if ((scriptPos + 1) * 3 < script.length && script[(scriptPos + 1) * 3] == 0) {
            scriptPos += 2;
            return script[(scriptPos - 1) * 3 + 1];
        }
        return -1;
    }

    /** Ends the demo: the career goes on to the next stage, a tutorial from the list is played freely. */
    public final void nextScript() {
        scriptRunning = demoSkipFlag = false;
        lastKeyHeld = 0;
        // Only mode 20 moves on to the next stage; otherwise the current level keeps running.
        if (LevelController.modeId == 20) {
            LevelController.startLevel(LevelController.nextStageType, LevelController.nextStageIndex, LevelController.score);
        }
        MenuScreen.clearStack();
        // Back to the game with the menu stack emptied.
        gameState = 4;
    }

    public final void handlePendingEvent() {
        LevelController.hasPendingEvent = false;
    }

    // ---- saved progress

    public static final void writeSaveState() {
        try {
            // The record is 179 bytes: one boolean, three bytes, 24 ints, 60 booleans, seven bytes
            // and three ints; restoreSaveState must read the same order.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(musicOn);
            out.writeByte(Images.getMode());
            out.writeByte(optionValue);
            out.writeByte(langIndex);
            // The arrays must hold at least 24 scores and 60 flags.
            for (int i = 0; i < 24; ++i) {
                out.writeInt(LevelController.highScores[i]);
            }
            for (int i = 0; i < 60; ++i) {
                out.writeBoolean(LevelController.levelCleared[i]);
            }
            // writeByte keeps the low eight bits and the restore reads them signed, so these
            // fields round-trip only in -128 to 127; levelType 127 fits.
            out.writeByte(LevelController.maxIndex);
            out.writeByte(LevelController.lastStage);
            out.writeByte(LevelController.lastSavedStage);
            out.writeByte(LevelController.lastIndexA);
            out.writeByte(LevelController.lastIndexB);
            out.writeByte(LevelController.levelType);
            out.writeByte(LevelController.levelIndex);
            out.writeInt(LevelController.savedScore);
            out.writeInt(LevelController.lastScore);
            out.writeInt(LevelController.extraScore);
            final byte[] data = bytes.toByteArray();
            // Creates the store on first use.
            final RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                // A store's first added record gets id 1, which every later save overwrites.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                // Closed even when adding or setting the record fails.
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void restoreSaveState() {
        try {
            final RecordStore store = RecordStore.openRecordStore(STORE, true);
            // An empty store leaves every field at its current value.
            if (store.getNumRecords() > 0) {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                musicOn = in.readBoolean();
                Images.mode = in.readByte();
                optionValue = in.readByte();
                langIndex = in.readByte();
                for (int i = 0; i < 24; ++i) {
                    LevelController.highScores[i] = in.readInt();
                }
                for (int i = 0; i < 60; ++i) {
                    LevelController.levelCleared[i] = in.readBoolean();
                }
                LevelController.maxIndex = in.readByte();
                LevelController.lastStage = in.readByte();
                LevelController.lastSavedStage = in.readByte();
                LevelController.lastIndexA = in.readByte();
                LevelController.lastIndexB = in.readByte();
                LevelController.levelType = in.readByte();
                LevelController.levelIndex = in.readByte();
                LevelController.savedScore = in.readInt();
                LevelController.lastScore = in.readInt();
                LevelController.extraScore = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void flushSaveData() {
        writeSaveState();
    }

    /** Deletes the saved progress and resets it to a new game. */
    public static final void deleteAllRecords() {
        try {
            // Fails when no store exists, which is ignored.
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception ex) {
        }
        LevelController.initHighScores();
        // Music, volume mode, option and language are not reset, so the new record keeps them.
        LevelController.maxIndex = LevelController.lastStage = LevelController.lastSavedStage = 0;
        LevelController.lastIndexA = LevelController.lastIndexB = LevelController.levelIndex = 0;
        LevelController.levelType = 127;
        LevelController.savedScore = LevelController.lastScore = LevelController.extraScore = 0;
        // Writes a fresh record into a new store, at id 1.
        writeSaveState();
    }

    // ---- maths

    public static final int randomBelow(final int n) {
        // Masking the sign bit keeps the result non-negative: n 6 gives 0 to 5; n 0 or less gives
        // 0.
        return n > 0 ? (random.nextInt() & 0x7fffffff) % n : 0;
    }

    /** From low up to, but not including, high: the callers' tables have no entry for high. */
    public static final int randomBetween(final int low, final int high) {
        // randomBetween(3, 6) gives 3, 4 or 5; high at or below low gives low.
        return low + randomBelow(high - low);
    }

    public static final int sinFixed(final int degrees) {
        // Eight fractional bits, truncated toward zero: 90 gives 256.
        return (int) (Math.sin(Math.toRadians(degrees)) * 256);
    }

    public static final int cosFixed(final int degrees) {
        // cosFixed(0) gives 256, and cosFixed(90) gives 0 once the tiny floating remainder is
        // truncated.
        return (int) (Math.cos(Math.toRadians(degrees)) * 256);
    }

    public static final boolean rectsOverlap(final int[] a, final int[] b) {
        return rectOverlapsRect(a, b[0], b[1], b[2], b[3]);
    }

    public static final boolean rectOverlapsRect(final int[] a, final int left, final int top, final int right, final int bottom) {
        // Rectangles are left, top, right, bottom with strict tests, so touching edges do not
        // overlap: a [0,0,10,10] and left 10 give false.
        return a[0] < right && left < a[2] && a[1] < bottom && top < a[3];
    }

    public static final int zeroValue() {
        return 0;
    }

    public static final int wrapIndex(final int index, final int count) {
        // (4 + 1) % 5 gives 0; count must be positive or the division throws.
        return (index + 1) % count;
    }

    // ---- shake grid

    public static final void setGridCell(final int row, final int mode, final int amplitude, final int ticks, final boolean loop) {
        // row must be 0 to 4.
        grid[row][0] = mode;
        grid[row][1] = amplitude;
        grid[row][2] = ticks;
        gridLoop[row] = loop;
    }

    /** The offset of a row on an axis (0 x, 1 y), alternating sign every tick. */
    public static final int getGridCell(final int row, final int axis) {
        if (grid[row][1] == 0 || (grid[row][0] != 2 && grid[row][0] != axis)) {
            return 0;
        }
        // Amplitude 3 in mode 1 gives 3 on even ticks and -3 on odd ones for axis 1, and 0 for
        // axis 0.
        return (instance.ticks & 1) == 0 ? grid[row][1] : -grid[row][1];
    }

    public static final void clearGridRow(final int row) {
        grid[row][1] = 0;
        grid[row][2] = 0;
        gridLoop[row] = false;
    }

    public static final void resetLevelGrid() {
        for (int row = 0; row < 5; ++row) {
            clearGridRow(row);
        }
    }

    // ---- text

    public static final void clearText() {
        textBuffer.setLength(0);
    }

    public static final void appendText(final String text) {
        textBuffer.append(text);
    }

    public static final void appendString(final int id) {
        textBuffer.append(strings[id]);
    }

    public static final void appendNumber(final int number) {
        textBuffer.append(number);
    }

    public static final int measureText() {
        return GlyphFont.stringWidth(fontId, textBuffer.toString());
    }

    public static final int charWidth(final char c) {
        return GlyphFont.charWidth(fontId, c);
    }

    public static final void drawText(final Graphics g, final int x, final int y, final int anchor) {
        GlyphFont.graphics = g;
        GlyphFont.drawString(fontId, textBuffer.toString(), x, y, 0, anchor);
    }

    public static final void drawTextBlock(final Graphics g, final int x, final int y, final int anchor) {
        drawText(g, x, y, anchor);
    }

    /** Draws a string wrapped to the text area, its lines centred on y. */
    public static final void drawTextBlock(final Graphics g, final int id, final int x, final int y, final int anchor) {
        final String[] lines = wrapText(strings[id], MenuScreen.areaWidthA, fontId);
        // Three lines start 21 pixels above y and get 42 pixels of height, so all fit on one page.
        drawLines(g, lines, x, y - lines.length * LINE / 2, lines.length * LINE, anchor, 0);
    }

    public static final void drawTextLine(final Graphics g, final int x, final int y, final int anchor, final int effect, final int ticks) {
        GlyphFont.graphics = g;
        GlyphFont.drawString(fontId, textBuffer.toString(), x, y, effect, anchor);
    }

    public static final void drawTextLeft(final Graphics g, final int id, final int x, final int y, final int anchor) {
        GlyphFont.graphics = g;
        GlyphFont.drawString(fontId, strings[id], x, y, 0, anchor);
    }

    public static final void drawGlyphs(final Graphics g, final int id, final int x, final int y, final int w, final int h, final int anchor) {
        drawGlyphsWrapped(g, id, x, y, w, h, anchor, 0);
    }

    public static final void drawGlyphsWrapped(final Graphics g, final int id, final int x, final int y, final int w, final int h, final int anchor, final int page) {
        drawLines(g, wrapText(strings[id], w, fontId), x, y, h, anchor, page);
    }

    /** Draws the lines of one page; a page holds as many lines as fit in h. */
    public static final void drawLines(final Graphics g, final String[] lines, final int x, final int y, final int h, final int anchor, final int page) {
        GlyphFont.graphics = g;
        final int perPage = Math.max(1, h / LINE);
        for (int i = page * perPage; i < lines.length && i < (page + 1) * perPage; ++i) {
            GlyphFont.drawString(fontId, lines[i], x, y + (i - page * perPage) * LINE, 0, anchor);
        }
    }

    public static final int measureLabel(final int id, final int w) {
        return wrapText(strings[id], w, fontId).length;
    }

    public static final int pageCount(final int id, final int w, final int h) {
        return measurePages(wrapText(strings[id], w, fontId), w, h);
    }

    public static final int measurePages(final String[] lines, final int w, final int h) {
        final int perPage = Math.max(1, h / LINE);
        // Rounds up and never returns less than 1: 13 lines in h 84 give (13 + 5) / 6 = 3 pages.
        return Math.max(1, (lines.length + perPage - 1) / perPage);
    }

    /** Breaks text into lines no wider than w at spaces and at '\n'. */
    public static final String[] wrapText(final String text, final int w, final int font) {
        final Vector lines = new Vector();
        int start = 0;
        // The <= lets text ending in '\n' yield a last empty line; empty text gives one empty
        // line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            final String para = text.substring(start, end < 0 ? text.length() : end);
            String line = "";
            int pos = 0;
            while (pos < para.length()) {
                int next = para.indexOf(' ', pos);
                if (next < 0) {
                    next = para.length();
                }
                final String word = para.substring(pos, next);
                final String joined = line.length() == 0 ? word : line + " " + word;
                // Words are added greedily; a single word wider than w still gets its own unsplit
                // line.
                if (line.length() > 0 && GlyphFont.stringWidth(font, joined) > w) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                pos = next + 1;
            }
            lines.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Draws one character of the current font with its top left at x, y. */
    public static final void drawFrame(final Graphics g, final char c, final int x, final int y) {
        GlyphFont.graphics = g;
        GlyphFont.drawString(fontId, String.valueOf(c), x, y, 0, Graphics.LEFT | Graphics.TOP);
    }

    // ---- frames

    /** Draws a frame of a sprite sheet with its top left at x, y; a dropped sheet is loaded again. */
    public static final void drawFrame(final Graphics g, final int frame, final int x, final int y) {
        final short[] f = frameTable[frame];
        if (sprites[f[0]] == null) {
            sprites[f[0]] = loadImage(f[0]);
        }
        if (sprites[f[0]] != null) {
            // drawRegion takes source x, y, width, height, so the table's columns are read in the
            // order 1, 4, 2, 3, with no transform.
            g.drawRegion(sprites[f[0]], f[1], f[4], f[2], f[3], 0, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public static final void drawSpriteAlpha(final Graphics g, final int frame, final int x, final int y, final int transform, final int alpha) {
        drawFrame(g, frame, x, y);
    }

    // ---- panels

    public static final void clipToScreen(final Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** A box in colour c1 with a border in c2 (lighter at the top when raised). */
    public static final void drawFilledPanel(final Graphics g, final int x, final int y, final int w, final int h, final int c1, final int c2, final int steps, final boolean raised) {
        g.setColor(c1);
        g.fillRect(x, y, w, h);
        g.setColor(c2);
        g.drawRect(x, y, w - 1, h - 1);
        if (raised) {
            // Raised panels add a second line in c2 one pixel above the bottom border.
            g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
        }
    }

    /** Bands from the first colour to the second, vertical when the flag is set. */
    public static final void drawGradientRect(final Graphics g, final int x, final int y, final int w, final int h, final int r1, final int g1, final int b1, final int r2, final int g2, final int b2, final int steps, final boolean vertical) {
        for (int i = 0; i < steps; ++i) {
            // The last band uses i = steps - 1, so it stops one step short of the second colour;
            // steps 0 draws nothing.
            g.setColor(r1 + (r2 - r1) * i / steps, g1 + (g2 - g1) * i / steps, b1 + (b2 - b1) * i / steps);
            if (vertical) {
                // Band edges come from h * i / steps, so bands cover h exactly: h 10 in three
                // steps gives heights 3, 3 and 4.
                g.fillRect(x, y + h * i / steps, w, h * (i + 1) / steps - h * i / steps);
            } else {
                g.fillRect(x + w * i / steps, y, w * (i + 1) / steps - w * i / steps, h);
            }
        }
    }

    public static final void drawBox(final Graphics g, final int x, final int y, final int w, final int h) {
        clipToScreen(g);
        drawFilledPanel(g, x, y, w, h, 0x2a3a6a, 0xd0d8ff, 3, true);
    }

    public static final void drawDemoBox(final Graphics g, final int x, final int y, final int w, final int h) {
        clipToScreen(g);
        drawFilledPanel(g, x, y, w, h, 0x3a2a5a, 0xffe080, 3, true);
    }

    /** Frames the screen in the colour of the menu background n; -1 draws nothing. */
    public static final void drawBackgroundFrame(final Graphics g, final int n) {
        if (n >= 0) {
            clipToScreen(g);
            // Background 2 is green, 4 gold, any other cream.
            g.setColor(n == 2 ? 0x60c060 : n == 4 ? 0xffe080 : 0xd0d8ff);
            g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        }
    }

    /** Soft key labels: frame 0 shows select and back, 3 only back, -1 none. */
    public static final void drawFrameMode(final Graphics g, final int n) {
        // Any n of 0 or more draws both markers and leaves fontId at 1.
        if (n >= 0) {
            fontId = 1;
            GlyphFont.graphics = g;
            GlyphFont.drawString(1, "<", 2, screenHeight - 2, 0, Graphics.LEFT | Graphics.BOTTOM);
            GlyphFont.drawString(1, ">", screenWidth - 2, screenHeight - 2, 0, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /** The tutorial stage's name at the top; n 2 marks the running demo. */
    public static final void drawTitleItem(final Graphics g, final int n) {
        fontId = n == 2 ? 0 : 1;
        clearText();
        // Stage names follow one another from string 82 onwards; fontId goes back to 1 after
        // drawing.
        appendString(82 + LevelController.stageIndex);
        drawText(g, centerX, 2, Graphics.HCENTER | Graphics.TOP);
        fontId = 1;
    }

    /** The score at the top right. */
    public static final void drawTitleList(final Graphics g, final int n) {
        fontId = 1;
        clearText();
        appendNumber(LevelController.score);
        // The score is right-aligned 20 pixels in from the screen edge.
        drawText(g, screenWidth - 20, 2, Graphics.RIGHT | Graphics.TOP);
    }
}
