public final class SolitaireAi extends BaseSolver implements HintProvider {
	
	//// fields ////
	
	/** Remaining passes of the waste pile back into the stock. */
	public static int redeals;
	/** Pile that is selected again once a pair has been removed. */
	public static int returnPile;
	
	
	//// overrides ////
	
	/* (non-Javadoc)
	 * @see BaseSolver#getPileCount()
	 */
	
	public final int getPileCount() {
		// One pile per layout slot: stock, drawn card, waste, 28 pyramid piles and the discard
		// pile.
		return 32;
	}
	
	/* (non-Javadoc)
	 * @see BaseSolver#getColumnCount()
	 */
	
	public final int getColumnCount() {
		return 32;
	}
	
	/* (non-Javadoc)
	 * @see BaseSolver#setup()
	 */
	
	public final void setup() {
		int i = -1;
		final int[] dealtCards = new int[32];
		final int[] maxCards = new int[32];
		final int[] pileFlags = new int[32];
		
		// Pile 0 is the stock, 1 the drawn card, 2 the waste, 3-30 the pyramid
		// and 31 the discard pile.
		while (++i < 32) {
			// Only the stock starts full (24 cards) and each pyramid pile holds one card; drawn,
			// waste and discard start empty.
			dealtCards[i] = i == 0 ? 24 : i > 2 && i != 31 ? 1 : 0;
			// The discard pile must hold the whole deck, which is how a win is detected.
			maxCards[i] = i == 31 ? 52 : i < 3 ? 24 : 1;
		}
		
		pileFlags[0] = 1;
		CardGame.variant = 3;
		redeals = 2;
		
		final int[] pileX = new int[32];
		final int[] pileY = new int[32];
		
		pileX[0] = 4;
		pileX[1] = pileX[0] + 20 + 3;
		pileX[2] = pileX[1] + 20 + 3;
		// First pile index of each pyramid row; row r holds r+1 piles, and 31 closes the last row.
		final int[] rowStarts = {3, 4, 6, 9, 13, 18, 24, 31};
		pileY[31] = pileY[2] = pileY[1] = pileY[0] = 6;
		pileX[3] = 79;
		pileY[3] = 53;
		pileX[31] = 152;
		i = 0;
		
		// Each row is centred about x 89, so row 1 (two cards) starts at 89 - 41/2 - 1 = 68, and
		// sits 17 below the row above.
		while (++i < 7) {
			pileX[rowStarts[i]] =
				89 - ((i + 1) * 20 + i * 1) / 2 -
					(i % 2 == 0 ? 0 : 1);
			pileY[rowStarts[i]] = pileY[rowStarts[i - 1]] + 17;
			int j = rowStarts[i];
			
			while (++j < rowStarts[i + 1]) {
				pileX[j] = pileX[j - 1] + 20 + 1;
				pileY[j] = pileY[j - 1];
			}
		}
		
		savedPile = 0;
		// Selection starts on pile 24, the leftmost card of the bottom row, which is always
		// uncovered at the start.
		CardGame.currentPile = 24;
		previousPile = 24;
		searchDepth = searchWidth = searchLimit = 10;
		CardGame.selectorHeight = 34;
		CardGame.selectorWidth = 26;
		CardGame.markerOffsetY = -1;
		CardGame.cardHeight = 28;
		CardGame.cardWidth = 20;
		CardGame.backdropHeight = 202;
		CardGame.cardFaceImages = CardGame.largeFaceImages;
		CardGame.cardSuitImages = CardGame.largeSuitImages;
		initLayout(32, pileFlags, dealtCards, maxCards,
			pileX, pileY);
	}
	
	/** Tests whether the player can still continue to move or turn cards.
	 * Kings (rank 12) are removed alone, other cards in pairs whose ranks add up to 11.
	 * @return {@code true} if the player can no longer move, {@code false} if they can.
	 */
	
