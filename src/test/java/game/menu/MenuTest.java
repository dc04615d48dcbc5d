/*
 * Drives the main menu through one emulator-backed Menu that all tests share. NAME_ASCENDING order
 * therefore matters, because each test starts where the last one left the app. The run covers the
 * first-start questions, the carousel, settings reloaded from record 1, the credits, and then the
 * exit dialog, which stops the canvas loop.
 */
package game.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first start, the settings, the credits and the exit, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  static Menu m;

  @BeforeClass
  public static void start() throws Exception {
    m = new Menu();
  }

  @AfterClass
  public static void stop() {
    m.emulator.stop();
  }

  @Test
  public void a_firstStartChoosesLanguageAndSoundThenTurnsTheCarousel() throws Exception {
    assertTrue(m.menu().optionsOpen);
    // RIGHT then FIRE answers the language question with index 2, whose text table holds the
    // German title at entry 20.
    m.keys(Menu.RIGHT, Menu.FIRE);
    Menu.await(() -> !m.menu().optionsOpen);
    assertEquals(2, GMIDlet.languageIndex);
    assertEquals("Hauptmenü", GMIDlet.texts[20][0]);
    assertTrue(m.menu().mainScreenShown);
    // LEFT then FIRE answers the sound question with no; the await lets the carousel's transition
    // finish before keys move it.
    m.keys(Menu.LEFT, Menu.FIRE);
    Menu.await(() -> !m.menu().mainScreenShown && !m.menu().transitioning);
    assertFalse(GMIDlet.soundEnabled);
    m.keys(Menu.RIGHT, Menu.RIGHT);
    assertEquals(2, Menu.field(m.menu(), "menuIndex"));
    // Three LEFT steps from index 2 wrap past 0 round to 6, the last item, which d_ opens as exit.
    m.keys(Menu.LEFT, Menu.LEFT, Menu.LEFT);
    assertEquals(6, Menu.field(m.menu(), "menuIndex"));
  }

  @Test
  public void b_settingsAreSavedInRecordOne() throws Exception {
    m.open(3);
    assertTrue(m.menu().submenuOpen);
    m.keys(Menu.FIRE, Menu.RIGHT, Menu.FIRE, Menu.RIGHT, Menu.FIRE);
    assertEquals(1, GMIDlet.languageIndex);
    assertEquals("Main menu", GMIDlet.texts[20][0]);
    m.keys(Menu.RIGHT, Menu.FIRE);
    assertFalse(m.menu().submenuOpen);
    // Setting the statics to other values first means the checks after loadRecord pass only if
    // these values came back from record 1.
    GMIDlet.soundEnabled = false;
    GMIDlet.vibraEnabled = true;
    GMIDlet.languageIndex = 2;
    assertTrue(GMIDlet.loadRecord(1));
    assertTrue(GMIDlet.soundEnabled);
    assertFalse(GMIDlet.vibraEnabled);
    assertEquals(1, GMIDlet.languageIndex);
  }

  @Test
  public void c_creditsShowTheVersion() throws Exception {
    m.open(4);
    assertTrue(m.menu().showingCredits);
    assertTrue(Menu.page().contains("Version 1.0.0"));
    m.keys(Menu.BACK);
    assertFalse(m.menu().showingCredits);
  }

  @Test
  public void d_exitAsksFirstThenQuits() throws Exception {
    m.keys(Menu.BACK);
    assertTrue(m.menu().showingDialog);
    assertEquals(GMIDlet.texts[18][0], Menu.page());
    m.keys(Menu.BACK);
    assertFalse(m.menu().showingDialog);
    m.open(6);
    assertTrue(m.menu().showingDialog);
    m.keys(Menu.FIRE);
    assertFalse((Boolean) Menu.field(GMIDlet.canvas, "running"));
  }
}
