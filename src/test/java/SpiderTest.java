import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Spider (game panel entry 4) played with keys from the program's start. */
@RunWith(OnPhone.class)
public class SpiderTest extends Phone {

	static final int UNDO = 51;
	static long frame;

	/** Waits until: 0 the game is idle or won, 1 the pause menu is open, 2 its back icon is
	 * chosen, 3 a frame took the key, 4 the board reads as given. */
	static void until(final int what, final String board) {
		waitFor(new Until() {
			public boolean holds() {
				int s = CardGame.state;
				switch (what) {
					case 0:
						// While the freeze countdown runs, state 1 alone is not idle.
						return BaseSolver.boardReady && (s == 1 && CardGame.freezeTicks <= 0 || s == 666);
					case 1:
						return CardGame.gameOver;
					case 2:
						return CardGame.menuSelection == 3;
					case 3:
						// Two frames on, so a frame already running at the press does not count.
						return CardGame.frameClock > frame + 1;
					default:
						return s == 1 && board().equals(board);
				}
			}
		}, 20000);
	}

	/** Saves piles 0-18 as the Spider game; down: face-down cards of columns 9-18. */
	static void save(int[][] piles, int[] down) {
		int[] flags = new int[19];
		for (int p = 9; p < 19; p++)
			flags[p] = (down[p - 9] << 8) + 2;
		save(4, 0, 9, piles, flags);
	}

	/** From the main menu: New game, Spider on the panel. */
	static void open() {
		choose(4);
		startGame();
		assertSame(CardGame.pyramidMode, CardGame.mode);
		assertEquals(4, CardGame.variant);
	}

	/** Presses a key in the game and waits until a frame has taken it. */
	static void tap(int code) {
		frame = CardGame.frameClock;
		press(code);
		until(3, null);
	}

	static void key(int code) {
		tap(code);
		until(0, null);
	}

	static void go(int pile) {
		while (CardGame.currentPile != pile)
			tap(pile < CardGame.currentPile ? LEFT : RIGHT);
	}

	/** Selects the run on a column, carries it to another and drops it there. */
	static void move(int from, int to) {
		go(from);
		tap(FIRE);
		tap(to < from ? LEFT : RIGHT);
		go(to);
		key(FIRE);
	}

	/** A pile as its face-down count and cards. */
	static String col(int p) {
		// For example "1[9, 6]" means one face-down card, then 9 and 6 from the bottom.
		return (CardGame.columnFlags[p] >> 8) + Arrays.toString(Arrays.copyOf(CardGame.pileCards[p], CardGame.columnSizes[p]));
	}

	static String board() {
		String b = "";
		for (int p = 0; p < 19; p++)
			b += col(p);
		return b;
	}

	/** A new deal: 50 in the stock, 6 6 6 6 5 5 5 5 5 5 with the top card up, cards first on each times over. */
	static void dealt(int first, int times) {
		int[] seen = new int[52];
		for (int p = 0; p < 19; p++) {
			// The stock holds 50, the eight suit piles are empty, and there are four columns of 6
			// and six of 5, which makes 104 cards.
			assertEquals(p == 0 ? 50 : p < 9 ? 0 : p < 13 ? 6 : 5, CardGame.columnSizes[p]);
			assertEquals(p < 9 ? 0 : CardGame.columnSizes[p] - 1, CardGame.columnFlags[p] >> 8);
			for (int k = 0; k < CardGame.columnSizes[p]; k++)
				seen[CardGame.pileCards[p][k]]++;
		}
		for (int i = 0; i < 52; i++)
			assertEquals(i < first || i >= first + 104 / times ? 0 : times, seen[i]);
	}

	/** Back twice through the pause menu; on the panel down to the suits, right to the next
	 * choice, select, up, and yes deals anew. */
	static void nextDifficulty() {
		press(SOFT_RIGHT);
		until(1, null);
		press(SOFT_RIGHT);
		until(2, null);
		press(SOFT_RIGHT);
		waitForMenu(11);
		press(DOWN);
		press(RIGHT, CardGame.difficulty + 1);
		press(FIRE);
		press(UP);
		waitForMenu(4);
		press(RIGHT);
		press(FIRE);
		until(0, null);
	}

