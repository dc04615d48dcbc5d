/*
 * Runs a MIDP game as one canvas and one worker thread. run() first makes the canvas current and
 * restarts itself on a new thread, then steps through the phases in state2: menu frames of about
 * 70 ms, game setup, and game ticks, until state2 becomes -1. Key presses go straight to the
 * GameLoop during play; otherwise the last one is stored in lastEvent under pauseLock and the
 * frame loop passes it to the current Menu. paint draws by state: game, splash, loading or menu.
 * createScreen builds menus and onMenuAction reacts to their items; options, scores and five save
 * slots share one record store, written by saveSettings and writeSave and read by loadSettings.
 */
package game5;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

/**
 * Most fields are public and many are static, so menus, the game loop and the resource loader read
 * them directly instead of receiving them as arguments.
 */
public class MainCanvas extends Canvas implements Runnable 
{
  /**
   * Set by the constructor. loadText and readText reach the canvas through it, so texts cannot be
   * loaded before a MainCanvas exists.
   */
  public static MainCanvas instance = null;
  /**
   * When the clock passes this time, the menu loop plays sound 0 once and resets it to
   * Long.MAX_VALUE. checkPause sets it one second after the canvas is shown again on a menu with
   * no game running.
   */
  public long deadline = Long.MAX_VALUE;

  public static GMIDlet midlet;
  public static Graphics graphics;
  public static GameLoop gameState;

  public final Display display;
  public Image img_background;
  public int bgColor;
  public byte backgroundRetries;

  public static int screenWidth;
  public static int screenHeight;
  /**
   * Drawing mode read by paint: 1 draws the game, -3 the splash background, -1 the loading screen;
   * any other value draws currentMenu, and showMenu uses 2 for that.
   */
  public int state = -3;

  /**
   * Phase of run(): 1 shows the canvas and starts the thread, 2 initialises, 3 runs menu frames, 4
   * sets up a game, 5 runs the game, and -1 leaves the loop and destroys the app.
   */
  public int state2 = 1;

  public static long startTime;
  /** The level being played, 0 to 13. */
  public static int maxLines;
  /** Fields of a saved game slot (GameLoop.writeState). */
  public static short fontSize;
  public static int lineSpacing;
  /** View mode 2 draws no splash background. */
  public int viewMode;

  /**
   * While set, the '#' that starts code entry and each key typed during entry stop there instead
   * of also acting as normal input.
   */
  public static boolean inputLocked = false;

 /**
  * Collects key codes as chars while a code is being typed; cleared after each completed code.
  */
 private StringBuffer keyBuffer = new StringBuffer(3);
  private boolean needReadCode;

  public static Thread thread;

  /**
   * Last key not sent straight to the game. keyPressed writes it under pauseLock and the menu loop
   * takes and clears it, so only the latest key between two frames is seen. In the game loop, -7
   * here opens the pause menu.
   */
  public int lastEvent;
  /**
   * showNotify sets pauseStartTime to the time the canvas became visible. hideNotify sets
   * pauseEndTime and clears pauseStartTime, which is what checkPause waits on.
   */
  public long pauseStartTime;
  public long pauseEndTime;

  public int menuOffset;
 /**
  * Menus with flag 8192 are painted while holding this lock.
  */
 private final Object displayLock = new Object();
  /**
   * Guards lastEvent. It is also the monitor the frame loop and checkPause wait on.
   */
  private final Object pauseLock = new Object();
  public static int btdx;
  public static int btdy;
  public static boolean clockFormat;
  public static int bh;

 public Menu currentMenu;
  public Menu menuMain;
  public Menu menuPause;
  public Menu menuSave;
  public Menu menuLoad;
  public Menu menuAbout;

  public MenuItem menuItem_New;
  public MenuItem mitm_continue;
  public MenuItem mitm_types;
  public MenuItem mitm_speed;
  public MenuItem mitm_language;
  public MenuItem mitm_name;
  public MenuItem mitm_help;
  public MenuItem mitm_record;
  public MenuItem mitm_save;
  public MenuItem mitm_back;
  public MenuItem mitm_loadGame;
  public MenuItem mitm_exit;
  public MenuItem mitm_sound;
  public MenuItem mitm_about;
  public MenuItem mitm_resume;
  /**
   * Items of the open slot menu, indexed by slot number, with null for slots that cannot be
   * picked. showMenu clears the array when any other menu is shown.
   */
  private MenuItem[] slotItems;

  /**
   * Bits 0 and 1 hold the volume level 0 to 3, read with getFlag(3); bit 2 is the on/off option
   * set through setFlag(4, ...).
   */
  public static byte opt_bitmask;
  public static String[] texts;
  /**
   * Count of languages whose text file opened; loadLanguages moves those codes to the front of
   * lang_e.
   */
  public static byte lang_n;
  /**
   * Index into lang_e of the current language; -1 means none has been chosen yet.
   */
  public static byte langFlg;
  public static String[] lang_e;

  /**
   * Portal address resolved from the lang resource; the main menu gets an extra item only when it
   * is non-null.
   */
  public static String menuURL;
  /**
   * Five save slots holding bytes from GameLoop.writeState; null marks an empty slot.
   */
  public static byte[][] slotData = new byte[5][];
  /**
   * Five best times in tenths of a second; the first zero entry ends the list.
   */
  public static int[] records;
  public static String[] recNames;

  /**
   * Cleared by repaintScreen and set by paint, so paint draws once per request and
   * system-triggered repaints draw nothing.
   */
  private static boolean displayUpdateDone = true;
  public MenuItem mitm_exit2;
  public static String demo_s_w;
  public static boolean demo_loc_bo;
  public static String demo_s_www;

  static {
        byte[] menuColors = {25, 50, 80};
        // The value 5 sets volume level 1 and turns on the bit-2 option, until loadSettings
        // replaces it.
        opt_bitmask = 5;
        langFlg = -1;
  }

  /**
   * Registers this canvas as the shared instance and as Menu.display. The Display is taken from
   * the WrapperMIDlet instance, not from aMIDlet.
   */
  public MainCanvas(GMIDlet aMIDlet) {
    midlet = aMIDlet;
    display = Display.getDisplay(WrapperMIDlet.getInstance());
    instance = this;
    Menu.display = this;
    langFlg = -1;
  }

  /**
   * Runs run() on the caller's thread. With state2 at 1, that call makes the canvas current,
   * starts the worker thread and returns at once.
   */
  public final void startLoop() {
    run();
  }

