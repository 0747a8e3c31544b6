/**
 * Klondike: a stock, a waste shown as a fan of up to three cards (piles 1-3, pile 1 holding the
 * rest), four foundations built up by suit from the ace, and seven columns built down in
 * alternating colours, where only a king or a run from a king fills an empty column. The stock
 * turns one card at a time, or three with the game panel's draw-three option; the waste turns back over
 * without limit, or twice with the three-passes option. Once the stock and waste are used up and no card is face
 * down, the remaining cards go to the foundations by themselves.
 */
public final class FreeMode extends BaseSolver implements HintProvider {
	
	//// fields ////
	
	/** Turn-overs of the waste left with three passes; saved in the pile word. */
	public static int redealsLeft;
	/** Stock cards still to be turned in the current draw. */
	private int drawLeft;
	/** Cards turned so far in the current draw; the last one or two are spread over piles 2-3. */
	private int drawn;
	
	
	//// overrides ////
	
	/* (non-Javadoc)
	 * @see BaseSolver#getPileCount()
	 */
	
	public final int getPileCount() {
		// Stock, three waste piles, four foundations and seven columns.
		return 15;
	}
	
	/* (non-Javadoc)
	 * @see BaseSolver#getColumnCount()
	 */
	
	public final int getColumnCount() {
		return 15;
	}
	
	/** Only the columns save their flags, which hold their face-down counts. */
	
	public final int getSplitCount() {
		// Piles 8 and up are the columns.
		return 8;
	}
	
	/* (non-Javadoc)
	 * @see BaseSolver#setup()
	 */
	
	public final void setup() {
		int i = -1;
		final int[] dealtCards = new int[15];
		final int[] maxCards = new int[15];
		final int[] pileFlags = new int[15];
		final int[] pileX = new int[15];
		final int[] pileY = new int[15];
		
		while (++i < 15) {
			// Column i - 8 is dealt i - 7 cards, all but the last face down; the stock gets the
			// other 24.
			dealtCards[i] = i == 0 ? 24 : i < 8 ? 0 : i - 7;
			// A column holds its face-down cards and a run from a king to an ace.
			maxCards[i] = i < 2 ? 24 : i < 4 ? 1 : i < 8 ? 13 : 20;
			// Bits 8 and up of a column's flags count its face-down cards, so pile 14 gets 2 + (6
			// << 8) = 1538; the shift applies after the subtraction.
			pileFlags[i] = i == 0 ? 1 : i < 8 ? 0 : 2 + (i - 8 << 8);
			// Columns 24 apart; the stock over the first, the waste fan 10 apart from the second,
			// the foundations over the last four.
			pileX[i] = i == 0 ? 6 : i < 4 ? 20 + 10 * i : 6 + 24 * (i < 8 ? i - 1 : i - 8);
			// The top row sits at y 6, the columns at y 44.
			pileY[i] = i < 8 ? 6 : 44;
		}
		
		CardGame.variant = 0;
		downGap = 3;
		lastDownGap = 5;
		upGap = 11;
		CardGame.currentPile = 0;
		// Three passes through the stock allow two turn-overs of the waste.
		redealsLeft = CardGame.threePasses ? 2 : 0;
		CardGame.selectorHeight = 34;
		CardGame.selectorWidth = 26;
		CardGame.markerOffsetX = 0;
		CardGame.markerOffsetY = -1;
		CardGame.cardHeight = 28;
		CardGame.cardWidth = 20;
		CardGame.backdropHeight = 202;
		CardGame.stripHeight = ResourceCache.getImage(151).getHeight();
		CardGame.cardFaceImages = CardGame.largeFaceImages;
		CardGame.cardSuitImages = CardGame.largeSuitImages;
		initLayout(15, pileFlags, dealtCards, maxCards, pileX, pileY);
	}
	
	/** Shuffles the deck and deals it into the stock and the columns. */
	
	public final void shuffleDeck() {
		dealPiles(newDeck());
	}
	
	
	//// rules ////
	
	/** Tests whether a card goes onto a foundation whose top card is top (-1 when empty).
	 * @param card The card to place.
	 * @param top The foundation's top card.
	 * @return {@code true} for an ace on an empty foundation or the next card of the suit.
	 */
	
	private static boolean onFoundation(final int card, final int top) {
		// Cards are numbered suit * 13 + rank from ace 0, so top + 1 stays in the suit; the ace
		// test comes first, so the next suit's ace never matches as top + 1 of a king.
		return card % 13 == 0 ? top < 0 : card == top + 1;
	}
	
