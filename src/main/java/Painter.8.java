/*
 * Runs a timed board-graph round and a word-choice round, with shared static fields carrying all
 * state between calls. runPhase is the entry point: phase 0 loads level data, phase 1 advances one
 * frame of the sub-state held in GameConfig.energy, phase 2 draws that sub-state, and phase 3
 * drops the loaded arrays. In the board states a cursor hops between chosen nodes laid out on a
 * 16-pixel grid offset to (24,40), using directional searches that skip lastTarget and already
 * locked connections. Confirming a node either animates one edge (state 5) or replays the whole
 * star path (state 6), then flashes a result (7 or 8) and starts a new round (3). The word round
 * builds length-indexed word buckets, shows hint words until a timer runs out, then lets the
 * player pick from choiceList.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Renders the board and HUD and runs the phase state machine.
 */
public final class Painter {

	// --- Fields. ---
	public static String pathSeparator = "/";
	/**
	 * When set, drawBoard2 also prints the constellation name for currentIndex beside the message.
	 */
	static boolean hardMode;
	/**
	 * levelDataA is always the first table passed to interpolateByte, paired with one of
	 * levelDataB to levelDataG and keyed by GameConfig.level + 1.
	 */
	static byte[] levelDataA;
	static byte[] levelDataB;
	static byte[] levelDataC;
	static byte[] levelDataD;
	static byte[] levelDataE;
	static byte[] levelDataF;
	static byte[] levelDataG;
	static int levelCount;
	static byte[] levelHeaderData;
	static byte[] levelBodyData;
	static byte[] levelMetaData;
	static byte[] levelExtraData;
	static int titleSlide;
	static boolean introPending;
	/**
	 * Indexed by word length: entry n holds the upper-cased words with n characters, or null when
	 * no word has that length; buildWordIndex fills it on the first setupRound.
	 */
	static String[][] choiceLabels;
	static String[] hintLabels;
	static int[] buttonX;
	static int[] buttonY;
	static String[] choiceList;
	/**
	 * Index in choiceList of the answer that updateSelection accepts as a win.
	 */
	static int correctChoice;
	static int lastChoice;
	static boolean wordMode;
	/**
	 * False while the hint words are on screen; drawWordList sets it once scrollOffset is raised,
	 * switching to the choice list.
	 */
	static boolean resultShown;
	static int timeLimit;
	static int timerElapsed;
	/**
	 * Zero when idle; updateSelection sets 1 on timeout, drawWordList then jumps it to -240 and
	 * halves it each frame (-120, -60 ... -1, 0), and confirming is only accepted back at 0.
	 */
	static int scrollOffset;

	/**
	 * Frames since GameConfig.energy last changed; it is reset to -1 before the increment so the
	 * first frame of a state sees 0, which drawBoard2 uses for one-time setup.
	 */
	static long tickCount = 0L;
	static int currentNode;
	static int[][] edgeIndices;
	static int[] edgeCounts;
	static int pairCount;
	static int[][] neighbors;
	static int count;
	static int cursorIndex = 0;
	static int[] nodeOrder;
	static int scaleFactor;
	static boolean[][] visited;
	static int[] moves;
	static int currentIndex;
	static int remaining;
	static int cellCount;
	static int cellSize;
	static boolean[] nodeLocked;
	/**
	 * Per-node animation row for sprite 14; nodeTimers holds the current frame within that row,
	 * and setNodeState resets it to 0.
	 */
	static int[] nodeStates;
	static int[] nodeTimers;
	static boolean stateFlag;
	static boolean[] nodeVisible;
	static int[][] constellationStars;
	static String[] constellationNames;
	static byte[] iconGfx;
	static boolean reachedEnd;
	static int frameTick;
	static int cursorNode;
	/**
	 * State the cursor node had before it was highlighted, written back by moveCursor when the
	 * cursor leaves it.
	 */
	static int cursorState;
	/**
	 * Node where the last completed edge ended; it is excluded from every neighbor search and is
	 * the start of the next edge.
	 */
	static int lastTarget;
	static boolean[] chosen;
	static byte[] extraData;
	static byte[] colorData;
	static byte[] fontGfx;
	static int loadedCount = 0;
	static long elapsedMillis;
	static long lastMillis;
	static int animFrame;
	static int pulseFrame;
	/**
	 * pathStart and pathEnd bound the constellationStars indices animated in states 5 and 6;
	 * pathProgress is the percent of the current segment drawn, stepping 50 then 100.
	 */
	static int pathStart;
	static int pathEnd;
	static int pathIndex;
	static int pathProgress;
	/**
	 * End point of the last dot drawPath placed; drawBoard2 draws the moving marker there.
	 */
	static int lastLineX;
	static int lastLineY;
	/**
	 * Directional neighbors without wrap-around, used only to place the digit labels in state 9;
	 * -1 means none.
	 */
	static int upNeighbor;
	static int rightNeighbor;
	static int downNeighbor;
	static int leftNeighbor;
	static byte[] cursorGfx;
	static byte[] bonusGfx;
	static byte[][] mazeCells;
	static int[][] distances;
	static byte[] backgroundGfx;
	/**
	 * Per constellation, the grid column of each node; nodeRow holds rows, and the length of
	 * nodeActive[currentIndex] is taken as the node count.
	 */
	static byte[][] nodeCol;
	static byte[][] nodeRow;
	static byte[][] nodeActive;
	static byte[] spriteTable;
	static String statusText;
	static int[][] pathTable;

