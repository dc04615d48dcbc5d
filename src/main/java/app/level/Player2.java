/*
 * Player sprite kept off the board grid (row 127); it slides between column centres and uses a
 * tongue to pull units out of its column and shoot them back up. update extends the Entity
 * movement with landing and rising ends that drive level phases and stage progress, timed
 * animation resets, tongue extend and retract steps, and score penalties while holding a marked
 * unit. extendTongue, shootTongueAt, setFacing and swallow only set flags, targets and timers, and
 * update then carries them out frame by frame. Much state is shared through LevelController
 * statics such as board, phase and sideSprites.
 */
package app.level;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Entity {
    public static byte idleSpeed;
    public static byte hopSpeed;
    public static byte baseSpeed;
    public static byte tongueSpeed;
    public static byte mouthOffsetX;
    public static byte mouthOffsetY;
    public static byte tongueWidth;
    public static short jumpY;
    /**
     * Full-reach line: extendTongue aims for it, and a column's top unit is only grabbed when its
     * y is greater than it.
     */
    public static byte grabHeight;
    public static short restY;
    public static byte mode;
    /**
     * Left and top offsets from the player's position, then width and height, used by getBounds.
     */
    public static byte[] boundsOffsets;
    public boolean facingRight;
    public Unit heldFly;
    public byte idleCounter;
    public byte hopCounter;
    /**
     * Current tongue length, measured up from the mouth in y units; destTongue is the length at
     * which extension stops.
     */
    public short tongueLength;
    public short destTongue;

    public static final void yieldCpu() {
        Thread.yield();
    }

    public Player2() {
        animIndex = 0;
        flags = 0L;
        facingRight = true;
        setAnimation(GameCore.zeroValue());
        // Starts in the middle column: a 7-column board gives column 3, and with origin 10, step
        // 20 and half-step 10, x is 10 + 60 + 10 = 80.
        column = (byte) (LevelController.board[0].length / 2);
        row = 127;
        homeX = (targetX = (x = (short) (LevelController.boardOriginX + column * LevelController.cellStepX + LevelController.cellHalfX)));
        homeY = (targetY = (y = restY));
        timer = 0;
        tongueLength = 0;
        destTongue = 0;
        speed = 0;
        heldFly = null;
        hopCounter = 0;
        idleCounter = 0;
    }

    public Player2(final int startY) {
        this();
        // Starts falling (flag 0x2) from startY at idleSpeed; Entity.update moves it down until it
        // reaches restY, where the landing branch of update runs.
        flags = 2L;
        setAnimation(9);
        y = (targetY = (short) startY);
        speed = Player2.idleSpeed;
    }

    public final void update() {
        super.update();
        // Landing branch: it runs on each update while flag 0x2 is set and y has reached homeY,
        // because reset in Entity.update does not clear the flag.
        if ((flags & 0x2L) != 0x0L && y >= homeY) {
            // Flag 0x1000000 turns the landing into a timed event: flag 0x2000000 with timer 12
            // makes the 0x2000000 branch below reset the level grid 12 updates later.
            if ((flags & 0x1000000L) != 0x0L) {
                GameCore.setGridCell(2, 2, 3, 12, false);
                GameCore.setGridCell(4, 2, 3, 12, false);
                GameCore.setGridCell(1, 2, 3, 12, false);
                LevelController.flags |= 1024;
                setAnimation(12);
                flags &= ~0x1000002L;
                flags |= 33554432L;
                timer = 12;
                LevelController.flags |= 1;
                LevelController.chargeTicks = 0;
                LevelController.pauseTicks = 0;
                LevelController.dropDelay = 0;
            }
            // In phase 1 the landing stops the fall and moves the level to phase 2.
            if (LevelController.phase == 1) {
                flags &= 0xFFFFFFFFFFFFFFFDL;
                setAnimation(GameCore.zeroValue());
                GameCore.setGridCell(4, 2, 4, 7, false);
                LevelController.phase = 2;
            } else if (LevelController.phase == 8) {
                boolean allCleared = true;
                // Phase 8 advances the stage while more remain: type 20 has 40 stages, type 17 has
                // 20, and type 16 runs up to maxIndex. Mode 20 jumps to the stored next stage
                // instead of the following index.
                if ((LevelController.stageType == 20 && LevelController.stageIndex + 1 < 40) || (LevelController.stageType == 16 && LevelController.stageIndex + 1 < LevelController.maxIndex) || (LevelController.stageType == 17 && LevelController.stageIndex + 1 < 20)) {
                    if (LevelController.modeId == 20) {
                        LevelController.startLevel(LevelController.nextStageType, LevelController.nextStageIndex, LevelController.score);
                    } else {
                        LevelController.startLevel(LevelController.stageType, ++LevelController.stageIndex, LevelController.score);
                    }
                } else {
                    if (LevelController.stageType == 16) {
                        // Type 16 needs all 60 levelCleared entries; the loop stops at the first
                        // false one, which leaves allCleared false.
                        for (int level = 0; level < 60 && (allCleared = LevelController.levelCleared[level]); ++level) {
                        }
                    }
                    if ((LevelController.stageType == 20 && LevelController.stageIndex + 1 == 40) || (LevelController.stageType == 16 && LevelController.stageIndex + 1 == 60 && allCleared) || (LevelController.stageType == 17 && LevelController.stageIndex + 1 == 20)) {
                        // boardDirty keeps the completion page from being opened again on later
                        // updates.
                        if (!LevelController.boardDirty) {
                            if (LevelController.stageType == 16 && LevelController.modeId == 127) {
                                MenuScreen.openPage(42, 3);
                            } else if (LevelController.stageType == 17 && LevelController.modeId == 127) {
                                MenuScreen.openPage(43, 3);
                            } else {
                                MenuScreen.openPage(44, 3);
                            }
                            LevelController.boardDirty = true;
                        }
                    } else if (LevelController.stageType == 16) {
                        LevelController.startLevel(LevelController.nextStageType, LevelController.nextStageIndex, LevelController.score);
                    } else {
                        GameCore.showTitleScreen();
                    }
                }
            }
        }
        // Reaching homeY while rising clears flag 0x1. With flag 0x1000000 it turns into a fall
        // back to restY; phase 7 sets phaseTicks to 44, and phase 8 builds the stage menu.
        if ((flags & 0x1L) != 0x0L && y <= homeY) {
            flags &= 0xFFFFFFFFFFFFFFFEL;
            if ((flags & 0x1000000L) != 0x0L) {
                flags |= 2L;
                homeY = Player2.restY;
                speed = Player2.idleSpeed;
                setAnimation(9);
            }
            if (LevelController.phase == 7) {
                LevelController.phaseTicks = 44;
            } else if (LevelController.phase == 8) {
                MenuScreen.buildMenu(LevelController.stageType);
            }
        }
        // Flag 0x4 moves the target toward smaller x and flag 0x8 toward larger x; passing the
        // first or last column centre snaps the player back to homeX through reset.
        if ((flags & 0x4L) != 0x0L) {
            targetX -= speed;
            if (targetX < LevelController.boardOriginX + LevelController.cellHalfX) {
                reset();
            }
        }
        if ((flags & 0x8L) != 0x0L) {
            targetX += speed;
            if (targetX > LevelController.boardOriginX + LevelController.boardColumns * LevelController.cellStepX - LevelController.cellHalfX) {
                reset();
            }
        }
        // Timed poses under flags 0x80, 0x200000 and 0x40000 return to the default animation once
        // timer reaches zero; the shoot pose also clears 0x20.
        if ((flags & 0x80L) != 0x0L && timer == 0) {
            flags &= 0xFFFFFFFFFFFFFF7FL;
            setAnimation(GameCore.zeroValue());
        }
        if ((flags & 0x200000L) != 0x0L && timer == 0) {
            flags &= 0xFFFFFFFFFFDFFFFFL;
            setAnimation(GameCore.zeroValue());
        }
        // After the 12-update wait set on landing, the level grid is reset, effect 2048 is
        // applied, and flags 0x2000000 and 0x20 are cleared.
        if ((flags & 0x2000000L) != 0x0L && timer == 0) {
            GameCore.resetLevelGrid();
            LevelController.applyEffect(2048);
            flags &= ~0x2000020L;
            setAnimation(GameCore.zeroValue());
        }
        if ((flags & 0x40000L) != 0x0L && timer == 0) {
            flags &= 0xFFFFFFFFFFFBFFDFL;
            setAnimation(GameCore.zeroValue());
        }
        // Tongue retracting, pulling the held fly along
        if ((flags & 0x20000L) != 0x0L) {
            // The held unit moves down by the same step, so it stays at the tongue tip.
            tongueLength -= (short) Player2.tongueSpeed;
            if (heldFly != null) {
                heldFly.y += Player2.tongueSpeed;
            }
            // The overshoot is passed on: a length of 3 with speed 5 hands -2 to launch. Flags
            // 0x20000 and 0x20 are cleared before the length is set to zero.
            if (tongueLength <= 0) {
                flags &= 0xFFFFFFFFFFFDFFDFL;
                if (heldFly != null) {
                    heldFly.launch(tongueLength);
                } else {
                    setAnimation(GameCore.zeroValue());
                }
                tongueLength = 0;
            }
        }
        // Tongue extending: grab the first sprite it touches
        if ((flags & 0x10000L) != 0x0L) {
            tongueLength += (short) Player2.tongueSpeed;
            // Tongue rectangle as {left, top, right, bottom}, reaching from the mouth up by
            // tongueLength, in the same layout as getBounds.
            final int[] tongueRect = {x + Player2.mouthOffsetX, y + Player2.mouthOffsetY - tongueLength, x + Player2.mouthOffsetX + Player2.tongueWidth, y + Player2.mouthOffsetY};
            boolean sideSpriteInColumn = false;
            // Type 1 side sprites in the player's column take priority: if any is there, the
            // column's top unit is not tested on this update, even when none of them overlaps.
            for (int i = 0; i < 15; ++i) {
                final Unit unit;
                if ((unit = LevelController.sideSprites[i]) != null && unit.type == 1 && (unit.column == column || unit.column == Integer.MAX_VALUE)) {
                    sideSpriteInColumn = true;
                    final int[] bounds;
                    if (GameCore.rectsOverlap(bounds = unit.getBounds(), tongueRect)) {
                        pullIntoMouth(unit, bounds[3]);
                        break;
                    }
                }
            }
            if (!sideSpriteInColumn) {
                final Unit topSpriteInColumn;
                // The top unit can only be reached when its y is greater than grabHeight.
                if ((topSpriteInColumn = LevelController.topSpriteInColumn(column)) != null && topSpriteInColumn.y > Player2.grabHeight) {
                    final int[] topBounds;
                    if (GameCore.rectsOverlap(topBounds = topSpriteInColumn.getBounds(), tongueRect)) {
                        pullIntoMouth(topSpriteInColumn, topBounds[3]);
                    }
                }
            }
            // pullIntoMouth lowers destTongue to the grabbed unit's bottom, so extension stops
            // there; reaching destTongue switches to retracting.
            if (tongueLength >= destTongue) {
                tongueLength = destTongue;
                flags &= 0xFFFFFFFFFFFEFFFFL;
                flags |= 0x20000L;
            }
        }
        // A held type 0 unit with flag 0x1000000 costs 250 points every 12 phase ticks during
        // phase 3 and shows effects; outside phase 3 the reference is dropped.
        if (heldFly != null && heldFly.type == 0 && (heldFly.flags & 0x1000000L) != 0x0L) {
            if (LevelController.phase == 3) {
                if (LevelController.phaseTicks % 12 == 0) {
                    if ((LevelController.stageType == 20 || LevelController.stageType == 15) && LevelController.timeLeft < LevelController.maxTime) {
                        ParticleSystem.spawnParticle(16, 3, 20, LevelController.panelX + GameCore.randomBelow(LevelController.panelWidth) << 8, LevelController.panelY + LevelController.timeLeft * LevelController.stepHeight << 8, 0, 0, 0, GameCore.randomBetween(512, 768), ParticleSystem.getPaletteColor(6, 1), ParticleSystem.getPaletteColor(6, 2));
                    }
                    LevelController.score -= 250;
                    ParticleSystem.spawnComposite(47, 3, x << 8, LevelController.player.y - LevelController.cellHeight << 8, -250);
                }
                ParticleSystem.spawnComposite(56, 0, x << 8, y << 8, GameCore.instance.stateTicks % 5);
            } else {
                heldFly = null;
            }
        }
        if ((flags & 0x100L) != 0x0L) {
            ParticleSystem.spawnComposite(60, 0, x << 8, y << 8, 2);
        }
    }

    /**
     * Offsets come from grid cell (1, axis); Entity.draw asks for axis 0 as x and axis 1 as y.
     */
    public final int getOffset(final int axis) {
        return GameCore.getGridCell(1, axis);
    }

    public final void onHit() {
    }

    public final void onLanded() {
    }

    /**
     * Returns {left, top, right, bottom}, the layout that rectsOverlap compares with the tongue
     * rectangle.
     */
    public final int[] getBounds() {
        final int left = x + Player2.boundsOffsets[0];
        final int top = y + Player2.boundsOffsets[1];
        return new int[]{left, top, left + Player2.boundsOffsets[2], top + Player2.boundsOffsets[3]};
    }

    // Directional animations use the next set when facing left
    public final void setAnimation(final int animation) {
        // For example, animation 2 gives set 2 when facing right and set 3 when facing left, while
        // sets 6 to 9 ignore facing.
        if (animation == 6 || animation == 7 || animation == 9 || animation == 8) {
            animSet = (short) animation;
        } else {
            animSet = (short)(animation + (this.facingRight ? 0 : 1));
        }
        frameIndex = 0;
    }

    /**
     * Layer 0 draws the tongue upward from the mouth: a fill tongueWidth - 2 wide in one colour,
     * then one-pixel edges on both sides and a cap row above in a second colour, then the held
     * unit. Other layers draw nothing.
     */
    public final void drawState(final Graphics graphics, final int layer) {
        GameCore.clipToScreen(graphics);
        switch (layer) {
            case 0: {
                graphics.setColor(15423062);
                graphics.fillRect(x + Player2.mouthOffsetX + 1, y + Player2.mouthOffsetY - tongueLength, Player2.tongueWidth - 2, tongueLength);
                graphics.setColor(10173746);
                graphics.fillRect(x + Player2.mouthOffsetX, y + Player2.mouthOffsetY - tongueLength, 1, tongueLength);
                graphics.fillRect(x + Player2.mouthOffsetX + Player2.tongueWidth - 1, y + Player2.mouthOffsetY - tongueLength, 1, tongueLength);
                graphics.fillRect(x + Player2.mouthOffsetX + 1, y + Player2.mouthOffsetY - tongueLength - 1, Player2.tongueWidth - 2, 1);
                if (heldFly != null) {
                    heldFly.draw(graphics);
                    // A held type 1 unit also spawns particle 34 on each draw, shifted by 6 and 12
                    // for animation indices 0 to 2.
                    if (heldFly.type == 1) {
                        final int baseX = heldFly.x;
                        final int baseY = heldFly.y + 6 - GameCore.frameTable[GameCore.animSequences[heldFly.animSet][heldFly.frameIndex]][3] / 2;
                        int effectX = baseX;
                        int effectY = baseY;
                        if (heldFly.animIndex == 1 || heldFly.animIndex == 0 || heldFly.animIndex == 2) {
                            effectX = baseX + 6;
                            effectY = baseY + 12;
                        }
                        ParticleSystem.spawn(34, 0, 0, effectX << 8, effectY << 8, 0, 0, 0, 0);
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    public final void pullIntoMouth(final Unit heldFly, final int bottom) {
        // Stops extension where the tongue tip meets the unit's bottom edge: a mouth at 200 and a
        // bottom of 150 give 50.
        destTongue = (short) (y + Player2.mouthOffsetY - bottom);
        // A unit that already carries 0x20, which this method sets on grabbed units, is armed
        // instead of grabbed.
        if ((heldFly.flags & 0x20L) == 0x0L) {
            if (heldFly.type == 0) {
                heldFly.setSpriteIndex(32);
            } else if (heldFly.type == 1) {
                heldFly.setSpriteIndex(83);
            }
            if (heldFly.row != 127) {
                LevelController.rowPhase[1][heldFly.column] = 4;
            }
            // Only a unit whose row and column fall inside the board grid is cleared from it.
            if (heldFly.column >= 0 && heldFly.column < LevelController.board[0].length && heldFly.row >= 0 && heldFly.row < LevelController.board.length) {
                LevelController.board[heldFly.row][heldFly.column] = null;
            }
            LevelController.removeSideSprite(heldFly);
            // Clears flags 0x1, 0x2, 0x4, 0x8 and 0x40 and sets 0x1000 and 0x20. homeY and targetY
            // are pinned to the current y, so Entity.update leaves the unit still while retraction
            // moves it.
            heldFly.flags &= ~0x4fL;
            heldFly.flags |= 0x1020L;
            heldFly.targetY = (heldFly.homeY = heldFly.y);
            heldFly.frameIndex = 0;
            heldFly.speed = 0;
            heldFly.timer = 0;
            this.heldFly = heldFly;
        } else {
            heldFly.arm();
        }
    }

    public final void extendTongue() {
        // Ignored while extending or shooting; the tongue aims for full reach, the distance from
        // the mouth up to grabHeight.
        if ((flags & 0x10000L) == 0x0L && (flags & 0x40000L) == 0x0L) {
            timer = 0;
            flags |= 0x10020L;
            setAnimation(6);
            destTongue = (short) (y + Player2.mouthOffsetY - Player2.grabHeight);
        }
    }

    public final void shootTongueAt(final Unit unit) {
        if (unit != null && (flags & 0x10000L) == 0x0L && (flags & 0x40000L) == 0x0L) {
            final Unit topSpriteInColumn = LevelController.topSpriteInColumn(column);
            // The unit is placed in the player's column at row 0, centred on the column, and moves
            // at tongue speed.
            unit.column = column;
            unit.row = 0;
            unit.speed = tongueSpeed;
            final short columnX = (short) (LevelController.boardOriginX + column * LevelController.cellStepX + LevelController.cellHalfX);
            unit.x = columnX;
            unit.targetX = columnX;
            unit.homeX = columnX;
            if (topSpriteInColumn != null) {
                // A type 0 unit is not launched when three things hold: the column's top unit sits
                // on the second-last row (types 20 and 18) or third-last row (others), its
                // animation index is not 4, and the facing bits fail every listed combination.
                if (unit.type == 0 && topSpriteInColumn.row == LevelController.board.length - ((LevelController.stageType == 20 || LevelController.stageType == 18) ? 2 : 3) && topSpriteInColumn.animIndex != 4 && (unit.facing == 0 || (unit.facing & 0x8) == 0x8 || ((unit.facing & 0x1) == 0x1 && (topSpriteInColumn.facing & 0x2) != 0x2) || ((unit.facing & 0x2) == 0x2 && (topSpriteInColumn.facing & 0x8) != 0x8))) {
                    return;
                }
                // The unit flies up until it reaches the top unit's y; in an empty column it stops
                // at cellHalfY.
                unit.homeY = topSpriteInColumn.y;
            } else if (LevelController.boardOriginY < 0) {
                final Unit filler = new Unit(unit.type, unit.animIndex, 0, 59, unit.x, LevelController.boardOriginY + LevelController.cellHalfY + LevelController.scrollPos, unit.x, LevelController.boardOriginY + LevelController.cellHalfY + LevelController.scrollPos, 0, 0, 0);
                if (LevelController.scrollPos != 0) {
                    filler.setSpriteIndex(23);
                }
                LevelController.updateCell(filler);
                LevelController.board[filler.row][filler.column] = filler;
                unit.homeY = LevelController.cellHalfY;
            } else {
                unit.homeY = LevelController.cellHalfY;
            }
            // A held unit launches from where it is; any other unit starts at the player's y.
            if (unit == heldFly) {
                unit.setSpriteIndex(98);
                heldFly = null;
            } else {
                unit.setSpriteIndex(68);
                unit.y = y;
            }
            // 8193 is 0x2001, and its 0x1 bit makes Entity.update raise the unit toward homeY.
            unit.flags |= 8193L;
            unit.targetY = unit.y;
            LevelController.addSideSprite(unit);
            // The shoot pose lasts 2 updates before the timed branch in update ends it.
            timer = 2;
            flags |= 0x40000L;
            setAnimation(6);
        }
    }

    public final void swallow() {
        // 1048608 is 0x100020.
        flags |= 1048608L;
        setAnimation(8);
        GameCore.setGridCell(1, 0, 3, 0, true);
        GameCore.clearGridRow(2);
        // Bits 1536 are set and pauseTicks reset only when LevelController's 0x1 bit is clear.
        if ((LevelController.flags & 0x1) == 0x0) {
            LevelController.flags |= 1536;
            LevelController.pauseTicks = 0;
        }
        ParticleSystem.spawnScene(55, 0, x << 8, y << 8);
    }

    /**
     * True sets flag 0x4, which moves toward smaller x, and steps homeX one cell that way when x
     * is at or below homeX, clamped to the first column centre. False mirrors this with flag 0x8
     * and the last column centre.
     */
    public final void setFacing(final boolean facingRight) {
        this.facingRight = facingRight;
        timer = 0;
        // The walk animation restarts only when the matching set is not already playing.
        if ((facingRight && animSet != 2) || (!facingRight && animSet != 3)) {
            setAnimation(2);
        }
        speed = Player2.baseSpeed;
        flags |= ((facingRight ? 4 : 8) | 0x20);
        if (facingRight && x <= homeX) {
            if ((homeX = (short) (homeX - LevelController.cellStepX)) < LevelController.boardOriginX + LevelController.cellHalfX) {
                homeX = (short) (LevelController.boardOriginX + LevelController.cellHalfX);
            }
        } else if (!facingRight && x >= homeX && (homeX = (short) (homeX + LevelController.cellStepX)) > LevelController.boardOriginX + LevelController.boardColumns * LevelController.cellStepX - LevelController.cellHalfX) {
            homeX = (short) (LevelController.boardOriginX + LevelController.boardColumns * LevelController.cellStepX - LevelController.cellHalfX);
        }
    }

    public final byte getColumn() {
        // Counts column edges at or left of x: origin 10, step 20 and x 55 pass edges 30 and 50,
        // giving column 2; any x before the first edge gives 0.
        int columnIndex = 0;
        for (int edge = LevelController.boardOriginX + LevelController.cellStepX; edge <= x; edge += LevelController.cellStepX) {
            ++columnIndex;
        }
        return (byte) columnIndex;
    }

    public final String toString() {
        // Adds both tongue lengths and, when present, the held unit to the base text.
        String s = super.toString();
        final String withTongue = s + ", tongue: " + tongueLength;
        String description = withTongue + ", dest-tongue: " + destTongue;
        if (heldFly != null) {
            description = description + ", In-Mouth: " + heldFly.toString();
        }
        return description;
    }
}
