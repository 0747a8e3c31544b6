import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Main menu → Help: the pages and the play-back levels of each game. */
@RunWith(OnPhone.class)
public class HelpTest extends Phone {

	/** Help, then the help panel's cursor moved to page. */
	private static void page(int page) {
		// Three rows down from the main menu's top entry is Help, whose panel is menus[9].
		press(DOWN, 3);
		press(FIRE);
		waitForMenu(9);
		slideTo(page);
		assertEquals(page, MenuScreen.cursor);
	}

	/** The sizes of all piles, to see a move happen. */
	private static String board() {
		StringBuffer b = new StringBuffer();
		// One size per pile, e.g. "24,0,3,": any move changes some size and so the string.
		for (int i = 0; i < CardGame.columnCount; i++)
			b.append(CardGame.columnSizes[i]).append(',');
		return b.toString();
	}

	@Test
	public void sixPagesCycleAndBackReturns() {
		toMainMenu(0);
		page(5);
		assertEquals(7, MenuScreen.labelId);
		// Left from the last page wraps round to page 0; the sleep lets the slide end before the
		// cursor is read.
		press(LEFT);
		sleep(400);
		assertEquals(0, MenuScreen.cursor);
		assertEquals(2, MenuScreen.labelId);
		press(SOFT_RIGHT);
		waitForMenu(2);
	}

	@Test
	public void everyGamePlaysItsLevelsBack() {
		toMainMenu(0);
		for (int game = 0; game < 5; game++) {
			page(game);
			press(FIRE);
			waitFor(new Until() {
				public boolean holds() {
					return GameCanvas.state == -3 && CardGame.phase == 3 && CardGame.levelIndex == 0;
				}
			}, 20000);
			// Taken only after play-back is at level 0, so a later difference can only be a move
			// made by the play-back itself.
			final String start = board();
			waitFor(new Until() {
				public boolean holds() {
					return !start.equals(board());
				}
			}, 20000);
			// back leaves play mode for the main menu
			press(SOFT_RIGHT);
			waitForMenu(2);
		}
		// play mode saves nothing and counts nothing
		for (int i = 0; i < 10; i++)
			assertEquals(0, CardGame.statistics[i]);
		// A variant's saved game starts at stateCache[variant * 100]; 0 there means nothing is
		// saved.
		for (int v = 0; v < 5; v++)
			assertEquals(0, CardGame.stateCache[v * 100]);
	}

	@Test
	public void leftAndRightChangeTheLevel() {
		toMainMenu(0);
		page(3);
		press(FIRE);
		waitFor(new Until() {
			public boolean holds() {
				return CardGame.phase == 3 && CardGame.levelIndex == 0;
			}
		}, 20000);
		// State 1 is also what waitForIdle asks for: the new level's board is at rest.
		press(RIGHT);
		waitFor(new Until() {
			public boolean holds() {
				return CardGame.phase == 3 && CardGame.levelIndex == 1 && CardGame.state == 1;
			}
		}, 10000);
		assertTrue(CardGame.inPlay);
		press(LEFT);
		waitFor(new Until() {
			public boolean holds() {
				return CardGame.phase == 3 && CardGame.levelIndex == 0 && CardGame.state == 1;
			}
		}, 10000);
		// after the last level the program goes back to the main menu by itself
		press(RIGHT);
		waitForMenu(2);
	}
}
