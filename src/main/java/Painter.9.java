/**
 * Runs three timed level stages (column, sequence and code), each as a tick-driven state machine
 * reached through its run method, where mode 0 loads tables from levels.dat, mode 1 updates one
 * tick, mode 2 draws and mode 3 drops references. Each stage stores its requested state in
 * GameConfig.pickedOption through its switch method. The update pass copies that into
 * GameConfig.energy and advances the stage timer, so a switch takes effect on the next tick with
 * the timer at 0. State 3 builds a round from level-indexed tables, and the result states flash
 * before returning to state 3. Polygon builders, rotators and drawers share fixed-point vertex
 * arrays, and a ball clamp shares the ball fields.
 */
public final class Painter {
    /**
     * Prefixed to "levels.dat" to form the resource path passed to ResourceReader.
     */
    public static String pathSeparator = "/";
    static byte[] sharedBytes;
    static int sharedCount;
    static int sharedIndex;
    static int sharedOffset;
    static int[] sharedInts;
    static boolean[][] cellFlags;
    static int[] rowValues;
    static int[] rowOffsets;
    static int[] rowLengths;
    static int[] rowPositions;
    static byte[] primaryBytes;
    static byte[] secondaryBytes;
    static int stepCount = 0;
    static int[][] grid;
    static int[] gridRow;
    static int gridWidth;
    static int gridHeight;
    static int cursor;
    static int score;
    static byte[][] byteRows;
    static int[][] cellValues;
    static int[] cellCounts;
    static int[] xPositions;
    static int[] yPositions;
    static byte[] stageDataA;
    static byte[] stageDataB;
    static byte[] stageDataC;
    static byte[] stageDataD;
    static byte[] stageDataE;
    static byte[] stageDataF;
    static byte[] stageDataG;
    static boolean active;

    // column stage settings read from levels.dat
    static byte[] columnDataA;
    static byte[] columnDataB;
    static byte[] columnDataC;
    static byte[] columnDataD;
    static byte[] columnDataE;
    static byte[] columnDataF;
    static byte[] columnDataG;
    /**
     * Incremented once per update tick of the column stage.
     */
    static int columnTimer;
    static String[][] columnTexts;
    static String[] columnLabels;
    static int[] columnStarts;
    static int[] columnEnds;
    static String[] columnNames;

    // sequence stage
    static byte[] sequenceDataA;
    static byte[] sequenceDataB;
    static byte[] sequenceDataC;
    /**
     * Per-state tick counter: switchSequenceState sets it to -1 and each update tick adds 1, so it
     * reads 0 on the first tick of a new state.
     */
    static int sequenceTimer;
    static int[][] sequenceRows; // target and distractor sequences
    static int targetRow; // index of the row which has to be selected
    static int[] displaySequence; // displayed sequence
    static int displayIndex; // counter in the display sequence
    static int displayDelay; // delay between moving on to the next digit
    /**
     * Ticks since the selection last moved; reset to 0 by generateSequence and whenever the
     * selected row changes.
     */
    static int roundTicks;
    /**
     * Set to 4 * 60 = 240 for each round and halved by updateSequenceLevel on every play tick.
     */
    static int flashDecay;

    // code stage
    static byte[] codeDataA;
    static byte[] codeDataB;
    static int[] codeCounts;
    static byte[] codeDataC;
    /**
     * Per-state tick counter for the code stage: -1 after switchCodeState and 0 on the next tick;
     * it drives the timer bar, the code display time and the underscore blink.
     */
    static int codeTimer;
    /**
     * Set to 6 by readKeyInput when a key maps to a symbol, and lowered by one on each later call
     * that finds none.
     */
    static int wrongTimer;
    static int codeLength; // length in symbols of the target code
    static String targetCode;
    /**
     * Holds 8 slots, and "-" marks an empty slot, which getEnteredCode skips.
     */
    static String[] enteredCode; // code entered so far
    /**
     * Display time for the code, from interpolateInt; state 5 keeps the code visible while
     * codeTimer <= codeTimeLimit / 45.
     */
    static int codeTimeLimit;
    /**
     * Number of symbols entered so far, which is also the next free slot in enteredCode.
     */
    static int enteredLength;

    // polygon stage
    static int ballX;
    static int ballY;
    /**
     * Per-axis velocity; bounceBall only flips its sign when the ball touches an edge.
     */
    static int ballDx;
    static int ballDy;
    /**
     * ballRadius plus half of ballSize gives the extent that bounceBall keeps inside the bounds.
     */
    static int ballRadius;
    static int ballSize;
    static int[][] pieceCells; // points of the first polygon
    static int drawX;
    static int drawY;
    static int[][] polygonB; // points of the second polygon
    /**
     * The polygon builders pass it as the second argument of setRotation2 and, for five-vertex
     * shapes, add it to or subtract it from vertices 3 and 4.
     */
    public static int angle;

