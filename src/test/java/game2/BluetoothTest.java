package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Two phones on BlueCove's emulated stack, each in its own JVM: this one hosts with game2's
 * BluetoothSession and L2capServer, BtPhone joins. Messages go both ways over L2CAP, and the
 * host sees the link lost when the other phone is gone.
 */
public class BluetoothTest {

    @Test
    public void hostAndJoiningPhoneExchangeMessages() throws Exception {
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
        BluetoothSession host = new BluetoothSession();
        assertTrue(host.startServer());

        Process phone = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port,
                "-Djava.rmi.server.hostname=127.0.0.1", "-Dbluecove.emulator.properties=" + settings,
                "game2.BtPhone").inheritIO().start();
        try {
            byte[] message = null;
            for (int i = 0; i < 600 && message == null; i++) {
                message = host.pollMessage();
                Thread.sleep(100);
            }
            assertNotNull("the joining phone's message did not arrive", message);
            assertEquals(10, message[0]);
            assertEquals(3, BluetoothSession.readInt(message, 5));
            assertTrue(host.isConnected());
            host.sendCommand((byte) 11, 0, 2);
            assertTrue(phone.waitFor(60, TimeUnit.SECONDS));
            assertEquals("the host's message did not arrive", 0, phone.exitValue());
            // the joining phone has left: the host sees the link lost
            // on its next message, as play sends one every frame
            for (int i = 0; i < 100 && host.isConnected(); i++) {
                host.sendCommand((byte) 9, 0, 0);
                Thread.sleep(100);
            }
            assertFalse(host.isConnected());
        } finally {
            phone.destroy();
            host.disconnect();
        }
    }
}
