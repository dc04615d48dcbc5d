package game7;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose static fields hold the shared menu and screen state. The draw methods lay out each
 * menu page relative to offsetX and offsetY.
 */
public class GameCanvas extends Canvas {
    public Thread gameThread;

    public static Graphics screenGraphics;

    public static Graphics backGraphics;

    public static boolean active = true;

    public static final int[] frameOffsets = new int[]{
        0, 12, 24, 41, 58, 73, 88, 103, 118, 131,
        144, 157, 170, 186, 202, 218, 235
    };

    public static final int[] stepOffsets = new int[]{
        0, 9, 18, 31, 44, 55, 66, 77, 88, 97,
        106, 115, 124, 137, 150, 163, 176
    };

    public static final int[] animOffsets = new int[]{
        0, 6, 14, 21
    };

    public static final int[] markerWidths = new int[]{
        8, 8, 8, 8
    };

    public static final int[] barHeights = new int[]{
        8, 8, 8, 8
    };

    public static final int[] dotOffsetsX = new int[]{
        8, 3, 0, 10
    };

    public static final int[] barTops = new int[]{
        0, 2, 7, 0
    };

    public static AudioPlayer audio;

    public static boolean musicEnabled;

    public static int screenState;

    public static int screenWidth;

    public static int screenHeight;

    public static int lineHeightBig;
    public static int lineHeight;
    public static int frameCounter;
    public static int comboCount3;
    public static int cursor;
    public static int pageIndex;
    public static int highlightStart;
    public static int highlightEnd;
    public static int barHeight2;
    public static long startTime;
    public static long elapsedTime;
    public static int offsetX;

    public static int offsetY;

    public static int animTick;

    public static char[] textBuffer = new char[1024];

    public static int[] enemyStats = new int[60];

    public static int bonus2;

    public static int damage;

    public static int bestScore;

    public static int ammo;

    public static int capacity;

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

    public static int lastRoll;

    public static int comboCount;

    public static int autoMode;

    public static int boardLeft;

    public static int boardTop;

    public static int bonusActive;

    public static int bonusTimer;

    public static int auxCounter;

    public static int menuState;

    public static int pageCount;

    public static boolean invincible;

    public static int itemHeight = 7;
    public static int hasBonus;
    public static int lockTimer;
    public static int flashTimer;
    public static int gravity;
    public static int hintIndex;
    public static int hudY;
    public static int highlightedItem;
    public static int hudWidth;
    public static int fallFlag;
    public static int menuIndex;
    public static int menuCount;
    public static int cupCount;
    public static int cupPage;
    public static int cupPageCount;
    public static int animating;
    public static boolean hideSelection = false;

    public static int dragStartY;

    public static int dragEndY;

    public static boolean pressed = false;

    public static int boxH;

    public static int cachedRowTop;

    public static int cachedRowIndex;

    public static int bonusTimer2;

    public static int bonusStep;

    public static int bonusCount;

    public static int bestScore2;

    public static int lastSelected = -1;

    public static int hoverTimer;

    public static Image arrowImage;

    public static Image enemyImage;

    public static Image bulletImage;

    public static Image boxSprite;

    public static Image heartImage;

    public static Image arrowImage2;

    public static Image carImage;

    public static Image fontImage;

    public static Image digitImage;

    public static Image arrowSprite;
    public static Image gridImage;

    public static final int[] itemSrcX = new int[]{0, 15, 30, 45, 60};

    public static final int[] itemSrcW = new int[]{15, 15, 15, 15, 15};

    public static final String[] characterNames = new String[]{
        "Nemo", "Lightning", "Jack", "Aladdin", "Cinderella",
        "Kermit", "Miss Piggy", "Fozzie Bear", "Gonzo", "Big Bird"
    };

    public static byte[] characterIds = new byte[]{0, 1, 2, 3, 4};

    public static byte[] cupIds = new byte[]{5, 6, 7, 8, 9};

    public static int[] hitThresholds = new int[]{14, 22, 29, 43, 85};

    public static int[] hitDamage = new int[]{50, 32, 18, 12, 2};

