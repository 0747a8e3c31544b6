import java.util.Vector;

/**
 * What a test does on the phone: press keys as the user does and wait for the game to react.
 * Loaded with the test by the MIDlet's class loader (see OnPhone), so it sees the game's state.
 */
public abstract class Phone {

	/**
	 * The character codes of '2', '4', '5', '6' and '8'; soft keys are negative, as phones send
	 * them.
	 */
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
				// Waits until the previous key has been taken, or this one could be lost.
				return GameCanvas.instance != null && !GameCanvas.keyPending && !GameCanvas.secondKeyPending;
			}
		}, 5000);
		send(code, true);
		// Held 60 ms and followed by 120 ms, so the game has frames to see both the press and the
		// release.
		sleep(60);
		send(code, false);
		sleep(120);
	}

	/** Hands the key to the display's event thread, as the phone does, so it never meets a paint. */
	private static void send(final int code, final boolean down) {
		// callSerially runs on the event thread between paints; a key arriving during a paint is
		// lost.
		App.display.callSerially(new Runnable() {
			public void run() {
				if (down)
					GameCanvas.instance.keyPressed(code);
				else
					GameCanvas.instance.keyReleased(code);
			}
		});
	}

	public static void press(int code, int times) {
		for (int i = 0; i < times; i++)
			press(code);
	}

	/** Waits until the condition holds, failing after timeout milliseconds. */
	public static void waitFor(Until until, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		// Checked at least once; then polled every 20 ms until the deadline.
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
		// The pause lets the newly shown menu take keys.
		sleep(200);
	}

	/** First run: picks the language at row language, answers the sound question, waits for the main menu. */
	public static void toMainMenu(int language) {
		waitForMenu(0);
		// From startChoice to the row wanted: from 0 to 2 is two downs, and the same row is no
		// press.
		press(language > MenuScreen.startChoice ? DOWN : UP, Math.abs(language - MenuScreen.startChoice));
		press(FIRE);
		// The sound question is asked only when sound is available.
		if (App.soundAvailable) {
			waitForMenu(1);
			press(FIRE);
		}
		waitForMenu(2);
	}

	/** From the main menu: New game, then the panel's cursor moved to gameType. */
	public static void choose(int gameType) {
		press(FIRE);
		waitForMenu(11);
		slideTo(gameType);
	}

	/** Slides the panel's strip (game panel, help, scores) with left until cursor is shown. */
	public static void slideTo(int cursor) {
		// At most six lefts; the strip wraps round, so left alone reaches every page.
		for (int i = 0; i < 6 && MenuScreen.cursor != cursor; i++) {
			press(LEFT);
			waitFor(new Until() {
				public boolean holds() {
					return MenuScreen.slideDir == 0;
				}
			}, 3000);
		}
	}

	/** Select on the panel: waits until the game's board is dealt and idle. */
	public static void startGame() {
		press(FIRE);
		waitForIdle();
	}

	public static void waitForIdle() {
		waitFor(new Until() {
			public boolean holds() {
				return GameCanvas.state == -3 && App.paused && BaseSolver.boardReady && CardGame.state == 1
						&& !CardGame.gameOver;
			}
		}, 20000);
		sleep(100);
	}

	/** Waits until a round of variant has ended: its end is shown, counted and its save dropped. */
	public static void waitForRoundEnd(final int variant) {
		waitFor(new Until() {
			public boolean holds() {
				// Both: the round ended, and its save slot is cleared.
				return CardGame.state == 666 && CardGame.stateCache[variant * 100] == 0;
			}
		}, 20000);
	}

	/** Moves the selection with key until it is on pile, failing when it never gets there. */
	public static void select(int key, final int pile) {
		// At most 40 presses, then fails naming the pile reached.
		for (int i = 0; i < 40 && CardGame.currentPile != pile; i++)
			press(key);
		if (CardGame.currentPile != pile)
			throw new AssertionError("cannot select pile " + pile + ", stays on " + CardGame.currentPile);
	}

	/**
	 * Writes a saved game for variant into CardGame.stateCache in the layout CardGame.saveState
	 * uses, so that starting that game resumes it: piles[i] are the cards of pile i, bottom
	 * first; flags[i] are saved for piles from split on.
	 */
	public static void save(int variant, int pileWord, int split, int[][] piles, int[] flags) {
		// Slot layout: variant + 1, pile word, pile count, split, then for each pile its size, a
		// flag from split on, and its cards.
		int i = variant * 100;
		// variant + 1 keeps even variant 0 non-zero; 0 means no save.
		CardGame.stateCache[i++] = variant + 1;
		CardGame.stateCache[i++] = pileWord;
		CardGame.stateCache[i++] = piles.length;
		CardGame.stateCache[i++] = split;
		for (int c = 0; c < piles.length; c++) {
			CardGame.stateCache[i++] = piles[c].length;
			// flags is read only here, so it may be null when split equals the pile count.
			if (c >= split)
				CardGame.stateCache[i++] = flags[c];
			for (int k = 0; k < piles[c].length; k++)
				CardGame.stateCache[i++] = piles[c][k];
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
