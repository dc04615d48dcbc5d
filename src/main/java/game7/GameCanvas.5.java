package game7;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布。
 * Main game canvas.
 */
public class GameCanvas extends Canvas {

    public boolean running = false;
    public Thread gameThread;

    public static Graphics screenGraphics;
    public static Graphics backGraphics;
    public static boolean active = true;

    public static final int[] FRAME_OFFSET_X = {
            0, 12, 24, 41, 58, 73, 88, 103, 118, 131, 144, 157, 170, 186, 202, 218, 235
    };

    public static final int[] FRAME_STEP_Y = {
            0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176
    };

    public static final int[] HIT_BAR_LENGTHS = {25, 31, 39, 46};
    public static final int[] HIT_BAR_DELAYS = {0, 0, 3, 10};
    public static final int[] HIT_BAR_OFFSET_X = {-3, -3, 0, 0};
    public static final int[] HIT_BAR_OFFSET_Y = {-4, 10, -4, 10};

    public static AudioPlayer audio;

    public static int level;
    public static int screenState;
    public static int screenWidth;
    public static int screenHeight;
    public static int lineHeightBig;
    public static int focusIndex;
    public static int pageIndex;
    public static int contestantPoints;
    public static long playTime;
    public static int offsetX;
    public static int offsetY;
    public static int roundCount;
    public static int animTick;
    public static int pageCount;
    public static int roundPointDelta;
    public static int contestantLevel;
    public static int freeCombo;
    public static int scoreBoard;
    public static int bossFightCount;
    public static int bossDamageCount;
    public static int extraBonus;
    public static int totalBossBonus;
    public static int rollCount;
    public static int badAppend;
    public static int badCount;
    public static int appendCount;
    public static int scorePopup;
    public static int consecutiveHits;
    public static int barHeight2;
    public static int appendEntryCell;
    public static int rankPoints;
    public static int mode;
    public static int comboState;
    public static int ammoReserve;

    // checkCollision 使用的碰撞框尺寸
    // Hit box sizes used by checkCollision
    public static int hitWidthA;
    public static int hitHeightA;
    public static int hitWidthB;
    public static int hitHeightB;

    public static int[][] cells = new int[60][15];
    public static int itemHeight = 7;
    public static int hasBonus;
    public static int lockTimer;
    public static int flashTimer;
    public static int highlightedItem;
    public static int cursorY;
    public static boolean confirmed;
    public static boolean hideSelection = false;
    public static boolean pressed = false;
    public static int boxMinW;
    public static int boxW;
    public static int boxH;
    public static int boxAltId;
    public static int defaultSpeed = FontUtil.speedLevels;
    public static int stage;
    public static int beatStep;
    public static int comboBonus;
    public static int bonus2;
    public static int negativeScore;

    public static Image backgroundImage;
    public static Image backgroundImage2;
    public static Image[] buttonImages = new Image[2];
    public static Image iconImage;
    public static Image enemyImage;
    public static Image bulletImage;
    public static Image bossImage;
    public static Image frameImage;
    public static Image iconSheet;

