/*
 * Runs the card table for several card game variants on a MIDP canvas, with all state in static
 * fields shared with the game modes. Each paint call is one frame. It hands at most one key
 * (queued, replayed or undo) to the BaseSolver chosen in initModes, draws the frame through
 * drawGame and advances the mode through tickGame; with gameOver set it runs the pause menu
 * instead. Settled cards are painted into the tall off-screen tableImage under a clip mirrored in
 * clipX/clipY/clipW/clipH, while lifted, flipping and flying cards are drawn over it each frame
 * according to state. Save slots in stateCache are serialised by writeState and readSavedState,
 * and advancePhase records or replays key logs against a snapshot of them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;

public final class CardGame implements HintProvider, GameConstants, IntConstants {
	/**
	 * Size of eventQueue in ints. logEvent stops once queueIndex reaches queueCapacity - 3, so a
	 * log holds at most 74 key/time pairs.
	 */
	public static int queueCapacity = 150;
	/**
	 * Input log as pairs: a key code at an even index, then the frame time it happened at
	 * (frameClock - eventBase). Two 42 keys in a row mark the end.
	 */
	public static int[] eventQueue = new int[queueCapacity];
	/**
	 * Copy of stateCache taken when advancePhase starts a recording, or filled by readLevel;
	 * playback restores the current variant's slot from it.
	 */
	public static int[] savedStates = new int[600];
	/**
	 * Stage of advancePhase: 0 takes the snapshot, 1 writes the end marker, 2 restores the
	 * snapshot and starts playback, and 3 is playback, which paint feeds from the log.
	 */
	public static int phase = 0;
	public static int queueIndex;
	public static long eventBase;
	/**
	 * Counts ticked frames (tickGame); event times are measured against it, and it stands still
	 * during the opening curtain.
	 */
	public static long frameClock;
	public static long nextEventTime;
	public static int currentEvent;
	public static Screen screen;
	/** Kept over a game so that the menus need not be loaded again; null drops them. */
	public static Object assetsCache;
	/** Text taken from the phone's text box or list (App.commandAction). */
	public static String inputText;
	/** The phone's list that App.commandAction reads a choice from. */
	public static Object choiceList;
	/** The player's name for the online scores, kept with the settings. */
	public static String playerName = "";
	public static String statusText;
	/**
	 * Level ranges: variant v owns levels levelStarts[v] to levelStarts[v + 1] - 1, so variants 0
	 * to 4 have 3, 3, 2, 2 and 3 levels.
	 */
	public static final int[] levelStarts = {0, 3, 6, 8, 10, 13};
	/**
	 * Thirteen entries, the same as the level total levelStarts ends on.
	 */
	public static final String[] levelCodes = {
		"ds1", "ds2", "ds3", "gf4", "df2", "gf3",
		"p995", "p992", "dp2", "dp3", "gp2", "gp5", "gp3"
	};
	/**
	 * Level within the current variant during playback, counted from 0.
	 */
	public static int levelIndex = -1;
	public static boolean levelChangeRequested = false;
	/**
	 * Direction of a requested level change: -1 previous, 1 next, 0 leave playback.
	 */
	public static int actionDirection;
	/**
	 * Picks the variant's level range, its stateCache slot (variant*100) and its pair of
	 * statistics entries, and branches much of the drawing.
	 */
	public static int variant;
	/**
	 * Board stage that drawGame animates: -1 no game, 20 and 21 the closing and opening curtains,
	 * 666 the end-of-round screen; other values come from the modes.
	 */
	public static int state = -1;
	public static int frameCount;
	public static int delayTicks;
	public static int xOffset;
	public static int yOffset;
	public static int animTick;
	public static int blinkTimer = -1;
	/**
	 * While set, keys only move between levels, and saveState, clearStateSlot, App.saveState in
	 * beginRound and the win statistics are skipped.
	 */
	public static boolean inPlay = false;
	/**
	 * Curtain progress; state 20 counts it down to 0 and state 21 up to transitionSteps.
	 */
	public static int curtainStep;
	public static int transitionSteps = 4;
	public static boolean pendingFlip;
	public static int redrawCount;
	public static int columnCount;
	public static int[][] pileCards;
	/**
	 * Per pile: below 2 the pile shows only its top card, with the value used as the face-down
	 * flag; from 2 up the pile is fanned and bits 8 and up hold its number of face-down cards.
	 */
	public static int[] columnFlags;
	public static int[] columnSizes;
	public static int[] columnX;
	public static int[] columnY;
	/**
	 * Cards lifted or in flight. For a flip, entry 1 holds the card's y and entry 2 the shadow
	 * offset used as spinBase.
	 */
	public static int[] movingCards = new int[52];
	/**
	 * Five 100-int save slots, one per variant at variant*100. Entry 0 is variant + 1 while the
	 * slot is in use and 0 when empty, entry 1 packs currentPile with the redeal count from bit 8,
	 * then come the column and split counts and the per-column data written by saveState. Variant
	 * 4's slot runs on into the next 100.
	 */
	public static int[] stateCache = new int[600];
	/**
	 * Two entries per variant: odd ones count wins (beginRound); resetStats sets each even one to
	 * 1 when the variant has a saved slot.
	 */
	public static int[] statistics = new int[10];
	public static int[][][] scoreTable = new int[5][11][4];
	public static int[] scoreRows = new int[5];
	public static String[][] scoreNames = new String[5][11];
	/**
	 * With dragRange 5 and dragStep 3, drag slot 0 is active in frames 0-4, slot 1 in 3-7 and so
	 * on, so the cards move off in overlapping turns.
	 */
	public static int dragRange = 5;
	public static int dragStep = 3;
	public static int pileCount;
	public static int dragPos;
	public static boolean autoPlay;
	/**
	 * Per drag slot: low byte a countdown that updateDragBack lowers, bits 8-15 the source pile,
	 * bits 16 and up the target pile.
	 */
	public static int[] slotFlags = new int[100];
	/**
	 * Start x of each drag slot at index i and start y at index i + 100.
	 */
	public static int[] slotX = new int[200];
	public static int[] slotCards = new int[100];
	public static int currentPile;
	public static BaseSolver mode;
	public static FreeMode freeMode;
	public static ReelMode reelMode;
	public static ClassicMode classicMode;
	public static SolitaireAi solitaireAi;
	public static PyramidMode pyramidMode;
	public static int gameType;
	public static boolean drawThree;
	public static boolean threePasses;
	public static int difficulty;
	public static boolean savedDrawThree;
	public static String lastMessage = "";
	public static boolean returnToMenu;
	public static boolean exitRequested;
	public static boolean startGameRequest;
	public static boolean gameOver;
	public static int menuOffset;
	public static int menuPhase;
	public static int menuSelection;
	public static boolean undoRequested;
	public static boolean hasSavedGame;
	public static boolean drawDimmed = false;
	/**
	 * One image per menu item; item 1 shows the next image id while no undo is possible.
	 */
	public static final int[] menuIconIds = {85, 159, 86, 92};
	public static int cardHeight = 28;
	public static int cardWidth = 20;
	public static int selectorHeight = 34;
	public static int selectorWidth = 26;
	public static int backdropHeight;
	public static int stripHeight;
	public static int markerOffsetX;
	public static int markerOffsetY;
	/**
	 * Background chosen by gameType in loadAssets; it is also drawn, clipped, into the place of a
	 * pile that became empty.
	 */
	public static int backImageId;
	public static int backImageAltId;
	public static Image[] largeFaceImages = new Image[2];
	public static Image[] largeSuitImages = new Image[2];
	public static Image[] smallFaceImages = new Image[2];
	public static Image[] smallSuitImages = new Image[2];
	/**
	 * Either the large or the small set, chosen by loadImages: index 0 plain, index 1 the tinted
	 * copy used for highlighted cards. Each image holds the face in its top cardHeight rows and
	 * the back below.
	 */
	public static Image[] cardFaceImages;
	public static Image[] cardSuitImages;
	/**
	 * One-row strips cut from the card outline by buildShadows; drawPanel and drawSplitPanel stack
	 * them into a card-shaped shadow.
	 */
	public static Image shadowTop;
	public static Image shadowBottom;
	public static Image shadowMiddle;
	/**
	 * Tinted copies of the gameType 2 background pieces, drawn by drawCardColumn in place of an
	 * empty framed column.
	 */
	public static Image[] cardMaskImages = new Image[2];
	/**
	 * True only when loadAssets found its images already loaded during level playback; resetState
	 * then opens with the curtain instead of state 1.
	 */
	private static boolean savedPlaying = false;
	public static Graphics activeGraphics;
	/**
	 * Off-screen board, 176 by 328, which drawBoardScroll shows through the 208-pixel screen.
	 */
	public static Image tableImage;
	private static Graphics tableGraphics;
	/**
	 * Shared by drawScaledCard (one card high) and pickUpColumn (a whole fanned group), and
	 * rebuilt whenever the required height changes.
	 */
	private static Image scratchImage;
	private static Graphics scratchGraphics;
	public static int scratchHeight;
	/**
	 * Screen start point of the current flight, set by pickUpColumn or focusPile and read by
	 * drawMoveAnim.
	 */
	public static int lastX;
	public static int lastY;
	public static int lastPile = -1;
	/**
	 * Number of cards lifted or flying onto currentPile; commitMove appends that many from
	 * movingCards.
	 */
	public static int moveCount;
	public static int movingPile;
	/**
	 * Vertical offset at which tableImage is drawn, from 0 up to 120 pixels of scroll, stored as a
	 * negative number.
	 */
	public static int scrollY;
	public static int scrollStart;
	public static int scrollTarget;
	public static int scrollDuration;
	public static int scrollTimer;
	public static boolean scrollLocked;
	public static int scrollMax;
	public static int markerMoveTimer;
	public static int wobble;
	public static int easeStep;
	public static int prevPile = 0;
	public static int dropX = 88;
	public static int dropY = 203;
	public static int selectorPulse;
	/**
	 * Graphics.setColor uses only the low 24 bits, so the alpha byte has no effect on the selector
	 * colour.
	 */
	public static int shadowColor = 0xff00eeff;
	public static boolean hintsOn = true;
	public static int cursorPile = -1;
	private static int[] pointArray = new int[16];
	public static boolean initDone = false;
	/**
	 * At most one press and one release are kept per frame; later ones before the next paint are
	 * dropped.
	 */
	private static boolean keyQueued;
	private static boolean releaseQueued;
	private static int pendingKey;
	private static int pendingReleaseKey;
	/**
	 * Counts down each drawGame; on reaching zero beginRound runs with wonPending, and while
	 * positive tickGame does nothing.
	 */
	public static int freezeTicks;
	public static boolean wonPending;
	/**
	 * Per flying card in the win animations: start point, velocity, frame and step counters, and
	 * hops left.
	 */
	public static int[] slotX0 = new int[4];
	public static int[] slotY0 = new int[4];
	public static int[] slotFrames = new int[8];
	public static int[] slotVelX = new int[4];
	public static int[] slotStep = new int[8];
	public static int[] slotVelY = new int[4];
	public static int[] slotBounces = new int[4];
	/**
	 * First of the four columns the bounce animation launches cards from; a value of 9 turns the
	 * launches off.
	 */
	public static int moveSet = 4;
	public static int[] movingCardIds = new int[4];
	public static int[] movingTimers = new int[4];
	/**
	 * Falling cards of the bounce animation, one row each: zoom step, fall speed, x, y and card.
	 */
	public static int[][] sprites;
	public static int spriteCount;
	/**
	 * Fixed at class load from the default card size, so they are 22 and 29 whatever cardWidth and
	 * cardHeight later become.
	 */
	public static final int cardGapX = cardWidth + 2;
	public static final int cardGapY = cardHeight + 1;
	/**
	 * Card position offsets for four layouts, 26 entries per layout: 13 x values followed by 13 y
	 * values, indexed as layout*26 + slot and layout*26 + 13 + slot. updatePatternDeal picks the layout
	 * from the card's suit (card / 13).
	 */
	public static final int[] offsetTable = {
		0, -cardGapX/2, cardGapX/2, -2*cardGapX, 2*cardGapX, -2*cardGapX - cardWidth, 2*cardGapX + cardWidth, -2*cardGapX, 2*cardGapX, 0, -cardWidth, 0, cardWidth,
		-cardGapY - cardHeight, -cardGapY, -cardGapY, 0, 0, cardGapY/2, cardGapY/2, cardGapY, cardGapY, 2*cardGapY - 5, 2*cardGapY + cardHeight - 5, 2*cardGapY + cardHeight - 5, 2*cardGapY + cardHeight - 5,
		0, -cardGapX, 0, cardGapX, -2*cardGapX, -cardGapX, 0, cardGapX, 2*cardGapX, -cardGapX, 0, cardGapX, 0,
		-2*cardGapY, -cardGapY, -cardGapY, -cardGapY, 0, 0, 0, 0, 0, cardGapY, cardGapY, cardGapY, 2*cardGapY,
		0, -cardGapX, 0, cardGapX, -2*cardGapX, -cardGapX, 0, cardGapX, 2*cardGapX, 0, -cardGapX, 0, cardGapX,
		-2*cardGapY, -cardGapY, -cardGapY, -cardGapY, -cardGapY/2, 0, 0, 0, -cardGapY/2, cardGapY, 2*cardGapY, 2*cardGapY, 2*cardGapY,
		-2*cardGapX, -cardGapX, -cardGapX/2, cardGapX, 2*cardGapX, -2*cardGapX, cardGapX/2, 2*cardGapX, -2*cardGapX, -cardGapX, 0, cardGapX, 2*cardGapX,
		-2*cardGapY, -cardGapY*3/2, -cardGapY/2, -cardGapY*3/2, -2*cardGapY, -cardGapY, -cardGapY/2, -cardGapY, 0, cardGapY/2, cardGapY, cardGapY/2, 0
	};
	/**
	 * Card in each of the 13 pattern places, or -1 while the place is free.
	 */
	public static int[] pileTop = new int[13];
	/**
	 * 52 ints for the 13 pattern places: x at i, y at i + 13, x speed at i + 26, y speed at i +
	 * 39.
	 */
	public static int[] pileFlip;
	/**
	 * Screen y of the pattern's first row, recomputed for each dealt card so its layout is
	 * centred.
	 */
	public static int pileLift = 90;
	public static int[] randomIndex = new int[2];
	public static int waitTicks;
	public static int tickCounter;
	public static int activeColumn;
	/**
	 * Win animation chosen by beginRound: 0 spiral, 1 bounce, 2 cascade, 3 fan, 4 pattern.
	 */
	public static int endingAnimation = 1;
	public static int endFrames;
	public static boolean roundWon;
	public static boolean winIntro;
	public static int spinBase = 0;
	public static int[] animX;
	public static int[] animY;
	public static int angle = 0;

	/**
	 * Sine in thousandths for whole degrees 0 to 90; updateSpiral folds other angles onto this
	 * quarter.
	 */
	public static final int[] sinTable = {
		0, 18, 35, 53, 70, 88, 105, 122, 140, 157, 174, 191, 208, 225, 242, 259,
		276, 293, 310, 326, 343, 359, 375, 391, 407, 423, 439, 454, 470, 485, 500, 516,
		530, 545, 560, 574, 588, 602, 616, 630, 643, 657, 670, 682, 695, 708, 720, 732,
		744, 755, 767, 778, 789, 799, 810, 820, 830, 839, 849, 858, 867, 875, 883, 892,
		899, 907, 914, 921, 928, 934, 940, 946, 952, 957, 962, 966, 971, 975, 979, 982,
		985, 988, 991, 993, 995, 997, 998, 999, 1000, 1000, 1000
	};
	/**
	 * Mirror of the clip last set through setClipRect; drawClipped, drawClippedRgb, drawCards and
	 * drawBackground intersect with it, and direct setClip calls do not update it.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipH;
	private static int clipW;
	/**
	 * Lookup table for the reflected CRC-32 used by crc32 to rewrite a chunk checksum after
	 * patchChunk.
	 */
	public static long[] crcTable = new long[256];

	static {
		// Each entry is the byte value shifted right eight times, xoring in the polynomial
		// whenever a one bit drops out.
		int val = -1;
		while (++val < 256){
			long crc = val;
			int j = -1;
			while (++j < 8){
				crc = (crc & 1L) != 0L ? 0xEDB88320L ^ (crc >> 1) : (crc >> 1);
			}
			crcTable[val] = crc;
		}
	}

	/**
	 * Moves the record/replay machine on one stage per call. Stage 0 snapshots the saves and
	 * clears the clock and log; stage 1 appends the two-42 end marker; stage 2 loads this
	 * variant's snapshot slot into the board, puts the live slot back so stateCache ends up
	 * unchanged, rebuilds the table and reads the first event; stage 3 is reached when readEvent
	 * meets the end marker and, during level playback, asks for the next level.
	 */
	public static void advancePhase(){
		switch(phase){
			case 0: {
				saveState();
				System.arraycopy(stateCache, 0, savedStates, 0, 600);
				frameClock = 0;
				eventBase = 0;
				queueIndex = -1;
				phase = 1;
				return;
			}
			case 1: {
				logEvent(42);
				logEvent(42);
				phase = 2;
				return;
			}
			case 2: {
				int count = 100;
				// Variant 4 keeps a 200-int slot, the others 100.
				if (variant == 4){
					count += 100;
				}
				int offset = variant * 100;
				int[] backup = new int[count];
				// Only this variant's part of stateCache is swapped: loadState reads the snapshot,
				// then the live values are copied back.
				System.arraycopy(stateCache, offset, backup, 0, count);
				System.arraycopy(savedStates, offset, stateCache, offset, count);
				loadState();
				System.arraycopy(backup, 0, stateCache, offset, count);
				redrawTable();
				patchEventLog();
				phase = 3;
				queueIndex = -1;
				frameClock = 0;
				eventBase = 0;
				readEvent();
				return;
			}
			case 3: {
				if (inPlay){
					levelChangeRequested = true;
					actionDirection = 1;
				}
				phase = 0;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Appends a key and its time; once fewer than four ints remain, events are dropped without any
	 * sign.
	 */
	public static void logEvent(int key){
		if (queueIndex < queueCapacity - 3){
			eventQueue[++queueIndex] = key;
			eventQueue[++queueIndex] = (int) (frameClock - eventBase);
		}
	}

	/**
	 * When this event is 42 and the one before it was also 42, the recording is over and the
	 * machine moves on. The key of the event before is at queueIndex - 3, so the log must not
	 * begin with a lone 42 at position 0.
	 */
	private static void readEvent(){
		currentEvent = eventQueue[++queueIndex];
		nextEventTime = eventQueue[++queueIndex];
		if (currentEvent == 42 && eventQueue[queueIndex - 3] == 42){
			advancePhase();
		}
	}

	/**
	 * Finds the end marker (42 at i and again at i + 2) and, unless this is the last level of its
	 * variant, moves the first marker's time to 120 frames after the event before it, so playback
	 * ends that long after the last key. For variant 1 at levelIndex 2, code is 3 + 2 = 5 =
	 * levelStarts[2] - 1, so the time is kept as loaded.
	 */
	private static void patchEventLog(){
		int i = 0;
		while (eventQueue[i] != 42 || eventQueue[i + 2] != 42){
			i += 2;
		}

		int code = levelStarts[variant] + levelIndex;
		boolean flag = false;
		for (int j = -1; ++j < levelStarts.length;){
			flag |= (code == levelStarts[j] - 1);
		}
		if (!flag){
			eventQueue[i + 1] = eventQueue[i - 1] + 120;
		}
	}

	/**
	 * Reads one level: events as a key byte and a time of two bytes, high byte first, until two 42
	 * keys in a row, then the variant's save slot as 16-bit values, (first << 8) + second with
	 * both bytes signed, into savedStates.
	 */
	public static void readLevel(DataInputStream stream) throws IOException {
		int i = 0;
		while(true) {
			eventQueue[i] = stream.readByte();
			eventQueue[i + 1] = (stream.readByte() << 8) | (stream.readByte() & 255);
			if (eventQueue[i] == 42 && eventQueue[i - 2] == 42) {
				int blocks;
				if (variant != 4) {
					blocks = 1;
				} else {
					blocks = 2;
				}

				for(i = variant * 100; i < (variant + blocks) * 100; ++i) {
					savedStates[i] = (stream.readByte() << 8) + stream.readByte();
				}
				return;
			}

			i += 2;
		}
	}

	/**
	 * gameType 4 takes its face and pip images from resources 134 and 135, the others from 132 and
	 * 133. Each set gets a copy at index 1 with one chunk's bytes scaled by patchChunk (tint 6),
	 * used where drawCard is asked for the highlight.
	 */
	private static void loadImages() throws Exception {
		if (gameType != 4) {
			largeFaceImages[0] = ResourceCache.getImage(132);
			largeFaceImages[1] = loadTintedImage(132, 6);
			largeSuitImages[0] = ResourceCache.getImage(133);
			largeSuitImages[1] = loadTintedImage(133, 6);
			cardFaceImages = largeFaceImages;
			cardSuitImages = largeSuitImages;
			if (gameType == 2) {
				cardMaskImages[0] = loadTintedImage(153, 5);
				cardMaskImages[1] = loadTintedImage(152, 5);
			}
		} else {
			smallFaceImages[0] = ResourceCache.getImage(134);
			smallFaceImages[1] = loadTintedImage(134, 6);
			smallSuitImages[0] = ResourceCache.getImage(135);
			smallSuitImages[1] = loadTintedImage(135, 6);
			cardFaceImages = smallFaceImages;
			cardSuitImages = smallSuitImages;
		}
	}

	/**
	 * Works on a copy so the byte array held by ResourceCache is left as it was, then decodes the
	 * patched bytes into a new Image.
	 */
	private static Image loadTintedImage(int id, int scale){
		byte[] src = ResourceCache.getBytes(id);
		byte[] data = new byte[src.length];
		System.arraycopy(src, 0, data, 0, src.length);
		patchChunk(data, scale);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Clears per-game board, scroll, selector and request state before a game; the board arrays
	 * are set to null for the mode to rebuild.
	 */
	public static void resetState(){
		releaseQueued = false;
		keyQueued = false;
		BaseSolver.boardReady = false;
		state = savedPlaying ? 21 : 1;
		shadowColor = 0xff00eeff;
		pileCards = null;
		columnFlags = null;
		columnY = columnX = columnSizes = null;
		moveCount = markerMoveTimer = scrollStart = 0;
		scrollTarget = scrollDuration = scrollMax = scrollY = scrollTimer = 0;
		BaseSolver.hintRow = -1;
		BaseSolver.undoStep = -1;
		BaseSolver.hintIndex = -1;
		cursorPile = -1;
		lastPile = -1;
		curtainStep = 0;
		pendingFlip = false;
		levelChangeRequested = undoRequested = startGameRequest = exitRequested = gameOver = false;
		scrollLocked = autoPlay = drawDimmed = false;
		initDone = hintsOn = true;
		phase = 0;
	}

	public CardGame() {
		variant = 0;
	}

	/**
	 * During level playback the key never reaches the mode: actions 2 and 5 ask for the previous
	 * or next level while one exists, 13 asks to leave, and nothing happens while the curtain
	 * closes (state 20). Otherwise the key waits for the next paint, and a second press before
	 * then is dropped.
	 */
	public static void handleKey(int keyCode) {
		if (inPlay) {
			if (state == 20) {
				return;
			}

			int action = GameCanvas.instance.translateKey(keyCode);
			switch(action) {
				case 2:
					if (levelIndex > 0) {
						levelChangeRequested = true;
						actionDirection = -1;
						return;
					}
					break;
				case 5:
					// Levels in this variant, e.g. 6 - 3 = 3 for variant 1; the last has index
					// size - 1.
					int size = levelStarts[variant + 1] - levelStarts[variant];
					if (levelIndex < size - 1) {
						levelChangeRequested = true;
						actionDirection = 1;
						return;
					}
					break;
				case 13:
					levelChangeRequested = true;
					actionDirection = 0;
					break;
				default:
					break;
			}
			return;
		}
		if (!keyQueued) {
			pendingKey = keyCode;
			keyQueued = true;
		}
	}

	/**
	 * Keeps only the first release per frame; paint passes it to the mode after drawing and
	 * ticking.
	 */
	public static void queueKeyRelease(int altKey) {
		if (!releaseQueued) {
			pendingReleaseKey = altKey;
			releaseQueued = true;
		}
	}

	/**
	 * One frame. In a game, a due replay event is pressed, a pending undo becomes key 51 once the
	 * state is 1, 2, 7 or 13, the key goes to the mode, the board is drawn and ticked, and the
	 * release is delivered. If gameOver became set during the frame, the table is turned into the
	 * menu backdrop. With gameOver already set, keys drive the menu instead. The pending key is
	 * cleared at the end whether or not it was used.
	 */
	public static void paint(Graphics graphics) throws Exception {
		clearClip(graphics);
		activeGraphics = graphics;
		if (!gameOver) {
			// Once more frames have passed than the next event's time, that key is pressed as if
			// typed and the following event read.
			if (phase == 3 && frameClock - eventBase > nextEventTime){
				pendingKey = currentEvent;
				keyQueued = true;
				readEvent();
			}
			if (keyQueued || undoRequested) {
				if (undoRequested &&
					(state == 1 || state == 13 || state == 7 || state == 2)) {
					undoRequested = false;
					pendingKey = 51;
					keyQueued = true;
				}
				// An undo that waits for such a state hands on no key until then.
				if (keyQueued) {
					int action = GameCanvas.instance.translateKey(pendingKey);
					mode.handleInput(pendingKey, action);
				}
			}
			if (!gameOver) {
				drawGame();
				if (inPlay) {
					drawHud(graphics);
				}
				tickGame();
			}
			if (releaseQueued) {
				GameCanvas.instance.translateKey(pendingReleaseKey);
				mode.onKeyReleased();
				releaseQueued = false;
			}
			if (gameOver) {
				captureBackground();
			}
			// A level change asked for by handleKey or advancePhase runs the menu's leave item
			// (selection 3, action 8).
			if (levelChangeRequested) {
				menuSelection = 3;
				handleMenuKey(8, 8);
			}
		} else {
			if (keyQueued) {
				int action = GameCanvas.instance.translateKey(pendingKey);
				handleMenuKey(pendingKey, action);
			}
			if (App.paused) {
				drawMenu(graphics);
			}
		}
		keyQueued = false;
		--redrawCount;
	}

	/**
	 * When the target changes and scroll is not locked, a new five-frame glide starts from the
	 * current place each frame, so the board covers about a fifth of the remaining gap per frame.
	 * From scrollY 0 to target 50: top is -50 and the first frame gives -50 - (0 - 50)*4/5 = -10,
	 * the next -50 - (10 - 50)*4/5 = -18. A locked scroll instead runs its glide to scrollMax over
	 * scrollDuration frames.
	 */
	private static void drawBoardScroll(Graphics graphics){
		if (scrollLocked){
			scrollTarget = scrollMax;
		} else if (-scrollY != scrollTarget){
			scrollStart = -scrollY;
			scrollTimer = scrollDuration = 5;
		}

		if (scrollTimer > 0){
			--scrollTimer;
		}

		if (tableImage == null){
			return;
		}

		// Scroll is clamped to 0..120, the extra height of the 328-pixel table over the 208-pixel
		// screen.
		int top = -Math.min(Math.max(scrollTarget, 0), 120);
		scrollY = top - (scrollStart + top) * scrollTimer / Math.max(1, scrollDuration);
		graphics.drawImage(tableImage, 0, scrollY, 0);
		drawFrameBorders(graphics);
	}

	/**
	 * The frame pieces are drawn at fixed screen places after the scrolled table, so the board
	 * edges stay put while it scrolls.
	 */
	private static void drawFrameBorders(Graphics graphics){
		graphics.drawImage(ResourceCache.getImage(149), 0, 0, 0);
		graphics.drawImage(ResourceCache.getImage(146), 0, 205, 0);
		graphics.drawImage(ResourceCache.getImage(147), 0, 3, 0);
		graphics.drawImage(ResourceCache.getImage(148), 173, 4, 0);
	}

	/**
	 * Locks the scroll onto the lowest card so that the whole layout can be seen. scrollMax is the
	 * lowest card bottom plus a 14-pixel margin, minus the screen height, capped at 120, and the
	 * glide takes a tenth of the distance in frames.
	 */
	public static void computeScrollMax(){
		scrollStart = -scrollY;
		scrollMax = 0;
		scrollLocked = true;
		int i = -1;
		while (++i < columnCount){
			// scrollTimer serves here only as a scratch value for each column's bottom; cards
			// lifted above the current pile add their fanned height.
			scrollTimer = cardY(i, columnSizes[i] - 1) + cardHeight + 14;
			if (moveCount > 0 && i == currentPile){
				scrollTimer += moveCount * mode.upGap;
			}
			if (scrollTimer > scrollMax){
				scrollMax = scrollTimer;
			}
		}

		// E.g. a lowest bottom of 250 gives scrollMax 42, and from scrollY 0 the glide takes 42 /
		// 10 = 4 frames; a distance under 10 gives 0 frames and a jump.
		scrollMax = Math.min(scrollMax - 208, 120);
		scrollTimer = scrollDuration = Math.abs(scrollMax + scrollY) / 10;
	}

	/**
	 * frameCount counts down from above 80 while nothing is drawn, then the board reveals. Once it
	 * goes below zero the reveal runs backwards, and at -revealFrames - 10 the intro ends. Won
	 * rounds then hold for 80 more frames.
	 */
	private static void drawIntro(Graphics graphics){
		if (frameCount > 80){
			--frameCount;
			return;
		}

		MenuScreen.drawFade(graphics);
		if (MenuScreen.frame > MenuScreen.revealFrames || frameCount < 0){
			if (--frameCount < 0){
				MenuScreen.frame -= 2;
			}
			if (frameCount <= -MenuScreen.revealFrames - 10){
				winIntro = false;
				MenuScreen.boardImage = null;
				MenuScreen.boardGraphics = null;
				MenuScreen.frame = 0;
				frameCount = roundWon ? 80 : 0;
			}
		}
	}

	/**
	 * frameCount starts at 100 (beginRound), so the board image shows for 70 frames, nothing more
	 * is drawn for 30, and the next frame sets gameOver, which paint turns into the menu.
	 */
	private static void drawOutro(Graphics graphics){
		if (--frameCount >= 30){
			graphics.drawImage(MenuScreen.boardImage, 41, 54, 0);
			return;
		}
		if (frameCount < 0){
			gameOver = true;
			state = -1;
		}
	}

	/**
	 * Win animation: for variants 0 and 1 cards leave the tops of columns moveSet to moveSet + 3
	 * one by one and hop across the screen in shrinking jumps, each leaving a copy on the table
	 * where it settles; for the other variants moveSet is 9 and only the rain of falling cards
	 * runs. It ends after 250 frames.
	 */
	private static void updateBounce(){
		// The CARD_FACE_FRAMES cache entry is only built once, so this branch runs on the first frame of
		// the animation and sets it up.
		if (ResourceCache.isEmpty(IntConstants.CARD_FACE_FRAMES)){
			buildZoomFrames();
			movingTimers[3] = movingTimers[2] = movingTimers[1] = movingTimers[0] = 1;
			sprites = new int[20][5];
			switch(variant) {
				case 0:
				case 1:
					moveSet = 4;
					break;
				case 4:
					moveSet = 1;
					moveSet = 9;
					break;
				default:
					moveSet = 9;
					break;
			}
		}
		for (int i = 0; moveSet != 9 && i < 4; ++i){
			if (--movingTimers[i] == 0){
				// Pops the column's top card and repaints what is left of the column, or the
				// background of the empty place, on the table.
				movingCardIds[i] = pileCards[i + moveSet][--columnSizes[i + moveSet]];
				if (columnSizes[i + moveSet] > 0){
					drawCard(tableGraphics, pileCards[i + moveSet][columnSizes[i + moveSet] - 1], columnX[i + moveSet], columnY[i + moveSet], 0, 0);
				} else {
					setClipRect(tableGraphics, columnX[i + moveSet], columnY[i + moveSet], cardWidth, cardHeight);
					tableGraphics.drawImage(ResourceCache.getImage(backImageId), 3, 3, 0);
					setClipRect(tableGraphics, 0, 0, 176, 328);
				}
				// Each hop covers its velocity in 16 steps; after a hop the velocity is cut to
				// 10/17, so every jump is shorter than the last.
				slotVelX[i] = -PngEncoder.nextRandom() % 60 - i*30;
				slotVelY[i] = PngEncoder.nextRandom() % 50 + 186;
				slotStep[i] = 0;
				slotX0[i] = columnX[i + moveSet];
				slotY0[i] = columnY[i + moveSet];
				slotBounces[i] = 4;
				slotFrames[i] = 0;
			}
			if (movingTimers[i] <= 0){
				// Zoom step is half the frames of this hop, capped by the hops left, so early hops
				// lift the card larger. The -20*scale/8 and -28*scale/8 terms keep it centred,
				// since scaledSize grows a 20x28 card by scale/4: step 2 gives 30x42, shifted by 5
				// and 7.
				int scale = slotFrames[i]/2 > slotBounces[i] ? slotBounces[i] : slotFrames[i]/2;
				int x = slotX0[i] - 20*scale/8 + slotVelX[i]*slotStep[i]/16;
				int y = slotY0[i] - 28*scale/8 + slotVelY[i]*slotStep[i]/16;
				if (y < 208){
					drawCardFace(activeGraphics, movingCardIds[i], x, y, scale);
				}
				++slotFrames[i];
				if (++slotStep[i] == 17){
					slotX0[i] += slotVelX[i];
					slotY0[i] += slotVelY[i];
					slotVelX[i] = slotVelX[i]*10/17;
					slotVelY[i] = slotVelY[i]*10/17;
					slotStep[i] = 1;
					--slotBounces[i];
					slotFrames[i] = 0;
					if (slotBounces[i] == 0){
						drawCard(tableGraphics, movingCardIds[i], x, y, 0, 0);
						if (columnSizes[i + moveSet] > 0) {
							// Delay before this column's next card: fixed staggers with 12 or 11
							// cards left, 1 to 15 random frames once fewer than 5 are left, one
							// frame otherwise, and Integer.MAX_VALUE for an empty column, which
							// does not count down to zero within the 250-frame run.
							movingTimers[i] = (columnSizes[i + moveSet] == 12 ? i + 3 : (columnSizes[i + moveSet] == 11 ? 8 - 2*i : (columnSizes[i + moveSet] < 5 ? Math.abs(PngEncoder.nextRandom()%15) + 1 : 1)));
						} else {
							movingTimers[i] = Integer.MAX_VALUE;
						}
						if (movingTimers[0] > 1000 && movingTimers[1] > 1000 && movingTimers[2] > 1000 && movingTimers[3] > 1000 && variant == 4){
							moveSet += 4;
							movingTimers[3] = movingTimers[2] = movingTimers[1] = movingTimers[0] = 1;
						}
					}
				}
			}
		}
		// Falling cards take suits from max (1 << difficulty for variant 4, four otherwise); off
		// moves variant 4 below difficulty 2 two suits on. The nine small ones get ranks 1-9, the
		// four mid-size ones 10-12 and the large one rank 0.
		int max = variant != 4 ? 4 : (1 << difficulty);
		int off = variant != 4 || difficulty == 2 ? 0 : 26;
		if (spriteCount == 0){
			spriteCount = 14;
			for(int i = 0; i < 3; ++i) {
				for(int j = 0; j < 3; ++j) {
					sprites[i*3 + j][0] = 0;
					sprites[i*3 + j][1] = PngEncoder.nextRandom()%5 + 2;
					sprites[i*3 + j][2] = PngEncoder.nextRandom()%(176 - cardWidth);
					// Rows start 208*4/9, about 92 pixels, apart above the screen, so the rain
					// arrives evenly spread.
					sprites[i*3 + j][3] = j*208*4/9 - 208 - Math.abs(PngEncoder.nextRandom()%40);
					sprites[i*3 + j][4] = Math.abs(PngEncoder.nextRandom()%9) + 1 + Math.abs(PngEncoder.nextRandom()%max)*13 + off;
				}
			}
			for(int i = 0; i < 2; ++i) {
				for(int j = 0; j < 2; ++j) {
					sprites[9 + i*2 + j][0] = 2;
					sprites[9 + i*2 + j][1] = 6 + PngEncoder.nextRandom() % 3;
					sprites[9 + i*2 + j][2] = PngEncoder.nextRandom() % (176 - cardWidth * 3 / 2);
					sprites[9 + i*2 + j][3] = j * 208 * 3/4 - 208 - Math.abs(PngEncoder.nextRandom() % 40);
					sprites[9 + i*2 + j][4] = Math.abs(PngEncoder.nextRandom() % 3) + 10 + Math.abs(PngEncoder.nextRandom() % max)*13 + off;
				}
			}
			sprites[13][0] = 4;
			sprites[13][1] = 9;
			sprites[13][2] = PngEncoder.nextRandom()%(176 - cardWidth*2);
			sprites[13][3] = -208 - Math.abs(PngEncoder.nextRandom()%40);
			sprites[13][4] = Math.abs(PngEncoder.nextRandom()%max)*13 + off;
		}
		for(int i = 0; i < spriteCount; ++i) {
			drawCardFace(activeGraphics, sprites[i][4], sprites[i][2], sprites[i][3], sprites[i][0]);
			sprites[i][3] += sprites[i][1];
			if (sprites[i][3] > 208) {
				// A card that falls past the bottom goes back above the screen with a new speed, x
				// and card; the large one keeps its speed.
				sprites[i][3] -= (i < 9 ? 277 : (i != spriteCount - 1 ? 312 : 267)) + Math.abs(PngEncoder.nextRandom() % 60);
				switch(i){
					case 9: case 10: case 11: case 12:
						sprites[i][1] = 6 + PngEncoder.nextRandom()%3;
						break;
					case 13:
						break;
					default:
						sprites[i][1] = PngEncoder.nextRandom()%5 + 2;
						break;
				}
				sprites[i][2] = PngEncoder.nextRandom()%(176 - (i < 9 ? cardWidth : (i < 13 ? cardWidth*3/2 : cardWidth*2)));
				sprites[i][4] = Math.abs(PngEncoder.nextRandom()%max)*13 + (i < 9 ? Math.abs(PngEncoder.nextRandom()%9) + 1 : (i == spriteCount - 1 ? 0 : Math.abs(PngEncoder.nextRandom()%3) + 10)) + off;
			}
		}
		if (++tickCounter > 250){
			gameOver = true;
			state = -1;
		}
	}

	/**
	 * Win animation: a random column is dealt out two cards at a time into a 13-place pattern
	 * picked by each card's suit, each card hopping with a zoom pulse to a free random place.
	 * waitTicks drives it: 0 picks a column, negative values count frames of the deal, and once
	 * the column is empty it counts up from 1, showing the pattern to 50, letting the cards fall
	 * away to 90, then starting again. It ends when columns 1 to 8 are all empty.
	 */
	private static void updatePatternDeal(){
		if (waitTicks <= 0){
			if (waitTicks == 0){
				if (variant != 4){
					activeColumn = PngEncoder.nextRandom() % 4 + 4;
				} else {
					activeColumn = PngEncoder.nextRandom() % 8 + 1;
				}
			}
			// A chosen column that is already empty leaves waitTicks at 0, so a new column is
			// drawn next frame.
			if (waitTicks < 0 || columnSizes[activeColumn] > 0){
				--waitTicks;
				if (ResourceCache.isEmpty(IntConstants.CARD_FACE_FRAMES)) {
					buildZoomFrames();
					pileFlip = new int[52];
					// The second card starts four frames after the first.
					movingTimers[0] = 1;
					movingTimers[1] = 5;
					for(int i = -1; ++i < 13;) {
						pileTop[i] = pileFlip[i + 13] = pileFlip[i] = -1;
					}
				}
				for(int i = -1; ++i < 13;) {
					if (pileFlip[i] != -1 && pileTop[i] != -1) {
						drawCard(activeGraphics, pileTop[i], pileFlip[i], pileFlip[i + 13], 0, 0);
					}
				}
				for(int i = -1; ++i < 2;) {
					// 16703469 marks a card whose column ran out: the launch test excludes it,
					// while the flight branch below still moves it.
					if (movingTimers[i] < 16703469 && --movingTimers[i] == 0) {
						movingCardIds[i] = pileCards[activeColumn][--columnSizes[activeColumn]];
						tickCounter = movingCardIds[i] / 13;
						// Centres the pattern vertically: spread is the pattern's height measured
						// from its top offset, and pileLift places the top so that the pattern
						// sits in the space below backdropHeight.
						int spread = offsetTable[tickCounter*26 + 13 + (tickCounter == 3 ? 10 : 12)] + cardHeight - offsetTable[tickCounter*26 + 13];
						// E.g. with layout 1 the spread is 2*29 + 28 + 2*29 = 144, and a
						// backdropHeight of 40 gives pileLift 40 + 12 + 58 = 110.
						pileLift = backdropHeight + (208 - backdropHeight - spread)/2 - offsetTable[tickCounter*26 + 13];

						if (columnSizes[activeColumn] > 0) {
							drawCard(tableGraphics, pileCards[activeColumn][columnSizes[activeColumn] - 1], columnX[activeColumn], columnY[activeColumn], 0, 0);
						} else {
							setClipRect(tableGraphics, columnX[activeColumn], columnY[activeColumn], cardWidth, cardHeight);
							tableGraphics.drawImage(ResourceCache.getImage(backImageId), 3, 3, 0);
							setClipRect(tableGraphics, 0, 0, 176, 328);
							movingTimers[1] = 16703469;
						}

						// Retries until it hits a free place; the pattern has 13 places.
						do {
							randomIndex[i] = Math.abs(PngEncoder.nextRandom() % 13);
						} while (pileTop[randomIndex[i]] != -1);
						pileTop[randomIndex[i]] = movingCardIds[i];
						slotVelX[i] = (176 - cardWidth)/2 + offsetTable[tickCounter*26 + randomIndex[i]] - columnX[activeColumn];
						slotVelY[i] = pileLift + offsetTable[tickCounter*26 + randomIndex[i] + 13] - columnY[activeColumn];
						slotStep[i] = 0;
						slotX0[i] = columnX[activeColumn];
						slotY0[i] = columnY[activeColumn];
						slotFrames[i] = 4;
					}
					if (movingTimers[i] == 16703469 || movingTimers[i] <= 0){
						// slotFrames starts at 4, so the zoom runs 0, 1, 2, 3, 4, 3, 2, 1, 0 over
						// the nine frames of the flight: a hop up and back down.
						int scale = Math.abs(slotFrames[i]%8 - 4);
						int x = slotX0[i] - 20*scale/8 + slotVelX[i]*slotStep[i]/8;
						int y = slotY0[i] - 28*scale/8 + slotVelY[i]*slotStep[i]/8;
						drawCardFace(activeGraphics, movingCardIds[i], x, y, scale);
						++slotFrames[i];
						if (++slotStep[i] == 9){
							int index = randomIndex[i];
							pileFlip[index] = (176 - cardWidth)/2 + offsetTable[tickCounter*26 + index];
							pileFlip[index + 13] = pileLift + offsetTable[tickCounter*26 + index + 13];
							// Speeds for the fall-away stage: x from -5 to 4 and a starting y
							// speed of 0 to 4 that grows by one per frame.
							pileFlip[index + 26] = Math.abs(PngEncoder.nextRandom()%10) - 5;
							pileFlip[index + 39] = Math.abs(PngEncoder.nextRandom()%5);
							if (columnSizes[activeColumn] > 0){
								movingTimers[i] = 1;
							} else if (i == 0){
								waitTicks = 1;
							} else {
								++movingTimers[i];
							}
						}
					}
				}
			}
		} else if (++waitTicks > 50){
			for(int i = 0; i < 13; ++i) {
				if (pileFlip[i + 13] < 208) {
					drawCard(activeGraphics, pileTop[i], pileFlip[i], pileFlip[i + 13], 0, 0);
				}
				// Each frame adds the speeds and then one more to the y speed, giving a falling
				// arc.
				pileFlip[i] += pileFlip[i + 26];
				pileFlip[i + 13] += pileFlip[i + 39];
				++pileFlip[i + 39];
			}
			if (waitTicks > 90){
				waitTicks = 0;
				movingTimers[0] = 1;
				movingTimers[1] = 5;
				for(int i = -1; ++i < 13;) {
					pileTop[i] = -1;
				}
				if (columnSizes[1] + columnSizes[2] + columnSizes[3] + columnSizes[8] + columnSizes[4] + columnSizes[5] + columnSizes[6] + columnSizes[7] == 0){
					gameOver = true;
					state = -1;
				}
			}
		} else {
			for(int i = -1; ++i < 13;) {
				drawCard(activeGraphics, pileTop[i], pileFlip[i], pileFlip[i + 13], 0, 0);
			}
		}
	}

	/**
	 * Win animation: the top cards of four columns (eight for variant 4) pulse in size in a wave
	 * that moves across them, bigger cards drawn over smaller. It ends when frameCount passes 200.
	 */
	private static void updateFan(){
		if (ResourceCache.isEmpty(IntConstants.CARD_FACE_FRAMES)){
			buildZoomFrames();
			spinBase = frameCount;
			frameCount = 3;
			activeColumn = variant == 4 ? 1 : 4;
			tickCounter = variant == 4 ? 8 : 4;
			MenuScreen.revealFrames -= 16;
		}
		int[] frames = slotFrames;
		int[] order = slotStep;
		int swap;
		for(int i = 0; i < tickCounter; ++i) {
			order[i] = i;
			// Zoom per column is |(frameCount + i) % 12 - 6| - 2, floored at 0: at frameCount 3,
			// column 0 gets 1, column 1 gets 0 and column 3 gets 0 after the floor.
			frames[i] = Math.abs((frameCount + i)%12 - 6) - 2;
			if (frames[i] < 0) {
				frames[i] = 0;
			}
		}
		// Puts the columns in order of zoom so the largest are drawn last, on top.
		for(int i = 0; i < tickCounter; ++i) {
			for(int j = i + 1; j < tickCounter; ++j) {
				if (frames[order[i]] > frames[order[j]]) {
					swap = order[j];
					order[j] = order[i];
					order[i] = swap;
					if (i > 0) {
						j = i;
					}
				}
			}
		}
		for(int i = 0; i < tickCounter; ++i) {
			int scale = frames[order[i]];
			drawCardFace(activeGraphics, pileCards[activeColumn + order[i]][columnSizes[activeColumn + order[i]] - 1], columnX[activeColumn + order[i]] - cardWidth*1*scale/8, columnY[activeColumn + order[i]] - cardHeight*1*scale/8, scale);
		}
		if (++frameCount > 200){
			gameOver = true;
			state = -1;
		}
	}

	/**
	 * Win animation: one column's cards are taken off the table and, frame by frame, each moves a
	 * fifth of the way toward its point on a cubic curve that turns about the screen centre. It
	 * ends after 500 frames.
	 */
	private static void updateSpiral(){
		if (activeColumn == -1){
			activeColumn = variant == 3 ? 31 : 1;
		}
		if (columnSizes[activeColumn] > 0){
			setClipRect(tableGraphics, columnX[activeColumn], columnY[activeColumn], cardWidth, cardHeight);
			tableGraphics.drawImage(ResourceCache.getImage(backImageId), 3, 3, 0);
			setClipRect(tableGraphics, 0, 0, 176, 328);
			animX = new int[52];
			animY = new int[52];
			for(int i = -1; ++i < columnSizes[activeColumn];) {
				animX[i] = columnX[activeColumn];
				animY[i] = columnY[activeColumn];
			}
			// Emptying the column makes later frames take the animation branch; the cards stay in
			// pileCards and are drawn from there.
			columnSizes[activeColumn] = 0;
		} else {
			activeGraphics.setColor(0xffffff);
			// Folds the angle onto the 0-90 table: at 120 degrees sin is sinTable[60] = 867 and
			// cos is -sinTable[30] = -500.
			int sin = angle < 181 ? sinTable[angle < 91 ? angle : 180 - angle] : -sinTable[angle < 271 ? angle - 180 : 360 - angle];
			int cos = angle >= 91 && angle <= 269 ? -sinTable[angle < 181 ? angle - 90 : 270 - angle] : sinTable[angle < 91 ? 90 - angle : angle - 270];
			for(int i = -1; ++i < 52;) {
				// t runs over 104 values starting at spinBase % 200 - 100; the point is (t² -
				// 10000, t(t² - 10000)) scaled down by 90 and 8100, mirrored in x for half of each
				// 400 steps, then turned by angle.
				int t = spinBase % 200 - 100 + i*2;
				int px = t*t - 10000;
				int py = t*(t*t - 10000);
				if (spinBase % 400 > 200){
					px = -px;
				}
				px /= 90;
				py = py / 90 / 90;
				int x = (px*cos + py*sin)/1000 + (176 - cardWidth)/2;
				int y = (-px*sin + py*cos)/1000 + 90;
				drawCard(activeGraphics, pileCards[activeColumn][i], animX[i] - cardWidth/2, animY[i] - cardHeight/2, 0, 0);
				animX[i] += (x - animX[i])/5;
				animY[i] += (y - animY[i])/5;
			}
			spinBase += 2 + PngEncoder.nextRandom()%3;
			angle = Math.abs(spinBase / 10) % 360;
		}
		if (++tickCounter > 500){
			gameOver = true;
			state = -1;
		}
	}

	/**
	 * Win animation: every five frames the top card of the first non-empty column is removed and,
	 * over the next five frames, grows through zoom steps 0 to 4 at a random place, centred as it
	 * grows. It ends once all columns are empty.
	 */
	private static void updateCascade(){
		if (ResourceCache.isEmpty(IntConstants.CARD_FACE_FRAMES)){
			buildZoomFrames();
			frameCount = 0;
		}
		int step;
		if ((step = frameCount%5) == 0){
			int i = 0;
			while(i < columnCount && columnSizes[i] == 0){
				++i;
			}
			if (i == columnCount){
				gameOver = true;
				state = -1;
				return;
			}
			tickCounter = pileCards[i][--columnSizes[i]];
			drawColumnTop(i, true);
			xOffset = PngEncoder.nextRandom() % (176 - 4 * cardWidth) + 2 * cardWidth;
			yOffset = PngEncoder.nextRandom() % (208 - 4 * cardHeight) + 2 * cardHeight;
		}
		int dx = cardWidth*1*step/8;
		int dy = cardHeight*1*step/8;
		drawCardFace(activeGraphics, tickCounter, xOffset - dx, yOffset - dy, step);
		++frameCount;
	}

	/**
	 * Repaints a column after its top card was taken: the new top card, or the background of the
	 * empty place, on the table, and with highlight also straight on the screen.
	 */
	private static void drawColumnTop(int column, boolean highlight){
		if (columnSizes[column] > 0){
			drawCard(tableGraphics, pileCards[column][columnSizes[column] - 1], columnX[column], columnY[column], 0, 0);
			if (highlight){
				drawCard(activeGraphics, pileCards[column][columnSizes[column] - 1], columnX[column], columnY[column], 0, 0);
			}
		} else {
			setClipRect(tableGraphics, columnX[column], columnY[column], cardWidth, cardHeight);
			tableGraphics.drawImage(ResourceCache.getImage(backImageId), 3, 3, 0);
			setClipRect(tableGraphics, 0, 0, 176, 328);
			if (highlight){
				setClipRect(activeGraphics, columnX[column], columnY[column], cardWidth, cardHeight);
				activeGraphics.drawImage(ResourceCache.getImage(backImageId), 3, 3, 0);
				setClipRect(activeGraphics, 0, 0, 176, 208);
			}
		}
	}

	/**
	 * Frame layout: ReelMode.frameSpans entries 0 to 3 map to single-card columns 0 to 3, and the
	 * rest to fanned columns 8 and up.
	 */
	public static void drawAllColumns(boolean highlight){
		int col;
		for(int i = -1; ++i < ReelMode.frameSpans.length;) {
			col = i < 4 ? i : i + 4;
			if (ReelMode.frameSpans[i] > 0){
				if (col < 4){
					drawCard(tableGraphics, pileCards[col][0], columnX[col], columnY[col], 0, highlight ? 1 : 0);
				} else {
					// y starts in screen terms and each card subtracts scrollY again, so the
					// scroll has no effect on this table drawing.
					int y = columnY[col] - mode.upGap + scrollY;
					for(int j = -1; ++j < columnSizes[col];) {
						y += mode.upGap;
						drawCard(tableGraphics, pileCards[col][j], columnX[col], y - scrollY, 0, highlight ? 1 : 0);
					}
				}
			}
		}
	}

	/**
	 * Sets up the end-of-round screen (state 666). won=true shows a win board and counts
	 * statistics; otherwise a loss board is shown and drawOutro handles it.
	 */
	private static void beginRound(boolean won){
		// Sets up the end-of-round screen and the fields the win animations read, and clears this
		// variant's save.
		state = 666;
		xOffset = inPlay ? 1 : 15;
		waitTicks = spriteCount = tickCounter = scrollTarget = angle = spinBase = 0;
		activeColumn = -1;
		roundWon = won;
		winIntro = won;
		scratchImage = null;
		// Nothing is drawn for the first 26 frames; drawing and the sound begin when endFrames
		// reaches 2.
		endFrames = -25;
		delayTicks = 3;
		MenuScreen.revealFrames = 32;
		// A win starts the reveal straight away (frameCount 42 is not above 80); a loss starts at
		// 100 for drawOutro's count.
		frameCount = won ? (MenuScreen.revealFrames + 10) : 100;
		// Sound id that App.playSound receives two frames into drawing.
		yOffset = won ? 9 : 10;
		MenuScreen.boardImage = Image.createImage(94, 99);
		MenuScreen.boardGraphics = MenuScreen.boardImage.getGraphics();
		MenuScreen.boardGraphics.drawImage(ResourceCache.getImage(144 + (won ? 0 : 1)), 0, 0, 0);
		ResourceCache.markRange(144 + (won ? 0 : 1), 2);
		MenuScreen.frame = 12;
		MenuScreen.prepareFade();
		if (won && !inPlay){
			// Odd statistics entries count wins per variant; variant 4 at a higher difficulty and
			// variant 0 with draw three or three passes add extra credit.
			++statistics[variant*2 + 1];
			if(variant == 4 && difficulty != 0) {
				statistics[variant*2 + 1] += difficulty == 2 ? 3 : 1;
			}
			if(variant == 0 && (drawThree || threePasses)) {
				statistics[variant*2 + 1] += drawThree ^ threePasses ? 1 : 3;
			}
			if(variant == 3 || variant == 2) {
				endingAnimation = PngEncoder.nextRandom(3);
			} else {
				endingAnimation = PngEncoder.nextRandom(4) + 1;
			}
		}
		// The finished game's slot is cleared and the change written out, outside level playback
		// only.
		clearStateSlot(variant);
		if (!inPlay){
			App.saveState();
		}
	}

	/**
	 * Builds the zoom frames of the card face used by drawCardFace under CARD_FACE_FRAMES, and
	 * those of the pip atlas (resource 137) under PIP_FRAMES while that entry is empty.
	 */
	private static void buildZoomFrames(){
		Image image = Image.createImage(cardWidth, cardHeight);
		// The face is drawn over a solid fill, so any transparent pixels come out in that colour
		// in the zoom frames.
		image.getGraphics().setColor(0xff3901);
		image.getGraphics().fillRect(0, 0, cardWidth, cardHeight);
		image.getGraphics().drawImage(cardFaceImages[0], 0, 0, 0);
		ResourceCache.setObject(IntConstants.CARD_FACE_FRAMES, MenuScreen.buildScaleFrames(image, 2, 4));
		if (ResourceCache.isEmpty(IntConstants.PIP_FRAMES)){
			ResourceCache.setObject(IntConstants.PIP_FRAMES, MenuScreen.buildScaleFrames(ResourceCache.getObject(137), 2, 4));
		}
	}

	/**
	 * Draws one frame onto activeGraphics, which is the screen or, when a still is wanted for the
	 * menu or the curtain, the table: the scrolled table, then the overlay for the current state,
	 * then MenuScreen's overlay. Settled cards are already in tableImage, so only moving or
	 * highlighted parts are drawn here.
	 */
	private static void drawGame(){
		if (!initDone){
			initModes();
		}
		drawBoardScroll(activeGraphics);
		if (--freezeTicks == 0){
			// freezeTicks is lowered every frame, so beginRound runs once, on the frame it hits
			// zero.
			beginRound(wonPending);
		}
		// Variant 4 blink: the animated marker at column 0 and, for four of every eight frames,
		// image 143 over each empty column from 9 up.
		if (variant == 4 && --blinkTimer > 0){
			setClipRect(activeGraphics, 3, 3, 170, 202);
			drawTitle(activeGraphics, Math.abs(animTick/4%4 - 3 + 1), columnX[0] + 2, columnY[0] + 3 + scrollY);
			++animTick;
			if (blinkTimer%8 > 3){
				for(int i = 8; ++i < columnCount;) {
					if (columnSizes[i] == 0){
						activeGraphics.drawImage(ResourceCache.getImage(143), columnX[i], columnY[i] + scrollY, 0);
					}
				}
			}
			clearClip(activeGraphics);
		}
		switch(state) {
			case 1:
				if (freezeTicks < 0){
					drawDropTarget(activeGraphics);
				}
				break;
			case 2:
				if (variant == 1){
					for(int i = -1; ++i < ReelMode.frameSpans.length;) {
						if (ReelMode.frameSpans[i] > 0){
							drawCardColumn(activeGraphics, i);
						}
					}
				}
				drawSelector(activeGraphics, columnX[currentPile], cardY(currentPile, columnSizes[currentPile] - 1) + scrollY, 1, 1);
				break;
			case 3:
			case 18:
				// Cards slide from column 1 toward columns 2 and 3, arriving when frameCount
				// equals xOffset.
				drawCard(activeGraphics, movingCards[0], columnX[1] + (columnX[2] - columnX[1])*frameCount/xOffset, columnY[1], 0, 0);
				if (movingCards[1] != -1) {
					drawCard(activeGraphics, movingCards[1], columnX[1] + (columnX[3] - columnX[1])*frameCount/xOffset, columnY[1], 0, 0);
				}
				break;
			case 4:
			case 17:
				spinBase = 2;
				// Card turning over on its way from movingPile to currentPile; the path is covered
				// as frameCount counts down from 6.
				drawScaledCard(activeGraphics, movingCards[1], columnX[movingPile] + (columnX[currentPile] - columnX[movingPile])*(6 - frameCount)/6 + cardWidth/2, scrollY + columnY[movingPile] + (columnY[currentPile] - columnY[movingPile])*(6 - frameCount)/6, frameCount);
				break;
			case 5:
				for(int i = -1; ++i < ReelMode.frameSpans.length;) {
					if (ReelMode.frameSpans[i] > 0){
						drawCardColumn(activeGraphics, i);
					}
				}
				break;
			case 7:
				if (variant == 1 && ReelMode.pileFramed){
					int off;
					for(int i = -1; ++i < ReelMode.frameSpans.length;) {
						if (ReelMode.frameSpans[i] > 255){
							setClipRect(activeGraphics, 3, 3, 170, 202);
							drawTitle(activeGraphics, Math.abs(dragPos / 4 % 4 - 3 + 1), columnX[i < 4 ? i : i + 4] + 3, columnY[i < 4 ? i : i + 4] + 5 + (columnSizes[i < 4 ? i : i + 4] - 1)*mode.upGap/2 + scrollY);
							activeGraphics.setColor(0xff820000);
							int col = i < 4 ? i : i + 4;
							off = cardHeight + (columnSizes[col] - 1)*mode.upGap - 1;
							activeGraphics.drawLine(columnX[col], columnY[col] + scrollY, columnX[col] + cardWidth - 1, columnY[col] + scrollY);
							activeGraphics.drawLine(columnX[col], columnY[col] + off + scrollY + (col < 4 ? 0 : 1), columnX[col] + cardWidth - 1, columnY[col] + off + scrollY + (col < 4 ? 0 : 1));
							activeGraphics.drawLine(columnX[col], columnY[col] + scrollY, columnX[col], columnY[col] + off + scrollY);
							activeGraphics.drawLine(columnX[col] + cardWidth - 1, columnY[col] + scrollY, columnX[col] + cardWidth - 1, columnY[col] + off + scrollY);
							clearClip(activeGraphics);
						}
					}
				}
				drawMoveAnim(activeGraphics);
				break;
			case 8:
			case 14:
				drawMoveAnim(activeGraphics);
				break;
			case 9:
			case 15:
				spinBase = movingCards[2];
				drawScaledCard(activeGraphics, movingCards[0], columnX[currentPile] + cardWidth/2 - movingCards[2], scrollY + movingCards[1] + movingCards[2], frameCount);
				break;
			case 10:
			case 16: {
				int columnTop = 0;
				int columnIndex = variant != 3 ? 1 : 2;
				// Several cards move from columnIndex to column 0, one after another. E.g. xOffset
				// 3 cards, yOffset 6 and delayTicks 3: progressTotal 9, completed 1, off (9 -
				// 6)*6/6 = 3, so the second card is halfway through its turn.
				int progressTotal = xOffset*(yOffset - delayTicks);
				int completed = progressTotal/yOffset;
				int off = (progressTotal - completed*yOffset)*6/yOffset;
				if (completed > 0) {
					drawCard(activeGraphics, 0, columnX[columnTop], columnY[columnTop], 1, 0);
				}
				if (completed + 1 < xOffset) {
					drawCard(activeGraphics, movingCards[completed + 1], columnX[columnIndex], columnY[columnIndex], 0, 0);
				}
				spinBase = 2;
				if (delayTicks > 0){
					drawScaledCard(activeGraphics, movingCards[completed], columnX[columnIndex] - (columnX[columnIndex] - columnX[columnTop])*off/5 + cardWidth/2, columnY[columnTop], off);
				}
				break;
			}
			case 12:
			case 19:
				for(int i = -1; ++i < pileCount;) {
					// Each drag slot is drawn only inside its window of frames; see dragStep and
					// dragRange.
					if (dragPos >= i*dragStep && dragPos < dragRange + i*dragStep){
						drawFlyingCard(i);
					}
				}
				break;
			case 13:
				drawSelector(activeGraphics, columnX[xOffset], cardY(xOffset, columnSizes[xOffset] - 1), 1, 1);
				if (yOffset != -1){
					drawSelector(activeGraphics, columnX[yOffset], columnY[yOffset], 1, 1);
				} else if (variant != 2){
					drawDropTarget(activeGraphics);
				}
				break;
			case 20: {
				// Closing curtain: the opening grows from the full width down to zero as
				// curtainStep counts down, with the board background drawn at each side.
				int w = 176*--curtainStep/transitionSteps;
				activeGraphics.setClip(0, 0, (176 - w)/2, 204);
				drawBackground(activeGraphics);
				activeGraphics.setClip((176 + w)/2, 0, (176 - w)/2, 204);
				drawBackground(activeGraphics);
				activeGraphics.setClip(0, 0, 176, 208);
				if (curtainStep != 0){
					activeGraphics.drawImage(ResourceCache.getImage(147), (176 - w)/2, 4, 0);
					activeGraphics.drawImage(ResourceCache.getImage(148), (176 + w)/2 - 4, 4, 0);
				}
				break;
			}
			case 21: {
				// Opening curtain, the reverse of state 20; tickGame switches to state 1 once
				// curtainStep reaches transitionSteps.
				int w = 176*++curtainStep/transitionSteps;
				activeGraphics.setClip(0, 0, (176 - w)/2, 204);
				drawBackground(activeGraphics);
				activeGraphics.setClip((176 + w)/2, 0, (176 - w)/2, 204);
				drawBackground(activeGraphics);
				activeGraphics.setClip(0, 0, 176, 208);
				activeGraphics.drawImage(ResourceCache.getImage(147), (176 - w)/2, 4, 0);
				activeGraphics.drawImage(ResourceCache.getImage(148), (176 + w)/2 - 4, 4, 0);
				break;
			}
			case 666: {
				if (++endFrames > 1){
					// The win or loss sound plays once, two frames in, after the board has been
					// drawn.
					if (!inPlay && endFrames == 2){
						App.playSound(yOffset);
					}
					if (roundWon){
						if (winIntro){
							drawIntro(activeGraphics);
						} else {
							switch(endingAnimation) {
								case 0:
									updateSpiral();
									break;
								case 1:
									updateBounce();
									break;
								case 2:
									updateCascade();
									break;
								case 3:
									updateFan();
									break;
								case 4:
									updatePatternDeal();
									break;
								default:
									break;
							}
						}
					} else {
						drawOutro(activeGraphics);
					}
				}
				break;
			}
			default:
				break;
		}

		MenuScreen.drawOverlay(activeGraphics);
	}

	/**
	 * Shows the level number as a fraction at the bottom with arrows to either side, each hidden
	 * at its end of the range.
	 */
	private static void drawHud(Graphics graphics){
		int levelSize = levelStarts[variant + 1] - levelStarts[variant];
		// The arrows move a small amount using a wave table from resource 76, indexed by
		// MenuScreen.scrollOffset; byte values up to 127 give up to 2 pixels.
		int bob = ResourceCache.getBytes(76)[MenuScreen.scrollOffset & 0xFF] * 2/127;
		clearClip(graphics);
		if (levelIndex > 0){
			graphics.drawImage(ResourceCache.getImage(96), 67 - bob, 191, 0);
		}
		App.smallFont.drawFraction(graphics, levelIndex + 1, levelSize, 193);
		if (levelIndex != levelSize - 1){
			graphics.drawImage(ResourceCache.getImage(98), 102 + bob, 191, 0);
		}
	}

	/**
	 * Starts each drag slot on the frame dragPos reaches i*dragStep: pops the source pile's top
	 * card, records its start place and lowers the countdown's low byte by nothing but bumps it by
	 * one, then repaints the uncovered area on the table. Autoplay in variant 0 skips the repaint.
	 */
	public static void updateDragSlots(){
		for(int i = -1; ++i < pileCount;) {
			if (dragPos == i*dragStep){
				currentPile = slotFlags[i] >> 8 & 0xff;
				int y = cardY(currentPile, columnSizes[currentPile] - 1);
				slotCards[i] = pileCards[currentPile][--columnSizes[currentPile]];
				slotX[i] = columnX[currentPile];
				slotX[i + 100] = y;
				++slotFlags[i];
				if (autoPlay && variant == 0){
					continue;
				}
				setClipRect(tableGraphics, columnX[currentPile], y, cardWidth, cardHeight);
				// Variant 4's pile 0 keeps its background unless the pop left it empty.
				if (variant != 4 || currentPile != 0 || columnSizes[0] == 0){
					drawBackground(tableGraphics);
				}
				if (variant == 3){
					setClipRect(tableGraphics, 0, 0, 176, 328);
					if (currentPile != 1 && currentPile != 2 && currentPile != 3 && currentPile != columnCount - 1){
						// row and diagonal of each pyramid pile, counted from pile 3
						int[] rows = {1,1,2,1,2,3,1,2,3,4,1,2,3,4,5,1,2,3,4,5,6,1,2,3,4,5,6,7};
						int[] diagonals = {1,2,1,3,2,1,4,3,2,1,5,4,3,2,1,6,5,4,3,2,1,7,6,5,4,3,2,1};
						int row = rows[currentPile - 3] - 1;
						int diagonal = diagonals[currentPile - 3] - 1;
						int prev = currentPile - 3 - row - 1;
						int first = prev - rows[prev] + row + 2;
						if (first < 2) {
							first = 2;
						}
						for(int k = first; ++k < columnCount - 1;) {
							if (columnSizes[k] > 0 && (rows[k - 3] == row || diagonals[k - 3] == diagonal)){
								drawCard(tableGraphics, pileCards[k][columnSizes[k] - 1], columnX[k], columnY[k], 0, 0);
							}
						}
						continue;
					}
					if (columnSizes[currentPile] > 0){
						drawCard(tableGraphics, pileCards[currentPile][columnSizes[currentPile] - 1], columnX[currentPile], columnY[currentPile], 0, 0);
					}
					continue;
				}
				if (variant == 4 && currentPile == 0 || columnSizes[currentPile] <= 0){
					continue;
				}
				// Keeps the column's clip from before, moved down to the new top card.
				setClipRect(tableGraphics, clipX, cardY(currentPile, columnSizes[currentPile] - 1), clipW, clipH);
				// Cards below the face-down count in bits 8 and up of columnFlags are drawn back
				// up.
				int faceDown = columnSizes[currentPile] - 1 < columnFlags[currentPile] >> 8 ? 1 : 0;
				drawCard(tableGraphics, pileCards[currentPile][columnSizes[currentPile] - 1], columnX[currentPile], cardY(currentPile, columnSizes[currentPile] - 1), faceDown, 0);
			}
		}
		setClipRect(tableGraphics, 0, 0, 176, 328);
	}

	public static void updateDragBack(){
		for(int i = -1; ++i < pileCount;) {
			// When a slot's tick counter gets back to zero the card lands on its target pile. In
			// autoplay with variant 0, or for a framed FreeCell target, it is placed without repainting.
			if (dragPos >= i*dragStep && dragPos <= dragRange + i*dragStep && (--slotFlags[i] & 0xff) == 0){
				// Target pile comes from bits 16 and up; frameSpans has no entries for piles 4-7,
				// so piles above 7 are shifted down by four.
				currentPile = slotFlags[i] >> 16;
				movingCards[0] = slotCards[i];
				moveCount = 1;
				boolean framedTarget = variant == 1 && autoPlay && ReelMode.frameSpans[currentPile > 7 ? currentPile - 4 : currentPile] > 0;
				if (autoPlay && (variant == 0 || framedTarget)){
					pileCards[currentPile][++columnSizes[currentPile] - 1] = movingCards[0];
					moveCount = 0;
					continue;
				}
				commitMove();
			}
		}
	}

	/**
	 * Draws a drag slot's card between its start and the next place on its target pile, moved by
	 * (yOffset - countdown)/yOffset of the way, over a shadow and lifted up-left by frameCount.
	 */
	private static void drawFlyingCard(int slot){
		int x0 = slotX[slot];
		int y0 = slotX[slot + 100];
		currentPile = slotFlags[slot] >> 16;
		delayTicks = slotFlags[slot] & 0xff;
		int x1 = x0 + (columnX[currentPile] - x0)*(yOffset - delayTicks)/yOffset;
		// The size is raised for a moment so cardY returns the place one past the top card; an
		// empty pile is left alone because cardY then returns the pile's own y.
		if (columnSizes[currentPile] > 0){
			++columnSizes[currentPile];
		}
		int ty = cardY(currentPile, columnSizes[currentPile] - 1);
		if (columnSizes[currentPile] > 0){
			--columnSizes[currentPile];
		}
		int y1 = y0 + (ty - y0)*(yOffset - delayTicks)/yOffset;
		ty = y1 + scrollY;
		int srcX = x1 - frameCount;
		drawPanel(activeGraphics, x1, ty, cardHeight - 2);
		moveCount = 1;
		drawCard(activeGraphics, slotCards[slot], srcX, ty - frameCount, 0, 0);
	}

	private static void drawBackground(Graphics graphics){
		Image image = ResourceCache.getImage(backImageId);
		Image image1 = backImageAltId > 0 ? ResourceCache.getImage(backImageAltId) : null;
		int start = backdropHeight;
		int step = stripHeight;
		// Repaints the background under the current clip: the base image, then the repeating
		// alternate strip every stripHeight pixels. Only strips that overlap clipY and clipH are
		// drawn.
		if (clipY <= backdropHeight + 3){
			graphics.drawImage(image, 3, 3, 0);
		}
		if (image1 != null){
			for(int y = 3 + start; y < 328; y += step) {
				if (clipY <= stripHeight + y && clipY + clipH >= y){
					graphics.drawImage(image1, 3, y, 0);
				}
			}
		}
		// Variants 0, 2 and 3 draw image 139 or 140 on the column 0 place: variant 2, state 666
		// and state -1 take 140; variant 3 takes 139 only while redeals are left and either
		// columns 0-2 hold cards or the state is not 1, 12 or 13; variant 0 takes 139 only unless
		// three passes are used up, and while columns 0-1 hold cards or the state is 4, 10, 16 or
		// 17.
		if (variant == 0 || variant == 3 || variant == 2){
			graphics.drawImage(ResourceCache.getImage(139 + (variant != 2 && state != 666 && state != -1
					&& (variant != 3 || SolitaireAi.redeals != 0 && (columnSizes[0] + columnSizes[1] + columnSizes[2] != 0 || state != 1 && state != 13 && state != 12))
					&& (variant != 0
					|| (!threePasses || FreeMode.redealsLeft != 0) && (columnSizes[0] + columnSizes[1] != 0 || state == 10 || state == 16 || state == 4 || state == 17))
					? 0 : 1)), columnX[0] + 2, columnY[0] + 7, 0);
		}
	}

	/**
	 * Draws every visible pile onto the given surface. Piles with flag 0 or 1 show only their top
	 * card, with the flag used as face-down; others fan out with downGap for face-down cards,
	 * lastDownGap after the last face-down card, and upGap between face-up cards.
	 */
	private static void drawCards(Graphics graphics){
		// Only in state 2 are these set; -1 in other states means no card of currentPile takes the
		// highlight through this test.
		int firstFaceUp = state == 2 ? columnFlags[currentPile] >> 8 : -1;
		int liftedStart = state == 2 ? columnSizes[currentPile] - moveCount : -1;
		boolean pickup = variant == 1 && (state == 5 || state == 7) && ReelMode.pileFramed;
		int[][] copy = new int[pileCards.length][];
		for (int i = -1; ++i < copy.length;){
			copy[i] = new int[pileCards[i].length];
			System.arraycopy(pileCards[i], 0, copy[i], 0, copy[i].length);
		}
		for (int i = -1; ++i < columnCount;){
			boolean highlighted = pickup && (i < 4 || i > 7) && ReelMode.frameSpans[i < 4 ? i : i - 4] > 255;
			// A pile is skipped when its top-left card rectangle lies outside the tracked clip; a
			// fanned pile is judged by that first rectangle only.
			if (columnSizes[i] > 0 && clipX <= columnX[i] + cardWidth && clipX + clipW >= columnX[i] && clipY <= columnY[i] + cardHeight && clipY + clipH >= columnY[i]){
				if (columnFlags[i] < 2){
					drawCard(graphics, copy[i][columnSizes[i] - 1], columnX[i], columnY[i], columnFlags[i], highlighted ? 1 : 0);
					continue;
				}
				int y = columnY[i];
				int gap = mode.downGap;
				for (int j = -1; ++j < columnSizes[i];){
					drawDimmed = false;
					drawCard(graphics, copy[i][j], columnX[i], y, j < columnFlags[i] >> 8 ? 1 : 0,
							!highlighted && (i != currentPile || j < firstFaceUp || j >= liftedStart) ? 0 : 1);
					if (j == (columnFlags[i] >> 8) - 1){
						gap = mode.lastDownGap;
					}
					if (j > (columnFlags[i] >> 8) - 1){
						gap = mode.upGap;
					}
					y += gap;
				}
				drawDimmed = false;
			}
		}
	}

	/**
	 * Cards are numbered suit*13 + rank. In the pip image the 16-pixel symbol sits at suit*16 for
	 * ranks below 10 and at 16*(4 + rank - 10) for ranks 10-12; the 9-pixel rank glyph is at (2 +
	 * rank)*9 and the suit glyph at (suit >> 1)*9, one row down for odd suits. E.g. card 24 (suit
	 * 1, rank 11) takes its symbol at 80, rank at 117 and suit glyph at 0, in row 25.
	 */
	private static void drawCard(Graphics graphics, int card, int x, int y, int faceDown, int highlight){
		if (faceDown == 0){
			// drawDimmed draws only the top upGap + 1 rows, because a card covered by a fan
			// shows only its top strip.
			drawClipped(graphics, cardFaceImages[highlight], 0, 0, cardWidth, drawDimmed ? mode.upGap + 1 : cardHeight, x, y);
			if (variant == 4){
				if (!drawDimmed){
					drawClipped(graphics, cardSuitImages[highlight], (card%13 < 10) ? (card/13)*16 : 16*(4 + (card%13 - 10)), 0, 16, 16, x + 0, y + 9);
				}
				// Variant 4 cards show only the symbol and the two top glyphs, laid out for the
				// narrower card.
				drawClipped(graphics, cardSuitImages[highlight], (2 + card%13)*9, 16 + (card/13%2 == 0 ? 0 : 9), 9, 9, x + 0, y + 2); // top left
				drawClipped(graphics, cardSuitImages[highlight], (card/13 >> 1)*9, 16 + (card/13%2 == 0 ? 0 : 9), 9, 9, x + 7, y + 2); // top right
				return;
			}
			drawClipped(graphics, cardSuitImages[highlight], (2 + card%13)*9, 16 + (card/13%2 == 0 ? 0 : 9), 9, 9, x + 1, y + 2); // top left
			drawClipped(graphics, cardSuitImages[highlight], (card/13 >> 1)*9, 16 + (card/13%2 == 0 ? 0 : 9), 9, 9, x + 10, y + 2); // top right
			drawClipped(graphics, cardSuitImages[highlight], (card%13 < 10) ? (card/13)*16 : 16*(4 + (card%13 - 10)), 0, 16, 16, x + 2, y + 7); // center
			if (!drawDimmed){
				drawClipped(graphics, cardSuitImages[highlight], (2 + card%13)*9, 34 + (card/13%2 == 0 ? 0 : 9), 9, 9, x + 10, y + 19); // bottom right
				drawClipped(graphics, cardSuitImages[highlight], (card/13 >> 1)*9, 34 + (card/13%2 == 0 ? 0 : 9), 9, 9, x + 1, y + 19); // bottom left
			}
		} else {
			drawClipped(graphics, cardFaceImages[highlight], 0, cardHeight, cardWidth, cardHeight, x, y);
		}
	}

	/**
	 * Returns base*(1 + step/4), in 10-bit fixed point when scaled: scaledSize(9, 2, true) is 9216
	 * + 4608 = 13824, i.e. 13.5 pixels.
	 */
	private static int scaledSize(int base, int step, boolean scaled){
		int scaledBase = scaled ? (base << 10) : base;
		return scaledBase + scaledBase*1*step/4;
	}

	/**
	 * Zoomed card: the face bitmap and the pip atlas for this zoom step come from the CARD_FACE_FRAMES and
	 * PIP_FRAMES cache entries. Pip source positions use fixed-point widths so that they stay aligned
	 * at every scale.
	 */
	private static void drawCardFace(Graphics graphics, int card, int x, int y, int scale){
		int[] face = (int[]) ((Object[]) ResourceCache.getObject(IntConstants.CARD_FACE_FRAMES))[scale];
		int[] pips = (int[]) ((Object[]) ResourceCache.getObject(IntConstants.PIP_FRAMES))[scale];
		drawClippedRgb(graphics, face, 0, 0, scaledSize(cardWidth, scale, false), scaledSize(cardHeight, scale, false), x, y);
		if(variant != 4) {
			int bigW = scaledSize(16, scale, true);
			int bigH = scaledSize(16, scale, false);
			int bigX = scaledSize(2, scale, false);
			int bigY = scaledSize(7, scale, false);
			int pipW = scaledSize(9, scale, true);
			int pipH = scaledSize(9, scale, true);
			int rankX = scaledSize(1, scale, false);
			int rankY = scaledSize(2, scale, false);
			int suitX = scaledSize(10, scale, false);
			int suitY = scaledSize(2, scale, false);
			int lowRankX = scaledSize(10, scale, false);
			int lowRankY = scaledSize(19, scale, false);
			int lowSuitX = scaledSize(1, scale, false);
			int lowSuitY = scaledSize(19, scale, false);
			// Positions are multiplied before the shift so fractions add up: rank 3 at step 2
			// gives 5*13824 >> 10 = 67, where 5*13 would give 65.
			drawClippedRgb(graphics, pips, (card%13 < 10 ? card/13*bigW : bigW*(4 + (card%13 - 10))) >> 10, 0, bigW >> 10, bigH, x + bigX, y + bigY);
			drawClippedRgb(graphics, pips, (2 + card%13)*pipW >> 10, bigH + (card/13%2 == 0 ? 0 : pipH >> 10), pipW >> 10, pipH >> 10, x + rankX, y + rankY);
			drawClippedRgb(graphics, pips, (card/13 >> 1)*pipW >> 10, bigH + (card/13%2 == 0 ? 0 : pipH >> 10), pipW >> 10, pipH >> 10, x + suitX, y + suitY);
			drawClippedRgb(graphics, pips, (2 + card%13)*pipW >> 10, bigH + (pipH*2 + (card/13%2 == 0 ? 0 : pipH) >> 10), pipW >> 10, pipH >> 10, x + lowRankX, y + lowRankY);
			drawClippedRgb(graphics, pips, (card/13 >> 1)*pipW >> 10, bigH + (pipH*2 + (card/13%2 == 0 ? 0 : pipH) >> 10), pipW >> 10, pipH >> 10, x + lowSuitX, y + lowSuitY);
			return;
		}
		int bigW = scaledSize(16, scale, true);
		int bigH = scaledSize(16, scale, false);
		int bigX = scaledSize(0, scale, false);
		int bigY = scaledSize(9, scale, false);
		int pipW = scaledSize(9, scale, true);
		int pipH = scaledSize(9, scale, false);
		int rankX = scaledSize(0, scale, false);
		int rankY = scaledSize(2, scale, false);
		int suitX = scaledSize(7, scale, false);
		int suitY = scaledSize(2, scale, false);
		drawClippedRgb(graphics, pips, (card%13 < 10 ? card/13*bigW : bigW*(4 + (card%13 - 10))) >> 10, 0, bigW >> 10, bigH, x + bigX, y + bigY);
		drawClippedRgb(graphics, pips, (2 + card%13)*pipW >> 10, bigH + (card/13%2 == 0 ? 0 : pipH), pipW >> 10, pipH, x + rankX, y + rankY);
		drawClippedRgb(graphics, pips, (card/13 >> 1)*pipW >> 10, bigH + (card/13%2 == 0 ? 0 : pipH), pipW >> 10, pipH, x + suitX, y + suitY);
	}

	/**
	 * Turning card: scale 0-2 show the face at widths cardWidth, /2 and /4, scale 3-5 the back at
	 * /4, /2 and full width, so across 0 to 5 a 20-pixel card goes 20, 10, 5, 5, 10, 20. A narrow
	 * card is built from one-pixel columns, taking every step-th column of a full card drawn into
	 * scratchImage.
	 */
	private static void drawScaledCard(Graphics graphics, int card, int x, int y, int scale){
		int w = cardWidth/(1 << (scale < 3 ? scale : 6 - scale - 1));
		int half = scale < 3 ? 0 : 1;
		drawSplitPanel(graphics, x + spinBase, y + spinBase, w);
		if (w == cardWidth){
			drawCard(graphics, card, x - w/2, y, half, 0);
		} else {
			int step = 1 << (scale < 3 ? scale : 6 - scale - 1);
			if (scratchImage == null || scratchHeight != cardHeight){
				scratchImage = Image.createImage(cardWidth, cardHeight);
				scratchGraphics = scratchImage.getGraphics();
				scratchHeight = cardHeight;
			}
			drawCard(scratchGraphics, card, 0, 0, half, 0);
			int useBack;
			for(int i = -1; ++i < w;) {
				// The outermost columns come from the plain face or back image so the card's edges
				// stay in place.
				useBack = i*step >= 1 && i*step < cardWidth - 1 ? 0 : 1;
				graphics.setClip(x - w/2 + i, y, 1, cardHeight);
				graphics.drawImage(useBack != 0 ? cardFaceImages[0] : scratchImage, x - w/2 + i - i*step, y - (useBack != 0 && half == 1 ? cardHeight : 0), 0);
			}
		}
		clearClip(graphics);
		// A card drawn near the top covers the frame, so the top frame piece is drawn again.
		if (y < 3){
			graphics.drawImage(ResourceCache.getImage(149), 0, 0, 0);
		}
	}

	/**
	 * Loads the background ids for gameType, the card images and the table image only when no
	 * shadow strip is loaded; otherwise it only remembers inPlay for resetState.
	 */
	public static void loadAssets() throws Exception {
		savedPlaying = inPlay;
		if (shadowTop == null){
			backImageAltId = -1;
			switch(gameType) {
				case 0:
					backImageId = 156;
					break;
				case 1:
					backImageId = 150;
					backImageAltId = 151;
					break;
				case 2:
					backImageId = 153;
					backImageAltId = 152;
					break;
				case 3:
					backImageId = 157;
					break;
				case 4:
					backImageId = 154;
					backImageAltId = 155;
					break;
				default:
					break;
			}
			savedPlaying = false;
			ResourceCache.setRange(196740, 1);
			ResourceCache.setRange(458890, 2);
			ResourceCache.setRange(196754, 2);
			ResourceCache.setSlotState(backImageId, 3);
			if (backImageAltId > 0){
				ResourceCache.setSlotState(backImageAltId, 3);
			}
			ResourceCache.markSlot(145, 2);
			ResourceCache.markSlot(144, 2);
			ResourceCache.setSlotState(145, 1);
			ResourceCache.setSlotState(144, 1);
			ResourceCache.setRange(131230, 2);
			ResourceCache.setEach(new int[]{85, 92, 86, 104, 131, 96, 98}, 2);
			ResourceCache.setSlotState(137, 2);
			ResourceCache.setSlotState(136, 2);
			ResourceCache.reset();
			loadImages();
			if (gameType != 4){
				ResourceCache.markSlot(142, 3);
				ResourceCache.markSlot(143, 3);
			}
			if (gameType != 2){
				ResourceCache.markSlot(141, 3);
			}
			ResourceCache.markSlot(backImageId, 1);
			if (backImageAltId > 0){
				ResourceCache.markSlot(backImageAltId, 1);
			}
			ResourceCache.markRange(196740, 3);
			ResourceCache.reset();
			// The table is 120 pixels taller than the screen so long fans can scroll into view.
			tableImage = Image.createImage(176, 328);
			tableGraphics = tableImage.getGraphics();
		}
	}

	/**
	 * Every clip the table code relies on must go through here so the mirrored clip fields stay
	 * true.
	 */
	private static void setClipRect(Graphics graphics, int x, int y, int w, int h){
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		graphics.setClip(x, y, w, h);
	}

	/**
	 * Full screen, 176x208; table drawing resets to 176x328 instead.
	 */
	private static void clearClip(Graphics graphics){
		setClipRect(graphics, 0, 0, 176, 208);
	}

	/**
	 * Drops every image and graphics reference so they can be reclaimed, marks their cache
	 * entries, and ends play and any pending exit.
	 */
	public static void resetAssets(){
		MenuScreen.boardImage = null;
		cardMaskImages[1] = null;
		cardMaskImages[0] = null;
		tableImage = null;
		scratchImage = null;
		shadowMiddle = shadowBottom = shadowTop = null;
		cardFaceImages[1] = null;
		cardFaceImages[0] = null;
		cardSuitImages[1] = null;
		cardSuitImages[0] = null;
		smallSuitImages[1] = null;
		smallSuitImages[0] = null;
		smallFaceImages[1] = null;
		smallFaceImages[0] = null;
		largeSuitImages[1] = null;
		largeSuitImages[0] = null;
		largeFaceImages[1] = null;
		largeFaceImages[0] = null;
		animY = animX = pileFlip = null;
		sprites = null;
		scratchGraphics = tableGraphics = activeGraphics = MenuScreen.boardGraphics = null;
		ResourceCache.markRange(131230, 3);
		ResourceCache.markRange(458890, 3);
		ResourceCache.markRange(196754, 3);
		ResourceCache.markRange(458902, 3);
		ResourceCache.markSlot(137, 3);
		ResourceCache.markSlot(136, 3);
		if (ResourceCache.isLoaded(IntConstants.CARD_FACE_FRAMES)){
			ResourceCache.markSlot(IntConstants.CARD_FACE_FRAMES, 3);
		}
		if (ResourceCache.isLoaded(IntConstants.PIP_FRAMES)){
			ResourceCache.markSlot(IntConstants.PIP_FRAMES, 3);
		}
		inPlay = exitRequested = gameOver = false;
	}

	/**
	 * Advances the mode by one tick unless a round end is pending; also finishes the curtains.
	 */
	private static void tickGame(){
		if (freezeTicks > 0){
			return;
		}
		switch(state) {
			case 20:
				if (curtainStep == 0){
					MenuScreen.setMessage(Texts.messages[13], 0);
					// Going back a level lowers levelIndex by two when the closed curtain is
					// reached.
					if (actionDirection == -1){
						levelIndex -= 2;
					}
					actionDirection = 0;
					App.paused = false;
				}
				break;
			case 21:
				// Undone by the ++frameClock below, so the clock stands still while the opening
				// curtain runs.
				--frameClock;
				if (curtainStep == transitionSteps){
					state = 1;
				}
				break;
			default:
				break;
		}

		++frameClock;
		mode.tick();
	}

	/**
	 * Creates the five modes once, binds mode by gameType and has it set up the board; drawGame
	 * calls this until initDone is set.
	 */
	public static void initModes(){
		animY = animX = pileFlip = null;
		sprites = null;
		if (mode == null){
			freeMode = new FreeMode();
			reelMode = new ReelMode();
			classicMode = new ClassicMode();
			solitaireAi = new SolitaireAi();
			pyramidMode = new PyramidMode();
		}
		switch(gameType) {
			case 0:
				mode = classicMode;
				break;
			case 1:
				mode = freeMode;
				break;
			case 2:
				mode = reelMode;
				break;
			case 3:
				mode = solitaireAi;
				break;
			case 4:
				mode = pyramidMode;
				break;
			default:
				break;
		}
		mode.init();
	}

	/**
	 * Builds the shadow from the card outline: every visible pixel of the face becomes black at
	 * alpha 0xd1, every fully transparent one stays clear. Row 0, the last row and row 1 become
	 * the top, bottom and middle strips.
	 */
	public static void buildShadows(){
		int cardSize = cardWidth * cardHeight;
		int[] pixels = new int[cardSize];
		cardFaceImages[0].getRGB(pixels, 0, cardWidth, 0, 0, cardWidth, cardHeight);
		while(--cardSize >= 0) {
			pixels[cardSize] = (pixels[cardSize] & ~0xffffff) == 0 ? 0 : 0xd1000000;
		}
		int[] scratch = new int[cardWidth * 1];
		System.arraycopy(pixels, 0, scratch, 0, scratch.length);
		shadowTop = Image.createRGBImage(scratch, cardWidth, 1, true);
		System.arraycopy(pixels, cardWidth*(cardHeight - 1), scratch, 0, scratch.length);
		shadowBottom = Image.createRGBImage(scratch, cardWidth, 1, true);
		System.arraycopy(pixels, scratch.length, scratch, 0, scratch.length);
		shadowMiddle = Image.createRGBImage(scratch, cardWidth, 1, true);
	}

	/**
	 * Draws the bobbing marker above the top card of currentPile. On a change of pile it glides
	 * there over five frames; the marker shows only in states 1 and 13, after easeStep has climbed
	 * back from -2 to 0, and while hidden it jumps instead of gliding.
	 */
	private static void drawDropTarget(Graphics graphics){
		int oldX = dropX;
		int oldY = dropY;
		if (prevPile != currentPile){
			prevPile = currentPile;
			markerMoveTimer = easeStep < 0 ? 0 : 5;
		}
		++wobble;
		if (markerMoveTimer > 0){
			--markerMoveTimer;
		}
		easeStep = Math.min(Math.max(easeStep += (state != 1 && state != 13 ? -1 : 1), -2), 0);
		if (easeStep >= 0){
			// Uses the previous frame's spot as start, so each frame covers a growing share of
			// what is left and lands exactly when markerMoveTimer is 0.
			dropX = oldX + (columnX[currentPile] + markerOffsetX - oldX)*(5 - markerMoveTimer)/5;
			int offset = 0;
			// Same spacing as cardY for the top card: 2 face-down cards of 4 with gaps 3, 8 and 10
			// give 3 + 8 + 10 = 21.
			if (columnFlags[currentPile] > 1){
				int faceCount;
				if((faceCount = columnFlags[currentPile] >> 8) > 0) {
					offset = (faceCount - 1)*mode.downGap;
					if(columnSizes[currentPile] > faceCount) {
						offset += mode.lastDownGap + (columnSizes[currentPile] - faceCount - 1)*mode.upGap;
					}
				} else {
					offset = (columnSizes[currentPile] - 1)*mode.upGap;
				}
			}
			dropY = oldY + (columnY[currentPile] + offset + markerOffsetY - oldY)*(5 - markerMoveTimer)/5;
			// The marker bobs 0 to 4 pixels; wobble goes up by two per frame.
			graphics.drawImage(ResourceCache.getImage(138), dropX, dropY + Math.abs(wobble++/4%8 - 4) + scrollY, 0);
			// Scrolls so the marked card stays above the bottom edge of the screen.
			scrollTarget = dropY - (208 - cardHeight + markerOffsetY - 14);
		}
	}

	/**
	 * Snaps the marker straight to the top card of currentPile.
	 */
	public static void syncDrop(){
		dropY = cardY(currentPile, columnSizes[currentPile] - 1) + markerOffsetY;
		dropX = columnX[currentPile] + markerOffsetX;
	}

	/**
	 * Y of a card in a fanned pile: index*downGap, plus extra for the cards past the face-down
	 * count. Returns -1 when the index is past the top, and columnY for empty or non-fanned piles.
	 * For example, with gaps of 3, 8 and 10 and 2 face-down cards, index 3 is y + 9 + (8-3) +
	 * 1*(10-3) = y + 21.
	 */
	private static int cardY(int pile, int index){
		if (columnSizes[pile] != 0 && columnFlags[pile] >= 2){
			if (index + 1 > columnSizes[pile]){
				return -1;
			}
			int base = columnY[pile];
			int gapBase = base + index*mode.downGap;
			int over = index - (columnFlags[pile] >> 8);
			// With no face-down cards the lastDownGap term is left out, so every card is spaced by
			// upGap.
			return gapBase + (over >= 0 ? ((columnFlags[pile] >> 8) == 0 ? 0 : mode.lastDownGap - mode.downGap) + over*(mode.upGap - mode.downGap) : 0);
		}
		return columnY[pile];
	}

	/**
	 * Lifts the top count cards of currentPile into movingCards, renders them into scratchImage
	 * for drawMoveAnim, repaints the uncovered area of the table and stores the flight's start.
	 */
	public static void pickUpColumn(int count){
		int startY = cardY(currentPile, columnSizes[currentPile] - count);
		System.arraycopy(pileCards[currentPile], columnSizes[currentPile] -= count, movingCards, 0, count);
		movingPile = currentPile;
		// Height is compared before the assignment, so the image is rebuilt when the height
		// changes or none exists.
		if (scratchHeight != (scratchHeight = mode.upGap * (count - 1) + (cardHeight - 2)) || scratchImage == null){
			scratchImage = null;
			scratchImage = Image.createImage(cardWidth, scratchHeight);
			scratchGraphics = scratchImage.getGraphics();
		}
		scratchGraphics = scratchImage.getGraphics();
		for(int i = -1; ++i < count;) {
			// Each card is drawn one pixel up, so the image holds the group without its top and
			// bottom rows; cardHeight - 2 is exactly one card's inner rows, and drawMoveAnim adds
			// the edge rows.
			drawCard(scratchGraphics, movingCards[i], 0, i*mode.upGap - 1, 0, 0);
		}
		if (variant == 1 && count == 1 && ReelMode.pileFramed){
			setClipRect(tableGraphics, columnX[currentPile], startY, cardWidth, cardHeight + (count - 1)*mode.upGap);
			drawBackground(tableGraphics);
			if (columnSizes[currentPile] > 0){
				drawCard(tableGraphics, pileCards[currentPile][columnSizes[currentPile] - 1], columnX[currentPile], cardY(currentPile, columnSizes[currentPile] - 1), columnFlags[currentPile] >> 8 == columnSizes[currentPile] ? 1 : 0, 0);
			}
		} else {
			setClipRect(tableGraphics, columnX[currentPile], columnY[currentPile], cardWidth, columnFlags[currentPile] < 2 ? cardHeight : cardHeight + (columnSizes[currentPile] - 1 + count)*mode.upGap);
			drawBackground(tableGraphics);
			drawCards(tableGraphics);
		}
		setClipRect(tableGraphics, 0, 0, 176, 328);
		lastPile = currentPile;
		lastX = columnX[currentPile];
		lastY = startY;
	}

	/**
	 * Lands moveCount cards from movingCards on currentPile and paints them into the table: fanned
	 * by upGap from the first new place, or just the first card on a single-card pile.
	 */
	public static void commitMove(){
		setClipRect(tableGraphics, 0, 0, 176, 328);
		System.arraycopy(movingCards, 0, pileCards[currentPile], columnSizes[currentPile], moveCount);
		int last = columnSizes[currentPile] - 1;
		columnSizes[currentPile] += moveCount;
		if (columnFlags[currentPile] >= 2){
			int y = cardY(currentPile, last + 1);
			for(int i = last; ++i < columnSizes[currentPile];) {
				drawCard(tableGraphics, pileCards[currentPile][i], columnX[currentPile], y, 0, 0);
				y += mode.upGap;
			}
		} else {
			drawCard(tableGraphics, movingCards[0], columnX[currentPile], columnY[currentPile], 0, 0);
		}
		moveCount = 0;
	}

	/**
	 * Repaints the table strip of the top row from column 0 across to column 4, 1 or 2 depending
	 * on variant.
	 */
	public static void drawBoardFrame(){
		switch(variant) {
			case 0:
				setClipRect(tableGraphics, columnX[0], columnY[0], columnX[4] - columnX[0] - 1, cardHeight);
				break;
			case 2:
				setClipRect(tableGraphics, columnX[0], columnY[0], columnX[1] - columnX[0] + cardWidth, cardHeight);
				break;
			default:
				setClipRect(tableGraphics, columnX[0], columnY[0], columnX[2] - columnX[0] + cardWidth, cardHeight);
				break;
		}
		drawBackground(tableGraphics);
		drawCards(tableGraphics);
		setClipRect(tableGraphics, 0, 0, 176, 328);
	}

	/**
	 * Draws a pile fanned by upGap with every card but the last cut to its top strip.
	 */
	public static void drawColumnRow(int pile){
		for(int i = -1; ++i < columnSizes[pile];) {
			drawDimmed = i < columnSizes[pile] - 1;
			drawCard(tableGraphics, pileCards[pile][i], columnX[pile], columnY[pile] + i*mode.upGap, 0, 0);
		}
		drawDimmed = false;
	}

	/**
	 * Writes the number of used slots, then per slot: the variant, the packed pile and redeal int,
	 * the column and split counts, and per column its size, its flags int for columns from the
	 * split on, and one byte per card; then the ten statistics.
	 */
	public static void writeState(DataOutputStream stream) throws IOException {
		int i = 0;
		int slot = -1;
		while(++slot < 5){
			if (stateCache[slot*100] != 0){
				++i;
			}
		}
		stream.writeByte(i);
		for (slot = -1; ++slot < 5;){
			int offset = slot*100 - 1;
			if (stateCache[offset + 1] > 0){
				stream.writeByte(stateCache[++offset] - 1);
				stream.writeInt(stateCache[++offset]);
				int columns = stateCache[++offset];
				stream.writeByte(columns);
				int splitCols = stateCache[++offset];
				stream.writeByte(splitCols);
				for(int c = -1; ++c < columns;) {
					int size = stateCache[++offset];
					stream.writeByte(size);
					if(c >= splitCols) {
						stream.writeInt(stateCache[++offset]);
					}
					for(int k = -1; ++k < size;) {
						stream.writeByte(stateCache[++offset]);
					}
				}
			}
		}
		for(i = -1; ++i < 10;) {
			stream.writeInt(statistics[i]);
		}
	}

	/**
	 * Reads writeState's format back; slots missing from the stream keep whatever stateCache
	 * already held.
	 */
	public static void readSavedState(DataInputStream stream) throws IOException {
		byte count = stream.readByte();
		for (int i = -1; ++i < count;){
			byte slot = stream.readByte();
			int j = slot*100 - 1;
			stateCache[++j] = slot + 1;
			stateCache[++j] = stream.readInt();
			byte columns = (byte)(stateCache[++j] = stream.readByte());
			byte splitCols = (byte)(stateCache[++j] = stream.readByte());
			int c = -1;
			while(++c < columns) {
				byte size = (byte)(stateCache[++j] = stream.readByte());
				if(c >= splitCols) {
					stateCache[++j] = stream.readInt();
				}
				int k = -1;
				while(++k < size) {
					stateCache[++j] = stream.readByte();
				}
			}
		}
		for (int i = -1; ++i < 10;){
			statistics[i] = stream.readInt();
		}
	}

	/**
	 * Stores the board in this variant's slot in the layout stateCache describes; the redeal count
	 * is packed in for variants 0 and 3 only.
	 */
	public static void saveState(){
		if (inPlay){
			return;
		}
		int i = variant*100 - 1;
		int columns = mode.getColumnCount();
		int splitCols = mode.getSplitCount();
		stateCache[++i] = variant + 1;
		stateCache[++i] = currentPile + (variant == 0 ? FreeMode.redealsLeft << 8 : (variant == 3 ? SolitaireAi.redeals << 8 : 0));
		stateCache[++i] = columns;
		stateCache[++i] = splitCols;
		for(int c = -1; ++c < columns;) {
			stateCache[++i] = columnSizes[c];
			if(c >= splitCols) {
				stateCache[++i] = columnFlags[c];
			}
			for(int k = -1; ++k < columnSizes[c];) {
				stateCache[++i] = pileCards[c][k];
			}
		}
	}

	/**
	 * Clears the slot's marker and next two entries; entry 0 being 0 is what marks the slot as
	 * empty.
	 */
	public static void clearStateSlot(int slot){
		if (inPlay){
			return;
		}
		slot *= 100;
		for(int i = -1; ++i < 3;) {
			stateCache[slot + i] = 0;
		}
	}

	/**
	 * Restores currentPile and the redeal count, then the piles only if the stored column and
	 * split counts match the mode's; otherwise the board is left as it is.
	 */
	public static void loadState(){
		int index = variant*100;
		currentPile = stateCache[++index] & 0xff;
		if(variant == 0) {
			FreeMode.redealsLeft = stateCache[index] >> 8;
		}
		if (variant == 3){
			SolitaireAi.redeals = stateCache[index] >> 8;
		}
		int columns = stateCache[++index];
		int splitCols = stateCache[++index];
		if(columns == mode.getColumnCount() && splitCols == mode.getSplitCount()) {
			for(int c = -1; ++c < columns;) {
				columnSizes[c] = stateCache[++index];

				if(c >= splitCols) {
					columnFlags[c] = stateCache[++index];
				}
				for(int k = -1; ++k < columnSizes[c];) {
					pileCards[c][k] = stateCache[++index];
				}
			}

			if(variant == 4) {
				PyramidMode.nextSuitPile = 1;
				// nextSuitPile becomes the first empty column after column 0. This relies on an empty
				// column coming before the end of the array.
				for(PyramidMode.nextSuitPile = 0; columnSizes[++PyramidMode.nextSuitPile] > 0;) {
				}
			}
		}
	}

	/**
	 * Turns the top card up: the face-down count drops by one, the card moves into movingCards
	 * with its y, and the column is repainted without it so a flip animation can be drawn over the
	 * table starting from frameCount 5.
	 */
	public static void flipCard(){
		columnFlags[currentPile] -= 256;
		movingCards[0] = pileCards[currentPile][columnSizes[currentPile] - 1];
		movingCards[1] = cardY(currentPile, columnSizes[currentPile] - 1);
		movingCards[2] = 0;
		--columnSizes[currentPile];
		// Clip height covers the fan as if every card were spaced by upGap.
		int h = columnSizes[currentPile] == 0 ? cardHeight : cardHeight + columnSizes[currentPile] * mode.upGap;
		setClipRect(tableGraphics, columnX[currentPile], columnY[currentPile], cardWidth, h);
		drawBackground(tableGraphics);
		drawCards(tableGraphics);
		setClipRect(tableGraphics, 0, 0, 176, 328);
		frameCount = 5;
	}

	/**
	 * The reverse of flipCard: the face-down count grows by one and the turn starts from
	 * frameCount 0.
	 */
	public static void flipCardDown(){
		columnFlags[currentPile] += 256;
		movingCards[0] = pileCards[currentPile][columnSizes[currentPile] - 1];
		movingCards[1] = cardY(currentPile, columnSizes[currentPile] - 1);
		movingCards[2] = 2; // will get used as spinBase in drawScaledCard
		frameCount = 0;
		--columnSizes[currentPile];
		int h = columnSizes[currentPile] == 0 ? cardHeight : cardHeight + columnSizes[currentPile] * mode.upGap;
		setClipRect(tableGraphics, columnX[currentPile], columnY[currentPile], cardWidth, h);
		drawBackground(tableGraphics);
		drawCards(tableGraphics);
		setClipRect(tableGraphics, 0, 0, 176, 328);
	}

	/**
	 * Puts movingCards[0] back on top of currentPile and paints it face up into the table.
	 */
	public static void pushCard(){
		pileCards[currentPile][++columnSizes[currentPile] - 1] = movingCards[0];
		int y = cardY(currentPile, columnSizes[currentPile] - 1);
		drawCard(tableGraphics, movingCards[0], columnX[currentPile], y, 0, 0);
	}

	public static void pushCardFaceDown(){
		pileCards[currentPile][++columnSizes[currentPile] - 1] = movingCards[0];
		int y = cardY(currentPile, columnSizes[currentPile] - 1);
		drawCard(tableGraphics, movingCards[0], columnX[currentPile], y, 1, 0);
	}

	/**
	 * Repaints the whole table from the piles.
	 */
	public static void redrawTable(){
		setClipRect(tableGraphics, 0, 0, 176, 328);
		drawBackground(tableGraphics);
		drawCards(tableGraphics);
	}

	/**
	 * Clears the place of pile 0 on the table once it has no cards.
	 */
	public static void refreshPileZero(){
		if (columnSizes[0] == 0){
			setClipRect(tableGraphics, columnX[0], columnY[0], cardWidth, cardHeight);
			drawBackground(tableGraphics);
			setClipRect(tableGraphics, 0, 0, 176, 328);
		}
	}

	/**
	 * Repaints currentPile's cards over the table, with the clip sized as if the fan were half a
	 * card per card.
	 */
	public static void refreshPile(){
		setClipRect(tableGraphics, columnX[currentPile], columnY[currentPile], cardWidth, cardHeight + (columnSizes[currentPile] - 1)*cardHeight/2);
		drawCards(tableGraphics);
		setClipRect(tableGraphics, 0, 0, 176, 328);
	}

	/**
	 * Returns to state 1 with no pile framed, repaints currentPile and snaps the marker to it.
	 */
	public static void startDemo(){
		state = 1;
		ReelMode.pileFramed = false;
		setClipRect(tableGraphics, columnX[currentPile], columnY[currentPile], cardWidth, cardHeight + (columnSizes[currentPile] - 1)*cardHeight/2);
		drawCards(tableGraphics);
		setClipRect(tableGraphics, 0, 0, 176, 328);
		moveCount = 1;
		syncDrop();
	}

	/**
	 * Card-shaped shadow h + 2 pixels tall: the top strip, the middle strip once per row between,
	 * and the bottom strip.
	 */
	private static void drawPanel(Graphics graphics, int x, int y, int h){
		graphics.drawImage(shadowTop, x, y, 0);
		graphics.drawImage(shadowBottom, x, y + h + 1, 0);
		int k = y + 1;
		setClipRect(graphics, x, k, cardWidth, h);
		for(; k <= y + h + 1; ++k) {
			graphics.drawImage(shadowMiddle, x, k, 0);
		}
		clearClip(graphics);
	}

	/**
	 * Shadow for a turning card of width w: the left half comes from the left edge of the strips
	 * and the right half from their right edge, so both rounded sides stay.
	 */
	private static void drawSplitPanel(Graphics graphics, int x, int y, int w){
		graphics.setClip(x - w/2, y, w/2, cardHeight);
		graphics.drawImage(shadowTop, x - w/2, y, 0);
		graphics.drawImage(shadowBottom, x - w/2, y + cardHeight - 1, 0);
		int k = y + 1;
		graphics.setClip(x - w/2, k, w/2, cardHeight - 1);
		for(; k <= y + cardHeight - 1; ++k) {
			graphics.drawImage(shadowMiddle, x - w/2, k, 0);
		}
		graphics.setClip(x, y, w/2, cardHeight);
		graphics.drawImage(shadowTop, x + w/2 - cardWidth, y, 0);
		graphics.drawImage(shadowBottom, x + w/2 - cardWidth, y + cardHeight - 1, 0);
		int k2 = y + 1;
		graphics.setClip(x, k2, w/2, cardHeight - 1);
		for(; k2 <= y + cardHeight - 1; ++k2) {
			graphics.drawImage(shadowMiddle, x + w/2 - cardWidth, k2, 0);
		}
	}

	/**
	 * Sets the flight's start to the place one past currentPile's top card; nothing changes if
	 * this pile is already the start.
	 */
	public static void focusPile(int pile){
		if (lastPile != pile){
			int y = cardY(pile, ++columnSizes[pile] - 1);
			--columnSizes[pile];
			lastX = columnX[pile];
			lastY = y;
			lastPile = pile;
		}
	}

	/**
	 * Draws the lifted group on its way from lastX/lastY to the place after currentPile's top
	 * card, moved (yOffset - delayTicks)/yOffset of the way, over its shadow, with the selector
	 * around it and its top and bottom edge rows from the face image.
	 */
	private static void drawMoveAnim(Graphics graphics){
		int x0 = lastX;
		int y0 = lastY;
		int x1 = x0 + (columnX[currentPile] - x0) * (yOffset - delayTicks) / yOffset;
		if (columnSizes[currentPile] > 0) {
			++columnSizes[currentPile];
		}
		int ty = cardY(currentPile, columnSizes[currentPile] - 1);
		if (columnSizes[currentPile] > 0) {
			--columnSizes[currentPile];
		}
		int y1 = y0 + (ty - y0) * (yOffset - delayTicks) / yOffset;
		ty = y1 + scrollY;
		int fx = x1 - frameCount;
		drawPanel(graphics, x1, ty, scratchHeight);
		clearClip(graphics);
		int fy = ty - frameCount;
		drawSelector(graphics, fx, fy, frameCount, frameCount);
		drawClipped(graphics, cardFaceImages[0], 0, 0, cardWidth, 1, fx, fy);
		graphics.drawImage(scratchImage, fx, ++fy, 0);
		drawClipped(graphics, cardFaceImages[0], 0, cardHeight - 1, cardWidth, 1, fx, fy + scratchHeight);
	}

	/**
	 * Draws an eight-cornered frame with 2-pixel corner cuts around a card, first in black offset
	 * by w and h, then in shadowColor; in state 2 it grows upward over the lifted cards.
	 */
	private static void drawSelector(Graphics graphics, int x, int y, int w, int h){
		if (!hintsOn){
			return;
		}
		if (cursorPile != -1){
			selectorPulse = cursorPile - 1;
		}
		boolean lifted = state == 2;
		int liftHeight = (moveCount - 1)*mode.upGap;
		// pulse cycles 2, 1, 0, 1, changing every three frames, and moves the frame's sides in and
		// out.
		int pulse = Math.abs(selectorPulse++/3%4 - 2);
		int left = x - 3;
		int top = y - 3 + (lifted ? -liftHeight : 0);
		int height = selectorHeight + liftHeight + h;
		int width = selectorWidth + w;
		int outerX = width - 1 - pulse + left;
		int innerX = 2 + w + pulse + left;
		int outerY = height - 3 - pulse + top;
		int innerY = 2 + h + pulse + top;
		int[] pointSet = {outerX, outerX - 2, innerX, innerX - 2, innerX - 2, innerX, outerX - 2, outerX,
				outerY, outerY + 2, outerY + 2, outerY, innerY, innerY - 2, innerY - 2, innerY};
		// setColor uses only the low 24 bits, so this pass draws black.
		graphics.setColor(-0x56000000);
		for(int pass = 2; --pass >= 0;) {
			for(int k = 8; --k >= 0;) {
				graphics.drawLine(pointSet[k], pointSet[k + 8], pointSet[(k + 1)%8], pointSet[(k + 1)%8 + 8]);
			}
			int k = 0;
			do {
				pointSet[k] -= w;
			} while(++k < 8);
			do {
				pointSet[k] -= h;
			} while(++k < 16);
			graphics.setColor(shadowColor);
		}
		if (cursorPile != -1){
			selectorPulse = cursorPile - 1;
		}
		// Scrolls so the frame's lower edge sits near screen row 194; subtracting scrollY turns
		// the screen y back into table terms.
		scrollTarget = -194 + pointSet[8] + pulse - scrollY + h;
	}

	/**
	 * Frames are 18 pixels apart down image 141, or the narrower image 142 for variant 4.
	 */
	private static void drawTitle(Graphics graphics, int frame, int x, int y){
		int w = 14, idx = 0;
		if (variant == 4){
			w = 12;
			++idx;
		}
		drawClipped(graphics, ResourceCache.getImage(141 + idx), 0, frame*18, w, 18, x, y);
	}

	/**
	 * Draws the selection frame of a framed pile: cards highlighted (or the empty masks) inside an
	 * inset outline, then the outline in dark red, and the animated marker once the frame has
	 * reached full size.
	 */
	private static void drawCardColumn(Graphics graphics, int idx){
		int col = idx < 4 ? idx : idx + 4;
		// bump insets the selection frame by 8, 6, 4, 2 pixels as the low byte counts up from 1.
		// At 5 and at 0 the full frame and the marker are shown.
		int bump = (5 - ((ReelMode.frameSpans[idx] & 0xff) == 0 ? 5 : ReelMode.frameSpans[idx] & 0xff))*10/5;
		// Marker frame from the cycle 2, 1, 0, 1, changing every four frames.
		int abs = Math.abs(yOffset/4%4 - 3 + 1);
		pointArray[0] = pointArray[7] = columnX[col] + bump;
		pointArray[1] = pointArray[6] = pointArray[0] + 1;
		pointArray[4] = pointArray[3] = columnX[col] - 1 + cardWidth - bump;
		pointArray[2] = pointArray[5] = pointArray[4] - 1;
		pointArray[8] = pointArray[11] = bump + columnY[col] + 1 + scrollY;
		pointArray[9] = pointArray[10] = pointArray[8] - 1;
		pointArray[14] = pointArray[13] = columnY[col] + mode.upGap*((ReelMode.frameSpans[idx] >> 8) - 1) + (cardHeight - 1) - bump + scrollY;
		pointArray[12] = pointArray[15] = pointArray[14] - 1;
		int max = Math.max(pointArray[8], 3);
		setClipRect(graphics, pointArray[1], max, pointArray[5] - pointArray[0], pointArray[13] - max);
		int y;
		if(col < 4) {
			if(columnSizes[col] == 0) {
				graphics.drawImage(cardMaskImages[0], 3, 3 + scrollY, 0);
			} else {
				drawCard(graphics, pileCards[col][0], columnX[col], columnY[col] + scrollY, 0, 1);
			}
		} else {
			if(columnSizes[col] != 0) {
				y = columnY[col] - mode.upGap + scrollY;
				for(int k = -1; ++k < columnSizes[col];) {
					y += mode.upGap;
					drawCard(graphics, pileCards[col][k], columnX[col], y, 0, 1);
				}
			} else {
				// An empty fanned column is filled with the mask image repeated every 5 rows from
				// y 38.
				for(y = 38 + scrollY; y < pointArray[13]; y += 5) {
					graphics.drawImage(cardMaskImages[1], 3, y, 0);
				}
			}
		}
		setClipRect(graphics, pointArray[1] - 1, Math.max(pointArray[8] - 1, 3), pointArray[5] - pointArray[0] + 2, 208);
		graphics.setColor(0xff820000);
		int k = 0;
		while(k < 8) {
			int x = pointArray[k];
			y = pointArray[k + 8];
			++k;
			graphics.drawLine(x, y, pointArray[k%8], pointArray[k%8 + 8]);
		}
		if(bump == 0) {
			drawTitle(graphics, abs, pointArray[7] + 3, pointArray[8] + (pointArray[13] - pointArray[8] - 18) / 2);
		}
		clearClip(graphics);
	}

	/**
	 * Runs the four-item pause menu: actions 2 and 5 move the cursor, 8 chooses, and 13 jumps to
	 * item 3 or, when already there, chooses it. Item 0 closes the menu (without a game it acts as
	 * item 2), item 1 undoes when an undo step exists, item 2 starts a game or opens screen 17,
	 * and item 3 leaves or changes level.
	 */
	private static void handleMenuKey(int key, int action) throws Exception {
		if (exitRequested){
			return;
		}
		menuPhase = 0;
		menuOffset = 0;
		switch(action) {
			case 2:
			case 5:
				// Wraps: from item 0, action 2 gives (-1 + 4) % 4 = 3.
				menuSelection = (action == 2 ? --menuSelection + 4 : ++menuSelection)%4;
				App.playSound(5);
				return;
			case 8:
				switch(menuSelection) {
					case 0:
						if (state == -1){
							menuSelection = 2;
							handleMenuKey(key, action);
							return;
						}
						exitRequested = true;
						menuPhase = 0;
						App.playSound(8);
						return;
					case 1:
						if (state != -1 && BaseSolver.undoStep != -1){
							undoRequested = true;
							exitRequested = true;
							menuPhase = 0;
							return;
						}

						App.playSound(1);
						return;
					case 2:
						if (state == -1){
							if (hasSavedGame || state == -1){
								exitRequested = true;
								startGameRequest = true;
								menuPhase = 0;
							}
						} else {
							MenuScreen.openScreen(17);
							App.paused = false;
						}
						App.playSound(8);
						return;
					case 3:
						App.paused = false;
						returnToMenu = false;
						if (!inPlay){
							App.muted = true;
							resetAssets();
							MenuScreen.openGame(false);
							App.playSound(8);
							return;
						}

						if (state != 20){
							drawThree = savedDrawThree;
							// Leaving playback, or going forward from the last level, restarts the
							// game instead of running the curtain.
							if ((levelChangeRequested && actionDirection == 0) || (levelIndex == levelStarts[variant + 1] - levelStarts[variant] - 1 && actionDirection != -1)){
								levelChangeRequested = false;
								App.muted = true;
								resetAssets();
								MenuScreen.restartGame();
								return;
							}
							Graphics graphics = activeGraphics;
							// Draws the current frame into the table so the closing curtain starts
							// from it.
							activeGraphics = tableGraphics;
							drawGame();
							activeGraphics = graphics;
							App.paused = true;
							state = 20;
							// One above transitionSteps, so the first pre-decrement in drawGame
							// draws the full opening.
							curtainStep = transitionSteps + 1;
							levelChangeRequested = false;
						}
						return;
					default:
						return;
				}
			case 13:
				if (menuSelection != 3){
					menuSelection = 3;
					App.playSound(5);
					return;
				}
				handleMenuKey(0, 8);
				return;
			default:
				break;
		}
	}

	/**
	 * Shows the darkened table with the menu bar sliding in from the top; when an exit finishes
	 * sliding out, play resumes, or a new game starts if one was asked for.
	 */
	private static void drawMenu(Graphics graphics){
		graphics.drawImage(tableImage, 0, 0, 0);
		menuPhase += exitRequested ? 1 : -1;
		if(menuPhase >= 0){
			// The bar slides over four frames: phase 4 is -61 pixels (hidden), 3 is -45, down to
			// 0; negative phases keep offset 0.
			menuOffset = -61 * menuPhase / 4;
		}
		graphics.drawImage(ResourceCache.getImage(158), 0, menuOffset, 0);
		int top = menuOffset + 9;
		for (int i = 0; i < 4; i++){
			graphics.drawImage(ResourceCache.getImage(104), 8 + 45*i, top, 0);
			graphics.drawImage(ResourceCache.getImage(menuIconIds[i] + (i == 1 && (state == -1 || BaseSolver.undoStep == -1) ? 1 : 0)), 8 + 45*i + 3, top + 3, 0);
		}
		int cursorX = 8 + 45*menuSelection - 1;
		int cursorY = top - 1;
		graphics.setClip(cursorX, cursorY, 27, 25);
		// Cursor alternates between two 27-pixel frames every four frames as menuPhase keeps
		// falling.
		graphics.drawImage(ResourceCache.getImage(131), cursorX - ((menuPhase & 4) == 0 ? 0 : 27), cursorY, 0);
		graphics.setClip(0, 0, 176, 208);
		MenuScreen.paintItem(graphics, 18, 0, 178 - menuOffset * 30 / 41, 0, 0);
		if (exitRequested && menuPhase == 4){
			gameOver = false;
			if (startGameRequest){
				returnToMenu = true;
				mode.init();
				startGameRequest = false;
			} else {
				redrawTable();
			}
		}

		MenuScreen.drawOverlay(graphics);
	}

	/**
	 * Opens the menu on the frame the game ends: draws the current picture into the table and
	 * halves the brightness of the top 208 rows in strips of 16.
	 */
	private static void captureBackground(){
		exitRequested = false;
		undoRequested = false;
		menuSelection = state == -1 ? 2 : 0;
		menuPhase = 4;
		menuOffset = -61;
		Graphics graphics = activeGraphics;
		activeGraphics = tableGraphics;
		drawGame();
		activeGraphics = graphics;
		// darken the table strip by strip to use it as the menu backdrop
		int[] pixels = new int[176 * 16];
		for (int i = -1; ++i < 13;){
			tableImage.getRGB(pixels, 0, 176, 0, i*16, 176, 16);
			for(int k = 176 * 16; --k >= 0;) {
				// The 0xfefefe mask drops each channel's low bit so the shift cannot carry into
				// the next channel: 0x80ff40 becomes 0x407f20.
				pixels[k] = (pixels[k] & 0xfefefe) >> 1;
			}
			tableGraphics.drawRGB(pixels, 0, 176, 0, i*16, 176, 16, false);
		}
		drawFrameBorders(tableGraphics);
	}

	/**
	 * Clears the statistics, sets each variant's even entry to 1 when its slot holds a save, and
	 * writes the result out.
	 */
	public static void resetStats(){
		for (int i = -1; ++i < 10;){
			statistics[i] = 0;
		}
		for (int i = -1; ++i < 5;){
			if (stateCache[i*100] > 0){
				statistics[i*2 + 0]++;
			}
		}
		App.saveState();
	}

	/**
	 * Standard CRC-32: start from all ones, one table step per byte, final xor with all ones.
	 */
	private static long crc32(byte[] data, int offset, int length){
		long crc = 4294967295L;
		for (int i = offset; i < offset + length; i++) {
			// The sign extension of data[i] only reaches bits the & 255 removes.
			crc = crcTable[(int) (crc ^ data[i]) & 255] ^ crc >> 8;
		}
		crc ^= 4294967295L;
		return crc;
	}

	// scales the bytes of the first chunk after the signature and rewrites its CRC
	private static void patchChunk(byte[] data, int tint){
		// Looks for the four tag bytes; a byte that does not match restarts the match at zero
		// without testing it against the tag's first byte.
		int pos = 0;
		int matched = 0;
		int length = data.length;
		while (pos < length){
			int next;
			if (data[pos++] == PngEncoder.paletteTag[matched]){
				matched++;
				next = matched;
			} else {
				next = 0;
			}
			matched = next;
			if (next >= 4){
				break;
			}
		}
		if (pos < length){
			// The low 16 bits of the length field, which sits just before the tag.
			int count = (data[pos - 5] & 0xff) + ((data[pos - 6] & 0xff) << 8);
			int index = pos - 1;
			int start = pos - 4;
			// Tint 6 gives factor 154, so a byte of 200 becomes 200*154 >> 8 = 120.
			int factor = 256 - tint*17;
			while(count-- > 0) {
				index++;
				data[index] = (byte)((data[index] & 0xff)*factor >> 8);
			}
			index++;
			// The CRC covers the tag and the data and is written high byte first right after the
			// data.
			int crc = (int)(crc32(data, start, index - start) & ~0L);
			data[index] = (byte)(crc >> 24 & 255);
			index++;
			data[index] = (byte)(crc >> 16 & 255);
			index++;
			data[index] = (byte)(crc >> 8 & 255);
			index++;
			data[index] = (byte)(crc & 255);
		}
	}

	/**
	 * Draws the width x height part of image at (srcX, srcY) to (destX, destY): the clip is
	 * narrowed to that part within the tracked clip, and the whole image is drawn offset so the
	 * part lands in place. E.g. a cell at srcX 27 drawn at x 10 puts the image's origin at -17.
	 * The tracked clip is set again afterwards.
	 */
	private static void drawClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY){
		int x = destX;
		int y = destY;
		int w = width;
		int h = height;
		if (x <= clipX){
			x = clipX;
			w -= clipX - destX;
		}
		if (w + x > clipW + clipX){
			w = clipW + clipX - x;
		}
		if (y <= clipY){
			y = clipY;
			h -= clipY - destY;
		}
		if (h + y > clipH + clipY){
			h = clipH + clipY - y;
		}
		graphics.setClip(x, y, w, h);
		graphics.drawImage(image, destX - srcX, destY - srcY, 0);
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	private static void drawClippedRgb(Graphics graphics, int[] rgb, int srcX, int srcY, int width, int height, int destX, int destY){
		int x = destX;
		int y = destY;
		int w = width;
		int h = height;
		if (x <= clipX){
			x = clipX;
			w -= clipX - destX;
		}
		if (w + x > clipW + clipX){
			w = clipW + clipX - x;
		}
		if (y <= clipY){
			y = clipY;
			h -= clipY - destY;
		}
		if (h + y > clipH + clipY){
			h = clipH + clipY - y;
		}
		graphics.setClip(x, y, w, h);
		// the last array element holds the scan width
		// Only the visible part is passed, since drawRGB need not honour the clip (MicroEmulator's
		// does not, and throws for pixels off the image).
		if (w > 0 && h > 0){
			// Starts the read at the first visible pixel: a card at destX 5 under clipX 10 skips 5
			// source columns and passes only the visible width.
			graphics.drawRGB(rgb, (y - destY + srcY)*rgb[rgb.length - 1] + x - destX + srcX, rgb[rgb.length - 1], x, y, w, h, true);
		}
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

}
