package game2;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gameplay screen: state machine for a round and drawing of the scrolling tile map.
 */
public final class GameScreen2 implements SpriteRegions, Tickable {
    private BombermanCanvas canvas = null;
    private TextWrapper textWrapper = null;
    private AudioPlayer audio = null;
    private int auxValue;
    private boolean remoteReady = false;
    private boolean busy = false;
    private String[] messageLines;
    private int[] roundWins = new int[2];
    private boolean halted = false;
    private boolean mapVisible = false;
    private int localPlayer = 0;
    private int remotePlayer = 1;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private boolean menuDisabled = false;
    private boolean blocked = false;
    private boolean locked = false;
    private boolean continueSelected = false;
    private boolean pauseDisabled = false;
    private String[] scoreLines;
    private int auxTimer = 0;
    private String[] clearLines;
    private String[] timedFailLines;
    private String[] failLines;
    private static int framesPerSecond = 8;
    private static long currentTime;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewX;
    public static int viewY;
    private static int drawX;
    private static int drawY;
    private Random random = new Random();
    private int auxState = 0;
    private static int mapWidth = 0;
    private static int mapHeight = 0;
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    private static byte[][] tileEffects = new byte[32][3];
    private static short[][] tileFlags = (short[][]) null;
    private static int[][] tiles = (int[][]) null;
    private static int[][] tileBackup = (int[][]) null;
    private static int scrollColumns;
    private static int cameraX;
    private static int cameraY;
    private static short[] dirtyTiles = new short[32];
    private static int dirtyTileCount;
    private static int[][] bombs = new int[16][20];
    private int[][] playerTable = new int[4][4];
    private static int[][] players;
    private static int[] playerKeys;
    private static boolean sharedMode;
    public int[][] projectiles = new int[8][6];
    private static int[][] enemies;
    private int visibleColumns = 0;
    private int visibleRows = 0;
    private int viewPixelWidth = 0;
    private int viewPixelHeight = 0;
    public static final int DISPLAY_PROFILE;
    public static int hitRangeX;
    public static int hitRangeY;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    private static int score;
    private static int roundCount;
    private static int gameMode;
    private static int lastCameraX;
    private static int lastCameraY;
    private static int playerCount;
    private static int timeLeft;
    private static int frameCount;
    private static int round;
    private static int stunTimer;
    private static int exitColumn;
    private static int exitRow;
    private static int comboMultiplier;
    private static int comboTimer;
    private static int enemyPoints;
    private static int winner;
    private static int state;
    private static int nextState;
    private static int step;
    private static int stateTime;
    private static boolean bossStage;
    private static boolean exitNotRequired;
    private static boolean playerDied;
    private static long stateStartTime;
    private static byte[] stageData;
    private byte[] byteBuffer = new byte[32];
    private Image[] tileImages = null;
    private Image[] spriteImages = null;
    private int effectSize = 0;
    private byte[] spriteState = new byte[5];
    private Sprite[] characterSprites = null;
    private Sprite[] enemySprites = null;
    private byte[][] animationTable = (byte[][]) null;
    private int animationTick = 0;
    private int[][][] animations = (int[][][]) null;
    private boolean forceClear = false;
    public Sprite[] itemSprites = null;