    /**
     * 计算两个格子的碰撞框，若相交则切换到碰撞状态。
     * Computes the hit boxes of two cells and switches to the collision state if they overlap.
     */
    public final void checkCollision(int i, int j) {
        // The box size of cell i depends on its group in [0] (1/3 or 2/4) and on the pair
        // [6]/[12]. Combinations not listed leave hitWidthA/hitHeightA unchanged, so the size from
        // an earlier call carries over.
        if ((cells[i][0] == 1) || (cells[i][0] == 3)) {
            if ((cells[i][6] == 3 && (cells[i][12] == 1 || cells[i][12] == 2)) ||
                    (cells[i][6] == 4) ||
                    (cells[i][6] == 5 && (cells[i][12] == 0 || cells[i][12] == 1))) {
                hitWidthA = 9;
                hitHeightA = 13;
            } else if ((cells[i][6] == 3 && (cells[i][12] == 3 || cells[i][12] == 4)) ||
                    (cells[i][6] == 5 && cells[i][12] == 2)) {
                hitWidthA = 11;
                hitHeightA = 12;
            } else if ((cells[i][6] == 3 && cells[i][12] == 5) ||
                    (cells[i][6] == 5 && cells[i][12] == 3)) {
                hitWidthA = 13;
                hitHeightA = 10;
            } else if ((cells[i][6] == 3 && cells[i][12] == 6)) {
                hitWidthA = 13;
                hitHeightA = 9;
            }
        } else if ((cells[i][0] == 2) || (cells[i][0] == 4)) {
            if ((cells[i][6] == 3 && (cells[i][12] == 5 || cells[i][12] == 6)) ||
                    (cells[i][6] == 5 && cells[i][12] == 3)) {
                hitWidthA = 9;
                hitHeightA = 13;
            } else if ((cells[i][6] == 3 && (cells[i][12] == 3 || cells[i][12] == 4)) ||
                    (cells[i][6] == 5 && cells[i][12] == 2)) {
                hitWidthA = 11;
                hitHeightA = 12;
            } else if ((cells[i][6] == 3 && cells[i][12] == 2) ||
                    (cells[i][6] == 5 && cells[i][12] == 1)) {
                hitWidthA = 13;
                hitHeightA = 10;
            } else if (cells[i][6] == 3 && cells[i][12] == 1 ||
                    (cells[i][6] == 4) ||
                    (cells[i][6] == 5 && cells[i][12] == 0)) {
                hitWidthA = 13;
                hitHeightA = 9;
            }
        }

        // This is the same table as for cell i, written into the B fields. The 2/4 group uses the
        // [12] values in mirrored order, so [12] 5 or 6 gives the 9×13 box there, while [12] 1 or
        // 2 gives it for group 1/3.
        if ((cells[j][0] == 1) || (cells[j][0] == 3)) {
            if ((cells[j][6] == 3 && (cells[j][12] == 1 || cells[j][12] == 2)) ||
                    (cells[j][6] == 4) ||
                    (cells[j][6] == 5 && (cells[j][12] == 0 || cells[j][12] == 1))) {
                hitWidthB = 9;
                hitHeightB = 13;
            } else if ((cells[j][6] == 3 && (cells[j][12] == 3 || cells[j][12] == 4)) ||
                    (cells[j][6] == 5 && cells[j][12] == 2)) {
                hitWidthB = 11;
                hitHeightB = 12;
            } else if ((cells[j][6] == 3 && cells[j][12] == 5) ||
                    (cells[j][6] == 5 && cells[j][12] == 3)) {
                hitWidthB = 13;
                hitHeightB = 10;
            } else if ((cells[j][6] == 3 && cells[j][12] == 6)) {
                hitWidthB = 13;
                hitHeightB = 9;
            }
        } else if ((cells[j][0] == 2) || (cells[j][0] == 4)) {
            if ((cells[j][6] == 3 && (cells[j][12] == 5 || cells[j][12] == 6)) ||
                    (cells[j][6] == 5 && cells[j][12] == 3)) {
                hitWidthB = 9;
                hitHeightB = 13;
            } else if ((cells[j][6] == 3 && (cells[j][12] == 3 || cells[j][12] == 4)) ||
                    (cells[j][6] == 5 && cells[j][12] == 2)) {
                hitWidthB = 11;
                hitHeightB = 12;
            } else if ((cells[j][6] == 3 && cells[j][12] == 2) ||
                    (cells[j][6] == 5 && cells[j][12] == 1)) {
                hitWidthB = 13;
                hitHeightB = 10;
            } else if (cells[j][6] == 3 && cells[j][12] == 1 ||
                    (cells[j][6] == 4) ||
                    (cells[j][6] == 5 && cells[j][12] == 0)) {
                hitWidthB = 13;
                hitHeightB = 9;
            }
        }

        // Box A is shrunk by one pixel on each side, so boxes that only touch or overlap by one
        // pixel do not collide. Example: cell i at x=10 with width 9 and cell j at x=0 with width
        // 11 gives 11 > 11, which is false, so there is no hit; with cell j at x=1 it is 12 > 11
        // and 1 < 18, so they collide.
        if (((cells[j][4] + hitWidthB) > (cells[i][4] + 1)) &&
                (cells[j][4] < (cells[i][4] + hitWidthA) - 1) &&
                ((cells[j][7] + hitHeightB) > (cells[i][7] + 1)) &&
                (cells[j][7] < (cells[i][7] + hitHeightA) - 1) &&
                (screenState != 4120) &&
                (screenState != 4121) &&
                !(((stage == 7) || (stage == 8) || (stage == 13) || (stage == 14) || (stage == 15) || (screenState == 12294)) &&
                        ((cells[i][6] == 3 && cells[j][6] == 3) && (((cells[i][0] == 2) || (cells[i][0] == 4)) &&
                                ((cells[j][0] == 2) || (cells[j][0] == 4))))) &&
                !(((stage == 9) || (stage == 10)) &&
                        cells[i][6] == 3 && cells[j][6] == 3 &&
                        screenState == 12293 &&
                        ((cells[i][0] == 1) || (cells[i][0] == 3)) &&
                        ((cells[j][0] == 1) || (cells[j][0] == 3)))) {
            requestState(4);

            // State 12292 leads to 4121 without vibration; every other state leads to 4120 with
            // vibration.
            if (screenState == 12292) {
                screenState = 4121;
            } else {
                screenState = 4120;
                vibrate();
            }

            animTick = 0;
            consecutiveHits = 0;
            barHeight2 = 0;
            // After a hit these fields are reused: B takes A's box size and A takes cell i's
            // position. Anything reading hitWidthA/hitHeightA after a collision gets coordinates,
            // not sizes.
            hitWidthB = hitWidthA;
            hitHeightB = hitHeightA;
            hitWidthA = cells[i][4];
            hitHeightA = cells[i][7];
        }
    }