	@Test
	public void dealsEachDifficulty() {
		toMainMenu(0);
		open();
		dealt(26, 8);
		assertEquals(1, CardGame.statistics[8]);
		int[] stock = Arrays.copyOf(CardGame.pileCards[0], 50);
		String before = board();
		key(UP);
		key(FIRE);
		assertEquals(40, CardGame.columnSizes[0]);
		for (int p = 9; p < 19; p++) {
			// The row comes off the end of the stock: column 9 gets stock[49] and column 18 gets
			// stock[40].
			assertEquals(stock[58 - p], CardGame.pileCards[p][CardGame.columnSizes[p] - 1]);
			assertEquals(CardGame.columnSizes[p] - 2, CardGame.columnFlags[p] >> 8);
		}
		assertEquals(40, CardGame.stateCache[404]);
		key(UNDO);
		assertEquals(before, board());
		nextDifficulty();
		assertEquals(1, CardGame.difficulty);
		assertEquals(2, CardGame.statistics[8]);
		dealt(26, 4);
		nextDifficulty();
		assertEquals(2, CardGame.difficulty);
		dealt(0, 2);
	}

	@Test
	public void movesRunsAndSuits() {
		toMainMenu(0);
		CardGame.difficulty = 2;
		int[][] piles = new int[19][];
		for (int p = 0; p < 19; p++)
			piles[p] = p == 0 ? new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10} : new int[p < 9 || p == 11 ? 0 : 1];
		for (int p = 14; p < 19; p++)
			piles[p][0] = 7;
		piles[9] = new int[]{9, 6, 18, 17};
		piles[10][0] = 32;
		// Column 12 holds a face-down 0 under 51 down to 40, and the 39 on column 13 completes the
		// run.
		piles[12] = new int[13];
		for (int r = 1; r < 13; r++)
			piles[12][r] = 52 - r;
		piles[13][0] = 39;
		save(piles, new int[]{1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
		open();
		// No row is dealt while a column is empty.
		String before = board();
		key(FIRE);
		assertEquals(before, board());
		assertTrue(CardGame.blinkTimer > 0);
		// The 6 and 5 of suit 1 go onto a 7; the 7 of suit 0 under them does not go along.
		key(DOWN);
		tap(FIRE);
		tap(UP);
		// Up stops at two cards, since the 7 under them is of suit 0.
		assertEquals(2, CardGame.moveCount);
		move(9, 10);
		assertEquals("1[9, 6]0[32, 18, 17]", col(9) + col(10));
		// A 7 does not go onto a 2, and goes back when taken back.
		before = board();
		go(9);
		tap(FIRE);
		go(12);
		tap(FIRE);
		assertEquals(7, CardGame.state);
		key(UNDO);
		assertEquals(before, board());
		// Onto the empty column; a whole suit then goes off and the card under it turns over.
		move(10, 11);
		assertEquals("0[32]", col(10));
		before = board();
		move(13, 12);
		assertEquals(2, PyramidMode.nextSuitPile);
		// The regex keeps only the last card of pile 1, here 51.
		assertEquals("0[51]0[0]0[]", col(1).replaceAll("\\[.*, ", "[") + col(12) + col(13));
		// One undo takes the whole move back.
		tap(UNDO);
		// This waits for the board rather than one frame, since the undo need not end within it.
		until(4, before);
		assertEquals(1, PyramidMode.nextSuitPile);
	}

	/** Suits of 3 to king on eight columns, the 2s and two aces in the stock, six aces on two columns. */
	@Test
	public void winsAfterResume() {
		toMainMenu(0);
		CardGame.difficulty = 1;
		int[][] piles = new int[19][];
		for (int p = 0; p < 19; p++) {
			piles[p] = new int[p < 9 ? 0 : p < 17 ? 11 : 3];
			for (int k = 0; k < piles[p].length; k++)
				piles[p][k] = p < 17 ? 38 + p % 2 * 13 - k : p * 13 - 195;
		}
		piles[0] = new int[]{39, 26, 27, 40, 27, 40, 27, 40, 27, 40};
		save(piles, new int[]{0, 0, 0, 0, 0, 0, 0, 0, 2, 2});
		open();
		// The row puts 40 on column 9, 27 on column 10, and the aces 26 and 39 on columns 17 and
		// 18.
		key(FIRE);
		move(17, 10);
		move(18, 9);
		assertEquals(2, CardGame.columnFlags[17] >> 8);
		move(17, 12);
		assertEquals(1, CardGame.columnFlags[17] >> 8);
		assertEquals(4, PyramidMode.nextSuitPile);
	}

	public void winsAfterResumeAfterRestart() {
		toMainMenu(0);
		open();
		assertEquals(4, PyramidMode.nextSuitPile);
		assertArrayEquals(new int[]{0, 0, 12, 0, 12, 12, 12, 12, 2, 3}, Arrays.copyOfRange(CardGame.columnSizes, 9, 19));
		move(18, 11);
		move(17, 14);
		move(18, 13);
		move(17, 16);
		move(18, 15);
		waitForRoundEnd(4);
		assertEquals(2, CardGame.statistics[9]);
		assertEquals(0, CardGame.stateCache[400]);
	}
}