    /**
     * Dispatches by mode with independent checks: 0 initialises, 1 runs one update tick, 2 draws
     * the current state and 3 releases data; any other mode does nothing.
     */
    public static final void runColumnLevel(int mode) {
        if (mode == 0) {
            GameConfig.flags = new int[3];
            GameConfig.startLevel();

            try {
                // Seven 100-byte tables are read from consecutive offsets 100 apart; any failure
                // becomes a RuntimeException, so the stage cannot start with a table missing.
                String path = pathSeparator + "levels.dat";
                columnDataA = ResourceReader.readBytes(path, 8689, 100);
                columnDataB = ResourceReader.readBytes(path, 8789, 100);
                columnDataC = ResourceReader.readBytes(path, 8889, 100);
                columnDataD = ResourceReader.readBytes(path, 8989, 100);
                columnDataE = ResourceReader.readBytes(path, 9089, 100);
                columnDataF = ResourceReader.readBytes(path, 9189, 100);
                columnDataG = ResourceReader.readBytes(path, 9289, 100);
            }
            catch (Exception e) {
                throw new RuntimeException("levels.dat not found");
            }

            GameConfig.flags[0] = 0;
            GameConfig.startScreen(2, 0);
            // Starts flags[2] at 3999, already past the 1500 limit that state 1 waits for.
            GameConfig.flags[2] = 3999;
        }

        if (mode == 1) {
            // The state requested by switchColumnState is adopted here, one tick after the
            // request.
            GameConfig.energy = GameConfig.pickedOption;
            columnTimer++;

            // Outside state 1, a true result from updateTimer sets both pickedOption and energy to
            // 1, so the switch below runs state 1 in this same tick, with flags[2] counted from 0.
            if (GameConfig.energy != 1) {
                if (GameConfig.updateTimer(true)) {
                    GameConfig.pickedOption = 1;
                    GameConfig.energy = 1;
                    GameConfig.flags[2] = 0;
                    GameConfig.setSwipe(-5, -5);
                    GameConfig.finishTurn();
                }
                GameConfig.updateHold();
            }

            switch (GameConfig.energy) {
                case 0:
                {
                    if (GameConfig.updateScreen()) {
                        switchColumnState(2);
                    }
                    break;
                }
                case 1:
                {
                    GameConfig.flags[2] += GameConfig.frameDelta;
                    // State 1 waits until the summed frameDelta reaches 1500 or any key is down or
                    // repeating, then calls hasCommands on each tick where either holds.
                    if (GameConfig.flags[2] >= 1500 || (GameConfig.keysDown | GameConfig.keysRepeat) != 0) {
                        GameConfig.hasCommands();
                    }
                    break;
                }
                case 2:
                {
                    if (GameConfig.updateIntro()) {
                        switchColumnState(3);
                    }
                    break;
                }
                case 3:
                {
                    // Integer division: level 50 gives 50 * 9 / 100 = 450 / 100 = 4.
                    GameConfig.flags[1] = GameConfig.level * 9 / 100;
                    // A new round is generated each time state 3 runs, and every result flash
                    // leads back here.
                    generateColumns();
                    switchColumnState(4);
                    break;
                }
                case 4:
                    switchColumnState(9);
                    break;
                case 7: // correct
                case 8: // incorrect
                {
                    if (GameConfig.updateFlash()) {
                        switchColumnState(3);
                    }
                    break;
                }
                case 9:
                    updateColumnLevel();
                    break;
            }
        }

        if (mode == 2) {
            GameConfig.drawMessage(GameConfig.graphics, GameConfig.strings[8]);
            GameConfig.drawTimer();

            // States 0, 1 and 2 draw the screen, the splash or the countdown box instead of the
            // board; every other state draws the column board, and states 7 and 8 add the result
            // box on top.
            if ((GameConfig.energy == 2 || GameConfig.energy == 1 || GameConfig.energy == 0) && (GameConfig.energy != 7 && GameConfig.energy != 8)) {
                if (GameConfig.energy == 1) {
                    GameConfig.drawSplash();
                }
                else
                    if (GameConfig.energy == 0) {
                        GameConfig.drawScreen(false);
                }
                else {
                    GameConfig.drawNumberBox(GameConfig.introTimer);
                }
            }
            else {
                drawColumnLevel();
            }

            if (GameConfig.energy == 7) {
                GameConfig.drawResultBox(true);
            }
            else if (GameConfig.energy == 8) {
                GameConfig.drawResultBox(false);
            }

            // The HUD is drawn in every state except 0.
            if (GameConfig.energy > 0) {
                GameConfig.drawHud();
            }
        }

        if (mode == 3) {
            // Clearing these references means the next mode 0 must reload the tables;
            // BitmapFont.releaseCache is called last.
            columnDataA = null;
            columnDataB = null;
            columnDataC = null;
            columnDataD = null;
            columnDataE = null;
            columnDataF = null;
            columnDataG = null;
            columnTexts = null;
            columnLabels = null;
            columnStarts = null;
            columnEnds = null;
            columnNames = null;
            BitmapFont.releaseCache();
        }
    }

    // sequence stage =====================================================================

    static final void switchSequenceState (int state) {
        // A timer of -1 becomes 0 through the increment in the next update tick, as the new state
        // begins.
        GameConfig.pickedOption = state;
        sequenceTimer = -1;
    }


    /**
     * One play tick in state 9: it moves the selection over the three rows, checks a confirm press
     * against targetRow and steps the shown digit.
     */
    static final void updateSequenceLevel () {
        int oldIndex = GameConfig.selectedIndex;
        GameConfig.handleNavigation(1, sequenceRows.length);
        roundTicks++;
        if (GameConfig.selectedIndex != oldIndex) {
            roundTicks = 0;
        }

        // Any key in mask 0x40020 confirms; advanceTurn records the result, and a right row ends
        // the round in state 7, a wrong one in state 8.
        if ((GameConfig.keysDown & 0x40020) != 0) {
            if (GameConfig.selectedIndex == targetRow) {
                GameConfig.advanceTurn(true);
                switchSequenceState(7);
            }
            else {
                GameConfig.advanceTurn(false);
                switchSequenceState(8);
            }
        }

        // advance the displayed digit
        if (displayDelay <= 0) {
            // Each digit is held for 9 ticks: displayDelay is reset to 9 and lowered in the same
            // tick, so drawSequence sees 8 down to 0 and shows the digit only from 8 to 2, leaving
            // a two-tick gap. The index wraps after the last digit of the target row, whose length
            // equals that of displaySequence.
            int[] currentCard = sequenceRows[targetRow];
            displayIndex++;
            if (displayIndex >= currentCard.length) {
                displayIndex = 0;
            }
            displayDelay = 9;
        }

        displayDelay--;

        // Halving gives 240, 120, 60, 30, 15, 7, 3, 1, 0, and the guard stops it at 0.
        if (flashDecay > 0) {
            flashDecay /= 2;
        }
    }


