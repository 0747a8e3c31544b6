/**
 * Spider with two packs: pile 0 is the stock, 1-8 take the completed suits and 9-18 are the ten
 * columns. Runs of one suit are built down on any card one rank higher or moved to an empty
 * column; a whole king-to-ace suit goes off to the next suit pile.
 */
public final class PyramidMode extends BaseSolver implements HintProvider {
	
	//// fields ////
	
	/** Next free suit pile, 1 to 8; 9 once all eight suits are off. */
	public static int nextSuitPile;
	
	
	//// overrides ////
	
	/* (non-Javadoc)
	 * @see BaseSolver#getPileCount()
	 */
	
	public final int getPileCount() {
		return 19;
	}
	
	/* (non-Javadoc)
	 * @see BaseSolver#getColumnCount()
	 */
	
	public final int getColumnCount() {
		return 19;
	}
	
	/** The stock and the suit piles keep fixed flags; only the ten columns save theirs. */
	
	public final int getSplitCount() {
		// Piles 0-8 keep fixed flags.
		return 9;
	}
	
	/* (non-Javadoc)
	 * @see BaseSolver#setup()
	 */
	
	public final void setup() {
		final int[] dealtCards = new int[19];
		final int[] maxCards = new int[19];
		final int[] pileFlags = new int[19];
		final int[] pileX = new int[19];
		final int[] pileY = new int[19];
		int i = 19;
		
		// Columns 9-18 sit 17 apart; the first four are dealt six cards and the rest five, all
		// face down but the top one. Flags 2 mark a fan, with the face-down count from bit 8 up.
		while (--i >= 9) {
			// Column 18 sits at x 4 + 9 * 17 = 157.
			pileX[i] = 4 + (i - 9) * 17;
			pileY[i] = 36;
			// 4 * 6 + 6 * 5 = 54 cards go to the columns and 50 to the stock, 104 in all.
			dealtCards[i] = i < 13 ? 6 : 5;
			maxCards[i] = 104;
			// Six cards leave five face down: (5 << 8) + 2 = 1282.
			pileFlags[i] = (dealtCards[i] - 1 << 8) + 2;
		}
		// The stock (a face-down card, 50 dealt) sits above the first column and the eight suit
		// piles above the last eight columns, as the game panel draws them.
		for (i = 9; --i >= 0;) {
			// Runs after the column loop, whose x it reads: the stock takes column 9's x, and suit
			// pile i that of column i + 10, so piles 1-8 stand over columns 11-18.
			pileX[i] = pileX[i == 0 ? 9 : i + 10];
			pileY[i] = 6;
			maxCards[i] = 13;
		}
		dealtCards[0] = maxCards[0] = 50;
		pileFlags[0] = 1;
		CardGame.variant = 4;
		nextSuitPile = 1;
		
		savedPile = previousPile = CardGame.currentPile = 9;
		downGap = 3;
		lastDownGap = 4;
		upGap = 10;
		CardGame.cardWidth = 16;
		CardGame.cardHeight = 24;
		CardGame.selectorHeight = 30;
		CardGame.selectorWidth = 22;
		// The marker points down at the middle of the top card.
		CardGame.markerOffsetX = 3;
		CardGame.markerOffsetY = 11;
		CardGame.backdropHeight = 202;
		CardGame.stripHeight = ResourceCache.getImage(155).getHeight();
		CardGame.cardFaceImages = CardGame.smallFaceImages;
		CardGame.cardSuitImages = CardGame.smallSuitImages;
		initLayout(19, pileFlags, dealtCards, maxCards, pileX, pileY);
	}
	
	/** Shuffles the 104 cards of the chosen suits and deals them. */
	
	public final void shuffleDeck() {
		final int[] cards = new int[104];
		// 1, 2 or 4 suits: suit 2 alone, suits 2 and 3, or all four, so that each card is there
		// eight, four or two times.
		final int suits = 1 << CardGame.difficulty;
		int i = 104;
		
		while (--i >= 0) {
			// With two suits, i = 40 gives 1 + (3 % 2) * 13 + 26 = 40, rank 1 of suit 3, and i =
			// 27 gives 27, rank 1 of suit 2.
			cards[i] = i % 13 + i / 13 % suits * 13 + (suits == 4 ? 0 : 26);
		}
		dealPiles(shuffle(cards));
	}
	
	/** Moves the selection to the stock, or takes one more card into the selected run. */
	
	public final void targetPrevious() {
		switch (CardGame.state) {
			case 1:
				// The stock can be selected only while it holds cards.
				if (CardGame.columnSizes[0] > 0)
					CardGame.currentPile = 0;
				break;
			case 2:
				if (CardGame.moveCount < runLength(CardGame.currentPile)) {
					++CardGame.moveCount;
					CardGame.refreshPile();
				}
			default:
		}
	}
	
	/** Moves the selection from the stock back to the columns, or leaves a card out of the run. */
	
	public final void targetNext() {
		switch (CardGame.state) {
			case 1:
				// previousPile is the last column selected at rest, kept up by tick.
				CardGame.currentPile = previousPile;
				break;
			case 2:
				if (CardGame.moveCount > 1) {
					--CardGame.moveCount;
					CardGame.refreshPile();
				}
			default:
		}
	}
	
