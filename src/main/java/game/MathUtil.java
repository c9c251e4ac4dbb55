package game;

import java.util.Random;

public final class MathUtil {
	private static final Random random = new Random();

	private MathUtil() {
		super();
	}

	/**
	 * Both ends are included: randomInt(0, 2) gives 0, 1 or 2. The range may be negative, e.g.
	 * randomInt(-10, 10).
	 */
	public static int randomInt(int lo, int hi) {
		// hi must be at least lo, or the bound hi - lo + 1 is zero or negative and nextInt throws.
		return lo + random.nextInt(hi - lo + 1);
	}

	public static int abs(int value) {
		// Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
		return value < 0 ? -value : value;
	}

	/**
	 * Rectangles that only touch at an edge do not overlap: (0, 0, 10, 10) and (10, 0, 10, 10)
	 * give false.
	 */
	public static boolean rectsOverlap(int x, int y, int width, int height, int x2, int y2, int width2, int height2) {
		return x < x2 + width2 && x2 < x + width && y < y2 + height2 && y2 < y + height;
	}
}
