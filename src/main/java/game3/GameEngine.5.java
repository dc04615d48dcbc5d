package game3;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {

    public static Graphics graphics;
    private PetScreen canvas;

    private boolean dirty;
    public static int frame;
    public static int bonus;
    public static int lives;
    public static int screenWidth;
    public static int screenHeight;

    private int inputFlags;  // active key actions (bitmask)
    public boolean active;
    private boolean finished = false;
    public String[] labels;
    public static short[] activeScripts = new short[4];
    private boolean forceScripts = false;
    public boolean backRequested;
    public boolean blinking;
    public static final byte[] animationSteps = {1, 1, 1, 1, 1, 1, 13, 9, 5, 1, 2, 1, 1, 5, 0, 0};
    public static int focusIndex = -1;
    public Sprite selected;
    public static int frameIndex;
    public static byte[] tileData;
    public int cursorX2;
    public int baseY2;
    public static int combo = 0;
    public static short[] stats;
    public static byte[] statDeltas;
    public static int horizonY = 190;
    public static int frameCounter = 0;
    public static byte defaultMode = 0;
    private byte[] buffer;
    private byte direction;
    public Sprite rightSprite;
    public static int phase;
    public static int mode = 0;
    public static int difficulty2;
    public static int depth;
    public static int horizonLimit = 585;
    public static int delay2 = 0;
    public static int state = -1;
    public static int mode2;
    public int boundLeft2;
    public int boundRight2;
    public int boundTop;
    public int boundBottom;
    public Sprite backdrop;
    public Sprite hero;
    public Sprite enemy;
    public Sprite base;
    public TileMap camera;
    private Sprite[] buttons;
    private Sprite[] backgroundSprites;
    private Sprite[] centerSprites;
    private int boundLeft;
    private int boundRight;
    private int bottomInset;
    private int boundBottom2;
    public static byte framesPerStep;
    public int lastHit;
    public static int delay = 4;
    private int cameraX;
    private int cameraY;
    private int cameraMinX;
    private int cameraMinY;
    private int cameraMaxX;
    private int bottomEdge;
    private int bounceX;
    private int bounceY;
    private int heroTargetX;
    private int heroTargetY;
    private int slideSpeed;
    private int aimY;
    private int companionPixelX;
    private int companionPixelY;
    private int deltaX;
    private int deltaY;
    public boolean canGrab;
    public boolean alerted;
    public boolean animating;
    public SpatialItem carried;
    public SpatialItem hudBottom;
    public SpatialItem dropTarget;
    public static int bonusTimer;
    public Sprite arrowSprite;
    public short focusRow;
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
    public int[] coordBuffer = null;
    public short pathLength;
    public short hitDelay;
    public short chargeLevel;
    public boolean chasing;
    public boolean bonusActive;
    public Sprite[] choiceSprites;
    public Sprite alertSprite;
    public static final byte[] rowHeights = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    public static final byte[] curveDeltas = {10, 9, 8, 7, 6, 5, 5, 4, 5, 7, 9, 10, 10};
    private Sprite[] overlaySprites;
    private boolean gameOver;
    private boolean hasMoved;

    private short findHeaderIndex(int headerId) {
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
        if (labels == null || forceScripts) {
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
            Sprite.updateAll(overlaySprites);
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
                                moveSpriteTo(hero, previousSlide, previousAim, frameIndex > 0 ? 5 : 25);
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
}
