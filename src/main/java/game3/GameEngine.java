package game3;
import javax.microedition.lcdui.Graphics;

/**
 * Core game state: per-phase setup, camera bounds, sprites and the shared
 * lookup tables.
 */
public final class GameEngine {
    public static Graphics graphics;
    private CreditsScreen canvas;
    private boolean paused;
    private boolean dirty;
    public static int frame;
    public static int bonus;
    public static int lives;
    public static int screenWidth;
    public static int screenHeight;
    public static GameEngine instance;
    private int inputFlags;
    private int lastKey;
    public boolean active;
    private boolean finished = false;
    public String[] labels;
    private static int lastSelection = 0;
    private static int scoreBase;
    private int firstLine;
    private int boxHeight = -1;
    private static int timerTicks;
    private static int lineHeight;
    public static short[] activeScripts = new short[4];
    public static short[][] scripts;
    private boolean flagR = false;
    public boolean backRequested;
    public boolean blinking;
    public int selectedIndex = -1;
    private static int lastKeyA = -1;
    private static int lastKeyB = -1;
    private static int lastKeyC = -1;
    public static int flags;
    public static boolean firstRun = true;
    public static final byte[] animationSteps = {
            1, 1, 1, 1, 1, 1, 13, 9, 5, 1, 2, 1, 1, 5, 0, 0
    };
    public static int focusIndex = -1;
    public Sprite selected;
    public static int frameIndex;
    public static int[] frameOffsets;
    public static byte[] tileData;
    public static int[] highlightColors;
    public static int[] shadowColors;
    public static short[] anchorPoints;
    public static short[] boundsMax;
    public int cursorX2;
    public int baseY2;
    public static int combo = 0;
    public static short[] stats;
    public static byte[] statDeltas;
    public static int horizonY = 190;
    public static int frameCounter = 0;
    public static short[] eventList = new short[64];
    public static byte defaultMode = 0;
    private byte[] buffer;
    private byte direction;
    public Sprite auxSprite;
    public Sprite rightSprite;
    public static int counterA;
    public static short defaultSpriteId;
    private static int lastBgIndex = -1;
    public static int phase;
    public static int mode = 0;
    public static int difficulty2;
    public static int depth;
    public static int frames;
    public static int horizonLimit = 585;
    public static int delay2 = 0;
    public static int state = -1;
    public static int mode2;
    public int boundLeft2;
    public int boundRight2;
    public int boundTop;
    public int boundBottom;
    /**
     * Sentinels below and beyond any map edge; the restore checks in reset reject them and fall
     * back to the full map.
     */
    public static final int[] defaultBounds = {
            -1, -1, 999999, 999999
    };
    /**
     * Starts as the defaultBounds array itself, not a copy, so writes through savedBounds also
     * land in defaultBounds until it is reassigned. Order is top, left, bottom, right.
     */
    public static int[] savedBounds = defaultBounds;
    public static boolean levelComplete = false;
    public static int bestScore = -1;
    public Sprite backdrop;
    public Sprite hero;
    public Sprite enemy;
    public Sprite base;
    public TileMap camera;
    private SpatialItem[] spatialItems;
    private int[] rowOffsets;
    public static short[] collected2;
    public static int collectedCount;
    public static int[] eventWords;
    public static int eventCount;
    public static short[] eventLog;
    public static int eventCount2;
    private Sprite[] buttons;
    private Sprite[] backgroundSprites;
    private Sprite[] centerSprites;
    public static int[] keyframes;
    public static int keyframeIndex;
    private Sprite[] bubbles;
    private int activeMenu;
    public static Sprite activeSprite;
    private boolean animated;
    private int centerX;
    private int centerY;
    private int boundLeft;
    private int boundRight;
    private int bottomInset;
    private int boundBottom2;
    public static byte framesPerStep;
    public boolean introPlayed;
    public int lastHit;
    public static int delay = 4;
    private int scrollStartX;
    private int scrollStartY;
    private int cameraX;
    private int cameraY;
    private int cameraMinX;
    private int cameraMinY;
    private int cameraMaxX;
    private int bottomEdge;
    private int catXFixed;
    private int fixedY;
    private int bounceX;
    private int bounceY;
    private int heroTargetX;
    private int heroTargetY;
    private int dragFactor;
    private int slideSpeed;
    private int aimY;
    private int heroAnchorX;
    private int heroAnchorY;
    private int companionPixelX;
    private int companionPixelY;
    private int leaderAnchorX;
    private int leaderAnchorY;
    private int deltaX;
    private int deltaY;
    private int bossSpeed;
    private int baseY;
    private byte bossDir;
    private byte catDir;
    private int animTicks;
    private int animLimit;
    private int lastStep;
    public boolean canGrab;
    public boolean alerted;
    public boolean animating;
    public SpatialItem hudLeft;
    public SpatialItem heroPath;
    public SpatialItem carried;
    public SpatialItem hudBottom;
    public SpatialItem dropTarget;
    public static int bonusTimer;
    public static int lastBonus = -1;
    public short difficulty;
    public short introStyle;
    public Sprite arrowSprite;
    public short chunkCount;
    public short focusRow;
    public short exitLimit;
    public static int[] cellFlags;
    public static boolean facingRight;
    public boolean endedScript;
    public boolean carrying;
    public int gateX;
    public int countdown;
    public int cursorX;
    public int cursorY;
    public int baseX;
    public int[] coordBuffer = null;
    public short pathLength;
    public short hitDelay;
    public short chargeLevel;
    public boolean chasing;
    public boolean bonusActive;
    public Sprite[] choiceSprites;
    public Sprite alertSprite;
    public byte[] commands;
    public int dialogIndex;
    public byte colorIndex;
    public Sprite hudSprite;
    public int dropCount;
    private short[] levelWeights;
    private Sprite hudSprite2;
    public static int stepCount;
    public static int pressCount;
    public int queuedCount;
    public int[] coords2;
    public int speedDivisor;
    public int beatTimer;
    public int activeCount;
    public int maxMeter;
    public int meterLevel;
    public int lastPieceIndex;
    public static final byte[] spacingTable = {
            10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10
    };
    public static final byte[] curveDeltas = {
            10, 9, 8, 7, 6, 5, 5, 4, 5, 7, 9, 10, 10
    };
    public static final int[] dropTable = {
            0,  -1, 0,  0, 1,  1, -36, -36, 2,  2,   0, -48, 3,  3, 36,
            -36, 4,  0, -48, 3, 5, -1,   0,   0,   6,  4,   48, -3
    };
    public static final int[] offsetTable = {
            85, 68, 64, 87, -10, -5, -10, 2
    };
    public byte[] noteKeys;
    public byte[] noteKeysNext;
    public byte[] noteTable;
    public byte[] levelParams;
    public static final byte[] keyCodes = {
            8, 0, 10, 12, 2, 16, 14, 4, 6, 20
    };
    private static final short[] keyTable = {
            -1200, 0, 4, 6, 0, -950, 2, 8, -900, -900, 1, 9, 900, -900, 3, 7
    };
    private static final byte[] sideValues = {2, 3, 4, 5};
    private static final short[] bounceTable = {
            0, -6, -650, -650, 0, -540, 650, -650, -720, 0, 0, 0, 720, 0, -650,
            650, 0, 540, 650, 650
    };
    public static final byte[] delays = {17, 16, 15};
    public static final byte[] moveDelays = {40, 80, 36, 76, 32, 72};
    public static final byte[] durations = {9, 9};
    public static final byte[] colorPairs = {8, 11};
    public static final byte[] pauseDelays = {14, 16};
    public static final int[] colorTable = {
            15383938, 15383938, 16617293, 14308098, 16694744, 16694744, 15466523,
            7864320, 16777215, 16777215, 13816530, 8553090
    };
    private Sprite[] overlaySprites;
    private boolean gameOver;
    private int overlayX;
    private int overlayY;
    private int overlayFrame;
    private boolean hasMoved;