    /**
     * Builds a histogram, so each value must lie in 0 to countOut.length - 1 or indexing throws;
     * digits 0 to 9 need the 10-slot arrays that generateSequence passes. Example: {3, 1, 3} gives
     * counts[1] = 1 and counts[3] = 2.
     */
    static final void countValues(int values[], int countOut[]) {
        // clear counter
        for (int i = 0; i < countOut.length; i++) {
            countOut[i] = 0;
        }
        // count values
        for (int i = 0; i < values.length; i++) {
            countOut[values[i]]++;
        }
    }


    /**
     * Compares only the first a.length entries, so b must be at least as long; both histograms
     * here have 10 slots.
     */
    static final boolean arraysEqual(int a[], int b[]) {
        for (int i = 0; i < a.length; i++) {
                if (a[i] != b[i]) {
                    return false;
                }
            }
        return true;
    }


    /**
     * Builds one round: a target row of random digits, two distractor rows derived from it, and a
     * shuffled copy of the target that is shown one digit at a time.
     */
    static final void generateSequence() {
        // setup variables
        GameConfig.holdTime = 0;
        // With displayDelay at 0, the first play tick of the round at once starts the 9-tick hold
        // of a digit.
        roundTicks = 0;
        displayIndex = 0;
        displayDelay = 0;

        // determine the number of digits in the combination
        byte digits = interpolateByte((byte)(GameConfig.level + 1), sequenceDataA, sequenceDataB);

        // determine the number of displaced digits
        byte swaps = interpolateByte((byte)(GameConfig.level + 1), sequenceDataA, sequenceDataC);

        // select the correct combination
        targetRow = GameConfig.randomBetween(0,2);

        // setup the rows
        sequenceRows = new int[3][digits];
        for (int i = 0; i < 3; i++) {
            sequenceRows[i] = new int[digits];
        }

        // select the number for the target row
        displaySequence = new int[digits];
        // The target digits are drawn once per round and stay fixed; only the distractors are
        // redrawn by the loop below.
        for (int i = 0; i < digits; i++) {
            sequenceRows[targetRow][i]= GameConfig.randomBetween(0, 9);
        }

        // try combinations until no 2 rows have the same digit counts
        int heights[][] = new int[3][10];
        // Because displaySequence is a shuffled copy of the target, only digit counts can link it
        // to a row, so the loop repeats until all three rows have different histograms.
        boolean match;
        do {
            match = false;
            // The loop stops at the first match, and the next pass rebuilds every distractor from
            // the target.
            for (int i = 0; i < 3 && !match; i++) {
                // convert target sequence to distractor
                if (i != targetRow) {
                    // copy target
                    for (int j = 0; j < digits; j++) {
                        sequenceRows[i][j] = sequenceRows[targetRow][j];
                    }
                    // make swaps
                    for (int j = 0; j < swaps; j++) {
                        // find digit index to replace and a replacement digit
                        int index = GameConfig.randomBetween( 0, digits - 1);
                        // Re-rolls the digit at the chosen index until it differs from the
                        // target's digit. If an index is picked twice, the second pick finds it
                        // already different, so a distractor can differ in fewer than swaps
                        // positions. The outer loop can only end when swaps is at least 1.
                        while (sequenceRows[i][index] == sequenceRows[targetRow][index]) {
                            sequenceRows[i][index]= GameConfig.randomBetween( 0, 9);
                        }
                    }
                }

                // count digits (essentially create a histograms for digits)
                countValues(sequenceRows[i], heights[i]);

                // check if the digit histograms of the current sequence match
                // other sequences
                for (int j = 0; j < i; j++) {
                    // Each row is compared only with rows before it, which covers every pair once.
                    if (arraysEqual(heights[i], heights[j])) {
                        match = true;
                        break;
                    }
                }
            }
        } while (match);

        // shuffle sequence to be displayed separately from sequences in rows
        for (int i = 0; i < digits; i++) {
            displaySequence[i] = sequenceRows[targetRow][i];
        }
        // Performs digits random swaps, and i0 and i1 may coincide, so some digits can keep their
        // positions.
        for (int i = 0; i < digits; i++) {
            int i0 = GameConfig.randomBetween(0, digits - 1);
            int i1 = GameConfig.randomBetween(0, digits - 1);
            // swap
            int tmp = displaySequence[i0];
            displaySequence[i0] = displaySequence[i1];
            displaySequence[i1] = tmp;
        }

        // Starts the halving counter and preselects the middle row.
        flashDecay = 4 * 60;
        GameConfig.selectedIndex = 1;
    }