	private boolean hasNoMoves() {
		if (CardGame.state != 1 && CardGame.state != 13)
			return false;
		if (CardGame.columnSizes[31] == 52)
			return true;
		
		// Overwrites the pile indices in candidates with their top cards, so the pile list is lost
		// after this loop.
		final int movableChecked = findMovableColumns();
		int i = -1;
		
		while (++i < movableChecked)
			candidates[i] = CardGame.pileCards[candidates[i]][CardGame.columnSizes[candidates[i]] - 1];
		int movableCount = movableChecked;
		
		// An empty top pile yields -1; it is treated as no pyramid cards.
		if (movableCount == -1)
			movableCount = 0;
		if (CardGame.columnSizes[1] > 0)
			candidates[movableCount++] = CardGame.pileCards[1][0];
		if (CardGame.columnSizes[2] > 0)
			candidates[movableCount++] =
				CardGame.pileCards[2][CardGame.columnSizes[2] - 1];
		boolean pairFound = false;
		i = -1;
		while (++i < movableCount) {
			if (!pairFound) {
				// A king alone counts as a move; otherwise any two exposed ranks adding up to 11
				// form a pair.
				pairFound |= candidates[i] % 13 == 12;
				int j = i;
				
				while (++j < movableCount) {
					pairFound |=
						candidates[i] % 13 + candidates[j] % 13 == 11;
				}
			}
		}
		
		// Stuck only when no pair exists and no further card can be drawn: stock empty with no
		// redeals, or stock, drawn and waste all empty.
		return !pairFound &
			(redeals == 0 && CardGame.columnSizes[0] == 0 ||
				CardGame.columnSizes[0] + CardGame.columnSizes[1] + CardGame.columnSizes[2] == 0);
	}
	
	/** Moves the selection from the pyramid to the stock and waste piles. */
	
	public final void targetPrevious() {
		if ((CardGame.state != 1) && (CardGame.state != 13) ||
			CardGame.currentPile <= 2 ||
			CardGame.columnSizes[0] + CardGame.columnSizes[1] + CardGame.columnSizes[2] <= 0) {
			return;
		}
		
		previousPile = CardGame.currentPile;
		CardGame.currentPile = savedPile;
		// An empty saved pile is skipped, except the stock while redeals remain, since selecting
		// it then turns the waste over.
		if (CardGame.columnSizes[savedPile] == 0 &&
			(savedPile != 0 || redeals == 0) && findSourceColumns() > 0) {
			CardGame.currentPile = candidates[0];
		}
	}
	
	/** Moves the selection from the stock and waste piles to the pyramid. */
	
	public final void targetNext() {
		if ((CardGame.state != 1) && (CardGame.state != 13) ||
			CardGame.currentPile >= 3 || CardGame.columnSizes[3] <= 0) {
			return;
		}
		
		savedPile = CardGame.currentPile;
		CardGame.currentPile = previousPile;
		// The previous pyramid pile may have been removed; the first uncovered pile is used
		// instead.
		if (CardGame.columnSizes[previousPile] == 0 && findMovableColumns() > 0)
			CardGame.currentPile = candidates[0];
		// chooseTarget is run on the pyramid pile, then syncDrop is run with the stock-side pile
		// selected before the pyramid pile is reselected.
		chooseTarget();
		previousPile = CardGame.currentPile;
		CardGame.currentPile = savedPile;
		CardGame.syncDrop();
		CardGame.currentPile = previousPile;
	}
	
	/** Moves the selection to the previous selectable pile. */
	
	public final void stepBackward() {
		switch (CardGame.state) {
			case 1:
			case 13:
				if (CardGame.currentPile < 3) {
					moveSelection(findSourceColumns(), -1);
					break;
				}
				moveSelection(findMovableColumns(), -1);
				// Falls through to default, which does nothing.
			default:
		}
	}
	
	/** Moves the selection to the next selectable pile. */
	
	public final void stepForward() {
		switch (CardGame.state) {
			case 1:
			case 13:
				if (CardGame.currentPile < 3) {
					moveSelection(findSourceColumns(), 1);
					break;
				}
				moveSelection(findMovableColumns(), 1);
			default:
		}
	}
	
	/** Handles the select action on the currently selected pile. */
	
