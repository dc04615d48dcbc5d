/*
 * Runs the game on its own thread. It waits for the canvas, then loads assets while drawing splash
 * images and a load bar. After that it repeats roughly 50 ms frames that call update and flush the
 * screen. The current screen is the integer gameState. Code asks for a change by setting
 * nextState, and the next update applies it through changeState, which records prevState and
 * stateEnterTick, runs exit and entry steps, and sets the screen cover targets. render draws each
 * state, handleInput turns action codes into next states, and buildQueryString formats the seeds
 * and a checksummed score into a query string.
 */
package game4;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import wrapper.WrapperMIDlet;

public final class GameLoop implements Runnable {

    /**
     * seedA gets the start time in run; seedA, seedB and seedC become 16, 8 and 8 hex digits of
     * the hash in buildQueryString.
     */
    public static long   seedA;
    public static int    seedB;
    public static int    seedC;
    /**
     * Vertical offset used by renderLevelTitle for the title, the level name and the bottom
     * prompt.
     */
    public static int    textOffset;

    /**
     * Selects mode-specific paths: 3 makes levelKind always return 4, 2 or 4 make it return 2. It
     * is reset to 0 each time state 1 is entered.
     */
    public static byte   modeType;
    public static byte   reservedByte;
    /**
     * Both start at 1; level also indexes text tables as texts[91 + level - 1] and texts[41 +
     * level - 1], so level 1 reads entries 91 and 41.
     */
    public static int    level;
    public static int    subLevel;

    /**
     * nextState 0xff means no change is pending; update calls changeState only when it differs.
     * prevState also starts at 0xff, so checks such as prevState == 2 fail until the first change.
     */
    public static int    gameState;
    public static int    nextState;
    public static int    prevState;
    /**
     * Holds tick at the last changeState, so tick - stateEnterTick is the number of frames spent
     * in the current state. States 11 and 15 move it back to skip ahead.
     */
    public static int    stateEnterTick;

    /**
     * Ends the loop in run, which then calls destroyApp.
     */
    public static boolean finished;
    /**
     * run calls update only while this is false.
     */
    public static boolean initialized;
    public static int    tick;
    /**
     * Percent from 0 to 100 drawn as the load bar in state 0; reset when state 13 is entered.
     */
    public static int    loadProgress;

    /**
     * Counted in render only while GMIDlet.pendingSoundId is nonzero, and reset to 0 at the start
     * of each 1-second window.
     */
    public static int    fpsFrames;
    public static long   fpsWindowStart;
    /**
     * stateStartMillis times the splash in state 0. pauseStartMillis is set on entering pause
     * state 5 and read when leaving it.
     */
    public static long   stateStartMillis;
    public static long   pauseStartMillis;

    /**
     * While false, a requested unlock cheat is applied. When true, finishing state 11 sets
     * nameEntered.
     */
    public static boolean introSeen;
    public static String authToken;
    /**
     * A non-empty playerName together with nameEntered opens nameSlot when the menu state is
     * entered.
     */
    public static String playerName;
    public static boolean nameEntered;

    /**
     * Created lazily in render on first use.
     */
    public static Font hudFont;

    static {
        seedA = seedB = seedC = 0;
        textOffset = modeType = reservedByte = 0;
        level = subLevel = 1;
        gameState = 0;
        // 0xff is the "none" marker that update and changeState test nextState against.
        nextState = prevState = 0xff;
        stateEnterTick = 0;
        finished = false;
        initialized = false;
        tick = loadProgress = fpsFrames = 0;
        fpsWindowStart = stateStartMillis = pauseStartMillis = 0L;
        introSeen = false;
        hudFont = null;
    }

    /**
     * Starts run on a new thread so the caller returns at once; run waits for GameCanvas.instance
     * before doing anything.
     */
    public static void start() {
        new Thread(new GameLoop()).start();
    }

