/*
 * Base for board sprites. Each update copies the target set on the previous update into the drawn
 * position and counts the timer down. It fires the subclass hooks onHit and onLanded when flag
 * 0x100 or 0x200 meets a zero timer, and moves the target vertically toward homeY while flag 0x1
 * or 0x2 is set. draw renders the current animation frame with subclass offsets from getOffset and
 * then advances the frame.
 */
package app.level;

import javax.microedition.lcdui.Graphics;

public abstract class Entity {
    public short x;
    public short y;
    public short targetX;
    public short targetY;
    public short homeX;
    public short homeY;
    public long flags;
    public byte column;
    public byte row;
    public short animSet;
    public byte frameIndex;
    public byte speed;
    public byte animIndex;
    public short timer;
    
    public static void yieldCpu() {
        Thread.yield();
    }
    
    public void update() {
        x = targetX;
        y = targetY;
        if (timer > 0) {
            --timer;
        }
        if ((flags & 0x100L) != 0x0L && timer == 0) {
            onHit();
        }
        if ((flags & 0x200L) != 0x0L && timer == 0) {
            onLanded();
        }
        if ((flags & 0x1L) != 0x0L) {
            // Flag 0x1 lowers targetY by speed on each update and flag 0x2 raises it; once y
            // passes homeY, reset snaps the entity home and sets speed to zero.
            if (y <= homeY) {
                reset();
            }
            else {
                targetY -= speed;
            }
        }
        if ((flags & 0x2L) != 0x0L) {
            if (y >= homeY) {
                reset();
            }
            else {
                targetY += speed;
            }
        }
    }
    
    public abstract void onHit();
    
    public final void draw(final Graphics graphics) {
        // Flag 0x40 blinks the sprite; flag 0x200 hides it
        if (((flags & 0x40L) == 0x0L || LevelController.phaseTicks % 4 != 0) && (flags & 0x200L) == 0x0L) {
            final short frame = GameCore.animSequences[animSet][frameIndex];
            int baseX = 0;
            int baseY = 0;
            final int offsetX = 0 + getOffset(0);
            int offsetY = 0 + getOffset(1);
            // Row 127 gets no per-column phase shift.
            if (row != 127) {
                offsetY += LevelController.rowPhase[0][column];
            }
            GameCore.drawFrame(graphics, frame, x + offsetX - (GameCore.frameTable[frame][2] >> 1), y + offsetY - (GameCore.frameTable[frame][3] >> 1));
            // frameIndex advances once per drawn frame and wraps to 0 after the sequence's last
            // entry.
            if (++frameIndex >= GameCore.animSequences[animSet].length) {
                frameIndex = 0;
            }
        }
    }
    
    public abstract int getOffset(final int axis);
    
    public abstract void onLanded();
    
    /**
     * Snaps both the current and the target position home and stops motion; flags are left as they
     * are.
     */
    public final void reset() {
        targetY = homeY;
        targetX = homeX;
        x = homeX;
        y = homeY;
        speed = 0;
    }
    
    public String toString() {
        return "NO-DEBUG-STRING";
    }
}
