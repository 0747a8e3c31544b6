/*
 * Drives the menu screens of a card-solitaire game on a 176x208 display. Menu trees are Vectors
 * built with inherited helpers; custom items are drawn by id through paintItem, menu actions go
 * through dispatchAction, and key presses through handleKey. Static state such as cursor, col,
 * inSubMenu, selectingRow, the slide fields, panelImage and dimmedStrip is written by the
 * navigation methods and read by the painters on every frame. At startup, initMenu shows the
 * splash fade and buildMainMenu adds the language and sound prompts; loadMenus renders the labels
 * and calls buildSubMenus, and restartGame frees the startup assets and enters menus[2]. Images
 * live in ResourceCache slots as either Image objects or int[] pixel arrays whose last element
 * holds the width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is one shared menu state; menus, currentMenu, selectedId and
 * the item helpers used here come from the supertypes.
 */
public abstract class MenuScreen extends Backlight implements SolitaireView, GameConstants, IntConstants {

    /**
     * Language index picked in menus[0]; initMenu resets it to 0 when it lies outside 0..5.
     */
    public static int startChoice;
    /**
     * True when entry 0 of the sound prompt was picked; restartGame uses it to settle App.soundOn
     * and App.effectsOn.
     */
    public static boolean soundsOn;
    /**
     * Grows by 17 on each drawLogo call; its low byte indexes the wave table in slot 76 to make
     * the strip arrows bob.
     */
    public static int scrollOffset;
    public static boolean showLogo;
    /**
     * Offscreen 158x128 preview panel; showStatus repaints it and painter 11 draws it at (9,55).
     */
    public static Image panelImage;
    /**
     * A 166x23 copy of the mode strip at half brightness, built by buildDimmedStrip and shown by
     * painter 12 while a row is being edited.
     */
    public static Image dimmedStrip;

    /**
     * Help text rendered by painter 18; subLabelImage holds the part after '#' and is null for
     * one-line text.
     */
    public static Image labelImage;
    public static Image subLabelImage;
    /**
     * Text id last rendered into labelImage; -1 forces painter 18 to render again on its next
     * call.
     */
    public static int labelId = -1;
    public static int labelX;
    /**
     * Index of the mode in the sliding strip, kept between 0 and itemCount - 1 by moveSelection.
     */
    public static int cursor;
    public static int subLabelX;
    /**
     * Cursor remembered per panel screen: slot 0 for menus[11], 1 for menus[9] and 2 for
     * menus[12], written by storeCursor and read back when the screen opens.
     */
    public static int[] savedCursor = new int[3];

    /**
     * +1 or -1 while the strip slides and 0 when idle; handleKey ignores every key while it is not
     * 0.
     */
    public static int slideDir;
    /**
     * Pixels of the slide still to go; it starts at 29, one slot width, and painter 11 lowers it
     * by 4 per paint, so a slide lasts 8 paints.
     */
    public static int slideTimer;
    /**
     * While true, each finished slide starts another one in the same direction through handleKey.
     */
    public static boolean sliding = false;
    /**
     * Entries in the strip: painter 11 sets 6 for menus[9] and 5 for the other screens on every
     * paint.
     */
    public static int itemCount;
    /**
     * Toggle items 34 to 36 for the three difficulty boxes plus their frame; only visible while
     * inSubMenu is true.
     */
    public static Vector sliderFrame;
    public static Vector sliderLeft;
    public static Vector sliderMid;
    public static Vector sliderRight;
    /**
     * Toggle items 37, 38 and 39 for the option rows; visible while selectingRow is true or
     * setHighlight shows them.
     */
    public static Vector rowLeft;
    public static Vector rowMid;
    public static Vector rowRight;

    /**
     * Column of the box under the edit cursor: 0..2 in the difficulty row, 0..3 in the option row.
     */
    public static int col;

    /**
     * inSubMenu and selectingRow are never both meant to be true; when they differ a row is being
     * edited, and when both are false the strip has focus.
     */
    public static boolean inSubMenu;
    public static boolean selectingRow;
    /**
     * Asks painter 11 to call showStatus on its next paint so the panel follows a new cursor.
     */
    public static boolean pendingRedraw = false;
    /**
     * When true the panel previews show the default deal layouts instead of the saved game
     * records.
     */
    public static boolean hideRecords = false;
    /**
     * Set when an edited choice differs from the value stored in CardGame; leaving the row with it
     * set opens the confirm dialog.
     */
    public static boolean changed = false;

    /**
     * Set after the confirm dialog accepts a change; the next action 6 on menus[11] then starts
     * the game.
     */
    public static boolean confirmPending = false;

    /**
     * Pixel widths of text 19 and of "1", "2" and "4", used by painter 16 to centre a label plus
     * number.
     */
    public static int[] labelWidths = new int[4];
    public static Thread loaderThread;

    /**
     * Online loading state: -1 asks painter 21 to start the loader thread, 0 means loading, 1
     * becomes 2 and 3 becomes 4 on the next paint, and showStatus draws the failure text for 2 and
     * the score table for 4.
     */
    public static int loadState;
    /**
     * Splash grid size is 10 plus nextRandom() % 10, so it is 10..19 whenever nextRandom returns a
     * non-negative value.
     */
    public static int boardCols = 10 + PngEncoder.nextRandom() % 10;
    public static int boardRows = 10 + PngEncoder.nextRandom() % 10;
    /**
     * Cell size rounds up by adding 1; for 16 columns it is 176 / 16 + 1 = 12 pixels.
     */
    public static int cellWidth = 176 / boardCols + 1;
    public static int cellHeight = 208 / boardRows + 1;
    /**
     * Number of splash frames; once frame reaches it, onFrame ends the splash.
     */
    public static int revealFrames = 72;

    public static Image boardImage = Image.createImage(176, 208);
    public static Graphics boardGraphics = boardImage.getGraphics();
    /**
     * Start offset for each splash cell, from -12 for the centre up to 0 for the outer ring,
     * filled by prepareFade.
     */
    public static int[][] fadeDelays = new int[boardRows][boardCols];

    /**
     * Frame counter shared by the splash fade and the loading-dot animation of painter 21; -1
     * before the first frame.
     */
    public static int frame = -1;
    /**
     * Set by restartGame; drawFade then draws the board offset to (41,54) and stops animating
     * cells after revealFrames.
     */
    public static boolean ended = false;
    /**
     * Ten values for five entries, reached with cursor * 2 for cursor 0..4.
     */
    public static final int[] previewSizes = {124, 69, 80, 106, 129, 106, 138, 107, 139, 110};

    /**
     * True until the language and sound choices are made; action 2 is handled only while it stays
     * true.
     */
    public static boolean firstRun = true;
    /**
     * Scales waveState: rippleSteps * 20 + 1 gives 61 ints.
     */
    public static int rippleSteps = 3;
    /**
     * Slot 0 holds the ripple amplitude cap, followed by 20 triples of step, x position and
     * amplitude.
     */
    public static int[] waveState;
    /**
     * Increases once per onFrame call and drives the pulses, blinks and scan line of the painters.
     */
    public static int animClock;
    /**
     * Eleven bar heights, then eleven peak heights, then eleven peak hold counters.
     */
    public static int[] barState;
    public static boolean wasHidden = false;
    /**
     * Guards runLoader against running twice at once.
     */
    public static boolean loadingBusy;
    public static String message;
    /**
     * Paints left before drawOverlay clears message.
     */
    public static int messageFrames;

    /**
     * Builds the splash cell delays from each cell's distance to the grid centre, then draws the
     * splash board once.
     */
    public static void prepareFade() {
        int span;
        int size;
        // span is the larger half-size of the grid rounded up, and rings gets 2 * span * span
        // slots indexed by a squared distance.
        int[] rings = new int[size = (span = (boardCols - boardCols / 2 > boardRows - boardRows / 2 ? boardCols - boardCols / 2 : boardRows - boardRows / 2) * 2) * span];
        int ring = span + 1;
        // Filling from the top down leaves rings[d] equal to the integer square root of d, capped
        // at span: with span 5, indices 25..49 get 5, 16..24 get 4, and so on down to index 0
        // getting 0.
        while (--ring >= 0) {
            int limit = ring * ring;
            while (--size >= limit) {
                rings[size] = ring;
            }
        }
        int maxRing = 0;
        int row = boardRows;
        while (--row >= 0) {
            int column = boardCols;
            while (--column >= 0) {
                // Squared distance of the cell from the grid centre, mapped to its ring.
                int value = rings[(boardCols / 2 - column) * (boardCols / 2 - column) + (boardRows / 2 - row) * (boardRows / 2 - row)];
                if (maxRing < value) {
                    maxRing = value;
                }
                fadeDelays[row][column] = value;
            }
        }
        row = boardRows;
        while (--row >= 0) {
            int column = boardCols;
            while (--column >= 0) {
                // Rescales the rings to -12..0, centre first: on a 9x9 grid the corner (d = 32,
                // ring 5) gets 5 * 12 / 5 - 12 = 0 and an edge midpoint (ring 4) gets 48 / 5 - 12
                // = -3.
                fadeDelays[row][column] = fadeDelays[row][column] * 12 / maxRing - 12;
            }
        }
        // After restartGame the delays are rebuilt but boardImage is not painted again and frame
        // does not advance here.
        if (ended) {
            return;
        }
        boardGraphics.setColor(0xffffff);
        boardGraphics.fillRect(0, 0, 176, 208);
        // Image slot 0 centred on (88,104), the middle of the screen.
        boardGraphics.drawImage(ResourceCache.getImage(0), 88 - ResourceCache.getImage(0).getWidth() / 2, 104 - ResourceCache.getImage(0).getHeight() / 2, 0);
        frame++;
    }

