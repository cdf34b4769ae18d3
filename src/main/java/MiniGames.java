/*
 * Runs a rotating maze mini-game and holds helpers for a coloured-pieces fraction puzzle.
 * tiltMazeGame(stage) is the entry point: it sets up, steps a state machine, paints and releases.
 * During play, state 9 calls updateMaze every tick and painting calls drawMaze. Both keep their shared
 * state in GameConfig.flags and in the static maze, rotation and player arrays. updateMaze turns the
 * board and slides the ball, and drawMaze projects every cell through the one shared rotation
 * matrix. The puzzle helpers pack pieces into ints, draw them by puzzle type and check a candidate
 * numerator/denominator against a target.
 */
import java.io.IOException;
import java.io.InputStream;

public final class MiniGames {
    /**
     * Set to -1 by changeState; nothing else in this file reads it.
     */
    static long stateStartTime = 0L;
    static byte[] buffer;
    static int offset;
    static String text = "";
    static long timestamp = 0L;
    static int width;
    static int height;
    static int index;
    static int[] values;
    static boolean[][] flags;
    static int posX;
    static int posY;
    static int mode = 0;
    static int cursorX;
    static int cursorY;
    /**
     * Counts how many times tiltMazeGame ran its update stage.
     */
    static int updateCount = 0;
    /**
     * Wall bits per cell, indexed [x][y]. Bit 1 is a wall on the cell's top edge, bit 2 a wall on
     * its left edge, and bit 4 marks the goal cell.
     */
    static byte[][] maze;
    /**
     * 2x2 matrix shared by rotate. setRotation overwrites it, so callers must set it again before
     * rotating with another angle.
     */
    static int[][] rotation;
    /**
     * Target board angle for each of the four gravity directions, in steps of a quarter turn;
     * vars[8] indexes it.
     */
    static int[] directionAngles;
    /**
     * Ball cell as {x, y}. loadMaze and the fall loop write it.
     */
    static int[] playerCell;
    /**
     * Drawn ball centre as {x, y} in the same fixed-point cell units as the unrotated grid, with
     * the maze centre at the origin.
     */
    static int[] playerPos;
    static final int[] COLORS = {16711680, 65280, 255, 16776960, 16711935, 16744448};
    /**
     * Each entry is count << 8 | colour index (see addPiece); only the first pieceCount entries
     * are used.
     */
    static int[] pieces;
    static int pieceCount;
    /**
     * Sum of the counts of all added pieces; drawPieces uses it to pick the sprite layout.
     */
    static int pieceTotal;
    /**
     * Selects the layout in drawPieces: 0 tiles frames in a grid, while 1 and 2 draw sprite parts
     * centred at (120,111).
     */
    static int puzzleType;
    /**
     * Only element 0 is read here: it is the number of tiles per row in layout 0.
     */
    static int[] gridColumns;
    /**
     * -1 means nothing is selected (see resetPieces).
     */
    static int selection;
    static int numerator;
    static int denominator;
    static int targetNumerator;
    static int targetDenominator;
    /**
     * Fixed-point one: the unit scale for setRotation and the exact cos/sin used for quarter-turn
     * angles.
     */
    public static int fixedOne = toFixed(1);