	/* (non-Javadoc)
	 * @see BaseSolver#stepBackward()
	 */
	
	public final void stepBackward() {
		step(-1);
	}
	
	/* (non-Javadoc)
	 * @see BaseSolver#stepForward()
	 */
	
	public final void stepForward() {
		step(1);
	}
	
	/** Selects a pile to move from or to, deals a row, or lifts and drops the selected run. */
	
	public final void onClick() {
		final int pile = CardGame.currentPile;
		
		switch (CardGame.state) {
			case 1:
				if (pile == 0) {
					// A row is dealt only onto ten columns that all hold cards; otherwise the
					// empty ones flash.
					int i = 19;
					// Scans from column 18 down; i stays 9 or above only at an empty column.
					while (--i >= 9 && CardGame.columnSizes[i] > 0) {
					}
					if (i >= 9) {
						CardGame.blinkTimer = 33;
					} else if (CardGame.columnSizes[0] > 0) {
						startMove(12);
						return;
					}
				} else if (CardGame.columnSizes[pile] > 0) {
					// The whole run on top is selected; up and down change its length.
					CardGame.moveCount = runLength(pile);
					CardGame.state = 2;
					CardGame.refreshPile();
					App.playSound(4);
					return;
				}
				App.playSound(1);
				return;
			case 2:
				startMove(7);
				return;
			case 7:
				// The run goes back where it came from, onto an empty column, or onto a card one
				// rank higher of any suit.
				if (pile == CardGame.movingPile || CardGame.columnSizes[pile] == 0 ||
					CardGame.pileCards[pile][CardGame.columnSizes[pile] - 1] % 13 ==
						CardGame.movingCards[0] % 13 + 1) {
					startMove(8);
					return;
				}
				App.playSound(1);
			default:
		}
	}
	
	/* (non-Javadoc)
	 * @see BaseSolver#onIdle()
	 */
	
	public final void onIdle() {
	}
	
	/** Key 3 drops the selection or puts the lifted run back, and otherwise undoes a move. */
	
	public final void onKey(final int keyCode) {
		if (keyCode != 51)
			return;
		switch (CardGame.state) {
			case 1:
				undo();
				App.playSound(CardGame.state == 1 ? 1 : 2);
				return;
			case 2:
				CardGame.state = 1;
				CardGame.moveCount = 0;
				CardGame.refreshPile();
				break;
			case 7:
				CardGame.currentPile = CardGame.movingPile;
				startMove(8);
				break;
			default:
				return;
		}
		App.playSound(2);
	}
	
	/** The event to start special state changes.
	 * @param eventType 7 lift the selected run, 8 drop it on the selected pile, 9 turn over the
	 * selected column's top card, 12 deal a row from the stock or take the suit off the selected
	 * column.
	 */
	
	public final void startMove(final int eventType) {
		final int pile = CardGame.currentPile;
		
		switch (eventType) {
			case 7:
				CardGame.state = 7;
				CardGame.pickUpColumn(CardGame.moveCount);
				// The run floats three pixels up and glides for four frames to a new pile.
				CardGame.frameCount = 3;
				CardGame.yOffset = 4;
				// The run waits in place until the selection moves.
				CardGame.delayTicks = 0;
				App.playSound(4);
				return;
			
			// The glide goes on to the target pile and the run lands there; dropping it back on
			// its own column is no step.
			
			case 8:
				CardGame.state = 8;
				CardGame.frameCount = 0;
				if (pile != CardGame.movingPile)
					recordMove();
				return;
			
			case 9:
				CardGame.state = 9;
				CardGame.flipCard();
				return;
			
			case 12:
				CardGame.state = 12;
				CardGame.dragPos = -1;
				CardGame.frameCount = 3;
				CardGame.yOffset = CardGame.dragRange;
				// Each slot holds the drag count in the low byte, the pile left in the next byte
				// and the pile reached above: the stock gives one card to every column, a column
				// gives its top 13 cards, ace first, to the next suit pile.
				CardGame.pileCount = pile == 0 ? 10 : 13;
				// Stock slot 3 goes to column 12, as i + 9 is shifted as a whole; a suit off
				// column 14 to suit pile 2 gives dragRange + (14 << 8) + (2 << 16).
				for (int i = CardGame.pileCount; --i >= 0;)
					CardGame.slotFlags[i] = CardGame.dragRange + (pile == 0 ? i + 9 << 16
						: (pile << 8) + (nextSuitPile << 16));
				if (pile == 0) {
					// The selection stays on the stock when cards remain after this deal, else it
					// returns to the last column.
					savedPile = CardGame.columnSizes[0] > 10 ? 0 : previousPile;
					App.queueSound(6);
				} else {
					// This step comes straight after another: its board is saved first, so
					// that undo can go back to it.
					CardGame.saveState();
					App.playSound(3);
				}
				recordMove();
			default:
		}
	}
	
	/** The accept event responsible for finalizing state changes. */
	
