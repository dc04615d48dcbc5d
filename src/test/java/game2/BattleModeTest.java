package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/** Story in hard mode (pause menu settings, inventory), then battle against the CPU players. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleModeTest {

    private static Emulator emu;

    @BeforeClass
    public static void startUp() throws Exception {
        emu = G2.start();
    }

    @AfterClass
    public static void tearDown() {
        emu.stop();
    }

    private static Object screen2() {
        return G2.get(GameCanvas.class, "titleScreen");
    }

    private static boolean flag(String name) {
        return (Boolean) G2.get(screen2(), name);
    }

    @Test
    public void a_hardModePauseMenuSettingsAndInventory() throws Exception {
        G2.toMainMenu(emu);
        G2.pick(emu, "menuCursor", 0);
        G2.awaitScreen(26);
        // the difficulty choice: hard
        emu.key(G2.DOWN, 300, 300);
        emu.key(G2.FIRE, 300, 300);
        G2.awaitScreen(4);
        BombermanCanvas stage = G2.stage();
        assertTrue(stage.hardMode);
        G2.pick(emu, "optionsCursor", 6);
        G2.awaitAction(1);

        // pause menu: vibration, volume, control, resume
        emu.key(G2.RSOFT, 300, 300);
        assertTrue(flag("started"));
        boolean vibration = stage.sfxOn;
        emu.key(G2.FIRE, 300, 300);
        assertEquals(!vibration, stage.sfxOn);
        emu.key(G2.DOWN, 300, 300);
        int volume = stage.volumeLevel;
        emu.key(G2.FIRE, 300, 300);
        assertEquals(volume < 5 ? volume + 1 : 0, stage.volumeLevel);
        emu.key(G2.DOWN, 300, 300);
        emu.key(G2.FIRE, 300, 300);
        assertEquals(2, stage.controlMode);
        emu.key(G2.DOWN, 300, 300);
        emu.key(G2.FIRE, 300, 300);
        assertFalse(flag("started"));

        // inventory: left soft opens it; ##30* fills it; select uses the chosen item
        emu.key(G2.LSOFT, 300, 300);
        assertTrue(flag("hidden"));
        G2.type(emu, 35, 35, 51, 48, 42);
        int[] counts = (int[]) G2.get(screen2(), "killCounts");
        assertEquals(90, counts[10]);
        // the 3 x 4 grid: up wraps to the bottom row, then two to the right
        emu.key(G2.UP, 300, 300);
        emu.key(G2.RIGHT, 300, 300);
        emu.key(G2.RIGHT, 300, 300);
        emu.key(G2.FIRE, 300, 300);
        assertEquals(89, counts[10]);
        emu.key(G2.RSOFT, 300, 300);
        assertFalse(flag("hidden"));

        // '0' uses the last pickup
        G2.set(screen2(), "lastHitIndex", 5);
        emu.key(48, 300, 300);
        assertEquals(89, counts[5]);
        assertEquals(-1, G2.get(screen2(), "lastHitIndex"));
        // quit from the pause menu (up wraps to quit) on the first stage: straight back to the menu
        emu.key(G2.RSOFT, 300, 300);
        emu.key(G2.UP, 300, 300);
        emu.key(G2.FIRE, 400, 300);
        G2.awaitScreen(4);
    }

    @Test
    public void b_battleSetupPlayAndMatchResult() throws Exception {
        G2.pick(emu, "optionsCursor", 9);
        G2.awaitScreen(11);
        BombermanCanvas stage = G2.stage();
        // skin, map, time, rounds
        emu.key(G2.RIGHT, 150, 300);
        assertEquals(1, stage.skinIndex);
        emu.key(G2.DOWN, 150, 300);
        emu.key(G2.RIGHT, 150, 300);
        assertEquals(1, stage.mapIndex);
        emu.key(G2.DOWN, 150, 300);
        emu.key(G2.DOWN, 150, 300);
        emu.key(G2.LEFT, 1500, 300);
        assertEquals(1, stage.roundCount);
        // the time row's last value, 1000, is the unlimited time
        stage.timeLimit = 1000;
        emu.key(G2.FIRE, 200, 300);
        G2.awaitAction(1);
        assertEquals(3, G2.playInt("gameMode"));
        assertEquals(8000, G2.playInt("bonusTimer"));
        assertEquals(4, G2.playInt("entityCount"));
        assertEquals(52, G2.playInt("mouseX"));
        assertEquals(1, G2.actor(0)[25]);
        // two CPU players lose at once; the third keeps walking and bombing its way through the blocks
        for (int i = 2; i < 4; i++) {
            G2.actor(i)[20] = 1;
            G2.actor(i)[1] = 3;
        }
        assertTrue("no flame of the CPU player's bomb", Emulator.await(() -> {
            for (int[] bomb : (int[][]) G2.play("entities")) {
                if (bomb[0] == 13 && bomb[18] == 1) {
                    return true;
                }
            }
            return false;
        }, 20000));
        Thread.sleep(1500);
        java.util.Set<Integer> tiles = new java.util.HashSet<Integer>();
        for (int i = 0; i < 15; i++) {
            tiles.add(G2.actor(1)[7] * 100 + G2.actor(1)[8]);
            Thread.sleep(400);
        }
        assertTrue("the CPU player stood still: " + tiles, tiles.size() >= 3);
        // the last CPU player loses: the one standing wins the only round
        for (int i = 1; i < 2; i++) {
            G2.actor(i)[20] = 1;
            G2.actor(i)[1] = 3;
        }
        G2.awaitAction(7);
        assertEquals(8000, G2.playInt("bonusTimer"));
        assertEquals(0, G2.playInt("animStep"));
        assertEquals(1, G2.actor(0)[2]);
        emu.key(G2.FIRE, 200, 500);
        G2.awaitScreen(4);
    }
}