    static final void updateMaze() {
        // Turn the maze left or right once the previous move and turn are done
        if (GameConfig.flags[9] != 0 && GameConfig.flags[11] != 0) {
            // One key group turns the gravity index down by one, wrapping to the last entry. It
            // also clears the turn-done flag and the ball speed so the next frames animate the
            // turn. vars[6] counts moves, and vars[21] starts a 2-frame arrow nudge.
            if ((GameConfig.keysPressed & 0x10040) != 0) {
                GameConfig.flags[21] = 2;
                GameConfig.flags[9] = 0;
                GameConfig.flags[10] = 0;
                GameConfig.flags[8]--;
                if (GameConfig.flags[8] < 0) {
                    GameConfig.flags[8] += directionAngles.length;
                }
                GameConfig.flags[6]++;
            }
            // The other key group turns the index up by one modulo the number of directions;
            // vars[21] becomes -2 so the opposite arrow is nudged.
            if ((GameConfig.keysPressed & 0x8010) != 0) {
                GameConfig.flags[21] = -2;
                GameConfig.flags[9] = 0;
                GameConfig.flags[10] = 0;
                GameConfig.flags[8] = (GameConfig.flags[8] + 1) % directionAngles.length;
                GameConfig.flags[6]++;
            }
        }
        // Rotate towards the target angle along the shortest way (411774 is a full turn)
        int target;
        int delta;
        // The difference is folded into plus or minus half a turn so the board never spins the
        // long way. Example: current 308829 and target 0 give -308829, which is below -205887 and
        // becomes 102945, so the board turns forwards and wraps past a full turn.
        if ((delta = (target = directionAngles[GameConfig.flags[8]]) - GameConfig.flags[5]) > 205887) {
            delta = -411774 + delta;
        } else if (delta < -205887) {
            delta = 411774 + delta;
        }
        // Each frame moves a fifth of the remaining angle plus a small constant, which eases out
        // and still ends in finite steps.
        int step = fixedMul(Math.abs(delta), fraction(1, 5)) + fraction(1, 20);
        // Once the remaining angle fits in one step, it snaps exactly to the target and sets
        // vars[9], the turn-done flag that gates both key input and falling.
        if (Math.abs(delta) <= step) {
            GameConfig.flags[5] = target;
            GameConfig.flags[9] = 1;
        } else if (delta > 0) {
            GameConfig.flags[5] = (GameConfig.flags[5] + step) % 411774;
        } else {
            GameConfig.flags[5] -= step;
            if (GameConfig.flags[5] < 0) {
                GameConfig.flags[5] += 411774;
            }
        }
        // Let the ball fall in the current gravity direction until it hits a wall or the goal
        if (GameConfig.flags[9] != 0 && GameConfig.flags[11] != 0) {
            int[] previous = new int[2];
            // Moves one cell per pass and repeats until a pass changes nothing. So the ball ends
            // against a wall, at the maze edge, or on the goal, which sets vars[12] and stops
            // further passes. Moving down checks the top wall of the cell below, and moving up
            // checks the current cell's top wall. Moving left checks the current cell's left wall,
            // and moving right checks the left wall of the cell to the right.
            do {
                previous[0] = playerCell[0];
                previous[1] = playerCell[1];
                if ((maze[playerCell[0]][playerCell[1]] & 4) != 0) {
                    GameConfig.flags[12] = 1;
                } else if (GameConfig.flags[8] == 0) {
                    if (playerCell[1] < GameConfig.flags[20] - 1 && (maze[playerCell[0]][playerCell[1] + 1] & 1) == 0) {
                        playerCell[1]++;
                    }
                } else if (GameConfig.flags[8] == 1) {
                    if (playerCell[0] > 0 && (maze[playerCell[0]][playerCell[1]] & 2) == 0) {
                        playerCell[0]--;
                    }
                } else if (GameConfig.flags[8] == 2) {
                    if (playerCell[1] > 0 && (maze[playerCell[0]][playerCell[1]] & 1) == 0) {
                        playerCell[1]--;
                    }
                } else if (GameConfig.flags[8] == 3 && playerCell[0] < GameConfig.flags[19] - 1 && (maze[playerCell[0] + 1][playerCell[1]] & 2) == 0) {
                    playerCell[0]++;
                }
            } while (previous[0] != playerCell[0] || previous[1] != playerCell[1]);
        }
        // Assume the ball has arrived; any axis that still has to move clears this again below.
        GameConfig.flags[11] = 1;
        // Grid coordinates are shifted by half the size so the maze rotates about its middle. With
        // an odd width of 5 the shift is -2.
        int offsetX = -GameConfig.flags[19] / 2;
        int offsetY = -GameConfig.flags[20] / 2;
        // Move the drawn ball position towards the centre of its cell
        for (int axis = 0; axis < 2; axis++) {
            // Cell centre in fixed point. Example: width 5 and cell x 3 give toFixed(3 - 2) +
            // half, i.e. 1.5 cells right of the origin.
            int goal = toFixed(playerCell[axis] + (axis == 0 ? offsetX : offsetY)) + fraction(1, 2);
            // A negative speed (set to -1 by initMaze) places the ball straight on its cell
            // without animating.
            if (GameConfig.flags[10] < 0) {
                playerPos[axis] = goal;
            } else if (playerPos[axis] < goal) {
                GameConfig.flags[11] = 0;
                playerPos[axis] += GameConfig.flags[10];
                if (playerPos[axis] > goal) {
                    playerPos[axis] = goal;
                }
            } else if (playerPos[axis] > goal) {
                GameConfig.flags[11] = 0;
                playerPos[axis] -= GameConfig.flags[10];
                if (playerPos[axis] < goal) {
                    playerPos[axis] = goal;
                }
            }
        }
        // The level only ends once the ball has both reached the goal cell and finished sliding
        // onto it.
        if (GameConfig.flags[11] != 0 && GameConfig.flags[12] != 0) {
            GameConfig.advanceTurn(true);
            changeState(7);
        }
        if (GameConfig.flags[11] != 0) {
            // A nonzero speed means the ball was moving, so an animation starts: frame 9 on
            // reaching the goal, 2 for an ordinary landing. drawMaze then steps it.
            if (GameConfig.flags[10] != 0) {
                if (GameConfig.flags[12] != 0) {
                    GameConfig.flags[13] = 9;
                } else {
                    GameConfig.flags[13] = 2;
                }
            }
            GameConfig.flags[10] = 0;
            return;
        }
        // Still moving: the speed grows each frame in proportion to the frame time, so longer
        // falls speed up.
        GameConfig.flags[10] += fraction(GameConfig.frameTime, 400);
    }