  /**
   * All static Graphics references are replaced with the one passed in before drawing, because the
   * game and the resource code draw through their own copies.
   */
  public final void paint(Graphics graphics) {
    // only draw once per requested repaint
    if (!displayUpdateDone) {
      displayUpdateDone = true;
      MainCanvas.graphics = graphics;
      GMIDlet.g = graphics;
      Resources.g = graphics;
      GameLoop.graphics = graphics;
      if (state == 1) {
        gameState.render();
      } else if (state == -3) {
        drawBackground();
      } else if (state == -1) {
        drawLoading();
      } else if (currentMenu != null) {
        fillScreen();
        // Flag 8192 is set by the settings screen when it includes the language item; such menus
        // are painted under displayLock.
        if ((currentMenu.flags & 8192) != 0) {
          synchronized (displayLock) {
            currentMenu.paint(GMIDlet.g);
          }
        } else {
          currentMenu.paint(graphics);
        }
      }
      btd();
    }
  }

  /**
   * Fills the screen with bgColor and, if an image was loaded, centres it on the screen; anchor 3
   * is HCENTER | VCENTER.
   */
  public void drawBackground() {
    int w = getWidth();
    int h = getHeight();
    graphics.setColor(bgColor);
    graphics.fillRect(0, 0, w, h);
    int centerX = w / 2;
    int centerY = h / 2;
    if (img_background != null) {
      graphics.drawImage(img_background, centerX, centerY, 3);
    }
  }

  public void fillScreen() {
    GMIDlet.g.setColor(0x505000);
    GMIDlet.g.fillRect(0, 0, screenWidth, screenHeight);
  }

  public void btd() {
  }

  /**
   * Draws a highlight bar behind the selected item, but only on menus with flag 65536, which the
   * language screen sets. The bar begins 2 px above the item, is the item height plus 2 tall, and
   * is inset 4 px on each side.
   */
  public void drawFocus(Graphics graphics, int anchor, Menu menu, MenuItem selectedItem, boolean isFocused) {
        if ((menu.flags & 65536) != 0 && isFocused) {
            int offsetX = 0;
            int savedColor = graphics.getColor();
            int focusHeight = selectedItem.getHeight() + 2;

            // horizontally centred anchor
            if ((anchor & 1) != 0) {
                // Anchor bit 1 is HCENTER, so x is measured from the screen centre and the box
                // starts half a screen to the left. With screenWidth 240, offsetX is -120 and the box is
                // 232 wide.
                offsetX = 0 - (screenWidth >> 1);
            }

            graphics.setColor(0x27543B);
            graphics.fillRect(offsetX + 4, selectedItem.y - 2, screenWidth - 8, focusHeight);
            graphics.setColor(0x4D996D);
            graphics.drawRect(offsetX + 4, selectedItem.y - 2, screenWidth - 8, focusHeight);
            graphics.setColor(savedColor);
        }
  }

  public void drawLoading() {
  }

  /**
   * Builds the path from the retry count: with backgroundRetries 0 it reads "/i/br0" through
   * GMIDlet.readImage. Any read error is swallowed and leaves img_background as it was.
   */
  public final void loadBackground() {
    try {
            Class<?> thisClass = getClass();
            String bgImagePath = "/br" + backgroundRetries;

      if (bgImagePath.startsWith("/")) {
        bgImagePath = "/i" + bgImagePath;
      } else {
        bgImagePath = "/i/" + bgImagePath;
      }

      System.out.println(bgImagePath);
      DataInputStream inputStream = new DataInputStream(thisClass.getResourceAsStream(bgImagePath));
      img_background = GMIDlet.readImage(inputStream, -1);
      inputStream.close();
    } catch (Exception e) {
    }
  }

  /**
   * In splash mode it waits (backgroundRetries + 1) * 1500 ms; with 0 retries that is 1500 ms.
   * Returns true only while in loading mode.
   */
  public final boolean checkTimeout(long loadStartTime) {
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - loadStartTime;
        long maxWaitTime = (backgroundRetries + 1) * 1500;

    if (state == -3 && elapsedTime > maxWaitTime) {
      // The first timeout raises the count from 0 to 1, so the splash ends: state goes to menu
      // mode if the main menu exists and to loading mode if not, and the image is released.
      backgroundRetries++;
      if (backgroundRetries >= 1) {
        if (menuMain != null) {
          state = 2;
        } else {
          state = -1;
        }
        img_background = null;
      } else {
        loadBackground();
      }
      repaintScreen();
      return false;
    } else if (state == -1) {
      // Leaves loading mode once menuMain has been built; until then it redraws the loading screen
      // on each call.
      if (menuMain != null) {
        state = 2;
      } else {
        repaintScreen();
      }
      return true;
    } else {
      return false;
    }
  }

  public void onInit() {
  }

  public final void showNotify() {
    pauseStartTime = System.currentTimeMillis();
  }

  /**
   * Marks a pause for checkPause and clears pauseStartTime so that checkPause blocks until
   * showNotify runs. It also cancels any pending deadline sound, stops sound and pauses a running
   * game.
   */
  public final void hideNotify() {
    pauseEndTime = System.currentTimeMillis();
    pauseStartTime = 0L;
    deadline = Long.MAX_VALUE;
    SoundManager.stopSound();
    if (gameState != null) {
      gameState.pauseGame();
    }
  }

  /**
   * serviceRepaints blocks until paint has run, so each call draws exactly one frame on the
   * calling thread.
   */
  public final void repaintScreen() {
    displayUpdateDone = false;
    repaint();
    serviceRepaints();
  }

