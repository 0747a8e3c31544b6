import java.io.DataInputStream;

/**
 * Base of the five game modes. The board itself lives in CardGame; a mode lays it out, deals it
 * and drives the moves through CardGame's states. This class feeds the keys to the mode, keeps
 * the undo history and starts, resumes or plays back a game.
 */
public abstract class BaseSolver implements HintProvider {

	//// fields ////

	/** Undo steps kept; older steps are dropped. */
	private static final int HISTORY = 40;

	/** True once a board has been dealt or restored. */
	public static boolean boardReady;
	public static int hintRow = -1;
	/** History index of the step that undo would take back, -1 when there is none. */
	public static int undoStep = -1;
	public static int hintIndex = -1;
	/** Scratch list of piles the selection may move to. */
	public static int[] candidates = new int[64];

	/** Fan gaps: between face-down cards, after the last face-down card, between face-up cards. */
	public int downGap;
	public int lastDownGap;
	public int upGap;
	public int savedPile;
	public int previousPile;
	public int searchDepth;
	public int searchWidth;
	public int searchLimit;
	/** Take-back state of each step, 1-based: history[historySize] is the last step. */
	public int[] history = new int[HISTORY + 1];
	public int historySize;
	/** The board as CardGame.saveState wrote it before each step. */
	private final int[][] boards = new int[HISTORY + 1][];
	/** Source pile, target pile, card count and drag slots of each step. */
	private final int[][] moves = new int[HISTORY + 1][];


	//// the mode ////

	public abstract int getPileCount();
	public abstract int getColumnCount();
	public abstract void setup();
	public abstract void shuffleDeck();
	public abstract void tick();
	public abstract void onClick();
	public abstract void onIdle();
	public abstract void onKey(int keyCode);
	public abstract void startMove(int eventType);
	public abstract void finishState();
	public abstract void targetPrevious();
	public abstract void targetNext();
	public abstract void stepBackward();
	public abstract void stepForward();

	/** Columns before this index keep fixed flags, so their flags are not saved. */
	public int getSplitCount() {
		return getColumnCount();
	}


	//// game start ////

	/**
	 * Lays the board out and fills it: the next play-back level in play mode, otherwise the saved
	 * game of this mode, or a new deal when there is none or a new game was asked for.
	 */
	public void init() {
		final boolean newGame = CardGame.startGameRequest;
		CardGame.resetState();
		historySize = 0;
		undoStep = -1;
		setup();
		CardGame.buildShadows();
		if (CardGame.inPlay) {
			Texts.load();
			startLevel();
		} else {
			// A non-positive first entry in this mode's slot means no game is saved.
			if (newGame || CardGame.stateCache[CardGame.variant * 100] <= 0) {
				shuffleDeck();
				// A game counts as started when it is dealt.
				++CardGame.statistics[CardGame.variant * 2];
			} else {
				CardGame.loadState();
			}
			CardGame.redrawTable();
			// Saved right after the deal or load, so the slot holds the board from before the
			// first step.
			CardGame.saveState();
			App.saveState();
		}
		CardGame.syncDrop();
		boardReady = true;
	}

	/** Reads the start board and the recorded keys of the next level and starts the replay. */
	private void startLevel() {
		// Levels are played with the draw-one rule; the player's own Klondike rule comes back when
		// play mode ends (CardGame.handleMenuKey).
		if (++CardGame.levelIndex == 0) {
			CardGame.savedDrawThree = CardGame.drawThree;
		}
		CardGame.drawThree = false;
		DataInputStream in = null;
		try {
			in = new DataInputStream(getClass().getResourceAsStream(
				"/" + CardGame.levelCodes[CardGame.levelStarts[CardGame.variant] + CardGame.levelIndex]));
			CardGame.readLevel(in);
			in.close();
		} catch (Exception e) {
			// Any read failure, including a missing resource, ends the level start with this
			// exception.
			throw new RuntimeException("level " + CardGame.levelIndex + " unreadable");
		}
		CardGame.phase = 2;
		CardGame.advancePhase();
	}

