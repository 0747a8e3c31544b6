/**
 * FreeCell. (Being written.)
 */
public final class ReelMode extends BaseSolver implements HintProvider {
	public static int[] reelCounts = new int[12];
	public static boolean reelActive;

	public final int getPileCount() { return 0; }
	public final int getColumnCount() { return 0; }
	public final void setup() { }
	public final void shuffleDeck() { }
	public final void tick() { }
	public final void onClick() { }
	public final void onIdle() { }
	public final void onKey(int keyCode) { }
	public final void startMove(int eventType) { }
	public final void finishState() { }
	public final void targetPrevious() { }
	public final void targetNext() { }
	public final void stepBackward() { }
	public final void stepForward() { }
}
