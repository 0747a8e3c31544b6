import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu tree, built from Vectors. An item is a Vector whose first element is an int[] head
 * {kind, id, flags, step, x, y} followed by its parts; a menu is a Vector whose first element is
 * an int[] head {kind, top, row step, selected row, focused soft key} followed by
 * its items. List menus stack their rows (animated, toggle and text items) from top, row step
 * apart; panels and plain menus draw their items where they were placed. Menu events go to
 * MenuScreen.dispatchAction: 0 select, 2 select on a plain menu, 3 back, 4 toggle changed,
 * 5 menu shown, 6 back from a dialog.
 */
public abstract class Backlight {

	//// item kinds ////

	private static final int ITEM = 0;
	private static final int ANIMATED = 1;
	private static final int TOGGLE = 2;
	private static final int TEXT = 3;
	private static final int CURSOR = 4;
	private static final int OFFSET = 5;
	private static final int SOFT_KEY = 6;

	//// menu kinds ////

	private static final int PLAIN = 0;
	private static final int LIST = 1;
	private static final int PANEL = 2;

	//// parts of an item ////

	private static final int IMAGE = 0;
	private static final int PAINTER = 1;
	private static final int BOX = 2;

	/** Item flag: drawn. */
	private static final int VISIBLE = 1;
	/** Item flag: can be selected. */
	private static final int ENABLED = 2;
	/** Item flag: toggle is on. */
	private static final int CHECKED = 4;

	/** Painter id of the game panel strip; a menu that shows it hands its keys to MenuScreen. */
	private static final int PANEL_STRIP = 11;

	/** Frames a menu takes to slide in. */
	private static final int SLIDE = 4;

	public static Vector[] menus;
	public static Vector currentMenu;
	/** Row id of the selected row of the last list menu shown. */
	public static int selectedId;
	/** Set when the whole screen should be drawn again, also under a dialog. */
	public static boolean menuDirty;
	public static int countdown;
	public static int timeLeft;

	/** Menu under the current dialog. */
	private static Vector dialogParent;
	private static int slideFrames;
	private static int slideDirection;


	//// building ////

	private static Vector newItem(int kind, int id) {
		Vector v = new Vector();
		v.addElement(new int[]{kind, id, VISIBLE | ENABLED, 0, 0, 0});
		return v;
	}

	public static Vector newItem() {
		return newItem(ITEM, -1);
	}

	private static Vector newMenu(int kind, int top, int step) {
		Vector v = new Vector();
		v.addElement(new int[]{kind, top, step, 0, 0});
		return v;
	}

	/** A menu that only shows its items; select and back are its only keys. */
	public static Vector newMenu() {
		return newMenu(PLAIN, 0, 0);
	}

	/** A menu of rows, the first centred on y top, each step below the one before. */
	public static Vector newListMenu(int top, int step) {
		return newMenu(LIST, top, step);
	}

	/** A menu whose keys go to its soft keys, or to MenuScreen when it has none. */
	public static Vector newPanel(boolean modal) {
		return newMenu(PANEL, 0, 0);
	}

	/** Highlight drawn behind the selected row, gliding to it over the given frames. */
	public static Vector newCursor(Vector item, int frames) {
		Vector v = newItem(CURSOR, -1);
		// At least 1, so the glide in drawMenu never divides by zero.
		head(v)[3] = Math.max(1, frames);
		head(v)[5] = Integer.MIN_VALUE;
		v.addElement(item);
		return v;
	}

	/** A row that shows label always and steps one by one towards the last while selected. */
	public static Vector newAnimatedItem(int id, Vector label, Vector[] steps) {
		Vector v = newItem(ANIMATED, id);
		v.addElement(label);
		v.addElement(steps);
		return v;
	}

	/** An item that shows onLabel and onPart while checked, offLabel and offPart otherwise. */
	public static Vector newToggleItem(int id, Vector onLabel, Vector offLabel, Vector onPart, Vector offPart) {
		Vector v = newItem(TOGGLE, id);
		v.addElement(onLabel);
		v.addElement(offLabel);
		v.addElement(onPart);
		v.addElement(offPart);
		return v;
	}

	/** A row of a picture on the left and a rendered text on the right, both resource handles. */
	public static void addTextItem(Vector menu, int id, int image, int text) {
		Vector v = newItem(TEXT, id);
		v.addElement(new int[]{image, text});
		addChild(menu, v);
	}

	/** Shows item moved by (x, y). */
	public static Vector newOffsetItem(Vector item, int x, int y) {
		Vector v = newItem(OFFSET, -1);
		head(v)[4] = x;
		head(v)[5] = y;
		v.addElement(item);
		return v;
	}

