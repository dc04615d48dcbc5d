package app.level;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound manager: the volume mode (0 off, 1 to 3 louder) and the one music player. Track n is
 * the MIDI file /m<n>.mid; tracks 6 and 7 (stage won, stage lost) play once, the others loop.
 */
public final class Images {
    public static int mode;
    private static Player player;

    public static final void release() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ex) {
            }
            player.close();
            player = null;
        }
    }

    /** Drops the loaded music, so the next track is read again. */
    public static final void reloadImages() {
        release();
    }

    public static final int getMode() {
        return mode;
    }

    /** Sets the volume mode; 0 stops the music and any other mode remembers itself in optionValue. */
    public static final void setMode(final int mode) {
        Images.mode = mode;
        if (mode == 0) {
            release();
        } else {
            GameCore.optionValue = mode;
            setVolume();
        }
    }

    private static void setVolume() {
        if (player != null) {
            final VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(mode * 33);
            }
        }
    }

    /** Starts a track at the current volume, replacing the one playing; nothing plays in mode 0. */
    public static final void play(final int track) {
        release();
        if (mode == 0) {
            return;
        }
        try {
            final InputStream in = Images.class.getResourceAsStream("/m" + track + ".mid");
            if (in != null) {
                player = Manager.createPlayer(in, "audio/midi");
                player.realize();
                player.setLoopCount(track == 6 || track == 7 ? 1 : -1);
                setVolume();
                player.start();
            }
        } catch (Exception ex) {
            release();
        }
    }
}
