package game.menu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

/**
 * The entry: shows the canvas and keeps the settings, texts, statistics and saved games. Record 1
 * holds the settings, trial state and statistics, record 2 a Solitaire game, 3 a Sudoku game and 4
 * a Mahjong game; each lives in its own record store "j" + number. Games are 0 Solitaire, 1 Sudoku
 * and 2 Mahjong. The JAD names the shop links (Buy-URL, More-Games-URL) and Trial-Text.
 */
public final class GMIDlet implements Wrapped {

  public static GMIDlet instance = null;

  public static String buyUrl, moreGamesUrl, trialText;

  public static boolean soundEnabled = true, vibraEnabled = true;

  /** This build is the trial: each game's new-game entries start once. */
  public static boolean trialMode = true;

  public static boolean[] trialPlayed = new boolean[3];

  public static String[][] texts;

  public static String[] languageCodes = { "en", "de" };

  public static String[] languageNames = { "English", "Deutsch" };

  public static int languageCount = 2;

  /** 1-based index into languageCodes. */
  public static int languageIndex = 1;

  public static int[] rankingPercent = new int[3];

  /** Non-zero while the game has a game in progress, which unlocks its continue entry. */
  public static int[] savedGames = new int[3];

  private static int[] played = new int[3];

  private static int[] won = new int[3];

  static GameCanvas canvas;

  public void startApp() {
    if (null == instance) {
      instance = this;
      WrapperMIDlet midlet = WrapperMIDlet.getInstance();
      buyUrl = midlet.handleGetAppProperty("Buy-URL");
      moreGamesUrl = midlet.handleGetAppProperty("More-Games-URL");
      trialText = midlet.handleGetAppProperty("Trial-Text");
      canvas = new GameCanvas();
      Display.getDisplay(midlet).setCurrent(canvas);
      new Thread(canvas).start();
    }
  }

  public void pauseApp() {
  }

  /** Closing keeps record 1 as it stands, so a trial game started before is still counted. */
  public void destroyApp(boolean unconditional) {
    saveRecord(1);
  }

