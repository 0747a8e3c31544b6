/**
 * FreeCell: four free cells, four foundations built up by suit from the ace, and eight columns
 * built down in alternating colours. A card or an ordered run is picked up, framed, and put down
 * on another pile; cards no column needs any more go up to the foundations by themselves.
 */
public final class ReelMode extends BaseSolver implements HintProvider {
	
	//// fields ////
	
	/**
	 * One entry per free cell (0-3) and column (4-11 for piles 8-15): the cards the selection
	 * frame spans from the top of the pile in the high byte (the whole picked pile), the frame's
	 * animation count in the low byte (1 to 5 while it opens, 0 once open).
	 */
	public static int[] frameSpans = new int[12];
	/** True while a picked pile is framed. */
	public static boolean pileFramed;
	/** Pile the cards are picked from, -1 when none is picked. */
	private static int sourcePile = -1;
	/** Pile the picked cards go to. */
	private static int targetPile;
	/** Cards of the ordered run at the foot of the picked pile. */
	private static int runLength;
	/** Cards the next move takes. */
	private static int moveSize;
	/** The pile sizes, kept while the cards that go up by themselves are looked for. */
	private static final int[] sizes = new int[16];
	
	
	//// overrides ////
	
	/* (non-Javadoc)
	 * @see BaseSolver#getPileCount()
	 */
	
	public final int getPileCount() {
		return 16;
	}
	
	/* (non-Javadoc)
	 * @see BaseSolver#getColumnCount()
	 */
	
	public final int getColumnCount() {
		// Every pile keeps fixed flags, so getSplitCount is 16 as well and no flags are saved.
		return 16;
	}
	
	/* (non-Javadoc)
	 * @see BaseSolver#setup()
	 */
	
	public final void setup() {
		int i = -1;
		final int[] dealtCards = new int[16];
		final int[] maxCards = new int[16];
		final int[] pileFlags = new int[16];
		final int[] pileX = new int[16];
		final int[] pileY = new int[16];
		
		// Piles 0-3 are the free cells and 4-7 the foundations along the top, 8-15 the columns
		// below them, one column under each top pile.
		while (++i < 16) {
			// Piles i and i + 8 share an x: pile 3 and pile 11 both sit at 4 + 3 * 21 = 67.
			pileX[i] = 4 + (i & 7) * 21;
			pileY[i] = i < 8 ? 6 : 38;
			if (i > 7) {
				// Columns fan out face up; the first four are dealt seven cards, the others six.
				pileFlags[i] = 2;
				dealtCards[i] = i < 12 ? 7 : 6;
			}
			// A column holds at most its deal and a run down from a king on top of it.
			maxCards[i] = i < 4 ? 1 : i < 8 ? 13 : 19;
		}
		
		CardGame.variant = 1;
		clearFrames();
		sourcePile = -1;
		CardGame.currentPile = savedPile = previousPile = 8;
		downGap = lastDownGap = upGap = 11;
		CardGame.cardWidth = 20;
		CardGame.cardHeight = 28;
		CardGame.selectorHeight = 34;
		CardGame.selectorWidth = 26;
		// The marker sits on the middle of the selected card.
		CardGame.markerOffsetX = 5;
		CardGame.markerOffsetY = 10;
		CardGame.backdropHeight = 202;
		CardGame.stripHeight = ResourceCache.getImage(152).getHeight();
		CardGame.cardFaceImages = CardGame.largeFaceImages;
		CardGame.cardSuitImages = CardGame.largeSuitImages;
		initLayout(16, pileFlags, dealtCards, maxCards, pileX, pileY);
	}
	
	/** Shuffles the deck and deals it into the piles. */
	
	public final void shuffleDeck() {
		dealPiles(newDeck());
	}
	
	/** The event to update the game on a per-frame basis. */
	
	public final void tick() {
		switch (CardGame.state) {
			
			// Cards no column needs any more go up while the board is idle.
			
			case 1:
				// This runs on every idle tick. When nothing can go up, startMove(12) returns
				// without a change and the state stays 1.
				startMove(12);
				break;
			
			// The new selection frame opens out from 8 pixels inside the pile in four steps; the
			// marker inside it turns with yOffset.
			
			case 2:
				++CardGame.yOffset;
				int i = 12;
				
				// The low byte counts 1, 2, 3, 4, 5, then 0. It never reaches 6, so it never
				// carries into the span in the high byte.
				while (--i >= 0)
					if ((frameSpans[i] & 0xff) != 0)
						frameSpans[i] += (frameSpans[i] & 0xff) == 5 ? -5 : 1;
				break;
			
			case 7:
			case 14:
				// From the 4 set by startMove(7), the state ends on the fifth tick, when the count
				// drops to -1.
				if (--CardGame.delayTicks < 0)
					finishState();
				break;
			
			// Advance the drag of the cards until the last slot has landed.
			
			case 12:
			case 19:
				++CardGame.dragPos;
				CardGame.updateDragBack();
				CardGame.updateDragSlots();
				if ((CardGame.slotFlags[CardGame.pileCount - 1] & 0xff) == 0)
					finishState();
				break;
			default:
		}
	}
	
