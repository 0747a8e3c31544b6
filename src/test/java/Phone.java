import java.util.Vector;

/**
 * What a test does on the phone: press keys as the user does and wait for the game to react.
 * Loaded with the test by the MIDlet's class loader (see OnPhone), so it sees the game's state.
 */
public abstract class Phone {

	public static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** A condition on the game's state. */
	public abstract static class Until {
		public abstract boolean holds();
	}

	/** Presses and releases a key as the phone sends it, then lets a few frames pass. */
	public static void press(int code) {
		waitFor(new Until() {
			public boolean holds() {
				return GameCanvas.instance != null && !GameCanvas.keyPending && !GameCanvas.keyPressPending;
			}
		}, 5000);
		GameCanvas.instance.keyPressed(code);
		sleep(60);
		GameCanvas.instance.keyReleased(code);
		sleep(120);
	}

	public static void press(int code, int times) {
		for (int i = 0; i < times; i++)
			press(code);
	}

	/** Waits until the condition holds, failing after timeout milliseconds. */
	public static void waitFor(Until until, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (!until.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			sleep(20);
		}
	}

	/** Waits until menus[index] is shown. */
	public static void waitForMenu(final int index) {
		waitFor(new Until() {
			public boolean holds() {
				Vector[] menus = Backlight.menus;
				return menus != null && menus[index] != null && Backlight.currentMenu == menus[index]
						&& GameCanvas.state == -2;
			}
		}, 20000);
		sleep(200);
	}

	/** First run: picks the language at row language, answers the sound question, waits for the main menu. */
	public static void toMainMenu(int language) {
		waitForMenu(0);
		press(language > MenuScreen.startChoice ? DOWN : UP, Math.abs(language - MenuScreen.startChoice));
		press(FIRE);
		if (App.soundAvailable) {
			waitForMenu(1);
			press(FIRE);
		}
		waitForMenu(2);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
