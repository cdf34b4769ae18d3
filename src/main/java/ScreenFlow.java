/*
 * Runs the program's screens as handlers that each take a phase number. They move between screens
 * through GameConfig's screen queue: queueScreen adds an id, nextScreen starts the next one, and
 * closeScreen and gotoScreen are used for overlays. loadingScreen and unloadScreen sit between
 * screens: they fill GameConfig's resource lists for the next queued id and release them
 * afterwards. Most interactive screens run a small state machine in which nextSubState is copied
 * into GameConfig.subState at the start of each update tick, so a transition takes effect one tick
 * later. Screens hand results to each other through static fields such as confirmResult,
 * noticeAnswer, resumeResult, settingsTarget and profileStep, so the order in which they run
 * matters. Progress is kept at fixed offsets in GameConfig's data bytes: best scores from 301,
 * daily category rows from 481 with their count at 535, check histories at 547 and 556 with their
 * last index at 565, and profile fields from 7 to 17.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen handlers for the whole flow. Each public screen method takes a phase: 0 sets the screen
 * up, 1 runs one update tick, 2 paints, and 3 tears down. All state is static and shared between
 * screens, so a screen must set every field it reads in phase 0.
 */
public final class ScreenFlow
{
    /**
     * Screen id that loadingScreen takes from the queue in phase 0. unloadScreen reads it later,
     * so it must still name the screen whose resources were loaded: 6 drops the layer image caches
     * and 42 drops the text cache. loadingScreen's phase 3 also tests it with the same condition
     * as phase 0.
     */
    public static int       loadedScreen;
    /**
     * World whose resources were loaded last. loadingScreen compares it with GameConfig.world to
     * detect a world change and updates it in phase 3. mainMenuScreen sets it to 6 together with
     * the world, so the two agree while the menu runs.
     */
    public static int       lastWorld;
    /**
     * Packed 0xRRGGBB colours read in pairs. Entry world*2 becomes GameConfig.highlightColor and
     * entry world*2+1 becomes panelColor in loadingScreen. The ten entries give pairs for worlds 0
     * to 4; world 3, for example, reads entries 6 and 7.
     */
    public static final int[] WORLD_COLORS = { 18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967 };
    /**
     * Update ticks counted by unloadScreen. It is reset to 0 in phase 0, and the screen moves on
     * once the counter had already reached 5, which is the sixth tick.
     */
    public static int       releaseTicks;
    /**
     * Background image of the two splash screens. It is loaded in phase 0 and dropped in phase 3;
     * if createImage throws, the empty catch leaves whatever value the field held before.
     */
    public static Image     splashImage;
    /**
     * True from pauseScreen's set-up until its teardown. helpScreen and recordsScreen read it to
     * draw over the paused game instead of their own backdrop. With it set, helpScreen ignores its
     * browsing keys and recordsScreen skips updateKeys. pauseScreen clears it only around its
     * playSound(13) call.
     */
    public static boolean   inGame;
    /**
     * The eight pause labels in drawing order. They are filled in phase 0 and released in phase 3,
     * so painting needs the set-up phase to have run first.
     */
    public static String[]  pauseItems;
    /**
     * First line offset that creditsScreen passes to drawWrapped. It grows while text remains
     * below the box and returns to 0 after the last line, so the credits loop.
     */
    public static int       scrollOffset;
    /**
     * Text inserted in place of the five characters X.X.X inside credits text 193.
     */
    public static String versionText = null;
    /**
     * Shared by creditsScreen and helpScreen. It is the x of the scrolling text 30, moved one
     * pixel left per paint and put back at the right edge 240 once the whole string has passed the
     * left edge. Because it is shared, the ticker keeps its position when moving between the two
     * screens.
     */
    public static int tickerX = 240;
    /**
     * Packed colours in pairs per category. Entry i<<1 fills a bar and entry (i<<1)+1 fills the
     * cap drawn above it, so category 2 uses entries 4 and 5. graphScreen's line page 5 also reads
     * entry 10 as its line colour.
     */
    public static int[] categoryColors = { 44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 8323199, 16711935, 0 };
    /**
     * Set in dailyResultScreen's paint when the rank index computed from work[13] is above the one
     * from work[14] and is not -1.
     */
    public static boolean   rankUp;
    /**
     * Shared selection. It is the highlighted row of profileScreen's menu, and also the 0 or 1
     * choice on the closing two-row menus of dailyResultScreen and checkResultScreen. Those paints
     * force it back to 0 when it is outside 0 and 1, because profileScreen can leave 2 or 3 in it.
     */
    public static int       menuChoice;
    /**
     * Milliseconds that noticeScreen has shown its first, timed page; the choice page opens once
     * this passes 4000.
     */
    public static int       noticeTimer;
    /**
     * 0 while the timed first page shows, and 1 once the two choice rows take input.
     */
    public static int       noticePhase;
    /**
     * Row picked on noticeScreen: 1 for the second row and 0 for the first. titleScreen turns
     * sound off when it finds 1.
     */
    public static int       noticeAnswer;
    /**
     * Text index of the notice question. The value 194 makes noticeScreen start its cursor on the
     * second row instead of the first.
     */
    public static int       noticeTextId;
    /**
     * Text indices of the first and second choice rows. The screens that queue screen 55 set them
     * together with noticeTextId.
     */
    public static int       noticeYesId;
    public static int       noticeNoId;
    /**
     * helpScreen cursor state: [0] is the category 0-6, [1] the entry within it, [2] the scroll
     * offset of the wrapped body, [3] which row left and right change (0 the category, 1 the
     * entry), and [4] the measured width of the focused label, used to place its arrows.
     */
    public static int[] helpState;
    /**
     * helpScreen strings. Entries 0-6 are category headers, 7-26 entry names and 27-46 help
     * bodies. The entry block of category c starts at 3*c for the five worlds, or at 15+2*(c-5)
     * for the two sets, so set 6 starts at 17.
     */
    public static String[] helpTexts;
    /**
     * recordsScreen cursor: [0] is the world 0-4, [1] the stage 0-2, [3] the focused row, and [4]
     * the label width plus 22, used to place the arrows.
     */
    public static int[] recordState;
    /**
     * recordsScreen strings: 0-4 are world headers and 5-19 game names, three per world, so world
     * w stage s is entry 5+3w+s.
     */
    public static String[] recordTexts;
    /**
     * Answer from confirmScreen: 0 for none, 1 for the left soft key, and 2 for the right soft key
     * or the automatic close. The screen that opened the confirmation checks it on its next update
     * tick, acts on it and sets it back to 0, so a stale answer is never handled twice.
     */
    public static int confirmResult;
    /**
     * Text shown by confirmScreen. Callers also compare it to tell which question the answer
     * belongs to. The value 293 makes the confirmation close by itself after 1500 ms.
     */
    public static int confirmTextId;
    /**
     * Milliseconds a self-closing confirmation has been on screen.
     */
    public static int confirmTimer;
    /**
     * Name being typed. The buffer is reused across visits and refilled from string 7 each time
     * the name step starts.
     */
    public static StringBuffer nameBuffer;
    /**
     * Name as it stood on the previous tick of profileEditScreen's name step. null forces the
     * first soft-key refresh and is restored on teardown.
     */
    public static String lastName;
    /**
     * Chooses how profileEditScreen runs. -1 runs the name, the byte 13 choice and the date in
     * sequence. 0, 2 or 4 (set by settingsScreen) edit a single field and return to settings. -2
     * keeps a substate that mainMenuScreen already placed in nextSubState. Teardown puts it back
     * to -1.
     */
    public static int profileStep = -1;
    /**
     * Days per month, January first, with February given 29.
     */
    public static final byte[]  DAYS_IN_MONTH;

    /**
     * Paints counted by titleScreen. titleReady turns true during the seventh paint, so the title
     * accepts keys only after a few frames have shown. Neither field is ever reset, so later
     * visits accept keys at once.
     */
    static int titleFrames;
    static boolean titleReady;
    /**
     * True while the main menu's item 7 confirmation is open. The menu paint uses it to drop that
     * item's highlight.
     */
    static boolean resetPending;
    /**
     * World the gradient colours were last set for. -1 makes the next updatePalette call set them
     * again, which pauseScreen forces before its item 3 confirmation.
     */
    static int       paletteWorld;
    /**
     * True when today differs from the day stored at byte 641, which dailyResultScreen writes. The
     * value is passed on to drawBadge.
     */
    static boolean newDay;
    /**
     * Unlock masks of the two game sets, read from bytes 545 and 546. A value of 0 blocks choosing
     * that set, and the bits also act as the enable mask of its game list.
     */
    static int       firstSetUnlocked;
    static int secondSetUnlocked;
    /**
     * Level shown on the check menu's thermometer, computed from the newest check history with the
     * same formula as checkResultScreen.
     */
    static int checkLevel;
    /**
     * Game screen ids of the two sets. helpScreen's set categories 5 and 6 list their games in
     * this order, and selectedSet is compared to FIRST_SET by reference.
     */
    static int[] FIRST_SET;
    static int[] SECOND_SET;
    /**
     * Either FIRST_SET or SECOND_SET itself. Reference comparison picks the matching unlock mask
     * in substate 8.
     */
    static int[] selectedSet;
    /**
     * Substate the difficulty step goes back to after a wheel pick: 2 when the wheel landed on
     * random, 10 when it landed on a world.
     */
    static int backSubState;
    /**
     * Pixel offset of the wheel icons. A turn sets it to plus or minus 47, and each later tick
     * halves it toward 0 so the icons slide into place.
     */
    static int wheelOffset;
    /**
     * Wheel position 0-5. wheelWorld turns it into the world under the centre icon.
     */
    static int       wheelIndex;
    /**
     * True when the mode menu's first entry was chosen; the wheel then replaces the two-set picker
     * in substates 2 and 3.
     */
    static boolean randomPick;
    /**
     * True while the first of the two sets is highlighted in the set picker.
     */
    static boolean firstSet;
    /**
     * Game screen id, 15+world*3+stage, so world 2 stage 1 is 22. worldOfGame and (id-15)%3 turn
     * it back into the world and stage.
     */
    static int selectedGame;
    /**
     * Set once the second welcome page has been shown, so that the next key closes the dialog
     * instead of showing that page again.
     */
    static boolean welcomeHintShown;
    /**
     * Set on a pause tick that acted on a confirmation answer, so the paint of that tick returns
     * at once and clears it.
     */
    static boolean skipPaint;
    /**
     * True while nextWorldScreen plays the transition in front of world 3.
     */
    static boolean showTransition;
    /**
     * Five pairs of game id and challenge, stepped through by testSequenceScreen. Two pairs have
     * challenge 1 and three have challenge 2, which matches the divisors checkResultScreen uses.
     */
    static int[] TEST_SEQUENCE;
    /**
     * Pair index into TEST_SEQUENCE. mainMenuScreen sets it to -1 so the first increment gives 0.
     */
    static int       testIndex;
    /**
     * Five pairs of game id and challenge 0 for the tutorial run.
     */
    static int[] TUTORIAL_SEQUENCE;
    /**
     * Pair index into TUTORIAL_SEQUENCE. -1 means the tutorial intro still has to run.
     */
    static int tutorialIndex;
    /**
     * Ticks spent on the tutorial intro, kept from going negative if the count wraps.
     */
    static int introTicks;
    /**
     * False until the first key on graphScreen. That first key only reveals the page label and
     * arrows; later keys change the page.
     */
    static boolean  graphActive;
    /**
     * Nine check history values per set, read from bytes 547 and 556 and stored as 100 minus the
     * saved byte.
     */
    static byte[]   firstSetHistory;
    static byte[]   secondSetHistory;
    /**
     * Set by graphScreen when it leaves toward screen 14 or 140. The result screen that reads it
     * in phase 0 skips its saved-data updates, opens directly at its closing menu, and clears the
     * flag.
     */
    static boolean  resumeResult;
    /**
     * Eight labels of the statistics pages, paired by index with statValues. Page 0 shows 0-4 and
     * page 1 shows 5-7.
     */
    static String[] statLabels;
    static String[] statValues;
    /**
     * Statistics page, 0 or 1, wrapping in both directions.
     */
    static int      statPage;
    /**
     * Clock text rebuilt on every profile paint with a blinking colon.
     */
    static String   clockLabel;
    /**
     * Ticks driving the colon blink: the colon shows for 11 ticks out of every 22.
     */
    static int      blinkTicks;
    static String   profileName;
    /**
     * Rank index (age+1)/5-1 of the newest day row. Any negative value means there is no rank
     * text.
     */
    static int      brainRank;
    /**
     * Byte 5 of day row data[535], the value the rank is computed from.
     */
    static int      brainAge;
    /**
     * profileScreen view: 0 fills the labels, 1 is the menu, 2 the statistics and 3 the rank page.
     */
    static int      profileView;
    /**
     * True when the new score ties or beats a previous best that was above 0.
     */
    static boolean  newRecord;
    /**
     * Best score stored for this world, stage and difficulty, read before the current score may
     * replace it.
     */
    static int      previousBest;
    /**
     * True until the advice pages in dailyResultScreen have led into the transition.
     */
    static boolean  adviceFlow;
    /**
     * Set in phase 0 of the daily and trial results and cleared by the first rank-up paint.
     */
    static boolean  firstPaint;
    /**
     * Weakest and strongest categories of the day and their scores. Strict comparisons keep the
     * earlier category on a tie, and 6 stays when no score beats the starting value.
     */
    static int      weakestCategory;
    static int      strongestCategory;
    static int      weakestScore;
    static int      strongestScore;
    /**
     * True between dailyResultScreen's set-up and its teardown.
     */
    static boolean  resultActive;
    /**
     * Makes sure sound 7 plays only once, when the new gauge reaches the centre.
     */
    static boolean  gaugeSoundPlayed;
    /**
     * Rank indices derived from work[13] and work[14], recomputed on every daily result paint.
     */
    static int      newRankIndex;
    static int      oldRankIndex;
    /**
     * Keys pressed on the rank-up page: its text shows from 1, the dialog from 2, and the third
     * key moves on.
     */
    static int      rankStep;
    /**
     * Slide distance of the rank gauges. It grows only once the gauge value has reached its
     * target, and stops growing at 240.
     */
    static int      gaugeSlide;
    /**
     * Averaged scores of the two check sets. The initial values are replaced in
     * checkResultScreen's phase 0 before anything draws them.
     */
    static final int[]  checkScores;
    /**
     * Bar colours and cap colours of the two check bars, one entry per set.
     */
    static final int[]  CHECK_BAR_COLORS;
    static final int[]  CHECK_CAP_COLORS;
    /**
     * Check level 0-100 that the meter settles on. shownLevel eases toward it, starting at 100.
     */
    static int      targetLevel;
    static int      shownLevel;
    /**
     * Trial level 8*trialScore/15. It is written into all five category bytes and, on teardown,
     * into the row's byte 5.
     */
    static int      trialLevel;
    /**
     * Gradient start components as component*256 (8.8 fixed point), so the per-band deltas keep a
     * fraction.
     */
    static int      gradRed;
    static int      gradGreen;
    static int      gradBlue;
    /**
     * Gradient end components, in the same fixed-point form.
     */
    static int      gradEndRed;
    static int      gradEndGreen;
    static int      gradEndBlue;
    /**
     * Band height in pixels, never below 1.
     */
    static int      gradStep;
    /**
     * Gradient area; left and right are pixel columns, top and bottom pixel rows.
     */
    static int      gradLeft;
    static int      gradRight;
    static int      gradTop;
    static int      gradBottom;
    /**
     * Number of bands, (bottom-top)/step.
     */
    static int      gradSteps;
    /**
     * Per-band fixed-point change subtracted from the start components.
     */
    static int      gradRedDelta;
    static int      gradGreenDelta;
    static int      gradBlueDelta;

    static
    {
        final String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
        DAYS_IN_MONTH = new byte[] { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        resetPending = false;
        paletteWorld = -1;
        FIRST_SET = new int[] { 15, 24 };
        SECOND_SET = new int[] { 29, 20, 17 };
        wheelIndex = 0;
        skipPaint = false;
        TEST_SEQUENCE = new int[] { 15, 1, 24, 1, 29, 2, 20, 2, 17, 2 };
        TUTORIAL_SEQUENCE = new int[] { 24, 0, 18, 0, 23, 0, 16, 0, 27, 0 };
        clockLabel = "";
        // Starting values only; checkResultScreen overwrites both entries before they are drawn.
        checkScores = new int[] { 800, 500 };
        CHECK_BAR_COLORS = new int[] { 16776960, 16711680 };
        CHECK_CAP_COLORS = new int[] { 16777114, 16751258 };
    }

    /**
     * Loading step between screens. Phase 0 reads the next queued id and fills GameConfig's image,
     * font, sprite, sound and text lists for it. Phase 1 calls loadNext every tick and starts the
     * screen once it returns true. Phase 2 draws the loading display, and phase 3 records the
     * world now loaded.
     */
    public static final void loadingScreen(final int phase)
    {
        if (phase == 0) {
            // Every list below depends on this id, and unloadScreen later reads the same field to
            // decide what to release.
            loadedScreen = GameConfig.nextQueuedScreen();
            // Common images and colours are rebuilt for screen 6, for screens 8 to 12, and
            // whenever the world differs from the last one loaded. On any other load the previous
            // set stays.
            if (loadedScreen == 6 || lastWorld != GameConfig.world || (loadedScreen >= 8 && loadedScreen <= 12)) {
                // In this branch the world changed on some other screen, so the gradient and
                // colours come from the world. Worlds 6 and above skip this and keep what was set
                // before.
                if (loadedScreen != 6 && (loadedScreen < 8 || loadedScreen > 12)) {
                    if (GameConfig.world < 6) {
                        GameConfig.commonImageCount = 1;
                        GameConfig.commonImageIds = new int[] { 19, 1 };
                        // Same gradient table as updatePalette. A world without a case keeps the
                        // gradient already set.
                        switch (GameConfig.world) {
                            case 0: {
                                GameConfig.gradientTop = 12254207;
                                GameConfig.gradientBottom = 3187197;
                                break;
                            }
                            case 1: {
                                GameConfig.gradientTop = 16376288;
                                GameConfig.gradientBottom = 15557710;
                                break;
                            }
                            case 2: {
                                GameConfig.gradientTop = 16377803;
                                GameConfig.gradientBottom = 12290841;
                                break;
                            }
                            case 3: {
                                GameConfig.gradientTop = 13434850;
                                GameConfig.gradientBottom = 445573;
                                break;
                            }
                            case 4: {
                                GameConfig.gradientTop = 15523580;
                                GameConfig.gradientBottom = 13392636;
                                break;
                            }
                            default:
                                break;
                        }
                        // Each world owns an adjacent pair in WORLD_COLORS; world 2 reads entries
                        // 4 and 5.
                        if (GameConfig.world >= 0) {
                            GameConfig.highlightColor = WORLD_COLORS[GameConfig.world << 1];
                            GameConfig.panelColor = WORLD_COLORS[(GameConfig.world << 1) + 1];
                        }
                    }
                }
                else if (loadedScreen == 8) {
                    // Screen 8 gets its own fixed highlight and panel colours.
                    GameConfig.commonImageCount = 1;
                    GameConfig.commonImageIds = new int[] { 19, 1 };
                    GameConfig.highlightColor = 5328205;
                    GameConfig.panelColor = 6858447;
                }
                else {
                    // Screen 6 and screens 9 to 12 share this colour pair.
                    GameConfig.commonImageCount = 1;
                    GameConfig.commonImageIds = new int[] { 19, 1 };
                    GameConfig.highlightColor = 16089387;
                    GameConfig.panelColor = 6858447;
                }
            }
            // Per-screen lists. Font and sprite id arrays hold two ints per entry, so each is
            // twice its count long. Sound ids and sound slots are parallel arrays of soundCount
            // entries, and any entry not assigned keeps Java's default 0.
            switch (loadedScreen) {
                case 2: {
                    GameConfig.fontCount = 17;
                    GameConfig.fontIds = new int[] { 1, 11, 2, 255, 4, 1, -1, 4, -1, 5, -1, 5, -1, 1, -1, 15, -1, 4, -1, 1, -1, 3, -1, 1, -1, 0, 16, -1, 3, 1, 17, -1, -1, 1 };
                    break;
                }
                case 3: {
                    GameConfig.spriteCount = 1;
                    GameConfig.spriteIds = new int[] { 0, 1 };
                    // Only screen 5 sets keepResources to true. Cases without an assignment keep
                    // whatever value the previous load left.
                    GameConfig.keepResources = false;
                    break;
                }
                case 5: {
                    GameConfig.fontCount = 17;
                    GameConfig.fontIds = new int[] { -1, 1, -1, 10, -1, 255, 10, 4, 9, 5, 8, 5, 6, 1, 5, 15, 7, 4, -1, 1, -1, 3, -1, 1, -1, 0, -1, -1, -1, 1, -1, -1, -1, 1 };
                    // Two sprite entries as four ints, with one sound in slot 0.
                    GameConfig.spriteCount = 2;
                    GameConfig.spriteIds = new int[] { 47, 1, 48, 1 };
                    GameConfig.soundCount = 1;
                    GameConfig.soundIds = new int[GameConfig.soundCount];
                    GameConfig.soundSlots = new int[GameConfig.soundCount];
                    GameConfig.soundIds[0] = 22;
                    GameConfig.soundSlots[0] = 0;
                    GameConfig.keepResources = true;
                    break;
                }
                case 6: {
                    // Two sprites and five sound slots; entries 1 and 3 get ids, and index 2 gets
                    // only a slot.
                    GameConfig.spriteCount = 2;
                    GameConfig.spriteIds = new int[] { 20, 1, 52, 1 };
                    GameConfig.soundCount = 5;
                    GameConfig.soundIds = new int[GameConfig.soundCount];
                    GameConfig.soundSlots = new int[GameConfig.soundCount];
                    GameConfig.soundIds[0] = 22;
                    GameConfig.soundSlots[0] = 3;
                    GameConfig.soundIds[1] = 55;
                    GameConfig.soundSlots[1] = 0;
                    GameConfig.soundSlots[2] = 1;
                    GameConfig.soundIds[3] = 56;
                    GameConfig.soundSlots[3] = 2;
                    GameConfig.fontCount = 17;
                    GameConfig.fontIds = new int[] { -1, 1, -1, 10, -1, 255, -1, 4, -1, 5, -1, 5, -1, 1, -1, 15, -1, 4, 11, 1, 12, 3, 14, 1, -1, 0, -1, -1, -1, 1, -1, -1, 18, 1 };
                    break;
                }
                case 8: {
                    // Screens 8, 9 and 10 load the same single sprite and one sound in slot 0 of a
                    // two-entry table.
                    GameConfig.spriteCount = 1;
                    GameConfig.spriteIds = new int[] { 20, 1 };
                    GameConfig.soundCount = 2;
                    GameConfig.soundIds = new int[GameConfig.soundCount];
                    GameConfig.soundSlots = new int[GameConfig.soundCount];
                    GameConfig.soundIds[0] = 55;
                    GameConfig.soundSlots[0] = 0;
                    break;
                }
                case 9: {
                    GameConfig.spriteCount = 1;
                    GameConfig.spriteIds = new int[] { 20, 1 };
                    GameConfig.soundCount = 2;
                    GameConfig.soundIds = new int[GameConfig.soundCount];
                    GameConfig.soundSlots = new int[GameConfig.soundCount];
                    GameConfig.soundIds[0] = 55;
                    GameConfig.soundSlots[0] = 0;
                    break;
                }
                case 10: {
                    GameConfig.spriteCount = 1;
                    GameConfig.spriteIds = new int[] { 20, 1 };
                    GameConfig.soundCount = 2;
                    GameConfig.soundIds = new int[GameConfig.soundCount];
                    GameConfig.soundSlots = new int[GameConfig.soundCount];
                    GameConfig.soundIds[0] = 55;
                    GameConfig.soundSlots[0] = 0;
                    break;
                }
                case 13: {
                    // Four sound ids in entries 1 to 4 with slots 2 to 5; entry 0 keeps id 0.
                    GameConfig.spriteCount = 2;
                    GameConfig.spriteIds = new int[] { 49, 1, 50, 3 };
                    GameConfig.soundCount = 5;
                    GameConfig.soundIds = new int[GameConfig.soundCount];
                    GameConfig.soundSlots = new int[GameConfig.soundCount];
                    GameConfig.soundIds[1] = 65;
                    GameConfig.soundSlots[1] = 2;
                    GameConfig.soundIds[2] = 66;
                    GameConfig.soundSlots[2] = 3;
                    GameConfig.soundIds[3] = 67;
                    GameConfig.soundSlots[3] = 4;
                    GameConfig.soundIds[4] = 68;
                    GameConfig.soundSlots[4] = 5;
                    break;
                }
                case 14:
                case 140:
                case 141: {
                    // Screens 14, 140 and 141 share four sprite pairs. 140 raises the count to
                    // four and loads them all, while the other two load only the first three.
                    GameConfig.spriteCount = 3;
                    if (loadedScreen == 140) {
                        ++GameConfig.spriteCount;
                    }
                    GameConfig.spriteIds = new int[] { 20, 1, 13, 1, 51, 1, 52, 1 };
                    // Ten sound entries, of which only indices 1, 3, 6, 7 and 8 get ids; the rest
                    // keep 0.
                    GameConfig.soundCount = 10;
                    GameConfig.soundIds = new int[GameConfig.soundCount];
                    GameConfig.soundSlots = new int[GameConfig.soundCount];
                    GameConfig.soundIds = new int[GameConfig.soundCount];
                    GameConfig.soundSlots = new int[GameConfig.soundCount];
                    GameConfig.soundIds[1] = 55;
                    GameConfig.soundSlots[1] = 0;
                    GameConfig.soundIds[3] = 56;
                    GameConfig.soundSlots[3] = 2;
                    GameConfig.soundIds[6] = 72;
                    GameConfig.soundSlots[6] = 4;
                    GameConfig.soundIds[7] = 73;
                    GameConfig.soundSlots[7] = 4;
                    GameConfig.soundIds[8] = 74;
                    GameConfig.soundSlots[8] = 4;
                    break;
                }
                // Each game screen from 15 to 29 gets its own sprite list here. Its sound table is
                // replaced after the switch.
                case 15: {
                    GameConfig.spriteCount = 2;
                    GameConfig.spriteIds = new int[] { 29, 255, 30, 1 };
                    break;
                }
                case 16: {
                    GameConfig.spriteCount = 1;
                    GameConfig.spriteIds = new int[] { 25, 255 };
                    break;
                }
                case 17: {
                    GameConfig.spriteCount = 1;
                    GameConfig.spriteIds = new int[] { 54, 1 };
                    break;
                }
                case 18: {
                    GameConfig.spriteCount = 3;
                    GameConfig.spriteIds = new int[] { 37, 255, 38, 255, 39, 255 };
                    break;
                }
                case 19: {
                    GameConfig.spriteCount = 1;
                    GameConfig.spriteIds = new int[] { 41, 1 };
                    break;
                }
                case 20: {
                    GameConfig.spriteCount = 2;
                    GameConfig.spriteIds = new int[] { 23, 255, 24, 15 };
                    break;
                }
                case 21: {
                    GameConfig.spriteCount = 2;
                    GameConfig.spriteIds = new int[] { 35, 255, 36, 1 };
                    break;
                }
                case 22: {
                    GameConfig.spriteCount = 2;
                    GameConfig.spriteIds = new int[] { 32, 1, 33, 1 };
                    break;
                }
                // These two game screens load no sprites.
                case 23:
                case 29: {
                    GameConfig.spriteCount = 0;
                    GameConfig.spriteIds = new int[0];
                    break;
                }
                case 24: {
                    GameConfig.spriteCount = 3;
                    GameConfig.spriteIds = new int[] { 26, 255, 27, 255, 28, 1 };
                    break;
                }
                case 25: {
                    GameConfig.spriteCount = 1;
                    GameConfig.spriteIds = new int[] { 40, 255 };
                    break;
                }
                case 26: {
                    GameConfig.spriteCount = 1;
                    GameConfig.spriteIds = new int[] { 34, 255 };
                    break;
                }
                case 27: {
                    GameConfig.spriteCount = 1;
                    GameConfig.spriteIds = new int[] { 53, 1 };
                    break;
                }
                case 28: {
                    GameConfig.spriteCount = 0;
                    GameConfig.spriteIds = new int[0];
                    break;
                }
                case 42: {
                    GameConfig.textCount = 1;
                    // Loads text resource 42 plus the language byte at 20, so each language has
                    // its own text block: language 3 loads 45.
                    GameConfig.textIds = new int[] { 42 + GameConfig.readByte(20) };
                    GameConfig.keepResources = false;
                    break;
                }
                case 43: {
                    GameConfig.keepResources = false;
                    break;
                }
                case 55: {
                    GameConfig.keepResources = false;
                    break;
                }
                case 106: {
                    GameConfig.textCount = 2;
                    // Same language-dependent text block, plus text resource 15.
                    GameConfig.textIds = new int[] { 42 + GameConfig.readByte(20), 15 };
                    break;
                }
                default: {
                    GameConfig.keepResources = false;
                    break;
                }
            }
            // Every game screen from 15 to 29 replaces the sound table set above with this
            // fifteen-entry one, leaving indices 12 and 14 at 0, while keeping the sprite list
            // from the switch.
            if (loadedScreen >= 15 && loadedScreen <= 29) {
                GameConfig.soundCount = 15;
                GameConfig.soundIds = new int[GameConfig.soundCount];
                GameConfig.soundSlots = new int[GameConfig.soundCount];
                GameConfig.soundIds[0] = 57;
                GameConfig.soundSlots[0] = 7;
                GameConfig.soundIds[1] = 58;
                GameConfig.soundSlots[1] = 6;
                GameConfig.soundIds[2] = 59;
                GameConfig.soundSlots[2] = 8;
                GameConfig.soundIds[3] = 60;
                GameConfig.soundSlots[3] = 4;
                GameConfig.soundIds[4] = 61;
                GameConfig.soundSlots[4] = 5;
                GameConfig.soundIds[5] = 62;
                GameConfig.soundSlots[5] = 2;
                GameConfig.soundIds[6] = 63;
                GameConfig.soundSlots[6] = 2;
                GameConfig.soundIds[7] = 64;
                GameConfig.soundSlots[7] = 1;
                GameConfig.soundIds[8] = 69;
                GameConfig.soundSlots[8] = 1;
                GameConfig.soundIds[9] = 70;
                GameConfig.soundSlots[9] = 1;
                GameConfig.soundIds[10] = 71;
                GameConfig.soundSlots[10] = 1;
                GameConfig.soundIds[11] = 55;
                GameConfig.soundSlots[11] = 0;
                GameConfig.soundIds[13] = 56;
                GameConfig.soundSlots[13] = 1;
                GameConfig.stopSounds();
            }
        }
        // Loading spreads over ticks. The queued screen starts only on the tick when loadNext
        // reports that it is done.
        if (phase == 1 && GameConfig.loadNext()) {
            GameConfig.nextScreen();
        }
        if (phase == 2) {
            GameConfig.setSoftKeys(-5, -5);
            GameConfig.drawLoading(GameConfig.graphics);
        }
        if (phase == 3) {
            // remember the world whose resources are now loaded
            if (loadedScreen == 6 || lastWorld != GameConfig.world || (loadedScreen >= 8 && loadedScreen <= 12)) {
                // The condition repeats the one in phase 0, so lastWorld moves only on loads that
                // rebuilt the common set.
                lastWorld = GameConfig.world;
            }
            BitmapFont.clearCache();
        }
    }

    /**
     * Releases what the previous screen used, then waits six update ticks before starting the next
     * queued screen.
     */
    public static final void unloadScreen(final int phase)
    {
        if (phase == 0) {
            GameConfig.releaseResources();
            // World resources go only when the loaded screen was 6 or the world changed, which
            // matches when loadingScreen rebuilds them. Otherwise the next screen of the same
            // world reuses them.
            if (loadedScreen == 6 || lastWorld != GameConfig.world) {
                // The loop rechecks layers for null on every pass, so a missing array skips the
                // loop, and null layers inside it are stepped over.
                for (int i = 0; GameConfig.layers != null && i < GameConfig.layers.length; ++i) {
                    if (GameConfig.layers[i] != null) {
                        GameConfig.layers[i].imageCache = null;
                    }
                }
                GameConfig.layers = null;
                GameConfig.commonImageIds = null;
            }
            // Screen 42 loaded a language text block, so that cache is dropped here.
            if (loadedScreen == 42) {
                GameConfig.textCache = null;
            }
            BitmapFont.clearCache();
            releaseTicks = 0;
        }
        // Post-increment means the test sees 0 to 5 on ticks one to six, so nextScreen runs on the
        // sixth tick and then on every tick after it.
        if (phase == 1 && releaseTicks++ >= 5) {
            GameConfig.nextScreen();
        }
    }

    /**
     * Phase 0 queues screen 43 and starts it at once; the other phases do nothing.
     */
    public static final void startScreen(final int phase)
    {
        if (phase == 0) {
            GameConfig.queueScreen(43, false);
            GameConfig.nextScreen();
        }
    }

    /**
     * Phase 0 queues screen 2 and starts it at once; the other phases do nothing.
     */
    public static final void introScreen(final int phase)
    {
        if (phase == 0) {
            GameConfig.queueScreen(2, true);
            GameConfig.nextScreen();
        }
    }

    /**
     * Byte 19 marks that the first run is finished. On later starts it queues screen 6 with
     * settingsTarget 3. The first start sets the byte, saves, fills in the notice question, and
     * queues the notice (55) followed by screen 5.
     */
    public static final void firstRunScreen(final int phase)
    {
        if (phase == 0) {
            if (GameConfig.readByte(19) == 1) {
                GameConfig.queueScreen(6, true);
                // settingsTarget 3 makes mainMenuScreen's set-up call gotoScreen(12), and makes
                // settingsScreen's first step open the language list and reset the target to 0.
                GameConfig.settingsTarget = 3;
            }
            else {
                // The byte is saved before the notice, so the first-run branch runs only once even
                // if the program stops during the notice.
                GameConfig.writeByte(19, 1);
                GameConfig.saveData(true);
                // Question 194 with rows 195 and 196. noticeScreen starts its cursor on the second
                // row for this question.
                noticeTextId = 194;
                noticeYesId = 195;
                noticeNoId = 196;
                GameConfig.queueScreen(55, true);
                GameConfig.queueScreen(5, true);
            }
            GameConfig.nextScreen();
        }
    }

    /**
     * Picks the language on the first run. When byte 19 is already 1, it restores the saved
     * language from byte 20 and goes straight on to the notice and screen 5 without painting.
     */
    public static final void languageScreen(final int phase)
    {
        if (phase == 0) {
            if (GameConfig.readByte(19) == 1) {
                GameConfig.language = GameConfig.readByte(20);
                noticeTextId = 194;
                noticeYesId = 195;
                noticeNoId = 196;
                GameConfig.queueScreen(55, true);
                GameConfig.queueScreen(5, true);
                GameConfig.nextScreen();
            }
            else {
                // Starts the picker on language 0 with the soft keys for the list.
                GameConfig.language = 0;
                GameConfig.setSoftKeys(-5, -3);
            }
        }
        // Acts only on ticks that have a key. The two direction masks move within 0 to 4 and clamp
        // at the ends rather than wrap.
        if (phase == 1 && (GameConfig.keysPressed | GameConfig.keysRepeated) != 0) {
            if ((GameConfig.keysPressed & 0x4004) != 0 && --GameConfig.language < 0) {
                GameConfig.language = 0;
            }
            if ((GameConfig.keysPressed & 0x20100) != 0 && ++GameConfig.language > 4) {
                GameConfig.language = 4;
            }
            // Either confirm mask stores the choice at byte 20, saves, and queues 42. The load for
            // screen 42 reads that byte to choose the text block.
            if ((GameConfig.keysPressed & 0x2000) != 0 || (GameConfig.keysPressed & 0x40020) != 0) {
                GameConfig.writeByte(20, GameConfig.language);
                GameConfig.saveData(true);
                GameConfig.queueScreen(42, true);
                GameConfig.nextScreen();
            }
        }
        // Painted only before the first run is marked done; once byte 19 is 1, phase 0 has already
        // moved on.
        if (phase == 2 && GameConfig.readByte(19) == 0) {
            GameConfig.graphics.setClip(0, 0, 240, 320);
            GameConfig.graphics.setColor(0);
            GameConfig.graphics.fillRect(0, 0, 240, 320);
            // y steps from 109 to 118 to 136; the language rows start at 136 with 13 pixels
            // between them, which is where the highlight bar below is placed.
            int y = 109;
            GameConfig.drawBackdrop(GameConfig.world, 109, 210);
            y += 9;
            GameConfig.fonts[0].setPalette(6);
            GameConfig.fonts[0].drawWrapped(GameConfig.graphics, GameConfig.text[52], 120, 122, 240, 157, 0, true);
            y += 18;
            GameConfig.graphics.setColor(11250603);
            // The bar top is 136 + language*13 - 1, one pixel above the row text, so language 2
            // puts an 11 pixel bar at 161 behind the row drawn at 162.
            GameConfig.graphics.fillRect(0, 136 + GameConfig.language * 13 - 1, 240, 11);
            for (int i = 0; i < 5; ++i) {
                GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[i + 43], 120, y, 17);
                y += 13;
            }
            GameConfig.drawSoftKeys();
        }
    }