    /**
     * Draws three row backgrounds at y 155, 217 and 279 with their digits centred on x 120, then
     * the current digit of displaySequence at (120, 56).
     */
    static final void drawSequence () {
        // draw target combination and distractors
        for (int i = 0; i < sequenceRows.length; i++) {
            int y = 155 + i * 62;

            int backgroundLayout = 2;
            int hilite = 4;
            // The selected row blinks between layouts 1 and 0 every 10 animTicks. In state 8 the
            // blink is off, and the target row gets layout 3 and palette 1, which shows the right
            // answer.
            if (GameConfig.selectedIndex == i && GameConfig.energy != 8) {
                backgroundLayout = ((GameConfig.animTick % 20 < 10) ? 1 : 0);
            }
            if (GameConfig.energy == 8 && i == targetRow) {
                hilite = 1;
                backgroundLayout = 3;
            }

            GameConfig.sprites[0].drawPieces(GameConfig.graphics, backgroundLayout, 120, y, 0, 0, 0);

            // draw digits
            GameConfig.firstGroupSprites[5].setPalette(hilite);
            // Spreads the digits evenly around x 120: with 5 digits, space is 40 and left is 120 -
            // 4 * 40 / 2 = 40, giving x 40, 80, 120, 160 and 200.
            int space = 200 / (sequenceRows[i].length);
            int left = 120 - (sequenceRows[i].length - 1) * space / 2;
            for (int j = 0; j < sequenceRows[i].length; j++) {
                String result = sequenceRows[i][j] + "";

                int dx = flashDecay * 0;
                if (j < sequenceRows[i].length / 2) {
                    dx *= -1;
                }

                GameConfig.firstGroupSprites[5].drawTextFormatted(GameConfig.graphics, result, left + j * space + dx, y, 3);
            }
        }

        // draw the digit currently shown
        if (displayDelay > 1) {
            // Reached only while displayDelay is above 1, which leaves the gap between digits.
            GameConfig.firstGroupSprites[4].setPalette(1);
            int value = displaySequence[displayIndex];
            String text = value + "";

            GameConfig.firstGroupSprites[4].drawTextFormatted(GameConfig.graphics, text, 120, 56, 3);
        }

        drawTextAt(GameConfig.strings[536], 104, 40);
    }


    /**
     * Same mode dispatch and state flow as runColumnLevel, with generateSequence for round setup
     * and updateSequenceLevel in state 9.
     */
    public static final void runSequenceLevel(int mode) {
        if (mode == 0) {
            GameConfig.flags = new int[3];
            GameConfig.startLevel();

            try {
                // Three 100-byte tables at offsets 100 apart; a failed read stops the stage with a
                // RuntimeException.
                sequenceDataA = ResourceReader.readBytes(pathSeparator+"levels.dat", 9389, 100);
                sequenceDataB = ResourceReader.readBytes(pathSeparator+"levels.dat", 9489, 100);
                sequenceDataC = ResourceReader.readBytes(pathSeparator+"levels.dat", 9589, 100);
            }
            catch (Exception e) {
                throw new RuntimeException("levels.dat not found");
            }

            GameConfig.flags[0] = 0;
            GameConfig.startScreen(2, 0);
            GameConfig.flags[2] = 3999;
        }

        if (mode == 1) {
            GameConfig.energy = GameConfig.pickedOption;
            sequenceTimer++;

            if (GameConfig.energy != 1) {
                if (GameConfig.updateTimer(true)) {
                    GameConfig.pickedOption = 1;
                    GameConfig.energy = 1;
                    GameConfig.flags[2] = 0;
                    GameConfig.setSwipe(-5, -5);
                    GameConfig.finishTurn();
                }
                GameConfig.updateHold();
            }

            switch (GameConfig.energy) {
                case 0:
                {
                    if (GameConfig.updateScreen()) {
                        switchSequenceState(2);
                    }
                    break;
                }

                case 1:
                {
                    GameConfig.flags[2] += GameConfig.frameDelta;
                    if (GameConfig.flags[2] >= 1500 || (GameConfig.keysDown | GameConfig.keysRepeat) != 0) {
                        GameConfig.hasCommands();
                    }
                    break;
                }

                case 2:
                {
                    if (GameConfig.updateIntro()) {
                        switchSequenceState(3);
                    }
                    break;
                }
                case 3:
                {
                    GameConfig.flags[1] = GameConfig.level * 9 / 100;

                    // init level
                    generateSequence();

                    switchSequenceState(4);
                    break;
                }
                case 7: // correct
                case 8: // incorrect
                {
                    if (GameConfig.updateFlash()) {
                        switchSequenceState(3);
                    }
                    break;
                }

                case 4:
                    switchSequenceState(9);
                    break;


                case 9:
                    updateSequenceLevel();
                    break;
            }
        }


        if (mode == 2) {
            GameConfig.drawMessage(GameConfig.graphics, GameConfig.strings[12]);
            GameConfig.drawTimer();

            if ((GameConfig.energy == 2 || GameConfig.energy == 1 || GameConfig.energy == 0) && (GameConfig.energy != 7 && GameConfig.energy != 8)) {
                if (GameConfig.energy == 1) {
                    GameConfig.drawSplash();
                }
                else
                    if (GameConfig.energy == 0) {
                        GameConfig.drawScreen(false);
                }
                else {
                    GameConfig.drawNumberBox(GameConfig.introTimer);
                }
            }
            else {
                drawSequence();
            }

            if (GameConfig.energy == 7) {
                GameConfig.drawResultBox(true);
            }
            else if (GameConfig.energy == 8) {
                GameConfig.drawResultBox(false);
            }

            if (GameConfig.energy > 0) {
                GameConfig.drawHud();
            }
        }

        if (mode == 3) {
            // Clearing these forces mode 0 to reload before the stage can run again.
            sequenceDataA = null;
            sequenceDataB = null;
            sequenceDataC = null;
            sequenceRows = null;
            displaySequence = null;
            BitmapFont.releaseCache();
        }
    }