  public final void run() {
        screenWidth = getWidth();
	screenHeight = getHeight();

        while (state2 != -1) {
            switch (state2) {
            case 1:
                if (display.getCurrent() != this) {
		   display.setCurrent(this);
                }
                state2 = 2;
                // The new thread enters run() again and resumes at phase 2, while this call
                // returns.
                thread = new Thread(this);
                thread.start();
                return;
            case 2:
                // Clears the volume bits of opt_bitmask and stops sound before onInit.
                setFlag(3, 0);
                onInit();
                state2 = 3;
                continue;
            case 3:
                while (state2 == 3) {
                    checkPause();
                    long frameStartTime = System.currentTimeMillis();
                    if (frameStartTime > deadline) {
                        deadline = Long.MAX_VALUE;
                        SoundManager.playSound(0);
                    }
                    // Each key is handled once: it is taken and cleared, copied to
                    // GameScreen.lastKey, then passed to the current menu.
                    int event;
                    // The key is read and cleared in one step under pauseLock so that a key
                    // pressed at the same moment is not lost between the two steps.
                    synchronized (pauseLock) {
                        event = lastEvent;
                        lastEvent = 0;
                    }
                    GameScreen.lastKey = event;
                    if (event != 0) {
                        sendEvent(event);
                    }
                    repaintScreen();
                    long frameTime = System.currentTimeMillis() - frameStartTime;
                    Thread.yield();
                    // keep roughly 70 ms per frame
                    if (frameTime < 70L) {
                        synchronized (pauseLock) {
                            try {
                                pauseLock.wait(70L - frameTime);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
                continue;
            case 4:
                MainCanvas.gameState.initGame();
                state2 = 5;
                continue;
            case 5:
                while (state2 == 5) {
                    boolean paused = checkPause();
                    // Ticks go on unless checkPause reported a pause or key -7 is pending. A
                    // pending -7 is ignored while a transition is pending or the game has
                    // finished.
                    if (!paused && (lastEvent != -7 || GameLoop.transitionPending || GameLoop.finished)) {
                        // A true result ends the game: its scenes are disposed, gameState is
                        // dropped, and the thread goes back to menu frames.
                        if (MainCanvas.gameState.tick()) {
                            MainCanvas.gameState.disposeScenes();
                            MainCanvas.gameState = null;
                            state2 = 3;
                            break;
                        }
                        continue;
                    }
                    GameScreen.fadeHold = false;
                    // lastEvent is cleared so the -7 that opened the pause menu is not also
                    // delivered to it. Sound is stopped here only for the key path, because
                    // hideNotify already stopped it on a pause.
                    lastEvent = 0;
                    state2 = 3;
                    MainCanvas.gameState.pauseGame();
                    menuPause.resetSelection();
                    showMenu(menuPause);
                    if (!paused) {
                        SoundManager.stopSound();
                    }
                    break;
                }
                continue;
            default:
                continue;
            }
        }
        // Reached only after state2 becomes -1.
        SoundManager.stopSound();
        WrapperMIDlet.getInstance().handleNotifyDestroyed();
  }

  public final void sendEvent(int event) {
    if (currentMenu != null) {
      currentMenu.handleKey(event);
    }
  }

  public void codeEntered(String password) {
  }

  /**
   * '#' (35) starts code entry without being stored. Later keys are appended until ten chars or a
   * '*' (42). Example: #, 1, 2, * gives "12*", which is passed to codeEntered unless it equals the
   * fixed string compared below.
   */
  public final void keyPressed(int keyCode) {
    // '#' starts code entry, '*' or ten keys end it
    if (needReadCode) {
      keyBuffer.append((char)keyCode);
      if (keyBuffer.length() == 10 || keyCode == 42) {
        String code = keyBuffer.toString();
        if (!code.equals("57*")) {
          codeEntered(code);
        }

        keyBuffer.setLength(0);
        needReadCode = false;
      }

      if (inputLocked) {
        return;
      }
    } else if (keyCode == 35) {
      needReadCode = true;
      if (inputLocked) {
        return;
      }
    }

    // During play every key except -7 goes straight to the game. -7 and all menu keys are queued
    // for the frame loop.
    if (state == 1 && keyCode != -7) {
      gameState.pressKey(keyCode);
      return;
    }

    synchronized (pauseLock) {
      lastEvent = keyCode;
    }
  }

  public final void keyReleased(int i) {
    if (this.state == 1) {
      gameState.releaseKey(i);
    }

  }

  public void saveOptions(DataOutputStream data) throws Exception {
  }

  /**
   * Called by loadText after the string table is read, with the stream placed just after it. The
   * base version rebuilds the volume labels from the new texts.
   */
  public void readText(DataInputStream aInputStream) {
    // Rebuilds the volume labels from the newly loaded texts, since mitm_types was built with the
    // previous language's text.
    if (MainCanvas.instance.mitm_types != null) {
            MainCanvas.instance.mitm_types.data = new String[]{texts[22], "II", "IIII", "IIIIII"};
    }
  }

  /**
   * Record layout: option bits byte, language byte, subclass options, then the keys, slots and
   * scores written by writeSave. Any failure is silently dropped.
   */
  public final void saveSettings() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(150);
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            dataOutputStream.writeByte(opt_bitmask);
            dataOutputStream.writeByte(langFlg);
            this.saveOptions(dataOutputStream);
            writeSave(dataOutputStream, outputStream, true);
        } catch (Exception e) {
        }
  }

  /**
   * Mask 3 returns the volume level 0 to 3; other masks return 1 if any masked bit is set. With
   * opt_bitmask 5, getFlag(3) is 1 and getFlag(4) is 1.
   */
  public static final int getFlag(int mask) {
    if (mask == 3) {
      return mask & opt_bitmask;
    } else {
      return (mask & opt_bitmask) > 0 ? 1 : 0;
    }
  }

  /**
   * For masks other than 3, any nonzero value becomes -1 so that exactly the mask bits are set.
   * Example: from 5, setFlag(4, 0) gives 1 and setFlag(3, 2) gives 6. Volume 0 stops sound;
   * otherwise the volume is applied, and when sound was off and no game runs, sound 0 starts.
   */
  public static final void setFlag(int mask, int value) {
        int previousSoundState = (opt_bitmask & 3) == 0 ? 1 : 0;
        if (mask != 3 && value != 0) {
            value = -1;
        }
        opt_bitmask = (byte) (~mask & opt_bitmask | mask & value);
        if (mask == 3) {
            if (value == 0) {
                SoundManager.stopSound();
                return;
            }
            SoundManager.setVolume(value);
            if (gameState == null && previousSoundState != 0) {
                SoundManager.playSound(0);
            }
        }
  }

  /**
   * Shows the language picker when asked and there is more than one language; otherwise it loads
   * resources and shows screen 23.
   */
  public final void showStartMenu(boolean flag) {
    if (flag && lang_n > 1) {
      showMenu(createScreen(7, null));
      return;
    }
    Resources.loadResources(this.getClass());
    showMenu(createScreen(23, null));
  }

  /**
   * Returns null for ids with no case. Screens 2, 6, 7 and 8 use menuMain.width and screen 3 uses
   * mitm_types, so screen 4 must be built before any of them.
   */
  public Menu createScreen(int id, Menu backMenu) {
    Menu screen = null;

    switch (id) {
      case 1:
        screen = new Menu(getWidth() - 10, getHeight(), 0, -1);
        screen.textAnchor = 5;
        screen.centerX = screen.width / 2;

        screen.addEntryWithIcon(2, 30, null);
        if (menuItem_New == null) {
                menuItem_New = new MenuItem(0, 23);
        }
        screen.owner = menuItem_New;
        screen.rightSoftKey = new MenuItem(3, 24, backMenu);
        screen.listener = this;
        screen.resetSelection();
        break;

      case 2:
        screen = new Menu(getWidth() - 90, getHeight(), 0, -1);
        screen.textAnchor = 17;
        // Confirmation screen: the owner item carries action 6, which ends the game, and the back
        // key returns to the pause menu.
        screen.centerX = menuMain.width >> 1;
        screen.offsetY += 34;

        screen.addEntryWithStyle(2, texts[40], 3);
        if (mitm_continue == null) {
          mitm_continue = new MenuItem(0, 23, menuMain);
                mitm_continue.action = 6;
                mitm_continue.align = 10;
        }
        screen.owner = mitm_continue;
        screen.rightSoftKey = new MenuItem(3, 24, menuPause);
        screen.rightSoftKey.align = 11;
        screen.listener = this;
        screen.resetSelection();
        break;

      case 3:
        screen = new Menu(getWidth() - 10, getHeight(), 0, -1);
        screen.offsetY = menuOffset + 6;

        // The volume item opens on the current level. The language item is added only with no game
        // running and more than one language, and in that case the menu also gets flag 8192.
        mitm_types.valueIndex = getFlag(3);
        screen.addItemAt(mitm_types, mitm_types.action);
        if (gameState == null && lang_n > 1) {
          mitm_language.valueIndex = langFlg;
          mitm_language.y = 0;
          screen.addItemAt(mitm_language, mitm_language.action);
          screen.flags |= 8192;
        }

        screen.owner = new MenuItem(4, null, GMIDlet.images[13]);
        screen.owner.style = 16;
        // The back item carries action 11, so leaving this screen saves the settings.
        mitm_name = new MenuItem(3, 14, backMenu);
        mitm_name.action = 11;
        screen.rightSoftKey = mitm_name;
        screen.rightSoftKey.align = 12;

        screen.listener = this;
        screen.resetSelection();
      break;

      case 4:
        // Also creates the shared items used by the pause and settings screens, and builds the
        // pause menu through case 6. Building this screen again replaces all of them.
        menuMain = new Menu(getWidth() - 10, getHeight(), 0, -1);
        menuMain.flags |= 1;
        menuMain.textAnchor = 17;
        menuMain.centerX = (menuMain.width >> 1) + 5;
        mitm_record = new MenuItem(0, 26);
        mitm_save = new MenuItem(0, 27);
        mitm_loadGame = new MenuItem(0, 6);
        mitm_loadGame.action = 15;
        mitm_help = new MenuItem(0, 29);
        mitm_help.action = 1;
        MenuItem playItem = new MenuItem(0, 4);
        menuMain.addItemAt(playItem, 12);
        MenuItem gameItem = new MenuItem(0, 28);
        menuMain.addItemAt(gameItem, 3);
        if (menuURL != null) {
          MenuItem portalItem = new MenuItem(0, 42);
          menuMain.addItemAt(portalItem, 18);
        }
        mitm_about = new MenuItem(0, 3);
        menuMain.addItemAt(mitm_about, 7);
        mitm_exit = new MenuItem(0, 7);
        menuMain.addItemAt(mitm_exit, 13);
        MenuItem infoItem = new MenuItem(0, 8);
        menuMain.addItemAt(infoItem, 14);
        MenuItem quitItem = new MenuItem(0, 1);
        menuMain.addItemAt(quitItem, 4);
        menuMain.owner = new MenuItem(4, null, GMIDlet.images[10]);
        menuMain.owner.style = 15;
        menuMain.resetSelection();
        menuMain.listener = this;

        int[] onOffIds = {22, 21};
        // Volume labels for levels 0..3: texts[22] for level 0, then bars. texts must already be
        // loaded.
        mitm_types = new MenuItem(0, -1, new String[]{texts[22], "II", "IIII", "IIIIII"});
        mitm_types.style = 18;
        mitm_types.action = 8;
        mitm_speed = new MenuItem(0, onOffIds, null);
        mitm_speed.style = 19;
        mitm_speed.action = 9;
        // One choice per available language, all using text id 12.
        if (lang_n > 1) {
          int[] langIds = new int[lang_n];
          for (int i = 0; i < lang_n; i++) {
            langIds[i] = 12;
          }
          mitm_language = new MenuItem(0, langIds, null);
          mitm_language.style = 11;
          mitm_language.action = 10;
        }
        mitm_resume = new MenuItem(0, 17);
        new MenuItem(0, 5);
        mitm_sound = new MenuItem(0, 13);
        mitm_back = new MenuItem(3, 2, menuMain);
        // The pause menu is built here because it reuses mitm_resume, mitm_about, mitm_exit and
        // mitm_sound, which have just been created.
        createScreen(6, null);
        screen = menuMain;
        menuMain.resetSelection();
      break;

      case 6:
        menuPause = new Menu(getWidth() - 10, getHeight(), 0, -1);
        menuPause.flags |= 1;
        menuPause.textAnchor = 17;
        menuPause.centerX = (menuMain.width >> 1) + 5;

        menuPause.addItemAt(mitm_resume, 16);
        menuPause.addItem(mitm_about);
        menuPause.addItem(mitm_exit);
        menuPause.addItemAt(mitm_sound, 5);

        menuPause.owner = new MenuItem(4, null, GMIDlet.images[10]);
        menuPause.owner.style = 15;
        menuPause.resetSelection();
        menuPause.listener = this;
        screen = menuPause;
      break;

      case 8:
        // Portal confirmation: the owner item's action 19 opens menuURL and then quits.
        screen = new Menu(getWidth() - 10, getHeight(), -1, -1);
        screen.textAnchor = 17;
        screen.flags = 256;
        screen.centerX = (menuMain.width >> 1) + 5;
        screen.offsetY = 34;

              screen.addEntry(2, texts[43]);
        screen.owner = new MenuItem(0, 23, menuMain);
              screen.owner.align = 10;
              screen.owner.action = 19;
              screen.rightSoftKey = new MenuItem(3, 24, menuMain);
              screen.rightSoftKey.align = 11;
              screen.resetSelection();
              screen.listener = this;
      break;

      case 7:
        // One image entry per language, read from "/i/lp__" plus the code, with action 20 + i, so
        // picking the entry for lang_e[2] runs action 22. Flag 65536 turns on drawFocus.
        screen = new Menu(getWidth() - 10, getHeight(), 0, -1);
        screen.textAnchor = 17;
        screen.centerX = (menuMain.width >> 1) + 5;
        screen.flags |= 65536;
        screen.offsetY = 34;
        MenuItem menuItem = null;

        for (int i = 0; i < lang_e.length; i++) {
          try {
                Class<?> thisClass = this.getClass();
                String imagePath = "/lp__" + lang_e[i];
            if (imagePath.startsWith("/")) {
              imagePath = "/i" + imagePath;
            } else {
              imagePath = "/i/" + imagePath;
            }

            System.out.println(imagePath);

            DataInputStream inputStream = new DataInputStream(thisClass.getResourceAsStream(imagePath));
            // Each image resource is a short length followed by that many bytes of encoded image.
            // An entry that fails to load is skipped with a message, and the actions of the others
            // keep their index.
            short bufferSize = inputStream.readShort();
            byte[] imageData = new byte[bufferSize];
            inputStream.readFully(imageData);
            inputStream.close();
            Image image = Image.createImage(imageData, 0, bufferSize);

                  menuItem = screen.addEntry(0, image);
              menuItem.action = 20 + i;
          } catch (Exception e) {
            System.out.println("language picture read error:" + lang_e[i]);
          }
        }

        try {
                Class<?> thisClass = this.getClass();
                String imagePath = "/lpok";
          if (imagePath.startsWith("/")) {
            imagePath = "/i" + imagePath;
          } else {
            imagePath = "/i/" + imagePath;
          }

          System.out.println(imagePath);
          DataInputStream inputStream = new DataInputStream(thisClass.getResourceAsStream(imagePath));
          byte[] imageData = new byte[inputStream.readShort()];
          inputStream.readFully(imageData);
          inputStream.close();
          Image image = Image.createImage(imageData, 0, imageData.length);

          menuItem = new MenuItem(4, null, image);
        } catch (Exception e) {
          System.out.println("language picture read error: lpok");
        }

        // If "lpok" cannot be read, menuItem still holds the last language entry added, and that
        // entry is styled and set as the owner.
        menuItem.style = 15;
        screen.owner = menuItem;

        screen.resetSelection();
        screen.listener = this;

        break;

      default:
        break;
    }

    return screen;
  }

  /**
   * First switches on the item's action, then checks the item's identity against the slot items
   * and mitm_exit2. Actions without a return also go through those later checks.
   */
  public void onMenuAction(MenuItem menuItem, Menu menu) {
    if (menuItem == null) {
      return;
    }

    switch (menuItem.action) {
      case 1:
        showMenu(createScreen(1, menu));
        break;

    case 2:
            // initScores replaces both score arrays with empty ones and saveSettings stores them,
            // so this clears the saved scores before showing the empty list.
            initScores();
            saveSettings();

            Menu recordsMenu = createScoresScreen(-1);
            recordsMenu.rightSoftKey = new MenuItem(3, 14, menuMain);
            recordsMenu.owner = null;
            showMenu(recordsMenu);
            break;

      case 4:
        showMenu(createScreen(24, menuMain));
        break;

      case 5:
        showMenu(createScreen(2, menu));
        break;

      case 6:
        // Ends the running game. The main menu is shown before gameState is released.
        mitm_continue = null;
        showMenu(menuMain);
        gameState.disposeScenes();
        gameState = null;
        break;

      case 7:
        showMenu(createScreen(3, menu));
        break;

      case 8:
        setFlag(3, mitm_types.valueIndex);
        break;

      case 9:
        setFlag(4, mitm_speed.valueIndex);
        break;

      case 10:
        if (lang_n > 1) {
          // The language changes at once while the settings screen is open. It is saved only when
          // that screen is left through action 11.
          langFlg = (byte)mitm_language.valueIndex;

          loadText();
          Resources.loadResources(this.getClass());
          currentMenu.updateLabels();
          onLanguageChanged();
        }
        break;

      case 11:
        mitm_name = null;
        GameScreen.currentMenu = createScreen(10, menuMain);
        saveSettings();
        break;

      case 13:
        showText(4, menu);
        break;

      case 14:
        showText(5, menu);
        break;

      case 16:
        // showMenu(null) switches to game drawing and unpauses, and phase 5 restarts the tick
        // loop.
        showMenu(null);
        state2 = 5;
        SoundManager.playSound(1);
        break;
      case 18:
        showMenu(createScreen(8, menu));
        break;


      case 19:
              try {
                  // A failed platform request is ignored and the app is destroyed anyway.
                  WrapperMIDlet.getInstance().handlePlatformRequest(menuURL);
              } catch (Exception e) {
              }
              MainCanvas.midlet.destroyApp(true);
        return;

      default:
        break;
    }

      // language picked in the language selection screen
      if (menuItem.action >= 20 && menu != null && (menu.flags & 65536) != 0 && lang_n > 1) {
          int langIndex = menuItem.action - 20;
          langFlg = (byte)langIndex;
          GMIDlet.images[7] = null;
          loadText();
          Resources.loadResources(this.getClass());
          onLanguageChanged();
          saveSettings();
          showMenu(createScreen(23, null));
      }

    // mitm_record opens a slot menu for restoring a game (menuSave) and mitm_save one for writing
    // a game (menuLoad). Items of type 3 are back keys and are left out of the slot branches.
    if (menuItem == mitm_record) {
      menuSave = createSlotsMenu(true, menu);
      showMenu(menuSave);
    } else if (menuItem == mitm_save) {
      menuLoad = createSlotsMenu(false, menu);
      showMenu(menuLoad);
    } else if (menuSave != null && menu == menuSave && menuItem.action != 15 && menuItem.type != 3) {
      int slotIndex = 0;
      // Finds the slot number by matching the picked item against slotItems.
      for (; menuItem != slotItems[slotIndex]; ++slotIndex) {
      }

      if (menuItem != null) {
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(slotData[slotIndex]));
        try {
                  GameLoop.readState(inputStream);
        } catch (Exception e) {
        } finally {
          try {
            inputStream.close();
          } catch (IOException e) {
          }

        }

        // Action 15 is excluded from this branch, so dispatching mitm_loadGame here does not come
        // back into the slot code.
        onMenuAction(mitm_loadGame, menu);
      }
    } else if (menuLoad != null && menu == menuLoad && menuItem.type != 3) {
      int slotIndex = 0;
      for (; menuItem != slotItems[slotIndex]; ++slotIndex) {
      }

      if (menuItem != null) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
          GameLoop.writeState(dataOutputStream);
          // Writes the current game into the slot and stores all slots. It then returns to the
          // menu that the back key points at, giving that menu mitm_back as its back key.
          slotData[slotIndex] = byteArrayOutputStream.toByteArray();
        } catch (IOException e1) {
        } finally {
          try {
            dataOutputStream.close();
          } catch (IOException e) {
          }

        }

        saveSettings();
        Menu previousMenu = (Menu) menu.rightSoftKey.data;
        previousMenu.rightSoftKey = mitm_back;
        showMenu(previousMenu);
      }
    }

