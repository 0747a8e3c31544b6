import javax.microedition.lcdui.Graphics;

/** Name editor of the online dialog. (Being written.) */
public final class ScreenHelper {
	public static boolean suppressed;
	public static boolean altMode;
	public boolean active;
	public int highlight;
	private String text = "";

	public ScreenHelper(int x, int y) { }
	public void reset() { text = ""; }
	public void setText(String s) { text = s == null ? "" : s; }
	public String getText() { return text; }
	public void start() { }
	public void paint(Graphics g) { }
	public boolean keyPressed(int code) { return false; }
}