	/**
	 * Returns the chosen node other than lastTarget on the requested side of the cursor with the
	 * smallest randomCodeRange value, or -1. Direction 0 needs a lower column and lower index, 1 a
	 * higher column and higher index, 2 a smaller row, 3 a larger row; ties keep the lower index
	 * because only a strictly smaller value replaces the best.
	 */
	static final int findNearestInDirection(int dir) {
	    int bestDist = Integer.MAX_VALUE;
	    int best = -1;
	    for (int candidate = 0; candidate < nodeActive[currentIndex].length; candidate++) {
	        if (!chosen[candidate] || candidate == lastTarget) continue;
	        switch (dir) {
	            case 0: if (candidate > cursorNode - 1 || nodeCol[currentIndex][candidate] >= nodeCol[currentIndex][cursorNode]) continue; break;
	            case 1: if (candidate < cursorNode + 1 || nodeCol[currentIndex][candidate] <= nodeCol[currentIndex][cursorNode]) continue; break;
	            case 2: if (nodeRow[currentIndex][candidate] >= nodeRow[currentIndex][cursorNode]) continue; break;
	            case 3: if (nodeRow[currentIndex][candidate] <= nodeRow[currentIndex][cursorNode]) continue; break;
	        }
	        int neighborIdx;
	        // A non-negative findAdjacentIndex result indexes nodeLocked; state 5 locks that entry
	        // when an edge finishes, so a candidate whose connection to lastTarget is already
	        // drawn is not offered.
	        if ((neighborIdx = findAdjacentIndex(candidate, lastTarget)) >= 0 && nodeLocked[neighborIdx]) continue;
	        int dist = randomCodeRange(nodeCol[currentIndex][cursorNode], nodeRow[currentIndex][cursorNode],
	            nodeCol[currentIndex][candidate], nodeRow[currentIndex][candidate]);
	        if (dist < bestDist) { bestDist = dist; best = candidate; }
	    }
	    return best;
	}

	/**
	 * Uses the same filters as findNearestInDirection but ranks by the absolute column gap
	 * (directions 0 and 1) or row gap (2 and 3), largest first. For example, with the cursor in
	 * column 5 and direction 0 candidates in columns 1 and 3, the gaps are 4 and 2, so the
	 * column-1 node wins.
	 */
	static final int findFarthestInDirection(int dir) {
	    int bestDist = Integer.MIN_VALUE;
	    int best = -1;
	    int bestGap = 0;
	    for (int candidate = 0; candidate < nodeActive[currentIndex].length; candidate++) {
	        if (!chosen[candidate] || candidate == lastTarget) continue;
	        int neighborIdx;
	        switch (dir) {
	            case 0: if (candidate > cursorNode - 1 || nodeCol[currentIndex][candidate] >= nodeCol[currentIndex][cursorNode]
	                || (neighborIdx = findAdjacentIndex(candidate, lastTarget)) >= 0 && nodeLocked[neighborIdx]
	                ) continue; bestGap = Math.abs(nodeCol[currentIndex][cursorNode] - nodeCol[currentIndex][candidate]); break;
	            case 1: if (nodeCol[currentIndex][candidate] <= nodeCol[currentIndex][cursorNode] || candidate < cursorNode + 1 || (neighborIdx = findAdjacentIndex(candidate, lastTarget)) >= 0 && nodeLocked[neighborIdx]
	                ) continue; bestGap = Math.abs(nodeCol[currentIndex][cursorNode] - nodeCol[currentIndex][candidate]); break;
	            case 2: if (nodeRow[currentIndex][candidate] >= nodeRow[currentIndex][cursorNode]
	                || (neighborIdx = findAdjacentIndex(candidate, lastTarget)) >= 0 && nodeLocked[neighborIdx]) continue; bestGap = Math.abs(nodeRow[currentIndex][cursorNode] - nodeRow[currentIndex][candidate]); break;
	            case 3: if (nodeRow[currentIndex][candidate] <= nodeRow[currentIndex][cursorNode]
	                || (neighborIdx = findAdjacentIndex(candidate, lastTarget)) >= 0 && nodeLocked[neighborIdx]) continue; bestGap = Math.abs(nodeRow[currentIndex][cursorNode] - nodeRow[currentIndex][candidate]); break;
	            default: break;
	        }
	        if (bestGap > bestDist) { bestDist = bestGap; best = candidate; }
	    }
	    return best;
	}