	/** Tests whether the selected cards, the first of them card, may go onto a pile.
	 * @param card The first (lowest lying) card of the moveCount selected cards.
	 * @param pile A foundation or a column.
	 * @return {@code true} if the move is allowed.
	 */
	
	private static boolean fits(final int card, final int pile) {
		final int size = CardGame.columnSizes[pile];
		final int top = size == 0 ? -1 : CardGame.pileCards[pile][size - 1];
		
		// Piles below 8 reaching here are foundations, which take one card at a time. On a column,
		// top 19 (rank 6, suit 1) takes card 5 (rank 5, suit 0), since 6 == 5 + 1 and 1 + 0 is
		// odd.
		if (pile < 8)
			return CardGame.moveCount == 1 && onFoundation(card, top);
		// One rank lower and the other colour (odd suits are red), or a king on an empty column.
		return top < 0 ? card % 13 == 12 : top % 13 == card % 13 + 1 && (top / 13 + card / 13) % 2 == 1;
	}
	
	/** Finds where the selected cards go when the player does not choose.
	 * @return A foundation for one card, else the first column after the selected one that takes
	 * the cards, or -1 if none does.
	 */
	
	private static int findTarget() {
		final int pile = CardGame.currentPile;
		// The lowest lying of the moveCount selected cards decides the fit.
		final int card = CardGame.pileCards[pile][CardGame.columnSizes[pile] - CardGame.moveCount];
		int i = 3;
		
		while (++i < 15) {
			// Foundations come first, then the columns: from the waste or a foundation in order
			// 8-14, from a column starting after it and wrapping round. From pile 10, i = 8 gives
			// 11 and i = 14 gives 10 itself, which is skipped.
			final int target = i < 8 ? i : 8 + (pile < 8 ? i - 8 : (pile + i - 15) % 7);
			
			// A foundation card is not moved onto another foundation.
			if (target != pile && (target > 7 || pile < 4 || pile > 7) && fits(card, target))
				return target;
		}
		return -1;
	}
	
	/** The top pile of the waste fan.
	 * @return 3, 2 or 1, or 0 when the waste is empty.
	 */
	
	private static int wasteTop() {
		int i = 4;
		
		// Stops at pile 0 when piles 3, 2 and 1 are all empty.
		while (--i > 0 && CardGame.columnSizes[i] == 0) {
		}
		return i;
	}
	
	/** Closes the waste fan: the cards of piles 2 and 3 go onto pile 1. */
	
	private static void closeFan() {
		// Piles 2 and 3 hold one card each and pile 2 fills first, so an empty pile 2 means there
		// is no fan. Pile 2's card moves before pile 3's, keeping their order on pile 1.
		if (CardGame.columnSizes[2] == 0)
			return;
		for (int i = 2; i < 4; ++i)
			if (CardGame.columnSizes[i] > 0)
				CardGame.pileCards[1][CardGame.columnSizes[1]++] = CardGame.pileCards[i][--CardGame.columnSizes[i]];
		// Pile 3 reaches past drawBoardFrame's clip.
		CardGame.redrawTable();
	}
	
	
	//// selection ////
	
	/** Collects the piles of one row into the candidates: stock, waste top and foundations while
	 * idle; the carried cards' waste pile and the foundations while carrying; or the columns.
	 * @param top Whether the top row is wanted.
	 * @return The number of candidates.
	 */
	
	private static int findRow(final boolean top) {
		int count = 0;
		// The loop below starts one before its first pile: foundations 4-7 for the top row,
		// columns 8-14 for the bottom.
		int i = top ? 3 : 7;
		
		if (top) {
			// The stock is a choice only at rest; carried cards never go there.
			if (CardGame.state == 1)
				candidates[count++] = 0;
			// While carrying, the waste pile the cards left stays a target so they can be put
			// back; a column or foundation as movingPile falls outside 1-3.
			final int waste = CardGame.state == 7 ? CardGame.movingPile : wasteTop();
			
			if (waste > 0 && waste < 4)
				candidates[count++] = waste;
		}
		while (++i < (top ? 8 : 15))
			candidates[count++] = i;
		return count;
	}
	
	/** Moves the selection to a pile; carried cards glide there from the pile they hover over.
	 * @param pile The pile to select.
	 */
	
