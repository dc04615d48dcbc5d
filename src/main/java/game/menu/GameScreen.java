package game.menu;

import javax.microedition.lcdui.Graphics;

/**
 * A game the canvas runs: SudokuScreen, MahjongBoard and SolitaireScreen. The canvas starts it with
 * initGame, hands on every tick's key (0 for none), repaints its dirty rectangle, pauses and resumes
 * it, and calls onHide when the game ends. getState gives 0 init, 1 loading, 3 ready, 4 play, 5 done.
 */
public interface GameScreen {

  void initGame(int width, int height, int mode);

  int getState();

  void handleKey(int key);

  void paint(Graphics graphics);

  void pause();

  void resume();

  void onHide();

  boolean isDirty();

  void clearDirty();

  int getDirtyX();

  int getDirtyY();

  int getDirtyWidth();

  int getDirtyHeight();
}
