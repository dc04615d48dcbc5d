package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/**
 * In play: moving between columns, grabbing and spitting blocks, a chain growing a block until it
 * explodes, a wildcard passing the blast on, a stone the tongue cannot take, a bomb linking, held power-ups,
 * and the jump and slam.
 */
public class MechanicsTest {

    static Unit at(int column, int row) {
        return LevelController.spriteAt(column, row);
    }

    static void move(Emulator emulator, int key, int column) throws InterruptedException {
        Play.keys(emulator, key);
        assertTrue(Emulator.await(() -> LevelController.player.column == column && LevelController.player.x == LevelController.player.homeX, 3000));
    }

    static void tongue(Emulator emulator) throws InterruptedException {
        Play.keys(emulator, Play.UP);
        assertTrue(Emulator.await(() -> (LevelController.player.flags & 0x70000L) == 0, 3000));
    }

    @Test
    public void blocksAreGrabbedSpitChainedAndBlown() throws Exception {
        Emulator emulator = Play.start("src/test/resources/app.level-cheats.jad");
        LevelController.maxIndex = 10;
        Play.choose(emulator, 8);
        assertTrue(Emulator.await(() -> Play.onPage(9), 3000));
        Play.keys(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.playing(16) && LevelController.phase == 3, 8000));
        // puzzle 1: kinds 1, wildcard, 0, 0 and 2 in row 0 of columns 0 to 4, a kind 2 under the wildcard
        assertEquals(6, LevelController.activeCount);
        tongue(emulator);
        assertNull(at(3, 0));
        assertEquals(0, LevelController.player.heldFly.animIndex);
        move(emulator, Play.LEFT, 2);
        move(emulator, Play.LEFT, 1);
        move(emulator, Play.LEFT, 0);
        tongue(emulator);
        assertNull(LevelController.player.heldFly);
        assertTrue(Emulator.await(() -> LevelController.activeCount == 5 && at(0, 0).stage == 1, 3000));
        move(emulator, Play.RIGHT, 1);
        move(emulator, Play.RIGHT, 2);
        tongue(emulator);
        move(emulator, Play.LEFT, 1);
        move(emulator, Play.LEFT, 0);
        tongue(emulator);
        // the kind 1 block explodes; the wildcard next to it passes the blast on to the kind 2 below it
        assertTrue(Emulator.await(() -> LevelController.explosions > 0 && at(0, 0) == null && at(1, 0) == null && at(1, 1) == null, 5000));
        assertEquals(2, at(4, 0).animIndex);
        Play.keys(emulator, Play.PAUSE);
        assertTrue(Emulator.await(() -> LevelController.paused, 3000));
        // a new row 1 drawing kind 0 alone: the counts refuse it until two forced kind 1 cells even them out
        LevelController.typeTable1 = new byte[] {0};
        LevelController.typeZeroCount = 3;
        LevelController.typeOneCount = LevelController.typeTwoCount = 0;
        LevelController.spawnColumn(2, 1, 0, 0, 0, 0, Unit.baseSpeed);
        assertEquals(0, at(3, 1).animIndex);
        assertEquals(0, at(0, 1).animIndex);
        // a fallen block in row 0, nothing above it, its like below it
        Unit top = at(4, 0);
        top.facing = at(4, 1).facing;
        top.flags |= 0x84000L;
        LevelController.applyEffect(4);
        assertEquals(0, top.flags & 0x80000L);
        // a caught piece with the held count already at its top
        LevelController.player.idleCounter = 1;
        LevelController.player.hopCounter = 127;
        new Unit(1, 1, 0, 68, 0, 0, 0, 0, 0, 0, 0).launch(0);
        assertEquals(127, LevelController.player.hopCounter);
        Play.keys(emulator, Play.NEXT);
        // puzzle 2: a bomb, a stone and a kind-0 block in columns 2, 3 and 4
        assertTrue(Emulator.await(() -> Play.playing(16) && LevelController.stageIndex == 1 && LevelController.phase == 3, 8000));
        Unit stone = at(3, 0);
        assertEquals(3, stone.animIndex);
        tongue(emulator);
        assertNull(LevelController.player.heldFly);
        assertEquals(stone, at(3, 0));
        move(emulator, Play.RIGHT, 4);
        tongue(emulator);
        move(emulator, Play.LEFT, 3);
        move(emulator, Play.LEFT, 2);
        tongue(emulator);
        assertTrue(Emulator.await(() -> at(2, 0) != null && at(2, 0).stage == 1 && at(2, 1) == null, 3000));
        // a career stage: held power-ups and the jump and slam
        Play.keys(emulator, Play.BACK);
        Play.choose(emulator, 22);
        Play.keys(emulator, Play.YES);
        Play.choose(emulator, 7);
        Play.pressUntil(emulator, Play.FIRE, () -> Play.playing(20) && LevelController.phase == 3, 12);
        LevelController.player.idleCounter = 14;
        LevelController.player.hopCounter = 2;
        Play.keys(emulator, Play.FIRE);
        assertEquals(1, LevelController.player.hopCounter);
        assertTrue(LevelController.hasSideSprites() || LevelController.player.timer > 0);
        Emulator.await(() -> !LevelController.hasSideSprites(), 3000);
        LevelController.player.idleCounter = 2;
        Play.keys(emulator, Play.FIRE);
        assertEquals(0, LevelController.player.hopCounter);
        assertTrue(Emulator.await(() -> (LevelController.flags & 0x200) != 0, 3000));
        assertTrue(Emulator.await(() -> (LevelController.flags & 0x200) == 0 && LevelController.pauseTicks == 0, 8000));
        int restY = LevelController.player.y;
        emulator.key(Play.DOWN, 1000, 0);
        assertTrue(Emulator.await(() -> LevelController.player.y < restY - 20, 3000));
        assertTrue(Emulator.await(() -> (LevelController.player.flags & 0x2000000L) != 0, 3000));
        assertNotEquals(0, LevelController.flags & 1);
        emulator.stop();
    }
}
