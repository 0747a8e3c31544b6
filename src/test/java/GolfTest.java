import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Golf (game panel entry 0) played with keys from the program's start. */
@RunWith(OnPhone.class)
public class GolfTest extends Phone {

	static final int UNDO = 51;

	/** The stock turns K♠ then 5♠; the column tops are A♥ Q♥ K♦ J♣ K♣ 3♠ 3♥; the waste is empty. */
	static int[][] rules() {
		// Cards are numbered suit * 13 + rank in S H C D order: 12 is K♠, 51 K♦, 36 J♣.
		return board(new int[]{17, 0, 5, 5, 5, 5, 5, 5, 5},
			new int[][]{{4, 12}, {}, {13}, {24}, {51}, {36}, {38}, {2}, {15}});
	}

	/** Piles of the given sizes whose tops are the given cards, filled below with unused cards. */
	static int[][] board(int[] sizes, int[][] tops) {
		boolean[] used = new boolean[52];
		for (int[] t : tops)
			for (int c : t)
				used[c] = true;
		int[][] piles = new int[9][];
		for (int p = 0, next = 0; p < 9; p++) {
			piles[p] = new int[sizes[p]];
			// The given tops fill the end of each pile; lower slots take the lowest unused
			// numbers.
			int below = sizes[p] - tops[p].length;
			System.arraycopy(tops[p], 0, piles[p], below, tops[p].length);
			for (int k = 0; k < below; k++) {
				while (used[next])
					next++;
				used[piles[p][k] = next] = true;
			}
		}
		return piles;
	}

	/** From the start of the program: the saved game given (if any), New game, Golf on the panel. */
	static void open(int[][] piles) {
		toMainMenu(0);
		// nine piles, all with fixed flags
		if (piles != null)
			save(2, 0, 9, piles, null);
		choose(0);
		startGame();
		assertSame(CardGame.classicMode, CardGame.mode);
	}

	static void waitState(final int state) {
		waitFor(new Until() {
			public boolean holds() {
				return CardGame.state == state;
			}
		}, 60000);
	}

	/** Presses a key and waits until the game has taken it and is idle again. */
	static void key(int code) {
		press(code);
		waitFor(new Until() {
			public boolean holds() {
				return !GameCanvas.keyPending && !GameCanvas.secondKeyPending;
			}
		}, 5000);
		// At least two frames must pass, so a state of 1 from before the key acted does not end
		// the wait.
		final long frame = CardGame.frameClock + 1;
		waitFor(new Until() {
			public boolean holds() {
				return CardGame.frameClock > frame && CardGame.state == 1;
			}
		}, 20000);
	}

	static String board() {
		String b = "";
		for (int p = 0; p < 9; p++)
			b += Arrays.toString(Arrays.copyOf(CardGame.pileCards[p], CardGame.columnSizes[p]));
		return b;
	}

	static void refused() {
		String before = board();
		key(FIRE);
		assertEquals(before, board());
	}

	@Test
	public void dealsAndTurns() {
		open(null);
		assertEquals(2, CardGame.variant);
		assertArrayEquals(new int[]{17, 0, 5, 5, 5, 5, 5, 5, 5}, CardGame.columnSizes);
		boolean[] seen = new boolean[52];
		for (int p = 0; p < 9; p++)
			for (int k = 0; k < CardGame.columnSizes[p]; k++)
				seen[CardGame.pileCards[p][k]] = !seen[CardGame.pileCards[p][k]];
		for (int c = 0; c < 52; c++)
			assertTrue(seen[c]);
		assertEquals(1, CardGame.statistics[4]);
		// The last of the 17 stock cards is the one turned.
		int top = CardGame.pileCards[0][16];
		key(FIRE);
		assertEquals(16, CardGame.columnSizes[0]);
		assertEquals(1, CardGame.columnSizes[1]);
		assertEquals(top, CardGame.pileCards[1][0]);
		assertEquals(16, CardGame.stateCache[204]);
	}

