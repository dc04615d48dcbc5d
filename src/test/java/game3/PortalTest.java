package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** The portal entry of the root menu asks, then opens the portal URL of /d/lang and ends. */
public class PortalTest {

    @Test
    public void portalLinkOpensTheUrl() throws Exception {
        Driver d = new Driver();
        d.choose(18);
        assertTrue(d.text().contains("Visit the portal"));
        d.lastKey(-5);
        assertTrue(Emulator.await(() -> !d.emulator.platformRequests.isEmpty(), 2000));
        assertEquals("http://localhost/game3/portal", d.emulator.platformRequests.get(0));
        assertTrue(Emulator.await(() -> MainCanvas.instance.action == -1, 2000));
        d.emulator.stop();
    }
}
