package sound;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import harness.Emulator;

public class TileMapTest {

    @Test
    public void cameraStopsAtTheTopRowOfTheBounds() throws Exception {
        // a buffered 2 x 4 map of empty tiles
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { 1, 22, 0 });
        out.writeShort(2);
        out.writeShort(4);
        out.write(new byte[] { 1, 0, 0 });
        out.writeShort(0);
        out.writeShort(0);
        for (int row = 0; row < 4; row++)
            out.writeShort(10);           // every row uses the one run header
        out.writeShort(14);
        out.write(new byte[] { 0, 0, 0, 0 });
        out.write(new byte[] { 0, 0, 0 });
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeShort(0);
        TileMap map = new TileMap(22, 22);
        map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // empty tiles clear their buffer slot, so the map needs its buffer (an image needs a device)
        new Emulator("src/test/resources/probe.jad");
        map.ensureBuffer(22, 22);

        // the second map copy down: tile rows 4 to 7
        map.setBounds(0, 1, 1, 2);
        assertTrue(map.moveCamera(0, 0));
        assertFalse(map.moveCamera(0, 3 * 22));
    }
}