	/** Picks up the selected pile, or puts the picked cards down on it. */
	
	public final void onClick() {
		final int pile = CardGame.currentPile;
		
		switch (CardGame.state) {
			case 1:
				// Foundations give no cards back, and an empty pile has none to give.
				if (pile > 3 && pile < 8 || CardGame.columnSizes[pile] == 0) {
					App.playSound(1);
					return;
				}
				startMove(2);
				App.playSound(4);
				return;
			case 2:
				// The picked pile again puts the cards back.
				if (pile == sourcePile) {
					dropSelection();
					return;
				}
				// countFor also sets targetPile, which startMove(7) and finishState read.
				moveSize = countFor(pile);
				if (moveSize == 0) {
					App.playSound(1);
					return;
				}
				startMove(7);
				return;
			default:
		}
	}
	
	/** Performs idle tasks while the player does not interact with the U.I. */
	
	public final void onIdle() {
	}
	
	/** Processes the player's key presses to create menu events.
	 * @param keyCode The special code that indicates which key is pressed.
	 */
	
	public final void onKey(final int keyCode) {
		// Key 3 puts picked cards back, or undoes the last move while idle.
		if (keyCode != 51)
			return;
		if (CardGame.state == 2) {
			dropSelection();
			App.playSound(2);
			return;
		}
		if (CardGame.state != 1)
			return;
		undo();
		// A board restored at once, or nothing to undo, plays one sound, a take-back the other.
		App.playSound(CardGame.state == 1 ? 1 : 2);
	}
	
	/** The event to start special state changes.
	 * @param eventType The type of event to trigger.
	 */
	
	public final void startMove(final int eventType) {
		switch (eventType) {
			
			// Pick the selected pile up: it is framed while the cursor looks for a target.
			
			case 2:
				sourcePile = CardGame.currentPile;
				runLength = 1;
				// A free cell holds one card, so its run stays 1. Foundations never get here,
				// since onClick refuses them.
				if (sourcePile > 7) {
					final int[] cards = CardGame.pileCards[sourcePile];
					final int size = CardGame.columnSizes[sourcePile];
					
					// This walks up from the top card while each card fits on the one under it;
					// runLength < size keeps the lower index at 0 or more. For example, over 3♠ 9♥
					// 8♠ 7♥, 7♥ fits on 8♠ and 8♠ on 9♥, but 9♥ not on 3♠, so runLength ends at 3.
					while (runLength < size && follows(cards[size - runLength], cards[size - runLength - 1]))
						++runLength;
				}
				CardGame.state = 2;
				// The cursor frames one card wherever it goes.
				CardGame.moveCount = 1;
				CardGame.yOffset = 0;
				// Cells 0-3 keep their index and columns 8-15 take 4-11. Foundations 4-7 are never
				// picked, so no two piles share an entry.
				frameSpans[sourcePile < 4 ? sourcePile : sourcePile - 4] =
					(CardGame.columnSizes[sourcePile] << 8) + 1;
				pileFramed = true;
				return;
			
			// Slide moveSize cards from the picked pile onto the target.
			
			case 7:
				clearFrames();
				CardGame.state = 7;
				CardGame.hintsOn = false;
				CardGame.delayTicks = 4;
				CardGame.yOffset = 4;
				CardGame.frameCount = 0;
				// pickUpColumn works on currentPile, so currentPile must name the source first and
				// the target only afterwards.
				CardGame.currentPile = sourcePile;
				CardGame.moveCount = moveSize;
				CardGame.pickUpColumn(moveSize);
				CardGame.currentPile = targetPile;
				recordMove();
				if (targetPile > 3 && targetPile < 8)
					App.playSound(3);
				return;
			
			// Drag every card that no column needs any more to its foundation.
			
			case 12:
				int count = 0;
				boolean found = true;
				
				// The search plays cards up on the live piles so each pass sees the new foundation
				// tops. Only the sizes are put back afterwards, and the slots carry the moves.
				System.arraycopy(CardGame.columnSizes, 0, sizes, 0, 16);
				// Each card taken up may free another, so the piles are searched until none goes.
				while (found) {
					found = false;
					int pile = -1;
					
					while (++pile < 16) {
						// Foundations 4-7 are skipped, as they give no cards.
						if (pile == 4)
							pile = 8;
						final int size = CardGame.columnSizes[pile];
						
						if (size > 0) {
							final int card = CardGame.pileCards[pile][size - 1];
							final int to = foundationFor(card);
							
							if (to >= 0 && isSafe(card)) {
								// Slot: drag range in the low byte, source pile, then target pile.
								CardGame.slotFlags[count++] = CardGame.dragRange + (pile << 8) + (to << 16);
								CardGame.pileCards[to][CardGame.columnSizes[to]++] = card;
								--CardGame.columnSizes[pile];
								found = true;
							}
						}
					}
				}
				System.arraycopy(sizes, 0, CardGame.columnSizes, 0, 16);
				// When nothing can go up, the state and the sound stay as they were.
				if (count == 0)
					return;
				CardGame.state = 12;
				CardGame.autoPlay = true;
				CardGame.dragPos = -1;
				CardGame.pileCount = count;
				CardGame.frameCount = 3;
				CardGame.yOffset = CardGame.dragRange;
				savedPile = CardGame.currentPile;
				// Cards that go up straight after the deal are not the player's to take back.
				if (historySize > 0)
					recordMove();
				App.queueSound(3);
				return;
			default:
		}
	}
	
