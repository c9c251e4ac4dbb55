package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The menu list scrolls to keep its selection inside the box, and wraps only when asked to. */
public class MenuListTest {
    @Test
    public void listTallerThanItsBoxScrollsWithTheSelection() {
        // six items of 30 + 6 pixels in a 100-pixel box at y 50
        MenuList.init(0, new int[] {0, 50, 240, 100}, new int[] {30, 30, 30, 30, 30, 30}, 6, 1, 0, 0, 0);
        assertEquals(0, MenuList.firstVisible);
        assertEquals(2, MenuList.lastVisible);
        for (int k = 1; k <= 3; k++) MenuList.handleKey('8', k * 1000L);
        assertEquals(3, MenuList.selected);
        assertEquals(4 * 36 - 100, MenuList.scrollPos);
        assertEquals(1, MenuList.firstVisible);
        assertEquals(50 - MenuList.scrollPos + 36, MenuList.getStartY());
        MenuList.handleKey('\u0005', 5000L);
        MenuList.handleKey('\u0005', 6000L);
        MenuList.handleKey('\u0005', 7000L);
        MenuList.handleKey('\u0005', 8000L);
        assertEquals("wraps to the last item", 5, MenuList.selected);
        assertEquals(6 * 36 - 100, MenuList.scrollPos);
        MenuList.setSelected(0);
        assertEquals(0, MenuList.scrollPos);
    }

    @Test
    public void listWithoutWrapStopsAtItsEnds() {
        MenuList.init(0, new int[] {0, 50, 240, 171}, new int[] {20, 20}, 6, 0, 0, 0, 0);
        MenuList.handleKey('2', 1000L);
        assertEquals(0, MenuList.selected);
        MenuList.handleKey('8', 2000L);
        MenuList.handleKey('8', 3000L);
        assertEquals(1, MenuList.selected);
        MenuList.init(0, new int[] {0, 50, 240, 171}, new int[0], 6, 0, 0, 0, 0);
        assertEquals("nothing to select", -1, MenuList.selected);
    }
}
