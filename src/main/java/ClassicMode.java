/**
 * Golf: seven columns of five face-up cards, a stock and a waste pile. A column's top card goes
 * onto the waste when its rank is one above or one below the waste card's, with no wrapping
 * between king and ace; the stock turns one card at a time onto the waste and is not redealt.
 * The game is won when the columns are empty and lost when the stock is empty and no column card
 * fits.
 */
public final class ClassicMode extends BaseSolver implements HintProvider {
	
	//// overrides ////
	
	/* (non-Javadoc)
	 * @see BaseSolver#getPileCount()
	 */
	
	public final int getPileCount() {
		// Stock, waste and seven columns.
		return 9;
	}
	
	/* (non-Javadoc)
	 * @see BaseSolver#getColumnCount()
	 */
	
	public final int getColumnCount() {
		// All flags are fixed, so the split count is 9 too and no flags are saved, as the game
		// panel's preview reads the slot.
		return 9;
	}
	
	/* (non-Javadoc)
	 * @see BaseSolver#setup()
	 */
	
	public final void setup() {
		int i = -1;
		final int[] dealtCards = new int[9];
		final int[] maxCards = new int[9];
		final int[] pileFlags = new int[9];
		final int[] pileX = new int[9];
		final int[] pileY = new int[9];
		
		// Pile 0 is the stock, 1 the waste and 2-8 the columns, each dealt five cards and fanned
		// with no card face down (flags 2); the stock shows a back (1), the waste its top card (0).
		while (++i < 9) {
			// 17 in the stock, 0 in the waste and 7 × 5 in the columns make the 52 cards.
			dealtCards[i] = i == 0 ? 17 : i == 1 ? 0 : 5;
			// The waste can hold the whole deck, which the ending animation reads.
			maxCards[i] = i < 2 ? 52 : 5;
			pileFlags[i] = i == 0 ? 1 : i == 1 ? 0 : 2;
			// Columns 24 apart, centred on the 176-pixel table; stock and waste sit above the first
			// two columns.
			pileX[i] = 6 + 24 * (i < 2 ? i : i - 2);
			pileY[i] = i < 2 ? 6 : 44;
		}
		
		CardGame.variant = 2;
		downGap = lastDownGap = upGap = 15;
		// Selection starts on the stock, since the waste is empty until a card is turned.
		CardGame.currentPile = 0;
		previousPile = 2;
		CardGame.selectorHeight = 34;
		CardGame.selectorWidth = 26;
		// The marker sits over the suit, which does not count in this game, and leaves the rank
		// in sight.
		CardGame.markerOffsetX = 10;
		CardGame.markerOffsetY = -1;
		CardGame.cardHeight = 28;
		CardGame.cardWidth = 20;
		CardGame.backdropHeight = 202;
		CardGame.cardFaceImages = CardGame.largeFaceImages;
		CardGame.cardSuitImages = CardGame.largeSuitImages;
		initLayout(9, pileFlags, dealtCards, maxCards, pileX, pileY);
	}
	
	/** Tests whether a card may go onto the waste: its rank must be next to the waste card's.
	 * @param card The card to test.
	 * @return {@code true} if the card fits, {@code false} if not or the waste is empty.
	 */
	
	private static boolean fits(final int card) {
		if (CardGame.columnSizes[1] == 0)
			return false;
		// Rank is card % 13. For example, a waste card 5 (rank 5) and card 17 (rank 4) give 1, so
		// the card fits.
		final int rankDiff = CardGame.pileCards[1][CardGame.columnSizes[1] - 1] % 13 - card % 13;
		
		// Ace (0) and king (12) differ by 12, so they never fit each other.
		return rankDiff == 1 || rankDiff == -1;
	}
	
	/** Collects the stock, while it has cards, and the non-empty columns into the candidates.
	 * @param columnsOnly Whether the stock is left out.
	 * @return The number of candidates.
	 */
	
	private static int findPiles(final boolean columnsOnly) {
		int count = 0;
		// Starts at 1 so the loop covers the columns 2-8.
		int i = 1;
		
		if (!columnsOnly && CardGame.columnSizes[0] > 0)
			candidates[count++] = 0;
		while (++i < 9)
			if (CardGame.columnSizes[i] > 0)
				candidates[count++] = i;
		return count;
	}
	
