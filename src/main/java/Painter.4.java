/**
 * Generates a round of four arithmetic puzzles whose results all differ. generatePuzzle reads the
 * current level's row from the byte and short tables, sets minStep, maxStep and maxValue, and
 * shuffles four operation kinds. It then repeatedly calls buildLayout to place four target values
 * in scores, turns each into an operand chain in opSequence with applyOperation, and formats it
 * with renderExpression, until no two results match. All methods share state through the static
 * arrays, so the three bounds must be set before buildLayout or applyOperation runs. opSequence is
 * overwritten for each slot before its text is built.
 */
public final class Painter {
    static int menuSelection = 0;
    /**
     * Level-indexed tables read by generatePuzzle: sprites0 gives the lower bound of the value
     * range, shapes the buildLayout mode, spans and minSteps the two spacing bounds, digitA to
     * digitD the four operation kinds, and flags whether mode 2 picks an answerIndex.
     */
    static byte[] levelBytes, sprites0, shapes, spans, minSteps, digitA,
            digitB, digitC, digitD, flags;
    /**
     * Per-level upper bound of the value range, also copied into maxValue.
     */
    static short[] limits;
    static String label = "";
    static boolean flipped;
    static int count, hintIndex;
    /**
     * Per-slot start positions and per-axis steps, reset for every new round.
     */
    static int[] originX, originY, deltaX, deltaY, accelX, accelY;
    static int columnCount, countS, colorIndex;
    /**
     * Text of each slot's expression, rebuilt by renderExpression.
     */
    static String[] expressions;
    /**
     * scores holds the four values of a round: first the layout targets, then the results returned
     * by applyOperation.
     */
    static int[] scores, colors;
    /**
     * Set to -1 when no slot is chosen; in mode 2 with a nonzero level flag it holds a slot from 0
     * to 3.
     */
    static int answerIndex;
    /**
     * Operands sit at indices 0, 2 and 4 and operator codes (0 plus, 1 minus, 2 times, 3 divide)
     * at 1 and 3; -1 marks an unused entry, so the array needs at least five entries.
     */
    static int[] opSequence;
    static int[] offsetX;
    static boolean flagT;
    /**
     * maxValue caps factors and dividends in applyOperation, maxStep is the largest gap inside a
     * close pair, and minStep is the smallest gap between values that must stay apart.
     */
    static int maxValue, maxStep, minStep;
    // Primes are nudged to a neighbour before a value is split into two factors.
    static final short[] primes = {2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83,
            89, 97, 101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163, 167, 173, 179, 181, 191, 193, 197,
            199};

    /**
     * Draws scores[idx] in lo..hi, then scores[idx2] at least minStep away, above it when there is
     * room and below otherwise. For example, with lo 1, hi 10, minStep 3 and a first draw of 9, hi
     * minus 9 is 1, so the second value comes from 1..6.
     */
    static final void splitInterval(int lo, int hi, int idx, int idx2) {
        scores[idx] = randomRange(lo, hi);
        if (scores[idx] == hi) {
            scores[idx2] = randomRange(lo, scores[idx] - minStep);
        } else if (scores[idx] == lo) {
            scores[idx2] = randomRange(scores[idx] + minStep, hi);
        } else if ((hi - scores[idx]) >= minStep) {
            scores[idx2] = randomRange(scores[idx] + minStep, hi);
        } else {
            scores[idx2] = randomRange(lo, scores[idx] - minStep);
        }
    }

    /**
     * Draws a close pair: scores[idx2] lies 1 to maxStep from scores[idx], below it only when the
     * first draw is hi, and clamped at hi otherwise. With lo 5, hi 20 and maxStep 3, a draw of 19
     * leaves only 20, while a draw of 12 gives 13..15.
     */
    static final void splitIntervalAlt(int lo, int hi, int idx, int idx2) {
        scores[idx] = randomRange(lo, hi);
        if (scores[idx] == hi) {
            scores[idx2] = randomRange(hi - maxStep, hi - 1);
        } else if (scores[idx] == lo) {
            scores[idx2] = randomRange(lo + 1, lo + maxStep);
        } else {
            scores[idx2] = randomRange(scores[idx] + 1,
                    Math.min(hi, scores[idx] + maxStep));
        }
    }

