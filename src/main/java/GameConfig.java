/*
 * Runs the MIDlet's single game thread on a full-screen canvas. The constructor builds a 240x320
 * back buffer, loads the save record and queues the boot screen. After that, run() ticks about
 * every 50 ms and copies the back buffer to the display. Each tick applies pending screen
 * requests, turns the key bits latched by the key callbacks into per-tick masks, and calls the
 * screen at the head of a 32-slot ring queue with phase 1 (update) and then phase 2 (draw); phase
 * 0 enters a screen and phase 3 leaves it. Loading, the big-endian 778-byte save image, dialogs,
 * menus, text entry and the mini-game helpers all share the static fields.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and main thread: run loop, keys, the screen queue, resources, save data,
 * dialogs, menus and the mini-game framework. Everything is static; the one instance is the
 * Canvas that GloftMBRC shows.
 */
public final class GameConfig extends Canvas implements Runnable
{
    // Screen ids that no caller uses, for the screens only this class queues.
    static final int BOOT_SCREEN = 2000;
    /**
     * The pause screen is pushed over a running mini-game; the load and unload screens are queued
     * in front of a screen by queueScreen(id, true).
     */
    static final int PAUSE_SCREEN = 2001;
    static final int LOAD_SCREEN = 2002;
    static final int UNLOAD_SCREEN = 2003;
    /**
     * Target tick length in milliseconds; run() sleeps whatever part of it the tick did not use.
     */
    static final int TICK_MS = 50;
    /**
     * Time limit in seconds that startLevel gives each mini-game; updateTimer and drawTimer
     * multiply it by 1000.
     */
    static final int GAME_SECONDS = 60;
    /**
     * Size of data and of the stored record; loadData copies at most this many bytes, and saveData
     * writes exactly this many.
     */
    static final int SAVE_SIZE = 778;
    // Own save offsets in the range ScreenFlow leaves unused.
    static final int VIBRATION_OFF = 22;
    /**
     * Offsets 650, 654 and 658 hold 4-byte counters. Offset 662 holds five 2-byte category
     * counters (662..671), and 672 holds fifteen 2-byte per-game counters (672..701).
     */
    static final int STAT_GAMES = 650;
    static final int STAT_COMPLETED = 654;
    static final int STAT_TIME = 658;
    static final int STAT_CATEGORY = 662;
    static final int STAT_GAME = 672;

    public static Graphics graphics;
    /**
     * Every screen draws here through graphics; paint only copies the finished image to the
     * display.
     */
    static Image backBuffer;
    /**
     * Copy of the back buffer taken when a mini-game is paused, so drawPlayfield can show the
     * frozen game behind the pause screen.
     */
    static Image pausedFrame;
    /**
     * Bit 0 keeps run() looping; once it is cleared, the loop ends, stops the sounds and destroys
     * the MIDlet.
     */
    public static int runFlags;
    public static boolean quitRequested;
    static boolean pauseRequested;
    /**
     * Milliseconds since the previous tick; the fades, timers and the countdown advance by this
     * amount.
     */
    public static int frameTime;
    public static long frameDelta;
    /**
     * Ticks since start; blinking uses frameCount % 20, and cursorTicks is one sixth of it.
     */
    public static int frameCount;
    public static int animTick;
    public static int cursorTicks;
    public static int animTime;
    static long lastTickTime;

    /**
     * Latched by keyPressed on the event thread and copied into keysPressed once per tick by
     * updateKeys.
     */
    public static int keysRaw;
    /**
     * Bits of the keys currently held down; auto-repeat is derived from these bits.
     */
    public static int keysRawHeld;
    public static int keysRawReleased;
    public static int keysPressed;
    public static int keysRepeated;
    public static int keysReleased;
    public static int keysDown;
    public static int keysRepeat;
    /**
     * Ticks for which any key has been held; it returns to 0 once no key is down.
     */
    static int heldTicks;
    static int repeatBits;
    /**
     * Set to 4 when a switch enters a screen, then counted down once per tick.
     */
    public static int keyLock;
    public static int softKey;
    /**
     * -5 draws no label; -3 and -2 choose particular label texts and any other value a third one.
     * In tick, a right label of -1 lets the 0x2000 key pause a mini-game.
     */
    public static int leftSoftKey = -5;
    public static int rightSoftKey = -5;
    public static boolean softKeysHidden;

    /**
     * Ring of screen ids: screenHead is the running screen and screenTail the next free slot, and
     * both wrap modulo 32.
     */
    public static int[] screenQueue = new int[32];
    public static int screenHead;
    public static int screenTail;
    /**
     * Requests that screens make during a tick; applySwitch carries them out at the start of the
     * next tick.
     */
    static boolean switchPending;
    static int pendingScreen = -1;
    static boolean closePending;
    static int previousScreen;
    public static int subState;
    public static int nextSubState;
    public static int settingsTarget;
    public static int playMode;
    public static int challenge;
    public static boolean tutorialActive;
    public static boolean checkReset;
    public static int world;
    public static int stage;
    public static int difficulty;
    public static boolean introPending;
    public static boolean welcomePending = true;
    public static int fadeType;
    public static int fadeLength;
    public static int fadeTime;
    public static int transitionType;
    static int transitionTime;
    /**
     * Starts far behind frameCount, so the first drawTransition call sees a gap and restarts the
     * animation clock.
     */
    static int transitionFrame = -10;

    /**
     * Filled by loadNext in the slots fontIds lists; these fonts stay loaded across
     * releaseResources.
     */
    public static BitmapFont[] fonts = new BitmapFont[17];
    public static BitmapFont[] sprites;
    public static BitmapFont[] layers;
    public static int fontCount;
    /**
     * Read in pairs: loadNext uses only the even entries (step * 2) as resource ids, and the same
     * holds for spriteIds and commonImageIds.
     */
    public static int[] fontIds;
    public static int spriteCount;
    public static int[] spriteIds;
    public static int soundCount;
    public static int[] soundIds;
    public static int[] soundSlots;
    static Player[] players;
    public static int commonImageCount;
    public static int[] commonImageIds;
    public static int textCount;
    public static int[] textIds;
    /**
     * Integer id of the last text pack read, so loadTexts can skip reading the same pack again.
     */
    public static Object textCache;
    public static boolean keepResources;
    /**
     * Index of the next item loadNext loads; applySwitch resets it when the load screen becomes
     * the running screen.
     */
    static int loadStep;
    /**
     * Indexed by the absolute string number each text pack gives in its first line.
     */
    public static String[] text = new String[710];
    public static String[] labels = new String[14];
    public static int language;
    public static int[] memoryModes = { 0 };
    public static int memoryModeIndex;
    public static boolean soundOn = true;
    public static boolean vibrationOn = true;
    public static Random random = new Random();
    /**
     * Scratch shared with the screens: updateInput sets work[12] on confirm, and validateDateDigit
     * keeps the date digits in work[3]..work[10].
     */
    public static int[] work = new int[41];
    public static int[] screenMetrics = { 240, 320, 120, 131 };

    /**
     * The whole save image; the read and write helpers below are the only code here that touches
     * its bytes.
     */
    public static byte[] data = new byte[SAVE_SIZE];
    /**
     * finishGame stores the points of the last normal-mode game of each category here, indexed by
     * game / 3.
     */
    public static int[] categoryScores = new int[5];
    public static int trialScore;
    public static int score;
    public static int rank;
    public static int correctCount;
    public static int wrongCount;
    public static int gamesPlayed;
    public static int gamesCompleted;
    public static int totalGameTime;
    public static int playSeconds;
    public static int favoriteCategory;
    public static int favoriteCategoryCount;
    public static int favoriteGame;
    public static int favoriteGameCount;
    public static String statFirstText;
    public static String statSecondText;
    public static String statGamesText;
    public static String statRateText;
    public static String statAverageText;
    public static String statCategoryText;
    public static String statGameText;
    public static String playTimeText;
    public static int hour;
    public static int minute;
    public static int today;
    public static String clockText = "";

    // Dialog: the speech box with the character's animation script.
    static boolean dialogShown;
    public static boolean dialogOnly;
    public static int dialogScroll;
    static int dialogTop;
    static int dialogBottom;
    static int dialogLeft;
    static int dialogRight;
    /**
     * Each entry is an animation number shifted left one bit, with its loop flag in bit 0; at most
     * 16 steps fit.
     */
    static int[] dialogScript = new int[16];
    static int dialogScriptLength;
    static int dialogStep;
    static int dialogTicks;
    static BitmapFont dialogFont;
    static int dialogPalette;
    static String dialogBody = "";
    /**
     * First-in first-out list of up to eight advice strings, which nextAdvice feeds into the
     * dialog one at a time.
     */
    static String[] adviceList = new String[8];
    static int adviceCount;