    public final void run() {
        while (GameCanvas.instance == null) Thread.yield();
        // Only the start time goes into seedA, and it ends up as the first 16 hex digits of the
        // hash.
        seedA            = System.currentTimeMillis();
        stateStartMillis = System.currentTimeMillis();
        // Blocks for at least the 6 s of sleeps inside loadAssets, plus the loading itself, before
        // the first frame.
        loadAssets();

        long frameStart;
        while (!finished) {
            frameStart = System.currentTimeMillis();

            try {
                // Exceptions from update or flushing are printed and the loop goes on, so one
                // failing frame does not stop the game.
                if (!initialized) update();
                GameCanvas.flushScreen();
                GameCanvas.keyFrames++;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // frames are paced to 50 ms
            int sleepMillis;
            // If a frame took 12 ms, the thread sleeps 38 ms. If it took 60 ms, the value is -10,
            // so it only yields and the next frame starts late.
            if ((sleepMillis = (int)(50L - (System.currentTimeMillis() - frameStart))) < 0) {
                Thread.yield();
            } else {
                try {
                    Thread.sleep(sleepMillis);
                } catch (Exception emptyCatch) {
                }
            }
        }

        // Reached once finished is set; the MIDlet is destroyed unconditionally.
        GMIDlet.INSTANCE.destroyApp(true);
        GMIDlet midlet = GMIDlet.INSTANCE;
    }

    /**
     * Advances one frame. The pending state change is applied first, so the per-state code below
     * already runs in the new state on the frame of the change.
     */
    public static void update() {
        tick++;

        // The arguments are only used for the exit and entry switches; changeState itself copies
        // nextState into gameState.
        if (nextState != 0xff) changeState(gameState, nextState);

        // unlock every level at once
        if (GameCanvas.unlockAllCheat && !introSeen) {
            // Clears keys so the press that triggered the cheat does not also act in the current
            // state.
            GameCanvas.keyState = 0;

            GameUtil.bonusUnlocked    = true;
            GameUtil.stageOneUnlocked = true;

            int i = 0;
            // Fills bestScores[0] through [20], 21 entries, matching unlockCount 21; the array
            // must hold at least 21 values.
            do {
                GameUtil.bestScores[i++] = 598999;
            } while (i < 21);
            GameUtil.unlockCount = 21;

            GameUtil.progressChanged = true;

            GameUtil.bonusEarned = true;

            // In the menu, reopening the previous node redraws it with the new unlock state.
            if (gameState == 1)
                MenuController.openNode(MenuController.prevNode);

            // Cleared so the cheat is applied once per request.
            GameCanvas.unlockAllCheat = false;
        }

        // Only in play states 2, 4 and 6, key bit 0x4000 asks for pause state 5. Entering state 5
        // also opens exitNode and records pauseStartMillis.
        if (isOverlayState() && (GameCanvas.keyState & 0x4000) != 0) {
            GameCanvas.keyState = 0;
            nextState           = 5;
            GMIDlet.stopMusic();
            MenuController.openNode(MenuController.exitNode);
        }

        switch (gameState ) {
            case 0:
                // loadAssets sets stateStartMillis 2 s in the past and then sleeps 4 s, so elapsed
                // is already past 4000 ms at the first update and this loop normally exits at
                // once.
                while (System.currentTimeMillis() - stateStartMillis < 4000L) {
                    GameCanvas.flushScreen();
                    Thread.yield();
                }

                // The move to menu state 1 is requested before the language check, so it happens
                // even when the loading below is skipped.
                nextState = 1;
                // With a single language available, that language is chosen without asking.
                if (SpriteCache.languageNames.length == 1) SpriteCache.languageIndex = 0;

                // Without featureFlag, languageIndex 127 skips loading text and the font for this
                // frame.
                if (!GMIDlet.featureFlag && SpriteCache.languageIndex == 127) break;

                SpriteCache.loadLanguages();
                SpriteCache.loadText(SpriteCache.languageIndex);
                BitmapFont.load();
                // Makes the menu entry step in changeState open selectNode.
                MenuController.prevNode   = MenuController.selectNode;
                SpriteCache.localizedImages = null;
                break;

            case 1:
                Particles.maybeSparkle();
                MenuController.tick();
                Particles.update();
                break;

            case 2:
                GameLevel.updateFrame();
                break;

            case 3:
                // State 3 keeps the scene animating while it waits for keys; if it was entered
                // from battle state 6, the battle also advances.
                GameUtil.updateScreen();
                Entity.updateAll();
                Particles.update();
                if (prevState == 6) Battle.updateFrame();

                // Mode 4: a confirm key (0x2000 or 0x40) goes to round state 7 and returns without
                // clearing keyState.
                if (modeType == 4) {
                    if ((GameCanvas.keyState & 0x2000) != 0 || (GameCanvas.keyState & 0x40) != 0) {
                        nextState = 7;
                        return;
                    }
                } else if (modeType == 3) {
                    if ((GameCanvas.keyState & 0x2000) != 0 || (GameCanvas.keyState & 0x40) != 0) {
                        GMIDlet.stopMusic();
                        nextState = 13;
                    } else if ((GameCanvas.keyState & 0x4000) != 0) {
                        nextState = 1;
                    }

                    GameCanvas.keyState = 0;
                    return;
                } else {
                    // Other modes: 0x4000 asks for the menu, but a confirm key seen in the same
                    // frame overrides nextState just below.
                    if ((GameCanvas.keyState & 0x4000) != 0) nextState = 1;

                    if ((GameCanvas.keyState & 0x2000) != 0 || (GameCanvas.keyState & 0x40) != 0) {
                        // When state 3 did not come from level 2 or battle 6, confirm moves on to
                        // loading (13). Otherwise unusedFlag, set by handleInput action 2, sends
                        // it to 13 once, and if it is not set, play resumes in state 2 with
                        // spawnedCount reset.
                        if (prevState != 2 && prevState != 6) {
                            GMIDlet.stopMusic();
                            nextState = 13;
                        } else {
                            GMIDlet.stopMusic();
                            if (GameLevel.unusedFlag) {
                                GameLevel.unusedFlag = false;
                                nextState = 13;
                            } else {
                                if (modeType == 2) Battle.transformEnemies();
                                nextState            = 2;
                                GameLevel.spawnedCount = 0;
                            }

                        }

                        // keyState is cleared only when a confirm key was handled.
                        GameCanvas.keyState = 0;
                    }
                }
                break;

            case 4:
                CannonBattle.updateGame();
                break;

            case 5:
                // Pause state: only particles and the menu advance. The paused scene is drawn by
                // render but not updated, so its timers stay frozen.
                Particles.update();
                MenuController.tick();
                break;

            case 6:
                Battle.update();
                break;

            case 7:
                RoundState.tick();
                break;

            case 9:
                CutscenePlayer.update();
                break;

            case 10:
                // State 10 waits until the top cover passes centerY, then requests loading.
                // Entering 10 sets topCoverTarget to screenHeight - centerY/2, for example 208 -
                // 52 = 156, which is past centerY 104.
                Entity.updateAll();
                if (ScrollList.topCover > GameCanvas.centerY) {
                    nextState = 13;
                    return;
                }
                break;

            case 11:
                // With collisionDirty, the entry time is put 30 ticks back so the reset of the
                // covers below is skipped.
                if (TileMap.collisionDirty)
                    GameLoop.stateEnterTick = GameLoop.tick - 30;

                // For the first 30 ticks the covers are pinned fully open, top at -centerY and
                // bottom at screenHeight + centerY, so they then close from outside the screen
                // toward their targets.
                if (GameLoop.tick - GameLoop.stateEnterTick < 30) {
                    ScrollList.topCover    = -GameCanvas.centerY;
                    ScrollList.bottomCover = GameCanvas.screenHeight + GameCanvas.centerY;
                }

                Entity.updateAll();
                Particles.update();

                // When the covers have closed past centerY, handleInput(-1) runs the end-of-level
                // step for state 11.
                if (ScrollList.topCover > GameCanvas.centerY) {
                    handleInput(-1);
                    return;
                }
                break;

            case 13:
                // State 13 waits for the covers to close, then handleInput(-1) loads the next
                // level.
                if (ScrollList.topCover > GameCanvas.centerY)
                    handleInput(-1);
                break;

            case 14:
                // Any key leaves the title. The value from levelKind is used as the next state
                // number: 2 for a level, 4 for a cannon battle.
                if (GameCanvas.keyState != 0) {
                    GameCanvas.keyState = 0;
                    if (TileMap.collisionDirty) nextState = 2;
                    else nextState = levelKind(level);
                }
                break;

            case 15: {
                // Frames since state 15 began; the thresholds 70 and 170 are in ticks.
                int elapsed = tick - GameLoop.stateEnterTick;

                // a key press skips ahead through the ending
                if ((GameCanvas.keyState & 0x40) != 0 || (GameCanvas.keyState & 0x2000) != 0) {
                    GameCanvas.keyState = 0;
                    // A press at elapsed 30 moves the start back 70, giving 100. A press at 100
                    // moves it back 170, giving 270, which ends the sequence on the next frame.
                    // 0x4000 jumps 170 at once.
                    GameLoop.stateEnterTick -= elapsed < 70 ? 70 : 170;
                } else if ((GameCanvas.keyState & 0x4000) != 0) GameLoop.stateEnterTick -= 170;

                // After 170 ticks, text 63 is wrapped into ScrollList.lines for state 16.
                if (elapsed >= 170) {
                    nextState            = 16;
                    ScrollList.lines = GMIDlet.wrapText(SpriteCache.texts[63], ScrollList.textWidth, 1);
                }
                break;
            }

            case 16:
                GameUtil.updateTick();
        }
    }

    public static void render(Graphics g) {
        // MIDP constants 64, 1 and 0 are FACE_PROPORTIONAL, STYLE_BOLD and SIZE_MEDIUM.
        if (hudFont == null) hudFont = Font.getFont(64, 1, 0);

        switch (gameState) {

            case 0: {
                // The time since stateStartMillis picks the screen: image 51 before 2000 ms, image
                // 52 from 2000 to 4000 ms, then the load bar. Each image is drawn over a white
                // fill.
                long elapsed = System.currentTimeMillis() - stateStartMillis;
                g.setColor(16777215);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                if (elapsed < 2000L) {
                    g.setColor(16777215);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Anchor 3 is HCENTER | VCENTER, so the image is centered on the screen.
                    if (SpriteCache.images[51] != null) g.drawImage(SpriteCache.images[51], GameCanvas.centerX, GameCanvas.centerY, 3);
                } else if (elapsed >= 2000L && elapsed < 4000L) {
                    if (SpriteCache.images[52] != null) g.drawImage(SpriteCache.images[52], GameCanvas.centerX, GameCanvas.centerY, 3);
                } else {
                    // loading bar
                    int margin   = GameCanvas.screenWidth >> 3;
                    int barY     = GameCanvas.screenHeight - margin;
                    int barWidth = GameCanvas.screenWidth - (margin << 1);
                    int filled   = barWidth * loadProgress / 100;
                    g.setColor(0);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // A 3 px dark red fill shows progress, and a lighter line marks the full bar
                    // length along its top edge.
                    g.setColor(12582912);
                    g.fillRect(margin, barY, filled, 3);
                    g.setColor(16744576);
                    g.drawLine(margin, barY, margin + barWidth - 1, barY);
                }
                break;
            }

            case 1:
                GameUtil.drawBackground(g);
                MenuController.drawMenu(g);
                break;

            case 2:
                GameLevel.renderLevel(g);
                drawSoftKeys(g, 4);
                break;

            case 3:
                // In mode 3 every level counts as kind 4, so state 3 draws the cannon scene;
                // otherwise it draws the tile map scene with its covers.
                if (levelKind(level) == 4) CannonBattle.paint(g);
                else {
                    TileMap.render(g);
                    Entity.renderAll(g);
                    Particles.render(g);
                    ScrollList.paintCovers(g);
                }

                if (modeType == 4) {
                    GameUtil.drawMarker(66, GameCanvas.centerX, 25, 1, 9, 1, g);
                    drawSoftKeys(g, 1);
                } else {
                    GameUtil.drawMarker(141, GameCanvas.centerX, 25, 1, 9, 1, g);
                    drawSoftKeys(g, 48);
                }
                break;

            case 4:
                CannonBattle.paint(g);
                drawSoftKeys(g, 4);
                break;

            case 5:
                // The pause menu is drawn over the scene it paused, chosen by prevState; any other
                // prevState shows the menu alone.
                switch (prevState ) {
                    case 2:
                        GameLevel.renderLevel(g);
                        break;
                    case 4:
                        CannonBattle.paint(g);
                        break;
                    case 6:
                        Battle.render(g);
                        break;
                }

                MenuController.drawMenu(g);
                drawSoftKeys(g, 3);
                break;

            case 6:
                Battle.render(g);
                drawSoftKeys(g, 4);
                break;

            case 7:
                RoundState.render(g);
                drawSoftKeys(g, 0x1);
                break;

            case 9:
                CutscenePlayer.render(g);
                drawSoftKeys(g, 0x9);
                break;

            case 10:
            case 11:
                // States 10 and 11 draw the level if they came from state 2 and the cannon battle
                // otherwise.
                if (prevState == 2) GameLevel.renderLevel(g);
                else CannonBattle.paint(g);

                drawSoftKeys(g, 4);
                break;

            case 13:
                ScrollList.paintCovers(g);
                // The title appears only once the covers have closed past the middle.
                if (ScrollList.topCover > GameCanvas.centerY) renderLevelTitle(g);
                break;

            case 14:
                renderLevelTitle(g);
                break;

            case 15: {
                g.setColor(0);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Ticks in the ending: marker 299 before 40 and 300 after, text 301 from 60, and
                // the prompt from 70.
                int elapsed = tick - GameLoop.stateEnterTick;

                if (elapsed < 40) GameUtil.drawMarker(299, GameCanvas.centerX, GameCanvas.centerY >> 1, 1, 9, 1, g);
                else GameUtil.drawMarker(300, GameCanvas.centerX, GameCanvas.centerY >> 1, 1, 9, 1, g);

                if (elapsed >= 60) {
                    String[] lines  = GMIDlet.wrapText(SpriteCache.texts[301], ScrollList.textWidth, 1);
                    int lineY       = GameCanvas.centerY;
                    int index       = 0;

                    // Lines are drawn downward from centerY, with lineY advanced by one line
                    // height after each line.
                    for (int count = lines.length; index < count; lineY += BitmapFont.getLineHeight(1)) {
                        BitmapFont.drawString(1, lines[index], GameCanvas.centerX, lineY, 0x11);
                        ++index;
                    }
                }

                // blinking prompt
                if (elapsed >= 70 && tick % 8 < 6) {
                    String[] lines  = GMIDlet.wrapText(SpriteCache.texts[302], ScrollList.textWidth, 1);
                    // The prompt starts a quarter of the height above the bottom, with centerY
                    // half the height as in the cover targets.
                    int lineY       = GameCanvas.screenHeight - (GameCanvas.centerY >> 1);
                    int index       = 0;

                    for (int count = lines.length; index < count; lineY += BitmapFont.getLineHeight(1)) {
                        BitmapFont.drawString(1, lines[index], GameCanvas.centerX, lineY, 0x11);
                        ++index;
                    }
                }

                drawSoftKeys(g, 0x9);
                break;
            }

            case 16:
                GameUtil.drawMap(g);
        }

        // While pendingSoundId is nonzero, frames are counted in 1-second windows and a 16 px
        // strip at the bottom is painted black.
        if (GMIDlet.pendingSoundId != 0) {
            fpsFrames++;
            if (System.currentTimeMillis() > GameLoop.fpsWindowStart + 1000L) {
                GameLoop.fpsWindowStart = System.currentTimeMillis();
                fpsFrames               = 0;
            }

            g.setColor(0);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.fillRect(0, GameCanvas.screenHeight - 16, GameCanvas.screenWidth, 16);
        }

    }

    /**
     * Applies nextState rather than to; callers pass nextState as to, so both agree. The order is:
     * record the old state and tick, run the exit steps for from, run the entry steps for to, set
     * the cover targets, then unload images and refresh the screen.
     */
    public static void changeState(int from, int to) {
        prevState      = gameState;
        gameState      = nextState;
        nextState      = 0xff;
        stateEnterTick = tick;
        // Re-run on every change of state.
        HudPanel.layoutForScreen();

        // leave the old state
        switch (from ){
            case 0:
                // The splash images are released once the splash is left.
                SpriteCache.releaseImage(51);
                SpriteCache.releaseImage(52);
                break;
            case 1:
                Particles.reset();
                // Menu images 1, 2 and 61 are released on leaving; entering state 1 requests 1 and
                // 61 again.
                SpriteCache.releaseImage(2);
                SpriteCache.releaseImage(61);
                SpriteCache.releaseImage(1);
                break;
            case 5:
                // the pause menu time does not count
                if (levelKind(level) == 4) {
                    if (CannonBattle.gameState != 2)
                        CannonBattle.levelStartTime += System.currentTimeMillis() - pauseStartMillis;
                } else {
                    GameLevel.levelStartTime += System.currentTimeMillis() - pauseStartMillis;
                    stateStartMillis += System.currentTimeMillis() - pauseStartMillis;
                }
                break;
        }

        // enter the new state
        switch (to ) {
            case 1:
                Particles.reset();
                Entity.releaseAll();
                // The menu scene is rebuilt: camera at the world center, entities cleared, and
                // entity type 73 spawned at 0,0.
                Camera.camX = GameCanvas.worldCenterX;
                Camera.camY = GameCanvas.worldCenterY;
                GameCanvas.keyState        = 0;
                SpriteCache.getImage(1);
                SpriteCache.getImage(61);
                Entity.spawn(73, 0, 0);
                SpriteCache.loadSpriteSheet();
                // Unless coming from state 3, the node depends first on prevNode, then on mode
                // plus round state 7, then on nameEntered and playerName. From state 3, only
                // modeType decides.
                if (from != 0x3) {
                    if (MenuController.prevNode == MenuController.startNode)
                        MenuController.openNode(MenuController.startNode);
                    else if (MenuController.prevNode == MenuController.selectNode)
                        MenuController.openNode(MenuController.selectNode);
                    else if (modeType == 2 && from == 7)
                        MenuController.openNode(MenuController.scoreNode);
                    else if (modeType == 4 && from == 7)
                        MenuController.openNode(MenuController.creditNode);
                    else if (nameEntered)
                        if (playerName != null && !playerName.equals("")) {
                            MenuController.openNode(MenuController.nameSlot);
                            MenuController.runAction(26);
                        } else {
                            MenuController.openNode(MenuController.resumeNode);
                            MenuController.runAction(25);
                        }
                    else MenuController.openNode(MenuController.mainNode);
                } else if (modeType == 2) {
                    MenuController.openNode(MenuController.scoreNode);
                } else if (modeType == 4) {
                    MenuController.openNode(MenuController.creditNode);
                } else if (modeType == 0) {
                    MenuController.openNode(MenuController.listNode);
                } else {
                    MenuController.openNode(MenuController.optionNode);
                }

                // Reset only after the node is chosen, so the choices above still see the mode
                // that was being played.
                modeType = 0;
                GameUtil.updateProgress();
                break;

            case 2:
                // Returning from state 3 restores the level through applyLevelState.
                if (from == 3) GameLevel.applyLevelState();
                break;

            case 3:
                // Entering state 3 from play stops the player horizontally and stops every enemy
                // on the active list in both axes.
                if (from == 2) {
                    if (GameLevel.player != null) {
                        Entity.setAnimation(GameLevel.player, 9);
                        GameLevel.player.velX = 0;
                    }

                    for (Entity entity = Entity.activeHead; entity != null; entity = entity.next)
                        if (GameLevel.isEnemyType(entity.type)) entity.velX = entity.velY = 0;
                }
                break;

            case 5:
                MenuController.openNode(MenuController.exitNode);
                pauseStartMillis = System.currentTimeMillis();
                break;

            case 6:
                // The battle restarts at phase 1, except when resuming from pause.
                if (from != 5) Battle.setPhase((byte)1);
                break;

            case 7:
                RoundState.commitResult();
                break;

            case 9:
                CutscenePlayer.leaveCutscene = false;
                break;

            case 13:
                loadProgress = 0;
                break;

            case 16:
                Entity.releaseAll();
        }

        // screen cover targets for the new state
        switch (to ) {
            case 0:
            case 1:
            case 4:
            case 7:
            case 0xff:
                ScrollList.topCoverTarget = 0;
                ScrollList.bottomCoverTarget = GameCanvas.screenHeight;
                break;

            case 2:
                // Level 6 with collisionDirty leaves the cover targets as they were.
                if (level == 6 && TileMap.collisionDirty) break;
                ScrollList.topCoverTarget = 0;
                ScrollList.bottomCoverTarget = GameCanvas.screenHeight;
                break;

            case 3:
                ScrollList.topCoverTarget    = ScrollList.headerHeight;
                ScrollList.bottomCoverTarget = GameCanvas.screenHeight - ScrollList.headerHeight;
                break;

            case 6:
                ScrollList.topCoverTarget    = ScrollList.headerHeight;
                ScrollList.bottomCoverTarget = GameCanvas.screenHeight - ScrollList.headerHeight;
                // 5120 equals 20 << 8, the same scale as the shifted half box term. The camera
                // aims ahead of the player horizontally, so GameLevel.player must be non-null
                // here.
                Camera.setTarget(
                        GameLevel.player.posX
                                + (SpriteCache.entityBoxHeight[GameLevel.player.type] >> 1 << 8)
                                + 5120,
                        GameLevel.player.posY);
                break;

            case 10:
            case 11:
                // The top target goes below the bottom target, so the covers cross. With height
                // 208 and centerY 104, top goes to 156 and bottom to 52.
                ScrollList.topCoverTarget    = GameCanvas.screenHeight - (GameCanvas.centerY >> 1);
                ScrollList.bottomCoverTarget = GameCanvas.centerY >> 1;

                // The player's animation changes only in normal play: not phase 7, not modes 2, 3
                // or 4, not a cannon level, not level 20 or 21, and not while animation 10 plays.
                if (GameLevel.levelPhase != 7 && modeType != 2 && modeType != 4
                        && modeType != 3 && levelKind(level) != 4
                        && level != 20 && level != 21 && GameLevel.player.currentAnim != 10)
                    Entity.setAnimation(GameLevel.player, 1);

                if (modeType == 0 && level == 20)
                    Entity.setAnimation(Battle.enemy, 6);
                break;

            case 13:
            case 14:
                ScrollList.topCoverTarget    = GameCanvas.screenHeight - (GameCanvas.centerY >> 1);
                ScrollList.bottomCoverTarget = GameCanvas.centerY >> 1;
                break;
        }

        // Runs after the entry steps, which may have requested images.
        SpriteCache.unloadUnused();
        GameUtil.updateScreen();
    }

    /**
     * True for the play states 2, 4 and 6, the only ones where update honors the pause key.
     */
    public static boolean isOverlayState() {
        switch (gameState ) {
            case 2:
            case 4:
            case 6:
                return true;
            default:
                return false;
        }
    }

    /**
     * Turns an action code into the next state; the meaning of action depends on gameState. update
     * passes -1 for the end steps of states 11 and 13, which ignore the value.
     */
    public static void handleInput(int action) {
        switch (gameState ) {
            case 2:
            case 6:
                switch (action) {
                    case 0:
                    case 1:
                        // Actions 0 and 1 end a level. The check against an already pending 10 or
                        // 11 keeps the totals from being added twice. elapsedTime gains the
                        // milliseconds since levelStartTime, and lives is replaced rather than
                        // added.
                        if (nextState != 11 && nextState != 10) {
                            RoundState.elapsedTime = (int)(RoundState.elapsedTime + (System.currentTimeMillis() - GameLevel.levelStartTime));
                            GameLevel.levelTimerStarted = false;
                            RoundState.cleared += GameLevel.comboCount;
                            RoundState.total += GameLevel.expectedKillCount;
                            RoundState.tries += GameLevel.shotCount;
                            RoundState.successes += GameLevel.misfireCount;
                            RoundState.lives = GameLevel.scoreValue;
                            RoundState.bonusCount += GameLevel.kitCount;
                            RoundState.bonusTotal += GameLevel.bounceCount;

                            // Action 1 moves to the next sublevel through state 10; action 0
                            // finishes the level through state 11.
                            if (action == 1) {
                                subLevel++;
                                nextState = 10;
                            } else nextState = 11;
                        }
                        break;

                    case 2:
                        // unusedFlag makes state 3 go on to loading instead of resuming play.
                        if (GameLevel.levelPhase == 6 || modeType == 2 || level == 20)
                            GameLevel.unusedFlag = true;

                        nextState = 3;
                        // In mode 4, the score is copied to the HUD stage before state 3.
                        if (modeType == 4) HudPanel.stage = GameLevel.scoreValue;
                        break;

                    case 3:
                        nextState = 9;
                        break;

                    case 4:
                        nextState = 6;
                }
                break;

            case 4:
                switch (action ) {
                    // In the cannon state, actions 0 and 1 release the palette image before
                    // leaving; action 2, which goes to state 3, keeps it.
                    case 0:
                        GameCanvas.keyState = 0;
                        nextState = 11;
                        SpriteCache.releaseImage(TileMapRenderer.paletteIndex);
                        break;
                    case 1:
                        GameCanvas.keyState = 0;
                        nextState = 1;
                        SpriteCache.releaseImage(TileMapRenderer.paletteIndex);
                        break;
                    case 2:
                        GameCanvas.keyState = 0;
                        nextState = 3;
                        break;
                }
                break;

            case 7:
                // Mode 0 level 22 leads to the ending. After state 11, play continues by loading
                // (13) until nameEntered is set, then it returns to the menu; other earlier states
                // cause no change.
                if (modeType == 0 && level == 22) {
                    nextState = 15;
                    return;
                }
                if (prevState == 11) {
                    if (!nameEntered) {
                        nextState = 13;
                        return;
                    }

                    nextState = 1;
                }
                break;

            case 11:
                // Mode 3 only increments level here; subLevel and the cutscene handling below are
                // skipped.
                if (modeType == 3) {
                    level++;
                    nextState = 7;
                    return;
                }
                if (introSeen) {
                    nameEntered = true;
                }

                // collisionDirty alternates. When it is set, it is cleared and loading goes ahead
                // without incrementing level. Otherwise levels 3, 5, 6, 7, 12, 17 and 18 set it
                // and queue a cutscene; for level 5, pendingFlags is 5, scrollY 2 and scrollX 113,
                // and renderLevelTitle draws marker scrollX.
                if (TileMap.collisionDirty) {
                    nextState = 13;
                    TileMap.collisionDirty = false;
                    return;
                } else {
                    // some levels are followed by a cutscene
                    nextState = 7;
                    TileMap.collisionDirty = true;
                    GameLevel.pendingFlags = level;
                    switch (GameLevel.pendingFlags) {
                        default:
                            GameLevel.pendingFlags = 0;
                            TileMap.collisionDirty = false;
                            break;
                        case 3:
                            GameLevel.scrollY = 1;
                            GameLevel.scrollX = 112;
                            break;
                        case 5:
                            GameLevel.scrollY = 2;
                            GameLevel.scrollX = 113;
                            break;
                        case 6:
                            GameLevel.scrollY = 3;
                            GameLevel.scrollX = 114;
                            break;
                        case 7:
                            GameLevel.scrollY = 3;
                            GameLevel.scrollX = 115;
                            break;
                        case 12:
                            GameLevel.scrollY = 2;
                            GameLevel.scrollX = 116;
                            break;
                        case 17:
                            GameLevel.scrollY = 3;
                            GameLevel.scrollX = 117;
                            break;
                        case 18:
                            GameLevel.scrollY = 2;
                            GameLevel.scrollX = 118;
                            break;
                    }

                    if (GameLevel.pendingFlags != 0)
                        (new StringBuffer()).append("Queued to load cutscene ").append(GameLevel.pendingFlags).append(" on level cs").append(GameLevel.scrollY).append(".pmp").toString();
                }

                // A finished level moves to the next one starting at sublevel 1.
                level++;
                subLevel = 1;
                break;

            case 13:
                // Loading picks the next state. Mode 3 starts a cannon level and shows the title
                // (14). In modes 0 and 4 a cannon level gets the id level * 10 + subLevel, so
                // level 6 sublevel 2 gives 62; other levels load as state 2.
                switch (modeType) {
                    default:
                        GameLevel.loadLevel(level, subLevel);
                        nextState = 2;
                        break;
                    case 3:
                        CannonBattle.startLevel(level);
                        nextState = 14;
                        break;
                    case 0:
                    case 4:
                        if (levelKind(level) == 4 && !TileMap.collisionDirty) {
                            CannonBattle.startLevel(level * 10 + subLevel);
                            nextState = 4;
                        } else {
                            GameLevel.loadLevel(level, subLevel);
                            nextState = 2;
                        }

                        // gameState is set to the chosen state only for updateScreen and then
                        // restored. On sublevel 1 the title state 14 comes first, and it later
                        // picks 2 or 4 again.
                        int savedState = gameState;
                        gameState = nextState;
                        GameUtil.updateScreen();
                        gameState = savedState;
                        if (subLevel == 1) nextState = 14;
                }
        }

    }

    /**
     * Returns the state used to play a level: 4 for a cannon battle, 2 for a normal level. Outside
     * modes 2, 3 and 4, only levels 6, 8, 10, 12, 14, 17 and 19 give 4.
     */
    public static int levelKind(int num) {
        if (modeType == 3) return 4;
        else if (modeType == 2 || modeType == 4) return 2;
        switch (num) {
            case 6:
            case 8:
            case 10:
            case 12:
            case 14:
            case 17:
            case 19:
                return 4;
            default:
                return 2;
        }
    }

    public static void loadAssets() {
        SpriteCache.getImage(51);
        // Set before and after the first flush, so the splash timer starts after image 51 is
        // shown.
        stateStartMillis = System.currentTimeMillis();
        GameCanvas.flushScreen();
        stateStartMillis = System.currentTimeMillis();

        try {
            Thread.sleep(2000L);
        } catch (Exception emptyCatch) {
        }

        SpriteCache.getImage(52);
        // Moving the start 2 s back makes elapsed begin at 2000 ms. render shows image 52 from
        // 2000 to 4000 ms, then the loading bar, which is up before the loads below begin.
        stateStartMillis = System.currentTimeMillis() - 2000L;
        GameCanvas.flushScreen();

        try {
            Thread.sleep(4000L);
        } catch (Exception emptyCatch) {
        }

        // Loading runs in steps; after each step loadProgress rises and the screen is flushed, so
        // the bar advances from 15 to 100 percent.
        SpriteCache.getImage(44);
        SpriteCache.getImage(34);
        SpriteCache.getImage(3);
        SpriteCache.getImage(4);
        SpriteCache.loadSpriteSheet();
        loadProgress = 15;
        GameCanvas.flushScreen();
        TileMapRenderer.yieldCpu();
        Camera.yieldThread();
        CannonBattle.loadSfx();
        ScrollList.pause();
        loadProgress = 25;
        GameCanvas.flushScreen();
        CutscenePlayer.yieldCpu();
        Battle.yieldCpu();
        Particles.yieldFrame();
        loadProgress = 35;
        GameCanvas.flushScreen();
        Entity.yieldThread();
        HudPanel.pause();
        MenuController.yieldThread();
        SpriteCache.yieldThread();
        loadProgress = 45;
        GameCanvas.flushScreen();
        GameLevel.yieldThread();
        RoundState.yieldCpu();
        TileMap.pauseFrame();
        GameUtil.yieldThread();
        loadProgress = 60;
        GameCanvas.flushScreen();
        SpriteCache.loadEntityData();
        loadProgress = 70;
        GameCanvas.flushScreen();
        SpriteCache.loadLanguages();
        GameCanvas.flushScreen();
        GameCanvas.flushScreen();
        SpriteCache.loadFontData();
        loadProgress = 80;
        GameCanvas.flushScreen();

        try {
            DataInputStream stream;
            // Sound data is read from a resource stream; any failure is ignored and loading
            // continues.
            GMIDlet.readSoundData(stream = GameUtil.openResource("/m"));
            stream.close();
        } catch (Exception emptyCatch) {
        }

        GameCanvas.flushScreen();
        // Selects the store, reads and applies saved progress, then builds the menu.
        GameUtil.setStoreName("potciii");
        GameUtil.deserialize(GameUtil.loadSave());
        MenuController.buildMenu(true);
        loadProgress = 90;
        GameCanvas.flushScreen();
        loadProgress = 100;
        GameCanvas.flushScreen();
    }

    /**
     * Draws the covers, the health bar and the mode's level title, then the bottom prompt.
     */
    public static void renderLevelTitle(Graphics g) {
        ScrollList.paintCovers(g);
        GameUtil.drawHealthBar(g);
        int titleY;
        if (modeType == 0) {
            if (!TileMap.collisionDirty) {
                // padding scales with screen height: 208 px gives 5 and 320 px gives 7 after
                // integer division.
                int padding      = GameCanvas.screenHeight * 5 / 208;
                titleY           = textOffset + padding;
                // Description text 91 + level - 1 is wrapped to the screen width minus 16 and
                // drawn from textOffset + padding.
                String[] lines = GMIDlet.wrapText(SpriteCache.texts[91 + (level - 1)], GameCanvas.screenWidth - 16, 1);
                int lineY        = titleY;
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int index    = 0;

                for (int count = lines.length; index < count; lineY += BitmapFont.getLineHeight(1)) {
                    BitmapFont.drawString(1, lines[index], GameCanvas.centerX, lineY, 0x11);
                    ++index;
                }

                String levelName = SpriteCache.texts[41 + (level - 1)];
                // Sublevels past the first get a suffix, so sublevel 2 shows the name followed by
                // "-2".
                if (subLevel > 1) levelName = (new StringBuffer()).append(levelName).append("-").append(subLevel).toString();
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Shift binds looser than minus, so this is H - T - ((H - T - centerY) >> 1). With
                // H 208, T 0 and centerY 104, it gives 156, and the name is drawn at 161.
                titleY = GameCanvas.screenHeight - textOffset - (GameCanvas.screenHeight - textOffset - GameCanvas.centerY >> 1);
                BitmapFont.drawString(1, levelName, GameCanvas.centerX, titleY + padding, 17);
            } else GameUtil.drawMarker(GameLevel.scrollX, GameCanvas.centerX, textOffset, 1, 9, 1, g);
        } else if (modeType == 3) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            BitmapFont.drawString(1, (new StringBuffer()).append(SpriteCache.texts[67]).append(" ").append(level).toString(), GameCanvas.centerX, textOffset, 17);
        } else if (modeType == 2) {
            // Modes 2 and 4 show one marker per level, starting at 30 and 37.
            GameUtil.drawMarker(30 + (level - 1), GameCanvas.centerX, textOffset, 1, 9, 1, g);
        } else if (modeType == 4) {
            GameUtil.drawMarker(37 + (level - 1), GameCanvas.centerX, textOffset, 1, 9, 1, g);
        }

        // On the title state the prompt marker 120 blinks on 6 of 8 frames; on the covers it is
        // the steady marker 119.
        if (gameState == 14) {
            if (tick % 8 < 6)
                GameUtil.drawMarker(120, GameCanvas.centerX, GameCanvas.screenHeight - textOffset, 1, 9, 1, g);
        } else GameUtil.drawMarker(119, GameCanvas.centerX, GameCanvas.screenHeight - textOffset, 1, 9, 1, g);

    }

