/*
 * Runs one level of the game. initGame loads the object scripts and the per-level parameter
 * tables, builds the scene that levelType selects (LevelManager, Board or Stage), and loads the
 * tile layers or images. tick then runs once per frame: it handles restart and reload requests,
 * runs the scripts, updates the scene, positions the layers and paces the frame, while render
 * draws the current state. pressKey and releaseKey turn key codes into bits in the static
 * keyState, which the scene and the script menu read. Most state is static and shared with the
 * scene classes, so a level must be loaded by initGame before tick or render use it.
 */
package game5;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance exists per running level. The static state it fills is read directly by Board,
 * Stage, LevelManager and the screen classes.
 */
public final class GameLoop {
    /**
     * render and drawMenu draw into this context, so it must be assigned before the first render
     * call.
     */
    public static Graphics graphics;
    private GameScreen host;
    /**
     * While true, pressKey and releaseKey ignore keys, render draws nothing, and tick skips all
     * per-frame work except pacing. resetObjects and pauseGame set it; unpause clears it.
     */
    private boolean paused;
    /**
     * When true, keys are still taken, but only while a script menu is open.
     */
    private boolean locked;
    /**
     * Frame counter: tick increments it every frame, and unpause, pauseGame and initGame reset it
     * to 0. tick runs its start sequence once this is above 0.
     */
    public static int state;
    /**
     * Vertical shift that render applies to the graphics context for every level type except 1.
     * initGame resets it to 0.
     */
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * render and tick treat (mapWidth, mapHeight) as the map point kept at the centre of the view.
     * Layer 1 is placed at (mapWidth - viewWidth/2, mapHeight - viewHeight/2).
     */
    public static int mapWidth;
    public static int mapHeight;

    /**
     * True while tick rebuilds a level after a restart request, so render shows only the loading
     * text.
     */
    private static boolean transitioning;

    public LevelManager scene0;
    private Board scene1;
    private Stage scene2;

    /**
     * Slot 0 is the background, drawn cyclic or with parallax. Slot 1 follows the view centre.
     * Board levels (levelType 1) load neither slot.
     */
    public static TileLayer[] layers = new TileLayer[2];

    /**
     * Filled by loadLayer from the layer resource. Each loadLayer call that finds a positive count
     * replaces the array, so after initGame it holds the last loaded layer's entries.
     */
    public static MapObject[] sprites;
    /**
     * One int per entry read by loadLayer. The matching spriteValid entry starts as true.
     */
    public static int[] spriteFlags;
    public static boolean[] spriteValid;

    /**
     * Set to the running instance at the start of initGame and cleared by disposeScenes.
     */
    public static GameLoop current;
    /**
     * Bitmask built from keyToMask. Bit meanings differ while a script menu is open, where
     * updateMenu reads and clears it.
     */
    public static int keyState;

    public boolean started;
    public boolean running = false;
    /**
     * Wrapped text lines of a message opened by script command 57. While non-null, scripts and
     * scene updates stop, keys use the menu mapping, and drawMenu shows four lines starting at
     * menuScroll.
     */
    public String[] menuItems;
    /**
     * Index of the first visible menu line. updateMenu keeps it so the last visible line never
     * passes the end of menuItems.
     */
    public int menuScroll = -1;
    public static int menuY;
    /**
     * One short array per script: slots 0 to 4 hold runtime state, and slot 5 onward comes from
     * the resource. updateObject describes the layout.
     */
    public static short[][] objects;
    /**
     * While true, scripts keep running under an open menu, and the next script step clears the
     * menu.
     */
    private boolean menuClosing = false;
    /**
     * Set when a menu is closed with the 1024 bit. Running scripts then skip message commands and
     * zero their delays. tick clears it every frame before updateMenu.
     */
    public static boolean skipAnim;
    /**
     * updateObject does nothing for this script index.
     */
    public int lastIndex = -1;
    /**
     * Level type recorded at the confirm in tick; the start sequence then spawns it as a script
     * index. -1 means none.
     */
    private static int savedMode = -1;
    /**
     * Scripts whose spawn plays sound 2 (win) or 3 (lose), and whose completion in updateObject
     * ends the level with that result. -1 means none.
     */
    private static int winSlot = -1;
    private static int loseSlot = -1;

    public static Cursor overlay;

    /**
     * A value of 1 makes tick return false every frame and enables the panel in drawHud. Any
     * nonzero value triggers the intro wait in initGame.
     */
    public static byte gameMode = 0;
    /**
     * Selects the scene: 0 is LevelManager, 1 is Board and 2 is Stage. tick treats 3 and 4 as
     * scene-less types where the 8 key bit exits.
     */
    public static byte levelType = 1;

    public static boolean inputEnabled;

    public static Cursor panelSprite;
    public static Cursor iconSprite;
    public static Cursor cursorSprite;
    /**
     * When set, render holds the fade and hides the corner image, and tick ends the level on the 8
     * key bit.
     */
    public static boolean finished;
    public static Image topImage;
    public static Image bottomImage;
    /**
     * Set by pauseGame, or set elsewhere; tick then disposes everything and runs initGame again.
     * initGame clears it first.
     */
    public static boolean restartRequested;
    /**
     * Handled by tick only while transitionPending is set and state is 0. It re-applies level
     * parameters without reloading resources.
     */
    public static boolean reloadRequested;
    /**
     * While true, tick only redraws and waits for a confirm key. No scripts or scene updates run.
     */
    public static boolean transitionPending = false;
    /**
     * Resource ids of the two tile layers ("/i/b" followed by the id), chosen per level by the
     * load*Params methods.
     */
    private static byte dataA;
    private static byte dataB;