    /**
     * Runs one frame of the round. It returns 0 normally, 1 once state 11 is reached, 100 after
     * the fiftieth round of a non-linked game, 101 when the player dies in game mode 0, and 102 on
     * the first frame of a stage clear.
     */
    private int updateGame() {
        playerDied = false;
        frameCount++;
        // Pause, menu and halt only interrupt live play. The intro (state 0), the clear screen
        // (state 2) and states 7 and above ignore them.
        if (state != 0 && state != 2 && state < 7) {
            if (!pauseDisabled && checkPause()) {
                return 0;
            }
            if (!menuDisabled && checkMenu()) {
                return 0;
            }
            if (halted) {
                return 0;
            }
        }
        pollInput();
        // A pending transition takes the place of the stateTime increment, so stateTime counts
        // only frames spent inside the current state.
        if (nextState >= 0) {
            if (BombermanCanvas.demoMode && 3 == nextState) {
                nextState = 12;
            }
            // In a linked game the transition is retried every frame until the link reports ready,
            // so both devices change state together.
            if (gameMode == 2) {
                if (!canvas.link.isReady()) {
                    return 0;
                }
                enterState(nextState);
            } else {
                enterState(nextState);
            }
        } else {
            stateTime++;
        }
        if (state == 11) {
            return 1;
        }
        int[] player = players[0];
        switch (state) {
            case 0:
                switch (step) {
                    case 0:
                        stateStartTime = currentTime;
                        step++;
                        mapVisible = false;
                        remoteReady = false;
                        break;
                    case 1:
                        {
                            GameScreen2 screen;
                            long seed;
                            // both devices of a linked game derive the same seed
                            if (gameMode == 2) {
                                screen = this;
                                // The factor round + 7 is at least 7 for every round from 0 up, so
                                // the seed changes with each round and is never multiplied by
                                // zero.
                                seed = (canvas.sharedSeed + 19760419L) * (round + 7);
                            } else {
                                screen = this;
                                seed = System.currentTimeMillis();
                            }
                            screen.seedRandom(seed);
                            canvas.playMusic(200);
                            buildStage();
                            step++;
                            break;
                        }
                    // Linked games announce readiness with message 20 and then wait in step 3 for
                    // the other side. Single-device games go straight to step 4.
                    case 2:
                        if (gameMode == 2) {
                            canvas.link.send((byte) 20, 0);
                            step = 3;
                            break;
                        }
                        step = 4;
                        break;
                    case 3:
                        // The map is shown only once remoteReady is set, so the stage stays hidden
                        // until the other device has answered.
                        if (remoteReady) {
                            step = 5;
                            mapVisible = true;
                        }
                        break;
                    case 4:
                        mapVisible = true;
                        step++;
                        break;
                    case 5:
                        canvas.playMusic(-1);
                        playJingle(6);
                        step++;
                        break;
                    case 6:
                        // The intro ends when either 26 frames (33 * 8 / 10 in integer division at
                        // 8 frames per second) or 3300 ms of wall time have passed, whichever
                        // comes first, so a device that drops frames still moves on after 3.3
                        // seconds.
                        if (stateTime < 33 * framesPerSecond / 10 && currentTime - stateStartTime < 3300L) {
                            break;
                        }
                        nextState = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                {
                    if (step == 0) {
                        if (canvas.musicMuted) {
                            canvas.playMusic(-1);
                        }
                        if (bossStage) {
                            updateEnemy(0, 0);
                        }
                        if (2 == gameMode) {
                            roundWins[0] = players[localPlayer][2];
                            roundWins[1] = players[remotePlayer][2];
                        }
                        step++;
                    }
                    if (2 == gameMode && step <= 10) {
                        step++;
                    }
                    // During the first five frames of play only time passes; the world, players
                    // and bombs are frozen.
                    if (stateTime < 5) {
                        break;
                    }
                    updateWorld();
                    playerKeys[localPlayer] = Input.poll();
                    movePlayer(0);
                    movePlayer(1);
                    movePlayer(2);
                    movePlayer(3);
                    updateBombs();
                    if (menuRequested()) {
                        int leftKey = canQuit() ? 11 : -1;
                        if (timedMode()) {
                            leftKey = canvas.retryAllowed ? 4 : canQuit() ? 11 : -1;
                        }
                        setSoftKeys(leftKey, 3);
                    }
                    // a spent bomb gives its owner one bomb back
                    for (int index = 0; index < 16; index++) {
                        int[] bomb;
                        // Bit 0 of bomb[19] marks a spent bomb. The XOR clears it, so the owner in
                        // bomb[18] gets exactly one bomb back per spent bomb.
                        if (((bomb = bombs[index])[19] & 1) != 0) {
                            players[bomb[18]][19]++;
                            bomb[19] ^= 1;
                        }
                    }
                    updateFlames();
                    if (playerCount == 1) {
                        // Bit 0x1000 is cleared on every enemy's current tile before any enemy is
                        // updated.
                        for (int index = 0; index < 32; index++) {
                            int col = enemies[index][5];
                            int row = enemies[index][6];
                            if (inBounds(col, row)) {
                                tileFlags[col][row] &= ~0x1000;
                            }
                        }
                        int playerCol = player[7];
                        int playerRow = player[8];
                        // A combo lasts five frames after the last kill. Each kill within it
                        // doubles the multiplier, so three quick kills score enemyPoints times 1,
                        // 2 and 4. When the timer runs out, the multiplier returns to 1.
                        if (comboTimer > 0 && --comboTimer <= 0) {
                            comboMultiplier = 1;
                        }
                        for (int index = 0; index < 32; index++) {
                            int[] enemy = enemies[index];
                            updateEnemy(index, stunTimer);
                            if (enemyKilled(index) && isAlive(player)) {
                                score += enemyPoints * comboMultiplier;
                                comboMultiplier *= 2;
                                comboTimer = 5;
                            }
                            if (isAlive(player)) {
                                // Enemies in status 0, 8 or 13 cannot hurt the player.
                                switch (enemy[1]) {
                                    case 0:
                                    case 8:
                                    case 13:
                                        break;
                                    default:
                                        {
                                            int touching = 0;
                                            // In the same column, only the vertical pixel distance
                                            // counts, against hitRangeY. Otherwise the enemy must
                                            // share the row and be closer than hitRangeX
                                            // horizontally.
                                            if (playerCol == enemy[5] ? Math.abs(player[6] - enemy[4]) < hitRangeY
                                                    : playerRow == enemy[6] && Math.abs(player[5] - enemy[3]) < hitRangeX) {
                                                touching = 1;
                                            }
                                            // type 100 enemies span two tiles
                                            if (enemy[0] == 100 && (playerCol != enemy[5] - 1 && playerCol != enemy[5]
                                                    ? (playerRow == enemy[6] - 1 || playerRow == enemy[6])
                                                    && Math.abs(player[5] - enemy[3]) < hitRangeX : Math.abs(player[6] - enemy[4]) < hitRangeY)) {
                                                touching = 1;
                                            }
                                            if (touching != 0 && hitPlayer(0, player, 3)) {
                                                enemy[1] = 3;
                                                Input.clear();
                                                playerDied = true;
                                            }
                                            break;
                                        }
                                }
                            }
                        }
                        if (bossStage) {
                            for (int index = 0; index < 8; index++) {
                                if (projectiles[index][0] != 0) {
                                    updateProjectile(index);
                                    // Projectiles hit within 10 pixels on both axes, whatever
                                    // hitRangeX and hitRangeY are.
                                    if (Math.abs(projectiles[index][1] - player[5]) < 10 && Math.abs(projectiles[index][2] - player[6]) < 10
                                            && hitPlayer(0, player, 2)) {
                                        Input.clear();
                                        playerDied = true;
                                    }
                                }
                            }
                        }
                    }
                    // keep the player between one and two thirds of the view
                    int offset;
                    int delta;
                    int max;
                    // For example, 12 visible columns of 16 pixels give a dead zone from 64 to 128
                    // pixels. A player at offset 50 pulls the camera 14 pixels left, but never
                    // below 0. Past 128 the camera is pushed right, but never beyond
                    // (scrollColumns - visibleColumns) * tileWidth.
                    if ((delta = (offset = player[5] - cameraX) - visibleColumns * tileWidth / 3) < 0) {
                        max = Math.max(0, cameraX + delta);
                        cameraX = max;
                    } else if ((delta = offset - visibleColumns * tileWidth * 2 / 3) > 0) {
                        max = Math.min((scrollColumns - visibleColumns) * tileWidth, cameraX + delta);
                        cameraX = max;
                    }
                    if (stunTimer > 0) {
                        stunTimer--;
                    }
                    if (state == 4) {
                        if (stateTime > 2 * framesPerSecond) {
                            if (gameMode != 3 && gameMode != 2) {
                                if (--player[16] > 0) {
                                    nextState = 0;
                                    if (!canvas.musicMuted) {
                                        canvas.playMusic(0);
                                    }
                                    break;
                                }
                                nextState = 10;
                                break;
                            }
                            nextState = 5;
                        }
                        break;
                    }
                    if (state == 5) {
                        if (stateTime > 3 * framesPerSecond) {
                            audio.stop();
                            nextState = 3;
                        }
                        break;
                    }
                    if (gameMode != 3 && gameMode != 2) {
                        int next;
                        if (player[1] == 4) {
                            if (player[16] > 0) {
                                nextState = 0;
                                if (!canvas.musicMuted) {
                                    canvas.playMusic(0);
                                }
                            } else {
                                next = 10;
                                nextState = next;
                            }
                        } else if (player[1] != 2 && player[1] != 3) {
                            int cleared = 0;
                            if (bossStage) {
                                if (enemies[0][1] == 0) {
                                    cleared = 1;
                                }
                            } else {
                                int index;
                                int status;
                                // The empty loop stops at the first enemy whose status is not 0,
                                // so index reaches 32 only when every enemy slot has status 0.
                                for (index = 0; index < 32 && (status = enemies[index][1]) == 0; index++) {}
                                // A normal stage needs every enemy gone and, unless
                                // exitNotRequired is set, the player standing on the exit tile.
                                if (index >= 32 && (exitNotRequired || player[7] == exitColumn && player[8] == exitRow)) {
                                    cleared = 1;
                                }
                            }
                            // forceClear overrides the checks above and is reset after one use.
                            if (forceClear) {
                                cleared = 1;
                                forceClear = false;
                            }
                            if (cleared != 0) {
                                player[23] = 0;
                                player[22] = 0;
                                // The time bonus is 10 points per started second. At 8 frames per
                                // second, timeLeft 17 rounds up to 3 seconds and adds 30.
                                score += (timeLeft + framesPerSecond - 1) / framesPerSecond * 10;
                                next = 2;
                                nextState = next;
                            }
                        }
                        if (timeLeft > 0) {
                            // The clock only runs while timeLeft is below 10000; larger values
                            // stay where they are.
                            if (timeLeft / 10 < 1000) {
                                timeLeft--;
                            }
                            // In timed mode jingle 13 plays at 1000, and onHurry follows 40 frames
                            // later at 960.
                            if (timedMode() && timeLeft == 1000) {
                                playJingle(13);
                            }
                            if (timedMode() && timeLeft == 960) {
                                onHurry();
                            }
                            break;
                        }
                        // Running out of time kills the player only in game mode 0, and only when
                        // no other transition is already pending.
                        if (nextState < 0) {
                            if (gameMode == 0) {
                                player[1] = 3;
                                player[20] = 30;
                                playerDied = true;
                            }
                            nextState = 4;
                        }
                        break;
                    }
                    int dying = 0;
                    int alive = 0;
                    for (int index = 0; index < playerCount; index++) {
                        if (isAlive(players[index])) {
                            // delta is reused here to hold the index of the last living player
                            // found.
                            delta = index;
                            alive++;
                        } else {
                            switch (players[index][1]) {
                                case 2:
                                case 3:
                                    dying++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // The winner is crowned only once, guarded by winner == -1. The round still
                    // waits until no player is left in status 2 or 3.
                    if (alive == 1) {
                        if (winner == -1) {
                            players[delta][1] = 5;
                            players[delta][20] = 1000;
                            if (gameMode == 2 && canvas.link.isReady()) {}
                            winner = delta;
                            players[delta][2]++;
                            audio.stop();
                            playJingle(7);
                        }
                        if (dying > 0) {
                            break;
                        }
                        // After the last round of the match (roundCount <= round + 1) the match
                        // result (state 7) follows; otherwise the round result (state 6) does.
                        nextState = roundCount <= round + 1 ? 7 : 6;
                        if (state == 4) {
                            nextState = 5;
                        }
                        break;
                    }
                    // A winner of -2 means nobody is left alive, and -3 means the clock ran out.
                    if (alive == 0) {
                        winner = -2;
                        nextState = 5;
                        break;
                    }
                    if (timeLeft > 0) {
                        if (alive == 2) {
                            players[1][3] |= 0x100;
                            players[2][3] |= 0x100;
                            players[3][3] |= 0x100;
                        }
                        if (timeLeft / 10 < 1000) {
                            timeLeft--;
                        }
                        break;
                    }
                    winner = -3;
                    nextState = 4;
                    break;
                }
            case 2:
                // The clear jingle starts on the first frame, and the round advances after 3
                // seconds (24 frames at 8 per second).
                if (step == 0) {
                    setSoftKeys(-1, -1);
                    audio.stop();
                    playJingle(7);
                    step++;
                    return 102;
                }
                if (stateTime > 3 * framesPerSecond) {
                    nextState = 3;
                }
                break;
            case 3:
                round++;
                if (gameMode != 3 && gameMode != 2) {
                    // Fifty rounds finish the game. round wraps to 0, and the score text is
                    // wrapped to the screen width minus 40 pixels for state 8.
                    if (round >= 50) {
                        round = 0;
                        setSoftKeys(0, -1);
                        nextState = 8;
                        scoreLines = textWrapper.wrap(TextWrapper.fill(String.valueOf(score), BombermanCanvas.texts[7][16]), screenWidth - 40, 0)[0];
                        audio.stop();
                        return 100;
                    }
                } else if (roundCount <= round) {
                    nextState = 7;
                    break;
                }
                if (nextState < 0) {
                    if (!canvas.musicMuted) {
                        canvas.playMusic(0);
                    }
                    nextState = 0;
                }
                break;
            case 4:
                // States 4 and 5 hold for 21 frames, counted in step. After that a fail restarts
                // the stage while lives remain in player[16], and otherwise leads to the continue
                // screen (state 10).
                if (20 < step) {
                    if (player[16] > 0) {
                        nextState = 0;
                        if (!canvas.musicMuted) {
                            canvas.playMusic(0);
                        }
                    } else {
                        nextState = 10;
                    }
                }
                step++;
                break;
            case 5:
                if (20 < step) {
                    nextState = 0;
                    if (!canvas.musicMuted) {
                        canvas.playMusic(0);
                    }
                }
                step++;
                break;
            case 6:
                if (step == 0) {
                    playJingle(7);
                    step++;
                    break;
                }
                if (keyPressed(270368)) {
                    if (2 == gameMode) {
                        if (canvas.link.isReady()) {
                            nextState = 3;
                            if (roundCount <= round + 1) {
                                nextState = 7;
                            }
                        }
                        break;
                    }
                    nextState = 3;
                    if (gameMode != 3 && gameMode != 2 || roundCount > round + 1) {
                        break;
                    }
                    nextState = 7;
                }
                break;
            case 7:
                if (step == 0) {
                    playJingle(9);
                    step++;
                    break;
                }
                if (keyPressed(270368)) {
                    if (2 == gameMode) {
                        if (canvas.link.isReady()) {
                            nextState = 11;
                        }
                        break;
                    }
                    nextState = 11;
                }
                break;
            case 8:
                if (step == 0) {
                    playJingle(9);
                    step++;
                }
                if (keyPressed(270368)) {
                    returnToMenu();
                }
                break;
            case 10:
                if (step == 0) {
                    if (gameMode == 0) {
                        canvas.selectScreen(17);
                        // Only game mode 0 records a score, using timeLeft / 10 and the 1-based
                        // round. Records are saved only when recordScore accepts the entry.
                        if (canvas.recordScore(score, timeLeft / 10, round + 1)) {
                            canvas.saveRecords();
                        }
                    }
                    setSoftKeys(0, -1);
                    playJingle(8);
                    step++;
                }
                // Confirming clears the stage and then either restarts the round when continue is
                // selected, or leaves through state 11.
                if (keyPressed(270368)) {
                    clearStage(0);
                    if (continueSelected) {
                        nextState = 0;
                        break;
                    }
                    nextState = 11;
                    break;
                }
                if (keyPressed(66580)) {
                    continueSelected = !continueSelected;
                }
                break;
            case 12:
                if (null != BombermanCanvas.pendingRecords) {
                    canvas.processRecords();
                    if (keyPressed(524288)) {
                        returnToMenu();
                    }
                    break;
                }
                if (keyPressed(524288)) {
                    returnToMenu();
                }
                break;
            default:
                break;
        }
        // The death jingle plays in every mode, but only game mode 0 reports the death to the
        // caller with 101.
        if (playerDied) {
            audio.stop();
            playJingle(10);
            if (gameMode == 0) {
                return 101;
            }
        }
        return 0;
    }

    /**
     * Only what changed is drawn into the persistent back buffer. Nothing is drawn when the camera
     * is still and no tile is dirty, and everything is drawn when the camera moved on both axes.
     * On a horizontal move only the uncovered edge columns are drawn, and after that the dirty
     * tiles.
     */
    private void drawMap(Graphics g) {
        if (!mapVisible) {
            return;
        }
        if (dirtyTileCount == 0 && lastCameraX == cameraX && lastCameraY == cameraY) {
            return;
        }
        int startCol = cameraX / tileWidth;
        int startRow = cameraY / tileHeight;
        int offsetX = cameraX % tileWidth;
        int offsetY = cameraY % tileHeight;
        if (lastCameraX != cameraX && lastCameraY != cameraY) {
            // camera moved on both axes: redraw the whole view
            for (int row = 0; row < visibleRows; row++) {
                // visibleColumns + 1 columns are drawn, because a partial tile shows at each edge
                // whenever cameraX is not a multiple of tileWidth.
                for (int col = 0; col <= visibleColumns; col++) {
                    int x = col * tileWidth - offsetX;
                    int y = row * tileHeight - offsetY;
                    if (x >= -tileWidth && x < viewPixelWidth && y >= -tileHeight && y < viewPixelHeight) {
                        int mapCol = col + startCol;
                        int mapRow = row + startRow;
                        int imageIndex;
                        if (mapCol >= 0 && mapCol < mapWidth && mapRow >= 0 && mapRow < mapHeight && (imageIndex = tileImageIndex(tiles[mapCol][mapRow])) != -1) {
                            // Layer 2 draws the floor and frame 0, layer 0 draws the floor and its
                            // tile image, and layers 1 and 3 draw only the floor. Any other layer
                            // draws nothing.
                            int layer = tileLayer(tiles[mapCol][mapRow]);
                            if (2 == layer) {
                                drawFloor(g, viewX + x, viewY + y);
                                drawFrame(g, 0, viewX + x, viewY + y);
                            } else if (0 == layer) {
                                drawFloor(g, viewX + x, viewY + y);
                                drawTile(g, tileImages, imageIndex, viewX + x, viewY + y);
                            } else if (1 == layer || 3 == layer) {
                                drawFloor(g, viewX + x, viewY + y);
                            }
                        }
                    }
                }
            }
        } else {
            if (lastCameraX != cameraX) {
                // horizontal scroll: redraw the two columns at the uncovered edge
                int shift;
                int startX;
                // For example, with 16-pixel tiles, cameraX 40 and a 192-pixel view, scrolling
                // right gives remainder 8, startX 184 and map column 14, then column 13 at x 168.
                // Scrolling left gives startX -8 and column 2, then column 3 at x 8.
                if ((shift = lastCameraX - cameraX) > 0) {
                    startX = -(cameraX % tileWidth);
                } else {
                    int remainder;
                    // A remainder of 0 is replaced by tileWidth, so the last whole column is drawn
                    // at viewPixelWidth - tileWidth instead of just past the right edge.
                    if ((remainder = cameraX % tileWidth) == 0) {
                        remainder = tileWidth;
                    }
                    startX = viewPixelWidth - remainder;
                }
                int x = startX;
                int mapCol = (startX + cameraX) / tileWidth;
                for (int pass = 0; pass < 2; pass++) {
                    for (int row = 0; row < visibleRows; row++) {
                        int y = row * tileHeight;
                        int imageIndex;
                        if (mapCol >= 0 && mapCol < mapWidth && (imageIndex = tileImageIndex(tiles[mapCol][row])) != -1) {
                            int layer = tileLayer(tiles[mapCol][row]);
                            if (2 == layer) {
                                drawFloor(g, viewX + x, viewY + y);
                                drawFrame(g, 0, viewX + x, viewY + y);
                            } else if (0 == layer) {
                                drawFloor(g, viewX + x, viewY + y);
                                drawTile(g, tileImages, imageIndex, viewX + x, viewY + y);
                            } else if (1 == layer || 3 == layer) {
                                drawFloor(g, viewX + x, viewY + y);
                            }
                        }
                    }
                    if (pass == 0) {
                        int nextX;
                        if (shift < 0) {
                            mapCol--;
                            nextX = x - tileWidth;
                        } else {
                            mapCol++;
                            nextX = x + tileWidth;
                        }
                        x = nextX;
                    }
                }
            }
            if (dirtyTileCount > 0) {
                // dirty entries pack the column in the high byte and the row in the low byte
                for (int index = 0; index < dirtyTileCount; index++) {
                    short packed;
                    // The packing limits column and row to 0 through 255 each.
                    int col = (packed = dirtyTiles[index]) >> 8 & 0xff;
                    int row = packed & 0xff;
                    int imageIndex;
                    if ((imageIndex = tileImageIndex(tiles[col][row])) != -1) {
                        int x = col * tileWidth - cameraX;
                        int y = row * tileHeight - cameraY;
                        if (x >= -tileWidth && x < viewPixelWidth && y >= -tileHeight && y < viewPixelHeight) {
                            int layer = tileLayer(tiles[col][row]);
                            if (2 == layer) {
                                drawFloor(g, viewX + x, viewY + y);
                                drawFrame(g, 0, viewX + x, viewY + y);
                            } else if (0 == layer) {
                                drawFloor(g, viewX + x, viewY + y);
                                drawTile(g, tileImages, imageIndex, viewX + x, viewY + y);
                            } else if (1 == layer || 3 == layer) {
                                drawFloor(g, viewX + x, viewY + y);
                            }
                        }
                    }
                }
            }
        }
        // Clearing the dirty list and recording the camera position here is what lets the next
        // call skip unchanged frames.
        dirtyTileCount = 0;
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    /**
     * An effect is active while its timer in byte 0 is positive. Bytes 1 and 2 hold its tile
     * column and row.
     */
    private void drawEffects(Graphics g) {
        for (int index = 0; index < 32; index++) {
            byte[] effect;
            byte timer;
            if ((timer = (effect = tileEffects[index])[0]) > 0) {
                int x = effect[1] * tileWidth - cameraX;
                int y = effect[2] * tileHeight - cameraY;
                if (x >= -tileWidth && x < visibleColumns * tileWidth && y >= -tileHeight && y < viewPixelHeight) {
                    // The frame advances as the timer counts down, counting up from
                    // effectFrameBase() minus the starting timer.
                    int frame = effectFrameBase() - timer;
                    computeDrawPosition(x, y, effectSize, effectSize, 0);
                    drawFrame(g, frame, drawX, drawY);
                }
            }
        }
    }

    /**
     * State 3 draws nothing, and states 6, 7, 8 and 12 draw full-screen pages. Every other state
     * draws the map and sprites, with an overlay for states 0, 2, 4, 5 and 10.
     */
    private void paintGame(Graphics g) throws Exception {
        switch (state) {
            case 3:
                return;
            case 6:
                drawRoundResult(g);
                return;
            case 7:
                drawMatchResult(g);
                return;
            case 8:
                drawGameOver(g);
                return;
            case 12:
                this.canvas.paintRecords(g);
                return;
            default:
                {
                    int savedX = GameScreen2.viewX;
                    int savedY = GameScreen2.viewY;
                    // the map is rendered into the back buffer at the origin
                    GameScreen2.viewX = 0;
                    GameScreen2.viewY = 0;
                    // The back buffer keeps the previous frame's map because drawMap only repaints
                    // changes, so it must not be cleared between calls.
                    drawMap(backBufferGraphics);
                    GameScreen2.viewX += savedX;
                    GameScreen2.viewY += savedY;
                    savedY += 0;
                    GameScreen2.viewY += 0;
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so savedX and savedY give the
                    // buffer's top-left corner.
                    drawImage(g, backBuffer, savedX, savedY, 20);
                    // Players and projectiles are skipped until animations are loaded and
                    // spriteState[0] is non-negative.
                    if (null != animations && 0 <= spriteState[0]) {
                        for (int index = 0; index < playerCount; index++) {
                            drawPlayer(g, index);
                        }
                        drawProjectiles(g);
                    }
                    drawEnemies(g);
                    drawEffects(g);
                    drawBombs(g);
                    drawItems(g);
                    updateAnimations();
                    drawHud(g);
                    // animationTick wraps to 0 after passing 16777215, which keeps it well inside
                    // int range.
                    if (16777215 < animationTick++) {
                        animationTick = 0;
                    }
                    savedY += 0;
                    // viewX and viewY are restored so the overlays below use the on-screen view
                    // position.
                    GameScreen2.viewX = savedX;
                    GameScreen2.viewY = savedY;
                    switch (state) {
                        case 0:
                            {
                                BombermanCanvas.dimArea(g, GameScreen2.viewX, GameScreen2.viewY + 0, viewWidth, viewHeight);
                                this.canvas.drawText(g,
                                        new StringBuffer().append(BombermanCanvas.texts[3][30]).append(" ").append(round + 1)
                                        .append(": ").append(BombermanCanvas.texts[3][20]).toString(), 0, screenHeight / 2, false);
                                return;
                            }
                        case 2:
                            BombermanCanvas.dimArea(g, GameScreen2.viewX, GameScreen2.viewY + 0, viewWidth, viewHeight);
                            this.canvas.drawMessage(g, clearLines);
                            return;
                        case 4:
                            if (timedMode()) {
                                BombermanCanvas.dimArea(g, GameScreen2.viewX, GameScreen2.viewY + 0, viewWidth, viewHeight);
                                this.canvas.drawMessage(g, timedFailLines);
                                return;
                            }
                            BombermanCanvas.dimArea(g, GameScreen2.viewX, GameScreen2.viewY + 0, viewWidth, viewHeight);
                            this.canvas.drawMessage(g, failLines);
                            return;
                        case 5:
                            BombermanCanvas.dimArea(g, GameScreen2.viewX, GameScreen2.viewY + 0, viewWidth, viewHeight);
                            this.canvas.drawMessage(g, failLines);
                            return;
                        case 10:
                            BombermanCanvas.dimArea(g, GameScreen2.viewX, GameScreen2.viewY + 0, viewWidth, viewHeight);
                            drawContinueMenu(g);
                            return;
                        default:
                            return;
                    }
                }
        }
    }
}
