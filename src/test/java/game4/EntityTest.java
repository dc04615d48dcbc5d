/*
 * Exercises Entity's linked active list and its free pool, then frame-timed animation, on the real
 * entity data loaded once for the class. Each test empties the lists first and last, because the
 * heads and tails are static fields shared by every test.
 */
package game4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The live list, the pool and the animation of Entity, on the shipped entity data. */
public class EntityTest {

    @BeforeClass
    public static void loadData() {
        GMIDlet.INSTANCE = new GMIDlet();
        SpriteCache.loadEntityData();
    }

    @Test
    public void theListKeepsItsOrderAndTailAndReleasedEntitiesReturnToThePool() {
        Entity.releaseAll();
        Entity a = Entity.spawn(5, 0, 0);
        Entity c = Entity.spawn(6, 0, 0);
        // allocate takes an entity without linking it, and insertAfter places it behind a; once
        // spawnFront prepends, the order is front, a, b, c.
        Entity b = Entity.insertAfter(Entity.allocate(7, 0, 0), a);
        Entity front = Entity.spawnFront(8, 0, 0);
        assertSame(front, Entity.activeHead);
        assertSame(a, front.next);
        assertSame(b, a.next);
        assertSame(c, b.next);
        assertSame(c, Entity.activeTail);
        assertSame(b, Entity.findByType(7));
        assertEquals(4, Entity.countActive());

        c.active = false;
        front.active = false;
        // The update pass unlinks inactive entities and moves head and tail past them; c ends up
        // first on the free list, so the next spawn reuses that very object and appends it at the
        // tail.
        Entity.updateAll();
        assertSame(a, Entity.activeHead);
        assertSame(b, Entity.activeTail);
        assertNull(b.next);
        assertSame(c, Entity.freeHead);
        assertSame(c, Entity.spawn(9, 0, 0));
        assertSame(c, b.next);
        assertSame(c, Entity.activeTail);

        Entity.releaseAll();
        assertNull(Entity.activeHead);
        assertNull(Entity.activeTail);
        assertEquals(0, Entity.countActive());
    }

    @Test
    public void anAnimationRunsItsFramesOnceAndAskingAgainDoesNotRestartIt() {
        Entity.releaseAll();
        Entity e = Entity.spawn(5, 0, 0);
        int first = e.frameIndex;
        for (int i = 0; i < SpriteCache.frameDurations[first]; i++) {
            // Asking for animation 0 on every tick must not restart it, or the frame would never
            // move past first.
            Entity.setAnimation(e, 0);
            Entity.updateAll();
        }
        assertEquals(first + 1, e.frameIndex);
        assertFalse(e.animFinished);
        for (int i = 0; i < SpriteCache.frameDurations[first + 1]; i++)
            Entity.updateAll();
        assertTrue(e.animFinished);
        assertEquals(first + 1, e.frameIndex);
        // On this data animation 1 starts at the same frame index, and switching to it clears the
        // finished flag.
        Entity.setAnimation(e, 1);
        assertFalse(e.animFinished);
        assertEquals(first, e.frameIndex);
        Entity.releaseAll();
    }
}