    /**
     * Each mask bit draws one corner hint. Bits 1, 2 and 4 show regions of image 4 cut out by a
     * clip rectangle; the other bits draw markers.
     */
    public static void drawSoftKeys(Graphics g, int mask) {
        if ((mask & 1) != 0) {
            g.setClip(1, GameCanvas.screenHeight - 12 - 1, 14, 12);
            if (SpriteCache.images[4] == null) SpriteCache.getImage(4);
            // The clip covers x 1 to 14, and the image is drawn at -103, so image columns 104 to
            // 117 and rows 23 to 34 appear.
            g.drawImage(SpriteCache.images[4], -103, GameCanvas.screenHeight - 12 - 1 - 23, 0);
        }

        if ((mask & 2) != 0) {
            g.setClip(GameCanvas.screenWidth - 14 - 1, GameCanvas.screenHeight - 12 - 1, 14, 12);
            if (SpriteCache.images[4] == null) SpriteCache.getImage(4);
            // Shows image columns 90 to 103 and rows 23 to 34 in the bottom-right corner.
            g.drawImage(SpriteCache.images[4], GameCanvas.screenWidth - 14 - 1 - 90, GameCanvas.screenHeight - 12 - 1 - 23, 0);
        }

        if ((mask & 4) != 0) {
            g.setClip(GameCanvas.screenWidth - 10 - 1, GameCanvas.screenHeight - 6 - 1, 10, 6);
            if (SpriteCache.images[4] == null) SpriteCache.getImage(4);
            // Shows a 10 by 6 region, image columns 102 to 111 and rows 35 to 40, in the
            // bottom-right corner.
            g.drawImage(SpriteCache.images[4], GameCanvas.screenWidth - 10 - 1 - 102, GameCanvas.screenHeight - 6 - 1 - 35, 0);
        }

        if ((mask & 8) != 0)
            GameUtil.drawMarker(148, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 12, 1, 9, 2, g);

        if ((mask & 16) != 0)
            GameUtil.drawMarker(142, 1, GameCanvas.screenHeight - 20, 1, 9, 0, g);

        if ((mask & 32) != 0)
            GameUtil.drawMarker(143, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 20, 1, 9, 2, g);

    }


