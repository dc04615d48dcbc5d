package game3;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    public static Graphics graphics;
    private PetScreen canvas;
    private boolean paused;
    private boolean dirty;
    public static int frame;
    public static int defOfBounce;
    public static int counter;
    public static int screenWidth;
    public static int screenHeight;
    private int inputFlags;
    private int lastKey;
    public boolean active;
    private boolean finished = false;
    public String[] labels;
    private static int lastSelection = 0;
    private static int scoreBase;
    private int firstLine;
    private int boxHeight = -1;
    private static int lineHeight;
    public static short[] activeScripts = new short[4];
    private boolean hideMoreArrow = false;
    public boolean backRequested;
    public boolean blinking;
    public int selectedIndex = -1;

    public static final byte[] animationSteps = {
            1, 1, 1, 1, 1,
            1, 13, 9, 5, 1,
            2, 1, 1, 5, 0x00, 0x00};

    public static byte[] tileData;
    public static int[] highlightColors;
    public static int[] shadowColors;
    public static short[] anchorPoints;
    public int cursorX2;
    public int baseY2;
    public static short[] stats;
    private byte[] buffer;
    private byte direction;
    public Sprite auxSprite;
    public Sprite rightSprite;
    public static int phase;
    public static int mode = 0;
    public static int depth;
    public static int frames;
    public static int horizonLimit = 585;
    public static int delay2 = 0;
    public static int mode2;
    public Sprite hero;
    public Sprite enemy;
    public Sprite base;
    public TileMap camera;
    private Sprite[] buttons;
    private Sprite[] backgroundSprites;
    private int activeMenu;
    public static Sprite activeSprite;
    private int cameraX;
    private int cameraY;
    private int bottomEdge;
    private int catXFixed;
    private int fixedY;
    private int slideSpeed;
    private int companionPixelX;
    private int companionPixelY;
    private int deltaX;
    private int bossSpeed;
    private int baseY;
    private byte bossDir;
    private byte catDir;
    private int animTicks;
    private int animLimit;
    public boolean animating;
    public SpatialItem targetItem;
    public static boolean facingRight;
    public int countdown;
    public int cursorX;
    public int cursorY;
    public int baseX;
    public int[] track = null;
    public short trackLength;
    public short hitDelay;
    public short chargeLevel;
    public Sprite alertSprite;
    public byte[] commands;
    public int dialogIndex;
    public byte colorIndex;
    public Sprite hudSprite;
    private short[] levelWeights;
    public static int globalTally;
    public int tally;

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
            animLimit = (track[4] >> 1) + nextRandom(8) % (track[4] >> 1);
            // This is a 24.8 fixed-point step per tick that covers the distance to baseX in
            // track[6] * track[5] ticks. That product must be nonzero.
            bossSpeed = -(((enemy.posX - baseX) << 8)) / (track[6] * track[5]);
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
            slideSpeed = -(((hero.posX - baseX) << 8)) / (track[3] * track[2] * 3 / 4 + 1);
            catDir = 1;
            hero.flags = 2;
            enemy.flags = 9;
            enemy.setAnimation(51);
            enemy.update();
            enemy.flags = 9;
            animTicks = 0;
            // Same range rule as above, using track[2]. It must be at least 2.
            animLimit = (track[2] >> 1) + nextRandom(8) % (track[2] >> 1);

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
        tally = 0;
        globalTally = 0;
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
            if (track == null) {
                track = new int[64];
            }

            int sta = 0;
            trackLength = 0;
            hitDelay = 1;
            chargeLevel = 1;

            track[trackLength] = colorIndex;
            // random walk along the linked items until one has no successors
            while (sta > -1) {
                short first = SpatialItem.registry[track[trackLength]].firstIndex;
                byte count;
                if ((count = SpatialItem.registry[track[trackLength]].indexCount) < 1) {
                    sta = -1;
                } else {
                    sta = nextRandom(4) % count;
                    track[++trackLength] = SpatialItem.indexPool[first + sta];
                }
            }

            trackLength++;
            targetItem = target;

            if (enemy != null) {
                enemy.maskIndex = -1;
                enemy.forcedOrientation = 3;

                enemy.setAnimation(2);
                enemy.update();
                enemy.flags = 1;
                // track[1] is read as the enemy start, so the start item needs at least one
                // successor.
                enemy.posX = SpatialItem.registry[track[1]].posX;
                companionPixelX = enemy.posX << 8;
                enemy.posY = SpatialItem.registry[track[1]].posY;
                companionPixelY = enemy.posY << 8;
            }
        } else {
            targetItem = target;

            if (enemy != null) {
                enemy.forcedOrientation = 1;
                enemy.setAnimation(27);
                enemy.update();
                // anchorPoints holds x,y pairs per object. For example, activeObject 3 reads
                // entries 6 and 7.
                enemy.posX = anchorPoints[MainCanvas.activeObject << 1] + 0;
                companionPixelX = enemy.posX << 8;
                enemy.posY = anchorPoints[(MainCanvas.activeObject << 1) + 1] + 23;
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
            enemy.posX = anchorPoints[MainCanvas.activeObject << 1] - 5;
            companionPixelX = enemy.posX << 8;
            enemy.posY = anchorPoints[(MainCanvas.activeObject << 1) + 1] - 30;
            companionPixelY = 0;
            enemy.flags = 2;
            if (mode2 == 4) {
                enemy.maskIndex = -1;
                enemy.forcedOrientation = 1;
                enemy.setAnimation(7);
                enemy.posX = anchorPoints[MainCanvas.activeObject << 1] + 130;
                companionPixelX = enemy.posX << 8;
                hero.posY += 5;
            } else {
                if (mode == 2) {
                    enemy.setAnimation(4);
                    enemy.posY = anchorPoints[(MainCanvas.activeObject << 1) + 1] - 100;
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

        if (track == null) {
            track = new int[64];
        }

        int tickSum = 216;
        trackLength = 0;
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
                track[trackLength++] = packed;
                tickSum += 54;
            } else {
                tickSum += 99;
                // Codes at or above dialogIndex use 0x60 << 12 (bits 17 and 18) and leave bit 20
                // clear, with x at tickSum - 49.
                track[trackLength++] = ((tickSum - 49) & 0x3FFF) | (0x60 << 12) | (code & 0x1F) << 21;
                tickSum += 54;
            }
        }

        tickSum += 1024;
        // The closing entry has x only and no code bits, placed 1024 past the last command.
        track[trackLength++] = tickSum & 0x3FFF;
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
            GMIDlet.drawImageAt(19, innerWidth >> 2, top + height - 4, 20);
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
            ResourceUtil.drawText(scoreBase, labels[line], 2 + 6, textY, 20);
            // Text state carries from one line to the next, starting from lastSelection.
            scoreBase = ResourceUtil.lastState;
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
        if (!hideMoreArrow && phase > 5) {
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

        GMIDlet.drawRegion(22, 2, (((Displayable) canvas)).getHeight() - 16, 0, 0, 15, 16, 0);

        // The second icon shows only while a message is up and phase is below 6.
        if (labels != null && phase < 6) {
            GMIDlet.drawRegion(22, screenWidth - 2 - 21, (((Displayable) canvas)).getHeight() - 16, 15, 0, 21, 16, 0);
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
}
