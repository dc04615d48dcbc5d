/*
 * Runs a fixed pool of up to 64 short-lived visual effects stored as parallel arrays indexed by
 * slot, with only slots below count in use. The spawn methods fill a slot. Each update call adds
 * acceleration to velocity and velocity to position, counts down each life, and drops particles
 * that reach zero life or leave a box around the camera. renderLayer draws each particle by its
 * kind, and for several kinds it also changes that particle's state or spawns follow-up particles,
 * so those effects advance only while their layer is drawn. Most kinds keep positions and
 * velocities scaled by 256 and convert them to screen pixels through Camera.
 */
package game4;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Particles {
    /**
     * Frame offsets for kind 4: renderLayer reads hopOffsets by life and riseOffsets by half the
     * life, and reads both backwards when the particle moves left.
     */
    public static final byte[] hopOffsets;
    public static final byte[] riseOffsets;
    /**
     * Per-frame values for kind 44, indexed by life modulo their length of 7.
     */
    public static final byte[] spreadX;
    public static final byte[] spreadY;
    public static final byte[] spreadYAlt;
    /**
     * Five-entry tables for kind 39, one entry for every two lives.
     */
    public static final byte[] arcOffsets;
    public static final byte[] zeroPad;
    public static final byte[] altArcOffsets;
    public static final byte[] dropOffsets;
    public static final byte[] tiltOffsets;
    public static final byte[] kickOffsets;
    /**
     * Equals 10, so (sampleCount - 1 - life) / 2 maps lives 9 down to 0 onto frames 0 to 4 for
     * kinds 39 and 40.
     */
    public static final int sampleCount;
    /**
     * Five-entry tables for kind 40, indexed the same way as kind 39's.
     */
    public static final byte[] pulseA;
    public static final byte[] pulseB;
    public static final byte[] pulseC;
    public static final byte[] pulseD;
    public static final byte[] pulseE;
    /**
     * Colors cycled by kind 43's flash, one for each shrinking circle.
     */
    public static final int[] flashColors;
    /**
     * Kind and remaining life per slot, both stored as bytes, so a life passed to spawn above 127
     * wraps when cast.
     */
    public static byte[] kinds = new byte[64];
    public static byte[] lives = new byte[64];
    /**
     * Position, velocity and per-update acceleration per slot: update adds ax/ay to vxs/vys, then
     * vxs/vys to xs/ys.
     */
    public static int[] xs = new int[64];
    public static int[] ys = new int[64];
    public static int[] vxs = new int[64];
    public static int[] vys = new int[64];
    public static int[] ax = new int[64];
    public static int[] ay = new int[64];
    /**
     * Per-kind value: a floor y for kind 4, an angle for the lookups in kinds 15, 30, 35, 41 and
     * 43, a color for kinds 16 and 33, and an icon color choice or offset for kinds 32 and 46.
     */
    public static int[] extras = new int[64];
    /**
     * Live slots are 0 to count - 1 with no gaps, because removeAt fills each hole from the end.
     */
    public static int count = 0;
    /**
     * Slot to overwrite once the pool is full; it cycles 0 to 63, keeps going from wherever it
     * stopped regardless of removals, and only reset returns it to 0.
     */
    public static int nextSlot = 0;

    /**
     * Spawns with extra 0, which kind 4 treats as its floor y and kinds 32 and 46 as the first
     * icon color.
     */
    public static final void spawn(int kind, int life, int x, int y, int vx, int vy, int accX, int accY) {
        spawnFull(kind, life, x, y, vx, vy, accX, accY, 0);
    }

    /**
     * Writes every field of the chosen slot, so nothing left by reset or removeAt carries into a
     * new particle. Since update removes a particle at life 0 before moving it, a particle spawned
     * with life L is moved L times and removed on the following update.
     */
    public static final void spawnFull(int kind, int life, int x, int y, int vx, int vy, int accX, int accY, int extra) {
        int slot;
        // When the pool is full, existing slots are overwritten in round-robin order.
        if (count == 64) {
            // Example: with 64 live particles and nextSlot at 63, this spawn replaces slot 63 and
            // nextSlot wraps to 0.
            slot = nextSlot;
            nextSlot++;
            if (nextSlot == 64) {
                nextSlot = 0;
            }
        } else {
            // Appending at count keeps the live slots packed.
            slot = count;
            count++;
        }
        kinds[slot] = (byte) kind;
        lives[slot] = (byte) life;
        xs[slot] = x;
        ys[slot] = y;
        vxs[slot] = vx;
        vys[slot] = vy;
        ax[slot] = accX;
        ay[slot] = accY;
        extras[slot] = extra;
    }

    // Removes a particle by moving the last one into its slot.
    private static final void removeAt(int index) {
        // Decrementing first makes count the index of the last live particle; when index is that
        // same slot, the copies assign the slot to itself and it simply drops out of range. Slot
        // order is not preserved, so a caller walking the pool must revisit index.
        count--;
        kinds[index] = kinds[count];
        lives[index] = lives[count];
        xs[index] = xs[count];
        ys[index] = ys[count];
        vxs[index] = vxs[count];
        vys[index] = vys[count];
        ax[index] = ax[count];
        ay[index] = ay[count];
        extras[index] = extras[count];
    }

    public static final void update() {
        // count is reread on every test, so each removal shrinks the loop bound at once.
        for (int idx = 0; idx < count; idx++) {
            if (lives[idx] == 0) {
                // A particle whose life is already 0 is removed without moving; idx-- makes the
                // loop examine the particle that removeAt moved into this slot.
                removeAt(idx);
                idx--;
            } else {
                // Velocity is updated before position, so acceleration already affects this step's
                // movement: for example vy 0 with ay 256 becomes vy 256, and y grows by 256 on the
                // first update.
                vxs[idx] += ax[idx];
                vys[idx] += ay[idx];
                xs[idx] += vxs[idx];
                ys[idx] += vys[idx];
                lives[idx]--;
                // The keep box runs from camX - worldWidth to camX + worldWidth and from camY -
                // worldHeight to camY + worldHeight; a particle whose 1x1 point falls outside it
                // is dropped right after moving.
                int left = Camera.camX - GameCanvas.worldWidth;
                int top = Camera.camY - GameCanvas.worldHeight;
                int width = GameCanvas.worldWidth << 1;
                int height = GameCanvas.worldHeight << 1;
                if (!GameUtil.rectOverlap(xs[idx], ys[idx], 1, 1, left, top, width, height)) {
                    removeAt(idx);
                    idx--;
                }
            }
        }
    }

    /**
     * Draws layer 0 only; kinds 6, 39, 40, 43 and 44 are handled under layer 1 and appear only
     * when renderLayer is called with 1.
     */
    public static final void render(Graphics graphics) {
        renderLayer(graphics, 0);
    }

    /**
     * Burst with no added horizontal speed.
     */
    public static final void emitBurst(int x, int y, int extra) {
        emitBurstAt(x, y, extra, 0);
    }

    /**
     * Spawns 10 kind 4 particles around (x, y) with life 20 plus randomInt(10), gravity 256 and
     * extra as the floor y they bounce on; dx is added to each horizontal speed. Subtraction binds
     * tighter than the shift, so randomInt(20) - 10 << 8 scales the whole difference: a roll of 3
     * gives -7 << 8 = -1792. The vertical speed is the negated randomRange(3, 10) scaled by 256.
     */
    public static final void emitBurstAt(int x, int y, int extra, int dx) {
        for (int i = 0; i < 10; i++) {
            spawnFull(4, 20 + GameUtil.randomInt(10), x + (GameUtil.randomInt(20) - 10 << 8), y - (GameUtil.randomInt(10) << 8), (GameUtil.randomInt(5) - 2 << 8) + dx, -GameUtil.randomRange(3, 10) << 8, 0, 256, extra);
        }
    }

    /**
     * Places one kind 23 ring at a point built from half the sums of the entity type's SpriteCache
     * values, then two passes of 32 kind 21 streaks in a row. Each row starts 16 units (4096) left
     * of that point and steps one unit (256) to the right.
     */
    public static final void drawHalo(Entity entity) {
        int baseX = entity.posX + (SpriteCache.entityOffsetY[entity.type] + SpriteCache.entityBoxHeight[entity.type] >> 1 << 8);
        spawn(23, 16, baseX, entity.posY + (SpriteCache.entityBoxWidth[entity.type] + SpriteCache.entityExtra[entity.type] >> 1 << 8), 0, 0, 0, 0);
        for (int pass = 0; pass < 2; pass++) {
            int x = baseX - 4096;
            int y = entity.posY + (SpriteCache.entityBoxWidth[entity.type] + SpriteCache.entityExtra[entity.type] >> 1 << 8);
            int offset = 0;
            for (int j = 0; j < 32; j++) {
                // The base, randomRange(1024, 3072) negated minus 1024, is negative. It is scaled
                // by a weight whose numerator (16 - |j - 16|) << 8 is 0 at j = 0, 4096 at j = 16
                // and 256 at j = 31, so streaks in the middle of the row get the largest speeds.
                int angle = GameUtil.mulFixed(GameUtil.randomRange(1024, 3072) * -1 - 1024, GameUtil.divFixed(16 - GameUtil.abs(j - 16) << 8, 4096));
                // Life is twice the negated vertical speed in whole units, with a small random
                // horizontal speed and gravity 256 pulling each streak back.
                spawn(21, -(angle >> 8) * 2, x, y, GameUtil.randomRange(-128, 128), angle, 0, 256);
                x += 256;
            }
        }
    }

    /**
     * Spawns six kind 41 particles at the entity's horizontal centre, four units above posY, all
     * living for entity.timer updates, with extras set to start angles 0, 60, 120, 180, 240 and
     * 300 so they circle evenly spaced.
     */
    public static final void drawSpinner(Entity entity) {
        for (int k = 0; k < 6; k++) {
            spawnFull(41, entity.timer, entity.posX + (entity.getWidth() << 8 >> 1), entity.posY - 1024, 0, 0, 0, 0, (360 * k) / 6);
        }
    }

    /**
     * Starts a kind 13 effect when randomInt(100) returns 1 or less, at a random x within
     * worldCenterX of the camera and at camY minus worldCenterY. Its life of 9 gives renderLayer
     * its life 8 and life 7 steps after the first update.
     */
    public static final void maybeSparkle() {
        if (GameUtil.randomInt(100) <= 1) {
            spawn(13, 9, GameUtil.randomRange(Camera.camX - GameCanvas.worldCenterX, Camera.camX + GameCanvas.worldCenterX), Camera.camY - GameCanvas.worldCenterY, 0, 0, 0, 0);
        }
    }

    public static final void renderLayer(Graphics graphics, int layer) {
        // Shared source image for every drawImageClipped call except those of kinds 39 and 40.
        Image image = SpriteCache.images[44];
        // The loop relies on a full-screen clip, and each drawImageClipped call below is followed
        // by the same reset.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Spawns made inside this loop append at index count, which the condition rereads, so new
        // particles are drawn in this same pass; when the pool is full they overwrite slot
        // nextSlot instead, which the loop may already have passed.
        for (int idx = 0; idx < count; idx++) {
            int sx = Camera.toScreenX(xs[idx]);
            int sy = Camera.toScreenY(ys[idx]);
            // Each layer draws only its own kinds; unknown kinds and layers are skipped with
            // continue.
            switch (layer) {
                case 0:
                    switch (kinds[idx]) {
                        // Kind 0 grows with life: life 0 uses a 2x2 frame, life 1 a 4x3, life 2 a
                        // 4x4, and 3 or more a 5x5.
                        case 0:
                            switch (lives[idx]) {
                                case 0:
                                    GameUtil.drawImageClipped(graphics, image, sx, sy, 0, 0, 2, 2);
                                    break;
                                case 1:
                                    GameUtil.drawImageClipped(graphics, image, sx, sy, 0, 2, 4, 3);
                                    break;
                                case 2:
                                    GameUtil.drawImageClipped(graphics, image, sx, sy, 4, 0, 4, 4);
                                    break;
                                default:
                                    GameUtil.drawImageClipped(graphics, image, sx, sy, 8, 0, 5, 5);
                                    break;
                            }
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            continue;
                        case 4:
                            // Kind 4 cycles its frame offset through hopOffsets as life counts
                            // down, reversed when moving left. The size choice depends on the slot
                            // index, so a particle that removeAt moves can switch between the
                            // small and large frames.
                            byte bob = vxs[idx] < 0 ? hopOffsets[hopOffsets.length - 1 - lives[idx] % hopOffsets.length] : hopOffsets[lives[idx] % hopOffsets.length];
                            if (idx % 4 == 0) {
                                // Every fourth slot uses riseOffsets at half the rate, with a 6x6
                                // frame instead of 3x4.
                                bob = vxs[idx] < 0 ? riseOffsets[riseOffsets.length - 1 - lives[idx] / 2 % riseOffsets.length] : riseOffsets[lives[idx] / 2 % riseOffsets.length];
                            }
                            // Bounce: once y passes the floor in extras, the floor moves down to
                            // the current y, vertical speed reverses at half strength and
                            // horizontal speed halves, e.g. vy 2048 becomes -1024 and vx 512
                            // becomes 256.
                            if (ys[idx] > extras[idx]) {
                                extras[idx] = ys[idx];
                                vys[idx] = -vys[idx] / 2;
                                vxs[idx] = vxs[idx] / 2;
                            }
                            if (idx % 4 == 0) {
                                GameUtil.drawImageClipped(graphics, image, sx, sy, bob, 7, 6, 6);
                            } else {
                                GameUtil.drawImageClipped(graphics, image, sx, sy, bob, 5, 3, 4);
                            }
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            continue;
                        case 13:
                            // At life 8, kind 13 spawns a downward chain of six kind 24 segments
                            // in screen pixels. Each step moves 5 to 15 pixels left or right and
                            // 10 to 20 down, the first step drops a further
                            // randomInt(GameCanvas.centerY), and steps 1, 3 and 5 add a side
                            // branch.
                            if (lives[idx] == 8) {
                                int px = sx;
                                int py = sy;
                                for (int k = 0; k < 6; k++) {
                                    int oldX = px;
                                    int oldY = py;
                                    px = oldX + (GameUtil.randomRange(5, 15) * (GameUtil.randomInt(2) == 0 ? -1 : 1));
                                    py = oldY + GameUtil.randomRange(10, 20);
                                    if (k == 0) {
                                        py += GameUtil.randomInt(GameCanvas.centerY);
                                    }
                                    // Kind 24 keeps its start in xs/ys and its end in vxs/vys,
                                    // both as screen pixels, with life 8.
                                    spawn(24, lives[idx], oldX, oldY, px, py, 0, 0);
                                    if (k == 5 || k == 3 || k == 1) {
                                        spawn(24, lives[idx], oldX, oldY, oldX + (GameUtil.randomRange(5, 10) * (GameUtil.randomInt(2) == 0 ? -1 : 1)), oldY + GameUtil.randomRange(10, 30), 0, 0);
                                    }
                                }
                            }
                            // While life is 7 the whole screen is filled white.
                            if (lives[idx] == 7) {
                                graphics.setColor(16777215);
                                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            }
                            continue;
                        case 14:
                            // Kind 14 is a square of 1 to 3 pixels fading from (255, 92, 0) toward
                            // black: life 16 gives size 3 at full color, and life 8 gives size 2
                            // and (127, 46, 0).
                            int size = ((2 * lives[idx]) / 16) + 1;
                            graphics.setColor((255 * lives[idx]) / 16, (92 * lives[idx]) / 16, 0);
                            graphics.fillRect(sx, sy, size, size);
                            continue;
                        case 15:
                            // At life 6 the angle in extras is nudged by randomInt(6) - 3.
                            if (lives[idx] == 6) {
                                extras[idx] += GameUtil.randomInt(6) - 3;
                            }
                            int angle = extras[idx];
                            int magSq;
                            // Half-length grows with life squared, so the figure shrinks quickly
                            // as life falls; the lookup product is shifted down by 8.
                            int dx = (magSq = lives[idx] * lives[idx]) * GameUtil.cosLookup(angle) >> 8;
                            int dy = magSq * GameUtil.sinLookup(angle) >> 8;
                            graphics.setColor(255, 149, 1);
                            graphics.drawLine(sx - dx, sy - dy, sx + dx, sy + dy);
                            graphics.setColor(255, 236, 76);
                            GameUtil.drawGauge(graphics, sx - dx / 2, sy - dy / 2, sx + dx / 2, sy + dy / 2);
                            // Above life 4 a 5x5 dot is added, and further down an inner gauge as
                            // well.
                            if (lives[idx] > 4) {
                                graphics.fillArc(sx - 2, sy - 2, 5, 5, 0, 360);
                            }
                            graphics.setColor(255, 255, 255);
                            graphics.drawLine(sx - dx / 3, sy - dy / 3, sx + dx / 3, sy + dy / 3);
                            if (lives[idx] > 4) {
                                GameUtil.drawGauge(graphics, sx - dx / 8, sy - dy / 8, sx + dx / 8, sy + dy / 8);
                            }
                            continue;
                        case 16:
                            // Kind 16 draws from xs/ys directly, without Camera conversion, in the
                            // color held in extras, with a length of velocity times life / 2.
                            graphics.setColor(extras[idx]);
                            graphics.drawLine(xs[idx], ys[idx], xs[idx] + ((vxs[idx] * lives[idx]) / 2), ys[idx] + ((vys[idx] * lives[idx]) / 2));
                            continue;
                        case 18: {
                            // At life 5, kind 18 spawns six kind 19 streaks with speeds of
                            // randomInt(8) - 4 units on each axis.
                            if (lives[idx] == 5) {
                                for (int s = 0; s < 6; s++) {
                                    spawnFull(19, 5, xs[idx], ys[idx], GameUtil.randomInt(8) - 4 << 8, GameUtil.randomInt(8) - 4 << 8, 0, 0, 0);
                                }
                            }
                            // Radius grows as life falls: 6 - life, so life 5 gives 1 and life 0
                            // gives 6. At life 2 or less the circle uses Graphics.DOTTED (1), and
                            // the stroke is set back to SOLID (0) afterwards.
                            int radius = 5 - lives[idx] + 1;
                            if (lives[idx] <= 2) {
                                graphics.setStrokeStyle(1);
                            }
                            graphics.setColor(16777215);
                            graphics.drawArc(sx - radius, sy - radius, radius * 2, radius * 2, 0, 360);
                            if (lives[idx] <= 2) {
                                graphics.setStrokeStyle(0);
                            }
                            continue;
                        }
                        case 19: {
                            // Kind 19 is a streak along its velocity, life / 2 pixels per unit of
                            // speed; its blue channel is 75 + 30 * life capped at 255, so life 5
                            // gives (255, 255, 225) and life 6 or more draws white.
                            int shade = 75 + (30 * lives[idx]);
                            int scale = lives[idx] / 2;
                            graphics.setColor(255, 255, shade < 255 ? shade : 255);
                            graphics.drawLine(sx, sy, sx + ((vxs[idx] >> 8) * scale), sy + ((vys[idx] >> 8) * scale));
                            continue;
                        }
                        case 21:
                            // Above life 2, kind 21 draws two trailing lines one pixel apart,
                            // pointing back along half its velocity, each in one of four randomly
                            // picked colors.
                            if (lives[idx] > 2) {
                                for (int k = 0; k < 2; k++) {
                                    int pick;
                                    if ((pick = GameUtil.randomInt(4)) == 0) {
                                        graphics.setColor(16316664);
                                    } else if (pick == 1) {
                                        graphics.setColor(13819096);
                                    } else if (pick == 2) {
                                        graphics.setColor(11323585);
                                    } else {
                                        graphics.setColor(7768693);
                                    }
                                    graphics.drawLine(sx + k, sy, sx - ((vxs[idx] >> 8) >> 1), sy - ((vys[idx] >> 8) >> 1));
                                }
                            }
                            // At life 3, every fourth slot leaves a kind 22 ring, rebuilding a
                            // scaled world position as sx * 256 plus camX minus worldCenterX, and
                            // likewise for y.
                            if (lives[idx] == 3) {
                                if (idx % 4 == 0) {
                                    spawn(22, 8, (sx << 8) + (Camera.camX - GameCanvas.worldCenterX), (sy << 8) + (Camera.camY - GameCanvas.worldCenterY), 0, 0, 0, 0);
                                }
                            }
                            continue;
                        case 22: {
                            // Kind 22 is a flat ellipse w wide and w / 2 high, with w = 8 - life:
                            // it grows from 0 at life 8 to 8 at life 0 while fading from (102,
                            // 122, 101) toward (56, 81, 76).
                            int w = 8 - lives[idx];
                            graphics.setColor(56 + (46 * lives[idx] / 8), 81 + (41 * lives[idx] / 8), 76 + (25 * lives[idx] / 8));
                            graphics.drawArc(sx - (w >> 1), sy - (w >> 2), w, w >> 1, 0, 360);
                            continue;
                        }
                        case 23: {
                            // Kind 23 is drawHalo's larger ring: w = (16 - life) * 3, from 0 at
                            // life 16 up to 48 at life 0, with the same colors scaled over 16.
                            int w = (16 - lives[idx]) * 3;
                            graphics.setColor(56 + (46 * lives[idx] / 16), 81 + (41 * lives[idx] / 16), 76 + (25 * lives[idx] / 16));
                            graphics.drawArc(sx - (w >> 1), sy - (w >> 2), w, w >> 1, 0, 360);
                            continue;
                        }
                        case 24:
                            // Colors change at lives 3, 2 and 1; any other life, including the
                            // starting 8, draws white.
                            if (lives[idx] == 3) {
                                graphics.setColor(14603861);
                            } else if (lives[idx] == 2) {
                                graphics.setColor(4804215);
                            } else if (lives[idx] == 1) {
                                graphics.setColor(1908263);
                            } else {
                                graphics.setColor(16777215);
                            }
                            graphics.drawLine(xs[idx], ys[idx], vxs[idx], vys[idx]);
                            // Subtracting the velocity undoes update's addition, so each draw sees
                            // the same start point.
                            xs[idx] -= vxs[idx];
                            ys[idx] -= vys[idx];
                            continue;
                        case 30: {
                            // Kind 30 draws three nested arcs of 270, 180 and 90 degrees. Their
                            // radius grows as life falls, (6 - life) * 2, e.g. 2 at life 5 and 12
                            // at life 0, and their start turns by 30 per life from the angle in
                            // extras; colors go (255, 255, 255), (255, 181, 128), (255, 107, 1).
                            int radius = (8 - (lives[idx] + 2)) * 2;
                            int startAngle = lives[idx] * 30 + extras[idx];
                            for (int ring = 0; ring < 3; ring++) {
                                graphics.setColor(255, 255 - (ring * 74), 255 - (ring * 127));
                                graphics.drawArc(sx - (radius - ring), sy - (radius - ring), radius * 2 - ring * 2, radius * 2 - ring * 2, startAngle - 135 + ring * 45, 270 - ring * 90);
                            }
                            // At life 5 it spawns seven kind 19 streaks along the extras angle
                            // with speeds of k times twice the lookups, for k from -3 to 3, so the
                            // middle streak does not move.
                            if (lives[idx] == 5) {
                                int stepX = 2 * GameUtil.cosLookup(extras[idx]);
                                int stepY = 2 * GameUtil.sinLookup(extras[idx]);
                                for (int k = -3; k <= 3; k++) {
                                    spawnFull(19, 10, xs[idx], ys[idx], k * stepX, k * stepY, 0, 0, 0);
                                }
                            }
                            continue;
                        }
                        case 31:
                            // Kind 31 draws eight lines brightening from grey 100 to 240, leaning
                            // against the horizontal direction of travel, with random lengths
                            // scaled by life and line number.
                            int dir = vxs[idx] < 0 ? 1 : -1;
                            for (int k = 0; k < 8; k++) {
                                graphics.setColor(100 + k * 20, 100 + k * 20, 100 + k * 20);
                                int len = GameUtil.randomRange(lives[idx] * (k + 1), 1 + lives[idx] * (k + 1) * 2) / 4;
                                graphics.drawLine(sx + k * dir, sy, (sx + k * dir) - (len * dir), sy - len);
                            }
                            continue;
                        case 32:
                            // Leaves the inner switch to reach the shared icon drawing after it.
                            break;
                        case 33:
                            // Kind 33 is one pixel: extras -1 selects grey 130 + 20 * life capped
                            // at 255 (life 6 gives 250, life 7 and above 255), and any other
                            // extras is used as the color.
                            if (extras[idx] == -1) {
                                int shade;
                                if ((shade = 130 + lives[idx] * 20) > 255) {
                                    shade = 255;
                                }
                                graphics.setColor(shade, shade, shade);
                            } else {
                                graphics.setColor(extras[idx]);
                            }
                            graphics.drawLine(sx, sy, sx, sy);
                            continue;
                        case 34:
                            // Kind 34 stays in place and, on every draw, emits two kind 35
                            // particles with horizontal speed of 8 to 16 units either way, upward
                            // speed of 2 to 4 units and a random phase.
                            xs[idx] -= vxs[idx];
                            ys[idx] -= vys[idx];
                            for (int k = 0; k < 2; k++) {
                                int sign = GameUtil.randomInt(2) == 0 ? 1 : -1;
                                spawnFull(35, 20, xs[idx], ys[idx], (sign * GameUtil.randomRange(8, 16)) << 8, -GameUtil.randomRange(2, 4) << 8, 0, 0, GameUtil.randomInt(360));
                            }
                            continue;
                        case 35:
                            // Only horizontal movement is undone, so kind 35 still drifts
                            // vertically. It draws one chord of an ellipse with radius 2 + life /
                            // 2 across and half that down; the phase moves by dphi, 4 per unit of
                            // horizontal speed, for each life step, e.g. 12 units gives 48.
                            xs[idx] -= vxs[idx];
                            int rad = 2 + lives[idx] / 2;
                            int dphi = (vxs[idx] >> 8) * 4;
                            int phase = extras[idx] + dphi * lives[idx];
                            int x1 = rad * GameUtil.cosLookup(phase) >> 8;
                            int y1 = (rad / 2) * GameUtil.sinLookup(phase) >> 8;
                            int x2 = rad * GameUtil.cosLookup(phase + dphi) >> 8;
                            int y2 = (rad / 2) * GameUtil.sinLookup(phase + dphi) >> 8;
                            graphics.setColor(75 + lives[idx] * 6, 120 + lives[idx] * 4, 255);
                            graphics.drawLine(sx + x1, sy + y1, sx + x2, sy + y2);
                            continue;
                        case 36:
                            // At life 4, kind 36 throws three kind 0 sparks each way horizontally
                            // at 2 to 4 units, scattered a few units around its position.
                            if (lives[idx] == 4) {
                                for (int k = 0; k < 3; k++) {
                                    spawn(0, GameUtil.randomRange(4, 8), xs[idx] + (GameUtil.randomInt(8) - 4 << 8), ys[idx] + (GameUtil.randomInt(4) - 2 << 8), GameUtil.randomRange(2, 4) << 8, 0, 0, 0);
                                    spawn(0, GameUtil.randomRange(4, 8), xs[idx] + (GameUtil.randomInt(8) - 4 << 8), ys[idx] + (GameUtil.randomInt(4) - 2 << 8), -GameUtil.randomRange(2, 4) << 8, 0, 0, 0);
                                }
                            }
                            continue;
                        case 37:
                            // Kind 37 at life 0 is a white two-pixel diagonal; otherwise it
                            // alternates frames by life parity, e.g. life 3 gives 19 and life 2
                            // gives 12.
                            if (lives[idx] == 0) {
                                graphics.setColor(16777215);
                                graphics.drawLine(sx, sy, sx + 1, sy + 1);
                                continue;
                            }
                            int frame;
                            GameUtil.drawImageClipped(graphics, image, sx - 1, sy - 1, (frame = (lives[idx] + 1) % 2) == 0 ? 19 : 12, 0, 3, 3);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            continue;
                        case 38:
                            // left = 4 - life: the sprite shows while left is below 2, that is
                            // life above 2. At life 2 a kind 45 with life 0 is spawned carrying
                            // this velocity, and when the pool has room it appends within this
                            // loop and bursts in the same pass.
                            int left;
                            if ((left = 4 - lives[idx]) < 2) {
                                GameUtil.drawImageClipped(graphics, image, sx - 3, sy - 3, 19, 42, 7, 7);
                                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            }
                            if (left == 2) {
                                spawn(45, 0, xs[idx], ys[idx], vxs[idx], vys[idx], 0, 0);
                            }
                            continue;
                        case 41:
                            // Kind 41 picks one of eight segments from the angle before this step,
                            // then advances the angle by 10 and places the sprite on an ellipse
                            // scaled 12 across and 5 down. Example: extras 90 gives (360 % 360) *
                            // 8 / 360 = segment 0, and extras 0 gives 270 * 8 / 360 = 6. Mirrored
                            // segments share a frame.
                            int seg = 8 * ((extras[idx] + 270) % 360) / 360;
                            extras[idx] = (extras[idx] + 10) % 360;
                            int px = sx + (12 * GameUtil.cosLookup(extras[idx]) >> 8);
                            int py = sy + (5 * GameUtil.sinLookup(extras[idx]) >> 8);
                            if (seg == 0 || seg == 7) {
                                GameUtil.drawImageClipped(graphics, image, px - 2, py - 6, 0, 9, 5, 6);
                            } else if (seg == 1 || seg == 6) {
                                GameUtil.drawImageClipped(graphics, image, px - 2, py - 3, 5, 9, 5, 6);
                            } else if (seg == 2 || seg == 5) {
                                GameUtil.drawImageClipped(graphics, image, px - 1, py - 1, 10, 9, 3, 5);
                            } else {
                                GameUtil.drawImageClipped(graphics, image, px - 1, py - 1, 13, 9, 3, 5);
                            }
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            continue;
                        case 42:
                            // Kind 42 stays in place. Above life 8 it spawns a kind 19 streak five
                            // steps away that moves jx, jy units back toward it each update, so it
                            // reaches the centre as its life of 5 ends.
                            xs[idx] -= vxs[idx];
                            ys[idx] -= vys[idx];
                            if (lives[idx] > 8) {
                                int jx = GameUtil.randomInt(16) - 8;
                                int jy = GameUtil.randomInt(16) - 8;
                                spawnFull(19, 5, xs[idx] - (5 * jx << 8), ys[idx] - (5 * jy << 8), jx << 8, jy << 8, 0, 0, 0);
                            }
                            // At lives 3 and 1 it spawns a kind 31 with life of half its
                            // horizontal speed in units, and with an acceleration of -vx / 8 that
                            // slows it down.
                            if (lives[idx] == 3 || lives[idx] == 1) {
                                spawnFull(31, (GameUtil.abs(vxs[idx]) / 2) >> 8, xs[idx], ys[idx], vxs[idx], 0, -vxs[idx] / 8, 0, 0);
                            }
                            continue;
                        case 45:
                            if (lives[idx] == 0) {
                                GameUtil.drawImageClipped(graphics, image, sx - 3, sy - 3, 53, 29, 7, 7);
                                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                for (int k = 0; k < 5; k++) {
                                    // Five kind 37 bits, each with gravity 256: one keeps the
                                    // carried velocity, and four are pushed 3 units (768) left,
                                    // right, down and up.
                                    int dxOff = k == 1 ? 768 : k == 2 ? -768 : 0;
                                    int dyOff = k == 3 ? 768 : k == 4 ? -768 : 0;
                                    spawn(37, 3, xs[idx], ys[idx], vxs[idx] + dxOff, vys[idx] + dyOff, 0, 256);
                                }
                                for (int k = 0; k < 8; k++) {
                                    // Eight white pixels: k = 0 to 3 go right by 1 or 2 units and
                                    // k = 4 to 7 mirror them to the left, while the vertical push
                                    // of 2 or 1 units flips sign on odd k; e.g. k = 0 adds (256,
                                    // 512) and k = 1 adds (256, -512).
                                    int dxOff = (k % 4 < 2 ? 256 : 512) * (k >= 4 ? -1 : 1);
                                    int dyOff = (k % 4 < 2 ? 512 : 256);
                                    int sign = k % 2 == 1 ? -1 : 1;
                                    spawnFull(33, 4, xs[idx], ys[idx], vxs[idx] + dxOff, vys[idx] + dyOff * sign, 0, 256, 0xffffff);
                                }
                            }
                            continue;
                        case 46:
                            // A positive extras pins kind 46 horizontally at that scaled distance
                            // left of the camera instead of at its own x; the same value also
                            // picks the icon color below.
                            if (extras[idx] > 0) {
                                sx = Camera.toScreenX(Camera.camX - extras[idx]);
                            }
                            break;
                        default:
                            continue;
                    }
                    // Kinds 32 and 46 draw a small cross-shaped icon.
                    int bx = sx + (lives[idx] > 3 ? 1 : 2);
                    int by = sy + (lives[idx] > 3 ? 1 : 2);
                    // extras 0, 1 and 2 each pick their own color, and any other value a fourth
                    // one.
                    if (extras[idx] == 0) {
                        graphics.setColor(9211135);
                    } else if (extras[idx] == 1) {
                        graphics.setColor(16742400);
                    } else if (extras[idx] == 2) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(14791680);
                    }
                    // Above life 3 the icon is 5 pixels with corner dots, a bar and a white X;
                    // otherwise it is 3 pixels with corner dots around a white square.
                    int sz = lives[idx] > 3 ? 5 : 3;
                    for (int k = 0; k < 4; k++) {
                        graphics.fillRect(bx + (k == 1 || k == 3 ? sz : 0), by + (k == 2 || k == 3 ? sz : 0), 1, 1);
                    }
                    if (lives[idx] > 3) {
                        graphics.fillRect(bx + 2, by + 2, 4, 2);
                    }
                    graphics.setColor(16777215);
                    if (lives[idx] > 3) {
                        graphics.drawLine(bx + 1, by + 1, (bx + sz) - 1, (by + sz) - 1);
                        graphics.drawLine(bx + 1, (by + sz) - 1, (bx + sz) - 1, by + 1);
                    } else {
                        graphics.fillRect(bx + 1, by + 1, sz - 1, sz - 1);
                    }
                    continue;
                case 1:
                    switch (kinds[idx]) {
                        case 6:
                            GameUtil.drawImageClipped(graphics, image, sx, sy, 0, 15, 19, 39);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            continue;
                        case 39: {
                            // Kinds 39 and 40 draw from the current palette image and are skipped
                            // while that image is null.
                            if (SpriteCache.images[TileMapRenderer.paletteIndex] == null) {
                                continue;
                            }
                            // (10 - 1 - life) / 2 maps lives 9 and 8 to frame 0 and life 0 to
                            // frame 4, so life must stay within 0 to 9 to index the five-entry
                            // tables.
                            int frameIdx = (sampleCount - 1 - lives[idx]) / 2;
                            GameUtil.drawImageClipped(graphics, SpriteCache.images[TileMapRenderer.paletteIndex], (sx - (arcOffsets[frameIdx] / 2)) + tiltOffsets[frameIdx], (sy - (zeroPad[frameIdx] / 2)) + kickOffsets[frameIdx], arcOffsets[frameIdx], zeroPad[frameIdx], altArcOffsets[frameIdx], dropOffsets[frameIdx]);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            continue;
                        }
                        case 40: {
                            if (SpriteCache.images[TileMapRenderer.paletteIndex] == null) {
                                continue;
                            }
                            int frameIdx = (sampleCount - 1 - lives[idx]) / 2;
                            // Same life-to-frame mapping as kind 39, using the pulse tables with a
                            // fixed 31 and a 15-pixel lift.
                            GameUtil.drawImageClipped(graphics, SpriteCache.images[TileMapRenderer.paletteIndex], (sx - (pulseA[frameIdx] / 2)) + pulseD[frameIdx], (sy - 15) + pulseE[frameIdx], pulseA[frameIdx], 31, pulseB[frameIdx], pulseC[frameIdx]);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            continue;
                        }
                        case 43:
                            xs[idx] -= vxs[idx];
                            ys[idx] -= vys[idx];
                            // Kind 43 stays in place and draws around a point 8 steps along the
                            // extras angle.
                            int ang = extras[idx];
                            int hx = sx + (8 * GameUtil.cosLookup(ang) >> 8);
                            int hy = sy + (8 * GameUtil.sinLookup(ang) >> 8);
                            if (lives[idx] <= 9 && lives[idx] >= 7) {
                                int phase;
                                // Lives 9, 8 and 7 become phases 1, 2 and 3. Phase 1 uses radius
                                // 20 with an offset of 8, phase 2 radius 16 with a 60-degree
                                // spread, and phase 3 radius 24 with circles a third of the radius
                                // wide. Each flash color then shrinks the radius by phase + 1 and
                                // the spread by 8, e.g. phase 2 draws radii 16, 13 and 10.
                                int div = (phase = -(lives[idx] - 10)) == 3 ? 6 : 2;
                                int rad = phase == 1 ? 20 : 8 * phase;
                                int spread = phase == 2 ? 60 : 20;
                                for (int colorIdx = 0; colorIdx < flashColors.length; colorIdx++) {
                                    graphics.setColor(flashColors[colorIdx]);
                                    int ox = ((phase == 1 ? 8 : rad) * GameUtil.cosLookup(ang) >> 8);
                                    int oy = ((phase == 1 ? 8 : rad) * GameUtil.sinLookup(ang) >> 8);
                                    if (phase > 1) {
                                        graphics.fillArc(hx - rad, hy - rad, rad * 2, rad * 2, ang - spread / 2, spread);
                                    }
                                    graphics.fillArc(hx - ox - rad / div, hy - oy - rad / div, rad / (div / 2), rad / (div / 2), 0, 360);
                                    rad -= phase + 1;
                                    spread -= 8;
                                }
                            }
                            // At life 8 it throws six kind 44 pieces and six grey kind 33 pixels
                            // backward against the angle, with random accelerations on the pieces
                            // and light gravity on the pixels.
                            if (lives[idx] == 8) {
                                for (int n = 0; n < 6; n++) {
                                    int vx = GameUtil.randomRange(8, 16) * GameUtil.cosLookup(ang);
                                    int vy = GameUtil.randomRange(8, 16) * GameUtil.sinLookup(ang);
                                    spawnFull(44, 6 + GameUtil.randomInt(4), xs[idx] - vx / 4, ys[idx] - vy / 4, -vx / 2, -vy / 2, GameUtil.randomInt(256) - 128, GameUtil.randomInt(256) - 128, 0);
                                    spawnFull(33, 6 + GameUtil.randomInt(4), xs[idx] - vx / 4, ys[idx] - vy / 4, -vx / 8 + GameUtil.randomInt(512) - 256, -vy / 8 + GameUtil.randomInt(512) - 256, 0, 64, -1);
                                }
                            }
                            continue;
                        case 44:
                            // Kind 44 picks its frame by life modulo 7 and loses a quarter of its
                            // velocity on each draw, e.g. vx 1024 becomes 768.
                            int ci = lives[idx] % spreadX.length;
                            GameUtil.drawImageClipped(graphics, image, sx, sy, 20, spreadX[ci], spreadY[ci], spreadYAlt[ci]);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            vxs[idx] -= vxs[idx] / 4;
                            vys[idx] -= vys[idx] / 4;
                            continue;
                        default:
                            continue;
                    }
                default:
                    continue;
            }
        }
    }

    /**
     * Empties the pool through the counters alone; old array contents stay until spawnFull
     * overwrites them, which it does for every field.
     */
    public static final void reset() {
        count = 0;
        nextSlot = 0;
    }

    /**
     * Lets other threads run and touches no particle state.
     */
    public static final void yieldFrame() {
        Thread.yield();
    }

    static {
        // Constant tables read only by renderLayer; the five-entry tables are indexed through
        // sampleCount for kinds 39 and 40.
        hopOffsets = new byte[]{0, 3, 7, 10, 13, 16};
        riseOffsets = new byte[]{16, 22, 27};
        spreadX = new byte[]{34, 29, 22, 13, 22, 29, 34};
        spreadY = new byte[]{5, 7, 9, 11, 9, 7, 5};
        spreadYAlt = new byte[]{4, 5, 7, 9, 7, 5, 4};
        arcOffsets = new byte[]{0, 46, 104, 46, 0};
        zeroPad = new byte[]{0, 0, 0, 0, 14};
        altArcOffsets = new byte[]{46, 58, 75, 58, 32};
        dropOffsets = new byte[]{14, 28, 41, 28, 17};
        tiltOffsets = new byte[]{0, 20, 46, 20, 10};
        kickOffsets = new byte[]{5, -9, -22, -9, 5};
        // 10, the number of lives covered by five frames at two lives each.
        sampleCount = arcOffsets.length * 2;
        pulseA = new byte[]{0, 13, 37, 13, 0};
        pulseB = new byte[]{13, 24, 21, 24, 13};
        pulseC = new byte[]{7, 9, 8, 9, 7};
        pulseD = new byte[]{8, 6, 20, 6, 8};
        pulseE = new byte[]{10, 9, 8, 9, 10};
        flashColors = new int[]{14714672, 16306785, 16380307};
    }
}