    /**
     * Swaps each slot with a random one among the first four, so scores needs at least four
     * entries; the values stay the same and only their order changes, which hides which slots
     * buildLayout paired.
     */
    static final void shuffleValues() {
        for (int k = 0; k < scores.length; ++k) {
            int swap = scores[k];
            int pick = randomRange(0, 3);
            scores[k] = scores[pick];
            scores[pick] = swap;
        }
    }

    /**
     * Turns a target into an operand chain in opSequence that evaluates, left to right, to the
     * returned value: op 0 is the bare number, 1 to 4 use a single operator, and 5 to 9 use two.
     * The returned value can differ from the input, because cases 3 and 9 move primes, case 4
     * turns 0 into 1, and case 9 recomputes the product, so callers must keep the return.
     */
    static final int applyOperation(int value, int op) {
        int candidate = 0;
        int tmpA = 0, tmpB = 0, tmpC = 0, tmpD = 0;

        // Clearing every entry lets renderExpression skip the positions that a single-operator
        // case leaves unset.
        for (int k = 0; k < opSequence.length; ++k) opSequence[k] = -1;

        switch (op) {
        case 0:
            opSequence[0] = value;
            break;

        case 1:
            // The first operand is drawn in 0..value and the second is the rest, so their sum is
            // value.
            opSequence[0] = randomRange(0, value);
            opSequence[1] = 0;
            opSequence[2] = value - opSequence[0];
            break;

        case 2:
            // With b drawn in 0..value, a = value + b gives a - b = value; for example, value 5
            // and b 3 give 8-3.
            opSequence[2] = randomRange(0, value);
            opSequence[1] = 1;
            opSequence[0] = value + opSequence[2];
            break;

        case 3:
            opSequence[1] = 2;
            // Each matching prime moves by one, to value+1 unless that exceeds maxValue, and 2
            // goes to 4; because the scan continues, a moved value is still checked against later
            // primes. For example, 13 becomes 14.
            for (int k = 0; k < primes.length; ++k) {
                if (value != primes[k]) continue;
                if (value == 2) {
                    value = 4;
                    continue;
                }
                value = ((value + 1) > maxValue) ? (value - 1) : (value + 1);
            }

            // Zero has no nonzero factor pair, so it is shown as a random number times 0.
            if (value == 0) {
                opSequence[0] = randomRange(1, maxValue);
                opSequence[2] = 0;
                break;
            }

            // A random pick is kept if it divides value; otherwise the second loop lowers it to
            // the nearest divisor below, 1 at worst. For value 12, a pick of 5 drops to 4, giving
            // 4*3.
            int divisorC = candidate = randomRange(1, value);
            while (((value % divisorC) != 0) && (++candidate <= value)) {
                ;
            }
            if (candidate > value) {
                while ((value % divisorC) != 0) --divisorC;
            }
            opSequence[0] = divisorC;
            opSequence[2] = value / opSequence[0];
            break;

        case 4:
            // The dividend is value times a random divisor no larger than maxValue / value, so the
            // quotient is exact; zero becomes 1 so that division cannot be by zero. For example,
            // value 4, maxValue 20 and divisor 3 give 12/3.
            if (value == 0) value = 1;
            int splitMul = randomRange(1, maxValue / value);
            int product = splitMul * value;
            opSequence[0] = product;
            opSequence[1] = 3;
            opSequence[2] = splitMul;
            break;

        case 5:
            opSequence[1] = 0;
            opSequence[3] = 0;
            // value is split into addPart and remainder, and addPart again into the first two
            // operands, so a + b + c = value.
            int addPart = randomRange(0, value);
            int remainder = value - addPart;
            opSequence[0] = randomRange(0, addPart);
            opSequence[2] = addPart - opSequence[0];
            opSequence[4] = remainder;
            break;

        case 6:
            opSequence[3] = 1;
            opSequence[1] = 0;
            // The first two operands sum to value + c, so subtracting c leaves value; for example,
            // value 4, c 2 and a 5 give 5+1-2.
            int subVal = randomRange(0, value);
            int partA = randomRange(0, value + subVal);
            int partB = (value + subVal) - partA;
            opSequence[0] = partA;
            opSequence[2] = partB;
            opSequence[4] = subVal;
            break;

        case 7:
            opSequence[1] = 1;
            opSequence[3] = 1;
            // a is value + b + c, so both subtractions leave value; for example, value 3, c 2 and
            // b 1 give 6-1-2.
            int subVal2 = randomRange(0, value);
            int subSum = value + subVal2;
            opSequence[2] = randomRange(0, subSum);
            opSequence[0] = subSum + opSequence[2];
            opSequence[4] = subVal2;
            break;

        case 8:
            opSequence[1] = 1;
            opSequence[3] = 0;
            // c is first taken out of value, and a is the rest plus b; for example, value 6, c 2
            // and b 3 give 7-3+2.
            int subNum = randomRange(0, value);
            int subVal3 = randomRange(0, value - subNum);
            opSequence[0] = (value - subNum) + subVal3;
            opSequence[2] = subVal3;
            opSequence[4] = subNum;
            break;

        case 9:
            opSequence[1] = 2;
            opSequence[3] = 2;

            // value is nudged and split into tmpB times tmpC as in case 3, then tmpB is nudged and
            // split into tmpA times tmpD.
            for (int k = 0; k < primes.length; ++k) {
                if (value != primes[k]) continue;
                if (value == 2) {
                    value = 4;
                    continue;
                }
                value = ((value + 1) > maxValue) ? (value - 1) : (value + 1);
            }

            if (value == 0) {
                tmpB = randomRange(1, maxValue);
                tmpC = 0;
            } else {
                candidate = tmpB = randomRange(1, value);
                while (((value % tmpB) != 0) && (++candidate <= value)) {
                    ;
                }
                if (candidate > value) {
                    while ((value % tmpB) != 0) --tmpB;
                }
                tmpC = value / tmpB;
            }

            // Nudging tmpB can change the product, so value is rebuilt from the three operands.
            // For value 12 with tmpB 3, tmpC 4 and maxValue at least 4, tmpB becomes 4 and splits
            // into, say, 2*2, so 16 is returned.
            for (int k = 0; k < primes.length; ++k) {
                if (tmpB != primes[k]) continue;
                if (tmpB == 2) {
                    tmpB = 4;
                    continue;
                }
                tmpB = ((tmpB + 1) > maxValue) ? (tmpB - 1) : (tmpB + 1);
            }

            if (tmpB == 0) {
                tmpA = randomRange(1, maxValue);
                tmpD = 0;
            } else {
                candidate = tmpA = randomRange(1, tmpB);
                while (((tmpB % tmpA) != 0) && (++candidate <= tmpB)) {
                    ;
                }
                if (candidate > tmpB) {
                    while ((tmpB % tmpA) != 0) --tmpA;
                }
                tmpD = tmpB / tmpA;
            }

            opSequence[0] = tmpA;
            opSequence[2] = tmpD;
            opSequence[4] = tmpC;
            value = opSequence[0] * opSequence[2] * opSequence[4];
            break;
        }
        return value;
    }

