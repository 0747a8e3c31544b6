import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Klondike (game panel entry 1) played with keys from the program's start. */
@RunWith(OnPhone.class)
public class KlondikeTest extends Phone {

	/**
	 * The key '3' as a character code, which undoes a move.
	 */
	static final int UNDO = 51;

	/** From the program's start: the panel's options (draw three, three passes),
	 * a saved game if piles are given (bottom first as "Ah 2s", a column's face-down cards before
	 * a "/"), then New game and Klondike on the panel, which resumes it or deals. */
	static void open(boolean drawThree, boolean threePasses, int word, String... piles) {
		toMainMenu(0);
		CardGame.drawThree = drawThree;
		CardGame.threePasses = threePasses;
		int[] s = CardGame.stateCache;
		if (piles.length > 0)
			System.arraycopy(new int[]{1, word, 15, 8}, 0, s, 0, 4);
		for (int p = 0, i = 4; p < piles.length; p++) {
			String t = piles[p];
			// Each card takes three characters, "Ah ", so a slash at 3n means n face-down cards;
			// with no slash this is 0.
			int down = Math.max(t.indexOf('/') / 3, 0);
			t = t.replace("/ ", "");
			// Two characters per card plus a space between: "3d 8c" has length 5, (5 + 1) / 3 = 2;
			// "" gives 0.
			s[i++] = (t.length() + 1) / 3;
			if (p > 7)
				s[i++] = 2 + (down << 8);
			for (int k = 0; k < t.length(); k += 3)
				s[i++] = "shcd".indexOf(t.charAt(k + 1)) * 13 + "A23456789TJQK".indexOf(t.charAt(k));
		}
		// The save must be in place before Klondike starts on the panel, or a new game is dealt.
		choose(1);
		press(FIRE);
		keys();
		assertSame(CardGame.freeMode, CardGame.mode);
	}

	/** Presses each key once the board is at rest. Keys are handed over between frames, as on the
	 * phone: one arriving while CardGame.paint runs is lost. */
	static void keys(int... codes) {
		// Starting at -1, the first pass sends nothing and only waits for rest; open() calls
		// keys() that way.
		for (int i = -1; i < codes.length; i++) {
			// Read before the key is sent: two more frames must pass, so the game has surely
			// handled the key.
			final long frame = CardGame.frameClock;
			if (i >= 0) {
				final int code = codes[i];
				App.display.callSerially(new Runnable() {
					public void run() {
						GameCanvas.instance.keyPressed(code);
						GameCanvas.instance.keyReleased(code);
					}
				});
			}
			waitFor(new Until() {
				public boolean holds() {
					int s = CardGame.state;
					// && binds before ||: state 666, the round's end, ends the wait even without
					// boardReady.
					return BaseSolver.boardReady && CardGame.frameClock > frame + 1
						&& (s == 1 || s == 2 || s == 7) || s == 666;
				}
			}, 20000);
		}
	}

	static String name(int card) {
		// Inverse of the coding in open(): 47 gives "9d".
		return "A23456789TJQK".charAt(card % 13) + "shcd".substring(card / 13, card / 13 + 1);
	}

	/** A pile as open() takes it. */
	static String show(int p) {
		String s = "";
		for (int k = 0; k < CardGame.columnSizes[p]; k++)
			s += (k > 0 ? " " : "") + name(CardGame.pileCards[p][k])
				+ (p > 7 && k == (CardGame.columnFlags[p] >> 8) - 1 ? " /" : "");
		return s;
	}

	/** The piles and the turn-overs left as saved. */
	static String board() {
		String s = "";
		for (int p = 0; p < 15; p++)
			s += show(p) + "|";
		// The turn-overs left sit from bit 8 up in the saved pile word; open(..., 2 << 8, ...)
		// starts with two.
		return s + (CardGame.stateCache[1] >> 8);
	}

	@Test
	public void dealsDrawsOneAndTurnsTheWasteOver() {
		open(false, false, 0);
		// 24 in the stock, columns of 1 to 7 cards with only the top one face up, each card once.
		boolean[] seen = new boolean[52];
		for (int p = 0; p < 15; p++) {
			// Pile 0 holds 24; piles 1 to 7 are empty; column p from 8 on holds p - 7 cards, p - 8
			// of them face down.
			assertEquals(p == 0 ? 24 : p < 8 ? 0 : p - 7, CardGame.columnSizes[p]);
			assertEquals(p < 8 ? 0 : p - 8, CardGame.columnFlags[p] >> 8);
			for (int k = 0; k < CardGame.columnSizes[p]; k++)
				assertTrue(seen[CardGame.pileCards[p][k]] = !seen[CardGame.pileCards[p][k]]);
		}
		assertEquals(1, CardGame.statistics[0]);
		String stock = show(0);
		for (int n = 0; n < 24; n++)
			keys(FIRE);
		String drawn = board();
		// Turned over, the waste is the stock as dealt, as often as wanted; undo turns it back.
		keys(FIRE);
		// Pile 0 is 24 cards of three characters less the last space, 71, and "||" brings it to
		// 73.
		assertEquals(stock + "||", board().substring(0, 73));
		keys(UNDO);
		assertEquals(drawn, board());
		// A draw turns the stock's top card onto the waste, and only that one.
		keys(FIRE, FIRE);
		// The first 23 cards are 68 characters; the last, the top, is the two after the space at
		// 68, so 74 in all.
		assertEquals(stock.substring(0, 68) + "|" + stock.substring(69) + "|||", board().substring(0, 74));
		// A system property outlives the restart; static fields do not, since the test class is
		// loaded afresh.
		System.setProperty("klondike", board());
	}