	public final void onClick() {
		switch (CardGame.state) {
			case 1:
				if (CardGame.currentPile == 0) {
					if (CardGame.columnSizes[1] == 0) {
						// Nothing to draw and no redeal left: the click is ignored.
						if (CardGame.columnSizes[0] <= 0 && redeals <= 0)
							break;
						// An empty stock turns the waste pile over, otherwise the next card is
						// turned.
						startMove(CardGame.columnSizes[0] == 0 ? 10
							: 4);
						return;
					}
					startMove(8);
					return;
				}
				// A king is removed at once without waiting for a partner.
				if (CardGame.pileCards[CardGame.currentPile][CardGame.columnSizes[CardGame.currentPile] - 1] % 13 == 12) {
					startMove(12);
					App.playSound(3);
					return;
				}
				startMove(13);
				App.playSound(4);
				return;
			case 13:
				finishState();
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
		switch (keyCode) {
			
			// Key 3 cancels a pending pair selection, or undoes the last move
			// while idle.
			
			case 51:
				if (CardGame.state == 13) {
					CardGame.state = 1;
				} else {
					if (CardGame.state != 1) {
						break;
					}
					
					undo();
					// After undo, idle plays one sound, the take-back animations 17 and 19 play
					// the other, and any other state is silent.
					switch (CardGame.state) {
						case 1:
							App.playSound(1);
							return;
						case 17:
						case 19:
							break;
						default:
							return;
					}
				}
				App.playSound(2);
				break;
			default:
		}
	}
	
	/** The event to start special state changes.
	 * @param eventType The type of event to trigger.
	 */
	
	public final void startMove(final int eventType) {
		switch (eventType) {
			
			// Turn the top stock card onto pile 1.
			
			case 4:
				CardGame.state = 4;
				CardGame.movingPile = 0;
				CardGame.currentPile = 1;
				CardGame.movingCards[0] = 0;
				// Pops the stock's top card; the finish of state 4 pushes it onto pile 1.
				CardGame.movingCards[1] =
					CardGame.pileCards[0][--CardGame.columnSizes[0]];
				CardGame.frameCount = 5;
				recordMove();
				CardGame.drawBoardFrame();
				App.queueSound(3);
				return;
			
			// Move the drawn card from pile 1 onto the waste pile.
			
			case 8:
				CardGame.state = 8;
				CardGame.hintsOn = false;
				CardGame.delayTicks = 4;
				CardGame.yOffset = 4;
				CardGame.xOffset = CardGame.currentPile;
				CardGame.frameCount = 0;
				CardGame.currentPile = 1;
				CardGame.moveCount = 1;
				CardGame.pickUpColumn(1);
				CardGame.currentPile = 2;
				recordMove();
				return;
			
			// Turn the waste pile back over into the stock, if redeals remain.
			
			case 10:
				if (redeals <= 0)
					return;
				CardGame.state = 10;
				CardGame.yOffset = CardGame.delayTicks =
					CardGame.columnSizes[2] < 4 ? 6 : CardGame.columnSizes[2] - 2;
				int i = -1;
				
				// Cards are stored reversed so the waste's top card becomes the stock's bottom
				// card.
				while (++i < CardGame.columnSizes[2])
					CardGame.movingCards[i] =
						CardGame.pileCards[2][CardGame.columnSizes[2] - i - 1];
				CardGame.xOffset = CardGame.columnSizes[2];
				CardGame.columnSizes[2] = 0;
				recordMove();
				CardGame.drawBoardFrame();
				App.queueSound(6);
				return;
			
			// Remove the selected card, and its partner unless it is a king.
			
			case 12:
				CardGame.state = 12;
				CardGame.dragPos = -1;
				CardGame.pileCount = 0;
				CardGame.frameCount = 3;
				CardGame.yOffset = CardGame.dragRange;
				returnPile = CardGame.currentPile;
				// Each slot packs the drag range in the low byte, the pile in the next byte and
				// the discard pile 31 above it; tick ends the move when the last slot's low byte
				// reaches 0.
				CardGame.slotFlags[++CardGame.pileCount - 1] =
					(CardGame.dragRange + (returnPile << 8) + 0x1f0000);
				// A non-king also drags its marked partner, whose pile was held in xOffset.
				if (CardGame.pileCards[returnPile][CardGame.columnSizes[returnPile] - 1] % 13 !=
					12)
					CardGame.slotFlags[++CardGame.pileCount - 1] =
						(CardGame.dragRange + (CardGame.xOffset << 8) + 0x1f0000);
				recordMove();
				return;
			
			// Mark the selected card and wait for its partner to be chosen.
			
			case 13:
				CardGame.state = 13;
				CardGame.hintsOn = true;
				CardGame.moveCount = 1;
				CardGame.xOffset = CardGame.currentPile;
				CardGame.yOffset = -1;
				CardGame.shadowColor = 0xff00eeff;
				CardGame.cursorPile = -1;
				return;
			
			// Take the drawn card from pile 1 back to the stock.
			
			case 17:
				CardGame.state = 17;
				CardGame.movingPile = 0;
				CardGame.currentPile = 1;
				CardGame.movingCards[1] = CardGame.pileCards[1][--CardGame.columnSizes[1]];
				CardGame.frameCount = 0;
				CardGame.drawBoardFrame();
				break;
			default:
		}
	}
	
	/** The accept event responsible for finalizing state changes. */
	
	public final void finishState() {
		final int oldState = CardGame.state;
		
		switch (CardGame.state) {
			
			// The turned stock card lands on pile 1.
			
			case 4:
				CardGame.state = 1;
				CardGame.pileCards[1][++CardGame.columnSizes[1] -
					1] = CardGame.movingCards[1];
				if (redeals <= 0 &&
					CardGame.columnSizes[0] <= 0)
					CardGame.currentPile = 1;
				else
					CardGame.currentPile = 0;
				CardGame.drawBoardFrame();
				CardGame.syncDrop();
				break;
			
			// The drawn card lands on the waste pile; when started from the stock,
			// turn the next card or the waste pile.
			
			case 8:
				CardGame.commitMove();
				// xOffset holds the pile selected when the move began; 0 means the click came from
				// the stock.
				if (CardGame.xOffset == 0) {
					startMove(
						CardGame.columnSizes[0] == 0 ? 10
							: 4);
					break;
				}
				CardGame.currentPile = CardGame.xOffset;
				CardGame.state = 1;
				chooseTarget();
				break;
			
			// The waste pile becomes the new stock and one redeal is used up.
			
			case 10:
				CardGame.state = 1;
				System.arraycopy(CardGame.movingCards, 0,
					CardGame.pileCards[0], 0, CardGame.xOffset);
				CardGame.columnSizes[0] = CardGame.xOffset;
				// Here redeals is used up; startMove 10 refuses to start with none left.
				--redeals;
				CardGame.currentPile = 0;
				CardGame.syncDrop();
				CardGame.drawBoardFrame();
				App.onRedeal();
				break;
			
			// The removed cards are gone; reselect the originating pile and redraw
			// the table once stock, drawn card and waste are all empty.
			
			case 12:
				CardGame.state = 1;
				CardGame.currentPile = returnPile;
				chooseTarget();
				// An empty stock, drawn card and waste leave only the pyramid in play.
				if (CardGame.columnSizes[0] + CardGame.columnSizes[1] + CardGame.columnSizes[2] == 0)
					CardGame.redrawTable();
				break;
			
			// A partner was chosen for the marked card.
			
			case 13:
				// yOffset -1 means no mismatch is flashing; otherwise this ends the flash and
				// restores the saved colour.
				if (CardGame.yOffset == -1) {
					
					// Matching ranks start the removal; another pile is flashed as a
					// mismatch; otherwise the selection is dropped.
					
					if (CardGame.currentPile != 0 &&
						CardGame.pileCards[CardGame.currentPile][CardGame.columnSizes[CardGame.currentPile] -
							1] % 13 +
							CardGame.pileCards[CardGame.xOffset][CardGame.columnSizes[CardGame.xOffset] -
								1] % 13 == 11) {
						startMove(12);
						App.playSound(3);
						break;
					}
					if (CardGame.currentPile != CardGame.xOffset && CardGame.currentPile != 0) {
						CardGame.yOffset = CardGame.currentPile;
						CardGame.frameCount = 0xf;
						// The marked colour is kept in delayTicks while the mismatch flashes red.
						CardGame.delayTicks = CardGame.shadowColor;
						CardGame.shadowColor = 0xff0000;
						CardGame.cursorPile = 6;
						App.playSound(1);
						break;
					}
					
					// Otherwise, turn the state idle.
					
					CardGame.state = 1;
				} else {
					CardGame.state = 1;
					CardGame.shadowColor = CardGame.delayTicks;
					CardGame.cursorPile = -1;
				}
				break;
			
			case 14:
				restoreBoard();
				CardGame.currentPile = 0;
				CardGame.syncDrop();
				break;
			
			// The card taken back from pile 1 lands on the stock.
			
			case 17:
				CardGame.state = 1;
				CardGame.pileCards[0][++CardGame.columnSizes[0] -
					1] = CardGame.movingCards[1];
				CardGame.drawBoardFrame();
				// Reads the slot at historySize, the step now last: BaseSolver keeps its history from
				// index 1. A 14 there is the slide of the same click, taken back with it.
				if (historySize > 0 &&
					history[historySize] == 14) {
					undo();
					break;
				}
				CardGame.currentPile = 0;
				chooseTarget();
				break;
			
			case 19:
				CardGame.state = 1;
				chooseTarget();
				break;
			default:
		}
		// Checked after every finished state; a full discard pile ends the game as a win.
		if (hasNoMoves()) {
			endGame(CardGame.columnSizes[31] == 52);
		}
		// Only a return to idle from another state is saved.
		if (CardGame.state == 1 && oldState != 1)
			CardGame.saveState();
	}
	
	/** Shuffles the deck and deals it into the piles. */
	
	public final void shuffleDeck() {
		final int[] shuffledCards = new int[52];
		final int[] deck = new int[52];
		
		for (int i = 0; i < 52; i++) {
			deck[i] = i;
		}
		// Twenty rounds of interleaving the front half with the reversed back half, then moving
		// random blocks of 4 to 9 cards from the end to the front.
		for (int i = 0; i < 20; i++) {
			for (int j = 0; j < 26; j++) {
				shuffledCards[j << 1] = deck[j];
				shuffledCards[(j << 1) + 1] = deck[51 - j];
			}
			for (int j = 0; j < 52;) {
				final int k = Math.min(PngEncoder.nextRandom() % 6 + 4, 52 - j);
				
				for (int l = 0; l < k; l++) {
					deck[j + l] = shuffledCards[52 - j - k + l];
				}
				j += k;
			}
		}
		
		// Deal from pile 30 downwards, filling each pile to its current size.
		for (int card = 0, pile = 30, slot = 1; card < 52; ++card) {
			if (--slot < 0) {
				slot = CardGame.columnSizes[--pile] - 1;
			}
			if (slot >= 0) {
				CardGame.pileCards[pile][slot] =
					deck[card];
			} else {
				--card;
			}
		}
	}
	
	/** The event to update the game on a per-frame basis. */
	
	public final void tick() {
		switch (CardGame.state) {
			
			// Count down the animation, then finish the state.
			
			case 4:
				// The break sits outside the if despite its indentation, so no case falls through.
				if (--CardGame.frameCount <= 0)
					finishState();
					break;
			
			case 8:
				if (--CardGame.delayTicks < 0)
					finishState();
					break;
			
			case 10:
				if (--CardGame.delayTicks < 0)
					finishState();
					break;
			
			// Advance the drag of the removed cards until the last slot is done.
			
			case 12:
				++CardGame.dragPos;
				CardGame.updateDragBack();
				CardGame.updateDragSlots();
				if ((CardGame.slotFlags[CardGame.pileCount -
					1] & 0xff) == 0)
					finishState();
					break;
			
			// Blink the cursor on a mismatched partner until the count runs out.
			
			case 13:
				if (CardGame.yOffset == -1)
					break;
				CardGame.hintsOn = CardGame.frameCount % 4 < 2;
				if (--CardGame.frameCount <= 0)
					finishState();
					break;
			
			case 14:
				if (--CardGame.delayTicks < 0)
					finishState();
				break;
			
			case 16:
				if (++CardGame.delayTicks >
					CardGame.yOffset)
					restoreBoard();
					// Returns before default; a state 16 tick never ends with finishState.
					return;
			
			case 17:
				if (++CardGame.frameCount == 6)
					finishState();
					break;
			
			case 19:
				++CardGame.dragPos;
				CardGame.updateDragBack();
				CardGame.updateDragSlots();
				if ((CardGame.slotFlags[CardGame.pileCount -
					1] & 0xff) == 0)
					finishState();
			// Falls into default, which does nothing.
			default:
		}
	}
	
	/** Collects the pyramid piles whose cards are uncovered into the candidates.
	 * @return The number of candidates, or -1 if the pyramid's top pile is empty.
	 */
	
	private static int findMovableColumns() {
		if (CardGame.columnSizes[3] == 0)
			return -1;
		
		int count = -1;
		int col = 24;
		int j = 6;
		// rowEnd holds the last pile of each row, with 666 past the end; j is the row being
		// scanned, starting from the bottom row 6.
		final int[] rowEnd = {
			3, 5, 8, 12, 17, 23, 30, 666
		};
		
		while (col < 31) {
			// Bottom-row cards are always free; others only when both piles below them in row j+1
			// are empty.
			if (CardGame.columnSizes[col] > 0 && (j == 6 ||
				CardGame.columnSizes[col + j + 1] == 0 && CardGame.columnSizes[col + j + 2] == 0)) {
				candidates[++count] = col;
				
				if (col == rowEnd[j]) {
					col = 31;
				} else {
					++col;
				}
			} else if (CardGame.columnSizes[col] == 0) {
				if (col != rowEnd[j]) {
					// An empty pile exposes the row above, so the scan steps up a row.
					col -= j--;
				} else {
					col = rowEnd[++j];
				}
			} else {
				col += j++ + 2;
			}
		}
		
		if (count == -1) {
			// With no free pyramid card, the stock is returned as the only candidate.
			candidates[++count] = 0;
		}
		
		return ++count;
	}
	
	/** Collects the usable stock, drawn card and waste piles into the candidates.
	 * @return The number of candidates, or -1 if all three piles are empty.
	 */
	
	private static int findSourceColumns() {
		if (CardGame.columnSizes[0] == 0 && CardGame.columnSizes[1] == 0 &&
			CardGame.columnSizes[2] == 0)
			return -1;
		
		int count = -1;
		// The stock counts while it has cards or can still be refilled by a redeal.
		if (redeals > 0 || CardGame.columnSizes[0] > 0)
			candidates[++count] = 0;
		if (CardGame.columnSizes[1] > 0)
			candidates[++count] = 1;
		if (CardGame.columnSizes[2] > 0)
			candidates[++count] = 2;
		return ++count;
	}
	
	/** Moves the selection to a usable pile when the selected one is empty or covered. */
	
	private void chooseTarget() {
		if (CardGame.columnSizes[31] == 52)
			return;
		int pick;
		
		pick = -1;
		if (CardGame.currentPile < 3) {
			if (CardGame.columnSizes[CardGame.currentPile] == 0) {
				final int sourceCount = findSourceColumns();
				int k1 = -1;
				
				// An empty stock-side pile moves left to the last usable pile before it, else to
				// the pyramid.
				while (++k1 < sourceCount)
					if (candidates[k1] < CardGame.currentPile)
						pick = candidates[k1];
				if (pick != -1) {
					CardGame.currentPile = pick;
				} else {
					final int movableCount = findMovableColumns();
					int k = -1;
					
					while (++k < movableCount)
						if (candidates[k] == previousPile)
							pick = candidates[k];
					if (pick != -1) {
						CardGame.currentPile = pick;
					} else {
						CardGame.currentPile = candidates[0];
					}
				}
			}
		} else {
			final int movableCount = findMovableColumns();
			boolean found = false;
			int i = -1;
			
			while (++i < movableCount)
				found |= candidates[i] == CardGame.currentPile;
			if (CardGame.columnSizes[CardGame.currentPile] == 0 || !found) {
				// Column position of each pile within its pyramid row.
				final int[] rowPositions = {
					0,0,0,1,1,2,1,2,3,1,2,3,4,1,2,3,4,5,1,2,3,4,5,6,1,2,3,4,5,6,7
				};
				int k2 = -1;
				
				// Picks the last free pile whose row position is at or left of the current one,
				// else the first free pile.
				while (++k2 < movableCount) {
					if (pick == -1 ||
						rowPositions[candidates[k2]] <=
							rowPositions[CardGame.currentPile]) {
						pick = candidates[k2];
					}
				}
				
				if (pick != -1) {
					CardGame.currentPile = pick;
				} else if (CardGame.columnSizes[savedPile] != 0) {
					CardGame.currentPile = savedPile;
				} else {
					// Called only to fill candidates with a stock-side pile.
					findSourceColumns();
					CardGame.currentPile = candidates[0];
				}
			}
		}
		CardGame.syncDrop();
	}
}
