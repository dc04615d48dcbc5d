package game3;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Core game state: per-phase setup, camera bounds, sprites and the shared
 * lookup tables.
 */
public final class GameScene {
    // ================================================================
    // 静态/static 字段 - 全局游戏状态
    // ================================================================
    public static Graphics graphics;
    private PetScreen canvas;
    private boolean paused;
    private boolean dirty;
    public static int frame;
    public static int bonus;
    public static int lives;
    public static int screenWidth;
    public static int screenHeight;
    public static GameScene instance;
    private int inputFlags;
    /** 最近一次按键值 */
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
    private boolean clearText = false;
    public boolean backRequested;
    public boolean blinking;
    public static int selectedIndex = -1;
    private static int lastKeyA = -1;
    private static int lastKeyB = -1;
    private static int lastKeyC = -1;
    public static int flags;
    public static boolean firstRun = true;
    public static byte[] animationSteps = {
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
    /** 各项属性值 */
    public static short[] stats;
    /** 各项属性的变化量 */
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
    /** 当前游戏状态 */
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
    /** 当前场景中的主角Sprite */
    public Sprite hero;
    public Sprite enemy;
    public Sprite base;
    public TileMap camera;
    private SpatialItem[] effects;
    private int[] collisionBlocks;
    public static short[] collected2;
    public static int collectedCount;
    public static int[] eventWords;
    public static int eventCount;
    public static short[] eventLog;
    public static int eventCount2;
    private Sprite[] buttons;
    private Sprite[] backgroundSprites;
    private Sprite[] centerSprites;
    // Entry bits: 0-7 id, 8-11 level, 12-13 slot, 14-16 kind, 17 and up value.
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
    /**
     * Each cell packs several fields. Bits 0..10 index backgroundSprites, and bits 11..21 must be
     * nonzero for the proximity scan to count the cell. Bits 22..25 hold the header id, bits
     * 26..28 a value compared with MainCanvas.pendingCount, and bits 29..31 a type.
     */
    public static int[] cellFlags;
    public static boolean facingRight;
    public boolean endedScript;
    public boolean carrying;
    public int gateX;
    public int countdown;
    public int cursorX;
    public int cursorY;
    public int baseX;
    /**
     * Lanes in mode B use the first pathLength entries, followed by fixed-point y and remaining
     * ticks for each of the three buttons. Mode C uses it for one depth stamp per queued pair.
     */
    // ================================================================
    // 瞬态/instance 字段 - 实例相关
    // ================================================================
    /** 路径点索引（高位作标记） */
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
    public static int collected;
    public static int cleared;
    public int queuedCount;
    public int[] coords2;
    public int speedDivisor;
    public int beatTimer;
    public int activeCount;
    public int maxMeter;
    public int meterLevel;
    public int lastPieceIndex;
    public static final byte[] rowHeights = {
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
    /**
     * Indexed by item; slot 9 (20) is what a marked waypoint records.
     */
    public static final byte[] keyCodes = {
            8, 0, 10, 12, 2, 16, 14, 4, 6, 20
    };
    /**
     * Groups of four, read from starts 0, 4, 8 and 12.
     */
    private static final short[] keyTable = {
            -1200, 0, 4, 6, 0, -950, 2, 8, -900, -900, 1, 9, 900, -900, 3, 7
    };
    /**
     * Divisors from fastest to slowest playback.
     */
    private static final byte[] sideValues = {2, 3, 4, 5};
    /**
     * x and y speed pairs indexed by key digit times two, covering digits 0 to 9.
     */
    private static final short[] bounceTable = {
            0, -6, -650, -650, 0, -540, 650, -650, -720, 0, 0, 0, 720, 0, -650,
            650, 0, 540, 650, 650
    };
    /**
     * Projectile flight ticks per focusIndex.
     */
    public static final byte[] delays = {17, 16, 15};
    /**
     * Two launch heights per focusIndex, read at focusIndex * 2 + rand2.
     */
    public static final byte[] moveDelays = {40, 80, 36, 76, 32, 72};
    /**
     * Swing lengths for the two responses: index 0 for response 2, index 1 for response 8.
     */
    public static final byte[] durations = {9, 9};
    /**
     * Both tables are indexed by difficulty2, which must be 0 or 1.
     */
    public static final byte[] colorPairs = {8, 11};
    public static final byte[] pauseDelays = {14, 16};
    public static final int[] colorTable = {
            15383938, 15383938, 16617293, 14308098, 16694744, 16694744, 15466523,
            7864320, 16777215, 16777215, 13816530, 8553090
    };
    private Sprite[] cutsceneSprites;
    private boolean gameOver;
    private int savedCameraX;
    private int savedCameraY;
    private int fadeStep;
    private boolean hasMoved;

    /**
     * Seeded from the clock, so sequences differ between runs.
     */
    private static long randomState = System.currentTimeMillis();
    private int overlayTicks;

	public static int displayValue;
    public static int numHearts;
    public static int numUnits;
    public static int livingUnits = -1;
    public int stepDivisor;
    public static int counter;
    public int blockedScript = -1;

    private static int winScript = -1;
    private static int loseScript = -1;

    public Sprite mainSprite;

    public static int currentIndex;
    public static int auxValue;
    private int cueFrame;
    public static int defOfBounce;
    public static int difficulty2_unusedS2;
    public static int blinkCounter;
    public int selectedKey;
    public boolean enabled;
   public static int eventCount2_unused3;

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

    public GameScene(MainCanvas display) {
        canvas = (PetScreen) display;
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
                && MainCanvas.pendingCount == bestScore) {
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
        // The minimum sits half a screen past the bound, so with boundLeft2 0 and a 240-pixel
        // screen this gives 120.
        cameraMinX = boundLeft2 + (screenWidth >> 1);
        cameraMinY = boundTop + (screenHeight >> 1);
        cameraMaxX = boundRight2 - (screenWidth >> 1);
        // The last usable row is boundBottom - 1, so the camera centre stops half a screen above
        // it; boundBottom 1000 and height 320 give 839.
        bottomEdge = boundBottom - 1 - (screenHeight >> 1);
        carrying = false;
        if (phase == 0) {
            // True when pendingCount is 0 or less, or above 1 and equal to canvas.baseFrame; never
            // true for 1.
            carrying = MainCanvas.pendingCount != 1
                    && (MainCanvas.pendingCount <= 1 || MainCanvas.pendingCount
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
            framesPerStep = (byte) (6 * (MainCanvas.hasFlag(8) + 1));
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
            cleared = cursorX2 = 0;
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
                if (MainCanvas.pendingCount <= 1) {
                    frameIndex = 5;
                    // frameOffsets and tileData are parallel and must be the same length;
                    // frameIndex points into them.
                    frameOffsets = new int[] {
                        40, 41, 43, 42, 48, 0, 25, 30, 10
                    };
                    tileData = new byte[] {
                        0, 0, 0, 0, 0, 0, 1, 0, 0
                    };
                } else if (MainCanvas.pendingCount == canvas.baseFrame) {
                    frameIndex = 4;
                    frameOffsets = new int[] {
                        40, 41, 43, 42, 0, 10
                    };
                    tileData = new byte[] {
                        0, 0, 0, 0, 0, 0
                    };
                    int slotIndex = PetScreen.slotOrder[combo];
                    // Each set bit of pressCount reveals the background sprite that the current
                    // slot maps that bit to.
                    for (int bit = 0; bit < 8; bit++) {
                        int mask;
                        if (((mask = 1 << bit) & cleared) != 0) {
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
                    clearText = false;
                    int slotIndex = PetScreen.slotOrder[combo];
                    inputFlags = 0;
                    labels = null;
                    firstLine = 0;
                    boxHeight = -1;
                    activeMenu = -1;
                    setText(PetScreen.strings[PetScreen.slotParams[slotIndex]]);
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
            setText(PetScreen.strings[eventList[defaultMode]]);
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
        short offset = anchorPoints[MainCanvas.pendingCount * 2];
        hero.posX = startX + offset;
        hero.posY = anchorPoints[MainCanvas.pendingCount * 2 + 1];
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
        hero.posX = anchorPoints[MainCanvas.pendingCount * 2];
        hero.posY = anchorPoints[MainCanvas.pendingCount * 2 + 1];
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

	/**
	 * Draws the background sprites, hero, enemy, optional sprites, the HUD and one bar.
	 *
	 * @param screenX
	 *            horizontal scroll offset for the scene
	 * @param screenY
	 *            vertical scroll offset for the scene
	 */
	private final void paintModeNine(int screenX, int screenY) {
		Sprite.drawAll(backgroundSprites, screenX, screenY);
		this.hero.draw(screenX, screenY);
		this.enemy.draw(screenX, screenY);
		if (buffer[2] > 0)
			hudSprite.draw(screenX, screenY);
		if (buffer[3] > 0)
			rightSprite.draw(screenX, screenY);

		drawHud();

		// stats[3] is scaled the same way. A value of 100 fills all 53 pixels.
		drawBar((GameScene.screenWidth >> 1) - 38, 6, 12, 53, (53 * stats[3]) / 100, 0, 3, 0);

		if (labels != null)
			drawMessageBox(5, 10, false);
	}

	/**
	 * Draws the background sprites, hero, enemy and HUD, with a charge bar in modes 2 and 4.
	 *
	 * @param screenX
	 *            horizontal scroll offset for the scene
	 * @param screenY
	 *            vertical scroll offset for the scene
	 */
	private final void paintModeEight(int screenX, int screenY) {
		Sprite.drawAll(backgroundSprites, screenX, screenY);
		hero.draw(screenX, screenY);
		if (enemy != null)
			enemy.draw(screenX, screenY);
		if (rightSprite != null)
			rightSprite.draw(screenX, screenY);
		if (mode == 3 && base != null)
			base.draw(screenX, screenY);

		hudSprite.draw(screenX + hero.posX, screenY);

		drawHud();

		auxSprite.draw(0, 0);

		if (mode == 2 || mode == 4) {
			int y_mode = 6;

			y_mode += 8;
			graphics.setColor(0x000000);

			graphics.fillRect(108, 13, 56, 6);

			// chargeLevel is a percentage scaled to the 53-pixel bar. 50 gives 26 pixels, drawn as
			// four rows in colours 8 to 11.
			int x_i = 53 * chargeLevel / 100;

			for (int i = 0; i < 4; i++, y_mode++) {
				graphics.setColor(colorTable[8 + i]);
				graphics.drawLine(109, y_mode, 109 + x_i, y_mode);
			}
		}

		if (labels != null)
			drawMessageBox(5, 10, false);
	}

	/**
	 * Draws the scene sorted around the hero and enemy, the item slots and the bottom panel.
	 *
	 * @param screenX
	 *            horizontal scroll offset for the scene
	 * @param screenY
	 *            vertical scroll offset for the scene
	 */
	private final void paintModeSeven(int screenX, int screenY) {
		Sprite.drawAll(backgroundSprites, screenX, screenY);

		if (enemy != null)
			drawNearbySprites(enemy, screenX, screenY);
		else
			drawNearbySprites(hero, screenX, screenY);

		if (hero.flags == 1 && hudSprite.visible) {
			int y = screenY + (hero.posY - 60);
			// The HUD sprite sits 60 pixels above the hero, or 60 below when above would put it
			// higher than y 26.
			if (y < 26) {
				y = screenY + (hero.posY + 60);
			}
			hudSprite.draw(screenX + hero.posX, y);
		}

		drawHud();

		if (hudSprite2 != null) {
			int x2 = (screenWidth >> 1) - 27, y2 = 16;
			// show at most the last three slots
			for (int slot = direction - 3 > 0 ? direction - 3 : 0; slot < direction; slot++) {
				if (buffer[slot] == 20)
					graphics.drawImage(GMIDlet.images[8], x2, y2, 3);
				else {
					hudSprite2.variant = buffer[slot];
					hudSprite2.draw(x2, y2);
				}
				x2 += 27;
			}
		}

		int x = 0, y = MainCanvas.screenHeight - 35 - 1;
		graphics.setColor(0x1C4E7A);
		graphics.fillRect(x, y, screenWidth, 2);
		y += 2;
		graphics.setColor(0x89C6);
		graphics.fillRect(x, y, screenWidth, 2);
		y += 2;
		graphics.setColor(0x3FC5FF);
		graphics.fillRect(x, y, screenWidth, 15);
		y += 15;
		graphics.setColor(0x89C6);
		graphics.fillRect(x, y, screenWidth, 15);
		y += 15;
		graphics.setColor(0x1C4E7A);
		graphics.fillRect(x, y, screenWidth, 4);
		auxSprite.draw(screenWidth >> 1, MainCanvas.screenHeight - 35);
		GMIDlet.drawImageRegion(22, 2, MainCanvas.screenHeight - 16, 0, 0, 15, 16, 0);

		if (labels != null)
			drawMessageBox(5, 10, false);
	}

	/**
	 * Draws the visible buttons before or after the hero and the given sprite, depending on their
	 * vertical position.
	 */
	private void drawNearbySprites(Sprite anchor, int x, int y) {
		// Sprites are layered by y. Buttons above the upper actor are drawn first. The rest get
		// flags 1 and are drawn after the upper actor or the lower actor, whichever they are not
		// above.
		Sprite upper = hero, lower = anchor;
		if (hero.posY > anchor.posY) {
			upper = anchor;
			lower = hero;
		}

		int upperX = upper.posX, upperY = upper.posY;
		for (int i = buttons.length - 1; i >= 0; i--) {
			Sprite spr;
			if ((spr = buttons[i]).posX > cameraX - GameScene.screenWidth
					&& spr.posX < cameraX + GameScene.screenWidth
					&& spr.posY > cameraY - GameScene.screenHeight
					&& spr.posY < cameraY + GameScene.screenHeight) {
				if (spr.posY < upperY) {
					spr.draw(x, y);
					spr.flags = 0;
				} else {
					spr.flags = 1;
					// Variant 1 is set on a button that covers the actor's point. The variant is
					// only touched while the button has no current animation.
					if (spr.currentAnimation == null && spr.containsPoint(upperX, upperY))
						spr.variant = 1;
				}
			}
		}

		upper.draw(x, y);
		if (upper != lower) {
			int lowerX = lower.posX, lowerY = lower.posY;
			for (int i = buttons.length - 1; i >= 0; i--) {
				Sprite spr;
				if ((spr = buttons[i]).flags == 1) {
					if (spr.posY < lowerY) {
						spr.draw(x, y);
						spr.flags = 0;
						if (spr.currentAnimation == null)
							spr.variant = 0;
					} else if (spr.currentAnimation == null
							&& spr.containsPoint(lowerX, lowerY))
						spr.variant = 1;
				}
			}
			lower.draw(x, y);
		}

		for (int i = buttons.length - 1; i >= 0; i--) {
			Sprite spr;
			if ((spr = buttons[i]).flags == 1) {
				spr.draw(x, y);
				if (spr.currentAnimation == null)
					spr.variant = 0;
			}
		}
	}

	/**
	 * Draws the entries of the coordinate buffer that lie in view before and after the enemy and
	 * the hero, then the HUD.
	 *
	 * @param screenX
	 *            horizontal scroll offset for the scene
	 * @param screenY
	 *            vertical scroll offset for the scene
	 */
	private final void paintModeSix(int screenX, int screenY) {
		int spriteX = 0, x_draw, advanceStart = 1;
		Sprite.drawAll(backgroundSprites, screenX, screenY);

		// Entries count as in view from one screen width left of the view to half a screen width
		// past its right edge. With screenWidth 240 and screenX -100 that is x from -140 to 460.
		int x_limit_max = -screenX + GameScene.screenWidth * 3 / 2;
		int x_limit_min = -screenX - GameScene.screenWidth;

		spriteX = 0;
		if (enemy != null) {
			// hitDelay is reused here as the walk index. It is overwritten before each pass.
			hitDelay = chargeLevel;
			short firstIndex = chargeLevel;
			advanceStart = 1;
			// The walk stops at the first entry whose x reaches the right limit, so any later
			// entries are not visited this frame.
			while (spriteX < x_limit_max && hitDelay < pathLength) {
				// Each coordBuffer entry is packed: bits 0-13 hold the x position (0 to 16383),
				// bits 21-25 pick one of up to 32 choice sprites, and in mode 2 bit 26 marks the
				// entry as the enemy. For example, (3 << 21) | 500 draws choiceSprites[3] at x
				// 500.
				if ((spriteX = (x_draw = coordBuffer[hitDelay]) & 16383/* ((1<<14)-1) */) < x_limit_max
						&& spriteX > x_limit_min) {
					if (mode == 2 && ((x_draw >> 26) & 0x1) == 1) {
						enemy.posX = spriteX;
						enemy.draw(screenX, screenY);
					} else {
						Sprite sprite = choiceSprites[(x_draw >> 21 & (1 << 5) - 1)];
						sprite.posX = spriteX;
						sprite.posY = hero.posY;
						sprite.variant = 0;
						sprite.draw(screenX - 5, screenY - 30);
					}
				} else {
					// Only the first entry found left of the view moves the start index, so the
					// start advances by at most one entry per frame.
					if (advanceStart != 0 && spriteX < x_limit_min) {
						advanceStart = 0;
						firstIndex++;
					}
				}
				hitDelay++;

			}
			enemy.draw(screenX, screenY);
			spriteX = 0;
			hitDelay = firstIndex;
			while (spriteX < x_limit_max && hitDelay < pathLength) {
				if (((spriteX = (x_draw = coordBuffer[hitDelay]) & 16383/* ((1<<14)-1) */) < x_limit_max)
						&& (spriteX > x_limit_min) && (mode != 2 || ((x_draw >> 26) & 0x1) != 1)) {
					Sprite sprite = choiceSprites[(x_draw >> 21 & (1 << 5) - 1)];
					sprite.posX = spriteX;
					sprite.posY = hero.posY;
					sprite.variant = 1;
					sprite.draw(screenX - 5, screenY - 30);
				}
				hitDelay++;

			}
		}
		spriteX = 0;
		hitDelay = chargeLevel;
		advanceStart = 1;
		while (spriteX < x_limit_max && hitDelay < pathLength) {
			if ((spriteX = (x_draw = coordBuffer[hitDelay]) & 16383/* ((1<<14)-1) */) < x_limit_max
					&& spriteX > x_limit_min) {
				Sprite sprite = choiceSprites[(x_draw >> 21 & (1 << 5) - 1)];
				sprite.posX = spriteX;
				sprite.posY = hero.posY;
				sprite.variant = 0;
				sprite.draw(screenX, screenY);
			} else {
				if (advanceStart != 0 && spriteX < x_limit_min) {
					advanceStart = 0;
					// Unlike firstIndex, chargeLevel is a field, so this advance carries over to
					// later frames and to the enemy pass above.
					chargeLevel++;
				}
			}
			hitDelay++;

		}

		// Entries are drawn twice, with variant 0 before the hero and variant 1 after it, so each
		// entry has a part behind the hero and a part in front.
		hero.draw(screenX, screenY);
		spriteX = 0;
		hitDelay = chargeLevel;
		while (spriteX < x_limit_max && hitDelay < pathLength) {

			if (((spriteX = (x_draw = coordBuffer[hitDelay]) & 16383/* ((1<<14)-1) */) < x_limit_max)
					&& (spriteX > x_limit_min)) {
				Sprite sprite = choiceSprites[(x_draw >> 21 & (1 << 5) - 1)];
				sprite.posX = spriteX;
				sprite.posY = hero.posY;
				sprite.variant = 1;
				sprite.draw(screenX, screenY);
			}
			hitDelay++;
		}

		if (alertSprite.visible) {
			alertSprite.draw(screenX, screenY);
		}

		drawHud();

		if (mode == 0) {
			Image point = GMIDlet.images[8];
			int width = GMIDlet.cellSize(8) + 4;
			int x_step = 125 - width - (width >> 1);
			Image cell = GMIDlet.images[9];

			for (int index = 0; index < 3; index++) {
				graphics.drawImage(cell, x_step + index * width, 0, 20);
			}

			for (int i = 0; i < buffer[direction]; i++) {
				graphics.drawImage(point, x_step + (i * width), 0, 20);
			}
		}

		if (labels != null)
			drawMessageBox(5, 10, false);
	}

	/**
	 * Renders the current game mode and overlay elements.
	 */
	public final void paintScreen() {
		if (PetScreen.loading) {
			GMIDlet.graphics.setColor(0xD1E0FF);
			GMIDlet.graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 33 + canvas.scrollY, 240, 175);
			graphics.fillRect(55, 0 + canvas.scrollY, 185, 250);

			PetScreen.drawRegions(graphics, GMIDlet.images[14], 0, 100 + canvas.scrollY,
					canvas.layoutData, 0, 30);
			PetScreen.drawRegions(graphics, GMIDlet.images[14], 0, 100 + canvas.scrollY,
					canvas.layoutData, 30, 6);

			int tx = GameScene.screenWidth >> 1, ty = GameScene.screenHeight + 33 + 22 - 33;
			// draw the message
			TextRenderer.drawText(3, MainCanvas.texts[31], tx, ty, 33);

			// Draw the progress bar
			PetScreen.drawProgressBar(tx, ty);

		}
		// if pause
		if (paused)
			return;

		int centerX = GameScene.screenWidth >> 1;
		int screenY;
		// The scene offset is the negated camera position less half the screen. cameraX 300 with
		// width 240 gives screenX -180.
		int screenX = (screenX = cameraX - (GameScene.screenWidth >> 1)) != 0 ? -screenX : 0;
		screenY = (screenY = cameraY - (GameScene.screenHeight >> 1)) != 0 ? -screenY : 0;

		if (phase != 10) {
			// The tile map is drawn shifted down by lives. The shift is undone so the later
			// drawing adds lives to screenY itself.
			graphics.translate(0, lives);
			camera.draw(-screenX, (-screenY));
			graphics.translate(0, -lives);
		}
		screenY += lives;
		graphics.setClip(bonus, lives, GameScene.screenWidth, GameScene.screenHeight);
		switch (phase) {
			case 6:
				paintModeSix(screenX, screenY);
				return;
			case 7:
				paintModeSeven(screenX, screenY);
				return;
			case 8:
				paintModeEight(screenX, screenY);
				return;
			case 9:
				paintModeNine(screenX, screenY);
				return;
			case 10:
				drawMenu(screenX, screenY);
				return;
			case 11:
				drawResults(screenX, screenY);
				return;
			case 12:
				drawTurnScene(screenX, screenY);
				return;
			case 13:
				drawScene(screenX, screenY);
				return;
		}

		// Phases other than 6 to 13 fall through to the default scene below.
		Sprite.drawAll(backgroundSprites, screenX, screenY);
		if (gameOver) {
			Sprite.drawAll(cutsceneSprites, screenX, screenY);
			Sprite.drawAll(buttons, screenX, screenY);
			// The black bars grow by 3 pixels a frame and stop at 15, so they close in over five
			// frames.
			if (fadeStep < 15)
				fadeStep += 3;
			graphics.setColor(0x000000);
			graphics.setClip(0, 0, GameScene.screenWidth, MainCanvas.screenHeight);
			graphics.fillRect(0, 0, GameScene.screenWidth, lives + fadeStep);
			graphics.fillRect(0, MainCanvas.screenHeight - fadeStep - lives, GameScene.screenWidth, lives + fadeStep);
			GMIDlet.drawImageRegion(22, 2, ((Displayable) canvas).getHeight() - 16, 0, 0, 15, 16, 0);
			GMIDlet.drawImageRegion(22, GameScene.screenWidth - 2 - 21, ((Displayable) canvas).getHeight() - 16,
					15, 0, 21, 16, 0);

			if (labels != null) {
				if (activeMenu > -1 && activeMenu < bubbles.length) {
					Sprite bubble = bubbles[activeMenu];
					bubble.draw(centerX, GameScene.screenHeight + lives);
				}
				drawMessageBox(lives, 9, false);

				int submenuX = GameScene.screenWidth >> 1, submenuY = ((Displayable) canvas).getHeight() - 11;

				graphics.drawImage(GMIDlet.images[16], submenuX, submenuY, 3);
			}
		} else {
			drawNearbySprites(this.backdrop, screenX, screenY);

			if (this.hero.flags == 9)
				this.rightSprite.draw(screenX, screenY);

			if (focusRow >= 0) {
				// point the arrow at a target outside the view
				int n = cellFlags[focusRow], x = backgroundSprites[n & 0x7FF].posX, y = backgroundSprites[n & 0x7FF].posY, t = (1), p = (-1), f = (0);

				// p stays -1 and f stays 0 while the target is in view, so no arrow is drawn. Left
				// and right both use animation 2, and orientation 3 flips it for the left side. A
				// target both off to one side and above or below takes animation 1 or 3.
				if (x < -screenX - 4) {
					x = -screenX + 16;
					t = (3);
					p = (2);
					f = (1);
				} else if (x > -screenX + GameScene.screenWidth - -4) {
					x = -screenX + GameScene.screenWidth - 16;
					p = (2);
					f = (1);
				}
				if (y < -screenY - 4 + 33) {
					y = -screenY + 16 + 33;
					if (p == -1)
						p = (0);
					else
						p = (1);
					f = (1);
				} else if (y > -screenY + GameScene.screenHeight - 4 + 33) {
					y = -screenY + GameScene.screenHeight - 16 + 33;
					if (p == -1)
						p = (4);
					else
						p = (3);
					f = (1);
				}
				// The arrow is never shown while the hero's flags are 9.
				f &= this.hero.flags != 9 ? 1 : 0;
				if (f != 0) {
					// The animation is only reset when the direction changes, so an unchanged
					// arrow keeps its frame running.
					if (this.arrowSprite.animId != p) {
						this.arrowSprite.setAnimation(p);
						this.arrowSprite.update();
					}
					this.arrowSprite.forcedOrientation = t;
					this.arrowSprite.draw(x + screenX, y + screenY);
				}
			}

			drawOverlay();

			int x = 0, y = 33 + 5;

			// The four bars sit in two columns. Bar 2 restarts at the top-left of the second
			// column at y 139.
			for (int i = 0; i < 4; i++) {
				if (i == 2) {
					x = 0;
					y = 139;
				}
				int x_i = (i - 0) << 2;
				int x_ii = 0;
				if ((lastBonus == i) && (bonusTimer >= 0)) {
					// The bonus part of a bar is the gain over the earlier value kept five entries
					// on. Stats of 80 against 60 give 53 * 20 / 100 = 10 pixels.
					x_ii = 53 * (stats[i] - stats[i + 5]) / 100;
					bonusTimer--;
					if (bonusTimer < 0)
						lastBonus = -1;
				}

				int x_iii;
				// Any non-zero stat shows at least 2 pixels. A stat of 1 scales to 0 and is raised
				// to 2.
				if (((x_iii = 53 * stats[i] / 100) < 2) && (stats[i] != 0))
					x_iii = 2;

				drawBar(y, x, (x_i), 53, x_iii, x_ii, i, 1);

				y += 20;
				x += 13;
			}
			graphics.setClip(0, 0, 512, 512);
			auxSprite.maskIndex = 0;
			// displayValue is shown as two base-12 digits. 29 draws variant 5 with mask 0 and
			// variant 2 with mask 1.
			auxSprite.variant = displayValue % 12;
			auxSprite.draw(0, 0);
			auxSprite.maskIndex = 1;
			auxSprite.variant = displayValue / 12;
			auxSprite.draw(0, 0);

			if (labels != null) {
				int submenuX = GameScene.screenWidth >> 1, submenuY = ((Displayable) canvas).getHeight() - 11;

				graphics.drawImage(GMIDlet.images[16], submenuX, submenuY, 3);
			} else {
				int y_str = ((Displayable) canvas).getHeight() - 20;

				int x_str_cap;
				// The full 53-pixel bar is shown only at 100 or more. A value of 99 scales to 52
				// and is held at 51.
				if ((x_str_cap = 53 * stats[4] / 100) >= 53)
					x_str_cap = stats[4] < 100 ? 51 : 53;

				drawBar(43, y_str, 16, 53, x_str_cap, 0, 4, 0);

				GMIDlet.drawNumber(GMIDlet.images[25], cursorX2, (6),
						GameScene.screenWidth - 2 - 21 - 20, MainCanvas.screenHeight - 20
								+ 1, 0, (11), true);
			}


			if (labels != null) {
				int menuY = GameScene.screenHeight + lives - 5;
				if (activeMenu > -1 && activeMenu < bubbles.length) {
					Sprite bubble = bubbles[activeMenu];
					bubble.draw(GameScene.screenWidth - (bubble.getRight()), GameScene.screenHeight
							+ lives);
					menuY += bubble.getTop();
				}

				drawMessageBox(menuY, 9, true);
				if (PetScreen.lastCheat >= 0)
					return;
			} else
				base.draw(screenX, screenY);
		}
	}

	public static final Sprite createSprite(int index, boolean visible, int animation) {
		return createSprite(index, visible, animation, true);
	}

	/**
	 * Returns a copy of the sprite template, or the template itself when copy is false.
	 */
	public static final Sprite createSprite(int index, boolean visible, int animation, boolean copy) {
		Sprite sprite;
		if (copy) {
			// With copy set, every call returns a new sprite. Without it the shared template
			// itself is reset and returned, so all of its users see the change.
			sprite = new Sprite(Sprite.sprites[index]);
		} else if ((sprite = Sprite.sprites[index]).instanceCount < 1) {
			sprite.instanceCount = 1;
		}
		sprite.play();
		sprite.visible = visible;
		if (animation >= 0) {
			sprite.setAnimation(animation);
		}
		Sprite.acquire(index);
		return sprite;
	}

    public final void load() {
        // Any exception, including a missing resource or an index past an array end, stops the
        // load with no report. Fields set before that point keep their new values.
        try {
            // Five calls of 20 each take the progress to 100.
            this.canvas.addLoadProgress(20);
            SoundPlayer.stop();
            this.buttons = null;
            this.backgroundSprites = null;
            PetScreen.lastCheat = -1;
            // Set before the repaint so code reached from it sees this engine.
            GameScene.instance = this;
            ((MainCanvas) this.canvas).repaintScreen();
            // Allocated once and kept across loads. Each entry gets two shorts, and boundsMax is
            // seeded with the itemSpeed/itemHeight pair of baseFrame.
            if (GameScene.anchorPoints == null) {
                GameScene.anchorPoints = new short[this.canvas.entryCount * 2];
                GameScene.boundsMax = new short[this.canvas.entryCount * 2];
                GameScene.boundsMax[this.canvas.baseFrame * 2] = this.canvas.itemSpeed;
                GameScene.boundsMax[this.canvas.baseFrame * 2 + 1] = this.canvas.itemHeight;
            }
            if (GameScene.scripts == null) {
                final Class owner = this.getClass();
                String path = "/scpt";
                // resources live under the "/d" folder
                final String resource = path = new StringBuffer(path.startsWith("/") ? "/d" : "/d/").append(path).toString();
                System.out.println(path);
                final DataInputStream stream = new DataInputStream(owner.getResourceAsStream(resource));
                this.readScripts(stream);
                stream.close();
            }
            this.animated = true;
            final Class owner = this.getClass();
            // The level number selects the file. For example, level 3 reads "/d/l3".
            final String resource = new StringBuffer().append("/l").append(MainCanvas.pendingCount).toString();
            final String levelPath = new StringBuffer(resource.startsWith("/") ? "/d" : "/d/").append(resource).toString();
            System.out.println(levelPath);
            final DataInputStream stream;
            final short startX = (stream = new DataInputStream(owner.getResourceAsStream(levelPath))).readShort();
            final short startY = stream.readShort();
            // anchorPoints holds an x,y pair per level number. For example, level 3 uses slots 6
            // and 7.
            final int slot = MainCanvas.pendingCount * 2;
            // The file start position is used only while the slot is still 0. A position stored by
            // an earlier load of the same level is kept, and a stored x of 0 counts as unset.
            if (GameScene.anchorPoints[slot] == 0) {
                GameScene.anchorPoints[slot] = startX;
                GameScene.anchorPoints[slot + 1] = startY;
            }
            final int itemOffset = this.canvas.itemOffsetX;
            // When several slots match, the last one wins. When none match, combo keeps its
            // previous value.
            for (int idx = 0; idx < 4; ++idx) {
                if (itemOffset == this.canvas.slotIds[idx]) {
                    GameScene.combo = idx;
                }
            }
            if (GameScene.statDeltas == null) {
                GameScene.statDeltas = new byte[12];
            }
            final short deltaCount = stream.readShort();
            // More than 12 deltas runs past statDeltas and ends the load.
            for (int idx = 0; idx < deltaCount; ++idx) {
                GameScene.statDeltas[idx] = (byte)(stream.readByte() & 0xFF);
            }
            final short commandCount = stream.readShort();
            for (int idx = 0; idx < GameScene.eventList.length; ++idx) {
                GameScene.eventList[idx] = 0;
            }
            byte extraByte = 0;
            // eventList holds up to three sections, each a count followed by that many shorts.
            // Commands 2 and 3 find their start from the counts already written, so the file must
            // list sections in order 1, 2, 3.
            for (int cmdIdx = 0; cmdIdx < commandCount; ++cmdIdx) {
                switch (stream.readByte()) {
                    case 1: {
                        final short count;
                        // A count of 0 or less leaves the whole list zeroed, including the section
                        // count at index 0.
                        if ((count = stream.readShort()) > 0) {
                            GameScene.eventList[0] = count;
                            for (int pos = 0; pos < count; ++pos) {
                                GameScene.eventList[pos + 1] = stream.readShort();
                            }
                        }
                        break;
                    }
                    case 2: {
                        final short count = stream.readShort();
                        // The second section begins right after the first: its count goes to index
                        // eventList[0] + 1 and its entries follow. This only lines up if the
                        // command 1 section came earlier in the stream; otherwise eventList[0] is
                        // 0 and the section starts at index 1.
                        final int start = GameScene.eventList[0] + 1;
                        GameScene.eventList[start] = count;
                        for (int pos = start; pos < start + count; ++pos) {
                            GameScene.eventList[pos + 1] = stream.readShort();
                        }
                        break;
                    }
                    case 3: {
                        final short count = stream.readShort();
                        // The third section starts after the first two sections and their counts.
                        // For example, with 3 entries in section one (indices 1..3) and 2 in
                        // section two (count at 4, entries 5..6), this count goes to index 7.
                        // Everything must fit in the 64 shorts.
                        final int start = GameScene.eventList[0] + 1 + GameScene.eventList[GameScene.eventList[0] + 1] + 1;
                        GameScene.eventList[start] = count;
                        for (int pos = start; pos < start + count; ++pos) {
                            GameScene.eventList[pos + 1] = stream.readShort();
                        }
                        break;
                    }
                    case 4: {
                        // Kept until the background image is loaded, where it is passed to
                        // loadImages.
                        extraByte = stream.readByte();
                        break;
                    }
                    default:
                        break;
                }
            }
            this.canvas.addLoadProgress(20);
            // a negative map index is read later, together with the collision data
            int mapIndex = -1;
            GameScene.phase = stream.readByte();
            // These slots are cleared on every load and refilled only in phase 10, so other phases
            // never show the kitchen images.
            GMIDlet.images[11] = null;
            GMIDlet.images[12] = null;
            if (GameScene.phase == 0) {
                GameScene.state = -1;
                final int anchor = stream.readByte() & 0xFF;
                if (this.base == null) {
                    this.base = this.createSprite(anchor, true, 0);
                }
                stream.readShort();
                if (this.rightSprite == null) {
                    this.rightSprite = this.createSprite(PetScreen.gridHeight, true, -1);
                }
            }
            else if (GameScene.phase == 6) {
                GameScene.state = 0;
                final short choiceCount;
                final int[] spriteIds = new int[choiceCount = stream.readShort()];
                this.choiceSprites = new Sprite[choiceCount];
                for (int idx = 0; idx < choiceCount; ++idx) {
                    spriteIds[idx] = (stream.readByte() & 0xFF);
                }
                this.dialogIndex = (stream.readByte() & 0xFF);
                final int alertIndex = stream.readByte() & 0xFF;
                // Modes 0..3 are tier 0, 4..7 tier 1, and above 7 tier 2. The mode is then folded
                // into 0..3. For example, mode 9 gives tier 2 and mode 1. difficulty2 keeps the
                // unfolded value.
                int tier = (GameScene.mode > 7) ? 2 : ((GameScene.mode > 3) ? 1 : 0);
                GameScene.difficulty2 = GameScene.mode;
                GameScene.mode -= tier * 4;
                // Without this override, mode 12 would fold to tier 2 and mode 4, which the switch
                // below ignores, leaving enemy unchanged.
                if (GameScene.difficulty2 == 12) {
                    GameScene.mode2 = 4;
                    tier = 0;
                    GameScene.mode = 1;
                }
                switch (GameScene.mode) {
                    case 0: {
                        this.enemy = null;
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        this.enemy = this.createSprite(this.canvas.slotIds[GameScene.mode2], true, 0);
                        break;
                    }
                    default:
                        break;
                }
                for (int idx = 0; idx < choiceCount; ++idx) {
                    final Sprite sprite;
                    (sprite = this.createSprite(spriteIds[idx], true, -1)).variant = 0;
                    this.choiceSprites[idx] = sprite;
                }
                this.alertSprite = this.createSprite(alertIndex, false, -1);
                // only the command block of the current tier is kept, the others are skipped
                for (int idx = 0; idx < tier + 1; ++idx) {
                    this.commands = new byte[stream.readShort()];
                    stream.readFully(this.commands);
                }
                for (int idx = tier + 1; idx < 3; ++idx) {
                    stream.readFully(new byte[stream.readShort()]);
                }
                stream.readShort();
            }
            else if (GameScene.phase == 7) {
                GameScene.state = 0;
                this.colorIndex = stream.readByte();
                // Slot 0 holds the count and the weights follow. For example, 3 weights give [3,
                // w1, w2, w3].
                this.levelWeights = new short[stream.readShort() + 1];
                for (int idx = 1; idx < this.levelWeights.length; ++idx) {
                    this.levelWeights[idx] = stream.readShort();
                }
                this.levelWeights[0] = (short)(this.levelWeights.length - 1);
                final int anchor = stream.readByte() & 0xFF;
                this.hudSprite2 = this.createSprite(anchor, true, -1);
                // Both HUD sprites are separate sprites built from the same anchor.
                this.hudSprite = this.createSprite(anchor, true, -1);
                this.auxSprite = this.createSprite(stream.readByte() & 0xFF, true, -1);
                stream.readShort();
                switch (GameScene.mode) {
                    case 0:
                    case 3:
                    case 4:
                    case 7: {
                        this.enemy = null;
                        break;
                    }
                    case 1: {
                        this.enemy = this.createSprite(this.canvas.slotIds[4], true, 0);
                        break;
                    }
                    case 2:
                    case 5:
                    case 6:
                    case 8: {
                        this.enemy = this.createSprite(this.canvas.slotIds[GameScene.mode2], true, 0);
                        break;
                    }
                    default:
                        break;
                }
            }
            else if (GameScene.phase == 8) {
                GameScene.state = 0;
                this.cameraX = stream.readShort();
                this.cameraY = stream.readShort();
                final short enemyX = stream.readShort();
                final int hudIndex = stream.readByte() & 0xFF;
                final int cIndex = stream.readByte() & 0xFF;
                final short basePosX = stream.readShort();
                final short basePosY = stream.readShort();
                final int lastIdx = stream.readByte() & 0xFF;
                mapIndex = stream.readByte();
                final short coordCount = stream.readShort();
                // The buffer is allocated once and reused. Index 0 holds the count, so at most 63
                // coordinates fit.
                if (this.coordBuffer == null) {
                    this.coordBuffer = new int[64];
                }
                this.coordBuffer[0] = coordCount;
                for (int idx = 1; idx < coordCount + 1; ++idx) {
                    this.coordBuffer[idx] = stream.readShort();
                }
                stream.readShort();
                this.hudSprite = this.createSprite(hudIndex, true, -1);
                this.rightSprite = this.createSprite(cIndex, true, -1);
                this.auxSprite = this.createSprite(lastIdx, true, -1);
                (this.enemy = this.createSprite(this.canvas.slotIds[GameScene.mode2], true, -1)).posX = enemyX;
                if (GameScene.mode == 3) {
                    (this.base = this.createSprite(this.canvas.slotIds[4], true, -1)).posX = basePosX;
                    this.base.posY = basePosY;
                }
                this.animated = false;
            }
            else if (GameScene.phase == 9) {
                GameScene.state = 0;
                this.cameraX = stream.readShort();
                this.cameraY = stream.readShort();
                final int hudIndex = stream.readByte() & 0xFF;
                final int cIndex = stream.readByte() & 0xFF;
                mapIndex = stream.readByte();
                final int lastIdx = stream.readByte() & 0xFF;
                final int shift = stream.readByte() & 0xFF;
                // Scales lastIdx by 1024/70 with integer division. For example, 35 gives 35840 /
                // 70 = 512.
                GameScene.depth = (lastIdx << 10) / 70;
                // This equals depth / shift + 1, rounded down. For example, depth 512 and shift 4
                // give 516 / 4 = 129. A shift of 0 throws and ends the load.
                this.speedDivisor = (GameScene.depth + shift) / shift;
                stream.readShort();
                this.hudSprite = this.createSprite(hudIndex, true, -1);
                this.rightSprite = this.createSprite(hudIndex, true, -1);
                this.enemy = this.createSprite(cIndex, true, -1);
                if (PetScreen.paletteData != null) {
                    this.hero = this.createSprite(PetScreen.paletteData[GameScene.combo], true, -1);
                }
                this.animated = false;
            }
            else if (GameScene.phase == 10) {
                GameScene.state = 0;
                this.cameraX = stream.readShort();
                this.cameraY = stream.readShort();
                final int hudIndex = stream.readByte() & 0xFF;
                mapIndex = (stream.readByte() & 0xFF);
                final int lastIdx = stream.readByte() & 0xFF;
                GameScene.depth = (lastIdx << 10) / 70;
                stream.readShort();
                if (PetScreen.paletteData != null) {
                    this.hero = this.createSprite(PetScreen.paletteData[GameScene.combo], true, -1);
                }
                this.enemy = this.createSprite(hudIndex, true, -1, false);
                this.animated = false;
            }
            else if (GameScene.phase == 11) {
                GameScene.state = 0;
                this.cameraX = stream.readShort();
                this.cameraY = stream.readShort();
                final int hudIndex = stream.readByte() & 0xFF;
                mapIndex = (stream.readByte() & 0xFF);
                this.levelParams = PetScreen.readByteArray(stream);
                stream.readShort();
                this.enemy = this.createSprite(this.canvas.startTimer, true, -1);
                this.hudSprite = this.createSprite(hudIndex, true, -1);
                this.animated = false;
            }
            else if (GameScene.phase == 12) {
                GameScene.state = 0;
                this.cameraX = stream.readShort();
                this.cameraY = stream.readShort();
                this.baseX = this.cameraX;
                final short pathCount = stream.readShort();
                if (this.coordBuffer == null) {
                    this.coordBuffer = new int[64];
                }
                this.pathLength = pathCount;
                for (int idx = 0; idx < pathCount; ++idx) {
                    // Unlike phase 8, there is no count at index 0: the path starts at index 0 and
                    // its length is kept in pathLength.
                    this.coordBuffer[idx] = (stream.readByte() & 0xFF);
                }
                mapIndex = (stream.readByte() & 0xFF);
                stream.readShort();
                this.enemy = this.createSprite(this.canvas.slotIds[GameScene.mode2], true, 0);
                this.animated = false;
            }
            else if (GameScene.phase == 13) {
                GameScene.state = 0;
                this.pathLength = (this.chargeLevel = 999);
                this.cameraX = stream.readShort();
                this.cameraY = stream.readShort();
                final int hudIndex = stream.readByte() & 0xFF;
                final int cIndex = stream.readByte() & 0xFF;
                mapIndex = (stream.readByte() & 0xFF);
                GameScene.frames = (stream.readByte() & 0xFF);
                this.alertSprite = this.createSprite(hudIndex, false, -1);
                this.base = this.createSprite(cIndex, true, -1);
                this.enemy = this.createSprite(this.canvas.slotIds[GameScene.mode2], true, 0);
                this.animated = false;
            }
            if (GameScene.keyframes == null) {
                GameScene.keyframes = new int[256];
                GameScene.keyframeIndex = 0;
            }
            final Vector vector = new Vector<Object>();
            final short buttonCount = stream.readShort();
            this.buttons = new Sprite[buttonCount];
            int activeCount = 0;
            // sprites with flags 0 belong to every item, the others only to item (flags - 1)
            final int itemFlag = PetScreen.currentItem + 1;
            for (int idx = 0; idx < this.buttons.length; ++idx) {
                (this.buttons[idx] = new Sprite()).readProperties(stream);
                this.buttons[idx].running = true;
                this.buttons[idx].posX = this.buttons[idx].anchorX;
                this.buttons[idx].posY = this.buttons[idx].anchorY;
                boolean centered = false;
                // A flag of 100 or more marks a centered sprite. Taking 100 off leaves the item
                // flag.
                if (this.buttons[idx].flags >= 100) {
                    this.buttons[idx].flags -= 100;
                    centered = true;
                }
                if (this.buttons[idx].flags == 0 || this.buttons[idx].flags == itemFlag) {
                    // scale records the index in the file. Later compaction changes the array
                    // position but not scale.
                    this.buttons[idx].scale = idx;
                    if (this.buttons[idx].lifetime > -1) {
                        // lifetime moves into forcedOrientation, and -1 then marks it as used.
                        this.buttons[idx].forcedOrientation = this.buttons[idx].lifetime;
                        this.buttons[idx].lifetime = -1;
                    }
                    Sprite.acquire(this.buttons[idx].spriteIndex);
                    if (this.buttons[idx].animId >= 0) {
                        this.buttons[idx].setAnimation(this.buttons[idx].animId);
                    }
                    if (centered) {
                        vector.addElement(this.buttons[idx]);
                    }
                    ++activeCount;
                }
                else {
                    this.buttons[idx] = null;
                }
            }
            if (buttonCount != activeCount) {
                // Rejected buttons were set to null above, so the array is shrunk to the kept
                // ones, in their original order.
                this.buttons = this.compactSprites(this.buttons, activeCount);
            }
            for (int idx = 0; idx < this.buttons.length; ++idx) {
                this.applySlot(this.buttons[idx], idx, 0);
            }
            // placeholder for background sprites that do not belong to the current item
            final Sprite placeholder;
            (placeholder = new Sprite()).posX = 10000;
            placeholder.posY = 10000;
            this.backgroundSprites = new Sprite[stream.readShort()];
            for (int idx = 0; idx < this.backgroundSprites.length; ++idx) {
                final Sprite sprite;
                (sprite = new Sprite()).readProperties(stream);
                sprite.running = true;
                sprite.posX = sprite.anchorX;
                sprite.posY = sprite.anchorY;
                boolean centered = false;
                if (sprite.flags >= 100) {
                    sprite.flags -= 100;
                    centered = true;
                }
                if (sprite.flags == 0 || sprite.flags == itemFlag) {
                    sprite.scale = idx;
                    if (sprite.lifetime > -1) {
                        sprite.forcedOrientation = sprite.lifetime;
                        sprite.lifetime = -1;
                    }
                    Sprite.acquire(sprite.spriteIndex);
                    if (sprite.animId >= 0) {
                        sprite.setAnimation(sprite.animId);
                    }
                    this.backgroundSprites[idx] = sprite;
                    if (centered) {
                        vector.addElement(sprite);
                    }
                }
                else {
                    // Unlike buttons, this array is not compacted, so every index keeps its file
                    // position. One shared placeholder fills all rejected slots.
                    this.backgroundSprites[idx] = placeholder;
                }
            }
            // Centered sprites from both lists are collected here, buttons first and then
            // background sprites, each in file order.
            this.centerSprites = new Sprite[vector.size()];
            for (int idx = 0; idx < this.centerSprites.length; ++idx) {
                this.centerSprites[idx] = (Sprite)vector.elementAt(idx);
            }
            for (int idx = 0; idx < this.backgroundSprites.length; ++idx) {
                this.applySlot(this.backgroundSprites[idx], idx, 1);
            }
            if (this.bubbles == null) {
                this.bubbles = new Sprite[this.canvas.currentFrames.length];
                for (int idx = 0; idx < this.bubbles.length; ++idx) {
                    this.bubbles[idx] = this.createSprite(this.canvas.currentFrames[idx], true, -1);
                    this.bubbles[idx].variant = 0;
                }
            }
            // This runs for phases that leave mapIndex at -1 (0, 6 and 7) and for phases 8 and 9
            // if their signed byte is negative. Phases 10 to 13 mask the byte, so they never reach
            // here.
            if (mapIndex < 0) {
                mapIndex = stream.readByte();
                final short blockCount = stream.readShort();
                this.collisionBlocks = new int[blockCount * 2];
                for (int idx = 0; idx < blockCount; ++idx) {
                    this.collisionBlocks[idx * 2] = stream.readInt();
                    final int low = stream.readShort() & 0xFFFF;
                    final int high = stream.readByte() & 0xFF;
                    // The second word packs a 16-bit short and an 8-bit byte into 24 bits. For
                    // example, low 0x1234 and high 0x05 give 0x051234.
                    this.collisionBlocks[idx * 2 + 1] = (low | high << 16);
                    // bits 12..14 name the item the block belongs to, 7 means every item
                    final int owningItem;
                    if ((owningItem = (low >> 12 & 0x7)) != PetScreen.currentItem && owningItem != 7) {
                        this.collisionBlocks[idx * 2] = -1;
                        this.collisionBlocks[idx * 2 + 1] = 0;
                    }
                }
                if (GameScene.collected2 == null) {
                    GameScene.collected2 = new short[256];
                    GameScene.collectedCount = 0;
                }
                for (int idx = 0; idx < GameScene.collectedCount; ++idx) {
                    final short entry;
                    // A collected entry has the level number in bits 8..11 and the block index in
                    // bits 0..7. For example, 0x305 clears block 5 of level 3, at slots 10 and 11.
                    // A level number above 15 never matches.
                    if (((entry = GameScene.collected2[idx]) & 0xF00) >> 8 == MainCanvas.pendingCount) {
                        final int blockSlot = (entry & 0xFF) * 2;
                        this.collisionBlocks[blockSlot] = -1;
                        this.collisionBlocks[blockSlot + 1] = 0;
                    }
                }
                for (int idx = 0; idx < GameScene.eventCount; ++idx) {
                    final int word;
                    // Only words whose bits 24..27 equal the current level number are applied.
                    // Bits 0..11 and 12..23 are passed as the two numbers, and bit 28 as the flag.
                    if (((word = GameScene.eventWords[idx]) >> 24 & 0xF) == MainCanvas.pendingCount) {
                        this.setTriggered(word & 0xFFF, (word & 0xFFF000) >> 12, (word & 0x10000000) != 0x0);
                    }
                }
                SpatialItem.initPool(stream.readShort());
                final short itemCount = stream.readShort();
                this.effects = null;
                // Both references are dropped before the yield, so the old items are no longer
                // reachable while the new set is read. Afterwards both names refer to the same
                // array.
                SpatialItem.registry = null;
                Thread.yield();
                this.effects = new SpatialItem[itemCount];
                SpatialItem.registry = this.effects;
                for (int idx = 0; idx < itemCount; ++idx) {
                    final SpatialItem item;
                    (item = new SpatialItem()).readFrom(stream);
                    this.effects[idx] = item;
                }
            }
            stream.close();
            // Phases that did not create a hero get the default from itemOffsetX.
            if (this.hero == null) {
                (this.hero = this.createSprite(itemOffset, true, 0)).maskIndex = 0;
            }
            if (this.backdrop == null && GameScene.phase == 0) {
                this.backdrop = this.createSprite(this.canvas.itemOffsetY, true, 0);
            }
            if (this.auxSprite == null && GameScene.phase == 0) {
                (this.auxSprite = this.createSprite(GameScene.defaultSpriteId, true, -1)).posX = 0;
                this.auxSprite.posY = 0;
                this.auxSprite.variant = 0;
            }
            if (this.arrowSprite == null) {
                this.arrowSprite = this.createSprite(PetScreen.gridWidth, true, 2);
            }
            this.canvas.addLoadProgress(20);
            if (GameScene.activeSprite == null) {
                GameScene.activeSprite = this.createSprite(PetScreen.maxLevel, true, -1);
            }
            Sprite.refreshImages();
            if (GameScene.phase == 10) {
                final Class kitchenOwner = this.getClass();
                final String kitchenName = "/kitchen";
                final String kitchenPath = new StringBuffer(kitchenName.startsWith("/") ? "/d" : "/d/").append(kitchenName).toString();
                System.out.println(kitchenPath);
                final DataInputStream kitchenStream = new DataInputStream(kitchenOwner.getResourceAsStream(kitchenPath));
                try {
                    GMIDlet.images[11] = GMIDlet.readImage(kitchenStream, -1);
                } finally {
                    kitchenStream.close();
                }
                final Class frontOwner = this.getClass();
                final String frontName = "/kitchenf";
                final String frontPath = new StringBuffer(frontName.startsWith("/") ? "/d" : "/d/").append(frontName).toString();
                System.out.println(frontPath);
                final DataInputStream frontStream = new DataInputStream(frontOwner.getResourceAsStream(frontPath));
                try {
                    GMIDlet.images[12] = GMIDlet.readImage(frontStream, -1);
                } finally {
                    frontStream.close();
                }
            }
            GameScene.lives = 33;
            GameScene.screenWidth = MainCanvas.screenWidth;
            // 33 and 22 rows are reserved outside the map view. For example, a height of 320
            // leaves 265.
            GameScene.screenHeight = MainCanvas.screenHeight - GameScene.lives - 22;
            this.catXFixed = (this.hero.posX = GameScene.anchorPoints[MainCanvas.pendingCount * 2]);
            this.fixedY = (this.hero.posY = GameScene.anchorPoints[MainCanvas.pendingCount * 2 + 1]);
            // Positions become 8-bit fixed point. For example, x 100 becomes 25600.
            this.catXFixed <<= 8;
            this.fixedY <<= 8;
            // backdrop exists only in phase 0, so the companion position is set only then.
            if (GameScene.phase == 0) {
                this.companionPixelX = (this.backdrop.posX = GameScene.boundsMax[MainCanvas.pendingCount * 2]);
                this.companionPixelY = (this.backdrop.posY = GameScene.boundsMax[MainCanvas.pendingCount * 2 + 1]);
                this.companionPixelX <<= 8;
                this.companionPixelY <<= 8;
            }
            this.canvas.addLoadProgress(20);
            final Class mapOwner = this.getClass();
            final String mapName = new StringBuffer().append("/b").append(mapIndex).toString();
            final String mapPath = new StringBuffer(mapName.startsWith("/") ? "/d" : "/d/").append(mapName).toString();
            System.out.println(mapPath);
            final DataInputStream mapStream = new DataInputStream(mapOwner.getResourceAsStream(mapPath));
            this.camera = new TileMap(GameScene.screenWidth, GameScene.screenHeight);
            this.camera.load(mapStream);
            mapStream.close();
            int layerCount = 1;
            // Only phase 6 uses three layers.
            if (GameScene.phase == 6) {
                layerCount = 3;
            }
            this.camera.ensureBuffer(GameScene.screenWidth, GameScene.screenHeight);
            this.camera.setBounds(0, 0, layerCount, 1);
            this.canvas.addLoadProgress(20);
            PetScreen.loading = false;
            // lastBgIndex is static, so the background image is reloaded only when the map names a
            // different background than the previous load.
            if (this.camera.version != GameScene.lastBgIndex) {
                GameScene.lastBgIndex = this.camera.version;
                GMIDlet.images[4] = null;
                GMIDlet.imageFlags[4] = 0;
                final Class bgOwner = this.getClass();
                final String bgName = new StringBuffer().append("/bg").append(GameScene.lastBgIndex).toString();
                final String bgPath = new StringBuffer(bgName.startsWith("/") ? "/d" : "/d/").append(bgName).toString();
                System.out.println(bgPath);
                final DataInputStream bgStream;
                bgStream = new DataInputStream(bgOwner.getResourceAsStream(bgPath));
                try {
                    GMIDlet.loadImages(bgStream, GMIDlet.images, GMIDlet.imageFlags, 4, extraByte, false);
                } finally {
                    bgStream.close();
                }
            }
            TileMap.tileset = GMIDlet.images[4];
            // For example, a 256-pixel-wide tileset with 16-pixel tiles gives 16 tiles per row.
            TileMap.tilesWide = TileMap.tileset.getWidth() / TileMap.CHAR_WIDTH;
            this.reset();
            GameScene.frame = 0;
            this.active = false;
        }
        catch (Throwable t) {
        }
    }

    /**
     * Copies the non-null entries in order into an array of size count. count must equal the
     * number of non-null entries: more throws, and fewer leaves trailing nulls.
     */
    private Sprite[] compactSprites(final Sprite[] sprites, final int count) {
        final Sprite[] result = new Sprite[count];
        int outIndex = 0;
        final int length = sprites.length;
        for (int idx = 0; idx < length; ++idx) {
            if (sprites[idx] != null) {
                result[outIndex++] = sprites[idx];
            }
        }
        return result;
    }

    private void readScripts(final DataInputStream stream) throws IOException {
        GameScene.scripts = new short[stream.readShort()][];
        for (int i = 0; i < GameScene.scripts.length; ++i) {
            // the first five entries are a header filled at run time
            final short[] script = new short[stream.readShort() / 2 + 5];
            for (int idx = 5; idx < script.length; ++idx) {
                script[idx] = stream.readShort();
            }
            GameScene.scripts[i] = script;
        }
    }

	public final void changeRoom(short index, short x, short y) {
		PetScreen.loading = true;
		PetScreen.resetLoadProgress();
		paused = true;
		endedScript = true;

		// Paints the loading screen before the release and load below, which can take a while.
		if (PetScreen.loading) ((MainCanvas) canvas).repaintScreen();
		slideSpeed = 0;
		aimY = 0;
		setIdleFrame(hero);
		if (phase == 0) {
			bossSpeed = 0;
			baseY = 0;
			setIdleFrame(backdrop);
		}

		difficulty = (short) MainCanvas.pendingCount;
		// The current positions are stored under the outgoing index before pendingCount is
		// overwritten below. Swapping these steps would save them under the new index.
		if (phase == 0) {
			anchorPoints[difficulty * 2] = (short) hero.posX;
			anchorPoints[difficulty * 2 + 1] = (short) hero.posY;
			boundsMax[difficulty * 2] = (short) backdrop.posX;
			boundsMax[difficulty * 2 + 1] = (short) backdrop.posY;
		}

		anchorPoints[index * 2] = x;
		anchorPoints[index * 2 + 1] = y;

		MainCanvas.pendingCount = index;
		releaseAll();
		load();

		frame = -1;

		// Clamps the stored centre into the camera range, then scrolls so that point sits
		// mid-screen.
		if (cameraX < cameraMinX) cameraX = cameraMinX;
		else if (cameraX > cameraMaxX) cameraX = cameraMaxX;
		if (cameraY < cameraMinY) cameraY = cameraMinY;
		else if (cameraY > bottomEdge) cameraY = bottomEdge;
		camera.scroll(cameraX - (screenWidth >> 1), cameraY - (screenHeight >> 1));

		paused = false;
	}

	/**
	 * Returns 0 for up (negative dy), then clockwise to 7, or -1 for no movement. A component
	 * under half the other is dropped. For example, dx=10, dy=-3 gives 3 < 5, so it returns 2, not
	 * 1.
	 */
	public static final int directionOf(int dx, int dy) {
		if (dx == 0 && dy == 0) return -1;
		final int ax = Math.abs(dx);
		final int ay = Math.abs(dy);
		if (ax < (ay >> 1)) dx = 0;
		if (ay < (ax >> 1)) dy = 0;
		if (dx == 0) return dy < 0 ? 0 : 4;
		if (dx > 0) {
			if (dy < 0) return 1;
			if (dy == 0) return 2;
			return 3;
		}

		if (dy > 0) return 5;
		if (dy == 0) return 6;
		return 7;
	}

	private void setSpriteFrame(Sprite sprite, int dx, int dy, int baseFrame) {
		int orient = 1;
		int direction = directionOf(dx, dy);
		int anim;
		if (direction == -1) anim = baseFrame;
		else if (direction < 5) {
			anim = baseFrame + direction;
		} else {
			// left-facing directions reuse the right-facing frames, mirrored
			anim = baseFrame + (8 - direction);
			orient = 3;
		}


		// Skipping an unchanged frame keeps the running animation from restarting every tick.
		if (sprite.forcedOrientation == orient && sprite.animId == anim) return;

		sprite.forcedOrientation = orient;
		sprite.setAnimation(anim);
		sprite.update();
	}

	private void setUnitFrame(Sprite sprite) {
		boolean alertedNow = alerted;
		int s = sprite.animId;
		int v;
		int frame;
		if (s >= 10) {
			// Animation ids come in groups of five, one per facing, so s % 5 keeps the facing.
			v = s % 5;
			if (s >= 40) frame = 7;
			else frame = v + (frameIndex > 0 ? 5 : 25);
			alertedNow = true;
		} else {
			v = s % 5;
			frame = v + (alertedNow ? 5 : 0);
		}

		catDir = 1;
		animTicks = 0;
		animLimit = 10;
		if (alertedNow) {
			sprite.setAnimation(frame);
			sprite.update();
			return;
		}


		// With bit 256 set, a random idle variant is chosen. Otherwise the variant at frameIndex
		// is used. For frame 2 only, the variants below frameIndex are picked instead.
		int rand = nextRandom(31);

		int index;
		if ((rand & 256) != 0) {
			if (frame == 2 && frameIndex > 0) {
				index = rand % frameIndex;
				frame = 0;
			} else {
				index = rand % (frameOffsets.length - frameIndex) + frameIndex;
			}
		} else {
			index = frameIndex;
		}


		catDir = tileData[index];
		sprite.setAnimation(frameOffsets[index] + frame);
		sprite.update();

		// For a non-negative rand, the idle lasts 22 to 28 ticks before the next pick.
		animLimit = 22 + ((rand >> 8) % 7);
	}

	/**
	 * Always returns null so callers can release and clear a field in one assignment.
	 */
	private Sprite releaseSprite(Sprite sprite) {
		if (sprite != null) Sprite.release(sprite.spriteIndex);
		return null;
	}

	private Sprite[] releaseSprites(Sprite[] sprites) {
		if (sprites == null) return null;
		for (int i = sprites.length - 1; i >= 0; i--) {
			if (sprites[i] != null) Sprite.release(sprites[i].spriteIndex);
		}
		return null;
	}

	public final void dispose() {
		releaseAll();
		TileMap.tileset = null;
		GMIDlet.images[4] = null;
		lastBgIndex = -1;
		Sprite.refreshImages();
		instance = null;
	}

	private void releaseAll() {
		hero = releaseSprite(hero);
		enemy = releaseSprite(enemy);
		backdrop = releaseSprite(backdrop);
		rightSprite = releaseSprite(rightSprite);
		base = releaseSprite(base);
		activeSprite = releaseSprite(activeSprite);
		hudSprite = releaseSprite(hudSprite);
		hudSprite2 = releaseSprite(hudSprite2);
		auxSprite = releaseSprite(auxSprite);
		arrowSprite = releaseSprite(arrowSprite);
		buttons = releaseSprites(buttons);
		backgroundSprites = releaseSprites(backgroundSprites);
		bubbles = releaseSprites(bubbles);
		choiceSprites = releaseSprites(choiceSprites);
		cutsceneSprites = releaseSprites(cutsceneSprites);
		alertSprite = releaseSprite(alertSprite);
	}

	private void scanCollisions(Sprite sprite, int px, int py, boolean strict) {
		int cellX = sprite.posX / 20;
		int cellY = sprite.posY / 20;
		int pCol = (px >> 8) / 20;
		int pRow = (py >> 8) / 20;
		// Runs only when the sprite enters a new 20-pixel cell. Standing inside a block therefore
		// fires it once, not every tick.
		if (cellX == bounceX && cellY == bounceY) return;
		bounceX = cellX;
		bounceY = cellY;

		final int[] blocks = collisionBlocks;
		final int length = blocks.length;
		int idx = 0;

		final boolean hp = stats[0] < 1;
		final boolean armor = stats[1] < 1;
		final boolean boss = stats[3] < 1;

		// each block is two packed ints: position and target, then size and flag bits
		while (idx < length) {
			int packed = blocks[idx++];
			if (packed == -1) {
				idx++;
				continue;
			}


			int second = blocks[idx++];
			int blockCol = packed & 4095;
			int blockRow = (packed & 16773120) >> 12;
			int typeId = (packed >> 24) & 255;
			int blockH = second & 63;
			int blockW = (second & 4032) >> 6;
			int bits = second >> 15;

			if ((bits & 32) == 0) continue;

			if (strict) {
				if ((bits & 64) == 0) continue;

			}

			if ((bits & 1) != 0) {
				if (!hasMoved) continue;
				// px and py are fixed-point, so they are shifted down before the cell division.
				// This pointer test includes the far edge, while the sprite test below excludes
				// it.
				if (pCol < blockCol || pCol > blockCol + blockW) continue;
				if (pRow < blockRow || pRow > blockRow + blockH) continue;
			}

			if ((bits & 2) == 0) {
				// While any of stats 0, 1 or 3 is depleted, a block without bit 2 fires only if it
				// carries bit 4, 8 or 16.
				if (hp || armor || boss) {

					if ((bits & 4) == 0 && (bits & 8) == 0 && (bits & 16) == 0) continue;

				}

			}

			if (typeId < 0) continue;
			if (cellX < blockCol || cellY < blockRow || cellX >= blockCol + blockW || cellY >= blockRow + blockH) continue;

			if ((bits & 4) != 0) {
				// A bit-4 block (the bed) changes no room: it ends the scan and, while animating,
				// marks the refill that starts when the hero reaches the bed.
				if (!animating) return;
				focusIndex = 15;
				return;
			}

			hasMoved = false;
			// The scan goes on over the local array after the switch, and bounceX/bounceY keep the
			// cell recorded before it.
			// The door fired on the step into its cell: the walker steps back out of the door's
			// block (an arrival step already cut to an eighth takes several) and its anchor moves
			// there, so the arrival snap does not pull it back in: the room keeps, and a save
			// stores, a position outside the door. The next room starts where its own file says
			// (a stored x of 0).
			int backX = sprite == hero ? catXFixed : companionPixelX, backY = sprite == hero ? fixedY : companionPixelY;
			int stepX = sprite == hero ? slideSpeed * catDir : bossSpeed * bossDir, stepY = sprite == hero ? aimY * catDir : baseY * bossDir;
			do {
				backX -= stepX;
				backY -= stepY;
			} while ((stepX != 0 || stepY != 0) && (backX >> 8) / 20 >= blockCol && (backX >> 8) / 20 < blockCol + blockW
					&& (backY >> 8) / 20 >= blockRow && (backY >> 8) / 20 < blockRow + blockH);
			sprite.posX = backX >> 8;
			sprite.posY = backY >> 8;
			if (sprite == hero) {
				heroAnchorX = backX;
				heroAnchorY = backY;
			} else {
				leaderAnchorX = backX;
				leaderAnchorY = backY;
			}
			changeRoom((short) typeId, (short) 0, (short) 0);
		}
	}

	private void updateMenu() {
		if (labels == null) return;

		if (activeMenu > -1 && activeMenu < bubbles.length) bubbles[activeMenu].update();
		if (clearText) {
			inputFlags = 0;
			return;
		}

		int prevLine = firstLine;
		boolean close = false;
		if (inputFlags != 0) {
			if ((inputFlags & 32) != 0) {
				firstLine -= 4;
				if (firstLine < 0) firstLine = 0;
			} else if ((inputFlags & 64) != 0) {
				// Labels are shown four at a time. With 10 labels, firstLine 8 cannot advance, so
				// 128 closes the box instead.
				if (firstLine + 4 < labels.length) firstLine += 4;
			} else if ((inputFlags & 128) != 0) {
				if (firstLine + 4 < labels.length) firstLine += 4;
				else close = true;
			} else if ((inputFlags & 256) != 0) {
				close = true;
				backRequested = true;
			}
			inputFlags = 0;
			boxHeight = -1;
			if (prevLine != firstLine && lastSelection != scoreBase) lastSelection = scoreBase;
		}

		if (close) {
			labels = null;
			firstLine = 0;
			boxHeight = -1;
			activeMenu = -1;
			if (phase == 0 && !gameOver) {
				hero.setAnimation(hero.scale);
				hero.update();
				backdrop.setAnimation(backdrop.scale);
				backdrop.update();
			}

			if (PetScreen.lastCheat >= 0) advanceSequence();
		}
	}

	private void moveHeroTo(int targetX, int targetY, boolean resetTarget, int baseFrame) {
		heroAnchorX = targetX << 8;
		heroAnchorY = targetY << 8;
		if (resetTarget) {
			heroTargetX = heroAnchorX;
			heroTargetY = heroAnchorY;
		}

		slideSpeed = heroAnchorX - catXFixed;
		aimY = heroAnchorY - fixedY;

		int dx = slideSpeed >> 8;
		int dy = aimY >> 8;
		// Positions are 8.8 fixed point. Steps is the pixel distance over the per-tick speed. For
		// dx=30, dy=40 and dragFactor=1280, isqrt(2500)=50 and 50/5 gives 10 steps, so
		// slideSpeed=7680/10=768, three pixels per tick.
		int steps = isqrt(dx * dx + dy * dy) / (dragFactor >> 8);
		// A target closer than one step yields zero velocity rather than a division by zero.
		if (steps == 0) {
			aimY = 0;
			slideSpeed = 0;
		} else {
			slideSpeed /= steps;
			aimY /= steps;
		}

		setSpriteFrame(hero, slideSpeed, aimY, baseFrame);
		catDir = 1;
	}

	private int moveLeaderTo(int targetX, int targetY, boolean resetTarget, int baseFrame) {
		leaderAnchorX = targetX << 8;
		leaderAnchorY = targetY << 8;
		if (resetTarget) {
			deltaX = leaderAnchorX;
			deltaY = leaderAnchorY;
		}

		bossSpeed = leaderAnchorX - companionPixelX;
		baseY = leaderAnchorY - companionPixelY;

		int dx = bossSpeed >> 8;
		int dy = baseY >> 8;
		int steps = isqrt(dx * dx + dy * dy) / (dragFactor >> 8);
		if (steps == 0) {
			baseY = 0;
			bossSpeed = 0;
			companionPixelX = leaderAnchorX;
			companionPixelY = leaderAnchorY;
		} else {
			// These modes make the leader walk slower. Mode 1 makes it faster but still takes at
			// least two steps.
			if (mode == 2 || mode == 5 || mode == 6 || mode == 8) steps += 3;

			if (mode == 1) {
				steps -= 4;
				if (steps < 2) steps = 2;
			}


			bossSpeed /= steps;
			baseY /= steps;
		}

		setSpriteFrame(enemy, bossSpeed, baseY, baseFrame);
		bossDir = 1;
		return steps;
	}

	private void setIdleFrame(Sprite sprite) {
		// flags 1 marks the sprite idle. The check avoids resetting an idle animation each call.
		if (sprite.flags == 1) return;

		sprite.setAnimation(sprite.animId % 5);
		sprite.flags = 1;
	}

	private void updateLeader(boolean checkArrival) {
		boolean flagged = (backdrop.flags & 1) != 0;
		companionPixelX += bossSpeed * bossDir;
		companionPixelY += baseY * bossDir;

		if (companionPixelX > leaderAnchorX - 400 && companionPixelX < leaderAnchorX + 400 && companionPixelY > leaderAnchorY - 400 && companionPixelY < leaderAnchorY + 400) {
			bossSpeed >>= 3;
			baseY >>= 3;
			companionPixelX = leaderAnchorX;
			companionPixelY = leaderAnchorY;

			if (!flagged) {
				animTicks = 0;

				if (companionPixelX == deltaX && companionPixelY == deltaY) {
					setIdleFrame(backdrop);
					dropTarget = null;
				} else if (dropTarget != null) {
					int targetX = deltaX >> 8;
					int targetY = deltaY >> 8;

					SpatialItem next;if ((next = dropTarget.nearestTo(targetX, targetY)) == null) {
						enemy = backdrop;
						moveLeaderTo(targetX, targetY, true, 5);
						enemy = null;
						backdrop.flags = 2;
					} else {
						enemy = backdrop;
						moveLeaderTo(next.posX, next.posY, false, 5);
						enemy = null;
						dropTarget = next;
						backdrop.flags = 6;
					}
				}
			}
		}

		backdrop.posX = companionPixelX >> 8;
		backdrop.posY = companionPixelY >> 8;

		if (backdrop.flags == 2) {
			int stepX = bossSpeed >> 6;
			int stepY = baseY >> 6;
			int nx = backdrop.posX + stepX;
			int ny = backdrop.posY + stepY;
			int tileFlags;if (((tileFlags = camera.sampleFlags(nx, ny)) & 1) != 0) {
				int tx = deltaX >> 8;
				int ty = deltaY >> 8;

				if (Math.abs(tx - backdrop.posX) + Math.abs(ty - backdrop.posY) > Math.abs(stepX) + Math.abs(stepY)) {
					dropTarget = SpatialItem.findNearestActive(backdrop.posX, backdrop.posY, tx, ty, nx, ny, dropTarget);

					if (dropTarget != null) {
						enemy = backdrop;
						moveLeaderTo(dropTarget.posX, dropTarget.posY, false, 5);
						enemy = null;
					}

					backdrop.flags = 6;
				} else {
					deltaX = backdrop.posX << 8;
					deltaY = backdrop.posY << 8;
					bossSpeed = 0;
					baseY = 0;
					setIdleFrame(backdrop);
				}
			}
			return;
		}

		// Roughly every 31 ticks, or at once when alerted, an idle companion that has left the
		// view rectangle (top inset by 12) walks back toward the nearest waypoint.
		if (checkArrival && backdrop.flags == 1) {
			lastStep++;
			if (lastStep > 30 || alerted) {
				lastStep = 0;
				int left = cameraX - centerX;
				int top = cameraY - centerY + 12;
				int right = cameraX + centerX;
				int bottom = cameraY + centerY;
				int localX = backdrop.posX;
				int localY = backdrop.posY;
				if (localX < left || localX > right || localY < top || localY > bottom) {
					int baseX = base.posX;
					int baseY = base.posY;
					hudBottom.posX = (short) baseX;
					hudBottom.posY = (short) baseY;
					dropTarget = SpatialItem.findNearestInRect(baseX, baseY, left, top, right, bottom);

					if (dropTarget != null) {
						enemy = backdrop;
						moveLeaderTo(dropTarget.posX, dropTarget.posY, true, 5);
						enemy = null;
						backdrop.flags = 2;
					}
				} else {
					setSpriteFrame(backdrop, catXFixed - companionPixelX, fixedY - companionPixelY, 0);
				}
			}
		}
	}

	private void updateHeroPath() {
		// Shifting by 6 instead of 8 looks four ticks ahead. For example, slideSpeed=768 gives
		// stepX=12 pixels.
		int stepX = slideSpeed >> 6;
		int stepY = aimY >> 6;
		int nx = hero.posX + stepX;
		int ny = hero.posY + stepY;
		int tileFlags;if (((tileFlags = camera.sampleFlags(nx, ny)) & 1) != 0) {
			int tx = heroTargetX >> 8;
			int ty = heroTargetY >> 8;
			int dist = Math.abs(tx - hero.posX) + Math.abs(ty - hero.posY);
			int stepDist = Math.abs(stepX) + Math.abs(stepY);
			// undo the step into the blocked tile
			catXFixed -= slideSpeed * catDir;
			fixedY -= aimY * catDir;

			// When the target is more than one look-ahead away, the hero detours through the
			// nearest active waypoint. Otherwise it stops where it stands.
			if (dist > stepDist) {
				carried = SpatialItem.findNearestActive(hero.posX, hero.posY, tx, ty, nx, ny, carried);

				if (carried != null) moveHeroTo(carried.posX, carried.posY, false, 5);

				hero.flags = 6;
			} else {
				heroTargetX = hero.posX << 8;
				heroTargetY = hero.posY << 8;
				slideSpeed = 0;
				aimY = 0;
				setIdleFrame(hero);
			}
		}
	}

	private void updateGame() {
		boolean stopped = (hero.flags & 1) != 0;
		catXFixed += slideSpeed * catDir;
		fixedY += aimY * catDir;

		// 400 in 8.8 fixed point is about 1.5 pixels. Within that box the hero snaps exactly onto
		// the anchor, so the equality tests below can match.
		if (catXFixed > heroAnchorX - 400 && catXFixed < heroAnchorX + 400 && fixedY > heroAnchorY - 400 && fixedY < heroAnchorY + 400) {
			slideSpeed >>= 3;
			aimY >>= 3;
			catXFixed = heroAnchorX;
			fixedY = heroAnchorY;

			bonusActive = false;
			if (focusIndex > -1) {
				if ((focusIndex == 15 & selected != null) && selected.collidesWith(hero)) {
					selected = null;
					focusIndex = 0;
					hero.flags = 9;
					hero.setAnimation(51);
					rightSprite.visible = true;
					rightSprite.posX = (catXFixed >> 8) + 20;
					rightSprite.posY = (fixedY >> 8) - 30;
					rightSprite.setAnimation(0);
					rightSprite.update();

					frameCounter = 0;
					animTicks = 0;
					animLimit = 120;
				}

				if (focusIndex == 0) {
					stopped = true;
					carried = null;
					heroPath = null;
				}
			}


			if (!stopped) {
				animTicks = 0;

				if (catXFixed == heroTargetX && fixedY == heroTargetY) {
					setIdleFrame(hero);
					carried = null;
					heroPath = null;
				} else if (carried != null) {
					int targetX = heroTargetX >> 8;
					int targetY = heroTargetY >> 8;

					SpatialItem next;if ((next = carried.nearestTo(targetX, targetY)) == null) {
						moveHeroTo(targetX, targetY, true, 5);
						hero.flags = 2;
						carried = null;
					} else {
						moveHeroTo(next.posX, next.posY, false, 5);
						carried = next;
						hero.flags = 6;
					}
				}
			} else if (carried != null) {
				SpatialItem next;if ((next = carried.findNearestInside(cameraX - centerX, cameraY - centerY, cameraX + centerX, cameraY + centerY, heroPath)) == null) {
					SpatialItem fallback;if ((fallback = SpatialItem.findNearestInRect(base.posX, base.posY, cameraX - centerX, cameraY - centerY, cameraX + centerX, cameraY + centerY)) != null) moveHeroTo(fallback.posX, fallback.posY, true, 5);
					else moveHeroTo(base.posX, base.posY, true, 5);

					bonusActive = true;
					hero.flags = 2;
				} else {
					heroPath = carried;
					carried = next;
					moveHeroTo(carried.posX, carried.posY, true, 5);
					setUnitFrame(hero);
				}
			}
		}

		if ((hero.flags & 2) != 0 && slideSpeed == 0 && aimY == 0) {
			boolean arrived = false;
			if (catXFixed > heroTargetX - 400 && catXFixed < heroTargetX + 400 && fixedY > heroTargetY - 400 && fixedY < heroTargetY + 400) {
				arrived = true;
			} else {
				bonusActive = true;
				hero.flags = 2;
				moveHeroTo(heroTargetX >> 8, heroTargetY >> 8, true, 5);

				if (slideSpeed == 0 && aimY == 0) {
					SpatialItem next;if ((next = SpatialItem.findNearestInRect(base.posX, base.posY, cameraX - centerX, cameraY - centerY, cameraX + centerX, cameraY + centerY)) != null) {
						moveHeroTo(next.posX, next.posY, true, 5);
					} else {
						moveHeroTo(base.posX, base.posY, true, 5);
					}
					bonusActive = true;
					hero.flags = 2;
				}
			}

			if (arrived) {
				bonusActive = false;
				setIdleFrame(hero);
				carried = null;
				heroPath = null;
				hero.flags = 1;
				animTicks = 30;
			}
		}

		if (hero.flags == 2) updateHeroPath();
		else if (hero.flags == 1) {
			animTicks++;
			if (animTicks > 30) {
				animTicks = 0;
				int px = catXFixed >> 8;
				int py = fixedY >> 8;
				hudLeft.posX = (short) px;
				hudLeft.posY = (short) py;

				heroPath = hudLeft;
				carried = SpatialItem.findNearestInRect(px, py, cameraX - centerX, cameraY - centerY + 12, cameraX + centerX, cameraY + centerY);

				if (carried != null) {
					moveHeroTo(carried.posX, carried.posY, true, 5);
					hero.flags = 3;
				}
			}
		}

		else if (hero.flags == 3) {
			animTicks++;
			if (animTicks > animLimit) setUnitFrame(hero);
			else updateHeroPath();
		}

		else if (hero.flags == 9) {
			// Refills stat 0 by 5 every eighth tick, capped at 100. Reaching 100 ends the refill
			// early.
			if (frameCounter++ > 6) {
				frameCounter = 0;
				stats[0] = stats[0] + 5 > 100 ? 100 : (short) (stats[0] + 5);

				if (stats[0] > 99) {
					focusIndex = -1;
					animating = false;
					animTicks = animLimit;
					hero.flags = 1;
				}
			}

			if (animTicks++ > animLimit) {
				hero.flags = 1;
				displayValue++;

				animating = false;
			}
		}


		// bits 22..25 of a zone's cell flags hold the zone type
		short otherZoneIndex = -1;
		if (chunkCount>=0){
			if(stats[0] < 1){
				if((cellFlags[chunkCount] >> 22 & 15) != 15) otherZoneIndex = findZoneOfType(15);
				else otherZoneIndex = -2;
			}else if(stats[1] < 1){
				if((cellFlags[chunkCount] >> 22 & 15) != 10) otherZoneIndex = findZoneOfType(10);
				else otherZoneIndex = -2;
			}else if(stats[3] < 1){
				if((cellFlags[chunkCount] >> 22 & 15) != 9) otherZoneIndex = findZoneOfType(9);
				else otherZoneIndex = -2;
			}
		}
		if(otherZoneIndex > -1 ){
			if( otherZoneIndex != chunkCount){
				if(exitLimit == -1000){
					exitLimit = chunkCount;
				}
				chunkCount = otherZoneIndex;
				refreshMode();
			}
		} else if (otherZoneIndex == -1 && exitLimit != -1000){
			chunkCount = exitLimit;
			exitLimit = -1000;
			refreshMode();
		}


		// The sprite position is written only after all fixed-point updates, so it always reflects
		// the final x0/y0.
		hero.posX = catXFixed >> 8;
		hero.posY = fixedY >> 8;
	}

    private short findZoneOfType(int headerId) {
        // Scans cellFlags for a cell whose bits[22..25] match headerId.
        int length = cellFlags.length;
        for (int index = 0; index < length; ++index) {
            int cell = cellFlags[index];
            // Type 0 matches any item; type n matches only when PetScreen.currentItem is n - 1.
            // The first matching index is returned, or -1 when none matches.
            int type = (cell >> 29) & 0x07;
            if (type != 0 && type - 1 != PetScreen.currentItem) {
                continue;
            }
            int header = (cell >> 22) & 0x0F;
            if (header == headerId) {
                return (short) index;
            }
        }
        return -1;
    }

    private void stepSpritesNear(Sprite[] sprites, int centerX, int centerY) {
        for (int i = sprites.length - 1; i >= 0; --i) {
            Sprite sprite = sprites[i];
            // Only visible sprites strictly within one screen width and height of the centre are
            // updated, a window twice the screen size.
            if (sprite.posX > centerX - screenWidth && sprite.posX < centerX + screenWidth &&
                    sprite.posY > centerY - screenHeight && sprite.posY < centerY + screenHeight &&
                    sprite.visible) {
                sprite.update();
            }
        }
    }

    private void updateGame2() {
        // ------------------------------------------------------------------
        // After horizonLimit frames, simulate a press of key code -6.
        if (!gameOver && delay2++ > horizonLimit) {
            delay2 = 0;
            ((MainCanvas) canvas).keyPressed(-6);
            return;
        }

        // ------------------------------------------------------------------
        // Tick active scripts (up to 4 simultaneous)
        int scriptCount = 0;

        // Scripts tick only while no menu is open, unless forceScripts is set. scriptCount
        // includes slots that finish this frame, and any nonzero count blocks the hero proximity
        // trigger below.
        if (labels == null || clearText) {
            for (int slot = 3; slot >= 0; --slot) {
                short scriptId = activeScripts[slot];
                if (scriptId >= 0) {
                    ++scriptCount;
                    if (runScript(scriptId)) {
                        // A true result ends the script and frees its slot.
                        activeScripts[slot] = -1;
                    }
                }
            }
        }

        // Cleared every frame, so a back request from the game-over view lasts a single frame.
        backRequested = false;
        if (endedScript) {
            endedScript = false;
            return;
        }

        if (labels != null) {
            updateMenu();
        }

        // ------------------------------------------------------------------
        // Game-over view
        if (gameOver) {
            moveCamera();
            Sprite.updateAll(cutsceneSprites);
            int scrollX2 = cameraX - (screenWidth >> 1);
            int scrollY2 = cameraY - (screenHeight >> 1);
            camera.scroll(scrollX2, scrollY2);
            if ((inputFlags & 256) != 0) {
                backRequested = true;
                inputFlags = 0;
            }
            return;
        }

        // ------------------------------------------------------------------
        // Normal gameplay — only when no menu is open
        if (labels == null) {
            updateGame();

            if (carrying) updateLeader(carrying);

            // Periodic stat change
            if (frameCounter++ > horizonY && bonusTimer <= 0) {
                frameCounter = 0;
                if (MainCanvas.pendingCount != canvas.baseFrame) {
                    // Each stat is floored at 0, so 3 with a delta of -5 gives 0. stats[2] is left
                    // unchanged here.
                    stats[0] = (short) ((stats[0] + statDeltas[0]) < 0 ? 0 : (stats[0] + statDeltas[0]));
                    stats[1] = (short) ((stats[1] + statDeltas[1]) < 0 ? 0 : (stats[1] + statDeltas[1]));
                    stats[3] = (short) ((stats[3] + statDeltas[3]) < 0 ? 0 : (stats[3] + statDeltas[3]));
                }
            }

            // While carrying and not animating, collisions are scanned for backdrop instead of the
            // hero.
            if (carrying && !animating) {
                scanCollisions(backdrop, deltaX, deltaY, false);
            } else {
                scanCollisions(hero, heroTargetX, heroTargetY, bonusActive || (hero.flags & 1) != 0);
            }
            // A door into a mini-game has loaded a room without the pet sprite.
            if (phase != 0) return;

            backdrop.update();
            hero.update();
            base.update();
            if (phase == 11) return;

            if (rightSprite != null) rightSprite.update();
            arrowSprite.update();

            stepSpritesNear(buttons, cameraX, cameraY);
            stepSpritesNear(backgroundSprites, cameraX, cameraY);

            // ------------------------------------------------------------------
            // Player input: move base
            int prevX = base.posX;
            int prevY = base.posY;

            if ((inputFlags & 1) != 0) {
                base.posY -= framesPerStep;
                if (base.posY < boundTop) base.posY = boundTop;
            } else if ((inputFlags & 2) != 0) {
                base.posY += framesPerStep;
                if (base.posY > boundBottom - 1) base.posY = boundBottom - 1;
            }

            if ((inputFlags & 4) != 0) {
                base.posX -= framesPerStep;
            } else if ((inputFlags & 8) != 0) {
                base.posX += framesPerStep;
            }

            // ------------------------------------------------------------------
            // Camera tracking: scroll camera when player approaches screen edge
            int rawDeltaX = base.posX - cameraX;
            int rawDeltaY = base.posY - cameraY;
            int halfW = screenWidth >> 1;
            int halfH = screenHeight >> 1;

            int moveRight = 0;
            int moveLeft = 0;
            int moveDown = 0;
            int moveUp = 0;
            boolean scrolled = false;

            if (rawDeltaX - boundRight < -halfW) {
                // Near the left edge of the viewport
                if (base.posX > boundLeft2) {
                    moveLeft = framesPerStep;
                    scrolled = true;
                } else {
                    base.posX = prevX;  // at left bound, undo
                }
            } else if (rawDeltaX + boundLeft > halfW) {
                // Near the right edge of the viewport
                if (base.posX + framesPerStep < (this.boundRight2 - boundLeft)) {
                    moveRight = framesPerStep;
                    scrolled = true;
                } else {
                    base.posX = prevX;  // at right bound, undo
                }
            }

            // At the top limit, moveUp becomes prevY - boundTop and base is placed boundBottom2
            // below boundTop, without marking a scroll. The bottom case mirrors this with
            // bottomInset.
            if (rawDeltaY - boundBottom2 <= -halfH) {
                // Near the top edge of the viewport
                if (base.posY > boundTop) {
                    moveUp = framesPerStep;
                    scrolled = true;
                } else {
                    moveUp = prevY - boundTop;
                    base.posY = boundTop + boundBottom2;
                }
            } else if (rawDeltaY + bottomInset >= halfH) {
                // Near the bottom edge of the viewport
                if (base.posY + bottomInset < boundBottom - 1) {
                    moveDown = framesPerStep;
                    scrolled = true;
                } else {
                    moveDown = (boundBottom - 1) - prevY;
                    base.posY = (boundBottom - 1) - bottomInset;
                }
            }

            // ------------------------------------------------------------------
            // Collision probe: check four corners of base against tile flags
            int tileFlag = camera.sampleFlags(base.posX - 8, base.posY - 8);

            if (tileFlag == 0) {
                tileFlag = camera.sampleFlags(base.posX + 8, base.posY - 8);
            }
            if (tileFlag == 0) {
                tileFlag = camera.sampleFlags(base.posX - 8, base.posY + 8);
            }
            if (tileFlag == 0) {
                tileFlag = camera.sampleFlags(base.posX + 8, base.posY + 8);
            }

            // Tile flag > 1 = hard solid — undo the scroll move
            if (tileFlag > 1) {
                if (moveLeft != 0 || moveRight != 0) base.posX = prevX;
                if (moveUp != 0 || moveDown != 0) base.posY = prevY;
                moveLeft = moveRight = moveUp = moveDown = 0;
                scrolled = false;
            }
            // alerted starts from the scroll result. It is also set when the active entity
            // (backdrop while carrying, hero otherwise) lies outside the same edge margins.
            alerted = scrolled;

            // ------------------------------------------------------------------
            // Determine alert state from which entity is "active"
            int entityDeltaX;
            int entityDeltaY;
            if (carrying) {
                entityDeltaX = backdrop.posX - cameraX;
                entityDeltaY = backdrop.posY - cameraY;
            } else {
                entityDeltaX = hero.posX - cameraX;
                entityDeltaY = hero.posY - cameraY;
            }

            int screenHalfW = screenWidth >> 1;
            int screenHalfH = screenHeight >> 1;

            if (entityDeltaX - boundRight < -screenHalfW) {
                alerted = true;
            } else if (entityDeltaX + boundLeft > screenHalfW) {
                alerted = true;
            }

            if (entityDeltaY - boundBottom2 < -screenHalfH) {
                alerted = true;
            } else if (entityDeltaY + bottomInset > screenHalfH) {
                alerted = true;
            }

            // ------------------------------------------------------------------
            // Proximity check against background sprites
            int nearAnim = 0;
            int focusAnim = -1;

            // The scan runs from the last cell down, so when several sprites contain base, the
            // lowest index sets focusAnim and nearAnim.
            for (int i = cellFlags.length - 1; i >= 0; --i) {
                int cell = cellFlags[i];
                int mapId = (cell >> 26) & 0x07;
                if (mapId != MainCanvas.pendingCount) continue;
                if ((cell & 0x3FF800) == 0) continue;

                Sprite sprite = backgroundSprites[cell & 0x7FF];
                int animFlag = 0;
                if (i == focusRow) animFlag = 1;

                if (sprite.containsPoint(base.posX, base.posY)) {
                    animFlag = 1;
                    focusAnim = cell;
                    // Header id 0..5 selects animation 4, others animation 2
                    nearAnim = ((cell >> 22) & 0x0F) <= 5 ? 4 : 2;
                }

                if (!sprite.isPlaying(animFlag) && sprite.animId != 2 && !sprite.isPlaying(3)) {
                    sprite.setAnimation(animFlag);
                }
            }

            // Hero proximity trigger (if no background sprite was hit and no script ran)
            int heroAnim = 0;
            // The hero reacts only when no background sprite was hit, pendingCount is 0 or
            // canvas.baseFrame, and no script slot was occupied this frame.
            if (nearAnim == 0 &&
                    (MainCanvas.pendingCount == 0 || MainCanvas.pendingCount == canvas.baseFrame) &&
                    hero.containsPoint(base.posX, base.posY) && scriptCount == 0) {
                nearAnim = 5;
                heroAnim = 1;
            }

            // ------------------------------------------------------------------
            // Fire: interact / drop item
            boolean aHeld = (inputFlags & 16) != 0;

            // canGrab latches the fire button. It is cleared here and set again only when fire is
            // released, so holding fire acts once.
            if ((tileFlag == 0 || nearAnim != 0) && canGrab && aHeld && hero.flags != 9) {
                canGrab = false;
                animating = false;

                if (heroAnim != 0) {
                    base.colorKey = 11;
                } else {
                    boolean canUseAction = true;

                    boolean stat0Empty = stats[0] < 1;
                    boolean stat1Empty = stats[1] < 1;
                    boolean stat3Empty = stats[3] < 1;

                    // While any of stats 0, 1 or 3 is below 1, a target with nearAnim 2 can be
                    // used only for headers 9, 10 and 15. Other nearAnim values still pass.
                    if (stat0Empty || stat1Empty || stat3Empty) {
                        if (nearAnim == 2) {
                            int headerIdx = (focusAnim >> 22) & 0x0F;
                            canUseAction = (headerIdx == 15 || headerIdx == 10 || headerIdx == 9);
                        }
                    }

                    if (!canUseAction) {
                        if (MainCanvas.pendingCount != canvas.baseFrame) {
                            setText(PetScreen.strings[74]);
                        }
                    } else {
                        bonusActive = false;
                        lastHit = focusAnim;

                        boolean doorAction = focusAnim != -1 && ((focusAnim >> 22) & 0x0F) == 15;

                        if (!carrying || doorAction) {
                            int targetX = base.posX;
                            int targetY = base.posY;

                            if (tileFlag > 0) {
                                // Step vertically until the target is off blocked tiles
                                int pushDir = -4;
                                if (backdrop.posY > targetY || MainCanvas.pendingCount == 0) {
                                    pushDir = 4;
                                }

                                // The loop ends only on a tile whose flags are 0, moving 4 pixels
                                // per step. It moves down when backdrop lies below the target or
                                // pendingCount is 0.
                                targetY += pushDir;
                                while (camera.sampleFlags(targetX, targetY) > 0) {
                                    targetY += pushDir;
                                }
                            }

                            if (doorAction) {
                                Sprite doorSprite = backgroundSprites[focusAnim & 0x7FF];
                                selected = doorSprite;
                                targetX = doorSprite.posX;
                                targetY = doorSprite.posY + doorSprite.getTop() / 2;
                                animating = true;
                            }

                            carried = null;
                            int previousSlide = this.slideSpeed;
                            int previousAim = this.aimY;
                            moveHeroTo(targetX, targetY, true, frameIndex > 0 ? 5 : 25);
                            // slideSpeed and aimY are read at 1/64 scale, so a slideSpeed of 320
                            // probes 5 pixels ahead of the hero.
                            int probeX = hero.posX + (this.slideSpeed >> 6);
                            int probeY = hero.posY + (this.aimY >> 6);
                            // Move again with the previous values if the probed tile has bit 0 set
                            if (((tileFlag = camera.sampleFlags(probeX, probeY)) & 1) != 0) {
                                setSpriteFrame(hero, previousSlide, previousAim, frameIndex > 0 ? 5 : 25);
                            }
                            hero.flags = 2;
                        } else {
                            // Carrying: move the carried sprite to the target position
                            int targetX = base.posX;
                            int targetY = base.posY;

                            if (tileFlag > 0) {
                                int pushDir = -4;
                                if (backdrop.posY > targetY || MainCanvas.pendingCount == 0) {
                                    pushDir = 4;
                                }

                                targetY += pushDir;
                                while (camera.sampleFlags(targetX, targetY) > 0) {
                                    targetY += pushDir;
                                }
                            }

                            // enemy holds backdrop only for this call and is null afterwards.
                            enemy = backdrop;
                            moveLeaderTo(targetX, targetY, true, 5);
                            enemy = null;
                            dropTarget = null;
                            backdrop.flags = 2;
                        }

                        bounceX = -1;
                        bounceY = -1;
                    }
                }
                // Set even when the action was refused, so any fire press that passed the checks
                // above requests animation 1.
                nearAnim = 1;
            }

            // ------------------------------------------------------------------
            // Fire held: trigger the first center sprite under the cursor
            if (aHeld) {
                // Only the first centre sprite under base that is not already on animation 1 is
                // switched, once per frame while fire is held.
                int btnIdx = 0;
                while (btnIdx < centerSprites.length) {
                    Sprite btn = centerSprites[btnIdx];
                    if (!btn.containsPoint(base.posX, base.posY) || btn.animId == 1) {
                        btnIdx++;
                        continue;
                    }
                    centerSprites[btnIdx].setAnimation(1);
                    break;
                }
            } else {
                canGrab = true;
            }

            if (tileFlag != 0 && nearAnim == 0) nearAnim = 3;
            // hasMoved changes only while fire is held.
            if (aHeld) hasMoved = (focusAnim != -1);
            if (!base.isPlaying(nearAnim) && !base.isPlaying(1)) {
                base.setAnimation(nearAnim);
            }

            // ------------------------------------------------------------------
            // Apply camera scroll (clamped to level bounds)
            if (moveLeft != 0) {
                cameraX -= moveLeft;
                if (cameraX < cameraMinX) cameraX = cameraMinX;
            } else if (moveRight != 0) {
                cameraX += moveRight;
                if (cameraX > cameraMaxX) cameraX = cameraMaxX;
            }

            // The clamps run in order, so cameraMinY overrides the top limit when it is larger,
            // and bottomEdge overrides the bottom limit when it is smaller.
            if (moveUp != 0) {
                cameraY -= moveUp;
                // clamp top
                if (cameraY < boundTop + halfH) cameraY = boundTop + halfH;
                if (cameraY < cameraMinY) cameraY = cameraMinY;
            } else if (moveDown != 0) {
                cameraY += moveDown;
                // clamp bottom
                if (cameraY > boundBottom - halfH - 1) cameraY = boundBottom - halfH - 1;
                if (cameraY > bottomEdge) cameraY = bottomEdge;
            }

            // Reset delay once it exceeds 1000
            if (delay > 1000) delay = framesPerStep;

            // ------------------------------------------------------------------
            // Apply camera to tile map
            camera.scroll(cameraX - halfW, cameraY - halfH);
        }
    }

    private final void updatePhase() {
        // ------------------------------------------------------------------
        // State 2: hero runs toward baseX, enemy follows its own path
        if (state == 2) {
            hero.update();
            if (enemy != null) enemy.update();

            Sprite.updateAll(buttons);
            Sprite.updateAll(backgroundSprites);

            Sprite visibleHill = null;

            if (enemy != null && mode != 2) {
                int approachOffset = 0;

                // Once the camera is within 10 of baseX, the trigger point pulls back by the
                // hero's distance to baseX plus 10.
                if (cameraX >= baseX - 10) {
                    approachOffset = Math.abs(baseX - hero.posX) + 10;
                }
                // enemy.posX - -5 is enemy.posX + 5, the point used for every enemy comparison
                // here. In mode2 4, with the enemy ahead of the hero, the trigger moves a screen
                // width further right.
                if (mode2 == 4 && enemy.posX - -5 > hero.posX) {
                    approachOffset = -screenWidth;
                }

                if (enemy.posX - -5 >= (baseX - 10 - approachOffset)) {
                    if (enemy.flags != 1) {
                        int walkAnim = mode2 == 4 ? 1 : 2;
                        enemy.flags = 1;
                        enemy.setAnimation(walkAnim);
                        enemy.update();

                        // When the enemy reaches its trigger, the run ends if the hero has caught
                        // up or shows animation 2.
                        if (hero.posX >= enemy.posX - -5 || hero.animId == 2) {
                            state = 3;
                            return;
                        }
                    }
                } else {
                    cursorX++;
                    if (cursorX > cursorY) {
                        cursorX = 0;
                        if (enemy.flags != 2) {
                            int standAnim = mode2 == 4 ? 7 : 17;
                            enemy.flags = 2;
                            enemy.setAnimation(standAnim);
                            enemy.update();
                            cursorY = 5;
                        }
                    }

                    // Enemy position in 8.8 fixed point
                    companionPixelX += mode2 == 4 ? 2415 : 2505;
                    enemy.posX = companionPixelX >> 8;

                    // companionPixelY is an index into coordBuffer. Each entry keeps its x in bits
                    // 0..13, a side in bit 20 and a choiceSprites index in bits 21..25.
                    int curveEntry = coordBuffer[companionPixelY];
                    int curveX = curveEntry & 0x3FFF;

                    if (curveX - (enemy.posX - -5) < 70) {
                        int side = (curveEntry >> 20) & 1;
                        // Turns happen only from flags 2 and advance companionPixelY to the next
                        // entry. Flags 16 stops a turn from repeating until the enemy stands
                        // again.
                        if (enemy.flags == 2) {
                            cursorX = 0;
                            companionPixelY++;
                            enemy.flags = 16;

                            if (side == 1) {
                                cursorY = 9;
                                int turnAnim = mode2 == 4 ? 8 : 22;
                                enemy.setAnimation(turnAnim);
                            }
                            if (side == 0) {
                                cursorY = 10;
                                int turnAnim = mode2 == 4 ? 7 : 37;
                                enemy.setAnimation(turnAnim);
                            }
                            enemy.update();
                        }
                    }
                }
            }

            if (cameraX < baseX) {
                // Still scrolling
                depth++;
                gateX++;
                // gateX counts frames of the current move and stays within 0..countdown. countdown
                // must therefore stay below the lengths of the tables it indexes: 13 for
                // curveDeltas and 12 for rowHeights.
                if (gateX > countdown) {
                    gateX = 0;
                    // buffer[direction] counts hits. In mode 0 a third hit sets baseX to 0, which
                    // ends the run once cameraX is not below 0, and state 3 then sets facingRight
                    // to false.
                    if (mode == 0 && buffer[direction] > 2) baseX = 0;
                    if (hero.animId != 17) {
                        chasing = false;
                        hero.setAnimation(17);
                        hero.update();
                        countdown = 5;
                    }
                }
                if (hero.animId == 45) {
                    byte shake = curveDeltas[gateX];
                    // Camera and hero move by the same step, so the hero keeps its place on
                    // screen. The stumble steps for gateX 1..10 add up to 65 pixels, against 100
                    // at the default 10.
                    cameraX += shake;
                    hero.posX += shake;
                } else if (chasing) {
                    byte chaseStep = rowHeights[gateX];
                    cameraX += chaseStep;
                    hero.posX += chaseStep;
                } else {
                    cameraX += 10;
                    hero.posX += 10;
                }

                // Position alert indicator ahead of hero
                alertSprite.posX = hero.posX + 50;
                alertSprite.posY = hero.posY;
                alertSprite.update();

                visibleHill = null;
                int panelRight = cameraX - (screenWidth >> 1);

                // Scan coordBuffer for the next entry in view
                boolean noMoreEnemies = true;
                hitDelay = chargeLevel;
                // The limit is the left screen edge plus one and a half screens, which equals
                // cameraX + screenWidth. With cameraX 300 and screenWidth 240 it is 540.
                int scanLimit = panelRight + screenWidth * 3 / 2;

                // The scan starts at chargeLevel. The first entry between hero.posX - 20 and the
                // limit decides the alert and the visible choice sprite. The loop stops after
                // reading an entry beyond the limit, or at pathLength.
                for (int scanX = 0; scanX < scanLimit && hitDelay < pathLength; ) {
                    scanX = coordBuffer[hitDelay] & 0x3FFF;
                    if (scanX < scanLimit && scanX > hero.posX - 20) {
                        int proximity = scanX - (hero.posX - 20);
                        int humanDirection = -(coordBuffer[hitDelay] >> 20 & 1);
                        noMoreEnemies = false;

                        if (proximity < 120) {
                            int pattern = coordBuffer[hitDelay] >> 21 & 31;
                            visibleHill = choiceSprites[pattern];
                            visibleHill.posX = scanX;
                            if (!alertSprite.visible) {
                                alertSprite.visible = true;
                                if (-humanDirection == 1) {
                                    alertSprite.setAnimation(0);
                                } else {
                                    alertSprite.setAnimation(1);
                                }
                                alertSprite.update();
                            }
                        } else {
                            alertSprite.visible = false;
                        }
                        break;
                    }
                    hitDelay = (short) (hitDelay + 1);
                }
                if (noMoreEnemies) {
                    alertSprite.visible = false;
                }

                // Check collision with the visible choice sprite
                if (visibleHill != null && visibleHill.collidesWith(hero) && hero.animId != 45) {
                    chasing = false;
                    gateX = 0;
                    hero.setAnimation(45);
                    hero.update();
                    countdown = 10;

                    int score = hero.maskIndex;
                    // maskIndex steps from 0 to 10 to 11 and then stays at 11.
                    if (score == 0) {
                        hero.maskIndex = 10;
                    } else if (score == 10) {
                        hero.maskIndex = 11;
                    }
                    buffer[direction]++;
                }

                // Input while running
                if (hero.animId == 17) {
                    // Exact comparisons ignore combined keys. Input is consumed only while
                    // animation 17 plays.
                    if (inputFlags == 1) {
                        chasing = true;
                        gateX = 0;
                        hero.setAnimation(22);
                        hero.update();
                        countdown = 9;
                    } else if (inputFlags == 2) {
                        gateX = 0;
                        hero.setAnimation(37);
                        hero.update();
                        countdown = 10;
                    }
                    inputFlags = 0;
                }

                // Record progress and update cursorX2
                buffer[direction + 1] = (byte) hitDelay;

                // cursorX2 never decreases here. With chargeLevel 3, buffer[0] 1, statDeltas[4] 2
                // and baseY2 10, it becomes at least 10 + (4 - 1) * 2 = 16.
                if (hero.posX - 15 > (coordBuffer[chargeLevel] & 0x3FFF)) {
                    int advance = chargeLevel > 0 ? chargeLevel + 1
                            : (hero.posX > (coordBuffer[0] & 0x3FFF) ? 1 : 0);
                    byte spd = statDeltas[4];
                    int newSpeed = advance - buffer[0];
                    newSpeed = baseY2 + newSpeed * spd;
                    cursorX2 = newSpeed > cursorX2 ? newSpeed : cursorX2;
                }

                int halfW = screenWidth >> 1;
                int halfH = screenHeight >> 1;
                camera.scroll(cameraX - halfW, cameraY - halfH);
                return;
            }

            // ------------------------------------------------------------------
            // Reached destination — play idle and evaluate outcome
            hero.setAnimation(2);
            hero.update();

            if (mode == 1 || mode == 3 || mode == 12) {
                // These modes wait until the enemy has flags 1
                if (enemy.flags == 1) state = 3;
            } else {
                state = 3;
            }
            return;
        }

        // ------------------------------------------------------------------
        // Arrival: evaluate outcome, update stats, set facingRight
        if (state == 3) {
            alertSprite.visible = false;

            if (enemy != null) {
                int idleAnim = mode2 == 4 ? 1 : 2;
                enemy.setAnimation(idleAnim);
                enemy.update();
            }
            hero.setAnimation(2);
            hero.update();

            // Determine outcome from mode
            switch (mode) {
                case 0:
                    facingRight = buffer[direction] < 3;
                    break;
                case 1:
                case 3:
                    if (enemy != null) {
                        int threshold = mode2 == 4 ? 25 : 0;
                        facingRight = hero.posX + threshold >= enemy.posX - -5;
                    }
                    break;
                case 2:
                    enemy.setAnimation(14);
                    enemy.update();
                    facingRight = cameraX > baseX;
                    break;
            }

            // Apply stat deltas
            byte delta = statDeltas[0];
            stats[0] = (short) ((stats[0] + delta) < 0 ? 0 : (stats[0] + delta));

            delta = statDeltas[1];
            stats[1] = (short) ((stats[1] + delta) < 0 ? 0 : (stats[1] + delta));

            delta = statDeltas[2];
            // A win adds a quarter of the delta and a loss subtracts all of it. With delta 10 that
            // is +2 or -10; with -10 a win adds -10 >> 2 = -3. The result is then clamped to
            // 0..100.
            stats[2] += facingRight ? delta >> 2 : -delta;
            stats[2] = stats[2] < 0 ? (short) 0 : (stats[2] > 100 ? (short) 100 : stats[2]);

            delta = statDeltas[3];
            stats[3] = (short) ((stats[3] + delta) < 0 ? 0 : (stats[3] + delta));

            // stats[4] changes only while it is at most 100. The slot is 5 on a win, 7 on a loss
            // and 9 in mode 3, shifted by combo / 2, so combo 2 or 3 reads one slot further.
            if (stats[4] < 101) {
                int happinessSlot = 5 + (facingRight ? 0 : 2);
                if (mode == 3) happinessSlot = 9;
                stats[4] += statDeltas[happinessSlot + (combo >> 1)];
                stats[4] = stats[4] < 0 ? (short) 0 : (stats[4] > 100 ? (short) 100 : stats[4]);
            }

            // Restore mode and continue
            mode = difficulty2;
            nextSequence();
            return;
        }

        // ------------------------------------------------------------------
        // State 5: wait for fire
        if (state == 5) {
            hero.update();
            if (enemy != null) enemy.update();

            // The test reduces to bit 16 alone, so bit 256 without fire does not restart.
            if ((inputFlags & 16 | inputFlags & 256) != 0 && (inputFlags & 16) != 0) {
                restartLevel();
            }
        }
    }
    
    private final void updateModeA()
    {
        if(state == 2)
        {
            enemy.update();
            if(inputFlags != 0)
                {
                int i = lastKey - 48;
                if(i == 5 || (inputFlags & 16) != 0)
                {
                    coords2[0]++;
                    coords2[1]++;
                }
                inputFlags = 0;
            }
            
            // A positive cursorX is a running timer, and zero or less means idle. The
            // post-increment compares the old value. Once the timer passes cursorY, the queued
            // chargeLevel animation plays and the timer is switched off.
            if(cursorX > 0 && cursorX++ > cursorY)
            {
                cursorX = -1;
                enemy.setAnimation(chargeLevel);
            }
            
            if(--beatTimer < 0)
            {
                int i = 0;
                beatTimer = levelParams[1] >> 1;
                // The hit counters are cleared on alternate beats, so the larger one covers
                // roughly the last two beats.
                if(coords2[0] > coords2[1])
                    i = coords2[0];
                else
                    i = coords2[1];
                
                coords2[queuedCount] = 0;
                queuedCount = 1 - queuedCount;
                
                byte b = 0;
                byte b1 = 0;
                // levelParams[2..4] are tier thresholds tested in ascending order. The tier chosen
                // selects the hud speed (5..8), the meter change (9..12) and the bonus (13..16).
                if(i < levelParams[2])
                {
                    pathLength = (short)levelParams[5];
                    b = levelParams[9];
                    b1 = levelParams[13];
                } else
                if(i < levelParams[3])
                {
                    pathLength = (short)levelParams[6];
                    b = levelParams[10];
                    b1 = levelParams[14];
                } else
                if(i < levelParams[4])
                {
                    pathLength = (short)levelParams[7];
                    b = levelParams[11];
                    b1 = levelParams[15];
                } else
                {
                    pathLength = (short)levelParams[8];
                    b = levelParams[12];
                    b1 = levelParams[16];
                }
                
                cursorX2 += b1;
                stats[2] += b;
                if(stats[2] > 100)
                    stats[2] = 100;
                else
                if(stats[2] < stats[7])
                    stats[2] = stats[7];
                
                int k = meterLevel;
                // Integer division maps the meter to 0..10. For example, 55 * 10 / 100 gives 5.
                meterLevel = (stats[2] * 10) / maxMeter;
                
                if(meterLevel != k)
                {
                    // find the index of the meterLevel-th non-negative note key
                    int j1 = 0;
                    // If fewer than meterLevel + 1 keys are non-negative, the loop ends with j1
                    // equal to the count of non-negative keys.
                    for(int j = 0; j < noteKeys.length; j++)
                    {
                        if(noteKeys[j] < 0)
                            continue;
                        
                        if(j1 == meterLevel)
                        {
                            j1 = j;
                            break;
                        }
                        
                        j1++;
                    }
                    
                    boolean flag1 = false;
                    // A negative neighbour in the direction of travel marks a transition. Going up
                    // checks the previous entry, going down checks the next.
                    if(meterLevel > k)
                    {
                        if(j1 > 0 && noteKeys[j1 - 1] < 0)
                            flag1 = true;
                    } else
                    {
                        if(j1 < noteKeys.length - 2 && noteKeys[j1 + 1] < 0)
                            flag1 = true;
                    }
                    
                    int animation;
                    if(flag1)
                    {
                        byte b2 = 0;
                        if(meterLevel > k)
                            b2 = noteKeys[j1 - 1];
                        else
                            b2 = noteKeysNext[j1 + 1];
                        
                        // noteTable holds triples of key, timer start and timer limit. The
                        // transition animation -b2 plays now, and the target key plays when the
                        // timer set here expires. With no matching triple the timer is left as it
                        // was.
                        for(int l = 0; l < noteTable.length; l += 3)
                        {
                            if(noteTable[l] != b2)
                                continue;
                            
                            cursorX = noteTable[l + 1];
                            cursorY = noteTable[l + 2];
                            break;
                        }
                        
                        chargeLevel = (short)noteKeys[j1];
                        animation = -b2;
                    } else
                    {
                        animation = noteKeys[j1];
                    }
                    
                    enemy.setAnimation(animation);
                    enemy.update();
                }
            }
            
            if(pathLength > 0 && --speedDivisor <= 0)
            {
                hudSprite.update();
                speedDivisor = pathLength;
            }
            
            if(--depth < 2)
            {
                state = 3;
                hudSprite.visible = false;
                inputFlags = 0;
            }
        } else
        if(state == 3)
        {
            animLimit = 2;
            animTicks = 0;
            state = 5;
            hudSprite.visible = false;
            
            byte b = 0;
            b = statDeltas[4];
            cursorX2 += direction * b;
            b = statDeltas[0];
            // Stats are floored at 0 here, with no upper clamp.
            stats[0] = ((stats[0] + b) < 0) ? ((short)0) : ((short)(stats[0] + b));
            b = statDeltas[1];
            stats[1] = ((stats[1] + b) < 0) ? ((short)0) : ((short)(stats[1] + b));
            b = statDeltas[3];
            stats[3] = ((stats[3] + b) < 0) ? ((short)0) : ((short)(stats[3] + b));
            facingRight = stats[2] > 75;
            System.out.println(" Cuddle end!  win = " + facingRight);
            nextSequence();
        } else
        if(state == 5)
        {
            enemy.update();
            // & binds tighter than |, so this tests bit 16 or bit 256. With animLimit 2, input is
            // accepted from the fourth tick on.
            if(animTicks++ > animLimit && (inputFlags & 16 | inputFlags & 256) != 0)
            {
                lastBonus = 2;
                restartLevel();
            }
        }
    }

    private final void updateModeB()
    {
        if(state == 2)
        {
            --depth;
            // Adding 3 lifts the button count to at least 3, so line 351 stops spawning. The end
            // checks then wait for buttons already falling to be removed.
            if(depth == (pauseDelays[difficulty2] + 10))
                direction += 3;
            if(depth < 3 && direction - 3 <= 0)
                state = 3;
            
            // positions are kept in 8.8 fixed point
            if(hero.flags == 2)
            {
                hero.update();
                catXFixed += slideSpeed * catDir;
                hero.posX = catXFixed >> 8;
                if(++animTicks > animLimit)
                {
                    catDir = 0;
                    hero.flags = 1;
                    hero.posX = coordBuffer[hitDelay];
                    catXFixed = hero.posX << 8;
                }
            }
            // Lane index hitDelay stays within 0..pathLength-1. Input 4 steps down one lane and
            // input 8 steps up.
            if(hero.flags == 1)
            {
                if(inputFlags != 0)
                {
                    if(inputFlags == 4)
                    {
                        hitDelay--;
                        if(hitDelay >= 0)
                        {
                            catDir = -1;
                            hero.setAnimation(1);
                            hero.flags = 2;
                            animTicks = 0;
                            animLimit = 5;
                        } else
                        {
                            hitDelay = 0;
                        }
                    }
                    if(inputFlags == 8)
                    {
                        hitDelay++;
                        if(hitDelay < pathLength)
                        {
                            catDir = 1;
                            hero.setAnimation(0);
                            hero.flags = 2;
                            animTicks = 0;
                            animLimit = 5;
                        } else
                        {
                            hitDelay = (short)(pathLength - 1);
                        }
                    }
                }
            } else
            if(inputFlags != 0 && inputFlags != 8 && inputFlags != 4)
            {
                 inputFlags = 0;
                 lastKey = 0;
            }
            
            if(enemy.flags == 2)
            {
                companionPixelX += bossSpeed * bossDir;
                enemy.posX = companionPixelX >> 8;
                if(++cursorX > cursorY)
                {
                    enemy.flags = 16;
                    enemy.posX = coordBuffer[chargeLevel] + 28;
                    companionPixelX = enemy.posX << 8;
                    cursorX = 0;
                    if(direction < 3 && stats[1] != 100)
                    {
                        cursorY = 7;
                        enemy.setAnimation(1);
                        enemy.update();
                    } else
                    {
                        enemy.flags = 1;
                        if(direction <= 0 && stats[1] == 100)
                            state = 3;
                    }
                }
            } else
            if(enemy.flags == 16)
            {
                enemy.update();
                if(++cursorX > cursorY)
                {
                    enemy.flags = 1;
                    enemy.setAnimation(0);
                    enemy.update();
                    
                    byte b = 0;
                    // This picks the highest-numbered hidden button. If none is hidden, slot 0 is
                    // reused.
                    for(byte b1 = 0; b1 < 3; b1++)
                        if(!buttons[b1].visible)
                            b = b1;
                            
                    direction += 1;
                    // The button x is the lane x plus 28 plus 1. Line 418 subtracts both to
                    // compare with the hero's lane.
                    buttons[b].posX = enemy.posX + 1;
                    buttons[b].posY = enemy.posY + 14;
                    // each button uses a pair after pathLength: fixed-point y and remaining ticks
                    coordBuffer[(b << 1) + pathLength] = buttons[b].posY << 8;
                    coordBuffer[(b << 1) + 1 + pathLength] = pauseDelays[difficulty2];
                    buttons[b].flags = 2;
                    buttons[b].setAnimation(0);
                    buttons[b].update();
                    buttons[b].visible = true;
                }
            } else
            if(enemy.flags == 1)
            {
                // If the pick equals the current lane, it moves one step against the last travel
                // direction. Travel takes distance times moveDelays ticks, e.g. 2 lanes at
                // difficulty 0 take 16 ticks.
                int i = nextRandom(4) % 5;
                if(i == chargeLevel)
                    i -= bossDir;
                cursorY = Math.abs(chargeLevel - i) * colorPairs[difficulty2];
                cursorX = 0;
                enemy.flags = 2;
                if(chargeLevel < i)
                    bossDir = 1;
                if(chargeLevel > i)
                    bossDir = -1;
                chargeLevel = (short)i;
            }
            
            for(int j = 0; j < 3; j++)
            {
                int k = 0;
                if(buttons[j].visible)
                {
                    buttons[j].update();
                    if(buttons[j].flags == 2)
                    {
                        coordBuffer[(j << 1) + pathLength] += baseY;
                        buttons[j].posY = coordBuffer[(j << 1) + pathLength] >> 8;
                        coordBuffer[(j << 1) + 1 + pathLength]--;
                        if(coordBuffer[(j << 1) + 1 + pathLength] == 0)
                        {
                            // A catch is within 20 pixels of the hero's x. A miss with k between
                            // -10 and 70 costs stats[3] and steps maskIndex from 0 to 10 to 11.
                            if(Math.abs(k = hero.posX - ((buttons[j].posX - 1) - 28)) < 20)
                            {
                                byte b = 0;
                                b = statDeltas[1];
                                stats[1] = ((stats[1] + b) > 100) ? ((short)100) : ((short)(stats[1] + b));
                                cursorX2 += statDeltas[4];
                                buttons[j].flags = 16;
                                buttons[j].setAnimation(1);
                                buttons[j].update();
                                coordBuffer[(j << 1) + 1 + pathLength] = 7;
                            } else
                            {
                                buttons[j].flags = 9;
                                coordBuffer[(j << 1) + 1 + pathLength] = 1;
                                if(Math.abs(k - 20 - 10) < 40)
                                {
                                    byte b = 0;
                                    b = statDeltas[3];
                                    stats[3] = (stats[3] + b < 0) ? (short)0 : (short)(stats[3] + b);
                                    if(hero.maskIndex == 10)
                                        hero.maskIndex = 11;
                                    else
                                        if(hero.maskIndex == 0)
                                        hero.maskIndex = 10;
                                }
                            }
                        }
                    } else
                    if(buttons[j].flags == 9)
                    {
                        // 1792 is 7 pixels per tick in 8.8 fixed point.
                        coordBuffer[(j << 1) + pathLength] += 1792;
                        buttons[j].posY = coordBuffer[(j << 1) + pathLength] >> 8;
                        coordBuffer[(j << 1) + 1 + pathLength]--;
                        if(coordBuffer[(j << 1) + 1 + pathLength] == 0)
                        {
                            buttons[j].flags = 16;
                            buttons[j].setAnimation(1);
                            buttons[j].update();
                            coordBuffer[(j << 1) + 1 + pathLength] = 7;
                        }
                    } else
                    if(buttons[j].flags == 16)
                    {
                        coordBuffer[(j << 1) + 1 + pathLength]--;
                        if(coordBuffer[(j << 1) + 1 + pathLength] == 0)
                        {
                            buttons[j].visible = false;
                            direction--;
                            if(stats[1] == 100 && direction == 0)
                                state = 3;
                            if(depth < 5 && direction - 3 <= 0)
                                state = 3;
                        }
                    }
                }
            }        
        } else        
        if(state == 3)
        {
            facingRight = stats[0] > 75;
            animLimit = 2;
            animTicks = 0;
            
            byte b = 0;
            b = statDeltas[0];
            stats[0] = (stats[0] + b < 0) ? (short)0 : (short)(stats[0] + b);
            b = statDeltas[2];
            // The earlier flag chooses the stats[2] change: a quarter gain if stats[0] was above
            // 75, otherwise a full loss. With 20 that is +5 or -20. The flag is then reused for
            // the result.
            stats[2] += facingRight ? (b >> 2) : -b;
            stats[2] = (stats[2] < 0) ? (short)0 : (stats[2] > 100) ? (short)100 : stats[2];
            facingRight = stats[1] > 90 && stats[3] > 50;
            hero.flags = 0;
            hero.update();
            state = 5;
            
            nextSequence();
        } else        
        if(state == 5)
        {
            if(animTicks++ > animLimit && (inputFlags & 16 | inputFlags & 256) != 0)
            {
                lastBonus = 1;
                restartLevel();
            }
        }
    }

    private final void updateModeC()
    {
        if(state == 2)
        {
            // hero.flags 0 is the closing animation. It returns before any play logic and moves to
            // state 3 after animLimit ticks.
            if(hero.flags == 0)
            {
                hero.update();
                if(++animTicks > animLimit)
                {
                    animTicks = 0;
                    animLimit = 15;
                    state = 3;
                }
                return;
            }
            --GameScene.depth;
            if(GameScene.depth < 4)
                state = 3;
            if(buffer[4] > 0)
                hudSprite.update();
            if(buffer[5] > 0)
                rightSprite.update();
            hero.update();
            enemy.update();
            
            if(enemy.flags == 2)
            {
                companionPixelX += bossSpeed * bossDir;
                companionPixelY += baseY * bossDir;
                enemy.posX = companionPixelX >> 8;
                enemy.posY = companionPixelY >> 8;
            }
            
            if(inputFlags != 0)
            {
                boolean flag1 = false;
                if(lastKey == buffer[2] + 48 && buffer[4] != 0)
                {
                // If the other prompt was already answered, it is armed again and this one stays
                // armed. Each press therefore clears its own prompt or re-arms the other, so the
                // two keys must alternate.
                if(buffer[5] == 0)
                    buffer[5] = 1;
                else
                {
                    buffer[4] = 0;
                    hudSprite.setAnimation(buffer[2] - 1);
                    hudSprite.update();
                }
                flag1 = true;
                // The subtraction runs before the shift, so this is (queuedCount - 8) >> 1. It
                // gives slot 0 at index 8 and slot 1 at index 10, one depth stamp per queued pair.
                int i = (queuedCount - 7 - 1 >> 1);
                coordBuffer[i] = GameScene.depth;
                buffer[queuedCount++] = buffer[2];
                buffer[queuedCount++] = 5;
                }
                if(lastKey == buffer[3] + 48 && buffer[5] != 0)
                {
                if(buffer[4] == 0)
                    buffer[4] = 1;
                else
                {
                    buffer[5] = 0;
                    rightSprite.setAnimation(buffer[3] - 1);
                    rightSprite.update();
                }
                
                flag1 = true;
                int j = (queuedCount - 7 - 1 >> 1);
                coordBuffer[j] = GameScene.depth;
                buffer[queuedCount++] = buffer[3];
                buffer[queuedCount++] = 5;
                }
                // An index still at 8 means nothing has been queued this round, so a wrong key
                // leaves the enemy animation alone.
                if(queuedCount == 8)
                    flag1 = true;
                
                if(!flag1)
                {
                    enemy.setAnimation(0);
                    enemy.update();
                }
                
                // Each press adds two entries. Past this limit both prompts are disarmed, so no
                // further press writes beyond the buffer.
                if(queuedCount > buffer.length - 4)
                {
                    animLimit = 0;
                    hudSprite.visible = false;
                    rightSprite.visible = false;
                    buffer[4] = 0;
                    buffer[5] = 0;
                }
                
                inputFlags = 0;
            }
            
            if(++cursorX > cursorY)
            {
                if(hitDelay > 0 && buffer[hitDelay] != chargeLevel)
                {
                    // The subtraction runs before the mask, giving (hitDelay - 8) & 3. It is 3 at
                    // read indexes 11, 15, 19 and so on, which is after every two key and idle
                    // pairs.
                    int k = (hitDelay - 7 - 1 & 3);
                    if(k == 3)
                    {
                        direction++;
                        int m = statDeltas[3];
                        stats[3] = (stats[3] + m > 100) ? ((short)100) : ((short)(stats[3] + m));
                        cursorX2 += statDeltas[4];
                        int i1 = enemy.animId;
                        if(i1 < 3)
                        {
                            i1++;
                            enemy.setAnimation(i1);
                            enemy.update();
                        }
                        if(stats[3] == 100)
                        {
                            hero.setAnimation(3);
                            hero.update();
                            hero.flags = 0;
                            animTicks = 0;
                            animLimit = 15;
                            hudSprite.visible = false;
                            rightSprite.visible = false;
                            enemy.visible = false;
                            return;
                        }
                    }
                    // Multiplying by the previous divisor undoes the division made when this hop
                    // started (lines 648 and 667), so the speed goes back to its full table value
                    // before the new divisor is applied.
                    bossSpeed *= stepDivisor;
                    baseY *= stepDivisor;
                    if(stepDivisor == -1)
                    {
                        stepDivisor = sideValues[1];
                    } else
                    {
                        // This is the number of queued pairs still unplayed. More pairs give a
                        // smaller divisor, so playback gets faster to catch up.
                        k = queuedCount - hitDelay >> 1;
                        if(k > 3)
                            stepDivisor = sideValues[0];
                        else if(k > 2)
                            stepDivisor = sideValues[1];
                        else if(k > 1)
                            stepDivisor = sideValues[2];
                        else
                            stepDivisor = sideValues[3];
                    }
                    byte b = buffer[hitDelay];
                    hitDelay += 1;
                    chargeLevel = b;
                    enemy.flags = 2;
                    if(b == 5)
                    {
                        // An idle entry (5) sends the enemy back along the previous hop: the sign
                        // flips and the new divisor sets the speed.
                        bossSpeed /= -1 * stepDivisor;
                        baseY /= -1 * stepDivisor;
                        bossDir = 1;
                    } else if(animTicks > animLimit)
                    {
                        enemy.flags = 1;
                        bossDir = 0;
                        bossSpeed = 0;
                        baseY = 0;
                        // When round time has run out, a hop is skipped and the enemy returns
                        // above the hero.
                        enemy.posX = hero.posX + 0;
                        enemy.posY = hero.posY - 16;
                        companionPixelX = enemy.posX << 8;
                        companionPixelY = enemy.posY << 8;
                    } else
                    {
                        enemy.posX = hero.posX + 0;
                        enemy.posY = hero.posY - 16;
                        companionPixelX = enemy.posX << 8;
                        companionPixelY = enemy.posY << 8;
                        // Speed is the table value times 9, split over stepDivisor ticks, so the
                        // hop length does not depend on the divisor. With -720 and divisor 4 that
                        // is -1620 per tick in 8.8, about -25 pixels over 4 ticks.
                        bossSpeed = bounceTable[b * 2] * 9 / stepDivisor;
                        baseY = bounceTable[b * 2 + 1] * 9 / stepDivisor;
                        bossDir = 1;
                    }
                    cursorX = 0;
                    cursorY = stepDivisor - 1;
                } else if(enemy.flags != 1)
                {
                    enemy.flags = 1;
                    bossDir = 0;
                    bossSpeed = 0;
                    baseY = 0;
                    enemy.posX = hero.posX + 0;
                    enemy.posY = hero.posY - 16;
                    companionPixelX = enemy.posX << 8;
                    companionPixelY = enemy.posY << 8;
                    int j1 = (hitDelay - 7 - 1 & 3);
                    // After playback catches up, a completed pair is rewarded only if at least one
                    // entry was read.
                    if(j1 == 3 && hitDelay > 8)
                    {
                        direction++;
                        int k1 = statDeltas[3];
                        stats[3] = (stats[3] + k1 > 100) ? ((short)100) : ((short)(stats[3] + k1));
                        cursorX2 += statDeltas[4];
                        int i2 = enemy.animId;
                        if(i2 < 3)
                        {
                            i2++;
                            enemy.setAnimation(i2);
                            enemy.update();
                        }
                        if(stats[3] == 100)
                        {
                            hero.setAnimation(3);
                            hero.update();
                            hero.flags = 0;
                            animTicks = 0;
                            animLimit = 15;
                            hudSprite.visible = false;
                            rightSprite.visible = false;
                            enemy.visible = false;
                            return;
                        }
                    }
                }
            }
 
            if(animTicks++ > animLimit && enemy.flags == 1)
            {
                // pick a new key pair (four table entries), different from the previous one
                byte b1 = 0;
                // While bonusTimer is positive the pair alternates between starts 0 and 4.
                // Otherwise a random start is drawn until it differs from the previous one.
                if(bonusTimer > 0)
                    if(buffer[6] == 0)
                        b1 = 4;
                    else
                        b1 = 0;
                else
                    do
                        b1 = (byte)(4 * (nextRandom(8) % 4) & 0xff);
                    while(b1 == buffer[6]);
                // Each prompt reads four keyTable entries: x offset, y offset and two key digits.
                // Offsets are scaled by 15/256 with a floor shift. For start 4 this gives x 0, y
                // -14250 >> 8 = -56, keys 2 and 8.
                buffer[0] = (byte)(keyTable[b1++] * 15 >> 8);
                buffer[1] = (byte)(keyTable[b1++] * 15 >> 8);
                buffer[2] = (byte)keyTable[b1++];
                buffer[3] = (byte)keyTable[b1++];
                buffer[4] = 1;
                buffer[5] = 1;
                hudSprite.posX = hero.posX + buffer[0];
                hudSprite.posY = hero.posY + buffer[1] - 8;
                hudSprite.setAnimation(buffer[2] - 1);
                hudSprite.update();
                hudSprite.visible = true;
                // The second prompt mirrors the first through the hero's position.
                rightSprite.posX = hero.posX - buffer[0];
                rightSprite.posY = hero.posY - buffer[1] - 8;
                rightSprite.setAnimation(buffer[3] - 1);
                rightSprite.update();
                rightSprite.visible = true;
                // After four post-increments b1 is start + 4, so this stores the start of the pair
                // just used.
                buffer[6] = (byte)(b1 - 4);
                queuedCount = 8;
                // Unread queue slots are idle entries (5), so playback treats them as "no move".
                for(int l1 = 8; l1 < buffer.length; l1++)
                    buffer[l1] = 5;

                for(int j2 = 0; j2 < coordBuffer.length; j2++)
                    coordBuffer[j2] = 0;

                stepDivisor = -1;
                hudSprite.visible = true;
                // Playback reads from index 8. chargeLevel 5 matches an idle entry, so the first
                // queued key starts a hop.
                hitDelay = 8;
                chargeLevel = 5;
                animTicks = 0;
                animLimit = speedDivisor;
                return;
            }
        } else
        if(state == 3)
        {
            enemy.visible = false;
            hudSprite.visible = false;
            rightSprite.visible = false;
            hero.flags = 0;
            hero.setAnimation(3);
            hero.update();
            // This flag both chooses the stats[2] change and is the round result.
            facingRight = stats[3] > 79;
            int k2 = statDeltas[0];
            stats[0] = (stats[0] + k2 < 0) ? (short)0 : (short)(stats[0] + k2);
            k2 = statDeltas[1];
            stats[1] = (stats[1] + k2 < 0) ? (short)0 : (short)(stats[1] + k2);
            k2 = statDeltas[2];
            stats[2] += facingRight ? (k2 >> 2) : -k2;
            stats[2] = (stats[2] < 0) ? (short)0 : (stats[2] > 100) ? (short)100 : stats[2];
            inputFlags = 0;
            animLimit = 2;
            animTicks = 0;
            state = 5;
            nextSequence();
            return;
        } else
        if(state == 5)
        {
            hero.update();
            if(animTicks++ > animLimit && (inputFlags & 16 | inputFlags & 256) != 0)
            {
                lastBonus = 3;
                restartLevel();
            }
        }
    }

    // Empacoto um estado do sprite (visibilidade, x, y ou animacao) na tabela
    // de estados: reuso a entrada existente, o espaco livre ou acrescento no fim.
    private void packSpriteState(int idx, int suff, int prop) {
        int seq = findSlot(idx, suff, prop);
        // Bit layout: index in bits 0-7, pendingCount from bit 8, list in bits 12-13 (0 buttons, 1
        // props), property in bits 14-16, value from bit 17, orientation from bit 28. For example,
        // index 5, pendingCount 2, props, x 40 gives 5 + 512 + 4096 + 16384 + 5242880 = 5263877.
        int mask = idx & 255 | MainCanvas.pendingCount << 8
                | suff << 12 | prop << 14;
        Sprite s = suff == 1 ? backgroundSprites[idx] : buttons[idx];
        switch (prop) {
        case 0:
            if (s.visible)
                mask |= 1 << 17;
            break;
        case 1:
            mask |= s.posX << 17;
            break;
        case 2:
            mask |= s.posY << 17;
            break;
        case 3:
            mask |= s.animId << 17;
            if (s.forcedOrientation > -1)
                mask |= s.forcedOrientation << 28;
            break;
        default:
            break;
        }
        if (seq >= 0)
            keyframes[seq] = mask;
        else if (cueFrame >= 0)
            keyframes[cueFrame] = mask;
        else
            keyframes[keyframeIndex++] = mask;
    }

    // Ativo um script: reinicio o ponteiro (posicao 7), o contador e as
    // repeticoes e guardo os dois parametros. Retorno -1 se o indice for
    // negativo ou se o script ja estiver ativo.
    public static final short placeUnit(int unitIndex, short i1, short i2) {
        // A negative index, such as a branch with no target, starts nothing.
        if (unitIndex >= 0) {

            // The sound plays before the running check, so it plays even when the script is
            // already active.
            if (unitIndex == winScript) {
                SoundPlayer.play(2);
            } else if (unitIndex == loseScript) {
                SoundPlayer.play(3);
            }

            if (!hasScript(scripts[unitIndex])) {
                // Slots are searched from 3 down to 0, and -1 marks a free one. With all four
                // taken, the script still starts but is not listed.
                for (int i3 = 3; i3 >= 0; --i3) {
                    if (activeScripts[i3] == -1) {
                        activeScripts[i3] = (short) unitIndex;
                        break;
                    }
                }
                short[] data;
                short cronoIndex = (data = scripts[unitIndex])[6];
                data[0] = 7;
                data[2] = 0;
                data[1] = 0;
                data[3] = i1;
                data[4] = i2;

                // data[6] is returned only when it is 1 or less; larger values return 0.
                return cronoIndex > 1 ? (short) 0 : cronoIndex;
            }
        }
        return -1;
    }

    // Verdadeiro se o script existe e esta em execucao.
    public static final boolean hasScript(short[] data) {
        if (data != null && data[0] > 0)
            return true;
        return false;
    }

    // Executo os comandos do script ate a proxima espera. Retorno true quando
    // o script termina ou quando pede para encerrar a tela.
    public final boolean runScript(int scriptIndex) {
        if (scriptIndex == this.blockedScript)
            return false;
        short[] data;
        if ((data = scripts[scriptIndex]) != null && data[0] > 0) {
            if (backRequested)
                data[1] = 0;
            // The wait in data[1] drops by one per call, and commands run only when it was already
            // 0. Each command then loads its own wait, so a wait of 3 lets three more calls pass
            // before the next command runs.
            while (--data[1] == -1) {
                if (clearText) {
                    labels = null;
                    clearText = false;
                }
                // Header layout: data[0] is the read position (0 means stopped, commands start at
                // 7), data[1] is the wait, data[2] counts finished passes and data[5] is the pass
                // limit. With data[5] <= 0 the script loops from position 7 forever.
                if (data[0] == data.length) {
                    if ((data[2] = (short) (data[2] + 1)) >= data[5]
                            && data[5] > 0) {
                        data[0] = 0;
                        // Fim de um dos dois scripts de resultado: aviso qual foi.
                        if (scriptIndex == winScript || scriptIndex == loseScript) {
                            boolean won = scriptIndex == winScript;
                            winScript = -1;
                            loseScript = -1;
                            dispatchResult(won);
                        }
                        return true;
                    }
                    data[0] = 7;
                    data[1] = 0;
                }
                // Each command is its opcode, its wait, then its operands. Every case must read
                // exactly its operands, or the read position falls out of step.
                short opCode = data[data[0]++];
                data[1] = data[data[0]++];

                switch (opCode) {
                case 0:
                    scrollStartX = data[data[0]++];
                    scrollStartY = data[data[0]++];
                    delay = data[data[0]++];
                    // Valor <= 0 vira 5000 (pausa longa).
                    if (delay <= 0) {
                        delay = 5000;
                        // Na fase 0 posiciono a camera direto no ponto.
                        if (phase == 0) {
                            cameraX = scrollStartX;
                            cameraY = scrollStartY;
                            base.posX = scrollStartX;
                            base.posY = scrollStartY;
                            updateCamera();
                        }
                    }
                    break;
                case 1:
                    delay = data[data[0]++];
                    // Valor <= 0 vira 5000 (pausa longa).
                    if (delay <= 0)
                        delay = 5000;
                    break;

                case 6:
                    // While skipping, the three operands (text id, clear mode, bubble) are still
                    // stepped over.
                    if (backRequested)
                        data[0] = (short) (data[0] + 3);
                    else {
                        short textId = data[data[0]++];
                        // Mode 1 clears the text before the next command runs; other values keep
                        // the current setting.
                        switch (data[data[0]++]) {
                        case 0:
                            this.clearText = false;
                            break;
                        case 1:
                            this.clearText = true;
                            break;
                        }
                        // Indice do balao onde o texto aparece.
                        this.activeMenu = data[data[0]++];

                        // Ids a partir de 1000 so escolhem a animacao do balao, sem texto.
                        if (textId >= 1000) {
                            bubbles[this.activeMenu].setAnimation(textId - 1000);
                            setText((String) null);
                        } else {
                            if (this.activeMenu >= 0)
                                bubbles[this.activeMenu].setAnimation(0);
                            setText(PetScreen.strings[textId]);
                        }
                    }
                    break;
                case 8: {
                    short targetLayer = data[data[0]++],
                            targetColumn = data[data[0]++],
                            index = data[data[0]++];
                    // The tile id is the operand plus 3, so operand 0 writes tile 3.
                    byte tileId = (byte) (index + 3);
                    camera.setTile(targetLayer, targetColumn, tileId);
                    break;
                }
                case 25: {
                    short targetLayer = data[data[0]++],
                            targetColumn = data[data[0]++];
                    for (int i = 0, length = collisionBlocks.length; i < length; i += 2) {
                        int tgmcw;
                        // Items are key/value pairs. The key's low 12 bits and bits 12-23 must
                        // equal the two operands, and only the first match is removed.
                        if (((tgmcw = collisionBlocks[i]) & 4095) != targetLayer
                                || (tgmcw & 16773120) >> 12 != targetColumn)
                            continue;
                        collisionBlocks[i] = -1;
                        collisionBlocks[i + 1] = 0;
                        // Registro a remocao do item neste quadro.
                        collected2[collectedCount++] = (short) (MainCanvas.pendingCount << 8
                                | (i / 2 & 255));
                        break;
                    }
                    break;
                }
                case 35: {
                    int suff = data[data[0]++], idx = data[data[0]++];
                    short anim = data[data[0]++], val = data[data[0]++];
                    Sprite sprite;
                    if ((sprite = findSprite(idx, suff)) != null) {
                        sprite.forcedOrientation = val;
                        sprite.setAnimation(anim);

                        // Gravo animacao e orientacao para restaurar depois.
                        if (sprite.spawnIndex >= 0
                                && sprite.currentAnimation[0] == 0)
                            packSpriteState(sprite.spawnIndex, suff - 2, 3);
                    }
                    break;
                }
                case 37: {
                    int suff = data[data[0]++], idx = data[data[0]++];
                    short x1 = data[data[0]++], y1 = data[data[0]++];
                    Sprite s;
                    if ((s = findSprite(idx, suff)) != null) {
                        s.posX = x1;
                        s.posY = y1;
                        // Gravo a posicao para restaurar depois.
                        if (s.spawnIndex >= 0) {
                            suff -= 2;
                            packSpriteState(s.spawnIndex, suff, 1);
                            packSpriteState(s.spawnIndex, suff, 2);
                            // With spawnIndex cleared, later commands on this sprite store nothing
                            // until findSprite sets it again.
                            s.spawnIndex = -1;
                        }
                        if (s == this.hero) {
                            System.out.println();

                            // Sincronizo a posicao em ponto fixo e zero a velocidade.
                            this.catXFixed = this.hero.posX << 8;
                            this.fixedY = this.hero.posY << 8;
                            this.slideSpeed = this.aimY = 0;
                            setIdleFrame(this.hero);
                            this.hero.flags = 1;
                            this.carried = this.heroPath = null;

                        } else if (s == this.backdrop) {
                            this.companionPixelX = this.backdrop.posX << 8;
                            this.companionPixelY = this.backdrop.posY << 8;
                            this.bossSpeed = this.baseY = 0;
                            setIdleFrame(this.backdrop);
                            this.backdrop.flags = 1;
                            this.dropTarget = null;
                        }
                    }
                    break;
                }

                case 60:
                case 38: {
                    int suff = data[data[0]++], idx = data[data[0]++];
                    short i1 = data[data[0]++], i2 = data[data[0]++];
                    Sprite s;
                    if ((s = findSprite(idx, suff)) != null) {
                        if (opCode == 38) {
                            s.posX = i1;
                            s.posY = i2;
                        } else {
                            s.dx = i1;
                            s.dy = i2;
                        }
                        // Desmarco spawnIndex para este sprite nao ser persistido depois.
                        s.spawnIndex = -1;
                    }
                    break;
                }
                case 39: {
                    // Codes below 32 set a flag bit, and 201-203 set menu bits 1-3. Other codes
                    // except 300 do nothing.
                    if ((opCode = data[data[0]++]) < 32) {
                        flags |= 1 << opCode;
                    } else if (opCode > 200 & opCode < 204)
                        // Codigos 201 a 203 marcam flags de menu.
                        canvas.stage |= 1 << opCode - 200;
                    // Codigo 300: limites do cronometro voltam a -1 e o tempo a -1000.
                    else if (opCode == 300) {
                        focusRow = chunkCount = (short) -1;
                        exitLimit = (short) -1000;
                    }
                    break;
                }
                case 40:
                    // Java takes the shift count modulo 32, so 32 would clear bit 0.
                    flags &= ~(1 << data[data[0]++]);
                    break;
                case 41: {
                    opCode = data[data[0]++];
                    int index = data[data[0]++],
                            index1 = data[data[0]++];
                    // Codes 0-31 test one flag bit. Codes above 1000 use the rest as a mask and
                    // pass if any bit is set, so 1006 tests bits 1 and 2. Codes matching no case
                    // count as false.
                    if (opCode < 32 && opCode > -1) {
                        placeUnit((flags & 1 << opCode) != 0 ? index : index1,
                                (short) 0, (short) 0);
                    } else if (opCode > 1000) {
                        opCode -= 1000;
                        placeUnit((flags & opCode) != 0 ? index : index1,
                                (short) 0, (short) 0);
                    } else {
                        boolean condition = false;
                        switch (opCode) {
                        case 100:
                            condition = facingRight;
                            break;
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        case 105:
                        case 106:
                        case 107:
                        case 108:
                            // Codes 101-108 test unlockBits bits 0-7.
                            condition = (cleared & 1 << opCode - 101) != 0;
                            break;
                        case 120:
                            // No quadro base, algum dos quatro status abaixo de 50.
                            condition = (MainCanvas.pendingCount == canvas.baseFrame &&
                                    (stats[3] < 50 || stats[2] < 50
                                            || stats[0] < 50 || stats[1] < 50));
                            break;
                        case 121:
                            // This is one-shot: 100 becomes 101, so it is true only the first
                            // time.
                            condition = stats[4] == 100;
                            if (stats[4] == 100)
                                stats[4] = 101;
                            break;
                        case 400:
                            // Bits 22-25 of packedOwner are compared with baseFrame; -1 means
                            // there is no owner.
                            condition = lastHit != -1 && (lastHit >> 22 & 15) != canvas.baseFrame;
                            break;
                        }
                        placeUnit(condition ? index : index1,
                                (short) 0, (short) 0);
                    }
                    break;
                }

                case 44:
                case 43: {
                    int suff = data[data[0]++], idx = data[data[0]++];
                    Sprite spr;
                    if ((spr = findSprite(idx, suff)) != null) {
                        // Opcode 43 shows the sprite and 44 hides it.
                        spr.visible = opCode == 43;
                        // Se findSprite marcou um indice de persistencia, gravo a
                        // visibilidade para restaurar depois.
                        if (spr.spawnIndex >= 0) {
                            packSpriteState(spr.spawnIndex, suff - 2, 0);
                            spr.spawnIndex = -1;
                        }
                    }
                }
                    break;

                case 47:
                    short i1 = data[data[0]++];
                    short i2 = data[data[0]++];
                    short i6 = data[data[0]++];
                    introStyle = data[data[0]++];
                    // Ids a partir de 100 (ou com a flag 16 ligada) iniciam o contador
                    // de 55 e guardam uma copia dos status.
                    if (MainCanvas.hasFlag(16) > 0 && i1 < 100)
                        i1 += 100;
                    if (i1 >= 100) {
                        i1 -= 100;
                        bonusTimer = 55;
                        // stats[5..9] receive a copy of stats[0..4].
                        for (byte i = 0; i < 5; ++i)
                            stats[5 + i] = stats[i];
                    }

                    else
                        bonusTimer = -1;

                    introPlayed = false;

                    if (!blinking)
                        placeUnit(i1, i2, i6);
                    // Chaining ends this call even when the wait is 0. With chainDisabled the next
                    // script is not started, but the call still stops here.
                    return false;
                case 48:
                    chunkCount = data[data[0]++];
                    exitLimit = (short) -1000;
                    refreshMode();
                    break;
                case 49:
                    mode = data[data[0]++];
                    break;
                case 50: {
                    short slot = data[data[0]++];
                    cellFlags[slot] = 469762048;
                    recordEvent(slot, 2);
                    break;
                }
                case 51:
                    boundLeft2 = data[data[0]++];
                    boundTop = data[data[0]++];
                    boundRight2 = data[data[0]++];
                    boundBottom = data[data[0]++];
                    // Limites da camera presos ao tamanho do mapa.
                    if (boundLeft2 < 0)
                        boundLeft2 = 0;
                    if (boundTop < 0)
                        boundTop = 0;
                    // A negative maximum means the full map width or height. Minimums are not
                    // checked against maximums.
                    if (boundRight2 < 0 || boundRight2 > camera.pixelWidth)
                        boundRight2 = camera.pixelWidth;
                    if (boundBottom < 0 || boundBottom > camera.pixelHeight)
                        boundBottom = camera.pixelHeight;
                    updateCamera();
                    hasMoved = false;
                    refreshMode();
                    break;
                case 52: {
                    short ev = data[data[0]++];
                    short step = data[data[0]++];
                    short frame = data[data[0]++];
                    recordEvent(ev, step, frame, true);
                    // The change is always recorded, but it is applied to the map item now only
                    // when its frame is the current pendingCount.
                    if (frame == MainCanvas.pendingCount)
                        setTriggered(ev, step, true);
                    break;
                }
                case 53: {
                    short ev = data[data[0]++];
                    short step = data[data[0]++];
                    short frame = data[data[0]++];
                    recordEvent(ev, step, frame, false);
                    if (frame == MainCanvas.pendingCount)
                        setTriggered(ev, step, false);
                    break;
                }
                case 54: {
                    short slot = data[data[0]++];
                    short enabled = data[data[0]++];
                    setFlagged(slot, enabled != 0);
                    recordEvent(slot, enabled != 0 ? 1 : 0);
                    break;
                }
                case 55:
                    mode2 = data[data[0]++];
                    break;
                case 56: {
                    // Crio os sprites da cena e guardo a camera para restaurar no fim.
                    short count = data[data[0]++];
                    cutsceneSprites = new Sprite[count];
                    for (int i = 0; i < count; i++) {
                        short spriteId = data[data[0]++];
                        cutsceneSprites[i] = createSprite(spriteId, true, -1);
                    }
                    Sprite.refreshImages();
                    savedCameraX = cameraX;
                    savedCameraY = cameraY;
                    fadeStep = 0;
                    gameOver = true;
                    break;
                }
                case 57:
                    // Libero os sprites da cena e devolvo a camera e a pausa padrao.
                    gameOver = false;
                    // This needs an earlier opcode 56. Each sprite drops its own count and its
                    // template's, and the template is released once the sprite's count reaches 0.
                    for (int i = cutsceneSprites.length - 1; i >= 0; i--) {
                        Sprite sprite = cutsceneSprites[i];
                        sprite.instanceCount--;
                        Sprite.sprites[sprite.spriteIndex].instanceCount--;
                        if (sprite.instanceCount == 0)
                            Sprite.release(sprite.spriteIndex);
                    }
                    Sprite.refreshImages();
                    cutsceneSprites = null;
                    // sceneX and sceneY are reset too, so the camera does not head back toward the
                    // last scene point.
                    scrollStartX = cameraX = savedCameraX;
                    scrollStartY = cameraY = savedCameraY;
                    delay = framesPerStep;
                    break;
                case 58: {
                    // Points are stored as x, y pairs, so point 3 uses positions 6 and 7.
                    int pos = data[data[0]++] * 2;
                    anchorPoints[pos] = data[data[0]++];
                    anchorPoints[pos + 1] = data[data[0]++];
                    boundsMax[pos] = data[data[0]++];
                    boundsMax[pos + 1] = data[data[0]++];
                    break;
                }
                case 59: {
                    int suff = data[data[0]++], idx = data[data[0]++];
                    short value = data[data[0]++];
                    Sprite s;
                    if ((s = findSprite(idx, suff)) != null)
                        s.depth = value;
                    break;
                }
                case 61:
                    backRequested = false;
                    break;
                case 62:
                    if (MainCanvas.demoMode) {
                        MenuItem popup = new MenuItem(1, 0);
                        popup.action = 1200;
                        canvas.handleAction(popup, null);
                        endedScript = true;
                        return true;
                    }
                    break;
                default:
                    break;
                }
                // While skipping, every wait is forced to 0, so the whole script runs in one call.
                // Opcode 61 ends skipping, and its own wait is then kept.
                if (backRequested)
                    data[1] = 0;
            }
        }
        return false;
    }

    // Ligo ou desligo o bit 0x100000 do item do mapa com essas coordenadas.
    private void setTriggered(int ev, int flag, boolean on) {

        for (int i = 0, l = collisionBlocks.length; i < l; i += 2) {
            int index;
            // The -1 check matters: -1 & 4095 is 4095, so a removed item would otherwise match
            // event 4095.
            if ((index = collisionBlocks[i]) != -1 && (index & 4095) == ev)
                if ((index & 16773120) >> 12 == flag) {
                    if (on) {
                        collisionBlocks[i + 1] |= 1048576;
                    } else
                        collisionBlocks[i + 1] &= ~1048576;
                    return;
                }

        }
    }

    // Registro o evento na lista: se a mesma chave ja existe atualizo a entrada,
    // senao uso um espaco livre (-1) ou acrescento no fim.
    private void recordEvent(int roteiroIdx, int stepIdx, int action,
            boolean old) {
        if (eventWords == null)
            eventWords = new int[128];
        int index = -1, index1 = -1;
        // The key holds 12 bits of event, 12 bits of step and 4 bits of action from bit 24. For
        // example, 5, 2, 1 gives 5 + 8192 + 16777216 = 16785413. Larger values are cut to the
        // field width, so action 16 is stored as 0.
        int eventId = roteiroIdx & 4095
                | (stepIdx & 4095) << 12
                | (action & 15) << 24;
        for (int i = 0; i < eventCount; i++) {
            int item;
            if ((item = eventWords[i]) == -1)
                index1 = i;
            else if ((item & 268435455) == eventId) {
                index = i;
                break;
            }
        }
        // Bit 28 marks a set rather than a clear; 16785413 becomes 285220869.
        if (old)
            eventId |= 268435456;
        if (index >= 0)
            eventWords[index] = eventId;
        else if (index1 >= 0)
            eventWords[index1] = eventId;
        else
            eventWords[eventCount++] = eventId;
    }

    // Busco o sprite pelo tipo (suff) e pelo indice; nos tipos 2 e 3 marco
    // spawnIndex com a posicao encontrada.
    private Sprite findSprite(int idx, int suff) {

        Sprite[] list;
        Sprite found = null;
        list = null;
        // Type 0 gives the player, 3 a prop by position, 5 a cutscene sprite and 6 the companion.
        // Type 2 searches buttons by scale. Any other type, or no button with that scale, gives
        // null. Only 2 and 3 set spawnIndex, which lets the move, visibility and animation
        // commands store a state.
        switch (suff) {
        case 0:
            return hero;
        case 2:
            list = buttons;
            break;
        case 3:
            (found = backgroundSprites[idx]).spawnIndex = idx;
            return found;
        case 5:
            return cutsceneSprites[idx];
        case 6:
            return backdrop;
        default:
            break;
        }
        if (list != null)
            for (int i = 0; i < list.length; ++i) {
                if (list[i].scale == idx) {
                    (found = list[i]).spawnIndex = i;
                    return found;
                }
            }
        return found;
    }

    private void setupStage() {
        depth = 1;
        facingRight = false;
        enemy.posY = hero.posY;
        rightSprite.posX = enemy.posX + 20;
        rightSprite.posY = enemy.posY - 30;
        rightSprite.setAnimation(0);
        rightSprite.visible = true;
        hero.maskIndex = 0;
        enemy.maskIndex = mode2 == 4 ? -1 : 0;
        direction = 0;
        chargeLevel = 0;
        auxSprite.visible = true;
        auxSprite.posX = 125;
        auxSprite.posY = 16;
        // Position is kept in 24.8 fixed point, with 8 fractional bits.
        catXFixed = hero.posX << 8;
        auxSprite.setAnimation(0);
        auxSprite.update();
        auxSprite.variant = 0;

        hudSprite.setAnimation(4);

        if (mode == 2 || mode == 4) {
            animating = false;
            hitDelay = 1;
            int savedX = enemy.posX;
            enemy.posX = hero.posX;
            enemy.forcedOrientation = 3;
            int frameAnim = mode2 == 4 ? 10 : 41;

            enemy.setAnimation(frameAnim);
            enemy.update();

            baseX = savedX + 50;
            companionPixelX = enemy.posX << 8;
            enemy.flags = 9;

            hero.maskIndex = 1;
            hero.posX = savedX;
            hero.forcedOrientation = 1;
            hero.flags = 9;
            hero.setAnimation(51);
            hero.update();

            auxSprite.posX = 89;
            animTicks = 0;
            // The limit falls in [h, 2h-1] with h = track[4] >> 1, for a non-negative random
            // value. With track[4] = 10 it is 5..9. track[4] below 2 makes h zero and the modulo
            // throws.
            animLimit = (coordBuffer[4] >> 1) + nextRandom(8) % (coordBuffer[4] >> 1);
            // This is a 24.8 fixed-point step per tick that covers the distance to baseX in
            // track[6] * track[5] ticks. That product must be nonzero.
            bossSpeed = -(((enemy.posX - baseX) << 8)) / (coordBuffer[6] * coordBuffer[5]);
            bossDir = 1;

            hudSprite.visible = false;
        } else {
            hero.forcedOrientation = 3;
            hero.setAnimation(54);
            hero.update();

            if (mode != 1) {
                if (mode == 3) {
                    if (base != null) {
                        base.forcedOrientation = 1;
                        base.setAnimation(10);
                        base.update();
                    }
                }
            }

            enemy.maskIndex = 1;
            enemy.forcedOrientation = 1;
            baseX = enemy.posX + 50;
            // This is a 24.8 fixed-point step. The + 1 keeps the divisor nonzero. For example,
            // hero at 100 and baseX 200 with track[3] = 4 and track[2] = 10 gives 25600 / 31 =
            // 825, about 3.2 px per tick.
            slideSpeed = -(((hero.posX - baseX) << 8)) / (coordBuffer[3] * coordBuffer[2] * 3 / 4 + 1);
            catDir = 1;
            hero.flags = 2;
            enemy.flags = 9;
            enemy.setAnimation(51);
            enemy.update();
            enemy.flags = 9;
            animTicks = 0;
            // Same range rule as above, using track[2]. It must be at least 2.
            animLimit = (coordBuffer[2] >> 1) + nextRandom(8) % (coordBuffer[2] >> 1);

            hudSprite.visible = false;
        }

        hudSprite.posY = hero.posY - 100;

        animating = false;

        // Keeps cameraY above bottomEdge.
        if (cameraY > bottomEdge)
            cameraY = bottomEdge - 1;
    }

    private void beginTurn() {
        hudSprite.posX = 0;
        hudSprite.posY = 0;
        hudSprite.visible = false;

        depth = 0;
        facingRight = true;
        hero.forcedOrientation = 1;
        hero.setAnimation(27);
        hero.update();

        if (buffer == null) {
            buffer = new byte[128];
        }
        // The buffer is reused across turns and cleared here. buffer[1] is drawn as the count of
        // filled slots.
        for (int k = 0; k < buffer.length; k++)
            buffer[k] = 0;

        direction = 0;
        queuedCount = 0;
        collected = 0;
        SpatialItem item = SpatialItem.registry[colorIndex];
        catXFixed = item.posX << 8;
        fixedY = item.posY << 8;
        hero.posX = item.posX;
        hero.posY = item.posY;
        // The target is the first successor of the start item, looked up through indexPool.
        SpatialItem target = SpatialItem.registry[SpatialItem.indexPool[item.firstIndex]];
        moveHeroTo(target.posX, target.posY, true, 25);

        int maskValue = 0;
        if (mode == 3 || mode == 5) {
            // turn the weight table into running totals, with some entries weighted zero
            short total = 0;
            short delta = levelWeights[1];

            // levelWeights[0] holds the count n, and entries 1..n are rewritten in place, so the
            // table must hold raw weights on entry. Each entry becomes the running sum of the
            // steps before it. The steps landing on indexes 1, 3, 4, 6 and 7 count as zero. Index
            // n is never checked in the switch. For example, [4,10,20,35,50] becomes
            // [4,0,10,10,25].
            for (int index = 1; index < levelWeights[0]; index++) {
                switch (index + 100) {
                    case 101:
                    case 103:
                    case 104:
                    case 106:
                    case 107:
                        delta = 0;
                        break;
                }

                total += delta;
                // The delta must be read before levelWeights[index] is overwritten on the next
                // line, because it uses the raw value.
                delta = (short) (levelWeights[index + 1] - levelWeights[index]);
                levelWeights[index] = total;
            }
            // The last entry takes the final step unzeroed, even when its index is in the zero
            // list.
            levelWeights[levelWeights[0]] = (short) (total + delta);

            maskValue = 2;
        } else if (mode == 4 || mode == 6 || mode == 7 || mode == 8) {
            hitDelay = 0;
            short total = 0;
            short delta = levelWeights[1];

            for (int index = 1; index < levelWeights[0]; index++) {
                switch (index + 100) {
                    case 103:
                    case 106:
                    case 107:
                        delta = 0;
                        break;
                }

                total += delta;
                delta = (short) (levelWeights[index + 1] - levelWeights[index]);
                levelWeights[index] = total;
            }

            if (mode == 7 || mode == 8) {
                // Modes 7 and 8 replace the last step with a fixed 22.
                delta = 22;
            }

            levelWeights[levelWeights[0]] = (short) (total + delta);
            maskValue = 1;
        }

        if (mode == 1) {
            if (coordBuffer == null) {
                coordBuffer = new int[64];
            }

            int sta = 0;
            pathLength = 0;
            hitDelay = 1;
            chargeLevel = 1;

            coordBuffer[pathLength] = colorIndex;
            // random walk along the linked items until one has no successors
            while (sta > -1) {
                short first = SpatialItem.registry[coordBuffer[pathLength]].firstIndex;
                byte count;
                if ((count = SpatialItem.registry[coordBuffer[pathLength]].indexCount) < 1) {
                    sta = -1;
                } else {
                    sta = nextRandom(4) % count;
                    coordBuffer[++pathLength] = SpatialItem.indexPool[first + sta];
                }
            }

            pathLength++;
            carried = target;

            if (enemy != null) {
                enemy.maskIndex = -1;
                enemy.forcedOrientation = 3;

                enemy.setAnimation(2);
                enemy.update();
                enemy.flags = 1;
                // track[1] is read as the enemy start, so the start item needs at least one
                // successor.
                enemy.posX = SpatialItem.registry[coordBuffer[1]].posX;
                companionPixelX = enemy.posX << 8;
                enemy.posY = SpatialItem.registry[coordBuffer[1]].posY;
                companionPixelY = enemy.posY << 8;
            }
        } else {
            carried = target;

            if (enemy != null) {
                enemy.forcedOrientation = 1;
                enemy.setAnimation(27);
                enemy.update();
                // anchorPoints holds x,y pairs per object. For example, activeObject 3 reads
                // entries 6 and 7.
                enemy.posX = anchorPoints[MainCanvas.pendingCount << 1] + 0;
                companionPixelX = enemy.posX << 8;
                enemy.posY = anchorPoints[(MainCanvas.pendingCount << 1) + 1] + 23;
                companionPixelY = enemy.posY << 8;
                cursorX = cursorY = 0;
            }
        }

        hero.flags = 6;

        animTicks = 0;
        catDir = 1;

        auxSprite.maskIndex = maskValue;
        auxSprite.posX = auxSprite.posY = 0;

        cameraX = hero.posX;
        cameraY = hero.posY;
    }

    private void loadCommands() {
        facingRight = false;

        // The last camera x at which the map still fills the screen.
        baseX = camera.pixelWidth - screenWidth;
        depth = 0;
        hero.forcedOrientation = 1;
        hero.setAnimation(17);
        hero.update();
        countdown = 5;

        if (buffer == null) {
            buffer = new byte[128];
        }
        for (int k = 0; k < buffer.length; k++)
            buffer[k] = 0;

        direction = 0;
        buffer[0] = 0;
        buffer[1] = 0;
        baseY2 = cursorX2;

        if (enemy != null) {
            enemy.posX = anchorPoints[MainCanvas.pendingCount << 1] - 5;
            companionPixelX = enemy.posX << 8;
            enemy.posY = anchorPoints[(MainCanvas.pendingCount << 1) + 1] - 30;
            companionPixelY = 0;
            enemy.flags = 2;
            if (mode2 == 4) {
                enemy.maskIndex = -1;
                enemy.forcedOrientation = 1;
                enemy.setAnimation(7);
                enemy.posX = anchorPoints[MainCanvas.pendingCount << 1] + 130;
                companionPixelX = enemy.posX << 8;
                hero.posY += 5;
            } else {
                if (mode == 2) {
                    enemy.setAnimation(4);
                    enemy.posY = anchorPoints[(MainCanvas.pendingCount << 1) + 1] - 100;
                    enemy.posX = -999;
                    enemy.visible = true;
                } else {
                    enemy.forcedOrientation = 1;
                    enemy.setAnimation(17);
                    hero.posY += 5;
                }
            }

            enemy.update();
        }

        if (coordBuffer == null) {
            coordBuffer = new int[64];
        }

        int tickSum = 216;
        pathLength = 0;
        int p = 0;
        // each entry keeps its x position in the low 14 bits and the command code from bit 21
        while (tickSum < baseX && p < commands.length) {
            byte code;
            // A negative code adds only a gap of 54 and writes no entry.
            if ((code = commands[p++]) < 0) tickSum += 54;
            else if (code < dialogIndex) {
                tickSum += 90;
                // Entry layout: bits 0-13 hold the x position (tickSum - 45), 0x58 << 12 sets bits
                // 15, 16 and 18, bit 20 marks a code below dialogIndex, and bits 21-25 hold the
                // code. For example, the first code from tickSum 216 moves tickSum to 306 and
                // stores x = 261.
                int packed = ((tickSum - 45) & 0x3FFF) | (0x58 << 12) | (1 << 20) | (code & 0x1F) << 21;
                if (mode == 2)
                    packed |= (nextRandom(4) & 1) << 26;
                coordBuffer[pathLength++] = packed;
                tickSum += 54;
            } else {
                tickSum += 99;
                // Codes at or above dialogIndex use 0x60 << 12 (bits 17 and 18) and leave bit 20
                // clear, with x at tickSum - 49.
                coordBuffer[pathLength++] = ((tickSum - 49) & 0x3FFF) | (0x60 << 12) | (code & 0x1F) << 21;
                tickSum += 54;
            }
        }

        tickSum += 1024;
        // The closing entry has x only and no code bits, placed 1024 past the last command.
        coordBuffer[pathLength++] = tickSum & 0x3FFF;
        hitDelay = 0;
        chargeLevel = 0;
        alertSprite.visible = false;

        if (mode == 2) {
            cameraY -= screenHeight / 3;
        } else {
            cameraY -= 15;
        }
    }

    public final void dispatchResult(boolean result) {
        finished = true;
        ((MainCanvas) canvas).activate(result);
    }

    public final void reset2() {
        labels = null;
        backRequested = true;
        blinking = true;
        for (int p = 3; p >= 0; p--) {
            short script;
            // Slots are scanned from 3 down to 0. A negative value marks an empty slot. A script
            // that returns true frees its slot.
            if ((script = activeScripts[p]) < 0) ;
            else if (runScript(script)) {
                activeScripts[p] = -1;
            }
        }
    }

    public final void enableInput() {
        inputFlags = 0;
        delay2 = 0;
        paused = false;
    }

    public final void disableInput() {
        inputFlags = 0;
        delay2 = 0;
        paused = true;
    }

    public final void pressKey(int key) {
        lastKey = key;
        delay2 = 0;
        // Keys are ignored while paused, or while dirty with no message shown. lastKey and delay2
        // are still updated.
        if (paused || (dirty && labels == null)) return;
        inputFlags |= keyToMask(key);
    }

    public final void releaseKey(int key) {
        // lastKey clears even when the release itself is ignored.
        lastKey = 0;
        if (paused || (dirty && labels == null)) return;
        int mask = keyToMask(key);
        inputFlags &= ~mask;
    }

    public static final void drawButton(int x, int y, int width, int innerHeight, boolean selected) {
        int height = innerHeight + 2;
        int w = width;
        int left = x;
        int top = y;
        Graphics g = GMIDlet.graphics;
        // Corner radius is half the cell size of image 5.
        int radius = GMIDlet.cellSize(5) / 2;
        g.setColor(0xffffff);
        // Two overlapping fills form a cross that leaves the four corners for the corner images.
        g.fillRect(left + radius, top,  w - (radius << 1), height);
        g.fillRect(left, top + radius, w, height - (radius << 1));
        int right = left + w - 1 - radius;
        g.setColor(0x000000);
        g.drawLine(left, top + radius, left, top + height - radius);
        g.drawLine(left + w - 1, top + radius, left + w - 1, top + height - radius);
        g.drawLine(left + radius, top, right, top);
        g.drawLine(left + radius, top + height - 1, right, top + height - 1);
        g.setColor(0xADD3FF);
        g.fillRect(left + 1, top + radius, 3, height - 2 * radius);
        g.fillRect(left + w - 4, top + radius, 3, height - 2 * radius);
        int innerWidth = right - (left + radius - 1);
        g.fillRect(left + radius, top + 1, innerWidth, 3);
        g.fillRect(left + radius, top + height - 4, innerWidth, 3);
        Image corner;
        // Each corner is one quadrant of a 2x2 cell grid in image 5.
        GMIDlet.drawCell(corner = GMIDlet.images[5], left, top, 2, 2, 0, 0);
        GMIDlet.drawCell(corner, left, top + height - radius, 2, 2, 0, 1);
        GMIDlet.drawCell(corner, left + w - radius, top, 2, 2, 1, 0);
        GMIDlet.drawCell(corner, left + w - radius, top + height - radius, 2, 2, 1, 1);
        if (selected) {
            GMIDlet.drawImage(19, innerWidth >> 2, top + height - 4, 20);
        }
    }

    private final void drawMessageBox(int x, int y, boolean centered) {
        // This undoes any translation so the box draws in screen coordinates.
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        int lines;
        // At most 4 lines show at a time. Nothing is drawn once firstLine reaches the end.
        if ((lines = Math.min(labels.length - firstLine, 4)) == 0) {
            return;
        }

        // Height is computed once, while boxHeight is still -1, and then reused even if the line
        // count changes. For example, lineHeight 12 with 3 lines gives 46.
        if (boxHeight < 0) {
            boxHeight = (lineHeight + 2) * lines + 2 * 2;
        }
        int lineOffset = 0;
        int textX = x + 2 + (2 + lineOffset);
        GMIDlet.cellSize(5);
        int textY = textX + y;
        int boxBottom = boxHeight + y + 16;
        if (centered) {
            x -= boxBottom;
            textY -= boxBottom;
        }
        drawButton(0, x, screenWidth - 2 * 0, boxBottom, activeMenu >= 0);
        scoreBase = lastSelection;
        for (int line = firstLine; line < (firstLine + lines); line++) {
            TextRenderer.drawText(scoreBase, labels[line], 2 + 6, textY, 20);
            // Text state carries from one line to the next, starting from lastSelection.
            scoreBase = TextRenderer.lastState;
            textY += lineHeight + 2;
        }
        int barY = x + boxHeight - 1;
        if (labels.length > 4) {
            // Frame 0 means more lines lie above (first arrow) or below (second arrow).
            activeSprite.frameIndex = firstLine > 0 ? 0 : 1;
            activeSprite.variant = 1;
            activeSprite.draw(screenWidth >> 1, barY + y);

            activeSprite.frameIndex = firstLine < labels.length - 4 ? 0 : 1;
            activeSprite.variant = 0;
            activeSprite.draw(screenWidth >> 1, barY + y);
        }
        if (!clearText && phase > 5) {
            activeSprite.frameIndex = 0;
            activeSprite.variant = 2;
            activeSprite.draw(screenWidth - 2 * 0 - (5), barY + y);
        }
    }

    private void drawHud() {
        drawBackground();

        Graphics g = graphics;

        Image image = GMIDlet.images[25];

        // elapsed time from the depth counter
        int seconds = depth * 70 >> 10;
        if (seconds < 0)
            seconds = 0;

        GMIDlet.drawNumber(image, seconds / 60, 2, 43, 8, 0, 11, true);
        GMIDlet.drawCell(image, 43, 8, 11, 1, 10, 0);
        GMIDlet.drawNumber(image, seconds % 60, 2, 73, 8, 0, 11, true);

        GMIDlet.drawNumber(image, cursorX2, 6, screenWidth - 2, 8, 0, 11, true);

        Image image1 = GMIDlet.images[13];
        g.drawImage(image1, 2, 1, 0x14);

        g.setColor(0xffffff);
    }

    /** The home room's frame: the top and bottom bands the stat bars and score sit on. */
    private void drawOverlay() {
        drawBackground();
    }

    private void drawBackground() {
        Graphics g = graphics;
        // Resets the clip to cover the whole screen, up to 512 px.
        g.setClip(0, 0, 512, 512);

        // The top bands total 33 px (5+9+15+4) and the bottom bands total 22 px (4+3+8+7),
        // matching getHeight() - 22.
        g.setColor(0x89C6);
        g.fillRect(0, 0, screenWidth, 5);

        g.setColor(0x3FC5FF);
        g.fillRect(0, 5, screenWidth, 9);

        g.setColor(0x89C6);
        g.fillRect(0, 14, screenWidth, 15);

        g.setColor(0x1C4E7A);
        g.fillRect(0, 29, screenWidth, 4);

        int bottomY = (((Displayable) canvas)).getHeight() - 22;
        g.setColor(0x1C4E7A);
        g.fillRect(0, bottomY, screenWidth, 4);

        bottomY += 4;
        g.setColor(0x89C6);
        g.fillRect(0, bottomY, screenWidth, 3);

        bottomY += 3;
        g.setColor(0x3FC5FF);
        g.fillRect(0, bottomY, screenWidth, 8);

        bottomY += 8;
        g.setColor(0x89C6);
        g.fillRect(0, bottomY, screenWidth, 7);

        GMIDlet.drawImageRegion(22, 2, (((Displayable) canvas)).getHeight() - 16, 0, 0, 15, 16, 0);

        // The second icon shows only while a message is up and phase is below 6.
        if (labels != null && phase < 6) {
            GMIDlet.drawImageRegion(22, screenWidth - 2 - 21, (((Displayable) canvas)).getHeight() - 16, 15, 0, 21, 16, 0);
        }
    }

    public static final void drawBar(int x, int y, int colorStart, int width, int filledWidth, int markerWidth, int iconIndex, int layout) {
        if (iconIndex >= 0) {
            GMIDlet.drawImageCell(7, x, y, 1, 6, 0, iconIndex);

            x += 24;
            // x moves 24 px past the icon. y drops 3 for layout 16, 13 for layout 32, and 8
            // otherwise.
            switch (layout) {
                case 16:
                    y += 3;
                    break;
                case 32:
                    y += 10 + 3;
                    break;
                default:
                    y += 8;
                    break;
            }
        }

        graphics.setColor(0x00000000);
        // The black frame extends 1 px on each side around the 4-row bar.
        graphics.fillRect(x - 1, y - 1, width + 2, 6);

        // highlightColors needs colorStart + 4 entries and shadowColors needs 4. Each row uses the
        // next highlight color.
        for (int row = 0; row < 4; row++) {
            if (filledWidth > 1) {
                graphics.setColor(highlightColors[colorStart++]);
                graphics.drawLine(x, y, x + filledWidth - 1, y);
            }
            if (filledWidth < width) {
                graphics.setColor(shadowColors[row]);
                graphics.drawLine(x + filledWidth, y, x + width - 1, y);
            }
            y++;
        }

        // blinking marker at the end of the filled part
        if (markerWidth > 0 && (frame & 3) < 2) {
            // colorStart has advanced by 4 only if the filled part was drawn (filledWidth > 1), so
            // this picks the second row's color. Otherwise the index can go negative, so
            // markerWidth must be 0 when the bar is nearly empty.
            graphics.setColor(highlightColors[colorStart - 3]);
            graphics.fillRect(x + filledWidth - markerWidth, y - 4, markerWidth, 4);
        }
    }

    private final void drawScene(int x, int y) {
        Sprite.drawAll(backgroundSprites, x, y);

        hero.draw(x, y);
        enemy.draw(x, y);
        alertSprite.draw(x, y);
        drawHud();

        Graphics g = graphics;

        Image image = GMIDlet.images[8];
        int segmentWidth = GMIDlet.cellSize(8) + 4;
        // This centers three slots on x = 125. With cellSize 16 each slot is 20 wide, so they sit
        // at 95, 115 and 135.
        int startX = 125 - segmentWidth - (segmentWidth >> 1);

        Image image1 = GMIDlet.images[9];

        for (int i = 0; i < 3; i++) {
            g.drawImage(image1, startX + i * segmentWidth, 0, 20);
        }
        // buffer[1] filled slots are drawn over the three empty ones.
        for (int i = 0; i < buffer[1]; i++) {
            g.drawImage(image, startX + i * segmentWidth, 0, 20);
        }

        if (base.visible) {
            base.draw(x, y);
        } else {
            // While base is hidden, the image shows over the hero and posX drops by 100 each
            // frame. A posX of 250 shows it for three frames.
            if (base.posX > 0) {
                g.drawImage(image, hero.posX + x, hero.posY - 17, 33);
                base.posX -= 100;
            }
        }

        if (labels != null) {
            drawMessageBox(5, 10, false);
        }
    }

    private final void drawTurnScene(int x, int y) {
        Graphics g = graphics;

        Sprite.drawAll(backgroundSprites, x, y);

        if (hero.flags == 2 || enemy.flags == 2) ;
        else {
            Image image;

            int width = (image = GMIDlet.images[10]).getWidth();
            int rowY = this.baseY - 24 + y;
            for (int tx = bossSpeed + deltaX + x + 30; tx < bossSpeed + deltaX + x + companionPixelX + (width >> 2) - 30; tx += width) {
                g.drawImage(image, tx, rowY, 0x14);
            }
        }

        hero.draw(x, y);
        enemy.draw(x, y);

        drawHud();

        int left = 87;

        // Charge reaches full width at 500. For example, 250 gives 26 px, and the color set
        // switches at 125.
        int chargeWidth = (53 * chargeLevel) / 500;
        drawBar(left, 6, (chargeLevel < 125) ? 0 : 20, 53, chargeWidth, 0, 5, 0);

        if (labels != null) {
            drawMessageBox(5, 10, false);
        }
    }

    private final void drawResults(int x, int y) {
        Sprite.drawAll(backgroundSprites, x, y);

        enemy.draw(x, y);
        hudSprite.draw(x, y);

        drawHud();

        // stats[2] is a percentage mapped onto 53 px. For example, 50 gives 26 px.
        drawBar(87, 6, 8, 53, (53 * stats[2]) / 100, 0, 2, 0);

        if (labels != null) {
            drawMessageBox(5, 10, false);
        }
    }

    private final void drawMenu(int x, int y) {
        Graphics g = graphics;
        Image image;
        int height = (image = GMIDlet.images[11]).getHeight();

        // The image is centered vertically, then pushed 33 px down.
        int menuTop = (screenHeight >> 1) - (height >> 1) + 33 + 0;
        int menuBottom = menuTop + height;

        g.setColor(0xF7B5DE);
        g.fillRect(0, 0, screenWidth, menuTop);
        g.drawImage(image, screenWidth >> 1, menuTop, 0x18);
        g.drawImage(image, screenWidth >> 1, menuTop, 0x14);

        Image image1;
        int width = (image1 = GMIDlet.images[12]).getWidth();
        g.setColor(0x3F1100);
        g.fillRect(0, menuBottom + 30, screenWidth, 30);
        // Tiling runs to screenWidth inclusive, so the last tile covers the right edge.
        for (int tx = 0; tx < screenWidth + 1; tx += width) {
            g.drawImage(image1, tx, menuBottom, 0x14);
        }

        hero.draw(x, y);

        enemy.draw(x, y);

        for (int i = 0; i < 3; i++) {
            buttons[i].draw(x, y);
        }

        drawHud();

        drawBar((screenWidth >> 1) - 38, 6, 4, 53, (53 * stats[1]) / 100, 0, 1, 0);

        if (labels != null) {
            drawMessageBox(5, 10, false);
        }
    }
    /**
     * 更新追逐模式逻辑
     */
    private final void updateChaseState() {
        if (state == 2) {
            hero.update();
            depth++;

            if (enemy != null) {
                enemy.update();
                // bossSpeed and baseY are 8.8 fixed point, so 25600 places the enemy at pixel 100.
                // bossDir 0 halts movement without clearing the velocity.
                companionPixelX += bossSpeed * bossDir;
                companionPixelY += baseY * bossDir;
                int enemyX = companionPixelX >> 8;
                enemy.posX = enemyX;
                enemy.posY = companionPixelY >> 8;

                if (mode == 1) {
                    // Runs only while chargeLevel, the enemy's waypoint index, is above zero.
                    // After the reset below it stays 0, so the enemy stays parked.
                    if (chargeLevel > 0) {
                        if (enemy.flags == 1) {
                            // A waiting enemy resumes once the hero is not also waiting and the
                            // enemy is less than half a screen minus 60 px ahead (under 60 px for
                            // width 240), or at once when carried is null.
                            if (((enemyX - hero.posX) +
                            		(60) <
                                    (screenWidth >> 1) &&
                                    hero.flags != 1)
                                    || carried == null) {
                                chargeLevel++;
                                short nextPosX = SpatialItem.registry[coordBuffer[chargeLevel]].posX;
                                short nextPosY = SpatialItem.registry[coordBuffer[chargeLevel]].posY;
                                cursorX = 0;
                                // The result becomes the tick limit that cursorX counts up to
                                // before the next decision.
                                cursorY = moveLeaderTo(nextPosX, nextPosY, false, 2);
                                enemy.flags = 6;
                            }
                        } else {
                            cursorX++;
                            if (cursorX > cursorY) {
                                // 到达路径点后选择下一个点
                                if (chargeLevel == (pathLength - 1)) {
                                    // Last waypoint reached: park the enemy 500 px left of the
                                    // first waypoint, stopped and waiting.
                                    companionPixelX = (SpatialItem.registry[coordBuffer[0]].posX - (500)) << 8;
                                    companionPixelY = SpatialItem.registry[coordBuffer[0]].posY << 8;
                                    chargeLevel = 0;
                                    bossDir = 0;
                                    enemy.flags = 1;
                                    cursorY = 99999;
                                } else {
                                    // A zero remainder advances to the next waypoint; any other
                                    // value makes the enemy stop here and marks the waypoint.
                                    int nextDirection = (nextRandom(8) % (4));
                                    // From the second-to-last waypoint the enemy always advances,
                                    // so the last one is never marked.
                                    if (chargeLevel == pathLength - 2) {
                                        nextDirection = 0;
                                    }
                                    if (nextDirection == 0) {
                                        chargeLevel++;
                                        short nextPosX = SpatialItem.registry[coordBuffer[chargeLevel]].posX;
                                        short nextPosY = SpatialItem.registry[coordBuffer[chargeLevel]].posY;
                                        cursorX = 0;
                                        cursorY = moveLeaderTo(nextPosX, nextPosY,
                                                false, 2);
                                    } else {
                                        enemy.update();
                                        cursorY = 8 + (0);
                                        cursorX = 0;
                                        bossDir = 0;
                                        enemy.setAnimation(12);
                                        enemy.flags = 1;
                                        // The 0xf000 bits mark a waypoint where the enemy stopped.
                                        // The low byte stays the registry index, so the
                                        // next-target pick masks with 0x00ff and the key check
                                        // tests the mark.
                                        coordBuffer[chargeLevel] |= (0xf000);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    cursorX++;
                    if (cursorX > cursorY) {
                        int offsetX = Math.abs(enemy.posX - hero.posX);
                        int offsetY = Math.abs(enemy.posY - hero.posY);

                        if (carried == null) {
                            if (enemy.animId != 2) {
                                enemy.setAnimation(2);
                                enemy.update();
                                cursorY = (50 + 49) - ((0 + 0));
                                cursorX = 0;
                                bossDir = 0;
                            } else {
                                cursorX = 0;
                                cursorY = 99;
                            }
                        } else {
                            // 距离平方 < 820
                            if ((offsetX * offsetX + offsetY * offsetY) < 820) {
                                enemy.setAnimation(2);
                                enemy.update();
                                cursorY = 8 + (0);
                                cursorX = 0;
                                bossDir = 0;
                            } else {
                                cursorX = 0;
                                // For non-negative random values, the offset is 30..49 px on an
                                // axis where the enemy is already within 30 px, and 10..29
                                // otherwise. The target lies left of and below the hero.
                                int dirX = (nextRandom(8) % (20) +
                                        ((offsetX < 30) ? 30
                                                : 10));
                                int dirY = (nextRandom(8) % (20) +
                                        ((offsetY < 30) ? 30
                                                : 10));
                                int targetX = hero.posX - dirX;
                                int targetY = hero.posY + dirY;
                                cursorY = moveLeaderTo(targetX,
                                        targetY, false, 25);
                            }
                        }
                    }
                }
            }

            if (carried != null) {
                if (hero.flags == 1) {
                    hudSprite.update();
                    animTicks++;
                    // Set when carried is dropped, so the next-target pick below, which reads
                    // carried, is skipped.
                    boolean isHeroMutated = false;

                    if (inputFlags != 0) {
                        inputFlags = 0;
                        // 按下的数字键与提示的一致
                        if (lastKey == (48 + selectedKey)) {
                            if ((mode == 1) &&
                                    ((coordBuffer[hitDelay] & (0xf000)) != 0)) {
                                // In mode 1 a correct key at a marked waypoint still costs: the
                                // mask steps from 0 or -1 to 10, then to 11. A third such answer
                                // drops carried, which sends the chase to scoring.
                                if (hero.maskIndex == 0 ||
                                        hero.maskIndex == (-1)) {
                                    hero.maskIndex = 10;
                                } else if (hero.maskIndex == 10) {
                                    hero.maskIndex = 11;
                                } else if (hero.maskIndex == 11) {
                                    facingRight = false;
                                    carried = null;
                                    isHeroMutated = true;
                                }
                                hudSprite.visible = false;
                                // 10 makes itemIndex 9, whose keyCodes entry 20 is recorded in
                                // buffer. Scoring counts these entries, and three of them fail
                                // mode 1.
                                selectedKey = 10;
                            }
                            int itemIndex = (selectedKey - 1);
                            buffer[direction++] = (byte) keyCodes[itemIndex];
                            collected |= (1 << itemIndex);
                            cursorX2 += statDeltas[4];
                            hudSprite.visible = false;
                        } else {
                            hudSprite.visible = false;
                        }
                        hero.setAnimation(32);
                        hero.update();
                        // 31 passes the animTicks > 30 test below in the same frame, so an answer
                        // moves the hero on at once instead of waiting out the timer.
                        animTicks = 31;
                    }

                    if ((animTicks > 30) &&
                            (labels == null) &&
                            isHeroMutated == false) {
                        animTicks = 0;
                        hero.flags = 6;
                        if ((mode == 1)) {
                            // hitDelay is incremented first so it indexes the new target; the mask
                            // drops the stop mark.
                            carried = SpatialItem.registry[(coordBuffer[++hitDelay] & (0x00ff))];
                        } else {
                            byte itemCount = carried.indexCount;
                            int indexPosition = carried.firstIndex + nextRandom(4) % itemCount;
                            int indexValue = SpatialItem.indexPool[indexPosition];
                            carried = SpatialItem.registry[indexValue];
                            hitDelay++;
                        }
                        moveHeroTo(carried.posX,
                                carried.posY, false, 25);
                    }
                } else {
                    catXFixed += (slideSpeed * catDir);
                    fixedY += (aimY * catDir);
                    // 8.8 fixed point: arrival is within 400 units, about 1.5 px, on both axes.
                    // The hero then snaps to the anchor and stops.
                    if ((catXFixed > (heroAnchorX -
                            (300 + 100))) &&
                            (catXFixed < (heroAnchorX + (300 + 100))) &&
                            (fixedY > (heroAnchorY - (300 + 100))) &&
                            (fixedY < (heroAnchorY + (300 + 100)))) {
                        slideSpeed = 0;
                        aimY = 0;
                        catXFixed = heroAnchorX;
                        fixedY = heroAnchorY;
                        // Only an item with at least one index is held with hero.flags 1, so the
                        // random pick from its pool never takes a modulo by zero.
                        if (carried.indexCount < (1)) {
                            carried = null;
                        } else {
                            hero.setAnimation(27);
                            hero.update();
                            hero.flags = 1;

                            // 按累计权重随机选择物品
                            int rand = nextRandom(16) % levelWeights[levelWeights[0]];
                            short wheel = (0);
                            while (rand > levelWeights[++wheel] - 1) {
                            }
                            short selectedItem = (short) (wheel - 1);
                            if (selectedItem - 1 > levelWeights[0]) {
                                selectedItem = (short) (levelWeights[0] - 1);
                            }

                            // hitDelay 为 6 时，若对应物品尚未收集则强制选中
                            if (hitDelay == 6) {
                                if (mode == 7 || mode == 8) {
                                    if (((collected & (0x0080)) == 0)) {
                                        selectedItem = 7;
                                    }
                                } else if ((collected & (1 << 1)) == 0) {
                                    selectedItem = 1;
                                }
                            }

                            // selectedKey is the item plus one, so the digit to press runs 1 to 9
                            // and itemIndex recovers the item.
                            selectedKey = selectedItem;
                            selectedKey++;

                            queuedCount++;
                            hudSprite.visible = true;
                            hudSprite.setAnimation(keyCodes[selectedItem] + 1);
                            hudSprite.update();
                        }
                    }
                    hero.posX = (catXFixed >> 8);
                    hero.posY = (fixedY >> 8);

                }
            } else {
                // Without a carried item the chase ends, and the next frame scores it.
                state = 3;
            }

            // 摄像机跟随
            int viewportHalfW = screenWidth >> 1;
            int viewportHalfH = screenHeight >> 1;
            scrollStartX = hero.posX;
            scrollStartY = hero.posY;
            if (mode == 1) {
                // In mode 1 the camera aims a third of a screen ahead of the hero.
                scrollStartX += screenWidth / 3;
            }
            moveCamera();
            // cameraX and cameraY are the view centre; scroll takes the top-left corner.
            camera.scroll(cameraX - viewportHalfW,
                    cameraY - viewportHalfH);

        } else if (state == 3) {
            if (hero.animId != 2) {
                // Success means all but at most one prompt answered, or item 1 collected. Modes 7
                // and 8 need item 7 instead. Mode 1 needs at least one entry other than 20 and
                // fewer than three 20s.
                facingRight = ((direction >= (queuedCount - 1)) ||
                        ((collected & (1 << 1)) != 0));

                if (mode == 7 || mode == 8) {
                    facingRight = ((collected & (0x0080)) != 0);
                }

                if ((mode == 1)) {
                    int directionCount = 0;
                    for (int n = 0; n < direction; n++) {
                        if (buffer[n] == (20)) {
                            directionCount++;
                        }
                    }
                    facingRight = ((direction - directionCount) > 0);
                    if (directionCount == 3) {
                        facingRight = false;
                    }
                }

                byte delta = statDeltas[0];
                // stats 0, 1 and 3 are floored at 0 but have no upper bound.
                stats[0] = (delta + stats[0] < 0)
                        ? 0
                        : (short) (delta + stats[0]);
                delta = statDeltas[1];
                stats[1] = (delta + stats[1] < 0)
                        ? 0
                        : (short) (delta + stats[1]);
                delta = statDeltas[2];
                // Success adds a quarter of the delta and failure subtracts all of it; with delta
                // 12 that is +3 or -12, then clamped to 0..100. The compound += narrows back to
                // short.
                stats[2] += facingRight
                        ? (delta >> 2)
                        : (-delta);
                stats[2] = (stats[2] < 0)
                        ? 0
                        : ((stats[2] > 100)
                                ? 100
                                : stats[2]);
                delta = statDeltas[3];
                stats[3] = (delta + stats[3] < 0)
                        ? 0
                        : (short) (delta + stats[3]);
                // stats[4] moves only while it is at most 100. The delta index is 5 on success or
                // 7 on failure, plus combo >> 1, so combo must keep the index inside statDeltas.
                if (stats[4] < 100 + (1)) {
                    int deltaBase = 5 + (facingRight ? 0 : 2);
                    int deltaIndex = deltaBase + (combo >> 1);
                    // Scaled by recorded answers over 100, truncated: delta 20 with 5 answers adds
                    // 1.
                    stats[4] += statDeltas[deltaIndex] *
                            direction /
                            (50 * (1) +
                                    50);
                    // A mode 1 failure adds a further delta from slot 9 or 10, depending on combo
                    // >> 1.
                    if ((mode == 1) && !(facingRight)) {
                        stats[4] += ((combo >> 1) == 0)
                                ? statDeltas[9]
                                : statDeltas[10];
                    }
                    stats[4] = (stats[4] < 0)
                            ? 0
                            : ((stats[4] > 100)
                                    ? 100
                                    : stats[4]);
                }

                cleared |= collected;

                if (enemy != null) {
                    enemy.setAnimation(2);
                    enemy.update();
                }
                hero.setAnimation(2);
                hero.update();
            }

            // State 3 runs once: it scores, then moves to 5, which only animates and waits for a
            // restart key.
            state = 5;
            nextSequence();
        } else if (state == 5) {
            hero.update();

            if (enemy != null) {
                enemy.update();
            }

            // Either input bit 0x0010 or 0x0100 restarts.
            if (((int) (inputFlags & (0x0010) |
                    (inputFlags & (0x0100))) != 0)) {
                restartLevel();
            }
            return;
        }
    }
    /**
     * 镜头平滑跟随目标点，并限制在边界内
     */
    private void moveCamera() {
        int deltaX = scrollStartX - cameraX;
        if (deltaX != 0) {
            if (Math.abs(deltaX) < delay) {
                cameraX = scrollStartX;
            } else if (deltaX > 0) {
                cameraX += delay;
            } else {
                cameraX -= delay;
            }
            if (cameraX < cameraMinX) {
                cameraX = cameraMinX;
            } else if (cameraX > cameraMaxX) {
                cameraX = cameraMaxX;
            }
        }
        int deltaY = scrollStartY - cameraY;
        if (deltaY != 0) {
            if (Math.abs(deltaY) < delay) {
                cameraY = scrollStartY;
            } else if (deltaY > 0) {
                cameraY += delay;
            } else {
                cameraY -= delay;
            }
            if (cameraY < cameraMinY) {
                cameraY = cameraMinY;
            } else if (cameraY > bottomEdge) {
                cameraY = bottomEdge;
            }
        }
    }

    // ================================================================
    // 更新射击模式逻辑
    // ================================================================
    private final void updateShooting() {
        if (state == 2) {
            alertSprite.update();
            enemy.update();
            hero.update();
            base.update();
            depth--;

            if (base.visible) {
                catXFixed += (slideSpeed * dragFactor);
                fixedY += (aimY * dragFactor);
                // Gravity: 80 units (0.3125 px) are added to the vertical velocity each frame.
                aimY += 80;
                base.posX = (catXFixed >> 8);
                base.posY = (fixedY >> 8);
            }

            if (alertSprite.visible && (inputFlags != 0)) {
                alertSprite.visible = false;
                if ((inputFlags & (0x0001)) != 0) {
                    hero.setAnimation(43);
                    hero.update();
                    hero.flags = 2;
                    animTicks = 0;
                    animLimit = durations[0];
                }

                else if ((inputFlags & (1 << 1)) != 0) {
                    hero.setAnimation(47);
                    animTicks = 0;
                    animLimit = durations[1];
                    hero.flags = 9;
                }
                inputFlags = 0;
            }

            if (base.visible) {
                // The prompt hides 4 ticks before the flight time ends, and the hit is judged 2
                // ticks before; for focusIndex 0, that is ticks 13 and 15.
                if (cursorX == (delays[difficulty2]) - (4)) {
                    alertSprite.visible = false;
                }

                if (cursorX == (delays[difficulty2]) - (2)) {
                    boolean isHit = false;
                    if (selectedKey == 2) {
                        // The swing counts only if animTicks is strictly between 1 and the
                        // duration minus 1, so ticks 2..7 for a duration of 9. buffer[0] counts
                        // hits and buffer[1] counts misses.
                        if ((hero.flags == 2) &&
                                (animTicks > 1) &&
                                (animTicks < durations[0] - (1))) {
                            buffer[0]++;
                            cursorX2 += statDeltas[4];
                        } else {
                            buffer[1]++;
                            isHit = true;
                        }
                    }
                    if (selectedKey == 8) {
                        if ((hero.flags == 9) &&
                                (animTicks > 1) &&
                                (animTicks < durations[1] - (1))) {
                            buffer[0]++;
                            cursorX2 += statDeltas[4];
                        } else {
                            buffer[1]++;
                            isHit = true;
                        }
                    }
                    // Miss path: hides the projectile and steps the hero's mask from 0 to 10 to
                    // 11.
                    if (isHit == true) {
                        base.visible = false;
                        if (hero.maskIndex == 0) {
                            hero.maskIndex = 10;
                        } else if (hero.maskIndex == 10) {
                            hero.maskIndex = 11;
                        }
                    }

                    // 失误三次则结束
                    if (buffer[1] >= 3) {
                        state = 3;
                    }
                }
            }
            cursorX++;

            // While a swing plays no new throw starts, though the tick counter still advances.
            if (animLimit > 0) {
                if (animTicks++ > animLimit) {
                    hero.setAnimation(2);
                    animTicks = 0;
                    animLimit = 0;
                    hero.update();
                    hero.flags = 1;
                }
                return;
            }
            if (cursorX > cursorY) {
                // depth runs down each frame; once it is 3 or less, the next throw ends the round
                // instead.
                if (depth <= 3) {
                    state = 3;
                    alertSprite.visible = false;
                    base.visible = true;
                    return;
                }
                cursorX = 0;
                base.visible = true;

                catXFixed = enemy.posX << 8;
                fixedY = enemy.posY << 8;
                int rand = nextRandom(4);
                int rand2 = rand & 1;

                // Upward start velocity comes from the height pair for focusIndex and its flight
                // time: focusIndex 0 with rand2 0 gives -(40 << 8) / 17 = -602.
                aimY = -((moveDelays[difficulty2 * 2 + rand2] << 8) /
                        (delays[difficulty2]));

                // rand2 0 expects response 2 (input bit 0x0001); rand2 1 expects response 8 (bit
                // 0x0002).
                selectedKey = 2 + (rand2 * 6);

                alertSprite.setAnimation(rand2);
                alertSprite.update();

                alertSprite.posY = coordBuffer[rand2];
                alertSprite.visible = true;

                pathLength--;
            }

            // Holds depth at 2 so it no longer falls.
            if (depth <= 3) {
                depth = 2;
            }
            return;
        }

        // 结算
        if (state == 3) {
            // Restart is accepted only after animTicks passes this limit, so a key held from play
            // does not restart at once.
            animLimit = (2) +
                    (0);
            animTicks = 0;
            state = 5;

            alertSprite.visible = false;
            base.visible = false;
            hero.setAnimation(40);
            enemy.setAnimation(2);

            // 检查任务是否成功
            facingRight = buffer[1] < 3;

            byte delta = statDeltas[0];
            stats[0] = (delta + stats[0] < 0)
                    ? 0
                    : (short) (delta + stats[0]);
            delta = statDeltas[1];
            stats[1] = (delta + stats[1] < 0)
                    ? 0
                    : (short) (delta + stats[1]);
            delta = statDeltas[2];
            stats[2] += facingRight
                    ? (delta >> 2)
                    : (-delta);
            stats[2] = (stats[2] < 0)
                    ? 0
                    : ((stats[2] > 100)
                            ? 100
                            : stats[2]);
            delta = statDeltas[3];
            // Shooting scores stats[3] with twice its delta, floored at 0.
            stats[3] = (delta + delta + stats[3] < 0)
                    ? 0
                    : (short) (stats[3] + delta +
                            delta);
            if (stats[4] < 100 + (1)) {
                int i = 5 + (facingRight ? 0 : 2);
                i += (combo >> 1);
                stats[4] += statDeltas[i];
                stats[4] = (stats[4] < 0)
                        ? 0
                        : ((stats[4] > 100)
                                ? 100
                                : stats[4]);
            }
            nextSequence();
        }
        else if (state == 5) {
            enemy.update();
            hero.update();

            if (animTicks++ > animLimit) {
                if (((int) (inputFlags & (0x0010) |
                        (inputFlags & (0x0100))) != 0)) {
                    restartLevel();
                }
            }
            return;
        }
    }

    // ================================================================
    // 更新降落模式逻辑
    // ================================================================
    private final void updateDescent() {
        if (state == 2) {
            enemy.update();
            depth++;

            // 任一方被击倒（flags==2）后的处理
            if (hero.flags == 2 || enemy.flags == 2) {
                hero.update();
                if (hero.flags == 2) {
                    hero.posX += 5;
                } else if (enemy.flags == 2) {
                    enemy.posX -= 5;
                }
                if (animTicks++ > animLimit) {
                    state = 3;
                    if (hero.flags == 2) {
                        hero.maskIndex = 11;
                        hero.setAnimation(40);
                        hero.update();
                    } else if (enemy.flags == 2) {
                        enemy.maskIndex = 11;
                        enemy.setAnimation(40);
                        enemy.update();
                    }
                }
                return;
            }

            // catXFixed is 8.8 fixed point; the default drift of 50 plus the level value moves the
            // hero right.
            int speed = (50) + coordBuffer[difficulty2];

            if ((inputFlags & (0x0010)) != 0) {
                if (chargeLevel > 0) {
                    // A push, possible only with charge, reverses the drift by 100 plus the charge
                    // plus a combo term, spends 35 charge, and restarts the idle count in
                    // direction.
                    speed = -100 - chargeLevel - coordBuffer[combo];
                    chargeLevel = (chargeLevel - (35) < 0)
                            ? 0
                            : (short) (chargeLevel - 35);
                    inputFlags = 0;
                    direction = 0;
                }
            }

            // After more than 6 frames without a push, charge builds by 62 per frame up to 500.
            if (++direction > 6) {
                chargeLevel = (chargeLevel + (62) > 500)
                        ? 500
                        : (short) (chargeLevel + 62);
                hero.setAnimation(53);
                hero.update();
            } else {
                hero.update();
            }

            catXFixed += speed;
            hero.posX = (catXFixed >> 8);
            enemy.posX = (hero.posX) + (companionPixelX);
            bossSpeed = (hero.posX);

            // The hero loses on passing baseX minus 25. Otherwise the enemy, kept bossSpeed px
            // from the hero, loses when it falls below baseX plus 25.
            if (hero.posX > (baseX -
                    25)) {
                facingRight = false;
                hero.setAnimation(45);
                hero.flags = 2;
                animTicks = 0;
                animLimit = 9;
                enemy.maskIndex = 0;
                enemy.setAnimation(40);
                enemy.update();
            } else if (enemy.posX < (baseX +
                    25)) {
                facingRight = true;
                enemy.setAnimation(45);
                enemy.flags = 2;
                animTicks = 0;
                animLimit = 9;
                hero.maskIndex = 0;
                hero.setAnimation(40);
                hero.update();
            }
        } else if (state == 3) {
            // Same restart delay, 14 frames here.
            animLimit = 14;
            animTicks = 0;
            state = 5;
            // A win pays statDeltas[4] twice into cursorX2.
            cursorX2 += (facingRight ? statDeltas[4] * ((1) + 1) : 0);

            byte delta = statDeltas[0];
            stats[0] = (delta + stats[0] < 0)
                    ? 0
                    : (short) (delta + stats[0]);
            delta = statDeltas[1];
            stats[1] = (delta + stats[1] < 0)
                    ? 0
                    : (short) (delta + stats[1]);
            delta = statDeltas[2];
            stats[2] += facingRight
                    ? (delta >> 2)
                    : (-delta);
            stats[2] = (stats[2] < 0)
                    ? 0
                    : ((stats[2] > 100)
                            ? 100
                            : stats[2]);
            delta = statDeltas[3];
            stats[3] = (delta + stats[3] < 0)
                    ? 0
                    : (short) (delta + stats[3]);
            if (stats[4] < 100 + (1)) {
                int i = 5 + (facingRight ? 0 : 2);
                i += (combo >> 1);
                stats[4] += statDeltas[i];
                stats[4] = (stats[4] < 0)
                        ? 0
                        : ((stats[4] > 100)
                                ? 100
                                : stats[4]);
            }
            nextSequence();
        }
        else if (state == 5) {
            enemy.update();
            hero.update();

            if (animTicks++ > animLimit) {
                if (((int) (inputFlags & (0x0010) |
                        (inputFlags & (0x0100))) != 0)) {
                    restartLevel();
                }
            }
            return;
        }
    }

   /**
    * Digit keys use their character codes (50 is '2', 52 is '4'). While dialog labels are up and
    * dialog keys are enabled, only the 32/64/128/256 masks are produced; otherwise the gameplay
    * masks 1, 2, 4, 8, 16 and 256.
    */
   public final int keyToMask(int key) {
      if(this.labels != null && !this.clearText) {
         switch(key) {
         case -7:
         case 0:
            return 256;
         case -5:
         case 53:
            return 128;
         case -2:
         case 56:
            return 64;
         case -1:
         case 50:
            return 32;
         default:
            return 0;
         }
      } else {
         switch(key) {
         case -7:
         case 0:
            return 256;
         case -5:
         case 53:
            return 16;
         case -4:
         case 54:
            return 8;
         case -3:
         case 52:
            return 4;
         case -2:
         case 56:
            return 2;
         case -1:
         case 50:
            return 1;
         // Corner keys return the union of two neighbours: 49 gives 5 = 1|4, the masks of 50 and
         // 52; likewise 51 gives 9, 55 gives 6 and 57 gives 10.
         case 49:
            return 5;
         case 51:
            return 9;
         case 55:
            return 6;
         case 57:
            return 10;
         default:
            return 0;
         }
      }
   }

   /**
    * Runs in phase 8. State 2 plays the round, 3 settles stats once, and 5 waits for a key before
    * restartLevel. facingRight, set when a round ends, picks which outcome state 3 and
    * nextSequence apply.
    */
   private final void updateGameplay() {
      if(state == 2) {
         ++depth;
         if(mode == 2 || mode == 4) {
            this.enemy.update();
            this.hudSprite.update();
            this.rightSprite.update();
            int anim;
            if(this.enemy.posX > this.baseX) {
               if(this.enemy.flags == 2) {
                  this.auxSprite.update();
                  // A mask-16 press adds 35 charge, capped at 100, while direction is below
                  // hitDelay; later presses cost 20, floored at 0. From 0, three counted presses
                  // give 35, 70, 100.
                  if((this.inputFlags & 16) != 0) {
                     this.inputFlags = 0;
                     this.hudSprite.visible = false;
                     if(this.direction < this.hitDelay) {
                        this.chargeLevel = (short)(this.chargeLevel + 35 > 100?100:this.chargeLevel + 35);
                        ++this.direction;
                     } else {
                        this.chargeLevel = (short)(this.chargeLevel - 20 < 0?0:this.chargeLevel - 20);
                     }

                     // Only exactly 100 ends the round, with facingRight true. The enemy then
                     // moves 2560/256 = 10 pixels per tick for animLimit ticks before state 3.
                     if(this.chargeLevel == 100) {
                        facingRight = true;
                        this.hero.setAnimation(12);
                        this.hero.flags = 1;
                        this.hero.update();
                        this.enemy.flags = 0;
                        this.enemy.forcedOrientation = 1;
                        anim = mode2 == 4?7:17;
                        this.enemy.setAnimation(anim);
                        this.enemy.update();
                        this.bossSpeed = 2560;
                        this.bossDir = 1;
                        this.enemy.update();
                        this.rightSprite.visible = false;
                        this.rightSprite.setAnimation(0);
                        this.rightSprite.update();
                        this.animLimit = 25;
                        this.animTicks = 1;
                        this.hudSprite.visible = false;
                        this.baseX = 0;
                        return;
                     }
                  }

                  // When the flags-2 timer expires, switch to flags 9 for half + r % half ticks of
                  // coordBuffer[4]: 20 gives 10..19 for a non-negative r. coordBuffer[4] must be
                  // at least 2 or the modulo divides by zero.
                  if(++this.animTicks > this.animLimit) {
                     anim = mode2 == 4?10:41;
                     this.enemy.setAnimation(anim);
                     this.enemy.flags = 9;
                     this.enemy.update();
                     this.hudSprite.visible = false;
                     this.animLimit = (this.coordBuffer[4] >> 1) + nextRandom(8) % (this.coordBuffer[4] >> 1);
                     this.animTicks = 0;
                     this.auxSprite.setAnimation(0);
                     this.auxSprite.update();
                  }

                  // companionPixelX is in 1/256 pixels, and the shift drops the fraction.
                  this.companionPixelX += this.bossSpeed * this.bossDir;
                  this.enemy.posX = this.companionPixelX >> 8;
               } else if(this.enemy.flags == 9) {
                  // Any key during flags 9 costs 20 charge.
                  if(this.inputFlags != 0) {
                     this.inputFlags = 0;
                     this.chargeLevel = (short)(this.chargeLevel - 20 < 0?0:this.chargeLevel - 20);
                  }

                  // Back to flags 2. hitDelay grows each cycle, so one more press can add charge.
                  if(++this.animTicks > this.animLimit) {
                     anim = mode2 == 4?7:54;
                     this.enemy.setAnimation(anim);
                     this.enemy.flags = 2;
                     this.enemy.update();
                     ++this.hitDelay;
                     this.hudSprite.visible = bonusTimer > 0;
                     this.animLimit = this.coordBuffer[5];
                     this.animTicks = 0;
                     this.auxSprite.setAnimation(0);
                     this.auxSprite.update();
                  }
               } else if(this.enemy.flags == 0) {
                  this.hero.update();
                  this.companionPixelX += this.bossSpeed * this.bossDir;
                  this.enemy.posX = this.companionPixelX >> 8;
                  // The post-increment compares the old value.
                  if(this.animTicks++ > this.animLimit) {
                     this.animTicks = 0;
                     state = 3;
                     this.hero.setAnimation(2);
                     this.hero.update();
                  }
               }
            } else if(this.enemy.flags == 2) {
               facingRight = false;
               this.enemy.flags = 0;
               this.hero.setAnimation(51);
               this.rightSprite.visible = true;
               this.hero.maskIndex = mode == 4?5:0;
               anim = mode2 == 4?0:47;
               this.enemy.setAnimation(anim);
               this.enemy.maskIndex = mode2 == 4?-1:1;
               this.animTicks = 0;

               for(int i = 0; i < 4; ++i) {
                  this.enemy.update();
                  ++this.animTicks;
               }

               this.animLimit = 9;
               this.hudSprite.visible = false;
               return;
            } else if(this.enemy.flags == 0) {
               this.hero.update();
               if(++this.animTicks > this.animLimit) {
                  anim = mode2 == 4?0:2;
                  this.enemy.setAnimation(anim);
                  this.enemy.update();
                  state = 3;
                  return;
               }
            }
         } else {
            this.rightSprite.update();
            this.hudSprite.update();
            if(mode == 3 && this.base != null) {
               this.base.update();
            }

            if(this.hero.flags == 0) {
               this.enemy.update();
               this.hero.update();
               if(facingRight) {
                  if(++this.animTicks > this.animLimit) {
                     this.hero.setAnimation(2);
                     this.hero.update();
                     state = 3;
                     return;
                  }
               } else {
                  this.hero.posX += 10;
                  if(++this.animTicks > this.animLimit) {
                     this.enemy.setAnimation(2);
                     this.enemy.update();
                     state = 3;
                     this.animTicks = 0;
                     this.animLimit = 10;
                     return;
                  }
               }
               return;
            } else {
               if((this.inputFlags & 16) != 0) {
                  this.inputFlags &= -17;
                  // Each counted press toggles hero.flags between 1 and 2; catDir 0 stops the
                  // slide and 1 resumes it.
                  if(this.hero.flags == 2) {
                     this.hero.flags = 1;
                     this.catDir = 0;
                     if(this.enemy.flags == 9 && this.animTicks < this.animLimit) {
                        this.hudSprite.visible = bonusTimer > 0;
                     } else {
                        this.hudSprite.visible = false;
                     }
                  } else if(this.hero.flags == 1) {
                     this.hero.flags = 2;
                     this.catDir = 1;
                     // This gives 1..half ticks of coordBuffer[2] for a non-negative r, and it
                     // reuses the enemy timer.
                     this.animTicks = (this.coordBuffer[2] >> 1) - nextRandom(8) % (this.coordBuffer[2] >> 1);
                     if(this.enemy.flags == 9 && this.animTicks >= this.animLimit) {
                        this.hudSprite.visible = bonusTimer > 0;
                     } else {
                        this.hudSprite.visible = false;
                     }
                  }

                  this.inputFlags = 0;
               }

               if(this.hero.flags == 2) {
                  this.hero.update();
               }

               if(this.enemy.flags == 9) {
                  ++this.animTicks;
                  if(this.animTicks < 10 && this.hero.flags == 2) {
                     this.hudSprite.visible = false;
                  }

                  if(this.animTicks > this.animLimit) {
                     // The first tick past the limit runs the one-time setup, ticks 1-5 past it
                     // animate, and ticks past 10 move on to flags 16.
                     if(this.animTicks - this.animLimit == 1) {
                        if(this.hero.flags != 2) {
                           // coordBuffer[1] must be at least 4 for a nonzero divisor.
                           this.animTicks = nextRandom(16) % (this.coordBuffer[1] >> 2);
                           return;
                        }

                        difficulty2 = 0;
                        if(mode == 3) {
                           // Only mode 3 can pick the base path; difficulty2 is read again when
                           // flags 16 ends.
                           difficulty2 = nextRandom(2) & 1;
                        }

                        if(difficulty2 == 1) {
                           this.base.setAnimation(6);
                           this.base.update();
                        } else {
                           this.enemy.setAnimation(55);
                           this.rightSprite.visible = false;
                        }

                        this.auxSprite.setAnimation(0);
                        this.auxSprite.update();
                        if(this.hero.flags == 2) {
                           this.hudSprite.visible = bonusTimer > 0;
                           this.hudSprite.setAnimation(4);
                           this.hudSprite.update();
                        }
                     }

                     if(this.animTicks - this.animLimit < 6) {
                        this.enemy.update();
                        this.auxSprite.update();
                     }

                     if(this.animTicks - this.animLimit > 10) {
                        this.hudSprite.visible = false;
                        this.animTicks = 0;
                        this.animLimit = (this.coordBuffer[2] >> 1) + nextRandom(8) % (this.coordBuffer[2] >> 1);
                        this.enemy.flags = 16;
                     }
                  } else {
                     this.enemy.update();
                  }
               }

               if(this.enemy.flags == 16) {
                  // The enemy animates only in the last five ticks before the limit.
                  if(this.animTicks > this.animLimit - 5) {
                     this.enemy.update();
                  }

                  ++this.animTicks;
                  // Hero in flags 2 during flags 16 ends the round with facingRight false.
                  if(this.hero.flags == 2) {
                     facingRight = false;
                     this.hero.flags = 0;
                     this.hero.forcedOrientation = 1;
                     this.hero.setAnimation(17);
                     this.hero.update();
                     this.hudSprite.visible = false;
                     this.rightSprite.visible = false;
                     this.enemy.setAnimation(12);
                     this.enemy.update();
                     this.animTicks = 0;
                     this.animLimit = 20;
                     return;
                  }

                  if(this.animTicks > this.animLimit) {
                     if(mode == 3 && difficulty2 == 1) {
                        this.base.setAnimation(10);
                        this.base.update();
                     }

                     this.enemy.setAnimation(51);
                     this.enemy.update();
                     this.enemy.flags = 9;
                     this.rightSprite.visible = true;
                     this.rightSprite.setAnimation(0);
                     this.rightSprite.update();
                     this.hudSprite.visible = false;
                     this.animTicks = 0;
                     this.animLimit = (this.coordBuffer[1] >> 1) + nextRandom(8) % (this.coordBuffer[1] >> 1);
                     this.auxSprite.setAnimation(0);
                     this.auxSprite.update();
                     ++this.direction;
                     this.hudSprite.visible = bonusTimer > 0;
                     this.hudSprite.setAnimation(4);
                     this.hudSprite.update();
                  }
               }

               // Hero passing baseX ends the round with facingRight true.
               if(this.hero.posX < this.baseX) {
                  facingRight = true;
                  this.enemy.flags = 0;
                  this.enemy.maskIndex = mode == 1?5:0;
                  this.rightSprite.visible = true;
                  this.rightSprite.setAnimation(0);
                  this.rightSprite.update();
                  this.hero.flags = 0;
                  this.hero.setAnimation(47);
                  this.enemy.setAnimation(51);
                  if(mode == 3 && this.base != null) {
                     this.base.setAnimation(10);
                     this.base.update();
                  }

                  this.auxSprite.setAnimation(0);
                  this.auxSprite.update();
                  this.hero.maskIndex = 1;
                  this.animTicks = 0;

                  for(int i = 0; i < 4; ++i) {
                     ++this.animTicks;
                     this.hero.update();
                  }

                  this.animLimit = 9;
                  this.hudSprite.visible = false;
                  return;
               } else {
                  // catXFixed is in 1/256 pixels; catDir is 0 or 1.
                  this.catXFixed += this.slideSpeed * this.catDir;
                  this.hero.posX = this.catXFixed >> 8;
               }
            }
         }

         // Input is cleared every frame, so a press is acted on in one frame at most.
         this.inputFlags = 0;
      } else if(state == 3) {
         this.enemy.update();
         this.hero.update();
         this.hudSprite.visible = false;
         this.animLimit = 14;
         this.animTicks = 0;
         // Runs once, since state moves to 5 at the end. The score changes by direction times
         // statDeltas[4].
         byte delta = statDeltas[4];
         this.cursorX2 += this.direction * delta;
         delta = statDeltas[0];
         // stats[0], [1] and [3] are only floored at 0; stats[2] and stats[4] are clamped to
         // 0..100.
         stats[0] = stats[0] + delta < 0?0:(short)(stats[0] + delta);
         delta = statDeltas[1];
         stats[1] = stats[1] + delta < 0?0:(short)(stats[1] + delta);
         delta = statDeltas[2];
         stats[2] += facingRight?delta >> 2:-delta;
         stats[2] = stats[2] < 0?0:(stats[2] > 100?100:stats[2]);
         delta = statDeltas[3];
         stats[3] = stats[3] + delta < 0?0:(short)(stats[3] + delta);
         // The statDeltas index is 5 or 7 by outcome plus combo/2, except in modes 1 and 4, which
         // use 9 or 10. statDeltas must cover the largest index reached.
         if(stats[4] < 101) {
            int index = 5 + (facingRight?0:2);
            if(mode != 1 && mode != 4) {
               index += combo >> 1;
            } else {
               index = facingRight?9:10;
            }

            stats[4] += statDeltas[index];
            stats[4] = stats[4] < 0?0:(stats[4] > 100?100:stats[4]);
         }

         state = 5;
         this.nextSequence();
      } else if(state == 5) {
         this.hero.update();
         this.enemy.update();
         this.rightSprite.update();
         // A restart needs more than animLimit (14) ticks and then a mask-16 or mask-256 press.
         if(this.animTicks++ > this.animLimit && (this.inputFlags & 16 | this.inputFlags & 256) != 0) {
            this.restartLevel();
            return;
         }
      }

   }

   /**
    * anchorPoints holds (x, y) pairs per difficulty, and x is offset by 12.
    */
   public final void restartLevel() {
      this.introPlayed = false;
      short spawnX = (short)(anchorPoints[this.difficulty * 2] + 12);
      short spawnY = anchorPoints[this.difficulty * 2 + 1];
      if(this.hero != null) {
         this.hero.maskIndex = 0;
      }

      state = -1;
      levelComplete = true;
      this.inputFlags = 0;
      ++displayValue;
      this.labels = null;
      this.firstLine = 0;
      this.boxHeight = -1;
      this.hero.setAnimation(0);
      this.changeRoom(this.difficulty, spawnX, spawnY);
   }

   public final void clearTarget(int value) {
      // The value is ignored; -1 is what refreshMode reads as no target.
      this.chunkCount = (short)-1;
   }

   public final void advanceSequence() {
      if(++PetScreen.lastCheat > PetScreen.strings.length - 1) {
         PetScreen.lastCheat = 0;
      }

      this.setText(PetScreen.strings[PetScreen.lastCheat]);
   }

   private final void updateCamera() {
      // The minimum is the bound plus half a screen: boundLeft2 0 and a 240-pixel screen give
      // 120.
      this.cameraMinX = this.boundLeft2 + (screenWidth >> 1);
      this.cameraMinY = this.boundTop + (screenHeight >> 1);
      this.cameraMaxX = this.boundRight2 - (screenWidth >> 1);
      // boundBottom is treated as exclusive here.
      this.bottomEdge = this.boundBottom - 1 - (screenHeight >> 1);
      if(this.cameraX < this.cameraMinX) {
         this.cameraX = this.cameraMinX;
      } else if(this.cameraX > this.cameraMaxX) {
         this.cameraX = this.cameraMaxX;
      }

      if(this.cameraY < this.cameraMinY) {
         this.cameraY = this.cameraMinY;
      } else if(this.cameraY > this.bottomEdge) {
         this.cameraY = this.bottomEdge;
      }

      // scroll takes the top-left corner, half a screen up and left of the centre.
      this.camera.scroll(this.cameraX - (screenWidth >> 1), this.cameraY - (screenHeight >> 1));
   }

   /**
    * As read here, cellFlags bits 0-10 index backgroundSprites, 22-25 hold a group and 26-28 a
    * level; both must equal MainCanvas.pendingCount. If the focused sprite left the bounds, the
    * highest-indexed qualifying sprite strictly inside them takes focus, with 12 pixels of slack
    * at the bottom. focusRow must be a valid index on entry.
    */
   private final void keepTargetVisible() {
      int cell = cellFlags[this.focusRow];
      Sprite target = this.backgroundSprites[cell & 2047];
      int targetX = target.posX;
      int targetY = target.posY;
      if(targetX < this.boundLeft2 || targetX > this.boundRight2 || targetY < this.boundTop || targetY > this.boundBottom) {
         for(int i = cellFlags.length - 1; i >= 0; --i) {
            cell = cellFlags[i];
            int levelBits = cell >> 26 & 7;
            if(levelBits == MainCanvas.pendingCount) {
               int groupBits = cell >> 22 & 15;
               if(groupBits == MainCanvas.pendingCount) {
                  Sprite sprite = this.backgroundSprites[cell & 2047];
                  int spriteX = sprite.posX;
                  int spriteY = sprite.posY;
                  if(spriteX > this.boundLeft2 && spriteX < this.boundRight2 && spriteY > this.boundTop && spriteY < this.boundBottom + 12) {
                     this.focusRow = (short)i;
                     setFlagged(this.focusRow, true);
                     this.recordEvent(this.focusRow, 1);
                     break;
                  }
               }
            }
         }
      }

   }

   /**
    * A negative chunkCount clears focus. A chunk on the current level is focused directly.
    * Otherwise a current-level cell whose group equals the chunk's level is used, falling back to
    * the lowest-indexed group-0 cell. keepTargetVisible indexes cellFlags by focusRow, so the
    * fallback path expects such a cell to exist.
    */
   private final void refreshMode() {
      if(this.chunkCount < 0) {
         this.focusRow = -1;
      } else {
         setFlagged(this.chunkCount, true);
         this.recordEvent(this.chunkCount, 1);
         int cell = cellFlags[this.chunkCount];
         int levelBits = cell >> 26 & 7;
         if(levelBits == MainCanvas.pendingCount) {
            this.focusRow = this.chunkCount;
            this.keepTargetVisible();
         } else {
            int targetGroup = levelBits;
            short fallback = -1;

            for(int i = cellFlags.length - 1; i >= 0; --i) {
               cell = cellFlags[i];
               levelBits = cell >> 26 & 7;
               if(levelBits == MainCanvas.pendingCount) {
                  int groupBits = cell >> 22 & 15;
                  if(groupBits == targetGroup) {
                     this.focusRow = (short)i;
                     this.keepTargetVisible();
                     setFlagged(this.focusRow, true);
                     return;
                  }

                  if(groupBits == 0) {
                     // Scanning downwards, the last assignment is the lowest index.
                     fallback = (short)i;
                  }
               }
            }

            this.focusRow = fallback;
            this.keepTargetVisible();
            setFlagged(this.focusRow, true);
            this.recordEvent(this.focusRow, 1);
         }

      }
   }

   public static final void setFlagged(int index, boolean flagged) {
      if(flagged) {
         // 4192256 covers bits 11-21, so the sprite index, group and level bits are left
         // unchanged.
         cellFlags[index] |= 4192256;
      } else {
         cellFlags[index] &= -4192257;
      }

   }

   /**
    * One frame of at least 70 ms; returns finished so the caller can stop.
    */
   public final boolean tick() {
      // Activation runs once, on the first tick with frame above 1.
      if(!this.active && frame > 1) {
         this.active = true;
         ((MainCanvas)this.canvas).showMenu(null);
         ((MainCanvas)this.canvas).repaintScreen();
         SoundPlayer.play(phase == 0?1:0);
         if(lastKeyA >= 0) {
            this.placeUnit(lastKeyA, (short)0, (short)0);
         }
      }

      long startTime = System.currentTimeMillis();
      // While paused, nothing updates and frame does not advance, but the pacing still runs.
      if(!this.paused) {
         if(state != 1 && state != 4) {
            switch(phase) {
            case 0:
               this.updateGame2();
               break;
            case 6:
               this.updatePhase();
               break;
            case 7:
               this.updateChaseState();
               break;
            case 8:
               this.updateGameplay();
               break;
            case 9:
               this.updateModeC();
               break;
            case 10:
               this.updateModeB();
               break;
            case 11:
               this.updateModeA();
               break;
            case 12:
               this.updateDescent();
               break;
            case 13:
               this.updateShooting();
            }
         } else {
            // For animLimit ticks in state 4, input is dropped so the text can't be dismissed at
            // once.
            if(state == 4 && this.animTicks++ < this.animLimit) {
               this.inputFlags = 0;
            }

            this.updateMenu();
            // Once the text is closed, defaultMode steps by the phase's animationSteps entry and
            // the next event string is shown if present. Otherwise state 1 starts play and state 4
            // restarts.
            if(this.labels == null) {
               boolean queued = false;
               if(MainCanvas.pendingCount >= 0 && MainCanvas.pendingCount < animationSteps.length) {
                  defaultMode += animationSteps[phase];
                  if(defaultMode < eventList[0] + 1 && eventList[defaultMode] > 0) {
                     queued = true;
                     this.setText(PetScreen.strings[eventList[defaultMode]]);
                  }
               }

               if(!queued) {
                  if(state == 1) {
                     state = 2;
                  } else if(state == 4) {
                     this.restartLevel();
                  }
               }
            }
         }

         ((MainCanvas)this.canvas).repaintScreen();
         ++frame;
      }

      // wait releases the monitor and can return early on a notify; an overrun frame only yields.
      long remaining = startTime + 70L - System.currentTimeMillis();
      if(remaining > 0L) {
         synchronized(this) {
            try {
               this.wait(remaining);
            } catch (InterruptedException ignored) {
            }
         }
      } else {
         Thread.yield();
      }

      return this.finished;
   }

   public final void onSpriteEvent(Sprite sprite, int event) {
      if(sprite == this.base) {
         // colorKey 11 resets mode to 0. On the first such event only, it also sets bonusTimer to
         // 55 and copies stats[0..4] into stats[5..9].
         if(this.base.colorKey == 11) {
            this.introStyle = (short)-1;
            mode = 0;
            if(firstRun) {
               firstRun = false;
               bonusTimer = 55;

               for(int i = 0; i < 5; ++i) {
                  stats[5 + i] = stats[i];
               }
            }

            this.changeRoom((short)11, (short)0, (short)0);
         }
      } else {
         sprite.setAnimation(0);
      }

   }

   /**
    * eventList[0] is a read cursor over length-prefixed blocks. Each step reads the header after
    * the cursor and moves the cursor past the header and its entries; facingRight false skips one
    * more block. The entry mode + 1 past the last header is then used. E.g. cursor 0, eventList[1]
    * = 3, mode 1: header 1, cursor 4, entry eventList[3].
    */
   public final void nextSequence() {
      state = 5;
      defaultMode = (byte)(eventList[0] + 1 & 255);
      eventList[0] += eventList[defaultMode] + 1;
      if(facingRight) {
         defaultMode += mode + 1;
      } else {
         defaultMode = (byte)(eventList[0] + 1 & 255);
         eventList[0] += eventList[defaultMode] + 1;
         defaultMode += mode + 1;
      }

      // The entry must lie inside the consumed blocks and be positive; an index past the strings
      // stays in state 5 with no text.
      if(defaultMode < eventList[0] + 1 && eventList[defaultMode] > 0) {
         this.labels = null;
         this.firstLine = 0;
         this.boxHeight = -1;
         short textIndex = eventList[defaultMode];
         if(textIndex > PetScreen.strings.length - 1) {
            state = 5;
            return;
         }

         this.setText(PetScreen.strings[textIndex]);
         state = 4;
      }

   }

   /**
    * Null gives an empty array, not null, so keyToMask keeps the dialog mapping. Lines wrap to
    * screenWidth - 16.
    */
   public final void setText(String text) {
      if(phase == 0) {
         this.hero.forcedOrientation = this.hero.lifetime;
         this.hero.setAnimation(4);
         this.hero.update();
         this.backdrop.forcedOrientation = this.backdrop.lifetime;
         this.backdrop.setAnimation(4);
         this.backdrop.update();
      }

      if(text == null) {
         this.labels = new String[0];
      } else {
         this.labels = Menu.wrapText(text, screenWidth - 16, 0);
         lastSelection = 0;
      }
   }

   /**
    * Returns the index of the entry matching id, slot, kind and the current level, ignoring the
    * value bits, or -1. Also leaves the first free (-1) entry in cueFrame, or -1 if there is none.
    * Only the first keyframeIndex entries count.
    */
   private int findSlot(int id, int slot, int kind) {
      this.cueFrame = -1;

      for(int i = 0; i < keyframeIndex; ++i) {
         int entry = keyframes[i];
         if(entry == -1) {
            if(this.cueFrame == -1) {
               this.cueFrame = i;
            }
         } else if(MainCanvas.pendingCount == (entry >> 8 & 15) && id == (entry & 255) && slot == (entry >> 12 & 3) && kind == (entry >> 14 & 7)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Applies every matching entry in array order, so a later entry of the same kind wins. The
    * shift is arithmetic, so the value bits keep their sign and posX and posY can be negative.
    */
   private void applySlot(Sprite sprite, int id, int slot) {
      for(int i = 0; i < keyframeIndex; ++i) {
         int entry = keyframes[i];
         if(entry != -1) {
            if(MainCanvas.pendingCount == (entry >> 8 & 15) && id == (entry & 255) && slot == (entry >> 12 & 3)) {
               // Kinds 4-7 are ignored.
               switch(entry >> 14 & 7) {
               case 0:
                  sprite.visible = entry >> 17 != 0;
                  break;
               case 1:
                  sprite.posX = entry >> 17;
                  break;
               case 2:
                  sprite.posY = entry >> 17;
                  break;
               case 3:
                  // Bits 28 and up give an orientation, and zero or negative leaves
                  // forcedOrientation as it is. The animation id is bits 17-24.
                  int orientation = entry >> 28;
                  if(orientation > 0) {
                     sprite.forcedOrientation = orientation;
                  }

                  sprite.setAnimation(entry >> 17 & 255);
                  sprite.update();
               }
            }
         }
      }

   }

   /**
    * Keeps one entry per index, with the index in the low 12 bits and the value above them; a
    * repeat overwrites the value. Index 7 with value 1 stores 4096 + 7 = 4103. Indices match
    * modulo 4096.
    */
   private void recordEvent(int index, int value) {
      if(eventLog == null) {
         eventLog = new short[128];
      }

      int found = -1;

      for(int i = 0; i < eventCount2; ++i) {
         if((eventLog[i] & 4095) == index) {
            found = i;
            break;
         }
      }

      if(found == -1) {
         eventLog[eventCount2++] = (short)(index & 4095 | value << 12);
      } else {
         eventLog[found] = (short)(index & 4095 | value << 12);
      }

   }

   static {
      lastSelection = 0;
      activeScripts = new short[4];
      // -1 means tick places no unit on activation.
      lastKeyA = -1;
      firstRun = true;
      // One step per phase, indexed by phase in tick.
      animationSteps = new byte[]{(byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)13, (byte)9, (byte)5, (byte)1, (byte)2, (byte)1, (byte)1, (byte)5, (byte)0, (byte)0};
      focusIndex = -1;
      combo = 0;
      eventList = new short[64];
      defaultMode = 0;
      mode = 0;
      delay2 = 0;
      state = -1;
      levelComplete = false;
      bestScore = -1;
      delay = 4;
      lastBonus = -1;
   }
}
