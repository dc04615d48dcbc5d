/*
 * Starts a draw-three game from item 2 and follows the stock (pile 0) and waste (pile 1) over one
 * pass: 8 draws of 3 empty the 24-card stock, and the ninth press turns the waste back into a
 * 24-card stock.
 */
package game.menu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SolitaireDrawThreeTest {

  @Test
  public void drawThreeTurnsThreeCardsAndRecyclesTheWaste() throws Exception {
    Menu m = new Menu();
    m.toCarousel();
    m.open(0);
    m.open(2);
    Menu.await(() -> null != m.screen() && 4 == m.screen().getState());
    assertEquals(3, SolitaireScreen.drawCount);
    m.keys(Menu.SOFT_LEFT);
    assertEquals(3, SolitaireScreen.sizes[1]);
    for (int i = 0; i < 7; i++) {
      m.keys(Menu.SOFT_LEFT);
    }
    assertEquals(0, SolitaireScreen.sizes[0]);
    m.keys(Menu.SOFT_LEFT);
    assertEquals(24, SolitaireScreen.sizes[0]);
    assertEquals(0, SolitaireScreen.sizes[1]);
    m.emulator.stop();
  }
}