    public static final int getStateIcon() {
        if (screenState == 4099) {
            return 372;
        }
        if (screenState == 4100) {
            return 360;
        }
        if (screenState == 4101) {
            return 364;
        }
        if (screenState == 4105) {
            return 371;
        }
        if (screenState == 4104) {
            return 370;
        }
        if (screenState == 8193) {
            return 2;
        }
        if (screenState == 4112) {
            return 363;
        }
        if (screenState == 4113) {
            return 362;
        }
        if (screenState == 4117) {
            return 365;
        }
        if (screenState == 12307) {
            return 373;
        }
        if (screenState == 12296) {
            return 372;
        }
        // 0 for any state not listed.
        return 0;
    }

    public final void drawTitleBanner() {
        // Both banner images load on the first call only. bulletImage is loaded only in the same
        // pass as enemyImage, and load exceptions are ignored.
        if (enemyImage == null) {
            try {
                String path = "/title_back.png";
                // The path gains the "/f" prefix, so "/title_back.png" becomes
                // "/f/title_back.png".
                path = (path.startsWith("/") ? "/f" : "/f/") + path;

                System.out.println(path);
                enemyImage = Image.createImage(path);
                if (bulletImage == null) {
                    path = "/title__" + Cursor.titleKeys[Cursor.variant] + ".png";
                    path = (path.startsWith("/") ? "/f" : "/f/") + path;

                    System.out.println(path);
                    bulletImage = Image.createImage(path);
                }
            } catch (Exception e) {
            }
        }

        int left = screenWidth / 2 - enemyImage.getWidth() / 2;
        this.drawImage(enemyImage, left, 0);
        // The overlay sits 2px lower while active is true.
        this.drawImage(bulletImage, left + 55, active ? 2 : 0);
    }

    public final void showNameEntry() {
        this.drawPanel2(0x2c, -52);
        this.showEventMessages();
    }

    public final void showLevelSelect() {
        this.drawTitleBanner();
        this.drawPanel2(0x1, -10);
        this.showEventMessages();
    }

    public final void showDifficulty() {
        this.drawPanel2(0xc, -10);
        this.showEventMessages();
    }

    public final void showCarSelect() {
        this.drawTitleBanner();
        this.drawPanel2(0x87, -10);
        this.showEventMessages();
    }

    public final void showTrackSelect() {
        this.drawTitleBanner();
        this.drawPanel2(0x88, -10);
        this.showEventMessages();
    }

    public final void drawPanel2(int textId, int yShift) {
        // highlightEnd receives the wrapped line count, which also sizes the window.
        highlightEnd = Camera.wrapText(Camera.lines, textOf(textId), 0x84);

        // 14px per line plus 22px of padding, so three lines give a 64px high window.
        int height = highlightEnd * 0x0e + 0x16;
        int top = (screenHeight - height) / 2;
        // The window is 150px wide (0x96) and centered; text wraps at 132px (0x84).
        int left = (screenWidth - 0x96) / 2;
        drawWindow(1, left, top, 0x96, height, 0, 0, 0, 0, 0);
        GameScreen.setFont(0);
        Camera.drawTextBlock(left + 14, top + 14, textId, 0x84, 14, false);
    }

    public final void drawDialog() {
        this.drawTitleBanner();

        int top = (screenHeight - 38) / 2;
        String message = textOf(4);
        int messageWidth = GameScreen.textWidth(message);
        int boxWidth = messageWidth + 20;

        // The box is at least 152px wide; a 140px message gives a 160px box.
        if (boxWidth < 152) {
            boxWidth = 152;
        }

        drawFrame(screenGraphics, 1, (screenWidth - boxWidth) / 2, (screenHeight - 38) / 2, boxWidth, 38);
        drawFrameBorder(screenGraphics, 1, (screenWidth - boxWidth) / 2, (screenHeight - 38) / 2, boxWidth, 38);
        GameScreen.setFont(0);
        this.drawText((screenWidth - messageWidth) / 2, top + 14, message);
    }

    public static final int getRowHeight(int state) {
        // 14px unless the state is one of those below; any other state keeps 14.
        int rowHeight = 0x0e;

        if (state == 0x1021) {
            rowHeight = lineHeightBig;
        }

        if (state == 0x1003) {
            rowHeight = lineHeightBig;
        }

        if (state == 0x1010) {
            rowHeight = cursor;
        }

        if (state == 0x1011) {
            rowHeight = comboCount3;
        }

        if (state == 0x3008) {
            rowHeight = frameCounter;
        }

        if (state == 0x1004) {
            rowHeight = lineHeight;
        }

        if (state == 0x1005) {
            rowHeight = lineHeight;
        }

        return rowHeight;
    }