    // code stage =========================================================================

    static final void switchCodeState (int state) {
        // As in the sequence stage, -1 makes codeTimer read 0 on the first tick of the new state.
        GameConfig.pickedOption = state;
        codeTimer = -1;
    }


    /**
     * Joins the first codeLength slots and skips "-" placeholders, so {"1", "2", "-", "-"} gives
     * "12".
     */
    static final String getEnteredCode () {
        String code = "";
        for (int i = 0; i < codeLength; i++) {
            if (enteredCode[i] != "-") {
                code = code + enteredCode[i];
            }
        }
        return code;
    }


    /**
     * Runs in state 8 only when a key is down or repeating, and checks each new symbol at once, so
     * a wrong prefix ends the round without waiting for the full code.
     */
    static final void checkCodeInput () {
        if ((GameConfig.keysDown | GameConfig.keysRepeat) != 0) {
            String input;
            if (!(input = readKeyInput ()).equals ("")) {
                // Symbols beyond codeLength are dropped, but the entry is still checked again
                // below.
                if (enteredLength < codeLength) {
                    enteredCode[enteredLength++] = input;
                }
            }

            String ecode = getEnteredCode ();

            // if the code entry is still incomplete
            if (enteredLength > 0 && enteredLength < targetCode.length ()) {
                // targetCode always has codeLength characters, because a symbol replaces a digit
                // rather than being added. Example: target "12*4" with entry "13" fails here,
                // since "12" differs from "13".
                if (!(targetCode.substring (0, enteredLength).equals (ecode))) {
                    GameConfig.advanceTurn (false);
                    switchCodeState (7);
                }
                else {
                    // Sound 11 confirms a correct partial entry.
                    GameConfig.playSound (11);
                }
            }
            // if the code entry is complete
            else
                if (enteredLength == targetCode.length ()) {
                // A match ends in state 6 and a mismatch in state 7; both flash before the next
                // round.
                if (targetCode.equals (ecode)) {
                    GameConfig.playSound (11);
                    GameConfig.advanceTurn (true);
                    switchCodeState (6);
                }
                else {
                    GameConfig.advanceTurn (false);
                    switchCodeState (7);
                }
            }
        } // keys
    }


    /**
     * Resets all 8 slots to "-", the placeholder that getEnteredCode skips; codeLength is read
     * against this 8-slot array.
     */
    static final void clearEnteredCode () {
        for (int i = 0; i < 8; i++) {
            enteredCode[i] = "-";
        }
    }


    /**
     * Recursive integer power where n below 1 gives 1: power(10, 3) = 10 * 10 * 10 * 1 = 1000.
     * With a = 10, results wrap past the int range from n = 10.
     */
    static final int power (int a, int n) {
        if (n < 1) {
            return 1;
        }
        return a * power (a, n - 1);
    }


    /**
     * Picks a number with codeLength digits, may replace one digit with "*" or "#", then reads the
     * display time from the tables.
     */
    static final void initCodeLevel () {
        // reset user code variables
        clearEnteredCode ();


        // determine code length in symbols
        codeLength = interpolateByte ((byte)(GameConfig.level + 1), codeDataA, codeDataB);
        // For codeLength 4, minNumber is 1000, maxNumber 9999 and numSymbols 9000, so ncode falls
        // in 1000 to 9999 and the string has exactly codeLength digits with no leading zero.
        int minNumber = power (10, codeLength - 1);
        int maxNumber = power (10, codeLength) - 1;
        int numSymbols = maxNumber - minNumber + 1;
        // Masking with 0x7fffffff clears the sign bit, so the remainder is never negative.
        int ncode = (GameConfig.random.nextInt () & 0x7fffffff) % (numSymbols) + minNumber;
        targetCode = ncode + "";

        // determine if a symbol other then digits is in the code
        byte pMove = interpolateByte ((byte)(GameConfig.level + 1), codeDataA, codeDataC);
        int maxVal = 100;
        // ranmov is spread over 0 to 100, so a symbol is inserted with probability (pMove + 1) /
        // 101; even a pMove of 0 gives about 1 percent.
        int ranmov = (GameConfig.random.nextInt () & 0x7fffffff) % (maxVal - 0 + 1) + 0;
        if (ranmov <= pMove) {
            // insert a symbol
            int positions = targetCode.length ();
            // index can be any position from 0 to length - 1; on the second roll, values 0 to 50
            // (51 of 101) give "*" and the rest give "#".
            int index = (GameConfig.random.nextInt () & 0x7fffffff) % (positions - 1 - 0 + 1) + 0;
            ranmov = (GameConfig.random.nextInt () & 0x7fffffff) % (maxVal - 0 + 1) + 0;
            String symbol;
            if (ranmov <= 50) {
                symbol = "*";
            }
            else {
                symbol = "#";
            }

            // The symbol replaces the character at index, so the length stays codeLength.
            targetCode = targetCode.substring (0, index) + symbol + targetCode.substring (index + 1, targetCode.length ());
        }

        codeTimeLimit = interpolateInt ((byte)(GameConfig.level + 1), codeDataA, codeCounts);
        enteredLength = 0;

        // reset timers
        wrongTimer = 0;
    }


