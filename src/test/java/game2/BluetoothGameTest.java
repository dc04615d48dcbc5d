package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import harness.Emulator;

/**
 * The two-phone mode: this JVM's game2 hosts, BtGamePhone's game2 (another JVM) joins over the
 * shared emulated device manager; both play one match to its result and return to the menu.
 */
public class BluetoothGameTest {

    static void toBluetoothMenu(Emulator emu) throws InterruptedException {
        G2.toMainMenu(emu);
        G2.pick(emu, "menuCursor", 0);
        G2.awaitScreen(26);
        emu.key(G2.FIRE, 400, 300);
        G2.awaitScreen(4);
        G2.pick(emu, "optionsCursor", 8);
        G2.awaitScreen(12);
    }

    /** From the countdown: the match runs until its result (state 7); select leaves to the game mode menu. */
    static void playMatch(Emulator emu) throws InterruptedException {
        G2.awaitAction(1);
        assertEquals(2, G2.playInt("gameMode"));
        if (!G2.isServer()) {
            // the host's pause holds this phone, its resume lets it go on
            Object play = G2.get(GameCanvas.class, "titleScreen");
            if (!Emulator.await(() -> (Boolean) G2.get(play, "blocked"), 30000)) {
                throw new AssertionError("the host's pause did not arrive");
            }
            if (!Emulator.await(() -> !(Boolean) G2.get(play, "blocked"), 30000)) {
                throw new AssertionError("the host's resume did not arrive");
            }
        }
        if (!Emulator.await(() -> G2.playInt("actionCode") == 7, 60000)) {
            throw new AssertionError("no match result, at " + G2.playInt("actionCode"));
        }
        Thread.sleep(1000);
        for (int i = 0; i < 20 && G2.screen() != 4; i++) {
            emu.key(G2.FIRE, 400, 600);
        }
        G2.awaitScreen(4);
    }

    @Test
    public void hostAndJoiningGamePlayAMatch() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String settings = new File("jad/game2-bluetooth.properties").getAbsolutePath();
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        System.setProperty("bluecove.emulator.properties", settings);
        Emulator emu = G2.start();
        Process phone = null;
        try {
            toBluetoothMenu(emu);
            // host (yes), one round
            emu.key(G2.FIRE, 400, 300);
            G2.awaitScreen(14);
            G2.down(emu, 3);
            emu.key(G2.LEFT, 1500, 300);
            assertEquals(1, G2.stage().roundCount);
            emu.key(G2.FIRE, 400, 300);
            G2.awaitScreen(16);
            phone = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                    "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port,
                    "-Djava.rmi.server.hostname=127.0.0.1", "-Dbluecove.emulator.properties=" + settings,
                    "game2.BtGamePhone").inheritIO().start();
            if (!Emulator.await(() -> G2.screen() == 24, 90000)) {
                throw new AssertionError("the joining phone did not connect");
            }
            Thread.sleep(500);
            emu.key(G2.FIRE, 400, 300);
            G2.awaitAction(1);
            // the host pauses and resumes; the joining phone is held meanwhile
            Thread.sleep(3000);
            emu.key(G2.RSOFT, 300, 2000);
            emu.key(G2.RSOFT, 300, 1000);
            // the joining phone's player is lost: the host's player takes the match
            G2.actor(1)[20] = 1;
            G2.actor(1)[1] = 3;
            playMatch(emu);
            assertTrue(phone.waitFor(90, TimeUnit.SECONDS));
            assertEquals("the joining phone did not finish the match", 0, phone.exitValue());
        } finally {
            if (phone != null) {
                phone.destroy();
            }
            emu.stop();
        }
    }
}