	/**
	 * Pairs 0 with 1 and 2 with 3; any other value maps to -1.
	 */
	static final int oppositeDirection(int dir) {
	    switch (dir) { case 0: return 1; case 1: return 0; case 2: return 3; case 3: return 2; default: return -1; }
	}

	/**
	 * Tries the nearest node in dir; if none exists and useOpposite is set, it wraps to the
	 * farthest node the other way, so moving right from the rightmost node lands on the leftmost
	 * reachable one.
	 */
	static final int findNeighbor(int dir, boolean useOpposite) {
	    int found;
	    if ((found = findNearestInDirection(dir)) < 0 && useOpposite)
	        found = findFarthestInDirection(oppositeDirection(dir));
	    return found;
	}

	static final void updateNeighbors() {
	    upNeighbor = findNeighbor(0, false); rightNeighbor = findNeighbor(1, false);
	    downNeighbor = findNeighbor(2, false); leftNeighbor = findNeighbor(3, false);
	}

	/**
	 * Writes back the old node's saved state, saves the new node's state, then shows the new node
	 * as state 1 if it was 0 and state 4 otherwise; neighbor labels are recomputed because they
	 * depend on cursorNode. Returns false and changes nothing when even the wrap-around search
	 * finds no node.
	 */
	static final boolean moveCursor(int dir) {
	    int target;
	    if ((target = findNeighbor(dir, true)) >= 0) {
	        setNodeState(cursorNode, cursorState);
	        cursorNode = target;
	        cursorState = nodeStates[cursorNode];
	        if (nodeStates[cursorNode] == 0) setNodeState(cursorNode, 1);
	        else setNodeState(cursorNode, 4);
	        updateNeighbors();
	        return true;
	    }
	    return false;
	}

	/**
	 * Returns true at most once per interval milliseconds; lastMillis is only moved forward when
	 * the interval has passed.
	 */
	static final boolean hasIntervalElapsed(int interval) {
	    elapsedMillis = System.currentTimeMillis() - lastMillis;
	    if (elapsedMillis > interval) { lastMillis = System.currentTimeMillis(); return true; }
	    return false;
	}

	/**
	 * Grid cells map to pixel centers as 24 + col*16 + 8 and 40 + row*16 + 8, so column 3 gives x
	 * 80. pulseFrame advances on every sixth tick, and its value mod 11 shifts the dots along the
	 * line so they appear to crawl.
	 */
	static final void drawEdge(int from, int to, int color, boolean flag, int speed) {
		byte fromX = nodeCol[currentIndex][from];
		byte fromY = nodeRow[currentIndex][from];
	    byte toX = nodeCol[currentIndex][to];
	    byte toY = nodeRow[currentIndex][to];
	    if (tickCount % 6L == 0L) pulseFrame++;
	    drawPath(GameConfig.graphics,
	        24 + fromX * 16 + 8, 40 + fromY * 16 + 8,
	        24 + toX * 16 + 8, 40 + toY * 16 + 8,
	        pulseFrame % 11, flag, speed);
	}

	static final void setNodeState(int node, int state) { nodeStates[node] = state; nodeTimers[node] = 0; }
	static final int nodeScreenX(int node) { return 24 + 16 * nodeCol[currentIndex][node] + 8; }
	static final int nodeScreenY(int node) { return 40 + 16 * nodeRow[currentIndex][node] + 8; }