	/** A focus place of a dialog; select on it sends its id. */
	public static Vector newSoftKey(Vector item, int id) {
		Vector v = newItem(SOFT_KEY, id);
		v.addElement(item);
		return v;
	}

	/** Draws resource handle at (x, y) by a Graphics anchor: 1 centre, 8 right, 2 middle, 32 bottom. */
	public static void addImage(int handle, Vector item, int x, int y, int anchor) {
		item.addElement(new int[]{IMAGE, handle, x, y, anchor});
	}

	/** Calls MenuScreen.paintItem with id and the box anchored at (x, y). */
	public static void addPainter(Vector item, int id, int x, int y, int w, int h, int anchor) {
		item.addElement(new int[]{PAINTER, id, x, y, w, h, anchor});
	}

	/** A filled box with a light frame. */
	public static void addBox(Vector item, int x, int y, int w, int h, int color) {
		item.addElement(new int[]{BOX, x, y, w, h, color});
	}

	public static void addChild(Vector menu, Vector item) {
		menu.addElement(item);
	}


	//// state ////

	private static int[] head(Vector v) {
		return (int[]) v.elementAt(0);
	}

	private static boolean isRow(Vector item) {
		int kind = head(item)[0];
		return kind == ANIMATED || kind == TOGGLE || kind == TEXT;
	}

	/** The child of menu that is a row or soft key with this id, or a toggle with this id. */
	private static Vector find(Vector menu, int id) {
		for (int i = 1; i < menu.size(); i++) {
			Vector item = (Vector) menu.elementAt(i);
			int[] h = head(item);
			if (h[1] == id && (isRow(item) || h[0] == SOFT_KEY))
				return item;
		}
		return null;
	}

	/** The rows of a list menu, or the soft keys of a panel, in order. */
	private static Vector choices(Vector menu) {
		// The selection indexes in a menu head count positions in this list, not in the Vector, so
		// adding a non-row item does not shift the selected row.
		Vector list = new Vector();
		boolean rows = head(menu)[0] == LIST;
		for (int i = 1; i < menu.size(); i++) {
			Vector item = (Vector) menu.elementAt(i);
			if (rows ? isRow(item) : head(item)[0] == SOFT_KEY)
				list.addElement(item);
		}
		return list;
	}

	/** Selects the row, or focuses the soft key, with this id. */
	public static void setSelection(Vector menu, int id) {
		Vector list = choices(menu);
		// Because the walk goes backwards, the earliest match is selected last and wins when ids
		// repeat.
		for (int i = list.size(); --i >= 0;) {
			if (head((Vector) list.elementAt(i))[1] == id)
				select(menu, i);
		}
	}

	private static void select(Vector menu, int index) {
		Vector list = choices(menu);
		if (head(menu)[0] == LIST) {
			head(menu)[3] = index;
			// selectedId follows only the current menu. An index past the rows is stored but
			// leaves selectedId unchanged.
			if (menu == currentMenu && index < list.size())
				selectedId = head((Vector) list.elementAt(index))[1];
		} else {
			head(menu)[4] = index;
		}
	}

	public static void setItemEnabled(Vector menu, int id, boolean enabled) {
		Vector item = find(menu, id);
		if (item != null)
			setItemFlag(item, ENABLED, enabled);
	}

	/** Sets or clears flag bits of an item: 1 shown. */
	public static void setItemFlag(Vector item, int flag, boolean on) {
		if (on)
			head(item)[2] |= flag;
		else
			head(item)[2] &= ~flag;
	}

	public static void setItemChecked(Vector menu, int id, boolean checked) {
		Vector item = find(menu, id);
		if (item != null)
			setItemFlag(item, CHECKED, checked);
	}

	public static boolean isItemChecked(Vector menu, int id) {
		Vector item = find(menu, id);
		return item != null && (head(item)[2] & CHECKED) != 0;
	}

	/** Asks for the menu to be drawn again. */
	public static void refreshItem(Vector menu, int id) {
		// The id is not used: the whole menu is redrawn, and only when it is the one shown.
		if (menu == currentMenu)
			menuDirty = true;
	}

	/** {focus index, id of the focused soft key}, or -1s when the menu has no soft keys. */
	public static int[] focusInfo() {
		if (currentMenu == null || head(currentMenu)[0] == LIST)
			return new int[]{-1, -1};
		Vector list = choices(currentMenu);
		int index = head(currentMenu)[4];
		if (index >= list.size())
			return new int[]{-1, -1};
		return new int[]{index, head((Vector) list.elementAt(index))[1]};
	}