    /**
     * Filled by readLevelData in the order 01 through 07, then one skipped byte, then 08 through
     * 42. The declaration order here differs from that read order.
     */
    public static byte headerByte01;
    public static byte headerByte02;
    public static byte headerByte03;
    public static byte headerByte04;
    public static byte headerByte05;
    public static byte headerByte06;
    public static byte headerByte16;
    public static byte headerByte12;
    public static byte headerByte07;
    public static byte headerByte08;
    public static byte headerByte09;
    public static byte headerByte10;
    public static byte headerByte11;
    public static byte headerByte13;
    public static byte headerByte14;
    public static byte headerByte15;
    public static byte headerByte17;
    public static byte headerByte18;
    public static byte headerByte19;
    public static byte headerByte20;
    public static byte headerByte21;
    public static byte headerByte22;
    public static byte headerByte23;
    public static byte headerByte24;
    public static byte headerByte25;
    public static byte headerByte26;
    public static byte headerByte27;
    public static byte headerByte28;
    public static byte headerByte29;
    public static byte headerByte30;
    public static byte headerByte31;
    public static byte headerByte32;
    public static byte headerByte33;
    public static byte headerByte34;
    public static byte headerByte35;
    public static byte headerByte36;
    public static byte headerByte37;
    public static byte headerByte38;
    public static byte headerByte39;
    public static byte headerByte40;
    public static byte headerByte41;
    public static byte headerByte42;

    /**
     * Board-level table, one entry per level and indexed by MainCanvas.maxLines. loadLevelParams
     * copies the entries into Board.
     */
    private static byte[] levelTypeA;
    private static byte[] levelTypeB;
    private static byte[] levelSpeed;
    private static byte[] levelCount;
    private static byte[] levelScale;
    private static byte[] levelGroup;
    private static byte[] levelTimer;
    private static byte[] levelLimit;
    private static byte[] levelFlags;
    private static byte[] levelExtra;
    /**
     * Two shorts per board level, copied to Board.barMax and Board.initialBar.
     */
    private static short[] levelStartA;
    private static short[] levelStartB;

    /**
     * Per board level, a list of byte triples stored column-wise: stepsA[i][j], stepsB[i][j] and
     * stepsC[i][j] form triple j of level i.
     */
    public static byte[][] stepsA;
    public static byte[][] stepsB;
    public static byte[][] stepsC;

    /**
     * Stage-level tables: two layer ids per level and two lists of (byte, short) pairs, copied to
     * Stage by loadScene2Params.
     */
    private static byte[] pathA;
    private static byte[] pathB;
    private static byte[][] pathIdsA;
    private static short[][] pathCostsA;
    private static byte[][] pathIdsB;
    private static short[][] pathCostsB;

    /**
     * LevelManager tables: two layer ids per level and three lists of (byte, short) pairs, copied
     * by loadScene0Params.
     */
    private static byte[] routeA;
    private static byte[] routeB;
    private static byte[][] routeIdsA;
    private static short[][] routeCostsA;
    private static byte[][] routeIdsB;
    private static short[][] routeCostsB;
    private static byte[][] routeIdsC;
    private static short[][] routeCostsC;

    /**
     * Shown by drawHud. initGame zeroes it, and reloadLevel zeroes or quarters it for levelType 0.
     */
    public static int score;
    public static boolean hasBonus;
    /**
     * Built once from texts[48], wrapped to the screen width. drawHud needs it non-null, which
     * initGame ensures.
     */
    public static String[] hudLines = null;

    public GameLoop(GameScreen screen) {
        host = screen;
        // Height of the menu panel: four lines of font 2 plus fixed margins, matching the four
        // lines drawMenu shows. With a 15-pixel font this is 60 + 92 + 46 = 198.
        menuY = 4 * Resources.fontHeight(2) + 92 + 46;
    }

    /**
     * Clears the read position, delay and loop counter of every script, so isActive reports none
     * of them active. It then pauses; initGame calls unpause afterwards.
     */
    public final void resetObjects() {
        for (int i = 0; i < objects.length; i++) {
            short[] script;
            (script = objects[i])[0] = 0;
            script[1] = 0;
            script[2] = 0;
        }

        paused = true;
    }

    /**
     * Setting running makes tick return true, unless gameMode is 1. The host receives the win/lose
     * result.
     */
    public final void setExit(boolean won) {
        running = true;
        host.finishLevel(won);
    }

    public final void unpause() {
        state = 0;
        paused = false;
        // Forces Board to repaint everything on the next frame after the pause.
        Board.redrawAll = true;
    }

    /**
     * Requests a full restart when host.state2 is 4 and a parameter reload otherwise. tick acts on
     * the request on a later frame.
     */
    public final void pauseGame() {
        state = 0;
        paused = true;
        if (host.state2 == 4)
            restartRequested = true;
        else
            reloadRequested = true;
    }

    public final void pressKey(int keyCode) {
        // Keys are taken only when not paused, and, when locked, only while a menu is open. The
        // key's bit stays set until releaseKey or the menu code clears it.
        if (!paused && (!locked || menuItems != null)) {
            keyState |= keyToMask(keyCode);
            return;
        }
    }

    /**
     * Clears the bits that keyToMask gives for this key under the current menu state.
     */
    public final void releaseKey(int keyCode) {
        if (!paused && (!locked || menuItems != null)) {
            int mask = keyToMask(keyCode);
            keyState &= ~mask;
            return;
        }
    }