	/** Shuffles cards in place: each card swaps places with a random one at or below it. */
	public static int[] shuffle(int[] cards) {
		// Walks i from the last index down to 1; j is drawn from 0..i, so a card may also stay
		// where it is. Index 0 gets no turn of its own, since every earlier swap could already
		// reach it.
		for (int i = cards.length; --i > 0;) {
			int j = Math.abs(PngEncoder.nextRandom()) % (i + 1);
			int card = cards[i];
			cards[i] = cards[j];
			cards[j] = card;
		}
		return cards;
	}

	/** The cards 0-51, shuffled. */
	public static int[] newDeck() {
		int[] cards = new int[52];
		for (int i = 52; --i >= 0;) {
			cards[i] = i;
		}
		return shuffle(cards);
	}

	/** Deals cards pile by pile, filling each pile to its dealt size. */
	public static void dealPiles(int[] cards) {
		// k is where the current pile's cards start in the deck. For example, with dealt sizes 17,
		// 0 and then seven 5s, the stock takes cards 0-16, the waste none and the columns 17-51.
		for (int i = 0, k = 0; i < CardGame.columnCount; k += CardGame.columnSizes[i++]) {
			System.arraycopy(cards, k, CardGame.pileCards[i], 0, CardGame.columnSizes[i]);
		}
	}

	/**
	 * Sizes the piles: count piles, each with its flags (0 face up, 1 face down, 2 and up a fan
	 * with the face-down count in bits 8 and up), its dealt card count, its capacity and its
	 * position.
	 */
	public void initLayout(int count, int[] flags, int[] dealt, int[] max, int[] x, int[] y) {
		CardGame.columnCount = count;
		CardGame.pileCards = new int[count][];
		for (int i = count; --i >= 0;) {
			CardGame.pileCards[i] = new int[max[i]];
		}
		CardGame.columnFlags = flags;
		CardGame.columnSizes = dealt;
		CardGame.columnX = x;
		CardGame.columnY = y;
	}


	//// input ////

	/** Up and down change the row, left and right the pile; back opens the pause menu. */
	public void handleInput(int key, int action) {
		// Keys are ignored while endGame's freeze is running.
		if (CardGame.freezeTicks > 0) {
			return;
		}
		// Keys are logged only in phase 1.
		if (CardGame.phase == 1) {
			CardGame.logEvent(key);
		}
		switch (action) {
			case 1:
				targetPrevious();
				break;
			case 6:
				targetNext();
				break;
			case 2:
				stepBackward();
				break;
			case 5:
				stepForward();
				break;
			case 8:
				onClick();
				break;
			case 13:
				// The pause menu opens between moves, not in the middle of one.
				if (CardGame.state == 1 || CardGame.state == 2 || CardGame.state == 13 || CardGame.state == 666) {
					CardGame.gameOver = true;
					App.playSound(5);
				}
				break;
			default:
				onKey(key);
		}
	}

	/** Called when a key is released. */
	public void onKeyReleased() {
		onIdle();
	}

	/** Moves the selection dir steps through the first count candidates, wrapping around. */
	public void moveSelection(int count, int dir) {
		// With no candidates the selection stays where it is.
		if (count <= 0) {
			return;
		}
		int i = count;
		// Leaves i on the current pile's index, or -1 when the current pile is not among the
		// candidates.
		while (--i >= 0 && candidates[i] != CardGame.currentPile) {
		}
		// If the current pile was not found, the selection enters at the first candidate going
		// forward or the last going back. Adding count keeps the step non-negative: with count 5,
		// i 0 and dir -1, (0 - 1 + 5) % 5 = 4.
		i = i < 0 ? (dir > 0 ? 0 : count - 1) : (i + dir + count) % count;
		CardGame.currentPile = candidates[i];
	}


	//// undo ////

