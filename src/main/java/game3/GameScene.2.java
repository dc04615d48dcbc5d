package game3;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the global game state in statics and runs the per-mode round logic. State 2 is play, 3
 * scores once, and 5 waits for a restart key.
 */
public final class GameScene {

    // ================================================================
    // 静态/static 字段 - 全局游戏状态
    // ================================================================
    public static Graphics graphics;
    public static int lives;
    public static int frame;
    public static int mode = 0;
    public static int combo = 0;
    public static int difficulty2;
    public static int bonus = -1;
    /** 各项属性值 */
    public static short[] stats;
    /** 各项属性的变化量 */
    public static byte[] statDeltas;
    public static byte[] tileData;
    public static int horizonLimit = 585;
    /** 当前游戏状态 */
    public static int state = -1;
    public static int bestScore = -1;
    public static boolean facingRight;
    public static short[] activeScripts = new short[4];
    public static int focusIndex;
    public static int cleared;
    public static int collected;
    public static int screenWidth;
    public static int screenHeight;
    public static int depth;
    public static int delay = 4;
    public static int blinkCounter;
    /**
     * Swing lengths for the two responses: index 0 for response 2, index 1 for response 8.
     */
    public static final byte[] durations = {9, 9};
    /**
     * Projectile flight ticks per focusIndex.
     */
    public static final byte[] delays = {17, 16, 15};
    /**
     * Two launch heights per focusIndex, read at focusIndex * 2 + rand2.
     */
    public static final byte[] colorPairs = {40, 80, 36, 76, 32, 72};
    /**
     * Indexed by item; slot 9 (20) is what a marked waypoint records.
     */
    public static final byte[] keyCodes = {8, 0, 10, 12, 2, 16, 14, 4, 6, 20};

    // ================================================================
    // 瞬态/instance 字段 - 实例相关
    // ================================================================
    /** 路径点索引（高位作标记） */
    public int[] coordBuffer = null;
    public int selectedKey;
    public int boundBottom;
    public int selectedIndex = -1;
    public int boundTop;
    public int baseX;
    private int dragFactor;
    public TileMap camera;
    private int scrollStartX;
    private int scrollStartY;
    private int cameraX;
    private int cameraMinX;
    private int cameraMinY;
    private int animLimit;
    private int cameraMaxX;
    private int bottomEdge;
    private byte direction;
    private byte bossDir;
    /** 当前场景中的主角Sprite */
    public Sprite hero;
    public Sprite alertSprite;
    public boolean active;
    public boolean enabled;
    public int cursorX2;
    public int cursorX;
    public short hitDelay;
    private boolean finished = false;
    public String[] labels;
    public int cursorY;
    public Sprite base;
    public SpatialItem carried;
    public Sprite enemy;
    private int fixedY;
    private int heroAnchorY;
    private int slideSpeed;
    public short chargeLevel;
    private int animTicks;
    private int aimY;
    public short pathLength;
    private int catXFixed;
    private int heroAnchorX;
    private byte catDir;
    public Sprite hudSprite;
    private int inputFlags;
    private int cameraY;
    /** 最近一次按键值 */
    private int lastKey;
    public int queuedCount;
    private int bossSpeed;
    private int baseY;
    private int enemyVelX;
    private int enemyVelY;
    private byte[] buffer;
    private short[] levelWeights;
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
                bossSpeed += enemyVelX * bossDir;
                baseY += enemyVelY * bossDir;
                int enemyX = bossSpeed >> 8;
                enemy.posX = enemyX;
                enemy.posY = baseY >> 8;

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
                                    bossSpeed = (SpatialItem.registry[coordBuffer[0]].posX - (500)) << 8;
                                    baseY = SpatialItem.registry[coordBuffer[0]].posY << 8;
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
                if (cursorX == (delays[focusIndex]) - (4)) {
                    alertSprite.visible = false;
                }

                if (cursorX == (delays[focusIndex]) - (2)) {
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
                aimY = -((colorPairs[focusIndex * 2 + rand2] << 8) /
                        (delays[focusIndex]));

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
            int speed = (50) + coordBuffer[focusIndex];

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
            enemy.posX = (hero.posX) + (bossSpeed);
            enemyVelX = (hero.posX);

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

}