    public static int menuIndex;
    public static int menuCount;
    /**
     * Bit i set means that entry i can be confirmed by menuConfirmed.
     */
    public static int menuEnabled;
    public static int[] menuColors = { 5328205, 10303048, 10653704, 1079149, 6145210, 9283295, 5328205 };
    public static int[] accentColors = { 6858447, 16619433, 13221218, 6145210, 7967, 11250603, 6858447 };
    public static int[] barTopColors = { 16777114, 16777114, 16776960, 16751258, 16711680 };
    public static int[] barBotColors = { 16750848, 16750848, 16737792, 16711680, 10027008 };
    public static int[] bgColors = { 12254207, 16376288, 16377803, 13434850, 15523580, 14540253, 3187197, 15557710, 12290841, 445573, 13392636, 11184810 };
    public static int gradientTop = 12254207;
    public static int gradientBottom = 3187197;
    public static int highlightColor = 16089387;
    public static int panelColor = 6858447;
    public static boolean compactBadge;
    public static int avatarFrame;

    public static String inputText = "";
    public static String inputOriginal = "";
    public static int inputMode;
    /**
     * -1 means that no digit key is being tapped, so the next digit press starts a new letter.
     */
    static int inputKey = -1;
    static int inputTaps;
    static int inputTicks;
    static int digitValue;

    // Mini-game state.
    public static int[] flags;
    public static int currentState;
    public static int state;
    public static int nextState;
    public static int level;
    public static int subMode;
    public static int selectedIndex;
    public static int holdTime;
    public static int introTimer;
    public static int timerLimit;
    /**
     * Milliseconds since the countdown ended; drawTimer and updateTimer compare it with timerLimit
     * * 1000.
     */
    public static long timerElapsed;
    public static int timerElapsedTicks;
    public static long elapsedTime;
    static boolean timerRunning;
    static boolean gameOver;
    static long introTime;
    static int flashTime;
    public static int roundCounter;
    public static long[] timestamps;
    static int command;
    public static boolean pulseOn;
    public static int pulseTimer;
    public static boolean pulseActive;

    /**
     * Prepares drawing, the save data and a queue that holds only the boot screen; run() enters
     * that screen.
     */
    public GameConfig()
    {
        setFullScreenMode(true);
        backBuffer = Image.createImage(240, 320);
        graphics = backBuffer.getGraphics();
        // Reads the save before anything uses language or vibrationOn.
        loadData();
        ScreenFlow.versionText = GloftMBRC.instance.getAppProperty("MIDlet-Version");
        // Head 0 and tail 1 leave exactly one queued screen, the boot screen, which run() enters
        // with phase 0.
        screenQueue[0] = BOOT_SCREEN;
        screenHead = 0;
        screenTail = 1;
        runFlags |= 1;
    }

    /**
     * Main loop of the game thread: it times each tick, updates and draws the screen, shows the
     * result, then sleeps the rest of the tick.
     */
    public final void run()
    {
        // No switch brought the boot screen in, so it has to be entered here before its first
        // update.
        paintScreen(0);
        // Setting the clock just before the loop makes the first tick's frameDelta close to 0.
        lastTickTime = System.currentTimeMillis();
        while ((runFlags & 1) != 0) {
            final long now = System.currentTimeMillis();
            frameDelta = now - lastTickTime;
            frameTime = (int)frameDelta;
            lastTickTime = now;
            tick();
            repaint();
            serviceRepaints();
            final long spent = System.currentTimeMillis() - now;
            try {
                // Example: a tick that took 18 ms sleeps 32 ms; a tick of 50 ms or more still
                // sleeps 1 ms.
                Thread.sleep(spent < TICK_MS ? TICK_MS - spent : 1);
            }
            catch (InterruptedException ex) {}
        }
        // Reached after bit 0 of runFlags is cleared; stops playback before the MIDlet is
        // destroyed.
        stopSounds();
        GloftMBRC.instance.destroyApp(true);
    }

    /** One update and one paint of the running screen. */
    static final void tick()
    {
        // Requests are applied first, so a screen entered now also gets its update and draw in
        // this tick.
        applySwitch();
        repeatBits = 0;
        // Auto-repeat begins after a key has been held more than 8 ticks and fires on every even
        // tick after that: ticks 10, 12, 14 and so on, which is about every 100 ms after half a
        // second at 50 ms a tick.
        if (keysRawHeld != 0 && ++heldTicks > 8 && (heldTicks & 1) == 0) {
            repeatBits = keysRawHeld;
        }
        if (keysRawHeld == 0) {
            heldTicks = 0;
        }
        updateKeys();
        if (keyLock > 0) {
            keyLock--;
        }
        // Ids 15 to 29 are the mini-games; only these can be paused, by hideNotify or by the
        // 0x2000 key when the right soft key label is -1.
        final int id = screenQueue[screenHead];
        if (id >= 15 && id <= 29 && (pauseRequested || rightSoftKey == -1 && (keysPressed & 0x2000) != 0)) {
            // Clearing every key mask keeps the key that paused the game from also acting on the
            // pause screen.
            keysRepeated = keysPressed = keysReleased = keysRawReleased = keysRawHeld = keysRaw = 0;
            // The snapshot is taken before the pause screen draws over the back buffer.
            pausedFrame = Image.createImage(240, 320);
            pausedFrame.getGraphics().drawImage(backBuffer, 0, 0, 0);
            // The pause is a push, applied next tick, so the game still updates and draws this
            // tick and resumes where it was.
            gotoScreen(PAUSE_SCREEN);
        }
        pauseRequested = false;
        paintScreen(1);
        // Handled once per request: the flag is cleared and the MIDlet's link call is made with an
        // empty string.
        if (quitRequested) {
            quitRequested = false;
            GloftMBRC.openVodafoneLink("");
        }
        // Only the bits copied by updateKeys are cleared, so a key the event thread latched during
        // this tick reaches the next tick.
        keysRaw &= ~keysPressed;
        keysRawReleased &= ~keysReleased;
        ++frameCount;
        ++animTick;
        cursorTicks = frameCount / 6;
        // The fade clock stops at fadeLength, so the overlay below disappears once the fade is
        // complete.
        if (fadeTime < fadeLength) {
            fadeTime += frameTime;
        }
        transitionTime += frameTime;
        // The clip is reset because the update phase may have left a smaller clip set.
        graphics.setClip(0, 0, 240, 320);
        paintScreen(2);
        graphics.setClip(0, 0, 240, 320);
        if (fadeTime < fadeLength) {
            // Alpha is 255 * (fadeLength - fadeTime) / fadeLength, black for fadeType 1 and white
            // otherwise. Example: for a length of 200 ms and 50 ms elapsed, alpha is 255 * 150 /
            // 200 = 191.
            shade(0, 0, 240, 320, (fadeType == 1 ? 0 : 0xFFFFFF) | 255 * (fadeLength - fadeTime) / fadeLength << 24);
        }
    }

    protected final void paint(final Graphics g)
    {
        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Called when the canvas is hidden: playback stops and the next tick pauses a running
     * mini-game.
     */
    protected final void hideNotify()
    {
        stopSounds();
        pauseRequested = true;
    }

    /**
     * Latches the key for this tick and marks it held, which auto-repeat needs.
     */
    protected final void keyPressed(final int keyCode)
    {
        final int bit = keyBit(keyCode);
        keysRaw |= bit;
        keysRawHeld |= bit;
    }

    /**
     * Clears the held bit, ending any repeat, and latches the release.
     */
    protected final void keyReleased(final int keyCode)
    {
        final int bit = keyBit(keyCode);
        keysRawHeld &= ~bit;
        keysRawReleased |= bit;
    }

    /**
     * Maps a key code to one bit: '0'..'9' (codes 48..57) to bits 0..9, so '5' gives 0x20, and '#'
     * to 0x400. '*' and -8 share 0x800, and the other negative device codes take bits 12 to 18.
     * Any other code gives 0.
     */
    static final int keyBit(final int keyCode)
    {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << keyCode - 48;
        }
        switch (keyCode) {
            case 35: return 0x400;
            case 42: case -8: return 0x800;
            case -6: return 0x1000;
            case -7: return 0x2000;
            case -1: return 0x4000;
            case -3: return 0x8000;
            case -4: return 0x10000;
            case -2: return 0x20000;
            case -5: return 0x40000;
            default: return 0;
        }
    }

