package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** The career chains its stages through the level records: tutorial 0, stage 1, results, tutorial 1; after the last stage the title. */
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
        // tutorials off in the pause menu, then on to the last stage: its end leads to the title
        Play.pressUntil(emulator, Play.FIRE, () -> Play.playing(20) && LevelController.phase == 3, 12);
        Play.keys(emulator, Play.BACK, Play.DOWN, Play.DOWN, Play.FIRE, Play.BACK);
        assertTrue(Emulator.await(() -> Play.playing(20) && !GameCore.musicOn, 3000));
        Play.skipTo(emulator, 20, 39);
        Play.keys(emulator, Play.PAUSE, Play.UP, Play.PAUSE);
        assertTrue(Emulator.await(() -> Play.onPage(11), 20000));
        Play.pressUntil(emulator, Play.FIRE, () -> Play.onPage(13) && MenuScreen.itemLabels[78] == 44, 4);
        Play.keys(emulator, Play.FIRE);
        assertTrue(Emulator.await(() -> Play.onPage(1) && LevelController.stageType == 14, 3000));
        emulator.stop();
    }
}