    public final int getRowTop(int state) {
        int selected = getSelectedIndex(state);

        // Selected row 3 at the default 14px height gives 42.
        int rowTop = selected * getRowHeight(state);

        // Rows in state 0x3008 start 6px lower.
        if (state == 0x3008) {
            rowTop += 6;
        }

        // While pressed, the row top is only refreshed when the selection changes
        if (pressed) {
            if (cachedRowIndex != selected) {
                cachedRowIndex = selected;
                cachedRowTop = rowTop;
            }

            // While pressed, the returned top changes only when cachedRowIndex differs from the
            // selection, so a change in row height alone does not move it.
            return cachedRowTop;
        } else {
            return rowTop;
        }
    }

    public final void drawHeaderPanel() {
        int top = offsetY + 17 + this.getRowTop(screenState);

        if (hideSelection) {
            // While hideSelection is set, the bar follows the drag distance dragEndY - dragStartY,
            // which may be negative.
            top += dragEndY - dragStartY;
        }

        if (pressed) {
            // While pressed, the top is clamped to keep the bar inside the box: with offsetY 0 and
            // boxH 200, top never exceeds 180.
            int maxTop = offsetY + 17 + boxH - 37;

            if (top > maxTop) {
                top = maxTop;
            }
        }

        drawFrame(screenGraphics, 3, (screenWidth - 190) / 2, top, 190, 22);
    }

    public final void drawFooterPanel() {
        int top = offsetY + 17 + this.getRowTop(screenState);

        if (hideSelection) {
            top += dragEndY - dragStartY;
        }

        if (pressed) {
            int maxTop = offsetY + 17 + boxH - 37;

            if (top > maxTop) {
                top = maxTop;
            }
        }

        drawFrameBorder(screenGraphics, 3, (screenWidth - 190) / 2, top, 190, 22);
        this.drawImage(arrowImage, (screenWidth - 190) / 2 + 13, top + 4);
        // The right arrow mirrors the left one's 13px margin, allowing 15px for the arrow's width.
        this.drawImage(arrowImage, (screenWidth + 190) / 2 - 15 - 13, top + 4);
    }

    public final void refreshMenu() {
        this.showEventMessages();
        this.drawSlotOptions();
    }

    public final void drawSlotOptions() {
        int row = 0;
        GameScreen.setFont(0);
        int top = offsetY + 23;
        int slotX = offsetX + 35;
        int difficultyX = offsetX + 41;

        if (screenState == 4100) {
            for (row = 0; row < 2; row++) {
                Camera.drawTextLines(slotX, top + row * lineHeight, 367 + row, 0x9e, 15);
            }

            if (!hideSelection) {
                GameScreen.setFont(2);
                // lockTimer picks which of the two rows is redrawn highlighted, so it must be 0 or
                // 1.
                Camera.drawTextLines(slotX, top + lockTimer * lineHeight, 367 + lockTimer, 0x9e, 15);
                return;
            }
        } else if (screenState == 4101) {
            for (row = 0; row < 4; row++) {
                Camera.drawTextLines(difficultyX, top + row * lineHeight, this.getDifficultyIcon(row), 0x9e, 15);
            }

            if (!hideSelection) {
                GameScreen.setFont(2);
                // flashTimer must be in 0..3; other values give text id 0.
                Camera.drawTextLines(difficultyX, top + flashTimer * lineHeight, this.getDifficultyIcon(flashTimer), 0x9e, 15);
            }
        }
    }

    public final int getDifficultyIcon(int index) {
        if (index == 0) {
            return 369;
        }

        if (index == 1) {
            return 370;
        }

        if (index == 2) {
            return 371;
        }

        if (index == 3) {
            return 365;
        }

        // 0 for any index outside 0..3.
        return 0;
    }

    public final void redrawOptions() {
        this.drawSlotOptions();
        this.showEventMessages();
    }

    public static final void drawPageNumber(int page, int pageTotal) {
        GameScreen.setFont(2);
        String label = new StringBuffer().append(page + 1).append("/").append(pageTotal).toString();
        // Pages are shown 1-based, so page 0 of 3 reads "1/3". The label is right-aligned to the
        // right edge of a 154px panel.
        drawText((screenWidth + 154) / 2 - GameScreen.stringWidth(label) - 0, offsetY + 20, label);
    }