    /**
     * Draws one frame of the splash fade, in which each cell zooms in and out of boardImage on its
     * own schedule.
     */
    public static void drawFade(Graphics g) {
        int i;
        int j;
        int x;
        int y;
        int r;
        // The offsets centre the 94x99 area set by restartGame: (176 - 94) / 2 = 41 and (208 - 99)
        // / 2 = 54.
        int offsetX = ended ? 41 : 0;
        int offsetY = ended ? 54 : 0;
        g.setClip(0, 0, 176, 208);
        // After frame 22 the whole board lies beneath the cells; in ended mode, once revealFrames
        // has passed, the full board is all that is drawn.
        if (frame > 22) {
            g.drawImage(boardImage, offsetX, offsetY, 0);
            if (ended && frame > revealFrames) {
                return;
            }
        } else if (!ended) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
        }
        j = boardRows;
        while (--j >= 0) {
            i = boardCols;
            while (--i >= 0) {
                x = i * cellWidth;
                y = j * cellHeight;
                // r rises by one per frame from the cell's delay and folds back after 12, so each
                // cell grows for 12 frames and shrinks for 12; a cell with delay -3 at frame 20
                // has r = 17, folded to 7.
                r = fadeDelays[j][i] + frame;
                if (r > 12) {
                    r = 24 - r;
                }
                if (r > 0) {
                    // Clip is a box r/12 the size of the cell, reaching left and up by up to half
                    // a cell.
                    g.setClip(0 + offsetX + x - r * (cellWidth / 2) / 12, 0 + offsetY + y - r * (cellHeight / 2) / 12, r * cellWidth / 12, r * cellHeight / 12);
                    // The board shifts by the cell's distance from the centre times (12 - r), so
                    // at r = 12 it lines up exactly and smaller r spreads the cells outward.
                    g.drawImage(boardImage, 0 + offsetX + (i - boardCols / 2) * (12 - r), 0 + offsetY + (j - boardRows / 2) * (12 - r), 0);
                }
            }
        }
        frame++;
    }

    /**
     * Prepares the splash: configures and loads the startup slots, builds both fonts, renders the
     * six language names and shows menus[8].
     */
    public static void initMenu() throws Exception {
        ResourceCache.init();
        ResourceCache.setEach(new int[]{0, 1, 4, 2, 6, 7, 76, 5, 3}, 2);
        ResourceCache.setEach(new int[]{8, 9, 76}, 1);
        ResourceCache.setVariants(10, 0, 2);
        ResourceCache.setVariants(77, 0, 2);
        // A stored language index outside the six rendered labels falls back to 0.
        if (startChoice < 0 || startChoice > 5) {
            startChoice = 0;
        }
        ResourceCache.setRange(327758, 2);
        ResourceCache.reset();
        App.largeFont = BitmapFont.fromBytes(ResourceCache.getBytes(8));
        App.smallFont = BitmapFont.fromBytes(ResourceCache.getBytes(9));
        ResourceCache.clearRange(8, 3);
        ResourceCache.clearRange(9, 3);
        // Each pass sets cache value 0 to i before reading string 10, so LANG_LABELS + i holds
        // string 10 as read under each language value.
        int i = -1;
        while (++i < 6) {
            ResourceCache.setValue(0, i);
            ResourceCache.setObject(LANG_LABELS + i, App.largeFont.renderGradient(ResourceCache.getString(10), 0xffed6a, 0xffbf32));
        }
        // Nineteen slots, one per screen; the index numbers are used throughout as screen ids.
        menus = new Vector[19];
        menus[8] = newMenu();
        Vector v = newItem();
        // prepareFade must come first so fadeDelays and boardImage exist before the splash painter
        // 13 runs.
        prepareFade();
        addPainter(v, 13, 0, 0, 176, 208, 0);
        addChild(menus[8], v);
        setMenu(menus[8]);
    }

    /**
     * Reloads the cache after startChoice and cache value 0 have been set, so the texts follow the
     * chosen language.
     */
    public static void loadSettings() throws Exception {
        ResourceCache.setRange(4390920, 2);
        ResourceCache.reset();
    }

    /**
     * Renders menu texts 8..14 and online texts 20..22 as gradient images, and renders the dialog
     * titles and draw labels once, the first time they are needed.
     */
    public static void renderMenuLabels() throws Exception {
        int i = -1;
        while (++i < 7) {
            ResourceCache.setObject(MENU_LABELS + i, App.largeFont.renderGradient(ResourceCache.getText(i + 8), 0xffed6a, 0xffbf32));
        }
        i = -1;
        while (++i < 3) {
            ResourceCache.setObject(ONLINE_LABELS + i, App.largeFont.renderGradient(ResourceCache.getText(i + 20), 0xffed6a, 0xffbf32));
        }
        // DRAW_LABELS doubles as the marker that this group was already built.
        if (ResourceCache.isEmpty(DRAW_LABELS)) {
            ResourceCache.setObject(CONFIRM_TITLE, buildOutline(App.largeFont.renderGradient(ResourceCache.getText(24), 0xffed6a, 0xffbf32)));
            ResourceCache.setObject(NAME_TITLE, buildOutline(App.largeFont.renderGradient(ResourceCache.getText(23), 0xffed6a, 0xffbf32)));
            ResourceCache.setObject(DRAW_LABELS, App.smallFont.renderGradient(ResourceCache.getText(19), 0xffed6a, 0xffbf32));
            ResourceCache.setObject(DRAW_LABELS + 1, App.smallFont.renderGradient("1", 0xffed6a, 0xffbf32));
            ResourceCache.setObject(DRAW_LABELS + 2, App.smallFont.renderGradient("2", 0xffed6a, 0xffbf32));
            ResourceCache.setObject(DRAW_LABELS + 3, App.smallFont.renderGradient("4", 0xffed6a, 0xffbf32));
            labelWidths[0] = App.smallFont.measure(ResourceCache.getText(19));
            labelWidths[1] = App.smallFont.measure("1");
            labelWidths[2] = App.smallFont.measure("2");
            labelWidths[3] = App.smallFont.measure("4");
            ResourceCache.setObject(LOADING_TEXT, App.smallFont.renderGradient(ResourceCache.getText(51), 0xffed6a, 0xffbf32));
        }
    }

    /**
     * Builds the language list (menus[0]), the sound prompt (menus[1]) and the loading bar screen
     * (menus[7]).
     */
    public static void buildMainMenu() throws Exception {
        // Must run before the meter painters, which draw BAR_IMAGE and METER_IMAGE.
        buildMeterImages();
        Vector arrow;
        addImage(4, arrow = newItem(), 170, 0, 10);
        // One cursor item is added to both menus[0] and menus[1], so they share its animation.
        Vector cursorItem = newCursor(arrow, 3);
        Vector background = newItem();
        addImage(2, background, 0, 0, 0);
        menus[0] = newListMenu(25, 28);
        addChild(menus[0], background);
        addChild(menus[0], cursorItem);
        int i = -1;
        while (++i < 6) {
            // Each language entry uses a dimmed variant of slot 77 plus the name rendered in
            // initMenu.
            addTextItem(menus[0], i, ResourceCache.indexWithDim(77, 0, i), LANG_LABELS + i);
        }
        setSelection(menus[0], startChoice);
        allocWaveState();
        allocBarState();
        menus[1] = newListMenu(68, 62);
        Vector titleBar;
        addPainter(titleBar = newItem(), 18, 0, 188, 0, 0, 0);
        addChild(menus[1], background);
        addChild(menus[1], titleBar);
        addChild(menus[1], cursorItem);
        i = -1;
        while (++i < 2) {
            Vector label = newItem();
            addImage(6 + i, label, 7, -7, 2);
            Vector meter = newItem();
            addImage(5, meter, 5, 0, 2);
            // Row i gets painter i * 3: painter 0 (active bars) for the first row and painter 3
            // (inactive ripple) for the second.
            addPainter(meter, i * 3, 170, 0, 138, 15, 10);
            addChild(menus[1], newAnimatedItem(i, label, new Vector[]{meter}));
        }
        // Row 1 is preselected only when both sound and effects are off.
        setSelection(menus[1], !App.soundOn && !App.effectsOn ? 1 : 0);
        menus[7] = newMenu();
        Vector progress = newItem();
        addImage(78, progress, 0, 0, 0);
        // Painter 6 draws the four-segment progress bar fed by App.loadProgress.
        addPainter(progress, 6, 47, 82, 16, 24, 0);
        addChild(menus[7], progress);
    }

    /**
     * Lowers the green byte by 5 on a diagonal pattern of pixels inside a border of bw by bh,
     * leaving green values of 5 or less as they are; green 0x90 becomes 0x8B.
     */
    public static void shadeGrid(int[] z, int w, int h, int bw, int bh) {
        for (int i = bh; i < h - bh; ++i) {
            for (int j = bw; j < w - bw; ++j) {
                // The test marks two of every five diagonals, giving a striped texture.
                if ((i + (j % 5)) % 5 == 0 || (i + (j % 5)) % 5 == 2) {
                    final int n = ((z[i * w + j] >> 8) & 0xFF);
                    int v = n;
                    if (n > 5) {
                        v -= 5;
                    }
                    z[i * w + j] = ((z[i * w + j] & 0xFFFF00FF) | (v << 8));
                }
            }
        }
    }

    /**
     * Paints the 158x128 green table backdrop of the preview panel into an int array with a radial
     * shade, a border and corner details, then stores it as an Image.
     */
    public static void buildBackdrop() {
        // 158 * 128 = 20224 pixels, one row being 158 entries.
        int[] pixels = new int[20224];
        int shade = 36864;
        int black = 0xff000000;
        int green = 0xff005500;
        int sand = 0xffe9e07c;
        for (int row = 4; row < 124; row++) {
            for (int column = 4; column < 79; column++) {
                int distance;
                // Squared distance from a point below the bottom centre (row 140, column 79);
                // values 0 and 1 are already their own square roots.
                if ((distance = (row - 140) * (row - 140) + (column - 79) * (column - 79)) > 1) {
                    // integer square root of the squared distance
                    long value = distance;
                    long root = value;
                    // Starting guess for a Newton iteration: 63 when bits 8 to 15 are set, 7 above
                    // 4, otherwise the value itself.
                    long estimate = (value & 0xff00L) != 0L ? 63L : value > 4L ? 7L : value;
                    boolean iterating = true;
                    while (iterating) {
                        long sum = value / estimate + estimate;
                        // Halves the sum and rounds up, and root keeps the smallest estimate
                        // reached; for 24121 the estimates run 223, 166, 156, 155 and stop at 155.
                        estimate = (sum >> 1) + (sum & 1L);
                        if (root > estimate) {
                            root = estimate;
                            continue;
                        }
                        // Corrects the one case the rounded-up average overshoots, a value of root
                        // * (root - 1).
                        if (value / root == root - 1L && value % root == 0L) {
                            root -= 1L;
                        }
                        iterating = false;
                    }
                    distance = (int) root;
                }
                // Green is 0x9000 scaled by (200 - distance) / 200: the corner at distance 155
                // gets 0x20 and a distance of 20 gets 0x81, always with full alpha.
                pixels[row * 158 + column] = shade * (200 - distance) / 200 & 0xff00 | black;
            }
        }
        // right half mirrors the left half
        for (int row = 4; row < 124; row++) {
            for (int column = 79; column < 154; column++) {
                // Column c copies column 157 - c, so column 79 matches column 78.
                pixels[row * 158 + column] = pixels[row * 158 + 158 - column - 1];
            }
        }
        int row = 3;
        while (++row < 124) {
            // Green side lines at columns 3 and 154 for rows 4..123.
            pixels[(row + 1) * 158 - 4] = green;
            pixels[row * 158 + 3] = green;
        }
        int column = -1;
        while (++column < 158) {
            // Row 3 green, rows 0 and 1 black.
            pixels[column + 474] = green;
            pixels[158 + column] = black;
            pixels[column] = black;
        }
        for (int k = 3; k < 156; k += 2) {
            // Sand dots on every other pixel of row 1.
            pixels[k + 158] = sand;
        }
        for (int k = 3; k < 128; k += 2) {
            // Sand dots on columns 1 and 156 on odd rows 3..127.
            pixels[(k + 1) * 158 - 2] = sand;
            pixels[k * 158 + 1] = sand;
        }
        pixels[629] = black;
        pixels[631] = black;
        pixels[476] = black;
        pixels[474] = black;
        // Copies rows 0, 1, 2 and 3 into rows 127, 126, 125 and 124, so the bottom border mirrors
        // the top.
        System.arraycopy(pixels, 0, pixels, 20066, 158);
        System.arraycopy(pixels, 158, pixels, 19908, 158);
        System.arraycopy(pixels, 316, pixels, 19750, 158);
        System.arraycopy(pixels, 474, pixels, 19592, 158);
        pixels[20223] = sand;
        pixels[20066] = sand;
        pixels[157] = sand;
        pixels[0] = sand;
        // -1 is opaque white; these pixels add highlights at the corners.
        pixels[20064] = -1;
        pixels[20063] = -1;
        pixels[19906] = -1;
        pixels[19905] = -1;
        pixels[19910] = -1;
        pixels[19909] = -1;
        pixels[19752] = -1;
        pixels[19751] = -1;
        pixels[472] = -1;
        pixels[471] = -1;
        pixels[314] = -1;
        pixels[313] = -1;
        pixels[318] = -1;
        pixels[317] = -1;
        pixels[160] = -1;
        pixels[159] = -1;
        shadeGrid(pixels, 158, 128, 4, 4);
        // Stored without alpha processing, so the whole backdrop is opaque.
        ResourceCache.setObject(BACKDROP, Image.createRGBImage(pixels, 158, 128, false));
    }

    /**
     * Loads the main menu assets, renders the labels and their blend frames, and builds the
     * sub-menus when the menu array was cleared, moving the loading bar at each stage.
     */
    public static void loadMenus() throws Exception {
        ResourceCache.setRange(1769556, 2);
        ResourceCache.setRange(1245296, 2);
        ResourceCache.setEach(new int[]{4, 6, 7, 3, 5, 2}, 2);
        ResourceCache.setSlotState(76, 1);
        ResourceCache.setRange(262305, 1);
        ResourceCache.reset();
        // Players are created only on the first load, before saveEnabled is set.
        if (!App.saveEnabled) {
            App.createPlayers();
        }
        advanceProgress();
        renderMenuLabels();
        advanceProgress();
        if (ResourceCache.isEmpty(MENU_FRAMES)) {
            int i = -1;
            while (++i < 7) {
                Object label;
                // buildBlendFrames with n = 1 returns three entries: the label, one blended frame
                // and the outline.
                Object[] bi = buildBlendFrames(label = ResourceCache.getObject(MENU_LABELS + i), buildOutline(label), 1);
                for (int j = 0; ++j <= 2;) {
                    // The two derived frames of label i go to MENU_FRAMES + i * 2 and + i * 2 + 1;
                    // label 3 uses offsets 6 and 7.
                    ResourceCache.setObject(i * 2 + j - 1 + MENU_FRAMES, bi[j]);
                }
            }
            i = -1;
            while (++i < 3) {
                Object label;
                Object[] bi = buildBlendFrames(label = ResourceCache.getObject(ONLINE_LABELS + i), buildOutline(label), 1);
                for (int j = 0; ++j <= 2;) {
                    ResourceCache.setObject(i * 2 + j - 1 + ONLINE_FRAMES, bi[j]);
                }
            }
        }
        // Only true after restartGame cleared menus; the other callers reuse the built tree.
        if (menus == null) {
            advanceProgress();
            menus = new Vector[19];
            buildSubMenus();
        }
    }

    /**
     * Drops the panel images and marks the menu asset ranges in the cache; labelId = -1 forces the
     * help text to render again later.
     */
    public static void releaseMenus() {
        dimmedStrip = panelImage = boardImage = null;
        labelId = -1;
        ResourceCache.markRange(1769556, 3);
        ResourceCache.markRange(MENU_FRAMES, 3);
        ResourceCache.markRange(ONLINE_FRAMES, 3);
        ResourceCache.markRange(1245296, 3);
        ResourceCache.markRange(262305, 3);
        ResourceCache.markSlots(new int[]{6, 7, 2, 5}, 3);
    }

    /**
     * Builds the screens after the startup ones: the game screen (menus[13]), main list (2), mode
     * panel (11), sound (3), second panel (9), about (10), the online screens (12, 14) and the
     * dialogs, then the key frames and backdrop.
     */
    public static void buildSubMenus() {
        menus[13] = newMenu();
        Vector arrow;
        addImage(4, arrow = newItem(), 171, 0, 10);
        Vector cursorItem = newCursor(arrow, 3);
        Vector background = newItem();
        addImage(2, background, 0, 0, 0);
        addPainter(background, 18, 0, 188, 0, 0, 0);
        menus[2] = newListMenu(23, 25);
        addChild(menus[2], background);
        addChild(menus[2], cursorItem);
        int i = -1;
        while (++i < 7) {
            Vector label = newItem();
            addImage(104, label, 18, 0, 3);
            addImage(86 + i, label, 18, 0, 3);
            // Three steps per entry: step 0 is the plain label and steps 1 and 2 its blend and
            // outline frames.
            Vector[] steps = new Vector[3];
            int j = 3;
            while (--j >= 0) {
                Vector step = newItem();
                // Step x positions are 161, 158 and 155 (161 - j * 10 / 3), so later steps sit
                // further left.
                addImage(j == 0 ? MENU_LABELS + i : MENU_FRAMES + i * 2 + j - 1, step, 161 - j * 10 / 3, 0, 10);
                steps[j] = step;
            }
            addChild(menus[2], newAnimatedItem(i, label, steps));
        }
        menus[11] = newPanel(false);
        addChild(menus[11], background);
        addHeader(menus[11], 0);
        Vector panel = newItem();
        addImage(4, panel, 5, 27, 0);
        addImage(100, panel, 88, 30, 17);
        addChild(menus[11], panel);
        Vector statusItem;
        addPainter(statusItem = newItem(), 11, 88, 30, 0, 0, 3);
        addImage(104, statusItem, 88, 27, 17);
        addChild(menus[11], statusItem);
        Vector hintItem;
        addPainter(hintItem = newItem(), 16, 88, 170, 0, 0, 17);
        addChild(menus[11], hintItem);
        Vector frameItem = newItem();
        addImage(100, frameItem, 70, 81, 17);
        addImage(100, frameItem, 106, 81, 17);
        addImage(104, frameItem, 52, 78, 17);
        addImage(104, frameItem, 124, 78, 17);
        addImage(104, frameItem, 88, 78, 17);
        addImage(112, frameItem, 52, 81, 17);
        addImage(113, frameItem, 88, 81, 17);
        addImage(114, frameItem, 124, 81, 17);
        // Difficulty frame: three boxes at x 52, 88 and 124 with images 112 to 114.
        sliderFrame = newOffsetItem(frameItem, 0, 0);
        addChild(menus[11], sliderFrame);
        Vector empty = newItem();
        Vector leftMark = newItem();
        Vector midMark = newItem();
        Vector rightMark = newItem();
        addImage(130, leftMark, 58, 89, 17);
        addImage(130, midMark, 94, 89, 17);
        // Toggles 34..36 show their check mark at x 58, 94 and 130 when checked and nothing when
        // unchecked.
        sliderLeft = newToggleItem(34, empty, empty, leftMark, empty);
        addImage(130, rightMark, 130, 89, 17);
        sliderMid = newToggleItem(35, empty, empty, midMark, empty);
        sliderRight = newToggleItem(36, empty, empty, rightMark, empty);
        addChild(menus[11], sliderLeft);
        addChild(menus[11], sliderMid);
        addChild(menus[11], sliderRight);
        Vector firstLeft = null;
        Vector firstRight = null;
        Vector secondLeft = null;
        Vector secondRight = null;
        for (int k = 0; k < 4; k++) {
            Vector group = newItem();
            // Groups 0 and 1 sit at x 50 and groups 2 and 3 at x 126; groups 2 and 3 add two more
            // box images.
            int x = k < 2 ? 50 : 126;
            addImage(100, group, x, 81, 17);
            if (k > 1) {
                addImage(100, group, 108, 81, 17);
                addImage(100, group, 144, 81, 17);
            }
            addImage(104, group, x - 18, 78, 17);
            addImage(104, group, x + 18, 78, 17);
            addImage(k < 2 ? 115 : 119, group, x - 18, 81, 17);
            addImage(k < 2 ? 116 : 118, group, x + 18, 81, 17);
            // The check mark sits left of centre for even groups and right for odd ones, matching
            // the even/odd choice of setKlondikeOption.
            addImage(130, group, x + ((k & 1) == 0 ? -18 : 18) + 6, 89, 17);
            if (k == 0) {
                firstLeft = group;
            } else if (k == 1) {
                firstRight = group;
            } else if (k == 2) {
                secondLeft = group;
            } else {
                secondRight = group;
            }
        }
        Vector blank = newItem();
        addImage(117, blank, 88, 78, 17);
        // Toggle 37 shows group 0 when checked and group 1 when not; toggle 38 does the same with
        // groups 2 and 3.
        rowLeft = newToggleItem(37, empty, empty, firstLeft, firstRight);
        rowMid = newToggleItem(38, empty, empty, secondLeft, secondRight);
        rowRight = newToggleItem(39, empty, empty, blank, blank);
        addChild(menus[11], rowLeft);
        addChild(menus[11], rowMid);
        addChild(menus[11], rowRight);
        // Both edit modes start closed, so the strip has focus.
        setSubMenuVisible(false);
        setSelecting(false);
        // The checks start from the values stored in CardGame.
        setDifficultyChoice(CardGame.difficulty);
        // setKlondikeOption takes 0 or 1 for the first row and 2 or 3 for the second; odd turns
        // the option on.
        setKlondikeOption(CardGame.drawThree ? 1 : 0);
        setKlondikeOption(CardGame.threePasses ? 3 : 2);
        Vector marker;
        addPainter(marker = newItem(), 12, 0, 0, 0, 0, 0);
        addChild(menus[11], marker);
        // The list starts lower (y 104) when there is only the sound row.
        menus[3] = newListMenu(App.soundSupported ? 68 : 104, 62);
        addChild(menus[3], background);
        addHeader(menus[3], 1);
        addChild(menus[3], cursorItem);
        // Row 0 uses label images 6 and 7 with painters 0 and 1 (bars); row 1 uses images 109 and
        // 110 with painters 2 and 3 (ripple).
        addPairRow(0, 6, -7, 0);
        if (App.soundSupported) {
            addPairRow(1, 109, 1, 2);
        }
        menus[9] = newMenu();
        addChild(menus[9], background);
        addChild(menus[9], panel);
        addChild(menus[9], statusItem);
        addHeader(menus[9], 3);
        menus[10] = newMenu();
        Vector about = newItem();
        addImage(111, about, 88, 104, 3);
        addChild(menus[10], background);
        addChild(menus[10], about);
        addHeader(menus[10], 5);
        if (NetworkLoader.onlineEnabled) {
            menus[12] = newMenu();
            addChild(menus[12], background);
            addChild(menus[12], panel);
            addChild(menus[12], statusItem);
            Vector loading = newItem();
            String st = ResourceCache.getText(51);
            int w;
            // Width of one dot, taken from the last three characters of text 51; painter 21
            // reveals the text one dot width at a time.
            int dotWidth = ((w = App.smallFont.measure(st)) - App.smallFont.measure(st.substring(0, st.length() - 3))) / 3;
            // Painter 21 gets the text width as its width and the dot width as its height.
            addPainter(loading, 21, (176 - w) / 2, 100, w, dotWidth, 0);
            addChild(menus[12], loading);
            addHeader(menus[12], 2);
            Vector onlineBackground = newItem();
            addImage(2, onlineBackground, 0, 0, 0);
            Vector onlineArrow;
            addImage(4, onlineArrow = newItem(), 171, 0, 10);
            Vector onlineCursor = newCursor(onlineArrow, 3);
            addPainter(onlineBackground, 18, 0, 188, 0, 0, 0);
            menus[14] = newListMenu(47, 25);
            addChild(menus[14], onlineBackground);
            addChild(menus[14], onlineCursor);
            addHeader(menus[14], 2);
            int k = -1;
            while (++k < 3) {
                Vector label = newItem();
                addImage(104, label, 18, 0, 3);
                // Online entries use icons 95, 94 and 93.
                addImage(95 - k, label, 18, 0, 3);
                Vector[] steps = new Vector[3];
                int j = 3;
                while (--j >= 0) {
                    Vector step = newItem();
                    addImage(j == 0 ? ONLINE_LABELS + k : ONLINE_FRAMES + k * 2 + j - 1, step, 161 - j * 10 / 3, 0, 10);
                    steps[j] = step;
                }
                addChild(menus[14], newAnimatedItem(k, label, steps));
            }
            // Online dialogs 666, 667 and 668 only exist when online play is enabled.
            menus[15] = buildDialog(666);
            menus[16] = buildDialog(667);
            menus[18] = buildDialog(668);
        }
        menus[4] = buildDialog(0);
        menus[5] = buildDialog(4);
        menus[6] = buildDialog(6);
        menus[17] = buildDialog(333);
        // Disables main entries 4, 2 and 1 when data, online or sound are unavailable.
        if (!App.dataLoaded) {
            setItemEnabled(menus[2], 4, false);
        }
        if (!NetworkLoader.onlineEnabled) {
            setItemEnabled(menus[2], 2, false);
        }
        if (!App.soundAvailable) {
            setItemEnabled(menus[2], 1, false);
        }
        advanceProgress();
        // With n = 5 each key gets seven frames, indexed 0..6; the pulse of painters 9 and 10 uses
        // 0..4.
        ResourceCache.setObject(LEFT_KEY_FRAMES, buildBlendFrames(ResourceCache.getObject(105), ResourceCache.getObject(106), 5));
        advanceProgress();
        ResourceCache.setObject(RIGHT_KEY_FRAMES, buildBlendFrames(ResourceCache.getObject(107), ResourceCache.getObject(108), 5));
        advanceProgress();
        buildBackdrop();
        advanceProgress();
    }

    /**
     * Shows or hides the difficulty frame and its three toggles; flag 1 is used as visibility.
     */
    public static void setSubMenuVisible(boolean vis) {
        inSubMenu = vis;
        setItemFlag(sliderFrame, 1, vis);
        setItemFlag(sliderLeft, 1, inSubMenu);
        setItemFlag(sliderMid, 1, inSubMenu);
        setItemFlag(sliderRight, 1, inSubMenu);
    }

    public static void setSelecting(boolean vis) {
        selectingRow = vis;
        setItemFlag(rowLeft, 1, vis);
        setItemFlag(rowMid, 1, selectingRow);
        setItemFlag(rowRight, 1, selectingRow);
    }

    /**
     * Cursor 1 shows the option rows, cursor 4 the difficulty row, and any other cursor or screen
     * hides both.
     */
    public static void setHighlight(int idx) {
        // Only one of the two option rows shows at showOptions time, chosen by the cursor position in menu
        // 11.
        boolean showOptions = idx == 1 && currentMenu == menus[11];
        boolean showDifficulty = idx == 4 && currentMenu == menus[11];
        setItemFlag(rowLeft, 1, showOptions);
        setItemFlag(rowMid, 1, showOptions);
        setItemFlag(rowRight, 1, showOptions);
        setItemFlag(sliderFrame, 1, showDifficulty);
        setItemFlag(sliderLeft, 1, showDifficulty);
        setItemFlag(sliderMid, 1, showDifficulty);
        setItemFlag(sliderRight, 1, showDifficulty);
    }

    /**
     * Checks the box for k; for k outside 0..2 all three end unchecked.
     */
    public static void setDifficultyChoice(int k) {
        setItemChecked(menus[11], 34, k == 0);
        setItemChecked(menus[11], 35, k == 1);
        setItemChecked(menus[11], 36, k == 2);
        // Comparing with the stored value marks a real change only.
        if (k != CardGame.difficulty) {
            changed = true;
        }
    }

    public static void setKlondikeOption(int idx) {
        // Row 37 is draw three and row 38 three passes; checked means the even index was picked.
        setItemChecked(menus[11], idx < 2 ? 37 : 38, (idx & 1) == 0);
        if (idx < 2) {
            // Example: idx 3 while threePasses is false sets changed.
            if ((idx == 1) != CardGame.drawThree) {
                changed = true;
            }
        } else if ((idx == 3) != CardGame.threePasses) {
            changed = true;
        }
    }

    /**
     * Builds one sound-menu toggle: labels from images img and img + 1, meters drawn by painters
     * painter and painter + 1.
     */
    private static void addPairRow(int id, int img, int labelY, int painter) {
        Vector onLabel = newItem();
        addImage(img++, onLabel, 7, labelY, 2);
        Vector offLabel = newItem();
        addImage(img, offLabel, 7, labelY, 2);
        Vector first = newItem();
        addImage(5, first, 5, 0, 2);
        addPainter(first, painter++, 170, 0, 138, 15, 10);
        Vector second = newItem();
        addImage(5, second, 5, 0, 2);
        addPainter(second, painter, 170, 0, 138, 15, 10);
        addChild(menus[3], newToggleItem(id, onLabel, offLabel, first, second));
    }

    /**
     * Puts the header plate (image 84) at (67,3) and title image 86 + index on it.
     */
    private static void addHeader(Vector menu, int index) {
        Vector header = newItem();
        addImage(84, header, 67, 3, 0);
        addImage(86 + index, header, 79, 5, 0);
        addChild(menu, header);
    }

    /**
     * Builds an animated list entry whose frames blend image img into its outline, storing the
     * derived frames at LANG_FRAMES + i * 2 + j - 1.
     */
    private static void addImageRow(Vector menu, int i, int icon, int img) {
        Vector v = newItem();
        addImage(icon, v, 5, 0, 2);
        Object[] frames;
        Vector[] steps = new Vector[(frames = buildBlendFrames(ResourceCache.getObject(img), buildOutline(ResourceCache.getObject(img)), 1)).length];
        for (int j = frames.length; --j >= 0;) {
            int k;
            if (j > 0) {
                ResourceCache.setObject(k = LANG_FRAMES + i * 2 + j - 1, frames[j]);
            } else {
                k = img;
            }
            Vector step = newItem();
            // With three frames the steps sit at x 165, 162 and 159.
            addImage(k, step, 165 - j * 10 / frames.length, 0, 10);
            steps[j] = step;
        }
        addChild(menu, newAnimatedItem(i, v, steps));
    }

    /**
     * Draws a sprite that is either an Image or an int[] whose last element is its width; rows =
     * (length - 1) / width.
     */
    public static void drawSprite(Graphics g, int x, int y, Object o) {
        if (o instanceof Image) {
            g.drawImage((Image) o, x, y, 0);
            return;
        }
        int[] pixels;
        int width = (pixels = (int[]) o)[pixels.length - 1];
        g.drawRGB(pixels, 0, width, x, y, width, (pixels.length - 1) / width, true);
    }

    /**
     * Draws the custom item id at (x,y); width and height carry painter-specific values, such as
     * the text and dot widths for painter 21.
     */
    public static void paintItem(Graphics g, int id, int x, int y, int width, int height) {
        boolean active = false;
        switch (id) {
            // Ids 0 and 1 are the bar meter and ids 2 and 3 the ripple meter, the even one active.
            case 0:
                active = true;
                drawMeterBars(g, x, y, barState, active);
                return;
            case 1:
                drawMeterBars(g, x, y, barState, active);
                return;
            case 2:
                active = true;
                drawVuMeter(g, x, y, waveState, active);
                return;
            case 3:
                drawVuMeter(g, x, y, waveState, active);
                return;
            case 4:
                return;
            case 5:
                return;
            case 6: {
                // level = loadProgress * 2, so each segment spans 3 levels over 4 segments of 22
                // pixels.
                int level = App.loadProgress * 12 / 6;
                int k = -1;
                while (++k < 4) {
                    // Example, loadProgress 2 (level 4): segment 0 is full, segment 1 is partial
                    // with image 81, segment 2 is empty.
                    if (level < k * 3) {
                        g.drawImage(ResourceCache.getImage(79), x + k * 22, y, 0);
                        continue;
                    }
                    if (level > k * 3 + 1) {
                        g.drawImage(ResourceCache.getImage(80 + k), x + k * 22, y, 0);
                        continue;
                    }
                    Image image = ResourceCache.getImage(level % 3 == 0 ? 79 : 80 + k);
                    int left = x + k * 22 + 4;
                    // Eight one-pixel columns, each shifted by 15 * step / 7 (0..15), giving a
                    // slanted sweep.
                    for (int step = 0; step < 8; step++) {
                        int shift = 15 * step / 7;
                        g.setClip(left + step, y, 1, 24);
                        g.drawImage(image, left + step - shift, y, 0);
                    }
                    g.setClip(0, 0, 176, 208);
                }
                break;
            }
            case 9: {
                // The pulse runs 4,3,2,1,0,1,2,3 as animClock / 3 % 8 goes from 0 to 7, but only
                // while focus sits on the matching key.
                int pulse = focusInfo()[1] == 1 ? Math.abs(animClock / 3 % 8 - 4) : 0;
                drawSprite(g, x, y, ((Object[]) ResourceCache.getObject(LEFT_KEY_FRAMES))[pulse]);
                if (currentMenu == menus[17]) {
                    g.setColor(0);
                    int k = 0;
                    while (++k < 5) {
                        // In menus[17] the lines fall at x 4, 5, 172 and 171.
                        int lineX = k < 3 ? 3 + k : 176 - k - 1;
                        g.drawLine(lineX, 100, lineX, 178);
                    }
                }
                break;
            }
            case 10: {
                int pulse = focusInfo()[1] == 0 ? Math.abs(animClock / 3 % 8 - 4) : 0;
                drawSprite(g, x, y, ((Object[]) ResourceCache.getObject(RIGHT_KEY_FRAMES))[pulse]);
                return;
            }
            case 11: {
                // Five modes in menus[11] and six in menus[9].
                itemCount = currentMenu == menus[9] ? 6 : 5;
                if (pendingRedraw) {
                    showStatus(cursor);
                    pendingRedraw = false;
                }
                int offset = 0;
                if (slideDir != 0) {
                    slideTimer -= 4;
                    if (slideTimer <= 0) {
                        int dir = slideDir;
                        slideTimer = 0;
                        slideDir = 0;
                        if (sliding) {
                            // Key 2 repeats a slide with slideDir > 0 and key 5 one with slideDir
                            // < 0.
                            handleKey(dir > 0 ? 2 : 5);
                        }
                        pendingRedraw = true;
                    }
                    // offset drops from 29 toward 0, with the sign of the slide direction.
                    offset = slideDir > 0 ? slideTimer : -slideTimer;
                }
                g.setClip(15, y, 146, 17);
                int k = -1;
                while (++k < itemCount) {
                    // A five-item strip skips image 127, so it shows 124..126, 128 and 129.
                    int image = 124 + k + (itemCount == 5 && k > 2 ? 1 : 0);
                    int left;
                    // Slot x is 21 + ((cursor + k) % itemCount) * 29 - offset; with five items a
                    // slot pushed below 5 wraps right by 146, so -8 becomes 138.
                    if ((left = 16 + (5 + (cursor + k) % itemCount * 29 - offset)) < 5 && itemCount == 5) {
                        left += 146;
                    }
                    g.drawImage(ResourceCache.getImage(image), left, y, 0);
                }
                // Slot for the entry that slides in at the edge.
                int wrapped = ((offset > 0 ? itemCount : itemCount - 1) - cursor) % itemCount;
                int wrappedImage = 124 + wrapped + (itemCount == 5 && wrapped > 2 ? 1 : 0);
                if (5 < Math.abs(offset)) {
                    g.drawImage(ResourceCache.getImage(wrappedImage), 21 - (offset > 0 ? offset : 29 + offset), y, 0);
                }
                g.setClip(0, 0, 176, 208);
                g.drawImage(panelImage, 9, 55, 0);
                if (slideDir == 0) {
                    // Any byte times 2 / 127 gives -2..2, a small bob for the arrows.
                    int bob = ResourceCache.getBytes(76)[scrollOffset & 0xff] * 2 / 127;
                    // Side arrows show while the strip has focus; the down arrow shows while a row
                    // is edited.
                    if (inSubMenu == selectingRow) {
                        g.drawImage(ResourceCache.getImage(96), x - 12 - 7 - 2 - bob, y + 2, 0);
                        g.drawImage(ResourceCache.getImage(98), x + 12 + 3 + bob, y + 2, 0);
                    }
                    if (inSubMenu != selectingRow) {
                        g.drawImage(ResourceCache.getImage(97), x - 2 - 4, 68 + bob, 0);
                        return;
                    }
                    // On modes 1 and 4 an up arrow marks that key 6 opens a row.
                    if (currentMenu == menus[11] && (cursor == 1 || cursor == 4) && inSubMenu == selectingRow) {
                        g.drawImage(ResourceCache.getImage(99), x - 2 - 4, 52 + bob, 0);
                        return;
                    }
                }
                break;
            }
            case 12:
                if (inSubMenu != selectingRow) {
                    g.drawImage(dimmedStrip, 5, 27, 0);
                    int left;
                    // Box x is 39, 75 or 111 for difficulty and 19, 55, 95 or 131 for options.
                    if (inSubMenu) {
                        left = 40 + col * 36 - 1;
                    } else {
                        left = 88 + (col < 2 ? -40 : 36) - 9 - 2 + ((col & 1) == 0 ? -18 : 18);
                    }
                    g.setClip(left, 77, 27, 25);
                    // Image 131 holds two 27-pixel frames; bit 2 of animClock swaps them every 4
                    // frames.
                    g.drawImage(ResourceCache.getImage(131), left - ((animClock & 4) == 0 ? 27 : 0), 77, 0);
                    g.setClip(0, 0, 176, 208);
                    return;
                }
                break;
            case 13:
                drawFade(g);
                return;
            case 14:
                // Painters 14 and 15 narrow and restore the clip for items drawn between them in
                // dialog 0.
                g.setClip(13, 0, 150, 208);
                return;
            case 15:
                g.setClip(0, 0, 176, 208);
                return;
            case 16: {
                int option;
                // Difficulty 0, 1 and 2 show "1", "2" and "4".
                if (cursor == 4) {
                    option = isItemChecked(currentMenu, 34) ? 1 : isItemChecked(currentMenu, 35) ? 2 : 4;
                } else if (cursor == 1) {
                    // Options show "1" when both rows are checked, "2" when one is and "4" when
                    // none is.
                    option = isItemChecked(currentMenu, 37) ^ isItemChecked(currentMenu, 38) ? 2 : !isItemChecked(currentMenu, 37) ? 4 : 1;
                } else {
                    option = 1;
                }
                if (option == 4) {
                    // "4" is stored at index 3.
                    option--;
                }
                // Centres label plus number: with widths 40 and 6 it starts at x 65.
                int left = (176 - labelWidths[0] - labelWidths[option]) / 2;
                g.drawImage(ResourceCache.getImage(DRAW_LABELS), left, y, 0);
                g.drawImage(ResourceCache.getImage(DRAW_LABELS + option), left + labelWidths[0], y, 0);
                return;
            }
            case 17:
                // Highlights the name field while focus is item 2.
                App.screenHelper.highlight = focusInfo()[1] == 2 ? Math.abs(animClock / 3 % 8 - 4) : 0;
                App.screenHelper.paint(g);
                return;
            case 18: {
                int text = -1;
                String label = null;
                // The text id depends on the screen and the selected entry; -1 keeps the last
                // text.
                if (App.paused) {
                    text = 15 + CardGame.menuSelection;
                } else if (currentMenu == menus[1]) {
                    text = 34 + selectedId;
                } else if (currentMenu == menus[2]) {
                    text = 25 + selectedId;
                } else if (currentMenu != menus[11] && currentMenu != menus[9] && currentMenu != menus[12]) {
                    if (currentMenu == menus[3]) {
                        switch (selectedId) {
                            case 0:
                                text = 32 + (App.soundOn ? 0 : 1);
                                break;
                            case 1:
                                text = 32 + (App.effectsOn ? 2 : 3);
                                break;
                            case 2:
                                text = 36;
                                break;
                            default:
                                break;
                        }
                    } else if (currentMenu == menus[14]) {
                        text = 37 + selectedId;
                    } else if (currentMenu == menus[10]) {
                        text = 40;
                        // The about text carries a version suffix and uses the rendered string as
                        // is.
                        label = ResourceCache.getText(40) + "1.0.4";
                    } else if (currentMenu == menus[6] || currentMenu == menus[5] || currentMenu == menus[15] || currentMenu == menus[16]
                            || currentMenu == menus[4] || currentMenu == menus[17] || currentMenu == menus[18]) {
                        int focus;
                        // In dialogs, focus 0 and 2 show texts 48 and 50; other focus values show
                        // the dialog's own text.
                        if ((focus = focusInfo()[1]) != 0 && focus != 2) {
                            if (currentMenu == menus[6]) {
                                text = 31;
                            } else if (currentMenu == menus[5]) {
                                text = 29;
                            } else if (currentMenu == menus[15]) {
                                text = 38;
                            } else if (currentMenu == menus[16]) {
                                text = 39;
                            } else if (currentMenu == menus[4] || currentMenu == menus[17]) {
                                text = 49;
                            }
                        } else {
                            text = 48 + focus;
                        }
                    }
                } else if (inSubMenu != selectingRow) {
                    // While editing, text 41 + col (45 + col for difficulty) joins the mode name.
                    text = 41 + (inSubMenu ? 4 : 0) + col;
                    label = ResourceCache.getText(2 + cursor) + ": " + ResourceCache.getText(text);
                } else {
                    text = 2 + cursor;
                }
                // Rendering happens only when the text id changes, so each new text is rendered
                // once.
                if (labelId != text && text != -1) {
                    labelId = text;
                    if (label == null) {
                        label = ResourceCache.getText(labelId);
                    }
                    String second = null;
                    int split;
                    // '#' separates the first and second line
                    if ((split = label.indexOf('#')) > 0) {
                        second = label.substring(split + 1);
                        label = label.substring(0, split);
                    } else {
                        subLabelImage = null;
                    }
                    labelImage = App.smallFont.renderGradient(label, 0xffed6a, 0xffbf32);
                    labelX = (176 - App.smallFont.measure(label)) / 2;
                    if (second != null) {
                        subLabelImage = App.smallFont.renderGradient(second, 0xffed6a, 0xffbf32);
                        subLabelX = (176 - App.smallFont.measure(second)) / 2;
                    }
                }
                if (currentMenu == menus[17]) {
                    y = 178;
                }
                boolean framed = App.paused || currentMenu == menus[13] || currentMenu == menus[17];
                int secondY = 0;
                int firstY;
                if (framed) {
                    g.drawImage(ResourceCache.getImage(3), x, y + 10, 0);
                    g.setClip(0, y, 176, 15);
                    g.drawImage(ResourceCache.getImage(3), x, y, 0);
                    g.setClip(0, 0, 176, 208);
                    // Framed bars are 30 pixels tall; with glyphHeight 8 two lines start at 7 and
                    // 15, and one line at 11.
                    firstY = subLabelImage != null ? (30 - 2 * App.smallFont.glyphHeight) / 2 : (30 - App.smallFont.glyphHeight) / 2;
                    secondY = firstY + App.smallFont.glyphHeight;
                } else {
                    // Unframed bars sit at y 188 and are 20 pixels tall.
                    g.drawImage(ResourceCache.getImage(3), x, 188, 0);
                    firstY = (20 - App.smallFont.glyphHeight) / 2;
                }
                if (labelImage != null) {
                    g.drawImage(labelImage, labelX, y + firstY, 0);
                }
                if (subLabelImage != null) {
                    g.drawImage(subLabelImage, subLabelX, y + secondY, 0);
                }
                break;
            }
            case 21:
                switch (loadState) {
                    case -1:
                        // The thread's run method is expected to reach runLoader; frame is reset
                        // so the dots start from the first phase.
                        loaderThread = new Thread(App.instance);
                        loaderThread.start();
                        frame = -1;
                        return;
                    case 0: {
                        // Each phase lasts 16 frames and reveals one more dot width: for w 60 and
                        // dot 4, widths 48, 52, 56 and 60.
                        int visible = width - height * (3 - (++frame >> 4) % 4);
                        int top = 55 + (128 - App.smallFont.glyphHeight) / 2;
                        g.setClip(x, top, visible, App.smallFont.glyphHeight);
                        g.drawImage(ResourceCache.getImage(LOADING_TEXT), x, top, 0);
                        g.setClip(0, 0, 176, 208);
                        return;
                    }
                    case 1:
                        // State 1 becomes the failure text and state 3 the score table, each drawn
                        // once by showStatus.
                        loadState = 2;
                        App.saveState();
                        showStatus(cursor);
                        return;
                    case 3:
                        loadState = 4;
                        App.saveState();
                        showStatus(cursor);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Paints the strip into dimmedStrip at rest position and halves every channel.
     */
    public static void buildDimmedStrip() {
        int i = -1;
        Graphics g = dimmedStrip.getGraphics();
        g.drawImage(ResourceCache.getImage(4), 0, 0, 0);
        g.drawImage(ResourceCache.getImage(100), 74, 3, 0);
        while (++i < 5) {
            g.drawImage(ResourceCache.getImage(124 + i + ((i > 2) ? 1 : 0)), 16 + (cursor + i) % 5 * 29 - 0, 3, 0);
        }
        g.drawImage(ResourceCache.getImage(104), 71, 0, 0);
        int[] pixels = new int[166 * 23];
        dimmedStrip.getRGB(pixels, 0, 166, 0, 0, 166, 23);
        for (i = pixels.length; --i >= 0;) {
            // Clearing the low bit of each channel before the shift stops bits spilling: 0xffed6a
            // becomes 0x7f7635.
            pixels[i] = (pixels[i] & 0xfefefe) >> 1;
        }
        g.drawRGB(pixels, 0, 166, 0, 0, 166, 23, false);
    }

    /**
     * Halves the 150x120 interior of panelImage in ten 12-row bands, reusing one small buffer.
     */
    public static void dimPanelImage() {
        int[] u = new int[150 * 12];
        int i = -1;
        while (++i < 10) {
            panelImage.getRGB(u, 0, 150, 4, 4 + i * 12, 150, 12);
            for (int j = u.length; --j >= 0; u[j] = (u[j] & 0xfefefe) >> 1) ;
            panelImage.getGraphics().drawRGB(u, 0, 150, 4, 4 + i * 12, 150, 12, false);
        }
    }

    /**
     * Repaints panelImage for mode k over the backdrop: online status, previews or the mode layout
     * with its statistics.
     */
    public static void showStatus(int k) {
        setHighlight(k);
        Graphics g = panelImage.getGraphics();
        g.drawImage(ResourceCache.getImage(BACKDROP), 0, 0, 0);
        if (currentMenu == menus[12]) {
            if (loadState == 4) {
                drawHighScores(g);
                return;
            }
            if (loadState == 2) {
                Vector v = new Vector();
                v.addElement(ResourceCache.getText(52));
                v.addElement("");
                String st = ResourceCache.getText(53);
                int split;
                while ((split = st.indexOf('#')) != -1) {
                    v.addElement(st.substring(0, split));
                    st = st.substring(split + 1);
                }
                v.addElement(st);
                // Centres the lines vertically: 4 lines at glyph height 8 take 38 pixels, so top =
                // 45.
                int top = (128 - (v.size() * (App.smallFont.glyphHeight + 2) - 2)) / 2;
                int i3 = -1;
                while (++i3 < v.size()) {
                    BitmapFont.drawAligned(g, (String) v.elementAt(i3), 79, top, 1);
                    top += App.smallFont.glyphHeight + 2;
                }
            }
            return;
        }
        if (currentMenu == menus[9]) {
            // Entries 0..4 show a preview, which is released right after drawing; entry 5 lists
            // texts.
            if (cursor != 5) {
                // previewSizes holds width/height pairs per entry, used to centre each preview
                // image.
                g.drawImage(ResourceCache.getImage(161 + cursor), (158 - previewSizes[cursor * 2]) / 2, (128 - previewSizes[cursor * 2 + 1]) / 2, 0);
                ResourceCache.clearRange(161 + cursor, 2);
                return;
            }
            Vector v = new Vector();
            v.addElement(ResourceCache.getString(65));
            v.addElement("");
            int w = 0;
            int i = 65;
            // Texts 66..75 follow the title; the widest sets the left edge.
            while (++i <= 75) {
                v.addElement(ResourceCache.getString(i));
                if (w < App.smallFont.measure(ResourceCache.getString(i))) {
                    w = App.smallFont.measure(ResourceCache.getString(i));
                }
            }
            if (!App.soundAvailable) {
                // Drops the last line when sound is unavailable.
                v.removeElement(v.lastElement());
            }
            int x = (158 - w) / 2;
            int top = (128 - (v.size() * (App.smallFont.glyphHeight + 2) - 2)) / 2;
            int i3 = -1;
            while (++i3 < v.size()) {
                BitmapFont.drawAligned(g, (String) v.elementAt(i3), i3 == 0 ? 79 : x, top, (i3 == 0) ? 1 : 0);
                top += App.smallFont.glyphHeight + 2;
            }
            return;
        }
        drawPanelBackground(g);
        // Each mode has a pair of statistics: index slot + 0 and slot + 1.
        int slot = scoreSlotFor(cursor) * 2;
        String st = ResourceCache.getText(1) + ": " + CardGame.statistics[slot + 1];
        BitmapFont.drawAligned(g, st, 144 - App.smallFont.measure(st), 7, 0);
        BitmapFont.drawAligned(g, ResourceCache.getText(0) + ": " + CardGame.statistics[slot + 0], 14, 7, 0);
        g.setClip(0, 0, 158, 128);
    }

    /**
     * Draws a small layout of the selected mode from its record in CardGame.stateCache, or a
     * default deal when there is no record or hideRecords is set.
     */
    private static void drawPanelBackground(Graphics g) {
        g.setClip(4, 4, 150, 120);
        switch (cursor) {
            case 0: {
                // Records start at 0, 100, 200, 300 and 400; a positive first value means one
                // exists, and each pile is a count followed by that many entries.
                if (!hideRecords && CardGame.stateCache[200] > 0) {
                    g.drawImage(ResourceCache.getImage(CardGame.stateCache[204] > 0 ? 121 : 122), 41, 52, 0);
                    // Skips the first pile, count plus one, to reach the next.
                    int index = 204 + (CardGame.stateCache[204] + 1);
                    g.drawImage(ResourceCache.getImage(CardGame.stateCache[index] > 0 ? 120 : 122), 52, 52, 0);
                    int column = -1;
                    while (++column < 7) {
                        index += CardGame.stateCache[index] + 1;
                        if (CardGame.stateCache[index] > 0) {
                            for (int card = 0; card < CardGame.stateCache[index]; card++) {
                                g.drawImage(ResourceCache.getImage(120), 41 + 11 * column, 69 + card * 4, 0);
                            }
                        }
                    }
                    break;
                }
                g.drawImage(ResourceCache.getImage(121), 41, 52, 0);
                g.drawImage(ResourceCache.getImage(122), 52, 52, 0);
                for (int column = 0; column < 7; column++) {
                    for (int card = 0; card < 5; card++) {
                        g.drawImage(ResourceCache.getImage(120), 41 + 11 * column, 69 + card * 4, 0);
                    }
                }
                break;
            }
            case 1: {
                if (!hideRecords && CardGame.stateCache[0] > 0) {
                    g.drawImage(ResourceCache.getImage(CardGame.stateCache[4] > 0 ? 121 : 122), 41, 52, 0);
                    // Tableau piles here hold an extra word, so the walk adds count + 2 and reads
                    // face-down counts from the high byte of the next value.
                    int index = 4 + (CardGame.stateCache[4] + 1);
                    if (CardGame.stateCache[index] == 0) {
                        g.drawImage(ResourceCache.getImage(123), 52, 52, 0);
                        index += 3;
                    } else {
                        for (int k = 0; k < 3; k++) {
                            if (CardGame.stateCache[index] > 0) {
                                g.drawImage(ResourceCache.getImage(120), 52 + 10 * k / 3, 52, 0);
                            }
                            index += CardGame.stateCache[index] + 1;
                        }
                    }
                    for (int k = 0; k < 4; k++) {
                        g.drawImage(ResourceCache.getImage(CardGame.stateCache[index] > 0 ? 120 : 122), 41 + 11 * (k + 3), 52, 0);
                        index += CardGame.stateCache[index] + 1;
                    }
                    for (int column = 0; column < 7; column++) {
                        for (int card = 0; card < CardGame.stateCache[index]; card++) {
                            g.drawImage(ResourceCache.getImage(card < CardGame.stateCache[index + 1] >> 8 ? 121 : 120), 41 + 11 * column,
                                    69 + card * 4, 0);
                        }
                        index += CardGame.stateCache[index] + 2;
                    }
                    break;
                }
                g.drawImage(ResourceCache.getImage(121), 41, 52, 0);
                g.drawImage(ResourceCache.getImage(123), 52, 52, 0);
                // Default deal: column c has c face-down cards (121) and one face-up card (120).
                for (int column = 0; column < 7; column++) {
                    if (column > 2) {
                        g.drawImage(ResourceCache.getImage(122), 41 + 11 * column, 52, 0);
                    }
                    for (int card = 0; card <= column; card++) {
                        g.drawImage(ResourceCache.getImage(card < column ? 121 : 120), 41 + 11 * column, 69 + card * 4, 0);
                    }
                }
                break;
            }
            case 2: {
                int index = 100;
                if (!hideRecords && CardGame.stateCache[100] > 0) {
                    index += 4;
                    for (int k = 0; k < 8; k++) {
                        g.drawImage(ResourceCache.getImage(CardGame.stateCache[index] > 0 ? 120 : 122), 35 + k * 11, 52, 0);
                        index += CardGame.stateCache[index] + 1;
                    }
                    for (int k = 0; k < 8; k++) {
                        for (int card = 0; card < CardGame.stateCache[index]; card++) {
                            g.drawImage(ResourceCache.getImage(120), 35 + 11 * k, 69 + card * 4, 0);
                        }
                        index += CardGame.stateCache[index] + 1;
                    }
                    break;
                }
                // Default: four columns of six cards and four of five.
                for (int k = 0; k < 8; k++) {
                    g.drawImage(ResourceCache.getImage(122), 35 + k * 11, 52, 0);
                    for (int card = 0; card < (k < 4 ? 6 : 5); card++) {
                        g.drawImage(ResourceCache.getImage(120), 35 + 11 * k, 69 + card * 4, 0);
                    }
                }
                break;
            }
            case 3: {
                int left = 44;
                boolean ready = !hideRecords && CardGame.stateCache[300] > 0;
                g.drawImage(ResourceCache.getImage(ready && CardGame.stateCache[304] == 0 ? 122 : 121), 44, 38, 0);
                int index = 304 + (ready ? CardGame.stateCache[304] + 1 : 0);
                g.drawImage(ResourceCache.getImage(ready && CardGame.stateCache[index] > 0 ? 120 : 122), 55, 38, 0);
                int next = index + (ready ? CardGame.stateCache[index] + 1 : 0);
                g.drawImage(ResourceCache.getImage(ready && CardGame.stateCache[next] > 0 ? 120 : 122), 66, 38, 0);
                for (int row = 0; row < 7; row++) {
                    // Pyramid rows are centred: row 0 starts at 79 - 5 = 74.
                    left = 79 - ((row + 1) * 10 + 1) / 2;
                    for (int k = 0; k <= row; k++) {
                        next += ready ? CardGame.stateCache[next] + 1 : 0;
                        if (!ready || CardGame.stateCache[next] > 0) {
                            g.drawImage(ResourceCache.getImage(120), left + 10 * k, 55 + row * 7, 0);
                        }
                    }
                }
                int last = next + (ready ? CardGame.stateCache[next] + 1 : 0);
                g.drawImage(ResourceCache.getImage(ready && CardGame.stateCache[last] > 0 ? 120 : 122), left + 60, 38, 0);
                return;
            }
            case 4: {
                int index = 400;
                boolean ready = !hideRecords && CardGame.stateCache[400] > 0;
                index += 4;
                g.drawImage(ResourceCache.getImage(ready && CardGame.stateCache[404] == 0 ? 122 : 121), 24, 52, 0);
                for (int k = 2; k < 10; k++) {
                    index += ready ? CardGame.stateCache[index] + 1 : 0;
                    g.drawImage(ResourceCache.getImage(ready && CardGame.stateCache[index] > 0 ? 120 : 122), 24 + 11 * k, 52, 0);
                }
                int pile = index + (ready ? CardGame.stateCache[index] + 1 : 0);
                for (int column = 0; column < 10; column++) {
                    // With no record, four columns of six cards and six of five, one face-up each.
                    for (int card = 0; card < (ready ? CardGame.stateCache[pile] : column < 4 ? 6 : 5); card++) {
                        g.drawImage(ResourceCache.getImage(card < (ready ? CardGame.stateCache[pile + 1] >> 8 : column < 4 ? 5 : 4) ? 121 : 120),
                                24 + 11 * column, 69 + card * 4, 0);
                    }
                    pile += ready ? CardGame.stateCache[pile] + 2 : 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the online score table of mode cursor: rank, name, won count and score per row.
     */
    private static void drawHighScores(Graphics g) {
        int nameSpace;
        BitmapFont.drawAligned(g, ResourceCache.getText(23), 28, 6, 0);
        BitmapFont.drawAligned(g, ResourceCache.getText(1), 110, 6, 8);
        BitmapFont.drawAligned(g, ResourceCache.getText(0), 143, 6, 8);
        g.setColor(0xffbf32);
        g.drawLine(7, 6 + App.smallFont.glyphHeight + 3, 144, 6 + App.smallFont.glyphHeight + 3);
        String ellipsis = "...";
        int i = -1;
        while (++i < CardGame.scoreRows[cursor]) {
            boolean own = CardGame.scoreTable[cursor][i][3] == 1;
            int y = 18 + i * 8;
            // The player's own row ranked below 11 follows a dotted gap line and moves down 7
            // pixels.
            if (own && CardGame.scoreTable[cursor][i][0] > 11) {
                y -= 2;
                String gap = ".  .  .  .  .  .";
                BitmapFont.drawAligned(g, gap, (158 - App.smallFont.measure(gap)) / 2, y, 0);
                y += 9;
            } else if (!own && CardGame.scoreTable[cursor][i][0] >= 11) {
                return;
            }
            int rank = CardGame.scoreTable[cursor][i][0];
            String wonText = "" + CardGame.scoreTable[cursor][i][2];
            String name = CardGame.scoreNames[cursor][i];
            nameSpace = 82 - App.smallFont.measure(wonText);
            // Shortens the name one character at a time until name plus "..." fits before the won
            // count.
            if (App.smallFont.measure(name) >= nameSpace) {
                do {
                    name = name.substring(0, name.length() - 1);
                } while (App.smallFont.measure(name + ellipsis) >= nameSpace);
                name += ellipsis;
            }
            if (own && rank > 9999) {
                rank = 9999;
            }
            App.smallFont.drawText(g, "" + rank, 25, y, own);
            App.smallFont.drawText(g, name, 28, y, own);
            App.smallFont.drawText(g, wonText, 110, y, own);
            App.smallFont.drawText(g, "" + CardGame.scoreTable[cursor][i][1], 143, y, own);
            // The first three rows get medal images 101..103.
            if (i < 3) {
                g.drawImage(ResourceCache.getImage(101 + i), 12, y + 1, 0);
            }
        }
    }

    /**
     * Maps strip positions to statistics slots; position 5 and unknown positions map to 0.
     */
    public static int scoreSlotFor(int item) {
        int slot = 0;
        switch (item) {
            case 0:
                slot = 2;
                break;
            case 1:
                slot = 0;
                break;
            case 2:
                slot = 1;
                break;
            case 3:
                slot = 3;
                break;
            case 4:
                slot = 4;
                break;
        }
        return slot;
    }

    /**
     * Routes a menu event: 5 ends a transition, 6 starts after confirm, 4 applies sound toggles, 0
     * selects, 2 advances the startup and 3 goes back.
     */
    public static void dispatchAction(int action, Vector menu, int id) throws Exception {
        if (action == 5) {
            if (menu == menus[8]) {
                // After the splash the language list is built and shown.
                buildMainMenu();
                return;
            }
            if (menu == menus[7]) {
                GameCanvas.startThread(0);
                return;
            }
            if (menu == menus[13]) {
                GameCanvas.nextState = -3;
                App.paused = true;
                return;
            }
        } else if (action == 6) {
            if (menu == menus[11] && confirmPending) {
                confirmPending = false;
                enterGame();
                return;
            }
        } else if (action == 4) {
            if (menu == menus[11]) {
                return;
            }
            // Sound settings follow the toggles as soon as they change.
            App.soundOn = isItemChecked(menus[3], 0);
            if (App.soundOn) {
                App.playSound(0);
            } else {
                App.stopSound();
            }
            if (App.soundSupported) {
                App.effectsOn = isItemChecked(menus[3], 1);
                return;
            }
        } else {
            boolean backward;
            if (action == 0) {
                if (menu == menus[4]) {
                    if (id == 1) {
                        if (inSubMenu) {
                            // Accepting applies the new setting and clears the saved game slot for
                            // that mode (4 or 0).
                            CardGame.difficulty = isItemChecked(menus[11], 34) ? 0 : (isItemChecked(menus[11], 35) ? 1 : 2);
                            CardGame.clearStateSlot(4);
                        } else {
                            CardGame.drawThree = !isItemChecked(menus[11], 37);
                            CardGame.threePasses = !isItemChecked(menus[11], 38);
                            CardGame.clearStateSlot(0);
                        }
                        confirmPending = true;
                    } else {
                        // Declining restores the checks from the stored values.
                        setDifficultyChoice(CardGame.difficulty);
                        setKlondikeOption(CardGame.drawThree ? 1 : 0);
                        setKlondikeOption(CardGame.threePasses ? 3 : 2);
                    }
                    openGame(true);
                    return;
                }
                if (menu == menus[6]) {
                    if (id == 1) {
                        App.shutdown();
                        return;
                    }
                    backward = true;
                } else {
                    if (menu == menus[15]) {
                        switch (id) {
                            case 0:
                                dispatchAction(3, menu, id);
                                return;
                            case 1:
                                openScores(false);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (menu == menus[18]) {
                        String st;
                        if ((st = App.screenHelper.getText()).length() > 0) {
                            CardGame.playerName = st;
                        } else {
                            // An empty name falls back to the previous name or "PLAYER"; the added
                            // 256 asks for transition 3.
                            App.screenHelper.setText(CardGame.playerName.length() > 0 ? CardGame.playerName : "PLAYER");
                            CardGame.playerName = App.screenHelper.getText();
                        }
                        openScreen(15 + (st.length() > 0 ? 0 : 256));
                        return;
                    }
                    if (menu == menus[16]) {
                        switch (id) {
                            case 0:
                                dispatchAction(3, menu, id);
                                return;
                            case 1:
                                CardGame.resetStats();
                                dispatchAction(3, menu, id);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (menu == menus[17]) {
                        switch (id) {
                            case 1:
                                // Confirms leaving the running game.
                                CardGame.exitRequested = true;
                                CardGame.startGameRequest = true;
                                CardGame.menuPhase = 0;
                                break;
                            default:
                                break;
                        }
                        openMenu(menus[13], 0);
                        return;
                    }
                    if (menu != menus[5]) {
                        if (menu == menus[11]) {
                            return;
                        }
                        if (menu == menus[0]) {
                            startChoice = id;
                            ResourceCache.setValue(0, id);
                            loadSettings();
                            if (App.soundAvailable) {
                                setMenu(menus[1]);
                                return;
                            }
                            // Without sound, the language choice itself also closes the sound
                            // prompt.
                            soundsOn = id == 0;
                            firstRun = false;
                            // The first menus are dropped once the language and sound choice is
                            // made, before the loading bar starts the loader that replaces them.
                            menus[0] = null;
                            menus[1] = null;
                            setMenu(menus[7]);
                            return;
                        }
                        if (menu == menus[1]) {
                            soundsOn = id == 0;
                            firstRun = false;
                            menus[0] = null;
                            menus[1] = null;
                            setMenu(menus[7]);
                            return;
                        }
                        if (menu == menus[2]) {
                            switch (id) {
                                case 0:
                                    openGame(false);
                                    return;
                                case 1:
                                    setItemChecked(menus[3], 0, App.soundOn);
                                    if (App.soundSupported) {
                                        setItemChecked(menus[3], 1, App.effectsOn);
                                    }
                                    setSelection(menus[3], 0);
                                    openMenu(menus[3], 0);
                                    return;
                                case 2:
                                    openMenu(menus[14], 0);
                                    break;
                                case 3:
                                    openModeMenu();
                                    return;
                                case 4:
                                    openScreen(5);
                                    return;
                                case 5:
                                    openMenu(menus[10], 0);
                                    return;
                                case 6:
                                    openScreen(6);
                                    return;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (menu == menus[14]) {
                            switch (id) {
                                case 0:
                                    openScores(false);
                                    return;
                                case 1:
                                    openScreen(18);
                                    return;
                                case 2:
                                    openScreen(16);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        return;
                    }
                    if (id == 1) {
                        // Exits with a link request.
                        App.launchUrlEnabled = true;
                        App.shutdown();
                        return;
                    }
                    backward = true;
                }
            } else if (action == 2) {
                // Only the startup screens respond to action 2.
                if (!firstRun || menu == menus[13]) {
                    return;
                }
                if (menu == menus[8]) {
                    if (menus[0] != null) {
                        openMenu(menus[0], 0);
                    }
                    return;
                }
                backward = false;
            } else {
                // Back is ignored before the menus are fully loaded and in the game screen.
                if (action != 3 || !App.saveEnabled || menu == menus[13]) {
                    return;
                }
                // While editing a row, back acts like key 1 and closes the row.
                if (menu == menus[11] && inSubMenu != selectingRow) {
                    handleKey(1);
                    return;
                }
                if (menu == menus[12]) {
                    slideDir = 0;
                    openMenu(menus[14], 0);
                    return;
                }
                if (menu == menus[18] || menu == menus[15] || menu == menus[16]) {
                    openMenu(menus[14], 0);
                    return;
                }
                if (menu == menus[4]) {
                    dispatchAction(0, menu, 0);
                    return;
                }
                if (menu == menus[17]) {
                    dispatchAction(0, menu, 0);
                    return;
                }
                if (menu == menus[2]) {
                    openScreen(6);
                    return;
                }
                if (menu == menus[3]) {
                    loadOptions();
                }
                // Leaving dialogs 5 and 6 animates backward.
                backward = menu == menus[5] || menu == menus[6];
            }
            enterMenu(backward);
        }
    }

    /**
     * Frees the startup assets, loads the full menus and enters menu 2; the splash grid is remade
     * as 9x9 in a 94x99 area.
     */
    public static void restartGame() throws Exception {
        ResourceCache.markSlot(77, 3);
        ResourceCache.markRange(LANG_FRAMES, 3);
        ResourceCache.markRange(LANG_LABELS, 3);
        ResourceCache.markSlot(0, 3);
        ResourceCache.setRange(852134, 1);
        GameCanvas.setContinuous(false);
        menus = null;
        boardImage = null;
        boardGraphics = null;
        ResourceCache.gc();
        // If soundsOn is false, or both outputs are off, both take soundsOn, so a yes with
        // everything off turns both on.
        if (!soundsOn || !(App.soundOn || (App.soundSupported && App.effectsOn))) {
            App.soundOn = App.effectsOn = soundsOn;
        }
        loadMenus();
        App.saveEnabled = true;
        ended = true;
        boardRows = boardCols = 9;
        fadeDelays = new int[9][9];
        // Cells become 94 / 9 + 1 = 11 by 99 / 9 + 1 = 12 pixels.
        cellWidth = 94 / boardCols + 1;
        cellHeight = 99 / boardRows + 1;
        GameCanvas.setContinuous(true);
        enterMenu(false);
        ResourceCache.markRange(327758, 3);
    }

    /**
     * Moves the loading bar only during the first load.
     */
    public static void advanceProgress() {
        if (!App.saveEnabled) {
            App.loadProgress++;
            GameCanvas.requestPaint();
        }
    }

    private static void loadOptions() {
        App.soundOn = isItemChecked(menus[3], 0);
        if (App.soundSupported) {
            App.effectsOn = isItemChecked(menus[3], 1);
        }
    }

    public static void openScreen(int id) {
        // values above 255 request transition 3
        int transition = id > 255 ? 3 : 0;
        id &= 0xff;
        if (ResourceCache.isEmpty(LEFT_KEY_FRAMES)) {
            ResourceCache.setObject(LEFT_KEY_FRAMES, buildBlendFrames(ResourceCache.getObject(105), ResourceCache.getObject(106), 5));
            ResourceCache.setObject(RIGHT_KEY_FRAMES, buildBlendFrames(ResourceCache.getObject(107), ResourceCache.getObject(108), 5));
        }
        // The name screen selects item 2, the name field.
        setSelection(menus[id], id == 18 ? 2 : 0);
        animClock = 20;
        if (id == 18) {
            if (App.screenHelper == null) {
                App.screenHelper = new ScreenHelper(33, 155);
            }
            App.screenHelper.reset();
            App.screenHelper.setText(CardGame.playerName);
            App.screenHelper.active = true;
            ScreenHelper.altMode = false;
            App.screenHelper.start();
        }
        openMenu(menus[id], transition);
        menuDirty = true;
    }

    /**
     * Synchronized so threads calling it open the main menu one at a time.
     */
    public static synchronized void enterMenu(boolean backward) {
        App.menuThemeOn = true;
        App.playSound(0);
        boardImage = null;
        boardGraphics = null;
        slideDir = 0;
        openMenu(menus[2], backward ? 2 : 0);
    }

    /**
     * Opens the mode panel; back keeps the edit state when returning from the confirm dialog.
     */
    public static void openGame(boolean back) {
        cursor = savedCursor[0];
        pendingRedraw = true;
        if (!back) {
            selectingRow = inSubMenu = false;
            col = 0;
            App.soundOff = true;
        }
        changed = sliding = false;
        if (panelImage == null) {
            panelImage = Image.createImage(158, 128);
        }
        if (dimmedStrip == null) {
            dimmedStrip = Image.createImage(166, 23);
        }
        openMenu(menus[11], back ? 2 : 0);
    }

    public static void openModeMenu() {
        cursor = savedCursor[1];
        pendingRedraw = true;
        col = 0;
        changed = false;
        sliding = false;
        if (panelImage == null) {
            panelImage = Image.createImage(158, 128);
        }
        if (dimmedStrip == null) {
            dimmedStrip = Image.createImage(166, 23);
        }
        App.soundOff = true;
        openMenu(menus[9], 0);
    }

    public static void openScores(boolean back) {
        cursor = savedCursor[2];
        pendingRedraw = true;
        col = 0;
        changed = false;
        sliding = false;
        if (panelImage == null) {
            panelImage = Image.createImage(158, 128);
        }
        if (dimmedStrip == null) {
            dimmedStrip = Image.createImage(166, 23);
        }
        loadState = -1;
        App.soundOff = true;
        openMenu(menus[12], back ? 2 : 0);
    }

    /**
     * Saves the cursor of the current panel screen and also sets CardGame.gameType.
     */
    public static void storeCursor() {
        int slot;
        if (currentMenu == null || menus == null) {
            return;
        }
        if (currentMenu == menus[11]) {
            slot = 0;
        } else if (currentMenu == menus[9]) {
            slot = 1;
        } else if (currentMenu == menus[12]) {
            slot = 2;
        } else {
            slot = -1;
        }
        if (slot == -1) {
            return;
        }
        CardGame.gameType = savedCursor[slot] = cursor;
    }

    public static void enterGame() {
        App.menuThemeOn = false;
        App.stopSound();
        openMenu(menus[13], 0);
    }

    public static void onFrame(Vector v) throws Exception {
        if (menus == null) {
            return;
        }
        animClock++;
        if (v == menus[3]) {
            // The sound toggles follow the App values on every frame.
            setItemChecked(menus[3], 0, App.soundOn);
            if (App.soundSupported) {
                setItemChecked(menus[3], 1, App.effectsOn);
            }
        } else if (v == menus[8]) {
            if (frame >= revealFrames) {
                sendAction(8, 8);
            }
        }
    }

    /**
     * Builds a confirm-style dialog; ident selects the title, height and position (0 and 333
     * confirm, 666 to 668 online, others menu entries).
     */
    public static Vector buildDialog(int ident) {
        Vector dialog = newPanel(false);
        int y = 114;
        int h;
        // keyOffset = -(h + 8) / 2 - 4: for h 70 the keys sit at 114 + 70 - 43 = 141.
        int keyOffset = -((h = ident == 0 ? 72 : 70) - 27 + 35) / 2 - 4;
        if (ident == 0) {
            y = 107;
            Vector cover;
            addPainter(cover = newItem(), 14, 0, 0, 176, 208, 0);
            addChild(dialog, cover);
        } else if (ident == 333) {
            y -= 11;
        }
        Vector box = newItem();
        addImage(4, box, 5, y + h - 19, 0);
        addBox(box, 5, y, 166, h, 0);
        addImage(4, box, 5, y - 3, 0);
        addChild(dialog, box);
        Vector title = newItem();
        int titleImage;
        switch (ident) {
            case 0:
            case 333:
                titleImage = CONFIRM_TITLE;
                break;
            case 666:
            case 667:
                // Titles reuse the first blend frame of the matching label: 666 and 667 use online
                // labels 1 and 2.
                titleImage = ONLINE_FRAMES + (ident - 666 + 1) * 2;
                break;
            case 668:
                titleImage = NAME_TITLE;
                break;
            default:
                // ident 4 and 6 use the frames of main entries 4 and 6.
                titleImage = MENU_FRAMES + ident * 2;
                break;
        }
        addImage(titleImage, title, 88, -6, 3);
        addChild(dialog, newOffsetItem(title, 0, y + 14));
        int keyY = y + (h + keyOffset);
        // The name dialog uses the entry painter and one soft key instead of two.
        if (ident == 668) {
            addPainter(box, 17, 0, 0, 0, 0, 0);
            addChild(dialog, newSoftKey(newItem(), 2));
        } else {
            addPainter(box, 9, 80, keyY, 27, 35, 8);
            addPainter(box, 10, 96, keyY, 27, 35, 0);
            addChild(dialog, newSoftKey(newItem(), 1));
            addChild(dialog, newSoftKey(newItem(), 0));
        }
        if (ident == 0) {
            Vector uncover;
            addPainter(uncover = newItem(), 15, 0, 0, 176, 208, 0);
            addChild(dialog, uncover);
        }
        Vector titleBar;
        addPainter(titleBar = newItem(), 18, 0, 188, 0, 0, 0);
        addChild(dialog, titleBar);
        return dialog;
    }

    // Spreads the glyphs of a text strip apart at empty columns and draws an outline around them.
    public static int[] buildOutline(Object source) {
        // Result layout: width = w + 2 per glyph gap + 4, height + 4, last element the width.
        int[] pixels;
        int w;
        int h;
        if (source instanceof Image) {
            Image image;
            w = (image = (Image) source).getWidth();
            h = image.getHeight();
            image.getRGB(pixels = new int[w * h + 1], 0, w, 0, 0, w, h);
        } else {
            h = ((pixels = (int[]) source).length - 1) / (w = pixels[pixels.length - 1]);
        }
        int i = pixels.length - 1;
        while (--i >= 0) {
            // Pixels with zero alpha become 0, and then the background colour too.
            if ((pixels[i] & 0xFF000000) == 0) {
                pixels[i] = 0;
            }
        }
        makeTransparent(pixels);
        int gaps = 0;
        boolean empty = false;
        i = w;
        // Counts runs of empty columns from the right; each run adds 2 pixels of spacing.
        while (--i >= 0) {
            int l = w * h + i;
            while ((l -= w) >= 0 && (pixels[l] & 0xFFFFFF) == 0) {
            }
            if (l < 0) {
                if (!empty) {
                    ++gaps;
                }
                empty = true;
                continue;
            }
            empty = false;
        }
        int outWidth = w + 2 * gaps + 4;
        int outHeight = h + 4;
        int[] glyphs = new int[outWidth * outHeight + 1];
        int start = 0;
        int shift = 0;
        i = -1;
        while (++i < w) {
            int l = w * h + i;
            // The last column counts as empty so the final glyph is copied.
            while ((l -= w) >= 0 && ((pixels[l] & 0xFFFFFF) == 0 || i == w - 1)) {
            }
            if (l < 0) {
                if (!empty) {
                    int o = start - 1;
                    while (++o <= i) {
                        // Copies the glyph 2 pixels in from the top and left, shifted 2 pixels per
                        // earlier gap, as opaque white.
                        int q = o + shift * 2 + outWidth * 2 + 2;
                        int p = -1;
                        while (++p < h) {
                            if ((pixels[o + p * w] & 0xFFFFFF) != 0) {
                                glyphs[q] = -1;
                            }
                            q += outWidth;
                        }
                    }
                    ++shift;
                    start = i;
                }
                empty = true;
                continue;
            }
            empty = false;
        }
        int[] outline = new int[glyphs.length];
        i = glyphs.length;
        while (--i >= 0) {
            if (glyphs[i] != 0) {
                ++outline[i];
                // Marks the four diagonal neighbours; the 2-pixel margin keeps them inside the
                // array.
                ++outline[i - 1 - outWidth];
                ++outline[i + 1 - outWidth];
                ++outline[i - 1 + outWidth];
                ++outline[i + 1 + outWidth];
            }
        }
        i = glyphs.length;
        while (--i >= 0) {
            if (outline[i] != 0) {
                // Outline pixels become dark green.
                outline[i] = 0xFF084005;
            }
        }
        int column = -1;
        while (++column < outWidth) {
            boolean filled = false;
            int row = -1;
            while (++row < outHeight) {
                if (outline[row * outWidth + column] == 0) {
                    if (filled) {
                        // The first empty pixel below each filled run becomes a lighter green
                        // shadow.
                        outline[row * outWidth + column] = 0xFF648E63;
                        filled = false;
                    }
                    continue;
                }
                filled = true;
            }
        }
        i = glyphs.length;
        while (--i >= 0) {
            if (glyphs[i] != 0) {
                outline[i] = glyphs[i];
            }
        }
        outline[outline.length - 1] = outWidth;
        return outline;
    }

    /**
     * Uses the colour at index 0 as background and clears every pixel of that colour, in place.
     */
    public static void makeTransparent(int[] pixels) {
        int background = pixels[0];
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == background) {
                pixels[i] = 0;
            }
        }
    }

    /**
     * Returns n + 2 frames: a, then n frames moving from a toward b in size and colour, then b.
     */
    public static Object[] buildBlendFrames(Object a, Object b, int n) {
        int width;
        int width2;
        int height;
        int height2;
        int[] pixels;
        if (a instanceof Image) {
            Image src = (Image) a;
            pixels = new int[(width = src.getWidth()) * (height = src.getHeight())];
            src.getRGB(pixels, 0, width, 0, 0, width, height);
        } else {
            height = ((pixels = (int[]) a).length - 1) / (width = pixels[pixels.length - 1]);
        }
        int[] pixels2;
        if (b instanceof Image) {
            Image src2 = (Image) b;
            pixels2 = new int[(width2 = src2.getWidth()) * (height2 = src2.getHeight())];
            src2.getRGB(pixels2, 0, width2, 0, 0, width2, height2);
        } else {
            height2 = ((pixels2 = (int[]) b).length - 1) / (width2 = pixels2[pixels2.length - 1]);
        }
        makeTransparent(pixels);
        makeTransparent(pixels2);
        Object[] results = new Object[n + 2];
        results[0] = a;
        results[n + 1] = b;
        for (int j = n; j > 0; j--) {
            // Frame j has size a + (b - a) * j / n; with n 5, frame 1 is a fifth of the way.
            int j1 = width + (width2 - width) * j / n;
            int k1 = height + (height2 - height) * j / n;
            int[] pixels3 = new int[j1 * k1 + 1];
            for (int i = -1; ++i < k1;) {
                for (int i1 = -1; ++i1 < j1;) {
                    // Nearest sampling of both sources at the frame size.
                    int p = pixels[i * height / k1 * width + i1 * width / j1];
                    int q = pixels2[i * height2 / k1 * width2 + i1 * width2 / j1];
                    // weight = j * 256 / n, so frame n takes b's colours fully.
                    int weight = (j << 8) / n;
                    int pa = p >>> 24;
                    int qa = q >>> 24;
                    int pr = p >>> 16 & 0xff;
                    int qr = q >>> 16 & 0xff;
                    int pg = p >>> 8 & 0xff;
                    int qg = q >>> 8 & 0xff;
                    int pb = p & 0xff;
                    pixels3[i * j1 + i1] = pa + ((qa - pa) * weight >> 8) << 24 | pr + ((qr - pr) * weight >> 8) << 16
                            | pg + ((qg - pg) * weight >> 8) << 8 | pb + (((q & 0xff) - pb) * weight >> 8);
                }
            }
            pixels3[pixels3.length - 1] = j1;
            results[j] = pixels3;
            byte[] png = PngEncoder.encodePng(pixels3, j1, true);
            // Frames are stored as decoded PNG images, replacing the raw array.
            results[j] = Image.createImage(png, 0, png.length);
        }
        return results;
    }

    /**
     * Returns n + 1 upscaled copies of a, frame k scaled by 1 + (mul - 1) * k / n, nearest
     * neighbour.
     */
    public static Object[] buildScaleFrames(Object a, int mul, int n) {
        int width;
        int height;
        int[] pixels;
        if (a instanceof Image) {
            Image src = (Image) a;
            pixels = new int[(width = src.getWidth()) * (height = src.getHeight()) + 1];
            src.getRGB(pixels, 0, width, 0, 0, width, height);
            pixels[pixels.length - 1] = width;
        } else {
            height = ((pixels = (int[]) a).length - 1) / (width = pixels[pixels.length - 1]);
        }
        makeTransparent(pixels);
        Object[] results = new Object[n + 1];
        results[0] = pixels;
        for (int k = n; k > 0; k--) {
            int j1 = width + (mul - 1) * width * k / n;
            int k1 = height + (mul - 1) * height * k / n;
            // q is the scale in 16ths: for mul 2, n 4, k 2 the size is 1.5 times and q = 24.
            int q = 16 + (mul - 1) * (k << 4) / n;
            int[] pixels2 = new int[j1 * k1 + 1];
            for (int i = -1; ++i < k1;) {
                for (int i1 = -1; ++i1 < j1;) {
                    pixels2[i * j1 + i1] = pixels[(i << 4) / q * width + (i1 << 4) / q];
                }
            }
            pixels2[pixels2.length - 1] = j1;
            results[k] = pixels2;
        }
        return results;
    }

    public static void drawLogo(Graphics g) {
        // Advances the bob phase on every paint, even when the logo is hidden.
        scrollOffset += 17;
        if (showLogo) {
            g.setClip(0, 0, 176, 208);
            g.drawImage(ResourceCache.getImage(1), 157, 197, 0);
        }
    }

    /**
     * GameCanvas state -1: builds the first menus on the first start; on the way back from a game
     * it loads again what the game dropped.
     */
    public static void enterMenuState() throws Exception {
        if (menus == null) {
            initMenu();
        } else {
            loadMenus();
        }
        App.menusBuilt = true;
        GameCanvas.nextState = -2;
    }

    /**
     * Drawn over the menus: the logo and the message. In the game state it runs between two
     * play-back levels, once the curtain has closed: it shows the message and starts the next
     * level behind the opening curtain.
     */
    public static void paintMenu(Graphics g) throws Exception {
        if (GameCanvas.state == -3) {
            drawOverlay(g);
            CardGame.loadAssets();
            CardGame.initModes();
            App.paused = true;
            return;
        }
        drawLogo(g);
        drawOverlay(g);
    }

    /** Shows text in a bar across the middle of the screen for the given frames (0: 30). */
    public static void setMessage(String text, int frames) {
        message = text;
        messageFrames = frames > 0 ? frames : 30;
    }

    /**
     * Draws message in a bar across the middle and counts its frames down.
     */
    public static void drawOverlay(Graphics g) {
        if (message == null) {
            return;
        }
        g.setClip(0, 0, 176, 208);
        g.drawImage(ResourceCache.getImage(3), 0, 94, 0);
        BitmapFont.drawAligned(g, message, 88, 94 + (20 - App.smallFont.glyphHeight) / 2, 1);
        if (--messageFrames <= 0) {
            message = null;
        }
    }

    /**
     * Builds the meter background with a grid and the green meter gradient once.
     */
    public static void buildMeterImages() {
        Graphics g;
        int i, j;
        Image img;
        if (ResourceCache.isEmpty(BAR_IMAGE)) {
            img = Image.createImage(138, 15);
            g = img.getGraphics();
            g.drawImage(ResourceCache.getImage(5), 0, 0, 0);
            g.setColor(0x5500);
            i = -8;
            // Grid lines every 6 pixels starting at -2: rows 4 and 10, columns 4, 10 and so on.
            while ((i += 6) < 15) {
                g.drawLine(0, i, 138, i);
            }
            i = -8;
            while ((i += 6) < 138) {
                g.drawLine(i, 0, i, 15);
            }
            ResourceCache.setObject(BAR_IMAGE, img);
        }
        if (ResourceCache.isEmpty(METER_IMAGE)) {
            img = Image.createImage(11, 15);
            g = img.getGraphics();
            i = 15;
            while (--i >= 0) {
                // Green grows downward: row 1 gets 17 and row 15 gets 255.
                g.setColor(0, 255 - i * 255 / 15, 0);
                g.drawLine(0, j = 15 - i, 11, j);
            }
            ResourceCache.setObject(METER_IMAGE, img);
        }
    }

    public static void drawMeterBackground(Graphics g, int x, int y) {
        g.setClip(x, y, 138, 15);
        g.drawImage(ResourceCache.getImage(BAR_IMAGE), x, y, 0);
        g.setColor(0x3300);
        // A three-line scan moves up by 1 every 2 frames over 25 positions: animClock 10 puts it
        // 10 below y.
        g.drawLine(x, (y += 15 - (animClock >> 1) % 25), x + 137, y);
        g.setColor(0x5500);
        g.drawLine(x, ++y, x + 137, y);
        g.setColor(0x7700);
        g.drawLine(x, ++y, x + 137, y);
    }

    public static void drawCursorMark(Graphics g, int x, int y, boolean flag) {
        g.setClip(0, 0, 176, 208);
        // Inactive meters blink a red dot, 4 frames on and 4 off.
        if (!flag && (animClock >> 2 & 1) == 0) {
            g.setColor(0xff0000);
            g.fillRect(x + 134, y + 2, 2, 2);
        }
    }

    public static final void allocWaveState() {
        waveState = new int[rippleSteps * 20 + 1];
    }

    /**
     * Draws the ripple meter: 20 mirrored lines sampled from the wave table, with amplitudes
     * reseeded and decaying each frame.
     */
    public static void drawVuMeter(Graphics g, int x, int y, int[] ai, boolean flag) {
        drawMeterBackground(g, x, y);
        byte[] wave = ResourceCache.getBytes(76);
        int j1 = 0;
        j1++;
        int k = ai[0];
        int l = 20;
        // each of the 20 lines keeps step, position and amplitude
        while (--l >= 0) {
            int j = ai[j1++];
            int k1 = ai[j1++];
            int i1;
            // Lines with amplitude below 2 get a new step (15..34), position (0..68) and amplitude
            // below the cap.
            if ((i1 = ai[j1]) < 2) {
                j1 -= 2;
                ai[j1++] = PngEncoder.nextRandom(20) + 15;
                ai[j1++] = PngEncoder.nextRandom(69);
                i1 = ai[j1] = k > 0 ? PngEncoder.nextRandom(k) : 0;
            }
            // Amplitude decays by 10 per frame, never below 1.
            ai[j1++] = Math.max(i1 - 10, 1);
            // Samples 0, step + 1, 2 * (step + 1) and so on below 128, drawing one line each.
            for (int j2 = -1; ++j2 < 128; j2 += j) {
                int k2;
                int l2;
                // 16129 is 127 squared, so a full wave byte at full amplitude gives about 17 *
                // amplitude / 127; colour turns red with height.
                if ((l2 = Math.abs(k2 = wave[j2] * i1 * 17 / 16129) * 255 / 7) > 255) {
                    l2 = 255;
                }
                if (k2 > 0) {
                    g.setColor(l2, 255 - l2, 0);
                    g.drawLine(x + k1, y + 7 - k2, x + k1++, y + 7 + k2);
                    g.drawLine(x + 138 - k1, y + 7 - k2, x + 138 - k1, y + 7 + k2);
                }
            }
        }
        g.setColor(0x009900);
        g.drawLine(x, y + 7, x + 138, y + 7);
        // The cap rises 20 per frame when active and falls 20 when not, within 1..84 after load
        // and 0 before.
        if ((k += flag ? 20 : -20) <= 0) {
            k = 1;
        }
        if (App.saveEnabled) {
            refreshItem(menus[3], 2);
        }
        int cap = App.saveEnabled ? 84 : 0;
        if (k > cap) {
            k = cap;
        }
        ai[0] = k;
        drawCursorMark(g, x, y, flag);
    }

    public static void allocBarState() {
        barState = new int[33];
    }

    /**
     * Draws the bar meter: 11 bars rising to random targets, with peaks that hold 5 frames and
     * then fall.
     */
    public static void drawMeterBars(Graphics g, int i, int j, int[] ai, boolean flag) {
        drawMeterBackground(g, i, j);
        if (App.saveEnabled) {
            refreshItem(menus[3], 2);
        }
        // Active meters, and every meter before load, aim at 0..10; inactive meters aim at -5 and
        // drain.
        int k = App.saveEnabled && !flag ? 0 : 10;
        Image image = ResourceCache.getImage(METER_IMAGE);
        int i1 = -1;
        // ai holds bar heights, peak heights and peak hold times, 11 each
        while (++i1 < 11) {
            int j1 = k > 0 ? PngEncoder.nextRandom(k + 1) : -5;
            // Rises only when nextRandom(5) is above 2; otherwise it drops by 1.
            if (ai[i1] < j1 && PngEncoder.nextRandom(5) > 2) {
                ai[i1] = j1;
                if (ai[i1 + 11] < j1) {
                    ai[i1 + 11] = j1;
                }
                ai[i1 + 22] = 5;
            } else {
                j1 = --ai[i1];
            }
            int i2 = i + i1 * 12;
            g.setClip(i2, j + 15 - j1, 11, 15);
            g.drawImage(image, i2, j, 0);
            int k1 = ai[i1 + 22]--;
            int l1;
            if (k1 > 0) {
                l1 = ai[i1 + 11];
            } else {
                l1 = --ai[i1 + 11];
            }
            if (k1 < 0) {
                k1 = 0;
            }
            g.setClip(i, j, 138, 15);
            // The peak colour brightens while the hold lasts.
            int j2 = k1 * 128 / 5;
            g.setColor(j2, j2 + 127, j2);
            g.drawLine(i2, j + 15 - l1, i2 + 10, j + 15 - l1);
        }
        drawCursorMark(g, i, j, flag);
    }

    /**
     * The about screen loads slot 111 on demand; the main menu releases it and shows the logo.
     */
    public static void onShow(Vector v) throws Exception {
        if (menus == null || v == null) {
            return;
        }
        if (v == menus[10]) {
            if (ResourceCache.isEmpty(111)) {
                ResourceCache.setSlotState(111, 2);
                ResourceCache.reset();
            }
        } else if (v == menus[2]) {
            showLogo = true;
            ResourceCache.clearRange(111, 2);
        }
    }

    /**
     * Handles the mode panel keys: 6 opens a row, 5 and 2 move, 8 selects and 1 closes a row.
     */
    public static void handleKey(int action) {
        if (slideDir != 0) {
            return;
        }
        switch (action) {
            case 6:
                if (!(currentMenu == menus[11] && inSubMenu == selectingRow && (cursor == 4 || cursor == 1))) {
                    return;
                }
                if (cursor == 4) {
                    col = 0;
                    setSubMenuVisible(true);
                    setDifficultyChoice(CardGame.difficulty);
                } else {
                    col = 0;
                    setSelecting(true);
                    setKlondikeOption(CardGame.drawThree ? 1 : 0);
                    setKlondikeOption(CardGame.threePasses ? 3 : 2);
                }
                // Dims the panel and strip while a row is edited.
                dimPanelImage();
                buildDimmedStrip();
                return;
            case 5:
            case 2:
                moveSelection(action);
                return;
            case 8:
                if (inSubMenu) {
                    if (!isItemChecked(currentMenu, 34 + col)) {
                        setDifficultyChoice(col);
                    }
                    return;
                }
                if (selectingRow) {
                    // Acts only when the check would change.
                    if (((col & 1) == 0) != isItemChecked(currentMenu, col < 2 ? 37 : 38)) {
                        setKlondikeOption(col);
                    }
                    return;
                }
                // Online screen and entry 5 cannot start a game.
                if (currentMenu == menus[12] || cursor >= 5) {
                    return;
                }
                CardGame.returnToMenu = false;
                CardGame.inPlay = currentMenu == menus[9];
                CardGame.levelIndex = -1;
                enterGame();
                return;
            case 1:
                if (inSubMenu != selectingRow) {
                    // In difficulty editing with changed set, it stays set only when the checked
                    // box differs; otherwise the option checks are compared, where a check equal
                    // to the stored flag means a mismatch.
                    changed = changed && inSubMenu ? !isItemChecked(currentMenu, 34 + CardGame.difficulty) : (isItemChecked(currentMenu, 37) == CardGame.drawThree || isItemChecked(currentMenu, 38) == CardGame.threePasses);
                    if (changed) {
                        openScreen(4);
                        return;
                    }
                    if (cursor == 4) {
                        setSubMenuVisible(false);
                    } else if (cursor == 1) {
                        setSelecting(false);
                    }
                    showStatus(cursor);
                    return;
                }
                return;
            default:
        }
    }

    private static void moveSelection(int action) {
        boolean left = action == 2;
        if (inSubMenu == selectingRow) {
            if (slideDir == 0) {
                slideDir = left ? 1 : -1;
                sliding = true;
                slideTimer = 29;
                // With 5 items, key 2 from 0 gives 1 and key 5 from 0 gives 4.
                cursor = left ? (++cursor % itemCount) : ((--cursor + itemCount) % itemCount);
                CardGame.gameType = cursor;
                return;
            }
            return;
        }
        if (inSubMenu) {
            // Column moves wrap over 3 difficulty boxes or 4 slider boxes; the left key steps
            // back.
            col = left ? ((--col + 3) % 3) : (++col % 3);
        } else {
            col = left ? ((--col + 4) % 4) : (++col % 4);
        }
    }

    /**
     * Sends back to any open dialog; exceptions are ignored.
     */
    public static void cancelDialog() {
        if (currentMenu == menus[5] || currentMenu == menus[6] || currentMenu == menus[4] || currentMenu == menus[15] || currentMenu == menus[18] || currentMenu == menus[16] || currentMenu == menus[17]) {
            try {
                dispatchAction(3, currentMenu, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs the online load on the loader thread; a second entry marks the failure state instead.
     */
    public static void runLoader() {
        if (loadingBusy) {
            loadState = 1;
            return;
        }
        loadingBusy = true;
        loaderThread.setPriority(1);
        loadState = 0;
        if (NetworkLoader.serverUrl != null && !NetworkLoader.serverUrl.equals("")) {
            NetworkLoader.openUrl(NetworkLoader.serverUrl);
        } else {
            NetworkLoader.openHost("www");
        }
        if (loadState == 0) {
            // A non-zero selected entry also submits the score before fetching.
            if (selectedId != 0) {
                NetworkLoader.submitScore();
            }
            NetworkLoader.fetchScores();
        }
        if (loadState == 0) {
            // Success becomes state 3, which painter 21 turns into the score table.
            loadState = 3;
        }
        loadingBusy = false;
    }
}
