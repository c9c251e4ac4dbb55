package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** InputHandler's queue: press = type 0, release = type 1, the phone keys' chars, the key table. */
public class KeyQueueTest {
    private static final String TABLE = "0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#";

    private static void next(InputHandler input, int type, char expected) {
        assertTrue(input.hasKey);
        assertEquals(expected, input.nextKey());
        assertEquals(type, input.eventType);
    }

    @Test
    public void pressesAndReleasesQueueInOrderWithTheirTypes() {
        InputHandler input = new InputHandler(TABLE);
        input.pressKey(-5);
        input.releaseKey(-5);
        input.pressKey('7');
        input.pressKey('#');
        input.pressKey(-7);
        input.pressKey(0);
        next(input, 0, '\u0002');
        next(input, 1, '\u0002');
        next(input, 0, '7');
        next(input, 0, '#');
        next(input, 0, '\u0001');
        next(input, 0, '\u0008');
        assertFalse(input.hasKey);
        assertEquals("an empty queue gives 8", 8, input.nextKey());

        input.pressKey(-1);
        input.pressKey(-2);
        input.reset();
        assertFalse("reset drops what is queued", input.hasKey);

        for (int round = 0; round < 3; round++) {
            for (int k = 0; k < 50; k++) input.pressKey(k % 2 == 0 ? -3 : -4);
            for (int k = 0; k < 50; k++) next(input, 0, k % 2 == 0 ? '\u0003' : '\u0004');
            assertFalse("the ring buffer wraps without losing order", input.hasKey);
        }

        input.multiTapEnabled = false;
        input.releaseKey(-5);
        assertFalse("no release events without multi-tap enabled", input.hasKey);
    }

    @Test
    public void multiTapCyclesThroughTheDigitsCharactersFromTheKeyTable() throws Exception {
        InputHandler input = new InputHandler(TABLE);
        set(input, "multiTapActive", true);
        set(input, "maxLength", 3);
        input.text = new StringBuffer();
        for (int k = 0; k < 4; k++) input.pressKey('2');
        assertEquals("A, B, C, then the digit", "2", input.text.toString());
        input.pressKey('2');
        input.pressKey('6');
        for (int k = 0; k < 3; k++) input.pressKey('6');
        assertEquals("A\u00d1", input.text.toString());
        input.pressKey('7');
        input.pressKey('9');
        assertEquals("at the length limit the new character replaces the last", "A\u00d1W", input.text.toString());
        input.pressKey(-5);
        next(input, 0, '\u0002');
        input.pressKey(0);
        assertFalse("unknown keys are dropped in multi-tap", input.hasKey);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
