/*
 * Runs two timed mini-games, each through one entry point called with a phase: 0 loads per-level
 * tables from levels.dat, 1 advances a state machine kept in Game.energy, 2 draws, and 3 drops the
 * tables. runPhase3 splits a grid into runs of distinct colours, then builds a row of numeric
 * pairs of which only the one at lastIndex pairs the chosen entry's value with valueLimit, and the
 * player confirms one. runCodeLevel2 builds a chain of codes, each packing up to four 4-bit
 * digits, linked by greater, less or equal digit-sum relations, shuffles them with one extra code,
 * and lets the player place them into slots until checkSolution judges the sums. All state sits in
 * static fields shared by the update and draw phases, and both games copy Game.pickedOption into
 * Game.energy at the start of each update. Phase 0 must run before 1 and 2, and phase 3 nulls the
 * arrays they read.
 */
import java.util.Random;

public final class Painter {
    /**
     * Prefixes the resource name in runPhase3's reads, while runCodeLevel2 writes the same
     * "/levels.dat" path out in full.
     */
    public static String pathSeparator = "/";
    static long tickCount = 0L;
    static byte[] levelBytes;
    static int status;
    static String inputText = "";
    static long timestamp = 0L;
    static int hintIndex;
    static int columnCount;
    static int colorIndex;
    static int[] colorTally;
    static boolean[][] visited;
    static int[] moves;
    static int[] currentX;
    static int[] colCounts;
    static int[] columnIdx;
    static int[] colors;
    static int rowCount;
    static int counter = 0;
    static byte[] assetA;
    static byte[] assetB;
    static byte[] assetC;
    static byte[] assetD;
    static byte[] assetE;
    static byte[] assetF;
    static byte[] assetG;
    /**
     * colorCount is capped at this array's length when a level is built, so at most six distinct
     * run colours exist.
     */
    static final int[] PALETTE = {16711680, 65280, 255, 16776960, 16711935, 16744448};
    /**
     * Allocated with 20 entries in phase 0; the colour game reads the chosen entry's bits above
     * the low eight as prevNum.
     */
    static int[] colorIndices;
    static int entryCount;
    static int valueLimit;
    static int layoutIndex;
    static int[] currentGrid;
    static int cellCount;
    static int startIndex;
    static int lastIndex;
    static int fromCell;
    static int ratioDen;
    static int prevNum;
    static int endCell;
    static int targetCount;
    static byte colorCount;
    static byte pairCount2;
    static byte swapsLeft;
    static byte fallbackSwaps;
    static byte[] difficulty;
    static byte[] circularFlags;
    static byte[] maxColors;
    static byte[] minValue;
    static byte[] maxValue;
    static int levelIndex;
    /**
     * Relation code between neighbouring chain slots (0 greater, 1 less, 2 equal sum), one fewer
     * than slotTotal.
     */
    static int[] relations;
    /**
     * For each answer slot, the index into values of the code placed there, or -1 while empty.
     */
    static int[] slotAssign;
    /**
     * Indices below slotTotal hold the shuffled choices; index slotTotal holds the extra code, or
     * the locked slot's own code when the level is circular.
     */
    static int[] values;
    /**
     * Indexed by position in the row of choices; false once that code has been placed.
     */
    static boolean[] slotFree;
    static int[] solution;
    /**
     * Answer slot whose code is given up front and shown only as its digit sum; -1 when the level
     * is not circular.
     */
    static int lockedSlot;
    static int slotTotal;
    static boolean circular;
    static int valueRange;
    static int placedCount;
    /**
     * Set to 120 by initLevel2 and used by drawPanel as the horizontal centre of both rows, not as
     * a y coordinate.
     */
    static int panelY;
    static int pickedSlot;
    static int highlightSlot;
    static int stepCounter = 0;
    static boolean moveForward;
    static boolean solvedFlag;
    static int panelX;
    static Random random = new Random();
    static int[] workBuffer;
    static int loopCount;
    static byte[] dataBuffer;