	public void dealsDrawsOneAndTurnsTheWasteOverAfterRestart() {
		open(false, false, 0);
		assertEquals(System.getProperty("klondike"), board());
	}

	@Test
	public void drawsThreeWithThreePasses() {
		open(true, true, 2 << 8, "9d 8c 7d 6s 5h", "", "", "", "", "", "", "", "8s", "", "", "", "", "", "Kh");
		keys(FIRE);
		assertEquals("9d 8c|5h|6s|7d|", board().substring(0, 15));
		// The top of the fan goes onto 8♠, and the card under it is next.
		keys(RIGHT, FIRE, FIRE);
		assertEquals("8s 7d", show(8));
		assertEquals(2, CardGame.currentPile);
		String before = board();
		keys(LEFT, FIRE);
		assertEquals("|5h 6s 8c|9d||", board().substring(0, 14));
		keys(UNDO);
		assertEquals(before, board());
		// Two turn-overs are saved down to none, then the stock stays empty.
		keys(FIRE, FIRE);
		assertEquals("9d 8c 6s 5h|||||", board().substring(0, 16));
		assertTrue(board().endsWith("|1"));
		keys(FIRE, FIRE, FIRE, FIRE, FIRE);
		before = board();
		keys(FIRE);
		assertEquals(before, board());
		assertTrue(before.startsWith("|5h 6s 8c 9d|||") && before.endsWith("|0"));
	}

	@Test
	public void movesCardsByTheRules() {
		// Word 8: the selection starts on pile 8, the 5♣ / 2♠ column, with no turn-overs left.
		open(false, false, 8, "Kh", "", "", "", "As", "", "", "", "5c / 2s", "9s", "3d / 8c", "3h / 8h", "Th", "", "Kc Qd");
		String dealt = board();
		// 2♠ goes up on its ace and 5♣ turns over; undo puts both back.
		keys(FIRE, FIRE);
		assertEquals("As 2s", show(4));
		assertEquals("5c", show(8));
		keys(UNDO);
		assertEquals(dealt, board());
		keys(FIRE, FIRE, RIGHT, RIGHT);
		// 8♣ fits nowhere: not on 9♠ (same colour), not on an empty column; the board stays.
		String before = board();
		keys(FIRE, FIRE, LEFT, FIRE);
		assertEquals(7, CardGame.state);
		keys(RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
		assertEquals(7, CardGame.state);
		keys(UNDO);
		assertEquals(before, board());
		// 8♥ on 9♠ turns 3♥ over; 2♠ comes down on it, not up onto an empty foundation, but back
		// onto A♠.
		keys(RIGHT, FIRE, LEFT, LEFT, FIRE);
		assertEquals("9s 8h", show(9));
		assertEquals("3h", show(11));
		keys(UP, FIRE, FIRE);
		assertEquals("3h 2s", show(11));
		keys(DOWN, FIRE, RIGHT, UP, FIRE);
		assertEquals(7, CardGame.state);
		keys(LEFT, FIRE);
		assertEquals("As 2s", show(4));
		// The run 9♠ 8♥ goes onto 10♥; the run from K♣ fills an empty column.
		keys(LEFT, LEFT, FIRE, UP, FIRE);
		assertEquals("Th 9s 8h", show(12));
		keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, UP, FIRE);
		assertEquals("Kc Qd", show(9));
		assertEquals("", show(14));
	}

	@Test
	public void winsADealPlayedToTheEnd() {
		// The stock turns A♠ to J♥ three at a time, each card straight up; the columns give Q♥,
		// K♥, A♣ to K♣ and A♦ to 6♦ top down, and their last face-down cards are 7♦ to K♦.
		String[] piles = new String[15];
		Arrays.fill(piles, "");
		for (int m = 0; m < 24; m++)
			piles[0] = name(m / 3 * 3 + 2 - m % 3) + " " + piles[0];
		piles[0] = piles[0].trim();
		piles[8] = "Kd";
		// Column 8 + k gets k + 1 cards, k face down; next runs 24, 25, 27, 30, 34, 39, so all 52
		// cards are used once.
		for (int k = 1, next = 24; k < 7; next += k++) {
			String s = name(44 + k);
			for (int i = k - 1; i > 0; i--)
				s += " " + name(next + i);
			piles[8 + k] = s + " / " + name(next);
		}
		open(true, true, 2 << 8, piles);
		for (int j = 0; j < 8; j++)
			keys(FIRE, RIGHT, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
		keys(DOWN);
		for (int k = 1; k < 7; k++) {
			keys(RIGHT);
			for (int i = 0; i < k; i++)
				keys(FIRE, FIRE);
		}
		// All open: the rest goes up by itself, and the win counts 4 with both options.
		waitForRoundEnd(0);
		assertTrue(CardGame.roundWon);
		assertEquals(4, CardGame.statistics[1]);
		// A won game leaves no save behind.
		assertEquals(0, CardGame.stateCache[0]);
	}

	@Test
	public void panelOptionsAskFirstAndDropTheSavedGame() {
		toMainMenu(0);
		choose(1);
		startGame();
		assertEquals(1, CardGame.statistics[0]);
		press(SOFT_RIGHT);
		press(RIGHT, 3);
		press(FIRE);
		waitForMenu(11);
		// down opens the option row; the second box turns on drawing three
		press(DOWN);
		press(RIGHT);
		press(FIRE);
		press(UP);
		waitForMenu(4);
		press(SOFT_LEFT);
		waitForIdle();
		assertTrue(CardGame.drawThree);
		assertFalse(CardGame.threePasses);
		// the saved game was dropped: a new one is dealt and counted
		assertEquals(2, CardGame.statistics[0]);
		assertEquals(24, CardGame.columnSizes[0]);
	}
}
