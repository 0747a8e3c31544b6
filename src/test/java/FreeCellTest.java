import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/** FreeCell (game panel entry 2) played with keys from the program's start. */
@RunWith(OnPhone.class)
public class FreeCellTest extends Phone {

	static final int UNDO = 51;

	/** A card by name: rank A23456789TJQK, suit S H C D (spades and clubs black). */
	static int c(String name) {
		// For example, 5♦ is 3 * 13 + 4 = 43 and 7♥ is 13 + 6 = 19.
		return "SHCD".indexOf(name.charAt(1)) * 13 + "A23456789TJQK".indexOf(name.charAt(0));
	}

	/** Piles 0-15 ending in the cards given (a foundation: its suit from the ace up to the card
	 * given); the cards left over fill them from the bottom up to the sizes given. */
	static int[][] deal(String[] tops, int[] sizes) {
		boolean[] used = new boolean[52];
		int[][] piles = new int[16][];
		int[] below = new int[16];
		for (int p = 0; p < 16; p++) {
			String[] t = tops[p].isEmpty() ? new String[0] : tops[p].split(" ");
			// A foundation given J♠ holds 11 cards, ace to jack.
			int up = p > 3 && p < 8 && t.length > 0 ? c(t[0]) % 13 + 1 : t.length;
			piles[p] = new int[Math.max(sizes[p], up)];
			below[p] = piles[p].length - up;
			for (int k = 0; k < up; k++)
				used[piles[p][below[p] + k] = up > t.length ? c(t[0]) - up + 1 + k : c(t[k])] = true;
		}
		// Leftover cards go in from the lowest unused number, pile by pile.
		for (int p = 0, next = 0; p < 16; p++)
			for (int k = 0; k < below[p]; k++) {
				while (used[next])
					next++;
				used[piles[p][k] = next] = true;
			}
		return piles;
	}

	/** From the start of the program: the saved game given (if any), New game, FreeCell. */
	static void open(int[][] piles) {
		toMainMenu(0);
		if (piles != null)
			save(1, 8, 16, piles, null);
		choose(2);
		press(FIRE);
		idle();
		assertSame(CardGame.reelMode, CardGame.mode);
	}

	/** Waits until the board stays idle or picked for a while (cards may go up on their own). */
	static void idle() {
		Until ready = new Until() {
			public boolean holds() {
				return BaseSolver.boardReady && (CardGame.state == 1 || CardGame.state == 2);
			}
		};
		do {
			// Ready may hold and then cards go up on their own, so it must still hold 150 ms
			// later.
			waitFor(ready, 20000);
			sleep(150);
		} while (!ready.holds());
	}

	static void keys(int... codes) {
		for (int code : codes) {
			press(code);
			idle();
		}
	}

	static String pile(int p) {
		return Arrays.toString(Arrays.copyOf(CardGame.pileCards[p], CardGame.columnSizes[p]));
	}

	static String board() {
		String b = "";
		for (int p = 0; p < 16; p++)
			b += pile(p);
		return b;
	}

	/** Two full cells; 5♦ covers 2♠, a run 9♥ 8♠ 7♥ covers 3♠ and fits on T♣; 6♣ waits. */
	static int[][] play() {
		return deal(new String[]{"QS", "QH", "", "", "AS", "", "", "",
			"3S 9H 8S 7H", "TC", "KH 2S 5D", "6C", "", "", "", ""},
			new int[]{1, 1, 0, 0, 1, 0, 0, 0, 7, 7, 7, 7, 6, 6, 6, 3});
	}

	@Test
	public void dealsAFreshGame() {
		open(null);
		assertEquals(1, CardGame.variant);
		boolean[] seen = new boolean[52];
		int count = 0;
		for (int p = 0; p < 16; p++)
			for (int k = 0; k < CardGame.columnSizes[p]; k++, count++)
				seen[CardGame.pileCards[p][k]] = true;
		assertEquals(52, count);
		for (int card = 0; card < 52; card++)
			assertTrue(seen[card]);
		assertEquals("[][][][]", pile(0) + pile(1) + pile(2) + pile(3));
		assertEquals(2, CardGame.stateCache[100]);
		assertEquals(1, CardGame.statistics[2]);
	}