	/** The accept event responsible for finalizing state changes. */
	
	public final void finishState() {
		final int oldState = CardGame.state;
		
		switch (oldState) {
			
			// The slid cards land; the cursor stays with them unless they went up.
			
			case 7:
				CardGame.commitMove();
				CardGame.state = 1;
				CardGame.hintsOn = true;
				if (targetPile > 3 && targetPile < 8)
					CardGame.currentPile = sourcePile;
				sourcePile = -1;
				CardGame.redrawTable();
				break;
			
			// The dragged cards have landed; the cursor goes back where it was.
			
			case 12:
			case 19:
				CardGame.state = 1;
				CardGame.autoPlay = false;
				CardGame.moveCount = 0;
				CardGame.currentPile = savedPile;
				// Taking back the cards that went up by themselves takes back the move that
				// sent them.
				if (oldState == 19 && historySize > 0 && history[historySize] == 14) {
					undo();
					return;
				}
				break;
			
			case 14:
				restoreBoard();
				break;
			default:
				return;
		}
		CardGame.syncDrop();
		// Only a move or cards going up can win or block the game; states 14 and 19 are not
		// checked.
		if (oldState == 7 || oldState == 12) {
			// The game is won once all 52 cards are on the four foundations.
			if (CardGame.columnSizes[4] + CardGame.columnSizes[5] + CardGame.columnSizes[6] +
				CardGame.columnSizes[7] == 52)
				endGame(true);
			else if (hasNoMoves())
				endGame(false);
		}
		CardGame.saveState();
	}
	
	/** Moves the selection from the columns up to the free cells and foundations. */
	
	public final void targetPrevious() {
		// Column 8 + k lies under top pile k, so the two rows are 8 apart.
		if ((CardGame.state == 1 || CardGame.state == 2) && CardGame.currentPile > 7)
			CardGame.currentPile -= 8;
	}
	
	/** Moves the selection from the free cells and foundations down to the columns. */
	
	public final void targetNext() {
		if ((CardGame.state == 1 || CardGame.state == 2) && CardGame.currentPile < 8)
			CardGame.currentPile += 8;
	}
	
	/** Moves the selection to the previous pile of its row. */
	
	public final void stepBackward() {
		stepRow(-1);
	}
	
	/** Moves the selection to the next pile of its row. */
	
	public final void stepForward() {
		stepRow(1);
	}
	
	
	//// rules ////
	
	/** Moves the selection dir piles along its row, wrapping around. */
	
	private void stepRow(final int dir) {
		if (CardGame.state != 1 && CardGame.state != 2)
			return;
		int i = 8;
		
		while (--i >= 0)
			candidates[i] = (CardGame.currentPile & 8) + i;
		moveSelection(8, dir);
	}
	
	/** Tests whether a card may lie on another in a column: one rank lower, the other colour. */
	
	private static boolean follows(final int card, final int under) {
		// A card is suit * 13 + rank with the ace as 0, and suits of opposite parity have opposite
		// colours. For example, 7♥ (19) lies on 8♠ (7): ranks 6 and 7, suits 1 and 0.
		return under % 13 == card % 13 + 1 && ((card / 13 ^ under / 13) & 1) == 1;
	}
	