    /**
     * Paints a block in color1, then an inset block in color2 that leaves a border linewidth wide;
     * fillFramedRect(5, 142, 230, 37, 2, ...) fills the inside at (7, 144), 226 by 33.
     */
    static final void fillFramedRect(int x, int y, int width, int height, int linewidth, int color1, int color2) {
        GameConfig.graphics.setColor(color1);
        GameConfig.graphics.fillRect(x, y, width, height);
        GameConfig.graphics.setColor(color2);
        GameConfig.graphics.fillRect(x+linewidth, y+linewidth, width-(linewidth<<1), height-(linewidth<<1));
    }


    // maps the pressed key to the entered symbol, empty when none
    static final String readKeyInput () {
        // Keys are checked in a fixed order: bits 0x1 to 0x200 map to the digits 0 to 9, then
        // 0x800 to "*" and 0x400 to "#". When several keys are down, the first match wins.
        String entry = "";
        if ((GameConfig.keysDown & 0x1) != 0) {
            entry = "0";
        }
        else
            if ((GameConfig.keysDown & 0x2) != 0) {
            entry = "1";
        }
        else
            if ((GameConfig.keysDown & 0x4) != 0) {
            entry = "2";
        }
        else
            if ((GameConfig.keysDown & 0x8) != 0) {
            entry = "3";
        }
        else
            if ((GameConfig.keysDown & 0x10) != 0) {
            entry = "4";
        }
        else
            if ((GameConfig.keysDown & 0x20) != 0) {
            entry = "5";
        }
        else
            if ((GameConfig.keysDown & 0x40) != 0) {
            entry = "6";
        }
        else
            if ((GameConfig.keysDown & 0x80) != 0) {
            entry = "7";
        }
        else
            if ((GameConfig.keysDown & 0x100) != 0) {
            entry = "8";
        }
        else
            if ((GameConfig.keysDown & 0x200) != 0) {
            entry = "9";
        }
        else
            if ((GameConfig.keysDown & 0x800) != 0) {
            entry = "*";
        }
        else
            if ((GameConfig.keysDown & 0x400) != 0) {
            entry = "#";
        }

        // A symbol sets wrongTimer to 6, and each call without one lowers it toward 0.
        if (entry.equals ("") && wrongTimer > 0) {
            wrongTimer--;
        }
        else
            if (!entry.equals ("")) {
            wrongTimer = 6;
        }


        return (entry);
    }


    /**
     * Draws the joined entry at (213, 149) in palette 4, with a blinking underscore beside it.
     */
    static final void drawCodeEntry () {
        // draw entered code
        String entered = getEnteredCode ();

        GameConfig.firstGroupSprites[5].setPalette(4);
        GameConfig.firstGroupSprites[5].drawTextFormatted(GameConfig.graphics, entered, 213, 149, 24);

        // draw underscore
        if ((codeTimer & 0x3) < 2) {
            // Follows the low two bits of codeTimer: the underscore shows when they are 0 or 1,
            // giving two ticks on and two off.
            GameConfig.graphics.setColor(0xffffff);
            GameConfig.graphics.drawLine(211, 166, 223, 166);
        }
    }


    /**
     * Draws the code panel and also moves the stage from state 4 to 5 and from 5 to 8, because the
     * update pass has no case for those states; these steps happen only when drawing runs.
     */
    static final void drawCodeScreen () {
        String str = "";

        // draw outer frame
        fillFramedRect(5, 142, 230, 37, 2, 10787739, 0x282828);

        // code
        if (GameConfig.energy == 5) {
            // The target code is visible only in state 5.
            GameConfig.firstGroupSprites[5].setPalette(4);
            GameConfig.firstGroupSprites[5].drawTextFormatted(GameConfig.graphics, targetCode, 122, 149, 1);
        }

        // set text
        switch (GameConfig.energy) {

            case 4: // timer bar animation
            {
                str = GameConfig.strings[555];

                // The fourth setGradient argument shrinks from 240 at tick 0 to 240 - 237 = 3 at
                // tick 22 (240 * 22 * 45 / 1000 = 237); tick 23 switches to state 5.
                if (codeTimer <= 22) {
                    // draw timer
                    GameConfig.setGradient (GameConfig.barTopColors[4], GameConfig.barBotColors[4], 0, 240 - (240 * codeTimer * 45 / 1000), 25, 30, 1);
                    GameConfig.fillGradient ();
                }
                else {
                    switchCodeState(5);
                }
                break;
            }

            case 5: // show the code
            {
                // Example: a codeTimeLimit of 2000 gives 2000 / 45 = 44, so the code stays up for
                // codeTimer 0 to 44, and state 8 begins on tick 45.
                str = GameConfig.strings[555];

                // if display time not expired
                if (codeTimer <= codeTimeLimit / 45) {
                }
                // if display time expired, go to input
                else {
                    // holdTime is cleared as the input phase begins.
                    GameConfig.holdTime = 0;
                    switchCodeState(8);
                }
                break;
            }

            case 6: // correct
            case 7: // incorrect
            case 8: // user input
            {
                GameConfig.firstGroupSprites[5].setPalette(1);
                // draw entered code
                drawCodeEntry();

                str = GameConfig.strings[556];
                break;
            }
        }

        // The prompt's y position is 3 * (9 + lineSpacing) - 10, taken from the font's line
        // spacing.
        drawTextAt(str, 290, 3 * (9 + GameConfig.firstGroupSprites[0].lineSpacing) - 10);
    } // draw code screen