	/**
	 * Records the step that CardGame.state has just started. CardGame.saveState last ran when the
	 * board was idle, so its slot still holds the board from before this step.
	 */
	public void recordMove() {
		// When the history is full, the oldest step at index 1 is dropped and steps 2..HISTORY
		// shift down one. Index 0 is never used.
		if (historySize == HISTORY) {
			System.arraycopy(history, 2, history, 1, HISTORY - 1);
			System.arraycopy(boards, 2, boards, 1, HISTORY - 1);
			System.arraycopy(moves, 2, moves, 1, HISTORY - 1);
			--historySize;
		}
		++historySize;
		// Maps the state that started the step to the state that takes it back. A 0 marks a step
		// that restoreBoard undoes at once.
		switch (CardGame.state) {
			case 3:
				history[historySize] = 18;
				break;
			case 4:
				history[historySize] = 17;
				break;
			case 7:
			case 8:
				history[historySize] = 14;
				break;
			case 9:
				history[historySize] = 15;
				break;
			case 10:
				history[historySize] = 16;
				break;
			case 12:
				history[historySize] = 19;
				break;
			default:
				history[historySize] = 0;
		}
		// Mode 4's board takes 200 entries of stateCache and the others 100. Each board starts at
		// variant * 100.
		int count = CardGame.variant == 4 ? 200 : 100;
		System.arraycopy(CardGame.stateCache, CardGame.variant * 100,
			boards[historySize] = new int[count], 0, count);
		// Layout: source, target, card count, slot count, then that many drag slots.
		int[] move = moves[historySize] = new int[4 + CardGame.pileCount];
		move[0] = CardGame.movingPile;
		move[1] = CardGame.currentPile;
		move[2] = CardGame.moveCount;
		move[3] = CardGame.pileCount;
		System.arraycopy(CardGame.slotFlags, 0, move, 4, CardGame.pileCount);
		undoStep = historySize;
	}

	/**
	 * Takes the last step back: slides, turned-over stocks and drags run backwards, other steps
	 * start the mode's own take-back state, and a step without one restores the board at once.
	 */
	public void undo() {
		if (historySize == 0) {
			return;
		}
		final int back = history[historySize];
		// Must come before restoreBoard, which reads boards[historySize + 1].
		final int[] move = moves[historySize--];
		undoStep = historySize > 0 ? historySize : -1;
		switch (back) {
			case 0:
				restoreBoard();
				return;
			case 14:
				// The cards slide from the step's target back to its source; restoreBoard then
				// puts the saved board back.
				CardGame.state = 14;
				CardGame.hintsOn = false;
				CardGame.currentPile = move[1];
				CardGame.moveCount = move[2];
				CardGame.pickUpColumn(move[2]);
				CardGame.currentPile = move[0];
				CardGame.delayTicks = CardGame.yOffset = 4;
				CardGame.frameCount = 0;
				return;
			case 16: {
				// The stock is dealt back onto the waste, the turn-over animation run backwards.
				int size = CardGame.columnSizes[0];
				CardGame.state = 16;
				System.arraycopy(CardGame.pileCards[0], 0, CardGame.movingCards, 0, size);
				CardGame.xOffset = size;
				// Runs the turn-over animation for the stock's size, but never for fewer than 6
				// frames: size 2 gives 6, size 10 gives 8.
				CardGame.yOffset = size < 4 ? 6 : size - 2;
				CardGame.delayTicks = 0;
				CardGame.columnSizes[0] = 0;
				CardGame.drawBoardFrame();
				return;
			}
			case 19: {
				// Each dragged card goes back from its target to its source, the last one first.
				int count = move[3];
				for (int i = count; --i >= 0;) {
					// Slots are read in reverse, so the card dragged last is sent back first.
					int slot = move[4 + count - 1 - i];
					CardGame.slotFlags[i] = CardGame.dragRange + ((slot >> 16) << 8) + (((slot >> 8) & 0xff) << 16);
				}
				CardGame.state = 19;
				CardGame.pileCount = count;
				CardGame.dragPos = -1;
				CardGame.frameCount = 3;
				CardGame.yOffset = CardGame.dragRange;
				return;
			}
			default:
				startMove(back);
		}
	}

	/** Puts back the board saved before the step undo has just taken back, and goes idle. */
	public void restoreBoard() {
		int count = CardGame.variant == 4 ? 200 : 100;
		// The popped step sits one above historySize, because undo has already lowered it.
		System.arraycopy(boards[historySize + 1], 0, CardGame.stateCache, CardGame.variant * 100, count);
		CardGame.loadState();
		CardGame.state = 1;
		CardGame.moveCount = 0;
		CardGame.hintsOn = true;
		CardGame.redrawTable();
		CardGame.syncDrop();
	}


	//// game end ////

	/** Freezes the board for a moment, then shows the win animation or the loss board. */
	public void endGame(boolean won) {
		CardGame.wonPending = won;
		CardGame.freezeTicks = 12;
	}
}