    /**
     * 根据两个格子的类型累加连击值并计入分数。
     * Accumulates the combo value of a cell against another one and adds it to the score.
     */
    public final void updateCombo(int cell, int other) {
        // Equal parity of [0] means both cells are in the same group (1/3 or 2/4).
        if (cells[cell][0] % 2 == cells[other][0] % 2) {
            if (cells[cell][6] == 3 && cells[cell][6] != 3 ||
                    (cells[cell][6] != 3) && cells[cell][6] == 3) {
            cells[cell][13] += 1;
            }
        } else if (cells[cell][0] == 1 && cells[other][0] == 2 ||
                cells[cell][0] == 2 && cells[other][0] == 3 ||
                cells[cell][0] == 3 && cells[other][0] == 4 ||
                cells[cell][0] == 4 && cells[other][0] == 1) {
            if (cells[other][6] != 5 && (cells[cell][6] != 5 ||
                    cells[other][6] != 3)) {
            cells[cell][13] += 1;
        }
        } else if (cells[cell][0] == 1 && cells[other][0] == 4 ||
                cells[cell][0] == 2 && cells[other][0] == 1 ||
                cells[cell][0] == 3 && cells[other][0] == 2 ||
                cells[cell][0] == 4 && cells[other][0] == 3) {
            if (cells[cell][6] != 5 && (cells[cell][6] != 3 ||
                    cells[other][6] != 5)) {
                cells[cell][13] += 1;
            }
        }

        // A raw count of 1, 2, 3 or 4+ becomes 1, 2, 4 or 8, and 0 stays 0. The mapped value is
        // stored back into [13], so the next increment starts from it. For example, 4 becomes 5,
        // which maps to 8.
        switch (cells[cell][13]) {
            case 1:
                cells[cell][13] = 1;
                break;
            case 2:
                cells[cell][13] = 2;
                break;
            case 3:
                cells[cell][13] = 4;
                break;
            default:
                if (cells[cell][13] >= 4) {
                    cells[cell][13] = 8;
                    break;
                }
        }

        // In state 12294 the value goes to freeCombo without comboBonus; in every other state
        // comboBonus is added to negativeScore as well. scoreBoard always drops by the value
        // alone.
        if (cells[cell][13] > 0) {
            if (screenState == 12294) {
                freeCombo += cells[cell][13];
            } else {
                negativeScore = negativeScore + cells[cell][13] + comboBonus;
            }

            scoreBoard -= cells[cell][13];
        }
    }