	public final void finishState() {
		switch (CardGame.state) {
			case 8:
				CardGame.commitMove();
				savedPile = CardGame.currentPile;
				break;
			case 9:
				CardGame.pushCard();
				break;
			case 12:
				// The stock is pile 0, so a non-zero source byte means a suit went off a column.
				if ((CardGame.slotFlags[0] >> 8 & 0xff) != 0)
					++nextSuitPile;
				break;
			
			// A step taken back: its board comes back, and the steps that led to it follow until
			// the board is one the player left.
			
			case 14:
			case 19: {
				final int pile = CardGame.state == 14 ? CardGame.currentPile : -1;
				restoreBoard();
				if (pile >= 0) {
					CardGame.currentPile = pile;
					CardGame.syncDrop();
				}
				if (historySize > 0 && findPending() >= 0)
					undo();
				return;
			}
			default:
				return;
		}
		// The board goes idle once no step follows; the last suit off wins.
		CardGame.currentPile = savedPile;
		// Flips and suits waiting after a move run first; the board is saved only once none is
		// left.
		if (!startPending()) {
			if (nextSuitPile > 8)
				endGame(true);
			CardGame.saveState();
			CardGame.syncDrop();
			CardGame.state = 1;
		}
	}
	
	/** The event to update the game on a per-frame basis. */
	
	public final void tick() {
		switch (CardGame.state) {
			
			// Idle: a board resumed in the middle of a step finishes it first, or ends.
			
			case 1:
				// The stock is never kept as previousPile, so targetNext always leads back to a
				// column.
				if (CardGame.currentPile != 0)
					previousPile = CardGame.currentPile;
				savedPile = CardGame.currentPile;
				if (!startPending() && nextSuitPile > 8)
					endGame(true);
				break;
			
			case 7:
				if (CardGame.delayTicks > 0)
					--CardGame.delayTicks;
				break;
			
			case 8:
			case 14:
				if (--CardGame.delayTicks < 0)
					finishState();
				break;
			
			case 9:
				if (--CardGame.frameCount < 0)
					finishState();
				break;
			
			case 12:
			case 19:
				++CardGame.dragPos;
				CardGame.updateDragBack();
				CardGame.updateDragSlots();
				// Cards dragged back onto the stock are shown face down again.
				if (CardGame.state == 19)
					CardGame.drawBoardFrame();
				if ((CardGame.slotFlags[CardGame.pileCount - 1] & 0xff) == 0)
					finishState();
			default:
		}
	}
	
	
	//// rules ////
	
	/** Moves the selection left or right: over the stock and the columns when idle, over the
	 * columns while a run is lifted. A selected run is lifted first. */
	
	private void step(final int dir) {
		int count = 0;
		
		switch (CardGame.state) {
			case 1:
				// The stock is a stop only at rest and while it holds cards; carried runs move
				// over the columns alone.
				if (CardGame.columnSizes[0] > 0)
					candidates[count++] = 0;
				break;
			case 2:
				startMove(7);
			// Falls through from 2: the run is lifted, then the glide starts.
			case 7:
				// The glide starts where the run hovers now.
				CardGame.focusPile(CardGame.currentPile);
				CardGame.delayTicks = CardGame.yOffset;
				break;
			default:
				return;
		}
		for (int i = 9; i < 19; ++i)
			candidates[count++] = i;
		moveSelection(count, dir);
	}
	
	/** Counts the cards on top of a column that run down in one suit, face up.
	 * @param pile The column.
	 * @return The length of the run, 0 for an empty column.
	 */
	
	private static int runLength(final int pile) {
		final int size = CardGame.columnSizes[pile];
		final int[] cards = CardGame.pileCards[pile];
		int n = size > 0 ? 1 : 0;
		
		// Only face-up cards count, and only a card exactly one higher continues the run; with
		// cards numbered suit * 13 + rank that keeps to one suit, and stopping at a king keeps the
		// next suit's ace out. A face-up 30, 29, 28 on top gives 3.
		while (n < size - (CardGame.columnFlags[pile] >> 8) &&
			cards[size - n - 1] == cards[size - n] + 1 && cards[size - n] % 13 != 12)
			++n;
		return n;
	}
	
	/** Finds the step the board waits for after a move: a whole suit on top of a column, else a
	 * column whose top card is face down.
	 * @return The column, plus 100 for a card to turn, or -1 when there is none.
	 */
	
	private static int findPending() {
		int i = 8;
		
		// Whole suits go off before any card is turned.
		while (++i < 19)
			if (runLength(i) == 13)
				return i;
		// i is 19 here, so the columns are searched from 18 down.
		while (--i >= 9)
			if (CardGame.columnSizes[i] > 0 && CardGame.columnSizes[i] == CardGame.columnFlags[i] >> 8)
				return i + 100;
		return -1;
	}
	
	/** Starts the step the board waits for, if any.
	 * @return {@code true} if a step was started.
	 */
	
	private boolean startPending() {
		final int pile = findPending();
		
		if (pile < 0)
			return false;
		CardGame.currentPile = pile % 100;
		startMove(pile < 100 ? 12 : 9);
		return true;
	}
}