	/**
	 * Edges are drawn before nodes so nodes cover the line ends. States 4, 7 and 8 show every edge
	 * of the star path; states 5 and 9 show only locked edges; state 6 shows edges up to
	 * pathIndex.
	 */
	static final void drawBoard2() {
	    int node; int x; int y;
	    for (node = 1; node < constellationStars[currentIndex].length; node++) {
	        if (GameConfig.energy == 4 || GameConfig.energy == 7 || GameConfig.energy == 8
	            || GameConfig.energy == 9 && nodeLocked[node - 1] || GameConfig.energy == 5 && nodeLocked[node - 1]
	            || GameConfig.energy == 6 && node <= pathIndex)
	            drawEdge(constellationStars[currentIndex][node - 1], constellationStars[currentIndex][node], 255, false, 100);
	    }
	    // In state 9 a full-length highlighted edge previews the link from lastTarget to the
	    // cursor.
	    if (GameConfig.energy == 9) drawEdge(lastTarget, cursorNode, 16776960, true, 100);
	    // The segment being replayed is drawn only partway, using pathProgress as the percent to
	    // cover.
	    if (GameConfig.energy == 6 && pathIndex < constellationStars[currentIndex].length - 1)
	        drawEdge(constellationStars[currentIndex][pathIndex], constellationStars[currentIndex][pathIndex + 1], 16776960, false, pathProgress);
	    if (GameConfig.energy == 5) drawEdge(lastTarget, cursorNode, 16776960, false, pathProgress);

	    // Node frames advance only when 80 ms have passed, so animation speed does not depend on
	    // frame rate.
	    boolean tick = hasIntervalElapsed(80);
	    GameConfig.firstGroupSprites[0].setPalette(6);
	    for (node = 0; node < nodeActive[currentIndex].length; node++) {
	        // Unchosen nodes are never drawn; in state 4 hidden nodes are skipped as well.
	        if (!chosen[node] || !nodeVisible[node] && GameConfig.energy == 4) continue;
	        x = nodeScreenX(node); y = nodeScreenY(node);
	        int state; int idx;
	        if (GameConfig.energy == 9 || GameConfig.energy == 7 || GameConfig.energy == 5 || GameConfig.energy == 6) {
	            state = nodeStates[node]; idx = nodeTimers[node];
	            // When a node's frame index reaches its row length it wraps to 0; in state 9 a
	            // node in state 3 drops to state 2 after one full pass.
	            if (idx == GameConfig.firstGroupSprites[14].getFrameCount(state)) {
	                if (state == 3 && GameConfig.energy == 9) { setNodeState(node, 2); state = nodeStates[node]; }
	                nodeTimers[node] = idx = 0;
	            }
	            if (tick) nodeTimers[node]++;
	        } else { state = 2; idx = 0; }

	        GameConfig.firstGroupSprites[14].drawFrameAt(GameConfig.graphics, state, idx, x, y, 0, 0, 0);
	        // State 3 adds five sparkle frames at random offsets: masking the sign bit and taking
	        // mod 61 gives 0..60, and subtracting 30 gives -30..30 pixels.
	        if (state == 3) {
	            for (int p = 0; p < 5; p++)
	                GameConfig.firstGroupSprites[14].drawFrameAt(GameConfig.graphics, 5, p % GameConfig.firstGroupSprites[14].getFrameCount(5),
	                    x + ((GameConfig.rng.nextInt() & 0x7FFFFFFF) % 61 - 30), y + ((GameConfig.rng.nextInt() & 0x7FFFFFFF) % 61 - 30), 0, 0, 0);
	        }
	        if (GameConfig.energy == 9) {
	            String label = "";
	            if (node == upNeighbor) label = "4"; else if (node == rightNeighbor) label = "6";
	            else if (node == downNeighbor) label = "2"; else if (node == leftNeighbor) label = "8";
	            // The reference comparison holds because label is either that same empty literal
	            // or one of the digit literals.
	            if (label != "") GameConfig.firstGroupSprites[0].drawTextFormatted(GameConfig.graphics, label, x - 5, y - 1, 20);
	        }
	    }
	    if (GameConfig.energy == 9) GameConfig.sprites[1].drawFrameAt(GameConfig.graphics, 0, animFrame % GameConfig.sprites[1].getFrameCount(0), nodeScreenX(cursorNode), nodeScreenY(cursorNode), 0, 0, 0);
	    if (GameConfig.energy == 5 || GameConfig.energy == 6 && pathIndex < constellationStars[currentIndex].length - 1)
	        GameConfig.sprites[1].drawFrameAt(GameConfig.graphics, 1, 0, lastLineX, lastLineY, 0, 0, 0);

	    // During the first 68 ticks of state 4 the bar shrinks from 240 px: at tick 34 the width
	    // is 240 - 240*34*22/1500 = 121, and at tick 68 it is 1. The early return skips the
	    // overlays used by states 9, 5 and 6.
	    if (GameConfig.energy == 4 && tickCount <= 68L) {
	        GameConfig.setGradient(GameConfig.barTopColors[2], GameConfig.barBotColors[2], 0, (int)(240L - 240L * tickCount * 22L / 1500L), 32, 39, 1);
	        GameConfig.fillGradient();
	        GameConfig.firstGroupSprites[0].setPalette(6);
	        if (tickCount == 0L) { GameConfig.firstGroupSprites[0].measureText(GameConfig.strings[232]); titleSlide = 120; }
	        if (titleSlide < 120) titleSlide += 15; else titleSlide = 120;
	        drawMessage(GameConfig.strings[230], 275, 30);
	        return;
	    }
	    if (GameConfig.energy == 9 || GameConfig.energy == 5 || GameConfig.energy == 6) {
	        if (GameConfig.energy == 9 && tickCount == 0L) {
	            // introPending lets the text be measured only on the first entry into state 9;
	            // later entries just reset titleSlide.
	            if (introPending) { GameConfig.firstGroupSprites[0].measureText(GameConfig.strings[233]); titleSlide = 120; introPending = false; }
	            else titleSlide = 120;
	        }
	        if (titleSlide < 120) titleSlide += 15; else titleSlide = 120;
	        drawMessage(GameConfig.strings[233], 275, 30);
	        if (hardMode)
	            GameConfig.firstGroupSprites[0].drawTextFormatted(GameConfig.graphics, constellationNames[currentIndex], titleSlide, 274, 1);
	    }
	}

