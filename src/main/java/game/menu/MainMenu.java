/*
 * Drives the front-end menus of a game collection on a MIDP canvas. It turns key codes into state
 * changes and paints the screen that matches those states. A set of boolean flags picks the active
 * screen, and handleKey and paint test them in the same order, so the first true flag wins in
 * both. Static fields (canvas, fonts, text pages, background scroll) are shared by the static
 * helpers, so the constructor must run and setSize or loadImages must load assets before anything
 * is painted. Text shown in boxes is wrapped by wrapText, split into pages by splitPages and paged
 * by moveTextPage, while menu music is restarted and stopped through updateMenu and pauseMenu.
 */
package game.menu;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

public final class MainMenu {
  
  /**
   * Layout and clip bounds shared by every static drawing helper; set only by setSize.
   */
  private static int screenWidth, screenHeight;

  /**
   * Static pause flag. While it is true, drawBackground stops scrolling and handleKey takes its
   * paused branch instead of the menu handlers.
   */
  public static boolean paused = false;

  /**
   * Gate for handleKey and paint. setSize clears it while assets load and sets it again
   * afterwards, so no key or paint touches half-loaded fields.
   */
  public boolean active = false;

  /**
   * When set, keys go to handleRatingKey and paint shows the language chooser; after the
   * transition check it has the highest priority in both dispatchers.
   */
  public boolean optionsOpen = false;

  /**
   * Initial screen with the sound toggle. handleRootKey clears it once the remaining menu assets
   * are loaded.
   */
  public boolean mainScreenShown = true;

  /**
   * Set while one of the four submenus under the main menu is open, with menuIndex telling which
   * one. moveCursor also reads it to decide which positions to skip.
   */
  public boolean submenuOpen = false;

  /**
   * True when the GMIDlet.savedGames slot of the current game is nonzero. While false, position 0
   * of the game submenus is skipped by moveCursor and the icon rows start one icon later.
   */
  public boolean itemUnlocked = false;

  /**
   * Screen with the ranking arrow and rating animation inside a game submenu; select there opens
   * the confirm dialog that resets that game's stats.
   */
  public boolean showingAbout = false;

  /**
   * Paged help text inside a game submenu; moveTextPage pages it and back closes it.
   */
  public boolean showingHelp = false;

  /**
   * Set when a submenu entry that calls selectItem with item 4 or 5 is chosen. In the paused
   * branch it sends keys to handleGameKey and paint to drawLevelOne instead of the two-entry list.
   */
  public boolean gameStarted = false;

  /**
   * When true, moveCursor no longer skips position 0 of the game submenus.
   */
  public boolean skipSaveCheck = false;

  public boolean showingLink = false;

  public boolean showingCredits = false;

  /**
   * Set before a game starts or assets load. While it is set every key is ignored and paint draws
   * only the logos and loader.
   */
  public boolean transitioning = false;

  /**
   * Confirm dialog whose meaning depends on submenuOpen: inside a submenu confirm resets stats, on
   * the main menu it quits.
   */
  public boolean showingDialog = false;

  /**
   * Main menu cursor in 0..6; it also selects which submenu handler, screen and tinted background
   * are used.
   */
  private int menuIndex = 0;

  /**
   * Cursor inside the open submenu; its range is the count each handler passes to moveCursor (7,
   * 8, 8 or 4).
   */
  private int subIndex = 0;

  /**
   * Cursor on the two-entry list handled by handleSaveKey, also used as the column of texts[10]
   * shown as its label.
   */
  private int listIndex = 0;

  /**
   * Set when a trial game cannot be started again; the submenu then shows trialText and hands its
   * keys to handlePromptKey.
   */
  private boolean showingPlatformPrompt = false;

  /**
   * Static so the static helpers such as repaint and setSoftkeys can reach the canvas; the
   * constructor must run before any of them is called.
   */
  private static GameCanvas canvas;

  /**
   * Tile drawn by drawBackground. loadBackground replaces it, and a failed load keeps the previous
   * tile.
   */
  private static Image background;

  private Image[] logoImages = new Image[2];

  /**
   * Horizontal scroll position in pixels, advanced by one per drawBackground call and wrapped by
   * the tile width.
   */
  private static int bgOffsetX = 0;

  /**
   * Vertical scroll position, advanced and wrapped like bgOffsetX but by the tile height.
   */
  private static int bgOffsetY = 0;

  /**
   * Scroll direction 0..7 from randomizeBackground; drawBackground's switch turns it into which
   * offsets move and in which direction.
   */
  private static int bgPattern;

  public static BitmapFont largeFont;

  public static BitmapFont smallFont;

  /**
   * Selection box animation shared by every carousel screen. Forward moves play animation 1 and
   * backward moves animation 2; the icons are drawn only while animation 0 is active.
   */
  private Sprite boxAnim;

  /**
   * Spinner drawn by drawWaiting while transitioning is set.
   */
  private Sprite loaderAnim;

  /**
   * Animation painted at the top of the stats screen of each game submenu.
   */
  private Sprite ratingAnim;

  /**
   * Page arrow under text boxes; moveTextPage sets animation 2 on the first page, 1 on the last
   * and 0 in between.
   */
  private static Sprite arrowAnim;

  private static Image talkArrow;

  private static Image rankingArrow;

  /**
   * Left, middle and right pieces of the box drawn by drawTextBox; only loadMenuAssets loads them.
   */
  private static Image[] consoleImages;

  /**
   * Indexed like texts[1]: drawSoftkeys draws entry i in a corner whose softkey label equals
   * texts[1][i].
   */
  private Image[] softkeyImages = new Image[11];

  private Image softkeyCircle;

  /**
   * Pages of wrapped lines built by setTextPages. null means no text, and the paging and text
   * drawing methods then return early.
   */
  private static String[][] textPages = (String[][]) null;

  /**
   * Page of textPages currently shown; setTextPages resets it to 0 and moveTextPage keeps it
   * within the page count.
   */
  private static int pageIndex = 0;

  /**
   * Compared with actionSelect in the paused branch of handleKey and with subScreenKind in paint.
   */
  public int actionCode = 0;
  
  /**
   * Position in secretKeys that the keys typed so far have matched.
   */
  private int keySeqPos = 0;

  private int[] secretKeys = { 42, 35 };

  /**
   * Keys typed at each sequence position, one slot per entry of secretKeys.
   */
  private int[] keyHistory = new int[secretKeys.length];

  /**
   * A key equal to the previous one is ignored by the sequence check, so repeating a key neither
   * advances nor resets the sequence.
   */
  private int lastKeyCode = 0;

  /**
   * Created at the end of loadMenuAssets; until then updateMenu and pauseMenu skip every music
   * call.
   */
  private static ItemMenu music = null;

  /**
   * Passed as the track code to updateMenu by every caller in this class.
   */
  public static int defaultDelay = 0;

  public static int modeOne = 1;

  public static int modeTwo = 2;

  public static int modeThree = 3;

  /**
   * First argument of selectItem: itemTypeA for submenu 0, itemTypeB for submenu 1, itemTypeC for
   * submenu 2.
   */
  public static int itemTypeA = 1;

  public static int itemTypeB = 2;

  public static int itemTypeC = 3;

  /**
   * When actionCode equals this value, paint draws the loader in its paused branch.
   */
  public static int subScreenKind = 1;

  /**
   * When actionCode equals this value, the paused branch of handleKey ends the game and returns to
   * the submenu.
   */
  public static int actionSelect = 5;

  /**
   * One image per language, indexed by languageIndex - 1; filled by loadLanguageImages.
   */
  private Image[] largeLangIcons = null;

  private Image[] smallLangIcons = null;

  /**
   * Indexed like iconNames. loadSmallIcons fills only entries 0, 8 and 9 for the first screen;
   * loadIconImages later replaces the arrays with all 38.
   */
  private Image[] largeIcons = null;

  private Image[] smallIcons = null;

  /**
   * Icon name per index. The drawing methods rely on fixed ranges: 1..7 main menu, 8..12 settings,
   * 13..19, 20..27 and 28..35 the three game submenus, 36..37 the paused list, so reordering
   * entries breaks those screens.
   */
  public final String[] iconNames = new String[] {
      "icon_bg", "solitaire", "sudoku", "mahjong",
      "options", "about", "more_games", "exit",
      "sound_on", "sound_off",
      "vibra_on", "vibra_off",
      "return_prev_menu", "solitaire_continue",
      "solitaire_draw1", "solitaire_draw3", "statistics",
      "tutorial_solitaire", "help", "return_prev_menu",
      "mahjong_continue", "mahjong_144", "mahjong_108", "mahjong_72",
      "statistics", "tutorial_mahjong", "help", "return_prev_menu",
      "sudoku_continue", "sudoku_easy", "sudoku_medium", "sudoku_hard",
      "statistics", "tutorial_sudoku", "help", "return_prev_menu",
      "return_to_game", "save_and_quit" };

  /**
   * Restarts the menu music: stops the current track, waits, then plays track code if sound is on
   * and stops it otherwise. The sleeps, 100 ms in pauseMenu plus 300 ms here, block the calling
   * thread, and any exception during them is swallowed before the music calls run.
   */
  public static final void updateMenu(int code) {
    try {
      pauseMenu();
      Thread.sleep(300L);
    } catch (Exception e) {
    }
    if (null != music && GMIDlet.soundEnabled) {
      music.play(code);
    }
    if (null != music && !GMIDlet.soundEnabled) {
      music.stop();
    }
  }

  /**
   * Stops the music if it is loaded, then waits 100 ms; an interrupt or other exception is
   * ignored.
   */
  public static final void pauseMenu() {
    try {
      if (null != music) {
        music.stop();
      }
      Thread.sleep(100L);
    } catch (Exception e) {
    }
  }

  /**
   * Pages textPages by key: codes 5, 54, 8 and 53 go forward, 2 and 52 go back, and any other key
   * only clamps. With three pages, forward from page 0 gives page 1 and arrow animation 0, again
   * gives page 2 and animation 1, and a further forward stays on page 2.
   */
  public static final void moveTextPage(int code) {
    if (null == textPages) {
      return;
    }
    if (5 == code || 54 == code || code == 8 || code == 53) {
      if (pageIndex < textPages.length - 1) {
        pageIndex++;
      }
      if (textPages.length <= pageIndex) {
        pageIndex = textPages.length - 1;
      }
      // On a one-page text the first test wins, so the arrow shows animation 2.
      if (pageIndex == 0) {
        arrowAnim.setAnimation(2, true);
      } else if (pageIndex == textPages.length - 1) {
        arrowAnim.setAnimation(1, true);
      } else {
        arrowAnim.setAnimation(0, true);
      }
    }
    if (2 == code || 52 == code) {
      if (0 < pageIndex) {
        pageIndex--;
      }
      if (pageIndex < 0) {
        pageIndex = 0;
      }
      if (pageIndex == 0) {
        arrowAnim.setAnimation(2, true);
      } else if (pageIndex == textPages.length - 1) {
        arrowAnim.setAnimation(1, true);
      } else {
        arrowAnim.setAnimation(0, true);
      }
    }
    // Clamps again for every key, including those that do not page.
    if (pageIndex < 0) {
      pageIndex = 0;
    }
    if (textPages.length <= pageIndex) {
      pageIndex = textPages.length - 1;
    }
  }

