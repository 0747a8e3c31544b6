/*
 * Runs the render loop on its own thread and turns key events into per-frame input. The
 * constructor starts run, which waits on the thread monitor and tracks display visibility to
 * suspend and resume sound. It then requests a full-screen repaint. paint applies pending state
 * changes, delivers at most one queued press and one queued release, and draws either the paused
 * CardGame or the current state. paintState links both sides: the loop sets it to 0 to arm a
 * paint, and paint sets it to 1 while drawing and 2 when done. startThread reuses run on a second
 * thread to execute one numbered task.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {

    public static Thread thread;

    public static volatile int paintState;

    public static boolean repaintWait;

    public static boolean painting;

    public static boolean continuous;

    public static int pendingKey;

    public static int secondKey;

    public static int releaseKey;

    public static int secondReleaseKey;

    public static boolean secondKeyPending;

    public static boolean secondReleasePending;

    public static boolean keyPending;

    public static boolean releasePending;

    public static int state;

    public static int nextState;

    public static int framePeriod = 35;

    public static int frameDelay = 15;

    public static int idleTimeout = framePeriod - frameDelay;

    public static int resumeDelay;

    /**
     * Counts loop passes while the display is hidden; it is reset to 1 on resume so that the first
     * hidden pass suspends sound.
     */
    public static int suspendCountdown = 1;

    public static boolean stopped;

    public static int startTask;

    public static GameCanvas instance;

    public GameCanvas(boolean paintContinuously) {
        setFullScreenMode(true);
        state = 0;
        continuous = paintContinuously;
        startTask = -1;
        instance = this;
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        // Captured before the startThread caller waiting on the instance is released. A
        // non-negative id runs that one task and ends the thread, shutting the app down if the
        // task throws. The constructor's thread sees -1 and enters the loop.
        int pendingTask = GameCanvas.startTask;
        synchronized (GameCanvas.instance) {
            GameCanvas.instance.notifyAll();
        }
        if (pendingTask >= 0) {
            try {
                runTask(pendingTask);
                return;
            } catch (Throwable _ex) {
                App.shutdown();
                return;
            }
        }

        // Unless painting is set, the loop sleeps on the thread monitor. In continuous mode it
        // wakes after 20 ms; otherwise it waits until requestPaint or setContinuous notifies it.
        for (; !stopped; ) {
            synchronized (thread) {
                if (!painting) {
                    try {
                        if (continuous) {
                            thread.wait(idleTimeout);
                        } else {
                            thread.wait();
                        }
                    } catch (Exception _ex) {
                    }
                }
            }
            if (App.menusBuilt && App.display.getCurrent() != null) {
                if (!App.display.getCurrent().isShown()) {
                    MenuScreen.wasHidden = true;
                }
            }

            Displayable currentDisplay = App.display.getCurrent();
            // When the display is shown again after being hidden, any open dialog is cancelled
            // once.
            if (MenuScreen.wasHidden && !stopped) {
                if (currentDisplay != null && currentDisplay.isShown()) {
                    MenuScreen.wasHidden = false;
                    MenuScreen.cancelDialog();
                }
            }

            if (App.menuThemeOn && !stopped) {
                if (currentDisplay != null && currentDisplay.isShown()) {
                    // While the display is shown, resumeDelay counts down and resumes sound only
                    // when it reaches exactly 0, then keeps going negative. A hide sets it to 20,
                    // so sound returns after 20 shown passes, once per hide.
                    if (--resumeDelay == 0) {
                        App.resumeSound();
                        suspendCountdown = 1;
                        if (App.menuThemeOn) {
                            App.queueSound(0);
                        }
                    }
                } else if (--suspendCountdown == 0) {
                    // Taking the counter to -1 makes the suspend run once per hide; only a resume
                    // sets it back to 1.
                    suspendCountdown--;
                    ScreenHelper.suppressed = false;
                    MenuScreen.sliding = false;
                    App.suspendSound();
                    resumeDelay = 20;
                }
            }

            if (App.flashEnabled && App.flashOnStart && Backlight.countdown < 0) {
                App.display.flashBacklight(App.flashDuration);

                if (App.platformType != 15) {
                    App.display.flashBacklight(0);
                }
            }
            // Skips the repaint when nothing asks for one or a paint is still running. repaintWait
            // is assigned only when the first test fails. A true value makes paint's finally block
            // notify the thread, so the next frame need not wait for the timeout.
            if (!continuous && !painting || (repaintWait = paintState == 1)) continue;
            paintState = 0;
            repaint(0, 0, 176, 208);
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException _ex) {
            }
        }
    }

    /**
     * Setting painting makes the loop skip its wait and repaint even when not continuous; paint
     * clears the flag, so each call yields one frame.
     */
    public static void requestPaint() {
        if (!painting) {
            synchronized (thread) {
                painting = true;
                thread.notify();
            }
        }
        Thread.yield();
    }

    /**
     * Blocks the caller on the instance monitor until the new thread has read startTask and
     * notified, so the id is picked up before this returns.
     */
    public static Thread startThread(int taskId) {
        Thread t = new Thread(instance);
        startTask = taskId;
        synchronized (instance) {
            t.start();
            try {
                instance.wait();
            } catch (Exception _ex) {
            }
        }
        return t;
    }

    public static void setContinuous(boolean flag) {
        continuous = flag;
        synchronized (thread) {
            thread.notify();
        }
    }

    public final void paint(Graphics g) {
        // Only a paint armed by the loop, with paintState 0, proceeds; paint calls at other times
        // return without drawing.
        if (!continuous && !painting || paintState != 0) {
            return;
        }
        try {
            synchronized (thread) {
                paintState = 1;
            }
            if (App.soundQueued) {
                App.soundQueued = false;
                App.playSound(App.queuedSound);
            }
            applyStates();
            if (App.paused) {
                CardGame.paint(g);
            } else {
                // Presses wait in two slots, and the second moves up only when the first is empty.
                // At most one press is delivered per frame, and a third press before a paint
                // replaces the second.
                if (!keyPending && secondKeyPending) {
                    keyPending = true;
                    secondKeyPending = false;
                    pendingKey = secondKey;
                }
                if (keyPending) {
                    dispatchMenuKey(pendingKey, translateKey(pendingKey));
                    keyPending = false;
                }

                drawScreen(g);

                if (!releasePending && secondReleasePending) {
                    releasePending = true;
                    secondReleasePending = false;
                    releaseKey = secondReleaseKey;
                }
                // The translated release is discarded; handling a release only clears the menu
                // slide flags in state -2.
                if (releasePending) {
                    translateKey(releaseKey);
                    resetFlags();
                    releasePending = false;
                }
            }
        } catch (Throwable _ex) {
            return;
        } finally {
            // This block runs even after a Throwable, so painting is cleared and the frame is
            // marked done in every case.
            synchronized (thread) {
                painting = false;
                paintState = 2;
                if (repaintWait && !painting) {
                    Thread.yield();
                    thread.notify();
                }
            }
        }
    }

    public final void keyPressed(int code) {
        if (stopped) {
            return;
        }
        // While paused, every key except pound and 0 goes straight to CardGame. Once menus are
        // built, 0 toggles sound unless menus[18] is current. Pound shuts down unless menus are
        // built and menus[18] is current, in which case it is dropped.
        if (App.paused && code != KEY_POUND && code != KEY_NUM0) {
            CardGame.handleKey(code);
            return;
        }
        if (App.menusBuilt
                && code == KEY_NUM0
                && Backlight.currentMenu != Backlight.menus[18]) {
            App.toggleSound();
            return;
        }

        if (code == KEY_POUND) {
            if (!App.menusBuilt
                    || Backlight.currentMenu != Backlight.menus[18]) {
                App.shutdown();
            }
        } else if (!keyPending) {
            keyPending = true;
            pendingKey = code;
        } else {
            secondKeyPending = true;
            secondKey = code;
        }
    }

    public final void keyReleased(int code) {
        if (App.paused) {
            CardGame.queueKeyRelease(code);
            return;
        }

        if (!releasePending) {
            releasePending = true;
            releaseKey = code;
        } else {
            secondReleasePending = true;
            secondReleaseKey = code;
        }
    }

    /**
     * Keys -11, -8 and -7 become 13, and -6 and 5 become FIRE. 2, 4, 6 and 8 become directions,
     * the other digits and star map to themselves, and pound maps to 0. Any other code goes
     * through getGameAction, falling back to 0 if that throws.
     */
    public final int translateKey(int code) {
        int actionKey = 0;
        switch (code) {
            case -11:
            case -8:
            case -7:
                actionKey = 13;
                break;

            case -6:
            case KEY_NUM5:
                actionKey = FIRE;
                break;

            case KEY_POUND:
                actionKey = 0;
                break;

            case KEY_STAR:
                actionKey = KEY_STAR;
                break;

            case KEY_NUM0:
                actionKey = KEY_NUM0;
                break;

            case KEY_NUM1:
                actionKey = KEY_NUM1;
                break;

            case KEY_NUM2:
                actionKey = UP;
                break;

            case KEY_NUM3:
                actionKey = KEY_NUM3;
                break;

            case KEY_NUM4:
                actionKey = LEFT;
                break;

            case KEY_NUM6:
                actionKey = RIGHT;
                break;

            case KEY_NUM7:
                actionKey = KEY_NUM7;
                break;

            case KEY_NUM8:
                actionKey = DOWN;
                break;

            case KEY_NUM9:
                actionKey = KEY_NUM9;
                break;

            default:
                try {
                    actionKey = getGameAction(code);
                } catch (Exception _ex) {
                }
                break;
        }
        return actionKey;
    }

    /**
     * Repeats until state equals nextState. Leaving -2 releases the menus when
     * CardGame.assetsCache is null, then state takes nextState and runs its entry work. Every
     * change clears all queued presses and releases, so input meant for the old state never
     * reaches the new one.
     */
    public static void applyStates() throws Exception {
        while (state != nextState) {
            switch (state) {
                case -2:
                    if (CardGame.assetsCache == null) {
                        MenuScreen.releaseMenus();
                    }
                    break;
            }

            ResourceCache.gc();
            switch (state = nextState) {
                case -3:
                    CardGame.initDone = false;
                    if (App.game == null) {
                        App.game = new CardGame();
                    }
                    CardGame.loadAssets();
                    CardGame.initModes();
                    break;
                case -1:
                    MenuScreen.enterMenuState();
                    break;
            }
            releasePending = false;
            secondReleasePending = false;
            keyPending = false;
            secondKeyPending = false;
        }
    }

    private static void runTask(int taskId) throws Exception {
        switch (taskId) {
            case 0:
                MenuScreen.restartGame();
                break;
        }
    }

    private static void drawScreen(Graphics g) throws Throwable {
        switch (state) {
            case -2:
                Backlight.drawCurrentMenu(g);
                break;
        }

        if (App.menusBuilt) {
            MenuScreen.paintMenu(g);
        }
    }

    private static void dispatchMenuKey(int code, int action) throws Exception {
        switch (state) {
            case -2:
                Backlight.menuKeyPressed(code, action);
        }
    }

    private static void resetFlags() {
        switch (state) {
            case -2:
                ScreenHelper.suppressed = false;
                MenuScreen.sliding = false;
        }
    }

    public final void showNotify() {
        ScreenHelper.suppressed = false;
        MenuScreen.sliding = false;
    }
}