	/** Moves the selection from the columns to the stock. */
	
	public final void targetPrevious() {
		// Only while idle, only from a column, and only while the stock still has cards to turn.
		if (CardGame.state != 1 || CardGame.currentPile < 2 ||
			CardGame.columnSizes[0] == 0)
			return;
		previousPile = CardGame.currentPile;
		CardGame.currentPile = 0;
	}
	
	/** Moves the selection from the stock to the column it last left. */
	
	public final void targetNext() {
		if (CardGame.state != 1 || CardGame.currentPile >= 2)
			return;
		CardGame.currentPile = previousPile;
		// The column left earlier may have been emptied since, so a usable one is chosen.
		chooseTarget();
	}
	
	/** Moves the selection to the previous selectable pile. */
	
	public final void stepBackward() {
		if (CardGame.state == 1)
			moveSelection(findPiles(false), -1);
	}
	
	/** Moves the selection to the next selectable pile. */
	
	public final void stepForward() {
		if (CardGame.state == 1)
			moveSelection(findPiles(false), 1);
	}
	
	/** Handles the select action: turns a stock card, or moves a fitting column card. */
	
	public final void onClick() {
		if (CardGame.state != 1)
			return;
		final int pile = CardGame.currentPile;
		
		if (pile == 0 && CardGame.columnSizes[0] > 0) {
			startMove(4);
			return;
		}
		if (pile > 1 && CardGame.columnSizes[pile] > 0 &&
			fits(CardGame.pileCards[pile][CardGame.columnSizes[pile] - 1])) {
			startMove(8);
			App.playSound(3);
			return;
		}
		// An empty stock, an empty waste or a rank that does not fit: the board stays as it was.
		App.playSound(1);
	}
	
	/** Performs idle tasks while the player does not interact with the U.I. */
	
	public final void onIdle() {
	}
	
	/** Processes the player's key presses to create menu events.
	 * @param keyCode The special code that indicates which key is pressed.
	 */
	
	public final void onKey(final int keyCode) {
		// Key 3 takes back the last step while idle; with nothing to take back it is refused.
		if (keyCode != 51 || CardGame.state != 1)
			return;
		if (historySize == 0) {
			App.playSound(1);
			return;
		}
		undo();
		App.playSound(2);
	}
	
	/** The event to start special state changes.
	 * @param eventType The type of event to trigger.
	 */
	
	public final void startMove(final int eventType) {
		switch (eventType) {
			
			// Turn the top stock card onto the waste.
			
			case 4:
				CardGame.state = 4;
				CardGame.movingPile = 0;
				CardGame.currentPile = 1;
				// Pops the stock's top card; the finish of state 4 pushes it onto the waste.
				CardGame.movingCards[1] =
					CardGame.pileCards[0][--CardGame.columnSizes[0]];
				CardGame.frameCount = 5;
				// Called after state is set, because recordMove maps state 4 to the take-back
				// state 17. The board it stores comes from the last saveState, so the pop above
				// does not affect it.
				recordMove();
				CardGame.drawBoardFrame();
				App.queueSound(3);
				return;
			
			// Slide the selected column's top card onto the waste.
			
			case 8:
				CardGame.state = 8;
				CardGame.hintsOn = false;
				CardGame.delayTicks = 4;
				CardGame.yOffset = 4;
				CardGame.frameCount = 0;
				CardGame.moveCount = 1;
				// The column is kept in xOffset to be selected again; undo reads it from the move.
				CardGame.xOffset = CardGame.currentPile;
				// Undo slides the card from move[1], the waste, back to move[0].
				CardGame.pickUpColumn(1);
				CardGame.currentPile = 1;
				recordMove();
				return;
			
			// Take the turned card from the waste back to the stock.
			
			case 17:
				// No recordMove here: a take-back is never itself recorded, so it cannot be
				// undone.
				CardGame.state = 17;
				CardGame.movingPile = 0;
				CardGame.currentPile = 1;
				CardGame.movingCards[1] = CardGame.pileCards[1][--CardGame.columnSizes[1]];
				CardGame.frameCount = 0;
				CardGame.drawBoardFrame();
			default:
		}
	}
	