    public final void drawNavArrows(int state) {
        int y = offsetY + menuHeight(state) - 8 - 4;
        int leftX = (screenWidth - 154) / 2 - 1;
        // "- -1 - 15" puts the right arrow 1px outside the 154px panel edge, less its 15px width,
        // mirroring leftX.
        int rightX = (screenWidth + 154) / 2 - -1 - 15;

        // The arrows blink, visible for 4 ticks out of every 8.
        if (animTick % 8 < 4) {
            drawClippedImage(gridImage, 30, 0, 15, 15, leftX, y - 7 + 4);
            drawClippedImage(gridImage, 15, 0, 15, 15, rightX, y - 7 + 4);
        }

        GameScreen.setFont(0);
        String leftLabel = textOf(385);
        String rightLabel = textOf(378);

        this.drawText(leftX + 15 + 4, y, leftLabel);
        this.drawText(rightX - GameScreen.textWidth(rightLabel) - 4, y, rightLabel);
    }

    public final void drawLoadGame() {
        // invincible works as a one-shot layout flag. The text is measured and paging reset only
        // on the first draw after it is set, and then it is cleared.
        if (invincible) {
            menuState = 0;
            pageCount = 0;
            damage = measureText(textBuffer, textOf(0x1e), bonus2, 154, enemyStats);

            // Ceiling division of measured lines into pages of itemHeight rows: 15 lines at 7 per
            // page give 3 pages, 14 give 2.
            if (damage % itemHeight == 0) {
                hintIndex = damage / itemHeight;
            } else {
                hintIndex = damage / itemHeight + 1;
            }

            highlightStart = 0;
            highlightEnd = itemHeight;
            invincible = false;
        }

        GameScreen.setFont(0);
        drawList(offsetX + 4 - 17, offsetY + 0x20);
        drawPageNumber(gravity, hintIndex);
        this.drawNavArrows(0x1008);
        this.showEventMessages();
    }

