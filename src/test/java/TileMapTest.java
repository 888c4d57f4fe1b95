/*
 * Writes a map layer in the byte layout TileMap.load reads, then checks the fields it fills, how a
 * zero encounter byte leaves earlier values, and which cells block walking. load writes its parts
 * in a fixed order and can reuse a map, and sample builds the layer the three tests share.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class TileMapTest {
    /* A layer as the stage file holds it: tiles, objects, conditions, actions, triggers, strings
       and the encounter byte. */
    static TileMap load(TileMap map, int[] tiles, int[] conditions, int[] actions, int[] triggers, String text, int[] encounters)
            throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < tiles.length; i++) {
            out.writeByte(tiles[i]);
        }
        out.write(new byte[] {1, 2, 1, 5, 1});                      // one object at (2, 1), frame 5, active
        for (int i = 0; i < conditions.length; i++) {
            out.writeByte(conditions[i]);
        }
        for (int i = 0; i < actions.length; i++) {
            out.writeByte(actions[i]);
        }
        for (int i = 0; i < triggers.length; i++) {
            out.writeByte(triggers[i]);
        }
        out.writeByte(2);
        // The string block gives its length in bytes, since writeChars writes two per character.
        // Each string ends at a '|', so "ab|中|" holds "ab", "中" and an empty third string.
        out.writeShort(text.length() * 2);
        out.writeChars(text);
        for (int i = 0; i < encounters.length; i++) {
            out.writeByte(encounters[i]);
        }
        map.load(new ByteArrayInputStream(bytes.toByteArray()), (byte) 0);
        return map;
    }

    // 3 rows, 2 columns, column by column: 1 2 3 | 7 0 15
    static final int[] TILES = {3, 2, 0x12, 0x37, 0x0F};

    static TileMap sample() throws Exception {
        return load(new TileMap(), TILES,
                // 2 conditions, A for 2, B for 1, C for none: kind 1 (no arg) A 9 B 8; kind 2 arg 4 A 6
                new int[] {2, 2, 1, 0, 1, 9, 8, 2, 4, 6},
                // 3 actions, A for 1: kind 16 (no arg) A 4; kind 1 (no arg); kind 7 arg 1
                new int[] {3, 1, 0, 0, 16, 4, 1, 7, 1},
                // one trigger that runs again: conditions 0 and 1, actions 2 and 0
                new int[] {1, 1, 2, 0, 1, 2, 2, 0},
                "ab|中|", new int[] {0x32, 1, 4, 2, 7});
    }

    @Test
    public void loadReadsEveryPartOfTheLayer() throws Exception {
        TileMap map = sample();
        assertEquals(3, map.height);
        assertEquals(2, map.width);
        assertArrayEquals(new byte[] {1, 7}, map.tiles[0]);
        assertArrayEquals(new byte[] {2, 0}, map.tiles[1]);
        assertArrayEquals(new byte[] {3, 15}, map.tiles[2]);
        assertEquals(1, map.objectCount);
        assertEquals(2, map.objectX[0]);
        assertEquals(1, map.objectY[0]);
        assertEquals(5, map.objectSprite[0]);

        assertArrayEquals(new byte[] {1, 2}, map.conditionKind);
        assertArrayEquals(new byte[] {0, 4}, map.conditionArg);
        assertArrayEquals(new byte[] {9, 6}, map.conditionA);
        assertArrayEquals(new byte[] {8}, map.conditionB);
        assertEquals(0, map.conditionC.length);
        assertArrayEquals(new byte[] {16, 1, 7}, map.actionKind);
        assertArrayEquals(new byte[] {0, 0, 1}, map.actionArg);
        assertArrayEquals(new byte[] {4}, map.actionA);

        assertEquals(1, map.groupCount);
        assertEquals(1, map.groupFlag[0]);
        assertArrayEquals(new byte[] {0, 1}, map.groupConditions[0]);
        assertArrayEquals(new byte[] {2, 0}, map.groupActions[0]);

        // stringEnd is inclusive, so the substring runs to it plus one; for the empty third
        // string, start is one past end.
        assertEquals("ab", map.text.substring(map.stringStart[0], map.stringEnd[0] + 1));
        assertEquals("中", map.text.substring(map.stringStart[1], map.stringEnd[1] + 1));
        assertEquals("", map.text.substring(map.stringStart[2], map.stringEnd[2] + 1));

        // The encounter byte 0x32 gives background frame 3 in its high nibble and 2 encounters in
        // its low one. Each encounter is then an enemy byte and a sprite byte: 1, 4 and 2, 7.
        assertEquals(3, map.backgroundFrame);
        assertEquals(2, map.encounterCount);
        assertArrayEquals(new byte[] {1, 2}, map.encounterEnemy);
        assertArrayEquals(new byte[] {4, 7}, map.encounterSprite);
    }

    @Test
    public void anEncounterByteOfZeroKeepsTheEarlierBackgroundAndEnemies() throws Exception {
        TileMap map = sample();
        int[] none = {0, 0, 0, 0};
        // Reloads the sampled map with no conditions, actions or triggers and a zero encounter
        // byte.
        load(map, TILES, none, none, new int[] {0}, "x|y|", new int[] {0});
        assertEquals(0, map.encounterCount);
        assertEquals(3, map.backgroundFrame);
        assertArrayEquals(new byte[] {1, 2}, map.encounterEnemy);
    }

    @Test
    public void tilesFromSevenUpAndTheEdgesBlock() throws Exception {
        TileMap map = sample();
        // isWalkable takes row then column: (0, 0) is tile 1 and (1, 1) is tile 0, while (0, 1) is
        // 7 and (2, 1) is 15. Row 3 and column 2 lie off the map.
        assertTrue(map.isWalkable(0, 0));
        assertTrue(map.isWalkable(1, 1));
        assertFalse(map.isWalkable(0, 1));
        assertFalse(map.isWalkable(2, 1));
        assertFalse(map.isWalkable(-1, 0));
        assertFalse(map.isWalkable(0, -1));
        assertFalse(map.isWalkable(3, 0));
        assertFalse(map.isWalkable(0, 2));
    }
}