    // phase 0 loads, 1 updates, 2 draws, 3 releases
    public static final void runPhase3(int phase) {
        if (phase == 0) {
            Game.flags = new int[9];
            Game.startLevel();
            try {
                // Seven 99-byte tables at consecutive offsets; case 3 reads a value from each per
                // level through interpolateByte.
                assetA = ResourceReader.readBytes(pathSeparator + "levels.dat", 7062, 99);
                assetB = ResourceReader.readBytes(pathSeparator + "levels.dat", 7161, 99);
                assetC = ResourceReader.readBytes(pathSeparator + "levels.dat", 7260, 99);
                assetD = ResourceReader.readBytes(pathSeparator + "levels.dat", 7359, 99);
                assetE = ResourceReader.readBytes(pathSeparator + "levels.dat", 7458, 99);
                assetF = ResourceReader.readBytes(pathSeparator + "levels.dat", 7557, 99);
                assetG = ResourceReader.readBytes(pathSeparator + "levels.dat", 7656, 99);
            } catch (Exception ex) {
                // Any read failure, not only a missing resource, aborts loading with this
                // unchecked exception.
                throw new RuntimeException("levels.dat not found");
            }

            Game.flags[0] = 0;
            colorIndices = new int[20];
            Game.startScreen(2, 0);
            // Starts the state-1 counter far above its 1500 threshold; the timer-expiry branch
            // below resets it to 0 when entering state 1.
            Game.flags[3] = 3999;
        }

        if (phase == 1) {
            // A state stored in Game.pickedOption takes effect here, so it is acted on at the next
            // update rather than in the frame that requested it.
            Game.energy = Game.pickedOption;
            ++tickCount;
            if (Game.energy != 1) {
                // Outside state 1 the timer runs; once updateTimer reports true the game jumps to
                // state 1 and restarts the counter at 0, so the 1500 threshold is measured from
                // that moment.
                if (Game.updateTimer(true)) {
                    Game.pickedOption = 1;
                    Game.energy = 1;
                    Game.flags[3] = 0;
                    Game.setSwipe(-5, -5);
                    Game.finishTurn();
                }

                Game.updateHold();
            }

            switch (Game.energy) {
                case 0:
                    if (Game.updateScreen()) {
                        setNextState2(2);
                    }
                    break;
                case 1: {
                    int[] flags = Game.flags;
                    flags[3] = (int) (flags[3] + Game.frameDelta);
                    // Leaves state 1 after 1500 accumulated frameDelta units or as soon as any key
                    // is down or repeating.
                    if (Game.flags[3] >= 1500 || (Game.keysDown | Game.keysRepeat) != 0) {
                        Game.hasCommands();
                    }
                    break;
                }
                case 2:
                    if (Game.updateIntro()) {
                        setNextState2(3);
                    }
                    break;
                case 3: {
                    Game.holdTime = 0;
                    // Integer division: level 50 gives 450 / 100 = 4.
                    Game.flags[2] = Game.level * 9 / 100;
                    resetRuns();
                    // layoutIndex advances by one per level and wraps at the count interpolateByte
                    // returns for that level.
                    layoutIndex = (layoutIndex + 1) % interpolateByte((byte) (Game.level + 1), assetA, assetB);
                    targetCount = interpolateByte((byte) (Game.level + 1), assetA, assetC);
                    colorCount = interpolateByte((byte) (Game.level + 1), assetA, assetD);
                    pairCount2 = interpolateByte((byte) (Game.level + 1), assetA, assetE);
                    swapsLeft = interpolateByte((byte) (Game.level + 1), assetA, assetF);
                    fallbackSwaps = interpolateByte((byte) (Game.level + 1), assetA, assetG);
                    if (colorCount > PALETTE.length) {
                        colorCount = (byte) PALETTE.length;
                    }

                    // largest grid of the layout that still fits the target cell count
                    int gridIndex;
                    for (gridIndex = 0; gridIndex < gridLayouts[layoutIndex].length; ++gridIndex) {
                        currentGrid = gridLayouts[layoutIndex][gridIndex];
                        cellCount = currentGrid[0] * currentGrid[1];
                        if (cellCount > targetCount) {
                            break;
                        }
                    }

                    // Steps back from the first grid that exceeds the target: with cell counts 6,
                    // 9, 12, 16 and a target of 10 the loop stops at 12 and 9 is used. If every
                    // grid fits, the loop ends at the length and this picks the last one; if the
                    // first already exceeds the target, index 0 is kept.
                    if (gridIndex > 0) {
                        --gridIndex;
                    }

                    currentGrid = gridLayouts[layoutIndex][gridIndex];
                    cellCount = currentGrid[0] * currentGrid[1];
                    // Bit n is set once colour n has a run, so no colour is used twice.
                    long usedColors = 0L;
                    int remaining = cellCount;

                    // split the cells into runs of distinct colors
                    int runIndex;
                    for (runIndex = 0; remaining > 0; ++runIndex) {
                        int runColor;
                        int runLength;
                        do {
                            // Masking with 2147483647 clears the sign bit so the remainder is
                            // non-negative; this pattern throughout gives a value in [low, high],
                            // here [0, colorCount - 1].
                            runColor = (Game.rng.nextInt() & 2147483647) % (colorCount - 1 - 0 + 1) + 0;
                            // The run at index colorCount - 1 takes every remaining cell, so the
                            // loop ends before unused colours run out; other runs take 1 to
                            // remaining - 1 cells. Example with 10 cells and 3 colours: 4 leaves
                            // 6, 5 leaves 1, then run 2 takes the last cell.
                            if (runIndex == colorCount - 1 && remaining > 0) {
                                runLength = remaining;
                            } else if (remaining == 1) {
                                runLength = 1;
                            } else {
                                runLength = (Game.rng.nextInt() & 2147483647) % (remaining - 1 - 1 + 1) + 1;
                            }
                        } while ((usedColors & (long) (1 << runColor)) != 0L);

                        addRun(runLength, runColor);
                        remaining -= runLength;
                        usedColors |= (long) (1 << runColor);
                    }

                    // Chooses which colorIndices entry the question is about, in [0, entryCount -
                    // 1].
                    startIndex = (Game.rng.nextInt() & 2147483647) % (entryCount - 1 - 0 + 1) + 0;
                    long usedSlots = 0L;
                    lastIndex = -1;
                    prevNum = colorIndices[startIndex] >> 8;
                    endCell = valueLimit;
                    // Even gaps between pairCount2 items 35 pixels wide across 240: with 4 items,
                    // (240 - 146) / 5 = 18.
                    int spacing = (240 - (pairCount2 * 35 + 6)) / (pairCount2 + 1);
                    configureMenu(0, 250, 35, 41, spacing - 0, 0, 65280, 3234923, 4622781, 12969983, 0, Game.firstGroupSprites[3], 4, Game.firstGroupSprites[3], 4, 2);

                    for (int item = 0; item < pairCount2; ++item) {
                        int slot;
                        do {
                            // Rerolls until an unused slot in [0, pairCount2 - 1] appears; only
                            // the first slot drawn matters, as lastIndex.
                            slot = (Game.rng.nextInt() & 2147483647) % (pairCount2 - 1 - 0 + 1) + 0;
                        } while ((usedSlots & (long) (1 << slot)) != 0L);

                        usedSlots |= (long) (1 << slot);
                        if (lastIndex == -1) {
                            lastIndex = slot;
                        }

                        // The correct item uses prevNum over endCell, then reduceRatio.
                        if (item == lastIndex) {
                            fromCell = prevNum;
                            ratioDen = endCell;
                            reduceRatio();
                        } else if (swapsLeft-- > 0) {
                            fromCell = prevNum;
                            int spread = 1;
                            do {
                                // spread grows by one per retry, so the range [2, valueLimit +
                                // spread] widens each time the denominator equals endCell or
                                // shouldReduceRatio rejects; the first try spans [2, valueLimit +
                                // 1].
                                ratioDen = (Game.rng.nextInt() & 2147483647) % (valueLimit + spread - 2 + 1) + 2;
                                ++spread;
                            } while (ratioDen == endCell || !shouldReduceRatio(true));
                        } else if (fallbackSwaps-- > 0) {
                            ratioDen = endCell;
                            int spread = 1;
                            do {
                                // The numerator comes from [1, valueLimit + spread], also widening
                                // per retry, and must differ from prevNum.
                                fromCell = (Game.rng.nextInt() & 2147483647) % (valueLimit + spread - 1 + 1) + 1;
                                ++spread;
                            } while (fromCell == prevNum || !shouldReduceRatio(true));
                        } else {
                            int spread = 1;
                            do {
                                // Both parts are drawn together and must each differ from the
                                // correct pair's part.
                                fromCell = (Game.rng.nextInt() & 2147483647) % (valueLimit + spread - 1 + 1) + 1;
                                ratioDen = (Game.rng.nextInt() & 2147483647) % (valueLimit + spread - 2 + 1) + 2;
                                ++spread;
                            } while (fromCell == prevNum || ratioDen == endCell || !shouldReduceRatio(true));
                        }

                        addNumericItem(fromCell, ratioDen);
                    }

                    // The highlight starts on the middle item, e.g. index 2 of 5.
                    Game.selectedIndex = pairCount2 >> 1;
                    setNextState2(9);
                    break;
                }
                case 4:
                    setNextState2(9);
                    break;
                case 7:
                case 8:
                    if (Game.updateFlash()) {
                        setNextState2(3);
                    }
                    break;
                case 9:
                    Game.handleNavigation(0, pairCount2);
                    // Any bit of the 262176 mask in keysDown commits the highlighted item; state 7
                    // follows when it is lastIndex and state 8 otherwise, and both return to state
                    // 3 for a new level after updateFlash.
                    if ((Game.keysDown & 262176) != 0) {
                        if (Game.isSelected(lastIndex)) {
                            setNextState2(7);
                        } else {
                            setNextState2(8);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        if (phase == 2) {
            Game.drawMessage(Game.graphics, Game.strings[3]);
            Game.drawTimer();
            // The play field is drawn in every state except 0, 1 and 2.
            if (Game.energy != 2 && Game.energy != 1 && Game.energy != 0 || Game.energy == 7 || Game.energy == 8) {
                flushRuns();
                Game.firstGroupSprites[0].setStyle(6);
                // Replaces "%1" with the label of the chosen entry's colour.
                String caption = Game.replaceFirst(Game.strings[229], "%1", colorLabel(colorOf(colorIndices[startIndex])));
                drawTextAt(caption, 215, 19);
                drawMenu(false);
            } else if (Game.energy == 1) {
                Game.drawSplash();
            } else if (Game.energy == 0) {
                Game.drawScreen(false);
            } else {
                Game.drawNumberBox(Game.introTimer);
            }

            if (Game.energy == 7) {
                Game.drawResultBox(true);
            } else if (Game.energy == 8) {
                Game.drawResultBox(false);
            }

            // The HUD is drawn in every state but 0.
            if (Game.energy > 0) {
                Game.drawHud();
            }
        }

        if (phase == 3) {
            // Dropping the references lets the tables be collected; phase 0 must run again before
            // the next update or draw.
            colorIndices = null;
            assetA = null;
            assetB = null;
            assetC = null;
            assetD = null;
            assetE = null;
            assetF = null;
            assetG = null;
            BitmapFont.reset();
        }

    }

    // a code packs four 4-bit digits into one int
    static final int setNibble(int code, int position, int digit) {
        // digit must be 0 to 15, since it is not masked and a larger value spills into the next
        // position. Example: setNibble(0x1234, 1, 7) clears 0x30 to give 0x1204, then ORs 0x70 to
        // give 0x1274.
        code &= ~(15 << position * 4);
        code |= digit << position * 4;
        return code;
    }

    static final int getNibble(int code, int position) {
        // Shift, then mask: position 2 of 0x1274 is (0x1274 >> 8) & 15 = 2.
        return code >> position * 4 & 15;
    }

    static final int sumNibbles(int code) {
        // Always sums all four positions; makeCode leaves unused high positions at 0, so they add
        // nothing. Example: 0x0312 gives 2 + 1 + 3 = 6.
        int sum = 0;
        for (int position = 0; position < 4; position++) {
            sum += getNibble(code, position);
        }
        return sum;
    }

    static final boolean sameSum(int left, int right) {
        return sumNibbles(left) == sumNibbles(right);
    }

    static final boolean sumGreater(int left, int right) {
        return sumNibbles(left) > sumNibbles(right);
    }

    static final boolean sumLess(int left, int right) {
        return sumNibbles(left) < sumNibbles(right);
    }

    // true when both codes hold the same digits in any order
    static final boolean sameSorted(int left, int right) {
        // Equal digits always give equal sums, so this cheap test rules out most pairs before
        // sorting.
        if (sumNibbles(left) != sumNibbles(right)) {
            return false;
        }
        int sortedLeft = left;
        int sortedRight = right;
        int swaps = 1;
        // Bubble sort of the four nibbles in ascending order from position 0, stopping after a
        // pass with no swap. Example: 0x0213 and 0x0321 both become 0x3210, so they match.
        for (int end = 3; end != 0 && swaps != 0; end--) {
            swaps = 0;
            for (int position = 0; position < end; position++) {
                if (getNibble(sortedLeft, position) > getNibble(sortedLeft, position + 1)) {
                    int nibble = getNibble(sortedLeft, position);
                    sortedLeft = setNibble(sortedLeft, position, getNibble(sortedLeft, position + 1));
                    sortedLeft = setNibble(sortedLeft, position + 1, nibble);
                    swaps++;
                }
            }
        }
        swaps = 1;
        for (int end = 3; end != 0 && swaps != 0; end--) {
            swaps = 0;
            for (int position = 0; position < end; position++) {
                if (getNibble(sortedRight, position) > getNibble(sortedRight, position + 1)) {
                    int nibble2 = getNibble(sortedRight, position);
                    sortedRight = setNibble(sortedRight, position, getNibble(sortedRight, position + 1));
                    sortedRight = setNibble(sortedRight, position + 1, nibble2);
                    swaps++;
                }
            }
        }
        return sortedLeft == sortedRight;
    }

    // relation 0: greater, 1: less, 2: equal sum
    static final boolean compareSums(int left, int right, int relation) {
        // A relation code other than 0, 1 or 2 returns false.
        boolean result = false;
        switch (relation) {
            case 0:
                result = sumGreater(left, right);
                break;
            case 1:
                result = sumLess(left, right);
                break;
            case 2:
                result = sameSum(left, right);
                break;
        }
        return result;
    }

    static final int makeCode(int digitCount, int low, int high) {
        int position = 0;
        int code = 0;
        // A digit counts as high at or above highLimit: high - 2 for two-digit codes, high - 1
        // otherwise.
        int highLimit = high - (digitCount == 2 ? 2 : 1);
        do {
            // Each digit is uniform in [low, high]; high above 15 would spill through setNibble.
            code = setNibble(code, position, ((Game.rng.nextInt() & Integer.MAX_VALUE) % (high - low + 1)) + low);
            if (getNibble(code, position) >= highLimit) {
                int highCount = 1;
                for (int earlier = 0; earlier < position; earlier++) {
                    if (getNibble(code, earlier) >= highLimit) {
                        highCount++;
                    }
                }
                // too many high digits: roll this position again
                if (highCount > digitCount - 1) {
                    // Example with digitCount 2, low 1, high 9, highLimit 7: position 0 holds 8
                    // and position 1 rolls 7, so highCount is 2 > 1 and the decrement plus
                    // increment rolls position 1 again. With digitCount 1 any digit at or above
                    // high - 1 is rerolled, since 1 > 0.
                    position--;
                }
            }
            position++;
        } while (position < digitCount);
        return code;
    }

    static final void setState3(int state) {
        // The new state starts at the next update, when pickedOption is copied into Game.energy;
        // -1 becomes 0 at that update's increment.
        Game.pickedOption = state;
        stepCounter = -1;
    }

    static final void advanceSelection() {
        // The choice row has slotTotal codes when circular and one more otherwise, matching
        // drawPanel's bottom row.
        Game.handleNavigation(0, slotTotal + (circular ? 0 : 1));
        if ((Game.keysDown | Game.keysRepeat) != 0) {
            // Direction changes only on input: forward when a key in the 65600 mask is down,
            // backward otherwise.
            moveForward = (Game.keysDown & 65600) != 0;
        }
        // skip values that are already placed
        while (!slotFree[Game.selectedIndex]) {
            Game.selectedIndex += moveForward ? 1 : -1;
            // Adding the count before % keeps a step back from 0 in range: with 4 codes, (-1 + 4)
            // % 4 = 3.
            Game.selectedIndex = (Game.selectedIndex + (slotTotal + (circular ? 0 : 1))) % (slotTotal + (circular ? 0 : 1));
            highlightSlot = Game.selectedIndex;
        }
        highlightSlot = Game.selectedIndex;
        if ((Game.keysDown & 262176) != 0) {
            // The highlighted code goes into the lowest-numbered empty slot that isn't locked; -1
            // leaves assignments unchanged.
            pickedSlot = findFreeSlot();
            if (pickedSlot != -1) {
                slotAssign[pickedSlot] = highlightSlot;
                slotFree[highlightSlot] = false;
                placedCount++;
            }
            pickedSlot = highlightSlot = -1;
            // Once every slot but the locked one is filled, state 4 runs checkSolution at the next
            // update.
            if (slotTotal - (circular ? 1 : 0) == placedCount) {
                setState3(4);
            }
        }
    }

    static final void resetCounters() {
        // Fixed counts 3 and 4 match the array sizes allocated in runCodeLevel2 phase 0.
        for (int index = 0; index < 3; index++) {
            relations[index] = 0;
        }
        for (int slot = 0; slot < 4; slot++) {
            slotAssign[slot] = -1;
            values[slot] = -1;
        }
    }

    static final void initLevel2() {
        Game.holdTime = 0;
        resetCounters();
        resetCounters();
        levelIndex = Game.level;
        lockedSlot = -1;
        slotTotal = 0;
        circular = false;
        valueRange = 0;
        // Per-level settings read at Game.level from the tables loaded in phase 0; slotTotal must
        // stay at most 3 because values, four long, also stores an entry at index slotTotal.
        slotTotal = difficulty[levelIndex];
        circular = circularFlags[levelIndex] == 1;
        valueRange = maxColors[levelIndex];
        byte low = minValue[levelIndex];
        byte high = maxValue[levelIndex];
        for (int index = 0; index < slotTotal - 1; index++) {
            // A roll in 0 to 255 reduced mod 3 gives relation 0, 1 or 2, with 0 taking 86 of the
            // 256 values and the others 85.
            relations[index] = ((Game.rng.nextInt() & Integer.MAX_VALUE) % (255 - 0 + 1)) + 0;
            relations[index] = relations[index] % 3;
        }
        if (circular) {
            // Only circular levels lock a slot, chosen in [0, slotTotal - 1].
            lockedSlot = ((Game.rng.nextInt() & Integer.MAX_VALUE) % (slotTotal - 1 - 0 + 1)) + 0;
        }
        // The labeled loop restarts the whole chain when any slot needs more than 200 rerolls; the
        // return at its end is its only exit.
        retry:
        while (true) {
            values[0] = makeCode(valueRange, low, high);
            for (int slot = 1; slot < slotTotal; slot++) {
                int attempts = 0;
                int rejected;
                do {
                    rejected = 0;
                    values[slot] = makeCode(valueRange, low, high);
                    if (attempts++ > 200) {
                        continue retry;
                    }
                    // Each code must meet the relation to its predecessor, judged by digit sum.
                    if (!compareSums(values[slot - 1], values[slot], relations[slot - 1])) {
                        rejected = 1;
                    } else if (relations[slot - 1] == 2 && valueRange != 1) {
                        for (int earlier = 0; earlier < slot; earlier++) {
                            if (sameSorted(values[earlier], values[slot])) {
                                rejected = 1;
                                break;
                            }
                        }
                    }
                } while (rejected != 0);
            }
            // solution keeps the chain in order before values is shuffled.
            for (int slot = 0; slot < slotTotal; slot++) {
                solution[slot] = values[slot];
            }
            // one extra value that does not fit the chain
            if (slotTotal == 2 && circular) {
                int left = 0;
                int right = 0;
                int attempts = 0;
                int rejected;
                do {
                    rejected = 0;
                    values[slotTotal] = makeCode(valueRange, low, high);
                    if (attempts++ > 200) {
                        break;
                    }
                    // With two circular slots the extra code must differ in digits from the free
                    // slot's code and, placed in that free slot, must fail relation 0, so choosing
                    // it leaves solvedFlag false; after 201 tries the last code is kept.
                    if (sameSorted(values[slotTotal], values[lockedSlot == 0 ? 1 : 0])) {
                        rejected = 1;
                    } else {
                        if (lockedSlot == 0) {
                            left = values[0];
                            right = values[slotTotal];
                        } else if (lockedSlot == 1) {
                            left = values[slotTotal];
                            right = values[1];
                        }
                        if (compareSums(left, right, relations[0])) {
                            rejected = 1;
                        }
                    }
                } while (rejected != 0);
            } else {
                int rejected;
                do {
                    rejected = 0;
                    values[slotTotal] = makeCode(valueRange, low, high);
                    // Otherwise the extra code only has to differ in digits from every chain code.
                    for (int slot = 0; slot < slotTotal; slot++) {
                        if (sameSorted(values[slotTotal], values[slot])) {
                            rejected = 1;
                            break;
                        }
                    }
                } while (rejected != 0);
            }
            if (circular) {
                // Moves the locked slot's true code to index slotTotal, which the shuffle below
                // never reaches, and points the locked slot at it; the extra code takes its former
                // index, so the shown choices are indices 0 to slotTotal - 1.
                int swap = values[lockedSlot];
                values[lockedSlot] = values[slotTotal];
                values[slotTotal] = swap;
                slotAssign[lockedSlot] = slotTotal;
            }
            for (int index = 0; index < slotTotal - 1; index++) {
                // Swaps each index 0 to slotTotal - 2 with one in [0, slotTotal - 1]; index
                // slotTotal never moves, so in a non-circular level the extra code always shows
                // last.
                int pick = ((Game.rng.nextInt() & Integer.MAX_VALUE) % (slotTotal - 1 - 0 + 1)) + 0;
                int swap = values[index];
                values[index] = values[pick];
                values[pick] = swap;
            }
            panelY = 120;
            placedCount = 0;
            pickedSlot = -1;
            highlightSlot = -1;
            // Every shown code starts as available, across all four entries.
            for (int slot = 0; slot < slotFree.length; slot++) {
                slotFree[slot] = true;
            }
            return;
        }
    }

    static final void checkSolution() {
        solvedFlag = true;
        // Checks each adjacent pair by digit sum only, so any arrangement meeting every relation
        // passes, not only the order stored in solution; the locked slot reads values[slotTotal],
        // where its slotAssign entry also points.
        for (int slot = 1; slot < slotTotal; slot++) {
            int left;
            if (lockedSlot == slot - 1) {
                left = values[slotTotal];
            } else {
                left = values[slotAssign[slot - 1]];
            }
            int right;
            if (lockedSlot == slot) {
                right = values[slotTotal];
            } else {
                right = values[slotAssign[slot]];
            }
            if (!compareSums(left, right, relations[slot - 1])) {
                solvedFlag = false;
            }
        }
        if (solvedFlag) {
            // The outcome goes to advanceTurn; state 6 or 7 then flashes and returns to state 3
            // for a new level.
            Game.advanceTurn(true);
            setState3(6);
            return;
        }
        Game.advanceTurn(false);
        setState3(7);
    }

    static final int findFreeSlot() {
        for (int slot = 0; slot < slotTotal; slot++) {
            // The lowest empty non-locked slot, or -1 when all are filled; drawPanel blinks this
            // slot.
            if (slot != lockedSlot && slotAssign[slot] == -1) {
                return slot;
            }
        }
        return -1;
    }

    static final void drawPanel() {
        // Centres slotTotal boxes on x = 120: slotTotal 3 gives 120 - (192 - 6) / 2 = 27.
        panelX = panelY - (slotTotal * 64 - 6) / 2;
        int freeSlot = findFreeSlot();
        Game.firstGroupSprites[0].setStyle(6);
        drawTextAt(Game.strings[245], 152, 30);
        // Depends on the font's lineHeight: with 11 it is 132 + (-120 + 20) = 32.
        int height = 132 + (-6 * (9 + Game.firstGroupSprites[0].lineHeight) + 20);
        if (0 == lockedSlot) {
            // The locked slot shows only its digit sum, 11 pixels higher than a code box.
            drawNumber(sumNibbles(values[slotAssign[lockedSlot]]), panelX, height - 11);
        } else if (slotAssign[0] == -1) {
            // the next free slot blinks
            if (freeSlot != 0 || freeSlot == 0 && Game.animTick % 20 < 10) {
                Game.sprites[0].drawFrame(Game.graphics, 13, panelX - 28, height - 28, 0, 0, 0);
            }
        } else {
            drawCode(values[slotAssign[0]], panelX, height, false);
        }
        // Each step is 46 pixels: one to the relation sprite, then one to the next slot.
        panelX += 46;
        for (int slot = 1; slot < slotTotal; slot++) {
            // Relation 0, 1 or 2 draws frame 26, 27 or 28.
            Game.sprites[0].drawFrame(Game.graphics, 26 + relations[slot - 1], panelX, height, 0, 0, 0);
            panelX += 46;
            if (slot == lockedSlot) {
                drawNumber(sumNibbles(values[slotAssign[lockedSlot]]), panelX, height - 11);
            } else if (slotAssign[slot] == -1) {
                if (freeSlot != slot || freeSlot == slot && Game.animTick % 20 < 10) {
                    Game.sprites[0].drawFrame(Game.graphics, 13, panelX - 28, height - 28, 0, 0, 0);
                }
            } else {
                drawCode(values[slotAssign[slot]], panelX, height, false);
            }
            panelX += 46;
        }
        // Centres the choice row on 120 at 67-pixel spacing: 4 codes start at 120 - 3 * 67 / 2 =
        // 20, then 87, 154, 221.
        int x = panelY - (slotTotal - 1 + (circular ? 0 : 1)) * 67 / 2;
        int valueIndex = 0;
        int column = 0;
        while (column < slotTotal + (circular ? 0 : 1)) {
            // Placed codes stay in the row; only the highlightSlot column gets the blinking frame.
            drawCode(values[valueIndex], x, 230, highlightSlot == column);
            x += 67;
            column++;
            valueIndex++;
        }
    }

    static final void drawCode(int code, int x, int y, boolean highlighted) {
        int digit = 0;
        int rows = 2;
        int frame = 10;
        int boxHeight = 56;
        int highlightFrame = 31;
        // valueRange, the digits per code, sets the box: one row per digit and height 31 plus 25
        // per extra row, e.g. 3 digits give 81. Values outside 1 to 4 keep the two-digit defaults.
        if (valueRange == 1) {
            rows = 1;
            frame = 9;
            boxHeight = 31;
            highlightFrame = 29;
        } else if (valueRange == 2) {
            rows = 2;
            frame = 10;
            boxHeight = 56;
            highlightFrame = 31;
        } else if (valueRange == 3) {
            rows = 3;
            frame = 11;
            boxHeight = 81;
            highlightFrame = 33;
        } else if (valueRange == 4) {
            rows = 4;
            frame = 12;
            boxHeight = 106;
            highlightFrame = 35;
        }
        // Boxes are centred vertically on y.
        int halfHeight = boxHeight >> 1;
        if (highlighted) {
            // The highlight alternates between two frames every 10 ticks of Game.animTick.
            Game.sprites[0].drawFrame(Game.graphics, Game.animTick % 20 < 10 ? highlightFrame : highlightFrame + 1, x - 15 - 1, y - halfHeight, 0, 0, 0);
        }
        Game.sprites[0].drawFrame(Game.graphics, frame, x - 15 - 1, y - halfHeight, 0, 0, 0);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 1; column++) {
                // Digits go top to bottom from position 0, each 25 pixels lower, as frame digit -
                // 1; the inner loop runs a single column.
                Game.sprites[0].drawFrame(Game.graphics, -1 + getNibble(code, digit++), x + column * 25 + 6 - 15 - 1, y + row * 25 + 6 - halfHeight, 0, 0, 0);
            }
        }
    }

    static final int drawNumber(int number, int x, int y) {
        int shift = 0;
        if (number < 10) {
            // A lone 1 moves 8 pixels right, half of 16; other single digits use frame 16 + number
            // at x.
            if (number % 10 == 1) {
                shift = 16;
            }
            Game.sprites[0].drawFrame(Game.graphics, 16 + number, x + (shift / 2), y, 0, 0, 0);
        } else if (number < 100) {
            // Frame 17 + (d - 1) equals 16 + d, the same frames as single digits: 23 draws frame
            // 18 at x - 20 and frame 19 at x + 5, and a tens digit of 1 moves only 16 left.
            // Numbers of 100 or more draw nothing, and the result is always 0.
            int tensOffset = number / 10 == 1 ? 16 : 20;
            Game.sprites[0].drawFrame(Game.graphics, 17 + ((number / 10) - 1), x - tensOffset, y, 0, 0, 0);
            Game.sprites[0].drawFrame(Game.graphics, 17 + ((number % 10) - 1), x + 5, y, 0, 0, 0);
        }
        return 0;
    }

    public static final void runCodeLevel2(int phase) {
        if (phase == 0) {
            Game.flags = new int[3];
            Game.startLevel();
            try {
                ResourceReader.readBytes("/levels.dat", 4162, 100);
                difficulty = ResourceReader.readBytes("/levels.dat", 4262, 100);
                circularFlags = ResourceReader.readBytes("/levels.dat", 4362, 100);
                maxColors = ResourceReader.readBytes("/levels.dat", 4462, 100);
                minValue = ResourceReader.readBytes("/levels.dat", 4562, 100);
                maxValue = ResourceReader.readBytes("/levels.dat", 4662, 100);
                // Fixed sizes: 3 relations and 4 entries for the rest, which caps slotTotal as
                // initLevel2 needs.
                relations = new int[3];
                slotAssign = new int[4];
                values = new int[4];
                solution = new int[4];
                slotFree = new boolean[4];
            } catch (Exception ex) {
            }
            Game.flags[0] = 0;
            Game.startScreen(2, 0);
            // Counter for state 1, playing the part of flags[3] in runPhase3.
            Game.flags[2] = 3999;
        }
        if (phase == 1) {
            Game.energy = Game.pickedOption;
            // Counts updates since the last setState3, starting from 0.
            stepCounter++;
            if (Game.energy != 1) {
                if (Game.updateTimer(true)) {
                    Game.pickedOption = 1;
                    Game.energy = 1;
                    Game.flags[2] = 0;
                    Game.setSwipe(-5, -5);
                    Game.finishTurn();
                }
                Game.updateHold();
            }
            // Flow: 0 start screen, 2 intro, 3 builds a level, 5 hands over to 8, 8 takes input
            // until every slot is filled, 4 checks, and 6 or 7 show the result before returning to
            // 3.
            switch (Game.energy) {
                case 0:
                    if (Game.updateScreen()) {
                        setState3(2);
                        break;
                    }
                    break;
                case 1:
                    int[] flags = Game.flags;
                    flags[2] = (int) (flags[2] + Game.frameDelta);
                    // Same exit rule as runPhase3's state 1: 1500 accumulated frameDelta units or
                    // any key.
                    if (Game.flags[2] < 1500) {
                        if ((Game.keysDown | Game.keysRepeat) == 0) {
                            break;
                        }
                    }
                    Game.hasCommands();
                    break;
                case 2:
                    if (Game.updateIntro()) {
                        setState3(3);
                        break;
                    }
                    break;
                case 3:
                    // Integer division: level 50 gives 4.
                    Game.flags[1] = Game.level * 9 / 100;
                    initLevel2();
                    setState3(5);
                    break;
                case 4:
                    checkSolution();
                    break;
                case 5:
                    setState3(8);
                    break;
                case 6:
                case 7:
                    if (Game.updateFlash()) {
                        setState3(3);
                        break;
                    }
                    break;
                case 8:
                    advanceSelection();
                    break;
            }
        }
        if (phase == 2) {
            Game.drawMessage(Game.graphics, Game.strings[4]);
            Game.drawTimer();
            // The slot panel is drawn in every state except 0, 1 and 2.
            if (Game.energy != 2 && Game.energy != 1 && Game.energy != 0 || Game.energy == 6 || Game.energy == 7) {
                drawPanel();
            } else if (Game.energy == 1) {
                Game.drawSplash();
            } else if (Game.energy == 0) {
                Game.drawScreen(false);
            } else {
                Game.drawNumberBox(Game.introTimer);
            }
            if (Game.energy == 6) {
                Game.drawResultBox(true);
            } else if (Game.energy == 7) {
                Game.drawResultBox(false);
            }
            if (Game.energy > 0) {
                Game.drawHud();
            }
        }
        if (phase == 3) {
            // Dropping the references lets the tables be collected; phase 0 must run again before
            // reuse.
            maxValue = null;
            minValue = null;
            maxColors = null;
            circularFlags = null;
            difficulty = null;
            relations = null;
            slotAssign = null;
            values = null;
            slotFree = null;
            solution = null;
            BitmapFont.reset();
        }
    }

    static final int randomRange(int min, int max) {
        // Inclusive [min, max] from this class's own Random rather than Game.rng: randomRange(2,
        // 5) gives 2 to 5.
        return ((random.nextInt() & Integer.MAX_VALUE) % (max - min + 1)) + min;
    }
}