	/**
	 * Places dots from the start point toward the target, covering speed percent of the line, and
	 * leaves lastLineX/lastLineY on the last dot placed. Shrinking the delta only sizes stepCount;
	 * dot positions use the full delta.
	 */
	static final void drawPath(Graphics graphics, int startX, int startY, int targetX, int targetY, int steps, boolean highlight, int speed) {
	    int startIndex = 0;
	    int dx = targetX - startX;
	    int dy = targetY - startY;
	    lastLineX = startX; lastLineY = startY;
	    int shift = 1;
	    // Halve the delta until its squared length fits the fixed-point range.
	    while (dx * dx + dy * dy > 32767) { dx /= 2; dy /= 2; shift++; }
	    // For a zero-length edge no dots are drawn, and lastLineX/lastLineY stay at the start
	    // point.
	    if (dx == 0 && dy == 0) return;
	    // stepCount is shift times the value the fixed-point helpers derive from the reduced
	    // squared length with a divisor of 10; stepLen is the percent advanced per dot.
	    int stepCount = shift * fixedToInt(fixedRound(fixedDivide(fixedSqrt(intToFixed(dx * dx + dy * dy)), intToFixed(10))));
	    int carry1 = 0; int carry2 = 0; int carry3 = 0;
	    int stepLen = 100 / stepCount;
	    // Each dot sits at (i + steps) percent of the full delta, so speed 50 stops about halfway
	    // and the steps offset slides the dots between frames.
	    for (int i = 0; i < speed - stepLen; i += stepLen) {
	        lastLineX = startX + fixedToInt(fixedRound(fixedDiv((i + steps) * (targetX - startX), 100)));
	        lastLineY = startY + fixedToInt(fixedRound(fixedDiv((i + steps) * (targetY - startY), 100)));
	        GameConfig.sprites[0].drawPieces(graphics, highlight ? 1 : 0, lastLineX, lastLineY, 0, 0, 0);
	    }
	}