    /**
     * Places four values from lo..hi into scores by mode, then shuffles them. Mode 0 keeps all
     * four at least minStep apart, mode 1 makes one close pair plus two spread values, mode 2
     * makes two close pairs at least minStep apart, and mode 3 makes two close pairs with no such
     * gap.
     */
    static final void buildLayout(int lo, int hi, int mode) {
        switch (mode) {
        case 1:
            // A first value at an end of the range forces its partner inward and puts the other
            // two beyond minStep on the far side.
            scores[0] = randomRange(lo, hi);
            if (scores[0] == hi) {
                scores[1] = randomRange(hi - maxStep, hi - 1);
                splitInterval(lo, scores[1] - minStep, 2, 3);
                break;
            }
            if (scores[0] == lo) {
                scores[1] = randomRange(lo + 1, lo + maxStep);
                splitInterval(scores[1] + minStep, hi, 2, 3);
                break;
            }
            int unusedA = 0, unusedB = 0;
            int first, second;
            // The partner goes above or below at random and is clamped to the range; first is the
            // higher of the pair and second the lower.
            if (randomRange(0, 1) == 1) {
                scores[1] = Math.min(
                        randomRange(scores[0] + 1, scores[0] + maxStep), hi);
                first = scores[1];
                second = scores[0];
            } else {
                scores[1] = Math.max(
                        randomRange(scores[0] - maxStep, scores[0] - 1), lo);
                first = scores[0];
                second = scores[1];
            }
            // Pattern 0 puts one value below and one above the pair, 1 puts both below, and 2 puts
            // both above; a pattern without room passes to the next, and the loop ends only when
            // one fits. Splitting one side needs 3 * minStep of room, so minStep 2 needs second -
            // lo of at least 6.
            int pattern = randomRange(0, 2);
            boolean done = false;
            while (!done) {
                switch (pattern) {
                case 0:
                    if (((hi - first) >= minStep)
                            && ((second - lo) >= minStep)) {
                        scores[2] = randomRange(lo, second - minStep);
                        scores[3] = randomRange(first + minStep, hi);
                        done = true;
                    } else {
                        pattern = 1;
                    }
                    // case 1 is always tried after case 0
                case 1:
                    if ((second - lo) >= (3 * minStep)) {
                        splitInterval(lo, second - minStep, 2, 3);
                        done = true;
                        break;
                    }
                    pattern = 2;
                    break;
                case 2:
                    if ((hi - first) >= (3 * minStep)) {
                        splitInterval(first + minStep, hi, 2, 3);
                        done = true;
                        break;
                    }
                    pattern = 0;
                }
            }
            break;

        case 2:
            // Same close pair as mode 1, but the other two form a second close pair, via
            // splitIntervalAlt, beyond minStep from the first.
            scores[0] = randomRange(lo, hi);
            if (scores[0] == hi) {
                scores[1] = randomRange(hi - maxStep, hi - 1);
                splitIntervalAlt(lo, scores[1] - minStep, 2, 3);
                break;
            }
            if (scores[0] == lo) {
                scores[1] = randomRange(lo + 1, lo + maxStep);
                splitIntervalAlt(scores[1] + minStep, hi, 2, 3);
                break;
            }
            unusedA = 0;
            unusedB = 0;
            if (randomRange(0, 1) == 1) {
                scores[1] = Math.min(
                        randomRange(scores[0] + 1, scores[0] + maxStep), hi);
                first = scores[1];
                second = scores[0];
            } else {
                scores[1] = Math.max(
                        randomRange(scores[0] - maxStep, scores[0] - 1), lo);
                first = scores[0];
                second = scores[1];
            }
            pattern = randomRange(0, 1);
            done = false;
            while (!done) {
                switch (pattern) {
                case 0:
                    // Room of at least 2 below second - minStep lets splitIntervalAlt draw two
                    // different values; pattern 1 makes the same test above the pair.
                    if (((second - minStep) - lo) >= 2) {
                        splitIntervalAlt(lo, second - minStep, 2, 3);
                        done = true;
                    } else {
                        pattern = 1;
                    }
                    // case 1 is always tried after case 0
                case 1:
                    if (((hi - first) - minStep) >= 2) {
                        splitIntervalAlt(first + minStep, hi, 2, 3);
                        done = true;
                        break;
                    }
                    pattern = 0;
                }
            }
            break;

        case 0:
            // Draws two values at least minStep apart and calls the lower one left and the higher
            // one right, leaving three gaps: below, between and above.
            splitInterval(lo, hi, 0, 1);
            int left, right;
            if (scores[0] < scores[1]) {
                left = scores[0];
                right = scores[1];
            } else {
                left = scores[1];
                right = scores[0];
            }
            // The patterns fill the gaps differently: 0 below and between, 1 below and above, 2
            // both below, 3 between and above, 4 both between, 5 both above. A failed test moves
            // to the next pattern, wrapping from 5 to 0.
            pattern = randomRange(0, 5);
            done = false;
            int tries = 0;
            while (!done) {
                // Six failures in a row mean a full cycle found no room, so the upper bound grows
                // by one and the first pair is drawn again.
                if (++tries > 6) {
                    ++hi;
                    tries = 1;
                    splitInterval(lo, hi, 0, 1);
                }
                switch (pattern) {
                case 0:
                    if (((left - lo) < minStep)
                            || ((right - left) < (2 * minStep))) {
                        pattern = 1;
                        break;
                    }
                    scores[2] = randomRange(lo, left - minStep);
                    scores[3] = randomRange(left + minStep, right - minStep);
                    done = true;
                    break;

                case 1:
                    if (((left - lo) < minStep) || ((hi - right) < minStep)) {
                        pattern = 2;
                        break;
                    }
                    scores[2] = randomRange(lo, left - minStep);
                    scores[3] = randomRange(right + minStep, hi);
                    done = true;
                    break;

                case 2:
                    // Splitting one gap needs a width of at least 2 * minStep - 1; for example,
                    // minStep 3 needs left - 3 - lo of at least 5.
                    if ((left - minStep - lo) < (2 * minStep - 1)) {
                        pattern = 3;
                        break;
                    }
                    splitInterval(lo, left - minStep, 2, 3);
                    done = true;
                    break;

                case 3:
                    if (((right - left) < (2 * minStep))
                            || ((hi - right) < minStep)) {
                        pattern = 4;
                        break;
                    }
                    scores[2] = randomRange(left + minStep, right - minStep);
                    scores[3] = randomRange(right + minStep, hi);
                    done = true;
                    break;

                case 4:
                    if (((right - minStep - left - minStep)
                            < (2 * minStep - 1))) {
                        pattern = 5;
                        break;
                    }
                    splitInterval(left + minStep, right - minStep, 2, 3);
                    done = true;
                    break;

                case 5:
                    if (((hi - right - minStep) < (2 * minStep - 1))) {
                        pattern = 0;
                        break;
                    }
                    splitInterval(right + minStep, hi, 2, 3);
                    done = true;
                }
            }
            break;

        case 3:
            // After the first close pair, the second sits just below scores[0] when there are at
            // least 2 values of room, otherwise just above scores[1]. With maxStep 1 the range is
            // widened to 2 so it still holds two values.
            splitIntervalAlt(lo, hi, 0, 1);
            if (scores[0] - lo >= 2) {
                splitIntervalAlt(scores[0] - ((maxStep == 1) ? 2 : maxStep),
                        scores[0] - 1, 2, 3);
            } else {
                splitIntervalAlt(scores[1] + 1,
                        scores[1] + ((maxStep == 1) ? 2 : maxStep), 2, 3);
            }
            break;
        }
        // Every mode ends with the shuffle, so the slot holding each value is random.
        shuffleValues();
    }