    /**
     * 在格子上方绘制它的得分。
     * Draws the score of a cell above it.
     */
    public final void drawCell(int cell) {
        // This follows the same comboBonus rule as updateCombo, so the popup shows the amount that
        // was added.
        if (screenState == 12294) {
            scorePopup = cells[cell][13];
            } else {
            scorePopup = cells[cell][13] + comboBonus;
        }

        // Only types 1 to 4 are drawn, and type 1 is drawn 4 px lower.
        if (cells[cell][0] >= 1 && cells[cell][0] <= 4) {
            drawScore(cells[cell][4] + 8, cells[cell][7] + (cells[cell][0] == 1 ? 4 : 0), 0);
        }

        // Cleared so a later drawScore that does not set scorePopup shows 0 rather than this
        // cell's value.
        scorePopup = 0;
    }

    /**
     * 绘制分数图标和 scorePopup 的值。
     * Draws the score icon followed by the value of scorePopup.
     */
    public final void drawScore(int x, int y, int state) {

        // In this state combination the shown value is forced to 1, and it stays in scorePopup
        // after the call.
        if (screenState == 12292 && mode == 4 && (comboState == 7 || comboState == 8)) {
            scorePopup = 1;
        }

        // The score icon is the 9×9 tile at (54,0) of iconSheet, and the text starts right after
        // it.
        drawClippedImage(iconSheet, 54, 0, 9, 9, x, y + 1);

        GameScreen.drawText(screenGraphics, x + 9, y, scorePopup + "", 1, 0);
    }

    // Draw banner score
    public final void drawPanel(int score, int combo) {
        int y = (screenHeight / 2) + 2;

        if (screenState == 12292) y -= 10;
        if (score <= 0) combo = 0;

        // The combo part is shown only when the score is positive and ammoReserve is 0.
        boolean bool = combo != 0 && ammoReserve == 0;
        String str = textOf(6);
        int strWidth = GameScreen.stringWidth(str);
        // The total width is label + 1 + icon 9 + 1 + score digits, plus 1 + 9 + combo digits when
        // the combo is shown. Example: a 30 px label and "120" at 15 px give n=56; on a 176 px
        // screen the panel starts at x=60.
        int n = 0 + strWidth;
        n++;
        n += 9;
        n++;
        n += GameScreen.stringWidth(score + "");

        if (bool) {
            n++;
            n += 9;
            n += GameScreen.stringWidth(combo + "");
        }

        int x = screenWidth / 2 - n / 2;

        // Draw score
        GameScreen.drawText(screenGraphics, x, y, str, 1, 3);

        x += strWidth + 1;
        drawClippedImage(iconSheet, 54, 0, 9, 9, x, y);
        x += 10;
        GameScreen.drawText(screenGraphics, x + 1, y, score + "", 1, 0);
        x += GameScreen.stringWidth(score + "") + 1;

        if (bool) {
            // animTick % 2 shifts the combo by one pixel on odd ticks, which makes it jitter.
            drawClippedImage(iconSheet, 54, 0, 9, 9, x + animTick % 2, y);
            x += 10;
            GameScreen.drawText(screenGraphics, x + animTick % 2, y, combo + "", 1, 2);
        }
    }

    // 加载进度条
    // Loading progress bar
    public final void drawProgressBar() {
        int y = screenHeight * 75 / 100;
        int h = screenHeight * 6 / 100;

        // The white fill, image and bar frame are drawn only on tick 1. Later ticks only extend
        // the orange fill over what is already on screen.
        if (animTick == 1) {
            // Fill background color as White
            fillRect(0, 0, screenWidth, screenHeight, 0x00ffffff);

            // Draw background image
            screenGraphics.drawImage(buttonImages[0], screenWidth / 2, screenHeight / 2 - h, Graphics.HCENTER | Graphics.VCENTER);

            // Frame for progress bar
            fillRect((screenWidth - 120) / 2, y, 120, 8, rgb(115, 115, 151));
        }

        // Draw progress bar
        fillRect((screenWidth - 120) / 2, y, 4 * animTick, 8, rgb(255, 153, 1));
    }

