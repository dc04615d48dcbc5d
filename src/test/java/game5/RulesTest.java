/*
 * Checks low-level rules directly, without menus: the byte encoding of save slots, sprite
 * animation ends and hit boxes, tile lookup, the saved game header, a blocked board slide and
 * actor switching. Some tests build their input in memory with DataOutputStream in the layout each
 * loader reads. Private statics of Board and LevelManager are set by reflection before a private
 * method or a public switch is called. Cursor, Board and LevelManager keep this state in statics,
 * so each test sets the values it relies on.
 */
package game5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Rules the jobs rest on: the save slot encoding, sprite animation ends, tile flags, saved game
 * info, the shift count of a blocked row, actor switches.
 */
public class RulesTest {

    @Test
    public void saveBytesDecodeWithTheKeysTheyWereEncodedWith() {
        // Round-trips every key from 1 to 253, every shift from 1 to 7 and every signed byte
        // value. The stored value is first cut to a byte, as a saved byte would be, and the
        // decoded result is compared as a signed byte.
        for (int key = 1; key <= 253; key++) {
            for (int shift = 1; shift < 8; shift++) {
                for (int value = -128; value < 128; value++) {
                    int stored = (byte) MainCanvas.encodeByte(key, shift, value);
                    assertEquals(value, (byte) MainCanvas.decodeByte((byte) key, shift, stored));
                }
            }
        }
    }

    private static DataInputStream data(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /** One template, box -2..6 x -8..0; animation 0 loops, animation 1 runs once then hides. */
    private static Cursor sprite() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two frames are written. The last byte of frame f is -8 - f, so frame 1 carries -9, the
        // offset that the held-frame test reads back.
        out.writeShort(2);
        for (int f = 0; f < 2; f++) {
            out.writeByte(0);
            out.writeShort(f * 8);
            out.writeShort(0);
            out.writeShort(8);
            out.writeShort(8);
            out.writeByte(-4);
            out.writeByte(-8 - f);
        }
        out.write(new byte[] {-2, -8, 6, 0});
        out.writeShort(2);
        for (int a = 0; a < 2; a++) {
            // Two animations follow, each with two steps that name frames 0 and 1.
            out.write(new byte[] {(byte) a, 2, (byte) (a * 2)});
            out.writeShort(2);
            for (int s = 0; s < 2; s++) {
                out.writeShort(s);
                out.write(new byte[] {0, 0, 1});
            }
        }
        DataInputStream in = data(bytes.toByteArray());
        // The frame table and the sprite table are set up before the template loads from the same
        // stream, which continues right after the frames. The test then gets a new Cursor built
        // from the template registered as sprite 0.
        Cursor.init(1);
        Cursor.loadFrames(in);
        Cursor.setSpriteCount(1);
        Cursor template = new Cursor();
        template.load(in);
        Cursor.sprites[0] = template;
        return new Cursor(template);
    }

    @Test
    public void aOneShotAnimationEndsAfterItsStepsAndALoopingOneDoesNot() throws Exception {
        Cursor sprite = sprite();
        sprite.setAnimation(0);
        for (int i = 0; i < 20; i++) {
            sprite.update();
        }
        // Twenty updates outlast the two steps many times over, yet the looping animation still
        // reports animState 0.
        assertEquals(0, sprite.animState);
        sprite.setAnimation(1);
        for (int i = 0; i < 3; i++) {
            sprite.update();
        }
        // The one-shot animation of two steps still reports 1 after three updates. The fourth
        // update ends it: animState becomes -1, state becomes 1 and the sprite is disabled.
        assertEquals(1, sprite.animState);
        sprite.update();
        assertEquals(-1, sprite.animState);
        assertEquals(1, sprite.state);
        assertFalse(sprite.enabled);
    }

    @Test
    public void aHeldFrameStaysAndTheBoxMirrorsWithTheFacing() throws Exception {
        Cursor sprite = sprite();
        sprite.setFrame(0, 1);
        sprite.update();
        sprite.update();
        // After two updates the held frame 1 is still shown, so the offset is -8 - 1 = -9.
        assertEquals(-9, sprite.getOffsetY());
        assertEquals(-2, sprite.hitLeft());
        assertEquals(6, sprite.hitRight());
        // With speed set to 3 the box mirrors about x 0: left becomes -6, the negated right of 6,
        // and right becomes 2, the negated left of -2.
        sprite.speed = 3;
        assertEquals(-6, sprite.hitLeft());
        assertEquals(2, sprite.hitRight());
    }

    @Test
    public void tileFlagsAreReadUnderAPixelAndCyclicLayersRepeat() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 16});
        out.writeShort(2);
        out.writeShort(2);
        out.write(new byte[] {0, 1, 2, 0});
        out.writeShort(1);
        out.write(new byte[] {2, 32});
        TileLayer layer = new TileLayer(240, 320);
        layer.load(data(bytes.toByteArray()));
        assertEquals(32, layer.tileAt(5, 20));
        assertEquals(0, layer.tileAt(20, 20));
        assertEquals(0, layer.tileAt(5, 52));
        // With cyclic off, a pixel past the map reads 0. With cyclic on, both y 52 and the
        // negative point -27, -12 wrap onto the same flagged cell as 5, 20.
        layer.cyclic = true;
        assertEquals(32, layer.tileAt(5, 52));
        assertEquals(32, layer.tileAt(-27, -12));
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void aSavedGameReadsBackWithItsLevel() throws Exception {
        // Sets the statics before writing so that writeState and readHeader have texts and a line
        // count to work with; the header read back must begin with level:3.
        MainCanvas.texts = new String[51];
        MainCanvas.maxLines = 3;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GameLoop.writeState(new DataOutputStream(bytes));
        String[] info = new String[2];
        GameLoop.readHeader(data(bytes.toByteArray()), info);
        assertEquals("level:3", info[0]);
    }

    @Test
    public void aShiftBlockedByAnObstacleTakesBackOnlyItsOwnCount() throws Exception {
        // One falling obstacle sits at the board's top row, the first column's occupancy is 2 << 3
        // = 16, sliding mode is on and one piece is counted. Across two slideLine calls, the
        // blocked shift may take back only its own count, leaving pieceCount at 0 and not below
        // it.
        Cursor obstacle = sprite();
        obstacle.y = Board.boardY;
        field(Board.class, "fallingSprites").set(null, new Cursor[] {obstacle});
        field(Board.class, "fallingCount").set(null, 1);
        field(Board.class, "columnOccupancy").set(null, new byte[] {2 << 3, 0, 0, 0, 0, 0, 0, 0});
        field(Board.class, "slidingMode").set(null, true);
        field(Board.class, "pieceCount").set(null, 1);
        Method slide = Board.class.getDeclaredMethod("slideLine");
        slide.setAccessible(true);
        slide.invoke(null);
        slide.invoke(null);
        assertEquals(0, field(Board.class, "pieceCount").get(null));
    }

    @Test
    public void switchingOnAnActorThatIsOnLeavesItOn() throws Exception {
        Cursor actor = sprite();
        actor.enabled = true;
        field(LevelManager.class, "actors").set(null, new Cursor[] {actor});
        field(LevelManager.class, "actorCount").set(null, (short) 1);
        LevelManager.actorPositions = new short[] {7};
        LevelManager.setActorActive(7, true);
        assertTrue(actor.enabled);
    }
}
