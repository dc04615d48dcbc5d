/*
 * Moves a camera in 8.8 fixed-point world units that eases toward a clamped target each tick and
 * adds an optional screen shake. setBounds limits where setTarget can place the target, and update
 * advances the shake envelope and moves the camera. toScreenX and toScreenY turn world positions
 * into pixels using the camera, the view centre and the shake offset.
 */
package game4;

public final class Camera {
    // ---- fields ----
    public static int camX = 0;
    public static int camY = 0;
    public static int targetX = 0;
    public static int targetY = 0;
    /**
     * smoothX/Y is the share of the target, out of 256, blended in each tick, and inertiaX/Y is
     * the share kept from the current position; setDampingXY keeps each pair summing to 256.
     */
    private static int smoothX = 128;
    private static int smoothY = 128;
    private static int inertiaX = 256 - smoothX;
    private static int inertiaY = 256 - smoothY;
    public static int minX = 0;
    public static int minY = 0;
    public static int maxX = 0;
    public static int maxY = 0;
    private static boolean shaking = false;
    /**
     * Shake envelope: for shakeAttack ticks shakeCurrent rises by shakeDelta, for shakeHold ticks
     * it stays, and for shakeDecay ticks it falls; shakeMode bits 1 and 2 select the axes, and bit
     * 4 selects random offsets instead of sine ones.
     */
    private static int shakeAttack;
    private static int shakeHold;
    private static int shakeDecay;
    private static int shakeStep;
    private static int shakeAmplitude;
    private static int shakeMode;
    private static int shakeCurrent;
    private static int shakeDelta;
    private static int shakePhase = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;

    // ---- methods ----
    public static final void update() {
        if (shaking) {
            if (shakeAttack > 0) {
                shakeAttack--;
                shakeCurrent = shakeCurrent + shakeDelta;
                if (shakeAttack == 0) {
                    shakeCurrent = shakeAmplitude;
                    if (shakeHold == 0 && shakeDecay > 0)
                        shakeDelta = -(shakeAmplitude / shakeDecay);
                }
            } else if (shakeHold > 0) {
                shakeHold--;
                if (shakeHold == 0 && shakeDecay > 0)
                    shakeDelta = -(shakeAmplitude / shakeDecay);
            } else if (shakeDecay > 0) {
                shakeDecay--;
                shakeCurrent = shakeCurrent + shakeDelta;
            } else if (shakeDecay == 0) {
                shakeCurrent = 0;
                offsetX = 0;
                offsetY = 0;
                shaking = false;
            }
            int offset;
            if ((shakeMode & 4) != 0)
                offset = GameUtil.randomInt(512) - 256;
            else
                offset = GameUtil.sinLookup(shakePhase);
            // The sine or random value, roughly -256 to 256, is scaled by the current strength:
            // 128 times 512 >> 8 gives 256, one pixel.
            offset = (offset * shakeCurrent) >> 8;
            if ((shakeMode & 1) != 0)
                offsetX = offset;
            if ((shakeMode & 2) != 0)
                offsetY = offset;
            shakePhase = shakePhase + shakeStep;
        }
        if (camX == targetX && camY == targetY)
            return;
        // Blends toward the target; with the default 128 the camera covers half the remaining
        // distance each tick, so moving from 0 toward 1000 it reaches 500.
        camX = (camX * inertiaX + targetX * smoothX) >> 8;
        camY = (camY * inertiaY + targetY * smoothY) >> 8;
        // Snaps once within 256 units, one pixel, so the easing ends instead of creeping.
        if (GameUtil.approxDistance(targetX - camX, targetY - camY) < 256) {
            camX = targetX;
            camY = targetY;
        }
    }

    /**
     * Moves instantly to the clamped target, without easing.
     */
    public static final void jumpTo(int tx, int ty) {
        setTarget(tx, ty);
        camX = targetX;
        camY = targetY;
    }

    public static final void setDamping(int damping) {
        setDampingXY(damping, damping);
    }

    public static final void setDampingXY(int dx, int dy) {
        smoothX = dx;
        smoothY = dy;
        inertiaX = 256 - dx;
        inertiaY = 256 - dy;
    }

    /**
     * A maximum below its minimum is raised to that minimum, which pins that axis.
     */
    public static final void setBounds(int minX, int minY, int maxX, int maxY) {
        if (maxX < minX)
            maxX = minX;
        if (maxY < minY)
            maxY = minY;
        Camera.minX = minX;
        Camera.minY = minY;
        Camera.maxX = maxX;
        Camera.maxY = maxY;
    }

    public static final void setTarget(int tx, int ty) {
        // Setting the same target again returns early, so a bounds change alone doesn't re-clamp
        // it.
        if (tx == targetX && ty == targetY)
            return;
        targetX = GameUtil.clamp(tx, minX, maxX);
        targetY = GameUtil.clamp(ty, minY, maxY);
    }

    public static final int toScreenX(int worldX) {
        // Shifts by the view centre so the camera position maps to the screen centre, adds the
        // shake offset, and drops the 8 fraction bits.
        return (worldX - camX + GameCanvas.worldCenterX + offsetX) >> 8;
    }

    public static final int toScreenY(int worldY) {
        return (worldY - camY + GameCanvas.worldCenterY + offsetY) >> 8;
    }

    public static final boolean isRectVisible(int x1, int y1, int x2, int y2) {
        return GameUtil.rectOverlap(x1, y1, x2, y2, 0, 0,
                GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static final boolean isVisible(Entity actor) {
        // Tests the entity's box against the view rectangle in world units, whose corner is the
        // camera position minus the view centre.
        return GameUtil.rectOverlap(
                actor.posX, actor.posY, actor.getWidth() << 8, actor.getBottom() << 8,
                camX - GameCanvas.worldCenterX,
                camY - GameCanvas.worldCenterY,
                GameCanvas.worldWidth, GameCanvas.worldHeight);
    }

    public static final void startShake(int attack, int hold, int decay,
            int speed, int amplitude, int axis) {
        shakeAttack = attack;
        shakeHold = hold;
        shakeDecay = decay;
        shakeStep = speed;
        shakeAmplitude = amplitude;
        shakeMode = axis;
        shaking = true;
        // With no attack the shake starts at full strength, and with no hold the decay step is set
        // at once; amplitude 256 over 4 attack ticks rises by 64 per tick.
        if (attack > 0) {
            shakeCurrent = 0;
            shakeDelta = amplitude / attack;
        } else {
            shakeCurrent = amplitude;
            shakeDelta = (hold == 0 && decay > 0) ? -(amplitude / decay) : 0;
        }
        shakePhase = 0;
        offsetX = 0;
        offsetY = 0;
    }

    public static final void yieldThread() {
        Thread.yield();
    }
}