	/** The accept event responsible for finalizing state changes. */
	
	public final void finishState() {
		final int oldState = CardGame.state;
		int i;
		
		switch (CardGame.state) {
			
			// The turned stock card lands on the waste; the selection stays on the stock while it
			// has cards.
			
			case 4:
				CardGame.state = 1;
				// Pushes the card popped in startMove onto the top of the waste.
				CardGame.pileCards[1][++CardGame.columnSizes[1] - 1] = CardGame.movingCards[1];
				CardGame.currentPile = 0;
				CardGame.drawBoardFrame();
				chooseTarget();
				break;
			
			// The column card lands on the waste; its column is selected again, or the nearest
			// one left.
			
			case 8:
				CardGame.commitMove();
				CardGame.state = 1;
				CardGame.currentPile = CardGame.xOffset;
				chooseTarget();
				break;
			
			// The card slid back to its column: the board before the step comes back, with the
			// column selected.
			
			case 14:
				// restoreBoard reloads the whole board, so the column is held in i and selected
				// again afterwards.
				i = CardGame.currentPile;
				restoreBoard();
				CardGame.currentPile = i;
				CardGame.syncDrop();
				break;
			
			// The card is back on the stock.
			
			case 17:
				restoreBoard();
			default:
		}
		// The end checks and the save run only on a return to idle, once per step.
		if (CardGame.state == 1 && oldState != 1) {
			i = findPiles(true);
			
			// Cleared columns win: the rest of the stock is turned onto the waste, which the
			// ending animation reads as the whole deck.
			if (i == 0) {
				// The waste's capacity of 52 lets it take the rest of the stock.
				while (CardGame.columnSizes[0] > 0)
					CardGame.pileCards[1][CardGame.columnSizes[1]++] =
						CardGame.pileCards[0][--CardGame.columnSizes[0]];
				CardGame.redrawTable();
				endGame(true);
			} else if (CardGame.columnSizes[0] == 0) {
				// With the stock used up, the game is lost unless a column card fits.
				while (--i >= 0 &&
					!fits(CardGame.pileCards[candidates[i]][CardGame.columnSizes[candidates[i]] - 1])) {
				}
				if (i < 0)
					endGame(false);
			}
			// Saved on every return to idle, so that the slot holds the board before the next step.
			CardGame.saveState();
		}
	}
	
	/** Shuffles the deck and deals it into the columns and the stock. */
	
	public final void shuffleDeck() {
		dealPiles(newDeck());
	}
	
	/** The event to update the game on a per-frame basis. */
	
	public final void tick() {
		switch (CardGame.state) {
			
			// Count down the animation, then finish the state.
			
			case 4:
				// State 4 counts down from the 5 set in startMove.
				if (--CardGame.frameCount <= 0)
					finishState();
				break;
			
			case 8:
			case 14:
				// delayTicks starts at 4, so the step finishes on the fifth tick.
				if (--CardGame.delayTicks < 0)
					finishState();
				break;
			
			case 17:
				// State 17 counts up from 0 and finishes on the sixth tick.
				if (++CardGame.frameCount == 6)
					finishState();
			default:
		}
	}
	
	/** Moves the selection to a usable pile when the selected one is empty. */
	
	private void chooseTarget() {
		int pile = CardGame.currentPile;
		
		if (CardGame.columnSizes[pile] == 0) {
			// An empty stock gives way to the column last left.
			if (pile == 0)
				CardGame.currentPile = pile = previousPile;
			int i = findPiles(true);
			
			// The first column at or after the empty one, else the last column before it.
			if (i > 0)
				CardGame.currentPile = candidates[i - 1];
			// The candidates are in ascending order, so this loop ends on the smallest column at
			// or above pile. For example, with pile 5 empty and candidates 2, 3, 6, 8, it selects
			// 6. When no candidate is at or above pile, the largest one below it is kept. When no
			// column is left, the selection does not change here.
			while (--i >= 0 && candidates[i] >= pile)
				CardGame.currentPile = candidates[i];
		}
		CardGame.syncDrop();
	}
}