  /** Reads a resource under /j whole; null when it is missing. */
  static byte[] readResource(String path) {
    try {
      path = new StringBuffer(path.startsWith("/") ? "/j" : "/j/").append(path).toString();
      System.out.println(path);
      InputStream in = GMIDlet.class.getResourceAsStream(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int n; (n = in.read(buffer)) > 0;) {
        out.write(buffer, 0, n);
      }
      in.close();
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Loads the texts of languageIndex: one text a line, "group text", the groups in any order and
   * the texts of a group in the order of the file.
   */
  public static void loadLanguage() {
    try {
      String file = new String(readResource("/lang_" + languageCodes[languageIndex - 1] + ".txt"), "UTF-8");
      Vector groups = new Vector();
      for (int start = 0, end; start < file.length(); start = end + 1) {
        end = file.indexOf('\n', start);
        if (end < 0) {
          end = file.length();
        }
        String line = file.substring(start, end).trim();
        int space = line.indexOf(' ');
        if (space > 0) {
          int group = Integer.parseInt(line.substring(0, space));
          while (groups.size() <= group) {
            groups.addElement(new Vector());
          }
          ((Vector) groups.elementAt(group)).addElement(line.substring(space + 1));
        }
      }
      texts = new String[groups.size()][];
      for (int i = 0; i < texts.length; i++) {
        Vector group = (Vector) groups.elementAt(i);
        texts[i] = new String[group.size()];
        group.copyInto(texts[i]);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** plte holds the new PLTE chunk data followed by its CRC; both overwrite the PNG's own. */
  public static Image createTintedImage(String path, byte[] plte) {
    byte[] png = readResource(path);
    for (int i = 8; i < png.length - 4; i++) {
      if (png[i] == 'P' && png[i + 1] == 'L' && png[i + 2] == 'T' && png[i + 3] == 'E') {
        System.arraycopy(plte, 0, png, i + 4, plte.length);
        break;
      }
    }
    return Image.createImage(png, 0, png.length);
  }

  public static void vibrate(boolean on) {
    Display.getDisplay(WrapperMIDlet.getInstance()).vibrate(on && vibraEnabled ? 300 : 0);
  }

  /** ms is the time of a won game, -1 for a lost one. */
  public static void recordResult(int game, boolean easy, long ms) {
    played[game]++;
    if (0 <= ms) {
      won[game]++;
    }
    rankingPercent[game] = 100 * won[game] / played[game];
  }

  public static void resetStats(int game) {
    played[game] = 0;
    won[game] = 0;
    rankingPercent[game] = 0;
    saveRecord(1);
  }

  public static void saveRecord(int number) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      switch (number) {
        case 1:
          out.writeBoolean(soundEnabled);
          out.writeBoolean(vibraEnabled);
          out.writeInt(languageIndex);
          for (int i = 0; i < 3; i++) {
            out.writeBoolean(trialPlayed[i]);
            out.writeInt(savedGames[i]);
            out.writeInt(played[i]);
            out.writeInt(won[i]);
          }
          break;
        case 2:
          SolitaireScreen.save(out);
          break;
        case 3:
          for (int i = 0; i < 81; i++) {
            out.writeInt(SudokuScreen.cells[i]);
          }
          out.writeLong(SudokuScreen.elapsedMillis);
          out.writeBoolean(SudokuScreen.penMode);
          out.writeInt(SudokuScreen.difficulty);
          out.writeInt(SudokuScreen.command);
          writeInts(out, SudokuScreen.loadCounts);
          break;
        case 4:
          out.writeInt(MahjongBoard.tileCount);
          for (int i = 0; i < MahjongBoard.tileCount; i++) {
            out.write(MahjongBoard.boardTiles[i]);
          }
          out.writeInt(MahjongBoard.remainingTiles);
          out.writeLong(MahjongBoard.elapsedMillis);
          out.writeInt(MahjongBoard.resultKind);
          out.writeInt(MahjongBoard.level);
          out.writeInt(MahjongBoard.selectedTile);
          out.writeInt(MahjongBoard.hintCount);
          writeInts(out, MahjongBoard.levelLoads);
          break;
      }
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("j" + number, true);
      try {
        if (0 == store.getNumRecords()) {
          store.addRecord(data, 0, data.length);
        } else {
          store.setRecord(1, data, 0, data.length);
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Returns false when the record was never saved or cannot be read. */
  public static boolean loadRecord(int number) {
    try {
      RecordStore store = RecordStore.openRecordStore("j" + number, false);
      DataInputStream in;
      try {
        in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      } finally {
        store.closeRecordStore();
      }
      switch (number) {
        case 1:
          soundEnabled = in.readBoolean();
          vibraEnabled = in.readBoolean();
          languageIndex = in.readInt();
          for (int i = 0; i < 3; i++) {
            trialPlayed[i] = in.readBoolean();
            savedGames[i] = in.readInt();
            played[i] = in.readInt();
            won[i] = in.readInt();
            rankingPercent[i] = 0 == played[i] ? 0 : 100 * won[i] / played[i];
          }
          break;
        case 2:
          SolitaireScreen.load(in);
          break;
        case 3:
          SudokuScreen.cells = new int[81];
          for (int i = 0; i < 81; i++) {
            SudokuScreen.cells[i] = in.readInt();
          }
          SudokuScreen.elapsedMillis = in.readLong();
          SudokuScreen.penMode = in.readBoolean();
          SudokuScreen.difficulty = in.readInt();
          SudokuScreen.command = in.readInt();
          readInts(in, SudokuScreen.loadCounts);
          break;
        case 4:
          MahjongBoard.tileCount = in.readInt();
          MahjongBoard.boardTiles = new byte[MahjongBoard.tileCount][5];
          for (int i = 0; i < MahjongBoard.tileCount; i++) {
            in.readFully(MahjongBoard.boardTiles[i]);
          }
          MahjongBoard.remainingTiles = in.readInt();
          MahjongBoard.elapsedMillis = in.readLong();
          MahjongBoard.resultKind = in.readInt();
          MahjongBoard.level = in.readInt();
          MahjongBoard.selectedTile = in.readInt();
          MahjongBoard.hintCount = in.readInt();
          readInts(in, MahjongBoard.levelLoads);
          break;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  static void writeInts(DataOutputStream out, int[] values) throws java.io.IOException {
    for (int i = 0; i < values.length; i++) {
      out.writeInt(values[i]);
    }
  }

  static void readInts(DataInputStream in, int[] values) throws java.io.IOException {
    for (int i = 0; i < values.length; i++) {
      values[i] = in.readInt();
    }
  }
}
