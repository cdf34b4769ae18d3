/**
 * Holds the shared static state for two number-entry mini-games and drives each through a phase
 * entry point that is called with 0 to load, 1 to update, 2 to draw and 3 to release. Phase 0 has
 * to run before 1 or 2, because it fills the level tables and allocates the per-piece arrays that
 * later phases index without null checks. In the board game, updateBoardPhase moves Game.nextState
 * through intro, instructions, building a round, digit entry and a result screen. buildRound
 * tallies up to 16 pieces so that checkTypedDigits can compare the typed number with one tally.
 * buildGrid and checkDigitTimeout work the same way, except that the answer is the number of lit
 * cells.
 */
public final class Painter {

    public static String resourcePath = "/";
    static long tickCount = 0L;
    /**
     * Side length of one grid cell in pixels; buildGrid adds a 3-pixel gap between cells.
     */
    static final int CELL_SIZE               = 34;

    static byte[] levelBytes;
    static int counter;
    static int expectedAnswer = 0;
    static int offset;
    static boolean enabled;
    static int menuSelection = 0;
    static int frame = 0;
    static int timer;
    static int frameTimes;
    static byte[] dataA;
    static byte[] dataB;
    static byte[] dataC;
    static byte[] fontGfx;
    static boolean reachedEnd;
    static String answerText;
    static byte[] backgroundGfx;
    static byte[] dataH;
    static byte[] cursorGfx;
    static byte[] iconData;
    static int lastKey = -1;
    static byte[] keyTable0;
    static byte[] keyTable1;
    static byte[] keyTable2;
    static byte[] keyTable3;
    static int[] keyTable4;
    static short[] keyTable5;
    /**
     * Indexed by a piece's value to choose the sprite frame that drawRound draws.
     */
    static final int[] pieceColorIds;
    /**
     * One row per piece type listing the values that type can take; buildRound draws pieceValue
     * uniformly from the row.
     */
    static final int[][] pieceShapes;
    /**
     * Indexed by a piece's column to choose its sprite palette; kind 7 pieces ignore it and use
     * palette 3.
     */
    static final int[] pieceFrames;
    static int targetType;
    static int pieceTotal;
    static int[] typeCounts;
    static int[] valueCounts;
    static int[] rowCounts;
    static int[] kindCounts;
    static int[] pieceValue;
    static int[] pieceType;
    static int[] pieceColumn;
    static int[] pieceKind;
    static int[] pieceX;
    static int[] pieceY;
    static boolean[] pieceVisible;
    /**
     * Per-piece value passed to drawFrame after the position; kinds 4 and 6 change it in
     * drawRound, and every other kind keeps 0.
     */
    static int[] canvas;
    static boolean[] pieceDirUp;
    static byte[] levelPieceCounts;
    static byte[] levelColumns;
    static byte[] levelTargetType;
    static byte[] elapsedTicks;
    static byte[] levelFlagsB;
    static byte[] levelFlagsC;
    static byte[] levelFlagsD;
    static byte[] levelFlagsE;
    static byte[] levelFlagsF;
    static byte[] levelFlagsG;
    static byte[] levelFlagsH;
    static byte[] levelFlagsI;
    static byte[] levelFlagsJ;
    static int animationFrame;
    /**
     * Counts update ticks since the last setRoundState, which sets it to -1 so that the next
     * update's increment starts the new state at 0.
     */
    static int roundTicks;
    /**
     * The tally the player has to type in the board game, set by buildRound for the chosen target
     * category.
     */
    static int expectedValue;
    static String promptText;
    /**
     * One 4-bit mask per board row; bit x set means cell (x, row) already holds a piece this
     * round.
     */
    static int[] usedSlots;
    static String inputBuffer;
    /**
     * Rises from 0 to blinkLimit and falls back, reversing at each end, so it traces a triangle
     * wave that drawRound uses as a vertical bob.
     */
    static int blinkPhase;
    static int blinkLimit;
    static boolean blinkOn;
    static byte[] itemCountPerRound;
    static byte[] gridWidthArr;
    static byte[] gridHeightArr;
    static short[] gridStyles;
    static int boardX;
    static int boardY;
    static int itemCount;
    static int cellCount2;
    static int columns;
    static int gridRows;
    static int gridStyle;
    static int litCount;
    static int inputCounter;
    static int blinkDelay;
    /**
     * One row per item and one entry per grid cell; 1 marks a lit cell, and litCount holds the
     * total of all entries.
     */
    static int[][] cellStates;
    static String displayText;
    /**
     * Time in milliseconds of the last digit accepted by checkDigitTimeout; each new digit
     * restarts the half-second wait.
     */
    static long lastInputTime;

