package game4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

public class StoryTest {

    @Test
    public void levelOneIsPlayedToItsResultsAndTheProgressIsSaved() throws Exception {
        Emulator emulator = Menus.toMainMenu();
        Menus.choose(emulator, 7);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 14, 10000));
        emulator.key(-5, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 2, 5000));
        int startY = GameLevel.player.posY;
        emulator.key(-1, 300, 100);
        assertTrue(GameLevel.player.posY < startY);
        assertTrue(Emulator.await(() -> GameLevel.player.posY == startY, 3000));
        emulator.key(-5, 300);
        for (int i = 0; i < 40 && GameLoop.gameState == 2; i++)
            emulator.key(-4, 400, 0);
        assertTrue(GameLevel.scoreValue > 0);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 7, 5000));
        assertEquals(2, GameUtil.unlockCount);
        assertNotNull(GameUtil.loadSave());
        emulator.key(-5, 1500);
        emulator.key(-5, 300);
        assertTrue(Emulator.await(() -> GameLoop.gameState == 14 && GameLoop.level == 2, 15000));
        emulator.stop();
    }
}