    /**
     * Shows frame 0 of sprite 0 centred on white, then queues screen 106 after a delay.
     */
    public static final void logoScreen(final int phase)
    {
        if (phase == 0) {
            // work[0] is the delay counter. The work array is replaced, so no values left by the
            // previous screen remain.
            GameConfig.work = new int[1];
            GameConfig.work[0] = 0;
            GameConfig.graphics.setClip(0, 0, 240, 320);
        }
        if (phase == 1) {
            // For the first 45 ticks each tick adds 1. After that each tick adds 1 plus frameTime,
            // so the counter mixes ticks and milliseconds: with frameTime 50, every tick past the
            // 45th adds 51 until the sum passes 3000.
            GameConfig.work[0]++;
            if (GameConfig.work[0] > 45) {
                GameConfig.work[0] += GameConfig.frameTime;
                if (GameConfig.work[0] > 3000) {
                    GameConfig.queueScreen(106, true);
                    GameConfig.nextScreen();
                }
            }
        }
        if (phase == 2) {
            GameConfig.graphics.setColor(16777215);
            GameConfig.graphics.fillRect(0, 0, 240, 320);
            GameConfig.graphics.setClip(0, 0, 240, 320);
            GameConfig.sprites[0].drawFrame(GameConfig.graphics, 0, 120, 160, 0, 0, 0);
        }
    }

    /**
     * Shows image /vs with texts. Key 0x2000 starts the tutorial, and key 0x1000 clears bit 0 of
     * runFlags and stops sound.
     */
    public static final void startSplashScreen(final int n)
    {
        if (n == 0) {
            try {
                splashImage = Image.createImage("/vs");
            }
            catch (Exception ex) {}
        }
        if (n == 1) {
            if ((GameConfig.keysPressed & 0x2000) != 0) {
                startTutorial();
            }
            else if ((GameConfig.keysPressed & 0x1000) != 0) {
                // The same runFlags bit that mainMenuScreen and pauseScreen clear after their item
                // 7 confirmation.
                GameConfig.runFlags &= ~1;
                GameConfig.stopSounds();
            }
        }
        if (n == 2) {
            GameConfig.graphics.setClip(0, 0, 240, 320);
            GameConfig.graphics.drawImage(splashImage, 0, 0, 0);
            GameConfig.graphics.setColor(8421504);
            // Font.getFont(32, 0, 0) asks MIDP for the monospace face, plain style, medium size.
            final Font font = Font.getFont(32, 0, 0);
            GameConfig.graphics.setFont(font);
            // Text 603 may hold '|' breaks. Anchor 3 (HCENTER|VCENTER) centres the whole block on
            // x 120, y 35.
            drawMultiline(GameConfig.text[603], 120, 35, font.getHeight(), 3);
            drawAnchored(GameConfig.text[591], 120, 232, 33);
            // Style 0 is plain; size 8 is MIDP's SIZE_SMALL.
            final Font boldFont = Font.getFont(32, 0, 8);
            GameConfig.graphics.setFont(boldFont);
            drawAnchored(GameConfig.text[595], 120, 259, 3);
            GameConfig.graphics.setFont(Font.getFont(32, 0, 0));
            // Anchors 36 (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM) place texts 599 and 600 in the two
            // bottom corners at y 316.
            drawAnchored(GameConfig.text[599], 4, 316, 36);
            drawAnchored(GameConfig.text[600], 236, 316, 40);
        }
        if (n == 3) {
            splashImage = null;
            // Phase 3 refreshes the gradient for the current world before the next screen paints.
            updatePalette();
        }
    }

    /**
     * Calls resetData(true) on entry and shows /ve. Key 0x2000 sets quitRequested, and key 0x1000
     * returns to screen 6 with sound stopped.
     */
    public static final void endSplashScreen(final int n)
    {
        if (n == 0) {
            GameConfig.resetData(true);
            try {
                splashImage = Image.createImage("/ve");
            }
            catch (Exception ex) {}
        }
        if (n == 1) {
            if ((GameConfig.keysPressed & 0x2000) != 0) {
                GameConfig.quitRequested = true;
            }
            else if ((GameConfig.keysPressed & 0x1000) != 0) {
                // The queue is cleared first, so screen 6 is the only screen that follows.
                GameConfig.clearScreenQueue();
                GameConfig.queueScreen(6, true);
                GameConfig.nextScreen();
                GameConfig.setSoftKeys(-5, -5);
                GameConfig.stopSounds();
            }
        }
        if (n == 2) {
            GameConfig.graphics.setClip(0, 0, 240, 320);
            GameConfig.graphics.drawImage(splashImage, 0, 0, 0);
            GameConfig.graphics.setColor(8421504);
            final Font font = Font.getFont(32, 0, 0);
            GameConfig.graphics.setFont(font);
            drawMultiline(GameConfig.text[603], 120, 35, font.getHeight(), 3);
            GameConfig.graphics.setFont(Font.getFont(32, 0, 8));
            drawAnchored(GameConfig.text[591], 120, 212, 33);
            GameConfig.graphics.setFont(Font.getFont(32, 0, 0));
            drawAnchored(GameConfig.text[598], 120, 232, 33);
            final Font boldFont = Font.getFont(32, 0, 8);
            GameConfig.graphics.setFont(boldFont);
            drawMultiline(GameConfig.text[596], 120, 259, boldFont.getHeight(), 3);
            GameConfig.graphics.setFont(Font.getFont(32, 0, 0));
            drawAnchored(GameConfig.text[597], 4, 316, 36);
            drawAnchored(GameConfig.text[601], 236, 316, 40);
        }
        if (n == 3) {
            splashImage = null;
        }
    }

    // Draws text split at '|' into lines, aligning the whole block by the anchor.
    static final void drawMultiline(final String s, final int x, int y, final int lineHeight, int anchor)
    {
        // Counts '|' separators to get the block height: n separators give n+1 lines. With two
        // separators and lineHeight 15 the total is 45, so a vertical-centre anchor moves y up by
        // 22.
        int from = 0;
        int total = lineHeight;
        int index;
        while ((index = s.indexOf("|", from)) >= 0) {
            from = index + 1;
            total += lineHeight;
        }
        // The vertical bit is removed here so each line is placed by its top edge in drawAnchored.
        // BOTTOM moves the block up by its whole height, and horizontal bits pass through
        // unchanged.
        if ((anchor & 0x2) != 0) {
            anchor ^= 0x2;
            y -= total >> 1;
        }
        else if ((anchor & 0x20) != 0) {
            anchor ^= 0x20;
            y -= total;
        }
        int start = 0;
        // Draws each segment before a '|' and then the tail after the last one. A string without
        // '|' draws once, and a trailing '|' draws an empty last line.
        while (true) {
            final int end;
            if ((end = s.indexOf("|", start)) < 0) {
                drawAnchored(s.substring(start), x, y, anchor);
                return;
            }
            drawAnchored(s.substring(start, end), x, y, anchor);
            y += lineHeight;
            start = end + 1;
        }
    }

    /**
     * Resolves MIDP anchor bits by hand from the current font's metrics, then draws with TOP|LEFT
     * (20). HCENTER 1 and RIGHT 8 shift x, and VCENTER 2 and BOTTOM 32 shift y. A 60 pixel wide
     * string with anchor 17 moves 30 pixels left.
     */
    static final void drawAnchored(final String s, int x, int y, final int anchor)
    {
        final Font font = GameConfig.graphics.getFont();
        final int height = font.getHeight();
        final int width = font.stringWidth(s);
        if ((anchor & 0x1) != 0) {
            x -= width >> 1;
        }
        else if ((anchor & 0x8) != 0) {
            x -= width;
        }
        if ((anchor & 0x2) != 0) {
            y -= height >> 1;
        }
        else if ((anchor & 0x20) != 0) {
            y -= height;
        }
        GameConfig.graphics.drawString(s, x, y, 20);
    }

    /**
     * Plays title sound 0 and shows frame 0 of sprite 0 with a prompt. The first key after
     * titleReady stops sound and queues screen 6.
     */
    public static final void titleScreen(final int phase)
    {
        if (phase == 0) {
            // noticeAnswer 1 means the second notice row, which is the default for question 194.
            // It turns sound off before the title sound is requested.
            if (noticeAnswer == 1) {
                GameConfig.soundOn = false;
            }
            GameConfig.graphics.setClip(0, 0, 240, 320);
            GameConfig.playSound(0);
        }
        // Keys count only once titleReady is set, which happens during paint.
        if (phase == 1 && titleReady && (GameConfig.keysPressed | GameConfig.keysRepeated) != 0) {
            GameConfig.stopSounds();
            GameConfig.queueScreen(6, true);
            GameConfig.nextScreen();
        }
        if (phase == 2) {
            GameConfig.graphics.setClip(0, 0, 240, 320);
            GameConfig.sprites[0].drawFrame(GameConfig.graphics, 0, 120, 160, 0, 0, 0);
            // Set in paint, so the update ignores keys until the seventh frame has been drawn.
            if (titleFrames > 5) {
                titleReady = true;
            }
            GameConfig.fonts[0].setPalette(6);
            GameConfig.drawPrompt(GameConfig.fonts[0], 120, 300, 17);
            titleFrames++;
        }
    }

    /**
     * Sets gradientTop and gradientBottom for the current world, and only when the world differs
     * from paletteWorld. A world outside 0-4 gets the default pair, which is also world 0's.
     */
    static final void updatePalette()
    {
        if (GameConfig.world != paletteWorld) {
            // Defaults come first so that worlds without a case get world 0's colours rather than
            // the previous world's.
            GameConfig.gradientTop = 12254207;
            GameConfig.gradientBottom = 3187197;
            switch (GameConfig.world) {
                case 0: {
                    GameConfig.gradientTop = 12254207;
                    GameConfig.gradientBottom = 3187197;
                    break;
                }
                case 1: {
                    GameConfig.gradientTop = 16376288;
                    GameConfig.gradientBottom = 15557710;
                    break;
                }
                case 2: {
                    GameConfig.gradientTop = 16377803;
                    GameConfig.gradientBottom = 12290841;
                    break;
                }
                case 3: {
                    GameConfig.gradientTop = 13434850;
                    GameConfig.gradientBottom = 445573;
                    break;
                }
                case 4: {
                    GameConfig.gradientTop = 15523580;
                    GameConfig.gradientBottom = 13392636;
                    break;
                }
                default:
                    break;
            }
            paletteWorld = GameConfig.world;
        }
    }

    /**
     * Game ids 15-29 come in threes per world, so the result equals (id-15)/3; any other id gives
     * 6. For example, 22 gives 2.
     */
    static final int worldOfGame(final int gameId)
    {
        switch (gameId) {
            case 15:
            case 16:
            case 17: {
                return 0;
            }
            case 18:
            case 19:
            case 20: {
                return 1;
            }
            case 21:
            case 22:
            case 23: {
                return 2;
            }
            case 24:
            case 25:
            case 26: {
                return 3;
            }
            case 27:
            case 28:
            case 29: {
                return 4;
            }
            default: {
                return 6;
            }
        }
    }

    /**
     * wheelIndex 0 to 5 maps to 2, 3, 4, 5, 0, 1. The centre wheel icon is drawn as frame 9 plus
     * this value. A result of 5 stands for a random pick.
     */
    static final int wheelWorld()
    {
        return (wheelIndex + 2) % 6;
    }

    /**
     * Applies the wheel result. A world sends the menu to its stage list, and random draws a world
     * and an unlocked stage and goes straight to difficulty. Either way the gradient is refreshed.
     */
    static final void applyWheel()
    {
        final int picked;
        if ((picked = wheelWorld()) == 5) {
            backSubState = 2;
            // Masking to 16 bits makes the value non-negative before % 5, so the world is always
            // 0-4.
            GameConfig.world = (GameConfig.random.nextInt() & 0xFFFF) % 5;
            // Each world has its unlock bits in the int at 541, starting at bit world*3, and four
            // bits are masked; world 2 reads bits 6 to 9.
            final int unlocked = GameConfig.readInt(541) >> GameConfig.world * 3 & 0xF;
            // Draws stages 0-2 again until one whose bit is set.
            do {
                GameConfig.stage = (GameConfig.random.nextInt() & 0xFFFF) % 3;
            } while ((unlocked & 1 << GameConfig.stage) == 0);
            GameConfig.labels[1] = GameConfig.text[71];
            // work[2] is 1 after a random pick and 0 after a chosen world; labels[1] carries text
            // 71 for the random case.
            GameConfig.work[2] = 1;
            // Goes straight to the difficulty step, and backSubState 2 makes back return to the
            // wheel.
            selectedGame = 15 + GameConfig.world * 3 + GameConfig.stage;
            GameConfig.nextSubState = 12;
        }
        else {
            backSubState = 10;
            GameConfig.world = picked;
            GameConfig.work[2] = 0;
            GameConfig.nextSubState = 10;
        }
        updatePalette();
    }

    /**
     * Marks the tutorial as active and sets tutorialIndex to -1 so tutorialIntroScreen shows its
     * intro. It then queues screen 101 and starts it.
     */
    static final void startTutorial()
    {
        GameConfig.tutorialActive = true;
        tutorialIndex = -1;
        GameConfig.playMode = 0;
        GameConfig.queueScreen(101, false);
        GameConfig.nextScreen();
    }

