package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** The career chains its stages through the level records: tutorial 0, stage 1, results, tutorial 1. */
public class CareerTest {

    @Test
    public void careerRunsTutorialThenStageThenResultsThenNextStage() throws Exception {
        Emulator emulator = Play.start("src/test/resources/app.level-cheats.jad");
        Play.choose(emulator, 7);
        assertTrue(Emulator.await(() -> LevelController.stageType == 15 && GameCore.demoSkipFlag, 5000));
        assertEquals(20, LevelController.modeId);
        Play.pressUntil(emulator, Play.FIRE, () -> Play.playing(20) && LevelController.phase == 3, 12);
        assertEquals(0, LevelController.stageIndex);
        // cheats: pause, run the goal meter out, resume
        Play.keys(emulator, Play.PAUSE, Play.UP, Play.PAUSE);
        assertTrue(Emulator.await(() -> Play.onPage(11), 20000));
        assertTrue(LevelController.score > 0 || MenuScreen.itemLabels[80] == 64);
        Play.pressUntil(emulator, Play.FIRE, () -> LevelController.stageType == 15 && LevelController.stageIndex == 1, 5);
        emulator.stop();
    }
}