	private static boolean isDialog(Vector menu) {
		// A panel counts as a dialog only when it has at least one soft key. Without one, it
		// slides and is drawn like any other menu.
		return menu != null && head(menu)[0] == PANEL && choices(menu).size() > 0;
	}

	/** True when the menu shows the game panel strip, whose keys MenuScreen handles. */
	private static boolean showsPanel(Vector v) {
		// Only a PAINTER part is an int[] of length 7. An item head has length 6, and an ANIMATED
		// head {1, 11, ...} would otherwise match, because ANIMATED and PAINTER share the value 1.
		// Nested Vectors are searched, but not the Vector[] steps of an animated item; element 0,
		// the head, is skipped.
		for (int i = v.size(); --i >= 1;) {
			Object o = v.elementAt(i);
			if (o instanceof Vector ? showsPanel((Vector) o)
					: o instanceof int[] && ((int[]) o)[0] == PAINTER && ((int[]) o)[1] == PANEL_STRIP && ((int[]) o).length == 7)
				return true;
		}
		return false;
	}


	//// showing ////

	/** Shows menu at once. */
	public static void setMenu(Vector menu) {
		show(menu, -1);
	}

	/** Shows menu, sliding in from the right (0), from the left (2) or from the top (3). */
	public static void openMenu(Vector menu, int transition) {
		show(menu, transition);
	}