    /**
     * Same mode layout as the other stages, except that mode 0 ignores read failures, the results
     * use states 6 and 7, and state 8 reads input.
     */
    public static final void runCodeLevel(int mode) {

        if (mode == 0) {

            GameConfig.flags = new int[3];
            GameConfig.startLevel();

            try {
            // enteredCode is allocated first, so it exists even if a table read fails; failures
            // are ignored, and any table not read is left unassigned by this call.
            enteredCode = new String[8];
            codeDataA = ResourceReader.readBytes(pathSeparator+"levels.dat", 8255, 12);
            codeDataB = ResourceReader.readBytes(pathSeparator+"levels.dat", 8267, 12);
            codeCounts = ResourceReader.readInts(pathSeparator+"levels.dat", 8279, 12);
            codeDataC = ResourceReader.readBytes(pathSeparator+"levels.dat", 8327, 12);
            } catch (Exception e) { }

            GameConfig.flags[0] = 0;
            GameConfig.startScreen(2, 0);
            GameConfig.flags[2] = 3999;
        }

        if (mode == 1) {
            GameConfig.energy = GameConfig.pickedOption;
            codeTimer++;

            if (GameConfig.energy != 1) {
                if (GameConfig.updateTimer(true)) {
                    GameConfig.pickedOption = 1;
                    GameConfig.energy = 1;
                    GameConfig.flags[2] = 0;
                    GameConfig.setSwipe(-5, -5);
                    GameConfig.finishTurn();
                }
                GameConfig.updateHold();
            }

            // No case covers states 4 and 5; drawCodeScreen moves the stage through them.
            switch (GameConfig.energy) {
                case 0: {
                    if (GameConfig.updateScreen()) {
                        switchCodeState(2);
                    }
                    break;
                }

                case 1: {
                    GameConfig.flags[2] += GameConfig.frameDelta;
                    if (GameConfig.flags[2] >= 1500 || (GameConfig.keysDown | GameConfig.keysRepeat) != 0) {
                        GameConfig.hasCommands ();
                    }
                    break;
                }

                case 2 :
                {
                    if (GameConfig.updateIntro()) {
                        switchCodeState(3);
                    }
                    break;
                }

                case 3: {
                    GameConfig.flags[1] = GameConfig.level * 9 / 100;
                    initCodeLevel();
                    switchCodeState(4);
                    break;
                }
                case 6: // correct
                case 7: // incorrect
                    if (GameConfig.updateFlash()) {
                        switchCodeState(3);
                    }
                    break;
                case 8: // user input
                    checkCodeInput();
                    break;
            }
        }

        if (mode == 2) {
            GameConfig.drawMessage(GameConfig.graphics, GameConfig.strings[13]);
            GameConfig.drawTimer();

            // States 0, 1 and 2 draw the intro screens; all others draw the code panel, and states
            // 6 and 7 add the result box on top.
            if ((GameConfig.energy == 2 || GameConfig.energy == 1 || GameConfig.energy == 0) && (GameConfig.energy != 6 && GameConfig.energy != 7)) {
                if (GameConfig.energy == 1) {
                    GameConfig.drawSplash();
                }
                else
                    if (GameConfig.energy == 0) {
                    GameConfig.drawScreen(false);
                }
                else {
                    GameConfig.drawNumberBox(GameConfig.introTimer);
                }
            }
            else {
                drawCodeScreen();
            }

            if (GameConfig.energy == 6) {
                GameConfig.drawResultBox(true);
            }
            else if (GameConfig.energy == 7) {
                GameConfig.drawResultBox(false);
            }

            if (GameConfig.energy > 0) {
                GameConfig.drawHud();
            }
        }

        if (mode == 3) {
            // Clearing these forces mode 0 to reload before the code stage can run again.
            enteredCode = null;
            codeDataA = null;
            codeDataB = null;
            codeCounts = null;
            codeDataC = null;
            targetCode = null;
            BitmapFont.releaseCache();
        } // close
    }


    // polygon stage ======================================================================

    static final void drawPolygonA (int offsetX, int offsetY, int color) {
        // Joins consecutive vertices, then joins the last back to the first to close the outline.
        // Coordinates are converted with fixedToInt before the offset is added, and after the loop
        // j is length - 1.
        int j = 0;
        for (j = 0; j < pieceCells.length - 1; j++) {
            drawThickLine (fixedToInt ( pieceCells[j][0]) + offsetX, fixedToInt ( pieceCells[j][1]) + offsetY, fixedToInt ( pieceCells[j + 1][0]) + offsetX, fixedToInt (pieceCells[j + 1][1]) + offsetY, color);
        }
        drawThickLine (fixedToInt (pieceCells[j][0]) + offsetX, fixedToInt (pieceCells[j][1]) + offsetY, fixedToInt (pieceCells[0][0]) + offsetX, fixedToInt (pieceCells[0][1]) + offsetY, color);
    }


    static final void drawPolygonB (int offsetX, int offsetY, int color) {
        // Draws the same closed outline as drawPolygonA, using polygonB.
        int j = 0;
        for (j = 0; j < polygonB.length - 1; j++) {
            drawThickLine (fixedToInt ( polygonB[j][0]) + offsetX, fixedToInt ( polygonB[j][1]) + offsetY, fixedToInt ( polygonB[j + 1][0]) + offsetX, fixedToInt (polygonB[j + 1][1]) + offsetY, color);
        }
        drawThickLine (fixedToInt (polygonB[j][0]) + offsetX, fixedToInt (polygonB[j][1]) + offsetY, fixedToInt (polygonB[0][0]) + offsetX, fixedToInt (polygonB[0][1]) + offsetY, color);
    }


    static final void transformPolygonA (int sin, int cos) {
        // create rotation matrix
        setRotation2 (sin, cos);

        // rotate each point
        for (int i = 0; i < pieceCells.length; i++) {
            rotateInPlace (pieceCells[i]);
        }
    }