    /**
     * Seeded from the clock, so sequences differ between runs.
     */
    private static long randomState = System.currentTimeMillis();
    private int overlayTicks;

    /**
     * Integer square root built one bit at a time from the top bit down; returns the floor of the
     * root, so isqrt(10) is 3 because 3*3=9 fits and 4*4=16 does not.
     */
    public static final int isqrt(int value) {
        int mask = 0;
        int result = 0;
        // Negative input yields -1 and zero yields 0; callers must treat -1 as "no root".
        if (value < 0) {
            return -1;
        }
        if (value == 0) {
            return 0;
        }
        // For 1 and 2 the search starts at bit 1, since the root can only be 1.
        if (value <= 2) {
            mask = 2;
        } else {
            mask = 1 << 15;
        }
        for (; mask != 0; mask >>= 1) {
            int square;
            if ((square = (result + mask) * (result + mask)) <= value) {
                result += mask;
            }
            // An exact square stops the search early; the lower bits would all be rejected anyway.
            if (square == value) {
                return result;
            }
        }
        return result;
    }

    /**
     * 48-bit linear congruential step with the java.util.Random multiplier and increment; returns
     * the top `bits` bits of the state, so bits should be 1 to 32, and 32 can give a negative
     * result.
     */
    public static final int nextRandom(int bits) {
        randomState = (randomState * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
        return (int) (randomState >>> (48 - bits));
    }

    public GameEngine(Display2 display) {
        canvas = (CreditsScreen) display;
        anchorPoints = null;
        boundsMax = null;
        exitLimit = -1000;
    }

    /**
     * Prepares the current phase: clears scripts and input, works out camera bounds, positions the
     * camera, then runs the phase-specific setup.
     */
    public final void reset() {
        for (int idx = 0; idx < scripts.length; idx++) {
            short[] slot;
            (slot = scripts[idx])[0] = (short) (slot[1] = (short) (slot[2] = 0));
        }
        for (int idx = 3; idx >= 0; idx--) {
            activeScripts[idx] = -1;
        }
        paused = true;
        focusIndex = -1;
        lastHit = -1;
        hasMoved = false;
        lastKey = 0;
        inputFlags = 0;
        // Entering with state 0 below difficulty 6 stores the current bounds and opens the whole
        // map; bestScore remembers which difficulty did the storing.
        if (state == 0 && difficulty < 6) {
            bestScore = difficulty;
            savedBounds[0] = boundTop;
            savedBounds[1] = boundLeft2;
            savedBounds[2] = boundBottom;
            savedBounds[3] = boundRight2;
            boundLeft2 = 0;
            boundRight2 = camera.pixelWidth;
            boundTop = 0;
            boundBottom = camera.pixelHeight;
        } else if (state == -1 && levelComplete
                && Display2.pendingCount == bestScore) {
            levelComplete = false;
            if (savedBounds[0] > 0) {
                boundTop = savedBounds[0];
            } else {
                boundTop = 0;
                savedBounds[0] = defaultBounds[0];
            }
            if (savedBounds[1] > 0) {
                boundLeft2 = savedBounds[1];
            } else {
                boundLeft2 = 0;
                savedBounds[1] = defaultBounds[1];
            }
            if (savedBounds[2] < camera.pixelHeight) {
                boundBottom = savedBounds[2];
            } else {
                boundBottom = camera.pixelHeight;
                savedBounds[2] = defaultBounds[2];
            }
            if (savedBounds[3] < camera.pixelWidth) {
                boundRight2 = savedBounds[3];
            } else {
                boundRight2 = camera.pixelWidth;
                savedBounds[3] = defaultBounds[3];
            }
            bestScore = -1;
        } else {
            boundLeft2 = 0;
            boundRight2 = camera.pixelWidth;
            boundTop = 0;
            boundBottom = camera.pixelHeight;
            savedBounds = defaultBounds;
            bestScore = -1;
        }
        // The shift applies to the sum here, so with boundLeft2 0 and a 240-pixel screen this
        // gives 120.
        cameraMinX = boundLeft2 + screenWidth >> 1;
        cameraMinY = boundTop + screenHeight >> 1;
        cameraMaxX = boundRight2 - (screenWidth >> 1);
        // The last usable row is boundBottom - 1, so the camera centre stops half a screen above
        // it; boundBottom 1000 and height 320 give 839.
        bottomEdge = boundBottom - 1 - (screenHeight >> 1);
        carrying = false;
        if (phase == 0) {
            // True when pendingCount is 0 or less, or above 1 and equal to canvas.baseFrame; never
            // true for 1.
            carrying = Display2.pendingCount != 1
                    && (Display2.pendingCount <= 1 || Display2.pendingCount
                            == canvas.baseFrame);
        }
        if (animated) {
            if (!carrying) {
                // Positions are fixed-point with 8 fractional bits; shifting by 8 gives pixels.
                scrollStartX = cameraX = (catXFixed >> 8);
                scrollStartY = cameraY = (fixedY >> 8);
            } else {
                scrollStartX = cameraX = (companionPixelX >> 8);
                scrollStartY = cameraY = (companionPixelY >> 8);
            }
            // Only the vertical axis is clamped here: first against the top bound, then against
            // the bottom, so the bottom wins when the map is shorter than the screen.
            if (cameraY - (screenHeight >> 1) < boundTop) {
                scrollStartY = cameraY = boundTop + (screenHeight >> 1);
            }
            if (cameraY + (screenHeight >> 1) > boundBottom - 1) {
                scrollStartY = cameraY = boundBottom - 1 - (screenHeight >> 1);
            }
            updateCamera();
        }
        if (phase < 6) {
            // Sprite extents are stored negated for the left and top sides.
            boundRight = -base.getLeft();
            boundBottom2 = -base.getTop();
            boundLeft = base.getRight();
            bottomInset = base.getBottom();
            base.posX = (cameraX);
            base.posY = (cameraY);
            // Step length grows with option 8; option value 1 gives 12 frames.
            framesPerStep = (byte) (6 * (Display2.getOption(8) + 1));
            delay = framesPerStep;
        }
        // Line height is looked up once; timerTicks being nonzero afterwards marks it as done.
        if (timerTicks == 0) {
            timerTicks = 16;
            lineHeight = TextRenderer.getLineHeight(lastSelection);
        }
        dragFactor = 1024;
        // First use only: the first four stats start at 25 and stats[4] at 0.
        if (stats == null) {
            stats = new short[10];
            pressCount = cursorX2 = 0;
            stats[0] = (short) (stats[1] = (short) (stats[2] = (short) (stats[3] = 25)));
            stats[4] = 0;
        }
        // Outside phase 0, entries 5 to 9 keep a copy of entries 0 to 4 as they stood at phase
        // start.
        if (phase != 0) {
            for (int idx = 0; idx < 5; idx++) {
                stats[5 + idx] = stats[idx];
            }
        }
        animTicks = 0;
        // Screen centre less 12; a 240-pixel width gives 108.
        centerX = screenWidth / 2 - 12;
        centerY = screenHeight / 2 - 12;
        hero.flags = 1;
        hero.maskIndex = 0;
        if (enemy != null) {
            // If the enemy cannot update with mask 0, it is left with mask -1.
            try {
                enemy.maskIndex = 0;
                enemy.update();
            } catch (Exception e) {
                enemy.maskIndex = -1;
            }
        }
        hudLeft = new SpatialItem();
        hudBottom = new SpatialItem();
        activeMenu = -1;
        labels = null;
        switch (phase) {
            case 0:
                delay2 = 0;
                enemy = null;
                bossSpeed = baseY = 0;
                backdrop.flags = 1;
                backdrop.setAnimation(4);
                hero.flags = 1;
                refreshMode();
                mode = 0;
                if (Display2.pendingCount <= 1) {
                    frameIndex = 5;
                    // frameOffsets and tileData are parallel and must be the same length;
                    // frameIndex points into them.
                    frameOffsets = new int[] {
                        40, 41, 43, 42, 48, 0, 25, 30, 10
                    };
                    tileData = new byte[] {
                        0, 0, 0, 0, 0, 0, 1, 0, 0
                    };
                } else if (Display2.pendingCount == canvas.baseFrame) {
                    frameIndex = 4;
                    frameOffsets = new int[] {
                        40, 41, 43, 42, 0, 10
                    };
                    tileData = new byte[] {
                        0, 0, 0, 0, 0, 0
                    };
                    int slotIndex = CreditsScreen.slotOrder[combo];
                    // Each set bit of pressCount reveals the background sprite that the current
                    // slot maps that bit to.
                    for (int bit = 0; bit < 8; bit++) {
                        int mask;
                        if (((mask = 1 << bit) & pressCount) != 0) {
                            backgroundSprites[canvas.hitBoxes[slotIndex][bit]].visible = true;
                        }
                    }
                } else {
                    frameIndex = 0;
                    frameOffsets = new int[] {
                        0, 25
                    };
                    tileData = new byte[] {
                        0, 1
                    };
                }
                // 100 means the slot text is due; setting 101 ensures it is shown only once.
                if (stats[4] == 100) {
                    flagR = false;
                    int slotIndex = CreditsScreen.slotOrder[combo];
                    inputFlags = 0;
                    labels = null;
                    firstLine = 0;
                    boxHeight = -1;
                    activeMenu = -1;
                    setText(CreditsScreen.strings[CreditsScreen.slotParams[slotIndex]]);
                    stats[4] = 101;
                }
                break;
            case 6:
                loadCommands();
                break;
            case 7:
                beginTurn();
                break;
            case 8:
                setupStage();
                break;
            case 9:
                beginDrop();
                break;
            case 10:
                beginGlide();
                break;
            case 11:
                beginSlotSpin();
                break;
            case 12:
                beginJump();
                break;
            case 13:
                beginDive();
                break;
            default:
                break;
        }
        state = 2;
        // eventList[0] holds the entry count and entries start at index 1, so mode + 1 selects the
        // text for the current mode; state 1 shows it, otherwise state stays 2.
        if (bonusTimer > 0 && eventList[0] > 0 && phase > 5 && mode >= 0
                && mode < eventList[0] && eventList[mode + 1] != 0) {
            defaultMode = (byte) ((mode + 1) & 0xFF);
            firstLine = 0;
            boxHeight = -1;
            setText(CreditsScreen.strings[eventList[defaultMode]]);
            state = 1;
        }
        // The intro unit is placed only on the first phase-0 reset.
        if (phase == 0 && !introPlayed) {
            placeUnit(introStyle, (short) 0, (short) 0);
            introPlayed = true;
        }
    }

    private void beginDive() {
        facingRight = false;
        int startX = cameraX - (screenWidth >> 1);
        // anchorPoints holds an x,y pair per pendingCount.
        short offset = anchorPoints[Display2.pendingCount * 2];
        hero.posX = startX + offset;
        hero.posY = anchorPoints[Display2.pendingCount * 2 + 1];
        hero.flags = 1;
        enemy.posY = hero.posY;
        // The enemy mirrors the hero across the screen: both sit offset pixels in from opposite
        // edges.
        enemy.posX = startX + screenWidth - offset;
        enemy.flags = 1;
        base.visible = false;
        // Mode-dependent setup runs only when pathLength equals chargeLevel; modes 1 to 3 merge
        // into mode 3 at difficulty 1.
        if (pathLength == chargeLevel) {
            switch (mode) {
                case 0:
                    difficulty2 = 0;
                    break;
                case 1:
                case 2:
                case 3:
                    difficulty2 = 1;
                    mode = 3;
                    break;
                case 4:
                    difficulty2 = 2;
                    break;
                default:
                    break;
            }
            hero.maskIndex = 0;
            enemy.maskIndex = mode2 == 4 ? -1 : 0;
            if (coordBuffer == null) {
                coordBuffer = new int[64];
            }
            coordBuffer[0] = hero.posY - 40;
            coordBuffer[1] = hero.posY + 5;
            if (buffer == null) {
                buffer = new byte[128];
            }
            buffer[0] = 0;
            buffer[1] = 0;
            // Ten fractional bits: frames 35 gives 512.
            depth = (frames << 10) / 70;
        }
        cursorX = 0;
        cursorY = delays[difficulty2] + 5;
        animTicks = 0;
        animLimit = 0;
        // The shift applies to the distance, so the speed covers the gap in delays[difficulty2]
        // frames in 8-bit fixed point; a 100-pixel gap at difficulty 0 gives -(25600/17) = -1505.
        // difficulty2 must be 0 to 2.
        slideSpeed = -((enemy.posX - hero.posX << 8) / delays[difficulty2]);
        dragFactor = 1;
        alertSprite.visible = false;
        hero.forcedOrientation = 1;
        hero.setAnimation(2);
        hero.update();
        // The 5-pixel nudge comes after update so it is not undone by the new animation.
        hero.posX -= 5;
        enemy.forcedOrientation = 1;
        enemy.setAnimation(mode2 == 4 ? 12 : 48);
        enemy.update();
        enemy.posX -= 5;
        alertSprite.posX = hero.posX + 10;
    }

    private void beginJump() {
        facingRight = false;
        depth = 1;
        bossSpeed = hero.posX;
        baseY = hero.posY;
        hero.forcedOrientation = 1;
        hero.setAnimation(53);
        hero.update();
        enemy.posY = hero.posY;
        // Places the enemy mirrored about baseX.
        enemy.posX = hero.posX + 2 * (baseX - hero.posX);
        // Extents are read after update so they describe animation 53.
        int topOff = hero.getTop();
        int leftOff = hero.getLeft();
        hero.posX += 30 - leftOff;
        hero.posY -= 24 + topOff;
        catXFixed = hero.posX << 8;
        hero.flags = 1;
        // Offset from the hero's original position to the adjusted one.
        deltaX = bossSpeed - hero.posX;
        deltaY = baseY - hero.posY;
        bossSpeed = catXFixed >> 8;
        difficulty2 = mode2;
        chargeLevel = 500;
        direction = 0;
        enemy.forcedOrientation = 3;
        enemy.setAnimation(53);
        enemy.update();
        int topOffF = enemy.getTop();
        int leftOffF = enemy.getLeft();
        enemy.posX -= 30 + leftOffF;
        enemy.posY -= 24 + topOffF;
        companionPixelX = enemy.posX - hero.posX;
        enemy.flags = 1;
        // Keeps the camera inside the bottom limit before scrolling.
        if (cameraY > bottomEdge) {
            cameraY = bottomEdge - 1;
        }
        int halfW = screenWidth >> 1;
        int halfH = screenHeight >> 1;
        camera.scroll(cameraX - halfW, cameraY - halfH);
    }

    private void beginSlotSpin() {
        facingRight = false;
        hero.posY = screenHeight;
        enemy.maskIndex = -1;
        enemy.visible = true;
        enemy.posX = hero.posX;
        enemy.posY = hero.posY;
        // offsetTable holds four y offsets followed by four x offsets, so combo must be 0 to 3.
        hudSprite.posX = enemy.posX - 7 + offsetTable[combo + 4];
        hudSprite.posY = enemy.posY + 29 - offsetTable[combo];
        hudSprite.setAnimation(0);
        hudSprite.visible = true;
        hudSprite.update();
        int handX = hudSprite.posX;
        int handY = hudSprite.posY;
        if (coordBuffer == null) {
            coordBuffer = new int[64];
        }
        int idx = 0;
        // Copies dropTable in rows of four: the first two values as they are, the last two shifted
        // by the hand position; 28 entries make 7 rows. Java evaluates the target index before the
        // right side, so both sides use the same idx.
        for (int row = 0; row < dropTable.length >> 2; row++) {
            coordBuffer[idx] = dropTable[idx++];
            coordBuffer[idx] = dropTable[idx++];
            coordBuffer[idx] = handX + dropTable[idx++];
            coordBuffer[idx] = handY + dropTable[idx++];
        }
        animTicks = 7;
        animLimit = 15;
        pathLength = 0;
        // 10 fractional bits: levelParams[0] of 34 gives 512.
        depth = (levelParams[0] + 1 << 10) / 70;
        hitDelay = 0;
        chargeLevel = 0;
        direction = 0;
        cursorX = 0;
        cursorY = 7;
        dropCount = 0;
        if (coords2 == null) {
            coords2 = new int[2];
        }
        coords2[0] = coords2[1] = 0;
        beatTimer = levelParams[1] >> 1;
        queuedCount = 0;
        noteKeys = canvas.currentFrameData;
        noteKeysNext = canvas.currentAux;
        noteTable = canvas.currentExtra;
        activeCount = 0;
        for (int k = 0; k < noteKeys.length; k++) {
            if (noteKeys[k] >= 0) {
                activeCount++;
            }
        }
        // Needs at least one non-negative note key, or this divides by zero; 4 active keys give
        // 251.
        maxMeter = 1000 / activeCount + 1;
        meterLevel = stats[2] * 10 / maxMeter;
        int pick = 0;
        // Picks the meterLevel-th non-negative entry, counting from zero and skipping negative
        // ones.
        for (int m = 0; m < noteKeys.length; m++) {
            if (noteKeys[m] >= 0) {
                if (pick == meterLevel) {
                    pick = m;
                    break;
                }
                pick++;
            }
        }
        enemy.setAnimation(noteKeys[pick]);
        enemy.update();
        pathLength = 0;
        speedDivisor = 0;
    }

    private void beginGlide() {
        facingRight = false;
        if (stats[1] == 100) {
            depth = 73;
        }
        // Works out to screenHeight - 17.
        int startY = 33 + screenHeight - 50 + 0;
        hero.forcedOrientation = 1;
        hero.flags = 1;
        hero.posY = startY;
        catXFixed = hero.posX << 8;
        slideSpeed = 0;
        catDir = 0;
        hero.maskIndex = 0;
        hero.setAnimation(0);
        hero.update();
        animTicks = animLimit = 0;
        hitDelay = 2;
        enemy.flags = 1;
        enemy.posY = 49;
        enemy.posX = 28 + hero.posX;
        companionPixelX = enemy.posX << 8;
        bossSpeed = 0;
        bossDir = 1;
        enemy.maskIndex = -1;
        enemy.variant = 0;
        enemy.setAnimation(0);
        enemy.update();
        cursorX = 0;
        cursorY = 0;
        chargeLevel = hitDelay;
        if (buffer == null) {
            buffer = new byte[128];
        }
        buffer[0] = 0;
        buffer[1] = 0;
        direction = 0;
        pathLength = 5;
        // Five evenly spaced stops centred on the hero; a 240-pixel screen gives spacing 38 and
        // stops from x - 76 to x + 76.
        int spacing = (screenWidth - 10) / (pathLength + 1);
        if (coordBuffer == null) {
            coordBuffer = new int[64];
        }
        int startX = hero.posX - (pathLength >> 1) * spacing;
        for (int idx = 0; idx < pathLength; idx++) {
            coordBuffer[idx] = startX + spacing * idx;
        }
        // Crosses one stop in 5 frames, in 8-bit fixed point.
        slideSpeed = (spacing << 8) / 5;
        // colorPairs and pauseDelays have two entries, so mode must be 0 or 1 here.
        difficulty2 = mode;
        bossSpeed = (spacing << 8) / colorPairs[difficulty2];
        // Vertical speed covering the drop from startY to row 59 in pauseDelays[difficulty2]
        // frames.
        baseY = (startY - 49 - 10 << 8) / pauseDelays[difficulty2];
        bonusActive = false;
        int halfW = screenWidth >> 1;
        int halfH = screenHeight >> 1;
        camera.scroll(cameraX - halfW, cameraY - halfH);
    }

    private void beginDrop() {
        facingRight = false;
        hero.posX = anchorPoints[Display2.pendingCount * 2];
        hero.posY = anchorPoints[Display2.pendingCount * 2 + 1];
        lastPieceIndex = -1;
        hero.forcedOrientation = 1;
        hero.setAnimation(2);
        hero.update();
        hero.flags = 1;
        enemy.maskIndex = -1;
        enemy.posX = hero.posX + 0;
        enemy.posY = hero.posY - 16;
        companionPixelX = enemy.posX << 8;
        companionPixelY = enemy.posY << 8;
        bossDir = 0;
        bossSpeed = 0;
        baseY = 0;
        enemy.flags = 1;
        enemy.variant = 0;
        enemy.visible = true;
        enemy.setAnimation(0);
        enemy.update();
        animTicks = 0;
        animLimit = 10;
        cursorX = 0;
        cursorY = 0;
        hitDelay = -1;
        chargeLevel = 5;
        direction = 0;
        if (buffer == null) {
            buffer = new byte[128];
        }
        // Unlike the other setups, both work buffers are cleared in full.
        for (int idx = 0; idx < buffer.length; idx++) {
            buffer[idx] = 0;
        }
        queuedCount = 8;
        if (coordBuffer == null) {
            coordBuffer = new int[64];
        }
        for (int idx = 0; idx < coordBuffer.length; idx++) {
            coordBuffer[idx] = 0;
        }
        hudSprite.visible = false;
        rightSprite.visible = false;
        // At 100 this stat replaces the normal start with animation 3 over 15 ticks, with the
        // enemy and HUD hidden.
        if (stats[3] == 100) {
            hero.setAnimation(3);
            hero.update();
            hero.flags = 0;
            animTicks = 0;
            animLimit = 15;
            hudSprite.visible = false;
            rightSprite.visible = false;
            enemy.visible = false;
        }
        bonusActive = false;
        animated = false;
        if (cameraY > bottomEdge) {
            cameraY = bottomEdge - 1;
        }
    }

}
