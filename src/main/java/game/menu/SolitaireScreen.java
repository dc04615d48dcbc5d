package game.menu;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Solitaire (work in progress: ends at once, back to the menu).
 */
public final class SolitaireScreen implements GameScreen {

  public static void save(DataOutputStream out) {
  }

  public static void load(DataInputStream in) {
  }

  public void initGame(int width, int height, int mode) {
  }

  public int getState() {
    return 5;
  }

  public void handleKey(int key) {
  }

  public void paint(Graphics graphics) {
    MainMenu.drawBackground(graphics);
  }

  public void pause() {
  }

  public void resume() {
  }

  public void onHide() {
  }

  public boolean isDirty() {
    return true;
  }

  public void clearDirty() {
  }

  public int getDirtyX() {
    return 0;
  }

  public int getDirtyY() {
    return 0;
  }

  public int getDirtyWidth() {
    return 240;
  }

  public int getDirtyHeight() {
    return 320;
  }
}
