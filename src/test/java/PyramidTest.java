import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Pyramid (game type 3, variant 3) played from the program's start. */
@RunWith(OnPhone.class)
public class PyramidTest extends Phone {

	/**
	 * WON and STARTED index statistics; SLOT is 3 * 100, variant 3's save slot.
	 */
	private static final int WON = 7, STARTED = 6, SLOT = 300;

	/** A saved board: stock, drawn card, waste, the 28 pyramid piles and the discard pile. */
	private static int[][] board(int[] stock, int[] waste, int[][] pyramid, int[] discard) {
		// Pile 0 stock, 1 drawn card, 2 waste, 3 to 30 the pyramid, 31 discard.
		int[][] piles = new int[32][];
		piles[0] = stock;
		piles[1] = new int[0];
		piles[2] = waste;
		for (int i = 3; i < 31; i++)
			piles[i] = pyramid[i] != null ? pyramid[i] : new int[0];
		piles[31] = discard;
		return piles;
	}

	/** The cards 0-51 that are not in used. */
	private static int[] rest(int[] used) {
		int[] rest = new int[52 - used.length];
		int n = 0;
		for (int card = 0; card < 52; card++) {
			boolean in = false;
			for (int i = 0; i < used.length; i++)
				in |= used[i] == card;
			if (!in)
				rest[n++] = card;
		}
		return rest;
	}

	private static void play(int currentPile, int redeals, int[][] piles) {
		// Split 32 equals the pile count, so no flags are saved and null will do.
		save(3, currentPile + (redeals << 8), 32, piles, null);
		toMainMenu(0);
		choose(3);
		startGame();
	}

	@Test
	public void pairsAndTheKingClearTheBoardToAWin() {
		// K spades on top, A and Q hearts below it, J of clubs below them, the 2 of clubs in the stock
		int[][] pyramid = new int[31][];
		// Card 12 is K♠, 13 A♥, 24 Q♥, 36 J♣, 27 2♣; a pair is two ranks card % 13 that add to 11.
		pyramid[3] = new int[]{12};
		pyramid[4] = new int[]{13};
		pyramid[5] = new int[]{24};
		pyramid[6] = new int[]{36};
		// The selection starts on pile 6, the J♣, with two redeals left.
		play(6, 2, board(new int[]{27}, new int[0], pyramid, rest(new int[]{12, 13, 24, 36, 27})));
		assertEquals(3, CardGame.variant);
		// draw the 2 and pair it with the J: ranks 1 + 10
		press(UP);
		press(FIRE);
		waitForIdle();
		assertEquals(27, CardGame.pileCards[1][0]);
		select(RIGHT, 1);
		press(FIRE);
		assertEquals(13, CardGame.state);
		press(DOWN);
		select(RIGHT, 6);
		press(FIRE);
		waitForIdle();
		assertEquals(0, CardGame.columnSizes[6]);
		// The discard held 52 - 5 = 47 cards, so the pair makes 49.
		assertEquals(49, CardGame.columnSizes[31]);
		// A and Q, then the king alone
		select(RIGHT, 4);
		press(FIRE);
		select(RIGHT, 5);
		press(FIRE);
		waitForIdle();
		select(RIGHT, 3);
		press(FIRE);
		waitForRoundEnd(3);
		assertTrue(CardGame.roundWon);
		assertEquals(1, CardGame.statistics[WON]);
	}

	@Test
	public void noMoveLeftIsALoss() {
		int[][] pyramid = new int[31][];
		pyramid[3] = new int[]{2};
		// Ranks 2 and 3 add to 5 and no redeal is left, so after the draw nothing can move.
		play(0, 0, board(new int[]{3}, new int[0], pyramid, rest(new int[]{2, 3})));
		press(FIRE);
		waitForRoundEnd(3);
		assertFalse(CardGame.roundWon);
		assertEquals(0, CardGame.statistics[WON]);
		waitFor(new Until() {
			public boolean holds() {
				return CardGame.gameOver;
			}
		}, 15000);
	}

