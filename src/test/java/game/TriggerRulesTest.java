/*
 * Calls GameCanvas's private trigger helpers by reflection on a running game whose property table
 * has been swapped for a local array. This lets each test set property values directly. It covers
 * the comparison operators against a value and against another property, the effect operators, the
 * camera effect, and the area, action-area and property conditions.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Trigger conditions and effect operators on the running game's property table. */
public class TriggerRulesTest extends GameHarness {
    /**
     * This array replaces GameCanvas's property table once before the tests, so writes here are
     * what the helpers read.
     */
    private static int[] props;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        props = new int[128];
        Field f = GameCanvas.class.getDeclaredField("propVals");
        f.setAccessible(true);
        f.set(null, props);
    }

    /**
     * The method is looked up by exact parameter types; a null target calls it as static.
     */
    private static Object call(String name, Class<?>[] types, Object target, Object... args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /**
     * checkProperty is an instance method, so it runs on the started canvas.
     */
    private static boolean check(int value, int op, int arg) throws Exception {
        return (Boolean) call("checkProperty", new Class<?>[] {int.class, int.class, int.class}, canvas, value, op, arg);
    }

    /**
     * applyOp is called with a null target, so it is static.
     */
    private static int apply(int value, int op, int operand) throws Exception {
        return (Integer) call("applyOp", new Class<?>[] {int.class, int.class, int.class}, null, value, op, operand);
    }

    @Test
    public void compareOperatorsWithAValue() throws Exception {
        // 0 >, 1 <, 2 >=, 3 <=, 4 ==, 5 !=
        boolean[][] expect = {
            {false, false, true}, {true, false, false}, {false, true, true},
            {true, true, false}, {false, true, false}, {true, false, true}};
        // Rows are ops 0 to 5, and columns are values 0, 1 and 2 compared with 1; for example, op
        // 0 (>) is true only for value 2.
        for (int op = 0; op < 6; op++)
            for (int v = 0; v < 3; v++)
                assertEquals("op " + op + " value " + v + " vs 1", expect[op][v], check(v, op, 1));
        // Op 12 is beyond the known range and compares false.
        assertFalse("unknown operator", check(1, 12, 1));
    }

    @Test
    public void compareOperatorsWithAnotherProperty() throws Exception {
        // Ops 6..11 are ops 0..5 against propVals[arg].
        props[20] = 5;
        // Op 6 is > against props[20] = 5, so 6 passes and 5 fails.
        assertTrue(check(6, 6, 20));
        assertFalse(check(5, 6, 20));
        assertTrue(check(4, 7, 20));
        assertTrue(check(5, 8, 20));
        assertFalse(check(4, 8, 20));
        assertTrue(check(5, 9, 20));
        assertFalse(check(6, 9, 20));
        assertTrue(check(5, 10, 20));
        // 20 fails because ops 6 to 11 compare with the value stored in property 20 (5), not with
        // 20 itself.
        assertFalse(check(20, 10, 20));
        assertTrue(check(4, 11, 20));
        assertFalse(check(5, 11, 20));
    }

    @Test
    public void effectOperators() throws Exception {
        props[21] = 3;
        // Ops 0 to 4 add, subtract, multiply, divide and assign the operand: 10 op 4 with 2 gives
        // 2.
        assertEquals(12, apply(10, 0, 2));
        assertEquals(8, apply(10, 1, 2));
        assertEquals(20, apply(10, 2, 2));
        assertEquals(5, apply(10, 3, 2));
        assertEquals(2, apply(10, 4, 2));
        // Ops 5 to 9 do the same with props[21] = 3: 10 + 3 = 13, and 10 / 3 = 3 by integer
        // division.
        assertEquals(13, apply(10, 5, 21));
        assertEquals(7, apply(10, 6, 21));
        assertEquals(30, apply(10, 7, 21));
        assertEquals(3, apply(10, 8, 21));
        assertEquals(3, apply(10, 9, 21));
        assertEquals("unknown operator keeps the value", 10, apply(10, 10, 2));
    }

    @Test
    public void cameraEffectPansToTheTileLoadedInPixels() throws Exception {
        // The action {30, 64, 96} is read as effect 30 with arguments 64 and 96, which become the
        // camera target tX and tY unchanged.
        call("runActions", new Class<?>[] {int[][].class, int.class}, canvas, new int[][] {{30, 64, 96}}, 0);
        assertEquals(64, GameCanvas.tX);
        assertEquals(96, GameCanvas.tY);
    }

    @Test
    public void areaConditionsAreStrictAndTheActionAreaNeedsTheActionKey() throws Exception {
        Field hx = GameCanvas.class.getDeclaredField("hX"), hy = GameCanvas.class.getDeclaredField("hY"),
            held = GameCanvas.class.getDeclaredField("actionHeld");
        for (Field f : new Field[] {hx, hy, held}) f.setAccessible(true);
        Class<?>[] t = {int[].class};
        // Areas are {kind, x, y, width, height}; kind 1 needs the hit point strictly inside, so x
        // 160..224 with both edges excluded.
        int[] area = {1, 160, 32, 64, 32}; // room 1's door: x 160..224, y 32..64
        hx.set(canvas, 192); hy.set(canvas, 48);
        assertTrue((Boolean) call("checkCondition", t, canvas, (Object) area));
        hx.set(canvas, 160);
        assertFalse("left edge is outside", (Boolean) call("checkCondition", t, canvas, (Object) area));
        hx.set(canvas, 192); hy.set(canvas, 64);
        assertFalse("bottom edge is outside", (Boolean) call("checkCondition", t, canvas, (Object) area));
        // Kind 2 is the same rectangle, but it also needs actionHeld.
        int[] action = {2, 160, 32, 64, 32};
        hy.set(canvas, 48);
        held.set(canvas, false);
        assertFalse("no action key", (Boolean) call("checkCondition", t, canvas, (Object) action));
        // Without the key the condition fails, but the hotspot sign is still set.
        assertTrue("hand sign shown", GameCanvas.hasHotspot);
        held.set(canvas, true);
        assertTrue((Boolean) call("checkCondition", t, canvas, (Object) action));
        // A successful action check clears actionHeld, so one press fires only one trigger.
        assertFalse("the key press is used up", (Boolean) held.get(canvas));
        props[12] = 1;
        // Kind 4 is {4, property, op, value}: props[12] == 1 under op 4 holds, and == 0 does not.
        assertTrue("property condition", (Boolean) call("checkCondition", t, canvas, (Object) new int[] {4, 12, 4, 1}));
        assertFalse((Boolean) call("checkCondition", t, canvas, (Object) new int[] {4, 12, 4, 0}));
    }
}