    public final void render() {
        if (paused)
            return;
        // During a restart in tick the level data is being rebuilt, so only the loading text is
        // drawn.
        if (transitioning) {
            GameScreen.drawLoadingText();
            return;
        }

        // Offsets that put (mapWidth, mapHeight) at the view centre. For example, with viewWidth
        // 240 and mapWidth 500, offsetX = -(500 - 120) = -380, so layer 1 gets offset 380.
        int offsetX = -(mapWidth - (viewWidth >> 1));
        int offsetY = -(mapHeight - (viewHeight >> 1));
        // Board levels draw their own images and use no scrolled layers.
        if (levelType == 1) {
            offsetX = 0;
            offsetY = 0;
        }

        if (levelType == 2) {
            int centerX = -((mapWidth >> 1) - (viewWidth >> 1));
            // Stage backgrounds are centred horizontally on half the map width, shifted by half
            // the screen width, and follow the vertical offset.
            layers[0].setOffset(-centerX + (MainCanvas.screenWidth >> 1), -offsetY);
        } else if (levelType == 0) {
            // the back layer scrolls slower than the map
            int parallaxY = mapHeight * 10 / 36;
            // With mapWidth 360 the background offset is 360 * 10 / 36 = 100.
            int parallaxX = mapWidth * 10 / 36;
            layers[0].setOffset(parallaxX, parallaxY);
        }

        if (levelType != 1) {
            layers[1].setOffset(-offsetX, -offsetY);
            // Shifts all following drawing, including the scene, menu and particles, up by
            // scrollY.
            graphics.translate(0, -scrollY);
        }

        switch (levelType) {
            case 0:
                scene0.paint(graphics);
                break;
            case 1:
                Board.paint(graphics);
                break;
            case 2:
                Stage.paint(graphics);
                break;
            default:
                break;
        }

        // The fade is held at step 3 while the level is finished, until tick sees the 8 key bit.
        if (finished) {
            GameScreen.fadeStep = 3;
            GameScreen.fadeHold = true;
        }

        // The menu is drawn after the scene so it covers it.
        if (menuItems != null)
            drawMenu();

        if (!finished) {
            // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, which pins image 14 to the
            // bottom-right screen corner.
            graphics.drawImage(GMIDlet.images[14], MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1, 40);
        }

        // Particles are drawn last, on top of the scene and the menu.
        GameScreen.paintParticles(graphics);
    }

