import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and its loop. All game state is static, shared by GameUtil, ScreenController
 * and Effects. Each frame reads the keys, runs the handler of the current screen, draws the
 * screen into the second buffer and shows it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /** Milliseconds a frame aims to take. */
    static final int FRAME_TIME = 33;
    /** Milliseconds a key is held before it repeats through repeatKeyState. */
    static final int REPEAT_DELAY = 300;

    static GameCanvas instance;
    private Thread loopThread;
    private volatile boolean running;
    private static boolean initialized;
    private static int pressedKeys;
    private static int heldKeys;
    private static int releasedKeys;
    /** A changeScreen request, applied at the start of the next frame; -2 when none. */
    private static int pendingScreen = -2;
    /** The stepState each screen had when it was left, for a pop back to it. */
    private static int[] screenSteps = new int[800];
    private static int shownScreen = -2;

    // ---------------------------------------------------------------- screens and the loop
    static int currentScreen = -2;
    static int stepState;
    static int previousScreen;
    static int nextScreen = -1;
    static int returnScreen = 50;
    static int savedScreen;
    static int savedStepState;
    static int[] screenStack = new int[9];
    static int screenStackSize;
    static int redrawLevel;
    static int loadStep;
    static int loadStepCount;
    static int idleCounter;
    static int difficulty3;
    static int inputResetCounter;
    static boolean overlayActive;
    static int overlayMode;
    static boolean pausedInGame;
    static boolean needsRedraw;
    static boolean backVisible = true;
    static long savedTime;
    static long lastFrameTime;
    static int frameDelta;
    static long elapsedTime;
    static long menuTime;
    static int tickCount;
    static long splashStartTime;
    static int keyCode;
    static int keyState;
    static int keysReleased;
    static int heldKeyState;
    static int keyTimer;
    static int repeatKeyState;
    static int screenWidth;
    static int screenHeight;
    static Graphics screenGraphics;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static Image secondBufferImage;
    static Graphics secondBufferGraphics;

    GameCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Starts the loop thread unless it already runs.
     */
    void start() {
        if (loopThread == null) {
            running = true;
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    void stop() {
        running = false;
        loopThread = null;
    }

    /**
     * Loads what the game needs before its first screen: the screen size, then GameUtil.loadAssets,
     * which ends by entering the splash screen 10.
     */
    static void initialize() {
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();
        GameUtil.loadAssets();
        initialized = true;
    }

    public void run() {
        if (!initialized) {
            ScreenController.runSetup();
        }
        lastFrameTime = System.currentTimeMillis();
        while (running && currentScreen != -1) {
            long start = System.currentTimeMillis();
            tick(start);
            repaint();
            long spent = System.currentTimeMillis() - start;
            try {
                Thread.sleep(spent < FRAME_TIME ? FRAME_TIME - spent : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (currentScreen == -1) {
            Effects.exitApp(0);
        }
    }

    /**
     * One frame: clocks, keys, a pending screen change, the screen's handler and its drawing.
     */
    static void tick(long now) {
        frameDelta = (int) (now - lastFrameTime);
        if (frameDelta > 100 || frameDelta < 0) {
            frameDelta = 100;
        }
        lastFrameTime = now;
        elapsedTime += frameDelta;
        menuTime += frameDelta;
        tickCount++;
        readKeys();
        if (pendingScreen != -2) {
            int screen = pendingScreen;
            pendingScreen = -2;
            switchScreen(screen, true, false);
        }
        if (shownScreen != currentScreen) {
            // A new screen shows the menu background, except over a match, whose field stays.
            shownScreen = currentScreen;
            backVisible = firstHero == null;
            needsRedraw = true;
        }
        int handled = currentScreen;
        updateScreen();
        advanceOverlayStep();
        // A screen is drawn only once its handler has run, so that its set-up comes first.
        if (secondBufferImage != null && currentScreen == handled && currentScreen != -1) {
            screenGraphics = secondBufferGraphics;
            FontData.clipArea(screenGraphics, 0, 0, screenWidth, screenHeight);
            drawScreen();
        }
    }

    /**
     * Turns the presses, releases and held keys since the last frame into keyState (new presses),
     * keysReleased, heldKeyState (held keys) and repeatKeyState (held keys repeating after a
     * delay).
     */
    private static synchronized void readKeys() {
        keyState = pressedKeys;
        keysReleased = releasedKeys;
        heldKeyState = heldKeys;
        pressedKeys = 0;
        releasedKeys = 0;
        if (heldKeys != 0) {
            keyTimer += frameDelta;
            repeatKeyState = keyTimer >= REPEAT_DELAY ? heldKeys : 0;
        } else {
            keyTimer = 0;
            repeatKeyState = 0;
        }
    }

    protected synchronized void keyPressed(int code) {
        int mask = GameUtil.getKeyMask(code);
        keyCode = code;
        pressedKeys |= mask;
        heldKeys |= mask;
    }

    protected synchronized void keyReleased(int code) {
        int mask = GameUtil.getKeyMask(code);
        heldKeys &= ~mask;
        releasedKeys |= mask;
    }

    protected void pointerPressed(int x, int y) {
        pointerDragging = true;
        dragX = x;
        dragY = y;
    }

    protected void pointerDragged(int x, int y) {
        dragX = x;
        dragY = y;
    }

    protected void pointerReleased(int x, int y) {
        pointerDragging = false;
    }

    /**
     * Leaving the canvas during a match opens the pause.
     */
    protected void hideNotify() {
        if (currentScreen >= 500 && !pausedInGame) {
            ScreenController.openPauseMenu();
        }
    }

    protected void paint(Graphics g) {
        if (secondBufferImage != null) {
            g.drawImage(secondBufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Records a screen change that takes effect at the start of the next frame. While one is
     * pending, later requests in the same frame are ignored.
     */
    static void changeScreen(int screen) {
        if (pendingScreen == -2) {
            pendingScreen = screen;
        }
    }

    /**
     * Switches at once. A fresh screen starts at its set-up step 0; a pop gives the screen back
     * the step it was left at.
     */
    static void switchScreen(int screen, boolean fresh, boolean pop) {
        if (currentScreen >= 0) {
            screenSteps[currentScreen] = stepState;
        }
        previousScreen = currentScreen;
        currentScreen = screen;
        stepState = pop && screen >= 0 ? screenSteps[screen] : 0;
        GameUtil.clearKeyState();
    }

    /**
     * Returns to the screen under the top of the stack: fresh restarts its set-up, otherwise it
     * gets its step back; pop removes it from the stack.
     */
    static void restoreScreen(boolean fresh, boolean pop) {
        if (pop) {
            screenStackSize--;
        }
        switchScreen(screenStack[screenStackSize], fresh, !fresh);
    }

    /**
     * The screens shown over a match take input only at stepState 30; the frames after their set-up
     * move them from 10 to 20 (one repaint step) and then to 30.
     */
    private static void advanceOverlayStep() {
        switch (currentScreen) {
            case 280:
            case 300:
            case 310:
            case 320:
            case 350:
            case 380:
            case 400:
            case 700:
            case 710:
            case 720:
                if (stepState == 10) {
                    stepState = 20;
                } else if (stepState == 20) {
                    stepState = 30;
                }
                break;
        }
    }

    /**
     * Runs the handler of the current screen.
     */
    static void updateScreen() {
        switch (currentScreen) {
            case 10:
                ScreenController.runIntro();
                break;
            case 20:
            case 116:
                ScreenController.runMenuLoader();
                break;
            case 25:
                GameUtil.updateBootLoader();
                break;
            case 30:
                ScreenController.runTitleScreen();
                break;
            case 40:
                ScreenController.runStartupMenu();
                break;
            case 50:
                ScreenController.runTopMenu();
                break;
            case 60:
                ScreenController.runPrompt();
                break;
            case 70:
                ScreenController.runOptionsMenu();
                break;
            case 71:
                ScreenController.runControlsScreen();
                break;
            case 80:
                ScreenController.runGameTypeMenu();
                break;
            case 90:
                ScreenController.runVersusPick();
                break;
            case 110:
                ScreenController.runModeCarousel();
                break;
            case 114:
                ScreenController.runLoader();
                break;
            case 118:
                ScreenController.runPostMatchLoader();
                break;
            case 120:
                ScreenController.runHelpMenu();
                break;
            case 130:
                ScreenController.runDrillMenu();
                break;
            case 150:
                ScreenController.runTeamPicker();
                break;
            case 160:
                ScreenController.runStoryPages();
                break;
            case 170:
                ScreenController.runChallengeCategories();
                break;
            case 180:
                ScreenController.runChallengeList();
                break;
            case 200:
                ScreenController.runTournamentBracket();
                break;
            case 210:
                ScreenController.runMatchupCard();
                break;
            case 230:
                ScreenController.runStagePicker();
                break;
            case 240:
                ScreenController.runHelpPages();
                break;
            case 260:
                ScreenController.runAchievements();
                break;
            case 270:
                ScreenController.runShop();
                break;
            case 273:
                ScreenController.runPremiumStore();
                break;
            case 280:
                ScreenController.runRewardScreen();
                break;
            case 290:
                GameUtil.updateCredits();
                break;
            case 300:
                ScreenController.runPauseMenu();
                break;
            case 310:
                ScreenController.runCheatMenu();
                break;
            case 320:
                ScreenController.runRetryPrompt();
                break;
            case 330:
                ScreenController.runPurchaseDone();
                break;
            case 350:
                ScreenController.runUnlockPage();
                break;
            case 370:
                ScreenController.runLoadSequence();
                break;
            case 380:
                ScreenController.runPromptRelay();
                break;
            case 390:
                ScreenController.runTournamentResult();
                break;
            case 400:
                ScreenController.runDrillComplete();
                break;
            case 440:
                ScreenController.runNetworkPrompt();
                break;
            case 700:
                ScreenController.runBetEntry();
                break;
            case 710:
                ScreenController.runCoinToss();
                break;
            case 720:
                ScreenController.runSideChoice();
                break;
            case 500:
                ScreenController.runMatchStart();
                break;
            case 505:
                ScreenController.runBetPlaced();
                break;
            case 506:
                ScreenController.runShotRolling();
                break;
            case 520:
                ScreenController.runPlayerTurn();
                break;
            case 560:
                ScreenController.runChallengeDone();
                break;
            case 579:
                ScreenController.runMatchIntro();
                break;
            case 580:
                ScreenController.runMatchDecided();
                break;
            case 610:
                ScreenController.runComputerTurn();
                break;
            case 650:
                ScreenController.runDrillExit();
                break;
        }
    }

    /**
     * Draws the current screen: the menu screens through their own routines, the rest through
     * ScreenController.dispatchRender.
     */
    static void drawScreen() {
        switch (currentScreen) {
            case 10:
                GameUtil.drawSplash();
                break;
            case 20:
            case 25:
            case 114:
            case 116:
            case 118:
            case 370:
                Effects.drawLoading();
                break;
            case 30:
                ScreenController.renderTitleScreen();
                break;
            case 40:
                ScreenController.renderStartupMenu();
                break;
            case 50:
                ScreenController.renderTopMenu();
                break;
            case 71:
                ScreenController.renderControlsScreen();
                break;
            case 80:
                ScreenController.renderGameTypeMenu();
                break;
            case 90:
                ScreenController.renderPlayerPick();
                break;
            case 110:
                ScreenController.renderModeCarousel();
                break;
            case 150:
                ScreenController.renderTeamPicker();
                break;
            case 160:
                ScreenController.renderStoryPages();
                break;
            case 170:
                ScreenController.renderChallengeCategories();
                break;
            case 180:
                ScreenController.renderChallengeList();
                break;
            case 200:
                ScreenController.renderTournamentBracket();
                break;
            case 210:
                ScreenController.renderMatchupCard();
                break;
            case 230:
                ScreenController.renderStagePicker();
                break;
            case 260:
                ScreenController.renderAchievements();
                break;
            case 270:
                ScreenController.renderShop();
                break;
            case 273:
                ScreenController.renderPremiumStore();
                break;
            case 290:
                ScreenController.renderCredits();
                break;
            case 330:
                ScreenController.renderPurchaseDone();
                break;
            case 390:
                ScreenController.renderTournamentResult();
                break;
            case 440:
                ScreenController.renderNetworkPrompt();
                break;
            default:
                ScreenController.dispatchRender();
                break;
        }
    }

    // ---------------------------------------------------------------- layouts
    /**
     * Layout items, one short row each: [0] type, [1] x, [2] y, then by type. Type 0, a sprite
     * frame: [3] sprite slot, [4] frame, [5] state (added to the frame), [6] visible, [7] palette.
     * Type 1, a text box: [3] width, [4] height, [5] font, [6] visible, [7] palette, [8] text id
     * (-1 none), [9] spare. Type 2, a box drawn by GameUtil.drawObjectBox: [3] width, [4] height,
     * [5] to [8] the colour bytes A, R, G, B, [10] 1 to draw into the back buffer.
     */
    static short[][][] screenLayouts;
    static short[][] layout;
    static short[][] savedLayout;
    static int currentLayout;
    private static short[][][] pristineLayouts = new short[59][][];
    static int titleId = -1;

    static void loadLayout(int number) {
        currentLayout = number;
        layout = screenLayouts[number];
        if (pristineLayouts[number] == null) {
            pristineLayouts[number] = new short[layout.length][];
            for (int i = 0; i < layout.length; i++) {
                pristineLayouts[number][i] = new short[layout[i].length];
                System.arraycopy(layout[i], 0, pristineLayouts[number][i], 0, layout[i].length);
            }
        }
    }

    /**
     * Puts the items of a layout back to the values they were loaded with.
     */
    static void resetLayout(short[][] items) {
        for (int number = 0; number < screenLayouts.length; number++) {
            if (screenLayouts[number] == items && pristineLayouts[number] != null) {
                for (int i = 0; i < items.length; i++) {
                    System.arraycopy(pristineLayouts[number][i], 0, items[i], 0, items[i].length);
                }
            }
        }
    }

    static void drawLayout() {
        drawLayoutAt(0, 0, false);
    }

    /**
     * Draws every item of the current layout moved by (dx, dy).
     */
    private static void drawLayoutAt(int dy, int dx, boolean toBuffer) {
        for (int i = 0; i < layout.length; i++) {
            drawLayerAt(i, dy, dx, toBuffer);
        }
    }

    /**
     * Draws one item of the current layout moved by (dx, dy), on the screen or into the back
     * buffer.
     */
    static void drawLayerAt(int item, int dy, int dx, boolean toBuffer) {
        short[] row = layout[item];
        Graphics g = toBuffer ? bufferGraphics : screenGraphics;
        if (row[0] == 2) {
            GameUtil.drawObjectBox(item, dx, dy, toBuffer);
        } else if (row[6] == 0) {
            return;
        } else if (row[0] == 0) {
            FontData sprite = row[3] >= 0 && row[3] < sprites.length ? sprites[row[3]] : null;
            if (sprite != null) {
                int palette = sprite.paletteIndex;
                sprite.setPalette(row[7] > 0 ? row[7] : 0);
                sprite.drawFrame(g, row[4] + row[5], row[1] + dx, row[2] + dy, 0);
                sprite.setPalette(palette);
            }
        } else if (row[8] >= 0) {
            drawItemString(g, item, null, 0, row[8], 0, row[7], dx, dy);
        }
    }

    /**
     * Draws text id textId, or the first length bytes of bytes, in the box of an item, centred,
     * showing the given page in the palette (-1 keeps the item's palette).
     */
    private static boolean drawItemString(Graphics g, int item, byte[] bytes, int length, int textId, int page, int palette, int dx, int dy) {
        short[] row = layout[item];
        if (palette < 0) {
            palette = row[0] == 1 ? row[7] : 0;
        }
        fonts[0].setPalette(palette);
        int x = row[1] + dx;
        int y = row[2] + dy;
        int anchor = Graphics.HCENTER | Graphics.VCENTER;
        if (bytes == null) {
            return GameUtil.drawText(g, fonts, null, textId, 0, x, y, row[3], row[4], page, anchor);
        }
        currentFontIndex = 0;
        return drawWrappedBytes(g, fonts, palette, null, bytes, 0, length, x, y, row[3], row[4], page, anchor);
    }

    static void setItemVisible(int item, boolean visible) {
        layout[item][6] = (short) (visible ? 1 : 0);
    }

    static void setLayoutItemVisible(int number, int item, boolean visible) {
        screenLayouts[number][item][6] = (short) (visible ? 1 : 0);
    }

    static void setItemPalette(int number, int item, int palette) {
        screenLayouts[number][item][7] = (short) palette;
    }

    static void setItemFrame(int item, int frame) {
        layout[item][4] = (short) frame;
    }

    static void setItemState(int item, int state) {
        layout[item][5] = (short) state;
    }

    static void setItemX(int item, short x) {
        layout[item][1] = x;
    }

    static void setItemY(int item, short y) {
        layout[item][2] = y;
    }

    static void setItemSprite(int number, int item, int slot) {
        screenLayouts[number][item][3] = (short) slot;
    }

    static int itemX(int number, int item) {
        return screenLayouts[number][item][1];
    }

    static int itemY(int number, int item) {
        return screenLayouts[number][item][2];
    }

    /**
     * Width (or sprite slot) of an item; layout -1 is the current one.
     */
    static int itemWidth(int number, int item) {
        return (number < 0 ? layout : screenLayouts[number])[item][3];
    }

    /**
     * Height (or frame) of an item; layout -1 is the current one.
     */
    static int itemHeight(int number, int item) {
        return (number < 0 ? layout : screenLayouts[number])[item][4];
    }

    static int layerFont(int item) {
        return layout[item][0] == 1 && layout[item][5] < fonts.length ? layout[item][5] : 0;
    }

    static void refreshLayout(int number) {
        needsRedraw = true;
    }

    static void setFullRedraw(boolean full) {
        needsRedraw = full;
    }

    static void setBackVisible(boolean visible) {
        backVisible = visible;
    }

    /**
     * Shows a title text at the top of the screen and keeps it as the title prompts open with.
     */
    static void setTitle(int textId) {
        drawTitle(textId, true);
    }

    static void drawTitle(int textId, boolean highlighted) {
        titleId = textId;
        fonts[0].setPalette(highlighted ? 1 : 0);
        GameUtil.drawText(screenGraphics, fonts, null, textId, 0, 0, 4, screenWidth, 20, 0, Graphics.HCENTER | Graphics.VCENTER);
        fonts[0].setPalette(0);
    }

    static void drawLayoutText(int item, int textId, int mode) {
        drawItemString(screenGraphics, item, null, 0, textId, 0, -1, 0, 0);
    }

    static void drawItemBytes(int item, byte[] bytes) {
        drawItemString(screenGraphics, item, bytes, bytes.length, 0, 0, -1, 0, 0);
    }

    static boolean drawTextBox(int item, byte[] bytes, int length, int textId, int dx, int dy, int palette) {
        return drawItemString(screenGraphics, item, bytes, length, textId, 0, palette, dx, dy);
    }

    static boolean drawTextBoxPage(int item, byte[] bytes, int length, int textId, int dx, int dy, int palette, int page) {
        return drawItemString(screenGraphics, item, bytes, length, textId, page, palette, dx, dy);
    }

    static void drawTextPage(int item, byte[] bytes, int page) {
        drawItemString(screenGraphics, item, bytes, bytes.length, 0, page, -1, 0, 0);
    }

    /**
     * Draws a menu row's bytes in its item; mode 1 highlights it.
     */
    static void drawItemText(int item, byte[] bytes, int length, int mode) {
        drawItemString(screenGraphics, item, bytes, length, 0, 0, mode == 1 ? 1 : -1, 0, 0);
    }

    /**
     * Draws a name in an item's box; a name wider than the box scrolls through it. Mode 1 is the
     * selected row.
     */
    static void drawTextObject(int item, byte[] bytes, int length, int textId, int dx, int dy, int mode, int palette, int x) {
        short[] row = layout[item];
        lineCount = 0;
        int width = GameUtil.measureText(fonts[0], bytes, 0, length);
        int left = width > row[3] ? row[1] + row[3] - (int) (menuTime / 40 % (width + row[3])) : row[1] + (row[3] - width >> 1);
        FontData.clipArea(screenGraphics, row[1], row[2], row[3], row[4]);
        fonts[0].setPalette(mode == 1 ? 1 : 0);
        drawBytes(screenGraphics, fonts, null, bytes, 0, length, 0, left, row[2] + (row[4] >> 1), Graphics.LEFT | Graphics.VCENTER);
        FontData.clipArea(screenGraphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws an item's sprite in a given frame with a text over it.
     */
    static void drawItemFrame(int item, int frame, int textId) {
        short[] row = layout[item];
        if (row[0] == 0 && sprites[row[3]] != null) {
            sprites[row[3]].drawFrame(screenGraphics, frame, row[1], row[2], 0);
        }
        GameUtil.drawText(screenGraphics, fonts, null, textId, 0, row[1], row[2], screenWidth - row[1], fonts[0].getHeight(), 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Number of pages text id textId takes in the box of an item of the current layout.
     */
    static int pageCountAt(int item, int textId, int font) {
        return countPages(item, GameUtil.getTextBytes(textId), font);
    }

    static int countPages(int item, byte[] bytes, int font) {
        return GameUtil.layoutText(fonts, null, bytes, 0, bytes.length, 0, layout[item][3], layout[item][4]);
    }

    // ---------------------------------------------------------------- menus
    static int[] menuItemIds = new int[0];
    static int[] menuItemFlags = new int[100];
    static int visibleItemCount;
    static int scrollOffset;
    static int menuFirstLayer;
    static int selectedIndex;
    static boolean selectionActive = true;
    static int hiddenCount;
    static int lastSelection;
    static int[] menuHighlightModes = new int[1];
    static boolean arrowsShown;
    static int noSelection;
    static int[] slotIds = {-1};

    /**
     * Makes ids the current menu, drawn from layout item firstSlot on, rows at a time (-1 for all).
     * The selection stays where it was when the new menu has that entry.
     */
    static void setMenu(int[] ids, int firstSlot, int rows) {
        menuItemIds = ids;
        menuFirstLayer = firstSlot;
        visibleItemCount = rows;
        if (selectedIndex >= ids.length) {
            selectedIndex = 0;
        }
        scrollOffset = 0;
        GameUtil.clearMenuFlags();
        GameUtil.updateScrollWindow();
    }

    static void setMenuItemFlag(int[] ids, int id, int itemFlags) {
        int[] list = ids == null ? menuItemIds : ids;
        for (int i = 0; i < list.length; i++) {
            if (list[i] == id) {
                menuItemFlags[i] = itemFlags;
            }
        }
    }

    /**
     * Moves the selection with the direction keys, over hidden items, and keeps it in the visible
     * window. Returns the selected id on confirm, -1 on back and 0 otherwise.
     */
    static int handleMenuInput() {
        int keys = keyState | repeatKeyState;
        int step = (keys & 0x1414) != 0 ? -1 : (keys & 0x2940) != 0 ? 1 : 0;
        if (step != 0 && menuItemIds.length > 0) {
            int index = selectedIndex;
            do {
                index = (index + step + menuItemIds.length) % menuItemIds.length;
            } while ((menuItemFlags[index] & 1) != 0 && index != selectedIndex);
            selectedIndex = index;
            GameUtil.updateScrollWindow();
            needsRedraw = true;
            keyTimer = repeatKeyState != 0 ? REPEAT_DELAY - 100 : keyTimer;
            return 0;
        }
        if ((keyState & 0xc020) != 0 && menuItemIds.length > 0 && (menuItemFlags[selectedIndex] & 1) == 0) {
            return menuItemIds[selectedIndex];
        }
        if ((keyState & 0x10000) != 0) {
            return -1;
        }
        return 0;
    }

    static void beginScrollArrows(int up, int down, int mode) {
        resetScrollArrows(currentLayout, up, down, mode);
    }

    static void endScrollArrows(int up, int down, int mode) {
        GameUtil.updateArrows(currentLayout, up, down, mode);
    }

    /**
     * Puts the two arrow items of a layout back to their resting state.
     */
    static void resetScrollArrows(int number, int up, int down, int mode) {
        screenLayouts[number][up][5] = 0;
        screenLayouts[number][down][5] = 0;
    }

    // ---------------------------------------------------------------- texts
    static byte[] resourceData;
    static int readPos;
    static int segmentCount;
    static int[] segmentOffsets;
    static byte[] streamBytes;
    static int streamPos;
    static byte[] textTableBytes;
    static int[] textTableOffsets;
    static String[] languageCodes = {"EN"};
    static int languageIndex;
    static FontData[] fonts = new FontData[1];
    static byte[] textBufferBytes = new byte[1024];
    static int bufferLength;
    static int[] textParams = new int[8];
    static byte[] numberChars = new byte[24];
    static int wrappedPageCount;
    static int lineCount;
    static int lastLayoutId;
    static byte currentFontIndex;
    static int lineSpacing;
    static byte textPalette;
    static byte textParamIndex;
    static int textOffset;
    static int[] lineEnds = new int[256];
    static int[] lineWidths = new int[256];
    static byte[] lineFonts = new byte[256];
    static int[] pageStarts = new int[64];
    static int[] pageFirstLines = new int[64];
    static int[] pageHeights = new int[64];
    static int[] pageWidths = new int[64];
    static byte[] pageFonts = new byte[64];
    static byte[] pageParamIndexes = new byte[64];
    static byte[] pagePalettes = new byte[64];
    static int messageHeight;
    static boolean messageSticky;
    static boolean messageBlink;
    static int leftSoftKey = -1;
    static boolean softKeysVisible = true;
    static boolean softKeysHidden;
    static byte[] playerNameBytes = new byte[0];
    static int playerNameLength;

    /**
     * Starts the text buffer with text id textId.
     */
    static void beginText(int textId) {
        bufferLength = 0;
        appendText(textId);
    }

    /**
     * Appends text id textId to the text buffer and returns a copy of the buffer.
     */
    static byte[] appendText(int textId) {
        appendBytesRange(textTableBytes, GameUtil.getTextOffset(textId), GameUtil.getTextLength(textId));
        return GameUtil.copyBuffer();
    }

    static void appendBytes(byte[] bytes) {
        appendBytesRange(bytes, 0, bytes.length);
    }

    static void appendBytesRange(byte[] bytes, int offset, int length) {
        if (bufferLength + length > textBufferBytes.length) {
            byte[] grown = new byte[(bufferLength + length) * 2];
            System.arraycopy(textBufferBytes, 0, grown, 0, bufferLength);
            textBufferBytes = grown;
        }
        System.arraycopy(bytes, offset, textBufferBytes, bufferLength, length);
        bufferLength += length;
    }

    /**
     * A number with its thousands separators, as bytes.
     */
    static byte[] formatValue(int value) {
        byte[] bytes = new byte[GameUtil.formatThousands(value)];
        System.arraycopy(numberChars, 0, bytes, 0, bytes.length);
        return bytes;
    }

    static int bytesWidth(FontData font, byte[] bytes) {
        GameCanvas.lineCount = 0;
        return GameUtil.measureText(font, bytes, 0, bytes.length);
    }

    /**
     * Draws one line of bytes anchored at (x, y) with the Graphics anchor bits.
     */
    static void drawBytes(Graphics g, FontData[] fontList, FontData font, byte[] bytes, int offset, int length, int fontIndex, int x, int y, int anchor) {
        FontData usedFont = fontList[fontIndex < fontList.length ? fontIndex : 0];
        lineCount = 0;
        int width = GameUtil.measureText(usedFont, bytes, offset, length);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= usedFont.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= usedFont.getHeight();
        }
        textParamIndex = 0;
        drawLine(g, fontList, bytes, offset, offset + length, x, y, (byte) fontIndex, (byte) usedFont.paletteIndex);
    }

    /**
     * Lays out bytes into lines no wider than width and pages no taller than height, and draws
     * page page inside the box at (x, y): lines are placed by the horizontal anchor bits and the
     * page by the vertical ones. Bytes of the text table continue the layout GameUtil.drawText or
     * getPageHeight began; any other bytes are laid out afresh. Returns true while more pages
     * follow.
     */
    static boolean drawWrappedBytes(Graphics g, FontData[] fontList, int palette, FontData font, byte[] bytes, int offset, int length, int x, int y, int width, int height, int page, int anchor) {
        if (bytes != textTableBytes) {
            wrappedPageCount = 0;
            lineCount = 0;
            lastLayoutId = 0;
            textPalette = 0;
            textParamIndex = 0;
            lineSpacing = fontList[0].lineSpacing;
        }
        if (page >= wrappedPageCount) {
            int start = wrappedPageCount != 0 ? lineEnds[pageFirstLines[wrappedPageCount]] + 1 : offset;
            GameUtil.wrapText(fontList, bytes, start, wrappedPageCount != 0 ? offset + length - start : length, width, height, page);
        }
        if (page >= wrappedPageCount) {
            return false;
        }
        byte fontIndex = pageFonts[page];
        byte pagePalette = palette >= 0 ? (byte) palette : (byte) fontList[fontIndex].paletteIndex;
        if (pagePalettes[page] != 0) {
            pagePalette = pagePalettes[page];
        }
        textParamIndex = pageParamIndexes[page];
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top += height - pageHeights[page] >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top += height - pageHeights[page];
        }
        int lineStart = page == 0 ? offset : pageStarts[page];
        for (int line = pageFirstLines[page]; line < pageFirstLines[page + 1] && line <= lineCount; line++) {
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX += width - lineWidths[line] >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX += width - lineWidths[line];
            }
            int end = lineEnds[line] < offset + length ? lineEnds[line] : offset + length;
            int fontAndPalette = drawLine(g, fontList, bytes, lineStart, end, lineX, top, fontIndex, pagePalette);
            fontIndex = (byte) (fontAndPalette >> 8);
            pagePalette = (byte) fontAndPalette;
            top += (fontList[lineFonts[line]].lineHeights[0] & 0xff) + lineSpacing;
            lineStart = lineEnds[line] + 1;
        }
        return page + 1 < wrappedPageCount && pageStarts[page + 1] < offset + length;
    }

    /**
     * Draws the bytes [start, end) from (x, y), carrying out the format codes: %n numbers, %f font,
     * %p palette, %% a percent sign; other codes draw nothing. Returns the font and palette in
     * force at the end, as font << 8 | palette.
     */
    private static int drawLine(Graphics g, FontData[] fontList, byte[] bytes, int start, int end, int x, int y, byte fontIndex, byte palette) {
        for (int i = start; i < end; i += GameUtil.utf8ExtraBytes(bytes, i) + 1) {
            int character = GameUtil.readUtf8Char(bytes, i);
            FontData font = fontList[fontIndex];
            if (character == '%' && i + 1 < end) {
                i++;
                while (i < end && bytes[i] >= '0' && bytes[i] <= '9') {
                    i++;
                }
                int code = i < end ? bytes[i] : 0;
                if (code == 'n') {
                    int count = GameUtil.formatThousands(textParams[textParamIndex++]);
                    for (int k = 0; k < count; k++) {
                        x += drawGlyph(g, font, numberChars[k], x, y, palette);
                    }
                } else if ((code == 'f' || code == 'p') && i + 1 < end) {
                    int value = bytes[++i] - '0';
                    if (code == 'f' && value < fontList.length) {
                        fontIndex = (byte) value;
                    } else if (code == 'p') {
                        palette = (byte) value;
                    }
                } else if (code == '%') {
                    x += drawGlyph(g, font, '%', x, y, palette);
                } else if (code == 'i') {
                    if (i + 1 < end && bytes[i + 1] >= '0' && bytes[i + 1] <= '9') {
                        while (i + 1 < end && bytes[i + 1] >= '0' && bytes[i + 1] <= '9') {
                            i++;
                        }
                    } else {
                        textParamIndex++;
                    }
                }
            } else if (character == '\\' && i + 1 < end && bytes[i + 1] == 'n') {
                i++;
            } else if (character == ' ') {
                x += (font.spaceWidths[0] & 0xff) + font.charSpacing[1];
            } else if (character > ' ') {
                x += drawGlyph(g, font, character, x, y, palette);
            }
        }
        return fontIndex << 8 | palette & 0xff;
    }

    private static int drawGlyph(Graphics g, FontData font, int character, int x, int y, byte palette) {
        int glyph = FontData.charToGlyph(character) & 0xff;
        int previousPalette = font.paletteIndex;
        font.setPalette(palette);
        font.drawFrame(g, glyph, x, y, 0);
        font.setPalette(previousPalette);
        return GameUtil.getGlyphWidth(font, glyph) - GameUtil.getGlyphLeft(font, glyph) + font.charSpacing[1];
    }

    /**
     * Soft-key labels: text left at the left edge and text right at the right edge, at height y;
     * -1 shows no label.
     */
    static void drawSoftKeyLabels(int left, int right, int y) {
        fonts[0].setPalette(0);
        if (left >= 0) {
            GameUtil.drawText(screenGraphics, fonts, null, left, 0, 2, y, screenWidth >> 1, fonts[0].getHeight(), 0, Graphics.LEFT | Graphics.TOP);
        }
        if (right >= 0) {
            GameUtil.drawText(screenGraphics, fonts, null, right, 0, screenWidth >> 1, y, (screenWidth >> 1) - 2, fonts[0].getHeight(), 0, Graphics.RIGHT | Graphics.TOP);
        }
    }

    // ---------------------------------------------------------------- prompts, notices and banners
    static int promptType;
    static int promptTitle;
    static int promptText;
    static int promptTargetScreen;
    static int promptMessageValue;
    static boolean resetPromptSelection;
    static int blinkCounter;
    static int pageCount;
    static boolean hasNextPage;
    static int pendingBoxId;
    static int pendingBoxCount;
    static int pendingBoxScreen;
    static int pendingBoxMode;
    static boolean restorePending;
    static int noticeCount;
    static int[] noticeTimes = new int[8];
    static byte[][] noticeTexts = new byte[8][];
    static int[] noticeCloseModes = new int[8];
    static int[] noticeStyles = new int[8];
    static int[] noticeValues = new int[8];
    static long bubbleTime = -1L;
    static int bubbleLines;
    static int bubbleLeftFrame;
    static int bubbleRightFrame;
    static int bubbleMiddleFrame;
    static byte[] bubbleLine1;
    static byte[] bubbleLine2;
    static int bubbleTextWidth;
    static int bubbleMiddleWidth;
    static int bubbleEdgeWidth;
    static int bubbleMiddleCount;
    static int bubbleWidth;
    static int bubbleHeight;
    static int bubbleX;
    static int bubbleY;
    static int bubbleLine1X;
    static int bubbleLine1Y;
    static int bubbleLine2X;
    static int bubbleLine2Y;
    static boolean skipAllowed;
    static boolean soundMuted;
    static boolean hasBonus;
    static int fadeTimer;
    static int pendingEvent;
    static int timerPhase;
    static int timerStep;
    static int shotMessageId = -1;
    static int fallbackScreenId = -1;
    static boolean scoreBannerVisible;
    static boolean resultBannerVisible;
    static int bannerValue;
    static int bannerColor;
    static boolean bannerExtra;
    static int bannerText = -1;
    static int bannerTime;

    /**
     * Opens the two-button prompt 60: text is its question, target the screen it returns to, type
     * what its first button does (see ScreenController.runPrompt); the title stays the caller's.
     * The caller's layout and soft key are not needed, as the prompt has its own layout. Over a
     * match the prompt shows the field behind it and switches through changeScreen.
     */
    static void openDialog(int text, int count, int target, int type, int callerLayout, int softKey) {
        promptText = text;
        promptTitle = titleId;
        pendingBoxCount = count;
        promptTargetScreen = target;
        promptType = type;
        promptMessageValue = purchaseCost;
        overlayMode = firstHero != null ? 1 : 0;
        if (overlayMode == 1) {
            changeScreen(60);
        } else {
            GameUtil.startStage(60);
        }
    }

    /**
     * Queues a prompt to open over the match through screen 380 once the current shot is over.
     */
    static void openPromptAndReturn(int textId, int count, int targetScreen, int promptMode, boolean unused) {
        pendingBoxId = textId;
        pendingBoxCount = count;
        pendingBoxScreen = targetScreen;
        pendingBoxMode = promptMode;
        savedScreen = currentScreen;
        savedStepState = stepState;
        savedLayout = layout;
        changeScreen(380);
    }

    /**
     * Adds a notice to the queue drawn over the match: text textId with number value, style 0 or 1
     * a short notice, any other a framed one; noticeCloseModes 1 and 2 wait for a key, others go
     * after time.
     */
    static void queueNotice(int textId, byte[] text, int style, int value) {
        if (noticeCount >= noticeCloseModes.length) {
            return;
        }
        noticeTexts[noticeCount] = text != null ? text : GameUtil.getTextBytes(textId);
        noticeCloseModes[noticeCount] = style >= 2 ? 1 : 0;
        noticeStyles[noticeCount] = style;
        noticeValues[noticeCount] = value;
        noticeTimes[noticeCount] = 2000;
        noticeCount++;
    }

    /**
     * Counts the notice on show and the banners down by the frame time.
     */
    static void tickNotices() {
        if (noticeCount > 0 && noticeCloseModes[0] == 0) {
            noticeTimes[0] -= frameDelta;
            if (noticeTimes[0] <= 0) {
                ScreenController.removeNotice(0);
            }
        }
        if (bannerTime > 0) {
            bannerTime -= frameDelta;
            if (bannerTime <= 0) {
                scoreBannerVisible = false;
                resultBannerVisible = false;
            }
        }
    }

    /**
     * Shows banner text textId over the match for two seconds: kind 2 is the result banner, any
     * other the score banner; value is its number.
     */
    static void showBanner(int kind, int textId, int value) {
        bannerText = textId;
        bannerValue = value;
        bannerExtra = value >= 0;
        resultBannerVisible = kind == 2;
        scoreBannerVisible = kind != 2;
        bannerTime = 2000;
    }

    static void drawBannerText(int item, int palette, byte[] bytes, int length, int value, int dy, int dx, int page, int colour) {
        Effects.setNumber(0, value);
        drawItemString(screenGraphics, item, bytes, length, bannerText, 0, palette, dx, dy);
    }

    // ---------------------------------------------------------------- the record store
    private static String recordStoreName;

    /**
     * Reads record id of a record store, or null when it has none. The store is remembered for
     * saveRecord.
     */
    static byte[] loadRecord(int id, String storeName) {
        recordStoreName = storeName;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            return id <= store.getNextRecordID() - 1 ? store.getRecord(id) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Writes record id of the store loadRecord opened, adding empty records up to it when needed.
     */
    static void saveRecord(int id, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            while (store.getNextRecordID() <= id) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    static boolean hasSavedGame() {
        return characterChosen;
    }

    // ---------------------------------------------------------------- sprites
    static FontData[] sprites = new FontData[122];
    static FontData splashSprite;
    static Dialog splashAnimation;
    static FontData fieldSprites;
    static FontData playerSprites;
    static FontData opponentSprites;
    static FontData ballSprites;
    static FontData shadowSprites;
    static FontData extraSprites;
    static FontData bubbleSprites;
    static FontData crowdSprites;
    static FontData overlaySprites;
    static FontData sharedPalette;
    static Dialog crowdAnimation;
    static Dialog overlayAnimation;
    static int activeEffect;
    static Object objectPool;
    static Object effectList;
    static Object hitList;
    static Object scoreList;
    static Object targetList;
    static Object pathList;
    static Object aiController;
    static Object replayData;
    static Object trailPoints;

    static void collectGarbage() {
        System.gc();
    }

    /**
     * Lets other threads run during a long load.
     */
    static void keepAlive() {
        Thread.yield();
    }

    static boolean checkReady() {
        return initialized;
    }

    // ---------------------------------------------------------------- settings and sound
    static boolean soundEnabled = true;
    static boolean aimGuideEnabled = true;
    static boolean musicOn = true;
    static boolean sfxOn = true;
    static int savedMusic = 1;
    static int savedSfx = 1;
    static boolean soundChanged;
    static boolean musicPlaying;
    static Player musicPlayer;
    static int stageMusic;
    static boolean trainingExitPending;
    static boolean introSoundPending;
    static boolean introMusicPending;
    static boolean startupAccepted;
    static boolean loadingShown;
    static boolean helpPending;
    static boolean helpVisible;
    static boolean cheatsEnabled;
    static int cheatMessage;
    static int cheatMessageTime;
    static int cheatKeyStep;
    /** The key sequence that enables the cheats: #, *, #, *, 0. */
    static int[] cheatKeySequence = {0x80000, 0x40000, 0x80000, 0x40000, 1};
    static boolean debugLabels;
    static boolean premiumEnabled;
    static boolean shopPurchaseEnabled = true;
    static boolean shopInputEnabled = true;
    static boolean purchaseAvailable;
    static boolean purchaseFailed;
    static int purchaseCost;

    // ---------------------------------------------------------------- progress
    static int coins;
    static int points;
    static int premiumBalance;
    static int playerLevel;
    static boolean characterChosen;
    static int playerCharacter;
    static boolean[] characterUnlocked = new boolean[11];
    static boolean[] stageUnlocked = new boolean[10];
    static boolean[] medals = new boolean[30];
    static boolean finalStageUnlocked;
    static int[][] challengeStates = new int[4][8];
    static int achievementMask;
    static int pendingFlags;
    static int drillCompletedMask;
    static int ownedItemMask;
    static byte[] equippedItems = new byte[3];
    static int equippedPower;
    static int equippedBonus;
    static int equippedExtra;
    static int[] consumableCounts = new int[3];
    static int[] leaderboardScores = new int[3];
    static int[] achievementPercent = new int[1];

    /**
     * Points give the player's level, one level for every 500 points up to level 9.
     */
    static void recalcStats() {
        playerLevel = points / 500 < 9 ? points / 500 : 9;
    }

    /**
     * A career win earns the medal of the game type played on the stage.
     */
    static void updateMedals() {
        medals[stageIndex * 3 + lastSelection] = true;
        Effects.saveProgress();
    }

    /**
     * Connects to the online platform and sends the player's score.
     */
    static void connectOnline() {
        if (Platform.connect()) {
            openDialog(12, 1, 440, 8, 15, 19);
        }
    }

    // ---------------------------------------------------------------- the modes around a match
    static int subMode;
    static int ruleSet;
    static int selectedMode;
    static int stageIndex;
    static int arenaIndex;
    static int opponentCharacter;
    static int versusPlayer;
    static int versusOpponent;
    static int teamIndex;
    static int hubEntryIndex;
    static int storyPage;
    static int storyPageCount;
    static int infoTopic;
    static int infoTitle;
    static int infoText;
    static int pageIndex;
    static int tutorialPage;
    static boolean fromInfoScreen;
    static int challengeCategory;
    static int challengeRowToBuy;
    static int challengeIndex;
    static int shotsLeft;
    static boolean missionActive;
    static int practiceDrill;
    static boolean drillStarted;
    static boolean drillAborted;
    static int tournamentRound;
    static int tournamentBase;
    static int tournamentPrize;
    static int tournamentScore;
    static int playerBracketSlot;
    static boolean bracketPending;
    static int revealIndex;
    static int revealTimer;
    static boolean pendingVersusReturn;
    static int matchCounter;
    static boolean confirmPending;
    static int shopCategory;
    static int shopItemIndex;
    static int shopScrollTop;
    static int shopPageOffset;
    static int highlightedCategory;
    static int shopCategoryCount = 5;
    static int achievementPage;
    static int achievementDescBase;
    static int unlockedCharacter;
    static int unlockPage;
    static int unlockPageCount;
    static boolean onlineConfirmed;
    static int selectionTimer;
    static int scrollTarget;
    static int scrollPosition;
    static int scrollOffsetX;
    static int scrollSpeed;
    static int creditsPage;
    static int[] creditsPageStart = new int[96];
    static int[] creditsPageShift = new int[96];
    static int creditsHeight;
    static int creditsTop;
    static int creditsWidth;
    static int creditsLineGap;
    static int creditsLineHeight;
    static int creditsUsedHeight;
    static String creditsTitle = "";
    static String appVersion = "";
    static int sidePanelState;
    static int tossState;
    static int tossGuess;
    static int tossStartTick;
    static boolean continuePrompt;
    static boolean continueAccepted;
    static boolean rematchPrompt;
    static int betValue;
    static int betArrowState;
    static int committedBet;
    static int coinsBefore;
    static boolean betShown;
    static int betReward;
    static int rewardStage;
    static boolean rewardsSuppressed;
    static int coinRewardHits;
    static int coinRewardPerfects;
    static int coinRewardStrikes;
    static int coinRewardSpecials;
    static int coinRewardCombos;
    static int coinRewardStage;
    static int coinRewardTotal;
    static int pointRewardHits;
    static int pointRewardPerfects;
    static int pointRewardCombos;
    static int pointRewardStrikes;
    static int pointRewardSpecials;
    static int pointRewardStage;
    static int pointRewardTotal;
    static int pickIndex;
    static boolean firstToggleOn;
    static boolean secondToggleOn;
    static boolean thirdToggleOn;
    static boolean fourthToggleOn;

    /**
     * The playable character after (or before) character in id order, wrapping: characters 0 to
     * 9 that are unlocked or among the three the career starts with.
     */
    static int characterAfter(int character) {
        return nextUnlocked(character, 1);
    }

    static int characterBefore(int character) {
        return nextUnlocked(character, -1);
    }

    private static int nextUnlocked(int character, int step) {
        for (int i = 1; i <= 10; i++) {
            int next = (character + step * i + 20) % 10;
            if (characterUnlocked[next] || GameUtil.containsValue(teamCharacters, 3, next)) {
                return next;
            }
        }
        return character;
    }

    /**
     * A random character from 0 to 9 other than except.
     */
    static int randomCharacter(int except) {
        int character;
        do {
            character = FixedMath.randomRange(0, 10);
        } while (character == except);
        return character;
    }

    // ---------------------------------------------------------------- data tables
    static int[] startupMenuIds = {18, 19};
    static int[] promptMenuIds = {18, 19};
    static int[] optionsMenuIds = {5, 7, 8, 38, 42, 748};
    static int[] topMenuIds = {500, 501, 502, 503, 504, 505};
    static int[] gameTypeMenuIds = {43, 44, 45, 46, 47};
    static int[][] stageGameTypeMenuIds = {{43, 44, 45}, {43, 45, 46}, {44, 45, 46}, {43, 44, 46}, {43, 44, 45}, {44, 45, 46}, {43, 45, 46}};
    static int[] helpMenuIds = {55, 56, 57, 60};
    static int[] practiceMenuIds = {61, 62, 63, 64};
    static int[] pauseMenuIds = {169, 170, 171, 172, 39, 174};
    static int[] cheatMenuIds = {177, 178, 179, 180, 181, 437, 438, 667};
    static int[] coinTossMenuIds = {29, 28};
    static int[] continueMenuIds = {26, 27, 671};
    static int[] rematchMenuIds = {18, 19, 671};
    static int[] modeMenuIds = {40, 67, 68, 69, 70};
    static int[] challengeCategoryMenuIds = {97, 98, 99, 100};
    static int[] firstCategoryChallengeIds = {102, 103, 104, 105, 106, 107, 108, 109};
    static int[] secondCategoryChallengeIds = {110, 111, 112, 113, 114, 115, 116, 117};
    static int[] thirdCategoryChallengeIds = {118, 119, 120, 121, 122, 123, 124, 125};
    static int[] fourthCategoryChallengeIds = {126, 127, 128, 129, 130, 131, 132, 134};
    static int[] achievementMenuIds = new int[30];
    static int[] storePackIds = {1, 2, 3};
    /**
     * Shop items per category: [0] currency (0 coins, 1 premium), [1] price, [2] level needed,
     * [3] value (power or points percent, guide level), [4] name text. Categories: 0 cues, 1 point
     * bonus, 2 aim guides, 3 consumables. shopItemsB has premium-only items for when billing works.
     */
    static int[][][] shopItemsA = {
        {{0, 300, 0, 10, 402}, {0, 800, 2, 20, 403}, {0, 1500, 4, 30, 404}, {0, 2500, 6, 40, 405}},
        {{0, 400, 0, 10, 406}, {0, 1000, 2, 20, 407}, {0, 2000, 4, 30, 408}, {0, 3000, 6, 50, 409}},
        {{0, 500, 1, 1, 410}, {0, 1200, 3, 2, 411}},
        {{0, 100, 0, 0, 396}, {0, 150, 0, 0, 397}, {0, 200, 1, 0, 398}}};
    static int[][][] shopItemsB = {
        {{0, 300, 0, 10, 402}, {0, 800, 2, 20, 403}, {0, 1500, 4, 30, 404}, {1, 50, 0, 40, 405}},
        {{0, 400, 0, 10, 406}, {0, 1000, 2, 20, 407}, {0, 2000, 4, 30, 408}, {1, 60, 0, 50, 409}},
        {{0, 500, 1, 1, 410}, {1, 40, 0, 2, 411}},
        {{0, 100, 0, 0, 396}, {0, 150, 0, 0, 397}, {1, 10, 0, 0, 398}}};
    static int[][][] shopItems = shopItemsA;
    static short[] challengePrices = {20, 40};
    static int[] stageUnlockCosts = {20, 30, 40, 50, 60, 70, 80};
    static int[] minBets = {50, 100, 150, 200, 250, 300, 400, 500, 600, 100};
    static int[] maxBets = {200, 300, 400, 600, 800, 1000, 1200, 1500, 2000, 300};
    static int[] stageCoinRewards = {100, 150, 200, 250, 300, 400, 500};
    static int[] stagePointRewards = {50, 75, 100, 125, 150, 200, 250};
    static int[] teamCharacters = {1, 5, 8, 2, 3, 4, 6, 7};
    static boolean[] characterTeamFlags = {false, true, false, true, false, true, false, true, false, true, false};
    static int[] characterRatings = {40, 45, 50, 55, 60, 65, 70, 75};
    static int[] characterRatingIndex = {7, 0, 1, 2, 3, 4, 5, 6, 6, 7};
    /** Arena of each character. */
    static int[] characterArenas = {0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 3};
    /** Career opponent of each stage, read at stage + 1. */
    static int[] stageOpponents = {0, 1, 2, 3, 4, 6, 7, 8, 9, 0};
    static int[] firstRoundBracket = new int[8];
    static int[] secondRoundBracket = new int[4];
    static int[] thirdRoundBracket = new int[2];
    static int[] finalBracket = new int[1];
    static int[][] bracketRounds = {firstRoundBracket, secondRoundBracket, thirdRoundBracket, finalBracket};
    /** Help topic 55, two entries a page: {item, frame, text item, text, 1 for a state}. */
    static int[][] tutorialSteps = {
        {13, 0, 11, 447, 0}, {14, 1, 12, 448, 0}, {13, 2, 11, 449, 0}, {14, 3, 12, 450, 0},
        {13, 4, 11, 451, 0}, {14, 5, 12, 452, 0}, {13, 6, 11, 453, 0}, {14, 7, 12, 454, 0},
        {13, 8, 11, 455, 0}, {14, 9, 12, 456, 0}, {13, 10, 11, 457, 0}, {14, 11, 12, 458, 0},
        {13, 12, 11, 459, 0}, {14, 13, 12, 460, 0}, {13, 14, 11, 461, 0}, {14, 15, 12, 462, 0},
        {13, 16, 11, 463, 0}, {-1, 0, 12, 464, 0}};
    static int[] pageIndicatorFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    static int[] coinFaces = {0, 1};
    static int[] specialChallenges = {5, 13, 21};
    static int[] iconWidths = {12};

    // ---------------------------------------------------------------- the match
    /** Screen position of table point (0, 0). */
    static final int TABLE_X = 62;
    static final int TABLE_Y = 40;
    /** Foot spot, head spot and the baulk line, Q14 table units. */
    static final int SPOT_X = 950272;
    static final int FOOT_Y = -983040;
    static final int HEAD_Y = -2408448;
    static Hero firstHero;
    static Hero[] heroTable = new Hero[16];
    static Hero[] pockets = new Hero[6];
    /** Left, right, top and bottom cushion. */
    static Hero[] cushions = new Hero[4];
    /** Foot spot, head spot and a point on the baulk line. */
    static Hero[] anchors;
    static Hero cueBall;
    static Hero playerHero;
    static Hero ball;
    static int[] aimVector = {0, 0x4000};
    static int cameraX;
    static int cameraY;
    static int cameraBaseY;
    static boolean placingCueBall;
    static int cueMoveStep = 0x8000;
    static boolean baulkPlacement;
    static boolean pointerDragging;
    static int dragX;
    static int dragY;
    static int groupBallMask;
    static int exitedMask;
    static boolean cueBallOut;
    static boolean dirtyFlag;
    static boolean awaitingShot;
    static boolean ballLeftTable;
    static boolean inputEnabled;
    static boolean guideVisible;
    static int guideLevel;
    static boolean ballVisible;
    static boolean courtVisible;
    static boolean targetsVisible;
    static boolean crowdVisible;
    static boolean messageVisible;
    static boolean staticBackground;
    static boolean backgroundCached;
    static boolean pendingTutorial;
    static boolean coinTossPending;
    static boolean replayMode;
    static boolean demoMode;
    static int matchOutcome;
    static int matchFlags;
    static int[] matchStats = new int[5];
    static int[] matchCharacters = new int[2];
    static int[] sideControllers = {-1, 0};
    static int currentSide;
    static int nextSide;
    static int ballPower;
    static int powerLevel;
    static Object[][] shotPathNodes = new Object[400][5];
    static int shotPathNodeCount;
    static int[] shotCandidates = new int[3 * 200];
    static int shotCandidateCount;
    /** The contacts of a shot, as GameCanvas.logContact logs them. */
    static int pairCount;
    static Hero[] pairFirst = new Hero[256];
    static Hero[] pairSecond = new Hero[256];
    /**
     * Computer strength rows, 14 values each: [2] power scale and [5] power noise (Q14), [6] the
     * lowest shot score it plays, [7] aim noise (angle units), the rest unused.
     */
    static int[] levelStats = {
        0, 0, 0x3800, 0, 0, 0x1800, 3000, 48, 0, 0, 0, 0, 0, 0,
        0, 0, 0x3c00, 0, 0, 0x1000, 2000, 24, 0, 0, 0, 0, 0, 0,
        0, 0, 0x4000, 0, 0, 0x0800, 1200, 10, 0, 0, 0, 0, 0, 0,
        0, 0, 0x4000, 0, 0, 0x0400, 600, 3, 0, 0, 0, 0, 0, 0};
    static int[] sideStrengths = new int[2];
    static int currentLevel;
    /**
     * Ball set-ups, rows of six values: ball id, x and -y in table units, and for a drill or a
     * challenge the balls to pot ([3] of the first row) and the shots allowed ([4] of the first
     * row). Sets 0 and 1 are the triangle and diamond racks, 2 to 5 the drills, 6 to 9 the
     * challenges.
     */
    static int[][] ballSetups = {
        {1, 58, 60, 0, 0, 0, 9, 54, 54, 0, 0, 0, 2, 61, 54, 0, 0, 0, 10, 51, 48, 0, 0, 0, 8, 58, 48, 0, 0, 0,
            3, 65, 48, 0, 0, 0, 11, 47, 42, 0, 0, 0, 4, 54, 42, 0, 0, 0, 12, 61, 42, 0, 0, 0, 5, 68, 42, 0, 0, 0,
            6, 44, 36, 0, 0, 0, 13, 51, 36, 0, 0, 0, 7, 58, 36, 0, 0, 0, 14, 65, 36, 0, 0, 0, 15, 72, 36, 0, 0, 0},
        {1, 58, 60, 0, 0, 0, 2, 54, 54, 0, 0, 0, 3, 61, 54, 0, 0, 0, 4, 51, 48, 0, 0, 0, 9, 58, 48, 0, 0, 0,
            5, 65, 48, 0, 0, 0, 6, 54, 42, 0, 0, 0, 7, 61, 42, 0, 0, 0, 8, 58, 36, 0, 0, 0},
        {0, 58, 150, 1, 3, 0, 1, 58, 60, 0, 0, 0},
        {0, 40, 140, 1, 3, 0, 1, 30, 50, 0, 0, 0},
        {0, 58, 150, 2, 5, 0, 1, 30, 40, 0, 0, 0, 2, 86, 40, 0, 0, 0},
        {0, 58, 120, 3, 6, 0, 1, 20, 30, 0, 0, 0, 2, 96, 30, 0, 0, 0, 3, 58, 100, 0, 0, 0},
        {0, 58, 150, 2, 3, 0, 1, 30, 40, 0, 0, 0, 2, 86, 40, 0, 0, 0},
        {0, 58, 150, 3, 4, 0, 1, 22, 30, 0, 0, 0, 2, 94, 30, 0, 0, 0, 3, 58, 60, 0, 0, 0},
        {0, 30, 160, 3, 3, 0, 1, 20, 100, 0, 0, 0, 2, 96, 100, 0, 0, 0, 3, 58, 30, 0, 0, 0},
        {0, 58, 170, 4, 5, 0, 1, 24, 24, 0, 0, 0, 2, 92, 24, 0, 0, 0, 3, 24, 180, 0, 0, 0, 4, 92, 180, 0, 0, 0}};
    static int ballSetupIndex;
    static int rowIndex;
    /** Challenge rows: {ball set-up, opponent-free, goal text, shots}. */
    static int[][] challengeData = new int[32][];
    /** 8-ball groups by side: 0 open, 1 balls 1 to 7, 2 balls 9 to 15. */
    static int[] groups = new int[2];
    /** Balls each side has put in its own pocket, for rule set 5. */
    static int[] pocketScores = new int[2];
    static boolean ballInHand;
    static boolean breakShot;
    /** Shot power, percent. */
    static int shotPower = 60;
    static int shotClock;
    static boolean clockOff;
    static int screenTimer;
    static boolean rematchWanted;
    /** What the judge decided for the last shot, applied by ScreenController.finishShot. */
    static int judgedWinner = -1;
    static int judgedGroup;
    static int judgedOwnPots;
    static int judgedOtherPots;
    static boolean judgedFoul;
    /** Balls (one bit each) that go back on the table after the shot. */
    static int judgedRespots;
    static int lowestBallBefore;
    /** Before the shot: the shooter's group balls left, the balls in baulk, and whether all are. */
    static int groupLeftBefore;
    static int baulkBefore;
    static boolean allInBaulkBefore;

    static {
        for (int i = 0; i < shotPathNodes.length; i++) {
            shotPathNodes[i] = new Object[5];
        }
        for (int i = 0; i < 32; i++) {
            challengeData[i] = new int[]{6 + i % 4, i / 8, 102 + i, 3 + i % 4 + (i / 8 == 3 ? 0 : 2)};
        }
    }

    static int screenX(int x) {
        return TABLE_X + (x >> 14);
    }

    static int screenY(int y) {
        return TABLE_Y + (-y >> 14) - cameraY;
    }

    static int pointerToWorldX(int x) {
        return x - TABLE_X << 14;
    }

    static int pointerToWorldY(int y) {
        return -(y - TABLE_Y + cameraY << 14);
    }

    /**
     * Builds the table: the cue ball and the fifteen balls, the six pockets and the four cushions,
     * linked cue ball first, and the sprites of the balls.
     */
    static void buildTable() {
        Hero last = null;
        int[][] pocketPlaces = {{12, 16, 7}, {104, 16, 7}, {10, 104, 6}, {106, 104, 6}, {12, 191, 7}, {104, 191, 7}};
        int[][] cushionPlaces = {{12, 104}, {104, 104}, {58, 16}, {58, 191}};
        for (int i = 0; i < 26; i++) {
            Hero hero;
            if (i < 16) {
                hero = new Hero(i, Hero.BALL, 0, 0);
                hero.probe = new Hero(i, 0, 0, 0);
                hero.sprite = new Dialog(ballSprites, 0, 0);
                hero.sprite.frame = i;
                hero.sprite.flags = 0x100000;
                heroTable[i] = hero;
            } else if (i < 22) {
                int[] place = pocketPlaces[i - 16];
                hero = new Hero(i, Hero.POCKET, place[0] << 14, -place[1] << 14);
                hero.radius = place[2] << 14;
                pockets[i - 16] = hero;
            } else {
                int[] place = cushionPlaces[i - 22];
                hero = new Hero(i, Hero.CUSHION, place[0] << 14, -place[1] << 14);
                cushions[i - 22] = hero;
            }
            if (last == null) {
                firstHero = hero;
            } else {
                last.next = hero;
            }
            last = hero;
        }
        Hero.colliders = firstHero;
        ball = firstHero;
        anchors = new Hero[]{new Hero(-1, 0, SPOT_X, FOOT_Y), new Hero(-1, 0, SPOT_X, HEAD_Y), new Hero(-1, 0, SPOT_X, -2342912)};
        playerHero = new Hero(-1, 0, 0, 0);
        playerHero.sprite = new Dialog(sprites[104], 0, 0);
    }

    /**
     * Puts the balls of a set-up of ballSetups on the table; the others leave it. A set-up
     * without a cue ball row leaves the cue ball on the head spot.
     */
    static void rackBalls(int set) {
        ballSetupIndex = set;
        for (int i = 0; i < 16; i++) {
            Hero hero = heroTable[i];
            hero.inactive = i != 0;
            hero.removed = i != 0;
            hero.pottedPocket = null;
            hero.offTable = false;
            hero.moving = false;
            FixedMath.setVector(hero.velocity, 0, 0);
            hero.setPosition(SPOT_X, HEAD_Y);
        }
        for (rowIndex = 0; rowIndex < GameUtil.getBallSetupRowCount(); rowIndex++) {
            Hero hero = heroTable[GameUtil.getBallSetupValue(0)];
            hero.setPosition(GameUtil.getBallSetupValue(1) << 14, -GameUtil.getBallSetupValue(2) << 14);
            hero.inactive = false;
            hero.removed = false;
        }
        rowIndex = 0;
        Hero.updateAll();
    }

    /**
     * Logs a contact of a shot: a ball meeting a ball, a cushion or a pocket.
     */
    static void logContact(Hero moving, Hero met) {
        if (pairCount < pairFirst.length) {
            pairFirst[pairCount] = moving;
            pairSecond[pairCount] = met;
            pairCount++;
        }
    }

    /**
     * 8-ball group of a ball: 1 for balls 1 to 7, 2 for 9 to 15, 3 for the eight.
     */
    static int groupOf(int id) {
        return id == 8 ? 3 : id < 8 ? 1 : 2;
    }

    /**
     * Balls of a group still on the table.
     */
    static int ballsLeft(int group) {
        int count = 0;
        for (int i = 1; i < 16; i++) {
            if (!heroTable[i].removed && groupOf(i) == group) {
                count++;
            }
        }
        return count;
    }

    /**
     * The pocket rule set 5 gives a side: the top left pocket for side 0, top right for side 1.
     */
    static Hero pocketOf(int side) {
        return pockets[side];
    }

    /**
     * The rules judge. Reads the contacts logged for the shot of currentSide and decides, without
     * changing the table: matchFlags (2 cue ball potted, 0x40 no or wrong first contact, 0x4000 a
     * ball off the table, 0x2000 a legal pot of the shooter's ball, 0x20000 another legal pot in
     * rule set 2, 0x40000 an opponent's ball potted, 8 the shooter wins, 0x10 the shooter loses),
     * the side to shoot next (nextSide), the balls to put back (the eight potted on the break, the
     * nine on a foul, in rule set 5 a ball in a pocket nobody owns), the message (shotMessageId)
     * and, when the match is decided, fallbackScreenId 580.
     */
    static void judgeShot() {
        int shooter = currentSide;
        int other = 1 - shooter;
        Hero firstHit = null;
        Hero lastCushionBall = null;
        boolean scratch = false;
        boolean decidingBallPotted = false;
        int ownPots = 0;
        int otherPots = 0;
        int legalOtherPots = 0;
        int group = groups[shooter];
        int assigned = 0;
        int winner = -1;
        int flags = 0;
        int respots = 0;
        shotMessageId = -1;
        for (int i = 0; i < pairCount; i++) {
            Hero moving = pairFirst[i];
            Hero met = pairSecond[i];
            if (moving.id == 0 && met.type == Hero.BALL && firstHit == null) {
                firstHit = met;
            } else if (met.type == Hero.CUSHION) {
                lastCushionBall = moving;
            } else if (met.type == Hero.POCKET && moving.id == 0) {
                scratch = true;
            } else if (met.type == Hero.POCKET) {
                if (ruleSet == 2) {
                    decidingBallPotted |= moving.id == 9;
                    if (moving.id == lowestBallBefore) {
                        ownPots++;
                    } else {
                        legalOtherPots++;
                    }
                } else if (ruleSet == 5) {
                    if (met == pocketOf(shooter)) {
                        ownPots++;
                    } else if (met == pocketOf(other)) {
                        otherPots++;
                    } else {
                        respots |= 1 << moving.id;
                    }
                } else if (moving.id == 8) {
                    decidingBallPotted = true;
                } else if (group == 0) {
                    assigned = assigned == 0 ? groupOf(moving.id) : assigned;
                    ownPots++;
                } else if (groupOf(moving.id) == group) {
                    ownPots++;
                } else {
                    otherPots++;
                }
            }
        }
        boolean foul = true;
        if (firstHit == null) {
            flags |= 0x40;
            shotMessageId = 470;
        } else if (ruleSet == 2 && firstHit.id != lowestBallBefore) {
            flags |= 0x40;
            shotMessageId = 471;
        } else if ((ruleSet == 0 || ruleSet == 1) && !breakShot && !legalFirstBall(firstHit.id, group)) {
            flags |= 0x40;
            shotMessageId = 471;
        } else if (ruleSet == 1 && ballInHand && (baulkBefore & 1 << firstHit.id) != 0 && !allInBaulkBefore) {
            flags |= 0x40;
            shotMessageId = 472;
        } else {
            foul = false;
        }
        if (scratch) {
            flags |= 2;
            shotMessageId = 473;
            foul = true;
        }
        if (ballLeftTable) {
            flags |= 0x4000;
            shotMessageId = 474;
            foul = true;
        }
        if (ruleSet == 2) {
            if (decidingBallPotted && foul) {
                respots |= 1 << 9;
            } else if (decidingBallPotted) {
                winner = shooter;
            }
            if (legalOtherPots > 0 && !foul) {
                flags |= 0x20000;
                ownPots += legalOtherPots;
            }
        } else if (ruleSet == 5) {
            if (pocketScores[shooter] + ownPots >= 8) {
                winner = shooter;
            } else if (pocketScores[other] + otherPots >= 8) {
                winner = other;
            }
        } else if (decidingBallPotted && breakShot) {
            respots |= 1 << 8;
        } else if (decidingBallPotted) {
            winner = !foul && group != 0 && groupLeftBefore == 0 ? shooter : other;
        }
        if (ownPots > 0 && !foul) {
            flags |= 0x2000;
        }
        if (otherPots > 0) {
            flags |= 0x40000;
        }
        if (winner == shooter) {
            flags |= 8;
            shotMessageId = 475;
        } else if (winner == other) {
            flags |= 0x10;
            shotMessageId = 476;
        } else if (shotMessageId < 0 && lastCushionBall != null && ownPots > 0 && !foul) {
            shotMessageId = 477;
        }
        nextSide = ownPots > 0 && !foul || subMode >= 4 ? shooter : other;
        judgedWinner = winner;
        judgedRespots = respots;
        judgedGroup = assigned;
        judgedOwnPots = ownPots;
        judgedOtherPots = otherPots;
        judgedFoul = foul;
        matchFlags = flags;
        fallbackScreenId = winner >= 0 ? 580 : -1;
        bubbleTime = shotMessageId >= 0 ? 1500 : -1;
    }

    /**
     * Puts a potted ball back on the table: on the foot spot, or the first free place behind it
     * toward the top cushion.
     */
    static void respot(Hero potted) {
        potted.removed = false;
        potted.inactive = false;
        potted.pottedPocket = null;
        for (int y = FOOT_Y; y < -400000; y += 2 * Hero.RADIUS) {
            potted.setPosition(SPOT_X, y);
            potted.probe.setPosition(SPOT_X, y);
            FixedMath.setVector(potted.probe.velocity, 0, 0);
            if (GameUtil.isPlaceable(potted)) {
                return;
            }
        }
    }

    /**
     * In 8-ball the first ball hit must be of the shooter's group, any but the eight while the
     * table is open, and the eight once the group is cleared.
     */
    static boolean legalFirstBall(int id, int group) {
        if (group == 0) {
            return id != 8;
        }
        return groupLeftBefore == 0 ? id == 8 : groupOf(id) == group;
    }

    /**
     * Sets the side to shoot next and the other side.
     */
    static void setSides(int next, int other) {
        nextSide = next;
    }

    static void resetRematch() {
        rematchWanted = false;
    }

    static void startPause() {
        Effects.stopAllSounds();
        inputEnabled = false;
    }

    static void releaseGameObjects() {
        for (int i = 0; i < heroTable.length; i++) {
            heroTable[i] = null;
        }
        anchors = null;
        cueBall = null;
        Hero.colliders = null;
    }

    // ---------------------------------------------------------------- drawing the match

    static void restoreClip(Graphics g) {
        FontData.clipArea(g, 0, 0, screenWidth, screenHeight);
    }

    /**
     * The room and the panels of the match layout.
     */
    static void drawBackdrop(Graphics g) {
        for (int i = 0; i < 4; i++) {
            drawLayerAt(i, 0, 0, false);
        }
    }

    /**
     * Marks the pocket of the side to shoot in rule set 5.
     */
    static void drawSideMarker(boolean firstSide) {
        Hero pocket = pocketOf(firstSide ? 0 : 1);
        screenGraphics.setColor(0xffff00);
        screenGraphics.drawRect(screenX(pocket.x) - 8, screenY(pocket.y) - 8, 16, 16);
    }

    /**
     * The field of the screen: in a match the table and the balls on it, elsewhere (the tournament
     * bracket) the current layout; on the screen or into the back buffer.
     */
    static void drawField(int camera, int dx, boolean toBuffer) {
        Graphics g = toBuffer ? bufferGraphics : screenGraphics;
        if (toBuffer) {
            backVisible = false;
        }
        if (fieldSprites == null || firstHero == null) {
            drawLayoutAt(-camera, dx, toBuffer);
            return;
        }
        int left = TABLE_X + dx;
        int top = TABLE_Y - camera;
        fieldSprites.drawFrame(g, 0, left - 6, top - 2, 0);
        fieldSprites.drawFrame(g, 1, left + 12, top + 16, 0);
        for (int i = 0; i < 6; i++) {
            fieldSprites.drawFrame(g, 2, screenX(pockets[i].x) - 6 + dx, screenY(pockets[i].y) - 6, 0);
        }
        for (int i = 15; i >= 0; i--) {
            Hero hero = heroTable[i];
            if (!hero.removed && hero.sprite != null) {
                hero.update();
                hero.sprite.x += dx;
                hero.sprite.draw(g);
            }
        }
    }

    /**
     * The cue stick behind the cue ball while the shooter aims: the harder the shot, the further
     * it is drawn back.
     */
    static void drawCueStick(Graphics g) {
        if (!awaitingShot || ballInHand && placingCueBall) {
            return;
        }
        int x = screenX(ball.x);
        int y = screenY(ball.y);
        int dx = aimVector[0] >> 10;
        int dy = -aimVector[1] >> 10;
        int back = 6 + shotPower / 10;
        g.setColor(0xc08040);
        g.drawLine(x - dx * back / 16, y - dy * back / 16, x - dx * (back + 50) / 16, y - dy * (back + 50) / 16);
    }

    static void drawCrowd(Graphics g) {
        if (crowdSprites != null && crowdVisible) {
            crowdSprites.drawFrame(g, 0, 0, screenHeight - 60, 0);
        }
    }

    /**
     * An arrow of 40 pixels from table point (x, y) in direction angle (4096 to a turn, screen
     * axes).
     */
    static void drawAimArrow(int angle, int x, int y, Graphics g) {
        int startX = screenX(x);
        int startY = screenY(y);
        int endX = startX - (FixedMath.sin(angle) * 40 >> 12);
        int endY = startY - (FixedMath.cos(angle) * 40 >> 12);
        g.setColor(0xffffff);
        g.drawLine(startX, startY, endX, endY);
        g.fillRect(endX - 1, endY - 1, 3, 3);
    }

    /**
     * The power bar, and the cue ball's place while the shooter holds it.
     */
    static void drawPowerBar(Graphics g) {
        g.setColor(0x404040);
        g.fillRect(20, 262, 200, 8);
        g.setColor(shotPower > 80 ? 0xff4020 : 0x40c040);
        g.fillRect(20, 262, shotPower * 2, 8);
        if (ballInHand && placingCueBall) {
            int x = screenX(cueBall.x);
            int y = screenY(cueBall.y);
            g.setColor(GameUtil.isPlaceable(cueBall) ? 0x00ff00 : 0xff0000);
            g.drawRect(x - 5, y - 5, 10, 10);
        }
    }

    /** Where the guide's path of the cue ball ends and the path of the ball it meets. */
    private static int[] guidePoints = new int[6];

    /**
     * Follows the cue ball along the aim until it meets a ball or a cushion. Level 0 shows the
     * path, level 1 also the direction the ball met goes, level 2 that direction longer.
     */
    static void updateGuide(Hero target, boolean fromCue, int level) {
        Hero cue = heroTable[0];
        cue.probe.setPosition(cue.x, cue.y);
        FixedMath.setVector(cue.probe.velocity, aimVector[0] * 200, aimVector[1] * 200);
        cue.probe.mode = 1;
        int reach = Hero.testCollision(Hero.colliders, 0x400, true, true, false);
        cue.probe.mode = 0;
        guidePoints[0] = cue.x;
        guidePoints[1] = cue.y;
        guidePoints[2] = cue.x + (int) ((long) cue.probe.velocity[0] * reach >> 10);
        guidePoints[3] = cue.y + (int) ((long) cue.probe.velocity[1] * reach >> 10);
        firstHero.target = null;
        for (Hero hero = Hero.colliders; hero != null && reach < 1024; hero = hero.next) {
            if (hero.type == Hero.BALL && !hero.inactive && hero != cue) {
                long dx = hero.x - guidePoints[2];
                long dy = hero.y - guidePoints[3];
                if (dx * dx + dy * dy <= (long) (2 * Hero.RADIUS + 0x4000) * (2 * Hero.RADIUS + 0x4000)) {
                    firstHero.target = hero;
                    int[] direction = {(int) dx, (int) dy};
                    FixedMath.normalizeVector(direction);
                    int length = (level >= 2 ? 40 : level == 1 ? 20 : 0) << 14;
                    guidePoints[4] = hero.x + (int) ((long) direction[0] * length >> 14);
                    guidePoints[5] = hero.y + (int) ((long) direction[1] * length >> 14);
                }
            }
        }
    }

    static void drawGuide(Graphics g) {
        g.setColor(0xe0e0e0);
        g.drawLine(screenX(guidePoints[0]), screenY(guidePoints[1]), screenX(guidePoints[2]), screenY(guidePoints[3]));
        g.drawArc(screenX(guidePoints[2]) - 3, screenY(guidePoints[3]) - 3, 7, 7, 0, 360);
        if (firstHero.target != null) {
            g.drawLine(screenX(firstHero.target.x), screenY(firstHero.target.y), screenX(guidePoints[4]), screenY(guidePoints[5]));
        }
    }

    /**
     * The goal of a drill or a challenge, under the table.
     */
    static void drawShotsLeft(Graphics g) {
        Effects.setNumber(0, shotsLeft);
        GameUtil.drawText(g, fonts, null, 483, 0, 0, 276, screenWidth, 14, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * A tip shown once at the start of a player's first turn.
     */
    static void showDrillTip() {
        pendingTutorial = false;
        ScreenController.showBubble(1, GameUtil.getTextBytes(478), null);
    }

    /**
     * The number of the stage on the player's turn.
     */
    static void drawStageNumber() {
        Effects.setNumber(0, stageIndex + 1);
        GameUtil.drawText(screenGraphics, fonts, null, 479, 0, 0, 286, screenWidth, 14, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Names, groups or pocket scores, and the shot clock.
     */
    static void drawForeground(Graphics g) {
        for (int side = 0; side < 2; side++) {
            fonts[0].setPalette(side == currentSide ? 1 : 0);
            GameUtil.drawTextInItem(5 + side, 353 + matchCharacters[side]);
            Effects.setNumber(0, ruleSet == 5 ? pocketScores[side] : groups[side] == 0 ? 0 : ballsLeft(groups[side]));
            GameUtil.drawTextInItem(7 + side, ruleSet == 5 || groups[side] != 0 ? 446 : 480);
        }
        fonts[0].setPalette(0);
        if (awaitingShot && currentScreen == 520 && shotClock > 0) {
            Effects.setNumber(0, (shotClock + 999) / 1000);
            GameUtil.drawTextInItem(9, 446);
        }
        if (playerHero != null && courtVisible) {
            playerHero.setPosition(currentSide == 0 ? 4 : screenWidth - 12, 24);
        }
    }

    /**
     * The two names over the table before the first shot.
     */
    static void drawMatchIntro() {
        FontData.drawBox(screenGraphics, 20, 120, screenWidth - 40, 60, 0xff202040, true);
        Effects.drawString(screenGraphics, fonts, null, GameUtil.getString(353 + matchCharacters[0]), 0, screenWidth >> 1, 130, Graphics.HCENTER | Graphics.TOP);
        Effects.drawString(screenGraphics, fonts, null, GameUtil.getString(43 + (ruleSet == 5 ? 3 : ruleSet)), 0, screenWidth >> 1, 145, Graphics.HCENTER | Graphics.TOP);
        Effects.drawString(screenGraphics, fonts, null, GameUtil.getString(353 + matchCharacters[1]), 0, screenWidth >> 1, 160, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws the current layout's items moved so that table position scroll is in the middle of the
     * screen.
     */
    static void drawSpan(int scroll, int left, int right, boolean flip, Object unused) {
        drawLayoutAt(0, (screenWidth >> 1) - scroll, false);
    }

    // ---------------------------------------------------------------- turns
    /** Direction of the aim, 4096 to a turn, counted from +x toward +y (up the table). */
    static int aimAngle = 1024;

    static void setAim(int angle) {
        aimAngle = angle & 4095;
        FixedMath.setVector(aimVector, FixedMath.cos(aimAngle) << 2, FixedMath.sin(aimAngle) << 2);
    }

    /**
     * Points the aim from the cue ball at a ball.
     */
    static void aimAt(Hero target) {
        setAim(FixedMath.angleOf(target.x - heroTable[0].x, target.y - heroTable[0].y));
    }

    /**
     * Gets a turn ready for the side to shoot: the lowest ball and the side's group for the
     * judge, the shot clock, the cue ball in hand (behind the head string or in the D for the
     * break and in rule set 1), and the aim at the lowest ball.
     */
    static void beginTurn() {
        awaitingShot = true;
        inputEnabled = true;
        lowestBallBefore = GameUtil.getLowestBall();
        groupBallMask = 0;
        baulkBefore = 0;
        for (int i = 1; i < 16; i++) {
            if (!heroTable[i].removed && groups[currentSide] != 0 && groupOf(i) == groups[currentSide]) {
                groupBallMask |= 1 << i;
            }
            if (!heroTable[i].removed && heroTable[i].y <= anchors[2].y) {
                baulkBefore |= 1 << i;
            }
        }
        groupLeftBefore = groups[currentSide] == 0 ? 7 : ruleSet == 1 ? ballsLeft(groups[currentSide]) : GameUtil.countVisibleSprites();
        allInBaulkBefore = GameUtil.countVisibleSprites() >= ballsLeft(1) + ballsLeft(2) + ballsLeft(3);
        int limit = GameUtil.getTimeLimit();
        shotClock = limit < 100 && !clockOff ? limit * 1000 : 0;
        shotPower = 60;
        cueBall = heroTable[0];
        placingCueBall = ballInHand;
        baulkPlacement = ballInHand && (breakShot || ruleSet == 1);
        if (baulkPlacement && (cueBall.y > -2359296 || cueBall.y < -2736128)) {
            cueBall.setPosition(SPOT_X, -2457600);
        }
        ballVisible = true;
        guideVisible = true;
        targetsVisible = true;
        courtVisible = true;
        Hero lowest = heroTable[lowestBallBefore];
        if (!lowest.removed) {
            aimAt(lowest);
        }
    }

    /**
     * Whether the cue ball can be put down where cueBall is: it must touch no ball.
     */
    static boolean cuePlaceable() {
        cueBall.probe.setPosition(cueBall.x, cueBall.y);
        FixedMath.setVector(cueBall.probe.velocity, 0, 0);
        return GameUtil.isPlaceable(cueBall);
    }

    /**
     * Strikes the cue ball along the aim with the shot power, and lets the balls roll on 506.
     */
    static void shoot() {
        Hero cue = heroTable[0];
        long speed = (long) ballPower * shotPower / 100;
        cue.velocity[0] = (int) (aimVector[0] * speed >> 14);
        cue.velocity[1] = (int) (aimVector[1] * speed >> 14);
        cue.moving = true;
        pairCount = 0;
        exitedMask = 0;
        awaitingShot = false;
        ballLeftTable = false;
        cueBallOut = false;
        placingCueBall = false;
        ballVisible = false;
        guideVisible = false;
        targetsVisible = false;
        drillStarted = true;
        Effects.playSound(0);
        changeScreen(506);
    }

    /**
     * Counts the player's shot into matchStats: [0] balls potted, [1] balls potted on the break,
     * [2] shots potting two or more, [3] pots after a cushion, [4] the winning pot.
     */
    static void countShot() {
        if (judgedFoul) {
            return;
        }
        matchStats[0] += judgedOwnPots;
        if (breakShot && judgedOwnPots > 0) {
            matchStats[1]++;
        }
        if (judgedOwnPots >= 2) {
            matchStats[2]++;
        }
        if (judgedOwnPots > 0 && shotMessageId == 477) {
            matchStats[3]++;
        }
        if (judgedWinner == 0) {
            matchStats[4]++;
        }
    }

    /**
     * Ends the match won by a side: the outcome and flags from side 0's view, a completed drill
     * saved, then 560 for a challenge met and 580 otherwise.
     */
    static void endMatch(int winner) {
        matchOutcome = winner == 0 ? 0 : 1;
        matchFlags = matchFlags & 0x20 | (winner == 0 ? 8 : 0x10);
        currentSide = winner;
        if (subMode == 5 && winner == 0) {
            drillCompletedMask |= 1 << practiceDrill;
            Effects.saveProgress();
        }
        changeScreen(subMode == 4 && winner == 0 ? 560 : 580);
    }

    /**
     * The computer's strength row of levelStats: by stage in a career, by rating in a tournament,
     * random in a quick match.
     */
    static int opponentStrength() {
        if (subMode == 3) {
            return stageIndex * 3 / 7;
        } else if (subMode == 2) {
            return characterRatingIndex[opponentCharacter % 10] / 2;
        }
        return FixedMath.randomRange(0, 3);
    }

    /**
     * Achievements earned at the end of a match: bit i of achievementMask for condition i. New ones
     * are kept in pendingFlags until announced.
     */
    static void checkAchievements() {
        boolean won = matchOutcome == 0;
        boolean[] earned = {won, won && ruleSet == 0, won && ruleSet == 1, won && ruleSet == 2, won && ruleSet == 5,
            matchStats[2] > 0, matchStats[3] > 0, matchStats[1] > 0, won && subMode == 2 && tournamentBase + tournamentRound >= 3,
            won && subMode == 3, won && subMode == 1, won && subMode == 0, matchStats[0] >= 5, matchStats[0] >= 8,
            GameUtil.hasOneMedalOnStage5(), GameUtil.hasMedalOnStage6(), GameUtil.halfChallengesCompleted(), GameUtil.allChallengesCompleted(),
            drillCompletedMask != 0, drillCompletedMask == 15, coins >= 1000, coins >= 5000, playerLevel >= 3,
            playerLevel >= 9, ownedItemMask != 0, won && subMode == 4, finalStageUnlocked, GameUtil.countUnlockedLevels() >= 6,
            won && matchStats[4] > 0 && matchStats[0] >= 7, GameUtil.countActiveFlags() >= 20};
        for (int i = 0; i < 30; i++) {
            if (earned[i] && (achievementMask & 1 << i) == 0) {
                achievementMask |= 1 << i;
                pendingFlags |= 1 << i;
            }
        }
        Effects.updateAchievementPercent(0);
    }

    // ---------------------------------------------------------------- the computer's shot

    /**
     * The computer's turn: with the cue ball in hand it tries places and keeps the one with the
     * best shot; then it plays its best scored shot, or a safe hit on a legal ball when none
     * scores, with the aim and power errors of its strength row.
     */
    static void planComputerShot() {
        Hero cue = heroTable[0];
        int row = sideStrengths[currentSide] * 14;
        if (breakShot) {
            aimAt(heroTable[lowestBallBefore]);
            shotPower = 100;
            return;
        }
        if (ballInHand) {
            int bestX = cue.x;
            int bestY = cue.y;
            int bestScore = -1;
            for (int i = 0; i < 36; i++) {
                int x = (baulkPlacement ? 37 + i % 6 * 9 : 20 + i % 6 * 15) << 14;
                int y = -(baulkPlacement ? 146 + i / 6 * 4 : 28 + i / 6 * 30) << 14;
                cue.setPosition(x, y);
                if (cuePlaceable()) {
                    int score = bestShot(false);
                    if (score > bestScore) {
                        bestScore = score;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
            cue.setPosition(bestX, bestY);
        }
        if (bestShot(true) <= 0) {
            for (int i = 1; i < 16; i++) {
                if (isComputerTarget(heroTable[i])) {
                    aimAt(heroTable[i]);
                    shotPower = 45;
                    break;
                }
            }
        }
        int noise = levelStats[row + 7];
        setAim(aimAngle + FixedMath.randomRange(-noise, noise + 1));
    }

    private static boolean isComputerTarget(Hero target) {
        if (target.removed || target.id == 0) {
            return false;
        }
        int group = groups[currentSide];
        if (ruleSet == 2) {
            return target.id == lowestBallBefore;
        } else if (ruleSet == 5) {
            return true;
        }
        return legalFirstBall(target.id, group);
    }

    /**
     * Scores every candidate shot, straight into a pocket or off one cushion, for the legal
     * balls, through the scorer of GameUtil. With commit set the best one becomes the aim and the
     * power. Returns the best score.
     */
    private static int bestShot(boolean commit) {
        int best = 0;
        Hero bestTarget = null;
        Hero bestPocket = null;
        Hero bestCushion = null;
        for (int i = 1; i < 16; i++) {
            Hero target = heroTable[i];
            for (int pocketIndex = 0; pocketIndex < 6 && isComputerTarget(target); pocketIndex++) {
                for (int cushionIndex = -1; cushionIndex < 4 && (ruleSet != 5 || pockets[pocketIndex] == pocketOf(currentSide)); cushionIndex++) {
                    Hero cushion = cushionIndex < 0 ? null : cushions[cushionIndex];
                    int score = scoreShot(target, pockets[pocketIndex], cushion, false);
                    if (score > best) {
                        best = score;
                        bestTarget = target;
                        bestPocket = pockets[pocketIndex];
                        bestCushion = cushion;
                    }
                }
            }
        }
        if (commit && bestTarget != null) {
            scoreShot(bestTarget, bestPocket, bestCushion, true);
        }
        return best;
    }

    /**
     * Scores the shot that sends target into pocket, off cushion when one is given, with the
     * scorer of GameUtil: the chain pocket, cushion, object ball, cue ball. A blocked path scores
     * 0. With commit set the shot becomes the aim and the power.
     */
    static int scoreShot(Hero target, Hero pocket, Hero cushion, boolean commit) {
        Hero cue = heroTable[0];
        int[] goal = {pocket.x, pocket.y};
        if (cushion != null) {
            // The bank point is where the line to the pocket's mirror image crosses the cushion.
            boolean sideCushion = cushion == cushions[0] || cushion == cushions[1];
            int line = cushion == cushions[0] ? Hero.LEFT : cushion == cushions[1] ? Hero.RIGHT : cushion == cushions[2] ? Hero.TOP : Hero.BOTTOM;
            long dx = (sideCushion ? 2L * line - pocket.x : pocket.x) - target.x;
            long dy = (sideCushion ? pocket.y : 2L * line - pocket.y) - target.y;
            long along = sideCushion ? line - target.x : line - target.y;
            long span = sideCushion ? dx : dy;
            if (span == 0 || along * span <= 0 || FixedMath.abs((int) (along >> 8)) >= FixedMath.abs((int) (span >> 8))) {
                return 0;
            }
            goal[0] = sideCushion ? line : target.x + (int) (dx * along / span);
            goal[1] = sideCushion ? target.y + (int) (dy * along / span) : line;
            if (goal[0] < Hero.LEFT || goal[0] > Hero.RIGHT || goal[1] > Hero.TOP || goal[1] < Hero.BOTTOM) {
                return 0;
            }
        }
        int[] travel = {goal[0] - target.x, goal[1] - target.y};
        int[] direction = FixedMath.cloneVector(travel);
        FixedMath.normalizeVector(direction);
        int[] ghost = {target.x - (int) ((long) direction[0] * 2 * Hero.RADIUS >> 14), target.y - (int) ((long) direction[1] * 2 * Hero.RADIUS >> 14)};
        int[] approach = {ghost[0] - cue.x, ghost[1] - cue.y};
        if (!pathClear(target, travel) || !pathClear(cue, approach)) {
            return 0;
        }
        shotPathNodeCount = 0;
        shotCandidateCount = 0;
        Object[] parent = shotPathNodes[GameUtil.addShotNode(pocket, null, null, new int[]{0x4000, 0, 0x1000}, null)];
        int[] rebound = {pocket.x - goal[0], pocket.y - goal[1]};
        if (cushion != null) {
            parent = shotPathNodes[GameUtil.addShotNode(cushion, goal, rebound, null, parent)];
        }
        int middle = GameUtil.addShotNode(target, null, travel, null, parent);
        int leaf = GameUtil.addShotNode(cue, null, approach, null, shotPathNodes[middle]);
        int score = GameUtil.scoreShotCandidate(GameUtil.addShotCandidate(leaf));
        if (commit && score > 0) {
            setAim(FixedMath.angleOf(approach[0], approach[1]));
            // The object ball needs the speed to roll its path with some to spare; the cue ball
            // hands it on by the cosine of the cut and loses speed rolling to the contact.
            int[] cueDirection = FixedMath.cloneVector(approach);
            FixedMath.normalizeVector(cueDirection);
            double cosine = Math.max(0.2, FixedMath.dot(cueDirection, direction) / 16384.0);
            double objectPath = FixedMath.vectorLength(travel) + (cushion != null ? 2.0 * FixedMath.vectorLength(rebound) : 0);
            double objectSpeed = Math.sqrt(2.0 * Hero.FRICTION * objectPath) * 1.25 / cosine;
            double cueSpeed = Math.sqrt(objectSpeed * objectSpeed + 2.0 * Hero.FRICTION * FixedMath.vectorLength(approach));
            int power = GameUtil.adjustShotPower((int) Math.min(0x4000, cueSpeed * 16384 / ballPower));
            shotPower = Math.max(5, Math.min(100, power * 100 >> 14));
        }
        return score;
    }

    /**
     * Whether a ball can travel along a vector without touching another ball.
     */
    private static boolean pathClear(Hero mover, int[] travel) {
        mover.probe.setPosition(mover.x, mover.y);
        FixedMath.copyVector(mover.probe.velocity, travel);
        return GameUtil.isPlaceable(mover);
    }

    /**
     * Ends a frame's drawing: the clip is opened to the whole screen again.
     */
    static void presentFrame(Graphics g) {
        FontData.clipArea(g, 0, 0, screenWidth, screenHeight);
    }
}