	/** Finds the foundation that takes the card next.
	 * @return The foundation pile, or -1 if none does.
	 */
	
	private static int foundationFor(final int card) {
		int pile = 3;
		
		while (++pile < 8) {
			final int size = CardGame.columnSizes[pile];
			
			// An ace starts any empty foundation; a foundation takes its suit's next rank.
			if (size == 0 ? card % 13 == 0 : card % 13 != 0 && CardGame.pileCards[pile][size - 1] == card - 1)
				return pile;
		}
		return -1;
	}
	
	/** Tests whether no column can need the card any more: aces and twos always, other cards
	 * once both suits of the other colour are up to one rank below them.
	 */
	
	private static boolean isSafe(final int card) {
		final int rank = card % 13;
		
		// (suit + 1) & 3 and (suit + 3) & 3 are the two suits of the other parity. built counts
		// the ace as 1, so built >= rank means built up to one rank below. For example, 5♥ (rank
		// 4) needs both black suits up to their 4.
		return rank < 2 || built((card / 13 + 1) & 3) >= rank && built((card / 13 + 3) & 3) >= rank;
	}
	
	/** Counts the cards of a suit on the foundations. */
	
	private static int built(final int suit) {
		int pile = 3;
		
		while (++pile < 8)
			if (CardGame.columnSizes[pile] > 0 && CardGame.pileCards[pile][0] / 13 == suit)
				return CardGame.columnSizes[pile];
		return 0;
	}
	
	/** Counts the picked cards that may go onto a pile, and sets the pile they go to.
	 * @param pile The pile chosen as target.
	 * @return The card count, or 0 if the rules refuse the move.
	 */
	
	private static int countFor(final int pile) {
		final int[] cards = CardGame.pileCards[sourcePile];
		final int size = CardGame.columnSizes[sourcePile];
		
		targetPile = pile;
		// A free cell takes one card when empty.
		if (pile < 4)
			return CardGame.columnSizes[pile] == 0 ? 1 : 0;
		// Any foundation stands for the one that takes the card.
		if (pile < 8)
			return (targetPile = foundationFor(cards[size - 1])) < 0 ? 0 : 1;
		// A run moves through the free cells and the other empty columns: one card more than the
		// free cells, doubled for each empty column.
		int limit = 1;
		int i = -1;
		
		// Empty foundations add nothing, and the target column does not count, since it will hold
		// the run. For example, two empty cells and one other empty column give (1 + 2) * 2 = 6.
		while (++i < 16) {
			if (CardGame.columnSizes[i] == 0) {
				if (i < 4)
					++limit;
				else if (i > 7 && i != pile)
					limit <<= 1;
			}
		}
		// An empty target takes as much of the run as the limit allows.
		if (CardGame.columnSizes[pile] == 0)
			return Math.min(runLength, limit);
		i = 0;
		// Only the card that fits the target's top can lead the move, so a run longer than the
		// limit is refused, not cut short.
		while (++i <= runLength)
			if (follows(cards[size - i], CardGame.pileCards[pile][CardGame.columnSizes[pile] - 1]))
				return i <= limit ? i : 0;
		return 0;
	}
	
	/** Tests whether the player can still move a card.
	 * @return {@code true} if no card can move, {@code false} if one can.
	 */
	
	private static boolean hasNoMoves() {
		int pile = -1;
		
		// A full free cell takes nothing, so only empty piles, foundations and column tops can
		// offer a move.
		while (++pile < 16) {
			if (pile == 4)
				pile = 8;
			final int size = CardGame.columnSizes[pile];
			
			// An empty cell or column takes any card.
			if (size == 0)
				return false;
			final int card = CardGame.pileCards[pile][size - 1];
			
			if (foundationFor(card) >= 0)
				return false;
			int to = 7;
			
			while (++to < 16)
				if (CardGame.columnSizes[to] > 0 &&
					follows(card, CardGame.pileCards[to][CardGame.columnSizes[to] - 1]))
					return false;
		}
		return true;
	}
	
	/** Puts the picked cards back and returns to idle. */
	
	private static void dropSelection() {
		clearFrames();
		sourcePile = -1;
		CardGame.state = 1;
		CardGame.moveCount = 0;
		CardGame.redrawTable();
		CardGame.syncDrop();
	}
	
	/** Takes the selection frames away. */
	
	private static void clearFrames() {
		int i = 12;
		
		while (--i >= 0)
			frameSpans[i] = 0;
		pileFramed = false;
	}
}
