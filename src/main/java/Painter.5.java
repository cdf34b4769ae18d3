/**
 * Runs a timed ordering mini-game through one entry point keyed by screen: 0 allocates the
 * per-round arrays and loads level tables, 1 runs one logic tick of the GameConfig state machine,
 * 2 draws the current state, and 3 drops the references. In state 4 the player must press the four
 * direction targets in the order held in GameConfig.flags[6..9], which state 3 builds by sorting
 * indices by scores. A second group (generateLevel, placeTargets, updateTargets, drawScene) drives
 * moving targets whose position, speed, animation and key id live in fixed slices of
 * GameConfig.flags, in 16.16 fixed point. generateLevel must run before placeTargets, which fills
 * the path tables that updateTargets and drawScene then read every tick. All of this shares state
 * through static fields and the GameConfig.flags array.
 */
public final class Painter {

  /**
   * Prefixed to the resource name for every levels.dat read in runPhase4.
   */
  public static String pathSeparator = "/";
  static long tickCount = 0L;

  static byte[] levelBytes;
  static int count;
  static int expectedAnswer = 0, countR;
  static int menuSelection = 0;

  static int frame = 0, fields, frameTimes, frameTick2, frameIndex;

  static byte[] spriteTable, sprites0;
  static short[] limits;
  static byte[] shapes, spans, minSteps, digitA, digitB, digitC, digitD, flags;

  static String label = "";
  static boolean flipped;

  static int[] originX;
  static int[] originY;
  static int[] deltaX;
  static int[] accelX;
  static int[] deltaY;
  static int[] accelY;
  static int[] doneFlags;
  static String[] expressions;
  static int answerIndex, opSequence[];
  static int[] offsetX, offsetDir;
  static int frameOffset;
  static int[] scores;

  /**
   * These are only starting values; generateLevel overwrites all but speedFactor. speedFactor
   * scales every per-tick velocity step in per-mille, so a speed of v moves v*62/1000 per tick.
   */
  static int speedFactor = 62, targetCount2 = 2, maxWiggle = 20, minDistance = 10, maxDistance = 80, baseColor = 4194304, colorRange = 10;

  /**
   * targetIndex is the correct target chosen by placeTargets (-1 when none); lastKey is the
   * wrongly pressed target that drawScene flashes, -1 after a correct pick.
   */
  static int targetIndex = -1, lastKey = -1;

  static byte keyTable0[], keyTable1[], keyTable2[], keyTable3[];

  static int keyTable4[];

  /**
   * pathFrames holds every target's per-tick Y pixel positions back to back; pathStarts and
   * pathEnds give each target's inclusive range in it.
   */
  static short keyTable5[], pathFrames[], pathStarts[], pathEnds[];

  /**
   * Stays -1 until a key hits a target; updateTargets accepts only one pick per round.
   */
  static int selectedIndex;
  /**
   * After a pick these drive the staggered removal of the other targets, one every second tick.
   */
  static boolean shuffleActive;
  static int shuffleTicks, shuffleStep;
  static int difficulty2;

