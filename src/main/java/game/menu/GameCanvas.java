package game.menu;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import wrapper.WrapperMIDlet;

/**
 * Runs the menu and the game screen from one thread: every tick hands the next key (or 0) to the
 * screen, then the screen's state and the key to the menu, and repaints the screen's dirty
 * rectangle (the whole screen while no game runs). Keys 0-9, * and # and the soft keys come as
 * they are, other keys as their game action.
 */
public final class GameCanvas extends Canvas implements Runnable {

  public static int backKey = Keys.back, softKeyRight = Keys.back;

  public static int selectKey = Keys.select, softKeyLeft = Keys.select;

  public boolean gamePaused = false;

  public String leftSoftkeyLabel = "", rightSoftkeyLabel = "";

  MainMenu menu;

  GameScreen screen;

  private final Vector keys = new Vector();

  private boolean running = true;

  public GameCanvas() {
    setFullScreenMode(true);
    menu = new MainMenu(this);
  }

  public void run() {
    menu.optionsOpen = !GMIDlet.loadRecord(1);
    GMIDlet.loadLanguage();
    menu.setSize(getWidth(), getHeight());
    while (running) {
      long start = System.currentTimeMillis();
      int key = 0;
      synchronized (keys) {
        if (!keys.isEmpty()) {
          key = ((Integer) keys.elementAt(0)).intValue();
          keys.removeElementAt(0);
        }
      }
      try {
        if (null != screen) {
          screen.handleKey(key);
          menu.actionCode = screen.getState();
        }
        menu.handleKey(key);
        GameScreen current = screen;
        if (null == current) {
          repaint();
        } else if (current.isDirty()) {
          repaint(current.getDirtyX(), current.getDirtyY(), current.getDirtyWidth(),
              current.getDirtyHeight());
          current.clearDirty();
        }
        serviceRepaints();
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        Thread.sleep(Math.max(10, 80 - (System.currentTimeMillis() - start)));
      } catch (InterruptedException e) {
      }
    }
  }

  protected void paint(Graphics g) {
    try {
      if (null == screen) {
        MainMenu.drawBackground(g);
      } else {
        screen.paint(g);
      }
      menu.paint(g);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void keyPressed(int code) {
    if (!(48 <= code && code <= 57 || 42 == code || 35 == code || Keys.select == code
        || Keys.back == code)) {
      code = getGameAction(code);
    }
    if (0 != code) {
      synchronized (keys) {
        keys.addElement(new Integer(code));
      }
    }
  }

  protected void hideNotify() {
    if (menu.active) {
      if (isGameActive() && !gamePaused) {
        pauseGame();
      }
      menu.onBack();
    }
  }

  protected void showNotify() {
    if (menu.active && !isGameActive()) {
      menu.onSelect();
    }
  }

  public void setSoftkeyLabels(String left, String right) {
    leftSoftkeyLabel = left;
    rightSoftkeyLabel = right;
  }

  /** game 1 is Solitaire, 2 Sudoku, 3 Mahjong; mode is the list entry the screen starts with. */
  public void startGame(int game, int mode) {
    screen = 1 == game ? (GameScreen) new SolitaireScreen()
        : 2 == game ? (GameScreen) new SudokuScreen() : new MahjongBoard();
    MainMenu.paused = true;
    gamePaused = false;
    screen.initGame(getWidth(), getHeight(), mode);
    menu.transitioning = false;
    // The trial mark of a new game is kept at once: closing the emulator window calls no destroyApp.
    GMIDlet.saveRecord(1);
  }

  public void endGame() {
    if (null != screen) {
      screen.onHide();
    }
    screen = null;
    System.gc();
  }

  public void pauseGame() {
    gamePaused = true;
    screen.pause();
  }

  public void resumeGame() {
    gamePaused = false;
    if (null != screen) {
      screen.resume();
    }
  }

  public boolean isGameActive() {
    return null != screen;
  }

  public void quit() {
    running = false;
    WrapperMIDlet.getInstance().handleNotifyDestroyed();
  }

  public void redraw() {
    repaint();
    serviceRepaints();
  }
}