    static final void initMaze() {
        // Allocated lazily on first use and freed in tiltMazeGame stage 3.
        if (directionAngles == null) {
            directionAngles = new int[]{0, 102943, 205887, 308829};
        }
        GameConfig.holdTime = 0;
        // playerCell must exist before loadMaze, which writes the start cell into it.
        if (rotation == null) {
            rotation = new int[2][2];
            playerCell = new int[2];
            playerPos = new int[2];
        }
        // Identity matrix until drawMaze sets the real angle.
        setRotation(0, fixedOne);
        // The level never starts below the current difficulty; after a win tiltMazeGame raises
        // vars[22] by one.
        if (GameConfig.flags[22] < GameConfig.level) {
            GameConfig.flags[22] = GameConfig.level;
        }
        // -1 makes the first updateMaze place the ball directly on its start cell, and drawMaze
        // hides the ball until then.
        GameConfig.flags[10] = -1;
        GameConfig.flags[12] = 0;
        GameConfig.flags[11] = 0;
        GameConfig.flags[6] = 0;
        loadMaze(GameConfig.flags[22]);
        GameConfig.flags[8] = 0;
        GameConfig.flags[5] = 0;
        // Frame 1 is the resting ball frame that the landing animation returns to.
        GameConfig.flags[13] = 1;
        GameConfig.flags[21] = 0;
    }

