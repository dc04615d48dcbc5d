package game3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound at a time: 0 is the menu loop, 1 the game loop, 2 and 3 win and lose. The
 * volume is the sound option, MainCanvas.flags & 3 (0 is off).
 */
public final class SoundPlayer {

    private static final byte[] volumeLevels = { 33, 66, 100 };
    private static final String[] mimeSubtypes = { "midi", "x-wav", "mpeg", "basic" };
    public static Object[] sounds;
    private static Player player;
    private static int current = -1;

    public static final void stop() {
        if (player != null) {
            try { player.stop(); } catch (Exception e) {}
            try { player.close(); } catch (Exception e) {}
            player = null;
        }
        current = -1;
    }

    public static final void play(int i) {
        if ((MainCanvas.flags & 3) == 0 || sounds == null || i < 0 || i >= sounds.length || sounds[i] == null) {
            return;
        }
        // A loop already playing is not restarted.
        if (current == i && i < 2 && player != null && player.getState() == Player.STARTED) {
            return;
        }
        stop();
        try {
            if (sounds[i] instanceof short[]) {
                short[] tone = (short[]) sounds[i];
                Manager.playTone(tone[0], tone[1], tone[2]);
                return;
            }
            // The last byte selects the MIME subtype and is not part of the audio data.
            byte[] data = (byte[]) sounds[i];
            player = Manager.createPlayer(new ByteArrayInputStream(data, 0, data.length - 1),
                    "audio/" + mimeSubtypes[data[data.length - 1]]);
            player.realize();
            player.setLoopCount(i < 2 ? -1 : 1);
            VolumeControl volume = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(volumeLevels[(MainCanvas.flags & 3) - 1]);
            }
            player.start();
            current = i;
        } catch (Exception e) {
            stop();
        }
    }

    /**
     * A short record count; each record is a type byte (4: short length, data and a subtype byte;
     * 5: tone note byte, duration short, volume byte), a short count of the sound ids sharing it
     * as bytes, then one ignored short. An unknown type ends loading.
     */
    public static final void loadSounds(DataInputStream in) throws IOException {
        sounds = new Object[7];
        for (int i = in.readShort(); i-- > 0; ) {
            Object data;
            switch (in.readByte()) {
            case 4:
                data = new byte[in.readShort() + 1];
                in.readFully((byte[]) data);
                break;
            case 5:
                short[] tone = new short[3];
                tone[0] = in.readByte();
                tone[1] = in.readShort();
                tone[2] = in.readByte();
                data = tone;
                break;
            default:
                return;
            }
            for (int j = in.readShort(); j-- > 0; ) {
                sounds[in.readByte()] = data;
            }
            in.readShort();
        }
    }
}