    /** Copies this tick's key latches into the masks the screens read; the same within a tick. */
    public static final void updateKeys()
    {
        keysPressed = keysRaw;
        keysReleased = keysRawReleased;
        // Repeat bits count only for keys still held, so releasing a key stops its repeat at once.
        keysRepeated = repeatBits & keysRawHeld;
        keysDown = keysPressed;
        keysRepeat = keysRepeated;
    }

    /**
     * Sets softKey to 1 for the 0x1000 key and 2 for the 0x2000 key, with the first winning if
     * both are pressed; true when either is.
     */
    public static final boolean updateSoftKeys()
    {
        softKey = 0;
        if ((keysPressed & 0x1000) != 0) {
            softKey = 1;
        }
        else if ((keysPressed & 0x2000) != 0) {
            softKey = 2;
        }
        return softKey != 0;
    }

    public static final void setSoftKeys(final int left, final int right)
    {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Left label at x 2 anchored TOP|LEFT (20), and right label at x 238 anchored TOP|RIGHT (24),
     * both on the bottom strip.
     */
    public static final void drawSoftKeys()
    {
        drawSoftKey(leftSoftKey, 2, 20);
        drawSoftKey(rightSoftKey, 238, 24);
    }

    /**
     * Draws nothing for the -5 label or before the base font and label texts are loaded.
     */
    static final void drawSoftKey(final int label, final int x, final int anchor)
    {
        if (label == -5 || fonts[0] == null || text[604] == null) {
            return;
        }
        // -3 picks text 604, -2 text 605, and any other shown label text 606.
        final String s = text[label == -3 ? 604 : label == -2 ? 605 : 606];
        fonts[0].measure(s);
        graphics.setColor(0);
        // measure leaves the width in BitmapFont.textWidth, which sizes the black backing.
        // Example: a 30-pixel label at x 238 anchored right gets a box from x 204 that is 36
        // pixels wide.
        graphics.fillRect((anchor & 8) != 0 ? x - BitmapFont.textWidth - 4 : x - 2, 305, BitmapFont.textWidth + 6, 15);
        fonts[0].setPalette(6);
        fonts[0].drawString(graphics, s, x, 308, anchor);
    }

    // ---- screen queue ----

    public static final void queueScreen(final int id, final boolean withLoading)
    {
        // With loading, the unload and load screens go in front of id. Example: from tail 1,
        // queueScreen(3, true) fills slots 1, 2 and 3 and leaves the tail at 4.
        if (withLoading) {
            screenQueue[screenTail] = UNLOAD_SCREEN;
            screenTail = (screenTail + 1) % 32;
            screenQueue[screenTail] = LOAD_SCREEN;
            screenTail = (screenTail + 1) % 32;
        }
        screenQueue[screenTail] = id;
        screenTail = (screenTail + 1) % 32;
    }

    /** Leaves the running screen at the start of the next tick and enters the next queued one. */
    public static final void nextScreen()
    {
        switchPending = true;
    }

    /**
     * Repeats until no request is left, so a request made in a phase 0 or 3 call here is carried
     * out in the same tick. A close is handled first, then a switch, then a push.
     */
    static final void applySwitch()
    {
        while (closePending || switchPending || pendingScreen >= 0) {
            // A close leaves the running screen and moves the head onto the screen it covered,
            // which is not entered again.
            if (closePending) {
                closePending = false;
                paintScreen(3);
                previousScreen = screenQueue[screenHead];
                screenHead = (screenHead + 1) % 32;
                continue;
            }
            if (!switchPending) {
                // A push moves the head back one slot (head 4 becomes 3) and writes the new id
                // there; the covered screen stays at head + 1, where a close returns to it.
                screenHead = (screenHead + 31) % 32;
                screenQueue[screenHead] = pendingScreen;
                pendingScreen = -1;
                paintScreen(0);
                continue;
            }
            // A switch leaves the running screen and enters the next queued one.
            switchPending = false;
            paintScreen(3);
            previousScreen = screenQueue[screenHead];
            screenHead = (screenHead + 1) % 32;
            // The loading screen must start loadNext from its first item.
            if (screenQueue[screenHead] == LOAD_SCREEN) {
                loadStep = 0;
            }
            // Keys are held off for four ticks after entering the new screen.
            keyLock = 4;
            paintScreen(0);
        }
    }

    /** Pushes a screen over the running one, from the next tick; the covered one is not left. */
    public static final void gotoScreen(final int id)
    {
        pendingScreen = id;
    }

    /** Leaves the running screen at the start of the next tick for the one it covers, which goes on. */
    public static final void closeScreen()
    {
        closePending = true;
    }

    /**
     * Drops every screen queued after the running one by moving the tail; the slots keep their old
     * ids.
     */
    public static final void clearScreenQueue()
    {
        screenTail = (screenHead + 1) % 32;
    }

    /**
     * Reads the slot after the head whatever the tail is, so after clearScreenQueue it returns the
     * id still stored there.
     */
    public static final int nextQueuedScreen()
    {
        return screenQueue[(screenHead + 1) % 32];
    }

    /**
     * Id of the screen most recently left by a close or a switch.
     */
    public static final int lastScreen()
    {
        return previousScreen;
    }

    /**
     * Sends phase 0 (enter), 1 (update), 2 (draw) or 3 (leave) to the handler of the running
     * screen; an unlisted id does nothing.
     */
    public static final void paintScreen(final int phase)
    {
        switch (screenQueue[screenHead]) {
            case BOOT_SCREEN: ScreenFlow.startScreen(phase); break;
            case 43: ScreenFlow.introScreen(phase); break;
            case 2: baseFontsScreen(phase); break;
            case LOAD_SCREEN: ScreenFlow.loadingScreen(phase); break;
            case UNLOAD_SCREEN: ScreenFlow.unloadScreen(phase); break;
            case PAUSE_SCREEN: ScreenFlow.pauseScreen(phase); break;
            case 3: ScreenFlow.logoScreen(phase); break;
            case 5: ScreenFlow.titleScreen(phase); break;
            case 6: ScreenFlow.mainMenuScreen(phase); break;
            case 7: ScreenFlow.nextWorldScreen(phase); break;
            case 8: ScreenFlow.graphScreen(phase); break;
            case 9: ScreenFlow.recordsScreen(phase); break;
            case 10: ScreenFlow.helpScreen(phase); break;
            case 11: ScreenFlow.creditsScreen(phase); break;
            case 12: ScreenFlow.settingsScreen(phase); break;
            case 13: ScreenFlow.resultScreen(phase); break;
            case 14: ScreenFlow.dailyResultScreen(phase); break;
            // The fifteen mini-games; drawInstructions and finishGame use id - 15 as the game
            // index 0..14.
            case 15: Painter.ladderGame(phase); break;
            case 16: Painter.symbolEquationGame(phase); break;
            case 17: MiniGames.tiltMazeGame(phase); break;
            case 18: Painter.colorFractionGame(phase); break;
            case 19: Painter.digitSumGame(phase); break;
            case 20: Painter.resultOrderGame(phase); break;
            case 21: Painter.headCountGame(phase); break;
            case 22: Painter.starPathGame(phase); break;
            case 23: Painter.wordRoundGame(phase); break;
            case 24: Painter.jumpingTargetsGame(phase); break;
            case 25: Painter.boardCountGame(phase); break;
            case 26: Painter.flashCountGame(phase); break;
            case 27: Painter.digitSequenceGame(phase); break;
            case 28: Painter.codeEntryGame(phase); break;
            case 29: Painter.shapeFitGame(phase); break;
            case 41: ScreenFlow.confirmScreen(phase); break;
            case 42: ScreenFlow.firstRunScreen(phase); break;
            case 44: ScreenFlow.profileEditScreen(phase); break;
            case 55: ScreenFlow.noticeScreen(phase); break;
            case 67: ScreenFlow.startSplashScreen(phase); break;
            case 68: ScreenFlow.endSplashScreen(phase); break;
            case 100: ScreenFlow.testSequenceScreen(phase); break;
            case 101: ScreenFlow.tutorialIntroScreen(phase); break;
            case 106: ScreenFlow.languageScreen(phase); break;
            case 140: ScreenFlow.checkResultScreen(phase); break;
            case 141: ScreenFlow.trialResultScreen(phase); break;
            case 1000: ScreenFlow.profileScreen(phase); break;
            default: break;
        }
    }

    /** Screen 2 only has the base fonts loaded in front of it; the logo follows. */
    static final void baseFontsScreen(final int phase)
    {
        if (phase == 0) {
            // The logo goes behind the unload and load screens, and the switch leaves this screen.
            queueScreen(3, true);
            nextScreen();
        }
    }

    /**
     * The length is kept in milliseconds as ticks * 10. Example: startFade(1, 20) fades in from
     * black over 200 ms.
     */
    public static final void startFade(final int type, final int ticks)
    {
        fadeType = type;
        fadeLength = ticks * 10;
        fadeTime = 0;
    }

    /**
     * True only while drawTransition ran in this tick or the one before and 1500 ms have passed.
     */
    public static final boolean transitionDone()
    {
        return frameCount - transitionFrame <= 1 && transitionTime >= 1500;
    }

    /** The transition animation: the character walks across under the title. */
    public static final void drawTransition(final boolean fromResult)
    {
        // a transition starts over when it was not drawn in the tick before
        if (frameCount - transitionFrame > 1) {
            transitionTime = 0;
        }
        transitionFrame = frameCount;
        drawBackdrop(fromResult ? 5 : world, 77, 243);
        // The character crosses from x -30 to 270 in 1500 ms, so at 750 ms it stands at x 120.
        final int x = -30 + 300 * Math.min(transitionTime, 1500) / 1500;
        drawCharacter(x, 200, transitionType);
        // an empty speech box would only cover the title
        showDialog(dialogBody.length() > 0);
        drawDialog();
    }

    // ---- resources ----

    static final byte[] readResource(final int id)
    {
        // Reads resource "/id" whole; a missing resource makes available() throw on the null
        // stream, which the catch turns into null.
        try {
            final InputStream input = "".getClass().getResourceAsStream("/" + id);
            // One byte more than available() lets a stream that reports its full size be read
            // without the buffer filling and doubling.
            final byte[] buffer = new byte[input.available() + 1];
            int length = 0;
            int count;
            byte[] grown = buffer;
            while ((count = input.read(grown, length, grown.length - length)) > 0) {
                length += count;
                if (length == grown.length) {
                    // Doubling keeps the read going when available() reported less than the real
                    // size.
                    final byte[] bigger = new byte[grown.length * 2];
                    System.arraycopy(grown, 0, bigger, 0, length);
                    grown = bigger;
                }
            }
            input.close();
            // Trims the result to exactly the bytes read.
            final byte[] result = new byte[length];
            System.arraycopy(grown, 0, result, 0, length);
            return result;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns null when the resource cannot be read, and otherwise a font with its cache
     * configured.
     */
    static final BitmapFont loadFont(final int id)
    {
        final byte[] blob = readResource(id);
        if (blob == null) {
            return null;
        }
        final BitmapFont font = new BitmapFont(blob, 0);
        font.configureCacheSize(0, true, 512);
        return font;
    }

    /** Text packs: Latin-1 lines, the first giving the index of the first string. */
    static final void loadTexts(final int id)
    {
        // Skips the read when this pack was the last one loaded.
        if (textCache instanceof Integer && ((Integer)textCache).intValue() == id) {
            return;
        }
        final byte[] pack = readResource(id);
        int index = -1;
        int start = 0;
        // The loop runs to pack.length inclusive, so a last line without a newline is still taken.
        for (int i = 0; i <= pack.length; ++i) {
            if (i == pack.length || pack[i] == '\n') {
                final char[] chars = new char[i - start];
                for (int j = 0; j < chars.length; ++j) {
                    // Each byte is taken as a Latin-1 character, 0..255.
                    chars[j] = (char)(pack[start + j] & 0xFF);
                }
                final String line = new String(chars);
                if (index < 0) {
                    // The first line is the text index of the strings that follow.
                    index = Integer.parseInt(line.trim());
                }
                else if (i < pack.length || chars.length > 0) {
                    text[index++] = line;
                }
                start = i + 1;
            }
        }
        // Pack 15 is never recorded, so every request for it reads it.
        if (id != 15) {
            textCache = new Integer(id);
        }
    }

    /** Loads one pending item of the tables the loading screen set; true when all are in. */
    public static final boolean loadNext()
    {
        // One counter walks the tables in order: fonts, sprites, sounds, texts, common images.
        // Example: with 2 fonts, 1 sprite, no sounds and 1 text, steps 0 and 1 load fonts, step 2
        // the sprite and step 3 the text.
        int step = loadStep++;
        if (step < fontCount) {
            // A negative font id leaves that slot as it is.
            if (fontIds[step * 2] >= 0) {
                fonts[step] = loadFont(fontIds[step * 2]);
            }
            return false;
        }
        step -= fontCount;
        if (step < spriteCount) {
            // The sprite array is created at the first sprite step, replacing the previous set.
            if (step == 0) {
                sprites = new BitmapFont[spriteCount];
            }
            sprites[step] = loadFont(spriteIds[step * 2]);
            return false;
        }
        step -= spriteCount;
        if (step < soundCount) {
            if (step == 0) {
                players = new Player[soundCount];
            }
            // An id of 0 or less, or any failure while creating the player, leaves the slot null,
            // and playSound skips null slots.
            if (soundIds[step] > 0) {
                try {
                    players[step] = Manager.createPlayer("".getClass().getResourceAsStream("/" + soundIds[step]), "audio/x-wav");
                    players[step].realize();
                }
                catch (Throwable ex) {
                    players[step] = null;
                }
            }
            return false;
        }
        step -= soundCount;
        if (step < textCount) {
            loadTexts(textIds[step]);
            return false;
        }
        step -= textCount;
        // Common images are loaded only into empty slots and are never released here, so later
        // loads keep them.
        if (step < commonImageCount && commonImageIds != null) {
            if (layers == null) {
                layers = new BitmapFont[commonImageCount];
            }
            if (layers[step] == null) {
                layers[step] = loadFont(commonImageIds[step * 2]);
            }
            return false;
        }
        // The counts are zeroed to mark the tables as done; commonImageCount is left as it is.
        fontCount = spriteCount = soundCount = textCount = 0;
        return true;
    }

    /**
     * Unless keepResources is set, this stops and closes every player and drops the sprites;
     * fonts, layers and texts stay.
     */
    public static final void releaseResources()
    {
        if (!keepResources) {
            stopSounds();
            for (int i = 0; players != null && i < players.length; ++i) {
                if (players[i] != null) {
                    players[i].close();
                }
            }
            players = null;
            sprites = null;
        }
    }

    public static final void drawLoading(final Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The +1 counts the final call that returns true. Example: total 9 and loadStep 3 give a
        // bar 156 * 3 / 9 = 52 pixels wide.
        final int total = fontCount + spriteCount + soundCount + textCount + commonImageCount + 1;
        g.setColor(0xFFFFFF);
        g.drawRect(40, 156, 160, 8);
        g.fillRect(42, 158, 156 * Math.min(loadStep, total) / total, 5);
    }

    public static final void playSound(final int i)
    {
        // Silent while sound is off, while ScreenFlow.inGame is set, or when the slot holds no
        // player.
        if (!soundOn || ScreenFlow.inGame || players == null || i >= players.length || players[i] == null) {
            return;
        }
        try {
            // Stopping and rewinding first makes a sound that is already playing start again from
            // the beginning.
            players[i].stop();
            players[i].setMediaTime(0);
            players[i].start();
        }
        catch (Throwable ex) {}
    }

    /**
     * Each stop has its own try, so a player that fails does not keep the others from stopping.
     */
    public static final void stopSounds()
    {
        for (int i = 0; players != null && i < players.length; ++i) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            }
            catch (Exception ex) {}
        }
    }

    public static final void vibrate()
    {
        // Display.vibrate takes a duration in milliseconds.
        GloftMBRC.display.vibrate(200);
    }

    // ---- save data ----

    static final void loadData()
    {
        // Resetting first leaves the defaults in place for every byte a missing or short record
        // does not cover.
        resetData(false);
        try {
            final RecordStore store = RecordStore.openRecordStore("GloftMBRC", true);
            if (store.getNumRecords() > 0) {
                // Only record 1 is read; a failing store is ignored and the defaults stay.
                final byte[] saved = store.getRecord(1);
                System.arraycopy(saved, 0, data, 0, Math.min(saved.length, SAVE_SIZE));
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
        // Byte 20 is the language, and byte 22 is 0 when vibration is on.
        language = data[20];
        vibrationOn = data[VIBRATION_OFF] == 0;
    }

    public static final void saveData(final boolean now)
    {
        // The vibration setting is copied into the image first, so it is part of every save.
        data[VIBRATION_OFF] = (byte)(vibrationOn ? 0 : 1);
        try {
            final RecordStore store = RecordStore.openRecordStore("GloftMBRC", true);
            // The first save adds the record, which becomes record 1 in a new store; later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, SAVE_SIZE);
            }
            else {
                store.setRecord(1, data, 0, SAVE_SIZE);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /** Puts the record back to its defaults: no name, gender and birthday unset, first run. */
    public static final void resetData(final boolean save)
    {
        for (int i = 0; i < SAVE_SIZE; ++i) {
            data[i] = 0;
        }
        // Bytes 13, 16 and 17 and the short at 14 get their defaults after the image is zeroed.
        writeByte(13, 2);
        writeShort(14, 1900);
        writeByte(16, 1);
        writeByte(17, 1);
        // stage 0 of every world, and the first check set
        writeInt(541, 0x1249);
        writeByte(545, 3);
        if (save) {
            saveData(true);
        }
    }

    public static final byte readByte(final int offset)
    {
        return data[offset];
    }

    public static final short readShort(final int offset)
    {
        // Big-endian and signed: bytes 0xFF 0xFF read as -1.
        return (short)((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
    }

    public static final int readInt(final int offset)
    {
        // Big-endian: the byte at offset is the most significant.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    /** The name field: up to six Latin-1 bytes, ended early by a zero byte. */
    public static final String readString(final int offset)
    {
        final StringBuffer s = new StringBuffer();
        for (int i = offset; i < offset + 6 && data[i] != 0; ++i) {
            s.append((char)(data[i] & 0xFF));
        }
        return s.toString();
    }

    public static final void writeByte(final int offset, final int value)
    {
        data[offset] = (byte)value;
    }

    public static final void writeShort(final int offset, final int value)
    {
        data[offset] = (byte)(value >> 8);
        data[offset + 1] = (byte)value;
    }

    public static final void writeInt(final int offset, final int value)
    {
        data[offset] = (byte)(value >> 24);
        data[offset + 1] = (byte)(value >> 16);
        data[offset + 2] = (byte)(value >> 8);
        data[offset + 3] = (byte)value;
    }

    /**
     * Writes exactly six bytes: a longer string is cut to six characters, a shorter one is padded
     * with zeros, and characters above 255 keep only their low byte.
     */
    public static final void writeString(final int offset, final String s)
    {
        for (int i = 0; i < 6; ++i) {
            data[offset + i] = (byte)(i < s.length() ? s.charAt(i) : 0);
        }
    }

    /** Fills the statistics the profile shows from the counters each finished game adds. */
    public static final void updateStatistics()
    {
        gamesPlayed = readInt(STAT_GAMES);
        gamesCompleted = readInt(STAT_COMPLETED);
        totalGameTime = readInt(STAT_TIME);
        // The time counter is kept in milliseconds, and this gives whole seconds.
        playSeconds = totalGameTime / 1000;
        favoriteCategory = 0;
        favoriteCategoryCount = 0;
        for (int i = 0; i < 5; ++i) {
            // Strict comparison gives ties to the lower index; when all counts are 0, the count
            // stays 0 and text 619 is shown instead.
            if (readShort(STAT_CATEGORY + 2 * i) > favoriteCategoryCount) {
                favoriteCategoryCount = readShort(STAT_CATEGORY + 2 * i);
                favoriteCategory = i;
            }
        }
        favoriteGame = 0;
        favoriteGameCount = 0;
        for (int i = 0; i < 15; ++i) {
            if (readShort(STAT_GAME + 2 * i) > favoriteGameCount) {
                favoriteGameCount = readShort(STAT_GAME + 2 * i);
                favoriteGame = i;
            }
        }
        statFirstText = favoriteCategoryCount == 0 ? text[619] : text[55 + favoriteCategory];
        statSecondText = favoriteGameCount == 0 ? text[619] : text[favoriteGame];
    }

    /** Text index telling how the brain age moved from oldAge to newAge. */
    public static final int rankMessageIndex(final int oldAge, final int newAge)
    {
        // Gives 616 when the age rose, 617 when it stayed the same and 618 when it fell.
        return newAge > oldAge ? 616 : newAge == oldAge ? 617 : 618;
    }

    public static final String welcomeText()
    {
        final String name = readString(7);
        // The name from offset 7 replaces %1 as ", name"; an empty name removes the placeholder.
        // Example: "XY" gives ", XY".
        return replaceFirst(text[615], "%1", name.length() == 0 ? "" : ", " + name);
    }

    public static final void updateClock()
    {
        final Calendar now = Calendar.getInstance();
        hour = now.get(Calendar.HOUR_OF_DAY);
        minute = now.get(Calendar.MINUTE);
        today = now.get(Calendar.DAY_OF_MONTH);
        // Zero-padded 24-hour time: 9:05 becomes "09:05".
        clockText = (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
    }

    /**
     * Replaces only the first occurrence of token; if token is absent, s comes back unchanged.
     */
    public static final String replaceFirst(final String s, final String token, final String value)
    {
        final int at = s.indexOf(token);
        if (at < 0) {
            return s;
        }
        return s.substring(0, at) + value + s.substring(at + token.length());
    }

    public static final int randomBetween(final int low, final int high)
    {
        // Inclusive at both ends; masking off the sign bit keeps the remainder non-negative.
        // Example: (3, 5) gives 3 plus a value from 0 to 2.
        return low + (random.nextInt() & Integer.MAX_VALUE) % (high - low + 1);
    }

    // ---- menu and input ----

    public static final void setupMenu(final int first, final int count, final int unused, final int enabledMask)
    {
        // The third argument is not used.
        menuIndex = first;
        menuCount = count;
        menuEnabled = enabledMask;
    }

    /** Moves the cursor with up and down; true when fire or the right soft key picks an open entry. */
    public static final boolean menuConfirmed()
    {
        final int keys = keysPressed | keysRepeated;
        // The 0x4004 keys (key '2' and bit 0x4000) move up and the 0x20100 keys ('8' and 0x20000)
        // move down, with wrap-around: up from entry 0 lands on menuCount - 1.
        if ((keys & 0x4004) != 0) {
            menuIndex = (menuIndex + menuCount - 1) % menuCount;
            playSound(1);
        }
        else if ((keys & 0x20100) != 0) {
            menuIndex = (menuIndex + 1) % menuCount;
            playSound(1);
        }
        // A pick needs one of the 0x42020 keys ('5', 0x2000 or 0x40000) and the entry's bit set in
        // menuEnabled.
        return (keysPressed & 0x42020) != 0 && (menuEnabled & 1 << menuIndex) != 0;
    }

    public static final void startInput()
    {
        // Editing starts from inputOriginal, and no key is being tapped yet.
        inputText = inputOriginal;
        inputKey = -1;
    }

    /** Name entry: digit keys type their letters by repeated taps, '*' deletes, fire confirms. */
    public static final void updateInput()
    {
        inputTicks++;
        // When several digits are pressed at once, the lowest one is used.
        final int digits = keysPressed & 0x3FF;
        if (digits != 0) {
            int key = 0;
            while ((digits & 1 << key) == 0) {
                ++key;
            }
            final String letters = text[700 + key];
            // The same key pressed again within 20 ticks (about a second) cycles the last letter
            // through text[700 + key]. Example: if that text is "ABC", two quick taps give "B".
            if (key == inputKey && inputTicks < 20 && inputText.length() > 0) {
                inputTaps = (inputTaps + 1) % letters.length();
                inputText = inputText.substring(0, inputText.length() - 1) + letters.charAt(inputTaps);
            }
            else if (inputText.length() < 6) {
                inputTaps = 0;
                inputText = inputText + letters.charAt(0);
            }
            inputKey = key;
            inputTicks = 0;
        }
        if ((keysPressed & 0x800) != 0 && inputText.length() > 0) {
            inputText = inputText.substring(0, inputText.length() - 1);
            inputKey = -1;
        }
        // Confirming sets work[12] for the screen to act on.
        if ((keysPressed & 0x40000) != 0) {
            work[12] = 1;
        }
        // the name field blinks between the text and the text with a cursor
        inputOriginal = inputText + "_";
    }

    public static final void beginDigitInput(final int current)
    {
        digitValue = current;
    }

    /**
     * Returns the lowest pressed digit, capped at max, or digitValue if no digit was pressed.
     * Example: with max 3, key '7' gives 3.
     */
    public static final int readDigitInput(final int max)
    {
        final int digits = keysPressed & 0x3FF;
        if (digits == 0) {
            return digitValue;
        }
        int d = 0;
        while ((digits & 1 << d) == 0) {
            ++d;
        }
        return d > max ? max : d;
    }

    /** Keeps the edited date possible: month 1..12, the day within its month, year 1900..2099. */
    public static final void validateDateDigit(final int digit)
    {
        int month = work[3] * 10 + work[4];
        // Example: month digits 1 and 3 give 12, and 0 and 0 give 1.
        month = month < 1 ? 1 : month > 12 ? 12 : month;
        int day = work[5] * 10 + work[6];
        // The day is clamped to ScreenFlow.DAYS_IN_MONTH for the clamped month; for a 30-day
        // month, 31 becomes 30.
        day = day < 1 ? 1 : day > ScreenFlow.DAYS_IN_MONTH[month - 1] ? ScreenFlow.DAYS_IN_MONTH[month - 1] : day;
        int year = work[7] * 1000 + work[8] * 100 + work[9] * 10 + work[10];
        // Example: 1875 becomes 1900 and 2150 becomes 2099; the digits are then written back into
        // work.
        year = year < 1900 ? 1900 : year > 2099 ? 2099 : year;
        work[3] = month / 10;
        work[4] = month % 10;
        work[5] = day / 10;
        work[6] = day % 10;
        work[7] = year / 1000;
        work[8] = year / 100 % 10;
        work[9] = year / 10 % 10;
        work[10] = year % 10;
    }

    // ---- dialog ----

    public static final void resetDialog()
    {
        dialogShown = false;
        dialogScriptLength = 0;
        dialogStep = 0;
        dialogTicks = 0;
        dialogBody = "";
        dialogScroll = 0;
    }

    public static final void setDialogArea(final int top, final int bottom)
    {
        dialogTop = top;
        dialogBottom = bottom;
    }

    /**
     * Only the margin is stored; the second argument is ignored, as it is in setDialogRight.
     */
    public static final void setDialogLeft(final int margin, final int unused)
    {
        dialogLeft = margin;
    }

    public static final void setDialogRight(final int margin, final int unused)
    {
        dialogRight = margin;
    }

    /** Appends a step to the character's script: an animation and whether it loops (0 ends). */
    public static final void addDialogStep(final int animation, final int loop)
    {
        // Example: animation 3 with loop 1 is stored as 7.
        dialogScript[dialogScriptLength++] = animation << 1 | loop;
    }

    public static final void restartDialogScript()
    {
        dialogStep = 0;
        dialogTicks = 0;
    }

    public static final void setDialogFont(final BitmapFont font, final int palette)
    {
        dialogFont = font;
        dialogPalette = palette;
    }

    /**
     * While dialogOnly is set, the scroll and tick counts carry on; otherwise the new text starts
     * over.
     */
    public static final void setDialogText(final String head, final String body)
    {
        dialogBody = head + body;
        if (!dialogOnly) {
            dialogScroll = 0;
            dialogTicks = 0;
        }
    }

    public static final String dialogText()
    {
        return dialogBody;
    }

    public static final void showDialog(final boolean shown)
    {
        dialogShown = shown;
    }

    static final void drawDialog()
    {
        if (!dialogShown || dialogFont == null) {
            return;
        }
        // The scroll advances on every drawn frame and is passed to drawWrapped.
        dialogScroll++;
        // After 10 ticks the script moves to the next step, unless the current step loops (bit 0
        // set) or is the last one.
        if (++dialogTicks > 10 && dialogStep < dialogScriptLength - 1 && (dialogScript[dialogStep] & 1) == 0) {
            dialogStep++;
            dialogTicks = 0;
        }
        // Margins below 4 pixels are raised to 4. Example: a left margin of 4 and a right margin
        // of 30 give a 206-pixel box.
        final int left = Math.max(dialogLeft, 4);
        final int width = 240 - left - Math.max(dialogRight, 4);
        graphics.setColor(0xFFFFFF);
        graphics.fillRoundRect(left, dialogTop, width, dialogBottom - dialogTop, 10, 10);
        graphics.setColor(panelColor);
        graphics.drawRoundRect(left, dialogTop, width, dialogBottom - dialogTop, 10, 10);
        if (dialogScriptLength > 0) {
            // the 24-pixel character stands beside the box, in the wider margin
            drawCharacter(dialogRight > dialogLeft ? 244 - dialogRight : left - 26, dialogBottom - 24, dialogScript[dialogStep] >> 1);
        }
        dialogFont.setPalette(dialogPalette);
        // The text is centred in the box and wrapped 8 pixels narrower and lower than it.
        dialogFont.drawWrapped(graphics, dialogBody, left + width / 2, (dialogTop + dialogBottom) / 2, width - 8, dialogBottom - dialogTop - 8, dialogScroll, true);
        dialogFont.setPalette(0);
    }

    /** The character, drawn from the common image's animations. */
    static final void drawCharacter(final int x, final int y, final int animation)
    {
        if (layers != null && layers[0] != null && layers[0].frameCounts != null) {
            // The animation number wraps modulo the number of animations, and the frame follows
            // animTick modulo that animation's frame count.
            final int anim = animation % layers[0].frameCounts.length;
            layers[0].drawFrameAt(graphics, anim, animTick % layers[0].getFrameCount(anim), x, y, 0, 0, 0);
        }
    }

    public static final void clearAdvice()
    {
        adviceCount = 0;
    }

    public static final void addAdvice(final String s)
    {
        // Advice beyond eight entries is dropped.
        if (adviceCount < adviceList.length) {
            adviceList[adviceCount++] = s;
        }
    }

    public static final boolean hasAdvice()
    {
        return adviceCount > 0;
    }

    /** Shows the next advice in the dialog; true when none was left. */
    public static final boolean nextAdvice()
    {
        if (adviceCount == 0) {
            return true;
        }
        setDialogText("", adviceList[0]);
        // Shifting the whole array moves the next advice to slot 0.
        System.arraycopy(adviceList, 1, adviceList, 0, adviceList.length - 1);
        adviceCount--;
        return false;
    }

    public static final void drawAdvice()
    {
        showDialog(true);
        drawDialog();
    }

    // ---- drawing helpers ----

    /** Translucent fill: argb's alpha over whatever is drawn. */
    static final void shade(final int x, final int y, final int w, final int h, final int argb)
    {
        // A single row of argb is drawn h times with alpha processing. Example: 0xA0000000 lays
        // black at alpha 160 over the screen.
        final int[] row = new int[w];
        for (int i = 0; i < w; ++i) {
            row[i] = argb;
        }
        for (int j = 0; j < h; ++j) {
            graphics.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    public static final void shadeArea(final int x, final int y, final int w, final int h)
    {
        shade(x, y, w, h, 0xA0000000);
    }

    public static final void setGradient(final int topColor, final int bottomColor, final int left, final int right, final int top, final int bottom, final int step)
    {
        ScreenFlow.setGradientArea(topColor, bottomColor, left, right, top, bottom, step);
    }

    public static final void fillGradient()
    {
        // Colours are interpolated linearly from the top components to the end components that
        // ScreenFlow holds, one band of gradStep rows at a time. Example: rows 30 to 36 with step
        // 1 give six bands.
        for (int y = ScreenFlow.gradTop; y < ScreenFlow.gradBottom; y += Math.max(1, ScreenFlow.gradStep)) {
            final int k = y - ScreenFlow.gradTop;
            final int span = Math.max(1, ScreenFlow.gradBottom - ScreenFlow.gradTop);
            graphics.setColor(ScreenFlow.gradRed + (ScreenFlow.gradEndRed - ScreenFlow.gradRed) * k / span, ScreenFlow.gradGreen + (ScreenFlow.gradEndGreen - ScreenFlow.gradGreen) * k / span, ScreenFlow.gradBlue + (ScreenFlow.gradEndBlue - ScreenFlow.gradBlue) * k / span);
            graphics.fillRect(ScreenFlow.gradLeft, y, ScreenFlow.gradRight - ScreenFlow.gradLeft, Math.max(1, ScreenFlow.gradStep));
        }
    }

    public static final void drawTitle(final Graphics g, final String title)
    {
        g.setClip(0, 0, 240, 320);
        // The title is centred at x 120 on the top bar, anchored TOP|HCENTER (17).
        ScreenFlow.fillGradient(g, gradientTop, gradientBottom, 0, 320, 10);
        drawTopBar(world, false);
        if (fonts[0] != null && title != null) {
            fonts[0].setPalette(6);
            fonts[0].drawString(g, title, 120, 7, 17);
        }
    }

    public static final void drawTopBar(final int barWorld, final boolean unused)
    {
        // Worlds 0 to 4 take the odd WORLD_COLORS entries; drawFrameBorder takes the even ones.
        // Any other value uses panelColor.
        graphics.setColor(barWorld >= 0 && barWorld < 5 ? ScreenFlow.WORLD_COLORS[barWorld * 2 + 1] : panelColor);
        graphics.fillRect(0, 0, 240, 25);
        graphics.setColor(highlightColor);
        graphics.drawLine(0, 24, 240, 24);
    }

    public static final void drawBackdrop(final int backWorld, final int top, final int bottom)
    {
        // Indexes 0 to 11 pick a bgColors entry; any other index uses gradientBottom.
        graphics.setColor(backWorld >= 0 && backWorld < bgColors.length ? bgColors[backWorld] : gradientBottom);
        graphics.fillRect(0, top, 240, bottom - top);
        graphics.setColor(highlightColor);
        graphics.drawLine(0, top, 240, top);
        graphics.drawLine(0, bottom - 1, 240, bottom - 1);
    }

    /** The screen frame (mask bits: 1 top, 2 bottom, 4 left, 8 right) and the dialog when shown. */
    public static final void drawFrameBorder(final Graphics g, final int frameWorld, final int mask)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(frameWorld >= 0 && frameWorld < 5 ? ScreenFlow.WORLD_COLORS[frameWorld * 2] : highlightColor);
        if ((mask & 1) != 0) {
            g.fillRect(0, 25, 240, 3);
        }
        if ((mask & 2) != 0) {
            g.fillRect(0, 302, 240, 3);
        }
        if ((mask & 4) != 0) {
            g.fillRect(0, 25, 3, 280);
        }
        if ((mask & 8) != 0) {
            g.fillRect(237, 25, 3, 280);
        }
        drawDialog();
        drawSoftKeys();
    }

    /**
     * x is the box's centre; a selected box is filled with highlightColor and outlined in white.
     */
    static final void drawBox(final int x, final int y, final int w, final int h, final int style, final boolean selected)
    {
        graphics.setColor(selected ? highlightColor : style >= 0 && style < 5 ? menuColors[style] : 0xFFFFFF);
        graphics.fillRoundRect(x - w / 2, y, w, h, 8, 8);
        graphics.setColor(selected ? 0xFFFFFF : panelColor);
        graphics.drawRoundRect(x - w / 2, y, w, h, 8, 8);
    }

    public static final void drawButton(final int x, final int y, final int style, final boolean selected)
    {
        drawBox(x, y, 150, 24, style, selected);
    }

    public static final void drawWideButton(final int x, final int y, final int style, final boolean selected)
    {
        drawBox(x, y, 220, 54, style, selected);
    }

    public static final void drawListButton(final int x, final int y, final int style, final boolean selected)
    {
        drawBox(x, y, 180, 24, style, selected);
    }

    /** The brain-age badge: value is an age or a face frame. */
    public static final void drawBadge(final int x, final int y, final int value, final boolean fresh)
    {
        final int size = compactBadge ? 40 : 56;
        // A fresh badge blinks, showing the highlight for 10 ticks out of every 20.
        graphics.setColor(fresh && frameCount % 20 < 10 ? highlightColor : panelColor);
        graphics.fillArc(x - size / 2, y - size / 2, size, size, 0, 360);
        graphics.setColor(0xFFFFFF);
        graphics.drawArc(x - size / 2, y - size / 2, size, size, 0, 360);
        if (fonts[0] != null) {
            fonts[0].setPalette(6);
            fonts[0].drawNumber(graphics, value, x, y - 5, 17);
        }
    }

    public static final void drawBlinkBox(final int x, final int y, final int w, final int h, final int thick, final int color)
    {
        graphics.setColor(color);
        for (int i = 0; i < thick; ++i) {
            // Draws thick nested rectangles, each one pixel further in.
            graphics.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
    }

    /** An arrow frame bobbing along (dx, dy) over a period of k ticks. */
    public static final void drawArrow(final BitmapFont font, final int frame, final int x, final int y, final int dx, final int dy, final int k)
    {
        if (font != null) {
            // The first half of each k-tick period draws at rest and the second half 2 steps along
            // (dx, dy). Example: k 10 and dx 1 shift the frame 2 pixels right for ticks 5 to 9.
            final int offset = animTick % k < k / 2 ? 0 : 2;
            font.drawFrame(graphics, frame, x + dx * offset, y + dy * offset, 0, 0, 0);
        }
    }

    /** The blinking "press a key" line. */
    public static final void drawPrompt(final BitmapFont font, final int x, final int y, final int anchor)
    {
        // Visible for 14 ticks out of every 20.
        if (font != null && frameCount % 20 < 14) {
            font.setPalette(6);
            font.drawString(graphics, text[611], x, y, anchor);
        }
    }

    /** Axes and grid of a chart whose bottom left corner is (x, y). */
    public static final void drawChart(final int x, final int y, final int w, final int h, final boolean columnsShown, final boolean rowsShown, final int columns, final int rows, final int columnStep, final int rowStep, final boolean numbers, final int firstValue, final int valueStep, final String xLabel, final String yLabel)
    {
        graphics.setColor(0xFFFFFF);
        // Inner grid lines fall at i / columns and i / rows of the size; the axes are drawn over
        // them in black.
        for (int i = 1; columnsShown && i < columns; ++i) {
            graphics.drawLine(x + w * i / columns, y - h, x + w * i / columns, y);
        }
        for (int i = 1; rowsShown && i < rows; ++i) {
            graphics.drawLine(x, y - h * i / rows, x + w, y - h * i / rows);
        }
        graphics.setColor(0);
        graphics.drawLine(x, y - h, x, y);
        graphics.drawLine(x, y, x + w, y);
        if (fonts[0] == null) {
            return;
        }
        fonts[0].setPalette(0);
        // Numbers start at firstValue and are placed every valueStep columns.
        for (int i = 0; numbers && i <= columns; i += valueStep) {
            fonts[0].drawNumber(graphics, firstValue + i, x + w * i / columns, y + 3, 17);
        }
        fonts[0].drawString(graphics, xLabel, x + w, y + 3, 20);
        fonts[0].drawString(graphics, yLabel, x - 2, y - h - 12, 24);
    }

    public static final void drawPlayfield()
    {
        if (pausedFrame != null) {
            // The clip keeps the frozen game inside rows 25 to 305, clear of the top bar and the
            // bottom strip.
            graphics.setClip(0, 25, 240, 280);
            graphics.drawImage(pausedFrame, 0, 0, 0);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    // ---- mini-game framework ----

    /** Resets one game: every state holder, the counts, the timers and the start level. */
    public static final void startLevel()
    {
        currentState = state = nextState = 0;
        score = correctCount = wrongCount = 0;
        // Difficulty steps the start level by 33: difficulty 2 starts at 66.
        level = difficulty > 0 ? difficulty * 33 : 0;
        subMode = challenge;
        selectedIndex = holdTime = introTimer = 0;
        timerElapsed = elapsedTime = 0;
        timerElapsedTicks = 0;
        timerLimit = GAME_SECONDS;
        timerRunning = gameOver = false;
        flashTime = 0;
        roundCounter = 0;
        command = 0;
        pulseOn = pulseActive = false;
        pulseTimer = 0;
    }

    /** Arms the countdown that runs in state introAt after the instruction page (state initial). */
    public static final void prepareCountdown(final int introAt, final int initial)
    {
        introTimer = 3;
        introTime = 0;
        // A right label of -1 is what lets tick pause the game with the 0x2000 key.
        setSoftKeys(-5, -1);
    }

    public static final int executeCommand(final int n)
    {
        command = n;
        return command;
    }

    public static final boolean anyKeyPressed()
    {
        // Any mapped key except 0x2000, which tick keeps for pausing.
        return (keysPressed & 0x7FFFF & ~0x2000) != 0;
    }

    /** The instruction page: the game's help text. */
    public static final void drawInstructions(final boolean unused)
    {
        // The game index selects its title (text 155 + index) and its help text (text 175 +
        // index).
        final int game = screenQueue[screenHead] - 15;
        graphics.setColor(0xFFFFFF);
        graphics.fillRoundRect(10, 40, 220, 250, 12, 12);
        graphics.setColor(panelColor);
        graphics.drawRoundRect(10, 40, 220, 250, 12, 12);
        fonts[0].setPalette(0);
        fonts[0].drawString(graphics, text[155 + game], 120, 48, 17);
        fonts[0].drawWrapped(graphics, text[175 + game], 120, 165, 200, 190, 0, true);
        drawPrompt(fonts[0], 120, 275, 17);
    }

    /** The countdown 3, 2, 1; true once it ran out, when the game's clock starts. */
    public static final boolean updateIntro()
    {
        introTime += frameDelta;
        // Shows 3 for the first 700 ms, then 2 and 1, and reaches 0 at 2100 ms, when the game
        // clock starts.
        introTimer = 3 - (int)(introTime / 700);
        if (introTimer <= 0) {
            introTimer = 0;
            timerRunning = true;
            return true;
        }
        return false;
    }

    public static final void drawNumberBox(final int number)
    {
        graphics.setColor(panelColor);
        graphics.fillRoundRect(90, 130, 60, 60, 12, 12);
        graphics.setColor(0xFFFFFF);
        graphics.drawRoundRect(90, 130, 60, 60, 12, 12);
        fonts[0].setPalette(6);
        // Numbers of 0 or less show text 612 instead.
        if (number > 0) {
            fonts[0].drawNumber(graphics, number, 120, 155, 17);
        }
        else {
            fonts[0].drawString(graphics, text[612], 120, 155, 17);
        }
    }

    /** True once the game's time is up, but only while the player can answer (inputState). */
    public static final boolean updateTimer(final boolean inputState)
    {
        if (!timerRunning) {
            return false;
        }
        // Time keeps accumulating while the timer runs, but the end is reported only once and only
        // in an input state. Example: a 60-second limit ends at 60000 ms.
        timerElapsed += frameDelta;
        timerElapsedTicks = (int)timerElapsed;
        if (!gameOver && inputState && timerElapsed >= timerLimit * 1000L) {
            gameOver = true;
            return true;
        }
        return false;
    }

    public static final void drawTimer()
    {
        if (!timerRunning || gameOver) {
            return;
        }
        // Bar width shrinks from 220 pixels: 15 s into 60 s leaves 220 - 55 = 165.
        final int left = (int)(220L - 220L * timerElapsed / (timerLimit * 1000L));
        graphics.setColor(0);
        graphics.fillRect(9, 29, 222, 8);
        setGradient(barTopColors[2], barBotColors[2], 10, 10 + Math.max(0, left), 30, 36, 1);
        fillGradient();
    }

    public static final void updateHold()
    {
        holdTime += frameDelta;
        elapsedTime += frameDelta;
        if (pulseTimer > 0) {
            pulseTimer--;
        }
        // The pulse counts as active while more than four ticks of pulseTimer remain.
        pulseActive = pulseTimer > 4;
    }

    /** Records a round: counts it, scores it by level and speed, and moves the level. */
    public static final void advanceTurn(final boolean ok)
    {
        if (ok) {
            correctCount++;
            // Score is 10 + level + max(0, 30 - holdTime / 200). Example: level 20 and holdTime
            // 2000 give 10 + 20 + 20 = 50.
            score += 10 + level + Math.max(0, 30 - holdTime / 200);
            // The level rises by 5 up to 99, and a miss lowers it by 5 down to 0.
            level = Math.min(99, level + 5);
            playSound(2);
            if (vibrationOn) {
                // Display.vibrate(0) stops any running vibration.
                GloftMBRC.display.vibrate(0);
            }
        }
        else {
            wrongCount++;
            score -= 20;
            level = Math.max(0, level - 5);
            playSound(3);
            if (vibrationOn) {
                GloftMBRC.display.vibrate(150);
            }
        }
        flashTime = 0;
        roundCounter++;
    }

    /** Records a round whose answer is entry i: right when the cursor is on it. */
    public static final boolean judgeSelection(final int i)
    {
        // The round is right exactly when the cursor is on entry i.
        final boolean ok = selectedIndex == i;
        advanceTurn(ok);
        return ok;
    }

    public static final boolean updateFlash()
    {
        flashTime += frameTime;
        // True once 800 ms of result display have passed since advanceTurn reset flashTime.
        return flashTime >= 800;
    }

    public static final void drawResultBox(final boolean ok)
    {
        graphics.setColor(ok ? 0x20A020 : 0xC02020);
        graphics.fillRoundRect(50, 140, 140, 36, 12, 12);
        graphics.setColor(0xFFFFFF);
        graphics.drawRoundRect(50, 140, 140, 36, 12, 12);
        fonts[0].setPalette(6);
        fonts[0].drawString(graphics, text[ok ? 609 : 610], 120, 152, 17);
    }

    public static final void stopTimer()
    {
        timerRunning = false;
        playSound(4);
    }

    public static final void drawTimeUp()
    {
        graphics.setColor(panelColor);
        graphics.fillRoundRect(30, 130, 180, 50, 14, 14);
        graphics.setColor(0xFFFFFF);
        graphics.drawRoundRect(30, 130, 180, 50, 14, 14);
        fonts[0].setPalette(6);
        fonts[0].drawString(graphics, text[608], 120, 150, 17);
    }

    public static final void drawHud()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 305, 240, 15);
        fonts[0].setPalette(6);
        // The shown level is level * 9 / 100 + 1, from 1 at level 0 to 9 at level 99; level 66
        // shows 6.
        fonts[0].drawString(graphics, text[614] + " " + (level * 9 / 100 + 1), 4, 308, 20);
        drawSoftKeys();
    }

    public static final void handleNavigation(final int axis, final int count)
    {
        final int keys = keysDown | keysRepeat;
        // Axis 0 moves with '4' and 0x8000 down the list and with '6' and 0x10000 up it; any other
        // axis uses '2' and '8' with their bits. The index is clamped to 0..count - 1 and does not
        // wrap.
        if ((keys & (axis == 0 ? 0x8010 : 0x4004)) != 0 && selectedIndex > 0) {
            selectedIndex--;
            playSound(1);
        }
        if ((keys & (axis == 0 ? 0x10040 : 0x20100)) != 0 && selectedIndex < count - 1) {
            selectedIndex++;
            playSound(1);
        }
    }

    /**
     * The end of a game, on each tick of its time-up state; acts once: score and rank, the
     * record and statistics for the play mode, then the screen the flow queued behind the game.
     */
    public static final void finishGame()
    {
        // Once nextScreen has been requested, later calls before the switch return, so the
        // counters are added only once.
        if (switchPending || pendingScreen >= 0) {
            return;
        }
        final int game = screenQueue[screenHead] - 15;
        final int points = score < 0 ? 0 : score;
        // Example: 700 points give rank 2; 1200 or more give rank 0, and under 200 give 5.
        rank = points >= 1200 ? 0 : points >= 900 ? 1 : points >= 650 ? 2 : points >= 400 ? 3 : points >= 200 ? 4 : 5;
        writeInt(STAT_GAMES, readInt(STAT_GAMES) + 1);
        // A game counts as completed only if at least one round was answered.
        if (correctCount + wrongCount > 0) {
            writeInt(STAT_COMPLETED, readInt(STAT_COMPLETED) + 1);
        }
        // The full time limit is added, not the time actually played.
        writeInt(STAT_TIME, readInt(STAT_TIME) + timerLimit * 1000);
        // Games 0 to 2 belong to category 0, and so on up to games 12 to 14 in category 4.
        writeShort(STAT_CATEGORY + 2 * (game / 3), readShort(STAT_CATEGORY + 2 * (game / 3)) + 1);
        writeShort(STAT_GAME + 2 * game, readShort(STAT_GAME + 2 * game) + 1);
        if (tutorialActive) {
            // Example: level 40 adds 15 to trialScore.
            trialScore += level * 3 / 8;
        }
        if (challenge == 1 || challenge == 2) {
            // Challenge 1 adds to the short at 566 and the int at 568; challenge 2 uses 572 and
            // 574.
            final int at = challenge == 1 ? 566 : 572;
            writeShort(at, readShort(at) + level);
            writeInt(at + 2, readInt(at + 2) + points);
        }
        else if (playMode == 0) {
            categoryScores[game / 3] = points;
            writeByte(481 + game / 3, level);
        }
        else if (rank <= 2 && game % 3 < 2) {
            writeInt(541, readInt(541) | 1 << game + 1);
        }
        // The save is written before the switch leaves the game.
        saveData(true);
        nextScreen();
    }
}