    /**
     * The result is communityUrl, "=", the 32 hex digit hash, "&l=" with the language name as it
     * is, and "&s=" with the checksum of totalDamage.
     */
    public static String buildQueryString() {
        String hash      = formatHash(seedA, seedB, seedC);
        int target       = GameUtil.totalDamage;
        String checksum  = makeChecksum(target, 1086498103);
        StringBuffer buffer; (buffer = new StringBuffer()).append(SpriteCache.communityUrl);
        buffer.append("=");
        buffer.append(hash);
        buffer.append("&l=");
        buffer.append(SpriteCache.languageNames[SpriteCache.languageIndex]);
        buffer.append("&s=");
        buffer.append(checksum);
        String query;
        return query = buffer.toString();

    }

    /**
     * The value is XORed with the key. check is the byte that makes check plus the four byte sum a
     * multiple of 256. For an XORed value of 0x102 the bytes sum to 3, check is 253, and the
     * result is "fd102".
     */
    public static String makeChecksum(int value, int key) {
        value ^= key;
        // two hex digits that bring the byte sum to zero, then the xored value
        int check = 256 - ((value & 0xFF) + (value >> 8 & 0xFF) + (value >> 16 & 0xFF) + (value >> 24 & 0xFF) & 0xFF) & 0xFF;
        StringBuffer buffer = new StringBuffer();
        String checkHex = Integer.toHexString(check);
        // Pads only a one-digit check; toHexString(0) gives "0", which becomes "00". The value
        // part is not padded, so its length varies, up to 8 digits for negative values.
        if (checkHex.length() != 2) buffer.append('0');
        buffer.append(checkHex);
        buffer.append(Integer.toHexString(value));
        return buffer.toString();

    }

    /**
     * lo fills 16 digits and mid and hi fill 8 each, so only the low 32 bits of mid and hi are
     * written.
     */
    public static String formatHash(long lo, long mid, long hi) {
        char[] chars = new char[32];
        writeHex(chars, 0, 16, lo);
        writeHex(chars, 16, 8, mid);
        writeHex(chars, 24, 8, hi);
        return new String(chars);

    }

    /**
     * Writes count digits, most significant first. The unsigned shift picks nibble digit, so
     * writing 0x1A with count 4 gives "001a".
     */
    private static void writeHex(char[] buf, int offset, int count, long value) {
        for (int digit = count - 1; digit >= 0; --digit)
            buf[offset++] = "0123456789abcdef".charAt((int)(value >>> 4 * digit) & 0xF);

    }

}
