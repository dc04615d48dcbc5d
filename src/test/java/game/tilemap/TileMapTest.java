/*
 * Builds a tile map in memory in the layout that load reads. It checks that load consumes every
 * byte and that lookups use the attribute table, the default attribute, a quadrant mask and a
 * trigger.
 */
package game.tilemap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class TileMapTest {

    @Test
    public void loadReadsTheFormatInStepAndBoundsTheLookups() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // a 3 x 2 map; code 200 is above 127 and must read as unsigned
        out.writeShort(3);
        out.writeShort(2);
        out.write(new byte[] { 3, (byte) 200, 4, 4, 4, 4 });
        out.writeByte(1);                 // one index entry
        out.writeByte(198);               // highest code - 3
        out.writeShort(5 + 3);
        out.writeByte(3);
        out.writeByte(5);                 // default attribute
        out.writeShort(1);                // attributes
        out.writeByte(200);
        out.writeByte(9);
        out.writeShort(1);                // quadrant masks
        out.writeByte(3);
        out.writeByte(0x1B);
        out.writeShort(1);                // triggers, stored plus one
        out.writeByte(200);
        out.writeByte(8);
        out.writeShort(1);                // extra data
        out.write(new byte[] { 1, 2, 3 });
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

        TileMap map = new TileMap(60, 40);
        map.load(in);
        // No bytes left over shows that load read each section's count and entries in order.
        assertEquals(0, in.available());
        map.setView(0, 0, 1, 1);

        // With 60 by 40 over 3 by 2 tiles, (25, 5) falls in column 1 of row 0, code 200, whose
        // attribute is 9; (5, 25) hits a 4, which has no entry and gets the default 5.
        assertEquals(9, map.getBlockFlags(25, 5));
        assertEquals(5, map.getBlockFlags(5, 25));
        // Both points lie in the code-3 tile yet give 3 and 0, so the 0x1B mask decides by where
        // in the tile the point falls.
        assertEquals(3, map.getBlockFlags(2, 2));
        assertEquals(0, map.getBlockFlags(15, 15));
        // outside the view
        assertEquals(0, map.getBlockFlags(65, 5));
        assertEquals(0, map.getBlockFlags(5, 45));

        assertEquals(9, map.touchTile(25, 5));
        // The trigger stored as 8 comes back as 7, along with the touched tile's column and row.
        assertEquals(7, Images.trigger);
        assertArrayEquals(new short[] { 1, 0 }, Images.triggerTile);
    }
}