	public static final void runPhase(int phase) {
	    // Reads four 99-byte blocks at consecutive offsets of levels.dat; any read or
	    // constellation load failure becomes a RuntimeException, which stops the game.
	    if (phase == 0) {
	        GameConfig.flags = new int[9]; GameConfig.startLevel();
	        GameConfig.flags[0] = 0;
	        try {
	            levelHeaderData = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append("levels.dat").toString(), 2166, 99);
	            levelBodyData = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append("levels.dat").toString(), 2265, 99);
	            levelMetaData = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append("levels.dat").toString(), 2364, 99);
	            levelExtraData = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append("levels.dat").toString(), 2463, 99);
	        } catch (Exception error) { throw new RuntimeException("levels.dat not found"); }
	        try { loadConstellations(); } catch (Exception error) { throw new RuntimeException("constellations.dat not found"); }
	        // flags[3] starts at 3999, past the 1500 threshold used by state 1.
	        GameConfig.startScreen(2, 0); GameConfig.flags[3] = 3999;
	    }
	    if (phase == 1) {
	        // A new state requested through pickedOption takes effect here at the start of a
	        // frame, and tickCount restarts at 0 for it.
	        if (GameConfig.energy != GameConfig.pickedOption) { GameConfig.energy = GameConfig.pickedOption; tickCount = -1L; }
	        tickCount += 1L;
	        if (tickCount % 3L == 0L) animFrame++;

	        if (GameConfig.energy != 1) {
	            // When the round timer runs out, every state except 1 is forced to state 1 and the
	            // turn is finished.
	            if (GameConfig.updateTimer(GameConfig.energy == 9)) {
	                GameConfig.pickedOption = 1; GameConfig.energy = 1; GameConfig.flags[3] = 0;
	                GameConfig.setSwipe(-5, -5); GameConfig.finishTurn();
	            }
	            GameConfig.updateHold();
	        }

	        switch (GameConfig.energy) {
	            case 0: if (GameConfig.updateScreen()) setNextState3(2); break;
	            // State 1 waits until 1500 accumulated frameDelta has passed or a key is down
	            // before calling hasCommands.
	            case 1: GameConfig.flags[3] = (int)(GameConfig.flags[3] + GameConfig.frameDelta);
	                if (GameConfig.flags[3] < 1500 && (GameConfig.keysDown | GameConfig.keysRepeat) == 0) break;
	                GameConfig.hasCommands(); break;
	            case 2: if (GameConfig.updateIntro()) setNextState3(3); break;
	            // flags[2] is level * 9 / 100 in integer math; for example, level 50 gives 4.
	            case 3: GameConfig.flags[2] = GameConfig.level * 9 / 100; setupRound2(); setNextState3(4); break;
	            // Waits the same 68 ticks that the state-4 bar takes to empty.
	            case 4: if (tickCount > 68L) { GameConfig.holdTime = 0; setNextState3(9); } break;
	            case 5:
	                // The single-edge animation takes two frames (50 then 100). On completion the
	                // cursor becomes lastTarget and that connection is locked, so later searches
	                // skip it.
	                if (pathProgress == 100) {
	                    lastTarget = cursorNode; cursorState = 2; nodeStates[cursorNode] = 3; nodeLocked[pathStart] = true;
	                    // When remaining reaches 0 the round is won, and every star gets state 3
	                    // with a random start frame from 0 to frameCount-1 so the sparkles are out
	                    // of phase.
	                    if (--remaining == 0) {
	                        setNextState3(7); GameConfig.awardLevel(true);
	                        for (int i = 0; i < constellationStars[currentIndex].length; i++) {
	                            nodeStates[constellationStars[currentIndex][i]] = 3;
	                            nodeTimers[constellationStars[currentIndex][i]] = (GameConfig.rng.nextInt() & 0x7FFFFFFF) % (GameConfig.firstGroupSprites[14].getFrameCount(3) - 1 - 0 + 1) + 0;
	                        }
	                    } else { updateNeighbors(); setNextState3(9); }
	                } else pathProgress += 50;
	                break;
	            case 6:
	                // Replays each path segment over two frames from pathIndex to pathEnd, then
	                // shows result state 8.
	                if (pathProgress == 100) {
	                    if (pathIndex < pathEnd) { pathIndex++; pathProgress = 50; }
	                    else { setNextState3(8); GameConfig.awardLevel(false); }
	                } else pathProgress += 50;
	                break;
	            case 7: case 8:
	                // Negating flags[1] each frame alternates its sign until the flash finishes,
	                // then a new round starts in state 3.
	                GameConfig.flags[1] = -GameConfig.flags[1];
	                if (GameConfig.isFlashDone()) { setNextState3(3); GameConfig.flags[1] = 0; }
	                break;
	            case 9:
	                if ((GameConfig.keysDown & 65600) != 0) { moveCursor(1); }
	                else if ((GameConfig.keysDown & 32784) != 0) { moveCursor(0); }
	                else if ((GameConfig.keysDown & 16388) != 0) { moveCursor(2); }
	                else if ((GameConfig.keysDown & 131328) != 0) { moveCursor(3); }
	                else if ((GameConfig.keysDown & 262176) != 0 && cursorNode != lastTarget) {
	                    int neighborIdx;
	                    // A node adjacent to lastTarget animates just that edge (state 5); any
	                    // other node replays the whole star path from its first index (state 6).
	                    if ((neighborIdx = findAdjacentIndex(cursorNode, lastTarget)) >= 0) {
	                        pathStart = neighborIdx; pathEnd = neighborIdx; pathIndex = pathStart; pathProgress = 50; setNextState3(5);
	                    } else {
	                        pathStart = 0; pathEnd = constellationStars[currentIndex].length - 1;
	                        pathIndex = 0; pathProgress = 50; setNextState3(6);
	                    }
	                }
	                break;
	        }
	    }
	    if (phase == 2) {
	        GameConfig.drawMessage(GameConfig.graphics, GameConfig.strings[7]);
	        GameConfig.drawTimer();
	        // States 0 to 3 draw their own screens, and state 3 draws none of them; every other
	        // state draws the board.
	        if ((GameConfig.energy == 2 || GameConfig.energy == 1 || GameConfig.energy == 0 || GameConfig.energy == 3)
	            && GameConfig.energy != 7 && GameConfig.energy != 8) {
	            if (GameConfig.energy == 1) GameConfig.drawSplash();
	            else if (GameConfig.energy == 0) GameConfig.drawScreen(false);
	            else if (GameConfig.energy == 2) GameConfig.drawNumberBox(GameConfig.introTimer);
	        } else drawBoard2();
	        if (GameConfig.energy == 7) GameConfig.drawResultBox(true);
	        else if (GameConfig.energy == 8) GameConfig.drawResultBox(false);
	        if (GameConfig.energy > 0) GameConfig.drawHud();
	    }
	    // Drops every array loaded in phase 0 so they can be collected; phase 0 must run again
	    // before any board state.
	    if (phase == 3) {
	        resetRound2();
	        nodeCol = null; nodeRow = null; nodeActive = null;
	        constellationNames = null; constellationStars = null;
	        pathTable = null; edgeCounts = null;
	        levelHeaderData = null; levelBodyData = null; levelMetaData = null; levelExtraData = null;
	        System.gc(); BitmapFont.clearCache();
	    }
	}
	/**
	 * The new state is only adopted at the next phase-1 frame; resetting timerElapsed restarts the
	 * word timer.
	 */
	static final void setNextState(int state) {
	    GameConfig.pickedOption = state; lastChoice = -1; timerElapsed = 0;
	}

	static final void updateSelection() {
	    GameConfig.navigate(1, choiceList.length);
	    // Confirming counts only after the choice list is shown and its scroll has settled at 0.
	    if ((GameConfig.keysDown & 262176) != 0 && scrollOffset == 0 && resultShown) {
	        if (GameConfig.selectedIndex == correctChoice) { GameConfig.awardLevel(true); setNextState(7); }
	        else { GameConfig.awardLevel(false); setNextState(8); }
	    }
	    timerElapsed = (int)(timerElapsed + GameConfig.frameDelta);
	    // Timing out while the hints are shown raises scrollOffset to 1, which drawWordList turns
	    // into the switch to the choice list.
	    if (timerElapsed > timeLimit && scrollOffset == 0 && !resultShown) scrollOffset = 1;
	}

	/**
	 * Parses strings[523] up to its first dot, so "120.0" gives 120; any parse failure returns 0,
	 * leaving no words indexed.
	 */
	static final int readWordCount() {
	    int count = 0;
	    try {
	        String text; int dot;
	        if ((dot = (text = GameConfig.strings[523]).indexOf(".")) != -1) text = text.substring(0, dot);
	        count = Integer.parseInt(text);
	    } catch (Exception error) {}
	    return count;
	}

	/**
	 * Words are read in order starting at strings[493].
	 */
	static final String getWordAt(int index) { return GameConfig.strings[493 + index].toUpperCase(); }

	/**
	 * Picks a random word whose length lies between the level's minimum and maximum bucket, capped
	 * at the last bucket, and retries whenever it hits an empty bucket or an empty word.
	 */
	static final String randomWord() {
	    byte minIndex = interpolateByte((byte)(GameConfig.level + 1), levelDataA, levelDataF);
	    byte maxIndex = interpolateByte((byte)(GameConfig.level + 1), levelDataA, levelDataG);
	    int cap = Math.min(choiceLabels.length - 1, maxIndex);
	    String word = null;
	    do {
	        int bucket = GameConfig.randomBetween(minIndex, cap);
	        if (choiceLabels[bucket] != null) {
	            int pick = GameConfig.randomBetween(0, choiceLabels[bucket].length - 1);
	            word = choiceLabels[bucket][pick];
	        }
	    } while (word == null || word.length() == 0);
	    return word;
	}

	static final boolean contains(String text, String[] words) {
	    for (int i = 0; i < words.length; i++) { if (text.equals(words[i])) return true; }
	    return false;
	}

	/**
	 * Buckets are sized longest length + 1 so a word's length can index them directly; with a
	 * longest word of 7 letters there are buckets 0 to 7.
	 */
	static final void buildWordIndex() {
	    int count = readWordCount();
	    int maxLen = 1;
	    for (int i = 0; i < count; i++) { int len; String word; if ((len = (word = getWordAt(i)).length()) > maxLen) maxLen = len; }
	    maxLen++;
	    Vector[] buckets = new Vector[maxLen];
	    for (int i = 0; i < maxLen; i++) buckets[i] = new Vector();
	    for (int i = 0; i < count; i++) { String word; buckets[(word = getWordAt(i)).length()].addElement(word); }
	    choiceLabels = new String[maxLen][];
	    for (int i = 0; i < maxLen; i++) { int size; if ((size = buckets[i].size()) != 0) { choiceLabels[i] = new String[size]; buckets[i].copyInto(choiceLabels[i]); } }
	}

	static final void setupRound() {
	    String word;
	    if (choiceLabels == null) buildWordIndex();
	    GameConfig.randomBetween(3, 6);
	    byte itemCount = interpolateByte((byte)(GameConfig.level + 1), levelDataA, levelDataB);
	    GameConfig.randomBetween(3, itemCount);
	    int wordTotal = interpolateByte((byte)(GameConfig.level + 1), levelDataA, levelDataC);
	    wordMode = interpolateByte((byte)(GameConfig.level + 1), levelDataA, levelDataD) != 0;
	    timeLimit = interpolateByte((byte)(GameConfig.level + 1), levelDataA, levelDataE) * 100;
	    resultShown = false;
	    hintLabels = new String[itemCount];
	    choiceList = new String[wordTotal];
	    // Rejection sampling keeps every hint word distinct.
	    for (int k = 0; k < hintLabels.length; k++) { while (contains(word = randomWord(), hintLabels)); hintLabels[k] = word; }

	    // In word mode the choices are distractors that never match a hint, and one random hint is
	    // planted at correctChoice, so the answer is the word that was shown.
	    if (wordMode) {
	        for (int k = 0; k < choiceList.length; k++) { while (contains(word = randomWord(), hintLabels) || contains(word, choiceList)); choiceList[k] = word; }
	        int hintIdx = GameConfig.randomBetween(0, hintLabels.length - 1);
	        correctChoice = GameConfig.randomBetween(0, choiceList.length - 1);
	        choiceList[correctChoice] = hintLabels[hintIdx];
	    } else {
	        // Otherwise the hints are shuffled by 4*n random swaps, cut to wordTotal, and one
	        // entry is replaced by a word not among the hints, so the answer is the one word that
	        // was not shown.
	        choiceList = new String[hintLabels.length];
	        for (int k = 0; k < hintLabels.length; k++) choiceList[k] = hintLabels[k];
	        for (int k = 0; k < choiceList.length * 4; k++) {
	            int first = GameConfig.randomBetween(0, choiceList.length - 1);
	            int second = GameConfig.randomBetween(0, choiceList.length - 1);
	            if (first != second) { word = choiceList[first]; choiceList[first] = choiceList[second]; choiceList[second] = word; }
	        }
	        wordTotal = Math.min(hintLabels.length, wordTotal);
	        String[] copy = choiceList;
	        choiceList = new String[wordTotal];
	        for (int k = 0; k < wordTotal; k++) choiceList[k] = copy[k];
	        while (contains(word = randomWord(), hintLabels));
	        correctChoice = GameConfig.randomBetween(0, choiceList.length - 1);
	        choiceList[correctChoice] = word;
	    }

	    buttonX = new int[itemCount]; buttonY = new int[itemCount];
	    // Hint positions alternate between x 30..119 and 121..210, starting on a random side, with
	    // rows from y 100 spaced min(30, 190/n); for example, 8 hints are 23 px apart.
	    int k; for (int pos = 0, gap = Math.min(30, 190 / hintLabels.length), side = GameConfig.randomBetween(0, 1), i = 0; i < itemCount; i++) {
	        if (side == 0) { buttonX[i] = GameConfig.randomBetween(30, 119); side = 1; }
	        else { buttonX[i] = GameConfig.randomBetween(121, 210); side = 0; }
	        buttonY[i] = 100 + i * gap;
	    }
	    // Selection starts mid-list; outside word mode wordTotal has been cut to at most the
	    // number of hints.
	    scrollOffset = 0; GameConfig.selectedIndex = wordTotal / 2;
	}

	static final void resetRound3() { GameConfig.holdTime = 0; setupRound(); }

	/**
	 * Before the result, the timer bar shrinks from 240 px to 0 as timerElapsed reaches timeLimit
	 * (halfway gives 120), and hint words are clamped so half their width stays within x 30..210.
	 */
	static final void drawWordList() {
	    if (!resultShown) {
	        if (timerElapsed <= timeLimit) {
	            GameConfig.setGradient(GameConfig.barTopColors[2], GameConfig.barBotColors[2], 0, 240 - 240 * timerElapsed / timeLimit, 25, 30, 1);
	            GameConfig.fillGradient();
	        }
	        GameConfig.firstGroupSprites[0].setPalette(6);
	        drawCaption(GameConfig.strings[490], 60);
	        for (int i = 0; i < hintLabels.length; i++) {
	            int x = buttonX[i]; int y = buttonY[i];
	            GameConfig.firstGroupSprites[3].measureText(hintLabels[i]);
	            int charWidth = BitmapFont.charWidth;
	            int width; int drawX = (width = Math.min(Math.max(30 + charWidth / 2, x), 210 - charWidth / 2)) + scrollOffset * 0;
	            GameConfig.firstGroupSprites[3].setPalette(4);
	            GameConfig.firstGroupSprites[3].drawTextFormatted(GameConfig.graphics, hintLabels[i], drawX, y + 0, 3);
	        }
	    } else {
	        // After the switch, choices are listed at x 50 from y 100 with the same spacing as the
	        // hints; in state 8 the correct choice is drawn in palette 1.
	        String prompt;
	        if (wordMode) prompt = GameConfig.strings[491]; else prompt = GameConfig.strings[492];
	        GameConfig.firstGroupSprites[0].setPalette(6);
	        drawCaption(prompt, 60);
	        int x = 50 + scrollOffset * 0; int y = 100;
	        int gap = Math.min(30, 190 / hintLabels.length);
	        for (int i = 0; i < choiceList.length; i++) {
	            if (GameConfig.energy == 8 && i == correctChoice) GameConfig.firstGroupSprites[3].setPalette(1);
	            else GameConfig.firstGroupSprites[3].setPalette(4);
	            GameConfig.firstGroupSprites[3].drawTextFormatted(GameConfig.graphics, choiceList[i], x, y + 0, 6);
	            if (GameConfig.selectedIndex == i) {
	                // timerElapsedTicks % 300 / 100 gives 0, 1 or 2, nudging the selection marker
	                // right by that many pixels.
	                int blink = GameConfig.timerElapsedTicks % 300 / 100;
	                int ox = 30 + scrollOffset * 0;
	                GameConfig.firstGroupSprites[10].drawPieces(GameConfig.graphics, 2, ox + blink, y + 0, 0, 0, 0);
	            }
	            y += gap;
	        }
	    }
	    // Negative scrollOffset decays toward 0 by halving; a positive one marks the timeout, so
	    // the result list is shown and scrolling restarts from -240.
	    if (scrollOffset < 0) scrollOffset /= 2;
	    else if (scrollOffset > 0) { scrollOffset *= 2; resultShown = true; scrollOffset = -240; GameConfig.holdTime = 0; }
	}
}
