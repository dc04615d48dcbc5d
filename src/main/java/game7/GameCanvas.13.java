package game7;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
    public Thread gameThread;
    public static Graphics screenGraphics;
    public static Graphics backGraphics;
    public static final int[] stepOffsets = {0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176};
    public static final int[] barWidths = {25, 31, 39, 46};
    public static final int[] barTops = {0, 2, 7, 0};
    public static AudioPlayer audio;
    public static int level;
    public static int screenState;
    public static int screenWidth;
    public static int screenHeight;
    public static int pageIndex;
    public static int highlightStart;
    public static int highlightEnd;
    public int selectedIndex = -1;
    public static long startTime;
    public static long elapsedTime;
    public static int offsetX;
    public static int offsetY;
    public static int cursorIndex2;
    public static int bannerTimer;
    public static int coins;
    public static int damage;
    public static int countA;
    public static int dialogY;
    public static int dialogWidth;
    public static int countB;
    public static int cursorX;
    public static int cursorX2;
    public static int bonusTotal;
    public static int lowCount;
    public static int bossPhase;
    public static int bossHealth;
    public static int tally;
    public static int comboCount;
    public static int ammoReserve;
    public static int faceIndex;
    public static int choiceCount;
    public static int[] cellHeads = new int[16];
    public static int[] bonusLevels = new int[4];
    public static int[][] cells = new int[60][15];
    public static int hasBonus;
    public static int lockTimer;
    public static int flashTimer;
    public static int hudY;
    public static int highlightedItem;
    public static int fallFlag;
    public static int menuCount;
    public static int animating;
    public static int dragStartY;
    public static int dragEndY;
    public static int dragX;
    public static int boxMinW;
    public static int boxW;
    public static int boxH;
    public long randomSeed;
    public static int bonusTimer2;
    public static int bonusCount;
    public static int beatCounter;
    public static int beatStep;
    public static boolean finishedFlag2;
    public static int dirty;
    public static int blockedEntity;
    public static int blockMode;
    public static int exitTimer;
    public static int barSpeed;
    public static int barTimer;
    public static int barCount;
    public static boolean canAward;
    public static int currentState;
    public static long frameTime;
    public static final boolean[] solidTiles = {false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false};
    public static final int[] speedLevels = {40, 60, 70, 80, 100};

    public static final void drawClippedImage(Image image, int originX, int originY, int width, int height, int x, int y) {
        if (image == null) {
            return;
        }
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        screenGraphics.clipRect(x, y, width, height);
        // Anchor 20 is TOP | LEFT. The image is shifted so that its pixel (originX, originY) lands
        // at (x, y), and the clip shows only width x height of it. The caller's clip is restored
        // afterwards.
        screenGraphics.drawImage(image, x - originX, y - originY, 20);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawImageInRect(Image image, int x, int y, int r, int originX, int originY, int width, int height) {
        if (image == null) {
            return;
        }
        backGraphics.setClip(x, y, width, height);
        backGraphics.drawImage(image, x - originX, y - originY, 20);
        // This resets the clip to the full screen, not to whatever clip was set before.
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void drawImage2(Image image, int x, int y) {
        if (image == null) {
            return;
        }
        backGraphics.drawImage(image, x, y, 20);
    }

    // mode 10 fills a rectangle, mode 11 draws a line between two points
    public static final void drawShape(int x, int y, int x2, int y2, int color, int r) {
        Graphics graphics;
        (graphics = backGraphics).setColor(color);
        // In mode 10, x2 and y2 are the width and height.
        if (r == 10) {
            graphics.setClip(x, y, x2, y2);
            graphics.fillRect(x, y, x2, y2);
        } else if (r == 11) {
            // Ordering the coordinates keeps the clip size non-negative. The +1 is needed because
            // drawLine includes both endpoints. Other modes only set the colour and reset the
            // clip.
            if (x > x2) {
                int tmp = x;
                x = x2;
                x2 = tmp;
            }
            if (y > y2) {
                int tmp = y;
                y = y2;
                y2 = tmp;
            }
            graphics.setClip(x, y, x2 - x + 1, y2 - y + 1);
            graphics.drawLine(x, y, x2, y2);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void drawLineRgb(int x, int y, int x2, int y2, int r, int g, int b) {
        screenGraphics.setColor(r, g, b);
        screenGraphics.drawLine(x, y, x2, y2);
    }

    public static final void fillRect(int x, int y, int width, int height, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, width, height);
    }

    public static final void fillBlock(int x, int y, int width, int height, int color) {
        fillRect(x, y, width, height, color);
    }

    public static final void drawRectRgb(int x, int y, int width, int height, int r, int g, int b) {
        screenGraphics.setColor(r, g, b);
        screenGraphics.drawRect(x, y, width, height);
    }

    public static final int packRgb(int r, int g, int b) {
        int packed;
        // Components are expected to be in 0..255, since larger values spill into the neighbouring
        // byte. Example: packRgb(255, 128, 0) = 0xFF8000.
        return packed = r << 16 | g << 8 | b;
    }

    public static final int measureText(char[] chars, String text, int start, int limit, int[] widths) {
        // Wraps text into Texts.lines at the given limit. drawList reads those lines.
        return Texts.wrap(Texts.lines, text, limit);
    }

    public static final void drawList(int x, int y) {
        int first = highlightStart;
        int end = highlightEnd;
        for (int i = first; i < end && Texts.lines != null && Texts.lines.size() > i; i++) {
            drawText(x, y + (i - first) * 14, new StringBuffer().append("").append(Texts.lines.elementAt(i)).toString());
        }
    }

    public static final void drawText(int x, int y, String text) {
        BitmapFont.drawString(screenGraphics, x, y, text);
    }

    /**
     * beatCounter must be 1..15, because every table is indexed with beatCounter - 1.
     */
    public final void initLevel(int index) {
        cursorIndex2 = new int[]{5, 5, 5, 10, 10, 10, 15, 15, 15, 20, 20, 20, 25, 25, 25}[beatCounter - 1];
        lowCount = new int[]{10, 10, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22}[beatCounter - 1];
        bossPhase = new int[]{10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10}[beatCounter - 1];
        bossHealth = new int[]{15, 14, 13, 12, 11, 10, 5, 5, 5, 4, 3, 2, 1, 1, 1}[beatCounter - 1];
        if (screenState == 12294) {
            // Example: with ammoReserve 3, damage = 120, so bannerTimer and coins become 40. In
            // state 12293 with beatCounter 7, damage = 6 / 3 * 50 + 100 = 200.
            damage = ammoReserve * 10 + 90;
        } else if (screenState == 12292) {
            damage = 50;
        } else if (screenState == 12293) {
            damage = (beatCounter - 1) / 3 * 50 + 100;
            if (!canAward) {
                beatStep += 1;
            }
        }
        if (screenState != 4121 && screenState != 12292) {
            if (ammoReserve > 0) {
                // Example: ammoReserve 4 gives 17 rows. The cap of 50 keeps the clearing loop
                // below inside the 60 rows of cells.
                cursorIndex2 = 5 + ammoReserve * 3;
                if (cursorIndex2 > 50) {
                    cursorIndex2 = 50;
                }
            }
        } else {
            cursorIndex2 = 5;
        }
        // In state 4120 these counters keep their previous values.
        if (screenState != 4120) {
            bannerTimer = damage / 3;
            coins = damage / 3;
            countA = 0;
            dialogY = 0;
            dialogWidth = 0;
            countB = 0;
            cursorX = 0;
            cursorX2 = 0;
            bonusTotal = 0;
            tally = 0;
            barSpeed = 0;
            barTimer = 0;
            barCount = 0;
        }
        exitTimer = 0;
        finishedFlag2 = false;
        hasBonus = hasSaveData() ? 1 : 0;
        lockTimer = 0;
        flashTimer = 0;
        hudY = 0;
        highlightedItem = 0;
        fallFlag = 0;
        menuCount = 0;
        faceIndex = 0;
        choiceCount = 0;
        blockedEntity = -1;
        blockMode = 0;
        comboCount = 0;
        currentState = 0;
        for (int i = 0; i < 16; i++) {
            cellHeads[i] = -500;
        }
        bonusLevels[0] = 2;
        bonusLevels[1] = 2;
        bonusLevels[2] = 2;
        bonusLevels[3] = 2;
        if (screenState != 12292) {
            dirty = 1;
        }
        for (int i = 0; i < cursorIndex2; i++) {
            for (int j = 0; j < 14; j++) {
                cells[i][j] = 0;
            }
            // Column 9 is set after the clearing loop so it is not overwritten with 0. Column 14
            // is left untouched.
            cells[i][9] = -1;
        }
        // States 4120 and 4121 skip the immediate repaint.
        if (screenState != 4120 && screenState != 4121) {
            paintGame();
        }
    }

    public final void resetTimer() {
        // Reseeds the generator from the clock, so each run produces a different sequence.
        startTime = System.currentTimeMillis();
        elapsedTime = startTime;
    }

    // linear congruential generator, yields values in 0..32767
    public final int nextRandom() {
        elapsedTime = elapsedTime * 1103515245L + 12345L;
        // The remainder keeps the sign of elapsedTime, which can turn negative once the multiply
        // wraps, so callers may receive values below zero.
        return (int) (elapsedTime / 65536L % 32768L);
    }

    public final int randomRange(int low, int high) {
        int value;
        // Negative outputs from nextRandom are folded back to non-negative here. Example:
        // randomRange(1, 6) computes value % 6 + 1, giving 1..6.
        if ((value = nextRandom()) < 0) {
            value = -value;
        }
        return value % (high - low + 1) + low;
    }

    public static final String textOf(int code) {
        return Texts.get(code);
    }

    // Starts a sound unless a higher-priority one is still playing; expired sounds are cleared first.
    public final void requestState(int state) {
        // Each listed sound has a fixed duration in milliseconds. Once that time has passed,
        // currentState is cleared so any request can take over. Sounds 19, 20 and 24 have no
        // duration entry.
        if (bonusTimer2 > 0) {
            if (currentState == 4 && frameTime + 800L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 3 && frameTime + 4100L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 26 && frameTime + 7300L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 12 && frameTime + 900L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 13 && frameTime + 2000L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 5 && frameTime + 1300L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 10 && frameTime + 500L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 11 && frameTime + 400L < System.currentTimeMillis()) {
                currentState = 0;
            } else if (currentState == 15 && frameTime + 400L < System.currentTimeMillis()) {
                currentState = 0;
            }
            // Sounds 20, 4, 19 and 24 always start, whatever is playing.
            if (state == 20) {
                setPendingSound(state);
                currentState = state;
                frameTime = System.currentTimeMillis();
                return;
            }
            if (state == 4 || state == 19 || state == 24) {
                setPendingSound(state);
                currentState = state;
                frameTime = System.currentTimeMillis();
                return;
            }
            // Sounds 3, 26 and 12 start unless 4, 19 or 24 is playing. Sound 13 also yields to
            // itself, 15 only to itself, and 14 and 5 yield to the longer list below.
            if (state != 3 && state != 26 && state != 12) {
                if (state == 13) {
                    if (currentState != 4 && currentState != 19 && currentState != 24 && currentState != 13) {
                        setPendingSound(state);
                        currentState = state;
                        frameTime = System.currentTimeMillis();
                        return;
                    }
                } else if (state == 15) {
                    if (currentState != 15) {
                        setPendingSound(state);
                        currentState = state;
                        frameTime = System.currentTimeMillis();
                        return;
                    }
                } else if (state != 14 && state != 5) {
                    if (currentState != 4 && currentState != 19 && currentState != 24 && currentState != 3 && currentState != 26 && currentState != 12 && currentState != 13 && currentState != 5 && currentState != 10 && currentState != 11) {
                        setPendingSound(state);
                        currentState = state;
                        frameTime = System.currentTimeMillis();
                    }
                } else if (currentState != 4 && currentState != 19 && currentState != 24 && currentState != 3 && currentState != 26 && currentState != 12 && currentState != 13 && currentState != 5) {
                    setPendingSound(state);
                    currentState = state;
                    frameTime = System.currentTimeMillis();
                    return;
                }
            } else if (currentState != 4 && currentState != 19 && currentState != 24) {
                setPendingSound(state);
                currentState = state;
                frameTime = System.currentTimeMillis();
                return;
            }
        }
    }

    /**
     * Only records the sound. playPendingSound starts it later and plays each request once.
     */
    public final void setPendingSound(int sound) {
        if (bonusTimer2 > 0) {
            level = sound;
        }
    }

    public final void playPendingSound() {
        if (level <= 0) {
            return;
        }
        // Sound 10 is cleared without playing. solidTiles has 26 entries, so valid sounds are
        // 1..26, and flagged ones loop.
        if (level != 10) {
            if (solidTiles[level - 1]) {
                audio.playLooped(level - 1);
            } else {
                audio.play(level - 1);
            }
        }
        level = 0;
    }

    public final void stopSound() {
        try {
            audio.stop();
        } catch (Exception e) {
        }
    }

    public final void silence() {
        stopSound();
    }

    public final void vibrate() {
        // A bonusCount of 0 turns vibration off. Otherwise the device vibrates for 400 ms, and any
        // failure is ignored.
        if (bonusCount == 0) {
            return;
        }
        try {
            TrafficMayhem.display.vibrate(400);
        } catch (Exception e) {
        }
    }

    public final void resetState() {
        requestState(1);
    }

    public final void setVolume(int level) {
        // Levels 1..5 map to volumes 40, 60, 70, 80 and 100. Out-of-range values are ignored.
        if (audio == null || level < 1 || level > speedLevels.length) {
            return;
        }
        audio.setVolume(speedLevels[level - 1]);
    }
}