    /**
     * Draws count buttons 30 pixels apart from y, labelled labels[4+i]. The selected one uses
     * style and the others style 5. Sprite frame 30 marks entries whose enable bit is clear.
     */
    static final void drawGameList(int y, final int style, final int count)
    {
        GameConfig.fonts[0].setPalette(6);
        for (int i = 0; i < count; ++i) {
            if (i == GameConfig.menuIndex) {
                GameConfig.drawButton(200, y + 2 + 1, style, true);
            }
            else {
                GameConfig.drawButton(200, y + 2 + 1, 5, false);
            }
            GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.labels[4 + i], 95, y + 8 + 1, 20);
            // Equivalent to testing that bit i is clear.
            if ((GameConfig.menuEnabled & 1 << i) != 1 << i) {
                GameConfig.sprites[0].drawFrame(GameConfig.graphics, 30, 215, y + 2, 0, 0, 0);
            }
            y += 30;
        }
    }

    /**
     * Main menu state machine. Phase 1 copies nextSubState into subState before running the
     * switch, so any transition takes effect on the next tick. Even substates from 0 to 12 set a
     * menu up, and the odd ones after them handle its input. 14 is the welcome, and 15 and 16 hand
     * control off.
     */
    public static final void mainMenuScreen(final int phase)
    {
        if (phase == 0) {
            GameConfig.layers[0].setPalette(0);
            GameConfig.work = new int[3];
            GameConfig.labels = new String[14];
            GameConfig.nextSubState = 0;
            // World 6 with lastWorld 6; paint falls back to world 0 colours for it.
            GameConfig.world = 6;
            lastWorld = 6;
            GameConfig.setSoftKeys(-5, -3);
            GameConfig.updateClock();
            // Skips the menu sound when arriving from screen 44.
            if (GameConfig.lastScreen() != 44) {
                GameConfig.playSound(0);
            }
            GameConfig.introPending = false;
            GameConfig.resetDialog();
            GameConfig.setDialogArea(230, 300);
            GameConfig.setDialogLeft(30, 438);
            GameConfig.setDialogRight(30, 270);
            GameConfig.addDialogStep(0, 1);
            GameConfig.addDialogStep(3, 1);
            GameConfig.addDialogStep(0, 0);
            GameConfig.restartDialogScript();
            GameConfig.setDialogFont(GameConfig.fonts[0], 10);
            GameConfig.tutorialActive = false;
            // Clears the tutorial flag, the challenge and checkReset that earlier runs may have
            // left set.
            GameConfig.challenge = 0;
            GameConfig.checkReset = false;
            welcomeHintShown = false;
        }
        if (phase == 1) {
            GameConfig.subState = GameConfig.nextSubState;
            GameConfig.updateKeys();
            GameConfig.updateSoftKeys();
            switch (GameConfig.subState) {
                case 0: {
                    GameConfig.setSoftKeys(-5, -3);
                    GameConfig.avatarFrame = 0;
                    int mask = 2035;
                    // Enable mask over eleven items. Byte 646 becomes 1 when trialResultScreen
                    // tears down. Bits 2 and 3 are cleared afterwards whichever value was picked.
                    if (GameConfig.readByte(646) == 1) {
                        mask = 2047;
                    }
                    GameConfig.setupMenu(0, 8, 0, mask & ~8 & ~4);
                    GameConfig.labels[4] = GameConfig.text[15];
                    GameConfig.labels[5] = GameConfig.text[593];
                    GameConfig.labels[6] = GameConfig.text[20];
                    GameConfig.labels[7] = GameConfig.text[21];
                    GameConfig.labels[8] = GameConfig.text[24];
                    GameConfig.labels[9] = GameConfig.text[25];
                    GameConfig.labels[10] = GameConfig.text[29];
                    GameConfig.labels[11] = GameConfig.text[288];
                    GameConfig.labels[2] = GameConfig.text[320];
                    GameConfig.work[0] = 3;
                    GameConfig.showDialog(false);
                    // settingsTarget 3 or 4 means a settings hand-off is pending, so the set-up
                    // calls gotoScreen(12) instead of opening the menu.
                    if (GameConfig.settingsTarget != 3 && GameConfig.settingsTarget != 4) {
                        // The welcome step runs once per welcomePending, and only while byte 584
                        // is 0, the state that settings item 2 shows with text 37.
                        if (GameConfig.welcomePending && GameConfig.data[584] == 0) {
                            GameConfig.nextSubState = 14;
                            GameConfig.labels[3] = GameConfig.welcomeText();
                            GameConfig.work[1] = 0;
                            GameConfig.welcomePending = false;
                        }
                        else {
                            GameConfig.nextSubState = 1;
                        }
                    }
                    else {
                        GameConfig.gotoScreen(12);
                    }
                    GameConfig.dialogScroll = 0;
                    break;
                }
                case 1: {
                    final int selected = GameConfig.menuIndex;
                    // A confirmation answer is handled before any menu input. Any answer on item 7
                    // ends resetPending, and answer 2 on item 7 also stops sound and clears
                    // runFlags bit 0.
                    if (confirmResult > 0) {
                        if (selected == 7) {
                            resetPending = false;
                        }
                        if (confirmResult == 2 && selected == 7) {
                            GameConfig.stopSounds();
                            GameConfig.runFlags &= ~1;
                        }
                        confirmResult = 0;
                        GameConfig.setSoftKeys(-5, -3);
                        break;
                    }
                    if (GameConfig.menuConfirmed()) {
                        GameConfig.playSound(3);
                        if (selected == 0) {
                            GameConfig.quitRequested = true;
                            break;
                        }
                        if (selected == 1) {
                            GameConfig.queueScreen(67, true);
                            GameConfig.nextScreen();
                            break;
                        }
                        if (selected == 2) {
                            GameConfig.playSound(3);
                            // Item 2 sets playMode 1 and opens the mode menu in substate 6.
                            GameConfig.playMode = 1;
                            GameConfig.nextSubState = 6;
                            break;
                        }
                        if (selected == 3) {
                            GameConfig.gotoScreen(1000);
                            break;
                        }
                        if (selected == 4) {
                            GameConfig.gotoScreen(12);
                            GameConfig.dialogScroll = 0;
                            break;
                        }
                        if (selected == 5) {
                            GameConfig.gotoScreen(11);
                            break;
                        }
                        if (selected == 6) {
                            GameConfig.gotoScreen(10);
                            break;
                        }
                        if (selected == 7) {
                            // Item 7 opens confirmation 289, and resetPending hides the highlight
                            // until confirmResult brings the answer back on a later tick.
                            resetPending = true;
                            confirmTextId = 289;
                            GameConfig.gotoScreen(41);
                        }
                    }
                    break;
                }
                case 2: {
                    // Builds the category choice: world 0 colours, the dialog for the current
                    // mode, and the two unlock bytes.
                    GameConfig.world = 0;
                    updatePalette();
                    firstSet = false;
                    GameConfig.dialogScroll = 0;
                    GameConfig.showDialog(true);
                    if (randomPick) {
                        GameConfig.setDialogText("", GameConfig.text[532]);
                    }
                    else if (firstSet) {
                        GameConfig.setDialogText("", GameConfig.text[533]);
                    }
                    else {
                        GameConfig.setDialogText("", GameConfig.text[534]);
                    }
                    GameConfig.nextSubState = 3;
                    GameConfig.setSoftKeys(-2, -3);
                    firstSetUnlocked = GameConfig.readByte(545);
                    secondSetUnlocked = GameConfig.readByte(546);
                    GameConfig.dialogScroll = 0;
                    break;
                }
                case 3: {
                    // challenge follows the current choice on every tick: 0 for the wheel, 1 for
                    // the first set and 2 for the second.
                    if (randomPick) {
                        GameConfig.challenge = 0;
                    }
                    else {
                        GameConfig.challenge = firstSet ? 1 : 2;
                    }
                    if (GameConfig.softKey == 1) {
                        GameConfig.nextSubState = 6;
                        break;
                    }
                    // Wheel mode. Each turn moves wheelIndex with wrap-around and starts the icons
                    // 47 pixels off so they slide back in.
                    if (randomPick) {
                        if ((GameConfig.keysPressed & 0x10040) != 0) {
                            if (++wheelIndex > 5) {
                                wheelIndex = 0;
                            }
                            wheelOffset = 47;
                            GameConfig.playSound(1);
                        }
                        else if ((GameConfig.keysPressed & 0x8010) != 0) {
                            wheelOffset = -47;
                            if (--wheelIndex < 0) {
                                wheelIndex = 5;
                            }
                            GameConfig.playSound(1);
                        }
                        else {
                            // Halving moves the offset toward 0, but shifting a negative number
                            // rounds down, so the +1 is needed for it to arrive. -47 runs -23,
                            // -11, -5, -2, 0, where a plain shift would stop at -1; positive
                            // values run 47, 23, 11, 5, 2, 1, 0.
                            wheelOffset >>= 1;
                            if (wheelOffset < 0) {
                                wheelOffset++;
                            }
                        }
                        // Only the confirm mask or the right soft key applies the wheel.
                        if ((GameConfig.keysPressed & 0x40020) == 0 && GameConfig.softKey != 2) {
                            break;
                        }
                        GameConfig.playSound(3);
                        applyWheel();
                        break;
                    }
                    // Set mode. A set can be highlighted only when its unlock byte is non-zero.
                    if ((GameConfig.keysPressed & 0x8010) != 0 && firstSetUnlocked != 0) {
                        firstSet = true;
                        GameConfig.setDialogText("", GameConfig.text[533]);
                        break;
                    }
                    if ((GameConfig.keysPressed & 0x10040) != 0 && secondSetUnlocked != 0) {
                        firstSet = false;
                        GameConfig.setDialogText("", GameConfig.text[534]);
                        break;
                    }
                    if ((GameConfig.keysPressed & 0x40020) == 0 && GameConfig.softKey != 2) {
                        break;
                    }
                    // Confirm keeps the array itself in selectedSet, so the list step can pick the
                    // unlock mask by reference.
                    if (firstSet) {
                        selectedSet = FIRST_SET;
                    }
                    else {
                        selectedSet = SECOND_SET;
                    }
                    GameConfig.nextSubState = 8;
                    GameConfig.playSound(3);
                    break;
                }
                case 4: {
                    GameConfig.setupMenu(0, 2, 0, 255);
                    GameConfig.labels[4] = GameConfig.text[560];
                    GameConfig.labels[5] = GameConfig.text[561];
                    GameConfig.dialogScroll = 0;
                    GameConfig.showDialog(true);
                    GameConfig.setDialogLeft(30, 270);
                    GameConfig.setDialogText("", GameConfig.text[559]);
                    GameConfig.setSoftKeys(-2, -3);
                    GameConfig.nextSubState = 5;
                    GameConfig.challenge = 0;
                    // The last check index is at byte 565. Because + binds tighter than >>, the
                    // two history bytes are averaged: bytes 40 and 60 give 50, and checkLevel 50.
                    final byte last = GameConfig.readByte(565);
                    checkLevel = 100 - (GameConfig.readByte(547 + last) + GameConfig.readByte(556 + last) >> 1);
                    GameConfig.dialogScroll = 0;
                    break;
                }
                case 5: {
                    if (GameConfig.menuConfirmed()) {
                        GameConfig.playSound(3);
                        // With sound on, this tick is held for 500 ms before the fade and the
                        // screen change.
                        if (GameConfig.soundOn) {
                            try {
                                Thread.sleep(500L);
                            }
                            catch (Exception ex) {}
                        }
                        if (GameConfig.menuIndex == 0) {
                            // Entry 0 sets world -1 before queuing screen 7, so an increment such
                            // as the one in nextWorldScreen yields world 0 first.
                            GameConfig.playMode = 0;
                            GameConfig.world = -1;
                            GameConfig.startFade(1, 60);
                            GameConfig.queueScreen(7, false);
                            GameConfig.nextScreen();
                            break;
                        }
                        // Entry 1 starts the test run: testIndex -1 for testSequenceScreen,
                        // checkReset set, and the accumulators at 566-577 zeroed.
                        // checkResultScreen later divides them by 2 and 3, the numbers of
                        // TEST_SEQUENCE games with challenge 1 and 2.
                        GameConfig.playMode = 0;
                        testIndex = -1;
                        GameConfig.startFade(1, 60);
                        GameConfig.checkReset = true;
                        GameConfig.writeInt(568, 0);
                        GameConfig.writeShort(566, 0);
                        GameConfig.writeInt(574, 0);
                        GameConfig.writeShort(572, 0);
                        GameConfig.queueScreen(100, true);
                        GameConfig.nextScreen();
                        break;
                    }
                    if (GameConfig.softKey == 1) {
                        GameConfig.nextSubState = 0;
                    }
                    break;
                }
                case 6: {
                    GameConfig.setupMenu(0, 2, 0, 255);
                    GameConfig.labels[4] = GameConfig.text[528];
                    GameConfig.labels[5] = GameConfig.text[529];
                    GameConfig.showDialog(true);
                    GameConfig.setDialogLeft(30, 270);
                    GameConfig.setDialogText("", GameConfig.text[559]);
                    GameConfig.setSoftKeys(-2, -3);
                    GameConfig.nextSubState = 7;
                    GameConfig.challenge = 0;
                    GameConfig.dialogScroll = 0;
                    break;
                }
                case 7: {
                    if (GameConfig.menuConfirmed()) {
                        // Entry 0 chooses the wheel and entry 1 the two sets.
                        randomPick = GameConfig.menuIndex == 0;
                        GameConfig.nextSubState = 2;
                        GameConfig.playSound(3);
                        break;
                    }
                    if (GameConfig.softKey == 1) {
                        GameConfig.nextSubState = 0;
                    }
                    break;
                }
                case 8: {
                    GameConfig.nextSubState = 8;
                    // Builds the game list of the chosen set, using the set's unlock byte as its
                    // enable mask.
                    final int unlocked = selectedSet == FIRST_SET ? firstSetUnlocked : secondSetUnlocked;
                    GameConfig.setupMenu(0, selectedSet.length, 0, unlocked);
                    for (int i = 0; i < selectedSet.length; ++i) {
                        // Game names are text[id - 15], so game 24 uses text 9.
                        GameConfig.labels[4 + i] = GameConfig.text[selectedSet[i] - 15];
                    }
                    GameConfig.showDialog(true);
                    GameConfig.setDialogLeft(30, 270);
                    GameConfig.setDialogText("", GameConfig.text[68]);
                    GameConfig.setSoftKeys(-2, -3);
                    GameConfig.world = 0;
                    updatePalette();
                    GameConfig.nextSubState = 9;
                    GameConfig.dialogScroll = 0;
                    break;
                }
                case 9: {
                    if (GameConfig.menuConfirmed()) {
                        GameConfig.playSound(3);
                        final int selected = GameConfig.menuIndex;
                        GameConfig.nextSubState = 12;
                        // World and stage come from the game id: 20 gives world 1, stage 2.
                        GameConfig.world = worldOfGame(selectedSet[selected]);
                        selectedGame = selectedSet[selected];
                        GameConfig.stage = (selectedGame - 15) % 3;
                        updatePalette();
                        break;
                    }
                    if (GameConfig.softKey == 1) {
                        GameConfig.nextSubState = 2;
                    }
                    break;
                }
                case 10: {
                    // Same unlock field as applyWheel. Locked stages keep the label from labels[2]
                    // (text 320), and the dialog is text 68 only when all three bits are set,
                    // otherwise 171.
                    final int unlocked = GameConfig.readInt(541) >> GameConfig.world * 3 & 0xF;
                    GameConfig.setupMenu(0, 3, 0, unlocked);
                    GameConfig.labels[4] = GameConfig.labels[2];
                    GameConfig.labels[5] = GameConfig.labels[2];
                    GameConfig.labels[6] = GameConfig.labels[2];
                    if ((unlocked & 0x1) != 0) {
                        // Stage names are text[world*3 + stage].
                        GameConfig.labels[4] = GameConfig.text[GameConfig.world * 3 + 0];
                    }
                    if ((unlocked & 0x2) != 0) {
                        GameConfig.labels[5] = GameConfig.text[GameConfig.world * 3 + 0 + 1];
                    }
                    if ((unlocked & 0x4) != 0) {
                        GameConfig.labels[6] = GameConfig.text[GameConfig.world * 3 + 0 + 2];
                    }
                    GameConfig.showDialog(true);
                    GameConfig.setDialogLeft(30, 270);
                    GameConfig.setDialogText("", GameConfig.text[((unlocked & 0x7) == 0x7) ? 68 : 171]);
                    GameConfig.setSoftKeys(-2, -3);
                    GameConfig.nextSubState = 11;
                    GameConfig.dialogScroll = 0;
                    break;
                }
                case 11: {
                    if (GameConfig.menuConfirmed()) {
                        GameConfig.playSound(3);
                        GameConfig.stage = GameConfig.menuIndex;
                        GameConfig.labels[1] = GameConfig.labels[4 + GameConfig.stage];
                        selectedGame = 15 + GameConfig.world * 3 + GameConfig.stage;
                        GameConfig.nextSubState = 12;
                        break;
                    }
                    if (GameConfig.softKey == 1) {
                        GameConfig.nextSubState = 2;
                    }
                    break;
                }
                case 12: {
                    // Three difficulty entries, always enabled.
                    GameConfig.setupMenu(0, 3, 0, 255);
                    GameConfig.labels[4] = GameConfig.text[72];
                    GameConfig.labels[5] = GameConfig.text[73];
                    GameConfig.labels[6] = GameConfig.text[74];
                    GameConfig.showDialog(true);
                    GameConfig.setDialogRight(30, 270);
                    GameConfig.setDialogText("", GameConfig.text[70]);
                    GameConfig.setSoftKeys(-2, -3);
                    GameConfig.nextSubState = 13;
                    GameConfig.dialogScroll = 0;
                    break;
                }
                case 13: {
                    if (GameConfig.menuConfirmed()) {
                        GameConfig.startFade(1, 90);
                        GameConfig.difficulty = GameConfig.menuIndex;
                        // Queues the game, then 13, then 6, in that order of play; difficulty is
                        // the list index 0-2.
                        GameConfig.queueScreen(selectedGame, true);
                        GameConfig.queueScreen(13, true);
                        GameConfig.queueScreen(6, true);
                        GameConfig.nextScreen();
                        GameConfig.playSound(3);
                        if (GameConfig.soundOn) {
                            try {
                                Thread.sleep(500L);
                            }
                            catch (Exception ex) {}
                        }
                        break;
                    }
                    // Back returns to backSubState after a wheel pick, otherwise to the set's game
                    // list.
                    if (GameConfig.softKey == 1) {
                        if (randomPick) {
                            GameConfig.nextSubState = backSubState;
                            break;
                        }
                        GameConfig.nextSubState = 8;
                    }
                    break;
                }
                case 14: {
                    // Welcome: the first tick fills the dialog, and later keys close it. While
                    // byte 646 is not 1, one extra page (text 558) comes first.
                    if (GameConfig.work[1] == 0) {
                        GameConfig.showDialog(true);
                        if (GameConfig.readByte(646) == 1) {
                            GameConfig.setDialogText("", GameConfig.labels[3]);
                        }
                        else {
                            GameConfig.setDialogText("", GameConfig.text[557]);
                        }
                        GameConfig.setDialogLeft(30, 438);
                        GameConfig.setDialogRight(30, 270);
                        GameConfig.work[1]++;
                    }
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0) {
                        if (GameConfig.readByte(646) != 1 && !welcomeHintShown) {
                            GameConfig.setDialogText("", GameConfig.text[558]);
                            welcomeHintShown = true;
                            break;
                        }
                        GameConfig.showDialog(false);
                        GameConfig.nextSubState = 1;
                    }
                    break;
                }
                case 15: {
                    // Starts the tutorial and presets the substate the profile editor will open
                    // on; profileStep -2 tells profileEditScreen to keep it. An empty name gives
                    // 0, byte 13 equal to 2 gives 2, and year 1900 gives 4.
                    startTutorial();
                    if (GameConfig.readString(7).length() == 0) {
                        GameConfig.nextSubState = 0;
                    }
                    else if (GameConfig.readByte(13) == 2) {
                        GameConfig.nextSubState = 2;
                    }
                    else if (GameConfig.readShort(14) == 1900) {
                        GameConfig.nextSubState = 4;
                    }
                    profileStep = -2;
                    break;
                }
                case 16: {
                    GameConfig.gotoScreen(12);
                    GameConfig.nextSubState = 3;
                    break;
                }
                default:
                    break;
            }
        }
        // Painted only when no settings hand-off is pending. Substate 15 paints nothing.
        if (phase == 2 && GameConfig.settingsTarget <= 0) {
            if (GameConfig.subState == 15) {
                return;
            }
            final int count = GameConfig.menuCount;
            final int selected = GameConfig.menuIndex;
            int backWorld;
            // Worlds below 0, and 5 and 6, use world 0 for the top bar.
            if (GameConfig.world >= 0 && GameConfig.world != 5 && GameConfig.world != 6) {
                backWorld = GameConfig.world;
            }
            else {
                backWorld = 0;
            }
            GameConfig.graphics.setClip(0, 0, 240, 320);
            GameConfig.drawTopBar(backWorld, false);
            // The clip starts below the 25 pixel top bar, so the gradient leaves the bar as drawn.
            GameConfig.graphics.setClip(0, 25, 240, 295);
            updatePalette();
            fillGradient(GameConfig.graphics, GameConfig.gradientTop, GameConfig.gradientBottom, 0, 320, 0);
            GameConfig.graphics.setClip(0, 0, 240, 320);
            GameConfig.fonts[0].setPalette(6);
            switch (GameConfig.subState) {
                case 0:
                case 1:
                case 14: {
                    GameConfig.fonts[0].setPalette(6);
                    GameConfig.fonts[10].setPalette(0);
                    // Fixed items 0-2 sit at y 29, 80 and 155, and y reaches 219 for the first of
                    // three scrolled rows.
                    int y = 29;
                    GameConfig.fonts[0].setPalette(6);
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[591], 120, 8, 17);
                    if (selected == 0) {
                        GameConfig.drawButton(120, 29, 0, true);
                    }
                    else {
                        GameConfig.drawButton(120, 29, 5, false);
                    }
                    GameConfig.fonts[0].setPalette(10);
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.labels[4], 120, 39, 3);
                    GameConfig.fonts[0].setPalette(6);
                    y += 30;
                    y += 41;
                    if (selected == 1) {
                        GameConfig.drawWideButton(120, 80, 0, true);
                    }
                    else {
                        GameConfig.drawWideButton(120, 80, 5, false);
                    }
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.labels[5], 97, 99, 2);
                    // The badge flag stays true until today's daily result stores today at byte
                    // 641.
                    newDay = GameConfig.today != GameConfig.readByte(641);
                    GameConfig.compactBadge = true;
                    GameConfig.drawBadge(55, 100, GameConfig.avatarFrame, newDay);
                    GameConfig.compactBadge = false;
                    y += 55;
                    if (selected == 2) {
                        GameConfig.drawWideButton(120, 155, 0, true);
                    }
                    else {
                        GameConfig.drawWideButton(120, 155, 5, false);
                    }
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.labels[6], 89, 175, 3);
                    GameConfig.sprites[0].drawFrame(GameConfig.graphics, 17, 160, 148, 0, 0, 0);
                    GameConfig.sprites[0].drawFrame(GameConfig.graphics, 30, 3, 163, 0, 0, 0);
                    // keep the selected entry inside the three visible list rows
                    if (selected >= 3) {
                        // work[0] is the first of three visible items. Selecting 6 with start 3
                        // moves the start to 4; selecting 4 with start 5 moves it back to 4.
                        // Selecting any of the first three items resets it to 3.
                        if (selected >= GameConfig.work[0] + 3) {
                            GameConfig.work[0] = selected - 3 + 1;
                        }
                        else if (selected < GameConfig.work[0]) {
                            GameConfig.work[0] = selected < 2 ? 2 : selected;
                        }
                    }
                    else {
                        GameConfig.work[0] = 3;
                    }
                    y += 61;
                    y += 3;
                    // Rows are drawn at 219, 249 and 279, and y ends at 309, which places the
                    // arrows at 215 and 306.
                    for (int i = GameConfig.work[0]; i < GameConfig.work[0] + 3; ++i) {
                        // No scrolled row is highlighted while a fixed item is selected or a reset
                        // confirmation is pending.
                        if (selected >= 3 && i == selected && !resetPending) {
                            GameConfig.drawButton(120, y, 0, true);
                        }
                        else {
                            GameConfig.drawButton(120, y, 5, false);
                        }
                        GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.labels[4 + i], 120, y + 5, 17);
                        // The row for item 3 shows sprite frame 30 until byte 646 is 1.
                        if (GameConfig.readByte(646) == 0 && i == 3) {
                            GameConfig.sprites[0].drawFrame(GameConfig.graphics, 30, 210, y + 2, 0, 0, 0);
                        }
                        y += 30;
                    }
                    // The up arrow shows whenever the selection is inside the window, and the down
                    // arrow unless the last item is selected.
                    if (selected == GameConfig.work[0]) {
                        GameConfig.drawArrow(GameConfig.fonts[10], 0, 120, y - 90 - 3 - 1, 0, -1, 8);
                        if (selected < count - 1) {
                            GameConfig.drawArrow(GameConfig.fonts[10], 1, 120, y - 5 + 3 - 1, 0, 1, 8);
                        }
                    }
                    else if (selected > GameConfig.work[0]) {
                        GameConfig.drawArrow(GameConfig.fonts[10], 0, 120, y - 90 - 3 - 1, 0, -1, 8);
                        if (selected < count - 1) {
                            GameConfig.drawArrow(GameConfig.fonts[10], 1, 120, y - 5 + 3 - 1, 0, 1, 8);
                        }
                    }
                    GameConfig.graphics.setClip(0, 0, 240, 320);
                    break;
                }
                case 2:
                case 3: {
                    // The wheel shows three icons at x 54, 100 and 146 plus the slide offset. The
                    // centre one is frame 9 + wheelWorld, the pick, under the blink box at x 99.
                    if (randomPick) {
                        drawBand(9283295, 68, 86, false);
                    }
                    if (randomPick) {
                        GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[528], 120, 72, 17);
                        for (int i = 1; i < 4; ++i) {
                            GameConfig.sprites[0].drawFrame(GameConfig.graphics, 9 + (wheelIndex + i) % 6, 5 + 46 * i + 3 + wheelOffset, 102, 0, 0, 0);
                        }
                        GameConfig.drawArrow(GameConfig.fonts[10], 3, 32, 114, 1, 0, 8);
                        GameConfig.drawArrow(GameConfig.fonts[10], 2, 208, 114, -1, 0, 8);
                        // Blinks 10 frames on and 10 off.
                        if (randomPick && GameConfig.frameCount % 20 < 10) {
                            GameConfig.drawBlinkBox(99, 102, 40, 26, 2, 15658734);
                        }
                        if (randomPick) {
                            // Text 55 onward holds the world names, indexed by wheelWorld.
                            GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[55 + wheelWorld()], 120, 140, 17);
                        }
                    }
                    else {
                        // Set mode shows the two set icons at x 78 and 124. The chosen set blinks,
                        // and frame 30 covers any set whose unlock byte is 0.
                        drawBandArea(9283295, 0, 240, 67, 85, false);
                        GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[529], 120, 71, 17);
                        for (int i = 0; i < 2; ++i) {
                            final int x = 78 + 46 * i;
                            GameConfig.sprites[0].drawFrame(GameConfig.graphics, 15 + i, x, 104, 0, 0, 0);
                            if (!randomPick && (i == 0 && firstSet || i == 1 && !firstSet) && GameConfig.frameCount % 20 < 10) {
                                GameConfig.drawBlinkBox(x - 1, 104, 40, 26, 2, 15658734);
                            }
                            if ((i == 0 ? firstSetUnlocked : secondSetUnlocked) == 0) {
                                GameConfig.sprites[0].drawFrame(GameConfig.graphics, 30, x, 104, 0, 0, 0);
                            }
                        }
                        GameConfig.fonts[0].drawString(GameConfig.graphics, firstSet ? GameConfig.text[530] : GameConfig.text[531], 120, 139, 17);
                    }
                    GameConfig.setSoftKeys(-2, -3);
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7: {
                    int y = 36;
                    // The dialog text follows the highlighted row on every paint; dialogOnly is
                    // raised only around the call.
                    GameConfig.dialogOnly = true;
                    switch (selected) {
                        case 0:
                            GameConfig.setDialogText("", GameConfig.text[562]);
                            break;
                        case 1:
                            GameConfig.setDialogText("", GameConfig.text[563]);
                            break;
                        default:
                            break;
                    }
                    GameConfig.dialogOnly = false;
                    for (int i = 0; i < count; ++i) {
                        if (i == selected) {
                            GameConfig.drawWideButton(120, y + 2 + 1, 0, true);
                        }
                        else {
                            GameConfig.drawWideButton(120, y + 2 + 1, 5, false);
                        }
                        int x = 120;
                        final int textY = y + 16;
                        int anchor = 1;
                        // In the check menu, row 0 adds the badge and right-aligns its text at
                        // 226, and row 1 adds the thermometer at checkLevel and left-aligns its
                        // text at 14.
                        if (GameConfig.subState == 5) {
                            if (i == 0) {
                                GameConfig.compactBadge = true;
                                GameConfig.drawBadge(55, 54, GameConfig.avatarFrame, true);
                                GameConfig.compactBadge = false;
                                x = 226;
                                anchor = 8;
                            }
                            else if (i == 1) {
                                drawThermometer(GameConfig.sprites[1], 185, 130, checkLevel, false);
                                x = 14;
                                anchor = 4;
                            }
                        }
                        GameConfig.fonts[0].setPalette(6);
                        // OR-ing 0x10 adds TOP to the horizontal anchor.
                        GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.labels[4 + i], x, textY, anchor | 0x10);
                        y += 59;
                    }
                    break;
                }
                case 8:
                case 9: {
                    drawGameList(36, 0, count);
                    break;
                }
                case 10:
                case 11: {
                    GameConfig.graphics.setClip(0, 0, 240, 320);
                    GameConfig.sprites[0].drawFrame(GameConfig.graphics, 9 + GameConfig.world, 25, 88, 0, 0, 0);
                    drawGameList(36, GameConfig.world, count);
                    break;
                }
                case 12:
                case 13: {
                    // Difficulty list under the world icon and the game name, each row with its
                    // best score.
                    GameConfig.sprites[0].drawFrame(GameConfig.graphics, 9 + GameConfig.world, 100, 33, 0, 0, 0);
                    final int game = selectedGame - 15;
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[game], 120, 68, 17);
                    int y = 94;
                    GameConfig.fonts[0].setPalette(6);
                    for (int i = 0; i < count; ++i) {
                        if (i == selected) {
                            GameConfig.drawListButton(120, y + 2 + 1, GameConfig.world, true);
                        }
                        else {
                            GameConfig.drawListButton(120, y + 2 + 1, 5, false);
                        }
                        final int textY = y + 8;
                        GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.labels[4 + i], 55, textY, 20);
                        // Best scores are 4-byte ints from 301, nine per world. World 1, stage 2,
                        // difficulty 0 is entry 15, at offset 361. resultScreen writes the same
                        // slot.
                        final int best = GameConfig.readInt(301 + (GameConfig.world * 3 * 3 + GameConfig.stage * 3 + i) * 4);
                        GameConfig.fonts[0].drawNumber(GameConfig.graphics, best, 185, textY, 24);
                        y += 30;
                    }
                    break;
                }
                default:
                    break;
            }
            GameConfig.drawFrameBorder(GameConfig.graphics, GameConfig.world, 63);
            GameConfig.drawSoftKeys();
        }
    }

    /**
     * Pause overlay with eight items. Items that change state act at once; items 2, 3 and 7 ask a
     * confirmation first and act on its answer on a later tick.
     */
    public static final void pauseScreen(final int phase)
    {
        if (phase == 0) {
            GameConfig.stopSounds();
            // Eight entries, all enabled. The labels are assigned out of order but land at the
            // indices the paint draws.
            GameConfig.setupMenu(0, 8, 0, 255);
            pauseItems = new String[8];
            pauseItems[1] = GameConfig.text[15];
            pauseItems[0] = GameConfig.text[26];
            pauseItems[2] = GameConfig.text[28];
            pauseItems[3] = GameConfig.text[27];
            pauseItems[4] = GameConfig.text[36];
            pauseItems[5] = GameConfig.text[35];
            pauseItems[6] = GameConfig.text[29];
            pauseItems[7] = GameConfig.text[288];
            inGame = true;
        }
        if (phase == 1) {
            GameConfig.setSoftKeys(-2, -3);
            GameConfig.updateSoftKeys();
            int resume = 0;
            if (GameConfig.softKey == 1) {
                resume = 1;
            }
            final int selected = GameConfig.menuIndex;
            skipPaint = false;
            // A confirmation answer is handled first. Answer 2 on item 2 moves on, on item 7
            // clears runFlags bit 0, and on item 3 clears the queue and returns to screen 6. That
            // tick's paint is then skipped.
            if (confirmResult > 0) {
                if (confirmResult == 2) {
                    if (selected == 2) {
                        GameConfig.nextScreen();
                        GameConfig.setSoftKeys(-5, -5);
                    }
                    else if (selected == 7) {
                        GameConfig.runFlags &= ~1;
                        GameConfig.setSoftKeys(-5, -5);
                    }
                    else if (selected == 3) {
                        GameConfig.clearScreenQueue();
                        GameConfig.queueScreen(6, true);
                        GameConfig.nextScreen();
                        GameConfig.setSoftKeys(-5, -5);
                    }
                    skipPaint = true;
                }
                confirmResult = 0;
            }
            else if (GameConfig.menuConfirmed()) {
                if (selected == 1) {
                    GameConfig.quitRequested = true;
                }
                else if (selected == 0) {
                    resume = 1;
                }
                else if (selected == 3) {
                    // Item 3 resets paletteWorld so the gradient is set again later, then asks
                    // confirmation 290.
                    paletteWorld = -1;
                    confirmTextId = 290;
                    GameConfig.gotoScreen(41);
                }
                else if (selected == 2) {
                    confirmTextId = 291;
                    GameConfig.gotoScreen(41);
                }
                else if (selected == 4) {
                    // Sound toggle. Turning sound on plays sound 13 as a sample, with inGame
                    // cleared just for that call.
                    GameConfig.soundOn = !GameConfig.soundOn;
                    GameConfig.stopSounds();
                    if (GameConfig.soundOn) {
                        inGame = false;
                        GameConfig.playSound(13);
                        inGame = true;
                    }
                }
                else if (selected == 5) {
                    // Vibration toggle. Turning it on vibrates once as a sample.
                    GameConfig.vibrationOn = !GameConfig.vibrationOn;
                    if (GameConfig.vibrationOn) {
                        GameConfig.vibrate();
                    }
                }
                else if (selected == 6) {
                    GameConfig.gotoScreen(10);
                }
                else if (selected == 7) {
                    confirmTextId = 289;
                    GameConfig.gotoScreen(41);
                }
            }
            // Resume, by the left soft key or item 0, changes the soft keys and closes the pause
            // screen.
            if (resume != 0) {
                GameConfig.setSoftKeys(-5, -1);
                GameConfig.closeScreen();
            }
        }
        if (phase == 2) {
            if (skipPaint) {
                skipPaint = false;
                return;
            }
            // Nothing is painted while screen 6 is next, as it is after a return-to-menu answer.
            if (GameConfig.nextQueuedScreen() == 6) {
                return;
            }
            // The paused game's id sits in the ring slot after screenHead, and its name is text[id
            // - 15]. With screenHead 31 the slot read is 0.
            GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[GameConfig.screenQueue[(GameConfig.screenHead + 1) % 32] - 15]);
            GameConfig.drawPlayfield();
            GameConfig.drawTimer();
            GameConfig.shadeArea(0, 75, 240, 170);
            if (!GameConfig.softKeysHidden) {
                GameConfig.drawSoftKeys();
            }
            final int selected;
            if ((selected = GameConfig.menuIndex) > 0) {
                GameConfig.drawArrow(GameConfig.fonts[10], 0, 120, 114, 0, -1, 8);
            }
            if (selected < 7) {
                GameConfig.drawArrow(GameConfig.fonts[10], 1, 120, 224, 0, 1, 8);
            }
            GameConfig.fonts[0].setPalette(6);
            // Rows are 13 pixels apart from 120, and the highlight sits two pixels lower at 13*i +
            // 119 in the world's menu colour.
            for (int i = 0; i < 8; ++i) {
                if (i == selected) {
                    GameConfig.graphics.setColor(GameConfig.menuColors[GameConfig.world]);
                    GameConfig.graphics.fillRect(0, 13 * i + 117 + 2, 240, 13);
                }
                if (i == 4) {
                    // Items 4 and 5 append text 37 or 38 to show the current on or off state.
                    GameConfig.fonts[0].drawString(GameConfig.graphics, new StringBuffer().append(pauseItems[i]).append(GameConfig.text[GameConfig.soundOn ? 37 : 38]).toString(), 120, 13 * i + 121 - 1, 17);
                }
                else if (i == 5) {
                    GameConfig.fonts[0].drawString(GameConfig.graphics, new StringBuffer().append(pauseItems[i]).append(GameConfig.text[GameConfig.vibrationOn ? 37 : 38]).toString(), 120, 13 * i + 121 - 1, 17);
                }
                else {
                    GameConfig.fonts[0].drawString(GameConfig.graphics, pauseItems[i], 120, 13 * i + 121 - 1, 17);
                }
            }
        }
        if (phase == 3) {
            pauseItems = null;
            inGame = false;
        }
    }

    /**
     * Moves to the next world, queues one of its games with the stage rotating per world, and
     * queues the following step. World 3 plays a transition first.
     */
    public static final void nextWorldScreen(final int phase)
    {
        if (phase == 0) {
            // A run entered with world -1 starts at world 0.
            ++GameConfig.world;
            if (GameConfig.world == 3) {
                if (GameConfig.layers == null) {
                    // Creates the layer array if it is missing, before the transition draws, and
                    // sets world 0's gradient pair.
                    GameConfig.layers = new BitmapFont[1];
                }
                GameConfig.gradientTop = 12254207;
                GameConfig.gradientBottom = 3187197;
                showTransition = true;
            }
            GameConfig.dialogScroll = 0;
            // Dialog script for the transition, the same one dailyResultScreen sets up.
            GameConfig.nextSubState = 5;
            GameConfig.transitionType = 0;
            GameConfig.resetDialog();
            GameConfig.setDialogArea(6, 181);
            GameConfig.setDialogLeft(0, 270);
            GameConfig.setDialogRight(70, 270);
            GameConfig.addDialogStep(7, 1);
            GameConfig.addDialogStep(8, 1);
            GameConfig.addDialogStep(0, 0);
            GameConfig.restartDialogScript();
            // Each world's byte from 536 counts how often it was entered, so consecutive visits
            // rotate through its three stages. The byte is read unsigned, so it never gives a
            // negative stage.
            GameConfig.stage = (GameConfig.data[536 + GameConfig.world]++ & 0xFF) % 3;
            // After the game, world 4 queues 14 and every other world queues 7.
            GameConfig.queueScreen(15 + GameConfig.world * 3 + GameConfig.stage, true);
            if (GameConfig.world == 4) {
                GameConfig.queueScreen(14, true);
            }
            else {
                GameConfig.queueScreen(7, true);
            }
        }
        if (phase == 1) {
            // World 3 waits for the transition to finish; other worlds leave on the first tick.
            if (GameConfig.world == 3) {
                if (GameConfig.transitionDone()) {
                    GameConfig.nextScreen();
                    showTransition = false;
                }
            }
            else {
                GameConfig.nextScreen();
            }
        }
        if (phase == 2 && showTransition) {
            GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[34]);
            GameConfig.drawTransition(false);
        }
    }

    /**
     * Steps through TEST_SEQUENCE. Each entry queues the next game with its challenge, then screen
     * 100, or 140 after the fifth pair.
     */
    public static final void testSequenceScreen(final int phase)
    {
        if (phase == 0) {
            testIndex++;
            // Pair testIndex holds a game id and a challenge: pair 2 is game 29 with challenge 2,
            // which gives world 4, stage 2.
            GameConfig.stage = (TEST_SEQUENCE[2 * testIndex] - 15) % 3;
            GameConfig.world = worldOfGame(TEST_SEQUENCE[2 * testIndex]);
            GameConfig.challenge = TEST_SEQUENCE[2 * testIndex + 1];
            GameConfig.queueScreen(TEST_SEQUENCE[2 * testIndex], true);
            if (testIndex == 4) {
                GameConfig.queueScreen(140, true);
            }
            else {
                GameConfig.queueScreen(100, true);
            }
        }
        if (phase == 1) {
            GameConfig.nextScreen();
        }
    }

    /**
     * Queues the next tutorial game, then 101, or 141 and 68 after the fifth pair. Setting
     * nextSubState 1 stops the intro's input handling and paint.
     */
    static final void nextTutorialGame()
    {
        GameConfig.startFade(0, 60);
        GameConfig.nextSubState = 1;
        tutorialIndex++;
        // Pair 1 is game 18, which gives world 1, stage 0.
        GameConfig.stage = (TUTORIAL_SEQUENCE[2 * tutorialIndex] - 15) % 3;
        GameConfig.world = worldOfGame(TUTORIAL_SEQUENCE[2 * tutorialIndex]);
        GameConfig.playMode = 0;
        GameConfig.challenge = TUTORIAL_SEQUENCE[2 * tutorialIndex + 1];
        GameConfig.queueScreen(TUTORIAL_SEQUENCE[2 * tutorialIndex], true);
        if (tutorialIndex == 4) {
            GameConfig.queueScreen(141, true);
            GameConfig.queueScreen(68, true);
        }
        else {
            GameConfig.queueScreen(101, true);
        }
        GameConfig.nextScreen();
    }

    /**
     * With tutorialIndex -1 it shows the intro dialog and waits for a key. Otherwise it starts the
     * next tutorial game at once.
     */
    public static final void tutorialIntroScreen(final int phase)
    {
        if (phase == 0) {
            if (tutorialIndex == -1) {
                GameConfig.world = 0;
                updatePalette();
                GameConfig.resetDialog();
                GameConfig.setDialogLeft(30, 438);
                GameConfig.setDialogRight(30, 270);
                GameConfig.setDialogArea(230, 300);
                GameConfig.addDialogStep(0, 1);
                GameConfig.addDialogStep(3, 1);
                GameConfig.addDialogStep(0, 0);
                GameConfig.restartDialogScript();
                GameConfig.setDialogFont(GameConfig.fonts[0], 10);
                GameConfig.setDialogText("", GameConfig.text[583]);
                GameConfig.showDialog(true);
                GameConfig.nextSubState = 0;
                // trialScore restarts at 0 for the run, and trialResultScreen later turns it into
                // a level.
                GameConfig.trialScore = 0;
            }
            else {
                nextTutorialGame();
            }
        }
        if (phase == 1) {
            introTicks++;
            // Keeps the tick counter from wrapping into negative values.
            if (introTicks < 0) {
                introTicks = 0;
            }
            if (GameConfig.nextSubState == 0) {
                GameConfig.updateKeys();
                if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0) {
                    nextTutorialGame();
                }
            }
        }
        if (phase == 2 && GameConfig.nextSubState == 0) {
            GameConfig.drawTitle(GameConfig.graphics, "");
            GameConfig.drawFrameBorder(GameConfig.graphics, GameConfig.world, 63);
            if (GameConfig.frameCount % 20 < 10) {
                GameConfig.fonts[0].setPalette(6);
                GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[201], 120, 120, 1);
            }
        }
    }

    /**
     * Draws one history line on the chart: count points starting at values[offset + 1], 24 pixels
     * apart from x 39.
     */
    static final void drawHistoryGraph(final int count, final byte[] values, final int offset)
    {
        GameConfig.fonts[0].setPalette(6);
        // The chart frame is redrawn behind the line on every call.
        GameConfig.drawChart(41, 180, 168, 122, true, true, 7, 5, 10, 10, true, 0, 2, (GameConfig.language == 2) ? "Z" : "T", "%");
        GameConfig.graphics.setColor(16711680);
        // Value to y: (v+2)*122*320/320 equals (v+2)*122, which is then divided by 100 and
        // subtracted from 177. v = 50 gives 177 - 63 = 114, and v = 0 gives 175.
        GameConfig.work[1] = 177 - (0 + values[offset + 1] + 2) * 122 * 320 / 320 / 100;
        GameConfig.graphics.fillArc(39, GameConfig.work[1], 6, 6, 0, 360);
        GameConfig.work[2] = 39;
        GameConfig.work[3] = GameConfig.work[1];
        for (int i = 2; i <= count; ++i) {
            GameConfig.work[1] = 177 - (0 + values[offset + i] + 2) * 122 * 320 / 320 / 100;
            GameConfig.work[0] = 39 + (i - 1) * 24;
            // Once the animation timer reaches 3000, the newest point gets a ring that grows over
            // eight frames.
            if (i == count && GameConfig.animTime >= 3000) {
                final int pulse = GameConfig.frameCount % 8;
                GameConfig.graphics.drawArc(GameConfig.work[0] - (pulse >> 1), GameConfig.work[1] - (pulse >> 1), 6 + pulse, 6 + pulse, 0, 360);
            }
            // Three lines one pixel apart make a thick segment, and the +3 joins the centres of
            // the 6 pixel dots.
            for (int j = -1; j < 2; ++j) {
                GameConfig.graphics.drawLine(GameConfig.work[0], GameConfig.work[1] + 3 + j, GameConfig.work[2], GameConfig.work[3] + 3 + j);
            }
            GameConfig.graphics.fillArc(GameConfig.work[0], GameConfig.work[1], 6, 6, 0, 360);
            GameConfig.work[2] = GameConfig.work[0];
            GameConfig.work[3] = GameConfig.work[1];
        }
    }

    /**
     * Draws the five current category percentages from bytes 481-485 as bars on a 128 pixel scale,
     * each with a cap, a value label and an icon.
     */
    static final void drawCategoryBars()
    {
        GameConfig.drawChart(12, 170, 211, 128, false, true, 0, 4, 12, 5, false, -1, 0, "", "%");
        for (int i = 0; i < 5; ++i) {
            final byte value = GameConfig.data[481 + i];
            // A value of 75 gives 96 pixels, so the bar spans y 74 to 170 and its cap starts 12
            // pixels above that.
            final int height = value * 128 / 100;
            final int x = 12 + 43 * i + 3;
            final int y = 170 - height;
            GameConfig.graphics.setColor(categoryColors[i << 1]);
            GameConfig.graphics.fillRect(x, y, 41, height);
            GameConfig.graphics.setColor(0);
            GameConfig.graphics.drawRect(x, y, 41, height);
            GameConfig.graphics.setColor(categoryColors[(i << 1) + 1]);
            GameConfig.graphics.fillRect(x, y - 9 - 2 - 1, 41, 11);
            GameConfig.graphics.setColor(0);
            GameConfig.graphics.drawRect(x, y - 9 - 2 - 1, 41, 11);
            GameConfig.fonts[0].setPalette(6);
            GameConfig.fonts[0].drawString(GameConfig.graphics, new StringBuffer().append("").append(value).append("%").toString(), x + 20, y - 1, 33);
            GameConfig.sprites[0].drawFrame(GameConfig.graphics, 9 + i, x + 20 - 19, 174, 0, 0, 0);
        }
    }

    /**
     * Nine pages selected by subState: 0-5 are line graphs of the day rows, 6 the category bars,
     * and 7 and 8 the check histories. Left and right keys wrap through the pages once the first
     * key has activated the label.
     */
    public static final void graphScreen(final int phase)
    {
        if (phase == 0) {
            firstSetHistory = new byte[9];
            secondSetHistory = new byte[9];
            for (int i = 0; i < 9; ++i) {
                // Histories are stored as 100 minus the saved byte, so a saved 30 is plotted as
                // 70.
                firstSetHistory[i] = (byte)(100 - GameConfig.readByte(547 + i));
                secondSetHistory[i] = (byte)(100 - GameConfig.readByte(556 + i));
            }
            if (GameConfig.nextQueuedScreen() == 6) {
                GameConfig.highlightColor = 5328205;
                GameConfig.setSoftKeys(-2, -5);
            }
            else {
                GameConfig.highlightColor = 1079149;
                GameConfig.setSoftKeys(-2, -5);
            }
            GameConfig.panelColor = 6858447;
            GameConfig.work = new int[8];
            GameConfig.labels = new String[14];
            // After a check run the graph opens on page 7, otherwise on page 5.
            if (GameConfig.checkReset) {
                GameConfig.subState = 7;
                GameConfig.nextSubState = 7;
            }
            else {
                GameConfig.subState = 5;
                GameConfig.nextSubState = 5;
            }
            GameConfig.labels[0] = GameConfig.text[55];
            GameConfig.labels[1] = GameConfig.text[56];
            GameConfig.labels[2] = GameConfig.text[57];
            GameConfig.labels[3] = GameConfig.text[58];
            GameConfig.labels[4] = GameConfig.text[59];
            GameConfig.labels[5] = GameConfig.text[354];
            GameConfig.labels[6] = GameConfig.text[294];
            GameConfig.labels[8] = GameConfig.text[530];
            GameConfig.labels[7] = GameConfig.text[531];
            GameConfig.fonts[0].setPalette(6);
            GameConfig.fonts[0].measure(GameConfig.labels[GameConfig.subState]);
            GameConfig.work[4] = BitmapFont.textWidth;
            GameConfig.work[7] = 1;
            GameConfig.resetDialog();
            GameConfig.setDialogText("", GameConfig.text[170]);
            GameConfig.setDialogArea(230, 300);
            GameConfig.setDialogLeft(30, 438);
            GameConfig.setDialogRight(30, 270);
            GameConfig.addDialogStep(0, 1);
            GameConfig.addDialogStep(3, 1);
            GameConfig.addDialogStep(0, 0);
            GameConfig.restartDialogScript();
            GameConfig.showDialog(true);
            graphActive = false;
        }
        if (phase == 1) {
            GameConfig.subState = GameConfig.nextSubState;
            GameConfig.updateKeys();
            if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0) {
                int sound = -1;
                // Held keys are ignored here; only fresh presses change the page.
                if ((GameConfig.keysRepeated & 0x8010) == 0 && (GameConfig.keysRepeated & 0x10040) == 0) {
                    if ((GameConfig.keysPressed & 0x8010) != 0) {
                        sound = 1;
                        if (graphActive) {
                            // (subState - 1 + 9) % 9 wraps page 0 to page 8.
                            GameConfig.nextSubState = (GameConfig.subState - 1 + 9) % 9;
                        }
                    }
                    else if ((GameConfig.keysPressed & 0x10040) != 0) {
                        sound = 1;
                        if (graphActive) {
                            GameConfig.nextSubState = (GameConfig.subState + 1) % 9;
                        }
                    }
                    else if (GameConfig.updateSoftKeys()) {
                        sound = -1;
                        // The right soft key leaves only when screen 6 is next, clearing work[7]
                        // so nothing more is painted.
                        if (GameConfig.softKey == 2) {
                            if (GameConfig.nextQueuedScreen() == 6) {
                                GameConfig.work[7] = 0;
                                GameConfig.nextSubState = 0;
                                GameConfig.closeScreen();
                            }
                        }
                        else if (GameConfig.softKey == 1) {
                            // Left soft key: in front of screen 14 or 140 it sets resumeResult so
                            // that result screen reopens at its closing menu. Otherwise it moves
                            // on, first queuing screen 6 unless the slot two before the tail holds
                            // 1000.
                            if (GameConfig.nextQueuedScreen() != 14 && GameConfig.nextQueuedScreen() != 140) {
                                if (GameConfig.nextQueuedScreen() != 6) {
                                    if (GameConfig.screenQueue[(GameConfig.screenTail - 2 + 32) % 32] != 1000) {
                                        GameConfig.queueScreen(6, true);
                                    }
                                    GameConfig.nextScreen();
                                }
                            }
                            else {
                                GameConfig.setSoftKeys(-5, -5);
                                resumeResult = true;
                                GameConfig.nextScreen();
                            }
                        }
                    }
                }
                else {
                    sound = -1;
                }
                // The first key only activates the page display, because the page checks above saw
                // graphActive still false.
                graphActive = true;
                if (sound != -1) {
                    GameConfig.playSound(sound);
                }
                // Check pages and line pages each get their own hint text.
                if (GameConfig.nextSubState == 7 || GameConfig.nextSubState == 8) {
                    GameConfig.setDialogText("", GameConfig.text[588]);
                }
                if (GameConfig.nextSubState >= 0 && GameConfig.nextSubState <= 5) {
                    GameConfig.setDialogText("", GameConfig.text[589]);
                }
                // Reads the stored age of the newest day row (byte 5 of the row). (age+1)/5-1 maps
                // 24..28 to rank 4; ages below 4 give -1.
                // Page 6 has no hint of its own, so its dialog text is cleared whatever the rank.
                brainRank = (GameConfig.data[481 + GameConfig.data[535] * 6 + 5] + 1) / 5 - 1;
                if (GameConfig.nextSubState == 6 && brainRank < 0) {
                    GameConfig.setDialogText("", "");
                }
                else if (GameConfig.nextSubState == 6) {
                    GameConfig.setDialogText("", "");
                }
                GameConfig.fonts[0].setPalette(6);
                // Width of the new page label, used to place its two arrows.
                GameConfig.fonts[0].measure(GameConfig.labels[GameConfig.nextSubState]);
                GameConfig.work[4] = BitmapFont.textWidth;
            }
        }
        // work[7] is cleared when leaving through the right soft key, so the final paint draws
        // nothing.
        if (phase == 2 && GameConfig.work[7] == 1) {
            GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[23]);
            GameConfig.drawTopBar(0, false);
            GameConfig.fonts[0].setPalette(6);
            GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.clockText, 238, 8, 24);
            GameConfig.fonts[0].setPalette(6);
            if (graphActive) {
                GameConfig.fonts[0].setPalette(6);
                GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.labels[GameConfig.nextSubState], 131, 204, 17);
                GameConfig.fonts[10].setPalette(0);
                GameConfig.drawArrow(GameConfig.fonts[10], 3, 131 - GameConfig.work[4] / 2 - 2, 208, -1, 0, 8);
                GameConfig.drawArrow(GameConfig.fonts[10], 2, 131 + GameConfig.work[4] / 2 + 2, 208, 1, 0, 8);
            }
            if (GameConfig.subState == 6) {
                drawCategoryBars();
            }
            else {
                GameConfig.drawChart(41, 180, 168, 122, true, true, 7, 5, 10, 10, true, 0, 2, (GameConfig.language == 2) ? "Z" : "T", "%");
            }
            // The series loop starts and ends at the same page, so exactly one series is drawn.
            GameConfig.work[5] = GameConfig.work[6] = GameConfig.subState;
            if (GameConfig.subState == 7) {
                // Page 7 draws the second set's history and page 8 the first set's, with as many
                // points as the last index at 565.
                drawHistoryGraph(GameConfig.readByte(565), secondSetHistory, 0);
            }
            if (GameConfig.subState == 8) {
                drawHistoryGraph(GameConfig.readByte(565), firstSetHistory, 0);
            }
            if (GameConfig.subState <= 5) {
                for (int i = GameConfig.work[5]; i <= GameConfig.work[6]; ++i) {
                    GameConfig.graphics.setColor(categoryColors[i << 1]);
                    int skip = 0;
                    // Day rows start at 481+6*j for j from 1 to data[535], with byte i of a row
                    // holding category i. With eight rows, row 1 is plotted at x 39 and rows 2-8
                    // follow from 63. With fewer rows, a fixed point at 175, the height of value
                    // 0, comes first, and row j sits at 39 + 24*j.
                    if (GameConfig.data[535] >= 8) {
                        GameConfig.work[1] = 177 - (0 + GameConfig.data[487 + i] + 2) * 122 * 320 / 320 / 100;
                        skip = 1;
                    }
                    else {
                        GameConfig.work[1] = 175;
                    }
                    GameConfig.graphics.fillArc(39, GameConfig.work[1], 6, 6, 0, 360);
                    GameConfig.work[2] = 39;
                    GameConfig.work[3] = GameConfig.work[1];
                    for (int j = 1 + skip; j <= GameConfig.data[535]; ++j) {
                        GameConfig.work[1] = 177 - (0 + GameConfig.data[481 + 6 * j + i] + 2) * 122 * 320 / 320 / 100;
                        GameConfig.work[0] = 39 + 24 * (j - skip);
                        GameConfig.graphics.drawLine(GameConfig.work[0], GameConfig.work[1] + 3, GameConfig.work[2], GameConfig.work[3] + 3);
                        GameConfig.graphics.fillArc(GameConfig.work[0], GameConfig.work[1], 6, 6, 0, 360);
                        GameConfig.work[2] = GameConfig.work[0];
                        GameConfig.work[3] = GameConfig.work[1];
                    }
                }
            }
            GameConfig.drawFrameBorder(GameConfig.graphics, GameConfig.world, 63);
            if (graphActive && GameConfig.subState < 5) {
                // Category pages 0-4 show that category's icon.
                GameConfig.sprites[0].drawFrame(GameConfig.graphics, 9 + GameConfig.subState, 199, 270, 0, 0, 0);
            }
            GameConfig.drawSoftKeys();
        }
        if (phase == 3) {
            // Teardown restores the highlight and panel colours used by other screens.
            GameConfig.highlightColor = 16089387;
            GameConfig.panelColor = 6858447;
        }
    }

    /**
     * Shows scrolling credits with a ticker line. The left soft key closes the screen.
     */
    public static final void creditsScreen(final int phase)
    {
        if (phase == 0) {
            GameConfig.setSoftKeys(-2, -5);
            GameConfig.labels[0] = GameConfig.text[193];
            final int index = GameConfig.labels[0].indexOf("X.X.X");
            scrollOffset = 0;
            if (index != -1) {
                // Splices versionText into the five-character placeholder.
                GameConfig.labels[0] = new StringBuffer().append(GameConfig.labels[0].substring(0, index)).append(versionText).append(GameConfig.labels[0].substring(index + 5, GameConfig.labels[0].length())).toString();
            }
            GameConfig.fonts[0].wrapLines(GameConfig.labels[0], 240);
            // noWrap stays true until phase 3 clears it.
            BitmapFont.noWrap = true;
        }
        if (phase == 1) {
            GameConfig.updateSoftKeys();
            if (GameConfig.softKey == 1) {
                GameConfig.nextSubState = 0;
                GameConfig.closeScreen();
            }
        }
        if (phase == 2) {
            GameConfig.drawBackdrop(GameConfig.world, 0, 320);
            GameConfig.drawTopBar(0, false);
            GameConfig.fonts[0].setPalette(6);
            GameConfig.fonts[0].measure(GameConfig.text[30]);
            // Restarts at 240 once the ticker has moved its full width plus 10 past the left edge.
            if (BitmapFont.textWidth + tickerX + 10 < 0 || tickerX > 240) {
                tickerX = 240;
            }
            --tickerX;
            GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[30], tickerX, 8, 20);
            // drawWrapped returns a positive value while text remains. The offset then grows by 1
            // per paint, or 5 with a key from 0x40020 held, and returns to 0 after the end.
            if (GameConfig.fonts[0].drawWrapped(GameConfig.graphics, GameConfig.labels[0], 120, 172, 240, 260, scrollOffset, true) > 0) {
                scrollOffset++;
                if (((GameConfig.keysPressed | GameConfig.keysRepeated) & 0x40020) != 0) {
                    scrollOffset += 4;
                }
            }
            else {
                scrollOffset = 0;
            }
            GameConfig.drawSoftKeys();
        }
        if (phase == 3) {
            BitmapFont.noWrap = false;
        }
    }

    /**
     * Settings states: 0 builds the main list and 1 handles it, 2 and 3 handle the language list,
     * 4 and 5 the profile page, and 6 hands over to the profile editor by queuing 44 and then 6.
     */
    public static final void settingsScreen(final int phase)
    {
        if (phase == 0) {
            GameConfig.work = new int[3];
            GameConfig.labels = new String[14];
            GameConfig.resetDialog();
            GameConfig.setDialogLeft(26, 438);
            GameConfig.setDialogRight(26, 270);
            GameConfig.addDialogStep(0, 1);
            GameConfig.addDialogStep(3, 1);
            GameConfig.addDialogStep(0, 0);
            GameConfig.restartDialogScript();
            GameConfig.showDialog(true);
            GameConfig.nextSubState = 0;
            GameConfig.dialogScroll = 0;
        }
        if (phase == 1) {
            GameConfig.subState = GameConfig.nextSubState;
            GameConfig.updateKeys();
            GameConfig.updateSoftKeys();
            switch (GameConfig.subState) {
                case 0: {
                    GameConfig.setDialogArea(230, 300);
                    // Enable mask 223 clears bit 5, the reset item, which the paint marks with
                    // frame 30.
                    GameConfig.setupMenu(0, 6, 0, 223);
                    GameConfig.labels[4] = new StringBuffer().append(GameConfig.text[36]).append(GameConfig.text[GameConfig.soundOn ? 37 : 38]).toString();
                    GameConfig.labels[5] = new StringBuffer().append(GameConfig.text[35]).append(GameConfig.text[GameConfig.vibrationOn ? 37 : 38]).toString();
                    // Item 2 shows text 37 while byte 584 is 0.
                    GameConfig.labels[6] = new StringBuffer().append(GameConfig.text[39]).append(GameConfig.text[GameConfig.data[584] == 0 ? 37 : 38]).toString();
                    GameConfig.labels[7] = GameConfig.text[40];
                    GameConfig.labels[8] = GameConfig.text[42];
                    GameConfig.labels[9] = GameConfig.text[48];
                    GameConfig.labels[0] = GameConfig.text[24];
                    GameConfig.setDialogText("", GameConfig.text[194]);
                    GameConfig.dialogScroll = 0;
                    GameConfig.setSoftKeys(-2, -3);
                    // settingsTarget 3 (first run) opens the language list, and 4 (back from the
                    // profile editor) opens the profile page. The target is consumed either way.
                    if (GameConfig.settingsTarget == 3) {
                        GameConfig.nextSubState = 2;
                        GameConfig.settingsTarget = 0;
                        break;
                    }
                    if (GameConfig.settingsTarget == 4) {
                        GameConfig.nextSubState = 4;
                        GameConfig.settingsTarget = 0;
                        break;
                    }
                    GameConfig.nextSubState = 1;
                    break;
                }
                case 1: {
                    if (GameConfig.softKey == 1) {
                        GameConfig.nextSubState = 0;
                        GameConfig.closeScreen();
                    }
                    final int selected = GameConfig.menuIndex;
                    // When confirmation 292 returns 2 on item 5, the data is reset and saved and
                    // confirmation 293 follows. 293 closes itself with answer 2, which the next
                    // check clears without acting on it.
                    if (confirmResult > 0 && confirmTextId == 292) {
                        GameConfig.setSoftKeys(-2, -3);
                        if (confirmResult == 2 && selected == 5) {
                            GameConfig.resetData(true);
                            GameConfig.saveData(true);
                            confirmTextId = 293;
                            GameConfig.gotoScreen(41);
                        }
                        confirmResult = 0;
                    }
                    if (confirmResult != 0 && confirmTextId == 293) {
                        GameConfig.setSoftKeys(-2, -3);
                        confirmResult = 0;
                    }
                    if (GameConfig.menuConfirmed()) {
                        if (selected == 0) {
                            GameConfig.soundOn = !GameConfig.soundOn;
                            if (GameConfig.soundOn) {
                                GameConfig.playSound(3);
                            }
                            else {
                                GameConfig.stopSounds();
                            }
                            GameConfig.labels[4] = new StringBuffer().append(GameConfig.text[36]).append(GameConfig.text[GameConfig.soundOn ? 37 : 38]).toString();
                        }
                        else if (selected == 1) {
                            GameConfig.vibrationOn = !GameConfig.vibrationOn;
                            if (GameConfig.vibrationOn) {
                                GameConfig.vibrate();
                            }
                            GameConfig.labels[5] = new StringBuffer().append(GameConfig.text[35]).append(GameConfig.text[GameConfig.vibrationOn ? 37 : 38]).toString();
                        }
                        else if (selected == 2) {
                            // 1 - value flips the byte between 0 and 1.
                            GameConfig.data[584] = (byte)(1 - GameConfig.data[584]);
                            GameConfig.labels[6] = new StringBuffer().append(GameConfig.text[39]).append(GameConfig.text[GameConfig.data[584] == 0 ? 37 : 38]).toString();
                        }
                        else if (selected == 3) {
                            GameConfig.playSound(3);
                            GameConfig.nextSubState = 4;
                        }
                        else if (selected == 4) {
                            GameConfig.playSound(3);
                            GameConfig.nextSubState = 2;
                        }
                        else if (selected == 5) {
                            GameConfig.playSound(3);
                            confirmTextId = 292;
                            GameConfig.gotoScreen(41);
                        }
                    }
                    // The help text follows the selection. Comparing first means setDialogText
                    // runs only when the text actually changes, not on every tick.
                    if (selected == 0) {
                        if (!GameConfig.dialogText().equals(GameConfig.text[194])) {
                            GameConfig.setDialogText("", GameConfig.text[194]);
                        }
                        break;
                    }
                    if (selected == 2) {
                        if (!GameConfig.dialogText().equals(GameConfig.text[50])) {
                            GameConfig.setDialogText("", GameConfig.text[50]);
                        }
                        break;
                    }
                    if (selected == 3) {
                        if (!GameConfig.dialogText().equals(GameConfig.text[51])) {
                            GameConfig.setDialogText("", GameConfig.text[51]);
                        }
                        break;
                    }
                    if (selected == 4) {
                        if (!GameConfig.dialogText().equals(GameConfig.text[52])) {
                            GameConfig.setDialogText("", GameConfig.text[52]);
                        }
                        break;
                    }
                    if (selected == 5) {
                        if (!GameConfig.dialogText().equals(GameConfig.text[53])) {
                            GameConfig.setDialogText("", GameConfig.text[53]);
                        }
                        break;
                    }
                    if (selected == 1 && !GameConfig.dialogText().equals(GameConfig.text[49])) {
                        GameConfig.setDialogText("", GameConfig.text[49]);
                    }
                    break;
                }
                case 2: {
                    GameConfig.setDialogArea(260, 300);
                    GameConfig.setupMenu(0, 5, 0, 255);
                    for (int i = 0; i < 5; ++i) {
                        GameConfig.labels[4 + i] = GameConfig.text[i + 43];
                    }
                    GameConfig.labels[0] = GameConfig.text[42];
                    GameConfig.setDialogText("", GameConfig.text[52]);
                    GameConfig.setSoftKeys(-2, -3);
                    GameConfig.nextSubState = 3;
                    break;
                }
                case 3: {
                    if (GameConfig.softKey == 1) {
                        GameConfig.nextSubState = 0;
                    }
                    if (GameConfig.menuConfirmed()) {
                        final int selected = GameConfig.menuIndex;
                        // Picking the current language does nothing. Another language is stored at
                        // byte 20, the text cache is dropped and saved, and the text is reloaded
                        // through screen 42, whose load picks text 42 + language.
                        if (GameConfig.language != selected) {
                            GameConfig.language = selected;
                            GameConfig.writeByte(20, GameConfig.language);
                            GameConfig.textCache = null;
                            GameConfig.saveData(true);
                            GameConfig.clearScreenQueue();
                            GameConfig.queueScreen(42, true);
                            GameConfig.nextScreen();
                        }
                    }
                    break;
                }
                case 4: {
                    GameConfig.setupMenu(0, 3, 0, 255);
                    GameConfig.labels[4] = GameConfig.text[329];
                    GameConfig.labels[5] = GameConfig.text[334];
                    GameConfig.labels[6] = GameConfig.text[335];
                    GameConfig.labels[7] = GameConfig.text[331];
                    GameConfig.labels[8] = GameConfig.readString(7);
                    // Byte 13 value 0 shows text 327; any other value shows 328.
                    GameConfig.labels[9] = GameConfig.readByte(13) == 0 ? GameConfig.text[327] : GameConfig.text[328];
                    final short year = GameConfig.readShort(14);
                    final byte month = GameConfig.readByte(16);
                    final byte day = GameConfig.readByte(17);
                    // Shown as month/day/year from short 14 and bytes 16 and 17.
                    GameConfig.labels[10] = new StringBuffer().append(month).append("/").append(day).append("/").append(year).toString();
                    GameConfig.labels[0] = GameConfig.text[40];
                    GameConfig.setDialogText("", GameConfig.text[51]);
                    GameConfig.setSoftKeys(-2, -3);
                    GameConfig.nextSubState = 5;
                    break;
                }
                case 5: {
                    if (GameConfig.softKey == 1) {
                        GameConfig.nextSubState = 0;
                    }
                    if (GameConfig.menuConfirmed()) {
                        GameConfig.playSound(3);
                        // Rows 0, 1 and 2 give profileStep 0, 2 and 4, the first substate of each
                        // field in profileEditScreen.
                        profileStep = GameConfig.menuIndex * 2;
                        GameConfig.nextSubState = 6;
                    }
                    break;
                }
                case 6: {
                    // The queue is replaced with 44 followed by 6 before moving on.
                    GameConfig.clearScreenQueue();
                    GameConfig.queueScreen(44, false);
                    GameConfig.queueScreen(6, false);
                    GameConfig.nextScreen();
                    break;
                }
                default:
                    break;
            }
        }
        // Paints only on ticks with no pending state change, and never in the hand-off state.
        if (phase == 2 && GameConfig.subState == GameConfig.nextSubState && GameConfig.subState != 6) {
            GameConfig.graphics.setClip(0, 0, 240, 320);
            GameConfig.drawTopBar(0, false);
            GameConfig.fonts[0].setPalette(6);
            GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.clockText, 238, 8, 24);
            GameConfig.graphics.setClip(0, 25, 240, 295);
            fillGradient(GameConfig.graphics, 12254207, 3187197, 0, 320, 10);
            GameConfig.fonts[0].setPalette(6);
            int y = 45;
            GameConfig.fonts[0].setPalette(6);
            for (int i = 0; i < GameConfig.menuCount; ++i) {
                // Languages 3 and 4 use the wider button with text further left, except on the
                // language list.
                if (GameConfig.language != -1 && GameConfig.language != 4 && GameConfig.language != -1 && GameConfig.language != 3 || GameConfig.subState == 3) {
                    if (i == GameConfig.menuIndex) {
                        GameConfig.drawListButton(105, y + 2 + 1, 0, true);
                    }
                    else {
                        GameConfig.drawListButton(105, y + 2 + 1, 5, false);
                    }
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.labels[4 + i], 39, y + 8 + 1, 20);
                }
                else {
                    if (i == GameConfig.menuIndex) {
                        GameConfig.drawButton(119, y + 2 + 1, 0, true);
                    }
                    else {
                        GameConfig.drawButton(119, y + 2 + 1, 5, false);
                    }
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.labels[4 + i], 28, y + 8 + 1, 20);
                }
                if (GameConfig.subState == 1 && i == 5) {
                    GameConfig.sprites[0].drawFrame(GameConfig.graphics, 30, 205, y, 0, 0, 0);
                }
                y += 30;
            }
            GameConfig.drawFrameBorder(GameConfig.graphics, GameConfig.world, 63);
            GameConfig.drawSoftKeys();
        }
        if (phase == 3) {
            // Leaving settings saves any toggles that were changed.
            GameConfig.saveData(true);
        }
    }

    /**
     * Profile hub. Phase 0 gathers statistics and the rank, and the update switches between the
     * menu, two statistics pages and the rank page.
     */
    public static final void profileScreen(final int phase)
    {
        if (phase == 0) {
            statPage = 0;
            profileName = GameConfig.readString(7);
            // The newest day row index is data[535], and byte 5 of that row is read.
            brainAge = GameConfig.data[481 + GameConfig.data[535] * 6 + 5];
            brainRank = (brainAge + 1) / 5 - 1;
            GameConfig.updateClock();
            GameConfig.updateStatistics();
            GameConfig.statGamesText = new StringBuffer().append("").append(GameConfig.gamesPlayed).toString();
            // Playing seconds split into hours, minutes and seconds, each zero-padded to two
            // digits: 3725 gives 01:02:05.
            final int hours = GameConfig.playSeconds / 3600;
            final int minutes = GameConfig.playSeconds % 3600 / 60;
            final int seconds = GameConfig.playSeconds % 3600 % 60;
            GameConfig.playTimeText = new StringBuffer().append((hours < 10) ? "0" : "").append(hours).append(":").append((minutes < 10) ? "0" : "").append(minutes).append(":").append((seconds < 10) ? "0" : "").append(seconds).toString();
            // Completed share rounded down, so 3 of 4 gives 75%; zero games shows 0% rather than
            // dividing.
            GameConfig.statRateText = ((GameConfig.gamesPlayed == 0) ? "0%" : new StringBuffer().append(GameConfig.gamesCompleted * 100 / GameConfig.gamesPlayed).append("%").toString());
            // Average game time in milliseconds, split into whole seconds and three digits of
            // milliseconds around a comma: 1050 gives 1,050.
            final int whole = (GameConfig.gamesPlayed == 0) ? 0 : (GameConfig.totalGameTime / GameConfig.gamesPlayed / 1000);
            final int fraction = (GameConfig.gamesPlayed == 0) ? 0 : (GameConfig.totalGameTime / GameConfig.gamesPlayed % 1000);
            GameConfig.statAverageText = new StringBuffer().append((GameConfig.gamesPlayed == 0) ? "0" : new StringBuffer().append(whole).append(",").append((fraction < 10) ? "00" : ((fraction < 100) ? "0" : "")).append(fraction).toString()).append(" ").append(GameConfig.text[547]).toString();
            // Text 548 stands in when nothing has been counted.
            GameConfig.statCategoryText = ((GameConfig.favoriteCategoryCount == 0) ? GameConfig.text[548] : GameConfig.text[55 + GameConfig.favoriteCategory]);
            GameConfig.statGameText = ((GameConfig.favoriteGameCount == 0) ? GameConfig.text[548] : GameConfig.text[GameConfig.favoriteGame]);
            statLabels = new String[8];
            statLabels[0] = GameConfig.text[538];
            statLabels[2] = GameConfig.text[539];
            statLabels[1] = GameConfig.text[540];
            statLabels[5] = GameConfig.text[541];
            statLabels[6] = GameConfig.text[542];
            statLabels[7] = GameConfig.text[543];
            statLabels[3] = GameConfig.text[544];
            statLabels[4] = GameConfig.text[545];
            statValues = new String[8];
            statValues[0] = GameConfig.statFirstText;
            statValues[2] = GameConfig.statSecondText;
            statValues[1] = GameConfig.playTimeText;
            statValues[5] = GameConfig.statGamesText;
            statValues[6] = GameConfig.statRateText;
            statValues[7] = GameConfig.statAverageText;
            statValues[3] = GameConfig.statCategoryText;
            statValues[4] = GameConfig.statGameText;
            GameConfig.work = new int[3];
            GameConfig.labels = new String[14];
            GameConfig.setSoftKeys(-2, -3);
            GameConfig.setupMenu(0, 4, 0, 255);
            profileView = 0;
        }
        if (phase == 1) {
            blinkTicks++;
            GameConfig.updateClock();
            GameConfig.subState = GameConfig.nextSubState;
            GameConfig.updateSoftKeys();
            switch (profileView) {
                case 0: {
                    // View 0 fills the four labels once and switches to the menu.
                    GameConfig.labels[4] = GameConfig.text[550];
                    GameConfig.labels[5] = GameConfig.text[23];
                    GameConfig.labels[6] = GameConfig.text[551];
                    GameConfig.labels[7] = GameConfig.text[31];
                    GameConfig.setSoftKeys(-2, -3);
                    profileView = 1;
                    break;
                }
                case 1: {
                    menuChoice = GameConfig.menuIndex;
                    if (GameConfig.menuConfirmed()) {
                        GameConfig.playSound(3);
                        // Items 1 and 3 go to screens 8 and 9; items 2 and 0 switch to the
                        // statistics and rank views.
                        if (menuChoice == 1) {
                            GameConfig.gotoScreen(8);
                            break;
                        }
                        if (menuChoice == 3) {
                            GameConfig.gotoScreen(9);
                            break;
                        }
                        if (menuChoice == 2) {
                            profileView = 2;
                            GameConfig.setSoftKeys(-2, -5);
                            break;
                        }
                        if (menuChoice == 0) {
                            profileView = 3;
                            GameConfig.setSoftKeys(-2, -5);
                        }
                        break;
                    }
                    if (GameConfig.softKey == 1) {
                        GameConfig.nextSubState = 0;
                        GameConfig.closeScreen();
                    }
                    break;
                }
                case 2: {
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0) {
                        if ((GameConfig.keysPressed & 0x8010) != 0) {
                            GameConfig.playSound(1);
                            --statPage;
                        }
                        else if ((GameConfig.keysPressed & 0x10040) != 0) {
                            GameConfig.playSound(1);
                            ++statPage;
                        }
                    }
                    // Pages wrap: 2 becomes 0 and -1 becomes 1.
                    if (statPage > 1) {
                        statPage = 0;
                    }
                    else if (statPage < 0) {
                        statPage = 1;
                    }
                    if (GameConfig.softKey == 1) {
                        profileView = 0;
                    }
                    break;
                }
                case 3: {
                    if (GameConfig.softKey == 1) {
                        profileView = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (phase == 2) {
            GameConfig.drawTopBar(0, false);
            GameConfig.graphics.setClip(0, 0, 240, 320);
            GameConfig.fonts[0].setPalette(6);
            GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.clockText, 238, 8, 24);
            GameConfig.graphics.setClip(0, 25, 240, 295);
            fillGradient(GameConfig.graphics, 12254207, 3187197, 0, 320, 10);
            drawBand(9151709, 27, 64, false);
            // Frame 0 from 7:00 to 19:59, frame 1 otherwise.
            GameConfig.fonts[16].drawFrame(GameConfig.graphics, (7 <= GameConfig.hour && GameConfig.hour < 20) ? 0 : 1, 7, 28, 0, 0, 0);
            clockLabel = new StringBuffer().append(GameConfig.hour).append((blinkTicks % 22 < 11) ? ":" : " ").append((GameConfig.minute < 10) ? new StringBuffer().append("0").append(GameConfig.minute).toString() : new StringBuffer().append("").append(GameConfig.minute).toString()).toString();
            GameConfig.fonts[0].drawString(GameConfig.graphics, clockLabel, 48, 45, 6);
            switch (profileView) {
                case 1: {
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[21], 235, 45, 10);
                    int y = 130;
                    for (int i = 0; i < 4; ++i) {
                        if (i == menuChoice) {
                            GameConfig.drawButton(120, y, 0, true);
                        }
                        else {
                            GameConfig.drawButton(120, y, 5, false);
                        }
                        GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.labels[4 + i], 120, y + 5, 17);
                        y += 36;
                    }
                    break;
                }
                case 2: {
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[551], 235, 45, 10);
                    GameConfig.fonts[0].setPalette(6);
                    GameConfig.fonts[10].setPalette(0);
                    GameConfig.fonts[0].drawString(GameConfig.graphics, new StringBuffer().append(statPage + 1).append(" / ").append(2).toString(), 120, 310, 3);
                    GameConfig.drawArrow(GameConfig.fonts[10], 3, 95, 310, -1, 0, 8);
                    GameConfig.drawArrow(GameConfig.fonts[10], 2, 145, 310, 1, 0, 8);
                    int y = 84;
                    if (statPage == 0) {
                        for (int i = 0; i < 5; ++i) {
                            // An extra 20 pixel gap is left before the fourth entry.
                            if (i == 3) {
                                y += 20;
                            }
                            GameConfig.fonts[0].setPalette(6);
                            GameConfig.fonts[0].drawString(GameConfig.graphics, statLabels[i], 4, y, 20);
                            y += 20;
                            GameConfig.fonts[0].setPalette(8);
                            GameConfig.fonts[0].drawString(GameConfig.graphics, statValues[i], 4, y, 20);
                            y += BitmapFont.lineSpacing + GameConfig.fonts[0].textHeight + 5;
                        }
                        break;
                    }
                    if (statPage == 1) {
                        for (int i = 5; i < 8; ++i) {
                            GameConfig.fonts[0].setPalette(6);
                            GameConfig.fonts[0].drawString(GameConfig.graphics, statLabels[i], 4, y, 20);
                            y += 20;
                            GameConfig.fonts[0].setPalette(8);
                            GameConfig.fonts[0].drawString(GameConfig.graphics, statValues[i], 4, y, 20);
                            y += BitmapFont.lineSpacing + GameConfig.fonts[0].textHeight + 5;
                        }
                    }
                    break;
                }
                case 3: {
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[550], 235, 45, 10);
                    GameConfig.fonts[0].drawString(GameConfig.graphics, profileName, 120, 89, 17);
                    // With no rank, text 548 follows the heading; rank r shows text 466 + r.
                    if (brainRank < 0) {
                        GameConfig.fonts[0].drawWrapped(GameConfig.graphics, new StringBuffer().append(GameConfig.text[549]).append("|").append(GameConfig.text[548]).toString(), 120, 196, 234, 320, 0, true);
                        break;
                    }
                    GameConfig.fonts[0].drawWrapped(GameConfig.graphics, new StringBuffer().append(GameConfig.text[549]).append("|").append(GameConfig.text[brainRank + 466]).toString(), 120, 196, 234, 320, 0, true);
                    break;
                }
                default:
                    break;
            }
            GameConfig.drawSoftKeys();
        }
    }

    /**
     * Shows one game's result: correct, wrong and accuracy first, then a counted-up score, the
     * rank, and a rank comment. The best score is stored when it is matched or beaten.
     */
    public static final void resultScreen(final int phase)
    {
        if (phase == 0) {
            GameConfig.work = new int[7];
            GameConfig.work[0] = 0;
            GameConfig.work[2] = 0;
            GameConfig.work[3] = 1;
            // A negative score is shown and stored as 0.
            if (GameConfig.score < 0) {
                GameConfig.score = 0;
            }
            GameConfig.work[1] = 0;
            if (GameConfig.correctCount + GameConfig.wrongCount > 0) {
                // Accuracy rounded down: 7 correct and 3 wrong give 70.
                GameConfig.work[1] = 100 * GameConfig.correctCount / (GameConfig.correctCount + GameConfig.wrongCount);
            }
            GameConfig.fonts[7].measure(GameConfig.text[79]);
            GameConfig.work[4] = BitmapFont.textWidth;
            GameConfig.nextSubState = 0;
            GameConfig.work[5] = 0;
            GameConfig.work[6] = 0;
            previousBest = GameConfig.readInt(301 + 4 * (GameConfig.world * 3 * 3 + GameConfig.stage * 3 + GameConfig.difficulty));
            // A first score against a stored 0 is not marked as a record, although it is still
            // written.
            newRecord = GameConfig.score >= previousBest && previousBest > 0;
            if (GameConfig.score >= previousBest) {
                GameConfig.writeInt(301 + 4 * (GameConfig.world * 3 * 3 + GameConfig.stage * 3 + GameConfig.difficulty), GameConfig.score);
                // The rank is stored as one byte per slot from 596, using the same index as the
                // score.
                GameConfig.writeByte(596 + (GameConfig.world * 3 * 3 + GameConfig.stage * 3 + GameConfig.difficulty), GameConfig.rank);
                GameConfig.saveData(true);
            }
            GameConfig.resetDialog();
            GameConfig.setDialogText("", "");
            GameConfig.setDialogArea(230, 300);
            GameConfig.setDialogLeft(30, 438);
            GameConfig.setDialogRight(30, 270);
            GameConfig.addDialogStep(0, 0);
            GameConfig.restartDialogScript();
            GameConfig.showDialog(true);
        }
        if (phase == 1) {
            GameConfig.subState = GameConfig.nextSubState;
            GameConfig.updateKeys();
            switch (GameConfig.subState) {
                case 0: {
                    // Waits 2000 ms before the count starts.
                    GameConfig.work[0] += GameConfig.frameTime;
                    if (GameConfig.work[0] > 2000) {
                        GameConfig.work[0] = 0;
                        GameConfig.nextSubState = 1;
                    }
                    break;
                }
                case 1: {
                    // Counts up by 1, 2, 3 and so on, so after n ticks the shown score is
                    // n(n+1)/2: a score of 500 ends on tick 32 at 528, which is then clamped. An
                    // unlocked key ends the count early.
                    GameConfig.work[2] += GameConfig.work[3];
                    GameConfig.work[3]++;
                    if (GameConfig.work[2] < GameConfig.score && ((GameConfig.keysPressed | GameConfig.keysRepeated) == 0 || GameConfig.keyLock != 0)) {
                        break;
                    }
                    GameConfig.work[2] = GameConfig.score;
                    GameConfig.nextSubState = 2;
                    GameConfig.playSound(6);
                    break;
                }
                case 2: {
                    if (GameConfig.work[5] == 0) {
                        GameConfig.playSound(1);
                        GameConfig.work[5] = 1;
                    }
                    else if (GameConfig.work[5] == 1) {
                        GameConfig.work[6] += GameConfig.frameTime;
                        // The rank sound plays a second after the count ends. Ranks 0-1, 2-3 and
                        // 4-5 share sounds 4, 3 and 2.
                        if (GameConfig.work[6] >= 1000 && GameConfig.work[5] == 1) {
                            GameConfig.work[5] = 2;
                            switch (GameConfig.rank) {
                                case 0:
                                case 1: {
                                    GameConfig.playSound(4);
                                    break;
                                }
                                case 2:
                                case 3: {
                                    GameConfig.playSound(3);
                                    break;
                                }
                                case 4:
                                case 5: {
                                    GameConfig.playSound(2);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    // work[0] was reset to 0 when state 0 ended, so this measures the time since
                    // state 2 began.
                    GameConfig.work[0] += GameConfig.frameTime;
                    if (GameConfig.work[0] > 2000) {
                        GameConfig.work[0] = 0;
                        GameConfig.nextSubState = 3;
                    }
                    break;
                }
                case 3: {
                    // work[0] was reset at the end of state 2, and incrementing it makes the
                    // dialog set-up run only once.
                    if (GameConfig.work[0] == 0) {
                        GameConfig.resetDialog();
                        if (newRecord && (GameConfig.rank == 0 || GameConfig.rank == 1 || GameConfig.rank == 2)) {
                            GameConfig.setDialogText("", GameConfig.text[553]);
                        }
                        else {
                            // Three comments per rank from text 134, one picked at random: rank 2
                            // picks from 140-142.
                            GameConfig.setDialogText("", GameConfig.text[134 + 3 * GameConfig.rank + (GameConfig.random.nextInt() & 0xFF) % 3]);
                        }
                        GameConfig.setDialogLeft(30, 270);
                        if (GameConfig.rank == 0) {
                            GameConfig.addDialogStep(3, 1);
                            GameConfig.addDialogStep(6, 1);
                            GameConfig.addDialogStep(0, 0);
                        }
                        else if (GameConfig.rank != 1 && GameConfig.rank != 2) {
                            if (GameConfig.rank != 3 && GameConfig.rank != 4) {
                                GameConfig.addDialogStep(4, 1);
                                GameConfig.addDialogStep(1, 0);
                            }
                            else {
                                GameConfig.addDialogStep(5, 1);
                                GameConfig.addDialogStep(2, 0);
                            }
                        }
                        else {
                            GameConfig.addDialogStep(3, 1);
                            GameConfig.addDialogStep(0, 0);
                        }
                        GameConfig.restartDialogScript();
                        GameConfig.showDialog(true);
                        GameConfig.work[0]++;
                    }
                    GameConfig.nextSubState = 4;
                    break;
                }
                case 4: {
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && GameConfig.keyLock == 0) {
                        // Advice comes first when there is any; otherwise any fresh, unlocked key
                        // moves on.
                        if (GameConfig.hasAdvice()) {
                            GameConfig.nextSubState = 6;
                            break;
                        }
                        if (GameConfig.data[584] == 1) {
                            GameConfig.nextScreen();
                            break;
                        }
                        if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && GameConfig.keyLock == 0) {
                            GameConfig.nextScreen();
                        }
                    }
                    break;
                }
                case 5: {
                    if (GameConfig.transitionDone()) {
                        GameConfig.nextScreen();
                    }
                    break;
                }
                case 6: {
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && GameConfig.keyLock == 0) {
                        GameConfig.nextScreen();
                    }
                    break;
                }
                case 7: {
                    GameConfig.dialogScroll = 0;
                    GameConfig.nextSubState = 5;
                    GameConfig.transitionType = 2;
                    GameConfig.resetDialog();
                    GameConfig.setDialogArea(6, 181);
                    GameConfig.setDialogLeft(0, 270);
                    GameConfig.setDialogRight(70, 270);
                    GameConfig.addDialogStep(7, 1);
                    GameConfig.addDialogStep(8, 1);
                    GameConfig.addDialogStep(0, 0);
                    GameConfig.restartDialogScript();
                    break;
                }
                default:
                    break;
            }
        }
        if (phase == 2) {
            if (GameConfig.subState <= 4) {
                GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[33]);
                GameConfig.graphics.setColor(GameConfig.panelColor);
                GameConfig.graphics.fillRect(0, 49, 240, 63);
                GameConfig.graphics.setColor(16777215);
                GameConfig.graphics.fillRect(0, 50, 240, 1);
                GameConfig.graphics.fillRect(0, 110, 240, 1);
                GameConfig.fonts[0].setPalette(6);
                GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[76], 40, 58, 0);
                GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[77], 40, 76, 0);
                GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[78], 40, 94, 0);
                GameConfig.fonts[0].drawNumber(GameConfig.graphics, GameConfig.correctCount, 180, 58, 24);
                GameConfig.fonts[0].drawNumber(GameConfig.graphics, GameConfig.wrongCount, 180, 76, 24);
                GameConfig.fonts[0].drawNumber(GameConfig.graphics, GameConfig.work[1], 180, 94, 24);
                GameConfig.fonts[0].drawString(GameConfig.graphics, "%", 181, 94, 0);
                if (GameConfig.subState >= 1) {
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[79], 60, 146, 17);
                    GameConfig.fonts[0].drawNumber(GameConfig.graphics, GameConfig.work[2], 60, 159, 17);
                    GameConfig.graphics.setColor(GameConfig.highlightColor);
                    GameConfig.graphics.fillRect(60 - (GameConfig.work[4] >> 1), 157, GameConfig.work[4], 1);
                }
                if (GameConfig.subState >= 2) {
                    // Rank 0 draws its own frame with palette 1. Higher ranks draw frame 0 and
                    // overlay sprite frame rank-1.
                    if (GameConfig.rank == 0) {
                        GameConfig.sprites[1].setPalette(1);
                        GameConfig.sprites[1].drawFrame(GameConfig.graphics, 1, 180, 157, 0, 0, 0);
                    }
                    else {
                        GameConfig.sprites[1].setPalette(0);
                        GameConfig.sprites[1].drawFrame(GameConfig.graphics, 0, 180, 157, 0, 0, 0);
                        GameConfig.sprites[0].drawFrame(GameConfig.graphics, GameConfig.rank - 1, 180, 157, 0, 0, 0);
                    }
                }
            }
            else if (GameConfig.subState != 5 && GameConfig.subState != 7) {
                if (GameConfig.subState == 6) {
                    GameConfig.drawTitle(GameConfig.graphics, "");
                    GameConfig.drawAdvice();
                }
            }
            else {
                GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[34]);
                GameConfig.drawTransition(true);
            }
            if (GameConfig.subState != 5) {
                GameConfig.drawFrameBorder(GameConfig.graphics, GameConfig.world, 63);
            }
            if (GameConfig.subState != 5 && GameConfig.subState >= 3) {
                GameConfig.fonts[0].setPalette(6);
                GameConfig.drawPrompt(GameConfig.fonts[0], 120, 310, 17);
            }
        }
        if (phase == 3) {
            // Teardown sets mode, world, stage and difficulty to -1.
            GameConfig.playMode = -1;
            GameConfig.world = -1;
            GameConfig.stage = -1;
            GameConfig.difficulty = -1;
            GameConfig.showDialog(false);
        }
    }

    /**
     * Draws the old and new rank gauges from work[14] (old value), work[15] (animated gain) and
     * work[13] (target), and slides them left once the gain is complete.
     */
    static final void drawRankGauges(final boolean drawOld, final boolean drawNew)
    {
        int shift;
        // The gauges start moving only once gaugeSlide passes 22.
        if ((shift = gaugeSlide - 22) < 0) {
            shift = 0;
        }
        if (GameConfig.work[14] + GameConfig.work[15] == GameConfig.work[13] && gaugeSlide < 240) {
            // Grows by 1 while slide*20/100*20/22 is 0, which holds below 10, and faster after
            // that: at 10 it adds 2 and at 50 it adds 10.
            gaugeSlide += gaugeSlide * 20 / 100 * 20 / 22 + 1;
        }
        if (drawOld) {
            GameConfig.drawBadge(60 - shift, 73, GameConfig.work[14], false);
        }
        if (drawNew) {
            int x;
            // The new gauge moves left from x 180 and stops at 120, and sound 7 plays the first
            // time it stops.
            if ((x = 180 - shift) < 120) {
                x = 120;
                if (!gaugeSoundPlayed) {
                    gaugeSoundPlayed = true;
                    GameConfig.playSound(7);
                }
            }
            // Without a gain a plain badge is drawn. Otherwise frame 3 + value/10 over frame 0
            // shows the fill, with value capped at 100, so 47 uses frame 7.
            if (GameConfig.work[14] >= GameConfig.work[13]) {
                GameConfig.drawBadge(x, 73, GameConfig.work[14] + GameConfig.work[15], false);
            }
            else {
                int value;
                if ((value = GameConfig.work[14] + GameConfig.work[15]) > 100) {
                    value = 100;
                }
                GameConfig.fonts[2].drawFrame(GameConfig.graphics, 0, x, 73, 0, 0, 0);
                GameConfig.fonts[2].drawFrame(GameConfig.graphics, 3 + value / 10, x, 73, 0, 0, 0);
                GameConfig.fonts[0].setPalette(6);
                GameConfig.sprites[1].drawString(GameConfig.graphics, new StringBuffer().append("").append((value > 0) ? value : 0).append("%").toString(), x, 68, 17);
            }
        }
        // A blinking marker frame shows on every third count of work[10] before the gauges slide.
        if (GameConfig.subState == 4 && GameConfig.work[10] % 3 == 0 && gaugeSlide == 0) {
            GameConfig.fonts[10].setPalette(0);
            GameConfig.fonts[10].drawFrame(GameConfig.graphics, 2, 120, 73, 0, 0, 0);
        }
    }

    /**
     * Compares rank indices (v+1)/5-1 of the old value in work[14] and the target in work[13].
     * Going from 18 to 24 gives 2 to 4, a rank up. Any target below 4 gives -1, which never
     * counts.
     */
    static final boolean hasRankUp()
    {
        final int oldRank = (GameConfig.work[14] + 1) / 5 - 1;
        final int newRank = (GameConfig.work[13] + 1) / 5 - 1;
        return oldRank < newRank && newRank > -1;
    }

    /**
     * Daily result. Phase 0 adds the day row, builds the advice and sets up the gauges. The update
     * runs gauge, rank-up, bars, advice, transition and a closing menu as substates.
     */
    public static final void dailyResultScreen(final int phase)
    {
        if (phase == 0) {
            firstPaint = true;
            gaugeSoundPlayed = false;
            resultActive = true;
            if (GameConfig.layers == null) {
                GameConfig.layers = new BitmapFont[1];
            }
            GameConfig.gradientTop = 12254207;
            GameConfig.gradientBottom = 3187197;
            adviceFlow = true;
            GameConfig.dialogScroll = 0;
            GameConfig.nextSubState = 5;
            GameConfig.transitionType = 2;
            GameConfig.resetDialog();
            GameConfig.setDialogArea(6, 181);
            GameConfig.setDialogLeft(0, 270);
            GameConfig.setDialogRight(70, 270);
            GameConfig.addDialogStep(7, 1);
            GameConfig.addDialogStep(8, 1);
            GameConfig.addDialogStep(0, 0);
            GameConfig.restartDialogScript();
            // A fresh result stores today at byte 641, and the whole days since 1970 UTC at 774,
            // from the millisecond clock divided down to hours and then by 24.
            if (!resumeResult) {
                GameConfig.writeByte(641, GameConfig.today);
                GameConfig.writeInt(774, (int)(System.currentTimeMillis() / 1000L / 60L / 60L) / 24);
                GameConfig.saveData(true);
            }
            GameConfig.work = new int[41];
            GameConfig.labels = new String[5];
            GameConfig.work[0] = 0;
            GameConfig.work[1] = 1;
            GameConfig.nextSubState = 4;
            GameConfig.animTime = 0;
            GameConfig.work[10] = 0;
            GameConfig.work[2] = 0;
            GameConfig.work[3] = 0;
            GameConfig.work[4] = 0;
            for (int i = 0; i < 5; ++i) {
                if (GameConfig.work[4] < GameConfig.categoryScores[i]) {
                    GameConfig.work[4] = GameConfig.categoryScores[i];
                }
            }
            // Bar scale. Scores up to 1500 use 12 per pixel, so 1500 is 125 pixels; a top score of
            // 3000 uses 25 per pixel and stays at 120.
            if (GameConfig.work[4] > 1500) {
                GameConfig.work[9] = GameConfig.work[4] / 120;
            }
            else {
                GameConfig.work[4] = 1500;
                GameConfig.work[9] = 12;
            }
            GameConfig.labels[0] = GameConfig.text[61];
            GameConfig.labels[1] = GameConfig.text[62];
            GameConfig.labels[2] = GameConfig.text[63];
            GameConfig.labels[3] = GameConfig.text[64];
            GameConfig.labels[4] = GameConfig.text[65];
            // Adds a day row. Below eight rows the count grows. At eight, the 42 bytes of rows 2-8
            // shift into rows 1-7 and row 8 is rewritten. The row takes the five current category
            // bytes and a byte 5 that is filled in below.
            if (!resumeResult) {
                if (GameConfig.data[535] < 8) {
                    GameConfig.data[535]++;
                }
                else {
                    System.arraycopy(GameConfig.data, 493, GameConfig.data, 487, 42);
                }
                GameConfig.data[481 + GameConfig.data[535] * 6 + 0] = GameConfig.data[481];
                GameConfig.data[481 + GameConfig.data[535] * 6 + 1] = GameConfig.data[482];
                GameConfig.data[481 + GameConfig.data[535] * 6 + 2] = GameConfig.data[483];
                GameConfig.data[481 + GameConfig.data[535] * 6 + 3] = GameConfig.data[484];
                GameConfig.data[481 + GameConfig.data[535] * 6 + 4] = GameConfig.data[485];
                GameConfig.data[481 + GameConfig.data[535] * 6 + 5] = 0;
                GameConfig.saveData(true);
            }
            GameConfig.work[17] = 0;
            GameConfig.work[18] = 0;
            // work[17] totals today's category scores, and work[18] sums the stored category
            // bytes, whose average becomes the row's byte 5.
            for (int i = 0; i < 5; ++i) {
                GameConfig.work[18] += GameConfig.data[481 + i];
                GameConfig.work[17] += GameConfig.categoryScores[i];
            }
            final int lastTotal = GameConfig.readInt(642);
            final int total = GameConfig.work[17];
            byte previous1 = 0;
            byte previous2 = 0;
            byte previous3 = 0;
            final int average = GameConfig.work[18] / 5;
            // The count already includes today, so these read the three days before it; days that
            // do not exist count as 0.
            if (GameConfig.data[535] > 1) {
                previous1 = GameConfig.data[481 + (GameConfig.data[535] - 1) * 6 + 5];
            }
            if (GameConfig.data[535] > 2) {
                previous2 = GameConfig.data[481 + (GameConfig.data[535] - 2) * 6 + 5];
            }
            if (GameConfig.data[535] > 3) {
                previous3 = GameConfig.data[481 + (GameConfig.data[535] - 3) * 6 + 5];
            }
            GameConfig.clearAdvice();
            // The first advice compares today's total with the last one stored at 642. A lower
            // total adds text 566 only if the average beats yesterday's value.
            if (total == lastTotal) {
                GameConfig.addAdvice(GameConfig.text[564]);
            }
            else if (total > lastTotal) {
                GameConfig.addAdvice(GameConfig.text[565]);
            }
            else if (average > previous1) {
                GameConfig.addAdvice(GameConfig.text[566]);
            }
            // The second advice depends on how many days in a row the value has fallen: three, two
            // or one.
            if (average < previous1 && previous1 < previous2 && previous2 < previous3) {
                GameConfig.addAdvice(GameConfig.text[567]);
            }
            else if (average < previous1 && previous1 < previous2) {
                GameConfig.addAdvice(GameConfig.text[568]);
            }
            else if (average < previous1) {
                GameConfig.addAdvice(GameConfig.text[569]);
            }
            weakestCategory = 6;
            strongestCategory = 6;
            weakestScore = Integer.MAX_VALUE;
            strongestScore = 0;
            for (int i = 0; i < 5; ++i) {
                if (GameConfig.categoryScores[i] < weakestScore) {
                    weakestCategory = i;
                    weakestScore = GameConfig.categoryScores[i];
                }
                if (GameConfig.categoryScores[i] > strongestScore) {
                    strongestCategory = i;
                    strongestScore = GameConfig.categoryScores[i];
                }
            }
            String advice = "";
            // Strength and weakness advice: a score over 800 names the strongest category (570 +
            // c), and a score under 600 appends the weakest after a '|' (575 + c).
            if (strongestScore > 800) {
                advice = GameConfig.text[570 + strongestCategory];
            }
            if (weakestScore < 600) {
                advice = new StringBuffer().append(advice).append("|").append(GameConfig.text[575 + weakestCategory]).toString();
            }
            GameConfig.addAdvice(advice);
            // Only a fresh result stores the total and sets the row's byte 5 to the average of the
            // five category bytes.
            if (!resumeResult) {
                GameConfig.writeInt(642, GameConfig.work[17]);
                GameConfig.work[16] = 0;
                GameConfig.data[481 + GameConfig.data[535] * 6 + 5] = (byte)(GameConfig.work[18] / 5);
                GameConfig.work[10] = 0;
                GameConfig.saveData(true);
            }
            // The gauge target is today's row value, and the old value is the previous day's, or 0
            // when this is the first row.
            GameConfig.work[14] = GameConfig.work[13] = GameConfig.data[481 + GameConfig.data[535] * 6 + 5];
            if (GameConfig.data[535] > 1) {
                GameConfig.work[14] = GameConfig.data[481 + (GameConfig.data[535] - 1) * 6 + 5];
            }
            else {
                GameConfig.work[14] = 0;
            }
            GameConfig.resetDialog();
            GameConfig.setDialogText("", "");
            GameConfig.setDialogArea(230, 300);
            GameConfig.setDialogLeft(30, 438);
            GameConfig.setDialogRight(30, 270);
            GameConfig.addDialogStep(0, 0);
            GameConfig.restartDialogScript();
            GameConfig.showDialog(true);
            rankStep = 0;
            gaugeSlide = 0;
            // A resumed result jumps straight to the closing menu.
            if (resumeResult) {
                GameConfig.nextSubState = 10;
                resumeResult = false;
                GameConfig.setSoftKeys(-5, -3);
            }
        }
        if (phase == 1) {
            GameConfig.subState = GameConfig.nextSubState;
            switch (GameConfig.subState) {
                case 0: {
                    if (GameConfig.work[0] == 0) {
                        GameConfig.playSound(8);
                    }
                    // Bars grow by 1, 2, 3 and so on per tick, as in resultScreen, while work[16]
                    // counts the total up in proportion. Either limit or an unlocked key ends the
                    // growth.
                    GameConfig.work[0] += GameConfig.work[1];
                    GameConfig.work[1]++;
                    GameConfig.work[16] += GameConfig.work[17] * GameConfig.work[1] / GameConfig.work[4];
                    if (GameConfig.work[16] < GameConfig.work[17] && GameConfig.work[0] < GameConfig.work[4] && ((GameConfig.keysPressed | GameConfig.keysRepeated) == 0 || GameConfig.keyLock != 0)) {
                        break;
                    }
                    GameConfig.work[16] = GameConfig.work[17];
                    GameConfig.work[0] = GameConfig.work[4];
                    GameConfig.nextSubState = 1;
                    GameConfig.playSound(6);
                    // Every key field is zeroed so that this press does not count in the next
                    // state, which reads keysPressed without calling updateKeys.
                    GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                    break;
                }
                case 1: {
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && GameConfig.keyLock == 0) {
                        GameConfig.dialogScroll = 0;
                        if (GameConfig.hasAdvice()) {
                            GameConfig.nextSubState = 2;
                        }
                        else {
                            GameConfig.nextSubState = 7;
                        }
                        GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                    }
                    break;
                }
                case 2: {
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && GameConfig.keyLock == 0) {
                        GameConfig.nextSubState = 7;
                        GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                    }
                    break;
                }
                case 3: {
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && GameConfig.keyLock == 0) {
                        GameConfig.nextSubState = 7;
                        GameConfig.animTime = 0;
                        GameConfig.work[10] = 0;
                        GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                        break;
                    }
                    GameConfig.work[10]++;
                    break;
                }
                case 4: {
                    // Keys count only once the gain animation is complete.
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && GameConfig.keyLock == 0 && GameConfig.work[14] + GameConfig.work[15] == GameConfig.work[13]) {
                        if (hasRankUp()) {
                            GameConfig.nextSubState = 5;
                        }
                        else {
                            GameConfig.nextSubState = 0;
                        }
                        GameConfig.setDialogText("", GameConfig.text[GameConfig.rankMessageIndex(GameConfig.work[14], GameConfig.work[13])]);
                        GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                    }
                    else if (GameConfig.work[14] + GameConfig.work[15] == GameConfig.work[13] && GameConfig.work[10] == 50) {
                        // With the gain complete and work[10] at 50, the gain is set again and the
                        // counter restarts through -1 and the increment below.
                        GameConfig.work[15] = GameConfig.work[13] - GameConfig.work[14];
                        GameConfig.work[10] = -1;
                    }
                    else if (GameConfig.work[14] + GameConfig.work[15] != GameConfig.work[13]) {
                        // The gain fills linearly over 3000 ms: with target 30 and old value 20,
                        // 1500 ms gives 5. The gain is computed before the timer advances, so it
                        // reaches its full value on the tick after the clamp.
                        GameConfig.work[15] = (GameConfig.work[13] - GameConfig.work[14]) * GameConfig.animTime / 3000;
                        GameConfig.animTime += GameConfig.frameTime;
                        if (GameConfig.animTime > 3000) {
                            GameConfig.animTime = 3000;
                        }
                        if (GameConfig.work[14] + GameConfig.work[15] == GameConfig.work[13]) {
                            GameConfig.work[10] = 0;
                        }
                    }
                    GameConfig.work[10]++;
                    break;
                }
                case 5: {
                    // From the second rank-up key on, updateKeys runs here; the third key ends the
                    // page.
                    if (rankStep >= 2) {
                        GameConfig.updateKeys();
                    }
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && GameConfig.keyLock == 0) {
                        rankStep++;
                        if (rankStep == 3) {
                            GameConfig.nextSubState = 0;
                            GameConfig.playSound(8);
                        }
                        GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                    }
                    break;
                }
                case 7: {
                    GameConfig.setDialogArea(6, 181);
                    GameConfig.nextAdvice();
                    GameConfig.nextSubState = 9;
                    break;
                }
                case 8: {
                    // After the transition, the dialog is rebuilt for the closing menu and
                    // adviceFlow is cleared.
                    if (adviceFlow && GameConfig.transitionDone()) {
                        GameConfig.dialogScroll = 0;
                        GameConfig.resetDialog();
                        GameConfig.setDialogArea(230, 300);
                        GameConfig.setDialogLeft(30, 438);
                        GameConfig.setDialogRight(30, 270);
                        GameConfig.addDialogStep(0, 1);
                        GameConfig.addDialogStep(3, 1);
                        GameConfig.addDialogStep(0, 0);
                        GameConfig.restartDialogScript();
                        GameConfig.showDialog(true);
                        GameConfig.nextSubState = 10;
                        GameConfig.setSoftKeys(-5, -3);
                        adviceFlow = false;
                        GameConfig.resetDialog();
                        GameConfig.setDialogText("", "");
                        GameConfig.setDialogArea(230, 300);
                        GameConfig.setDialogLeft(30, 438);
                        GameConfig.setDialogRight(30, 270);
                        GameConfig.addDialogStep(0, 0);
                        GameConfig.restartDialogScript();
                        GameConfig.showDialog(true);
                    }
                    break;
                }
                case 9: {
                    GameConfig.updateKeys();
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && GameConfig.keyLock == 0) {
                        // Leaves for the transition when nextAdvice returns true while the advice
                        // flow is still on.
                        if (GameConfig.nextAdvice() && adviceFlow) {
                            GameConfig.nextSubState = 8;
                        }
                        GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                    }
                    break;
                }
                case 10: {
                    GameConfig.updateKeys();
                    GameConfig.setSoftKeys(-5, -3);
                    if ((GameConfig.keysPressed & 0x4004) != 0 && menuChoice == 1) {
                        menuChoice = 0;
                        GameConfig.playSound(1);
                    }
                    if ((GameConfig.keysPressed & 0x20100) != 0 && menuChoice == 0) {
                        menuChoice = 1;
                        GameConfig.playSound(1);
                    }
                    // The confirm mask or the right soft key acts on the choice: 0 queues 8 and
                    // then 14, and 1 returns to screen 6.
                    if ((GameConfig.keysPressed & 0x40020) == 0 && (!GameConfig.updateSoftKeys() || GameConfig.softKey != 2)) {
                        break;
                    }
                    if (menuChoice == 0) {
                        GameConfig.queueScreen(8, false);
                        GameConfig.queueScreen(14, false);
                    }
                    else {
                        GameConfig.queueScreen(6, true);
                    }
                    GameConfig.nextScreen();
                    GameConfig.playSound(3);
                    break;
                }
                default:
                    break;
            }
        }
        if (phase == 2) {
            // Below substate 4 the title is text 81; the rank-up page shows text 487, blinking
            // until the first key.
            String title = GameConfig.subState < 4 ? GameConfig.text[81] : GameConfig.text[83];
            if (GameConfig.subState == 5) {
                title = GameConfig.text[487];
                if (rankStep == 0 && GameConfig.frameCount % 20 < 10) {
                    title = "";
                }
            }
            GameConfig.drawTitle(GameConfig.graphics, title);
            if (GameConfig.subState == 5 && firstPaint) {
                firstPaint = false;
            }
            oldRankIndex = (GameConfig.work[14] + 1) / 5 - 1;
            newRankIndex = (GameConfig.work[13] + 1) / 5 - 1;
            rankUp = oldRankIndex < newRankIndex && newRankIndex > -1;
            if (GameConfig.subState == 5 && rankUp) {
                drawRankGauges(true, true);
                if (rankStep > 0) {
                    GameConfig.fonts[0].setPalette(6);
                    GameConfig.fonts[0].drawWrappedAnchored(GameConfig.graphics, GameConfig.text[466 + newRankIndex], 120, 150, 181, 5 * (9 + GameConfig.fonts[0].textHeight), 0, true, 1);
                }
                if (rankStep >= 2) {
                    GameConfig.showDialog(true);
                    GameConfig.drawFrameBorder(GameConfig.graphics, GameConfig.world, 63);
                }
                GameConfig.fonts[0].setPalette(6);
                GameConfig.drawPrompt(GameConfig.fonts[0], 120, 319, 33);
            }
            if (GameConfig.subState <= 1) {
                // Each bar's value is the smaller of work[0] and the category score. Its height is
                // value / work[9], it sits at x 23 + 43*i, and its top is 266 minus the height.
                GameConfig.drawChart(21, 265, 209, 1500 / GameConfig.work[9], false, true, 0, 5, 10, 41, false, -1, 1, "", "");
                for (int i = 0; i < 5; ++i) {
                    GameConfig.work[5] = GameConfig.work[0] > GameConfig.categoryScores[i] ? GameConfig.categoryScores[i] : GameConfig.work[0];
                    GameConfig.graphics.setColor(categoryColors[i << 1]);
                    GameConfig.work[8] = GameConfig.work[5] / GameConfig.work[9];
                    GameConfig.work[6] = 23 + 43 * i;
                    GameConfig.work[7] = 266 - GameConfig.work[8];
                    GameConfig.graphics.fillRect(GameConfig.work[6], GameConfig.work[7], 41, GameConfig.work[8]);
                    GameConfig.graphics.setColor(0);
                    GameConfig.graphics.drawRect(GameConfig.work[6], GameConfig.work[7], 41, GameConfig.work[8]);
                    GameConfig.graphics.setColor(categoryColors[(i << 1) + 1]);
                    GameConfig.graphics.fillRect(GameConfig.work[6], GameConfig.work[7] - 9 - 2 - 1, 41, 11);
                    GameConfig.graphics.setColor(0);
                    GameConfig.graphics.drawRect(GameConfig.work[6], GameConfig.work[7] - 9 - 2 - 1, 41, 11);
                    GameConfig.fonts[0].setPalette(6);
                    GameConfig.fonts[0].drawNumber(GameConfig.graphics, GameConfig.work[5], GameConfig.work[6] + 20, GameConfig.work[7] - 1, 33);
                    GameConfig.sprites[0].drawFrame(GameConfig.graphics, 9 + i, GameConfig.work[6] + 20 - 19, 269, 0, 0, 0);
                }
                GameConfig.drawPrompt(GameConfig.fonts[0], 120, 319, 33);
                GameConfig.fonts[3].setPalette(4);
                GameConfig.fonts[3].drawString(GameConfig.graphics, GameConfig.text[32], 120, 35, 17);
                GameConfig.fonts[3].setPalette(5);
                GameConfig.fonts[3].drawNumber(GameConfig.graphics, GameConfig.work[16], 120, 51, 17);
            }
            else if (GameConfig.subState >= 3 && GameConfig.subState <= 4 || GameConfig.subState == 5 && newRankIndex < 0) {
                GameConfig.fonts[0].setPalette(6);
                GameConfig.graphics.setClip(0, 0, 240, 320);
                // Gauge pages: the old gauge draws in substates 3 and 4, the new one only in 4.
                drawRankGauges(GameConfig.subState >= 3 && GameConfig.subState < 5, GameConfig.subState == 4);
                if (GameConfig.subState != 10 && GameConfig.work[14] + GameConfig.work[15] == GameConfig.work[13]) {
                    GameConfig.fonts[0].setPalette(6);
                    GameConfig.drawPrompt(GameConfig.fonts[0], 120, 313, 33);
                }
            }
            else if (GameConfig.subState == 2) {
                GameConfig.drawTitle(GameConfig.graphics, "");
                GameConfig.drawAdvice();
                GameConfig.updateKeys();
                GameConfig.drawFrameBorder(GameConfig.graphics, GameConfig.world, 63);
                GameConfig.fonts[0].setPalette(9);
                GameConfig.drawPrompt(GameConfig.fonts[0], 120, 306, 17);
            }
            if (GameConfig.subState == 9) {
                GameConfig.showDialog(true);
                GameConfig.drawFrameBorder(GameConfig.graphics, GameConfig.world, 10);
                GameConfig.fonts[0].setPalette(6);
                GameConfig.drawPrompt(GameConfig.fonts[0], 120, 313, 33);
            }
            else if (GameConfig.subState == 8) {
                GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[34]);
                GameConfig.drawTransition(false);
            }
            else if (GameConfig.subState == 10) {
                // Clamped because menuChoice is shared with profileScreen, which uses 0 to 3.
                if (menuChoice > 1 || menuChoice < 0) {
                    menuChoice = 0;
                }
                GameConfig.dialogOnly = true;
                if (menuChoice == 0) {
                    GameConfig.setDialogText("", GameConfig.text[586]);
                }
                else {
                    GameConfig.setDialogText("", GameConfig.text[587]);
                }
                GameConfig.dialogOnly = false;
                GameConfig.drawFrameBorder(GameConfig.graphics, GameConfig.world, 68);
                int y = 80;
                GameConfig.fonts[0].setPalette(6);
                for (int i = 0; i < 2; ++i) {
                    if (menuChoice == i) {
                        GameConfig.drawButton(120, y, 0, true);
                    }
                    else {
                        GameConfig.drawButton(120, y, 5, false);
                    }
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[488 + i], 125, y + 5, 17);
                    y += 30;
                }
                GameConfig.drawSoftKeys();
            }
        }
        if (phase == 3) {
            resultActive = false;
            GameConfig.playMode = -1;
            GameConfig.world = -1;
            GameConfig.stage = -1;
            GameConfig.difficulty = -1;
            GameConfig.showDialog(false);
        }
    }

    /**
     * Check result. Phase 0 averages the two set scores, appends them to the histories and picks a
     * comment. The update eases the level meter, grows the two bars and ends in a two-row menu.
     */
    public static final void checkResultScreen(final int phase)
    {
        if (phase == 0) {
            GameConfig.work = new int[41];
            GameConfig.work[0] = 0;
            GameConfig.work[1] = 1;
            // Averages over the games of each set: TEST_SEQUENCE has two games with challenge 1
            // and three with challenge 2.
            checkScores[0] = GameConfig.readInt(568) / 2;
            checkScores[1] = GameConfig.readInt(574) / 3;
            int last = GameConfig.readByte(565);
            if (!resumeResult) {
                // The history keeps slots 0-8 with the last index at 565. Below 8, the index grows
                // and the new value goes there. At 8, slots 1-8 shift down by one and slot 8 is
                // rewritten. drawHistoryGraph reads from slot 1.
                if (last == 8) {
                    for (int i = 0; i < 8; ++i) {
                        GameConfig.writeByte(547 + i, GameConfig.readByte(547 + i + 1));
                        GameConfig.writeByte(556 + i, GameConfig.readByte(556 + i + 1));
                    }
                }
                else {
                    last++;
                    GameConfig.writeByte(565, last);
                }
                // The stored bytes are averages of the shorts at 566 and 572, and graphScreen
                // shows 100 minus them.
                GameConfig.writeByte(547 + last, GameConfig.readShort(566) / 2);
                GameConfig.writeByte(556 + last, GameConfig.readShort(572) / 3);
            }
            GameConfig.work[4] = 0;
            for (int i = 0; i < 2; ++i) {
                if (GameConfig.work[4] < checkScores[i]) {
                    GameConfig.work[4] = checkScores[i];
                }
            }
            if (GameConfig.work[4] > 1500) {
                GameConfig.work[9] = GameConfig.work[4] / 120;
            }
            else {
                GameConfig.work[4] = 1500;
                GameConfig.work[9] = 12;
            }
            GameConfig.animTime = 0;
            GameConfig.nextSubState = 0;
            final byte current = GameConfig.readByte(565);
            // Level = 100 minus the average of the two newest bytes, clamped to 0-100.
            targetLevel = 100 - (GameConfig.readByte(547 + current) + GameConfig.readByte(556 + current) >> 1);
            shownLevel = 100;
            if (targetLevel < 0) {
                targetLevel = 0;
            }
            if (targetLevel > 100) {
                targetLevel = 100;
            }
            int message;
            // Comment text: 0 gives 103, 1-5 gives 104, 6-10 gives 105, and above that 106 +
            // level/10 - 1, so 47 gives 109 and 100 gives 115.
            if (targetLevel == 0) {
                message = 103;
            }
            else if (targetLevel <= 5) {
                message = 104;
            }
            else if (targetLevel <= 10) {
                message = 105;
            }
            else {
                message = 106 + (targetLevel / 10 - 1);
            }
            GameConfig.resetDialog();
            GameConfig.setDialogArea(230, 300);
            GameConfig.setDialogLeft(30, 438);
            GameConfig.setDialogRight(30, 270);
            GameConfig.setDialogText("", GameConfig.text[message]);
            GameConfig.addDialogStep(0, 1);
            GameConfig.addDialogStep(3, 1);
            GameConfig.addDialogStep(0, 0);
            GameConfig.restartDialogScript();
            GameConfig.showDialog(true);
            if (resumeResult) {
                GameConfig.nextSubState = 3;
                resumeResult = false;
                GameConfig.setSoftKeys(-5, -3);
            }
        }
        if (phase == 1) {
            GameConfig.subState = GameConfig.nextSubState;
            switch (GameConfig.subState) {
                case 0: {
                    GameConfig.updateKeys();
                    if (shownLevel != targetLevel) {
                        // Eases down from 100. The shift moves by a 32nd of the gap, which rounds
                        // down to at least -1 when falling, and then one more step is taken.
                        // Target 40 runs 100, 97, 94 and so on, and lands exactly on the target
                        // without overshooting.
                        shownLevel += targetLevel - shownLevel >> 5;
                        if (shownLevel < targetLevel) {
                            shownLevel++;
                            break;
                        }
                        if (shownLevel > targetLevel) {
                            shownLevel--;
                        }
                        break;
                    }
                    // Keys count only once the meter has settled.
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && GameConfig.keyLock == 0) {
                        GameConfig.nextSubState = 1;
                        GameConfig.playSound(8);
                        GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                    }
                    break;
                }
                case 1: {
                    if (GameConfig.animTime < 3000) {
                        GameConfig.animTime += GameConfig.frameTime;
                    }
                    GameConfig.work[0] += GameConfig.work[1];
                    GameConfig.work[1]++;
                    // work[17] is never set on this screen, so work[16] stays 0 and only the bar
                    // growth in work[0] ends this step.
                    GameConfig.work[16] += GameConfig.work[17] * GameConfig.work[1] / GameConfig.work[4];
                    // Bars grow as in dailyResultScreen, and either a key or reaching the scale
                    // ends the growth.
                    if (GameConfig.work[0] < GameConfig.work[4] && ((GameConfig.keysPressed | GameConfig.keysRepeated) == 0 || GameConfig.keyLock != 0)) {
                        break;
                    }
                    GameConfig.work[16] = GameConfig.work[17];
                    GameConfig.work[0] = GameConfig.work[4];
                    GameConfig.nextSubState = 2;
                    GameConfig.playSound(6);
                    GameConfig.animTime = 0;
                    GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                    break;
                }
                case 2: {
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && GameConfig.keyLock == 0) {
                        GameConfig.resetDialog();
                        GameConfig.setDialogArea(230, 300);
                        GameConfig.setDialogLeft(30, 438);
                        GameConfig.setDialogRight(30, 270);
                        GameConfig.addDialogStep(0, 1);
                        GameConfig.addDialogStep(3, 1);
                        GameConfig.addDialogStep(0, 0);
                        GameConfig.restartDialogScript();
                        GameConfig.showDialog(true);
                        GameConfig.dialogScroll = 0;
                        GameConfig.nextSubState = 3;
                        GameConfig.setSoftKeys(-5, -3);
                        GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                    }
                    break;
                }
                case 3: {
                    GameConfig.updateKeys();
                    if ((GameConfig.keysPressed & 0x4004) != 0 && menuChoice == 1) {
                        menuChoice = 0;
                        GameConfig.playSound(1);
                    }
                    if ((GameConfig.keysPressed & 0x20100) != 0 && menuChoice == 0) {
                        menuChoice = 1;
                        GameConfig.playSound(1);
                    }
                    // The confirm mask or the right soft key acts: choice 0 queues 8 and then 140,
                    // and choice 1 returns to screen 6.
                    if ((GameConfig.keysPressed & 0x40020) == 0 && (!GameConfig.updateSoftKeys() || GameConfig.softKey != 2)) {
                        break;
                    }
                    if (menuChoice == 0) {
                        GameConfig.queueScreen(8, false);
                        GameConfig.queueScreen(140, false);
                    }
                    else {
                        GameConfig.queueScreen(6, true);
                    }
                    GameConfig.nextScreen();
                    break;
                }
                default:
                    break;
            }
        }
        if (phase == 2) {
            // Forces world 0 colours on every paint.
            GameConfig.world = 0;
            updatePalette();
            GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[81]);
            if (GameConfig.subState == 0) {
                drawLevelMeter();
            }
            else if (GameConfig.subState != 1 && GameConfig.subState != 2) {
                if (GameConfig.subState == 3) {
                    if (menuChoice > 1 || menuChoice < 0) {
                        menuChoice = 0;
                    }
                    GameConfig.dialogOnly = true;
                    if (menuChoice == 0) {
                        GameConfig.setDialogText("", GameConfig.text[586]);
                    }
                    else {
                        GameConfig.setDialogText("", GameConfig.text[587]);
                    }
                    GameConfig.dialogOnly = false;
                    int y = 80;
                    GameConfig.drawFrameBorder(GameConfig.graphics, GameConfig.world, 63);
                    GameConfig.fonts[0].setPalette(6);
                    for (int i = 0; i < 2; ++i) {
                        if (menuChoice == i) {
                            GameConfig.drawButton(120, y, 0, true);
                        }
                        else {
                            GameConfig.drawButton(120, y, 5, false);
                        }
                        GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[488 + i], 120, y + 5, 17);
                        y += 30;
                    }
                    GameConfig.drawSoftKeys();
                }
            }
            else {
                GameConfig.drawChart(51, 265, 170, 1500 / GameConfig.work[9], false, true, 0, 5, 10, 41, false, -1, 1, "", "");
                for (int i = 0; i < 2; ++i) {
                    GameConfig.work[5] = GameConfig.work[0] > checkScores[i] ? checkScores[i] : GameConfig.work[0];
                    GameConfig.graphics.setColor(CHECK_BAR_COLORS[i]);
                    GameConfig.work[8] = GameConfig.work[5] / GameConfig.work[9];
                    GameConfig.work[6] = 53 + 43 * i;
                    GameConfig.work[7] = 266 - GameConfig.work[8];
                    GameConfig.graphics.fillRect(GameConfig.work[6], GameConfig.work[7], 41, GameConfig.work[8]);
                    GameConfig.graphics.setColor(0);
                    GameConfig.graphics.drawRect(GameConfig.work[6], GameConfig.work[7], 41, GameConfig.work[8]);
                    GameConfig.graphics.setColor(CHECK_CAP_COLORS[i]);
                    GameConfig.graphics.fillRect(GameConfig.work[6], GameConfig.work[7] - 9 - 2 - 1, 41, 11);
                    GameConfig.graphics.setColor(0);
                    GameConfig.graphics.drawRect(GameConfig.work[6], GameConfig.work[7] - 9 - 2 - 1, 41, 11);
                    GameConfig.fonts[0].setPalette(6);
                    GameConfig.fonts[0].drawNumber(GameConfig.graphics, GameConfig.work[5], GameConfig.work[6] + 20, GameConfig.work[7] - 1, 33);
                    GameConfig.sprites[0].drawFrame(GameConfig.graphics, 15 + i, GameConfig.work[6] + 20 - 19, 269, 0, 0, 0);
                }
                GameConfig.drawPrompt(GameConfig.fonts[0], 120, 319, 33);
            }
        }
        if (phase == 3) {
            GameConfig.playMode = -1;
            GameConfig.world = -1;
            GameConfig.stage = -1;
            GameConfig.difficulty = -1;
            GameConfig.showDialog(false);
        }
    }

    /**
     * Draws the large thermometer at shownLevel with its number. Once the meter has settled, it
     * adds a face frame and the prompt.
     */
    static final void drawLevelMeter()
    {
        GameConfig.sprites[2].drawFrame(GameConfig.graphics, 3, 120, 128, 0, 0, 0);
        drawThermometer(GameConfig.sprites[3], 55, 179, shownLevel, true);
        GameConfig.fonts[0].setPalette(6);
        GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[84], 75, 83, 20);
        if (shownLevel == targetLevel) {
            // Frame 0 for 0-33, frame 1 for 34-67, frame 2 for 68-100.
            final int face = targetLevel / 34;
            GameConfig.sprites[2].drawFrame(GameConfig.graphics, face, 190, 159, 0, 0, 0);
        }
        GameConfig.fonts[4].setPalette(1);
        GameConfig.fonts[4].drawString(GameConfig.graphics, new StringBuffer().append("").append(shownLevel).toString(), 130, 117, 3);
        GameConfig.drawFrameBorder(GameConfig.graphics, GameConfig.world, 63);
        if (shownLevel == targetLevel) {
            GameConfig.drawPrompt(GameConfig.fonts[0], 120, 319, 33);
        }
    }

    /**
     * Draws the empty frame, then the full frame clipped to the filled share from the bottom, and
     * restores the caller's clip. The large size also draws scale marks, and the small size draws
     * the level number.
     */
    static final void drawThermometer(final BitmapFont bitmapFont, final int x, final int y, int level, final boolean large)
    {
        if (level > 100) {
            level = 100;
        }
        int emptyFrame;
        int fullFrame;
        int height;
        int top;
        if (large) {
            emptyFrame = 0;
            fullFrame = 1;
            height = 122;
            top = -115;
        }
        else {
            emptyFrame = 2;
            fullFrame = 3;
            height = 38;
            top = -31;
        }
        GameConfig.graphics.setColor(16711680);
        bitmapFont.drawFrame(GameConfig.graphics, emptyFrame, x, y, 0, 0, 0);
        if (level > 0) {
            final int clipX = GameConfig.graphics.getClipX();
            final int clipY = GameConfig.graphics.getClipY();
            final int clipWidth = GameConfig.graphics.getClipWidth();
            final int clipHeight = GameConfig.graphics.getClipHeight();
            // Large size at level 40: empty = 122*60/100 = 73, so the fill clip starts at y - 115
            // + 73 and is 49 pixels tall.
            final int empty = height * (100 - level) / 100;
            GameConfig.graphics.setClip(x - 6, y + top + empty, 14, height - empty);
            bitmapFont.drawFrame(GameConfig.graphics, fullFrame, x, y, 0, 0, 0);
            GameConfig.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (large) {
            final int color = GameConfig.accentColors[GameConfig.world];
            for (int i = 20; i <= 100; i += 20) {
                GameConfig.fonts[0].setPalette((i == 100) ? 0 : 6);
                // Marks 20 to 100 at 179 - i*115/100, so 100 sits at 64 and 20 at 156.
                final int markY = 179 - i * (height - 7) / 100;
                Painter.fillClippedRectFlagged(GameConfig.graphics, color, 17, markY - 8, 32, 16, true);
                GameConfig.fonts[0].drawString(GameConfig.graphics, new StringBuffer().append("").append(i).toString(), 33, markY, 3);
            }
        }
        else {
            // The small size shows the level centred inside the tube, in palette 0 at 100.
            GameConfig.fonts[0].setPalette((level == 100) ? 0 : 8);
            GameConfig.fonts[0].drawString(GameConfig.graphics, new StringBuffer().append("").append(level).toString(), x, y - height / 2, 3);
        }
    }

    /**
     * Trial result. The trial score becomes a level that fills all five categories and a new day
     * row. The update runs the gauge, an optional rank page, and the bars, and teardown stores the
     * level and sets byte 646.
     */
    public static final void trialResultScreen(final int n)
    {
        if (n == 0) {
            firstPaint = true;
            GameConfig.world = 0;
            if (GameConfig.layers == null) {
                GameConfig.layers = new BitmapFont[1];
            }
            GameConfig.gradientTop = 12254207;
            GameConfig.gradientBottom = 3187197;
            GameConfig.work = new int[41];
            GameConfig.labels = new String[5];
            GameConfig.work[0] = 0;
            GameConfig.work[1] = 1;
            GameConfig.nextSubState = 4;
            GameConfig.work[2] = 0;
            GameConfig.work[3] = 0;
            GameConfig.work[4] = 0;
            for (int i = 0; i < 5; ++i) {
                if (GameConfig.work[4] < GameConfig.categoryScores[i]) {
                    GameConfig.work[4] = GameConfig.categoryScores[i];
                }
            }
            if (GameConfig.work[4] > 1500) {
                GameConfig.work[9] = GameConfig.work[4] / 120;
            }
            else {
                GameConfig.work[4] = 1500;
                GameConfig.work[9] = 12;
            }
            GameConfig.labels[0] = GameConfig.text[61];
            GameConfig.labels[1] = GameConfig.text[62];
            GameConfig.labels[2] = GameConfig.text[63];
            GameConfig.labels[3] = GameConfig.text[64];
            GameConfig.labels[4] = GameConfig.text[65];
            // trialScore 75 gives level 40.
            trialLevel = 8 * GameConfig.trialScore / 15;
            // The same level is stored for all five categories before the row is added, as in
            // dailyResultScreen.
            for (int i = 0; i < 5; ++i) {
                GameConfig.data[481 + i] = (byte)trialLevel;
            }
            if (GameConfig.data[535] < 8) {
                GameConfig.data[535]++;
            }
            else {
                System.arraycopy(GameConfig.data, 493, GameConfig.data, 487, 42);
            }
            GameConfig.data[481 + GameConfig.data[535] * 6 + 0] = GameConfig.data[481];
            GameConfig.data[481 + GameConfig.data[535] * 6 + 1] = GameConfig.data[482];
            GameConfig.data[481 + GameConfig.data[535] * 6 + 2] = GameConfig.data[483];
            GameConfig.data[481 + GameConfig.data[535] * 6 + 3] = GameConfig.data[484];
            GameConfig.data[481 + GameConfig.data[535] * 6 + 4] = GameConfig.data[485];
            GameConfig.data[481 + GameConfig.data[535] * 6 + 5] = 0;
            GameConfig.work[17] = 0;
            GameConfig.work[18] = 0;
            for (int i = 0; i < 5; ++i) {
                GameConfig.work[18] += GameConfig.data[481 + i];
                GameConfig.work[17] += GameConfig.categoryScores[i];
            }
            GameConfig.work[16] = 0;
            GameConfig.work[10] = 0;
            // The gauge runs from 0 to the trial level.
            GameConfig.work[14] = 0;
            GameConfig.work[13] = trialLevel;
            rankStep = 0;
        }
        if (n == 1) {
            GameConfig.subState = GameConfig.nextSubState;
            switch (GameConfig.subState) {
                case 0: {
                    if (GameConfig.work[0] == 0) {
                        GameConfig.playSound(8);
                    }
                    GameConfig.work[0] += GameConfig.work[1];
                    GameConfig.work[1]++;
                    GameConfig.work[16] += GameConfig.work[17] * GameConfig.work[1] / GameConfig.work[4];
                    if (GameConfig.work[16] < GameConfig.work[17] && GameConfig.work[0] < GameConfig.work[4] && ((GameConfig.keysPressed | GameConfig.keysRepeated) == 0 || GameConfig.keyLock != 0)) {
                        break;
                    }
                    GameConfig.work[16] = GameConfig.work[17];
                    GameConfig.work[0] = GameConfig.work[4];
                    GameConfig.nextSubState = 1;
                    GameConfig.playSound(6);
                    GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                    break;
                }
                case 1: {
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && GameConfig.keyLock == 0) {
                        GameConfig.dialogScroll = 0;
                        GameConfig.nextScreen();
                        GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                    }
                    break;
                }
                case 3: {
                    if (GameConfig.work[10] <= 10 && ((GameConfig.keysPressed | GameConfig.keysRepeated) == 0 || GameConfig.keyLock != 0)) {
                        GameConfig.work[10]++;
                        break;
                    }
                    GameConfig.animTime = 0;
                    GameConfig.work[10] = 0;
                    GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                    break;
                }
                case 4: {
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && GameConfig.keyLock == 0 && GameConfig.work[14] + GameConfig.work[15] == GameConfig.work[13]) {
                        // A target below 4 has no rank, so the flow goes to the bars; otherwise
                        // the rank page opens with text 120.
                        if ((GameConfig.work[13] + 1) / 5 - 1 < 0) {
                            GameConfig.nextSubState = 0;
                            GameConfig.playSound(8);
                        }
                        else {
                            GameConfig.nextSubState = 5;
                            GameConfig.resetDialog();
                            GameConfig.setDialogArea(230, 300);
                            GameConfig.setDialogText("", GameConfig.text[120]);
                            GameConfig.setDialogLeft(0, 270);
                            GameConfig.setDialogRight(30, 270);
                            GameConfig.addDialogStep(3, 1);
                            GameConfig.addDialogStep(0, 0);
                            GameConfig.restartDialogScript();
                            GameConfig.showDialog(true);
                        }
                        GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                        GameConfig.setSoftKeys(-5, -3);
                    }
                    else if (GameConfig.work[14] + GameConfig.work[15] == GameConfig.work[13] && GameConfig.work[10] == 50) {
                        GameConfig.work[15] = GameConfig.work[13] - GameConfig.work[14];
                        GameConfig.work[10] = -1;
                    }
                    else if (GameConfig.work[14] + GameConfig.work[15] != GameConfig.work[13]) {
                        GameConfig.work[15] = (GameConfig.work[13] - GameConfig.work[14]) * GameConfig.animTime / 3000;
                        GameConfig.animTime += GameConfig.frameTime;
                        if (GameConfig.animTime > 3000) {
                            GameConfig.animTime = 3000;
                        }
                        if (GameConfig.work[14] + GameConfig.work[15] == GameConfig.work[13]) {
                            GameConfig.work[10] = 0;
                        }
                    }
                    GameConfig.work[10]++;
                    break;
                }
                case 5: {
                    if (rankStep >= 2) {
                        GameConfig.updateKeys();
                    }
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && GameConfig.keyLock == 0) {
                        rankStep++;
                        if (rankStep == 3) {
                            // The third key replaces %1 in text 552 with the gauge value, capped
                            // at 100.
                            GameConfig.setDialogText("", GameConfig.replaceFirst(GameConfig.text[552], "%1", new StringBuffer().append("").append(GameConfig.work[14] + GameConfig.work[15] > 100 ? 100 : GameConfig.work[14] + GameConfig.work[15]).toString()));
                            GameConfig.nextSubState = 6;
                        }
                        GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                    }
                    break;
                }
                case 6: {
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && GameConfig.keyLock == 0) {
                        GameConfig.nextSubState = 0;
                        GameConfig.playSound(8);
                        GameConfig.keysRepeated = GameConfig.keysPressed = GameConfig.keysReleased = GameConfig.keysRawReleased = GameConfig.keysRawHeld = GameConfig.keysRaw = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (n == 2) {
            String title = GameConfig.subState < 4 ? GameConfig.text[81] : GameConfig.text[83];
            if (GameConfig.subState == 5) {
                title = GameConfig.text[487];
                if (rankStep == 0 && GameConfig.frameCount % 20 < 10) {
                    title = "";
                }
            }
            GameConfig.drawTitle(GameConfig.graphics, title);
            if (GameConfig.subState != 5 && GameConfig.subState != 6) {
                if (GameConfig.subState <= 1) {
                    GameConfig.drawChart(21, 265, 209, 1500 / GameConfig.work[9], false, true, 0, 5, 10, 41, false, -1, 1, "", "");
                    for (int i = 0; i < 5; ++i) {
                        GameConfig.work[5] = GameConfig.work[0] > GameConfig.categoryScores[i] ? GameConfig.categoryScores[i] : GameConfig.work[0];
                        GameConfig.graphics.setColor(categoryColors[i << 1]);
                        GameConfig.work[8] = GameConfig.work[5] / GameConfig.work[9];
                        GameConfig.work[6] = 23 + 43 * i;
                        GameConfig.work[7] = 266 - GameConfig.work[8];
                        GameConfig.graphics.fillRect(GameConfig.work[6], GameConfig.work[7], 41, GameConfig.work[8]);
                        GameConfig.graphics.setColor(0);
                        GameConfig.graphics.drawRect(GameConfig.work[6], GameConfig.work[7], 41, GameConfig.work[8]);
                        GameConfig.graphics.setColor(categoryColors[(i << 1) + 1]);
                        GameConfig.graphics.fillRect(GameConfig.work[6], GameConfig.work[7] - 9 - 2 - 1, 41, 11);
                        GameConfig.graphics.setColor(0);
                        GameConfig.graphics.drawRect(GameConfig.work[6], GameConfig.work[7] - 9 - 2 - 1, 41, 11);
                        GameConfig.fonts[0].setPalette(6);
                        GameConfig.fonts[0].drawNumber(GameConfig.graphics, GameConfig.work[5], GameConfig.work[6] + 20, GameConfig.work[7] - 1, 33);
                        GameConfig.sprites[0].drawFrame(GameConfig.graphics, 9 + i, GameConfig.work[6] + 20 - 19, 269, 0, 0, 0);
                    }
                    GameConfig.fonts[0].setPalette(6);
                    GameConfig.drawPrompt(GameConfig.fonts[0], 120, 319, 33);
                    GameConfig.fonts[3].setPalette(4);
                    GameConfig.fonts[3].drawString(GameConfig.graphics, GameConfig.text[32], 120, 50, 17);
                    GameConfig.fonts[3].setPalette(5);
                    GameConfig.fonts[3].drawNumber(GameConfig.graphics, GameConfig.work[16], 120, 66, 17);
                }
                else if (GameConfig.subState >= 3 && GameConfig.subState <= 4) {
                    GameConfig.fonts[0].setPalette(6);
                    GameConfig.graphics.setClip(0, 0, 240, 320);
                    drawRankGauges(GameConfig.subState >= 3 && GameConfig.subState < 5, GameConfig.subState >= 4);
                    if (GameConfig.subState != 7 && GameConfig.work[14] + GameConfig.work[15] == GameConfig.work[13]) {
                        GameConfig.fonts[0].setPalette(6);
                        GameConfig.drawPrompt(GameConfig.fonts[0], 120, 319, 33);
                    }
                }
            }
            else {
                drawRankGauges(true, true);
                if (rankStep >= 2) {
                    GameConfig.drawFrameBorder(GameConfig.graphics, GameConfig.world, 63);
                }
                if (firstPaint) {
                    firstPaint = false;
                }
                int rank;
                // A missing rank shows the text for rank 0.
                if ((rank = (GameConfig.work[13] + 1) / 5 - 1) < 0) {
                    rank = 0;
                }
                if (rankStep > 0) {
                    GameConfig.fonts[0].setPalette(6);
                    GameConfig.fonts[0].drawWrappedAnchored(GameConfig.graphics, GameConfig.text[466 + rank], 120, 150, 218, 2 * (9 + GameConfig.fonts[0].textHeight), 0, true, 17);
                }
            }
            if (GameConfig.subState == 5 || GameConfig.subState == 6) {
                if (rankStep >= 2) {
                    GameConfig.drawFrameBorder(GameConfig.graphics, GameConfig.world, 63);
                }
                GameConfig.fonts[0].setPalette(6);
                GameConfig.drawPrompt(GameConfig.fonts[0], 120, 319, 33);
            }
        }
        if (n == 3) {
            // Teardown writes the level into the row's byte 5 and sets byte 646, which the main
            // menu, the welcome step and the profile editor test.
            GameConfig.data[481 + GameConfig.data[535] * 6 + 5] = (byte)trialLevel;
            GameConfig.writeByte(646, 1);
            GameConfig.playMode = -1;
            GameConfig.world = -1;
            GameConfig.stage = -1;
            GameConfig.difficulty = -1;
            GameConfig.showDialog(false);
        }
    }

    /**
     * Full-width form covering columns 0 to 240.
     */
    static final void setGradient(final int topColor, final int bottomColor, final int top, final int bottom, final int step)
    {
        setGradientArea(topColor, bottomColor, 0, 240, top, bottom, step);
    }

    // Stores colour components as 8.8 fixed point so the per-band deltas keep their fraction.
    static final void setGradientArea(final int topColor, final int bottomColor, final int left, final int right, final int top, final int bottom, final int step)
    {
        // Equal top and bottom leave the previous gradient state unchanged.
        if (top != bottom) {
            // Red is shifted down 8 and blue up 8, so all three hold component*256, and green is
            // already in that position; red 0xFF becomes 65280.
            gradRed = (topColor & 0xFF0000) >> 8;
            gradGreen = topColor & 0xFF00;
            gradBlue = (topColor & 0xFF) << 8;
            gradEndRed = (bottomColor & 0xFF0000) >> 8;
            gradEndGreen = bottomColor & 0xFF00;
            gradEndBlue = (bottomColor & 0xFF) << 8;
            // A step of 0 is treated as 1.
            gradStep = step == 0 ? 1 : step;
            gradLeft = left;
            gradRight = right;
            gradTop = top;
            gradBottom = bottom;
            gradSteps = (gradBottom - gradTop) / gradStep;
            gradSteps = (gradBottom - gradTop) / gradStep;
            // Deltas are start minus end per band. 320 pixels in bands of 10 give 32 bands, and
            // red going from 255 to 0 falls 2040 per band, about 8 levels.
            gradRedDelta = (gradRed - gradEndRed) / gradSteps;
            gradGreenDelta = (gradGreen - gradEndGreen) / gradSteps;
            gradBlueDelta = (gradBlue - gradEndBlue) / gradSteps;
        }
    }

    /**
     * Full-width form of drawBandArea.
     */
    static final void drawBand(final int color, final int top, final int bottom, final boolean border)
    {
        drawBandArea(color, 0, 240, top, bottom, border);
    }

    /**
     * Fills the band and draws one line of the same colour two rows above and one row below it.
     * With border set, black lines fill the rows just touching the band.
     */
    static final void drawBandArea(final int color, final int left, final int right, final int top, final int bottom, final boolean border)
    {
        GameConfig.graphics.setColor(color);
        GameConfig.graphics.fillRect(left, top, right - left, bottom - top);
        GameConfig.graphics.drawLine(left, top - 2, right, top - 2);
        GameConfig.graphics.drawLine(left, bottom + 1, right, bottom + 1);
        if (border) {
            GameConfig.graphics.setColor(0);
            GameConfig.graphics.drawLine(left, top - 1, right, top - 1);
            GameConfig.graphics.drawLine(left, bottom, right, bottom);
        }
    }

    /**
     * Paints bands step pixels tall. Each colour is the fixed-point value shifted right 8, and the
     * delta is subtracted after each band.
     */
    static final void fillGradient(final Graphics graphics, final int topColor, final int bottomColor, final int top, final int bottom, final int step)
    {
        setGradient(topColor, bottomColor, top, bottom, step);
        int red = gradRed;
        int green = gradGreen;
        int blue = gradBlue;
        int y = gradTop;
        while (y < gradBottom) {
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            graphics.fillRect(gradLeft, y, gradRight - gradLeft, gradStep);
            y += gradStep;
            red -= gradRedDelta;
            green -= gradGreenDelta;
            blue -= gradBlueDelta;
        }
    }

    /**
     * Shows text 192 for four seconds, then a question with two rows. Confirming stores the row in
     * noticeAnswer and moves on.
     */
    public static final void noticeScreen(final int phase)
    {
        if (phase == 0) {
            GameConfig.work = new int[1];
            noticeAnswer = 0;
            GameConfig.work[0] = 0;
            // The cursor starts on row 1 for question 194 and on row 0 otherwise.
            if (noticeTextId == 194) {
                GameConfig.work[0] = 1;
            }
            noticeTimer = 0;
            noticePhase = 0;
        }
        if (phase == 1) {
            if (noticePhase == 0) {
                noticeTimer += GameConfig.frameTime;
                if (noticeTimer > 4000) {
                    noticePhase = 1;
                    GameConfig.setSoftKeys(-5, -3);
                }
            }
            else {
                GameConfig.updateSoftKeys();
                if (GameConfig.softKey != 2 && (GameConfig.keysPressed & 0x40020) == 0) {
                    if ((GameConfig.keysPressed & 0x20100) != 0 || (GameConfig.keysPressed & 0x4004) != 0) {
                        // Either of the two direction masks toggles between rows 0 and 1.
                        GameConfig.work[0] = (GameConfig.work[0] + 1) % 2;
                    }
                }
                else {
                    if (GameConfig.work[0] == 1) {
                        noticeAnswer = 1;
                    }
                    else {
                        noticeAnswer = 0;
                    }
                    GameConfig.nextScreen();
                }
            }
        }
        if (phase == 2) {
            GameConfig.graphics.setClip(0, 0, 240, 320);
            GameConfig.graphics.setColor(0);
            GameConfig.graphics.fillRect(0, 0, 240, 320);
            if (noticePhase == 0) {
                GameConfig.drawBackdrop(GameConfig.world, 77, 243);
                GameConfig.fonts[0].setPalette(6);
                GameConfig.fonts[0].drawWrapped(GameConfig.graphics, GameConfig.text[192], 120, 160, 210, 166, 0, true);
            }
            else {
                GameConfig.drawBackdrop(GameConfig.world, 124, 196);
                GameConfig.fonts[0].setPalette(6);
                GameConfig.fonts[0].drawWrapped(GameConfig.graphics, GameConfig.text[noticeTextId], 120, 142, 240, 50, 0, true);
                GameConfig.graphics.setColor(11250603);
                int offset = -1;
                // The bar sits at 159 for row 0 or 172 for row 1, behind the texts drawn at 160
                // and 173.
                if (GameConfig.work[0] == 1) {
                    offset = 12;
                }
                GameConfig.graphics.fillRect(0, 160 + offset, 240, 11);
                GameConfig.fonts[0].setPalette(6);
                GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[noticeYesId], 120, 160, 17);
                GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[noticeNoId], 120, 173, 17);
                GameConfig.drawSoftKeys();
            }
        }
        if (phase == 3) {
            GameConfig.setSoftKeys(-5, -5);
        }
    }

    /**
     * Help browser. Out of a game, categories and entries are browsed with the keys; from the
     * pause menu it shows the entry of the current game and ignores the browsing keys.
     */
    public static final void helpScreen(final int phase)
    {
        if (phase == 0) {
            helpTexts = new String[47];
            helpState = new int[5];
            GameConfig.setSoftKeys(-2, -5);
            // Out of a game it starts at category 0, entry 0. In a game, challenges 1 and 2 map to
            // categories 5 and 6, with the entry following FIRST_SET and SECOND_SET order (world 3
            // stage 0 is game 24, entry 1). Plain play uses the world and stage.
            if (!inGame) {
                helpState[1] = 0;
                helpState[0] = 0;
            }
            else if (GameConfig.challenge == 1) {
                helpState[0] = 5;
                if (GameConfig.world == 0) {
                    helpState[1] = 0;
                }
                if (GameConfig.world == 3) {
                    if (GameConfig.stage == 0) {
                        helpState[1] = 1;
                    }
                    else {
                        helpState[1] = 2;
                    }
                }
            }
            else if (GameConfig.challenge == 2) {
                helpState[0] = 6;
                if (GameConfig.world == 1) {
                    helpState[1] = 1;
                }
                else if (GameConfig.world == 4) {
                    helpState[1] = 0;
                }
                else if (GameConfig.world == 0) {
                    helpState[1] = 2;
                }
            }
            else {
                helpState[0] = GameConfig.world;
                helpState[1] = GameConfig.stage;
            }
            helpTexts[0] = GameConfig.text[55];
            helpTexts[1] = GameConfig.text[56];
            helpTexts[2] = GameConfig.text[57];
            helpTexts[3] = GameConfig.text[58];
            helpTexts[4] = GameConfig.text[59];
            helpTexts[5] = GameConfig.text[530];
            helpTexts[6] = GameConfig.text[531];
            // Entry names go to 7-21 and bodies to 27-41, three per world.
            for (int i = 0; i < 15; ++i) {
                helpTexts[7 + i] = GameConfig.text[i];
                helpTexts[27 + i] = new StringBuffer().append(GameConfig.text[155 + i]).append("||").append(GameConfig.text[175 + i]).toString();
            }
            // Set entries 22-26 repeat the names of games 15, 24, 29, 20 and 17, that is text[id -
            // 15].
            helpTexts[22] = GameConfig.text[0];
            helpTexts[23] = GameConfig.text[9];
            helpTexts[24] = GameConfig.text[14];
            helpTexts[25] = GameConfig.text[5];
            helpTexts[26] = GameConfig.text[2];
            helpTexts[42] = new StringBuffer().append(GameConfig.text[582]).append("||").append(GameConfig.text[175]).toString();
            helpTexts[43] = new StringBuffer().append(GameConfig.text[580]).append("||").append(GameConfig.text[184]).toString();
            helpTexts[44] = new StringBuffer().append(GameConfig.text[169]).append("||").append(GameConfig.text[189]).toString();
            helpTexts[45] = new StringBuffer().append(GameConfig.text[160]).append("||").append(GameConfig.text[180]).toString();
            helpTexts[46] = new StringBuffer().append(GameConfig.text[157]).append("||").append(GameConfig.text[177]).toString();
            GameConfig.fonts[0].setPalette(6);
            GameConfig.fonts[0].measure(helpTexts[helpState[0]]);
            helpState[4] = BitmapFont.textWidth;
        }
        if (phase == 1) {
            GameConfig.updateSoftKeys();
            if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0 && !inGame) {
                int sound = 2;
                if ((GameConfig.keysPressed & 0x8010) != 0) {
                    sound = 1;
                    if (helpState[3] == 0) {
                        helpState[1] = 0;
                        // Categories wrap over 0-6, and changing category resets the entry.
                        if (--helpState[0] < 0) {
                            helpState[0] = 6;
                        }
                    }
                    else if (helpState[0] != 5 && helpState[0] != 6) {
                        if (--helpState[1] < 0) {
                            helpState[1] = 2;
                        }
                    }
                    else if (--helpState[1] < 0) {
                        if (helpState[0] == 5) {
                            helpState[1] = 1;
                        }
                        else {
                            helpState[1] = 2;
                        }
                    }
                    helpState[2] = 0;
                }
                else if ((GameConfig.keysPressed & 0x10040) != 0) {
                    sound = 1;
                    if (helpState[3] == 0) {
                        helpState[1] = 0;
                        if (++helpState[0] >= 7) {
                            helpState[0] = 0;
                        }
                    }
                    else if (helpState[0] != 5 && helpState[0] != 6) {
                        if (++helpState[1] >= 3) {
                            helpState[1] = 0;
                        }
                    }
                    else if (helpState[0] == 5) {
                        if (++helpState[1] >= 2) {
                            helpState[1] = 0;
                        }
                    }
                    else if (++helpState[1] >= 3) {
                        helpState[1] = 0;
                    }
                    helpState[2] = 0;
                }
                else if ((GameConfig.keysPressed & 0x4004) != 0) {
                    sound = 1;
                    if (--helpState[3] < 0) {
                        helpState[3] = 1;
                    }
                }
                else if ((GameConfig.keysPressed & 0x20100) != 0) {
                    sound = 1;
                    if (++helpState[3] >= 2) {
                        helpState[3] = 0;
                    }
                }
                // A 200 ms pause and a sound follow only for direction keys while no soft key is
                // pressed.
                if (GameConfig.softKey == 0 && sound == 1) {
                    try {
                        Thread.sleep(200L);
                    }
                    catch (InterruptedException ex) {}
                    GameConfig.playSound(sound);
                }
                GameConfig.fonts[0].setPalette(6);
                if (helpState[3] == 0) {
                    GameConfig.fonts[0].measure(helpTexts[helpState[0]]);
                }
                else {
                    // Entry label index: category 5, entry 1 gives 7 + 15 + 1 = 23.
                    GameConfig.fonts[0].measure(helpTexts[7 + ((helpState[0] < 5) ? (3 * helpState[0]) : (15 + 2 * (helpState[0] - 5))) + helpState[1]]);
                }
                helpState[4] = BitmapFont.textWidth;
            }
            if (GameConfig.softKey == 1) {
                if (!inGame) {
                    GameConfig.nextSubState = 0;
                }
                GameConfig.closeScreen();
                GameConfig.setSoftKeys(-5, -3);
            }
        }
        if (phase == 2) {
            if (inGame) {
                // The title comes from the ring slot two after screenHead, one further than
                // pauseScreen reads.
                GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[GameConfig.screenQueue[(GameConfig.screenHead + 2) % 32] - 15]);
                GameConfig.drawPlayfield();
                GameConfig.drawTimer();
                GameConfig.shadeArea(0, 75, 240, 170);
            }
            else {
                GameConfig.drawBackdrop(GameConfig.world, 0, 320);
                GameConfig.drawTopBar(0, false);
            }
            int y = 61;
            if (!inGame) {
                GameConfig.fonts[0].setPalette(6);
                GameConfig.fonts[0].measure(GameConfig.text[30]);
                if (BitmapFont.textWidth + tickerX + 10 < 0 || tickerX > 240) {
                    tickerX = 240;
                }
                --tickerX;
                GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[30], tickerX, 8, 20);
                GameConfig.fonts[0].setPalette(6);
                if (GameConfig.language == -1) {
                    GameConfig.fonts[0].drawString(GameConfig.graphics, helpTexts[helpState[0]], 212, 61, 24);
                }
                else {
                    GameConfig.fonts[0].drawString(GameConfig.graphics, helpTexts[helpState[0]], 227, 61, 24);
                }
                GameConfig.fonts[10].setPalette(0);
                if (helpState[3] == 0) {
                    if (GameConfig.language == -1) {
                        GameConfig.drawArrow(GameConfig.fonts[10], 3, 227 - helpState[4] - 2 - 15, 65, -1, 0, 8);
                    }
                    else {
                        GameConfig.drawArrow(GameConfig.fonts[10], 3, 227 - helpState[4] - 2, 65, -1, 0, 8);
                    }
                    GameConfig.drawArrow(GameConfig.fonts[10], 2, 229, 65, 1, 0, 8);
                }
                if (GameConfig.language == -1) {
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[67], -7, 61, 20);
                }
                else {
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[67], 3, 61, 20);
                }
                y += 13;
                GameConfig.fonts[0].setPalette(6);
                y += 10;
                GameConfig.fonts[0].drawString(GameConfig.graphics, helpTexts[7 + ((helpState[0] < 5) ? (3 * helpState[0]) : (15 + 2 * (helpState[0] - 5))) + helpState[1]], 227, 84, 24);
                if (helpState[3] == 1) {
                    GameConfig.drawArrow(GameConfig.fonts[10], 3, 227 - helpState[4] - 3, 88, -1, 0, 8);
                    GameConfig.drawArrow(GameConfig.fonts[10], 2, 229, 88, 1, 0, 8);
                }
                GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[66], 8, 84, 20);
                GameConfig.highlightColor = 16089387;
                GameConfig.panelColor = 6858447;
            }
            else {
                y += 13;
            }
            GameConfig.fonts[0].setPalette(6);
            y += 13;
            GameConfig.fonts[0].setPalette(6);
            // The body scrolls like the credits; in a game it is fitted into a 198 by 156 box.
            if (GameConfig.fonts[0].drawWrapped(GameConfig.graphics, helpTexts[27 + ((helpState[0] < 5) ? (3 * helpState[0]) : (15 + 2 * (helpState[0] - 5))) + helpState[1]], 120, 160 + (inGame ? 2 : y / 2), inGame ? 198 : 216, inGame ? 156 : 320 - y, helpState[2], true) > 0) {
                helpState[2]++;
            }
            else {
                helpState[2] = 0;
            }
            GameConfig.drawSoftKeys();
        }
        if (phase == 3) {
            helpTexts = null;
            helpState = null;
        }
    }

    /**
     * Browses the best scores by world and stage, showing the three difficulties. From the pause
     * menu it draws over the game.
     */
    public static final void recordsScreen(final int phase)
    {
        if (phase == 0) {
            recordTexts = new String[20];
            recordState = new int[14];
            GameConfig.setSoftKeys(-2, -5);
            GameConfig.resetDialog();
            GameConfig.setDialogArea(230, 300);
            GameConfig.setDialogLeft(30, 438);
            GameConfig.setDialogRight(30, 270);
            GameConfig.setDialogText("", GameConfig.text[69]);
            GameConfig.addDialogStep(0, 1);
            GameConfig.addDialogStep(3, 1);
            GameConfig.addDialogStep(0, 0);
            GameConfig.restartDialogScript();
            GameConfig.showDialog(true);
            recordState[1] = 0;
            recordState[0] = 0;
            recordTexts[0] = GameConfig.text[55];
            recordTexts[1] = GameConfig.text[56];
            recordTexts[2] = GameConfig.text[57];
            recordTexts[3] = GameConfig.text[58];
            recordTexts[4] = GameConfig.text[59];
            for (int i = 0; i < 15; ++i) {
                recordTexts[5 + i] = GameConfig.text[i];
            }
            GameConfig.fonts[0].measure(recordTexts[recordState[0]]);
            // The width plus 22 leaves room for the arrows on both sides.
            recordState[4] = BitmapFont.textWidth + 22;
        }
        if (phase == 1) {
            if (!inGame) {
                GameConfig.updateKeys();
            }
            GameConfig.updateSoftKeys();
            if (GameConfig.softKey == 1) {
                if (!inGame) {
                    GameConfig.nextSubState = 0;
                }
                GameConfig.closeScreen();
            }
            if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0) {
                int sound = 2;
                if ((GameConfig.keysPressed & 0x8010) != 0) {
                    sound = 1;
                    if (recordState[3] == 0) {
                        recordState[1] = 0;
                        // Worlds wrap over 0-4, and changing world resets the stage.
                        if (--recordState[0] < 0) {
                            recordState[0] = 4;
                        }
                    }
                    else if (--recordState[1] < 0) {
                        recordState[1] = 2;
                    }
                }
                else if ((GameConfig.keysPressed & 0x10040) != 0) {
                    sound = 1;
                    if (recordState[3] == 0) {
                        recordState[1] = 0;
                        if (++recordState[0] >= 5) {
                            recordState[0] = 0;
                        }
                    }
                    else if (++recordState[1] >= 3) {
                        recordState[1] = 0;
                    }
                }
                else if ((GameConfig.keysPressed & 0x4004) != 0) {
                    sound = 1;
                    if (--recordState[3] < 0) {
                        recordState[3] = 1;
                    }
                }
                else if ((GameConfig.keysPressed & 0x20100) != 0) {
                    sound = 1;
                    if (++recordState[3] >= 2) {
                        recordState[3] = 0;
                    }
                }
                if (sound != -1 && GameConfig.softKey == 0) {
                    GameConfig.playSound(sound);
                }
                if (recordState[3] == 0) {
                    GameConfig.fonts[0].measure(recordTexts[recordState[0]]);
                    GameConfig.setDialogText("", GameConfig.text[69]);
                }
                else {
                    GameConfig.fonts[0].measure(recordTexts[5 + 3 * recordState[0] + recordState[1]]);
                    GameConfig.setDialogText("", GameConfig.text[68]);
                }
                recordState[4] = BitmapFont.textWidth + 22;
            }
        }
        if (phase == 2) {
            if (inGame) {
                GameConfig.shadeArea(37, 75, 166, 170);
            }
            else {
                GameConfig.graphics.setClip(0, 0, 240, 320);
                GameConfig.drawTopBar(0, false);
                GameConfig.graphics.setClip(0, 25, 240, 295);
                fillGradient(GameConfig.graphics, 12254207, 3187197, 0, 320, 10);
                GameConfig.graphics.setClip(0, 0, 240, 320);
                GameConfig.fonts[0].setPalette(6);
                GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.clockText, 238, 8, 24);
            }
            if (recordState[3] == 0) {
                GameConfig.fonts[0].setPalette(10);
            }
            else {
                GameConfig.fonts[0].setPalette(6);
            }
            GameConfig.fonts[0].drawString(GameConfig.graphics, recordTexts[recordState[0]], 120, 34, 17);
            GameConfig.fonts[10].setPalette(0);
            if (recordState[3] == 0) {
                GameConfig.drawArrow(GameConfig.fonts[10], 3, 120 - recordState[4] / 2 - 2, 38, -1, 0, 8);
                GameConfig.drawArrow(GameConfig.fonts[10], 2, 120 + recordState[4] / 2 + 2, 38, 1, 0, 8);
            }
            if (recordState[3] == 1) {
                GameConfig.fonts[0].setPalette(10);
            }
            else {
                GameConfig.fonts[0].setPalette(6);
            }
            GameConfig.fonts[0].drawString(GameConfig.graphics, recordTexts[5 + 3 * recordState[0] + recordState[1]], 120, 47, 17);
            if (recordState[3] == 1) {
                GameConfig.drawArrow(GameConfig.fonts[10], 3, 120 - recordState[4] / 2 - 2, 51, -1, 0, 8);
                GameConfig.drawArrow(GameConfig.fonts[10], 2, 120 + recordState[4] / 2 + 2, 51, 1, 0, 8);
            }
            GameConfig.fonts[0].setPalette(6);
            GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[31], 120, 65, 17);
            GameConfig.fonts[0].setPalette(6);
            for (int i = 0; i < 3; ++i) {
                GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.text[72 + i], 40, 83 + i * 13, 20);
            }
            GameConfig.fonts[0].setPalette(6);
            for (int i = 0; i < 3; ++i) {
                // Same best-score slots as mainMenuScreen and resultScreen: world 2, stage 1 reads
                // entries 21-23 from offset 385.
                GameConfig.fonts[0].drawNumber(GameConfig.graphics, GameConfig.readInt(301 + ((recordState[0] * 3 + recordState[1]) * 3 + i) * 4), 200, 83 + i * 13, 24);
            }
            if (!inGame) {
                GameConfig.drawFrameBorder(GameConfig.graphics, GameConfig.world, 63);
            }
            GameConfig.drawSoftKeys();
        }
        if (phase == 3) {
            GameConfig.setSoftKeys(-2, -3);
            recordTexts = null;
            recordState = null;
        }
    }

    /**
     * Edits the profile: the name (substates 0-1), the byte 13 choice (2-3) and the date (4-5).
     * profileStep decides whether it runs all three in turn or one field for settings.
     */
    public static final void profileEditScreen(final int phase)
    {
        if (phase == 0) {
            // Makes sure screen 6 follows when the editor finishes.
            if (GameConfig.nextQueuedScreen() != 6) {
                GameConfig.queueScreen(6, true);
            }
            GameConfig.labels = new String[3];
            GameConfig.work = new int[13];
            // A field start from settings wins; -2 keeps the substate mainMenuScreen preset; any
            // other negative value starts at the name.
            if (profileStep >= 0) {
                GameConfig.nextSubState = profileStep;
            }
            else if (profileStep != -2) {
                GameConfig.nextSubState = 0;
            }
            GameConfig.updateClock();
            GameConfig.resetDialog();
            GameConfig.setDialogText("", "");
            GameConfig.setDialogArea(230, 300);
            GameConfig.setDialogLeft(30, 438);
            GameConfig.setDialogRight(30, 270);
            GameConfig.addDialogStep(0, 0);
            GameConfig.restartDialogScript();
            GameConfig.showDialog(true);
        }
        if (phase == 1) {
            GameConfig.updateSoftKeys();
            GameConfig.updateKeys();
            GameConfig.subState = GameConfig.nextSubState;
            switch (GameConfig.subState) {
                case 0: {
                    if (GameConfig.readByte(646) == 1) {
                        GameConfig.setDialogText("", GameConfig.text[323]);
                    }
                    else {
                        GameConfig.setDialogText("", GameConfig.text[584]);
                    }
                    GameConfig.setDialogLeft(30, 270);
                    // The buffer is refilled from the stored name each time the name step starts.
                    if (nameBuffer == null) {
                        nameBuffer = new StringBuffer(GameConfig.readString(7));
                    }
                    else {
                        nameBuffer.delete(0, nameBuffer.length());
                        nameBuffer.append(GameConfig.readString(7));
                    }
                    lastName = null;
                    // inputOriginal keeps the stored name, and the paint alternates it with the
                    // typed text.
                    GameConfig.inputOriginal = GameConfig.readString(7);
                    GameConfig.startInput();
                    GameConfig.work[0] = 0;
                    GameConfig.work[1] = 0;
                    GameConfig.work[2] = nameBuffer.length();
                    GameConfig.setSoftKeys(-5, -5);
                    GameConfig.work[12] = 0;
                    GameConfig.labels[0] = GameConfig.text[321];
                    GameConfig.labels[1] = GameConfig.text[199];
                    GameConfig.labels[2] = GameConfig.text[324];
                    GameConfig.nextSubState = 1;
                    break;
                }
                case 1: {
                    // Saving needs a non-empty name. From settings it returns at once with
                    // settingsTarget 4; in the full sequence it moves on to the byte 13 step.
                    if (nameBuffer.length() > 0 && (GameConfig.softKey == 2 || GameConfig.work[12] == 1)) {
                        GameConfig.writeString(7, nameBuffer.toString());
                        if (profileStep >= 0) {
                            GameConfig.settingsTarget = 4;
                            GameConfig.nextScreen();
                        }
                        else {
                            GameConfig.nextSubState = 2;
                        }
                    }
                    else if (GameConfig.softKey == 1 && profileStep >= 0) {
                        GameConfig.settingsTarget = 4;
                        GameConfig.nextScreen();
                    }
                    final int length = nameBuffer.length();
                    final int lastLength = lastName == null ? 0 : lastName.length();
                    // refresh the soft keys only when the name turns empty or non-empty
                    if (length != lastLength || lastName == null) {
                        final int left = profileStep >= 0 ? -2 : -5;
                        int right = -3;
                        boolean update = false;
                        if (length == 0 && (lastLength > 0 || lastName == null)) {
                            right = -5;
                            update = true;
                        }
                        else if (length >= 0 && lastLength == 0) {
                            update = true;
                        }
                        if (update) {
                            GameConfig.setSoftKeys(left, right);
                        }
                        lastName = nameBuffer.toString();
                    }
                    // The typed text becomes the buffer after each input update.
                    GameConfig.updateInput();
                    nameBuffer.delete(0, nameBuffer.length());
                    nameBuffer.append(GameConfig.inputText);
                    break;
                }
                case 2: {
                    GameConfig.setDialogText("", GameConfig.text[332]);
                    GameConfig.setSoftKeys(-2, -3);
                    GameConfig.labels[0] = GameConfig.text[327];
                    GameConfig.labels[1] = GameConfig.text[328];
                    // Byte 13 value 2 is shown as 0, and mainMenuScreen's case 15 treats 2 as a
                    // step still to do.
                    GameConfig.work[0] = GameConfig.readByte(13) == 2 ? 0 : GameConfig.readByte(13);
                    GameConfig.nextSubState = 3;
                    break;
                }
                case 3: {
                    if (GameConfig.softKey != 2 && (GameConfig.keysPressed & 0x40020) == 0) {
                        if (GameConfig.softKey == 1) {
                            if (profileStep > 0) {
                                GameConfig.settingsTarget = 4;
                                GameConfig.nextScreen();
                            }
                            else {
                                GameConfig.nextSubState = 0;
                            }
                        }
                    }
                    else {
                        GameConfig.writeByte(13, GameConfig.work[0]);
                        if (profileStep >= 0) {
                            GameConfig.settingsTarget = 4;
                            GameConfig.nextScreen();
                        }
                        else {
                            GameConfig.nextSubState = 4;
                        }
                    }
                    if ((GameConfig.keysPressed & 0x4004) == 0 && (GameConfig.keysPressed & 0x8010) == 0 && (GameConfig.keysPressed & 0x20100) == 0 && (GameConfig.keysPressed & 0x10040) == 0) {
                        break;
                    }
                    // Any of the four direction masks toggles between 0 and 1.
                    GameConfig.work[0] = GameConfig.work[0] + 1 & 1;
                    break;
                }
                case 4: {
                    GameConfig.setDialogText("", GameConfig.text[330]);
                    GameConfig.setSoftKeys(-2, -3);
                    GameConfig.labels[0] = GameConfig.text[330];
                    short year;
                    // Year 1900, which mainMenuScreen's case 15 treats as unset, is edited
                    // starting from 1980.
                    if ((year = GameConfig.readShort(14)) == 1900) {
                        year = 1980;
                    }
                    // Digits are kept as work[3-4] for the month, [5-6] for the day and [7-10] for
                    // the year; 1985 becomes 1, 9, 8, 5.
                    GameConfig.work[7] = year / 1000;
                    GameConfig.work[8] = year / 100 % 10;
                    GameConfig.work[9] = year / 10 % 10;
                    GameConfig.work[10] = year % 10;
                    final byte month = GameConfig.readByte(16);
                    GameConfig.work[3] = month / 10;
                    GameConfig.work[4] = month % 10;
                    final byte day = GameConfig.readByte(17);
                    GameConfig.work[5] = day / 10;
                    GameConfig.work[6] = day % 10;
                    GameConfig.work[11] = 0;
                    GameConfig.nextSubState = 5;
                    break;
                }
                case 5: {
                    // The right soft key saves; the 0x40000 key saves only while the cursor is on
                    // the last digit, 7.
                    if (GameConfig.softKey != 2 && (GameConfig.work[11] != 7 || (GameConfig.keysPressed & 0x40000) == 0)) {
                        if (GameConfig.softKey == 1) {
                            if (profileStep > 0) {
                                GameConfig.settingsTarget = 4;
                                GameConfig.nextScreen();
                            }
                            else {
                                GameConfig.nextSubState = 2;
                            }
                        }
                    }
                    else {
                        // Rebuilt from the digits: 1, 9, 8, 5 gives 1985, and 0 and 7 give month
                        // 7.
                        final int year = GameConfig.work[7] * 1000 + GameConfig.work[8] * 100 + GameConfig.work[9] * 10 + GameConfig.work[10];
                        final int month = GameConfig.work[3] * 10 + GameConfig.work[4];
                        final int day = GameConfig.work[5] * 10 + GameConfig.work[6];
                        GameConfig.writeShort(14, year);
                        GameConfig.writeByte(16, month);
                        GameConfig.writeByte(17, day);
                        if (profileStep >= 0) {
                            GameConfig.settingsTarget = 4;
                        }
                        GameConfig.nextScreen();
                    }
                    if ((GameConfig.keysPressed | GameConfig.keysRepeated) != 0) {
                        if ((GameConfig.keysPressed & 0x4000) == 0 && (GameConfig.keysRepeated & 0x4000) == 0 && (GameConfig.keysPressed & 0x20000) == 0 && (GameConfig.keysRepeated & 0x20000) == 0) {
                            if ((GameConfig.keysPressed & 0x8000) != 0) {
                                if (--GameConfig.work[11] < 0) {
                                    GameConfig.work[11] = 0;
                                }
                                break;
                            }
                            if ((GameConfig.keysPressed & 0x10000) == 0 && (GameConfig.keysPressed & 0x40000) == 0) {
                                if ((GameConfig.keysPressed & 0x3FF) != 0) {
                                    // With a non-zero language, cursor 1 edits digit 3 (work[6])
                                    // and cursor 2 edits digit 0.
                                    int digit = GameConfig.work[11];
                                    // languages other than the first show the day before the month
                                    if (GameConfig.language != 0) {
                                        if (digit <= 1) {
                                            digit += 2;
                                        }
                                        else if (digit <= 3) {
                                            digit -= 2;
                                        }
                                    }
                                    GameConfig.beginDigitInput(GameConfig.work[3 + digit]);
                                    GameConfig.work[3 + digit] = GameConfig.readDigitInput(9);
                                    GameConfig.validateDateDigit(digit);
                                    // The cursor advances after each typed digit and stops at 7.
                                    if (++GameConfig.work[11] > 7) {
                                        GameConfig.work[11] = 7;
                                    }
                                }
                                break;
                            }
                            if (++GameConfig.work[11] > 7) {
                                GameConfig.work[11] = 7;
                            }
                            break;
                        }
                        int delta;
                        // 0x4000 raises the digit and 0x20000 lowers it.
                        if ((GameConfig.keysPressed & 0x4000) == 0 && (GameConfig.keysRepeated & 0x4000) == 0) {
                            delta = -1;
                        }
                        else {
                            delta = 1;
                        }
                        int digit = GameConfig.work[11];
                        if (GameConfig.language != 0) {
                            if (digit <= 1) {
                                digit += 2;
                            }
                            else if (digit <= 3) {
                                digit -= 2;
                            }
                        }
                        // Adding 10 keeps the sum positive before % 10, so 0 going down gives 9
                        // and 9 going up gives 0. validateDateDigit then runs for that slot.
                        GameConfig.work[3 + digit] = (GameConfig.work[3 + digit] + delta + 10) % 10;
                        GameConfig.validateDateDigit(digit);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (phase == 2) {
            GameConfig.drawTopBar(0, false);
            GameConfig.graphics.setClip(0, 25, 240, 295);
            fillGradient(GameConfig.graphics, 12254207, 3187197, 0, 320, 10);
            GameConfig.graphics.setClip(0, 0, 240, 320);
            switch (GameConfig.subState) {
                case 0:
                case 1: {
                    GameConfig.fonts[0].setPalette(6);
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.labels[0], 120, 82, 17);
                    GameConfig.graphics.setClip(75, 95, 90, 13);
                    GameConfig.graphics.setColor(3165023);
                    GameConfig.graphics.drawRect(75, 95, 89, 12);
                    GameConfig.graphics.setColor(10470638);
                    GameConfig.graphics.fillRect(76, 96, 88, 11);
                    // On odd cursor ticks the stored name shows instead of the typed one; both are
                    // centred by the typed text's width.
                    final String shown = GameConfig.cursorTicks % 2 == 0 ? GameConfig.inputText : GameConfig.inputOriginal;
                    GameConfig.fonts[0].measure(GameConfig.inputText);
                    GameConfig.fonts[0].drawString(GameConfig.graphics, shown, 120 - BitmapFont.textWidth / 2, 97, 20);
                    GameConfig.graphics.setClip(0, 0, 240, 320);
                    GameConfig.fonts[0].drawWrappedAnchored(GameConfig.graphics, GameConfig.text[322], 120, 160, 216, 320, 0, true, 17);
                    break;
                }
                case 2:
                case 3: {
                    GameConfig.fonts[0].setPalette(6);
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.labels[0], 146, 136, 40);
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.labels[1], 146, 142, 24);
                    GameConfig.graphics.setColor(10066346);
                    GameConfig.graphics.drawRect(154, 129, 8, 8);
                    GameConfig.graphics.drawRect(154, 142, 8, 8);
                    GameConfig.graphics.setColor(16777164);
                    GameConfig.graphics.fillRect(155, 130, 7, 7);
                    GameConfig.graphics.fillRect(155, 143, 7, 7);
                    if (GameConfig.work[0] == 0) {
                        GameConfig.fonts[1].drawFrame(GameConfig.graphics, 2, 153, 126, 0, 0, 0);
                        break;
                    }
                    GameConfig.fonts[1].drawFrame(GameConfig.graphics, 2, 153, 139, 0, 0, 0);
                    break;
                }
                case 4:
                case 5: {
                    GameConfig.fonts[0].setPalette(6);
                    GameConfig.fonts[0].drawString(GameConfig.graphics, GameConfig.labels[0], 120, 120, 3);
                    int x = 45;
                    int digit = 0;
                    // Ten positions 15 pixels apart from x 45, with dots at positions 2 and 5,
                    // give MM.DD.YYYY, or day first with a non-zero language.
                    for (int i = 0; i < 10; ++i) {
                        if (i != 2 && i != 5) {
                            GameConfig.graphics.setColor(10066346);
                            GameConfig.graphics.drawRect(x - 5, 149, 11, 10);
                            // digit counts the boxes drawn so far. It is compared before its
                            // increment for the fill and after it for the arrows.
                            if (digit == GameConfig.work[11]) {
                                GameConfig.graphics.setColor(10066346);
                            }
                            else {
                                GameConfig.graphics.setColor(16777164);
                            }
                            GameConfig.graphics.fillRect(x - 5 + 1, 150, 10, 9);
                            if (GameConfig.language != 0) {
                                if (i <= 1) {
                                    GameConfig.fonts[0].drawNumber(GameConfig.graphics, GameConfig.work[3 + digit + 2], x, 150, 17);
                                }
                                else if (i <= 4) {
                                    GameConfig.fonts[0].drawNumber(GameConfig.graphics, GameConfig.work[3 + digit - 2], x, 150, 17);
                                }
                                else {
                                    GameConfig.fonts[0].drawNumber(GameConfig.graphics, GameConfig.work[3 + digit], x, 150, 17);
                                }
                                digit++;
                            }
                            else {
                                GameConfig.fonts[0].drawNumber(GameConfig.graphics, GameConfig.work[3 + digit++], x, 150, 17);
                            }
                            if (digit - 1 == GameConfig.work[11]) {
                                GameConfig.drawArrow(GameConfig.fonts[1], 5, x, 143, 0, -1, 8);
                                GameConfig.drawArrow(GameConfig.fonts[1], 4, x, 165, 0, 1, 8);
                            }
                        }
                        else {
                            GameConfig.fonts[0].drawString(GameConfig.graphics, ".", x, 150, 17);
                        }
                        x += 15;
                    }
                    break;
                }
                default:
                    break;
            }
            GameConfig.drawFrameBorder(GameConfig.graphics, GameConfig.world, 63);
            GameConfig.drawSoftKeys();
        }
        if (phase == 3) {
            GameConfig.saveData(true);
            // Teardown resets profileStep to -1 and lastName to null for the next visit.
            profileStep = -1;
            lastName = null;
        }
    }

    /**
     * Yes or no overlay drawn over the screen below it. The answer goes to confirmResult and is
     * read by whichever screen opened it.
     */
    public static final void confirmScreen(final int phase)
    {
        if (phase == 0) {
            confirmResult = 0;
            confirmTimer = 0;
        }
        if (phase == 1) {
            // Text 293 takes no keys and closes with answer 2 after 1500 ms.
            if (confirmTextId == 293) {
                GameConfig.setSoftKeys(-5, -5);
                confirmTimer += GameConfig.frameTime;
                if (confirmTimer > 1500) {
                    confirmResult = 2;
                    GameConfig.closeScreen();
                }
            }
            else {
                GameConfig.setSoftKeys(-2, -3);
                GameConfig.updateSoftKeys();
                if (GameConfig.softKey != 0) {
                    // Each soft key answers only when that soft key is not -5.
                    if (GameConfig.softKey == 2 && GameConfig.rightSoftKey != -5) {
                        confirmResult = 2;
                        GameConfig.closeScreen();
                    }
                    else if (GameConfig.softKey == 1 && GameConfig.leftSoftKey != -5) {
                        confirmResult = 1;
                        GameConfig.closeScreen();
                    }
                }
            }
        }
        if (phase == 2) {
            // paint the screen underneath before the dimmed confirmation box
            final int head = GameConfig.screenHead;
            // screenHead moves one slot forward in the 32-slot ring while that screen paints, then
            // is restored; with a head of 31, slot 0 is painted.
            GameConfig.screenHead = (GameConfig.screenHead + 1) % 32;
            GameConfig.paintScreen(2);
            GameConfig.screenHead = head;
            GameConfig.shadeArea(0, 75, 240, 170);
            GameConfig.fonts[0].setPalette(6);
            GameConfig.fonts[0].drawWrapped(GameConfig.graphics, GameConfig.text[confirmTextId], 120, 160, 145, 148, 0, true);
            GameConfig.drawSoftKeys();
        }
    }
}