	private static void moveTo(final int pile) {
		CardGame.focusPile(CardGame.currentPile);
		CardGame.currentPile = pile;
		// The glide restarts from the pile focused above, with delayTicks counting down from
		// yOffset in state 7.
		CardGame.delayTicks = CardGame.yOffset;
	}
	
	/** Moves the selection to the pile of the other row that lies nearest to it.
	 * @param top Whether to go to the top row.
	 */
	
	private static void changeRow(final boolean top) {
		// The test reads as (currentPile < 8) == top, so a selection already in the wanted row
		// stays where it is.
		if (CardGame.state != 1 && CardGame.state != 7 || CardGame.currentPile < 8 == top)
			return;
		final int x = CardGame.columnX[CardGame.currentPile];
		int count = findRow(top);
		// findRow always yields at least the four foundations or the seven columns, so
		// candidates[0] exists.
		int best = candidates[0];
		
		while (--count > 0)
			if (Math.abs(CardGame.columnX[candidates[count]] - x) < Math.abs(CardGame.columnX[best] - x))
				best = candidates[count];
		moveTo(best);
	}
	
	/** Moves the selection along its row; a lifted selection is picked up first.
	 * @param dir 1 to the right, -1 to the left.
	 */
	
	private void step(final int dir) {
		// A lifted selection becomes carried cards before it moves.
		if (CardGame.state == 2) {
			CardGame.state = 7;
			CardGame.pickUpColumn(CardGame.moveCount);
			// The cards hover 3 pixels up and glide in 4 ticks.
			CardGame.frameCount = 3;
			CardGame.yOffset = 4;
			App.playSound(4);
		}
		if (CardGame.state == 1 || CardGame.state == 7) {
			final int pile = CardGame.currentPile;
			
			// The selection moves within its own row.
			moveSelection(findRow(pile < 8), dir);
			final int target = CardGame.currentPile;
			
			// The old pile is put back so that moveTo focuses the pile left, not the new one.
			CardGame.currentPile = pile;
			moveTo(target);
		}
	}
	
	/** Keeps the selection on the waste's top card, or on the stock when the waste is empty. */
	
	private static void settle() {
		// On piles 1-3 the selection follows the fan's top, falling back to the stock when the
		// waste is empty.
		if (CardGame.currentPile > 0 && CardGame.currentPile < 4)
			CardGame.currentPile = wasteTop();
		CardGame.syncDrop();
	}
	
	/** Up: to the top row, or one more card of a column's face-up run when lifted. */
	
	public final void targetPrevious() {
		final int pile = CardGame.currentPile;
		
		if (CardGame.state != 2) {
			changeRow(true);
		} else if (pile > 7 && CardGame.moveCount < CardGame.columnSizes[pile] - (CardGame.columnFlags[pile] >> 8)) {
			++CardGame.moveCount;
			CardGame.refreshPile();
		}
	}
	
	/** Down: to the columns, or one card fewer when lifted. */
	