	private static void show(Vector menu, int transition) {
		try {
			showMenu(menu, transition);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	private static void showMenu(Vector menu, int transition) throws Exception {
		if (menu == null)
			return;
		// A menu opened from a game brings the menu state back.
		if (GameCanvas.state == -3)
			GameCanvas.nextState = -1;
		// The panel being left keeps its cursor.
		MenuScreen.storeCursor();
		Vector old = currentMenu;
		boolean fromDialog = isDialog(old);
		if (isDialog(menu)) {
			// A dialog opened from a dialog keeps the first parent, so the menu under both stays
			// the one drawn behind.
			if (!fromDialog)
				dialogParent = old;
			// Dialogs appear at once, without a slide.
			slideFrames = 0;
		} else {
			dialogParent = null;
			slideFrames = transition < 0 ? 0 : SLIDE;
			slideDirection = transition;
		}
		currentMenu = menu;
		menuDirty = true;
		int[] h = head(menu);
		if (h[0] == LIST) {
			Vector rows = choices(menu);
			int row = h[3];
			// A disabled row passes the selection on to the next one.
			for (int i = rows.size(); --i >= 0 && (head((Vector) rows.elementAt(row)) [2] & ENABLED) == 0;)
				row = (row + 1) % rows.size();
			select(menu, row);
		}
		MenuScreen.onShow(menu);
		// The handler of event 5 may show another menu. Event 6 follows only if this menu is still
		// current, and only when a dialog gives way to a non-dialog menu.
		MenuScreen.dispatchAction(5, menu, selection(menu));
		if (fromDialog && !isDialog(menu) && menu == currentMenu)
			MenuScreen.dispatchAction(6, menu, selection(menu));
	}

	private static int selection(Vector menu) {
		Vector list = choices(menu);
		int index = head(menu)[head(menu)[0] == LIST ? 3 : 4];
		return index < list.size() ? head((Vector) list.elementAt(index))[1] : -1;
	}


	//// keys ////

	/** Handles a key on the current menu, as if pressed. */
	public static void sendAction(int code, int action) throws Exception {
		menuKeyPressed(code, action);
	}

	/**
	 * Keys: up and down move through the rows of a list, left and right through the soft keys of
	 * a dialog; select chooses, the right soft key goes back, the left soft key answers yes. The
	 * name dialog's text field takes the keys while it has the focus. Keys a menu has no use for
	 * go to MenuScreen.handleKey.
	 */
	public static void menuKeyPressed(int code, int action) throws Exception {
		Vector menu = currentMenu;
		if (menu == null)
			return;
		int[] h = head(menu);
		int[] focus = focusInfo();
		// While the soft key with id 2 has the focus and App.screenHelper is active, the helper
		// sees the key first. A key it takes goes no further, not even back.
		if (focus[1] == 2 && App.screenHelper != null && App.screenHelper.active
				&& App.screenHelper.keyPressed(code))
			return;
		// Back is handled before the menu kind is checked, so it works in every menu.
		if (action == 13) {
			MenuScreen.dispatchAction(3, menu, selection(menu));
			return;
		}
		if (h[0] == LIST) {
			Vector rows = choices(menu);
			if ((action == 1 || action == 6) && rows.size() > 0) {
				int row = h[3];
				int i = rows.size();
				do {
					// Adding size - 1 steps back one row without a negative remainder. Action 1
					// goes to the previous row and the other action to the next, wrapping around.
					// Disabled rows are skipped for at most one full pass.
					row = (row + (action == 1 ? rows.size() - 1 : 1)) % rows.size();
				} while ((head((Vector) rows.elementAt(row))[2] & ENABLED) == 0 && --i > 0);
				select(menu, row);
				App.playSound(5);
				return;
			}
			if (action == 8 && rows.size() > 0) {
				Vector item = (Vector) rows.elementAt(h[3]);
				App.playSound(8);
				if (head(item)[0] == TOGGLE) {
					// The flag flips before the event, so the handler reads the new state.
					head(item)[2] ^= CHECKED;
					MenuScreen.dispatchAction(4, menu, head(item)[1]);
				} else {
					MenuScreen.dispatchAction(0, menu, head(item)[1]);
				}
				return;
			}
		} else if (isDialog(menu)) {
			Vector keys = choices(menu);
			if (action == 2 || action == 5) {
				// isDialog guarantees at least one soft key, so the remainder never divides by
				// zero. Only the focus index changes; selectedId stays as it was.
				h[4] = (h[4] + (action == 2 ? keys.size() - 1 : 1)) % keys.size();
				App.playSound(5);
				return;
			}
			if (action == 8) {
				App.playSound(8);
				// The left soft key says yes; select takes the focused key.
				int id = code == -6 && find(menu, 1) != null ? 1 : focus[1];
				MenuScreen.dispatchAction(0, menu, id);
				return;
			}
		} else if (!showsPanel(menu)) {
			// Plain menus and panels without soft keys use only select; their other keys stop here
			// unless the menu shows the panel strip.
			if (action == 8)
				MenuScreen.dispatchAction(2, menu, selection(menu));
			return;
		}
		MenuScreen.handleKey(action);
	}


	//// drawing ////

	/** Draws the current menu; a dialog is drawn over what is on the screen. */
	public static void drawCurrentMenu(Graphics g) throws Exception {
		Vector menu = currentMenu;
		if (menu == null)
			return;
		// onFrame may switch menus, so currentMenu is read again.
		MenuScreen.onFrame(menu);
		menu = currentMenu;
		// Clipping is set to the full 176 by 208 screen, the same sizes the slide distances use.
		g.setClip(0, 0, 176, 208);
		if (isDialog(menu)) {
			// The parent is drawn only while menuDirty is set; otherwise the pixels of earlier
			// frames stay under the dialog.
			if (menuDirty && dialogParent != null)
				drawMenu(g, dialogParent);
			menuDirty = false;
			drawMenu(g, menu);
			return;
		}
		menuDirty = false;
		int dx = 0;
		int dy = 0;
		if (slideFrames > 0) {
			// With SLIDE 4, a slide from the right draws at dx 132, 88, 44 and then 0 over four
			// frames. Transition 3 moves vertically over 208 pixels.
			int distance = --slideFrames * (slideDirection == 3 ? 208 : 176) / SLIDE;
			if (slideDirection == 3)
				dy = -distance;
			else
				dx = slideDirection == 2 ? -distance : distance;
		}
		g.translate(dx, dy);
		drawMenu(g, menu);
		g.translate(-dx, -dy);
		g.setClip(0, 0, 176, 208);
	}

	private static void drawMenu(Graphics g, Vector menu) throws Exception {
		int[] h = head(menu);
		Vector rows = h[0] == LIST ? choices(menu) : null;
		for (int i = 1; i < menu.size(); i++) {
			Vector item = (Vector) menu.elementAt(i);
			int[] ih = head(item);
			if (rows != null && ih[0] == CURSOR) {
				// The cursor glides to the selected row.
				int target = h[1] + h[3] * h[2];
				// The cursor covers 1/frames of the remaining distance each frame: with 4 frames
				// from 0 to 100 it goes 25, 43, 57, and so on. Integer division would leave it
				// short once the gap is less than frames, so it snaps there. Integer.MIN_VALUE
				// from newCursor makes the first frame jump straight to the target.
				if (ih[5] == Integer.MIN_VALUE || Math.abs(target - ih[5]) < ih[3])
					ih[5] = target;
				else
					ih[5] += (target - ih[5]) / ih[3];
				// The cursor is drawn at its place in the item order, so rows added after it are
				// drawn over it. In menus of other kinds a cursor draws nothing.
				drawItem(g, (Vector) item.elementAt(1), 0, ih[5], true);
			} else if (rows != null && isRow(item)) {
				int row = rows.indexOf(item);
				// A row's y is top + position * step. A disabled row is shaded over a band one
				// step high, centred on that y.
				drawItem(g, item, 0, h[1] + row * h[2], row == h[3]);
				if ((ih[2] & ENABLED) == 0)
					dim(g, h[1] + row * h[2] - h[2] / 2, h[2]);
			} else {
				drawItem(g, item, 0, 0, false);
			}
		}
	}

	private static void drawItem(Graphics g, Vector item, int dx, int dy, boolean selected) throws Exception {
		int[] h = head(item);
		if ((h[2] & VISIBLE) == 0)
			return;
		switch (h[0]) {
			case ANIMATED: {
				Vector[] steps = (Vector[]) item.elementAt(2);
				drawItem(g, (Vector) item.elementAt(1), dx, dy, selected);
				// The step moves by one per drawn frame, forward while the row is selected and
				// back otherwise. The step drawn is capped at the last one.
				if (selected ? h[3] < steps.length - 1 : h[3] > 0)
					h[3] += selected ? 1 : -1;
				drawItem(g, steps[Math.min(h[3], steps.length - 1)], dx, dy, selected);
				return;
			}
			case TOGGLE: {
				// Elements 1 and 2 are the on and off labels, elements 3 and 4 the on and off
				// parts.
				int on = (h[2] & CHECKED) != 0 ? 1 : 2;
				drawItem(g, (Vector) item.elementAt(on), dx, dy, selected);
				drawItem(g, (Vector) item.elementAt(on + 2), dx, dy, selected);
				return;
			}
			case TEXT: {
				int[] parts = (int[]) item.elementAt(1);
				// Anchor 3 centres the picture on x 18. Anchor 10 puts the right edge of the text
				// at x 161. Both are centred on the row's y.
				drawObject(g, parts[0], 18 + dx, dy, 3);
				drawObject(g, parts[1], 161 + dx, dy, 10);
				return;
			}
			case OFFSET:
				drawItem(g, (Vector) item.elementAt(1), dx + h[4], dy + h[5], selected);
				return;
			// Soft keys and cursors draw nothing themselves; the child item of a soft key is not
			// drawn here.
			case SOFT_KEY:
			case CURSOR:
				return;
		}
		for (int i = 1; i < item.size(); i++) {
			int[] part = (int[]) item.elementAt(i);
			switch (part[0]) {
				case IMAGE:
					drawObject(g, part[1], part[2] + dx, part[3] + dy, part[4]);
					break;
				case PAINTER: {
					// paintItem gets the top-left corner worked out from the anchor, followed by
					// the width and height.
					MenuScreen.paintItem(g, part[1], part[2] + dx - shift(part[4], part[6], 1, 8),
						part[3] + dy - shift(part[5], part[6], 2, 32), part[4], part[5]);
					break;
				}
				case BOX:
					g.setColor(part[5]);
					g.fillRect(part[1] + dx, part[2] + dy, part[3], part[4]);
					g.setColor(0xffbf32);
					// The frame lies inside the filled box.
					g.drawRect(part[1] + dx, part[2] + dy, part[3] - 1, part[4] - 1);
					break;
			}
		}
	}

	/** Draws a resource (an Image or a sprite int array) by a Graphics anchor. */
	private static void drawObject(Graphics g, int handle, int x, int y, int anchor) {
		Object o = ResourceCache.getObject(handle);
		if (o == null)
			return;
		int w;
		int h;
		if (o instanceof Image) {
			w = ((Image) o).getWidth();
			h = ((Image) o).getHeight();
		} else {
			int[] pixels = (int[]) o;
			// A sprite array holds its pixels followed by its width: a 4x3 sprite is 13 ints
			// ending in 4, and 12 / 4 gives a height of 3.
			w = pixels[pixels.length - 1];
			h = (pixels.length - 1) / w;
		}
		MenuScreen.drawSprite(g, x - shift(w, anchor, 1, 8), y - shift(h, anchor, 2, 32), o);
	}

	/** How far an anchor moves a box of this size: half of it for centre, all of it for far. */
	private static int shift(int size, int anchor, int centre, int far) {
		// Centre wins over far. Horizontally, anchor 10 on a width of 20 moves the box 20 left,
		// and anchor 3 moves it 10 left.
		return (anchor & centre) != 0 ? size / 2 : (anchor & far) != 0 ? size : 0;
	}

	/** Shades a disabled row with every other line in black. */
	private static void dim(Graphics g, int y, int height) {
		g.setColor(0);
		// For height 20 the lines fall on rows 18, 16, down to 0 of the band: ten lines from x 5
		// to 170.
		for (int row = height; (row -= 2) >= 0;)
			g.drawLine(5, y + row, 170, y + row);
	}
}