    /**
     * Draws a frame of height menuY, up to four wrapped lines, a bottom-left image and scroll
     * arrows for the lines hidden above or below.
     */
    private void drawMenu() {
        host.drawFrame(0, 0, viewWidth, menuY);
        int end;
        // Clamps to the list end. With 6 lines and menuScroll 3, end is 7 and becomes 6.
        if ((end = menuScroll + 4) > menuItems.length)
            end = menuItems.length;

        int lineHeight = Resources.fontHeight(2);
        // Lines start at y 69 and x 24 with anchor 20, which is Graphics.TOP | Graphics.LEFT.
        int lineY = 69;

        for (int line = menuScroll; line < end; ++line) {
            Resources.drawString(2, menuItems[line], 24, lineY, 20);
            lineY += lineHeight;
        }

        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, for the bottom-left corner.
        graphics.drawImage(GMIDlet.images[10], 1, MainCanvas.screenHeight - 1, 36);
        Image arrows;
        int arrowWidth = (arrows = GMIDlet.images[5]).getWidth();
        int arrowHeight = arrows.getHeight();
        // Vertical position of the arrow image, placed above the bottom edge of the menu frame.
        int arrowY = menuY - (arrowHeight >> 1) - 12 - 7;
        int centerX = MainCanvas.screenWidth >> 1;
        if (menuScroll > 0) {
            // upper half of the image holds the "up" arrow
            GMIDlet.g.setClip(centerX - arrowWidth, arrowY, arrowWidth << 1, arrowHeight >> 1);
            GMIDlet.drawImage(arrows, centerX, arrowY, 17);
        }

        // The down arrow (lower half of the image) is shown only while lines remain below the
        // visible four.
        if (menuScroll + 4 < menuItems.length) {
            GMIDlet.g.setClip(centerX - arrowWidth, arrowY + (arrowHeight >> 1), arrowWidth << 1, arrowHeight);
            GMIDlet.drawImage(arrows, centerX, arrowY, 17);
        }

        // Resets the clip left by the arrow drawing so later drawing is not cut.
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Builds a level in order: object scripts, scene object and parameters, layers or images,
     * script reset, scene start, then unpause. Progress is reported from 0 to 100 along the way.
     * Any exception is printed, and the trailing resets and intro setup still run.
     */
    @SuppressWarnings("unused")
    public final void initGame() {
        // Cleared first so that tick, which calls this method on restart, does not restart again.
        restartRequested = false;

        DataInputStream in;
        try {
            GameScreen.fadeHold = false;
            System.currentTimeMillis();
            SoundManager.stopSound();
            int i = 0;
            host.setProgress(0);
            current = this;
            host.setProgress(5);

            Class type;
            String path;
            // Scripts are read only once and kept across restarts. resetObjects later clears their
            // runtime slots.
            if (objects == null) {
                type = this.getClass();
                String name = "/s";
                // A name starting with "/" gets the "/i" prefix, so "/s" becomes "/i/s". The same
                // pattern builds every resource path in this class.
                path = name = new StringBuffer(name.startsWith("/") ? "/i" : "/i/").append(name).toString();
                System.out.println(name);
                in = new DataInputStream(type.getResourceAsStream(path));
                this.readObjects(in);
                in.close();
            }

            host.setProgress(20);
            // MainCanvas.maxLines is the level index into the tables read by readLevelData. The
            // params call chooses dataA and dataB, which the layer loading below needs.
            switch (levelType) {
                case 0 -> {
                    scene0 = new LevelManager(this);
                    loadScene0Params(MainCanvas.maxLines);
                    score = 0;
                }
                case 1 -> {
                    scene1 = new Board(this);
                    loadLevelParams(MainCanvas.maxLines);
                }
                case 2 -> {
                    scene2 = new Stage(this);
                    loadScene2Params(MainCanvas.maxLines);
                }
            }

            host.setProgress(40);
            GameLoop.scrollY = 0;
            GameLoop.viewWidth = MainCanvas.screenWidth;
            viewHeight = MainCanvas.screenHeight;
            // Stage backgrounds load cyclic with a wide window, and LevelManager backgrounds load
            // cyclic with a normal window. Board levels instead load the two whole images "/i/tl"
            // and "/i/tb".
            if (levelType == 2) {
                this.loadLayer(0, dataA, GameLoop.viewWidth, -1, true, true);
            } else if (levelType != 1) {
                this.loadLayer(0, dataA, GameLoop.viewWidth, viewHeight, true, false);
            } else {
                type = this.getClass();
                String topName = "/tl";
                path = topName = new StringBuffer(topName.startsWith("/") ? "/i" : "/i/").append(topName).toString();
                System.out.println(topName);
                topImage = GMIDlet.loadImage(in = new DataInputStream(type.getResourceAsStream(path)), -1);
                in.close();
                type = this.getClass();
                String bottomName = "/tb";
                path = bottomName = new StringBuffer(bottomName.startsWith("/") ? "/i" : "/i/").append(bottomName).toString();
                System.out.println(bottomName);
                bottomImage = GMIDlet.loadImage(in = new DataInputStream(type.getResourceAsStream(path)), -1);
                in.close();
            }

            // Every level type except 1 also gets the map layer in slot 1, which is not cyclic.
            if (levelType != 1) {
                this.loadLayer(1, dataB, GameLoop.viewWidth, viewHeight, false, false);
            }

            // Scripts are reset before the scene starts, so scene code that spawns scripts finds
            // them inactive.
            this.resetObjects();
            host.setProgress(60);
            switch (levelType) {
                case 0 -> {
                    LevelManager.exitReached = false;
                    scene0.load();
                }
                case 1 -> Board.startGame();
                case 2 -> Stage.start();
            }

            host.setProgress(80);
            // Clears the pause set by resetObjects and sets state to 0. tick's start sequence then
            // waits for state to rise.
            this.unpause();
            host.setProgress(85);
            GameLoop.state = 0;
            this.started = false;
        } catch (Exception e) {
            System.out.println("ERROR: Game.run exception");
            e.printStackTrace();
        }

        // These resets run even after a load failure.
        finished = false;
        score = 0;

        if (hudLines == null)
            hudLines = Menu.wrapText(MainCanvas.texts[48], MainCanvas.screenWidth, 0);

        // When a menu is present and gameMode is nonzero, an intro item is placed at (10, 58).
        // Setting transitionPending makes tick wait for a confirm key before play.
        if (gameMode != 0 && ((MainCanvas) host).currentMenu != null) {
            ((MainCanvas) host).currentMenu.owner = new MenuItem(0, 15, null);
            ((MainCanvas) host).currentMenu.owner.x = 10;
            ((MainCanvas) host).currentMenu.owner.y = 58;
            ((MainCanvas) host).currentMenu.updateLabels();
            transitionPending = true;
        }
        host.setProgress(100);

    }

    /**
     * Releases everything initGame loaded except the object scripts. Clearing TileLayer.background
     * makes the next loadLayer read the background image again.
     */
    public final void disposeScenes() {
        current = null;
        reloadRequested = false;
        TileLayer.background = null;
        if (overlay != null)
            overlay.release();

        for (int i = 0; i < layers.length; ++i) {
            if (layers[i] != null)
                layers[i].release();
        }

        topImage = null;
        bottomImage = null;
        Board.release();
        Stage.release();
        LevelManager.unload();
    }

    /**
     * Called once per frame. It returns true only after setExit in modes other than 1, and false
     * otherwise so the caller keeps looping.
     */
    public final boolean tick() {
        // A restart rebuilds the whole level. state 1 with started false makes the start sequence
        // run on the next call, and any intro wait set by initGame is dropped.
        if (restartRequested) {
            transitioning = true;
            disposeScenes();
            initGame();
            reloadLevel();
            started = false;
            GameLoop.state = 1;
            transitionPending = false;
            transitioning = false;
            return false;
        }

        // A reload waits until an intro is pending and the frame counter is 0, then re-applies the
        // level parameters without reloading resources.
        if (reloadRequested && transitionPending && GameLoop.state == 0) {
            reloadLevel();
            started = false;
            GameLoop.state = 1;
            transitionPending = false;
            reloadRequested = false;
        }

        // While waiting, the screen is redrawn about every 80 ms and nothing else runs.
        if (transitionPending) {
            // Any of these three host events confirms the intro. lastEvent is cleared so the same
            // event is not used twice.
            if (host.lastEvent == -6 || host.lastEvent == 53 || host.lastEvent == -5) {
                host.lastEvent = 0;
                transitionPending = false;
                savedMode = -1;
                // On level index 0 in gameMode 1, the level type is remembered and later spawned
                // as a script index.
                if (MainCanvas.maxLines == 0 && gameMode == 1)
                    savedMode = levelType;
            }

            host.repaintScreen();

            try {
                Thread.sleep(80L);
            } catch (Exception e) {
            }

            return false;
        }

        long frameStart;
        // Runs once per level start, after the counter passes 0 and no intro is pending. It hides
        // the host menu, drops held keys, plays sound 1 and spawns savedMode.
        if (!started && GameLoop.state > 0 && !transitionPending) {
            started = true;
            host.showMenu(null);
            keyState = 0;
            host.repaintScreen();
            SoundManager.playSound(1);
            if (savedMode >= 0) {
                spawnObject(savedMode, (short) 0, (short) 0);
            }
        }

        frameStart = System.currentTimeMillis();
        ++GameLoop.state;
        if (!paused) {
            // Scripts stop while a menu is open, unless it is closing, so a message halts its
            // script until dismissed.
            if (menuItems == null || menuClosing) {
                for (int i = 0; i < objects.length; ++i) {
                    updateObject(i);
                }
            }

            // Cleared before updateMenu so a close with the 1024 bit affects only the script steps
            // of the next frame.
            skipAnim = false;
            if (menuItems != null) {
                updateMenu();
            }

            // The scene updates only while no menu is open. Layer positions are refreshed every
            // frame regardless.
            if (levelType != 4 && levelType != 3) {
                if (menuItems == null) {
                    switch (levelType) {
                        case 0 -> scene0.update();
                        case 1 -> scene1.tick();
                        case 2 -> scene2.update();
                    }
                }

                // These positions repeat the offsets render computes for the same level types.
                if (levelType == 2) {
                    int halfMapWidth = mapWidth >> 1;
                    layers[0].setPosition(halfMapWidth - (viewWidth >> 1) + (MainCanvas.screenWidth >> 1), mapHeight - (viewHeight >> 1));
                } else if (levelType == 0) {
                    int parallaxY = mapHeight * 10 / 36;
                    int parallaxX = mapWidth * 10 / 36;
                    layers[0].setPosition(parallaxX, parallaxY);
                }

                if (levelType != 1) {
                    layers[1].setPosition(mapWidth - (viewWidth >> 1), mapHeight - (viewHeight >> 1));
                }
            } else if ((keyState & 8) != 0) {
                setExit(true);
            }

            // A finished level waits for the 8 key bit, then releases the fade hold and exits as a
            // win.
            if (finished && (keyState & 8) != 0) {
                GameScreen.fadeHold = false;
                setExit(true);
            }

            GameScreen.updateParticles();
            host.repaintScreen();
            // Board levels take particle positions into tile marking after each frame.
            if (levelType == 1)
                GameScreen.markTilesFromParticles();
        }

        // keep a frame at roughly 85 ms
        long remaining;
        // For example, if the frame work took 30 ms, the thread waits 55 ms. If it took 85 ms or
        // more, it only yields.
        if ((remaining = frameStart + 85L - System.currentTimeMillis()) > 0L) {
            synchronized (this) {
                try {
                    this.wait(remaining);
                } catch (InterruptedException e) {
                }
            }
        } else {
            Thread.yield();
        }

        // In gameMode 1 the level never reports completion through this return value.
        if (gameMode == 1)
            return false;
        return running;
    }

    /**
     * Handles one menu action per key press: bit 2 scrolls up, bit 1 scrolls down, bit 4 scrolls
     * down or closes at the end, and bit 1024 closes and skips messages.
     */
    private void updateMenu() {
        int closeMenu;
        if (!menuClosing) {
            closeMenu = 0;
            if (keyState != 0) {
                if ((keyState & 2) != 0) {
                    --menuScroll;
                    if (menuScroll < 0)
                        menuScroll = 0;
                } else if ((keyState & 1) != 0) {
                    if (menuScroll + 4 < menuItems.length)
                        ++menuScroll;
                } else if ((keyState & 4) != 0) {
                    // With 6 lines and menuScroll 2, 2 + 4 is not below 6, so bit 4 closes the
                    // menu.
                    if (menuScroll + 4 < menuItems.length) {
                        ++menuScroll;
                    } else
                        closeMenu = 1;
                } else if ((keyState & 1024) != 0) {
                    closeMenu = 1;
                    skipAnim = true;
                }

                // Bits are cleared after one action, so a held key does not scroll again until
                // pressed anew.
                keyState = 0;
            }
            // Closing resets the scroll, and scripts resume on the next frame.
            if (closeMenu != 0) {
                this.menuItems = null;
                this.menuScroll = 0;
            }

            return;
        }

        // While the menu is closing, keys are dropped so no action reaches it.
        keyState = 0;
    }

    /**
     * Returns 0 for keys with no mapping, so pressKey and releaseKey then change nothing.
     */
    public final int keyToMask(int keyCode) {
        // Menu mapping: codes -1 and 50 give 2, codes -2 and 56 give 1, codes -5, 0 and 53 give 4,
        // and -6 gives 1024.
        if (menuItems != null && !menuClosing) {
            if (keyCode != -1 && keyCode != 50) {
                if (keyCode != -2 && keyCode != 56) {
                    if (keyCode == -5 || keyCode == 0 || keyCode == 53) {
                        return 4;
                    }

                    if (keyCode == -6)
                        return 1024;

                    return 0;
                }

                return 1;
            }

            return 2;
        } else {
            // Play mapping: each negative code shares its bit with one number key, for example -5
            // and 53 both give 8.
            if (keyCode == -3) {
                return 4;
            } else if (keyCode == -4) {
                return 2;
            } else if (keyCode == -1) {
                return 16;
            } else if (keyCode == -5) {
                return 8;
            } else if (keyCode == -2) {
                return 32;
            } else {
                // Codes 49 to 57 are the number keys '1' to '9' in MIDP, each mapped to one bit.
                switch (keyCode) {
                    case 49:
                        return 64;
                    case 50:
                        return 16;
                    case 51:
                        return 128;
                    case 52:
                        return 4;
                    case 53:
                        return 8;
                    case 54:
                        return 2;
                    case 55:
                        return 256;
                    case 56:
                        return 32;
                    case 57:
                        return 512;
                    default:
                        return 0;
                }
            }
        }
    }

    /**
     * Hands a sprite to the active scene's handler chosen by levelType; other types do nothing.
     */
    public final void paintSprite(Cursor sprite) {
        switch (levelType) {
            case 0 -> LevelManager.onInteract(sprite);
            case 1 -> Board.onSpriteEnd(sprite);
            case 2 -> Stage.onSpriteFinished(sprite);
        }
    }

    /**
     * Starts script index with two parameters. It returns -1 for a negative index or an already
     * running script. Otherwise it returns slot 6 of the script, with values above 1 turned into
     * 0.
     */
    public static final short spawnObject(int index, short paramA, short paramB) {
        // A negative index is rejected before any sound plays.
        if (index < 0) {
            return -1;
        } else {
            if (index == winSlot)
                SoundManager.playSound(2);
            else if (index == loseSlot)
                SoundManager.playSound(3);

            // A running script is not restarted, and its parameters are kept.
            if (isActive(objects[index]))
                return -1;

            short[] script;
            // Restarting sets the read position to 7, the first command slot, with zero delay, so
            // the first command runs on the next updateObject call.
            short result = (script = objects[index])[6];
            script[0] = 7;
            script[2] = 0;
            script[1] = 0;
            script[3] = paramA;
            script[4] = paramB;
            if (result > 1)
                result = 0;

            return result;
        }
    }

    /**
     * A script counts as running while its read position is above 0. A null script is treated as
     * not running.
     */
    public static final boolean isActive(short[] script) {
        if (script != null && script[0] > 0)
            return true;

        return false;
    }

    /**
     * Runs one step of an object script. Slot 0 is the read position, 1 the delay,
     * 2 the loop counter, 3 and 4 the spawn parameters, 5 the loop limit; commands start at 7.
     */
    public final void updateObject(int index) {
        // The skipped index lets a caller step every script except one.
        if (index == this.lastIndex) {
            return;
        } else {
            short[] script;
            // Stopped scripts have read position 0 and are skipped.
            if ((script = objects[index]) != null && script[0] > 0) {
                boolean stepped = false;

                // The delay drops by one each call, and commands run only when it goes from 0 to
                // -1. A delay of 2 runs the next command on the third call, while a delay of 0
                // runs it in this same call.
                while (--script[1] == -1) {
                    stepped = true;
                    // Any script step closes a menu that is marked as closing.
                    if (this.menuClosing) {
                        this.menuItems = null;
                        this.menuClosing = false;
                    }

                    // Reaching the end starts a new pass. A limit in slot 5 of 0 or less repeats
                    // forever; otherwise the script stops after that many passes.
                    if (script[0] == script.length) {
                        ++script[2];
                        if (script[2] >= script[5] && script[5] > 0) {
                            script[0] = 0;
                            // Finishing a win or lose script clears both markers and ends the
                            // level with that result.
                            if (index == winSlot || index == loseSlot) {
                                boolean won = index == winSlot;
                                winSlot = -1;
                                loseSlot = -1;
                                this.setExit(won);
                            }

                            return;
                        }

                        script[0] = 7;
                        script[1] = 0;
                    }

                    // Each command reads as the command, then the delay before the next one, then
                    // one parameter for commands 57 to 61. Other commands take no parameter.
                    short command = script[script[0]++];
                    script[1] = script[script[0]++];
                    short param = 0;
                    switch (command) {
                        // Shows a tip text as a menu. When skipping, the parameter is stepped over
                        // unread.
                        case 57:
                            if (skipAnim) {
                                ++script[0];
                            } else {
                                param = script[script[0]++];
                                menuItems = Menu.wrapText(host.tips[param], viewWidth - 48, 2);
                                menuScroll = 0;
                                Board.redrawAll = true;
                            }
                            break;
                        // Commands 58 to 61 pass their parameter to LevelManager; 60 and 61 turn
                        // an actor on and off.
                        case 58:
                            param = script[script[0]++];
                            LevelManager.activateObject(param);
                            break;
                        case 59:
                            param = script[script[0]++];
                            LevelManager.wakeActor(param);
                            break;
                        case 60:
                            param = script[script[0]++];
                            LevelManager.setActorActive(param, true);
                            break;
                        case 61:
                            param = script[script[0]++];
                            LevelManager.setActorActive(param, false);
                    }

                    // A zero delay makes the loop condition true again, so while skipping, the
                    // next command also runs in this call.
                    if (skipAnim)
                        script[1] = 0;
                }

                // When no command ran this call, zeroing the delay makes the next call step at
                // once.
                if (skipAnim && !stepped)
                    script[1] = 0;

            }
        }
    }

    /**
     * Reads a save header in the layout writeState writes: a short returned as the version, an int
     * shown with label texts[32], then a skipped byte, long and string, and the last string stored
     * in info[0].
     */
    public static final int readHeader(DataInputStream in, String[] info) throws IOException {
        short version = in.readShort();
        long points = in.readInt();
        in.readByte();
        in.readLong();
        in.readUTF();
        info[0] = in.readUTF();
        info[1] = new StringBuffer().append(MainCanvas.texts[32]).append(": ").append(points).toString();
        return version;
    }

    /**
     * A null stream starts a new game at level index 0 with the current time. Otherwise it reads
     * the four fields written by writeState, leaving the two strings after them unread.
     */
    public static final void readState(DataInputStream in) throws IOException {
        if (in == null) {
            MainCanvas.maxLines = 0;
            MainCanvas.startTime = System.currentTimeMillis();
        } else {
            MainCanvas.fontSize = in.readShort();
            MainCanvas.lineSpacing = in.readInt();
            MainCanvas.maxLines = in.readByte();
            MainCanvas.startTime = in.readLong();
        }
    }

    /**
     * The field order must match readState and readHeader. The second string holds "level:" plus
     * the level index that readHeader shows.
     */
    public static final void writeState(DataOutputStream out) throws IOException {
        out.writeShort(MainCanvas.fontSize);
        out.writeInt(MainCanvas.lineSpacing);
        out.writeByte(MainCanvas.maxLines);
        out.writeLong(MainCanvas.startTime);
        out.writeUTF("");
        out.writeUTF(new StringBuffer().append("level:").append(MainCanvas.maxLines).toString());
    }

    /**
     * Reads three sections, each with a short record count: board levels, then stage levels, then
     * LevelManager levels. Any exception ends reading silently and leaves the tables filled so
     * far.
     */
    public static final void readLevelData(DataInputStream in) {
        try {
            headerByte01 = in.readByte();
            headerByte02 = in.readByte();
            headerByte03 = in.readByte();
            headerByte04 = in.readByte();
            headerByte05 = in.readByte();
            headerByte06 = in.readByte();
            headerByte07 = in.readByte();
            // One byte of the header is read and dropped.
            in.readByte();
            headerByte08 = in.readByte();
            headerByte09 = in.readByte();
            headerByte10 = in.readByte();
            headerByte11 = in.readByte();
            headerByte12 = in.readByte();
            headerByte13 = in.readByte();
            headerByte14 = in.readByte();
            headerByte15 = in.readByte();
            headerByte16 = in.readByte();
            headerByte17 = in.readByte();
            headerByte18 = in.readByte();
            headerByte19 = in.readByte();
            headerByte20 = in.readByte();
            headerByte21 = in.readByte();
            headerByte22 = in.readByte();
            headerByte23 = in.readByte();
            headerByte24 = in.readByte();
            headerByte25 = in.readByte();
            headerByte26 = in.readByte();
            headerByte27 = in.readByte();
            headerByte28 = in.readByte();
            headerByte29 = in.readByte();
            headerByte30 = in.readByte();
            headerByte31 = in.readByte();
            headerByte32 = in.readByte();
            headerByte33 = in.readByte();
            headerByte34 = in.readByte();
            headerByte35 = in.readByte();
            headerByte36 = in.readByte();
            headerByte37 = in.readByte();
            headerByte38 = in.readByte();
            headerByte39 = in.readByte();
            headerByte40 = in.readByte();
            headerByte41 = in.readByte();
            headerByte42 = in.readByte();
            // Each board record has ten bytes, two shorts and a short step count, then that many
            // byte triples.
            short count = in.readShort();
            levelTypeA = new byte[count];
            levelTypeB = new byte[count];
            levelSpeed = new byte[count];
            levelCount = new byte[count];
            levelScale = new byte[count];
            levelGroup = new byte[count];
            levelTimer = new byte[count];
            levelLimit = new byte[count];
            levelFlags = new byte[count];
            levelExtra = new byte[count];
            levelStartA = new short[count];
            levelStartB = new short[count];
            stepsA = new byte[count][];
            stepsB = new byte[count][];
            stepsC = new byte[count][];

            int i;
            short size;
            for (i = 0; i < count; ++i) {
                levelTypeA[i] = in.readByte();
                levelTypeB[i] = in.readByte();
                levelSpeed[i] = in.readByte();
                levelCount[i] = in.readByte();
                levelScale[i] = in.readByte();
                levelGroup[i] = in.readByte();
                levelTimer[i] = in.readByte();
                levelLimit[i] = in.readByte();
                levelFlags[i] = in.readByte();
                levelExtra[i] = in.readByte();
                levelStartA[i] = in.readShort();
                levelStartB[i] = in.readShort();
                size = in.readShort();
                stepsA[i] = new byte[size];
                stepsB[i] = new byte[size];
                stepsC[i] = new byte[size];

                for (int j = 0; j < size; ++j) {
                    stepsA[i][j] = in.readByte();
                    stepsB[i][j] = in.readByte();
                    stepsC[i][j] = in.readByte();
                }
            }

            // Each stage record has two layer ids, then two lists, each a short length followed by
            // (byte, short) pairs.
            count = in.readShort();
            pathA = new byte[count];
            pathB = new byte[count];
            pathIdsA = new byte[count][];
            pathCostsA = new short[count][];
            pathIdsB = new byte[count][];
            pathCostsB = new short[count][];

            for (i = 0; i < count; ++i) {
                pathA[i] = in.readByte();
                pathB[i] = in.readByte();
                size = in.readShort();
                pathIdsA[i] = new byte[size];
                pathCostsA[i] = new short[size];

                int j;
                for (j = 0; j < size; ++j) {
                    pathIdsA[i][j] = in.readByte();
                    pathCostsA[i][j] = in.readShort();
                }

                size = in.readShort();
                pathIdsB[i] = new byte[size];
                pathCostsB[i] = new short[size];

                for (j = 0; j < size; ++j) {
                    pathIdsB[i][j] = in.readByte();
                    pathCostsB[i][j] = in.readShort();
                }
            }

            // Each LevelManager record has two layer ids and three (byte, short) lists.
            count = in.readShort();
            routeA = new byte[count];
            routeB = new byte[count];
            routeIdsA = new byte[count][];
            routeCostsA = new short[count][];
            routeIdsB = new byte[count][];
            routeCostsB = new short[count][];
            routeIdsC = new byte[count][];
            routeCostsC = new short[count][];

            for (i = 0; i < count; ++i) {
                routeA[i] = in.readByte();
                routeB[i] = in.readByte();
                size = in.readShort();
                routeIdsA[i] = new byte[size];
                routeCostsA[i] = new short[size];

                int j;
                for (j = 0; j < size; ++j) {
                    routeIdsA[i][j] = in.readByte();
                    routeCostsA[i][j] = in.readShort();
                }

                size = in.readShort();
                routeIdsB[i] = new byte[size];
                routeCostsB[i] = new short[size];

                for (j = 0; j < size; ++j) {
                    routeIdsB[i][j] = in.readByte();
                    routeCostsB[i][j] = in.readShort();
                }

                size = in.readShort();
                routeIdsC[i] = new byte[size];
                routeCostsC[i] = new short[size];

                for (j = 0; j < size; ++j) {
                    routeIdsC[i][j] = in.readByte();
                    routeCostsC[i][j] = in.readShort();
                }
            }

        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads "/i/b<layerId>" into the given layer slot, sized to the view, followed by optional map
     * objects and a list of int flags. Errors are ignored, leaving whatever was built. It then
     * loads the shared tile image once and sets the tile count per row.
     */
    private void loadLayer(int slot, int layerId, int width, int height, boolean cyclic, boolean wideWindow) {
        try {
            Class type = this.getClass();
            String name = new StringBuffer().append("/b").append(layerId).toString();
            String path = name = new StringBuffer(name.startsWith("/") ? "/i" : "/i/").append(name).toString();
            System.out.println(name);
            DataInputStream in = new DataInputStream(type.getResourceAsStream(path));
            // The layer is built and later resized with the current view size, not with the width
            // and height arguments.
            layers[slot] = new TileLayer(GameLoop.viewWidth, viewHeight);
            layers[slot].cyclic = cyclic;
            layers[slot].load(in);
            layers[slot].resize(GameLoop.viewWidth, viewHeight);
            // The wide window of (32, 1) is used for stage backgrounds; all other layers use (1,
            // 1).
            if (wideWindow) {
                layers[slot].setWindow(0, 0, 32, 1);
            } else {
                layers[slot].setWindow(0, 0, 1, 1);
            }

            short count;
            // The sprite array is replaced only when the count is positive; otherwise earlier
            // entries stay.
            if ((count = in.readShort()) > 0) {
                MapObject.init();
                sprites = new MapObject[count];

                for (int i = 0; i < count; ++i) {
                    MapObject sprite;
                    (sprite = new MapObject()).load(in);
                    sprites[i] = sprite;
                }
            }

            // One byte is skipped before the flag count.
            in.readByte();
            spriteFlags = new int[count = in.readShort()];
            spriteValid = new boolean[count];

            for (int i = 0; i < count; ++i) {
                spriteFlags[i] = in.readInt();
                spriteValid[i] = true;
            }

            in.close();
        } catch (Exception e) {
        }

        // The tile image is shared by all layers and read only while none is loaded, using the
        // backgroundId of this slot's layer.
        try {
            if (TileLayer.background == null) {
                Class type = this.getClass();
                String name = new StringBuffer().append("/bg").append(layers[slot].backgroundId).toString();
                String path = name = new StringBuffer(name.startsWith("/") ? "/i" : "/i/").append(name).toString();
                System.out.println(name);
                DataInputStream in = new DataInputStream(type.getResourceAsStream(path));
                TileLayer.background = GMIDlet.loadImage(in, -1);
                in.close();
            }
            // Tiles per row of the image; for example, a 256-pixel-wide image with tileSize 16
            // gives 16.
            TileLayer.tileWidth = TileLayer.background.getWidth() / TileLayer.tileSize;
        } catch (Exception e) {
        }
    }

    /**
     * Copies the board table entries of one level into Board and picks both layer ids.
     */
    private static void loadLevelParams(int level) {
        GameLoop.dataA = GameLoop.levelTypeA[level];
        GameLoop.dataB = GameLoop.levelTypeB[level];
        Board.pieceKinds = GameLoop.levelSpeed[level];
        Board.minMatchLength = GameLoop.levelCount[level];
        // Stored in tenths as a byte, so 30 becomes 3000.
        Board.idleTimeout = GameLoop.levelScale[level] * 100;
        Board.timeBonus = GameLoop.levelGroup[level];
        Board.dropBonus = GameLoop.levelTimer[level];
        Board.baseScore = GameLoop.levelLimit[level];
        Board.bonusPerExtra = GameLoop.levelFlags[level];
        Board.barMax = GameLoop.levelStartA[level];
        Board.initialBar = GameLoop.levelStartB[level];
    }

    /**
     * Copies one stage level's layer ids and both pair lists into Stage.
     */
    private static void loadScene2Params(int level) {
        GameLoop.dataA = pathA[level];
        GameLoop.dataB = pathB[level];
        Stage.enemyTypes = pathIdsA[level];
        Stage.enemyLanes = pathCostsA[level];
        Stage.bonusTypes = pathIdsB[level];
        Stage.bonusLanes = pathCostsB[level];
    }

    /**
     * Copies one LevelManager level. The third list goes to actors, the second to nodes and the
     * first to objects.
     */
    private static void loadScene0Params(int level) {
        GameLoop.dataA = routeA[level];
        GameLoop.dataB = routeB[level];
        LevelManager.actorTypes = routeIdsC[level];
        LevelManager.actorPositions = routeCostsC[level];
        LevelManager.nodeKinds = routeIdsB[level];
        LevelManager.nodeTargets = routeCostsB[level];
        LevelManager.objectKinds = routeIdsA[level];
        LevelManager.objectTargets = routeCostsA[level];
    }

    /**
     * Copies template Cursor.sprites[templateId], makes sure its image is loaded, starts animation
     * 0, and records the template id as its type.
     */
    public static final Cursor createSprite(int templateId) {
        Cursor sprite;
        (sprite = new Cursor(Cursor.sprites[templateId])).reset();
        sprite.refresh();
        Cursor.loadImage(sprite.imageId);
        sprite.enabled = true;
        sprite.setAnimation(0);
        sprite.type = (byte) templateId;
        return sprite;
    }

    /**
     * Reads a script count, then each script as a byte length followed by length/2 shorts placed
     * from slot 5. For example, a length of 20 gives 15 slots, with 10 of them read into slots 5
     * to 14.
     */
    private void readObjects(DataInputStream in) throws IOException {
        objects = new short[in.readShort()][];

        for (int i = 0; i < objects.length; ++i) {
            // The extra five slots hold the runtime state cleared by resetObjects and set by
            // spawnObject.
            short[] script = new short[in.readShort() / 2 + 5];

            for (int j = 5; j < script.length; ++j) {
                script[j] = in.readShort();
            }

            objects[i] = script;
        }

    }

    /**
     * Re-applies the current level's parameters and restarts the scene without reloading resources
     * or scripts.
     */
    public final void reloadLevel() {
        switch (levelType) {
            case 0:
                loadScene0Params(MainCanvas.maxLines);
                // Score is quartered when LevelManager has a selection, so 1000 becomes 250;
                // otherwise it is reset to 0.
                if (LevelManager.selected > -1) {
                    score /= 4;
                } else
                    score = 0;
                break;

            case 1:
                loadLevelParams(MainCanvas.maxLines);
                break;

            case 2:
                loadScene2Params(MainCanvas.maxLines);
        }

        // Types 3 and 4 have no scene to restart.
        switch (levelType) {
            case 0:
                scene0.load();
                break;

            case 1:
                Board.startGame();
                break;

            case 2:
                Stage.start();
                break;

            case 3:
            case 4:
        }

    }

    /**
     * The board panel in gameMode 1 shows the frame for the level index and the bar font, centred
     * between the board top and the screen bottom.
     */
    public final void drawHud() {
        if (levelType == 1 && gameMode == 1) {
            panelSprite.setFrame(15, MainCanvas.maxLines);
            panelSprite.draw(MainCanvas.screenWidth >> 1, Board.boardY + (MainCanvas.screenHeight - Board.boardY >> 1) + 10);
            GameScreen.barFont.update();
            GameScreen.barFont.draw(MainCanvas.screenWidth >> 1, Board.boardY + (MainCanvas.screenHeight - Board.boardY >> 1) + 10);
        }
        // Score label and value are centred at the top (anchor 17 is Graphics.TOP |
        // Graphics.HCENTER), with the bonus text two lines lower.
        Resources.drawString(0, MainCanvas.texts[32], MainCanvas.screenWidth >> 1, 40, 17);
        Resources.drawString(1, new StringBuffer().append("").append(score).toString(), MainCanvas.screenWidth >> 1, 40 + Resources.fontHeight(0), 17);
        if (hasBonus)
            Resources.drawString(0, MainCanvas.texts[45], MainCanvas.screenWidth >> 1, 40 + (Resources.fontHeight(1) << 1), 17);
        // The wrapped lines sit 20 pixels above the screen bottom. For example, 3 lines of a
        // 14-pixel font on a 320-pixel screen start at 320 - 42 - 20 = 258.
        int lineY = MainCanvas.screenHeight - hudLines.length * Resources.fontHeight(0) - 20;
        for (int i = 0; i < hudLines.length; ++i) {
            Resources.drawString(0, hudLines[i], MainCanvas.screenWidth >> 1, lineY, 17);
            lineY += Resources.fontHeight(0);
        }
    }
}