    static final void transformPolygonB (int sin, int cos) {
        // create rotation matrix
        setRotation2 (sin, cos);

        // rotate each point
        for (int i = 0; i < polygonB.length; i++) {
            rotateInPlace (polygonB[i]);
        }
    }


    /**
     * Builds the vertices in fixed point: vertex 0 sits at (0, -radius), and each later vertex is
     * the previous one rotated using 411774 / edges, with rounding before each step. edges must be
     * at least 1, or the division throws.
     */
    static final void buildPolygonA (int edges, int radius, int initialAngle) {
        // angle between two neighbouring vertices
        int deltaAngle = 411774 / edges;

        // create vertex array
        pieceCells = new int[edges][2];

        pieceCells[0][0] = intToFixed(0);
        pieceCells[0][1] = intToFixed(0-radius);

        int ii;
        for (ii = 1; ii < pieceCells.length; ii++) {

            setRotation2 (deltaAngle, angle);

            // Rounds the previous vertex in place, then rotates it. The rotated values are copied
            // into vertex ii and the saved x and y are restored, because rotateInPlace overwrites
            // the array it is given.
            pieceCells[ii - 1][0] = fixedRound (pieceCells[ii - 1][0]);
            pieceCells[ii - 1][1] = fixedRound (pieceCells[ii - 1][1]);

            int x = pieceCells[ii - 1][0];
            int y = pieceCells[ii - 1][1];
            rotateInPlace (pieceCells[ii - 1]);
            pieceCells[ii][0] = pieceCells[ii - 1][0];
            pieceCells[ii][1] = pieceCells[ii - 1][1];

            pieceCells[ii - 1][0] = x;
            pieceCells[ii - 1][1] = y;
        }

        // The last vertex is rounded here, since the loop rounds only the vertices before ii.
        pieceCells[pieceCells.length - 1][0] = fixedRound (pieceCells[pieceCells.length - 1][0]);
        pieceCells[pieceCells.length - 1][1] = fixedRound (pieceCells[pieceCells.length - 1][1]);

        // For five vertices, vertices 3 and 4 are shifted by the angle field in opposite
        // directions.
        if (edges == 5) {
            pieceCells[3][0] -= angle;
            pieceCells[3][1] += angle;
            pieceCells[4][0] += angle;
            pieceCells[4][1] -= angle;
        }


        // A nonzero initialAngle rotates the whole shape once more after it is built; zero skips
        // this step.
        if (initialAngle != 0) {
            setRotation2 (angleToDegrees (intToFixed(initialAngle)), angle);
            for (int i = 0; i < pieceCells.length; i++) {
                rotateInPlace (pieceCells[i]);
            }
        }
    }


    static final void buildPolygonB (int edges, int radius, int initialAngle) {
        // angle between two neighbouring vertices
        int deltaAngle = 411774 / edges;

        // create vertex array
        polygonB = new int[edges][2];

        polygonB[0][0] = intToFixed(0);
        polygonB[0][1] = intToFixed(0-radius);

        int ii;
        for (ii = 1; ii < polygonB.length; ii++) {

            setRotation2 (deltaAngle, angle);

            polygonB[ii - 1][0] = fixedRound (polygonB[ii - 1][0]);
            polygonB[ii - 1][1] = fixedRound (polygonB[ii - 1][1]);

            int x = polygonB[ii - 1][0];
            int y = polygonB[ii - 1][1];
            rotateInPlace (polygonB[ii - 1]);
            polygonB[ii][0] = polygonB[ii - 1][0];
            polygonB[ii][1] = polygonB[ii - 1][1];

            polygonB[ii - 1][0] = x;
            polygonB[ii - 1][1] = y;
        }

        polygonB[polygonB.length - 1][0] = fixedRound (polygonB[polygonB.length - 1][0]);
        polygonB[polygonB.length - 1][1] = fixedRound (polygonB[polygonB.length - 1][1]);


        if (edges == 5) {
            polygonB[3][0] -= angle;
            polygonB[3][1] += angle;
            polygonB[4][0] += angle;
            polygonB[4][1] -= angle;
        }


        if (initialAngle != 0) {
            setRotation2 (angleToDegrees (intToFixed(initialAngle)), angle);
            for (int i = 0; i < polygonB.length; i++) {
                rotateInPlace (polygonB[i]);
            }
        }
    }


    /**
     * Keeps the ball, with extent ballRadius + ballSize / 2, inside x 0 to 240 and y 25 to 260.
     * When it crosses an edge it is put back on that edge and the velocity on that axis is
     * negated; the velocity itself is not added here.
     */
    static final void bounceBall () {

        // Example: ballRadius 6 and ballSize 4 give an extent of 8; ballX 235 reaches 243 > 240,
        // so ballX becomes 232 and ballDx changes sign.
        if (ballX + ballRadius + ballSize / 2 > 240) {
            ballX = 240 - ballRadius - ballSize / 2;
            ballDx = -ballDx;
        }
        if (ballX - ballRadius - ballSize / 2 < 0) {
            ballX = +ballRadius + ballSize / 2;
            ballDx = -ballDx;
        }

        if (ballY + ballRadius + ballSize / 2 > 260) {
            ballY = 260 - ballRadius - ballSize / 2;
            ballDy = -ballDy;
        }
        if (ballY - ballRadius - ballSize / 2 < 25) {
            ballY = 25 + ballRadius + ballSize / 2;
            ballDy = -ballDy;
        }

        // drawX and drawY receive the clamped position.
        drawX = ballX;
        drawY = ballY;
    }
}
