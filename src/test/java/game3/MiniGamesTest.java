package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/**
 * The eight mini-games and the cuddle game, each entered where the home room starts it (a door,
 * the pet itself for the cuddle game, the code #082 for the charge), played by its rules once to
 * a win and once to a loss, with the result text shown, then back to the room.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGamesTest {

    static Driver d;

    /** One look at the game in play (state 2), and the keys a player presses then. */
    interface Player {
        void step(GameScene g) throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception {
        d = new Driver();
        d.choose(12);
        d.choose(1000);
        assertTrue(Emulator.await(() -> HomeTest.playing(0), 15000));
        HomeTest.d = d;
    }

    @AfterClass
    public static void stop() {
        d.stop();
    }

    static GameScene g() {
        return MainCanvas.gameScreen;
    }

    /** A field the game keeps to itself, read for the player's eyes. */
    static Object get(String name) throws Exception {
        Field f = GameScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(g());
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void press(int key) throws InterruptedException {
        d.emulator.key(key, 90, 30);
    }

    /** Walks the pet into the door at column col of the first room. */
    static void enter(int col, int room) throws Exception {
        Sprite pet = g().backdrop;
        HomeTest.cursorTo(col * 20 + 10, 240);
        d.key(-5);
        boolean near = Emulator.await(() -> Math.abs(pet.posX - col * 20 - 10) < 8 && Math.abs(pet.posY - 240) < 8, 8000);
        assertTrue(pet.posX + "," + pet.posY, near);
        HomeTest.cursorTo(col * 20 + 10, 290);
        d.key(-5);
        assertTrue(HomeTest.enters(room));
        assertEquals(room, GameScene.phase);
    }

    /**
     * Lets the player play until the result text shows, checks the text and the score or
     * happiness, then goes back to the room and to where the pet can walk away from the door.
     */
    static void round(int room, boolean win, Player player) throws Exception {
        int score = g().cursorX2, happy = GameScene.stats[2];
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && GameScene.state < 4) {
            if (GameScene.state == 2) {
                player.step(g());
            }
            Thread.sleep(15);
        }
        // the round's end passes through state 5 while the result text is set
        Emulator.await(() -> GameScene.state == 4, 3000);
        assertEquals(4, GameScene.state);
        assertEquals(win, GameScene.facingRight);
        assertEquals(PetScreen.strings[100 + 2 * (room - 6) + (win ? 0 : 1)], String.join(" ", g().labels));
        if (win) {
            assertTrue(g().cursorX2 > score);
        } else if (room != 11) {
            assertTrue(GameScene.stats[2] < happy || happy == 0);
        }
        for (int i = 0; i < 20 && MainCanvas.pendingCount == room; i++) {
            d.emulator.key(-5, 150, 250);
        }
        assertTrue(Emulator.await(() -> HomeTest.playing(0), 10000));
        Sprite pet = g().backdrop;
        HomeTest.cursorTo(pet.posX, pet.posY - 60);
        d.key(-5);
        assertTrue(Emulator.await(() -> pet.posY < 250 && GameScene.state == 2, 5000));
        assertEquals(0, MainCanvas.pendingCount);
    }

    static boolean burst;

    static final Player IDLE = g -> {
    };

    @Test
    public void a_run() throws Exception {
        enter(5, 6);
        round(6, true, g -> {
            if (g.hero.animId != 17) {
                return;
            }
            for (int i = g.chargeLevel; i < g.pathLength; i++) {
                int entry = g.coordBuffer[i], ahead = (entry & 0x3FFF) - g.hero.posX;
                if (ahead > -20) {
                    if (ahead >= 30 && ahead <= 60 && (entry >> 17) != 0) {
                        // bit 20: the low obstacle, jumped; otherwise the high one, ducked under
                        press((entry & 1 << 20) != 0 ? -1 : -2);
                    }
                    return;
                }
            }
        });
        enter(5, 6);
        round(6, false, IDLE);
    }

    @Test
    public void b_fetch() throws Exception {
        enter(6, 7);
        round(7, true, g -> {
            if (g.hero.flags == 1 && g.hudSprite.visible) {
                press(48 + g.selectedKey);
            }
        });
        enter(6, 7);
        round(7, false, IDLE);
    }

    @Test
    public void c_stopAndGo() throws Exception {
        enter(7, 8);
        round(8, true, g -> {
            int ticks = num("animTicks"), limit = num("animLimit");
            boolean watched = g.enemy.flags == 16 || g.enemy.flags == 9 && ticks > limit;
            if (g.hero.flags == 2 && watched || g.hero.flags == 1 && g.enemy.flags == 9 && ticks + 4 < limit) {
                int flags = g.hero.flags;
                press(-5);
                Emulator.await(() -> g.hero.flags != flags, 300);
            }
        });
        enter(7, 8);
        round(8, false, IDLE);
    }

    @Test
    public void d_charge() throws Exception {
        for (boolean win : new boolean[] { true, false }) {
            for (int key : new int[] { 35, 48, 56, 50 }) {
                d.emulator.key(key, 100, 100);
            }
            assertTrue(HomeTest.enters(8));
            assertEquals(2, GameScene.mode);
            round(8, win, g -> {
                if (win && g.enemy.flags == 2 && num("direction") < g.hitDelay) {
                    press(-5);
                }
            });
        }
    }

    @Test
    public void e_clean() throws Exception {
        for (boolean win : new boolean[] { true, false }) {
            GameScene.stats[3] = 20;
            enter(8, 9);
            round(9, win, g -> {
                byte[] prompt = (byte[]) get("buffer");
                if (win && (prompt[4] != 0 || prompt[5] != 0)) {
                    press(48 + (prompt[4] != 0 ? prompt[2] : prompt[3]));
                    Thread.sleep(80);
                }
            });
        }
    }

    @Test
    public void f_kitchen() throws Exception {
        for (boolean win : new boolean[] { true, false }) {
            GameScene.stats[1] = (short) (win ? 85 : 20);
            GameScene.stats[3] = 77;
            enter(9, 10);
            round(10, win, g -> {
                Sprite[] food = (Sprite[]) get("buttons");
                for (Sprite f : food) {
                    if (win && f.visible && f.flags == 2 && g.hero.flags == 1) {
                        int lane = f.posX - 29, x = g.coordBuffer[g.hitDelay];
                        if (lane != x) {
                            press(lane < x ? -3 : -4);
                        }
                        return;
                    }
                }
            });
        }
    }

    @Test
    public void g_tug() throws Exception {
        for (boolean win : new boolean[] { true, false }) {
            enter(10, 12);
            round(12, win, g -> {
                // pulls from a full charge until it is spent, then lets it build again
                burst = win && (g.chargeLevel == 500 || burst && g.chargeLevel >= 35);
                if (burst) {
                    d.emulator.key(-5, 75, 5);
                }
            });
        }
    }

    @Test
    public void h_ball() throws Exception {
        for (boolean win : new boolean[] { true, false }) {
            enter(11, 13);
            round(13, win, g -> {
                if (win && g.alertSprite.visible && g.cursorX >= 9 && g.hero.flags == 1) {
                    press(g.selectedKey == 2 ? -1 : -2);
                }
            });
        }
    }

    @Test
    public void i_cuddle() throws Exception {
        for (boolean win : new boolean[] { false, true }) {
            GameScene.stats[2] = 20;
            Sprite owner = g().hero;
            for (int i = 0; i < 3 && MainCanvas.pendingCount != 11; i++) {
                HomeTest.cursorTo(owner.posX, owner.posY - 12);
                d.key(-5);
                Emulator.await(() -> MainCanvas.pendingCount == 11, 3000);
            }
            assertTrue(Emulator.await(() -> HomeTest.playing(11), 10000));
            round(11, win, g -> {
                if (win) {
                    press(-5);
                }
            });
        }
    }
}