	@Test
	public void movesOnlyNeighbourRanks() {
		open(rules());
		key(DOWN);
		refused(); // empty waste
		key(UP);
		key(FIRE);
		assertEquals(12, CardGame.pileCards[1][0]);
		key(DOWN);
		refused(); // A♥ on K♠: no wrapping
		key(RIGHT);
		key(FIRE); // Q♥ on K♠
		key(RIGHT);
		key(FIRE); // K♦ on Q♥
		assertEquals("[12, 24, 51]", Arrays.toString(Arrays.copyOf(CardGame.pileCards[1], 3)));
		assertEquals(4, CardGame.currentPile);
		key(RIGHT);
		refused(); // J♣ on K♦
		key(RIGHT);
		refused(); // K♣ on K♦
	}

	@Test
	public void undoesSteps() {
		open(rules());
		String start = board();
		// Undo on a fresh deal leaves the board as it was.
		key(UNDO);
		assertEquals(start, board());
		key(FIRE);
		String turned = board();
		key(DOWN);
		key(RIGHT);
		key(FIRE);
		key(UNDO);
		assertEquals(turned, board());
		assertEquals(3, CardGame.currentPile);
		key(UNDO);
		assertEquals(start, board());
		assertEquals(17, CardGame.stateCache[204]);
	}

	@Test
	public void winsWhenColumnsAreEmpty() {
		// One chain A..K, Q..A, 2..Q: the stock turns its first card, the columns hold the rest
		// in play order, each column top to bottom.
		int[][] tops = new int[9][5];
		int[] seen = new int[13];
		tops[0] = new int[1];
		tops[1] = new int[0];
		for (int i = 0; i < 36; i++) {
			// Ranks run 0 to 12, then 11 down to 0, then 1 to 11: 36 cards, one for the stock and
			// 35 for the columns.
			int rank = i < 13 ? i : i < 25 ? 24 - i : i - 24;
			// A repeated rank takes the next suit: the ace at i = 0 is 0 and the ace at i = 24 is
			// 13.
			int card = seen[rank]++ * 13 + rank;
			if (i == 0)
				tops[0][0] = card;
			else
				tops[2 + (i - 1) / 5][4 - (i - 1) % 5] = card;
		}
		open(board(new int[]{17, 0, 5, 5, 5, 5, 5, 5, 5}, tops));
		key(FIRE);
		key(DOWN);
		// 34 moves leave one card. The last press uses press, since the round ends instead of
		// going idle.
		for (int i = 0; i < 34; i++)
			key(FIRE);
		assertEquals(1, CardGame.columnSizes[8]);
		press(FIRE);
		waitForRoundEnd(2);
		assertTrue(CardGame.roundWon);
		assertEquals(1, CardGame.statistics[5]);
		// The win board is shown, then the ending animation runs.
		waitFor(new Until() {
			public boolean holds() {
				return !CardGame.winIntro;
			}
		}, 60000);
	}

	@Test
	public void losesWhenStockIsOutOfMoves() {
		// Aces and kings on the columns; the stock turns 6♠, then 9♠, onto a 3♣.
		open(board(new int[]{2, 15, 5, 5, 5, 5, 5, 5, 5},
			new int[][]{{8, 5}, {28}, {0}, {13}, {26}, {39}, {12}, {25}, {38}}));
		key(FIRE);
		assertEquals(1, CardGame.columnSizes[0]);
		// The second turn leaves no move, so the round is lost.
		press(FIRE);
		waitForRoundEnd(2);
		assertFalse(CardGame.roundWon);
		assertEquals(0, CardGame.statistics[5]);
		waitState(-1);
	}

	@Test
	public void resumesSavedGame() {
		open(rules());
		key(FIRE);
		key(DOWN);
		key(RIGHT);
		// Q♥ goes onto K♠, leaving the waste [12, 24] that resumesSavedGameAfterRestart checks.
		key(FIRE);
	}

	public void resumesSavedGameAfterRestart() {
		open(null);
		assertEquals(16, CardGame.columnSizes[0]);
		assertEquals("[12, 24]", Arrays.toString(Arrays.copyOf(CardGame.pileCards[1], CardGame.columnSizes[1])));
		assertEquals(3, CardGame.currentPile);
		key(RIGHT);
		key(FIRE);
		assertEquals(51, CardGame.pileCards[1][2]);
	}
}