    public final void drawSettingsPanel() {
        // The panel is drawn 14px left and 6px up from the usual origin. The matching "-= -14" and
        // "-= -6" near the end undo this, so an early return added in between would leave offsetX
        // and offsetY shifted for later frames.
        offsetX -= 14;
        offsetY -= 6;

        if (animating == 1) {
            // To draw behind this overlay, the previously selected screen is painted by briefly
            // setting screenState to lastSelected. screenState is set back to 0x1009 before the
            // window is sized.
            screenState = lastSelected;
            this.paintGame();
            screenState = 0x1009;
            int height = menuHeight(0x1009);
            drawWindow(0, (screenWidth - 174) / 2, offsetY + 17, 174, height, 0, 0, 0, 0, 0);
        }

        // Indexed by hudY, which must stay in 0..3. The -1 for page 0 means that page gets no
        // dashed line.
        int[] lineOffsets = new int[]{-1, 0x51, 0x52, 0x5a};

        // 22 dashes of 4px on a 6px step span 130px, from offsetX+10 to offsetX+140.
        for (int dash = 0; dash < 22; dash++) {
            if (lineOffsets[hudY] > 0) {
                drawLineRgb(offsetX + 10 + dash * 6, offsetY + lineOffsets[hudY], offsetX + 14 + dash * 6, offsetY + lineOffsets[hudY], 0, 216, 255);
            }
        }

        GameScreen.setFont(0);

        if (hudY == 0) {
            offsetY += 2;
            this.drawText(offsetX + 19, offsetY + 44, textOf(13));
            offsetY += 6;
            drawClippedImage(heartImage, 0, 3, 32, 14, offsetX + 16 + 36, offsetY + 63);
            drawClippedImage(heartImage, 0, 3, 32, 14, offsetX + 24, offsetY + 82 + 0);
            drawClippedImage(heartImage, 0, 3, 32, 14, offsetX + 32 + 48, offsetY + 82 + 0);
            drawClippedImage(heartImage, 0, 3, 32, 14, offsetX + 16 + 36, offsetY + 100 + 0);
            drawClippedImage(heartImage, 16, 17, 8, 10, offsetX + 16 + 39 + 16 + 1, offsetY + 65 + 0);
            drawClippedImage(heartImage, 24, 17, 8, 10, offsetX + 27 + 16 + 1, offsetY + 84 + 0 + 0);
            drawClippedImage(heartImage, 40, 17, 8, 10, offsetX + 32 + 51 + 16 + 1, offsetY + 84 + 0 + 0);
            drawClippedImage(heartImage, 48, 17, 8, 10, offsetX + 16 + 39 + 16 + 1, offsetY + 102 + 0 + 0);
            drawClippedImage(heartImage, 48, 0, 8, 8, offsetX + 16 + 39 + 1, offsetY + 66 + 0);
            drawClippedImage(heartImage, 48, 8, 8, 8, offsetX + 27 + 1, offsetY + 85 + 0 + 0);
            drawClippedImage(heartImage, 56, 8, 8, 8, offsetX + 32 + 51 + 1, offsetY + 0 + 85 + 0);
            drawClippedImage(heartImage, 56, 0, 8, 8, offsetX + 16 + 39 + 1, offsetY + 103 + 0 + 0);
            offsetY -= 8;
        }

        if (hudY == 1) {
            // Each page block shifts the offsets for its own layout and restores them before the
            // next block tests hudY, so no page sees another page's shift.
            offsetX -= 6;
            boolean firstFrame = animTick % 10 < 5;

            if (firstFrame) {
                drawClippedImage(digitImage, 15, 0, 15, 22, offsetX + 18 - 2, offsetY + 50);
            } else {
                drawClippedImage(digitImage, 0, 0, 15, 22, offsetX + 18 - 3, offsetY + 50 - 1);
            }

            String label = textOf(38);
            this.drawText(offsetX + 15 + 18, offsetY + 22 + 35, label);
            int labelWidth = GameScreen.stringWidth(label);

            int extra = 0;

            // Icons after the label move right by however much the label exceeds 60px; a 75px
            // label pushes them 15px.
            if (labelWidth > 60) {
                extra = labelWidth - 60;
            }

            drawClippedImage(heartImage, 16, 3, 16, 14, offsetX + 15 + 79 + 4 + extra, offsetY + 14 + 39);
            drawClippedImage(heartImage, 32, 17, 8, 10, offsetX + 15 + 82 + 4 + extra + 1, offsetY + 14 + 41 + 0);
            offsetY += 6;

            for (int key = 0; key < 4; key++) {
                drawClippedImage(heartImage, 16, 3, 16, 14, offsetX + 45 + key * 19, offsetY + 103);
            }

            drawClippedImage(heartImage, 32, 0, 8, 7, offsetX + 48 + 1, offsetY + 106 + 0);
            drawClippedImage(heartImage, 40, 0, 8, 7, offsetX + 16 + 51 + 1, offsetY + 106 + 0);
            drawClippedImage(heartImage, 32, 7, 7, 8, offsetX + 32 + 55 + 1, offsetY + 106 + 0);
            drawClippedImage(heartImage, 39, 7, 7, 8, offsetX + 48 + 58 + 1, offsetY + 106 + 0);

            drawRectRgb(offsetX + 15, offsetY + 92, 20, 20, 255, 255, 0);
            // animTick % 8 / 2 steps through 4 frames, each held for 2 ticks.
            drawClippedImage(gridImage, 0 + animTick % 8 / 2 * 15, 0, 15, 15, offsetX + 18, offsetY + 95);

            this.drawText(offsetX + 15 + 26, offsetY + 90, textOf(20));
            offsetY -= 6;
            offsetX += 6;
        }

        if (hudY == 2) {
            drawClippedImage(fontImage, 0, 0 + animTick % 2 * 21, 31, 21, offsetX + 23, offsetY + 39);
            drawClippedImage(fontImage, 0, 42, 31, 21, offsetX + 24, offsetY + 40);
            drawClippedImage(heartImage, 16, 3, 16, 14, offsetX + 58 + 31 - 24, offsetY + 41);
            drawClippedImage(heartImage, 32, 17, 8, 10, offsetX + 61 + 31 - 24 + 1, offsetY + 43 + 0);

            // The text is wrapped to screenWidth minus twice (offsetX+14), then rejoined with
            // single spaces. It is drawn as one centered line, so only the wrap's line breaks are
            // dropped.
            int lineCount = Camera.wrapText(Camera.lines, textOf(21), screenWidth - (offsetX + 14) * 2);
            String joined = (String) Camera.lines.elementAt(0);

            for (int lineIndex = 1; lineIndex < lineCount; lineIndex++) {
                joined = new StringBuffer().append(joined).append(" ").append(Camera.lines.elementAt(lineIndex)).toString();
            }

            int width = GameScreen.stringWidth(joined);
            Camera.drawString((screenWidth - width) / 2, offsetY + 67, joined);
            // The -4/+6 here and the +4/-6 below cancel, so offsetY leaves this block as it
            // entered.
            offsetY -= 4;
            offsetY += 6;
            drawClippedImage(heartImage, 16, 3, 16, 14, offsetX + 58, offsetY + 92);
            drawClippedImage(heartImage, 16, 3, 16, 14, offsetX + 16 + 71, offsetY + 92);
            this.drawText(offsetX + 16 + 62, offsetY + 96 - 2, "-");
            drawClippedImage(heartImage, 8, 17, 8, 10, offsetX + 61 + 1, offsetY + 94 + 0);
            drawClippedImage(heartImage, 40, 17, 8, 10, offsetX + 16 + 74 + 1, offsetY + 94 + 0);
            drawClippedImage(carImage, 0 + animTick % 4 / 2 * 33, 22, 33, 31, offsetX + 23, offsetY + 83);
            this.drawText(offsetX + 23, offsetY + 31 + 86, textOf(22));

            offsetY += 4;
            offsetY -= 6;
        }

        if (hudY == 3) {
            offsetX -= 6;
            drawClippedImage(boxSprite, 0 + animTick % 4 / 2 * 13, 0, 13, 20, offsetX + 20, offsetY + 50);
            Camera.drawTextLines(offsetX + 40, offsetY + 46, 23, 120, 14);
            offsetY += 10;
            drawClippedImage(arrowSprite, 0 + animTick % 4 / 2 * 12, 0, 12, 18, offsetX + 19, offsetY + 92);
            Camera.drawTextLines(offsetX + 40, offsetY + 90, 24, 120, 14);
            offsetY -= 10;
            offsetX += 6;
        }

        offsetX -= -14;
        offsetY -= -6;
        drawPageNumber(hudY, 4);
        this.drawNavArrows(0x1009);
        this.showEventMessages();
    }