    static final void loadMaze(int level) {
        try {
            System.out.println(new StringBuffer().append("LOADING MAZE: ").append(level).toString());
            InputStream in;
            // The first byte of the resource is the number of mazes stored; a level past the end
            // wraps around by modulo. Example: 10 mazes and level 13 select maze 3.
            int count = (in = "".getClass().getResourceAsStream("/mazes.dat")).read();
            int mazeIndex;
            if ((mazeIndex = level % count) > count) {
                mazeIndex = GameConfig.randomBetween(67, count - 1);
            }
            // Skip the mazes before the wanted one
            for (int skipped = 0; skipped < mazeIndex; skipped++) {
                int length = in.read();
                long skip = in.skip(length);
                for (; skip < length; length = (int) (length - skip), skip = in.skip(length)) {}
            }
            // Drops the selected record's length byte; the width and height follow it.
            in.read();
            GameConfig.flags[19] = in.read();
            GameConfig.flags[20] = in.read();
            maze = new byte[GameConfig.flags[19]][GameConfig.flags[20]];
            // Cells are read row by row (y outer, x inner) but stored as maze[x][y]. '+' gives
            // both walls, '-' the top wall, '|' the left wall, and any other character an open
            // cell.
            for (int y = 0; y < GameConfig.flags[20]; y++) {
                for (int x = 0; x < GameConfig.flags[19]; x++) {
                    int walls = 0;
                    char cell;
                    switch (cell = (char) in.read()) {
                        case '+':
                            walls = 3;
                            break;
                        case '-':
                            walls = 1;
                            break;
                        case '|':
                            walls = 2;
                            break;
                        default:
                            break;
                    }
                    maze[x][y] = (byte) walls;
                }
            }
            // After the cells come the start cell and the goal cell, one byte per coordinate.
            playerCell[0] = in.read();
            playerCell[1] = in.read();
            int goalX = in.read();
            int goalY = in.read();
            maze[goalX][goalY] |= 4;
            in.close();
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
    }

    static final void setRotation(int angle, int scale) {
        int cosValue;
        int sinValue;
        // The four quarter-turn angles use exact values instead of cos/sin, so walls at rest line
        // up exactly.
        if (angle == 0) {
            cosValue = fixedOne;
            sinValue = 0;
        } else if (angle == 102943) {
            cosValue = 0;
            sinValue = fixedOne;
        } else if (angle == 205887) {
            cosValue = -fixedOne;
            sinValue = 0;
        } else if (angle == 308829) {
            cosValue = 0;
            sinValue = -fixedOne;
        } else {
            cosValue = Painter.fixedCos(angle);
            sinValue = Painter.fixedSin(angle);
        }
        // Scaling is folded into the matrix, so one rotate call both turns the point and converts
        // cell units to pixels (drawMaze scales by 26).
        int scaledCos = fixedMul(scale, cosValue);
        int scaledSin = fixedMul(scale, sinValue);
        rotation[0][0] = scaledCos;
        rotation[1][0] = scaledSin;
        rotation[0][1] = -scaledSin;
        rotation[1][1] = scaledCos;
    }

    static final void rotate(int[] point) {
        rotate(point, point);
    }

    /**
     * Computes x' = c*x + s*y and y' = -s*x + c*y. Example: a quarter turn (c = 0, s = one) maps
     * (1,0) to (0,-1). x and y are copied first, so point and result may be the same array.
     */
    static final void rotate(int[] point, int[] result) {
        int x = point[0];
        int y = point[1];
        result[0] = fixedMul(rotation[0][0], x) + fixedMul(rotation[1][0], y);
        result[1] = fixedMul(rotation[0][1], x) + fixedMul(rotation[1][1], y);
    }

    static final void drawWall(int[] from, int[] to) {
        // Converts fixed-point ends to pixels and offsets them by the screen centre held in
        // vars[3] and vars[4].
        drawThickLine(toInt(from[0]) + GameConfig.flags[3], toInt(from[1]) + GameConfig.flags[4], toInt(to[0]) + GameConfig.flags[3], toInt(to[1]) + GameConfig.flags[4]);
    }

    static final void drawMarker(int[] point, int frame, boolean goal) {
        int x = toInt(point[0]) + GameConfig.flags[3];
        int y = toInt(point[1]) + GameConfig.flags[4];
        // The goal always uses frame 0 of the sprite; the frame argument is not read.
        if (goal) {
            GameConfig.sprites[0].drawFrame(GameConfig.graphics, 0, x, y, 0, 0, 0);
            return;
        }
        // The ball is drawn at its animation frame vars[13]; frames outside 9..14 are placed 3
        // pixels lower.
        if (GameConfig.flags[13] < 9 || GameConfig.flags[13] > 14) {
            y += 3;
        }
        GameConfig.sprites[0].drawFrame(GameConfig.graphics, GameConfig.flags[13], x, y, 0, 0, 0);
    }

    static final void drawThickLine(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        GameConfig.graphics.setColor(0);
        // Two colour-0 lines are drawn one pixel to each side, across the main direction of the
        // line, and then the centre line in the wall colour, giving a 3-pixel outlined wall.
        if (Math.abs(dy) > Math.abs(dx)) {
            GameConfig.graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
            GameConfig.graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
        } else {
            GameConfig.graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
            GameConfig.graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        }
        GameConfig.graphics.setColor(14211288);
        GameConfig.graphics.drawLine(x1, y1, x2, y2);
    }

    static final void drawMaze() {
        // Default screen centre for the maze; mode 2 shifts it further below.
        GameConfig.flags[3] = 120;
        GameConfig.flags[4] = 128;
        GameConfig.flags[14] = GameConfig.subMode == 2 ? 1 : 0;
        // Shake and swing the maze centre in this mode
        if (GameConfig.flags[14] != 0) {
            GameConfig.flags[15] = 1;
            GameConfig.flags[18] = 5;
            GameConfig.flags[17] = 500;
            // With vars[15] = 1 the shake is 240 * 1 / 100 = 2 pixels in each direction.
            int shake = 240 * GameConfig.flags[15] / 100;
            GameConfig.flags[3] += GameConfig.randomBetween(-shake, shake);
            GameConfig.flags[4] += GameConfig.randomBetween(-shake, shake);
            int[] offsetVec = new int[2];
            // The swing radius is 240 * 5 / 100 = 12 pixels, turned by the swing angle in
            // vars[16]. This reuses the shared rotation matrix, which is why it is reset for the
            // board below.
            offsetVec[0] = toFixed(240 * GameConfig.flags[18] / 100);
            setRotation(GameConfig.flags[16], fixedOne);
            rotate(offsetVec);
            GameConfig.flags[3] += toInt(offsetVec[0]);
            GameConfig.flags[4] += toInt(offsetVec[1]);
            // The swing angle advances with frame time and wraps at a full turn.
            GameConfig.flags[16] += fraction(GameConfig.frameTime, GameConfig.flags[17]);
            GameConfig.flags[16] %= 411774;
        }
        // Board angle with a scale of 26 pixels per cell.
        setRotation(GameConfig.flags[5], toFixed(26));
        int[] topLeft = new int[2];
        int[] topRight = new int[2];
        int[] bottomLeft = new int[2];
        int[] bottomRight = new int[2];
        int[] center = new int[2];
        int offsetX = -GameConfig.flags[19] / 2;
        int offsetY = -GameConfig.flags[20] / 2;
        // Each cell draws only its top and left walls, taken from its own bits; edges shared with
        // neighbours are drawn by the neighbour.
        for (int x = 0; x < GameConfig.flags[19]; x++) {
            for (int y = 0; y < GameConfig.flags[20]; y++) {
                int wallTop = (maze[x][y] & 1) != 0 ? 1 : 0;
                int wallLeft = (maze[x][y] & 2) != 0 ? 1 : 0;
                int goal = (maze[x][y] & 4) != 0 ? 1 : 0;
                topLeft[0] = toFixed(x + 0 + offsetX);
                topLeft[1] = toFixed(y + 0 + offsetY);
                topRight[0] = toFixed(x + 1 + offsetX);
                topRight[1] = toFixed(y + 0 + offsetY);
                bottomLeft[0] = toFixed(x + 0 + offsetX);
                bottomLeft[1] = toFixed(y + 1 + offsetY);
                bottomRight[0] = toFixed(x + 1 + offsetX);
                bottomRight[1] = toFixed(y + 1 + offsetY);
                // The centre is taken before rotation, half a cell in from the top-left corner,
                // then turned with the corners.
                center[0] = topLeft[0] + fraction(1, 2);
                center[1] = topLeft[1] + fraction(1, 2);
                rotate(topLeft);
                rotate(topRight);
                rotate(bottomLeft);
                rotate(bottomRight);
                rotate(center);
                GameConfig.graphics.setColor(0);
                if (wallTop != 0) {
                    drawWall(topLeft, topRight);
                }
                if (wallLeft != 0) {
                    drawWall(topLeft, bottomLeft);
                }
                if (goal != 0) {
                    GameConfig.graphics.setColor(0);
                    drawMarker(center, 11 - (int) (GameConfig.elapsedTime % 800 * 3 / 800), true);
                }
            }
        }
        // The ball is skipped while the speed is still -1, before the first update has placed it.
        if (GameConfig.flags[10] >= 0) {
            int[] ball;
            (ball = new int[2])[0] = playerPos[0];
            ball[1] = playerPos[1];
            rotate(ball);
            GameConfig.graphics.setColor(16711680);
            drawMarker(ball, 8, false);
            GameConfig.graphics.setColor(16777215);
        }
        // Advance the ball animation
        if (GameConfig.flags[13] >= 2 && GameConfig.flags[13] < 8) {
            GameConfig.flags[13]++;
        } else if (GameConfig.flags[13] == 8) {
            GameConfig.flags[13] = 1;
        } else if (GameConfig.flags[13] >= 9 && GameConfig.flags[13] < 14) {
            GameConfig.flags[13]++;
        }
        // A nonzero vars[21] shifts one arrow inwards by that many pixels. It decays by one per
        // paint, so the nudge lasts two frames.
        int leftArrowX = 5 + (GameConfig.flags[21] < 0 ? -GameConfig.flags[21] : 0);
        int rightArrowX = 235 + (GameConfig.flags[21] > 0 ? -GameConfig.flags[21] : 0);
        GameConfig.sprites[0].drawFrame(GameConfig.graphics, 15, leftArrowX, 240, 0, 0, 0);
        GameConfig.sprites[0].drawFrame(GameConfig.graphics, 16, rightArrowX, 240, 0, 0, 0);
        if (GameConfig.flags[21] > 0) {
            GameConfig.flags[21]--;
        } else if (GameConfig.flags[21] < 0) {
            GameConfig.flags[21]++;
        }
        Painter.drawTextDefault(GameConfig.text[537], 288);
    }

    // Stage 0 initialises, 1 updates, 2 paints and 3 releases the maze game
    public static final void tiltMazeGame(int stage) {
        // Stage 0: a fresh vars array of 23 zeros, level 0. The pause timer starts at 3999, at or
        // above the 1500 threshold that state 1 checks.
        if (stage == 0) {
            GameConfig.flags = new int[23];
            GameConfig.startLevel();
            GameConfig.flags[0] = 0;
            GameConfig.prepareCountdown(2, 0);
            GameConfig.flags[2] = 3999;
            GameConfig.flags[22] = 0;
        }
        if (stage == 1) {
            // The pending state becomes current only here, at the start of an update.
            GameConfig.currentState = GameConfig.nextState;
            updateCount++;
            if (GameConfig.currentState != 1) {
                // A pause moves to state 1 at once and restarts its timer at 0.
                if (GameConfig.updateTimer(true)) {
                    GameConfig.nextState = 1;
                    GameConfig.currentState = 1;
                    GameConfig.flags[2] = 0;
                    GameConfig.setSoftKeys(-5, -5);
                    GameConfig.stopTimer();
                }
                GameConfig.updateHold();
            }
            switch (GameConfig.currentState) {
                case 0:
                    if (GameConfig.anyKeyPressed()) {
                        changeState(2);
                    }
                    break;
                case 1:
                    {
                        int[] vars = GameConfig.flags;
                        vars[2] = vars[2] + GameConfig.frameTime;
                        // The pause ends after 1500 of accumulated frame time, or earlier on any
                        // key press or release.
                        if (GameConfig.flags[2] < 1500 && (GameConfig.keysPressed | GameConfig.keysReleased) == 0) {
                            break;
                        }
                        GameConfig.finishGame();
                        break;
                    }
                // Flow: menu 0, then intro 2, then 3 loads the maze, then 4, then play 9. A result
                // in 7 or 8 goes back to 3, and only 7 advances the level.
                case 2:
                    if (GameConfig.updateIntro()) {
                        changeState(3);
                    }
                    break;
                case 3:
                    initMaze();
                    changeState(4);
                    break;
                case 4:
                    changeState(9);
                    break;
                case 7:
                case 8:
                    if (GameConfig.updateFlash()) {
                        if (GameConfig.currentState == 7) {
                            GameConfig.flags[22]++;
                        }
                        changeState(3);
                    }
                    break;
                case 9:
                    updateMaze();
                    break;
                default:
                    break;
            }
        }
        if (stage == 2) {
            GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[2]);
            GameConfig.drawTimer();
            // Every state other than menu, pause and intro shows the maze, including the result
            // states 7 and 8, so the board stays visible under the result.
            if (GameConfig.currentState != 2 && GameConfig.currentState != 1 && GameConfig.currentState != 0 || GameConfig.currentState == 7 || GameConfig.currentState == 8) {
                drawMaze();
            } else if (GameConfig.currentState == 1) {
                GameConfig.drawTimeUp();
            } else if (GameConfig.currentState == 0) {
                GameConfig.drawInstructions(false);
            } else {
                GameConfig.drawNumberBox(GameConfig.introTimer);
            }
            if (GameConfig.currentState > 0) {
                GameConfig.drawHud();
            }
            if (GameConfig.currentState == 7) {
                GameConfig.drawResultBox(true);
            } else if (GameConfig.currentState == 8) {
                GameConfig.drawResultBox(false);
            }
        }
        if (stage == 3) {
            // Drops the maze arrays so the next stage 0 and initMaze allocate them again.
            rotation = (int[][]) null;
            maze = (byte[][]) null;
            directionAngles = null;
            playerCell = null;
            playerPos = null;
            BitmapFont.clearCache();
        }
    }