	public final void targetNext() {
		if (CardGame.state != 2) {
			changeRow(false);
		} else if (CardGame.moveCount > 1) {
			--CardGame.moveCount;
			CardGame.refreshPile();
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
	
	/** Select: turns the stock, lifts the selected card, sends lifted cards where they fit, or
	 * drops carried cards. */
	
	public final void onClick() {
		final int pile = CardGame.currentPile;
		
		switch (CardGame.state) {
			case 1:
				if (pile == 0) {
					// Selecting an empty stock turns the waste over instead.
					startMove(CardGame.columnSizes[0] > 0 ? 4 : 10);
				} else if (CardGame.columnSizes[pile] == 0) {
					App.playSound(1);
				} else {
					// The top card is lifted; up and down change how much of a column's run goes with it.
					CardGame.state = 2;
					CardGame.moveCount = 1;
					CardGame.refreshPile();
					App.playSound(4);
				}
				return;
			case 2:
				startMove(8);
				return;
			case 7:
				// Dropped on their own pile, the cards are only put back; elsewhere they must fit.
				if (pile != CardGame.movingPile) {
					// movingCards[0] is the lowest carried card, the one that must fit.
					if (!fits(CardGame.movingCards[0], pile)) {
						App.playSound(1);
						return;
					}
					recordMove();
					App.playSound(3);
				}
				finishState();
			default:
		}
	}
	
	/* (non-Javadoc)
	 * @see BaseSolver#onIdle()
	 */
	
	public final void onIdle() {
	}
	
	/** Key 3 puts carried cards back, lays a lifted selection down, or takes back the last step.
	 * @param keyCode The key pressed.
	 */
	
	public final void onKey(final int keyCode) {
		// 51 is the character code of '3'.
		if (keyCode != 51)
			return;
		switch (CardGame.state) {
			case 7:
				CardGame.currentPile = CardGame.movingPile;
				finishState();
				App.playSound(2);
				return;
			case 2:
				CardGame.state = 1;
				CardGame.refreshPile();
				return;
			case 1:
				if (historySize == 0) {
					App.playSound(1);
					return;
				}
				undo();
				// A step restored at once sounds like a refusal, an animated take-back has its own.
				App.playSound(CardGame.state == 1 ? 1 : 2);
			default:
		}
	}
	
	/** Starts a state.
	 * @param eventType 4 draw, 8 send the lifted cards, 10 turn the waste over, 12 play the
	 * remaining cards to the foundations, 17 and 18 take a draw back.
	 */
	
	public final void startMove(final int eventType) {
		int i;
		
		switch (eventType) {
			
			// A draw: the fan closes and up to three stock cards are turned onto pile 1 one by one.
			
			case 4:
				closeFan();
				// Never more than the stock holds: with two cards left and draw three, two are
				// turned.
				drawLeft = Math.min(CardGame.drawThree ? 3 : 1, CardGame.columnSizes[0]);
				drawn = 0;
				CardGame.state = 4;
				recordMove();
				turnCard();
				App.queueSound(3);
				return;
			
			// The lifted cards slide to the first pile they fit, if any.
			
			case 8:
				// findTarget reads currentPile, so it runs before currentPile becomes the target.
				i = findTarget();
				if (i < 0) {
					App.playSound(1);
					return;
				}
				CardGame.state = 8;
				// Hints stay off during the slide; finishState turns them back on.
				CardGame.hintsOn = false;
				CardGame.pickUpColumn(CardGame.moveCount);
				CardGame.currentPile = i;
				// tick ends the slide once delayTicks drops below 0, on the fifth tick.
				CardGame.delayTicks = CardGame.yOffset = 4;
				CardGame.frameCount = 0;
				recordMove();
				App.playSound(3);
				return;
			
			// The waste turns back over into the stock, while turn-overs are left.
			
			case 10:
				// Refused with an empty waste, or with three passes and no turn-over left.
				if (CardGame.columnSizes[1] == 0 || CardGame.threePasses && redealsLeft <= 0) {
					App.playSound(1);
					return;
				}
				// Closing first brings the fan's cards into pile 1's count.
				closeFan();
				CardGame.state = 10;
				CardGame.xOffset = i = CardGame.columnSizes[1];
				// xOffset keeps the card count for finishState; delayTicks starts at 6 below four
				// cards, else at count - 2, so 24 cards give 22.
				CardGame.yOffset = CardGame.delayTicks = i < 4 ? 6 : i - 2;
				// The waste's top card becomes the stock's bottom card.
				while (--i >= 0)
					CardGame.movingCards[i] = CardGame.pileCards[1][CardGame.xOffset - 1 - i];
				CardGame.columnSizes[1] = 0;
				recordMove();
				CardGame.drawBoardFrame();
				App.queueSound(6);
				return;
			
			// Every card is open: the columns' cards go to the foundations one after another,
			// in an order worked out here on copies of the piles.
			
			case 12: {
				// The plan runs on copies, so the real piles stay as they are until the drag plays
				// it.
				final int[] sizes = new int[15];
				final int[] tops = new int[8];
				int slots = 0;
				boolean moved = true;
				
				System.arraycopy(CardGame.columnSizes, 0, sizes, 0, 15);
				for (i = 4; i < 8; ++i)
					tops[i] = sizes[i] == 0 ? -1 : CardGame.pileCards[i][sizes[i] - 1];
				// Passes repeat until one moves nothing, as a foundation raised late in a pass may
				// take a card passed over earlier.
				while (moved) {
					moved = false;
					for (i = 8; i < 15; ++i) {
						for (int f = 4; sizes[i] > 0 && f < 8; ++f) {
							final int card = CardGame.pileCards[i][sizes[i] - 1];
							
							if (onFoundation(card, tops[f])) {
								// Each slot packs the drag count, the column from bit 8 and the
								// foundation from bit 16.
								CardGame.slotFlags[slots++] = CardGame.dragRange + (i << 8) + (f << 16);
								tops[f] = card;
								--sizes[i];
								moved = true;
							}
						}
					}
				}
				// With nothing to play, the board stays at rest.
				if (slots == 0)
					return;
				CardGame.state = 12;
				CardGame.autoPlay = true;
				// tick ends the play once the last slot's low byte reaches 0.
				CardGame.pileCount = slots;
				CardGame.dragPos = -1;
				CardGame.frameCount = 3;
				CardGame.yOffset = CardGame.dragRange;
				return;
			}
			
			// A draw is taken back: a spread fan closes first (18), then the top card turns back
			// onto the stock (17), and the board saved before the draw returns.
			
			case 17:
				// A spread fan closes through state 18 first, whose end starts this step again.
				if (CardGame.columnSizes[2] > 0) {
					startMove(18);
					return;
				}
				CardGame.state = 17;
				CardGame.movingPile = 0;
				CardGame.currentPile = 1;
				CardGame.movingCards[1] = CardGame.pileCards[1][--CardGame.columnSizes[1]];
				CardGame.frameCount = 0;
				CardGame.drawBoardFrame();
				return;
			
			case 18:
				CardGame.state = 18;
				// Pile 3 is empty when only two cards were drawn; -1 marks the missing card.
				CardGame.movingCards[1] = CardGame.columnSizes[3] > 0 ? CardGame.pileCards[3][--CardGame.columnSizes[3]] : -1;
				CardGame.movingCards[0] = CardGame.pileCards[2][--CardGame.columnSizes[2]];
				// tick counts frameCount down from 3 and ends below 0.
				CardGame.xOffset = CardGame.frameCount = 3;
				CardGame.redrawTable();
			default:
		}
	}
	
	/** Turns the stock's top card over onto pile 1 (state 4). */
	
	private void turnCard() {
		CardGame.state = 4;
		CardGame.movingPile = 0;
		CardGame.currentPile = 1;
		// State 4 draws movingCards[1]; pushCard lays movingCards[0] down at its end.
		CardGame.movingCards[0] = CardGame.movingCards[1] = CardGame.pileCards[0][--CardGame.columnSizes[0]];
		// tick counts this down and lands the card on the fifth tick.
		CardGame.frameCount = 5;
		--drawLeft;
		++drawn;
		CardGame.drawBoardFrame();
	}
	
	/** Ends the state that has run its course; back at rest the board is saved, a full set of
	 * foundations wins, and with every card open the rest is played by itself. */
	
	public final void finishState() {
		final int oldState = CardGame.state;
		
		switch (oldState) {
			
			// The spread fan cards land on piles 2 and 3.
			
			case 3:
				CardGame.currentPile = 2;
				CardGame.pushCard();
				// -1 marks a spread of one card, after a draw of two.
				if (CardGame.movingCards[1] >= 0) {
					CardGame.movingCards[0] = CardGame.movingCards[1];
					CardGame.currentPile = 3;
					CardGame.pushCard();
				}
				// The selection returns to the stock, ready for the next draw.
				CardGame.currentPile = 0;
				CardGame.state = 1;
				break;
			
			// A turned card lands on pile 1; the next is turned, or the last two are spread.
			
			case 4:
				CardGame.pushCard();
				if (drawLeft > 0) {
					turnCard();
				} else if (drawn > 1) {
					CardGame.state = 3;
					// With three drawn, the top card goes to pile 3, the one below to pile 2, and
					// the first stays on pile 1; with two, the top goes to pile 2 and pile 3 stays
					// empty.
					CardGame.movingCards[1] = drawn > 2 ? CardGame.pileCards[1][--CardGame.columnSizes[1]] : -1;
					CardGame.movingCards[0] = CardGame.pileCards[1][--CardGame.columnSizes[1]];
					CardGame.xOffset = 3;
					CardGame.frameCount = 0;
					CardGame.drawBoardFrame();
				} else {
					CardGame.currentPile = 0;
					CardGame.state = 1;
				}
				break;
			
			// Moved or put back cards land; a face-down card left on top of their column turns
			// over.
			
			case 7:
			case 8: {
				CardGame.commitMove();
				CardGame.hintsOn = true;
				// The selection returns to the pile the cards left.
				final int pile = CardGame.currentPile = CardGame.movingPile;
				
				CardGame.state = 1;
				// A waste pile left empty may grey the stock marker.
				if (pile < 4)
					CardGame.drawBoardFrame();
				// A column worn down to its face-down cards turns its top one over.
				if (pile > 7 && CardGame.columnSizes[pile] > 0 && CardGame.columnSizes[pile] == CardGame.columnFlags[pile] >> 8) {
					CardGame.state = 9;
					CardGame.flipCard();
				}
				break;
			}
			
			case 9:
				CardGame.pushCard();
				CardGame.state = 1;
				break;
			
			// The turned waste is the new stock; with three passes a turn-over is used up.
			
			case 10:
				// xOffset holds the card count set when the turn-over began.
				System.arraycopy(CardGame.movingCards, 0, CardGame.pileCards[0], 0, CardGame.xOffset);
				CardGame.columnSizes[0] = CardGame.xOffset;
				if (CardGame.threePasses)
					--redealsLeft;
				CardGame.currentPile = 0;
				CardGame.drawBoardFrame();
				App.onRedeal();
				CardGame.state = 1;
				break;
			
			// The played cards were not drawn on the way, so the table is drawn once more.
			
			case 12:
				CardGame.autoPlay = false;
				CardGame.redrawTable();
				CardGame.state = 1;
				break;
			
			// The board from before the step returns; the selection stays on the pile the cards
			// went back to, or on the stock after a draw.
			
			case 14:
			case 17: {
				// Read before the board is restored and set on it afterwards.
				final int pile = oldState == 14 ? CardGame.currentPile : 0;
				
				restoreBoard();
				CardGame.currentPile = pile;
				break;
			}
			
			// The fan is closed: its cards lie on pile 1 again before the top one turns back.
			
			case 18:
				// The fan's cards go back in their order, pile 2's below pile 3's.
				CardGame.pileCards[1][CardGame.columnSizes[1]++] = CardGame.movingCards[0];
				if (CardGame.movingCards[1] >= 0)
					CardGame.pileCards[1][CardGame.columnSizes[1]++] = CardGame.movingCards[1];
				startMove(17);
			default:
		}
		if (CardGame.state == 1 && oldState != 1) {
			settle();
			// A column with any face-down card has flags of 256 or more, which stops the scan; i
			// reaches 15 only when no card is face down.
			int i = 7;
			
			while (++i < 15 && CardGame.columnFlags[i] < 256) {
			}
			// All 52 cards on the foundations win.
			if (CardGame.columnSizes[4] + CardGame.columnSizes[5] + CardGame.columnSizes[6] + CardGame.columnSizes[7] == 52)
				endGame(true);
			else if (i == 15 && CardGame.columnSizes[0] + CardGame.columnSizes[1] == 0)
				startMove(12);
			// Starting the automatic play leaves state 1, so the board is saved only at rest.
			if (CardGame.state == 1)
				CardGame.saveState();
		}
	}
	
	/** Advances the running state by one frame. */
	
	public final void tick() {
		switch (CardGame.state) {
			case 3:
				// Counts up from 0 to the xOffset of 3 set for the spread.
				if (++CardGame.frameCount >= CardGame.xOffset)
					finishState();
				break;
			case 4:
			case 9:
				if (--CardGame.frameCount <= 0)
					finishState();
				break;
			
			// Carried cards glide to the pile they hover over and stay there.
			
			case 7:
				if (CardGame.delayTicks > 0)
					--CardGame.delayTicks;
				break;
			case 8:
			case 10:
			case 14:
				if (--CardGame.delayTicks < 0)
					finishState();
				break;
			case 12:
				++CardGame.dragPos;
				CardGame.updateDragBack();
				CardGame.updateDragSlots();
				CardGame.redrawTable();
				if ((CardGame.slotFlags[CardGame.pileCount - 1] & 0xff) == 0)
					finishState();
				break;
			case 16:
				// Once delayTicks passes yOffset, the earlier board returns with the stock
				// selected.
				if (++CardGame.delayTicks > CardGame.yOffset) {
					restoreBoard();
					CardGame.currentPile = 0;
					CardGame.syncDrop();
				}
				break;
			case 17:
				// Counts up from 0; the card lands on the sixth tick.
				if (++CardGame.frameCount == 6)
					finishState();
				break;
			case 18:
				if (--CardGame.frameCount < 0)
					finishState();
			default:
		}
	}
}
