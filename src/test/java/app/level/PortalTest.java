package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** The portal link shows its page, then hands the URL of the JAD to the platform. */
public class PortalTest {

    @Test
    public void portalLinkReachesThePlatformRequest() throws Exception {
        Emulator emulator = Play.start("jad/app.level.jad");
        Play.choose(emulator, 76);
        assertTrue(Emulator.await(() -> Play.onPage(13) && GameCore.debugMode, 3000));
        Play.lastKey(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> !emulator.platformRequests.isEmpty(), 3000));
        assertEquals("http://localhost/games", emulator.platformRequests.get(0));
        emulator.stop();
    }
}