    static final String colorName(int color) {
        switch (color) {
            case 255:
                // Wraps the localized colour name between two ^ codes. Example: 65280 gives "^c" +
                // text[249] + "^6", since toHexString(12) is "c".
                return new StringBuffer().append("^").append(Integer.toHexString(2)).append(GameConfig.text[250]).append("^")
                        .append(Integer.toHexString(6)).toString();
            case 65280:
                return new StringBuffer().append("^").append(Integer.toHexString(12)).append(GameConfig.text[249]).append("^")
                        .append(Integer.toHexString(6)).toString();
            case 16711680:
                return new StringBuffer().append("^").append(Integer.toHexString(10)).append(GameConfig.text[248]).append("^")
                        .append(Integer.toHexString(6)).toString();
            case 16711935:
                return new StringBuffer().append("^").append(Integer.toHexString(3)).append(GameConfig.text[251]).append("^")
                        .append(Integer.toHexString(6)).toString();
            case 16744448:
                return new StringBuffer().append("^").append(Integer.toHexString(5)).append(GameConfig.text[253]).append("^")
                        .append(Integer.toHexString(6)).toString();
            case 16776960:
                return new StringBuffer().append("^").append(Integer.toHexString(4)).append(GameConfig.text[252]).append("^")
                        .append(Integer.toHexString(6)).toString();
            default:
                return "???";
        }
    }