    // Demo exit item: opens the demo address and quits even if that request fails.
    if (menuItem == mitm_exit2) {
      try {
        WrapperMIDlet.getInstance().handlePlatformRequest(demo_s_www);
      } catch (Exception e) {
      }

      MainCanvas.midlet.destroyApp(true);
      return;
    }
  }

  public void onLanguageChanged() {
  }

  /**
   * A null menu means "return to the game": state 1 and gameState.unpause(), so a game must exist.
   * slotItems survives only while a slot menu is shown.
   */
  public final void showMenu(Menu menu) {
    if (menu != menuSave && menu != menuLoad) {
      slotItems = null;
    }

    if (menu != null) {
      currentMenu = menu;
      // Loading mode moves to menu mode only for the main or about menu; game mode moves to menu
      // mode for any menu.
      if (state == -1 && (menu == menuMain || menu == menuAbout) || state == 1) {
        state = 2;
      }

      currentMenu.updateLabels();
      // Showing menuSave clears menuLoad, and showing any other menu clears menuSave, so
      // onMenuAction's slot branches only act for the slot menu that is open.
      if (menu != menuSave) {
        menuSave = null;
      } else if (menu != menuLoad) {
        menuLoad = null;
      }

      if (menu == menuMain) {
        menuMain.resetSelection();
        SoundManager.playSound(0);
      }
    } else {
      Menu.animationThread = null;
      state = 1;
      gameState.unpause();
    }

  }

  /**
   * With clockFormat set, 754 tenths gives 75 s and is shown as "1:15:4"; otherwise it is shown as
   * "754".
   */
  public static final String formatTime(final int timeInTenths) {
        if (clockFormat) {
            final int seconds = timeInTenths / 10;
            return (seconds / 60) + ":" + ((seconds % 60) < 10 ? "0" : "") + (seconds % 60) + ":" + (timeInTenths % 10);
        } else {
            return Long.toString(timeInTenths);
        }
  }

  /**
   * Shows text 33 when there are no records. Otherwise each record up to the first zero becomes
   * "rank: name time", wrapped to the menu width.
   */
  public final Menu createScoresScreen(int aType) {
        final Menu menu = new Menu(this.getWidth() - 10, this.getHeight(), 0, 28);
        if (records[0] == 0) {
            menu.addEntryWithIcon(1, 33, null);
        } else {
            for (int i = 0; i < 5 && records[i] != 0; i++) {
                final String recordName = recNames[i];
                final String recordLine = (i + 1) + ": " + ((recordName != null) ? recordName : "") + " " + formatTime(records[i]);
                final String[] lines = Menu.wrapText(recordLine, menu.width, 0);
                for (int j = 0; j < lines.length; ++j) {
                    menu.addEntry(1, lines[j]);
                }
            }
        }
        menu.resetSelection();
        menu.listener = this;
        return menu;
  }

  /**
   * Reads each slot's header with GameLoop.readHeader. When restoring, only slots whose header
   * returns 1 can be picked and empty slots are hidden; when writing, every slot can be picked and
   * empty ones show text 20. A read error stops the loop early.
   */
  public final Menu createSlotsMenu(final boolean screenMode, final Menu backItem) {
    final Menu menu = new Menu(this.getWidth() - 10, this.getHeight(), 0, screenMode ? 26 : 27);
    try {
      slotItems = new MenuItem[5];
      int validSavesCount = 0;
      for (int i = 0; i < 5; ++i) {
        if (slotData[i] != null) {
          final String[] saveInfo = new String[2];
          final DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(slotData[i]));
          final int mapIndex = GameLoop.readHeader(inputStream, saveInfo);
          inputStream.close();
          ++validSavesCount;
          if (!screenMode || mapIndex == 1) {
            slotItems[i] = menu.addEntry(8, saveInfo);
            slotItems[i].offset = 0;
          } else {
            menu.addEntry(2, saveInfo);
          }
        } else if (!screenMode) {
          slotItems[i] = menu.addEntryWithIcon(0, 20, null);
        }
      }
      // When restoring with no saved slots at all, a text-20 line is shown instead.
      if (screenMode && validSavesCount == 0) {
        menu.addEntryWithIcon(1, 20, null);
      }
      ((MenuItem) menu.items.elementAt(0)).y = 0;
    } catch (IOException e) {
    }
    menu.rightSoftKey = new MenuItem(3, 14, backItem);
    menu.resetSelection();
    menu.listener = this;
    return menu;
  }

  /**
   * Returns true once per hideNotify, after polling every 100 ms until showNotify has set
   * pauseStartTime. If the canvas returns to the menu with no game, sound 0 is scheduled one
   * second later.
   */
  public final boolean checkPause() {
    if (pauseEndTime > 0L) {
      pauseEndTime = 0L;

      while (pauseStartTime <= 0L) {
        synchronized (pauseLock) {
          try {
            pauseLock.wait(100L);
          } catch (InterruptedException ex) { }
        }
      }

      if (state == 2 && gameState == null) {
        deadline = pauseStartTime + 1000L;
      }

      return true;
    } else {
      return false;
    }
  }

  public static final String[] readStringArray(DataInputStream dot)
    throws IOException
  {
    // Format: a short count, then that many UTF strings.
    final String[] array = new String[dot.readShort()];
    for (int i = 0; i < array.length; ++i) {
      array[i] = dot.readUTF();
    }
    return array;
  }

  /**
   * The text file starts with a short count and that many UTF strings for texts, followed by data
   * that readText consumes. A failed load, including langFlg -1 which indexes out of range,
   * retries with language 0. If language 0 itself fails, the recursion stops and texts stays null.
   */
  public static final synchronized void loadText() {
        try {
      final Class<?> thisClass = MainCanvas.instance.getClass();
      String textResourceName = "/text__" + MainCanvas.lang_e[MainCanvas.langFlg] + ".txt";
            if (textResourceName.startsWith("/")) {
                textResourceName = "/i" + textResourceName;
            } else {
                textResourceName = "/i/" + textResourceName;
      }
      System.out.println(textResourceName);
      final DataInputStream in = new DataInputStream(thisClass.getResourceAsStream(textResourceName));
      // texts is cleared first, so a failed read leaves it null before the fallback runs.
      MainCanvas.texts = null;
      MainCanvas.texts = readStringArray(in);
      MainCanvas.instance.readText(in);
      in.close();
    } catch (Exception e) {
      // fall back to the first language
      if (MainCanvas.langFlg != 0) {
        MainCanvas.langFlg = 0;
        loadText();
      }
    }
  }

  /**
   * Returns true only when no language was stored (langFlg below 0) and more than one language is
   * available; that case also sets langFlg to 0. Reading ends with the end-of-stream exception, so
   * the normal result comes from the catch block.
   */
  public final boolean loadLanguages() {
        final Class<?> thisClass = this.getClass();
    String langFileName = "/lang";

        if (langFileName.startsWith("/")) {
            langFileName = "/i" + langFileName;
        } else {
            langFileName = "/i/" + langFileName;
        }

    System.out.println(langFileName);
    final DataInputStream langIn = new DataInputStream(thisClass.getResourceAsStream(langFileName));
    try {
      MainCanvas.lang_e = GMIDlet.readStrings(langIn);
      MainCanvas.lang_n = 0;

      // keep only languages that have a text file
        for (int n = 0; n < MainCanvas.lang_e.length; ++n) {
        try {
                    String textFileName = "/text__" + MainCanvas.lang_e[n] + ".txt";

            if (textFileName.startsWith("/")) {
              textFileName = "/i" + textFileName;
            } else {
              textFileName = "/i/" + textFileName;
            }

            System.out.println(textFileName);

            // A missing file gives a null stream. Closing the DataInputStream then throws, and the
            // language is dropped.
            DataInputStream textIn = new DataInputStream(thisClass.getResourceAsStream(textFileName));
            textIn.close();

            System.gc();
        } catch (Exception e) {
          MainCanvas.lang_e[n] = null;
          continue;
        }
        // Compacts the list in place: codes a, b, c with b missing become a, c, c with lang_n 2,
        // and entries at or past lang_n are stale.
        MainCanvas.lang_e[MainCanvas.lang_n++] = MainCanvas.lang_e[n];
      }
            // read key/value entries until the end of the stream
            while (true) {
                String key = langIn.readUTF();
            // A "portalURL" key is followed by its value; "demo" has no value and only sets the
            // demo flag.
            if ("portalURL".equals(key)) {
              menuURL = resolveUrl(langIn.readUTF());
            }
            if ("demo".equals(key)) {
              demo_loc_bo = true;
            }
            }
    } catch (Exception e) {
            if (MainCanvas.langFlg < 0) {
        MainCanvas.langFlg = 0;

        if (MainCanvas.lang_n > 1) {
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    } finally {
      try {
        langIn.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * After the string table read by loadText, the text file holds further blocks, each a short
   * count of UTF strings. Block n is shown as a scrolling page whose back key returns to menu. Any
   * error means no page is shown.
   */
  private final void showText(final int n, final Menu menu) {
    try {
            final Class<?> thisClass = this.getClass();
            String textFileName = "/text__" + MainCanvas.lang_e[langFlg] + ".txt";

      if (textFileName.startsWith("/")) {
        textFileName = "/i" + textFileName;
      } else {
        textFileName = "/i/" + textFileName;
      }

      System.out.println(textFileName);
      final DataInputStream in = new DataInputStream(thisClass.getResourceAsStream(textFileName));
      final Menu textMenu = new Menu(this.getWidth() - 20, this.getHeight(), -1, -1);
      textMenu.flags = 256;
      textMenu.textAnchor = 20;
      textMenu.centerX = 10;
      textMenu.offsetY = 34;
      // skip the preceding text blocks
      for (int i = 0; i < n; ++i) {
        for (int strings = in.readShort(), j = 0; j < strings; ++j) {
          // A UTF string starts with its short byte length, so skipping that many bytes passes
          // over one string.
          in.skipBytes(in.readShort());
        }
      }
      short lineCount = in.readShort();
      // On demo builds block 5 starts with a "DEMO" line.
      if (demo_loc_bo && n == 5) {
        textMenu.addEntry(1, "DEMO");
      }
      for (int k = 0; k < lineCount; ++k) {
        textMenu.addEntry(2, in.readUTF());
      }
      in.close();
      // Block 5 ends with a blank line, then the MIDlet-Version property after the label
      // texts[25].
      if (n == 5) {
        textMenu.addEntry(1, " ");
        String versionLabel = MainCanvas.texts[25].concat(": ");
        textMenu.addEntry(1, versionLabel.concat(WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version")));
      }
      textMenu.rightSoftKey = new MenuItem(3, 14, menu);
      textMenu.rightSoftKey.align = 12;
      textMenu.maxHeight = MainCanvas.screenHeight - 90;
      textMenu.resetSelection();
      showMenu(textMenu);
    } catch (Exception e) {
    }
  }

  // xor with the key, then rotate right by the shift
  public static final int encodeByte(int key, int shift, int value) {
    value ^= key;
    return 0xFF & ((0xFF & value) >> shift | value << 8 - shift);
  }

  // rotate left by the shift, then xor with the key
  public static final int decodeByte(int key, int shift, int value) {
    return (0xFF & ((0xFF & value) >> 8 - shift | value << shift)) ^ key;
  }

  public static final void initScores() {
    records = new int[5];
    recNames = new String[5];
  }

  public static final void writeSave(final DataOutputStream dataOutputStream, final ByteArrayOutputStream byteArrayOutputStream, final boolean b) throws Exception {
    // The XOR key falls in 1 to 253 and the rotation in 1 to 7. Both are written in clear ahead of
    // the data so loadSettings can decode it.
    int xorKey = 1 + Math.abs((int)(System.currentTimeMillis() % 253L));
    int rotationKey = 1 + Math.abs((int)((System.currentTimeMillis() & 0xFFFF00L) >> 8) % 7);

    dataOutputStream.writeByte(xorKey);
    dataOutputStream.writeByte(rotationKey);

    byte[] saveData;
    // Slots are written from index 4 down to 0 and each slot's bytes from last to first. Per byte
    // the XOR key grows by one as a byte and the rotation steps through 0 to 7. loadSettings reads
    // in exactly this order.
    for (int i = MainCanvas.slotData.length - 1; i >= 0; --i) {
      saveData = MainCanvas.slotData[i];
      if (saveData != null) {
        // A slot over 32767 bytes reads back with a negative length, and loadSettings then treats
        // it as empty.
        dataOutputStream.writeShort(saveData.length);
        for (int j = saveData.length - 1; j >= 0; --j) {
          dataOutputStream.writeByte((byte) encodeByte(xorKey, rotationKey, saveData[j]));
          xorKey = (byte) (xorKey + 1);
          rotationKey = (byte) ((rotationKey + 1) % 8);
        }
      } else {
        dataOutputStream.writeShort(0);
      }
    }

    // Each score is an int followed by a UTF name, with an empty name when there is none; it reads
    // back as an empty string, not null.
    for (int i = 0; i < 5; ++i) {
      dataOutputStream.writeInt(records[i]);
      if (recNames[i] != null) {
        dataOutputStream.writeUTF(recNames[i]);
      } else {
        dataOutputStream.writeUTF("");
      }
    }

    if (b) {
      byteArrayOutputStream.close();
      dataOutputStream.close();
    }

    saveData = byteArrayOutputStream.toByteArray();
    RecordStore recordStore = null;

    try {
            // Everything is kept in record 1 of one store, which is added on the first save and
            // overwritten after that.
            recordStore = RecordStore.openRecordStore("i_" + "shitshitoptions", true);
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(saveData, 0, saveData.length);
      } else {
        recordStore.setRecord(1, saveData, 0, saveData.length);
      }
    } catch (Exception ex) {
    } finally {
      try {
        if (recordStore != null)
          recordStore.closeRecordStore();
      } catch (RecordStoreException ex) {
      }
    }
  }

  public void readOptions(DataInputStream aInputStream) throws Exception {
  }

  /**
   * Opening or reading the store failing deletes it and leaves the stream null. The first read
   * then throws, which resets the scores and sets langFlg to -1; opt_bitmask keeps its current
   * value.
   */
  public final void loadSettings() {
    DataInputStream dataInputStream = null;
    RecordStore recordStore = null;
    boolean recordExists = false;

    try {
      recordStore = RecordStore.openRecordStore("i_" + "shitshitoptions", false);
      dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
    } catch (Exception ex) {
      recordExists = true;
    } finally {
      if (recordStore != null) {
        try {
          recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
      }
      // drop an unreadable store
      if (recordExists) {
        try {
          RecordStore.deleteRecordStore("i_" + "shitshitoptions");
        } catch (RecordStoreException ex) {
        }
      }
    }

    initScores();

    try {
      opt_bitmask = dataInputStream.readByte();
      langFlg = dataInputStream.readByte();
      this.readOptions(dataInputStream);

      byte xorKey = dataInputStream.readByte();
      byte rotationKey = dataInputStream.readByte();

      for (int i = MainCanvas.slotData.length - 1; i >= 0; --i) {
        short arrayLength = dataInputStream.readShort();
        byte[] saveData = null;
        // A zero or negative length marks an empty slot.
        if (arrayLength > 0) {
          saveData = new byte[arrayLength];
          for (int j = saveData.length - 1; j >= 0; --j) {
            saveData[j] = (byte) decodeByte(xorKey, rotationKey, dataInputStream.readByte());
            xorKey++;
            rotationKey = (byte) ((rotationKey + 1) % 8);
          }
        }
        MainCanvas.slotData[i] = saveData;
      }

      for (int i = 0; i < 5; ++i) {
        MainCanvas.records[i] = dataInputStream.readInt();
        MainCanvas.recNames[i] = dataInputStream.readUTF();
      }
    } catch (Exception ex) {
      // Only the scores and the language are reset. Option bits and any slots decoded before the
      // failure are kept.
      for (int i = 0; i < 5; ++i) {
        MainCanvas.records[i] = 0;
        MainCanvas.recNames[i] = null;
        MainCanvas.langFlg = -1;
      }
    } finally {
      try {
        if (dataInputStream != null) {
          dataInputStream.close();
        }
      } catch (IOException ex) {
      }
    }
  }

  /**
   * Shows the demo message for the current language. When a demo address is found, the owner item
   * mitm_exit2 opens it and quits.
   */
  public final void showDemoScreen() {
    final Menu menu = new Menu(MainCanvas.screenWidth - 10, MainCanvas.screenHeight, -1, -1);
    menu.flags = 256;
    menu.textAnchor = 17;
    menu.centerX = MainCanvas.screenWidth >> 1;
    menu.offsetY = 34;

    this.loadDemoInfo();
    menu.addEntry(2, MainCanvas.demo_s_w);
    if (MainCanvas.demo_s_www != null) {
      if (this.mitm_exit2 == null) {
        this.mitm_exit2 = new MenuItem(0, 6);
      }
      menu.owner = this.mitm_exit2;
      menu.rightSoftKey = new MenuItem(3, 14, this.menuMain);
    } else {
      menu.rightSoftKey = new MenuItem(3, 14, this.menuMain);
    }

    menu.listener = this;
    menu.resetSelection();
    this.showMenu(menu);
  }

  /**
   * Skips the language list in the lang resource, then scans its key and value pairs for
   * "demoMsg__" and "demoURL__" plus the lower-case language code. The end-of-stream exception
   * ends the scan, and a key not found leaves its field null.
   */
  private void loadDemoInfo() {
    final Class<?> thisClass = this.getClass();
    String langFileName = "/lang";

    if (langFileName.startsWith("/")) {
      langFileName = "/i" + langFileName;
    } else {
      langFileName = "/i/" + langFileName;
    }

    System.out.println(langFileName);

    final InputStream resourceAsStream = thisClass.getResourceAsStream(langFileName);
    try {
      final DataInputStream in = new DataInputStream(resourceAsStream);
      // skip the language list
      GMIDlet.readStrings(in);
      final String msgKey = "demoMsg__" + lang_e[langFlg].toLowerCase();
      final String urlKey = "demoURL__" + lang_e[langFlg].toLowerCase();
      demo_s_w = null;
      demo_s_www = null;
      while (true) {
        final String key = in.readUTF();
        if (msgKey.equals(key)) {
          demo_s_w = in.readUTF();
        }
        if (urlKey.equals(key)) {
          demo_s_www = resolveUrl(in.readUTF());
        }
      }
    }
    catch (Exception ex) {}
    finally {
      try {
        if (resourceAsStream != null) {
          resourceAsStream.close();
        }
      }
      catch (Exception ex2) {}
    }
  }
   
  // "jad:Property|prefix" takes the URL from an application property
  private static String resolveUrl(String a) {
    int bar;

    if (!a.startsWith("jad:")) {
        return a;
    }
    a = a.substring(4);

    bar = a.lastIndexOf('|');
    if ((bar != -1) && a.substring(bar + 1).trim().length() != 0) {
            String propertyName = a.substring(0, bar);
      String prefix = a.substring(bar + 1);
      String value = WrapperMIDlet.getInstance().handleGetAppProperty(propertyName);
      if (value == null) {
        return null;
      }
      String fullUrl = prefix + "&url=" + urlEncode(value);
      if (fullUrl.length() > 128) {
        return value;
      }
      return fullUrl;
    }

    String key = (bar == -1) ? a : a.substring(0, bar);
    return WrapperMIDlet.getInstance().handleGetAppProperty(key);
  }

  /**
   * Keeps letters, digits, '-', '_' and '.', and turns a space into '+'. Any other char becomes
   * '%' plus the upper-case hex of its char code, so '/' gives "%2F" and 'é' gives "%E9".
   */
  private static String urlEncode(String anSrc) {
        StringBuffer buffer = new StringBuffer();
        for (int n = 0; n < anSrc.length(); ++n) {
            final char char1 = anSrc.charAt(n);
            if (char1 == ' ') {
                buffer.append("+");
            }
            else if ((char1 >= '0' && char1 <= '9') || (char1 >= 'A' && char1 <= 'Z') || (char1 >= 'a' && char1 <= 'z')) {
                buffer.append(char1);
            }
            else if (char1 == '-' || char1 == '_' || char1 == '.') {
                buffer.append(char1);
            }
            else {
          buffer.append("%");
                buffer.append(Integer.toHexString(char1).toUpperCase());
            }
        }
        return buffer.toString();
    }
}