    public final void drawStatusRows() {
        int textX = offsetX + 72;
        int barX = textX + 14;
        int textY = offsetY + 5;
        int barY = offsetY + 4;
        int width = 0;

        this.drawRoundLabel(19, 0, FontUtil.topToggle);

        GameScreen.setFont(1);
        // The full "A/B" pair is drawn first in font 1, then the active half is redrawn over it in
        // the highlight or normal font. A nonzero bonusTimer2 selects the second half, drawn after
        // the width of the first half plus "/".
        this.drawText(textX, textY + 19, new StringBuffer().append(textOf(7)).append("/").append(textOf(8)).toString());

        if (highlightedItem == FontUtil.topToggle && !hideSelection) {
            GameScreen.setFont(2);
        } else {
            GameScreen.setFont(0);
        }

        if (bonusTimer2 == 0) {
            this.drawText(textX, textY + 19, textOf(7));
        } else {
            width = GameScreen.textWidth(new StringBuffer().append(textOf(7)).append("/").toString());
            this.drawText(textX + width, textY + 19, textOf(8));
        }

        // Each following row sits cursor pixels below the previous one.
        int row = 19 + cursor;
        this.drawRoundLabel(row, 2, FontUtil.topSlider);
        this.drawValueLabel(barX, barY + row, FontUtil.topSlider, bonusStep);

        row += cursor;
        this.drawRoundLabel(row, 1, FontUtil.lowerToggle);

        GameScreen.setFont(1);
        this.drawText(textX, textY + row, new StringBuffer().append(textOf(7)).append("/").append(textOf(8)).toString());

        if (highlightedItem == FontUtil.lowerToggle && !hideSelection) {
            GameScreen.setFont(2);
        } else {
            GameScreen.setFont(0);
        }

        if (bonusCount == 0) {
            this.drawText(textX, textY + row, textOf(7));
        } else {
            width = GameScreen.textWidth(new StringBuffer().append(textOf(7)).append("/").toString());
            this.drawText(textX + width, textY + row, textOf(8));
        }

        row += cursor;
        this.drawRoundLabel(row, 3, FontUtil.lowerSlider);
        this.drawValueLabel(barX, barY + row, FontUtil.lowerSlider, bestScore2);

        if (Cursor.variantCount > 1) {
            row += cursor;
            this.drawRoundLabel(row, 4, FontUtil.choiceItem);

            if (highlightedItem == FontUtil.choiceItem && !hideSelection) {
                GameScreen.setFont(2);
            } else {
                GameScreen.setFont(0);
            }

            String name = Cursor.variantNames[Cursor.variant];
            int space = name.indexOf(' ');

            // Names with a space in the middle are split over two lines
            if (space > 0 && space < name.length() - 2) {
                // A split requires the space not to be first and to leave at least two characters
                // after it: "ab cd" splits, "abc d" stays on one line. The second half goes one
                // row lower.
                this.drawText(textX, textY + row, name.substring(0, space));
                this.drawText(textX, textY + (row + cursor), name.substring(space + 1));
            } else {
                this.drawText(textX, textY + row, name);
            }
        }

        this.showEventMessages();
    }