    // Draw Splash
    public final void drawSplash() {
        // Fill background color as White
        fillRect(0, 0, screenWidth, screenHeight, rgb(255, 255, 255));

        drawClippedImage(iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), (screenWidth / 2) - iconImage.getWidth() / 2, (screenHeight - iconImage.getHeight()) / 2);

    }

    /**
     * 绘制列表菜单，选中项以高亮样式绘制。
     * Draws the list menu, with the selected item in the highlighted style.
     */
    public final void drawListMenu() {
        int y = 0, xx = 0, index = 0, yy = 0;
        y = offsetY + 23;
        xx = offsetX + 39;
        // yy starts focusIndex higher and gets it back at the selected row, so rows above the
        // selection move up by focusIndex. Rows after the selection move down by pageIndex.
        yy = y - focusIndex;

        for (int i = 0; i < Cursor.itemCount; i++) {
            if (i == Cursor.selected) {
                yy += focusIndex;
            }

            if (i == Cursor.selected + 1) {
                yy += pageIndex;
            }

            index = i;

            if (index == Cursor.selected) {
                // High-light
                GameScreen.setStyle(2);
                drawScore(xx, yy + i * lineHeightBig, Cursor.textIds[i]);
            } else {
                // Normal
                GameScreen.setStyle(0);
                drawScore(xx, yy + i * lineHeightBig, Cursor.textIds[i]);
            }
        }

        showEventMessages();
    }

    /**
     * 绘制主菜单。
     * Draws the main menu.
     */
    public final void drawMainMenu() {
        drawOptionsMenu();
        showEventMessages();
    }

    public final boolean hasSaveData() {
        // Save data counts as present exactly when beatStep is nonzero.
        if (beatStep == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 绘制主菜单的选项条目；没有存档时第 2 项以禁用样式绘制。
     * Draws the main menu items; without save data the second item is drawn in the disabled style.
     */
    public final void drawOptionsMenu() {
        int x = 0, y = 0, index = 0, yy = 0;
        y = offsetY + 23;
        x = offsetX + 43;
        yy = y - focusIndex;

        for (int i = 0; i < FontUtil.menuCount; i++) {
            int strIndex = menuItemId(i);

            if (i == hasBonus) {
                yy += focusIndex;
            }

            if (i == hasBonus + 1) {
                yy += pageIndex;
            }

            index = i;

            // Without save data, item 1 is always drawn in the disabled style, even when it is the
            // selected index.
            if (i == 1 && !hasSaveData()) {
                GameScreen.setStyle(1);
                Camera.drawLabel(x, yy + i * lineHeightBig, 361, 120, 15);
            } else if (index == hasBonus && !hideSelection) {
                int currentIndex = menuItemId(hasBonus);

                GameScreen.setStyle(2);

                Camera.drawLabel(x, yy + hasBonus * lineHeightBig, currentIndex, 120, 15);

            } else {
                // Normal Item
                GameScreen.setStyle(0);

                Camera.drawLabel(x, yy + index * lineHeightBig, strIndex, 120, 15);
            }
        }
    }

    // 加载并绘制标题和菜单框
    // Loads and draws the title and the menu box
    public final void drawTitle() {
        try {
            if (enemyImage == null) {
                String path = "/title_back.png";
                // All resources are under "/f", so "/title_back.png" becomes "/f/title_back.png".
                path = path.startsWith("/") ? "/f".concat(path) : "/f/".concat(path);
                System.out.println(path);
                enemyImage = Image.createImage(path);
            }

            // Each image is loaded only while its field is null. The title image therefore follows
            // Cursor.selected only at the time it is first loaded.
            if (screenState != 4129 && bulletImage == null) {
                String path = "/title__" + Cursor.titleNames[Cursor.selected] + ".png";
                path = path.startsWith("/") ? "/f".concat(path) : "/f/".concat(path);
                System.out.println(path);
                bulletImage = Image.createImage(path);
            }

            if (bossImage == null) {
                String path = "/c_menubox.png";
                path = path.startsWith("/") ? "/f".concat(path) : "/f/".concat(path);
                System.out.println(path);
                bossImage = Image.createImage(path);
            }

            if (backgroundImage2 == null) {
                String path = "/c_menuobject.png";
                path = path.startsWith("/") ? "/f".concat(path) : "/f/".concat(path);
                System.out.println(path);
                backgroundImage2 = Image.createImage(path);
            }

        } catch (Exception e) {
        }

        int xx = screenWidth / 2 - enemyImage.getWidth() / 2;

        drawImage2(enemyImage, xx, 0);

        if (screenState != 4129) {
            drawImage2(bulletImage, xx + 55, (active ? 2 : 0));
        }

        // offsetY is shared static state. This temporary shift is undone at the end of the method,
        // and the two must stay paired.
        offsetY = offsetY + (active ? 24 : 12);

        if (screenState != 4098) {
            int mw = menuWidthFor(screenState);
            int mh = menuHeight(screenState);

            if (pressed) {
                mw = boxW;
                mh = boxH;
            }

            if (screenState == 4129) {
                offsetY = offsetY + menuOffset();
            }

            // The box starts 10 px below the shifted offsetY and is 3 px shorter than mh.
            drawBox(1, (screenWidth - mw) / 2, offsetY + 7 + 3, mw, mh - 3);

            if (screenState == 4129) {
                offsetY = offsetY - menuOffset();
            }
        }

        offsetY = offsetY - (active ? 24 : 12);
    }

    // 各菜单状态下菜单框的高度
    // Menu box height for each menu state
    public static final int menuHeight(int state) {
        // Unlisted states get 134. Plain lists use 20 + rows and lists with a header use 54 +
        // rows. Example: state 4101 with a row height of 15 gives 20 + 60 = 80.
        int mh = 134;
        int rowH = getRowHeight(state);

        if (state == 4099) {
            mh = 20 + rowH * FontUtil.menuCount;
        } else if (state == 4129) {
            mh = 20 + rowH * Cursor.itemCount;
        } else if (state == 4100) {
            mh = 20 + rowH * 2;
        } else if (state == 4101) {
            mh = 20 + rowH * 4;
        } else if (state == 4105) {
            mh = 54 + rowH * 7;
        } else if (state == 4104) {
            mh = 54 + rowH * itemHeight;
        } else if (state == 12296) {
            mh = 20 + rowH * FontUtil.optionCount;
        } else if (state == 8193) {
            mh = 54 + rowH * itemHeight;
        } else if (state == 8194) {
            mh = 54 + rowH * itemHeight;
        } else if (state == 4112) {
            // The speed list uses defaultSpeed − 1 normal rows plus one row of lineHeightBig.
            int tempRowCount = defaultSpeed - 1;
            mh = 20 + rowH * tempRowCount + lineHeightBig;
        } else if (state == 4113) {
            mh = 158;
        } else if (state == 4117) {
            mh = 54 + rowH * itemHeight;
        }

        return mh;
    }

    // 有选中项的菜单较窄
    // Menus with a selected item are narrower
    public static final int menuWidthFor(int state) {
        int mw;

        // Menus that have a selection index are 158 px wide; all others are 174.
        if (getSelectedIndex(state) >= 0) {
            mw = 148 + 10;
        } else {
            mw = 174;
        }

        return mw;
    }

    /**
     * 填充窗口背景。
     * Fills the window background.
     */
    public static final void drawCellBackground(Graphics g, int window_type, int x, int y, int width, int height) {
        if (window_type == 1) {
            g.setColor(90, 110, 150);
        } else {
            g.setColor(40, 40, 120);
        }

        // The fill is inset 4 px to stay inside the frame and ends 2 px above the bottom edge.
        g.fillRect(x + 4, y + 4, width - 8, height - 6);
    }

    /**
     * 用 14×14 的图块绘制窗口边框（九宫格）。
     * Draws the window border from 14×14 tiles (nine-slice).
     */
    public static final void drawNineSlice(Graphics g, int window_type, int x, int y, int width, int height) {
        // The frame is drawn 2 px taller than the height passed in.
        height = height + 2;

        final int imgSize = 14;

        // Draw four corners
        drawImageTransformed(g, frameImage, 0, 0, imgSize, imgSize, x, y);
        // frameImage is a 3×3 grid of 14 px tiles: columns 0, 14 and 28 hold the left, middle and
        // right pieces, and the rows hold the top, middle and bottom pieces.
        drawImageTransformed(g, frameImage, 0 + imgSize * 2, 0, imgSize, imgSize, x + width - imgSize, y);
        drawImageTransformed(g, frameImage, 0, 0 + imgSize * 2, imgSize, imgSize, x, y + height - imgSize);
        drawImageTransformed(g, frameImage, 0 + imgSize * 2, 0 + imgSize * 2, imgSize, imgSize, x + width - imgSize, y + height - imgSize);

        // lastX and lastY pull the last edge tile back so it ends flush against the corner.
        // Example: width 158 gives 158 % 14 = 4 and lastX = 10. The last top tile is drawn at
        // x+140−10 = x+130 and ends at x+144, which is exactly where the right corner starts.
        int lastX = imgSize - width % imgSize;
        int lastY = imgSize - height % imgSize;

        // Top and bottom edges
        for (int i = 0; i < width / imgSize - 1; i++) {
            if (i + 1 < width / imgSize - 1) {
                drawImageTransformed(g, frameImage, imgSize, 0, imgSize, imgSize, x + (i + 1) * imgSize, y);
                drawImageTransformed(g, frameImage, imgSize, 0 + imgSize * 2, imgSize, imgSize, x + (i + 1) * imgSize, y + height - imgSize);
            } else {
                drawImageTransformed(g, frameImage, imgSize, 0, imgSize, imgSize, x + (i + 1) * imgSize - lastX, y);
                drawImageTransformed(g, frameImage, imgSize, 0 + imgSize * 2, imgSize, imgSize, x + (i + 1) * imgSize - lastX, y + height - imgSize);
            }
        }

        // The clip is saved here because clipRect can only narrow it; it is restored after the
        // side edges are drawn.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();

        // Keep the side edges between the corners
        g.clipRect(x, y + imgSize, width, height - imgSize - imgSize);

        // Left and right edges
        for (int j = 0; j < height / imgSize - 1; j++) {
            if (j + 1 < height / imgSize - 1) {
                drawImageTransformed(g, frameImage, 0, imgSize, imgSize, imgSize, x, y + (j + 1) * imgSize);
                drawImageTransformed(g, frameImage, 0 + imgSize * 2, imgSize, imgSize, imgSize, x + width - imgSize, y + (j + 1) * imgSize);
            } else {
                drawImageTransformed(g, frameImage, 0, imgSize, imgSize, imgSize, x, y + (j + 1) * imgSize - lastY);
                drawImageTransformed(g, frameImage, 0 + imgSize * 2, imgSize, imgSize, imgSize, x + width - imgSize, y + (j + 1) * imgSize - lastY);
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * 在后备缓冲上绘制窗口背景和边框。
     * Draws the window background and border on the back buffer.
     */
    public final void drawBox(int window_type, int x, int y, int width, int height) {
        drawCellBackground(backGraphics, window_type, x, y, width, height);

        drawNineSlice(backGraphics, window_type, x, y, width, height);
    }

    /**
     * 列表菜单的纵向偏移，使超过 5 项的列表居中。
     * Vertical offset of the list menu that centres lists longer than five items.
     */
    public final int menuOffset() {
        int os = 0;
        // Example: 7 items at lineHeightBig 16 give −16. Fewer than five items give a positive
        // offset, which moves the list down. The division truncates toward zero.
        int u = -(Cursor.itemCount - 5) * lineHeightBig / 2;
        os = u;
        return os;
    }

    /**
     * 绘制当前状态的菜单。
     * Draws the menu of the current state.
     */
    public final void drawMenu() {
        if (screenState == 4099 && confirmed) {
            showLevelSelect();
            return;
        }

        if (screenState == 4129) {
            offsetY = offsetY + menuOffset();
        }

        int os = offsetY;

        os = os + (active ? 24 : 12) - 4;

        if (pressed) {
            drawTitle();

            // While the box height exceeds boxMinW, the content of boxAltId is drawn instead of
            // the current state.
            if (boxH > boxMinW) {
                drawScreen(boxAltId);
            } else {
                drawScreen(screenState);
            }

            drawMessage(os);
            return;
        }

        // Draw menu content
        drawScreen(screenState);

        drawMessage(os);

        if (screenState == 4129) {
            offsetY = offsetY - menuOffset();
        }
    }

    /**
     * 按状态绘制菜单内容。
     * Draws the menu content for the given state.
     */
    public final void drawScreen(int state) {
        drawImage(backgroundImage, 0, 0);

        if (pressed) {
            // During the box animation, drawing is clipped to the box height plus 26 px. The
            // full-screen clip is set back at the end of the method.
            screenGraphics.setClip(0, offsetY, screenWidth, boxH + 26);
        }

        offsetY += active ? 24 : 12;

        int selectedIdx = getSelectedIndex(state);

        if (selectedIdx >= 0) {
            offsetX -= 28;
            drawHeaderPanel();
        }

        if (state == 4099) {
            drawMainMenu();
        } else if (state == 4129) {
            drawListMenu();
        } else if (state == 4098) {
            showNameEntry();
        } else if (state == 4100 && bonus2 != 1) {
            refreshMenu();
        } else if (state == 4101) {
            redrawOptions();
        } else if (state == 4104) {
            drawLoadGame();
        } else if (state == 4105) {
            drawSettingsPanel();
        } else if (state == 4117) {
            drawVersionPage();
        } else if (state == 8193) {
            drawTrackList();
        } else if (state == 8194) {
            drawCupList();
        } else if (state == 4112) {
            drawSpeedList();
        } else if (state == 4113) {
            drawCharacterList();
        }

        if (selectedIdx >= 0) {
            drawFooterPanel();
            offsetX -= -28;
        }

        offsetY -= active ? 24 : 12;

        // Restore the full-screen clip
        if (pressed) {
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // 绘制菜单框上方的提示窗口
    // Draws the hint window above the menu box
    public final void drawMessage(int y) {
        // The hint window appears only in the active layout and only when the state has an icon.
        if (!active) return;

        if (getStateIcon() == 0) return;

        y += 7;

        drawWindow(2, offsetX + 12, y - 22, 122, 22, 0, 0, 0, 0, 0);

        drawImage(bossImage, offsetX + 12 - 26 - 7, y - 14 - 14);
    }

    /**
     * 取选择索引 - 根据状态返回各菜单的选中项索引，没有则返回 -1。
     * Get selected index - Returns the selected item index of the menu for the given state, or -1.
     */
    public static final int getSelectedIndex(int state) {
        if (state == 4129) {
            return Cursor.selected;
        } else if (state == 4099) {
            return hasBonus;
        } else if (state == 4100) {
            return lockTimer;
        } else if (state == 4101) {
            return flashTimer;
        } else if (state == 4112) {
            return highlightedItem;
        } else if (screenState == 12296) {
            return cursorY;
        }

        return -1;
    }

    /**
     * 获取菜单条目 ID - 将选中项索引映射到实际的菜单条目 ID。
     * 若不显示第 3 项则索引+1。
     *
     * Gets menu option ID - Maps the selected item index to the actual menu option ID.
     * If the 3rd item is not shown, the index is incremented by 1 to skip it.
     */
    public static final int menuItemId(int selectedIndex) {
        if (selectedIndex == 0) {
            return 360;
        } else if (selectedIndex == 1) {
            return 361;
        } else if (selectedIndex == 2) {
            return 362;
        } else {
            // Without the extra item, indices from 3 up are shifted by one, so id 2 is skipped and
            // index 3 yields 363.
            if (!Cursor.hasExtraItem) {
                if (selectedIndex >= 3) {
                    selectedIndex++;
                }
            }
        }

        if (selectedIndex == 3) {
            return 2;
        } else if (selectedIndex == 4) {
            return 363;
        } else if (selectedIndex == 5) {
            return 364;
        } else if (selectedIndex == 6) {
            return 366;
        }

        // Negative or out-of-range indices return 0.
        return 0;
    }
}