  /**
   * The four screen blocks are separate ifs, so each call runs exactly the block for its value.
   */
  public static final void runPhase4(int screen) {
    if (screen == 0) {
      GameConfig.flags = new int[14];
      GameConfig.timestamps = new long[3];
      doneFlags = new int[4];
      offsetX = new int[4];
      offsetDir = new int[4];
      originX = new int[4];
      originY = new int[4];
      deltaX = new int[4];
      accelX = new int[4];
      deltaY = new int[4];
      accelY = new int[4];
      scores = new int[4];
      opSequence = new int[5];
      expressions = new String[4];
      GameConfig.startLevel();
      // The ten tables are consecutive 100-entry blocks of one file. limits is read as shorts, so
      // its block spans 200 bytes, which is why the next offset jumps from 2762 to 2962.
      try {
        sprites0 = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 2662, 100);
        limits = ResourceReader.readShorts(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 2762, 100);
        shapes = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 2962, 100);
        spans = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 3062, 100);
        minSteps = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 3162, 100);
        digitA = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 3262, 100);
        digitB = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 3362, 100);
        digitC = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 3462, 100);
        digitD = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 3562, 100);
        flags = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 3662, 100);
      } catch (Exception ex) {
      }
      // An exception from any read is caught silently, leaving that table and the later ones
      // unassigned. Layout: flags[1] = 320 - 31 = 289 and flags[3] = 31 + (289 - 100) / 2 + 6 = 31
      // + 94 + 6 = 131, using integer division. State 7 uses (flags[2], flags[3]) as the centre.
      GameConfig.flags[0] = 31;
      GameConfig.flags[2] = 120;
      GameConfig.flags[1] = 320 - GameConfig.flags[0];
      GameConfig.flags[3] = GameConfig.flags[0] + (GameConfig.flags[1] - 100) / 2 + 6;
      GameConfig.timestamps[1] = System.currentTimeMillis();
      // Clears the four per-target highlight timers flags[10..13], which the draw block counts
      // down.
      for (int i = 0; i < 4; i++) {
        GameConfig.flags[10 + i] = 0;
      }
      GameConfig.startScreen(2, 0);
      // Starting above the 1500 threshold used in state 1 means hasCommands is called on the first
      // tick spent in that state.
      GameConfig.flags[5] = 3999;
    }
    if (screen == 1) {
      // The state only picks up nextState here, so a case that sets nextState takes effect on the
      // next tick.
      GameConfig.state = GameConfig.nextState;
      if (GameConfig.state != 1) {
        // When the timer expires outside state 1, the game is forced into state 1 immediately.
        // flags[5] is reset to 0, so the 1500 threshold counts from fresh.
        if (GameConfig.updateTimer(true)) {
          GameConfig.nextState = 1;
          GameConfig.state = 1;
          GameConfig.flags[5] = 0;
          GameConfig.setSwipe(-5, -5);
          GameConfig.finishTurn();
        }
        GameConfig.updateHold();
      }
      // timestamps[2] is the milliseconds between the last two ticks; the draw block uses it to
      // decay the highlight timers.
      GameConfig.timestamps[0] = GameConfig.timestamps[1];
      GameConfig.timestamps[1] = System.currentTimeMillis();
      GameConfig.timestamps[2] = GameConfig.timestamps[1] - GameConfig.timestamps[0];
      switch (GameConfig.state) {
        case 0:
          if (GameConfig.updateScreen()) {
            GameConfig.nextState = 2;
          }
          break;
        case 2:
          if (GameConfig.updateIntro()) {
            GameConfig.nextState = 3;
          }
          break;
        case 1:
          GameConfig.flags[5] = (int) (GameConfig.flags[5] + GameConfig.frameDelta);
          if (GameConfig.flags[5] >= 1500 || (GameConfig.keysDown | GameConfig.keysRepeat) != 0) GameConfig.hasCommands();
          break;
        case 3:
          // Builds a new puzzle, resets the count of correct presses (flags[4]) and the done
          // flags, then seeds flags[6..9] with 0..3 before sorting.
          generatePuzzle();
          GameConfig.flags[4] = 0;
          for (int i = 0; i < 4; i++) {
            doneFlags[i] = 0;
          }
          for (int i = 0; i < 4; i++) {
            GameConfig.flags[6 + i] = i;
          }
          // Bubble sort the answer order by score, descending when flipped
          for (int i = 0; i < 4; i++) {
            // The j + 1 == 4 check stops the comparison past the last slot on the first pass,
            // where j reaches 3. Example with scores {5,2,9,1}, not flipped: the order becomes
            // 3,1,0,2.
            for (int j = 0; j < 4 - i; j++) {
              if (j + 1 == 4) {
                continue;
              }
              if (flipped) {
                if (scores[GameConfig.flags[6 + j]] < scores[GameConfig.flags[6 + j + 1]]) {
                  int tmp = GameConfig.flags[6 + j];
                  GameConfig.flags[6 + j] = GameConfig.flags[6 + j + 1];
                  GameConfig.flags[6 + j + 1] = tmp;
                }
              } else if (scores[GameConfig.flags[6 + j]] > scores[GameConfig.flags[6 + j + 1]]) {
                int tmp = GameConfig.flags[6 + j];
                GameConfig.flags[6 + j] = GameConfig.flags[6 + j + 1];
                GameConfig.flags[6 + j + 1] = tmp;
              }
            }
          }
          GameConfig.roundCounter = 0;
          GameConfig.nextState = 7;
          break;
        case 5:
          // Both result states wait for updateFlash, then go through state 8 back to state 3 for a
          // fresh puzzle.
          if (GameConfig.updateFlash()) {
            GameConfig.nextState = 8;
          }
          break;
        case 6:
          if (GameConfig.updateFlash()) {
            GameConfig.nextState = 8;
          }
          break;
        case 8:
          GameConfig.nextState = 3;
          break;
        case 7:
          // Places slot 0 left of the centre, slot 2 right, slot 1 above and slot 3 below, each 40
          // pixels away. The other coordinate of each slot is not set here.
          originX[0] = GameConfig.flags[2] - 40;
          originX[2] = GameConfig.flags[2] + 40;
          originY[1] = GameConfig.flags[3] - 40;
          originY[3] = GameConfig.flags[3] + 40;
          GameConfig.nextState = 4;
          break;
        case 4:
          if ((GameConfig.keysDown | GameConfig.keysRepeat) != 0) {
            int unusedIdx = 0;
            int target = -1;
            int button;
            // The masks are tested in order, so if several keys are down the first match wins:
            // target 1 before 2, 3 and 0.
            if ((GameConfig.keysDown & 16388) != 0) {
              button = 11;
              target = 1;
            } else if ((GameConfig.keysDown & 65600) != 0) {
              button = 11;
              target = 2;
            } else if ((GameConfig.keysDown & 131328) != 0) {
              button = 11;
              target = 3;
            } else if ((GameConfig.keysDown & 32784) != 0) {
              button = 11;
              target = 0;
            } else {
              button = -1;
            }
            // A press on a target already done is ignored. flags[4] counts the correct presses so
            // far, so flags[6 + flags[4]] is the target expected next.
            if (target != -1 && doneFlags[target] == 0) {
              // Lights the pressed target for 250 ms; at about 50 ms per frame that lasts five
              // frames.
              GameConfig.flags[10 + target] = 250;
              if (GameConfig.flags[6 + GameConfig.flags[4]] == target) {
                doneFlags[target] = 1;
                GameConfig.flags[4]++;
              } else {
                // One wrong press ends the round as a loss. Reaching four correct presses ends it
                // as a win through the check below.
                GameConfig.advanceTurn(false);
                GameConfig.nextState = 6;
              }
            }
            if (GameConfig.flags[4] >= 4) {
              GameConfig.advanceTurn(true);
              GameConfig.nextState = 5;
            }
            if (GameConfig.timerLimit - GameConfig.timerElapsed / 1000 <= 15 || button != 12 || GameConfig.inputMode != 0) {
              break;
            }
            GameConfig.playSound(button);
          }
          break;
      }
    }
    if (screen == 2) {
      GameConfig.drawMessage(GameConfig.graphics, GameConfig.strings[5]);
      GameConfig.drawTimer();
      // Before the puzzle starts (states 0 to 2), the splash, screen or intro countdown is drawn
      // instead of the targets.
      if (GameConfig.state == 2 || GameConfig.state == 1 || GameConfig.state == 0) {
        if (GameConfig.state == 1) GameConfig.drawSplash();
        if (GameConfig.state == 0) GameConfig.drawScreen(false);
        if (GameConfig.state == 2) GameConfig.drawNumberBox(GameConfig.introTimer);
      } else {
        // State 3 draws no expressions. Done expressions fly off under velocity deltaX/deltaY plus
        // acceleration accelX/accelY. In subMode 2 the rest wobble in steps of 2 between -10 and
        // +10; at 10, the next frame computes 12, clamps it back to 10 and reverses direction.
        if (GameConfig.state != 3) for (int k = 0; k < 4; k++) {
          int unusedSlot = 0;
          if (doneFlags[k] == 1) {
            originX[k] += deltaX[k];
            originY[k] += deltaY[k];
            deltaX[k] += accelX[k];
            deltaY[k] += accelY[k];
          } else if (GameConfig.subMode == 2) {
            if (offsetDir[k] == 0) offsetX[k] += 2;
            else offsetX[k] -= 2;
            if (offsetX[k] > 10) {
              offsetX[k] = 10;
              offsetDir[k] = 1;
            }
            if (offsetX[k] < -10) {
              offsetX[k] = -10;
              offsetDir[k] = 0;
            }
          }
          // Only the expression at answerIndex is drawn with highlight 1.
          int highlight = 0;
          GameConfig.sprites[1].setPalette(1);
          switch (k) {
            case 0:
              if (answerIndex == 0) highlight = 1;
              GameConfig.sprites[1].drawString(GameConfig.graphics, expressions[k], originX[k] + offsetX[k], originY[k], 10, highlight);
              break;
            case 1:
              if (answerIndex == 1) highlight = 1;
              GameConfig.sprites[1].drawString(GameConfig.graphics, expressions[k], originX[k] + offsetX[k], originY[k], 3, highlight);
              break;
            case 2:
              if (answerIndex == 2) highlight = 1;
              GameConfig.sprites[1].drawString(GameConfig.graphics, expressions[k], originX[k] + offsetX[k], originY[k], 6, highlight);
              break;
            case 3:
              if (answerIndex == 3) highlight = 1;
              GameConfig.sprites[1].drawString(GameConfig.graphics, expressions[k], originX[k] + offsetX[k], originY[k], 3, highlight);
              break;
            default:
              break;
          }
        }
        for (int k = 0; k < 4; k++) {
          // While a highlight timer is positive it loses the frame's elapsed ms and frame k + 4 is
          // drawn instead of k. Once it reaches zero or below, the plain frame returns.
          if (GameConfig.flags[10 + k] > 0) {
            GameConfig.flags[10 + k] = (int) (GameConfig.flags[10 + k] - GameConfig.timestamps[2]);
            frameOffset = 4;
          } else {
            frameOffset = 0;
          }
          GameConfig.sprites[0].drawFrame(GameConfig.graphics, k + frameOffset, GameConfig.flags[2], GameConfig.flags[3] + 0, 0, 0, 0);
        }
        GameConfig.firstGroupSprites[0].setPalette(6);
        drawTextAt(label, 220, 40);
      }
      if (GameConfig.state > 0) GameConfig.drawHud();
      if (GameConfig.state == 5) GameConfig.drawResultBox(true);
      else if (GameConfig.state == 6) GameConfig.drawResultBox(false);
    }
    // Drops every per-round array so it can be collected; a later screen 0 call allocates them
    // again.
    if (screen == 3) {
      sprites0 = null;
      limits = null;
      shapes = null;
      spans = null;
      minSteps = null;
      digitA = null;
      digitB = null;
      digitC = null;
      digitD = null;
      flags = null;
      originX = null;
      originY = null;
      deltaX = null;
      accelX = null;
      deltaY = null;
      accelY = null;
      doneFlags = null;
      expressions = null;
      opSequence = null;
      offsetX = null;
      offsetDir = null;
      scores = null;
      BitmapFont.release();
    }
  }

  /**
   * Maps level to a step of 1 or more: level 50 with a 10-entry keyTable0 gives 50*10/100 + 1 = 6.
   * Each difficulty parameter is then taken from the key tables at that step.
   */
  static final void generateLevel() {
    byte step = (byte) ((GameConfig.level * keyTable0.length) / 100 + 1);
    targetCount2 = interpolateByte(step, levelBytes, keyTable0);
    maxWiggle = interpolateByte(step, levelBytes, keyTable1);
    minDistance = interpolateByte(step, levelBytes, keyTable2);
    maxDistance = interpolateByte(step, levelBytes, keyTable3);
    baseColor = interpolateInt(step, levelBytes, keyTable4);
    colorRange = interpolateShort(step, levelBytes, keyTable5);
    // From step 25 on, one extra random value is consumed, which shifts every later draw from
    // GameConfig.rng.
    if (step >= 25) GameConfig.rng.nextInt();
    // In subMode 1 a roll of 4 adds a second roll, reaching the colour prompt modes that
    // promptText handles as 4 to 8; those modes cap the target count at 5. Above level 89, modes 2
    // and 3 are rerolled.
    if (GameConfig.subMode == 1) {
      do {
        difficulty2 = GameConfig.randomBetween(0, 4);
        if (difficulty2 == 4) {
          difficulty2 += GameConfig.randomBetween(0, 4);
          targetCount2 = Math.min(targetCount2, 5);
        }
      } while (GameConfig.level > 89 && (difficulty2 == 2 || difficulty2 == 3));
    } else {
      if (step >= 25) difficulty2 = GameConfig.randomBetween(0, 1) == 0 ? 0 : 1;
      else difficulty2 = 0;
    }
    selectedIndex = -1;
    int targetCount = targetCount2;
    // flags[2] is the target count that every later loop over targets uses as its bound.
    GameConfig.flags[2] = targetCount;
    int span;
    // Example: maxDistance 80 gives a span of 80*90/100 + 1 = 73. The floor is minDistance +
    // targetCount + 1, which is 14 for minDistance 10 and 3 targets, so 73 is kept.
    if ((span = maxDistance * 90 / 100 + 1) < minDistance + targetCount + 1) span = minDistance + targetCount + 1;
    int[] offsets = shuffledIndices(minDistance, span, targetCount);
    for (int idx = 0; idx < targetCount; idx++) {
      // A draw of 0..999 above 500 negates the offset, so roughly half the targets get a negative
      // offset.
      if ((GameConfig.rng.nextInt() & 0x7fffffff) % 1000 + 0 > 500) offsets[idx] = -offsets[idx];
    }
    for (int idx = 0; idx < targetCount; idx++) {
      // flags[111+k] is each target's per-step vertical acceleration in placeTargets: baseColor
      // plus a random 0..colorRange-1 shifted into the integer part. A colorRange of 0 makes the
      // modulo throw ArithmeticException.
      GameConfig.flags[111 + idx] = baseColor + ((GameConfig.rng.nextInt() & 0x7fffffff) % (colorRange - 0) + 0 << 16);
    }
    int bestIndex = -1;
    int bestSquare = -9999;
    // Finds the offset with the largest square. When that square is positive, the offset is
    // replaced by maxDistance: offsets {12,-40,25} turn -40 into 80.
    for (int k = 0; k < targetCount; k++) {
      if (offsets[k] * offsets[k] <= bestSquare) continue;
      bestIndex = k;
      bestSquare = offsets[k] * offsets[k];
    }
    if (bestSquare > 0) offsets[bestIndex] = maxDistance;
    else offsets[bestIndex] = -maxDistance;
    long accum = 0L;
    // Positions and speeds are 16.16 fixed point
    for (int k = 0; k < targetCount; k++) {
      // Per-target slices are 9 apart (3, 12, 21 ... 111), so at most nine targets fit. This
      // random value, 24..215, becomes the x coordinate. Vertical speed (slot 30) is (130 +
      // offset) in 16.16. Slot 39 starts at animation 2 for side 0 and 0 otherwise.
      int startY = (GameConfig.rng.nextInt() & 0x7fffffff) % 192 + 24;
      int zero = 0;
      int side = (GameConfig.rng.nextInt() & 0x7fffffff) % 1000 + 0 < 500 ? 0 : 1;
      int x = startY << 16;
      int baseY = 132 << 16;
      GameConfig.flags[3 + k] = x;
      GameConfig.flags[12 + k] = baseY;
      GameConfig.flags[57 + k] = baseY;
      if (maxWiggle > 0) {
        GameConfig.flags[21 + k] = (GameConfig.rng.nextInt() & 0x7fffffff) % (-maxWiggle * 2 - maxWiggle + 1) + maxWiggle + 1 << 16;
      } else GameConfig.flags[21 + k] = zero;
      GameConfig.flags[30 + k] = (130 + offsets[k]) << 16;
      GameConfig.flags[66 + k] = GameConfig.flags[30 + k];
      GameConfig.flags[84 + k] = side;
      GameConfig.flags[75 + k] = 0;
      GameConfig.flags[93 + k] = 0;
      if (GameConfig.flags[84 + k] == 0) GameConfig.flags[39 + k] = 2;
      else GameConfig.flags[39 + k] = 0;
      GameConfig.flags[48 + k] = 0;
    }
    // Sets state as well as nextState, so the round logic runs at once instead of next tick.
    GameConfig.nextState = 4;
    GameConfig.state = 4;
    shuffleActive = false;
  }

  static final void placeTargets() {
    short pos = 0;
    // Gives each target a distinct phase used to stagger its starting point along its path.
    int[] targets = shuffledIndices(0, GameConfig.flags[2], GameConfig.flags[2]);
    // Mixes the key ids 0..8 with 50 random swaps; entry n becomes target n's key id, tested in
    // updateTargets with the mask 2 << id.
    int[] order = new int[9];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
    for (int i = 0; i < 50; i++) {
      int ia = GameConfig.randomBetween(0, order.length - 1);
      int ib = GameConfig.randomBetween(0, order.length - 1);
      int idx = order[ia];
      order[ia] = order[ib];
      order[ib] = idx;
    }
    // Colour modes push ids 3, 6, 7 and 8 away from each leading position. From [6,3,1,...],
    // position 0 swaps to [3,6,1] and then [1,6,3], and stops at 1.
    if (difficulty2 >= 4) {
      for (int i = 0; i < order.length; i++) {
        for (int idx = i + 1; idx < order.length; idx++) {
          if (order[i] == 3 || order[i] == 6 || order[i] == 7 || order[i] == 8) {
            int tmp = order[i];
            order[i] = order[idx];
            order[idx] = tmp;
          } else {
            break;
          }
        }
      }
    }
    // Precompute each target's vertical path until its upward speed runs out
    for (int i = 0; i < GameConfig.flags[2]; i++) {
      pathStarts[i] = pos;
      // Starts 18 or 24 pixels above 240 (240 << 16 in fixed point). The speed is negated so the
      // path climbs. The loop records a frame, adds acceleration and moves, until the speed is no
      // longer negative, so pathEnds marks the apex. Every target records at least one frame.
      int idx = 15728640;
      GameConfig.flags[30 + i] = -GameConfig.flags[30 + i];
      int y;
      if (GameConfig.flags[84 + i] == 0) y = idx - (18 << 16);
      else y = idx - (24 << 16);
      do {
        pathFrames[pos] = (short) (y >> 16);
        GameConfig.flags[30 + i] += (GameConfig.flags[111 + i] * speedFactor / 1000);
        y += (GameConfig.flags[30 + i] * speedFactor / 1000);
        pos++;
      } while (GameConfig.flags[30 + i] < 0);
      pathEnds[i] = (short) (pos - 1);
      // Places the starting cursor a fraction targets[i]/n up the path: a path 0..40 with 4
      // targets and phase 3 starts at 30.
      GameConfig.flags[75 + i] = pathStarts[i] + targets[i] * (pathEnds[i] - pathStarts[i]) / GameConfig.flags[2];
      GameConfig.flags[12 + i] = pathFrames[GameConfig.flags[75 + i]] << 16;
    }
    // Picks the correct target by mode: 0 has the smallest apex minus pad (highest on screen), 1
    // the largest apex plus pad, 2 the highest key id, 3 the lowest. Modes 4 to 8 force target 0
    // to a fixed key id.
    targetIndex = -1;
    int minLeft = 999;
    int maxRight = -999;
    int minRight = 999;
    int maxLeft = -999;
    int spare = 0;
    for (int n = 0; n < GameConfig.flags[2]; n++) {
      GameConfig.flags[102 + n] = order[n];
      int pad = GameConfig.flags[84 + n] == 0 ? 18 : 24;
      if (difficulty2 == 0 && pathFrames[pathEnds[n]] - pad < minLeft) {
        minLeft = pathFrames[pathEnds[n]] - pad;
        targetIndex = n;
      } else if (difficulty2 == 1 && pathFrames[pathEnds[n]] + pad > maxRight) {
        maxRight = pathFrames[pathEnds[n]] + pad;
        targetIndex = n;
      } else if (difficulty2 == 2 && GameConfig.flags[102 + n] > maxLeft) {
        maxLeft = GameConfig.flags[102 + n];
        targetIndex = n;
      } else if (difficulty2 == 3 && GameConfig.flags[102 + n] < minRight) {
        minRight = GameConfig.flags[102 + n];
        targetIndex = n;
      } else if (n == 0) {
        if (difficulty2 == 4) {
          targetIndex = n;
          GameConfig.flags[102 + n] = 0;
        } else if (difficulty2 == 7) {
          targetIndex = n;
          GameConfig.flags[102 + n] = 5;
        } else if (difficulty2 == 8) {
          targetIndex = n;
          GameConfig.flags[102 + n] = 4;
        } else if (difficulty2 == 6) {
          targetIndex = n;
          GameConfig.flags[102 + n] = 2;
        } else if (difficulty2 == 5) {
          targetIndex = n;
          GameConfig.flags[102 + n] = 1;
        }
        // The forced id is replaced elsewhere in order by the old order[0], so no later target
        // shares target 0's key id.
        for (int k = 1; k < order.length; k++) {
          if (order[k] == GameConfig.flags[102 + n]) {
            order[k] = order[0];
            break;
          }
        }
      }
    }
  }

  /**
   * Draws the background, then saves the clip so it can be restored after the two clipped passes.
   */
  static final void drawScene() {
    GameConfig.sprites[2].drawFrame(GameConfig.graphics, 0, 0, 240 - 8, 0, 0, 0);
    int clipX = GameConfig.graphics.getClipX();
    int clipY = GameConfig.graphics.getClipY();
    int clipWidth = GameConfig.graphics.getClipWidth();
    int clipHeight = GameConfig.graphics.getClipHeight();
    GameConfig.graphics.setClip(0, 24 + 2, 240, 240 - 1);
    for (int i = 0; i < GameConfig.flags[2]; i++) {
      if (GameConfig.flags[39 + i] != -1) {
        int px = GameConfig.flags[3 + i] >> 16;
        int py = GameConfig.flags[12 + i] >> 16;
        // The key label frame is 21 + id for side 0 and 12 + id otherwise. It is skipped during
        // animation 4, the removal animation.
        int tile = 12 + GameConfig.flags[102 + i];
        if (GameConfig.flags[84 + i] == 0) {
          tile = 21 + GameConfig.flags[102 + i];
        }
        // Taking the counter modulo the frame count keeps the index in range if the animation
        // changed since the counter last advanced.
        int frameIdx = GameConfig.flags[48 + i] % GameConfig.sprites[0].getFrameCount(GameConfig.flags[39 + i]);
        GameConfig.sprites[0].drawAnimationFrame(GameConfig.graphics, GameConfig.flags[39 + i], frameIdx, px, py, 0, 0, 0);
        if (GameConfig.flags[39 + i] != 4) {
          GameConfig.sprites[0].drawFrame(GameConfig.graphics, tile, px, py, 0, 0, 0);
        }
        // The correct target flashes between palettes 0 and 1 by tickCount parity, while the wrong
        // pick alternates 2 and 3.
        if (i == expectedAnswer) {
          if (GameConfig.flags[39 + i] < 4) {
            GameConfig.sprites[1].setPalette((int) (0L + (tickCount & 1L)));
            GameConfig.sprites[1].drawAnimationFrame(GameConfig.graphics, GameConfig.flags[39 + i], frameIdx, px, py, 0, 0, 0);
          }
        } else if (i == lastKey) {
          GameConfig.sprites[1].setPalette((int) (2L + (tickCount & 1L)));
          GameConfig.sprites[1].drawAnimationFrame(GameConfig.graphics, GameConfig.flags[39 + i], frameIdx, px, py, 0, 0, 0);
        }
      }
    }
    // Mirrored reflection below the water line
    GameConfig.graphics.setClip(0, 240 - 8, 240, 37);
    int savedBank = GameConfig.sprites[0].getPalette();
    GameConfig.sprites[0].setPalette(1);
    for (int i = 0; i < GameConfig.flags[2]; i++) {
      if (GameConfig.flags[39 + i] != -1) {
        int px = GameConfig.flags[3 + i] >> 16;
        // Mirrors about y 240, so a target at y 200 draws at 280. Only the 37-pixel band from 232
        // is visible.
        int py = (240 * 2) - (GameConfig.flags[12 + i] >> 16);
        int tile = 12 + GameConfig.flags[102 + i];
        if (GameConfig.flags[84 + i] == 0) {
          tile = 21 + GameConfig.flags[102 + i];
        }
        GameConfig.sprites[0].drawAnimationFrame(GameConfig.graphics, GameConfig.flags[39 + i], GameConfig.flags[48 + i] % GameConfig.sprites[0].getFrameCount(GameConfig.flags[39 + i]), px, py, 0, 0, 0);
        if (GameConfig.flags[39 + i] != 4) {
          GameConfig.sprites[0].drawFrame(GameConfig.graphics, tile, px, py, 2, 0, 0);
        }
        // This pass also changes state: when a target's path cursor is back at its start, it
        // switches to animation 3 (side 0) or 1 and restarts its frame counter.
        if (GameConfig.flags[39 + i] != -1 && GameConfig.flags[39 + i] != 4 && GameConfig.flags[75 + i] == pathStarts[i]) {
          GameConfig.flags[39 + i] = GameConfig.flags[84 + i] == 0 ? 3 : 1;
          GameConfig.flags[48 + i] = 0;
        }
      }
    }
    GameConfig.sprites[0].setPalette(savedBank);
    GameConfig.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    // Advances every frame counter. At the end of a cycle, animation 4 removes the target (-1) and
    // the others fall back to 2 or 0.
    for (int i = 0; i < GameConfig.flags[2]; i++) {
      if (GameConfig.flags[39 + i] != -1) {
        int next = GameConfig.flags[48 + i];
        next++;
        if (next >= GameConfig.sprites[0].getFrameCount(GameConfig.flags[39 + i])) {
          if (GameConfig.flags[39 + i] == 4) {
            GameConfig.flags[39 + i] = -1;
          } else {
            GameConfig.flags[39 + i] = GameConfig.flags[84 + i] == 0 ? 2 : 0;
          }
          next = 0;
        }
        GameConfig.flags[48 + i] = next;
      }
    }
    String text;
    drawTextDefault(text = promptText(), 240 + 50);
  }

  /**
   * Modes 0 to 3 use fixed strings; modes 4 to 8 fill the %1 of one template with colorCode;
   * anything else shows "?".
   */
  static final String promptText() {
    switch (difficulty2) {
      case 0:
        return GameConfig.strings[221];
      case 1:
        return GameConfig.strings[222];
      case 2:
        return GameConfig.strings[223];
      case 3:
        return GameConfig.strings[224];
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        return GameConfig.replaceFirst(GameConfig.strings[225], "%1", colorCode());
      default:
        return "?";
    }
  }

  /**
   * Traced: mode 6 gives "^a" + strings[248] + "^6". A mode outside 4 to 8 would index
   * strings[-1], so only promptText's colour cases call this.
   */
  static final String colorCode() {
    int textIndex = -1;
    int hexValue = 6;
    switch (difficulty2) {
      case 4:
        textIndex = 254;
        hexValue = 2;
        break;
      case 5:
        textIndex = 252;
        hexValue = 4;
        break;
      case 6:
        textIndex = 248;
        hexValue = 10;
        break;
      case 7:
        textIndex = 249;
        hexValue = 12;
        break;
      case 8:
        textIndex = 251;
        hexValue = 3;
        break;
    }
    return new StringBuffer().append("^").append(Integer.toHexString(hexValue)).append(GameConfig.strings[textIndex]).append("^").append(Integer.toHexString(6)).toString();
  }

  /**
   * Runs one tick: moves every live target, reads keys for a pick, then steps the removal
   * sequence.
   */
  static final void updateTargets() {
    for (int i = 0; i < GameConfig.flags[2]; i++) {
      if (GameConfig.flags[39 + i] != -1) {
        int newPos;
        // Past the path's end the target runs the path backwards
        if ((newPos = GameConfig.flags[75 + i]) > pathEnds[i]) newPos = pathEnds[i] + (pathEnds[i] - newPos + 1);
        GameConfig.flags[12 + i] = pathFrames[newPos] << 16;
        if (GameConfig.flags[75 + i] >= pathStarts[i] + (pathEnds[i] - pathStarts[i]) * 2) GameConfig.flags[75 + i] = pathStarts[i];
        else GameConfig.flags[75 + i]++;
        // A target is clamped to x 24 or 216 and its horizontal speed flips before it moves, so it
        // bounces off both edges.
        if (GameConfig.flags[3 + i] >> 16 < 24) {
          GameConfig.flags[3 + i] = 24 << 16;
          GameConfig.flags[21 + i] = -GameConfig.flags[21 + i];
        } else if (GameConfig.flags[3 + i] >> 16 > 240 - 24) {
          GameConfig.flags[3 + i] = (240 - 24) << 16;
          GameConfig.flags[21 + i] = -GameConfig.flags[21 + i];
        }
        GameConfig.flags[3 + i] += GameConfig.flags[21 + i] * speedFactor / 1000;
      }
    }
    int hit = -1;
    for (int k = 0; k < GameConfig.flags[2]; k++) {
      // Only the first target whose key bit is down counts, and only while nothing is selected
      // yet. keysPressedNow is cleared so the press is consumed.
      if ((GameConfig.keysDown & (2 << GameConfig.flags[102 + k])) != 0 && selectedIndex == -1) {
        GameConfig.keysPressedNow = 0;
        hit = k;
        break;
      }
    }
    if (hit >= 0) {
      selectedIndex = hit;
      if (hit == targetIndex) {
        GameConfig.advanceTurn(true);
        GameConfig.nextState = 5;
        GameConfig.state = 5;
        lastKey = -1;
      } else {
        GameConfig.advanceTurn(false);
        GameConfig.nextState = 6;
        GameConfig.state = 6;
        lastKey = hit;
      }
      // Lets drawScene flash the correct target during the result state.
      expectedAnswer = targetIndex;
      // Starts the removal sequence whenever there are at least two targets.
      for (int k = 0; k < GameConfig.flags[2]; k++) {
        if (k != targetIndex) {
          shuffleActive = true;
          shuffleTicks = 0;
          shuffleStep = -1;
        }
      }
    }
    // Every second tick shuffleStep advances by one, and that target gets the removal animation
    // unless it is the correct one or the one picked.
    if (shuffleActive) {
      shuffleTicks++;
      if (shuffleTicks % 2 == 0) {
        shuffleStep++;
        if (shuffleStep == targetIndex || shuffleStep == selectedIndex) {
        } else {
          GameConfig.flags[39 + shuffleStep] = 4;
          GameConfig.flags[48 + shuffleStep] = 0;
        }
      }
    }
  }

}
