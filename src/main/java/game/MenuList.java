package game;

import javax.microedition.lcdui.Graphics;

/**
 * The menu list GameCanvas draws: items stacked top to bottom in a box, one of them selected,
 * scrolled so the selected item stays inside the box.
 */
public final class MenuList {
	public static int type;
	public static int x;
	public static int y;
	public static int width;
	public static int height;
	/** Text height of each item; an item takes its text height plus spacing. */
	public static int[] itemHeights;
	public static int spacing;
	/** Index of the selected item, -1 when the list has no items. */
	public static int selected;
	public static int firstVisible;
	public static int lastVisible;
	/** How far the items are scrolled up, in pixels. */
	public static int scrollPos;
	public static boolean focused;
	/**
	 * 1 while there is something to select. GameCanvas then holds the up/down keys and calls
	 * handleKey every tick while one is down.
	 */
	public static int mode;
	/** 1 makes the selection wrap from the last item to the first and back. */
	private static int wrap;
	private static int lastStep;
	private static long lastKeyTime;
	private static long nextMoveTime;

	private MenuList() {
		super();
	}

	/**
	 * rect is (x, y, width, height) and is copied, since GameCanvas reuses the array. The last
	 * three values are the starting state: the selected index, the scroll position and the time
	 * of the last key (0 = no key yet).
	 */
	public static void init(int listType, int[] rect, int[] heights, int itemSpacing, int wrapFlag, int firstSelected, int scroll, int keyTime) {
		type = listType;
		x = rect[0];
		y = rect[1];
		width = rect[2];
		height = rect[3];
		itemHeights = heights;
		spacing = itemSpacing;
		wrap = wrapFlag;
		focused = true;
		scrollPos = scroll;
		lastKeyTime = keyTime;
		lastStep = 0;
		mode = heights.length > 0 ? 1 : 0;
		setSelected(firstSelected);
	}

	public static int getItemHeight(int index) {
		return itemHeights[index] + spacing;
	}

	/**
	 * The y of item firstVisible, where drawing starts.
	 */
	public static int getStartY() {
		return y - scrollPos + getItemTop(firstVisible);
	}

	/**
	 * An index past the end selects the last item, so an empty list gets -1.
	 */
	public static void setSelected(int index) {
		if(index >= itemHeights.length) {
			index = itemHeights.length - 1;
		}

		selected = index;
		scrollToSelected();
	}

	/**
	 * Up ('\u0005', '2') and down ('\u0006', '8') move the selection; other keys are ignored.
	 * GameCanvas calls this once per key press and then, while the key is held, again every
	 * 40-unit tick. A call one tick after the last one in the same direction is such a repeat:
	 * the selection moves on the press, then after 320 and every 120 more.
	 */
	public static void handleKey(char key, long now) {
		int step;
		switch(key) {
			case '\u0005':
			case '2':
				step = -1;
				break;
			case '\u0006':
			case '8':
				step = 1;
				break;
			default:
				return;
		}

		if(selected < 0) {
			return;
		}

		boolean repeat = step == lastStep && now - lastKeyTime <= 40L;
		lastStep = step;
		lastKeyTime = now;
		if(repeat) {
			if(now < nextMoveTime) {
				return;
			}

			nextMoveTime = now + 120L;
		} else {
			nextMoveTime = now + 320L;
		}

		int count = itemHeights.length;
		int next = selected + step;
		if(next < 0) {
			next = wrap == 1 ? count - 1 : 0;
		} else if(next >= count) {
			next = wrap == 1 ? 0 : count - 1;
		}

		selected = next;
		scrollToSelected();
	}

	/**
	 * Draws a bar 3 pixels wide along the box's right edge when the items are taller than the
	 * box; its length and place show the visible part of the list.
	 */
	public static void paintScrollbar(Graphics g, int colour) {
		int total = getItemTop(itemHeights.length);
		if(total <= height) {
			return;
		}

		g.setColor(colour);
		g.drawLine(x + width - 2, y, x + width - 2, y + height - 1);
		g.fillRect(x + width - 3, y + scrollPos * height / total, 3, height * height / total);
	}

	private static int getItemTop(int index) {
		int top = 0;
		for(int i = 0; i < index; ++i) {
			top += getItemHeight(i);
		}

		return top;
	}

	/**
	 * Scrolls just enough to bring the selected item fully into the box, keeps the scroll inside
	 * the list, and finds the first and last item that show in the box.
	 */
	private static void scrollToSelected() {
		if(selected >= 0) {
			int top = getItemTop(selected);
			if(top < scrollPos) {
				scrollPos = top;
			} else if(top + getItemHeight(selected) > scrollPos + height) {
				scrollPos = top + getItemHeight(selected) - height;
			}
		}

		int total = getItemTop(itemHeights.length);
		if(scrollPos > total - height) {
			scrollPos = total - height;
		}

		if(scrollPos < 0) {
			scrollPos = 0;
		}

		firstVisible = 0;
		lastVisible = -1;
		int top = 0;
		for(int i = 0; i < itemHeights.length; ++i) {
			int bottom = top + getItemHeight(i);
			if(bottom <= scrollPos) {
				firstVisible = i + 1;
			} else if(top < scrollPos + height) {
				lastVisible = i;
			}

			top = bottom;
		}
	}
}
