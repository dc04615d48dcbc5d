package game7;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

    public Thread thread;

    public static Image backgroundImage;
    public static Image iconSheet;
    public static Image digitImage;
    public static Image faceSheet;
    public static short[][][] spriteFrames;
    public static Image progressImage;
    public static Image spriteSheet;
    public static Image labelImage;
    public static Image iconLeftImage;
    public static Image arrowRightImage;
    public static Image arrowDownImage;

    public static final int[] frameOffsets = { 0, 12, 24, 41, 58, 73, 88, 103, 118, 131, 144, 157, 170, 186, 202, 218, 235 };
    public static final int[] stepOffsets = { 0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176 };
    public static Graphics screenGraphics;
    public static Graphics backGraphics;
    public static Image[] frameImages;
    public static int screenState;
    public static int screenWidth;
    public static int screenHeight;
    public static int menuIndex;
    public static int pageIndex;
    public static int scrollIndex;
    public static int highlightStart;
    public static int highlightEnd;
    public static long hitTimer;
    public static int contentBottom;
    public static int offsetX;
    public static int offsetY;
    public static int animTick;
    public static final int[] barWidths = { 25, 31, 39, 46 };
    public static final int[] animOffsets = { 0, 6, 14, 21 };
    public static final int[] markerWidths = { 8, 8, 8, 8 };
    public static final int[] barHeights = { 8, 8, 8, 8 };
    public static final int[] dotOffsetsX = { 8, 3, 0, 10 };
    public static final int[] barTops = { 0, 2, 7, 0 };
    public static final int[] dotWidths = { 2, 5, 8, 5 };
    public static final int[] delayTable = { 0, 0, 3, 10 };
    public static final int[] labelOffsetX = { -3, -3, 0, 0 };
    public static final int[] barShifts = { -4, 10, -4, 10 };
    public static AudioPlayer audio;
    public static char[] textBuffer = new char[1024];
    public static int[] enemyStats = new int[60];
    public static int bonus2;
    public static int totalItems;
    public static int pageCount;
    public static int scoreA;
    public static int scoreB;
    public static final int[] colorStart = { 0xFF, 0x00, 0x00 };
    public static final int[] colorMid = { 0xFF, 0xFF, 0x00 };
    public static final int[] colorEnd = { 0x00, 0xFF, 0x00 };
    public static int capacity;
    public static int countA;
    public static int countB;
    public static int bonusTotal;
    public static int bonusTimer;
    public static int drawColor;
    public static int backdropColor;
    public static int animFrame;
    public static int pressCount;
    public static int levelIndex;
    public static int mode;
    public static int chapterIndex;
    public static int rowCount;
    public static int colCount;
    public static int hoverTimer;
    public static int ammoReserve;
    public static int menuState;
    public static int cursorIndex;
    public static boolean textDirty;
    public static int frameCounter;
    public static int remainingEnemies;
    public static int comboCount2;
    public static int musicTempo;
    public static int noteIndex;
    public static int multiplier;
    public static int bestScore3;
    public static int combo;
    public static int blockMode;
    public static int barSpeed;
    public static int barTimer;
    public static int barCount;
    public static int[] bonusTable = new int[3];
    public static int characterIndex;
    public static boolean canAward;
    public static int[] slotLevels = new int[2];
    public static boolean[] flags = new boolean[2];
    public static int characterSlot;
    public static int eventTimer;

    public final void drawIntro() {
        int offset = LevelData.panelWidth;
        int xPos = (screenWidth - LevelData.panelWidth) / 2;
        int yPos = (offsetY + 32) + 14;

        int colorInfo = (screenState == 12289) ? 25:14;

        // Re-layout the text only when it changed
        if (textDirty || eventTimer > 0) {
            totalItems = measureText(textBuffer, textOf(colorInfo), bonus2, offset, enemyStats);
            // Rounds up to whole pages of seven lines, e.g. 15 lines give 3 pages and 14 give 2.
            pageCount = (totalItems % 7 == 0) ? totalItems / 7 : totalItems / 7 + 1;
            textDirty = false;
        }

        fillRect(0, 0, screenWidth, screenHeight, packRgb(0, 0, 0));

        drawImage(labelImage, xPos, yPos - labelImage.getHeight());
        drawImage(iconLeftImage, xPos, yPos - iconLeftImage.getHeight());
        highlightStart = 7 * menuState;
        highlightEnd   = 7 * (menuState + 1);

        TextRenderer.setStyle(0);
        drawList(xPos, yPos + 14);
    }

    public final void drawGameplay() {

        // Nothing is drawn until both sprite tables are loaded.
        if (spriteFrames == null || frameImages == null) return;

        // Integer division, so comboCount2 values 3, 4 and 5 all give index 1.
        characterIndex = comboCount2 / 3;

        if (textDirty || eventTimer > 0) {
            menuState = 0;
            pageCount = 0;
            if (canAward) {
                // Needs characterIndex of at least 1, so comboCount2 must be 3 or more whenever
                // canAward is set.
                totalItems = measureText(textBuffer,
                        textOf(LevelData.slotRewards[characterIndex - 1][characterSlot] + cursorIndex),
                        bonus2, LevelData.panelWidth, enemyStats);
            } else {
                // Needs comboCount2 of at least 1.
                totalItems = measureText(textBuffer,
                        textOf(LevelData.chapterRewards[comboCount2 - 1] + cursorIndex),
                        bonus2, LevelData.panelWidth, enemyStats);
            }

            // Pages here hold three lines, rounded up, e.g. 7 lines give 3 pages.
            pageCount = (totalItems % 3 == 0) ? totalItems / 3 : totalItems / 3 + 1;

            highlightStart = 0;
            highlightEnd   = 3;
            textDirty = false;
        }
        // textDirty was just cleared above, so after a re-layout the scene repaints only during
        // the first four ticks or while eventTimer runs.
        if (textDirty || eventTimer > 0 || animTick < 5) {
            paintGame();
            drawStatusBar();
        }

        int rowType;
        if (canAward) {
            rowType = 4;
        } else {
            // Any comboCount2 outside 3 to 7 falls through to the eighth table.
            rowType = (comboCount2 == 3)  ? LevelData.typeRowAlt3[cursorIndex]
                     : (comboCount2 == 4) ? LevelData.typeRowAlt4[cursorIndex]
                     : (comboCount2 == 5) ? LevelData.typeRowAlt5[cursorIndex]
                     : (comboCount2 == 6) ? LevelData.typeRowAlt6[cursorIndex]
                     : (comboCount2 == 7) ? LevelData.typeRowAlt7[cursorIndex]
                     : LevelData.typeRowAlt8[cursorIndex];
        }

        // Row types other than 0, 1, 2 and 4 draw no arrow.
        switch (rowType) {
            case 1:
                drawIconCenter(0, screenHeight - 40 - 20 - arrowRightImage.getHeight());
                break;
            case 2:
            case 4:
                drawIconRight(screenWidth - arrowDownImage.getWidth(),
                              (screenHeight - 40 - 20) - arrowDownImage.getHeight());
                break;
            case 0:
                drawIconLeft(0, screenHeight - 40 - 20 - iconLeftImage.getHeight());
                break;
            default:
                break;
        }

        showEventMessages();
    }

    public final void drawStatusBar() {
        // The background stops 52 pixels above the bottom edge, leaving room for the text strip.
        drawClippedImage(backgroundImage, 0, 0, screenWidth, screenHeight - 32 - 20, 0, 0);
        // The strip starts 13 pixels above the background edge and is 65 tall, so it reaches the
        // bottom edge exactly: (H - 52 - 13) + 65 = H.
        fillRect(0, (screenHeight - 32 - 20) - 13, screenWidth, 65, packRgb(0, 0, 0));
        // Awarding is only kept when comboCount2 is a multiple of 3, matching the whole-number
        // characterIndex above.
        if (comboCount2 % 3 != 0) {
            canAward = false;
        }
        TextRenderer.setStyle(0);
        int xPos = (screenWidth - LevelData.panelWidth) / 2;
        int yPos = screenHeight - 31 - 16 - 13;
        drawList(xPos, yPos);
    }

    public final void drawResultScreen() {
        if (menuState == 100) {
            // highlightEnd is reused here as the row count of text 46 wrapped at 138 pixels; each
            // row adds 14 pixels to the window height.
            highlightEnd = ShapeRenderer.computeRows(
                    ShapeRenderer.sheet, textOf(46), 138);
            fillBlock(0, 0, screenWidth, screenHeight, packRgb(40, 100, 150));
            int xPos = (screenWidth - 158) / 2;
            int yPos = 30 + offsetY - 16;
            drawWindow(0, xPos, yPos, 158, 32 + highlightEnd * 14, 0, 0, 0, 0, 0);
            drawImage(faceSheet, xPos - 14, yPos - 19);
            TextRenderer.setStyle(0);
            ShapeRenderer.drawBar(xPos + 12, offsetY - 16 + 34 + 7, 0x2E, 0x66, 0xE);
            showEventMessages();
        } else {
            // Stays 0 when comboCount2 is outside 1 to 15, so the left icon is drawn.
            int rowType = 0;
            if (textDirty) {
                menuState = 0;
                pageCount = 0;
                totalItems = measureText(textBuffer,
                        textOf(LevelData.chapterOffsets[comboCount2 - 1] + cursorIndex),
                        bonus2, LevelData.panelWidth, enemyStats);
                pageCount = (totalItems % 3 == 0) ? totalItems / 3 : totalItems / 3 + 1;
                highlightStart = 0;
                highlightEnd = 3;
                textDirty = false;
            }

            drawMenuBackdrop();

            switch (comboCount2) {
                case 1:
                    rowType = LevelData.typeRow1[cursorIndex];
                    break;
                case 2:
                    rowType = LevelData.typeRow2[cursorIndex];
                    break;
                case 3:
                    rowType = LevelData.typeRow3[cursorIndex];
                    break;
                case 4:
                    rowType = LevelData.typeRow4[cursorIndex];
                    break;
                case 5:
                    rowType = LevelData.typeRow5[cursorIndex];
                    break;
                case 6:
                    rowType = LevelData.typeRow6[cursorIndex];
                    break;
                case 7:
                    rowType = LevelData.typeRow7[cursorIndex];
                    break;
                case 8:
                    rowType = LevelData.typeRow8[cursorIndex];
                    break;
                case 9:
                    rowType = LevelData.typeRow9[cursorIndex];
                    break;
                case 10:
                    rowType = LevelData.typeRow10[cursorIndex];
                    break;
                case 0xb:
                    rowType = LevelData.typeRow11[cursorIndex];
                    break;
                case 0xc:
                    rowType = LevelData.typeRow12[cursorIndex];
                    break;
                case 0xd:
                    rowType = LevelData.typeRow13[cursorIndex];
                    break;
                case 0xe:
                    rowType = LevelData.typeRow14[cursorIndex];
                    break;
                case 0xf:
                    rowType = LevelData.typeRow15[cursorIndex];
                    break;
            }

            switch (rowType) {
                case 0:
                    drawIconLeft(0, contentBottom - iconLeftImage.getHeight());
                    break;
                case 1:
                    drawIconCenter(screenWidth - arrowRightImage.getWidth(),
                                   contentBottom - arrowRightImage.getHeight());
                    break;
                case 2:
                    drawIconRight(screenWidth - arrowDownImage.getWidth(),
                                  contentBottom - arrowDownImage.getHeight());
                    break;
            }
        }

        showEventMessages();
    }

    public final void drawMenuBackdrop() {
        drawClippedImage(backgroundImage, 0, 0, screenWidth, screenHeight - 32 - 20, 0, 0);
        fillRect(0, (screenHeight - 32 - 20) - 13, screenWidth, 65, packRgb(0, 0, 0));
        TextRenderer.setStyle(0);
        drawList((screenWidth - LevelData.panelWidth) / 2, screenHeight - 31 - 16 - 13);
    }

    public final void drawProgressPanel() {

        // Slot state is reset before anything is drawn when an award is pending.
        initSlots();

        int pulseSize = 0;

        int panelX, panelY;

        int fillWidth;
        if (canAward) {
            slotLevels[0] = 0;
            slotLevels[1] = 0;
            flags[0] = false;
            flags[1] = false;
            characterSlot = 0;
            cursorIndex = 0;
        }

        // Slide-in offset for the first animation ticks
        pulseSize += animTick == 1 ? 60 : (
                (animTick == 2) ? 30 : (
                        (animTick == 3) ? 15 : (
                                (animTick == 4) ? 7 : 0
        )));

        pulseSize -= 20;
        // offsetX and offsetY are shared with other panels, so every shift made here is undone at
        // the end of the method; keep the pairs balanced when adding steps.
        offsetX -= 5;
        offsetY += pulseSize;

        drawClippedImage(progressImage, 0, 108, 32, 36, offsetX + 100, (offsetY + 10) -36+32-2);
        panelX = (screenWidth - 154)/2;
        panelY = offsetY + 32+6;
        drawWindow(0, panelX, panelY, 154, 130, 0, 0,0,0,0);
        drawImage(faceSheet, panelX - 14, panelY - 19);
        drawTwoLineText(textOf(375), panelX + 13, panelY - 38);

        offsetY += 3;
        TextRenderer.setStyle(0);
        String stateString = textOf(32);
        panelX = (screenWidth - 154)/2 + 8;
        panelY = offsetY + 32+6+11;
        TextRenderer.drawStyledText(screenGraphics, panelX, panelY, stateString, 0, 3);
        fillWidth = TextRenderer.measureWidth(String.valueOf(new StringBuffer().append(noteIndex).toString()));
        // Subtracting -5 adds 5, so the split point is offsetX + 88: the count ends there and
        // "/capacity" starts there.
        panelX = offsetX + 78 - -5;
        panelX += 5;
        TextRenderer.setStyle(0);
        drawText(panelX - fillWidth, offsetY + 32+6 + 11, String.valueOf(new StringBuffer().append(noteIndex).toString()));
        TextRenderer.setStyle(1);
        drawText(panelX, offsetY + 32+6 + 11, String.valueOf(new StringBuffer().append('/').append(capacity).toString()));

        offsetY += 3;

        panelY = offsetY + 32+6+25;
        // The bar is clamped at its full 124 pixels once noteIndex reaches capacity; otherwise it
        // multiplies before dividing so small counts do not truncate to 0, e.g. 3 of 8 gives 46.
        // capacity must not be 0.
        fillWidth = noteIndex / capacity >= 1? 124 : 124 * noteIndex / capacity;
        drawGradientBar(panelY, fillWidth);
        // The marker follows the bar's right end, at offsetX - 8 + fillWidth.
        panelX = offsetX + 5 + 3 -16+ fillWidth;
        drawClippedImage(spriteSheet, 0, 12, 12, 12, panelX-1, (offsetY + 32+6+25+2) -16+10);

        offsetY += 3;

        drawLevelBanner(musicTempo, offsetY + 32+6+25+3+6);

        for (int i = 0; i < 5; i++)
            drawSlot(i, 0);

        // Each completed group of three fills one slot with state 3, e.g. musicTempo 8 fills slots
        // 0 and 1.
        for (int i = 0; i < (musicTempo - 1) / 3; i++)
            drawSlot(i, 3);

        // The next slot gets the remainder as its state, e.g. musicTempo 8 draws slot 2 with state
        // 1; a remainder of 0 draws nothing.
        for (int i = (musicTempo - 1) / 3, j = 0; j < (musicTempo - 1) % 3; j++)
            drawSlot(i, (musicTempo - 1) % 3);

        if (combo < 1) {
            drawMessageBox(381, screenHeight);
            drawMessageBox(383, screenHeight);
        }
        // Undoes the three 3-pixel steps above.
        offsetY -= 9;

        offsetX -= -5;
        offsetY += -pulseSize;

    }

    public final void drawGradientBar(int y, int filled) {
        int xPos = (screenWidth - 124) / 2;

        // Dark outline one pixel larger than the bar on every side.
        fillRect(xPos - 1, y - 1, 124+2, 5+1, packRgb(0, 0, 0x9F));

        // Red to yellow over the first half, yellow to green over the second
        for (int x = 0; x < filled; x++) {
            if (x < filled / 2)
                drawLineRgb(xPos + x, y, xPos + x, y + 6 - 3,
                        colorStart[0] + (colorMid[0] - colorStart[0]) * x * 2 / filled,
                        colorStart[1] + (colorMid[1] - colorStart[1]) * x * 2 / filled,
                        colorStart[2] + (colorMid[2] - colorStart[2]) * x * 2 / filled);
            else
                drawLineRgb(xPos + x, y, xPos + x, y + 6 - 3,
                        colorMid[0] + (colorEnd[0] - colorMid[0]) * (x - filled / 2) * 2 / filled,
                        colorMid[1] + (colorEnd[1] - colorMid[1]) * (x - filled / 2) * 2 / filled,
                        colorMid[2] + (colorEnd[2] - colorMid[2]) * (x - filled / 2) * 2 / filled);
        }

        // Twenty single-pixel tick marks, one every 6 pixels: (124 - 4) / 6 = 20.
        for (int i = 0; i < (124-4)/6; i++) {
            drawLineRgb(4+xPos + 6 * i + 2, y + 6 - 3, 4+xPos + 6 * i + 2, y + 6 - 3, 0, 0, 0x9F);
        }
    }

    public final void drawLevelBanner(int level, int y) {
        int xPos = (screenWidth - 126) / 2;
        // Two overlapping rectangles form a 126 by 16 box with each corner pixel left out.
        fillRect(xPos + 1, y, 126 - 2, 16, packRgb(0, 0, 0x9F));
        fillRect(xPos, y + 1, 126, 16 - 2, packRgb(0, 0, 0x9F));
        TextRenderer.setStyle(0);
        // Every three levels share one text, e.g. levels 1 to 3 use text 77 and 4 to 6 use 78.
        String text = textOf(77 + ((level - 1) / 3));
        int x = (screenWidth - TextRenderer.measureWidth(text)) / 2;
        ShapeRenderer.drawLabel(x + 1, y + 3, text);
    }

    public final void drawStatsPanel() {

        int panelWidth = 154;
        int panelHeight = 90;
        int spacer = 31;

        int pulseSize = animTick == 1 ? 60 : (
                (animTick == 2) ? 30 : (
                        (animTick == 3) ? 15 : (
                                (animTick == 4) ? 7 : 0
        )));
        offsetY += pulseSize;

        drawClippedImage(progressImage, 0, 108, 32, 36, offsetX + 100, (offsetY + 10) -36+32-2);
        int x = (screenWidth - panelWidth)/2;
        int y = offsetY + 32+6+1;
        drawWindow(0, x, y, panelWidth, panelHeight,0, offsetX+3+6 -8-9, offsetY+52+28+2,panelWidth-8-8, spacer);
        drawImage(faceSheet, x - 14, y - 19);
        drawTwoLineText(textOf(375), x + 13, y - 38);
        offsetY += 2;

        TextRenderer.setStyle(0);

        ShapeRenderer.drawBar(offsetX + 2, offsetY + 52, 16, 74, 14);

        ShapeRenderer.drawBar(offsetX + 2, offsetY + 52 + 28 + 5, 17, 74, 14);

        String nameString = String.valueOf(new StringBuffer().append(textOf(15)).append(' ').append(ammoReserve).toString());
        // Right-aligns the label so that it ends at x 176.
        x = 176 - TextRenderer.stringWidth(nameString);
        y = offsetY + 52;
        ShapeRenderer.drawLabel(x, y, nameString);

        // bestScore3 only ever rises to the current ammoReserve.
        if (ammoReserve > bestScore3)
            bestScore3 = ammoReserve;

        TextRenderer.setStyle(0);
        nameString = String.valueOf(new StringBuffer().append(textOf(15)).append(' ').append(bestScore3).toString());
        x = 176 - TextRenderer.stringWidth(nameString);
        y = offsetY + 52 + 28 + 5;
        ShapeRenderer.drawLabel(x, y, nameString);

        if (combo < 1) {
            drawMessageBox(381, screenHeight);
            drawMessageBox(383, screenHeight);
        }

        offsetY -= 2;
        offsetY -= pulseSize;

        if (animTick == 1) {
            if (bestScore3<ammoReserve)
                bestScore3 = ammoReserve;
            // Runs on every frame that has animTick 1.
            Achievements.unlock(1 );
        }
    }

    public final void drawWindow(int style, int x, int y, int width, int height, int stripeY, int innerX, int innerY, int innerWidth, int innerHeight) {
        // Styles 0 and 1 are swapped; any other style passes through unchanged.
        if (style == 0 || style == 1) {
            style = 1 - style;
        }

        fillPanel(screenGraphics, style, x, y, width, height);
        drawCellBackground(screenGraphics, style, x, y, width, height);

        // A stripeY of 0 means no stripe. Twenty 3-pixel dashes every 6 pixels; starting at -2
        // places the first at offsetX + 1.
        if (stripeY != 0) {
            for (int i = -2; i < 18; i++) {
                drawLineRgb(offsetX + 13 + i * 6, stripeY, offsetX + 16 + i * 6, stripeY, 0, 0, 0x9F);
            }
        }

        // A zero inner width or height skips the inner box entirely.
        if (innerWidth == 0 || innerHeight == 0) {
            // skip inner area drawing if dimensions are zero
        } else if ((screenState == 12295) && ((screenState != 12295) || (blockMode != 1))) {
            // The fill and side lines leave the four corner pixels open, rounding the box.
            fillRect(innerX + 1, innerY, innerWidth - 2, innerHeight, packRgb(0, 0, 0));
            drawLineRgb(innerX, innerY + 1, innerX, innerY + innerHeight - 2, 0, 0, 0);
            drawLineRgb(innerX + innerWidth - 1, innerY + 1, innerX + innerWidth - 1, innerY + innerHeight - 2, 0, 0, 0);
        } else {
            fillRect(innerX + 1, innerY, innerWidth - 2, innerHeight, packRgb(60, 60, 120));
            drawLineRgb(innerX, innerY + 1, innerX, innerY + innerHeight - 2, 60, 60, 120);
            drawLineRgb(innerX + innerWidth - 1, innerY + 1, innerX + innerWidth - 1, innerY + innerHeight - 2, 60, 60, 120);
        }

        if (style == 2) {
            TextRenderer.setStyle(2);
            int stringWidth = 126-4-TextRenderer.stringWidth(textOf(getStateIcon()));
            // When the title leaves less than 28 of the 122 pixels free, it is moved left by half
            // of the shortfall.
            if (stringWidth < 28) {
                x -= ((28 - stringWidth) / 2);
            }
            drawText(x + 17, y + 7, textOf(getStateIcon()));
        }
    }

    public final void drawSummaryPanel() {

        int pulseSize = 0;
        int labelWidth = 0;

        // Slide in while the panel opens, slide out while it closes
        if (menuState == 0) {
            pulseSize += animTick == 1 ? 60 : (
                    (animTick == 2) ? 30 : (
                            (animTick == 3) ? 15 : (
                                    (animTick == 4) ? 7 : 0
            )));
        } else if (menuState == 1) {
            // The closing slide moves up faster each tick, reaching -240 at tick 7.
            pulseSize += animTick == 1 ? -5 : (
                    (animTick == 2) ? -10 : (
                            (animTick == 3) ? -20 : (
                                    (animTick == 4) ? -40 : (
                                            (animTick == 5) ? -60 : (
                                                    (animTick == 6) ? -120 : (
                                                            (animTick == 7) ? -240 : 0
            ))))));
        }

        offsetY += pulseSize;
        offsetY += -17;

        // Animation frames advance once every three ticks.
        int tickDivOffset = animTick / 3;
        int contentWidth = 150;
        int panelX = (screenWidth - contentWidth)/2;
        int panelY = offsetY + 32+6;

        int panelHeight = 36 + (50) + (18+16);

        int contentOffset = offsetX + 10;
        drawWindow(0, panelX, panelY, 150, panelHeight,offsetY + 109+15+4, contentOffset, offsetY + 113+6+14, 100, 17);
        drawImage(faceSheet, panelX - 14, panelY - 19);
        drawTwoLineText(textOf(374), panelX + 13, panelY - 38);
        panelX = offsetX+55;

        drawClippedImage(spriteSheet, 0, 12, 12, 12, panelX+1, offsetY + 32+6+11);
        // Phase 3 of the four draws only the base sprite.
        if (tickDivOffset % 4 == 0)
            drawClippedImage(spriteSheet, 14, 11, 8, 9, panelX+1,offsetY + 32+6+11);
        else if (tickDivOffset % 4 == 1)
            drawClippedImage(spriteSheet, 22, 11, 10, 10, panelX+1+1,offsetY + 32+6+11);
        else if (tickDivOffset % 4 == 2)
            drawClippedImage(spriteSheet, 34, 11, 7, 8, panelX+1+6,offsetY + 32+6+11+3);

        // Alternates the two digit images every 5 ticks.
        if ((animTick % 10) < 5)
            drawClippedImage(digitImage, 15, 0, 15, 22, panelX+1,offsetY + 61 + 5);
        else
            drawClippedImage(digitImage, 0, 0, 15, 22, panelX+1,offsetY + 61 + 5);

        panelY = offsetY + 80 + 10;

        drawClippedImage(spriteSheet, 59, 7, 18, 18, panelX, panelY);

        // Only steps 0 to 3 of the seven-step cycle draw sprites; every indexed table must hold at
        // least four entries.
        int spriteFrame = tickDivOffset % 7;
        if (spriteFrame <= 3) {
            drawClippedImage(spriteSheet, 12 + barWidths[spriteFrame], 0, markerWidths[spriteFrame], 7, panelX + dotOffsetsX[spriteFrame], panelY + dotWidths[spriteFrame]);
            drawClippedImage(spriteSheet, 12 + animOffsets[spriteFrame], 0, barHeights[spriteFrame], 7, panelX + barTops[spriteFrame], panelY + delayTable[spriteFrame]);
        }

        // Bobs the icons one pixel on every other frame.
        int throbberOffset = ((tickDivOffset% 2) == 0) ? 1 : 0;

        drawClippedImage(iconSheet, 0, 0, 14, 9, panelX, offsetY + 99 - throbberOffset + 15);
        drawClippedImage(iconSheet, 42, 1, 12, 9, panelX + 1, offsetY + 100 - throbberOffset + 15);
        for (int i = 0; i < 5; i++) {
            // Drops the fifth row 3 pixels below the 21-pixel spacing.
            if (i == 4)
                labelWidth = 3;

            TextRenderer.setStyle(0);
            ShapeRenderer.drawLabel(offsetX + 38, offsetY + 51 + i * 21 + labelWidth, "P");
            if (comboCount2 > 1) {
                TextRenderer.setStyle(1);
                ShapeRenderer.drawLabel(offsetX + 101, offsetY + 51 + (i * 21) + labelWidth, "P");
            }
        }

        drawValueLabel(30, 51, scoreA, 0);
        if (comboCount2 > 1) drawValueLabel(93, 51, scoreB, 1);
        // Tens are dropped before multiplying, e.g. countA 47 with multiplier 2 gives 8.
        barSpeed = (countA / 10) * multiplier;
        drawValueLabel(30, 114, barSpeed, 0);
        if (comboCount2 > 1) {
            bonusTable[0] = (countB / 10) * multiplier;
            drawValueLabel(93, 114, bonusTable[0], 1);
        }
        drawValueLabel(30, 72, barTimer, 0);
        if (comboCount2 > 1) drawValueLabel(93, 72, bonusTable[1], 1);
        drawValueLabel(30, 93, barCount, 0);
        if (comboCount2 > 1) drawValueLabel(93, 93, bonusTable[2], 1);
        // Totals count up while the panel opens
        if ((animTick <= 4) && (menuState == 0)) {
            drawValueLabel(30, 82, 0, 0);
        } else if ((((animTick - 4) * 5) < (scoreA + barSpeed + barTimer + barCount)) && (menuState == 0))
            drawValueLabel(30, 138, (animTick - 4) * 5, 0);
        else {
            drawValueLabel(30, 138, scoreA + barSpeed + barTimer + barCount, 0);
        }
        if (comboCount2 > 1) {
            if ((animTick <= 4) && (menuState == 0)) {
                drawValueLabel(93, 82, 0, 1);
            } else if ((((animTick - 4) * 5) < (scoreB + bonusTotal)) && (menuState == 0)) {
                drawValueLabel(93, 138, (animTick - 4) * 5, 1);
            } else {
                drawValueLabel(93, 138, scoreB + bonusTable[0] + bonusTable[1] + bonusTable[2], 1);
            }
        }
        TextRenderer.setStyle(2);
        // Restores offsetY from the slide and the -17 shift.
        offsetY -= pulseSize;

        offsetY += 17;
    }

    public final void drawValueLabel(int x, int y, int value, int index) {
        // Even indexes use style 0 and odd ones style 1.
        int colorIndex = index % 2;
        TextRenderer.setStyle((colorIndex == 0) ? 0 : 1);
        int width = TextRenderer.stringWidth(String.valueOf(new StringBuffer().append(value).toString()));
        // Right-aligns the value so that it ends 6 pixels right of offsetX + x.
        drawText((offsetX + x) - width+6, offsetY + y, String.valueOf(new StringBuffer().append(value).toString()));
        // Indexes 2 and up add a "+" sign 8 pixels left of the value.
        if (index >= 2) {
            TextRenderer.setStyle(0);
            width = TextRenderer.stringWidth(String.valueOf(new StringBuffer().append(value).toString()));
            drawText((offsetX + x) - width - 8, offsetY + y, "+");
        }
    }

    public final void redrawAll()
    {
        paintGame();
        drawRoundPanel();
    }
}
