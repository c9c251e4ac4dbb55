package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Map: entry spawn points in pixels, row-major tile index, blocking flags. */
public class MapRulesTest {
    @Test
    public void entriesAreAreaCentresWithFeetSixteenBelow() {
        // 13 columns by 10 rows: 130 tiles, indices 0 to 129.
        Map map = new Map((byte) 13, (byte) 10, 130);
        map.addEntry((byte) 5, (byte) 6, (byte) 2, (byte) 1, (byte) 1);
        map.addEntry((byte) 5, (byte) 2, (byte) 2, (byte) 1, (byte) 0);
        map.addEntry((byte) 2, (byte) 3, (byte) 3, (byte) 3, (byte) 2);
        // enterRoom puts the feet at entry y - 16: room 1's spawns (192,208) and (192,80)
        assertArrayEquals(new int[] {192, 224, 1}, map.getEntry(0));
        assertArrayEquals(new int[] {192, 96, 0}, map.getEntry(1));
        // Entry at (2,3), 3x3 tiles: centre x 64 + 48 = 112, y 96 + 48 = 144, stored as 160.
        assertArrayEquals(new int[] {112, 160, 2}, map.getEntry(2));
    }

    @Test
    public void blockingByIndexOfTheCurrentMap() {
        Map map = new Map((byte) 13, (byte) 10, 130);
        GameCanvas.map = map;
        int gate = Map.toIndex(9, 4);
        // Row-major: row 4 × 13 columns + column 9 = 61.
        assertEquals(4 * 13 + 9, gate);
        assertFalse(map.isBlocked(gate));
        map.setBlocked(gate, true);
        assertTrue(map.isBlocked(gate));
        assertFalse("neighbour row untouched", map.isBlocked(Map.toIndex(9, 5)));
        // setOccupied(i, true) is what Show NPC calls to make the NPC's tile solid, false frees it.
        map.setOccupied(gate, false);
        assertFalse(map.isBlocked(gate));
        map.setOccupied(gate, true);
        assertTrue(map.isBlocked(gate));
        // Index 130 is one past the last tile and reads as not blocked.
        assertFalse("past the map is not blocked here", map.isBlocked(130));
    }
}
