/**
 * Runs two mini-game screens, each driven by a phase argument: 0 allocates state and loads
 * per-level byte tables from levels.dat, 1 advances a state machine held in GameConfig.scNxTmp
 * (copied into GameConfig.energy each update), 2 draws the current state, and 3 releases the
 * arrays. runPhase2 is a ladder game: buildLevel lays out columns, rungs and a path for piece 0,
 * the player picks a column, and the piece then walks the path to decide win or loss. runScreen is
 * a sequence puzzle: generateAnswers builds rows of four symbol codes joined by operator codes,
 * hides one row, and offers choices of which exactly one matches. All state lives in static fields
 * shared between phases, so phase 0 must run before phases 1 and 2.
 */
public final class Painter {

	public static String pathSeparator = "/";
	static long frameCount = 0L;
	static byte[] dataBytes;
	static String text = "";
	static long timeValue = 0L;
	static int[] valueTable;
	static byte[] auxBytes;
	static int auxValue;
	static boolean auxFlag;
	static int[] intTable;
	static byte[] byteTable;
	static boolean flagValue;
	static byte[] byteBuffer;
	static short[] shortTable;
	static int stateValue;
	static byte[] packedData;

	/**
	 * Phase 0 must precede phases 1 and 2, which read the arrays allocated here; phase 3 nulls
	 * them again.
	 */
	public static final void runPhase2(int phase0) {
		if (phase0 == 0) {
			GameConfig.flags = new int[9];

			frameCount = 0L;
			GameConfig.resetGame();
			GameConfig.flags[0] = 0;
			GameConfig.startScreen(3, 0);
			GameConfig.flags[3] = 3999;
			columnX = new int[8];
			rungs = new boolean[8][30];
			segmentMoves = new int[31];
			try {
				// Each table is 98 bytes at its own offset in levels.dat; the first is the key
				// table searched with level + 1, and the other three supply the three buildLevel
				// arguments.
				ladderLevelKeys = ResourceReader.readBytes(pathSeparator + "levels.dat", 11289, 98);
				ladderColumnTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 11387, 98);
				ladderSegmentTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 11485, 98);
				ladderDensityTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 11583, 98);
				pieceX = new int[3];
				pieceRow = new int[3];
				pieceColumn = new int[3];
				piecePalette = new int[3];
			} catch (Exception e) {
				// Any exception in the block, not only a missing file, is reported with this
				// message.
				throw new RuntimeException("levels.dat not found");
			}
		}
		if (phase0 == 1) {
			frameCount += 1L;
			// energy is the state acted on this update; a write to scNxTmp below takes effect on
			// the next update unless energy is set with it.
			GameConfig.energy = GameConfig.scNxTmp;
			if (GameConfig.energy != 1) {
				// The timer runs in every state except 1, and its argument is true only in state
				// 8; when it returns true the screen jumps straight to state 1 with flags[3]
				// cleared.
				if (GameConfig.updateTimer(GameConfig.energy == 8)) {
					GameConfig.scNxTmp = 1;
					GameConfig.energy = 1;
					GameConfig.flags[3] = 0;
					GameConfig.setSwipe(-5, -5);
					GameConfig.finishTurn();
				}
				GameConfig.updateHold();
			}

			switch (GameConfig.energy) {
			case 0: {
				if (GameConfig.updateScreen()) {
					GameConfig.scNxTmp = 3;
				}
			} break;
			case 1: {
				// flags[3] accumulates frameDelta, so after a timeout state 1 waits until it
				// reaches 1500 or a key is pressed before calling hasCommands.
				GameConfig.flags[3] = (int)(GameConfig.flags[3] + GameConfig.frameDelta);
				if (GameConfig.flags[3] >= 1500 || (GameConfig.keysDown | GameConfig.keysRepeat) != 0) {
					GameConfig.hasCommands();
				}
			} break;
			case 3: {
				if (GameConfig.updateIntro()) GameConfig.scNxTmp = 4;
			} break;
			case 4: {
				// Integer arithmetic: level 50 gives 450 / 100 = 4.
				GameConfig.flags[2] = GameConfig.level * 9 / 100;
				byte n;
				// The column count is capped at 8 because columnX and rungs hold 8 columns.
				if ((n = interpolateByte((byte)(GameConfig.level + 1), ladderLevelKeys, ladderColumnTable)) > 8) n = 8;
				buildLevel(n, interpolateByte((byte)(GameConfig.level + 1), ladderLevelKeys, ladderSegmentTable), interpolateByte((byte)(GameConfig.level + 1), ladderLevelKeys, ladderDensityTable));
				GameConfig.scNxTmp = 8;
			} break;
			case 5: {
				// Three movement steps are taken per update.
				for (int n2 = 0; n2 < 3; n2++) {
					// buildLevel clears moveStarted, so the first step of each walk moves
					// moveState from the idle value 3 to walking.
					if (!moveStarted) {
						moveState = 0;
						moveStarted = true;
					}
					// move states: 0 = walk down the ladder, 1 = slide left, 2 = slide right
					switch (moveState) {
					case 0: {
						// The current segment has finished descending; the next segmentMoves entry
						// decides whether to cross a rung or stop.
						if (stepsLeft == 0) {
							// A zero entry ends the walk; moveState 3 has no case, so no further
							// steps happen.
							if (segmentMoves[segmentIndex] == 0) {
								moveState = 3;
								// chosenColumn is 1-based and pieceColumn is 0-based, so a match
								// means the walk ended under the column the player picked.
								if (chosenColumn != pieceColumn[0] + 1 && !winFlag) {
									GameConfig.sprites[0].playAnimation(3, true);
									GameConfig.scNxTmp = 7;
									GameConfig.advanceTurn(false);
								}
								else {
									GameConfig.sprites[0].playAnimation(5, true);
									GameConfig.scNxTmp = 6;
									GameConfig.advanceTurn(true);
								}
							}
							else {
								// The crossing direction comes from the previous segment's sign
								// kept in nextDirection. Example: segmentMoves {10, -10, 10, 0}
								// walks 10 rows, crosses right, walks 10, crosses left, walks 10,
								// then stops.
								stepsLeft = Math.abs(segmentMoves[segmentIndex]);
								moveState = nextDirection;
								if (moveState == 2) {
									// The column changes before the slide, so pieceX then chases
									// the new column's x.
									pieceColumn[0]++;
								}
								else {
									pieceColumn[0]--;
								}
								if (segmentMoves[segmentIndex] > 0) {
									nextDirection = 2;
								}
								else {
									nextDirection = 1;
								}
								segmentIndex++;
							}
						}
						else {
							stepsLeft--;
							pieceRow[0]++;
						}
					} break;
					case 1: {
						// Slides one x unit per step until pieceX reaches the new column, then the
						// next step resumes walking down.
						if (pieceX[0] > columnX[pieceColumn[0]]) {
							pieceX[0]--;
						}
						else {
							moveState = 0;
						}
					} break;
					case 2: {
						if (pieceX[0] < columnX[pieceColumn[0]]) {
							pieceX[0]++;
						}
						else {
							moveState = 0;
						}
					} break;
					}
				}
			} break;
			case 6:
			case 7: {
				// After the result flash a fresh level is built through state 4.
				if (GameConfig.updateFlash()) {
					GameConfig.scNxTmp = 4;
				}
			} break;
			case 8: {
				// buildLevel presets selectedIndex to the middle column.
				GameConfig.handleNavigation(0, columnCount);
				if ((GameConfig.keysDown & 0x40020) != 0) {
					// Stored 1-based; the walk starts only when it is positive.
					chosenColumn = GameConfig.selectedIndex + 1;
					if (chosenColumn > 0) {
						GameConfig.scNxTmp = 5;
						GameConfig.sprites[0].playAnimation(0, true);
					}
				}
			}
			}
		}
		if (phase0 == 2) {
			GameConfig.drawMessage(GameConfig.graphics, GameConfig.strings[0]);
			GameConfig.drawTimer();

			// States 0, 1 and 3 show full-screen views; every other state draws the board.
			if (GameConfig.energy == 3 ||
					GameConfig.energy == 1 ||
					GameConfig.energy == 0 && GameConfig.energy != 6 && GameConfig.energy != 7) {
				if (GameConfig.energy == 1) {
					GameConfig.drawSplash();
				}
				else if (GameConfig.energy == 0) {
					GameConfig.drawScreen(false);
				}
				else {
					GameConfig.drawNumberBox(GameConfig.introTimer);
				}
			}
			else {
				drawTextAt(prompt, 245, 18 + GameConfig.firstGroupSprites[0].lineSpacing + 6);
				// Piece markers are skipped while animation 5, set on a win, plays.
				if (GameConfig.sprites[0].getAnimation() != 5) {
					for (int n3 = 0; n3 < pieceCount; n3++) {
						GameConfig.sprites[0].drawPieces(GameConfig.graphics, 11, boardLeft + pieceX[n3] * 10 + 5, 39 + pieceRow[n3] * 6 + 3, 0, 0, 0);
					}
				}
				// animTimer counts draw calls; once it exceeds the current frame's delay,
				// animFrame steps and wraps at the frame count of animation 0.
				int frameDelay = GameConfig.sprites[1].getFrameDelay(0, animFrame);
				if (animTimer > frameDelay) {
					animTimer = 0;
					animFrame = (animFrame + 1) % GameConfig.sprites[1].getFrameCount(0);
				}
				animTimer++;
				for (int n4 = 1; n4 < 2; n4++) {
					// Column tiles cover all 30 rows, frame 0 on the top row and frame 1 below it,
					// at 10 pixels per x unit and 6 per row.
					for (int n5 = 0; n5 < 30; n5++) {
						for (int n6 = 0; n6 < columnCount; n6++) {
							if (n5 == 0) {
								tileFrame = 0;
							}
							else {
								tileFrame = 1;
							}
							GameConfig.sprites[1].drawFrameAt(GameConfig.graphics, tileFrame, animFrame, boardLeft + 10 * columnX[n6], 39 + 6 * n5, 0, 0, 0);
						}
					}
					// Rungs join column n7 to n7 + 1 and are drawn only for rows below 29; frames
					// 3 and 4 cap the ends and frame 2 fills between, so with columns 3 units
					// apart each rung is four tiles.
					for (int n7 = 0; n7 < columnCount - 1; n7++) {
						for (int n8 = 0; n8 < 29; n8++) {
							if (rungs[n7][n8]) {
								for (int n9 = columnX[n7]; n9 <= columnX[n7 + 1]; n9++) {
									tileFrame = 2;
									if (n9 == columnX[n7]) {
										tileFrame = 3;
									}
									else if (n9 == columnX[n7 + 1]) {
										tileFrame = 4;
									}
									GameConfig.sprites[1].drawFrameAt(GameConfig.graphics, tileFrame, animFrame, boardLeft + 10 * n9, 39 + 6 * n8, 0, 0, 0);
								}
							}
						}
					}
				}
				for (int n10 = 0; n10 < pieceCount; n10++) {
					GameConfig.sprites[0].setPalette(piecePalette[n10]);
					// Pieces are drawn after the board so they overlap it; the last argument is
					// true only for piece 0, the one that walks the path.
					GameConfig.sprites[0].drawAnimated(GameConfig.graphics, 0, boardLeft + pieceX[n10] * 10 + 5, 39 + pieceRow[n10] * 6 + 3, 0, 0, 0, n10 == 0);
				}
				drawMenu(false);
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
		if (phase0 == 3) {
			// Once released, phase 0 must run again before this screen updates or draws.
			columnX = null;
			rungs = null;
			segmentMoves = null;
			ladderLevelKeys = null;
			ladderColumnTable = null;
			ladderSegmentTable = null;
			ladderDensityTable = null;
			pieceX = null;
			pieceRow = null;
			pieceColumn = null;
			piecePalette = null;

			BitmapFont.unload();
		}
	}

	static int pieceCount;
	static int boardLeft;
	static int columnCount;
	static int[] columnX;
	static boolean[][] rungs;
	static int[] segmentMoves;
	static int[] pieceX;
	static int[] pieceRow;
	static int[] pieceColumn;
	static int[] piecePalette;
	static int segmentIndex;
	static int stepsLeft;
	static boolean moveStarted;
	static int moveState = 0;
	static int nextDirection = 0;
	static int chosenColumn;
	static int tileFrame;
	static int animTimer;
	static int animFrame;
	static byte[] ladderLevelKeys;
	static byte[] ladderColumnTable;
	static byte[] ladderSegmentTable;
	static byte[] ladderDensityTable;
	static boolean winFlag;
	static String prompt;


	/**
	 * Lays out count1 columns and split + 1 path segments for piece 0, records the path in
	 * segmentMoves with the rungs it crosses, and adds further rungs through isSafeCell; the
	 * layout is rebuilt while allColumnsOccupied rejects it.
	 */
	static final void buildLevel(int count1, int split, int count2) {
		GameConfig.holdTime = 0;
		// Three pieces in subMode 1, otherwise one, never more than the column count.
		if (GameConfig.subMode == 1) pieceCount = 3;
		else pieceCount = 1;
		if (count1 < pieceCount) pieceCount = count1;
		columnCount = count1;
		// Shift binds looser than subtraction, so this centres the board in 240 pixels: with 8
		// columns the width is 10 * 22 = 220 and boardLeft is (240 - 220) >> 1 = 10.
		boardLeft = 240 - 10 * (3 * (columnCount - 1) + 1) >> 1;

		configureMenu(boardLeft, 268, 22, 41, 8, 0, 65280, 3234923, 4622781, 12969983, 0, GameConfig.firstGroupSprites[0], 6, GameConfig.firstGroupSprites[0], 6, 2);

		for (int i = 0; i < columnCount; i++) {
			columnX[i] = 3 * i;
			// Menu labels are letters starting at A, one per column.
			addMenuItem(new StringBuffer().append("").append((char)(65 + i)).toString());

			for (int j = 0; j < 30; j++) {
				rungs[i][j] = false;
			}
		}
		// All 31 entries are cleared, so zeros after the last segment mark the end of the walk.
		for (int i = 0; i <= 30; i++) {
			segmentMoves[i] = 0;
		}

		segmentIndex = 0;
		stepsLeft = 0;
		moveState = 3;

		GameConfig.sprites[0].playAnimation(1, true);
		moveStarted = false;
		// Masking nextInt keeps it non-negative before the modulo, giving a palette in 0..2.
		piecePalette[0] = (GameConfig.rng.nextInt() & 0x7FFFFFFF) % 3 + 0;

		if (GameConfig.subMode == 1) {
			prompt = GameConfig.replaceFirst(GameConfig.strings[228], "%1", buildTagString(piecePalette[0]));
		}
		else {
			prompt = GameConfig.strings[227];
		}

		int taken = 0;
		for (int e = 0; e < pieceCount; e++) {
			piecePalette[e] = (piecePalette[0] + e) % 3;
			// Redraws until the column is not yet in the taken bitmask, so every piece starts on
			// its own column; the cap on pieceCount guarantees a free one.
			do {
				pieceColumn[e] = (GameConfig.rng.nextInt() & 0x7FFFFFFF) % (columnCount - 1 - 0 + 1) + 0;
			}
			while ((taken & (1 << pieceColumn[e])) != 0);
			taken |= 1 << pieceColumn[e];
			pieceX[e] = columnX[pieceColumn[e]];
		}
		int n4 = pieceColumn[0];
		int n5 = 0;
		int n6 = 0;
		int n7 = 0;
		// Rows per segment, e.g. split 2 gives 30 / 3 = 10; the last segment takes the remaining
		// rows and ends on row 29.
		int n8 = 30 / (split + 1);
		pieceRow[0] = 0;
		for (int n9 = 0; n9 <= split; n9++) {
			int n10 = n8;
			int n11 = pieceRow[0];
			if (n9 == split) {
				n10 = 30 - pieceRow[0];
				pieceRow[0] = 29;
			}
			else {
				pieceRow[0] += n10;
			}
			int mod;
			// mod is the segment length divided by count2 + 1, at least 1, and is passed to
			// isSafeCell.
			if ((mod = n10 / (count2 + 1)) == 0) {
				mod = 1;
			}
			// Crosses left never from column 0 and always from the last column; otherwise it does
			// so when a value built from several nextInt draws, in 0..28, is no greater than a
			// draw in 0..29.
			final boolean b = n4 != 0 && ((GameConfig.rng.nextInt() & 0x7FFFFFFF) % ((GameConfig.rng.nextInt() & 0x7FFFFFFF) % 10 + 10 - ((GameConfig.rng.nextInt() & 0x7FFFFFFF) % 10 + 0) + 1) + ((GameConfig.rng.nextInt() & 0x7FFFFFFF) % 10 + 0) <= (GameConfig.rng.nextInt() & 0x7FFFFFFF) % 30 + 0 || n4 >= columnCount - 1);
			if (b) {
				if (n4 <= 0) {
					throw new RuntimeException("WTF?");
				}
				// A negative length marks a left crossing; its rung, between columns n4 - 1 and
				// n4, lies on the segment's last row.
				segmentMoves[n9] = -n10;
				rungs[n4 - 1][pieceRow[0]] = true;
				// Extra rungs go only in the rows this segment spans and only where isSafeCell
				// accepts them.
				for (int n12 = 0; n12 < n4 - 1; n12++) {
					for (int n13 = n11 + 1; n13 <= pieceRow[0]; n13++) {
						if (n13 == pieceRow[0]) {
							if (n12 < n4 - 2 && isSafeCell(n12, n13, mod)) {
								rungs[n12][n13] = true;
							}
						}
						else if (isSafeCell(n12, n13, mod)) {
							rungs[n12][n13] = true;
						}
					}
				}
				for (int n14 = n4 + 1; n14 < columnCount; n14++) {
					for (int n15 = n11 + 1; n15 <= pieceRow[0]; n15++) {
						if (isSafeCell(n14, n15, mod)) {
							rungs[n14][n15] = true;
						}
					}
				}
				n4--;
			}
			else {
				// A positive length marks a right crossing via the rung between n4 and n4 + 1.
				segmentMoves[n9] = n10;
				rungs[n4][pieceRow[0]] = true;
				for (int n16 = 0; n16 < n4 - 1; n16++) {
					for (int n17 = n11 + 1; n17 <= pieceRow[0]; n17++) {
						if (isSafeCell(n16, n17, mod)) {
							rungs[n16][n17] = true;
						}
					}
				}
				for (int n18 = n4 + 1; n18 < columnCount; n18++) {
					for (int n19 = n11 + 1; n19 <= pieceRow[0]; n19++) {
						if (n19 == pieceRow[0]) {
							if (n18 < columnCount - 1 && isSafeCell(n18, n19, mod)) {
								rungs[n18 + 1][n19] = true;
							}
						}
						else if (isSafeCell(n18, n19, mod)) {
							rungs[n18][n19] = true;
						}
					}
				}
				n4++;
			}
		}
		if (!allColumnsOccupied()) {
			buildLevel(count1, split, count2);
		}
		// pieceRow[0] served as the running row during generation, so it is reset; the walk starts
		// with the first segment's length and keeps its sign for the first crossing.
		pieceRow[0] = 0;
		pieceX[0] = columnX[pieceColumn[0]];
		stepsLeft = Math.abs(segmentMoves[0]);
		nextDirection = ((segmentMoves[0] > 0) ? 2 : 1);
		segmentIndex = 1;
		// The cursor starts on the middle column, e.g. 5 columns gives index 2.
		GameConfig.selectedIndex = count1 >> 1;
		winFlag = false;
	}

	/**
	 * A value of -1 lets the increment at the start of runScreen's next update bring stateTicks to
	 * 0 in the new state.
	 */
	static final void setState2(int scNxTmp) {
		GameConfig.scNxTmp = scNxTmp;
		stateTicks = -1;
	}

	/**
	 * Same phase contract as runPhase2; states run 0, 2, 3, 4, 9 and after an answer 7 or 8, then
	 * back to 3.
	 */
	public static final void runScreen(int phase0) {
		if (phase0 == 0) {
			GameConfig.flags = new int[3];
			GameConfig.resetGame();
			try {
				// Five 100-byte tables, each looked up in generateAnswers through the key table at
				// level + 1.
				sequenceLevelKeys = ResourceReader.readBytes(pathSeparator + "levels.dat", 1666, 100);
				sequenceLengthTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 1766, 100);
				sequenceHintTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 1866, 100);
				choiceCountTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 1966, 100);
				symbolSetTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 2066, 100);
			} catch (Exception e) {
				throw new RuntimeException("levels.dat not found");
			}
			GameConfig.flags[0] = 0;
			GameConfig.startScreen(2, 0);
			GameConfig.flags[2] = 3999;
		}
		if (phase0 == 1) {
			GameConfig.energy = GameConfig.scNxTmp;
			stateTicks++;
			if (GameConfig.energy != 1) {
				// Here the timer argument is always true.
				if (GameConfig.updateTimer(true)) {
					GameConfig.scNxTmp = 1;
					GameConfig.energy = 1;
					GameConfig.flags[2] = 0;
					GameConfig.setSwipe(-5, -5);
					GameConfig.finishTurn();
				}
				GameConfig.updateHold();
			}
			switch (GameConfig.energy) {
			case 0: {
				if (GameConfig.updateScreen()) {
					setState2(2);
				}
			} break;
			case 1: {
				GameConfig.flags[2] = (int)(GameConfig.flags[2] + GameConfig.frameDelta);
				if (GameConfig.flags[2] >= 1500 || (GameConfig.keysDown | GameConfig.keysRepeat) != 0) {
					GameConfig.hasCommands();
				}
			} break;
			case 2: {
				if (GameConfig.updateIntro()) {
					setState2(3);
				}
			} break;
			case 3: {
				GameConfig.flags[1] = GameConfig.level * 9 / 100;
				resetAndGenerate();

				setState2(4);
			} break;
			case 4: {
				// State 4 lasts one update before input is taken in state 9.
				setState2(9);
			} break;
			case 7:
			case 8: {
				if (GameConfig.updateFlash()) {
					setState2(3);
				}
				break;
			}
			case 9: {
				handleRound();
			} break;
			}
		}
		if (phase0 == 2) {
			GameConfig.drawMessage(GameConfig.graphics, GameConfig.strings[1]);
			GameConfig.drawTimer();
			if (GameConfig.energy == 2 || GameConfig.energy == 1 || GameConfig.energy == 0 && GameConfig.energy != 7 && GameConfig.energy != 8) {
				if (GameConfig.energy == 1) {
					GameConfig.drawSplash();
				}
				else if (GameConfig.energy == 0) {
					GameConfig.drawScreen(false);
				}
				else {
					GameConfig.drawNumberBox(GameConfig.introTimer);
				}
			}
			else {
				// States 0, 1 and 2 show full-screen views; all others draw the puzzle.
				drawBoard3();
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
		if (phase0 == 3) {
			sequenceLevelKeys = null;
			sequenceLengthTable = null;
			sequenceHintTable = null;
			choiceCountTable = null;
			symbolSetTable = null;
			rows = null;
			operators = null;
			choices = null;
			BitmapFont.unload();
		}
	}

	/**
	 * On a key in the mask, compares the cursor with correctChoice, advances the turn with the
	 * result and goes to state 7 on a match, otherwise 8.
	 */
	static final void handleRound() {
		GameConfig.handleNavigation(0, choiceCount);
		if ((GameConfig.keysDown & 0x40020) != 0) {
			if (GameConfig.selectedIndex == correctChoice) {
				GameConfig.advanceTurn(true);
				setState2(7);
			}
			else {
				GameConfig.advanceTurn(false);
				setState2(8);
			}
		}
	}

	static final void resetAndGenerate() {
		GameConfig.holdTime = 0;
		generateAnswers();
	}

	static int stateTicks = 0;
	static int altStateTicks = 0;
	static byte[] sequenceLevelKeys;
	static byte[] sequenceLengthTable;
	static byte[] sequenceHintTable;
	static byte[] choiceCountTable;
	static byte[] symbolSetTable;
	static int[][] rows;
	static int[] operators;
	static int hiddenRow;
	static int choiceCount;
	static int[][] choices;
	static int correctChoice;
	static int slideOffset;
	static int symbolSets;

	/**
	 * Builds n rows of four slots, each a symbol code or -1, joined by n - 1 operator codes, hides
	 * one row and fills choiceCount options; the whole build repeats while any row or option is
	 * empty in all four slots.
	 */
	static final void generateAnswers() {

		final int n = interpolateByte((byte)(GameConfig.level + 1), sequenceLevelKeys, sequenceLengthTable);
		GameConfig.randomBetween(0, 1);
		final int n2 = 0;

		// With a non-zero hint entry one operator besides the code-14 one becomes 13; otherwise
		// all others are 12.
		final boolean hint = (interpolateByte((byte)(GameConfig.level + 1), sequenceLevelKeys, sequenceHintTable) != 0);
		choiceCount = GameConfig.randomBetween(3, 4);
		choiceCount = interpolateByte((byte)(GameConfig.level + 1), sequenceLevelKeys, choiceCountTable);
		symbolSets = 4;
		symbolSets = interpolateByte((byte)(GameConfig.level + 1), sequenceLevelKeys, symbolSetTable);
		rows = new int[n][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new int[4];
		}
		operators = new int[n - 1];
		for (int j = 0; j < operators.length; j++) {
			operators[j] = GameConfig.randomBetween(12, 14);
		}
		int n3 = 1;
		while (n3 != 0) {
			n3 = n2;
			int randomBetween;
			int n5;
			// Picks the index for code 14, then with hint set keeps drawing n5 until it differs;
			// without hint n5 stays -1 and matches no index.
			for (randomBetween = GameConfig.randomBetween(0, operators.length - 1), n5 = -1; hint && (n5 < 0 || n5 == randomBetween); n5 = GameConfig.randomBetween(0, operators.length - 1)) {}
			for (int k = 0; k < operators.length; k++) {
				int n6 = 0;
				if (k == randomBetween) {
					n6 = 14;
				}
				else if (k == n5) {
					n6 = 13;
				}
				else {
					n6 = 12;
				}
				operators[k] = n6;
			}
			final int[] randomRow = makeRandomRow();
			// The first row is a fresh random row; the row after the code-14 operator gets another
			// copy of it.
			System.arraycopy(randomRow, 0, rows[0], 0, 4);
			for (int l = 0; l < rows.length - 1; l++) {
				if (l == randomBetween) {
					System.arraycopy(randomRow, 0, rows[l + 1], 0, 4);
				}
				else {
					// fillRow rewrites both neighbours from a copy of rows[l], so rows[l], already
					// set by the previous step, may change again.
					fillRow(rows[l], operators[l], rows[l], rows[l + 1]);
				}
			}
			hiddenRow = GameConfig.randomBetween(0, rows.length - 1);
			final int[] array = rows[hiddenRow];
			choices = new int[choiceCount][];
			for (int n7 = 0; n7 < choiceCount; n7++) {
				choices[n7] = new int[4];
				// Every option starts as a copy of the hidden row; all but correctChoice are then
				// altered.
				System.arraycopy(array, 0, choices[n7], 0, 4);
			}
			correctChoice = GameConfig.randomBetween(0, choiceCount - 1);
			for (int n8 = 0; n8 < choiceCount; n8++) {
				if (n8 != correctChoice) {
					// alter one symbol until this choice differs from all earlier ones
					int n14 = 1;
					while (n14 != 0) {
						// The new code always differs from the hidden row's code in that slot, and
						// a changed slot stays different, so a wrong option never equals the
						// correct one; the loop repeats until it also differs from each earlier
						// option.
						final int n9 = GameConfig.randomBetween(0, 3);
						int n10;
						while ((n10 = randomCode(n9)) == array[n9]) {}
						choices[n8][n9] = n10;
						n14 = n2;
						for (int n11 = 0; n11 < n8; n11++) {
							if (choices[n8][0] == choices[n11][0] && choices[n8][1] == choices[n11][1] && choices[n8][2] == choices[n11][2] && choices[n8][3] == choices[n11][3]) {
								n14 = 1;
								break;
							}
						}
					}
				}
			}
			for (int n12 = 0; n12 < rows.length; n12++) {
				// A row empty in all four slots forces a rebuild, as does an empty option below.
				if (rows[n12][0] == -1 && rows[n12][1] == -1 && rows[n12][2] == -1 && rows[n12][3] == -1) {
					n3 = 1;
					break;
				}
			}
			for (int n13 = 0; n13 < choiceCount; n13++) {
				if (choices[n13][0] == -1 && choices[n13][1] == -1 && choices[n13][2] == -1 && choices[n13][3] == -1) {
					n3 = 1;
					break;
				}
			}
		}
		slideOffset = 2;
		GameConfig.selectedIndex = choiceCount / 2;
	}

	/**
	 * Writes array2 and array3 from a copy of array, so it still works when array2 is array.
	 * Operator 12 moves each present symbol to one side at random, 13 keeps it on the left only
	 * and may add a new shared symbol in an empty slot, and any other code copies the slot to
	 * both.
	 */
	static final void fillRow(final int[] array, final int n, final int[] array2, final int[] array3) {
		final int[] array4 = new int[4];
		System.arraycopy(array, 0, array4, 0, 4);
		for (int i = 0; i < 4; i++) {
			if (array4[i] < 0) {
				if (n == 12) {
					array2[i] = -1;
					array3[i] = -1;
				}
				else if (n == 13) {
					if (GameConfig.randomBetween(0, 1) == 0) {
						final int randomCode = randomCode(i);
						array2[i] = randomCode;
						array3[i] = randomCode;
					}
					else {
						array2[i] = -1;
						array3[i] = -1;
					}
				}
				else {
					array2[i] = array4[i];
					array3[i] = array4[i];
				}
			}
			else if (n == 12) {
				if (GameConfig.randomBetween(0, 1) == 0) {
					array2[i] = array4[i];
					array3[i] = -1;
				}
				else {
					array2[i] = -1;
					array3[i] = array4[i];
				}
			}
			else if (n == 13) {
				array2[i] = array4[i];
				array3[i] = -1;
			}
			else {
				array2[i] = array4[i];
				array3[i] = array4[i];
			}
		}
	}

	static final void drawBoard3() {
		final int n = 0;
		final int n2 = 0;
		// Rows sit 64 pixels apart with their operator halfway between, starting near x 120; e.g.
		// 3 rows start at 120 - 2 * 65 / 2 = 55.
		int n3 = 120 - (rows.length - 1) * 65 / 2;
		final int n4 = 0;
		for (int i = 0; i < rows.length; i++) {
			// The hidden row shows frame 15 instead of its symbols except in state 7.
			if (i == hiddenRow && GameConfig.energy != 7) {
				GameConfig.sprites[0].drawPieces(GameConfig.graphics, 15, n3, 96, 0, 0, 0);
			}
			else {
				drawRow(rows[i], n3, 96);
			}
			GameConfig.graphics.setColor(11579568);
			final int n5 = 0;
			GameConfig.graphics.drawRect(n3 - 21, 75, 41, 41);
			n3 += 32;
			if (i < operators.length) {
				GameConfig.sprites[0].drawPieces(GameConfig.graphics, operators[i], n3, 96, 0, 0, 0);
			}
			n3 += 32;
		}
		int n6 = 120 - (choices.length - 1) * 60 / 2;
		for (int j = 0; j < choices.length; j++) {
			int n9 = 240;
			int n10;
			// The selected option alternates between frames 16 and 17 every 10 ticks and shows 19
			// in state 7; the others use 18.
			if (j == GameConfig.selectedIndex && GameConfig.energy != 8) {
				if (GameConfig.energy == 7) {
					n10 = 19;
				}
				else {
					n10 = ((GameConfig.animTick % 20 < 10) ? 16 : 17);
				}
			}
			else {
				n10 = 18;
			}
			// In state 8 the correct option gets frame 17, and the others lose their frame and are
			// shifted down by slideOffset.
			if (GameConfig.energy == 8) {
				if (j == correctChoice) {
					n10 = 17;
				}
				else {
					n9 = 240 + slideOffset;
					n10 = -1;
				}
			}
			if (n10 != -1) {
				GameConfig.sprites[0].drawPieces(GameConfig.graphics, n10, n6, n9, 0, 0, 0);
			}
			drawRow(choices[j], n6, n9);
			n6 += 60;
		}
		if (GameConfig.energy == 8) {
			// Grows by 80 percent per draw with integer truncation: 2, 3, 5, 9, 16, 28.
			slideOffset = slideOffset * 180 / 100;
		}
		drawTextDefault(GameConfig.strings[535], 169);
	}

	static final int[] makeRandomRow() {
		final int[] array = new int[4];
		for (int i = 0; i < 4; i++) {
			array[i] = randomCode(i);
		}
		return array;
	}

	/**
	 * Codes for slot n are n + 4 * set, so a slot only gets codes congruent to n modulo 4; a draw
	 * of -1 makes the sum negative and gives -1, an empty slot. Example: symbolSets 3, slot 1,
	 * draw 2 gives 9.
	 */
	static final int randomCode(final int n) {
		int n2;
		if ((n2 = GameConfig.randomBetween(-1, symbolSets - 1) * 4 + n) < 0) {
			n2 = -1;
		}
		return n2;
	}

	/**
	 * All present codes are drawn as sprite frames at the same point, layering the four slots into
	 * one cell; -1 slots are skipped.
	 */
	static final void drawRow(final int[] array, final int n, final int n2) {
		for (int i = 0; i < 4; i++) {
			final int n3;
			if ((n3 = array[i]) >= 0) {
				GameConfig.sprites[0].drawPieces(GameConfig.graphics, n3, n, n2, 0, 0, 0);
			}
		}
	}

	/**
	 * Sets the next state and rewinds altStateTicks to -1.
	 */
	static final void setAltState(int scNxTmp) {
		GameConfig.scNxTmp = scNxTmp;
		altStateTicks = -1;
	}
}