    public final void drawRoundLabel(int rowOffset, int icon, int itemId) {
        int x = offsetX + 40;
        int y = offsetY + 2 + rowOffset;
        // Row 15 of the sprite is the highlighted frame. It is used only for the highlighted item,
        // and only while selection is shown.
        int srcY = itemId != highlightedItem || hideSelection ? 0 : 15;

        drawClippedImage(arrowImage2, itemSrcX[icon], srcY, itemSrcW[icon], 15, x, y);
    }

    public final void drawValueLabel(int x, int y, int itemId, int level) {
        // A highlighted slider is still drawn as unselected while hideSelection is set.
        int selected = itemId == highlightedItem ? 1 : 0;

        if (hideSelection) {
            selected = 0;
        }

        for (int segment = 0; segment < 5; segment++) {
            int color = 0;

            // Segments at or above level are drawn as empty, so level 3 fills segments 0 to 2.
            // Each segment is 3px wide on a 6px step, so all five span 27px.
            if (segment >= level) {
                color = packRgb(100, 190, 230);
                fillRect(x + segment * 3 * 2, y, 3, 10, color);
            } else if (selected != 0) {
                color = packRgb(255, 255, 0);
                fillRect(x + segment * 3 * 2, y, 3, 10, color);
            } else {
                color = packRgb(255, 255, 255);
                fillRect(x + segment * 3 * 2, y, 3, 10, color);
            }
        }

        int frameOffset = 0;

        // 15 selects the highlighted row of arrow frames in arrowImage2.
        if (selected != 0) {
            frameOffset = 15;
        }

        drawClippedImage(arrowImage2, 75, 0 + frameOffset, 15, 7, x + 29, y + 1);
        drawClippedImage(arrowImage2, 75, 8 + frameOffset, 15, 7, x - 17, y + 1);
    }

    public static final String getTitleLeft() {
        String text = textOf(5);
        int separator = text.indexOf('|');
        // Text 5 must contain '|'. Otherwise indexOf returns -1 and substring throws.
        String left = text.substring(0, separator);

        return left;
    }

    // The returned suffix starts with the '|' separator
    public static final String getTitleSuffix() {
        String text = textOf(5);
        // Same rule as getTitleLeft: without '|' in text 5 this substring throws.
        int separator = text.indexOf('|');
        String suffix = text.substring(separator, text.length());

        return suffix;
    }

