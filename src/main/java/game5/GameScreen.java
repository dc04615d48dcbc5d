/*
 * Runs the game's canvas on top of MainCanvas. It covers the startup load sequence with its
 * progress bar, the game-specific menu screens and their actions, the hint pages shown between
 * stages, screen fades, a small particle system with floating damage numbers, entered codes, and
 * saving and reading of progress. onInit reads images, sounds, level data, sprites and text from
 * bundled resources, then builds the play menu kept in currentMenu. Menu actions go through
 * onMenuAction, which builds screens with createScreen, swaps page resources with
 * loadScreenResources and releaseResources, and starts a GameLoop; finishLevel then moves to the
 * next stage or level and records the saved position. Most state is static and shared: screenState
 * selects what fillScreen paints behind a menu, and btd advances the fade and the blinking message
 * whenever it runs.
 */
package game5;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends MainCanvas {

    public static Menu currentMenu;
    /**
     * Seven 16×16 ARGB tiles of 256 pixels each, used as the fade overlay. They are filled by
     * loadDemoMessage and drawn by btd at index fadeStep - 1.
     */
    private static int[][] fadePatterns = new int[7][256];
    /**
     * Fade position: 0 is drawn as a solid fill, and 1 to 7 pick a tile from fadePatterns. btd
     * ends the fade once the step passes 7 or drops below 0.
     */
    public static byte fadeStep;
    private static boolean fadingIn;
    private static boolean fadingOut;
    /**
     * While set, btd keeps drawing the overlay at the current fadeStep without advancing it.
     * startFade clears it.
     */
    public static boolean fadeHold;
    /**
     * Cleared flags indexed as [group][level], with 14 levels per group. The rows are created in
     * onInit before any settings are read. finishLevel and the "1983*" code set entries in all
     * three groups.
     */
    public static boolean[][] cleared = new boolean[3][];
    /**
     * Saved position as a level and a stage; -1 in both means no save, and the play menu then has
     * no resume entry. savedStage holds the stage to play next, not the one finished.
     */
    public static byte savedLevel = -1;
    public static byte savedStage = -1;
    /**
     * Set once any cleared flag is true; it adds the labels[0] entry to the play menu. readOptions
     * only ever sets it to true, never back to false.
     */
    public static boolean anyProgress = false;
    /**
     * Chooses where fillScreen draws modeIcon on the page of screenState 1. It is set by
     * createScreen(16) and updated from lastKey while that page is painted.
     */
    public static boolean modeFlag;
    public static int lastKey;
    /**
     * Score per [group][level], summed into totalScore by recomputeTotalScore.
     */
    public static int[][] scores2 = new int[3][14];
    public static long totalScore;
    public Cursor titleLabel;
    public Cursor subtitleLabel;
    public Cursor headerLabel;
    public Cursor footerLabel;
    public Cursor softKeyLeft;
    public static Cursor barFont;
    public Cursor hudBar;
    public Cursor cursorIcon;
    public Cursor modeIcon;
    public Cursor overlayText;
    /**
     * One row per screenState, giving the weaponOrder of each hint page in turn; updateRowState
     * reads it at index puzzleLivesCount. A value of 0 or 1 shows the page's hint, and -1 shows
     * none.
     */
    private static final byte[][] slotPatterns = {{0, 1, 0, 0, 1, 1, 1, -1}, {0}, {0, 1}, {0, 0, 0, -1}};
    public static String[] labels;
    public String[] hints;
    public String[] tips;
    public MenuItem selectedItem = null;
    /**
     * Time, in int milliseconds, at which the blinking message in btd next toggles.
     */
    public static int cheatEndTime = 0;
    public static boolean cheatBlink = false;
    public static byte cheatBlinkCount;
    private static String cheatMessage = "";
    /**
     * Seed of the 48-bit generator in nextRandomBits. It is started from the clock, so sequences
     * differ between runs.
     */
    private static long randomSeed = System.currentTimeMillis();
    private static int particleCount = 128;
    /**
     * Particle state held in parallel arrays. Positions and velocities are fixed point with 10
     * fractional bits, so x << 10 is pixel x. A life of 0 or less marks a free slot.
     */
    private static int[] particleX = new int[GameScreen.particleCount];
    private static int[] particleY = new int[GameScreen.particleCount];
    private static int[] particleVx = new int[GameScreen.particleCount];
    private static int[] particleVy = new int[GameScreen.particleCount];
    private static byte[] particleType = new byte[GameScreen.particleCount];
    private static byte[] particleLife = new byte[GameScreen.particleCount];
    private static boolean[] particleGravity = new boolean[GameScreen.particleCount];
    /**
     * Next slot spawnParticle writes; new particles overwrite old ones in ring order.
     */
    private static int particleIndex = 0;
    /**
     * Values of up to five floating damage numbers; a particle of type 122 + k shows
     * damageNumbers[k].
     */
    private static short[] damageNumbers = new short[5];
    private static byte damageIndex = 0;
    /**
     * Selects what fillScreen paints behind non-play menus: -10 paints nothing so btd shows only
     * the loading text, -1 the normal menu art, and 0 to 5 the hint-page backdrops, with 4 for the
     * level panel. loadScreenResources creates sprites for the same values.
     */
    public static byte screenState = -1;
    /**
     * Bar fill from 0 to 100, drawn by btd while drawProgress is set.
     */
    public int fillPercent = 0;
    public boolean drawProgress;
    /**
     * Index of the current hint page into hints. updateRowState raises it before each page, and a
     * run ends when it reaches the limit passed in.
     */
    private static int shopCategory;
    /**
     * The current page's entry from slotPatterns. -1 also means fillScreen draws no overlay image.
     */
    private static byte weaponOrder = -1;
    /**
     * Position within the slotPatterns row for the current run of pages; every hint screen built
     * in createScreen resets it to 0.
     */
    private static byte puzzleLivesCount;

    public GameScreen(final GMIDlet midlet) {
        super(midlet);
        MainCanvas.clockFormat = false;
    }

    /**
     * Runs the whole startup sequence. Any exception outside the sprite block ends it silently and
     * skips all later steps.
     */
    public final void onInit() {
        // start is handed to checkTimeout during the long loads and waits.
        final long start = System.currentTimeMillis();
        // Fills the fade tiles before the first fade below uses them.
        loadDemoMessage();
        super.state = -3;
        super.loadBackground();
        super.bgColor = 16777215;
        this.fade(true);
        sleepMillis(1000);
        // i accumulates progress in thousandths of a percent.
        int i = 0;
        try {
            boolean showSplash = this.loadLanguages();
            // The rows must exist before settings are read, since readOptions stores straight into
            // them.
            GameScreen.cleared[1] = new boolean[14];
            GameScreen.cleared[0] = new boolean[14];
            GameScreen.cleared[2] = new boolean[14];
            super.loadSettings();
            // A stored language choice overrides the detected one and suppresses the splash passed
            // to showStartMenu.
            byte lang = 0;
            if (MainCanvas.langFlg > -1) {
                showSplash = false;
                lang = MainCanvas.langFlg;
            }
            String tiPath = "/ti__" + MainCanvas.lang_e[lang];
            // The path always starts with "/", so the "/i" prefix gives "/i/ti__" plus the
            // language code. Every resource path in this file is built the same way.
            tiPath = (tiPath.startsWith("/") ? "/i" : "/i/") + tiPath;
            System.out.println(tiPath);
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(tiPath));
            final Image titleImage = GMIDlet.loadImage(in, -1);
            in.close();
            tiPath = "/l";
            tiPath = (tiPath.startsWith("/") ? "/i" : "/i/") + tiPath;
            System.out.println(tiPath);
            in = new DataInputStream(this.getClass().getResourceAsStream(tiPath));
            // The "/i/l" pack starts with the image count, followed by one byte that is read and
            // ignored.
            final byte numImages = in.readByte();
            in.readByte();
            GMIDlet.setLevelCount(numImages);
            GMIDlet.loadImage(in, 0);
            int j = 1;
            GMIDlet.loadImage(in, 1);
            j++;
            GMIDlet.loadImageInto(in, GMIDlet.images, GMIDlet.imageTypes, j, -1, false);
            j++;
            GMIDlet.loadImageInto(in, GMIDlet.images, GMIDlet.imageTypes, j, -1, false);
            j++;
            // Images 0 to 3 are read before this fade so drawLoading and the bar can use them.
            // Afterwards the background is dropped and the title image takes slot 0.
            this.fade(false);
            super.img_background = null;
            GMIDlet.images[0] = titleImage;
            super.state = -1;
            this.fade(true);
            // The remaining numImages - 4 images share 50 percent of the bar. With 14 images each
            // adds 5000, so progress runs 5, 10, … 50. numImages must exceed 4, or the division
            // throws and ends startup.
            final int progressDenom = numImages - 4;
            final int progressNum = 50000 / progressDenom;
            while (j < numImages) {
                GMIDlet.loadImageInto(in, GMIDlet.images, GMIDlet.imageTypes, j++, -1, false);
                i += progressNum;
                this.setProgress(i / 1000);
            }
            // One more byte is skipped before the sound data. The order of sounds and then level
            // data must match the pack.
            in.readByte();
            SoundManager.loadSounds(in);
            this.setProgress(60);
            GameLoop.readLevelData(in);
            in.close();
            this.setProgress(65);
            tiPath = "/spr";
            tiPath = (tiPath.startsWith("/") ? "/i" : "/i/") + tiPath;
            System.out.println(tiPath);
            // Sprite pack layout: an unsigned byte for Cursor.init, the frame data, then a short
            // sprite count followed by each sprite.
            final InputStream spriteResource = this.getClass().getResourceAsStream(tiPath);
            try {
                in = new DataInputStream(spriteResource);
                Cursor.init(in.readByte() & 0xFF);
                Cursor.loadFrames(in);
                final short spriteCount = in.readShort();
                Cursor.setSpriteCount(spriteCount);
                for (int index = 0; index < spriteCount; ++index) {
                    final Cursor cursor = new Cursor();
                    cursor.imageId = index;
                    cursor.load(in);
                    Cursor.sprites[index] = cursor;
                    // btd draws the bar only while drawProgress is set, so the flag is raised just
                    // around each checkTimeout call.
                    this.drawProgress = true;
                    super.checkTimeout(start);
                    this.drawProgress = false;
                }
            }
            catch (Exception ex) {}
            finally {
                try {
                    spriteResource.close();
                }
                catch (Exception ex2) {}
            }
            this.setProgress(70);
            this.setProgress(77);
            MainCanvas.loadText();
            this.setProgress(87);
            // All interface sprites are created first, and a single Cursor.commit follows them.
            this.titleLabel = GameLoop.createSprite(GameLoop.headerByte34);
            this.subtitleLabel = GameLoop.createSprite(GameLoop.headerByte35);
            this.headerLabel = GameLoop.createSprite(GameLoop.headerByte37);
            this.footerLabel = GameLoop.createSprite(GameLoop.headerByte36);
            GameScreen.barFont = GameLoop.createSprite(GameLoop.headerByte05);
            this.softKeyLeft = GameLoop.createSprite(GameLoop.headerByte05);
            this.hudBar = GameLoop.createSprite(GameLoop.headerByte02);
            this.cursorIcon = GameLoop.createSprite(GameLoop.headerByte38);
            this.overlayText = GameLoop.createSprite(GameLoop.headerByte42);
            Cursor.commit();
            this.softKeyLeft.setAnimation(2);
            GameScreen.barFont.setAnimation(1);
            this.setProgress(95);
            // Only the base handling of screen 4 is wanted here; the returned menu is not kept.
            this.createScreen(4, null);
            // currentMenu is the play menu. It is rebuilt whenever the saved position or the
            // cleared flags change.
            GameScreen.currentMenu = this.createScreen(10, super.menuMain);
            this.setProgress(100);
            this.drawProgress = false;
            // Polls every 20 ms, redrawing through checkTimeout, until state becomes 2; this
            // method never sets that value itself.
            while (super.state != 2) {
                this.drawProgress = true;
                super.checkTimeout(start);
                this.drawProgress = false;
                try {
                    Thread.sleep(20L);
                }
                catch (Exception ex3) {}
            }
            this.fade(false);
            super.showStartMenu(showSplash);
            // Image 1 is dropped once the start menu is up. startFade only begins a fade-in and
            // does not wait for it.
            GMIDlet.images[1] = null;
            this.startFade(true);
        }
        catch (Exception ex4) {}
    }

    /**
     * Reloads the title image in slot 0 for the newly chosen language. If reading fails, slot 0
     * stays null.
     */
    public final void onLanguageChanged() {
        GMIDlet.images[0] = null;
        String path = "/ti__" + MainCanvas.lang_e[MainCanvas.langFlg];
        path = (path.startsWith("/") ? "/i" : "/i/") + path;
        System.out.println(path);
        final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
        try {
            GMIDlet.images[0] = GMIDlet.loadImage(in, -1);
            in.close();
        }
        catch (Exception ex) {}
    }

    /**
     * In viewMode 2 the base background is skipped entirely.
     */
    public final void drawBackground() {
        if (super.viewMode == 2) {
            return;
        }
        super.drawBackground();
    }

    /**
     * Clears the screen. Once images 0, 1, 3 and 4 are all loaded, it draws image 1 centred above
     * the bar, image 0 centred at the top, and an empty bar along the bottom.
     */
    public final void drawLoading() {
        MainCanvas.graphics.setColor(16777215);
        MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        final Image title = GMIDlet.images[1];
        final Image loadingIcon = GMIDlet.images[0];
        final Image barFill = GMIDlet.images[3];
        final Image barBack = GMIDlet.images[4];
        if (title != null && loadingIcon != null && barFill != null && barBack != null) {
            final int barY = MainCanvas.screenHeight - barFill.getHeight();
            // Anchor 0x21 is HCENTER|BOTTOM, so the image sits directly on top of the bar; 0x11
            // below is HCENTER|TOP.
            MainCanvas.graphics.drawImage(title, MainCanvas.screenWidth >> 1, barY, 0x21);
            MainCanvas.graphics.drawImage(loadingIcon, MainCanvas.screenWidth >> 1, 0, 0x11);
            this.drawProgressBar(0, MainCanvas.screenHeight - barFill.getHeight(), 0);
        }
    }

    /**
     * Draws the focus marker. Menus with flag 0x10000 get image 7 to the left of the focused item,
     * its width plus 2 pixels before the item's left half. Other menus get softKeyLeft at the top
     * centre of the screen and barFont at the item origin.
     */
    public final void drawFocus(final Graphics graphics, final int index, final Menu menu, final MenuItem menuItem, final boolean focused) {
        if ((menu.flags & 0x10000) != 0x0) {
            if (focused) {
                final int totalWidth = GMIDlet.images[7].getWidth() + 2;
                graphics.drawImage(GMIDlet.images[7], -(menuItem.getWidth() / 2) - totalWidth, -menuItem.getHeight(), 20);
                return;
            }
        }
        else {
            if (focused) {
                // The translation is removed so softKeyLeft is placed in screen coordinates, then
                // restored for the rest of the menu drawing.
                final int translateX = graphics.getTranslateX();
                final int translateY = graphics.getTranslateY();
                graphics.translate(-translateX, -translateY);
                this.softKeyLeft.reset();
                this.softKeyLeft.draw(MainCanvas.screenWidth >> 1, 0);
                graphics.translate(translateX, translateY);
            }
            if (focused) {
                // Moving to another item restarts barFont's animation 1, so the marker animation
                // begins anew for each item.
                if (this.selectedItem != menuItem) {
                    GameScreen.barFont.setAnimation(1);
                    this.selectedItem = menuItem;
                }
                GameScreen.barFont.reset();
                GameScreen.barFont.draw(0, 0);
            }
        }
    }

    /**
     * Builds a menu by screen number. The base class is tried first, and only when it returns null
     * does the switch below build a game screen.
     */
    public final Menu createScreen(final int n, final Menu menu) {
        Menu screenMenu = super.createScreen(n, menu);
        if (screenMenu != null) {
            // Base screens 4 and 6 are moved 12 pixels down.
            if (n == 4 || n == 6) {
                screenMenu.offsetY += 12;
            }
            screenMenu.maxHeight = -12;
            screenMenu.resetSelection();
            return screenMenu;
        }

        // Only the numbers handled by the base or by this switch are valid. Every menu built here
        // then receives the shared settings at the end.
        switch (n) {
            case 5: {
                // Screen 5 is the loading screen shown while a GameLoop starts. Flags 5 make
                // fillScreen give it a solid fill and a frame above the ground.
                screenMenu = new Menu(super.getWidth() - 16, super.getHeight(), -1, -1);
                screenMenu.flags = 0x5;
                screenMenu.textAnchor = 17;
                screenMenu.centerX = super.menuMain.width >> 1;
                final int footerHeight = this.footerLabel.getHeight() - this.footerLabel.getOffsetY() + 1;
                final int contentBottom = MainCanvas.screenHeight - footerHeight - GMIDlet.images[3].getHeight();
                if (GameLoop.gameMode == 1) {
                    int itemIndex = -1;
                    switch (GameLoop.levelType) {
                        case 0: {
                            itemIndex = 7;
                            break;
                        }
                        case 1: {
                            itemIndex = 8;
                            break;
                        }
                        case 2: {
                            itemIndex = 10;
                            break;
                        }
                    }
                    if (itemIndex >= 0) {
                        screenMenu.addEntryWithStyle(2, this.hints[itemIndex], 2);
                    }
                }
                if (GameLoop.gameMode == 0) {
                    MenuItem waitingItem = new MenuItem(1, 31);
                    waitingItem.style = 2;
                    screenMenu.addItem(waitingItem);
                }
                // Centres the text block above the ground and lifts it 34 pixels. With
                // contentBottom 250, one item and a font height of 14, offsetY is (250 - 14) / 2 -
                // 34 = 84.
                screenMenu.offsetY = (contentBottom - screenMenu.items.size() * Resources.fontHeight(2)) / 2 - 34;
                screenMenu.resetSelection();
                break;
            }
            case 9: {
                // Screen 9 shows texts 45 over totalScore, with a back key to the main menu.
                screenMenu = new Menu(super.getWidth() - 90, super.getHeight(), 0, -1);
                screenMenu.flags |= 0x1;
                screenMenu.textAnchor = 17;
                screenMenu.centerX = super.menuMain.width >> 1;
                screenMenu.offsetY += 34;

                MenuItem labelGameParams = new MenuItem(1, 45);
                labelGameParams.style = 3;
                screenMenu.addItem(labelGameParams);

                MenuItem labelGameParamsValue1 = new MenuItem(1, -1, "" + GameScreen.totalScore);
                labelGameParamsValue1.style = 3;
                screenMenu.addItem(labelGameParamsValue1);

                screenMenu.rightSoftKey = new MenuItem(3, 14, super.menuMain);
                screenMenu.rightSoftKey.align = 12;
                screenMenu.listener = this;
                screenMenu.resetSelection();
                break;
            }
            case 10: {
                // Screen 10 is the play menu. Its entries depend on saved state, which is why
                // callers rebuild it after each change.
                screenMenu = new Menu(super.getWidth() - 10, super.getHeight(), 0, -1);
                screenMenu.flags |= 0x1;
                screenMenu.textAnchor = 17;
                screenMenu.centerX = (super.menuMain.width >> 1) + 5;
                screenMenu.offsetY += 12;
                // The resume entry exists only when a level is saved; action 54 restores that
                // position.
                if (GameScreen.savedLevel >= 0) {
                    final MenuItem resumeEntry = new MenuItem(0, 6);
                    resumeEntry.action = 54;
                    screenMenu.addItemAt(resumeEntry, 54);
                }
                screenMenu.addItemAt(new MenuItem(0, 44, null), 60);
                if (GameScreen.anyProgress) {
                    screenMenu.addItemAt(new MenuItem(0, -1, GameScreen.labels[0]), 53);
                }
                // The left soft key carries a newly built loading screen.
                screenMenu.owner = new MenuItem(3, 15, this.createScreen(5, null));
                screenMenu.rightSoftKey = new MenuItem(3, 14, super.menuMain);
                screenMenu.rightSoftKey.align = 12;
                screenMenu.owner.align = 10;
                screenMenu.listener = this;
                screenMenu.maxHeight = -12;
                screenMenu.resetSelection();
                break;
            }
            case 12: {
                // Screens 12 to 14 list the cleared levels of groups 0, 1 and 2 as texts[41] plus
                // a 1-based level number. Their actions 41 to 43 tell onMenuAction which group to
                // play.
                screenMenu = new Menu(super.getWidth() - 10, super.getHeight(), 0, -1);
                screenMenu.flags |= 0x1;
                screenMenu.textAnchor = 17;
                screenMenu.centerX = (super.menuMain.width >> 1) + 5;
                screenMenu.offsetY += 12;
                for (int level = 0; level < 14; ++level) {
                    if (GameScreen.cleared[0][level]) {
                        screenMenu.addItemAt(new MenuItem(0, -1, super.texts[41] + " " + (level + 1)), 41);
                    }
                }
                screenMenu.owner = new MenuItem(3, 15, GameScreen.currentMenu);
                screenMenu.rightSoftKey = new MenuItem(3, 14, menu);
                screenMenu.owner.align = 10;
                screenMenu.rightSoftKey.align = 12;
                screenMenu.listener = this;
                screenMenu.maxHeight = -12;
                screenMenu.resetSelection();
                break;
            }
            case 13: {
                screenMenu = new Menu(super.getWidth() - 10, super.getHeight(), 0, -1);
                screenMenu.flags |= 0x1;
                screenMenu.textAnchor = 17;
                screenMenu.centerX = (super.menuMain.width >> 1) + 5;
                screenMenu.offsetY += 12;
                for (int level = 0; level < 14; ++level) {
                    if (GameScreen.cleared[1][level]) {
                        screenMenu.addItemAt(new MenuItem(0, -1, super.texts[41] + " " + (level + 1)), 42);
                    }
                }
                screenMenu.owner = new MenuItem(3, 15, GameScreen.currentMenu);
                screenMenu.rightSoftKey = new MenuItem(3, 14, menu);
                screenMenu.rightSoftKey.align = 12;
                screenMenu.owner.align = 10;
                screenMenu.listener = this;
                screenMenu.resetSelection();
                break;
            }
            case 14: {
                screenMenu = new Menu(super.getWidth() - 10, super.getHeight(), 0, -1);
                screenMenu.flags |= 0x1;
                screenMenu.textAnchor = 17;
                screenMenu.centerX = (super.menuMain.width >> 1) + 5;
                screenMenu.offsetY += 12;
                for (int level = 0; level < 14; ++level) {
                    if (GameScreen.cleared[2][level]) {
                        screenMenu.addItemAt(new MenuItem(0, -1, super.texts[41] + " " + (level + 1)), 43);
                    }
                }
                screenMenu.owner = new MenuItem(3, 15, GameScreen.currentMenu);
                screenMenu.rightSoftKey = new MenuItem(3, 14, menu);
                screenMenu.rightSoftKey.align = 12;
                screenMenu.owner.align = 10;
                screenMenu.listener = this;
                screenMenu.resetSelection();
                break;
            }
            case 15: {
                // Screen 15 is the run of hint pages before stage 0: hints 0 to 6, advanced by
                // action 55. shopCategory starts at -1, so the updateRowState call here shows page
                // 0.
                screenMenu = new Menu(super.getWidth() - 10, super.getHeight(), -1, -1);
                screenMenu.flags = 256;
                screenMenu.textAnchor = 17;
                screenMenu.centerX = (super.menuMain.width >> 1) + 5;
                screenMenu.offsetY = 46;
                GameScreen.shopCategory = -1;
                GameScreen.puzzleLivesCount = 0;
                this.updateRowState(screenMenu, 7);
                screenMenu.owner = new MenuItem(0, 6, null);
                screenMenu.owner.action = 55;
                screenMenu.owner.align = 10;
                screenMenu.maxHeight = 70;
                screenMenu.listener = this;
                screenMenu.resetSelection();
                break;
            }
            case 16: {
                // Screen 16 is a single hint page, hints[9], shown before stage 2. shopCategory
                // starts at 8 and updateRowState raises it to 9; the next action 56 reaches the
                // limit 10 and starts the stage.
                screenMenu = new Menu(super.getWidth() - 10, super.getHeight(), -1, -1);
                screenMenu.flags = 256;
                screenMenu.textAnchor = 17;
                screenMenu.centerX = (super.menuMain.width >> 1) + 5;
                screenMenu.offsetY = 46;
                GameScreen.screenState = 1;
                GameScreen.shopCategory = 8;
                GameScreen.puzzleLivesCount = 0;
                this.updateRowState(screenMenu, 10);
                screenMenu.owner = new MenuItem(0, 6, null);
                screenMenu.owner.action = 56;
                screenMenu.owner.align = 10;
                GameScreen.modeFlag = true;
                screenMenu.maxHeight = 70;
                screenMenu.listener = this;
                screenMenu.resetSelection();
                break;
            }
            case 17: {
                // Screen 17 is the panel shown after a level's last stage. It sets screenState 4
                // itself and loads the panel sprite and backdrop; its action 51 picks the next run
                // of pages.
                screenMenu = new Menu(super.getWidth() - 10, super.getHeight(), -1, -1);
                screenMenu.flags = 256;
                screenMenu.textAnchor = 17;
                screenMenu.centerX = (super.menuMain.width >> 1) + 5;
                screenMenu.addItemAt(new MenuItem(1, -1, " "), 42);
                screenMenu.owner = new MenuItem(0, 6, null);
                screenMenu.owner.action = 51;
                screenMenu.owner.align = 10;
                screenMenu.listener = this;
                screenMenu.resetSelection();
                GameScreen.screenState = 4;
                this.loadScreenResources();
                break;
            }
            case 18: {
                // Screen 18 shows pages 11 and 12 with slotPatterns row 2 before the next level
                // starts through action 57.
                screenMenu = new Menu(super.getWidth() - 10, super.getHeight(), -1, -1);
                screenMenu.flags = 256;
                screenMenu.textAnchor = 17;
                screenMenu.centerX = (super.menuMain.width >> 1) + 5;
                screenMenu.offsetY = 46;
                GameScreen.screenState = 2;
                GameScreen.shopCategory = 10;
                GameScreen.puzzleLivesCount = 0;
                this.updateRowState(screenMenu, 13);
                screenMenu.owner = new MenuItem(0, 6, null);
                screenMenu.owner.action = 57;
                screenMenu.owner.align = 10;
                screenMenu.resetSelection();
                break;
            }
            case 20: {
                // Screen 20 shows pages 13 to 16 with slotPatterns row 3 after the last level. Its
                // fourth entry is -1, which gives a page with no text and switches the backdrop to
                // screenState 5.
                screenMenu = new Menu(super.getWidth() - 10, super.getHeight(), -1, -1);
                screenMenu.flags = 256;
                screenMenu.textAnchor = 17;
                screenMenu.centerX = (super.menuMain.width >> 1) + 5;
                screenMenu.offsetY = 46;
                GameScreen.screenState = 3;
                GameScreen.shopCategory = 12;
                GameScreen.puzzleLivesCount = 0;
                this.updateRowState(screenMenu, 17);
                screenMenu.owner = new MenuItem(0, 6, null);
                screenMenu.owner.action = 59;
                screenMenu.owner.align = 10;
                screenMenu.resetSelection();
                break;
            }
            case 19: {
                // Screen 19 picks a group: labels 2, 3 and 1 lead through actions 46 to 48 to
                // screens 12 to 14.
                screenMenu = new Menu(super.getWidth() - 10, super.getHeight(), 0, -1);
                screenMenu.flags |= 0x1;
                screenMenu.textAnchor = 17;
                screenMenu.centerX = (super.menuMain.width >> 1) + 5;
                screenMenu.offsetY += 12;
                screenMenu.addItemAt(new MenuItem(0, -1, GameScreen.labels[2]), 46);
                screenMenu.addItemAt(new MenuItem(0, -1, GameScreen.labels[3]), 47);
                screenMenu.addItemAt(new MenuItem(0, -1, GameScreen.labels[1]), 48);
                screenMenu.owner = new MenuItem(3, 15, this.createScreen(5, null));
                screenMenu.rightSoftKey = new MenuItem(3, 14, menu);
                screenMenu.owner.align = 10;
                screenMenu.rightSoftKey.align = 12;
                screenMenu.listener = this;
                screenMenu.maxHeight = -12;
                screenMenu.resetSelection();
                break;
            }
            case 21: {
                // Ends the running game; this screen requires MainCanvas.gameState to be non-null
                // when it is built.
                MainCanvas.gameState.disposeScenes();
                MainCanvas.gameState = null;
                screenMenu = new Menu(super.getWidth() - 90, super.getHeight(), 0, -1);
                screenMenu.flags |= 0x1;
                screenMenu.textAnchor = 17;
                screenMenu.centerX = super.menuMain.width >> 1;
                screenMenu.offsetY += 34;
                screenMenu.addEntryWithStyle(2, this.hints[16], 3);
                screenMenu.owner = new MenuItem(3, 6, super.menuMain);
                screenMenu.owner.align = 10;
                break;
            }
            case 22: {
                // Screen 22 asks before a new game replaces the saved one; its action 44 starts
                // the new game.
                screenMenu = new Menu(super.getWidth() - 90, super.getHeight(), 0, -1);
                screenMenu.flags |= 0x1;
                screenMenu.textAnchor = 17;
                screenMenu.centerX = super.menuMain.width >> 1;
                screenMenu.offsetY += 34;
                screenMenu.addEntry(2, super.texts[46]);
                screenMenu.owner = new MenuItem(0, 15, null);
                screenMenu.owner.action = 44;
                screenMenu.owner.align = 10;
                screenMenu.rightSoftKey = new MenuItem(3, 14, GameScreen.currentMenu);
                screenMenu.rightSoftKey.align = 12;
                screenMenu.listener = this;
                screenMenu.maxHeight = -12;
                screenMenu.resetSelection();
                break;
            }
            case 23: {
                // Screen 23 offers two answers that set flag 3 through actions 61 and 62.
                screenMenu = new Menu(super.getWidth() - 90, super.getHeight(), 0, -1);
                screenMenu.flags |= 0x1;
                screenMenu.textAnchor = 17;
                screenMenu.centerX = super.menuMain.width >> 1;
                screenMenu.offsetY += 34;
                final MenuItem modeLabel = new MenuItem(1, 47);
                modeLabel.style = 3;
                screenMenu.addItem(modeLabel);
                screenMenu.owner = new MenuItem(0, 23, null);
                screenMenu.owner.action = 61;
                screenMenu.owner.align = 10;
                screenMenu.rightSoftKey = new MenuItem(0, 24, null);
                screenMenu.rightSoftKey.align = 11;
                screenMenu.rightSoftKey.action = 62;
                screenMenu.listener = this;
                screenMenu.resetSelection();
                break;
            }
            case 24: {
                // Screen 24 shows texts[50]; its action 63 exits the MIDlet.
                screenMenu = new Menu(super.getWidth() - 90, super.getHeight(), 0, -1);
                screenMenu.textAnchor = 17;
                screenMenu.centerX = super.menuMain.width >> 1;
                screenMenu.offsetY += 34;
                screenMenu.addEntryWithStyle(2, super.texts[50], 3);
                screenMenu.owner = new MenuItem(0, 23, null);
                screenMenu.rightSoftKey = new MenuItem(3, 24, super.menuMain);
                screenMenu.owner.align = 10;
                screenMenu.rightSoftKey.align = 11;
                screenMenu.owner.action = 63;
                break;
            }
        }
        // Shared settings applied to every menu the switch builds.
        screenMenu.listener = this;
        screenMenu.maxHeight = -12;
        screenMenu.resetSelection();
        return screenMenu;
    }

    /**
     * Handles this game's actions after the base class has seen them. Several cases fall through
     * on purpose to share the code that starts a stage.
     */
    public final void onMenuAction(final MenuItem item, final Menu menu) {
        super.onMenuAction(item, menu);
        if (item == null) {
            return;
        }
        switch (item.action) {
            case 3: {
                super.showMenu(this.createScreen(9, super.menuMain));
                return;
            }
            case 12: {
                // Without a saved position or any progress, control falls through to action 44 and
                // a new game starts at once.
                if (GameScreen.savedLevel >= 0 && GameScreen.savedStage >= 0 || GameScreen.anyProgress) {
                    super.showMenu(GameScreen.currentMenu);
                    return;
                }
            }
            case 44: {
                // A new game wipes the saved position and stores that immediately. The play menu
                // is then rebuilt so it loses its resume entry.
                GameScreen.savedLevel = -1;
                GameScreen.savedStage = -1;
                MainCanvas.maxLines = 0;
                super.saveSettings();
                GameScreen.currentMenu = this.createScreen(10, super.menuMain);
                GameLoop.gameMode = 1;
                GameLoop.levelType = 0;
                this.fade(false);
                // With screenState -10, the repaint shows only the loading text while resources
                // load. The value 0 then selects the first hint backdrop.
                GameScreen.screenState = -10;
                super.repaintScreen();
                GameScreen.screenState = 0;
                this.loadScreenResources();
                super.showMenu(this.createScreen(15, null));
                this.fade(true);
                return;
            }
            case 17:
            case 53: {
                super.showMenu(this.createScreen(19, super.currentMenu));
                return;
            }
            case 41:
            case 42:
            case 43: {
                LevelManager.visited = null;
                LevelManager.selected = -1;
                // Actions 41 to 43 map to level types 0 to 2, and the selected row becomes the
                // level index in maxLines. gameMode 0 makes finishLevel return to the play menu
                // instead of moving on.
                GameLoop.levelType = (byte) (item.action - 41);
                GameLoop.gameMode = 0;
                MainCanvas.maxLines = menu.selectedIndex;
                if (MainCanvas.gameState != null) {
                    MainCanvas.gameState.disposeScenes();
                }
                MainCanvas.gameState = new GameLoop(this);
                this.drawProgress = true;
                super.showMenu(this.createScreen(5, null));
                // state2 4 is one of the conditions under which btd draws the progress bar over
                // the loading screen.
                super.state2 = 4;
                return;
            }
            case 56: {
                // Advances the single page of screen 16. Once the limit is reached, the page
                // sprites are released and control falls into case 50.
                this.updateRowState(super.currentMenu, 10);
                if (GameScreen.shopCategory < 10) {
                    return;
                }
                this.releaseResources();
            }
            case 50: {
                // Starts a GameLoop with the gameMode and levelType already set earlier, such as
                // stage 2 after screen 16 or after a resume.
                if (MainCanvas.gameState != null) {
                    MainCanvas.gameState.disposeScenes();
                }
                MainCanvas.gameState = new GameLoop(this);
                GameScreen.screenState = -1;
                super.showMenu(this.createScreen(5, null));
                super.state2 = 4;
                return;
            }
            case 46: {
                super.showMenu(this.createScreen(12, super.currentMenu));
                return;
            }
            case 47: {
                super.showMenu(this.createScreen(13, super.currentMenu));
                return;
            }
            case 48: {
                super.showMenu(this.createScreen(14, super.currentMenu));
                return;
            }
            case 57: {
                // Advances screen 18. At its end, a build with demo_loc_bo leaves through
                // showDemoScreen; otherwise the next level starts at stage 0 through the cases
                // below.
                this.updateRowState(super.currentMenu, 13);
                if (GameScreen.shopCategory < 13) {
                    return;
                }
                if (MainCanvas.demo_loc_bo) {
                    GameScreen.screenState = -1;
                    super.showDemoScreen();
                    MainCanvas.gameState.disposeScenes();
                    MainCanvas.gameState = null;
                    return;
                }
                GameLoop.levelType = 0;
            }
            case 55: {
                // Only action 55 advances its own pages here; action 57 arrives already past its
                // limit.
                if (item.action == 55) {
                    this.updateRowState(super.currentMenu, 7);
                    if (GameScreen.shopCategory < 7) {
                        return;
                    }
                }
                this.releaseResources();
            }
            case 49:
            case 52: {
                // Starts stage 0 of the level in maxLines, in gameMode 1.
                this.drawProgress = true;
                LevelManager.visited = null;
                LevelManager.selected = -1;
                super.showMenu(this.createScreen(5, null));
                GameLoop.gameMode = 1;
                GameLoop.levelType = 0;
                if (MainCanvas.gameState != null) {
                    MainCanvas.gameState.disposeScenes();
                }
                MainCanvas.gameState = new GameLoop(this);
                GameScreen.screenState = -1;
                super.state2 = 4;
                return;
            }
            case 51: {
                // maxLines is 14 only after the last level, which leads to the pages of screen 20;
                // otherwise screen 18 leads into the next level. For example, "363*" ends level
                // 13, finishLevel raises maxLines to 14, and screen 20 is chosen.
                if (MainCanvas.maxLines == 14) {
                    this.releaseResources();
                    GameScreen.screenState = 3;
                    this.loadScreenResources();
                    super.showMenu(this.createScreen(20, null));
                }
                else {
                    this.releaseResources();
                    GameScreen.screenState = 2;
                    this.loadScreenResources();
                    super.showMenu(this.createScreen(18, null));
                }
                super.lastEvent = 0;
                return;
            }
            case 54: {
                // Resumes from the saved position; savedStage is the stage to play next.
                GameLoop.gameMode = 1;
                GameLoop.levelType = GameScreen.savedStage;
                MainCanvas.maxLines = GameScreen.savedLevel;
                // Stage 2 is preceded by its hint page, after which case 56 starts it.
                if (GameLoop.levelType == 2) {
                    GameScreen.screenState = 1;
                    this.loadScreenResources();
                    super.showMenu(this.createScreen(16, null));
                    return;
                }
                if (MainCanvas.gameState != null) {
                    MainCanvas.gameState.disposeScenes();
                }
                MainCanvas.gameState = new GameLoop(this);
                GameScreen.screenState = -1;
                this.drawProgress = true;
                super.showMenu(this.createScreen(5, null));
                super.state2 = 4;
                return;
            }
            case 58: {
                super.state2 = 5;
                super.lastEvent = 0;
                return;
            }
            case 59: {
                this.updateRowState(super.currentMenu, 17);
                if (GameScreen.shopCategory < 17) {
                    return;
                }
                this.releaseResources();
                MainCanvas.maxLines = 0;
                GameScreen.savedLevel = -1;
                GameScreen.savedStage = -1;
                super.saveSettings();
                GameScreen.screenState = -1;
                GameScreen.currentMenu = this.createScreen(10, super.menuMain);
                super.showMenu(this.createScreen(21, null));
                return;
            }
            case 60: {
                // With no save, the action is passed on as 44 to start at once; otherwise screen
                // 22 asks first.
                if (GameScreen.savedLevel == -1) {
                    final MenuItem menuItem = new MenuItem(0, 15, null);
                    menuItem.action = 44;
                    this.onMenuAction(menuItem, menu);
                    return;
                }
                super.showMenu(this.createScreen(22, GameScreen.currentMenu));
                return;
            }
            case 61: {
                // A current value of 0 becomes 2; any other value is kept.
                int localmode = super.getFlag(3);
                if (localmode == 0) {
                    localmode = 2;
                }
                super.setFlag(3, localmode);
                super.showMenu(super.menuMain);
                return;
            }
            case 62: {
                super.setFlag(3, 0);
                super.showMenu(super.menuMain);
                return;
            }
            case 63: {
                MainCanvas.midlet.exit();
                break;
            }
        }
    }

    public final void readText(final DataInputStream dataInputStream) {
        try {
            GameScreen.labels = GMIDlet.readStringArray(dataInputStream);
            this.hints = GMIDlet.readStringArray(dataInputStream);
            this.tips = GMIDlet.readStringArray(dataInputStream);
            GameLoop.hudLines = null;
        }
        catch (Exception ex) {}
        if (MainCanvas.instance.mitm_types != null) {
            MainCanvas.instance.mitm_types.data = new String[] { MainCanvas.texts[22], "II", "IIII", "IIIIII" };
        }
    }

    // cheat codes; "000*" switches them on and off
    public final void codeEntered(final String s) {
        // Until "000*" turns codes on, every other string is ignored.
        if (!MainCanvas.inputLocked && !s.equals("000*")) {
            return;
        }
        if (s.equals("000*")) {
            MainCanvas.inputLocked = !MainCanvas.inputLocked;
            if (MainCanvas.inputLocked) {
                // Turning codes off goes past this block and ends without showing anything.
                GameScreen.cheatMessage = "CHEATER!!!";
                // The message blinks in 200 ms steps after codes are turned on.
                GameScreen.cheatEndTime = (int)System.currentTimeMillis() + 200;
                GameScreen.cheatBlink = true;
                GameScreen.cheatBlinkCount = 0;
                return;
            }
        }
        else {
            // Works only on level type 1: all eight clearMask entries are set to -1 and a match is
            // flagged.
            if (s.equals("666*") && GameLoop.levelType == 1) {
                for (int index = 0; index < 8; ++index) {
                    Board.clearMask[index] = -1;
                }
                Board.matchFound = true;
                return;
            }

            if (s.equals("56*")) {
                // Ends the current stage using the routine for its level type. It does nothing
                // when no game is running.
                if (MainCanvas.gameState != null && MainCanvas.inputLocked) {
                    switch (GameLoop.levelType) {
                        case 0: {
                            LevelManager.markComplete();
                            break;
                        }
                        case 1: {
                            Board.endGame();
                            break;
                        }
                        case 2: {
                            Stage.endGame();
                            break;
                        }
                    }
                    return;
                }
            }
            else if (s.equals("2037*")) {
                if (MainCanvas.gameState != null && MainCanvas.inputLocked) {
                    switch (GameLoop.levelType) {
                        case 1: {
                            // On level type 1 the bar is left one short of its maximum.
                            Board.barValue = Board.barMax - 1;
                            break;
                        }
                        case 2: {
                            // Level type 2 moves the view and the player near the end of layer 1,
                            // in fixed point. The shift applies to the whole sum: with viewWidth
                            // 60 and a width of 1000, scrollX is (1000 - 240 - 30 + 16) << 10 =
                            // 746 << 10 and playerX is 760 << 10.
                            Stage.scrollX = GameLoop.layers[1].width - (GameLoop.viewWidth << 2) - (GameLoop.viewWidth >> 1) + 16 << 10;
                            Stage.playerX = GameLoop.layers[1].width - (GameLoop.viewWidth << 2) << 10;
                            break;
                        }
                    }
                    return;
                }
            }
            else if (s.equals("1983*")) {
                // Marks every level of all three groups cleared, except in a build with
                // demo_loc_bo. It then saves and rebuilds the play menu so the progress entry
                // appears.
                if (!MainCanvas.inputLocked || MainCanvas.demo_loc_bo) {
                    return;
                }
                for (int level = 0; level < 14; ++level) {
                    GameScreen.cleared[1][level] = true;
                }
                for (int level = 0; level < 14; ++level) {
                    GameScreen.cleared[2][level] = true;
                }
                for (int level = 0; level < 14; ++level) {
                    GameScreen.cleared[0][level] = true;
                }
                super.saveSettings();
                GameScreen.anyProgress = true;
                GameScreen.currentMenu = this.createScreen(10, super.menuMain);
            }
            else if (s.equals("363*")) {
                // Only during a running stage of level type 2: maxLines 13 makes the stage ended
                // through "56*" the last of the 14 levels.
                if (!MainCanvas.inputLocked || MainCanvas.gameState == null || GameLoop.finished || GameLoop.transitionPending || GameLoop.levelType != 2) {
                    return;
                }
                MainCanvas.maxLines = 13;
                this.codeEntered("56*");
            }
        }
    }

    /**
     * Despite its name, fills fadePatterns: tile i - 1 has alpha (8 - i) * 32 over RGB 0, so tile
     * 0 has alpha 224 and tile 6 alpha 32. The multiply binds before the shift, so i = 1 gives 224
     * << 24.
     */
    private static void loadDemoMessage() {
        for (int i = 1; i < 8; ++i) {
            final int localmode = (8 - i) * 32 << 24;
            for (int pixel = 0; pixel < GameScreen.fadePatterns[i - 1].length; ++pixel) {
                GameScreen.fadePatterns[i - 1][pixel] = localmode;
            }
        }
    }

    /**
     * A fade-in starts at step 0, the solid fill; a fade-out starts at step 7, the lightest tile.
     */
    private void startFade(final boolean b) {
        GameScreen.fadeHold = false;
        if (b) {
            GameScreen.fadingIn = true;
            GameScreen.fadeStep = 0;
            return;
        }
        GameScreen.fadingOut = true;
        GameScreen.fadeStep = 7;
    }

    /**
     * Blocks while repainting eight times, 30 ms apart, one repaint per fade step. A fade-in
     * repaints once more so the screen ends uncovered, while a fade-out ends on the solid fill.
     */
    public final void fade(final boolean b) {
        this.startFade(b);
        for (int i = 0; i < 8; ++i) {
            this.repaintScreen();
            try {
                Thread.sleep(30L);
            }
            catch (Exception ex) {}
        }
        if (b) {
            this.repaintScreen();
        }
    }

    /**
     * The translation is removed so texts[31] is centred in screen coordinates on a fill of colour
     * 0.
     */
    public static final void drawLoadingText() {
        final int translateX = MainCanvas.graphics.getTranslateX();
        final int translateY = MainCanvas.graphics.getTranslateY();
        MainCanvas.graphics.translate(-translateX, -translateY);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.graphics.setColor(16777215);
        MainCanvas.graphics.drawString(MainCanvas.texts[31], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 17);
    }

    /**
     * Painted on top of each frame, in this order: the blinking code message, the loading text,
     * the progress bar, the fade overlay, and the HUD of a finished game.
     */
    public final void btd() {
        if (MainCanvas.inputLocked) {
            // The message toggles every 200 ms for at most 11 toggles. It is visible at counts 0,
            // 2, 4, 6, 8 and 10, six times in all.
            if (GameScreen.cheatBlinkCount < 11) {
                if ((int)System.currentTimeMillis() < GameScreen.cheatEndTime) {
                    if (GameScreen.cheatBlink) {
                        MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        Resources.drawString(0, GameScreen.cheatMessage, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 17);
                    }
                }
                else {
                    ++GameScreen.cheatBlinkCount;
                    GameScreen.cheatEndTime = (int)System.currentTimeMillis() + 200;
                    GameScreen.cheatBlink = !GameScreen.cheatBlink;
                }
            }
        }
        // screenState -10 draws only the loading text and skips the bar and the fade.
        if (GameScreen.screenState == -10) {
            drawLoadingText();
            return;
        }
        if (this.drawProgress) {
            // During startup (state -1) the bar sits at the bottom. With state 2 or state2 4 it
            // sits above the footer, with overlayText at its left.
            if (super.state == -1) {
                if (GMIDlet.images[3] != null && GMIDlet.images[4] != null) {
                    this.drawProgressBar(0, MainCanvas.screenHeight - GMIDlet.images[3].getHeight(), this.fillPercent);
                }
            }
            else if (super.state == 2 || super.state2 == 4) {
                final int translateX = MainCanvas.graphics.getTranslateX();
                final int translateY = MainCanvas.graphics.getTranslateY();
                MainCanvas.graphics.translate(-translateX, -translateY);
                final int footerHeight = this.footerLabel.getHeight() - this.footerLabel.getOffsetY() + 1;
                this.drawProgressBar(0, MainCanvas.screenHeight - footerHeight - GMIDlet.images[3].getHeight(), this.fillPercent);
                this.overlayText.draw(16, MainCanvas.screenHeight - 5);
                MainCanvas.graphics.translate(translateX, translateY);
            }
        }
        if (GameScreen.fadingIn || GameScreen.fadingOut || GameScreen.fadeHold) {
            MainCanvas.graphics.translate(-MainCanvas.graphics.getTranslateX(), -MainCanvas.graphics.getTranslateY());
            MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (GameScreen.fadeStep == 0) {
                MainCanvas.graphics.setColor(0);
                MainCanvas.graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
            else {
                // Tiles are laid from the bottom-right corner in 16-pixel steps down to just below
                // 0, so the screen is covered even when its size isn't a multiple of 16. The last
                // drawRGB argument enables alpha.
                for (int tileY = MainCanvas.screenHeight - 16; tileY > -16; tileY -= 16) {
                    for (int tileX = MainCanvas.screenWidth - 16; tileX > -16; tileX -= 16) {
                        MainCanvas.graphics.drawRGB(GameScreen.fadePatterns[GameScreen.fadeStep - 1], 0, 16, tileX, tileY, 16, 16, true);
                    }
                }
            }
            // While held, the step stays put and the same darkness is redrawn.
            if (!GameScreen.fadeHold) {
                GameScreen.fadeStep += (GameScreen.fadingIn ? 1 : -1);
            }
            if (GameScreen.fadeStep >= 8 || GameScreen.fadeStep < 0) {
                GameScreen.fadingIn = false;
                GameScreen.fadingOut = false;
            }
        }
        // When a finished game holds the fade, its HUD is redrawn on top of the overlay.
        if (GameLoop.finished && GameScreen.fadeHold && MainCanvas.gameState != null) {
            MainCanvas.gameState.drawHud();
        }
    }

    // 48-bit linear congruential generator
    private static int nextRandomBits(final int bits) {
        // Uses the multiplier and addend of java.util.Random's generator and keeps the low 48
        // bits. The result is the top bits of the seed, so a 31-bit request is never negative.
        GameScreen.randomSeed = (GameScreen.randomSeed * 25214903917L + 11L & 0xFFFFFFFFFFFFL);
        return (int)(GameScreen.randomSeed >>> 48 - bits);
    }

    /**
     * Both ends are included and max must not be below min. With min equal to max the modulus is 1
     * and min is returned; a damage number's -4 << 10 velocity is produced this way.
     */
    public static final int randomInRange(final int min, final int max) {
        return min + nextRandomBits(31) % (max - min + 1);
    }

    /**
     * Arguments are in pixels; positions and velocity bounds are shifted into fixed point. Life
     * counts updateParticles calls and must stay within 1 to 127 to fit the byte.
     */
    public static final void spawnParticle(final byte type, final int x, final int y, final int minVx, final int maxVx, final int minVy, final int maxVy, final int minLife, final int maxLife, final boolean gravity) {
        GameScreen.particleX[GameScreen.particleIndex] = x << 10;
        GameScreen.particleY[GameScreen.particleIndex] = y << 10;
        GameScreen.particleVx[GameScreen.particleIndex] = randomInRange(minVx << 10, maxVx << 10);
        GameScreen.particleVy[GameScreen.particleIndex] = randomInRange(minVy << 10, maxVy << 10);
        GameScreen.particleType[GameScreen.particleIndex] = type;
        GameScreen.particleLife[GameScreen.particleIndex] = (byte)randomInRange(minLife, maxLife);
        GameScreen.particleGravity[GameScreen.particleIndex] = gravity;
        // Wraps the write position, so new particles overwrite the oldest slots.
        if (++GameScreen.particleIndex >= GameScreen.particleCount - 1) {
            GameScreen.particleIndex = 0;
        }
    }

    /**
     * Particles of type 0 neither move nor age. Gravity adds 3072, three pixels, to y on each call
     * on top of the particle's velocity.
     */
    public static final void updateParticles() {
        for (int i = GameScreen.particleCount - 1; i >= 0; --i) {
            if (GameScreen.particleLife[i] > 0) {
                if (GameScreen.particleType[i] != 0) {
                    GameScreen.particleX[i] += GameScreen.particleVx[i];
                    GameScreen.particleY[i] += GameScreen.particleVy[i];
                    if (GameScreen.particleGravity[i]) {
                        GameScreen.particleY[i] += 3072;
                    }
                    --GameScreen.particleLife[i];
                }
            }
        }
    }

    /**
     * For each live damage-number particle, finds its cell on a board of 27-pixel cells and marks
     * the cell and its neighbours in Board.dirtyCells. For a particle at boardX + 60, boardY + 30
     * (column 2, row 1), it marks column 2 rows 0 to 2, and columns 1 and 3 at rows 0 and 2.
     */
    public static final void markTilesFromParticles() {
        for (int particle = GameScreen.particleCount - 1; particle >= 0; --particle) {
            if (GameScreen.particleLife[particle] > 0) {
                if (GameScreen.particleType[particle] >= 122) {
                    final int column = ((GameScreen.particleX[particle] >> 10) - Board.boardX) / 27;
                    int row = ((GameScreen.particleY[particle] >> 10) - Board.boardY) / 27;
                    final boolean[] dirtyRow = Board.dirtyCells[column];
                    // Particles above the board are counted as row 0.
                    if (row < 0) {
                        row = 0;
                    }
                    dirtyRow[row] = true;
                    if (row < 6) {
                        dirtyRow[row + 1] = true;
                        if (column > 0) {
                            Board.dirtyCells[column - 1][row + 1] = true;
                        }
                        if (column < 6) {
                            Board.dirtyCells[column + 1][row + 1] = true;
                        }
                        if (row > 0) {
                            dirtyRow[row - 1] = true;
                            if (column > 0) {
                                Board.dirtyCells[column - 1][row - 1] = true;
                            }
                            if (column < 6) {
                                Board.dirtyCells[column + 1][row - 1] = true;
                            }
                        }
                    }
                    if (row > 0) {
                        dirtyRow[row - 1] = true;
                        if (column > 0) {
                            Board.dirtyCells[column - 1][row - 1] = true;
                        }
                        if (column < 6) {
                            Board.dirtyCells[column + 1][row - 1] = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws every live particle in screen coordinates. Types 1 and 2 are 2×2 squares in fixed
     * colours; types from 122 show damageNumbers at slot type - 122, anchored HCENTER|TOP.
     */
    public static final void paintParticles(final Graphics graphics) {
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        for (int i = GameScreen.particleCount - 1; i >= 0; --i) {
            if (GameScreen.particleLife[i] > 0) {
                if (GameScreen.particleType[i] != 0) {
                    int damageSlot = -1;
                    byte type;
                    if ((type = GameScreen.particleType[i]) >= 122) {
                        damageSlot = type - 122;
                        type = 122;
                    }
                    switch (type) {
                        case 1: {
                            graphics.setColor(16777215);
                            graphics.fillRect(GameScreen.particleX[i] >> 10, GameScreen.particleY[i] >> 10, 2, 2);
                            continue;
                        }
                        case 2: {
                            graphics.setColor(6590500);
                            graphics.fillRect(GameScreen.particleX[i] >> 10, GameScreen.particleY[i] >> 10, 2, 2);
                            continue;
                        }
                        case 122: {
                            // In the last 10 ticks of life, each paint takes back one velocity
                            // step. With one paint per update, the number stops rising.
                            if (GameScreen.particleLife[i] <= 10) {
                                GameScreen.particleY[i] -= GameScreen.particleVy[i];
                            }
                            Resources.drawString(0, Integer.toString(GameScreen.damageNumbers[damageSlot]), GameScreen.particleX[i] >> 10, GameScreen.particleY[i] >> 10, 17);
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * A damage number rises 4 pixels per update for 20 updates. The five slots are reused in turn,
     * so a sixth number takes slot 0, and a still-live first number then shows the new value.
     */
    public static final void spawnDamageNumber(final int x, final int y, final int value) {
        GameScreen.damageNumbers[GameScreen.damageIndex] = (short)value;
        spawnParticle((byte)(122 + GameScreen.damageIndex), x, y, 0, 0, -4, -4, 20, 20, false);
        ++GameScreen.damageIndex;
        if (GameScreen.damageIndex >= 5) {
            GameScreen.damageIndex = 0;
        }
    }

    /**
     * Truncates the clock to int, the same form cheatEndTime is compared in.
     */
    public static final int nowMillis() {
        return (int)System.currentTimeMillis();
    }

    public static final void sleepMillis(final int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception ex) {}
    }

    /**
     * Ends the current stage and clears every particle. With saveProgress it unloads the stage
     * and, in gameMode 1, records the next position before moving on.
     */
    public final void finishLevel(final boolean saveProgress) {
        GameLoop.finished = false;
        for (int index = GameScreen.particleCount - 1; index >= 0; --index) {
            GameScreen.particleLife[index] = 0;
        }
        if (saveProgress) {
            LevelManager.visited = null;
            LevelManager.selected = -1;
            LevelManager.unload();
            Board.release();
            Stage.release();
            if (GameLoop.gameMode == 1) {
                // The save points at the stage after the one just finished; after stage 2 it
                // points at stage 0 of the next level. For example, finishing stage 2 of level 3
                // saves level 4, stage 0, and marks level 3 cleared in all three groups.
                GameScreen.savedLevel = (byte)MainCanvas.maxLines;
                GameScreen.savedStage = (byte)(GameLoop.levelType + 1);
                if (GameLoop.levelType == 2) {
                    GameScreen.savedLevel = (byte)(MainCanvas.maxLines + 1);
                    GameScreen.savedStage = 0;
                    // A build with demo_loc_bo keeps no save and marks no level cleared.
                    if (MainCanvas.demo_loc_bo) {
                        GameScreen.savedLevel = -1;
                        GameScreen.savedStage = GameScreen.savedLevel;
                    }
                    if (!MainCanvas.demo_loc_bo) {
                        GameScreen.cleared[1][MainCanvas.maxLines] = true;
                        GameScreen.cleared[2][MainCanvas.maxLines] = true;
                        GameScreen.cleared[0][MainCanvas.maxLines] = true;
                        GameScreen.anyProgress = true;
                    }
                    // Past the last of the 14 levels there is nothing left to resume.
                    if (MainCanvas.maxLines + 1 >= 14) {
                        GameScreen.savedLevel = -1;
                        GameScreen.savedStage = GameScreen.savedLevel;
                    }
                }
                super.saveSettings();
                GameScreen.currentMenu = this.createScreen(10, super.menuMain);
            }
        }
        // In gameMode 1 the stage number moves on. After stage 2 (now 3) the level panel follows
        // and maxLines advances; before stage 2 its hint page is shown; stage 1 starts directly.
        if (GameLoop.gameMode == 1) {
            GameLoop.levelType += 1;
            if (GameLoop.levelType == 3) {
                if (MainCanvas.gameState != null) {
                    MainCanvas.gameState.disposeScenes();
                }
                super.state = 2;
                super.state2 = 3;
                // createScreen(17) already sets screenState 4. maxLines is raised only after it,
                // so the panel animation uses the old level index plus one.
                super.showMenu(this.createScreen(17, GameScreen.currentMenu));
                GameScreen.screenState = 4;
                MainCanvas.maxLines += 1;
                return;
            }
            if (GameLoop.levelType == 2) {
                if (MainCanvas.gameState != null) {
                    MainCanvas.gameState.disposeScenes();
                }
                super.state = 2;
                super.state2 = 3;
                GameScreen.screenState = 1;
                this.loadScreenResources();
                super.showMenu(this.createScreen(16, GameScreen.currentMenu));
                return;
            }
            // Stage 1 loads with the bar visible. initGame is called here, and state2 is set to 5
            // rather than 4.
            this.drawProgress = true;
            super.showMenu(this.createScreen(5, null));
            this.setProgress(0);
            if (MainCanvas.gameState != null) {
                MainCanvas.gameState.disposeScenes();
            }
            MainCanvas.gameState = new GameLoop(this);
            MainCanvas.gameState.initGame();
            this.drawProgress = false;
            super.state2 = 5;
            return;
        }
        // gameMode 0 plays a single stage, after which the play menu returns.
        SoundManager.playSound(0);
        super.state = 2;
        super.showMenu(GameScreen.currentMenu);
    }

    /**
     * Writes the saved position as two bytes, then each group's 14 cleared flags and scores in the
     * order group 1, 2, 0: 2 + 3 * 14 * 5 = 212 bytes. readOptions reads the same order, so both
     * must change together.
     */
    public final void saveOptions(final DataOutputStream dataOutputStream) throws Exception {
        // write keeps the low eight bits, so -1 is stored as 0xFF and readByte gives -1 back.
        dataOutputStream.write(GameScreen.savedLevel);
        dataOutputStream.write(GameScreen.savedStage);
        for (int i = 0; i < 14; ++i) {
            dataOutputStream.writeBoolean(GameScreen.cleared[1][i]);
            dataOutputStream.writeInt(GameScreen.scores2[1][i]);
        }
        for (int i = 0; i < 14; ++i) {
            dataOutputStream.writeBoolean(GameScreen.cleared[2][i]);
            dataOutputStream.writeInt(GameScreen.scores2[2][i]);
        }
        for (int i = 0; i < 14; ++i) {
            dataOutputStream.writeBoolean(GameScreen.cleared[0][i]);
            dataOutputStream.writeInt(GameScreen.scores2[0][i]);
        }
    }

    public final void readOptions(final DataInputStream dataInputStream) throws Exception {
        GameScreen.savedLevel = dataInputStream.readByte();
        GameScreen.savedStage = dataInputStream.readByte();
        // A saved level of 14 or more has nothing to resume, so both values are reset.
        if (GameScreen.savedLevel >= 14) {
            GameScreen.savedLevel = -1;
            GameScreen.savedStage = GameScreen.savedLevel;
        }
        for (int i = 0; i < 14; ++i) {
            if ((GameScreen.cleared[1][i] = dataInputStream.readBoolean())) {
                GameScreen.anyProgress = true;
            }
            GameScreen.scores2[1][i] = dataInputStream.readInt();
        }
        for (int i = 0; i < 14; ++i) {
            if ((GameScreen.cleared[2][i] = dataInputStream.readBoolean())) {
                GameScreen.anyProgress = true;
            }
            GameScreen.scores2[2][i] = dataInputStream.readInt();
        }
        for (int i = 0; i < 14; ++i) {
            if ((GameScreen.cleared[0][i] = dataInputStream.readBoolean())) {
                GameScreen.anyProgress = true;
            }
            GameScreen.scores2[0][i] = dataInputStream.readInt();
        }
        // totalScore is derived from the scores and is never stored itself.
        recomputeTotalScore();
    }

    /**
     * Sums all 42 scores into a long, so the total cannot overflow an int.
     */
    public static final void recomputeTotalScore() {
        GameScreen.totalScore = 0L;
        for (int index = 0; index < 14; ++index) {
            GameScreen.totalScore += GameScreen.scores2[2][index];
            GameScreen.totalScore += GameScreen.scores2[1][index];
            GameScreen.totalScore += GameScreen.scores2[0][index];
        }
    }

    /**
     * Paints the backdrop behind the current menu: hint-page scenes when screenState is 0 or more,
     * otherwise the normal menu art with its footer and ground.
     */
    public final void fillScreen() {
        // Returning to the main menu drops any page backdrop, except while the loading text is
        // shown.
        if (super.currentMenu == super.menuMain && GameScreen.screenState != -10) {
            GameScreen.screenState = -1;
        }
        if (GameScreen.screenState == -10) {
            return;
        }
        // Page backdrops apply only while the play menu isn't shown.
        if (GameScreen.screenState >= 0 && super.currentMenu != GameScreen.currentMenu) {
            switch (GameScreen.screenState) {
                case 0:
                case 3:
                case 5: {
                    // In state 5, or in state 3 on a page with weaponOrder -1, the whole backdrop
                    // is drawn from the top with no sprites. Other pages anchor it at the bottom
                    // (36 is BOTTOM|LEFT) and draw the scene sprites in front.
                    if (GameScreen.screenState == 3 && GameScreen.weaponOrder == -1 || GameScreen.screenState == 5) {
                        MainCanvas.graphics.drawImage(GMIDlet.images[8], 0, 0, 20);
                        break;
                    }
                    MainCanvas.graphics.drawImage(GMIDlet.images[8], 0, MainCanvas.screenHeight, 36);
                    GameLoop.iconSprite.reset();
                    GameLoop.iconSprite.draw(120, MainCanvas.screenHeight - 104);
                    LevelManager.player.reset();
                    LevelManager.player.draw(162, MainCanvas.screenHeight - 10);
                    Board.timerSprite.reset();
                    Board.timerSprite.draw(70, MainCanvas.screenHeight - 2);
                    Stage.player.reset();
                    Stage.player.draw(40, MainCanvas.screenHeight - 30);
                    GameLoop.cursorSprite.reset();
                    GameLoop.cursorSprite.draw(120, MainCanvas.screenHeight - 30);
                    // The frame at the top is drawn only when the page has hint text.
                    if (super.currentMenu.items.size() > 0) {
                        this.drawFrame(0, 0, MainCanvas.screenWidth, 138);
                    }
                    break;
                }
                case 1: {
                    MainCanvas.graphics.drawImage(GMIDlet.images[8], 0, 0, 20);
                    GameLoop.iconSprite.reset();
                    GameLoop.iconSprite.draw(120, MainCanvas.screenHeight - 104);
                    Stage.player.reset();
                    Stage.player.draw(40, MainCanvas.screenHeight - 30);
                    GameLoop.cursorSprite.reset();
                    GameLoop.cursorSprite.draw(140, MainCanvas.screenHeight - 20);
                    // 52 and 54 are the key codes of the 4 and 6 keys. These, or the other two
                    // codes, move modeIcon between its two spots.
                    if (GameScreen.lastKey == -3 || GameScreen.lastKey == 52) {
                        GameScreen.modeFlag = true;
                    }
                    if (GameScreen.lastKey == -4 || GameScreen.lastKey == 54) {
                        GameScreen.modeFlag = false;
                    }
                    this.modeIcon.reset();
                    if (GameScreen.modeFlag) {
                        this.modeIcon.draw(40, MainCanvas.screenHeight - 80);
                    }
                    else {
                        this.modeIcon.draw(140, MainCanvas.screenHeight - 50);
                    }
                    if (super.currentMenu.items.size() > 0) {
                        this.drawFrame(0, 0, MainCanvas.screenWidth, 138);
                    }
                    break;
                }
                case 2: {
                    MainCanvas.graphics.drawImage(GMIDlet.images[8], 0, MainCanvas.screenHeight, 36);
                    GameLoop.iconSprite.reset();
                    GameLoop.iconSprite.draw(120, MainCanvas.screenHeight - 104);
                    LevelManager.player.reset();
                    LevelManager.player.draw(162, MainCanvas.screenHeight - 10);
                    Board.timerSprite.reset();
                    Board.timerSprite.draw(70, MainCanvas.screenHeight - 2);
                    Stage.player.reset();
                    Stage.player.draw(40, MainCanvas.screenHeight - 30);
                    GameLoop.cursorSprite.reset();
                    GameLoop.cursorSprite.draw(120, MainCanvas.screenHeight - 30);
                    if (super.currentMenu.items.size() > 0) {
                        this.drawFrame(0, 0, MainCanvas.screenWidth, 138);
                    }
                    break;
                }
                case 4: {
                    // The panel screen never shows the bar.
                    this.drawProgress = false;
                    MainCanvas.graphics.drawImage(GMIDlet.images[8], 0, MainCanvas.screenHeight, 36);
                    GameLoop.panelSprite.reset();
                    GameLoop.panelSprite.draw(117, MainCanvas.screenHeight - 131);
                    break;
                }
            }
            // Pages with weaponOrder 0 or 1 add image 15 or 16 at the top left.
            if (GameScreen.screenState > -1 && GameScreen.screenState != 4 && GameScreen.weaponOrder > -1) {
                int imageIndex = 15;
                if (GameScreen.weaponOrder == 1) {
                    ++imageIndex;
                }
                MainCanvas.graphics.drawImage(GMIDlet.images[imageIndex], 3, 0, 20);
            }
            return;
        }
        // Flags 5 mark the loading screen from createScreen(5), which gets a solid fill.
        if (super.currentMenu.flags == 5) {
            MainCanvas.graphics.setColor(16765951);
            MainCanvas.graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        // The footer band's height comes from the footer sprite plus one pixel. Image 3 tiles are
        // laid from the ground line down, directly above the band, and image 9 tiles are drawn up
        // from the same line.
        final int footerHeight = this.footerLabel.getHeight() - this.footerLabel.getOffsetY() + 1;
        MainCanvas.graphics.setColor(11743877);
        MainCanvas.graphics.fillRect(0, MainCanvas.screenHeight - footerHeight, MainCanvas.screenWidth, footerHeight);
        this.footerLabel.speed = 3;
        this.footerLabel.setSource(0, 0);
        this.footerLabel.draw(0, MainCanvas.screenHeight);
        this.footerLabel.setSource(0, 1);
        this.footerLabel.draw(MainCanvas.screenWidth >> 1, MainCanvas.screenHeight);
        this.footerLabel.speed = 1;
        this.footerLabel.setSource(0, 0);
        this.footerLabel.draw(MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.footerLabel.setSource(0, 1);
        this.footerLabel.draw(MainCanvas.screenWidth >> 1, MainCanvas.screenHeight);
        int groundY = MainCanvas.screenHeight - footerHeight - GMIDlet.images[3].getHeight();
        final int width = GMIDlet.images[3].getWidth();
        for (int x = 0; x < MainCanvas.screenWidth; x += width) {
            MainCanvas.graphics.drawImage(GMIDlet.images[3], x, groundY, 20);
        }
        final int width2 = GMIDlet.images[9].getWidth();
        for (int x = 0; x < MainCanvas.screenWidth; x += width2) {
            MainCanvas.graphics.drawImage(GMIDlet.images[9], x, groundY, 36);
        }
        // Flags 256 mark the screens from createScreen 15 to 20, which get a plain fill and a
        // frame down to the ground instead of the menu art.
        if (super.currentMenu.flags != 256) {
            if (super.currentMenu.flags != 5) {
                this.headerLabel.setSource(0, 0);
                final int y = groundY - this.headerLabel.getHeight() - 12;
                this.headerLabel.draw(MainCanvas.screenWidth, y);
                ++groundY;
                this.titleLabel.reset();
                this.titleLabel.speed = 3;
                this.titleLabel.draw(0, groundY - 76);
                this.titleLabel.speed = 1;
                this.titleLabel.draw(MainCanvas.screenWidth, groundY - 76);
                this.subtitleLabel.speed = 3;
                this.subtitleLabel.draw(0, 30);
                this.subtitleLabel.speed = 1;
                this.subtitleLabel.draw(MainCanvas.screenWidth, 30);
                final int y2 = groundY - this.headerLabel.getHeight() - 12;
                this.headerLabel.setSource(0, 1);
                this.headerLabel.draw(0, y2);
                this.headerLabel.setSource(0, 2);
                // This header copy is placed using the height of image 0, the title image.
                this.headerLabel.draw(MainCanvas.screenWidth, (GMIDlet.images[0].getHeight() >> 1) - this.headerLabel.getOffsetY());
            }
            if (super.currentMenu.flags != 5) {
                this.hudBar.reset();
                this.hudBar.draw(39, MainCanvas.screenHeight >> 1);
            }
            if (super.currentMenu.flags == 5) {
                final int height = MainCanvas.screenHeight - footerHeight - GMIDlet.images[3].getHeight() - 1;
                this.drawFrame(0, 0, MainCanvas.screenWidth, height);
            }
        }
        else {
            MainCanvas.graphics.setColor(16738182);
            MainCanvas.graphics.fillRect(0, 0, MainCanvas.screenWidth, groundY);
            this.drawFrame(0, 0, MainCanvas.screenWidth, groundY);
        }
    }

    /**
     * Creates the sprites fillScreen needs for the current screenState and loads its backdrop into
     * image slot 8. States 0 to 3 use /bgc1, state 4 uses /bgc2, and state 5 uses /bgc0.
     */
    private void loadScreenResources() {
        String bgPath = "/bgc1";
        int weaponIcon = 0;
        switch (GameScreen.screenState) {
            case 0:
            case 3: {
                GameLoop.iconSprite = GameLoop.createSprite(GameLoop.headerByte27);
                GameLoop.iconSprite.speed = 3;
                GameLoop.iconSprite.palette = 0;
                Stage.player = GameLoop.createSprite(GameLoop.headerByte06);
                GameLoop.cursorSprite = GameLoop.createSprite(GameLoop.headerByte16);
                LevelManager.player = GameLoop.createSprite(GameLoop.headerByte07);
                Board.timerSprite = GameLoop.createSprite(GameLoop.headerByte03);
                Board.timerSprite.setAnimation(3);
                GameLoop.cursorSprite.setAnimation(7);
                Stage.player.speed = 1;
                GameLoop.cursorSprite.speed = 3;
                Stage.player.setAnimation(7);
                // Coming from the level panel, its sprite image is released before the commit.
                if (GameLoop.panelSprite != null) {
                    Cursor.release(GameLoop.panelSprite.imageId);
                }
                Cursor.commit();
                break;
            }
            case 1: {
                GameLoop.iconSprite = GameLoop.createSprite(GameLoop.headerByte27);
                GameLoop.iconSprite.speed = 3;
                GameLoop.iconSprite.palette = 0;
                Stage.player = GameLoop.createSprite(GameLoop.headerByte06);
                GameLoop.cursorSprite = GameLoop.createSprite(GameLoop.headerByte16);
                Stage.player.speed = 1;
                GameLoop.cursorSprite.speed = 3;
                Stage.player.setAnimation(7);
                GameLoop.cursorSprite.setAnimation(7);
                this.modeIcon = GameLoop.createSprite(GameLoop.headerByte39);
                Cursor.commit();
                break;
            }
            case 2: {
                GameLoop.iconSprite = GameLoop.createSprite(GameLoop.headerByte27);
                GameLoop.iconSprite.speed = 3;
                GameLoop.iconSprite.palette = 0;
                Stage.player = GameLoop.createSprite(GameLoop.headerByte06);
                GameLoop.cursorSprite = GameLoop.createSprite(GameLoop.headerByte16);
                LevelManager.player = GameLoop.createSprite(GameLoop.headerByte07);
                Board.timerSprite = GameLoop.createSprite(GameLoop.headerByte03);
                Board.timerSprite.setAnimation(3);
                GameLoop.cursorSprite.setAnimation(7);
                Stage.player.speed = 1;
                GameLoop.cursorSprite.speed = 3;
                Stage.player.setAnimation(7);
                if (GameLoop.panelSprite != null) {
                    Cursor.release(GameLoop.panelSprite.imageId);
                }
                Cursor.commit();
                break;
            }
            case 4: {
                bgPath = "/bgc2";
                GameLoop.panelSprite = GameLoop.createSprite(GameLoop.headerByte22);
                Cursor.commit();
                // The panel shows animation maxLines + 1.
                GameLoop.panelSprite.setAnimation(MainCanvas.maxLines + 1);
                break;
            }
            case 5: {
                bgPath = "/bgc0";
                break;
            }
        }
        try {
            String path = bgPath;
            path = (path.startsWith("/") ? "/i" : "/i/") + path;
            System.out.println(path);
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
            GMIDlet.loadImage(in, 8);
            in.close();
        }
        catch (IOException ex) {}
    }

    /**
     * Drops the backdrop and the images of the five scene sprites. The panel sprite is not
     * released here; loadScreenResources releases it later.
     */
    private void releaseResources() {
        GMIDlet.images[8] = null;
        if (GameLoop.cursorSprite != null) {
            Cursor.release(GameLoop.cursorSprite.imageId);
        }
        if (GameLoop.iconSprite != null) {
            Cursor.release(GameLoop.iconSprite.imageId);
        }
        if (Stage.player != null) {
            Cursor.release(Stage.player.imageId);
        }
        if (Board.timerSprite != null) {
            Cursor.release(Board.timerSprite.imageId);
        }
        if (LevelManager.player != null) {
            Cursor.release(LevelManager.player.imageId);
        }
    }

    /**
     * Fills the inside, inset 7 pixels at the left and 6 at the top, and puts the corner sprite at
     * all four corners. It then draws bevel lines along rows y+3 to y+5 at the top, rows
     * y+height-5 to y+height-3 plus a fill at y+height-8 at the bottom, and columns x+2 to x+6 and
     * x+width-7 to x+width-3 at the sides.
     */
    public final void drawFrame(final int x, final int y, final int width, final int height) {
        MainCanvas.graphics.setColor(16378049);
        MainCanvas.graphics.fillRect(x + 7, y + 6, width - 14, height - 14);
        this.cursorIcon.speed = 1;
        this.cursorIcon.setSource(0, 0);
        this.cursorIcon.draw(x, y);
        this.cursorIcon.speed = 3;
        this.cursorIcon.setSource(0, 0);
        this.cursorIcon.draw(x + width, y);
        this.cursorIcon.speed = 1;
        this.cursorIcon.setSource(0, 1);
        this.cursorIcon.draw(x, y + height);
        this.cursorIcon.speed = 3;
        this.cursorIcon.setSource(0, 1);
        this.cursorIcon.draw(x + width, y + height);
        this.cursorIcon.speed = 1;
        this.cursorIcon.setSource(0, 0);
        // The edges run between the corner sprites, using the sprite's width and height after
        // source row 0 is set just above.
        final int left = x + this.cursorIcon.getWidth();
        final int right = (x + width) - this.cursorIcon.getWidth();
        MainCanvas.graphics.setColor(13714624);
        MainCanvas.graphics.drawLine(left, y + 6 - 3, right, y + 6 - 3);
        MainCanvas.graphics.setColor(14243764);
        MainCanvas.graphics.drawLine(left, y + 6 - 2, right, y + 6 - 2);
        MainCanvas.graphics.setColor(16378049);
        MainCanvas.graphics.drawLine(left, y + 6 - 1, right, y + 6 - 1);
        MainCanvas.graphics.setColor(6889829);
        MainCanvas.graphics.drawLine(left, y + height + 6 - 7 - 1 - 1, right, y + height + 6 - 7 - 1 - 1);
        MainCanvas.graphics.setColor(10236311);
        MainCanvas.graphics.drawLine(left, y + height + 6 - 7 - 1 - 2, right, y + height + 6 - 7 - 1 - 2);
        MainCanvas.graphics.setColor(13714624);
        MainCanvas.graphics.drawLine(left, y + height + 6 - 7 - 1 - 3, right, y + height + 6 - 7 - 1 - 3);
        MainCanvas.graphics.setColor(16378049);
        MainCanvas.graphics.fillRect(left, y + height + 6 - 7 - 1 - 6, right - left, 3);
        final int top = y + this.cursorIcon.getHeight();
        final int bottom = (y + height) - this.cursorIcon.getHeight();
        MainCanvas.graphics.setColor(6889829);
        MainCanvas.graphics.drawLine(x + 7 - 5, top, x + 7 - 5, bottom);
        MainCanvas.graphics.setColor(10236311);
        MainCanvas.graphics.drawLine(x + 7 - 4, top, x + 7 - 4, bottom);
        MainCanvas.graphics.setColor(13714624);
        MainCanvas.graphics.drawLine(x + 7 - 3, top, x + 7 - 3, bottom);
        MainCanvas.graphics.setColor(14243764);
        MainCanvas.graphics.drawLine(x + 7 - 2, top, x + 7 - 2, bottom);
        MainCanvas.graphics.setColor(16378049);
        MainCanvas.graphics.drawLine(x + 7 - 1, top, x + 7 - 1, bottom);
        MainCanvas.graphics.setColor(6889829);
        MainCanvas.graphics.drawLine(x + width + 7 - 7 - 3, top, x + width + 7 - 7 - 3, bottom);
        MainCanvas.graphics.setColor(10236311);
        MainCanvas.graphics.drawLine(x + width + 7 - 7 - 4, top, x + width + 7 - 7 - 4, bottom);
        MainCanvas.graphics.setColor(13714624);
        MainCanvas.graphics.drawLine(x + width + 7 - 7 - 5, top, x + width + 7 - 7 - 5, bottom);
        MainCanvas.graphics.setColor(14243764);
        MainCanvas.graphics.drawLine(x + width + 7 - 7 - 6, top, x + width + 7 - 7 - 6, bottom);
        MainCanvas.graphics.setColor(16378049);
        MainCanvas.graphics.drawLine(x + width + 7 - 7 - 7, top, x + width + 7 - 7 - 7, bottom);
    }

    /**
     * Tiles the bar background across the width, then fill tiles up to percent of the screen
     * width, clipping the last tile. With a 176-pixel screen at 65 percent the fill is 114 pixels,
     * so 20-pixel tiles put one at 100 cut to 14. A percent of 0 or less draws no fill.
     */
    private void drawProgressBar(final int startX, final int y, final int percent) {
        final Image barFill = GMIDlet.images[3];
        final Image barBack = GMIDlet.images[4];
        int filledWidth = 0;
        if (percent > 0) {
            filledWidth = MainCanvas.screenWidth * percent / 100;
        }
        else if (percent == 100) {
            filledWidth = MainCanvas.screenWidth;
        }
        for (int i = startX; i < MainCanvas.screenWidth; i += barBack.getWidth()) {
            MainCanvas.graphics.drawImage(barBack, i, y, 20);
        }
        for (int j = startX; j < filledWidth; j += barFill.getWidth()) {
            if (j + barFill.getWidth() > filledWidth) {
                MainCanvas.graphics.setClip(j, y, filledWidth - j, barFill.getHeight());
                MainCanvas.graphics.drawImage(barFill, j, y, 20);
                MainCanvas.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
            else {
                MainCanvas.graphics.drawImage(barFill, j, y, 20);
            }
        }
    }

    /**
     * Reaching 100 percent switches the bar off for later repaints.
     */
    public final void setProgress(final int fillPercent) {
        this.fillPercent = fillPercent;
        this.drawProgress = true;
        this.repaintScreen();
        if (fillPercent >= 100) {
            this.drawProgress = false;
        }
    }

    /**
     * Shows the next hint page of the current run in menu, or empties the menu once shopCategory
     * reaches n. Callers compare shopCategory with n afterwards to leave the run. Only gameMode 1
     * has these pages.
     */
    private void updateRowState(final Menu menu, final int n) {
        if (GameLoop.gameMode != 1) {
            return;
        }
        menu.flags |= 0x40000;
        menu.flags |= 0x20000;
        ++GameScreen.shopCategory;
        if (GameScreen.shopCategory < n) {
            // The page's slotPatterns entry sets weaponOrder: 0 and 1 show hints[shopCategory],
            // and -1 leaves the page without text.
            GameScreen.weaponOrder = GameScreen.slotPatterns[GameScreen.screenState][GameScreen.puzzleLivesCount++];
            menu.items.removeAllElements();
            if (GameScreen.weaponOrder >= 0) {
                menu.addEntry(2, this.hints[GameScreen.shopCategory]);
            }
            menu.maxHeight = 70;
            menu.resetSelection();
            // weaponOrder picks LevelManager.player's animation (20 only for 1, otherwise 0) and
            // the icon palette (1 only for 0).
            if (GameScreen.weaponOrder == -1) {
                if (LevelManager.player != null) {
                    LevelManager.player.setAnimation(0);
                }
                GameLoop.iconSprite.palette = 0;
            }
            else if (GameScreen.weaponOrder == 0) {
                if (LevelManager.player != null) {
                    LevelManager.player.setAnimation(0);
                }
                GameLoop.iconSprite.palette = 1;
            }
            else if (GameScreen.weaponOrder == 1) {
                if (LevelManager.player != null) {
                    LevelManager.player.setAnimation(20);
                }
                GameLoop.iconSprite.palette = 0;
            }
            // Reaching a -1 page in the run after the last level switches to the plain backdrop of
            // screenState 5.
            if (GameScreen.screenState == 3 && GameScreen.weaponOrder == -1) {
                GameScreen.screenState = 5;
                this.loadScreenResources();
                return;
            }
        }
        else {
            menu.items.removeAllElements();
        }
    }
}
