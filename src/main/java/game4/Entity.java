package game4;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A game object: position and speed in 1/256 pixel (relative to parent when there is one), a
 * state (currentAnim, changed through queuedAnim, 255 meaning none) and an animation from
 * SpriteCache's entity data. Live entities form one list from activeHead to activeTail; released
 * ones wait in the pool at freeHead. Flags: 1 falls and collides with the map, 2 hidden, 8 moves
 * by its speed without the map, 0x20 is never hit, 0x40 hits others, 0x80 bounces.
 */
public final class Entity {

    public static Entity activeHead = null;
    public static Entity activeTail = null;
    public static Entity freeHead = null;
    /** Width of the band around the camera in which TileMap builds entity segments. */
    public static int cellSize = 65536;

    public Entity next;
    public Entity parent;
    public byte type;
    public byte subType;
    public int posX, posY, velX, velY;
    public int gravity, direction, flags, currentAnim, queuedAnim;
    public int timer, variant, counter, frameTimer, frameIndex, imageIndex;
    public int contactFlags, friction, scaleX, scaleY, dropType, timestamp;
    public boolean active, animFinished;
    private int anim;

    static {
        for (int i = 0; i < 160; i++) {
            Entity e = new Entity();
            e.next = freeHead;
            freeHead = e;
        }
    }

    /** Takes an entity from the pool (a new one when it is empty) and sets it up, unlinked. */
    public static final Entity allocate(int type, int x, int y) {
        Entity e = freeHead;
        if (e == null) e = new Entity();
        else freeHead = e.next;
        e.next = null;
        e.parent = null;
        e.type = (byte) type;
        e.subType = 0;
        e.posX = x;
        e.posY = y;
        e.velX = e.velY = e.gravity = e.flags = e.currentAnim = 0;
        e.direction = 1;
        e.queuedAnim = 255;
        e.timer = e.variant = e.counter = e.contactFlags = e.friction = e.dropType = e.timestamp = 0;
        e.scaleX = e.scaleY = 4096;
        e.active = true;
        e.imageIndex = SpriteCache.entityOffsetX[slot(e.type)];
        SpriteCache.getImage(e.imageIndex);
        e.anim = -1;
        setAnimation(e, 0);
        return e;
    }

    public static final Entity spawn(int type, int x, int y) {
        return insertAfter(allocate(type, x, y), activeTail);
    }

    public static final Entity spawnFront(int type, int x, int y) {
        Entity e = allocate(type, x, y);
        e.next = activeHead;
        activeHead = e;
        if (activeTail == null) activeTail = e;
        return e;
    }

    /** Links e into the live list after anchor, or at the front when anchor is null. */
    public static final Entity insertAfter(Entity e, Entity anchor) {
        if (anchor == null) {
            e.next = activeHead;
            activeHead = e;
        } else {
            e.next = anchor.next;
            anchor.next = e;
        }
        if (e.next == null) activeTail = e;
        return e;
    }

    public static final Entity findByType(int type) {
        for (Entity e = activeHead; e != null; e = e.next)
            if (e.active && e.type == (byte) type) return e;
        return null;
    }

    public static final int countActive() {
        int n = 0;
        for (Entity e = activeHead; e != null; e = e.next)
            if (e.active) n++;
        return n;
    }

    /** Returns every live entity to the pool. */
    public static final void releaseAll() {
        while (activeHead != null) {
            Entity e = activeHead;
            activeHead = e.next;
            free(e);
        }
        activeTail = null;
    }

    private static void free(Entity e) {
        e.active = false;
        e.parent = null;
        SpriteCache.releaseImage(e.imageIndex);
        e.next = freeHead;
        freeHead = e;
    }

    /** Starts animation anim of the entity's type; asking again for the running one does nothing. */
    public static final void setAnimation(Entity e, int anim) {
        if (e.anim == anim) return;
        e.anim = anim;
        int t = slot(e.type);
        e.frameIndex = SpriteCache.stateFrameIndices[SpriteCache.stateStart[t] + anim];
        e.frameTimer = SpriteCache.frameDurations[e.frameIndex];
        e.animFinished = false;
    }

    /** Places target beside anchor on the given side (1 right, -1 left), in world x. */
    public static final void alignTo(Entity anchor, Entity target, int side) {
        int a = slot(anchor.type);
        int t = slot(target.type);
        int ax = anchor.posX + (anchor.parent != null ? anchor.parent.posX : 0);
        if (side == 1)
            target.posX = ax + (SpriteCache.entityOffsetY[a] + SpriteCache.entityBoxHeight[a] - SpriteCache.entityOffsetY[t] << 8);
        else
            target.posX = ax + (SpriteCache.entityOffsetY[a] - SpriteCache.entityOffsetY[t] - SpriteCache.entityBoxHeight[t] << 8);
    }

    /** The row of the entity data for a type; type -1 has the last row, 128. */
    private static int slot(byte type) {
        return type == -1 ? 128 : type & 0xFF;
    }

    public int getWidth() {
        return SpriteCache.entityBoxHeight[slot(type)];
    }

    /** Bottom of the hitbox below posY, in pixels. */
    public int getBottom() {
        return SpriteCache.entityBoxWidth[slot(type)] + SpriteCache.entityExtra[slot(type)];
    }

