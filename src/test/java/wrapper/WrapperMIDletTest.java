/*
 * Starts ProbeGame through the wrapper from its JAD and checks one round trip: a red screen, key
 * 49 ('1'), then a blue screen plus a platform request built from MIDlet-Version, and finally stop
 * reaching destroyApp.
 */
package wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

public class WrapperMIDletTest {

    @Test
    public void startsTheNamedGameAndForwardsKeysPropertiesAndDestroy() throws Exception {
        Emulator emulator = new Emulator("src/test/resources/probe.jad");
        assertTrue(Emulator.await(() -> ProbeGame.started != null, 5000));
        assertEquals(0xFF0000, emulator.screen().getRGB(10, 30) & 0xFFFFFF);
        emulator.key(49, 300);
        assertEquals(0x0000FF, emulator.screen().getRGB(10, 30) & 0xFFFFFF);
        assertEquals("http://x/?v=1.2.3", emulator.platformRequests.get(0));
        emulator.stop();
        assertTrue(ProbeGame.started.destroyed);
    }
}
