/*
 * Holds at most one Player: start closes the previous one before creating another, so a new sound
 * cuts off the current one. Sounds are MIDI resources picked by id; play runs once, playLooped
 * repeats until stop.
 */
package game7;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's 26 sounds, /f/s<n>.mid for n 0..25, one at a time; volume 0 plays none.
 */
public class AudioPlayer {

    Player player;
    int volume = 100;

    public void play(int id) {
        start(id, 1);
    }

    public void playLooped(int id) {
        start(id, -1);
    }

    void start(int id, int count) {
        stop();
        // Because stop ran first, volume 0 also silences the old sound.
        if (volume == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/f/s" + id + ".mid"), "audio/midi");
            player.realize();
            // A count of -1 loops forever, 1 plays once.
            player.setLoopCount(count);
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
            player.start();
        } catch (Exception e) {
            // A missing resource or unsupported format closes the half-built player, leaving
            // player null.
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    public void setVolume(int level) {
        volume = level;
        if (level == 0) {
            stop();
        } else if (player != null) {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(level);
            }
        }
    }
}