    // Phase 0 loads the level data, 1 updates, 2 draws and 3 releases the data.
    final public static void processPhase(int key) {
        if (key == 0) {
            Game.flags = new int[120];
            short[] rawShorts = null;
            try {
                // Reads consecutive slices of levels.dat by byte offset; the shorts slices take
                // two bytes per entry, which is why the last two offsets are 196 apart.
                Painter.levelBytes = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 0, 98);
                Painter.keyTable0 = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 98, 98);
                Painter.keyTable1 = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 196, 98);
                Painter.keyTable2 = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 294, 98);
                Painter.keyTable3 = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 392, 98);
                rawShorts = ResourceReader.readShorts(Painter.resourcePath + "levels.dat", 490, 98);
                Painter.keyTable5 = ResourceReader.readShorts(Painter.resourcePath + "levels.dat", 686, 98);
            }
            catch (Exception ex) {}
            Painter.keyTable4 = new int[rawShorts.length];
            for (int k = 0; k < rawShorts.length; ++k) {
                // Moves each short into the upper 16 bits, so 3 becomes 196608 and -1 becomes
                // -65536.
                Painter.keyTable4[k] = (int)rawShorts[k] << 16;
            }
            BitmapFont.clearCache();
            Game.prepareScreen();
            Game.flags[0] = 0;
            Game.setSoftKeys(2, 0);
            // Starts the pause timer at or above the 1500 limit used in state 1; a pause request
            // resets it to 0 before pausing.
            Game.flags[1] = 3999;
        }
        if (key == 1) {
            // Counts update calls for the whole game, and nothing in this code resets it.
            ++Painter.tickCount;
            // The state requested last tick takes effect here, so any change made below is seen on
            // the next update.
            Game.currentState = Game.nextState;
            if (Game.currentState != 1) {
                // Pausing is checked only outside state 1 and forces both current and next state
                // to 1 at once, so the switch below already runs the pause branch this tick.
                if (Game.pauseRequested(true)) {
                    Game.nextState = 1;
                    Game.currentState = 1;
                    Game.flags[1] = 0;
                    Game.setPointer(-5, -5);
                    Game.onPause();
                }
                Game.updateInput();
            }
            switch (Game.currentState) {
                case 0: {
                    if (Game.introDone()) {
                        Game.nextState = 2;
                        break;
                    }
                    break;
                }
                case 1: {
                    final int[] flags = Game.flags;
                    final int n = 1;
                    // Accumulates frame time while paused; the pause ends after 1500 accumulated
                    // units or as soon as any key or soft key is pressed.
                    flags[n] += Game.frameTime;
                    if (Game.flags[1] < 1500) {
                        if ((Game.keysPressed | Game.softKeysPressed) == 0x0) {
                            break;
                        }
                    }
                    Game.resume();
                    break;
                }
                case 2: {
                    if (Game.instructionsDone()) {
                        Game.nextState = 3;
                        break;
                    }
                    break;
                }
                case 3: {
                    generateLevel();
                    placeTargets();
                    Game.roundTimer = 0;
                    Game.nextState = 4;
                    // -1 marks that no answer has been given for the new round yet.
                    Painter.expectedAnswer = -1;
                    Painter.lastKey = -1;
                    break;
                }
                case 4: {
                    updateTargets();
                    break;
                }
                case 5:
                case 6: {
                    updateTargets();
                    if (Game.resultDone()) {
                        Game.nextState = 3;
                        break;
                    }
                    break;
                }
            }
        }
        if (key == 2) {
            Game.drawTitle(Game.graphics, Game.texts[9]);
            Game.drawBackground();
            // Any state other than 0, 1 and 2 draws the scene, and states 5 and 6 then add the
            // result overlay below.
            if (Game.currentState != 2 && Game.currentState != 1 && Game.currentState != 0 || Game.currentState == 5 || Game.currentState == 6) {
                drawScene();
            }
            else if (Game.currentState == 1) {
                // In pause the scene is drawn first so that the pause screen appears over it.
                drawScene();
                Game.drawPause();
            }
            else if (Game.currentState == 0) {
                Game.drawIntro(false);
            }
            else {
                Game.drawInstructions(Game.instructionPage);
            }
            if (Game.currentState == 5) {
                Game.drawResult(true);
            }
            else if (Game.currentState == 6) {
                Game.drawResult(false);
            }
            // Soft keys are drawn in every state except the intro.
            if (Game.currentState > 0) {
               Game.drawSoftKeys();
            }
        }
        if (key == 3) {
            Painter.levelBytes = null;
            Painter.keyTable0 = null;
            Painter.keyTable1 = null;
            Painter.keyTable3 = null;
            Painter.keyTable4 = null;
            Painter.keyTable5 = null;
            BitmapFont.clearCache();
        }
    }

    /**
     * Maps the lowest set bit among the low ten bits of Game.keysPressed to a digit, so bit 0x1
     * gives "0" and 0x200 gives "9", and returns "" when none is set; if two digit keys share a
     * tick, the lower digit wins.
     */
    final static String currentBitDigit() {
        if ((Game.keysPressed & 0x1) != 0x0) {
            return "0";
        }
        if ((Game.keysPressed & 0x2) != 0x0) {
            return "1";
        }
        if ((Game.keysPressed & 0x4) != 0x0) {
            return "2";
        }
        if ((Game.keysPressed & 0x8) != 0x0) {
            return "3";
        }
        if ((Game.keysPressed & 0x10) != 0x0) {
            return "4";
        }
        if ((Game.keysPressed & 0x20) != 0x0) {
            return "5";
        }
        if ((Game.keysPressed & 0x40) != 0x0) {
            return "6";
        }
        if ((Game.keysPressed & 0x80) != 0x0) {
            return "7";
        }
        if ((Game.keysPressed & 0x100) != 0x0) {
            return "8";
        }
        if ((Game.keysPressed & 0x200) != 0x0) {
            return "9";
        }
        return "";
    }

    final static void setRoundState(int state) {
        Game.nextState = state;
        // -1 rather than 0 because the update phase increments roundTicks right after adopting the
        // new state, so the first tick of that state sees 0.
        Painter.roundTicks = -1;
    }

    /**
     * Runs in state 9 each tick, appending at most one digit and deciding as early as the typed
     * prefix allows.
     */
    final static void checkTypedDigits() {
    	if ((Game.keysPressed & 0x3FF) != 0) {
    	    
			Painter.inputBuffer += currentBitDigit();
						
			// Always parseable, because at least one digit bit is set, so currentBitDigit returned
			// a digit.
			int bufferValue = Integer.parseInt(Painter.inputBuffer);
			
			if (bufferValue == Painter.expectedValue) {
				Game.setResult(true);
				setRoundState(7);
			} else if((bufferValue < 10 && Painter.expectedValue < 10) || (bufferValue < 10 && Painter.expectedValue > 10 && Painter.expectedValue/10 != bufferValue) || (bufferValue >= 10 && Painter.expectedValue >= 10)) {
				Game.setResult(false);
				setRoundState(8);
				
			}			
    	}
    	
    }

    /**
     * Needs the arrays allocated in updateBoardPhase phase 0; after phase 3 nulls them, this
     * method would throw.
     */
    final static void resetRound() {
        for (int i = 0; i < 3; ++i) {
            Painter.typeCounts[i] = 0;
        }
        for (int i = 0; i < 16; ++i) {
            Painter.valueCounts[i] = 0;
        }
        for (int i = 0; i < 4; ++i) {
            Painter.rowCounts[i] = 0;
        }
        for (int i = 0; i < 8; ++i) {
            Painter.kindCounts[i] = 0;
        }
        for (int i = 0; i < 16; ++i) {
            Painter.pieceValue[i] = -1;
            Painter.pieceType[i] = -1;
            Painter.pieceColumn[i] = -1;
            Painter.pieceKind[i] = -1;
            Painter.pieceX[i] = -1;
            Painter.pieceY[i] = -1;
            Painter.pieceVisible[i] = false;
            Painter.canvas[i] = -1;
            Painter.pieceDirUp[i] = true;
        }
        for (int i = 0; i < 3; ++i) {
            Painter.typeCounts[i] = 0;
        }
        for (int i = 0; i < 16; ++i) {
            Painter.valueCounts[i] = 0;
        }
        for (int i = 0; i < 4; ++i) {
            Painter.rowCounts[i] = 0;
        }
        for (int i = 0; i < 8; ++i) {
            Painter.kindCounts[i] = 0;
        }
        for (int i = 0; i < 4; ++i) {
            // Clearing the row masks frees all 16 board cells for buildRound's placement loop.
            Painter.usedSlots[i] = 0;
        }
        // -1 matches no case of buildRound's target switch.
        Painter.targetType = -1;
        Painter.pieceTotal = 0;
        Painter.promptText = "";
    }

    final static void buildRound() {
    	Game.roundTimer = 0;
        resetRound();
        // The level table stores target types from 1, so subtracting one gives the 0 to 3 used by
        // the switch below; any other stored value selects no target and leaves the previous
        // expectedValue.
        Painter.targetType = Painter.levelTargetType[Game.level];
        --Painter.targetType;
        Painter.pieceTotal = Painter.levelPieceCounts[Game.level];
        // pieceTotal must be at most 16, the number of board cells, or the free-cell search never
        // finds a cell for the extra piece.
        for (int i = 0; i < Painter.pieceTotal; ++i) {
            int slotX;
            int slotY;
            // pick a free cell of the 4x4 board
            do {
                // Masking with Integer.MAX_VALUE clears the sign bit so that the modulo is never
                // negative; the result is 0 to 3.
                slotX = (Game.random.nextInt() & Integer.MAX_VALUE) % 4 + 0;
                slotY = (Game.random.nextInt() & Integer.MAX_VALUE) % 4 + 0;
            } while ((Painter.usedSlots[slotY] & 1 << slotX) != 0x0);
            final int[] usedSlots = Painter.usedSlots;
            final int n = slotY;
            usedSlots[n] |= 1 << slotX;
            do {
                Painter.pieceType[i] = (Game.random.nextInt() & Integer.MAX_VALUE) % 3 + 0;
            } while ((Painter.pieceType[i] != 0 && Painter.pieceType[i] != 1) || (Painter.pieceType[i] == 0 && Painter.elapsedTicks[Game.level] == 0) || (Painter.pieceType[i] == 1 && Painter.levelFlagsB[Game.level] == 0) || (Painter.pieceType[i] == 2 && Painter.levelFlagsC[Game.level] == 0));
            Painter.pieceValue[i] = Painter.pieceShapes[Painter.pieceType[i]][(Game.random.nextInt() & Integer.MAX_VALUE) % (Painter.pieceShapes[Painter.pieceType[i]].length - 1 - 0 + 1) + 0];
            // Picks a column from 0 to levelColumns-1; the value must be 1 to 4 because the result
            // indexes rowCounts, which has four entries.
            Painter.pieceColumn[i] = (Game.random.nextInt() & Integer.MAX_VALUE) % (Painter.levelColumns[Game.level] - 1 - 0 + 1) + 0;
            do {
                Painter.pieceKind[i] = (Game.random.nextInt() & Integer.MAX_VALUE) % 8 + 0;
            } while ((Painter.pieceKind[i] == 3 && slotY == 3) || (Painter.pieceKind[i] == 6 && Painter.levelFlagsD[Game.level] == 0) || (Painter.pieceKind[i] == 1 && Painter.levelFlagsE[Game.level] == 0) || (Painter.pieceKind[i] == 2 && Painter.levelFlagsF[Game.level] == 0) || (Painter.pieceKind[i] == 3 && Painter.levelFlagsG[Game.level] == 0) || (Painter.pieceKind[i] == 4 && Painter.levelFlagsI[Game.level] == 0) || (Painter.pieceKind[i] == 5 && Painter.levelFlagsJ[Game.level] == 0) || (Painter.pieceKind[i] == 7 && Painter.levelFlagsH[Game.level] == 0));
            // Cells are 50 pixels apart starting at (20, 27), so cell (3, 3) lands at (170, 177).
            Painter.pieceX[i] = 20 + 50 * slotX;
            Painter.pieceY[i] = 27 + 50 * slotY;
            Painter.pieceVisible[i] = true;
            Painter.canvas[i] = 0;
            Painter.pieceDirUp[i] = true;
            final int[] typeCounts = Painter.typeCounts;
            final int n2 = Painter.pieceType[i];
            ++typeCounts[n2];
            final int[] valueCounts = Painter.valueCounts;
            final int n3 = Painter.pieceValue[i];
            ++valueCounts[n3];
            // Kind 7 pieces are left out of the column tally, matching their drawing with a fixed
            // palette instead of the column palette.
            if (Painter.pieceKind[i] != 7) {
                final int[] rowCounts = Painter.rowCounts;
                final int n4 = Painter.pieceColumn[i];
                ++rowCounts[n4];
            }
            final int[] kindCounts = Painter.kindCounts;
            final int n5 = Painter.pieceKind[i];
            ++kindCounts[n5];
            // Kinds 5, 6 and 7 count twice, under their own kind and under kind 0, so the kind 0
            // tally covers them as well as plain pieces.
            if (Painter.pieceKind[i] == 5 || Painter.pieceKind[i] == 6 || Painter.pieceKind[i] == 7) {
                final int[] kindCounts2 = Painter.kindCounts;
                final int n6 = 0;
                ++kindCounts2[n6];
            }
        }
        // Each case retries random indices until it finds a nonzero tally in that category, then
        // uses that index to choose the prompt text and the expected count; this requires at least
        // one piece counted in that category.
        switch (Painter.targetType) {
            case 0: {
                int n2;
                do {
                    n2 = (Game.random.nextInt() & Integer.MAX_VALUE) % 3 + 0;
                } while (Painter.typeCounts[n2] <= 0);
                Painter.promptText = Game.texts[275 + n2];
                Painter.expectedValue = Painter.typeCounts[n2];
                break;
            }
            case 1: {
                int n3;
                do {
                    n3 = (Game.random.nextInt() & Integer.MAX_VALUE) % 16 + 0;
                } while (Painter.valueCounts[n3] <= 0);
                Painter.promptText = Game.texts[256 + n3];
                Painter.expectedValue = Painter.valueCounts[n3];
                break;
            }
            case 2: {
                int n4;
                do {
                    n4 = (Game.random.nextInt() & Integer.MAX_VALUE) % 4 + 0;
                } while (Painter.rowCounts[n4] <= 0);
                Painter.promptText = Game.texts[272 + n4];
                Painter.expectedValue = Painter.rowCounts[n4];
                break;
            }
            case 3: {
                int n5;
                do {
                    n5 = (Game.random.nextInt() & Integer.MAX_VALUE) % 8 + 0;
                } while (Painter.kindCounts[n5] <= 0);
                Painter.promptText = Game.texts[278 + n5];
                Painter.expectedValue = Painter.kindCounts[n5];
                break;
            }
        }
        Painter.inputBuffer = "";
    }

    /**
     * Called once per draw tick, so it both advances the piece motion and blink animations and
     * renders them; drawing more often would speed up the motion.
     */
    final static void drawRound() {
        int yoffs = 0;
        int stateFrame = 0;
        // Walks blinkPhase up to blinkLimit and back down to 0, flipping direction at each end.
        if (!Painter.blinkOn) {
            if (Painter.blinkPhase < Painter.blinkLimit) {
                ++Painter.blinkPhase;
            }
            else {
                Painter.blinkOn = !Painter.blinkOn;
            }
        }
        else if (Painter.blinkPhase > 0) {
            --Painter.blinkPhase;
        }
        else {
            Painter.blinkOn = !Painter.blinkOn;
        }
        for (int i = 0; i < Painter.pieceTotal; ++i) {
            int xdir;
            int ydir;
            // One flag reverses both axes, which works because a piece moves along only one axis.
            if (Painter.pieceDirUp[i]) {
                xdir = 1;
                ydir = 1;
            }
            else {
                xdir = -1;
                ydir = -1;
            }
            // Kind 5 blinks, toggling visibility on every third tick, so it is hidden for three
            // ticks and then shown for three.
            if (Painter.pieceKind[i] == 5 && Painter.roundTicks % 3 == 0) {
                Painter.pieceVisible[i] = !Painter.pieceVisible[i];
            }
            else if (Painter.pieceKind[i] == 1 || Painter.pieceKind[i] == 3) {
                final int[] pieceX = Painter.pieceX;
                final int n = i;
                pieceX[n] += xdir;
                // Bounces horizontally inside the 240-pixel width, with 50 being the piece size.
                if (Painter.pieceX[i] < 0 || Painter.pieceX[i] + 50 > 240) {
                    Painter.pieceDirUp[i] = !Painter.pieceDirUp[i];
                }
            }
            else if (Painter.pieceKind[i] == 2) {
                final int[] pieceY = Painter.pieceY;
                final int n2 = i;
                pieceY[n2] += ydir;
                // Bounces vertically between the top of the board at 27 and a bottom edge at 228.
                if (Painter.pieceY[i] + 50 > 228 || Painter.pieceY[i] < 27) {
                    Painter.pieceDirUp[i] = !Painter.pieceDirUp[i];
                }
            }
            else if (Painter.pieceKind[i] == 6) {
                Painter.canvas[i] = 4;
            }
            else if (Painter.pieceKind[i] == 4 && Painter.roundTicks % 5 == 0) {
                // Kind 4 steps through 0, 4, 3 and 7 every fifth tick, and any other value stays
                // as it is.
                switch (Painter.canvas[i]) {
                    case 0: {
                        Painter.canvas[i] = 4;
                        break;
                    }
                    case 4: {
                        Painter.canvas[i] = 3;
                        break;
                    }
                    case 3: {
                        Painter.canvas[i] = 7;
                        break;
                    }
                    case 7: {
                        Painter.canvas[i] = 0;
                        break;
                    }
                }
            }
            int buttonOffset = 0;
            if (Painter.pieceKind[i] == 3) {
                // Kind 3 pieces bob vertically by the blink phase as well as moving sideways.
                buttonOffset = Painter.blinkPhase;
            }
            if (Painter.pieceVisible[i]) {
                if (Painter.pieceKind[i] == 7) {
                    Game.sprites[0].setPalette(3);
                }
                else {
                    Game.sprites[0].setPalette(Painter.pieceFrames[Painter.pieceColumn[i]]);
                }
                // Piece positions are top-left corners, and adding 25 gives the centre of the
                // 50-pixel cell for drawFrame.
                Game.sprites[0].drawFrame(Game.graphics, Painter.pieceColorIds[Painter.pieceValue[i]], Painter.pieceX[i] + 25, Painter.pieceY[i] + 25 + buttonOffset - yoffs, Painter.canvas[i], 0, 0);
            }
        }
        drawSlot(0, 266, 240, false, false, false);
        Game.fonts[0].setPalette(6);
        drawTextAt(Painter.promptText, 237, 3 * (9 + Game.fonts[0].lineHeight) - 10 + yoffs);
        Game.graphics.setColor(0);
        Game.graphics.fillRect(94, 271, 52, 31);
        Game.fonts[7].setPalette(3);
        Game.fonts[7].drawString(Game.graphics, Painter.inputBuffer, 120, 279, 17);
        // blinking cursor after the typed digits
        if ((Painter.roundTicks & 0x3) < 2 && (stateFrame = Painter.inputBuffer.length()) < 2) {
            Game.fonts[7].measure(Painter.inputBuffer);
            // Starts at the left edge of the centred text, then moves past the typed digit: 8
            // pixels for a "1" and 14 for any other digit, or 5 pixels left of centre when nothing
            // is typed.
            int n5 = 120 - BitmapFont.measuredWidth / 2;
            if (Painter.inputBuffer.length() == 0) {
                // Shifts the empty-buffer cursor left so that the 14-pixel underline sits centred
                // under the first digit's position.
                n5 -= 5;
            }
            else {
                for (int k = 0; k < Painter.inputBuffer.length(); ++k) {
                    if (Painter.inputBuffer.substring(k, 1).compareTo("1") == 0) {
                        n5 += 8;
                    }
                    else {
                        n5 += 14;
                    }
                }
            }
            // 16777215 is 0xFFFFFF, white in RGB.
            Game.graphics.setColor(16777215);
            Game.graphics.drawLine(n5, 298, n5 + 14, 298);
        }
    }

    // Phase 0 loads the level data, 1 updates, 2 draws and 3 releases the data.
    public static final void updateBoardPhase(int key) {
        
        if (key == 0) {
            Game.flags = new int[3];
            Game.prepareScreen();
            try {
                // Each slice holds 100 bytes, one per level, and is indexed by Game.level, so
                // level must stay below 100.
                Painter.levelPieceCounts = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 9789, 100);
                Painter.levelColumns = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 9889, 100);
                Painter.levelTargetType = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 9989, 100);
                Painter.elapsedTicks = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 10089, 100);
                Painter.levelFlagsB = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 10189, 100);
                ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 10289, 100);
                ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 10389, 100);
                Painter.levelFlagsC = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 10489, 100);
                Painter.levelFlagsD = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 10589, 100);
                Painter.levelFlagsE = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 10689, 100);
                Painter.levelFlagsF = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 10789, 100);
                Painter.levelFlagsG = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 10889, 100);
                Painter.levelFlagsH = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 10989, 100);
                Painter.levelFlagsI = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 11089, 100);
                Painter.levelFlagsJ = ResourceReader.readBytes(Painter.resourcePath + "levels.dat", 11189, 100);
            }
            catch (Exception ex) {}
            Game.flags[0] = 0;
            Painter.typeCounts = new int[3];
            Painter.valueCounts = new int[16];
            Painter.rowCounts = new int[4];
            Painter.kindCounts = new int[8];
            Painter.pieceValue = new int[16];
            Painter.pieceType = new int[16];
            Painter.pieceColumn = new int[16];
            Painter.pieceKind = new int[16];
            Painter.pieceX = new int[16];
            Painter.pieceY = new int[16];
            Painter.pieceVisible = new boolean[16];
            Painter.canvas = new int[16];
            Painter.pieceDirUp = new boolean[16];
            Painter.usedSlots = new int[4];
            Game.setSoftKeys(2, 0);
            Game.flags[2] = 3999;
        }
        if (key == 1) {
            Game.currentState = Game.nextState;
            // Incremented after the state switch, so it pairs with the -1 reset in setRoundState.
            ++Painter.roundTicks;
            if (Game.currentState != 1) {
                if (Game.pauseRequested(true)) {
                    Game.nextState = 1;
                    Game.currentState = 1;
                    Game.flags[2] = 0;
                    Game.setPointer(-5, -5);
                    Game.onPause();
                }
                Game.updateInput();
            }
            switch (Game.currentState) {
                case 0: {
                    if (Game.introDone()) {
                        setRoundState(2);
                        break;
                    }
                    break;
                }
                case 1: {
                    final int[] flags = Game.flags;
                    final int n = 2;
                    flags[n] += Game.frameTime;
                    if (Game.flags[2] < 1500) {
                        if ((Game.keysPressed | Game.softKeysPressed) == 0x0) {
                            break;
                        }
                    }
                    Game.resume();
                    break;
                }
                case 2: {
                    if (Game.instructionsDone()) {
                        setRoundState(3);
                        break;
                    }
                    break;
                }
                case 3: {
                    // Scales the level to 0 to 8 using integer division, for example level 50
                    // gives 450/100 = 4.
                    Game.flags[1] = Game.level * 9 / 100;
                    buildRound();
                    setRoundState(4);
                    break;
                }
                case 4: {
                    // State 4 lasts one tick before digit entry starts in state 9, which gives
                    // roundTicks a fresh 0 at the start of entry.
                    setRoundState(9);
                    break;
                }
                case 7:
                case 8: {
                    if (Game.resultDone()) {
                        setRoundState(3);
                        break;
                    }
                    break;
                }
                case 9: {
                    // Stays in state 9 until checkTypedDigits moves to result state 7 or 8, which
                    // then loops back to state 3 for a new round.
                    checkTypedDigits();
                    break;
                }
            }
        }
        if (key == 2) {
            Game.drawTitle(Game.graphics, Game.texts[10]);
            Game.drawBackground();
            // Every state other than 0, 1 and 2 draws the board, and states 7 and 8 add the result
            // overlay below.
            if (Game.currentState != 2 && Game.currentState != 1 && Game.currentState != 0 || Game.currentState == 7 || Game.currentState == 8) {
                // Advances the shared animation frame on every third tick of the current state.
                if (Painter.roundTicks % 3 == 0) {
                    ++Painter.animationFrame;
                }
                drawRound();
            }
            else if (Game.currentState == 1) {
                // Unlike processPhase, the paused screen here does not draw the board underneath
                // it.
                Game.drawPause();
            }
            else if (Game.currentState == 0) {
                Game.drawIntro(false);
            }
            else {
                Game.drawInstructions(Game.instructionPage);
            }
            if (Game.currentState == 7) {
                Game.drawResult(true);
            }
            else if (Game.currentState == 8) {
                Game.drawResult(false);
            }
            if (Game.currentState > 0) {
               Game.drawSoftKeys();
            }
        }
        if (key == 3) {
            Painter.typeCounts = null;
            Painter.valueCounts = null;
            Painter.rowCounts = null;
            Painter.kindCounts = null;
            Painter.pieceValue = null;
            Painter.pieceType = null;
            Painter.pieceColumn = null;
            Painter.pieceKind = null;
            Painter.pieceX = null;
            Painter.pieceY = null;
            Painter.pieceVisible = null;
            Painter.canvas = null;
            Painter.pieceDirUp = null;
            Painter.levelPieceCounts = null;
            Painter.levelColumns = null;
            Painter.levelTargetType = null;
            Painter.elapsedTicks = null;
            Painter.levelFlagsB = null;
            Painter.levelFlagsC = null;
            Painter.levelFlagsD = null;
            Painter.levelFlagsE = null;
            Painter.levelFlagsF = null;
            Painter.levelFlagsG = null;
            Painter.levelFlagsH = null;
            Painter.levelFlagsI = null;
            Painter.levelFlagsJ = null;
            BitmapFont.clearCache();
        }
    }

    final static void setInputState(int state) {
        Game.nextState = state;
        // Like setRoundState, -1 lets an increment of blinkDelay start the new state at 0.
        Painter.blinkDelay = -1;
    }

    /**
     * Same mapping as currentBitDigit: the lowest set digit bit in the low ten bits of
     * Game.keysPressed gives its digit, or "" when none is set.
     */
    final static String currentDigitBits() {
        if ((Game.keysPressed & 0x1) != 0x0) {
            return "0";
        }
        if ((Game.keysPressed & 0x2) != 0x0) {
            return "1";
        }
        if ((Game.keysPressed & 0x4) != 0x0) {
            return "2";
        }
        if ((Game.keysPressed & 0x8) != 0x0) {
            return "3";
        }
        if ((Game.keysPressed & 0x10) != 0x0) {
            return "4";
        }
        if ((Game.keysPressed & 0x20) != 0x0) {
            return "5";
        }
        if ((Game.keysPressed & 0x40) != 0x0) {
            return "6";
        }
        if ((Game.keysPressed & 0x80) != 0x0) {
            return "7";
        }
        if ((Game.keysPressed & 0x100) != 0x0) {
            return "8";
        }
        if ((Game.keysPressed & 0x200) != 0x0) {
            return "9";
        }
        return "";
    }

    // The typed number is checked once no digit has come for half a second.
    final static void checkDigitTimeout() {
    	if ((Game.keysPressed & 0x3FF) != 0) {
    	    // Accepts at most two digits, so answers range from 0 to 99, and a third key press is
    	    // ignored without restarting the timer.
    	    if(Painter.displayText.length() < 2) {
        	    Painter.displayText += currentDigitBits();
    		    Painter.lastInputTime = System.currentTimeMillis();
    	    }
    	    
    	}
    	
    	System.out.println("m_lastInputTimeIlluminate: "+ Painter.lastInputTime);
    	System.out.println("diff: "+ (System.currentTimeMillis() - Painter.lastInputTime));
    	// The answer is judged only after 500 ms without a new digit; for example, typing 1 and
    	// then 2 within that time is read as 12, but a longer gap between them gives 1.
    	if((System.currentTimeMillis() - Painter.lastInputTime) > 500 && Painter.displayText.length() > 0) {
			int buttonCount = Integer.parseInt(Painter.displayText);
			
			if (buttonCount == Painter.litCount) {
				Game.setResult(true);
				// Result states are reached through setRoundState, so roundTicks also restarts at
				// 0 there.
				setRoundState(7);
			} else {
				Game.setResult(false);
				setRoundState(8);
				
			}
    	}
    }

    /**
     * On the first call cellStates is still null, so only the counters and text are reset; later
     * calls clear only entry 0 of each item's row, and buildGrid then replaces the whole array
     * anyway.
     */
    final static void resetInput() {
        Painter.blinkDelay = 0;
        Painter.displayText = "";
        Painter.inputCounter = 0;
        if (Painter.cellStates == null) {
        	return;
        }
        for (int i = 0; i < Painter.itemCount; ++i) {
            Painter.cellStates[i][0] = 0;
        }
    }

    /**
     * Reads the per-level grid size and item count, then fills the grid so that litCount is the
     * number the player has to type.
     */
    final static void buildGrid() {
        resetInput();
        Painter.columns = Painter.gridWidthArr[Game.level];
        Painter.gridRows = Painter.gridHeightArr[Game.level];
        Painter.gridStyle = Painter.gridStyles[Game.level];
        Painter.itemCount = Painter.itemCountPerRound[Game.level];
        Painter.cellCount2 = Painter.columns * Painter.gridRows;
        Painter.cellStates = new int[Painter.itemCount][Painter.cellCount2];
        // Picks a target from itemCount to 15; with itemCount 4 the modulo is 12, so values run
        // from 4 to 15. itemCount must be at most 15, because 16 makes the modulo divide by zero.
        int maxOnes = (Game.random.nextInt() & Integer.MAX_VALUE) % (15 - Painter.itemCount + 1) + Painter.itemCount;
        Painter.litCount = 0;
        for (int i = 0; i < Painter.itemCount; ++i) {
            // Each item starts with one lit cell, so litCount starts at itemCount, which never
            // exceeds maxOnes.
            Painter.cellStates[i][0] = 1;
            ++Painter.litCount;
        }
        for (int i = 0; i < Painter.itemCount; ++i) {
            for (int j = 1; j < Painter.cellCount2; ++j) {
                if (Painter.litCount == maxOnes) {
                    break;
                }
                // Lights the remaining cells on fair coin flips until the target is reached; if
                // the flips run out first, litCount ends below maxOnes, and litCount remains the
                // answer that is checked.
                if ((Game.random.nextInt() & Integer.MAX_VALUE) % 2 + 0 == 1) {
                    Painter.cellStates[i][j] = 1;
                    ++Painter.litCount;
                }
            }
            if (Painter.litCount == maxOnes) {
                break;
            }
        }
        // shuffle the cells of each item, then the items themselves
        for (int j = 0; j < Painter.itemCount; ++j) {
            // Swaps each cell with a random cell in the same row and then swaps the row with a
            // random row; this moves cells around but never changes how many are lit.
            for (int k = 0; k < Painter.cellCount2; ++k) {
                final int temp = Painter.cellStates[j][k];
                final int rnd = (Game.random.nextInt() & Integer.MAX_VALUE) % (Painter.cellCount2 - 1 - 0 + 1) + 0;
                Painter.cellStates[j][k] = Painter.cellStates[j][rnd];
                Painter.cellStates[j][rnd] = temp;
            }
            final int[] buffer = Painter.cellStates[j];
            final int rnd2 = (Game.random.nextInt() & Integer.MAX_VALUE) % (Painter.itemCount - 1 - 0 + 1) + 0;
            Painter.cellStates[j] = Painter.cellStates[rnd2];
            Painter.cellStates[rnd2] = buffer;
        }
        // Width is the cells plus 3-pixel gaps between them, so 3 columns give 3*34 + 2*3 = 108.
        int boardW = Painter.columns * CELL_SIZE + (Painter.columns - 1) * 3;
        int boardH = Painter.gridRows * CELL_SIZE + (Painter.gridRows - 1) * 3;
        // Centres the grid on (120, 132); with a width of 108, boardX is 120 - 54 = 66.
        Painter.boardX = 120 - boardW / 2;
        Painter.boardY = 132 - boardH / 2;
    }
}
