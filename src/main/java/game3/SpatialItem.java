/*
 * Stores map items read from a stream in shared static pools and answers nearest-item queries over
 * them. initPool must run before any readFrom, because readFrom appends to allItems, dynamicItems
 * and indexPool. registry must cover every stored index before a query, since each item's neighbor
 * list is a run of indexPool entries that index into it. findNearestActive, findNearestInside and
 * nearestTo walk these neighbor lists, while findNearestInRect scans dynamicItems. Distances
 * throughout are Manhattan sums of the axis differences.
 */
package game3;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpatialItem {

    /**
     * Items read with a hitbox flag, filled by readFrom up to itemCount; created once with 128
     * slots, so at most 128 such items fit.
     */
    public static SpatialItem[] allItems;

    public static int itemCount;

    /**
     * Scratch buffers for findNearestInside with 16 entries, so at most 16 neighbors may pass its
     * rectangle filter in one call.
     */
    private static SpatialItem[] candidates;

    private static int[] candidateDist;


    /**
     * Next free slot in indexPool; readFrom advances it by each item's indexCount and initPool
     * resets it to 0.
     */
    public static short indexCursor;

    /**
     * Items whose layer has bit 0 set, at most 400, counted by dynamicCount.
     */
    public static SpatialItem[] dynamicItems;

    public static int dynamicCount;

    /**
     * Table that indexPool entries point into; it is assigned outside this class.
     */
    public static SpatialItem[] registry;

    public static short[] indexPool;

    public short posX, posY;

    public short halfWidth;

    public short halfHeight;


    /**
     * Start of this item's neighbor run in indexPool; the run ends just before firstIndex +
     * indexCount.
     */
    public short firstIndex;

    public byte indexCount;

    public byte layer;

    public boolean hasHitbox;

    /**
     * Resets the pools for a new load: indexPool is reallocated with count entries on every call,
     * while allItems and dynamicItems are created only once and afterwards only have their counts
     * cleared.
     */
    public static final void initPool(int count) {

        indexPool = null;
        Thread.yield();
        indexPool = new short[count];
        indexCursor = 0;
        if (allItems == null) {
            allItems = new SpatialItem[128];
            dynamicItems = new SpatialItem[400];
        }
        itemCount = 0;
        dynamicCount = 0;
        candidates = new SpatialItem[16];
        candidateDist = new int[16];
    }

    public static final SpatialItem findNearestActive(int halvedX, int halvedY,
            int approxX, int approxY, int areaHalfX, int areaHalfY,
            SpatialItem exclp) {

        // A candidate must score below 4096 to be returned, so null comes back when none does.
        int bestDist = 4096;
        SpatialItem best = null;
        for (int i = 0; i < itemCount; i++) {
            SpatialItem item = allItems[i];
            // Only items whose box contains the point (areaHalfX, areaHalfY), edges included,
            // contribute their neighbors.
            if (!item.hitTest(areaHalfX, areaHalfY))
                continue;

            short from = item.firstIndex;
            for (int n = from + item.indexCount - 1; n >= from; n--) {
                SpatialItem ni = registry[indexPool[n]];
                if (ni != exclp) {
                    int dist = Math.abs(halvedX - ni.posX)
                            + Math.abs(halvedY - ni.posY);
                    // Neighbors 300 or more from (halvedX, halvedY) are dropped before the second
                    // term is added.
                    if (dist >= 300)
                        continue;
                    // Adds half of each axis gap to (approxX, approxY); e.g. neighbor (100,100),
                    // halved point (110,90) and approx point (140,100) give 20 + 20 = 40.
                    dist += Math.abs(approxX - ni.posX) >> 1;
                    dist += Math.abs(approxY - ni.posY) >> 1;
                    // Strict less-than keeps the first neighbor found on a tie; a neighbor listed
                    // by several items is just scored again.
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = ni;
                    }
                }
            }
        }

        return best;
    }

    public static final SpatialItem findNearestInRect(int halvedX, int halvedY,
            int discX, int discY, int areaHalfX, int areaHalfY) {
        int bestDist = 4096;
        SpatialItem best = null;
        for (int i = 0; i < dynamicCount; i++) {
            SpatialItem item = dynamicItems[i], n = item;
            int nix, niy;


            nix = n.posX;
            niy = n.posY;
            // Keeps only items inside discX..areaHalfX by discY..areaHalfY, edges included.
            if (nix < discX || nix > areaHalfX)
                continue;
            if (niy < discY || niy > areaHalfY)
                continue;

            int d = Math.abs(nix - halvedX) + Math.abs(niy - halvedY);
            if (d < bestDist) {
                bestDist = d;
                best = item;
            }

        }
        return best;
    }

    public final SpatialItem findNearestInside(int discX, int discY,
            int halvedX, int halvedY, SpatialItem Y) {
        int n, c;
        SpatialItem best = null;
        short from;

        c = 0;
        // deltaXPos + (ix - posX) reduces to ix - Y.posX, so each score is the neighbor's
        // Manhattan distance from Y; Y must not be null.
        int deltaXPos = this.posX - Y.posX;
        int deltaYPos = this.posY - Y.posY;
        from = this.firstIndex;

        for (n = from + this.indexCount - 1; n >= from; n--) {
            SpatialItem ni = registry[indexPool[n]];

            short ix, iy;

            ix = ni.posX;
            iy = ni.posY;
            if (ix < discX || ix > halvedX)
                continue;
            if (iy < discY || iy > halvedY)
                continue;
            int deltaX = deltaXPos + (ix - this.posX);
            int deltaY = deltaYPos + (iy - this.posY);


            candidateDist[c] = Math.abs(deltaX) + Math.abs(deltaY);
            candidates[c++] = ni;
        }
        // A single candidate needs no sorting; with none, best stays null.
        if (c == 1) {
            best = candidates[0];
        } else if (c > 0) {
            // cocktail sort, largest distance first
            boolean run = true;
            while (run) {

                // This forward pass stops one pair short, but the backward pass covers every
                // adjacent pair and the loop only ends after a backward pass with no swap, so both
                // arrays finish in descending distance order.
                for (int i1 = 0; i1 < c - 2; i1++)
                    if (candidateDist[i1] < candidateDist[i1 + 1]) {
                        int distSwap = candidateDist[i1 + 1];
                        candidateDist[i1 + 1] = candidateDist[i1];
                        candidateDist[i1] = distSwap;
                        run = true;
                        SpatialItem tempSpatialItem = candidates[i1];
                        candidates[i1] = candidates[i1 + 1];
                        candidates[i1 + 1] = tempSpatialItem;
                    }

                if (run) {
                    run = false;
                    for (int i1 = c - 2; i1 >= 0; i1--)
                        if (candidateDist[i1] < candidateDist[i1 + 1]) {
                            int distSwap = candidateDist[i1 + 1];
                            candidateDist[i1 + 1] = candidateDist[i1];
                            candidateDist[i1] = distSwap;
                            run = true;
                            SpatialItem tempSpatialItem = candidates[i1];
                            candidates[i1] = candidates[i1 + 1];
                            candidates[i1 + 1] = tempSpatialItem;
                        }
                }
            }


            if (c == 2) {
                // Two candidates: the one farther from Y.
                best = candidates[0];
            } else {
                // Three or more: one of the two farthest from Y, index 0 or 1 from
                // GameScene.nextRandom(4) % 2.
                best = candidates[GameScene.nextRandom(4) % 2];
            }

        }

        return best;

    }

    /**
     * Treats (halvedX, approxX) as a target point and returns the neighbor whose distance to it
     * plus half its distance from this item beats this item's own distance to the target, else
     * null; e.g. this at (0,0), target (100,0): baseline 100, neighbor (60,0) scores 40 + 30 = 70
     * and wins.
     */
    public final SpatialItem nearestTo(int halvedX, int approxX) {

        short from;
        int i;
        int bestDist = Math.abs(halvedX - posX) + Math.abs(approxX - posY);
        SpatialItem best = null;

        from = this.firstIndex;
        for (i = from + this.indexCount - 1; i >= from; i--) {
            SpatialItem ni = registry[indexPool[i]];
            int dist;
            dist = Math.abs(halvedX - ni.posX) + Math.abs(approxX - ni.posY);
            // Each axis difference is halved by integer division, truncating toward zero, before
            // its absolute value is taken.
            dist += Math.abs((this.posX - ni.posX) / 2)
                    + Math.abs((this.posY - ni.posY) / 2);
            if (dist < bestDist) {
                bestDist = dist;
                best = ni;
            }
        }
        return best;
    }

    /**
     * Tests whether the point passed in lies within posX ± this.halfWidth by posY ±
     * this.halfHeight, edges included.
     */
    private boolean hitTest(int halfWidth, int halfHeight) {
        int col = halfWidth, row = halfHeight;
        if (col < (this.posX - this.halfWidth) || col > (this.posX + this.halfWidth)
                || row < (this.posY - this.halfHeight)
                || row > (this.posY + this.halfHeight))
            return false;
        return true;
    }

    public final void readFrom(DataInputStream stream
	)
            throws IOException {

        // One int packs the item: bits 0-11 posY, bits 12-23 posX, top byte flags; e.g. 0x030640C8
        // gives posY 200, posX 100 and flag byte 3.
        int m = stream.readInt();
        posX = (short) ( (m >> 12) & 0xfff);
        posY = (short) ( (m & 0xfff));


        // The arithmetic shift makes a top byte with its high bit set negative, but only bit 0 is
        // tested and the remainder is masked to 8 bits below.
        m = m >> 24;

        hasHitbox = (m & 1) != 0;
        if (hasHitbox) {
            // Box size is one unsigned short, high byte for halfWidth and low byte for halfHeight,
            // each doubled, so 0x0A05 gives 20 and 10.
            int size = stream.readShort() & 0xffff;
            halfWidth = (short) ( ( (size >> 8) & 0xff) << 1);
            halfHeight = (short) ( (size & 0xff) << 1);

            allItems[itemCount++] = this;

        }

        // The remaining flag bits become layer; for flag byte 3 this is 1, which is odd, so the
        // item also joins dynamicItems.
        m = m >> 1;
        if (m != 0) {
            m &= 255;
            layer = (byte) m;

            if ( (layer & 1) != 0) {
                dynamicItems[dynamicCount++] = this;
            }
        }

        // The neighbor indices follow; indexCount keeps only the low byte of the short read, and
        // indexPool needs room for that many after indexCursor.
        firstIndex = indexCursor;
        indexCount = (byte) stream.readShort();
        for (short m1 = 0; m1 < indexCount; m1++)
            indexPool[indexCursor++] = stream.readShort();
    }
}
