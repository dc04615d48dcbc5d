package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** The demo build ends play at the intro script's demo opcode and offers the full game's link. */
public class DemoTest {

    @Test
    public void demoScreenOpensTheBuyLink() throws Exception {
        Driver d = new Driver();
        MainCanvas.demoMode = true; // what the "demo" key of /d/lang sets in the demo build
        d.choose(12);
        d.choose(1000);
        assertTrue(Emulator.await(() -> Driver.menu() != null && Driver.menu().cursor != null
                && Driver.menu().cursor.action == 24, 20000));
        assertEquals(null, MainCanvas.gameScreen);
        assertTrue(d.text().contains("This is the demo."));
        d.lastKey(-5);
        assertTrue(Emulator.await(() -> !d.emulator.platformRequests.isEmpty(), 2000));
        assertEquals("http://localhost/game3/buy", d.emulator.platformRequests.get(0));
        assertTrue(Emulator.await(() -> MainCanvas.instance.action == -1, 2000));
        d.stop();
    }
}
