import javax.microedition.lcdui.Graphics;

/**
 * Name editor of the online dialog, typed on the phone keypad: keys 2 to 9 cycle through their
 * letters and digit, a pause of a second or another key takes the letter; 0 is a space, 1 a dot,
 * a dash or 1; '*' switches between upper and lower case; the clear key deletes (on an empty name
 * it is left to the dialog, where it goes back). Other keys are left to the dialog.
 */
public final class ScreenHelper {

	private static final String[] KEYS = {" 0", ".-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
	private static final int MAX = 10;

	/** Set while a key is held, so that it does not repeat; GameCanvas clears it on release. */
	public static boolean suppressed;
	public static boolean altMode;
	public boolean active;
	/** Pulse 0 to 4 of the focus frame. */
	public int highlight;
	private final int x;
	private final int y;
	private final StringBuffer text = new StringBuffer();
	private boolean lower;
	/** Key 0-9 whose letter is being chosen, or -1. */
	private int key = -1;
	private int taps;
	/** Time of the last key, which also times the caret's blink. */
	private long time;

	public ScreenHelper(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void reset() {
		text.setLength(0);
		key = -1;
		lower = false;
	}

	public void setText(String s) {
		text.setLength(0);
		text.append(s == null ? "" : s.length() > MAX ? s.substring(0, MAX) : s);
		key = -1;
	}

	public String getText() {
		commit();
		return text.toString();
	}

	public void start() {
		time = System.currentTimeMillis();
	}

	/** Returns true when the key was used here. */
	public boolean keyPressed(int code) {
		int k = code - '0';
		// Only digits, '*' and the clear key (-8) are handled here. Clear on an empty name with no
		// letter pending goes to the dialog.
		if (code != '*' && code != -8 && (k < 0 || k > 9) || code == -8 && key < 0 && text.length() == 0)
			return false;
		if (suppressed)
			return true;
		suppressed = true;
		long now = System.currentTimeMillis();
		// A new key or a pause over a second takes the pending letter first, so clear then deletes
		// it. Clear always finds at least one character here. At MAX characters a new letter key
		// is ignored.
		if (k != key || now - time > 1000)
			commit();
		if (code == '*')
			lower = !lower;
		else if (code == -8)
			text.setLength(text.length() - 1);
		else if (k == key)
			taps++;
		else if (text.length() < MAX) {
			key = k;
			taps = 0;
		}
		time = now;
		return true;
	}

	public void paint(Graphics g) {
		if (System.currentTimeMillis() - time > 1000)
			commit();
		String s = text.toString() + (key < 0 ? "" : "" + letter());
		int w = 176 - 2 * x;
		int h = App.smallFont.glyphHeight;
		// highlight 0 gives 0x7f7f12 and 4 gives 0xffbf32; no byte carries into the next.
		g.setColor(0x7f7f12 + highlight * 0x201008);
		g.drawRect(x - 4, y - 3, w + 7, h + 5);
		g.setClip(x - 3, y - 2, w + 6, h + 4);
		// A name wider than the field shows its end.
		int left = x + Math.min(0, w - 3 - App.smallFont.measure(s));
		BitmapFont.drawAligned(g, s, left, y, 0);
		// The caret stays on while a letter is pending; otherwise it shows for 500 ms and hides
		// for 500 ms.
		if (key >= 0 || (System.currentTimeMillis() - time) / 500 % 2 == 0)
			g.fillRect(left + App.smallFont.measure(s) + 1, y, 2, h);
		g.setClip(0, 0, 176, 208);
	}

	private char letter() {
		// taps wraps round: on key 7, "pqrs7", taps 5 gives p again.
		char c = KEYS[key].charAt(taps % KEYS[key].length());
		return lower ? c : Character.toUpperCase(c);
	}

	/** Takes the letter being chosen. */
	private void commit() {
		if (key >= 0)
			text.append(letter());
		key = -1;
	}
}
