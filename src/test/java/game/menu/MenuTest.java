package game.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

  @Test
  public void firstStartChoosesLanguageAndSoundThenTurnsTheCarousel() throws Exception {
    Menu m = new Menu();
    assertTrue(m.menu().optionsOpen);
    m.keys(Menu.RIGHT, Menu.FIRE);
    Menu.await(() -> !m.menu().optionsOpen);
    assertEquals(2, GMIDlet.languageIndex);
    assertEquals("Hauptmenü", GMIDlet.texts[20][0]);
    assertTrue(m.menu().mainScreenShown);
    m.keys(Menu.LEFT, Menu.FIRE);
    Menu.await(() -> !m.menu().mainScreenShown && !m.menu().transitioning);
    assertFalse(GMIDlet.soundEnabled);
    m.keys(Menu.RIGHT, Menu.RIGHT);
    assertEquals(2, Menu.field(m.menu(), "menuIndex"));
    m.keys(Menu.FIRE);
    assertTrue(m.menu().submenuOpen);
    assertTrue(GMIDlet.loadRecord(1));
    m.emulator.stop();
  }
}