    public final void drawSettingsPanelTwo() {
        int row = 0;
        int leftX = offsetX + 5 - 17;
        int rightX = offsetX + 119 + 17;
        int titleY = offsetY + 29;
        int listY = offsetY + 48;

        GameScreen.setFont(2);

        if (hudWidth == 0) {
            this.drawText(leftX, titleY, textOf(0x16f));
            GameScreen.setFont(0);

            for (row = 0; row < characterIds.length; row++) {
                String value = "";
                value = new StringBuffer().append(value).append(hitThresholds[row]).toString();

                // Values above 999 are shown as "999".
                if (hitThresholds[row] > 999) {
                    value = "999";
                }

                String valueLabel = new StringBuffer().append(value).append(" ").append(getTitleSuffix()).toString();
                int valueWidth = GameScreen.textWidth(valueLabel);
                String name;

                // An id past the end of characterNames falls back to text 0x1f.
                if (characterIds[row] < characterNames.length) {
                    name = characterNames[characterIds[row]];
                } else {
                    name = textOf(0x1f);
                }

                this.drawText(leftX, listY + row * comboCount3, name);
                // Values are right-aligned at rightX.
                this.drawText(rightX - valueWidth, listY + row * comboCount3, valueLabel);
            }
        }

        if (hudWidth == 1) {
            this.drawText(leftX, titleY, textOf(0x170));
            GameScreen.setFont(0);

            for (row = 0; row < cupIds.length; row++) {
                String valueLabel = new StringBuffer().append(textOf(0xf)).append(" ").append(hitDamage[row]).toString();
                int valueWidth = GameScreen.textWidth(valueLabel);
                String name;

                if (cupIds[row] < characterNames.length) {
                    name = characterNames[cupIds[row]];
                } else {
                    name = textOf(0x1f);
                }

                this.drawText(leftX, listY + row * comboCount3, name);
                this.drawText(rightX - valueWidth - 1, listY + row * comboCount3, valueLabel);
            }
        }

        GameScreen.setFont(0);
        drawPageNumber(hudWidth, 2);
        this.drawNavArrows(0x1011);
        this.showEventMessages();
    }

    public final void drawTrackList() {
        if (invincible) {
            menuState = 0;
            pageCount = 0;
            damage = measureText(textBuffer, textOf(18), bonus2, 154, enemyStats);
            menuIndex = damage / itemHeight;

            if (damage % itemHeight != 0) {
                menuIndex++;
            }

            highlightStart = 0;
            highlightEnd = itemHeight;
            invincible = false;

            String version = new StringBuffer().append("v").append(TrafficMayhem.getVersion()).toString();

            if (Cursor.demo) {
                version = new StringBuffer().append(version).append(" Demo").toString();
            }

            // A bare "v" is not written. Otherwise the text replaces the third wrapped line, so
            // Camera.lines must already hold at least three entries or setElementAt throws.
            if (version.length() > 1) {
                Camera.lines.setElementAt(version, 2);
            }
        }

        GameScreen.setFont(0);
        drawList(offsetX + 5 - 17, offsetY + 0x20);

        // The page number and arrows appear only when the text spans more than one page.
        if (menuIndex > 1) {
            drawPageNumber(fallFlag, menuIndex);
            this.drawNavArrows(0x1015);
        }

        this.showEventMessages();
    }

    public final void drawCupList() {
        if (invincible) {
            menuState = 0;
            pageCount = 0;
            damage = measureText(textBuffer, Cursor.infoText, bonus2, 154, enemyStats);

            if (damage % itemHeight == 0) {
                cupCount = damage / itemHeight;
            } else {
                cupCount = damage / itemHeight + 1;
            }

            highlightStart = 0;
            highlightEnd = itemHeight;
            invincible = false;
        }

        GameScreen.setFont(0);
        drawList(offsetX + 5 - 17, offsetY + 0x20);

        if (cupCount > 1) {
            drawPageNumber(menuCount, cupCount);
            this.drawNavArrows(0x2001);
        }

        this.showEventMessages();
    }

    public final void drawVersionPage() {
        if (invincible) {
            menuState = 0;
            pageCount = 0;
            damage = measureText(textBuffer, Cursor.noticeText, bonus2, 154, enemyStats);

            if (damage % itemHeight == 0) {
                cupPageCount = damage / itemHeight;
            } else {
                cupPageCount = damage / itemHeight + 1;
            }

            highlightStart = 0;
            highlightEnd = itemHeight;
            invincible = false;
        }

        GameScreen.setFont(0);
        drawList(offsetX + 5 - 17, offsetY + 0x20);

        if (cupPageCount > 1) {
            drawPageNumber(cupPage, cupPageCount);
            this.drawNavArrows(0x2002);
        }

        this.showEventMessages();
    }

    public final void maybeRedraw() {
        // drawIntro runs on ticks 1 through 6 and for as long as hoverTimer stays positive.
        if (animTick >= 1 && animTick <= 6 || hoverTimer > 0) {
            this.drawIntro();
        }

        this.showEventMessages();
    }
}