  /**
   * Only stores the canvas in the static field; no assets load until setSize or loadImages runs.
   */
  public MainMenu(GameCanvas gameCanvas) {
    canvas = gameCanvas;
  }

  /**
   * Records the screen size and reloads the first-screen assets with active cleared, so handleKey
   * and paint do nothing meanwhile. It then returns to the initial screen at main menu position 0
   * with a newly chosen scroll direction.
   */
  public final void setSize(int width, int height) {
    active = false;
    screenWidth = width;
    screenHeight = height;
    menuIndex = 0;
    randomizeBackground();
    loadImages();
    paused = false;
    gameStarted = false;
    active = true;
    mainScreenShown = true;
  }

  /**
   * Picks a new scroll direction; called when the key sequence in handleKey completes.
   */
  private void resetBackground() {
    randomizeBackground();
  }

  /**
   * Index 0 loads the plain tile; indices 1..3 pass the matching row of tints to
   * GMIDlet.createTintedImage. handleMainKey uses 3, 2 and 1 for submenus 0, 1 and 2, and 0 when a
   * submenu closes. Exceptions are dropped, keeping the previous tile.
   */
  private void loadBackground(int index) {
    byte[][] tints = new byte[][] {
      {-16,-16,-16, -28,-28,-28, -40,-40,-40, -14,-14,-14, -24,-24,-24, -12,-12,-12, -8,-100, 121, 53},
      {-1, -52,-52, -14, -63,-63, -27, -73,-73, -1, -47,-47, -11, -57,-57, -1, -39,-39, 9,-80, 121,-57},
      {-1, -22,-52, -20, -40,-67, -40, -58,-83, -1, -19,-45, -13, -32,-58, -1, -16,-39, 88,-123, 105, 56},
      {-36,-36,-1, -47, -47,-14, -58, -58,-27, -32, -32,-1, -42, -42,-11, -27, -27,-1, 74,-29, -16, 123}};
    try {
      if (0 == index) {
        String path = "/bg_pattern.png";
        // The resource path gets a '/j' prefix, so '/bg_pattern.png' becomes '/j/bg_pattern.png'.
        path = new StringBuffer(path.startsWith("/") ? "/j" : "/j/").append(path).toString();
        System.out.println(path);

        background = Image.createImage(path);
      } else {
        background = GMIDlet.createTintedImage("/bg_pattern.png", tints[index]);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Loads what the initial sound screen and loader need: background, logos, one softkey image,
   * language icons, icons 0, 8 and 9, both fonts, box, loader and page arrow. One exception ends
   * the whole sequence silently, leaving every later field unset.
   */
  public final void loadImages() {
    System.gc();
    Thread.yield();

    try {
      loadBackground(0);

      logoImages[0] = Sprite.loadImage("/new_logo_left.png");
      logoImages[1] = Sprite.loadImage("/new_logo_right.png");

      softkeyCircle = Sprite.loadImage("/softkey_circle.png");
      softkeyImages[0] = Sprite.loadImage("/softkey_yes.png");

      loadLanguageImages();

      loadSmallIcons();

      largeFont = new BitmapFont();
      largeFont.load("/font.png", "/font.txt");
      largeFont.color = -1;

      smallFont = new BitmapFont();
      smallFont.load("/sfont.png", "/sfont.txt");
      smallFont.color = -1;

      boxAnim = new Sprite("/box.spr");
      boxAnim.setAnimation(0, true);

      loaderAnim = new Sprite("/loader.spr");
      loaderAnim.setAnimation(0, true);

      repaint();

      arrowAnim = new Sprite("/sarrow.spr");
      arrowAnim.setAnimation(1, true);

      System.gc();
      Thread.yield();
    } catch (Exception e) {
    }
  }

  /**
   * Loads the rest of the menu assets when the initial screen is left; the repaint calls between
   * loads let the canvas redraw during the slow work. An exception ends the sequence silently,
   * leaving later fields unset.
   */
  public final void loadMenuAssets() {
    System.gc();
    Thread.yield();
    repaint();
    try {
      rankingArrow = Sprite.loadImage("/ranking_arrow_down.png");
      repaint();
      talkArrow = Sprite.loadImage("/talk-arrow.png");
      repaint();

      consoleImages = new Image[3];
      consoleImages[0] = Sprite.loadImage("/console_left.png");
      repaint();
      consoleImages[1] = Sprite.loadImage("/console_middle.png");
      consoleImages[2] = Sprite.loadImage("/console_right.png");

      // Archive images are read only between openArchive and closeArchive, so each batch of
      // loadArchiveImage calls sits inside such a pair.
      Sprite.openArchive("softkey");
      repaint();

      softkeyCircle = Sprite.loadImage("/softkey_circle.png");
      // The order fixes which image belongs to which texts[1] label in drawSoftkeys; entry 0 is
      // reloaded here from the archive.
      softkeyImages[0] = Sprite.loadArchiveImage("/softkey_yes.png");
      softkeyImages[1] = Sprite.loadArchiveImage("/softkey_back.png");
      softkeyImages[2] = Sprite.loadArchiveImage("/softkey_no.png");
      softkeyImages[3] = Sprite.loadArchiveImage("/softkey_no.png");
      softkeyImages[4] = Sprite.loadArchiveImage("/softkey_pause.png");
      softkeyImages[5] = Sprite.loadArchiveImage("/softkey_pencil.png");
      softkeyImages[6] = Sprite.loadArchiveImage("/softkey_pen.png");
      softkeyImages[7] = Sprite.loadArchiveImage("/softkey_pile.png");
      softkeyImages[8] = Sprite.loadArchiveImage("/softkey_pile_turn-one.png");
      softkeyImages[9] = Sprite.loadArchiveImage("/softkey_hint.png");
      softkeyImages[10] = Sprite.loadArchiveImage("/softkey_no.png");
      Sprite.closeArchive();

      loadIconImages();
      repaint();

      ratingAnim = new Sprite("/rating.spr");
      ratingAnim.setAnimation(0, true);
      repaint();

      // Created last, so an exception in any earlier load leaves music null and the menu silent.
      music = new ItemMenu(new String[] { "/menu", "solitaire", "sudoku", "mahjong" });

      System.gc();
      repaint();
      Thread.yield();
    } catch (Exception e) {
    }
  }

  /**
   * Routes a key to the handler of the current screen. The checks run in the same order as
   * paint's, so the screen that is drawn is the one receiving keys; a new state flag has to go
   * into both methods at the same place.
   */
  public final void handleKey(int keyCode) {
    if (!active) {
      return;
    }
    if (transitioning) {
      return;
    }
    if (optionsOpen) {
      handleRatingKey(keyCode);
      return;
    }
    if (mainScreenShown) {
      handleRootKey(keyCode);
      return;
    }
    // A game paused by the canvas while this menu's paused flag is clear: only back, which
    // resumes, is handled.
    if (MainMenu.canvas.gamePaused && !paused) {
      handleGameKey(keyCode);
      return;
    }
    // Confirm dialog: mapKeyToAction returns 1 for confirm and 2 for back, and pages the dialog
    // text for any other key.
    if (showingDialog) {
		int action = mapKeyToAction(keyCode);
		// Opened from a submenu's stats screen: confirm resets the stats of the game in slot
		// menuIndex, and both answers return to the stats screen with softkeys 10 and 1.
		if (submenuOpen) {
			switch (action) {
			case 1:
				switch (menuIndex) {
				case 0:
					GMIDlet.resetStats(0);
					break;
				case 1:
					GMIDlet.resetStats(1);
					break;
				case 2:
					GMIDlet.resetStats(2);
					break;
				}
				setSoftkeys(10, 1);
				setText(null);
				MainMenu.canvas.gamePaused = false;
				showingDialog = false;
				break;
			case 2:
				setSoftkeys(10, 1);
				setText(null);
				showingDialog = false;
			}
		} else {
			// Opened from the main menu: confirm stops the music and quits; back only closes the
			// dialog.
			switch (action) {
			case 1:
				setSoftkeys(0, 3);
				pauseMenu();

				MainMenu.canvas.quit();
				showingDialog = false;
				break;
			case 2:
				setSoftkeys(0, 3);
				showingDialog = false;
			}
		}

		return;
	}
    if (!paused) {
      if (submenuOpen) {
        handleSubKey(keyCode);
        return;
      }
      if (showingLink) {
        handleUrlKey(keyCode);
        return;
      }
      if (showingCredits) {
        handleCreditsKey(keyCode);
        return;
      }
      handleMainKey(keyCode);

      // entering the key sequence '*', '#' picks a new background scroll direction
      if (lastKeyCode != keyCode && 0 != keyCode) {
        lastKeyCode = keyCode;
        // Example: '*' then '#' matches position 0, then position 1, and picks a new scroll
        // direction. A wrong key resets the position to 0 without being checked as a new start, so
        // the sequence must begin again with '*'.
        keyHistory[keySeqPos] = keyCode;
        if (keyHistory[keySeqPos] != secretKeys[keySeqPos]) {
          keySeqPos = 0;
          return;
        }
        if (++keySeqPos >= secretKeys.length) {
          resetBackground();
          keySeqPos = 0;
          return;
        }
      }
    } else {
      // Paused branch: with a game paused by the canvas, keys go to handleGameKey after a start
      // with gameStarted set, otherwise to the two-entry list in handleSaveKey.
      if (MainMenu.canvas.gamePaused) {
        if (gameStarted) {
          handleGameKey(keyCode);
          return;
        }
        handleSaveKey(keyCode);
        return;
      }
      // Back while a game runs that was not started with gameStarted pauses it and opens the list
      // at entry 0.
      if (false == gameStarted && MainMenu.canvas.isGameActive() && keyCode == GameCanvas.backKey) {
        MainMenu.canvas.pauseGame();
        listIndex = 0;
        setSoftkeys(0, 1);
      }

      // When actionCode matches actionSelect the running game ends and the open submenu returns.
      // itemUnlocked is recomputed from the slot for menuIndex, and with no saved game and no
      // gameStarted start the cursor moves past position 0.
      if (actionSelect == actionCode) {
		setSoftkeys(0, 1);
		paused = false;
		MainMenu.canvas.gamePaused = false;
		MainMenu.canvas.endGame();
		boolean wasStarted = gameStarted;
		gameStarted = false;

		itemUnlocked = false;
		switch (menuIndex) {
		case 0:
			if (GMIDlet.savedGames[0] != 0) {
				itemUnlocked = true;
			}
			break;
		case 1:
			if (GMIDlet.savedGames[1] != 0) {
				itemUnlocked = true;
			}
			break;
		case 2:
			if (GMIDlet.savedGames[2] != 0) {
				itemUnlocked = true;
			}
			break;
		}

		if (false == itemUnlocked && !wasStarted) {
			subIndex = 1;
		}
		updateMenu(defaultDelay);
	}
    }
  }

  /**
   * Asks the canvas to redraw; needs the constructor to have set canvas.
   */
  public static final void repaint() {
    canvas.redraw();
  }

  /**
   * Draws one screen picked by the same flag order as handleKey, then the softkey icons on top. In
   * the paused branch two layers may draw: the loader when actionCode equals subScreenKind, then
   * the paused list or the gameStarted title when the canvas game is paused.
   */
  public final void paint(Graphics gfx) {
    if (!active) {
      return;
    }
    if (transitioning) {
      drawWaiting(gfx);
    } else if (optionsOpen) {
	  drawPlayersScreen(gfx);
	} else if (mainScreenShown) {
      drawOptionsScreen(gfx);
    } else if (canvas.gamePaused && !paused) {
      drawLevelOne(gfx);
    } else if (showingDialog) {
		drawUrlScreen(gfx);
    } else if (!paused) {
      if (submenuOpen) {
        drawSubScreen(gfx);
      } else if (showingLink) {
        drawLinkScreen(gfx);
      } else if (showingCredits) {
        drawCredits(gfx);
      } else {
        drawMainScreen(gfx);
      }
    } else {
      if (subScreenKind == actionCode) {
        drawWaiting(gfx);
      }
      if (canvas.gamePaused) {
        if (gameStarted) {
          drawLevelOne(gfx);
        } else {
          drawWelcome(gfx);
        }
      }
    }
    drawSoftkeys(gfx);
  }

  /**
   * Draws a softkey icon on a circle in each bottom corner. The loop finds the texts[1] entry
   * equal to each softkey label; anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) place them 1 pixel
   * in from the edges.
   */
  private void drawSoftkeys(Graphics gfx) {
    gfx.setClip(0, 0, screenWidth, screenHeight);
    for (int i = 0; i < 11; i++) {
      if (canvas.leftSoftkeyLabel.compareTo(GMIDlet.texts[1][i]) == 0) {
        gfx.drawImage(softkeyCircle, 1, screenHeight - 1, 36);
        gfx.drawImage(softkeyImages[i], 1, screenHeight - 1, 36);
      }
      if (canvas.rightSoftkeyLabel.compareTo(GMIDlet.texts[1][i]) == 0) {
        gfx.drawImage(softkeyCircle, screenWidth - 1, screenHeight - 1, 40);
        gfx.drawImage(softkeyImages[i], screenWidth - 1, screenHeight - 1, 40);
      }
    }
  }

  /**
   * Select on a main menu position opens what it leads to: 0..2 a game submenu with its tinted
   * background, 3 the settings submenu, 4 the credits text with the MIDlet-Version property put in
   * place of '%', 5 the link text, 6 the quit dialog. Back also opens the quit dialog, and the
   * cursor then moves over 7 positions.
   */
  private void handleMainKey(int keyCode) {
    if (keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.selectKey) {
      itemUnlocked = false;
      switch (menuIndex) {
        case 0:
          if (GMIDlet.savedGames[0] != 0) {
            itemUnlocked = true;
          }
          subIndex = 0;
          // Without a saved game the continue position 0 is skipped, so the submenu opens at
          // position 1.
          if (!itemUnlocked && menuIndex == 0 && 0 == subIndex) {
            subIndex++;
          }

          loadBackground(3);

          setSoftkeys(0, 1);
          submenuOpen = true;
          break;
        case 1:
          if (GMIDlet.savedGames[1] != 0) {
            itemUnlocked = true;
          }
          subIndex = 0;
          if (!itemUnlocked && menuIndex == 1 && 0 == subIndex) {
            subIndex++;
          }

          loadBackground(2);

          setSoftkeys(0, 1);
          submenuOpen = true;
          break;
        case 2:
          if (GMIDlet.savedGames[2] != 0) {
            itemUnlocked = true;
          }
          subIndex = 0;
          if (!itemUnlocked && menuIndex == 2 && 0 == subIndex) {
            subIndex++;
          }

          loadBackground(1);

          setSoftkeys(0, 1);
          submenuOpen = true;
          break;
        case 3:
          subIndex = 0;
          setSoftkeys(0, 1);
          submenuOpen = true;
          break;
        case 4:
          // texts[12][0] must contain a '%', which replacePlaceholder fills with the version
          // property.
          String title = GMIDlet.texts[12][0];
          title = MainMenu.replacePlaceholder(title, WrapperMIDlet
              .getInstance().handleGetAppProperty("MIDlet-Version"));
          setText(title);
          setSoftkeys(-1, 1);
          showingCredits = true;
          break;
        case 5:
          setText(GMIDlet.texts[6][0]);
          setSoftkeys(0, 1);
          showingLink = true;
          break;
        case 6:
          setSoftkeys(0, 1);
          setText(GMIDlet.texts[18][0]);
          showingDialog = true;
          break;
      }
    }
    if (keyCode == GameCanvas.backKey) {
      setSoftkeys(0, 1);
      setText(GMIDlet.texts[18][0]);
      showingDialog = true;
    }
    menuIndex = moveCursor(keyCode, menuIndex, 7, boxAnim);
  }

  /**
   * Dispatches by main menu position; positions 4..6 never set submenuOpen, so they need no case
   * here.
   */
  private void handleSubKey(int keyCode) {
    switch (menuIndex) {
      case 0:
        handleLevelZeroKey(keyCode);
        return;
      case 1:
        handleLevelOneKey(keyCode);
        return;
      case 2:
        handleLevelTwoKey(keyCode);
        return;
      case 3:
        handleLevelThreeKey(keyCode);
        break;
    }
  }

  /**
   * Sets both softkey labels from texts[1], where -1 gives an empty label. The indices must match
   * softkeyImages for drawSoftkeys to show the icons.
   */
  public static final void setSoftkeys(int left, int right) {
    canvas.setSoftkeyLabels(-1 == left ? "" : GMIDlet.texts[1][left],
        -1 == right ? "" : GMIDlet.texts[1][right]);
  }

  /**
   * Stops the music before asking the canvas to start game index with entry item.
   */
  private void selectItem(int index, int item) {
    pauseMenu();
    canvas.startGame(index, item);
  }

  /**
   * Keys for submenu 0, which has 7 positions. Overlays are checked first: help pages text, the
   * stats screen opens the reset dialog on select, and the trial prompt takes all keys. Otherwise
   * select runs the entry at subIndex: 0 continue, 1 and 2 start games and record the slot, 3
   * stats, 4 start with gameStarted set, 5 help, 6 return.
   */
  private void handleLevelZeroKey(int keyCode) {
    if (showingHelp) {
      moveTextPage(keyCode);
      if (keyCode == GameCanvas.backKey) {
        setSoftkeys(0, 1);
        showingHelp = false;
      }
    } else {
      if (showingAbout) {
        if (keyCode == GameCanvas.selectKey) {
          setSoftkeys(0, 1);
          setText(GMIDlet.texts[19][0]);
          showingDialog = true;
        }
        if (keyCode == GameCanvas.backKey) {
          setSoftkeys(0, 1);
          showingAbout = false;
        }
      } else {
        if (showingPlatformPrompt) {
          handlePromptKey(keyCode);
          return;
        }

        if (keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.selectKey) {
          switch (subIndex) {
            case 0:
              transitioning = true;
              selectItem(itemTypeA, 0);
              break;
            case 1:
              // in trial mode a game may be started only once
              if (GMIDlet.trialMode) {
                // A second start in trial mode shows trialText instead. The left softkey is
                // offered only when buyUrl is non-empty, matching handlePromptKey, which ignores
                // select without it.
                if (GMIDlet.trialPlayed[0]) {
                  setText(GMIDlet.trialText);
                  if (null != GMIDlet.buyUrl && GMIDlet.buyUrl.length() > 0) {
                    setSoftkeys(0, 1);
                  } else {
                    setSoftkeys(-1, 1);
                  }
                  showingPlatformPrompt = true;
                  break;
                }
                GMIDlet.trialPlayed[0] = true;
              }
              // transitioning is set before selectItem so keys are ignored and paint shows the
              // loader while the game starts; the slot is marked afterwards, which makes continue
              // reachable on the next visit.
              transitioning = true;
              selectItem(itemTypeA, 1);
              GMIDlet.savedGames[0] = 1;
              break;
            case 2:
              if (GMIDlet.trialMode) {
                if (GMIDlet.trialPlayed[0]) {
                  setText(GMIDlet.trialText);
                  if (null != GMIDlet.buyUrl && GMIDlet.buyUrl.length() > 0) {
                    setSoftkeys(0, 1);
                  } else {
                    setSoftkeys(-1, 1);
                  }
                  showingPlatformPrompt = true;
                  break;
                }
                GMIDlet.trialPlayed[0] = true;
              }
              transitioning = true;
              selectItem(itemTypeA, 2);
              GMIDlet.savedGames[0] = 2;
              break;
            case 3:
              setSoftkeys(10, 1);
              showingAbout = true;
              setText(null);
              break;
            case 4:
              transitioning = true;
              gameStarted = true;
              selectItem(itemTypeA, 4);
              break;
            case 5:
              setText(GMIDlet.texts[8][0]);
              setSoftkeys(-1, 1);
              showingHelp = true;
              break;
            case 6:
              loadBackground(0);
              setSoftkeys(0, 3);
              submenuOpen = false;
              break;
          }
        }
        subIndex = moveCursor(keyCode, subIndex, 7, boxAnim);

        // Back leaves the submenu and restores the untinted background.
        if (keyCode == GameCanvas.backKey) {
          loadBackground(0);
          setSoftkeys(0, 3);
          submenuOpen = false;
        }
      }
    }
  }

  /**
   * Same layout as submenu 0 with 8 positions: 0 continue, 1..3 start with item 1..3 and store 3,
   * 2 or 1 in slot 1, 4 stats, 5 start with gameStarted set, 6 help from texts[15], 7 return.
   */
  private void handleLevelOneKey(int keyCode) {
    if (showingHelp) {
      moveTextPage(keyCode);
      if (keyCode == GameCanvas.backKey) {
        setSoftkeys(0, 1);
        showingHelp = false;
      }
    } else {
      if (showingAbout) {
        if (keyCode == GameCanvas.selectKey) {
          setSoftkeys(0, 1);
          setText(GMIDlet.texts[19][0]);
          showingDialog = true;
        }
        if (keyCode == GameCanvas.backKey) {
          setSoftkeys(0, 1);
          showingAbout = false;
        }
      } else {
        if (showingPlatformPrompt) {
          handlePromptKey(keyCode);
          return;
        }
        if (keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.selectKey) {
          switch (subIndex) {
            case 0:
              transitioning = true;
              selectItem(itemTypeB, 0);
              break;
            case 1:
              if (GMIDlet.trialMode) {
                if (GMIDlet.trialPlayed[1]) {
                  setText(GMIDlet.trialText);
                  if (null != GMIDlet.buyUrl && GMIDlet.buyUrl.length() > 0) {
                    setSoftkeys(0, 1);
                  } else {
                    setSoftkeys(-1, 1);
                  }
                  showingPlatformPrompt = true;
                  break;
                }
                GMIDlet.trialPlayed[1] = true;
              }
              transitioning = true;
              selectItem(itemTypeB, 1);
              GMIDlet.savedGames[1] = 3;
              break;
            case 2:
              if (GMIDlet.trialMode) {
                if (GMIDlet.trialPlayed[1]) {
                  setText(GMIDlet.trialText);
                  if (null != GMIDlet.buyUrl && GMIDlet.buyUrl.length() > 0) {
                    setSoftkeys(0, 1);
                  } else {
                    setSoftkeys(-1, 1);
                  }
                  showingPlatformPrompt = true;
                  break;
                }
                GMIDlet.trialPlayed[1] = true;
              }
              transitioning = true;
              selectItem(itemTypeB, 2);
              GMIDlet.savedGames[1] = 2;
              break;
            case 3:
              if (GMIDlet.trialMode) {
                if (GMIDlet.trialPlayed[1]) {
                  setText(GMIDlet.trialText);
                  if (null != GMIDlet.buyUrl && GMIDlet.buyUrl.length() > 0) {
                    setSoftkeys(0, 1);
                  } else {
                    setSoftkeys(-1, 1);
                  }
                  showingPlatformPrompt = true;
                  break;
                }
                GMIDlet.trialPlayed[1] = true;
              }
              transitioning = true;
              selectItem(itemTypeB, 3);
              GMIDlet.savedGames[1] = 1;
              break;
            case 4:
              showingAbout = true;
              setSoftkeys(10, 1);
              setText(null);
              break;
            case 5:
              gameStarted = true;
              transitioning = true;
              selectItem(itemTypeB, 5);
              break;
            case 6:
              setText(GMIDlet.texts[15][0]);
              setSoftkeys(-1, 1);
              showingHelp = true;
              break;
            case 7:
              loadBackground(0);
              setSoftkeys(0, 3);
              submenuOpen = false;
              break;
          }
        }
        subIndex = moveCursor(keyCode, subIndex, 8, boxAnim);

        if (keyCode == GameCanvas.backKey) {
          loadBackground(0);
          setSoftkeys(0, 3);
          submenuOpen = false;
        }
      }
    }
  }

  /**
   * Same layout as submenu 1 for slot 2: 1..3 start with item 1..3 and store 1, 2 or 3, and help
   * comes from texts[16].
   */
  private void handleLevelTwoKey(int keyCode) {
    if (showingHelp) {
      moveTextPage(keyCode);
      if (keyCode == GameCanvas.backKey) {
        setSoftkeys(0, 1);
        showingHelp = false;
      }
    } else {
      if (showingAbout) {
        if (keyCode == GameCanvas.selectKey) {
          setSoftkeys(0, 1);
          setText(GMIDlet.texts[19][0]);
          showingDialog = true;
        }
        if (keyCode == GameCanvas.backKey) {
          setSoftkeys(0, 1);
          showingAbout = false;
        }
      } else {
        if (showingPlatformPrompt) {
          handlePromptKey(keyCode);
          return;
        }
        if (keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.selectKey) {
          switch (subIndex) {
            case 0:
              transitioning = true;
              selectItem(itemTypeC, 0);
              break;
            case 1:
              if (GMIDlet.trialMode) {
                if (GMIDlet.trialPlayed[2]) {
                  setText(GMIDlet.trialText);
                  if (null != GMIDlet.buyUrl && GMIDlet.buyUrl.length() > 0) {
                    setSoftkeys(0, 1);
                  } else {
                    setSoftkeys(-1, 1);
                  }
                  showingPlatformPrompt = true;
                  break;
                }
                GMIDlet.trialPlayed[2] = true;
              }
              transitioning = true;
              selectItem(itemTypeC, 1);
              GMIDlet.savedGames[2] = 1;
              break;
            case 2:
              if (GMIDlet.trialMode) {
                if (GMIDlet.trialPlayed[2]) {
                  setText(GMIDlet.trialText);
                  if (null != GMIDlet.buyUrl && GMIDlet.buyUrl.length() > 0) {
                    setSoftkeys(0, 1);
                  } else {
                    setSoftkeys(-1, 1);
                  }
                  showingPlatformPrompt = true;
                  break;
                }
                GMIDlet.trialPlayed[2] = true;
              }
              transitioning = true;
              selectItem(itemTypeC, 2);
              GMIDlet.savedGames[2] = 2;
              break;
            case 3:
              if (GMIDlet.trialMode) {
                if (GMIDlet.trialPlayed[2]) {
                  setText(GMIDlet.trialText);
                  if (null != GMIDlet.buyUrl && GMIDlet.buyUrl.length() > 0) {
                    setSoftkeys(0, 1);
                  } else {
                    setSoftkeys(-1, 1);
                  }
                  showingPlatformPrompt = true;
                  break;
                }
                GMIDlet.trialPlayed[2] = true;
              }
              transitioning = true;
              selectItem(itemTypeC, 3);
              GMIDlet.savedGames[2] = 3;
              break;
            case 4:
              showingAbout = true;
              setSoftkeys(10, 1);
              setText(null);
              break;
            case 5:
              gameStarted = true;
              transitioning = true;
              selectItem(itemTypeC, 5);
              break;
            case 6:
              setText(GMIDlet.texts[16][0]);
              setSoftkeys(-1, 1);
              showingHelp = true;
              break;
            case 7:
              loadBackground(0);
              setSoftkeys(0, 3);
              submenuOpen = false;
              break;
          }
        }
        subIndex = moveCursor(keyCode, subIndex, 8, boxAnim);

        if (keyCode == GameCanvas.backKey) {
          loadBackground(0);
          setSoftkeys(0, 3);
          submenuOpen = false;
        }
      }
    }
  }

  /**
   * Settings with 4 positions: 0 toggles sound and restarts the music, 1 toggles vibration, 2
   * steps the language and reloads texts, 3 saves and closes. Language steps wrap above
   * languageCount: with 3 languages, 3 becomes 4 and then 1. Back also saves and closes.
   */
  private void handleLevelThreeKey(int keyCode) {
    if (keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.selectKey) {
      switch (subIndex) {
        case 0:
          GMIDlet.soundEnabled = !GMIDlet.soundEnabled;
         
          updateMenu(defaultDelay);
          break;
        case 1:
          GMIDlet.vibraEnabled = !GMIDlet.vibraEnabled;
          break;
        case 2:
          GMIDlet.languageIndex++;
          if (GMIDlet.languageCount < GMIDlet.languageIndex) {
            GMIDlet.languageIndex = 1;
          }
          GMIDlet.loadLanguage();
          setSoftkeys(0, 1);
          break;
        case 3:
          setSoftkeys(0, 3);
          GMIDlet.saveRecord(1);
          submenuOpen = false;
          break;
      }
    }
    subIndex = moveCursor(keyCode, subIndex, 4, boxAnim);
    if (keyCode == GameCanvas.backKey) {
      setSoftkeys(0, 3);
      GMIDlet.saveRecord(1);
      submenuOpen = false;
    }
  }

  /**
   * Moves a cursor one step and returns the new index, wrapping within 0..count-1 and skipping
   * hidden positions: 5 on the main menu without moreGamesUrl, 2 in settings with one language,
   * and 0 in a game submenu without a save unless skipSaveCheck or a paused game applies. It also
   * starts the box animation for the direction.
   */
  private int moveCursor(int keyCode, int index, int count, Sprite anim) {
    if (keyCode == 5 || keyCode == 54) {
      anim.setAnimation(1, false);
      anim.setFrame(0, true);
      index++;
      if ((null == GMIDlet.moreGamesUrl || GMIDlet.moreGamesUrl.length() <= 0)
          && !submenuOpen && 5 == index) {
        index++;
      }
      // Example forward: main menu at 4 without moreGamesUrl gives 5, skipped to 6; at 6 it gives
      // 7, wrapped to 0.
      if (count <= index) {
        index = 0;
      }
      if (GMIDlet.languageCount <= 1 && submenuOpen && menuIndex == 3 && 2 == index) {
        index++;
      }
      // Applied after the wrap, so a wrap onto 0 steps on to 1: submenu 0 without a save at 6
      // forward gives 7, then 0, then 1.
      if (!itemUnlocked && submenuOpen && !skipSaveCheck
          && !MainMenu.canvas.gamePaused) {
        if (menuIndex == 0 && 0 == index) {
          index++;
        }
        if (menuIndex == 1 && 0 == index) {
          index++;
        }
        if (menuIndex == 2 && 0 == index) {
          index++;
        }
      }
    }
    if (keyCode == 2 || keyCode == 52) {
      anim.setAnimation(2, false);
      anim.setFrame(0, true);
      index--;
      if ((null == GMIDlet.moreGamesUrl || GMIDlet.moreGamesUrl.length() <= 0)
          && !submenuOpen && 5 == index) {
        index--;
      }
      if (GMIDlet.languageCount <= 1 && submenuOpen && menuIndex == 3 && 2 == index) {
        index--;
      }
      // Applied before the negative check, so backward from 1 gives 0, then -1, wrapped to count -
      // 1.
      if (!itemUnlocked && submenuOpen && !skipSaveCheck
          && !MainMenu.canvas.gamePaused) {
        if (menuIndex == 0 && 0 == index) {
          index--;
        }
        if (menuIndex == 1 && 0 == index) {
          index--;
        }
        if (menuIndex == 2 && 0 == index) {
          index--;
        }
      }
      if (index < 0) {
        index = count - 1;
      }
    }
    return index;
  }

  /**
   * Mode 1 clears a white band below the logos and frames it with black lines, then falls through
   * to mode 0, which draws both logos; any other mode draws no logos. top is drawn centred at y 80
   * and bottom below the carousel at screenHeight / 2 + 88.
   */
  private void drawTitleBar(Graphics gfx, int mode, String top, String bottom) {
    switch (mode) {
      case 1:
        clearRect(gfx, 0, 76, screenWidth, 4 + largeFont.lineHeight);
        gfx.setColor(0);
        gfx.drawLine(0, 76, screenWidth, 76);
        gfx.drawLine(0, 80 + largeFont.lineHeight, screenWidth, 80 + largeFont.lineHeight);
      // No break above: mode 1 continues here so it also draws the logos.
      case 0:
        gfx.drawImage(logoImages[0], 0, 0, 20);
        gfx.drawImage(logoImages[1], screenWidth, 0, 24);
        break;
    }
    if (top != null) {
      drawFontText(largeFont, gfx, top, screenWidth / 2, 80, 17);
    }
    if (bottom != null) {
      drawFontText(largeFont, gfx, bottom, screenWidth / 2, screenHeight / 2
          + 24 + 64, 17);
    }
  }

  /**
   * Title shown while a game started with gameStarted is paused.
   */
  private void drawLevelOne(Graphics gfx) {
    drawTitleBar(gfx, 0, null, GMIDlet.texts[20][1]);
  }

  /**
   * Sets softkeys for a back event handled outside handleKey: on the paused list without
   * gameStarted it resets the list to entry 0, on the initial screen it only clears the canvas's
   * pause flag, and otherwise it stops the music and shows only the right softkey.
   */
  public final void onBack() {
    if (paused) {
      if (gameStarted) {
        setSoftkeys(-1, 1);
        return;
      }
      listIndex = 0;
      setSoftkeys(0, 1);
    } else {
      if (mainScreenShown) {
        MainMenu.canvas.gamePaused = false;
        return;
      }
      pauseMenu();
      setSoftkeys(-1, 1);
    }
  }

  /**
   * Restores the softkey pair for the current screen, checked from the innermost overlay outward,
   * then restarts the music.
   */
  public final void onSelect() {
    if (showingHelp) {
      setSoftkeys(-1, 1);
    } else if (showingAbout) {
      setSoftkeys(10, 1);
    } else if (showingDialog && !submenuOpen) {
      setSoftkeys(0, 1);
    } else if (submenuOpen) {
      setSoftkeys(0, 1);
    } else if (showingCredits) {
      setSoftkeys(-1, 1);
    } else if (showingLink) {
      setSoftkeys(0, 1);
    } else {
      setSoftkeys(0, 3);
    }

    updateMenu(defaultDelay);
  }

  /**
   * Only back is handled: it resumes the canvas game.
   */
  private void handleGameKey(int keyCode) {
    if (keyCode == GameCanvas.backKey) {
      canvas.resumeGame();
    }
  }

  /**
   * Paused list: title from texts[9], label of the highlighted entry from texts[10].
   */
  private void drawWelcome(Graphics gfx) {
    drawTitleBar(gfx, 1, GMIDlet.texts[9][0], GMIDlet.texts[10][listIndex]);
    drawIntroScreen(gfx);
  }

  /**
   * Two-entry list of a paused game: 0 resumes; 1 clears the pause flags, saves, ends the game,
   * marks the slot as continuable and restarts the music. Back also resumes.
   */
  private void handleSaveKey(int keyCode) {
    if (keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.selectKey) {
      switch (listIndex) {
        case 0:
          canvas.resumeGame();
          break;
        case 1:
          paused = false;

          subIndex = 0;

          gameStarted = false;
          canvas.gamePaused = false;
          GMIDlet.saveRecord(1);
          // Set so the submenu, reopened at position 0, shows continue there.
          itemUnlocked = true;

          canvas.endGame();

          updateMenu(defaultDelay);
      }
    }
    listIndex = moveCursor(keyCode, listIndex, 2, boxAnim);

    if (keyCode == GameCanvas.backKey) {
      canvas.resumeGame();
    }
  }

  private void drawMainScreen(Graphics gfx) {
    drawTitleBar(gfx, 1, GMIDlet.texts[20][0], GMIDlet.texts[0][menuIndex]);
    drawMainIcons(gfx);
  }

  /**
   * Screen per main menu position; the same cases as handleSubKey.
   */
  private void drawSubScreen(Graphics gfx) {
    switch (menuIndex) {
      case 0:
        drawLevelZeroScreen(gfx);
        return;
      case 1:
        drawLevelOneScreen(gfx);
        return;
      case 2:
        drawLevelTwoScreen(gfx);
        return;
      case 3:
        drawLevelThreeScreen(gfx);
        return;
    }
  }

  private void drawLevelZeroScreen(Graphics gfx) {
    if (showingHelp) {
      drawTitleBar(gfx, 0, GMIDlet.texts[2][5], null);
      drawTextPages(gfx);
      return;
    }
    if (showingAbout) {
      drawTitleBar(gfx, 0, GMIDlet.texts[13][0], null);
      drawTextPages(gfx);
      // Arrow x from percentage p is 24 + 174 - 174 * p / 100 with integer division: p 0 gives
      // 198, p 50 gives 111, p 100 gives 24, so a higher value moves it left.
      int barX = 24 + (174 - 174 * GMIDlet.rankingPercent[0] / 100);
      gfx.drawImage(rankingArrow, barX, 201, 20);
      drawFontText(smallFont, gfx, GMIDlet.texts[13][3], screenWidth / 2 - 90, 232, 20);
      drawFontText(smallFont, gfx, GMIDlet.texts[13][4], screenWidth / 2 + 90, 232, 24);
      ratingAnim.paint(gfx, screenWidth / 2, 139);
      ratingAnim.update();
      return;
    }
    if (showingPlatformPrompt) {
      drawPrompt(gfx);
    } else {
      Object placeholder = null;
      // Label row texts[2] follows subIndex, so it needs at least 7 entries for this submenu.
      String label = GMIDlet.texts[2][subIndex];

      drawTitleBar(gfx, 1, GMIDlet.texts[17][menuIndex], label);
      drawIconRow1(gfx);
    }
  }

  private void drawLevelOneScreen(Graphics gfx) {
    if (showingHelp) {
      drawTitleBar(gfx, 0, GMIDlet.texts[2][5], null);
      drawTextPages(gfx);
      return;
    }
    if (showingAbout) {
      drawTitleBar(gfx, 0, GMIDlet.texts[13][2], null);
      drawTextPages(gfx);
      int barX = 24 + (174 - 174 * GMIDlet.rankingPercent[1] / 100);
      gfx.drawImage(rankingArrow, barX, 201, 20);
      drawFontText(smallFont, gfx, GMIDlet.texts[13][3], screenWidth / 2 - 90, 232, 20);
      drawFontText(smallFont, gfx, GMIDlet.texts[13][4], screenWidth / 2 + 90, 232, 24);
      ratingAnim.paint(gfx, screenWidth / 2, 139);
      ratingAnim.update();
      return;
    }
    if (showingPlatformPrompt) {
      drawPrompt(gfx);
    } else {
      Object placeholder = null;
      String label = GMIDlet.texts[3][subIndex];

      drawTitleBar(gfx, 1, GMIDlet.texts[17][menuIndex], label);
      drawIconRow2(gfx);
    }
  }

  private void drawLevelTwoScreen(Graphics gfx) {
    if (showingHelp) {
      drawTitleBar(gfx, 0, GMIDlet.texts[2][5], null);
      drawTextPages(gfx);
      return;
    }
    if (showingAbout) {
      drawTitleBar(gfx, 0, GMIDlet.texts[13][1], null);
      drawTextPages(gfx);
      int barX = 24 + (174 - 174 * GMIDlet.rankingPercent[2] / 100);
      gfx.drawImage(rankingArrow, barX, 201, 20);
      drawFontText(smallFont, gfx, GMIDlet.texts[13][3], screenWidth / 2 - 90, 232, 20);
      drawFontText(smallFont, gfx, GMIDlet.texts[13][4], screenWidth / 2 + 90, 232, 24);
      ratingAnim.paint(gfx, screenWidth / 2, 139);
      ratingAnim.update();
      return;
    }
    if (showingPlatformPrompt) {
      drawPrompt(gfx);
    } else {
      Object placeholder = null;
      String label = GMIDlet.texts[4][subIndex];

      drawTitleBar(gfx, 1, GMIDlet.texts[17][menuIndex], label);
      drawIconRow3(gfx);
    }
  }

  /**
   * Label for the settings cursor: base = 2 * subIndex picks a pair in texts[5] with offset 0 for
   * on and 1 for off, so sound off gives texts[5][1] and vibration on gives texts[5][2]. Position
   * 2 shows the language name, and position 3 uses base - 1, which is texts[5][5].
   */
  private void drawLevelThreeScreen(Graphics gfx) {
    String label = null;
    int base = subIndex * 2;
    switch (subIndex) {
      case 0:
        int offset = GMIDlet.soundEnabled ? 0 : 1;
        label = GMIDlet.texts[5][base + offset];
        break;
      case 1:
        offset = GMIDlet.vibraEnabled ? 0 : 1;
        label = GMIDlet.texts[5][base + offset];
        break;
      case 2:
        label = GMIDlet.languageNames[GMIDlet.languageIndex - 1];
        break;
      case 3:
        label = GMIDlet.texts[5][base - 1];
        break;
    }

    drawTitleBar(gfx, 1, GMIDlet.texts[17][menuIndex], label);
    drawSettingIcons(gfx);
  }

  /**
   * Pages the credits text; back returns to the main menu.
   */
  private void handleCreditsKey(int keyCode) {
    moveTextPage(keyCode);
    if (keyCode == GameCanvas.backKey) {
      setSoftkeys(0, 3);
      showingCredits = false;
    }
  }

  private void drawCredits(Graphics gfx) {
    drawTitleBar(gfx, 1, GMIDlet.texts[17][menuIndex], null);
    drawTextPages(gfx);
  }

  /**
   * Select hands moreGamesUrl to the platform, then stops the music and quits whether or not the
   * request threw; back only closes the screen.
   */
  private void handleUrlKey(int keyCode) {
    moveTextPage(keyCode);
    if (keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.selectKey) {
      try {
        String url = GMIDlet.moreGamesUrl;
        WrapperMIDlet.getInstance().handlePlatformRequest(url);
        pauseMenu();
        canvas.quit();
        showingLink = false;
      } catch (Exception e) {
        pauseMenu();
        canvas.quit();
        showingLink = false;
      }
    }
    if (keyCode == GameCanvas.backKey) {
      showingLink = false;
    }
  }

  private void drawLinkScreen(Graphics gfx) {
    drawTitleBar(gfx, 1, GMIDlet.texts[17][menuIndex], null);
    drawTextPages(gfx);
  }

  /**
   * Initial screen: select hides the softkeys, sets transitioning while loadMenuAssets runs,
   * saves, starts the music and opens the main menu, resuming the canvas game if one is paused.
   * Both direction codes just toggle sound, and the box animation shows which way was pressed.
   */
  private void handleRootKey(int keyCode) {
    if (keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.selectKey) {
      setSoftkeys(-1, -1);
      transitioning = true;
      loadMenuAssets();
      GMIDlet.saveRecord(1);
      updateMenu(defaultDelay);
      mainScreenShown = false;
      transitioning = false;
      setSoftkeys(0, 3);
      if (canvas.gamePaused) {
        canvas.resumeGame();
      }
    }
    if (keyCode == 2 || keyCode == 52) {
      GMIDlet.soundEnabled = !GMIDlet.soundEnabled;
      boxAnim.setAnimation(2, false);
      boxAnim.setFrame(0, true);
    }
    if (keyCode == 5 || keyCode == 54) {
      GMIDlet.soundEnabled = !GMIDlet.soundEnabled;
      boxAnim.setAnimation(1, false);
      boxAnim.setFrame(0, true);
    }
  }

  /**
   * Offset 1 labels sound on and 2 labels sound off in texts[7].
   */
  private void drawOptionsScreen(Graphics gfx) {
    int offset = GMIDlet.soundEnabled ? 1 : 2;
    drawTitleBar(gfx, 1, GMIDlet.texts[7][0], GMIDlet.texts[7][offset]);
    drawOptionIcons(gfx);
  }

  /**
   * Language chooser: forward and backward step languageIndex through 1..languageCount with wrap,
   * so back from 1 with 3 languages gives 3. Select closes it, loads the chosen language and
   * saves.
   */
  private void handleRatingKey(int keyCode) {
    if (keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.selectKey) {
      optionsOpen = false;
      GMIDlet.loadLanguage();
      GMIDlet.saveRecord(1);
    }
    if (keyCode == 5 || keyCode == 54) {
      GMIDlet.languageIndex++;
      if (GMIDlet.languageCount < GMIDlet.languageIndex) {
        GMIDlet.languageIndex = 1;
      }
      boxAnim.setAnimation(1, false);
      boxAnim.setFrame(0, true);
    }
    if (keyCode == 2 || keyCode == 52) {
      GMIDlet.languageIndex--;
      if (GMIDlet.languageIndex < 1) {
        GMIDlet.languageIndex = GMIDlet.languageCount;
      }
      boxAnim.setAnimation(2, false);
      boxAnim.setFrame(0, true);
    }
  }

  /**
   * languageNames is indexed from 0 while languageIndex counts from 1, hence the - 1.
   */
  private void drawPlayersScreen(Graphics gfx) {
    drawLanguageIcons(gfx);
    drawTitleBar(gfx, 0, null, GMIDlet.languageNames[GMIDlet.languageIndex - 1]);
  }

  /**
   * Chooses a scroll direction in 0..7 and restarts the scroll at the tile origin.
   */
  private void randomizeBackground() {
    Random random = new Random();
    bgPattern = Math.abs(random.nextInt()) % 8;
    bgOffsetY = 0;
    bgOffsetX = 0;
  }

  /**
   * Scrolls and tiles the background over the screen. Each call made while not paused advances
   * both offsets by one pixel modulo the tile size, and bgPattern picks which axes move and which
   * way by starting the grid at -offset or at offset - size. The loops draw enough tiles to cover
   * the screen plus one tile, so a start shifted by up to one tile leaves no gap.
   */
  public static final void drawBackground(Graphics gfx) {
    if (background == null) {
      return;
    }
    int width = background.getWidth();
    int height = background.getHeight();
    if (!paused) {
      // Example with a 32-pixel tile: 31 becomes 0, so the offset stays within 0..31.
      bgOffsetX = (bgOffsetX + 1) % width;
    }
    if (!paused) {
      bgOffsetY = (bgOffsetY + 1) % height;
    }
    int offsetX = 0;
    int offsetY = 0;
    switch (bgPattern) {
      case 0:
        offsetY = -bgOffsetY;
        break;
      case 1:
        offsetX = -width + bgOffsetX;
        offsetY = -bgOffsetY;
        break;
      case 2:
        offsetX = -width + bgOffsetX;
        break;
      case 3:
        offsetX = -width + bgOffsetX;
        offsetY = -height + bgOffsetY;
        break;
      case 4:
        offsetY = -height + bgOffsetY;
        break;
      case 5:
        offsetX = -bgOffsetX;
        offsetY = -height + bgOffsetY;
        break;
      case 6:
        offsetX = -bgOffsetX;
        break;
      case 7:
        offsetX = -bgOffsetX;
        offsetY = -bgOffsetY;
        break;
    }
    for (int y = 0; y < screenHeight + height; y += height) {
      for (int x = 0; x < screenWidth + width; x += width) {
        gfx.drawImage(background, x + offsetX, y + offsetY, 20);
      }
    }
  }

  /**
   * Fills the area with white (0xFFFFFF) inside a temporary clip, then resets the clip to the full
   * screen; the colour stays white for the caller.
   */
  public static final void clearRect(Graphics gfx, int x, int y, int width, int height) {
    gfx.setClip(x, y, width, height);
    gfx.setColor(16777215);
    gfx.fillRect(x, y, width, height);
    gfx.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws a white rounded box with a black edge at fixed coordinates, then the current page's
   * lines one smallFont line height apart from y 125. The page arrow appears only when there is
   * more than one page.
   */
  public final void drawTextPages(Graphics gfx) {
    gfx.setClip(0, 0, screenWidth, screenHeight);
    gfx.setColor(16777215);
    gfx.fillRoundRect(4, 120, 230, 142, 20, 20);
    gfx.setColor(0);
    gfx.drawRoundRect(4, 120, 230, 142, 20, 20);
    gfx.setClip(0, 0, screenWidth, screenHeight);
    int lineHeight = smallFont.lineHeight;
    if (null == textPages) {
      return;
    }
    for (int i = 0; i < textPages[pageIndex].length; i++) {
      drawFontText(smallFont, gfx, textPages[pageIndex][i], 12, 125
          + lineHeight * i, 20);
    }
    if (1 < textPages.length) {
      arrowAnim.paint(gfx, screenWidth / 2, 282);
      arrowAnim.update();
    }
  }

  /**
   * Wraps and pages text for a 215-pixel width; wide pages allow smallFont.lineHeight * 6 pixels
   * of height, the others 124. null clears the text. Both cases reset to the first page with arrow
   * animation 2.
   */
  public static final void setTextPages(String text, boolean wide) {
    if (wide) {
      textPages = null == text ? (String[][]) null : splitPages(text, 215,
          smallFont.lineHeight * 6, smallFont);
    } else {
      textPages = null == text ? (String[][]) null : splitPages(text, 215,
          124, smallFont);
    }
    pageIndex = 0;
    arrowAnim.setAnimation(2, true);
  }

  /**
   * Sets text in the narrow page height used by every caller in this class.
   */
  public static final void setText(String text) {
    setTextPages(text, false);
  }

  /**
   * Replaces the first '%' in template with value, so 'Score: %' with '12' gives 'Score: 12'. A
   * template without '%' makes substring(0, -1) throw StringIndexOutOfBoundsException.
   */
  public static final String replacePlaceholder(String template, String value) {
    int index = template.indexOf('%');
    return new StringBuffer().append(template.substring(0, index)).append(
        value).append(template.substring(index + 1)).toString();
  }

  /**
   * Marks line breaks for a width limit and returns the marked character array. At each space it
   * measures the following word, stopping at a space, '|' or '¶' or once the width overflows, and
   * if the line plus a space plus that word exceeds maxWidth the space becomes '|'. Example:
   * maxWidth 215, line at 200, space 4, word 20 gives 224, so the space becomes a break. Only
   * spaces turn into breaks, so a single word wider than the limit stays on one line.
   */
  public static final char[] wrapText(String text, int maxWidth, BitmapFont font) {
    int length = text.length();
    int lineWidth = 0;
    int spaceWidth = font.charWidth(' ');
    char[] chars = text.toCharArray();
    for (int i = 0; i < length; i++) {
      if (chars[i] == ' ') {
        int j = i + 1;
        int wordWidth = 0;
        if (j < length) {
          do {
            if (chars[j] == ' ' || chars[j] == '|'
                || chars[j] == '¶' || lineWidth + wordWidth > maxWidth) {
              break;
            }
            wordWidth += font.charWidth(chars[j]);
          } while (++j < length);
        }

        if (lineWidth + wordWidth + spaceWidth > maxWidth) {
          chars[i] = '|';
        } else {
          lineWidth += spaceWidth;
        }
      }
      // '|' and '¶', whether present in the text or just inserted, start a new line at width 0;
      // kept spaces were already counted above.
      if (chars[i] != '|' && chars[i] != '¶' && chars[i] != ' ') {
        lineWidth += font.charWidth(chars[i]);
      } else if (chars[i] == '|' || chars[i] == '¶') {
        lineWidth = 0;
      }
    }
    return chars;
  }

  /**
   * Turns the marked text into pages of lines. Each '|' or '¶' closes a line and lowers linesLeft
   * from height / lineHeight; a page closes when the count drops below zero or at '¶'. Example:
   * height 124 and lineHeight 15 give 8, so the ninth break drives it to -1 and closes a page of
   * nine lines. The remaining characters form a final line and page, so at least one page is
   * returned.
   */
  public static final String[][] splitPages(String text, int maxWidth, int height, BitmapFont font) {
    Vector pages = new Vector();
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    int linesLeft = height / font.lineHeight;
    char[] chars;
    int length = (chars = wrapText(text, maxWidth, font)).length;
    for (int i = 0; i < length; i++) {
      if (chars[i] != '|' && chars[i] != '¶') {
        line.append(chars[i]);
      } else {
        lines.addElement(line.toString());
        line = new StringBuffer();
        linesLeft--;
      }

      if (linesLeft < 0 || chars[i] == '¶') {
        pages.addElement(lines);
        lines = new Vector();
        linesLeft = height / font.lineHeight;
      }
    }
    lines.addElement(line.toString());
    pages.addElement(lines);
    String[][] result = new String[pages.size()][];
    for (int i = 0; i < result.length; i++) {
      Vector pageLines = (Vector) pages.elementAt(i);
      result[i] = new String[pageLines.size()];
      for (int j = 0; j < result[i].length; j++) {
        result[i][j] = (String) pageLines.elementAt(j);
      }
    }

    return result;
  }

  /**
   * Draws the current page in a speech box whose bottom sits the talk arrow's height above y, with
   * the arrow anchored at (x, y) by BOTTOM|LEFT (36). The box is 230 wide, centred, and at least
   * three lines tall: two lines with lineHeight 14 still give 14 * 3 + 10 = 52.
   */
  public static final void drawPageFrame(Graphics gfx, int x, int y) {
	if (null == textPages) {
		return;
	}
	talkArrow.getWidth();
	int height = talkArrow.getHeight();
	int boxHeight;
	if (textPages[pageIndex].length <= 3) {
		boxHeight = smallFont.lineHeight * 3 + 10;
	} else {
		boxHeight = smallFont.lineHeight * textPages[pageIndex].length + 10;
	}
	gfx.setClip(0, 0, screenWidth, screenHeight);
	gfx.setColor(16777215);
	gfx.fillRoundRect((screenWidth - 230) / 2, y
			- (height + boxHeight), 230, boxHeight, 20, 20);
	gfx.setColor(0);
	gfx.drawRoundRect((screenWidth - 230) / 2, y
			- (height + boxHeight), 230, boxHeight, 20, 20);
	gfx.drawImage(talkArrow, x, y, 36);
	for (int i = 0; i < textPages[pageIndex].length; i++) {
		drawFontText(smallFont, gfx, textPages[pageIndex][i], 8, y
				- (height + boxHeight) + 5 + smallFont.lineHeight * i, 20);
	}
	if (1 < textPages.length) {
		arrowAnim.paint(gfx, screenWidth / 2 + 30, y - 5);
		arrowAnim.update();
	}
}

  /**
   * Loads a small and a large icon per language code from '/j'-prefixed paths, so code 'en' gives
   * '/j/small_icons_lang__en.png'. An exception stops the loop, leaving later entries null, and
   * prints its stack trace.
   */
  private void loadLanguageImages() {
    try {
      this.largeLangIcons = new Image[GMIDlet.languageCount];
      this.smallLangIcons = new Image[GMIDlet.languageCount];
      for (int index = 0; index < GMIDlet.languageCount; index++) {
        String lang = GMIDlet.languageCodes[index];
        Image[] smallLang = this.smallLangIcons;
        String path = new StringBuffer().append(
                     "/small_icons_lang__").append(lang).append(".png").toString();
        path = new StringBuffer(path.startsWith("/") ? "/j" : "/j/").append(path).toString();
        System.out.println(path);

        smallLang[index] = Image.createImage(path);

        Image[] largeLang = this.largeLangIcons;
        String pathLarge = new StringBuffer().append(
                     "/large_icons_lang__").append(lang).append(".png").toString();
        pathLarge = new StringBuffer(pathLarge.startsWith("/") ? "/j" : "/j/").append(pathLarge).toString();
        System.out.println(pathLarge);

        largeLang[index] = Image.createImage(pathLarge);
      }
    } catch (Exception e) {
      Exception err = e;
      err.printStackTrace();
    }
  }

  /**
   * Loads all 38 small and then all 38 large icons from two archives, each opened before and
   * closed after its loop; the new arrays replace those filled by loadSmallIcons.
   */
  private void loadIconImages() {
    this.largeIcons = new Image[38];
    this.smallIcons = new Image[38];
    try {
      Sprite.openArchive("sml-icon");
      for (int i = 0; i < 38; i++) {
        this.smallIcons[i] = Sprite.loadArchiveImage(new StringBuffer().append(
            "/small_").append(iconNames[i]).append(".png").toString());
      }
      repaint();
      Sprite.closeArchive();

      Sprite.openArchive("lrg-icon");
      for (int i = 0; i < 38; i++) {
        this.largeIcons[i] = Sprite.loadArchiveImage(new StringBuffer().append(
            "/large_").append(iconNames[i]).append(".png").toString());
      }
      Sprite.closeArchive();
      repaint();
    } catch (Exception e) {
      Exception err = e;
      err.printStackTrace();
    }
  }

  /**
   * Fills only icon 0, the image drawn under each carousel slot, and the sound icons 8 and 9,
   * which is what drawOptionIcons needs on the initial screen.
   */
  private void loadSmallIcons() {
    try {
      this.largeIcons = new Image[38];
      this.smallIcons = new Image[38];

      this.smallIcons[0] = Sprite.loadImage(new StringBuffer().append(
          "/small_").append(iconNames[0]).append(".png").toString());
      this.smallIcons[8] = Sprite.loadImage(new StringBuffer().append(
          "/small_").append(iconNames[8]).append(".png").toString());
      this.smallIcons[9] = Sprite.loadImage(new StringBuffer().append(
          "/small_").append(iconNames[9]).append(".png").toString());

      this.largeIcons[0] = Sprite.loadImage(new StringBuffer().append(
          "/large_").append(iconNames[0]).append(".png").toString());
      this.largeIcons[8] = Sprite.loadImage(new StringBuffer().append(
          "/large_").append(iconNames[8]).append(".png").toString());
      this.largeIcons[9] = Sprite.loadImage(new StringBuffer().append(
          "/large_").append(iconNames[9]).append(".png").toString());
    } catch (Exception e) {
      Exception err = e;
      err.printStackTrace();
    }
  }

  /**
   * Language carousel: the chosen language large in the middle, its neighbours small at x 54 and
   * 188, wrapping at both ends. With 3 languages and languageIndex 1: index 0, prev 2, next 1.
   * During a move animation only the box is drawn.
   */
  private void drawLanguageIcons(Graphics gfx) {
    gfx.setClip(0, 0, screenWidth, screenHeight);
    if (0 == boxAnim.animation) {
      int index;
      int prev = (index = GMIDlet.languageIndex - 1) - 1 < 0 ? GMIDlet.languageCount - 1 : index - 1;
      int next = GMIDlet.languageCount - 1 < index + 1 ? 0: index + 1;

      gfx.drawImage(largeIcons[0], screenWidth / 2, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 54, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 188, screenHeight / 2 + 24, 3);

      gfx.drawImage(largeLangIcons[index], screenWidth / 2, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallLangIcons[prev], 54, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallLangIcons[next], 188, screenHeight / 2 + 24, 3);
    }
    if (boxAnim != null) {
      boxAnim.paint(gfx, screenWidth / 2, screenHeight / 2 + 24);
      boxAnim.update();
    }
  }

  /**
   * Sound carousel: the current state's icon large, the other state's icon on both sides.
   */
  private void drawOptionIcons(Graphics gfx) {
    gfx.setClip(0, 0, screenWidth, screenHeight);
    if (0 == boxAnim.animation) {
      int selected = GMIDlet.soundEnabled ? 8 : 9;
      int left = GMIDlet.soundEnabled ? 9 : 8;
      int right = GMIDlet.soundEnabled ? 9 : 8;

      gfx.drawImage(largeIcons[0], screenWidth / 2, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 54, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 188, screenHeight / 2 + 24, 3);

      gfx.drawImage(largeIcons[selected], screenWidth / 2, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[left], 54, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[right], 188, screenHeight / 2 + 24, 3);
    }
    if (boxAnim != null) {
      boxAnim.paint(gfx, screenWidth / 2, screenHeight / 2 + 24);
      boxAnim.update();
    }
  }

  /**
   * Settings carousel: the entry at subIndex in the middle and its neighbours on the sides, with
   * icon 12 as the return entry. With one language the language entry is left out, so return and
   * sound are neighbours; there is no case 2 there because moveCursor skips that position.
   */
  private void drawSettingIcons(Graphics gfx) {
    gfx.setClip(0, 0, screenWidth, screenHeight);
    if (0 == boxAnim.animation) {
      int soundIcon = GMIDlet.soundEnabled ? 8 : 9;
      int vibraIcon = GMIDlet.vibraEnabled ? 10 : 11;
      int langIndex = GMIDlet.languageIndex - 1;
      gfx.drawImage(largeIcons[0], screenWidth / 2, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 54, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 188, screenHeight / 2 + 24, 3);

      if (GMIDlet.languageCount <= 1) {
        switch (this.subIndex) {
          case 0:
            gfx.drawImage(this.largeIcons[soundIcon],this.screenWidth / 2, this.screenHeight / 2 + 24, 3);
            gfx.drawImage(this.smallIcons[12], 54, this.screenHeight / 2 + 24,3);
            gfx.drawImage(this.smallIcons[vibraIcon], 188,this.screenHeight / 2 + 24, 3);
            break;
          case 1:
            gfx.drawImage(this.largeIcons[vibraIcon], this.screenWidth / 2,this.screenHeight / 2 + 24, 3);
            gfx.drawImage(this.smallIcons[soundIcon], 54, this.screenHeight / 2 + 24,3);
            gfx.drawImage(this.smallIcons[12], 188,this.screenHeight / 2 + 24, 3);
            break;
          case 3:
            gfx.drawImage(this.largeIcons[12],this.screenWidth / 2, this.screenHeight / 2 + 24, 3);
            gfx.drawImage(this.smallIcons[vibraIcon], 54, this.screenHeight / 2 + 24,3);
            gfx.drawImage(this.smallIcons[soundIcon], 188,this.screenHeight / 2 + 24, 3);
            break;
        }
      } else {
        switch (this.subIndex) {
          case 0:
            gfx.drawImage(this.largeIcons[soundIcon],this.screenWidth / 2, this.screenHeight / 2 + 24, 3);
            gfx.drawImage(this.smallIcons[12], 54, this.screenHeight / 2 + 24,3);
            gfx.drawImage(this.smallIcons[vibraIcon], 188,this.screenHeight / 2 + 24, 3);
            break;
          case 1:
            gfx.drawImage(this.largeIcons[vibraIcon], this.screenWidth / 2,this.screenHeight / 2 + 24, 3);
            gfx.drawImage(this.smallIcons[soundIcon], 54,this.screenHeight / 2 + 24, 3);
            gfx.drawImage(this.smallLangIcons[langIndex], 188,this.screenHeight / 2 + 24, 3);
            break;
          case 2:
            gfx.drawImage(this.largeLangIcons[langIndex],this.screenWidth / 2, this.screenHeight / 2 + 24, 3);
            gfx.drawImage(this.smallIcons[vibraIcon], 54,this.screenHeight / 2 + 24, 3);
            gfx.drawImage(this.smallIcons[12], 188,this.screenHeight / 2 + 24, 3);
            break;
          case 3:
            gfx.drawImage(this.largeIcons[12],this.screenWidth / 2, this.screenHeight / 2 + 24, 3);
            gfx.drawImage(this.smallLangIcons[langIndex],
                54, this.screenHeight / 2 + 24, 3);
            gfx.drawImage(this.smallIcons[soundIcon], 188, this.screenHeight / 2 + 24, 3);
            break;
        }
      }
    }
    if (this.boxAnim != null) {
      this.boxAnim.paint(gfx, this.screenWidth / 2, this.screenHeight / 2 + 24);
      this.boxAnim.update();
    }
  }

  /**
   * Main menu carousel over icons 1..7 with index = menuIndex + 1 and wrapping neighbours. Without
   * moreGamesUrl icon 6 is skipped on either side, matching moveCursor's skip of position 5.
   * Example: menuIndex 6 gives index 7, prev 6 lowered to 5 and next wrapped to 1.
   */
  private void drawMainIcons(Graphics gfx) {
    gfx.setClip(0, 0, screenWidth, screenHeight);
    if (0 == boxAnim.animation) {
      int index;
      int prev = (index = 1 + menuIndex) - 1 < 1 ? 7 : index - 1;
      int next = 7 < index + 1 ? 1 : index + 1;

      if ((null == GMIDlet.moreGamesUrl || GMIDlet.moreGamesUrl.length() <= 0)
        && !submenuOpen && 6 == prev) {
        prev--;
      }
      if ((null == GMIDlet.moreGamesUrl || GMIDlet.moreGamesUrl.length() <= 0)
        && !submenuOpen && 6 == next) {
        next++;
      }
      gfx.drawImage(largeIcons[0], screenWidth / 2, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 54, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 188, screenHeight / 2 + 24, 3);

      gfx.drawImage(largeIcons[index], screenWidth / 2, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[prev], 54, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[next], 188, screenHeight / 2 + 24, 3);
    }
    if (boxAnim != null) {
      boxAnim.paint(gfx, screenWidth / 2, screenHeight / 2 + 24);
      boxAnim.update();
    }
  }

  /**
   * Carousel for submenu 0 over icons 13..19, starting at 14 without a save. Example without a
   * save at subIndex 1: index 14, prev wraps to 19, next is 15.
   */
  private void drawIconRow1(Graphics gfx) {
    gfx.setClip(0, 0, screenWidth, screenHeight);
    if (0 == boxAnim.animation) {
      int first = itemUnlocked ? 13 : 14;
      int index;
      int prev = (index = 13 + subIndex) - 1 < first ? 19 : index - 1;
      int next = 19 < index + 1 ? first : index + 1;

      gfx.drawImage(largeIcons[0], screenWidth / 2, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 54, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 188, screenHeight / 2 + 24, 3);

      gfx.drawImage(largeIcons[index], screenWidth / 2, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[prev], 54, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[next], 188, screenHeight / 2 + 24, 3);
    }
    if (boxAnim != null) {
      boxAnim.paint(gfx, screenWidth / 2, screenHeight / 2 + 24);
      boxAnim.update();
    }
  }

  /**
   * Carousel for submenu 1 over icons 28..35, starting at 29 without a save; it relies on subIndex
   * staying within 0..7.
   */
  private void drawIconRow2(Graphics gfx) {
    gfx.setClip(0, 0, screenWidth, screenHeight);
    if (0 == boxAnim.animation) {
      int first = itemUnlocked ? 28 : 29;
      int index;
      int prev = (index = 28 + subIndex) - 1 < first ? 35 : index - 1;
      int next = 35 < index + 1 ? first : index + 1;

      gfx.drawImage(largeIcons[0], screenWidth / 2, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 54, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 188, screenHeight / 2 + 24, 3);

      gfx.drawImage(largeIcons[index], screenWidth / 2, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[prev], 54, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[next], 188, screenHeight / 2 + 24, 3);
    }
    if (boxAnim != null) {
      boxAnim.paint(gfx, screenWidth / 2, screenHeight / 2 + 24);
      boxAnim.update();
    }
  }

  /**
   * Carousel for submenu 2 over icons 20..27, starting at 21 without a save.
   */
  private void drawIconRow3(Graphics gfx) {
    gfx.setClip(0, 0, screenWidth, screenHeight);
    if (0 == boxAnim.animation) {
      int first = itemUnlocked ? 20 : 21;
      int index;
      int prev = (index = 20 + subIndex) - 1 < first ? 27 : index - 1;
      int next = 27 < index + 1 ? first : index + 1;

      gfx.drawImage(largeIcons[0], screenWidth / 2, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 54, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 188, screenHeight / 2 + 24, 3);

      gfx.drawImage(largeIcons[index], screenWidth / 2, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[prev], 54, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[next], 188, screenHeight / 2 + 24, 3);
    }
    if (boxAnim != null) {
      boxAnim.paint(gfx, screenWidth / 2, screenHeight / 2 + 24);
      boxAnim.update();
    }
  }

  /**
   * Two-entry carousel over icons 36 and 37, so both sides always show the other entry.
   */
  private void drawIntroScreen(Graphics gfx) {
    gfx.setClip(0, 0, screenWidth, screenHeight);
    if (0 == boxAnim.animation) {
      int index;
      int prev = (index = 36 + listIndex) - 1 < 36 ? 37: index - 1;
      int next = 37 < index + 1 ? 36 : index + 1;

      gfx.drawImage(largeIcons[0], screenWidth / 2, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 54, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[0], 188, screenHeight / 2 + 24, 3);

      gfx.drawImage(largeIcons[index], screenWidth / 2, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[prev], 54, screenHeight / 2 + 24, 3);
      gfx.drawImage(smallIcons[next], 188, screenHeight / 2 + 24, 3);
    }
    if (boxAnim != null) {
      boxAnim.paint(gfx, screenWidth / 2, screenHeight / 2 + 24);
      boxAnim.update();
    }
  }

  /**
   * Pages the dialog text for every key, then returns 1 for the select codes, 2 for back and 0 for
   * anything else.
   */
  private int mapKeyToAction(int keyCode) {
    moveTextPage(keyCode);
    if (keyCode == GameCanvas.selectKey || keyCode == 8 || keyCode == 53) {
      return 1;
    }
    if (keyCode == GameCanvas.backKey) {
      return 2;
    }
    return 0;
  }

  /**
   * Quit or reset dialog: logos only, then the dialog text box.
   */
  private void drawUrlScreen(Graphics gfx) {
    drawTitleBar(gfx, 0, null, null);
    drawTextPages(gfx);
  }

  /**
   * Loader shown while transitioning or when actionCode equals subScreenKind.
   */
  private void drawWaiting(Graphics gfx) {
    gfx.setClip(0, 0, screenWidth, screenHeight);
    drawTitleBar(gfx, 0, null, null);
    loaderAnim.paint(gfx, screenWidth / 2, screenHeight / 2);
    loaderAnim.update();
  }

  /**
   * Draws a box of left cap, repeated middle pieces and right cap sized by text, with caption
   * centred in it. Middle pieces are added until they cover the text width: width 50 with 16-pixel
   * pieces gives 4 pieces. centered moves x left by half the text width plus the left cap width.
   */
  public static final void drawTextBox(Graphics gfx, String caption, int x, int y, String text, boolean centered) {
    int textWidth = smallFont.stringWidth(text);
    int middleWidth = consoleImages[1].getWidth();
    int leftWidth = consoleImages[0].getWidth();
    int halfHeight = consoleImages[0].getHeight() / 2;
    if (centered) {
      x -= textWidth / 2 + consoleImages[0].getWidth();
    }
    gfx.setClip(0, 0, screenWidth, screenHeight);
    gfx.drawImage(consoleImages[0], x, y, 20);

    for (int i = 0; i < textWidth; i += middleWidth) {
      gfx.drawImage(consoleImages[1], x + leftWidth, y, 20);
      leftWidth += middleWidth;
    }

    gfx.drawImage(consoleImages[2], x + leftWidth, y, 20);
    int rightEdge;
    int centerX = (rightEdge = leftWidth + consoleImages[2].getWidth()) / 2;
    drawFontText(smallFont, gfx, caption, x + centerX - textWidth / 2,
        y + halfHeight + 2, 6);
  }

  /**
   * Passes the anchor straight to BitmapFont.drawString.
   */
  public static final void drawFontText(BitmapFont font, Graphics gfx, String text, int x, int y, int anchor) {
    font.drawString(gfx, text, x, y, anchor);
  }

  /**
   * Trial prompt: pages the text for every key, sends select to buyUrl and quits whether or not
   * the request threw, and closes on back.
   */
  private void handlePromptKey(int keyCode) {
    moveTextPage(keyCode);
    // without a purchase link the select keys do nothing
    if (null == GMIDlet.buyUrl || GMIDlet.buyUrl.length() <= 0) {
      // Turning the select codes into 0 makes the select branch below skip them.
      if (keyCode == GameCanvas.selectKey) {
        keyCode = 0;
      }
      if (keyCode == 8) {
        keyCode = 0;
      }
      if (keyCode == 53) {
        keyCode = 0;
      }
    }
    if (keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.selectKey) {
      try {
        GMIDlet midlet = GMIDlet.instance;
        String url = GMIDlet.buyUrl;
        WrapperMIDlet.getInstance().handlePlatformRequest(url);
        pauseMenu();
        canvas.quit();
        showingPlatformPrompt = false;
      } catch (Exception e) {
        pauseMenu();
        canvas.quit();
        showingPlatformPrompt = false;
      }
    }
    if (keyCode == GameCanvas.backKey) {
      showingPlatformPrompt = false;
    }
  }

  /**
   * Trial prompt screen: submenu title, then the paged trialText.
   */
  private void drawPrompt(Graphics gfx) {
    drawTitleBar(gfx, 1, GMIDlet.texts[17][menuIndex], null);
    drawTextPages(gfx);
  }
}
