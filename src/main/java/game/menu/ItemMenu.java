package game.menu;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the menu and game music: one looping MIDI player at a time, the tracks read once from
 * "/j/" + name + ".mid".
 */
public final class ItemMenu {

  private byte[][] tracks;

  private Player player;

  public ItemMenu(String[] names) {
    tracks = new byte[names.length][];
    for (int i = 0; i < names.length; i++) {
      tracks[i] = GMIDlet.readResource((names[i].startsWith("/") ? "" : "/") + names[i] + ".mid");
    }
  }

  public synchronized void play(int index) {
    stop();
    try {
      player = Manager.createPlayer(new ByteArrayInputStream(tracks[index]), "audio/midi");
      player.setLoopCount(-1);
      player.start();
    } catch (Exception e) {
      stop();
    }
  }

  public synchronized void stop() {
    if (null != player) {
      try {
        player.close();
      } catch (Exception e) {
      }
      player = null;
    }
  }
}