    /**
     * Maps a colour value to the palette index given to setPalette; any value not listed throws.
     */
    static final int colorIndex(int color) {
        switch (color) {
            case 255:
                return 2;
            case 65280:
                return 1;
            case 16711680:
                return 0;
            case 16711935:
                return 5;
            case 16744448:
                return 4;
            case 16776960:
                return 3;
            default:
                throw new RuntimeException(new StringBuffer().append("Invalid color: ").append(color).toString());
        }
    }

    /**
     * Euclid's algorithm. Example: gcd(12, 8) calls gcd(8, 4), then gcd(4, 0), and returns 4.
     */
    static final int gcd(int a, int b) {
        if (b == 0) {
            return a;
        }
        return gcd(b, a % b);
    }

    static final void reduceFraction() {
        // Below difficulty 50 the fraction is kept unreduced.
        if (GameConfig.level < 50) {
            return;
        }
        int divisor = gcd(Painter.optionNumerator, Painter.optionDenominator);
        Painter.optionNumerator /= divisor;
        Painter.optionDenominator /= divisor;
    }

    // Packs the piece count in the high bits and the color index in the low byte
    static final void addPiece(int count, int color) {
        // Example: addPiece(3, 2) stores 0x302 (770). pieceColor reads the low byte, 2, and
        // pieces[p] >> 8 gives back the count, 3. pieceCount grows by one with no bounds check.
        pieces[pieceCount++] = count << 8 | color;
        pieceTotal += count;
    }