	@Test
	public void theWasteTurnsOverTwiceAndUndoTakesItBack() {
		int[] waste = {0, 1, 2, 3, 4};
		int[][] pyramid = new int[31][];
		pyramid[3] = new int[]{5};
		play(0, 2, board(new int[0], waste, pyramid, rest(new int[]{0, 1, 2, 3, 4, 5})));
		press(FIRE);
		waitForIdle();
		assertEquals(5, CardGame.columnSizes[0]);
		assertEquals(0, CardGame.columnSizes[2]);
		// Redeals counts down from the two given; undo puts it back to 2.
		assertEquals(1, SolitaireAi.redeals);
		press('3');
		waitForIdle();
		assertEquals(0, CardGame.columnSizes[0]);
		// Undo restores the waste in its old order.
		assertArrayEquals(waste, java.util.Arrays.copyOf(CardGame.pileCards[2], 5));
		assertEquals(2, SolitaireAi.redeals);
		// a pair that does not add up to 11 is refused: ranks 5 and 4
		select(DOWN, 3);
		press(FIRE);
		press(UP);
		select(RIGHT, 2);
		press(FIRE);
		waitForIdle();
		assertEquals(5, CardGame.columnSizes[2]);
		assertEquals(1, CardGame.columnSizes[3]);
	}

	@Test
	public void undoPutsARemovedPairBack() {
		int[][] pyramid = new int[31][];
		pyramid[3] = new int[]{0};
		pyramid[4] = new int[]{10};
		pyramid[5] = new int[]{14};
		// J♠ is 10 and 2♥ is 14 % 13 = 1; discard 52 - 4 = 48 stays so after undo.
		play(4, 2, board(new int[]{30}, new int[0], pyramid, rest(new int[]{0, 10, 14, 30})));
		// J and 2: ranks 10 + 1
		press(FIRE);
		select(RIGHT, 5);
		press(FIRE);
		waitForIdle();
		assertEquals(0, CardGame.columnSizes[4] + CardGame.columnSizes[5]);
		assertTrue(BaseSolver.undoStep != -1);
		press('3');
		waitForIdle();
		assertEquals(10, CardGame.pileCards[4][0]);
		assertEquals(14, CardGame.pileCards[5][0]);
		assertEquals(48, CardGame.columnSizes[31]);
		assertEquals(-1, BaseSolver.undoStep);
	}

	@Test
	public void pauseMenuLeavesAndTheGameResumes() {
		toMainMenu(0);
		choose(3);
		assertEquals(5, MenuScreen.labelId);
		startGame();
		assertEquals(1, CardGame.statistics[STARTED]);
		final int top = CardGame.pileCards[3][0];
		press(SOFT_RIGHT);
		assertTrue(CardGame.gameOver);
		press(RIGHT, 3);
		press(FIRE);
		waitForMenu(11);
		assertEquals(3, MenuScreen.cursor);
		// Leaving through the pause menu keeps the game in slot 300.
		assertTrue(CardGame.stateCache[SLOT] > 0);
		startGame();
		assertEquals(top, CardGame.pileCards[3][0]);
		// Resuming does not count as a new start.
		assertEquals(1, CardGame.statistics[STARTED]);
	}

	public void pauseMenuLeavesAndTheGameResumesAfterRestart() {
		assertEquals(1, CardGame.statistics[STARTED]);
		// the saved apex: walk the sizes of piles 0-2
		int i = SLOT + 4;
		for (int pile = 0; pile < 3; pile++)
			i += CardGame.stateCache[i] + 1;
		final int top = CardGame.stateCache[i + 1];
		toMainMenu(0);
		choose(3);
		startGame();
		assertEquals(top, CardGame.pileCards[3][0]);
		// new game from the pause menu asks first, then deals again
		press(SOFT_RIGHT);
		press(RIGHT, 2);
		press(FIRE);
		waitForMenu(17);
		press(SOFT_LEFT);
		waitForIdle();
		// A new deal counts as a start again.
		assertEquals(2, CardGame.statistics[STARTED]);
		assertEquals(24, CardGame.columnSizes[0]);
	}
}