	@Test
	public void movesThroughCellsColumnsAndFoundations() {
		open(play());
		// 5♦ to a free cell: 2♠ goes up by itself; then 5♦ from the cell onto 6♣.
		keys(RIGHT, RIGHT, FIRE, UP, FIRE);
		assertEquals("[" + c("5D") + "]", pile(2));
		assertEquals(c("KH"), CardGame.pileCards[10][CardGame.columnSizes[10] - 1]);
		assertEquals("[0, 1]", pile(4));
		keys(FIRE, DOWN, RIGHT, FIRE);
		assertEquals("[]", pile(2));
		assertEquals(c("5D"), CardGame.pileCards[11][7]);
		// The run of three onto T♣ through the two free cells, then 3♠ up by hand.
		keys(LEFT, LEFT, LEFT, FIRE, RIGHT, FIRE);
		assertEquals(10, CardGame.columnSizes[9]);
		assertEquals(c("7H"), CardGame.pileCards[9][9]);
		assertEquals(c("3S"), CardGame.pileCards[8][3]);
		// 3♠ is not safe while no red card is up, so it goes by hand. Five RIGHTs from cell 0 stop
		// on foundation 5, which stands for pile 4, and the cursor returns to pile 8.
		keys(LEFT, FIRE, UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
		assertEquals("[0, 1, 2]", pile(4));
		assertEquals(3, CardGame.columnSizes[8]);
		assertEquals(8, CardGame.currentPile);
	}

	@Test
	public void refusesMovesAgainstTheRules() {
		// Three full cells: two cards move at most, so the run of three may not go onto T♣.
		int[][] piles = play();
		// A third full cell brings the limit down to two cards.
		piles[2] = new int[]{piles[15][2]};
		piles[15] = Arrays.copyOf(piles[15], 2);
		open(piles);
		String start = board();
		keys(UP, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, LEFT, FIRE); // a foundation, an empty cell
		assertEquals(1, CardGame.state);
		keys(DOWN, LEFT, LEFT, LEFT, FIRE, RIGHT, FIRE); // the run
		assertEquals(2, CardGame.state);
		keys(RIGHT, FIRE, UP, FIRE, RIGHT, RIGHT, RIGHT, RIGHT, FIRE); // onto 5♦, a full cell, up
		assertEquals(start, board());
		// Undo with cards picked only puts them back.
		keys(UNDO);
		assertEquals(1, CardGame.state);
		assertEquals(start, board());
	}

	/** 48 cards up; K♠ covers Q♥ and K♥ covers Q♠. */
	static int[][] ending() {
		// 11 + 11 + 13 + 13 = 48 cards are up.
		return deal(new String[]{"", "", "", "", "JS", "JH", "KC", "KD", "QH KS", "QS KH",
			"", "", "", "", "", ""}, new int[16]);
	}

	@Test
	public void undoesSavesAndWins() {
		open(ending());
		String start = board();
		// K♠ to a cell lets Q♥ go up; undo takes both back.
		keys(FIRE, UP, FIRE);
		assertEquals("[" + c("KS") + "]", pile(0));
		assertEquals(12, CardGame.columnSizes[5]);
		keys(UNDO);
		assertEquals(start, board());
		assertEquals(8, CardGame.currentPile);
		// The move is made again, so the board saved after it holds K♠ in a cell.
		keys(FIRE, UP, FIRE);
	}

	public void undoesSavesAndWinsAfterRestart() {
		open(null);
		// This reads the board left behind by undoesSavesAndWins.
		assertEquals("[" + c("KS") + "]", pile(0));
		assertEquals("[][" + c("QS") + ", " + c("KH") + "]", pile(8) + pile(9));
		// K♥ up by hand lets Q♠, then K♠, go up: the game is won.
		keys(DOWN, RIGHT, FIRE, UP, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
		waitForRoundEnd(1);
		assertTrue(CardGame.roundWon);
		assertEquals(1, CardGame.statistics[3]);
		assertEquals(0, CardGame.stateCache[100]);
	}
}