    static final int pieceColor(int piece) {
        // The low byte is an index into COLORS, not a colour value.
        return COLORS[piece & 0xff];
    }

    static final void drawPieces() {
        int frame = 0;
        switch (puzzleType) {
            case 0:
                {
                    GameConfig.graphics.setClip(0, 0, 240, 320);
                    // The tile frame depends on the total number of pieces; totals not listed keep
                    // frame 0.
                    switch (pieceTotal) {
                        case 2:
                            frame = 0;
                            break;
                        case 3:
                            frame = 2;
                            break;
                        case 4:
                            frame = 1;
                            break;
                        case 5:
                            frame = 8;
                            break;
                        case 6:
                            frame = 3;
                            break;
                        case 8:
                            frame = 5;
                            break;
                        case 9:
                            frame = 4;
                            break;
                        case 10:
                            frame = 9;
                            break;
                        case 12:
                            frame = 6;
                            break;
                        case 14:
                            frame = 11;
                            break;
                        case 15:
                            frame = 10;
                            break;
                        case 16:
                            frame = 7;
                            break;
                        case 18:
                            frame = 12;
                            break;
                        case 20:
                            frame = 13;
                            break;
                        default:
                            break;
                    }
                    int cell = 0;
                    // Tiles are laid out in reading order from (54,45) with gridColumns[0] per
                    // row. Example: 4 columns and tile 5 go to column 1, row 1, one frame width
                    // and height from the origin. All tiles of a piece share its palette.
                    for (int p = 0; p < pieceCount; p++) {
                        int count = pieces[p] >> 8;
                        GameConfig.sprites[1].setPalette(colorIndex(pieceColor(pieces[p])));
                        for (int n = 0; n < count; n++) {
                            GameConfig.sprites[1].drawFrame(GameConfig.graphics, frame, 54 + cell % gridColumns[0] * GameConfig.sprites[1].getPieceSetWidth(frame), 45 + cell / gridColumns[0] * GameConfig.sprites[1].getPieceSetHeight(frame), 0, 0, 0);
                            cell++;
                        }
                    }
                    break;
                }
            case 1:
                {
                    GameConfig.graphics.setClip(0, 0, 240, 320);
                    int shape = 0;
                    // The shape depends on the total: 4, 8 or 16 parts. Each unit of a piece
                    // colours the next part of that shape.
                    switch (pieceTotal) {
                        case 4:
                            shape = 0;
                            break;
                        case 8:
                            shape = 1;
                            break;
                        case 16:
                            shape = 2;
                            break;
                        default:
                            break;
                    }
                    int part = 0;
                    if (pieceTotal > 2) {
                        for (int p = 0; p < pieceCount; p++) {
                            int count = pieces[p] >> 8;
                            GameConfig.sprites[0].setPalette(colorIndex(pieceColor(pieces[p])));
                            for (int n = 0; n < count; n++) {
                                GameConfig.sprites[0].drawPiece(GameConfig.graphics, shape, part, 120, 111, 0, 0, 0);
                                part++;
                            }
                        }
                        break;
                    }
                    // With a total of 2 or less, shape 0 is split in two: parts 0 and 1 take the
                    // first piece's colour and parts 2 and 3 the second's. So pieces must hold at
                    // least two entries here.
                    GameConfig.sprites[0].setPalette(colorIndex(pieceColor(pieces[0])));
                    GameConfig.sprites[0].drawPiece(GameConfig.graphics, 0, 0, 120, 111, 0, 0, 0);
                    GameConfig.sprites[0].drawPiece(GameConfig.graphics, 0, 1, 120, 111, 0, 0, 0);
                    GameConfig.sprites[0].setPalette(colorIndex(pieceColor(pieces[1])));
                    GameConfig.sprites[0].drawPiece(GameConfig.graphics, 0, 2, 120, 111, 0, 0, 0);
                    GameConfig.sprites[0].drawPiece(GameConfig.graphics, 0, 3, 120, 111, 0, 0, 0);
                    return;
                }
            case 2:
                {
                    GameConfig.graphics.setClip(0, 0, 240, 320);
                    // Like layout 1 but with sprite 2: frame 0 for 4 parts, frame 1 for 16.
                    switch (pieceTotal) {
                        case 4:
                            frame = 0;
                            break;
                        case 16:
                            frame = 1;
                            break;
                        default:
                            break;
                    }
                    int part = 0;
                    for (int p = 0; p < pieceCount; p++) {
                        int count = pieces[p] >> 8;
                        GameConfig.sprites[2].setPalette(colorIndex(pieceColor(pieces[p])));
                        for (int n = 0; n < count; n++) {
                            GameConfig.sprites[2].drawPiece(GameConfig.graphics, frame, part, 120, 111, 0, 0, 0);
                            part++;
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    static final void resetPieces() {
        pieceCount = 0;
        pieceTotal = 0;
        // selection -1 means no piece is selected.
        Painter.resetMenu();
        selection = -1;
    }

    static final void changeState(int state) {
        GameConfig.nextState = state;
        // -1 marks that the new state's start time has not been recorded yet.
        stateStartTime = -1L;
    }

    /**
     * Rejects a candidate that equals one, is a whole number or has the same value as the target.
     * Improper fractions are rejected unless allowed. Example: 4/2 fails the modulo test; 6/8
     * against a target of 3/4 fails the value test.
     */
    static final boolean isValidFraction(boolean allowImproper) {
        boolean valid = true;
        if (Painter.optionNumerator == Painter.optionDenominator) {
            valid = false;
        } else if (Painter.optionNumerator % Painter.optionDenominator == 0) {
            valid = false;
        } else if (fraction(Painter.optionNumerator, Painter.optionDenominator) == fraction(Painter.targetNumerator, Painter.targetDenominator)) {
            valid = false;
        } else if (!allowImproper && Painter.optionNumerator >= Painter.optionDenominator) {
            valid = false;
        } else {
            // This reduces numerator and denominator in place (only from difficulty 50), so the
            // stored fraction changes even if it is then rejected.
            reduceFraction();
            if (Painter.hasMenuItem(Painter.optionNumerator, Painter.optionDenominator)) {
                valid = false;
            }
        }
        return valid;
    }

    static final int toFixed(int value) { return Painter.intToFixed(value); }
    static final int toInt(int value) { return Painter.fixedToInt(value); }
    static final int fraction(int numerator, int denominator) { return Painter.fixedDiv(numerator, denominator); }
    static final int fixedMul(int a, int b) { return Painter.fixedMul(a, b); }
}
