package game;

/**
 * Screen positions shared by the menus, Dialog and the memory game on the 240x304 screen.
 */
public final class MenuLayout {
	/**
	 * Left edge of the menu boxes; the background art fills the 60 pixels to its left, so titles
	 * are centred at 60 + (240 - 60) / 2 = 150.
	 */
	public static int left = 60;
	/**
	 * Left edge of the main menu's list. Its items are centred in (wideLeft, 240), so they sit
	 * under the logo, which is also drawn at x 150.
	 */
	public static int wideLeft = 60;
	/**
	 * Top of the memory game's tiles. The key bar takes the bottom 35 pixels (from 269): a
	 * 32-pixel tile, the 4-pixel gap and the 5-pixel progress bar end at 265.
	 */
	public static int bottomY = 224;

	/**
	 * The private constructor keeps this holder of static fields from being instantiated.
	 */
	private MenuLayout() {
		super();
	}
}