    /**
     * One frame for every entity: released ones go back to the pool, a queued state is entered
     * (CannonBattle.handleEvent in the cannon battle, GameLevel.setEntityState otherwise), then
     * movement and animation; last, entities with flag 0x40 are tested against the others.
     */
    public static final void updateAll() {
        Entity prev = null;
        for (Entity e = activeHead; e != null; ) {
            Entity following = e.next;
            if (!e.active) {
                if (prev == null) activeHead = following;
                else prev.next = following;
                if (activeTail == e) activeTail = prev;
                free(e);
                e = following;
                continue;
            }
            if (e.queuedAnim != 255) {
                int from = e.currentAnim;
                e.currentAnim = e.queuedAnim;
                e.queuedAnim = 255;
                if (GameLoop.gameState == 4) CannonBattle.handleEvent(e, from, e.currentAnim);
                else GameLevel.setEntityState(e, from, e.currentAnim);
            }
            if ((e.flags & 1) != 0) {
                int t = slot(e.type);
                e.velY += e.gravity;
                e.velX = GameUtil.clamp(e.velX, -e.scaleX, e.scaleX);
                e.velY = GameUtil.clamp(e.velY, -e.scaleY, e.scaleY);
                int px = e.parent != null ? e.parent.posX : 0;
                int py = e.parent != null ? e.parent.posY : 0;
                TileMap.sweepMove(px + e.posX + (SpriteCache.entityOffsetY[t] << 8) + (SpriteCache.entityBoxHeight[t] << 7),
                        py + e.posY + (e.getBottom() << 8), e.velX, e.velY, e);
            }
            if ((e.flags & 9) != 0) {
                e.posX += e.velX;
                e.posY += e.velY;
            }
            if (--e.frameTimer <= 0 && e.frameIndex >= 0) {
                int n = SpriteCache.frameOffsets[e.frameIndex];
                if (n <= e.frameIndex) e.animFinished = true;
                e.frameIndex = n;
                e.frameTimer = SpriteCache.frameDurations[n];
            }
            prev = e;
            e = following;
        }
        for (Entity e = activeHead; e != null; e = e.next) {
            if ((e.flags & 0x40) == 0 || !e.active) continue;
            for (Entity o = activeHead; o != null; o = o.next) {
                if (o == e || (o.flags & 0x20) != 0 || !o.active || !overlaps(e, o)) continue;
                if (GameLoop.gameState == 4) CannonBattle.resolveCollision(e, o);
                else GameLevel.handleEntityCollision(e, o);
                if (!e.active) break;
            }
        }
    }

    private static boolean overlaps(Entity a, Entity b) {
        int s = slot(a.type), t = slot(b.type);
        return GameUtil.rectOverlap(
                a.posX + (a.parent != null ? a.parent.posX : 0) + (SpriteCache.entityOffsetY[s] << 8),
                a.posY + (a.parent != null ? a.parent.posY : 0) + (SpriteCache.entityBoxWidth[s] << 8),
                SpriteCache.entityBoxHeight[s] << 8, SpriteCache.entityExtra[s] << 8,
                b.posX + (b.parent != null ? b.parent.posX : 0) + (SpriteCache.entityOffsetY[t] << 8),
                b.posY + (b.parent != null ? b.parent.posY : 0) + (SpriteCache.entityBoxWidth[t] << 8),
                SpriteCache.entityBoxHeight[t] << 8, SpriteCache.entityExtra[t] << 8);
    }

    /** Draws every shown entity at its place relative to the camera. */
    public static final void renderAll(Graphics g) {
        for (Entity e = activeHead; e != null; e = e.next) {
            if (!e.active || (e.flags & 2) != 0) continue;
            int x = e.posX + (e.parent != null ? e.parent.posX : 0);
            int y = e.posY + (e.parent != null ? e.parent.posY : 0);
            renderFlipped(g, Camera.toScreenX(x), Camera.toScreenY(y), e, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Draws the entity's current frame with its top-left at (sx, sy), clipped to clipW by clipH;
     * direction -1 mirrors it about the middle of its hitbox.
     */
    public static final void renderFlipped(Graphics g, int sx, int sy, Entity e, int clipW, int clipH) {
        Image image = SpriteCache.images[e.imageIndex];
        if (image == null || e.frameIndex < 0) return;
        int t = slot(e.type);
        int mid = (SpriteCache.entityOffsetY[t] << 1) + SpriteCache.entityBoxHeight[t];
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(0, 0, clipW, clipH);
        for (int c = SpriteCache.frameComponentStart[e.frameIndex]; c < SpriteCache.frameComponentStart[e.frameIndex + 1]; c++) {
            int s = SpriteCache.componentOffsetX[c];
            int w = SpriteCache.spriteWidth[s] & 0xFF;
            int h = SpriteCache.spriteHeight[s] & 0xFF;
            int dx = SpriteCache.componentFrameIds[c];
            if (e.direction == -1) dx = mid - dx - w;
            g.drawRegion(image, SpriteCache.spriteX[s], SpriteCache.spriteY[s], w, h,
                    e.direction == -1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, sx + dx, sy + SpriteCache.componentFlags[c], 20);
        }
        g.setClip(cx, cy, cw, ch);
    }

    public static final void yieldThread() {
        Thread.yield();
    }
}
