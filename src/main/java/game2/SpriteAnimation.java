/*
 * Loads a packed sprite from a stream, then plays and draws it. Three tables are read in order:
 * frames per sequence (a duration plus a cell-group index), cell groups (an image, a source
 * rectangle and a signed offset per cell) and per-image source rectangles. paintFrame walks from
 * sequence to frame to cell group to cell, and ends in drawCell, which draws one image rectangle
 * through a temporary clip. update advances frameIndex by ticks for the sequence started by play
 * or paintAnimation, or for a queued one.
 */
package game2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {

    public int currentSequence, frameIndex;
    public int tickCounter = 0;
    public int queuedSequence = 0;
    /**
     * Starts true, so update does nothing until play or paintAnimation runs.
     */
    private boolean stopped = true;
    private boolean looping = false;
    private boolean queuedLooping = false;
    private boolean hasQueued = false;
    /**
     * The caller's clip, saved and restored around each single image draw.
     */
    private int savedClipX, savedClipY, savedClipWidth, savedClipHeight;
    // Sprite data
    private int[][] frameDurations; // each frame packs duration (byte 2) and region index (bytes 1..0)
    private int[][] frameCells;     // each cell packs image index and region index (bytes 3..2), offsetX, offsetY
    private int[][] frameRegions;   // each region = [x, y, w, h] packed
    /**
     * The stream constructor never fills this array, so it must be assigned before painting;
     * copies share the same array.
     */
    public Image[] images;

    // === Bit-packing helpers ===
    private static int packArgb(int a, int r, int g, int b) {
        // Masking each value to its byte keeps sign-extended inputs, such as offset -2
        // (0xFFFFFFFE), from spilling into higher bytes: g = -2 becomes 0xFE00.
        return (a << 24 & ~0xFFFFFF) | (r << 16 & 0xFF0000) | (g << 8 & 0xFF00) | (b & 0xFF);
    }

    private static byte extractSignedByte(int packed, int byteIndex) {
        // The byte cast restores the sign, so 0xFE yields -2.
        return (byte) ((packed >> (8 * byteIndex)) & 0xFF);
    }

    private static int extractUnsignedByte(int packed, int byteIndex) {
        return (packed >> (8 * byteIndex)) & 0xFF;
    }

    /*
     * Constructor
     */
    public SpriteAnimation(DataInputStream dis) {
        try {
            // Frame durations
            frameDurations = new int[dis.readShort()][];
            for (int i = 0; i < frameDurations.length; i++) {
                frameDurations[i] = new int[dis.read()];
                for (int j = 0; j < frameDurations[i].length; j++) {
                    int a = dis.read();
                    int b = dis.read();
                    int c = dis.read();
                    frameDurations[i][j] = packArgb(0, a, b, c);
                }
            }

            // Frame cells
            frameCells = new int[dis.readShort()][];
            for (int i = 0; i < frameCells.length; i++) {
                frameCells[i] = new int[dis.read()];
                for (int j = 0; j < frameCells[i].length; j++) {
                    int imgIdx = dis.read();
                    int alpha = dis.read();
                    byte offsetX = dis.readByte();
                    byte offsetY = dis.readByte();
                    frameCells[i][j] = packArgb(imgIdx, alpha, offsetX, offsetY);
                }
            }

            // Frame regions
            frameRegions = new int[dis.readShort()][];
            for (int i = 0; i < frameRegions.length; i++) {
                // Rectangle lists use a short count, unlike the one-byte counts above.
                frameRegions[i] = new int[dis.readShort()];
                for (int j = 0; j < frameRegions[i].length; j++) {
                    byte x = dis.readByte();
                    byte y = dis.readByte();
                    int w = dis.read();
                    int h = dis.read();
                    frameRegions[i][j] = packArgb(x, y, w, h);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setFrameImage(int index, Image image) {
        images[index] = null;
        images[index] = image;
    }
    /* Copy Constructor : shallow copying of sprite data */

    private SpriteAnimation(int[][] frameDurations, int[][] frameCells, int[][] frameRegions, Image[] images) {
        this.frameDurations = frameDurations;
        this.frameCells = frameCells;
        this.frameRegions = frameRegions;
        this.images = images;
    }

    /**
     * The copy shares all tables and images but has its own playback state and clip fields.
     */
    public final SpriteAnimation copy() {
        return new SpriteAnimation(frameDurations, frameCells, frameRegions, images);
    }

    public final void paint(Graphics g, int x, int y) {
        paintFrame(g, currentSequence, frameIndex, x, y);
    }

    /**
     * Draws at frameIndex wrapped to anim_id's length, then makes anim_id the current looping
     * sequence without resetting frameIndex, and drops any queued sequence.
     */
    public final void paintAnimation(Graphics g, int anim_id, int x, int y) {
        paintFrame(g, anim_id, frameIndex % getFrameCount(anim_id), x, y);

        currentSequence = anim_id;
        stopped = false;
        looping = true;
        tickCounter = 0;
        hasQueued = false;
    }

    /*
     * Query methods
     */
    private int getSequenceCount() {
        return frameDurations.length;
    }

    public final int getFrameCount(int seq) {
        seq %= frameDurations.length; // Wrap sequence index
        return frameDurations[seq].length;
    }

    public final int getRegionCount() {
        return frameRegions.length;
    }

    /**
     * Example: bytes 1 and 0 of 0x01 and 0x2C give cell group 300.
     */
    private int getFrameRegionIndex(int seq, int frame) {
        seq %= frameDurations.length;
        frame %= frameDurations[seq].length;
        // Region index is packed in low 16 bits of first 2 bytes
        return (extractUnsignedByte(frameDurations[seq][frame], 1) << 8 & 0xFF00) | (extractUnsignedByte(frameDurations[seq][frame], 0) & 0x00FF);
    }

    public final int getFrameDuration(int seq, int frame) {
        seq %= frameDurations.length;
        frame %= frameDurations[seq].length;
        return extractUnsignedByte(frameDurations[seq][frame], 2); // third byte = duration
    }

    /*
     * Rendering
     */
    public final void paintFrame(Graphics g, int seq, int frame, int x, int y) {
        seq %= getSequenceCount();
        frame %= getFrameCount(seq);
        int rgn = getFrameRegionIndex(seq, frame);
        drawCells(g, rgn, x, y);
    }

    /**
     * Example: durations 3, 2, 4 (total 9) and time 14: 14 % 9 = 5, 5 - 3 = 2, 2 - 2 = 0, giving
     * frame 1. A time at the end of a frame's span maps to that frame; a total of 0 makes the
     * modulo throw.
     */
    public final int frameAtTime(int seq, int time) {
        int frame = 0;
        int framecount = getFrameCount(seq);

        int basetimer = 0;
        for (int i = 0; i < framecount; i++) {
            basetimer += getFrameDuration(seq, i);
        }

        time %= basetimer;

        for (int i = 0; i < framecount; i++) {
            time -= getFrameDuration(seq, i);
            if (time <= 0) {
                frame = i;
                break;
            }
        }

        return frame;
    }

    private int getCellImage(int region, int cell) {
        region %= frameCells.length;
        cell %= frameCells[region].length;
        // Only the high nibble is used, so at most 16 images can be addressed.
        return (extractUnsignedByte(frameCells[region][cell], 3) >> 4) & 0xF;
    }

    private int getCellOffset(int region, int cell) {
        region %= frameCells.length;
        cell %= frameCells[region].length;
        // The range is 0..4095; drawCell uses it as the rectangle index within the cell's image.
        return (((extractUnsignedByte(frameCells[region][cell], 3) << 8) & 0x0F00)
                | (extractUnsignedByte(frameCells[region][cell], 2) & 0x00FF))
                & 0x0FFF;
    }

    /**
     * Cells are drawn in order, so later cells cover earlier ones; dx and dy are signed.
     */
    private void drawCells(Graphics g, int rgn, int x, int y) {
        rgn %= frameCells.length;
        int cellCount = frameCells[rgn].length;
        for (int i = 0; i < cellCount; i++) {
            int imgIdx = getCellImage(rgn, i);
            int offset = getCellOffset(rgn, i);
            byte dx = extractSignedByte(frameCells[rgn][i], 1);
            byte dy = extractSignedByte(frameCells[rgn][i], 0);

            drawCell(g, imgIdx, offset, x + dx, y + dy);
        }
    }

    /*
     * Animation control
     */
    public final void play(int seq, boolean loop) {
        this.frameIndex = 0;
        currentSequence = seq;
        stopped = false;
        looping = loop;
        this.tickCounter = 0;
        hasQueued = false;
    }

    public final void stop() {
        stopped = true;
    }

    public final void reset() {
        stopped = true;
        frameIndex = 0;
    }

    public final void queueSequence(int seq, boolean loop) {
        queuedSequence = seq;
        queuedLooping = loop;
        this.tickCounter = 0;
        hasQueued = true;
    }

    /**
     * Example: with duration 3, the first two calls only count and the third advances. A
     * non-looping sequence stops on its last frame, keeps frameIndex there, and only then starts a
     * queued sequence through play.
     */
    public final void update() {
        if (!stopped) {
            ++tickCounter;
            if (tickCounter < getFrameDuration(currentSequence, frameIndex)) {
                return;
            }
            tickCounter = 0;
            if (!looping && getFrameCount(currentSequence) <= frameIndex + 1) {
                stopped = true;
                if (hasQueued) {
                    play(queuedSequence, queuedLooping);
                }
            } else {
                setFrame(frameIndex + 1);
            }
        }
    }

    private void setFrame(int frame) {
        frameIndex = frame % getFrameCount(currentSequence); // Wrap frame index
    }

    /*
     * Clipping
     */
    private void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    private void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Intersects with the clip from saveClip and returns false only on negative overlap, so a
     * touching edge still sets an empty clip. Example: (10,10,16,16) in clip (0,0,20,20) gives
     * (10,10,10,10).
     */
    private boolean intersectClip(Graphics g, int x, int y, int w, int h) {
        int x1 = Math.max(x, savedClipX);
        int y1 = Math.max(y, savedClipY);
        int x2 = Math.min(x + w, savedClipX + savedClipWidth);
        int y2 = Math.min(y + h, savedClipY + savedClipHeight);
        w = x2 - x1;
        h = y2 - y1;
        if (w < 0 || h < 0) {
            return false;
        }
        g.setClip(x1, y1, w, h);
        return true;
    }

    /*
     * Drawing
     */
    private void drawImageClipped(Graphics g, Image img, int dstX, int dstY, int srcX, int srcY, int w, int h) {
        // The image is shifted so the source corner lands on the destination. Example: source
        // (16,0) of size 16x16 at (100,50) draws the whole image at (84,50), clipped to
        // (100,50,16,16), showing image columns 16..31.
        saveClip(g);
        if (intersectClip(g, dstX, dstY, w, h)) {
            // Note: clipping offset adjustment (srcX, srcY)
            g.drawImage(img, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
        }
        restoreClip(g);
    }

    private void drawCell(Graphics g, int imgIdx, int regionIdx, int dstX, int dstY) {
        // imgIdx picks both the image and its rectangle list; both indexes wrap by modulo.
        imgIdx %= frameRegions.length;
        regionIdx %= frameRegions[imgIdx].length;
        drawImageClipped(
                g,
                images[imgIdx],
                dstX,
                dstY,
                extractUnsignedByte(frameRegions[imgIdx][regionIdx], 3),  // x
                extractUnsignedByte(frameRegions[imgIdx][regionIdx], 2),  // y
                extractUnsignedByte(frameRegions[imgIdx][regionIdx], 1),  // w
                extractUnsignedByte(frameRegions[imgIdx][regionIdx], 0));  // h
    }
}