    static final void resetPending() {
        answerIndex = -1;
    }

    /**
     * Builds slot idx's text from opSequence: operand positions print the number, positions 1 and
     * 3 map codes 0 to 3 to +, -, * and /, and -1 entries are skipped. For example, 7, 1, 3, 0, 2
     * gives 7-3+2.
     */
    static final void renderExpression(int idx) {
        expressions[idx] = "";
        for (int k = 0; k < opSequence.length; k++) {
            if (opSequence[k] == -1) continue;
            if ((k != 0) && (k != 2) && (k != 4)) {
                switch (opSequence[k]) {
                case 0:
                    expressions[idx] = new StringBuffer()
                            .append(expressions[idx]).append("+").toString();
                    break;
                case 1:
                    expressions[idx] = new StringBuffer()
                            .append(expressions[idx]).append("-").toString();
                    break;
                case 2:
                    expressions[idx] = new StringBuffer()
                            .append(expressions[idx]).append("*").toString();
                    break;
                case 3:
                    expressions[idx] = new StringBuffer()
                            .append(expressions[idx]).append("/").toString();
                    break;
                }
            } else {
                expressions[idx] = new StringBuffer().append(expressions[idx])
                        .append(opSequence[k]).toString();
            }
        }
    }

    static final void generatePuzzle() {
        GameState.roundTicks = 0;
        resetPending();
        byte lvl = GameState.level;
        if (GameState.gameMode == 2) {
            // Masking with Integer.MAX_VALUE clears the sign bit, so each remainder falls in 0..10
            // and is never negative.
            for (int k = 0; k < offsetX.length; k++)
                offsetX[k] = (GameState.random.nextInt() & Integer.MAX_VALUE) % (11 - 0)
                        + 0;
            if (flags[lvl] != 0) {
                answerIndex = (GameState.random.nextInt() & Integer.MAX_VALUE)
                        % (4 - 0) + 0;
            }
        }

        // Levels below 34 always use texts[210] unflipped; later levels pick either label with
        // equal chance.
        if (lvl < 34) {
            flipped = false;
            label = GameState.texts[210];
        } else {
            int pickFlip = (GameState.random.nextInt() & Integer.MAX_VALUE)
                    % (2 - 0) + 0;
            if (pickFlip == 0) {
                flipped = false;
                label = GameState.texts[210];
            } else {
                flipped = true;
                label = GameState.texts[211];
            }
        }

        // Each slot gets a start point and a step of 10 on one axis: slot 0 moves toward smaller
        // x, slot 2 toward larger x, slot 1 toward smaller y and slot 3 toward larger y.
        originX[0] = 290;
        originX[1] = GameState.screenMetrics[2];
        originX[2] = -50;
        originX[3] = GameState.screenMetrics[2];
        originY[0] = GameState.screenMetrics[3];
        originY[1] = 370;
        originY[2] = GameState.screenMetrics[3];
        originY[3] = -50;

        deltaX[0] = -10;
        deltaX[1] = 0;
        deltaX[2] = 10;
        deltaX[3] = 0;
        accelX[0] = -10;
        accelX[1] = 0;
        accelX[2] = 10;
        accelX[3] = 0;
        deltaY[0] = 0;
        deltaY[1] = -10;
        deltaY[2] = 0;
        deltaY[3] = 10;
        accelY[0] = 0;
        accelY[1] = -10;
        accelY[2] = 0;
        accelY[3] = 10;

        // Both spacing bounds must be set before buildLayout, which reads them through the split
        // helpers.
        maxStep = spans[lvl];
        minStep = minSteps[lvl];

        int[] order = {-1, -1, -1, -1};
        order[0] = digitA[lvl];
        order[1] = digitB[lvl];
        order[2] = digitC[lvl];
        order[3] = digitD[lvl];

        // The level's four operation kinds are shuffled, so the slot that gets each operation
        // varies from round to round.
        for (int k = 0; k < 4; k++) {
            int tmp = order[k];
            int pick = randomRange(0, 3);
            order[k] = order[pick];
            order[pick] = tmp;
        }

        maxValue = limits[lvl];
        boolean ok;

        // The whole layout is redrawn when two results match, since applyOperation can move a
        // value; for example, with maxValue at least 14, a 13 under op 3 becomes 14 and collides
        // with a 14 under op 0.
        do {
            ok = true;
            buildLayout(sprites0[lvl], limits[lvl], shapes[lvl]);

            for (int i = 0; i < 4; i++) {
                scores[i] = applyOperation(scores[i], order[i]);
                renderExpression(i);
            }

            for (int i = 0; i < 4; i++) {
                for (int j = i + 1; j < 4; j++) {
                    // break leaves only the inner loop, but ok is already false, so the round is
                    // retried.
                    if (scores[i] == scores[j]) {
                        ok = false;
                        break;
                    }
                }
            }
        } while (!ok);
    }
}
