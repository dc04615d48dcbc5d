/*
 * Writes a sound bank with DataOutputStream, a tone followed by a tiny MIDI file, and reads it
 * back with SoundManager.readSounds after SoundManager.init. It checks that the tone's fields are
 * consumed exactly, so the MIDI entry after it is parsed in step.
 */
package sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundManagerTest {

    @Test
    public void readSoundsKeepsInStepAfterATone() throws Exception {
        // format 0 MIDI file with one empty track
        byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeByte(5);                 // a tone: note, duration, volume
        out.writeByte(60);
        out.writeShort(200);
        out.writeByte(80);
        out.writeShort(1);
        out.writeByte(9);
        out.writeShort(0);
        out.writeByte(4);                 // MIDI data, then its subtype index
        out.writeShort(midi.length);
        out.write(midi);
        out.writeByte(0);
        out.writeShort(2);
        out.writeByte(0);
        out.writeByte(1);
        out.writeShort(0);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

        SoundManager.init();
        SoundManager.readSounds(in);

        // No bytes left means every field was read; misreading the tone's fields would leave bytes
        // over or end in an EOFException.
        assertEquals(0, in.available());
        // The tone leaves its slot without a Player, while the MIDI entry at index 1 gets one.
        assertNull(SoundManager.sounds[0]);
        assertTrue(SoundManager.sounds[1] instanceof Player);
    }
}
